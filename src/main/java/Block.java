/**
 * A UI element of the menus and the HUD: a rectangle at a position, with a frame or animation
 * (Entity's state, drawn through Painter), an optional text, and the touch state it reports from
 * InputHandler. Blocks are loaded from UI records (types 202 and 300 to 303):
 * [0] type, [1] node id, [2] x, [3] y, [4] payload length, [5] width, [6] height, [7] frame
 * (-1 none), [8] text id ((group + 1) * 1000 + index, -1 none), [9] flags (1 visible, 2 enabled),
 * [10] kind, [11] resource id, [12] tag, [13] number (the cine a tap plays), [14] choice group
 * and [15] choice value (-1 none) a tap reports.
 * Positions are 10-bit fixed point like Entity's; sizes are whole units of the 400x240 picture,
 * which getWidth and getHeight give in fixed point, as their callers add them to positions.
 */
public class Block extends Entity {
    short[] record;
    int id = -1;
    int width;
    int height;
    int value;
    int kind;
    int scale;
    int alpha;
    int mode;
    int style;
    int alignX;
    int alignY;
    int lineCount;
    int lineIndex;
    int fadeColor;
    int fadeStep;
    int fadeFrames;
    int progress = -1;
    int layer = -1;
    public String text;
    public int font;
    public boolean active = true;
    public boolean focused;
    public int homeX;
    public int index;
    public int frameStart;
    public int frameEnd;
    public int firstFrame;
    public int lastFrame;
    /** The touch (InputHandler.touches) that began on the block while it was shown. */
    private int touchBegun = -1;

    public Block(World owner) {
        super(owner);
    }

    public void loadData(short[] rec) {
        record = rec;
        // Entity's flags take the record type [0]. The [9] flags set visibility and enabled below.
        flags = rec[0];
        id = field(1);
        // Record units become 10-bit fixed point. homeX keeps the start for accumulateMask.
        setPosition(field(2) << 10, field(3) << 10);
        homeX = getX();
        width = field(5);
        height = field(6);
        if (field(7) >= 0) setShownFrame(field(7));
        int textId = field(8);
        // Text id 3015 is group 2, index 15. Ids below 1000 (or -1) leave the text as it is, and
        // only an Application world looks the label up.
        if (textId >= 1000 && world instanceof Application) setText(((Application) world).getLabel(textId / 1000 - 1, textId % 1000));
        setVisible((field(9) & 1) != 0);
        enabled = (field(9) & 2) != 0;
        // touchable needs dirty, so a freshly loaded block can take touches.
        dirty = true;
        kind = field(10);
        // value starts as [13]. setValue changes what getNumber gives, but the cine a tap plays is
        // always read from the record.
        value = field(13);
    }

    /** A field of the loaded record, or -1 when the record is shorter. */
    private int field(int i) {
        // Records shorter than 16 shorts read -1, meaning none, for the missing fields.
        return record != null && i < record.length ? record[i] : -1;
    }

    public int getSlotId() { return id; }
    public int getId() { return id; }
    public int getCode() { return id; }
    public int getKind() { return kind; }
    public int getResourceId() { return field(11); }
    public int getTag() { return field(12); }
    public int getNumber() { return value; }
    public int getTargetLayer() { return value; }
    public void setValue(int v) { value = v; }
    /** Shows the block (setBounds shows a label, then the number beside it with setDelay). */
    public void commit() { setDirty(true); }
    public void setDelay(int v) { setValue(v); refresh(); }
    /** Fills the block's width in proportion to percent (0..100), as a loading bar. */
    public void setProgress(int percent) { progress = percent; }
    /** The HUD counters (timer, lives, gauge, bonus, combo, amount) show their number. */
    public void updateTimer(int v) { setDelay(v); }
    public void updateLives(int v) { setDelay(v); }
    public void updateLivesIcon(int v) { setDelay(v); }
    public void updateGauge(int v) { setDelay(v); }
    public void updateBonus(int v) { setDelay(v); }
    public void updateCombo(int v) { setDelay(v); }
    public void showAmount(int v) { setDelay(v); }
    public void updateAmount(int v) { setDelay(v); }
    /** Shows "a/b". */
    public void setValue(int a, int b) { setValue(a); setText(a + "/" + b); }
    /** A volume bar fills to the level (0..100). */
    public void setVolume(int level) { setProgress(level); }
    public void applyVolume(int level) { setProgress(level); }
    /** The HUD's gun indicator names the gun (type, level) in hand, as the shop does; the vehicle's has no row. */
    public void moveCursor(int type, int level) {
        text = null;
        // allGuns holds 18 (type, level) pairs. With no match the text stays null.
        for (int i = 0; i < 18; i++) {
            if (Battle.allGuns[i << 1] == type && Battle.allGuns[(i << 1) + 1] == level)
                setText(((Application) world).getLabel(1, Application.gunTable[i][0] % 1000));
        }
    }
    /**
     * Shows the block as the marker of a unit off the screen (Application.drawSprite): at the unit's
     * screen point held inside Application.markerEdgeBox's box, on the screen's edge toward it, with frame.
     */
    public void drawSprite(int x, int y, int frame, int slot, int command) {
        int[] box = Application.markerEdgeBox;
        // The clamp keeps the whole block inside the box: its right edge at most box[2] and its
        // bottom at most box[3].
        setPosition(Codec.math.clamp(x, box[0], box[2] - getWidth()), Codec.math.clamp(y, box[1], box[3] - getHeight()));
        setShownFrame(frame);
        setVisible(true);
    }
    public void setIndex(int i) { index = i; }
    public void setDimensions(int w, int h) { width = w; height = h; }

    /** Shows the number set by setValue as the text. */
    public void refresh() { setText(String.valueOf(value)); }

