import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApplicationTest {

    @Test
    public void shopNumbersAreGroupedInThousandsWithZeroPaddedLowerGroups() {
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
        Application.normalizeTable(table);
        assertEquals(6, table[0][10]);
        assertEquals(1200, table[0][5]);
        assertEquals(6, table[1][10]);
        assertEquals(250, table[1][5]);
        assertEquals(1, table[2][10]);
        assertEquals(600, table[2][5]);
        Application.normalizeTable(table);
        assertEquals(1200, table[0][5]);
        assertEquals(600, table[2][5]);
    }

    /** isKeyDown(layer) is what ZombieCanvas asks: a layer counts only while it is both ticked and drawn. */
    @Test
    public void isKeyDownTellsALayerShownOnlyWhenActiveAndDrawn() {
        new Codec();
        Application app = new Application();
        app.setActive(33, true);
        assertFalse(app.isKeyDown(33));
        app.setDirty(33, true);
        assertTrue(app.isKeyDown(33));
        app.setActive(33, false);
        assertFalse(app.isKeyDown(33));
    }
}
