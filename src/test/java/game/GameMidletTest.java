package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start: the emulator starts the MIDlet, which makes the game's screen current and runs its
 * cycle until the menu's Exit row ends the program.
 */
public class GameMidletTest {

  private static void waitFor(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }

  private static void tap(GameScreen screen, int key) throws InterruptedException {
    screen.keyPressed(key);
    waitFor(150);
    screen.keyReleased(key);
    waitFor(150);
  }

  @Test
  public void startsTheScreenAndRunsUntilExit() throws InterruptedException {
    Phone.start(GameMidlet.class.getName());
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    assertTrue(midlet instanceof GameMidlet);
    for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() == null; i++) {
      waitFor(100);
    }
    GameScreen screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    // Splash, flag, sound question and intro image, each passed by a key.
    for (int i = 0; i < 4; i++) {
      waitFor(400);
      tap(screen, Phone.SELECT);
    }
    waitFor(3000);
    // Up from Play moves the cursor to Exit, the last row.
    tap(screen, Phone.UP);
    waitFor(2000);
    tap(screen, Phone.SELECT);
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
      waitFor(100);
    }
    assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
  }
}
