/*
 * Runs PathFinder.findPath in a 200 by 200 area with a step of 16 and an 8 by 8 box centred on the
 * walker, once around a single wall and once toward a walled-in goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class PathFinderTest {
    private static final short[] BOX = {-4, -4, 8, 8};
    private static final short[] AREA = {0, 0, 200, 200};

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot("BootMidlet");
    }

    @Test
    public void findsAPathAroundAWall() {
        short[] wall = {70, 0, 20, 150};
        short[][] path = PathFinder.findPath(30, 40, 140, 40, 16, BOX, wall, AREA, false, 0);
        assertNotNull(path);
        assertEquals(140, path[path.length - 1][0]);
        assertEquals(40, path[path.length - 1][1]);
        for (int i = 0; i < path.length; i++) {
            // Each point's box must miss the wall.
            assertFalse(ArrayUtil.rectsIntersect(path[i][0] - 4, path[i][1] - 4, 8, 8, 70, 0, 20, 150));
        }
    }

    @Test
    public void reportsNoneWhenTheGoalIsWalledOff() {
        // Four rectangles enclose the goal at 140, 40 in a ring spanning x 110 to 170 and y 10 to
        // 78.
        short[] ring = {110, 10, 60, 8, 110, 70, 60, 8, 110, 10, 8, 68, 162, 10, 8, 68};
        assertNull(PathFinder.findPath(30, 40, 140, 40, 16, BOX, ring, AREA, false, 0));
    }
}