    public void setText(String s) { text = s; }
    public void setLineCount(int n) { lineCount = n; }
    public void setLineIndex(int i) { lineIndex = i; }
    /** The first line of the text, for the line height. */
    public String getFirstLine() {
        if (text == null) return "";
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end);
    }
    public void setStyle(int s) { style = s; }
    public void setAlignment(int ax, int ay) { alignX = ax; alignY = ay; }
    public void setMode(int m) { mode = m; }
    public void setScale(int s) { scale = s; }
    public int getScale() { return scale; }
    public void setAlpha(int a) { alpha = a; }

    /** Fades the block towards colour over frames frames, step per frame. */
    public void startFade(int color, int step, int frames) {
        fadeColor = color;
        fadeStep = step;
        fadeFrames = frames;
    }

    public boolean isFadeDone() { return fadeFrames <= 0; }

    public int getWidth() { return width << 10; }
    public int getHeight() { return height << 10; }
    public int getOriginY() { return getY(); }
    public int getCellX() { return getX(); }
    public int getCellY() { return getY(); }
    public void moveTo(int x, int y) { setPosition(x, y); }
    public void shiftBy(int dx) { setPosition(getX() + dx, getY()); }

    /**
     * Adds 12 to the mask when the block has scrolled a full width left of its home X and 13 when
     * it has scrolled a full width right of it.
     */
    public int accumulateMask(int mask) {
        int dx = getX() - homeX;
        // A block of width 50 gets 12 at a dx of -51200 or less. 13 includes all of 12's bits.
        if (dx <= -(width << 10)) return mask | 12;
        if (dx >= width << 10) return mask | 13;
        return mask;
    }

    public void setFrame(int frame, boolean loop, int speed) { playAnimation(frame, loop, speed); }
    public void setImage(int frame, boolean loop, int speed) { playAnimation(frame, loop, speed); }
    public void setAnimation(int anim, boolean loop, int speed) { playAnimation(anim, loop, speed); }
    public void play(int anim, boolean loop, int speed) { playAnimation(anim, loop, speed); }
    public void setImage(int frame, boolean loop, int speed, boolean reset) { startAnimation(frame, loop, speed, reset); }
    public void setFrame(int sheet, int palette) { setSprite(sheet, palette); }
    public void setState(int sheet, int palette) { setSprite(sheet, palette); }
    public void setAttribute(int sheet, int palette) { setSprite(sheet, palette); }

    public boolean isVisible() { return visible; }
    public void setActive(boolean on) { active = on; }

    /** Shown and touchable: visible, not hidden with setDirty(false), enabled. */
    private boolean touchable() {
        // state must be set, because contains reads state[1] and state[2].
        return visible && dirty && enabled && state != null;
    }

    private boolean contains(int px, int py) {
        int bx = state[1];
        int by = state[2];
        // Left and top edges count as inside; right and bottom do not. width and height here are
        // whole units, not getWidth's fixed point.
        return px >= bx && py >= by && px < bx + width && py < by + height;
    }

    /** The pointer went down on the block this frame. */
    public boolean isPressed() {
        return touchable() && InputHandler.pressedNow && contains(InputHandler.pressX, InputHandler.pressY);
    }

    /**
     * A touch that began on the block was released on it this frame. A block that a tap opens
     * was not there when that touch began, so the tap is not its own.
     */
    public boolean confirmed() {
        // Both the press point and the release point must lie inside. pressedNow lets a press and
        // release in the same frame count.
        return touchable() && InputHandler.releasedNow && contains(InputHandler.pressX, InputHandler.pressY)
                && contains(InputHandler.x, InputHandler.y)
                && (touchBegun == InputHandler.touches || InputHandler.pressedNow);
    }

    /** The pointer is down on the block now. */
    public boolean isHeld() {
        return touchable() && InputHandler.down && contains(InputHandler.x, InputHandler.y);
    }

    /** A block is activated by a completed tap on it. */
    public boolean isActive() {
        return confirmed();
    }

    public void setLayer(int list) { layer = list; }

    /**
     * Ticks the frame and the fade; a completed tap reports the block's choice ([14] group,
     * [15] value) to the logic and plays its cine ([13]) in its layer, each where the record has one.
     */
    public void onTick() {
        super.onTick();
        // This is recorded before confirmed is checked, so the release frame sees this touch's
        // number.
        if (isPressed()) touchBegun = InputHandler.touches;
        if (fadeFrames > 0) fadeFrames--;
        if (!confirmed()) return;
        // The choice goes to the logic before the cine starts.
        if (field(14) >= 0) Application.instance.setCameraOffset(field(14), field(15));
        if (field(13) >= 0 && world instanceof Application) ((Application) world).handleCommand(706, field(13), layer);
    }

    /** Draws the frame through Painter, then the outline and the text, broken into lines inside the block's width. */
    public void onRefresh() {
        if (!visible || state == null) return;
        refreshState();
        if (!dirty) return;
        if (width > 0 && height > 0) Codec.gfx.drawRect(-1, -1, getX(), getY(), width << 10, height << 10);
        // The width is divided by 100 before the multiply: width 400 at 50 percent fills 409600 /
        // 100 * 50 = 204800. A progress of -1 (unset) or 0 draws no fill.
        if (progress > 0) Codec.gfx.fillRect(-1, -1, getX(), getY(), (width << 10) / 100 * progress, height << 10);
        if (text == null) return;
        String[] lines = Codec.gfx.wrap(text, getWidth());
        // Lines are spaced by the first line's height in units, converted to fixed point.
        int step = Codec.gfx.lineHeight(font, getFirstLine()) << 10;
        for (int i = 0; i < lines.length; i++) Codec.gfx.drawString(lines[i], getX(), getY() + i * step);
    }

    protected void onStart() { }
    public void onReset() { }
}
