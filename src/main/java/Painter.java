import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's drawing helper (Codec.gfx): sprite-animation state of the entities, primitive
 * drawing through ZombieCanvas's turned (*Mirror) primitives on the canvas graphics, and text
 * metrics. Positions given in 10-bit fixed point are turned into pixels here. The sprite art is
 * blank, so an animation is one frame long and its boxes are one blank square.
 */
final class Painter {
    static final int STATE_SIZE = 20;

    int stateSize(final int mode) {
        return STATE_SIZE;
    }

    // Sprite art is blank: drawing an entity's state leaves the screen as it is.
    void applyState(final short[] state, final short[] base) {
    }

    void commitState(final short[] state) {
    }

    // Advances the animation time (state[15]) by the frame's scaled step (state[19]).
    void flushState(final short[] state) {
        state[15] += state[19];
    }

    void markCell(final int sprite, final int palette) {
    }

    int animLength(final int sprite, final int palette, final int animation) {
        return 1;
    }

    int animFrameAt(final int sprite, final int palette, final int animation, final int time) {
        return 0;
    }

    int clampFrame(final int sprite, final int palette, final int animation, final int value) {
        return value;
    }

    void frameBox(final int sprite, final int palette, final int animation, final int animFrame, final int frame, final int[] out) {
        blankBox(out);
    }

    void frameBox(final int sprite, final int palette, final int frameId, final int frame, final int[] out) {
        blankBox(out);
    }

    // Blank art: an entity's frame is a 16 by 16 square on its anchor, and each of its boxes is
    // that square (one box, then the end marker).
    private static void blankBox(final int[] out) {
        out[0] = out[1] = -(8 << 10);
        out[2] = out[3] = 8 << 10;
        if (out.length > 4) {
            out[4] = Geometry.EMPTY;
        }
    }

    void frameBox(final int sprite, final int palette, final int frame, final int[] out) {
        out[0] = Geometry.EMPTY;
    }

    void setColor(final int color) {
        ZombieCanvas.canvasGraphics.setColor(color);
    }

    void drawLine(final int x1, final int y1, final int x2, final int y2) {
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
        ZombieCanvas.drawArcMirror(ZombieCanvas.canvasGraphics, (x >> 10) - width / 2, (y >> 10) - height / 2, width, height, start, arc);
    }

    void setClip(final int x, final int y, final int width, final int height) {
        ZombieCanvas.setClipMirror(ZombieCanvas.canvasGraphics, x >> 10, y >> 10, width >> 10, height >> 10);
    }

    // Text is drawn into an image that ZombieCanvas turns with the rest of the picture.
    void drawString(final String text, final int x, final int y) {
        final Font font = Font.getDefaultFont();
        final Image image = Image.createImage(font.stringWidth(text) + 1, font.getHeight());
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(ZombieCanvas.canvasGraphics.getColor());
        graphics.drawString(text, 0, 0, 20);
        ZombieCanvas.drawImage(ZombieCanvas.canvasGraphics, image, x >> 10, y >> 10, 20, true);
    }

    void drawText(final String text, final int font, final int x, final int y) {
        this.drawString(text, x, y);
    }

    void startTransition(final int inOut, final int effect, final int ms) {
    }

    int textWidth(final int font, final String text, final int start) {
        return text == null ? 0 : Font.getDefaultFont().substringWidth(text, start, text.length() - start);
    }

    int lineCount(final int font, final String text) {
        int count = 1;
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
        final int width = fixedWidth >> 10;
        final Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            int cut = end;
            while (width > 0 && font.substringWidth(text, start, cut - start) > width) {
                final int space = text.lastIndexOf(' ', cut - 1);
                if (space <= start) {
                    break;
                }
                cut = space;
            }
            lines.addElement(text.substring(start, cut));
            start = cut + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
