/*
 * Runs a fixed-formation shooting game and its title, menu, help and pause screens. All state is
 * static, so every method reads and writes the same fields and only one game can exist at a time.
 * initGame must run once after the constructor. It picks the text scale, formation size, shield
 * layout and ship bounds from the screen size, loads images, sounds and the stored high score, and
 * prepares the attract wave. During play each renderFrame call runs updateAndDraw twice, and each
 * step moves the ship, fires and advances invader shots, steps the player's shot through a small
 * state machine, moves one invader and handles the UFO. Drawing is incremental: moved objects
 * erase their old rectangle with black or a clipped groundImage, while shields and the ground line
 * are bit arrays that hits carve away.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InvadersGame {
    /**
     * Set by the constructor; used to report loading progress and to start a game from the help
     * screen.
     */
    private static GameApp app;
    private static KeyCodes keyHandler;
    private static DisplayManager displayManager;
    private static LocaleStrings localizer;
    /**
     * Time of the last resetMessageTimer call; drawTimedMessage measures how long the bottom label
     * panel has been shown from this instant.
     */
    private static long startTime;
    /**
     * Set to 1 by drawMessagePanel once the panel is painted, so repeated calls draw nothing until
     * resetMessageTimer or the slide in drawTimedMessage clears it.
     */
    public static byte messageDrawn;
    /**
     * 0 tells drawMessagePanel to recompute labelWidth, valueWidth and boxWidth from the labels;
     * it stays 1 until the panel finishes sliding or the timer is reset.
     */
    public static byte messageState;
    private static int labelWidth;
    private static int valueWidth;
    private static int boxWidth;
    private static SoundPlayer soundPlayer;
    public static int musicId;
    /**
     * Counts how many move sounds have been started this wave; it indexes both soundThresholds and
     * invaderSoundIds and is reset to 0 by startWave.
     */
    private static int soundIndex = 0;
    /**
     * playMoveSound starts sound number soundIndex only when the last full sweep took no more
     * ticks than this entry. Example: the first sound needs a sweep of at most 127 ticks, and the
     * last needs a sweep of 1 tick.
     */
    private static byte[] soundThresholds = {127, 25, 10, 5, 2, 1};
    /**
     * Sound ids returned by loadSound, narrowed to byte; filled only in move-sound mode (soundMode
     * 1).
     */
    public static byte[] invaderSoundIds = new byte[6];
    private static ResourceUtil resources;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int gameFrameDelay = 40;
    /**
     * -1 marks the attract wave, which startWave handles by setting attractActive; real play
     * counts up from 0.
     */
    public static int waveIndex;
    public static int startLevel;
    /**
     * marginX and marginY centre a text grid of 20 columns by 40 rows; drawString uses it when
     * onGrid is true, as do rowToY and columnToX.
     */
    private static int marginX;
    private static int marginY;
    /**
     * Pixel width of one grid column, 5 + charScale, so 6, 7 or 8 pixels.
     */
    private static int charAdvance;
    /**
     * Pixel height of one grid row: 3 on screens under 128 pixels tall, otherwise screenHeight /
     * 40.
     */
    private static int rowHeight;
    private static int originX;
    /**
     * Colours of the horizontal bands that colorForRow hands out, read from the last entry
     * backwards as y moves down, one band per rowGap + 8 pixels.
     */
    private static final int[] colorTable = {16776960, 16776960, 16711935, 16711935, 65535, 65535, 65280, 65280, 16711935};
    /**
     * initGame lowers this from 11 until a row of 16-pixel columns plus the sideways travel fits
     * the screen width.
     */
    private static int invadersPerRow = 11;
    /**
     * Rows allowed when fitting the formation height; the sprite arrays always hold 5 rows
     * whatever this becomes.
     */
    private static int formationRows = 7;
    /**
     * Vertical pixel gap between invader rows; initGame shrinks it on short screens and sets it to
     * 1 in the compact layout.
     */
    private static int rowGap = 8;
    /**
     * Horizontal gap between invader columns, so each column takes 14 + columnGap = 16 pixels.
     */
    private static int columnGap = 2;
    /**
     * 1, 2 or 3 by screen width; a character advances 5 + charScale pixels and boxes grow by 2 *
     * charScale.
     */
    public static int charScale = 3;
    /**
     * Frames since the formation last completed a sweep; it drives the move-sound tempo, fastWave
     * and the three-pixel rightward step.
     */
    private static int sweepTicks;
    /**
     * Font sprite of 5x8 frames; setImage swaps it between fontImage and fontWhiteImage, and
     * callers swap it back afterwards.
     */
    private static Sprite fontSprite;
    private static Image fontImage;
    private static Image fontWhiteImage;
    /**
     * When 1, drawString fills each character cell with the current draw colour before painting
     * the glyph. When 0 it paints each glyph twice, one pixel apart, with no fill.
     */
    private static byte shadowPass = 1;
    private static int titleIndex;
    private static int titleFrame;
    /**
     * Blink state for drawString mode 1: next toggle time, visible/hidden phase, and toggles done;
     * 30 toggles end the blink.
     */
    private static long blinkTime;
    private static int blinkPhase = 1;
    private static int blinkCount = 0;
    /**
     * Pixel position of the string being drawn, computed only when textPending is 1 so animated
     * modes keep their spot across calls.
     */
    private static int textX;
    private static int textY;
    /**
     * 1 means the next drawString call recomputes textX/textY and restarts charIndex. Mode 0 sets
     * it back to 1 on return, modes 1 and 2 only when their animation ends, so many callers set it
     * before drawing a new string.
     */
    public static byte textPending = 1;
    /**
     * Typewriter state for drawString mode 2: charIndex is the next character, and charTime the
     * time after which it may be drawn.
     */
    private static long charTime;
    private static int charIndex;
    private static Image titleImage;
    private static Image logoImage;
    private static Image titleBackground;
    /**
     * Only state 1, the title, is drawn by paintScreen; setScreenState flags a redraw when it
     * changes.
     */
    public static int screenState = 1;
    /**
     * Set when a screen must be laid out again; drawTitleScreen, drawMenu, drawOptions and
     * drawHelpPage each clear it after a full repaint.
     */
    private static byte needsRedraw;
    private static int introStep;
    /**
     * 1 until paintScreen's first call, which clears the screen and resets the title state.
     */
    public static byte firstDraw = 1;
    private static int reserveCount = 0;
    /**
     * Index 1 holds the shown high score, 3 the last final score written by finishGame, and 4 the
     * start prompt chosen by drawTitleScreen.
     */
    public static final String[] hudText = {"HI-SCORE", "00000", "SCORE", "00000", ""};
    /**
     * Entries 8 and 9 are the x (-1 means centred) and y of the start prompt; drawTitleScreen
     * overwrites entry 9 from the image layout.
     */
    private static final int[] titleRowY = {3, 19, 13, 19, 6, 22, 13, 22, -1, 26};
    /**
     * Entry 4 of titleColors and titleModes styles the start prompt; mode 1 makes drawString blink
     * it.
     */
    private static final int[] titleColors = {255, 16777215, 65535, 16777215, 65280};
    private static final int[] titleModes = {0, 0, 0, 0, 1};
    private static final int[] menuCoords = {-1, 7, -1, 10, -1, 15, 7, 19, 7, 22, 7, 25, 7, 28};
    private static final int[] unusedColors = {65280, 65280, 65535, 16711935, 16711935, 16776960, 16776960};
    private static final int[] barOffsets = {2, 2, 0, 2, 2, 2, 2};
    private static final int[] hudPositions = {4, 28, 4, 25, 4, 22, 4, 19};
    private static String[] menuStrings = {"PLAY", "SPACE   INVADERS", "*SCORE ADVANCE TABLE*", "=? MISTERY", "=30 POINTS", "=20 POINTS", "=10 POINTS"};
    private static final int[] attractColors = {16776960, 16776960, 16711935, 16711935};
    private static final int[] frameIndices = {4, 5};
    private static byte attractMode = 0;
    private static final String[] insertCoinText = {"INSERT  COIN", "(1 PLAYER ONLY)", "1 PLAYER  1 COIN"};
    private static final int[] insertCoinY = {-1, 15, -1, 20, -1, 24};
    private static final int[] colorCycle = {65535, 16711935, 16776960};
    private static final int[] cycleFrames = {2, 2, 2};
    private static final int[] unusedFrames = {4, 5};
    /**
     * Set by resetMessageTimer; the title and menu keep calling drawTimedMessage until it returns
     * 1 and then clear this.
     */
    private static byte transitionPending;
    /**
     * Lives remaining, shown as a number and ship icons by drawHud; updateShipDeath decrements it
     * and addScore adds bonus ships.
     */
    private static byte shipsLeft;
    public static byte startingShips = 3;
    /**
     * Score of the first bonus ship and the step to each next one; addScore stops giving ships
     * once the score reaches four times this value.
     */
    public static int extraShipScore = 1500;
    public static byte soundMode; // 0 - music, 1 - move sounds, 2 - off
    public static byte modeSelect;
    /**
     * 1 erases moved objects with black fills; 0 erases by clipping to the area and redrawing
     * groundImage at groundY.
     */
    public static byte directDraw = 1;
    public static byte monochrome = 0; // 0 - color, 1 - monochrome
    /**
     * Overrides applied by initGame: a zero ships or extra-score override keeps the default, while
     * mode and monochrome are copied whatever their value.
     */
    public static int extraShipOverride;
    public static byte startingShipsOverride;
    public static byte modeOverride;
    public static byte monochromeOverride;
    public static byte extraFlag;
    private static final int[] whiteColors = {16777215, 16777215, 16777215, 16777215, 16777215};
    /**
     * Options page that handleOptionsKey consults; only pages 0 and 2 let left and right keys
     * change soundMode.
     */
    private static byte optionPage = 0;
    private static byte optionFlag = 1;
    /**
     * When 1, drawString keeps the caller's colour even in monochrome; handleOptionsKey sets it.
     */
    private static byte menuRedraw;
    /**
     * Earliest time drawMenuCursor may animate again, 100 ms after its last frame.
     */
    private static long menuTime;
    /**
     * Labels indexed by soundMode; drawMenu replaces entries 1 and 2 with localized text each time
     * it lays out.
     */
    public static String[] soundNames = {"INVADERS", "CLASSIC", "OFF"};
    public static byte soundDefault;
    /**
     * 1 makes drawHelp pick pageCount and force a full repaint; handleHelpKey sets it again when a
     * game is started from help.
     */
    public static byte helpPending = 1;
    private static final Image[] helpImages = new Image[11];
    /**
     * Selected main-menu item, 0 to 3, wrapping both ways in handleMenuKey; the cursor sits at
     * grid row 24 + 4 * menuIndex.
     */
    public static int menuIndex;
    private static int menuCursorX;
    /**
     * Help variant; drawHelp sets a page count for 0, 1 and 2 but draws pages only for 0.
     */
    public static int screenPage = 0;
    /**
     * Help pages run from 1 to pageCount and wrap in handleHelpKey; page 1 also shows the bottom
     * panel.
     */
    private static int pageCount;
    private static int pageNumber = 1;
    private static Image invadersImage;
    private static Sprite menuCursorSprite;
    private static final short[] frameSeqA = {0, 1};
    private static final short[] cursorFrames = {2, 3};
    private static final short[] frameSeqC = {4, 5};
    /**
     * Row-major 5 x invadersPerRow formation; a null entry is a destroyed invader, and index /
     * invadersPerRow gives the row with 0 at the top.
     */
    private static Sprite[] invaders;
    /**
     * Per-invader kind, 2 in the top row, 1 in rows 1 and 2, and 0 in rows 3 and 4;
     * invaderColorCode uses it to pick the sprite frame pair.
     */
    private static byte[] invaderKind;
    /**
     * Animation frame 0 or 1 for each invader, flipped each time that invader moves.
     */
    private static byte[] invaderFrame;
    /**
     * Pixels the formation drops at each edge bounce; startWave restores defaultRowStep and
     * advanceFormation may raise it to 8.
     */
    private static int rowStep;
    private static int defaultRowStep;
    /**
     * In the compact layout the drop returns to 8 pixels once formationY / rowStep passes this
     * value; 0 otherwise.
     */
    private static int stepThreshold = 0;
    /**
     * Offsets of the whole formation from formationLeft and formationTop, changed by
     * advanceFormation.
     */
    public static int formationX;
    public static int formationY;
    /**
     * Next invader to move: the cursor walks each row from leftmostCol to rightmostCol, starting
     * at the bottom row and moving up, then wraps back to the bottom.
     */
    private static int invaderCol;
    private static int invaderRow;
    /**
     * Signed horizontal step of the formation per sweep: -2 left, and 2 or 3 right.
     */
    private static int formationDx;
    /**
     * Left pixel edge of column 0; the formation may range from here to screenWidth -
     * formationLeft - 14.
     */
    private static int formationLeft;
    private static int formationTop;
    /**
     * 1 for the sweep after a drop, during which each moved invader also erases the strip it left
     * above and updateShots repaints invaders a shot crosses.
     */
    private static byte stepDown = 0;
    /**
     * Invaders move only once this is 1, which happens after the play prompt finishes blinking.
     */
    private static byte waveStarted = 0;
    /**
     * Horizontal travel unit: 2, or 3 when a single invader sweeps each frame; initGame also uses
     * it to reserve side room for travel.
     */
    private static int shiftStep = 2;
    private static int invaderSpacing;
    /**
     * Pixel target of the invader being moved this tick, used for erasing, shield clearing and the
     * landing test; cursorY is also read after death.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Successful sideways moves this wave; the second one sets formationActive, which enables the
     * ship, its shot and invader fire.
     */
    private static int stepsMoved;
    /**
     * Bounds of the living columns, recomputed at each move so edge bounces use the outermost
     * survivors.
     */
    private static int rightmostCol;
    private static int leftmostCol;
    /**
     * Set when no invader is left; the explosion that ends the last ship shot then sets waveDone.
     */
    private static byte waveCleared;
    /**
     * Set once a sweep takes one tick while any invader remains in rows 3 or 4; it narrows the
     * groundImage erase clip in updateInvaderMove.
     */
    private static byte lowerRowsAlive;
    private static Image groundImage;
    private static int groundY;
    private static Image shotImage;
    private static Sprite shotSprite;
    /**
     * Three invader shots of six ints each; a slot is free when its first int is -1.
     */
    private static int[] shots = new int[18];
    /**
     * Frame offsets cycled by shot types 0, 1 and 2, one entry per frame; the index wraps at each
     * table's length.
     */
    public static byte[] shotAnim1 = {3, 1, 2, 3, 4, 2, 8, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2};
    public static byte[] shotAnim2 = {6, 7, 3, 1, 4, 7, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1};
    public static byte[] shotAnim3 = {1, 3, 2, 1, 3, 2, 4, 3, 2, 4, 5, 3, 2, 4, 5, 3, 2};
    /**
     * Set when an invader shot meets the player's shot, so handleShipShot shows the collision
     * flash.
     */
    private static byte shotsCollided;
    /**
     * Centre of the last shield hit by an invader shot; drawInvadersAt repaints invaders the
     * crater may have covered.
     */
    private static int hitX;
    private static int hitY;
    private static Image explosionImage;
    private static Image invaderBombImage;
    private static Image bombImage;
    private static Image hitImage;
    /**
     * Phase toggle for handleGroundHit; one shared toggle serves every shot that reaches its
     * target or the ground.
     */
    private static byte groundHitFlip = 1;
    /**
     * A crater image stays on a shield until bombTimer, set to 4, counts past zero; drawBomb then
     * covers it.
     */
    private static byte bombActive;
    private static byte bombTimer;
    private static Image explosionSheet;
    private static Sprite explosionSprite;
    /**
     * Phase toggle for drawInvaderExplosion; checkInvaderHit sets it to 1 so the first toggle
     * yields the drawing phase 0.
     */
    private static int explosionFlip = 1;
    private static Image shipImage;
    private static Sprite ship;
    private static int shipX;
    private static int shipY;
    /**
     * Ship x range; movement stops at either bound and startWave places the ship at shipMinX.
     */
    private static int shipMinX;
    private static int shipMaxX;
    /**
     * 0 until the formation has moved twice; until then the ship is neither drawn nor moved, and
     * neither side fires.
     */
    private static byte formationActive = 0;
    private static Image shipShotImage;
    private static Sprite shipShot;
    /**
     * X and y of the player's shot; after a hit they are overwritten with the place where the
     * flash or explosion is drawn.
     */
    private static int shotStartX;
    private static int shotY;
    /**
     * Index into ufoScores, advanced by every ship shot and reset to 0 when a UFO appears, so the
     * UFO's value depends on how many shots were fired since then.
     */
    private static int bonusIndex;
    /**
     * One ship shot at a time: shipShotActive marks it in play, and the other flags say which end
     * sequence handleShipShot plays for it.
     */
    private static byte shipShotActive = 0;
    private static byte shipShotHit = 0;
    private static byte shotReachedTop = 0;
    private static byte ufoHit = 0;
    private static byte shotHitShield = 0;
    /**
     * How many of the four pixels checked this frame the shot had passed when it struck a shield,
     * 0 to 3; it offsets the crater flash.
     */
    private static int shieldHitDepth;
    private static Image topHitImage;
    private static Image shieldImage;
    private static Image shieldBrokenImage;
    /**
     * Phase toggles for the shield flash, the collision flash and the top flash; setting one to 1
     * before a hit makes the first toggle draw.
     */
    private static byte shieldFlip = 1;
    private static byte bombFlip = 1;
    private static byte hitFlip = 1;
    /**
     * Each shield is 22 pixels wide and gridRows tall, stored as bytesPerRow bytes per row with
     * the leftmost pixel in the high bit. A set bit is intact, and shields begin gridSpacing
     * pixels apart.
     */
    private static int gridRows;
    private static int gridTop;
    private static int gridLeft;
    private static int gridSpacing;
    private static int bytesPerRow;
    private static int gridColumns;
    private static byte[] shieldGrid;
    /**
     * Crater masks, one byte per image row with the high bit leftmost, carved by invader shots and
     * by the ship's shot respectively.
     */
    private static byte[] invaderShieldMask;
    private static byte[] shieldMask;
    private static Image ufoImage;
    private static Sprite ufo;
    /**
     * UFO values indexed by bonusIndex.
     */
    private static final int[] ufoScores = {50, 50, 100, 150, 100, 100, 50, 300, 100, 100, 100, 50, 150, 100, 100};
    /**
     * A UFO is launched when ufoTimer reaches ufoInterval * (invadersPerRow * 5) frames, e.g. 15 *
     * 55 = 825 with 11 columns.
     */
    private static int ufoInterval = 15;
    private static int ufoX;
    private static int ufoY;
    private static byte ufoActive;
    /**
     * Call counter for the UFO hit sequence: stage 1 draws the explosion, 9 erases it, 10 shows
     * and adds the score, and 19 clears it and ends.
     */
    private static int ufoStage;
    private static int ufoTimer;
    /**
     * Row of the one-pixel ground line, 9 pixels above the bottom edge.
     */
    private static int groundLineY;
    /**
     * One bit per ground pixel, high bit leftmost; invader shots that reach the ground clear their
     * bit.
     */
    private static byte[] groundBits;
    /**
     * 0 means drawGroundBits must repaint the ground line; drawGroundBits sets it to 1.
     */
    private static byte groundDirty;
    /**
     * scoreText is two spaces plus five digits, and hiScoreText five digits; past 99999 the digits
     * become thousands with a K suffix.
     */
    private static StringBuffer scoreText;
    private static StringBuffer hiScoreText;
    private static int score = 0;
    public static int highScore = 0;
    public static int sessionHighScore = 0;
    /**
     * -1 forces updateScore to redraw the score even when it has not changed.
     */
    private static int lastScore = -1;
    /**
     * 1 while the score blinks at the start of a wave; updateScore clears it when the blink ends,
     * which starts the invaders.
     */
    private static byte playPrompt;
    /**
     * Set when the score beats the stored high score; finishGame then saves the new value.
     */
    private static byte highScoreChanged;
    public static byte shipDying;
    public static byte gameOver;
    private static byte pauseFlag;
    /**
     * 1 makes the next full repaint in updateAndDraw also restore the scene through
     * redrawAfterResume.
     */
    public static byte resumePending;
    /**
     * Set when the explosion of the last invader ends; updateAndDraw then starts the next wave.
     */
    private static byte waveDone;
    /**
     * Score at which the next bonus ship is given; it advances by extraShipScore each time.
     */
    private static int nextBonusScore;
    /**
     * 1 during the attract wave: no scoring, no invader fire, no ship control and no UFO drawing.
     */
    private static byte attractActive;
    /**
     * Requests one full repaint of the play field from updateShipDeath.
     */
    private static byte fullRedraw;
    /**
     * Frames into the death sequence; at 80 a life is taken.
     */
    private static int dyingTimer;
    private static byte gameOverDrawn = 0;
    /**
     * Makes the next updateAndDraw repaint the whole screen, set after a new wave starts.
     */
    private static byte redrawFlag;
    /**
     * Set while an invader is at most one drop above the ship and covers its centre; invader shots
     * cannot hit the ship then.
     */
    private static byte shipThreatened;
    public static byte musicPlaying = 0;
    public static long musicStartTime;
    public static byte musicStarted = 0;
    public static byte soundsLoaded = 0;
    private static int pendingScreenState;
    private static int titleLineY1; // y position of the title image
    private static int titleLineY2; // y position of the logo image
    private static int bgY; // y position of the title background
    /**
     * Pairs of (character code of 128 or more, font frame index) that drawString searches for
     * characters outside the basic range.
     */
    private static final int[] fontMap = {192, 65, 193, 66, 194, 67, 196, 62, 199, 69, 200, 70, 201, 71, 202, 72, 203, 73,
            204, 74, 205, 75, 206, 76, 207, 77, 209, 78, 210, 79, 211, 80, 212, 81, 213, 82, 214, 63, 217, 83, 218, 84, 219,
            85, 220, 64};
    /**
     * When 1, invader shots never hit the ship; recordKey sets it when the second sequence in
     * cheatCodes is typed.
     */
    private static byte cheatActive;
    private static final byte[][] cheatCodes = {
            {
                52,
                50,
                54,
                52,
                55,
                56,
                51,
                55,
                55
            },
            {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48}
    };
    /**
     * The last 11 key codes, oldest first; 11 is the length of the longer sequence in cheatCodes.
     */
    private static byte[] inputHistory = new byte[11];
    private static byte cheatEnabled;
    /**
     * An invader shot is allowed only once ticksSinceShot exceeds nextShotTick, which is redrawn
     * at random after each shot.
     */
    private static int nextShotTick;
    private static int ticksSinceShot;
    /**
     * Set when a sweep takes fewer than 10 ticks; updateShots then repaints invaders that falling
     * shots pass over.
     */
    private static byte fastWave;
    /**
     * Top-left of the crater image on screen, covered again by drawBomb.
     */
    public static int lastShieldX;
    public static int lastShieldY;
    /**
     * Pixels per frame the ship moves, capped at 1 and reset to 0 when no direction is held.
     */
    private static int shipSpeed = 1;
    /**
     * Highest and lowest rows that still hold an invader, recomputed at each move; lastRow is the
     * lowest row at the previous drop.
     */
    private static int topRow;
    private static int bottomRow;
    private static int lastRow;
    /**
     * Extra drop added when the bottom row empties, so the lowest living row keeps descending; it
     * also widens the strip erased after a drop.
     */
    private static int rowOffset;
    /**
     * Set when the invader being moved is the top-right survivor, which ends a sweep.
     */
    private static byte lastInvader;
    private static byte stepFlag;
    private static Sprite currentInvader;
    private static int currentIndex;
    /**
     * End time of the last ship shot that destroyed an invader; a new shot needs 100 ms after it.
     */
    private static long lastShipShot;
    /**
     * 0 moves the UFO left from the right edge, 1 moves it right from off the left edge.
     */
    private static byte ufoDirection = 0;
    /**
     * Alternates 0 and 1 on each updateAndDraw. Invaders fire on phase 0, and the two-phase
     * flashes and explosions advance only on phase 1.
     */
    private static byte animPhase;
    /**
     * Cycles 1, 2, 3; the UFO moves only when it is 3, so it travels 2 pixels every third step.
     */
    private static int renderStep = 1;
    /**
     * Set once the bottom panel starts sliding; during play, drawTimedMessage then stops drawing
     * the panel.
     */
    private static byte messageDone;
    private static int lastBoxWidth;
    /**
     * Pixel y just below the last help item drawn.
     */
    private static int helpCursorY;

    /**
     * Assigns static fields, so creating another instance replaces the size and app for all code
     * here.
     */
    public InvadersGame(GameApp gameApp, int width, int height) {
        app = gameApp;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Requests garbage collection and then blocks the calling thread for 100 ms; used after
     * loading and after large state changes.
     */
    private static void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates only the stored size; the layout derived in initGame is not recomputed.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Must run once before any paint or key handling. Resources come from GameApp's static fields,
     * and loadTitleImages must run before the ship and UFO are measured below.
     */
    public void initGame() {
        displayManager = GameApp.displayManager;
        soundPlayer = GameApp.soundPlayer;
        localizer = GameApp.languageTable;
        keyHandler = GameApp.keyHandler;
        resources = GameApp.assets;
        app.setProgress(70, "[init Game]");
        // A zero override leaves the built-in defaults of 3 ships and 1500 points.
        if (startingShipsOverride != 0) startingShips = startingShipsOverride;
        if (extraShipOverride != 0) extraShipScore = extraShipOverride;
        monochrome = monochromeOverride;
        soundMode = soundDefault;
        modeSelect = modeOverride;
        loadTitleImages();
        // Widths up to 132 use scale 1, up to 176 scale 2, and wider screens scale 3.
        if (screenWidth <= 132) {
            charScale = 1;
        } else if (screenWidth <= 176) {
            charScale = 2;
        } else {
            charScale = 3;
        }
        charAdvance = 5 + charScale;
        if (screenHeight < 128) {
            rowHeight = 3;
        } else {
            // Example: a 208-pixel-high screen gives rowHeight 5, so the 40-row text grid is 200
            // pixels tall.
            rowHeight = screenHeight / 40;
        }
        // Centres the 20-column text grid. Example: width 176 gives charAdvance 7, a grid 140 wide
        // and marginX 18.
        marginX = (screenWidth - 20 * charAdvance) / 2;
        marginY = (screenHeight - 40 * rowHeight) / 2;
        // Example: height 208 puts the ground line at y 199.
        groundLineY = screenHeight - 8 - 1;
        // One byte per 8 pixels of width; pixels past the last whole byte are not tracked.
        groundBits = new byte[screenWidth / 8];
        fontImage = resources.loadImage("/font.png");
        if (fontImage != null) fontSprite = new Sprite(fontImage, 5, 8);
        fontWhiteImage = resources.loadImage("/font_white.png");
        if (screenWidth <= 120) {
            invaderSpacing = 8;
        } else if (screenWidth <= 132) {
            invaderSpacing = 14;
        } else {
            invaderSpacing = 16;
        }
        invadersImage = resources.loadImage("/inv.png");
        if (invadersImage != null) menuCursorSprite = new Sprite(invadersImage, 14, 8);
        columnGap = 2;
        // Drops columns until the formation plus its sideways travel fits. Example: width 128 with
        // spacing 14 needs 7 * 16 + 28 = 140 for 7 columns, which is too wide, so 6 columns (124)
        // are used.
        while (screenWidth - invadersPerRow * (14 + columnGap) - invaderSpacing * shiftStep < 0) {
            invadersPerRow--;
        }
        // The formation always has 5 rows of invadersPerRow sprites.
        invaders = new Sprite[invadersPerRow * 5];
        invaderKind = new byte[invadersPerRow * 5];
        invaderFrame = new byte[invadersPerRow * 5];
        // Centres the formation, then shifts it left by half its travel room. Example: width 128
        // with 6 columns gives (128 - 96) / 2 - 14 = 2.
        formationLeft = (screenWidth - invadersPerRow * (14 + columnGap)) / 2 - invaderSpacing * shiftStep / 2;
        topHitImage = resources.loadImage("/canhit.png");
        rowStep = 8;
        // shrink the formation until it fits above the shields
        while (groundLineY - formationRows * rowStep - (24 + 2 * rowStep) - (40 + 4 * rowGap) < 18) {
            // When this test fails, one pixel of row gap is removed per pass instead; the loop
            // ends when the space above the formation reaches 18 pixels or rowGap reaches 1.
            if (groundLineY - (formationRows - 1) * rowStep - (40 + 4 * rowGap) + (40 + 4 * rowGap) + 4 * rowStep <= groundLineY - 8 - 16 - 2 * rowStep) {
                formationRows--;
                continue;
            }
            if (rowGap - 1 <= 0) {
                break;
            }
            rowGap--;
        }
        // Formation top leaves room below for the drops, the shields and the ship. Example: ground
        // 199, 7 rows, step 8, gap 8 gives 199 - 56 - 40 - 72 = 31.
        formationTop = groundLineY - formationRows * rowStep - (24 + 2 * rowStep) - (40 + 4 * rowGap);
        // Screens still too short get a compact layout: 1-pixel gaps, a drop of 4 (or 1 below 128
        // pixels), and stepThreshold 5 so drops return to 8 pixels further down.
        if (groundLineY - formationRows * rowStep - (24 + 2 * rowStep) - (40 + 4 * rowGap) < 18) {
            rowGap = 1;
            if (screenHeight >= 128) {
                rowStep = 4;
            } else {
                rowStep = 1;
            }
            stepThreshold = 5;
            formationTop = groundLineY - formationRows * rowStep - 40 - (40 + 4 * rowGap);
        }
        // Kept so startWave can undo the larger drop that advanceFormation may switch to.
        defaultRowStep = rowStep;
        explosionSheet = resources.loadImage("/inve.png");
        // Explosion sheet with six frames stacked vertically; drawInvaderExplosion picks the frame
        // by the colour band at the hit.
        explosionSprite = new Sprite(explosionSheet, explosionSheet.getWidth(), explosionSheet.getHeight() / 6);
        shotImage = resources.loadImage("/shot.png");
        if (shotImage != null) shotSprite = new Sprite(shotImage, 3, 7);
        explosionImage = resources.loadImage("/invse.png");
        hitImage = resources.loadImage("/hitshote.png");
        // Mask byte counts follow the crater image heights. resetShields sets rows 0 to 7 and 0 to
        // 8, so these images must be at least 8 and 9 pixels tall.
        if (invaderBombImage != null) invaderShieldMask = new byte[invaderBombImage.getHeight()];
        if (ship != null) {
            // Centres the ship 14 pixels right of formationLeft at its leftmost position, with the
            // same margin on the right.
            shipMinX = formationLeft + 14 - ship.frameWidth / 2;
            shipMaxX = screenWidth - ship.frameWidth - shipMinX;
            // The ship stands 8 pixels above the ground line.
            shipY = groundLineY - ship.frameHeight - 8;
        }
        shipShotImage = resources.loadImage("/canshot.png");
        // The player's shot sheet has six frames side by side, one per colour band.
        if (shipShotImage != null) shipShot = new Sprite(shipShotImage, shipShotImage.getWidth() / 6, shipShotImage.getHeight());
        if (shieldImage != null) shieldMask = new byte[shieldImage.getHeight()];
        // Shield count grows with width: 2 below 120, 3 below 176, 4 below 240, otherwise 5.
        if (screenWidth < 120) {
            gridColumns = 2;
        } else if (screenWidth < 176) {
            gridColumns = 3;
        } else if (screenWidth < 240) {
            gridColumns = 4;
        } else {
            gridColumns = 5;
        }
        bytesPerRow = 3;
        // The first shield starts one pixel right of the ship's leftmost centre, and the free
        // width is shared between the gaps. Example: width 176, gridLeft 20 and 4 shields give 22
        // + (176 - 40 - 88) / 3 = 38.
        if (ship != null) gridLeft = shipMinX + ship.frameWidth / 2 + 1;
        gridSpacing = 22 + (screenWidth - 2 * gridLeft - 22 * gridColumns) / (gridColumns - 1);
        gridRows = 16;
        // Shields end 8 pixels above the ship's top.
        if (ship != null) gridTop = shipY - gridRows - 8;
        // Example: 4 shields * 16 rows * 3 bytes = 192 bytes.
        shieldGrid = new byte[gridColumns * (gridRows * bytesPerRow)];
        if (ufo != null) {
            // The UFO flies just above the formation, or at y 16 when that leaves too little room.
            if (formationTop - 16 < ufo.frameHeight) {
                ufoY = 16;
            } else {
                ufoY = formationTop - ufo.frameHeight;
            }
        }
        // Record layout: one flag byte, then an int score when the flag is non-zero, as finishGame
        // writes it. No record or a read failure leaves highScore at 0.
        byte[] record = ResourceUtil.loadRecord("highscore");
        // Starts as two spaces plus 00000, matching what formatScore produces for 0.
        scoreText = new StringBuffer(7).append(" ").append(" ").append(0).append(0).append(0).append(0).append(0);
        if (record != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                if (dataStream.readByte() != 0) highScore = dataStream.readInt();
            } catch (Exception ignored) {
            }
        }
        app.setProgress(80, "[init Sound]");
        // Each loader runs at most once and only in its own sound mode, music in mode 0 and move
        // sounds in mode 1.
        loadMusicTrack();
        loadInvaderSounds();
        hiScoreText = new StringBuffer();
        formatHighScore();
        // A stored score also becomes the session best and the title high-score text.
        if (highScore != 0) {
            hudText[1] = hiScoreText.toString();
            sessionHighScore = highScore;
        }
        // Builds the attract wave so the formation arrays and shields are ready before the first
        // frame.
        startWave(-1);
        pauseBriefly();
        app.setProgress(100, "");
    }

    /**
     * In monochrome only the crater, shield and ship images are loaded here. The ship sheet has
     * six frames and a hit box inset 3 pixels on each side and 2 from the top; the UFO sheet has
     * four frames.
     */
    public static void loadTitleImages() {
        if (monochrome == 0) {
            titleImage = resources.loadImage("/title.png");
            logoImage = resources.loadImage("/taito.png");
            invaderBombImage = resources.loadImage("/invbeb.png");
            bombImage = resources.loadImage("/invber.png");
            shieldImage = resources.loadImage("/canbeb.png");
            shieldBrokenImage = resources.loadImage("/canber.png");
            shipImage = resources.loadImage("/can.png");
            ufoImage = resources.loadImage("/ufo.png");
        } else if (monochrome == 1) {
            // monochrome mode loads only what the game cannot run without; the title loads its own
            invaderBombImage = resources.loadImage("/invbeb.png");
            bombImage = resources.loadImage("/invber.png");
            shieldImage = resources.loadImage("/canbeb.png");
            shipImage = resources.loadImage("/can.png");
        }
        if (shipImage != null) {
            ship = new Sprite(shipImage, shipImage.getWidth() / 6, shipImage.getHeight());
            ship.setHitBox(3, 2, ship.frameWidth - 6, ship.frameHeight - 2);
        }
        if (ufoImage != null) ufo = new Sprite(ufoImage, ufoImage.getWidth() / 4, ufoImage.getHeight());
    }

    /**
     * Starts a new game from wave 0 with fresh score and lives; music starts only in mode 0,
     * followed by a 200 ms pause.
     */
    public static void restartGame(int paramInt) {
        pauseBriefly();
        cheatEnabled = 0;
        waveIndex = 0;
        score = 0;
        highScoreChanged = 0;
        formatScore();
        formatHighScore();
        if (ship != null) ship.setSequence(null);
        // The first bonus ship comes at extraShipScore.
        nextBonusScore = extraShipScore;
        if (waveIndex == -1) {
            shipsLeft = 3;
        } else {
            shipsLeft = startingShips;
        }
        startWave(waveIndex);
        loadMusicTrack();
        loadInvaderSounds();
        // Clears any held direction so the ship does not start moving on its own.
        KeyCodes.keyState = 0;
        resetMessageTimer();
        // Of soundMode's values 0 to 2, only 0 passes this test.
        if ((soundMode != 2) && (soundMode != -1) && (soundMode != 1) && (soundPlayer != null)) {
            soundPlayer.playTimes(musicId, 0);
            musicStartTime = System.currentTimeMillis();
            musicPlaying = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }
        }
        renderStep = 1;
        pauseBriefly();
    }

    /**
     * Loads the music once per run, and only in mode 0; musicStarted stays 1 afterwards even if
     * the mode changes.
     */
    private static void loadMusicTrack() {
        if (musicStarted == 1) {
            return;
        }
        if ((soundMode != 2) && (soundMode != -1) && (soundMode != 1)) {
            musicStarted = 1;
            if ((soundPlayer != null) && (soundMode == 0)) musicId = soundPlayer.loadSound("/si.mid");
        }
    }

    /**
     * Loads the six move sounds once per run, and only in mode 1.
     */
    private static void loadInvaderSounds() {
        if (soundsLoaded == 1) {
            return;
        }
        if ((soundMode != 2) && (soundMode == 1)) {
            soundsLoaded = 1;
            if (soundPlayer != null) {
                invaderSoundIds[0] = (byte) soundPlayer.loadSound("/invader_move_1.mid");
                invaderSoundIds[1] = (byte) soundPlayer.loadSound("/invader_move_2.mid");
                invaderSoundIds[2] = (byte) soundPlayer.loadSound("/invader_move_3.mid");
                invaderSoundIds[3] = (byte) soundPlayer.loadSound("/invader_move_4.mid");
                invaderSoundIds[4] = (byte) soundPlayer.loadSound("/invader_move_5.mid");
                invaderSoundIds[5] = (byte) soundPlayer.loadSound("/invader_move_6.mid");
            }
        }
    }

    /**
     * Marks the game paused, parks the UFO frame, sets the volume to 0, and hands the music id
     * (mode 0) or every move-sound id (mode 1) to the player.
     */
    public static void stopSounds() {
        pauseFlag = 1;
        if (ufo != null) ufo.setSequenceIndex(0);
        if (soundPlayer != null) soundPlayer.setVolume(0);
        if ((soundMode != 2) && (soundMode != -1) && (soundMode != 1) && (soundPlayer != null) && (musicPlaying == 1)) {
            musicPlaying = 0;
            soundPlayer.play(musicId);
        }
        if (soundMode == 1) {
            for (int i = 0; i < invaderSoundIds.length; i++) {
                if (soundPlayer != null) soundPlayer.play(invaderSoundIds[i]);
            }
        }
    }

    /**
     * Leaves the pause: resumePending makes the next full repaint restore the scene, the ground is
     * forced to redraw, held keys are dropped and sound restarts.
     */
    public static void resetAfterDeath() {
        resumePending = 1;
        pauseFlag = 0;
        groundDirty = 0;
        KeyCodes.keyState = 0;
        resumeSounds();
        resetMessageTimer();
    }

    /**
     * Restores volume 40. Unless the game is over, it restarts the music in mode 0, or in mode 1
     * the latest move sound; soundIndex > 0 keeps the index from going below 0.
     */
    private static void resumeSounds() {
        if (soundPlayer != null) soundPlayer.setVolume(40);
        if (gameOver == 0) {
            if ((soundMode != 2) && (soundMode != -1) && (soundMode != 1) && (soundPlayer != null)) {
                loadMusicTrack();
                soundPlayer.playTimes(musicId, 0);
                musicStartTime = System.currentTimeMillis();
                musicPlaying = 1;
            }
            if ((soundMode == 1) && (soundIndex > 0)) {
                soundPlayer.playTimes(invaderSoundIds[(soundIndex - 1)], 0);
                musicPlaying = 1;
            }
        }
    }

    /**
     * Resets the formation, shields, ground, shots, UFO and all per-wave flags; wave -1 is the
     * attract wave and also resets reserveCount.
     */
    private static void startWave(int wave) {
        waveIndex = wave;
        if (wave == -1) {
            reserveCount = 0;
            attractActive = 1;
        } else {
            attractActive = 0;
        }
        for (int k = 0; k < 5; k++) {
            for (int m = 0; m < invadersPerRow; m++) {
                int n = k * invadersPerRow + m;
                // Sprites are created once and reused; every invader starts off screen at (-14,
                // -8) until its first move places it.
                if ((invadersImage != null) && (invaders[n] == null)) invaders[n] = new Sprite(invadersImage, 14, 8);
                invaders[n].setPosition(-14, -8);
                invaderFrame[n] = 0;
                // Kind by row matches scoring in checkInvaderHit: top row 30 points, rows 1 and 2
                // 20 points, rows 3 and 4 10 points.
                if (k == 0) {
                    invaderKind[n] = 2;
                } else if ((k != 1) && (k != 2)) {
                    invaderKind[n] = 0;
                } else {
                    invaderKind[n] = 1;
                }
            }
        }
        rowStep = defaultRowStep;
        rowOffset = 0;
        lastRow = 4;
        shiftStep = 2;
        // The formation starts half-way through its travel. Example: spacing 16 and step 2 give
        // formationX 16.
        formationX = invaderSpacing / 2 * shiftStep;
        // Each wave starts one drop lower, capped at four drops. Example: wave 3 with step 8
        // starts 24 pixels lower.
        if (waveIndex == -1) {
            formationY = 0;
        } else if (waveIndex < 5) {
            formationY = waveIndex * rowStep;
        } else {
            formationY = 4 * rowStep;
        }
        shipX = shipMinX;
        ship.setPosition(shipX, shipY);
        ship.setSequence(null);
        invaderCol = 0;
        // Movement begins at the bottom row's first column.
        invaderRow = 4;
        resetShields();
        for (int k = 0; k < groundBits.length; k++) {
            // -1 sets all eight bits, so the ground is whole again.
            groundBits[k] = -1;
        }
        playPrompt = 1;
        for (int k = 0; k < shots.length; k += 6) {
            shots[k] = -1;
        }
        ufoActive = 0;
        if (ufo != null) ufo.setSequenceIndex(0);
        shotsCollided = 0;
        formationActive = 0;
        shipShotActive = 0;
        pauseFlag = 0;
        stepsMoved = 0;
        bonusIndex = 0;
        shipX = shipMinX;
        waveStarted = 0;
        formationDx = shiftStep;
        stepFlag = 0;
        dyingTimer = 0;
        // The UFO waits just past the right edge with its timer at zero.
        ufoX = screenWidth;
        ufoTimer = 0;
        sweepTicks = 0;
        ticksSinceShot = 0;
        nextShotTick = 0;
        soundIndex = 0;
        soundPlayer.setVolume(40);
        pauseBriefly();
        bombActive = 0;
        shipDying = 0;
        gameOver = 0;
        waveDone = 0;
        gameOverDrawn = 0;
        waveCleared = 0;
        stepDown = 0;
        lowerRowsAlive = 0;
        fastWave = 0;
        lastScore = -1;
        shipShotHit = 0;
        ufoHit = 0;
        shotReachedTop = 0;
        shotsCollided = 0;
        shotHitShield = 0;
        // The player's shot rests at the ship's horizontal centre and top edge until fired.
        shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
    }

    /**
     * A repeated state changes nothing; a new one requests a full redraw of that screen.
     */
    public static void setScreenState(int state) {
        if (screenState == state) {
            return;
        }
        screenState = state;
        pendingScreenState = state;
        needsRedraw = 1;
    }

    /**
     * Always returns 0. A forced redraw or the first call clears to black and resets the title: 3
     * lives, the intro step and the repaint request.
     */
    public static int paintScreen(Graphics paramGraphics, boolean redraw) {
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        if ((redraw) || (firstDraw == 1)) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            setScreenState(1);
            firstDraw = 0;
            // Set explicitly because setScreenState does nothing when the state is already 1.
            needsRedraw = 1;
            playPrompt = 0;
            shipsLeft = 3;
            introStep = 0;
            GameApp.repaintNeeded = 0;
        }
        switch (screenState) {
            case 1:
                drawTitleScreen(paramGraphics);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * The full layout runs only when needsRedraw is 1; later calls only blink the start prompt, or
     * play the bottom panel while transitionPending is set.
     */
    private static void drawTitleScreen(Graphics paramGraphics) {
        if (needsRedraw == 1) {
            ResourceUtil.setDrawColor(paramGraphics, 1118244);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            if (titleBackground == null) titleBackground = resources.loadImage("/tbg.png");
            if (titleImage == null) titleImage = resources.loadImage("/title.png");
            if (logoImage == null) logoImage = resources.loadImage("/taito.png");
            // Title near the top at 1/25 of the height, logo above the bottom by 1/20 of the
            // height, and the background centred in the gap between them.
            titleLineY1 = screenHeight / 25;
            titleLineY2 = screenHeight - logoImage.getHeight() - screenHeight / 20;
            bgY = titleLineY1 + titleImage.getHeight() + (titleLineY2 - (titleLineY1 + titleImage.getHeight())) / 2
                    - titleBackground.getHeight() / 2;
            // The prompt sits at the centre of that gap, raised 4 pixels, half a glyph's height.
            titleRowY[9] = titleLineY1 + titleImage.getHeight() + (titleLineY2 - (titleLineY1 + titleImage.getHeight())) / 2 - 4;
            ResourceUtil.drawImage(paramGraphics, titleBackground, 0, bgY, 1);
            ResourceUtil.drawImage(paramGraphics, titleImage, 0, titleLineY1, 1);
            ResourceUtil.drawImage(paramGraphics, logoImage, 0, titleLineY2, 1);
            titleIndex = 0;
            titleFrame = 0;
            textPending = 1;
            // Picks the short prompt when the full one would be wider than the screen at 5 +
            // charScale pixels per character.
            if (LocaleStrings.getText("firestart").length() * (5 + charScale) > screenWidth) {
                hudText[4] = LocaleStrings.getText("firestartshort");
            } else {
                hudText[4] = LocaleStrings.getText("firestart");
            }
            // Draws the prompt once immediately with the white font in the doubled-glyph style,
            // then restores the normal font and fill style.
            fontSprite.setImage(fontWhiteImage, 5, 8);
            shadowPass = 0;
            drawString(paramGraphics, hudText[4], titleRowY[8], titleRowY[9], titleColors[4], 0, false);
            shadowPass = 1;
            fontSprite.setImage(fontImage, 5, 8);
            needsRedraw = 0;
            resetMessageTimer();
            blinkCount = 0;
        }
        // While the bottom panel animation runs, the prompt is not blinked.
        if (transitionPending == 1) {
            if (drawTimedMessage(paramGraphics, 3) == 1) transitionPending = 0;
            return;
        }
        fontSprite.setImage(fontWhiteImage, 5, 8);
        shadowPass = 0;
        // Mode 1 blinks the prompt; drawString keeps its position until 30 toggles have passed.
        drawString(paramGraphics, hudText[4], titleRowY[8], titleRowY[9], titleColors[4], titleModes[4], false);
        fontSprite.setImage(fontImage, 5, 8);
        shadowPass = 1;
    }

    public static void paintIdle(Graphics paramGraphics, boolean redraw) {
    }

    /**
     * Left and right cycle soundMode through the three entries of soundNames with wraparound, e.g.
     * right from 2 goes to 0, on options pages 0 and 2.
     */
    public static void handleOptionsKey(int keyCode) {
        if (KeyCodes.isRight(keyCode)) {
            switch (optionPage) {
                case 0:
                    if (++soundMode >= soundNames.length) soundMode = 0;
                    break;
                case 2:
                    if (++soundMode >= soundNames.length) soundMode = 0;
                    break;
                default:
                    break;
            }
        } else if (KeyCodes.isLeft(keyCode)) {
            switch (optionPage) {
                case 0:
                    if (--soundMode <= -1) soundMode = (byte) (soundNames.length - 1);
                    break;
                case 2:
                    if (--soundMode <= -1) soundMode = (byte) (soundNames.length - 1);
                    break;
                default:
                    break;
            }
        }
        menuRedraw = 1;
    }

    /**
     * Draws text with the 5x8 font at 5 + charScale pixels per character. Mode 0 draws at once and
     * returns 1. Mode 1 blinks every 100 ms and returns 1 after 30 toggles. Mode 2 types one
     * character per call and returns 1 after the last. Other results are 0.
     */
    public static byte drawString(Graphics paramGraphics, String text, int x, int y,
                                  int color, int mode, boolean onGrid) {
        if (textPending == 1) {
            // During a death, text turns to colour 16711680 unless the game is in monochrome or
            // GameApp.screenState is 11.
            if (shipDying == 1) {
                if ((GameApp.screenState != 11) && (monochrome == 0)) color = 16711680;
            }
            // On the grid, -1 centres, -2 right- or bottom-aligns, -3 uses the grid edge, and
            // other values are column or row numbers. Example: 10 characters centred at width 176
            // with advance 7 start at x 53.
            if (onGrid) {
                if (x == -1) {
                    textX = ((screenWidth - text.length() * charAdvance) / 2);
                } else if (x == -2) {
                    textX = ((20 - text.length()) * charAdvance + marginX);
                } else if (x == -3) {
                    textX = marginX;
                } else {
                    textX = (x * charAdvance + marginX);
                }
                if (y == -2) {
                    textY = (marginY + 40 * rowHeight - 8);
                } else if (y == -1) {
                    // Grid y -1 is fixed at 16 pixels below the grid's top margin, not the screen
                    // middle.
                    textY = (marginY + 20 - 4);
                } else if (y == -3) {
                    textY = marginY;
                } else {
                    textY = (y * rowHeight + marginY);
                }
            } else {
                if (x == -1) {
                    // Off the grid, x and y are pixels, -1 centres and -2 aligns to the right or
                    // bottom edge. Example: 9 characters at 7 pixels on a 176-wide screen start at
                    // x 56.
                    textX = ((screenWidth - text.length() * (5 + charScale)) / 2);
                } else if (x == -2) {
                    textX = (screenWidth - text.length() * (5 + charScale));
                } else if (x == -3) {
                    textX = 0;
                } else {
                    textX = x;
                }
                if (y == -2) {
                    textY = (screenHeight - 8);
                } else if (y == -1) {
                    textY = (screenHeight / 2 - 4);
                } else if (y == -3) {
                    textY = 0;
                } else {
                    textY = y;
                }
            }
            charIndex = 0;
            textPending = 0;
        }
        // Monochrome forces white unless menuRedraw is set.
        if ((monochrome == 0) || (menuRedraw == 1)) {
            ResourceUtil.setDrawColor(paramGraphics, color);
        } else {
            ResourceUtil.setDrawColor(paramGraphics, 16777215);
        }
        switch (mode) {
            case 0:
                for (int n = 0; n < text.length(); n++) {
                    if (shadowPass == 1) {
                        fillArea(paramGraphics, textX + n * (5 + charScale), textY, 5, 8);
                    }
                    // Codes of 128 and above are looked up in fontMap, and an unmatched code
                    // leaves the previous frame. Others use frame code - 32, e.g. 'A' (65) uses
                    // frame 33.
                    if ((short) text.charAt(n) >= 128) {
                        for (int i = 0; i < fontMap.length; i += 2) {
                            if ((fontMap[i] == (short) text.charAt(n)) && (fontSprite != null))
                                fontSprite.setSequenceIndex(fontMap[(i + 1)]);
                        }
                    } else if (fontSprite != null) fontSprite.setSequenceIndex((byte) text.charAt(n) - 32);
                    if (fontSprite != null) {
                        fontSprite.setPosition(textX + n * (5 + charScale), textY);
                        fontSprite.paint(paramGraphics);
                        // In the doubled-glyph style the second copy one pixel right thickens each
                        // character.
                        if (shadowPass == 0) {
                            fontSprite.setPosition(textX + n * (5 + charScale) + 1, textY);
                            fontSprite.paint(paramGraphics);
                        }
                    }
                }
                textPending = 1;
                return 1;
            case 1:
                if (blinkTime < System.currentTimeMillis()) {
                    // Each toggle either erases the text box, restoring the title background when
                    // the title is showing, or draws the text again.
                    switch (blinkPhase ^= 1) {
                        case 0:
                            ResourceUtil.setDrawColor(paramGraphics, 0);
                            fillArea(paramGraphics, textX, textY, text.length() * (5 + charScale), 8);
                            if ((GameApp.screenState == 3) && (screenState == 1)) {
                                paramGraphics.setClip(textX, textY, text.length() * (5 + charScale), 8);
                                ResourceUtil.drawImage(paramGraphics, titleBackground, 0, bgY, 1);
                                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            break;
                        case 1:
                            if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, color);
                            else
                                ResourceUtil.setDrawColor(paramGraphics, 16777215);
                            for (int i = 0; i < text.length(); i++) {
                                if (shadowPass == 1)
                                    fillArea(paramGraphics, textX + i * (5 + charScale), textY, 5, 8);
                                if ((short) text.charAt(i) >= 128) {
                                    for (int j = 0; j < fontMap.length; j += 2) {
                                        if (fontMap[j] == (short) text.charAt(i)) {
                                            fontSprite.setSequenceIndex(fontMap[(j + 1)]);
                                        }
                                    }
                                } else if (fontSprite != null)
                                    fontSprite.setSequenceIndex((byte) text.charAt(i) - 32);
                                if (fontSprite != null) {
                                    fontSprite.setPosition(textX + i * (5 + charScale), textY);
                                    fontSprite.paint(paramGraphics);
                                    if (shadowPass == 0) {
                                        fontSprite.setPosition(textX + i * (5 + charScale) + 1, textY);
                                        fontSprite.paint(paramGraphics);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    blinkTime = System.currentTimeMillis() + 100L;
                    blinkCount += 1;
                }
                // 30 toggles of 100 ms, about 3 seconds, end the blink and free the position for
                // the next string.
                if (blinkCount == 30) {
                    blinkCount = 0;
                    textPending = 1;
                    return 1;
                }
                return 0;
            case 2:
                if (charTime < System.currentTimeMillis()) {
                    if (charIndex < text.length()) {
                        if (shadowPass == 1) {
                            fillArea(paramGraphics, textX + charIndex * (5 + charScale), textY, 5, 8);
                        }
                        if ((short) text.charAt(charIndex) >= 128) {
                            for (int n = 0; n < fontMap.length; n += 2) {
                                if ((fontMap[n] == (short) text.charAt(charIndex)) && (fontSprite != null))
                                    fontSprite.setSequenceIndex(fontMap[(n + 1)]);
                            }
                        } else if (fontSprite != null)
                            fontSprite.setSequenceIndex((byte) text.charAt(charIndex) - 32);
                        if (fontSprite != null) {
                            fontSprite.setPosition(textX + charIndex * (5 + charScale), textY);
                            fontSprite.paint(paramGraphics);
                        }
                        charIndex++;
                        // The next character is drawn as soon as the clock has moved past this
                        // time, so typing advances on nearly every call.
                        charTime = System.currentTimeMillis();
                        return 0;
                    }
                    textPending = 1;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Example: rowHeight 5 and marginY 4 put grid row 24 at y 124.
     */
    private static int rowToY(int row) {
        return row * rowHeight + marginY;
    }

    private static int columnToX(int column) {
        return column * charAdvance + marginX;
    }

    /**
     * Shifts the key into the history, then compares the tail of the history with each sequence in
     * cheatCodes. A full match of either sets cheatEnabled, and the second also sets cheatActive;
     * the key code is narrowed to a byte.
     */
    private static void recordKey(int keyCode) {
        int i;
        for (i = 0; i < inputHistory.length - 1; i++) {
            inputHistory[i] = inputHistory[(i + 1)];
        }
        inputHistory[i] = (byte) keyCode;
        for (int c = 0; c < cheatCodes.length; c++) {
            int j;
            // j counts matching positions from the start of the sequence; a 9-key sequence is
            // compared with history slots 2 to 10.
            for (j = 0; (j < cheatCodes[c].length) && (cheatCodes[c][j] ==
                    inputHistory[(inputHistory.length - cheatCodes[c].length + j)]); j++) {
            }
            if (j == cheatCodes[c].length) {
                switch (c) {
                    case 1:
                        cheatActive = 1;
                        break;
                    default:
                        break;
                }
                cheatEnabled = 1;
            }
        }
    }

    /**
     * Every key is recorded; fire or up shoots only during active play, when the ship is alive,
     * the game is running and not paused.
     */
    public static void handleKey(int keyCode) {
        recordKey(keyCode);
        if ((formationActive != 0) && (shipDying != 1) && (gameOver != 1) && (pauseFlag != 1)) {
            if (!KeyCodes.isFire(keyCode) && !KeyCodes.isUp(keyCode)) {
                return;
            }
            fireShipShot();
        }
    }

    /**
     * Each argument of -1 means random or automatic. Fire is rate-limited by ticksSinceShot, and
     * the call is ignored before the formation is active or while it has just dropped.
     */
    private static void fireInvaderShot(int shotType, int column, int row, int targetRow) {
        if ((formationActive == 0) || (stepDown == 1)) {
            return;
        }
        int k = 0;
        if (ticksSinceShot > nextShotTick) {
            int i;
            if (shotType != -1) {
                i = shotType;
            } else {
                // Picks type 0, 1 or 2, drawing two random bits and retrying on 3.
                do {
                    i = random.nextInt() & 0x3;
                }
                while (i == 3);
            }
            int j;
            if (column != -1) {
                j = column;
            } else if (attractActive == 1) {
                j = column;
            } else {
                // Draws four random bits and retries until the value is a valid column, e.g. 0 to
                // 10 with 11 columns.
                do {
                    j = random.nextInt() & 0xF;
                }
                while ((j >= invadersPerRow) || (j < 0));
            }
            if (row == -1) {
                // Starts at the column's bottom-row index, 4 * invadersPerRow + j, and steps up a
                // row at a time to the lowest living invader; an empty column returns without
                // resetting the fire timer.
                for (int m = invaders.length - (invadersPerRow - j); m >= 0; m -= invadersPerRow) {
                    if (invaders[m] != null) {
                        k = invaders[m].getY();
                        break;
                    }
                }
                if (k == 0) return;
            } else {
                k = row;
            }
            int m = 0;
            // Uses the first free slot; with all three in use the shot is dropped but the timer
            // below still restarts.
            while (m < shots.length) {
                if (shots[m] != -1) {
                    m += 6;
                    continue;
                }
                shots[m] = i;
                if ((column != -1) && (attractActive == 0))
                    shots[(m + 1)] = (marginX + j * charAdvance + (charAdvance - 3) / 2);
                else {
                    // Automatic shots start from the column's position in the formation:
                    // formationX + j * 16 + formationLeft + 8 with a 2-pixel gap.
                    shots[(m + 1)] = (formationX + j * (14 + columnGap) + formationLeft + (14 + columnGap) / 2);
                }
                if (row != -1) {
                    shots[(m + 2)] = (marginY + k * rowHeight);
                } else {
                    shots[(m + 2)] = k;
                }
                // -1 lets the shot fall until it hits something; another value stops it at that
                // grid row's pixel y.
                if (targetRow != -1) targetRow = marginY + targetRow * rowHeight;
                shots[(m + 3)] = targetRow;
                shots[(m + 4)] = 0;
                shots[(m + 5)] = 0;
                break;
            }
            // Redraws the delay until it lies in gridRows + 3 to 30, i.e. 19 to 30 frames with 16
            // shield rows.
            do {
                nextShotTick = (random.nextInt() & 0x1F);
            } while ((nextShotTick <= gridRows + 2) || (nextShotTick > 30));
            ticksSinceShot = 0;
        }
    }

    /**
     * Moves each live invader shot 2 pixels down, one pixel at a time, testing in order: its
     * target row, the player's shot, the shields, the ship and the ground. Any hit returns at
     * once, so later slots wait a frame; 1 means a ground or target hit just finished.
     */
    private static byte updateShots(Graphics paramGraphics) {
        if (formationActive == 0) return 0;
        // each shot uses six slots: type, x, y, target y, steps travelled, animation index
        for (int i = 0; i < shots.length; i += 6) {
            int j = shots[i];
            if (j != -1) {
                int k = shots[(i + 1)];
                int m = shots[(i + 2)];
                int n = shots[(i + 3)];
                int i3 = shots[(i + 4)];
                // A shot is neither erased nor painted during its first ten steps, so it stays
                // hidden while it leaves the invader rows.
                if (i3 > 10) {
                    if (directDraw == 1) {
                        ResourceUtil.setDrawColor(paramGraphics, 0);
                        fillArea(paramGraphics, k, m - 2, 3, 7);
                    } else if (m < groundY + 2) {
                        ResourceUtil.setDrawColor(paramGraphics, 0);
                        fillArea(paramGraphics, k, m - 2, 3, 7);
                    } else {
                        paramGraphics.setClip(k, m - 2, 3, 7);
                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // Right after a drop, invaders under the shot are repainted so erasing the shot
                // does not cut into them.
                if (stepDown == 1) {
                    for (int i1 = 0; i1 < invaders.length; i1++) {
                        if ((invaders[i1] != null) && (shotSprite.collidesWith(invaders[i1]))) {
                            invaders[i1].setSequenceIndex(invaderColorCode(i1));
                            invaders[i1].paint(paramGraphics);
                        }
                    }
                }
                shotSprite.setPosition(k, m);
                int i2 = 0;
                // Colour band under the shot picks one of five 27-frame blocks of the shot sheet.
                switch (colorForRow(m)) {
                    case 65280:
                        i2 = 0;
                        break;
                    case 65535:
                        i2 = 0;
                        break;
                    case 16711680:
                        i2 = 3;
                        break;
                    case 16711935:
                        i2 = 2;
                        break;
                    case 16776960:
                        i2 = 1;
                        break;
                    case 16777215:
                        i2 = 4;
                        break;
                    default:
                        break;
                }
                // Frame = type * 9 + band * 27 + table entry. Example: type 1 in band 1 with entry
                // 3 gives frame 39.
                if (j == 0) {
                    shotSprite.setSequenceIndex(j * 9 + i2 * 27 + shotAnim1[shots[(i + 5)]]);
                    if (++shots[(i + 5)] >= shotAnim1.length) shots[(i + 5)] = 0;
                } else if (j == 1) {
                    shotSprite.setSequenceIndex(j * 9 + i2 * 27 + shotAnim2[shots[(i + 5)]]);
                    if (++shots[(i + 5)] >= shotAnim2.length) shots[(i + 5)] = 0;
                } else {
                    shotSprite.setSequenceIndex(j * 9 + i2 * 27 + shotAnim3[shots[(i + 5)]]);
                    if (++shots[(i + 5)] >= shotAnim3.length) shots[(i + 5)] = 0;
                }
                if (i3 > 10) shotSprite.paint(paramGraphics);
                int i4 = m + 2;
                // Walks each of the 2 pixels of this frame so no shield row or ship edge is
                // skipped.
                while (shots[(i + 2)] < i4) {
                    int i5 = shots[(i + 2)];
                    int i6 = shots[(i + 4)];
                    shotSprite.setPosition(k, i5);
                    if (n != -1) {
                        if (i5 >= n) {
                            // The ground-hit flash takes two calls; on the first the shot stays
                            // where it is and is handled again next frame.
                            if (handleGroundHit(paramGraphics, k, n) == 1) {
                                shots[i] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    } else {
                        if (fastWave == 1) {
                            for (int i7 = 0; i7 < invadersPerRow * 5; i7++) {
                                if ((invaders[i7] != null) && (i6 > 9) &&
                                        (shotSprite.collidesWith(invaders[i7]))) {
                                    invaders[i7].setSequenceIndex(invaderColorCode(i7));
                                    invaders[i7].paint(paramGraphics);
                                }
                            }
                        }
                        // After nine steps a shot can cancel the player's shot: both are erased,
                        // the slot is freed and the collision flash is scheduled.
                        if ((shipShotActive == 1) && (i6 > 8) &&
                                (shotSprite.collidesWith(shipShot))) {
                            if (directDraw == 1) {
                                ResourceUtil.setDrawColor(paramGraphics, 0);
                                fillArea(paramGraphics, k, i4 - 2, 3, 7);
                                fillArea(paramGraphics, shipShot.getX(), shipShot.getY(),
                                        shipShot.frameWidth, shipShot.frameHeight);
                            } else if (i4 - 2 >= groundY) {
                                paramGraphics.setClip(k, i4 - 2, 3, 7);
                                ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                                paramGraphics.setClip(shipShot.getX(), shipShot.getY(),
                                        shipShot.frameWidth, shipShot.frameHeight);
                                ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                ResourceUtil.setDrawColor(paramGraphics, 0);
                                fillArea(paramGraphics, k, i4 - 2, 3, 7);
                                fillArea(paramGraphics, shipShot.getX(), shipShot.getY(),
                                        shipShot.frameWidth, shipShot.frameHeight);
                            }
                            shotSprite.setPosition(-10, -10);
                            shots[i] = -1;
                            shotsCollided = 1;
                            return 0;
                        }
                        // Tests the three pixel columns at the shot's bottom edge against the
                        // shields; a hit carves the crater mask and draws a crater centred on that
                        // column.
                        for (int i7 = 0; i7 < 3; i7++) {
                            if (shieldHitUp(k + i7, i5 + 7, paramGraphics) == 1) {
                                if (animPhase == 1) {
                                }
                                hitX = (k + i7 - invaderBombImage.getWidth() / 2);
                                hitY = (i5 + 7 - 4);
                                drawBomb(paramGraphics, hitX, hitY);
                                if (i6 > 8) {
                                    if (directDraw == 1) {
                                        ResourceUtil.setDrawColor(paramGraphics, 0);
                                        fillArea(paramGraphics, k, i4 - 2, 3, 7);
                                    } else if (i4 < groundY + 2) {
                                        ResourceUtil.setDrawColor(paramGraphics, 0);
                                        fillArea(paramGraphics, k, i4 - 2, 3, 7);
                                    } else {
                                        paramGraphics.setClip(k, i4 - 2, 3, 7);
                                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                                shotSprite.setPosition(-10, -10);
                                shots[i] = -1;
                                return 0;
                            }
                        }
                        // The ship is hit only near its row, without the cheat, when it is not
                        // already dying and no invader stands over it.
                        if ((cheatActive == 0) && (i5 >= shipY - 7) &&
                                (shotSprite.collidesWith(ship)) && (shipDying == 0) &&
                                (shipThreatened == 0)) {
                            shipDying = 1;
                            fullRedraw = 1;
                            shotSprite.setPosition(-10, -10);
                            return 0;
                        }
                        // At the ground the flash plays, then the ground pixel right of the shot's
                        // left edge is erased and its bit cleared. Example: pixel 21 clears bit 7
                        // - 5 = 2 of byte 2.
                        if (i5 >= groundLineY - 7) {
                            if (handleGroundHit(paramGraphics, k, i5 - 1) == 1) {
                                if (directDraw == 1) {
                                    ResourceUtil.setDrawColor(paramGraphics, 0);
                                    fillArea(paramGraphics, k + 1, groundLineY, 1, 1);
                                } else {
                                    paramGraphics.setClip(k + 1, groundLineY, 1, 1);
                                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                groundBits[(k + 1) / 8] &= ~(1 << 7 - (k + 1 - (k + 1) / 8 * 8));
                                shotSprite.setPosition(-10, -10);
                                shots[i] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    }
                    // Moves one pixel down and counts the step.
                    shots[(i + 2)]++;
                    shots[(i + 4)]++;
                }
            }
        }
        return 0;
    }

    /**
     * Erases every pixel set in the invader crater mask, whose bit j maps to x + 7 - j; pixels at
     * or below groundY are restored from groundImage.
     */
    private static final void drawInvaderMask(Graphics paramGraphics, int x, int y) {
        for (int i = 0; i < invaderShieldMask.length; i++) {
            for (int j = 0; j < 8; j++) {
                if ((invaderShieldMask[i] >> j & 1) == 1) {
                    if (y >= groundY) {
                        paramGraphics.setClip(x + 8 - j - 1, y + i, 1, 1);
                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    } else {
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                        ResourceUtil.setDrawColor(paramGraphics, 0);
                        fillArea(paramGraphics, x + 8 - j - 1, y + i, 1, 1);
                    }
                }
            }
        }
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Keeps at most one crater on screen: the previous one is covered first and nearby invaders
     * are repainted. A non-negative x then shows a new crater for four frames; drawBomb(-1, -1)
     * only covers the old one.
     */
    private static void drawBomb(Graphics paramGraphics, int x, int y) {
        if (bombActive == 1) {
            bombActive = 0;
            if (directDraw == 1) ResourceUtil.drawImage(paramGraphics, invaderBombImage, lastShieldX, lastShieldY, 0);
            else
                drawInvaderMask(paramGraphics, lastShieldX, lastShieldY);
            drawInvadersAt(paramGraphics);
        }
        if (x >= 0) {
            lastShieldX = x;
            lastShieldY = y;
            bombActive = 1;
            bombTimer = 4;
            ResourceUtil.drawImage(paramGraphics, bombImage, lastShieldX, lastShieldY, 0);
            drawInvadersAt(paramGraphics);
        }
    }

    /**
     * Repaints the ground line pixel by pixel from groundBits, only when groundDirty is 0, then
     * marks it drawn.
     */
    private static void drawGroundBits(Graphics paramGraphics) {
        if (groundDirty == 0) {
            groundDirty = 1;
            for (int i = 0; i < groundBits.length; i++) {
                for (int j = 0; j < 8; j++) {
                    if ((groundBits[i] >> j & 1) == 0) ResourceUtil.setDrawColor(paramGraphics, 0);
                    else if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 16711680);
                    else
                        ResourceUtil.setDrawColor(paramGraphics, 16777215);
                    paramGraphics.drawLine(i * 8 + (7 - j), groundLineY, i * 8 + (7 - j), groundLineY);
                }
            }
        }
    }

    /**
     * Two-call flash: the first draws bombImage at x - charScale and returns 0; the second waits
     * 30 ms, erases an explosion-sized area and returns 1.
     */
    private static byte handleGroundHit(Graphics paramGraphics, int x, int y) {
        switch (groundHitFlip ^= 1) {
            case 0:
                if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 16711680);
                else
                    ResourceUtil.setDrawColor(paramGraphics, 16777215);
                ResourceUtil.drawImage(paramGraphics, bombImage, x - charScale, y, 0);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception ignored) {
                }
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x - charScale, y, explosionImage.getWidth(),
                            explosionImage.getHeight());
                } else {
                    paramGraphics.setClip(x - charScale, y, explosionImage.getWidth(),
                            explosionImage.getHeight());
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Returns 1 at once without a hitImage. Otherwise the first call shows the flash over the band
     * colour, and the second clears it, parks the player's shot and returns 1.
     */
    private static byte drawShotCollisionFlash(Graphics paramGraphics, int x, int y) {
        if (hitImage == null) return (byte) 1;
        switch (bombFlip ^= 1) {
            case 0:
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, colorForRow(y));
                    fillArea(paramGraphics, x, y, hitImage.getWidth(),
                            hitImage.getHeight());
                    ResourceUtil.drawImage(paramGraphics, hitImage, x, y, 0);
                }
                return 0;
            case 1:
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x, y, hitImage.getWidth(),
                            hitImage.getHeight());
                }
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Advances only on odd steps, so each phase lasts two steps. The first erases and draws the
     * explosion frame for the colour band, and the second waits 30 ms, erases and parks the shot.
     */
    private static byte drawInvaderExplosion(Graphics paramGraphics, int x, int y) {
        if (animPhase != 1) return 0;
        switch (explosionFlip ^= 1) {
            case 0:
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                } else if (y >= groundY) {
                    paramGraphics.setClip(x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                }
                // Band to frame: 16711680 gives 0, 16776960 1, 16711935 2, 65535 3, 65280 4,
                // 16777215 5.
                int i = 0;
                switch (colorForRow(y)) {
                    case 65280:
                        i = 4;
                        break;
                    case 65535:
                        i = 3;
                        break;
                    case 16711680:
                        i = 0;
                        break;
                    case 16711935:
                        i = 2;
                        break;
                    case 16776960:
                        i = 1;
                        break;
                    case 16777215:
                        i = 5;
                        break;
                    default:
                        break;
                }
                explosionSprite.setSequenceIndex(i);
                explosionSprite.setPosition(x, y);
                explosionSprite.paint(paramGraphics);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception ignored) {
                }
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                } else if (y >= groundY) {
                    paramGraphics.setClip(x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, x, y, explosionSprite.frameWidth,
                            explosionSprite.frameHeight);
                }
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Same erase as drawInvaderMask but with the mask carved by the ship's shot.
     */
    private static final void drawShieldMask(Graphics paramGraphics, int x, int y) {
        for (int i = 0; i < shieldMask.length; i++) {
            for (int j = 0; j < 8; j++) {
                if ((shieldMask[i] >> j & 1) == 1) {
                    if (y >= groundY) {
                        paramGraphics.setClip(x + 8 - j - 1, y + i, 1, 1);
                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    } else {
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                        ResourceUtil.setDrawColor(paramGraphics, 0);
                        fillArea(paramGraphics, x + 8 - j - 1, y + i, 1, 1);
                    }
                }
            }
        }
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows the broken-shield image on one odd step, then covers it on the next and parks the
     * shot, returning 1.
     */
    private static byte drawShieldFlash(Graphics paramGraphics, int x, int y) {
        if (animPhase != 1) return 0;
        switch (shieldFlip ^= 1) {
            case 0:
                if (shieldBrokenImage != null)
                    ResourceUtil.drawImage(paramGraphics, shieldBrokenImage, x, y, 0);
                return 0;
            case 1:
                if (directDraw == 1) {
                    if (shieldImage != null)
                        ResourceUtil.drawImage(paramGraphics, shieldImage, x, y, 0);
                } else {
                    drawShieldMask(paramGraphics, x, y);
                }
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Flash where the shot reaches the UFO line: the first phase draws topHitImage over the band
     * colour, the second clears it and parks the shot.
     */
    private static byte drawTopHitFlash(Graphics paramGraphics, int x, int y) {
        if (animPhase != 1) return 0;
        switch (hitFlip ^= 1) {
            case 0:
                ResourceUtil.setDrawColor(paramGraphics, colorForRow(y));
                fillArea(paramGraphics, x - charScale, y, topHitImage.getWidth(),
                        topHitImage.getHeight());
                ResourceUtil.drawImage(paramGraphics, topHitImage, x - charScale, y, 0);
                return 0;
            case 1:
                ResourceUtil.setDrawColor(paramGraphics, 0);
                fillArea(paramGraphics, x - charScale, y, topHitImage.getWidth(),
                        topHitImage.getHeight());
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Repaints invaders whose 14-pixel span covers hitX and whose bottom is at or below hitY.
     */
    private static void drawInvadersAt(Graphics paramGraphics) {
        for (int i = 0; i < invaders.length; i++) {
            if ((invaders[i] != null) && (invaders[i].getY() + 8 >= hitY) && (invaders[i].getX() <= hitX) &&
                    (invaders[i].getX() + 14 >= hitX)) {
                invaders[i].setSequenceIndex(invaderColorCode(i));
                invaders[i].paint(paramGraphics);
            }
        }
    }

    /**
     * keyState bit 0x8 moves left and 0x10 right, one pixel per frame within the ship's bounds;
     * reaching either bound clears keyState, so a held direction stops there.
     */
    public static void updateShipPosition() {
        if ((formationActive != 0) && (shipDying != 1) && (gameOver != 1) && (pauseFlag != 1) && (attractActive != 1)) {
            if ((KeyCodes.keyState & 0x8) != 0) {
                if (shipSpeed < 1) shipSpeed += 1;
                if (shipX - shipSpeed > shipMinX - 1) shipX -= shipSpeed;
            } else if ((KeyCodes.keyState & 0x10) != 0) {
                if (shipSpeed < 1) shipSpeed += 1;
                if (shipX + shipSpeed < shipMaxX + 1) shipX += shipSpeed;
            } else {
                shipSpeed = 0;
            }
            if ((shipX == shipMinX) || (shipX == shipMaxX)) {
                KeyCodes.keyState = 0;
            }
        }
    }

    /**
     * Real scores show only in GameApp state 5 outside attract mode; other states show zeros. "1"
     * is right-aligned after "CREDIT  ", so it lands on that label's trailing space.
     */
    private static byte drawScoreBar(Graphics paramGraphics) {
        textPending = 1;
        drawString(paramGraphics, "SCORE (1)", -3, 0, 65535, 0, false);
        drawString(paramGraphics, "HI-SCORE", -2, 0, 255, 0, false);
        if ((GameApp.screenState == 5) && (attractActive == 0)) {
            drawString(paramGraphics, hiScoreText + " ", -2, 8,
                    255, 0, false);
            drawString(paramGraphics, scoreText.toString(), -3, 8, 16777215, 0, false);
        } else {
            drawString(paramGraphics, "00000 ", -2, 8, 255, 0, false);
            drawString(paramGraphics, "  00000", -3, 8, 16777215, 0, false);
        }
        if ((playPrompt == 1) && (attractActive == 0))
            drawString(paramGraphics, "PLAY PLAYER (1)", -1, -1, 65280, 0, false);
        drawString(paramGraphics, "CREDIT  ", -2, -2, 16711935, 0, false);
        drawString(paramGraphics, "1", -2, -2, 65535, 0, false);

        drawHud(paramGraphics);

        return 0;
    }

    /**
     * The lives number goes at the bottom left and up to startingShips + 2 icon slots follow it,
     * stopping at mid-screen. Slots below shipsLeft - 1 get an icon and the rest are cleared. The
     * ship sprite's position and sequence are restored afterwards.
     */
    private static void drawHud(Graphics paramGraphics) {
        int i = 0;
        int j = 0;
        short[] sequence = null;
        if (ship != null) {
            i = ship.getX();
            j = ship.getY();
            sequence = ship.getSequence();
            ship.setSequenceData(null);
        }
        drawString(paramGraphics, String.valueOf(shipsLeft), -3, -2, 65535, 0,
                false);
        if (shipDying == 1) {
            if (ship != null) ship.setSequenceIndex(2);
        } else {
            if (ship != null) ship.setSequenceIndex(0);
        }
        for (int m = 0; m < startingShips - 1 + 3 &&
                (ship == null || 3 * (5 + charScale) + m * ship.frameWidth <= screenWidth / 2); m++) {
            if (m < shipsLeft - 1) {
                if (ship != null) {
                    ship.setPosition(3 * (5 + charScale) + m * ship.frameWidth, groundLineY + 1);
                    ship.paint(paramGraphics);
                }
            } else {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                if (ship != null)
                    fillArea(paramGraphics, 3 * (5 + charScale) + m * ship.frameWidth, groundLineY + 1,
                            ship.frameWidth, ship.frameHeight);
            }
        }
        if (ship != null) {
            if (sequence != null) ship.setSequenceData(sequence);
            ship.setPosition(i, j);
        }
    }

    /**
     * Erases the centred prompt row, then repaints the ground and every shield, which that strip
     * may have covered.
     */
    private static void clearPrompt(Graphics paramGraphics) {
        ResourceUtil.setDrawColor(paramGraphics, 0);
        fillArea(paramGraphics, 0, screenHeight / 2 - 4, screenWidth, 8);
        groundDirty = 0;
        drawGroundBits(paramGraphics);
        drawShields(paramGraphics, -1);
    }

    /**
     * With -1 every pixel of every shield is painted, intact or erased. With a shield index only
     * that shield's erased pixels are cleared.
     */
    private static void drawShields(Graphics paramGraphics, int shield) {
        int j = 0;
        int n;
        int m;
        if (shield != -1) {
            m = shield * (bytesPerRow * gridRows);
            n = m + bytesPerRow * gridRows;
        } else {
            m = 0;
            n = shieldGrid.length;
        }
        for (; m < n; m++) {
            // Shield index is the byte index divided by 48 (3 bytes * 16 rows); j tracks the row
            // and wraps after gridRows.
            int i = gridLeft + m / (bytesPerRow * gridRows) * gridSpacing;
            int k = gridTop + j;
            int i2 = 7;
            int i3 = 0;
            // 22 pixels use two whole bytes and six bits of the third; m moves on inside the row,
            // and the outer m++ starts the next row.
            while (i3 < 22) {
                if (i2 == -1) {
                    i2 = 7;
                    m++;
                }
                if (shield == -1) {
                    if (directDraw == 1) {
                        if ((shieldGrid[m] >> i2 & 1) == 0) ResourceUtil.setDrawColor(paramGraphics, 0);
                        else if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 16711680);
                        else
                            ResourceUtil.setDrawColor(paramGraphics, 16777215);
                        paramGraphics.drawLine(i + i3, k, i + i3, k);
                    } else if ((shieldGrid[m] >> i2 & 1) == 0) {
                        if (k >= groundY) {
                            paramGraphics.setClip(i + i3, k, 1, 1);
                            ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                        } else {
                            ResourceUtil.setDrawColor(paramGraphics, 0);
                            paramGraphics.drawLine(i + i3, k, i + i3, k);
                        }
                    } else {
                        ResourceUtil.setDrawColor(paramGraphics, 16711680);
                        paramGraphics.drawLine(i + i3, k, i + i3, k);
                    }
                } else if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    if ((shieldGrid[m] >> i2 & 1) == 0) paramGraphics.drawLine(i + i3, k, i + i3, k);
                } else if (k >= groundY) {
                    paramGraphics.setClip(i + i3, k, 1, 1);
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                } else {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    if ((shieldGrid[m] >> i2 & 1) == 0) paramGraphics.drawLine(i + i3, k, i + i3, k);
                }
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                i3++;
                i2--;
            }
            j++;
            if (j >= gridRows) j = 0;
        }
    }

    /**
     * Sets every shield bit, rounds the four top rows by clearing 4, 3, 2 and 1 pixels at each
     * end, and cuts an arch into the four bottom rows. The arch covers pixels 7 to 13 on the first
     * of those rows and widens to 4 to 16 on the last.
     */
    private static void resetShields() {
        int j = 4;
        for (int i = 0; i < shieldGrid.length; i++) {
            shieldGrid[i] = -1;
        }
        for (int k = 0; k < gridColumns; k++) {
            int n = 0;
            int i1 = 7;
            for (int m = 0; m < 4; m++) {
                int i2 = 0;
                while (i2 < 22) {
                    // cut the rounded top corners and the arch at the bottom of each shield
                    if ((i2 < j) || (i2 >= 22 - j)) {
                        shieldGrid[(n + k * (gridRows * bytesPerRow))] &= ~(1 << i1);
                    }
                    if ((i2 > 4 + j - 2) && (i2 < 22 - (4 + j))) {
                        // Bottom rows start 36 bytes (12 rows * 3) into each shield, plus the
                        // running byte index n.
                        shieldGrid[(n + (gridRows * bytesPerRow - 4 * bytesPerRow) + k * (gridRows * bytesPerRow))] &= ~(1 << i1);
                    }
                    if (i1 == 0) {
                        i1 = 8;
                        n++;
                    }
                    i2++;
                    i1--;
                }
                // After 22 pixels the bit cursor restarts and n skips the rest of the row's third
                // byte.
                i1 = 7;
                j--;
                n++;
            }
            j = 4;
        }
        // Fixed crater shapes, one byte per row with the high bit leftmost; OR-ing sets the same
        // bits on every wave, so repeated calls leave the masks unchanged.
        invaderShieldMask[0] |= 0x20;
        invaderShieldMask[1] |= 0x80;
        invaderShieldMask[1] |= 0x8;
        invaderShieldMask[2] |= 0x20;
        invaderShieldMask[2] |= 0x10;
        invaderShieldMask[2] |= 0x4;
        invaderShieldMask[3] |= 0x40;
        invaderShieldMask[3] |= 0x20;
        invaderShieldMask[3] |= 0x10;
        invaderShieldMask[3] |= 0x8;
        invaderShieldMask[4] |= 0x80;
        invaderShieldMask[4] |= 0x20;
        invaderShieldMask[4] |= 0x10;
        invaderShieldMask[4] |= 0x8;
        invaderShieldMask[5] |= 0x40;
        invaderShieldMask[5] |= 0x20;
        invaderShieldMask[5] |= 0x10;
        invaderShieldMask[5] |= 0x8;
        invaderShieldMask[5] |= 0x4;
        invaderShieldMask[6] |= 0x80;
        invaderShieldMask[6] |= 0x20;
        invaderShieldMask[6] |= 0x10;
        invaderShieldMask[6] |= 0x8;
        invaderShieldMask[7] |= 0x40;
        invaderShieldMask[7] |= 0x10;
        invaderShieldMask[7] |= 0x4;
        shieldMask[0] |= 0x80;
        shieldMask[0] |= 0x8;
        shieldMask[0] |= 0x1;
        shieldMask[1] |= 0x20;
        shieldMask[1] |= 0x2;
        shieldMask[2] |= 0x40;
        shieldMask[2] |= 0x20;
        shieldMask[2] |= 0x10;
        shieldMask[2] |= 0x8;
        shieldMask[2] |= 0x4;
        shieldMask[2] |= 0x2;
        shieldMask[3] = -1;
        shieldMask[4] = -1;
        shieldMask[5] = -1;
        shieldMask[6] |= 0x40;
        shieldMask[6] |= 0x20;
        shieldMask[6] |= 0x10;
        shieldMask[6] |= 0x8;
        shieldMask[6] |= 0x4;
        shieldMask[6] |= 0x2;
        shieldMask[7] |= 0x20;
        shieldMask[7] |= 0x4;
        shieldMask[8] |= 0x80;
        shieldMask[8] |= 0x10;
        shieldMask[8] |= 0x1;
    }

    /**
     * As an invader enters the shield rows, clears whole shield bytes above its bottom edge. Its
     * left edge, middle and right edge are tested; each point inside a shield clears its byte and
     * every byte to its right. Example: offset 10 clears bytes 1 and 2 of each row.
     */
    private static void clearShieldColumns(int invader) {
        // Rows of the shield from its top to the invader's bottom edge.
        int i1 = invaders[invader].getY() + 8 - gridTop;
        for (int i = 0; i < gridColumns; i++) {
            int j = gridLeft + i * gridSpacing;
            for (int k = 0; k <= 14; k += 7) {
                if ((invaders[invader].getX() + k >= j) && (invaders[invader].getX() + k <= j + 22)) {
                    for (int n = 1; n <= bytesPerRow; n++) {
                        if (invaders[invader].getX() + k - j < n * 8) {
                            for (int i2 = n - 1; i2 < i1 * bytesPerRow + (n - 1); i2 += bytesPerRow) {
                                shieldGrid[(i2 + i * (bytesPerRow * gridRows))] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a falling invader shot's pixel against the shield bits. A set bit carves the invader
     * crater with its top 4 rows above the hit and returns 1.
     */
    private static byte shieldHitUp(int x, int y, Graphics paramGraphics) {
        int j = 0;
        int k = 0;
        int m = 0;
        if ((y >= gridTop) && (y <= gridTop + gridRows - 1)) {
            int i;
            for (i = 0; i < gridColumns; i++) {
                if ((x <= gridLeft + i * gridSpacing + 22) && (x >= gridLeft + i * gridSpacing)) {
                    j = x - (gridLeft + i * gridSpacing);
                    k = i * (bytesPerRow * gridRows);
                    m = 1;
                    break;
                }
            }
            if (m == 0) return 0;
            // An x exactly at the right edge is read as pixel 21, the last one.
            if (j == 22) j--;
            int n = k + (y - gridTop) * bytesPerRow;
            // Bit for pixel j: byte j / 8, bit 7 - j % 8. Example: pixel 10 is byte 1, bit 5.
            if ((shieldGrid[(n + j / 8)] >> 7 - (j - j / 8 * 8) & 0x1) == 1) {
                carveInvaderMask(n - 4 * bytesPerRow, j, i + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same test for the rising ship shot, with x limited to pixels 0 to 21, carving the ship-shot
     * mask from 5 rows above the hit.
     */
    private static byte shieldHitDown(int x, int y, Graphics paramGraphics) {
        int j = 0;
        int k = 0;
        int m = 0;
        if ((y >= gridTop) && (y <= gridTop + gridRows - 1)) {
            int i;
            for (i = 0; i < gridColumns; i++) {
                if ((x <= gridLeft + i * gridSpacing + 22 - 1) && (x >= gridLeft + i * gridSpacing)) {
                    j = x - (gridLeft + i * gridSpacing);
                    k = i * (bytesPerRow * gridRows);
                    m = 1;
                    break;
                }
            }
            if (m == 0) return 0;
            if (j == 22) j--;
            int n = k + (y - gridTop) * bytesPerRow;
            if ((shieldGrid[(n + j / 8)] >> 7 - (j - j / 8 * 8) & 0x1) == 1) {
                carveShieldMask(n - 5 * bytesPerRow, j, i + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Centres the mask on x and clears shield bits under its set bits, row by row. The bounds test
     * keeps writes inside the given 1-based shield, so rows above or below it are skipped.
     * Example: x 10 with an 8-wide image puts the mask on pixels 6 to 13.
     */
    private static void carveInvaderMask(int gridIndex, int x, int shield) {
        if (invaderBombImage != null) {
            x -= invaderBombImage.getWidth() / 2;
        }
        int i = 0;
        int j = 7;
        // A mask hanging off the left edge starts at a lower bit, so its off-shield columns are
        // skipped.
        if (x < 0) j += x;
        for (int k = 0; k < invaderShieldMask.length; k++) {
            for (int m = 0; m < 22; m++) {
                if ((gridIndex >= (shield - 1) * (bytesPerRow * gridRows)) &&
                        (gridIndex < shield * (bytesPerRow * gridRows))) {
                    if ((m >= x) && (m < x + 8)) {
                        if ((invaderShieldMask[k] >> j & 0x1) == 1) {
                            shieldGrid[gridIndex] &= ~(1 << 7 - i);
                        }
                        j--;
                    }
                    if (j == -1) j = 7;
                }
                if (++i == 8) {
                    gridIndex++;
                    i = 0;
                }
            }
            i = 0;
            j = 7;
            if (x < 0) j += x;
            gridIndex++;
        }
    }

    /**
     * Ship-shot version of carveInvaderMask, using shieldMask and shieldImage's width.
     */
    private static void carveShieldMask(int gridIndex, int x, int shield) {
        if (shieldImage != null) {
            x -= shieldImage.getWidth() / 2;
        }
        int i = 0;
        int j = 7;
        if (x < 0) j += x;
        for (int k = 0; k < shieldMask.length; k++) {
            for (int m = 0; m < 22; m++) {
                if ((gridIndex >= (shield - 1) * (bytesPerRow * gridRows)) &&
                        (gridIndex < shield * (bytesPerRow * gridRows))) {
                    if ((m >= x) && (m < x + 8)) {
                        if ((shieldMask[k] >> j & 0x1) == 1) {
                            shieldGrid[gridIndex] &= ~(1 << 7 - i);
                        }
                        j--;
                    }
                    if (j == -1) j = 7;
                }
                if (++i == 8) {
                    gridIndex++;
                    i = 0;
                }
            }
            i = 0;
            j = 7;
            if (x < 0) j += x;
            gridIndex++;
        }
    }

    /**
     * While playPrompt is set, blinks the score and returns 1 when the blink ends, which starts
     * the invaders. Later calls redraw the score only when it changed and update the high score as
     * it is beaten. Example: 123456 is shown as 123K.
     */
    private static byte updateScore(Graphics paramGraphics) {
        if (playPrompt == 1) {
            if (attractActive == 1) {
                playPrompt = 0;
                return 1;
            }
            if (drawString(paramGraphics, scoreText.toString(), -3, 8, 16777215, 1, false) == 1) {
                playPrompt = 0;
                return 1;
            }
        } else {
            if (attractActive == 1) return 0;
            if (score != lastScore) {
                lastScore = score;
                formatScore();
                drawString(paramGraphics, scoreText.toString(), -3, 8, 16777215, 0, false);
                if (score > highScore) {
                    highScoreChanged = 1;
                    highScore = score;
                    hiScoreText.delete(0, 5);
                    if (highScore >= 100000) {
                        hiScoreText.append(highScore / 1000 + "K");
                    } else
                        hiScoreText.append(highScore);
                    int i = hiScoreText.length();
                    // Pads with leading zeros to five characters, e.g. 340 becomes 00340.
                    for (int j = 0; j < 5 - i; j++) {
                        hiScoreText.insert(j, 0);
                    }
                    drawString(paramGraphics, hiScoreText + " ",
                            -2, 8, 255, 0, false);
                }
            }
        }
        return 0;
    }

    /**
     * Example: 340 gives "  00340", and 150000 gives "  00150K" with the K rule.
     */
    private static void formatScore() {
        scoreText.delete(0, 7);
        if (score >= 100000) scoreText.append(score / 1000 + "K");
        else
            scoreText.append(score);
        int i = scoreText.length();
        for (int j = 0; j < 5 - i; j++) {
            scoreText.insert(j, 0);
        }
        scoreText.insert(0, " ");
        scoreText.insert(1, " ");
    }

    /**
     * No K rule here, so scores of six digits or more stay in full.
     */
    private static void formatHighScore() {
        hiScoreText.delete(0, 5);
        hiScoreText.append(highScore);
        int i = hiScoreText.length();
        for (int j = 0; j < 5 - i; j++) {
            hiScoreText.insert(j, 0);
        }
    }

    /**
     * Moves one invader per call. It first rescans bounds, lowest row and threat, and flags the
     * wave cleared when none remain. It then erases the invader's old cell, moves it and flips its
     * frame. An invader whose bottom passes the ship's top kills the ship; moving the top-right
     * survivor ends the sweep.
     */
    private static void updateInvaderMove(Graphics paramGraphics) {
        if ((waveStarted == 0) || (shipDying == 1)) return;
        rightmostCol = -1;
        leftmostCol = invadersPerRow;
        shipThreatened = 0;
        topRow = -1;
        bottomRow = -1;
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < invadersPerRow; k++) {
                int m = i * invadersPerRow + k;
                if (invaders[m] != null) {
                    if (k > rightmostCol) rightmostCol = k;
                    if ((invaders[m].getY() + 8 + rowStep - 1 >= shipY) && (ship != null) &&
                            (invaders[m].getX() < shipX + ship.frameWidth / 2) &&
                            (invaders[m].getX() + 14 > shipX + ship.frameWidth / 2)) {
                        shipThreatened = 1;
                    }
                    if (topRow == -1) topRow = m / invadersPerRow;
                    bottomRow = (m / invadersPerRow);
                }
            }
            for (int k = invadersPerRow - 1; k >= 0; k--) {
                if ((invaders[(i * invadersPerRow + k)] != null) && (k < leftmostCol)) leftmostCol = k;
            }
        }
        if (rightmostCol == -1) {
            if ((soundMode == 1) && (attractActive == 0) && (soundPlayer != null)) {
                if (soundPlayer != null) soundPlayer.setVolume(0);
                soundPlayer.play(invaderSoundIds[(soundIndex - 1)]);
            }
            waveCleared = 1;
            return;
        }
        lastInvader = 0;
        // skip empty slots to find the next invader to move
        while (invaders[(invaderRow * invadersPerRow + invaderCol)] == null) {
            if ((invaderRow == topRow) && (invaderCol == rightmostCol)) lastInvader = 1;
            if (++invaderCol >= invadersPerRow) {
                if (--invaderRow < topRow) invaderRow = bottomRow;
                invaderCol = 0;
            }
        }
        if ((invaderRow == topRow) && (invaderCol == rightmostCol)) lastInvader = 1;
        cursorX = (originX + formationX + invaderCol * (14 + columnGap) + formationLeft);
        cursorY = (formationY + invaderRow * (8 + rowGap) + formationTop);
        // After a drop, also erases the strip the invader left above it, rowStep + rowOffset
        // pixels tall.
        if (stepDown == 1) {
            if (directDraw == 1) {
                paramGraphics.setColor(0);
                fillArea(paramGraphics, cursorX, cursorY - rowStep - rowOffset, 14, rowStep + rowOffset);
            } else if (cursorY - rowStep >= groundY) {
                paramGraphics.setClip(cursorX, cursorY - rowStep - rowOffset, 14, rowStep + rowOffset);
                ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                paramGraphics.setColor(0);
                fillArea(paramGraphics, cursorX, cursorY - rowStep - rowOffset, 14, rowStep + rowOffset);
            }
        }
        currentIndex = (invaderRow * invadersPerRow + invaderCol);
        currentInvader = invaders[currentIndex];
        // Entering shield rows clears shield bytes under the invader.
        if ((cursorY + 8 > gridTop) && (cursorY + 8 <= gridTop + gridRows))
            clearShieldColumns(currentIndex);
        if (directDraw == 1) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, currentInvader.getX(), currentInvader.getY(), 14, 8);
        } else if (cursorY >= groundY) {
            if (lowerRowsAlive == 0) paramGraphics.setClip(currentInvader.getX(), currentInvader.getY(), 14, 8);
            else if (formationDx < 0)
                paramGraphics.setClip(currentInvader.getX(), currentInvader.getY(), 12, 8);
            else {
                paramGraphics.setClip(currentInvader.getX() + 2, currentInvader.getY(), 12, 8);
            }
            ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, currentInvader.getX(), currentInvader.getY(), 14, 8);
        }
        currentInvader.setPosition(cursorX, cursorY);
        currentInvader.setSequenceIndex(invaderColorCode(currentIndex));
        invaderFrame[currentIndex] ^= 1;
        currentInvader.paint(paramGraphics);
        if (cursorY + 8 > shipY) {
            fullRedraw = 1;
            shipDying = 1;
        }
        if (lastInvader == 1) {
            playMoveSound();
            advanceFormation();
            // A sweep of under 10 ticks turns on fastWave.
            if (sweepTicks < 10) fastWave = 1;
            sweepTicks = 0;
        }
        // Next invader: one column right, or back to leftmostCol one row up, wrapping from the top
        // row to the bottom row.
        if (++invaderCol > rightmostCol) {
            invaderCol = leftmostCol;
            if (--invaderRow < topRow) invaderRow = bottomRow;
        }
    }

    /**
     * Applies one sweep's movement: a sideways step when the outermost living columns stay inside
     * the allowed range, otherwise a reversal and a drop. Example: formationLeft 2 on width 128
     * allows columns from x 2 to x 112.
     */
    private static void advanceFormation() {
        if ((sweepTicks == 1) && (lowerRowsAlive == 0)) {
            for (int i = 0; i < invaders.length; i++) {
                if ((invaders[i] != null) && (i >= invadersPerRow * 3)) {
                    lowerRowsAlive = 1;
                    break;
                }
            }
        }
        if (stepDown == 1) stepDown = 0;
        // When a sweep takes one tick, rightward steps become 3 pixels and leftward steps stay 2.
        if ((sweepTicks == 1) && (formationDx > 0) && (formationDx != 3)) {
            formationDx = 3;
            shiftStep = 3;
        }
        if ((originX + formationX + leftmostCol * (14 + columnGap) + formationLeft + formationDx >= formationLeft) &&
                (originX + formationX + rightmostCol * (14 + columnGap) + formationLeft + formationDx <= screenWidth - formationLeft - 14)) {
            formationX += formationDx;
            if (++stepsMoved == 2) formationActive = 1;
        } else {
            formationDx *= -1;
            if (sweepTicks == 1) {
                if (formationDx > 0) {
                    shiftStep = 3;
                    formationDx = 3;
                } else {
                    shiftStep = 2;
                    formationDx = -2;
                }
            }
            // In the compact layout drops return to 8 pixels once the formation is deep enough.
            if ((rowStep != 8) && ((formationY + rowStep) / rowStep > stepThreshold)) {
                rowStep = 8;
            }
            rowOffset = 0;
            // An emptied bottom row adds (lastRow - bottomRow) * rowGap to the drop. Example:
            // losing row 4 with gap 8 adds 8 pixels.
            if ((defaultRowStep != rowGap) && (bottomRow != lastRow)) {
                rowOffset = ((lastRow - bottomRow) * rowGap);
                formationY += rowOffset;
                lastRow = bottomRow;
            }
            formationY += rowStep;
            stepDown = 1;
        }
    }

    /**
     * Starts the next move sound once the sweep is quick enough, at most once per sweep, advancing
     * soundIndex.
     */
    private static void playMoveSound() {
        if ((soundMode == 1) && (attractActive == 0) && (soundIndex < soundThresholds.length) &&
                (sweepTicks <= soundThresholds[soundIndex])) {
            if (soundPlayer != null) soundPlayer.playTimes(invaderSoundIds[soundIndex], 0);
            soundIndex += 1;
        }
    }

    /**
     * Colour for a y: white in monochrome, 16711680 during a death, then bands of rowGap + 8
     * pixels read backwards from colorTable. Example: top 31, gap 8: y 35 falls in the band ending
     * at 39 and gets colorTable[7].
     */
    private static int colorForRow(int y) {
        if (monochrome == 1) {
            return 16777215;
        }
        if (shipDying == 1) {
            return 16711680;
        }
        if (y < formationTop) return 16711935;
        int j = formationTop - 8;
        int k = colorTable.length - 1;
        for (; (j < gridTop) && (k >= 0); j += rowGap + 8, k--) {
            if (y <= j) return colorTable[k];
        }
        // From gridTop down it is the shield colour; between the last band and the shields,
        // 16776960.
        if (y >= gridTop) return 16711680;
        return 16776960;
    }

    /**
     * Erases the ship's last drawn rectangle, then paints it at shipX.
     */
    private static void drawShip(Graphics paramGraphics) {
        if (formationActive == 0) {
            return;
        }
        if (directDraw == 1) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, ship.getX(), ship.getY(), ship.frameWidth, ship.frameHeight);
        } else {
            paramGraphics.setClip(ship.getX(), ship.getY(), ship.frameWidth, ship.frameHeight);
            ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        ship.setPosition(shipX, shipY);
        ship.paint(paramGraphics);
    }

    /**
     * Fires only with no shot in flight and 100 ms after the last invader kill; each shot advances
     * bonusIndex, wrapping after 15.
     */
    private static void fireShipShot() {
        if ((shipShotActive != 1) && (lastShipShot + 100L <= System.currentTimeMillis())) {
            if (++bonusIndex >= ufoScores.length) bonusIndex = 0;
            if (ship != null) shotStartX = shipX + ship.frameWidth / 2;
            shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
            shipShotHit = 0;
            shotReachedTop = 0;
            shotHitShield = 0;
            shipShotActive = 1;
        }
    }

    /**
     * Plays whichever end sequence is pending (explosion, UFO score, top flash, collision flash or
     * shield flash), otherwise moves the shot up 4 pixels, checking every pixel for hits.
     */
    private static void handleShipShot(Graphics paramGraphics) {
        if (shipShotActive == 0) return;
        if (shipShotHit == 1) {
            if (drawInvaderExplosion(paramGraphics, shotStartX, shotY) == 1) {
                if (waveCleared == 1) waveDone = 1;
                lastShipShot = System.currentTimeMillis();
                shipShotActive = 0;
                shipShotHit = 0;
            }
        } else if (ufoHit == 1) {
            if (updateUfoScore(paramGraphics) == 1) {
                shipShotActive = 0;
                ufoHit = 0;
            }
        } else if (shotReachedTop == 1) {
            // With no room above the formation for the top flash, the shot is simply reset.
            if (16 + topHitImage.getHeight() > formationTop + formationY) {
                shipShotActive = 0;
                shotReachedTop = 0;
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
            } else if (drawTopHitFlash(paramGraphics, shotStartX, shotY) == 1) {
                shipShotActive = 0;
                shotReachedTop = 0;
            }
        } else if (shotsCollided == 1) {
            if (drawShotCollisionFlash(paramGraphics, shotStartX, shotY) == 1) {
                shipShotActive = 0;
                shotsCollided = 0;
            }
        } else if (shotHitShield == 1) {
            // The shield flash is centred on the shot and raised 5 pixels plus the depth of the
            // hit.
            if ((shieldImage != null) && (drawShieldFlash(paramGraphics, shotStartX - shieldImage.getWidth() / 2,
                    shotY - 5 - shieldHitDepth) == 1)) {
                shipShotActive = 0;
                shotHitShield = 0;
            }
        } else {
            if (directDraw == 1) {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
            } else if (shotY + 4 > groundY) {
                paramGraphics.setClip(shotStartX, shotY + 4, 1, 4);
                ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
            }
            // Checked before and after the move, so invaders that moved into the shot's old
            // position are also caught.
            if (checkInvaderHit(paramGraphics) == 1) {
                return;
            }
            int i = 0;
            switch (colorForRow(shotY)) {
                case 65280:
                    i = 4;
                    break;
                case 65535:
                    i = 3;
                    break;
                case 16711680:
                    i = 0;
                    break;
                case 16711935:
                    i = 2;
                    break;
                case 16776960:
                    i = 1;
                    break;
                case 16777215:
                    i = 5;
                    break;
                default:
                    break;
            }
            shipShot.setSequenceIndex(i);
            shipShot.setPosition(shotStartX, shotY);
            shipShot.paint(paramGraphics);
            shotY -= 4;
            // The shot skips 4 pixels per frame, so each skipped row is tested against the
            // shields.
            for (int j = 0; j < 4; j++) {
                if (shieldHitDown(shotStartX, shotY - j, paramGraphics) == 1) {
                    shieldHitDepth = j;
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    if (directDraw == 1) {
                        if (shipShot != null)
                            fillArea(paramGraphics, shotStartX, shotY + 4, shipShot.frameWidth, shipShot.frameHeight);
                    } else {
                        paramGraphics.setClip(shotStartX, shotY + 4, shipShot.frameWidth, shipShot.frameHeight);
                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    shieldFlip = 1;
                    shotHitShield = 1;
                    return;
                }
            }
            if (checkInvaderHit(paramGraphics) == 1) return;
            if ((ufoActive == 1) && (ufo != null) && (shipShot != null) &&
                    (shipShot.collidesWith(ufo))) {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
                ufoHit = 1;
                ufoActive = 0;
                return;
            }
            // Reaching the UFO line without a hit starts the top flash.
            if (shotY - 4 <= ufoY) {
                shotReachedTop = 1;
                hitFlip = 1;
                ResourceUtil.setDrawColor(paramGraphics, 0);
                fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
            }
        }
    }

    /**
     * Removes the first invader the shot overlaps, erases the shot, and records the invader's
     * corner as the explosion position. Top row scores 30, rows 1 and 2 20, others 10.
     */
    private static final byte checkInvaderHit(Graphics paramGraphics) {
        for (int i = 0; i < invadersPerRow * 5; i++) {
            if ((invaders[i] != null) && (shipShot != null) && (shipShot.collidesWith(invaders[i]))) {
                shipShotHit = 1;
                explosionFlip = 1;
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
                } else if (shotY + 4 >= groundY) {
                    paramGraphics.setClip(shotStartX, shotY + 4, 1, 4);
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, shotStartX, shotY + 4, 1, 4);
                }
                shotStartX = invaders[i].getX();
                shotY = invaders[i].getY();
                invaders[i] = null;
                if (i < invadersPerRow) {
                    addScore(30, paramGraphics);
                } else if (i < 3 * invadersPerRow) {
                    addScore(20, paramGraphics);
                } else {
                    addScore(10, paramGraphics);
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the UFO 2 pixels and stops it once it is fully past the far edge; frame 1 is used
     * during a death.
     */
    private static void drawUfo(Graphics paramGraphics) {
        if ((ufoActive == 0) || (shipDying == 1)) {
            return;
        }
        if (ufoDirection == 0) {
            if ((ufo != null) && ((ufoX -= 2) <= -ufo.frameWidth)) {
                ufoActive = 0;
                ufoTimer = 0;
            }
        } else if ((ufo != null) && ((ufoX += 2) >= screenWidth)) {
            ufoActive = 0;
            ufoTimer = 0;
        }
        if (ufo != null) {
            if (shipDying == 1) {
                ufo.setSequenceIndex(1);
            } else {
                ufo.setSequenceIndex(0);
            }
            ufo.setPosition(ufoX, ufoY);
            ufo.paint(paramGraphics);
        }
    }

    /**
     * Runs the UFO hit display over about 19 calls, returning 1 at the end. Example: hitting with
     * the 7th shot after the UFO appears uses index 7, 300 points.
     */
    private static byte updateUfoScore(Graphics paramGraphics) {
        if (ufoStage != 0) {
            if (ufoStage == 1) {
                if (ufo != null) {
                    if (shipDying == 1) {
                        ufo.setSequenceIndex(3);
                    } else {
                        ufo.setSequenceIndex(2);
                    }
                    ufo.paint(paramGraphics);
                }
            } else if (ufoStage == 9) {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                if (ufo != null) {
                    fillArea(paramGraphics, ufoX, ufoY, ufo.frameWidth, ufo.frameHeight);
                }
            } else if (ufoStage == 10) {
                if (ufo != null) {
                    textPending = 1;
                    // A UFO partly off the left edge shows its score at x 0.
                    if (ufo.getX() < 0) {
                        drawString(paramGraphics, String.valueOf(ufoScores[bonusIndex]),
                                0, ufoY, 16711935, 0, false);
                    } else {
                        drawString(paramGraphics, String.valueOf(ufoScores[bonusIndex]),
                                ufo.getX(), ufoY, 16711935, 0, false);
                    }
                }
                addScore(ufoScores[bonusIndex], paramGraphics);
            } else if (ufoStage == 19) {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                if (ufo != null) {
                    if (ufo.getX() < 0) {
                        fillArea(paramGraphics, 0, ufo.getY(),
                                String.valueOf(ufoScores[bonusIndex]).length() * (5 + charScale), 8);
                    } else {
                        fillArea(paramGraphics, ufo.getX(), ufo.getY(),
                                String.valueOf(ufoScores[bonusIndex]).length() * (5 + charScale), 8);
                    }
                }
                ufoStage = 0;
                ufoX = screenWidth;
                if (ufo != null) {
                    ufo.setPosition(ufoX, ufoY);
                    ufo.setSequenceIndex(0);
                }
                ufoTimer = 0;
                return 1;
            }
        }
        ufoStage++;
        return 0;
    }

    /**
     * The death lasts 80 steps, then a life is taken. Losing the last life, or invaders within 14
     * pixels of the ship's top, ends the game. The full repaint on entry also settles the UFO,
     * clears every shot and starts the ship's dying frames 3 and 4.
     */
    private static void updateShipDeath(Graphics paramGraphics) {
        if (++dyingTimer >= 80) {
            if ((--shipsLeft == 0) || (cursorY + 14 >= shipY)) {
                gameOver = 1;
            }
            fullRedraw = 1;
            shipDying = 0;
            dyingTimer = 0;
            if (ship != null) ship.setSequence(null);
            paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (fullRedraw == 1) {
            fullRedraw = 0;
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            if (directDraw == 0) ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
            drawScoreBar(paramGraphics);
            drawShields(paramGraphics, -1);
            if (ufoActive == 1) {
                drawUfo(paramGraphics);
                ufoActive = 0;
                ufoTimer = 0;
            } else if (ufoHit == 1) {
                // A UFO hit in progress is finished at once: its explosion frame or its score is
                // shown and the sequence ends.
                if (ufoStage < 9) {
                    ufoStage = 1;
                } else if (ufoStage < 19) {
                    ufoStage = 10;
                }
                updateUfoScore(paramGraphics);
                ufoStage = 0;
                ufoHit = 0;
            } else {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                if (ufo != null) {
                    fillArea(paramGraphics, ufoX, ufoY, ufo.frameWidth, ufo.frameHeight);
                    ufoX = screenWidth;
                    ufo.setPosition(ufoX, ufoY);
                }
            }
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setSequenceIndex(invaderColorCode(i));
                    invaders[i].paint(paramGraphics);
                }
            }
            drawHud(paramGraphics);
            groundDirty = 0;
            drawGroundBits(paramGraphics);
            if (shipDying == 1) {
                for (int i = 0; i < shots.length; i += 6) {
                    if (shots[i] != -1) {
                        shotSprite.setPosition(-10, -10);
                        shots[i] = -1;
                    }
                }
                shipShot.setPosition(shipX + ship.frameWidth / 2, shotY = shipY);
                bombActive = 0;
                shipShotHit = 0;
                shotReachedTop = 0;
                shotHitShield = 0;
                shipShotActive = 0;
                int[] sequence = {3, 4};
                if (ship != null) {
                    ship.setSequence(sequence);
                    ship.setPosition(shipX, shipY);
                }
            }
        }
        if (shipDying == 1) {
            if (ship != null) {
                if (directDraw == 1) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, ship.getX(), ship.getY(), ship.frameWidth, ship.frameHeight);
                } else {
                    paramGraphics.setClip(ship.getX(), ship.getY(), ship.frameWidth, ship.frameHeight);
                    ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                }
                ship.paint(paramGraphics);
                // The dying frames advance on even steps only.
                if (animPhase == 0) {
                    ship.nextFrame();
                }
            }
        } else {
            if (directDraw == 1) {
                ResourceUtil.setDrawColor(paramGraphics, 0);
                if (ship != null) {
                    fillArea(paramGraphics, shipX, shipY, ship.frameWidth, ship.frameHeight);
                }
            } else {
                paramGraphics.setClip(shipX, shipY, ship.frameWidth, ship.frameHeight);
                ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // After a lost life the ship returns to its start position.
            if (gameOver == 0) {
                shipX = shipMinX;
            }
        }
    }

    /**
     * Frame = band * 6 + kind * 2 + frame. Example: band 5 (65280), kind 0, frame 1 gives 31.
     */
    private static final byte invaderColorCode(int index) {
        int i = 0;
        switch (colorForRow(invaders[index].getY())) {
            case 65280:
                i = 5;
                break;
            case 65535:
                i = 4;
                break;
            case 16711680:
                i = 1;
                break;
            case 16711935:
                i = 3;
                break;
            case 16776960:
                i = 2;
                break;
            case 16777215:
                i = 6;
                break;
            default:
                break;
        }
        return (byte) (i * 6 + invaderKind[index] * 2 + invaderFrame[index]);
    }

    public static void drawPauseScreen(Graphics paramGraphics, boolean redraw) {
        soundPlayer.setVolume(0);
        if (!redraw) {
            return;
        }
        if (GameApp.repaintNeeded == 1) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            if (directDraw == 0) ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
            textPending = 1;
            drawString(paramGraphics, "SCORE (1)", -3, 0, 65535, 0, false);
            drawString(paramGraphics, "HI-SCORE", -2, 0, 255, 0, false);
            if ((GameApp.screenState == 5) && (attractActive == 0)) {
                drawString(paramGraphics, hiScoreText + " ", -2, 8,
                        255, 0, false);
                drawString(paramGraphics, scoreText.toString(), -3, 8, 16777215, 0, false);
            } else {
                drawString(paramGraphics, "00000 ", -2, 8, 255, 0, false);
                drawString(paramGraphics, "  00000", -3, 8, 16777215, 0, false);
            }
            drawString(paramGraphics, "CREDIT  ", -2, -2, 16711935, 0, false);
            drawString(paramGraphics, "1", -2, -2, 65535, 0, false);
            drawHud(paramGraphics);
            if (waveStarted == 1) {
                groundDirty = 0;
                drawGroundBits(paramGraphics);
                for (int j = 0; j < invaders.length; j++) {
                    if (invaders[j] != null) {
                        invaders[j].setSequenceIndex(invaderColorCode(j));
                        invaders[j].paint(paramGraphics);
                    }
                }
                drawShields(paramGraphics, -1);
            }
            GameApp.repaintNeeded = 0;
        }
        // darken the screen with a pattern of diagonal lines
        ResourceUtil.setDrawColor(paramGraphics, 0);
        int width = screenWidth;
        int height = screenHeight;
        short s1;
        // Lines from (s, 0) to (0, s) fill the top-left triangle up to the shorter side.
        for (s1 = 0; s1 < width && s1 < height; s1 += 2) {
            paramGraphics.drawLine(s1, 0, 0, s1);
        }
        short right = (short) (width - 1);
        short bottom = (short) (height - 1);
        // On a tall screen full-width diagonals continue to the last row, then shorter ones from
        // the bottom edge finish the corner; a wide screen does the same with full-height lines.
        if (height >= width) {
            short end = (short) (height / 2 * 2 == height ? height - 1 : height);
            short span = (short) (width - 1);
            short y;
            for (y = s1; y < end; y += 2) {
                paramGraphics.drawLine(0, y, right, y - span);
            }
            short last = (short) (width - 1);
            short offset = (short) (height - width);
            for (short x = (short) (height - y + 1); x <= last; x += 2) {
                paramGraphics.drawLine(x, bottom, right, offset + x);
            }
        } else {
            short end = (short) width;
            short span = (short) (height - 1);
            short x;
            for (x = s1; x < end; x += 2) {
                paramGraphics.drawLine(x, 0, x - span, bottom);
            }
            short last = (short) (width - 1);
            short offset = (short) (0 - height + width);
            for (short x2 = (short) (x - height + 1); x2 <= last; x2 += 2) {
                paramGraphics.drawLine(x2, bottom, right, x2 - offset);
            }
        }
    }

    /**
     * Types GAME OVER at formationTop, showing ship frame 6 while it types; once done it saves
     * scores, redraws the text and starts the bottom panel, and is not repeated.
     */
    private static void showGameOver(Graphics paramGraphics) {
        if (gameOverDrawn == 1) {
            return;
        }
        if (drawString(paramGraphics, "GAME OVER", -1, formationTop, 255, 2, false) == 0) {
            if (ship != null) {
                ship.setSequenceIndex(6);
                ship.setPosition(shipX, shipY);
                ship.paint(paramGraphics);
                ship.setSequenceIndex(0);
            }
        } else {
            finishGame(paramGraphics);
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, formationTop, screenWidth, 8);
            drawString(paramGraphics, "GAME OVER", -1, formationTop, 255, 0, false);
            resetMessageTimer();
            drawTimedMessage(paramGraphics, 5);
            gameOverDrawn = 1;
        }
    }

    /**
     * Restores the ground, shields and invaders after a repaint; when the game is over it also
     * redraws GAME OVER and its panel.
     */
    private static void redrawAfterResume(Graphics paramGraphics) {
        if (GameApp.screenState != 11) resumePending = 0;
        if (waveStarted == 1) {
            groundDirty = 0;
            drawGroundBits(paramGraphics);
            drawShields(paramGraphics, -1);
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setSequenceIndex(invaderColorCode(i));
                    invaders[i].paint(paramGraphics);
                }
            }
        }
        if (gameOver == 1) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, formationTop, screenWidth, 8);
            drawString(paramGraphics, "GAME OVER", -1, formationTop, 255, 0, false);
            drawTimedMessage(paramGraphics, 5);
        }
    }

    /**
     * Example with 1500: ships are given at 1500, 3000 and 4500; at 6000 the limit of 4 * 1500
     * stops them.
     */
    private static void addScore(int points, Graphics paramGraphics) {
        if (attractActive == 1) {
            return;
        }
        score += points;
        if ((score >= nextBonusScore) && (score < extraShipScore * 4)) {
            shipsLeft += 1;
            nextBonusScore += extraShipScore;
            drawHud(paramGraphics);
        }
    }

    /**
     * Runs two update steps per call, the second without a full redraw; it always returns false.
     */
    public static boolean renderFrame(Graphics paramGraphics, boolean redraw) {
        if (!updateAndDraw(paramGraphics, redraw)) return false;
        for (int i = 0; i < 1; i++) {
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            updateAndDraw(paramGraphics, false);
        }
        return false;
    }

    /**
     * One step: ship input, full repaint if requested, timers, UFO launch and score. Then either
     * the death, game over, next wave or normal play runs, followed by the bottom panel during
     * play.
     */
    private static boolean updateAndDraw(Graphics paramGraphics, boolean redraw) {
        if (++animPhase > 1) animPhase = 0;
        updateShipPosition();
        if ((redraw) || (redrawFlag == 1)) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            if (directDraw == 0) ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
            drawScoreBar(paramGraphics);
            if (resumePending == 1) redrawAfterResume(paramGraphics);
            redrawFlag = 0;
        }
        sweepTicks += 1;
        ticksSinceShot += 1;
        // A UFO is launched only if it fits above the formation; otherwise the timer restarts.
        if ((ufo != null) && (++ufoTimer == ufoInterval * (invadersPerRow * 5)) && (gameOver == 0)) {
            if (ufoY + ufo.frameHeight < formationTop + formationY) {
                // One random bit picks the direction; the loop retries on other values.
                do {
                    ufoDirection = (byte) (random.nextInt() & 0x1);
                } while ((ufoDirection != 0) && (ufoDirection != 1));
                if (ufoDirection == 0) {
                    ufoX = screenWidth;
                } else
                    ufoX = (-ufo.frameWidth);
                ufo.setPosition(ufoX, ufoY);
                bonusIndex = 0;
                ufoActive = 1;
            } else {
                ufoTimer = 0;
            }
        }
        if (updateScore(paramGraphics) == 1) {
            clearPrompt(paramGraphics);
            waveStarted = 1;
        }
        if (shipDying == 1) {
            updateShipDeath(paramGraphics);
        } else if (gameOver == 1) {
            showGameOver(paramGraphics);
        } else if ((waveDone == 1) && (animPhase == 1)) {
            if (soundMode == 1) {
                soundPlayer.setVolume(0);
                for (int i = 0; i < invaderSoundIds.length; i++) {
                    if (soundPlayer != null) soundPlayer.play(invaderSoundIds[i]);
                }
            }
            startWave(++waveIndex);
            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
            redrawFlag = 1;
        } else {
            // Invaders fire only on even steps outside attract mode.
            if ((animPhase == 0) && (attractActive == 0)) fireInvaderShot(-1, -1, -1, -1);
            handleShipShot(paramGraphics);
            updateShots(paramGraphics);
            updateInvaderMove(paramGraphics);
            drawShip(paramGraphics);
            if ((bombActive == 1) && (bombTimer-- <= 0)) {
                drawBomb(paramGraphics, -1, -1);
            }
            if ((attractActive == 0) && (renderStep == 3)) drawUfo(paramGraphics);
            if (++renderStep > 3) renderStep = 1;
        }
        if ((attractActive == 0) && (gameOver == 0)) drawTimedMessage(paramGraphics, 5);
        return true;
    }

    /**
     * Handles the bottom label panel: for 2.5 seconds it rests, then it moves down one pixel every
     * 125 ms and returns 1 once past 8 + 2 * charScale. Example: scale 2 ends after 4125 ms. Each
     * slide step repaints what the panel covered, by screen id.
     */
    private static byte drawTimedMessage(Graphics paramGraphics, int screenId) {
        int n = 0;
        long l = System.currentTimeMillis() - startTime;
        // after 2.5 seconds the panel slides down by one pixel every 125 ms
        if (l > 2500L) {
            n = (int) ((l - 2500L) / 125L);
        }
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (n != 0) {
            if ((n < GameApp.fontHeight) || (messageDrawn == 1)) {
                messageDrawn = 0;
                // During play (id 5) the area is cleared, the ground line redrawn through a clip
                // and the credit label restored.
                if (screenId == 5) {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, GameApp.layoutWidth, GameApp.layoutHeight - 2 * charScale, GameApp.pauseLabelWidth + 10, 8 + 2 * charScale);
                    if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 16711680);
                    else
                        ResourceUtil.setDrawColor(paramGraphics, 16777215);
                    if (directDraw == 0) {
                        paramGraphics.setClip(GameApp.layoutWidth, GameApp.layoutHeight - 2 * charScale, GameApp.pauseLabelWidth + 10, 8 + 2 * charScale);
                        ResourceUtil.drawImage(paramGraphics, groundImage, 0, groundY, 1);
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (waveStarted == 1) {
                        paramGraphics.setClip(GameApp.layoutWidth, GameApp.layoutHeight - 2 * charScale, GameApp.pauseLabelWidth + 10, 8 + 2 * charScale);
                        paramGraphics.drawLine(0, groundLineY, screenWidth, groundLineY);
                        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    textPending = 1;
                    drawString(paramGraphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                    drawString(paramGraphics, "1", -2, -2, 65535, 0, false);
                } else if ((screenId != 10) && (screenId != 13) && (screenId != 12)) {
                    // On the title (id 3) the title background and logo are redrawn behind the
                    // panel; on other id-3 screens the lives and credit labels are.
                    if (screenId == 3) {
                        if (screenState != 1) {
                            ResourceUtil.setDrawColor(paramGraphics, 0);
                            fillArea(paramGraphics, 0, screenHeight - 8 - 2 * charScale, screenWidth,
                                    8 + 2 * charScale);
                            drawHud(paramGraphics);
                            drawString(paramGraphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                            drawString(paramGraphics, "1", -2, -2, 65535, 0, false);
                        } else {
                            ResourceUtil.setDrawColor(paramGraphics, 1118244);
                            fillArea(paramGraphics, 0, screenHeight - 8 - 2 * charScale, screenWidth,
                                    8 + 2 * charScale);
                            paramGraphics.setClip(0, screenHeight - 8 - 2 * charScale, screenWidth, 8 + 2 * charScale);
                            ResourceUtil.drawImage(paramGraphics, titleBackground, 0, bgY, 1);
                            ResourceUtil.drawImage(paramGraphics, logoImage, 0, titleLineY2, 1);
                        }
                    } else if (screenId == 4) {
                        ResourceUtil.setDrawColor(paramGraphics, 0);
                        fillArea(paramGraphics, 0, screenHeight - 8 - 2 * charScale, screenWidth, 8 + 2 * charScale);
                        drawString(paramGraphics, "%", columnToX(0), screenHeight - 8, 65280, 0, false);
                        drawString(paramGraphics, "&", columnToX(19), screenHeight - 8, 65280, 0, false);
                        drawString(paramGraphics,
                                "<" + pageNumber + "/" + pageCount + ">",
                                -1, screenHeight - 8, 65280, 0, false);
                    }
                } else {
                    ResourceUtil.setDrawColor(paramGraphics, 0);
                    fillArea(paramGraphics, 0, screenHeight - 8 - 2 * charScale, screenWidth, 8 + 2 * charScale);
                    if ((screenId == 12) && (rowToY(36) + 8 >= screenHeight - 8 - 2 * charScale))
                        drawString(paramGraphics, LocaleStrings.getText("title"), -1, 36, 65280, 0, true);
                }
                groundDirty = 0;
            }
            if (n > 8 + 2 * charScale) {
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (screenId == 5) drawGroundBits(paramGraphics);
                messageState = 0;
                return 1;
            }
            messageDone = 1;
        }
        // During play the panel is not moved; once sliding would begin it is no longer drawn.
        if ((screenId == 5) && (messageDone == 1)) {
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            return 0;
        }
        // Chooses labels by screen id: 5 pause or game-over pair, 10, 13 and 4 back, 12 exit, 3
        // exit and menu on the title, otherwise title and start.
        if (screenId == 5) {
            if (gameOver == 0) drawMessagePanel(paramGraphics, null, GameApp.pauseLabel, n);
            else
                drawMessagePanel(paramGraphics, GameApp.titleLabel, GameApp.retryLabel, n);
        } else if ((screenId == 10) || (screenId == 13) || (screenId == 4)) {
            drawMessagePanel(paramGraphics, null, GameApp.backLabel, n);
        } else if (screenId == 12) {
            drawMessagePanel(paramGraphics, null, GameApp.exitLabel, n);
        } else if (screenId == 3) {
            if (screenState == 1) {
                drawMessagePanel(paramGraphics, GameApp.exitLabel, GameApp.menuLabel, n);
            } else
                drawMessagePanel(paramGraphics, GameApp.titleLabel, GameApp.startLabel, n);
        }
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Draws the right label in a box at the right edge and the optional left label in a box at the
     * left edge, lowered by offset. Example: a 5-character label at scale 2 is 33 pixels wide in a
     * 43-pixel box.
     */
    private static void drawMessagePanel(Graphics paramGraphics, String leftLabel, String rightLabel,
                                         int offset) {
        if (messageDrawn == 1) {
            return;
        }
        if (rightLabel == null) {
            return;
        }
        if (messageState == 0) {
            valueWidth = rightLabel.length() * (5 + charScale) - charScale;
            labelWidth = valueWidth;
            boxWidth = valueWidth;
            if ((leftLabel != null) && ((labelWidth = leftLabel.length() * (5 + charScale) - charScale) > boxWidth)) {
                boxWidth = labelWidth;
            }
            lastBoxWidth = boxWidth;
            messageState = 1;
        }
        ResourceUtil.setDrawColor(paramGraphics, 0);
        paramGraphics.fillRect(screenWidth - boxWidth - 10, screenHeight - 8 + offset - 2 * charScale,
                boxWidth + 10, 8 + 2 * charScale);
        if (shipDying == 1) {
            if ((GameApp.screenState != 11) && (monochrome == 0)) {
                ResourceUtil.setDrawColor(paramGraphics, 16711680);
            } else
                ResourceUtil.setDrawColor(paramGraphics, 16777215);
        } else {
            ResourceUtil.setDrawColor(paramGraphics, 16777215);
        }
        paramGraphics.drawRect(screenWidth - boxWidth - 10, screenHeight - 8 + offset - 2 * charScale,
                boxWidth + 10, 8 + 2 * charScale);
        textPending = 1;
        // Centres the shorter label inside the shared box width, 5 pixels in from the box edge.
        drawString(paramGraphics, rightLabel, screenWidth - boxWidth - 5 + (boxWidth - valueWidth) / 2,
                screenHeight - 8 + offset, 65535, 0, false);
        if (leftLabel != null) {
            ResourceUtil.setDrawColor(paramGraphics, 0);
            paramGraphics.fillRect(-1, screenHeight - 8 + offset - 2 * charScale, boxWidth + 10, 8 + 2 * charScale);
            ResourceUtil.setDrawColor(paramGraphics, 16777215);
            paramGraphics.drawRect(-1, screenHeight - 8 + offset - 2 * charScale, boxWidth + 10, 8 + 2 * charScale);
            textPending = 1;
            drawString(paramGraphics, leftLabel, 5 + (boxWidth - labelWidth) / 2, screenHeight - 8 + offset, 65535, 0, false);
        }
        messageDrawn = 1;
    }

    /**
     * Restarts the panel timer and state and asks callers to play the panel.
     */
    private static void resetMessageTimer() {
        startTime = System.currentTimeMillis();
        messageDone = 0;
        messageDrawn = 0;
        messageState = 0;
        transitionPending = 1;
    }

    /**
     * Lays out the menu once per redraw: title image, heading flanked by two cursor sprites, and
     * four options at grid rows 24, 28, 32 and 36. Example: the cursor for item 2 sits left of row
     * 32.
     */
    public static void drawMenu(Graphics paramGraphics, boolean redraw) {
        if (redraw || (needsRedraw == 1)) {
            textPending = 1;
            needsRedraw = 0;
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            int i = 0;
            int j = 0;
            if (titleImage != null) {
                // Spaces the title image evenly above grid row 23; the heading goes one gap below
                // the image.
                i = (rowToY(23) - titleImage.getHeight() - 8) / 3;
                j = 2 * i + titleImage.getHeight();
            }
            int k = i;
            if (titleImage != null) {
                ResourceUtil.drawImage(paramGraphics, titleImage, screenWidth / 2, k, 1);
            }
            if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 65280);
            else
                ResourceUtil.setDrawColor(paramGraphics, 16777215);
            if (menuCursorSprite != null) {
                menuCursorSprite.setSequence(null);
                menuCursorSprite.setSequenceIndex(0);
            }
            fillArea(paramGraphics, screenWidth / 2 - LocaleStrings.getText("menu").length() * (5 + charScale) /
                    2 - menuCursorSprite.frameWidth, j, menuCursorSprite.frameWidth, menuCursorSprite.frameHeight);
            menuCursorSprite.setPosition(screenWidth / 2 - LocaleStrings.getText("menu").length() * (5 + charScale) /
                    2 - menuCursorSprite.frameWidth, j);
            menuCursorSprite.paint(paramGraphics);
            fillArea(paramGraphics, screenWidth / 2 +
                    LocaleStrings.getText("menu").length() * (5 + charScale) / 2 - charScale, j,
                    menuCursorSprite.frameWidth, menuCursorSprite.frameHeight);
            menuCursorSprite.setPosition(screenWidth / 2 +
                    LocaleStrings.getText("menu").length() * (5 + charScale) / 2 - charScale, j);
            menuCursorSprite.paint(paramGraphics);
            drawString(paramGraphics, LocaleStrings.getText("menu"), -1, j, 65535, 0, false);
            if (menuCursorSprite != null) {
                menuCursorSprite.setSequenceData(cursorFrames);
            }
            textPending = 1;
            soundNames[1] = LocaleStrings.getText("moveSound");
            soundNames[2] = LocaleStrings.getText("off");
            drawString(paramGraphics, LocaleStrings.getText("sound") + ":" + soundNames[soundMode], -1, 24, 65280, 0, true);
            drawString(paramGraphics, LocaleStrings.getText("gthh"), -1, 28, 65280, 0, true);
            drawString(paramGraphics, LocaleStrings.getText("lang"), -1, 32, 65280, 0, true);
            drawString(paramGraphics, LocaleStrings.getText("title"), -1, 36, 65280, 0, true);
            resetMessageTimer();
            switch (menuIndex) {
                case 0:
                    menuCursorX = (screenWidth / 2 - (LocaleStrings.getText("sound") + ":" + soundNames[soundMode])
                            .length() * (5 + charScale) / 2);
                    break;
                case 1:
                    menuCursorX = (screenWidth / 2 -
                            LocaleStrings.getText("gthh").length() * (5 + charScale) / 2);
                    break;
                case 2:
                    menuCursorX = (screenWidth / 2 -
                            LocaleStrings.getText("lang").length() * (5 + charScale) / 2);
                    break;
                case 3:
                    menuCursorX = (screenWidth / 2 -
                            LocaleStrings.getText("title").length() * (5 + charScale) / 2);
                    break;
                default:
                    menuCursorX = 0;
                    break;
            }
            // Places the cursor one character gap left of the selected option.
            if (menuCursorSprite != null) {
                menuCursorSprite.setSequenceData(cursorFrames);
                menuCursorSprite.setPosition(menuCursorX - menuCursorSprite.frameWidth - charScale,
                        rowToY(24 + menuIndex * 4));
            }
        }
        drawMenuCursor(paramGraphics);
        if (transitionPending == 1) {
            if (drawTimedMessage(paramGraphics, 12) == 1) transitionPending = 0;
        }
    }

    public static void positionMenuCursor(int x, int y) {
        if (menuCursorSprite != null) {
            menuCursorSprite.setSequenceData(cursorFrames);
            menuCursorSprite.setPosition(x - 2 * menuCursorSprite.frameWidth, y);
        }
    }

    /**
     * Every 100 ms fills the cursor cell with colour 65535 (white in monochrome), advances the
     * frame and paints it.
     */
    public static void drawMenuCursor(Graphics paramGraphics) {
        if (menuCursorSprite == null) {
            return;
        }
        if (menuTime < System.currentTimeMillis()) {
            if (monochrome == 0) ResourceUtil.setDrawColor(paramGraphics, 65535);
            else
                ResourceUtil.setDrawColor(paramGraphics, 16777215);
            fillArea(paramGraphics, menuCursorSprite.getX(), menuCursorSprite.getY(), menuCursorSprite.frameWidth,
                    menuCursorSprite.frameHeight);
            menuCursorSprite.nextFrame();
            menuCursorSprite.paint(paramGraphics);
            menuTime = System.currentTimeMillis() + 100L;
        }
    }

    /**
     * Up and down wrap through items 0 to 3; left and right cycle soundMode only on item 0.
     */
    public static void handleMenuKey(int keyCode) {
        if (KeyCodes.isUp(keyCode)) {
            if (--menuIndex == -1) menuIndex = 3;
        } else if (KeyCodes.isDown(keyCode)) {
            if (++menuIndex == 4) menuIndex = 0;
        } else if ((KeyCodes.isLeft(keyCode)) && (menuIndex == 0)) {
            if (--soundMode <= -1) soundMode = (byte) (soundNames.length - 1);
        } else if ((KeyCodes.isRight(keyCode)) && (menuIndex == 0) && (++soundMode >= soundNames.length)) {
            soundMode = 0;
        }
        needsRedraw = 1;
    }

    /**
     * On redraw places the cursor by screenPage and draws the two heading lines; the panel and
     * cursor animate on every call.
     */
    public static void drawOptions(Graphics paramGraphics, boolean redraw) {
        if ((redraw) || (needsRedraw == 1)) {
            needsRedraw = 0;
            if (menuCursorSprite != null) {
                if (screenPage == 0) menuCursorSprite.setPosition(screenWidth / 2 - LocaleStrings
                        .getText("gthi").length() * (5 + charScale) / 2 - menuCursorSprite.frameWidth - charScale, rowToY(9));
                else if (screenPage == 1) menuCursorSprite.setPosition(screenWidth / 2 - LocaleStrings
                        .getText("gtsd12").length() * (5 + charScale) / 2 - menuCursorSprite.frameWidth - charScale, rowToY(25));
                else if (screenPage == 2) {
                    menuCursorSprite.setPosition(screenWidth / 2 - LocaleStrings
                            .getText("gtspi2").length() * (5 + charScale) / 2 - menuCursorSprite.frameWidth - charScale, rowToY(34));
                }
            }
            ResourceUtil.setDrawColor(paramGraphics, 0);
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);

            drawString(paramGraphics, LocaleStrings.getText("gthh"), -1, 3, 65280, 0, true);
            drawString(paramGraphics, LocaleStrings.getText("gthi"), -1, 9, 16776960, 0, true);
            resetMessageTimer();
        }
        drawTimedMessage(paramGraphics, 13);
        drawMenuCursor(paramGraphics);
    }

    /**
     * Any key only requests a redraw of this screen.
     */
    public static void handleAboutKey(int keyCode) {
        // the keys are checked but this screen has no action for them
        if (KeyCodes.isUp(keyCode) || KeyCodes.isRight(keyCode) || KeyCodes.isDown(keyCode) ||
                KeyCodes.isLeft(keyCode)) {
        }
        needsRedraw = 1;
    }

    /**
     * Sets the page count once per entry: 8 for variant 0, frames of the resource draw plus 2 for
     * variant 1, 6 for variant 2. A redraw returns to page 1.
     */
    public static void drawHelp(Graphics paramGraphics, boolean redraw) {
        if (helpPending == 1) {
            helpPending = 0;
            redraw = true;
            switch (screenPage) {
                case 0:
                    pageCount = 8;
                    break;
                case 1:
                    pageCount = (resources.countFrames("draw") + 2);
                    break;
                case 2:
                    pageCount = 6;
                    break;
                default:
                    break;
            }
        }
        ResourceUtil.setDrawColor(paramGraphics, 0);
        if (redraw) {
            fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
            ResourceUtil.setDrawColor(paramGraphics, 16777215);
            pageNumber = 1;
            needsRedraw = 1;
        }
        switch (screenPage) {
            case 0:
                drawHelpPage(paramGraphics);
                break;
            default:
                break;
        }
        if (pageNumber == 1) {
            drawTimedMessage(paramGraphics, 4);
        }
    }

    /**
     * Draws the current help page once per needsRedraw, then the page arrows and counter at the
     * bottom.
     */
    private static void drawHelpPage(Graphics paramGraphics) {
        if (needsRedraw == 0) {
            return;
        }
        needsRedraw = 0;
        ResourceUtil.setDrawColor(paramGraphics, 0);
        fillArea(paramGraphics, 0, 0, screenWidth, screenHeight);
        switch (pageNumber) {
            case 1:
                if (monochrome == 0) {
                    helpImages[0] = resources.loadImage("/help1.png");
                    helpImages[1] = resources.loadImage("/help2.png");
                }
                if (helpImages[0] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[0], screenWidth / 2, rowToY(18), 1);
                }
                if (helpImages[1] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[1], screenWidth / 2, rowToY(29), 1);
                }
                drawString(paramGraphics, LocaleStrings.getText("gtcl1"), -1, 2, 65280, 0, true);
                // Uses the short text when the full one is as wide as the 20-column grid.
                if (LocaleStrings.getText("gtcl2").length() * (5 + charScale) >= 20 * charAdvance) {
                    drawString(paramGraphics, LocaleStrings.getText("gtcl2s"), -1, 6, 16776960, 0, true);
                } else
                    drawString(paramGraphics, LocaleStrings.getText("gtcl2"), -1, 6, 16776960, 0, true);
                drawString(paramGraphics, LocaleStrings.getText("gtcr1"), -1, 10, 65280, 0, true);
                if (LocaleStrings.getText("gtcr2").length() * (5 + charScale) >= 20 * charAdvance) {
                    drawString(paramGraphics, LocaleStrings.getText("gtcr2s"), -1, 14, 16776960, 0, true);
                } else
                    drawString(paramGraphics, LocaleStrings.getText("gtcr2"), -1, 14, 16776960, 0, true);
                drawString(paramGraphics, LocaleStrings.getText("gtcf1"), -1, 22, 65280, 0, true);
                drawString(paramGraphics, LocaleStrings.getText("gtcf2"), -1, 26, 16776960, 0, true);
                if (helpImages[1] != null) helpCursorY = (rowToY(29) + helpImages[1].getHeight());
                break;
            case 2:
                if (monochrome == 0) {
                    helpImages[2] = resources.loadImage("/help3.png");
                }
                if (helpImages[2] != null) {
                    // The image goes below the wrapped text: drawWrapped returns the next free
                    // grid row.
                    int y = helpCursorY = rowToY(drawWrapped(paramGraphics, LocaleStrings.getText("gtg"), 65280, 2));
                    ResourceUtil.drawImage(paramGraphics, helpImages[2], screenWidth / 2, y, 1);
                    helpCursorY += helpImages[2].getHeight() + 8;
                }
                break;
            case 3:
                if (monochrome == 0) {
                    helpImages[3] = resources.loadImage("/help4.png");
                }
                if (helpImages[3] != null) {
                    int y = helpCursorY = rowToY(drawWrapped(paramGraphics, LocaleStrings.getText("gtr"), 65280, 2));
                    ResourceUtil.drawImage(paramGraphics, helpImages[3], screenWidth / 2, y, 1);
                    helpCursorY += helpImages[3].getHeight() + 8;
                }
                break;
            case 4:
                if (monochrome == 0) {
                    helpImages[4] = resources.loadImage("/help5.png");
                }
                if (helpImages[4] != null) {
                    int y = helpCursorY = rowToY(drawWrapped(paramGraphics, LocaleStrings.getText("gtu"), 65280, 2));
                    ResourceUtil.drawImage(paramGraphics, helpImages[4], screenWidth / 2, y, 1);
                    helpCursorY += helpImages[4].getHeight() + 24;
                }
                break;
            case 5:
                if (monochrome == 0) {
                    helpImages[5] = resources.loadImage("/help6.png");
                }
                if (helpImages[5] != null) {
                    int y = helpCursorY = rowToY(drawWrapped(paramGraphics, LocaleStrings.getText("gtn"), 65280, 2));
                    ResourceUtil.drawImage(paramGraphics, helpImages[5], screenWidth / 2, y, 1);
                    helpCursorY += helpImages[5].getHeight() + 8;
                }
                break;
            case 6:
                if (monochrome == 0) {
                    helpImages[6] = resources.loadImage("/help7.png");
                }
                if (helpImages[6] != null) {
                    int y = helpCursorY = rowToY(drawWrapped(paramGraphics, LocaleStrings.getText("gtl"), 65280, 2));
                    ResourceUtil.drawImage(paramGraphics, helpImages[6], screenWidth / 2, y, 1);
                    helpCursorY += helpImages[6].getHeight() + 8;
                }
                break;
            case 7:
                if (monochrome == 0) {
                    helpImages[7] = resources.loadImage("/help8.png");
                    helpImages[8] = resources.loadImage("/help9.png");
                    helpImages[9] = resources.loadImage("/help10.png");
                    helpImages[10] = resources.loadImage("/help11.png");
                }
                if (helpImages[7] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[7], columnToX(0), rowToY(8), 0);
                }
                if (helpImages[8] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[8], columnToX(0), rowToY(12), 0);
                }
                if (helpImages[9] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[9], columnToX(0), rowToY(16), 0);
                }
                if (helpImages[10] != null) {
                    ResourceUtil.drawImage(paramGraphics, helpImages[10], columnToX(0), rowToY(20), 0);
                }
                drawString(paramGraphics, LocaleStrings.getText("gts"), -1, 2, 16776960, 0, true);
                drawString(paramGraphics, "10 " + LocaleStrings.getText("gtp"),
                        3, 8, 65280, 0, true);
                drawString(paramGraphics, "20 " + LocaleStrings.getText("gtp"),
                        3, 12, 65280, 0, true);
                drawString(paramGraphics, "30 " + LocaleStrings.getText("gtp"),
                        3, 16, 65280, 0, true);
                drawString(paramGraphics, "050, 100,", 3, 20, 65280, 0, true);
                drawString(paramGraphics, "150, 200 " + LocaleStrings.getText("gtp"),
                        2, 24, 65280, 0, true);
                helpCursorY = rowToY(24);
                break;
            // Page 8 shows four centred lines at fifths of the screen height.
            case 8:
                drawString(paramGraphics, "ABOUT", -1, screenHeight / 5, 16777215, 0, false);
                drawString(paramGraphics, "SPACE INVADERS", -1, screenHeight / 5 * 2, 16777215, 0, false);
                drawString(paramGraphics, "(C) 2005 PIXELHOUSE", -1, screenHeight / 5 * 3, 16777215, 0, false);
                drawString(paramGraphics, "V 1.2.1", -1, screenHeight / 5 * 4, 16777215, 0, false);
                break;
            default:
                break;
        }
        drawString(paramGraphics, "%", columnToX(0), screenHeight - 8, 65280, 0, false);
        drawString(paramGraphics, "&", columnToX(19), screenHeight - 8, 65280, 0, false);
        drawString(paramGraphics,
                "<" + pageNumber + "/" + pageCount + ">", -1,
                screenHeight - 8, 65280, 0, false);
    }

    /**
     * Breaks text at the last space within one screen width of characters and draws each line
     * centred, 4 grid rows apart; it returns the row after the last line. Example: width 176 at
     * scale 2 allows 22 characters per line.
     */
    private static int drawWrapped(Graphics paramGraphics, String text, int color, int row) {
        int n = 0;
        int i1 = text.length();
        int i2 = screenWidth / (5 + charScale);
        int i = 0;
        while (i < i1) {
            int j;
            // Without a space after the current start, the rest is drawn as one line; the next
            // line starts on the space itself.
            if ((i1 <= i + i2) || ((j = text.lastIndexOf(32, i + i2)) <= i)) {
                drawString(paramGraphics, text.substring(i), -1, n * 4 + row, color, 0, true);
                n += 1;
                break;
            }
            drawString(paramGraphics, text.substring(i, j), -1, n * 4 + row, color, 0, true);
            i = j;
            n += 1;
        }
        return n * 4 + row;
    }

    /**
     * Frees page-0 images, which drawHelpPage reloads, then pages with wraparound from 1 to
     * pageCount; fire or select starts the game.
     */
    public static void handleHelpKey(int keyCode) {
        needsRedraw = 1;
        switch (screenPage) {
            case 0:
                for (int i = 0; i < helpImages.length; i++) {
                    helpImages[i] = null;
                }
                break;
            default:
                break;
        }
        pauseBriefly();
        if (KeyCodes.isUp(keyCode) || KeyCodes.isRight(keyCode)) {
            if (++pageNumber == pageCount + 1) pageNumber = 1;
        } else if (KeyCodes.isDown(keyCode) || KeyCodes.isLeft(keyCode)) {
            if (--pageNumber == 0) pageNumber = pageCount;
        } else if (KeyCodes.isFire(keyCode) || KeyCodes.isSelect(keyCode)) {
            app.startGame();
            helpPending = 1;
        }
        if (pageNumber == 1) {
            resetMessageTimer();
        }
    }

    /**
     * Sets volume to 0 and hands the sound ids to the player. Then strips the two leading spaces
     * to store the 5-character score, and saves a new high score as flag 1 plus the int.
     */
    private static void finishGame(Graphics paramGraphics) {
        if (soundPlayer != null) soundPlayer.setVolume(0);
        if ((soundMode != 2) && (soundMode != -1) && (soundMode != 1) && (soundPlayer != null)) {
            soundPlayer.play(musicId);
        }
        if (soundMode == 1) {
            for (int i = 0; i < invaderSoundIds.length; i++) {
                if (soundPlayer != null) soundPlayer.play(invaderSoundIds[i]);
            }
        }
        scoreText.delete(0, 2);
        hudText[3] = scoreText.toString();
        if (highScore > sessionHighScore) {
            sessionHighScore = highScore;
        }
        if (highScoreChanged == 1) {
            drawString(paramGraphics, LocaleStrings.getText("w"), -1, formationTop, 255, 0, false);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try {
                if (dataStream != null) {
                    dataStream.writeByte(1);
                    dataStream.writeInt(highScore);
                }
            } catch (Exception ignored) {
            }
            if (byteStream != null) {
                ResourceUtil.saveRecord("highscore", byteStream.toByteArray());
            }
            hudText[1] = scoreText.toString();
        }
    }

    /**
     * Plain rectangle fill with the current colour; all fills in this class go through it.
     */
    public static final void fillArea(Graphics paramGraphics, int x, int y, int width, int height) {
        paramGraphics.fillRect(x, y, width, height);
    }
}
