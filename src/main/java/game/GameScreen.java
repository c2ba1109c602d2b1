/*
 * Runs a five-stage platform game on a fixed 240×320 canvas as one state machine. gameCycle
 * dispatches on gameState to updateIntro, updateMenu or updateStage; each advances its own
 * sub-state and sets needsRepaint when the picture changed. gameCycle then calls repaint and
 * serviceRepaints, so paint, which draws only when needsRepaint is set, runs paintIntro, paintMenu
 * or paintStage before the cycle returns. Update and paint code share dozens of fields instead of
 * passing values, and fields such as stars, stepCounter and quakeX/quakeY mean different things
 * from stage to stage. init must run before the first gameCycle because it creates the font, sound
 * and world handlers that nearly every method dereferences; a stage is entered by setting stage
 * with subState 0, which makes updateStage call loadStage, and is left through clearStageAssets.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * gameState 0, 1 and 2 select intro, menu and stage. Inside a stage, subState 0 loads, 1 plays the
 * entry scene, 2 is live play, 3 is the prompt that freezes play, 4 is the stage end or the death
 * screen, and 5 leads back to the menu.
 */
class GameScreen extends GameCanvas {

  private static final byte STATE_ON = 1;

  private static final byte STATE_OFF = 0;

  private static final byte STATE_HOLD = 2;

  private static final byte STATE_DONE = 3;

  /**
   * Full health. The health bar divides health by 5, so 400 fills exactly the 80 px frame that
   * paintStage draws at x 79.
   */
  private static final short MAX_HEALTH = 400;

  private static final byte STEP = 1;

  private static final byte LAST_ENTRY = 3;

  private static final byte STAGE_COUNT = 5;

  /**
   * Stage 0 uses all 90 entries as x,y pairs: entries 0..9 are five falling streaks and entries
   * 10..89 are forty single-pixel stars.
   */
  private static final byte STARS_LENGTH = 90;

  private static final short SCREEN_HEIGHT = 320;

  /**
   * Screen y at which the hero is drawn during play. The world view scrolls so that the hero stays
   * at this height and at HALF_SCREEN_WIDTH.
   */
  private static final short GROUND_Y = 160;

  private static final short SCREEN_WIDTH = 240;

  private static final short HALF_SCREEN_WIDTH = SCREEN_WIDTH >> 1;

  /**
   * MODE_A, STEP and TWO_STEP stand for the plain numbers 0, 1 and 2 in switch labels, array
   * indices and sums across the class, so changing one changes every use of it.
   */
  private static final byte MODE_A = 0;

  private static final byte TWO_STEP = 2;

  private byte gameState;

  /**
   * Steps of updateIntro. The even values 0, 2, 4 and 6 load or lay out a screen and move on at
   * once; the odd values 1, 3, 5 and 7 are the screens that paintIntro draws.
   */
  private byte introState = 0;

  /**
   * -2 makes the next updateMenu build the menu. -1 is the main list. 0, 2 and 3 are the screens
   * reached from the main-list entry with the same index. 4 makes gameCycle return false.
   */
  private byte menuState = -2;

  private byte subState;

  /**
   * Sub-state to go back to when the subState 3 prompt is dismissed. It is stored each time
   * nbrPress 0 opens that prompt.
   */
  private byte prevSubState;

  /**
   * Index 0 to 4 of the current stage. It also serves as the cursor of the stage list in menuState
   * 0, so picking an entry leaves the chosen index here for updateStage to load.
   */
  private byte stage;

  private Bitmap flagsBitmap;

  private Bitmap mediaBitmap;

  private Bitmap introBitmap;

  /**
   * Eight slots. Index i (0..6) is loaded only when record i equals 1, index 7 only when all seven
   * of those do. paintMenu skips null slots.
   */
  private Bitmap[] medals;

  private Bitmap menuBg;

  private Bitmap menuElement;

  private Bitmap menuLight;

  private Bitmap lifeBar;

  private Bitmap icoCat;

  private Bitmap icoSpider;

  private Bitmap icoTurtle;

  private Bitmap skyBg;

  private Bitmap earthBg;

  private Bitmap missile;

  private Bitmap spaceship;

  private Bitmap spaceshipCache;

  private Sprite spider;

  private Sprite cat;

  private Sprite turtle;

  private Sprite fire;

  private Sprite dust;

  /**
   * Sprite shown over the hero after a character swap and at fixed points of the scripts.
   * updateStage moves it along with the hero only while it is not hidden.
   */
  private Sprite meta;

  private Sprite explode;

  private Sprite sparks;

  private Sprite gorilla;

  /**
   * Second copies of the spider and turtle, created only on a full load of stage 4 for the boss.
   */
  private Sprite spiderAlt;

  private Sprite turtleAlt;

  /**
   * Boss slot of stage 4. It points at turtleAlt or spiderAlt during the fight and at explode in
   * the ending. Null means no boss is active.
   */
  private Sprite companion;

  /**
   * Points at whichever of spider, cat or turtle selectHero chose. It is never a separate sprite,
   * so moving hero moves that character.
   */
  private Sprite hero;

  /**
   * Frame counter for the two timed intro screens. They end after 30 and 40 cycles, or sooner on
   * any key.
   */
  private short screenTimer;

  private short flagX;

  private short flagY;

  private short flagRowHeight;

  private short textY;

  private short textLineHeight;

  /**
   * Moving coordinate of the hazard lines, read according to hazardType: the horizontal shift of
   * the lines for type 0, the line's screen y for type 1, and the line's screen x for type 2.
   */
  private short scrollX;

  /**
   * World coordinate that anchors a hazard: the top y for type 0, and the start x, 20 or 120, for
   * type 1.
   */
  private short scrollY;

  /**
   * Limit at which scrollX wraps. It is the line spacing 80 for type 0, the screen height 320 for
   * type 1, and -80 (one line length past the left edge) for type 2.
   */
  private short scrollWrap;

  private short hazardCount;

  /**
   * Current and full length of each hazard line. Type 0 grows hazardStep by 20 a frame up to
   * hazardLimit, and does no harm until the line is full length.
   */
  private short hazardStep;

  private short hazardLimit;

  /**
   * 0 and 3 are drawn as vertical red lines, 1 and 2 as horizontal blue ones.
   */
  private byte hazardType;

  /**
   * Stage 4 hazard lines, four shorts per line: start x, start y, end x and end y in screen
   * coordinates. Null when no hazard zone is active.
   */
  private short[] hazards;

  private short dialogY;

  /**
   * Frame counter shared by every scripted sequence: the stage scripts, the landing quake, the
   * short shakes of stage 2, the boss firing gate, the stage 4 ending and the auto-scrolling menu
   * pages. Each of them sets or zeroes it itself.
   */
  private short stepCounter;

  private short earthY;

  private short skyX;

  private short skyY;

  private short spaceshipY;

  /**
   * Background fill colour of the stage 0 scene. Each channel is clamped to 0..255 at the end of
   * every script frame.
   */
  private short skyRed;

  private short skyGreen;

  private short skyBlue;

  /**
   * Used twice in the stage 4 ending: first as a 30-frame wait after the explosion, then as the y
   * of the closing text, counting down from 320 so the text scrolls up.
   */
  private short endY;

  /**
   * Frames left before the stage 4 boss may fire again. It is set to 40 when the turtle form lands
   * back at world y 120.
   */
  private short hitCooldown;

  /**
   * Shake offsets added to nearly every draw call of a stage. Update code sets them from random
   * values on each frame of a shake and zeroes them afterwards.
   */
  private short quakeX;

  private short quakeY;

  /**
   * World coordinates of the three stage 4 missiles. They are set only on a full load, so a retry
   * keeps them.
   */
  private short missileX1;

  private short missileY1;

  private short missileX2;

  private short missileY2;

  private short missileX3;

  private short missileY3;

  private short health;

  /**
   * Multiplier for every damage value the hero takes: 3 for spider and cat, 1 for turtle.
   * selectHero sets it.
   */
  private short damageStep;

  /**
   * -1 means the open dialog waits for a confirm key and freezes play. A positive value counts
   * down one per frame while play goes on and closes the dialog when it reaches zero.
   */
  private short dialogTimeout;

  /**
   * Id passed to fonts.printDialogBoxe. 0 means no dialog is open.
   */
  private short dialogId;

  /**
   * Value printDialogBoxe returned on the last paint. A confirm key copies it into dialogStyle,
   * and a value of -1 makes that key close the dialog.
   */
  private short dialogResult;

  private short dialogStyle;

  /**
   * Screen position of the web anchor, recomputed from world._fixPtX and world._fixPtY when the
   * web is spun and on every paint while it lasts.
   */
  private short webScreenX;

  private short webScreenY;

  /**
   * Boss health, 300 when it spawns. Falling below 0 ends stage 4.
   */
  private short enemyHp;

  /**
   * Random sway of the webbed spider, driven in applyInput. swayPhase is the target offset and
   * swayOffset the current one; the offset steps by one after more than swayRange frames counted
   * in swayCounter.
   */
  private short swayPhase;

  private short swayOffset;

  private short swayRange;

  private short swayCounter;

  /**
   * In stage 0, five streak points in entries 0..9 followed by forty star points, as x,y pairs. In
   * stages 2 to 4, four entries hold the turtle beam's x, y, width and height.
   */
  private short[] stars;

  /**
   * Y of the five menu elements. The element at the cursor index is the top one, and the others
   * follow in (cursor+i)%5 order.
   */
  private short[] menuYs;

  /**
   * World start point used by loadStage. Map actions overwrite it in stages 2, 3 and 4, and those
   * stages reset it only on a full load, so it serves as the respawn point for retries.
   */
  private int startX;

  private int startY;

  /**
   * Displacement wanted for this frame. Input, the collision handlers and gravity write it in that
   * order; world.move applies it and updateStage zeroes it afterwards.
   */
  private int moveX;

  private int moveY;

  /**
   * Rest y of the top menu element (50) and the spacing (45). Slot i rests at 50 + 45·i: 50, 95,
   * 140, 185 and 230.
   */
  private int menuBaseY;

  private int menuSpacing;

  /**
   * Boss beam in world coordinates: x, y, width and height. A height of 0 hides it.
   */
  private int[] attackRect;

  /**
   * Added to each element index to pick the text it prints: 0 for the main list, 30 for the stage
   * list, and 35 upward in steps of 5 for the auto-scrolling pages.
   */
  private int menuOffset;

  /**
   * 0 is the spider, 1 the cat and 2 the turtle, matching selectHero.
   */
  private byte selectedCharacter;

  private byte menuCursor;

  private byte flagCursor;

  /**
   * Items picked up. It grows by world._actions[4] each frame and some map actions set it
   * directly; stage 3 opens its passage at 3 and then moves it to 4 so the passage opens once.
   */
  private byte itemCount;

  private byte triggerCount;

  private byte maxFallSpeed;

  /**
   * Grows by 1 on each falling frame up to maxFallSpeed. Negative values move the hero up.
   */
  private byte verticalSpeed;

  /**
   * Set by update code when the frame changed. paint draws nothing while it is false and clears it
   * after drawing.
   */
  private boolean needsRepaint;

  private boolean soundOn;

  /**
   * applyInput sets it on every frame unless the spider is webbed, and the collision handlers
   * clear it on contact. Gravity therefore applies whenever nothing holds the hero.
   */
  private boolean isFalling;

  private boolean canMoveX;

  private boolean canMoveY;

  private boolean hanging;

  /**
   * Set when a stage is chosen, so that text 25 is painted for one frame before the next
   * updateMenu starts the stage.
   */
  private boolean showingMessage;

  private boolean attacking;

  private boolean facingRight;

  private boolean facingLeft;

  private boolean movingDown;

  private boolean movingUp;

  /**
   * True while the moving menu element has jumped to the opposite screen edge during menuScrollUp
   * or menuScrollDown.
   */
  private boolean menuWrapped;

  private boolean webbed;

  /**
   * One-shot flags for a stage's map action codes, sized by triggerCount: 7, 8, 5 and 6 for stages
   * 1 to 4.
   */
  private boolean[] triggered;

  /**
   * Menu animation mode: 0 scrolls the list in, 1 and 2 scroll down and up, 3 and 4 drop the list
   * off the screen, and -1 is idle and waiting for keys.
   */
  private byte menuMode;

  /**
   * Record 8, read when the menu is built. Stage entries with an index below this value can be
   * started.
   */
  private byte maxUnlockedStage;

  private byte savedAnimation;

  /**
   * Highest character index that can be selected: 0 allows the spider only, 1 adds the cat, 2 adds
   * the turtle.
   */
  private byte unlockedCount;

  /**
   * 50 while a turtle beam is active and 0 afterwards. It is passed on to world.updatePnjs.
   */
  private byte attackTimer;

  /**
   * Handle returned by sounds.loadSound. It is -1 until music has been loaded.
   */
  private byte musicId;

  private Random random;

  private HandlerSounds sounds;

  private HandlerWorld world;

  private HandlerFonts fonts;

  public GameScreen() {
    // false keeps key events delivered to keyPressed and keyReleased, which pass them on to
    // Keyboard.
    super(false);
    stage = GameScreen.MODE_A;
    subState = GameScreen.MODE_A;
    setFullScreenMode(true);
  }

  private short centerX(int length) {
    // Subtraction binds tighter than the shift, so this is (240 - length) / 2 rounded down. A
    // length of 100 gives 70, and a length wider than the screen gives a negative x.
    return (short) (GameScreen.SCREEN_WIDTH - length >> 1);
  }

  private short centerY(int length) {
    return (short) (GameScreen.SCREEN_HEIGHT - length >> 1);
  }

  private void runGc() {
    System.gc();
  }

  /**
   * Drops every stage asset, deleting each sprite before nulling it, and empties the sound and
   * world handlers. It also resets stage and subState to 0, so a caller moving to another stage
   * must assign stage after this call, as updateStage does.
   */
  private void clearStageAssets() {
    hazards = null;
    icoSpider = null;
    icoCat = null;
    lifeBar = null;
    icoTurtle = null;

    if (spiderAlt != null) spiderAlt.delete();
    spiderAlt = null;
    if (turtleAlt != null) turtleAlt.delete();
    turtleAlt = null;

    if (spider != null) spider.delete();
    spider = null;
    if (cat != null) cat.delete();
    cat = null;
    if (turtle != null) turtle.delete();
    turtle = null;

    missile = null;
    skyBg = null;
    earthBg = null;
    if (gorilla != null) gorilla.delete();
    gorilla = null;
    if (explode != null) explode.delete();
    explode = null;
    if (fire != null) fire.delete();
    fire = null;
    if (dust != null) dust.delete();
    dust = null;
    if (meta != null) meta.delete();
    meta = null;
    if (sparks != null) sparks.delete();
    sparks = null;

    attackRect = null;
    companion = null;
    stars = null;
    triggered = null;
    spaceship = null;
    spaceshipCache = null;

    // The handler objects stay referenced, so the next loadStage reuses the same sounds and world
    // instances.
    sounds.clear();
    world.delete();
    stage = GameScreen.MODE_A;
    subState = GameScreen.MODE_A;
    System.gc();
  }

  private void cancelIntro() {
    introState = 2;
  }

  /**
   * Releases the menu graphics and sets menuState to -2, so the next updateMenu rebuilds them from
   * the records and picks up any medal earned in the meantime.
   */
  private void clearMenuAssets() {
    menuState = -2;
    menuBg = null;
    menuElement = null;
    menuLight = null;
    menuYs = null;
    for (int i = 0; medals != null && i < medals.length; i++) medals[i] = null;
    medals = null;
    sounds.clear();
    System.gc();
  }

  /**
   * Draws a stage according to subState: 1 the entry scene of each stage, 2 live play, 3 the
   * prompt, 4 the end or death screen; 0 and 5 draw nothing. Call order sets the layering:
   * background first, then world, effects, hero, and finally the HUD and dialogs.
   */
  private void paintStage(Graphics g) {
    switch (subState) {
      default:
        break;

      // Every branch of the inner switch returns, so control never falls through into case 2.
      case 1:
        switch (stage) {
          default:
            return;

          // Stage 0 scene, back to front: flat sky colour, sky bitmap sliding in from below,
          // stars, ship, earth, falling streaks, hero, ship cover, fire and meta.
          case GameScreen.MODE_A:
            g.setColor(skyRed, skyGreen, skyBlue);
            g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
            // skyY starts at 320, just below the screen, and the script decreases it.
            if (skyY < GameScreen.SCREEN_HEIGHT) {
              skyBg.draw(g, 0, skyY);
            }
            g.setColor(0xffffff);
            // Each line's two ends are the same point, so every star is a single pixel.
            for (int i = 10; i < GameScreen.STARS_LENGTH; i += 2) {
              g.drawLine(stars[i], stars[i + GameScreen.STEP],
                  stars[i], stars[i + GameScreen.STEP]);
            }
            // The ship starts at y = -height, fully above the screen, so it is skipped until the
            // script moves it down.
            if (spaceshipY > -spaceship.getHeight()) {
              spaceship.draw(g, centerX(spaceship.getWidth()) + quakeX,
                  spaceshipY + quakeY);
            }
            if (earthY < GameScreen.SCREEN_HEIGHT) {
              earthBg.draw(g, 0, earthY);
            }
            // Streaks 30 px long are drawn only once the hero stands at GROUND_Y, matching the
            // update code, which moves them only then.
            if (hero.getPosY() == GameScreen.GROUND_Y) {
              for (int i = 0; i < 10; i += 2) {
                g.drawLine(stars[i], stars[i + GameScreen.STEP],
                    stars[i], stars[i + GameScreen.STEP] + 30);
              }
            }
            hero.draw(g, quakeX, quakeY);
            if (spaceshipY > -spaceship.getHeight()) {
              // Drawn after the hero, 10 px left of the centred ship, so it covers the hero where
              // the two overlap.
              spaceshipCache.draw(g,
                  centerX(spaceshipCache.getWidth()) + quakeX - 10,
                  spaceshipY + quakeY);
            }
            fire.draw(g, quakeX + GameScreen.STEP, quakeY);
            meta.draw(g, quakeX, quakeY);
            // The return value is kept in dialogResult for the confirm-key handling in
            // updateStage.
            if ((dialogId != GameScreen.MODE_A) && (dialogY >= GameScreen.MODE_A)) {
              dialogResult = (short) fonts.printDialogBoxe(g, dialogId,
                  dialogStyle, GameScreen.MODE_A, dialogY, GameScreen.MODE_A,
                  7);
              fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A,
                  11, Graphics.LEFT | Graphics.BOTTOM, GameScreen.MODE_A);
            }
            // Text 9 shows while the script counter runs from 30 to 69, before anything starts
            // moving at 80.
            if ((stepCounter >= 30) && (stepCounter < 70)) {
              fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A, 9,
                  Graphics.HCENTER | Graphics.VCENTER, GameScreen.MODE_A);
            }
            return;

          case 1:
            skyBg.draw(g, 0, skyY);
            world.draw(g, quakeX, quakeY);
            hero.draw(g, quakeX, quakeY);
            // One dust sprite is drawn three times at small offsets, giving three copies from a
            // single animation.
            dust.draw(g, quakeX, quakeY + 5);
            dust.draw(g, quakeX + 5, quakeY + 3);
            dust.draw(g, quakeX - 5, quakeY + GameScreen.STEP);
            return;

          case 2:
            skyBg.draw(g, 0, skyY);
            world.draw(g, quakeX, quakeY);
            hero.draw(g, quakeX, quakeY);
            return;
        }

