/**
 * Drives one Movable toward or along a direction each update, using the World it belonged to when
 * built for the elapsed time.
 */
public final class Walker {
    int key = 0;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    int speed;
    int acceleration = 0;
    private boolean repeat;
    /**
     * Time budget in delta units; MAX_VALUE acts as no limit, and every start call restores it.
     */
    int remaining = Integer.MAX_VALUE;
    private int frames;
    boolean stopped = true;
    Movable target;
    private World clock;
    private int maxLimit = Integer.MAX_VALUE;
    private int minLimit = Integer.MIN_VALUE;
    /**
     * -1 means no motion yet, so update only adjusts speed until a start call sets mode 0 or 1.
     */
    private byte mode = -1;

    public Walker(Movable s) {
        target = s;
        // The world is read once here; a later world change on the target is not seen.
        clock = (World) target.getOwner();
    }

    public final void update() {
        if (stopped) {
            return;
        }

        int elapsed = clock.getDelta();
        remaining -= elapsed;
        // Stops as soon as the budget goes negative; exactly zero still moves for this tick.
        if (remaining < 0) {
            stop();
            return;
        }

        switch(mode){
            case 0:
                Walker n = this;
                int maxDist = n.clock.getDelta();
                // In mode 0, frames counts down by distance moved and, when repeat is set, ends
                // the walk once it drops below zero.
                int step = Codec.math.mul(n.speed, maxDist);
                n.applyOffset(step);

                if(n.repeat) {
                    n.frames -= step;
                    if(n.frames < 0) {
                        n.stop();
                    }
                }
                break;
            case 1:
                n = this;
                maxDist = n.clock.getDelta();
                n.applyOffset(Codec.math.mul(n.speed, maxDist));
                break;

            default:

        }

        // Acceleration is applied after the move, so a speed change takes effect from the next
        // update.
        speed += Codec.math.mul(acceleration, elapsed);
        speed = Codec.math.clamp(speed, minLimit, maxLimit);

    }

    private void applyOffset(int dist) {
        int deltaX = Codec.math.mul(offsetX, dist);
        int deltaY = Codec.math.mul(offsetY, dist);
        int deltaZ = Codec.math.mul(offsetZ, dist);
        int nx = target.getX2() + deltaX;
        int ny = target.getY2() + deltaY;
        int nz = target.getZ() + deltaZ;
        target.setPosition(nx, ny, nz);
    }

    /**
     * dx and dy are absolute targets turned into offsets from the current X and Z; dy is treated
     * as a Z coordinate. Zero speed stops at once.
     */
    public final void startTimed(int dx, int dy, int speed, boolean isRepeat) {
        if (speed == 0) {
            stop();
            return;
        }

        // A target at the current position starts no walk, so the walker is stopped first.
        stopped = true;
        startAtXZ(dx - target.getX2(), dy - target.getZ(), speed);
        // Set after startAtXZ, which sets mode 1, so this overrides it; if that call returned
        // early, mode 0 still applies with the walker stopped.
        mode = 0;
        repeat = isRepeat;
    }

    public final void startAt(int x, int y, int z, int speed) {
        // Written first so an invalid cell still leaves frames holding the looked-up value, not a
        // stale one.
        frames = -1;

        int realX = x;
        int realY = y;
        int realZ = z;
        int n = Codec.math.length3(realX, realY, realZ);

        frames = n;
        if (Codec.math.isZero(n)) {
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;
        // Scaled by 1024 so the three shifts by 10 keep fractional precision before dropping it.
        int scale = Codec.math.div(Codec.unitSize << 10, frames);
        realX = Codec.math.mul(realX, scale) >> 10;
        realY = Codec.math.mul(realY, scale) >> 10;
        realZ = Codec.math.mul(realZ, scale) >> 10;

        offsetX = realX;
        offsetY = realY;
        offsetZ = realZ;
        key = Codec.math.angle(offsetX, offsetZ);
        remaining = Integer.MAX_VALUE;
    }

    public final void startAtXZ(int x, int y, int speed) {
        frames = -1;

        int n = Codec.math.distance(x, y);
        frames = n;
        if (Codec.math.isZero(n)) {
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;
        int scale = Codec.math.div(Codec.unitSize << 10, frames);
        int i = Codec.math.mul(x, scale) >> 10;
        int j = Codec.math.mul(y, scale) >> 10;

        offsetX = i;
        // Motion from this path stays in the X/Z plane.
        offsetY = 0;
        offsetZ = j;
        key = Codec.math.angle(offsetX, offsetZ);
        remaining = Integer.MAX_VALUE;
    }

    public final void startAtIndex(int index, int speed) {
        frames = -1;

        int getX = Codec.math.cosOf(index);
        int getY = Codec.math.sinOf(index);
        int n = Codec.math.distance(getX,getY);

        frames = n;
        if (Codec.math.isZero(n)){
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;

        // Unlike the coordinate paths, no 1024 scaling is used, so offsets keep interpolate's raw
        // result.
        int scale = Codec.math.div(Codec.unitSize, frames);
        int x = Codec.math.mul(getX, scale);
        int y = Codec.math.mul(getY, scale);
        offsetX = x;
        offsetY = 0;
        offsetZ = y;
        this.key = index;
        remaining = Integer.MAX_VALUE;
    }

    public final void setLimits(int minSpeed, int maxSpeed) {
        minLimit = minSpeed;
        maxLimit = maxSpeed;
    }

    public final void moveDirection(int direction, int speed) {

        // A zero speed is still allowed while acceleration is non-zero, since update can build
        // speed up.
        if (speed == 0 && acceleration == 0) {
            stop();
            return;
        }

        int dx = 0;
        int dz = 0;


        switch(direction){
            case 0:
                dx = Codec.unitSize;
                dz = 0;
                break;
            case 1:
                // Diagonals use half a tile on each axis rather than unitSize.
                dx = Codec.tileSize >> 1;
                dz = Codec.tileSize >> 1;
                break;
            case 2:
                dx = 0;
                dz = Codec.unitSize;
                break;
            case 3:
                dx = -Codec.tileSize >> 1;
                dz = Codec.tileSize >> 1;
                break;
            case 4:
                dx = -Codec.unitSize;
                dz = 0;
                break;
            case 5:
                dx = -Codec.tileSize >> 1;
                dz = -Codec.tileSize >> 1;
                break;
            case 6:
                dx = 0;
                dz = -Codec.unitSize;
                break;
            case 7:
                dx = Codec.tileSize >> 1;
                dz = -Codec.tileSize >> 1;
                break;
            default:
                // An unknown direction stops, then falls through to startAt with a zero offset.
                stop();

        }
        startAt(dx, 0, dz, speed);
        // Replaces the key that startAt packed from the offsets.
        key = Codec.math.octantAngle(direction);
    }

    public final void stop() {
        stopped = true;
        speed = 0;
        acceleration = 0;
    }

    public final int getCell() {
        return Codec.math.octant(key);
    }
}
