/*
 * Checks each sound option by reading SoundPlayer's private current Player and paths through Host.
 * Option 0 plays the music past its own length and stops it during the pause. Option 1 loads six
 * march sounds and plays them. Option 2 plays and loads nothing. Returning to 0 finds the music
 * under its first id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    private static Player playing() {
        return (Player) Host.get(GameApp.soundPlayer, "current");
    }

    private static String path(int id) {
        return ((String[]) Host.get(GameApp.soundPlayer, "paths"))[id];
    }

    /**
     * Leaves the running game for the menu and advances the sound option once per right press in
     * settings. Up and fire then reach the last entry, which saves the option and returns, and a
     * new game starts.
     */
    private static void chooseSound(int rightPresses) {
        Host.leaveGameForTheMainMenu();
        Host.press(Host.SOFT_RIGHT);
        Host.await("settings", () -> GameApp.screenState == 12);
        for (int i = 0; i < rightPresses; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await("the main menu", () -> GameApp.screenState == 3);
        Host.press(Host.FIRE);
        Host.await("a game", () -> GameApp.screenState == 5);
    }

    @Test
    public void musicLoopsAndStopsOnPauseMarchSoundsLoadAndOffLoadsNothing() {
        Host.launchToMainMenu();
        Host.press(Host.FIRE);
        Host.await("the music", () -> playing() != null);
        assertEquals("/si.mid", path(InvadersGame.musicId));
        Player music = playing();
        Host.sleep(2500); // si.mid lasts 2 seconds
        // The same Player, still started after the 2 s tune, shows that the music loops within one
        // Player. A new play would create a new Player.
        assertSame(music, playing());
        assertEquals(Player.STARTED, music.getState());
        Host.canvas().hideNotify();
        Host.canvas().showNotify();
        assertEquals(11, GameApp.screenState);
        // The pause closes the music Player, and resuming creates a new one.
        assertNull(playing());
        Host.press(Host.SOFT_RIGHT);
        Host.await("the music again", () -> playing() != null && playing().getState() == Player.STARTED);

        chooseSound(1);
        assertEquals(1, InvadersGame.soundMode);
        for (int i = 0; i < 6; i++) {
            assertEquals("/invader_move_" + (i + 1) + ".mid", path(InvadersGame.invaderSoundIds[i]));
        }
        Host.await("the march", () -> playing() != null && playing().getState() == Player.STARTED);
        assertEquals(1, Host.get(InvadersGame.class, "soundIndex"));

        chooseSound(1);
        assertEquals(2, InvadersGame.soundMode);
        Host.awaitTheWave();
        Host.sleep(1000);
        // With option 2, nothing plays even once the wave is running, and the flags show that no
        // music was started and no sounds were loaded.
        assertNull(playing());
        assertEquals(0, InvadersGame.musicStarted);
        assertEquals(0, InvadersGame.soundsLoaded);

        // Back to the music, which loads again under its first id.
        chooseSound(1);
        Host.await("the music", () -> playing() != null);
        assertEquals(0, InvadersGame.musicId);
        // Seven paths are held: the music and the six march sounds. loadSound found /si.mid among
        // them and returned 0, so it did not add the music again.
        assertEquals(7, Host.get(GameApp.soundPlayer, "soundCount"));
    }
}
