package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The world on the game's own maps: the camera, the contacts each character's handler reads,
 * the zones, cells and NPCs. Map 0: the start corridor's floor is at y 1280 and its ceiling at
 * 1080; block A stands on that floor from x 320 to 400 with its top at 1160.
 */
public class HandlerWorldTest {

  private HandlerWorld world;

  @Before
  public void loadMapZero() {
    Phone.start(IdleMidlet.class.getName());
    world = new HandlerWorld((short) 240, (short) 320, (byte) 20);
    assertTrue(world.loadMap((byte) 0, true, true));
    world.move(100, 1000);
  }

  private int sx(int wx) {
    return world.getScreenPtX(wx);
  }

  private int sy(int wy) {
    return world.getScreenPtY(wy);
  }

  /**
   * Tests the box of the given width and height whose bottom-left corner is at world left, bottom.
   */
  private int[] touch(int left, int bottom, int width, int height, boolean spider) {
    world.testCollision(sx(left), sy(bottom - height), sx(left + width), sy(bottom), spider);
    return world._collisions;
  }

  private int[] spider(int left, int bottom) {
    return touch(left, bottom, 20, 34, true);
  }

  @Test
  public void theCameraIsHeldAtTheMapsEdges() {
    assertEquals(-5, sx(95));
    assertEquals(80, sy(1080));
    world.move(-500, -2000);
    assertEquals(0, world.getScreenPtX(0));
    assertEquals(0, world.getScreenPtY(0));
    assertEquals(-400, world.getPosX());
    world.move(5000, 5000);
    // Map 0 is 80 x 70 cells of 20 px.
    assertEquals(240, world.getScreenPtX(1600));
    assertEquals(320, world.getScreenPtY(1400));
  }

  @Test
  public void floorWallsAndCeilingAreReportedWhereTheyStand() {
    int[] c = spider(100, 1287);
    assertTrue(c[0] != 0);
    assertEquals(sy(1280), c[1]);
    assertEquals(0, c[2] | c[4] | c[6]);
    // The start corridor's left wall ends at x 40.
    c = spider(35, 1250);
    assertEquals(sx(40), c[4]);
    assertEquals(0, c[0] | c[2] | c[6]);
    // Block A's left face, at x 320, to the right of the box.
    c = spider(305, 1250);
    assertEquals(sx(320), c[2]);
    assertEquals(0, c[0] | c[4] | c[6]);
    c = spider(100, 1075 + 34);
    assertEquals(sy(1080), c[7]);
    assertEquals(0, c[0] | c[2] | c[4]);
    // A fall of 30 px into the floor still finds its top.
    c = touch(100, 1310, 20, 34, false);
    assertEquals(sy(1280), c[1]);
  }

  @Test
  public void cornersAreFoundWithTheSolidsOfEachShape() {
    // Over block A's top-left corner.
    int[] c = spider(310, 1167);
    assertEquals(sx(320), c[18]);
    assertEquals(sy(1160), c[19]);
    assertEquals(0, c[0] | c[2]);
    // Over its top-right corner.
    c = spider(390, 1167);
    assertEquals(sx(400), c[20]);
    assertEquals(sy(1160), c[21]);
    // On the floor against its left face: floor and wall meet.
    c = spider(302, 1287);
    assertEquals(sx(320), c[14]);
    assertEquals(sy(1280), c[15]);
    // Against the corridor's left wall and its ceiling.
    c = spider(35, 1075 + 34);
    assertEquals(sx(40), c[10]);
    assertEquals(sy(1080), c[11]);
    // The others get block A's top-left corner too: the cat jumps up from it.
    c = touch(310, 1167, 20, 34, false);
    assertEquals(sx(320), c[18]);
    assertEquals(sy(1160), c[19]);
    assertTrue(c[0] == 0 && c[2] == 0);
    // Map 1: the floor's solid cells end at x 1000, where its fragile cells begin. The others
    // find a block's top-right corner there; the spider, which the fragile cells hold, a floor.
    assertTrue(world.loadMap((byte) 1, true, true));
    world.move(900, 100);
    c = touch(995, 287, 20, 34, false);
    assertEquals(sx(1000), c[20]);
    assertEquals(sy(280), c[21]);
    c = touch(995, 287, 20, 34, true);
    assertEquals(0, c[20]);
    assertTrue(c[0] != 0);
  }

  @Test
  public void zonesCellsAndItemsAreReportedUntilCleared() {
    world.clearAction();
    spider(180, 1287);
    assertEquals(0, world._actions[2]);
    spider(700, 1287);
    assertEquals(-1, world._actions[2]);
    // Hurt cells at x 520..559 on the floor, kill cells at the bottom of the pit from x 1120.
    spider(525, 1287);
    assertTrue(world._actions[3] > 0);
    assertEquals(0, world._actions[1]);
    spider(1150, 1330);
    assertEquals(1, world._actions[1]);
    world._actions[5] = 3;
    world.clearAction();
    assertEquals(0, world._actions[1] | world._actions[3]);
    assertEquals(-1, world._actions[2]);
    assertEquals(3, world._actions[5]);
  }