      case 2:
        // A second copy one bitmap width to the left fills the gap that opens as skyX moves within
        // 0..240.
        skyBg.draw(g, skyX, skyY);
        skyBg.draw(g, skyX - skyBg.getWidth(), skyY);
        // Missiles keep world coordinates and are converted to screen space here; only their x
        // gets the shake offset.
        if (missile != null) {
          missile.draw(g, world.getScreenPtX(missileX1) + quakeX,
              world.getScreenPtY(missileY1));
          missile.draw(g, world.getScreenPtX(missileX2) + quakeX,
              world.getScreenPtY(missileY2));
          missile.draw(g, world.getScreenPtX(missileX3) + quakeX,
              world.getScreenPtY(missileY3));
        }
        world.draw(g, quakeX, quakeY);
        // Spider's web line up to its anchor point
        if (webbed) {
          g.setColor(255, 189, 216);
          webScreenX = world.getScreenPtX(world._fixPtX);
          webScreenY = world.getScreenPtY(world._fixPtY);
          g.drawLine(hero.getPosX(), hero.getPosY(), webScreenX, webScreenY);
        }
        // Turtle's beam attack
        if (attacking) {
          g.setColor(255, 255, 255);
          g.fillRect(stars[0] + quakeX, stars[1] + quakeY,
              stars[2], stars[3]);
        }
        // attackRect[3] is 0 while the boss is not firing, so this rectangle has no height then.
        if (companion != null) {
          g.setColor(255, 255, 255);
          g.fillRect(world.getScreenPtX(attackRect[0]) + quakeX,
              world.getScreenPtY(attackRect[1]) + quakeY,
              attackRect[2], attackRect[3]);
          companion.draw(g, quakeX, quakeY);
        }
        hero.draw(g, quakeX, quakeY);
        if (sparks != null) sparks.draw(g, quakeX, quakeY);
        meta.draw(g, quakeX, quakeY);
        explode.draw(g, quakeX, quakeY);
        // Each line is thickened by drawing neighbours one pixel away: above and below for the
        // blue types 1 and 2, left and right for the red types 0 and 3. Only the start point
        // carries the shake offset.
        if (hazards != null) {
          switch (hazardType) {
            default:
              break;

            case 1:
            case TWO_STEP:
              for (int i = 0; i < hazards.length; i += 4) {
                g.setColor(0, 0, 255);
                g.drawLine(hazards[i + MODE_A] + quakeX,
                        hazards[i + GameScreen.STEP] + quakeY,
                        hazards[i + TWO_STEP], hazards[i + 3]);
                g.setColor(0, 255, 255);
                g.drawLine(hazards[i + MODE_A] + quakeX,
                        hazards[i + GameScreen.STEP] - GameScreen.STEP
                                + quakeY, hazards[i + TWO_STEP],
                        hazards[i + 3] - GameScreen.STEP);
                g.drawLine(hazards[i + MODE_A] + quakeX,
                        hazards[i + GameScreen.STEP] + GameScreen.STEP
                                + quakeY, hazards[i + TWO_STEP],
                        hazards[i + 3] + GameScreen.STEP);
              }
              break;

            case MODE_A:
            case 3:
              for (int i = 0; i < hazards.length; i += 4) {
                g.setColor(255, 0, 0);
                g.drawLine(hazards[i + MODE_A] + quakeX,
                        hazards[i + GameScreen.STEP] + quakeY,
                        hazards[i + TWO_STEP], hazards[i + 3]);
                g.setColor(253, 168, 153);
                g.drawLine(hazards[i + MODE_A] - GameScreen.STEP
                        + quakeX, hazards[i + GameScreen.STEP] + quakeY,
                        hazards[i + TWO_STEP] - GameScreen.STEP,
                        hazards[i + 3]);
                g.drawLine(hazards[i + MODE_A] + GameScreen.STEP
                        + quakeX, hazards[i + GameScreen.STEP] + quakeY,
                        hazards[i + TWO_STEP] + GameScreen.STEP,
                        hazards[i + 3]);
              }
              break;
          }
        }
        // The bar frame is 80 px wide at x 79, and health / 5 fills it: 400 gives 80, 250 gives
        // 50.
        lifeBar.draw(g, centerX(lifeBar.getWidth()),
            GameScreen.SCREEN_HEIGHT - lifeBar.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(79, 303, 80, 5);
        int width = health / 5;
        // With integer division, health 99 gives width 19 and red, health 100 gives width 20 and
        // orange, and health 250 or more gives green.
        if (width < 20) {
          g.setColor(255, 0, 0);
        } else if (width < 50) {
          g.setColor(255, 184, 61);
        } else {
          g.setColor(0, 255, 4);
        }
        g.fillRect(79, 303, width, 5);
        // With all three characters unlocked, the right icon shows the next character and the left
        // icon the previous one, matching the wrap of menuRight and menuLeft in applyInput. With
        // character 0 selected, the cat is on the right and the turtle on the left.
        if (unlockedCount == TWO_STEP) {
          if (selectedCharacter == 0) {
            icoCat.draw(g, GameScreen.SCREEN_WIDTH - icoCat.getWidth(),
                GameScreen.SCREEN_HEIGHT - icoCat.getHeight());
            icoTurtle.draw(g, GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - icoTurtle.getHeight());
          } else if (selectedCharacter == GameScreen.STEP) {
            icoTurtle.draw(g, GameScreen.SCREEN_WIDTH
                - icoTurtle.getWidth(), GameScreen.SCREEN_HEIGHT
                - icoTurtle.getHeight());
            icoSpider.draw(g, GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - icoSpider.getHeight());
          } else if (selectedCharacter == TWO_STEP) {
            icoSpider.draw(g, GameScreen.SCREEN_WIDTH
                - icoSpider.getWidth(), GameScreen.SCREEN_HEIGHT
                - icoSpider.getHeight());
            icoCat.draw(g, GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - icoCat.getHeight());
          }
        } else if (unlockedCount == GameScreen.STEP) {
          if (selectedCharacter == 0) {
            icoCat.draw(g, GameScreen.SCREEN_WIDTH - icoCat.getWidth(),
                GameScreen.SCREEN_HEIGHT - icoCat.getHeight());
            icoCat.draw(g, GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - icoTurtle.getHeight());
          } else if (selectedCharacter == GameScreen.STEP) {
            icoSpider.draw(g, GameScreen.SCREEN_WIDTH
                - icoTurtle.getWidth(), GameScreen.SCREEN_HEIGHT
                - icoTurtle.getHeight());
            icoSpider.draw(g, GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - icoSpider.getHeight());
          }
        }
        if (dialogId != GameScreen.MODE_A) {
          dialogResult = (short) fonts.printDialogBoxe(g, dialogId,
              dialogStyle, GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A, 7);
          // When the dialog waits for a key (timeout -1), text 11 is printed at the bottom left
          // over a black strip one line of font 0 high.
          if (dialogTimeout == -GameScreen.STEP) {
            g.setColor(0, 0, 0);
            g.fillRect(GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - fonts.getHeight(GameScreen.MODE_A), GameScreen.SCREEN_WIDTH,
                fonts.getHeight(GameScreen.MODE_A));
            fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A,
                11, Graphics.LEFT | Graphics.BOTTOM, GameScreen.MODE_A);
          }
        }
        break;

