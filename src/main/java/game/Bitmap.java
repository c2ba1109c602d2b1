package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into cols x rows frames of equal size.
 */
class Bitmap {

  private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

  private final Image image;

  private final int frameWidth;

  private final int frameHeight;

  private final int cols;

  Bitmap(String path, int cols, int rows) {
    try {
      image = Image.createImage(path);
    } catch (IOException e) {
      throw new IllegalArgumentException(path + ": " + e.getMessage());
    }
    this.cols = cols;
    frameWidth = image.getWidth() / cols;
    frameHeight = image.getHeight() / rows;
  }

  /**
   * One frame's width.
   */
  int getWidth() {
    return frameWidth;
  }

  /**
   * One frame's height.
   */
  int getHeight() {
    return frameHeight;
  }

  /**
   * The whole image, top-left at x, y.
   */
  void draw(Graphics g, int x, int y) {
    g.drawImage(image, x, y, TOP_LEFT);
  }

  /**
   * Frame i, counted row by row, top-left at x, y.
   */
  void drawFrame(Graphics g, int x, int y, int i) {
    // Transform 0 draws the region as it is.
    g.drawRegion(image, (i % cols) * frameWidth, (i / cols) * frameHeight, frameWidth,
        frameHeight, 0, x, y, TOP_LEFT);
  }
}
