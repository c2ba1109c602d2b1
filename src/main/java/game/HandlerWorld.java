package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage world: a map of square cells, the camera over it, the contacts of the hero's box with
 * the cells, the trigger zones and the NPCs (crawlers and doors).
 *
 * <p>A map file /map/n.txt holds "W H", then H lines of W characters (a cell's tile is the
 * character's code - 32), then "zone id col0 row0 col1 row1" lines and "pnj kind col row range"
 * lines. _map keeps zone + 1 in a cell's high byte and its tile in the low byte.
 */
class HandlerWorld {

  private static final byte EMPTY = 0;

  private static final byte SOLID = 1;

  private static final byte KILL = 2;

  private static final byte HURT = 3;

  private static final byte ITEM = 4;

  private static final byte HIDE = 5;

  /**
   * Solid for the spider; the others fall through and are told so in _collisions[25].
   */
  private static final byte FRAGILE = 6;

  private static final byte THORNS = 7;

  /**
   * Each tile's kind, by tile (character code - 32). Tiles not named here are empty, such as 'I'
   * and 'L' that open stage 3's passage.
   */
  private static final byte[] KINDS = new byte[96];

  static {
    KINDS['#' - 32] = SOLID;
    KINDS['X' - 32] = KILL;
    KINDS['~' - 32] = HURT;
    KINDS['*' - 32] = ITEM;
    KINDS['H' - 32] = HIDE;
    KINDS['=' - 32] = FRAGILE;
    KINDS['T' - 32] = THORNS;
  }

  private static final int PNJ_CRAWLER = 0;

  private static final int PNJ_DOOR = 1;

  /**
   * A crawler's box around its feet, and its speed.
   */
  private static final int CRAWLER_HALF_WIDTH = 10;

  private static final int CRAWLER_HEIGHT = 30;

  private static final int CRAWLER_SPEED = 1;

  /**
   * Health a hurt tile takes each frame, before GameScreen's damageStep.
   */
  private static final short HURT_DAMAGE = 1;

  private static final short ITEM_TEXT = 67;

  private static final short SHAKE_FRAMES = 10;

  /**
   * The turtle's beam: from 27 px above the hero, 6 px high.
   */
  private static final int BEAM_TOP = 27;

  private static final int BEAM_HEIGHT = 6;

  /**
   * The highest cell a web jump at -20 reaches: it rises 20 + 19 + ... + 1 px.
   */
  private static final int WEB_REACH = 210;

  /**
   * Depth at which a side of the box is tested for walls, below its top edge.
   */
  private static final int WALL_PROBE = 7;

  /**
   * Cells: high byte zone + 1, low byte tile.
   */
  short[] _map;

  int _mapWdth;

  private int mapHeight;

  /**
   * [0],[1] floor; [2],[3] wall at the right; [4],[5] wall at the left; [6],[7] ceiling;
   * [8]..[23] corners; [25] a special tile or a closed door; [26] a hide hole.
   */
  int[] _collisions = new int[27];

  /**
   * [0] damage with sparks, [1] kill, [2] zone, [3] damage, [4] items picked up, [5] shake frames,
   * [6] a dialog to show.
   */
  short[] _actions = new short[7];

  /**
   * The web's anchor, in world units.
   */
  int _fixPtX;

  int _fixPtY;

  private final short screenW;

  private final short screenH;

  private final byte tile;

  private int posX;

  private int posY;

  private Bitmap tiles;

  private Bitmap crawlerImage;

  private Bitmap doorImage;

  private int[] pnjKind;

  private int[] pnjX;

  private int[] pnjY;

  private int[] pnjMin;

  private int[] pnjMax;

  private int[] pnjDir;

  private boolean[] pnjAlive;

  private int pnjCount;

  private boolean doorsOpen;

  /**
   * A dialog the world posts in _actions[6] when the frame's actions are cleared, so that it is
   * there to be taken at the start of the next frame.
   */
  private short pendingDialog;

  HandlerWorld(short screenW, short screenH, byte tile) {
    this.screenW = screenW;
    this.screenH = screenH;
    this.tile = tile;
    clearAction();
  }

  void move(int dx, int dy) {
    posX += dx;
    posY += dy;
  }

  int getPosX() {
    return posX;
  }

  int getPosY() {
    return posY;
  }

  private int cameraX() {
    return Math.max(0, Math.min(posX, _mapWdth * tile - screenW));
  }

  private int cameraY() {
    return Math.max(0, Math.min(posY, mapHeight * tile - screenH));
  }

  short getScreenPtX(int wx) {
    return (short) (wx - cameraX());
  }

  short getScreenPtY(int wy) {
    return (short) (wy - cameraY());
  }

  /**
   * Reads /map/map.txt, puts the view at 0, 0 and the NPCs at their start. The cells are read
   * again when fullLoad or not keepCells; fullLoad also loads the images and shuts the doors,
   * which otherwise stay open once opened. False when the map cannot be read.
   */
  boolean loadMap(byte map, boolean fullLoad, boolean keepCells) {
    InputStream in = getClass().getResourceAsStream("/map/" + map + ".txt");
    if (in == null) {
      return false;
    }
    try {
      int[] size = numbers(readLine(in));
      boolean readCells = fullLoad || !keepCells || _map == null;
      if (readCells) {
        _mapWdth = size[0];
        mapHeight = size[1];
        _map = new short[_mapWdth * mapHeight];
      }
      for (int row = 0; row < size[1]; row++) {
        String line = readLine(in);
        for (int col = 0; readCells && col < line.length() && col < _mapWdth; col++) {
          _map[row * _mapWdth + col] = (short) (line.charAt(col) - 32);
        }
      }
      pnjCount = 0;
      pnjKind = new int[8];
      pnjX = new int[8];
      pnjY = new int[8];
      pnjMin = new int[8];
      pnjMax = new int[8];
      pnjDir = new int[8];
      pnjAlive = new boolean[8];
      String line;
      while ((line = readLine(in)) != null) {
        int[] n = numbers(line);
        if (line.startsWith("zone") && readCells) {
          for (int row = n[2]; row <= n[4]; row++) {
            for (int col = n[1]; col <= n[3]; col++) {
              _map[row * _mapWdth + col] |= (n[0] + 1) << 8;
            }
          }
        } else if (line.startsWith("pnj")) {
          addPnj(n[0], n[1], n[2], n[3]);
        }
      }
      in.close();
    } catch (IOException e) {
      System.out.println("Map " + map + ": " + e);
      return false;
    }
    posX = 0;
    posY = 0;
    clearAction();
    if (fullLoad) {
      doorsOpen = false;
      tiles = new Bitmap("/gfx/tiles.png", 16, 6);
      crawlerImage = new Bitmap("/gfx/crawler.png", 1, 1);
      doorImage = new Bitmap("/gfx/door.png", 1, 1);
    }
    return true;
  }

  private void addPnj(int kind, int col, int row, int range) {
    pnjKind[pnjCount] = kind;
    pnjX[pnjCount] = col * tile;
    pnjY[pnjCount] = row * tile;
    if (kind == PNJ_CRAWLER) {
      // A crawler's feet stand on the cell below its own, and it walks range cells to the right.
      pnjX[pnjCount] += tile / 2;
      pnjY[pnjCount] += tile;
      pnjMin[pnjCount] = pnjX[pnjCount];
      pnjMax[pnjCount] = pnjX[pnjCount] + range * tile;
    } else {
      // A door fills its cell and range - 1 cells below it.
      pnjMax[pnjCount] = pnjY[pnjCount] + range * tile;
    }
    pnjDir[pnjCount] = CRAWLER_SPEED;
    pnjAlive[pnjCount] = true;
    pnjCount++;
  }

  /**
   * One line without its end, or null at the end of the stream.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    int c = in.read();
    if (c == -1) {
      return null;
    }
    while (c != -1 && c != '\n') {
      if (c != '\r') {
        line.append((char) c);
      }
      c = in.read();
    }
    return line.toString();
  }

  /**
   * The whole numbers in a line, in order.
   */
  private static int[] numbers(String line) {
    int[] found = new int[8];
    int count = 0;
    int i = 0;
    while (i < line.length()) {
      int start = i;
      while (i < line.length() && (Character.isDigit(line.charAt(i)) || line.charAt(i) == '-')) {
        i++;
      }
      if (i > start) {
        found[count++] = Integer.parseInt(line.substring(start, i));
      } else {
        i++;
      }
    }
    return found;
  }

  private int cellAt(int wx, int wy) {
    int col = floorDiv(wx);
    int row = floorDiv(wy);
    if (col < 0 || row < 0 || col >= _mapWdth || row >= mapHeight) {
      return 0;
    }
    return _map[row * _mapWdth + col];
  }

  private byte kindAt(int wx, int wy) {
    return KINDS[cellAt(wx, wy) & 0xff];
  }

  private boolean solid(int wx, int wy, boolean spider) {
    byte kind = kindAt(wx, wy);
    return kind == SOLID || kind == HIDE || kind == THORNS || (spider && kind == FRAGILE);
  }

  private int floorDiv(int v) {
    return v >= 0 ? v / tile : (v + 1) / tile - 1;
  }

  /**
   * Tests the hero's box after its intended move, in screen units, and fills _collisions and
   * _actions with what it touches. Contacts are reported in screen units.
   */
  void testCollision(int left, int top, int right, int bottom, boolean spider) {
    for (int i = 0; i < _collisions.length; i++) {
      _collisions[i] = 0;
    }
    int camX = cameraX();
    int camY = cameraY();
    int l = left + camX;
    int t = top + camY;
    int r = right + camX;
    int b = bottom + camY;
    int mx = (l + r) / 2;
    int wy = t + WALL_PROBE;
    boolean leftWall = solid(l, wy, spider) && !solid(r, wy, spider);
    boolean rightWall = solid(r, wy, spider) && !solid(l, wy, spider);
    // A floor or a ceiling is solid at one edge and free at the other, across the middle of the
    // box's part outside a wall at its side; solid at both, it is a wall the box overlaps.
    int fx = rightWall ? (l + leftOf(r, wy, spider)) / 2
        : leftWall ? (rightOf(l, wy, spider) + r) / 2 : mx;
    boolean floor = solid(fx, b, spider) && solid(fx - 1, b, spider) && !solid(fx, t, spider);
    boolean ceiling = solid(fx, t, spider) && solid(fx - 1, t, spider) && !solid(fx, b, spider);
    if (floor) {
      _collisions[0] = fx - camX;
      _collisions[1] = topOf(fx, b, spider) - camY;
    }
    if (ceiling) {
      _collisions[6] = fx - camX;
      _collisions[7] = bottomOf(fx, t, spider) - camY;
    }
    if (rightWall) {
      _collisions[2] = leftOf(r, wy, spider) - camX;
      _collisions[3] = wy - camY;
    }
    if (leftWall) {
      _collisions[4] = rightOf(l, wy, spider) - camX;
      _collisions[5] = wy - camY;
    }
    testCorners(l, t, r, b, floor && leftWall, ceiling && leftWall, ceiling && rightWall,
        floor && rightWall, spider);
    if (kindAt(mx, b) == HIDE) {
      _collisions[26] = 1;
    }
    testCells(l, t, r, b, spider);
    for (int i = 0; i < pnjCount; i++) {
      if (pnjKind[i] == PNJ_DOOR && !doorsOpen && l < pnjX[i] + tile && r >= pnjX[i]
          && t < pnjMax[i] && b >= pnjY[i]) {
        _collisions[25] = 1;
      }
    }
    int zone = (cellAt(mx, (t + b) / 2) >> 8) & 0xff;
    _actions[2] = (short) (zone - 1);
  }

  /**
   * The corners, with the solids of the hero's shape, as x, y pairs of the corner's cell edges.
   * Outer corners: the box over a block's corner, with only that corner of the box in the block.
   * Inner corners: a floor or a ceiling meeting a wall.
   */
  private void testCorners(int l, int t, int r, int b, boolean floorLeft, boolean ceilingLeft,
      boolean ceilingRight, boolean floorRight, boolean spider) {
    int camX = cameraX();
    int camY = cameraY();
    boolean topLeft = solid(l, t, spider);
    boolean topRight = solid(r, t, spider);
    boolean bottomLeft = solid(l, b, spider);
    boolean bottomRight = solid(r, b, spider);
    if (bottomRight && !bottomLeft && !topRight) {
      // A block's top-left corner.
      setCorner(18, leftOf(r, b, spider) - camX, topOf(r, b, spider) - camY);
    } else if (topRight && !topLeft && !bottomRight) {
      // A block's bottom-left corner.
      setCorner(16, leftOf(r, t, spider) - camX, bottomOf(r, t, spider) - camY);
    } else if (topLeft && !topRight && !bottomLeft) {
      // A block's bottom-right corner.
      setCorner(22, rightOf(l, t, spider) - camX, bottomOf(l, t, spider) - camY);
    } else if (bottomLeft && !bottomRight && !topLeft) {
      // A block's top-right corner.
      setCorner(20, rightOf(l, b, spider) - camX, topOf(l, b, spider) - camY);
    } else if (floorLeft) {
      setCorner(8, _collisions[4], _collisions[1]);
    } else if (ceilingLeft) {
      setCorner(10, _collisions[4], _collisions[7]);
    } else if (ceilingRight) {
      setCorner(12, _collisions[2], _collisions[7]);
    } else if (floorRight) {
      setCorner(14, _collisions[2], _collisions[1]);
    }
  }

  /**
   * The top y of the solid cells in the column of x, from the one at y up.
   */
  private int topOf(int x, int y, boolean spider) {
    int row = floorDiv(y);
    while (solid(x, row * tile - 1, spider)) {
      row--;
    }
    return row * tile;
  }

  /**
   * The bottom y of the solid cells in the column of x, from the one at y down.
   */
  private int bottomOf(int x, int y, boolean spider) {
    int row = floorDiv(y);
    while (solid(x, (row + 1) * tile, spider)) {
      row++;
    }
    return (row + 1) * tile;
  }

  /**
   * The left x of the solid cells in the row of y, from the one at x leftwards.
   */
  private int leftOf(int x, int y, boolean spider) {
    int col = floorDiv(x);
    while (solid(col * tile - 1, y, spider)) {
      col--;
    }
    return col * tile;
  }

  /**
   * The right x of the solid cells in the row of y, from the one at x rightwards.
   */
  private int rightOf(int x, int y, boolean spider) {
    int col = floorDiv(x);
    while (solid((col + 1) * tile, y, spider)) {
      col++;
    }
    return (col + 1) * tile;
  }

  private void setCorner(int index, int x, int y) {
    _collisions[index] = x;
    _collisions[index + 1] = y;
  }

  /**
   * Kill, hurt, thorn, fragile and item cells under the box.
   */
  private void testCells(int l, int t, int r, int b, boolean spider) {
    for (int row = floorDiv(t); row <= floorDiv(b); row++) {
      for (int col = floorDiv(l); col <= floorDiv(r); col++) {
        int x = col * tile;
        int y = row * tile;
        switch (kindAt(x, y)) {
          case KILL:
            _actions[1] = 1;
            break;
          case HURT:
            _actions[3] = HURT_DAMAGE;
            break;
          case THORNS:
            _collisions[25] = 4;
            break;
          case FRAGILE:
            if (!spider && row == floorDiv(b) && _collisions[25] == 0) {
              _collisions[25] = 2;
            }
            break;
          case ITEM:
            _map[row * _mapWdth + col] &= 0xff00;
            _actions[4]++;
            pendingDialog = ITEM_TEXT;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Zeroes every action but the shake count, sets the zone to none and posts the pending dialog.
   */
  void clearAction() {
    for (int i = 0; i < _actions.length; i++) {
      if (i != 5) {
        _actions[i] = 0;
      }
    }
    _actions[2] = -1;
    _actions[6] = pendingDialog;
    pendingDialog = 0;
  }

  /**
   * Moves the NPCs a frame. The hero's point and the beam are in screen units. The doors open
   * once itemCount > 0.
   */
  void updatePnjs(int heroX, int heroY, boolean hidden, int attackTimer, boolean facingLeft,
      boolean falling, int itemCount) {
    doorsOpen = doorsOpen || itemCount > 0;
    int hx = heroX + cameraX();
    int hy = heroY + cameraY();
    for (int i = 0; i < pnjCount; i++) {
      if (pnjKind[i] != PNJ_CRAWLER || !pnjAlive[i]) {
        continue;
      }
      pnjX[i] += pnjDir[i];
      if (pnjX[i] <= pnjMin[i] || pnjX[i] >= pnjMax[i]) {
        pnjDir[i] = -pnjDir[i];
      }
      int top = pnjY[i] - CRAWLER_HEIGHT;
      boolean touched = RectTouchPoint(pnjX[i] - CRAWLER_HALF_WIDTH, top,
          pnjX[i] + CRAWLER_HALF_WIDTH, pnjY[i], hx, hy);
      boolean beamed = attackTimer > 0 && (facingLeft ? pnjX[i] < hx : pnjX[i] > hx)
          && hy - BEAM_TOP <= pnjY[i] && hy - BEAM_TOP + BEAM_HEIGHT >= top
          && getScreenPtX(pnjX[i]) >= 0 && getScreenPtX(pnjX[i]) < screenW;
      if ((touched && falling) || beamed) {
        pnjAlive[i] = false;
        _actions[5] = SHAKE_FRAMES;
      } else if (touched && !hidden) {
        _actions[0] = 1;
      }
    }
  }

  /**
   * True when a solid cell stands straight above the screen point within a web jump's reach.
   */
  boolean spiderWebUp(int x, int y) {
    int wx = x + cameraX();
    int wy = y + cameraY();
    for (int dy = 1; dy <= WEB_REACH; dy += tile / 2) {
      if (solid(wx, wy - dy, true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Anchors the web at the world point of the screen point.
   */
  void spiderWebDown(int x, int y) {
    _fixPtX = x + cameraX();
    _fixPtY = y + cameraY();
  }

  boolean RectTouchPoint(int left, int top, int right, int bottom, int x, int y) {
    return x >= left && x <= right && y >= top && y <= bottom;
  }

  /**
   * The visible cells and the NPCs, moved by dx, dy.
   */
  void draw(Graphics g, int dx, int dy) {
    int camX = cameraX();
    int camY = cameraY();
    int lastCol = Math.min(_mapWdth - 1, (camX + screenW) / tile);
    int lastRow = Math.min(mapHeight - 1, (camY + screenH) / tile);
    for (int row = camY / tile; row <= lastRow; row++) {
      for (int col = camX / tile; col <= lastCol; col++) {
        int t = _map[row * _mapWdth + col] & 0xff;
        if (t != 0) {
          tiles.drawFrame(g, col * tile - camX + dx, row * tile - camY + dy, t);
        }
      }
    }
    for (int i = 0; i < pnjCount; i++) {
      if (pnjKind[i] == PNJ_CRAWLER && pnjAlive[i]) {
        crawlerImage.draw(g, pnjX[i] - CRAWLER_HALF_WIDTH - camX + dx,
            pnjY[i] - CRAWLER_HEIGHT - camY + dy);
      } else if (pnjKind[i] == PNJ_DOOR && !doorsOpen) {
        for (int y = pnjY[i]; y < pnjMax[i]; y += tile) {
          doorImage.draw(g, pnjX[i] - camX + dx, y - camY + dy);
        }
      }
    }
  }

  /**
   * Drops the map, its images and its NPCs. Safe to call twice.
   */
  void delete() {
    _map = null;
    tiles = null;
    crawlerImage = null;
    doorImage = null;
    pnjCount = 0;
    pnjKind = null;
    pnjX = null;
    pnjY = null;
    pnjMin = null;
    pnjMax = null;
    pnjDir = null;
    pnjAlive = null;
  }
}
