/*
 * The host starts once for the whole class and stays on the language list. Each test then calls
 * the game's classes directly and sets or reads private state through Host's reflection, so all
 * tests share the game's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs that need the host: held keys, sprite frames and hits, scoring. */
public class RulesTest {

    @BeforeClass
    public static void launch() {
        Host.launch("Init");
        Host.await("the language list", () -> GameApp.screenState == 2);
    }

    @Test
    public void heldKeysSetAndClearTheirBits() {
        // The mask is cleared first, because the host has already run and key state is static.
        KeyCodes.keyState = 0;
        // Directions and fire map to 1, 2, 8, 16 and 32. Digit n maps to 64 << n, so '9' gives
        // 32768. '5' also sets the fire bit, 32. addKeyState returns the whole mask, so each row
        // checks only its own bits.
        int[][] keysAndBits = {{Host.UP, 1}, {Host.DOWN, 2}, {Host.LEFT, 8}, {Host.RIGHT, 16}, {Host.FIRE, 32},
            {'0', 64}, {'5', 2048 | 32}, {'9', 32768}, {'*', 65536}, {'#', 131072},
            {Host.SOFT_LEFT, 262144}, {Host.SOFT_RIGHT, 524288}};
        for (int[] keyAndBits : keysAndBits) {
            assertEquals(keyAndBits[1], KeyCodes.addKeyState(keyAndBits[0]) & keyAndBits[1]);
        }
        // Bit 4 is never set by these keys, and '5' adds no bit of its own beyond 2048.
        assertEquals(1 | 2 | 8 | 16 | 32 | 64 | 2048 | 32768 | 65536 | 131072 | 262144 | 524288, KeyCodes.keyState);
        for (int[] keyAndBits : keysAndBits) {
            assertEquals(0, KeyCodes.removeKeyState(keyAndBits[0]) & keyAndBits[1]);
        }
        assertEquals(0, KeyCodes.keyState);
    }

    @Test
    public void anImageIsCutIntoWholeFramesRowByRow() {
        // Only whole frames count, taken as columns times rows. An 84x56 sheet of 14x8 frames
        // gives 6 x 7 = 42. A 13x48 sheet of 13x8 frames gives 1 x 6 = 6. A 17x8 sheet of 5x8
        // frames gives 3, and its 2 spare columns make no frame.
        assertEquals(42, new Sprite(Image.createImage(84, 56), 14, 8).getSequence().length);
        assertEquals(6, new Sprite(Image.createImage(13, 48), 13, 8).getSequence().length);
        assertEquals(3, new Sprite(Image.createImage(17, 8), 5, 8).getSequence().length);

        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        Image sheet = Image.createImage(20, 16);
        Graphics g = sheet.getGraphics();
        // Paints four solid 10x8 frames, two per row, so frame n sits at x = n % 2 * 10 and y = n
        // / 2 * 8.
        for (int frame = 0; frame < 4; frame++) {
            g.setColor(colours[frame]);
            g.fillRect(frame % 2 * 10, frame / 2 * 8, 10, 8);
        }
        Sprite sprite = new Sprite(sheet, 10, 8);
        Image target = Image.createImage(10, 8);
        int[] pixel = new int[1];
        for (int frame = 0; frame < 4; frame++) {
            sprite.setSequenceIndex(frame);
            sprite.paint(target.getGraphics());
            // Reads the target's bottom-right pixel at (9, 7) and masks off the alpha. The pixel
            // holds the painted frame's colour only if painting took the right cell of the sheet.
            target.getRGB(pixel, 0, 1, 9, 7, 1, 1);
            assertEquals(colours[frame], pixel[0] & 0xffffff);
        }
    }

    private static Sprite box(int x, int y, int size) {
        Sprite sprite = new Sprite();
        sprite.setHitBox(0, 0, size, size);
        sprite.setPosition(x, y);
        return sprite;
    }

    @Test
    public void spritesCollideOnlyWhereTheirHitBoxesOverlap() {
        // Boxes of size 10 at 0 and 9 share one pixel column, while boxes at 0 and 10 only touch,
        // so a collision needs a shared pixel. A box enclosing the other also collides.
        Sprite sprite = box(0, 0, 10);
        assertTrue(sprite.collidesWith(box(9, 0, 10)));
        assertFalse(sprite.collidesWith(box(10, 0, 10)));
        assertTrue(sprite.collidesWith(box(0, 9, 10)));
        assertFalse(sprite.collidesWith(box(0, 10, 10)));
        assertFalse(sprite.collidesWith(box(10, 10, 10)));
        assertTrue(sprite.collidesWith(box(-5, -5, 20)));
    }

    private static String formatted(int score) {
        Host.set(InvadersGame.class, "score", score);
        // formatScore writes scoreText from score: two spaces, then five digits. Above 99999 it
        // writes thousands in four digits and a K, so 123456 becomes 0123K.
        Host.call(InvadersGame.class, "formatScore", new Class<?>[0]);
        return Host.get(InvadersGame.class, "scoreText").toString();
    }

    private static void addScore(int points) {
        Graphics g = Image.createImage(GameApp.canvasWidth, GameApp.canvasHeight).getGraphics();
        Host.call(InvadersGame.class, "addScore", new Class<?>[] {int.class, Graphics.class}, points, g);
    }

    @Test
    public void theScoreHasFiveDigitsOrThousandsAndEveryExtraShipScoreGivesAShip() {
        assertEquals("  00007", formatted(7));
        assertEquals("  99999", formatted(99999));
        assertEquals("  0123K", formatted(123456));

        int extra = InvadersGame.extraShipScore;
        // Starts from a known state: score 0, three ships, and the next bonus at extraShipScore.
        Host.set(InvadersGame.class, "attractActive", (byte) 0);
        Host.set(InvadersGame.class, "score", 0);
        Host.set(InvadersGame.class, "nextBonusScore", extra);
        Host.set(InvadersGame.class, "shipsLeft", (byte) 3);
        // extra - 10 points stay below the bonus line. The next 10 reach it, which gives a fourth
        // ship and moves the line up by extraShipScore, to 2 * extra.
        addScore(extra - 10);
        assertEquals((byte) 3, Host.get(InvadersGame.class, "shipsLeft"));
        addScore(10);
        assertEquals((byte) 4, Host.get(InvadersGame.class, "shipsLeft"));
        assertEquals(2 * extra, Host.get(InvadersGame.class, "nextBonusScore"));
        // None from four times extraShipScore up.
        Host.set(InvadersGame.class, "score", 4 * extra - 10);
        Host.set(InvadersGame.class, "nextBonusScore", 4 * extra);
        addScore(10);
        assertEquals((byte) 4, Host.get(InvadersGame.class, "shipsLeft"));
    }
}
