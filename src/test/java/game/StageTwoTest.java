package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 2, the jungle, played by keys from its start to the gorilla and stage 3.
 */
public class StageTwoTest {

  private final Play play = new Play();

  @Test
  public void playedFromItsStartToItsEnd() {
    Recorder.saveRecord(8, (byte) 3);
    play.toMenu();
    play.startStage(2);
    // The turtle joins, and its beam ends the crawler ahead.
    play.walkToDialog(Phone.RIGHT, 100);
    play.hold(Phone.RIGHT, 3);
    assertEquals(2, play.number("selectedCharacter"));
    play.walkToDialog(Phone.RIGHT, 100);
    boolean[] alive = (boolean[]) Phone.read(play.world(), "pnjAlive");
    int[] crawlerX = (int[]) Phone.read(play.world(), "pnjX");
    play.until(Phone.RIGHT, () -> crawlerX[0] - play.x() < 100, 300);
    play.tap(Phone.SELECT);
    play.frames(5);
    assertFalse(alive[0]);
    // The turtle falls through the old planks; the cat jumps the thorns.
    play.until(Phone.RIGHT, () -> play.y() > 800, 300);
    play.frames(20);
    play.tap(Phone.SOFT_LEFT);
    play.frames(2);
    play.until(Phone.RIGHT, () -> play.x() > 1200, 300);
    play.jump(Phone.RIGHT);
    play.until(Phone.RIGHT, () -> play.x() > 1530, 300);
    play.frames(30);
    // The checkpoint, then down to the lower passage, over its kill cells, and through the old
    // planks into the key's well; the door opens.
    play.walk(Phone.RIGHT, () -> play.y() > 1200, 300);
    assertEquals(1820, play.number("startX"));
    toTheWell();
    assertEquals(1, play.number("itemCount"));
    play.until(Phone.LEFT, () -> play.dialog() != 0, 100);
    assertEquals(26, play.dialog());
    play.closeDialogs();
    play.walk(Phone.LEFT, () -> play.x() < 1040, 100);
    // A death past the door: the retry is at the checkpoint with no key, and the door stays open.
    play.set("health", (short) 0);
    play.frames(40);
    play.tap(Phone.SELECT);
    play.frames(30);
    assertEquals(0, play.number("itemCount"));
    assertEquals(1940, play.x());
    play.tap(Phone.SOFT_RIGHT);
    play.frames(2);
    play.walk(Phone.RIGHT, () -> play.y() > 1200, 300);
    toTheWell();
    assertEquals(0, play.number("itemCount"));
    assertTrue(play.walk(Phone.LEFT, () -> play.x() < 815, 300));
    boolean[] triggered = (boolean[]) play.field("triggered");
    assertTrue(triggered[6] && triggered[7]);
    // The spider climbs the shaft to the gorilla's room, webs up to its ceiling, goes along it
    // over the gorilla's place, and is let down on its web: the scene starts only at the floor.
    play.tap(Phone.SOFT_LEFT);
    play.frames(2);
    play.until(Phone.UP, () -> play.y() < 590, 400);
    play.until(Phone.LEFT, () -> play.x() < 700, 100);
    play.until(Phone.UP, () -> play.y() < 430, 40);
    play.until(Phone.LEFT, () -> play.x() < 210, 200);
    play.until(Phone.DOWN, () -> play.subState() == 4, 100);
    assertTrue(play.y() > 560);
    for (int i = 0; i < 120 && play.stage() == 2; i++) {
      play.frames(10);
    }
    assertEquals(3, play.stage());
    assertEquals(4, Recorder.getRecord(8));
  }

  /**
   * From the lower passage's right end, over its kill cells to the well, as the cat.
   */
  private void toTheWell() {
    play.frames(30);
    play.walk(Phone.LEFT, () -> play.x() < 1800, 300);
    play.jump(Phone.LEFT);
    play.frames(20);
    play.walk(Phone.LEFT, () -> play.y() > 1400, 300);
    play.frames(20);
  }
}
