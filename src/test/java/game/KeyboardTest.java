/*
 * Checks that Keyboard turns pressed and released key codes into static flags, including the held
 * digit and the soft keys. Because the flags are static and shared, each test starts with them all
 * cleared.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The key codes the emulator sends, as the flags GameScreen reads.
 */
public class KeyboardTest {

  @Before
  public void releaseAll() {
    // Without this, keys held in one test would still be set in the next.
    Keyboard.reset();
  }

  @Test
  public void arrowsAndSelectAreHeldUntilReleased() {
    Keyboard.keyPressed(Phone.UP);
    Keyboard.keyPressed(Phone.LEFT);
    Keyboard.keyPressed(Phone.SELECT);
    assertTrue(Keyboard.up && Keyboard.left && Keyboard.middle);
    assertFalse(Keyboard.down || Keyboard.right);
    Keyboard.keyReleased(Phone.UP);
    Keyboard.keyReleased(Phone.SELECT);
    assertFalse(Keyboard.up || Keyboard.middle);
    assertTrue(Keyboard.left);
    Keyboard.keyPressed(Phone.DOWN);
    Keyboard.keyPressed(Phone.RIGHT);
    Keyboard.keyReleased(Phone.LEFT);
    assertTrue(Keyboard.down && Keyboard.right);
    assertFalse(Keyboard.left);
  }

  @Test
  public void aDigitIsHeldUntilItIsReleased() {
    // -1 stands for no digit held.
    assertEquals(-1, Keyboard.nbrPress);
    // The character code of '7' gives the digit 7, and a second digit replaces it.
    Keyboard.keyPressed('7');
    assertEquals(7, Keyboard.nbrPress);
    Keyboard.keyPressed('0');
    assertEquals(0, Keyboard.nbrPress);
    // Releasing a digit no longer held leaves the one that is.
    Keyboard.keyReleased('7');
    assertEquals(0, Keyboard.nbrPress);
    Keyboard.keyReleased('0');
    assertEquals(-1, Keyboard.nbrPress);
  }

  @Test
  public void pressedValidatedAndSoftKeysLastWhileHeld() {
    Keyboard.keyPressed('3');
    // A digit sets pressed but not validated; only Select sets validated.
    assertTrue(Keyboard.pressed);
    assertFalse(Keyboard.validated);
    Keyboard.keyReleased('3');
    assertFalse(Keyboard.pressed);
    Keyboard.keyPressed(Phone.SELECT);
    Keyboard.keyPressed(Phone.SOFT_LEFT);
    assertTrue(Keyboard.validated && Keyboard.menuLeft);
    // Select still holds validated after the left soft key is let go.
    Keyboard.keyReleased(Phone.SOFT_LEFT);
    assertTrue(Keyboard.validated);
    assertFalse(Keyboard.menuLeft);
    Keyboard.keyReleased(Phone.SELECT);
    assertFalse(Keyboard.validated || Keyboard.middle);
    Keyboard.keyPressed(Phone.SOFT_RIGHT);
    assertTrue(Keyboard.menuRight);
    Keyboard.keyReleased(Phone.SOFT_RIGHT);
    // Once the last key held is let go, pressed is cleared as well.
    assertFalse(Keyboard.menuRight || Keyboard.pressed);
    Keyboard.keyPressed(Phone.SOFT_LEFT);
    Keyboard.keyPressed(Phone.DOWN);
    Keyboard.keyPressed('9');
    // Reset clears every flag and sets the digit back to -1, whatever keys are held.
    Keyboard.reset();
    assertFalse(Keyboard.pressed || Keyboard.validated || Keyboard.menuLeft || Keyboard.down);
    assertEquals(-1, Keyboard.nbrPress);
  }
}
