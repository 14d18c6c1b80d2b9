/**
 * Tracks a mission objective for the player on the map, in one of two forms chosen by super.type.
 * Type 49 is set up by calls to setQueue, enqueueUnit, setTimer and setMode, and recomputeFlags
 * combines those conditions into a win or a loss. Type 50 reads its behaviour from the level
 * record, with record[11] choosing the kind of mission. Game events (onUnitLost, onCollected,
 * onMissed, select, notifyDefeat, onUnitMoved) update counters kept in the 41-byte stateBytes
 * buffer, and markAttacked advances the timer on each frame. Success goes through finishWork,
 * failure through resetSelection, and the expected order of calls is onLeave, onDataLoaded,
 * start/init, startTimer, then markAttacked every frame.
 */
public final class TrainingBuilding extends Unit {

    /**
     * Lifecycle value: -1 until setActive is first called, 0 inactive, 1 active, 2 finished. Once
     * it is 1 or 2, setActive no longer changes it, so an active mission can only go on to
     * finished (finishWork sets 2).
     */
    private byte state = -1;
    /**
     * Per-mission counters. Bytes 0-11 hold four queue entries of three bytes each (trigger type,
     * outcome, done flag). Then [30] queued-done count, [31] number of entries, [32] fill count,
     * [33] fill capacity, [34] timer outcome, [35] fill unit type, [36] counter mode, [37]
     * show-timer flag, [38] colour index, [39] fill trigger, [40] fill outcome.
     */
    private byte[] stateBytes;
    /**
     * Static, so one flag is shared by every instance: init on any building clears it, and
     * startTimer on any building sets it.
     */
    private static boolean running;

