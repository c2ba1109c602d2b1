/*
 * Checks HandlerFonts on a 240 x 320 screen with the English texts loaded once for the class. Text
 * is printed onto a black image, and the box around its white pixels shows where it landed. Dialog
 * pages are followed until -1 to count them, and each language's text array is read by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Texts drawn against the screen's edges, dialogs cut into pages, and the six languages.
 */
public class HandlerFontsTest {

  private static final int LEFT_TOP = Graphics.LEFT | Graphics.TOP;

  private static HandlerFonts fonts;

  @BeforeClass
  public static void loadEnglish() {
    Phone.start(IdleMidlet.class.getName());
    fonts = new HandlerFonts((short) 240, (short) 320, new int[] {0, 1}, 80, 3);
    fonts.loadTexts((byte) 0);
  }

  /**
   * The box around what was drawn white: left, top, right, bottom.
   */
  private static int[] whiteBox(Image image) {
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    // The box starts inside out (left 240, right -1), so an image with no white pixel keeps left
    // greater than right.
    int[] box = {240, 320, -1, -1};
    for (int i = 0; i < rgb.length; i++) {
      // The mask drops the alpha byte, so only pure white counts; pixel 481, for example, is x 1
      // and y 2.
      if ((rgb[i] & 0xffffff) == 0xffffff) {
        box[0] = Math.min(box[0], i % 240);
        box[1] = Math.min(box[1], i / 240);
        box[2] = Math.max(box[2], i % 240);
        box[3] = Math.max(box[3], i / 240);
      }
    }
    return box;
  }

  /**
   * A screen-sized image, black.
   */
  private static Image blank() {
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    return image;
  }

  private static int[] printed(int x, int y, int textId, int anchor) {
    Image image = blank();
    fonts.print(image.getGraphics(), x, y, textId, anchor, 0);
    return whiteBox(image);
  }

  @Test
  public void printIsAnchoredAgainstTheScreen() {
    int[] topLeft = printed(0, 0, 8, LEFT_TOP);
    assertTrue(topLeft[0] < 4 && topLeft[1] < 6);
    int width = topLeft[2] - topLeft[0];
    int[] bottomRight = printed(0, -1, 8, Graphics.RIGHT | Graphics.BOTTOM);
    assertTrue(bottomRight[2] > 230 && bottomRight[3] > 300 && bottomRight[3] < 319);
    assertEquals(width, bottomRight[2] - bottomRight[0]);
    int[] middle = printed(0, 0, 8, Graphics.HCENTER | Graphics.VCENTER);
    // The centre may be off by 3 px across and 6 px down, which allows for glyph spacing above and
    // below the letters.
    assertEquals(120, (middle[0] + middle[2]) / 2, 3);
    assertEquals(160, (middle[1] + middle[3]) / 2, 6);
    // A left anchor alone counts y from the top, and x moves the text right.
    int[] moved = printed(50, 100, 8, Graphics.LEFT);
    assertEquals(topLeft[0] + 50, moved[0]);
    assertEquals(topLeft[1] + 100, moved[1]);
  }

  @Test
  public void aLongTextIsCutIntoPagesAndTheLastReturnsMinusOne() {
    Graphics g = Image.createImage(240, 320).getGraphics();
    // The last argument is the number of lines a box shows: with seven, text 12 fits on page 1 and
    // the call returns -1.
    assertEquals(-1, fonts.printDialogBoxe(g, 12, 1, 0, 0, 0, 7));
    int page = 1;
    int pages = 0;
    while (page != -1) {
      pages++;
      // With one line per box, each call returns the next page number, or -1 once the text's end
      // has been shown.
      int next = fonts.printDialogBoxe(g, 12, page, 0, 0, 0, 1);
      assertTrue(next == -1 || next == page + 1);
      page = next;
    }
    assertTrue(pages > 1);
    // A narrower box needs more pages for the same text.
    assertTrue(fonts.printDialogBoxe(g, 12, pages, 40, 0, 0, 1) != -1);
  }

  @Test
  public void theBoxIsAsTallAsTheLinesItShows() {
    Image image = blank();
    fonts.printDialogBoxe(image.getGraphics(), 12, 1, 10, 20, 0, 1);
    int[] one = whiteBox(image);
    image = blank();
    fonts.printDialogBoxe(image.getGraphics(), 12, 1, 10, 20, 0, 2);
    int[] two = whiteBox(image);
    assertEquals(10, one[0]);
    assertEquals(20, one[1]);
    // The box spans x 10 to 229, stopping 10 px short of the right edge just as it starts 10 px in
    // from the left.
    assertEquals(229, one[2]);
    // Each extra line makes the box taller by the font's height plus 3 px.
    assertEquals(fonts.getHeight(0) + 3, two[3] - one[3]);
  }

  @Test
  public void eachLanguageLoadsItsEightyTexts() throws ReflectiveOperationException {
    // The texts array is private, so it is read through reflection.
    Field field = HandlerFonts.class.getDeclaredField("texts");
    field.setAccessible(true);
    String previous = null;
    for (byte lang = 0; lang < 6; lang++) {
      HandlerFonts handler = new HandlerFonts((short) 240, (short) 320, new int[] {0}, 80, 3);
      handler.loadTexts(lang);
      String[] texts = (String[]) field.get(handler);
      for (int i = 0; i < 80; i++) {
        assertTrue(lang + ": " + i, texts[i] != null);
      }
      // In every language texts 0 and 79 are filled and text 7 is empty.
      assertTrue(texts[79].length() > 0 && texts[0].length() > 0 && texts[7].length() == 0);
      // Text 12 differs from one language to the next, so each language loads its own strings.
      assertNotEquals(previous, texts[12]);
      previous = texts[12];
    }
  }
}
