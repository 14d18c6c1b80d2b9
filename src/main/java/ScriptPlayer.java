/**
 * Runs a byte-coded script in which several entries each step through timed lists of opcodes,
 * usually each driving one sprite. load walks the raw bytes once to record where each entry starts
 * and ends. bind supplies the object that creates sprites and the screen that receives commands.
 * activate creates the sprites and points every entry at its first step. Each onTick then runs any
 * step whose time has come, through an inline switch and then executeOp, and moves sprites between
 * steps with per-entry motion values; when no entry has steps left, the sprites are released and
 * spriteLoader.onScriptFinished is told.
 */
public final class ScriptPlayer extends Sprite {
    public static int counter;
    private byte entryCount;
    /**
     * Start offset of each entry in script, plus one extra slot holding the offset just past the
     * last entry, so entryOffsets[i + 1] marks where entry i ends. Offsets are stored as short, so
     * only values up to 32767 survive the cast.
     */
    private short[] entryOffsets;
    /**
     * Two ints per entry, x at index 2i and y at 2i + 1. They hold either a per-tick motion toward
     * the next step's target, or, after opcode 13, the fixed offset from linkedSprite.
     */
    private int[] motionOffsets;
    /**
     * Script offset of each entry's next step, pointing at that step's two-byte time; -1 marks an
     * entry that has run out of steps.
     */
    private short[] resumePositions;
    /**
     * Entry kind read from the script: 1 gets an actor from createActor, 2 gets a sprite built
     * from the id stored after the flags, and 3 moves its altSprites slot. Types 2 and 3 carry two
     * extra header bytes.
     */
    private byte[] entryTypes;
    /**
     * Bit 0 lets onTick move the entry's sprite between steps; bit 1 is cleared by activate and
     * clearLoadedFlags.
     */
    private byte[] entryFlags;
    private Movable[] sprites;
    private Movable[] altSprites;
    private byte[] script;
    private short id;
    private boolean finished;
    /**
     * Sum of Codec.frameDelta since activate; onTick compares it with step time times 33.
     */
    private int elapsedTicks;
    /**
     * Single field shared by all entries: opcode 13 sets it, and opcodes 11 and 12 or activate
     * clear it. Whichever entry ran opcode 13 last decides it for every entry.
     */
    private Movable linkedSprite;
    /**
     * onTick does nothing while this is false; opcode 60 clears it through stopRunning.
     */
    private boolean running;
    /**
     * Set only by runInstant, and while set stopRunning cannot clear running, so the instant loop
     * cannot stall.
     */
    private boolean frozen;
    private Movable spriteLoader;
    private Movable screen;
    /**
     * -1 until bind; a negative value makes activate use createSprite instead of
     * createLayeredSprite.
     */
    private byte layerIndex;

    /**
     * Starts finished and not running, so onTick does nothing until activate has run.
     */
    public ScriptPlayer() {
        this.layerIndex = -1;
        this.finished = true;
        this.frozen = false;
        running = false;
        this.flags = 999;
    }

    public final void reset() {
    }

    public final void setFlag(boolean b) {
    }

    public final void onReset() {
    }

    /**
     * Scans one player's entries and returns the offset just past them. Each entry is a type byte,
     * a flags byte, two more bytes for types 2 and 3, a little-endian step count, then steps made
     * of a two-byte time, an op count byte and each op byte followed by operandSize bytes. For
     * example a type 1 entry with one step holding opcode 22 takes 2 + 2 + 2 + 1 + 1 + 1 = 9
     * bytes. An entryCount above 127 turns negative in the byte cast, and the array allocation
     * then throws.
     */
    public final int load(byte[] data, int offset, int id, int entryCount) {
        this.id = (short)id;
        this.entryCount = (byte)entryCount;
        // One slot more than entryCount, holding the end offset set after the loop.
        this.entryOffsets = new short[this.entryCount + 1];
        this.entryTypes = new byte[this.entryCount];
        this.entryFlags = new byte[this.entryCount];
        this.resumePositions = new short[this.entryCount];
        this.motionOffsets = new int[this.entryCount << 1];
        this.sprites = new Movable[this.entryCount];
        this.altSprites = new Movable[this.entryCount];
        // Only the reference is kept; onTick and activate read the same array later.
        this.script = data;
        int i = 0;
        while (i < this.entryCount) {
            this.entryOffsets[i] = (short)offset;
            this.entryTypes[i] = data[offset];
            this.entryFlags[i] = data[offset + 1];
            offset += 2;
            // The two extra bytes are skipped here; activate reads them as the sprite id for type
            // 2.
            if (this.entryTypes[i] == 2 || this.entryTypes[i] == 3) {
                offset += 2;
            }
            // Little-endian: the low byte comes first, so bytes 0x05 0x01 give 261 steps.
            final short count = (short)((data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF));
            offset += 2;
            int step = 0;
            while (step < count) {
                // Skips the step's two-byte time.
                offset += 2;
                final byte opCount = data[offset++];
                int k = 0;
                while (k < opCount) {
                    // Opcodes with no case in operandSize count as having no operands.
                    final int opSize = this.operandSize(data[offset++] & 0xFF);
                    offset += opSize;
                    ++k;
                }
                ++step;
            }
            ++i;
        }
        this.entryOffsets[this.entryCount] = (short)offset;
        return offset;
    }

