/*
 * Checks the settings screen. The cursor starts on the sound entry, whose option cycles 0, 1, 2
 * with right and fire and backwards with left. Up from the first entry wraps to the last entry,
 * index 3, which saves the option to Cfg and returns to the menu. In settings, the right soft key
 * ends the MIDlet and leaves state 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    private static void pressAndExpectSound(int key, int soundMode) {
        Host.press(key);
        assertEquals(soundMode, InvadersGame.soundMode);
    }

    @Test
    public void soundCyclesTitleSavesItAndTheRightSoftKeyExits() {
        Host.launchToMainMenu();
        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        assertEquals(0, InvadersGame.menuIndex);
        pressAndExpectSound(Host.RIGHT, 1);
        pressAndExpectSound(Host.RIGHT, 2);
        pressAndExpectSound(Host.RIGHT, 0);
        pressAndExpectSound(Host.LEFT, 2);
        pressAndExpectSound(Host.FIRE, 0);
        pressAndExpectSound(Host.FIRE, 1);

        Host.press(Host.UP);
        assertEquals(3, InvadersGame.menuIndex);
        Host.press(Host.FIRE);
        Host.await("the main menu", () -> GameApp.screenState == 3);
        // Byte 5 of Cfg is the sound option, left at 1 by the last fire press.
        assertEquals(1, ResourceUtil.loadRecord("Cfg")[5]);

        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        Host.press(Host.SOFT_RIGHT);
        Host.await("the end of the run loop", () -> !GameApp.gameThread.isAlive());
        assertEquals(8, GameApp.screenState);
    }
}
