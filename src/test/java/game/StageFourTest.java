package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 4, the base: through its beams to the guardian, beaten by the turtle's beam, and both
 * endings; then stage 1 plays again.
 */
public class StageFourTest {

  private final Play play = new Play();

  /**
   * From the stage's start to the guardian's text: past the bars as the cat, up the shaft and
   * along the ceilings as the spider.
   */
  private void toTheGuardian() {
    Recorder.saveRecord(8, (byte) 5);
    play.toMenu();
    play.startStage(4);
    assertEquals(1120, play.x());
    assertEquals(1420, play.y());
    play.walk(Phone.LEFT, () -> play.x() < 600, 400);
    assertTrue(play.field("hazards") == null);
    play.tap(Phone.SOFT_LEFT);
    play.frames(2);
    play.walk(Phone.LEFT, () -> play.x() < 45, 400);
    play.walk(Phone.UP, () -> play.y() < 1270, 400);
    play.walk(Phone.LEFT, () -> play.x() < 31, 40);
    int health = play.number("health");
    play.walk(Phone.UP, () -> play.hero().isAnimedBy(10), 600);
    assertTrue(play.number("health") < health);
    play.walk(Phone.RIGHT, () -> play.x() > 1045, 600);
    play.walk(Phone.UP, () -> play.y() < 130, 600);
    play.walk(Phone.LEFT, () -> play.x() < 700, 600);
    assertTrue(play.field("hazards") != null);
    play.until(Phone.LEFT, () -> play.dialog() != 0, 100);
    assertEquals(71, play.dialog());
    play.closeDialogs();
  }

  /**
   * Up to the ceiling as the spider, so the guardian climbs; down as the turtle, which fires
   * while the guardian drops back and rests.
   */
  private void beatTheGuardian() {
    for (int i = 0; i < 6 && play.subState() == 2; i++) {
      play.hold(Phone.UP, 15);
      play.frames(10);
      play.tap(Phone.SOFT_LEFT);
      play.hold(Phone.SELECT, 50);
      if (play.subState() == 2) {
        play.tap(Phone.SOFT_RIGHT);
      }
    }
    assertEquals(4, play.subState());
    assertTrue(play.number("health") > 0);
    StringBuilder texts = new StringBuilder();
    int last = 0;
    while (play.number("stepCounter") < 150) {
      play.frames(1);
      if (play.dialog() != last) {
        last = play.dialog();
        texts.append(last).append(' ');
      }
    }
    assertTrue(texts.toString(), texts.toString().endsWith("72 73 74 "));
  }

  private void endTextToMenu(int text) {
    for (int i = 0; i < 100 && play.number("stepCounter") != 153; i++) {
      play.frames(5);
    }
    assertEquals(text, play.dialog());
    play.frames(5);
    play.tap(Phone.SELECT);
    assertEquals(1, play.number("gameState"));
    play.frames(60);
  }

  @Test
  public void finishingTheGuardianCountsAWinAndItsMedal() {
    toTheGuardian();
    beatTheGuardian();
    play.tap(Phone.SELECT);
    endTextToMenu(78);
    assertEquals(1, Recorder.getRecord(10));
    assertEquals(1, Recorder.getRecord(0));
    assertTrue(((Bitmap[]) play.field("medals"))[0] != null);
  }

  @Test
  public void theMissilesEndTheGameAndStageOnePlaysAfter() {
    toTheGuardian();
    beatTheGuardian();
    play.tap(Phone.SOFT_RIGHT);
    endTextToMenu(76);
    assertEquals(0, Recorder.getRecord(10));
    // The menu's stage select again, stage 1, which runs without the guardian.
    play.startStage(1);
    play.frames(100);
    assertEquals(2, play.subState());
    assertEquals(1, play.stage());
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    assertEquals(16, play.dialog());
  }
}