    // Number of operand bytes that follow the given opcode.
    private int operandSize(final int op) {
        int size = 0;
        switch (op) {
            case 22:
            case 42:
                size += 1;
                break;
            case 32:
            case 37:
                size += 2;
                break;
            case 11:
            case 12:
            case 21:
            case 23:
            case 24:
            case 31:
            case 34:
            case 38:
            case 41:
            case 43:
            case 44:
                size += 4;
                break;
            case 13:
                size += 5;
                break;
            case 35:
            case 39:
                size += 6;
                break;
            case 36:
                size += 8;
                break;
            default:
                break;
        }
        // Second table for opcodes run by executeOp. Opcode 100 gives 4: a byte, a two-byte value
        // and a flag byte, matching what executeOp reads. Opcode 77 also gives 4: a byte, a short
        // and a byte.
        int extra = 0;
        switch (op) {
            case 53:
            case 55:
            case 59:
            case 81:
            case 86:
            case 91:
            case 93:
            case 96:
            case 97:
            case 98:
            case 99:
            case 107:
            case 109:
            case 112:
            case 113:
            case 117:
            case 118:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 217:
            case 228:
            case 231:
            case 232:
            case 234:
            case 236:
            case 238:
            case 247:
            case 248:
                extra = 1;
                break;
            case 82:
            case 88:
            case 90:
            case 103:
            case 105:
            case 116:
            case 215:
            case 230:
            case 239:
                extra = 2;
                break;
            case 56:
            case 57:
            case 71:
            case 72:
            case 200:
            case 207:
            case 208:
            case 209:
                extra = 3;
                break;
            case 54:
            case 66:
            case 69:
            case 77:
            case 100:
            case 102:
            case 108:
                extra = 4;
                break;
            case 92:
            case 101:
                extra = 5;
                break;
            case 67:
                extra = 6;
                break;
            case 60:
            case 70:
                extra = 8;
                break;
            default:
                break;
        }
        return size + extra;
    }

    /**
     * Releases only the primary sprite; the altSprites slot is dropped without a release call.
     */
    private void clearEntry(final int index) {
        if (this.sprites[index] != null) {
            this.sprites[index].release();
        }
        this.sprites[index] = null;
        this.altSprites[index] = null;
    }

