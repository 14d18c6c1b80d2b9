/**
 * Player-controlled actor: collision handling against other actors, combo and score
 * tracking, and the per-type unit counters shown on the HUD.
 */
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
    public static int hitCount;
    public static int frameCount;
    public static int spawnHeight;
    public static int engageRange;
    public static int pushSpeedThreshold;
    public static int nudgeSpeed;
    public static int markerOffsetX;
    public static int markerOffsetZ;
    public static int pierceChance;
    public static int currentRange;
    public static int alarmThreshold;
    private Block blockA;
    private Block blockB;
    private Block blockC;
    private Block blockD;
    private Block blockE;
    private Block blockF;
    static Block animator;
    static Block blockH;
    static Block handSprite;
    private Block blockJ;
    private Block blockK;
    public static int[] rowCounts = new int[6];
    // Each entry: [0] unit type, [1] count
    public static int[][] slotCounts = new int[6][2];
    public static int cellCountA = 0;
    public static int cellCountB = 0;
    public static int cellCountC = 0;
    public static int cellCountD = 0;
    public static int cellCountE = 0;
    private static int combo = 0;
    public static int facing;
    public static int levelM;
    public static int counter;
    public static int levelIndex;
    public static int levelProgress;
    private static int[] levelThresholds;
    private boolean finished = false;
    // Set by each turn of normal play (processTurn); the level starts in normal play, controls shown.
    private boolean busy = true;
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
    public static int[] cellCoords = new int[36];
    public int[] gunList = null;
    public int[] attackParams;
    private int[] hitTable;
    public static int currentIndex = -1;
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
    public static boolean debugMode = false;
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
    // Fields the pieces use but none declares.
    public static int gunCapacity = 40;
    public static int counterLimit;
    // Cash and gems the shop and the save use.
    public static int money;
    public static int gems;
    // Cine op 56's event 5 hands this to Application.activeView; no shipped cine uses it and nothing reads activeView.
    static Movable view;
    // The touch layout (0 to 2) onStart picks the control blocks by; no setting holds it, so it is 1:
    // the action button E476 (layout 0 shows E522 instead, which no input reads).
    static int touchLayout = 1;
    private byte cellKind;
    private int groundType;
    private boolean suspended;
    private byte facingSign;
    private int[] scratchBuffer;

    /**
     * Slot 17 of components holds side A; both getters return null when components is null, and
     * callers here dereference the result without checking.
     */
    private GameUnit getSideA() {
        return (GameUnit) (this.children == null ? null : this.children[17]);
    }

    private GameUnit getSideB() {
        return (GameUnit) (this.children == null ? null : this.children[18]);
    }

    public Battle(final World config) {
        super(config);
    }

    public final void addProgress(final int pct, final boolean immediate) {
        if (!this.isAlive())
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
            // The level-up runs now when immediate is set; otherwise dropPending marks it, and
            // the next turn's requestFire runs it.
            if (immediate)
                this.flushQueued();
            else
                this.dropPending = true;
        }
        final GameLogic logic = Application.instance;
        // On the last level the display shows a full bar (100 of 100), because the threshold for
        // the current index would no longer apply.
        if (Battle.levelIndex + 1 == 20) {
            logic.setSize(100, 100);
        } else {
            logic.setSize(Battle.levelProgress, Battle.levelThresholds[Battle.levelIndex]);
        }
    }

    public final void flushQueued() {
        if (!this.isAlive())
            return;
        // Stops levelIndex from passing 19, the same cap addProgress uses.
        if (Battle.levelIndex + 1 == 20)
            return;
        ++Battle.levelIndex;
        // Max energy grows 10 per level: index 0 gives 100, index 5 gives 150. onDataLoaded uses
        // the same formula, so both must change together.
        this.maxEnergy = (short) (100 + Battle.levelIndex * 10);
        this.resetStage();
        Codec.instance.onLevelUp();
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
        Application.instance.setLives(Battle.levelIndex);
    }

    public final void release() {
        super.release();
        this.setSelected(null);
    }

    /**
     * Sets collectable and returns two fresh Walker objects, both bound to this actor.
     */
    public final Walker[] collectCells() {
        this.layered = true;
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
        this.reset();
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
        final Movable held = this.getCurrentPiece();
        if (held != null && this.blockA != null) {
            if (!this.blockA.dirty) {
                this.blockA.setDirty(true);
                if (Application.firstRunFlag) {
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
            if (this.isAlive()) {
                Codec.instance.playSound(18);
                this.setChild2((Sprite) held, 22);
                this.stopMoving();
                this.selectWeapon(40, 0);
                final GameUnit sideA = this.getSideA();
                final GameUnit sideB = this.getSideB();
                // Both side sprites start dying before the held node is released and the cursor
                // cleared.
                sideB.startDying();
                sideA.startDying();
                this.resetPosition(held.getFocusX(), held.getFocusZ(), held.getFocusY());
                held.release();
                this.setCursor(null);
                final TileMap map = (TileMap) this.getOwner();
                map.flushCursor();
                this.cellKind = (byte) held.getLevel();
                this.showOverlay();
                final Widget widget = (Widget) (this.children == null ? null : this.children[2]);
                widget.clearDisplay();
                final Walker walker = this.layers[0];
                final int limit = Battle.dropCount;
                // The first walker is limited to plus or minus dropCount and stopped, with speed
                // and acceleration at zero.
                walker.setLimits(-limit, limit);
                this.layers[0].speed = 0;
                this.layers[0].acceleration = 0;
                // The squad limit is reset only when no node is locked.
                if (this.getIndicator() == null)
                    TileMap.instance.setLimit(map.squadSize);
                this.updateView();
            }
            return;
        }
        switch (this.currentState) {
            default:
                break;
            case 1: {
                final int x = this.x;
                final int y = this.y;
                final int z = this.z;
                final Movable scene = this.getOwner();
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
                    this.direction4 = (byte) facing;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideB.setDirection(facing);
                    this.currentState = 25;
                    sideA.playRoute(0, false, 0);
                    sideB.playRoute(5, false, this.direction4);
                    this.refreshState();
                    this.refreshDisplay2();
                    break;
                }
                final int counterMin = this.getCounterMin();
                // The octant picks which sides are probed. Each side is tested for three octants
                // around it, so diagonal octants probe two sides, in the order 3, 1, 0, 2, and the
                // first match wins.
                final int octant = Codec.math.octant(counterMin);
                final int left = this.cache[0];
                final int right = this.cache[2];
                final int top = this.cache[1];
                final int bottom = this.cache[3];
                final int[] buffer = Codec.math.getBuffer(0);
                final Movable area = this.getOwner();
                int found = -1;
                // probe the cells beside the actor in the directions matching its octant
                search:
                {
                    if (octant == 6 || octant == 7 || octant == 5) {
                        // Each probe covers a band from one to three tiles beyond the actor's box
                        // on that side.
                        Codec.math.setRect(buffer, left, top - 3 * Battle.tileSize, right, top - 1 * Battle.tileSize);
                        // Only an exact mask of 524288 counts; a band where that bit mixes with
                        // other bits does not match.
                        if (area.cellMask(buffer) == 524288) {
                            found = 3;
                            break search;
                        }
                    }
                    if (octant == 2 || octant == 1 || octant == 3) {
                        Codec.math.setRect(buffer, left, bottom + Battle.tileSize, right, bottom + 3 * Battle.tileSize);
                        if (area.cellMask(buffer) == 524288) {
                            found = 1;
                            break search;
                        }
                    }
                    if (octant == 0 || octant == 7 || octant == 1) {
                        Codec.math.setRect(buffer, right + Battle.tileSize, top, right + 3 * Battle.tileSize, bottom);
                        if (area.cellMask(buffer) == 524288) {
                            found = 0;
                            break search;
                        }
                    }
                    if (octant == 4 || octant == 5 || octant == 3) {
                        Codec.math.setRect(buffer, left - 3 * Battle.tileSize, top, left - 1 * Battle.tileSize, bottom);
                        if (area.cellMask(buffer) == 524288) {
                            found = 2;
                        }
                    }
                }
                final int facing2 = found;
                if (found != -1) {
                    this.stopMoving();
                    final Movable sceneNode = (Movable) this.getOwner();
                    sceneNode.flushCursor();
                    this.refreshDisplay2();
                    this.active3 = true;
                    this.direction4 = (byte) facing2;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideB.setDirection(facing2);
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(61, false, this.direction8);
                    this.refreshState();
                    this.currentState = 12;
                    break;
                }
                this.processTurn();
                final int keyCode;
                // readKeyCode returns -1 when no key is queued; with no input the board resets
                // instead of steering.
                if ((keyCode = getSelectedItem()) == -1) {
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
                final Widget widget2 = (Widget) (this.children == null ? null : this.children[6]);
                if (widget2.isIdle()) {
                    this.currentState = 5;
                    this.refreshState();
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(0, false, this.direction8);
                    sideB.playRoute(3, false, this.direction8);
                    final Widget widget3 = (Widget) (this.children == null ? null : this.children[6]);
                    widget3.activate();
                    break;
                }
                break;
            }
            case 5: {
                if (this.blockB != null && this.blockB.isActive()) {
                    this.currentState = 6;
                    this.refreshState();
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(3, false, this.direction8);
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
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(4, false, this.direction8);
                    final Movable scene2 = (Movable) this.getOwner();
                    final Movable nextIdleAlt = scene2.nextIdleAlt();
                    nextIdleAlt.setFocus(this.x, this.y, this.z);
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
                final GameUnit side6 = this.getSideB();
                if (side6.isIdle()) {
                    Codec.instance.playSound(20);
                    side6.playRoute(6, false, this.direction4);
                    final short[] attributes = side6.getRoute();
                    // Attribute 4 is shifted left by 10 to give the walker's starting value, e.g.
                    // 3 becomes 3072.
                    final int startValue = attributes[4] << 10;
                    this.setLayerOffset(6);
                    this.layers[0].moveDirection(this.direction8, startValue);
                    this.currentState = 26;
                }
                break;
            }
            case 26: {
                final int x = this.x;
                final int y = this.y;
                final int z = this.z;
                final Movable scene3 = this.getOwner();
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
                    final GameUnit side7 = this.getSideB();
                    side7.playRoute(7, false, this.direction4);
                    this.refreshState();
                    this.currentState = 27;
                    break;
                }
                break;
            }
            case 27: {
                final GameUnit side8 = this.getSideB();
                if (side8.isIdle()) {
                    this.processTurn();
                    this.resetBoard();
                    this.setLayerOffset(5);
                    break;
                }
                break;
            }
            case 2: {
                final GameUnit sideA = this.getSideA();
                final GameUnit side9 = this.getSideB();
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
                if ((keyCode2 = getSelectedItem()) != -1) {
                    this.steerToward(keyCode2);
                    break;
                }
                if (this.isAlive2()) {
                    this.faceTowards((Movable) this.getHeldNode());
                }
                // These run whether or not moveToward was called, so the looping animation 22
                // restarts every tick while side A is busy.
                super.setDirty(false);
                side9.playRoute(22, true, this.direction8);
                this.refreshState();
                break;
            }
            case 3: {
                final GameUnit side10 = this.getSideB();
                if (side10.isIdle()) {
                    Application.instance.pauseAnimation();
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
                if ((keyCode3 = getSelectedItem()) != -1) {
                    this.startWeaponSwitch(keyCode3);
                    break;
                }
                break;
            }
            case 29: {
                final int keyCode4;
                if ((keyCode4 = getSelectedItem()) != -1) {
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
                    if (this.delays[11] < -100)
                        this.delays[11] = Battle.dropInterval;
                    if (this.delays[11] < 0 && this.delays[11] != -19870226) {
                        this.currentState = 4;
                        this.refreshState();
                        final GameUnit sideA = this.getSideA();
                        final GameUnit sideB = this.getSideB();
                        sideA.playRoute(0, true, this.direction8);
                        sideB.playRoute(2, true, this.direction8);
                        final Widget widget4 = (Widget) (this.children == null ? null : this.children[6]);
                        this.refreshDisplay2();
                        widget4.onReset();
                        break;
                    }
                }
                final int keyCode5;
                if ((keyCode5 = getSelectedItem()) != -1) {
                    this.startWalking(keyCode5);
                    break;
                }
                if (this.blockB != null && this.blockB.isActive() && !this.animating) {
                    Application.debugMode = false;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit side12 = this.getSideB();
                    this.animating = true;
                    sideA.playRoute(0, false, this.direction8);
                    if (this.delays[9] > 0) {
                        // patternIndex walks patternSequence and wraps to 0 at its end; with the
                        // current one-entry sequence it always plays anim 34.
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        side12.playRoute(animId, false, this.direction8, this.getDuration());
                    } else {
                        this.patternIndex = 0;
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        this.delays[9] = 1000;
                        side12.playRoute(animId, false, this.direction8, this.getDuration());
                    }
                    this.refreshState();
                    // The animating flag is set before entering state 34; it keeps states 0 and 4
                    // from starting again and is not cleared in this method.
                    this.currentState = 34;
                    break;
                }
                this.processTurn();
                final GameUnit sideA = this.getSideA();
                final GameUnit side13 = this.getSideB();
                // Fallback idle: the looping anim 22 is kept in step with side A's current frame.
                side13.playRoute(22, true, sideA.getHoldTime());
                return;
            }
        }
    }

    public final Movable getCurrentPiece() {
        return (Movable) (this.children == null ? null : this.children[21]);
    }





    /**
     * Runs the unit's behaviour while its state is 5.
     */
    public final void onStart() {
        super.onStart();
        switch (mode) {
            case 5: {
                // busy is cleared whenever the unit is in mode active3, finished or dead, which
                // makes the control hiding at the end of this case run.
                if (active3 || finished || hasTarget()) {
                    busy = false;
                }

                if (dropPending) {
                    requestFire();
                }

                if (modified) {
                    requestSwitch();
                }

                final int slotTimer = delays[7];
                final int actionTimer = delays[8];

                // A negative timer counts as expired: the slot resets to 0 and the application is
                // told.
                if (slotTimer < 0) {
                    Battle.combo = 0;
                    Application.instance.onSlotTimeout();
                }

                if (actionTimer < 0)
                {
                    finishFirstFrame();
                }


                if (hasTarget()) {
                    frozen = false;
                    // Dying clears frozen and sets initialMode to 0; both are static, so the
                    // change applies to every instance.
                    initialMode = 0;
                    handleInput();

                    final GameUnit side       = getSideA();
                    if (isAlive2()) {
                        final Movable target = getHeldNode();

                        int   moved;
                        if (target == null) {
                            setCellY(direction16 >> 1);
                            moved = 0;
                        } else {
                            int angle = Codec.math.angle(target.getPosX() - x, target.getPosZ() - z);

                            // Folds an angle that overshoots the full turn back into range once; a
                            // value more than one full turn out of range would not be fully
                            // corrected.
                            if (angle > Codec.angleRange) {
                                angle -= Codec.angleRange;
                            }

                            // A negative angle is lifted by one full turn so the sector arithmetic
                            // below only sees non-negative values.
                            if (angle < 0) {
                                angle += Codec.angleRange;
                            }

                            // Round the angle to one of eight directions.
                            int direction;
                            // Adding angleUnit before the shift rounds to the nearest sector
                            // rather than down; each of the eight sectors spans 32 angle units, so
                            // with angleUnit as half a sector an angle just below a boundary lands
                            // in the next direction. A result of 8 wraps back to 0.
                            if ((direction = angle + Codec.angleUnit >> 5) >= 8) {
                                direction -= 8;
                            } else if (direction < 0) {
                                direction += 8;
                            }

                            int turned = direction8;
                            // Only when already facing the target is the unit allowed to fire this
                            // tick; while still turning, moved stays 0 and the idle animation
                            // plays.
                            if (direction == direction8) {
                                moved = 1;
                            } else {
                                // Turning is rate-limited by timers[10]: at most one eighth-turn
                                // each time the timer runs out, after which it is reset to 50.
                                if (delays[10] <= 0) {
                                    delays[10] = 50;
                                    // Turns one step toward the target direction along the shorter
                                    // way round the eight-direction circle: a gap of more than 4
                                    // means going the other way and wrapping. For example, facing
                                    // 1 with target 7 gives a gap of 6, so facing steps down to 0
                                    // rather than up through 2..6.
                                    if (direction > turned) {
                                        if (direction - turned > 4) {
                                            if (--turned < 0) {
                                                turned += 8;
                                            }
                                        } else if (++turned >= 8) {
                                            turned -= 8;
                                        }
                                    } else if (turned - direction > 4) {
                                        if (++turned >= 8) {
                                            turned -= 8;
                                        }
                                    } else if (--turned < 0) {
                                        turned += 8;
                                    }

                                    setCellY(turned);
                                }
                                // Still turning toward the target, so no shot this tick.
                                moved = 0;
                            }
                        }

                        if (moved != 0) {
                            side.playRoute(133, true, direction8);
                            final int heading = side.getHoldTime();

                            // Fires once per new animation frame: lastDirection holds the last
                            // frame seen, so the same frame on later ticks does not spawn another
                            // projectile.
                            if (lastDirection != heading) {
                                lastDirection = (byte)heading;
                                final int[] origin = scratchBuffer2;
                                side.applyPath(90, origin);

                                // The point lookup reports this value when frame 90 has no point;
                                // no projectile is spawned then.
                                if (origin[0] != -19870226) {
                                    final Movable muzzle       = ((Movable) world).spawn();
                                    final GameUnit sideB = getSideB();
                                    final int[] gate = Codec.math.getBuffer(0);
                                    sideB.applyPath(89, gate);
                                    // The muzzle position adds the first side's point, the unit's
                                    // position and the second side's point 89; the fixed 40960 is
                                    // used both as the height and as an extra Z offset.
                                    muzzle.setPosition(origin[0] + x + gate[0], 40960, origin[1] + z + gate[1] + 40960);
                                    final Movable targetB;
                                    if ((targetB = getHeldNode()) != null) {
                                        // The random value is drawn but not used; it still
                                        // advances the random sequence, so removing the call
                                        // shifts later random results.
                                        Codec.math.random(-5, 5);
                                        final boolean facingLeft = tryTriggerEffect();
                                        final int aim = Codec.math.angle(targetB.getPosX() - muzzle.getPosX(), targetB.getPosZ() - muzzle.getPosZ());
                                        // The launch takes its tuning from attackParams indices
                                        // 11, 5, 10 and 9, so attackParams must hold at least 12
                                        // entries.
                                        muzzle.configure(aim, 2, 0, facingLeft, 819200,  attackParams[11], attackParams[5], attackParams[10], attackParams[9], kind);
                                    }
                                }
                            }
                        } else {
                            side.playRoute(132, true, direction8);
                        }
                    } else {
                        // Without a held target the unit turns toward its movement direction
                        // instead; moveDirection uses a finer scale, so halving it gives one of
                        // the eight facings.
                        final int direction = direction16 >> 1;
                        // Same shortest-way single-step turn as the targeting branch, limited by
                        // the same timers[10] cooldown.
                        if (direction != direction8) {
                            if (delays[10] <= 0) {
                                delays[10] = 50;
                                int turned = direction8;
                                if (direction > turned) {
                                    if (direction - turned > 4) {
                                        if (--turned < 0) {
                                            turned += 8;
                                        }
                                    } else if (++turned >= 8) {
                                        turned -= 8;
                                    }
                                } else if (turned - direction > 4) {
                                    if (++turned >= 8) {
                                        turned -= 8;
                                    }
                                } else if (--turned < 0) {
                                    turned += 8;
                                }

                                setCellY(turned);
                            }
                        }

                        side.playRoute(132, true, direction8);
                    }

                    switch (currentState) {
                        case 8: {
                                final byte walkDirection = direction16;
                                updateFall();
                                final int stepY = layers[0].acceleration;
                                // Any acceleration (the pad: gas, brake or reverse) starts the
                                // drive; none keeps the standing animation.
                                if (stepY > 0) {
                                    faceDirection(walkDirection);
                                    break;
                                }
                                if (stepY < 0) {
                                    faceDirection(walkDirection);
                                    break;
                                }
                                getSideB().playRoute(130, true, walkDirection);
                            }
                            break;
                        case 9: {
                                final byte walkDirection = direction16;
                                final int   stepX   = layers[0].speed;
                                final int   stepY = layers[0].acceleration;
                                final Movable muzzle       = getSideB();
                                // The vehicle stands only when its speed and acceleration are
                                // both zero; otherwise it moves at its speed along the heading.
                                if ((stepY <= 0) && (stepX <= 0)) {
                                    if ((stepX == 0) && (stepY == 0)) {
                                        showOverlay();
                                    } else if ((stepX < 0) || (stepY < 0)) {
                                        muzzle.playRoute(131, true, walkDirection);
                                        layers[0].startAtIndex(
                                                walkDirection * Codec.angleUnit, stepX);
                                    }
                                } else {
                                    muzzle.playRoute(131, true, walkDirection);
                                    layers[0].startAtIndex(walkDirection * Codec.angleUnit, stepX);
                                }
                                updateFall();
                            }

                            break;
                        case 36:
                        case 37:
                            updateFire();
                            break;
                        case 38:
                        case 39:
                            updateIdle();
                            break;
                        default:
                            break;
                    }
                } else if (active3) {
                    // Swaps the control blocks once when this mode starts; frozen stays true until
                    // another branch clears it, so the swap does not repeat every tick.
                    if (!frozen && !blockK.dirty) {
                        frozen = true;
                        blockB.setVisible(false);
                        blockK.setVisible(true);
                    }

                    switch (currentState) {
                        case 10: {
                            int keyCode;
                            if ((keyCode = getSelectedItem()) != -1) {
                                startSwitch(keyCode);
                                break;
                            }

                            // Holding blockK starts the dive sequence: action 18 plays the ring
                            // effect, then 19 waits underwater, then 20 surfaces.
                            if (blockK.isPressed()) {
                                Codec.instance.playSound(21);
                                GameUnit sideA = getSideA();
                                GameUnit sideB = getSideB();
                                onEnabledChanged();
                                currentState = 18;
                                sideA.playRoute(0, false, direction8);
                                sideB.playRoute(67, false, direction8);
                                ((Widget) (children == null ? null : children[12])).play();
                            }
                            break;
                        }
                        case 11: {
                            int keyCode;
                            if ((keyCode = getSelectedItem()) == -1) {
                                resetBoard();
                            } else {
                                startSwitch(keyCode);
                            }

                            // The unit's heading picks which of the four sides are tried; each
                            // side is checked for diagonal headings too, so for example heading 7
                            // tries top first, then right.
                            int heading = getCounterMin();
                            int direction = Codec.math.octant(heading);
                            int left = cache[0];
                            int right = cache[2];
                            int top = cache[1];
                            int bottom = cache[3];
                            int[] area = Codec.math.getBuffer(0);
                            Movable terrain = getOwner();
                            int climbSide;
                            // Look for a free area next to the unit on a side matching its heading.
                            findSide: {
                                if (direction == 6 || direction == 7 || direction == 5) {
                                    Codec.math.setRect(area, left, top - 3 * Unit.tileSize, right, top - 1 * Unit.tileSize);
                                    // The mask ignores some collision flag bits, so the area
                                    // counts as free while only those flags are set. The tested
                                    // area is the band from one to three tiles beyond that edge.
                                    if ((terrain.getCollisionFlags(area) & 0xfb7ffffe) == 0) {
                                        climbSide = 3;
                                        break findSide;
                                    }
                                }
                                if (direction == 2 || direction == 1 || direction == 3) {
                                    Codec.math.setRect(area, left, bottom + Unit.tileSize, right, bottom + 3 * Unit.tileSize);
                                    if ((terrain.getCollisionFlags(area) & 0xfb7ffffe) == 0) {
                                        climbSide = 1;
                                        break findSide;
                                    }
                                }
                                if (direction == 0 || direction == 7 || direction == 1) {
                                    Codec.math.setRect(area, right + Unit.tileSize, top, right + 3 * Unit.tileSize, bottom);
                                    if ((terrain.getCollisionFlags(area) & 0xfb7ffffe) == 0) {
                                        climbSide = 0;
                                        break findSide;
                                    }
                                }
                                if (direction == 4 || direction == 5 || direction == 3) {
                                    Codec.math.setRect(area, left - 3 * Unit.tileSize, top, left - 1 * Unit.tileSize, bottom);
                                    if ((terrain.getCollisionFlags(area) & 0xfb7ffffe) == 0) {
                                        climbSide = 2;
                                    } else {
                                        climbSide = -1;
                                    }
                                } else {
                                    climbSide = -1;
                                }
                            }

                            // A free side starts the climb: edgeSide holds it (0 right, 1 bottom,
                            // 2 left, 3 top as tested above), and startClimb is given twice that
                            // as the eight-direction value.
                            if (climbSide != -1) {
                                onEnabledChanged();
                                currentState = 15;
                                direction4 = (byte)climbSide;
                                getSideB().setSide(climbSide);
                                ((Widget) (children == null ? null : children[9])).playAt(x, y, z);
                                startFire(climbSide << 1);
                            }

                            break;
                        }
                        case 12: {
                                if (getSideB().isFinished()) {
                                    Codec.instance.playSound(20);
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    currentState = 13;
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(62, false, direction8);
                                    // The frame's fifth value, shifted into fixed point, is the
                                    // jump distance; dividing by the unit speed gives the push
                                    // speed so the motion fits that distance.
                                    int distance = sideB.getRoute()[4] << 10;
                                    int speed = Codec.math.div(distance, getDuration());
                                    // Sides 0 and 2 (right and left) move faster by the ratio
                                    // 180/150; for example a base speed of 150 becomes 180.
                                    // Integer division truncates.
                                    if (direction4 != 2) {
                                        if (direction4 == 0) {
                                            speed = speed * 180 / 150;
                                        }
                                    } else {
                                        speed = speed * 180 / 150;
                                    }

                                    layers[0].moveDirection(direction4 << 1, speed);
                                }

                            }
                            break;
                        case 13: {
                                if (getSideB().isFinished()) {
                                    Widget splash = (Widget) (children == null ? null : children[9]);
                                    Codec.instance.playSound(21);
                                    onEnabledChanged();
                                    currentState = 14;
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(63, false, direction8);
                                    splash.playAt(x, y, z);
                                }

                            }
                            break;
                        case 14: {
                                if (((Widget) (children == null ? null : children[9])).isFinished()) {
                                    resetBoard();
                                }

                            }
                            break;
                        case 15: {
                                if (getSideB().isFinished()) {
                                    startFire(layers[0].getCell());
                                }

                            }
                            break;
                        case 16: {
                                if (getSideB().isFinished()) {
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    onEnabledChanged();
                                    currentState = 17;
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(66, false, direction8);
                                }

                            }
                            break;
                        case 17:
                            if (getSideB().isFinished()) {
                                // Tile 32 at the unit's bounds sends it back to idle; any other
                                // tile completes the action.
                                if (scoreMove(cache) == 32) {
                                    resetBoard();
                                } else {
                                    resetBoard();
                                }
                            }
                            break;
                        case 18: {
                                if (((Widget) (children == null ? null : children[12])).isFinished()) {
                                    Widget bubbles = (Widget) (children == null ? null : children[8]);
                                    currentState = 19;
                                    // timers[12] sets how long the unit may stay under before
                                    // breath runs out; after it passes, timers[13] takes 5 health
                                    // every 1000 and the bubbles effect restarts once.
                                    delays[12] = 3000;
                                    holdAvailable = false;
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(68, true, direction8);
                                    ((Widget) (children == null ? null : children[12])).stop();
                                    bubbles.start();
                                }

                            }
                            break;
                        case 19:
                            if (!blockK.isPressed()) {
                                Codec.instance.playSound(21);
                                // holdAvailable is only set after the breath timer has expired, so
                                // releasing early resumes control directly instead of surfacing.
                                if (holdAvailable) {
                                    // Hides blockC, blocks 223 to 230 and blockK together while
                                    // surfacing; the bubbles branch below shows them again once
                                    // none of actions 19, 20 or 22 is active.
                                    if (blockC != null && blockC.dirty) {
                                        blockC.setVisible(false);
                                        for (int id = 223; id <= 230; id++) {
                                            ((Block) Application.instance.getEntity(id)).setVisible(false);
                                        }

                                        blockK.setVisible(false);
                                    }

                                    currentState = 20;
                                    setCellY(2);
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(69, false, direction8);
                                    ((Widget) (children == null ? null : children[12])).play();
                                } else {
                                    startIdle();
                                }

                                break;
                            }

                            if (delays[12] < 0) {
                                if (delays[13] < 0) {
                                    setHealth(getHitPoints() - 5);
                                    delays[13] = 1000;
                                }

                                if (!holdAvailable) {
                                    holdAvailable = true;
                                    ((Widget) (children == null ? null : children[8])).restart();
                                }

                                // Dying is checked only after the breath timer has run out, since
                                // health only drops from then on.
                                if (!isAlive()) {
                                    startDrop();
                                }
                            }

                            break;
                        case 20:
                            if (((Widget) (children == null ? null : children[12])).isFinished()) {
                                startIdle();
                            }

                            break;
                        case 22:
                            // Stays in action 22 while the bubbles are playing and either
                            // holdAvailable is set or neither a key nor blockK is pressed;
                            // otherwise returns to idle.
                            if (!((Widget) (children == null ? null : children[8])).isFinished()
                                    && (holdAvailable || Application.instance.getScore() == -1 && !blockK.isPressed())) {
                                break;
                            }

                            resetBoard();
                            break;
                        case 23:
                            if (getSideB().isFinished()) {
                                resetBoard();
                            }

                            break;
                        case 24:
                            if (getSideB().isFinished()) {
                                Application.instance.pauseAnimation();
                            }
                            break;
                        case 36:
                        case 37:
                            updateFire();
                            break;
                        case 38:
                        case 39:
                            updateIdle();
                            break;
                        default:
                            break;
                    }

                    Widget leftArrow = (Widget) (children == null ? null : children[10]);
                    Widget rightArrow = (Widget) (children == null ? null : children[11]);
                    boolean arrowsShown;
                    // The arrows show only in the actions where steering input is read; the same
                    // flag sets hardDropEnabled once the terrain is ready.
                    if ((arrowsShown = currentState == 10 || currentState == 11 || currentState == 23 || currentState == 22)) {
                        leftArrow.show();
                        rightArrow.show();
                    } else {
                        leftArrow.hide();
                        rightArrow.hide();
                    }

                    int splashShown = currentState != 14 && currentState != 16 ? 0 : 1;
                    Widget splash = (Widget) (children == null ? null : children[9]);
                    if (splashShown != 0) {
                        splash.show();
                    } else {
                        splash.hide();
                    }

                    Widget ring = (Widget) (children == null ? null : children[12]);
                    int ringShown;
                    if (((ringShown = currentState != 18 && currentState != 19 && currentState != 20 ? 0 : 1) != 0)) {
                        ring.show();
                    } else {
                        ring.hide();
                    }

                    Widget bubbles = (Widget) (children == null ? null : children[8]);
                    int bubblesShown;
                    if (((bubblesShown = currentState != 19 && currentState != 20 && currentState != 22 ? 0 : 1) != 0)) {
                        bubbles.show();
                    } else {
                        if (blockC != null && !blockC.dirty) {
                            blockC.setVisible(true);
                            for (int id = 223; id <= 230; id++) {
                                ((Block) Application.instance.getEntity(id)).setVisible(true);
                            }

                            blockK.setVisible(true);
                        }

                        bubbles.hide();
                    }

                    if (getOwner().isReady()) {
                        hardDropEnabled = arrowsShown;
                    }
                } else if (isInTransit()) {
                    frozen = false;
                    switch (currentState) {
                        case 30:
                            if (getSideB().isFinished()) {
                                Movable next;
                                if ((next = getNext()) != null) {
                                    GameUnit sideB = getSideB();
                                    currentState = 31;
                                    sideB.playRoute(0, false, direction8);
                                    ((Widget) (children == null ? null : children[2])).hide();
                                    next.moveTo(getSpecialSprite().getExit());
                                }
                            }

                            break;
                        case 31:
                            if (delays[15] < 0) {
                                currentState = 32;
                                // The portal's exit side 0..3 maps to the eight-direction facings
                                // 0, 2, 4 and 6; any other side leaves direction at 0.
                                int exitSide = getSpecialSprite().getSide();
                                int direction = 0;
                                switch (exitSide) {
                                    case 0:
                                        direction = 0;
                                        break;
                                    case 1:
                                        direction = 2;
                                        break;
                                    case 2:
                                        direction = 4;
                                        break;
                                    case 3:
                                        direction = 6;
                                        break;
                                    default:
                                        break;
                                }

                                setCellY(direction);
                                GameUnit sideA = getSideA();
                                GameUnit sideB;
                                (sideB = getSideB()).setSide(exitSide);
                                sideA.playRoute(0, false, direction8);
                                sideB.playRoute(74, false, direction8);
                                // Push speed is derived as in the climb case, from frame distance
                                // over unit speed, so the exit motion covers that frame's
                                // distance.
                                int distance = sideB.getRoute()[4] << 10;
                                int speed = Codec.math.div(distance, getDuration());

                                layers[0].moveDirection(direction, speed);
                                ((Widget) (children == null ? null : children[14])).placeAt(x, y, z);
                                ((Widget) (children == null ? null : children[2])).show();
                            }

                            break;
                        case 32:
                            if (getSideB().isFinished()) {
                                onEnabledChanged();
                                currentState = 33;
                                GameUnit sideA = getSideA();
                                GameUnit sideB = getSideB();
                                sideA.playRoute(0, false, direction8);
                                sideB.playRoute(75, false, direction8);
                                ((Widget) (children == null ? null : children[14])).hide();
                            }

                            break;
                        case 33:
                            if (getSideB().isFinished()) {
                                resetBoard();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    frozen = false;

                    if (Application.touchControls) {
                        // The touch layout chooses which control block is active: layout 0 uses
                        // blockD only, layouts 1 and 2 use blockB plus blockF when extra controls
                        // are on, any other layout uses blockB alone.
                        switch (touchLayout) {
                            case 0:
                                blockD.enabled = true;
                                blockD.setVisible(true);
                                blockB.enabled = false;
                                blockB.setVisible(false);
                                blockF.enabled = false;
                                blockF.setVisible(false);
                                break;
                            case 1:
                                blockD.enabled = false;
                                blockD.setVisible(false);
                                blockB.enabled = true;
                                blockB.setVisible(true);
                                if (Application.extraControls) {
                                    blockF.enabled = true;
                                    blockF.setVisible(true);
                                    break;
                                }
                                blockF.enabled = false;
                                blockF.setVisible(false);
                                break;
                            case 2:
                                blockD.enabled = false;
                                blockD.setVisible(false);
                                blockB.enabled = true;
                                blockB.setVisible(true);
                                if (Application.extraControls) {
                                    blockF.enabled = true;
                                    blockF.setVisible(true);
                                    break;
                                }
                                blockF.enabled = false;
                                blockF.setVisible(false);
                                break;
                            default:
                                blockF.enabled = false;
                                blockF.setVisible(false);
                                blockD.enabled = false;
                                blockD.setVisible(false);
                                blockB.enabled = true;
                                blockB.setVisible(true);
                                break;
                        }
                    } else {
                        blockF.enabled = false;
                        blockF.setVisible(false);
                        blockD.enabled = false;
                        blockD.setVisible(false);
                        blockB.enabled = true;
                        blockB.setVisible(true);

                        // Without touch controls, action 29 hides blockB; every other action hides
                        // blockK instead.
                        if (currentState == 29) {
                            blockB.setVisible(false);
                        } else {
                            blockK.setVisible(false);
                        }
                    }

                    onIdle();
                }

                // When not busy the controls are hidden; a living unit returns early and blockG
                // stays disabled, while a dead unit only leaves the switch.
                if (!busy) {
                    Application.instance.hideControls();
                    blockB.setVisible(false);
                    handSprite.enabled = false;
                    if (!hasTarget()) {
                        blockA.setDirty(false);
                        return;
                    }
                    break;
                }
                handSprite.enabled = true;
                break;
            }
            default:
                break;
        }
    }

	private void finishFirstFrame() {
		Widget widget;
		(widget = (Widget) (children == null ? null : children[7])).reset();
	}

	private void resetBoard() {
		stopMoving();
		boolean flag = false;
		Battle self = this;
		hardDropEnabled = flag;
		active3 = false;
		animating = false;
		finished = false;
		int timerIndex = computeTimerIndex();
		Battle self1 = this;
		int first = attackParams[7];
		// Same rule as in setPosition: an exhausted counter with charges left advances the
		// sequence during the reset.
		if (hitTable[timerIndex] <= 0 && first > 0) {
			advanceSequence();
		}
		setMode(5);
		Movable held = getHeldNode();
		if (isAlive2()) {
			faceTowards((Movable) held);
		}
		boolean flag2 = false;
		Battle self2 = this;
		super.setDirty(flag2);
		GameUnit side;
		// The idle animation for the current mode is queued only when side A has nothing playing.
		if ((side = getSideA()).getSize() == 0) {
			Battle self3 = this;
			int mode = attackParams[0];
			int anim = switchAnimIds[mode];
			Battle self4 = this;
			side.playRoute(anim, true, direction8, getDuration());
		}
		side.activate();
		GameUnit side1;
		Movable side2 = side1 = getSideB();
		Battle self5 = this;
		side2.playRoute(22, true, direction8, getDuration());
		side1.activate();
		stopMoving();
		currentState = 0;
		selectTarget(null);
		clearQueue();
		Widget widget = (Widget) getChild2(10);
		Widget widget1 = (Widget) getChild2(11);
		widget.reset();
		widget1.reset();
	}

	public final Movable getHeldNode() {
		return (Movable) (children == null ? null : children[19]);
	}

	private void showOverlay() {
		boolean flag = false;
		Battle self = this;
		super.setDirty(flag);
		GameUnit movable = getSideB();
		Battle self1 = this;
		movable.playRoute(130, true, direction16);
		stopMoving();
		currentState = 8;
	}

	public final int getCurrentMode() {
		return attackParams[0];
	}

	private int getStepDelay() {
		int value;
		if ((value = attackParams[12]) >= 0) {
			return value;
		}
		return 0;
	}

	/**
	 * Mode 40 maps to the fixed slot 18; otherwise each mode owns three slots, e.g. mode 2, sub 1
	 * gives 7.
	 */
	private int computeTimerIndex() {
		int mode = attackParams[0];
		int sub = attackParams[1];
		if (mode == 40) {
			return 18;
		}
		return mode * 3 + sub;
	}

	/**
	 * Recomputes every attack parameter from the table only when row or column actually changes; a
	 * call with the current position does nothing, not even a timer refresh.
	 */
	public final void selectWeapon(int row, int col) {
		if(attackParams[0]!=row||attackParams[1]!=col){
		attackParams[0] = row;
		attackParams[1] = col;
		int tileId = Table.getTileId(row, col);
		attackParams[2] = Codec.math.toAngle(tileId);

		int tileFlags = Table.getTurnSpeed(row, col);
		int shift = Codec.gfx.animLength(1, 2, 0);
		// A zero flag value leaves attackParams[3] holding whatever the previous position set.
		if (tileFlags != 0) {
			attackParams[3] = Codec.math.mul(shift, tileFlags);
		}

		attackParams[4] = Table.getDamage(row, col);
		attackParams[6] = Table.getSpeed(row, col);
		attackParams[7] = Table.getCharges(row, col);
		attackParams[8] = Table.getMaxRange(row, col);
		attackParams[5] = Table.getDelay(row, col);
		attackParams[9] = Table.getRecoil(row, col);
		// Slot 11 is derived from range (slot 8) and power (slot 4), so it must come after both
		// are loaded.
		attackParams[11] = Codec.math.mul(attackParams[8],
				attackParams[4]);
		attackParams[10] = Table.getCooldown(row, col);
		refreshDisplay2();
		// The timer index depends on the new mode and sub values, so it is computed only after
		// slots 0 and 1 are written.
		int timerIndex = computeTimerIndex();
		Battle self = this;
		int remaining;
		// With charges left but an empty hit counter, the sequence advances at once before the
		// timer is shown.
		if ((remaining = attackParams[7]) > 0
				&& hitTable[timerIndex] <= 0) {
			advanceSequence();
		}

		GameLogic game;
		(game = Application.instance).setLocation(row, col);
		game.setTimer(hitTable[timerIndex]);
		GameUnit side = getSideA();
		GameUnit side1 = getSideB();
		setCameraOffset(col);
		((Movable) side).setCameraOffset(col);
		((Movable) side1).setCameraOffset(col);}
	}

	// advance
	public final void advanceUntil(int target) {
		int steps = 0;
		// Walks the route one stop at a time until slot 0 equals target; the step count caps the
		// loop at one pass over the cycle when target never appears.
		while(attackParams[0]!=target){
		Battle self = this;
		int index = attackParams[12];
		index++;
		Codec.instance.playSound(27);
		// Wraps the route index, so cycleLength must be at least 1 and route must hold 2 *
		// cycleLength entries.
		if (index >= gunCount) {
			index = 0;
		}

		self.attackParams[12] = index;

		int row = self.gunList[index << 1];
		int col = self.gunList[(index << 1) + 1];

		self.selectWeapon(row, col);

		// Stays -1 when the new cell matches none of the 18 coordinate pairs held in cellCoords.
		currentIndex = -1;

		for (int i = 0; i < 18; i++) {
			if (row == cellCoords[i << 1]
					&& col == cellCoords[(i << 1) + 1]) {
				currentIndex = i;
				break;
			}
		}

		Codec.instance.flushEffects();
		steps++;
		if(steps > gunCount)	break;//無限
		}
	}

	public final void stepToNext() {
		int index = attackParams[12];
		boolean found = false;
		
		// Moves one stop forward only when the current cell is not on the route; a cell already on
		// the route leaves the index unchanged.
		for (int i = 0; i < gunList.length / 2 && i < gunCount; i++) {
			if (attackParams[0] == gunList[i << 1]
					&& attackParams[1] == gunList[(i << 1) + 1]) {
				found = true;
				break;
			}
		}
		if(!found){
			index++;
			if (index >= gunCount) {
				index = 0;
			}
			attackParams[12] = index;
			selectWeapon(gunList[index << 1], gunList[(index << 1) + 1]);
		}
	}

	public final void moveTo(int a, boolean flag, int b) {
		super.moveTo(a, flag, b);
		boolean flag2 = true;
		Battle self = this;
		super.setDirty(flag2);
		setCameraOffset(0);
	}

	public final void setSelected(Movable movable) {
		if (movable == null) {
			releaseTarget();
		}

		setChild2((Sprite) movable, 19);
	}

	private void chooseTarget() {
		Battle self;
		self = this;
		Battle self1;
		self1 = this;
		Sprite sprite = ((self1=this).world).getHead(11);

		// Each candidate folds its value into best through reduceMin; best is not read afterwards.
		int best = Integer.MAX_VALUE;

		while (sprite != null) {
			Movable movable;
			best = (movable = (Movable) sprite)
					.reduceMin(best);
			sprite = sprite.dirtyFlags == null ? sprite.needsLink
					: sprite.dirtyFlags[(sprite.slots[11] << 1) + 1];
		}

		Movable held = self.getCurrentPiece();

		// With blockA enabled, an idle held piece becomes the cursor, while an existing cursor or
		// a missing piece clears it.
		if (self.blockA != null && self.blockA.isEnabled()) {
			Movable movable1;
			if ((movable1 = self.getCursorNode()) == null
					&& held != null) {
				if (held.isBusy() == false) {
					self.setCursor(held);
					self.faceTowards((Movable) held);
				}
			} else {
				self.setCursor(null);
			}
		}

		Movable movable1;
		if ((movable1 = getCursorNode()) == null) {
			Battle self2 = this;
			Battle self3 = this;
			int mode = attackParams[8];
			Battle self4 = self2;
			int tileCount = self2.attackParams[2];
			Battle self5 = self2;
			World world;
			Sprite sprite1 = (world = self2.world)
					.getHead(4);
			Movable bestA = null;
			Movable bestB = null;
			// All three best distances start at the range in slot 8, so only candidates strictly
			// closer than that range qualify.
			int bestDistA = mode;
			int bestDistB = mode;
			int bestDistC = mode;
			int dist = 0;
			Geometry codec = Codec.math;
			Battle self6 = self2;
			int oPos = codec.octantAngle(self2.direction8);
			int counterMin = self2.getCounterMin();

			while (sprite1 != null) {
				Movable movable2;
				if (((Movable) (movable2 = (Movable) sprite1))
						.isActive()
						&& ((Movable) movable2).getTarget() != null) {
					int x1 = ((Movable) movable2).getX();
					Battle self7 = self2;
					int dx = x1 - self2.x;
					int y1 = ((Movable) movable2).getY();
					Battle self8 = self2;
					int dy = y1 - self2.z;
					int q1 = Codec.math
							.distance(dx, dy);

					// When paused, the nearest candidate wins regardless of angle.
					if (pausedFlag) {
						if (q1 < bestDistC) {
							bestDistC = q1;
							bestB = movable2;
						}
					} else {
						// Otherwise a candidate must lie within slot 2's angle tolerance of either
						// the facing direction or the aim angle; a hit on the aim angle is
						// preferred.
						if (q1 < bestDistA || q1 < bestDistB) {
							int m1 = Codec.math
									.angle(dx, dy);
							if (q1 < bestDistA
									&& isReachable(m1,
											oPos, tileCount)) {
								bestB = movable2;
								bestDistA = q1;
							}
							if (q1 < bestDistB
									&& isReachable(m1,
											counterMin,
											tileCount)) {
								bestA = movable2;
								bestDistB = q1;
							}
						}
					}
				}

				sprite1 = sprite1.dirtyFlags == null ? sprite1.needsLink
						: sprite1.dirtyFlags[(sprite1.slots[4] << 1) + 1];
			}

			Movable chosen = null;

			if (pausedFlag) {
				chosen = bestB;
			} else if (bestA != null) {
				chosen = bestA;
			} else if (bestB != null) {
				chosen = bestB;
			}

			self2.setSelected(chosen);

			if (self2.isAlive2()) {
				Movable movable3 = (Movable) chosen;
				Battle self9 = self2;
				int angle = Unit
						.distance(movable3, self9);
				Battle self10 = self9;
				boolean moved;
				// The selection is kept only when the target is inside range and visible under the
				// facing's mask; otherwise it is cleared.
				if (angle < self9.attackParams[8]) {
					int dummy;
					dummy = 0;
					Battle self11 = self9;

					// attack mask chosen by facing
					switch (self9.direction4) {
					case 0:
						dummy = 134217730;
						break;
					case 1:
						dummy = 134219776;
						break;
					case 2:
						dummy = 134225920;
						break;
					case 3:
						dummy = 134218240;
						break;
					}

					moved = self9.canSee(movable3,
							dummy);
				}
				else moved=false;
				if(moved){
					return;
				}
			}

			self2.setSelected((Movable) null);
			return;
		}

		setSelected(movable1);
	}

	/**
	 * 獲取目前游標（selectable）
	 */
	private Movable getCursorNode() {
		return (Movable) (children == null ? null : children[20]);
	}

	// true when the angle difference lies within -c..c
	private static boolean isReachable(int a, int b, int c) {
		int t = Codec.math
				.angleDiff(a, b);

		if (Codec.math
				.inRange(t, -c, c)) {
			return true;
		}

		return false;
	}

	private void setCursor(Movable movable) {
		setChild2((Sprite) movable, 20);
	}

	public final void incrementTimer(int row, int col) {
		// Uses the same mode * 3 + sub layout as computeTimerIndex, so col must be 0..2.
		hitTable[row * 3 + col]++;
		GameLogic game;
		(game = Application.instance)
				.setTimer(hitTable[computeTimerIndex()]);
	}

	private void updateWobble() {
		Geometry codec = Codec.math;
		int frames = frameCount;
		Battle self = this;
		int step = codec.mul(
				frames, world.getDelta());

		// Swings the accumulator between -hitCount and hitCount; it flips direction only after
		// passing a bound, so it can overshoot by up to one step.
		if (direction2) {
			accumulator += step;

			if (accumulator > hitCount) {
				direction2 = !direction2;
			}

			return;
		}

		accumulator -= step;

		if (accumulator < -hitCount) {
			direction2 = !direction2;
		}
	}

	private void decrementTimer() {
		Battle self;
		self = this;
		int remaining;
		// Positions with no charges never consume or advance the timer.
		if ((remaining = self.attackParams[7]) <= 0) {
			return;
		}

		int timerIndex = self.computeTimerIndex();
		self.hitTable[timerIndex]--;

		if (self.hitTable[timerIndex] <= 0) {
			self.advanceSequence();
		}

		GameLogic game;
		(game = Application.instance)
				.setTimer(self.hitTable[timerIndex]);
	}

	private void advanceSequence() {
		Battle self;
		self = this;
		int mode;
		// Mode 5 never advances, and nothing happens while widget 5 is open.
		if ((mode = self.attackParams[0]) == 5) {
			return;
		}

		Widget widget;
		if ((widget = (Widget) (children == null ? null : children[5])).isOpen()) {
			return;
		}

		Battle self1;
		self1 = this;
		int saved = self1.attackParams[3];
		// The first advance after construction is silent; every later one triggers effect 27.
		if (!canMoveLeft) {
			Codec.instance.playSound(27);
		} else {
			canMoveLeft = false;
		}

		Battle self6 = this;
		Battle self7 = this;
		int current = attackParams[0];
		int id;
		GameUnit side = self6.getSideA();
		if (self6.isSpeedBoosted()) {
			// Both tables have six entries, so mode must be 0..5 here.
			id = fireAnimIds[current];
			Battle self8 = self6;
			side.playRoute(id, true, self6.direction8, self6.getDuration());
		} else {
			id = switchAnimIds[current];
			Battle self8 = self6;
			side.playRoute(id, true, self6.direction8, self6.getDuration());
		}

		widget.showValue(saved);
	}

    /**
     * Runs one turn for this unit in a fixed order: tile state, a side-A shot, then either an item
     * use or the regular attack cycle, then engaging the held node. Any branch that returns early
     * skips every later phase for this turn.
     */
    private void processTurn() {
        // A turn after a time without turns (a ride) brings back what the end of onStart hid
        // meanwhile: the HUD, layer 4 with its Menu, as at the level start.
        if (!busy) {
            Application.instance.onLevelStart();
        }
        busy = true;
        if (cellCountA > 0) {
            Application.instance.toggleMusic();
        }
        Battle self = this;
        Widget lq;
        if ((lq = (Widget)(self.children == null ? null : self.children[5])).isActive() && ((Movable)lq).isIdle()) {
            self.applySelection();
        }
        Battle self1 = this;
        GameUnit ln;
        int i1;
        // i1 is 1 only while side A plays the animation of route 31. In that mode the regular
        // attack cycle below is skipped, because i2 ends up non-zero and the method returns.
        if ((i1 = (ln = getSideA()).getMoveStep() == UnitActor.routes[31][0] ? 1 : 0) != 0) {
            int holdTime = ((Movable)ln).getHoldTime();
            // A shot is taken only when the hold time differs from the value last stored. Each
            // hold value therefore fires at most once. Storing -1 elsewhere re-arms the next shot.
            if (self1.lastDirection != holdTime) {
                // The byte cast keeps only the low 8 bits. Two hold times that differ by a
                // multiple of 256 compare as equal on the next turn and block the shot.
                self1.lastDirection = (byte)holdTime;
                Battle self2 = self1;
                // Type 2 has no case here, so selecting it fires nothing in this mode. It is
                // handled only by the item branch further down.
                switch (slotCounts[cellCountB][0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        {
                            int i2 = slotCounts[cellCountB][0];
                            Battle self3 = self2;
                            int[] scratch = scratchBuffer2;
                            Movable ln1;
                            ((GameUnit)(ln1 = self3.getSideA())).applyPath(0, scratch);
                            // -19870226 marks a point that is not set
                            if (scratch[0] != -19870226) {
                                Codec.instance.playSound(32);
                                Movable ln2;
                                Movable ln3;
                                Movable ln4;
                                Movable ln5 = (Movable)(ln4 = (ln3 = (Movable)(ln2 = self3.getOwner())).spawn());
                                Movable ln6 = self3.getSideB();
                                int[] is = Codec.math.getBuffer(0);
                                ((GameUnit)ln6).applyPath(2, is);
                                int i3 = is[0];
                                int i4 = is[1];
                                Battle self4 = self3;
                                int i5 = self3.x + i3;
                                Battle self5 = self3;
                                int i6 = self3.z + i4;
                                Battle self6 = self3;
                                byte direction8 = self3.direction8;
                                Movable ln7 = (Movable)ln5;
                                Battle self7 = self3;
                                ln7.setGroup(self3.kind);
                                // A unit whose cellY is 1 to 3 spawns its shot on layer 6. Any
                                // other cellY, including 0 and negatives, uses layer 5. The
                                // position is the same either way.
                                if (direction8 > 0 && direction8 <= 3) {
                                    ln5.setPosition(i5, spawnHeight, i6);
                                    ln5.setLevel(6);
                                } else {
                                    ln5.setPosition(i5, spawnHeight, i6);
                                    ln5.setLevel(5);
                                }
                                Geometry c5 = Codec.math;
                                Battle self8 = self3;
                                int o31 = c5.octantAngle(self3.direction8);
                                Battle self9 = self3;
                                byte kind = self3.kind;
                                ln4.launch(o31, i2);
                                // For a selection in state 8, activeSlot counts down and is
                                // clamped so it never goes below 0.
                                if (self3.getSelected() != null && self3.getSelected().getStateCode() == 8 && --activeSlot < 0) {
                                    activeSlot = 0;
                                }
                                removeUnits(slotCounts[cellCountB][0], 1);
                                Widget lq1;
                                (lq1 = (Widget)(self3.children == null ? null : self3.children[2])).setFrames(0, 2);
                            }
                            break;
                        }
                }
            }
            if (((Movable)ln).isIdle()) {
                self1.issueMoveOrder();
            }
        }
        int i2;
        // When the unit is not in side-A mode but the animator is active, the turn becomes an item
        // use. i2 is set to 1, so the attack cycle is skipped even when the count is 0 and nothing
        // happens.
        if (i1 == 0 && animator.isActive()) {
            Battle self2 = self1;
            if (getCount(slotCounts[cellCountB][0]) > 0) {
                switch (slotCounts[cellCountB][0]) {
                    case 2:
                        {
                            Battle self3 = self2;
                            short energy = self2.energy;
                            Battle self4 = self2;
                            // Energy rises by 100 only while it is below the maximum. Nothing here
                            // caps the result, so a unit 10 short of the maximum ends 90 above it.
                            if (energy < self2.maxEnergy) {
                                Codec.instance.playSound(44);
                                self2.onHit(100);
                                removeUnits(slotCounts[cellCountB][0], 1);
                            }
                            break;
                        }
                    default:
                        {
                            Movable ln1;
                            Movable ln2 = ln1 = self2.getSideA();
                            Battle self3 = self2;
                            ln2.playRoute(31, false, self2.direction8, self2.getDuration());
                            break;
                        }
                }
            }
            i2 = 1;
        } else {
            i2 = i1;
        }
        if (i2 != 0) {
            return;
        }
        Battle self2 = this;
        // pathCells is refilled and then moved into world space. collectPoints must run before the
        // offset loop, or the loop shifts stale points.
        Codec.beginFrame(16);
        Battle self3 = self2;
        Battle self4 = self2;
        Codec.gfx.frameBox(1, 2, 0, 1, self4.pathCells);
        Battle self5 = self4;
        int i3 = self4.x;
        Battle self6 = self4;
        int i4 = self4.z;
        // pathCells holds interleaved x,y pairs. Each pair gets offsetX and offsetY added. With an
        // odd length, the last value is left without an offset.
        for (int i5 = 0; i5 < self4.pathCells.length >> 1; i5++) {
            self4.pathCells[i5 << 1] = self4.pathCells[i5 << 1] + i3;
            self4.pathCells[(i5 << 1) + 1] = self4.pathCells[(i5 << 1) + 1] + i4;
        }
        self3.chooseTarget();
        Battle self7 = self3;
        Movable ln1;
        // With no held node, a speed-boosted unit has its counter reset to the minimum. With a
        // held node, the unit tracks it instead.
        if ((ln1 = self3.getHeldNode()) == null) {
            if (self7.isSpeedBoosted()) {
                self7.setCounter(self7.getCounterMin());
            }
        } else {
            self7.faceTowards((Movable)ln1);
        }
        if (self2.isAlive2()) {
            Movable ln2 = self2.getSideA();
            self2.getSideB();
            Battle self8 = self2;
            int aK = self2.computeTimerIndex();
            Battle self9 = self8;
            int i5;
            int i6;
            // A positive attackParams[7] together with an empty hitTable slot advances the
            // sequence and skips firing for this turn. Otherwise the unit fires only while
            // firstPass is set.
            if ((i5 = self8.attackParams[7]) > 0 && self8.hitTable[aK] <= 0) {
                self8.advanceSequence();
                i6 = 0;
            } else if (firstPass) {
                i6 = 1;
            } else {
                i6 = 0;
            }
            if (i6 != 0 && !self2.animating) {
                Battle self10 = self2;
                Battle self11 = self2;
                int i7;
                int i8;
                // Attack type 0 alternates between frames 42 and 43 on successive shots, driven by
                // flipToggle. Every other type reads its frame from attackFrames, which has 6
                // entries, so the type must stay within 0 to 5 here.
                if ((i7 = self2.attackParams[0]) == 0) {
                    i8 = self10.flipToggle ? 42 : 43;
                } else {
                    i8 = attackFrames[i7];
                }
                Movable ln4;
                // Switching to a different attack animation clears lastDirection to -1. This makes
                // sure the first hold value of the new animation is treated as new.
                if ((ln4 = self10.getSideA()).getMoveStep() != i8) {
                    self10.lastDirection = -1;
                }
                Movable ln5;
                if ((ln5 = (Movable)ln4).isIdle() || ln4.getMoveStep() != i8) {
                    Battle self12 = self10;
                    ln4.playRoute(0, false, self10.direction8);
                    Battle self13 = self10;
                    ln4.playRoute(i8, false, self10.direction8, self10.getDuration());
                    int t1 = ln5.getAngle();
                    Battle self14 = self10;
                    int i9 = self10.attackParams[6];
                    // The frame time is scaled by attackParams[6], so that parameter sets the
                    // attack speed for every type.
                    ln5.setAngle(Codec.math.mul(t1, i9));
                }
                int holdTime = ((Movable)ln2).getHoldTime();
                // Same hold-time gate as in side-A mode: at most one volley per distinct hold
                // value.
                if (self2.lastDirection == holdTime) {
                    return;
                }
                self2.lastDirection = (byte)holdTime;
                int[] scratch = scratchBuffer2;
                ((GameUnit)ln2).applyPath(0, scratch);
                if (scratch[0] != -19870226) {
                    Battle self12 = self2;
                    int i9;
                    // attackParams layout as used below: [0] attack type, [1] level, [4] and [5]
                    // shot values, [9], [10] and [11] extra shot values, [6] animation speed, [7]
                    // sequence gate. The same indices feed every fire call in the same argument
                    // order.
                    switch (i9 = self2.attackParams[0]) {
                        case 0:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                // Flipping here makes the next type-0 shot use the other of frames
                                // 42 and 43.
                                self13.flipToggle = !self13.flipToggle;
                                Movable ln6;
                                Movable ln7;
                                Movable ln8;
                                Movable ln9 = (Movable)(ln8 = (ln7 = (Movable)(ln6 = self13.getOwner())).spawn());
                                Movable ln10 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln10).applyPath(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self19 = self13;
                                // The muzzle point is the sum of three parts: the read point, the
                                // unit offset, and side B's point 2. The same sum is used for
                                // every type.
                                int i18 = i17 + self13.x + i15;
                                int i19 = is[1];
                                Battle self20 = self13;
                                int i20 = i19 + self13.z + i16;
                                // The third coordinate adds spawnHeight on top of y. Every shot in
                                // this switch is placed this way.
                                ln9.setPosition(i18, spawnHeight, i20 + spawnHeight);
                                self13.canMoveRight = !self13.canMoveRight;
                                Movable ln11;
                                Movable ln12 = (Movable)(ln11 = self13.getHeldNode());
                                // Type 0 always reads the held node's coordinates. Nothing in this
                                // branch checks that node for null first.
                                int m1 = Codec.math.angle(ln12.getX() - ln9.getX(), ln12.getY() - ln9.getY());
                                boolean z1 = self13.tryTriggerEffect();
                                Battle self21 = self13;
                                int i21 = self13.attackParams[4];
                                Battle self22 = self13;
                                int i22 = self13.attackParams[5];
                                Battle self23 = self13;
                                ln8.configure(m1, i10, i11, z1, i21, i14, i22, i13, i12, self13.kind);
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                self13.decrementTimer();
                                break;
                            }
                        case 1:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                Battle self19 = self13;
                                World world = self13.world;
                                Battle self20 = self13;
                                int i15 = self13.attackParams[4];
                                Battle self21 = self13;
                                int i16 = self13.attackParams[5];
                                Movable ln6 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln6).applyPath(2, is1);
                                int i17 = is1[0];
                                int i18 = is1[1];
                                int i19 = is[0];
                                Battle self22 = self13;
                                int i20 = i19 + self13.x + i17;
                                int i21 = is[1];
                                Battle self23 = self13;
                                int i22 = i21 + self13.z + i18;
                                boolean z1 = self13.tryTriggerEffect();
                                Movable ln7 = (Movable)world;
                                int k1;
                                // The spread is worked out in angle units scaled by 1024. The
                                // total arc is indexOf << 10, and the step is that arc divided by
                                // slots - 1. Example: indexOf 60, 3 slots, facing 90. The arc is
                                // 61440, the step is 30720, and the start is 92160 - 30720 =
                                // 61440. The shots go at 60, 90 and 120.
                                int i23 = (k1 = Table.getLaunchAngle(i10, i11)) << 10;
                                Battle self24 = self13;
                                Battle self25 = self13;
                                int i24;
                                int slots = Table.getReloadTime(i24 = self13.attackParams[1]);
                                // The step divides by slots - 1. Unlike type 3, this branch has no
                                // branch for a single slot.
                                int i25 = i23 / (slots - 1);
                                Geometry c5 = Codec.math;
                                Battle self26 = self13;
                                int o31;
                                int i26;
                                // The start is half the arc before the facing angle, so the fan is
                                // centred on the direction the unit faces.
                                int i27 = (i26 = (o31 = c5.octantAngle(self13.direction8)) << 10) - (i23 >> 1);
                                for (int i28 = 0; i28 < slots; i28++) {
                                    Movable ln8;
                                    Movable ln9;
                                    (ln9 = (Movable)(ln8 = ln7.spawn())).setPosition(i20, spawnHeight, i22 + spawnHeight);
                                    int i29 = i27 + i28 * i25;
                                    int i30 = i29;
                                    int i31 = i29;
                                    // Adding 512 before shifting right by 10 rounds to the nearest
                                    // whole angle instead of truncating.
                                    int i32 = i29 + 512 >> 10;
                                    Battle self27 = self13;
                                    ln8.configure(i32, i10, i11, z1, i15, i14, i16, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                self13.decrementTimer();
                                break;
                            }
                        case 2:
                        case 40:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                Battle self19 = self13;
                                World world;
                                Movable ln6;
                                Movable ln7 = (ln6 = (Movable)(world = self13.world)).spawn();
                                Movable ln8 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln8).applyPath(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.x + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.z + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11;
                                if ((ln11 = (Movable)(ln10 = self13.getHeldNode())) != null) {
                                    // Type 2 aims at the held node with a random offset between -5
                                    // and 5, limited to plus or minus Codec.jitter. The volley is
                                    // skipped when there is no held node, but the widget update
                                    // and the timer still run.
                                    int l1 = Codec.math.random(-5, 5);
                                    int b1 = Codec.math.clamp(l1, -Codec.jitter, Codec.jitter);
                                    int m1 = Codec.math.angle(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    boolean z1 = self13.tryTriggerEffect();
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    Battle self24 = self13;
                                    ln7.configure(m1 + b1, i10, i11, z1, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                self13.decrementTimer();
                                break;
                            }
                        case 3:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                Battle self19 = self13;
                                World world;
                                Movable ln6 = (Movable)(world = self13.world);
                                Battle self20 = self13;
                                Battle self21 = self13;
                                int i15;
                                int slotCount = Table.getTurnRate(i15 = self13.attackParams[1]);
                                Movable ln7 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln7).applyPath(2, is1);
                                int i16 = is1[0];
                                int i17 = is1[1];
                                int i18 = is[0];
                                Battle self22 = self13;
                                int i19 = i18 + self13.x + i16;
                                int i20 = is[1];
                                Battle self23 = self13;
                                int i21 = i20 + self13.z + i17;
                                Battle self24 = self13;
                                int i22 = self13.attackParams[4];
                                Battle self25 = self13;
                                int i23 = self13.attackParams[5];
                                // Type 3 fans across countFor(level) shots using the same arc
                                // maths as type 1. With one slot or fewer, it fires a single shot
                                // along wrappedPosition and avoids dividing by zero.
                                if (slotCount > 1) {
                                    int k1;
                                    int i24;
                                    int i25 = (i24 = (k1 = Table.getLaunchAngle(i10, i11)) << 10) / (slotCount - 1);
                                    Geometry c5 = Codec.math;
                                    Battle self26 = self13;
                                    int o31;
                                    int i26;
                                    int i27 = (i26 = (o31 = c5.octantAngle(self13.direction8)) << 10) - (i24 >> 1);
                                    for (int i28 = 0; i28 < slotCount; i28++) {
                                        Movable ln8;
                                        Movable ln9;
                                        (ln9 = (Movable)(ln8 = ln6.spawn())).setPosition(i19, spawnHeight, i21 + spawnHeight);
                                        int i29 = i27 + i28 * i25;
                                        int i30 = i29;
                                        int i31 = i29;
                                        int i32 = i29 + 512 >> 10;
                                        Battle self27 = self13;
                                        // Type 3 never rolls for the effect. The flag is always
                                        // false here, unlike types 0 to 2.
                                        ln8.configure(i32, i10, i11, false, i22, i14, i23, i13, i12, self13.kind);
                                    }
                                } else {
                                    Movable ln8;
                                    Movable ln9;
                                    (ln9 = (Movable)(ln8 = ln6.spawn())).setPosition(i19, spawnHeight, i21 + spawnHeight);
                                    Battle self26 = self13;
                                    short c5 = self13.heading;
                                    Battle self27 = self13;
                                    ln8.configure(c5, i10, i11, false, i22, i14, i23, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                self13.decrementTimer();
                                break;
                            }
                        case 4:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                Battle self19 = self13;
                                World world;
                                Movable ln6;
                                Movable ln7 = (ln6 = (Movable)(world = self13.world)).spawn();
                                Movable ln8 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln8).applyPath(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.x + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.z + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11 = (Movable)(ln10 = self13.getHeldNode());
                                // updateWobble runs before the aim even when no node is held, so
                                // the accumulator keeps changing on shots that never fire.
                                self13.updateWobble();
                                if (ln11 != null) {
                                    int m1 = Codec.math.angle(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    // The aim is bent by the current accumulator value.
                                    int i23 = m1 + self13.accumulator;
                                    Battle self24 = self13;
                                    ln7.configure(i23, i10, i11, false, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                self13.decrementTimer();
                                break;
                            }
                        case 5:
                            {
                                int[] is = scratch;
                                Battle self13 = self2;
                                Battle self14 = self2;
                                int i10 = self2.attackParams[0];
                                Battle self15 = self13;
                                int i11 = self13.attackParams[1];
                                Battle self16 = self13;
                                int i12 = self13.attackParams[9];
                                Battle self17 = self13;
                                int i13 = self13.attackParams[10];
                                Battle self18 = self13;
                                int i14 = self13.attackParams[11];
                                Battle self19 = self13;
                                World world;
                                Movable ln6;
                                Movable ln7 = (ln6 = (Movable)(world = self13.world)).spawn();
                                Movable ln8 = self13.getSideB();
                                int[] is1 = Codec.math.getBuffer(0);
                                ((GameUnit)ln8).applyPath(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.x + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.z + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11 = (Movable)(ln10 = self13.getHeldNode());
                                self13.updateWobble();
                                if (ln11 != null) {
                                    int m1 = Codec.math.angle(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    Battle self24 = self13;
                                    ln7.configure(m1, i10, i11, false, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.children == null ? null : self13.children[2])).setFrames(0, 2);
                                // Type 5 uses a limited count instead of decrementTimer. Its
                                // hitTable slot is type * 3 + level, so each type owns three
                                // consecutive entries.
                                Battle self22 = self13;
                                Battle self23 = self13;
                                int i21 = self13.attackParams[0];
                                Battle self24 = self22;
                                int i22 = i21 * 3 + self22.attackParams[1];
                                // The count is decremented with no lower bound here. The sequence
                                // gate above only reads the value as "empty" once it is 0 or less.
                                self22.hitTable[i22]--;
                                GameLogic a6;
                                (a6 = Application.instance).showCount(self22.hitTable[i22]);
                                break;
                            }
                    }
                }
            } else if (!self2.animating) {
                self2.issueMoveOrder();
            }
        } else {
            self2.issueMoveOrder();
        }
        Movable ln2;
        if ((ln2 = self2.getHeldNode()) != null) {
            Geometry c5 = Codec.math;
            Battle self8 = self2;
            int i5 = self2.x - ((Movable)ln2).getX();
            Battle self9 = self2;
            int q1;
            // The unit engages only a held node of category 6 within engageRange. Any other node,
            // or one out of range, stops movement.
            if ((q1 = c5.distance(i5, self2.z - ((Movable)ln2).getY())) < engageRange && ((Sprite)ln2).type == 6) {
                // A successful interaction ends the turn right away.
                if (self2.tryInteract((Movable)ln2)) {
                    Widget lq1;
                    (lq1 = (Widget)self2.getChild2(5)).isActive();
                    return;
                }
            } else {
                self2.stopMoving();
            }
        }
    }

    /**
     * Picks the looping move animation for attack type attackParams[0]. The three tables are
     * indexed in parallel, so the type must be 0 to 5. A speed boost selects fireAnimIds instead
     * of switchAnimIds.
     */
    private void issueMoveOrder() {
        Battle self = this;
        int i1 = attackParams[0];
        GameUnit ln;
        // While the attack animation is still playing, it is played again without looping, and
        // only an idle one hands over to movement. Either path resets lastDirection so the next
        // hold value fires.
        if ((ln = getSideA()).getMoveStep() == attackFrames[i1]) {
            if (((Movable)ln).isIdle()) {
                if (isSpeedBoosted()) {
                    int i2 = fireAnimIds[i1];
                    Battle self1 = this;
                    ln.playRoute(i2, true, direction8, getDuration());
                } else {
                    int i2 = switchAnimIds[i1];
                    Battle self1 = this;
                    ln.playRoute(i2, true, direction8, getDuration());
                }
            } else {
                int i2 = attackFrames[i1];
                Battle self1 = this;
                ln.playRoute(i2, false, direction8, getDuration());
            }
            lastDirection = -1;
            return;
        }
        if (isSpeedBoosted()) {
            int i2 = fireAnimIds[i1];
            Battle self1 = this;
            ln.playRoute(i2, true, direction8, getDuration());
            return;
        }
        int i2 = switchAnimIds[i1];
        Battle self1 = this;
        ln.playRoute(i2, true, direction8, getDuration());
    }

    /**
     * Boosted exactly when currentState is 1. This changes both the counter reset and the choice
     * of move animation.
     */
    public boolean isSpeedBoosted() {
        if (currentState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Rolls for the bonus effect on a shot. A roll of 5 or below succeeds and spawns the effect at
     * side A's centre. The result is passed to fire as its flag.
     */
    private boolean tryTriggerEffect() {
        GameUnit ln = getSideA();
        boolean z1 = false;
        int l1;
        // The effect is spawned before the shot itself is created by the caller.
        if ((l1 = Codec.math.random(0, 100)) <= 5) {
            z1 = true;
            Application lw = (Application)Codec.instance.getLogic();
            Movable ln1 = (Movable)ln;
            lw.spawnEffect(ln1.getCenterX(), ln1.getCenterY());
        }
        return z1;
    }

    /**
     * Stops the walk (the first walker) and clears the animating flag. Both the idle branch and
     * the out-of-range branch rely on this to let the next turn issue move orders again.
     */
    public void stopMoving() {
        Codec.instance.getLogic();
        layers[0].stop();
        animating = false;
    }



	private void applySelection()
	{
		int ST = computeTimerIndex();
		hitTable[ST] = attackParams[7];
		Application.instance.selectItem(hitTable[ST]);
		refreshDisplay2();
	}

	private void refreshDisplay2()
	{
		((Widget) (children == null ? null : children[5])).refresh();
	}

	private void steerToward(int ct)
	{
		int lookPixel = ct * Codec.angleScale;

		final GameUnit v = getSideA();
		final GameUnit w = getSideB();

		int h = v.getAngle();

		if (isAlive2())
		{
			// While the linked unit is alive, animation 20 plays when the heading is within the
			// angle tolerance of the requested direction, and 21 otherwise.
			int targetPixel = Codec.math.angleDiff(h * Codec.angleScale, lookPixel);
			if(Codec.math.inRange(targetPixel, -Codec.angleTolerance, Codec.angleTolerance))
			{
				w.playRoute(20, true, h, getDuration());
			}
			else
			{
				w.playRoute(21, true, h, getDuration());
			}
		}
		else
		{
			w.playRoute(20, true, h, getDuration());
		}

		short tick = w.getRoute()[4];
		// The frame value from the animation data is shifted into fixed point (x1024) and divided
		// by the animation duration to get the speed handed to the primary motion.
		int ci = tick << 10;
		final int cm = Codec.math.div(ci, getDuration());

		layers[0].moveDirection(ct, cm);
	}

	private void startWalking(int heading)
	{
		int current;
		// previousDirection keeps the last real heading (never -1) and is only updated on an
		// actual change; the collision slide in initialize reads it.
		if((current = layers[0].getCell()) != heading && current != -1)
		{
			lastDir = (byte) current;
		}
		currentState = 1;
		steerToward(heading);
	}

	private void faceDirection(int heading)
	{
		super.setLocked(false);
		int current;
		if((current = layers[0].getCell()) != heading && current != -1)
		{
			lastDir = (byte) current;
		}
		currentState = 9;
	}

	public final void setDirection(int newDirection)
	{
		if(direction4 != newDirection)
		{
			super.setDirection(newDirection);
		}
	}

	public final void respawn()
	{
		super.respawn();
		setSelected(false);
		super.setLocked(false);
		applySelection();
		finishFirstFrame();
		clearQueue();
		getOwner().resetView();
	}

	public final void despawn()
	{
		super.despawn();

		if(active3)
		{
			startIdle();
		}
		else if(!finished)
		{
			resetBoard();
		}
		Codec.cleanup();
	}

	private boolean isAlive2()
	{
		Movable mk;
		if((mk = getHeldNode()) != null && mk.isAlive())
		{
			return true;
		}
		return false;
	}

	private static int getSelectedItem()
	{
		int b_;
		if((b_ = Application.instance.getScore()) != -1)
		{
			return b_;
		}
		return -1;
	}

	public final void onTouch(Movable ln)
	{
		setChild2((Sprite) ln, 23);
	}

	public static void noOp()
	{
	}

	public final void onUpdate()
	{
		int flags;
		// Bit 128 of state[6] ends the whole update early, but only while state[6] is positive.
		if((flags = delays[6]) > 0)
			if((flags & 128) != 0)
				return;

		Widget component10 = (Widget) (children == null ? null : children[10]);
		Widget overlay = (Widget) (children == null ? null : children[13]);
		overlay.draw();
		component10.draw();
		Widget component1 = (Widget) (children == null ? null : children[1]);
		Widget component2 = (Widget) (children == null ? null : children[2]);
		Widget component0 = (Widget) (children == null ? null : children[0]);
		Widget component7 = (Widget) (children == null ? null : children[7]);
		Widget component8 = (Widget) (children == null ? null : children[8]);
		Widget component9 = (Widget) (children == null ? null : children[9]);
		Widget component11 = (Widget) (children == null ? null : children[11]);
		Widget component12 = (Widget) (children == null ? null : children[12]);
		Widget component14 = (Widget) (children == null ? null : children[14]);
		component0.draw();
		component2.draw();
		// While suspended, only the overlay and components 0, 2 and 10 are drawn before the state
		// refresh.
		if(suspended)
		{
			refreshState();
			return;
		}
		if(active3)
		{
			GameUnit w = getSideB();
			updateMount();
			alignMount();
			syncMount();
			w.renderAttachment();
		}

		GameUnit mk = getSideA();
		GameUnit mk2 = getSideB();
		mk2.onUpdate();
		mk.onUpdate();
		component1.draw();
		component11.draw();
		component7.draw();
		component8.draw();
		component9.draw();
		component12.draw();
		component14.draw();

		if(Codec.debugDraw)
		{
			if(hasTarget())
			{
				int[] lc = cachedPath;
				Codec.gfx.setColor(16711680);
				Movable mj = getOwner().getCamera();
				for(int s = 0; s < lc.length; s += 2)
				{
					int[] m = Codec.math.getBuffer(0);
					mj.project(lc[s], 0, lc[s + 1], m);
					int x1 = m[0];
					int y1 = m[1];
					mj.project(lc[(s + 2) % lc.length], 0, lc[(s + 3) % lc.length], m);
					int x2 = m[0];
					int y2 = m[1];
					Codec.gfx.drawLine(x1, y1, x2, y2);
				}
			}

			// Debug drawing: the polygon outline closes by wrapping its indices back to the first
			// corner, and the boxes are drawn in red, with path cells in cyan.
			if(animating)
				drawOutline(pathCells, 65535);

			drawOutline(slotX, 16711680);
			drawOutline(cache, 16711680);
			drawMarker(getBounds());
		}
		overlay.drawOverlay();
	}

	public final void setLocked(boolean z)
	{
		super.setLocked(z);
	}

	protected final void refreshBounds()
	{
		hasTarget();
		computeBaseBounds();
		adjustWalker();
		if(animating)
		{
			GameUnit mk = getSideB();
			mk.attachPath(0, pathCells, mk.getElevation(), mk.getMaxY() - mk.getMinY());
		}
	}

	private void adjustWalker()
	{
		if(!hasTarget())
		{
			if(!active3)
			{
				Codec.gfx.frameBox(1, 2, 2, 1, cache);
			}
			else
			{
				Codec.gfx.frameBox(1, 2, 2, 2, cache);
			}
			cache[0] += x;
			cache[1] += z;
			cache[2] += x;
			cache[3] += z;
			return;
		}
		computeBounds();
	}

	private void computeBaseBounds()
	{
		Codec.gfx.frameBox(1, 2, 2, 0, slotX);
		slotX[0] += x;
		slotX[1] += z;
		slotX[2] += x;
		slotX[3] += z;
	}

	public final void onLayersReady()
	{
		super.onLayersReady();
		layers[1].stop();
		// The walkers have moved the actor (Board.setPosition); the collision tests below read the
		// hitbox, so it follows the position first.
		refreshBounds();
		if(active && !Codec.paused)
		{
			if(hasTarget())
			{
				int xx0 = cachedPath[0];
				int yy0 = cachedPath[1];
				int xx1 = cachedPath[2];
				int yy1 = cachedPath[3];
				int xx2 = cachedPath[4];
				int yy2 = cachedPath[5];
				int xx3 = cachedPath[6];
				int yy3 = cachedPath[7];
				int posx = x;
				int posy = y;
				int posx1 = z;
				int posy3 = prevX;
				int posy4 = prevY;
				int posy5 = prevZ;

				Movable me = getOwner();

				int ups = costOfUnit(me.getTileAt(xx0, yy0));
				int downs = costOfUnit(me.getTileAt(xx1, yy1));
				int lefts = costOfUnit(me.getTileAt(xx2, yy2));
				int rights = costOfUnit(me.getTileAt(xx3, yy3));
				int KJ = getCounter();
				byte dwf = facingSign;

				// With both X and Z changed, the pushes and step corrections depend on which
				// corner tiles limit speed and on the sign of the counter; each corrective branch
				// then halves the counter.
				if (posx != posy3 && posx1 != posy5)
				{
					if(((KJ > 0 && (ups != 0) && (rights != 0)) || (KJ < 0 && (downs != 0) && (lefts != 0))))
					{
						// The push runs against the current counter at twice its magnitude.
						layers[1].moveDirection(dwf * Codec.pushForce, -KJ << 1);
					}
					else if(((KJ > 0 && (ups != 0)) || (KJ < 0 && (downs != 0))))
					{
						stepBackward(KJ, false);
						updateStep(1);
						setCounter(getCounter() >> 1);
					}
					else if(((KJ < 0 && (lefts != 0)) || (KJ > 0 && (rights != 0))))
					{
						stepForward(KJ, false);
						updateStep(1);
						setCounter(getCounter() >> 1);
					}
				}
				else if(((KJ > 0 && (ups != 0 || rights != 0)) || (KJ < 0 && (downs != 0 || lefts != 0))))
				{
					resetPosition(posy3, posy4, posy5);

					if(!stepForward(KJ, false))
					{
						stepBackward(KJ, false);
					}
					updateStep(1);
					setCounter(getCounter() >> 1);
				}
			}
			else
			{
				terrainCheck:
				{
					if(isAlive())
					{
						int x = this.x;
						int y = this.y;
						int z = this.z;

						int k = getOwner().getTileAt(x, z);

						// groundType 3 is left only when the tile under the unit is 0, 10 or 12,
						// each mapping to its own ground type and raising event 5; tile 8 sets
						// groundType 3 from any other ground type.
						if(groundType == 3)
						{
							switch(k)
							{
								case 0:
									groundType = 0;
									triggerEvent(5);
									break;
								case 10:
									groundType = 1;
									triggerEvent(5);
									break;
								case 12:
									groundType = 2;
									triggerEvent(5);
									break;
								default:
									break;
							}
						}
						else if(k == 8)
						{
							groundType = 3;
						}
						Codec.math.getBuffer(0);
						if(!canAttack(cache))
						{
							// area swept between the previous and the current position
							int[] swept = Codec.math.getBuffer(3);
							int curX = x;
							int curZ = z;
							int oldX = prevX;
							int oldZ = prevZ;
							if(curX > oldX)
							{
								swept[0] = oldX;
								swept[2] = curX;
							}
							else
							{
								swept[0] = curX;
								swept[2] = oldX;
							}
							if(curZ > oldZ)
							{
								swept[1] = oldZ;
								swept[3] = curZ;
							}
							else
							{
								swept[1] = curZ;
								swept[3] = oldZ;
							}
							if(!canAttack(swept))
							{
								// Neither the current hitbox nor the box swept from the previous
								// to the current position collides, so the move stands and the
								// axis-by-axis rollback below is skipped.
								break terrainCheck;
							}
						}

						int oldX = prevX;
						int oldY = prevY;
						int oldZ = prevZ;
						if(x != oldX && z != oldZ)
						{
							// A diagonal step that collides is retried one axis at a time: first
							// keep the new X with the old Z, then the old X with the new Z, and
							// only if both collide is the unit put back where it was.
							setPosition(x, oldY, oldZ);
							if(canAttack(cache))
							{
								setPosition(oldX, oldY, z);
								if(canAttack(cache))
								{
									setPosition(oldX, oldY, oldZ);
								}
							}
						}
						else if(x != oldX && z == oldZ)
						{
							int speedSide = layers[0].speed;

							if(lastDir != 6 && lastDir != 7 && lastDir != 5)
							{
								// Blocked along X only: the secondary motion slides the unit at
								// half the walking speed along Z, its direction picked by the last
								// heading kept in previousDirection; the position itself is rolled
								// back.
								layers[1].moveDirection(2, speedSide >> 1);
							}
							else
							{
								layers[1].moveDirection(6, speedSide >> 1);
							}
							setPosition(oldX, oldY, oldZ);
						}
						else if(x == oldX && z != oldZ)
						{
							int speedSide = layers[0].speed;

							if(lastDir != 4 && lastDir != 5 && lastDir != 3)
							{
								// Blocked along Z only: the same half-speed slide, along X.
								layers[1].moveDirection(0, speedSide >> 1);
							}
							else
							{
								layers[1].moveDirection(4, speedSide >> 1);
							}
							setPosition(oldX, oldY, oldZ);
						}
					}
				}

				final int[] peJ = getOwner().getCamera().getViewBounds();
				final int[] diffv = getHitbox();
				// -19870226 marks unset view bounds
				if(peJ[0] != -19870226 && !Codec.math.contains(diffv, peJ))
				{
					int px = x;
					int py = y;
					int pi = z;

					// Each coordinate is clamped so that the extents, which move with the
					// position, stay inside the view bounds; for example, with diffv[0] = posX - 8
					// and a bound of 100, posX can go no lower than 108.
					setPosition(Codec.math.clamp(px, peJ[0] + px - diffv[0], peJ[2] + px - diffv[2]), py,
							Codec.math.clamp(pi, peJ[1] + pi - diffv[1], peJ[3] + pi - diffv[3]));
				}
			}
		}

		Movable mv = getOwner();
		updateState();
		setGroundHeight(mv.getHeightAt(x, z));
		Widget mk = (Widget) (children == null ? null : children[4]);
		mk.placeAt(x, y, z);
		// After the walk, each frame: the parts follow the player and its mission ticks (onFrame;
		// Unit.placeAt, its only other caller, is never reached).
		onFrame();
	}

	/** A hit that lands on the player (Unit.collide's pair test): ln is the hitter. */
	public final void unlinkFrom(Movable ln)
	{
		Movable ln5 = ln;
		if (isAlive())
		{
			int BuF;
			if((BuF = ln5.getBonusSlot()) == 16)
			{
				// Slot 16 has no effect while the unit stands on tile 20.
				if(getTileAt(x, z) == 20)
				{
					return;
				}
			}
			// Damage is only taken when the unit is not attached and state[6] is not positive;
			// state[6] holds the invulnerability time set after each hit.
			if(!animating)
			{
				// In polygon mode, slots 7 and 16 cap the counter at counterLimit before damage is
				// applied.
				if(hasTarget() && (BuF == 7 || BuF == 16) && getCounter() > counterLimit)
				{
					setCounter(counterLimit);
				}
				if(delays[6] <= 0)
				{
					boolean rees;
					// These action states make the unit immune to the hit; it also leaves the kill
					// streak unchanged.
					switch(currentState)
					{
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 30:
						case 32:
						case 33:
							rees = true;
							break;
						default:
							rees = false;
							break;
					}

					if(!rees)
					{
						combo = 0;
						((GameLogic) Codec.instance.getLogic()).onPlayerHit();
						int speedLimit = ln5.getSpeedLimit();
						Codec.instance.playSound(23);
						// In debug mode, sound and feedback still happen, but no health is lost
						// and no invulnerability time is set.
						if(!debugMode)
						{
							onAlarm(speedLimit);
							counter += speedLimit;
							delays[6] = lockDelay;
						}

						if(BuF == 9)
						{
							// Bonus slot 9 sets state[8] to 1500 and activates component 7, which
							// in turn makes getDuration return STATE_IDLE_A.
							delays[8] = 1500;
							((Widget) (children == null ? null : children[7])).activate();
						}
						// What happens on death depends on the mode: polygon mode ends the game, a
						// mounted unit drops, a gun slot ends the game, and otherwise the unit
						// resets to spawn.
						if(hasTarget())
						{
							if(!isAlive())
							{
								stopGame();
								return;
							}
							delays[6] = lockDelay;
							return;
						}
						if(active3)
						{
							if(!isAlive())
							{
								startDrop();
								return;
							}
							ln5.onHitDelivered();
							final GameUnit h_8_ = getSideB();
							onEnabledChanged();
							delays[6] = lockDelay;
							currentState = 23;
							h_8_.playRoute(71, false, direction4);
							return;
						}
						if(hasSlotGun())
						{
							if(!isAlive())
							{
								Application.instance.pauseAnimation();
								return;
							}
							return;
						}
						if(!isAlive())
						{
							resetToSpawn();
							return;
						}
						ln5.onHitDelivered();

						if(!isHealing())
						{
							currentState = 2;
							onEnabledChanged();
							getSideA().playRoute(30, false, direction4);
							clearQueue();
						}
						return;
					}
				}
				return;
			}
		}
	}

	public final Movable getIndicator()
	{
		return (Movable) (children == null ? null : children[22]);
	}

	public final boolean isAlive()
	{
		if(enabled && getHitPoints() > 0)
		{
			return true;
		}
		return false;
	}

	private int getDuration()
	{
		if(((Widget) (children == null ? null : children[7])).isActive())
		{
			return STATE_IDLE_A;
		}
		return Codec.frameStep;
	}

	public static void stopGame()
	{
		Application.instance.pauseAnimation();
	}

	private void clearQueue()
	{
		// -19870226 is the value used here to mark a slot as unset, as in getBounds(int[]) and the
		// view-bounds check.
		delays[11] = -19870226;
		Widget kl = (Widget) (children == null ? null : children[6]);
		kl.reset();
	}

	public final void resetToSpawn()
	{
		refreshDisplay2();
		stopMoving();

		delays[6] = lockDelay;
		currentState = 3;
		onEnabledChanged();
		GameUnit base = getSideA();
		GameUnit top = getSideB();
		base.playRoute(0, false, 0);
		top.playRoute(1, false, direction4);
	}

	public final void getBounds(int[] wpy)
	{
		wpy[0] = -19870226;
		wpy[1] = -19870226;
		wpy[2] = -19870226;
		wpy[3] = -19870226;
	}

	public final Movable getPrevious()
	{
		if (!hasTarget() && !animating)
		{
			return null;
		}
		return this;
	}

	public final Movable getNext()
	{
		// A target is returned only while active, with state[6] negative, and when the action
		// state is not 6, 7 or 19 and the unit is not exiting.
		if(currentState != 19 && !isInTransit())
		{
			if(isInTransit())
				return null;
			int xm = delays[6];
			if(active && xm < 0 && currentState != 6 && currentState != 7)
				return this;
			return null;
		}
		return null;
	}

	public final int[] getOffsets()
	{
		return cache;
	}

	/** The reach of the player's attack while it plays (animating): the box processTurn leaves in pathCells. */
	public final int[] getSpan()
	{
		return pathCells;
	}

	public final Movable findTarget()
	{
		return Codec.paused ? null : this;
	}

	public final boolean canLink(Movable other)
	{
		final int kind = other.getBonusSlot();
		// Linking is only allowed for bonus slots 0, 2, 5, 7, 9, 10 and 16.
		return !(kind != 0 && kind != 2 && kind != 5 && kind != 7 && kind != 16 && kind != 9 && kind != 10);
	}

	public final void onEnter()
	{
		World w = world;
		w.insertSprite(this, 0);
		w.insertSprite(this, 3);
	}

	public final int[] getHitbox()
	{
		return cache;
	}

	public final int[] getBounds()
	{
		// This fills the shared scratch buffer in place, so the returned array is overwritten by
		// the next call.
		int[] bounds = scratchBuffer;
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = z;
		bounds[3] = pendingKey;
		return bounds;
	}





	public final void linkTo(Movable other)
	{
		short ownFlags = flags;
		if(hasTarget())
		{
			if(delays[6] <= 0 || !other.isCharacter())
			{
				int[] otherBox = other.getHitbox();
				if(other.isCharacter())
				{
					int[] segment = Codec.math.getBuffer(0);
					int[] hit = Codec.math.getBuffer(1);
					// -19870226 in hit[0] means the segment does not cross the box
					boolean touching = false;
					for(int edge = 0; edge < 3 && !touching; edge++)
					{
						// Copies corner pairs edge..edge+1 (4 ints) as one segment; edges 0-2
						// cover the first three sides of the quad, and the closing side from the
						// last corner back to the first is checked separately below.
						System.arraycopy(cachedPath, edge << 1, segment, 0, 4);
						Codec.math.intersect(segment, otherBox, hit);
						touching = hit[0] != -19870226;
					}
					if(!touching)
					{
						segment[0] = cachedPath[6];
						segment[1] = cachedPath[7];
						segment[2] = cachedPath[0];
						segment[3] = cachedPath[1];
						Codec.math.intersect(segment, otherBox, hit);
						touching = hit[0] != -19870226;
					}
					if(touching)
					{
						int speed = getCounter();
						Movable next;
						// A push only hands this actor to the other's successor when the speed
						// magnitude reaches the threshold; the asymmetric test means a speed of
						// exactly -pushSpeedThreshold does not count, while +pushSpeedThreshold
						// does.
						if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
						{
							next.attachChild(this);
						}
						// Runs on any contact with a character, regardless of speed, so the
						// other's successor is always replaced by this actor's linked one.
						other.setNext(getHeldNode());
					}
					return;
				}

				int[] segment = Codec.math.getBuffer(0);
				int[] hit = Codec.math.getBuffer(1);
				// One bit per side of the hitbox quad (corner pairs in cachedPath) that crosses the other box
				int sides = 0;
				segment[0] = cachedPath[0];
				segment[1] = cachedPath[1];
				segment[2] = cachedPath[2];
				segment[3] = cachedPath[3];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides = 4;
				}
				segment[0] = cachedPath[6];
				segment[1] = cachedPath[7];
				segment[2] = cachedPath[4];
				segment[3] = cachedPath[5];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 8;
				}
				segment[0] = cachedPath[6];
				segment[1] = cachedPath[7];
				segment[2] = cachedPath[0];
				segment[3] = cachedPath[1];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 1;
				}
				segment[0] = cachedPath[2];
				segment[1] = cachedPath[3];
				segment[2] = cachedPath[4];
				segment[3] = cachedPath[5];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 2;
				}
				if(sides != 0)
				{
					int speed = getCounter();
					Movable next;
					if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
					{
						next.attachChild(this);
					}
					// Only slows the actor when it is moving into the crossed side: side 1 with
					// positive speed or side 2 with negative speed; the speed is adjusted by half
					// its current value.
					if((sides & 1) != 0 && getCounter() > 0 || (sides & 2) != 0 && getCounter() < 0)
					{
						setCounter(getCounter() >> 1);
					}
					// Re-evaluated after adjustSpeed, so the sign of the already adjusted counter
					// decides whether to snap back to the cell and push the secondary walker
					// opposite at twice that speed.
					if((sides & 1) != 0 && getCounter() > 0 || (sides & 2) != 0 && getCounter() < 0)
					{
						moveTo(prevX, prevY, prevZ);
						layers[1].moveDirection(direction16, -getCounter() << 1);
					}
					// A crossed corner (side 1 or 2 together with side 4) tries to step backward
					// first; when that step succeeds nothing else is applied this frame.
					if((sides & 1) != 0 && (sides & 4) != 0 || (sides & 2) != 0 && (sides & 4) != 0)
					{
						if(stepBackward(getCounter(), false))
						{
							return;
						}
					}
					else if(((sides & 1) != 0 && (sides & 8) != 0 || (sides & 2) != 0 && (sides & 8) != 0)
							&& stepForward(getCounter(), false))
					{
						return;
					}
					byte dir = direction16;
					int nudge = nudgeSpeed;
					// Both sides 4 and 8 crossed means the actor is pinched; it snaps to its cell
					// and is pushed back rather than nudged sideways.
					if((sides & 4) != 0 && (sides & 8) != 0)
					{
						moveTo(prevX, prevY, prevZ);
						layers[1].moveDirection(direction16, -getCounter() << 1);
						return;
					}
					if((sides & 4) != 0)
					{
						// Headings 0-15 are grouped in four quarters, each nudged toward one of
						// directions 0, 2, 4 or 6; side 8 below uses the opposite mapping of side
						// 4.
						switch(dir)
						{
							case 0:
							case 1:
							case 2:
							case 15:
								layers[1].moveDirection(2, nudge);
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								layers[1].moveDirection(4, nudge);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								layers[1].moveDirection(6, nudge);
								break;
							case 11:
							case 12:
							case 13:
							case 14:
								layers[1].moveDirection(0, nudge);
								break;
							default:
								break;
						}
					}
					else if((sides & 8) != 0)
					{
						switch(dir)
						{
							case 0:
							case 1:
							case 2:
							case 15:
								layers[1].moveDirection(6, nudge);
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								layers[1].moveDirection(0, nudge);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								layers[1].moveDirection(2, nudge);
								break;
							case 11:
							case 12:
							case 13:
							case 14:
								layers[1].moveDirection(4, nudge);
								break;
							default:
								break;
						}
					}
				}
			}
			return;
		}
		if(!other.isAllowed(ownFlags))
		{
			if(!other.isBlockedBy() && !other.isFrozen())
			{
				if(other.isCharacter())
				{
					if(!isHealing() && delays[6] <= 0)
					{
						int gridX = this.prevX, gridY = this.prevY, gridZ = this.prevZ;
						int x = this.x, z = this.z;
						int otherX = other.getCenterX();
						int otherZ = other.getCenterZ();
						// Only resolves the overlap when the current position is no farther from
						// the other than the grid cell is, and the two bounds actually overlap.
						if(Codec.math.distance(x - otherX, z - otherZ) <= Codec.math.distance(gridX - otherX, gridZ - otherZ)
								&& Codec.math.overlaps(this.getBounds(), other.getBounds()))
						{
							// First keeps the current z with the grid x; if that still overlaps,
							// falls back to the full grid cell.
							this.moveTo(gridX, gridY, z);
							if(Codec.math.overlaps(this.getBounds(), other.getBounds()))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
					return;
				}
				if(!this.isRanged())
				{
					int gridX, gridY, gridZ, x, z;
					x = this.x;
					z = this.z;

					gridX = this.prevX;
					gridY = this.prevY;
					gridZ = this.prevZ;

					int[] hb = this.cache;
					int[] dest = other.getHitbox();

					// While the secondary walker is already moving, the axis-aligned slides below
					// are skipped and the generic axis-by-axis fallback is used.
					boolean secondaryWalkerBusy = layers[1].speed != 0;

					// Moving along z only: slide sideways so we stay lined up with the cell
					if(x == gridX && z != gridZ && !secondaryWalkerBusy)
					{
						int adj = layers[0].speed;
						if(this.lastDir != 0 && this.lastDir != 7 && this.lastDir != 1)
						{
							layers[1].moveDirection(4, adj >> 1);
						}
						else
						{
							layers[1].moveDirection(0, adj >> 1);
						}
						this.moveTo(gridX, gridY, gridZ);
						return;
					}
					// Same for movement along x only
					if(z == gridZ && x != gridX && !secondaryWalkerBusy)
					{
						int adj = layers[0].speed;
						if(this.lastDir != 6 && this.lastDir != 7 && this.lastDir != 5)
						{
							// Slides only when the other box's far z edge is no farther from posZ
							// than its near edge, i.e. this actor is in the box's upper half.
							if(dest[3] - z <= z - dest[1])
							{
								layers[1].moveDirection(2, adj >> 1);
							}
						}
						else
						{
							layers[1].moveDirection(6, adj >> 1);
						}
						this.moveTo(gridX, gridY, gridZ);
						return;
					}
					// Tries restoring z first, then x, and finally snaps fully to the grid cell if
					// both single-axis moves still collide.
					if(x != gridX && z != gridZ || secondaryWalkerBusy)
					{
						this.moveTo(x, gridY, gridZ);
						if(Codec.math.overlaps(hb, dest))
						{
							this.moveTo(gridX, gridY, z);
							if(Codec.math.overlaps(hb, dest))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
				}
			}
		}
	}

	private int scoreMove(int[] cells)
	{
		Movable board = getOwner();
		return board.getTileMask(cells);
	}

	private static int costOfUnit(int unitType)
	{
		switch(unitType)
		{
			case 1:
			case 2:
			case 15:
			case 23:
				return 16;
			default:
				return 0;
		}
	}

	private boolean canAttack(int[] mapPoint)
	{
		Movable board = getOwner();
		int curVal = board.getTileMask(mapPoint);

		if(!isSiege() && !isNaval())
		{
			if(isRanged())
			{
				// The condition is a constant false, so ranged actors can never attack here.
				if(0 != 0)
				{
					return true;
				}
				return false;
			}
			// active3 takes priority over direction and uses its own tile mask.
			if(active3)
			{
				return ((curVal & attackMaskFour) != 0);
			}
			switch(this.direction4)
			{
				case 0:
				case 3:
					return ((curVal & attackMaskOne) != 0);
				case 1:
					return ((curVal & attackMaskTwo) != 0);
				case 2:
					return ((curVal & attackMaskThree) != 0);
				default:
					return false;
			}
		}
		return ((curVal & attackMaskFive) != 0);
	}

	private boolean isHealing()
	{
		// Siege, ranged and naval states all count as healing, which blocks the character-overlap
		// correction in linkTo.
		if(isSiege() || isRanged() || isNaval())
		{
			return true;
		}
		else
		{
			return this.currentState == 32;
		}
	}

	private boolean isSiege()
	{
		return this.currentState == 26 || this.currentState == 25 || this.currentState == 27;
	}

	private boolean isRanged()
	{
		return this.currentState == 12 || this.currentState == 13;
	}

	private boolean isNaval()
	{
		return this.currentState == 15 || this.currentState == 16 || this.currentState == 17;
	}

	public final void moveTo(int x, int y, int z)
	{
		super.moveTo(x, y, z);
		refreshBounds();
	}

	public final Movable getSelected()
	{
		// Slot 16 of attachedDrawers holds the selected unit; null when no drawers are attached.
		return (Movable) (this.children == null ? null : this.children[16]);
	}

	public final void onFrame()
	{
		updateAction();

		int x = this.x, y = this.y, z = this.z;

		GameUnit world = getSideA();
		GameUnit vis = getSideB();
		vis.placeAt(x, y, z);

		int[] dest = Codec.math.getBuffer(0);
		// Frame offset 89 is used while riding, 2 otherwise, to place side A relative to side B.
		if(this.hasTarget())
			vis.applyPath(89, dest);
		else
			vis.applyPath(2, dest);

		world.placeAt(x + dest[0], y - dest[1], z);

		Movable selected;
		if((selected = this.getSelected()) != null && !this.isStunned() && isAlive())
		{
			selected.markAttacked();
		}

		// The marker is drawn shifted by markerOffsetX and markerOffsetZ from the actor.
		int renderZ = z - markerOffsetZ;

		Widget shadow = (Widget) (children == null ? null : children[15]);
		shadow.placeAt(x, y, z - Codec.shadowOffset);

		Widget layer5 = (Widget) (children == null ? null : children[5]);
		Widget layer6 = (Widget) (children == null ? null : children[6]);
		Widget layer7 = (Widget) (children == null ? null : children[7]);
		Widget layer8 = (Widget) (children == null ? null : children[8]);
		Widget layer9 = (Widget) (children == null ? null : children[9]);
		Widget layer10 = (Widget) (children == null ? null : children[10]);
		Widget layer11 = (Widget) (children == null ? null : children[11]);
		Widget layer12 = (Widget) (children == null ? null : children[12]);
		Widget layer13 = (Widget) (children == null ? null : children[13]);
		Widget layer14 = (Widget) (children == null ? null : children[14]);

		layer5.placeAt(x, y, z);
		layer6.placeAt(x, y, z);
		layer7.placeAt(x, y, z);
		layer8.placeAt(x, y, z);
		layer9.clear();
		layer10.placeAt(x, y, z);
		layer11.placeAt(x, y, z);
		layer13.placeAt(x, y, z);
		layer12.placeAt(x, y, z);
		layer14.clear();
		layer13.getTemplateRow();

		Widget frontLayer = (Widget) (children == null ? null : children[1]);
		Widget gunLayer = (Widget) (children == null ? null : children[2]);
		Widget marker = (Widget) (children == null ? null : children[0]);

		gunLayer.placeAt(x, y, z);
		marker.placeAt(x + markerOffsetX, y, renderZ);
		frontLayer.placeAt(x, y, z);
	}

	public final void onBegin()
	{
		Widget firer = (Widget) (children == null ? null : children[1]);
		firer.setFrame(5);
	}

	public final int getPathX(int index)
	{
		// pathCells stores x,z pairs interleaved, so index 2 reads elements 4 and 5.
		return pathCells[index << 1];
	}

	public final int getPathZ(int index)
	{
		return pathCells[(index << 1) + 1];
	}

	/**
	 * Resets this actor, its HUD values and the hit chart.
	 */
	public final void reset()
	{
		super.reset();
		combo = 0;

		this.getSideA().playRoute(0, true, this.direction8, this.getDuration());
		this.getSideB().playRoute(0, true, this.direction8, this.getDuration());

		this.resetBoard();
		this.delays[6] = 0;
		this.setSelected((Movable) null);
		this.setCursor(null);
		this.setOwner(null);

		Application hud = (Application) Codec.instance.getLogic();
		hud.setLevelIndex(levelIndex);
		hud.updateGauge(cellCountC);
		hud.updateCombo(combo);
		// levelIndex must be a valid index into levelThresholds.
		hud.setSize(levelProgress, levelThresholds[levelIndex]);
		applySelection();
		finishFirstFrame();
		// Clears every type-5 entry; this can empty the table and trigger endWave.
		removeUnits(5, getCount(5));
		if(this.hasTarget())
		{
			this.setChild2((Entity) null, 22);
			GameUnit clutch = this.getSideA();
			GameUnit ammo = this.getSideB();
			ammo.startWait();
			clutch.startWait();
		}
		Widget turret = (Widget) (this.children == null ? null : this.children[2]);
		turret.placeAt(0, 0);
		this.setHealth(this.getMaxHitPoints());
		this.canMoveLeft = true;
		// -1 in both components marks no cell as selected.
		attackParams[1] = -1;
		attackParams[0] = -1;

		this.selectGunIndex(gunCount);

		// Hit chart: modifier per row and column
		for(int i = 0; i < hitTable.length; i++)
		{
			// hitTable is laid out row-major with three columns; entry 4 is row 1, column 1.
			int row = i / 3;
			int column = i % 3;
			hitTable[i] = Table.getCharges(row, column);
		}
		refreshDisplay();
		this.onSpawn(99);
		Application.needsRedraw = true;
	}

	public static void clearSlots()
	{
		cellCountB = 0;
		// Only the used entries have their count cleared; their types remain until overwritten.
		for(int i = 0; i < cellCountA; ++i)
		{
			slotCounts[i][1] = 0;
		}
		cellCountA = 0;
		activeSlot = 0;
	}

	public final void onResume()
	{
		super.onResume();
		TileMap anchor = TileMap.instance;
		int x = anchor.getSavedX();
		int z = anchor.getSavedZ();
		int savedDirection = anchor.getSavedDir();

		// -19870226 is the value meaning no position was stored; the saved position is restored
		// only when both coordinates are set.
		if(x != -19870226 && z != -19870226)
		{
			this.setPosition(x, 0, z);
			this.direction4 = (byte) savedDirection;
			this.setMode(5);
		}
	}

	public static void addPoints(int amount)
	{
		// Negative amounts are clamped to zero, so the score never decreases here.
		if(amount < 0)
		{
			amount = 0;
		}
		cellCountC += amount;
		// The coins picked up are the player's money (the shop's coins), shown on the HUD's coin counter E65.
		money += amount;
		Application hud = (Application) Codec.instance.getLogic();
		hud.updateGauge(cellCountC);
		hud.setColor(money);
	}

	public final void onExit()
	{
	}

	public final int getLayer()
	{
		if(hasTarget())
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public final void fireAt(Movable target)
	{
		if(target != null)
		{
			target.release();
			Movable board = this.getOwner();
			sendMove(prevX, prevZ, direction4);
			board.refresh();
		}

		this.setChild2((Entity) target, 16);
	}

	private static void sendMove(int x, int z, int dir)
	{
		TileMap.instance.storePosition(x, z, dir);
	}

	public final boolean isCharacter()
	{
		return true;
	}

	public final boolean isHostile()
	{
		return false;
	}

	public final void spawnUnit(Movable v, int value)
	{
		Movable selected = getSelected();
		if(selected != null)
		{
			selected.notifyDefeat(v, value);
		}
		levelM++;
		// Combo is capped at 99; facing keeps the highest combo reached.
		if(++combo > 99)
		{
			combo = 99;
		}

		if(value != -1)
		{
			addProgress(v.getReward(), true);
		}

		if(combo > facing)
		{
			facing = combo;
		}
		// Restarts timer 7 at 1500 on every defeat.
		this.delays[7] = 1500;
		Application hud = (Application) Codec.instance.getLogic();
		hud.updateCombo(combo);
	}

	public final void notifyUnit(Movable selectionMark)
	{
		Movable selected;
		if((selected = this.getSelected()) != null)
		{
			selected.select(selectionMark);
		}
	}

	public final void setPath(int value)
	{
		applyPath(value);
	}

	public final void endTurn()
	{
		this.getSelected();
		this.fireAt(null);
		sendMove(this.x, this.z, this.direction4);
		GameLogic hud = Application.instance;
		if(hud.isGrounded())
		{
			Application.instance.swim();
		}
	}

	public static void addUnits(int type, int count, boolean visible)
	{
		if(count <= 0)
		{
			return;
		}
		boolean update = visible;
		// Type 5 is counted as type 1 and never triggers a HUD count refresh. Example: successive
		// totals 3 then 7 add 3, then 4.
		if(type == 5)
		{
			update = false;
			int save = activeSlot;
			activeSlot = count;
			type = 1;
			// type 5 reports a running total; only the increase is added
			if(save > 0)
			{
				// The first report (activeSlot 0) adds the full count.
				count = count - save;
			}
		}

		int i = 0;
		while(i < cellCountA)
		{
			if(slotCounts[i][0] == type)
			{
				slotCounts[i][1] += count;
				break;
			}
			i++;
		}
		// add new entry
		if(i == cellCountA)
		{
			slotCounts[cellCountA][0] = type;
			slotCounts[cellCountA][1] = count;
			cellCountA++;
		}

		rowCounts[type] = rowCounts[type] + count;
		if(update)
		{
			Codec.instance.refreshCounts();
		}
		if(TileMap.currentMode != null)
		{
			Application.instance.refreshInventory();
			refreshDisplay();
		}
	}

	private static void removeUnits(int type, int amount)
	{
		int i = 0;
		while(i < cellCountA)
		{
			if(slotCounts[i][0] != type)
			{
				i++;
				continue;
			}
			// Only the first entry of the given type is changed; an absent type leaves the table
			// untouched but still refreshes the display and may end the wave.
			slotCounts[i][1] = slotCounts[i][1] - amount;
			rowCounts[type] = rowCounts[type] - amount;
			if(rowCounts[type] < 0)
			{
				rowCounts[type] = 0;
			}
			Codec.instance.refreshCounts();

			// A depleted entry is removed by shifting later entries down, keeping entries packed
			// from index 0.
			if(slotCounts[i][1] <= 0)
			{
				slotCounts[i][1] = 0;
				// shift the following entries down by one
				int ii = i;
				while(ii < cellCountA - 1)
				{
					slotCounts[ii][0] = slotCounts[ii + 1][0];
					slotCounts[ii][1] = slotCounts[ii + 1][1];
					ii++;
				}
				cellCountA--;
				cellCountB--;
				if(cellCountB < 0)
				{
					cellCountB = 0;
				}
				Application.selectedSlot = -1;
				((Block) Application.instance.getEntity(497)).setActive(false);
			}
			break;
		}

		refreshDisplay();

		// clamp totals that exceed their entry's count
		boolean update = false;
		// rowCounts may not exceed the remaining count of its entry; clamped values trigger one
		// HUD refresh.
		for(int j = 0; j < cellCountA; j++)
		{
			int entryType = slotCounts[j][0];
			int count = slotCounts[j][1];
			if(rowCounts[entryType] > count)
			{
				rowCounts[entryType] = count;
				update = true;
			}
		}

		if(update)
		{
			Codec.instance.refreshCounts();
		}

		// An empty table ends the wave.
		if(cellCountA <= 0)
		{
			Application.instance.toggleSound();
		}
	}

	public static int getCount(int type)
	{
		int i = 0;
		while(i < cellCountA)
		{
			if(slotCounts[i][0] == type)
			{
				return slotCounts[i][1];
			}
			i++;
		}
		return 0; // not found
	}

    public static void refreshDisplay() {
        int availableMp = getCount(slotCounts[cellCountB][0]);
        Application.instance.setWeaponType(slotCounts[cellCountB][0]);
        Application.instance.setWeaponCount(availableMp);
        int index = 42;
        // Each weapon type 0..4 maps to an even index from 42 up; unknown types keep 42. The gun
        // icon then uses the pair of frames index - 29 and index - 28, so type 2 shows frames 17
        // and 18.
        switch (slotCounts[cellCountB][0]) {
            case 0:
                index = 42;
                break;
            case 1:
                index = 44;
                break;
            case 2:
                index = 46;
                break;
            case 3:
                index = 48;
                break;
            case 4:
                index = 50;
                break;
            default:
                break;
        }
        int localIndex = index;
        animator.play(localIndex - 42 + 13, false, Codec.frameStep);
        animator.firstFrame = localIndex - 42 + 13;
        animator.lastFrame = animator.firstFrame + 1;
        blockH.setText("" + slotCounts[cellCountB][1]);
    }

    public final void seekTo(int target) {
        int loopCount = 0;
        // The unit cycles through filled weapon slots until one matches target. The counter stops
        // the loop after cellCountA + 1 passes, so a missing type or cellCountA of 0 cannot spin
        // forever.
        while (slotCounts[cellCountB][0] != target) {
            if (cellCountA > 0) {
                Codec.instance.playSound(27);
                if (++cellCountB >= cellCountA) {
                    cellCountB = 0;
                }
                refreshDisplay();
            }
            loopCount++;
            if (loopCount > cellCountA) {
                break;
            }
        }
    }

    public static void ignore(int first, int second) {
    }

    public final void scaleHealth(int percent) {
        // The amount is a percentage of maxEnergy, even when health is read from the locked
        // target; maxEnergy 200 at 25 gives 50, and the total is capped at maxEnergy.
        int amount = maxEnergy * percent / 100;

        int newEnergy = Codec.math.min(getHitPoints() + amount, maxEnergy);

        // The short cast wraps any value above 32767.
        setHealth((short) newEnergy);
        updateView();
    }

    public final void onAlarm(int amount) {
        if (isIdleState()) {
            return;
        }
        // Health can go below zero here; nothing clamps it.
        int remaining = getHitPoints() - amount;

        setHealth(remaining);
        // Once not busy, the unit respawns in place when canRespawn allows it, and is otherwise
        // sent back to spawn with a sound.
        if (!isAlive()) {
            if (hasTarget()) {
                beginRound();
                Application.instance.onRespawn();
                return;
            }
            Codec.instance.playSound(43);
            resetToSpawn();
        }
    }

    public final void setHealth(int value) {
        Movable unit;
        // When a target is locked, health reads and writes go to that unit instead of this one's
        // energy, so getX, getY and setHealth must stay in step.
        if ((unit = getIndicator()) != null) {
            unit.setHitPoints(value);
        } else {
            setEnergy(value);
        }
        updateView();
    }

    /** A heal (a health pick-up, first aid): the HP bar shows it, as after every other change of health. */
    protected final void onHit(int value) {
        super.onHit(value);
        updateView();
    }

    public void updateView() {
        int x = getHitPoints(), y = getMaxHitPoints();
        ((GameLogic) Codec.instance.getLogic()).showHealth(x, y);
    }

    public int getHitPoints() {
        Movable unit;
        if ((unit = getIndicator()) != null) {
            return unit.getHitPoints();
        }
        return energy;
    }

    public int getMaxHitPoints() {
        Movable unit;
        if ((unit = getIndicator()) != null) {
            return unit.getMaxHitPoints();
        }
        return maxEnergy;
    }

    public final void selectTarget(Movable target) {
        // A null target also clears the cursor before the dispatch, which still runs with null.
        if (target == null) {
            setCursor(null);
        }
        setChild2((Entity) target, 21);
    }

    public final void beginRound() {
        Codec.instance.playSound(18);
        Movable lockedTarget = getIndicator();
        int x = this.x;
        int y = this.y;
        int z = this.z;
        // getTarget3 must be non-null here, or this throws NullPointerException.
        lockedTarget.placeAt(x, y, z, direction16);
        GameUnit sideA = getSideA();
        GameUnit sideB = getSideB();
        sideB.applyPath(91, offsets);
        int startX = offsets[0] + x;
        int startZ = offsets[1] + z;
        // Both sides are released only after the offsets are read from sideB, because the start
        // position depends on them.
        sideB.release();
        sideA.release();
        moveTo(startX, y, startZ);
        refreshBounds();
        setChild2((Entity) null, 22);
        prepare();
        // retry at the remaining offsets while scoreMove does not report 1
        for (int i = 0; i < 4 && scoreMove(cache) != 1; i++) {
            moveTo(offsets[i << 1] + x, y, offsets[(i << 1) + 1] + z);
            prepare();
        }
        resetBoard();
        layers[0].speed = 0;
        layers[0].acceleration = 0;
        layers[0].setLimits(Integer.MIN_VALUE, Integer.MAX_VALUE);
        ((Widget) (children == null ? null : children[2])).reset();
        int spawn = getStepDelay();
        // spawnPoints holds x,y pairs, and getStepDelay must return an index below half its
        // length.
        selectWeapon(gunList[spawn << 1], gunList[(spawn << 1) + 1]);
        issueMoveOrder();
        TileMap map = (TileMap) getOwner();
        map.getCamera().refreshLimits();
        updateView();
        // The weapon display is refreshed last, after position and view are settled.
        selectGunIndex(gunCount);
    }

    // Reads the steering controls and updates the drive motion.
    private void handleInput() {
        // A tap on E477, shown while the vehicle is the piece offered (slot 21, kept while it is
        // driven), leaves it; onStart has just set initialMode to 0, so the limit check passes.
        if (blockA != null && blockA.isActive() && initialMode <= 3) {
            beginRound();
            return;
        }
        int speed = layers[0].speed;
        if (((Movable) Application.instance.getEntity(227)).isHeld()) {
            // At a quarter of topSpeed or more in either direction, a turn control turns the unit
            // and skips the drive update for this tick. Below that it falls through, and nothing
            // else runs for it.
            if (speed >= comboCount >> 2 || speed <= -comboCount >> 2) {
                stepForward(speed, true);
                return;
            }
        } else if (((Movable) Application.instance.getEntity(223)).isHeld()) {
            if (speed >= comboCount >> 2 || speed <= -comboCount >> 2) {
                Codec.instance.playSound(13);
                stepBackward(speed, true);
                return;
            }
        } else {
            if (((Movable) Application.instance.getEntity(228)).isHeld()) {
                if (speed < 0) {
                    Codec.instance.playSound(13);
                } else if (speed < dropCount) {
                    Codec.instance.playSound(29);
                }
                if (speed >= comboCount >> 2) {
                    stepForward(speed, true);
                }
                layers[0].acceleration = comboCount;
                return;
            }
            if (((Movable) Application.instance.getEntity(230)).isHeld()) {
                if (speed < 0) {
                    Codec.instance.playSound(13);
                } else if (speed < dropCount) {
                    Codec.instance.playSound(29);
                }
                if (speed >= comboCount >> 2) {
                    Codec.instance.playSound(13);
                    stepBackward(speed, true);
                }
                layers[0].acceleration = comboCount;
                return;
            }
            if (((Movable) Application.instance.getEntity(224)).isHeld()) {
                // These reverse-turn controls act only while moving forward. At zero or negative
                // speed they fall through without a return and leave targetSpeed unchanged.
                if (speed > 0) {
                    pending = false;
                    // This inner condition can never hold, since speed > 0 here, so no turn
                    // happens on this path.
                    if (speed <= -comboCount >> 2) {
                        Codec.instance.playSound(13);
                        stepBackward(speed, true);
                    }
                    layers[0].acceleration = -comboCount;
                    return;
                }
            } else if (((Movable) Application.instance.getEntity(226)).isHeld()) {
                if (speed > 0) {
                    pending = false;
                    if (speed <= -comboCount >> 2) {
                        stepForward(speed, true);
                    }
                    layers[0].acceleration = -comboCount;
                    return;
                }
            } else {
                if (((Movable) Application.instance.getEntity(229)).isHeld()) {
                    if (speed < 0) {
                        Codec.instance.playSound(13);
                    } else if (speed < dropCount) {
                        Codec.instance.playSound(29);
                    }
                    layers[0].acceleration = comboCount;
                    return;
                }
                if (((Movable) Application.instance.getEntity(225)).isHeld()) {
                    if (speed > 0) {
                        Codec.instance.playSound(13);
                        pending = false;
                        layers[0].acceleration = -comboCount;
                        return;
                    }
                    // Reverse starts only after the control was released once: the first press
                    // from standstill brakes to a full stop, and a later press drives backward.
                    if (!pending) {
                        layers[0].acceleration = 0;
                        layers[0].speed = 0;
                        return;
                    }
                    layers[0].acceleration = -comboCount;
                    if (speed > -dropCount) {
                        Codec.instance.playSound(29);
                    }
                } else {
                    // With no control pressed the unit coasts toward zero, and the turn counters
                    // are cleared so the next turn starts from a fresh accumulator.
                    spawnCounter = 0;
                    pending = true;
                    accumulator2 = 0;
                    layers[0].acceleration = 0;
                }
            }
        }
    }

    // Turns one heading step (of 16) and backs off when the turned outline hits a tile.
    private boolean stepForward(int delta, boolean allow) {
        boolean stepped = false;
        int dir = direction16;

        // The heading changes only once the accumulator reaches maxAccumulator or when allow is
        // false; until then each call only builds up the accumulator and returns false.
        if (accumulator2 < maxAccumulator && allow) {
            // The increment grows with speed: with dropCount 50 the divisor is 5, so delta 25 adds
            // 1 + 5 = 6 per call. dropCount below 10 makes the divisor zero and throws
            // ArithmeticException.
            accumulator2 += 1 + Codec.math.abs(delta / (dropCount / 10));
        } else {
            // The turn sound plays only on every third actual turn, since spawnCounter is cleared
            // after reaching 3.
            spawnCounter++;
            if (spawnCounter > 2) {
                spawnCounter = 0;
                Codec.instance.playSound(13);
            }
            stepped = true;
            accumulator2 = 0;

            // A positive delta turns the heading down one step with wrap, so 0 becomes 15;
            // otherwise it turns up one step, so 15 becomes 0.
            if (delta > 0) {
                if (--dir < 0) {
                    dir = 16 - 1;
                }
                // The heading is kept in a byte and must stay in 0..15, because the switches below
                // cover only those values.
                direction16 = (byte) dir;
                GameUnit right;
                (right = getSideB()).playRoute(131, true, dir);
                // computeBounds must run after each heading change, because the tileAt probes
                // below read cachedPath and would otherwise test the outline at the old heading.
                computeBounds();

                int tile1 = getOwner().tileAt(cachedPath[0], cachedPath[1]);
                int tile2 = getOwner().tileAt(cachedPath[4], cachedPath[5]);

                // If the front point at cachedPath[0..1] lands on a non-zero tile, the turn is
                // undone by stepping the heading back one step, so cellX ends where it started and
                // the result is false.
                if (tile1 != 0) {
                    stepped = false;
                    int dir2 = (direction16 + 1) % 16;
                    direction16 = (byte) dir2;
                    right.playRoute(131, true, dir2);
                    computeBounds();

                    // After undoing the turn, only the four headings 0, 4, 8 and 12 get a push
                    // through motions[1], and only when both offset probe points are clear. Every
                    // other heading snaps back to the last position instead.
                    switch (dir2) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(cachedPath[0] + currentRange, cachedPath[1]) == 0)
                                && (getOwner().tileAt(cachedPath[2] + currentRange,
                                    cachedPath[3]) == 0)) {
                                layers[1].moveDirection(0, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(cachedPath[0], cachedPath[1] + currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[2],
                                    cachedPath[3] + currentRange) == 0)) {
                                layers[1].moveDirection(2, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(cachedPath[0], cachedPath[1] - currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[2], cachedPath[3] - currentRange) == 0)) {
                                layers[1].moveDirection(6, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(cachedPath[0] - currentRange, cachedPath[1]) == 0)
                                && (getOwner().tileAt(cachedPath[2] - currentRange,
                                    cachedPath[3]) == 0)) {
                                layers[1].moveDirection(4, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir2 = (direction16 + 1) % 16;
                    direction16 = (byte) dir2;

                    switch (dir2) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            layers[1].moveDirection(0, pierceChance);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            layers[1].moveDirection(2, pierceChance);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            layers[1].moveDirection(4, pierceChance);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(6, pierceChance);
                            break;
                        default:
                            break;
                    }
                    right.playRoute(131, true, dir2);
                    computeBounds();
                }
            } else {
                GameUnit side = getSideB();
                int dir2 = (direction16 + 1) % 16;
                direction16 = (byte) dir2;
                side.playRoute(131, true, dir2);
                computeBounds();

                int tile1 = getOwner().tileAt(cachedPath[2], cachedPath[3]);
                int tile2 = getOwner().tileAt(cachedPath[6], cachedPath[7]);

                if (tile1 != 0) {
                    stepped = false;
                    if (--dir2 < 0) {
                        dir2 = 16 - 1;
                    }
                    direction16 = (byte) dir2;
                    side.playRoute(131, true, dir2);
                    computeBounds();

                    switch (dir2) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(cachedPath[0] + currentRange, cachedPath[1]) == 0)
                                && (getOwner().tileAt(cachedPath[2] + currentRange,
                                    cachedPath[3]) == 0)) {
                                layers[1].moveDirection(0, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(cachedPath[0], cachedPath[1] + currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[2],
                                    cachedPath[3] + currentRange) == 0)) {
                                layers[1].moveDirection(2, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(cachedPath[0], cachedPath[1] - currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[2], cachedPath[3] - currentRange) == 0)) {
                                layers[1].moveDirection(6, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(cachedPath[0] - currentRange, cachedPath[1]) == 0)
                                && (getOwner().tileAt(cachedPath[2] - currentRange,
                                    cachedPath[3]) == 0)) {
                                layers[1].moveDirection(4, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    if (--dir2 < 0) {
                        dir2 = 16 - 1;
                    }
                    direction16 = (byte) dir2;

                    switch (dir2) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            layers[1].moveDirection(6, pierceChance);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            layers[1].moveDirection(0, pierceChance);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            layers[1].moveDirection(2, pierceChance);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(4, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, dir2);
                    computeBounds();
                }
            }
        }
        return stepped;
    }

    // Mirror of stepForward for the rear outline points.
    private boolean stepBackward(int delta, boolean allow) {
        boolean stepped = false;
        int dir = direction16;
        // This mirrors stepForward with the accumulator running toward -maxAccumulator; the same
        // divisor rule applies, and dropCount below 10 throws.
        if (accumulator2 > -maxAccumulator && allow) {
            accumulator2 -= 1 + Codec.math.abs(delta / (dropCount / 10));
        } else {
            spawnCounter++;
            if (spawnCounter > 2) {
                spawnCounter = 0;
                Codec.instance.playSound(13);
            }
            stepped = true;
            accumulator2 = 0;

            // A positive delta turns the heading up here, the opposite of stepForward, and the
            // rear points cachedPath[6..7] and [2..3] are tested first.
            if (delta > 0) {
                GameUnit side = getSideB();
                int dir2 = (direction16 + 1) % 16;
                direction16 = (byte) dir2;
                side.playRoute(131, true, dir2);
                computeBounds();

                int tile1 = getOwner().tileAt(cachedPath[6], cachedPath[7]);
                int tile2 = getOwner().tileAt(cachedPath[2], cachedPath[3]);
                // These two probes discard their results and have no effect on the outcome unless
                // tileAt has side effects.
                getOwner().tileAt(cachedPath[0], cachedPath[1]);
                getOwner().tileAt(cachedPath[4], cachedPath[5]);

                if (tile1 != 0) {
                    stepped = false;
                    int dir3 = direction16;
                    if (--dir3 < 0) {
                        dir3 = 16 - 1;
                    }
                    direction16 = (byte) dir3;
                    side.playRoute(131, true, dir3);
                    computeBounds();

                    // The rear push directions are the reverse of the front ones: heading 4 pushes
                    // 4 here where stepForward pushes 0, and so on around the four axes.
                    switch (dir3) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(cachedPath[6] - currentRange, cachedPath[7]) == 0)
                                && (getOwner().tileAt(cachedPath[4] - currentRange,
                                    cachedPath[5]) == 0)) {
                                layers[1].moveDirection(4, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(cachedPath[6], cachedPath[7] - currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[4],
                                    cachedPath[5] - currentRange) == 0)) {
                                layers[1].moveDirection(6, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(cachedPath[6], cachedPath[7] + currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[4],
                                    cachedPath[5] + currentRange) == 0)) {
                                layers[1].moveDirection(2, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(cachedPath[6] + currentRange, cachedPath[7]) == 0)
                                && (getOwner().tileAt(cachedPath[4] + currentRange,
                                    cachedPath[5]) == 0)) {
                                layers[1].moveDirection(0, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir3 = direction16;
                    if (--dir3 < 0) {
                        dir3 = 16 - 1;
                    }
                    direction16 = (byte) dir3;

                    switch (dir3) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            layers[1].moveDirection(2, pierceChance);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            layers[1].moveDirection(4, pierceChance);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            layers[1].moveDirection(6, pierceChance);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(0, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, dir3);
                    computeBounds();
                }
            } else {
                GameUnit side = getSideB();
                if (--dir < 0) {
                    dir = 16 - 1;
                }
                direction16 = (byte) dir;
                side.playRoute(131, true, dir);
                computeBounds();

                int tile1 = getOwner().tileAt(cachedPath[4], cachedPath[5]);
                int tile2 = getOwner().tileAt(cachedPath[0], cachedPath[1]);
                if (tile1 != 0) {
                    stepped = false;
                    int dir2 = (direction16 + 1) % 16;
                    direction16 = (byte) dir2;
                    side.playRoute(131, true, dir2);
                    computeBounds();

                    switch (dir2) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(cachedPath[6] - currentRange, cachedPath[7]) == 0)
                                && (getOwner().tileAt(cachedPath[4] - currentRange,
                                    cachedPath[5]) == 0)) {
                                layers[1].moveDirection(4, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(cachedPath[6], cachedPath[7] - currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[4],
                                    cachedPath[5] - currentRange) == 0)) {
                                layers[1].moveDirection(6, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(cachedPath[6], cachedPath[7] + currentRange) == 0)
                                && (getOwner().tileAt(cachedPath[4],
                                    cachedPath[5] + currentRange) == 0)) {
                                layers[1].moveDirection(2, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(cachedPath[6] + currentRange, cachedPath[7]) == 0)
                                && (getOwner().tileAt(cachedPath[4] + currentRange,
                                    cachedPath[5]) == 0)) {
                                layers[1].moveDirection(0, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir2 = (direction16 + 1) % 16;
                    direction16 = (byte) dir2;

                    switch (dir2) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            layers[1].moveDirection(4, pierceChance);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            layers[1].moveDirection(6, pierceChance);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            layers[1].moveDirection(0, pierceChance);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(2, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, dir2);
                    computeBounds();
                }
            }
        }
        return stepped;
    }



    private void computeBounds() {
        GameUnit sideB = this.getSideB();
        byte state = this.direction16;
        sideB.applyPath(88, this.cachedPath);
        int originX = this.x;
        int originY = this.y;
        // Starting from the extreme int values means an empty point array leaves MAX/MIN here, and
        // the plus-one and minus-one below then wrap around.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        // States 5 to 11 reverse the point order (point 0 with 3, point 1 with 2), so later
        // readers see the corners in the winding they expect for those states.
        if (state >= 5 && state <= 11) {
            // XOR-swap point 0 with point 3 and point 1 with point 2
            this.cachedPath[0] = this.cachedPath[0] ^ this.cachedPath[6];
            // The three XOR steps exchange two ints in place without a temporary; this step and
            // the next must stay in this order or both values are lost.
            this.cachedPath[6] = this.cachedPath[6] ^ this.cachedPath[0];
            this.cachedPath[0] ^= this.cachedPath[6];
            this.cachedPath[1] = this.cachedPath[1] ^ this.cachedPath[7];
            this.cachedPath[7] = this.cachedPath[7] ^ this.cachedPath[1];
            this.cachedPath[1] ^= this.cachedPath[7];
            this.cachedPath[2] = this.cachedPath[2] ^ this.cachedPath[4];
            this.cachedPath[4] = this.cachedPath[4] ^ this.cachedPath[2];
            this.cachedPath[2] ^= this.cachedPath[4];
            this.cachedPath[3] = this.cachedPath[3] ^ this.cachedPath[5];
            this.cachedPath[5] = this.cachedPath[5] ^ this.cachedPath[3];
            this.cachedPath[3] ^= this.cachedPath[5];
        }

        // Points are stored as x,y pairs, so the loop runs over half the array length; with the
        // 8-entry buffer that is four points.
        for (int i = 0; i < this.cachedPath.length >> 1; ++i) {
            // The offsets from fillPoints are made absolute here, and boundsPoints keeps the
            // absolute values afterwards.
            this.cachedPath[i << 1] += originX;
            this.cachedPath[(i << 1) + 1] += originY;
            if (this.cachedPath[i << 1] < minX) {
                minX = this.cachedPath[i << 1];
            }

            if (this.cachedPath[i << 1] > maxX) {
                maxX = this.cachedPath[i << 1];
            }

            if (this.cachedPath[(i << 1) + 1] < minY) {
                minY = this.cachedPath[(i << 1) + 1];
            }

            if (this.cachedPath[(i << 1) + 1] > maxY) {
                maxY = this.cachedPath[(i << 1) + 1];
            }
        }

        // The box is widened by one unit on every side; for points spanning x 10..20 the stored
        // bounds are 9 and 21.
        this.slotX[0] = minX - 1;
        this.slotX[1] = minY - 1;
        this.slotX[2] = maxX + 1;
        this.slotX[3] = maxY + 1;
    }

    private void setCounter(int value) {
        this.layers[0].speed = value;
    }

    public final int getCounter() {
        return this.layers[0].speed;
    }

    public final int getBonusSlot() {
        if (animating) {
            return 11;
        }
        return -1;
    }

    public final int getSpeedLimit() {
        int limit = 100;
        if (this.animating) {
            limit = 20;
        }

        return limit;
    }

    public final int[] getActiveBounds() {
        if (!this.hasTarget()) {
            // With no target, pathCosts stands in for the computed bounds.
            return this.cache;
        }
        return this.slotX;
    }

    public final void onIdle() {
    }

    public final int getCurrentFrame() {
        return this.layers[0].getCell();
    }

    private void updateStep(int value) {
        int count;
        // Below alarmThreshold nothing fires; the value argument is ignored.
        if ((count = this.getCounter()) < alarmThreshold) {
            return;
        }

        // 1 + x - 1 is just count / (gunCapacity / 4); with gunCapacity 40 and a counter of 25
        // this passes 2. A gunCapacity below 4 makes the divisor zero and throws.
        this.onAlarm(1 + count / (gunCapacity >> 2) - 1);
    }

    public final int getStateCode() {
        return this.direction16;
    }

    public final void applyLayout(Movable movable) {
        this.resetPosition(this.prevX, this.prevY, this.prevZ);
    }

    private void startIdle() {
        this.clearQueue();
        this.currentState = 10;
        this.superSetPaused(false);
        this.getSideA().playRoute(0, false, this.direction8);
        this.getSideB().playRoute(59, true, this.direction8);
    }

    private void startSwitch(int dir) {
        this.currentState = 11;
        int current;
        // lastDir remembers the previous frame only when it really changes and the track had a
        // frame; -1 means none.
        if ((current = this.layers[0].getCell()) != dir && current != -1) {
            this.lastDir = (byte) current;
        }

        this.setCellY(dir);
        GameUnit sideB;
        (sideB = this.getSideB()).playRoute(60, true, dir, this.getDuration());
        // The frame length is shifted left by 10 (times 1024) before dividing by the duration,
        // which keeps a fixed-point fraction in the playback rate.
        int frameTime = sideB.getRoute()[4] << 10;
        current = Codec.math.div(frameTime, this.getDuration());
        this.layers[0].moveDirection(dir, current);
    }

    private void startFire(int dir) {
        Codec.instance.playSound(21);
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.currentState = 16;
        sideA.playRoute(0, false, this.direction8);
        sideB.playRoute(65, false, this.direction8);
        int frameTime = sideB.getRoute()[4] << 10;
        int duration = Codec.math.div(frameTime, this.getDuration());
        this.layers[0].moveDirection(dir, duration);
    }

    public final void setActive(boolean active) {
        this.active3 = active;
    }

    private void startReload() {
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.currentState = 22;
        sideA.playRoute(0, false, this.direction8);
        if (this.holdAvailable) {
            sideB.playRoute(70, true, this.direction8);
        } else {
            sideB.playRoute(59, true, this.direction8);
        }

        ((Widget) (this.children == null ? null : this.children[8])).restart();
    }

    public final void startDrop() {
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.clearQueue();
        this.currentState = 24;
        sideA.playRoute(0, false, this.direction8);
        sideB.playRoute(72, false, this.direction8);
    }

    public final void linkMovable(Movable target) {
        Movable next;
        if ((next = this.getNext()) != null && target != null && next.canLink(target) && Codec.math.intersects(next.getAttackBounds(), target.getActiveBounds())) {
            next.bindTarget(target);
        }
    }

    public final boolean isTargeting() {
        if (this.hasTarget()) {
            return true;
        }

        return false;
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 0:
                // A pending aim finishes its turn first, and the board is then reset in either
                // case.
                if (finished) {
                    finished = false;
                    processTurn();
                }
                resetBoard();
                break;
            case 28:
                finished = true;
                this.startAim();
                break;
            case 29:
                this.startWeaponSwitch(0);
                break;
        }
    }

    private void startAim() {
        this.superSetPaused(false);
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        sideB.playRoute(22, true, this.direction8, this.getDuration());
        sideA.playRoute(32, true, this.direction8, this.getDuration());
        this.clearQueue();
        this.currentState = 28;
    }

    private void startWeaponSwitch(int dir) {
        this.superSetPaused(false);
        int current;
        if ((current = this.layers[0].getCell()) != dir && current != -1) {
            this.lastDir = (byte) current;
        }

        this.currentState = 29;
        this.steerToward(dir);
        this.setCellY(dir);
        GameUnit sideA = this.getSideA();
        sideA.playRoute(33, true, this.direction8, this.getDuration());
    }

    public final boolean hasSlotGun() {
        Movable sprite;
        if ((sprite = this.getAltSprite()) != null) {
            return true;
        }

        return false;
    }

    public final void assignGun(int gun, Movable movable) {
        Codec.instance.playSound(14);
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.stopMoving();
        this.refreshDisplay2();
        this.clearQueue();
        this.currentState = 30;
        this.delays[15] = gun;
        this.bindTo(movable);
        sideA.playRoute(0, false, this.direction8);
        sideB.playRoute(73, false, this.direction8);
    }

    private void bindTo(Movable movable) {
        this.setChild2((Sprite) movable, 24);
    }

    private Movable getAltSprite() {
        return (Movable) (this.children == null ? null : this.children[24]);
    }

    public final void selectAmmo(int slot, int amount) {
        seekTo(slot);
        this.addProgress(amount, false);
        Application.instance.updateSlot(slot, amount);
    }

    final boolean isBlockedState() {
        return this.hardDropEnabled;
    }

    public final boolean isHeldState() {
        return this.ghostVisible;
    }

    public final void setGhostVisible(boolean visible) {
        this.ghostVisible = visible;
    }

    public final void onLeave() {
        this.allocateChildren(25);
        // Delays 0 to 15 are used (events, hit recovery, breath, bonus, combo).
        this.allocateDelays(16);
        this.bindChildren();
        super.onLeave();
        this.setLevel(1);
        TileMap owner = (TileMap) this.getOwner();
        this.setCellY(0);
        this.angle = (short) 5;
        // Child widgets are created and then stored under fixed slot numbers; the other methods
        // read slots 8, 23 and 24 by those same numbers.
        Widget widget = (Widget) owner.create(3);
        widget.initBackground();
        this.setChild2((Sprite) widget, 4);
        owner.insertSprite((Sprite) widget, 0);
        Movable firstChild = (Movable) owner.create(4);
        Movable secondChild = (Movable) owner.create(4);
        firstChild.initialize();
        secondChild.initialize();
        this.setChild2((Sprite) firstChild, 17);
        this.setChild2((Sprite) secondChild, 18);
        widget = (Widget) owner.create(3);
        widget.initGauge();
        this.setChild2((Sprite) widget, 5);
        widget = (Widget) owner.create(3);
        widget.initMeter();
        this.setChild2((Sprite) widget, 6);
        widget = (Widget) owner.create(3);
        widget.initLabel();
        this.setChild2((Sprite) widget, 15);
        widget = (Widget) owner.create(3);
        widget.initIcon();
        this.setChild2((Sprite) widget, 7);
        widget = (Widget) owner.create(3);
        widget.initTimer();
        this.setChild2((Sprite) widget, 8);
        widget = (Widget) owner.create(3);
        widget.initCounter();
        this.setChild2((Sprite) widget, 9);
        widget = (Widget) owner.create(3);
        widget.initBadge();
        this.setChild2((Sprite) widget, 10);
        widget = (Widget) owner.create(3);
        widget.initMarker();
        this.setChild2((Sprite) widget, 11);
        widget = (Widget) owner.create(3);
        widget.initBanner();
        this.setChild2((Sprite) widget, 13);
        widget = (Widget) owner.create(3);
        widget.initIndicator();
        this.setChild2((Sprite) widget, 12);
        widget = (Widget) owner.create(3);
        widget.initFrame();
        this.setChild2((Sprite) widget, 14);
        levelThresholds = new int[20];

        // Thresholds go up by 80 for each level: index 0 is 160 and index 19 is 1680.
        for (int i = 0; i < levelThresholds.length; ++i) {
            levelThresholds[i] = 80 * (i + 2);
        }

        this.setPriority(16);
        this.blockB = (Block) Application.instance.getEntity(476);
        this.blockC = (Block) Application.instance.getEntity(521);
        this.blockD = (Block) Application.instance.getEntity(522);
        this.blockA = (Block) Application.instance.getEntity(477);
        this.blockA.setDirty(false);
        this.blockF = (Block) Application.instance.getEntity(512);
        this.blockE = (Block) Application.instance.getEntity(513);
        this.blockE.setVisible(false);
        animator = (Block) Application.instance.getEntity(475);
        blockH = (Block) Application.instance.getEntity(97);

        // The first row with a positive second count becomes the selected index; if there is none,
        // both values stay as they were.
        for (int i = 0; i < slotCounts.length; ++i) {
            if (slotCounts[i][1] > 0) {
                Application.selectedSlot = i;
                Battle.cellCountB = i;
                break;
            }
        }

        handSprite = (Block) Application.instance.getEntity(478);
        this.blockJ = (Block) Application.instance.getEntity(219);
        this.blockJ.setVisible(false);
        this.blockK = (Block) Application.instance.getEntity(474);
        this.blockK.setVisible(false);
        this.attackParams = new int[13];
        this.hitTable = new int[19];
        // gunList begins as a copy of cellCoords, so changes to it do not touch the shared static
        // array.
        this.gunList = new int[Battle.cellCoords.length];
        // It must come before resetGuns, which reads and writes gunList.
        System.arraycopy(Battle.cellCoords, 0, this.gunList, 0, Battle.cellCoords.length);
        this.cache = new int[4];
        this.pathCells = new int[16];
        this.cachedPath = new int[8];
        this.offsets = new int[8];
        this.scratchBuffer = new int[4];
        this.direction4 = (byte) 0;
        this.resetGuns();
    }

    public final void addGun(int type, int level) {
        for (int i = 0; i < gunCount; ++i) {
            // gunList holds pairs: entry 2i is the type, entry 2i+1 the level. A type/level pair
            // already present is rejected.
            if (this.gunList[i << 1] == type && this.gunList[(i << 1) + 1] == level) {
                Codec.instance.debugPrint(new StringBuffer().append("Add gun:the gun already exist! ").append(type).toString());
                return;
            }
        }

        // Capacity is half the array length, because every gun takes two entries.
        if (gunCount >= this.gunList.length >> 1) {
            Codec.instance.debugPrint("Add gun fail:out of bounds!");
            return;
        }

        this.gunList[gunCount << 1] = type;
        this.gunList[(gunCount << 1) + 1] = level;
        ++gunCount;
        int current = this.getStepDelay();
        // If the currently selected pair is the empty marker -1, the first gun in the list becomes
        // the position.
        if (this.gunList[current << 1] == -1) {
            this.selectWeapon(this.gunList[0], this.gunList[1]);
        }
    }

    public final void removeGun(int type, int level) {
        int current = this.getStepDelay();

        for (int i = 0; i < gunCount; ++i) {
            // Only a pair with level 0 matches; the level argument is not compared.
            if (this.gunList[i << 1] == type && this.gunList[(i << 1) + 1] == 0) {
                // When the removed type is the selected one, the selection goes back to index 0
                // after the list shifts down.
                if (this.gunList[current << 1] == type) {
                    // Later pairs are moved down one slot; the last pair stays duplicated beyond
                    // gunCount, which is harmless since reads stop at gunCount.
                    for (int j = i; j < gunCount - 1; ++j) {
                        this.gunList[j << 1] = this.gunList[j + 1 << 1];
                        this.gunList[(j << 1) + 1] = this.gunList[(j + 1 << 1) + 1];
                    }

                    this.attackParams[12] = 0;
                    this.selectWeapon(this.gunList[0], this.gunList[1]);
                } else {
                    for (int j = i; j < gunCount - 1; ++j) {
                        this.gunList[j << 1] = this.gunList[j + 1 << 1];
                        this.gunList[(j << 1) + 1] = this.gunList[(j + 1 << 1) + 1];
                    }
                }

                --gunCount;
                return;
            }
        }
    }

    public final void clearGuns() {
        this.attackParams[12] = 0;
        int current = this.getStepDelay();
        // The marker is written at index current, not current*2, unlike the pair indexing used in
        // addGun.
        this.gunList[current] = -1;
        gunCount = 0;
    }

    public final void resetGuns() {
        int current = this.getStepDelay();
        this.gunList[current] = -1;
        gunCount = 0;

        // slotOrder is read until its first -1, which ends the list.
        for (int i = 0; i < Application.equippedSlots.length; ++i) {
            short slot;
            if ((slot = Application.equippedSlots[i]) == -1) {
                break;
            }

            // Each slot number picks a type/level pair out of cellCoords.
            this.addGun(cellCoords[slot << 1], cellCoords[(slot << 1) + 1]);
        }

        if (TileMap.currentMode != null) {
            this.selectGunIndex(gunCount);
        }
    }

    private void selectGunIndex(int count) {
        if (this.hasTarget()) {
            return;
        }

        // Without a stored currentIndex the last added gun is chosen; with gunCount 0 this becomes
        // -1 and the array read below fails.
        int index = count - 1;
        if (currentIndex != -1) {
            // The selection is the position of currentIndex in slotOrder. If it is absent, index
            // stays at count - 1.
            for (int i = 0; i < Application.equippedSlots.length; ++i) {
                short slot;
                if ((slot = Application.equippedSlots[i]) == currentIndex) {
                    index = i;
                    break;
                }

                if (slot == -1) {
                    break;
                }
            }
        }

        this.selectWeapon(this.gunList[index << 1], this.gunList[(index << 1) + 1]);
        this.attackParams[12] = index;
    }

    public final int getSlotIndex() {
        return this.delays[11];
    }

    public final void setSlotIndex(int index) {
        this.delays[11] = index;
    }

    public final void refillAllGuns() {
        this.clearGuns();

        // Types 0..5 each get levels 0..2, so 18 pairs; this fits only if gunList has at least 36
        // entries, which the 36-entry cellCoords gives.
        for (int type = 0; type <= 5; ++type) {
            this.addGun(type, 0);
            this.addGun(type, 1);
            this.addGun(type, 2);
        }
    }

    private void updateFire() {
        Movable selected = this.getSelected();
        if (!this.isBusy()) {
            return;
        }
        switch (this.currentState) {
            case 36:
                if (this.finished) {
                    this.startAim();
                    break;
                }
                this.resetBoard();
                this.getSideA().playRoute(switchAnimIds[this.attackParams[0]], true, this.direction8, this.getDuration());
                break;
            case 37:
                if (selected != null) {
                    selected.detach();
                }
                this.getSideA().playRoute(switchAnimIds[this.attackParams[0]], true, this.direction8, this.getDuration());
                this.resetBoard();
        }

        TileMap.instance.refresh();
    }

    public final void requestSwitch() {
        // States 39 and 36 are already handling a switch, so the request is only flagged in dirty
        // for later.
        if (this.currentState != 39 && this.currentState != 36) {
            if (this.hasTarget()) {
                this.beginRound();
            }

            if (this.isBusy()) {
                return;
            }

            this.modified = false;
            // stateValues[14] looks like a countdown that updateIdle waits on until it reaches
            // zero or below.
            this.delays[14] = 1000;
            this.clearQueue();
            if (this.hasTarget() || this.active3) {
                TileMap scene;
                (scene = (TileMap) this.getOwner()).deactivateAll();
                scene.activateAll();
                this.currentState = 38;
                return;
            }

            this.getSideA().playRoute(switchAnimIds[this.attackParams[0]], true, this.direction8, this.getDuration());
            this.getSideB().playRoute(22, true, this.direction8, this.getDuration());
            TileMap scene;
            (scene = (TileMap) this.getOwner()).deactivateAll();
            scene.activateAll();
            this.currentState = 38;
            return;
        }

        this.modified = true;
    }

    private void requestFire() {
        // While the switch states 38 or 37 are running, a fire request is queued in dropPending
        // rather than started.
        if (this.currentState == 38 || this.currentState == 37) {
            this.dropPending = true;
            return;
        }

        if (this.isBusy()) {
            return;
        }

        this.dropPending = false;
        this.flushQueued();
        this.delays[14] = 1000;
        this.currentState = 39;

        // play the tone with the sound mode temporarily overridden
        int savedMode = ZombieCanvas.soundSlot;
        ZombieCanvas.soundSlot = -2;
        Codec.instance.playMusic(5, 1);
        ZombieCanvas.soundSlot = savedMode;

        this.clearQueue();
        if (this.hasTarget() || this.active3) {
            TileMap scene;
            (scene = (TileMap) this.getOwner()).deactivateAll();
            scene.activateAll();
            return;
        }

        this.getSideA().playRoute(switchAnimIds[this.attackParams[0]], true, this.direction8, this.getDuration());
        this.getSideB().playRoute(22, true, this.direction8, this.getDuration());
        TileMap scene;
        (scene = (TileMap) this.getOwner()).deactivateAll();
        scene.activateAll();
    }

    private void updateIdle() {
        int timer = this.delays[14];
        Movable selected = this.getSelected();
        // Nothing happens until the countdown set in requestSwitch or requestFire has run out.
        if (timer > 0) {
            return;
        }

        if (this.hasTarget()) {
            switch (this.currentState) {
                case 38:
                    if (selected != null) {
                        selected.detach();
                    }
                    this.showOverlay();
                    break;
                case 39:
                    this.showOverlay();
                    Application.instance.flushQueued();
            }

            TileMap.instance.refresh();
            return;
        }

        if (this.active3) {
            switch (this.currentState) {
                case 38:
                    if (selected != null) {
                        selected.detach();
                    }
                    this.startIdle();
                    break;
                case 39:
                    this.startIdle();
                    Application.instance.flushQueued();
            }

            TileMap.instance.refresh();
            return;
        }

        this.superSetPaused(true);
        this.refreshDisplay2();
        this.setCellY(2);
        this.moveTo(174, false, Codec.frameStep);
        // A fire (39) ends in state 36 and a switch ends in 37, which updateFire then handles.
        if (this.currentState == 39) {
            Application.instance.flushQueued();
            this.currentState = 36;
        } else {
            this.currentState = 37;
        }
    }

    public final boolean isBusy() {
        // States 36 to 39 make up the switch/fire cycle; during it new requests are put off or
        // refused.
        if (this.currentState != 38 && this.currentState != 39 && this.currentState != 36 && this.currentState != 37) {
            return false;
        }
        return true;
    }

    public static void toggleSound() {
        pausedFlag = !pausedFlag;
    }

    public final int getAmmoReserve() {
        return combo;
    }

    public final boolean hasTarget() {
        Movable target;
        if ((target = this.getIndicator()) != null) {
            return true;
        }

        return false;
    }

    public final Movable getSpecialSprite() {
        return (Movable) (this.children == null ? null : this.children[23]);
    }

    private int getCounterMin() {
        return this.layers[0].key;
    }

    public final boolean hasSpecial() {
        Movable selected;
        if ((selected = this.getSelected()) != null) {
            return selected.isSpecial();
        }

        return false;
    }

    public final int getCounterRaw() {
        return this.layers[0].speed;
    }

    private void superSetPaused(boolean paused) {
        super.setDirty(paused);
    }

    // ---- Written from their callers: no piece holds these.

    /** States 30 to 33 are the steps of leaving a vehicle (see the isInTransit branch of onStart). */
    private boolean isInTransit() {
        return currentState >= 30 && currentState <= 33;
    }

    /** The hit-recovery time (delay 6, set to lockDelay on every hit) is still running. */
    private boolean isStunned() {
        return delays[6] > 0;
    }

    /** Damage is ignored by an actor that is not active, as UnitActor.onAlarm does. */
    private boolean isIdleState() {
        return !isActive();
    }

    /** Slot 20 (the cursor) goes with the target in slot 19. */
    private void releaseTarget() {
        setCursor(null);
    }

    /** The vehicle this actor rides is kept in slot 22 (getIndicator). */
    private void setOwner(Movable owner) {
        setChild2((Sprite) owner, 22);
    }

    /** The ground height under the actor becomes its y. */
    private void setGroundHeight(int height) {
        setPosition(x, height, z);
    }

    // Asked only of a held node (slot 19) of type 6; slot 19 holds the taken mission (type 49/50).
    private boolean tryInteract(Movable node) {
        return false;
    }

    // Called only by setPath(int), which nothing calls.
    private void applyPath(int value) {
    }

    // Raised only as the player leaves groundType 3 (tile 8); the shipped maps are all ground (tile 0).
    private void triggerEvent(int id) {
    }

    // The vehicle's drive (states 8, 9) moves by layers[0]; nothing in the files tells what more this would add.
    private void updateFall() {
    }

    // These three run only in mode active3, which begins beside a band of map cells of mask 524288:
    // TileMap has no cellMask of its own (Movable's 0), and the shipped maps are all ground.
    private void updateMount() {
    }

    private void alignMount() {
    }

    private void syncMount() {
    }

    // ---- Called by the cine scripts on TileMap.currentMode (ScriptPlayer).

    /** Cine command 229: the player stops and returns to its idle state. */
    public final void pause() {
        resetBoard();
    }

    /** Cine commands 94/95: the player's behaviour (onStart) runs only in mode 5. */
    public final void setControlsLocked(boolean locked) {
        setMode(locked ? 0 : 5);
    }

    /** Cine command 97: the entity of that kind (list 7) joins the target list 4 that chooseTarget scans. */
    public final void addEnemy(int kind, int unused) {
        Sprite enemy = world.findByKind(kind, 7);
        if (enemy != null) {
            world.insertSprite(enemy, 4);
        }
    }

    /** Cine command 98: the entity of that kind leaves the target list 4. */
    public final void removeEnemy(int kind, int unused) {
        Sprite enemy = world.findByKind(kind, 7);
        if (enemy != null) {
            world.removeSprite(enemy, 4);
        }
    }

    /** Cine command 99: the HUD layer (32) of the screen is drawn or not. */
    public final void setHudVisible(boolean visible) {
        ((World) Application.instance).setDirty(32, visible);
    }

    /**
     * Cine command 108: the camera stops following the player and looks at (x, z). Camera.setFrozen
     * sets its update flag, so false holds the view and true lets it follow again (110).
     */
    public final void scrollTo(int x, int z) {
        Camera camera = (Camera) getOwner().getCamera();
        camera.setFrozen(false);
        camera.setGroundFocus(x << 10, z << 10);
    }

    /** Cine command 110: the camera follows the player again. */
    public final void resetCamera() {
        ((Camera) getOwner().getCamera()).setFrozen(true);
    }

    /** Cine command 118. */
    public final void playMusic(int id) {
        Codec.instance.playMusic(id);
    }

    /** Cine command 117, which no shipped cine uses. */
    public final void setBackground(int id) {
    }

    // ---- Asked by the other units on TileMap.currentMode.

    /** A homing shot (Table) of that weapon type and level hits the player for the weapon's damage. */
    public final void receiveHit(int type, int level) {
        onAlarm(Table.getDamage(type, level));
    }

    /** The attack animation is playing (set when state 34 starts, see updateState). */
    public final boolean isAttacking() {
        return animating;
    }

    // The player marker's queued moves (UnitActor2 state 50): nothing in the files queues one; the pad drives the player.
    byte cursorCell;
    // Nothing in the files disables the player or blocks its targeting (GameUnit.reduceMin), or breaks it (UnitSprite's spawner).
    boolean targetingBlocked;

    // Asked only while the taken mission is special (type 50 with [11] 9), which no shipped mission is.
    public final boolean isAutoMode() {
        return false;
    }

    public final boolean hasQueuedA() {
        return false;
    }

    public final boolean hasQueuedB() {
        return false;
    }

    public final boolean isBroken() {
        return false;
    }

    public final boolean isDisabled() {
        return false;
    }

    // Only a type-72 pad asks isWarping and warpTo, and no level has one.
    public final boolean isWarping() {
        return false;
    }

    // Asked only by GameUnit.getLockValue, which nothing calls.
    public final int getLockScore() {
        return 0;
    }

    // Only a Trooper calls it, and no level holds one.
    public final void detach(Movable unit) {
    }

    // Only a type-58 platform calls it, and no level has one.
    public final void followPlatform(GameUnit platform) {
    }

    public final void warpTo(short destination, GameUnit pad) {
    }
}
