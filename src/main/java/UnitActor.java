/**
 * An actor that keeps an energy level, timed per-slot events that drain or restore it, an optional
 * text label, a gauge slot and a facing derived from an angle. Child indices 0 to 2 hold widgets
 * made by bindChildren, and index 3 holds the target that getParent returns. scheduleEvent fills
 * eventTimers and delays; onStart reloads any due delay and applies damage or regeneration, which
 * reaches setEnergy. Routes are copied into a shared static table by loadRoute, and playRoute
 * later reads one to pick an animation, speed and facing style for startMoveStyled.
 */
public class UnitActor extends Unit {
	public static int sharedMode, sharedPhase, sharedTick, sharedCount, sharedFlags, sharedLevel, sharedScore, sharedIndex, sharedTotal;
	byte direction16, direction8, direction4, direction2;
	protected int[] slotX, slotY, slotOffsetX, slotOffsetY;
	/** The actor's state-machine value (Battle, GameUnit, Trooper). */
	protected int currentState;
	/** Lane byte of the unit, compared between a GameUnit and the player. */
	byte lane;
	public int[] slotValues;
	private int eventMask;
	byte priority;
	/**
	 * Six rows of {period, amount}, created on the first scheduleEvent; until then cancelEvent
	 * does nothing.
	 */
	byte[][] eventTimers;
	public String label;
	byte routeId;
	/**
	 * Starts at -1, so the first non-zero playRoute is only skipped when facing is also -1.
	 */
	byte routeStyle = -1;
	short energy = 100, maxEnergy = 100;
	short heading;
	public static short[][] routes;
	/** Offsets and half cell sizes Trooper's placement and reach tests read. */
	static int offsetX, offsetZ, cellHalfWidth, cellHalfHeight;
	/**
	 * A negative slot means no gauge: releaseGauge and drawGauge both skip it.
	 */
	private byte gaugeType = -1, gaugeSlot = -1;
	
