/*
 * Plays one game through. The ship starts at its left bound, holds at the right bound while the
 * key stays down, and stops when the key is released. A hit scores 10, 20 or 30. Losing every ship
 * ends the game without leaving the game screen. From there the right soft key starts another
 * game, and the left one returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    private static int shipX() {
        return (Integer) Host.get(InvadersGame.class, "shipX");
    }

    @Test
    public void theShipMovesAndScoresTheLastLossEndsTheGameThenTheSoftKeysLeadOn() {
        Host.launchToMainMenu();
        Host.press(Host.FIRE);
        Host.awaitTheWave();
        int min = (Integer) Host.get(InvadersGame.class, "shipMinX");
        int max = (Integer) Host.get(InvadersGame.class, "shipMaxX");
        assertEquals(min, shipX());
        Host.canvas().keyPressed(Host.RIGHT);
        Host.await("the ship at its right bound", () -> shipX() == max);
        Host.sleep(200);
        assertEquals(max, shipX());
        Host.canvas().keyReleased(Host.RIGHT);
        Host.canvas().keyPressed(Host.LEFT);
        Host.await("the ship moving left", () -> shipX() < max - 10);
        Host.canvas().keyReleased(Host.LEFT);
        // The position is read right after the release and compared 200 ms later, so any drift
        // without a held key would fail the test.
        int stopped = shipX();
        Host.sleep(200);
        assertEquals(stopped, shipX());

        Host.scoreAHit();
        int points = InvadersGame.highScore;
        assertTrue("scored " + points, points == 10 || points == 20 || points == 30);

        Host.loseAllShips();
        assertEquals(5, GameApp.screenState);
        Host.press(Host.SOFT_RIGHT);
        Host.await("a new game", () -> InvadersGame.gameOver == 0);
        assertEquals(5, GameApp.screenState);
        Host.loseAllShips();
        Host.press(Host.SOFT_LEFT);
        Host.await("the main menu", () -> GameApp.screenState == 3);
    }
}
