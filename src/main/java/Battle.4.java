public final class Battle extends UnitActor {
    public static int STATE_IDLE_A;
    public static int baseValue;
    public static int stepValue;
    public static int limitValue;
    public static int rangeValue;
    public static int spawnHeight;
    public static int engageRange;
    public static int scaleValue;
    public static int sizeValue;
    private Block blockA;
    private Block blockB;
    private Block blockC;
    private Block blockE;
    static Block animator;
    private Block blockK;
    public static int[][] cellTable = new int[6][2];
    public static int cellCountA = 0;
    public static int cellCountB = 0;
    public static int facing;
    public static int counter;
    private boolean busy = false;
    private boolean dirty = false;
    private boolean animating = false;
    private int[] pathCells;
    private static boolean firstPass = true;
    public int[] attackParams;
    private int[] hitTable;
    private int accumulator = 0;
    private byte lastDirection = -1;
    private static int[] scratchBuffer2 = new int[20];
    private boolean canMoveRight = true;
    private static int[] switchAnimIds = {40, 44, 47, 50, 53, 56};
    private static int[] fireAnimIds = {41, 45, 48, 51, 54, 57};
    private static int[] attackFrames = {42, 46, 49, 52, 55, 58};
    private boolean flipToggle = false;
    private static int attackMaskFive = 134218242;
    private static int activeSlot = 0;

    /**
     * Runs one turn for this unit in a fixed order: tile state, a side-A shot, then either an item
     * use or the regular attack cycle, then engaging the held node. Any branch that returns early
     * skips every later phase for this turn.
     */
    private void processTurn() {
        busy = true;
        if (cellCountA > 0) {
            Application.gameLogic.toggleMusic();
        }
        Battle self = this;
        Widget lq;
        if ((lq = (Widget)(self.widgets == null ? null : self.widgets[5])).isActive() && ((Movable)lq).isIdle()) {
            self.applyTileState();
        }
        Battle self1 = this;
        Movable ln;
        int i1;
        // i1 is 1 only while side A has the type found at routeTable[31]. In that mode the regular
        // attack cycle below is skipped, because i2 ends up non-zero and the method returns.
        if ((i1 = (ln = getSideA()).getTypeId() == UnitActor.routeTable[31] ? 1 : 0) != 0) {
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
                switch (cellTable[cellCountB][0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        {
                            int i2 = cellTable[cellCountB][0];
                            Battle self3 = self2;
                            int[] scratch = scratchBuffer2;
                            Movable ln1;
                            ((Movable)(ln1 = self3.getSideA())).readPoint(0, scratch);
                            // -19870226 marks a point that is not set
                            if (scratch[0] != -19870226) {
                                Codec.display.playSound(32);
                                Movable ln2;
                                Movable ln3;
                                Movable ln4;
                                Movable ln5 = (Movable)(ln4 = (ln3 = (Movable)(ln2 = self3.getScene())).spawn());
                                Movable ln6 = self3.getSideB();
                                int[] is = Codec.rng.getPointBuffer(0);
                                ((Movable)ln6).readPoint(2, is);
                                int i3 = is[0];
                                int i4 = is[1];
                                Battle self4 = self3;
                                int i5 = self3.offsetX + i3;
                                Battle self5 = self3;
                                int i6 = self3.offsetY + i4;
                                Battle self6 = self3;
                                byte cellY = self3.cellY;
                                Movable ln7 = (Movable)ln5;
                                Battle self7 = self3;
                                ln7.setKind(self3.kind);
                                // A unit whose cellY is 1 to 3 spawns its shot on layer 6. Any
                                // other cellY, including 0 and negatives, uses layer 5. The
                                // position is the same either way.
                                if (cellY > 0 && cellY <= 3) {
                                    ln5.setPosition(i5, spawnHeight, i6);
                                    ln5.setLayer(6);
                                } else {
                                    ln5.setPosition(i5, spawnHeight, i6);
                                    ln5.setLayer(5);
                                }
                                Movable c5 = Codec.rng;
                                Battle self8 = self3;
                                int o31 = c5.angleFor(self3.cellY);
                                Battle self9 = self3;
                                byte kind = self3.kind;
                                ln4.launch(o31, i2);
                                // For a selection in state 8, activeSlot counts down and is
                                // clamped so it never goes below 0.
                                if (self3.getSelected() != null && self3.getSelected().getStateCode() == 8 && --activeSlot < 0) {
                                    activeSlot = 0;
                                }
                                setFacing(cellTable[cellCountB][0], 1);
                                Widget lq1;
                                (lq1 = (Widget)(self3.widgets == null ? null : self3.widgets[2])).setFrames(0, 2);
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
            if (getCount(cellTable[cellCountB][0]) > 0) {
                switch (cellTable[cellCountB][0]) {
                    case 2:
                        {
                            Battle self3 = self2;
                            short energy = self2.energy;
                            Battle self4 = self2;
                            // Energy rises by 100 only while it is below the maximum. Nothing here
                            // caps the result, so a unit 10 short of the maximum ends 90 above it.
                            if (energy < self2.maxEnergy) {
                                Codec.display.playSound(44);
                                self2.addEnergy(100);
                                setFacing(cellTable[cellCountB][0], 1);
                            }
                            break;
                        }
                    default:
                        {
                            Movable ln1;
                            Movable ln2 = ln1 = self2.getSideA();
                            Battle self3 = self2;
                            ln2.playAnim(31, false, self2.cellY, self2.getDuration());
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
        Codec.canvas.collectPoints(1, 2, 0, 1, self4.pathCells);
        Battle self5 = self4;
        int i3 = self4.offsetX;
        Battle self6 = self4;
        int i4 = self4.offsetY;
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
            self7.trackTarget((Movable)ln1);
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
                if ((ln4 = self10.getSideA()).getAnimId() != i8) {
                    self10.lastDirection = -1;
                }
                Movable ln5;
                if ((ln5 = (Movable)ln4).isIdle() || ln4.getAnimId() != i8) {
                    Battle self12 = self10;
                    ln4.resetAnim(0, false, self10.cellY);
                    Battle self13 = self10;
                    ln4.playAnim(i8, false, self10.cellY, self10.getDuration());
                    int t1 = ln5.getFrameTime();
                    Battle self14 = self10;
                    int i9 = self10.attackParams[6];
                    // The frame time is scaled by attackParams[6], so that parameter sets the
                    // attack speed for every type.
                    ln5.setFrameTime(Codec.rng.scale(t1, i9));
                }
                int holdTime = ((Movable)ln2).getHoldTime();
                // Same hold-time gate as in side-A mode: at most one volley per distinct hold
                // value.
                if (self2.lastDirection == holdTime) {
                    return;
                }
                self2.lastDirection = (byte)holdTime;
                int[] scratch = scratchBuffer2;
                ((Movable)ln2).readPoint(0, scratch);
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
                                Movable ln9 = (Movable)(ln8 = (ln7 = (Movable)(ln6 = self13.getScene())).spawn());
                                Movable ln10 = self13.getSideB();
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln10).readPoint(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self19 = self13;
                                // The muzzle point is the sum of three parts: the read point, the
                                // unit offset, and side B's point 2. The same sum is used for
                                // every type.
                                int i18 = i17 + self13.offsetX + i15;
                                int i19 = is[1];
                                Battle self20 = self13;
                                int i20 = i19 + self13.offsetY + i16;
                                // The third coordinate adds spawnHeight on top of y. Every shot in
                                // this switch is placed this way.
                                ln9.setPosition(i18, spawnHeight, i20 + spawnHeight);
                                self13.canMoveRight = !self13.canMoveRight;
                                Movable ln11;
                                Movable ln12 = (Movable)(ln11 = self13.getHeldNode());
                                // Type 0 always reads the held node's coordinates. Nothing in this
                                // branch checks that node for null first.
                                int m1 = Codec.rng.angleOf(ln12.getX() - ln9.getX(), ln12.getY() - ln9.getY());
                                boolean z1 = self13.tryTriggerEffect();
                                Battle self21 = self13;
                                int i21 = self13.attackParams[4];
                                Battle self22 = self13;
                                int i22 = self13.attackParams[5];
                                Battle self23 = self13;
                                ln8.fire(m1, i10, i11, z1, i21, i14, i22, i13, i12, self13.kind);
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln6).readPoint(2, is1);
                                int i17 = is1[0];
                                int i18 = is1[1];
                                int i19 = is[0];
                                Battle self22 = self13;
                                int i20 = i19 + self13.offsetX + i17;
                                int i21 = is[1];
                                Battle self23 = self13;
                                int i22 = i21 + self13.offsetY + i18;
                                boolean z1 = self13.tryTriggerEffect();
                                Movable ln7 = (Movable)world;
                                int k1;
                                // The spread is worked out in angle units scaled by 1024. The
                                // total arc is indexOf << 10, and the step is that arc divided by
                                // slots - 1. Example: indexOf 60, 3 slots, facing 90. The arc is
                                // 61440, the step is 30720, and the start is 92160 - 30720 =
                                // 61440. The shots go at 60, 90 and 120.
                                int i23 = (k1 = Table.indexOf(i10, i11)) << 10;
                                Battle self24 = self13;
                                Battle self25 = self13;
                                int i24;
                                int slots = Table.slotsFor(i24 = self13.attackParams[1]);
                                // The step divides by slots - 1. Unlike type 3, this branch has no
                                // branch for a single slot.
                                int i25 = i23 / (slots - 1);
                                Movable c5 = Codec.rng;
                                Battle self26 = self13;
                                int o31;
                                int i26;
                                // The start is half the arc before the facing angle, so the fan is
                                // centred on the direction the unit faces.
                                int i27 = (i26 = (o31 = c5.angleFor(self13.cellY)) << 10) - (i23 >> 1);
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
                                    ln8.fire(i32, i10, i11, z1, i15, i14, i16, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln8).readPoint(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.offsetX + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.offsetY + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11;
                                if ((ln11 = (Movable)(ln10 = self13.getHeldNode())) != null) {
                                    // Type 2 aims at the held node with a random offset between -5
                                    // and 5, limited to plus or minus Codec.jitter. The volley is
                                    // skipped when there is no held node, but the widget update
                                    // and the timer still run.
                                    int l1 = Codec.rng.randomBetween(-5, 5);
                                    int b1 = Codec.rng.clamp(l1, -Codec.jitter, Codec.jitter);
                                    int m1 = Codec.rng.angleOf(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    boolean z1 = self13.tryTriggerEffect();
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    Battle self24 = self13;
                                    ln7.fire(m1 + b1, i10, i11, z1, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                int slotCount = Table.countFor(i15 = self13.attackParams[1]);
                                Movable ln7 = self13.getSideB();
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln7).readPoint(2, is1);
                                int i16 = is1[0];
                                int i17 = is1[1];
                                int i18 = is[0];
                                Battle self22 = self13;
                                int i19 = i18 + self13.offsetX + i16;
                                int i20 = is[1];
                                Battle self23 = self13;
                                int i21 = i20 + self13.offsetY + i17;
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
                                    int i25 = (i24 = (k1 = Table.indexOf(i10, i11)) << 10) / (slotCount - 1);
                                    Movable c5 = Codec.rng;
                                    Battle self26 = self13;
                                    int o31;
                                    int i26;
                                    int i27 = (i26 = (o31 = c5.angleFor(self13.cellY)) << 10) - (i24 >> 1);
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
                                        ln8.fire(i32, i10, i11, false, i22, i14, i23, i13, i12, self13.kind);
                                    }
                                } else {
                                    Movable ln8;
                                    Movable ln9;
                                    (ln9 = (Movable)(ln8 = ln6.spawn())).setPosition(i19, spawnHeight, i21 + spawnHeight);
                                    Battle self26 = self13;
                                    short c5 = self13.wrappedPosition;
                                    Battle self27 = self13;
                                    ln8.fire(c5, i10, i11, false, i22, i14, i23, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln8).readPoint(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.offsetX + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.offsetY + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11 = (Movable)(ln10 = self13.getHeldNode());
                                // updateWobble runs before the aim even when no node is held, so
                                // the accumulator keeps changing on shots that never fire.
                                self13.updateWobble();
                                if (ln11 != null) {
                                    int m1 = Codec.rng.angleOf(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    // The aim is bent by the current accumulator value.
                                    int i23 = m1 + self13.accumulator;
                                    Battle self24 = self13;
                                    ln7.fire(i23, i10, i11, false, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                int[] is1 = Codec.rng.getPointBuffer(0);
                                ((Movable)ln8).readPoint(2, is1);
                                int i15 = is1[0];
                                int i16 = is1[1];
                                int i17 = is[0];
                                Battle self20 = self13;
                                int i18 = i17 + self13.offsetX + i15;
                                int i19 = is[1];
                                Battle self21 = self13;
                                int i20 = i19 + self13.offsetY + i16;
                                Movable ln9;
                                (ln9 = (Movable)ln7).setPosition(i18, spawnHeight, i20 + spawnHeight);
                                Movable ln10;
                                Movable ln11 = (Movable)(ln10 = self13.getHeldNode());
                                self13.updateWobble();
                                if (ln11 != null) {
                                    int m1 = Codec.rng.angleOf(ln11.getX() - ln9.getX(), ln11.getY() - ln9.getY());
                                    Battle self22 = self13;
                                    int i21 = self13.attackParams[4];
                                    Battle self23 = self13;
                                    int i22 = self13.attackParams[5];
                                    Battle self24 = self13;
                                    ln7.fire(m1, i10, i11, false, i21, i14, i22, i13, i12, self13.kind);
                                }
                                Widget lq1;
                                (lq1 = (Widget)(self13.widgets == null ? null : self13.widgets[2])).setFrames(0, 2);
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
                                (a6 = Application.gameLogic).showCount(self22.hitTable[i22]);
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
            Movable c5 = Codec.rng;
            Battle self8 = self2;
            int i5 = self2.offsetX - ((Movable)ln2).getX();
            Battle self9 = self2;
            int q1;
            // The unit engages only a held node of category 6 within engageRange. Any other node,
            // or one out of range, stops movement.
            if ((q1 = c5.distance(i5, self2.offsetY - ((Movable)ln2).getY())) < engageRange && ((Sprite)ln2).category == 6) {
                // A successful interaction ends the turn right away.
                if (self2.tryInteract((Movable)ln2)) {
                    Widget lq1;
                    (lq1 = (Widget)self2.getWidget(5)).isActive();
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
        Movable ln;
        // While the attack animation is still playing, it is played again without looping, and
        // only an idle one hands over to movement. Either path resets lastDirection so the next
        // hold value fires.
        if ((ln = getSideA()).getAnimId() == attackFrames[i1]) {
            if (((Movable)ln).isIdle()) {
                if (isSpeedBoosted()) {
                    int i2 = fireAnimIds[i1];
                    Battle self1 = this;
                    ln.playAnim(i2, true, cellY, getDuration());
                } else {
                    int i2 = switchAnimIds[i1];
                    Battle self1 = this;
                    ln.playAnim(i2, true, cellY, getDuration());
                }
            } else {
                int i2 = attackFrames[i1];
                Battle self1 = this;
                ln.playAnim(i2, false, cellY, getDuration());
            }
            lastDirection = -1;
            return;
        }
        if (isSpeedBoosted()) {
            int i2 = fireAnimIds[i1];
            Battle self1 = this;
            ln.playAnim(i2, true, cellY, getDuration());
            return;
        }
        int i2 = switchAnimIds[i1];
        Battle self1 = this;
        ln.playAnim(i2, true, cellY, getDuration());
    }

    /**
     * Boosted exactly when currentState is 1. This changes both the counter reset and the choice
     * of move animation.
     */
    private boolean isSpeedBoosted() {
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
        Movable ln = getSideA();
        boolean z1 = false;
        int l1;
        // The effect is spawned before the shot itself is created by the caller.
        if ((l1 = Codec.rng.randomBetween(0, 100)) <= 5) {
            z1 = true;
            GameLogic lw = (GameLogic)Codec.display.getLogic();
            Movable ln1 = (Movable)ln;
            lw.spawnEffect(ln1.getCenterX(), ln1.getCenterY());
        }
        return z1;
    }

    /**
     * Clears only the animating flag. Both the idle branch and the out-of-range branch rely on
     * this to let the next turn issue move orders again.
     */
    private void stopMoving() {
        Codec.display.getLogic();
        animating = false;
    }
}
