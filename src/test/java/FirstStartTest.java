/*
 * Starts the MIDlet with no saved settings. It checks that the splash is drawn and that the
 * language list follows it. With two languages, the list cursor stays at 0 and 1 at the ends
 * instead of wrapping.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class FirstStartTest {

    private static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Reads a pixel of the emulator's display image. The mask drops the alpha byte so colours
        // compare as 0xRRGGBB. The value -1 stands for no image yet, and it never equals a colour
        // being waited for.
        return screen == null ? -1 : ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    @Test
    public void showsTheSplashThenTheLanguageListWhoseCursorStopsAtTheEnds() {
        Host.launch("Init");
        // The logos (de1.png, then de2.png as the progress bar) are centred on white.
        Host.await("the splash with its progress bar", () -> GameApp.screenState == 0
            && pixel(GameApp.canvasWidth / 2, GameApp.canvasHeight / 2 - 5) == 0x283ca0
            && pixel(GameApp.canvasWidth / 2, GameApp.canvasHeight / 2 + 16) == 0xc82828
            && pixel(1, 1) == 0xffffff);
        Host.await("the language list", () -> GameApp.screenState == 2);
        assertEquals(0, GameApp.selectedLanguage);
        Host.press(Host.UP);
        assertEquals(0, GameApp.selectedLanguage);
        Host.press(Host.DOWN);
        assertEquals(1, GameApp.selectedLanguage);
        Host.press(Host.DOWN);
        assertEquals(1, GameApp.selectedLanguage);
        assertEquals(2, GameApp.screenState);
    }
}