    public TrainingBuilding(World world) {
        super(world);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onResize(int delta) {
    }

    /**
     * Fill condition for type 49. It counts only when the event's trigger matches byte [39] and
     * the unit's type matches byte [35]. A capacity of 0 means no fill condition is set, so
     * nothing is counted.
     */
    private void countFilled(int trigger, Movable unit) {
        if ((stateBytes[39] == trigger)
                && (stateBytes[35] == unit.getUnitType())) {
            int capacity = stateBytes[33] & 255;
            if (capacity > 0) {
                int newCount = (stateBytes[32] & 255)
                        + unit.getAmount();
                // Clamps the total to the capacity. Example: fill 3 plus an amount of 4 with
                // capacity 5 gives 7, which is stored as 5.
                newCount = newCount <= capacity ? newCount : capacity;
                stateBytes[32] = (byte) newCount;
                // Mode 1 in byte [36] shows the fill counter on screen, and mode 2 shows the queue
                // counter (see countQueued and startWork).
                if (stateBytes[36] == 1)
                    ((Application) Application.instance).setCounter(newCount, capacity);
                // The outcome is re-evaluated only when the fill reaches capacity. Partial
                // progress cannot change the result.
                if (newCount >= capacity)
                    recomputeFlags();
            }
        }
    }

    private int getFillCount() {
        return stateBytes[32] & 255;
    }

    private int getCapacity() {
        return stateBytes[33] & 255;
    }

    private int getQueuedCount() {
        return stateBytes[30] & 255;
    }

    private int getQueueCapacity() {
        return stateBytes[31] & 255;
    }

    @Override
    public void setActive(boolean active) {
        if (state == 1 || state == 2)
            return;
        if (active)
            state = 1;
        else
            state = 0;
    }

    private boolean isActiveState() {
        return state == 1 ? true : false;
    }

    /**
     * Queue entry i uses child slot i, so entries 0-3 map to children 0-3.
     */
    private Movable getUnit(int index) {
        return (Movable) ((children == null) ? null : children[index + 0]);
    }

    /**
     * Marks at most one queue entry as done per call: the first entry that is not yet done,
     * belongs to this unit and has the given trigger type. It then bumps byte [30] and
     * re-evaluates the outcome.
     */
    private void countQueued(Movable unit, int targetType) {
        int currentCount = getQueuedCount();
        int capacity = getQueueCapacity();
        for (int i = 0; i < capacity; i++) {
            int offset = i * 3;
            byte slotType = stateBytes[offset + 2];
            int target = stateBytes[offset];
            Movable slotUnit = getUnit(i);
            // The done flag (1) keeps an entry from being counted twice when the same unit fires
            // the same trigger again.
            if (slotType != 1
                    && unit == slotUnit
                    && target == targetType) {
                currentCount++;
                stateBytes[30] = (byte) currentCount;
                stateBytes[offset + 2] = 1;
                if (stateBytes[36] == 2)
                    ((Application) Application.instance).setCounter(currentCount, capacity);
                recomputeFlags();
                break;
            }
        }
        // Written again after the loop, so [30] is stored even when no entry matched.
        stateBytes[30] = (byte) currentCount;
    }

    /**
     * Maps an outcome byte to the bit it sets once its condition is met. Outcome 1 sets bit 1
     * (finish now), 0 sets bit 8 (finish when all are met), 3 sets bit 4 (fail now), 2 sets bit 16
     * (fail when all are met). Any other value, such as -1, sets no bit.
     */
    private static int reachedFlag(int state) {
        int result = 0;
        switch (state) {
            case 0:
                result = 8;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 16;
                break;
            case 3:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Bit set while a condition is still unmet. Only the "all must be met" outcomes have one: 0
     * sets 32 and 2 sets 64. This lets a single open condition block the combined result.
     */
    private static int unreachedFlag(int state) {
        int result = 0;
        switch (state) {
            case 0:
                result = 32;
                break;
            case 2:
                result = 64;
                break;
        }
        return result;
    }

    /**
     * ORs together the bits from the timer, the fill condition and every queue entry, then checks
     * completion before failure. Example: two queue entries with outcome 0, one done and one not,
     * give 8|32, so nothing happens. When both are done the result is 8 alone, so finishWork runs.
     */
    private void recomputeFlags() {
        int flags = 0;
        // -19870226 marks a disabled timer
        if (super.delays[0] != Geometry.EMPTY) {
            // The timer condition counts as met only once delays[0] has gone below zero. A timer
            // at exactly 0 still counts as unmet.
            flags |= super.delays[0] < 0
                    ? reachedFlag(stateBytes[34])
                    : unreachedFlag(stateBytes[34]);
        }
        // With no fill condition set, fill 0 >= capacity 0 counts as met, but outcome byte [40] is
        // -1, so neither mapping adds a bit.
        flags |= (getFillCount() >= getCapacity()
                ? reachedFlag(stateBytes[40])
                : unreachedFlag(stateBytes[40]));
        int queueCapacity = stateBytes[31];
        for (int i = 0; i < queueCapacity; i++) {
            int offset = i * 3;
            if ((stateBytes[offset + 2] == 1) != false) {
                flags |= reachedFlag(stateBytes[offset + 1]);
                continue;
            }
            flags |= unreachedFlag(stateBytes[offset + 1]);
        }
        // bits 1/8/32 lead to completion, bits 4/16/64 to a reset
        if ((flags & 1) != 0 || ((flags & 8) != 0 && (flags & 32) == 0))
            finishWork();
        else if ((flags & 4) != 0 || ((flags & 16) != 0 && (flags & 64) == 0))
            resetSelection();
    }

    /**
     * Failure path: the player leaves any vehicle first, then the game-over screen is shown.
     */
    private static void resetSelection() {
        Battle battle;
        if ((battle = (Battle) TileMap.player).isDriving())
            battle.leaveVehicle();
        ((GameLogic) Application.instance).showGameOver();
    }

    @Override
    public void onDataLoaded() {
        // For type 49, points becomes a rectangle: the object's x/z plus a size from record[5]/[6]
        // shifted left by 10. Example: x 2048 with record[5] 3 gives a right edge of 2048 + 3072 =
        // 5120. The sprite is then centred in that rectangle.
        allocState(1);
        switch (super.type) {
            case 49: {
                short[] record = super.data;
                int x = super.x;
                int z = super.z;
                int[] coords = super.points;
                coords[0] = x;
                coords[1] = z;
                coords[2] = x + (record[5] << 10);
                coords[3] = z + (record[6] << 10);
                super.workPending = true;
                setActive(record[9] == 1);
                setSprite(3, 6);
                playAnimation(16, true, Codec.frameStep);
                byte buildingKind = (byte) record[13];
                super.kind = buildingKind;
                setLayerOffset(5);
                // Places the sprite at the centre of the area, at height 0.
                setPosition(coords[0] + coords[2] >> 1, 0,
                        coords[1] + coords[3] >> 1);
                break;
            }
            case 50: {
                short[] record = super.data;
                int x = super.x;
                int z = super.z;
                int[] coords = super.points;
                coords[0] = x;
                coords[1] = z;
                coords[2] = x + (record[5] << 10);
                coords[3] = z + (record[6] << 10);
                super.workPending = true;
                // Type 50 builds the same rectangle but takes its active flag and kind from other
                // record fields. It does not move the sprite, and it binds the mission target from
                // record[19].
                setActive(record[10] == 1);
                setSprite(3, 6);
                playAnimation(16, true, Codec.frameStep);
                byte buildingKind = (byte) record[27];
                super.kind = buildingKind;
                setLayerOffset(5);
                setTargetById(record[19]);
            }
        }
    }

    public void setTargetById(int targetId) {
        // Ids of zero or below mean no target. A found object becomes child 10, which
        // getMissionTarget reads.
        if (targetId <= 0)
            return;
        setChildAt((Sprite) world.findByKind(targetId, 7), 10);
    }

    private Movable getMissionTarget() {
        return (Movable) ((children == null) ? null : children[10]);
    }

    @Override
    public int[] getPoints() {
        return super.points;
    }

    @Override
    public void onExit() {
        world.removeSprite(this, 0);
    }

    @Override
    public void onEnter() {
        world.insertSprite(this, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        switch (super.type) {
            case 49: {
                Battle battle = (Battle) TileMap.player;
                if (battle.getSelected() == null) {
                    // Draws the marker piece while the player has nothing selected, even when the
                    // entry checks below fail.
                    drawPiece(battle.kind, kind);
                }
                // Entry needs all of the following: the player is on foot, the player's kind
                // matches this building, nothing is selected, more than 500 has passed on
                // Codec.clock since Application.lastTime, and the game is not paused.
                if (battle.isDriving()
                        || (kind != battle.kind)
                        || battle.getSelected() != null
                        || (Codec.clock - Application.lastTime) <= 500
                        || Codec.paused) {
                    return;
                }
                int[] area = points;
                // Stepping into the area starts the mission by making the player fire at this
                // building. Music 8 plays and queued input is dropped first.
                if (Codec.math.overlaps(battle.getHitbox(), area)) {
                    Codec.instance.playMusic(8, 1);
                    Codec.instance.flushInput();
                    battle.fireAt(this);
                    ((GameLogic) Application.instance).hideMarkers();
                    return;
                }
                return;
            }
            case 50: {
                Battle battle = (Battle) TileMap.player;
                if (battle.getSelected() == null) {
                    drawPiece(battle.kind, kind);
                }
                if (battle.isDriving()
                        || (kind != battle.kind)
                        || battle.getSelected() != null
                        || (Codec.clock - Application.lastTime) <= 500
                        || Codec.paused) {
                    return;
                }
                int[] area = points;
                if (Codec.math.overlaps(battle.getHitbox(), area)) {
                    short[] record = data;
                    // Mission kind 4 does not start from entry. It only sends command 601 with
                    // record[7], and skips that when the value is -1.
                    if (record[11]
                            == 4) {
                        if (record[7] != -1)
                            getOwner().getScreen().handleCommand(601, record[7]);
                        return;
                    }
                    Codec.instance.playMusic(8, 1);
                    Codec.instance.flushInput();
                    battle.fireAt(this);
                    ((GameLogic) Application.instance).hideMarkers();
                    return;
                }
                return;
            }
        }
    }

    public boolean isFinished() {
        return state == 2;
    }

    public void onAdded() {
        super.onAdded();
        switch (super.type) {
            case 49:
            case 50:
                // rotating index in the range 0..7
                slotIndex = Unit.nextSlot;
                if (++Unit.nextSlot >= 8) {
                    Unit.nextSlot = 0;
                }
                break;
        }
    }

    public int getGoldReward() {
        short[] record = data;
        switch (super.type) {
            case 49:
                return record[11];
            case 50:
                return record[24];
            default:
                return 0;
        }
    }

    public int getProgressReward() {
        short[] record = data;
        switch (super.type) {
            case 49:
                return record[10];
            case 50:
                return record[23];
            default:
                return 0;
        }
    }

    /**
     * Defines the single fill condition for type 49 and resets its count. Capacity is stored in
     * one byte and read back unsigned, so it covers 0-255.
     */
    public void setQueue(byte outcome, byte unitType, int capacity, byte triggerType) {
        stateBytes[35] = unitType;
        stateBytes[32] = 0;
        stateBytes[33] = (byte) capacity;
        stateBytes[40] = outcome;
        stateBytes[39] = triggerType;
    }

    /**
     * Appends a queue entry for the unit with the given id. If no unit is found the call does
     * nothing. The entry's index is the current count in byte [31], which it uses both for the
     * child slot and for the three-byte offset.
     */
    public void enqueueUnit(byte outcome, int unitId, byte triggerType) {
        Movable unit = (Movable) world.findByKind(unitId, 7);
        if (unit == null)
            return;
        int offset = stateBytes[31];
        stateBytes[offset * 3 + 1] = outcome;
        setChildAt((Sprite) unit, offset + 0);
        stateBytes[offset * 3 + 2] = 0;
        stateBytes[offset * 3] = triggerType;
        offset++;
        stateBytes[31] = (byte) offset;
    }

    public void setTimer(byte outcome, int seconds, boolean showTimer) {
        stateBytes[34] = outcome;
        stateBytes[37] = (byte) (showTimer ? 1 : 0);
        // Seconds become milliseconds. Example: 30 gives 30000, which markAttacked counts down.
        super.delays[0] = seconds * 1000;
    }

    public void setMode(int mode, int colorIndex) {
        // Mode 1 shows the fill counter and mode 2 the queue counter. The colour index is applied
        // by startTimer only when both the mode and the colour are zero or more.
        stateBytes[36] = (byte) mode;
        stateBytes[38] = (byte) colorIndex;
    }

    public void startTimer() {
        // Begins the mission proper. Until running is set, markAttacked does nothing.
        Codec.instance.flushInput();
        switch (super.type) {
            case 49: {
                running = true;
                Application logic = (Application) Application.instance;
                logic.showHudControls();
                if (stateBytes[37] == 1) logic.showMissionTimer();
                byte mode = stateBytes[36];
                byte color = stateBytes[38];
                if (mode >= 0 && color >= 0) logic.setColor(color);
                int fill = getFillCount(),
                    cap = getCapacity(),
                    queued = getQueuedCount(),
                    qcap = getQueueCapacity();
                // Shows the starting value of whichever counter the mode selects. Mode 0 shows
                // none.
                if (mode == 2)
                    logic.setCounter(queued, qcap);
                if (mode == 1) logic.setCounter(fill, cap);
                break;
            }
            case 50: {
                setActive(true);
                ((GameLogic) Application.instance).showHudControls();
                short[] record = data;
                // Mission kind 3 makes the camera scroll using record[20] as its on/off switch,
                // record[21] as x and record[22] shifted left by 10 as y.
                if (record[11]
                        == 3) {
                    Observer observer = ((Observer) ((TileMap) getOwner()).getCamera());
                    boolean enabled = record[20] == 1 ? true : false;
                    int x = record[21];
                    int y = record[22];
                    observer.setScrolling(enabled, x, y << 10);
                }
                setTargetById(record[19]);
                ((GameLogic) Application.instance).setSpeed(record[11]);
                // The timer is shown only if init gave delays[0] a duration.
                if (super.delays[0] != Geometry.EMPTY) {
                    Application.instance.showMissionTimer();
                }
                refreshDisplay();
                running = true;
            }
        }
    }

    /**
     * Success path. It does nothing if the player is dead or the mission is already finished, so
     * repeated triggers run it only once.
     */
    public void finishWork() {
        Battle battle;
        if (!(battle = (Battle) TileMap.player).isAlive()) {
            return;
        }
        if (state == 2)
            return;
        super.workPending = false;
        battle.toggleAimNearest();
        state = 2;
        Codec.instance.flushInput();
        Movable board;
        (board = TileMap.instance).tickAll();
        board.incrementMoves();
    }

    /**
     * Closes the mission after completion. It resets the move count, runs the per-type follow-up,
     * then frees the queued units and the target by clearing their owner and adding them to the
     * owning board.
     */
    public void releaseUnit() {
        TileMap.instance.resetMoves();
        switch (super.type) {
            case 49: {
                short[] record = data;
                if (record[8] != -1)
                    getOwner().getScreen().handleCommand(601, record[8]);
                Battle battle = (Battle) TileMap.player;
                battle.endTurn();
                break;
            }
            case 50: {
                short[] record = data;
                short eventId = record[9];
                short targetId = record[18];
                Battle battle = (Battle) TileMap.player;
                // Type 50 aims the player at the record[18] target only if a flagged lookup finds
                // it. Otherwise it ends the turn, then sends command 601 with record[9] unless
                // that is -1.
                Movable target = (Movable) world.findByKindAndFlag(targetId, 7, 50);
                if (target != null) {
                    battle.fireAt((Movable) world.findByKind(record[18], 7));
                } else {
                    battle.endTurn();
                }
                if (eventId != -1)
                    getOwner().getScreen().handleCommand(601, eventId);
                break;
            }
        }
        super.workPending = false;
        int unitCount = stateBytes[31];
        Movable ownerBoard = (Movable) getOwner();
        for (int i = 0; i < unitCount; i++) {
            Movable unit = getUnit(i);
            if (unit != null) {
                unit.setOwner(-1);
                ownerBoard.addMember(((Sprite) unit).getHealth());
            }
        }
        Movable target = getMissionTarget();
        if (target != null)
            ownerBoard.addMember(((Sprite) target).getHealth());
        ((GameLogic) Application.instance).hideHudLayers();
    }

    /** Each frame while this is the player's mission (Battle.onFrame); the work timer counts here. */
    public void markAttacked() {
        // Nothing advances before startTimer or after finishWork.
        if (!running)
            return;
        if (state == 2)
            return;
        // Advances the work timer before any check, so the tests below see this frame's value.
        tickDelays();
        switch (super.type) {
            case 49: {
                if (delays[0] != Geometry.EMPTY) {
                    if (stateBytes[37] == 1) {
                        // Switches to music 9 during the last 10 seconds, when 0 < delays[0] <=
                        // 10000 ms, and only if it is not already playing.
                        if (delays[0] <= 10000
                                && delays[0] > 0
                                && Codec.instance.getMusic() != 9)
                            Codec.instance.playMusic(9);
                        ((GameLogic) Application.instance).setMissionTime(delays[0]);
                    }
                    // When the timer goes negative, type 49 lets recomputeFlags apply the timer
                    // outcome from byte [34].
                    if (delays[0] < 0)
                        recomputeFlags();
                }
                break;
            }
            case 50: {
                short[] record = data;
                // Each value of record[11] is a mission kind with its own per-frame rule. Kinds 2,
                // 3, 7, 8 and 9 fail when a set timer runs out, while kinds 5 and 11 succeed when
                // it runs out.
                if (record[11]
                        == 1) {
                    refreshDisplay();
                } else if (record[11]
                        == 4) {
                    Battle battle = (Battle) TileMap.player;
                    int[] coords = points;
                    if (Codec.math.overlaps(battle.getHitbox(), coords)) {
                        // For kind 4, standing in the area completes the mission only when it is
                        // active. Otherwise it sends command 601 with data[7], unless that is -1.
                        if (!isActiveState()) {
                            if (data[7] != -1)
                                getOwner().getScreen().handleCommand(601, data[7]);
                        } else {
                            finishWork();
                        }
                    }
                } else if (record[11]
                        == 3) {
                    // Kind 3: the timeout check does not return, so the target check below still
                    // runs in the same frame. Success needs a live target of type 53 that overlaps
                    // the player, and it also stops camera scrolling.
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        resetSelection();
                    }
                    Battle battle = (Battle) TileMap.player;
                    Camera cam = (Camera) ((TileMap) getOwner()).getCamera();
                    Movable target;
                    if ((target = getMissionTarget()) != null
                            && target.isAlive()
                            && Codec.math.overlaps(battle.getHitbox(), target.getBounds())) {
                        if (((Sprite) target).type
                                == 53) {
                            finishWork();
                            cam.scrolling = false;
                        }
                    } else {
                        refreshDisplay();
                    }
                } else if (record[11]
                        == 5) {
                    // Kind 5 checks only delays[0] <= 0, with no test for a disabled timer.
                    if (delays[0] <= 0) {
                        finishWork();
                    }
                } else if (record[11]
                        == 7) {
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        resetSelection();
                    } else {
                        refreshDisplay();
                    }
                } else if (record[11]
                        == 8) {
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        resetSelection();
                    }
                } else if (record[11]
                        == 2) {
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        resetSelection();
                    } else {
                        refreshDisplay();
                    }
                } else if (record[11]
                        == 9) {
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        resetSelection();
                    }
                    // Kind 9 succeeds when the player, while driving, overlaps a live mission
                    // target. It then cancels the camera's action.
                    Battle battle = (Battle) TileMap.player;
                    Observer watcher = (Observer) ((TileMap) getOwner()).getCamera();
                    Movable target;
                    if ((target = getMissionTarget()) != null
                            && target.isAlive()
                            && battle.isDriving()
                            && Codec.math.overlaps(battle.getHitbox(), target.getBounds())) {
                        finishWork();
                        watcher.cancel();
                    } else {
                        refreshDisplay();
                    }
                } else if (record[11]
                        == 11) {
                    if (delays[0] != Geometry.EMPTY
                            && delays[0] <= 0) {
                        finishWork();
                    }
                }
                // Same last-10-seconds music rule as type 49, but applied whether or not the timer
                // is shown.
                if (delays[0] != Geometry.EMPTY) {
                    if (delays[0] <= 10000
                            && delays[0] > 0
                            && Codec.instance.getMusic() != 9)
                        Codec.instance.playMusic(9);
                }
                refreshDisplay();
                break;
            }
        }
    }

    /**
     * For type 50, any queued unit entering completes the mission.
     */
    public void onEnter(Movable unit) {
        switch (super.type) {
            case 50: {
                if (containsUnit(unit)) {
                    finishWork();
                }
            }
        }
    }

    /** The level start (TileMap.start, after the records and the level cines are loaded) sets the mission up from its record. */
    @Override
    public void start() {
        super.start();
        init();
    }

    @Override
    public void init() {
        // The buffer and the parts (TileMap.create's init) are kept across re-inits, so each
        // count and outcome byte is reset explicitly. Queue entry bytes 0 to 11 and byte [34] are
        // not reset here.
        if (stateBytes == null) {
            // The parent init and the buffer allocation run only on the first init. Later calls
            // reuse both.
            super.init();
            stateBytes = new byte[41];
        }
        stateBytes[39] = -1;
        stateBytes[40] = -1;
        stateBytes[36] = 0;
        stateBytes[38] = -1;
        stateBytes[37] = 0;
        stateBytes[32] = 0;
        stateBytes[33] = 0;
        stateBytes[30] = 0;
        stateBytes[31] = 0;
        // resetState runs on every init, after the count bytes are cleared.
        resetState();
        switch (super.type) {
            case 49: {
                // Type 49 starts with its timer disabled. Only setTimer gives it a duration.
                super.delays[0] = Geometry.EMPTY;
                running = false;
                super.workPending = false;
                short[] record = data;
                short reward = record[7];
                if (reward != -1)
                    getOwner().getScreen().handleCommand(601, reward);
                break;
            }
            case 50: {
                short[] record = data;
                short reward = record[8];
                if (reward != -1)
                    getOwner().getScreen().handleCommand(601, reward);
                int queued = 0;
                Movable[] queuedUnits = new Movable[4];
                // Collects up to four units from record[14]-[17] and skips ids that are not found.
                // Each one is tagged with this building's getHealth value as its owner, and they
                // fill children 0 onward with no gaps.
                for (int i = 14; i <= 17; i++) {
                    Movable unit = (Movable) world.findByKind(record[i], 7);
                    if (unit != null) {
                        queuedUnits[queued++] = unit;
                        unit.setOwner(getHealth());
                    }
                }
                if (queued > 0) {
                    for (int i = 0; i < queued; i++)
                        setChildAt((Sprite) queuedUnits[i], i + 0);
                }
                stateBytes[33] = (byte) record[12];
                stateBytes[31] = (byte) queued;
                // record[25] is in seconds. Example: 45 gives 45000 ms, while 0 or a negative
                // value leaves the timer disabled.
                int duration = record[25] * 1000;
                if (duration <= 0)
                    duration = Geometry.EMPTY;
                super.delays[0] = duration;
                super.workPending = false;
                running = false;
            }
        }
    }

    /**
     * Updates the on-screen display for the type 50 mission kind. Kinds 0, 10 and 12 show the fill
     * counter, 2 shows the queue counter and the time, 3, 5, 7 and 9 show the time, and 1 and any
     * unlisted kind show nothing.
     */
    private void refreshDisplay() {
        short[] record = data;
        int timeLeft = delays[0];
        switch (record[11]) {
            case 0:
            case 10:
            case 12: {
                int fill = getFillCount();
                int cap = getCapacity();
                ((Application) Application.instance).setCounter(fill, cap);
                break;
            }
            case 1:
                break;
            case 2: {
                int queued = getQueuedCount();
                int qcap = getQueueCapacity();
                ((Application) Application.instance).setCounter(queued, qcap);
                ((GameLogic) Application.instance).setMissionTime(timeLeft);
                break;
            }
            // Kind 8 has no break, so it shows the fill counter and then falls into the time
            // display of kinds 3, 5 and 7.
            case 8:
                int fill = getFillCount();
                int cap = getCapacity();
                ((Application) Application.instance).setCounter(fill, cap);
            case 3:
            case 5:
            case 7:
                ((GameLogic) Application.instance).setMissionTime(timeLeft);
                break;
            case 9:
                ((GameLogic) Application.instance).setMissionTime(timeLeft);
        }
    }

    public boolean isSpecial() {
        short[] record = data;
        if (super.type
                == 50 && record[11]
                == 9)
            return true;
        return false;
    }

    public int getStateCode() {
        short[] record = data;
        switch (super.type) {
            case 50:
                return record[11];
            default:
                return 0;
        }
    }

    public int[] getSelectedCoords() {
        // Child 11 is the unit set through setTarget. The result is null when there is none.
        Movable selectedUnit = (Movable) ((children == null) ? null : children[11]);
        if (selectedUnit != null)
            return selectedUnit.getCoords();
        return null;
    }

    @Override
    public void setTarget(Movable target) {
        setChildAt((Sprite) target, 11);
    }

    /**
     * True only while the mission is active and not finished, and once the board's move count has
     * reached the required count (record[12] for type 49, record[26] for type 50). Unknown types
     * require 0.
     */
    public boolean canComplete() {
        if (!isActiveState())
            return false;
        if (isFinished())
            return false;
        short[] record = data;
        short requiredMoves;
        switch (super.type) {
            case 49:
                requiredMoves = record[12];
                break;
            case 50:
                requiredMoves = record[26];
                break;
            default:
                requiredMoves = 0;
                break;
        }
        return requiredMoves <= TileMap.instance.getMoveCount();
    }

    @Override
    public int getKind() {
        int missionType;
        short[] record = data;
        switch (super.type) {
            case 50:
                missionType = record[11];
                break;
            default:
                missionType = 0;
                break;
        }
        return missionType;
    }

    public boolean isRunning() {
        return running;
    }

    public void refreshOwners() {
        if (super.type
                != 50)
            return;
        // Runs exactly once, for data[9]. If that unit exists, it is re-tagged with this
        // building's getHealth value as its owner.
        for (int i = 9; i <= 9; i++) {
            Movable unit;
            if ((unit = (Movable) world.findByKind(data[i], 7)) != null)
                unit.setOwner(getHealth());
        }
    }

    public boolean containsUnit(Movable u) {
        // Linear scan over child slots 0 to count-1, compared by reference.
        int count = stateBytes[31];
        for (int i = 0; i < count; i++) {
            if (u == getUnit(i))
                return true;
        }
        return false;
    }

    /**
     * Type 49 treats a lost unit as trigger 0 for both conditions. For type 50, kind 5 fails if a
     * queued unit is lost, and kind 7 succeeds once no queued unit reports isBusy.
     */
    public void onUnitLost(Movable unit) {
        switch (super.type) {
            case 49: {
                countFilled(0, unit);
                countQueued(unit, 0);
                break;
            }
            case 50: {
                unit.clearSlot();
                short[] record = data;
                int queued = stateBytes[31];
                if (record[11]
                        == 5) {
                    for (int i = 0; i < queued; i++) {
                        Movable member = getUnit(i);
                        if (member == unit)
                            resetSelection();
                    }
                } else if (record[11]
                        == 7) {
                    boolean anyBusy = false;
                    refreshDisplay();
                    for (int i = 0; i < queued; i++) {
                        // Returns as soon as any queued unit is busy. With no queued units the
                        // mission completes at once.
                        anyBusy |= getUnit(i).isBusy();
                        if (anyBusy)
                            return;
                    }
                    if (!anyBusy)
                        finishWork();
                }
            }
        }
    }

    /**
     * Collection counts as trigger 2. Only type 49 reacts.
     */
    public void onCollected(Movable unit) {
        switch (super.type) {
            case 49: {
                countFilled(2, unit);
                countQueued(unit, 2);
                break;
            }
        }
    }

    public void onMissed(Movable unit) {
        switch (super.type) {
            case 49: {
                countFilled(0, unit);
                countQueued(unit, 0);
                break;
            }
            case 50: {
                // For type 50, a miss involving any queued unit fails the mission.
                if (containsUnit(unit))
                    resetSelection();
            }
        }
    }

    public void select(Movable unit) {
        switch (super.type) {
            case 49: {
                countFilled(2, unit);
                countQueued(unit, 2);
                break;
            }
            case 50: {
                short[] record = data;
                // For type 50, selecting a unit whose getHealth equals record[12] fails the
                // mission.
                if (record[12] == ((Sprite) unit).getHealth())
                    resetSelection();
            }
        }
    }

    /**
     * For type 50, increments the fill count or the queue count according to the mission kind and
     * finishes when the count reaches its capacity. Example: kind 0 with capacity 3 and fill 2
     * becomes 3, so finishWork runs and the counter is cleared with -1, -1.
     */
    public void notifyDefeat(Movable target, int slot) {
        switch (super.type) {
            case 49: {
                countFilled(0, target);
                countQueued(target, 0);
                break;
            }
            case 50: {
                short[] record = data;
                int fill = getFillCount();
                int cap = getCapacity();
                int queued = getQueuedCount();
                int qcap = getQueueCapacity();
                if (record[11]
                        == 8) {
                    // Kind 8 counts only defeats reported with slot 7 or 16. Kind 10 counts only
                    // while the player is driving, and kind 12 only when target.getCount() is 0.
                    if (slot == 7 || slot == 16) {
                        fill++;
                        stateBytes[32] = (byte) fill;
                        refreshDisplay();
                        if (fill >= cap) {
                            fill = cap;
                            finishWork();
                            ((Application) Application.instance).setCounter(-1, -1);
                        }
                    }
                } else if (record[11]
                        == 10) {
                    Battle battle = (Battle) TileMap.player;
                    if (battle.isDriving()) {
                        fill++;
                        stateBytes[32] = (byte) fill;
                        refreshDisplay();
                        if (fill >= cap) {
                            finishWork();
                            ((Application) Application.instance).setCounter(-1, -1);
                        }
                    }
                } else if (record[11]
                        == 0) {
                    fill++;
                    stateBytes[32] = (byte) fill;
                    refreshDisplay();
                    if (fill >= cap) {
                        finishWork();
                        ((Application) Application.instance).setCounter(-1, -1);
                    }
                } else if (record[11]
                        == 1) {
                    // Kind 1 adds one for each queued slot that holds this target and finishes
                    // once the count reaches the number of queued units.
                    for (int i = 0; i < qcap; i++) {
                        Movable member = (Movable) getUnit(i);
                        if (member == target) {
                            queued++;
                            stateBytes[32] = (byte) fill;
                            refreshDisplay();
                            if (queued >= qcap)
                                finishWork();
                        }
                    }
                } else if (record[11]
                        == 12) {
                    if (target.getCount() == 0) {
                        fill++;
                        stateBytes[32] = (byte) fill;
                        refreshDisplay();
                        if (fill >= cap) {
                            fill = cap;
                            finishWork();
                            ((Application) Application.instance).setCounter(-1, -1);
                        }
                    }
                }
                // The local counts are written back here, so the earlier stores inside the
                // branches are overwritten. The fill clamped for kinds 8 and 12 is the value that
                // persists.
                stateBytes[32] = (byte) fill;
                stateBytes[30] = (byte) queued;
            }
        }
    }

    /**
     * Movement counts as trigger 1 for type 49. For type 50 kinds 1 and 2, each move of a queued
     * unit adds one to byte [30], and the mission finishes when that reaches the number of queued
     * units.
     */
    public void onUnitMoved(Movable unit) {
        switch (super.type) {
            case 49: {
                countFilled(1, unit);
                countQueued(unit, 1);
                break;
            }
            case 50: {
                int queued = getQueuedCount();
                int qcap = getQueueCapacity();
                short[] record = data;
                if (record[11]
                        == 2 || record[11]
                        == 1) {
                    for (int i = 0; i < qcap; i++) {
                        Movable member = (Movable) getUnit(i);
                        if (member == unit) {
                            queued++;
                            stateBytes[30] = (byte) queued;
                            if (queued >= qcap) {
                                refreshDisplay();
                                finishWork();
                            } else {
                                refreshDisplay();
                            }
                        }
                    }
                }
                stateBytes[30] = (byte) queued;
            }
        }
    }

    @Override
    public void onLeave() {
        // Delay 0 is the work timer.
        allocateDelays(1);
        // Children 0 to 3 are the queued units, 10 the target, 11 the selected unit.
        allocateChildren(12);
        setRank(13);
        // Four ints for the mission area. onDataLoaded fills them as left, top, right, bottom.
        points = new int[4];
        setLevel(1);
        super.onLeave();
    }

    public Movable getTargetUnit() {
        return getMissionTarget();
    }

    /**
     * Snapshot of the queued units in slot order. It has one element per entry in byte [31], and
     * an element is null when no children are allocated.
     */
    public final Movable[] getUnits() {
        int count =
                stateBytes[31];
        Movable[] result = new Movable[count];
        for (int i = 0; i < count; i++)
            result[i] = getUnit(i);
        return result;
    }
}
