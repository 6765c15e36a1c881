/*
 * Opens the help from settings and turns its eight pages. Right and up move forward, while left
 * and down move back, and the pages wrap between 1 and 8. Leaving the help with the right soft key
 * returns to settings. Opening the help again starts at page 1, and fire there starts a game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    private static void pressAndExpectPage(int key, int page) {
        Host.press(key);
        assertEquals(page, Host.get(InvadersGame.class, "pageNumber"));
    }

    @Test
    public void howToPlayOpensThePagesThatTurnAndWrapBackReturnsToSettingsAndFireStartsAGame() {
        Host.launchToMainMenu();
        // Page 2's text, with a word longer than a line after its first space.
        LocaleStrings.loadBundle(("   gtg=GO " + "X".repeat(60)).getBytes(), false);
        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await("the help", () -> GameApp.screenState == 4);
        assertEquals(8, Host.get(InvadersGame.class, "pageCount"));
        assertEquals(1, Host.get(InvadersGame.class, "pageNumber"));
        pressAndExpectPage(Host.RIGHT, 2);
        pressAndExpectPage(Host.UP, 3);
        pressAndExpectPage(Host.LEFT, 2);
        pressAndExpectPage(Host.DOWN, 1);
        pressAndExpectPage(Host.LEFT, 8);
        pressAndExpectPage(Host.RIGHT, 1);
        // Each page is painted; a page that throws would stop the run loop, and fire with it.
        for (int page = 2; page <= 9; page++) {
            pressAndExpectPage(Host.RIGHT, page > 8 ? 1 : page);
            Host.sleep(120);
        }
        pressAndExpectPage(Host.RIGHT, 2);
        Host.press(Host.SOFT_RIGHT);
        Host.await("settings again", () -> GameApp.screenState == 12);
        Host.press(Host.FIRE);
        Host.await("the help again", () -> GameApp.screenState == 4);
        assertEquals(1, Host.get(InvadersGame.class, "pageNumber"));
        Host.press(Host.FIRE);
        Host.await("a game", () -> GameApp.screenState == 5);
    }
}
