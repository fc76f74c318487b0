import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The /map/ reader: /sprites/test.map; and the /building/ layer's reader (TileMap). */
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

        // This box spans x 20..24 and y 40..44, which lies inside the solid rectangle
        // {16,16,16,32} (x 16..32, y 16..48). So it hits under type 1 and not under type 7.
        short[] inSolid = {20, 40, 4, 4};
        assertTrue(m.checkCollision(inSolid, 1));
        assertFalse(m.checkCollision(inSolid, 7));
        // This box hits only under type 7, which shows the two rectangle kinds are kept apart.
        short[] atWall = {50, 10, 4, 4};
        assertTrue(m.checkCollision(atWall, 7));
        assertFalse(m.checkCollision(atWall, 1));
        // At x 36 this box is right of the solid rectangle's edge at 32, so it hits nothing.
        assertFalse(m.checkCollision(new short[] {36, 2, 4, 4}, 1));

        // DriveScene rewrites what getRects gives, so each call must give a new copy.
        short[] solid = m.getRects(1);
        assertArrayEquals(new short[] {16, 16, 16, 32}, solid);
        // Writing into the returned array must not reach the map's own rectangles, which the next
        // line checks.
        solid[0] = 0;
        assertEquals(16, m.getRects(1)[0]);
    }

    /** A building map whose placement names an empty tile slot, and whose rule entries have a count of 0. */
    @Test
    public void buildingMapSkipsAnEmptyTileAndEmptyRuleEntries() throws Exception {
        // Slot 0 has an empty name, and placement {0,0,0} puts it at 0,0. Placement {1,40,40} puts
        // the floor tile there, and its 16x16 hit rectangle covers 40..56. Both rule sections hold
        // one entry with a count of 0.
        String file = writeBuilding("empty.dat", new String[] {"", "pics/floor.png"},
                new short[][] {{0, 0, 0}, {1, 40, 40}}, new int[][] {{}}, new int[][] {{}});
        TileMap map = new TileMap();
        map.load(file, "/sprites/", null);
        // A box at 44,44 lies inside the floor tile's 40..56 rectangle.
        assertTrue(map.collidesWithTiles(new short[] {44, 44, 4, 4}, 1));
        // A box at 4,4 sits over the empty slot's placement, which gives no collision.
        assertFalse(map.collidesWithTiles(new short[] {4, 4, 4, 4}, 1));
    }

    /** A state rule follows a state set after the map is read, and a second map without rules drops the first one's. */
    @Test
    public void buildingRulesFollowTheStateAndTheLoadedMap() throws Exception {
        // There is one state-rule entry holding 0 and 1. The asserts below expect the tile shown
        // in state 1 and hidden in state 0.
        String ruled = writeBuilding("ruled.dat", new String[] {"pics/floor.png"},
                new short[][] {{0, 40, 40}}, new int[0][], new int[][] {{0, 1}});
        String plain = writeBuilding("plain.dat", new String[] {"pics/floor.png"},
                new short[][] {{0, 40, 40}}, new int[0][], new int[0][]);
        short[] onTheTile = {44, 44, 4, 4};
        TileMap map = new TileMap();
        // The state is set before the map is read.
        map.setCurrentState(1);
        map.load(ruled, "/sprites/", null);
        assertTrue("shown in state 1", map.collidesWithTiles(onTheTile, 1));
        // The state changes after loading, so the rule must be checked at query time, not only at
        // load.
        map.setCurrentState(0);
        assertFalse("hidden in state 0", map.collidesWithTiles(onTheTile, 1));
        // The plain map has no rules, so state 0 no longer hides the tile only if loading this map
        // dropped the rules of ruled.dat.
        map.load(plain, "/sprites/", null);
        assertTrue("no rule hides it", map.collidesWithTiles(onTheTile, 1));
    }

    /**
     * Writes a building map beside test.map in the sections that TileMap reads: tile names, each
     * tile's hit rectangle (0,0,16,16), placements, then flag and state rules of the tile layer
     * (the overlay and top sections empty).
     */
    private static String writeBuilding(String name, String[] tiles, short[][] placements, int[][] flagRules,
            int[][] stateRules) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tile count, then each name as modified UTF-8 with a two-byte length.
        out.writeShort(tiles.length);
        for (int i = 0; i < tiles.length; i++) {
            out.writeUTF(tiles[i]);
        }
        // The hit-rectangle section repeats the tile count. Each entry is a byte followed by x, y,
        // width and height as shorts.
        out.writeShort(tiles.length);
        for (int i = 0; i < tiles.length; i++) {
            out.writeByte(4);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(16);
            out.writeShort(16);
        }
        // Each placement is three shorts, where the first is the tile slot and the others are x
        // and y.
        out.writeShort(placements.length);
        for (int i = 0; i < placements.length; i++) {
            for (int j = 0; j < 3; j++) {
                out.writeShort(placements[i][j]);
            }
        }
        // Each empty section is still written as a 0 count. Dropping one would shift every later
        // read.
        out.writeShort(0);
        out.writeShort(0);
        writeRules(out, flagRules, true);
        out.writeShort(0);
        out.writeShort(0);
        writeRules(out, stateRules, false);
        out.writeShort(0);
        out.writeShort(0);
        // new File(URI) needs a "file:" URI, so the resources must sit in a directory, not a jar.
        File dir = new File(TileMap2Test.class.getResource("/sprites/test.map").toURI()).getParentFile();
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        file.write(bytes.toByteArray());
        file.close();
        return "/sprites/" + name;
    }

    /** A rule section: its entry count, then each entry's count and values (flag ids as ints, states as shorts). */
    private static void writeRules(DataOutputStream out, int[][] rules, boolean flags) throws Exception {
        // Counts are shorts. Flag values are four-byte ints and state values are two-byte shorts,
        // so the flags argument must match the section.
        out.writeShort(rules.length);
        for (int i = 0; i < rules.length; i++) {
            out.writeShort(rules[i].length);
            for (int j = 0; j < rules[i].length; j++) {
                if (flags) {
                    out.writeInt(rules[i][j]);
                } else {
                    out.writeShort(rules[i][j]);
                }
            }
        }
    }
}
