/**
 * Player-controlled actor: collision handling against other actors, combo and score
 * tracking, and the per-type unit counters shown on the HUD.
 */
public final class Battle extends UnitActor {
    /**
     * Frame step that getDuration returns while the effect icon in child slot 7 is active, in
     * place of Codec.frameStep. Every route timed through getDuration then plays at this step
     * until the icon stops being active.
     */
    public static int effectFrameStep;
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
    /**
     * Bound of the aim wobble: updateWobble swings the wobble field between minus and plus this
     * value. Type-4 shots add the current wobble to their aim angle, so this sets how far they can
     * stray from the target.
     */
    public static int wobbleLimit;
    /**
     * Wobble speed per tick. updateWobble multiplies it by the world delta through Codec.math.mul
     * to get the step it adds or subtracts on each call.
     */
    public static int wobbleRate;
    /**
     * Height at which processTurn places shots and thrown items, passed as the y coordinate. Shots
     * also get it added to their z coordinate; thrown items do not.
     */
    public static int spawnHeight;
    /**
     * Distance under which processTurn offers an aim target of sprite type 6 to tryInteract after
     * firing. A farther target, or one of another type, stops the walk instead.
     */
    public static int engageRange;
    /**
     * Drive speed magnitude at or above which a driven vehicle that touches another actor in
     * linkTo attaches itself to that actor's getNext. Both forward (speed at or above it) and
     * reverse (speed below its negative) count.
     */
    public static int pushSpeedThreshold;
    /**
     * Speed of the sideways push that linkTo gives the second walker when only edge 0-1 or only
     * edge 3-2 of the vehicle outline crosses the other box.
     */
    public static int nudgeSpeed;
    /**
     * Marker offsets used by onFrame for child slot 0: markerOffsetX is added to x and
     * markerOffsetZ is subtracted from z.
     */
    public static int markerOffsetX;
    public static int markerOffsetZ;
    /**
     * Speed of the push on layers[1] that stepForward and stepBackward give after a turn is undone
     * because an outline point landed on a tile.
     */
    public static int turnPushSpeed;
    /**
     * Distance by which the turn code shifts two outline points before probing tileAt. The push is
     * only given when both shifted points are on tile 0.
     */
    public static int turnProbeOffset;
    /**
     * Drive speed below which takeCrashDamage does nothing. Reverse speeds are negative, so they
     * stay below a positive threshold.
     */
    public static int crashSpeedThreshold;
    /**
     * Entity 477, fetched in onLeave. updateState shows it while a vehicle is offered and mounts a
     * pending one when it is tapped. handleInput leaves the vehicle when it is tapped while
     * driving.
     */
    private Block mountButton;
    /**
     * Entity 476. In state 0 a hold starts the charge (states 4 and 5) and a tap starts a melee
     * attack. onStart hides it when the controls are hidden and while the swim controls are in
     * use.
     */
    private Block actionButton;
    /**
     * Entity 521. It is hidden together with the steering blocks 223 to 230 while surfacing, and
     * shown again once the bubbles are hidden.
     */
    private Block padButton;
    /**
     * Entity 522. It is enabled and shown only for touch layout 0; every other layout disables it.
     */
    private Block layoutZeroButton;
    /**
     * Entity 513. It is shown beside mountButton only when Application.firstRunFlag is set, and
     * hidden with the button.
     */
    private Block mountHint;
    /**
     * Entity 512. It is enabled in touch layouts 1 and 2 when Application.extraControls is set,
     * and disabled otherwise.
     */
    private Block extraButton;
    /**
     * Entity 475. While it is active and no throw is running, processTurn treats the turn as an
     * item use. refreshItemDisplay sets its frame pair from the selected item type.
     */
    static Block itemIcon;
    /**
     * Entity 97. refreshItemDisplay writes the selected slot's count into its text.
     */
    static Block itemCountLabel;
    /**
     * Entity 478. At the end of onStart's mode 5 it is enabled while busy is set and disabled when
     * the controls are hidden.
     */
    static Block handSprite;
    /**
     * Entity 219, hidden once in onLeave.
     */
    private Block blockJ;
    /**
     * Entity 474. While swimming it is the dive button, shown in place of actionButton. In the
     * non-touch layout onStart hides it in every state except 29.
     */
    private Block altActionButton;
    /**
     * Running totals per item type 0 to 5. addItems adds to them. removeItems subtracts, clamps at
     * zero, then lowers any total that is above its row's remaining count.
     */
    public static int[] typeCounts = new int[6];
    // Each entry: [0] unit type, [1] count
    public static int[][] slotCounts = new int[6][2];
    /**
     * Number of leading rows of slotCounts in use. removeItems shifts the later rows up when one
     * empties, so the used rows stay packed at the front.
     */
    public static int usedSlots = 0;
    /**
     * Row of slotCounts that the HUD display and item use read. selectItemType cycles it, and
     * removeItems steps it back one (not below 0) when a row empties.
     */
    public static int selectedSlot = 0;
    /**
     * Sum of every addPoints call, shown on the HUD gauge. Negative amounts are added as 0.
     */
    public static int score = 0;
    public static int cellCountD = 0;
    public static int cellCountE = 0;
    /**
     * Kills since the last hit or timeout. creditKill raises it to at most 99. A hit in
     * unlinkFrom, an expired delays[7] in onStart, or reset sets it back to 0.
     */
    private static int combo = 0;
    /**
     * Highest combo reached. creditKill raises it whenever combo passes it, and nothing in this
     * class lowers it.
     */
    public static int bestCombo;
    public static int kills;
    public static int damageTaken;
    /**
     * Current level, 0 to 19. maxEnergy is 100 plus 10 per level, so level 4 gives 140.
     * addProgress and levelUp stop once levelIndex + 1 reaches 20.
     */
    public static int levelIndex;
    /**
     * Progress toward the next threshold. addProgress subtracts the threshold on a level-up and
     * keeps the remainder.
     */
    public static int levelProgress;
    /**
     * Built in onLeave as 80 * (i + 2): 160 to leave level 0, 240 to leave level 1, and so on up
     * to 1680 at index 19.
     */
    private static int[] levelThresholds;
    /**
     * Set by handleCommand 28 and cleared by returnToIdle or command 0. While it is set, state 2
     * and updateFire go back to the aim state instead of idling, and despawn leaves the state
     * alone.
     */
    private boolean aiming = false;
    // Set by each turn of normal play (processTurn); the level starts in normal play, controls shown.
    private boolean busy = true;
    /**
     * A level-up deferred by addProgress, or by requestLevelUp during states 37 and 38. onStart
     * calls requestLevelUp each tick until it runs and clears the flag.
     */
    private boolean levelUpPending = false;
    /**
     * Set by requestSwitch when state 36 or 39 is running. onStart retries the switch each tick
     * until requestSwitch gets past its checks and clears it.
     */
    private boolean switchPending = false;
    /**
     * Next position in patternSequence. It wraps to 0 at the end, so with one entry every melee
     * attack plays the same route.
     */
    private int patternIndex = 0;
    /**
     * Set when a melee attack starts in state 0. While it is set: hits are not taken, getBonusSlot
     * reports 11, getSpeedLimit reports 20, refreshBounds fills attackReach, and states 0 and 4 do
     * not start. stopMoving and returnToIdle clear it.
     */
    private boolean attacking = false;
    /**
     * Side B route ids that successive melee attacks play in order. The 1000 timer in delays[9]
     * decides whether the sequence continues or restarts.
     */
    private static int[] patternSequence = {34};
    /**
     * Eight interleaved x,z pairs. processTurn fills it with frameBox and shifts it to the
     * player's position. refreshBounds overwrites it from side B's path while attacking, and
     * getSpan and getPathX/Z read it.
     */
    private int[] attackReach;
    /**
     * Counter that updateState steps from 3 to 9 and back to 3 on each call. onStart sets it to 0
     * while driving, which passes handleInput's leave test (3 or less) and fails updateState's
     * mount test (3 or more) until it climbs back.
     */
    private static int initialMode = 3;
    /**
     * Set once the swim controls have been swapped in. The driving, transit and normal branches of
     * onStart clear it, so the swap runs again on the next swim.
     */
    private static boolean altControlsShown = false;
    /**
     * When false, processTurn does not fire at a live target and only the move animation runs.
     */
    private static boolean firingEnabled = true;
    /**
     * When set, chooseTarget takes the nearest active target in range and skips the facing and
     * move-angle tests. toggleAimNearest flips it.
     */
    private static boolean aimNearest = false;
    /**
     * Eighteen interleaved type and level pairs. resetGuns picks from them by the slot numbers in
     * Application.equippedSlots, and advanceUntil maps a selected pair back to its position here.
     */
    public static int[] allGuns = new int[36];
    /**
     * This player's own weapon list of interleaved type and level pairs; only the first gunCount
     * pairs are in use. onLeave copies allGuns into it.
     */
    public int[] gunList = null;
    /**
     * Weapon parameters written by selectWeapon: [0] type, [1] level, [2] aim tolerance, [3] gauge
     * value, [4] damage, [5] delay, [6] animation speed factor, [7] charges per refill, [8] range,
     * [9] recoil, [10] cooldown, [11] range times damage, [12] position in gunList.
     */
    public int[] attackParams;
    /**
     * Charges left per weapon. chargeIndex gives type * 3 + level for types 0 to 5 (slots 0 to 17)
     * and slot 18 for type 40. refillCharges resets the current slot to attackParams[7].
     */
    private int[] charges;
    /**
     * Position in allGuns of the pair advanceUntil last selected, or -1 when it matched none.
     * selectGunIndex looks this value up in equippedSlots to restore the selection.
     */
    public static int currentIndex = -1;
    /**
     * Direction of updateWobble: true adds each step, false subtracts it. It flips after the
     * wobble passes a bound.
     */
    private boolean wobbleRising;
    private int wobble = 0;
    private static boolean hardDropFlag = false;
    /**
     * Side A hold time at the last shot or throw. A new projectile spawns only when the hold time
     * differs, so each animation frame fires at most once. Setting it to -1 lets the next frame
     * fire.
     */
    private byte lastShotFrame = -1;
    /**
     * The first advanceSequence after reset clears this flag instead of playing sound 27, so the
     * weapon shown at spawn makes no switch sound.
     */
    private boolean firstAdvance = true;
    /**
     * Buffer that side A's path 0 or 90 writes the muzzle point into before a shot or throw.
     * Geometry.EMPTY in element 0 means there is no point this frame and nothing spawns.
     */
    private static int[] muzzlePoint = new int[20];
    /**
     * Flipped on each type-0 shot.
     */
    private boolean shotSide = true;
    /**
     * Stand routes for side A, indexed by weapon type 0 to 5 alongside walkAnims and attackAnims
     * below. Type 40 is not a valid index here.
     */
    private static int[] standAnims = {40, 44, 47, 50, 53, 56};
    private static int[] walkAnims = {41, 45, 48, 51, 54, 57};
    private static int[] attackAnims = {42, 46, 49, 52, 55, 58};
    /**
     * Alternates type-0 shots between routes 42 and 43; each shot flips it.
     */
    private boolean flipToggle = false;
    /**
     * Value loaded into delays[11] when a hold of the action button finds it below -100.
     * clearQueue stores Geometry.EMPTY there, so each new hold starts from this delay.
     */
    private static int holdDelay = 500;
    /**
     * Walker direction before the last change of heading. It is only kept when the walker had a
     * direction (not -1). onLayersReady and linkTo choose their sideways slide from it.
     */
    private byte previousDirection;
    public static long elapsedTicks = 0L;
    /**
     * Recovery time written to delays[6] after a hit or on resetToSpawn. unlinkFrom applies no new
     * damage while delays[6] is positive.
     */
    private static int hitRecoveryTime = 1200;
    /**
     * When set, unlinkFrom plays the hit sound and reaction but skips damage, damageTaken and the
     * recovery time.
     */
    public static boolean debugMode = false;
    private static boolean clearAnimFlag = false;
    /**
     * Fourth value of the array getBounds() returns, after x, y and z.
     */
    public static int pendingKey;
    /**
     * Tile masks for isBlockedAt. The first is used for facing 0 and 3, the second for facing 1,
     * the third for facing 2, the fourth while swimming, and the fifth while crossing or climbing
     * out.
     */
    private static int collisionMaskOne = 134742662;
    private static int collisionMaskTwo = 134744708;
    private static int collisionMaskThree = 134750852;
    private static int collisionMaskFour = 75513863;
    private static int collisionMaskFive = 134218242;
    private static int spriteFrameF = 0;
    /**
     * Last running total reported for type-5 pickups. addItems adds only the increase over it. A
     * throw while the selected unit reports state code 8 lowers it by one, not below 0.
     */
    private static int activeSlot = 0;
    /**
     * Acceleration that handleInput writes to the first walker, positive for gas and negative for
     * reverse. A quarter of it (driveAcceleration >> 2) is the speed needed before a turn control
     * turns the vehicle.
     */
    public static int driveAcceleration;
    /**
     * Speed limit, plus or minus, that the first walker gets on mounting. The gas sound plays
     * below it. stepForward and stepBackward divide by driveMaxSpeed / 10.
     */
    public static int driveMaxSpeed;
    public static int limit2;
    /**
     * Set on any tick with no drive control held. Holding reverse (225) from a standstill
     * accelerates backward only once it is set; otherwise the vehicle is held still.
     */
    private boolean reverseReady = false;
    /**
     * Builds up while a turn control is held. stepForward adds to it and stepBackward subtracts; a
     * heading step happens only once it reaches plus or minus maxAccumulator, and then it is reset
     * to 0.
     */
    private int turnAccumulator = 0;
    private static int maxAccumulator = Codec.maxValue;
    /**
     * Four corner points of the vehicle, x and z interleaved. computeBounds writes them, and the
     * turn, collision and debug-outline code read them.
     */
    private int[] outline;
    /**
     * Four x,z offsets written by side B's path 91. leaveVehicle tries them in turn to find a spot
     * where the player can stand.
     */
    private int[] exitOffsets;
    /**
     * Counts actual heading steps so that sound 13 plays on every third one.
     */
    private int turnSoundCount = 0;
    /**
     * Set when the player steps beside a band of mask-524288 cells, and cleared by returnToIdle.
     * While it is set, onStart runs the swim branch and onUpdate runs the mount hooks.
     */
    public boolean swimming = false;
    /**
     * Set once the breath timer has run out under water. It decides whether releasing the dive
     * button surfaces (state 20) or resumes swim idle, and which route startReload plays.
     */
    private boolean outOfBreath;
    /**
     * Copy of arrowsShown, taken while the owner reports ready; isBlockedState returns it.
     */
    private boolean arrowsVisible = false;
    /**
     * Written only by setGhostVisible and returned by isHeldState.
     */
    private boolean ghostVisible = false;
    /**
     * Number of pairs in use at the front of gunList, shared by every instance. addGun raises it,
     * removeGun lowers it, clearGuns and resetGuns zero it.
     */
    public static int gunCount = 0;
    // A crash at speed s costs s / (crashDamageScale / 4) health; a hit of kind 7 or 16 caps a vehicle at hitSpeedCap.
    public static int crashDamageScale = 40;
    public static int hitSpeedCap;
    // Cash and gems the shop and the save use.
    public static int money;
    public static int gems;
    // Cine op 56's event 5 hands this to Application.activeView; no shipped cine uses it and nothing reads activeView.
    static Movable view;
    // The touch layout (0 to 2) onStart picks the control blocks by; no setting holds it, so it is 1:
    // the action button E476 (layout 0 shows E522 instead, which no input reads).
    static int touchLayout = 1;
    /**
     * Level of the vehicle taken on mounting, read from held.getLevel().
     */
    private byte cellKind;
    /**
     * 0 to 3, from the tile under the player. Tile 8 sets 3. From 3, tiles 0, 10 and 12 set 0, 1
     * and 2, each raising event 5.
     */
    private int groundType;
    /**
     * When set, onUpdate draws the overlay, left arrow, marker and gun layer, then calls
     * refreshState and returns without drawing the sides.
     */
    private boolean suspended;
    /**
     * Sign multiplied by Codec.pushForce to give the direction of the push when a diagonal drive
     * step lands both leading corners on blocking tiles.
     */
    private byte facingSign;
    /**
     * Reused by getBounds() for its four values, so each call overwrites the array returned by the
     * previous call.
     */
    private int[] scratchBuffer;

    /**
     * Child slot 17, created in onLeave. It plays the weapon routes (standAnims, walkAnims,
     * attackAnims), and onFrame places it at side B's path offset.
     */
    private GameUnit getSideA() {
        return (GameUnit) (this.children == null ? null : this.children[17]);
    }

    /**
     * Child slot 18. It plays the body routes, and its route data element [4], shifted left by 10,
     * is the distance from which walker speeds are derived.
     */
    private GameUnit getSideB() {
        return (GameUnit) (this.children == null ? null : this.children[18]);
    }

    /**
     * Only passes the world to UnitActor; onLeave later allocates the children, delays, buffers
     * and weapon arrays.
     */
    public Battle(final World config) {
        super(config);
    }

    /**
     * Adds pct to levelProgress and redraws the HUD bar. Example: at level 0 (threshold 160) with
     * progress 150, adding 20 gives 170, which is above 160, so progress becomes 10 and a level-up
     * runs now or is queued. Only one threshold is subtracted per call.
     */
    public final void addProgress(final int pct, final boolean immediate) {
        if (!this.isAlive())
            return;
        // At the top level (index 19) nothing is added, so the bar stays as it was.
        if (Battle.levelIndex + 1 >= 20)
            return;
        Battle.levelProgress += pct;
        // The test is strictly greater, so progress equal to the threshold waits for the next
        // point.
        if (Battle.levelProgress > Battle.levelThresholds[Battle.levelIndex]) {
            Battle.levelProgress -= Battle.levelThresholds[Battle.levelIndex];
            // The level-up runs now when immediate is set; otherwise levelUpPending marks it, and
            // the next turn's requestLevelUp runs it.
            if (immediate)
                this.levelUp();
            else
                this.levelUpPending = true;
        }
        // The bar is drawn after any immediate levelUp, so it shows progress against the new
        // level's threshold. At the top level it is drawn as 100 of 100.
        final GameLogic logic = Application.instance;
        if (Battle.levelIndex + 1 == 20) {
            logic.setSize(100, 100);
        } else {
            logic.setSize(Battle.levelProgress, Battle.levelThresholds[Battle.levelIndex]);
        }
    }

    /**
     * Moves up one level, raises maxEnergy by 10, refills health through resetStage and tells
     * Codec. A dead player, or one already at the top level, is left unchanged.
     */
    public final void levelUp() {
        if (!this.isAlive())
            return;
        if (Battle.levelIndex + 1 == 20)
            return;
        ++Battle.levelIndex;
        // maxEnergy is recomputed from the new index rather than incremented: level 3 gives 130.
        this.maxEnergy = (short) (100 + Battle.levelIndex * 10);
        this.resetStage();
        Codec.instance.onLevelUp();
    }

    public static int getMaxLevel() {
        return 10;
    }

    /**
     * Refills energy to maxEnergy, redraws the health display and passes levelIndex to the HUD's
     * lives display.
     */
    public final void resetStage() {
        this.setEnergy(this.maxEnergy);
        this.updateView();
        Application.instance.setLives(Battle.levelIndex);
    }

    /**
     * setAimTarget(null) also clears the cursor in slot 20, so after release the player holds
     * neither a target nor a cursor.
     */
    public final void release() {
        super.release();
        this.setAimTarget(null);
    }

    /**
     * Two walkers. layers[0] carries the player's own movement (walking, driving, swimming).
     * layers[1] carries the slides and pushes added by the collision code, and onLayersReady stops
     * it each tick.
     */
    public final Walker[] createLayers() {
        this.layered = true;
        final Walker[] walkers = new Walker[2];
        walkers[0] = new Walker(this);
        walkers[1] = new Walker(this);
        return walkers;
    }

    /**
     * data[8] becomes the layer offset. Health is set to the level's maxEnergy before reset, which
     * later tops up to getMaxHitPoints.
     */
    public final void onDataLoaded() {
        final short[] values = this.data;
        this.setSprite(1, 2);
        super.setDirty(true);
        this.selected = true;
        this.kind = 0;
        this.setLayerOffset(0 + values[8]);
        this.setEnergy(this.maxEnergy = (short) (100 + Battle.levelIndex * 10));
        this.reset();
    }

    public final void refreshData() {
        super.refreshData();
        TileMap.instance.resetColors();
    }

