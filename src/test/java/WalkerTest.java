/*
 * Drives a Walker attached to a Camera frame by frame and checks the camera's position and the
 * walker's state against the world's fixed frame time. Each test gets a fresh world, a camera at
 * the origin and a walker, then steps it by calling update once per frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WalkerTest {
    private TileMap world;
    private Camera camera;
    private Walker walker;

    @BeforeClass
    public static void loadTrig() {
        ZombieCanvas.loadTrigTables("/math", 0, 1);
    }

    /** A walker driving a camera whose world advances 128 ms a frame (an eighth of 1024). */
    @Before
    public void build() {
        new Codec();
        world = new TileMap();
        Codec.frameDelta = 128;
        // Called after frameDelta is set, so the world takes up 128 as its per-frame time.
        world.updateDelta();
        camera = new Camera(world);
        camera.setPosition(0, 0, 0);
        walker = new Walker(camera);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            walker.update();
        }
    }

    @Test
    public void aDirectionMovesTheTargetBySpeedTimesElapsedTime() {
        walker.moveDirection(2, 2048);
        frames(3);
        assertEquals(0, camera.getPositionX());
        // A speed of 2048 scaled by 128/1024 gives 256 a frame, so three frames give 768 along z.
        assertEquals(3 * 256, camera.getZ());
        assertEquals(2, walker.getDirection());
    }

    @Test
    public void aTimedWalkStopsOnceItHasPassedItsDistance() {
        walker.startToward(2048, 0, 2048, true);
        frames(8);
        assertEquals(2048, camera.getPositionX());
        assertFalse(walker.stopped);
        // The ninth frame steps past 2048 to 2304 and stops the walker, and the tenth leaves it
        // there.
        frames(1);
        assertTrue(walker.stopped);
        frames(1);
        assertEquals(2048 + 256, camera.getPositionX());
    }

    @Test
    public void accelerationBuildsSpeedUpToTheLimit() {
        walker.acceleration = 1024;
        walker.setLimits(0, 256);
        walker.moveDirection(0, 0);
        frames(4);
        // speed 0, 128, 256, 256 (capped): steps of 0, 16, 32, 32
        assertEquals(80, camera.getPositionX());
        assertEquals(256, walker.speed);
    }
}
