import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pick-ups of level 1 as Quick Play starts it, walked over by the player; other units set up in that level. */
public class GameUnitTest {

    @Before
    public void newPhone() {
        CodecTest.recordStores();
    }

    /**
     * The coin on the player's row (rec 24 13, reward 10): walked over, it is picked up once and
     * leaves play; the score (E45) and the money rise by 10 and the coin counter (E65) shows the money.
     */
    @Test
    public void walkingOverACoinRaisesTheCoinCounterAndTheMoney() {
        Codec engine = TileMapTest.quickPlay();
        Application app = (Application) Application.instance;
        int money = Battle.money;
        // Pick-ups are sought by place in whole units; their x and z are fixed point, so they are
        // compared with x << 10.
        Sprite coin = pickUpAt(90, 120);
        TileMapTest.press(223);
        // Twenty-five frames of pad 223 carry the player over the coin at (90, 120).
        TileMapTest.frames(engine, 25);
        TileMapTest.release(223);
        assertEquals(money + 10, Battle.money);
        assertEquals(String.valueOf(money + 10), ((Block) app.getEntity(65)).text);
        assertEquals("10", ((Block) app.getEntity(45)).text);
        // List 12 holds the pick-ups in play; the taken coin must be gone from it.
        assertFalse(inList(12, coin));
    }

