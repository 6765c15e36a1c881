/*
 * Seeds a high score of 5 in the record store and checks that it is loaded and shown zero-padded
 * in the HUD. The test then scores a hit and loses every ship, so that the beaten score is written
 * back at game over.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class HighScoreTest {

    private static int savedHighScore() {
        // The record is one byte that must be 1, followed by the score as a big-endian int, so {1,
        // 0, 0, 0, 5} holds 5.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(ResourceUtil.loadRecord("highscore")));
        try {
            assertEquals(1, record.readByte());
            return record.readInt();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aStartLoadsTheHighScoreAndABeatenOneIsSavedAtGameOver() {
        SeededStart.records.put("highscore", new byte[] {1, 0, 0, 0, 5});
        Host.launchToMainMenu("SeededStart");
        assertEquals(5, InvadersGame.highScore);
        assertEquals("00005", InvadersGame.hudText[1]);

        Host.press(Host.FIRE);
        Host.scoreAHit();
        Host.loseAllShips();
        Host.await("the new high score in the record store", () -> savedHighScore() != 5);
        assertEquals(InvadersGame.highScore, savedHighScore());
    }
}
