package game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * A player at the keys of a new game screen: it holds keys for some frames, or until something
 * happens, and reads the screen's state to know where it stands.
 */
final class Play {

  final GameScreen screen = Phone.screen();

  /**
   * The screen's dice are seeded, so that a play through the beams goes the same way each time.
   */
  Play() {
    set("random", new java.util.Random(1));
  }

  void set(String name, Object value) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(screen, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  Object field(String name) {
    return Phone.read(screen, name);
  }

  int number(String name) {
    return ((Number) field(name)).intValue();
  }

  HandlerWorld world() {
    return (HandlerWorld) field("world");
  }

  Sprite hero() {
    return (Sprite) field("hero");
  }

  /**
   * The hero's world point.
   */
  int x() {
    return world().getPosX() + 120;
  }

  int y() {
    return world().getPosY() + 160;
  }

  int dialog() {
    return number("dialogId");
  }

  void frames(int n) {
    Phone.frames(screen, n);
  }

  void tap(int key) {
    Phone.tap(screen, key);
  }

  void hold(int key, int frames) {
    screen.keyPressed(key);
    frames(frames);
    screen.keyReleased(key);
  }

  /**
   * Holds key until done is true, for at most max frames; returns done.
   */
  boolean until(int key, BooleanSupplier done, int max) {
    screen.keyPressed(key);
    for (int i = 0; i < max && !done.getAsBoolean(); i++) {
      frames(1);
    }
    screen.keyReleased(key);
    return done.getAsBoolean();
  }

  /**
   * Holds key until done, closing on the way each dialog that waits for a key; returns done.
   */
  boolean walk(int key, BooleanSupplier done, int max) {
    screen.keyPressed(key);
    for (int i = 0; i < max && !done.getAsBoolean(); i++) {
      frames(1);
      if (dialog() != 0 && number("dialogTimeout") <= 0) {
        screen.keyReleased(key);
        closeDialogs();
        screen.keyPressed(key);
      }
    }
    screen.keyReleased(key);
    return done.getAsBoolean();
  }

  /**
   * Holds move while tapping up: the cat's jump.
   */
  void jump(int move) {
    screen.keyPressed(move);
    hold(Phone.UP, 20);
    screen.keyReleased(move);
  }

  int stage() {
    return number("stage");
  }

  int subState() {
    return number("subState");
  }

  /**
   * Walks with key until a dialog opens, then closes it.
   */
  void walkToDialog(int key, int max) {
    until(key, () -> dialog() != 0, max);
    closeDialogs();
  }

  void closeDialogs() {
    for (int i = 0; i < 10 && dialog() != 0; i++) {
      tap(Phone.SELECT);
      frames(1);
    }
  }

  /**
   * Through the splash, the first flag, the sound question and the intro image to the menu.
   */
  void toMenu() {
    for (int i = 0; i < 4; i++) {
      frames(3);
      tap(Phone.SELECT);
    }
    frames(40);
  }

  /**
   * From the main menu, into stage n of the stage select.
   */
  void startStage(int n) {
    tap(Phone.SELECT);
    frames(90);
    for (int i = 0; i < n; i++) {
      tap(Phone.DOWN);
      frames(60);
    }
    tap(Phone.SELECT);
    frames(60);
  }
}
