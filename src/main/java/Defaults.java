/**
 * The two values Observer's constants take: the width and height of the game picture.
 */
public final class Defaults {
    /**
     * Matches the 400x240 picture used by InputHandler, MenuLayout and MinimapView.
     */
    static final int width = 400;
    static final int height = 240;
}
