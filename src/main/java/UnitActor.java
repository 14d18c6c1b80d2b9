public class UnitActor extends Unit {
	public static int sharedMode, sharedPhase, sharedTick, sharedCount, sharedFlags, sharedLevel, sharedScore, sharedIndex, sharedTotal;
	byte direction16, direction8, direction4, direction2;
	protected int[] slotX, slotY, slotOffsetX, slotOffsetY;
	/** The actor's state-machine value (Battle, GameUnit, Trooper). */
	protected int currentState;
	/** Lane byte of the unit, compared between a GameUnit and the player. */
	byte cellX;
	public int[] slotValues;
	private int eventMask;
	byte priority;
	byte[][] eventTimers;
	public String label;
	byte routeId;
	byte routeStyle = -1;
	short energy = 100, maxEnergy = 100;
	short heading;
	public static short[][] routes;
	/** Offsets and half cell sizes Trooper's placement and reach tests read. */
	static int offsetX, offsetZ, cellHalfWidth, cellHalfHeight;
	private byte gaugeType = -1, gaugeSlot = -1;
	
	public UnitActor(World w) {
		super(w);
	}
	protected final void bindChildren() {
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
		// No null check here, unlike the other child accessors, so bindChildren must have run
		// first.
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
		// Releases the held gauge slot before the event timers are cleared.
		releaseGauge();
		for (int i = 0; i < 6; i ++) {
			cancelEvent(i);
		}
	}
	public final void onAdjust(int cellX, int cellY) {
		releaseGauge();
		this.gaugeType = (byte)cellX;
		this.gaugeSlot = (byte)cellY;
	}
	public void onAlarm(int value) {
		// An inactive unit ignores alarms, so energy stops changing once it reaches zero.
		if (!this.isActive()) {
			return;
		}
		super.onAlarm(value);
		this.setEnergy(this.energy - value);
	}
	protected final void releaseGauge() {
		if (gaugeSlot >= 0) {
			Application.instance.setGravity(gaugeSlot);
		}
		gaugeSlot = -1;
	}
	public final void drawGauge() {
		if (!this.selected) {
			return;
		}
		if (gaugeSlot >= 0) {
			int layer = getLayer();
			Application.instance.fadeRegion(gaugeType, gaugeSlot, energy, maxEnergy, layer);
		}
	}
	public final void setPriority(int p) {
		this.priority = (byte)p;
	}
	public final int getPriority2() {
		if (!this.isActive()) {
			return 4;
		}
		return this.priority;
	}
	public boolean canInteract() {
		return this.visible && ((Entity)TileMap.player).visible;
	}
	/**
	 * Slot i must be 0 to 5; the first value is the period in seconds (stored in timers as
	 * milliseconds) and the second is the amount applied when it fires. Both are truncated to a
	 * byte.
	 */
	public final void scheduleEvent(int i, int just, int duration) {
		if (eventTimers == null) eventTimers = new byte[6][2];
		if (i == 2) {
			this.startEffectIndicator();
		}
		eventMask |= (1 << i);
		eventTimers[i][0] = (byte)just;
		eventTimers[i][1] = (byte)duration;
		// The first firing happens only after one full period.
		delays[i] = eventTimers[i][0] * 1000;
	}
	public final void cancelEvent(int i) {
		// If nothing was ever scheduled there is nothing to clear, and the effect indicator is
		// left untouched.
		if (eventTimers == null) return;
		if (i == 2) {
			this.stopEffectIndicator();
		}
		eventMask &= ~(1 << i);
		eventTimers[i][0] = eventTimers[i][1] = 0;
	}
	protected void onHit(int value) {
		setEnergy(energy + value);
	}
	public final void setEnergy(int e) {
		// Energy can reach -1 but never goes above maxEnergy; isActive treats anything at or below
		// zero as inactive.
		energy = (short)Codec.math.clamp(e, -1, maxEnergy);
	}
	protected boolean canRegenerate() {
		return false;
	}
	/**
	 * Slots 0, 2 and 3 drain energy through onAlarm; slot 5 restores it through onHit, only when
	 * canRegenerate allows it. Slots 1 and 4 are never checked here.
	 */
	protected void onStart() {
		int v;
		if ((eventMask & 1 << 0)!= 0) {
			if ((v = delays[0]) <= 0) {
				v = eventTimers[0][0] * 1000;
				onAlarm(eventTimers[0][1]);
				super.delays[0] = v;
			}
		}
		v = eventMask;
		if ((eventMask & 1 << 2)!= 0) {
			if ((v = delays[2]) <= 0) {
				v = eventTimers[2][0] * 1000;
				super.delays[2] = v;
				onAlarm(eventTimers[2][1]);
			}
		}
		if ((eventMask & 1 << 3) != 0) {
			Movable w = TileMap.player.getSelected();
			// Slot 3 only counts down to a firing while idle and while a selected unit exists that
			// has not been removed.
			if (!isBusy() && (w != null) && !w.isRemoved()) {
				if ((v = delays[3]) <= 0) {
					v = eventTimers[3][0] * 1000;
					super.delays[3] = v;
					onAlarm(eventTimers[3][1]);
				}
			}
		}
		if (canRegenerate() && (eventMask & 1 << 5) != 0) {
			if ((v = delays[5]) <= 0) {
				v = eventTimers[5][0] * 1000;
				super.delays[5] = v;
				onHit(eventTimers[5][1]);
			}
		}
		super.onStart();
	}
	protected final void refreshState() {
		super.refreshState();
		if (label != null) {
			int abx = getX(), aby = getY();
			if (Codec.math.inRange(abx, 0, Camera.viewportWidth) &&
					Codec.math.inRange(aby, 0, Camera.viewportHeight)) {
				Codec.gfx.drawText(label, 2, abx, aby - super.limit);
			}
		}
	}
	protected final void updateAction() {
		if (label != null) {
			if (getTargetId() < 0) {
				label = null;
				return;
			}
			int[] rect = Codec.math.getBuffer(0);
			((Movable)this.world).getOverlay().mark(x, 0, z, rect);
			int abh = super.limit;
		}
	}
	/** The label stays while getTargetId() is not negative; Trooper reads it from delay 8. */
	protected final void setDuration(int delay) {
		delays[8] = delay;
	}
	public final void onPair(int id, int delay) {
		if (id < 0) {
			label = null;
		} else {
			label = Application.instance.labelForId(id);
		}
		setDuration(delay);
	}
	public final boolean canSee(Movable target, int accessible) {
		int bgx = target.getWorldX(), bgy = target.getWorldY();
		int abx = x, aby = z;
		int[] rect = Codec.math.getBuffer(0);
		int sx0, sx1, sy0, sy1;
		// The box reaches from this unit toward the target, stopping short of it by the action
		// reach on each axis; if the target is within reach, the box spans both points.
		if (bgx - super.margin > abx) {
			sx0 = abx;
			sx1 = bgx - super.margin;
		} else if (bgx + super.margin < abx) {
			sx0 = bgx + super.margin;
			sx1 = abx;
		} else {
			sx0 = Codec.math.min(abx, bgx); 
			sx1 = Codec.math.max(abx, bgx);
		}
		if (bgy - super.speed > aby) {
			sy0 = aby;
			sy1 = bgy - super.speed;
		} else if (bgy + super.speed < aby) {
			sy0 = bgy + super.speed;
			sy1 = aby;
		} else {
			sy0 = Codec.math.min(aby, bgy); 
			sy1 = Codec.math.max(aby, bgy);
		}
		Codec.math.setRect(
				rect,
				sx0, sy0, 
				sx1, sy1);
		sx0 = ((Movable)this.world).queryArea(rect);
		// Sight is blocked only when the covered area reports a bit that is also in the accessible
		// mask.
		if ((sx0 != 0) && (sx0 & accessible) != 0)
			return false;
		return true;
	}
	public static void loadRoute(short[] route) {
		// The first five entries of the input are dropped; the copy keeps everything from index 5
		// on, so an input shorter than five throws.
		short[] rt = new short[route.length -5];
		for (int i = 0; i < rt.length; i ++) {
			rt[i] = route[5 + i];
		}
		// Entry 1 of the copied route is its slot in the shared table, which holds 150 slots; a
		// larger id throws, and a later route with the same id replaces the earlier one.
		int idx = rt[1];
		if (routes == null) {
			routes = new short[150][];
		}
		// Entry 3 is rescaled once at load time; playRoute later hands it to applyPercent as the
		// speed factor.
		rt[3] = (short)Codec.math.div(rt[3], 100);
		routes[idx] = rt;
	}
	// derives the 16-, 8-, 4- and 2-way facing from the angle
	public final void setHeading(int t) {
		// Only one wrap is applied, so the input is expected to lie within one range of the valid
		// angles.
		if (t > Codec.angleRange) {
			t -= Codec.angleRange;
		}
		if (t < 0) {
			t += Codec.angleRange;
		}
		heading = (short)t;
		// Each facing resolution uses a coarser shift: 16 ways by >>4, 8 by >>5, 4 by >>6, 2 by
		// >>7; the wrap keeps the result in range after the offset is added.
		int y = t + Codec.offset16 >> 4;
		if (y >= 16) {
    		y -= 16;
		} else if (y < 0) {
			y += 16;
		}
		direction16 = (byte)y;
		y = t + Codec.offset8 >> 5;
		if (y >= 8) {
			y -= 8;
		} else if (y < 0) {
			y += 8;
		}
		// The 8-way facing goes through an overridable setter, unlike the other three.
		this.setCellY(y);
		y =  t + Codec.offset4 >> 6;
		if (y >= 4) {
			y -= 4;
		} else if (y < 0) {
			y += 4;
		}
		direction4 = (byte)y;
		y = t + Codec.offset2 >> 7;
		if (y >= 2) {
			y -= 2;
		} else if (y < 0) {
			y += 2;
		}
		direction2 = (byte)y;
	}
	public void setCellY(int y) {
		direction8 = (byte)y;
	}
	public final void startMoveStyled(int distance, boolean immediate, int speed, int newXStyle, int style, boolean force) {
		int clamped;
		// Style 1 has no return and falls through the later checks; since it matches none of them,
		// only one move is started.
		if (newXStyle == 1) {
			startAnimation(distance, immediate, speed, force);
		}
		if (newXStyle == 2) {
			startAnimation(distance, immediate, speed, force);
			setFlipX(direction2 != 0);
			return;
		}
		if (newXStyle == 4) {
			distance += clamped = Unit.pairs[direction4];
			boolean flip = direction4 == 2;
			startAnimation(distance, immediate, speed, force);
			setFlipX(flip);
			startAnimation(distance, immediate, speed, force);
			return;
		}
		if (newXStyle == 8) {
			distance += clamped = Unit.wave[style];
			boolean flip = style >=3 && style <=5;
			startAnimation(distance, immediate, speed, force);
			setFlipX(flip);
			return;
		}
		if (newXStyle == 16) {
			distance += clamped = Unit.cycle[style];
			boolean flip = style >=5 && style <=11;
			startAnimation(distance, immediate, speed, force);
			setFlipX(flip);
			return;
		}
	}
	public final short[] getRoute() {
		int i;
		return routes[i = routeId & 0xff];
	}
	public final void playRoute(int distance, boolean immediate, int style) {
		playRoute(distance, immediate, style, Codec.frameStep);
	}
	public final void faceTowards(Movable target) {
		int dx = target.getWorldX() - x;
		int dy = target.getWorldY() - z;
		setHeading(Codec.math.angle(dx, dy));
	}
	public final void playRoute(int oldXStyle, boolean firstXRand, int style, int newXStyle) {
		// Route 0 stores its id and style but starts a move with -1 and skips the route table
		// entirely.
		if (oldXStyle == 0) {
			routeId = (byte)oldXStyle;
			routeStyle = (byte)style;
			moveTo(-1, false, 0);
			return;
		}
		int i;
		// Replaying the same route id with the same style does nothing, so a running move is not
		// restarted.
		boolean mode = ((i = this.routeId & 0xff) == oldXStyle && this.routeStyle == style);
		if (mode) return;
		// The force flag is set only when the route id changes, not when just the style changes.
		mode = i != oldXStyle;
		short []arr = routes[oldXStyle];
		routeId = (byte)oldXStyle;
		routeStyle = (byte)style;
		// Entry 0 is the distance and entry 2 is the facing style (1, 2, 4, 8 or 16) that
		// startMoveStyled selects on.
		startMoveStyled(arr[0], firstXRand, Codec.math.mul(newXStyle, arr[3]), arr[2], style, mode);
	}
}