    /**
     * State machine for normal play, called from onLayersReady after the collision fixes. First
     * the mount button follows the offered vehicle, then a pending vehicle is mounted, and
     * otherwise currentState picks the step for this tick.
     */
    private void updateState() {
        final Movable held = this.getOfferedVehicle();
        // The button is shown once when an offer appears and hidden when the offer goes away. The
        // dirty test keeps it from being re-shown every tick.
        if (held != null && this.mountButton != null) {
            if (!this.mountButton.dirty) {
                this.mountButton.setDirty(true);
                if (Application.firstRunFlag) {
                    this.mountHint.selected = true;
                    this.mountHint.setDirty(true);
                }
            }
        } else if (this.mountButton != null && this.mountButton.dirty) {
            this.mountButton.setDirty(false);
            this.mountHint.selected = false;
            this.mountHint.setDirty(false);
        }
        // This steps initialMode through 3 to 9 on every call. Together with the reset to 0 in
        // onStart, it gates mounting below.
        Battle.initialMode++;
        if (Battle.initialMode > 9)
            Battle.initialMode = 3;
        // Taking a held node that is pending wins over every state below; the method returns even
        // when isAlive is false, so the state machine does not advance that tick.
        if (this.mountButton != null && this.mountButton.isActive() && Battle.initialMode >= 3 && held != null && held.isPending()) {
            // Mounting: the vehicle goes into slot 22, the weapon switches to type 40 (charge slot
            // 18), both sides start dying, the player moves to the vehicle's focus point, and the
            // vehicle is released from the map.
            if (this.isAlive()) {
                Codec.instance.playSound(18);
                // With slot 22 filled, isDriving becomes true and getHitPoints, getMaxHitPoints
                // and setHealth go to the vehicle.
                this.setChildAt((Sprite) held, 22);
                this.stopMoving();
                // selectWeapon(40, 0) must run before the sides are released, because it sets the
                // sides' camera offset and may restart side A's stand route.
                this.selectWeapon(40, 0);
                final GameUnit sideA = this.getSideA();
                final GameUnit sideB = this.getSideB();
                sideB.startDying();
                sideA.startDying();
                this.resetPosition(held.getFocusX(), held.getFocusZ(), held.getFocusY());
                held.release();
                this.setCursor(null);
                final TileMap map = (TileMap) this.getOwner();
                map.flushCursor();
                this.cellKind = (byte) held.getLevel();
                this.startStanding();
                final Widget widget = (Widget) (this.children == null ? null : this.children[2]);
                widget.clearDisplay();
                final Walker walker = this.layers[0];
                final int limit = Battle.driveMaxSpeed;
                // The first walker is limited to plus or minus driveMaxSpeed and stopped, with speed
                // and acceleration at zero.
                walker.setLimits(-limit, limit);
                this.layers[0].speed = 0;
                this.layers[0].acceleration = 0;
                if (this.getVehicle() == null)
                    TileMap.instance.setLimit(map.squadSize);
                this.updateView();
            }
            return;
        }
        switch (this.currentState) {
            default:
                break;
            // Walking. In order: a flag under the hitbox starts a crossing, a band of mask-524288
            // cells ahead starts swimming, and otherwise processTurn runs and the pad steers.
            case 1: {
                final Movable scene = this.getOwner();
                final int mask = scene.cellMask(this.cache);
                int facing = -1;
                // The first set bit in the order 0x8, 0x10, 0x40, 0x20 gives the crossing facing
                // 2, 0, 1 or 3.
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
                    // setDirection8 takes the eight-way value, so the four-way facing is doubled:
                    // facing 3 gives direction 6.
                    this.setDirection8(facing << 1);
                    this.direction4 = (byte) facing;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideB.setDirection(facing);
                    this.currentState = 25;
                    sideA.playRoute(0, false, 0);
                    // Side B's route 5 plays in the four-way facing, and state 25 waits for it to
                    // end before the crossing move starts.
                    sideB.playRoute(5, false, this.direction4);
                    this.refreshState();
                    this.refreshGauge();
                    break;
                }
                // The first walker's heading is reduced to an octant, which decides which sides of
                // the hitbox are probed.
                final int counterMin = this.getMoveAngle();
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
                    // Each probe is a strip two tiles deep, starting one tile past the hitbox
                    // edge. Octants 5 to 7 probe above, 1 to 3 below, 7, 0 and 1 to the right, 3
                    // to 5 to the left. For a diagonal octant, the first matching side in that
                    // order wins.
                    if (octant == 6 || octant == 7 || octant == 5) {
                        Codec.math.setRect(buffer, left, top - 3 * Battle.tileSize, right, top - 1 * Battle.tileSize);
                        // The strip's mask must equal 524288 exactly; a strip that also has other
                        // bits set does not count.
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
                final int side = found;
                if (found != -1) {
                    this.stopMoving();
                    final Movable owner = this.getOwner();
                    owner.flushCursor();
                    this.refreshGauge();
                    // Setting swimming here makes the next onStart take the swim branch. State 12
                    // there waits for side B's route 61 before the jump across.
                    this.swimming = true;
                    this.direction4 = (byte) side;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideB.setDirection(side);
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(61, false, this.direction8);
                    this.refreshState();
                    this.currentState = 12;
                    break;
                }
                // processTurn (targeting, firing, item use) runs before the pad is read, so a
                // walking player fires while it moves.
                this.processTurn();
                final int keyCode;
                // getPadDirection returns -1 when no key is queued; with no input the board resets
                // instead of steering.
                if ((keyCode = getPadDirection()) == -1) {
                    this.returnToIdle();
                    break;
                }
                this.steerToward(keyCode);
                break;
            }
            // Charge build-up: releasing the action button while the meter is still busy abandons
            // the charge. Once the meter is idle, state 5 starts and the meter is activated.
            case 4: {
                if (this.actionButton != null && !this.actionButton.isHeld()) {
                    this.returnToIdle();
                    break;
                }
                final Widget meter = (Widget) (this.children == null ? null : this.children[6]);
                if (meter.isIdle()) {
                    this.currentState = 5;
                    this.refreshState();
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(0, false, this.direction8);
                    sideB.playRoute(3, false, this.direction8);
                    final Widget meterWidget = (Widget) (this.children == null ? null : this.children[6]);
                    meterWidget.activate();
                    break;
                }
                break;
            }
            // A tap (isActive) while held moves on to state 6 and resets the hold timer. Releasing
            // the button without a tap returns to idle.
            case 5: {
                if (this.actionButton != null && this.actionButton.isActive()) {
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
                if (this.actionButton != null && !this.actionButton.isHeld()) {
                    this.returnToIdle();
                    break;
                }
                break;
            }
            // Once side B's route 3 ends, state 7 plays route 4 and puts a node from the scene at
            // the player's position, in the player's group.
            case 6: {
                if (this.getSideB().isIdle()) {
                    this.currentState = 7;
                    this.refreshState();
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    sideA.playRoute(0, false, this.direction8);
                    sideB.playRoute(4, false, this.direction8);
                    final Movable scene = this.getOwner();
                    final Movable nextIdleAlt = scene.nextIdleAlt();
                    nextIdleAlt.setFocus(this.x, this.y, this.z);
                    nextIdleAlt.setGroup(this.kind);
                    nextIdleAlt.apply();
                }
                break;
            }
            case 7: {
                if (this.getSideB().isIdle())
                    this.returnToIdle();
                break;
            }
            // Crossing step 1: when side B's first route ends, route 6 plays, the layer offset
            // becomes 6, and the walker moves in direction8 with the route's distance shifted left
            // by 10.
            case 25: {
                final GameUnit sideB = this.getSideB();
                if (sideB.isIdle()) {
                    Codec.instance.playSound(20);
                    sideB.playRoute(6, false, this.direction4);
                    final short[] attributes = sideB.getRoute();
                    final int startValue = attributes[4] << 10;
                    this.setLayerOffset(6);
                    this.layers[0].moveDirection(this.direction8, startValue);
                    this.currentState = 26;
                }
                break;
            }
            // Crossing step 2: the player keeps moving while any of the eight listed bits is under
            // the hitbox. Once none is, route 7 plays and state 27 waits for it.
            case 26: {
                final Movable scene = this.getOwner();
                final int mask = scene.cellMask(this.cache);
                boolean clear = true;
                if ((mask & 0x8) != 0x0) {
                    clear = false;
                } else if ((mask & 0x10) != 0x0) {
                    clear = false;
                } else if ((mask & 0x40) != 0x0) {
                    clear = false;
                } else if ((mask & 0x20) != 0x0) {
                    clear = false;
                } else if ((mask & 0x4) != 0x0) {
                    clear = false;
                } else if ((mask & 0x80) != 0x0) {
                    clear = false;
                } else if ((mask & 0x2) != 0x0) {
                    clear = false;
                } else if ((mask & 0x80000) != 0x0) {
                    clear = false;
                }
                if (clear) {
                    final GameUnit sideB = this.getSideB();
                    sideB.playRoute(7, false, this.direction4);
                    this.refreshState();
                    this.currentState = 27;
                    break;
                }
                break;
            }
            // The end of the crossing runs one turn and returns to idle before the layer offset
            // goes back to 5, so the idle routes start on the crossing layer.
            case 27: {
                final GameUnit sideB = this.getSideB();
                if (sideB.isIdle()) {
                    this.processTurn();
                    this.returnToIdle();
                    this.setLayerOffset(5);
                    break;
                }
                break;
            }
            // Hit reaction (from unlinkFrom): once side A's route 30 ends, the player returns to
            // idle, or to the aim state when aiming. Until then a pad direction can walk out of
            // it.
            case 2: {
                final GameUnit sideA = this.getSideA();
                final GameUnit sideB = this.getSideB();
                if (sideA.isIdle()) {
                    if (!this.aiming) {
                        this.returnToIdle();
                    } else {
                        this.startAim();
                    }
                    break;
                }
                final int keyCode;
                if ((keyCode = getPadDirection()) != -1) {
                    this.steerToward(keyCode);
                    break;
                }
                if (this.hasLiveTarget()) {
                    this.faceTowards(this.getAimTarget());
                }
                // These run whether or not faceTowards was called, so the looping animation 22
                // restarts every tick while side A is busy.
                super.setDirty(false);
                sideB.playRoute(22, true, this.direction8);
                this.refreshState();
                break;
            }
            // Death on foot: state 3 is entered by resetToSpawn, and the game-over screen opens
            // when side B's route 1 ends.
            case 3: {
                final GameUnit sideB = this.getSideB();
                if (sideB.isIdle()) {
                    Application.instance.showGameOver();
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
            // Aiming: any pad direction switches to the weapon-switch walk, state 29. With no
            // input the aim pose stays.
            case 28: {
                final int keyCode;
                if ((keyCode = getPadDirection()) != -1) {
                    this.startWeaponSwitch(keyCode);
                    break;
                }
                break;
            }
            // State 29 keeps walking while a direction is held, and goes back to the aim state as
            // soon as the pad is released.
            case 29: {
                final int keyCode;
                if ((keyCode = getPadDirection()) != -1) {
                    this.startWeaponSwitch(keyCode);
                    break;
                }
                this.startAim();
                break;
            }
            // Melee: the player becomes idle again once side B's attack route ends. returnToIdle
            // clears attacking at that point.
            case 34: {
                if (this.getSideB().isIdle())
                    this.returnToIdle();
                break;
            }
            // Idle: a hold of the action button starts a charge, a pad direction starts walking, a
            // tap starts a melee attack, and otherwise one turn runs.
            case 0: {
                if (this.actionButton != null && this.actionButton.isHeld() && !this.attacking) {
                    // A timer below -100 is reloaded with holdDelay (500). One in the range
                    // -100 to -1 starts state 4, except for the exact marker value -19870226,
                    // which can only occur if some code stores it, since values below -100 are
                    // replaced first.
                    if (this.delays[11] < -100)
                        this.delays[11] = Battle.holdDelay;
                    if (this.delays[11] < 0 && this.delays[11] != Geometry.EMPTY) {
                        this.currentState = 4;
                        this.refreshState();
                        final GameUnit sideA = this.getSideA();
                        final GameUnit sideB = this.getSideB();
                        sideA.playRoute(0, true, this.direction8);
                        sideB.playRoute(2, true, this.direction8);
                        final Widget meter = (Widget) (this.children == null ? null : this.children[6]);
                        this.refreshGauge();
                        meter.onReset();
                        break;
                    }
                }
                final int keyCode;
                if ((keyCode = getPadDirection()) != -1) {
                    this.startWalking(keyCode);
                    break;
                }
                // A tap (isActive), as opposed to a hold, starts the melee attack. attacking
                // blocks a second attack until the route ends.
                if (this.actionButton != null && this.actionButton.isActive() && !this.attacking) {
                    Application.debugMode = false;
                    final GameUnit sideA = this.getSideA();
                    final GameUnit sideB = this.getSideB();
                    this.attacking = true;
                    sideA.playRoute(0, false, this.direction8);
                    // A positive delays[9] means the last attack was recent, so the pattern
                    // continues. Once it has run out the pattern restarts at 0 and the timer is
                    // set to 1000.
                    if (this.delays[9] > 0) {
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        sideB.playRoute(animId, false, this.direction8, this.getDuration());
                    } else {
                        this.patternIndex = 0;
                        final int animId = Battle.patternSequence[this.patternIndex++];
                        if (this.patternIndex >= Battle.patternSequence.length)
                            this.patternIndex = 0;
                        this.delays[9] = 1000;
                        sideB.playRoute(animId, false, this.direction8, this.getDuration());
                    }
                    this.refreshState();
                    // The attacking flag is set before entering state 34; it keeps states 0 and 4
                    // from starting again and is not cleared in this method.
                    this.currentState = 34;
                    break;
                }
                // With no input, the idle tick runs processTurn, then side B loops route 22 at
                // side A's hold time, which keeps the two parts in step.
                this.processTurn();
                final GameUnit sideA = this.getSideA();
                final GameUnit sideB = this.getSideB();
                sideB.playRoute(22, true, sideA.getHoldTime());
                return;
            }
        }
    }

    /**
     * Child slot 21, written by offerVehicle. updateState shows the mount button while it is
     * non-null and mounts the vehicle once it reports pending.
     */
    public final Movable getOfferedVehicle() {
        return this.children == null ? null : this.children[21];
    }





    /**
     * Runs the unit's behaviour while its state is 5.
     */
    public final void onStart() {
        super.onStart();
        // Only mode 5 runs anything here. setControlsLocked switches between mode 0 and mode 5,
        // which turns this behaviour off and on.
        switch (mode) {
            case 5: {
                // busy is cleared whenever the unit is in mode swimming, finished or dead, which
                // makes the control hiding at the end of this case run.
                if (swimming || aiming || isDriving()) {
                    busy = false;
                }

                // Deferred level-up and switch requests are retried here on every tick until their
                // own checks let them run.
                if (levelUpPending) {
                    requestLevelUp();
                }

                if (switchPending) {
                    requestSwitch();
                }

                // delays[7] is the combo window set to 1500 by creditKill, and delays[8] is the
                // effect time set to 1500 by a slot-9 hit. These checks repeat on every tick while
                // the timers stay negative.
                final int slotTimer = delays[7];
                final int actionTimer = delays[8];

                if (slotTimer < 0) {
                    Battle.combo = 0;
                    Application.instance.onSlotTimeout();
                }

                if (actionTimer < 0)
                {
                    resetEffectIcon();
                }


                // Driving branch: the steering input is handled first, then side A turns toward
                // the aim target and fires route 133 when it faces it, then the drive state runs.
                if (isDriving()) {
                    altControlsShown = false;
                    initialMode = 0;
                    handleInput();

                    final GameUnit side       = getSideA();
                    if (hasLiveTarget()) {
                        final Movable target = getAimTarget();

                        int   moved;
                        if (target == null) {
                            // With no target object, direction8 follows the vehicle's 16-way
                            // heading halved: heading 13 gives 6.
                            setDirection8(direction16 >> 1);
                            moved = 0;
                        } else {
                            // The angle is wrapped into the range 0 to Codec.angleRange before it
                            // is rounded.
                            int angle = Codec.math.angle(target.getPosX() - x, target.getPosZ() - z);

                            if (angle > Codec.angleRange) {
                                angle -= Codec.angleRange;
                            }

                            if (angle < 0) {
                                angle += Codec.angleRange;
                            }

                            // Round the angle to one of eight directions.
                            int direction;
                            // The shift by 5 makes each octant span 32 angle units. angleUnit is
                            // added before the shift and sets where each rounding boundary falls.
                            // A result of 8 wraps to 0.
                            if ((direction = angle + Codec.angleUnit >> 5) >= 8) {
                                direction -= 8;
                            } else if (direction < 0) {
                                direction += 8;
                            }

                            int turned = direction8;
                            if (direction == direction8) {
                                moved = 1;
                            } else {
                                // Turning is rate-limited by delays[10]: at most one eighth-turn
                                // each time the timer runs out, after which it is reset to 50.
                                if (delays[10] <= 0) {
                                    delays[10] = 50;
                                    // The turn goes the short way round: a target more than four
                                    // steps above wraps downward through 0. From 1 toward 7, the
                                    // steps are 1 to 0, then 0 to 7.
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

                                    setDirection8(turned);
                                }
                                moved = 0;
                            }
                        }

                        // moved is 1 only when side A already faces the target octant. Only then
                        // does route 133 play and a shot fire; otherwise route 132 holds.
                        if (moved != 0) {
                            side.playRoute(133, true, direction8);
                            final int heading = side.getHoldTime();

                            // Fires once per new animation frame: lastShotFrame holds the last
                            // frame seen, so the same frame on later ticks does not spawn another
                            // projectile.
                            if (lastShotFrame != heading) {
                                lastShotFrame = (byte)heading;
                                final int[] origin = muzzlePoint;
                                side.applyPath(90, origin);

                                if (origin[0] != Geometry.EMPTY) {
                                    // The shot starts at side A's point from path 90 plus side B's
                                    // offset from path 89, at height 40960, with 40960 added to z.
                                    final Movable shot       = world.spawn();
                                    final GameUnit sideB = getSideB();
                                    final int[] offset = Codec.math.getBuffer(0);
                                    sideB.applyPath(89, offset);
                                    shot.setPosition(origin[0] + x + offset[0], 40960, origin[1] + z + offset[1] + 40960);
                                    final Movable aimTarget;
                                    if ((aimTarget = getAimTarget()) != null) {
                                        Codec.math.random(-5, 5);
                                        final boolean bonus = rollBonusEffect();
                                        final int aim = Codec.math.angle(aimTarget.getPosX() - shot.getPosX(), aimTarget.getPosZ() - shot.getPosZ());
                                        // Vehicle shots use type 2 at level 0, and the fixed value
                                        // 819200 where foot shots pass attackParams[4]. The range
                                        // damage, delay, cooldown and recoil come from the current
                                        // weapon.
                                        shot.configure(aim, 2, 0, bonus, 819200,  attackParams[11], attackParams[5], attackParams[10], attackParams[9], kind);
                                    }
                                }
                            }
                        } else {
                            side.playRoute(132, true, direction8);
                        }
                    } else {
                        // Without a live target, side A turns toward the vehicle's heading at the
                        // same one-step rate and loops route 132.
                        final int direction = direction16 >> 1;
                        // Same shortest-way single-step turn as the targeting branch, limited by
                        // the same delays[10] cooldown.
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

                                setDirection8(turned);
                            }
                        }

                        side.playRoute(132, true, direction8);
                    }

                    switch (currentState) {
                        case 8: {
                                // walkDirection is the 16-way heading, and side B's stand route
                                // 130 plays in it.
                                final byte walkDirection = direction16;
                                updateFall();
                                final int acceleration = layers[0].acceleration;
                                // Any acceleration (the pad: gas, brake or reverse) starts the
                                // drive; none keeps the standing animation.
                                if (acceleration > 0) {
                                    startDriving(walkDirection);
                                    break;
                                }
                                if (acceleration < 0) {
                                    startDriving(walkDirection);
                                    break;
                                }
                                getSideB().playRoute(130, true, walkDirection);
                            }
                            break;
                        case 9: {
                                // The drive state reads the first walker's speed and acceleration
                                // each tick to choose between stopping, reversing and moving
                                // forward.
                                final byte walkDirection = direction16;
                                final int   speed   = layers[0].speed;
                                final int   acceleration = layers[0].acceleration;
                                final Movable sideB       = getSideB();
                                // The vehicle stands only when its speed and acceleration are
                                // both zero; otherwise it moves at its speed along the heading.
                                if ((acceleration <= 0) && (speed <= 0)) {
                                    // Speed and acceleration both zero means stop, back to state
                                    // 8. A negative speed or negative acceleration keeps moving
                                    // along the heading at that (negative) speed.
                                    if ((speed == 0) && (acceleration == 0)) {
                                        startStanding();
                                    } else if ((speed < 0) || (acceleration < 0)) {
                                        sideB.playRoute(131, true, walkDirection);
                                        // startAtHeading takes the heading in angle units: the
                                        // 16-way heading multiplied by Codec.angleUnit.
                                        layers[0].startAtHeading(
                                                walkDirection * Codec.angleUnit, speed);
                                    }
                                } else {
                                    sideB.playRoute(131, true, walkDirection);
                                    layers[0].startAtHeading(walkDirection * Codec.angleUnit, speed);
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
                } else if (swimming) {
                    // The swim controls swap in once per swim: actionButton is hidden and
                    // altActionButton shown, unless altActionButton is already dirty.
                    if (!altControlsShown && !altActionButton.dirty) {
                        altControlsShown = true;
                        actionButton.setVisible(false);
                        altActionButton.setVisible(true);
                    }

                    switch (currentState) {
                        // Swim idle: a pad direction starts swimming. Pressing altActionButton
                        // starts the dive with side B's route 67 and the ring effect in slot 12.
                        case 10: {
                            int keyCode;
                            if ((keyCode = getPadDirection()) != -1) {
                                startSwimming(keyCode);
                                break;
                            }

                            // Holding altActionButton starts the dive sequence: action 18 plays the ring
                            // effect, then 19 waits underwater, then 20 surfaces.
                            if (altActionButton.isPressed()) {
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
                        // Swimming: the pad keeps steering, or the player stops. Each tick also
                        // looks for open ground beside the player to climb out on.
                        case 11: {
                            int keyCode;
                            if ((keyCode = getPadDirection()) == -1) {
                                returnToIdle();
                            } else {
                                startSwimming(keyCode);
                            }

                            int heading = getMoveAngle();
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
                                    // A strip counts as open when its collision flags share no bit
                                    // with 0xfb7ffffe. The probes use the same strips as the
                                    // walking test in updateState.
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

                            // A free side starts the climb: climbSide holds it (0 right, 1 bottom,
                            // 2 left, 3 top as tested above), and startClimbOut is given twice that
                            // as the eight-direction value.
                            if (climbSide != -1) {
                                onEnabledChanged();
                                currentState = 15;
                                direction4 = (byte)climbSide;
                                getSideB().setSide(climbSide);
                                ((Widget) (children == null ? null : children[9])).playAt(x, y, z);
                                startClimbOut(climbSide << 1);
                            }

                            break;
                        }
                        // Jump-in: after route 61, route 62 moves the player across. The speed is
                        // the route distance (route[4] << 10) divided by getDuration, raised by
                        // 180/150 for sides 0 and 2. Example: a speed of 1024 becomes 1228 on side
                        // 2.
                        case 12: {
                                if (getSideB().isFinished()) {
                                    Codec.instance.playSound(20);
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    currentState = 13;
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(62, false, direction8);
                                    int distance = sideB.getRoute()[4] << 10;
                                    int speed = Codec.math.div(distance, getDuration());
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
                        // Landing: when route 62 ends, route 63 plays and the splash effect in
                        // slot 9 starts at the player's position.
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
                        // The jump-in finishes when the splash ends. returnToIdle also clears the
                        // swimming flag.
                        case 14: {
                                if (((Widget) (children == null ? null : children[9])).isFinished()) {
                                    returnToIdle();
                                }

                            }
                            break;
                        // Once the first climb-out route ends, startClimbOut runs again in the
                        // walker's current direction for the second leg.
                        case 15: {
                                if (getSideB().isFinished()) {
                                    startClimbOut(layers[0].getDirection());
                                }

                            }
                            break;
                        // After the climb-out move, route 66 plays in state 17 before control
                        // returns.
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
                            // scoreMove reads the tile mask under the hitbox; both results return
                            // to idle.
                            if (getSideB().isFinished()) {
                                if (scoreMove(cache) == 32) {
                                    returnToIdle();
                                } else {
                                    returnToIdle();
                                }
                            }
                            break;
                        // When the ring effect ends, the player is under water: side B loops route
                        // 68, the ring stops, the bubbles start and the breath timer begins.
                        case 18: {
                                if (((Widget) (children == null ? null : children[12])).isFinished()) {
                                    Widget bubbles = (Widget) (children == null ? null : children[8]);
                                    currentState = 19;
                                    // delays[12] sets how long the unit may stay under before
                                    // breath runs out; after it passes, delays[13] takes 5 health
                                    // every 1000 and the bubbles effect restarts once.
                                    delays[12] = 3000;
                                    outOfBreath = false;
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(68, true, direction8);
                                    ((Widget) (children == null ? null : children[12])).stop();
                                    bubbles.start();
                                }

                            }
                            break;
                        // Under water: releasing the dive button either surfaces or resumes swim
                        // idle. While it is held, an expired breath timer costs health.
                        case 19:
                            if (!altActionButton.isPressed()) {
                                Codec.instance.playSound(21);
                                // outOfBreath is only set after the breath timer has expired, so
                                // releasing early resumes control directly instead of surfacing.
                                if (outOfBreath) {
                                    // Hides padButton, blocks 223 to 230 and altActionButton together while
                                    // surfacing; the bubbles branch below shows them again once
                                    // none of actions 19, 20 or 22 is active.
                                    if (padButton != null && padButton.dirty) {
                                        padButton.setVisible(false);
                                        for (int id = 223; id <= 230; id++) {
                                            ((Block) Application.instance.getEntity(id)).setVisible(false);
                                        }

                                        altActionButton.setVisible(false);
                                    }

                                    currentState = 20;
                                    setDirection8(2);
                                    GameUnit sideA = getSideA();
                                    GameUnit sideB = getSideB();
                                    sideA.playRoute(0, false, direction8);
                                    sideB.playRoute(69, false, direction8);
                                    ((Widget) (children == null ? null : children[12])).play();
                                } else {
                                    startSwimIdle();
                                }

                                break;
                            }

                            // delays[13] paces the breath damage: 5 health each time it runs out,
                            // then it is reloaded with 1000. With health 20, four ticks of damage
                            // empty it and startDrowning follows.
                            if (delays[12] < 0) {
                                if (delays[13] < 0) {
                                    setHealth(getHitPoints() - 5);
                                    delays[13] = 1000;
                                }

                                if (!outOfBreath) {
                                    outOfBreath = true;
                                    ((Widget) (children == null ? null : children[8])).restart();
                                }

                                if (!isAlive()) {
                                    startDrowning();
                                }
                            }

                            break;
                        // Surfacing ends when the ring effect in slot 12 finishes, and the player
                        // goes back to swim idle.
                        case 20:
                            if (((Widget) (children == null ? null : children[12])).isFinished()) {
                                startSwimIdle();
                            }

                            break;
                        case 22:
                            // Stays in action 22 while the bubbles are playing and either
                            // outOfBreath is set or neither a key nor altActionButton is pressed;
                            // otherwise returns to idle.
                            if (!((Widget) (children == null ? null : children[8])).isFinished()
                                    && (outOfBreath || Application.instance.getScore() == -1 && !altActionButton.isPressed())) {
                                break;
                            }

                            returnToIdle();
                            break;
                        // State 23 is the hit reaction while swimming (route 71, set in
                        // unlinkFrom). The player returns to idle when it ends.
                        case 23:
                            if (getSideB().isFinished()) {
                                returnToIdle();
                            }

                            break;
                        // State 24 is drowning (route 72, set in startDrowning). The game-over
                        // screen opens when it ends.
                        case 24:
                            if (getSideB().isFinished()) {
                                Application.instance.showGameOver();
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
                    // flag sets arrowsVisible once the terrain is ready.
                    if ((arrowsShown = currentState == 10 || currentState == 11 || currentState == 23 || currentState == 22)) {
                        leftArrow.show();
                        rightArrow.show();
                    } else {
                        leftArrow.hide();
                        rightArrow.hide();
                    }

                    // The splash widget is shown only in states 14 (landing) and 16 (climbing
                    // out).
                    int splashShown = currentState != 14 && currentState != 16 ? 0 : 1;
                    Widget splash = (Widget) (children == null ? null : children[9]);
                    if (splashShown != 0) {
                        splash.show();
                    } else {
                        splash.hide();
                    }

                    Widget ring = (Widget) (children == null ? null : children[12]);
                    int ringShown;
                    // The ring widget is shown only in states 18 to 20, the dive and the
                    // surfacing.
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
                        // Outside states 19, 20 and 22, the steering blocks and the dive button
                        // come back, but only when padButton is not dirty. The hiding in state 19
                        // runs only when padButton is dirty.
                        if (padButton != null && !padButton.dirty) {
                            padButton.setVisible(true);
                            for (int id = 223; id <= 230; id++) {
                                ((Block) Application.instance.getEntity(id)).setVisible(true);
                            }

                            altActionButton.setVisible(true);
                        }

                        bubbles.hide();
                    }

                    if (getOwner().isReady()) {
                        arrowsVisible = arrowsShown;
                    }
                } else if (isInTransit()) {
                    altControlsShown = false;
                    switch (currentState) {
                        case 30:
                            if (getSideB().isFinished()) {
                                Movable next;
                                if ((next = getNext()) != null) {
                                    GameUnit sideB = getSideB();
                                    currentState = 31;
                                    sideB.playRoute(0, false, direction8);
                                    ((Widget) (children == null ? null : children[2])).hide();
                                    next.moveTo(getTouched().getExit());
                                }
                            }

                            break;
                        case 31:
                            // delays[15] holds the gun argument from assignGun as a wait. When it
                            // goes negative, the player leaves through the touched sprite's side.
                            if (delays[15] < 0) {
                                currentState = 32;
                                int exitSide = getTouched().getSide();
                                int direction = 0;
                                // The touched sprite's side 0 to 3 maps to directions 0, 2, 4 and
                                // 6: side 2 leaves in direction 4.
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

                                setDirection8(direction);
                                GameUnit sideA = getSideA();
                                GameUnit sideB;
                                (sideB = getSideB()).setSide(exitSide);
                                sideA.playRoute(0, false, direction8);
                                sideB.playRoute(74, false, direction8);
                                int distance = sideB.getRoute()[4] << 10;
                                // The exit speed is side B's route-74 distance over getDuration,
                                // the same rule the other scripted moves use.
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
                                returnToIdle();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Normal play on foot: the control blocks follow the touch layout, and onIdle
                    // runs at the end.
                    altControlsShown = false;

                    if (Application.touchControls) {
                        // The touch layout chooses which control block is active: layout 0 uses
                        // layoutZeroButton only, layouts 1 and 2 use actionButton plus extraButton when extra controls
                        // are on, any other layout uses actionButton alone.
                        switch (touchLayout) {
                            case 0:
                                layoutZeroButton.enabled = true;
                                layoutZeroButton.setVisible(true);
                                actionButton.enabled = false;
                                actionButton.setVisible(false);
                                extraButton.enabled = false;
                                extraButton.setVisible(false);
                                break;
                            case 1:
                                layoutZeroButton.enabled = false;
                                layoutZeroButton.setVisible(false);
                                actionButton.enabled = true;
                                actionButton.setVisible(true);
                                if (Application.extraControls) {
                                    extraButton.enabled = true;
                                    extraButton.setVisible(true);
                                    break;
                                }
                                extraButton.enabled = false;
                                extraButton.setVisible(false);
                                break;
                            case 2:
                                layoutZeroButton.enabled = false;
                                layoutZeroButton.setVisible(false);
                                actionButton.enabled = true;
                                actionButton.setVisible(true);
                                if (Application.extraControls) {
                                    extraButton.enabled = true;
                                    extraButton.setVisible(true);
                                    break;
                                }
                                extraButton.enabled = false;
                                extraButton.setVisible(false);
                                break;
                            default:
                                extraButton.enabled = false;
                                extraButton.setVisible(false);
                                layoutZeroButton.enabled = false;
                                layoutZeroButton.setVisible(false);
                                actionButton.enabled = true;
                                actionButton.setVisible(true);
                                break;
                        }
                    } else {
                        extraButton.enabled = false;
                        extraButton.setVisible(false);
                        layoutZeroButton.enabled = false;
                        layoutZeroButton.setVisible(false);
                        actionButton.enabled = true;
                        actionButton.setVisible(true);

                        // Without touch controls, action 29 hides actionButton; every other action hides
                        // altActionButton instead.
                        if (currentState == 29) {
                            actionButton.setVisible(false);
                        } else {
                            altActionButton.setVisible(false);
                        }
                    }

                    onIdle();
                }

                // When not busy the controls are hidden; a living unit returns early and handSprite
                // stays disabled, while a dead unit only leaves the switch.
                if (!busy) {
                    Application.instance.hideControls();
                    actionButton.setVisible(false);
                    handSprite.enabled = false;
                    if (!isDriving()) {
                        mountButton.setDirty(false);
                        return;
                    }
                    break;
                }
                // A busy (playing) player has the hand sprite enabled again after any earlier
                // hide.
                handSprite.enabled = true;
                break;
            }
            default:
                break;
        }
    }

	/**
	 * Resets the effect icon in slot 7. getDuration reads that icon's active state to choose the
	 * frame step.
	 */
	private void resetEffectIcon() {
		((Widget) (children == null ? null : children[7])).reset();
	}

	/**
	 * Full return to state 0 in mode 5. It stops the walk and the attack, drops the swim and aim
	 * flags, clears the offered vehicle and the hold timer, and restarts side B's idle loop (route
	 * 22).
	 */
	private void returnToIdle() {
		stopMoving();
		arrowsVisible = false;
		swimming = false;
		attacking = false;
		aiming = false;
		int timerIndex = chargeIndex();
		int first = attackParams[7];
		// Same rule as in selectWeapon: an exhausted counter with charges left advances the
		// sequence during the reset.
		if (charges[timerIndex] <= 0 && first > 0) {
			advanceSequence();
		}
		setMode(5);
		Movable held = getAimTarget();
		if (hasLiveTarget()) {
			faceTowards(held);
		}
		super.setDirty(false);
		GameUnit sideA;
		// A getSize of 0 means side A has no route loaded, so the stand route for the weapon type
		// starts; otherwise the running route is kept.
		if ((sideA = getSideA()).getSize() == 0) {
			int mode = attackParams[0];
			int anim = standAnims[mode];
			sideA.playRoute(anim, true, direction8, getDuration());
		}
		sideA.activate();
		GameUnit sideB = getSideB();
		sideB.playRoute(22, true, direction8, getDuration());
		sideB.activate();
		stopMoving();
		currentState = 0;
		// offerVehicle(null) also clears the cursor, so an offer does not last past a return to
		// idle.
		offerVehicle(null);
		clearQueue();
		// getChildAt reads slots 10 and 11, the arrow widgets, which are reset so they stop
		// showing steering.
		Widget leftArrow = (Widget) getChildAt(10);
		Widget rightArrow = (Widget) getChildAt(11);
		leftArrow.reset();
		rightArrow.reset();
	}

	/**
	 * Child slot 19. chooseTarget writes it each turn, and the fire, facing and interaction code
	 * read it.
	 */
	public final Movable getAimTarget() {
		return children == null ? null : children[19];
	}

	/**
	 * Vehicle standing: side B loops route 130 in the 16-way heading, and state 8 waits for the
	 * pad to give acceleration.
	 */
	private void startStanding() {
		super.setDirty(false);
		GameUnit sideB = getSideB();
		sideB.playRoute(130, true, direction16);
		stopMoving();
		currentState = 8;
	}

	public final int getCurrentMode() {
		return attackParams[0];
	}

	/**
	 * attackParams[12] with negative values read as 0, so it can index gunList directly.
	 */
	private int getGunIndex() {
		int value;
		if ((value = attackParams[12]) >= 0) {
			return value;
		}
		return 0;
	}

	/**
	 * Example: type 2 at level 1 gives slot 7, and type 40 (the vehicle weapon) gives slot 18.
	 * Levels must be 0 to 2, or the slots of two types overlap.
	 */
	private int chargeIndex() {
		int mode = attackParams[0];
		int sub = attackParams[1];
		if (mode == 40) {
			return 18;
		}
		return mode * 3 + sub;
	}

	/**
	 * Loads the weapon's parameters from Table when the type or level changes. A call with the
	 * same pair does nothing, which is why reset sets [0] and [1] to -1 first.
	 */
	public final void selectWeapon(int row, int col) {
		if(attackParams[0]!=row||attackParams[1]!=col){
		attackParams[0] = row;
		attackParams[1] = col;
		int tileId = Table.getTileId(row, col);
		// [2] is the aim tolerance that chooseTarget uses, the Table tile id converted into an
		// angle.
		attackParams[2] = Codec.math.toAngle(tileId);

		int tileFlags = Table.getTurnSpeed(row, col);
		int shift = Codec.gfx.animLength(1, 2, 0);
		// [3] is only written when the turn speed is non-zero, so a zero keeps the previous
		// weapon's value.
		if (tileFlags != 0) {
			attackParams[3] = Codec.math.mul(shift, tileFlags);
		}

		attackParams[4] = Table.getDamage(row, col);
		attackParams[6] = Table.getSpeed(row, col);
		attackParams[7] = Table.getCharges(row, col);
		attackParams[8] = Table.getMaxRange(row, col);
		attackParams[5] = Table.getDelay(row, col);
		attackParams[9] = Table.getRecoil(row, col);
		// [11] is range times damage through Codec.math.mul, passed to every shot as its range
		// damage.
		attackParams[11] = Codec.math.mul(attackParams[8],
				attackParams[4]);
		attackParams[10] = Table.getCooldown(row, col);
		refreshGauge();
		int timerIndex = chargeIndex();
		// A limited weapon (positive [7]) with no charges left advances the sequence at once,
		// which shows the gauge.
		if (attackParams[7] > 0
				&& charges[timerIndex] <= 0) {
			advanceSequence();
		}

		GameLogic game;
		(game = Application.instance).setLocation(row, col);
		game.setTimer(charges[timerIndex]);
		GameUnit sideA = getSideA();
		GameUnit sideB = getSideB();
		setCameraOffset(col);
		sideA.setCameraOffset(col);
		sideB.setCameraOffset(col);}
	}

	// advance
	public final void advanceUntil(int target) {
		int steps = 0;
		while(attackParams[0]!=target){
		int index = attackParams[12];
		index++;
		Codec.instance.playSound(27);
		// Wraps the gunList index, so gunCount must be at least 1 and gunList must hold 2 *
		// gunCount entries.
		if (index >= gunCount) {
			index = 0;
		}

		attackParams[12] = index;

		int row = gunList[index << 1];
		int col = gunList[(index << 1) + 1];

		selectWeapon(row, col);

		// Stays -1 when the new cell matches none of the 18 coordinate pairs held in allGuns.
		currentIndex = -1;

		for (int i = 0; i < 18; i++) {
			if (row == allGuns[i << 1]
					&& col == allGuns[(i << 1) + 1]) {
				currentIndex = i;
				break;
			}
		}

		Codec.instance.flushEffects();
		steps++;
		if(steps > gunCount)	break;
		}
	}

	/**
	 * Moves to the next gunList entry only when the current type and level pair is no longer in
	 * the first gunCount pairs, for example after removeGun. Otherwise the selection stays.
	 */
	public final void stepToNext() {
		int index = attackParams[12];
		boolean found = false;
		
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

	/**
	 * Besides playing the animation, it marks the player dirty and resets the camera offset to 0.
	 */
	public final void playAnimation(int anim, boolean flag, int duration) {
		super.playAnimation(anim, flag, duration);
		super.setDirty(true);
		setCameraOffset(0);
	}

	/**
	 * A null target also clears the cursor in slot 20, so no cursor is left without a target.
	 */
	public final void setAimTarget(Movable movable) {
		if (movable == null) {
			releaseTarget();
		}

		setChildAt((Sprite) movable, 19);
	}

	/**
	 * Chooses the aim target. When the mount button is enabled, an idle offered vehicle becomes
	 * the cursor. Otherwise the closest active enemy in list 4 within range is picked, then kept
	 * only if canSee passes with the facing's mask.
	 */
	private void chooseTarget() {
		// Each sprite in list 11 is visited with reduceMin. A sprite with links stores its next
		// pointer per list at links[linkSlots[n] * 2 + 1]; a sprite without links uses nextLink.
		Sprite sprite = world.getHead(11);

		int best = Integer.MAX_VALUE;

		while (sprite != null) {
			best = sprite
					.reduceMin(best);
			sprite = sprite.links == null ? sprite.nextLink
					: sprite.links[(sprite.linkSlots[11] << 1) + 1];
		}

		Movable held = getOfferedVehicle();

		// With mountButton enabled, an idle offered vehicle becomes the cursor, while an existing cursor or
		// a missing vehicle clears it.
		if (mountButton != null && mountButton.isEnabled()) {
			if (getCursorNode() == null
					&& held != null) {
				if (held.isBusy() == false) {
					setCursor(held);
					faceTowards(held);
				}
			} else {
				setCursor(null);
			}
		}

		Movable cursor;
		if ((cursor = getCursorNode()) == null) {
			int range = attackParams[8];
			int tolerance = attackParams[2];
			Sprite candidate = world
					.getHead(4);
			Movable bestA = null;
			Movable bestB = null;
			// bestDistA tracks the facing match, bestDistB the move-angle match, and bestDistC the
			// plain nearest. All three start at the weapon range, so only targets closer than the
			// range qualify.
			int bestDistA = range;
			int bestDistB = range;
			int bestDistC = range;
			Geometry math = Codec.math;
			int facingAngle = math.octantAngle(direction8);
			int moveAngle = getMoveAngle();

			while (candidate != null) {
				Movable enemy;
				if ((enemy = candidate)
						.isActive()
						&& enemy.getTarget() != null) {
					int x1 = enemy.getX();
					int dx = x1 - x;
					int y1 = enemy.getY();
					// The enemy's getY is compared with the player's z, so the distance and angle
					// are taken on the x,z ground plane.
					int dy = y1 - z;
					int distance = Codec.math
							.distance(dx, dy);

					// When aimNearest, the nearest candidate wins regardless of angle.
					if (aimNearest) {
						if (distance < bestDistC) {
							bestDistC = distance;
							bestB = enemy;
						}
					} else {
						if (distance < bestDistA || distance < bestDistB) {
							int angle = Codec.math
									.angle(dx, dy);
							if (distance < bestDistA
									&& withinAngle(angle,
											facingAngle, tolerance)) {
								bestB = enemy;
								bestDistA = distance;
							}
							if (distance < bestDistB
									&& withinAngle(angle,
											moveAngle,
											tolerance)) {
								bestA = enemy;
								bestDistB = distance;
							}
						}
					}
				}

				candidate = candidate.links == null ? candidate.nextLink
						: candidate.links[(candidate.linkSlots[4] << 1) + 1];
			}

			Movable chosen = null;

			// Priority: with aimNearest the nearest target wins; otherwise a target in line with
			// the movement wins over one in line with the facing.
			if (aimNearest) {
				chosen = bestB;
			} else if (bestA != null) {
				chosen = bestA;
			} else if (bestB != null) {
				chosen = bestB;
			}

			setAimTarget(chosen);

			if (hasLiveTarget()) {
				int targetDistance = Unit
						.distance(chosen, this);
				boolean moved;
				// A target at or beyond the range is dropped at once. A closer one must pass
				// canSee with the mask for direction4, or it is dropped too.
				if (targetDistance < attackParams[8]) {
					int mask;
					mask = 0;

					// attack mask chosen by facing
					switch (direction4) {
					case 0:
						mask = 134217730;
						break;
					case 1:
						mask = 134219776;
						break;
					case 2:
						mask = 134225920;
						break;
					case 3:
						mask = 134218240;
						break;
					}

					moved = canSee(chosen,
							mask);
				}
				else moved=false;
				if(moved){
					return;
				}
			}

			setAimTarget((Movable) null);
			return;
		}

		// With a cursor present, the cursor itself becomes the aim target and no enemy search
		// runs.
		setAimTarget(cursor);
	}

	/**
	 * Slot 20 holds the cursor.
	 */
	private Movable getCursorNode() {
		return children == null ? null : children[20];
	}

	// true when the angle difference lies within -c..c
	private static boolean withinAngle(int angle, int center, int tolerance) {
		int diff = Codec.math
				.angleDiff(angle, center);

		if (Codec.math
				.inRange(diff, -tolerance, tolerance)) {
			return true;
		}

		return false;
	}

	/**
	 * Slot 20 holds the cursor. setAimTarget(null) and offerVehicle(null) clear it as well.
	 */
	private void setCursor(Movable movable) {
		setChildAt((Sprite) movable, 20);
	}

	public final void addCharge(int row, int col) {
		// Uses the same mode * 3 + sub layout as chargeIndex, so col must be 0..2.
		charges[row * 3 + col]++;
		Application.instance
				.setTimer(charges[chargeIndex()]);
	}

	/**
	 * Swings the wobble used by type-4 shots. Type 5 also calls it but does not add the result to
	 * its aim.
	 */
	private void updateWobble() {
		Geometry codec = Codec.math;
		int frames = wobbleRate;
		// The step is wobbleRate times the world delta, computed with Codec.math.mul.
		int step = codec.mul(
				frames, world.getDelta());

		// Swings the accumulator between -wobbleLimit and wobbleLimit; it flips direction only after
		// passing a bound, so it can overshoot by up to one step.
		if (wobbleRising) {
			wobble += step;

			if (wobble > wobbleLimit) {
				wobbleRising = !wobbleRising;
			}

			return;
		}

		wobble -= step;

		if (wobble < -wobbleLimit) {
			wobbleRising = !wobbleRising;
		}
	}

	/**
	 * Spends one charge of a limited weapon. Example: with 1 charge left, firing leaves 0, the
	 * sequence advances and the HUD timer shows 0. Weapons whose [7] is 0 or less are not counted.
	 */
	private void useCharge() {
		if (attackParams[7] <= 0) {
			return;
		}

		int timerIndex = chargeIndex();
		charges[timerIndex]--;

		if (charges[timerIndex] <= 0) {
			advanceSequence();
		}

		Application.instance
				.setTimer(charges[timerIndex]);
	}

	/**
	 * Shows the gauge value [3] and restarts side A's stand or walk route for the type. It is
	 * skipped for type 5 and while the gauge in slot 5 is open. The first call after reset is
	 * silent.
	 */
	private void advanceSequence() {
		if (attackParams[0] == 5) {
			return;
		}

		Widget widget;
		if ((widget = (Widget) (children == null ? null : children[5])).isOpen()) {
			return;
		}

		int saved = attackParams[3];
		if (!firstAdvance) {
			Codec.instance.playSound(27);
		} else {
			firstAdvance = false;
		}

		int current = attackParams[0];
		int id;
		GameUnit side = getSideA();
		if (isWalking()) {
			id = walkAnims[current];
			side.playRoute(id, true, direction8, getDuration());
		} else {
			id = standAnims[current];
			side.playRoute(id, true, direction8, getDuration());
		}

		widget.showValue(saved);
	}

    /**
     * One turn of normal play: bring the HUD back after a ride, refill charges when the gauge is
     * idle, finish a throw, use an item, or else target and fire. Called from updateState (states
     * 0, 1 and 27) and from handleCommand 0.
     */
    private void processTurn() {
        // A turn after a time without turns (a ride) brings back what the end of onStart hid
        // meanwhile: the HUD, layer 4 with its Menu, as at the level start.
        if (!busy) {
            Application.instance.onLevelStart();
        }
        busy = true;
        // While any item row is in use, the item panel is opened on every turn.
        if (usedSlots > 0) {
            Application.instance.openItemPanel();
        }
        Battle self = this;
        Widget gauge;
        // An active gauge that has gone idle refills the current weapon's charges.
        if ((gauge = (Widget)(self.children == null ? null : self.children[5])).isActive() && ((Movable)gauge).isIdle()) {
            self.refillCharges();
        }
        GameUnit sideA;
        int throwing;
        // throwing is 1 only while side A plays the animation of route 31. In that mode the regular
        // attack cycle below is skipped, because skip ends up non-zero and the method returns.
        if ((throwing = (sideA = getSideA()).getAnimationId() == UnitActor.routes[31][0] ? 1 : 0) != 0) {
            int holdTime = sideA.getHoldTime();
            if (self.lastShotFrame != holdTime) {
                self.lastShotFrame = (byte)holdTime;
                // Item types 0, 1, 3, 4 and 5 are thrown. Type 2 is used on the spot (a heal)
                // below, so it has no case here.
                switch (slotCounts[selectedSlot][0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        {
                            int itemType = slotCounts[selectedSlot][0];
                            int[] scratch = muzzlePoint;
                            self.getSideA().applyPath(0, scratch);
                            // -19870226 marks a point that is not set
                            if (scratch[0] != Geometry.EMPTY) {
                                Codec.instance.playSound(32);
                                Movable item = self.getOwner().spawn();
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int itemX = self.x + offsetX;
                                int itemZ = self.z + offsetZ;
                                byte direction8 = self.direction8;
                                item.setGroup(self.kind);
                                // Facing directions 1 to 3 put the thrown item on level 6; any
                                // other facing puts it on level 5.
                                if (direction8 > 0 && direction8 <= 3) {
                                    item.setPosition(itemX, spawnHeight, itemZ);
                                    item.setLevel(6);
                                } else {
                                    item.setPosition(itemX, spawnHeight, itemZ);
                                    item.setLevel(5);
                                }
                                Geometry math = Codec.math;
                                int angle = math.octantAngle(self.direction8);
                                item.launch(angle, itemType);
                                if (self.getSelected() != null && self.getSelected().getStateCode() == 8 && --activeSlot < 0) {
                                    activeSlot = 0;
                                }
                                // One item of the selected type is spent and the gun layer plays
                                // frames 0 to 2, the same as for a shot.
                                removeItems(slotCounts[selectedSlot][0], 1);
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                            }
                            break;
                        }
                }
            }
            // When the throw route ends, the normal move route takes over again.
            if (sideA.isIdle()) {
                self.issueMoveOrder();
            }
        }
        int skip;
        // When the unit is not in side-A mode but the itemIcon is active, the turn becomes an item
        // use. skip is set to 1, so the attack cycle is skipped even when the count is 0 and nothing
        // happens.
        if (throwing == 0 && itemIcon.isActive()) {
            // Type 2 heals 100 and spends one item, but only below maximum energy. Other types
            // start route 31, and later turns spawn the item during that route.
            if (getCount(slotCounts[selectedSlot][0]) > 0) {
                switch (slotCounts[selectedSlot][0]) {
                    case 2:
                        {
                            short energy = self.energy;
                            if (energy < self.maxEnergy) {
                                Codec.instance.playSound(44);
                                self.restoreEnergy(100);
                                removeItems(slotCounts[selectedSlot][0], 1);
                            }
                            break;
                        }
                    default:
                        {
                            Movable side = self.getSideA();
                            side.playRoute(31, false, self.direction8, self.getDuration());
                            break;
                        }
                }
            }
            skip = 1;
        } else {
            skip = throwing;
        }
        if (skip != 0) {
            return;
        }
        // attackReach is refilled and then moved into world space. frameBox must run before the
        // offset loop, or the loop shifts stale points.
        Codec.beginFrame(16);
        Codec.gfx.frameBox(1, 2, 0, 1, self.attackReach);
        int originX = self.x;
        int originZ = self.z;
        // attackReach holds interleaved x,y pairs. Each pair gets x and z added. With an
        // odd length, the last value is left without an offset.
        for (int i = 0; i < self.attackReach.length >> 1; i++) {
            self.attackReach[i << 1] = self.attackReach[i << 1] + originX;
            self.attackReach[(i << 1) + 1] = self.attackReach[(i << 1) + 1] + originZ;
        }
        // Targeting runs after attackReach is rebuilt, and before any facing or firing for this
        // turn.
        self.chooseTarget();
        Movable aimTarget;
        // With no held node, a walking-state unit has its counter reset to the minimum. With a
        // held node, the unit tracks it instead.
        if ((aimTarget = self.getAimTarget()) == null) {
            if (self.isWalking()) {
                self.setDriveSpeed(self.getMoveAngle());
            }
        } else {
            self.faceTowards(aimTarget);
        }
        if (self.hasLiveTarget()) {
            Movable shooter = self.getSideA();
            self.getSideB();
            int slot = self.chargeIndex();
            int fire;
            // A positive attackParams[7] together with an empty charges slot advances the
            // sequence and skips firing for this turn. Otherwise the unit fires only while
            // firingEnabled is set.
            if (self.attackParams[7] > 0 && self.charges[slot] <= 0) {
                self.advanceSequence();
                fire = 0;
            } else if (firingEnabled) {
                fire = 1;
            } else {
                fire = 0;
            }
            // attacking blocks firing while a melee attack plays. The move order in the else
            // branch also waits for it to end.
            if (fire != 0 && !self.attacking) {
                int attackType;
                int anim;
                // Attack type 0 alternates between frames 42 and 43 on successive shots, driven by
                // flipToggle. Every other type reads its frame from attackAnims, which has 6
                // entries, so the type must stay within 0 to 5 here.
                if ((attackType = self.attackParams[0]) == 0) {
                    anim = self.flipToggle ? 42 : 43;
                } else {
                    anim = attackAnims[attackType];
                }
                Movable side;
                // Switching to a different attack animation clears lastShotFrame to -1. This makes
                // sure the first hold value of the new animation is treated as new.
                if ((side = self.getSideA()).getAnimationId() != anim) {
                    self.lastShotFrame = -1;
                }
                if (side.isIdle() || side.getAnimationId() != anim) {
                    side.playRoute(0, false, self.direction8);
                    side.playRoute(anim, false, self.direction8, self.getDuration());
                    // The frame speed is scaled by the weapon's factor [6] with Codec.math.mul.
                    int frameTime = side.getAnimSpeed();
                    int speed = self.attackParams[6];
                    side.setAnimSpeed(Codec.math.mul(frameTime, speed));
                }
                int holdTime = shooter.getHoldTime();
                // A hold time equal to the last shot's means this frame has already fired, and the
                // turn ends here.
                if (self.lastShotFrame == holdTime) {
                    return;
                }
                self.lastShotFrame = (byte)holdTime;
                int[] scratch = muzzlePoint;
                ((GameUnit)shooter).applyPath(0, scratch);
                if (scratch[0] != Geometry.EMPTY) {
                    switch (self.attackParams[0]) {
                        case 0:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                self.flipToggle = !self.flipToggle;
                                Movable shot = self.getOwner().spawn();
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                shot.setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                self.shotSide = !self.shotSide;
                                Movable target = self.getAimTarget();
                                // Type 0 aims straight at the target from the shot's own position.
                                int aim = Codec.math.angle(target.getX() - shot.getX(), target.getY() - shot.getY());
                                boolean bonus = self.rollBonusEffect();
                                int damage = self.attackParams[4];
                                int delay = self.attackParams[5];
                                shot.configure(aim, type, level, bonus, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                self.useCharge();
                                break;
                            }
                        case 1:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                World world = self.world;
                                int damage = self.attackParams[4];
                                int delay = self.attackParams[5];
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                boolean bonus = self.rollBonusEffect();
                                // The spread is worked out in angle units scaled by 1024. The
                                // total arc is spread << 10, and the step is that arc divided by
                                // slots - 1. Example: spread 60, 3 slots, facing 90. The arc is
                                // 61440, the step is 30720, and the start is 92160 - 30720 =
                                // 61440. The shots go at 60, 90 and 120.
                                int arc = Table.getLaunchAngle(type, level) << 10;
                                int slots = Table.getReloadTime(self.attackParams[1]);
                                int step = arc / (slots - 1);
                                Geometry math = Codec.math;
                                int start = (math.octantAngle(self.direction8) << 10) - (arc >> 1);
                                for (int i = 0; i < slots; i++) {
                                    Movable shot;
                                    (shot = world.spawn()).setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                    int scaledAngle = start + i * step;
                                    // Adding 512 before the shift by 10 rounds to the nearest
                                    // whole angle: 61440 + 512 >> 10 gives 60.
                                    int angle = scaledAngle + 512 >> 10;
                                    shot.configure(angle, type, level, bonus, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                }
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                self.useCharge();
                                break;
                            }
                        case 2:
                        case 40:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                Movable shot = self.world.spawn();
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                shot.setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                Movable target;
                                if ((target = self.getAimTarget()) != null) {
                                    // The jitter is a random -5 to 5, clamped to plus or minus
                                    // Codec.jitter, and added to the aim.
                                    int roll = Codec.math.random(-5, 5);
                                    int jitter = Codec.math.clamp(roll, -Codec.jitter, Codec.jitter);
                                    int aim = Codec.math.angle(target.getX() - shot.getX(), target.getY() - shot.getY());
                                    boolean bonus = self.rollBonusEffect();
                                    int damage = self.attackParams[4];
                                    int delay = self.attackParams[5];
                                    shot.configure(aim + jitter, type, level, bonus, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                }
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                self.useCharge();
                                break;
                            }
                        case 3:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                Movable world = self.world;
                                int slotCount = Table.getTurnRate(self.attackParams[1]);
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                int damage = self.attackParams[4];
                                int delay = self.attackParams[5];
                                // Type 3 fans across getTurnRate(level) shots using the same arc
                                // maths as type 1. With one slot or fewer, it fires a single shot
                                // along heading and avoids dividing by zero.
                                if (slotCount > 1) {
                                    int arc = Table.getLaunchAngle(type, level) << 10;
                                    int step = arc / (slotCount - 1);
                                    Geometry math = Codec.math;
                                    int start = (math.octantAngle(self.direction8) << 10) - (arc >> 1);
                                    for (int i = 0; i < slotCount; i++) {
                                        Movable shot;
                                        (shot = world.spawn()).setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                        int scaledAngle = start + i * step;
                                        int angle = scaledAngle + 512 >> 10;
                                        // Type-3 shots pass false for the bonus and roll no bonus
                                        // effect.
                                        shot.configure(angle, type, level, false, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                    }
                                } else {
                                    Movable shot;
                                    (shot = world.spawn()).setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                    // A single type-3 shot flies along the player's heading field
                                    // and does not aim at the target.
                                    short heading = self.heading;
                                    shot.configure(heading, type, level, false, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                }
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                self.useCharge();
                                break;
                            }
                        case 4:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                Movable shot = self.world.spawn();
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                shot.setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                Movable target = self.getAimTarget();
                                // The wobble is updated before the shot so that successive shots
                                // sweep across the target.
                                self.updateWobble();
                                if (target != null) {
                                    int aim = Codec.math.angle(target.getX() - shot.getX(), target.getY() - shot.getY());
                                    int damage = self.attackParams[4];
                                    int delay = self.attackParams[5];
                                    int bentAim = aim + self.wobble;
                                    shot.configure(bentAim, type, level, false, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                }
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                self.useCharge();
                                break;
                            }
                        case 5:
                            {
                                int[] point = scratch;
                                int type = self.attackParams[0];
                                int level = self.attackParams[1];
                                int recoil = self.attackParams[9];
                                int cooldown = self.attackParams[10];
                                int rangeDamage = self.attackParams[11];
                                Movable shot = self.world.spawn();
                                Movable sideB = self.getSideB();
                                int[] offset = Codec.math.getBuffer(0);
                                ((GameUnit)sideB).applyPath(2, offset);
                                int offsetX = offset[0];
                                int offsetZ = offset[1];
                                int pointX = point[0];
                                int shotX = pointX + self.x + offsetX;
                                int pointZ = point[1];
                                int shotZ = pointZ + self.z + offsetZ;
                                shot.setPosition(shotX, spawnHeight, shotZ + spawnHeight);
                                Movable target = self.getAimTarget();
                                self.updateWobble();
                                if (target != null) {
                                    int aim = Codec.math.angle(target.getX() - shot.getX(), target.getY() - shot.getY());
                                    int damage = self.attackParams[4];
                                    int delay = self.attackParams[5];
                                    shot.configure(aim, type, level, false, damage, rangeDamage, delay, cooldown, recoil, self.kind);
                                }
                                ((Widget)(self.children == null ? null : self.children[2])).setFrames(0, 2);
                                // Type 5 uses a limited count instead of useCharge. Its
                                // charges slot is type * 3 + level, so each type owns three
                                // consecutive entries.
                                int chargeType = self.attackParams[0];
                                int chargeSlot = chargeType * 3 + self.attackParams[1];
                                self.charges[chargeSlot]--;
                                Application.instance.showCount(self.charges[chargeSlot]);
                                break;
                            }
                    }
                }
            } else if (!self.attacking) {
                // A live target that cannot be fired at this turn leaves the move route running.
                self.issueMoveOrder();
            }
        } else {
            self.issueMoveOrder();
        }
        Movable held;
        // After firing, a type-6 target within engageRange is offered to tryInteract. Any other
        // target stops the walk.
        if ((held = self.getAimTarget()) != null) {
            Geometry math = Codec.math;
            int dx = self.x - held.getX();
            if (math.distance(dx, self.z - held.getY()) < engageRange && ((Sprite)held).type == 6) {
                if (self.tryInteract(held)) {
                    ((Widget)self.getChildAt(5)).isActive();
                    return;
                }
            } else {
                self.stopMoving();
            }
        }
    }

    /**
     * Picks the looping move animation for attack type attackParams[0]. The three tables are
     * indexed in parallel, so the type must be 0 to 5. A walking unit selects walkAnims instead
     * of standAnims.
     */
    private void issueMoveOrder() {
        int attackType = attackParams[0];
        GameUnit sideA;
        // While the attack animation is still playing, it is played again without looping, and
        // only an idle one hands over to movement. Either path resets lastShotFrame so the next
        // hold value fires.
        if ((sideA = getSideA()).getAnimationId() == attackAnims[attackType]) {
            if (sideA.isIdle()) {
                if (isWalking()) {
                    int anim = walkAnims[attackType];
                    sideA.playRoute(anim, true, direction8, getDuration());
                } else {
                    int anim = standAnims[attackType];
                    sideA.playRoute(anim, true, direction8, getDuration());
                }
            } else {
                int anim = attackAnims[attackType];
                sideA.playRoute(anim, false, direction8, getDuration());
            }
            lastShotFrame = -1;
            return;
        }
        if (isWalking()) {
            int anim = walkAnims[attackType];
            sideA.playRoute(anim, true, direction8, getDuration());
            return;
        }
        int anim = standAnims[attackType];
        sideA.playRoute(anim, true, direction8, getDuration());
    }

    /**
     * Walking exactly when currentState is 1. This changes both the counter reset and the choice
     * of move animation.
     */
    public boolean isWalking() {
        if (currentState == 1) {
            return true;
        }
        return false;
    }

    /**
     * A roll of 5 or less out of 0 to 100 triggers the bonus. An effect spawns at side A's centre,
     * and the shot is configured with bonus set.
     */
    private boolean rollBonusEffect() {
        GameUnit sideA = getSideA();
        boolean triggered = false;
        if (Codec.math.random(0, 100) <= 5) {
            triggered = true;
            Application app = Codec.instance.getLogic();
            app.spawnEffect(sideA.getCenterX(), sideA.getCenterY());
        }
        return triggered;
    }

    /**
     * Stops the walk (the first walker) and clears the attacking flag. Both the idle branch and
     * the out-of-range branch rely on this to let the next turn issue move orders again.
     */
    public void stopMoving() {
        Codec.instance.getLogic();
        layers[0].stop();
        attacking = false;
    }



	/**
	 * Resets the current weapon's charges to [7], shows the count through selectItem and refreshes
	 * the gauge.
	 */
	private void refillCharges()
	{
		int slot = chargeIndex();
		charges[slot] = attackParams[7];
		Application.instance.selectItem(charges[slot]);
		refreshGauge();
	}

	/**
	 * The gauge in slot 5 is redrawn whenever charges or weapons change.
	 */
	private void refreshGauge()
	{
		((Widget) (children == null ? null : children[5])).refresh();
	}

	/**
	 * Walks in an eight-way direction. Side B plays route 20 when there is no target or side A's
	 * value lies within angleTolerance of the direction, and route 21 otherwise. The walker speed
	 * is route[4] << 10 divided by getDuration.
	 */
	private void steerToward(int direction)
	{
		int lookAngle = direction * Codec.angleScale;

		final GameUnit sideA = getSideA();
		final GameUnit sideB = getSideB();

		// heading here is side A's getAnimSpeed value, scaled by Codec.angleScale for the
		// comparison.
		int heading = sideA.getAnimSpeed();

		if (hasLiveTarget())
		{
			int diff = Codec.math.angleDiff(heading * Codec.angleScale, lookAngle);
			if(Codec.math.inRange(diff, -Codec.angleTolerance, Codec.angleTolerance))
			{
				sideB.playRoute(20, true, heading, getDuration());
			}
			else
			{
				sideB.playRoute(21, true, heading, getDuration());
			}
		}
		else
		{
			sideB.playRoute(20, true, heading, getDuration());
		}

		short frame = sideB.getRoute()[4];
		int frameTime = frame << 10;
		final int speed = Codec.math.div(frameTime, getDuration());

		layers[0].moveDirection(direction, speed);
	}

	/**
	 * Keeps the walker's previous direction when it had one and it differs, then enters state 1
	 * and steers.
	 */
	private void startWalking(int heading)
	{
		int current;
		if((current = layers[0].getDirection()) != heading && current != -1)
		{
			previousDirection = (byte) current;
		}
		currentState = 1;
		steerToward(heading);
	}

	/**
	 * Unlocks the player and enters drive state 9. The walker keeps the acceleration handleInput
	 * gave it.
	 */
	private void startDriving(int heading)
	{
		super.setLocked(false);
		int current;
		if((current = layers[0].getDirection()) != heading && current != -1)
		{
			previousDirection = (byte) current;
		}
		currentState = 9;
	}

	/**
	 * The base setDirection only runs on an actual change of the four-way facing.
	 */
	public final void setDirection(int newDirection)
	{
		if(direction4 != newDirection)
		{
			super.setDirection(newDirection);
		}
	}

	/**
	 * After the base respawn, the selection, lock, charges, effect and hold timer are cleared, and
	 * the owner's view is reset.
	 */
	public final void respawn()
	{
		super.respawn();
		setSelected(false);
		super.setLocked(false);
		refillCharges();
		resetEffectIcon();
		clearQueue();
		getOwner().resetView();
	}

	/**
	 * Despawn ends in the state that suits the mode: swim idle while swimming, otherwise idle
	 * unless aiming.
	 */
	public final void despawn()
	{
		super.despawn();

		if(swimming)
		{
			startSwimIdle();
		}
		else if(!aiming)
		{
			returnToIdle();
		}
		Codec.cleanup();
	}

	/**
	 * A target that exists but is dead does not count, so the facing and firing code ignore it.
	 */
	private boolean hasLiveTarget()
	{
		Movable target;
		if((target = getAimTarget()) != null && target.isAlive())
		{
			return true;
		}
		return false;
	}

	/**
	 * Application.getScore holds the queued pad direction, or -1 for none.
	 */
	private static int getPadDirection()
	{
		int direction;
		if((direction = Application.instance.getScore()) != -1)
		{
			return direction;
		}
		return -1;
	}

	/**
	 * Slot 23 holds the last touched sprite, whose exit and side the transit states use.
	 */
	public final void onTouch(Movable touched)
	{
		setChildAt((Sprite) touched, 23);
	}

	public static void noOp()
	{
	}

	/**
	 * Draws the player in a fixed order: overlay, left arrow, marker and gun layer first, then the
	 * two sides, then the front layer and the effects, and the overlay's top pass last.
	 */
	public final void onUpdate()
	{
		int flags;
		// Bit 128 of delays[6] ends the whole update early, but only while delays[6] is positive.
		if((flags = delays[6]) > 0)
			if((flags & 128) != 0)
				return;

		Widget leftArrow = (Widget) (children == null ? null : children[10]);
		Widget overlay = (Widget) (children == null ? null : children[13]);
		overlay.draw();
		leftArrow.draw();
		Widget frontLayer = (Widget) (children == null ? null : children[1]);
		Widget gunLayer = (Widget) (children == null ? null : children[2]);
		Widget marker = (Widget) (children == null ? null : children[0]);
		Widget effectIcon = (Widget) (children == null ? null : children[7]);
		Widget bubbles = (Widget) (children == null ? null : children[8]);
		Widget splash = (Widget) (children == null ? null : children[9]);
		Widget rightArrow = (Widget) (children == null ? null : children[11]);
		Widget ring = (Widget) (children == null ? null : children[12]);
		Widget exitEffect = (Widget) (children == null ? null : children[14]);
		marker.draw();
		gunLayer.draw();
		if(suspended)
		{
			refreshState();
			return;
		}
		// While swimming, the mount hooks run and side B draws its attachment before the sides
		// update.
		if(swimming)
		{
			GameUnit sideB = getSideB();
			updateMount();
			alignMount();
			syncMount();
			sideB.renderAttachment();
		}

		GameUnit sideA = getSideA();
		GameUnit sideB = getSideB();
		sideB.onUpdate();
		sideA.onUpdate();
		frontLayer.draw();
		rightArrow.draw();
		effectIcon.draw();
		bubbles.draw();
		splash.draw();
		ring.draw();
		exitEffect.draw();

		// The debug drawing shows the vehicle outline in red (16711680), the attack reach in cyan
		// (65535) while attacking, and slotX, cache and the bounds marker.
		if(Codec.debugDraw)
		{
			if(isDriving())
			{
				int[] corners = outline;
				Codec.gfx.setColor(16711680);
				Movable camera = getOwner().getCamera();
				// Each corner is joined to the next, and the modulo closes the shape from corner 3
				// back to corner 0.
				for(int i = 0; i < corners.length; i += 2)
				{
					int[] screen = Codec.math.getBuffer(0);
					camera.project(corners[i], 0, corners[i + 1], screen);
					int x1 = screen[0];
					int y1 = screen[1];
					camera.project(corners[(i + 2) % corners.length], 0, corners[(i + 3) % corners.length], screen);
					int x2 = screen[0];
					int y2 = screen[1];
					Codec.gfx.drawLine(x1, y1, x2, y2);
				}
			}

			if(attacking)
				drawOutline(attackReach, 65535);

			drawOutline(slotX, 16711680);
			drawOutline(cache, 16711680);
			drawMarker(getBounds());
		}
		overlay.drawOverlay();
	}

	public final void setLocked(boolean locked)
	{
		super.setLocked(locked);
	}

	/**
	 * Recomputes the boxes after a move: slotX from the frame box, then cache on foot or outline
	 * while driving, and attackReach from side B's path while attacking.
	 */
	protected final void refreshBounds()
	{
		isDriving();
		computeBaseBounds();
		adjustWalker();
		if(attacking)
		{
			GameUnit sideA = getSideB();
			sideA.attachPath(0, attackReach, sideA.getElevation(), sideA.getMaxY() - sideA.getMinY());
		}
	}

	/**
	 * On foot, cache is the frame box moved to the player's x and z. The fourth frameBox argument
	 * is 2 while swimming and 1 otherwise. While driving it is computeBounds.
	 */
	private void adjustWalker()
	{
		if(!isDriving())
		{
			if(!swimming)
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

	/**
	 * slotX is the frame box with frame 0, moved to the player's position.
	 */
	private void computeBaseBounds()
	{
		Codec.gfx.frameBox(1, 2, 2, 0, slotX);
		slotX[0] += x;
		slotX[1] += z;
		slotX[2] += x;
		slotX[3] += z;
	}

	/**
	 * Runs after the walkers move the player each tick: tile collision (vehicle outline or foot
	 * hitbox), clamping into the camera view, then updateState, the ground height and the
	 * per-frame placement.
	 */
	public final void onLayersReady()
	{
		super.onLayersReady();
		layers[1].stop();
		// The walkers have moved the actor (Board.setPosition); the collision tests below read the
		// hitbox, so it follows the position first.
		refreshBounds();
		// An inactive or paused player skips the collision part but still runs updateState and the
		// placement.
		if(active && !Codec.paused)
		{
			if(isDriving())
			{
				int x0 = outline[0];
				int z0 = outline[1];
				int x1 = outline[2];
				int z1 = outline[3];
				int x2 = outline[4];
				int z2 = outline[5];
				int x3 = outline[6];
				int z3 = outline[7];
				int curX = x;
				int curZ = z;
				int oldX = prevX;
				int oldY = prevY;
				int oldZ = prevZ;

				Movable map = getOwner();

				// costOfUnit returns 16 for tiles 1, 2, 15 and 23 and 0 otherwise, so each value
				// is non-zero when that outline corner is on such a tile.
				int ups = costOfUnit(map.getTileAt(x0, z0));
				int downs = costOfUnit(map.getTileAt(x1, z1));
				int lefts = costOfUnit(map.getTileAt(x2, z2));
				int rights = costOfUnit(map.getTileAt(x3, z3));
				int speed = getDriveSpeed();
				byte sign = facingSign;

				// Diagonal step with both leading corners blocked (corners 0 and 3 going forward,
				// 1 and 2 in reverse): push back on layers[1] at twice the speed. One blocked
				// corner turns away, costs crash damage and halves the speed.
				if (curX != oldX && curZ != oldZ)
				{
					if(((speed > 0 && (ups != 0) && (rights != 0)) || (speed < 0 && (downs != 0) && (lefts != 0))))
					{
						layers[1].moveDirection(sign * Codec.pushForce, -speed << 1);
					}
					else if(((speed > 0 && (ups != 0)) || (speed < 0 && (downs != 0))))
					{
						stepBackward(speed, false);
						takeCrashDamage(1);
						setDriveSpeed(getDriveSpeed() >> 1);
					}
					else if(((speed < 0 && (lefts != 0)) || (speed > 0 && (rights != 0))))
					{
						stepForward(speed, false);
						takeCrashDamage(1);
						setDriveSpeed(getDriveSpeed() >> 1);
					}
				}
				else if(((speed > 0 && (ups != 0 || rights != 0)) || (speed < 0 && (downs != 0 || lefts != 0))))
				{
					resetPosition(oldX, oldY, oldZ);

					if(!stepForward(speed, false))
					{
						stepBackward(speed, false);
					}
					takeCrashDamage(1);
					setDriveSpeed(getDriveSpeed() >> 1);
				}
			}
			else
			{
				terrainCheck:
				{
					if(isAlive())
					{
						int x = this.x;
						int z = this.z;

						int tile = getOwner().getTileAt(x, z);

						// The ground type only changes from 3 on tiles 0, 10 and 12, and only
						// those changes raise event 5.
						if(groundType == 3)
						{
							switch(tile)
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
						else if(tile == 8)
						{
							groundType = 3;
						}
						Codec.math.getBuffer(0);
						// The step is blocked when the new hitbox or the rectangle swept from the
						// old position to the new one hits a blocked tile. The swept test catches
						// a fast step across a thin tile.
						if(!isBlockedAt(cache))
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
							if(!isBlockedAt(swept))
							{
								break terrainCheck;
							}
						}

						int oldX = prevX;
						int oldY = prevY;
						int oldZ = prevZ;
						// Diagonal step: the code tries keeping only the x move, then only the z
						// move, and undoes both if each is blocked.
						if(x != oldX && z != oldZ)
						{
							setPosition(x, oldY, oldZ);
							if(isBlockedAt(cache))
							{
								setPosition(oldX, oldY, z);
								if(isBlockedAt(cache))
								{
									setPosition(oldX, oldY, oldZ);
								}
							}
						}
						else if(x != oldX && z == oldZ)
						{
							int speedSide = layers[0].speed;

							if(previousDirection != 6 && previousDirection != 7 && previousDirection != 5)
							{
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

							if(previousDirection != 4 && previousDirection != 5 && previousDirection != 3)
							{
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

				final int[] view = getOwner().getCamera().getViewBounds();
				final int[] hitbox = getHitbox();
				// -19870226 marks unset view bounds
				if(view[0] != Geometry.EMPTY && !Codec.math.contains(hitbox, view))
				{
					int posX = x;
					int posY = y;
					int posZ = z;

					// Each coordinate is clamped so that the extents, which move with the
					// position, stay inside the view bounds; for example, with hitbox[0] = x - 8
					// and a bound of 100, x can go no lower than 108.
					setPosition(Codec.math.clamp(posX, view[0] + posX - hitbox[0], view[2] + posX - hitbox[2]), posY,
							Codec.math.clamp(posZ, view[1] + posZ - hitbox[1], view[3] + posZ - hitbox[3]));
				}
			}
		}

		Movable owner = getOwner();
		// updateState runs after all position corrections, so the state machine and its probes see
		// the final position.
		updateState();
		setGroundHeight(owner.getHeightAt(x, z));
		Widget background = (Widget) (children == null ? null : children[4]);
		background.placeAt(x, y, z);
		// After the walk, each frame: the parts follow the player and its mission ticks (onFrame;
		// Unit.placeAt, its only other caller, is never reached).
		onFrame();
	}

	/** A hit that lands on the player (Unit.collide's pair test): hitter is the attacker. */
	public final void unlinkFrom(Movable hitter)
	{
		if (isAlive())
		{
			int bonusSlot;
			// Bonus slot 16 does nothing while the player stands on tile 20.
			if((bonusSlot = hitter.getBonusSlot()) == 16)
			{
				if(getTileAt(x, z) == 20)
				{
					return;
				}
			}
			// Damage is only taken when the unit is not attached and delays[6] is not positive;
			// delays[6] holds the invulnerability time set after each hit.
			if(!attacking)
			{
				// In driving mode, slots 7 and 16 cap the counter at hitSpeedCap before damage is
				// applied.
				if(isDriving() && (bonusSlot == 7 || bonusSlot == 16) && getDriveSpeed() > hitSpeedCap)
				{
					setDriveSpeed(hitSpeedCap);
				}
				if(delays[6] <= 0)
				{
					// States 12 to 19 (jumping in, diving, climbing out) and 30, 32 and 33
					// (transit) ignore hits.
					boolean immune;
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
							immune = true;
							break;
						default:
							immune = false;
							break;
					}

					if(!immune)
					{
						combo = 0;
						Codec.instance.getLogic().onPlayerHit();
						// The hitter's getSpeedLimit is the damage. For another Battle that is 20
						// while it attacks and 100 otherwise.
						int speedLimit = hitter.getSpeedLimit();
						Codec.instance.playSound(23);
						if(!debugMode)
						{
							takeDamage(speedLimit);
							damageTaken += speedLimit;
							delays[6] = hitRecoveryTime;
						}

						if(bonusSlot == 9)
						{
							// Bonus slot 9 sets delays[8] to 1500 and activates component 7, which
							// in turn makes getDuration return effectFrameStep.
							delays[8] = 1500;
							((Widget) (children == null ? null : children[7])).activate();
						}
						// What happens on death depends on the mode: driving mode ends the game, a
						// swimming unit drops, a gun slot ends the game, and otherwise the unit
						// resets to spawn.
						if(isDriving())
						{
							if(!isAlive())
							{
								stopGame();
								return;
							}
							delays[6] = hitRecoveryTime;
							return;
						}
						if(swimming)
						{
							if(!isAlive())
							{
								startDrowning();
								return;
							}
							hitter.onHitDelivered();
							final GameUnit sideB = getSideB();
							onEnabledChanged();
							delays[6] = hitRecoveryTime;
							currentState = 23;
							sideB.playRoute(71, false, direction4);
							return;
						}
						if(hasSlotGun())
						{
							if(!isAlive())
							{
								Application.instance.showGameOver();
								return;
							}
							return;
						}
						if(!isAlive())
						{
							resetToSpawn();
							return;
						}
						hitter.onHitDelivered();

						if(!isUntouchable())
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

	public final Movable getVehicle()
	{
		return children == null ? null : children[22];
	}

	/**
	 * Alive means enabled with hit points above 0. While driving, the hit points are the
	 * vehicle's, so a wrecked vehicle counts as death here.
	 */
	public final boolean isAlive()
	{
		if(enabled && getHitPoints() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The effect icon being active selects effectFrameStep; otherwise the common Codec.frameStep
	 * applies.
	 */
	private int getDuration()
	{
		if(((Widget) (children == null ? null : children[7])).isActive())
		{
			return effectFrameStep;
		}
		return Codec.frameStep;
	}

	public static void stopGame()
	{
		Application.instance.showGameOver();
	}

	private void clearQueue()
	{
		// -19870226 is the value used here to mark a slot as unset, as in getBounds(int[]) and the
		// view-bounds check.
		delays[11] = Geometry.EMPTY;
		Widget meter = (Widget) (children == null ? null : children[6]);
		meter.reset();
	}

	/**
	 * Starts the death on foot: the walk stops, the recovery time is set, state 3 begins and side
	 * B plays route 1, after which updateState shows game over.
	 */
	public final void resetToSpawn()
	{
		refreshGauge();
		stopMoving();

		delays[6] = hitRecoveryTime;
		currentState = 3;
		onEnabledChanged();
		GameUnit sideA = getSideA();
		GameUnit sideB = getSideB();
		sideA.playRoute(0, false, 0);
		sideB.playRoute(1, false, direction4);
	}

	/**
	 * Reports no bounds: all four values are Geometry.EMPTY.
	 */
	public final void getBounds(int[] bounds)
	{
		bounds[0] = Geometry.EMPTY;
		bounds[1] = Geometry.EMPTY;
		bounds[2] = Geometry.EMPTY;
		bounds[3] = Geometry.EMPTY;
	}

	/**
	 * This player is its own previous link only while driving or attacking; otherwise null.
	 */
	public final Movable getPrevious()
	{
		if (!isDriving() && !attacking)
		{
			return null;
		}
		return this;
	}

	public final Movable getNext()
	{
		// A target is returned only while active, with delays[6] negative, and when the action
		// state is not 6, 7 or 19 and the unit is not exiting.
		if(currentState != 19 && !isInTransit())
		{
			if(isInTransit())
				return null;
			int recovery = delays[6];
			if(active && recovery < 0 && currentState != 6 && currentState != 7)
				return this;
			return null;
		}
		return null;
	}

	/**
	 * The offsets, the hitbox and, on foot, the active bounds are all the same cache array.
	 */
	public final int[] getOffsets()
	{
		return cache;
	}

	/** The reach of the player's attack while it plays (attacking): the box processTurn leaves in attackReach. */
	public final int[] getSpan()
	{
		return attackReach;
	}

	/**
	 * While Codec is paused the player cannot be found as a target.
	 */
	public final Movable findTarget()
	{
		return Codec.paused ? null : this;
	}

	/**
	 * True only for bonus slots 0, 2, 5, 7, 9, 10 and 16.
	 */
	public final boolean canLink(Movable other)
	{
		final int kind = other.getBonusSlot();
		return !(kind != 0 && kind != 2 && kind != 5 && kind != 7 && kind != 16 && kind != 9 && kind != 10);
	}

	/**
	 * The player joins world lists 0 and 3 when it enters.
	 */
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

	/**
	 * Returns x, y, z and pendingKey in the shared scratch buffer; callers must read it before the
	 * next call.
	 */
	public final int[] getBounds()
	{
		int[] bounds = scratchBuffer;
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = z;
		bounds[3] = pendingKey;
		return bounds;
	}





	/**
	 * Collision response against another actor. Driving: the outline's edges are tested against
	 * the other box, then the vehicle pushes, slows or turns. On foot: the player slides around
	 * blocking objects and steps back from characters.
	 */
	public final void linkTo(Movable other)
	{
		short ownFlags = flags;
		if(isDriving())
		{
			// While recovering from a hit (delays[6] positive), the vehicle still collides with
			// objects but passes through characters.
			if(delays[6] <= 0 || !other.isCharacter())
			{
				int[] otherBox = other.getHitbox();
				if(other.isCharacter())
				{
					int[] segment = Codec.math.getBuffer(0);
					int[] hit = Codec.math.getBuffer(1);
					// -19870226 in hit[0] means the segment does not cross the box
					boolean touching = false;
					// The loop tests edges 0-1, 1-2 and 2-3 until one crosses. The closing edge
					// 3-0 is tested after it.
					for(int edge = 0; edge < 3 && !touching; edge++)
					{
						System.arraycopy(outline, edge << 1, segment, 0, 4);
						Codec.math.intersect(segment, otherBox, hit);
						touching = hit[0] != Geometry.EMPTY;
					}
					if(!touching)
					{
						segment[0] = outline[6];
						segment[1] = outline[7];
						segment[2] = outline[0];
						segment[3] = outline[1];
						Codec.math.intersect(segment, otherBox, hit);
						touching = hit[0] != Geometry.EMPTY;
					}
					if(touching)
					{
						int speed = getDriveSpeed();
						Movable next;
						if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
						{
							next.attachChild(this);
						}
						// Touching a character, at any speed, hands it the player's aim target
						// through setNext.
						other.setNext(getAimTarget());
					}
					return;
				}

				int[] segment = Codec.math.getBuffer(0);
				int[] hit = Codec.math.getBuffer(1);
				// One bit per side of the hitbox quad (corner pairs in outline) that crosses the other box
				int sides = 0;
				// Bit 4 is edge 0-1, bit 8 edge 3-2, bit 1 edge 3-0 and bit 2 edge 1-2.
				segment[0] = outline[0];
				segment[1] = outline[1];
				segment[2] = outline[2];
				segment[3] = outline[3];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != Geometry.EMPTY)
				{
					sides = 4;
				}
				segment[0] = outline[6];
				segment[1] = outline[7];
				segment[2] = outline[4];
				segment[3] = outline[5];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != Geometry.EMPTY)
				{
					sides |= 8;
				}
				segment[0] = outline[6];
				segment[1] = outline[7];
				segment[2] = outline[0];
				segment[3] = outline[1];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != Geometry.EMPTY)
				{
					sides |= 1;
				}
				segment[0] = outline[2];
				segment[1] = outline[3];
				segment[2] = outline[4];
				segment[3] = outline[5];
				Codec.math.intersect(segment, otherBox, hit);
				if(hit[0] != Geometry.EMPTY)
				{
					sides |= 2;
				}
				if(sides != 0)
				{
					int speed = getDriveSpeed();
					Movable next;
					if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
					{
						next.attachChild(this);
					}
					if((sides & 1) != 0 && getDriveSpeed() > 0 || (sides & 2) != 0 && getDriveSpeed() < 0)
					{
						setDriveSpeed(getDriveSpeed() >> 1);
					}
					// Re-evaluated after setDriveSpeed, so the sign of the already adjusted counter
					// decides whether to snap back to the cell and push the secondary walker
					// opposite at twice that speed.
					if((sides & 1) != 0 && getDriveSpeed() > 0 || (sides & 2) != 0 && getDriveSpeed() < 0)
					{
						moveTo(prevX, prevY, prevZ);
						layers[1].moveDirection(direction16, -getDriveSpeed() << 1);
					}
					// Edge 3-0 or 1-2 together with edge 0-1 tries stepBackward, and together with
					// edge 3-2 tries stepForward. A successful turn ends the response.
					if((sides & 1) != 0 && (sides & 4) != 0 || (sides & 2) != 0 && (sides & 4) != 0)
					{
						if(stepBackward(getDriveSpeed(), false))
						{
							return;
						}
					}
					else if(((sides & 1) != 0 && (sides & 8) != 0 || (sides & 2) != 0 && (sides & 8) != 0)
							&& stepForward(getDriveSpeed(), false))
					{
						return;
					}
					byte dir = direction16;
					int nudge = nudgeSpeed;
					// Both edges 0-1 and 3-2 crossed: back to the previous position and push back
					// at twice the speed.
					if((sides & 4) != 0 && (sides & 8) != 0)
					{
						moveTo(prevX, prevY, prevZ);
						layers[1].moveDirection(direction16, -getDriveSpeed() << 1);
						return;
					}
					// Only edge 0-1 crossed: a nudge in one of four directions chosen by the
					// 16-way heading band (15 and 0 to 2, 3 to 6, 7 to 10, 11 to 14). Edge 3-2
					// uses the opposite directions.
					if((sides & 4) != 0)
					{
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
		// On foot the response only runs when the other actor does not allow this player's flags
		// and is neither blocked nor frozen.
		if(!other.isAllowed(ownFlags))
		{
			if(!other.isBlockedBy() && !other.isFrozen())
			{
				if(other.isCharacter())
				{
					// A character is only resolved when the player is not untouchable and not
					// recovering. The move is undone only if it brought the player closer to the
					// character's centre while their bounds overlap.
					if(!isUntouchable() && delays[6] <= 0)
					{
						int gridX = this.prevX, gridY = this.prevY, gridZ = this.prevZ;
						int x = this.x, z = this.z;
						int otherX = other.getCenterX();
						int otherZ = other.getCenterZ();
						if(Codec.math.distance(x - otherX, z - otherZ) <= Codec.math.distance(gridX - otherX, gridZ - otherZ)
								&& Codec.math.overlaps(this.getBounds(), other.getBounds()))
						{
							// The first retry keeps the new z with the old x; a second overlap
							// undoes the whole move.
							this.moveTo(gridX, gridY, z);
							if(Codec.math.overlaps(this.getBounds(), other.getBounds()))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
					return;
				}
				// While jumping in, the player goes through other objects without any correction.
				if(!this.isJumpingIn())
				{
					int gridX, gridY, gridZ, x, z;
					x = this.x;
					z = this.z;

					gridX = this.prevX;
					gridY = this.prevY;
					gridZ = this.prevZ;

					int[] ownBox = this.cache;
					int[] otherBox = other.getHitbox();

					// A slide already running on layers[1] skips the axis slides and goes straight
					// to the keep-one-axis retries.
					boolean secondaryWalkerBusy = layers[1].speed != 0;

					// Moving along z only: slide sideways so we stay lined up with the cell
					if(x == gridX && z != gridZ && !secondaryWalkerBusy)
					{
						int adj = layers[0].speed;
						if(this.previousDirection != 0 && this.previousDirection != 7 && this.previousDirection != 1)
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
						if(this.previousDirection != 6 && this.previousDirection != 7 && this.previousDirection != 5)
						{
							// Slides only when the other box's far z edge is no farther from z
							// than its near edge, i.e. this actor is in the box's upper half.
							if(otherBox[3] - z <= z - otherBox[1])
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
					// The retries keep the x move first, then the z move, and otherwise undo the
					// move.
					if(x != gridX && z != gridZ || secondaryWalkerBusy)
					{
						this.moveTo(x, gridY, gridZ);
						if(Codec.math.overlaps(ownBox, otherBox))
						{
							this.moveTo(gridX, gridY, z);
							if(Codec.math.overlaps(ownBox, otherBox))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the owner's tile mask over the given box; leaveVehicle treats 1 as a free spot.
	 */
	private int scoreMove(int[] cells)
	{
		Movable board = getOwner();
		return board.getTileMask(cells);
	}

	/**
	 * Tiles 1, 2, 15 and 23 give 16, all others 0. Only zero versus non-zero matters to
	 * onLayersReady.
	 */
	private static int costOfUnit(int tile)
	{
		switch(tile)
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

	/**
	 * Tests the box's tile mask against the mask for the current mode. While jumping in nothing
	 * blocks.
	 */
	private boolean isBlockedAt(int[] box)
	{
		Movable board = getOwner();
		int mask = board.getTileMask(box);

		if(!isCrossing() && !isClimbingOut())
		{
			if(isJumpingIn())
			{
				if(0 != 0)
				{
					return true;
				}
				return false;
			}
			// swimming takes priority over direction and uses its own tile mask.
			if(swimming)
			{
				return ((mask & collisionMaskFour) != 0);
			}
			switch(this.direction4)
			{
				case 0:
				case 3:
					return ((mask & collisionMaskOne) != 0);
				case 1:
					return ((mask & collisionMaskTwo) != 0);
				case 2:
					return ((mask & collisionMaskThree) != 0);
				default:
					return false;
			}
		}
		return ((mask & collisionMaskFive) != 0);
	}

	/**
	 * Untouchable means crossing (25 to 27), jumping in (12 to 13), climbing out (15 to 17) or
	 * transit state 32.
	 */
	private boolean isUntouchable()
	{
		if(isCrossing() || isJumpingIn() || isClimbingOut())
		{
			return true;
		}
		else
		{
			return this.currentState == 32;
		}
	}

	private boolean isCrossing()
	{
		return this.currentState == 26 || this.currentState == 25 || this.currentState == 27;
	}

	private boolean isJumpingIn()
	{
		return this.currentState == 12 || this.currentState == 13;
	}

	private boolean isClimbingOut()
	{
		return this.currentState == 15 || this.currentState == 16 || this.currentState == 17;
	}

	/**
	 * Every move refreshes the boxes at once, so the collision code reads the hitbox at the new
	 * position.
	 */
	public final void moveTo(int x, int y, int z)
	{
		super.moveTo(x, y, z);
		refreshBounds();
	}

	public final Movable getSelected()
	{
		// Slot 16 of children holds the selected unit; null when no children are attached.
		return this.children == null ? null : this.children[16];
	}

	/**
	 * Places the parts and widgets at the player each frame. Side B goes at the player; side A at
	 * side B's path point (89 driving, 2 on foot) with the point's second value subtracted from y;
	 * the shadow is lowered by Codec.shadowOffset.
	 */
	public final void onFrame()
	{
		updateAction();

		int x = this.x, y = this.y, z = this.z;

		GameUnit sideA = getSideA();
		GameUnit sideB = getSideB();
		sideB.placeAt(x, y, z);

		int[] dest = Codec.math.getBuffer(0);
		if(this.isDriving())
			sideB.applyPath(89, dest);
		else
			sideB.applyPath(2, dest);

		sideA.placeAt(x + dest[0], y - dest[1], z);

		Movable selected;
		// The selected unit is marked attacked on every frame while the player is alive and not
		// recovering from a hit.
		if((selected = this.getSelected()) != null && !this.isStunned() && isAlive())
		{
			selected.markAttacked();
		}

		int renderZ = z - markerOffsetZ;

		Widget shadow = (Widget) (children == null ? null : children[15]);
		shadow.placeAt(x, y, z - Codec.shadowOffset);

		Widget gauge = (Widget) (children == null ? null : children[5]);
		Widget meter = (Widget) (children == null ? null : children[6]);
		Widget effectIcon = (Widget) (children == null ? null : children[7]);
		Widget bubbles = (Widget) (children == null ? null : children[8]);
		Widget splash = (Widget) (children == null ? null : children[9]);
		Widget leftArrow = (Widget) (children == null ? null : children[10]);
		Widget rightArrow = (Widget) (children == null ? null : children[11]);
		Widget ring = (Widget) (children == null ? null : children[12]);
		Widget overlay = (Widget) (children == null ? null : children[13]);
		Widget exitEffect = (Widget) (children == null ? null : children[14]);

		gauge.placeAt(x, y, z);
		meter.placeAt(x, y, z);
		effectIcon.placeAt(x, y, z);
		bubbles.placeAt(x, y, z);
		// The splash and exit effects are cleared rather than placed; the transit and swim states
		// place them when they start.
		splash.clear();
		leftArrow.placeAt(x, y, z);
		rightArrow.placeAt(x, y, z);
		overlay.placeAt(x, y, z);
		ring.placeAt(x, y, z);
		exitEffect.clear();
		overlay.getTemplateRow();

		Widget frontLayer = (Widget) (children == null ? null : children[1]);
		Widget gunLayer = (Widget) (children == null ? null : children[2]);
		Widget marker = (Widget) (children == null ? null : children[0]);

		gunLayer.placeAt(x, y, z);
		marker.placeAt(x + markerOffsetX, y, renderZ);
		frontLayer.placeAt(x, y, z);
	}

	public final void onBegin()
	{
		Widget frontLayer = (Widget) (children == null ? null : children[1]);
		frontLayer.setFrame(5);
	}

	public final int getPathX(int index)
	{
		// attackReach stores x,z pairs interleaved, so index 2 reads elements 4 and 5.
		return attackReach[index << 1];
	}

	/**
	 * Odd element of the pair at index: index 2 reads element 5.
	 */
	public final int getPathZ(int index)
	{
		return attackReach[(index << 1) + 1];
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

		// returnToIdle runs before delays[6] is zeroed, so the player can be hit at once after
		// reset.
		this.returnToIdle();
		this.delays[6] = 0;
		this.setAimTarget((Movable) null);
		this.setCursor(null);
		this.setVehicle(null);

		Application hud = Codec.instance.getLogic();
		hud.setLevelIndex(levelIndex);
		// The HUD gets the level, score, the zeroed combo and the progress bar against the current
		// threshold.
		hud.updateGauge(score);
		hud.updateCombo(combo);
		hud.setSize(levelProgress, levelThresholds[levelIndex]);
		refillCharges();
		resetEffectIcon();
		// Every type-5 item is removed by passing its full count.
		removeItems(5, getCount(5));
		if(this.isDriving())
		{
			this.setChildAt((Entity) null, 22);
			GameUnit sideA = this.getSideA();
			GameUnit sideB = this.getSideB();
			sideB.startWait();
			sideA.startWait();
		}
		Widget gunLayer = (Widget) (this.children == null ? null : this.children[2]);
		gunLayer.placeAt(0, 0);
		this.setHealth(this.getMaxHitPoints());
		this.firstAdvance = true;
		// Type and level are set to -1 so that the selectWeapon call in selectGunIndex sees a
		// change and reloads the parameters.
		attackParams[1] = -1;
		attackParams[0] = -1;

		this.selectGunIndex(gunCount);

		// Hit chart: modifier per row and column
		for(int i = 0; i < charges.length; i++)
		{
			// charges is laid out row-major with three columns; entry 4 is row 1, column 1.
			int row = i / 3;
			int column = i % 3;
			charges[i] = Table.getCharges(row, column);
		}
		refreshItemDisplay();
		this.onSpawn(99);
		Application.needsRedraw = true;
	}

	/**
	 * Zeros the counts of the used rows and resets the selection. Row types and typeCounts are
	 * left as they are.
	 */
	public static void clearSlots()
	{
		selectedSlot = 0;
		for(int i = 0; i < usedSlots; ++i)
		{
			slotCounts[i][1] = 0;
		}
		usedSlots = 0;
		activeSlot = 0;
	}

	/**
	 * A saved position (written through sendMove) puts the player back there, facing the saved
	 * direction, in mode 5. Geometry.EMPTY in x or z means nothing was saved.
	 */
	public final void onResume()
	{
		super.onResume();
		TileMap map = TileMap.instance;
		int x = map.getSavedX();
		int z = map.getSavedZ();
		int savedDirection = map.getSavedDir();

		if(x != Geometry.EMPTY && z != Geometry.EMPTY)
		{
			this.setPosition(x, 0, z);
			this.direction4 = (byte) savedDirection;
			this.setMode(5);
		}
	}

	/**
	 * Negative amounts are treated as 0. Each point counts toward both score and money.
	 */
	public static void addPoints(int amount)
	{
		if(amount < 0)
		{
			amount = 0;
		}
		score += amount;
		// The coins picked up are the player's money (the shop's coins), shown on the HUD's coin counter E65.
		money += amount;
		Application hud = Codec.instance.getLogic();
		hud.updateGauge(score);
		hud.setColor(money);
	}

	public final void onExit()
	{
	}

	/**
	 * Layer 0 while driving, layer 1 on foot.
	 */
	public final int getLayer()
	{
		if(isDriving())
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Releases the given sprite, saves the previous position and facing in TileMap, and refreshes
	 * the owner. The sprite then goes into slot 16 as the selected unit; null clears that slot.
	 */
	public final void fireAt(Movable target)
	{
		if(target != null)
		{
			target.release();
			Movable board = this.getOwner();
			sendMove(prevX, prevZ, direction4);
			board.refresh();
		}

		this.setChildAt((Entity) target, 16);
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

	/**
	 * Credits a kill: the selected unit is told, kills rises, and combo rises to at most 99.
	 * Unless value is -1, the defeated unit's reward goes to progress with an immediate level-up.
	 * delays[7] keeps the combo alive for 1500.
	 */
	public final void creditKill(Movable defeated, int value)
	{
		Movable selected = getSelected();
		if(selected != null)
		{
			selected.notifyDefeat(defeated, value);
		}
		kills++;
		if(++combo > 99)
		{
			combo = 99;
		}

		if(value != -1)
		{
			addProgress(defeated.getReward(), true);
		}

		if(combo > bestCombo)
		{
			bestCombo = combo;
		}
		this.delays[7] = 1500;
		Application hud = Codec.instance.getLogic();
		hud.updateCombo(combo);
	}

	/**
	 * Forwards the mark to the selected unit in slot 16, if there is one.
	 */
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

	/**
	 * Clears the selected unit, saves the current position and facing, and closes the minimap if
	 * it is open.
	 */
	public final void endTurn()
	{
		this.getSelected();
		this.fireAt(null);
		sendMove(this.x, this.z, this.direction4);
		GameLogic hud = Application.instance;
		if(hud.isMinimapOpen())
		{
			Application.instance.closeMinimap();
		}
	}

	/**
	 * Adds items to the row of that type, creating a new row at the end when none exists. Type 5
	 * is counted as type 1 and reports a running total. Example: activeSlot 3 and addItems(5, 5)
	 * set activeSlot to 5 and add two type-1 items.
	 */
	public static void addItems(int type, int count, boolean visible)
	{
		if(count <= 0)
		{
			return;
		}
		boolean update = visible;
		if(type == 5)
		{
			// Type-5 additions do not refresh the counts, whatever visible says.
			update = false;
			int save = activeSlot;
			activeSlot = count;
			type = 1;
			// type 5 reports a running total; only the increase is added
			if(save > 0)
			{
				count = count - save;
			}
		}

		int i = 0;
		while(i < usedSlots)
		{
			if(slotCounts[i][0] == type)
			{
				slotCounts[i][1] += count;
				break;
			}
			i++;
		}
		// add new entry
		if(i == usedSlots)
		{
			slotCounts[usedSlots][0] = type;
			slotCounts[usedSlots][1] = count;
			usedSlots++;
		}

		typeCounts[type] = typeCounts[type] + count;
		if(update)
		{
			Codec.instance.refreshCounts();
		}
		// The inventory and the item display are only refreshed once the map has a player.
		if(TileMap.player != null)
		{
			Application.instance.refreshInventory();
			refreshItemDisplay();
		}
	}

	/**
	 * Subtracts from the first row of the type. An emptied row is removed, the rows after it move
	 * up, selectedSlot steps back one and entity 497 is deactivated.
	 */
	private static void removeItems(int type, int amount)
	{
		int i = 0;
		while(i < usedSlots)
		{
			if(slotCounts[i][0] != type)
			{
				i++;
				continue;
			}
			slotCounts[i][1] = slotCounts[i][1] - amount;
			typeCounts[type] = typeCounts[type] - amount;
			if(typeCounts[type] < 0)
			{
				typeCounts[type] = 0;
			}
			Codec.instance.refreshCounts();

			if(slotCounts[i][1] <= 0)
			{
				slotCounts[i][1] = 0;
				// shift the following entries down by one
				int ii = i;
				while(ii < usedSlots - 1)
				{
					slotCounts[ii][0] = slotCounts[ii + 1][0];
					slotCounts[ii][1] = slotCounts[ii + 1][1];
					ii++;
				}
				usedSlots--;
				selectedSlot--;
				if(selectedSlot < 0)
				{
					selectedSlot = 0;
				}
				Application.selectedSlot = -1;
				((Block) Application.instance.getEntity(497)).setActive(false);
			}
			break;
		}

		refreshItemDisplay();

		// clamp totals that exceed their entry's count
		boolean update = false;
		// typeCounts may not exceed the remaining count of its entry; clamped values trigger one
		// HUD refresh.
		for(int j = 0; j < usedSlots; j++)
		{
			int entryType = slotCounts[j][0];
			int count = slotCounts[j][1];
			if(typeCounts[entryType] > count)
			{
				typeCounts[entryType] = count;
				update = true;
			}
		}

		if(update)
		{
			Codec.instance.refreshCounts();
		}

		if(usedSlots <= 0)
		{
			Application.instance.closeItemPanel();
		}
	}

	/**
	 * Count in the first row of that type, or 0 when no used row holds it.
	 */
	public static int getCount(int type)
	{
		int i = 0;
		while(i < usedSlots)
		{
			if(slotCounts[i][0] == type)
			{
				return slotCounts[i][1];
			}
			i++;
		}
		return 0; // not found
	}

    /**
     * Shows the selected row's type and count. The icon frame pair starts at 13 for type 0, 15 for
     * 1, 17 for 2, 19 for 3 and 21 for 4; type 5 falls back to 13.
     */
    public static void refreshItemDisplay() {
        int count = getCount(slotCounts[selectedSlot][0]);
        Application.instance.setWeaponType(slotCounts[selectedSlot][0]);
        Application.instance.setWeaponCount(count);
        int index = 42;
        switch (slotCounts[selectedSlot][0]) {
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
        itemIcon.play(index - 42 + 13, false, Codec.frameStep);
        itemIcon.firstFrame = index - 42 + 13;
        itemIcon.lastFrame = itemIcon.firstFrame + 1;
        itemCountLabel.setText("" + slotCounts[selectedSlot][1]);
    }

    /**
     * Cycles selectedSlot forward until the row's type equals target, refreshing the display and
     * playing sound 27 at each step.
     */
    public final void selectItemType(int target) {
        int loopCount = 0;
        // The unit cycles through filled weapon slots until one matches target. The counter stops
        // the loop after usedSlots + 1 passes, so a missing type or usedSlots of 0 cannot spin
        // forever.
        while (slotCounts[selectedSlot][0] != target) {
            if (usedSlots > 0) {
                Codec.instance.playSound(27);
                if (++selectedSlot >= usedSlots) {
                    selectedSlot = 0;
                }
                refreshItemDisplay();
            }
            loopCount++;
            if (loopCount > usedSlots) {
                break;
            }
        }
    }

    public static void ignore(int first, int second) {
    }

    /**
     * Example: maxEnergy 120 and 25 percent add 30 health, capped at 120. While driving, the cap
     * is still the player's maxEnergy.
     */
    public final void scaleHealth(int percent) {
        int amount = maxEnergy * percent / 100;

        int newEnergy = Codec.math.min(getHitPoints() + amount, maxEnergy);

        setHealth((short) newEnergy);
        updateView();
    }

    /**
     * An inactive player takes no damage. While driving, the damage goes to the vehicle through
     * setHealth.
     */
    public final void takeDamage(int amount) {
        if (isIdleState()) {
            return;
        }
        int remaining = getHitPoints() - amount;

        setHealth(remaining);
        // Once not busy, the unit respawns in place when isDriving allows it, and is otherwise
        // sent back to spawn with a sound.
        if (!isAlive()) {
            if (isDriving()) {
                leaveVehicle();
                Application.instance.hideLetterbox();
                return;
            }
            Codec.instance.playSound(43);
            resetToSpawn();
        }
    }

    public final void setHealth(int value) {
        Movable unit;
        // When a target is locked, health reads and writes go to that unit instead of this one's
        // energy, so getHitPoints, getMaxHitPoints and setHealth must stay in step.
        if ((unit = getVehicle()) != null) {
            unit.setHitPoints(value);
        } else {
            setEnergy(value);
        }
        updateView();
    }

    /** A heal (a health pick-up, first aid): the HP bar shows it, as after every other change of health. */
    protected final void restoreEnergy(int value) {
        super.restoreEnergy(value);
        updateView();
    }

    /**
     * Shows the current and maximum hit points, which are the vehicle's while driving.
     */
    public void updateView() {
        int x = getHitPoints(), y = getMaxHitPoints();
        Codec.instance.getLogic().showHealth(x, y);
    }

    public int getHitPoints() {
        Movable unit;
        if ((unit = getVehicle()) != null) {
            return unit.getHitPoints();
        }
        return energy;
    }

    public int getMaxHitPoints() {
        Movable unit;
        if ((unit = getVehicle()) != null) {
            return unit.getMaxHitPoints();
        }
        return maxEnergy;
    }

    /**
     * Puts the offered vehicle in slot 21. Null also clears the cursor.
     */
    public final void offerVehicle(Movable target) {
        if (target == null) {
            setCursor(null);
        }
        setChildAt((Entity) target, 21);
    }

    /**
     * Puts the vehicle back in the world at the player's position and heading, releases both
     * sides, and moves the player to exit offset 0. Where the tile mask there is not 1, the
     * offsets are tried in turn until one reports 1.
     */
    public final void leaveVehicle() {
        Codec.instance.playSound(18);
        Movable vehicle = getVehicle();
        int x = this.x;
        int y = this.y;
        int z = this.z;
        // getVehicle must be non-null here, or this throws NullPointerException.
        vehicle.placeAt(x, y, z, direction16);
        GameUnit sideA = getSideA();
        GameUnit sideB = getSideB();
        sideB.applyPath(91, exitOffsets);
        int startX = exitOffsets[0] + x;
        int startZ = exitOffsets[1] + z;
        sideB.release();
        sideA.release();
        moveTo(startX, y, startZ);
        refreshBounds();
        setChildAt((Entity) null, 22);
        prepare();
        // retry at the remaining offsets while scoreMove does not report 1
        for (int i = 0; i < 4 && scoreMove(cache) != 1; i++) {
            moveTo(exitOffsets[i << 1] + x, y, exitOffsets[(i << 1) + 1] + z);
            prepare();
        }
        returnToIdle();
        layers[0].speed = 0;
        layers[0].acceleration = 0;
        // The walker limits are opened back to the full int range that on-foot movement uses.
        layers[0].setLimits(Integer.MIN_VALUE, Integer.MAX_VALUE);
        ((Widget) (children == null ? null : children[2])).reset();
        // The foot weapon at the current gunList position is selected again in place of type 40.
        int spawn = getGunIndex();
        // gunList holds x,y pairs, and getGunIndex must return an index below half its
        // length.
        selectWeapon(gunList[spawn << 1], gunList[(spawn << 1) + 1]);
        issueMoveOrder();
        TileMap map = (TileMap) getOwner();
        map.getCamera().refreshLimits();
        updateView();
        selectGunIndex(gunCount);
    }

    // Reads the steering controls and updates the drive motion.
    private void handleInput() {
        // A tap on E477, shown while the vehicle is the one offered (slot 21, kept while it is
        // driven), leaves it; onStart has just set initialMode to 0, so the limit check passes.
        if (mountButton != null && mountButton.isActive() && initialMode <= 3) {
            leaveVehicle();
            return;
        }
        int speed = layers[0].speed;
        // The pad blocks are read in a fixed priority. 227 and 223 only turn. 228 and 230
        // accelerate and turn. 224 and 226 decelerate while moving forward. 229 accelerates
        // straight. 225 decelerates or reverses.
        if (Application.instance.getEntity(227).isHeld()) {
            // At a quarter of driveAcceleration or more in either direction, a turn control turns the unit
            // and skips the drive update for this tick. Below that it falls through, and nothing
            // else runs for it.
            if (speed >= driveAcceleration >> 2 || speed <= -driveAcceleration >> 2) {
                stepForward(speed, true);
                return;
            }
        } else if (Application.instance.getEntity(223).isHeld()) {
            if (speed >= driveAcceleration >> 2 || speed <= -driveAcceleration >> 2) {
                Codec.instance.playSound(13);
                stepBackward(speed, true);
                return;
            }
        } else {
            if (Application.instance.getEntity(228).isHeld()) {
                if (speed < 0) {
                    Codec.instance.playSound(13);
                } else if (speed < driveMaxSpeed) {
                    Codec.instance.playSound(29);
                }
                // The vehicle only turns at a quarter of driveAcceleration or more; slower, the
                // gas still applies.
                if (speed >= driveAcceleration >> 2) {
                    stepForward(speed, true);
                }
                layers[0].acceleration = driveAcceleration;
                return;
            }
            if (Application.instance.getEntity(230).isHeld()) {
                if (speed < 0) {
                    Codec.instance.playSound(13);
                } else if (speed < driveMaxSpeed) {
                    Codec.instance.playSound(29);
                }
                if (speed >= driveAcceleration >> 2) {
                    Codec.instance.playSound(13);
                    stepBackward(speed, true);
                }
                layers[0].acceleration = driveAcceleration;
                return;
            }
            if (Application.instance.getEntity(224).isHeld()) {
                // These reverse-turn controls act only while moving forward. At zero or negative
                // speed they fall through without a return and leave acceleration unchanged.
                if (speed > 0) {
                    reverseReady = false;
                    if (speed <= -driveAcceleration >> 2) {
                        Codec.instance.playSound(13);
                        stepBackward(speed, true);
                    }
                    layers[0].acceleration = -driveAcceleration;
                    return;
                }
            } else if (Application.instance.getEntity(226).isHeld()) {
                if (speed > 0) {
                    reverseReady = false;
                    if (speed <= -driveAcceleration >> 2) {
                        stepForward(speed, true);
                    }
                    layers[0].acceleration = -driveAcceleration;
                    return;
                }
            } else {
                if (Application.instance.getEntity(229).isHeld()) {
                    if (speed < 0) {
                        Codec.instance.playSound(13);
                    } else if (speed < driveMaxSpeed) {
                        Codec.instance.playSound(29);
                    }
                    layers[0].acceleration = driveAcceleration;
                    return;
                }
                if (Application.instance.getEntity(225).isHeld()) {
                    if (speed > 0) {
                        Codec.instance.playSound(13);
                        reverseReady = false;
                        layers[0].acceleration = -driveAcceleration;
                        return;
                    }
                    // From a standstill, reverse needs reverseReady, which is set on a tick with
                    // no control held. Holding 225 through a stop therefore holds the vehicle
                    // instead of rolling straight into reverse.
                    if (!reverseReady) {
                        layers[0].acceleration = 0;
                        layers[0].speed = 0;
                        return;
                    }
                    layers[0].acceleration = -driveAcceleration;
                    if (speed > -driveMaxSpeed) {
                        Codec.instance.playSound(29);
                    }
                } else {
                    // No control held: the vehicle coasts with zero acceleration, and the turn
                    // state and sounds are reset.
                    turnSoundCount = 0;
                    reverseReady = true;
                    turnAccumulator = 0;
                    layers[0].acceleration = 0;
                }
            }
        }
    }

    // Turns one heading step (of 16) and backs off when the turned outline hits a tile.
    private boolean stepForward(int delta, boolean allow) {
        boolean stepped = false;
        int dir = direction16;

        if (turnAccumulator < maxAccumulator && allow) {
            // The increment grows with speed: with driveMaxSpeed 50 the divisor is 5, so delta 25 adds
            // 1 + 5 = 6 per call. driveMaxSpeed below 10 makes the divisor zero and throws
            // ArithmeticException.
            turnAccumulator += 1 + Codec.math.abs(delta / (driveMaxSpeed / 10));
        } else {
            // The turn sound plays only on every third actual turn, since turnSoundCount is cleared
            // after reaching 3.
            turnSoundCount++;
            if (turnSoundCount > 2) {
                turnSoundCount = 0;
                Codec.instance.playSound(13);
            }
            stepped = true;
            turnAccumulator = 0;

            if (delta > 0) {
                // A positive delta lowers the 16-way heading by one, wrapping 0 to 15. A negative
                // delta below raises it.
                if (--dir < 0) {
                    dir = 16 - 1;
                }
                direction16 = (byte) dir;
                GameUnit right;
                (right = getSideB()).playRoute(131, true, dir);
                // computeBounds must run after each heading change, because the tileAt probes
                // below read outline and would otherwise test the outline at the old heading.
                computeBounds();

                // Points 0 and 2 of the outline (elements 0-1 and 4-5) are probed after a step
                // down.
                int tile1 = getOwner().tileAt(outline[0], outline[1]);
                int tile2 = getOwner().tileAt(outline[4], outline[5]);

                // If the front point at outline[0..1] lands on a non-zero tile, the turn is
                // undone by stepping the heading back one step, so direction16 ends where it started and
                // the result is false.
                if (tile1 != 0) {
                    stepped = false;
                    int turned = (direction16 + 1) % 16;
                    direction16 = (byte) turned;
                    right.playRoute(131, true, turned);
                    computeBounds();

                    // After undoing the turn, only the four headings 0, 4, 8 and 12 get a push
                    // through layers[1], and only when both offset probe points are clear. Every
                    // other heading snaps back to the last position instead.
                    switch (turned) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(outline[0] + turnProbeOffset, outline[1]) == 0)
                                && (getOwner().tileAt(outline[2] + turnProbeOffset,
                                    outline[3]) == 0)) {
                                layers[1].moveDirection(0, turnPushSpeed);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(outline[0], outline[1] + turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[2],
                                    outline[3] + turnProbeOffset) == 0)) {
                                layers[1].moveDirection(2, turnPushSpeed);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(outline[0], outline[1] - turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[2], outline[3] - turnProbeOffset) == 0)) {
                                layers[1].moveDirection(6, turnPushSpeed);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(outline[0] - turnProbeOffset, outline[1]) == 0)
                                && (getOwner().tileAt(outline[2] - turnProbeOffset,
                                    outline[3]) == 0)) {
                                layers[1].moveDirection(4, turnPushSpeed);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int turned = (direction16 + 1) % 16;
                    direction16 = (byte) turned;

                    // A hit at point 2 restores the heading and pushes by the heading's quarter: 1
                    // to 4 push toward 0, 5 to 8 toward 2, 9 to 12 toward 4, 13 to 15 and 0 toward
                    // 6.
                    switch (turned) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            layers[1].moveDirection(0, turnPushSpeed);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            layers[1].moveDirection(2, turnPushSpeed);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            layers[1].moveDirection(4, turnPushSpeed);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(6, turnPushSpeed);
                            break;
                        default:
                            break;
                    }
                    right.playRoute(131, true, turned);
                    computeBounds();
                }
            } else {
                // A negative delta raises the heading, and points 1 and 3 (elements 2-3 and 6-7)
                // are probed instead.
                GameUnit side = getSideB();
                int turned = (direction16 + 1) % 16;
                direction16 = (byte) turned;
                side.playRoute(131, true, turned);
                computeBounds();

                int tile1 = getOwner().tileAt(outline[2], outline[3]);
                int tile2 = getOwner().tileAt(outline[6], outline[7]);

                if (tile1 != 0) {
                    stepped = false;
                    if (--turned < 0) {
                        turned = 16 - 1;
                    }
                    direction16 = (byte) turned;
                    side.playRoute(131, true, turned);
                    computeBounds();

                    switch (turned) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(outline[0] + turnProbeOffset, outline[1]) == 0)
                                && (getOwner().tileAt(outline[2] + turnProbeOffset,
                                    outline[3]) == 0)) {
                                layers[1].moveDirection(0, turnPushSpeed);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(outline[0], outline[1] + turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[2],
                                    outline[3] + turnProbeOffset) == 0)) {
                                layers[1].moveDirection(2, turnPushSpeed);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(outline[0], outline[1] - turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[2], outline[3] - turnProbeOffset) == 0)) {
                                layers[1].moveDirection(6, turnPushSpeed);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(outline[0] - turnProbeOffset, outline[1]) == 0)
                                && (getOwner().tileAt(outline[2] - turnProbeOffset,
                                    outline[3]) == 0)) {
                                layers[1].moveDirection(4, turnPushSpeed);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    if (--turned < 0) {
                        turned = 16 - 1;
                    }
                    direction16 = (byte) turned;

                    switch (turned) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            layers[1].moveDirection(6, turnPushSpeed);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            layers[1].moveDirection(0, turnPushSpeed);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            layers[1].moveDirection(2, turnPushSpeed);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(4, turnPushSpeed);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, turned);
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
        // divisor rule applies, and driveMaxSpeed below 10 throws.
        if (turnAccumulator > -maxAccumulator && allow) {
            turnAccumulator -= 1 + Codec.math.abs(delta / (driveMaxSpeed / 10));
        } else {
            turnSoundCount++;
            if (turnSoundCount > 2) {
                turnSoundCount = 0;
                Codec.instance.playSound(13);
            }
            stepped = true;
            turnAccumulator = 0;

            // A positive delta turns the heading up here, the opposite of stepForward, and the
            // rear points outline[6..7] and [2..3] are tested first.
            if (delta > 0) {
                GameUnit side = getSideB();
                int turned = (direction16 + 1) % 16;
                direction16 = (byte) turned;
                side.playRoute(131, true, turned);
                computeBounds();

                int tile1 = getOwner().tileAt(outline[6], outline[7]);
                int tile2 = getOwner().tileAt(outline[2], outline[3]);
                getOwner().tileAt(outline[0], outline[1]);
                getOwner().tileAt(outline[4], outline[5]);

                // A hit at point 3 (elements 6-7) restores the heading. At headings 0, 4, 8 and 12
                // a push is given when both shifted probes are clear; other headings snap back to
                // the last position.
                if (tile1 != 0) {
                    stepped = false;
                    int restored = direction16;
                    if (--restored < 0) {
                        restored = 16 - 1;
                    }
                    direction16 = (byte) restored;
                    side.playRoute(131, true, restored);
                    computeBounds();

                    switch (restored) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(outline[6] - turnProbeOffset, outline[7]) == 0)
                                && (getOwner().tileAt(outline[4] - turnProbeOffset,
                                    outline[5]) == 0)) {
                                layers[1].moveDirection(4, turnPushSpeed);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(outline[6], outline[7] - turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[4],
                                    outline[5] - turnProbeOffset) == 0)) {
                                layers[1].moveDirection(6, turnPushSpeed);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(outline[6], outline[7] + turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[4],
                                    outline[5] + turnProbeOffset) == 0)) {
                                layers[1].moveDirection(2, turnPushSpeed);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(outline[6] + turnProbeOffset, outline[7]) == 0)
                                && (getOwner().tileAt(outline[4] + turnProbeOffset,
                                    outline[5]) == 0)) {
                                layers[1].moveDirection(0, turnPushSpeed);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int restored = direction16;
                    if (--restored < 0) {
                        restored = 16 - 1;
                    }
                    direction16 = (byte) restored;

                    // A hit at point 1 restores the heading and pushes by quarter: 0 to 3 toward
                    // 2, 4 to 7 toward 4, 8 to 11 toward 6, 12 to 15 toward 0.
                    switch (restored) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            layers[1].moveDirection(2, turnPushSpeed);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            layers[1].moveDirection(4, turnPushSpeed);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            layers[1].moveDirection(6, turnPushSpeed);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(0, turnPushSpeed);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, restored);
                    computeBounds();
                }
            } else {
                // A negative delta lowers the heading here, and points 2 and 0 (elements 4-5 and
                // 0-1) are probed.
                GameUnit side = getSideB();
                if (--dir < 0) {
                    dir = 16 - 1;
                }
                direction16 = (byte) dir;
                side.playRoute(131, true, dir);
                computeBounds();

                int tile1 = getOwner().tileAt(outline[4], outline[5]);
                int tile2 = getOwner().tileAt(outline[0], outline[1]);
                if (tile1 != 0) {
                    stepped = false;
                    int turned = (direction16 + 1) % 16;
                    direction16 = (byte) turned;
                    side.playRoute(131, true, turned);
                    computeBounds();

                    switch (turned) {
                        default:
                            moveTo(prevX, prevY, prevZ);
                            break;
                        case 4:
                            if ((getOwner().tileAt(outline[6] - turnProbeOffset, outline[7]) == 0)
                                && (getOwner().tileAt(outline[4] - turnProbeOffset,
                                    outline[5]) == 0)) {
                                layers[1].moveDirection(4, turnPushSpeed);
                            }
                            break;
                        case 8:
                            if ((getOwner().tileAt(outline[6], outline[7] - turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[4],
                                    outline[5] - turnProbeOffset) == 0)) {
                                layers[1].moveDirection(6, turnPushSpeed);
                            }
                            break;
                        case 0:
                            if ((getOwner().tileAt(outline[6], outline[7] + turnProbeOffset) == 0)
                                && (getOwner().tileAt(outline[4],
                                    outline[5] + turnProbeOffset) == 0)) {
                                layers[1].moveDirection(2, turnPushSpeed);
                            }
                            break;
                        case 12:
                            if ((getOwner().tileAt(outline[6] + turnProbeOffset, outline[7]) == 0)
                                && (getOwner().tileAt(outline[4] + turnProbeOffset,
                                    outline[5]) == 0)) {
                                layers[1].moveDirection(0, turnPushSpeed);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int turned = (direction16 + 1) % 16;
                    direction16 = (byte) turned;

                    switch (turned) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            layers[1].moveDirection(4, turnPushSpeed);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            layers[1].moveDirection(6, turnPushSpeed);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            layers[1].moveDirection(0, turnPushSpeed);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            layers[1].moveDirection(2, turnPushSpeed);
                            break;
                        default:
                            break;
                    }
                    side.playRoute(131, true, turned);
                    computeBounds();
                }
            }
        }
        return stepped;
    }



    /**
     * Fills outline from side B's path 88, swaps the corners for headings 5 to 11, adds the
     * player's x and y to each point, and sets slotX to their bounding box grown by 1 on each
     * side.
     */
    private void computeBounds() {
        GameUnit sideB = this.getSideB();
        byte heading = this.direction16;
        sideB.applyPath(88, this.outline);
        int originX = this.x;
        int originY = this.y;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        if (heading >= 5 && heading <= 11) {
            // XOR-swap point 0 with point 3 and point 1 with point 2
            this.outline[0] = this.outline[0] ^ this.outline[6];
            this.outline[6] = this.outline[6] ^ this.outline[0];
            this.outline[0] ^= this.outline[6];
            this.outline[1] = this.outline[1] ^ this.outline[7];
            this.outline[7] = this.outline[7] ^ this.outline[1];
            this.outline[1] ^= this.outline[7];
            this.outline[2] = this.outline[2] ^ this.outline[4];
            this.outline[4] = this.outline[4] ^ this.outline[2];
            this.outline[2] ^= this.outline[4];
            this.outline[3] = this.outline[3] ^ this.outline[5];
            this.outline[5] = this.outline[5] ^ this.outline[3];
            this.outline[3] ^= this.outline[5];
        }

        for (int i = 0; i < this.outline.length >> 1; ++i) {
            // The offsets from applyPath are made absolute here, and outline keeps the
            // absolute values afterwards.
            this.outline[i << 1] += originX;
            this.outline[(i << 1) + 1] += originY;
            if (this.outline[i << 1] < minX) {
                minX = this.outline[i << 1];
            }

            if (this.outline[i << 1] > maxX) {
                maxX = this.outline[i << 1];
            }

            if (this.outline[(i << 1) + 1] < minY) {
                minY = this.outline[(i << 1) + 1];
            }

            if (this.outline[(i << 1) + 1] > maxY) {
                maxY = this.outline[(i << 1) + 1];
            }
        }

        // Example: corners spanning x 100 to 140 give slotX[0] 99 and slotX[2] 141.
        this.slotX[0] = minX - 1;
        this.slotX[1] = minY - 1;
        this.slotX[2] = maxX + 1;
        this.slotX[3] = maxY + 1;
    }

    /**
     * The drive speed is the first walker's speed, so writing it changes the walk immediately.
     */
    private void setDriveSpeed(int value) {
        this.layers[0].speed = value;
    }

    public final int getDriveSpeed() {
        return this.layers[0].speed;
    }

    /**
     * An attacking player reports bonus slot 11 to the actors it touches; otherwise -1.
     */
    public final int getBonusSlot() {
        if (attacking) {
            return 11;
        }
        return -1;
    }

    /**
     * The value unlinkFrom reads as damage when this player is the hitter: 20 while attacking, 100
     * otherwise.
     */
    public final int getSpeedLimit() {
        int limit = 100;
        if (this.attacking) {
            limit = 20;
        }

        return limit;
    }

    public final int[] getActiveBounds() {
        if (!this.isDriving()) {
            // With no target, cache stands in for the computed bounds.
            return this.cache;
        }
        return this.slotX;
    }

    public final void onIdle() {
    }

    /**
     * The first walker's direction, -1 when it has none.
     */
    public final int getCurrentFrame() {
        return this.layers[0].getDirection();
    }

    private void takeCrashDamage(int value) {
        int count;
        // Below crashSpeedThreshold nothing fires; the value argument is ignored.
        if ((count = this.getDriveSpeed()) < crashSpeedThreshold) {
            return;
        }

        // 1 + x - 1 is just count / (crashDamageScale / 4); with crashDamageScale 40 and a counter of 25
        // this passes 2. A crashDamageScale below 4 makes the divisor zero and throws.
        this.takeDamage(1 + count / (crashDamageScale >> 2) - 1);
    }

    /**
     * Reports the 16-way heading as the state code.
     */
    public final int getStateCode() {
        return this.direction16;
    }

    /**
     * Puts the player back at its previous position, whatever the movable passed in.
     */
    public final void applyLayout(Movable movable) {
        this.resetPosition(this.prevX, this.prevY, this.prevZ);
    }

    /**
     * Swim idle: the hold timer is cleared and side B loops route 59 in state 10.
     */
    private void startSwimIdle() {
        this.clearQueue();
        this.currentState = 10;
        this.superSetDirty(false);
        this.getSideA().playRoute(0, false, this.direction8);
        this.getSideB().playRoute(59, true, this.direction8);
    }

    /**
     * Swims in direction dir. The walker speed is side B's route-60 distance (route[4] << 10)
     * divided by getDuration.
     */
    private void startSwimming(int dir) {
        this.currentState = 11;
        int current;
        // previousDirection remembers the previous frame only when it really changes and the track had a
        // frame; -1 means none.
        if ((current = this.layers[0].getDirection()) != dir && current != -1) {
            this.previousDirection = (byte) current;
        }

        this.setDirection8(dir);
        GameUnit sideB;
        (sideB = this.getSideB()).playRoute(60, true, dir, this.getDuration());
        int frameTime = sideB.getRoute()[4] << 10;
        current = Codec.math.div(frameTime, this.getDuration());
        this.layers[0].moveDirection(dir, current);
    }

    /**
     * Climb-out leg: state 16, side B's route 65, and a walker move in dir at the route distance
     * over getDuration.
     */
    private void startClimbOut(int dir) {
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

    /**
     * Sets the swimming flag only; the active state of the base class is not touched.
     */
    public final void setActive(boolean active) {
        this.swimming = active;
    }

    /**
     * State 22: side B loops route 70 when out of breath and route 59 otherwise, and the bubbles
     * restart.
     */
    private void startReload() {
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.currentState = 22;
        sideA.playRoute(0, false, this.direction8);
        if (this.outOfBreath) {
            sideB.playRoute(70, true, this.direction8);
        } else {
            sideB.playRoute(59, true, this.direction8);
        }

        ((Widget) (this.children == null ? null : this.children[8])).restart();
    }

    /**
     * State 24: side B plays drowning route 72, and onStart opens game over when it ends.
     */
    public final void startDrowning() {
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.clearQueue();
        this.currentState = 24;
        sideA.playRoute(0, false, this.direction8);
        sideB.playRoute(72, false, this.direction8);
    }

    /**
     * Binds the target to getNext's actor when that actor can link it and its attack bounds meet
     * the target's active bounds.
     */
    public final void linkMovable(Movable target) {
        Movable next;
        if ((next = this.getNext()) != null && target != null && next.canLink(target) && Codec.math.intersects(next.getAttackBounds(), target.getActiveBounds())) {
            next.bindTarget(target);
        }
    }

    /**
     * Only a driving player targets in this sense.
     */
    public final boolean isTargeting() {
        if (this.isDriving()) {
            return true;
        }

        return false;
    }

    /**
     * Command 0 ends an aim with one final turn and then idles. 28 starts aiming. 29 starts a
     * weapon-switch walk in direction 0.
     */
    public final void handleCommand(int command) {
        switch (command) {
            case 0:
                if (aiming) {
                    aiming = false;
                    processTurn();
                }
                returnToIdle();
                break;
            case 28:
                aiming = true;
                this.startAim();
                break;
            case 29:
                this.startWeaponSwitch(0);
                break;
        }
    }

    /**
     * Aim pose: side B loops route 22, side A loops route 32, the hold timer is cleared and state
     * 28 begins.
     */
    private void startAim() {
        this.superSetDirty(false);
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        sideB.playRoute(22, true, this.direction8, this.getDuration());
        sideA.playRoute(32, true, this.direction8, this.getDuration());
        this.clearQueue();
        this.currentState = 28;
    }

    /**
     * Switch walk: the previous direction is kept, the player steers toward dir in state 29, and
     * side A loops route 33.
     */
    private void startWeaponSwitch(int dir) {
        this.superSetDirty(false);
        int current;
        if ((current = this.layers[0].getDirection()) != dir && current != -1) {
            this.previousDirection = (byte) current;
        }

        this.currentState = 29;
        this.steerToward(dir);
        this.setDirection8(dir);
        GameUnit sideA = this.getSideA();
        sideA.playRoute(33, true, this.direction8, this.getDuration());
    }

    /**
     * True while slot 24 holds a sprite, which assignGun fills through bindTo.
     */
    public final boolean hasSlotGun() {
        if (this.getAltSprite() != null) {
            return true;
        }

        return false;
    }

    /**
     * Starts transit state 30. delays[15] is loaded with gun as the wait before exiting, the
     * movable goes into slot 24 (so hasSlotGun is true), and side B plays route 73.
     */
    public final void assignGun(int gun, Movable movable) {
        Codec.instance.playSound(14);
        GameUnit sideA = this.getSideA();
        GameUnit sideB = this.getSideB();
        this.stopMoving();
        this.refreshGauge();
        this.clearQueue();
        this.currentState = 30;
        this.delays[15] = gun;
        this.bindTo(movable);
        sideA.playRoute(0, false, this.direction8);
        sideB.playRoute(73, false, this.direction8);
    }

    private void bindTo(Movable movable) {
        this.setChildAt((Sprite) movable, 24);
    }

    private Movable getAltSprite() {
        return this.children == null ? null : this.children[24];
    }

    /**
     * Selects the item type, adds amount to progress (the level-up waits for the next tick), and
     * updates the HUD slot.
     */
    public final void selectAmmo(int slot, int amount) {
        selectItemType(slot);
        this.addProgress(amount, false);
        Application.instance.updateSlot(slot, amount);
    }

    final boolean isBlockedState() {
        return this.arrowsVisible;
    }

    public final boolean isHeldState() {
        return this.ghostVisible;
    }

    public final void setGhostVisible(boolean visible) {
        this.ghostVisible = visible;
    }

    /**
     * Sets up the player: 25 child slots, 16 delays, the two sides in slots 17 and 18, the widgets
     * in their slots, the level thresholds, the HUD blocks and the weapon buffers, and finally the
     * gun list.
     */
    public final void onLeave() {
        this.allocateChildren(25);
        // Delays 0 to 15 are used (events, hit recovery, breath, bonus, combo).
        this.allocateDelays(16);
        this.bindChildren();
        super.onLeave();
        this.setLevel(1);
        TileMap owner = (TileMap) this.getOwner();
        this.setDirection8(0);
        this.animSpeed = (short) 5;
        Widget widget = (Widget) owner.create(3);
        widget.initBackground();
        this.setChildAt((Sprite) widget, 4);
        owner.insertSprite((Sprite) widget, 0);
        Movable firstChild = owner.create(4);
        Movable secondChild = owner.create(4);
        firstChild.initialize();
        secondChild.initialize();
        this.setChildAt((Sprite) firstChild, 17);
        this.setChildAt((Sprite) secondChild, 18);
        widget = (Widget) owner.create(3);
        widget.initGauge();
        this.setChildAt((Sprite) widget, 5);
        widget = (Widget) owner.create(3);
        widget.initMeter();
        this.setChildAt((Sprite) widget, 6);
        widget = (Widget) owner.create(3);
        widget.initLabel();
        this.setChildAt((Sprite) widget, 15);
        widget = (Widget) owner.create(3);
        widget.initIcon();
        this.setChildAt((Sprite) widget, 7);
        widget = (Widget) owner.create(3);
        widget.initTimer();
        this.setChildAt((Sprite) widget, 8);
        widget = (Widget) owner.create(3);
        widget.initCounter();
        this.setChildAt((Sprite) widget, 9);
        widget = (Widget) owner.create(3);
        widget.initBadge();
        this.setChildAt((Sprite) widget, 10);
        widget = (Widget) owner.create(3);
        widget.initMarker();
        this.setChildAt((Sprite) widget, 11);
        widget = (Widget) owner.create(3);
        widget.initBanner();
        this.setChildAt((Sprite) widget, 13);
        widget = (Widget) owner.create(3);
        widget.initIndicator();
        this.setChildAt((Sprite) widget, 12);
        widget = (Widget) owner.create(3);
        widget.initFrame();
        this.setChildAt((Sprite) widget, 14);
        levelThresholds = new int[20];

        for (int i = 0; i < levelThresholds.length; ++i) {
            levelThresholds[i] = 80 * (i + 2);
        }

        this.setPriority(16);
        this.actionButton = (Block) Application.instance.getEntity(476);
        this.padButton = (Block) Application.instance.getEntity(521);
        this.layoutZeroButton = (Block) Application.instance.getEntity(522);
        this.mountButton = (Block) Application.instance.getEntity(477);
        this.mountButton.setDirty(false);
        this.extraButton = (Block) Application.instance.getEntity(512);
        this.mountHint = (Block) Application.instance.getEntity(513);
        this.mountHint.setVisible(false);
        itemIcon = (Block) Application.instance.getEntity(475);
        itemCountLabel = (Block) Application.instance.getEntity(97);

        // The first slot row with a positive count becomes the selected item, both here and in
        // Application.
        for (int i = 0; i < slotCounts.length; ++i) {
            if (slotCounts[i][1] > 0) {
                Application.selectedSlot = i;
                Battle.selectedSlot = i;
                break;
            }
        }

        handSprite = (Block) Application.instance.getEntity(478);
        this.blockJ = (Block) Application.instance.getEntity(219);
        this.blockJ.setVisible(false);
        this.altActionButton = (Block) Application.instance.getEntity(474);
        this.altActionButton.setVisible(false);
        this.attackParams = new int[13];
        this.charges = new int[19];
        // gunList begins as a copy of allGuns, so changes to it do not touch the shared static
        // array.
        this.gunList = new int[Battle.allGuns.length];
        System.arraycopy(Battle.allGuns, 0, this.gunList, 0, Battle.allGuns.length);
        this.cache = new int[4];
        this.attackReach = new int[16];
        this.outline = new int[8];
        this.exitOffsets = new int[8];
        this.scratchBuffer = new int[4];
        this.direction4 = (byte) 0;
        // resetGuns comes last because it needs gunList, attackParams and charges to exist.
        this.resetGuns();
    }

    /**
     * Appends a type and level pair unless it is already listed or gunList is full; either case
     * only prints a message. If the current entry's type is -1, the first entry is selected.
     */
    public final void addGun(int type, int level) {
        for (int i = 0; i < gunCount; ++i) {
            if (this.gunList[i << 1] == type && this.gunList[(i << 1) + 1] == level) {
                Codec.instance.debugPrint(new StringBuffer().append("Add gun:the gun already exist! ").append(type).toString());
                return;
            }
        }

        if (gunCount >= this.gunList.length >> 1) {
            Codec.instance.debugPrint("Add gun fail:out of bounds!");
            return;
        }

        this.gunList[gunCount << 1] = type;
        this.gunList[(gunCount << 1) + 1] = level;
        ++gunCount;
        int current = this.getGunIndex();
        if (this.gunList[current << 1] == -1) {
            this.selectWeapon(this.gunList[0], this.gunList[1]);
        }
    }

    /**
     * Removes the first entry with the given type and level 0, moving the later pairs down. If the
     * current weapon has that type, position 0 is selected.
     */
    public final void removeGun(int type, int level) {
        int current = this.getGunIndex();

        for (int i = 0; i < gunCount; ++i) {
            if (this.gunList[i << 1] == type && this.gunList[(i << 1) + 1] == 0) {
                if (this.gunList[current << 1] == type) {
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

    /**
     * Resets the position to 0, marks gunList[0] as -1 and empties the list.
     */
    public final void clearGuns() {
        this.attackParams[12] = 0;
        int current = this.getGunIndex();
        this.gunList[current] = -1;
        gunCount = 0;
    }

    /**
     * Empties the list, then adds the equipped guns in order. The selection is only restored once
     * the map has a player.
     */
    public final void resetGuns() {
        int current = this.getGunIndex();
        this.gunList[current] = -1;
        gunCount = 0;

        // equippedSlots is read until its first -1, which ends the list.
        for (int i = 0; i < Application.equippedSlots.length; ++i) {
            short slot;
            if ((slot = Application.equippedSlots[i]) == -1) {
                break;
            }

            // Each slot number picks a type/level pair out of allGuns.
            this.addGun(allGuns[slot << 1], allGuns[(slot << 1) + 1]);
        }

        if (TileMap.player != null) {
            this.selectGunIndex(gunCount);
        }
    }

    /**
     * Selects the gun at position count - 1 by default. Example: equippedSlots {4, 9, -1} with
     * currentIndex 9 gives position 1. While driving nothing changes.
     */
    private void selectGunIndex(int count) {
        if (this.isDriving()) {
            return;
        }

        int index = count - 1;
        if (currentIndex != -1) {
            // The selection is the position of currentIndex in equippedSlots. If it is absent, index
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

    /**
     * The slot index shares delays[11] with the action-button hold timer.
     */
    public final int getSlotIndex() {
        return this.delays[11];
    }

    public final void setSlotIndex(int index) {
        this.delays[11] = index;
    }

    public final void refillAllGuns() {
        this.clearGuns();

        // Types 0..5 each get levels 0..2, so 18 pairs; this fits only if gunList has at least 36
        // entries, which the 36-entry allGuns gives.
        for (int type = 0; type <= 5; ++type) {
            this.addGun(type, 0);
            this.addGun(type, 1);
            this.addGun(type, 2);
        }
    }

    /**
     * Finishes the switch (37) and level-up (36) sequences on foot. 36 returns to aim or idle; 37
     * detaches the selected unit and idles. The map is refreshed afterward.
     */
    private void updateFire() {
        Movable selected = this.getSelected();
        if (!this.isBusy()) {
            return;
        }
        switch (this.currentState) {
            case 36:
                if (this.aiming) {
                    this.startAim();
                    break;
                }
                this.returnToIdle();
                this.getSideA().playRoute(standAnims[this.attackParams[0]], true, this.direction8, this.getDuration());
                break;
            case 37:
                if (selected != null) {
                    selected.detach();
                }
                this.getSideA().playRoute(standAnims[this.attackParams[0]], true, this.direction8, this.getDuration());
                this.returnToIdle();
        }

        TileMap.instance.refresh();
    }

    /**
     * Starts the switch sequence: the player leaves any vehicle, and state 38 begins with a 1000
     * countdown and the map reactivated. A request during 36 or 39 is remembered in switchPending.
     */
    public final void requestSwitch() {
        if (this.currentState != 39 && this.currentState != 36) {
            if (this.isDriving()) {
                this.leaveVehicle();
            }

            if (this.isBusy()) {
                return;
            }

            this.switchPending = false;
            // delays[14] looks like a countdown that updateIdle waits on until it reaches
            // zero or below.
            this.delays[14] = 1000;
            this.clearQueue();
            if (this.isDriving() || this.swimming) {
                TileMap scene;
                (scene = (TileMap) this.getOwner()).deactivateAll();
                scene.activateAll();
                this.currentState = 38;
                return;
            }

            this.getSideA().playRoute(standAnims[this.attackParams[0]], true, this.direction8, this.getDuration());
            this.getSideB().playRoute(22, true, this.direction8, this.getDuration());
            TileMap scene;
            (scene = (TileMap) this.getOwner()).deactivateAll();
            scene.activateAll();
            this.currentState = 38;
            return;
        }

        this.switchPending = true;
    }

    /**
     * Runs a queued level-up, plays music 5, and starts state 39 with a 1000 countdown.
     */
    private void requestLevelUp() {
        // While the switch states 38 or 37 are running, a fire request is queued in levelUpPending
        // rather than started.
        if (this.currentState == 38 || this.currentState == 37) {
            this.levelUpPending = true;
            return;
        }

        if (this.isBusy()) {
            return;
        }

        this.levelUpPending = false;
        this.levelUp();
        this.delays[14] = 1000;
        this.currentState = 39;

        // play the tone with the sound mode temporarily overridden
        int savedMode = ZombieCanvas.musicTrack;
        ZombieCanvas.musicTrack = -2;
        Codec.instance.playMusic(5, 1);
        ZombieCanvas.musicTrack = savedMode;

        this.clearQueue();
        if (this.isDriving() || this.swimming) {
            TileMap scene;
            (scene = (TileMap) this.getOwner()).deactivateAll();
            scene.activateAll();
            return;
        }

        this.getSideA().playRoute(standAnims[this.attackParams[0]], true, this.direction8, this.getDuration());
        this.getSideB().playRoute(22, true, this.direction8, this.getDuration());
        TileMap scene;
        (scene = (TileMap) this.getOwner()).deactivateAll();
        scene.activateAll();
    }

    /**
     * When the countdown ends, a driving or swimming player goes straight back to standing or swim
     * idle. On foot, animation 174 plays facing 2, and state 36 or 37 is finished by updateFire.
     */
    private void updateIdle() {
        int timer = this.delays[14];
        Movable selected = this.getSelected();
        // Nothing happens until the countdown set in requestSwitch or requestLevelUp has run out.
        if (timer > 0) {
            return;
        }

        if (this.isDriving()) {
            switch (this.currentState) {
                case 38:
                    if (selected != null) {
                        selected.detach();
                    }
                    this.startStanding();
                    break;
                case 39:
                    this.startStanding();
                    Application.instance.skipCine();
            }

            TileMap.instance.refresh();
            return;
        }

        if (this.swimming) {
            switch (this.currentState) {
                case 38:
                    if (selected != null) {
                        selected.detach();
                    }
                    this.startSwimIdle();
                    break;
                case 39:
                    this.startSwimIdle();
                    Application.instance.skipCine();
            }

            TileMap.instance.refresh();
            return;
        }

        this.superSetDirty(true);
        this.refreshGauge();
        this.setDirection8(2);
        this.playAnimation(174, false, Codec.frameStep);
        if (this.currentState == 39) {
            Application.instance.skipCine();
            this.currentState = 36;
        } else {
            this.currentState = 37;
        }
    }

    /**
     * States 36 to 39 are the switch and level-up sequences. requestSwitch, requestLevelUp and
     * updateFire use this to tell whether one is running.
     */
    public final boolean isBusy() {
        if (this.currentState != 38 && this.currentState != 39 && this.currentState != 36 && this.currentState != 37) {
            return false;
        }
        return true;
    }

    public static void toggleAimNearest() {
        aimNearest = !aimNearest;
    }

    /**
     * Returns the current combo count.
     */
    public final int getAmmoReserve() {
        return combo;
    }

    /**
     * Driving means slot 22 holds a vehicle. Mounting fills it and leaveVehicle or reset clears
     * it.
     */
    public final boolean isDriving() {
        if (this.getVehicle() != null) {
            return true;
        }

        return false;
    }

    public final Movable getTouched() {
        return this.children == null ? null : this.children[23];
    }

    /**
     * The first walker's heading, used for target preference and the swim and water probes.
     */
    private int getMoveAngle() {
        return this.layers[0].heading;
    }

    /**
     * Asks the selected unit in slot 16; false when there is none.
     */
    public final boolean hasSpecial() {
        Movable selected;
        if ((selected = this.getSelected()) != null) {
            return selected.isSpecial();
        }

        return false;
    }

    /**
     * Raw speed of the first walker, the same value getDriveSpeed returns.
     */
    public final int getCounterRaw() {
        return this.layers[0].speed;
    }

    /**
     * Calls the base setDirty directly, bypassing any override.
     */
    private void superSetDirty(boolean paused) {
        super.setDirty(paused);
    }

    // ---- Small state tests and slot setters.

    /** States 30 to 33 are the steps of leaving a vehicle (see the isInTransit branch of onStart). */
    private boolean isInTransit() {
        return currentState >= 30 && currentState <= 33;
    }

    /** The hit-recovery time (delay 6, set to hitRecoveryTime on every hit) is still running. */
    private boolean isStunned() {
        return delays[6] > 0;
    }

    /** Damage is ignored by an actor that is not active, as UnitActor.takeDamage does. */
    private boolean isIdleState() {
        return !isActive();
    }

    /** Slot 20 (the cursor) goes with the target in slot 19. */
    private void releaseTarget() {
        setCursor(null);
    }

    /** The vehicle this actor rides is kept in slot 22 (getVehicle). */
    private void setVehicle(Movable owner) {
        setChildAt((Sprite) owner, 22);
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

    // These three run only in mode swimming, which begins beside a band of map cells of mask 524288:
    // TileMap has no cellMask of its own (Movable's 0), and the shipped maps are all ground.
    private void updateMount() {
    }

    private void alignMount() {
    }

    private void syncMount() {
    }

    // ---- Called by the cine scripts on TileMap.player (ScriptPlayer).

    /** Cine command 229: the player stops and returns to its idle state. */
    public final void pause() {
        returnToIdle();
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
     * Cine command 108: the camera stops following the player and looks at (x, z). Camera.setUpdating
     * sets its update flag, so false holds the view and true lets it follow again (110).
     */
    public final void scrollTo(int x, int z) {
        // The ground focus takes coordinates shifted left by 10, so (3, 4) becomes (3072, 4096).
        Camera camera = (Camera) getOwner().getCamera();
        camera.setUpdating(false);
        camera.setGroundFocus(x << 10, z << 10);
    }

    /** Cine command 110: the camera follows the player again. */
    public final void resetCamera() {
        ((Camera) getOwner().getCamera()).setUpdating(true);
    }

    /** Cine command 118. */
    public final void playMusic(int id) {
        Codec.instance.playMusic(id);
    }

    /** Cine command 117, which no shipped cine uses. */
    public final void setBackground(int id) {
    }

    // ---- Asked by the other units on TileMap.player.

    /** A homing shot (Table) of that weapon type and level hits the player for the weapon's damage. */
    public final void receiveHit(int type, int level) {
        takeDamage(Table.getDamage(type, level));
    }

    /** The attack animation is playing (set when state 34 starts, see updateState). */
    public final boolean isAttacking() {
        return attacking;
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
