/**
 * Size of the debug map overlay that TileMap.render draws under Codec.debugDraw: the view in
 * world units (the 400x240 picture) and the collision cell size (1 << cellShift, TileMap's tile).
 */
public final class MinimapView {
    static int width = 400;
    static int height = 240;
    static int cellShift = 4;
    /**
     * Set once when the class loads; changing cellShift later leaves it stale.
     */
    static int cellSize = 1 << cellShift;
}
