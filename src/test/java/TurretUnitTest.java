import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Zombies in level 1 as Quick Play starts it: they come from the spawners, hurt the player, and die to its attack and its gun. */
public class TurretUnitTest {

    /**
     * Battle.kills and Battle.levelProgress are static, so they are zeroed before each test;
     * otherwise kills and XP from one test would carry into the next one's counts.
     */
    @Before
    public void newPhone() {
        CodecTest.recordStores();
        Battle.kills = 0;
        Battle.levelProgress = 0;
    }

    /**
     * Standing still, the player sees zombies come out of the spawners and walk to it; the one that
     * reaches it strikes, and the HP falls by the zombie's damage (10, rec 14), once for the strike.
     * Zombies striking side by side do not hurt each other.
     */
    @Test
    public void zombiesComeFromTheSpawnersWalkToThePlayerAndHurtIt() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        int hp = player.getHitPoints();
        TileMapTest.frames(engine, 10);
        TurretUnit zombie = (TurretUnit) TileMap.instance.getHead(4);
        assertTrue(zombie != null && zombie.isAlive());
        int far = Unit.distance(zombie, player);
        TileMapTest.frames(engine, 20);
        // Positions carry 10 fraction bits, so 15 << 10 is 15 units: in 20 frames the zombie must
        // close in by more than that.
        assertTrue(Unit.distance(zombie, player) < far - (15 << 10));
        int frames = 0;
        // The wait is capped at 300 frames, so a zombie that never strikes fails the next
        // assertion instead of hanging the test.
        while (player.getHitPoints() == hp && frames++ < 300) {
            TileMapTest.frames(engine, 1);
        }
        assertEquals(hp - 10, player.getHitPoints());
        // This walks list 4 to the first zombie whose getPrevious() is set and takes it as the one
        // that struck.
        TurretUnit striker = (TurretUnit) TileMap.instance.getHead(4);
        while (striker.getPrevious() == null) {
            striker = (TurretUnit) striker.getNextLink(4);
        }
        // Two more frames leave the HP at hp - 10, so a strike hurts once and not on every frame
        // it lasts.
        TileMapTest.frames(engine, 2);
        assertEquals(hp - 10, player.getHitPoints());
        // A second zombie is placed on the striker's spot; after 20 frames the striker still has
        // its full 30 energy.
        TileMap.instance.spawnAt(1, striker.x, striker.z, 0, 16);
        TileMapTest.frames(engine, 20);
        assertEquals(30, striker.energy);
    }

    /**
     * A zombie beside the player: one strike of the action button takes 20 of its 30 energy and it
     * staggers (no second hit from the same strike); the second kills it. Dead, it is no target and
     * plays its death, then leaves play; the kill counter, the combo and XP (its reward, 5) rise.
     */
    @Test
    public void twoStrikesOfTheAttackButtonKillAZombie() {
        Codec engine = TileMapTest.quickPlay();
        TurretUnit zombie = spawnBesideThePlayer(engine, 14, 8);
        strike(engine);
        assertEquals(10, zombie.energy);
        // These four frames fall inside the stagger. The energy must stay at 10, and the player's
        // state must be back to 0 before the second strike.
        TileMapTest.frames(engine, 4);
        assertEquals(10, zombie.energy);
        assertEquals(0, TileMap.player.currentState);
        strike(engine);
        assertFalse(zombie.isAlive());
        assertNull(zombie.getTarget());
        // A dead zombie stays in list 4 while its death plays; the 25 frames below let it leave
        // lists 4 and 0.
        assertTrue(inList(4, zombie));
        assertEquals(1, Battle.kills);
        assertEquals(5, Battle.levelProgress);
        // E7's progress is the combo count.
        assertEquals(1, ((Block) ((Application) Application.instance).getEntity(7)).progress);
        TileMapTest.frames(engine, 25);
        assertFalse(inList(4, zombie));
        assertFalse(inList(0, zombie));
    }

    /**
     * A zombie in the line the player faces comes within the gun's range: the gun fires on it by
     * itself and a shot kills it (power 80); on the HUD (E8) the empty gun of the level start
     * reloads once and its ammo falls shot by shot.
     */
    @Test
    public void theGunFiresAtAZombieInRangeKillsItAndReloads() {
        Codec engine = TileMapTest.quickPlay();
        Block ammo = (Block) ((Application) Application.instance).getEntity(8);
        int shown = Integer.parseInt(ammo.text);
        // dz 0 keeps the zombie on the line the player faces, 26 units out.
        TurretUnit zombie = spawnBesideThePlayer(engine, 26, 0);
        int reloads = 0;
        // The start of 10 is only a ceiling for the running minimum; the check is that the ammo
        // shown dips below 5.
        int least = 10;
        for (int i = 0; i < 20 && zombie.isAlive(); i++) {
            int now = Integer.parseInt(ammo.text);
            // Any rise in the ammo shown between frames counts as one reload.
            reloads += now > shown ? 1 : 0;
            least = Math.min(least, now);
            shown = now;
            TileMapTest.frames(engine, 1);
        }
        assertEquals(1, reloads);
        assertTrue(least < 5);
        assertFalse(zombie.isAlive());
        assertEquals(1, Battle.kills);
    }

    /**
     * Death: the spawners keep a slot's cap of zombies in play (here 2); the gun kills the one that
     * comes in line, it leaves play after its death, and a new zombie takes its place.
     */
    @Test
    public void aDeadZombieLeavesPlayAndANewOneTakesItsPlace() {
        Codec engine = TileMapTest.quickPlay();
        TileMap.instance.setSlotCap(1, 2);
        // These 60 frames give the spawners time to fill slot 1 up to its cap of 2.
        TileMapTest.frames(engine, 60);
        assertEquals(2, zombies(false));
        // This waits up to 100 frames for the gun's first kill.
        for (int i = 0; i < 100 && Battle.kills == 0; i++) {
            TileMapTest.frames(engine, 1);
        }
        assertEquals(1, zombies(true));
        TileMapTest.frames(engine, 25);
        assertEquals(0, zombies(true));
        assertEquals(2, zombies(false));
    }

    /**
     * A type-79 unit (UnitSprite) beside the player: its first tick plays its animation [5]; once that
     * is over (the second), the next tick would place a zombie from the pool (a roll of 0 to 100 is never below [6],
     * 0), and with none to be had it goes on with its turn and plays [8].
     */
    @Test
    public void aType79UnitGoesOnWithItsTurnWhenNoZombieIsToBeHad() {
        TileMapTest.quickPlay();
        Battle player = TileMap.player;
        UnitSprite unit = (UnitSprite) TileMap.instance.create(6);
        // The player's position is shifted down to whole units because the record holds shorts.
        // Index [5] is 0, [6] is 0 and [8] is 1, so animation 1 is the one played when no zombie
        // is placed.
        unit.load(new short[] {79, 90, (short) (player.x >> 10), (short) (player.z >> 10), 4, 0, 0, 100, 1});
        unit.start();
        // Three ticks: the first plays [5], the second ends it, and the third tries the pool.
        for (int i = 0; i < 3; i++) {
            unit.tick();
        }
        assertEquals(1, unit.getAnimationId());
    }

    /**
     * At the level start both bars are drawn: their frames (E30, E46), the HP fill full and the XP fill as
     * the saved XP (half the threshold) gives; the fills share a row, so the HP fill is the part left of E48.
     */
    @Test
    public void theBarsAreDrawnAtTheLevelStart() {
        // 80 is half the threshold 80 * (level + 2) at level index 0, which is 160.
        Battle.levelProgress = 80;
        Codec engine = TileMapTest.quickPlay();
        TileMapTest.frames(engine, 1);
        int xp = drawnFill(48);
        // E32's row scan also passes over the XP fill on the same row, so drawnFill(32) - xp is
        // the HP part. A full HP fill must be longer than a half XP fill.
        assertTrue(drawnFill(30) > 0 && xp > 0 && drawnFill(32) - xp > xp);
    }

    /** The HUD's HP bar: its fill (E32) is drawn shorter as the player is hurt, 70 then 40 HP of 100. */
    @Test
    public void theHpBarShortensAsThePlayerIsHurt() {
        Codec engine = TileMapTest.quickPlay();
        Battle player = TileMap.player;
        // Two hits of 30 take the HP from 100 to 70, then to 40.
        player.takeDamage(30);
        TileMapTest.frames(engine, 1);
        int fill = drawnFill(32);
        player.takeDamage(30);
        TileMapTest.frames(engine, 1);
        assertTrue(fill > 0 && drawnFill(32) < fill);
    }

    /** The HUD's XP bar: its fill (E48) is drawn longer with each kill. */
    @Test
    public void theXpBarGrowsWithKills() {
        Codec engine = TileMapTest.quickPlay();
        TileMapTest.frames(engine, 1);
        int fill = drawnFill(48);
        for (int kills = 1; kills <= 2; kills++) {
            spawnBesideThePlayer(engine, 14, 8);
            strike(engine);
            TileMapTest.frames(engine, 4);
            strike(engine);
            assertEquals(kills, Battle.kills);
            assertTrue(drawnFill(48) > fill);
            fill = drawnFill(48);
        }
    }

    /**
     * XP past the level's threshold (80 * (level + 2)) added for later (Battle.addProgress with immediate
     * false, as Battle.selectAmmo adds it): the player's next turn takes the level up.
     */
    @Test
    public void xpPastTheThresholdAddedForLaterRaisesTheLevel() {
        Codec engine = TileMapTest.quickPlay();
        int level = Battle.levelIndex;
        // One past the threshold, for example 161 at level 0.
        TileMap.player.addProgress(80 * (level + 2) + 1, false);
        TileMapTest.frames(engine, 2);
        int raised = Battle.levelIndex;
        // levelIndex is static, so it is put back before asserting; that way a failure cannot
        // leave the raised level to later tests.
        Battle.levelIndex = level;
        assertEquals(level + 1, raised);
    }

    /**
     * The length in pixels of a bar's fill as drawn: its outline's bottom edge, the bar's height
     * (Application.barHeight) below the block, lies clear of the frame's.
     */
    private static int drawnFill(int id) {
        Block block = (Block) ((Application) Application.instance).getEntity(id);
        int[] row = new int[400];
        // Game row y is device column 239 - y, game x its device row.
        CodecTest.screen.getRGB(row, 0, 1, 239 - (block.getY() + Application.barHeight >> 10), 0, 1, 400);
        int n = 0;
        for (int x = block.getX() >> 10; x < 400; x++) {
            // The mask drops alpha, so only a black pixel counts as empty.
            n += (row[x] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    /** A zombie from the pool, put where a spawner would start it (TileMap.spawnAt: slot 1, type 16), dx, dz units from the player. */
    static TurretUnit spawnBesideThePlayer(Codec engine, int dx, int dz) {
        Battle player = TileMap.player;
        TileMap.instance.spawnAt(1, player.x + (dx << 10), player.z + (dz << 10), 0, 16);
        TurretUnit zombie = null;
        // The last zombie in list 4 is taken as the one just spawned.
        for (Sprite s = TileMap.instance.getHead(4); s != null; s = s.getNextLink(4)) {
            zombie = (TurretUnit) s;
        }
        TileMapTest.frames(engine, 1);
        return zombie;
    }

    private static void strike(Codec engine) {
        // Key 476 is held for one frame, then the release and three frames let the strike finish.
        TileMapTest.press(476);
        TileMapTest.frames(engine, 1);
        TileMapTest.release(476);
        TileMapTest.frames(engine, 3);
    }

    /** The zombies in play, dead (playing their death) or alive. */
    private static int zombies(boolean dead) {
        int n = 0;
        for (Sprite s = TileMap.instance.getHead(4); s != null; s = s.getNextLink(4)) {
            // A zombie counts when its liveness differs from dead, so zombies(true) counts those
            // still playing their death.
            n += ((TurretUnit) s).isAlive() != dead ? 1 : 0;
        }
        return n;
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
