/**
 * Records pointer presses, drags and releases in the coordinates of the turned 400x240 game
 * picture (device x, y give game x = y, game y = 240 - x) for the touch checks of Block.
 * Events arrive on the event thread; update() makes those since the last frame the current
 * frame's, so every check in one frame sees the same touch.
 */
public final class InputHandler {
    /** Where the pointer is now. */
    static int x = -1;
    static int y = -1;
    /** Where the current or last touch began. */
    static int pressX = -1;
    static int pressY = -1;
    /** The pointer is down. */
    static boolean down;
    /** A touch began / ended in this frame. */
    static boolean pressedNow;
    static boolean releasedNow;
    /** The number of touches begun: that of the current or last one. */
    static int touches;
    private static boolean pendingPress;
    private static boolean pendingRelease;

    /**
     * Synchronized with update() so a press cannot fall between its read and its clear.
     */
    static synchronized void pressed(int deviceX, int deviceY) {
        move(deviceX, deviceY);
        // Taken after move, so the press is in game coordinates.
        pressX = x;
        pressY = y;
        down = true;
        pendingPress = true;
    }

    static synchronized void dragged(int deviceX, int deviceY) {
        move(deviceX, deviceY);
    }

    static synchronized void released(int deviceX, int deviceY) {
        move(deviceX, deviceY);
        // down changes at once, while releasedNow waits for the next update().
        down = false;
        pendingRelease = true;
    }

    private static void move(int deviceX, int deviceY) {
        x = deviceY;
        // Turns the device picture: device x runs down the game's y axis.
        y = ZombieCanvas.screenHeight - deviceX;
    }

    /** Starts a frame: the presses and releases since the last call become this frame's. */
    static synchronized void update() {
        pressedNow = pendingPress;
        // Counts at most one touch per frame, even if several presses came since the last update.
        touches += pendingPress ? 1 : 0;
        releasedNow = pendingRelease;
        // Cleared so each press or release counts in exactly one frame.
        pendingPress = false;
        pendingRelease = false;
    }
}
