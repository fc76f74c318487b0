/*
 * Loads a two-frame .av file and checks its frame lengths, per-frame and overall bounds, hit boxes
 * placed at a set position, and how both boxes and drawn pixels mirror when the flipped flag is
 * set. Each test loads its own SpriteAnimation, so the flag set in one test never reaches the
 * other, while the MIDP runtime is booted once for both.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The .av reader: /sprites/test.av read through SpriteAnimation and ImageLoader. */
public class AnimFramesTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Image and Graphics need a running MIDP runtime, so the do-nothing MIDlet is started
        // before any test creates one.
        Emulator.boot("BootMidlet");
    }

    @Test
    public void avFileLoadsAsWrittenAndFlips() {
        SpriteAnimation a = new SpriteAnimation();
        assertTrue(a.load("/sprites/test.av", "pics", -1));
        assertEquals(2, a.getFrameCount());
        assertEquals(2, a.getLengthOf(0));
        assertEquals(1, a.getLengthOf(1));
        assertArrayEquals(new short[] {-8, -22, 16, 24}, a.getBoundsAt(0, 1));
        assertArrayEquals(new short[] {-8, -24, 26, 26}, a.getBounds());

        a.setPosition(100, 50);
        a.setStep(1);
        // Boxes come back shifted by the position set above. Kind 2 has no box at step 1, so
        // getBoxes returns null rather than an empty array.
        assertArrayEquals(new short[] {94, 46, 12, 4}, a.getBoxes(1));
        assertArrayEquals(new short[] {106, 34, 10, 6, 106, 42, 4, 2}, a.getBoxes(3));
        assertNull(a.getBoxes(2));

        a.flipped = true;
        // Flipping mirrors each box about the position's x: new x = 2 * 100 - x - width, so 106
        // with width 10 gives 84 and 106 with width 4 gives 90. Bounds mirror about 0 the same
        // way: -(-8) - 26 = -18.
        assertArrayEquals(new short[] {84, 34, 10, 6, 90, 42, 4, 2}, a.getBoxes(3));
        assertArrayEquals(new short[] {-18, -24, 26, 26}, a.getBounds());
    }

    @Test
    public void picturesDrawMirroredWhenFlipped() {
        SpriteAnimation a = new SpriteAnimation();
        assertTrue(a.load("/sprites/test.av", "pics", -1));
        a.setFrame(1);
        // Painted at anchor x 20, frame 1 is red at x 33 to the right and white at x 5 to the
        // left. Flipping must swap the two sides.
        assertEquals(0xFF0000, pixelAfterPaint(a, 33, 12));
        assertEquals(0xFFFFFF, pixelAfterPaint(a, 5, 12));
        a.flipped = true;
        assertEquals(0xFFFFFF, pixelAfterPaint(a, 33, 12));
        assertEquals(0xFF0000, pixelAfterPaint(a, 5, 12));
    }

    /** Paints the animation at 20, 30 on white and reads back one pixel. */
    private static int pixelAfterPaint(SpriteAnimation a, int x, int y) {
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 40);
        a.paintAt(g, 20, 30);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so the comparisons with 0xFF0000 and 0xFFFFFF hold
        // whatever alpha the image reports.
        return rgb[0] & 0xFFFFFF;
    }
}
