import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The special items (a new save holds two of kind 0, the grenade) in level 1 as Quick Play starts it. */
public class BattleTest {

    @Before
    public void newPhone() {
        // Each call makes fresh in-memory record stores, so no save from an earlier test is found.
        CodecTest.recordStores();
        // The item counts are static and would carry over from the previous test; cleared here,
        // they come from the new save as Quick Play loads it.
        Battle.clearSlots();
    }

    /**
     * The HUD's item panel shows the items held (icon E499, count E545); a first aid (kind 2, given
     * as the shop or a cine gives one) picked in the panel (E505) and used with E475 heals the hurt
     * player and its count falls by one, to none.
     */
    @Test
    public void firstAidPickedInThePanelHealsAndItsCountFalls() {
        Codec engine = TileMapTest.quickPlay();
        Application app = (Application) Application.instance;
        assertTrue(((Block) app.getEntity(499)).isVisible());
        assertEquals("2", ((Block) app.getEntity(545)).text);
        Battle.addItems(2, 1, true);
        Battle player = TileMap.player;
        player.setHealth(40);
        TileMapTest.tap(engine, 505);
        TileMapTest.tap(engine, 475);
        assertEquals(player.getMaxHitPoints(), player.getHitPoints());
        assertEquals(0, Battle.getCount(2));
        assertEquals(2, Battle.getCount(0));
    }

    /**
     * A grenade thrown ahead of the player (E504, then E475) lands by a zombie there and its blast
     * kills it; one grenade is left, and after a restart the game still has one.
     */
    @Test
    public void aThrownGrenadeHurtsAZombieAndItsCountSurvivesARestart() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        // Places are fixed point with 10 fraction bits: 80 << 10 is 81920, 80 whole units ahead of
        // the player.
        TileMap.instance.spawnAt(1, player.x + (80 << 10), player.z + (6 << 10), 0, 16);
        TurretUnit zombie = null;
        // The loop keeps the last sprite of list 4, which the test takes to be the zombie just
        // spawned; an empty list leaves null, and the assertion below then fails.
        for (Sprite s = TileMap.instance.getHead(4); s != null; s = s.getNextLink(4)) {
            zombie = (TurretUnit) s;
        }
        TileMapTest.tap(engine, 504);
        TileMapTest.tap(engine, 475);
        // Twenty frames give the grenade time to fly and blow up before the zombie is checked.
        TileMapTest.frames(engine, 20);
        assertFalse(zombie.isAlive());
        assertEquals(1, Battle.getCount(0));
        // With the static counts cleared, the 1 read after the boot can only come from the save.
        Battle.clearSlots();
        ApplicationTest.boot();
        assertEquals(1, Battle.getCount(0));
    }

    /**
     * After the gun has killed a zombie close by, the two grenades are thrown one after the other
     * (E504, then E475): the count falls 2, 1, 0, and the panel's count (E545) and the selected
     * item's (E97, set again by the next tap on E504) show what is left; with none left the panel
     * closes and a third tap on E475 plays no throw (route 31).
     */
    @Test
    public void twoGrenadesAreThrownOneAfterTheOtherAndTheCountsFollow() {
        Codec engine = TileMapTest.quickPlay();
        Application app = (Application) Application.instance;
        Battle player = TileMap.player;
        TileMap.instance.spawnAt(1, player.x + (20 << 10), player.z, 0, 16);
        // Forty frames let the gun kill the zombie spawned 20 units ahead before any grenade is
        // thrown.
        TileMapTest.frames(engine, 40);
        TileMapTest.tap(engine, 504);
        TileMapTest.tap(engine, 475);
        // A few frames let the throw take its grenade before the counts are read.
        TileMapTest.frames(engine, 4);
        assertEquals(1, Battle.getCount(0));
        assertEquals("1", ((Block) app.getEntity(545)).text);
        // E97 shows the count only as of the last tap on E504, so it is tapped again before it is
        // checked.
        TileMapTest.tap(engine, 504);
        assertEquals("1", ((Block) app.getEntity(97)).text);
        TileMapTest.tap(engine, 475);
        TileMapTest.frames(engine, 4);
        assertEquals(0, Battle.getCount(0));
        assertEquals("0", ((Block) app.getEntity(97)).text);
        assertFalse(((Block) app.getEntity(545)).isVisible());
        // With no grenade left, this tap must not start the throw animation on the player's child
        // 17.
        TileMapTest.tap(engine, 475);
        assertTrue(((GameUnit) player.children[17]).getAnimationId() != 31);
    }

    /** A shot started with startShot enters list 24, not 9; released, it leaves list 24 again. */
    @Test
    public void aStartedShotLeavesTheListItEntered() {
        TileMapTest.quickPlay();
        TileMap map = TileMap.instance;
        Table shot = (Table) map.create(5);
        shot.startShot(0, 10, 0, 1024);
        // The shot is in list 24 only after onEnter; release must unlink it again.
        shot.onEnter();
        assertTrue(map.getHead(24) == shot);
        shot.release();
        assertNull(map.getHead(24));
    }

    /** A record handed to a shot (Unit.load) is taken: its type and place are the record's. */
    @Test
    public void aShotTakesARecord() {
        new Codec();
        Table shot = (Table) new TileMap().create(5);
        // [2] and [3] are the place in whole units: x becomes 30 << 10 = 30720.
        shot.load(new short[] {6, 1, 30, 40, 0});
        assertEquals(30 << 10, shot.x);
    }

    /** A save that holds no grenade: a tap on E475 throws nothing. */
    @Test
    public void anItemWithCountZeroDoesNothing() {
        ApplicationTest.boot();
        // The zeroed count is written to the save and the static one cleared, so Quick Play reads
        // the zero back from the save.
        Battle.typeCounts[0] = 0;
        ZombieCanvas.writeSaveData();
        Battle.clearSlots();
        Codec engine = TileMapTest.quickPlay();
        assertEquals(0, Battle.getCount(0));
        TileMapTest.tap(engine, 475);
        TileMapTest.frames(engine, 4);
        // An empty list 9 after four frames shows that nothing was thrown.
        assertNull(TileMap.instance.getHead(9));
    }

    /**
     * The item panel (the grenades' slot E504) closes as the HUD's Menu button pauses play, and
     * opens again as the in-game menu's Continue (E140) and the gun selector's gun in hand (E480)
     * bring the HUD back.
     */
    @Test
    public void theItemPanelClosesWithTheMenuAndOpensOnContinue() {
        Codec engine = TileMapTest.quickPlay();
        Block slot = (Block) ((Application) Application.instance).getEntity(504);
        assertTrue(slot.isVisible());
        // Device point (236, 344) is game point (344, 4) under the (240 - y, x) turn: the HUD's
        // Menu button.
        InputHandler.pressed(236, 344);
        // One frame between press and release, so that the press is seen as a tap.
        TileMapTest.frames(engine, 1);
        InputHandler.released(236, 344);
        // Two frames for the release to act and the pause to take hold.
        TileMapTest.frames(engine, 2);
        assertTrue(Codec.paused);
        assertFalse(slot.isVisible());
        TileMapTest.tap(engine, 140);
        TileMapTest.tap(engine, 480);
        assertFalse(Codec.paused);
        assertTrue(slot.isVisible());
    }
}