    /** The health pick-up below the player (energy 30): walked over, it gives the hurt player 30 HP back. */
    @Test
    public void walkingOverHealthRestoresHitPoints() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        player.setHealth(50);
        Sprite health = pickUpAt(40, 165);
        TileMapTest.press(225);
        TileMapTest.frames(engine, 15);
        TileMapTest.release(225);
        // 50 + 30 = 80.
        assertEquals(80, player.getHitPoints());
        assertFalse(inList(12, health));
    }

    /**
     * The destructible ahead of the player (rec 12 50, energy 50): a grenade thrown from the start
     * (E504, then E475) breaks it; it drops five coins of 2 that hop to the player, who takes them
     * all, and it leaves play.
     */
    @Test
    public void aDestructibleBrokenByTheAttackDropsPickUpsThePlayerTakes() {
        // Cleared so that the counts come from the new save, which holds the two grenades the
        // throw needs.
        Battle.clearSlots();
        Codec engine = TileMapTest.quickPlay();
        Sprite crate = TileMap.instance.getHead(11);
        int money = Battle.money;
        TileMapTest.tap(engine, 504);
        TileMapTest.tap(engine, 475);
        // Seventy frames cover the throw, the blast, and the five coins hopping to the player.
        TileMapTest.frames(engine, 70);
        assertFalse(inList(11, crate));
        // Five coins of 2 make the 10.
        assertEquals(money + 10, Battle.money);
    }

    /** A vertical flip leaves the horizontal one as it was: applyPath mirrors x only after setFlipX. */
    @Test
    public void aVerticalFlipKeepsTheHorizontalFlipOfThePath() {
        new Codec();
        GameUnit unit = new GameUnit(new TileMap());
        int[] out = {5, 7, -19870226};
        unit.setFlipY(true);
        unit.applyPath(0, out);
        // With only the vertical flip, x is not mirrored and stays 5.
        assertEquals(5, out[0]);
        unit.setFlipX(true);
        unit.setFlipY(false);
        unit.applyPath(0, out);
        // With the horizontal flip, x is mirrored to -5.
        assertEquals(-5, out[0]);
    }

    /** A type 72 unit set up in mode 2 ([9]) takes units of every kind. */
    @Test
    public void aType72UnitInModeTwoAcceptsEveryKind() {
        TileMapTest.quickPlay();
        GameUnit unit = (GameUnit) TileMap.instance.create(4);
        unit.load(new short[] {72, 90, 100, 120, 6, 0, 0, 0, 0, 2, 1});
        assertTrue(unit.acceptsKind(5) && unit.acceptsKind(6));
    }

    /** A type 69 unit just ahead of the player: the player's attack (E476) reaching it sets it off (state 1, animation 3). */
    @Test
    public void theAttackReachingAType69UnitSetsItOff() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        GameUnit unit = (GameUnit) TileMap.instance.create(4);
        // Record places are whole units held in shorts: the player's x >> 10, plus 14, puts the
        // unit 14 units ahead.
        unit.load(new short[] {69, 91, (short) ((player.x >> 10) + 14), (short) (player.z >> 10), 0});
        unit.activate();
        // Two frames in play, with no attack, must leave it in state 0.
        TileMapTest.frames(engine, 2);
        assertEquals(0, unit.currentState);
        TileMapTest.tap(engine, 476);
        assertEquals(1, unit.currentState);
        assertEquals(3, unit.getAnimationId());
    }

    /** The level's crate made a layer 25 unit: hit three times (a zombie's damage), it keeps one burning hazard (type 12, layer 24). */
    @Test
    public void aLayer25UnitHitAgainKeepsItsOneHazard() {
        Codec engine = TileMapTest.quickPlay();
        GameUnit crate = (GameUnit) TileMap.instance.getHead(11);
        crate.layer = 25;
        TurretUnit zombie = TurretUnitTest.spawnBesideThePlayer(engine, 60, 60);
        for (int i = 0; i < 3; i++) {
            // Each unlinkFrom call from the zombie counts as one hit.
            crate.unlinkFrom(zombie);
        }
        int hazards = 0;
        for (Sprite s = TileMap.instance.getHead(11); s != null; s = s.getNextLink(11)) {
            // Only type-12 units in layer 24 in list 11 are counted; more than one means a later
            // hit made another hazard.
            hazards += s.type == 12 && ((Unit) s).layer == 24 ? 1 : 0;
        }
        assertEquals(1, hazards);
    }

    /** A coin placed on the screen's item slots (placeAt) and reset gives its slot back. */
    @Test
    public void aPlacedUnitResetGivesItsSlotBack() {
        TileMapTest.quickPlay();
        Unit coin = (Unit) pickUpAt(90, 120);
        coin.placeAt(2);
        coin.reset();
        // -1 means that the unit holds no slot.
        assertEquals(-1, coin.slotIndex);
    }

    /**
     * A trooper (type 55) beside the player, ordered ([15] 2) to attack unit 99, which its world
     * (a new map, with no area cells) lacks: it stays idle and its next turn runs. Its draw pass
     * (onRefresh) makes it wait in play, so its turns (onStart) are taken here directly.
     */
    @Test
    public void aTrooperWhoseTargetIsNotInItsWorldStaysIdle() {
        TileMapTest.quickPlay();
        Trooper trooper = trooper(new TileMap());
        trooper.onStart();
        assertEquals(0, trooper.currentState);
        // A second turn shows that the first left the trooper idle.
        trooper.onStart();
        assertEquals(0, trooper.currentState);
    }

    /** A trooper entered in play runs its frames; its footprint (getOffsets) follows it. */
    @Test
    public void aTrooperInPlayRunsItsFrames() {
        Codec engine = TileMapTest.quickPlay();
        Trooper trooper = trooper(TileMap.instance);
        trooper.onEnter();
        TileMapTest.frames(engine, 3);
        int[] box = trooper.getOffsets();
        // box[0] and box[2] are the footprint's left and right edges, in the same fixed point as
        // x.
        assertTrue(box[0] < trooper.x && trooper.x < box[2]);
    }

    /** A trooper of the map 20 units ahead of the player, idle, in the player's lane, ordered to attack unit 99. */
    private static Trooper trooper(TileMap map) {
        Battle player = TileMap.player;
        Trooper trooper = (Trooper) map.create(2);
        // [10] 99 names the target, and [15] 2 orders the attack.
        trooper.load(new short[] {55, 92, (short) ((player.x >> 10) + 20), (short) (player.z >> 10), 13,
                121, 1, 0, 0, 50, 99, 1, -1, 0, 0, 2, 0, 0});
        trooper.activate();
        return trooper;
    }

    private static Sprite pickUpAt(int x, int z) {
        for (Sprite s = TileMap.instance.getHead(12); s != null; s = s.getNextLink(12)) {
            if (((Board) s).x == x << 10 && ((Board) s).z == z << 10) {
                return s;
            }
        }
        // Fails the test, naming the place where a pick-up was sought.
        throw new AssertionError("no pick-up at " + x + "," + z);
    }

    private static boolean inList(int list, Sprite sprite) {
        for (Sprite s = TileMap.instance.getHead(list); s != null; s = s.getNextLink(list)) {
            if (s == sprite) {
                return true;
            }
        }
        return false;
    }
}
