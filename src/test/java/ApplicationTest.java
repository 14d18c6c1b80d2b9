import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationTest {

    @Test
    public void shopNumbersAreGroupedInThousandsWithZeroPaddedLowerGroups() {
        // Lower groups keep three digits: 12005 is "12,005", not "12,5".
        assertEquals("999", Application.formatNumber(999));
        assertEquals("1,000", Application.formatNumber(1000));
        assertEquals("12,005", Application.formatNumber(12005));
        assertEquals("1,000,000", Application.formatNumber(1000000));
    }

    /** Without IAP a new game turns gem prices (state 7, column 10) into coin prices at 300 coins a gem. */
    @Test
    public void normalizeTableTurnsGemAndLockedPricesIntoCoinsOnce() {
        short[][] table = {
            {208, 213, 5, 0, 0, 4, 100, 0, 99, 0, 7},
            {206, 211, 1, 0, 0, 250, 100, 0, 99, 0, 6},
            {209, 214, 3, 0, 0, 2, 0, 0, 99, 0, 2},
        };
        // In row 0, state 7 becomes 6 and 4 gems become 1200 coins. In row 2, state 2 becomes 1
        // and 2 becomes 600. Row 1, in state 6, stays.
        Application.normalizeTable(table);
        assertEquals(6, table[0][10]);
        assertEquals(1200, table[0][5]);
        assertEquals(6, table[1][10]);
        assertEquals(250, table[1][5]);
        assertEquals(1, table[2][10]);
        assertEquals(600, table[2][5]);
        // A second pass changes nothing, since no row is left in state 7 or 2.
        Application.normalizeTable(table);
        assertEquals(1200, table[0][5]);
        assertEquals(600, table[2][5]);
    }

    /** isLayerShown(layer) is what ZombieCanvas asks: a layer counts only while it is both ticked and drawn. */
    @Test
    public void isKeyDownTellsALayerShownOnlyWhenActiveAndDrawn() {
        new Codec();
        Application app = new Application();
        app.setActive(33, true);
        // Active alone is not enough; drawn (dirty) is needed too.
        assertFalse(app.isLayerShown(33));
        app.setDirty(33, true);
        assertTrue(app.isLayerShown(33));
        app.setActive(33, false);
        assertFalse(app.isLayerShown(33));
    }

    /** Label codes are (group + 1) * 1000 + entry; a code below 1000 or an entry past its group has no label. */
    @Test
    public void labelCodesNameAGroupAndAnEntry() {
        new Codec();
        Application app = new Application();
        // Group 1 holds "Play" and "Shop", and 2001 is group 1, entry 1.
        app.setLabels(new String[] {"Play", "Shop"}, 1);
        assertEquals("Shop", app.labelForId(2001));
        assertNull(app.labelForId(999));
        // Entry 2 is past group 1's two labels.
        assertNull(app.getLabel(1, 2));
    }

    /** Boot (command 501) parses record block 0: a type-300 record becomes a block found by its id, labelled by its text code, and layer 0 is shown. */
    @Test
    public void bootTurnsRecordBlockZeroIntoBlocks() {
        new Codec();
        Application app = new Application();
        app.setLabels(new String[] {"Play", "Shop"}, 1);
        // The shorts are written low byte first: type 300, id 150, x 10, and later the text code
        // 2001.
        app.setRecordBlock(records(new short[] {300, 150, 10, 20, 9, 40, 16, -1, 2001, 1, 0, 0, 0, -1}), 0);
        app.setScriptBlock(new byte[] {0}, 0);
        app.handleCommand(501);
        Block block = (Block) app.getEntity(150);
        assertEquals("Shop", block.text);
        // x is stored in fixed point, so 10 << 10 is 10240.
        assertEquals(10 << 10, block.getX());
        assertTrue(app.isActive(0));
    }

    @BeforeClass
    public static void recordStores() {
        // These tests share CodecTest's record stores, so their saves land there.
        CodecTest.recordStores();
    }

    /** Help: 13 pages of two labels each, titled n/13; next and previous wrap round, back returns to the main menu. */
    @Test
    public void helpPagesStepAndWrapAndBackReturnsToTheMenu() {
        Codec engine = boot();
        Application app = (Application) Application.instance;
        CodecTest.tap(engine, 158);
        assertTrue(app.isLayerShown(37));
        Block page = (Block) app.getEntity(0x1BB);
        assertEquals("1/13", page.text);
        CodecTest.tap(engine, 470);
        assertEquals("2/13", page.text);
        // Two steps back from page 2 give page 1, then wrap round to 13.
        CodecTest.tap(engine, 469);
        CodecTest.tap(engine, 469);
        assertEquals("13/13", page.text);
        CodecTest.tap(engine, 486);
        assertTrue(app.isLayerShown(2));
        assertFalse(app.isLayerShown(37));
    }

    /** Options: the music and sound buttons turn each off on its own, the rows say so; back saves and leaves for the main menu. */
    @Test
    public void optionsTurnMusicAndSoundOffOneByOne() throws Exception {
        Codec engine = boot();
        Application app = (Application) Application.instance;
        CodecTest.tap(engine, 157);
        assertTrue(app.isLayerShown(33));
        // Both start on after boot's Yes to sound.
        assertTrue(ZombieCanvas.musicOn && ZombieCanvas.soundOn);
        CodecTest.tap(engine, 454);
        assertFalse(ZombieCanvas.musicOn);
        assertTrue(ZombieCanvas.soundOn);
        assertEquals("Music: Off", ((Block) app.getEntity(460)).text);
        assertEquals("Sound: On", ((Block) app.getEntity(461)).text);
        CodecTest.tap(engine, 533);
        assertFalse(ZombieCanvas.soundOn);
        assertEquals("Sound: Off", ((Block) app.getEntity(461)).text);
        Vector stores = CodecTest.watchStores();
        CodecTest.tap(engine, 529);
        assertTrue(app.isLayerShown(2));
        // Saving the settings writes the settings store first: music and sound volumes 0.
        byte[] saved = CodecTest.saved(stores.elementAt(0));
        assertEquals(0, saved[1]);
        assertEquals(0, saved[2]);
    }

    /** Reset game (options): the dialog asks its question; Yes says it is done and the progress is a new game's, saved. */
    @Test
    public void resetAsksItsQuestionAndStartsTheProgressAgain() {
        Codec engine = boot();
        Application app = (Application) Application.instance;
        // 1234 is saved first, so 500 after the reset can only come from the saved new game.
        Battle.money = 1234;
        engine.saveProgress();
        CodecTest.tap(engine, 157);
        CodecTest.tap(engine, 462);
        assertTrue(app.isLayerShown(35));
        // With billing on (a MIDlet started from the JAD earlier in this JVM) the question adds that purchases stay.
        assertTrue(((Block) app.getEntity(440)).text.startsWith("Reset all progress?"));
        CodecTest.tap(engine, 445);
        assertEquals("Progress has been reset.", ((Block) app.getEntity(429)).text);
        // Money is zeroed before reloading, so the check reads what the store holds.
        Battle.money = 0;
        ZombieCanvas.loadSaveData();
        assertEquals(500, Battle.money);
        CodecTest.tap(engine, 431);
        assertTrue(app.isLayerShown(33));
    }

    /** Exit from the in-game menu asks first: No returns to the menu, Yes quits. */
    @Test
    public void exitFromTheGameAsksAndQuits() {
        Codec engine = boot();
        Application app = (Application) Application.instance;
        CodecTest.tap(engine, 151);
        engine.onPause();
        engine.advance(50);
        CodecTest.tap(engine, 147);
        assertEquals("Do you want to quit the game? Unsaved progress will be lost.", ((Block) app.getEntity(440)).text);
        CodecTest.tap(engine, 446);
        assertTrue(app.isLayerShown(39));
        // No keeps the game running (runState 0 or more), and Yes sets it to -1.
        assertTrue(ZombieCanvas.runState >= 0);
        CodecTest.tap(engine, 147);
        CodecTest.tap(engine, 445);
        assertEquals(-1, ZombieCanvas.runState);
    }

    /** A help page longer than its box is broken into lines inside it: nothing is drawn right of the box. */
    @Test
    public void aLongHelpPageStaysInsideItsBox() {
        Codec engine = boot();
        Application app = (Application) Application.instance;
        CodecTest.tap(engine, 158);
        CodecTest.tap(engine, 470);
        CodecTest.tap(engine, 470);
        CodecTest.tap(engine, 470);
        Block text = (Block) app.getEntity(0x1BA);
        // The page must be wider than its box, or wrapping is never exercised.
        assertTrue(Codec.gfx.textWidth(0, text.text, 0) > text.width);
        engine.onUpdate();
        // Game x 363..399 beside the box (x 40..360, y 30..180) is device y; game y is 240 - device x.
        int[] beside = new int[(208 - 62) * (400 - 363)];
        CodecTest.screen.getRGB(beside, 0, 208 - 62, 62, 363, 208 - 62, 400 - 363);
        for (int i = 0; i < beside.length; i++) {
            // Only the colour bits count, and every pixel there must be black.
            assertEquals(0, beside[i] & 0xFFFFFF);
        }
    }

    /** About: the credits show the JAD's version and scroll; Back offers More Games (on in the JAD), whose OK opens it and returns to the menu. */
    @Test
    public void aboutShowsTheVersionAndReturnsThroughTheMoreGamesOffer() {
        Codec engine = bootFromJad();
        Application app = (Application) Application.instance;
        CodecTest.tap(engine, 160);
        assertTrue(app.isLayerShown(38));
        Block credits = (Block) app.getEntity(444);
        // The check is > 0 because the version follows other text in the credits.
        assertTrue(credits.text.indexOf("Version 1.0.0") > 0);
        int y = credits.getY();
        engine.advance(50);
        // Scrolling moves the credits up, so y falls after advance(50).
        assertTrue(credits.getY() < y);
        CodecTest.tap(engine, 163);
        assertTrue(app.isLayerShown(36));
        CodecTest.tap(engine, 435);
        assertTrue(app.isLayerShown(2));
        assertFalse(app.isLayerShown(38));
        // Exactly one link is opened, by More Games' OK.
        assertEquals(1, CodecTest.links.size());
    }

    /** More Games and VIP show with the JAD's links, each tap opens its link and the menu comes back; More Games' "new" badge goes. */
    @Test
    public void moreGamesAndVipShowOpenTheirLinksAndComeBack() {
        Codec engine = bootFromJad();
        Application app = (Application) Application.instance;
        Block badge = (Block) app.getEntity(164);
        assertTrue(((Block) app.getEntity(154)).isVisible() && ((Block) app.getEntity(155)).isVisible());
        // dirty is the badge showing.
        assertTrue(badge.dirty);
        CodecTest.tap(engine, 154);
        assertEquals("http://localhost/moregames", CodecTest.links.lastElement());
        assertFalse(badge.dirty);
        CodecTest.tap(engine, 155);
        assertEquals("http://localhost/vip", CodecTest.links.lastElement());
        assertTrue(app.isLayerShown(2));
        assertFalse(app.isLayerShown(22));
    }

    /** Shop: a tap selects the second gun, a second tap asks to buy it for its price, Yes pays, then Yes equips it. */
    @Test
    public void aGunIsBoughtWithCoinsAndThenEquipped() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        short[] gun = Application.gunTable[1];
        int money = Battle.money;
        // gun[5] is 6 before, 8 once bought and 9 once equipped.
        assertEquals(6, gun[5]);
        CodecTest.tap(engine, 0xE7 + 20);
        CodecTest.tap(engine, 0xE7 + 20);
        Block message = (Block) ((Application) Application.instance).getEntity(0x15F + 1);
        assertEquals("Buy for " + Application.formatNumber(gun[4]) + " coins?", message.text);
        CodecTest.tap(engine, 0x15F + 14);
        // The price gun[4] comes off the coins.
        assertEquals(money - gun[4], Battle.money);
        assertEquals(8, gun[5]);
        CodecTest.tap(engine, 0x15F + 14);
        assertEquals(9, gun[5]);
        assertEquals(1, Application.equippedSlots[1]);
    }

    /** Boot of the MIDlet the JAD describes: its properties and the links it opens go through the emulator. */
    static Codec bootFromJad() {
        // Properties and links then come from the JAD's MIDlet.
        ZombieCanvas.midlet = new GloftZOMM();
        CodecTest.links.removeAllElements();
        return boot();
    }

    @After
    public void withoutTheMidlet() {
        // The MIDlet is cleared after each test, so the next one boots without it unless it sets
        // one.
        ZombieCanvas.midlet = null;
    }

    /** Boot with sound (the prompt's "Yes", node 20) up to the main menu. */
    static Codec boot() {
        Codec engine = new Codec();
        engine.init();
        engine.advance(50);
        CodecTest.tap(engine, 20);
        return engine;
    }


    private static byte[] records(short[] values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Each short is written low byte first, then high.
            data[i * 2] = (byte) values[i];
            data[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        return data;
    }
}
