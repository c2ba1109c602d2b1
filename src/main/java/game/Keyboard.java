/*
 * Maps raw key codes to static flags: the negative codes -1 to -7 set the arrows, select and the
 * two soft keys, and the digit keys set nbrPress. keyPressed and keyReleased update these flags,
 * and nothing here clears them per frame.
 */
package game;

/**
 * The phone's keys as flags that GameScreen reads each frame. Each flag is that of a key held
 * down: set on its press, cleared on its release or by reset(); pressed is cleared by any release.
 */
final class Keyboard {

  private static final int KEY_UP = -1;

  private static final int KEY_DOWN = -2;

  private static final int KEY_LEFT = -3;

  private static final int KEY_RIGHT = -4;

  private static final int KEY_SELECT = -5;

  private static final int KEY_SOFT_LEFT = -6;

  private static final int KEY_SOFT_RIGHT = -7;

  static boolean up;

  static boolean down;

  static boolean left;

  static boolean right;

  static boolean middle;

  /**
   * The digit key held, 0..9, or -1 for none.
   */
  static int nbrPress = -1;

  static boolean pressed;

  /**
   * True while select or the left soft key is held. Releasing one copies the other's flag, so with
   * both held, releasing select leaves validated true through menuLeft.
   */
  static boolean validated;

  static boolean menuLeft;

  static boolean menuRight;

  private Keyboard() {
  }

  static void keyPressed(int keyCode) {
    pressed = true;
    switch (keyCode) {
      case KEY_UP:
        up = true;
        break;
      case KEY_DOWN:
        down = true;
        break;
      case KEY_LEFT:
        left = true;
        break;
      case KEY_RIGHT:
        right = true;
        break;
      case KEY_SELECT:
        middle = true;
        validated = true;
        break;
      case KEY_SOFT_LEFT:
        menuLeft = true;
        validated = true;
        break;
      case KEY_SOFT_RIGHT:
        menuRight = true;
        break;
      default:
        // Digits arrive as character codes: '7' gives nbrPress 7. Any other code only sets
        // pressed.
        if (keyCode >= '0' && keyCode <= '9') {
          nbrPress = keyCode - '0';
        }
        break;
    }
  }

  static void keyReleased(int keyCode) {
    pressed = false;
    switch (keyCode) {
      case KEY_UP:
        up = false;
        break;
      case KEY_DOWN:
        down = false;
        break;
      case KEY_LEFT:
        left = false;
        break;
      case KEY_RIGHT:
        right = false;
        break;
      case KEY_SELECT:
        middle = false;
        validated = menuLeft;
        break;
      case KEY_SOFT_LEFT:
        menuLeft = false;
        validated = middle;
        break;
      case KEY_SOFT_RIGHT:
        menuRight = false;
        break;
      default:
        // Only releasing the digit recorded clears it: press 3 then 5, and releasing 3 leaves
        // nbrPress at 5.
        if (keyCode == '0' + nbrPress) {
          nbrPress = -1;
        }
        break;
    }
  }

  /**
   * Also clears keys still held, which stay false until pressed again.
   */
  static void reset() {
    up = false;
    down = false;
    left = false;
    right = false;
    middle = false;
    nbrPress = -1;
    pressed = false;
    validated = false;
    menuLeft = false;
    menuRight = false;
  }
}
