/*
 * Tests Sprite animations by reading one pixel of the drawn explosion sheet. The four frame
 * colours are read once, and each test then matches the colour drawn to a frame index after a set
 * number of updates. White means nothing was drawn, since a new image is white.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animations: played once and hidden, looped, kept when set again, and restarted. Each frame of a
 * placeholder sheet has its own colour, so the colour drawn tells the frame.
 */
public class SpriteTest {

  /**
   * Read once for the class; each test compares the drawn colour with these.
   */
  private static final int[] FRAMES = new int[4];

  @BeforeClass
  public static void readFrameColours() {
    Phone.start(IdleMidlet.class.getName());
    Sprite sprite = explosion();
    // Delay 0 moves on one frame per update, so four updates walk the four frames.
    sprite.setAnimation(0, 0, false);
    for (int i = 0; i < 4; i++) {
      FRAMES[i] = colour(sprite);
      sprite.updateAnime();
    }
  }

  /**
   * The explosion: one animation of four frames.
   */
  private static Sprite explosion() {
    Sprite sprite = new Sprite("/gfx/explode", 0, 0, 0);
    sprite.setPosition(100, 100);
    return sprite;
  }

  private static int colour(Sprite sprite) {
    Image image = Image.createImage(240, 320);
    sprite.draw(image.getGraphics(), 0, 0);
    int[] rgb = new int[1];
    // The pixel is read 5 px above the sprite's position, where every frame paints.
    image.getRGB(rgb, 0, 1, 100, 95, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void theFramesDiffer() {
    for (int i = 1; i < 4; i++) {
      assertNotEquals(FRAMES[i - 1], FRAMES[i]);
    }
  }

  @Test
  public void hideAtEndHidesAfterTheLastFrameAndALoopGoesOn() {
    Sprite once = explosion();
    once.setAnimation(0, 1, true);
    // Each frame shows for delay + 1 = 2 updates.
    for (int i = 0; i < 8; i++) {
      assertFalse(once.isHide());
      assertEquals(FRAMES[i / 2], colour(once));
      once.updateAnime();
    }
    assertTrue(once.isHide());
    assertEquals(0xffffff, colour(once));
    Sprite loop = explosion();
    loop.setAnimation(0, 0, false);
    // Nine updates on a loop of four frames wrap round: 9 mod 4 = 1, so frame 1 shows.
    for (int i = 0; i < 9; i++) {
      loop.updateAnime();
    }
    assertFalse(loop.isHide());
    assertEquals(FRAMES[1], colour(loop));
  }

  @Test
  public void settingThePlayingAnimationKeepsItsFrameUnlessItEnded() {
    Sprite sprite = explosion();
    sprite.setAnimation(0, 0, true);
    sprite.updateAnime();
    sprite.updateAnime();
    // Setting the animation that is already playing keeps it on frame 2 rather than restarting it.
    sprite.setAnimation(0, 0, true);
    assertEquals(FRAMES[2], colour(sprite));
    sprite.updateAnime();
    sprite.updateAnime();
    // Two more updates pass frame 3, so the animation ends and hides the sprite.
    assertTrue(sprite.isHide());
    // Once the animation has ended, setting it again starts from frame 0, but the sprite stays
    // hidden until setHide(false).
    sprite.setAnimation(0, 0, true);
    sprite.setHide(false);
    assertEquals(FRAMES[0], colour(sprite));
  }

  @Test
  public void restartPlaysFromTheFirstFrame() {
    Sprite sprite = explosion();
    sprite.setAnimation(0, 0, false);
    sprite.updateAnime();
    sprite.updateAnime();
    // Restarting from frame 2 goes back to frame 0; with true the sprite hides after its last
    // frame.
    sprite.restartAnimation(true);
    assertEquals(FRAMES[0], colour(sprite));
    // Four updates at delay 0 run through frames 0 to 3 and end the animation.
    for (int i = 0; i < 4; i++) {
      sprite.updateAnime();
    }
    assertTrue(sprite.isHide());
  }
}
