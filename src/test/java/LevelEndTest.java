import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A level's end: its mission, the popups and the reward, the results, the next stage, the save and the menu. */
public class LevelEndTest {

    @BeforeClass
    public static void device() {
        // The record stores are swapped once for the class, and each test's save is reset below.
        CodecTest.recordStores();
    }

    /** Each test starts from a new game's save and leaves one behind. */
    @Before
    @After
    public void newGame() {
        // This runs both before and after each test, so every test, and whatever test runs next,
        // starts from a new game's save.
        Codec engine = new Codec();
        engine.init();
        engine.resetProgress();
    }

    /**
     * Walking on the exit takes its mission, which is done at once: the results come up with the mission
     * popup, then the reward popup, whose tap credits the gold to the coins the shop spends, and the XP.
     */
    @Test
    public void theExitEndsTheLevelWithTheMissionAndRewardPopups() {
        Codec engine = TileMapTest.quickPlay();
        toTheExit(engine);
        TileMapTest.waitFor(engine, 19);
        // Once the results (19) are up, the HUD (4) is gone.
        assertFalse(TileMapTest.shown(4));
        missionCine(engine);
        assertTrue(TileMapTest.shown(9));
        assertEquals("Mission complete!", stampText());
        // The coins and XP are read after the mission popup and before the reward tap, so the
        // change below is the reward alone.
        int coins = Battle.money;
        int xp = Battle.levelProgress;
        TileMapTest.waitFor(engine, 17);
        assertFalse(TileMapTest.shown(9));
        // This point lies on the reward popup (17), and the tap closes it.
        tapAt(engine, 200, 60);
        assertFalse(TileMapTest.shown(17));
        // The reward is 50 gold and 10 XP.
        assertEquals(coins + 50, Battle.money);
        assertEquals(xp + 10, Battle.levelProgress);
    }

    /**
     * A mission with a time limit (record [25], set up from its record at the level start) counts it down
     * once taken, and out of time it fails: the game over comes up and says the mission failed.
     */
    @Test
    public void aTakenMissionOutOfTimeFailsWithTheGameOver() {
        Codec engine = TileMapTest.quickPlay();
        TrainingBuilding exit = exitOf();
        // exit.start() reads the record again, so the values written here take effect. Entity 54
        // shows once the timer starts.
        exit.data[11] = 8;
        exit.data[25] = 8;
        exit.start();
        exit.startTimer();
        assertTrue(((Block) app().getEntity(54)).isVisible());
        toTheExit(engine);
        // A mission with a time limit is not done on arrival: neither the game over (18) nor the
        // results (19) come up yet.
        assertFalse(TileMapTest.shown(18));
        assertFalse(TileMapTest.shown(19));
        TileMapTest.waitFor(engine, 18);
        // The mission ran out of time, so the game over shows and the results never come up.
        assertFalse(TileMapTest.shown(19));
        assertEquals("Mission failed", GameOverTest.text());
    }

    /** A mission's start event (record [8]) plays its level cine at the level start: here the reward popup's. */
    @Test
    public void aMissionsStartEventPlaysItsLevelCine() {
        Codec engine = TileMapTest.quickPlay();
        TrainingBuilding exit = exitOf();
        // Start event 11 is the reward popup's cine, and waitFor fails unless layer 17 shows.
        exit.data[8] = 11;
        exit.start();
        TileMapTest.waitFor(engine, 17);
    }

    /**
     * The results' Continue shows the new stage's panel and returns to the menu, which now offers Continue
     * and Select level; after a restart of the game the save gives back the coins, the XP and the stage.
     */
    @Test
    public void continueUnlocksTheNextStageAndASaveKeepsItAfterARestart() {
        Codec engine = TileMapTest.quickPlay();
        finishLevel(engine);
        int coins = Battle.money;
        int xp = Battle.levelProgress;
        // 13 is the new stage's panel. After it, the menu (2) comes up.
        continueAndWait(engine, 13);
        TileMapTest.waitFor(engine, 2);
        assertFalse(Application.lockedStages[1][0]);
        assertMenuOffersContinue();
        // The in-memory progress is cleared, so the values checked after the boot can only come
        // from the save.
        Battle.money = 0;
        Battle.levelProgress = 0;
        Application.lockedStages[1][0] = true;
        Application.continueOffered = false;
        ApplicationTest.boot();
        assertEquals(coins, Battle.money);
        assertEquals(xp, Battle.levelProgress);
        assertFalse(Application.lockedStages[1][0]);
        assertMenuOffersContinue();
    }

