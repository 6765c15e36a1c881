/*
 * Checks the main menu's keys. Fire starts a game. The right soft key opens settings, where up
 * then fire leads back. The left soft key ends the MIDlet, which stops the run loop and removes
 * the MIDlet's context from the emulator.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @Test
    public void fireStartsAGameTheRightSoftKeyOpensSettingsTheLeftOneExits() {
        Host.launchToMainMenu();
        Host.press(Host.FIRE);
        Host.await("a game", () -> GameApp.screenState == 5 && InvadersGame.gameOver == 0);
        Host.leaveGameForTheMainMenu();

        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await("the main menu", () -> GameApp.screenState == 3);

        // The MIDlet is kept before the exit, so that its context can still be looked up once the
        // exit has finished.
        Init midlet = GameApp.midlet;
        Host.press(Host.SOFT_LEFT);
        Host.await("the end of the run loop", () -> !GameApp.gameThread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(GameApp.gameThread.isAlive());
    }
}
