public final class Battle extends UnitActor {

    public static int STATE_IDLE_A;
    public static int counter;
    public static int stateB;
    public static int stateC;
    public static int stateD;
    public static int stateE;
    public static int stateF;
    public static int stateG;
    private Block blockA;
    private Block blockB;
    private Block blockC;
    private Block blockD;
    private Block blockF;

    static  Block spriteSet;
    static Block blockG;
    private Block blockK;
    private static int lastSlot = 0;

    public static int ammoReserve;
    private boolean finished = false;
    private boolean busy     = false;
    private boolean dropPending   = false;
    private boolean dirty     = false;
    private static int initialMode = 3;
    private static boolean frozen   = false;

    public int[]      attackParams;
    private byte      lastDirection    = -1;
    private boolean   canMoveLeft = true;
    private static int[] scratchBuffer2      = new int[20];
    private static int[] idleFrames    = { 40, 44, 47, 50, 53, 56 };
    public static boolean debugMode = false;
    private static int activeSlot   = 0;
    private int[]     cachedPath;
    public boolean active3 = false;
    private boolean holdAvailable;
    private boolean hardDropEnabled   = false;
    private boolean ghostVisible = false;
    public static int cycleLength = 0;

    /**
     * Runs the unit's behaviour while its state is 5.
     */
    public final void onStart() {
        super.onStart();
        switch (state) {
            case 5: {
                // busy is cleared whenever the unit is in mode active3, finished or dead, which
                // makes the control hiding at the end of this case run.
                if (active3 || finished || isDead()) {
                    busy = false;
                }

                if (dropPending) {
                    startDrop();
                }

                if (dirty) {
                    requestSwitch();
                }

                final int slotTimer = timers[7];
                final int actionTimer = timers[8];

                // A negative timer counts as expired: the slot resets to 0 and the application is
                // told.
                if (slotTimer < 0) {
                    Battle.lastSlot = 0;
                    Application.instance.onSlotTimeout();
                }

                if (actionTimer < 0)
                {
                    handleTimeout();
                }


                if (isDead()) {
                    frozen = false;
                    // Dying clears frozen and sets initialMode to 0; both are static, so the
                    // change applies to every instance.
                    initialMode = 0;
                    updateMovement();

                    final Movable side       = getSideA();
                    if (isAlive2()) {
                        final Movable target = getHeldNode();

                        int   moved;
                        if (target == null) {
                            setCellY(moveDirection >> 1);
                            moved = 0;
                        } else {
                            int angle = Codec.math.angleTo(target.getPosX() - posX, target.getPosZ() - posZ);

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

                            int turned = facing;
                            // Only when already facing the target is the unit allowed to fire this
                            // tick; while still turning, moved stays 0 and the idle animation
                            // plays.
                            if (direction == facing) {
                                moved = 1;
                            } else {
                                // Turning is rate-limited by timers[10]: at most one eighth-turn
                                // each time the timer runs out, after which it is reset to 50.
                                if (timers[10] <= 0) {
                                    timers[10] = 50;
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
                            side.setAnimation(133, true, facing);
                            final int heading = side.getFrame();

                            // Fires once per new animation frame: lastDirection holds the last
                            // frame seen, so the same frame on later ticks does not spawn another
                            // projectile.
                            if (lastDirection != heading) {
                                lastDirection = (byte)heading;
                                final int[] origin = scratchBuffer2;
                                side.getPoint(90, origin);

                                // The point lookup reports this value when frame 90 has no point;
                                // no projectile is spawned then.
                                if (origin[0] != -19870226) {
                                    final Movable muzzle       = ((Movable) world).createChild();
                                    final Movable sideB = getSideB();
                                    final int[] gate = Codec.math.buffer(0);
                                    sideB.getPoint(89, gate);
                                    // The muzzle position adds the first side's point, the unit's
                                    // position and the second side's point 89; the fixed 40960 is
                                    // used both as the height and as an extra Z offset.
                                    muzzle.setPosition(origin[0] + posX + gate[0], 40960, origin[1] + posZ + gate[1] + 40960);
                                    final Movable targetB;
                                    if ((targetB = getHeldNode()) != null) {
                                        // The random value is drawn but not used; it still
                                        // advances the random sequence, so removing the call
                                        // shifts later random results.
                                        Codec.math.random(-5, 5);
                                        final boolean facingLeft = isFacingLeft();
                                        final int aim = Codec.math.angleTo(targetB.getPosX() - muzzle.getPosX(), targetB.getPosZ() - muzzle.getPosZ());
                                        // The launch takes its tuning from attackParams indices
                                        // 11, 5, 10 and 9, so attackParams must hold at least 12
                                        // entries.
                                        muzzle.launch(aim, 2, 0, facingLeft, 819200,  attackParams[11], attackParams[5], attackParams[10], attackParams[9], blockedIds);
                                    }
                                }
                            }
                        } else {
                            side.setAnimation(132, true, facing);
                        }
                    } else {
                        // Without a held target the unit turns toward its movement direction
                        // instead; moveDirection uses a finer scale, so halving it gives one of
                        // the eight facings.
                        final int direction = moveDirection >> 1;
                        // Same shortest-way single-step turn as the targeting branch, limited by
                        // the same timers[10] cooldown.
                        if (direction != facing) {
                            if (timers[10] <= 0) {
                                timers[10] = 50;
                                int turned = facing;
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

                        side.setAnimation(132, true, facing);
                    }

                    switch (action) {
                        case 8: {
                                final byte walkDirection = moveDirection;
                                updateFall();
                                final int stepY = walkers[0].stepY;
                                // Any vertical step other than zero keeps the walk going; only a
                                // zero step switches to the standing animation.
                                if (stepY > 0) {
                                    walk(walkDirection);
                                    break;
                                }
                                if (stepY < 0) {
                                    walk(walkDirection);
                                    break;
                                }
                                getSideB().setAnimation(130, true, walkDirection);
                            }
                            break;
                        case 9: {
                                final byte walkDirection = moveDirection;
                                final int   stepX   = walkers[0].stepX;
                                final int   stepY = walkers[0].stepY;
                                final Movable muzzle       = getSideB();
                                // The unit stands only when both steps are zero; any non-zero
                                // step, positive or negative, moves it along walkDirection.
                                if ((stepY <= 0) && (stepX <= 0)) {
                                    if ((stepX == 0) && (stepY == 0)) {
                                        stand();
                                    } else if ((stepX < 0) || (stepY < 0)) {
                                        muzzle.setAnimation(131, true, walkDirection);
                                        walkers[0].move(
                                                walkDirection * Codec.angleUnit, stepX);
                                    }
                                } else {
                                    muzzle.setAnimation(131, true, walkDirection);
                                    walkers[0].move(walkDirection * Codec.angleUnit, stepX);
                                }
                                updateFall();
                            }

                            break;
                        case 36:
                        case 37:
                            updateCarry();
                            break;
                        case 38:
                        case 39:
                            updateThrow();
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

                    switch (action) {
                        case 10: {
                            int keyCode;
                            if ((keyCode = readKeyCode()) != -1) {
                                handleKey(keyCode);
                                break;
                            }

                            // Holding blockK starts the dive sequence: action 18 plays the ring
                            // effect, then 19 waits underwater, then 20 surfaces.
                            if (blockK.isPressed()) {
                                Codec.sound.play(21);
                                Movable sideA = getSideA();
                                Movable sideB = getSideB();
                                resetMotion();
                                action = 18;
                                sideA.setAnimation(0, false, facing);
                                sideB.setAnimation(67, false, facing);
                                ((Widget) (effects == null ? null : effects[12])).play();
                            }
                            break;
                        }
                        case 11: {
                            int keyCode;
                            if ((keyCode = readKeyCode()) == -1) {
                                returnToIdle();
                            } else {
                                handleKey(keyCode);
                            }

                            // The unit's heading picks which of the four sides are tried; each
                            // side is checked for diagonal headings too, so for example heading 7
                            // tries top first, then right.
                            int heading = getCounterMin();
                            int direction = Codec.math.directionOf(heading);
                            int left = bounds[0];
                            int right = bounds[2];
                            int top = bounds[1];
                            int bottom = bounds[3];
                            int[] area = Codec.math.buffer(0);
                            Movable terrain = getTerrain();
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
                                resetMotion();
                                action = 15;
                                edgeSide = (byte)climbSide;
                                getSideB().setSide(climbSide);
                                ((Widget) (effects == null ? null : effects[9])).playAt(posX, posY, posZ);
                                startClimb(climbSide << 1);
                            }

                            break;
                        }
                        case 12: {
                                if (getSideB().isFinished()) {
                                    Codec.sound.play(20);
                                    Movable sideA = getSideA();
                                    Movable sideB = getSideB();
                                    action = 13;
                                    sideA.setAnimation(0, false, facing);
                                    sideB.setAnimation(62, false, facing);
                                    // The frame's fifth value, shifted into fixed point, is the
                                    // jump distance; dividing by the unit speed gives the push
                                    // speed so the motion fits that distance.
                                    int distance = sideB.getFrameData()[4] << 10;
                                    int speed = Codec.math.divide(distance, getSpeed());
                                    // Sides 0 and 2 (right and left) move faster by the ratio
                                    // 180/150; for example a base speed of 150 becomes 180.
                                    // Integer division truncates.
                                    if (edgeSide != 2) {
                                        if (edgeSide == 0) {
                                            speed = speed * 180 / 150;
                                        }
                                    } else {
                                        speed = speed * 180 / 150;
                                    }

                                    walkers[0].push(edgeSide << 1, speed);
                                }

                            }
                            break;
                        case 13: {
                                if (getSideB().isFinished()) {
                                    Widget splash = (Widget) (effects == null ? null : effects[9]);
                                    Codec.sound.play(21);
                                    resetMotion();
                                    action = 14;
                                    Movable sideA = getSideA();
                                    Movable sideB = getSideB();
                                    sideA.setAnimation(0, false, facing);
                                    sideB.setAnimation(63, false, facing);
                                    splash.playAt(posX, posY, posZ);
                                }

                            }
                            break;
                        case 14: {
                                if (((Widget) (effects == null ? null : effects[9])).isFinished()) {
                                    returnToIdle();
                                }

                            }
                            break;
                        case 15: {
                                if (getSideB().isFinished()) {
                                    startClimb(walkers[0].getDirection());
                                }

                            }
                            break;
                        case 16: {
                                if (getSideB().isFinished()) {
                                    Movable sideA = getSideA();
                                    Movable sideB = getSideB();
                                    resetMotion();
                                    action = 17;
                                    sideA.setAnimation(0, false, facing);
                                    sideB.setAnimation(66, false, facing);
                                }

                            }
                            break;
                        case 17:
                            if (getSideB().isFinished()) {
                                // Tile 32 at the unit's bounds sends it back to idle; any other
                                // tile completes the action.
                                if (getTileAt(bounds) == 32) {
                                    returnToIdle();
                                } else {
                                    completeAction();
                                }
                            }
                            break;
                        case 18: {
                                if (((Widget) (effects == null ? null : effects[12])).isFinished()) {
                                    Widget bubbles = (Widget) (effects == null ? null : effects[8]);
                                    action = 19;
                                    // timers[12] sets how long the unit may stay under before
                                    // breath runs out; after it passes, timers[13] takes 5 health
                                    // every 1000 and the bubbles effect restarts once.
                                    timers[12] = 3000;
                                    holdAvailable = false;
                                    Movable sideA = getSideA();
                                    Movable sideB = getSideB();
                                    sideA.setAnimation(0, false, facing);
                                    sideB.setAnimation(68, true, facing);
                                    ((Widget) (effects == null ? null : effects[12])).stop();
                                    bubbles.start();
                                }

                            }
                            break;
                        case 19:
                            if (!blockK.isPressed()) {
                                Codec.sound.play(21);
                                // holdAvailable is only set after the breath timer has expired, so
                                // releasing early resumes control directly instead of surfacing.
                                if (holdAvailable) {
                                    // Hides blockC, blocks 223 to 230 and blockK together while
                                    // surfacing; the bubbles branch below shows them again once
                                    // none of actions 19, 20 or 22 is active.
                                    if (blockC != null && blockC.dirty) {
                                        blockC.setVisible(false);
                                        for (int id = 223; id <= 230; id++) {
                                            ((Block) Application.instance.getBlock(id)).setVisible(false);
                                        }

                                        blockK.setVisible(false);
                                    }

                                    action = 20;
                                    setCellY(2);
                                    Movable sideA = getSideA();
                                    Movable sideB = getSideB();
                                    sideA.setAnimation(0, false, facing);
                                    sideB.setAnimation(69, false, facing);
                                    ((Widget) (effects == null ? null : effects[12])).play();
                                } else {
                                    resumeControl();
                                }

                                break;
                            }

                            if (timers[12] < 0) {
                                if (timers[13] < 0) {
                                    setHealth(getHealth() - 5);
                                    timers[13] = 1000;
                                }

                                if (!holdAvailable) {
                                    holdAvailable = true;
                                    ((Widget) (effects == null ? null : effects[8])).restart();
                                }

                                // Dying is checked only after the breath timer has run out, since
                                // health only drops from then on.
                                if (!isAlive()) {
                                    die();
                                }
                            }

                            break;
                        case 20:
                            if (((Widget) (effects == null ? null : effects[12])).isFinished()) {
                                resumeControl();
                            }

                            break;
                        case 22:
                            // Stays in action 22 while the bubbles are playing and either
                            // holdAvailable is set or neither a key nor blockK is pressed;
                            // otherwise returns to idle.
                            if (!((Widget) (effects == null ? null : effects[8])).isFinished()
                                    && (holdAvailable || Application.instance.getPressedKey() == -1 && !blockK.isPressed())) {
                                break;
                            }

                            returnToIdle();
                            break;
                        case 23:
                            if (getSideB().isFinished()) {
                                returnToIdle();
                            }

                            break;
                        case 24:
                            if (getSideB().isFinished()) {
                                Application.instance.advance();
                            }
                            break;
                        case 36:
                        case 37:
                            updateCarry();
                            break;
                        case 38:
                        case 39:
                            updateThrow();
                            break;
                        default:
                            break;
                    }

                    Widget leftArrow = (Widget) (effects == null ? null : effects[10]);
                    Widget rightArrow = (Widget) (effects == null ? null : effects[11]);
                    boolean arrowsShown;
                    // The arrows show only in the actions where steering input is read; the same
                    // flag sets hardDropEnabled once the terrain is ready.
                    if ((arrowsShown = action == 10 || action == 11 || action == 23 || action == 22)) {
                        leftArrow.show();
                        rightArrow.show();
                    } else {
                        leftArrow.hide();
                        rightArrow.hide();
                    }

                    int splashShown = action != 14 && action != 16 ? 0 : 1;
                    Widget splash = (Widget) (effects == null ? null : effects[9]);
                    if (splashShown != 0) {
                        splash.show();
                    } else {
                        splash.hide();
                    }

                    Widget ring = (Widget) (effects == null ? null : effects[12]);
                    int ringShown;
                    if (((ringShown = action != 18 && action != 19 && action != 20 ? 0 : 1) != 0)) {
                        ring.show();
                    } else {
                        ring.hide();
                    }

                    Widget bubbles = (Widget) (effects == null ? null : effects[8]);
                    int bubblesShown;
                    if (((bubblesShown = action != 19 && action != 20 && action != 22 ? 0 : 1) != 0)) {
                        bubbles.show();
                    } else {
                        if (blockC != null && !blockC.dirty) {
                            blockC.setVisible(true);
                            for (int id = 223; id <= 230; id++) {
                                ((Block) Application.instance.getBlock(id)).setVisible(true);
                            }

                            blockK.setVisible(true);
                        }

                        bubbles.hide();
                    }

                    if (getTerrain().isReady()) {
                        hardDropEnabled = arrowsShown;
                    }
                } else if (isInTransit()) {
                    frozen = false;
                    switch (action) {
                        case 30:
                            if (getSideB().isFinished()) {
                                Movable next;
                                if ((next = getNext()) != null) {
                                    Movable sideB = getSideB();
                                    action = 31;
                                    sideB.setAnimation(0, false, facing);
                                    ((Widget) (effects == null ? null : effects[2])).hide();
                                    next.moveTo(getPortal().getExit());
                                }
                            }

                            break;
                        case 31:
                            if (timers[15] < 0) {
                                action = 32;
                                // The portal's exit side 0..3 maps to the eight-direction facings
                                // 0, 2, 4 and 6; any other side leaves direction at 0.
                                int exitSide = getPortal().getSide();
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
                                Movable sideA = getSideA();
                                Movable sideB;
                                (sideB = getSideB()).setSide(exitSide);
                                sideA.setAnimation(0, false, facing);
                                sideB.setAnimation(74, false, facing);
                                // Push speed is derived as in the climb case, from frame distance
                                // over unit speed, so the exit motion covers that frame's
                                // distance.
                                int distance = sideB.getFrameData()[4] << 10;
                                int speed = Codec.math.divide(distance, getSpeed());

                                walkers[0].push(direction, speed);
                                ((Widget) (effects == null ? null : effects[14])).placeAt(posX, posY, posZ);
                                ((Widget) (effects == null ? null : effects[2])).show();
                            }

                            break;
                        case 32:
                            if (getSideB().isFinished()) {
                                resetMotion();
                                action = 33;
                                Movable sideA = getSideA();
                                Movable sideB = getSideB();
                                sideA.setAnimation(0, false, facing);
                                sideB.setAnimation(75, false, facing);
                                ((Widget) (effects == null ? null : effects[14])).hide();
                            }

                            break;
                        case 33:
                            if (getSideB().isFinished()) {
                                completeAction();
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
                        switch (Config.current.getLayout()) {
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
                        if (action == 29) {
                            blockB.setVisible(false);
                        } else {
                            blockK.setVisible(false);
                        }
                    }

                    updateIdle();
                }

                // When not busy the controls are hidden; a living unit returns early and blockG
                // stays disabled, while a dead unit only leaves the switch.
                if (!busy) {
                    Application.instance.hideControls();
                    blockB.setVisible(false);
                    blockG.enabled = false;
                    if (!isDead()) {
                        blockA.setVisible(false);
                        return;
                    }
                    break;
                }
                blockG.enabled = true;
                break;
            }
            default:
                break;
        }
    }
}
