/**
 * The engine's maths helper (Codec.math): 10-bit fixed point, angles of 256 units per turn through
 * ZombieCanvas's tables, rectangles [left, top, right, bottom] whose first value -19870226 marks
 * them empty, scratch buffers and the grid path search of TileMap.
 */
final class Geometry {
    /**
     * Also ends a packed list of rectangles early: overlaps and lookupIndex stop at it.
     */
    static final int EMPTY = -19870226;
    private final int[][] buffers = new int[8][8];
    private int gridCols;
    private TileRenderer pathfinder;

    int distance(final int dx, final int dy) {
        return sqrt((long)dx * dx + (long)dy * dy);
    }

    int length3(final int x, final int y, final int z) {
        return sqrt((long)x * x + (long)y * y + (long)z * z);
    }

    /**
     * Floor of the square root, bit by bit; zero or negative input gives 0, and 10 gives 3.
     */
    static int sqrt(final long value) {
        if (value <= 0L) {
            return 0;
        }
        long root = 0L;
        // Start at the highest power of four a long holds, then drop to the highest not above
        // value.
        long bit = 1L << 62;
        long rest = value;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    int angle(final int dx, final int dy) {
        return ZombieCanvas.angleFor(dx, dy);
    }

    int octant(final int angle) {
        // Rounds to the nearest of eight 32-unit sectors, so 20 gives 1, and 250 gives 266 >> 5 =
        // 8, which wraps to 0.
        return (angle + 16 >> 5) & 7;
    }

    int octantAngle(final int direction) {
        return direction << 5;
    }

    // ZombieCanvas.cos mirrors its quarter table into the whole turn (its data is the cosine).
    int cosOf(final int angle) {
        return ZombieCanvas.cos(angle);
    }

    int sinOf(final int angle) {
        // Uses sin(a) = cos(quarter turn - a), so only the cosine table is needed.
        return ZombieCanvas.cos(ZombieCanvas.trigQuarter - angle);
    }

    int angleDiff(final int from, final int to) {
        // Signed shortest turn in [-128, 127]: 250 to 10 gives 16, and 10 to 250 gives -16.
        final int diff = (to - from) & 255;
        return diff >= 128 ? diff - 256 : diff;
    }

    int clamp(final int value, final int min, final int max) {
        return value < min ? min : (value > max ? max : value);
    }

    boolean inRange(final int value, final int min, final int max) {
        return min <= value && value <= max;
    }

    int random(final int min, final int max) {
        return ZombieCanvas.randomRange(min, max);
    }

    int abs(final int value) {
        return value < 0 ? -value : value;
    }

    int min(final int a, final int b) {
        return a < b ? a : b;
    }

    int max(final int a, final int b) {
        return a > b ? a : b;
    }

    int[] getBuffer(final int slot) {
        return this.buffers[slot];
    }

    void setRect(final int[] rect, final int left, final int top, final int right, final int bottom) {
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    boolean overlaps(final int[] a, final int[] b) {
        // Edges that only touch do not count, since the tests are strict; any overlapping pair
        // gives true.
        for (int i = 0; i + 3 < a.length && a[i] != EMPTY; i += 4) {
            for (int j = 0; j + 3 < b.length && b[j] != EMPTY; j += 4) {
                if (a[i] < b[j + 2] && b[j] < a[i + 2] && a[i + 1] < b[j + 3] && b[j + 1] < a[i + 3]) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean intersects(final int[] a, final int[] b) {
        return this.overlaps(a, b);
    }

    boolean contains(final int[] outer, final int[] inner) {
        // Edges may coincide, and an empty rectangle neither holds nor is held.
        return outer[0] != EMPTY && inner[0] != EMPTY && outer[0] <= inner[0] && outer[1] <= inner[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    // Clips the segment seg [x1, y1, x2, y2] to rect; out gets the clipped segment, or EMPTY.
    void intersect(final int[] seg, final int[] rect, final int[] out) {
        int x1 = seg[0], y1 = seg[1], x2 = seg[2], y2 = seg[3];
        int code1 = outCode(x1, y1, rect), code2 = outCode(x2, y2, rect);
        // Outcode bits are 1 left, 2 right, 4 above, 8 below; the loop ends when both ends are
        // inside.
        while ((code1 | code2) != 0) {
            if ((code1 & code2) != 0 || rect[0] == EMPTY) {
                out[0] = EMPTY;
                return;
            }
            final int code = code1 != 0 ? code1 : code2;
            long x, y;
            // The divisor is never 0 here: only one end is outside this edge, so the ends differ
            // on that axis.
            if ((code & 8) != 0) {
                y = rect[3];
                // The products are taken in long so large coordinates do not overflow int.
                x = x1 + (long)(x2 - x1) * (rect[3] - y1) / (y2 - y1);
            } else if ((code & 4) != 0) {
                y = rect[1];
                x = x1 + (long)(x2 - x1) * (rect[1] - y1) / (y2 - y1);
            } else if ((code & 2) != 0) {
                x = rect[2];
                y = y1 + (long)(y2 - y1) * (rect[2] - x1) / (x2 - x1);
            } else {
                x = rect[0];
                y = y1 + (long)(y2 - y1) * (rect[0] - x1) / (x2 - x1);
            }
            if (code == code1) {
                x1 = (int)x;
                y1 = (int)y;
                code1 = outCode(x1, y1, rect);
            } else {
                x2 = (int)x;
                y2 = (int)y;
                code2 = outCode(x2, y2, rect);
            }
        }
        this.setRect(out, x1, y1, x2, y2);
    }

    private static int outCode(final int x, final int y, final int[] rect) {
        return (x < rect[0] ? 1 : 0) | (x > rect[2] ? 2 : 0) | (y < rect[1] ? 4 : 0) | (y > rect[3] ? 8 : 0);
    }

    int lookupIndex(final int x, final int y, final int[] rects) {
        for (int i = 0; i + 3 < rects.length && rects[i] != EMPTY; i += 4) {
            // Bounds are half-open, and the result is the rectangle's number (offset / 4), or -1.
            if (rects[i] <= x && x < rects[i + 2] && rects[i + 1] <= y && y < rects[i + 3]) {
                return i >> 2;
            }
        }
        return -1;
    }

    // TileMap's area tree: a box goes below every box that holds it.
    boolean precedes(final int[] a, final int[] b) {
        return this.contains(b, a);
    }

    int mul(final int a, final int b) {
        // 1.0 is 1024, so mul(1536, 2048) = 3072, that is 1.5 * 2 = 3.
        return (int)((long)a * b >> 10);
    }

    int div(final int a, final int b) {
        // Dividing by zero yields 0 instead of throwing; div(1024, 2048) = 512.
        return b == 0 ? 0 : (int)(((long)a << 10) / b);
    }

    int scaleByFrame(final int value) {
        return this.mul(value, Codec.frameDelta);
    }

    boolean isZero(final int value) {
        return value == 0;
    }

    // Start speed that lifts a body to height under gravity: sqrt(2 * gravity * height).
    int launchSpeed(final int distance, final int gravity, final int height) {
        // Gravity 2 and height 100 give sqrt(400) = 20.
        return sqrt(2L * gravity * height);
    }

    int limit(final int a, final int b) {
        return a + b;
    }

    int toAngle(final int value) {
        return value;
    }

    int lookup(final int value) {
        return value;
    }

    int bonusFor(final int value) {
        return value;
    }

    int convert(final int value) {
        return value;
    }

    int costFor(final int distance) {
        // Drops the 10 fraction bits, so 2048 costs 2.
        return distance >> 10;
    }

    void initPathfinder(final int cols, final int rows, final byte[] cells) {
        this.gridCols = cols;
        this.pathfinder = new TileRenderer();
        // Four-way steps of cost 10 over the map; any non-zero cell blocks.
        this.pathfinder.init(cols, rows, cells, 10, 14, 0, 4, 255);
    }

    /**
     * A* search (TileRenderer) inside the area [left, top, width, height] of the grid. out receives
     * the packed cells (col + row * cols) of the path, the target at out[1] and the first step at
     * out[out[0]], one pair of shorts per cell; out[0] is 0 when there is no path.
     */
    void searchPath(final int startCol, final int startRow, final int targetCol, final int targetRow, final int left, final int top, final int width, final int height, final short[] out) {
        // Cleared first so every early return reports no path.
        out[0] = 0;
        if (this.pathfinder == null) {
            return;
        }
        this.pathfinder.findPath(startCol, startRow, 0, targetCol, targetRow, left, top, width, height);
        // The path runs from the target back to the start cell, which ends it.
        final short[] path = this.pathfinder.getBuffer();
        final int start = startCol + startRow * this.gridCols;
        int n = 0;
        while (n < path.length && path[n] != start) {
            ++n;
        }
        // If the start cell is never found, out keeps the no-path 0.
        if (n == path.length) {
            return;
        }
        // Stops when out is full, so a long path is cut short; with 3 cells out[0] ends at 5.
        for (int i = 0; i < n && 2 * i + 2 < out.length; ++i) {
            out[2 * i + 1] = path[i];
            out[2 * i + 2] = 0;
            out[0] = (short)(2 * i + 1);
        }
    }
}
