import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The gun selector (layer 40), opened by the in-game menu's Resume, with a second gun bought in play. */
public class GunSelectorTest {

    @Before
    public void newPhone() {
        // Each test gets empty stores. With enabled off, the boot reads IAP again.
        CodecTest.recordStores();
        Application.enabled = false;
    }

    /**
     * The bought gun (gun 1) is in hand; Resume opens the selector, a tap on the first slot puts gun
     * 0 in hand, the HUD's gun indicator E6 names it in its place, and play goes on: the player walks.
     */
    @Test
    public void aPickInTheSelectorPutsThatGunInHandAndPlayGoesOn() {
        Codec engine = ShopTest.boot();
        // 151 is Quick Play, which starts level 1.
        CodecTest.tap(engine, 151);
        ShopTest.buyAGunInPlay(engine);
        Battle player = TileMap.player;
        assertEquals(1, player.attackParams[0]);
        // 140 is the in-game menu's Resume. With a second gun owned, it opens the selector (40),
        // not play.
        CodecTest.tap(engine, 140);
        assertTrue(TileMapTest.shown(40) && !TileMapTest.shown(39));
        // 480 is the selector's first slot.
        TileMapTest.tap(engine, 480);
        assertFalse(TileMapTest.shown(40) || TileMapTest.shown(39) || Codec.paused);
        assertEquals(0, player.attackParams[0]);
        Block indicator = ShopTest.block(6);
        assertEquals("Pistol", indicator.text);
        // The indicator stands at x = 70 pixels, in fixed point.
        assertEquals(70 << 10, indicator.getX());
        int x = player.x;
        TileMapTest.press(223);
        TileMapTest.frames(engine, 10);
        // The player must move more than 10 pixels in 10 frames.
        assertTrue(player.x > x + (10 << 10));
    }

    /** In the vehicle its gun stays in hand after a pick; leaving the vehicle puts the picked gun in hand. */
    @Test
    public void inTheVehicleThePickedGunWaitsUntilThePlayerLeavesIt() {
        Codec engine = ShopTest.boot();
        CodecTest.tap(engine, 151);
        VehicleTest.take(engine);
        ShopTest.buyAGunInPlay(engine);
        Battle player = TileMap.player;
        CodecTest.tap(engine, 140);
        TileMapTest.tap(engine, 481);
        assertFalse(Codec.paused);
        // While the player is in the vehicle, the vehicle's gun (40) stays in hand after the pick.
        assertEquals(40, player.attackParams[0]);
        // The tap on 477 leaves the vehicle. The frames that follow let the picked gun come to
        // hand.
        TileMapTest.tap(engine, 477);
        TileMapTest.frames(engine, 20);
        assertEquals(1, player.attackParams[0]);
    }

    /**
     * The bought gun (gun 1) picked in the selector fires at a zombie in line and, its play run out,
     * fires again before the zombie comes to strike: it needs no hurt to fire again.
     */
    @Test
    public void theBoughtGunFiresAgainAtAZombieWithoutAHurt() {
        Codec engine = ShopTest.boot();
        CodecTest.tap(engine, 151);
        ShopTest.buyAGunInPlay(engine);
        CodecTest.tap(engine, 140);
        TileMapTest.tap(engine, 481);
        Battle player = TileMap.player;
        int hp = player.getHitPoints();
        TurretUnit zombie = TurretUnitTest.spawnBesideThePlayer(engine, 26, 0);
        Block ammo = ShopTest.block(8);
        int shots = 0;
        // This counts frames in which the ammo count dropped. It gives up after 20 frames, so a
        // gun that never fires twice fails the assertion instead of looping.
        for (int i = 0; i < 20 && shots < 2; i++) {
            int before = Integer.parseInt(ammo.text);
            TileMapTest.frames(engine, 1);
            shots += Integer.parseInt(ammo.text) < before ? 1 : 0;
        }
        assertEquals(2, shots);
        assertSame(zombie, player.getAimTarget());
        // Unchanged hit points show the second shot came before any strike.
        assertEquals(hp, player.getHitPoints());
    }
}