    /**
     * Per entry, runs at most one due step per call, then either sets up motion toward the next
     * step or, between steps, moves the sprite. Time advances only after all entries are handled,
     * so a step with time 0 runs on the first tick after activate.
     */
    public final void onTick() {
        if (!this.running) {
            return;
        }
        // Read once so that the same delta is added to elapsedTicks at the end as moveByOffset
        // uses this tick.
        final int frameTime = Codec.frameDelta;
        if (!this.finished) {
            // Stays true only when every entry already had resumePositions -1 on entry to this
            // tick. An entry that runs its last step still counts as not done until the next tick.
            // With zero entries it stays true and the script finishes on the first tick.
            boolean allDone = true;
            for (int i = 0; i < this.entryCount; ++i) {
                boolean entryDone;
                if (this.resumePositions[i] == -1) {
                    entryDone = true;
                } else {
                    // Two-byte time of the pending step, read low byte first from the resume
                    // position.
                    final short time = (short)((this.script[this.resumePositions[i] + 1] & 0xFF) << 8 | (this.script[this.resumePositions[i]] & 0xFF));
                    // Script times are in units of 33 ticks, so a time of 30 becomes due once
                    // elapsedTicks reaches 990.
                    if (this.elapsedTicks >= time * 33) {
                        int j = this.resumePositions[i] + 2;
                        // The op count byte follows the two time bytes, and the first opcode
                        // follows it.
                        final int opCount = this.script[j++] & 0xFF;
                        for (int k = 0; k < opCount; ++k) {
                            final int op = this.script[j++] & 0xFF;
                            // pos marks the first operand byte; j moves past the operands only
                            // after both switches, through operandSize.
                            final int pos = j;
                            // Opcodes here do not appear in executeOp's cases, so each opcode has
                            // an effect in at most one of the two places even though executeOp is
                            // called for every one.
                            switch (op) {
                                case 13: {
                                    // Operands are an entry index byte and two shorts; the indexed
                                    // entry's sprite becomes linkedSprite, and the offsets go into
                                    // this entry's motion slots.
                                    final int linkedIndex = this.script[pos] & 0xFF;
                                    this.linkedSprite = this.sprites[linkedIndex];
                                    final short offsetX = (short)((this.script[pos + 2] & 0xFF) << 8 | (this.script[pos + 1] & 0xFF));
                                    final short offsetY = (short)((this.script[pos + 4] & 0xFF) << 8 | (this.script[pos + 3] & 0xFF));
                                    // Shifting by 10 puts script units into the same fixed-point
                                    // scale as sprite positions: an offset of 5 becomes 5120.
                                    this.motionOffsets[i << 1] = offsetX << 10;
                                    this.motionOffsets[(i << 1) + 1] = offsetY << 10;
                                    break;
                                }
                                case 12: {
                                    final short x = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short y = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    final Movable movable = this.sprites[i];
                                    if (movable != null) {
                                        // Absolute placement in fixed point: x = 100 becomes
                                        // 102400. It also breaks any link set by opcode 13.
                                        movable.setPosition(x << 10, y << 10);
                                    }
                                    this.linkedSprite = null;
                                    break;
                                }
                                case 11: {
                                    final short x = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short y = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    final Movable movable = this.sprites[i];
                                    if (movable != null) {
                                        // Same as opcode 12 but adds half the sprite's width and
                                        // height to the position.
                                        movable.setPosition((x << 10) + movable.getWidth() / 2, (y << 10) + movable.getHeight() / 2);
                                    }
                                    this.linkedSprite = null;
                                    break;
                                }
                                case 21: {
                                    final short x = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short y = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    // Unlike 11 and 12 there is no null check, so the entry must
                                    // have a sprite, as type 2 does when spriteLoader was bound.
                                    this.sprites[i].setPosition(x << 10, y << 10);
                                    break;
                                }
                                case 24: {
                                    // Four-byte little-endian mask: 0x800000 makes the sprite
                                    // visible, 0x20000000 sets flipX, and bit 0 clears idle.
                                    // Opcode 23 below does the reverse of each.
                                    final int flags = (this.script[pos + 3] & 0xFF) << 24 | (this.script[pos + 2] & 0xFF) << 16 | (this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF);
                                    if ((flags & 0x800000) != 0x0) {
                                        this.sprites[i].setVisible(true);
                                    }
                                    if ((flags & 0x20000000) != 0x0) {
                                        this.sprites[i].setFlipX(true);
                                    }
                                    if ((flags & 0x1) != 0x0) {
                                        this.sprites[i].setIdle(false);
                                    }
                                    break;
                                }
                                case 23: {
                                    final int flags = (this.script[pos + 3] & 0xFF) << 24 | (this.script[pos + 2] & 0xFF) << 16 | (this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF);
                                    if ((flags & 0x800000) != 0x0) {
                                        this.sprites[i].setVisible(false);
                                    }
                                    if ((flags & 0x20000000) != 0x0) {
                                        this.sprites[i].setFlipX(false);
                                    }
                                    if ((flags & 0x1) != 0x0) {
                                        this.sprites[i].setIdle(true);
                                    }
                                    break;
                                }
                                case 22: {
                                    this.sprites[i].playAnimation(this.script[pos] & 0xFF, true, Codec.frameStep);
                                    break;
                                }
                                case 42: {
                                    this.altSprites[i].playAnimation(this.script[pos] & 0xFF, true, Codec.frameStep);
                                    break;
                                }
                                case 43: {
                                    // On the alternate sprite, 43 hides it and sets flipX while 44
                                    // shows it and clears flipX.
                                    final int flags = (this.script[pos + 3] & 0xFF) << 24 | (this.script[pos + 2] & 0xFF) << 16 | (this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF);
                                    if ((flags & 0x800000) != 0x0) {
                                        this.altSprites[i].setVisible(false);
                                    }
                                    if ((flags & 0x20000000) != 0x0) {
                                        this.altSprites[i].setFlipX(true);
                                    }
                                    break;
                                }
                                case 44: {
                                    final int flags = (this.script[pos + 3] & 0xFF) << 24 | (this.script[pos + 2] & 0xFF) << 16 | (this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF);
                                    if ((flags & 0x800000) != 0x0) {
                                        this.altSprites[i].setVisible(true);
                                    }
                                    if ((flags & 0x20000000) != 0x0) {
                                        this.altSprites[i].setFlipX(false);
                                    }
                                    break;
                                }
                                case 34: {
                                    final short first = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short second = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    // screen comes from bind, so these screen opcodes need bind to
                                    // have been called first.
                                    this.screen.onEntityEvent(first, second);
                                    break;
                                }
                                case 31:
                                case 32: {
                                    // operands are skipped without effect
                                    break;
                                }
                                case 35: {
                                    final short first = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short second = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    final short third = (short)((this.script[pos + 5] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF));
                                    this.screen.onEntityEvent(first, second, third);
                                    break;
                                }
                                case 36: {
                                    final short first = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short second = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    final short third = (short)((this.script[pos + 5] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF));
                                    final short fourth = (short)((this.script[pos + 7] & 0xFF) << 8 | (this.script[pos + 6] & 0xFF));
                                    this.screen.onEntityEvent(first, second, third, fourth);
                                    break;
                                }
                                case 37: {
                                    final short command = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    this.screen.handleCommand(command);
                                    break;
                                }
                                case 38: {
                                    final short command = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short value = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    this.screen.handleCommand(command, value);
                                    break;
                                }
                                case 39: {
                                    final short command = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short first = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    final short second = (short)((this.script[pos + 5] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF));
                                    this.screen.handleCommand(command, first, second);
                                    break;
                                }
                                case 41: {
                                    final short x = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                                    final short y = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                                    this.altSprites[i].setPosition(x << 10, y << 10);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Every opcode also goes through executeOp with the same operand
                            // position, whether or not the switch above handled it.
                            this.executeOp(op, i, pos);
                            // Operand lengths come from the same table load used, which keeps j on
                            // the next opcode; a wrong table entry would misread every following
                            // byte.
                            j += this.operandSize(op);
                        }
                        // Motion from the previous step is cleared. The code below recomputes it
                        // only if the next step is a move. A linked type 1 entry keeps its offsets
                        // from opcode 13.
                        if (this.entryTypes[i] != 1 || this.linkedSprite == null) {
                            this.motionOffsets[i << 1] = 0;
                            this.motionOffsets[(i << 1) + 1] = 0;
                        }
                        // Reaching the next entry's start means this entry has no steps left; its
                        // sprite is released now, while the finished check happens on a later
                        // tick.
                        if (j >= this.entryOffsets[i + 1]) {
                            this.resumePositions[i] = -1;
                            this.clearEntry(i);
                        }
                        else {
                            // Records the next step, then precomputes motion toward that step's
                            // target from the current time.
                            this.resumePositions[i] = (short)j;
                            final int elapsed = this.elapsedTicks;
                            final short nextTime = (short)((this.script[j + 1] & 0xFF) << 8 | (this.script[j] & 0xFF));
                            final int targetTick = nextTime * 33;
                            // When the next step is due right now no motion is set, which also
                            // keeps the divisor below from being zero.
                            if (targetTick != elapsed) {
                                switch (this.entryTypes[i]) {
                                    case 1: {
                                        if (this.linkedSprite == null) {
                                            final Movable movable = this.sprites[i];
                                            int targetX;
                                            int targetY;
                                            // j + 3 is the first opcode of the next step, after
                                            // two time bytes and the op count; only that first
                                            // opcode is checked for a target, and its two shorts
                                            // sit at j + 4 and j + 6.
                                            if (this.script[j + 3] == 11) {
                                                final short x = (short)((this.script[j + 4 + 1] & 0xFF) << 8 | (this.script[j + 4] & 0xFF));
                                                final short y = (short)((this.script[j + 6 + 1] & 0xFF) << 8 | (this.script[j + 6] & 0xFF));
                                                targetX = x << 10;
                                                targetY = y << 10;
                                                if (movable != null) {
                                                    // Matches opcode 11, which places the sprite at the
                                                    // coordinates plus half its width and height.
                                                    targetX += movable.getWidth() >> 1;
                                                    targetY += movable.getHeight() >> 1;
                                                }
                                            }
                                            else if (this.script[j + 3] == 12) {
                                                final short x = (short)((this.script[j + 4 + 1] & 0xFF) << 8 | (this.script[j + 4] & 0xFF));
                                                final short y = (short)((this.script[j + 6 + 1] & 0xFF) << 8 | (this.script[j + 6] & 0xFF));
                                                targetX = x << 10;
                                                targetY = y << 10;
                                            }
                                            else {
                                                // If the next step does not start with a placement,
                                                // the target is the current position, giving zero
                                                // motion; this path calls getX on the sprite, so it
                                                // must not be null.
                                                targetX = movable.getX();
                                                targetY = movable.getY();
                                            }
                                            final int dx = targetX - movable.getX();
                                            final int dy = targetY - movable.getY();
                                            // Distance times 1000 is passed to Codec.math.div with
                                            // the ticks still to go; for x moving by 100 units
                                            // with 990 ticks left, the call gets mul(102400, 1000)
                                            // and 990. moveByOffset later combines the result with
                                            // frameDelta.
                                            final int stepX = Codec.math.div(Codec.math.mul(dx, 1000), targetTick - elapsed);
                                            final int stepY = Codec.math.div(Codec.math.mul(dy, 1000), targetTick - elapsed);
                                            this.motionOffsets[i << 1] = stepX;
                                            this.motionOffsets[(i << 1) + 1] = stepY;
                                            break;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        // Type 3 moves the alternate sprite and only looks for
                                        // opcode 41 as the next step's first opcode.
                                        if (this.script[j + 3] == 41) {
                                            final int x = (short)((this.script[j + 0 + 5] & 0xFF) << 8 | (this.script[j + 0 + 4] & 0xFF));
                                            final int y = (short)((this.script[j + 2 + 5] & 0xFF) << 8 | (this.script[j + 2 + 4] & 0xFF));
                                            final int targetX = x << 10;
                                            final int targetY = y << 10;
                                            final Movable movable = this.altSprites[i];
                                            final int dx = targetX - movable.getX();
                                            final int dy = targetY - movable.getY();
                                            final int stepX = Codec.math.div(Codec.math.mul(dx, 1000), targetTick - elapsed);
                                            final int stepY = Codec.math.div(Codec.math.mul(dy, 1000), targetTick - elapsed);
                                            this.motionOffsets[i << 1] = stepX;
                                            this.motionOffsets[(i << 1) + 1] = stepY;
                                            break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Only this branch checks that j + 3 lies inside the
                                        // script before reading the opcode.
                                        if (j + 3 < this.script.length && this.script[j + 3] == 21) {
                                            final short x = (short)((this.script[j + 4 + 1] & 0xFF) << 8 | (this.script[j + 4] & 0xFF));
                                            final short y = (short)((this.script[j + 6 + 1] & 0xFF) << 8 | (this.script[j + 6] & 0xFF));
                                            final int targetX = x << 10;
                                            final int targetY = y << 10;
                                            final Movable movable = this.sprites[i];
                                            final int dx = targetX - movable.getX();
                                            final int dy = targetY - movable.getY();
                                            final int stepX = Codec.math.div(Codec.math.mul(dx, 1000), targetTick - elapsed);
                                            final int stepY = Codec.math.div(Codec.math.mul(dy, 1000), targetTick - elapsed);
                                            this.motionOffsets[i << 1] = stepX;
                                            this.motionOffsets[(i << 1) + 1] = stepY;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if ((this.entryFlags[i] & 0x1) != 0x0) {
                        switch (this.entryTypes[i]) {
                            case 1: {
                                // A linked type 1 sprite is placed at the linked sprite plus the
                                // opcode 13 offsets every tick, so a link at x 51200 with offset
                                // 5120 puts it at 56320.
                                if (this.linkedSprite != null) {
                                    final Movable linked = this.linkedSprite;
                                    final Movable movable = this.sprites[i];
                                    movable.setPosition(linked.getX() + this.motionOffsets[i << 1], linked.getY() + this.motionOffsets[(i << 1) + 1]);
                                    break;
                                }
                                this.moveByOffset(i, this.sprites[i]);
                                break;
                            }
                            case 2: {
                                this.moveByOffset(i, this.sprites[i]);
                                break;
                            }
                            case 3: {
                                this.moveByOffset(i, this.altSprites[i]);
                                break;
                            }
                        }
                    }
                    entryDone = false;
                }
                allDone &= entryDone;
            }
            if (allDone) {
                // All entries are cleared again before notifying the loader, and setting finished
                // stops later ticks from running steps.
                for (int l = 0; l < this.entryCount; ++l) {
                    this.clearEntry(l);
                }
                this.spriteLoader.onScriptFinished(this);
                this.finished = true;
            }
        }
        // Added even after the script finishes, as long as running is true.
        this.elapsedTicks += frameTime;
    }

    /**
     * Runs the opcodes not handled inline in onTick, in three switches over separate opcode
     * ranges. Operands are read from pos with the layouts that operandSize counts, and opcodes
     * with no case do nothing. Sprite opcodes use sprites[entryIndex], so the entry must have a
     * sprite.
     */
    private void executeOp(final int op, final int entryIndex, int pos) {
        switch (op) {
            case 53: {
                this.sprites[entryIndex].setAction(this.script[pos] & 0xFF);
                break;
            }
            case 55: {
                this.sprites[entryIndex].setPose(this.script[pos] & 0xFF);
                break;
            }
            case 199: {
                Application.instance.openMenu();
                break;
            }
            case 200: {
                // The first operand is read as a signed byte and the following two bytes as a
                // little-endian short; the dialog cursor is then reset and the window closed.
                this.screen.handleCommand(701, this.script[pos], (short)((this.script[pos + 2] & 0xFF) << 8 | (this.script[pos + 1] & 0xFF)));
                Codec.instance.setCursor(-1);
                Codec.instance.closeWindow();
                break;
            }
            case 201: {
                this.screen.handleCommand(602, this.script[pos] & 0xFF);
                break;
            }
            case 202: {
                this.screen.handleCommand(603, this.script[pos] & 0xFF);
                break;
            }
            case 203: {
                this.screen.handleCommand(604, this.script[pos] & 0xFF);
                break;
            }
            case 204: {
                this.screen.handleCommand(605, this.script[pos] & 0xFF);
                break;
            }
            case 205: {
                this.screen.handleCommand(606, this.script[pos] & 0xFF);
                break;
            }
            case 206: {
                this.screen.handleCommand(607, this.script[pos] & 0xFF);
                break;
            }
            case 207: {
                this.screen.handleCommand(704, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 208: {
                this.screen.handleCommand(705, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 209: {
                this.screen.handleCommand(706, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 211: {
                this.sprites[entryIndex].setSolid(true);
                this.sprites[entryIndex].setVisible(true);
                break;
            }
            case 212: {
                this.sprites[entryIndex].setSolid(false);
                this.sprites[entryIndex].setVisible(false);
                break;
            }
            case 213: {
                this.screen.handleCommand(506);
                break;
            }
            case 214: {
                this.screen.handleCommand(507);
                break;
            }
            case 215: {
                this.screen.handleCommand(608, (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF)));
                break;
            }
            case 216: {
                this.screen.handleCommand(508);
                break;
            }
            case 217: {
                this.screen.handleCommand(609, this.script[pos] & 0xFF);
                break;
            }
            case 218: {
                this.screen.handleCommand(509);
                break;
            }
            case 219: {
                this.screen.handleCommand(510);
                break;
            }
            case 220: {
                this.screen.handleCommand(511);
                break;
            }
            case 221: {
                Codec.instance.openWindow();
                break;
            }
            case 222: {
                Application.instance.openMinimap();
                break;
            }
            case 223: {
                Application.instance.closeMinimap();
                break;
            }
            case 224: {
                Application.instance.fadeIn();
                break;
            }
            case 225: {
                Application.instance.fadeOut();
                break;
            }
            case 226: {
                Application.instance.flashScreen();
                break;
            }
            case 227: {
                Application.instance.shakeScreen();
                break;
            }
            case 228: {
                ((Sprite)this.sprites[entryIndex]).setActive(this.script[pos] == 1);
                break;
            }
            case 229: {
                TileMap.player.pause();
                break;
            }
            case 230: {
                // Speed is a little-endian short shifted into the same fixed-point scale as
                // positions.
                this.sprites[entryIndex].setSpeed((short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF)) << 10);
                break;
            }
            case 231: {
                Codec.instance.showDialog(this.script[pos] & 0xFF, false, false);
                break;
            }
            case 232: {
                Codec.instance.showChoice(this.script[pos] & 0xFF);
                break;
            }
            case 233: {
                Codec.instance.setCursor(-1);
                Codec.instance.closeWindow();
                break;
            }
            case 234: {
                Codec.instance.setAutoAdvance(this.script[pos] == 1);
                break;
            }
            case 235: {
                Application.instance.stopShake();
                break;
            }
            case 236: {
                Codec.instance.setSkippable(this.script[pos] == 1);
                break;
            }
            case 237: {
                Codec.instance.waitForInput();
                break;
            }
            case 238: {
                this.sprites[entryIndex].setDirection(this.script[pos] & 0xFF);
                break;
            }
            case 239: {
                // pos++ makes the first argument the first operand byte and the second argument
                // the byte after it.
                Application.instance.setTint(this.script[pos++] & 0xFF, this.script[pos] & 0xFF);
                break;
            }
        }
        switch (op) {
            case 241: {
                Codec.instance.showLine(Codec.math.random(0, 20), 0);
                break;
            }
            case 242: {
                Application.instance.clearScreen();
                break;
            }
            case 243: {
                Codec.instance.openInventory();
                break;
            }
            case 244: {
                Codec.instance.closeInventory();
                break;
            }
            case 245: {
                Codec.instance.openEquipment();
                break;
            }
            case 246: {
                Codec.instance.closeEquipment();
                break;
            }
            case 247: {
                int frame;
                // Operand values up to 72 select the animation range starting at 62, others the
                // range at 73, each offset by the player level divided by 10; level 25 gives 64 or
                // 75.
                if ((this.script[pos] & 0xFF) <= 72) {
                    frame = 62 + Codec.instance.getPlayerLevel() / 10;
                }
                else {
                    frame = 73 + Codec.instance.getPlayerLevel() / 10;
                }
                this.sprites[entryIndex].playAnimation(frame, false, Codec.frameStep);
                break;
            }
            case 248: {
                int frame;
                if ((this.script[pos] & 0xFF) <= 72) {
                    frame = 62 + Codec.instance.getPartnerLevel() / 10;
                }
                else {
                    frame = 73 + Codec.instance.getPartnerLevel() / 10;
                }
                this.sprites[entryIndex].playAnimation(frame, false, Codec.frameStep);
                break;
            }
            case 249: {
                this.screen.handleCommand(610);
                break;
            }
            case 250: {
                this.screen.handleCommand(611);
                break;
            }
            case 251: {
                this.screen.handleCommand(512);
                break;
            }
            case 252: {
                this.screen.handleCommand(513);
                break;
            }
            case 253: {
                Application.instance.showCredits();
                break;
            }
            case 254: {
                Codec.instance.autoSave();
                break;
            }
            case 255: {
                Application.instance.showGameOver();
                break;
            }
            case 300: {
                Application.instance.openMenu();
                break;
            }
        }
        switch (op) {
            case 51: {
                this.sprites[entryIndex].show();
                break;
            }
            case 52: {
                this.sprites[entryIndex].hide();
                break;
            }
            case 54: {
                final short targetX = (short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF));
                final short targetY = (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                this.sprites[entryIndex].setTarget(targetX, targetY);
                break;
            }
            case 56: {
                final int eventType = this.script[pos++] & 0xFF;
                // pos was already advanced past the type byte, so the short is read from the next
                // two bytes; type 5 also switches the active view to the battle view.
                Battle.addItems(eventType, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), false);
                if (eventType == 5) {
                    Battle.handSprite.setLocked(true);
                    Battle.itemIcon.setLocked(true);
                    Battle.itemIcon.playAnimation(15, false, Codec.frameStep);
                    Battle.itemIcon.firstFrame = 15;
                    Battle.itemIcon.lastFrame = Battle.itemIcon.firstFrame + 1;
                    Application.activeView = Battle.view;
                    break;
                }
                break;
            }
            case 57: {
                Battle.addItems(this.script[pos++] & 0xFF, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), false);
                break;
            }
            case 58: {
                this.sprites[entryIndex].setTarget(-1, -1);
                break;
            }
            case 59: {
                this.sprites[entryIndex].setState(this.script[pos] & 0xFF);
                break;
            }
            case 60: {
                final short first = (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF));
                final short second = (short)((this.script[pos + 2 + 1] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                final short third = (short)((this.script[pos + 4 + 1] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF));
                final short fourth = (short)((this.script[pos + 6 + 1] & 0xFF) << 8 | (this.script[pos + 6] & 0xFF));
                this.screen.handleCommand(111, first, second, third, fourth);
                // Halts further ticks after this one unless runInstant set frozen; the rest of the
                // current tick still runs.
                this.stopRunning();
                break;
            }
            case 66: {
                // The two shorts are passed in reverse order, second before first, after a fixed
                // 2.
                this.screen.handleCommand(121, 2, (short)((this.script[pos + 2 + 1] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF)), (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)));
                break;
            }
            case 67: {
                this.screen.handleCommand(121, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), (short)((this.script[pos + 2 + 1] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF)), (short)((this.script[pos + 4 + 1] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF)));
                break;
            }
            case 70: {
                // the first operand byte is skipped
                Application.instance.showTextBox(this.script[pos + 1] & 0xFF, (short)((this.script[pos + 3] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF)), (short)((this.script[pos + 5] & 0xFF) << 8 | (this.script[pos + 4] & 0xFF)), (short)((this.script[pos + 7] & 0xFF) << 8 | (this.script[pos + 6] & 0xFF)));
                break;
            }
            case 71: {
                this.screen.handleCommand(159, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 72: {
                this.screen.handleCommand(160, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 73: {
                this.screen.handleCommand(161);
                break;
            }
            case 74: {
                this.screen.handleCommand(162);
                break;
            }
            case 75: {
                Application.instance.startCine(this);
                break;
            }
            case 76: {
                this.screen.handleCommand(164);
                Application.instance.endCine();
                break;
            }
            case 77: {
                final int first = this.script[pos++] & 0xFF;
                // Reads a byte, then a short and a byte after it, four bytes in total as
                // operandSize expects.
                this.screen.handleCommand(165, first, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] & 0xFF);
                break;
            }
            case 78: {
                TileMap.instance.openShop();
                break;
            }
            case 79: {
                Application.instance.saveProgress();
                break;
            }
            case 80: {
                TileMap.instance.closeShop();
                break;
            }
            case 81: {
                TileMap.instance.giveItem(this.script[pos] & 0xFF);
                break;
            }
            case 82: {
                TileMap.instance.setQuestState(this.script[pos++] & 0xFF, this.script[pos] & 0xFF);
                break;
            }
            case 83: {
                Application.instance.showStatus();
                break;
            }
            case 84: {
                Application.instance.lockInput();
                break;
            }
            case 85: {
                Application.instance.unlockInput();
                break;
            }
            case 86: {
                this.sprites[entryIndex].setFacing(this.script[pos] & 0xFF);
                break;
            }
            case 87: {
                this.sprites[entryIndex].stopMoving();
                break;
            }
            case 88: {
                this.sprites[entryIndex].setPath(this.script[pos++] & 0xFF, this.script[pos] & 0xFF);
                break;
            }
            case 89: {
                this.sprites[entryIndex].setPath(-1, -1);
                break;
            }
            case 90: {
                Battle.ignore(this.script[pos++] & 0xFF, this.script[pos] & 0xFF);
                break;
            }
            case 91: {
                this.sprites[entryIndex].setEmotion(this.script[pos] & 0xFF);
                break;
            }
            case 92: {
                // A byte followed by two shorts, five operand bytes in total.
                this.sprites[entryIndex].walkTo(this.script[pos++] & 0xFF, (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), (short)((this.script[pos + 2 + 1] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF)));
                break;
            }
            case 93: {
                this.sprites[entryIndex].setLayer(this.script[pos] & 0xFF);
                break;
            }
            case 94: {
                TileMap.player.setControlsLocked(true);
                break;
            }
            case 95: {
                TileMap.player.setControlsLocked(false);
                break;
            }
            case 96: {
                // takes an operand but has no effect
                break;
            }
            case 97: {
                TileMap.player.addEnemy(this.script[pos] & 0xFF, 0);
                break;
            }
            case 98: {
                TileMap.player.removeEnemy(this.script[pos] & 0xFF, 0);
                break;
            }
            case 99: {
                TileMap.player.setHudVisible(this.script[pos] == 1);
                break;
            }
            case 100: {
                // The first byte is passed without masking, so values above 127 arrive negative;
                // the last byte is a flag equal to 1.
                this.sprites[entryIndex].playEffect(this.script[pos++], (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2] == 1);
                break;
            }
            case 101: {
                // Two signed bytes, a short and a signed byte, five bytes matching operandSize.
                this.sprites[entryIndex].startTween(this.script[pos++], this.script[pos++], (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2]);
                break;
            }
            case 102: {
                this.sprites[entryIndex].startEffect(this.script[pos++], (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF)), this.script[pos + 2]);
                break;
            }
            case 103: {
                this.sprites[entryIndex].setOffset(this.script[pos++], this.script[pos]);
                break;
            }
            case 104: {
                this.sprites[entryIndex].jump();
                break;
            }
            case 105: {
                TileMap.instance.setCharacterState(this.script[pos++], this.script[pos]);
                break;
            }
            case 106: {
                TileMap.instance.healParty();
                break;
            }
            case 107: {
                this.sprites[entryIndex].setFrameDelay(this.script[pos] & 0xFF);
                break;
            }
            case 108: {
                final short x = (short)((this.script[pos + 0 + 1] & 0xFF) << 8 | (this.script[pos + 0] & 0xFF));
                final short y = (short)((this.script[pos + 2 + 1] & 0xFF) << 8 | (this.script[pos + 2] & 0xFF));
                TileMap.player.scrollTo(x, y);
                break;
            }
            case 109: {
                this.sprites[entryIndex].setAlpha(this.script[pos] & 0xFF);
                break;
            }
            case 110: {
                TileMap.player.resetCamera();
                break;
            }
            case 111: {
                this.sprites[entryIndex].turnAround();
                break;
            }
            case 112: {
                Codec.instance.showDialog(this.script[pos] & 0xFF, false, false);
                break;
            }
            case 113: {
                Codec.instance.showChoice(this.script[pos] & 0xFF);
                break;
            }
            case 114: {
                Codec.instance.setCursor(-1);
                Codec.instance.closeWindow();
                break;
            }
            case 116: {
                this.sprites[entryIndex].setHealth((short)((this.script[pos + 1] & 0xFF) << 8 | (this.script[pos] & 0xFF)));
                break;
            }
            case 117: {
                TileMap.player.setBackground(this.script[pos] & 0xFF);
                break;
            }
            case 118: {
                TileMap.player.playMusic(this.script[pos] & 0xFF);
                break;
            }
        }
    }

    /**
     * Moves the sprite by this entry's stored motion, combined with the current frameDelta through
     * Codec.math.mul, on both axes.
     */
    private void moveByOffset(final int index, final Movable movable) {
        final int x = movable.getX();
        final int y = movable.getY();
        final int frameTime = Codec.frameDelta;
        movable.setPosition(x + Codec.math.mul(this.motionOffsets[index << 1], frameTime), y + Codec.math.mul(this.motionOffsets[(index << 1) + 1], frameTime));
    }

    /**
     * Plays the whole script in one call. frozen keeps opcode 60 from halting the loop. This never
     * returns if finished stays false, for example when activate has not been called.
     */
    public final void runInstant() {
        // Set before running so an opcode 60 met during the loop cannot stop it.
        this.frozen = true;
        this.running = true;
        while (!this.finished) {
            this.onTick();
        }
    }

    /**
     * Ignored during runInstant so the loop keeps advancing.
     */
    public final void stopRunning() {
        if (this.frozen) {
            return;
        }
        this.running = false;
    }

    public final void startRunning() {
        this.running = true;
    }

    /**
     * Prepares every entry to play from its first step, creating fresh sprites and clearing motion
     * and links. It needs bind first for type 1 entries and for any screen opcode. elapsedTicks is
     * reset inside the loop, so with zero entries it keeps its previous value.
     */
    public final void activate() {
        this.frozen = false;
        this.running = true;
        this.finished = false;
        this.linkedSprite = null;
        for (int i = 0; i < this.entryCount; ++i) {
            this.clearEntry(i);
            this.elapsedTicks = 0;
            this.motionOffsets[i << 1] = 0;
            this.motionOffsets[(i << 1) + 1] = 0;
            // Skips the type and flags bytes to reach either the type 2 or 3 header field or the
            // step count.
            int entryOffset = this.entryOffsets[i] + 2;
            switch (this.entryTypes[i]) {
                case 1: {
                    (this.sprites[i] = this.spriteLoader.createActor()).initialize();
                    break;
                }
                case 2: {
                    final short spriteId = (short)((this.script[entryOffset + 1] & 0xFF) << 8 | (this.script[entryOffset] & 0xFF));
                    entryOffset += 2;
                    // Without a bound spriteLoader a type 2 entry keeps a null sprite, and any
                    // opcode using it will fail.
                    if (this.spriteLoader != null) {
                        Movable sprite;
                        if (this.layerIndex >= 0) {
                            sprite = this.spriteLoader.createLayeredSprite(spriteId, this.layerIndex);
                        }
                        else {
                            sprite = this.spriteLoader.createSprite(spriteId);
                        }
                        (this.sprites[i] = sprite).initialize();
                        break;
                    }
                    break;
                }
                case 3: {
                    entryOffset += 2;
                    break;
                }
            }
            // Skips the two-byte step count, so the resume position lands on the first step's
            // time.
            entryOffset += 2;
            this.resumePositions[i] = (short)entryOffset;
            // Clears bit 1 while keeping the other flag bits.
            this.entryFlags[i] &= 0xFD;
        }
    }

    /**
     * Only mode 0 has an effect, releasing every entry's sprite.
     */
    public final void resetEntries(final int mode) {
        for (int i = 0; i < this.entryCount; ++i) {
            switch (mode) {
                case 0: {
                    this.clearEntry(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears bit 1 of every entry's flags, as activate does, without touching other state.
     */
    public final void clearLoadedFlags() {
        for (int i = 0; i < this.entryCount; ++i) {
            this.entryFlags[i] &= 0xFD;
        }
    }

    /**
     * Reads a header of count entries, each an id and an entry count, then each player's entries
     * back to back. Each load call returns the start of the next player's data.
     */
    public static Movable[] loadSprites(final byte[] data, final Movable owner, final int layer) {
        int offset = 0;
        final int count = data[offset++] & 0xFF;
        final Movable[] players = new Movable[count];
        final int[] ids = new int[count];
        final int[] entryCounts = new int[count];
        for (int i = 0; i < count; ++i) {
            // Each header record is a two-byte id and a signed entry count byte, three bytes in
            // all; with two players the header is 1 + 6 = 7 bytes and the first player's data
            // starts at offset 7.
            ids[i] = (short)((data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF));
            offset += 2;
            entryCounts[i] = data[offset++];
        }
        for (int j = 0; j < count; ++j) {
            (players[j] = Codec.instance.createScript()).bind(owner, layer);
            offset = players[j].load(data, offset, ids[j], entryCounts[j]);
        }
        return players;
    }

    /**
     * Must be called before activate or onTick, since both use spriteLoader and screen. A layer below
     * 0 selects plain sprite creation.
     */
    public final void bind(final Movable spriteLoader, final int layer) {
        this.layerIndex = (byte)layer;
        this.spriteLoader = spriteLoader;
        // The screen is taken from the loader at bind time, so later changes to the loader's
        // screen are not seen.
        this.screen = spriteLoader.getScreen();
    }

    /**
     * Returns the script id given to load, as getKind also does.
     */
    public final int getSize() {
        return this.id;
    }

    /**
     * The index argument is ignored; only the single link inherited from Sprite is used, as in the
     * other link methods.
     */
    public final void setPrevLink(final Sprite previous, final int index) {
        super.prevLink = previous;
    }

    public final Sprite getPrevLink(final int index) {
        return super.prevLink;
    }

    public final void setNextLink(final Sprite next, final int index) {
        super.nextLink = next;
    }

    public final Sprite getNextLink(final int index) {
        return super.nextLink;
    }

    public final int getKind() {
        return this.id;
    }

    /**
     * Sets running directly, unlike stopRunning, so it works even while frozen.
     */
    public final void setEnabledFlag(final boolean running) {
        this.running = running;
    }

    public final void setVisibleFlag(final boolean visible) {
    }

    /**
     * Returns false whatever the player's state.
     */
    public final boolean isEnabled() {
        return false;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void onRefresh() {
    }
}
