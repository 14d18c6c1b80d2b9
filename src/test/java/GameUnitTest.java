import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pick-ups of level 1 as Quick Play starts it, walked over by the player. */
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
        Sprite coin = pickUpAt(90, 120);
        TileMapTest.press(223);
        TileMapTest.frames(engine, 25);
        TileMapTest.release(223);
        assertEquals(money + 10, Battle.money);
        assertEquals(String.valueOf(money + 10), ((Block) app.getEntity(65)).text);
        assertEquals("10", ((Block) app.getEntity(45)).text);
        assertFalse(inList(12, coin));
    }

    /** The health pick-up below the player (energy 30): walked over, it gives the hurt player 30 HP back. */
    @Test
    public void walkingOverHealthRestoresHitPoints() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.currentMode;
        player.setHealth(50);
        Sprite health = pickUpAt(40, 165);
        TileMapTest.press(225);
        TileMapTest.frames(engine, 15);
        TileMapTest.release(225);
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
        Battle.clearSlots();
        Codec engine = TileMapTest.quickPlay();
        Sprite crate = TileMap.instance.getHead(11);
        int money = Battle.money;
        TileMapTest.tap(engine, 504);
        TileMapTest.tap(engine, 475);
        TileMapTest.frames(engine, 70);
        assertFalse(inList(11, crate));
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
        assertEquals(5, out[0]);
        unit.setFlipX(true);
        unit.setFlipY(false);
        unit.applyPath(0, out);
        assertEquals(-5, out[0]);
    }

    private static Sprite pickUpAt(int x, int z) {
        for (Sprite s = TileMap.instance.getHead(12); s != null; s = s.getSiblingAt(12)) {
            if (((Board) s).x == x << 10 && ((Board) s).z == z << 10) {
                return s;
            }
        }
        throw new AssertionError("no pick-up at " + x + "," + z);
    }

    private static boolean inList(int list, Sprite sprite) {
        for (Sprite s = TileMap.instance.getHead(list); s != null; s = s.getSiblingAt(list)) {
            if (s == sprite) {
                return true;
            }
        }
        return false;
    }
}
