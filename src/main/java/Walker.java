/**
 * Drives one Movable toward or along a direction each update, using the World it belonged to when
 * built for the elapsed time.
 */
public final class Walker {
    int heading = 0;
    private int dirX;
    private int dirY;
    private int dirZ;
    int speed;
    int acceleration = 0;
    private boolean stopAtEnd;
    /**
     * Time budget in delta units; MAX_VALUE acts as no limit, and every start call restores it.
     */
    int remaining = Integer.MAX_VALUE;
    private int distanceLeft;
    boolean stopped = true;
    Movable target;
    private World clock;
    private int maxSpeed = Integer.MAX_VALUE;
    private int minSpeed = Integer.MIN_VALUE;
    /**
     * -1 means no motion yet, so update only adjusts speed until a start call sets mode 0 or 1.
     */
    private byte mode = -1;

    public Walker(Movable mover) {
        target = mover;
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
                int delta = clock.getDelta();
                // In mode 0, distanceLeft counts down by distance moved and, when stopAtEnd is set, ends
                // the walk once it drops below zero.
                int step = Codec.math.mul(speed, delta);
                advance(step);

                if(stopAtEnd) {
                    distanceLeft -= step;
                    if(distanceLeft < 0) {
                        stop();
                    }
                }
                break;
            case 1:
                delta = clock.getDelta();
                advance(Codec.math.mul(speed, delta));
                break;

            default:

        }

        // Acceleration is applied after the move, so a speed change takes effect from the next
        // update.
        speed += Codec.math.mul(acceleration, elapsed);
        speed = Codec.math.clamp(speed, minSpeed, maxSpeed);

    }

    private void advance(int dist) {
        int deltaX = Codec.math.mul(dirX, dist);
        int deltaY = Codec.math.mul(dirY, dist);
        int deltaZ = Codec.math.mul(dirZ, dist);
        int nx = target.getPositionX() + deltaX;
        int ny = target.getPositionY() + deltaY;
        int nz = target.getZ() + deltaZ;
        target.setPosition(nx, ny, nz);
    }

    /**
     * x and z are absolute targets turned into offsets from the current X and Z; z is treated
     * as a Z coordinate. Zero speed stops at once.
     */
    public final void startToward(int x, int z, int speed, boolean stopThere) {
        if (speed == 0) {
            stop();
            return;
        }

        // A target at the current position starts no walk, so the walker is stopped first.
        stopped = true;
        startAlongXZ(x - target.getPositionX(), z - target.getZ(), speed);
        // Set after startAlongXZ, which sets mode 1, so this overrides it; if that call returned
        // early, mode 0 still applies with the walker stopped.
        mode = 0;
        stopAtEnd = stopThere;
    }

    public final void startAlong(int x, int y, int z, int speed) {
        // Written first so an invalid cell still leaves distanceLeft holding the looked-up value, not a
        // stale one.
        distanceLeft = -1;

        int length = Codec.math.length3(x, y, z);

        distanceLeft = length;
        if (Codec.math.isZero(length)) {
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;
        // Scaled by 1024 so the three shifts by 10 keep fractional precision before dropping it.
        int scale = Codec.math.div(Codec.unitSize << 10, distanceLeft);
        x = Codec.math.mul(x, scale) >> 10;
        y = Codec.math.mul(y, scale) >> 10;
        z = Codec.math.mul(z, scale) >> 10;

        dirX = x;
        dirY = y;
        dirZ = z;
        heading = Codec.math.angle(dirX, dirZ);
        remaining = Integer.MAX_VALUE;
    }

    public final void startAlongXZ(int x, int z, int speed) {
        distanceLeft = -1;

        int length = Codec.math.distance(x, z);
        distanceLeft = length;
        if (Codec.math.isZero(length)) {
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;
        int scale = Codec.math.div(Codec.unitSize << 10, distanceLeft);
        int stepX = Codec.math.mul(x, scale) >> 10;
        int stepZ = Codec.math.mul(z, scale) >> 10;

        dirX = stepX;
        // Motion from this path stays in the X/Z plane.
        dirY = 0;
        dirZ = stepZ;
        heading = Codec.math.angle(dirX, dirZ);
        remaining = Integer.MAX_VALUE;
    }

    public final void startAtHeading(int heading, int speed) {
        distanceLeft = -1;

        int cos = Codec.math.cosOf(heading);
        int sin = Codec.math.sinOf(heading);
        int length = Codec.math.distance(cos,sin);

        distanceLeft = length;
        if (Codec.math.isZero(length)){
            return;
        }
        mode = 1;
        stopped = false;
        this.speed = speed;

        // Unlike the coordinate paths, no 1024 scaling is used, so offsets keep interpolate's raw
        // result.
        int scale = Codec.math.div(Codec.unitSize, distanceLeft);
        int stepX = Codec.math.mul(cos, scale);
        int stepZ = Codec.math.mul(sin, scale);
        dirX = stepX;
        dirY = 0;
        dirZ = stepZ;
        this.heading = heading;
        remaining = Integer.MAX_VALUE;
    }

    public final void setLimits(int min, int max) {
        minSpeed = min;
        maxSpeed = max;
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
                // An unknown direction stops, then falls through to startAlong with a zero offset.
                stop();

        }
        startAlong(dx, 0, dz, speed);
        // Replaces the heading that startAlong packed from the offsets.
        heading = Codec.math.octantAngle(direction);
    }

    public final void stop() {
        stopped = true;
        speed = 0;
        acceleration = 0;
    }

    public final int getDirection() {
        return Codec.math.octant(heading);
    }
}
