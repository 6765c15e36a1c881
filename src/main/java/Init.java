/*
 * Creates the GameApp with the display on the first startApp and keeps it across pauses. Later
 * startApp calls clear DisplayManager's paused flag, call setActive(true) and show the game again.
 * destroyApp drops both references, clears the screen and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {

    private static Init instance = null;
    private GameApp game;
    private Display display;

    public Init() {
        instance = this;
    }

    public void startApp() {
        if (display != null && game != null) {
            DisplayManager.setPaused(false);
            DisplayManager.setActive(true);
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        display = Display.getDisplay(this);
        game = new GameApp(this, display);
    }

    public void pauseApp() {
        if (game != null) {
            DisplayManager.setPaused(true);
        }
    }

    public void destroyApp(boolean unconditional) {
        game = null;
        display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

}
