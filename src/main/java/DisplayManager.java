/*
 * Keeps a static Display reference and a paused flag that all callers share. The constructor
 * stores the display and rejects null with IllegalArgumentException, and Init sets the flag on
 * pause and on resume.
 */
import javax.microedition.lcdui.Display;

public final class DisplayManager {

    private static Display display = null;
    private static boolean paused = false;

    private static final void setDisplay(Display display) {
        DisplayManager.display = display;
    }

    private static void applyActive(boolean active) {
    }

    public DisplayManager(Display display) throws IllegalArgumentException {
        if (display == null) {
            throw new IllegalArgumentException("n");
        } else {
            setDisplay(display);
        }
    }

    public static void setActive(boolean active) {
        applyActive(active);
    }

    public static void setPaused(boolean paused) {
        DisplayManager.paused = paused;
    }

}
