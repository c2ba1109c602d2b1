package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in white with the phone's system fonts. Positions are anchored against
 * the screen: LEFT, HCENTER and RIGHT count x from the left edge, the middle or the right edge;
 * TOP, VCENTER and BOTTOM count y likewise.
 */
class HandlerFonts {

  private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

  private static final int WHITE = 0xffffff;

  /**
   * Space between a dialog box's border and its text.
   */
  private static final int PADDING = 4;

  private final short screenW;

  private final short screenH;

  private final int lineGap;

  private Font[] fonts;

  private String[] texts;

  HandlerFonts(short screenW, short screenH, int[] styles, int textCount, int lineGap) {
    this.screenW = screenW;
    this.screenH = screenH;
    this.lineGap = lineGap;
    fonts = new Font[styles.length];
    for (int i = 0; i < styles.length; i++) {
      fonts[i] = Font.getFont(Font.FACE_SYSTEM, styles[i], Font.SIZE_SMALL);
    }
    texts = new String[textCount];
  }

  /**
   * Reads /lang/lang.txt (UTF-8): line i is text i.
   */
  void loadTexts(byte lang) {
    InputStream in = getClass().getResourceAsStream("/lang/" + lang + ".txt");
    try {
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int id = 0;
      int c;
      while ((c = reader.read()) != -1 && id < texts.length) {
        if (c == '\n') {
          texts[id++] = line.toString();
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      if (id < texts.length) {
        texts[id] = line.toString();
      }
      reader.close();
    } catch (IOException e) {
      System.out.println("Texts " + lang + ": " + e);
    }
  }

  void print(Graphics g, int x, int y, int textId, int anchor, int font) {
    Font f = fonts[font];
    String text = texts[textId];
    int width = f.stringWidth(text);
    if ((anchor & Graphics.RIGHT) != 0) {
      x += screenW - width;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x += (screenW - width) / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y += screenH - f.getHeight();
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y += (screenH - f.getHeight()) / 2;
    }
    g.setFont(f);
    g.setColor(WHITE);
    g.drawString(text, x, y, TOP_LEFT);
  }

  /**
   * A line's height.
   */
  int getHeight(int font) {
    return fonts[font].getHeight();
  }

  /**
   * One character's width.
   */
  int getWidth(int font) {
    return fonts[font].charWidth('0');
  }

  /**
   * Draws page `page` (1 is the first) of text textId, wrapped to the box's width (the screen less
   * x on each side) in pages of `lines` lines, in a filled box at x, y as tall as the lines shown.
   * Returns the next page's number, or -1 when this page is the last.
   */
  int printDialogBoxe(Graphics g, int textId, int page, int x, int y, int font, int lines) {
    Font f = fonts[font];
    int boxWidth = screenW - 2 * x;
    Vector wrapped = wrap(texts[textId], f, boxWidth - 2 * PADDING);
    int first = (page - 1) * lines;
    int shown = Math.min(lines, wrapped.size() - first);
    int lineHeight = f.getHeight() + lineGap;
    g.setColor(0);
    g.fillRect(x, y, boxWidth, shown * lineHeight + 2 * PADDING);
    g.setColor(WHITE);
    g.drawRect(x, y, boxWidth - 1, shown * lineHeight + 2 * PADDING - 1);
    g.setFont(f);
    for (int i = 0; i < shown; i++) {
      g.drawString((String) wrapped.elementAt(first + i), x + PADDING,
          y + PADDING + i * lineHeight, TOP_LEFT);
    }
    if (first + lines < wrapped.size()) {
      return page + 1;
    }
    return -1;
  }

  /**
   * Cuts text at spaces into lines no wider than width; a word wider than a line stands alone.
   */
  private static Vector wrap(String text, Font f, int width) {
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length()) {
      int end = start;
      int next = text.indexOf(' ', end);
      while (next != -1 && f.substringWidth(text, start, next - start) <= width) {
        end = next;
        next = text.indexOf(' ', end + 1);
      }
      if (next == -1 && f.substringWidth(text, start, text.length() - start) <= width) {
        end = text.length();
      } else if (end == start) {
        end = next == -1 ? text.length() : next;
      }
      lines.addElement(text.substring(start, end));
      start = end + 1;
    }
    return lines;
  }

  void delete() {
    texts = null;
    fonts = null;
  }
}
