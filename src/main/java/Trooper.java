/**
 * Runs one type-55 actor through a per-tick state machine in onStart, keyed by currentState. State
 * 0 waits for an order chosen by record slot 15, 1 walks to and works a chain of targets, 2, 6 and
 * 7 wait on an action, 5 chases the player, 8 holds a locked focus and 9 walks a found path leg by
 * leg. onLeave allocates the points, delays, child slots and path buffer that the other methods
 * index, and onDataLoaded fills lane, energy, flags and animation from the record. Child slot 5
 * holds the current target and slot 6 the linked one. Delay slot 6 times actions, slot 7 counts
 * down after a hit, and slot 8 is read by getTargetId and written by onPower.
 */
public final class Trooper extends UnitActor
{
    /**
     * Indexed by a target's anim index or an action type, so those values must lie from 0 to 7.
     * Any value outside that range throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] animIds;
    /**
     * The player must be at least this far away for a chase to start; half of it ends the chase in
     * state 5.
     */
    public static int minEngageDistance;
    /**
     * isOffLeash reports true for any player farther away than this.
     */
    public static int leashDistance;
    /**
     * In state 1, a target this far away or farther is still walked to; anything closer starts its
     * action.
     */
    public static int attackRange;

    /**
     * Counts the cursor steps taken in state 9; a new route from onLayersReady resets it to 0.
     */
    private int legCount;
    // Record slots 13, 8 and 12 (see onDataLoaded).
    private byte status;
    private boolean collidable;
    /**
     * Looked up only while null, from the id in record slot 12; a match sets delays[8] to
     * Integer.MAX_VALUE.
     */
    private Movable resource;
    /**
     * Holds 101 shorts: the cursor at path[0] plus room for 50 column/row pairs. With a cursor of
     * 6, the current leg uses path[6] as the column and path[7] as the row.
     */
    private short[] path;

    static {
        animIds = new int[] { 122, 120, 121, 123, 124, 125, 126, 127 };
    }

    public Trooper(final World world) {
        super(world);
        this.legCount = 0;
    }

    @Override
    public final Walker[] createLayers() {
        this.layered = true;
        final Walker[] cells = new Walker[1];
        cells[0] = new Walker(this);
        return cells;
    }

    public final void onExit() {
        // Removes the actor from the same two sprite groups, 0 and 18, that onEnter adds it to.
        this.world.removeSprite((Sprite)this, 0);
        this.world.removeSprite((Sprite)this, 18);
    }

    @Override
    public final void onEnter() {
        this.world.insertSprite((Sprite)this, 0);
        this.world.insertSprite((Sprite)this, 18);
    }

    @Override
    public final void onUpdate() {
        if (!this.enabled) {
            return;
        }
        // Slot 1 is the effect widget, slot 2 the mode widget and slot 0 the timer widget; onFrame
        // reads the same three slots.
        final Widget effectWidget = (Widget)(this.children == null ? null : this.children[1]);
        final Widget modeWidget = (Widget)(this.children == null ? null : this.children[2]);
        final Widget timerWidget = (Widget)(this.children == null ? null : this.children[0]);
        timerWidget.tick();
        modeWidget.tick();
        this.refreshState();
        effectWidget.tick();
    }

    @Override
    public final Movable getPrevious() {
        // Always null for this actor.
        return null;
    }

    @Override
    public final Movable getNext() {
        // While the hit countdown set to 200 by onKill is still positive, the actor is not
        // returned here.
        if (this.delays[7] > 0) {
            return null;
        }
        return this;
    }

