/*
 * Unit tests for the game's integer math: angles and trig lookups, the signed gap between two
 * angles, overlap of boxes against a list of boxes, grid pathfinding and fixed-point division. The
 * trig tables are loaded once for the class before any test runs, and JUnit gives each test a
 * fresh Geometry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeometryTest {
    private final Geometry math = new Geometry();

    @BeforeClass
    public static void loadTrig() {
        // The sine and cosine asserts below read these tables, so they are loaded before any test
        // runs.
        ZombieCanvas.loadTrigTables("/math", 0, 1);
    }

    @Test
    public void anglesRunA256UnitTurnCounterclockwiseFromPlusX() {
        // (10, 10) is an eighth of a 256-unit turn, so 32; +Y is a quarter turn, 64.
        assertEquals(32, math.angle(10, 10));
        assertEquals(64, math.angle(0, 5));
        assertEquals(128, math.angle(-5, 0));
        assertEquals(1024, math.cosOf(0));
        assertEquals(1024, math.sinOf(64));
        assertEquals(-1024, math.sinOf(192));
    }

    @Test
    public void angleDiffTakesTheShortWayRoundTheTurn() {
        // Forward from 250 to 5 wraps past 256: 6 + 5 = 11; the reverse gives -11.
        assertEquals(11, math.angleDiff(250, 5));
        assertEquals(-11, math.angleDiff(5, 250));
    }

    @Test
    public void emptyBoxNeverOverlapsAndBoxListsAreSearchedToTheSentinel() {
        int[] a = { 0, 0, 10, 10 };
        int[] twoBoxes = { 50, 50, 60, 60, 5, 5, 20, 20 };
        // EMPTY in a box's first slot ends the list, so the matching box after it is never
        // reached.
        int[] cut = { 50, 50, 60, 60, Geometry.EMPTY, 0, 0, 0, 5, 5, 20, 20 };
        assertTrue(math.overlaps(a, twoBoxes));
        assertFalse(math.overlaps(a, cut));
        assertFalse(math.overlaps(new int[] { Geometry.EMPTY, 0, 100, 100 }, a));
    }

    @Test
    public void pathGoesRoundAWallTargetFirst() {
        // 5 x 3 map, a wall in column 2 with a gap in row 2.
        byte[] cells = { 0, 0, 1, 0, 0,
                         0, 0, 1, 0, 0,
                         0, 0, 0, 0, 0 };
        math.initPathfinder(5, 3, cells);
        short[] out = new short[101];
        // Cell index is row * 5 + column, so the target (4, 0) is cell 4.
        math.searchPath(0, 0, 4, 0, 0, 0, 5, 3, out);
        assertEquals(4, out[1]);
        // The path fills the odd slots of out, and out[0] holds the last slot used, so 15 slots
        // give 8 cells: 5, 10, 11, 12, 13, 14, 9, 4 or the same through 1.
        int steps = (out[0] + 1) / 2;
        assertEquals(8, steps);
        int first = out[out[0]];
        assertTrue(first == 1 || first == 5);
        for (int i = 1; i <= out[0]; i += 2) {
            assertEquals(0, cells[out[i]]);
        }
        // Closing the gap at row 2, column 2 leaves no route, so the count is 0.
        cells[12] = 1;
        math.searchPath(0, 0, 4, 0, 0, 0, 5, 3, out);
        assertEquals(0, out[0]);
    }

    @Test
    public void fixedPointDivideByZeroGivesZero() {
        // One half in 1024ths of a unit is 512.
        assertEquals(512, math.div(1, 2));
        assertEquals(0, math.div(5, 0));
    }
}
