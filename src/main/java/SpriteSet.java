/**
 * A sprite entry of a resource pack: its palettes (ARGB colour arrays, one per "frame" of the
 * loader), its frames and animations, and the pixel helpers of the turned drawing. Entry layout,
 * little-endian: u16 palette count, u16 colours per palette, then count x colours u32 ARGB
 * values; u16 frame count, then per frame u16 width, u16 height, s16 anchor x, s16 anchor y (game
 * units) and u8 colour index; u16 animation count, then per animation u16 frame count and per
 * frame u16 frame id, u16 milliseconds. The art is blank: a frame is its box, drawn as nothing.
 * An empty entry is a set with nothing in it.
 */
public final class SpriteSet {
    /** Device x of the turned picture is screenWidth - game y: the portrait width, 240. */
    static int screenWidth = 240;
    private static int[] buffer;

    /** The number of palettes. */
    int paletteCount;
    private int[][] palettes;
    /** Per frame: width, height, anchor x, anchor y. */
    short[][] frames;
    /** Per animation: frame id and milliseconds of each of its frames, one after the other. */
    short[][] animations;
    private boolean flag;
    private boolean rendered;

    public SpriteSet() {
    }

    void load(byte[] data, int offset) {
        // When the offset is at or past the end, the set stays empty with frames and animations
        // null, and Painter takes entry 0 in its place.
        if (data.length <= offset) {
            return;
        }
        paletteCount = readShort(data, offset);
        int colours = readShort(data, offset + 2);
        // Every palette holds the same number of colours.
        palettes = new int[paletteCount][colours];
        int pos = offset + 4;
        for (int p = 0; p < paletteCount; ++p) {
            for (int c = 0; c < colours; ++c) {
                // Byte 3 is the alpha: bytes 0x10, 0x20, 0x30, 0xFF read as 0xFF302010.
                palettes[p][c] = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
                pos += 4;
            }
        }
        frames = new short[readShort(data, pos)][4];
        pos += 2;
        // A frame record is 9 bytes: four u16 fields, then the u8 colour index, which is skipped.
        // Frame f starts 9 * f bytes in.
        for (int f = 0; f < frames.length; ++f, pos += 9) {
            for (int i = 0; i < 4; ++i) {
                // The short cast makes anchors signed, so 0xFFF8 reads as -8.
                frames[f][i] = (short) readShort(data, pos + 2 * i);
            }
        }
        animations = new short[readShort(data, pos)][];
        pos += 2;
        for (int a = 0; a < animations.length; ++a) {
            // Each frame takes two shorts, id then milliseconds, so a count of 3 reads 6 shorts.
            animations[a] = new short[2 * readShort(data, pos)];
            pos += 2;
            for (int i = 0; i < animations[a].length; ++i, pos += 2) {
                animations[a][i] = (short) readShort(data, pos);
            }
        }
    }

    private static int readShort(byte[] data, int pos) {
        // The value is unsigned, 0..65535.
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    /** The live colour array of palette p (int[]), or null when there is no such palette. */
    Object getPalette(int p) {
        // This is the array itself, so changes to it reach the set.
        return p >= 0 && p < paletteCount ? palettes[p] : null;
    }

    void setFlag(boolean value) {
        flag = value;
    }

    void setX(int p, int value) {
    }

    void setY(int p) {
    }

    void renderFrame(int p, int first, int last) {
    }

    void renderFrameRange(int p, int first, int last, int unused) {
    }

    void buildFrame(int p) {
    }

    void setRendered(boolean value) {
        rendered = value;
    }

    /**
     * Turns a pixel block into a new outW x outH block. Bit 4 of flags turns it 90 degrees
     * clockwise (the source is then outH wide and outW high), bit 1 mirrors it in x and bit 2 in
     * y, both in source space.
     */
    static int[] rotate(int[] src, int outW, int outH, int flags, int[] dst) {
        // Take turn on, outW 3, outH 2: the source is 2 wide and 3 high, and out (x, y) takes
        // source column y, row 2 - x.
        boolean turn = (flags & 4) != 0;
        int srcW = turn ? outH : outW;
        int srcH = turn ? outW : outH;
        // A dst that is given must hold outW * outH pixels; it is filled and returned.
        int[] out = dst != null ? dst : new int[outW * outH];
        for (int y = 0; y < outH; ++y) {
            for (int x = 0; x < outW; ++x) {
                int u = turn ? y : x;
                int v = turn ? srcH - 1 - x : y;
                // The mirrors act on the source position after the turn's mapping.
                if ((flags & 1) != 0) u = srcW - 1 - u;
                if ((flags & 2) != 0) v = srcH - 1 - v;
                out[y * outW + x] = src[v * srcW + u];
            }
        }
        return out;
    }

    /** A scratch block of at least w x h pixels, shared between calls; never one rotate returned. */
    static int[] workBuffer(int[] src, int w, int h) {
        // The buffer only grows, never shrinks, and keeps the pixels of its last use. src is not
        // read.
        if (buffer == null || buffer.length < w * h) {
            buffer = new int[w * h];
        }
        return buffer;
    }
}