    @Override
    public final void prepare() {
        // Writes into the four-element points array from onLeave, the same array getOffsets
        // returns.
        this.applyOffset(this.points, this.x, this.z);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        switch (this.type) {
            case 55: {
                // The flag follows bit 0x80 of the hit countdown. For example, 200 (0xC8) gives
                // false and 127 gives true, so it toggles as the count falls; a negative count
                // gives true.
                this.setDirty(this.delays[7] < 0 || (this.delays[7] & 0x80) == 0x0);
                switch (this.currentState) {
                    case 0: {
                        // A new order is taken only when counter 6 has run out and the leash check
                        // in isOffLeash passes.
                        if (this.delays[6] <= 0 && !this.isOffLeash()) {
                            // Order 2 works a target chain, order 3 locks onto a focus entity and
                            // order 1 chases the player. Any other order leaves the actor in state
                            // 0.
                            switch (this.data[15]) {
                                case 2: {
                                    // targetId is what findByKind searches for. targetKind is
                                    // later compared by finishTask to decide when the chain ends.
                                    final int targetId = this.data[10];
                                    final int targetKind = this.data[11];
                                    if (targetId <= 0 || targetKind <= 0) {
                                        break;
                                    }
                                    Movable target;
                                    if ((target = this.getCurrentTarget()) == null) {
                                        target = (Movable)this.world.findByKind(targetId, 7);
                                    }
                                    // A target not in the world yet leaves the actor idle too.
                                    if (target == null) {
                                        break;
                                    }
                                    this.attackTarget(target);
                                    this.currentState = 1;
                                    break;
                                }
                                case 3: {
                                    this.currentState = 8;
                                    // Record slot 16 names the entity that is locked here and
                                    // unlocked again when state 8 ends.
                                    final Movable focus = (Movable)this.world.findByKind((int)this.data[16], 7);
                                    this.faceTowards(focus);
                                    this.playAnimation(127, true, this.direction4);
                                    focus.lock();
                                    break;
                                }
                                case 1: {
                                    final Battle player = TileMap.player;
                                    if (!player.swimming) {
                                        final int distance = distance(this, player);
                                        // Engages only when at least minEngageDistance away; closer
                                        // than that the actor stays idle.
                                        if (distance < Trooper.minEngageDistance) {
                                            break;
                                        }
                                        // The player goes only into link slot 6, not into the
                                        // target slot 5, so getCurrentTarget is unaffected.
                                        this.linkTarget(player);
                                        this.faceTowards(player);
                                        this.playAnimation(122, true, this.direction4);
                                        // Walker speed is the route value shifted left by 10; a
                                        // route value of 3 gives 3072.
                                        this.layers[0].startToward(player.x, player.z, this.getRoute()[4] << 10, true);
                                        this.currentState = 5;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // A failed leash check drops the target chain and returns to state 0.
                        if (this.isOffLeash()) {
                            this.idle();
                        }
                        else {
                            final Movable currentTarget = this.getCurrentTarget();
                            if (Codec.math.distance(currentTarget.getX() - this.x, currentTarget.getZ() - this.z) >= Trooper.attackRange) {
                                // The actor is out of range, so the walk is re-issued only once
                                // the walker has stopped.
                                if (this.layersStopped) {
                                    this.attackTarget(currentTarget);
                                }
                            }
                            else {
                                final int actionTime = currentTarget.getActionTime();
                                // A target with no action time counts as done at once.
                                if (actionTime <= 0) {
                                    this.finishTask();
                                }
                                else {
                                    final int actionType = currentTarget.getActionType();
                                    // The action time also becomes the wait that states 2 and 7
                                    // count down on.
                                    this.delays[6] = actionTime;
                                    // Action type 5 also activates the target's partner for the
                                    // same time, and type 6 moves the partner later, in state 7.
                                    if (actionType == 5) {
                                        this.currentState = 6;
                                        final Movable partner = (Movable)this.world.findByKind(currentTarget.getPartnerId(), 7);
                                        this.faceTowards(partner);
                                        partner.activateFor(actionTime);
                                    }
                                    else if (actionType == 6) {
                                        this.currentState = 7;
                                    }
                                    else {
                                        this.currentState = 2;
                                    }
                                    this.playAnimation(Trooper.animIds[actionType], true, this.animSpeed);
                                }
                            }
                        }
                        // Runs on every state 1 tick, whichever branch was taken.
                        this.updateLane();
                        break;
                    }
                    case 2: {
                        // State 2 moves on when the action wait reaches zero or below.
                        if (this.delays[6] <= 0) {
                            this.finishTask();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Here only a negative hit countdown returns the actor to idle.
                        if (this.delays[7] < 0) {
                            this.idle();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        final Movable target = this.getCurrentTarget();
                        final Movable partner = (Movable)this.world.findByKind(target.getPartnerId(), 7);
                        // A missing or unready partner keeps the actor waiting in state 6.
                        if (partner != null && partner.isReady()) {
                            partner.complete();
                            this.finishTask();
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // The test here is strictly below zero, one step later than state 2's
                        // zero-or-below.
                        if (this.delays[6] < 0) {
                            final Movable target = this.getCurrentTarget();
                            final Movable partner = (Movable)this.world.findByKind(target.getPartnerId(), 7);
                            if (partner != null) {
                                partner.onRefresh();
                                // Moves the refreshed partner to the actor's own position before
                                // the chain continues.
                                partner.placeAt(this.x, this.y, this.z);
                            }
                            this.finishTask();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        this.updateLane();
                        final Battle player = TileMap.player;
                        if (!this.isOffLeash()) {
                            final int distance = distance(this, player);
                            // Keeps walking until it has arrived or comes within half of
                            // minEngageDistance; a failed leash check skips this wait.
                            if (!this.layersStopped && distance >= Trooper.minEngageDistance >> 1) {
                                break;
                            }
                        }
                        this.returnToBase();
                        break;
                    }
                    case 8: {
                        // The focus stays locked for as long as the leash check passes.
                        if (this.isOffLeash()) {
                            this.idle();
                            final Movable focus = (Movable)this.world.findByKind((int)this.data[16], 7);
                            focus.unlock();
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.getChildAt(6);
                        if (!this.layersStopped) {
                            break;
                        }
                        // At most five legs per route; each leg consumes one coordinate pair by
                        // lowering the cursor at path[0] by 2.
                        if (this.legCount < 5) {
                            ++this.legCount;
                            this.path[0] -= 2;
                            if (this.path[0] >= 0) {
                                this.startRoute();
                                break;
                            }
                            this.idle();
                            break;
                        }
                        else {
                            this.legCount = 0;
                            this.idle();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onFrame() {
        // update runs first, so the widgets are anchored at this frame's position.
        this.update();
        final int x = this.x;
        final int y = this.y;
        final int z = this.z;
        final int timerZ = z - UnitActor.offsetZ;
        final Widget effectWidget = (Widget)(this.children == null ? null : this.children[1]);
        final Widget modeWidget = (Widget)(this.children == null ? null : this.children[2]);
        final Widget timerWidget = (Widget)(this.children == null ? null : this.children[0]);
        modeWidget.setAnchor(x, y, z);
        // The timer widget is shifted by offsetX and raised by offsetZ relative to the actor.
        timerWidget.setAnchor(x + UnitActor.offsetX, this.y, timerZ);
        effectWidget.setAnchor(x, y, z);
        this.releaseGauge();
    }

    @Override
    public final void onLayersReady() {
        super.onLayersReady();
        // Only a busy actor that is chasing the player in state 5 checks the tile it reached.
        if (this.isBusy() && 5 == this.currentState) {
            final Movable map = this.getOwner();
            final int tile = map.tileAt(this.x, this.z);
            switch (tile) {
                // Tiles 0 and 23 to 25 are always accepted.
                case 0:
                case 23:
                case 24:
                case 25: {
                    return;
                }
                case 1:
                case 11:
                case 13: {
                    // Tile 1 passes only in lane 0, tile 11 only in lane 10 and tile 13 only in
                    // lane 12.
                    if (this.lane != tile - 1) {
                        break;
                    }
                    return;
                }
                default: {
                    break;
                }
            }
            // A rejected tile sends the actor back to its previous position.
            this.setPosition(this.prevX, this.prevY, this.prevZ);
            final Movable linked;
            if ((linked = (Movable)this.getChildAt(6)) != null) {
                final int fromX = this.prevX;
                final int fromZ = this.prevZ;
                final int targetX = linked.getX();
                final int targetZ = linked.getZ();
                // A path is searched only when the previous position lies inside the half-cell box
                // around the linked target; otherwise the chase ends.
                if (Codec.math.inRange(fromX, targetX - UnitActor.cellHalfWidth, targetX + UnitActor.cellHalfWidth) && Codec.math.inRange(fromZ, targetZ - UnitActor.cellHalfHeight, targetZ + UnitActor.cellHalfHeight)) {
                    // Both box extents use cellHalfWidth times two. path receives the path,
                    // with path[0] acting as the cursor.
                    ((TileMap) this.getOwner()).findPath(fromX, fromZ, targetX, targetZ, targetX - UnitActor.cellHalfWidth, targetZ - UnitActor.cellHalfHeight, UnitActor.cellHalfWidth << 1, UnitActor.cellHalfWidth << 1, this.path);
                    // A cursor of 0 or below means no pair was found, so the actor idles.
                    if (this.path[0] > 0) {
                        // A new route has its five legs again.
                        this.legCount = 0;
                        this.startRoute();
                    }
                    else {
                        this.idle();
                    }
                }
                else {
                    this.idle();
                }
            }
        }
    }

    private void startRoute() {
        this.currentState = 9;
        final Movable map = this.getOwner();
        // Converts the pair at the cursor from map column and row into world coordinates.
        final int targetX = map.columnToX(this.path[this.path[0]]);
        final int targetZ = map.rowToZ(this.path[this.path[0] + 1]);
        this.setHeading(Codec.math.angle(targetX - this.x, targetZ - this.z));
        this.playAnimation(122, true, this.direction4);
        // Moves at the same shifted route speed as the player chase in state 0.
        this.layers[0].startToward(targetX, targetZ, this.getRoute()[4] << 10, true);
    }

    private Movable getCurrentTarget() {
        // Slot 5 is the current target; assignTarget writes it together with link slot 6.
        return (Movable)(this.children == null ? null : this.children[5]);
    }

    private void assignTarget(final Movable link) {
        this.linkTarget(link);
        this.setChildAt((Sprite)link, 5);
    }

    private void finishTask() {
        final Movable target;
        // Without a current target, the state is left unchanged.
        if ((target = this.getCurrentTarget()) == null) {
            return;
        }
        // Reaching a target whose kind equals record slot 11 ends the chain. State 3 has no case
        // in onStart, so the actor stays parked there.
        if (((Sprite)target).getKind() == this.data[11]) {
            TileMap.player.detach(this);
            this.idle();
            this.currentState = 3;
            return;
        }
        // A null next target is ignored by attackTarget, so the actor stays in its current state.
        this.attackTarget(target.nextTarget());
    }

    /**
     * Reports false only when the player is not swimming, is within leashDistance, shares this
     * lane and isBlocked is true at the actor's position.
     */
    private boolean isOffLeash() {
        final Battle player = TileMap.player;
        if (player.swimming) {
            return true;
        }
        if (distance(this, TileMap.player) <= Trooper.leashDistance) {
            if (player.lane == this.lane) {
                return ((Movable)this.world).isBlocked(this.x, this.z);
            }
        }
        return true;
    }

    private void returnToBase() {
        // Does the same work as idle but sets state 0 last, after updateAction.
        this.faceTowards(TileMap.player);
        this.playAnimation(121, true, this.direction4);
        this.updateAction();
        this.currentState = 0;
    }

    private void idle() {
        this.currentState = 0;
        this.faceTowards(TileMap.player);
        this.playAnimation(121, true, this.direction4);
        this.updateAction();
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        switch (this.type) {
            case 55: {
                this.idle();
                // The 3000 wait must run out before state 0 accepts a new order.
                this.delays[6] = 3000;
                // Passing null clears both the target slot 5 and the link slot 6.
                this.assignTarget(null);
                break;
            }
        }
    }

    private void linkTarget(final Movable target) {
        this.setChildAt((Sprite)target, 6);
    }

    private void attackTarget(final Movable target) {
        // A null target leaves the state and animation untouched.
        if (target == null) {
            return;
        }
        this.assignTarget(target);
        final int animIndex = target.getAnimIndex();
        final int speed = target.getSpeed();
        this.faceTowards(target);
        final int targetX = target.getX();
        final int targetZ = target.getZ();
        this.playAnimation(Trooper.animIds[animIndex], true, this.direction4);
        // The target's own speed sets the walk speed, not the route speed.
        this.layers[0].startToward(targetX, targetZ, speed, true);
        this.currentState = 1;
    }

    @Override
    public final void onDataLoaded() {
        // Only type 55 reads the record; any other type just gets its state allocated.
        this.allocState(1);
        switch (this.type) {
            case 55: {
                final short[] record = this.data;
                this.setSprite(1, 3);
                // Data layout: 5 is the animation, 6 the dirty flag, 7 the layer offset, 8
                // collidable, 9 the max energy, 12 the resource id, 13 the status, 14 the lane and
                // 17 the timer.
                this.lane = (byte)record[14];
                this.setLayerOffset(0 + record[7]);
                final int maxEnergy = record[9];
                this.maxEnergy = (short)maxEnergy;
                this.setEnergy(maxEnergy);
                this.status = (byte)record[13];
                if (record[6] == 0) {
                    this.setDirty(false);
                }
                else {
                    this.setDirty(true);
                }
                this.playAnimation(record[5], true, Codec.frameStep);
                if (record[8] == 0) {
                    this.collidable = false;
                }
                else {
                    this.collidable = true;
                }
                // A resource found on an earlier load is kept, so slot 12 is read only while none
                // is set.
                if (this.resource == null) {
                    final int resourceId = record[12];
                    this.resource = Application.instance.getEntity((short)resourceId);
                    if (this.resource != null) {
                        this.delays[8] = Integer.MAX_VALUE;
                    }
                }
                this.setTimerValue2((short)record[17]);
                this.currentState = 0;
                break;
            }
        }
    }

    @Override
    public final void reset() {
        super.reset();
        // The duration of 99 is applied after the base reset, overriding whatever that set.
        this.setDuration(99);
    }

    @Override
    public final int getTargetId() {
        // Returns delays[8], which onPower writes and which a found resource sets to
        // Integer.MAX_VALUE.
        return this.delays[8];
    }

    @Override
    public final void onPower(final int time) {
        this.delays[8] = time;
    }

    @Override
    public final int[] getOffsets() {
        return this.points;
    }

    public final void onKill(final Movable hitter) {
        // Hits on an actor that is not busy are ignored, along with the sound.
        if (!this.isBusy()) {
            return;
        }
        // The hitter's speed limit is subtracted; energy 10 hit with a limit of 4 leaves 6.
        this.setEnergy(this.energy - hitter.getSpeedLimit());
        Codec.instance.playSound(41);
        if (!this.isBusy()) {
            this.handleDeath();
            return;
        }
        // A surviving actor starts the 200 hit countdown that getNext and the dirty flag in
        // onStart read.
        this.delays[7] = 200;
    }

    private void handleDeath() {
        final Movable mission;
        // The player's selection, if any, is told about the loss; status is cleared either way.
        if ((mission = TileMap.player.getSelected()) != null) {
            mission.onUnitLost(this);
        }
        this.status = 0;
    }

    public final boolean canTarget(final Movable other) {
        // Categories 0, 5 and 9 are targetable; every other category is refused.
        switch (other.getCategory()) {
            case 0:
            case 5:
            case 9: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final int getPriority() {
        return 0;
    }

    private void updateLane() {
        final Movable map = this.getOwner();
        final int tile = map.tileAt(this.x, this.z);
        // Outside lane 3, only tile 8 switches the actor into lane 3.
        if (this.lane != 3) {
            if (tile == 8) {
                this.lane = 3;
                this.setLayerOffset(5);
            }
            return;
        }
        // In lane 3, tiles 0, 10 and 12 select lanes 0, 1 and 2; other tiles keep lane 3.
        switch (tile) {
            case 0: {
                this.lane = 0;
                this.setLayerOffset(5);
                break;
            }
            case 10: {
                this.lane = 1;
                this.setLayerOffset(5);
                break;
            }
            case 12: {
                this.lane = 2;
                this.setLayerOffset(5);
                break;
            }
        }
    }

    @Override
    public final void takeDamage(final int amount) {
        super.takeDamage(amount);
        // A hit that leaves the actor not busy forces its energy to -1 and runs the death
        // handling.
        if (!this.isBusy()) {
            this.setEnergy(-1);
            this.handleDeath();
        }
    }

    @Override
    public final int getIndex() {
        return 1;
    }

    @Override
    public final int[] getHitbox() {
        return null;
    }

    @Override
    public final void onLeave() {
        this.setRank(7);
        // Four ints are filled by prepare through applyOffset.
        this.points = new int[4];
        // Delays 6 to 8 are read (attack pause, hit flash, label time).
        this.allocateDelays(9);
        this.clearChildren();
        super.onLeave();
        final TileMap map = (TileMap) this.getOwner();
        final Widget widget;
        (widget = (Widget)map.create(3)).activate();
        this.allocateChildren(9);
        // onUpdate ticks widgets 0 to 2, which bindChildren creates.
        this.bindChildren();
        this.setChildAt((Sprite)widget, 4);
        // Room for the cursor plus 50 column/row pairs filled by findPath.
        this.path = new short[101];
    }

    public final int getMaxLevel() {
        // Returns the same record slot that finishTask compares a target's kind with.
        return this.data[11];
    }

    @Override
    public final void disable() {
        super.disable();
        // Disabling also clears the horizontal flip after the base disable.
        this.setFlipX(false);
    }
}
