/*
 * Runs the whole game on one full-screen canvas. The constructor shows the canvas, loads the
 * splash logos and starts a thread. That thread measures the screen, runs initGame while the
 * splash shows a progress bar, then loops: it waits for any paint to finish, handles one pending
 * key, repaints, and sleeps to hold the frame delay. The integer screenState picks both what
 * paint() draws and which key handler handleInput() calls, and setScreen is where every change of
 * screen resets the shared flags. The language and one option byte persist in the record "Cfg".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class GameApp extends FullCanvas implements Runnable {


    /**
     * Time of the most recent paint; the run loop stops sound once no paint has happened for 6000
     * ms.
     */
    private static long lastActiveTime = 0;

    public static Init midlet;

    public static ResourceUtil assets;

    public static InvadersGame screen;

    private static Random random = new Random();

    /**
     * The most recently pressed keycode.
     */
    private static int lastKey = 0;

    /**
     * Main game loop thread.
     */
    public static Thread gameThread;

    /**
     * Set on the Graphics at the start of every paint; initGame picks it from the screen size.
     */
    public static Font baseFont;

    public static Font menuFont;

    /**
     * Height of menuFont, taken in loadLabels.
     */
    public static int fontHeight;

    public static int spaceWidth;

    /**
     * Label widths are set in loadLabels as length*(5+charScale)-charScale, assuming
     * 5-pixel glyphs; with spacing 1, a 6-letter label is 6*6-1 = 35 pixels.
     */
    public static int pauseLabelWidth;

    public static int returnLabelWidth;

    public static int exitLabelWidth;

    public static int titleLabelWidth;

    public static int menuLabelWidth;

    public static int backLabelWidth;

    public static int startLabelWidth;

    public static int retryLabelWidth;

    public static KeyCodes keyHandler;

    public static DisplayManager displayManager;

    public static SoundPlayer soundPlayer;

    public static LocaleStrings languageTable;

    private static javax.microedition.lcdui.Display display;

    /**
     * Whatever the display showed before this canvas replaced it.
     */
    private Displayable previousDisplayable;

    public static int canvasWidth;

    public static int canvasHeight;

    /**
     * Target milliseconds per frame: 40 on every screen but the game, which uses
     * InvadersGame.gameFrameDelay.
     */
    private static int frameDelay = 40;
    
    /**
     * Load percentage in 0..100; setProgress only ever raises it.
     */
    private static int loadProgress;

    private static String loadMessage;

    /**
     * Sixteen greys with equal red, green and blue parts; they rise from 32 to 255 at index 8 and
     * fall back to 64.
     */
    public static int[/*16*/] palette = { 
	/* 2105376   */ 32*256*256+32*256+32   ,
	/* 4210752   */ 64*256*256+64*256+64   ,
	/* 6316128   */ 96*256*256+96*256+96   ,
	/* 8421504   */ 128*256*256+128*256+128 ,
	/* 10526880  */ 160*256*256+160*256+160 ,
	/* 12632256  */ 192*256*256+192*256+192 ,
	/* 14737632  */ 224*256*256+224*256+224 ,
	/* 15790320  */ 240*256*256+240*256+240 ,
	/* 16777215  */ 255*256*256+255*256+255 ,
	/* 15790320  */ 240*256*256+240*256+240 ,
	/* 14737632  */ 224*256*256+224*256+224 ,
	/* 12632256  */ 192*256*256+192*256+192 ,
	/* 10526880  */ 160*256*256+160*256+160 ,
	/* 8421504   */ 128*256*256+128*256+128 ,
	/* 6316128   */ 96*256*256+96*256+96   ,
	/* 4210752   */ 64*256*256+64*256+64    
    };    
    
    /**
     * Index into LocaleStrings.getNames(); it is stored in the config record and kept within the
     * list by handleLanguageKey.
     */
    public static int selectedLanguage;

    /**
     * Index drawn by the last language-list paint; a different selectedLanguage forces a redraw.
     */
    private static int prevSelectedLanguage;

    private static int listOffsetY;

    /**
     * -1 means the language list layout is not yet computed; drawLanguageList computes it once and
     * reuses it.
     */
    private static int lineSpacing = -1;

    private static int cachedIndex = -1;

    private static int unusedCounter = 0;

    private static int frameCounter = 1;

    private static int cachedValue;

    public static String pauseLabel;

    public static String exitLabel;

    public static String returnLabel;

    public static String titleLabel;

    public static String menuLabel;

    public static String backLabel;

    public static String startLabel;

    public static String retryLabel;

    private static int cursorWidth;

    /**
     * Current screen id: 0 logo splash, 1 splash image, 2 language choice, 3 main menu, 4 info, 5
     * game, 8 exit, 10 settings editor, 11 paused, 12 settings, 13 dialog.
     */
    public static int screenState = 0;

    /**
     * Set to 1 at the end of initGame; until then keys are ignored.
     */
    private static byte initialized;


    /**
     * 1 while paint() runs; the run loop yields and handleInput refuses keys until it clears.
     */
    private static byte renderBusy;


    /**
     * 0 while game sounds may be playing; set to 1 once they have been stopped on pause or hide.
     * Paint draws the game screen only while it is 0.
     */
    private static byte soundsStopped = 0;

    private static byte restartPending;

    private static byte quitRequested;

    /**
     * 1 once a config record has been read or written.
     */
    private static byte hasSavedData;

    public static byte repaintNeeded = 1;

    /**
     * One-shot flag; the next language-list paint shows only the waiting text in the chosen
     * language.
     */
    private static byte languageLoading;

    /**
     * Once set, the paint after the waiting text saves the config, reloads labels and leaves the
     * screen; keys are ignored meanwhile.
     */
    private static byte languageSelectPending = 0;

    /**
     * Starts true so no paint or key handling happens before run() has the screen size;
     * handleInput also holds it during dispatch, so paint skips while a key is processed.
     */
    public static boolean inputLocked = true;

    /**
     * Asks the next paint to redraw the whole background; each draw routine clears it after use.
     */
    public static boolean needsRedraw = true;

    private static byte menuReset = 1;

    private static javax.microedition.lcdui.Image topLogo;

    private static javax.microedition.lcdui.Image bottomLogo;

    /**
     * Set when initGame finishes; the logo splash ends 1000 ms after it.
     */
    private static long introStartTime;

    /**
     * Sound id that finishSplash plays when it is not negative.
     */
    private static int splashSoundId = -1;

    /**
     * When null, screen 1 advances on its first paint.
     */
    private static javax.microedition.lcdui.Image splashImage;

    /**
     * Time the splash image was first drawn; 0 means not started.
     */
    private static long splashStartTime;

    private static Font largeFont;

    private static StringBuffer[] listLines;

    private static int lastListIndex = -1;

    private static String placeholderText = "FIXME";

    private static Font smallFont;

    private static int lastLayoutKey = -1;

    private static int lastCursor = -1;

    private static char[] charBuffer;

    /**
     * The full canvas width until loadLabels reserves room for the pause label plus 10 pixels.
     */
    public static int layoutWidth;

    public static int layoutHeight;

    /**
     * When true, the splash image has no 3-second timeout.
     */
    public static boolean splashSkipped;

    /**
     * Ends the run loop; set once screen 8 is painted or gets a key.
     */
    private static byte runFinished;

    /**
     * Set when the canvas is hidden or shown during the game or pause; cleared on entering the
     * game.
     */
    public static byte wasInterrupted;

    private static javax.microedition.lcdui.Graphics currentGraphics;

    private static byte spareFlag = 1;

    /**
     * Screen shown after the language has been chosen.
     */
    private static byte languageReturnScreen = 3;

    /**
     * Set while a settings save runs; the handlers for screens 10 and 12 ignore keys while it is
     * 1, and entering either screen clears it.
     */
    private static byte invokingBusy;

    /**
     * Constructor. Shows this canvas, loads the splash images
     * and starts the main loop thread.
     *
     * @param init the parent MIDlet
     * @param disp the display to show this canvas on
     */
    public GameApp(Init init, javax.microedition.lcdui.Display disp) {
        super();
        assets = new ResourceUtil(this);

        midlet = init;
        display = disp;

        // Kept before setCurrent replaces it.
        previousDisplayable = display.getCurrent();
        display.setCurrent(this);

        // The base path is set before the logo loads that follow.
        assets.setBasePath("/dat.bin");

        topLogo = assets.loadImage("/de1.png");
        bottomLogo = assets.loadImage("/de2.png");

        charBuffer = new char[5];
        // Created before the thread starts, because run() sizes it immediately.
        screen = new InvadersGame(this, 0, 0);

        System.gc();
        // Started last, since run() reads assets, screen and display.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Main loop
     */
    public void run() {
        // inputLocked is still true, so this paint draws nothing; the pair only flushes pending
        // paints before the size is read.
        repaint();
        serviceRepaints();

        int screenWidth = getWidth();
        int screenHeight = getHeight();

        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        screen.setScreenSize(screenWidth, screenHeight);

        // Unlocked here so the progress repaints made inside initGame can draw the splash.
        inputLocked = false;
        layoutWidth = screenWidth;
        layoutHeight = screenHeight;

        // Runs on this thread; every setProgress in it repaints synchronously.
        initGame();

        wasInterrupted = 0;

        lastActiveTime = System.currentTimeMillis();

        while (runFinished == 0) {

            long frameStart = System.currentTimeMillis();

            // Wait for any pending paint to finish
            while (renderBusy == 1) {

                Thread.yield();
            }

            // Process pending key input
            handleInput();

            // Stop sound when nothing has been painted for a while
            if (lastActiveTime < (System.currentTimeMillis() - 6000)) {
                soundPlayer.stop(0);
            }

            repaint();
            serviceRepaints();

            // Frame rate limiting
            long elapsed = System.currentTimeMillis() - frameStart;
            // For example, with a 40 ms delay and a 15 ms frame the loop sleeps 25 ms; a frame
            // slower than the delay does not sleep.
            if (elapsed < frameDelay) {

                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ignored) {
                }
            }
        }

        // Clean up
        if (soundPlayer != null) {

            soundPlayer.stop(0);
        }

        // Reached only after runFinished is set by screen 8.
        midlet.destroyApp(false);
    }

    private void initGame() {

        // Only the first call does the setup.
        if (initialized == 1) {
            return;
        }

        // Choose fonts based on screen size
        if (canvasHeight <= 120 || canvasWidth <= 120) {

            baseFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            largeFont = assets.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            smallFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else if (canvasHeight <= 230 || canvasWidth <= 230) {

            baseFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            largeFont = assets.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            smallFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {

            baseFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            largeFont = assets.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            smallFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }

        // Progress must keep rising, because setProgress ignores a value not above the current
        // one; the init steps are scaled into 0..70, so 70*60/100 gives 42.
        setProgress(0, "[init Menu]");

        hasSavedData = loadConfig();
        setProgress(5, null);

        soundPlayer = new SoundPlayer(3 + 16);
        soundPlayer.setVolume(40);

        if (hasSavedData == 1) {
            if (restartPending == 1) {
                soundPlayer.setEnabled(true);
            }
        }
        setProgress(10, null);

        setProgress(70 * 15 / 100, "[init Device]");

        displayManager = new DisplayManager(display);
        displayManager.setPaused(true);
        displayManager.setActive(true);
        setProgress(70 * 20 / 100, null);

        setProgress(70 * 25 / 100, null);

        keyHandler = new KeyCodes(this);

        setProgress(70 * 60 / 100, "[loading Language]");

        languageTable = new LocaleStrings("t");

        setProgress(70 * 70 / 100, null);

        // A saved index is applied only if it is still inside the loaded language list.
        if (hasSavedData == 1) {

            if (selectedLanguage < languageTable.count()) {

                LocaleStrings.selectByName(
                    (String) LocaleStrings.getNames().elementAt(selectedLanguage));
            }
        }

        setProgress(70 * 80 / 100, "[loading Images]");

        setProgress(70 * 90 / 100, null);

        setProgress(70, null);

        // Any exception from the game's own init is swallowed so the splash still finishes.
        try {
            screen.initGame();

        } catch (Exception ignored) {
        }
        // Needs languageTable and the selected language, so it comes after both.
        loadLabels();

        cursorWidth = assets.charWidth(baseFont, '>');

        setProgress(100, "");

        System.gc();
        // Starts the 1-second timer drawSplash waits on before leaving the splash.
        introStartTime = System.currentTimeMillis();
        initialized = 1;
        return;
    }

    /**
     * Loads the saved configuration from the record store.
     *
     * @return 1 if a saved config was found, 0 otherwise
     */
    private static byte loadConfig() {

        int success = 0;
        // The record layout is a nonzero flag byte, an int language index and an option byte, as
        // written by saveConfig.
        byte[] data = assets.loadRecord("Cfg");

        if (data == null
            ) {

            return 0;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {

            // Config version check
            if (dataStream.readByte() != 0) {

                // If the record is shorter than the layout, fields read before the failure keep
                // their new values and 0 is still returned.
                selectedLanguage = dataStream.readInt();

                InvadersGame.soundDefault = dataStream.readByte();
                success = 1;
            }
        } catch (Exception ignored) {
        }
        try {
            dataStream.close();
        } catch (Exception ignored) {
        }
        try {
            byteStream.close();
        } catch (Exception ignored) {
        }
        return (byte) success;
    }

    /**
     * Saves the current configuration to the record store.
     */
    private static void saveConfig() {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {

            // Nonzero flag that loadConfig requires before reading further.
            dataStream.writeByte(1);
            dataStream.writeInt(selectedLanguage);
            // writeByte keeps only the low 8 bits of soundMode.
            dataStream.writeByte(InvadersGame.soundMode);
            assets.saveRecord("Cfg", byteStream.toByteArray());
            // Reached only when saveRecord returns without throwing.
            hasSavedData = 1;
        } catch (Exception ignored) {
        }
        try {
            dataStream.close();
        } catch (Exception ignored) {
        }
        try {
            byteStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates loading progress and triggers repaint.
     *
     * @param percent progress percentage (0-100)
     * @param message status message to display, or null
     */
    public void setProgress(int percent, String message) {

        // Progress never goes back; an equal or lower value returns before the message is stored.
        if (percent <= loadProgress
            ) {

            return;
        }

        // Values above 100 are clamped, so 150 stores 100.
        if (percent > 100) {

            loadProgress = 100;
        } else {

            loadProgress = percent;
        }
        // A null message keeps the previous text on screen.
        if (message != null) {

            loadMessage = message;
        }

        // Painted at once, because initGame runs on the loop thread and would otherwise block the
        // display.
        repaint();
        serviceRepaints();
    }

    /**
     * Called when the canvas size changes (e.g., orientation change).
     *
     * @param width  new canvas width
     * @param height new canvas height
     */
    public void sizeChanged(int width, int height) {

        // Only the cached size changes here; layoutWidth and the language list layout keep their
        // old values.
        if (screen != null) {
            screen.setScreenSize(width, height);
        }
        canvasWidth = width;
        canvasHeight = height;
        needsRedraw = true;

        repaintNeeded = 1;
    }


    /**
     * Restarts a game with cachedValue and moves to the game screen.
     */
    public void startGame() {
        InvadersGame.restartGame(cachedValue);

        setScreen(5);
        // Needed when the game screen is already current, because setScreen then returns before
        // clearing these flags.
        soundsStopped = 0;
        quitRequested = 1;
    }

    /**
     * Switches to the specified screen state.
     * Handles cleanup of the current screen and initialization of the new one.
     *
     * @param newState the screen state to switch to
     */
    private void setScreen(int newState) {

        // Re-entering the same screen resets nothing, not even the InvadersGame tick counters.
        if (screenState == newState) {
            return;
        }
        repaintNeeded = 1;

        // Reset when entering the game
        if (newState == 5) {
            soundsStopped = 0;
            wasInterrupted = 0;
        }

        // After the first visit to the main menu the language screen returns to settings
        if (newState == 3) {
            if (screenState == 0
                    || screenState == 2
                    || screenState == 1
                ) {

                languageReturnScreen = 12;
            }
            menuReset = 1;
        }

        // Reset menu list
        if (newState == 7) {

            listLines = null;
        }

        // Stop sounds when pausing
        if (newState == 11
                    && soundsStopped == 0
            ) {

            InvadersGame.stopSounds();
            soundsStopped = 1;
        }
        if (newState == 2) {

            languageSelectPending = 0;
        }
        if (newState == 10
                    || newState == 12
            ) {

            invokingBusy = 0;
        }

        // The new screen starts its animation counters from zero.
        InvadersGame.messageState = 0;

        InvadersGame.messageDrawn = 0;

        screenState = newState;
        needsRedraw = true;

        // The game screen uses its own frame delay; all other screens use 40 ms.
        if (screenState == 5) {
            frameDelay = InvadersGame.gameFrameDelay;
        } else {

            frameDelay = 40;
        }

        System.gc();
    }

    /**
     * Called when the canvas is hidden (e.g., phone call, app switch).
     * Stops game sounds if currently playing.
     */
    public void hideNotify() {

        needsRedraw = true;

        // Marks that the game or pause screen lost the display.
        if (screenState == 5
            || screenState == 11
            ) {

            wasInterrupted = 1;
        }
        if (screenState == 5) {

            if (soundsStopped == 0) {

                if (screen != null) {
                    InvadersGame.stopSounds();
                }
                soundsStopped = 1;
            }
        }

        if (keyHandler != null) {

            // Releases lost while hidden are never seen, so held keys are cleared here.
            keyHandler.keyState = 0;
        }

        if (screenState == 3
                    && screen != null
            ) {

            InvadersGame.firstDraw = 1;
        }
    }

    /**
     * Called when the canvas becomes visible again.
     * Moves a running game to the pause or main menu screen.
     */
    public void showNotify() {

        needsRedraw = true;

        if (screenState == 11
            || screenState == 5
            ) {

            wasInterrupted = 1;
        }

        // Volume is set again after the canvas returns.
        if (soundPlayer != null) {

            soundPlayer.setVolume(40);
        }

        if (screenState == 5) {

            if (soundsStopped == 0) {

                if (screen != null) {
                    InvadersGame.stopSounds();
                }

                soundsStopped = 1;
            }
            // A running game comes back paused; a finished one goes to the main menu.
            if (InvadersGame.gameOver == 0) {
                setScreen(11);
            } else {
                setScreen(3);
            }
        }

        if (screenState == 3
                    && screen != null
            ) {

            InvadersGame.firstDraw = 1;
        }

        if (keyHandler != null) {

            keyHandler.keyState = 0;
        }
    }

    public void paint(javax.microedition.lcdui.Graphics g) {

        lastActiveTime = System.currentTimeMillis();

        // Skips reentrant paints, and paints made while handleInput is dispatching a key.
        if (renderBusy == 1
                || inputLocked
            ) {
            return;
        }

        renderBusy = 1;
        currentGraphics = g;

        // Set default font
        if (baseFont != null) {
            assets.setFont(currentGraphics, baseFont);
        }
        // Draw routines may narrow the clip, so every frame starts from the full canvas.
        currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        switch (screenState) {

            case 5:
                // Once soundsStopped is 1 the game screen is not drawn until the game is entered
                // again.
                if (soundsStopped == 0) {

                    drawGame(currentGraphics);
                }
                break;

            case 0:
                drawSplash(currentGraphics);
                break;

            case 2:
                drawLanguageList(currentGraphics);
                break;

            case 3:
                InvadersGame.paintScreen(currentGraphics, needsRedraw);
                needsRedraw = false;
                break;

            case 4:
                InvadersGame.drawHelp(currentGraphics, needsRedraw);
                needsRedraw = false;
                break;

            case 6:
                drawConfirmDialog(currentGraphics);
                break;

            case 12:
                InvadersGame.drawMenu(currentGraphics, needsRedraw);
                needsRedraw = false;
                break;
                
            case 10:
                InvadersGame.paintIdle(currentGraphics, needsRedraw);
                needsRedraw = false;
                break;

            case 11:
                InvadersGame.drawPauseScreen(currentGraphics, needsRedraw);
                drawConfirmDialog(currentGraphics);
                needsRedraw = false;
                break;

            case 1:
                drawSplashImage(currentGraphics);
                break;

            // Paints one black frame, then ends the run loop.
            case 8:
                if (needsRedraw) {

                    assets.setDrawColorRgb(currentGraphics, 0, 0, 0);
                    currentGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                runFinished = 1;
                break;

            case 13:
                InvadersGame.drawOptions(currentGraphics, needsRedraw);
                needsRedraw = false;
                break;
        }
        // Updated again so a long paint still counts as activity.
        lastActiveTime = System.currentTimeMillis();
        renderBusy = 0;
    }

    private static void drawConfirmDialog(javax.microedition.lcdui.Graphics g) {

        if (screenState == 11) {

            int panelWidth;

            // Both boxes use the wider of the two labels; each box is that width plus 10 and
            // 8+2*charScale tall.
            if (titleLabelWidth > returnLabelWidth) {

                panelWidth = titleLabelWidth;
            } else {

                panelWidth = returnLabelWidth;
            }

            assets.setDrawColor(g, 0);
            g.fillRect(
                canvasWidth - panelWidth - 10,
                canvasHeight - 8 - 2*InvadersGame.charScale,
                (panelWidth + 10),
                8 + 2*InvadersGame.charScale);
            assets.setDrawColor(g, 0x00ffffff);

            g.drawRect(
                canvasWidth - panelWidth - 10,
                canvasHeight - 8 - 2*InvadersGame.charScale,
                (panelWidth + 10),
                8 + 2*InvadersGame.charScale);
            assets.setDrawColor(g, 0x00ffffff);
            InvadersGame.textPending = 1;
            // Centred in the right-hand box; with panelWidth 35 and returnLabelWidth 29, x is
            // canvasWidth-35-5+3.
            InvadersGame.drawString(g, returnLabel,
                canvasWidth - panelWidth - 5 + (panelWidth - returnLabelWidth) / 2,
                canvasHeight - 8,
                0xffff,
                0,
                false);

            assets.setDrawColor(g, 0);
            // The left-hand box starts at x = -1, so its left border falls just off screen.
            g.fillRect(
                -1,
                canvasHeight - 8 - 2*InvadersGame.charScale,
                (panelWidth + 10),
                8 + 2*InvadersGame.charScale);
            assets.setDrawColor(g, 0x00ffffff);

            g.drawRect(
                -1,
                canvasHeight - 8 - 2*InvadersGame.charScale,
                (panelWidth + 10),
                8 + 2*InvadersGame.charScale);
            assets.setDrawColor(g, 0x00ffffff);
            InvadersGame.textPending = 1;
            // Same centring as the right box, measured from x = 5.
            InvadersGame.drawString(g, titleLabel,
                5 + (panelWidth - titleLabelWidth) / 2,
                canvasHeight - 8,
                0xffff,
                0,
                false);
        }
    }

    private void drawGame(javax.microedition.lcdui.Graphics g) {
        InvadersGame.renderFrame(g, needsRedraw);
        // The frame delay is refreshed here, since the game may change gameFrameDelay while it
        // runs.
        if (screenState == 5) {
            needsRedraw = false;
            frameDelay = InvadersGame.gameFrameDelay;
        }
    }

    private final void drawSplash(javax.microedition.lcdui.Graphics g) {

        Font font = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assets.setFont(g, font);
        assets.setDrawColor(g, 0x00ffffff);

        int screenWidth = getWidth();
        int screenHeight = getHeight();

        // introStartTime is 0 until initGame completes, so the splash stays up for the whole load
        // and leaves 1 second after it.
        if (introStartTime != 0
            && introStartTime + 1000 < System.currentTimeMillis()
            ) {

            finishSplash();
            return;
        }

        // Fills with the white colour set above.
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (topLogo != null && bottomLogo != null) {

            // The two logos and a 3-pixel gap are centred vertically as one block.
            assets.drawImage(
                g,
                topLogo,
                0,
                (screenHeight - (topLogo.getHeight() + bottomLogo.getHeight() + 3)) / 2,
                1);
        }

        if (bottomLogo != null && topLogo != null) {

            if (loadProgress != 0) {

                // The bar grows from its centre outward: at width 100 and 40 percent, elapsedWidth
                // is 40 and 30-pixel white strips cover each side, leaving the middle 40 pixels
                // visible.
                int elapsedWidth = bottomLogo.getWidth() * loadProgress / 100;
                int scaledWidth = (bottomLogo.getWidth() - elapsedWidth) / 2;
                int blankY = (screenHeight - (topLogo.getHeight() + bottomLogo.getHeight() + 3)) / 2 + topLogo.getHeight() + 3;
                int blankX = (screenWidth - bottomLogo.getWidth()) / 2;

                assets.drawImage(g,
                    bottomLogo,
                    blankX,
                    blankY,
                    0);

                // Cover the part of the progress bar that is not loaded yet
                if (loadProgress < 100) {

                    assets.setDrawColor(g, 0x00ffffff);
                    g.fillRect(blankX, blankY, scaledWidth, bottomLogo.getHeight());
                    assets.setDrawColor(g, 0x00ffffff);
                    g.fillRect(blankX + bottomLogo.getWidth() - scaledWidth, blankY, scaledWidth, bottomLogo.getHeight());
                }
            }
        }

        if (loadMessage != null) {

            assets.setDrawColor(g, 0);

            // Drawn 10 pixels above the bottom, one font height up.
            assets.drawText(g,
                loadMessage,
                0,
                screenHeight - font.getHeight() - 10,
                1);
        }
    }

    private void drawSplashImage(javax.microedition.lcdui.Graphics g) {

        // The timer starts on the first paint, not when the screen was entered.
        if (splashStartTime == 0 && !splashSkipped) {

            splashStartTime = System.currentTimeMillis();
        }

        // With no image, or 3000 ms after the first draw unless skipped, it moves straight on to
        // the language choice or the menu.
        if (splashImage == null
                || (!splashSkipped && splashStartTime != 0 && splashStartTime + 3000 < System.currentTimeMillis())
            ) {

            advanceScreen();
            return;
        }

        if (needsRedraw) {

            needsRedraw = false;

            assets.setDrawColor(g, 0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }

        assets.drawImage(g,
            splashImage,
            0,
            0,
            javax.microedition.lcdui.Graphics.HCENTER |
            javax.microedition.lcdui.Graphics.VCENTER);
    }

    private void drawLanguageList(javax.microedition.lcdui.Graphics g) {

        javax.microedition.lcdui.Font font = assets.getFont(g);

        String itemText;

        // First paint after a new language is chosen: it shows the "w" text in that language and
        // nothing else.
        if (languageLoading == 1) {

            languageLoading = 0;

            assets.setDrawColor(g, 0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            assets.setDrawColor(g, 0xffffffff);

            LocaleStrings.selectByName(
                (String) LocaleStrings.getNames().elementAt(selectedLanguage));

            itemText = LocaleStrings.getText("w");

            assets.drawText(g,
                itemText,
                (canvasWidth - font.stringWidth(itemText)) / 2,
                (canvasHeight - font.getHeight()) / 2,
                0);

            return;
        }

        // The paint after that saves the choice, reloads the labels and leaves for
        // languageReturnScreen.
        if (languageSelectPending == 1) {

            languageSelectPending = 0;
            saveConfig();
            loadLabels();
            setScreen(languageReturnScreen);
            return;
        }
        Vector names;
        int itemCount;

        // The list is redrawn only on a forced redraw or a change of selection; the cursor below
        // is drawn every frame.
        if (needsRedraw
            || selectedLanguage != prevSelectedLanguage
            ) {

            itemCount = languageTable.count();
            names = LocaleStrings.getNames();

            prevSelectedLanguage = selectedLanguage;
            needsRedraw = false;

            if (lineSpacing < 0) {

                // Gaps share the height left after 8-pixel rows and are capped at 8. For example,
                // height 208 with 4 items gives (208-32)/3 = 58, capped to 8, and listOffsetY =
                // (208-32-24)/2 = 76.
                // One item has no gap.
                lineSpacing = itemCount > 1 ? (canvasHeight - 8 * itemCount) / (itemCount - 1) : 0;

                if (lineSpacing > 8) {

                    lineSpacing = 8;
                } else if (lineSpacing < 0) {

                    lineSpacing = 0;
                }
                listOffsetY = (canvasHeight - 8 * itemCount - (itemCount - 1) * lineSpacing) / 2;
                
                if (listOffsetY < 0) {

                    listOffsetY = 0;
                }
            }

            assets.setDrawColor(g, 0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            assets.setDrawColor(g, 0xffffffff);

            for (int i = 0; i < itemCount; ++i) {

                itemText = (String) (names.elementAt(i));

                if (i == selectedLanguage
                	) {

                    // The cursor is centred on the selected name; 6 letters with spacing 1 put it
                    // at canvasWidth/2-18.
                    InvadersGame.positionMenuCursor(
                        canvasWidth / 2 - itemText.length() * (5 + InvadersGame.charScale) / 2,
                        listOffsetY + i * (8 + lineSpacing));
                }
                else {

                    assets.setDrawColor(g, 0xffffffff);

                    InvadersGame.drawString(
                    	g, 
                		itemText,
                        0xffffffff,
                        listOffsetY + i * (8 + lineSpacing),
                        0xff00,
                        0,
                        false);
                }
                assets.setDrawColor(g, 0xffffffff);

                InvadersGame.drawString(
            		g, 
            		itemText,
                    0xffffffff,
                    listOffsetY + i * (8 + lineSpacing),
                    0xff00,
                    0,
                    false);
            }
        }

        // Drawn every paint, so the cursor can animate while the list itself is not redrawn.
        InvadersGame.drawMenuCursor(g);
    }

    /**
     * Opens the options/settings menu.
     */
    public final void openSettings() {

        setScreen(12);
    }

    /**
     * Handles key press events.
     * Tracks key state for continuous input and stores the most recent key.
     *
     * @param keyCode the pressed key code
     */
    public final void keyPressed(int keyCode) {

        if (keyHandler != null) {

            // The held-key state is tracked apart from lastKey, for handlers that ask whether fire
            // is held.
            keyHandler.addKeyState(keyCode);
        }

        // 0 marks that no key is pending, so it is never stored.
        if (keyCode != 0) {

            lastKey = keyCode;
        }
    }

    /**
     * Handles key release events.
     * Clears the key state to allow new input.
     *
     * @param keyCode the released key code
     */
    public final void keyReleased(int keyCode) {

        if (keyHandler != null) {

            keyHandler.removeKeyState(keyCode);
        }
    }

    private void handleInput() {

        if (lastKey == 0
                || initialized == 0
                || renderBusy == 1
                || inputLocked
            ) {
            return;
        }

        // Only the latest press since the previous frame is handled; earlier ones in the same
        // frame are overwritten.
        int key = lastKey;
        lastKey = 0;

        // Held during dispatch so paint() skips any repaint a handler requests.
        inputLocked = true;

        switch (screenState) {

            case 0: //Splash
                onSplashKey(key);
                break;

            case 1: //Splash Image
                onAnyKey(key);
                break;

            case 2: //Select Language
                handleLanguageKey(key);
                break;

            case 3: //Main Menu
                handleMainMenuKey(key);
                break;

            case 4:
                if (keyHandler.isSoftRight(key)) {

                    setScreen(12);
                } else {

                    InvadersGame.handleHelpKey(key);
                }
                break;

            case 5: //Game
                handleGameKey(key);
                break;

            case 8: //Exit
                runFinished = 1;
                break;

            case 10: // Save Settings
                handleSaveKey(key);
                break;

            case 11: //Game Paused
                handlePauseKey(key);
                break;

            case 12: //Settings
                handleMenuKey(key);
                break;

            case 13:
                handleExitKey(key);
                break;

            case 6:
                break;
        }

        inputLocked = false;
    }

    /**
     * Prefers the splash image; then the language screen when there is more than one language and
     * no valid saved index; otherwise the main menu.
     */
    private void finishSplash() {

        if (splashImage != null) {

            splashStartTime = 0;
            setScreen(1);
        } else if (languageTable.count() > 1
                && (hasSavedData != 1
                    || selectedLanguage >= languageTable.count())
                ) {

            selectedLanguage = 0;
            setScreen(2);
        } else {

            setScreen(3);
        }
        // The logos are not drawn again, so they are released.
        topLogo = null;
        bottomLogo = null;

        if (splashSoundId >= 0) {
            soundPlayer.play(splashSoundId);
        }
        System.gc();
    }

    private void onSplashKey(int key) {

        // Keys skip the logo splash only after loading has finished.
        if (initialized == 1) {

            finishSplash();
        }
    }

    /**
     * Makes the same choice as finishSplash, minus the splash image.
     */
    public void advanceScreen() {

        if (languageTable.count() > 1
                && (hasSavedData != 1
                    || selectedLanguage >= languageTable.count())
            ) {

            selectedLanguage = 0;
            setScreen(2);
        } else {

            setScreen(3);
        }
        splashImage = null;
        System.gc();
    }

    private void onAnyKey(int key) {

        advanceScreen();
    }

    private void handleLanguageKey(int key) {

        if (languageSelectPending == 1) {

            return;
        }

        // Up stops at 0 and down at the last index; with 3 languages, down at index 2 stays at 2.
        if (keyHandler.isUp(key)) {

            if (selectedLanguage > 0) {

                --selectedLanguage;
            }
        }
        else if (keyHandler.isDown(key)) {

            ++selectedLanguage;

            if (selectedLanguage >= languageTable.count()) {

                selectedLanguage = languageTable.count() - 1;
            }
        }
        else if (keyHandler.isSoftLeft(key)
                || keyHandler.isFire(key)
            ) {

            // Choosing the language already in use returns at once with no save.
            if (!(null != LocaleStrings.getCurrentName()
            	&& LocaleStrings.getCurrentName().compareTo(
            		(String)
            			LocaleStrings.getNames().elementAt(selectedLanguage)
            		) == 0)
                ) {

                LocaleStrings.selectByName(
                    (String)
                        LocaleStrings.getNames().elementAt(selectedLanguage));

                // The next two paints show the waiting text, then save and leave the screen.
                languageLoading = 1;
                languageSelectPending = 1;

                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
            } else {
                setScreen(languageReturnScreen);
            }
            loadLabels();
        }
    }

    private void handleMainMenuKey(int key) {

        if (keyHandler.isSoftRight(key)
            || KEY_NUM2 == key
        ) {
            // On menu page 1 the soft key opens settings; otherwise it starts a game.
            if (InvadersGame.screenState == 1) {

                setScreen(12);
            } else {

                startGame();
            }
        }
        else if (keyHandler.isSoftLeft(key)
        	) {

            // Off page 1, soft left switches InvadersGame to its page state 1 and restarts that
            // screen's counters; on page 1 it exits.
            if (InvadersGame.screenState != 1) {

                InvadersGame.setScreenState(1);
                InvadersGame.messageDrawn = 0;
                InvadersGame.messageState = 0;

                needsRedraw = true;
            } else {

                setScreen(8);
            }
        }
        else if (keyHandler.isFire(key)) {

            startGame();
        }
    }

    private void handleGameKey(int keyCode) {

        // After game over, the soft keys restart or leave; other keys fall through to the checks
        // below.
        if (InvadersGame.gameOver == 1) {

            if (keyHandler.isSoftRight(keyCode)) {

                startGame();
                needsRedraw = true;
                return;
            }
            else if (keyHandler.isSoftLeft(keyCode)) {

                setScreen(3);
                return;
            }
        }
        // Pausing is refused for 3500 ms after the game's state began.
        if (keyHandler.isSoftRight(keyCode)
            && InvadersGame.musicStartTime < System.currentTimeMillis() - 3500
            ) {

            setScreen(11);
            return;
        }

        // Soft left with fire held is passed on as fire.
        if (keyHandler.isSoftLeft(keyCode)
                    && keyHandler.isFirePressed()
            ) {

            keyCode = keyHandler.getFireCode();
        }
        InvadersGame.handleKey(keyCode);
    }

    private void handlePauseKey(int key) {

        // Soft right resumes play after resetAfterDeath; soft left goes to the main menu with the
        // level reset to startLevel.
        if (keyHandler.isSoftRight(key)) {

            InvadersGame.resetAfterDeath();
            setScreen(5);
        } else if (keyHandler.isSoftLeft(key)) {

            // resumePending ends at 0 when it was 1 or when the game is over; otherwise it is left as
            // it was.
            if (InvadersGame.resumePending != 1) {

                if (InvadersGame.gameOver == 1) {

                    InvadersGame.resumePending = 0;
                }
            } else {

                InvadersGame.resumePending = 0;
            }
            InvadersGame.waveIndex = InvadersGame.startLevel;

            setScreen(3);
        }
    }

    private void handleSaveKey(int key) {

        if (invokingBusy == 1
            ) {

            return;
        }

        if (keyHandler.isSoftRight(key)
                    || keyHandler.isFire(key)
            ) {

            // A changed option first resets the sound playback counters.
            if (InvadersGame.soundMode != InvadersGame.soundDefault) { 

                resetGameState();
            }
            // With nothing changed it returns to settings without writing the record.
            if (InvadersGame.soundMode == InvadersGame.soundDefault
                    && InvadersGame.modeSelect == InvadersGame.modeOverride
                ) {

                setScreen(12);
                return;
            }

            // Set around the save so keys arriving meanwhile are dropped.
            invokingBusy = 1;
            saveConfig();

            InvadersGame.soundDefault = InvadersGame.soundMode;
            InvadersGame.modeOverride = InvadersGame.modeSelect;

            invokingBusy = 0;
            setScreen(12);
        } else {
            InvadersGame.handleOptionsKey(key);
        }
    }

    private static final void resetGameState() {

        // Calls play(-1), then clears the playback counters and waits 100 ms.
        soundPlayer.play(-1);
        InvadersGame.musicStarted = 0;
        InvadersGame.soundsLoaded = 0;
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception ignored) {
        }
    }

    private void handleMenuKey(int key) {

        if (invokingBusy == 1
            ) {

            return;
        }

        if (keyHandler.isFire(key)) {

            // Fire on item 0 acts as pressing right on it; items 1, 2 and 3 open the info screen,
            // open the language list, and return to the main menu, saving first if the option
            // changed.
            if (InvadersGame.menuIndex == 0) {

                InvadersGame.handleMenuKey(
                    KeyCodes.keyRight
                    );
            }
            else if (InvadersGame.menuIndex == 1) {

                setScreen(4);
            }
            else if (InvadersGame.menuIndex == 2) {

                setScreen(2);
            } else if (InvadersGame.menuIndex == 3) {

                if (InvadersGame.soundMode != InvadersGame.soundDefault) {

                    invokingBusy = 1;
                    resetGameState();
                    saveConfig();

                    InvadersGame.soundDefault = InvadersGame.soundMode;
                    invokingBusy = 0;
                }
                InvadersGame.menuIndex = 0;

                setScreen(3);
            }
        }
        else if (keyHandler.isSoftRight(key)) {

            // Soft right exits the game.
            setScreen(8);
        }
        else {

            InvadersGame.handleMenuKey(key);
        }
    }

    private void handleExitKey(int key) {

        // Fire opens the info screen; soft right returns to settings with the dialog selection
        // cleared; other keys go to the dialog.
        if (keyHandler.isFire(key)) {

            setScreen(4);
        } else if (keyHandler.isSoftRight(key)) {

            setScreen(12);
            InvadersGame.screenPage = 0;
        } else {

            InvadersGame.handleAboutKey(key);
        }
    }

    /**
     * Run after every language change, so labels and their widths follow the current language.
     */
    private void loadLabels() {

        exitLabel = LocaleStrings.getText("exit");
        returnLabel = LocaleStrings.getText("return");
        pauseLabel = LocaleStrings.getText("pause");
        titleLabel = LocaleStrings.getText("title");
        menuLabel = LocaleStrings.getText("menu");
        backLabel = LocaleStrings.getText("back");
        startLabel = LocaleStrings.getText("start");
        retryLabel = LocaleStrings.getText("retry");

        menuFont = assets.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = assets.charWidth(menuFont, ' ');
        fontHeight = menuFont.getHeight();

        // Uses charScale as it stands at this call.
        returnLabelWidth = returnLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        exitLabelWidth = exitLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        titleLabelWidth = titleLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        menuLabelWidth = menuLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        pauseLabelWidth = pauseLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        backLabelWidth = backLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        startLabelWidth = startLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;
        retryLabelWidth = retryLabel.length() * (5 + InvadersGame.charScale) - InvadersGame.charScale;

        // Reserves the pause label width plus 10 pixels on the right and 8 pixels at the bottom.
        layoutWidth = canvasWidth - pauseLabelWidth - 10;
        layoutHeight = canvasHeight - 8;
        InvadersGame.messageState = 0;
    }
}
