/*
 * Pauses and resumes a game with the right soft key and leaves a paused game with the left one. It
 * also checks that a game that is hidden and shown again comes back in the pause state, 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    private static void pauseAfterTheFirstSecondsOfMusic() {
        // A right soft key pressed in the first seconds of music does not pause, so the game must
        // still be in state 5.
        Host.press(Host.SOFT_RIGHT);
        assertEquals("paused too early", 5, GameApp.screenState);
        // The wait lasts until more than 3600 ms have passed since the music started, beyond that
        // window, before the press that does pause.
        Host.await("3.5 seconds of music", () -> InvadersGame.musicStartTime < System.currentTimeMillis() - 3600);
        Host.press(Host.SOFT_RIGHT);
        Host.await("the pause", () -> GameApp.screenState == 11);
    }

    @Test
    public void theRightSoftKeyPausesAndResumesTheLeftOneLeavesAndAHiddenGameComesBackPaused() {
        Host.launchToMainMenu();
        Host.press(Host.FIRE);
        Host.await("a game", () -> GameApp.screenState == 5);
        pauseAfterTheFirstSecondsOfMusic();
        Host.press(Host.SOFT_RIGHT);
        Host.await("the game again", () -> GameApp.screenState == 5);
        pauseAfterTheFirstSecondsOfMusic();
        Host.press(Host.SOFT_LEFT);
        Host.await("the main menu", () -> GameApp.screenState == 3);

        Host.press(Host.FIRE);
        Host.await("a game", () -> GameApp.screenState == 5);
        Host.canvas().hideNotify();
        Host.canvas().showNotify();
        assertEquals(11, GameApp.screenState);
    }
}
