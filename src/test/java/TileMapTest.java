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
        // One step lets the cell's per-tick update enter the exit again.
        engine.advance(50);
        assertTrue(exitInPlay(map));
    }

    /** A path on a map whose tiles are 16 wide and 32 deep (shifts 4 and 5) ends on the target's row. */
    @Test
    public void aPathEndsOnTheTargetsRowWhenTilesAreDeeperThanWide() {
        quickPlay();
        TileMap map = TileMap.instance;
        byte[] cells = new byte[16];
        // The map is 4 x 4 cells. Shifts 4 and 5 make tiles 16 wide and 32 deep.
        map.setMap(cells, 4, 4, 4, 5, 0);
        Codec.math.initPathfinder(4, 4, cells);
        short[] path = new short[101];
        map.findPath(8 << 10, 8 << 10, 24 << 10, 80 << 10, 0, 0, 64 << 10, 128 << 10, path);
        // The target is column 24 >> 4 = 1 and row 80 >> 5 = 2. Using shift 4 for rows would give
        // row 5, off a 4-row map.
        assertEquals(1, path[1]);
        assertEquals(2, path[2]);
    }

    /** The tile mask Battle tests ground with: a bit per tile kind under a box, -1 once the box leaves the map. */
    @Test
    public void theTileMaskHasABitPerKindUnderABoxAndMinusOneOffTheMap() {
        new Codec();
        TileMap map = new TileMap();
        map.setMap(new byte[] {0, 3, 5, 3}, 2, 2, 4, 4, 0);
        // Tiles are 16 pixels wide, so a box 20 wide covers kinds 0 and 3, giving 1 | 8 = 9. At
        // 40, 40 >> 4 = 2 is past the 2 columns.
        assertEquals(1 | 1 << 3, map.getTileMask(new int[] {0, 0, 20 << 10, 8 << 10}));
        assertEquals(-1, map.getTileMask(new int[] {0, 0, 40 << 10, 8 << 10}));
    }

    /** A unit's box (here a map cell's) moved to a place is centred there, as the unit stands in its box's middle. */
    @Test
    public void aBoxMovedToAPlaceIsCentredThere() {
        new Codec();
        // Kind 6 gives a map cell unit, used here for its box.
        UnitSprite cell = (UnitSprite) new TileMap().create(6);
        cell.setArea(0, 0, 2 << 10, 1 << 10);
        cell.moveTo(5 << 10, 3 << 10);
        int[] box = cell.getSpan();
        // + binds tighter than >>, so this is the box's centre, (box[0] + box[2]) / 2.
        assertEquals(5 << 10, box[0] + box[2] >> 1);
        assertEquals(3 << 10, box[1] + box[3] >> 1);
    }

    /** An objective done (TrainingBuilding.finishWork calls tickAll): the HUD goes and the results screen comes up. */
    @Test
    public void theLevelEndShowsTheResultsInPlaceOfTheHud() {
        Codec engine = quickPlay();
        Application app = (Application) Application.instance;
        assertTrue(app.isLayerShown(4));
        // This is the call TrainingBuilding.finishWork makes. One step then swaps the HUD for the
        // results.
        TileMap.instance.tickAll();
        engine.advance(50);
        assertFalse(app.isLayerShown(4));
        assertTrue(app.isLayerShown(19));
    }

    /**
     * A held pad button (223 + direction: 0 is +x, 2 is +z) walks the player, releasing it stops the
     * player within a step, another button walks it again; the action button E476 plays the attack
     * (state 34) and the player is back to idle and walks afterwards.
     */
    @Test
    public void thePlayerWalksStopsWalksAgainAndAttacks() {
        Codec engine = quickPlay();
        Battle player = TileMap.player;
        int startX = player.x;
        // 223 + 0 walks toward +x, and 225 walks toward +z.
        press(223);
        frames(engine, 10);
        assertTrue(player.x > startX + (10 << 10));
        release(223);
        frames(engine, 1);
        int stopX = player.x;
        frames(engine, 10);
        // Ten frames after the release, the player has moved less than 4 pixels.
        assertTrue(player.x - stopX < 4 << 10);
        int z = player.z;
        press(225);
        frames(engine, 10);
        release(225);
        assertTrue(player.z > z + (10 << 10));
        frames(engine, 2);
        press(476);
        frames(engine, 1);
        release(476);
        frames(engine, 2);
        // 476 is the action button, and state 34 is the attack. It ends by itself, and the player
        // is back to 0 (idle).
        assertEquals(34, player.currentState);
        frames(engine, 10);
        assertEquals(0, player.currentState);
        int x = player.x;
        press(223);
        frames(engine, 10);
        assertTrue(player.x > x + (10 << 10));
    }

    /**
     * The zone on the way to the exit starts level cine 1: the letterbox (layer 16) with the text box
     * showing the cine's line, the HUD (layers 4 and 7) hidden; it ends by itself and play comes
     * back. On a second run a tap skips it at once and the player walks on.
     */
    @Test
    public void aZoneOnTheWayPlaysALevelCineThatEndsByItselfOrOnATap() {
        Codec engine = walkIntoTheZone();
        Application app = (Application) Application.instance;
        Block line = (Block) app.getEntity(13);
        assertTrue(app.isLayerShown(16) && line.isVisible() && app.isLayerShown(line.layer));
        assertEquals(app.labelForId(3000), line.text);
        assertFalse(app.isLayerShown(4) || app.isLayerShown(7));
        // 45 frames of 50 ms (2.25 s) let the cine end by itself.
        frames(engine, 45);
        assertFalse(app.isLayerShown(16) || line.isVisible());
        assertTrue(app.isLayerShown(4) && app.isLayerShown(7));
        engine = walkIntoTheZone();
        app = (Application) Application.instance;
        assertTrue(app.isLayerShown(16));
        // The tap lands away from any button and still skips the cine.
        InputHandler.pressed(120, 200);
        frames(engine, 1);
        InputHandler.released(120, 200);
        assertFalse(app.isLayerShown(16));
        Battle player = TileMap.player;
        int z = player.z;
        press(225);
        frames(engine, 10);
        assertTrue(player.z > z + (10 << 10));
    }

    /**
     * In-game menu, Minimap (E146): the map (layer 5, markers layer 32) with the player's marker and
     * the percentage E436; Back (597) returns to play. Opened again after a walk to the right, the
     * marker has moved right.
     */
    @Test
    public void theMinimapShowsThePlayerAndThePercentageAndOpensAgain() {
        Codec engine = quickPlay();
        Application app = (Application) Application.instance;
        // The minimum value lets the first marker pass the "moved right" check.
        int markerX = Integer.MIN_VALUE;
        for (int i = 0; i < 2; i++) {
            engine.onPause();
            frames(engine, 1);
            CodecTest.tap(engine, 146);
            frames(engine, 2);
            assertTrue(app.isLayerShown(5) && app.isLayerShown(32));
            // Walking does not change the percentage: it reads 0% both times.
            assertEquals("0%", ((Block) app.getEntity(436)).text);
            // The player's marker is the first one the map shows (the zombies' follow it).
            Block marker = null;
            for (Sprite s = app.getHead(32); s != null && marker == null; s = s.getNextLink(32)) {
                if (((Block) s).selected) {
                    marker = (Block) s;
                }
            }
            assertTrue(marker.isVisible() && marker.getX() > markerX);
            markerX = marker.getX();
            CodecTest.tap(engine, 597);
            frames(engine, 2);
            assertFalse(app.isLayerShown(5) || app.isLayerShown(32) || Codec.paused);
            press(223);
            frames(engine, 10);
            release(223);
            frames(engine, 1);
        }
    }

    /** Quick Play, and the pad held to the right until the zone across the way starts its cine. */
    private static Codec walkIntoTheZone() {
        Codec engine = quickPlay();
        press(223);
        // 65 frames of walking right reach the zone.
        frames(engine, 65);
        release(223);
        return engine;
    }

    /**
     * Level 1 holds the player, the exit and five pick-ups: the pick-ups enter their lists (0 and 12)
     * as the area tree enters them, one released leaves them, and the level goes on stepping and
     * drawing frame after frame (an exception would end the test).
     */
    @Test
    public void aReleasedUnitLeavesItsListsAndTheLevelGoesOn() {
        Codec engine = quickPlay();
        TileMap map = TileMap.instance;
        frames(engine, 2);
        // List 7 holds at least the player, the exit and the five pick-ups.
        assertTrue(count(map, 7) >= 7);
        assertEquals(5, count(map, 12));
        Sprite pickUp = map.getHead(12);
        ((Movable) pickUp).release();
        frames(engine, 40);
        assertEquals(4, count(map, 12));
        assertFalse(inList(map, 0, pickUp));
        assertTrue(((Application) Application.instance).isLayerShown(4));
    }

    /**
     * The player's animations run on the frames' times (spr.txt): side B's idle (route 22) loops and
     * never ends; the attack (E476, route 34: 3 frames of 100 ms) ends, and state 34 gives way.
     */
    @Test
    public void theAttackAnimationEndsAfterItsFramesAndALoopRunsOn() {
        Codec engine = quickPlay();
        Battle player = TileMap.player;
        GameUnit sideB = (GameUnit) player.children[18];
        frames(engine, 20);
        assertEquals(22, sideB.getAnimationId());
        assertFalse(sideB.isIdle());
        press(476);
        frames(engine, 1);
        release(476);
        // The attack lasts 3 * 100 ms = 6 frames of 50 ms. After 5 frames it is still playing, and
        // after 9 it has ended.
        frames(engine, 4);
        assertEquals(34, player.currentState);
        assertEquals(34, sideB.getAnimationId());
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
        // With no items the equality would prove nothing, so some must exist.
        assertTrue(items > 0);
        assertEquals(items, Battle.getCount(0));
    }

    /**
     * Cine entries of type 1 (the loader's actors): entry 1 links its actor to entry 0's at (5, 7)
     * with op 13, and in the frames before its next step it stays at that offset.
     */
    @Test
    public void aLinkedCineActorKeepsItsOffsetFromTheTarget() {
        CineLoader loader = new CineLoader();
        byte[] data = {1, 0, 2, 0, 0, 0, 1, 12, 10, 0, 20, 0, 10, 0, 1, 31, 0, 0, 0, 0,
                       1, 1, 2, 0, 0, 0, 1, 13, 0, 5, 0, 7, 0, 10, 0, 1, 31, 0, 0, 0, 0};
        ScriptPlayer player = loader.play(data, 2);
        player.onTick();
        // The expected place is the target's place plus the offset (5, 7), in fixed point.
        assertEquals(15 << 10, loader.actors[1].getX());
        assertEquals(27 << 10, loader.actors[1].getY());
    }

    /** A type 3 entry (with its two-byte sprite id) runs its first step, op 37 here, at its time 0. */
    @Test
    public void aCineEntryWithASpriteIdRunsFromItsFirstStep() {
        CineLoader loader = new CineLoader();
        ScriptPlayer player = loader.play(new byte[] {3, 0, 0, 0, 1, 0, 0, 0, 1, 37, 42, 0}, 1);
        player.onTick();
        assertEquals(42, loader.command);
        assertTrue(player.isFinished());
    }

    /** A cine's loader and screen: it makes actors that keep their place and notes the last command. */
    static class CineLoader extends Movable {
        Movable[] actors = new Movable[2];
        int made;
        int command;

        ScriptPlayer play(byte[] data, int entries) {
            new Codec();
            // Each tick advances the cine by 50 ms, as a frame does.
            Codec.frameDelta = 50;
            ScriptPlayer player = new ScriptPlayer();
            player.bind(this, -1);
            player.load(data, 0, 0, entries);
            player.activate();
            // The player ticks once here. The tests tick again to run the steps.
            player.onTick();
            return player;
        }

        public Movable createActor() {
            // Each actor keeps the last position it was given, so a test can read where the cine
            // put it.
            return actors[made++] = new Movable() {
                int x;
                int y;

                public void setPosition(int x, int y) {
                    this.x = x;
                    this.y = y;
                }

                public int getX() {
                    return x;
                }

                public int getY() {
                    return y;
                }
            };
        }

        public Movable getScreen() {
            return this;
        }

        public void handleCommand(int command) {
            this.command = command;
        }
    }

    /** One frame as ZombieCanvas.updateState runs it: the step, then the drawing pass. */
    static void frames(Codec engine, int count) {
        for (int i = 0; i < count; i++) {
            // advance steps the engine, and onUpdate draws. Both run at 50 ms per frame.
            engine.advance(50);
            engine.onUpdate();
        }
    }

    /** Boot, sound "Yes", Quick Play: level 1 runs. */
    static Codec quickPlay() {
        Codec engine = ApplicationTest.boot();
        CodecTest.tap(engine, 151);
        return engine;
    }

    /** A tap on UI node id during play: the finger down for a frame, then two frames. */
    static void tap(Codec engine, int id) {
        press(id);
        frames(engine, 1);
        release(id);
        frames(engine, 2);
    }

    /** Frames (at most 300) until the layer shows. */
    static void waitFor(Codec engine, int layer) {
        for (int i = 0; i < 300 && !shown(layer); i++) {
            frames(engine, 1);
        }
        assertTrue("layer " + layer, shown(layer));
    }

    static boolean shown(int layer) {
        return ((Application) Application.instance).isLayerShown(layer);
    }

    /** A finger on UI node id of the turned screen, and its release. */
    static void press(int id) {
        Block block = (Block) ((Application) Application.instance).getEntity(id);
        // The finger goes 4 pixels inside the block's corner. On the turned screen, the game's y
        // is flipped against 240 and becomes the screen's x.
        InputHandler.pressed(240 - (block.getY() >> 10) - 4, (block.getX() >> 10) + 4);
    }

    static void release(int id) {
        Block block = (Block) ((Application) Application.instance).getEntity(id);
        InputHandler.released(240 - (block.getY() >> 10) - 4, (block.getX() >> 10) + 4);
    }

    private static int count(TileMap map, int list) {
        int n = 0;
        for (Sprite s = map.getHead(list); s != null; s = s.getNextLink(list)) {
            ++n;
        }
        return n;
    }

    private static boolean inList(TileMap map, int list, Sprite sprite) {
        for (Sprite s = map.getHead(list); s != null; s = s.getNextLink(list)) {
            if (s == sprite) {
                return true;
            }
        }
        return false;
    }

    private static boolean exitInPlay(TileMap map) {
        for (Sprite s = map.getHead(0); s != null; s = s.getNextLink(0)) {
            if (s instanceof TrainingBuilding) {
                return true;
            }
        }
        return false;
    }

}
