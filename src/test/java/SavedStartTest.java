import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedStartTest {

    @Test
    public void aSavedConfigLeadsStraightToTheMainMenuWithItsLanguageAndSound() {
        // The flag, the language index 1 and the sound option 1, as saveConfig writes them.
        SeededStart.records.put("Cfg", new byte[] {1, 0, 0, 0, 1, 1});
        Host.launch("SeededStart");
        Host.await("the end of the splash", () -> GameApp.screenState != 0);
        assertEquals(3, GameApp.screenState);
        assertEquals("DEUTSCH", LocaleStrings.getCurrentName());
        assertEquals("ENDE", GameApp.exitLabel);
        assertEquals(1, InvadersGame.soundMode);
    }
}
