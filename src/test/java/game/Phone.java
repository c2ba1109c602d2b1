package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * The emulator's phone for the tests: set up once per JVM with a MIDlet started in it, keys
 * pressed as the canvas receives them, and frames run and painted as the game's thread does.
 */
final class Phone {

  static final int UP = -1;

  static final int DOWN = -2;

  static final int LEFT = -3;

  static final int RIGHT = -4;

  static final int SELECT = -5;

  static final int SOFT_LEFT = -6;

  static final int SOFT_RIGHT = -7;

  private static boolean started;

  private Phone() {
  }

  static synchronized void start(String midlet) {
    if (!started) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "240", "320", midlet});
      started = true;
    }
  }

  /**
   * A new screen past init(), with the keys released and the saved game as new.
   */
  static GameScreen screen() {
    start(IdleMidlet.class.getName());
    Keyboard.reset();
    GameScreen screen = new GameScreen();
    screen.init();
    for (int i = 0; i <= 10; i++) {
      Recorder.saveRecord(i, (byte) (i == 8 ? 2 : 0));
    }
    return screen;
  }

  /**
   * Runs n frames, each painted into an off-screen image as the canvas would be.
   */
  static boolean frames(GameScreen screen, int n) {
    Graphics g = Image.createImage(240, 320).getGraphics();
    for (int i = 0; i < n; i++) {
      if (!screen.gameCycle()) {
        return false;
      }
      screen.paint(g);
    }
    return true;
  }

  /**
   * A private field of any object, for a test to see what the game keeps to itself.
   */
  static Object read(Object owner, String name) {
    try {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void tap(GameScreen screen, int key) {
    screen.keyPressed(key);
    frames(screen, 1);
    screen.keyReleased(key);
  }
}