  @Test
  public void anItemLeavesTheMapPostsItsTextAndComesBackOnlyWhenCellsAreRead() {
    assertTrue(world.loadMap((byte) 2, true, true));
    // Map 2's first item stands on the cave's floor (y 420) at x 1200.
    int item = 20 * world._mapWdth + 60;
    assertEquals('*' - 32, world._map[item] & 0xff);
    spider(1195, 427);
    assertEquals(1, world._actions[4]);
    assertEquals(0, world._map[item] & 0xff);
    world.clearAction();
    assertEquals(67, world._actions[6]);
    spider(1195, 427);
    world.clearAction();
    assertEquals(0, world._actions[4] | world._actions[6]);
    assertTrue(world.loadMap((byte) 2, false, true));
    assertEquals(0, world._map[item] & 0xff);
    assertEquals(0, world.getPosX() | world.getPosY());
    assertTrue(world.loadMap((byte) 2, false, false));
    assertEquals('*' - 32, world._map[item] & 0xff);
    assertFalse(world.loadMap((byte) 9, true, true));
  }

  @Test
  public void aCrawlerHurtsIgnoresTheHiddenAndIsEndedByAFall() {
    // Map 0's crawler walks from x 610 on the upper floor, at y 960.
    world.clearAction();
    world.updatePnjs(sx(611), sy(960), false, 0, false, false, 0);
    assertEquals(1, world._actions[0]);
    world.clearAction();
    world.updatePnjs(sx(612), sy(960), true, 0, false, false, 0);
    assertEquals(0, world._actions[0]);
    world.updatePnjs(sx(613), sy(950), false, 0, false, true, 0);
    assertEquals(10, world._actions[5]);
    world.clearAction();
    world.updatePnjs(sx(614), sy(960), false, 0, false, false, 0);
    assertEquals(0, world._actions[0]);
  }

  @Test
  public void theTurtlesBeamEndsACrawlerOnTheSideTheHeroFaces() {
    world.move(450 - world.getPosX(), 0);
    world.updatePnjs(sx(570), sy(960), false, 50, true, false, 0);
    assertEquals(0, world._actions[5]);
    world.updatePnjs(sx(570), sy(960), false, 50, false, false, 0);
    assertEquals(10, world._actions[5]);
  }

  @Test
  public void theDoorOpensWithTheKeyAndStaysOpenUntilTheStageIsLoadedAnew() {
    assertTrue(world.loadMap((byte) 1, true, true));
    world.move(1000, 1200);
    // Map 1's door fills x 1100..1119 from y 1320 down to the well's floor at 1440.
    world.updatePnjs(0, 0, false, 0, false, false, 0);
    assertEquals(1, touch(1112, 1447, 20, 34, true)[25]);
    assertEquals(0, touch(1125, 1447, 20, 34, true)[25]);
    world.updatePnjs(0, 0, false, 0, false, false, 1);
    assertEquals(0, touch(1112, 1447, 20, 34, true)[25]);
    // A retry reads the map again with the key gone: the door stays open.
    assertTrue(world.loadMap((byte) 1, false, true));
    world.move(1000, 1200);
    world.updatePnjs(0, 0, false, 0, false, false, 0);
    assertEquals(0, touch(1112, 1447, 20, 34, true)[25]);
    assertTrue(world.loadMap((byte) 1, true, true));
    world.move(1000, 1200);
    world.updatePnjs(0, 0, false, 0, false, false, 0);
    assertEquals(1, touch(1112, 1447, 20, 34, true)[25]);
  }

  @Test
  public void fragileFloorsHoldOnlyTheSpiderAndThornsAreReported() {
    assertTrue(world.loadMap((byte) 1, true, true));
    world.move(900, 100);
    // Map 1's fragile floor: x 1000..1079 at y 280; its thorns: x 1240..1279 from y 800.
    int[] c = touch(1030, 290, 20, 34, false);
    assertEquals(2, c[25]);
    assertEquals(0, c[0]);
    c = touch(1030, 287, 20, 34, true);
    assertEquals(0, c[25]);
    assertTrue(c[0] != 0);
    world.move(0, 600);
    assertEquals(4, touch(1225, 850, 20, 34, false)[25]);
  }

  @Test
  public void aWebJumpNeedsACeilingWithinReach() {
    assertTrue(world.spiderWebUp(sx(100), sy(1280)));
    assertTrue(world.loadMap((byte) 3, true, true));
    world.move(0, 1100);
    // Map 3: the base's floor at 1420 has its ceiling 140 px up, but not under the shaft at x 20.
    assertTrue(world.spiderWebUp(sx(500), sy(1420)));
    assertFalse(world.spiderWebUp(sx(100), sy(1420)));
    world.spiderWebDown(sx(500), sy(1280));
    assertEquals(500, world._fixPtX);
    assertEquals(1280, world._fixPtY);
  }
}
