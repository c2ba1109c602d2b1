package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3, the cave: three gems open the passage in its floor.
 */
public class StageThreeTest {

  private final Play play = new Play();

  /**
   * The passage's first cell, row 21, column 193.
   */
  private int passage() {
    HandlerWorld world = play.world();
    return world._map[21 * world._mapWdth + 193] & 0xff;
  }

  private void start() {
    Recorder.saveRecord(8, (byte) 4);
    play.toMenu();
    play.startStage(3);
    play.frames(30);
    assertEquals(420, play.y());
  }

  @Test
  public void playedFromItsStartToItsEnd() {
    start();
    // Pushed into the first bump's face, right still held, the cat jumps on Up and gets over it.
    play.walk(Phone.RIGHT, () -> play.x() >= 1595, 400);
    play.jump(Phone.RIGHT);
    assertTrue(play.x() > 1660);
    play.walk(Phone.RIGHT, () -> play.x() > 2760, 400);
    play.jump(Phone.RIGHT);
    play.walk(Phone.RIGHT, () -> play.x() >= 3872, 400);
    assertEquals('I' - 32, passage());
    play.frames(40);
    assertEquals(740, play.y());
    // Past the checkpoint, into the kill cells: the retry falls in at the checkpoint, and the
    // passage stays open.
    play.walk(Phone.RIGHT, () -> play.number("health") <= 0, 400);
    assertEquals(1, Recorder.getRecord(3));
    play.frames(40);
    play.tap(Phone.SELECT);
    play.frames(1);
    assertEquals(4840, play.x());
    assertTrue(play.y() < 100);
    play.frames(40);
    assertEquals(740, play.y());
    assertEquals('I' - 32, passage());
    // The cat jumps the kill cells.
    play.walk(Phone.RIGHT, () -> play.x() > 5120, 400);
    play.jump(Phone.RIGHT);
    play.walk(Phone.RIGHT, () -> play.stage() != 3, 400);
    assertEquals(4, play.stage());
    assertEquals(5, Recorder.getRecord(8));
    assertEquals(1, Recorder.getRecord(3));
  }

  @Test
  public void thePassageOpensOnlyWithThreeGems() {
    start();
    // Onto the passage's zone with two gems.
    play.set("itemCount", (byte) 2);
    play.world().move(3800 - play.x(), 0);
    play.frames(2);
    assertEquals(62, play.dialog());
    play.closeDialogs();
    play.frames(5);
    assertEquals('#' - 32, passage());
    play.set("itemCount", (byte) 3);
    play.frames(1);
    assertEquals('I' - 32, passage());
    play.frames(40);
    assertTrue(play.y() < 440);
  }
}
