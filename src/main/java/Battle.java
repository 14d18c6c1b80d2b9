public final class Battle extends UnitActor {
    public static int STATE_IDLE_A;
    public static int phase;
    public static int levelCount;
    public static int stepCount;
    public static int frameSpan;
    public static int waveCount;
    public static int scoreBonus;
    public static int timeLimit;
    public static int speedLevel;
    public static int queuedMoves;
    public static int lastInput;
    public static int hitsTaken;
    public static int pauseCount;
    public static int turnCount;
    private Block blockA;
    private Block blockB;
    private Block blockC;
    private Block blockD;
    private Block blockE;
    private Block blockF;
    static Block animator;
    static Block blockH;
    static Block blockI;
    private Block blockJ;
    private Block blockK;
    public static int[] slotIndexes = new int[6];
    public static int[][] slotCounts = new int[6][2];
    public static int cellCountA = 0;
    public static int cellCountB = 0;
    public static int cellCountC = 0;
    public static int cellCountD = 0;
    public static int cellCountE = 0;
    private static int ammoStock = 0;
    public static int facing;
    public static int levelM;
    public static int counter;
    public static int levelIndex;
    public static int levelProgress;
    private static int[] levelThresholds;
    private boolean finished = false;
    private boolean busy = false;
    private boolean dropPending = false;
    private boolean modified = false;
    private int patternIndex = 0;
    private boolean animating = false;
    private static int[] patternSequence = {34};
    private int[] pathCells;
    private static int initialMode = 3;
    private static boolean frozen = false;
    private static boolean firstPass = true;
    private static boolean pausedFlag = false;
    public static int[] gunTable = new int[36];
    public int[] gunList = null;
    public int[] gunSlots;
    private int[] hitTable;
    public static int direction = -1;
    private boolean direction2;
    private int accumulator = 0;
    private static boolean hardDropFlag = false;
    private byte lastDirection = -1;
    private boolean canMoveLeft = true;
    private static int[] scratchBuffer2 = new int[20];
    private boolean canMoveRight = true;
    private static int[] switchAnimIds = {40, 44, 47, 50, 53, 56};
    private static int[] fireAnimIds = {41, 45, 48, 51, 54, 57};
    private static int[] attackFrames = {42, 46, 49, 52, 55, 58};
    private boolean flipToggle = false;
    private static int dropInterval = 500;
    private byte lastDir;
    public static long elapsedTicks = 0L;
    private static int lockDelay = 1200;
    public static boolean showDebug = false;
    private static boolean clearAnimFlag = false;
    public static int pendingKey;
    private static int attackMaskOne = 134742662;
    private static int attackMaskTwo = 134744708;
    private static int attackMaskThree = 134750852;
    private static int attackMaskFour = 75513863;
    private static int attackMaskFive = 134218242;
    private static int spriteFrameF = 0;
    private static int activeSlot = 0;
    public static int comboCount;
    public static int dropCount;
    public static int limit2;
    private boolean pending = false;
    private int accumulator2 = 0;
    private static int maxAccumulator = Codec.maxValue;
    private int[] cachedPath;
    private int[] offsets;
    private int spawnCounter = 0;
    public boolean active3 = false;
    private boolean holdAvailable;
    private boolean hardDropEnabled = false;
    private boolean ghostVisible = false;
    public static int gunCount = 0;

    /**
     * Slot 17 of components holds side A; both getters return null when components is null, and
     * callers here dereference the result without checking.
     */
    private Movable getSideA() {
        return (Movable) (this.components == null ? null : this.components[17]);
    }

    private Movable getSideB() {
        return (Movable) (this.components == null ? null : this.components[18]);
    }

    public Battle(final ActorConfig config) {
        super(config);
    }

    public final void addProgress(final int pct, final boolean immediate) {
        if (!this.isBusy())
            return;
        // Index 19 is the last level (20 in all), so no progress is added there; without this,
        // levelThresholds would be read for a level that is never left.
        if (Battle.levelIndex + 1 >= 20)
            return;
        Battle.levelProgress += pct;
        // Progress only rolls over when it strictly exceeds the current threshold; landing exactly
        // on it keeps the level. The threshold is subtracted rather than zeroing progress, so the
        // overshoot carries into the next level, e.g. threshold 50, progress 45, +10 gives 55, so
        // 5 carries over.
        if (Battle.levelProgress > Battle.levelThresholds[Battle.levelIndex]) {
            Battle.levelProgress -= Battle.levelThresholds[Battle.levelIndex];
            // The level-up runs now when immediate is set; otherwise dropPending only marks it,
            // and nothing here raises levelIndex.
            if (immediate)
                this.flushQueued();
            else
                this.dropPending = true;
        }
        final GameLogic logic = Application.logic;
        // On the last level the display shows a full bar (100 of 100), because the threshold for
        // the current index would no longer apply.
        if (Battle.levelIndex + 1 == 20) {
            logic.setSize(100, 100);
        } else {
            logic.setSize(Battle.levelProgress, Battle.levelThresholds[Battle.levelIndex]);
        }
    }

    public final void flushQueued() {
        if (!this.isBusy())
            return;
        // Stops levelIndex from passing 19, the same cap addProgress uses.
        if (Battle.levelIndex + 1 == 20)
            return;
        ++Battle.levelIndex;
        // Max energy grows 10 per level: index 0 gives 100, index 5 gives 150. onDataLoaded uses
        // the same formula, so both must change together.
        this.maxEnergy = (short) (100 + Battle.levelIndex * 10);
        this.applyLevelStats();
        Codec.audio.flushBuffer();
    }

    /**
     * This returns 10 while the level checks in this class stop at index 19 (20 levels); the two
     * are not tied to each other.
     */
    public static int getMaxLevel() {
        return 10;
    }

    public final void resetStage() {
        this.setEnergy(this.maxEnergy);
        this.updateView();
        // The lives display is set to the level index, not a separate count.
        Application.logic.setLives(Battle.levelIndex);
    }

    public final void dispose() {
        super.dispose();
        this.setLinkedNode(null);
    }

    /**
     * Sets collectable and returns two fresh Walker objects, both bound to this actor.
     */
    public final Walker[] collectCells() {
        this.collectable = true;
        final Walker[] walkers = new Walker[2];
        walkers[0] = new Walker(this);
        walkers[1] = new Walker(this);
        return walkers;
    }

    public final void onDataLoaded() {
        final short[] values = this.data;
        this.setDestination(1, 2);
        super.setDirty(true);
        this.selected = true;
        this.kind = 0;
        // The layer offset comes from entry 8 of the loaded data, so data must hold at least 9
        // values.
        this.setLayerOffset(0 + values[8]);
        this.setEnergy(this.maxEnergy = (short) (100 + Battle.levelIndex * 10));
        this.onRefresh();
    }

    public final void refreshData() {
        super.refreshData();
        TileMap.instance.resetColors();
    }

    /**
     * Runs once per update: it first syncs the highlight blocks with whether something is held,
     * then may take the held node, and otherwise advances the state machine by currentState.
     */
    private void updateState() {
        final Movable held = this.getHeldNode();
        if (held != null && this.blockA != null) {
            if (!this.blockA.dirty) {
                this.blockA.setDirty(true);
                if (Application.hasFocus) {
                    this.blockE.selected = true;
                    this.blockE.setDirty(true);
                }
            }
        } else if (this.blockA != null && this.blockA.dirty) {
            this.blockA.setDirty(false);
            this.blockE.selected = false;
            this.blockE.setDirty(false);
        }
        // initialMode cycles through 3..9 on every call, so the ">= 3" test below is always true
        // once this has run.
        Battle.initialMode++;
        if (Battle.initialMode > 9)
            Battle.initialMode = 3;
        // Taking a held node that is pending wins over every state below; the method returns even
        // when isBusy is false, so the state machine does not advance that tick.
        if (this.blockA != null && this.blockA.isActive() && Battle.initialMode >= 3 && held != null && held.isPending()) {
            if (this.isBusy()) {
                Codec.audio.play(18);
                this.applySprite((Target) held, 22);
                this.stopMoving();
                this.setPosition(40, 0);
                final Movable sideA = this.getSideA();
                final Movable sideB = this.getSideB();
                // Both side sprites start dying before the held node is released and the cursor
                // cleared.
                sideB.startDying();
                sideA.startDying();
                this.setFocus(held.getFocusX(), held.getFocusZ(), held.getFocusY());
                held.release();
                this.setCursor(null);
                final TileMap map = (TileMap) this.getScene();
                map.flushCursor();
                this.cellKind = (byte) held.getLevel();
                this.showOverlay();
                final Widget widget = (Widget) (this.components == null ? null : this.components[2]);
                widget.clearDisplay();
                final Walker walker = this.spriteSet[0];
                final int limit = Battle.dropCount;
                // The first walker is limited to plus or minus dropCount and stopped, with speed
                // and acceleration at zero.
                walker.setLimits(-limit, limit);
                this.spriteSet[0].speed = 0;
                this.spriteSet[0].acceleration = 0;
                // The squad limit is reset only when no node is locked.
                if (this.getLockedNode() == null)
                    TileMap.instance.setLimit(map.squadSize);
                this.updateView();
            }
            return;
        }
        switch (this.currentState) {
            default:
                break;
            case 1: {
                final int x = this.posX;
                final int y = this.posY;
                final int z = this.posZ;
                final Movable scene = this.getScene();
                final int mask = scene.cellMask(this.cache);
                int facing = -1;
                // Checks run in a fixed priority, so only one side is chosen when several bits are
                // set: 0x8 gives 2, 0x10 gives 0, 0x40 gives 1, 0x20 gives 3.
                if ((mask & 0x8) != 0x0) {
                    facing = 2;
                } else if ((mask & 0x10) != 0x0) {
                    facing = 0;
                } else if ((mask & 0x40) != 0x0) {
                    facing = 1;
                } else if ((mask & 0x20) != 0x0) {
                    facing = 3;
                }
                if (facing != -1) {
                    this.stopMoving();
                    // cellY is twice the facing, e.g. facing 3 gives cellY 6.
                    this.setCellY(facing << 1);
                    this.cellLayer = (byte) facing;
                    final Movable sideA = this.getSideA();
                    final Movable sideB = this.getSideB();
                    sideB.setDirection(facing);
                    this.currentState = 25;
                    sideA.setAnim(0, false, 0);
                    sideB.setAnim(5, false, this.cellLayer);
                    this.refreshState();
                    this.refreshDisplay2();
                    break;
                }
                final int counterMin = this.getCounterMin();
                // The octant picks which sides are probed. Each side is tested for three octants
                // around it, so diagonal octants probe two sides, in the order 3, 1, 0, 2, and the
                // first match wins.
                final int octant = Codec.util.toOctant(counterMin);
                final int left = this.cache[0];
                final int right = this.cache[2];
                final int top = this.cache[1];
                final int bottom = this.cache[3];
                final int[] buffer = Codec.util.buffer(0);
                final Movable area = this.getScene();
                int found = -1;
                // probe the cells beside the actor in the directions matching its octant
                search:
                {
                    if (octant == 6 || octant == 7 || octant == 5) {
                        // Each probe covers a band from one to three tiles beyond the actor's box
                        // on that side.
                        Codec.util.fillBuffer(buffer, left, top - 3 * Battle.tileSize, right, top - 1 * Battle.tileSize);
                        // Only an exact mask of 524288 counts; a band where that bit mixes with
                        // other bits does not match.
                        if (area.cellMask(buffer) == 524288) {
                            found = 3;
                            break search;
                        }
                    }
                    if (octant == 2 || octant == 1 || octant == 3) {
                        Codec.util.fillBuffer(buffer, left, bottom + Battle.tileSize, right, bottom + 3 * Battle.tileSize);
                        if (area.cellMask(buffer) == 524288) {
                            found = 1;
                            break search;
                        }
                    }
                    if (octant == 0 || octant == 7 || octant == 1) {
                        Codec.util.fillBuffer(buffer, right + Battle.tileSize, top, right + 3 * Battle.tileSize, bottom);
                        if (area.cellMask(buffer) == 524288) {
                            found = 0;
                            break search;
                        }
                    }
                    if (octant == 4 || octant == 5 || octant == 3) {
                        Codec.util.fillBuffer(buffer, left - 3 * Battle.tileSize, top, left - 1 * Battle.tileSize, bottom);
                        if (area.cellMask(buffer) == 524288) {
                            found = 2;
                        }
                    }
                }
                final int facing2 = found;
                if (found != -1) {
                    this.stopMoving();
                    final Movable sceneNode = (Movable) this.getScene();
                    sceneNode.flushCursor();
                    this.refreshDisplay2();
                    this.active3 = true;
                    this.cellLayer = (byte) facing2;
                    final Movable sideA = this.getSideA();
                    final Movable sideB = this.getSideB();
                    sideB.setDirection(facing2);
                    sideA.setAnim(0, false, this.cellY);
                    sideB.setAnim(61, false, this.cellY);
                    this.refreshState();
                    this.currentState = 12;
                    break;
                }
                this.processTurn();
                final int keyCode;
                // readKeyCode returns -1 when no key is queued; with no input the board resets
                // instead of steering.
                if ((keyCode = readKeyCode()) == -1) {
                    this.resetBoard();
                    break;
                }
                this.steerToward(keyCode);
                break;
            }
            case 4: {
                if (this.blockB != null && !this.blockB.isHeld()) {
                    this.resetBoard();
                    break;
                }
                final Widget widget2 = (Widget) (this.components == null ? null : this.components[6]);
                if (widget2.isIdle()) {
                    this.currentState = 5;
                    this.refreshState();
                    final Movable sideA = this.getSideA();
                    final Movable sideB = this.getSideB();
                    sideA.setAnim(0, false, this.cellY);
                    sideB.setAnim(0, false, this.cellY);
                    sideB.setAnim(3, false, this.cellY);
                    final Widget widget3 = (Widget) (this.components == null ? null : this.components[6]);
                    widget3.activate();
                    break;
                }
                break;
            }
            case 5: {
                if (this.blockB != null && this.blockB.isActive()) {
                    this.currentState = 6;
                    this.refreshState();
                    final Movable sideA = this.getSideA();
                    final Movable sideB = this.getSideB();
                    sideA.setAnim(0, false, this.cellY);
                    sideB.setAnim(3, false, this.cellY);
                    this.clearQueue();
                    Application.debugMode = false;
                    break;
                }
                if (this.blockB != null && !this.blockB.isHeld()) {
                    this.resetBoard();
                    break;
                }
                break;
            }
            case 6: {
                if (this.getSideB().isIdle()) {
                    this.currentState = 7;
                    this.refreshState();
                    final Movable sideA = this.getSideA();
                    final Movable sideB = this.getSideB();
                    sideA.setAnim(0, false, this.cellY);
                    sideB.setAnim(4, false, this.cellY);
                    final Movable scene2 = (Movable) this.getScene();
                    final Movable nextIdleAlt = scene2.nextIdleAlt();
                    nextIdleAlt.setFocus(this.posX, this.posY, this.posZ);
                    nextIdleAlt.setGroup(this.kind);
                    nextIdleAlt.apply();
                }
                break;
            }
            case 7: {
                if (this.getSideB().isIdle())
                    this.resetBoard();
                break;
            }
            case 25: {
                final Movable side6 = this.getSideB();
                if (side6.isIdle()) {
                    Codec.audio.play(20);
                    side6.setAnim(6, false, this.cellLayer);
                    final short[] attributes = side6.getAttributes();
                    // Attribute 4 is shifted left by 10 to give the walker's starting value, e.g.
                    // 3 becomes 3072.
                    final int startValue = attributes[4] << 10;
                    this.setLayerOffset(6);
                    this.spriteSet[0].startAt(this.cellY, startValue);
                    this.currentState = 26;
                }
                break;
            }
            case 26: {
                final int x = this.posX;
                final int y = this.posY;
                final int z = this.posZ;
                final Movable scene3 = this.getScene();
                final int mask2 = scene3.cellMask(this.cache);
                // The actor stays in state 26 until none of the listed mask bits are set in its
                // cell.
                boolean clear = true;
                if ((mask2 & 0x8) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x10) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x40) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x20) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x4) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x80) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x2) != 0x0) {
                    clear = false;
                } else if ((mask2 & 0x80000) != 0x0) {
                    clear = false;
                }
                if (clear) {
                    final Movable side7 = this.getSideB();
                    side7.setAnim(7, false, this.cellLayer);
                    this.refreshState();
                    this.currentState = 27;
                    break;
                }
                break;
            }
            case 27: {
                final Movable side8 = this.getSideB();
                if (side8.isIdle()) {
                    this.processTurn();
                    this.resetBoard();
                    this.setLayerOffset(5);
                    break;
                }
                break;
            }
            case 2: {
                final Movable sideA = this.getSideA();
                final Movable side9 = this.getSideB();
                if (sideA.isIdle()) {
                    // When side A finishes, finished decides between resetting the board and
                    // starting to aim.
                    if (!this.finished) {
                        this.resetBoard();
                    } else {
                        this.startAim();
                    }
                    break;
                }
                final int keyCode2;
                if ((keyCode2 = readKeyCode()) != -1) {
                    this.stepAndSteer(keyCode2);
                    break;
                }
                if (this.isAlive2()) {
                    this.moveToward((Movable) this.getAimTarget());
                }
                // These run whether or not moveToward was called, so the looping animation 22
                // restarts every tick while side A is busy.
                super.setDirty(false);
                side9.setAnim(22, true, this.cellY);
                this.refreshState();
                break;
            }
            case 3: {
                final Movable side10 = this.getSideB();
                if (side10.isIdle()) {
                    Application.logic.pauseAnimation();
                    break;
                }
                break;
            }
            case 36:
            case 37: {
                this.updateFire();
                break;
            }
            case 38:
            case 39: {
                this.updateIdle();
                break;
            }
            case 28: {
                final int keyCode3;
                if ((keyCode3 = readKeyCode()) != -1) {
                    this.startWeaponSwitch(keyCode3);
                    break;
                }
                break;
            }
            case 29: {
                final int keyCode4;
                if ((keyCode4 = readKeyCode()) != -1) {
                    this.startWeaponSwitch(keyCode4);
                    break;
                }
                this.startAim();
                break;
            }
            case 34: {
                if (this.getSideB().isIdle())
                    this.resetBoard();
                break;
            }
            case 0: {
                if (this.blockB != null && this.blockB.isHeld() && !this.animating) {
                    // A timer below -100 is reloaded with dropInterval (500). One in the range
                    // -100 to -1 starts state 4, except for the exact marker value -19870226,
                    // which can only occur if some code stores it, since values below -100 are
                    // replaced first.
                    if (this.crosshairSprite[11] < -100)
                        this.crosshairSprite[11] = Battle.dropInterval;
                    if (this.crosshairSprite[11] < 0 && this.crosshairSprite[11] != -19870226) {
                        this.currentState = 4;
                        this.refreshState();
                        final Movable sideA = this.getSideA();
                        final Movable sideB = this.getSideB();
                        sideA.setAnim(0, true, this.cellY);
                        sideB.setAnim(2, true, this.cellY);
                        final Widget widget4 = (Widget) (this.components == null ? null : this.components[6]);
                        this.refreshDisplay2();
                        widget4.onReset();
                        break;
                    }
                }
                final int keyCode5;
                if ((keyCode5 = readKeyCode()) != -1) {
                    this.steerToward(keyCode5);
                    break;
                }
                if (this.blockB != null && this.blockB.isActive() && !this.animating) {
                    Application.debugMode = false;
                    final Movable sideA = this.getSideA();
                    final Movable side12 = this.getSideB();
                    this.animating = true;
                    sideA.setAnim(0, false, this.cellY);
                    if (this.crosshairSprite[9] > 0) {
                        // patternIndex walks patternSequence and wraps to 0 at its end; with the
                        // current one-entry sequence it always plays anim 34.
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        side12.setAnimTimed(animId, false, this.cellY, this.getDuration());
                    } else {
                        this.patternIndex = 0;
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        this.crosshairSprite[9] = 1000;
                        side12.setAnimTimed(animId, false, this.cellY, this.getDuration());
                    }
                    this.refreshState();
                    // The animating flag is set before entering state 34; it keeps states 0 and 4
                    // from starting again and is not cleared in this method.
                    this.currentState = 34;
                    break;
                }
                this.processTurn();
                final Movable sideA = this.getSideA();
                final Movable side13 = this.getSideB();
                // Fallback idle: the looping anim 22 is kept in step with side A's current frame.
                side13.setAnim(22, true, sideA.getAnimFrame());
                return;
            }
        }
    }

    public final Movable getHeldNode() {
        return (Movable) (this.components == null ? null : this.components[21]);
    }
}
