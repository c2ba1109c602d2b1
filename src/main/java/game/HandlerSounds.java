package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI players in a fixed number of slots. A sound that cannot be made gets id -1, which plays
 * nothing, so a phone without sound still runs the game.
 */
class HandlerSounds {

  private Player[] players;

  HandlerSounds(byte slots) {
    players = new Player[slots];
  }

  /**
   * Makes a realized and prefetched player in a free slot and returns its id, or -1.
   */
  byte loadSound(String path, boolean loop) {
    for (byte id = 0; id < players.length; id++) {
      if (players[id] == null) {
        try {
          Player player = Manager.createPlayer(getClass().getResourceAsStream(path),
              "audio/midi");
          player.realize();
          player.prefetch();
          if (loop) {
            player.setLoopCount(-1);
          }
          players[id] = player;
          return id;
        } catch (Exception e) {
          System.out.println("Sound " + path + ": " + e);
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * Stops what plays and plays sound id from its start.
   */
  void startSound(byte id) {
    if (id < 0 || players[id] == null) {
      return;
    }
    stopSound();
    try {
      players[id].setMediaTime(0);
      players[id].start();
    } catch (Exception e) {
      System.out.println("Sound " + id + ": " + e);
    }
  }

  void stopSound() {
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null) {
        try {
          players[i].stop();
        } catch (Exception e) {
          System.out.println("Sound " + i + ": " + e);
        }
      }
    }
  }

  /**
   * Closes every player and frees the slots.
   */
  void clear() {
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null) {
        players[i].close();
        players[i] = null;
      }
    }
  }

  void delete() {
    clear();
    players = null;
  }
}
