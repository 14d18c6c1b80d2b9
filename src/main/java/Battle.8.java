public final class Battle extends UnitActor {
    public static int STATE_IDLE_A;
    public static int statLevel;
    public static int statExperience;
    public static int statScore;
    public static int statCoins;
    public static int statKills;
    public static int statShots;
    public static int alarmThreshold;
    public static int statTime;
    private Block blockA;
    private Block blockB;
    private Block blockC;
    private Block blockD;
    private Block blockE;
    private Block blockF;
    static Block animator;
    static Block bulletSprite;
    static Block handSprite;
    private Block blockJ;
    private Block blockK;
    public static int[] rowCounts = new int[6];
    public static int[][] slotCounts = new int[6][2];
    public static int cellCountB = 0;
    public static int slotCursor = 0;
    public static int slotMarker = 0;
    private static int combo = 0;
    public static int counter;
    private static int[] levelThresholds;

    private boolean finished = false;
    private boolean dropPending = false;
    private boolean dirty = false;
    private boolean animating = false;
    private static int[] patternSequence = {34};
    private int[] pathCells;
    private static boolean pausedFlag = false;

    public static int[] cellCoords = new int[36];
    public int[] gunList = null;
    public int[] attackParams;
    private int[] hitTable;
    public static int currentIndex = -1;
    private static int[] idleFrames = {40, 44, 47, 50, 53, 56};
    private static int[] rightKickOffsets = {41, 45, 48, 51, 54, 57};
    private byte lastDir;
    public static boolean debugMode = false;
    private static int pendingIndex = 0;
    public static int gunCapacity;
    private int[] boundsPoints;
    private int[] boundsBuffer;
    public boolean active3 = false;
    private boolean hasSpecial;
    private boolean hardDropEnabled = false;
    private boolean ghostVisible = false;
    public static int gunCount = 0;

    private void computeBounds() {
        Movable sideB = this.getSideB();
        byte state = this.cellX;
        sideB.fillPoints(88, this.boundsPoints);
        int originX = this.posX;
        int originY = this.posY;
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
            this.boundsPoints[0] = this.boundsPoints[0] ^ this.boundsPoints[6];
            // The three XOR steps exchange two ints in place without a temporary; this step and
            // the next must stay in this order or both values are lost.
            this.boundsPoints[6] = this.boundsPoints[6] ^ this.boundsPoints[0];
            this.boundsPoints[0] ^= this.boundsPoints[6];
            this.boundsPoints[1] = this.boundsPoints[1] ^ this.boundsPoints[7];
            this.boundsPoints[7] = this.boundsPoints[7] ^ this.boundsPoints[1];
            this.boundsPoints[1] ^= this.boundsPoints[7];
            this.boundsPoints[2] = this.boundsPoints[2] ^ this.boundsPoints[4];
            this.boundsPoints[4] = this.boundsPoints[4] ^ this.boundsPoints[2];
            this.boundsPoints[2] ^= this.boundsPoints[4];
            this.boundsPoints[3] = this.boundsPoints[3] ^ this.boundsPoints[5];
            this.boundsPoints[5] = this.boundsPoints[5] ^ this.boundsPoints[3];
            this.boundsPoints[3] ^= this.boundsPoints[5];
        }

        // Points are stored as x,y pairs, so the loop runs over half the array length; with the
        // 8-entry buffer that is four points.
        for (int i = 0; i < this.boundsPoints.length >> 1; ++i) {
            // The offsets from fillPoints are made absolute here, and boundsPoints keeps the
            // absolute values afterwards.
            this.boundsPoints[i << 1] += originX;
            this.boundsPoints[(i << 1) + 1] += originY;
            if (this.boundsPoints[i << 1] < minX) {
                minX = this.boundsPoints[i << 1];
            }

            if (this.boundsPoints[i << 1] > maxX) {
                maxX = this.boundsPoints[i << 1];
            }

            if (this.boundsPoints[(i << 1) + 1] < minY) {
                minY = this.boundsPoints[(i << 1) + 1];
            }

            if (this.boundsPoints[(i << 1) + 1] > maxY) {
                maxY = this.boundsPoints[(i << 1) + 1];
            }
        }

        // The box is widened by one unit on every side; for points spanning x 10..20 the stored
        // bounds are 9 and 21.
        this.bounds[0] = minX - 1;
        this.bounds[1] = minY - 1;
        this.bounds[2] = maxX + 1;
        this.bounds[3] = maxY + 1;
    }

    private void setCounter(int value) {
        this.tracks[0].offsetX = value;
    }

    public final int getCounter() {
        return this.tracks[0].offsetX;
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
            return this.pathCosts;
        }
        return this.bounds;
    }

    public final void onIdle() {
    }

    public final int getCurrentFrame() {
        return this.tracks[0].getFrame();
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
        return this.cellX;
    }

    public final void applyLayout(Movable movable) {
        this.layoutAt(this.anchorX, this.anchorY, this.anchorZ);
    }

    private void startIdle() {
        this.cancelAllEvents();
        this.currentState = 10;
        this.superSetPaused(false);
        this.getSideA().setAnimation(0, false, this.cellY);
        this.getSideB().setAnimation(59, true, this.cellY);
    }

    private void startSwitch(int dir) {
        this.currentState = 11;
        int current;
        // lastDir remembers the previous frame only when it really changes and the track had a
        // frame; -1 means none.
        if ((current = this.tracks[0].getFrame()) != dir && current != -1) {
            this.lastDir = (byte) current;
        }

        this.setCellY(dir);
        Movable sideB;
        (sideB = this.getSideB()).playAnimation(60, true, dir, this.getDuration());
        // The frame length is shifted left by 10 (times 1024) before dividing by the duration,
        // which keeps a fixed-point fraction in the playback rate.
        int frameTime = sideB.getFrameData()[4] << 10;
        current = Engine.pathCalc.divide(frameTime, this.getDuration());
        this.tracks[0].play(dir, current);
    }

    private void startFire(int dir) {
        Engine.log.playSound(21);
        Movable sideA = this.getSideA();
        Movable sideB = this.getSideB();
        this.currentState = 16;
        sideA.setAnimation(0, false, this.cellY);
        sideB.setAnimation(65, false, this.cellY);
        int frameTime = sideB.getFrameData()[4] << 10;
        int duration = Engine.pathCalc.divide(frameTime, this.getDuration());
        this.tracks[0].play(dir, duration);
    }

    public final void setActive(boolean active) {
        this.active3 = active;
    }

    private void startReload() {
        Movable sideA = this.getSideA();
        Movable sideB = this.getSideB();
        this.currentState = 22;
        sideA.setAnimation(0, false, this.cellY);
        if (this.hasSpecial) {
            sideB.setAnimation(70, true, this.cellY);
        } else {
            sideB.setAnimation(59, true, this.cellY);
        }

        ((Widget) (this.slots == null ? null : this.slots[8])).restart();
    }

    public final void startDrop() {
        Movable sideA = this.getSideA();
        Movable sideB = this.getSideB();
        this.cancelAllEvents();
        this.currentState = 24;
        sideA.setAnimation(0, false, this.cellY);
        sideB.setAnimation(72, false, this.cellY);
    }

    public final void linkMovable(Movable target) {
        Movable next;
        if ((next = this.getNext()) != null && target != null && next.canLink(target) && Engine.pathCalc.intersects(next.getAttackBounds(), target.getActiveBounds())) {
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
        Movable sideA = this.getSideA();
        Movable sideB = this.getSideB();
        sideB.playAnimation(22, true, this.cellY, this.getDuration());
        sideA.playAnimation(32, true, this.cellY, this.getDuration());
        this.cancelAllEvents();
        this.currentState = 28;
    }

    private void startWeaponSwitch(int dir) {
        this.superSetPaused(false);
        int current;
        if ((current = this.tracks[0].getFrame()) != dir && current != -1) {
            this.lastDir = (byte) current;
        }

        this.currentState = 29;
        this.steerToward(dir);
        this.setCellY(dir);
        Movable sideA = this.getSideA();
        sideA.playAnimation(33, true, this.cellY, this.getDuration());
    }

    public final boolean hasSlotGun() {
        Movable sprite;
        if ((sprite = this.getAltSprite()) != null) {
            return true;
        }

        return false;
    }

    public final void assignGun(int gun, Movable movable) {
        Engine.log.playSound(14);
        Movable sideA = this.getSideA();
        Movable sideB = this.getSideB();
        this.stopMoving();
        this.refreshDisplay2();
        this.cancelAllEvents();
        this.currentState = 30;
        this.stateValues[15] = gun;
        this.bindTo(movable);
        sideA.setAnimation(0, false, this.cellY);
        sideB.setAnimation(73, false, this.cellY);
    }

    private void bindTo(Movable movable) {
        this.setSlot((Sprite) movable, 24);
    }

    private Movable getAltSprite() {
        return (Movable) (this.slots == null ? null : this.slots[24]);
    }

    public final void selectAmmo(int slot, int amount) {
        applySlot(slot);
        this.addProgress(amount, false);
        GameData.instance.updateSlot(slot, amount);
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
        this.initSlots(25);
        this.bindChildren();
        super.onLeave();
        this.setLayer(1);
        Movable owner = this.getSideB2();
        this.setCellY(0);
        this.animSpeed = (short) 5;
        // Child widgets are created and then stored under fixed slot numbers; the other methods
        // read slots 8, 23 and 24 by those same numbers.
        Widget widget = (Widget) owner.createChild(3);
        widget.initBackground();
        this.setSlot((Sprite) widget, 4);
        owner.addChild((Sprite) widget, 0);
        Movable firstChild = (Movable) owner.createChild(4);
        Movable secondChild = (Movable) owner.createChild(4);
        firstChild.initialize();
        secondChild.initialize();
        this.setSlot((Sprite) firstChild, 17);
        this.setSlot((Sprite) secondChild, 18);
        widget = (Widget) owner.createChild(3);
        widget.initGauge();
        this.setSlot((Sprite) widget, 5);
        widget = (Widget) owner.createChild(3);
        widget.initMeter();
        this.setSlot((Sprite) widget, 6);
        widget = (Widget) owner.createChild(3);
        widget.initLabel();
        this.setSlot((Sprite) widget, 15);
        widget = (Widget) owner.createChild(3);
        widget.initIcon();
        this.setSlot((Sprite) widget, 7);
        widget = (Widget) owner.createChild(3);
        widget.initTimer();
        this.setSlot((Sprite) widget, 8);
        widget = (Widget) owner.createChild(3);
        widget.initCounter();
        this.setSlot((Sprite) widget, 9);
        widget = (Widget) owner.createChild(3);
        widget.initBadge();
        this.setSlot((Sprite) widget, 10);
        widget = (Widget) owner.createChild(3);
        widget.initMarker();
        this.setSlot((Sprite) widget, 11);
        widget = (Widget) owner.createChild(3);
        widget.initBanner();
        this.setSlot((Sprite) widget, 13);
        widget = (Widget) owner.createChild(3);
        widget.initIndicator();
        this.setSlot((Sprite) widget, 12);
        widget = (Widget) owner.createChild(3);
        widget.initFrame();
        this.setSlot((Sprite) widget, 14);
        levelThresholds = new int[20];

        // Thresholds go up by 80 for each level: index 0 is 160 and index 19 is 1680.
        for (int i = 0; i < levelThresholds.length; ++i) {
            levelThresholds[i] = 80 * (i + 2);
        }

        this.setPriority(16);
        this.blockB = (Block) GameData.instance.loadResource(476);
        this.blockC = (Block) GameData.instance.loadResource(521);
        this.blockD = (Block) GameData.instance.loadResource(522);
        this.blockA = (Block) GameData.instance.loadResource(477);
        this.blockA.setVisible(false);
        this.blockF = (Block) GameData.instance.loadResource(512);
        this.blockE = (Block) GameData.instance.loadResource(513);
        this.blockE.setVisible(false);
        animator = (Block) GameData.instance.loadResource(475);
        bulletSprite = (Block) GameData.instance.loadResource(97);

        // The first row with a positive second count becomes the selected index; if there is none,
        // both values stay as they were.
        for (int i = 0; i < slotCounts.length; ++i) {
            if (slotCounts[i][1] > 0) {
                GameData.selectedIndex = i;
                Battle.cellCountB = i;
                break;
            }
        }

        handSprite = (Block) GameData.instance.loadResource(478);
        this.blockJ = (Block) GameData.instance.loadResource(219);
        this.blockJ.setVisible(false);
        this.blockK = (Block) GameData.instance.loadResource(474);
        this.blockK.setVisible(false);
        this.attackParams = new int[13];
        this.hitTable = new int[19];
        // gunList begins as a copy of cellCoords, so changes to it do not touch the shared static
        // array.
        this.gunList = new int[Battle.cellCoords.length];
        // It must come before resetGuns, which reads and writes gunList.
        System.arraycopy(Battle.cellCoords, 0, this.gunList, 0, Battle.cellCoords.length);
        this.pathCosts = new int[4];
        this.pathCells = new int[16];
        this.boundsPoints = new int[8];
        this.boundsBuffer = new int[8];
        this.scratchBuffer = new int[4];
        this.facing = (byte) 0;
        this.resetGuns();
    }

    public final void addGun(int type, int level) {
        for (int i = 0; i < gunCount; ++i) {
            // gunList holds pairs: entry 2i is the type, entry 2i+1 the level. A type/level pair
            // already present is rejected.
            if (this.gunList[i << 1] == type && this.gunList[(i << 1) + 1] == level) {
                Engine.log.print(new StringBuffer().append("Add gun:the gun already exist! ").append(type).toString());
                return;
            }
        }

        // Capacity is half the array length, because every gun takes two entries.
        if (gunCount >= this.gunList.length >> 1) {
            Engine.log.print("Add gun fail:out of bounds!");
            return;
        }

        this.gunList[gunCount << 1] = type;
        this.gunList[(gunCount << 1) + 1] = level;
        ++gunCount;
        int current = this.getStepDelay();
        // If the currently selected pair is the empty marker -1, the first gun in the list becomes
        // the position.
        if (this.gunList[current << 1] == -1) {
            this.setPosition(this.gunList[0], this.gunList[1]);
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
                    this.setPosition(this.gunList[0], this.gunList[1]);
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
        for (int i = 0; i < GameData.slotOrder.length; ++i) {
            short slot;
            if ((slot = GameData.slotOrder[i]) == -1) {
                break;
            }

            // Each slot number picks a type/level pair out of cellCoords.
            this.addGun(cellCoords[slot << 1], cellCoords[(slot << 1) + 1]);
        }

        if (Scene.currentMode != null) {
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
            for (int i = 0; i < GameData.slotOrder.length; ++i) {
                short slot;
                if ((slot = GameData.slotOrder[i]) == currentIndex) {
                    index = i;
                    break;
                }

                if (slot == -1) {
                    break;
                }
            }
        }

        this.setPosition(this.gunList[index << 1], this.gunList[(index << 1) + 1]);
        this.attackParams[12] = index;
    }

    public final int getSlotIndex() {
        return this.stateValues[11];
    }

    public final void setSlotIndex(int index) {
        this.stateValues[11] = index;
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
        if (!this.isAiming()) {
            return;
        }
        switch (this.currentState) {
            case 36:
                if (this.finished) {
                    this.startAim();
                    break;
                }
                this.resetBoard();
                this.getSideA().playAnimation(idleFrames[this.attackParams[0]], true, this.cellY, this.getDuration());
                break;
            case 37:
                if (selected != null) {
                    selected.detach();
                }
                this.getSideA().playAnimation(idleFrames[this.attackParams[0]], true, this.cellY, this.getDuration());
                this.resetBoard();
        }

        Scene.instance.refresh();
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

            this.dirty = false;
            // stateValues[14] looks like a countdown that updateIdle waits on until it reaches
            // zero or below.
            this.stateValues[14] = 1000;
            this.cancelAllEvents();
            if (this.hasTarget() || this.active3) {
                Scene scene;
                (scene = (Scene) this.getSideB2()).clearActions();
                scene.startActions();
                this.currentState = 38;
                return;
            }

            this.getSideA().playAnimation(idleFrames[this.attackParams[0]], true, this.cellY, this.getDuration());
            this.getSideB().playAnimation(22, true, this.cellY, this.getDuration());
            Scene scene;
            (scene = (Scene) this.getSideB2()).clearActions();
            scene.startActions();
            this.currentState = 38;
            return;
        }

        this.dirty = true;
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
        this.stateValues[14] = 1000;
        this.currentState = 39;

        // play the tone with the sound mode temporarily overridden
        int savedMode = SoundConfig.mode;
        SoundConfig.mode = -2;
        Engine.log.playTone(5, 1);
        SoundConfig.mode = savedMode;

        this.cancelAllEvents();
        if (this.hasTarget() || this.active3) {
            Scene scene;
            (scene = (Scene) this.getSideB2()).clearActions();
            scene.startActions();
            return;
        }

        this.getSideA().playAnimation(idleFrames[this.attackParams[0]], true, this.cellY, this.getDuration());
        this.getSideB().playAnimation(22, true, this.cellY, this.getDuration());
        Scene scene;
        (scene = (Scene) this.getSideB2()).clearActions();
        scene.startActions();
    }

    private void updateIdle() {
        int timer = this.stateValues[14];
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
                    GameData.instance.flushQueued();
            }

            Scene.instance.refresh();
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
                    GameData.instance.flushQueued();
            }

            Scene.instance.refresh();
            return;
        }

        this.superSetPaused(true);
        this.refreshDisplay2();
        this.setCellY(2);
        this.spawnEffect(174, false, Engine.sfx);
        // A fire (39) ends in state 36 and a switch ends in 37, which updateFire then handles.
        if (this.currentState == 39) {
            GameData.instance.flushQueued();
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
        if ((target = this.getTarget3()) != null) {
            return true;
        }

        return false;
    }

    public final Movable getSpecialSprite() {
        return (Movable) (this.slots == null ? null : this.slots[23]);
    }

    private int getCounterMin() {
        return this.tracks[0].baseOffset;
    }

    public final boolean hasSpecial() {
        Movable selected;
        if ((selected = this.getSelected()) != null) {
            return selected.isSpecial();
        }

        return false;
    }

    public final int getCounterRaw() {
        return this.tracks[0].offsetX;
    }

    private void superSetPaused(boolean paused) {
        super.setPaused(paused);
    }
}
