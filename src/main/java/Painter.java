import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's drawing helper (Codec.gfx): sprite-animation state of the entities, primitive
 * drawing through ZombieCanvas's turned (*Mirror) primitives on the canvas graphics, and text
 * metrics. Positions given in 10-bit fixed point are turned into pixels here. The sprite art is
 * blank: the sets of pack "/spr" carry the frames (boxes, drawn as nothing) and the animations
 * (frames and times) that the entities play.
 * An entity's state: [6] sprite sheet and [7] sprite (setSprite), [12] animation, [15] its
 * frame and [16] the time spent in that frame, [14] -1 while it loops, [13] 1 once it has ended,
 * [19] the time of this tick scaled by its speed; mode [0] 1 plays the animation, 2 shows frame
 * [10].
 */
final class Painter {
    static final int STATE_SIZE = 20;
    /**
     * When there is no set, or its set has no frames, every frame is 16 by 16 with its anchor at
     * the centre. Its box then runs from -8 to 8 on both axes, which is -8192 to 8192 in fixed
     * point.
     */
    private static final short[] BLANK_FRAME = {16, 16, 8, 8};

    /** The set of sheet s, sprite i is entry s * 64 + i of "/spr"; entry 0 serves every sprite that has none. */
    private final SpriteSet[] sets = new SpriteSet[256];

    /**
     * Entry i of the one "/spr" stream becomes sets[i]. The entries are read in order from 0 to
     * 255 between the open and the close.
     */
    void loadSprites() {
        ZombieCanvas.openStream("/spr");
        for (int i = 0; i < this.sets.length; ++i) {
            this.sets[i] = ZombieCanvas.loadSprite(i, 1, false, false);
        }
        ZombieCanvas.closeStream();
    }

    int stateSize(final int mode) {
        return STATE_SIZE;
    }

    // Sprite art is blank: an entity's state draws nothing but the outline of the box its base
    // bounds (Entity.setBaseBounds: x, y, width, height in whole units) cut its frame to, as the
    // HUD bars size theirs (Application.drawBar).
    void drawState(final short[] state, final short[] base) {
        // A box with no width draws nothing. Base bounds are in whole units, so the shift by 10
        // makes them fixed point and drawRect shifts them back: 5 becomes 5120, then 5 pixels
        // again.
        if (base != null && base[2] > 0) {
            this.drawRect(-1, -1, base[0] << 10, base[1] << 10, base[2] << 10, base[3] << 10);
        }
    }

    void commitState(final short[] state) {
    }

    /**
     * Runs the animation on by this tick's time: past its last frame a looping animation starts
     * again, any other ends there (state[13] 1). One the set lacks has no frames and ends at once.
     */
    void advanceAnimation(final short[] state) {
        final short[] anim = this.animation(state[6], state[7], state[12]);
        final int count = anim == null ? 0 : anim.length >> 1;
        int frame = state[15];
        // Take frames of 100 and 100 ms. With 80 ms already spent plus a 150 ms tick, time is 230:
        // it passes frame 0 (130 left) and frame 1 (30 left). A looping animation goes on at frame
        // 0 with 30; any other stops on frame 1 with 0 and is marked ended.
        int time = state[16] + state[19];
        while (frame < count && time >= anim[(frame << 1) + 1]) {
            time -= anim[(frame << 1) + 1];
            // Only a looping animation (state[14] < 0) wraps, and only on stepping past its last
            // frame.
            if (++frame == count && state[14] < 0) {
                frame = 0;
            }
        }
        // This is also reached with no frames at all, giving frame 0, time 0, ended at once.
        if (frame >= count) {
            frame = count > 0 ? count - 1 : 0;
            time = 0;
            state[13] = 1;
        }
        state[15] = (short) frame;
        state[16] = (short) time;
    }

    // Every set is loaded with the pack.
    void prepareSet(final int sheet, final int sprite) {
    }

    /** The animation's length in milliseconds. */
    int animLength(final int sheet, final int sprite, final int animation) {
        // Integer.MAX_VALUE sums every frame's time. An animation the set lacks is 0 long.
        return this.animFrameAt(sheet, sprite, animation, Integer.MAX_VALUE);
    }

