/*
 * Checks that a digit code typed during a wave sets the game's cheat flag, and that the ship then
 * survives a shot of the kind that killed it before. Both hits come from shootAtTheShip, which
 * writes the shot straight into the game's shot table, so the two checks differ only in the flag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    /** Puts an invader's shot just above the ship, in a free slot as fireInvaderShot does. */
    private static void shootAtTheShip() {
        Host.await("a ship", () -> InvadersGame.shipDying == 0);
        int[] shots = (int[]) Host.get(InvadersGame.class, "shots");
        // The table holds shots of six ints each, so the slots start at 0, 6 and 12. A first int
        // of -1 marks a slot as free, and slot 12 is taken when the first two are busy.
        int slot = shots[0] == -1 ? 0 : shots[6] == -1 ? 6 : 12;
        shots[slot + 1] = (Integer) Host.get(InvadersGame.class, "shipX") + 5;
        shots[slot + 2] = (Integer) Host.get(InvadersGame.class, "shipY") - 9;
        shots[slot + 3] = -1;
        shots[slot + 4] = 11;
        shots[slot + 5] = 0;
        // The slot's first int is written last, so that the slot turns from free to live only
        // after its position and other fields are set.
        shots[slot] = 0;
        Host.sleep(500);
    }

    @Test
    public void theCodeTypedDuringPlayMakesTheShipInvulnerable() {
        Host.launchToMainMenu();
        Host.press(Host.FIRE);
        Host.awaitTheWave();
        shootAtTheShip();
        assertEquals(1, InvadersGame.shipDying);

        for (char digit : "02304945380".toCharArray()) {
            Host.press(digit);
        }
        assertEquals((byte) 1, Host.get(InvadersGame.class, "cheatActive"));
        shootAtTheShip();
        assertEquals(0, InvadersGame.shipDying);
    }
}