	public UnitActor(World w) {
		super(w);
	}
	protected final void bindChildren() {
		// Index 0 becomes the timer widget read by setTimerWidget, 1 the effect indicator and 2
		// the mode widget; index 3 stays free for setTarget.
		slotX = new int[4];
		slotY = new int[4];
		slotOffsetX = new int[4];
		slotOffsetY = new int[4];

		Widget w;
		(w = (Widget)((TileMap)this.world).create(3)).setupPrimary();
		setChildAt((Sprite)w, 0);
		(w = (Widget)((TileMap)this.world).create(3)).setupSecondary();
		setChildAt((Sprite)w, 1);
		(w = (Widget)((TileMap)this.world).create(3)).setupMode(0);
		setChildAt((Sprite)w, 2);
	}
	public boolean isActive() {
		// setEnergy can leave energy at -1, so both 0 and -1 count as inactive.
		return this.selected && this.energy > 0;
	}
	public final Movable getParent() {
		return (Movable)(this.children == null ? null : this.children[3]);
	}
	public final void setTarget(Movable target) {
		setChildAt((Sprite)target, 3);
	}
	public final void setTimerWidget(int remaining) {
		Widget w = (Widget)(this.children == null ? null : this.children[0]);
		if (w != null) w.setValue(remaining);
	}
	protected void startEffectIndicator() {
		Widget w = (Widget)(this.children == null ? null : this.children[1]);
		// Reads child 1 without a null test, so bindChildren must have run first.
		w.startEffect(5);
	}
	protected final void stopEffectIndicator() {
		Widget w = (Widget)(this.children == null ? null : this.children[1]);
		if (w != null) w.stopEffect();
	}
	public void prepare() {
		super.prepare();
	}
	public void recycle() {
		super.recycle();
		this.gaugeType = -1;
		this.gaugeSlot = -1;
	}
	public void reset() {
		super.reset();
		// Cancelling all six slots also stops the slot-2 indicator.
		releaseGauge();
		for (int i = 0; i < 6; i ++) {
			cancelEvent(i);
		}
	}
	public final void setGauge(int type, int slot) {
		// The old slot is hidden before the new one is stored, so it is not left on screen.
		releaseGauge();
		this.gaugeType = (byte)type;
		this.gaugeSlot = (byte)slot;
	}
	public void takeDamage(int value) {
		// Inactive actors ignore damage; otherwise energy drops and is clamped, e.g. energy 10 and
		// value 25 give setEnergy(-15), stored as -1.
		if (!this.isActive()) {
			return;
		}
		super.takeDamage(value);
		this.setEnergy(this.energy - value);
	}
	protected final void releaseGauge() {
		if (gaugeSlot >= 0) {
			Application.instance.hideGauge(gaugeSlot);
		}
		gaugeSlot = -1;
	}
	public final void drawGauge() {
		if (!this.selected) {
			return;
		}
		if (gaugeSlot >= 0) {
			int layer = getLayer();
			Application.instance.showGauge(gaugeType, gaugeSlot, energy, maxEnergy, layer);
		}
	}
	public final void setPriority(int p) {
		this.priority = (byte)p;
	}
	public final int getActivePriority() {
		if (!this.isActive()) {
			// 4 is returned for every inactive actor, whatever priority was set.
			return 4;
		}
		return this.priority;
	}
	public boolean canInteract() {
		return this.visible && ((Entity)TileMap.player).visible;
	}
	public final void scheduleEvent(int slot, int period, int amount) {
		if (eventTimers == null) eventTimers = new byte[6][2];
		// Slot 2 also drives the effect indicator, started here and stopped in cancelEvent.
		if (slot == 2) {
			this.startEffectIndicator();
		}
		eventMask |= (1 << slot);
		eventTimers[slot][0] = (byte)period;
		eventTimers[slot][1] = (byte)amount;
		// Period and amount are kept as bytes, so values outside -128..127 wrap; period 3 sets
		// delays[slot] to 3000.
		delays[slot] = eventTimers[slot][0] * 1000;
	}
	public final void cancelEvent(int i) {
		if (eventTimers == null) return;
		if (i == 2) {
			this.stopEffectIndicator();
		}
		eventMask &= ~(1 << i);
		// Only the mask bit and the row are cleared; delays[i] keeps its value.
		eventTimers[i][0] = eventTimers[i][1] = 0;
	}
	protected void restoreEnergy(int value) {
		setEnergy(energy + value);
	}
	public final void setEnergy(int e) {
		// Restoring 10 at energy 95 with maxEnergy 100 yields 105, capped to 100.
		energy = (short)Codec.math.clamp(e, -1, maxEnergy);
	}
	protected boolean canRegenerate() {
		return false;
	}
	/**
	 * Slots 0, 2 and 3 drain energy through takeDamage; slot 5 restores it through restoreEnergy, only when
	 * canRegenerate allows it. Slots 1 and 4 are never checked here.
	 */
	protected void onStart() {
		int time;
		if ((eventMask & 1 << 0)!= 0) {
			if ((time = delays[0]) <= 0) {
				// Each due slot reloads its delay from the period; slot 0 applies damage before
				// storing it, slots 2 and 3 after.
				time = eventTimers[0][0] * 1000;
				takeDamage(eventTimers[0][1]);
				super.delays[0] = time;
			}
		}
		if ((eventMask & 1 << 2)!= 0) {
			if ((time = delays[2]) <= 0) {
				time = eventTimers[2][0] * 1000;
				super.delays[2] = time;
				takeDamage(eventTimers[2][1]);
			}
		}
		if ((eventMask & 1 << 3) != 0) {
			Movable w = TileMap.player.getSelected();
			// While busy, or when the player has no live selection, slot 3's delay is neither
			// checked nor reloaded.
			if (!isBusy() && (w != null) && !w.isRemoved()) {
				if ((time = delays[3]) <= 0) {
					time = eventTimers[3][0] * 1000;
					super.delays[3] = time;
					takeDamage(eventTimers[3][1]);
				}
			}
		}
		if (canRegenerate() && (eventMask & 1 << 5) != 0) {
			if ((time = delays[5]) <= 0) {
				time = eventTimers[5][0] * 1000;
				super.delays[5] = time;
				restoreEnergy(eventTimers[5][1]);
			}
		}
		// The base onStart runs after every event slot has been handled.
		super.onStart();
	}
	protected final void refreshState() {
		super.refreshState();
		if (label != null) {
			int screenX = getX(), screenY = getY();
			if (Codec.math.inRange(screenX, 0, Camera.viewportWidth) &&
					Codec.math.inRange(screenY, 0, Camera.viewportHeight)) {
				Codec.gfx.drawText(label, 2, screenX, screenY - super.limit);
			}
		}
	}
	protected final void updateAction() {
		if (label != null) {
			// A negative target id drops the label, so nothing is marked or drawn for it.
			if (getTargetId() < 0) {
				label = null;
				return;
			}
			int[] rect = Codec.math.getBuffer(0);
			((Movable)this.world).getOverlay().mark(x, 0, z, rect);
		}
	}
	/** The label stays while getTargetId() is not negative; Trooper reads it from delay 8. */
	protected final void setDuration(int delay) {
		delays[8] = delay;
	}
	/**
	 * A negative id clears the label; the delay is stored in delays[8] either way.
	 */
	public final void showLabel(int id, int delay) {
		if (id < 0) {
			label = null;
		} else {
			label = Application.instance.labelForId(id);
		}
		setDuration(delay);
	}
	/**
	 * Builds a rectangle from this actor to the target, shortened by margin on x and speed on z on
	 * the target's side when they are farther apart than that; e.g. own x 100, target x 160,
	 * margin 20 spans x 100..140. Sight fails when the queried area value shares any bit with
	 * accessible.
	 */
	public final boolean canSee(Movable target, int accessible) {
		int targetX = target.getWorldX(), targetZ = target.getWorldY();
		int ownX = x, ownZ = z;
		int[] rect = Codec.math.getBuffer(0);
		int sx0, sx1, sy0, sy1;
		if (targetX - super.margin > ownX) {
			sx0 = ownX;
			sx1 = targetX - super.margin;
		} else if (targetX + super.margin < ownX) {
			sx0 = targetX + super.margin;
			sx1 = ownX;
		} else {
			sx0 = Codec.math.min(ownX, targetX); 
			sx1 = Codec.math.max(ownX, targetX);
		}
		if (targetZ - super.speed > ownZ) {
			sy0 = ownZ;
			sy1 = targetZ - super.speed;
		} else if (targetZ + super.speed < ownZ) {
			sy0 = targetZ + super.speed;
			sy1 = ownZ;
		} else {
			sy0 = Codec.math.min(ownZ, targetZ); 
			sy1 = Codec.math.max(ownZ, targetZ);
		}
		Codec.math.setRect(
				rect,
				sx0, sy0, 
				sx1, sy1);
		sx0 = ((Movable)this.world).queryArea(rect);
		if ((sx0 != 0) && (sx0 & accessible) != 0)
			return false;
		return true;
	}
	public static void loadRoute(short[] route) {
		// Drops the first five values; copy[1] is the table index, so it must be 0..149, and
		// copy[3] is divided by 100 to become the speed factor playRoute multiplies.
		short[] copy = new short[route.length -5];
		for (int i = 0; i < copy.length; i ++) {
			copy[i] = route[5 + i];
		}
		int id = copy[1];
		if (routes == null) {
			routes = new short[150][];
		}
		copy[3] = (short)Codec.math.div(copy[3], 100);
		routes[id] = copy;
	}
	// derives the 16-, 8-, 4- and 2-way facing from the angle
	public final void setHeading(int angle) {
		// One correction each way; an angle equal to angleRange is kept as is.
		if (angle > Codec.angleRange) {
			angle -= Codec.angleRange;
		}
		if (angle < 0) {
			angle += Codec.angleRange;
		}
		heading = (short)angle;
		// Addition binds before the shift, so the offset angle is divided by 16 into 16 sectors;
		// each coarser facing shifts one bit more.
		int facing = angle + Codec.offset16 >> 4;
		if (facing >= 16) {
    		facing -= 16;
		} else if (facing < 0) {
			facing += 16;
		}
		direction16 = (byte)facing;
		facing = angle + Codec.offset8 >> 5;
		if (facing >= 8) {
			facing -= 8;
		} else if (facing < 0) {
			facing += 8;
		}
		// The 8-way value goes through the overridable setDirection8.
		this.setDirection8(facing);
		facing =  angle + Codec.offset4 >> 6;
		if (facing >= 4) {
			facing -= 4;
		} else if (facing < 0) {
			facing += 4;
		}
		direction4 = (byte)facing;
		facing = angle + Codec.offset2 >> 7;
		if (facing >= 2) {
			facing -= 2;
		} else if (facing < 0) {
			facing += 2;
		}
		direction2 = (byte)facing;
	}
	public void setDirection8(int facing) {
		direction8 = (byte)facing;
	}
	public final void startMoveStyled(int anim, boolean immediate, int speed, int facingStyle, int facing, boolean force) {
		// Style 1 starts the animation once and then matches no later branch.
		if (facingStyle == 1) {
			startAnimation(anim, immediate, speed, force);
		}
		if (facingStyle == 2) {
			startAnimation(anim, immediate, speed, force);
			setFlipX(direction2 != 0);
			return;
		}
		if (facingStyle == 4) {
			// Styles 4 uses the stored direction4, while styles 8 and 16 use the facing argument
			// to pick a frame offset and a mirrored range.
			anim += Unit.frameOffset4[direction4];
			boolean flip = direction4 == 2;
			startAnimation(anim, immediate, speed, force);
			setFlipX(flip);
			startAnimation(anim, immediate, speed, force);
			return;
		}
		if (facingStyle == 8) {
			anim += Unit.frameOffset8[facing];
			boolean flip = facing >=3 && facing <=5;
			startAnimation(anim, immediate, speed, force);
			setFlipX(flip);
			return;
		}
		if (facingStyle == 16) {
			anim += Unit.frameOffset16[facing];
			boolean flip = facing >=5 && facing <=11;
			startAnimation(anim, immediate, speed, force);
			setFlipX(flip);
			return;
		}
	}
	public final short[] getRoute() {
		// Masking reads routeId unsigned, so ids 128..149 still index the table.
		return routes[routeId & 0xff];
	}
	public final void playRoute(int route, boolean immediate, int facing) {
		playRoute(route, immediate, facing, Codec.frameStep);
	}
	public final void faceTowards(Movable target) {
		int dx = target.getWorldX() - x;
		int dy = target.getWorldY() - z;
		setHeading(Codec.math.angle(dx, dy));
	}
	public final void playRoute(int route, boolean immediate, int facing, int speed) {
		// Route 0 stops animation and records the style without reading the table.
		if (route == 0) {
			routeId = (byte)route;
			routeStyle = (byte)facing;
			playAnimation(-1, false, 0);
			return;
		}
		int current;
		// The same route with the same style is left running; a style change alone restarts it
		// without force, while a new route sets force.
		boolean force = ((current = this.routeId & 0xff) == route && this.routeStyle == facing);
		if (force) return;
		force = current != route;
		short []entry = routes[route];
		routeId = (byte)route;
		routeStyle = (byte)facing;
		// entry[0] is the animation, entry[2] the facing style and entry[3] the scaled speed
		// factor.
		startMoveStyled(entry[0], immediate, Codec.math.mul(speed, entry[3]), entry[2], facing, force);
	}
}
