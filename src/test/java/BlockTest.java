/*
 * Checks how a Block loaded from a UI record answers touches fed through InputHandler: which of
 * pressed, held and confirmed hold on each frame, and which points count as inside its box. The
 * helpers turn a game point into the turned portrait device point before each input call and
 * update InputHandler once.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BlockTest {
    private Block button;

    @Before
    public void loadButton() {
        new Codec();
        button = new Block(new TileMap());
        // UI record: type 300, id 150, at (20, 30), 100 x 40, no frame, no text, visible and enabled
        button.loadData(new short[] {300, 150, 20, 30, 9, 100, 40, -1, -1, 3, 0, 0, 0, -1});
        // A release and two updates clear any touch or confirmation still latched from an earlier
        // test.
        InputHandler.released(0, 0);
        InputHandler.update();
        InputHandler.update();
    }

    /** A tap at game point (x, y): the device is the portrait screen, turned. */
    private static void press(int x, int y) {
        // Game (x, y) becomes device (240 - y, x): the point (50, 50) is sent as (190, 50).
        InputHandler.pressed(240 - y, x);
        InputHandler.update();
    }

    private static void drag(int x, int y) {
        InputHandler.dragged(240 - y, x);
        InputHandler.update();
    }

    private static void release(int x, int y) {
        InputHandler.released(240 - y, x);
        InputHandler.update();
    }

    @Test
    public void aTapOnTheButtonPressesHoldsAndConfirmsItForOneFrameEach() {
        press(50, 50);
        button.onTick();
        assertTrue(button.isPressed());
        assertTrue(button.isHeld());
        assertFalse(button.confirmed());
        release(50, 50);
        assertTrue(button.confirmed());
        assertTrue(button.isActive());
        assertFalse(button.isHeld());
        // A confirmation lasts for a single update after the release.
        InputHandler.update();
        assertFalse(button.confirmed());
        assertFalse(button.isPressed());
    }

    @Test
    public void aTouchCountsOnlyInsideTheBoxAndWhereItBeganAndEnded() {
        press(10, 50);
        assertFalse(button.isPressed());
        drag(50, 50);
        assertTrue(button.isHeld());
        release(50, 50);
        assertFalse(button.confirmed());
        // The box runs from x 20 to 119, so 119 is its last column and 120 lies just outside.
        press(119, 69);
        drag(120, 69);
        assertFalse(button.isHeld());
        release(120, 69);
        assertFalse(button.confirmed());
    }

    @Test
    public void hiddenOrDisabledButtonsIgnoreTouches() {
        button.setVisible(false);
        press(50, 50);
        assertFalse(button.isPressed());
        button.setVisible(true);
        button.setDirty(false);
        // The press came while the button was hidden, so this release gives no tap.
        release(50, 50);
        assertFalse(button.confirmed());
        Block label = new Block(new TileMap());
        // The record matches the button's except for 1 where the button has 3, and this block
        // takes no press.
        label.loadData(new short[] {300, 151, 20, 30, 9, 100, 40, -1, -1, 1, 0, 0, 0, -1});
        press(50, 50);
        assertFalse(label.isPressed());
        // Shown after the touch began (as a screen that the tap opens): the release is not its tap.
        button.setDirty(true);
        release(50, 50);
        assertFalse(button.confirmed());
    }
}
