/**
 * A map object whose behaviour is chosen by its numeric type, read from the short record in data.
 * onDataLoaded turns that record into a box in points, stored as left, top, right and bottom, with
 * record lengths shifted left by 10. It also sets enabled, pathState, kind or level, then centres
 * the unit on the box. finalizeSetup files the unit into a world list chosen by its type. onStart
 * and onRefresh then run per-type logic: triggers that fire when a watched entity enters the box,
 * spawners that build twelve-short records with a shared id counter, and a two-phase attack cycle
 * for type 79 timed by delays[0]. expandPath walks linked type-59 units up to four deep and hands
 * each path no dearer than the owner's stored cost to the owner.
 */
public final class UnitSprite
    extends Unit
   
{

/**
 * Allocated only by type 26, as four x/z corner pairs. isInside passes it to lookupIndex when
 * pathState is 0.
 */
private int[] rangeBounds;

/**
 * 1 by default, 0 when a type's record flag is positive, and -1 for type 59. reset recentres only
 * when it is 1, and isInside adds the rangeBounds test only when it is 0.
 */
private int pathState;

/**
 * For type 7, 0 until onRefresh reports the touch to the player, then 1 until release. Type 79
 * alternates 2 (waiting out delays[0]) and 3 (waiting for the animation to go idle).
 */
private byte phase;

/**
 * Shared by every instance. Each record spawned by types 66 and 76 takes 30000 plus this value and
 * then increments it.
 */
private static int idCounter;

/**
 * A type-52 unit does not fire while the player is farther than this.
 */
public static int distanceLimit;
/** Set once a type-79 unit has loaded. */
private boolean initialized;
/** Path cost of a pair of items with no route yet (TileMap keeps a route only when cheaper). */
public static int unreachableCost = Integer.MAX_VALUE;


public UnitSprite(World host)
{
    // pathState starts at 1, so reset can recentre a unit that never loaded data.
    super(host);

    pathState = 1;
    phase = 0;

} // end of UnitSprite(...)

public final void dispose()
{
    // Calls the parent's release directly, so the type-7 touch cleanup in this class's release
    // does not run here.
    super.release();
    rangeBounds = null;
} // end of dispose(...)

public final void onUpdate()
{
    // Type 79 pins its base bounds to its own x, a zero y and the camera viewport size before the
    // common refresh.
    if (type == 79)
    {
        setBaseBounds(getX(), 0, Camera.viewportWidth, Camera.viewportHeight);
    }
    refreshState();
} // end of onUpdate(...)

public final void prepare()
{
    if (type == 79)
    {
        int[] data = points;
        // Only type 79 offsets its points by the current x and z.
        applyOffset(data, x, z);
    }
} // end of prepare(...)

public final void onDataLoaded()
{
    // Reset here so that types which never set pathState are back at 1 after a reload.
    pathState = 1;
    switch (type)
    {
        case 3:
        {
            pathState = 1;
            int x = this.x;
            int z = this.z;

            final short[] data = super.data;
            points[0] = x;
            points[1] = z;
            // Record sizes are in whole tiles. For example, data[5] = 3 gives a right edge at x +
            // 3072.
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            enabled = true;
            break;
        } // end of case 3

        case 4:
        {
            final short[] data = super.data;
            // A positive data[9] gives pathState 0, which makes isInside also consult rangeBounds.
            pathState = (data[9] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            // Enabled only when data[11] is exactly 1. kind comes from data[12], truncated to a
            // byte.
            enabled = (data[11] == 1)
                ? true : false;
            kind = (byte)data[12];
            break;
        } // end of case 4

        case 7:
        {
            final short[] data = super.data;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);
            break;
        } // end of case 7

        case 26:
        {
            // Type 26 reads four corners from data[5..12], pairing data[5 + 2i] with data[6 + 2i],
            // and keeps the box around them.
            rangeBounds = new int[8];

            final short[] data = super.data;

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (int i = 0; i < 4; i++)
            {
                rangeBounds[i << 1]
                    = data[5 + (i << 1)] << 10;

                rangeBounds[(i << 1) + 1]
                    = data[5 + (i << 1) + 1] << 10;

                if (rangeBounds[i << 1] < minX)
                {
                    minX = rangeBounds[i << 1];
                } // end if

                if (rangeBounds[i << 1] > maxX)
                {
                    maxX = rangeBounds[i << 1];
                } // end if

                if (rangeBounds[(i << 1) + 1] < minZ)
                {
                    minZ = rangeBounds[(i << 1) + 1];
                } // end if

                if (rangeBounds[(i << 1) + 1] > maxZ)
                {
                    maxZ = rangeBounds[(i << 1) + 1];
                } // end if
            } // end for

            // The box is widened by one on every side around the extremes. For example, corner x
            // values 2048 and 5120 give left 2047 and right 5121.
            points[0] = minX - 1;
            points[1] = minZ - 1;
            points[2] = maxX + 1;
            points[3] = maxZ + 1;
            break;
        } // end of case 26

        case 29:
        {
            final short[] data = super.data;

            pathState = (data[7] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;

            // Type 29 insets its box by half the camera view on each side, so points hold the
            // range allowed for the camera centre. With x = 0, data[5] = 10 and a view width of
            // 2048, that range runs from 1024 to 9216.
            Movable cam = getOwner().getCamera();

            points[0] = x + (cam.getViewWidth() >> 1);
            points[1] = z + (cam.getViewHeight() >> 1);
            points[2] = x + (data[5] << 10)
                - (cam.getViewWidth() >> 1);
            points[3] = z + (data[6] << 10)
                - (cam.getViewHeight() >> 1);
            enabled = true;
            break;
        } // end of case 29

        case 52:
            // Uses the shared offsetX and offsetY as half-extents around the unit's position.
            points[0] = x - offsetX;
            points[1] = z - offsetY;
            points[2] = x + offsetX;
            points[3] = z + offsetY;
            enabled = true;
            kind = (byte)data[6];
            break;

        case 42:
        {
            final short[] data = super.data;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            enabled = true;
            break;
        } // end of case 42

        case 51:
        {
            final short[] data = super.data;

            pathState = (data[8] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[6] << 10);
            points[3] = z + (data[7] << 10);

            // In this type the enable flag is data[5], so width and height move to data[6] and
            // data[7].
            enabled = data[5] == 1;
            break;
        } // end of case 51

        case 53:
        {
            final short[] data = super.data;

            pathState = (data[8] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            kind = (byte)data[9];
            enabled = data[10] == 1;
            break;
        } // end of case 53

        case 54:
        {
            final short[] data = super.data;

            pathState = (data[9] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;
            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            enabled = true;
            break;
        } // end of case 54
        case 56:
        {
            final short[] data = super.data;

            pathState = (data[11] > 0)
                ? 0 : 1;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            enabled = data[7] == 1;
            // The flag is passed on as well as stored.
            setEnabled(enabled);
            break;
        } // end of case 56

        case 59:
            // pathState -1 keeps reset from recentring this unit. It is inserted under the number
            // 17, the same number expandPath passes to findByKind.
            pathState = -1;
            world.insertSprite(this, 17);
            break;

        case 60:
        {
            // A zero-size box at the unit's own position.
            points[0] = x;
            points[1] = z;
            points[2] = x;
            points[3] = z;
            break;
        } // end of case 60

        case 66:
        {
            int x = this.x;
            int z = this.z;

            // Types 66 and 76 use the shared lineWidthX and lineWidthY half-extents.
            points[0] = x - lineWidthX;
            points[1] = z - lineWidthY;
            points[2] = x + lineWidthX;
            points[3] = z + lineWidthY;

            enabled = data[5] == 1;
            break;
        } // end of case 66

        case 71:
        {
            pathState = 1;

            final short[] data = super.data;

            int x = this.x;
            int z = this.z;

            points[0] = x;
            points[1] = z;
            points[2] = x + (data[5] << 10);
            points[3] = z + (data[6] << 10);

            kind = (byte)data[7];
            // level is kept only in its low byte.
            level = (byte)data[8];
            break;
        } // end of case 71

        case 76:
        {
            int x = this.x;
            int z = this.z;

            points[0] = x - lineWidthX;
            points[1] = z - lineWidthY;
            points[2] = x + lineWidthX;
            points[3] = z + lineWidthY;
            
            enabled = data[5] == 1;
            break;
        } // end of case 76

        case 79:
        {
            int x = this.x;
            int z = this.z;

            // Type 79 starts in phase 2 with kind 0 and is marked dirty, so the first onStart
            // counts down delays[0].
            setSprite(2, 38);
            points[0] = x - offsetX;
            points[1] = z - offsetY;
            points[2] = x + offsetX;
            points[3] = z + offsetY;

            phase = 2;
            enabled = true;

            setDirty(true);

            kind = 0;
            initialized = true;
            break;
        } // end of case 79
    }

    // -19870226 marks bounds that are not set
    if (points != null
        && points[0] != Geometry.EMPTY)
    {
        // Centres on the box midpoint with y at 0. For example, a box from 1000 to 3000 gives x =
        // 2000.
        setPosition((points[0] + points[2]) >> 1, 0,
            (points[1] + points[3]) >> 1);
    }

} // end of onDataLoaded(...)

/**
 * Truncated to a byte, so 300 is stored as 44.
 */
public final void setLevel(int v)
{
    level = (byte)v;
} // end of setLevel(...)

public final int getStoredLevel()
{
    return level;
} // end of getStoredLevel(...)

/**
 * Returns the same enabled flag as isEnabled and hasBounds.
 */
public final boolean isBusy()
{
    return enabled;
} // end of isBusy(...)

public final void onRefresh()
{
    super.onRefresh();

    switch (type)
    {
        case 4:
            // Advances type 4's state in data[7] from 2 to 3 and from 0 to 1. onStart skips states
            // 0 and 2, so this refresh arms the trigger.
            if (data[7] == 2)
            {
                data[7] = 3;
                break;
            } // end if

            if (data[7] == 0)
            {
                data[7] = 1;
            } // end if

            break;

        case 7:
            // The player is told only on the first refresh. Phase 1 blocks repeats until release
            // resets it.
            if (phase == 0)
            {
                phase = 1;

                Battle player = TileMap.player;
                player.onTouch(this);
            } // end if

            break;

        // Forces phase 2 with a zero delay, so the next onStart begins the attack animation at
        // once.
        case 79:
            phase = 2;
            delays[0] = 0;
            break;
    } // end of switch

} // end of onRefresh(...)

public final void release()
{
    super.release();

    switch (type)
    {
        case 7:
            // Clears the player's touch only when this unit is the touched one, so another
            // trigger's touch is left alone.
            if (TileMap.player.getTouched() == this)
            {
                TileMap.player.onTouch(null);
                phase = 0;
            } // end if

            break;
    } // end of switch
} // end of release(...)

protected final void onStart()
{
    super.onStart();

    switch (type)
    {
        case 3:
        {
            // data[10] picks the watched entity: zero or less means the player, otherwise the
            // kind-7 entity with that id.
            int id = data[10];
            Movable other = (id <= 0)
                ? TileMap.player
                : (Movable)world.findByKind(
                    id, 7);

            if (other != null && overlaps(other))
            {
                Codec.instance.stopSounds();

                short[] data = super.data;
                int linkedId = data[8];
                // When the watched entity stands in the box, the entity named by data[8] is
                // refreshed and this unit releases itself, so the trigger fires once.
                Movable linked = (Movable)world
                    .findByKind(linkedId, 7);

                // linked is used without a null check, so data[8] has to name an existing entity or
                // this throws.
                linked.onRefresh();
                release();
            } // end if

            break;
        }

        case 4:
        {
            final short[] data = super.data;
            // States 0 and 2 are dormant until onRefresh moves them to 1 or 3.
            if (data[7] == 0
                || data[7] == 2)
            {
                break;
            } // end if

            int ownerId = data[10];
            Movable owner = (ownerId <= 0)
                ? TileMap.player
                : (Movable)world.findByKind(
                    ownerId, 7);

            if (owner != null)
            {
                Movable board = getOwner();
                int eventId = data[8];
                if (overlaps(owner))
                {
                    Codec.instance.stopSounds();

                    // The selection replaces the watched entity. A positive data[8] sends command
                    // 601 to the screen; otherwise any selected unit is released.
                    owner = TileMap.player.getSelected();
                    if (eventId > 0)
                    {
                        board.getScreen().handleCommand(
                            601, eventId);
                    }
                    else if (owner != null)
                    {
                        owner.releaseUnit();
                    } // end if

                    // State 3 releases after firing, while state 1 stays and fires again on later
                    // overlaps.
                    if (data[7] == 3)
                    {
                        release();
                    } // end if
                } // end if
            } // end if

            break;
        } // end of case 4

        case 52:
        {
            if (Codec.debugDraw)
            {
                // Draws the box only while the debug flag is on.
                drawOutline(points, 0x00FFFFFF);
            } // end if

            Movable board = (Movable)getOwner();
            // Walks the owner's list 11, stepping by nextLink or, when links exist, by links[2 *
            // linkSlots[11] + 1]. For example, slot 3 reads links[7].
            Sprite sprite = ((TileMap)getOwner())
                .getHead(11);

            boolean contains = false;

            while (sprite != null)
            {
                // Any type 58 or 12 sprite whose box holds this position blocks firing.
                if ((sprite.type == 58
                    || sprite.type == 12)
                    && Codec.pointInBounds(x, z,
                        ((Movable)sprite).getPoints()))
                {
                    contains = true;
                    break;
                }

                if (sprite.links == null)
                {
                    sprite = sprite.nextLink;
                }
                else
                {
                    sprite = sprite.links[
                        (sprite.linkSlots[11] << 1) + 1];
                } // end else

            }

            if (!contains)
            {
                Battle player = TileMap.player;
                // A driving player whose hitbox covers this point also blocks firing.
                if (player.isDriving())
                {
                    contains = Codec.pointInBounds(
                        x, z, player.getHitbox());
                } // end if
            } // end if

            // Fires only when unblocked, with its own delay run out and the owner's cooldown over.
            if (!contains && delays[0] <= 0
                    && board.isCooldownOver())
            {
                Battle player = TileMap.player;
                player.getSelected();
                if (Application.instance.isPaused() || player.isBroken())
                {
                    // A paused game or a broken player ends onStart entirely, not just this case.
                    return;
                }

                // Only shoots at a player of the same kind.
                if (kind == player.kind)
                {
                    // only fire if it will reach
                    int dist = Codec.math.distance(
                        player.x - x, player.z - z);

                    if (dist > distanceLimit)
                    {
                        break;
                    } // end if

                    // A negative step angle means there is no shot.
                    final int angle = board.updateStep();
                    if (angle < 0)
                    {
                        break;
                    } // end if

                    // A 2000 cooldown is set before spawning. The last spawn argument comes from
                    // lookupTable for the same angle.
                    delays[0]
                        = 2000;

                    board.spawnAt(angle, x, z,
                        kind, lookupTable(angle));
                } // end if
            } // end if

            break;
        } // end of case 52

        case 56:
            break;

        case 66:
        {
            // Spawns again each time the data[6] delay runs out.
            if (delays[0] <= 0)
            {
                delays[0]
                    = data[6];

                final short[] record = new short[12];
                record[0] = 65;
                record[1] = (short)(30000 + idCounter++);
                int x = this.x;
                int z = this.z;
                // Converts back to whole tiles with rounding. For example, x = 5632 gives (5632 +
                // 512) >> 10 = 6.
                record[2] = (short)(x + 512 >> 10);
                record[3] = (short)(z + 512 >> 10);
                record[4] = 7;
                record[5] = 1;
                record[6] = 1;
                record[7] = 1;
                record[8] = 5;
                record[9] = 0;
                record[10] = GameUnit.spawnParams[0];
                record[11] = GameUnit.spawnParams[1];

                // If the pool has no free unit, the record is dropped but the delay still
                // restarts.
                Movable unit = ((Movable)world).acquire();
                if (unit != null)
                {
                    unit.sendData(record);
                } // end if
            } // end if

            break;
        } // end of case 66

        case 76:
            // Unlike type 66, this also waits for isIdle before spawning.
            if (delays[0] <= 0
                    && isIdle())
            {
                delays[0]
                    = data[6];

                short[] data = super.data;
    
                final short[] record = new short[12];
                record[0] = 75;
                record[1] = (short)(30000 + idCounter++);
                int x = this.x;
                int z = this.z;
                record[2] = (short)(x + 512 >> 10);
                record[3] = (short)(z + 512 >> 10);
                record[4] = 7;
                record[5] = 0;
                record[6] = 5;
                record[7] = GameUnit.spawnParams[1];
                // data[7..9] are copied unchanged into the record's last three fields.
                record[8] = data[7];
                record[9] = data[8];
                record[10] = data[9];

                Movable unit = ((Movable)world).acquire();
                if (unit != null)
                {
                    unit.sendCommand(record);
                } // end if
            } // end if

            break;

        case 79:
            switch (phase)
            {
                case 2:
                    // Phase 2 waits out delays[0], then starts the animation named by data[5] and
                    // moves to phase 3.
                    if (delays[0] <= 0)
                    {
                        phase = 3;
                        playAnimation(data[5], false,
                            Codec.frameStep);

                        delays[0]
                            = data[7];
                    } // end if
                    break;

                case 3:
                    // Phase 3 waits for the animation to finish, restarts the delay from data[7],
                    // acts, plays data[8] and returns to phase 2.
                    if (isIdle())
                    {
                        delays[0]
                            = data[7];

                        Movable map = TileMap.instance;
                        int angle = map.updateStep();

                        int random = Codec.math.random(0, 100);
                        // A shot is spawned only when a step angle exists and the roll in 0 to 100
                        // is below data[6]; otherwise a unit from the pool, if one is free, is
                        // placed at this position.
                        if (angle >= 0 && random < data[6])
                        {
                            map.spawnAt(angle, x, z, kind,
                                lookupTable(angle));
                        }
                        else
                        {
                            // A free pool unit is placed here with this kind, aim time 5 and local
                            // state 2.
                            final Movable unit = map.acquire();
                            if (unit != null)
                            {
                                unit.setKind(kind);
                                unit.setAimTime(5);
                                unit.setPosition(x, y, z);
                                unit.setLocalState(2);
                            } // end if
                        } // end else
                        playAnimation(data[8], true,
                            Codec.frameStep);

                        phase = 2;
                    } // end if

                    break;
            } // end of switch

            break;
    } // end of switch

} // end of onStart(...)

public final void reset()
{
    super.reset();

    // Recentres only unflagged units with pathState 1 and set bounds.
    if (!isFlagged()
        && pathState == 1
        && points[0] != Geometry.EMPTY)
    {
        setPosition(
            (points[0] + points[2]) >> 1, 0,
            (points[1] + points[3]) >> 1);
    } // end if

} // end of reset(...)

public final void onRemove()
{
    if (isFlagged())
    {
        // Each call widens the box again by padX and padY per side, so repeated calls add up.
        points[0] -= padX;
        points[1] -= padY;
        points[2] += padX;
        points[3] += padY;
    } // end if
} // end of onRemove(...)

public final boolean isAlive()
{
    // True only while both this unit and the player are active.
    return active
        && TileMap.player.active;
} // end of isAlive(...)

private int lookupTable(int frame)
{
    final short[] record = super.data;
    // Only type 52 reads the table, with the angle choosing the row and data[5] the column. For
    // example, angle 1 and data[5] = 2 give frameSeqB[2] = 21. The angle must be 0 to 8 on a
    // non-null row, and data[5] must be 0 to 6.
    switch (type)
    {
        case 52:
            return lookup[frame][record[5]];

        default:
            return 0;
    } // end of switch

} // end of lookupTable(...)

public final void moveTo(int x, int z)
{
    // Type 79 and units with unset bounds move through the parent only.
    if (type == 79
        || points[0] == Geometry.EMPTY)
    {
        super.moveTo(x, z);
        return;
    } // end if

    // The shift is measured from the box's middle (getCenterX gives its corner), and the whole
    // box is moved by it before the parent recentres on the new midpoint.
    final int dx = x - ((points[0] + points[2]) >> 1);
    final int dz = z - ((points[1] + points[3]) >> 1);
    // The whole box shifts by the same offset. For example, a box from 0 to 2000 moved to x = 3000
    // has dx = 2000 and becomes 2000 to 4000.
    points[0] += dx;
    points[1] += dz;
    points[2] += dx;
    points[3] += dz;

    super.moveTo(
        (points[0] + points[2]) >> 1,
        (points[1] + points[3]) >> 1);
} // end of moveTo(...)

public final int getCenterX()
{
    // For any type but 79 this is the box's left edge.
    return (type == 79)
        ? super.getCenterX() : points[0];
}

public final int getCenterY()
{
    return (type == 79)
        ? super.getCenterY() : points[1];
}

/**
 * Zero until type 71 loads data[8] or setLevel runs. onLeave sets it to 1.
 */
private byte level = 0;
public final void getBounds(int[] bounds)
{
    // Flagged units copy their full box. Boxes larger than maxSize report only the Geometry.EMPTY
    // marker in bounds[0]. All others report a zero-size box at the midpoint, so points (0, 0,
    // 1000, 400) give (500, 200, 500, 200).
    if (isFlagged())
    {
        System.arraycopy(points, 0, bounds,
            0, points.length);
    }
    else if (points[2] - points[0] > maxSize
        || points[3] - points[1] > maxSize)
    {
        bounds[0] = Geometry.EMPTY;
    }
    else
    {
        bounds[0] = (points[0] + points[2]) >> 1;
        bounds[1] = (points[1] + points[3]) >> 1;
        bounds[2] = (points[0] + points[2]) >> 1;
        bounds[3] = (points[1] + points[3]) >> 1;
    } // end else

} // end of getBounds(...)

/**
 * -1 until setDirection runs. initPathMask starts from this value.
 */
private byte direction = -1;

/**
 * Added per side by onRemove for flagged units.
 */
public static int padX;
public static int padY;

public static int padEndX;

/**
 * The largest width or height for which getBounds still reports a midpoint.
 */
public static int maxSize;

public static int offsetX;
public static int offsetY;

public static int lineWidthX;
public static int lineWidthY;

/**
 * These sequences form the rows of lookup. The chosen entry goes to spawnAt as its last argument.
 */
private static int[] frameSeqA = {
    12, 13, 14, 17, 15, 16, 12 };

private static int[] frameSeqB = {
    25, 16, 21, 22, 19, 20, 23 };

private static int[] frameSeqC = {
    16, 12, 8, 9, 10, 11, 12 };

private static int[]
    constSeqA = new int[]{ 18, 18, 18, 18, 18, 18, 18 };

private static int[]
    constSeqB = new int[]{ 22, 22, 22, 22, 22, 22, 22 };

// rows are picked by angle, columns by data[5]
private static int[][] lookup = {
    frameSeqA, frameSeqB, frameSeqC,
    frameSeqB, null, frameSeqB,
    constSeqA, null, constSeqB
};

/**
 * Kept only in its low byte.
 */
public final void setDirection(int v)
{
    direction = (byte)v;
} // end of setDirection(...)

public final void initPathMask()
{
    Movable board = getOwner();
    // One slot per owner cell, all -1 at first. The prefix holds the directions along the current
    // path.
    byte[] mask = new byte[board.getCellCount()];
    for (int i = 0; i < mask.length; i++)
    {
        mask[i] = -1;
    } // end for

    int start = direction;
    // Starts at depth 0 with zero cost.
    expandPath(start, mask, 0, 0);
} // end of initPathMask(...)

private void expandPath(
    int current,
    byte[] mask,
    int length,
    int cost)
{
    // At most four entries, indices 0 to 3, are recorded before recursion stops.
    if (length > 3)
    {
        return;
    } // end if

    // Returns when current matches an earlier recorded entry read as unsigned, which ends loops.
    for (int i = 0; i < length; i++)
    {
        if (mask[i] != -1
            && current == (mask[i] & 0x00FF))
        {
            return;
        } // end if
    } // end for

    Movable board = (Movable)getOwner();
    Movable cell = board.getCell(current);
    // Records this cell's direction at the current depth, so mask[0] names where the path starts.
    mask[length] = (byte)cell.getDirection();

    int start = mask[0] & 0x00FF;

    ++length;
    // Each step adds the distance from this unit's own x and z to the cell's last position.
    int linkCost = Codec.math.distance(
        x - cell.getLastX(), z - cell.getLastY());
    cost += linkCost;

    // Only a path no dearer than the owner's stored cost is kept and extended. It is stored from a
    // copy of the prefix, because deeper calls overwrite mask.
    if (cost <= ((Movable)board)
            .getCost(start, cell.getDirection()))
    {
        byte[] maskExact = new byte[length];
        System.arraycopy(mask, 0, maskExact, 0, length);

        board.setPath(start, current,
            cost, maskExact);

        // Follows up to four neighbour ids from params 0 to 3, and only into units of type 59.
        for (int i = 0; i < 4; i++)
        {
            int id = cell.getParamAt(i);
            Sprite sprite = world
                .findByKind(id, 17);

            if (sprite != null
                && sprite.type == 59)
            {
                expandPath(((Movable)sprite).getDirection(),
                    mask, length, cost);
            } // end if
        } // end for
    } // end if

} // end of expandPath(...)

public final int getDirection()
{
    return direction;
} // end of getDirection(...)

public final void onExit()
{
    super.onExit();
} // end of onExit(...)

public final void finalizeSetup()
{
    World owner = world;
    // Types not listed are never inserted. Type 71 joins two lists, 25 and 0.
    switch (type)
    {
        case 3:
        case 4:
        case 7:
        case 52:
        case 56:
        case 66:
        case 76:
            owner.insertSprite(this, 16);
            return;

        case 29:
            owner.insertSprite(this, 6);
            return;

        case 51:
            owner.insertSprite(this, 13);
            return;

        case 53:
            owner.insertSprite(this, 14);
            return;
 
        case 54:
            owner.insertSprite(this, 15);
            return;

        case 71:
            owner.insertSprite(this, 25);
            owner.insertSprite(this, 0);
            break;

        case 79:
            owner.insertSprite(this, 0);
            return;
    }

} // end of finalizeSetup(...)

public final boolean isMovable()
{
    // Only type 71 counts as movable.
    return type == 71;
} // end of isMovable(...)

public final int[] getSpan()
{
    return points;
}

public final void clampFocus(
    Movable camera, int[] bounds)
{
    // bounds[0] is x and bounds[2] is z. Type 7 keeps half a camera view inside the box, so x from
    // 0 to 10000 with a view width of 2000 clamps to 1000 to 9000.
    if (type == 7)
    {
        int padX = camera.getViewWidth() >> 1;
        int padY = camera.getViewHeight() >> 1;
        bounds[0] = Codec.math
            .clamp(bounds[0], points[0] + padX, points[2] - padX);

        bounds[2] = Codec.math
            .clamp(bounds[2], points[1] + padY, points[3] - padY);
    }
    else
    {
        bounds[0] = Codec.math.clamp(
            bounds[0], points[0], points[2]);
        bounds[2] = Codec.math.clamp(
            bounds[2], points[1], points[3]);
    } // end if

} // end of clampFocus(...)

public final boolean isInside(int[] bounds)
{
    int x = bounds[0];
    int z = bounds[2];

    // A disabled unit contains nothing.
    if (!enabled)
    {
        return false;
    } // end if

    if (pathState == 0)
    {
        // With pathState 0 the point must be inside the box and lookupIndex must return -1 against
        // rangeBounds.
        if (Codec.pointInBounds(x, z, points)
            && Codec.math.lookupIndex(
                x, z, rangeBounds) == -1)
        {
            return true;
        } // end if

        return false;
    } // end if

    return Codec.pointInBounds(x, z, points);
} // end of isInside(...)

public final boolean isReady()
{
    boolean valid = true;
    switch (type)
    {
        case 7:
            // Type 7 reports false; every other type reports true.
            valid = false;
    }

    return valid;
} // end of isReady(...)

public final boolean overlaps(Movable m)
{
    // Tests the other entity's last position, not its current one.
    return Codec.pointInBounds(m.getLastX(),
        m.getLastY(), points);
} // end of overlaps(...)

public static int infinity = Integer.MAX_VALUE;
public final Movable getLinkedUnit()
{
    // data[5] is taken as the id of a kind-7 entity.
    return (Movable)world
        .findByKind(data[5], 7);
} // end of getLinkedUnit(...)

public final int getTargetId()
{
    return data[10];
}

public final int getRange()
{
    // Converts tiles to position units, so 4 becomes 4096.
    return data[6] << 10;
}

public final void setArea(
    int x, int y, int width, int height)
{
    // Turns this unit into type 42 and places it at the box's corner, not its centre. points must
    // already exist, as onLeave creates them.
    type = 42;
    setPosition(x, 0, y);
    points[0] = x;
    points[1] = y;
    points[2] = x + width;
    points[3] = y + height;
    enabled = true;
} // end of setArea(...)

public final int getKind()
{
    // Returns the same field, data[7], as getRole.
    return data[7];
} // end of getKind(...)

public final int getDialogId()
{
    return data[8];
} // end of getDialogId(...)

public final int getDialogType()
{
    return data[9];
}

public final int[] getBox()
{
    return points;
}

public final int getRole()
{
    return data[7];
} // end of getRole(...)

public final boolean isEnabled()
{
    return enabled;
}

/** A cell joins TileMap's area tree only once setArea has given it a box. */
public final boolean hasBounds()
{
    return enabled;
}

public final int[] getCorners()
{
    return points;
} // end of getCorners(...)

public final int getStatus()
{
    return pathState;
} // end of getStatus(...)

public final int getParamAt(int index)
{
    // Index 0 reads data[5]. expandPath reads indices 0 to 3.
    return data[index + 5];
} // end of getParamAt(...)

public final void onLeave()
{
    // A fresh all-zero box, level 1 and one delay slot are set up before the parent's onLeave.
    points = new int[4];
    setLevel(1);
    // Delay 0 is the cooldown.
    allocateDelays(1);
    super.onLeave();
} // end of onLeave(...)

} // end of UnitSprite