    /** Continue asks about the shop first: Yes opens it (its Back returns to the menu), No starts the next level. */
    @Test
    public void continueOffersTheShopThenStartsTheNextLevel() {
        Codec engine = toTheMenuAfterLevel1();
        // 150 is the menu's Continue, and 35 asks about the shop. The point (120, 210) is Yes, and
        // (250, 210) is No.
        pressAndWait(engine, 150, 35);
        tapAt(engine, 120, 210);
        TileMapTest.waitFor(engine, 24);
        pressAndWait(engine, 232, 2);
        pressAndWait(engine, 150, 35);
        tapAt(engine, 250, 210);
        TileMapTest.waitFor(engine, 4);
        // Level numbers here fit area * 3 + stage + 1: 4 for stage [1][0], and 15 for [4][2].
        assertEquals(4, app().getCurrentLevel());
    }

    /** Select level refuses a locked area and a locked stage (sound 22) and starts the stage the last results unlocked. */
    @Test
    public void selectLevelRefusesLockedStagesAndStartsTheUnlockedOne() {
        Codec engine = toTheMenuAfterLevel1();
        pressAndWait(engine, 153, 10);
        // lastSound is reset so that only this tap's refusal sound can match 22.
        ZombieCanvas.lastSound = -1;
        // 177 is a locked area and 176 an open one. Next, 197 is a locked stage and 196 the one
        // just unlocked.
        TileMapTest.tap(engine, 177);
        assertEquals(22, ZombieCanvas.lastSound);
        TileMapTest.tap(engine, 176);
        ZombieCanvas.lastSound = -1;
        TileMapTest.tap(engine, 197);
        assertEquals(22, ZombieCanvas.lastSound);
        assertTrue(TileMapTest.shown(10));
        TileMapTest.tap(engine, 196);
        TileMapTest.waitFor(engine, 4);
        assertEquals(4, app().getCurrentLevel());
    }

    /** XP past the threshold raises the player's level; a shop item of the new level unlocks, with a notice. */
    @Test
    public void xpPastTheThresholdRaisesTheLevelAndUnlocksAnItem() {
        Codec engine = TileMapTest.quickPlay();
        // 155 XP plus the reward's 10 crosses the threshold. The item's field 5 is set to 2 so
        // that the unlock's 5 can be seen.
        Battle.levelProgress = 155;
        Application.gunTable[17][5] = 2;
        finishLevel(engine);
        assertEquals(1, Battle.levelIndex);
        assertEquals(5, Application.gunTable[17][5]);
        Block notice = (Block) app().getEntity(433);
        assertTrue(notice.isVisible());
        assertEquals("New item unlocked!", notice.text);
    }

    /**
     * New game resets the progress and plays the prologue (level 0, inPrologue); its results lead on, and a level
     * played after it is not the prologue.
     */
    @Test
    public void newGamePlaysThePrologueAndOnlyIt() {
        Codec engine = ApplicationTest.boot();
        // New game resets the coins to 500, whatever they were before.
        Battle.money = 900;
        pressAndWait(engine, 152, 4);
        assertEquals(0, app().getCurrentLevel());
        assertTrue(Application.inPrologue);
        assertEquals(500, Battle.money);
        finishLevel(engine);
        continueAndWait(engine, 2);
        assertFalse(Application.inPrologue);
        pressAndWait(engine, 151, 4);
        assertEquals(1, app().getCurrentLevel());
        assertFalse(Application.inPrologue);
    }

