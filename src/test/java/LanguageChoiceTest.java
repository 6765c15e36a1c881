/*
 * Picks the second language on a first start. It checks that the labels switch to that language
 * and that the choice is saved in the Cfg record. It then reopens the list from the third settings
 * entry and goes back to the first language. Last, it checks that with a single language left, the
 * list still opens from settings and leads back to them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageChoiceTest {

    @Test
    public void aChoiceIsSavedAndRelabelsTheGameThenSettingsOpenTheListAgainAlsoWithOneLanguage() {
        Host.launch("Init");
        Host.await("the language list", () -> GameApp.screenState == 2);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await("the main menu", () -> GameApp.screenState == 3);
        assertEquals("DEUTSCH", LocaleStrings.getCurrentName());
        assertEquals("ENDE", GameApp.exitLabel);
        // Cfg as saved holds a first byte of 1, then the language index across four bytes, then
        // the sound option byte. Here the index is 1, for the second entry.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 0}, ResourceUtil.loadRecord("Cfg"));

        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await("the language list", () -> GameApp.screenState == 2);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await("settings again", () -> GameApp.screenState == 12);
        assertEquals("ENGLISH", LocaleStrings.getCurrentName());
        assertEquals("EXIT", GameApp.exitLabel);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, ResourceUtil.loadRecord("Cfg"));

        // With one language the list is not shown at the start, so settings open it first.
        LocaleStrings.getNames().removeElementAt(1);
        Host.set(GameApp.class, "lineSpacing", -1);
        Host.press(Host.FIRE);
        Host.await("the list of one", () -> GameApp.screenState == 2);
        Host.press(Host.FIRE);
        Host.await("settings once more", () -> GameApp.screenState == 12);
    }
}
