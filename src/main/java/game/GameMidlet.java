package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameScreen, made current, and a thread that runs its cycle about 20 times
 * a second until the menu's Exit row ends it.
 */
public class GameMidlet extends MIDlet implements Runnable {

  private static final int FRAME_MILLIS = 50;

  private GameScreen screen;

  private volatile boolean running;

  protected void startApp() {
    // startApp is called again after a pause: the game then goes on where it was.
    if (screen != null) {
      return;
    }
    screen = new GameScreen();
    screen.init();
    Display.getDisplay(this).setCurrent(screen);
    running = true;
    new Thread(this).start();
  }

  protected void pauseApp() {
  }

  /**
   * Ends the loop only: run() then returns without exit(), which runs when the game itself stops.
   */
  protected void destroyApp(boolean unconditional) {
    running = false;
  }

  public void run() {
    while (running && screen.gameCycle()) {
      try {
        Thread.sleep(FRAME_MILLIS);
      } catch (InterruptedException e) {
        running = false;
      }
    }
    if (running) {
      running = false;
      screen.exit();
      notifyDestroyed();
    }
  }
}
