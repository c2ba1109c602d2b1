package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Stage 1, the spider's lessons, played by keys; a death on its kill cells; the game ended in it.
 */
public class StageOneTest {

  private final Play play = new Play();

  private final Vector<Integer> seen = new Vector<>();

  private boolean at(int x, int y) {
    return play.x() == x && play.y() == y;
  }

  private void readAndClose() {
    seen.add(play.dialog());
    play.closeDialogs();
  }

  @Test
  public void playedFromItsStartToItsEnd() {
    play.toMenu();
    play.startStage(1);
    assertEquals(2, play.subState());
    assertTrue(at(140, 1280));
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    // Block A: climb its left face, cross its top, go down its right face.
    play.until(Phone.RIGHT, () -> play.hero().isAnimedBy(12), 100);
    play.until(Phone.UP, () -> play.y() == 1160 || play.hero().isAnimedBy(12) && play.y() < 1200,
        100);
    play.until(Phone.RIGHT, () -> play.hero().isAnimedBy(15), 100);
    play.until(Phone.DOWN, () -> play.hero().isAnimedBy(15) && play.y() > 1270, 100);
    // The hurt cells, then the dead end's wall up to the ceiling, and the ceiling to the shaft.
    int health = play.number("health");
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    assertTrue(play.number("health") < health);
    readAndClose();
    play.until(Phone.RIGHT, () -> play.x() > 710, 100);
    play.until(Phone.UP, () -> play.hero().isAnimedBy(13), 100);
    play.until(Phone.LEFT, () -> play.hero().isAnimedBy(13) && play.x() < 600, 100);
    play.until(Phone.UP, () -> play.y() == 960 || play.hero().isAnimedBy(12), 100);
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    // The crawler's hole: hide while it passes, come out behind it.
    int[] crawlerX = (int[]) Phone.read(play.world(), "pnjX");
    play.until(Phone.RIGHT, () -> play.x() >= 665, 100);
    play.hold(Phone.DOWN, 1);
    assertTrue((Boolean) play.field("hanging"));
    health = play.number("health");
    play.until(0, () -> crawlerX[0] < 640 && crawlerX[0] > 600, 600);
    play.until(0, () -> crawlerX[0] <= 615, 100);
    assertEquals(health, play.number("health"));
    play.hold(Phone.UP, 2);
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    // Down the hole's wall to the room's ceiling, then a web down to its floor.
    play.until(Phone.RIGHT, () -> play.hero().isAnimedBy(15), 100);
    play.until(Phone.DOWN, () -> play.hero().isAnimedBy(14), 100);
    play.hold(Phone.LEFT, 5);
    play.until(Phone.DOWN, () -> play.y() == 1280, 100);
    assertTrue(play.x() < 920);
    // A web jump to the ceiling over the kill pit, along it, and a web down past the pit.
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    play.until(Phone.UP, () -> play.y() < 1130, 40);
    play.until(Phone.RIGHT, () -> play.x() > 1300, 100);
    assertTrue(play.y() < 1130);
    play.until(Phone.DOWN, () -> play.y() == 1280, 100);
    // The cat joins; the end.
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    play.frames(1);
    assertEquals(1, play.number("selectedCharacter"));
    play.until(Phone.RIGHT, () -> play.dialog() != 0, 100);
    readAndClose();
    play.walk(Phone.RIGHT, () -> play.stage() == 2, 300);
    for (int i = 0; i < 7; i++) {
      assertEquals(16 + i, (int) seen.get(i));
    }
    assertEquals(3, Recorder.getRecord(8));
  }

  @Test
  public void aKillCellEndsTheHeroAndAKeyRetriesFromTheStart() {
    play.toMenu();
    play.startStage(1);
    // To the room's floor left of its kill pit (x 1120..1279).
    play.world().move(1100 - play.x(), 0);
    play.frames(2);
    play.until(Phone.RIGHT, () -> play.hero().isAnimedBy(15), 60);
    play.until(Phone.DOWN, () -> play.subState() == 4, 60);
    assertEquals(0, play.number("health"));
    assertTrue(play.hero().isHide());
    play.tap(Phone.SELECT);
    assertEquals(4, play.subState());
    play.frames(30);
    play.tap(Phone.SELECT);
    play.frames(2);
    assertEquals(2, play.subState());
    assertEquals(400, play.number("health"));
    assertEquals(140, play.x());
  }

  /**
   * A stage that fails to load ends the game in the stage, where the menu's assets are freed.
   */
  @Test
  public void theGameEndsInAStage() {
    play.toMenu();
    play.startStage(1);
    play.screen.exit();
    assertNull(play.field("world"));
  }
}
