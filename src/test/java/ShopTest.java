import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The shop of the MIDlet started with the JAD as shipped (IAP-EnableIAP 1): billing on, four tabs. */
public class ShopTest {

    /** A new phone for each test: empty record stores, so each boot starts a new save, and IAP not yet read. */
    @Before
    public void newPhone() {
        // Empty stores mean each boot makes a new save: 500 coins and 10 gems, as the tests below
        // read them.
        CodecTest.recordStores();
        Application.enabled = false;
    }

    /** The MIDlet as the phone starts it (its app properties come from the JAD), with sound, up to the main menu. */
    static Codec boot() {
        // Creating the canvas sets Codec.instance. One step shows the sound prompt, and 20 is its
        // Yes.
        new ZombieCanvas(new GloftZOMM(), null);
        Codec engine = Codec.instance;
        engine.advance(50);
        CodecTest.tap(engine, 20);
        return engine;
    }

    static Application app() {
        return (Application) Application.instance;
    }

    static Block block(int id) {
        return (Block) app().getEntity(id);
    }

    /** With billing on, the Coins and Gems tabs show, and the new save keeps gem prices in gems. */
    @Test
    public void billingOnShowsFourTabsAndKeepsGemPrices() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        assertTrue(app().isLayerShown(24));
        assertTrue(block(240).isVisible() && block(241).isVisible());
        assertEquals("Coins", block(240).text);
        assertEquals("Gems", block(241).text);
        // Column 4 holds the price (20) and column 5 the state. These tests read 7 for this gun
        // before purchase and 8 once it is owned.
        assertEquals(7, Application.gunTable[2][5]);
        assertEquals(20, Application.gunTable[2][4]);
    }

    /** The third gun costs 20 gems: Yes pays them and the gun is owned, ready to be equipped. */
    @Test
    public void aGunPricedInGemsIsBoughtWithGems() {
        Codec engine = boot();
        Battle.gems = 25;
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 252);
        CodecTest.tap(engine, 252);
        assertEquals("Buy for 20 gems?", block(352).text);
        CodecTest.tap(engine, 365);
        // 25 - 20 = 5 gems are left.
        assertEquals(5, Battle.gems);
        assertEquals("5", block(235).text);
        assertEquals(8, Application.gunTable[2][5]);
        assertEquals("Purchase done. Equip it now?", block(352).text);
    }

    /** On the Coins tab 10 gems buy the 1,000 coins the page shows; the dialog closes and the save keeps them. */
    @Test
    public void tenGemsBuyTheThousandCoinsTheCoinsTabShows() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 240);
        assertTrue(block(331).isVisible());
        assertEquals("1,000", block(331).text);
        CodecTest.tap(engine, 251);
        assertEquals("Buy for 10 gems?", block(352).text);
        CodecTest.tap(engine, 365);
        assertFalse(app().isLayerShown(25));
        assertEquals(0, Battle.gems);
        // The new save's 500 coins + 1,000 = 1,500, and its 10 gems - 10 = 0.
        assertEquals(1500, Battle.money);
        assertEquals("1,500", block(234).text);
        // The coins are zeroed and the save reloaded, so 1,500 can only come from the record
        // store.
        Battle.money = 0;
        ZombieCanvas.loadSaveData();
        assertEquals(1500, Battle.money);
    }

    /** The offer pages move their row aside; back on a list it lines up again and a tap still opens it. */
    @Test
    public void listRowsStayInPlaceAfterTheOfferPages() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 240);
        CodecTest.tap(engine, 241);
        CodecTest.tap(engine, 238);
        // Rows 250 and 251 must share an x again after the offer pages.
        assertEquals(block(250).getX(), block(251).getX());
        CodecTest.tap(engine, 251);
        CodecTest.tap(engine, 251);
        assertEquals("Buy for 300 coins?", block(352).text);
    }

    /**
     * Gems tab, by taps: Buy gems? Yes shows the two offers with their prices; the second one shows its price and
     * its terms (which open and close); Yes says "Connecting...", then the unpaid answer, whose OK is the shop.
     */
    @Test
    public void buyingGemsEndsInTheUnpaidAnswer() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 241);
        CodecTest.tap(engine, 251);
        assertEquals("Buy gems?", block(352).text);
        CodecTest.tap(engine, 365);
        assertTrue(app().isLayerShown(27));
        assertEquals("0.99 EUR", block(341).text);
        assertEquals("1.99 EUR", block(342).text);
        assertEquals("130", block(345).text);
        CodecTest.tap(engine, 333);
        assertTrue(app().isLayerShown(28));
        assertEquals("Buy these gems for 1.99 EUR?", block(421).text);
        CodecTest.tap(engine, 565);
        assertTrue(block(391).text.startsWith("Buy gems for 1.99 EUR?\n\nThe price is charged"));
        CodecTest.tap(engine, 395);
        assertTrue(app().isLayerShown(28));
        assertFalse(app().isLayerShown(31));
        CodecTest.tap(engine, 566, 3);
        assertTrue(app().isLayerShown(31));
        assertEquals("Connecting...", block(391).text);
        // Thirty steps of 50 ms give the billing answer 1.5 s to come back.
        for (int i = 0; i < 30; i++) {
            engine.advance(50);
        }
        assertEquals("The purchase failed.", block(391).text);
        CodecTest.tap(engine, 393);
        assertTrue(app().isLayerShown(24));
        assertFalse(app().isLayerShown(31) || app().isLayerShown(28) || app().isLayerShown(27));
        // The unpaid answer adds nothing: the gems stay at the new save's 10.
        assertEquals(10, Battle.gems);
    }

    /**
     * A purchase left pending opens the code entry at boot: five digits, one deleted and retyped, fill the slots;
     * no code is valid, the gems stay, and Back reaches the main menu.
     */
    @Test
    public void aPendingPurchaseAsksForItsCodeAndNoCodeIsValid() {
        // pendingState is static, so the finally block restores it and later boots see no pending
        // purchase.
        PlatformBridge.pendingState = 2;
        try {
            Codec engine = boot();
            assertTrue(app().isLayerShown(29));
            int[] keys = {407, 408, 409, 416, 417, 415, 410};
            for (int i = 0; i < keys.length; i++) {
                CodecTest.tap(engine, keys[i]);
            }
            assertEquals("12094", typedCode());
            CodecTest.tap(engine, 419);
            assertEquals("The code is not valid.", block(391).text);
            assertEquals(10, Battle.gems);
            CodecTest.tap(engine, 393);
            assertTrue(app().isLayerShown(29));
            CodecTest.tap(engine, 560);
            assertTrue(app().isLayerShown(2));
            assertFalse(app().isLayerShown(29));
        } finally {
            PlatformBridge.pendingState = 0;
        }
    }

    /** The phone keypad types the code as well: digits fill the slots, * deletes the last one. */
    @Test
    public void phoneKeysTypeTheCode() {
        PlatformBridge.pendingState = 2;
        try {
            Codec engine = boot();
            int[] keys = {'4', '2', '*', '0'};
            for (int i = 0; i < keys.length; i++) {
                Codec.keyEvent(keys[i], true);
                engine.advance(50);
                Codec.keyEvent(keys[i], false);
                engine.advance(50);
            }
            // '*' removed the 2. Empty slots read ".", so two digits leave three dots.
            assertEquals("40...", typedCode());
        } finally {
            PlatformBridge.pendingState = 0;
        }
    }

    private static String typedCode() {
        String code = "";
        for (int id = 402; id <= 406; id++) {
            code += block(id).text;
        }
        return code;
    }

    /** Items by quantity: plus and minus step it and the total follows; more than the coins pay for is refused, one is bought. */
    @Test
    public void itemsAreBoughtByQuantity() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 239);
        CodecTest.tap(engine, 251);
        CodecTest.tap(engine, 251);
        assertEquals("1", block(353).text);
        // One item costs 500, so 3 cost 1,500. Two (1,000) are more than the 500 coins, so the
        // purchase is refused, and 366 declines the offer.
        assertEquals("500", block(354).text);
        CodecTest.tap(engine, 369);
        CodecTest.tap(engine, 369);
        assertEquals("3", block(353).text);
        assertEquals("1500", block(354).text);
        CodecTest.tap(engine, 368);
        assertEquals("2", block(353).text);
        CodecTest.tap(engine, 364);
        assertEquals("Not enough coins. Get more?", block(352).text);
        CodecTest.tap(engine, 366);
        int grenades = Battle.getCount(0);
        CodecTest.tap(engine, 251);
        CodecTest.tap(engine, 364);
        assertFalse(app().isLayerShown(25));
        // One item at 500 spends all 500 coins.
        assertEquals(0, Battle.money);
        assertEquals(grenades + 1, Battle.getCount(0));
    }

    /** With the only gun put away, Back does not leave the shop and says why. */
    @Test
    public void theShopWillNotCloseWithoutAGunEquipped() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 250);
        CodecTest.tap(engine, 365);
        // 232 is the shop's Back. It is refused while no gun is equipped.
        CodecTest.tap(engine, 232);
        assertEquals("Equip at least one gun.", block(352).text);
        assertTrue(app().isLayerShown(24));
        assertFalse(app().isLayerShown(2));
    }

    /** The only gun put away and equipped again is kept: the next level gives it. */
    @Test
    public void theOnlyGunPutAwayAndEquippedAgainIsKept() {
        Codec engine = boot();
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 250);
        CodecTest.tap(engine, 365);
        CodecTest.tap(engine, 250);
        CodecTest.tap(engine, 365);
        CodecTest.tap(engine, 232);
        CodecTest.tap(engine, 151);
        assertEquals(1, Battle.gunCount);
    }

    /** With six guns equipped, one is still put away: Yes makes it owned, not "at most six". */
    @Test
    public void aGunIsPutAwayWithSixEquipped() {
        Codec engine = boot();
        for (short gun = 0; gun < 6; gun++) {
            // Guns 0 to 5 are marked equipped (state 9) in slots 0 to 5, so all six slots are
            // full.
            Application.gunTable[gun][5] = 9;
            Application.equippedSlots[gun] = gun;
        }
        CodecTest.tap(engine, 156);
        CodecTest.tap(engine, 250);
        CodecTest.tap(engine, 365);
        assertEquals(8, Application.gunTable[0][5]);
        // Putting gun 0 away moves gun 1 into slot 0.
        assertEquals(1, Application.equippedSlots[0]);
    }

    /** A shop opened from the in-game menu returns there, and a gun bought and equipped joins the level's guns. */
    @Test
    public void theShopOpenedInPlayReturnsWithTheNewGun() {
        Codec engine = boot();
        CodecTest.tap(engine, 151);
        int guns = Battle.gunCount;
        buyAGunInPlay(engine);
        assertTrue(app().isLayerShown(39));
        assertFalse(app().isLayerShown(24));
        assertEquals(guns + 1, Battle.gunCount);
    }

    /** In play, the in-game menu's Shop: the second gun bought, equipped, and Back to the in-game menu. */
    static void buyAGunInPlay(Codec engine) {
        // onPause opens the in-game menu, and 142 is its Shop. The row is tapped twice, the first
        // Yes buys and the second equips, and 232 goes back.
        engine.onPause();
        engine.advance(50);
        CodecTest.tap(engine, 142);
        CodecTest.tap(engine, 251);
        CodecTest.tap(engine, 251);
        CodecTest.tap(engine, 365);
        CodecTest.tap(engine, 365);
        CodecTest.tap(engine, 232);
    }
}