      // Dialog 64 with texts 66 and 65 in the bottom corners. updateStage leaves the stage on
      // menuRight and resumes play on any other key.
      case 3:
        fonts.printDialogBoxe(g, 64, GameScreen.STEP, GameScreen.MODE_A,
            GameScreen.MODE_A, GameScreen.MODE_A, 7);
        g.setColor(0, 0, 0);
        g.fillRect(0, GameScreen.SCREEN_HEIGHT
            - fonts.getHeight(GameScreen.MODE_A), GameScreen.SCREEN_WIDTH,
            fonts.getHeight(GameScreen.MODE_A));
        fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A, 66, Graphics.LEFT | Graphics.BOTTOM,
            GameScreen.MODE_A);
        fonts.print(g, 0, 0, 65, Graphics.RIGHT | Graphics.BOTTOM, 0);
        break;

      case 4:
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        // At counter 153 of the stage 4 ending the screen turns black and the closing text scrolls
        // with endY. For id 78, text 77 is drawn first and text 78 160 px below it.
        if (stepCounter == 153 && stage == 4) {
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
          if (dialogId == 78) {
            fonts.printDialogBoxe(g, 77, GameScreen.STEP, GameScreen.MODE_A,
                endY, GameScreen.MODE_A, 15);
            fonts.printDialogBoxe(g, 78, GameScreen.STEP, GameScreen.MODE_A,
                endY + 160, GameScreen.MODE_A, 2);
          } else {
            fonts.printDialogBoxe(g, dialogId, GameScreen.STEP, GameScreen.MODE_A,
                endY, GameScreen.MODE_A, 15);
          }
        } else {
          skyBg.draw(g, skyX, skyY);
          skyBg.draw(g, skyX - skyBg.getWidth(), skyY);
          if (missile != null) {
            missile.draw(g, world.getScreenPtX(missileX1) + quakeX,
                world.getScreenPtY(missileY1));
            missile.draw(g, world.getScreenPtX(missileX2) + quakeX,
                world.getScreenPtY(missileY2));
            missile.draw(g, world.getScreenPtX(missileX3) + quakeX,
                world.getScreenPtY(missileY3));
          }
          world.draw(g, quakeX, quakeY);
          if (hazards != null) {
            switch (hazardType) {
              default:
                break;

              case 1:
              case TWO_STEP:
                for (int i = 0; i < hazards.length; i += 4) {
                  g.setColor(0, 0, 255);
                  g.drawLine(hazards[i + MODE_A] + quakeX,
                          hazards[i + GameScreen.STEP] + quakeY,
                          hazards[i + TWO_STEP], hazards[i + 3]);
                  g.setColor(0, 255, 255);
                  g.drawLine(hazards[i + MODE_A] + quakeX,
                          hazards[i + GameScreen.STEP] - GameScreen.STEP
                                  + quakeY, hazards[i + TWO_STEP],
                          hazards[i + 3] - GameScreen.STEP);
                  g.drawLine(hazards[i + MODE_A] + quakeX,
                          hazards[i + GameScreen.STEP] + GameScreen.STEP
                                  + quakeY, hazards[i + TWO_STEP],
                          hazards[i + 3] + GameScreen.STEP);
                }
                break;

              case MODE_A:
              case 3:
                for (int i = 0; i < hazards.length; i += 4) {
                  g.setColor(255, 0, 0);
                  g.drawLine(hazards[i + MODE_A] + quakeX,
                          hazards[i + GameScreen.STEP] + quakeY,
                          hazards[i + TWO_STEP], hazards[i + 3]);
                  g.setColor(253, 168, 153);
                  g.drawLine(hazards[i + MODE_A] - GameScreen.STEP
                          + quakeX, hazards[i + GameScreen.STEP] + quakeY,
                          hazards[i + TWO_STEP] - GameScreen.STEP,
                          hazards[i + 3]);
                  g.drawLine(hazards[i + MODE_A] + GameScreen.STEP
                          + quakeX, hazards[i + GameScreen.STEP] + quakeY,
                          hazards[i + TWO_STEP] + GameScreen.STEP,
                          hazards[i + 3]);
                }
                break;
            }
          }
          if (companion != null) {
            companion.draw(g, quakeX, quakeY);
          }
          hero.draw(g, quakeX, quakeY);
          explode.draw(g, quakeX, quakeY);
          meta.draw(g, quakeX, quakeY);
          if (gorilla != null) {
            gorilla.draw(g, quakeX, quakeY);
          }
          if (dialogId != GameScreen.MODE_A) {
            fonts.printDialogBoxe(g, dialogId, GameScreen.STEP,
                    GameScreen.MODE_A, GameScreen.MODE_A, GameScreen.MODE_A, 7);
          }
          // After death, dialog 79 is drawn just above the screen middle while the explosion
          // finishes.
          if (health <= GameScreen.MODE_A) {
            fonts.printDialogBoxe(g, 79, GameScreen.STEP, GameScreen.MODE_A, 160
                - fonts.getHeight(GameScreen.MODE_A), GameScreen.MODE_A, 2);
          }
          // Counter 150 is the stage 4 choice point, where updateStage waits for menuRight or
          // another key.
          if ((stage == 4) && (stepCounter == 150)) {
            fonts.printDialogBoxe(g, 75, GameScreen.STEP, GameScreen.MODE_A,
                GameScreen.MODE_A, GameScreen.MODE_A, 7);
            g.setColor(0, 0, 0);
            g.fillRect(GameScreen.MODE_A, GameScreen.SCREEN_HEIGHT
                - fonts.getHeight(GameScreen.MODE_A), GameScreen.SCREEN_WIDTH,
                fonts.getHeight(GameScreen.MODE_A));
            fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A,
                66, Graphics.LEFT | Graphics.BOTTOM, GameScreen.MODE_A);
            fonts.print(g, GameScreen.MODE_A, GameScreen.MODE_A, 65,
                Graphics.RIGHT | Graphics.BOTTOM, GameScreen.MODE_A);
          }
        }
        break;
    }
  }

  /**
   * Draws only the odd intro states. The even states are load steps that updateIntro leaves in the
   * same cycle, so any repaint they request already shows the next screen.
   */
  private void paintIntro(Graphics g) {
    switch (introState) {
      default:
        break;

      case 1:
        g.setColor(255, 255, 255);
        g.fillRect(GameScreen.MODE_A, GameScreen.MODE_A, GameScreen.SCREEN_WIDTH,
            GameScreen.SCREEN_HEIGHT);
        mediaBitmap.draw(g, centerX(mediaBitmap.getWidth()),
            centerY(mediaBitmap.getHeight()));
        break;

      case 3:
        g.setColor(0, 0, 0);
        g.fillRect(GameScreen.MODE_A, GameScreen.MODE_A, GameScreen.SCREEN_WIDTH,
            GameScreen.SCREEN_HEIGHT);
        // Six rows. The cursor row uses frame i*2 and every other row uses frame i*2+1, so the
        // strip holds two frames per entry.
        for (byte i = 0; i < 6; i++) {
          if (flagCursor == i) {
            flagsBitmap.drawFrame(g, flagX, flagY
                + (flagRowHeight * i), i * 2);
          } else {
            flagsBitmap.drawFrame(g, flagX, flagY
                + (flagRowHeight * i), (i * 2) + GameScreen.STEP);
          }
        }
        break;

      case 5:
        g.setColor(0, 0, 0);
        g.fillRect(GameScreen.MODE_A, GameScreen.MODE_A, GameScreen.SCREEN_WIDTH,
            GameScreen.SCREEN_HEIGHT);
        // Text 1 sits one double line above textY, followed by text 5 or 6 depending on soundOn.
        fonts.print(g, GameScreen.MODE_A, textY
            - textLineHeight, GameScreen.STEP, Graphics.HCENTER | Graphics.TOP,
            GameScreen.STEP);
        if (soundOn) {
          fonts.print(g, GameScreen.MODE_A, textY, 5,
              Graphics.HCENTER | Graphics.TOP, GameScreen.STEP);
        } else {
          fonts.print(g, GameScreen.MODE_A, textY, 6,
              Graphics.HCENTER | Graphics.TOP, GameScreen.STEP);
        }
        break;

      case 7:
        introBitmap.draw(g, 0, 0);
        break;
    }
  }

  /**
   * Draws the menu background, the earned medals at fixed spots, and then the list for menuState.
   * While showingMessage is set it only fills the screen and prints text 25.
   */
  private void paintMenu(Graphics g) {
    if (showingMessage) {
      g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
      fonts.print(g, 0, 0, 25, Graphics.HCENTER | Graphics.VCENTER, GameScreen.STEP);
      return;
    }
    menuBg.draw(g, 0, 0);
    if (medals[0] != null) medals[0].draw(g, 49, 97);
    if (medals[GameScreen.STEP] != null) medals[GameScreen.STEP].draw(g, 75, 98);
    if (medals[2] != null) medals[2].draw(g, 105, 96);
    if (medals[3] != null) medals[3].draw(g, 135, 95);
    if (medals[4] != null) medals[4].draw(g, 170, 96);
    if (medals[5] != null) medals[5].draw(g, 132, 184);
    if (medals[6] != null) {
      medals[6].draw(g, 170, 182);
    }
    if (medals[7] != null) {
      medals[7].draw(g, 40, 186);
    }
    switch (menuState) {
      case -1:
        // Each element prints text i + menuOffset 33 px below its top edge.
        for (int i = 0; i < menuYs.length; i++) {
          menuElement.draw(g, 0, menuYs[i]);
          fonts.print(g, 0, menuYs[i] + 33, i + menuOffset,
              Graphics.HCENTER, GameScreen.STEP);
        }
        // The light marks the top element only while the list is idle (menuMode -1). On entry 1
        // the current sound setting, text 5 or 6, is printed to the left of the light, shifted by
        // two or three widths of font 0.
        if (menuMode == -GameScreen.STEP) {
          menuLight.draw(g, menuElement.getWidth()
              - menuLight.getWidth(), menuYs[menuCursor] + 22);
          if (menuCursor == GameScreen.STEP) {
            if (soundOn) {
              fonts.print(
                  g,
                  menuElement.getWidth() - menuLight.getWidth()
                      - (fonts.getWidth(GameScreen.MODE_A) * GameScreen.TWO_STEP),
                  menuYs[menuCursor] + 33, 5, Graphics.LEFT, GameScreen.STEP);
            } else {
              fonts.print(
                  g,
                  menuElement.getWidth() - menuLight.getWidth()
                      - (fonts.getWidth(GameScreen.MODE_A) * 3),
                  menuYs[menuCursor] + 33, 6, Graphics.LEFT, GameScreen.STEP);
            }
          }
        }
        break;

      case GameScreen.MODE_A:
        fonts.print(g, 0, -GameScreen.STEP, 8, Graphics.RIGHT | Graphics.BOTTOM, GameScreen.STEP);
        for (int i = 0; i < menuYs.length; i++) {
          menuElement.draw(g, 0, menuYs[i]);
          // Entries at or beyond maxUnlockedStage show text 70 instead of their own text.
          if ((i - maxUnlockedStage) < 0) {
            fonts.print(g, 0, menuYs[i] + 33, i + menuOffset,
                Graphics.HCENTER, GameScreen.STEP);
          } else {
            fonts.print(g, 0, menuYs[i] + 33, 70, Graphics.HCENTER,
                GameScreen.STEP);
          }
        }
        if (menuMode == -GameScreen.STEP) {
          menuLight
              .draw(g, menuElement.getWidth() - menuLight.getWidth(),
                  menuYs[stage] + 22);
        }
        break;

      case 2:
        fonts.print(g, 0, -GameScreen.STEP, 8, Graphics.RIGHT | Graphics.BOTTOM, GameScreen.STEP);
        break;

      // The auto-scroll page shows five texts starting at menuOffset, with no highlight.
      case 3:
        fonts.print(g, 0, -GameScreen.STEP, 8, Graphics.RIGHT | Graphics.BOTTOM, GameScreen.STEP);
        for (int i = 0; i < menuYs.length; i++) {
          menuElement.draw(g, 0, menuYs[i]);
          fonts.print(g, 0, menuYs[i] + 33, i + menuOffset,
              Graphics.HCENTER, GameScreen.STEP);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Frees everything in an order that matters: clearMenuAssets and clearStageAssets call into
   * sounds and world, so they must run before those handlers are deleted and nulled.
   */
  void exit() {
    cancelIntro();
    clearMenuAssets();
    clearStageAssets();
    runGc();
    random = null;
    sounds.delete();
    sounds = null;
    fonts.delete();
    fonts = null;
    world.delete();
    world = null;
    System.gc();
  }

  /**
   * Returns false only when an update does: updateMenu in menuState 4, or updateStage when
   * loadStage fails. Calling repaint and then serviceRepaints makes this frame's paint finish
   * before the method returns.
   */
  boolean gameCycle() {
    switch (gameState) {
      default:
        break;

      case GameScreen.MODE_A:
        if (!updateIntro()) return false;
        break;

      case 1:
        if (!updateMenu()) return false;
        break;

      case 2:
        if (!updateStage()) return false;
        break;
    }
    repaint();
    serviceRepaints();
    return true;
  }

  /**
   * Adjusts the move proposed by applyInput using the values world.testCollision left in
   * world._collisions. Slots 0 and 6 flag a contact whose coordinate sits in slot 1 or 7; slots 4
   * and 2 hold both the flag and the coordinate. Later checks overwrite the move that earlier ones
   * set.
   */
  private void handleCatCollisions() {
    if (isFalling) canMoveX = true;
    // Slot 25 values 4 and 1 push the hero 5 px back against its facing and stop steering this
    // frame. Value 1 also cancels upward speed, and value 2 skips all further handling.
    if (world._collisions[25] == 4) {
      canMoveX = false;
      if (facingLeft) moveX = 5; else moveX = -5;
    }
    if (world._collisions[25] == 1) {
      canMoveX = false;
      if (facingLeft) moveX = 5; else moveX = -5;
      if (verticalSpeed < GameScreen.MODE_A) verticalSpeed = GameScreen.MODE_A;
    }
    if (world._collisions[25] == 2) return;
    // A nonzero slot 18 or 20 lets the cat jump with up or digits 1 to 3, starting at speed -14.
    if ((world._collisions[18] != GameScreen.MODE_A)
        || (world._collisions[20] != GameScreen.MODE_A)) {
      if (Keyboard.up || Keyboard.nbrPress == GameScreen.TWO_STEP
          || Keyboard.nbrPress == GameScreen.STEP
          || Keyboard.nbrPress == 3) {
        isFalling = true;
        verticalSpeed = -14;
        moveY = verticalSpeed;
      }
    }
    // Landing ends the fall and aligns the box bottom to slot 1 plus 10. For example, a box bottom
    // at 160 and slot 1 at 170 give moveY 20.
    if (world._collisions[MODE_A] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = true;
      canMoveY = false;
      movingDown = false;
      movingUp = true;
      // A jump from -14 rises 13, 12, … 1 px on the following frames, because updateStage adds 1
      // before each move; that is about 91 px in all.
      if (Keyboard.up || Keyboard.nbrPress == TWO_STEP
          || Keyboard.nbrPress == 3 || Keyboard.nbrPress == GameScreen.STEP) {
        isFalling = true;
        verticalSpeed = -14;
        moveY = verticalSpeed;
      } else {
        moveY = world._collisions[GameScreen.STEP];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY += 10;
        if (moveX < GameScreen.MODE_A) {
          hero.setAnimation(GameScreen.STEP, TWO_STEP, false);
        } else if (moveX > GameScreen.MODE_A) {
          hero.setAnimation(9, TWO_STEP, false);
        } else if (facingLeft) {
          hero.setAnimation(GameScreen.MODE_A, TWO_STEP, false);
        } else if (facingRight) {
          hero.setAnimation(8, TWO_STEP, false);
        }
      }
    }
    // A head contact restarts the fall at speed 7 and aligns the box top to slot 7.
    if (world._collisions[6] != GameScreen.MODE_A) {
      isFalling = true;
      verticalSpeed = 7;
      canMoveX = true;
      canMoveY = false;
      moveY = world._collisions[7];
      moveY -= hero.getPosY() + hero.iBoxYpos;
    }
    // Slot 4 aligns the box's left edge to its value minus 5 and turns the hero left; slot 2
    // aligns the right edge to its value plus 5 and turns it right. Either one ends a fall, and
    // animations 6 and 7 play only if the hero was falling.
    if (world._collisions[4] != GameScreen.MODE_A) {
      if (isFalling) hero.setAnimation(6, GameScreen.STEP, false);
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = true;
      canMoveY = false;
      facingLeft = true;
      facingRight = false;
      moveX = world._collisions[4];
      moveX -= hero.getPosX() + hero.iBoxXpos;
      moveX -= 5;
    }
    if (world._collisions[TWO_STEP] != GameScreen.MODE_A) {
      if (isFalling) hero.setAnimation(7, GameScreen.STEP, false);
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = true;
      canMoveY = false;
      facingLeft = false;
      facingRight = true;
      moveX = world._collisions[TWO_STEP];
      moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
      moveX += 5;
    }
  }

  /**
   * Turns key state into moveX/moveY for this frame, and handles character swapping, facing, the
   * turtle beam and the webbed spider's sway. Digit keys follow the phone keypad: 1, 4, 7 go left,
   * 3, 6, 9 right, 1, 2, 3 up, 7, 8, 9 down, and 5 fires, so the corner digits set both axes.
   */
  private void applyInput() {
    if (canMoveX) {
      if (Keyboard.left || (Keyboard.nbrPress == GameScreen.STEP)
          || (Keyboard.nbrPress == 4)
          || (Keyboard.nbrPress == 7)) {
        moveX = -hero.getSpeedX();
      }
      // Checked after left, so right wins when both are held.
      if (Keyboard.right || (Keyboard.nbrPress == 3)
          || (Keyboard.nbrPress == 6)
          || (Keyboard.nbrPress == 9)) {
        moveX = hero.getSpeedX();
      }
    }
    if (canMoveY) {
      if (Keyboard.up || (Keyboard.nbrPress == GameScreen.STEP)
          || (Keyboard.nbrPress == TWO_STEP) || (Keyboard.nbrPress == 3)) {
        moveY = -hero.getSpeedY();
      }
      if (Keyboard.down || (Keyboard.nbrPress == 7)
          || (Keyboard.nbrPress == 8)
          || (Keyboard.nbrPress == 9)) {
        moveY = hero.getSpeedY();
      }
    }
    // menuLeft and menuRight cycle selectedCharacter through 0..unlockedCount with wrap-around.
    // All three sprites are moved to the hero's spot first, so the new hero appears where the old
    // one stood, and the flag is cleared so one press swaps once.
    if (Keyboard.menuLeft && (unlockedCount > GameScreen.MODE_A)) {
      Keyboard.menuLeft = false;
      selectedCharacter--;
      if (selectedCharacter < GameScreen.MODE_A) {
        selectedCharacter = unlockedCount;
      }
      cat.setPosition(hero.getPosX(), hero.getPosY());
      spider.setPosition(hero.getPosX(), hero.getPosY());
      turtle.setPosition(hero.getPosX(), hero.getPosY());
      selectHero(selectedCharacter);
      meta.setHide(false);
      meta.restartAnimation(true);
    }
    if (Keyboard.menuRight && (unlockedCount > GameScreen.MODE_A)) {
      Keyboard.menuRight = false;
      selectedCharacter++;
      if (selectedCharacter > unlockedCount) selectedCharacter = GameScreen.MODE_A;
      cat.setPosition(hero.getPosX(), hero.getPosY());
      spider.setPosition(hero.getPosX(), hero.getPosY());
      turtle.setPosition(hero.getPosX(), hero.getPosY());
      selectHero(selectedCharacter);
      meta.setHide(false);
      meta.restartAnimation(true);
    }
    // Facing and vertical direction change only on a nonzero move, so standing still keeps the
    // last ones.
    if (moveX < GameScreen.MODE_A) {
      facingLeft = true;
      facingRight = false;
    } else if (moveX > GameScreen.MODE_A) {
      facingLeft = false;
      facingRight = true;
    }
    if (moveY < GameScreen.MODE_A) {
      movingUp = true;
      movingDown = false;
    } else if (moveY > GameScreen.MODE_A) {
      movingUp = false;
      movingDown = true;
    }
    // The beam moves down 1 px and loses 2 px of height per frame: height 6 becomes 4, 2 and then
    // 0, and the frame after that ends the attack and stops the shake.
    if (attacking) {
      if (stars[3] > GameScreen.MODE_A) {
        stars[GameScreen.STEP] += GameScreen.STEP;
        stars[3] -= TWO_STEP;
        // nextInt() % 5 lies in -4..4, so quakeX spans -1..7, mirrored when facing right.
        quakeX = (short) ((random.nextInt() % 5) + 3);
        quakeY = (short) (random.nextInt() % 2);
        if (facingRight) {
          quakeX = (short) -quakeX;
        }
      } else {
        attacking = false;
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        attackTimer = GameScreen.MODE_A;
      }
    }
    // Sway trace: with swayPhase 6, swayOffset climbs to 6; swayPhase then becomes -3 and the
    // offset falls to -3; then it becomes 1 by integer division, and then 0, which draws a new
    // random target. Each offset step nudges the hero by one pixel.
    if (webbed) {
      isFalling = false;
      if (swayPhase == GameScreen.MODE_A) {
        // nextInt() % 7 gives a target in -6..6 and swayRange ends up in 0..6. A target of 0 is
        // simply drawn again on the next frame.
        swayPhase = (short) (random.nextInt() % 7);
        swayRange = (short) ((random.nextInt() % 4) + 3);
        swayCounter = GameScreen.MODE_A;
      } else if (swayOffset == swayPhase) {
        swayPhase = (short) -(swayPhase / TWO_STEP);
      } else if ((swayPhase < GameScreen.MODE_A) && ((++swayCounter) > swayRange)) {
        swayCounter = GameScreen.MODE_A;
        swayOffset--;
        moveX = -GameScreen.STEP;
      } else if ((swayPhase > GameScreen.MODE_A) && ((++swayCounter) > swayRange)) {
        swayCounter = GameScreen.MODE_A;
        swayOffset++;
        moveX = GameScreen.STEP;
      }
    } else {
      // When not webbed the hero falls by default; the collision handler that runs next clears
      // this when something supports the hero.
      isFalling = true;
    }
    // Only the turtle fires, and never while a beam is active. nbrPress is set to -1 so the same
    // press does not fire again.
    if (((Keyboard.nbrPress == 5) || Keyboard.middle)
        && (selectedCharacter == TWO_STEP) && !attacking) {
      Keyboard.nbrPress = -1;
      attacking = true;
      attackTimer = 50;
      // The beam starts 27 px above the hero's y and is 6 px high. Facing right it runs from the
      // hero to 10 px past the right edge; facing left it starts at x -10 with a width equal to
      // the hero's x.
      stars[GameScreen.STEP] = (short) (hero.getPosY() - 27);
      stars[3] = 6;
      if (facingRight) {
        stars[MODE_A] = hero.getPosX();
        stars[TWO_STEP] = (short) (GameScreen.SCREEN_WIDTH - hero.getPosX()
            + 10);
      } else {
        stars[MODE_A] = -10;
        stars[TWO_STEP] = hero.getPosX();
      }
    }
  }

  /**
   * Reacts to the code in world._actions[2], interpreted per stage. Most codes show a dialog once,
   * guarded by triggered[code]; some act again on each later contact.
   */
  private void handleActions() {
    switch (stage) {
      default:
        break;

      case 1:
        switch (world._actions[TWO_STEP]) {
          default:
            break;

          case GameScreen.MODE_A:
            if (triggered[GameScreen.MODE_A]) break;
            triggered[GameScreen.MODE_A] = true;
            dialogId = 16;
            break;

          case GameScreen.STEP:
            if (triggered[GameScreen.STEP]) break;
            triggered[GameScreen.STEP] = true;
            dialogId = 17;
            break;

          case TWO_STEP:
            if (triggered[TWO_STEP]) break;
            triggered[TWO_STEP] = true;
            dialogId = 18;
            break;

          case 3:
            if (triggered[3]) break;
            triggered[3] = true;
            dialogId = 19;
            break;

          case 4:
            if (triggered[4]) break;
            triggered[4] = true;
            dialogId = 20;
            break;

          // The first contact with code 5 shows dialog 21; a later contact unlocks the cat and
          // switches to it.
          case 5:
            if (!triggered[5]) {
              triggered[5] = true;
              dialogId = 21;
              break;
            }
            if (unlockedCount < GameScreen.STEP) {
              cat.setPosition(hero.getPosX(), hero.getPosY());
              unlockedCount = GameScreen.STEP;
              selectHero(GameScreen.STEP);
              meta.setHide(false);
              meta.restartAnimation(true);
            }
            break;

          // The first contact with code 6 saves the current animation and shows dialog 22; the
          // next contact restores that animation and ends the stage through subState 4.
          case 6:
            if (triggered[6]) {
              hero.setAnimation(savedAnimation, TWO_STEP, false);
              subState = 4;
              break;
            }
            turtle.setPosition(hero.getPosX(), hero.getPosY());
            triggered[6] = true;
            dialogId = 22;
            savedAnimation = hero.getAnime();
            break;
        }
        break;

      case 2:
        switch (world._actions[TWO_STEP]) {
          default:
            break;

          case GameScreen.MODE_A:
            if (!triggered[GameScreen.MODE_A]) {
              triggered[GameScreen.MODE_A] = true;
              dialogId = 23;
              break;
            }
            if (unlockedCount < TWO_STEP) {
              turtle.setPosition(hero.getPosX(), hero.getPosY());
              unlockedCount = TWO_STEP;
              selectHero(TWO_STEP);
              meta.setHide(false);
              meta.restartAnimation(true);
            }
            break;

          case GameScreen.STEP:
            if (triggered[GameScreen.STEP]) break;
            triggered[GameScreen.STEP] = true;
            dialogId = 24;
            break;

          // Sets the respawn point. loadStage keeps startX and startY when stage 2 is retried.
          case TWO_STEP:
            startX = 1820;
            startY = 960;
            break;

          case 3:
            if (triggered[3]) break;
            triggered[3] = true;
            itemCount = 1;
            break;

          // Dialog 27 shows on every contact until itemCount is 1; after that dialog 26 shows
          // once.
          case 4:
            if (triggered[4]) break;
            dialogId = 27;
            if (itemCount == 1) {
              triggered[4] = true;
              dialogId = 26;
            }
            break;

          case 5:
            subState = 4;
            quakeX = 0;
            quakeY = 0;
            stepCounter = 0;
            triggered[5] = true;
            break;

          // Codes 6 and 7 shake the screen and block movement, then mark themselves done.
          // stepCounter++ < 10 lets ten shaking calls through, and the eleventh resets the
          // counter.
          case 6:
            if (triggered[6]) break;
            if (stepCounter++ < 10) {
              quakeY = (short) (random.nextInt() % 3);
              canMoveX = false;
              break;
            }
            stepCounter = 0;
            quakeY = 0;
            triggered[6] = true;
            break;

          case 7:
            if (triggered[7]) break;
            if (stepCounter++ < 10) {
              quakeY = (short) (random.nextInt() % 6);
              canMoveX = false;
              canMoveY = false;
              break;
            }
            stepCounter = 0;
            quakeY = 0;
            triggered[7] = true;
            break;
        }
        break;

      case 3:
        switch (world._actions[TWO_STEP]) {
          default:
            break;

          case GameScreen.MODE_A:
            if (triggered[GameScreen.MODE_A]) break;
            dialogId = 60;
            dialogTimeout = 30;
            triggered[GameScreen.MODE_A] = true;
            break;

          // The first contact while record 3 is 0 stores 1 there and shows dialog 68. Later
          // contacts show dialog 61 once per load and set the respawn point.
          case GameScreen.STEP:
            if (Recorder.getRecord(3) == 0) {
              dialogId = 68;
              Recorder.saveRecord(3, (byte) 1);
              break;
            }
            if (triggered[GameScreen.STEP]) break;
            dialogId = 61;
            startX = 4720;
            startY = -100;
            triggered[GameScreen.STEP] = true;
            break;

          case TWO_STEP:
            // Opens the passage in the map once the items are collected
            if (itemCount == 3) {
              // 65280 keeps the high byte of each map cell, and the OR writes the new low bytes 41
              // and 44 into columns 193 and 194 of row 21. Raising itemCount to 4 makes this run
              // once, and needsRepaint forces a redraw.
              world._map[21 * world._mapWdth + 193] &= 65280;
              world._map[21 * world._mapWdth + 194] &= 65280;
              world._map[21 * world._mapWdth + 193] |= 41;
              world._map[21 * world._mapWdth + 194] |= 44;
              itemCount = 4;
              needsRepaint = true;
            }
            if (triggered[TWO_STEP]) break;
            dialogId = 62;
            triggered[TWO_STEP] = true;
            break;

          // Code 3 ends stage 3; the spider gets animation 17 and the other characters animation 0
          // before subState 4.
          case 3:
            if (selectedCharacter == GameScreen.MODE_A) {
              hero.setAnimation(17, TWO_STEP, false);
            } else {
              hero.setAnimation(GameScreen.MODE_A, TWO_STEP, false);
            }
            subState = 4;
            break;

          case 4:
            if (triggered[4]) break;
            dialogId = 63;
            dialogTimeout = 30;
            triggered[4] = true;
            break;
        }
        break;

      case 4:
        switch (world._actions[TWO_STEP]) {
          default:
            break;

          // Code 0 drops the hazard lines, so the next hazard code can set up its own. Each setup
          // below runs only while hazards is null.
          case GameScreen.MODE_A:
            hazards = null;
            System.gc();
            break;

          case GameScreen.STEP:
            if (hazards == null) {
              hazardType = GameScreen.MODE_A;
              scrollY = 1280;
              hazardStep = 0;
              hazardLimit = 130;
              scrollX = 0;
              scrollWrap = 80;
              // Type 0 with spacing 80 uses 240 / 80 + 2 = 5 lines, 20 shorts, enough to cover the
              // screen while the lines shift by up to one spacing.
              hazardCount = (short) ((SCREEN_WIDTH / scrollWrap) + TWO_STEP);
              hazards = new short[4 * hazardCount];
              for (int i = 0; i < hazards.length; i++) {
                hazards[i] = GameScreen.MODE_A;
              }
            }
            break;

          case TWO_STEP:
            if (hazards == null) {
              hazardType = GameScreen.STEP;
              scrollY = 20;
              hazardLimit = 80;
              // hazardStep starts at full length, so horizontal beams can hurt at once, unlike
              // type 0.
              hazardStep = hazardLimit;
              scrollX = 0;
              scrollWrap = 320;
              hazardCount = 1;
              hazards = new short[4 * hazardCount];
              for (int i = 0; i < hazards.length; i++) {
                hazards[i] = GameScreen.MODE_A;
              }
            }
            break;

          case 3:
            if (hazards == null) {
              startX = 100;
              startY = 240;
              hazardType = TWO_STEP;
              scrollY = 0;
              hazardLimit = 80;
              hazardStep = hazardLimit;
              scrollX = 240;
              // Type 2 starts at the right edge (240) and wraps once scrollX drops below -80, one
              // line length past the left edge.
              scrollWrap = (short) -hazardLimit;
              hazardCount = 1;
              hazards = new short[4 * hazardCount];
              for (int i = 0; i < hazards.length; i++) {
                hazards[i] = GameScreen.MODE_A;
              }
            }
            break;

          case 4:
            if (hazards == null) {
              hazardType = 3;
              scrollY = 0;
              hazardLimit = 0;
              hazardStep = 0;
              scrollX = 0;
              scrollWrap = 0;
              hazardCount = 1;
              hazards = new short[4 * hazardCount];
              for (int i = 0; i < hazards.length; i++) {
                hazards[i] = GameScreen.MODE_A;
              }
              startX = 800;
              startY = -40;
            }
            break;

          // Spawns the boss once per load at world (560, 120) with 300 health. Until the hero
          // comes within 80 px horizontally it cannot steer; then dialog 71 shows once.
          case 5:
            if (companion == null) {
              companion = turtleAlt;
              companion.setAnimation(GameScreen.STEP, TWO_STEP, false);
              companion.setHide(false);
              companion._posWorldX = 560;
              companion._posWorldY = 120;
              companion.setPosition(
                  world.getScreenPtX(companion._posWorldX),
                  world.getScreenPtY(companion._posWorldY));
              enemyHp = 300;
              hitCooldown = GameScreen.MODE_A;
            }
            if (triggered[5]) break;
            canMoveX = false;
            if ((hero.getPosX() - companion.getPosX()) <= 80) {
              dialogId = 71;
              triggered[5] = true;
            }
            companion.updateAnime();
            break;
        }
        break;
    }
  }

  /**
   * Collision response for the spider. Slot 26 handles hanging. Then the first nonzero slot among
   * 8, 10, 12, 14, 18, 16, 22 and 20 is handled and the method returns; each gives an x, the next
   * slot a y to align to, and a crawl animation. If none of them fires, the ground branch (slot 0)
   * may apply, and slots 4, 2 and 6 are then checked in turn, each overwriting the move.
   */
  private void handleSpiderCollisions() {
    if (world._collisions[26] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      // Down while in animation 0, 1, 17 or 18 starts hanging: animation 16, with steering off. Up
      // while hanging releases and restores the saved animation. While animation 16 plays, all
      // other handling is skipped.
      if ((Keyboard.down || (Keyboard.nbrPress == 8)
          || (Keyboard.nbrPress == 7) || (Keyboard.nbrPress == 9))
          && (hero.isAnimedBy(GameScreen.MODE_A)
              || hero.isAnimedBy(GameScreen.STEP)
              || hero.isAnimedBy(17) || hero.isAnimedBy(18))) {
        canMoveX = false;
        savedAnimation = hero.getAnime();
        hero.setAnimation(16, GameScreen.STEP, true);
        hanging = true;
      } else if ((Keyboard.up || (Keyboard.nbrPress == 2)
          || (Keyboard.nbrPress == GameScreen.STEP) || (Keyboard.nbrPress == 3))
          && hanging) {
        Keyboard.reset();
        hero.setHide(false);
        hanging = false;
        canMoveX = true;
        hero.setAnimation(savedAnimation, GameScreen.STEP, false);
      }
      if (hero.isAnimedBy(16)) return;
    }
    // Slot 25 values 1 and 4 stop all motion this frame.
    if (world._collisions[25] == GameScreen.STEP) {
      verticalSpeed = GameScreen.MODE_A;
      moveY = GameScreen.MODE_A;
      moveX = GameScreen.MODE_A;
    } else {
      if (world._collisions[25] == 4) {
        verticalSpeed = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        moveX = GameScreen.MODE_A;
      }
    }
    if (world._collisions[8] != GameScreen.MODE_A) {
      webbed = false;
      canMoveX = true;
      canMoveY = true;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      // In each crawl branch, a move toward a surface whose animation already plays is cancelled;
      // otherwise the box edge is aligned to the slot value and that animation starts. Example:
      // slot 8 = 100, hero x 90, box x -10, moving left gives moveX = 100 - (80 + 1) = 19.
      if (moveX < GameScreen.MODE_A) {
        if (hero.isAnimedBy(11)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[8];
          moveX -= hero.getPosX() + hero.iBoxXpos + GameScreen.STEP;
          hero.setAnimation(11, TWO_STEP, false);
        }
      } else if (moveX > GameScreen.MODE_A) {
        moveX = world._collisions[8];
        moveX -= hero.getPosX() + hero.iBoxXpos;
      }
      if (moveY > GameScreen.MODE_A) {
        if (hero.isAnimedBy(15)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[9];
          moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
          moveY += 10;
          hero.setAnimation(15, TWO_STEP, false);
        }
      } else if (moveY < GameScreen.MODE_A) {
        moveY = world._collisions[9];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY--;
      }
      return;
    } else if (world._collisions[10] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX < GameScreen.MODE_A) {
        if (hero.isAnimedBy(14)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[10];
          moveX -= hero.getPosX() + hero.iBoxXpos;
          moveX--;
          hero.setAnimation(14, TWO_STEP, false);
        }
      } else if (moveX > GameScreen.MODE_A) {
        moveX = world._collisions[10];
        moveX -= hero.getPosX() + hero.iBoxXpos;
        moveX++;
      }
      if (moveY < GameScreen.MODE_A) {
        if (hero.isAnimedBy(10)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[11];
          moveY -= hero.getPosY() + hero.iBoxYpos;
          moveY--;
          hero.setAnimation(10, TWO_STEP, false);
        }
      } else if (moveY > GameScreen.MODE_A) {
        moveY = world._collisions[11];
        moveY -= hero.getPosY() + hero.iBoxYpos;
        moveY++;
      }
      return;
    } else if (world._collisions[12] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX > GameScreen.MODE_A) {
        if (hero.isAnimedBy(9)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[12];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          hero.setAnimation(9, TWO_STEP, false);
        }
      } else if (moveX < GameScreen.MODE_A) {
        moveX = world._collisions[12];
        moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
        moveX--;
      }
      if (moveY < GameScreen.MODE_A) {
        if (hero.isAnimedBy(13)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[13];
          moveY -= hero.getPosY() + hero.iBoxYpos;
          hero.setAnimation(13, TWO_STEP, false);
          moveY--;
        }
      } else if (moveY > GameScreen.MODE_A) {
        moveY = world._collisions[13];
        moveY -= hero.getPosY() + hero.iBoxYpos;
      }
      return;
    } else if (world._collisions[14] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX > GameScreen.MODE_A) {
        if (hero.isAnimedBy(12)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[14];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          hero.setAnimation(12, TWO_STEP, false);
        }
      } else if (moveX < GameScreen.MODE_A) {
        moveX = world._collisions[14];
        moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
        moveX--;
      }
      if (moveY > GameScreen.MODE_A) {
        if (hero.isAnimedBy(8)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[15];
          moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
          moveY += 5;
          hero.setAnimation(8, TWO_STEP, false);
        }
      } else if (moveY < GameScreen.MODE_A) {
        moveY = world._collisions[15];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY--;
      }
      return;
    } else if (world._collisions[18] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX < GameScreen.MODE_A) {
        if (hero.isAnimedBy(8)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[18];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          moveX += 10;
          hero.setAnimation(8, TWO_STEP, false);
        }
      } else if (moveX > GameScreen.MODE_A) {
        moveX = world._collisions[18];
        moveX -= hero.getPosX() + hero.iBoxXpos;
        moveX++;
        hero.setAnimation(GameScreen.STEP, TWO_STEP, false);
      }
      if (moveY < GameScreen.MODE_A) {
        if (hero.isAnimedBy(12)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[19];
          moveY -= hero.getPosY() + hero.iBoxYpos;
          moveY -= 5;
          moveX += 10;
          hero.setAnimation(12, TWO_STEP, false);
        }
      } else if (moveY > GameScreen.MODE_A) {
        moveY = world._collisions[19];
        moveY -= hero.getPosY() + hero.iBoxYpos;
        moveY++;
        hero.setAnimation(23, TWO_STEP, false);
      } else {
        if (!hero.isAnimedBy(23) && !hero.isAnimedBy(12)
            && !hero.isAnimedBy(GameScreen.STEP)
            && !hero.isAnimedBy(8)) {
          hero.setAnimation(23, TWO_STEP, false);
        }
      }
      return;
    } else if (world._collisions[16] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX < GameScreen.MODE_A) {
        if (hero.isAnimedBy(13)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[16];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          moveX += 10;
          hero.setAnimation(13, TWO_STEP, false);
        }
      } else if (moveX > GameScreen.MODE_A) {
        moveX = world._collisions[16];
        moveX -= hero.getPosX() + hero.iBoxXpos;
        moveX++;
        hero.setAnimation(20, TWO_STEP, false);
      }
      if (moveY > GameScreen.MODE_A) {
        if (hero.isAnimedBy(9)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[17];
          moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
          moveY += 10;
          hero.setAnimation(9, TWO_STEP, false);
        }
      } else if (moveY < GameScreen.MODE_A) {
        moveY = world._collisions[17];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY--;
        hero.setAnimation(24, TWO_STEP, false);
      } else {
        if (!hero.isAnimedBy(24) && !hero.isAnimedBy(9)
            && !hero.isAnimedBy(20)
            && !hero.isAnimedBy(13)) {
          hero.setAnimation(24, TWO_STEP, false);
        }
      }
      return;
    } else if (world._collisions[22] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX > GameScreen.MODE_A) {
        if (hero.isAnimedBy(10)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[22];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          moveX += 10;
          hero.setAnimation(10, TWO_STEP, false);
        }
      } else if (moveX < GameScreen.MODE_A) {
        moveX = world._collisions[22] - 20;
        moveX -= hero.getPosX() + hero.iBoxXpos;
        moveX--;
        hero.setAnimation(19, TWO_STEP, false);
      }
      if (moveY > GameScreen.MODE_A) {
        if (hero.isAnimedBy(14)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[23];
          moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
          moveY += 10;
          moveX--;
          hero.setAnimation(14, TWO_STEP, false);
        }
      } else if (moveY < GameScreen.MODE_A) {
        moveY = world._collisions[23];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY--;
        hero.setAnimation(22, TWO_STEP, false);
      } else {
        if (!hero.isAnimedBy(22) && !hero.isAnimedBy(14)
            && !hero.isAnimedBy(19)
            && !hero.isAnimedBy(10)) {
          hero.setAnimation(22, TWO_STEP, false);
        }
      }
      return;
    } else if (world._collisions[20] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = true;
      webbed = false;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      if (moveX > GameScreen.MODE_A) {
        if (hero.isAnimedBy(15)) {
          moveX = GameScreen.MODE_A;
        } else {
          moveX = world._collisions[20];
          moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
          moveX += 5;
          hero.setAnimation(15, TWO_STEP, false);
        }
      } else if (moveX < GameScreen.MODE_A) {
        moveX = world._collisions[20];
        moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
        moveX--;
        hero.setAnimation(GameScreen.MODE_A, TWO_STEP, false);
      }
      if (moveY < GameScreen.MODE_A) {
        if (hero.isAnimedBy(11)) {
          moveY = GameScreen.MODE_A;
        } else {
          moveY = world._collisions[21];
          moveY -= hero.getPosY() + hero.iBoxYpos;
          moveY -= 10;
          moveX--;
          hero.setAnimation(11, TWO_STEP, false);
        }
      } else if (moveY > GameScreen.MODE_A) {
        moveY = world._collisions[21];
        moveY -= hero.getPosY() + hero.iBoxYpos;
        moveY++;
        hero.setAnimation(21, TWO_STEP, false);
      } else {
        if (!hero.isAnimedBy(21) && !hero.isAnimedBy(11)
            && !hero.isAnimedBy(GameScreen.MODE_A)
            && !hero.isAnimedBy(15)) {
          hero.setAnimation(11, TWO_STEP, false);
        }
      }
      return;
    } else if (world._collisions[MODE_A] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      webbed = false;
      canMoveX = true;
      canMoveY = false;
      movingDown = false;
      movingUp = true;
      // Jump only when both sides of the hero have a web anchor above
      if ((Keyboard.up || Keyboard.nbrPress == TWO_STEP
          || Keyboard.nbrPress == GameScreen.STEP || Keyboard.nbrPress == 3)
          && world.spiderWebUp(hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth + 1,
              world._collisions[GameScreen.STEP])
          && world.spiderWebUp(hero.getPosX() + hero.iBoxXpos,
              world._collisions[GameScreen.STEP])) {
        // The web jump starts at -20 and locks both axes until a contact enables them again. With
        // gravity adding 1 per frame it rises 19 + 18 + … + 1 = 190 px.
        isFalling = true;
        verticalSpeed = -20;
        canMoveX = false;
        canMoveY = false;
        moveX = GameScreen.MODE_A;
        moveY = -20;
        hero.setAnimation(26, TWO_STEP, false);
      } else {
        // Otherwise the spider sticks to the ground with its box bottom at slot 1 plus 7; the
        // animation follows the direction of movement, or the facing when still.
        moveY = world._collisions[GameScreen.STEP];
        moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
        moveY += 7;
        if (moveX < GameScreen.MODE_A) {
          hero.setAnimation(GameScreen.MODE_A, TWO_STEP, false);
        } else if (moveX > GameScreen.MODE_A) {
          hero.setAnimation(GameScreen.STEP, TWO_STEP, false);
        } else if (facingLeft) {
          hero.setAnimation(17, TWO_STEP, false);
        } else if (facingRight) {
          hero.setAnimation(18, TWO_STEP, false);
        }
      }
    }
    // Side contacts put the spider onto the wall: X is locked, Y enabled, and the box edge is
    // aligned 5 px past the slot value. The animation follows the vertical move, or the last
    // vertical direction when still.
    if (world._collisions[4] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = false;
      canMoveY = true;
      webbed = false;
      facingLeft = true;
      facingRight = false;
      moveX = world._collisions[4];
      moveX -= hero.getPosX() + hero.iBoxXpos;
      moveX -= 5;
      if (moveY < GameScreen.MODE_A) {
        hero.setAnimation(5, TWO_STEP, false);
      } else if (moveY > GameScreen.MODE_A) {
        hero.setAnimation(4, TWO_STEP, false);
      } else if (movingUp) {
        hero.setAnimation(22, TWO_STEP, false);
      } else if (movingDown) {
        hero.setAnimation(21, TWO_STEP, false);
      }
    }
    if (world._collisions[TWO_STEP] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = false;
      canMoveY = true;
      webbed = false;
      facingLeft = false;
      facingRight = true;
      moveX = world._collisions[TWO_STEP]
          - (hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth) + 5;
      if (moveY < GameScreen.MODE_A) {
        hero.setAnimation(7, TWO_STEP, false);
      } else if (moveY > GameScreen.MODE_A) {
        hero.setAnimation(6, TWO_STEP, false);
      } else if (movingUp) {
        hero.setAnimation(24, TWO_STEP, false);
      } else if (movingDown) {
        hero.setAnimation(23, TWO_STEP, false);
      }
    }
    if (world._collisions[6] != GameScreen.MODE_A) {
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      canMoveX = true;
      canMoveY = false;
      webbed = false;
      movingUp = false;
      movingDown = true;
      // On the ceiling, down spins a web: world.spiderWebDown fixes an anchor, and moveY places
      // the box top 1 px below the anchor's screen y. After that Y stays steerable and X is locked
      // until the web ends.
      if (Keyboard.down || Keyboard.nbrPress == 8
          || Keyboard.nbrPress == 7 || Keyboard.nbrPress == 9) {
        webbed = true;
        canMoveX = false;
        canMoveY = true;
        hero.setAnimation(9, TWO_STEP, false);
        world.spiderWebDown(hero.getPosX(), world._collisions[7]);
        webScreenX = world.getScreenPtX(world._fixPtX);
        webScreenY = world.getScreenPtY(world._fixPtY);
        moveX = GameScreen.MODE_A;
        moveY = webScreenY - (hero.getPosY() + hero.iBoxYpos) + GameScreen.STEP;
      } else {
        // Without down, the spider sticks to the ceiling with its box top 5 px above slot 7.
        moveY = world._collisions[7];
        moveY -= hero.getPosY() + hero.iBoxYpos;
        moveY -= 5;
        if (moveX < GameScreen.MODE_A) {
          hero.setAnimation(TWO_STEP, TWO_STEP, false);
        } else if (moveX > GameScreen.MODE_A) {
          hero.setAnimation(3, TWO_STEP, false);
        } else if (facingLeft) {
          hero.setAnimation(19, TWO_STEP, false);
        } else if (facingRight) {
          hero.setAnimation(20, TWO_STEP, false);
        }
      }
    }
  }

  /**
   * Collision response for the turtle, which has no jump: ground, head and side contacts, plus a
   * landing shake.
   */
  private void handleTurtleCollisions() {
    if ((world._collisions[25] == GameScreen.STEP)
        || (world._collisions[25] == 4)) {
      moveX = GameScreen.MODE_A;
      canMoveX = false;
      if (verticalSpeed < GameScreen.MODE_A) verticalSpeed = GameScreen.MODE_A;
    }
    if (world._collisions[25] == 2) return;
    if (world._collisions[6] != GameScreen.MODE_A) {
      isFalling = true;
      verticalSpeed = 7;
    }
    // A landing at a speed above 5 sets stepCounter to 10. The counter is checked before it is
    // set, so the shake (quakeY -2..2) starts on the next frame and lasts ten frames.
    if (world._collisions[MODE_A] != GameScreen.MODE_A) {
      if (stepCounter > GameScreen.MODE_A) {
        stepCounter--;
        quakeY = (short) (random.nextInt() % 3);
      } else {
        quakeY = GameScreen.MODE_A;
      }
      if (verticalSpeed > 5) stepCounter = 10;
      canMoveX = true;
      canMoveY = false;
      movingDown = false;
      movingUp = true;
      isFalling = false;
      verticalSpeed = GameScreen.MODE_A;
      moveY = world._collisions[GameScreen.STEP];
      moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
      moveY += 10;
      // Animations 4 and 5 are left running; otherwise the turtle gets a walk or stand animation
      // by direction.
      if (!hero.isAnimedBy(4)) {
        if (!hero.isAnimedBy(5)) {
          if (moveX < GameScreen.MODE_A) {
            hero.setAnimation(TWO_STEP, TWO_STEP, false);
          } else if (moveX > GameScreen.MODE_A) {
            hero.setAnimation(3, TWO_STEP, false);
          } else if (facingLeft) {
            hero.setAnimation(GameScreen.MODE_A, TWO_STEP, false);
          } else if (facingRight) {
            hero.setAnimation(GameScreen.STEP, TWO_STEP, false);
          }
        }
      }
    }
    // Side contacts align the box edge exactly to the slot value, without the 5 px margin the
    // other characters get.
    if (world._collisions[4] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = false;
      facingLeft = true;
      facingRight = false;
      moveX = world._collisions[4];
      moveX -= hero.getPosX() + hero.iBoxXpos;
    }
    if (world._collisions[TWO_STEP] != GameScreen.MODE_A) {
      canMoveX = true;
      canMoveY = false;
      facingLeft = false;
      facingRight = true;
      moveX = world._collisions[TWO_STEP];
      moveX -= hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth;
    }
  }

  /**
   * Creates the font, sound and world handlers that the rest of the class uses, so it must run
   * once before gameCycle. Sound starts enabled and no music is loaded (musicId -1).
   */
  boolean init() {
    int[] fontStyles = new int[] { Font.STYLE_PLAIN, Font.STYLE_BOLD };
    fonts = new HandlerFonts(SCREEN_WIDTH,
        SCREEN_HEIGHT, fontStyles, 80, 3);
    random = new Random();
    sounds = new HandlerSounds(GameScreen.STEP);
    world = new HandlerWorld(SCREEN_WIDTH,
        SCREEN_HEIGHT, (byte) 20);
    needsRepaint = false;
    soundOn = true;
    musicId = -1;
    return initAppl();
  }

  /**
   * Opens the records through Recorder and starts at the intro. It returns true so that init can
   * pass the result on.
   */
  public boolean initAppl() {
    Recorder.initRecorder();
    gameState = MODE_A;
    return true;
  }

  /**
   * Loads and resets one stage. fullLoad is true when a stage is entered and false when it is
   * retried after death; a retry keeps the loaded sprites and whatever startX/startY the stage's
   * actions set. Returns false for an unknown level or a failed world.loadMap, which makes
   * gameCycle return false.
   */
  private boolean loadStage(int level, boolean fullLoad) {
    // The three characters and the HUD icons are created on every full load; clearStageAssets
    // drops them between stages.
    if (fullLoad) {
      spider = new Sprite("/gfx/spider", 5, 4, 0);
      cat = new Sprite("/gfx/cat", 8, 0, 0);
      turtle = new Sprite("/gfx/turtle", 3, 0, 0);
      lifeBar = new Bitmap("/gfx/lifeBar.png", GameScreen.STEP, GameScreen.STEP);
      icoCat = new Bitmap("/gfx/icoCat.png", GameScreen.STEP, GameScreen.STEP);
      icoSpider = new Bitmap("/gfx/icoSpider.png", GameScreen.STEP, GameScreen.STEP);
      icoTurtle = new Bitmap("/gfx/icoTurtle.png", GameScreen.STEP,
          GameScreen.STEP);
    }
    hazards = null;
    attacking = false;
    // Every load, full or not, refills health to 400, drops hazards and any beam, zeroes itemCount
    // and sets dialogs to wait for a key.
    health = MAX_HEALTH;
    itemCount = GameScreen.MODE_A;
    dialogTimeout = -GameScreen.STEP;
    switch (level) {
      default:
        System.out.println("Level doesn't exist");
        return false;

      case GameScreen.MODE_A:
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        startX = GameScreen.MODE_A;
        startY = GameScreen.MODE_A;
        dialogId = GameScreen.MODE_A;
        dialogY = GameScreen.MODE_A;
        dialogResult = GameScreen.STEP;
        dialogStyle = GameScreen.STEP;
        stepCounter = GameScreen.MODE_A;
        skyRed = GameScreen.MODE_A;
        skyGreen = GameScreen.MODE_A;
        skyBlue = GameScreen.MODE_A;
        isFalling = false;
        verticalSpeed = GameScreen.MODE_A;
        maxFallSpeed = GameScreen.MODE_A;
        if (fullLoad) {
          triggerCount = GameScreen.MODE_A;
          triggered = null;
          unlockedCount = GameScreen.MODE_A;
          fire = new Sprite("/gfx/fire", GameScreen.MODE_A, GameScreen.MODE_A,
              0);
          meta = new Sprite("/gfx/meta", GameScreen.MODE_A, GameScreen.MODE_A,
              0);
          stars = new short[STARS_LENGTH];
          skyBg = new Bitmap("/gfx/BGsky.png", GameScreen.STEP, GameScreen.STEP);
          earthBg = new Bitmap("/gfx/BGearth.png", GameScreen.STEP, GameScreen.STEP);
          spaceship = new Bitmap("/gfx/spaceship.png", GameScreen.STEP,
              GameScreen.STEP);
          spaceshipCache = new Bitmap("/gfx/spaceship-cache.png",
              GameScreen.STEP, GameScreen.STEP);
          gorilla = null;
        }
        fire.setAnimation(GameScreen.STEP, GameScreen.MODE_A, false);
        meta.setAnimation(GameScreen.STEP, GameScreen.MODE_A, true);
        fire.setHide(true);
        meta.setHide(true);
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        for (int i = 0; i < 10; i += TWO_STEP) {
          stars[i] = GameScreen.MODE_A;
          stars[i + GameScreen.STEP] = GameScreen.MODE_A;
        }
        // Star points get x in 0..239 and y in 0..319, because Math.abs of a remainder stays below
        // the divisor.
        for (int i = 10; i < STARS_LENGTH; i += TWO_STEP) {
          stars[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
          stars[i + GameScreen.STEP] = (short) Math.abs(random.nextInt() % SCREEN_HEIGHT);
        }
        // Earth and sky start just below the screen (320) and the ship just above it (-height), so
        // the script can slide them in.
        earthY = SCREEN_HEIGHT;
        spaceshipY = (short) -spaceship.getHeight();
        skyX = GameScreen.MODE_A;
        skyY = SCREEN_HEIGHT;
        facingLeft = false;
        movingUp = false;
        facingRight = true;
        movingDown = false;
        canMoveX = false;
        canMoveY = false;
        hanging = false;
        selectHero(GameScreen.MODE_A);
        hero.setAnimation(25, GameScreen.STEP, false);
        // The hero starts 100 px above the top of the screen, and the stage 0 script lowers it.
        hero.setPosition(HALF_SCREEN_WIDTH, -100);
        break;

      case GameScreen.STEP:
        if (!world.loadMap(GameScreen.MODE_A, fullLoad, true)) return false;
        startX = 20;
        startY = 1120;
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        dialogId = GameScreen.MODE_A;
        dialogY = GameScreen.MODE_A;
        dialogResult = GameScreen.STEP;
        dialogStyle = GameScreen.STEP;
        stepCounter = GameScreen.MODE_A;
        skyRed = GameScreen.MODE_A;
        skyGreen = GameScreen.MODE_A;
        skyBlue = GameScreen.MODE_A;
        isFalling = true;
        // A retry drops the hero in at speed 10 and a full load at 30, into the landing scene of
        // subState 1.
        verticalSpeed = 10;
        maxFallSpeed = 30;
        if (fullLoad) {
          startX = 20;
          startY = 1120;
          verticalSpeed = 30;
          triggerCount = 7;
          triggered = new boolean[triggerCount];
          unlockedCount = GameScreen.MODE_A;
          explode = new Sprite("/gfx/explode", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          meta = new Sprite("/gfx/meta", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          dust = new Sprite("/gfx/dust", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          sparks = new Sprite("/gfx/sparks", GameScreen.MODE_A,
              GameScreen.MODE_A, GameScreen.MODE_A);
          skyBg = new Bitmap("/gfx/BGsky.png", GameScreen.STEP, GameScreen.STEP);
          gorilla = null;
        }
        // Moves the world view to the start point. The hero is drawn at a fixed spot relative to
        // this view.
        world.move(startX, startY);
        explode.setHide(true);
        explode.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        meta.setHide(true);
        meta.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        dust.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        dust.setHide(true);
        sparks.setHide(true);
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        skyX = GameScreen.MODE_A;
        skyY = GameScreen.MODE_A;
        facingLeft = false;
        movingUp = true;
        facingRight = true;
        movingDown = false;
        canMoveX = false;
        canMoveY = false;
        hanging = false;
        selectHero(GameScreen.MODE_A);
        hero.setAnimation(15, GameScreen.STEP, false);
        hero.setPosition(HALF_SCREEN_WIDTH, -100);
        break;

      case TWO_STEP:
        if (!world.loadMap(GameScreen.STEP, fullLoad, true)) return false;
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        dialogId = GameScreen.MODE_A;
        dialogY = GameScreen.MODE_A;
        dialogResult = GameScreen.STEP;
        dialogStyle = GameScreen.STEP;
        stepCounter = GameScreen.MODE_A;
        skyRed = GameScreen.MODE_A;
        skyGreen = GameScreen.MODE_A;
        skyBlue = GameScreen.MODE_A;
        isFalling = true;
        verticalSpeed = GameScreen.MODE_A;
        maxFallSpeed = 30;
        if (fullLoad) {
          startX = -20;
          startY = 116;
          triggerCount = 8;
          triggered = new boolean[triggerCount];
          unlockedCount = GameScreen.STEP;
          explode = new Sprite("/gfx/explode", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          meta = new Sprite("/gfx/meta", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          sparks = new Sprite("/gfx/sparks", GameScreen.MODE_A,
              GameScreen.MODE_A, GameScreen.MODE_A);
          // Stages 2 to 4 use stars as the four-entry beam rectangle.
          stars = new short[4];
          skyBg = new Bitmap("/gfx/BGjungle.png", GameScreen.STEP, GameScreen.STEP);
          gorilla = null;
        }
        world.move(startX, startY);
        for (int i = 0; i < stars.length; i++) {
          stars[i] = GameScreen.MODE_A;
        }
        explode.setHide(true);
        explode.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        meta.setHide(true);
        meta.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        sparks.setHide(true);
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        skyX = GameScreen.MODE_A;
        skyY = GameScreen.MODE_A;
        facingLeft = false;
        movingUp = true;
        facingRight = true;
        movingDown = false;
        canMoveX = false;
        canMoveY = false;
        hanging = false;
        selectHero(GameScreen.MODE_A);
        hero.setAnimation(GameScreen.STEP, GameScreen.STEP, false);
        // The hero starts 150 px left of the screen and walks in during subState 1.
        hero.setPosition(-150, GROUND_Y);
        break;

      case 3:
        // triggered must exist before loadMap, whose third argument reads triggered[1]. On a retry
        // the old array is kept, so the map load sees whether that action already fired.
        if (fullLoad) {
          triggerCount = 5;
          triggered = new boolean[triggerCount];
        }
        if (!world.loadMap(TWO_STEP, fullLoad, triggered[GameScreen.STEP])
        ) {
          return false;
        }
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        dialogId = GameScreen.MODE_A;
        dialogY = GameScreen.MODE_A;
        dialogResult = GameScreen.STEP;
        dialogStyle = GameScreen.STEP;
        stepCounter = GameScreen.MODE_A;
        skyRed = GameScreen.MODE_A;
        skyGreen = GameScreen.MODE_A;
        skyBlue = GameScreen.MODE_A;
        isFalling = true;
        verticalSpeed = 30;
        maxFallSpeed = 30;
        if (fullLoad) {
          startX = 160;
          startY = -400;
          unlockedCount = TWO_STEP;
          explode = new Sprite("/gfx/explode", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          meta = new Sprite("/gfx/meta", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          stars = new short[4];
          skyBg = new Bitmap("/gfx/BGcave.png", GameScreen.STEP, GameScreen.STEP);
        }
        world.move(startX, startY);
        for (int i = 0; i < stars.length; i++) {
          stars[i] = GameScreen.MODE_A;
        }
        explode.setHide(true);
        explode.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        meta.setHide(true);
        meta.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        skyX = GameScreen.MODE_A;
        skyY = GameScreen.MODE_A;
        facingLeft = false;
        movingUp = true;
        facingRight = true;
        movingDown = false;
        canMoveX = false;
        canMoveY = false;
        hanging = false;
        selectHero(GameScreen.STEP);
        hero.setAnimation(GameScreen.STEP, GameScreen.STEP, false);
        hero.setPosition(-150, GROUND_Y);
        break;

      case 4:
        if (!world.loadMap((byte) 3, fullLoad, true)) return false;
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        dialogId = GameScreen.MODE_A;
        dialogY = GameScreen.MODE_A;
        dialogResult = GameScreen.STEP;
        dialogStyle = GameScreen.STEP;
        stepCounter = GameScreen.MODE_A;
        skyRed = GameScreen.MODE_A;
        skyGreen = GameScreen.MODE_A;
        skyBlue = GameScreen.MODE_A;
        isFalling = false;
        verticalSpeed = GameScreen.MODE_A;
        maxFallSpeed = 30;
        // companion is cleared on every load, so after a retry the boss spawns again at action
        // code 5.
        companion = null;
        if (fullLoad) {
          startX = 1000;
          startY = 1260;
          spiderAlt = new Sprite("/gfx/spider", 5, 4, GameScreen.MODE_A);
          turtleAlt = new Sprite("/gfx/turtle", 3, GameScreen.MODE_A,
              GameScreen.MODE_A);
          attackRect = new int[4];
          missile = new Bitmap("/gfx/missil.png", GameScreen.STEP, GameScreen.STEP);
          missileX1 = 680;
          missileX2 = 760;
          missileX3 = 840;
          missileY3 = 40;
          missileY2 = 40;
          missileY1 = 40;
          triggerCount = 6;
          triggered = new boolean[triggerCount];
          unlockedCount = TWO_STEP;
          explode = new Sprite("/gfx/explode", GameScreen.MODE_A,
              GameScreen.MODE_A, GameScreen.MODE_A);
          meta = new Sprite("/gfx/meta", GameScreen.MODE_A, GameScreen.MODE_A,
              GameScreen.MODE_A);
          stars = new short[4];
          skyBg = new Bitmap("/gfx/BGbase.png", GameScreen.STEP, GameScreen.STEP);
        }
        world.move(startX, startY);
        for (int i = 0; i < attackRect.length; i++) {
          attackRect[i] = GameScreen.MODE_A;
        }
        for (int i = 0; i < stars.length; i++) {
          stars[i] = GameScreen.MODE_A;
        }
        explode.setHide(true);
        explode.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        meta.setHide(true);
        meta.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
        quakeX = GameScreen.MODE_A;
        quakeY = GameScreen.MODE_A;
        skyX = GameScreen.MODE_A;
        skyY = GameScreen.MODE_A;
        facingLeft = true;
        movingUp = true;
        facingRight = false;
        movingDown = false;
        canMoveX = false;
        canMoveY = false;
        hanging = false;
        selectHero(GameScreen.STEP);
        hero.setAnimation(GameScreen.STEP, GameScreen.STEP, false);
        hero.setPosition(HALF_SCREEN_WIDTH, GameScreen.GROUND_Y);
        break;
    }
    if (fullLoad) {
      // The music file follows the level number; level 3 loads /snd/3.mid. It is loaded only on a
      // full load and started only when sound is on.
      musicId = sounds.loadSound("/snd/" + level + ".mid", true);
      if (soundOn) {
        sounds.startSound(musicId);
      }
    }
    return true;
  }

  public void keyPressed(int keyCode) {
    Keyboard.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode) {
    Keyboard.keyReleased(keyCode);
  }

  /**
   * Does nothing unless an update asked for a frame. It clears needsRepaint afterwards, so the
   * next cycle's update decides again.
   */
  public void paint(Graphics g) {
    if (!needsRepaint) {
      return;
    }
    g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    switch (gameState) {
      default:
        break;

      case GameScreen.MODE_A:
        paintIntro(g);
        break;

      case 1:
        paintMenu(g);
        break;

      case 2:
        paintStage(g);
        break;
    }
    needsRepaint = false;
  }

  /**
   * Moves each element 20 px down per call toward its rest slot; element (cursor+i)%5 rests at
   * menuBaseY + i·menuSpacing. From its start at -500 the top element needs 28 calls (-500 + 27·20
   * = 40, then 60 clamped to 50), and reaching 50 makes the list idle.
   */
  private void menuScrollIn(int cursor) {
    for (int i = 0; i < menuYs.length; i++) {
      int idx = (cursor + i) % 5;
      menuYs[idx] += 20;
      if (menuYs[idx] > (menuBaseY + (i * menuSpacing))) {
        menuYs[idx] = (short) (menuBaseY + (i * menuSpacing));
      }
    }
    if (menuYs[cursor] == menuBaseY) {
      menuMode = -GameScreen.STEP;
    }
    needsRepaint = true;
  }

  /**
   * Drops the list off the screen. The bottom element falls 20 px per call, and each element whose
   * gap to the one below exceeds 100 px falls too, so they leave bottom first. Returns true once
   * the top element is below 320.
   */
  private boolean menuSettle(int cursor) {
    menuYs[(cursor + 4) % 5] += 20;
    for (int i = 0; i < menuYs.length - 1; i++) {
      int idx = (cursor + i) % 5;
      if (menuYs[(idx + GameScreen.STEP) % 5] - menuYs[idx] > 100) {
        menuYs[idx] += 20;
      }
    }
    needsRepaint = true;
    return menuYs[cursor] > SCREEN_HEIGHT;
  }

  /**
   * Animates an up press after the cursor was decremented. The new top element, still in the
   * bottom slot, moves down 10 px per call, wraps to just above the screen after passing 320, and
   * comes down to menuBaseY, while the others slide 5 px per call into their next slots. From 230
   * it wraps on the tenth call.
   */
  private void menuScrollUp(int cursor) {
    menuYs[cursor] += 10;
    for (int i = 1; i < menuYs.length; i++) {
      int idx = (cursor + i) % 5;
      menuYs[idx] += 5;
      if (menuYs[idx] > (menuBaseY + (i * menuSpacing))) {
        menuYs[idx] = (short) (menuBaseY + (i * menuSpacing));
      }
    }
    if (!menuWrapped && menuYs[cursor] > SCREEN_HEIGHT) {
      menuWrapped = true;
      menuYs[cursor] = (short) -menuElement.getHeight();
    } else if (menuWrapped && (menuYs[cursor] >= menuBaseY)) {
      menuWrapped = false;
      menuYs[cursor] = (short) menuBaseY;
      menuMode = -GameScreen.STEP;
    }
    needsRepaint = true;
  }

  /**
   * Animates a down press. The top element moves up 10 px per call, wraps to 320 once it is fully
   * above the top, then rises to the bottom slot menuBaseY + 4·menuSpacing = 230, while the others
   * slide 5 px per call into the slot above. Returns true on the call that places it, so the
   * caller advances the cursor only then.
   */
  private boolean menuScrollDown(int cursor) {
    menuYs[cursor] -= 10;
    for (int i = 1; i < menuYs.length; i++) {
      int idx = (cursor + i) % 5;
      menuYs[idx] -= 5;
      if (menuYs[idx] < (menuBaseY + (i - GameScreen.STEP) * menuSpacing)
      ) {
        menuYs[idx] = (short) (menuBaseY + ((i - GameScreen.STEP) * menuSpacing));
      }
    }
    if (!menuWrapped && (menuYs[cursor] < -menuElement.getHeight())) {
      menuWrapped = true;
      menuYs[cursor] = SCREEN_HEIGHT;
    } else if (menuWrapped
        && (menuYs[cursor] <= (menuBaseY + (4 * menuSpacing)))) {
      menuWrapped = false;
      menuYs[cursor] = (short) (menuBaseY + (4 * menuSpacing));
      menuMode = -GameScreen.STEP;
      needsRepaint = true;
      return true;
    }
    needsRepaint = true;
    return false;
  }

  /**
   * Points hero at the chosen character if it is unlocked; otherwise nothing changes. Each choice
   * starts the new sprite facing the same way as before, clears any web and sway state and sets
   * the damage multiplier.
   */
  private void selectHero(byte character) {
    switch (character) {
      default:
        break;
      case GameScreen.MODE_A:
        if (unlockedCount < GameScreen.MODE_A) return;
        selectedCharacter = GameScreen.MODE_A;
        savedAnimation = GameScreen.MODE_A;
        hero = spider;
        if (facingLeft) {
          hero.setAnimation(17, GameScreen.STEP, false);
        } else {
          hero.setAnimation(18, GameScreen.STEP, false);
        }
        hero.setHide(false);
        damageStep = 3;
        webbed = false;
        webScreenX = GameScreen.MODE_A;
        webScreenY = GameScreen.MODE_A;
        swayPhase = GameScreen.MODE_A;
        swayOffset = GameScreen.MODE_A;
        swayRange = GameScreen.MODE_A;
        swayCounter = GameScreen.MODE_A;
        break;
      case GameScreen.STEP:
        if (unlockedCount < GameScreen.STEP) return;
        selectedCharacter = GameScreen.STEP;
        savedAnimation = GameScreen.MODE_A;
        hero = cat;
        if (facingLeft) {
          hero.setAnimation(GameScreen.MODE_A, GameScreen.STEP, false);
        } else {
          hero.setAnimation(8, GameScreen.STEP, false);
        }
        hero.setHide(false);
        damageStep = 3;
        webbed = false;
        webScreenX = GameScreen.MODE_A;
        webScreenY = GameScreen.MODE_A;
        swayPhase = GameScreen.MODE_A;
        swayOffset = GameScreen.MODE_A;
        swayRange = GameScreen.MODE_A;
        swayCounter = GameScreen.MODE_A;
        break;
      case GameScreen.TWO_STEP:
        if (unlockedCount < GameScreen.TWO_STEP) return;
        selectedCharacter = GameScreen.TWO_STEP;
        savedAnimation = GameScreen.MODE_A;
        hero = turtle;
        if (facingLeft) {
          hero.setAnimation(GameScreen.MODE_A, GameScreen.STEP, false);
        } else {
          hero.setAnimation(GameScreen.STEP, GameScreen.STEP, false);
        }
        hero.setHide(false);
        damageStep = GameScreen.STEP;
        webbed = false;
        webScreenX = GameScreen.MODE_A;
        webScreenY = GameScreen.MODE_A;
        swayPhase = GameScreen.MODE_A;
        swayOffset = GameScreen.MODE_A;
        swayRange = GameScreen.MODE_A;
        swayCounter = GameScreen.MODE_A;
        break;
    }
  }

  /**
   * Advances the current stage by one frame according to subState. Returns false only when
   * loadStage fails.
   */
  private boolean updateStage() {
    switch (subState) {
      default:
        break;

      case GameScreen.MODE_A:
        // Full load: the stage is entered from the menu or from the end of the previous stage.
        if (!loadStage(stage, true)) return false;
        subState = GameScreen.STEP;
        needsRepaint = true;
        break;

      case GameScreen.STEP:
        // nbrPress 0 opens the subState 3 prompt from the entry scene, from live play and from the
        // end states.
        if (Keyboard.nbrPress == GameScreen.MODE_A) {
          Keyboard.reset();
          prevSubState = subState;
          subState = 3;
          needsRepaint = true;
          return true;
        }
        switch (stage) {
          default:
            break;

          case GameScreen.MODE_A:
            needsRepaint = true;
            fire.updateAnime();
            meta.updateAnime();
            if (hero.getPosY() == GROUND_Y) {
              // Each streak rises 30 px a frame. Once it is at or above the top, it has an even
              // chance per frame to restart at the bottom at a random x.
              for (int i = 0; i < 10; i += TWO_STEP) {
                if (stars[i + GameScreen.STEP] <= GameScreen.MODE_A
                    && (random.nextInt() % TWO_STEP == 0)) {
                  stars[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
                  stars[i
                      + GameScreen.STEP] = SCREEN_HEIGHT;
                } else {
                  stars[i + GameScreen.STEP] -= 30;
                }
              }
            }
            // An open dialog freezes the script: the counter does not advance, and confirm keys
            // page through the dialog or close it once dialogResult is -1.
            if (dialogId != GameScreen.MODE_A) {
              if (Keyboard.validated || Keyboard.menuRight
                  || (Keyboard.nbrPress == 5)) {
                dialogStyle = dialogResult;
              }
              if (dialogResult == -GameScreen.STEP
                  && (Keyboard.validated
                      || (Keyboard.nbrPress == 5) || Keyboard.menuRight)) {
                dialogId = GameScreen.MODE_A;
                dialogStyle = GameScreen.STEP;
                dialogResult = GameScreen.STEP;
              }
              Keyboard.reset();
              return true;
            }
            // Scripted intro: landing, ship explosion, fall to the ground
            stepCounter++;
            // Timeline by stepCounter. From 80 to 219 the earth rises to its resting height (every
            // frame while more than 15 px off, then every other frame) and the ship slides down to
            // 0. From 220 to 319 the hero drops 40 px a frame to the ground, then earth and ship
            // slide away. 320 shows dialog 12, 350 onward brings fire, shaking and sky colour
            // changes, 540 shows dialog 13, 560 starts meta, and 590 and 591 show dialogs 14 and
            // 15.
            if (stepCounter >= 80) {
              if (stepCounter < 220) {
                if (earthY != (SCREEN_HEIGHT - earthBg.getHeight())) {
                  if ((earthY > (SCREEN_HEIGHT - earthBg.getHeight()) + 15)
                      || (stepCounter % TWO_STEP == 0)) {
                    earthY--;
                  }
                }
                if (spaceshipY != 0) {
                  spaceshipY++;
                }
              } else if (stepCounter < 320) {
                if ((hero.getPosY() + 40) < GROUND_Y) {
                  hero.move(0, 40);
                } else {
                  if (hero.getPosY() == GROUND_Y) {
                    earthY += 10;
                    spaceshipY -= 10;
                  } else {
                    quakeX = 0;
                    quakeY = 0;
                    hero.setPosition(HALF_SCREEN_WIDTH, GROUND_Y);
                  }
                }
              } else if (stepCounter == 320) {
                dialogId = 12;
              } else if (stepCounter >= 350) {
                if (stepCounter == 350) {
                  fire.setPosition(hero.getPosX(), hero.getPosY());
                  fire.restartAnimation(false);
                  fire.setHide(false);
                } else if (stepCounter < 370) {
                  quakeX = (short) (random.nextInt() % 3);
                  quakeY = (short) (random.nextInt() % 3);
                  skyRed += 10;
                  skyGreen += 10;
                  skyBlue += 10;
                } else if (stepCounter < 420) {
                  quakeX = (short) (random.nextInt() % 5);
                  quakeY = (short) (random.nextInt() % 5);
                  skyBlue -= 10;
                } else if (stepCounter == 420) {
                  fire.setAnimation(GameScreen.MODE_A, GameScreen.MODE_A,
                      false);
                } else if (stepCounter < 470) {
                  quakeX = (short) (random.nextInt() % 10);
                  quakeY = (short) (random.nextInt() % 10);
                  skyGreen -= 10;
                } else if (stepCounter < 490) {
                  quakeX = (short) (random.nextInt() % 3);
                  quakeY = (short) (random.nextInt() % 3);
                  skyGreen += 10;
                  skyBlue += 10;
                } else if (stepCounter == 490) {
                  quakeX = 0;
                  quakeY = 0;
                  fire.setAnimation(TWO_STEP, GameScreen.STEP, true);
                } else if (stepCounter < 520) {
                  skyRed -= 10;
                  skyGreen -= 10;
                  skyBlue += 3;
                } else if (stepCounter < 540) {
                  skyRed = 0;
                  skyGreen = 36;
                  skyBlue = 253;
                } else if (stepCounter == 540) {
                  dialogId = 13;
                } else if (stepCounter >= 560) {
                  if (stepCounter == 560) {
                    hero.setAnimation(15, GameScreen.STEP, false);
                    meta.setPosition(hero.getPosX(), hero.getPosY());
                    meta.setAnimation(GameScreen.MODE_A, GameScreen.STEP, true);
                    meta.setHide(false);
                  } else if (stepCounter >= 590) {
                    // The open dialog holds the counter at 590 until it closes, so 591 is reached
                    // only afterwards.
                    if (stepCounter == 590) {
                      dialogId = 14;
                    } else if (stepCounter == 591) {
                      dialogId = 15;
                    } else if (skyY > 0) {
                      // skyY falls from 320 to 0 one pixel per frame; then the hero moves down 15
                      // px a frame until y 335, below the screen.
                      skyY--;
                    } else if (hero.getPosY() < 335) {
                      hero.move(0, 15);
                    } else {
                      // needsRepaint false keeps the last frame on screen; subState 4 then clears
                      // stage 0 and starts stage 1.
                      stepCounter = GameScreen.MODE_A;
                      needsRepaint = false;
                      subState = 4;
                    }
                  }
                }
              }
            }
            // Channels change in steps of 10 or 3 and can leave 0..255; blue at 190 minus 10 for
            // fifty frames is one case.
            if (skyRed > 255) {
              skyRed = 255;
            } else if (skyRed < 0) {
              skyRed = 0;
            }
            if (skyGreen > 255) {
              skyGreen = 255;
            } else if (skyGreen < 0) {
              skyGreen = 0;
            }
            if (skyBlue > 255) {
              skyBlue = 255;
            } else if (skyBlue < 0) {
              skyBlue = 0;
            }
            break;

          case GameScreen.STEP:
            // Stage 1 entry: the hero falls at verticalSpeed until GROUND_Y and snaps to its
            // world-derived spot. The landing then shows dust and a quake of 5, 10, 15, 10 and 5
            // px on successive frames, and play starts at counter 20.
            if (hero.getPosY() < GROUND_Y) {
              stepCounter = GameScreen.MODE_A;
              hero.move(0, verticalSpeed);
            } else if (stepCounter == GameScreen.MODE_A) {
              stepCounter++;
              hero.setPosition(
                  world.getScreenPtX(world.getPosX()) + HALF_SCREEN_WIDTH,
                  world.getScreenPtY(world.getPosY()) + GROUND_Y - GameScreen.STEP);
              hero.setAnimation(18, TWO_STEP, false);
            } else if (stepCounter == GameScreen.STEP) {
              dust.restartAnimation(true);
              dust.setHide(false);
              dust.setPosition(hero.getPosX(), hero.getPosY() + 13);
              stepCounter++;
              quakeY = 5;
            } else if (stepCounter == TWO_STEP) {
              stepCounter++;
              quakeY = 10;
            } else if (stepCounter == 3) {
              stepCounter++;
              quakeY = 15;
            } else if (stepCounter == 4) {
              stepCounter++;
              quakeY = 10;
            } else if (stepCounter == 5) {
              stepCounter++;
              quakeY = 5;
            } else if (stepCounter >= 20) {
              stepCounter = 0;
              subState = TWO_STEP;
              return true;
            } else {
              quakeY = 0;
              stepCounter++;
            }
            dust.updateAnime();
            hero.updateAnime();
            needsRepaint = true;
            break;

          case 2:
            // Stage 2 entry: the hero walks in at 4 px a frame from x -150 to 100, about 63
            // frames, snaps to its world-derived spot, and play starts.
            if (hero.getPosX() < 100) {
              hero.move(4, 0);
            } else if (stepCounter == GameScreen.MODE_A) {
              stepCounter++;
              hero.setPosition(
                  world.getScreenPtX(world.getPosX()) + HALF_SCREEN_WIDTH,
                  world.getScreenPtY(world.getPosY()) + GROUND_Y);
              hero.setAnimation(18, TWO_STEP, false);
            } else if (stepCounter == GameScreen.STEP) {
              stepCounter = 0;
              subState = TWO_STEP;
              return true;
            }
            hero.updateAnime();
            world.updatePnjs(hero.getPosX(), hero.getPosY(), hanging,
                attackTimer, facingLeft, isFalling, itemCount);
            needsRepaint = true;
            break;

          // Stages 3 and 4 have no entry scene.
          case 3:
            subState = TWO_STEP;
            return true;

          case 4:
            subState = TWO_STEP;
            return true;
        }
        break;

      case 2:
        // Live play. Each frame runs: prompt check, effect animations, dialog from the world,
        // input, collision test and response, boss, gravity, world move, hazards, sky, NPCs,
        // actions and damage, in that order. Each step reads the moveX/moveY the earlier ones
        // left.
        needsRepaint = true;
        if (Keyboard.nbrPress == GameScreen.MODE_A) {
          Keyboard.reset();
          prevSubState = subState;
          subState = 3;
          return true;
        }
        if (explode != null) {
          explode.updateAnime();
        }
        if (fire != null) {
          fire.updateAnime();
        }
        if (dust != null) {
          dust.updateAnime();
        }
        if (sparks != null) {
          sparks.updateAnime();
        }
        // A nonzero world._actions[6] opens that dialog and is cleared, so the dialog opens once.
        if (world._actions[6] != GameScreen.MODE_A) {
          dialogId = world._actions[6];
          world._actions[6] = GameScreen.MODE_A;
        }
        if (dialogId != GameScreen.MODE_A) {
          // dialogTimeout -1 (or 0) blocks play until a confirm key. A positive value counts down
          // while play goes on; 30 closes the box after 30 frames.
          if (dialogTimeout <= 0) {
            if (Keyboard.validated || Keyboard.menuRight
                || (Keyboard.nbrPress == 5)) {
              dialogStyle = dialogResult;
              if (dialogResult == -GameScreen.STEP) {
                dialogTimeout = -GameScreen.STEP;
                dialogId = GameScreen.MODE_A;
                dialogStyle = GameScreen.STEP;
                dialogResult = GameScreen.STEP;
              }
            }
            Keyboard.reset();
            return true;
          } else if ((--dialogTimeout) == 0) {
            dialogTimeout = -GameScreen.STEP;
            dialogId = GameScreen.MODE_A;
            dialogStyle = GameScreen.STEP;
            dialogResult = GameScreen.STEP;
          }
        }

        applyInput();
        // Tests the hero's box shifted by the proposed move. The last argument tells the world
        // whether the spider is the hero.
        world.testCollision(
            hero.getPosX() + moveX + hero.iBoxXpos,
            hero.getPosY() + moveY + hero.iBoxYpos,
            hero.getPosX() + moveX + hero.iBoxXpos + hero.iBoxWidth,
            hero.getPosY() + moveY + hero.iBoxYpos + hero.iBoxHeight,
            hero == spider);
        switch (selectedCharacter) {
          default:
            break;
          case GameScreen.MODE_A:
            handleSpiderCollisions();
            break;
          case GameScreen.STEP:
            handleCatCollisions();
            break;
          case GameScreen.TWO_STEP:
            handleTurtleCollisions();
            break;
        }
        // Boss: turtle while the hero stands, spider when the hero is up on the ceiling
        if (companion != null) {
          boolean companionRight = companion.getPosX() >= hero.getPosX();
          // The boss chases while the hero is outside its box widened by 60 px on each side.
          // Otherwise, on each frame with stepCounter and hitCooldown both 0, it fires a 240 px
          // beam toward the hero, costing 3·damageStep health: 9 for spider or cat, 3 for turtle.
          if (world._collisions[MODE_A] != GameScreen.MODE_A) {
            // A boss still on the top row (y 20) walks right to x 560 before its turtle copy takes
            // over.
            if (companion._posWorldY == 20 && companion._posWorldX < 560) {
              companion._posWorldX += companion.getSpeedX();
              if (!companion.isAnimedBy(3)) {
                companion.setAnimation(3, TWO_STEP, false);
              }
            } else if (companion != turtleAlt) {
              turtleAlt.setHide(false);
              turtleAlt._posWorldX = companion._posWorldX;
              turtleAlt._posWorldY = companion._posWorldY;
              companion.setHide(true);
              companion = turtleAlt;
            }
            if (!world.RectTouchPoint(companion.getPosX() + companion.iBoxXpos - 60,
                companion.getPosY() + companion.iBoxYpos,
                companion.getPosX() + companion.iBoxXpos + companion.iBoxWidth + 60,
                companion.getPosY() + companion.iBoxYpos + companion.iBoxHeight,
                hero.getPosX(), hero.getPosY())) {
              attackRect[3] = 0;
              if (companionRight) {
                companion._posWorldX -= companion.getSpeedX();
                if (!companion.isAnimedBy(2)) {
                  companion.setAnimation(2, TWO_STEP, false);
                }
              } else {
                companion._posWorldX += companion.getSpeedX();
                if (!companion.isAnimedBy(3)) {
                  companion.setAnimation(3, TWO_STEP, false);
                }
              }
            } else if (companionRight && stepCounter == 0 && hitCooldown == 0) {
              if (!companion.isAnimedBy(0)) {
                companion.setAnimation(0, TWO_STEP, false);
              }
              attackRect[0] = companion._posWorldX - 240;
              attackRect[1] = companion._posWorldY - 27;
              attackRect[2] = 240;
              attackRect[3] = 6;
              health -= 3 * damageStep;
            } else if (stepCounter == 0 && hitCooldown == 0) {
              if (!companion.isAnimedBy(1)) {
                companion.setAnimation(1, TWO_STEP, false);
              }
              attackRect[0] = companion._posWorldX;
              attackRect[1] = companion._posWorldY - 27;
              attackRect[2] = 240;
              attackRect[3] = 6;
              health -= 3 * damageStep;
            }
          } else if (hero == spider
              && (world._collisions[6] != GameScreen.MODE_A || webbed)) {
            // The spider copy takes the turtle's position, climbs 20 px a frame to y 20, and then
            // follows the hero horizontally. When its column covers the hero's x, the web is cut
            // and the hero falls.
            if (companion != spiderAlt) {
              spiderAlt.setHide(false);
              spiderAlt._posWorldX = turtleAlt._posWorldX;
              spiderAlt._posWorldY = turtleAlt._posWorldY;
              companion.setHide(true);
              companion = spiderAlt;
            }
            if (spiderAlt._posWorldY != 20) {
              if (!companion.isAnimedBy(26)) {
                companion.setAnimation(26, GameScreen.MODE_A, false);
              }
              spiderAlt._posWorldY -= 20;
            } else if (companionRight) {
              companion._posWorldX -= companion.getSpeedX();
              if (!companion.isAnimedBy(2)) {
                companion.setAnimation(2, TWO_STEP, false);
              }
            } else {
              companion._posWorldX += companion.getSpeedX();
              if (!companion.isAnimedBy(3)) {
                companion.setAnimation(3, TWO_STEP, false);
              }
            }
            if (world.RectTouchPoint(companion.getPosX() + companion.iBoxXpos,
                0, companion.getPosX() + companion.iBoxXpos
                    + companion.iBoxWidth, SCREEN_HEIGHT, hero.getPosX(),
                hero.getPosY())) {
              webbed = false;
              isFalling = true;
              verticalSpeed = GameScreen.MODE_A;
            }
          } else {
            // In every other case the beam is hidden and the boss only turns toward the hero.
            attackRect[3] = 0;
            if (companion._posWorldY == 20) {
              if (!companion.isAnimedBy(19) && companionRight) {
                companion.setAnimation(19, TWO_STEP, false);
              } else if (!companion.isAnimedBy(20) && !companionRight) {
                companion.setAnimation(20, TWO_STEP, false);
              }
            } else if (!companion.isAnimedBy(0) && companionRight) {
              companion.setAnimation(0, TWO_STEP, false);
            } else if (!companion.isAnimedBy(1) && !companionRight) {
              companion.setAnimation(1, TWO_STEP, false);
            }
          }
          // The turtle form drops 20 px a frame back to y 120; from 20 that takes five frames.
          // Landing starts a 40-frame pause before it may fire.
          if (companion == turtleAlt
              && companion._posWorldY != 120) {
            companion._posWorldY += 20;
            if (companion._posWorldY == 120) {
              hitCooldown = 40;
            }
          }
          if (hitCooldown > GameScreen.MODE_A) {
            hitCooldown--;
          } else {
            hitCooldown = GameScreen.MODE_A;
          }
          companion.setPosition(
              world.getScreenPtX(companion._posWorldX),
              world.getScreenPtY(companion._posWorldY));
          companion.updateAnime();
          // A turtle beam spanning the boss's x takes 5 health per frame. Each beam passes this
          // check on three frames (heights 6, 4 and 2), so 300 health falls below 0 on the 61st
          // hit, during the 21st attack if every frame lands.
          if ((stars[MODE_A] <= companion.getPosX())
              && (stars[TWO_STEP] >= companion.getPosX())
              && (stars[3] > GameScreen.MODE_A)) {
            enemyHp -= 5;
            if (enemyHp < GameScreen.MODE_A) {
              stepCounter = GameScreen.MODE_A;
              subState = 4;
            }
          }
        }
        // Gravity: speed grows by 1 per falling frame up to maxFallSpeed and replaces moveY.
        // Standing resets it.
        if (isFalling) {
          if (verticalSpeed < maxFallSpeed) {
            verticalSpeed++;
          }
          moveY = verticalSpeed;
        } else {
          verticalSpeed = GameScreen.MODE_A;
        }
        world.move(moveX, moveY);
        // The hero is drawn at a fixed offset from the world view, so world.move scrolls the map
        // around it.
        hero.setPosition(
            world.getScreenPtX(world.getPosX()) + HALF_SCREEN_WIDTH,
            world.getScreenPtY(world.getPosY()) + GROUND_Y);
        if (hazards != null) {
          int top = hero.getPosY() + hero.iBoxYpos;
          int left = hero.getPosX() + hero.iBoxXpos;
          int bottom = top + hero.iBoxHeight;
          int right = left + hero.iBoxWidth;
          switch (hazardType) {
            default:
              break;
            case GameScreen.MODE_A:
              scrollX += moveX;
              if (hazardStep == hazardLimit) {
                scrollX += 4;
                int heroLeft = hero.getPosX() + hero.iBoxXpos;
                for (int i = 0; i < hazardCount; i++) {
                  if ((hazards[i * 4] >= heroLeft)
                      && (hazards[i * 4] <= heroLeft + hero.iBoxWidth)) {
                    health = GameScreen.MODE_A;
                  }
                }
              } else {
                hazardStep += 20;
                if (hazardStep >= hazardLimit) {
                  hazardStep = hazardLimit;
                }
              }
              if (scrollX > scrollWrap) {
                scrollX = GameScreen.MODE_A;
              }
              // Each line gets x = i·80 − scrollX at both ends, with y running from the screen y
              // of scrollY down by hazardStep. scrollX 30 gives x -30, 50, 130, 210 and 290.
              for (int i = 0; i < hazardCount; i++) {
                hazards[(i * 4) + TWO_STEP] = (hazards[(i * 4)
                    + MODE_A] = (short) ((i * scrollWrap) - scrollX));
                hazards[(i * 4) + 3] = (hazards[(i * 4)
                    + GameScreen.STEP] = world
                    .getScreenPtY(scrollY));
                hazards[(i * 4) + 3] += hazardStep;
              }
              break;

            // Type 1: one horizontal beam at screen y scrollX, moving down 3 px a frame against
            // the hero's vertical move. Past 320 it restarts at the top on a random side, with its
            // start at world x 20 or 120, and it is 80 px long. It costs 40 health on each frame
            // the hero box spans its y while left of its start (side 120) or right of its end
            // (side 20).
            case GameScreen.STEP:
              scrollX -= moveY;
              scrollX += 3;
              if (scrollX > scrollWrap) {
                scrollX = GameScreen.MODE_A;
                if ((random.nextInt() % TWO_STEP) == 0) {
                  scrollY = 20;
                } else {
                  scrollY = 120;
                }
              }
              hazards[GameScreen.MODE_A] = (hazards[TWO_STEP] = world
                  .getScreenPtX(scrollY));
              hazards[TWO_STEP] += hazardStep;
              hazards[GameScreen.STEP] = (hazards[3] = scrollX);
              if (hazards[GameScreen.STEP] >= top
                  && hazards[GameScreen.STEP] <= bottom
                  && (((hazards[GameScreen.MODE_A] <= left) && (scrollY == 120)) || ((hazards[TWO_STEP] >= right) && (scrollY == 20)))) {
                health -= 40;
              }
              break;

            // Type 2: one 80 px horizontal beam moving left 6 px a frame with the world. Past -80
            // it restarts at x 240 at a random screen y. It costs 40 health per frame while it is
            // at box height and over either box edge.
            case TWO_STEP:
              scrollX -= moveX;
              scrollX -= 6;
              if (moveY != GameScreen.MODE_A) {
                hazards[GameScreen.STEP] -= moveY;
                hazards[3] -= moveY;
              }
              if (scrollX < scrollWrap) {
                hazards[GameScreen.STEP] = (hazards[3] = (short) (Math.abs(random
                    .nextInt()) % SCREEN_HEIGHT));
                scrollX = SCREEN_WIDTH;
              }
              hazards[GameScreen.MODE_A] = (hazards[TWO_STEP] = scrollX);
              hazards[TWO_STEP] += hazardStep;
              if (hazards[GameScreen.STEP] >= top
                  && hazards[GameScreen.STEP] <= bottom
                  && ((left >= hazards[GameScreen.MODE_A] && left <= hazards[TWO_STEP]) || (right >= hazards[GameScreen.MODE_A] && right <= hazards[TWO_STEP]))) {
                health -= 40;
              }
              break;

            // Type 3: a fixed vertical line at world x 960 from y 20 to 130. Any horizontal
            // overlap with the box sets health to 0, whatever the height.
            case 3:
              hazards[GameScreen.STEP] = world.getScreenPtY(20);
              hazards[3] = world.getScreenPtY(130);
              hazards[GameScreen.MODE_A] = world.getScreenPtX(960);
              hazards[TWO_STEP] = world.getScreenPtX(960);
              if (hazards[GameScreen.MODE_A] >= left
                  && hazards[GameScreen.MODE_A] <= right) {
                health = GameScreen.MODE_A;
              }
              break;
          }
        }
        // The sky scrolls at a third of the hero's speed. Integer division drops moves under 3 px,
        // and skyX wraps within 0..240.
        skyX -= moveX / 3;
        if (skyX < GameScreen.MODE_A) {
          skyX = SCREEN_WIDTH;
        } else if (skyX > SCREEN_WIDTH) {
          skyX = GameScreen.MODE_A;
        }
        moveX = GameScreen.MODE_A;
        moveY = GameScreen.MODE_A;
        world.updatePnjs(hero.getPosX(), hero.getPosY(), hanging,
            attackTimer, facingLeft, isFalling, itemCount);
        hero.updateAnime();
        handleActions();
        if (!meta.isHide()) {
          meta.setPosition(hero.getPosX(), hero.getPosY());
          meta.updateAnime();
        }
        // The cat's airborne pose follows vertical speed: rising at -5 or less, apex in between,
        // falling at 5 or more. Frames 2–4 face left and 10–12 face right.
        if (isFalling && selectedCharacter == 1) {
          if (verticalSpeed <= -5) {
            if (facingLeft) {
              hero.setAnimation(2, 1, false);
            } else {
              hero.setAnimation(10, 1, false);
            }
          } else if (Math.abs(verticalSpeed) < 5) {
            if (facingLeft) {
              hero.setAnimation(3, 1, false);
            } else {
              hero.setAnimation(11, 1, false);
            }
          } else if (verticalSpeed >= 5) {
            if (facingLeft) {
              hero.setAnimation(4, 1, false);
            } else {
              hero.setAnimation(12, 1, false);
            }
          }
        }
        // Items, damage and death come from the world's action slots filled this frame. Slots 0
        // and 3 are scaled by damageStep, and slot 1 sets health to 0 at once.
        itemCount += world._actions[4];
        if (world._actions[0] != GameScreen.MODE_A) {
          health -= world._actions[0] * damageStep;
          sparks.setAnimation(GameScreen.MODE_A, GameScreen.STEP, false);
          sparks.setHide(false);
          sparks.setPosition(hero.getPosX(), hero.getPosY());
        } else if (sparks != null) {
          sparks.setHide(true);
        }
        if (world._actions[3] != GameScreen.MODE_A) {
          health -= world._actions[3] * damageStep;
        }
        // Death hides the hero, starts the explosion and moves to subState 4, whose death branch
        // waits for the explosion to end.
        if ((health <= GameScreen.MODE_A)
            || (world._actions[1] != GameScreen.MODE_A)) {
          health = GameScreen.MODE_A;
          hero.setHide(true);
          if (sparks != null) {
            sparks.setHide(true);
          }
          explode.restartAnimation(true);
          explode.setPosition(hero.getPosX(), hero.getPosY());
          explode.setHide(false);
          subState = 4;
        }
        // Slot 5 counts down a shake: quakeY is 10 plus -19..19 while it lasts, and 0 once it
        // reaches zero.
        if (world._actions[5] != GameScreen.MODE_A) {
          world._actions[5]--;
          if (world._actions[5] == GameScreen.MODE_A) {
            quakeY = GameScreen.MODE_A;
          } else {
            quakeY = (short) ((random.nextInt() % 20) + 10);
          }
        }
        world.clearAction();
        break;

      case 3:
        // menuRight leaves for the menu through subState 5; any other key resumes prevSubState.
        if (Keyboard.menuRight) {
          Keyboard.reset();
          subState = 5;
          return true;
        }
        if (Keyboard.pressed) {
          Keyboard.reset();
          subState = prevSubState;
        }
        break;

      case 4:
        if (Keyboard.nbrPress == GameScreen.MODE_A) {
          Keyboard.reset();
          prevSubState = subState;
          subState = 3;
          needsRepaint = true;
          return true;
        }
        needsRepaint = true;
        // After death the explosion and the boss keep animating, and NPCs update with true in
        // place of hanging. Once the explosion hides, a confirm key reloads the stage without a
        // full load, keeping the respawn point.
        if (health <= GameScreen.MODE_A) {
          explode.updateAnime();
          world.updatePnjs(hero.getPosX(), hero.getPosY(), true,
              attackTimer, facingLeft, isFalling, itemCount);
          if (companion != null) {
            companion.updateAnime();
          }
          if (explode.isHide() && (Keyboard.validated || Keyboard.menuRight
              || (Keyboard.nbrPress == 5))) {
            Keyboard.reset();
            // subState is set before loadStage, so the retry goes straight into play and skips the
            // entry scene.
            subState = TWO_STEP;
            return loadStage(stage, false);
          }
          return true;
        }
        switch (stage) {
          default:
            break;

          case GameScreen.MODE_A:
            // clearStageAssets resets stage to 0, so stage 1 is assigned after it.
            clearStageAssets();
            stage = 1;
            subState = 0;
            break;

          case GameScreen.STEP:
            // Stage 1 end: the hero walks right until its box passes x 270, beyond the 240-wide
            // screen. Record 8 is raised to at least 3, so the menu lists stages 0..2 as playable.
            if (hero.getPosX() + hero.iBoxXpos < 270) {
              hero.move(hero.getSpeedX(), 0);
              hero.updateAnime();
              needsRepaint = true;
              break;
            }
            needsRepaint = false;
            clearStageAssets();
            stage = 2;
            if (Recorder.getRecord(8) < 3) {
              Recorder.saveRecord(8, (byte) 3);
            }
            subState = 0;
            break;

          // Stage 2 end script: 50 frames of shaking with dialog 26 while the hero settles on the
          // ground. At 50 the gorilla sprite appears and the hero becomes the cat; the world then
          // scrolls left to x 0, dialogs 27 to 29 follow, and the scene ends with a fall into
          // stage 3.
          case 2:
            dialogId = 0;
            if (stepCounter < 50) {
              stepCounter++;
              dialogId = 26;
              quakeX = (short) (random.nextInt() % 3);
              quakeY = (short) (random.nextInt() % 3);
              if (isFalling) {
                if (verticalSpeed < maxFallSpeed) {
                  verticalSpeed++;
                }
                if (verticalSpeed <= -5) {
                  hero.setAnimation(2, 1, false);
                } else if (Math.abs(verticalSpeed) < 5) {
                  hero.setAnimation(3, 1, false);
                } else if (verticalSpeed >= 5) {
                  hero.setAnimation(4, 1, false);
                }
                world.testCollision(hero.getPosX() + hero.iBoxXpos,
                    hero.getPosY() + verticalSpeed + hero.iBoxYpos,
                    hero.getPosX() + hero.iBoxXpos + hero.iBoxWidth,
                    hero.getPosY() + verticalSpeed + hero.iBoxYpos + hero.iBoxHeight,
                    hero == spider);
                if (world._collisions[0] != 0) {
                  isFalling = false;
                  verticalSpeed = 0;
                  moveY = world._collisions[1];
                  moveY -= hero.getPosY() + hero.iBoxYpos + hero.iBoxHeight;
                  moveY += 10;
                  hero.setAnimation(0, 2, false);
                } else {
                  moveY = verticalSpeed;
                }
                world.move(0, moveY);
                hero.setPosition(world.getScreenPtX(world.getPosX()) + HALF_SCREEN_WIDTH,
                    world.getScreenPtY(world.getPosY()) + GROUND_Y);
              }
              break;
            }
            if (stepCounter == 50) {
              // Incremented twice here, so the counter leaves this step at 52.
              stepCounter++;
              gorilla = new Sprite("/gfx/gorille", 9, 0, 0);
              gorilla.setAnimation(5, 2, false);
              gorilla.setPosition(world.getScreenPtX(38), world.getScreenPtY(580) + 8);
              gorilla.setHide(false);
              stepCounter++;
              if (selectedCharacter != 1) {
                meta.setHide(false);
                meta.restartAnimation(true);
                meta.setPosition(hero.getPosX(), hero.getPosY());
                cat.setPosition(hero.getPosX(), hero.getPosY());
                selectHero((byte) 1);
              }
              hero.setAnimation(1, 2, false);
              break;
            }
            if (world.getPosX() > 0) {
              meta.setHide(true);
              gorilla.updateAnime();
              hero.updateAnime();
              world.move(-(hero.getSpeedX() + 1), 0);
              hero.move(1, 0);
              gorilla.setPosition(world.getScreenPtX(38), world.getScreenPtY(580) + 8);
              break;
            }
            if (hero.isAnimedBy(1)) {
              hero.setAnimation(0, 2, false);
              break;
            }
            if (gorilla.isAnimedBy(1)) {
              // From 222 on, both comparisons increment, so the counter moves 2 per frame. The
              // shake runs on four frames (entered at 222, 224, 226 and 228) before the fall
              // starts.
              if (stepCounter++ < 222) {
                gorilla.updateAnime();
              } else if (stepCounter++ < 230) {
                quakeY = (short) (random.nextInt() % 20 + 10);
              } else {
                quakeY = 0;
                hero.setAnimation(4, 0, false);
                verticalSpeed++;
                if (verticalSpeed > maxFallSpeed) {
                  verticalSpeed = maxFallSpeed;
                }
                world.move(0, verticalSpeed);
                gorilla.move(0, -verticalSpeed);
                hero.setPosition(hero.getPosX(), world.getScreenPtY(world.getPosY()) + GROUND_Y);
              }
              // Past screen y 620 the hero is hidden and the gorilla jumps to y -300 with
              // animation 2. The branch below then drops it 30 px a frame, 24 frames until it
              // passes 420, and starts stage 3.
              if (hero.getPosY() > 620) {
                gorilla.setAnimation(2, 1, false);
                gorilla.setPosition(hero.getPosX(), -300);
                hero.setHide(true);
              }
              hero.updateAnime();
              break;
            }
            if (gorilla.isAnimedBy(2)) {
              gorilla.updateAnime();
              gorilla.move(0, 30);
              if (gorilla.getPosY() > 420) {
                stepCounter = 0;
                clearStageAssets();
                stage = 3;
                if (Recorder.getRecord(8) < 4) {
                  Recorder.saveRecord(8, (byte) 4);
                }
                subState = 0;
              }
              break;
            }
            // The dialogs stay up for counter ranges 51..99, 100..149 and 150..199, followed by
            // ten quiet frames. At 210 gorilla animation 1 hands over to the branch above.
            if (hero.isAnimedBy(0)) {
              gorilla.updateAnime();
              hero.updateAnime();
              if (stepCounter < 100) {
                stepCounter++;
                dialogId = 27;
                break;
              }
              if (stepCounter < 150) {
                stepCounter++;
                dialogId = 28;
                break;
              }
              if (stepCounter < 200) {
                stepCounter++;
                dialogId = 29;
                break;
              }
              if (stepCounter < 210) {
                stepCounter++;
                break;
              }
              gorilla.setAnimation(1, 1, false);
            }
            break;

          case 3:
            // Stage 3 end: 30 frames of animation, then record 8 is raised to at least 5 and stage
            // 4 is loaded.
            hero.updateAnime();
            if (++stepCounter > 30) {
              if (Recorder.getRecord(8) < 5) {
                Recorder.saveRecord(8, (byte) 5);
              }
              stepCounter = 0;
              clearStageAssets();
              stage = 4;
              subState = 0;
            }
            break;

          case 4:
            // Stage 4 end: dialogs 72, 73 and 74 for 50 frames each, then a choice at 150:
            // menuRight goes to 152, any other key to 151.
            companion.updateAnime();
            hero.updateAnime();
            if (stepCounter < 50) {
              stepCounter++;
              dialogId = 72;
              break;
            }
            if (stepCounter < 100) {
              stepCounter++;
              dialogId = 73;
              break;
            }
            if (stepCounter < 150) {
              stepCounter++;
              dialogId = 74;
              break;
            }
            if (stepCounter == 150) {
              dialogId = 0;
              if (Keyboard.menuRight) {
                stepCounter = 152;
              } else if (Keyboard.pressed) {
                stepCounter = 151;
              }
              Keyboard.reset();
              break;
            }
            // At 151 the boss becomes an explosion. After it hides, endY gives 30 more frames,
            // then record 10 counts one more win. The first to fourth wins set records 0, 2, 4 and
            // 5 to 1 if still 0 and show text 78; any other case shows 77.
            if (stepCounter == 151) {
              if (companion != explode) {
                companion.setHide(true);
                explode.setHide(false);
                explode.setPosition(companion.getPosX(), companion.getPosY());
                explode.setAnimation(0, 2, true);
                companion = explode;
                endY = 30;
                break;
              }
              if (explode.isHide() && --endY < 0) {
                byte wins = (byte) (Recorder.getRecord(10) + 1);
                Recorder.saveRecord(10, wins);
                dialogId = 78;
                if (Recorder.getRecord(0) == 0 && wins == 1) {
                  Recorder.saveRecord(0, (byte) 1);
                } else if (Recorder.getRecord(2) == 0 && wins == 2) {
                  Recorder.saveRecord(2, (byte) 1);
                } else if (Recorder.getRecord(4) == 0 && wins == 3) {
                  Recorder.saveRecord(4, (byte) 1);
                } else if (Recorder.getRecord(5) == 0 && wins == 4) {
                  Recorder.saveRecord(5, (byte) 1);
                } else {
                  dialogId = 77;
                }
                stepCounter = 153;
                endY = SCREEN_HEIGHT;
              }
              break;
            }
            // At 152 missiles rise 5 px a frame; the second starts only after the first is above y
            // 0, and the third after the second. Once the third is fully above the top, text 76
            // scrolls. Starting from 40, the first needs 9 frames.
            if (stepCounter == 152) {
              quakeX = (short) (random.nextInt() % 5);
              missileY1 -= 5;
              if (missileY1 < 0) {
                missileY2 -= 5;
              }
              if (missileY2 < 0) {
                missileY3 -= 5;
              }
              if (missileY3 < -missile.getHeight()) {
                dialogId = 76;
                stepCounter = 153;
                endY = SCREEN_HEIGHT;
              }
              break;
            }
            // At 153 endY counts down to 0 one pixel per frame, scrolling the text up from 320.
            // Any key clears the stage and returns to the menu, which is rebuilt because menuState
            // is -2.
            if (stepCounter == 153) {
              if (endY > 0) {
                endY--;
              }
              if (Keyboard.pressed) {
                Keyboard.reset();
                dialogId = 0;
                stepCounter = 0;
                needsRepaint = false;
                clearStageAssets();
                gameState = 1;
                menuState = -2;
              }
            }
            break;
        }
        return true;

      // Quit from the prompt. menuState has been -2 since the menu was left, so the menu is
      // rebuilt.
      case 5:
        clearStageAssets();
        gameState = 1;
        return true;
    }
    return true;
  }

  /**
   * Steps the start-up screens: a splash, a six-entry flag list whose choice goes to
   * fonts.loadTexts, a sound on/off question and an intro picture, then the menu. The timed
   * screens wait 30 or 40 cycles, or any key.
   */
  private boolean updateIntro() {
    switch (introState) {
      default:
        break;

      case GameScreen.MODE_A:
        mediaBitmap = new Bitmap("/gfx/mediaplazza.png", GameScreen.STEP,
            GameScreen.STEP);
        screenTimer = GameScreen.MODE_A;
        introState = GameScreen.STEP;
        needsRepaint = true;
        break;
      case GameScreen.STEP:
        // Returns early without asking for a repaint, so the splash stays on screen while the
        // timer runs.
        if (!Keyboard.pressed && ((++screenTimer) < 30)) {
          return true;
        }
        Keyboard.reset();
        mediaBitmap = null;
        System.gc();
        introState = TWO_STEP;
        break;
      case TWO_STEP:
        flagsBitmap = new Bitmap("/gfx/flags.png", TWO_STEP, 6);
        // Rows are the bitmap height plus 5 px apart, and flagY centres six rows: (320 − 6·row) /
        // 2.
        flagRowHeight = (short) (flagsBitmap.getHeight() + 5);
        flagX = centerX(flagsBitmap.getWidth());
        flagY = (short) ((SCREEN_HEIGHT - (6 * flagRowHeight)) / 2);
        flagCursor = GameScreen.MODE_A;
        introState = 3;
        needsRepaint = true;
        break;
      case 3:
        if (Keyboard.down) {
          Keyboard.reset();
          flagCursor++;
          // The cursor wraps: down from 5 goes to 0, and up from 0 goes to 5.
          if (flagCursor > 5) flagCursor = GameScreen.MODE_A;
          needsRepaint = true;
        } else if (Keyboard.up) {
          Keyboard.reset();
          flagCursor--;
          if (flagCursor < GameScreen.MODE_A) flagCursor = 5;
          needsRepaint = true;
        } else if (Keyboard.validated || Keyboard.menuRight
            || (Keyboard.nbrPress == 5)) {
          Keyboard.reset();
          // Texts are loaded for the chosen index before any later screen prints text ids.
          fonts.loadTexts(flagCursor);
          flagsBitmap = null;
          System.gc();
          introState = 4;
          return true;
        }
        break;
      case 4:
        // The line height is twice font 0's height, and textY centres two such lines.
        textLineHeight = (short) (TWO_STEP * fonts
            .getHeight(GameScreen.MODE_A));
        textY = (short) ((SCREEN_HEIGHT - (TWO_STEP * textLineHeight)) / 2);
        introState = 5;
        needsRepaint = true;
        break;
      case 5:
        // Any arrow toggles soundOn. Music starts later only if it is still on.
        if (Keyboard.down || Keyboard.up || Keyboard.left
            || Keyboard.right) {
          Keyboard.reset();
          soundOn = !soundOn;
          needsRepaint = true;
        } else if (Keyboard.validated || Keyboard.menuRight
            || (Keyboard.nbrPress == 5)) {
          Keyboard.reset();
          introState = 6;
          return true;
        }
        break;
      case 6:
        screenTimer = GameScreen.MODE_A;
        introBitmap = new Bitmap("/gfx/introscreen.png", GameScreen.STEP,
            GameScreen.STEP);
        introState = 7;
        needsRepaint = true;
        break;
      case 7:
        if (!Keyboard.pressed && ((++screenTimer) < 40)) {
          return true;
        }
        Keyboard.reset();
        introBitmap = null;
        System.gc();
        gameState = 1;
        break;
    }
    return true;
  }

  /**
   * Runs the menu by menuState. -2 builds it from the records. -1 is the main list, where the
   * cursor index picks the next state (0 stage list, 2 a single text screen, 3 auto-scrolling
   * pages, 4 quit) and entry 1 toggles sound in place.
   */
  private boolean updateMenu() {
    switch (menuState) {
      default:
        break;
      case -2:
        maxUnlockedStage = Recorder.getRecord(8);
        medals = new Bitmap[8];
        boolean medal7 = true;
        // Medals 0..6 mirror records 0..6 being 1. medal7 stays true only if all seven are, which
        // adds the eighth medal.
        for (int i = 0; i < 7; i++) {
          if (Recorder.getRecord(i) == 1) {
            medals[i] = new Bitmap("/gfx/medal" + i + ".png",
                GameScreen.STEP, GameScreen.STEP);
          } else {
            medal7 = false;
          }
        }
        if (medal7) {
          medals[7] = new Bitmap("/gfx/medal7.png", GameScreen.STEP,
              GameScreen.STEP);
        }
        menuBg = new Bitmap("/gfx/menuscreen_bg.png", GameScreen.STEP,
            GameScreen.STEP);
        menuElement = new Bitmap("/gfx/menuscreen_element.png",
            GameScreen.STEP, GameScreen.STEP);
        menuLight = new Bitmap("/gfx/menuscreen_light.png",
            GameScreen.STEP, GameScreen.STEP);
        menuSpacing = 45;
        menuBaseY = 50;
        menuYs = new short[5];
        menuOffset = GameScreen.MODE_A;
        menuMode = GameScreen.MODE_A;
        menuWrapped = false;
        menuCursor = GameScreen.MODE_A;
        // The start positions are -500, -400, -300, -200 and -100, with the top element highest,
        // so menuScrollIn lets them fall into place.
        for (int i = 0; i < menuYs.length; i++) {
          menuYs[(menuCursor + i) % 5] = (short) (-(100 * (menuYs.length - i)));
        }
        menuState = -1;
        needsRepaint = true;
        musicId = sounds.loadSound("/snd/1.mid", true);
        if (soundOn) {
          sounds.startSound(musicId);
        }
        break;
      case -1:
        // menuMode 0 scrolls in, 1 and 2 complete a down or up move, 3 drops the list and then
        // enters the chosen state, and -1 waits for keys.
        if (menuMode == 0) {
          menuOffset = GameScreen.MODE_A;
          menuScrollIn(menuCursor);
        } else if (menuMode == GameScreen.STEP) {
          // The cursor advances only when the scroll-down completes. An up press moves it back at
          // once, because menuScrollUp expects the new top index.
          if (menuScrollDown(menuCursor)) {
            menuCursor++;
            if (menuCursor > 4) menuCursor = 0;
          }
        } else if (menuMode == TWO_STEP) {
          menuScrollUp(menuCursor);
        } else if (menuMode == 3) {
          if (menuSettle(menuCursor)) {
            menuState = menuCursor;
            menuMode = GameScreen.MODE_A;
            // menuYs returns to the start positions so the next state scrolls its list in.
            for (int i = 0; i < menuYs.length; i++) {
              menuYs[i] = (short) (-(100 * (menuYs.length - i)));
            }
          }
        } else {
          if (Keyboard.down) {
            Keyboard.reset();
            menuMode = GameScreen.STEP;
          } else if (Keyboard.up) {
            Keyboard.reset();
            menuMode = TWO_STEP;
            menuCursor--;
            if (menuCursor < 0) menuCursor = 4;
          } else if (Keyboard.validated || Keyboard.menuRight
              || (Keyboard.nbrPress == 5)) {
            Keyboard.reset();
            // Entry 1 toggles the music and stays on the main list; needsRepaint redraws the sound
            // text.
            if (menuCursor == GameScreen.STEP) {
              soundOn = !soundOn;
              if (soundOn) {
                sounds.startSound(musicId);
              } else {
                sounds.stopSound();
              }
              menuState = -1;
            } else {
              menuMode = 3;
            }
            needsRepaint = true;
          }
        }
        break;
      case 0:
        // showingMessage was set on the previous cycle, so text 25 has been painted once. Now the
        // menu is freed and the chosen stage starts at subState 0.
        if (showingMessage) {
          showingMessage = false;
          gameState = 2;
          subState = GameScreen.MODE_A;
          clearMenuAssets();
          break;
        }
        if (menuMode == 0) {
          menuOffset = 30;
          // stage is the cursor here, and menuOffset 30 picks texts 30..34.
          menuScrollIn(stage);
        } else if (menuMode == GameScreen.STEP) {
          if (menuScrollDown(stage)) {
            stage++;
            if (stage >= 5) stage = 0;
          }
        } else if (menuMode == TWO_STEP) {
          menuScrollUp(stage);
        } else if (menuMode == 3) {
          // Back to the main list, with stage reset to 0 and the list placed at its start
          // positions.
          if (menuSettle(stage)) {
            menuState = -1;
            menuCursor = 0;
            stage = 0;
            menuMode = GameScreen.MODE_A;
            for (int i = 0; i < menuYs.length; i++) {
              menuYs[(menuCursor + i) % 5] = (short) (-(100 * (menuYs.length - i)));
            }
          }
        } else {
          if (Keyboard.down) {
            Keyboard.reset();
            menuMode = GameScreen.STEP;
          } else if (Keyboard.up) {
            Keyboard.reset();
            menuMode = TWO_STEP;
            stage--;
            if (stage < GameScreen.MODE_A) stage = 4;
          } else if ((Keyboard.validated || (Keyboard.nbrPress == 5))
              && ((stage - maxUnlockedStage) < GameScreen.MODE_A)) {
            // Only stages below maxUnlockedStage start; menuRight on this screen goes back
            // instead.
            Keyboard.reset();
            showingMessage = true;
            needsRepaint = true;
          } else if (Keyboard.menuRight) {
            Keyboard.reset();
            menuMode = 3;
          }
        }
        break;

      case TWO_STEP:
        if (Keyboard.validated || Keyboard.menuRight
            || (Keyboard.nbrPress == 5)) {
          Keyboard.reset();
          menuState = -1;
          menuCursor = 0;
          needsRepaint = true;
        }
        break;

      case 3:
        // Auto-scroll pages: stepCounter starts at 1 with texts 35..39. Every 100 frames the page
        // drops out and menuOffset rises by 5, giving pages 35, 40, 45, 50 and 55. At 500 the code
        // sets Keyboard.validated itself, which returns to the main list after that drop. A
        // confirm key on a shown page does the same through menuMode 4.
        if (stepCounter == 0) {
          stepCounter++;
          menuOffset = 35;
        }
        if ((++stepCounter) % 100 == 0) {
          menuMode = 3;
          if (stepCounter == 500) {
            Keyboard.validated = true;
          }
        }
        if (menuMode == 0) {
          menuScrollIn(0);
        } else if (menuMode == 3) {
          if (menuSettle(0)) {
            menuOffset += 5;
            if (Keyboard.validated || Keyboard.menuRight
                || (Keyboard.nbrPress == 5)) {
              Keyboard.reset();
              stepCounter = GameScreen.MODE_A;
              menuState = -1;
              menuCursor = 0;
              menuOffset = GameScreen.MODE_A;
            }
            menuMode = GameScreen.MODE_A;
            for (int i = 0; i < menuYs.length; i++) {
              menuYs[i] = (short) (-(100 * (menuYs.length - i)));
            }
          }
        } else if (menuMode == 4) {
          if (menuSettle(0)) {
            stepCounter = GameScreen.MODE_A;
            menuState = -1;
            menuCursor = 0;
            menuOffset = GameScreen.MODE_A;
            menuMode = GameScreen.MODE_A;
            for (int i = 0; i < menuYs.length; i++) {
              menuYs[i] = (short) (-(100 * (menuYs.length - i)));
            }
          }
        } else if (Keyboard.validated || Keyboard.menuRight
            || (Keyboard.nbrPress == 5)) {
          Keyboard.reset();
          menuMode = 4;
        }
        break;

      case 4:
        // Returning false here makes gameCycle return false. menuState 4 is reached from main-list
        // entry 4.
        return false;
    }
    return true;
  }

}
