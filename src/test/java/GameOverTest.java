import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player's death, the game over and its choices. */
public class GameOverTest {

    @BeforeClass
    public static void device() {
        CodecTest.recordStores();
    }

    /**
     * A hit that takes the last HP (takeDamage, the call a homing shot's receiveHit makes) plays the death
     * animation; once it has ended the game over shows, says so, and the level stops.
     */
    @Test
    public void theLastHitPlaysTheDeathThenTheGameOver() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        // Damage equal to the HP left is exactly the last hit.
        player.takeDamage(player.getHitPoints());
        TileMapTest.frames(engine, 1);
        // One frame later the death has begun, but the game over (layer 18) is not shown yet.
        assertEquals(3, player.currentState);
        assertEquals(1, ((GameUnit) player.children[18]).getAnimationId());
        assertFalse(TileMapTest.shown(18));
        TileMapTest.waitFor(engine, 18);
        assertEquals("You died", text());
        assertFalse(TileMapTest.shown(4));
        assertTrue(Codec.paused);
    }

    /** From the game over the shop opens and its Back returns there; Retry loads the level again; Main menu leaves. */
    @Test
    public void theGameOverOffersTheShopARetryAndTheMainMenu() {
        Codec engine = TileMapTest.quickPlay();
        die(engine);
        // The shop is layer 24; its Back (232) leads to layer 18, and Retry (594) to the level,
        // layer 4.
        tap(engine, 595, 24);
        assertFalse(TileMapTest.shown(18));
        tap(engine, 232, 18);
        tap(engine, 594, 4);
        Battle player = TileMap.player;
        assertTrue(player.isAlive());
        assertFalse(Codec.paused);
        assertEquals(1, ((Application) Application.instance).getCurrentLevel());
        // A second death after the retry, so that Main menu (596) can be checked to lead to layer
        // 2.
        die(engine);
        tap(engine, 596, 2);
    }

    /**
     * With a life left, the vehicle's HP (takeDamage takes hits from them while the player drives it),
     * the last hit wrecks the vehicle and the player respawns in place on foot with its own HP: no
     * death, no game over, and it walks on.
     */
    @Test
    public void withTheVehicleLeftTheLastHitRespawnsThePlayerInPlace() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        GameUnit vehicle = VehicleTest.take(engine);
        // While the player drives, the hit comes off the vehicle: it keeps 40 after a hit of 20,
        // and the player's energy stays at 100.
        player.takeDamage(20);
        assertEquals(40, vehicle.getHitPoints());
        assertEquals(100, player.energy);
        int x = player.x;
        int z = player.z;
        // 40 is all the vehicle has left, so this hit wrecks it.
        player.takeDamage(40);
        assertTrue(player.getVehicle() == null && player.isAlive());
        assertEquals(100, player.getHitPoints());
        // The respawn lies within 16 units (16 << 10 = 16384) of where the vehicle was hit.
        assertTrue(Math.abs(player.x - x) < 16 << 10 && Math.abs(player.z - z) < 16 << 10);
        TileMapTest.frames(engine, 60);
        assertFalse(TileMapTest.shown(18) || Codec.paused);
        assertFalse(vehicle.isPending());
        x = player.x;
        TileMapTest.press(223);
        TileMapTest.frames(engine, 10);
        TileMapTest.release(223);
        // More than 10 units gained in 10 frames of pad 223 shows that the player walks again.
        assertTrue(player.x > x + (10 << 10));
    }

    static void die(Codec engine) {
        Battle player = TileMap.player;
        player.takeDamage(player.getHitPoints());
        TileMapTest.waitFor(engine, 18);
    }

    /** The game over's message (its kind-16 block). */
    static String text() {
        for (Sprite s = ((Application) Application.instance).getHead(18); s != null; s = s.getNextLink(18)) {
            // The message is the first kind-16 block of layer 18; null if there is none.
            if (s instanceof Block && ((Block) s).getKind() == 16) {
                return ((Block) s).text;
            }
        }
        return null;
    }

    /** A tap on a block, then frames until the given layer shows. */
    static void tap(Codec engine, int id, int layer) {
        TileMapTest.press(id);
        // One frame with the block held, so that the release counts as a tap.
        TileMapTest.frames(engine, 1);
        TileMapTest.release(id);
        TileMapTest.waitFor(engine, layer);
    }
}
