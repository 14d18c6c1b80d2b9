import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

    @BeforeClass
    public static void device() {
        CodecTest.recordStores();
    }

    /**
     * Level start: the exit zone enters play (list 0, ticked) as a child of its map cell in the area tree;
     * deactivateAll lets it go and, after activateAll, the cell's per-tick update enters it again.
     */
    @Test
    public void theExitEntersPlayThroughItsCellAndAgainAfterAHold() {
        Codec engine = quickPlay();
        TileMap map = TileMap.instance;
        assertTrue(exitInPlay(map));
        map.deactivateAll();
        assertFalse(exitInPlay(map));
        map.activateAll();
        engine.advance(50);
        assertTrue(exitInPlay(map));
    }

    /** The tile mask Battle tests ground with: a bit per tile kind under a box, -1 once the box leaves the map. */
    @Test
    public void theTileMaskHasABitPerKindUnderABoxAndMinusOneOffTheMap() {
        new Codec();
        TileMap map = new TileMap();
        map.setMap(new byte[] {0, 3, 5, 3}, 2, 2, 4, 4, 0);
        assertEquals(1 | 1 << 3, map.getTileMask(new int[] {0, 0, 20 << 10, 8 << 10}));
        assertEquals(-1, map.getTileMask(new int[] {0, 0, 40 << 10, 8 << 10}));
    }

    /** An objective done (TrainingBuilding.finishWork calls tickAll): the HUD goes and the results screen comes up. */
    @Test
    public void theLevelEndShowsTheResultsInPlaceOfTheHud() {
        Codec engine = quickPlay();
        Application app = (Application) Application.instance;
        assertTrue(app.isKeyDown(4));
        TileMap.instance.tickAll();
        engine.advance(50);
        assertFalse(app.isKeyDown(4));
        assertTrue(app.isKeyDown(19));
    }

    /** In the level a held pad button (223 + direction, here 0: +x) walks the player that way. */
    @Test
    public void aHeldPadButtonWalksThePlayer() {
        Codec engine = quickPlay();
        Battle player = TileMap.currentMode;
        int startX = player.x;
        Block pad = (Block) ((Application) Application.instance).getEntity(223);
        InputHandler.pressed(240 - (pad.getY() >> 10) - 4, (pad.getX() >> 10) + 4);
        for (int i = 0; i < 10; i++) {
            engine.advance(50);
        }
        assertTrue("the start is on the map", startX >= 0 && startX < 400 << 10);
        assertTrue(player.x > startX + (10 << 10));
    }

    /**
     * The player's animations run on the frames' times (spr.txt): side B's idle (route 22) loops and
     * never ends; the attack (E476, route 34: 3 frames of 100 ms) ends, and state 34 gives way.
     */
    @Test
    public void theAttackAnimationEndsAfterItsFramesAndALoopRunsOn() {
        Codec engine = quickPlay();
        Battle player = TileMap.currentMode;
        GameUnit sideB = (GameUnit) player.children[18];
        // Stands in for resetBoard's startAnimation (a Movable neutral): the sides are shown.
        sideB.setDirty(true);
        ((GameUnit) player.children[17]).setDirty(true);
        frames(engine, 20);
        assertEquals(22, sideB.getMoveStep());
        assertFalse(sideB.isIdle());
        Block action = (Block) ((Application) Application.instance).getEntity(476);
        int x = (action.getX() >> 10) + 4;
        int y = (action.getY() >> 10) + 4;
        InputHandler.pressed(240 - y, x);
        frames(engine, 1);
        InputHandler.released(240 - y, x);
        frames(engine, 4);
        assertEquals(34, player.currentState);
        assertEquals(34, sideB.getMoveStep());
        frames(engine, 4);
        assertTrue(player.currentState != 34);
    }

    /** No input, no item: the item-use branch waits for route 31's animation, which the level start does not play. */
    @Test
    public void noItemIsSpentAtLevelStartWithoutInput() {
        Codec engine = ApplicationTest.boot();
        int items = Battle.getCount(0);
        CodecTest.tap(engine, 151);
        frames(engine, 20);
        assertTrue(items > 0);
        assertEquals(items, Battle.getCount(0));
    }

    /** One frame as ZombieCanvas.updateState runs it: the step, then the drawing pass. */
    private static void frames(Codec engine, int count) {
        for (int i = 0; i < count; i++) {
            engine.advance(50);
            engine.onUpdate();
        }
    }

    /** Boot, sound "Yes", Quick Play: level 1 runs. */
    private static Codec quickPlay() {
        Codec engine = ApplicationTest.boot();
        CodecTest.tap(engine, 151);
        return engine;
    }

    private static boolean exitInPlay(TileMap map) {
        for (Sprite s = map.getHead(0); s != null; s = s.getSiblingAt(0)) {
            if (s instanceof TrainingBuilding) {
                return true;
            }
        }
        return false;
    }

}
