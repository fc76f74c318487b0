import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The /map/ reader: /sprites/test.map. */
public class TileMap2Test {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot("BootMidlet");
    }

    @Test
    public void mapLoadsAndCollidesWithSolidAndWallRects() {
        TileMap2 m = new TileMap2();
        assertTrue(m.load("/sprites/test.map"));
        assertEquals(80, m.getWidth());
        assertEquals(64, m.getHeight());

        short[] inSolid = {20, 40, 4, 4};
        assertTrue(m.checkCollision(inSolid, 1));
        assertFalse(m.checkCollision(inSolid, 7));
        short[] atWall = {50, 10, 4, 4};
        assertTrue(m.checkCollision(atWall, 7));
        assertFalse(m.checkCollision(atWall, 1));
        assertFalse(m.checkCollision(new short[] {36, 2, 4, 4}, 1));

        // DriveScene rewrites what getRects gives, so each call must give a new copy.
        short[] solid = m.getRects(1);
        assertArrayEquals(new short[] {16, 16, 16, 32}, solid);
        solid[0] = 0;
        assertEquals(16, m.getRects(1)[0]);
    }
}
