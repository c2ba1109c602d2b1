package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The intro's flags: up and down wrap over the six languages, and the chosen flag's texts load.
 */
public class IntroTest {

  private final Play play = new Play();

  @Test
  public void theFlagsWrapBothWaysAndTheChosenLanguageLoads() {
    play.frames(3);
    play.tap(Phone.SELECT);
    play.frames(3);
    assertEquals(0, play.number("flagCursor"));
    play.tap(Phone.UP);
    assertEquals(5, play.number("flagCursor"));
    play.tap(Phone.DOWN);
    assertEquals(0, play.number("flagCursor"));
    play.tap(Phone.UP);
    play.tap(Phone.UP);
    assertEquals(4, play.number("flagCursor"));
    play.tap(Phone.DOWN);
    play.tap(Phone.SELECT);
    String[] texts = (String[]) Phone.read(play.field("fonts"), "texts");
    assertEquals("Jogar", texts[0]);
    // The sound question, then the intro image, then the menu.
    play.frames(2);
    play.tap(Phone.SELECT);
    play.frames(2);
    play.tap(Phone.SELECT);
    play.frames(2);
    assertEquals(1, play.number("gameState"));
  }
}
