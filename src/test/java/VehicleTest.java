import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The vehicle of level 1 (GameUnit type 77, record 70): taken with E477, driven with the pad, left. */
public class VehicleTest {

    /**
     * The record stores are set up once per class. Nothing here reads Battle.kills or
     * levelProgress, so they are not reset.
     */
    @BeforeClass
    public static void device() {
        CodecTest.recordStores();
    }

    /**
     * The player walks to the vehicle and takes it (its HP stand for the player's); gas (229) drives
     * it along its heading, the turn pad (227) turns it through headings of 16 as it goes; a tap on
     * E477 leaves it where it stopped, and the player has its own HP again.
     */
    @Test
    public void thePlayerTakesTheVehicleDrivesItTurnsItAndLeavesIt() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        GameUnit vehicle = take(engine);
        assertSame(vehicle, player.getVehicle());
        // While riding, the player stands on the vehicle, and 60 HP are the vehicle's.
        assertTrue(player.x == vehicle.x && player.z == vehicle.z);
        assertEquals(60, player.getHitPoints());
        int x = player.x;
        TileMapTest.press(229);
        TileMapTest.frames(engine, 15);
        TileMapTest.release(229);
        // Gas alone moves the player over 10 units in 15 frames and leaves heading 0.
        assertTrue(player.x > x + (10 << 10));
        assertEquals(0, player.direction16);
        int z = player.z;
        TileMapTest.press(227);
        // This turns for up to 40 frames and stops as soon as the heading leaves 0 and is at most
        // 10.
        for (int i = 0; i < 40 && (player.direction16 == 0 || player.direction16 > 10); i++) {
            TileMapTest.frames(engine, 1);
        }
        TileMapTest.release(227);
        assertTrue(player.direction16 > 8 && player.direction16 <= 10);
        assertTrue(player.z < z - (10 << 10));
        // It goes the way it heads: heading h of 16 is the angle h * 16 of a 256 turn.
        x = player.x;
        z = player.z;
        TileMapTest.frames(engine, 3);
        // Heading h gives angle h << 4 of 256; heading 9, for example, is 144.
        int angle = player.direction16 << 4;
        // The casts to long keep the product of a fixed-point displacement and a trig value from
        // overflowing int.
        assertTrue((player.x - x) * (long) Codec.math.cosOf(angle) + (player.z - z) * (long) Codec.math.sinOf(angle) > 0);
        TileMapTest.tap(engine, 477);
        assertNull(player.getVehicle());
        assertEquals(100, player.getHitPoints());
        // Leaving puts the player within 16 units of the vehicle; three frames later it is offered
        // again and E477 shows.
        assertTrue(Unit.distance(vehicle, player) < 16 << 10);
        TileMapTest.frames(engine, 3);
        assertSame(vehicle, player.getOfferedVehicle());
        assertTrue(shown((Block) ((Application) Application.instance).getEntity(477)));
    }

    /** Away from the vehicle E477 is hidden and a tap on it takes nothing; within reach it shows, and walking away hides it. */
    @Test
    public void theVehicleIsOfferedOnlyWithinReach() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        Block mount = (Block) ((Application) Application.instance).getEntity(477);
        // Before the walk a tap on E477 must take nothing.
        TileMapTest.tap(engine, 477);
        assertNull(player.getVehicle());
        assertFalse(shown(mount));
        walkToTheVehicle(engine);
        assertTrue(shown(mount));
        // On foot the turn pad walks the player away for 15 frames, which clears the offer.
        TileMapTest.press(227);
        TileMapTest.frames(engine, 15);
        TileMapTest.release(227);
        TileMapTest.frames(engine, 2);
        assertNull(player.getOfferedVehicle());
        assertFalse(shown(mount));
    }

    /**
     * The turn pad turns nothing while the vehicle stands; the brake (225) stops it, and only a second
     * press after letting go drives it backward.
     */
    @Test
    public void aTurnNeedsSpeedAndTheBrakeStopsBeforeItReverses() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        take(engine);
        int x = player.x;
        // A standing vehicle neither turns nor moves under the turn pad.
        TileMapTest.press(227);
        TileMapTest.frames(engine, 10);
        TileMapTest.release(227);
        assertEquals(0, player.direction16);
        assertEquals(x, player.x);
        TileMapTest.press(229);
        TileMapTest.frames(engine, 8);
        TileMapTest.release(229);
        TileMapTest.press(225);
        TileMapTest.frames(engine, 12);
        // After 12 frames of brake the vehicle has stopped; five more held frames must not move it
        // back.
        x = player.x;
        TileMapTest.frames(engine, 5);
        TileMapTest.release(225);
        assertEquals(x, player.x);
        assertEquals(8, player.currentState);
        // One frame with the brake released comes before the second press, which reverses more
        // than 4 units.
        TileMapTest.frames(engine, 1);
        TileMapTest.press(225);
        TileMapTest.frames(engine, 10);
        TileMapTest.release(225);
        assertTrue(player.x < x - (4 << 10));
    }

    /**
     * The zombie the player aims at (slot 19, as chooseTarget sets it on foot) is the driven
     * vehicle's target: its turret (side A) turns to it and fires (route 133), shot after shot in
     * one ride, shots in list 9.
     */
    @Test
    public void theTurretTurnsToTheZombieAimedAtAndFiresAgain() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        take(engine);
        Movable zombie = null;
        // This waits up to 100 frames for a zombie to appear in list 4.
        for (int i = 0; i < 100 && zombie == null; i++) {
            TileMapTest.frames(engine, 1);
            zombie = (Movable) TileMap.instance.getHead(4);
        }
        player.setAimTarget(zombie);
        int fired = 0;
        for (int i = 0; i < 40 && fired < 2; i++) {
            // List 9 is copied before each frame; any shot in it afterwards that was not in the
            // copy counts as fired.
            java.util.Vector shots = new java.util.Vector();
            for (Sprite s = TileMap.instance.getHead(9); s != null; s = s.getNextLink(9)) {
                shots.addElement(s);
            }
            TileMapTest.frames(engine, 1);
            for (Sprite s = TileMap.instance.getHead(9); s != null; s = s.getNextLink(9)) {
                fired += shots.contains(s) ? 0 : 1;
            }
        }
        assertEquals(2, fired);
        // Route 133 is the animation of the turret at children[17].
        assertEquals(133, ((GameUnit) player.children[17]).getAnimationId());
    }

    /** The HUD (layer 4) goes while the player rides; after the ride its Menu (360,10) opens the in-game menu. */
    @Test
    public void afterARideTheMenuOpensTheInGameMenu() {
        Codec engine = TileMapTest.quickPlay();
        take(engine);
        // Layer 4 is the HUD.
        assertFalse(TileMapTest.shown(4));
        TileMapTest.tap(engine, 477);
        LevelEndTest.tapAt(engine, 360, 10);
        // The Menu tap must show layer 39 and pause.
        assertTrue(TileMapTest.shown(39) && Codec.paused);
    }

    /** Walking right past the crate (rec 12 50, beside the vehicle, first in list 11): it is never the piece offered. */
    @Test
    public void passingTheCrateOffersNothing() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        GameUnit crate = (GameUnit) TileMap.instance.getHead(11);
        TileMapTest.press(223);
        for (int i = 0; i < 45; i++) {
            TileMapTest.frames(engine, 1);
            // The check runs every frame, so the crate is never offered even for a single frame.
            assertTrue(player.getOfferedVehicle() != crate);
        }
        TileMapTest.release(223);
        // Over 32 units past the crate shows the walk went all the way by it.
        assertTrue(player.x > crate.x + (32 << 10));
    }

    /** Quick Play's player walks right to the vehicle and taps E477: it rides the vehicle. */
    static GameUnit take(Codec engine) {
        walkToTheVehicle(engine);
        GameUnit vehicle = (GameUnit) TileMap.player.getOfferedVehicle();
        TileMapTest.tap(engine, 477);
        return vehicle;
    }

    /** The pad held right (223) until the vehicle is offered (slot 21), then let go. */
    private static void walkToTheVehicle(Codec engine) {
        TileMapTest.press(223);
        // This walks for up to 40 frames and lets go as soon as a vehicle is offered; three more
        // frames let the walk settle.
        for (int i = 0; i < 40 && TileMap.player.getOfferedVehicle() == null; i++) {
            TileMapTest.frames(engine, 1);
        }
        TileMapTest.release(223);
        TileMapTest.frames(engine, 3);
    }

    /** Shown and touchable, as Block's tap test asks. */
    private static boolean shown(Block block) {
        return block.isVisible() && block.dirty && block.enabled;
    }
}
