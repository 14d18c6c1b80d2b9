import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit's marker (E70 + its slot, layer 7) while the exit is off the screen. */
public class ExitMarkerTest {

    @BeforeClass
    public static void device() {
        CodecTest.recordStores();
    }

    /**
     * Level 1 is two screens tall: a walk down (225) takes the exit off the top of the screen, and
     * its marker shows on the top edge, above the exit; a walk back up (229) brings the exit on the
     * screen, and the marker goes.
     */
    @Test
    public void theExitsMarkerShowsOnTheScreensEdgeTowardItWhileItIsOffTheScreen() {
        Codec engine = TileMapTest.quickPlay();
        TrainingBuilding exit = LevelEndTest.exitOf();
        // Each exit's marker is block 70 plus the exit's slot.
        Block marker = (Block) ((Application) Application.instance).getEntity(70 + exit.slotIndex);
        // Twenty frames let the level settle with the exit on the screen and the marker hidden.
        TileMapTest.frames(engine, 20);
        assertFalse(marker.isVisible());
        walk(engine, 225, exit, false);
        assertTrue(marker.isVisible());
        // The marker sits on the top edge (y 0), at the exit's x.
        assertEquals(0, marker.getY());
        assertEquals(exit.getX(), marker.getX());
        walk(engine, 229, exit, true);
        assertFalse(marker.isVisible());
    }

    /** The pad button held until the exit is on the screen (its top at or below the screen's) or off it. */
    private static void walk(Codec engine, int pad, TrainingBuilding exit, boolean onScreen) {
        TileMapTest.press(pad);
        // This reads as (getY() >= 0) != onScreen: the walk goes on while the exit is not yet
        // where wanted. The 200-frame cap ends a walk that never gets there, so the test fails
        // instead of hanging.
        for (int i = 0; i < 200 && exit.getY() >= 0 != onScreen; i++) {
            TileMapTest.frames(engine, 1);
        }
        TileMapTest.release(pad);
        // Two frames for the marker to follow the last move.
        TileMapTest.frames(engine, 2);
    }
}
