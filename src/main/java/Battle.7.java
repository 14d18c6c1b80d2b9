public final class Battle extends UnitActor {
    public static int turnSpeed;
    public static int acceleration;
    public static int braking;
    public static int friction;
    public static int reverseSpeed;
    public static int pierceChance;
    public static int currentRange;
    public static int boostSpeed;
    public static int boostTime;
    private UiElement respawnPrompt;
    private UiElement statusIcon;
    static UiElement gunIcon;
    static UiElement ammoLabel;
    private UiElement hintIcon;
    public static int[][] cellTable = new int[6][2];
    public static int cellCountA = 0;
    public static int cellCountB = 0;
    public static int score;
    public static int level;
    private boolean initialized = false;
    private static int retryLimit = 3;
    public int[] spawnPoints = null;
    private static int[] iconFrames = {41, 45, 48, 51, 54, 57};
    private static int iconIndex = 0;
    public static int topSpeed;
    public static int dropCount;
    public static int minSpeed;
    private boolean released = false;
    private int accumulator2 = 0;
    private static int maxAccumulator = Codec.turnThreshold;
    private int[] cachedPath;
    private int[] spawnOffsets;
    private int spawnCounter = 0;
    public static int selectedGun = 0;

    public static void refreshDisplay() {
        int availableMp = getCount(cellTable[cellCountB][0]);
        Application.instance.setWeaponType(cellTable[cellCountB][0]);
        Application.instance.setWeaponCount(availableMp);
        int index = 42;
        // Each weapon type 0..4 maps to an even index from 42 up; unknown types keep 42. The gun
        // icon then uses the pair of frames index - 29 and index - 28, so type 2 shows frames 17
        // and 18.
        switch (cellTable[cellCountB][0]) {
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
        gunIcon.play(localIndex - 42 + 13, false, Codec.frameDelay);
        gunIcon.firstFrame = localIndex - 42 + 13;
        gunIcon.lastFrame = gunIcon.firstFrame + 1;
        ammoLabel.setText("" + cellTable[cellCountB][1]);
    }

    public final void seekTo(int target) {
        int loopCount = 0;
        // The unit cycles through filled weapon slots until one matches target. The counter stops
        // the loop after cellCountA + 1 passes, so a missing type or cellCountA of 0 cannot spin
        // forever.
        while (cellTable[cellCountB][0] != target) {
            if (cellCountA > 0) {
                Codec.engine.playSound(27);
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

        int newEnergy = Codec.math.min(getX() + amount, maxEnergy);

        // The short cast wraps any value above 32767.
        setHealth((short) newEnergy);
        updateView();
    }

    public final void onAlarm(int amount) {
        if (isIdleState()) {
            return;
        }
        // Health can go below zero here; nothing clamps it.
        int remaining = getX() - amount;

        setHealth(remaining);
        // Once not busy, the unit respawns in place when canRespawn allows it, and is otherwise
        // sent back to spawn with a sound.
        if (!isBusy()) {
            if (canRespawn()) {
                beginRound();
                Application.instance.onRespawn();
                return;
            }
            Codec.engine.playSound(43);
            resetToSpawn();
        }
    }

    public final void setHealth(int value) {
        Movable unit;
        // When a target is locked, health reads and writes go to that unit instead of this one's
        // energy, so getX, getY and setHealth must stay in step.
        if ((unit = getTarget3()) != null) {
            unit.setHitPoints(value);
        } else {
            setEnergy(value);
        }
        updateView();
    }

    private void updateView() {
        int x = getX(), y = getY();
        ((GameLogic) Codec.engine.getHud()).showHealth(x, y);
    }

    private int getX() {
        Movable unit;
        if ((unit = getTarget3()) != null) {
            return unit.getHitPoints();
        }
        return energy;
    }

    private int getY() {
        Movable unit;
        if ((unit = getTarget3()) != null) {
            return unit.getMaxHitPoints();
        }
        return maxEnergy;
    }

    public final void selectTarget(Movable target) {
        // A null target also clears the cursor before the dispatch, which still runs with null.
        if (target == null) {
            setCursor(null);
        }
        dispatch((Entity) target, 21);
    }

    public final void beginRound() {
        Codec.engine.playSound(18);
        Movable lockedTarget = getTarget3();
        int x = posX;
        int y = posY;
        int z = posZ;
        // getTarget3 must be non-null here, or this throws NullPointerException.
        lockedTarget.placeAt(x, y, z, cellX);
        Movable sideA = getSideA();
        Movable sideB = getSideB();
        sideB.readPoints(91, spawnOffsets);
        int startX = spawnOffsets[0] + x;
        int startZ = spawnOffsets[1] + z;
        // Both sides are released only after the offsets are read from sideB, because the start
        // position depends on them.
        sideB.release();
        sideA.release();
        moveTo(startX, y, startZ);
        syncPosition();
        dispatch((Entity) null, 22);
        prepare();
        // retry at the remaining offsets while scoreMove does not report 1
        for (int i = 0; i < 4 && scoreMove(footprint) != 1; i++) {
            moveTo(spawnOffsets[i << 1] + x, y, spawnOffsets[(i << 1) + 1] + z);
            prepare();
        }
        resetBoard();
        motions[0].speed = 0;
        motions[0].targetSpeed = 0;
        motions[0].setRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
        ((Part) (parts == null ? null : parts[2])).reset();
        int spawn = getStepDelay();
        // spawnPoints holds x,y pairs, and getStepDelay must return an index below half its
        // length.
        setPosition(spawnPoints[spawn << 1], spawnPoints[(spawn << 1) + 1]);
        issueMoveOrder();
        TileMap map = (TileMap) getSpriteTile();
        TileMap.shared.showArea(map.area);
        updateView();
        // The weapon display is refreshed last, after position and view are settled.
        selectGunIndex(selectedGun);
    }

    // Reads the steering controls and updates the drive motion.
    private void handleInput() {
        // Any visible respawn prompt restarts the round at once, because retryLimit is always 3 in
        // this class and so the limit check always passes.
        if (respawnPrompt != null && respawnPrompt.isVisible() && retryLimit <= 3) {
            beginRound();
            return;
        }
        int speed = motions[0].speed;
        if (((Movable) Application.instance.getEntity(227)).isActive()) {
            // At a quarter of topSpeed or more in either direction, a turn control turns the unit
            // and skips the drive update for this tick. Below that it falls through, and nothing
            // else runs for it.
            if (speed >= topSpeed >> 2 || speed <= -topSpeed >> 2) {
                stepForward(speed, true);
                return;
            }
        } else if (((Movable) Application.instance.getEntity(223)).isActive()) {
            if (speed >= topSpeed >> 2 || speed <= -topSpeed >> 2) {
                Codec.engine.playSound(13);
                stepBackward(speed, true);
                return;
            }
        } else {
            if (((Movable) Application.instance.getEntity(228)).isActive()) {
                if (speed < 0) {
                    Codec.engine.playSound(13);
                } else if (speed < dropCount) {
                    Codec.engine.playSound(29);
                }
                if (speed >= topSpeed >> 2) {
                    stepForward(speed, true);
                }
                motions[0].targetSpeed = topSpeed;
                return;
            }
            if (((Movable) Application.instance.getEntity(230)).isActive()) {
                if (speed < 0) {
                    Codec.engine.playSound(13);
                } else if (speed < dropCount) {
                    Codec.engine.playSound(29);
                }
                if (speed >= topSpeed >> 2) {
                    Codec.engine.playSound(13);
                    stepBackward(speed, true);
                }
                motions[0].targetSpeed = topSpeed;
                return;
            }
            if (((Movable) Application.instance.getEntity(224)).isActive()) {
                // These reverse-turn controls act only while moving forward. At zero or negative
                // speed they fall through without a return and leave targetSpeed unchanged.
                if (speed > 0) {
                    released = false;
                    // This inner condition can never hold, since speed > 0 here, so no turn
                    // happens on this path.
                    if (speed <= -topSpeed >> 2) {
                        Codec.engine.playSound(13);
                        stepBackward(speed, true);
                    }
                    motions[0].targetSpeed = -topSpeed;
                    return;
                }
            } else if (((Movable) Application.instance.getEntity(226)).isActive()) {
                if (speed > 0) {
                    released = false;
                    if (speed <= -topSpeed >> 2) {
                        stepForward(speed, true);
                    }
                    motions[0].targetSpeed = -topSpeed;
                    return;
                }
            } else {
                if (((Movable) Application.instance.getEntity(229)).isActive()) {
                    if (speed < 0) {
                        Codec.engine.playSound(13);
                    } else if (speed < dropCount) {
                        Codec.engine.playSound(29);
                    }
                    motions[0].targetSpeed = topSpeed;
                    return;
                }
                if (((Movable) Application.instance.getEntity(225)).isActive()) {
                    if (speed > 0) {
                        Codec.engine.playSound(13);
                        released = false;
                        motions[0].targetSpeed = -topSpeed;
                        return;
                    }
                    // Reverse starts only after the control was released once: the first press
                    // from standstill brakes to a full stop, and a later press drives backward.
                    if (!released) {
                        motions[0].targetSpeed = 0;
                        motions[0].speed = 0;
                        return;
                    }
                    motions[0].targetSpeed = -topSpeed;
                    if (speed > -dropCount) {
                        Codec.engine.playSound(29);
                    }
                } else {
                    // With no control pressed the unit coasts toward zero, and the turn counters
                    // are cleared so the next turn starts from a fresh accumulator.
                    spawnCounter = 0;
                    released = true;
                    accumulator2 = 0;
                    motions[0].targetSpeed = 0;
                }
            }
        }
    }

    // Turns one heading step (of 16) and backs off when the turned outline hits a tile.
    private boolean stepForward(int delta, boolean allow) {
        boolean stepped = false;
        int dir = cellX;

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
                Codec.engine.playSound(13);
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
                cellX = (byte) dir;
                Movable right;
                (right = getSideB()).setProperty(131, true, dir);
                // computeBounds must run after each heading change, because the tileAt probes
                // below read cachedPath and would otherwise test the outline at the old heading.
                computeBounds();

                int tile1 = getSpriteTile().tileAt(cachedPath[0], cachedPath[1]);
                int tile2 = getSpriteTile().tileAt(cachedPath[4], cachedPath[5]);

                // If the front point at cachedPath[0..1] lands on a non-zero tile, the turn is
                // undone by stepping the heading back one step, so cellX ends where it started and
                // the result is false.
                if (tile1 != 0) {
                    stepped = false;
                    int dir2 = (cellX + 1) % 16;
                    cellX = (byte) dir2;
                    right.setProperty(131, true, dir2);
                    computeBounds();

                    // After undoing the turn, only the four headings 0, 4, 8 and 12 get a push
                    // through motions[1], and only when both offset probe points are clear. Every
                    // other heading snaps back to the last position instead.
                    switch (dir2) {
                        default:
                            moveTo(lastX, lastY, lastZ);
                            break;
                        case 4:
                            if ((getSpriteTile().tileAt(cachedPath[0] + currentRange, cachedPath[1]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2] + currentRange,
                                    cachedPath[3]) == 0)) {
                                motions[1].push(0, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getSpriteTile().tileAt(cachedPath[0], cachedPath[1] + currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2],
                                    cachedPath[3] + currentRange) == 0)) {
                                motions[1].push(2, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getSpriteTile().tileAt(cachedPath[0], cachedPath[1] - currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2], cachedPath[3] - currentRange) == 0)) {
                                motions[1].push(6, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getSpriteTile().tileAt(cachedPath[0] - currentRange, cachedPath[1]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2] - currentRange,
                                    cachedPath[3]) == 0)) {
                                motions[1].push(4, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir2 = (cellX + 1) % 16;
                    cellX = (byte) dir2;

                    switch (dir2) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            motions[1].push(0, pierceChance);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            motions[1].push(2, pierceChance);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            motions[1].push(4, pierceChance);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            motions[1].push(6, pierceChance);
                            break;
                        default:
                            break;
                    }
                    right.setProperty(131, true, dir2);
                    computeBounds();
                }
            } else {
                Movable side = getSideB();
                int dir2 = (cellX + 1) % 16;
                cellX = (byte) dir2;
                side.setProperty(131, true, dir2);
                computeBounds();

                int tile1 = getSpriteTile().tileAt(cachedPath[2], cachedPath[3]);
                int tile2 = getSpriteTile().tileAt(cachedPath[6], cachedPath[7]);

                if (tile1 != 0) {
                    stepped = false;
                    if (--dir2 < 0) {
                        dir2 = 16 - 1;
                    }
                    cellX = (byte) dir2;
                    side.setProperty(131, true, dir2);
                    computeBounds();

                    switch (dir2) {
                        default:
                            moveTo(lastX, lastY, lastZ);
                            break;
                        case 4:
                            if ((getSpriteTile().tileAt(cachedPath[0] + currentRange, cachedPath[1]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2] + currentRange,
                                    cachedPath[3]) == 0)) {
                                motions[1].push(0, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getSpriteTile().tileAt(cachedPath[0], cachedPath[1] + currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2],
                                    cachedPath[3] + currentRange) == 0)) {
                                motions[1].push(2, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getSpriteTile().tileAt(cachedPath[0], cachedPath[1] - currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2], cachedPath[3] - currentRange) == 0)) {
                                motions[1].push(6, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getSpriteTile().tileAt(cachedPath[0] - currentRange, cachedPath[1]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[2] - currentRange,
                                    cachedPath[3]) == 0)) {
                                motions[1].push(4, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    if (--dir2 < 0) {
                        dir2 = 16 - 1;
                    }
                    cellX = (byte) dir2;

                    switch (dir2) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            motions[1].push(6, pierceChance);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            motions[1].push(0, pierceChance);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            motions[1].push(2, pierceChance);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            motions[1].push(4, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.setProperty(131, true, dir2);
                    computeBounds();
                }
            }
        }
        return stepped;
    }

    // Mirror of stepForward for the rear outline points.
    private boolean stepBackward(int delta, boolean allow) {
        boolean stepped = false;
        int dir = cellX;
        // This mirrors stepForward with the accumulator running toward -maxAccumulator; the same
        // divisor rule applies, and dropCount below 10 throws.
        if (accumulator2 > -maxAccumulator && allow) {
            accumulator2 -= 1 + Codec.math.abs(delta / (dropCount / 10));
        } else {
            spawnCounter++;
            if (spawnCounter > 2) {
                spawnCounter = 0;
                Codec.engine.playSound(13);
            }
            stepped = true;
            accumulator2 = 0;

            // A positive delta turns the heading up here, the opposite of stepForward, and the
            // rear points cachedPath[6..7] and [2..3] are tested first.
            if (delta > 0) {
                Movable side = getSideB();
                int dir2 = (cellX + 1) % 16;
                cellX = (byte) dir2;
                side.setProperty(131, true, dir2);
                computeBounds();

                int tile1 = getSpriteTile().tileAt(cachedPath[6], cachedPath[7]);
                int tile2 = getSpriteTile().tileAt(cachedPath[2], cachedPath[3]);
                // These two probes discard their results and have no effect on the outcome unless
                // tileAt has side effects.
                getSpriteTile().tileAt(cachedPath[0], cachedPath[1]);
                getSpriteTile().tileAt(cachedPath[4], cachedPath[5]);

                if (tile1 != 0) {
                    stepped = false;
                    int dir3 = cellX;
                    if (--dir3 < 0) {
                        dir3 = 16 - 1;
                    }
                    cellX = (byte) dir3;
                    side.setProperty(131, true, dir3);
                    computeBounds();

                    // The rear push directions are the reverse of the front ones: heading 4 pushes
                    // 4 here where stepForward pushes 0, and so on around the four axes.
                    switch (dir3) {
                        default:
                            moveTo(lastX, lastY, lastZ);
                            break;
                        case 4:
                            if ((getSpriteTile().tileAt(cachedPath[6] - currentRange, cachedPath[7]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4] - currentRange,
                                    cachedPath[5]) == 0)) {
                                motions[1].push(4, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getSpriteTile().tileAt(cachedPath[6], cachedPath[7] - currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4],
                                    cachedPath[5] - currentRange) == 0)) {
                                motions[1].push(6, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getSpriteTile().tileAt(cachedPath[6], cachedPath[7] + currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4],
                                    cachedPath[5] + currentRange) == 0)) {
                                motions[1].push(2, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getSpriteTile().tileAt(cachedPath[6] + currentRange, cachedPath[7]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4] + currentRange,
                                    cachedPath[5]) == 0)) {
                                motions[1].push(0, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir3 = cellX;
                    if (--dir3 < 0) {
                        dir3 = 16 - 1;
                    }
                    cellX = (byte) dir3;

                    switch (dir3) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            motions[1].push(2, pierceChance);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            motions[1].push(4, pierceChance);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            motions[1].push(6, pierceChance);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            motions[1].push(0, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.setProperty(131, true, dir3);
                    computeBounds();
                }
            } else {
                Movable side = getSideB();
                if (--dir < 0) {
                    dir = 16 - 1;
                }
                cellX = (byte) dir;
                side.setProperty(131, true, dir);
                computeBounds();

                int tile1 = getSpriteTile().tileAt(cachedPath[4], cachedPath[5]);
                int tile2 = getSpriteTile().tileAt(cachedPath[0], cachedPath[1]);
                if (tile1 != 0) {
                    stepped = false;
                    int dir2 = (cellX + 1) % 16;
                    cellX = (byte) dir2;
                    side.setProperty(131, true, dir2);
                    computeBounds();

                    switch (dir2) {
                        default:
                            moveTo(lastX, lastY, lastZ);
                            break;
                        case 4:
                            if ((getSpriteTile().tileAt(cachedPath[6] - currentRange, cachedPath[7]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4] - currentRange,
                                    cachedPath[5]) == 0)) {
                                motions[1].push(4, pierceChance);
                            }
                            break;
                        case 8:
                            if ((getSpriteTile().tileAt(cachedPath[6], cachedPath[7] - currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4],
                                    cachedPath[5] - currentRange) == 0)) {
                                motions[1].push(6, pierceChance);
                            }
                            break;
                        case 0:
                            if ((getSpriteTile().tileAt(cachedPath[6], cachedPath[7] + currentRange) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4],
                                    cachedPath[5] + currentRange) == 0)) {
                                motions[1].push(2, pierceChance);
                            }
                            break;
                        case 12:
                            if ((getSpriteTile().tileAt(cachedPath[6] + currentRange, cachedPath[7]) == 0)
                                && (getSpriteTile().tileAt(cachedPath[4] + currentRange,
                                    cachedPath[5]) == 0)) {
                                motions[1].push(0, pierceChance);
                            }
                            break;
                    }

                } else if (tile2 != 0) {
                    stepped = false;
                    int dir2 = (cellX + 1) % 16;
                    cellX = (byte) dir2;

                    switch (dir2) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            motions[1].push(4, pierceChance);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            motions[1].push(6, pierceChance);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            motions[1].push(0, pierceChance);
                            break;
                        case 0:
                        case 13:
                        case 14:
                        case 15:
                            motions[1].push(2, pierceChance);
                            break;
                        default:
                            break;
                    }
                    side.setProperty(131, true, dir2);
                    computeBounds();
                }
            }
        }
        return stepped;
    }
}
