package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated figure. Its frames come from path + ".png"; path + ".txt" gives on its first line
 * the frame's width and height, the anchor (the point drawn at the position, from the frame's
 * top-left) and the collision box (x, y, width, height against the position), then one line per
 * animation listing its frames.
 */
class Sprite {

  private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

  /**
   * The collision box against the position.
   */
  int iBoxXpos;

  int iBoxYpos;

  int iBoxWidth;

  int iBoxHeight;

  /**
   * A world position kept for the caller.
   */
  int _posWorldX;

  int _posWorldY;

  private Image image;

  private int frameWidth;

  private int frameHeight;

  private int anchorX;

  private int anchorY;

  private int[][] animations;

  private final int speedX;

  private final int speedY;

  private short posX;

  private short posY;

  private byte anim;

  private int frame;

  private int delay;

  private int ticks;

  private boolean hideAtEnd;

  private boolean ended;

  private boolean hidden;

  Sprite(String path, int speedX, int speedY, int anim) {
    this.speedX = speedX;
    this.speedY = speedY;
    try {
      image = Image.createImage(path + ".png");
      readData(getClass().getResourceAsStream(path + ".txt"));
    } catch (IOException e) {
      throw new IllegalArgumentException(path + ": " + e.getMessage());
    }
    this.anim = (byte) anim;
  }

  private void readData(InputStream in) throws IOException {
    Vector rows = new Vector();
    Vector numbers = new Vector();
    StringBuffer number = new StringBuffer();
    int c;
    do {
      c = in.read();
      if (c >= '0' && c <= '9' || c == '-') {
        number.append((char) c);
        continue;
      }
      if (number.length() > 0) {
        numbers.addElement(Integer.valueOf(number.toString()));
        number.setLength(0);
      }
      if ((c == '\n' || c == -1) && !numbers.isEmpty()) {
        int[] row = new int[numbers.size()];
        for (int i = 0; i < row.length; i++) {
          row[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        rows.addElement(row);
        numbers.removeAllElements();
      }
    } while (c != -1);
    in.close();
    int[] head = (int[]) rows.elementAt(0);
    frameWidth = head[0];
    frameHeight = head[1];
    anchorX = head[2];
    anchorY = head[3];
    iBoxXpos = head[4];
    iBoxYpos = head[5];
    iBoxWidth = head[6];
    iBoxHeight = head[7];
    animations = new int[rows.size() - 1][];
    for (int i = 0; i < animations.length; i++) {
      animations[i] = (int[]) rows.elementAt(i + 1);
    }
  }

  short getPosX() {
    return posX;
  }

  short getPosY() {
    return posY;
  }

  void setPosition(int x, int y) {
    posX = (short) x;
    posY = (short) y;
  }

  void move(int dx, int dy) {
    posX += dx;
    posY += dy;
  }

  int getSpeedX() {
    return speedX;
  }

  int getSpeedY() {
    return speedY;
  }

  /**
   * Plays animation a, each frame for delay + 1 updates; hideAtEnd plays it once and then hides
   * the sprite, false loops it. The animation already playing keeps its frame unless it has ended.
   */
  void setAnimation(int a, int delay, boolean hideAtEnd) {
    this.delay = delay;
    this.hideAtEnd = hideAtEnd;
    if (a == anim && !ended) {
      return;
    }
    anim = (byte) a;
    frame = 0;
    ticks = 0;
    ended = false;
  }

  /**
   * Plays the current animation again from its first frame.
   */
  void restartAnimation(boolean hideAtEnd) {
    this.hideAtEnd = hideAtEnd;
    frame = 0;
    ticks = 0;
    ended = false;
  }

  /**
   * One step of the animation.
   */
  void updateAnime() {
    if (ended || ++ticks <= delay) {
      return;
    }
    ticks = 0;
    if (++frame < animations[anim].length) {
      return;
    }
    if (hideAtEnd) {
      frame--;
      ended = true;
      hidden = true;
    } else {
      frame = 0;
    }
  }

  boolean isAnimedBy(int a) {
    return anim == a;
  }

  byte getAnime() {
    return anim;
  }

  void setHide(boolean hide) {
    hidden = hide;
  }

  boolean isHide() {
    return hidden;
  }

  /**
   * The current frame with its anchor at the position moved by dx, dy; nothing while hidden.
   */
  void draw(Graphics g, int dx, int dy) {
    if (hidden) {
      return;
    }
    int f = animations[anim][frame];
    int cols = image.getWidth() / frameWidth;
    g.drawRegion(image, (f % cols) * frameWidth, (f / cols) * frameHeight, frameWidth,
        frameHeight, 0, posX + dx - anchorX, posY + dy - anchorY, TOP_LEFT);
  }

  void delete() {
    image = null;
    animations = null;
  }
}