    /** The last level (15, area 5's third stage) ends with the credits after its results; their Back leads to the menu. */
    @Test
    public void theLastLevelsResultsLeadToTheCreditsThenTheMenu() {
        Codec engine = toTheMenuAfterLevel1();
        // Area 4 and its third stage are unlocked directly, without playing up to them.
        Application.lockedLevels[4] = false;
        Application.lockedStages[4][2] = false;
        pressAndWait(engine, 153, 10);
        TileMapTest.tap(engine, 179);
        TileMapTest.tap(engine, 198);
        TileMapTest.waitFor(engine, 4);
        assertEquals(15, app().getCurrentLevel());
        finishLevel(engine);
        // After the last level, the results' Continue leads to the credits (38), not the menu.
        continueAndWait(engine, 38);
        assertFalse(TileMapTest.shown(2));
        // 163 is the credits' Back.
        pressAndWait(engine, 163, 2);
        assertFalse(TileMapTest.shown(38));
    }

    /** Level 1 played to its results, Continue, and the menu. */
    private static Codec toTheMenuAfterLevel1() {
        Codec engine = TileMapTest.quickPlay();
        finishLevel(engine);
        continueAndWait(engine, 13);
        TileMapTest.waitFor(engine, 2);
        return engine;
    }

    /** The walk to the exit, the popups, and a tap that closes the reward popup. */
    private static void finishLevel(Codec engine) {
        toTheExit(engine);
        missionCine(engine);
        TileMapTest.waitFor(engine, 17);
        tapAt(engine, 200, 60);
    }

    /** A walk to the right until the player stands on the exit and its mission is taken. */
    private static void toTheExit(Codec engine) {
        TileMapTest.press(223);
        // getSelected() stops being null once the mission is taken. The walk gives up after 200
        // frames.
        for (int i = 0; i < 200 && TileMap.player.getSelected() == null; i++) {
            TileMapTest.frames(engine, 1);
        }
        TileMapTest.release(223);
        // One frame after the release lets the stop take effect.
        TileMapTest.frames(engine, 1);
    }

    /** The zone on the exit starts the mission's level cine (TileMap command 601): the mission popup. */
    private static void missionCine(Codec engine) {
        TileMapTest.waitFor(engine, 9);
    }

    static TrainingBuilding exitOf() {
        for (Sprite s = TileMap.instance.getHead(7); s != null; s = s.getNextLink(7)) {
            if (s instanceof TrainingBuilding) {
                return (TrainingBuilding) s;
            }
        }
        return null;
    }

    private static String stampText() {
        for (Sprite s = app().getHead(9); s != null; s = s.getNextLink(9)) {
            // Flags 302 with tag 12 pick out the stamp among layer 9's blocks.
            if (s.flags == 302 && ((Block) s).getTag() == 12) {
                return ((Block) s).text;
            }
        }
        return null;
    }

    private static void assertMenuOffersContinue() {
        assertTrue(TileMapTest.shown(2));
        // The menu shows Continue (150) and Select level (153), and hides 151 and 152.
        assertTrue(((Block) app().getEntity(150)).isVisible());
        assertFalse(((Block) app().getEntity(151)).isVisible());
        assertTrue(((Block) app().getEntity(153)).isVisible());
        assertFalse(((Block) app().getEntity(152)).isVisible());
    }

    /** The results' Continue, once the results show it, then frames until the given layer shows. */
    private static void continueAndWait(Codec engine, int layer) {
        // Continue is tapped only once the results show it, after at most 300 frames.
        for (int i = 0; i < 300 && !((Block) app().getEntity(544)).isVisible(); i++) {
            TileMapTest.frames(engine, 1);
        }
        pressAndWait(engine, 544, layer);
    }

    /** A tap on a block, then frames until the given layer shows (at most 300). */
    private static void pressAndWait(Codec engine, int id, int layer) {
        TileMapTest.tap(engine, id);
        TileMapTest.waitFor(engine, layer);
    }

    /** A finger at (x, y) of the 400x240 picture, on the turned screen. */
    static void tapAt(Codec engine, int x, int y) {
        // A point (x, y) of the picture is (240 - y, x) on the turned screen.
        InputHandler.pressed(240 - y, x);
        TileMapTest.frames(engine, 1);
        InputHandler.released(240 - y, x);
        TileMapTest.frames(engine, 2);
    }

    private static Application app() {
        return (Application) Application.instance;
    }
}
