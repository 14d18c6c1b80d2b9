/*
 * Tests SpriteSet's palette loading, its pixel rotate and flip modes, and the work buffer that
 * holds a drawn block. The rotations are traced on one 3 x 2 pixel array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteSetTest {
    /** 3 x 2 pixels: 1 2 3 / 4 5 6. */
    private static final int[] PIXELS = {1, 2, 3, 4, 5, 6};

    @Test
    public void loadReadsThePalettesOfABlankEntry() {
        byte[] entry = {
            1, 0, 2, 0,
            0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x40,
            1, 0, 16, 0, 16, 0, 0, 0, 0, 0, 0,
            0, 0};
        SpriteSet set = new SpriteSet();
        set.load(entry, 0);
        assertEquals(1, set.paletteCount);
        assertArrayEquals(new int[] {0, 0x40FFFFFF}, (int[]) set.getPalette(0));
        // An index past paletteCount returns null.
        assertNull(set.getPalette(1));
    }

    @Test
    public void rotateFlipsInXOrYAndTurnsClockwise() {
        assertArrayEquals(PIXELS, SpriteSet.rotate(PIXELS, 3, 2, 0, null));
        // Mode 1 reverses each row; mode 2 swaps the rows.
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, SpriteSet.rotate(PIXELS, 3, 2, 1, null));
        assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, SpriteSet.rotate(PIXELS, 3, 2, 2, null));
        // turned: 2 wide, 3 high
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, SpriteSet.rotate(PIXELS, 2, 3, 4, null));
    }

    @Test
    public void theWorkBufferHoldsTheBlockAndIsNotTheRotatedPixels() {
        int[] turned = SpriteSet.rotate(PIXELS, 2, 3, 4, null);
        int[] buffer = SpriteSet.workBuffer(turned, 2, 3);
        // The buffer must hold at least 2 * 3 pixels.
        assertTrue(buffer.length >= 6);
        assertNotSame(turned, buffer);
    }
}
