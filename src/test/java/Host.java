/*
 * Test helper: runs a MIDlet in MicroEmulator's headless host, as the program runs, presses its
 * keys and reads what happened. The game keeps its state in statics, so each test class runs in
 * a JVM of its own (see the pom).
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Host() {
    }

    static void launch(String midlet) {
        Thread host = new Thread(() -> Headless.main(
            new String[] {"--rms", "memory", "--appclassloader", "system", midlet}));
        host.setDaemon(true);
        host.start();
        await("the game's loop", () -> GameApp.gameThread != null && GameApp.canvasWidth > 0);
    }

    /** A first start: the splash, the first language on the list, then the main menu. */
    static void launchToMainMenu() {
        launchToMainMenu("Init");
    }

    static void launchToMainMenu(String midlet) {
        launch(midlet);
        await("the language list", () -> GameApp.screenState == 2);
        press(FIRE);
        await("the main menu", () -> GameApp.screenState == 3);
    }

    /** Hides and shows a running game, which comes back paused, and leaves it for the main menu. */
    static void leaveGameForTheMainMenu() {
        canvas().hideNotify();
        canvas().showNotify();
        press(SOFT_LEFT);
        await("the main menu", () -> GameApp.screenState == 3);
    }

    static GameApp canvas() {
        return (GameApp) Display.getDisplay(GameApp.midlet).getCurrent();
    }

    /** Presses a key, waits until the run loop has taken it and its handler has returned, and releases it. */
    static void press(int key) {
        GameApp canvas = canvas();
        canvas.keyPressed(key);
        await("the key " + key + " to be taken", () -> ((Integer) get(GameApp.class, "lastKey")) == 0);
        sleep(20);
        await("the key " + key + " to be handled", () -> !GameApp.inputLocked);
        canvas.keyReleased(key);
        sleep(50);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field, private or not, of an object, or of a class when the object is one. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void awaitTheWave() {
        await("the wave to start", () -> ((Byte) get(InvadersGame.class, "formationActive")) != 0);
    }

    /**
     * Moves the ship to the middle, between the shields and under the formation, and fires until
     * a shot hits; the first hit also raises the high score.
     */
    static void scoreAHit() {
        int before = InvadersGame.highScore;
        awaitTheWave();
        int middle = GameApp.canvasWidth / 2 - 6;
        int key = (Integer) get(InvadersGame.class, "shipX") < middle ? RIGHT : LEFT;
        canvas().keyPressed(key);
        await("the ship in the middle", () -> Math.abs((Integer) get(InvadersGame.class, "shipX") - middle) < 4);
        canvas().keyReleased(key);
        long end = System.currentTimeMillis() + 30000;
        while (InvadersGame.highScore == before && System.currentTimeMillis() < end) {
            press(FIRE);
            sleep(150);
        }
        await("a hit", () -> InvadersGame.highScore != before);
    }

    /** Hits the ship, as an invader's shot does, until no ship is left. */
    static void loseAllShips() {
        while (InvadersGame.gameOver == 0) {
            if (InvadersGame.shipDying == 0) {
                set(InvadersGame.class, "fullRedraw", (byte) 1);
                InvadersGame.shipDying = 1;
            }
            sleep(100);
        }
    }
}
