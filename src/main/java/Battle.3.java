public final class Battle extends UnitActor {
	public static int STATE_IDLE_A;
	public static int counter;
	public static int sharedValue;
	public static int hitCount;
	public static int frameCount;
	public static int attackRange2;
	public static int defense;
	public static int ammoCount;
	public static int focusIndex;
	public static int lives;
	public static int levelIndex2;
	private Block blockA;
	private Block blockC;
	private Block blockD;
	private Block blockF;
	static Block animator;
	private Block blockK;
	public static int cellCountA = 0;
	public static int cellCountD = 0;
	public static int sharedCount;
	private boolean finished = false;
	private boolean dirty = false;
	private boolean animating = false;
	private static boolean firstPass = true;
	private static boolean pausedFlag = false;
	public static int[] cellCoords = new int[36];
	public int[] route = null;
	public int[] attackParams;
	private int[] hitTable;
	public static int currentIndex = -1;
	private boolean direction;
	private int accumulator = 0;
	private boolean canMoveLeft = true;
	private static int[] idleFrames = { 40, 44, 47, 50, 53, 56 };
	private static int[] rightKickOffsets = { 41, 45, 48, 51, 54, 57 };
	private static int attackMaskFive = 134218242;
	public boolean active3 = false;
	private boolean hardDropEnabled = false;
	public static int cycleLength = 0;

	private void finishFirstFrame() {
		Widget widget;
		(widget = (Widget) (widgets == null ? null : widgets[7])).reset();
	}

	private void resetBoard() {
		stopMoving();
		boolean flag = false;
		Battle self = this;
		hardDropEnabled = flag;
		active3 = false;
		animating = false;
		finished = false;
		int timerIndex = computeTimerIndex();
		Battle self1 = this;
		int first = attackParams[7];
		// Same rule as in setPosition: an exhausted counter with charges left advances the
		// sequence during the reset.
		if (hitTable[timerIndex] <= 0 && first > 0) {
			advanceSequence();
		}
		setSideMode(5);
		Movable held = getHeldNode();
		if (isAlive2()) {
			moveToward((Movable) held);
		}
		boolean flag2 = false;
		Battle self2 = this;
		super.setActive(flag2);
		Movable side;
		// The idle animation for the current mode is queued only when side A has nothing playing.
		if ((side = getSideA()).getSize() == 0) {
			Battle self3 = this;
			int mode = attackParams[0];
			int anim = idleFrames[mode];
			Battle self4 = this;
			side.playAnimation(anim, true, cellY, getDuration());
		}
		side.startAnimation();
		Movable side1;
		Movable side2 = side1 = getSideB();
		Battle self5 = this;
		side2.playAnimation(22, true, cellY, getDuration());
		side1.startAnimation();
		stopMoving();
		phase = 0;
		setCurrent(null);
		clearQueue();
		Widget widget = (Widget) unbindEntity(10);
		Widget widget1 = (Widget) unbindEntity(11);
		widget.reset();
		widget1.reset();
	}

	public final Movable getHeldNode() {
		return (Movable) (widgets == null ? null : widgets[19]);
	}

	private void showOverlay() {
		boolean flag = false;
		Battle self = this;
		super.setActive(flag);
		Movable movable = getSideB();
		Battle self1 = this;
		movable.playEffect(130, true, cellX);
		stopMoving();
		phase = 8;
	}

	public final int getCurrentMode() {
		return attackParams[0];
	}

	private int getStepDelay() {
		int value;
		if ((value = attackParams[12]) >= 0) {
			return value;
		}
		return 0;
	}

	/**
	 * Mode 40 maps to the fixed slot 18; otherwise each mode owns three slots, e.g. mode 2, sub 1
	 * gives 7.
	 */
	private int computeTimerIndex() {
		int mode = attackParams[0];
		int sub = attackParams[1];
		if (mode == 40) {
			return 18;
		}
		return mode * 3 + sub;
	}

	/**
	 * Recomputes every attack parameter from the table only when row or column actually changes; a
	 * call with the current position does nothing, not even a timer refresh.
	 */
	public final void setPosition(int row, int col) {
		if(attackParams[0]!=row||attackParams[1]!=col){
		attackParams[0] = row;
		attackParams[1] = col;
		int tileId = Table.getTileId(row, col);
		attackParams[2] = Codec.math.toAngle(tileId);

		int tileFlags = Table.getFlags(row, col);
		int shift = Codec.store.get(1, 2, 0);
		// A zero flag value leaves attackParams[3] holding whatever the previous position set.
		if (tileFlags != 0) {
			attackParams[3] = Codec.math.combine(shift, tileFlags);
		}

		attackParams[4] = Table.getPower(row, col);
		attackParams[6] = Table.getSpeed(row, col);
		attackParams[7] = Table.getCharges(row, col);
		attackParams[8] = Table.getRange(row, col);
		attackParams[5] = Table.getDelay(row, col);
		attackParams[9] = Table.getRecoil(row, col);
		// Slot 11 is derived from range (slot 8) and power (slot 4), so it must come after both
		// are loaded.
		attackParams[11] = Codec.math.combine(attackParams[8],
				attackParams[4]);
		attackParams[10] = Table.getCooldown(row, col);
		refreshDisplay2();
		// The timer index depends on the new mode and sub values, so it is computed only after
		// slots 0 and 1 are written.
		int timerIndex = computeTimerIndex();
		Battle self = this;
		int remaining;
		// With charges left but an empty hit counter, the sequence advances at once before the
		// timer is shown.
		if ((remaining = attackParams[7]) > 0
				&& hitTable[timerIndex] <= 0) {
			advanceSequence();
		}

		GameLogic game;
		(game = Application.game).setLocation(row, col);
		game.setTimer(hitTable[timerIndex]);
		Movable side = getSideA();
		Movable side1 = getSideB();
		setCameraOffset(col);
		((Movable) side).setCameraOffset(col);
		((Movable) side1).setCameraOffset(col);}
	}

	// advance
	public final void advanceUntil(int target) {
		int steps = 0;
		// Walks the route one stop at a time until slot 0 equals target; the step count caps the
		// loop at one pass over the cycle when target never appears.
		while(attackParams[0]!=target){
		Battle self = this;
		int index = attackParams[12];
		index++;
		Codec.effects.trigger(27);
		// Wraps the route index, so cycleLength must be at least 1 and route must hold 2 *
		// cycleLength entries.
		if (index >= cycleLength) {
			index = 0;
		}

		self.attackParams[12] = index;

		int row = self.route[index << 1];
		int col = self.route[(index << 1) + 1];

		self.setPosition(row, col);

		// Stays -1 when the new cell matches none of the 18 coordinate pairs held in cellCoords.
		currentIndex = -1;

		for (int i = 0; i < 18; i++) {
			if (row == cellCoords[i << 1]
					&& col == cellCoords[(i << 1) + 1]) {
				currentIndex = i;
				break;
			}
		}

		Codec.effects.flush();
		steps++;
		if(steps > cycleLength)	break;//無限
		}
	}

	public final void stepToNext() {
		int index = attackParams[12];
		boolean found = false;
		
		// Moves one stop forward only when the current cell is not on the route; a cell already on
		// the route leaves the index unchanged.
		for (int i = 0; i < route.length / 2 && i < cycleLength; i++) {
			if (attackParams[0] == route[i << 1]
					&& attackParams[1] == route[(i << 1) + 1]) {
				found = true;
				break;
			}
		}
		if(!found){
			index++;
			if (index >= cycleLength) {
				index = 0;
			}
			attackParams[12] = index;
			setPosition(route[index << 1], route[(index << 1) + 1]);
		}
	}

	public final void applyState(int a, boolean flag, int b) {
		super.applyState(a, flag, b);
		boolean flag2 = true;
		Battle self = this;
		super.setActive(flag2);
		setCameraOffset(0);
	}

	public final void setSelected(Movable movable) {
		if (movable == null) {
			releaseTarget();
		}

		setSlot((Sprite) movable, 19);
	}

	private void chooseTarget() {
		Battle self;
		self = this;
		Battle self1;
		self1 = this;
		Sprite sprite = ((self1=this).world).spawnUnit(11);

		// Each candidate folds its value into best through reduceMin; best is not read afterwards.
		int best = Integer.MAX_VALUE;

		while (sprite != null) {
			Movable movable;
			best = (movable = (Movable) sprite)
					.reduceMin(best);
			sprite = sprite.links == null ? sprite.next
					: sprite.links[(sprite.slots[11] << 1) + 1];
		}

		Movable held = self.getCurrentPiece();

		// With blockA enabled, an idle held piece becomes the cursor, while an existing cursor or
		// a missing piece clears it.
		if (self.blockA != null && self.blockA.isEnabled()) {
			Movable movable1;
			if ((movable1 = self.getCursorNode()) == null
					&& held != null) {
				if (held.isBusy() == false) {
					self.setCursor(held);
					self.moveToward((Movable) held);
				}
			} else {
				self.setCursor(null);
			}
		}

		Movable movable1;
		if ((movable1 = getCursorNode()) == null) {
			Battle self2 = this;
			Battle self3 = this;
			int mode = attackParams[8];
			Battle self4 = self2;
			int tileCount = self2.attackParams[2];
			Battle self5 = self2;
			World world;
			Sprite sprite1 = (world = self2.world)
					.spawnUnit(4);
			Movable bestA = null;
			Movable bestB = null;
			// All three best distances start at the range in slot 8, so only candidates strictly
			// closer than that range qualify.
			int bestDistA = mode;
			int bestDistB = mode;
			int bestDistC = mode;
			int dist = 0;
			Movable codec = Codec.math;
			Battle self6 = self2;
			int oPos = codec.directionAngle(self2.cellY);
			int counterMin = self2.getAimAngle();

			while (sprite1 != null) {
				Movable movable2;
				if (((Movable) (movable2 = (Movable) sprite1))
						.isActive()
						&& ((Movable) movable2).getTarget() != null) {
					int x1 = ((Movable) movable2).getX();
					Battle self7 = self2;
					int dx = x1 - self2.posX;
					int y1 = ((Movable) movable2).getY();
					Battle self8 = self2;
					int dy = y1 - self2.posY;
					int q1 = Codec.math
							.distance(dx, dy);

					// When paused, the nearest candidate wins regardless of angle.
					if (pausedFlag) {
						if (q1 < bestDistC) {
							bestDistC = q1;
							bestB = movable2;
						}
					} else {
						// Otherwise a candidate must lie within slot 2's angle tolerance of either
						// the facing direction or the aim angle; a hit on the aim angle is
						// preferred.
						if (q1 < bestDistA || q1 < bestDistB) {
							int m1 = Codec.math
									.angle(dx, dy);
							if (q1 < bestDistA
									&& isReachable(m1,
											oPos, tileCount)) {
								bestB = movable2;
								bestDistA = q1;
							}
							if (q1 < bestDistB
									&& isReachable(m1,
											counterMin,
											tileCount)) {
								bestA = movable2;
								bestDistB = q1;
							}
						}
					}
				}

				sprite1 = sprite1.links == null ? sprite1.next
						: sprite1.links[(sprite1.slots[4] << 1) + 1];
			}

			Movable chosen = null;

			if (pausedFlag) {
				chosen = bestB;
			} else if (bestA != null) {
				chosen = bestA;
			} else if (bestB != null) {
				chosen = bestB;
			}

			self2.setSelected(chosen);

			if (self2.isAlive2()) {
				Movable movable3 = (Movable) chosen;
				Battle self9 = self2;
				int angle = Unit
						.distance(movable3, self9);
				Battle self10 = self9;
				boolean moved;
				// The selection is kept only when the target is inside range and visible under the
				// facing's mask; otherwise it is cleared.
				if (angle < self9.attackParams[8]) {
					int dummy;
					dummy = 0;
					Battle self11 = self9;

					// attack mask chosen by facing
					switch (self9.facing) {
					case 0:
						dummy = 134217730;
						break;
					case 1:
						dummy = 134219776;
						break;
					case 2:
						dummy = 134225920;
						break;
					case 3:
						dummy = 134218240;
						break;
					}

					moved = self9.canSee(movable3,
							dummy);
				}
				else moved=false;
				if(moved){
					return;
				}
			}

			self2.setSelected((Movable) null);
			return;
		}

		setSelected(movable1);
	}

	/**
	 * 獲取目前游標（selectable）
	 */
	private Movable getCursorNode() {
		return (Movable) (widgets == null ? null : widgets[20]);
	}

	// true when the angle difference lies within -c..c
	private static boolean isReachable(int a, int b, int c) {
		int t = Codec.math
				.angleDiff(a, b);

		if (Codec.math
				.inRange(t, -c, c)) {
			return true;
		}

		return false;
	}

	private void setCursor(Movable movable) {
		setSlot((Sprite) movable, 20);
	}

	public final void incrementTimer(int row, int col) {
		// Uses the same mode * 3 + sub layout as computeTimerIndex, so col must be 0..2.
		hitTable[row * 3 + col]++;
		GameLogic game;
		(game = Application.game)
				.setTimer(hitTable[computeTimerIndex()]);
	}

	private void updateWobble() {
		Movable codec = Codec.math;
		int frames = frameCount;
		Battle self = this;
		int step = codec.scaleStep(
				frames, world.getDelta());

		// Swings the accumulator between -hitCount and hitCount; it flips direction only after
		// passing a bound, so it can overshoot by up to one step.
		if (direction) {
			accumulator += step;

			if (accumulator > hitCount) {
				direction = !direction;
			}

			return;
		}

		accumulator -= step;

		if (accumulator < -hitCount) {
			direction = !direction;
		}
	}

	private void decrementTimer() {
		Battle self;
		self = this;
		int remaining;
		// Positions with no charges never consume or advance the timer.
		if ((remaining = self.attackParams[7]) <= 0) {
			return;
		}

		int timerIndex = self.computeTimerIndex();
		self.hitTable[timerIndex]--;

		if (self.hitTable[timerIndex] <= 0) {
			self.advanceSequence();
		}

		GameLogic game;
		(game = Application.game)
				.setTimer(self.hitTable[timerIndex]);
	}

	private void advanceSequence() {
		Battle self;
		self = this;
		int mode;
		// Mode 5 never advances, and nothing happens while widget 5 is open.
		if ((mode = self.attackParams[0]) == 5) {
			return;
		}

		Widget widget;
		if ((widget = (Widget) (widgets == null ? null : widgets[5])).isOpen()) {
			return;
		}

		Battle self1;
		self1 = this;
		int saved = self1.attackParams[3];
		// The first advance after construction is silent; every later one triggers effect 27.
		if (!canMoveLeft) {
			Codec.effects.trigger(27);
		} else {
			canMoveLeft = false;
		}

		Battle self6 = this;
		Battle self7 = this;
		int current = attackParams[0];
		int id;
		Movable side = self6.getSideA();
		if (self6.isSpeedBoosted()) {
			// Both tables have six entries, so mode must be 0..5 here.
			id = rightKickOffsets[current];
			Battle self8 = self6;
			side.playAnimation(id, true, self6.cellY, self6.getDuration());
		} else {
			id = idleFrames[current];
			Battle self8 = self6;
			side.playAnimation(id, true, self6.cellY, self6.getDuration());
		}

		widget.showValue(saved);
	}
}
