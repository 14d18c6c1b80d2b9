import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraTest {
    @Test
    public void anObserverScrollMovesTheViewAlongTheHeadingAtOnce() {
        // The trig tables must be loaded before a heading can be turned into a direction.
        ZombieCanvas.loadTrigTables("/math", 0, 1);
        new Codec();
        TileMap world = new TileMap();
        // updateDelta reads frameDelta into the world, so each update moves one 128 ms step: 2048
        // × 128 >> 10 = 256.
        Codec.frameDelta = 128;
        world.updateDelta();
        Camera camera = new Camera(world);
        Observer observer = camera;
        // heading 3 scrolls towards +x at 2048 units a second: 256 units a 128 ms frame
        observer.setScrolling(true, 3, 2048);
        camera.update();
        assertEquals(256, camera.getX());
        camera.update();
        assertEquals(512, camera.getX());
        assertEquals(0, camera.getZ());
    }

    /** Cine commands 108 and 110: the view stays on the point looked at until the camera follows the player again. */
    @Test
    public void aCineLooksAtAPointThenFollowsThePlayerAgain() {
        CodecTest.recordStores();
        Codec engine = TileMapTest.quickPlay();
        Camera camera = TileMap.instance.getCamera();
        TileMap.player.scrollTo(300, 200);
        TileMapTest.frames(engine, 3);
        // scrollTo takes whole units while the camera keeps fixed point, so 300 becomes 307200.
        assertEquals(300 << 10, camera.getLastX());
        TileMap.player.resetCamera();
        TileMapTest.frames(engine, 3);
        assertTrue(camera.getLastX() != 300 << 10);
    }
}