    /** The time at which frame animFrame of the animation begins. */
    int animFrameAt(final int sheet, final int sprite, final int animation, final int animFrame) {
        final short[] anim = this.animation(sheet, sprite, animation);
        int time = 0;
        // A frame index past the end gives the whole length, and 0 or less gives 0.
        for (int i = 0; anim != null && i < animFrame && i << 1 < anim.length; ++i) {
            time += anim[(i << 1) + 1];
        }
        return time;
    }

    /** The frame of the animation shown at the given time, within its first and last frame. */
    int clampFrame(final int sheet, final int sprite, final int animation, int time) {
        final short[] anim = this.animation(sheet, sprite, animation);
        int frame = 0;
        // It stops on the last frame whatever time is left. With frames of 100 and 100, time 250
        // gives frame 1, not 2, and a negative time gives 0.
        while (anim != null && (frame + 1 << 1) < anim.length && time >= anim[(frame << 1) + 1]) {
            time -= anim[(frame << 1) + 1];
            ++frame;
        }
        return frame;
    }

    /** Box `frame` of the frame the animation shows at its frame animFrame. */
    void frameBox(final int sheet, final int sprite, final int animation, final int animFrame, final int frame, final int[] out) {
        final short[] anim = this.animation(sheet, sprite, animation);
        // animFrame is held within 0..last. With no animation the frame id is 0.
        final int last = anim == null ? -1 : (anim.length >> 1) - 1;
        this.frameBox(sheet, sprite, last < 0 ? 0 : anim[Math.max(0, Math.min(animFrame, last)) << 1], out);
    }

    /**
     * The box index is not read: every box of a frame is the same one.
     */
    void frameBox(final int sheet, final int sprite, final int frameId, final int frame, final int[] out) {
        this.frameBox(sheet, sprite, frameId, out);
    }

    /**
     * The box of a frame: blank art has one, the frame's rectangle around its anchor, and it
     * stands for every box (hit, touch, point) the code asks of the frame; then the end marker. A
     * frame 0 wide has none and answers the empty marker. A frame the set lacks takes its first
     * frame, 16 by 16 without a set.
     */
    void frameBox(final int sheet, final int sprite, final int frameId, final int[] out) {
        final SpriteSet set = this.set(sheet, sprite);
        final short[][] frames = set == null ? null : set.frames;
        // A frame id outside the set's frames takes frame 0.
        final short[] f = frames == null || frames.length == 0 ? BLANK_FRAME : frames[frameId >= 0 && frameId < frames.length ? frameId : 0];
        // The box is relative to the anchor, in fixed point: left -anchorX, top -anchorY, right
        // width - anchorX, bottom height - anchorY. A 0-wide frame marks out[0] empty but still
        // fills the other three.
        out[0] = f[0] == 0 ? Geometry.EMPTY : -f[2] << 10;
        out[1] = -f[3] << 10;
        out[2] = f[0] - f[2] << 10;
        out[3] = f[1] - f[3] << 10;
        // An array of four holds the box alone and gets no end marker.
        if (out.length > 4) {
            out[4] = Geometry.EMPTY;
        }
    }

    private SpriteSet set(final int sheet, final int sprite) {
        // Sheet 1, sprite 5 is entry 69. A sprite outside 0..63, a key outside 1..255, or a set
        // without animations (an empty entry) falls back to entry 0.
        final int key = sheet * 64 + sprite;
        final SpriteSet set = sprite >= 0 && sprite < 64 && key > 0 && key < this.sets.length ? this.sets[key] : null;
        return set != null && set.animations != null ? set : this.sets[0];
    }

    /** Frame id and time of each frame of the animation, or null when the set has no such one. */
    private short[] animation(final int sheet, final int sprite, final int animation) {
        final SpriteSet set = this.set(sheet, sprite);
        // An animation index outside the set's list yields null, which every caller reads as no
        // frames.
        return set == null || set.animations == null || animation < 0 || animation >= set.animations.length ? null : set.animations[animation];
    }

    void setColor(final int color) {
        ZombieCanvas.canvasGraphics.setColor(color);
    }

    void drawLine(final int x1, final int y1, final int x2, final int y2) {
        // Positions are fixed point with 10 fraction bits. The arithmetic shift floors, so 1535 is
        // pixel 1 and -1 is pixel -1.
        ZombieCanvas.drawLineMirror(ZombieCanvas.canvasGraphics, x1 >> 10, y1 >> 10, x2 >> 10, y2 >> 10);
    }

    void drawRect(final int color, final int alpha, final int x, final int y, final int width, final int height) {
        this.setColor(color);
        ZombieCanvas.drawRectMirror(ZombieCanvas.canvasGraphics, x >> 10, y >> 10, width >> 10, height >> 10);
    }

    void fillRect(final int color, final int alpha, final int x, final int y, final int width, final int height) {
        this.setColor(color);
        ZombieCanvas.fillRectMirror(ZombieCanvas.canvasGraphics, x >> 10, y >> 10, width >> 10, height >> 10);
    }

    // The centre is in fixed point, the size in pixels.
    void drawArc(final int color, final int x, final int y, final int width, final int height, final int start, final int arc) {
        this.setColor(color);
        // The top-left corner is the centre less half the size: centre 100 << 10 with width 20
        // gives x 90.
        ZombieCanvas.drawArcMirror(ZombieCanvas.canvasGraphics, (x >> 10) - width / 2, (y >> 10) - height / 2, width, height, start, arc);
    }

    void setClip(final int x, final int y, final int width, final int height) {
        ZombieCanvas.setClipMirror(ZombieCanvas.canvasGraphics, x >> 10, y >> 10, width >> 10, height >> 10);
    }

    // Text is drawn into an image that ZombieCanvas turns with the rest of the picture.
    void drawString(final String text, final int x, final int y) {
        final Font font = Font.getDefaultFont();
        // A new mutable image starts white, so it is filled black before the text goes on in the
        // canvas's current colour. One spare pixel of width is kept past the text.
        final Image image = Image.createImage(font.stringWidth(text) + 1, font.getHeight());
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(ZombieCanvas.canvasGraphics.getColor());
        graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the same anchor the text was drawn
        // with.
        ZombieCanvas.drawImage(ZombieCanvas.canvasGraphics, image, x >> 10, y >> 10, 20, true);
    }

    void drawText(final String text, final int font, final int x, final int y) {
        this.drawString(text, x, y);
    }

    void startTransition(final int inOut, final int effect, final int ms) {
    }

    int textWidth(final int font, final String text, final int start) {
        // start must lie within 0..text.length(). A null text is 0 wide.
        return text == null ? 0 : Font.getDefaultFont().substringWidth(text, start, text.length() - start);
    }

    int lineCount(final int font, final String text) {
        int count = 1;
        // There is one line more than there are breaks, so null or "" is 1 line and "a\n" is 2.
        for (int i = text == null ? 0 : text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            ++count;
        }
        return count;
    }

    int lineHeight(final int font, final String line) {
        return Font.getDefaultFont().getHeight();
    }

    // The height in pixels of the text broken into lines width (fixed point) wide.
    int textHeight(final String text, final int width) {
        return this.wrap(text, width).length * Font.getDefaultFont().getHeight();
    }

    // The lines of a text: a new line at each line break, and before a word that would run past
    // the width (fixed point; 0: no limit). A word wider than that stands alone on its line.
    String[] wrap(final String text, final int fixedWidth) {
        final Font font = Font.getDefaultFont();
        // This is the width in pixels. A width of 0 or less leaves lines uncut.
        final int width = fixedWidth >> 10;
        final Vector lines = new Vector();
        int start = 0;
        // The <= keeps a last empty line: "" gives one line, and "a\n" gives "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            int cut = end;
            // The cut moves back space by space until the line fits. When no space lies after
            // start, the first word stays whole on its line however wide it is.
            while (width > 0 && font.substringWidth(text, start, cut - start) > width) {
                final int space = text.lastIndexOf(' ', cut - 1);
                if (space <= start) {
                    break;
                }
                cut = space;
            }
            lines.addElement(text.substring(start, cut));
            // This skips the space or line break the line ended at. Past the text's end the loop
            // stops.
            start = cut + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
