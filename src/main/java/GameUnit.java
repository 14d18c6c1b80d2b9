/**
 * Runs one pooled world unit whose behaviour is picked by its numeric type. onDataLoaded reads the
 * unit's short[] record into sprite, facing, energy, reward and damage fields, and onStart then
 * runs a per-tick state machine for each type, keyed mostly by the current animation id,
 * currentState and the countdown in delays[6]. Hits travel through collide, checkAttackTargets and
 * checkAreaTargets, which walk TileMap lists 11 and 18 and call unlinkFrom on struck units; that
 * call subtracts the striker's damage, read through getSpeedLimit. onEnter and onExit keep the
 * unit in world list 0 plus one list chosen by type, and the same pooled object can be turned into
 * a drop, pickup, bonus or hazard by spawnDrop, initPickup, initBonus, initBurning, initBlinking
 * or initToggling. points, cache and touchBox are only allocated by onLeave, so the bounds code
 * depends on onLeave having run first.
 */
public final class GameUnit extends UnitActor {

	/**
	 * Start height for a spawnDrop unit, before a random extra of a multiple of 5<<10 is added;
	 * its negation is also the drop's starting vertical speed.
	 */
	public static int dropHeight;
	public static int auxTuning;
	/**
	 * Used by type 75 both to compute launch acceleration and as the speed threshold below which
	 * the flying shot switches to its landing animation.
	 */
	public static int descentRate;
	/**
	 * For a layer 26 unit, the target marker is drawn this far below its z instead of above its
	 * footprint.
	 */
	public static int markerHeight;
	/**
	 * Speed at which a landed bonus heads toward the player on each bounce.
	 */
	public static int homingSpeed;
	public static int auxTuning2;
	/**
	 * Sideways speed a fresh bonus gets in initBonus, on one of two headings picked at random.
	 */
	public static int scatterSpeed;
	/**
	 * Vertical start speed of a bonus's hop; each later hop from the landed state starts at half
	 * this value.
	 */
	public static int jumpVelocity;
	/**
	 * Acceleration put on layers[1] for every hop, so the vertical speed shrinks and the unit
	 * comes back down.
	 */
	public static int jumpGravity;
	public static int sinkOffset;

	/**
	 * Set by stun, cleared by unstun and restart, and read through isStunned.
	 */
	private boolean stunned = false;
	/**
	 * False for burning, blinking and toggling hazards, so reduceMin's inactive branch never
	 * offers them and only clears the offer; restart sets it back to true.
	 */
	private boolean targetable = true;

	/**
	 * Points paid when a bonus or drop is collected; the payout steps in onStart spawn pickups
	 * only while this is positive.
	 */
	private int reward = 0;
	/**
	 * Returned by getSpeedLimit; when this unit strikes another, unlinkFrom on the struck unit
	 * subtracts this from its energy.
	 */
	private int damage = 0;

	/**
	 * Four x,z pairs making a type 58 beam's outline; allocated only in that type's onDataLoaded
	 * branch, filled by updateBounds and tested edge by edge in collide.
	 */
	private int[] corners;

	/**
	 * How many pickups a breaking unit may still pay out; restart resets it to 5.
	 */
	private int payoutsLeft = 5;

	/** Type 72's sprite by its mode [9]: 0 (kind 5), 1 (kind 6), 2 (every kind, see acceptsKind). */
	private static final int[] FIRE_ANIM_IDS = { 11, 42, 43 };

	/** A dropped bonus's record (initBonus): a pick-up, type 24, of behaviour [7] 5 with no message [12]. */
	private static final short[] BONUS_RECORD = { 24, -1, 0, 0, 13, 5, 0, 5, 5, 1, 0, 0, -1, 0, 10, 2, 0, 0 };

	/**
	 * The type 75 beam's x is clamped to at least this far inside both sides of the camera view.
	 */
	public static int screenMargin;
	public static int beamHeightOffset;
	/**
	 * The type 75 beam pulses while the player is within this horizontal distance on the side the
	 * shot is heading for.
	 */
	public static int triggerDistance;
	/**
	 * Offer range for active units whose record [9] is 1 (reduceMin).
	 */
	public static int targetRange;
	/**
	 * Offer range for inactive, busy, attackable units (reduceMin's second branch).
	 */
	public static int autoTargetRange;

	/**
	 * Timer given to a burning hazard that ensureBurning creates or refreshes.
	 */
	private static int burnDuration;
	private static int blinkDuration;

	private static int toggleDuration;

	/**
	 * saveParams fills only slots 0 and 1, from record [5] and [6].
	 */
	public static short[] spawnParams;

	/**
	 * Set for type 65 once every corner probe and the centre have been on tile 19 together;
	 * cleared on launch.
	 */
	private boolean settled;
	/** Rectangle allocated with cache and points in onLeave(). */
	int[] touchBox;
	byte variant;

	static {
		// All three hazard timers start at 5000, which initBlinking and initToggling load into
		// their delay slot and ensureBurning gives to a burning hazard.
		burnDuration = 5000;
		blinkDuration = 5000;
		toggleDuration = 5000;
		spawnParams = new short[7];
	}

	public GameUnit(World world) {
		super(world);
	}

	/**
	 * Clears child slots 4 to 7 (burning hazard, marker or beam, upper and lower widgets) and puts
	 * energy, reward, damage, targetability and layer back to their defaults. Because energy ends
	 * at -1, isBusy reports false until new data is loaded.
	 */
	public final void resetState() {
		setChildAt((Sprite) null, 4);
		setChildAt((Sprite) null, 5);
		setChildAt((Sprite) null, 6);
		setChildAt((Sprite) null, 7);
		currentState = -1;
		maxEnergy = -1;
		setEnergy(-1);

		reward = 0;
		damage = 0;
		targetable = true;
		layer = 0;
	}

	public final void dispose() {
		super.release();
	}

	/**
	 * layers[0] carries horizontal motion (moveDirection, startToward, stop) and layers[1]
	 * vertical motion (startAlong with an acceleration), as every method here uses them.
	 */
	public final Walker[] createLayers() {
		layered = true;
		Walker[] arr = new Walker[2];
		arr[0] = new Walker(this);
		arr[1] = new Walker(this);
		return arr;
	}

	/**
	 * Needs data to hold this unit's record, since each branch indexes it directly; the index of
	 * each field differs from type to type, so a record must match the layout of its own type
	 * branch.
	 */
	public final void onDataLoaded() {
		allocState(1);

		switch (type) {
		case 12: {
			short[] params = data;
			short kind = params[5];
			setSprite(2, kind);
			lane = (byte) params[16];
			setLayerOffset(0 + params[8]);
			short energyValue = params[10];
			maxEnergy = energyValue;
			setEnergy(energyValue);
			reward = params[12];
			short layerValue = params[11];
			layer = (byte) layerValue;
			direction8 = (byte) params[14];
			damage = params[15];
			// Record [7] picks horizontal flip: zero leaves the sprite unflipped, any other value
			// flips it.
			if (params[7] == 0) {
				setFlipX(false);
			} else {
				setFlipX(true);
			}
			short anim = params[6];
			playAnimation(anim, true, Codec.frameStep);
			// Sprite kind 1 on animation 35 or 31 moves the unit to layer 26, which
			// showTargetMarker places at markerHeight instead of above the footprint.
			if (kind == 1 && (anim == 35 || anim == 31)) {
				layer = 26;
			}
			// Only layer 24 passes this test. initBurning then turns this unit itself into a
			// burning hazard, and because Geometry.EMPTY is passed as the time, no sound plays and
			// timer 7 holds EMPTY.
			if (layerValue >= 21 && layerValue == 24) {
				initBurning(x, z, lane, Geometry.EMPTY);
			}
			// selected is what isActive returns, and isBusy also needs it, so a zero in [9] leaves
			// the unit inert.
			if (params[9] == 0) {
				selected = false;
			} else {
				selected = true;
			}
			break;
		}

		case 24: {
			short[] params = data;
			short kind = params[5];
			lane = (byte) params[10];
			setSprite(2, kind);
			setLayerOffset(0 + params[8]);
			layer = (byte) params[14];
			reward = params[15];
			// A negative reward is clamped to 0, so a collected bonus then plays the no-reward
			// sound 27 instead of 11.
			if (reward < 0) {
				reward = 0;
			}
			// For a behaviour 18 bonus, this energy is what onStart gives back to the player on
			// collection.
			setEnergy(params[16]);
			if (params[7] == 0) {
				setFlipX(false);
			} else {
				setFlipX(true);
			}
			currentState = -1;
			playAnimation(params[6], true, Codec.frameStep);
			if (params[9] == 0) {
				selected = false;
			} else {
				selected = true;
			}
			break;
		}

		case 57: {
			short[] params = data;
			setSprite(2, params[11]);
			setLayerOffset(0 + params[7]);
			if (params[6] == 0) {
				setFlipX(false);
			} else {
				setFlipX(true);
			}
			playAnimation(params[5], true, Codec.frameStep);
			if (params[8] == 0) {
				selected = false;
			} else {
				selected = true;
			}
			currentState = 0;
			// Energy and damage are both set to 32767, the largest value a short holds.
			setEnergy(32767);
			damage = 32767;
			break;
		}

		case 58: {
			short[] params = data;
			setSprite(2, 9);
			setLayerOffset(0 + params[8]);
			setFlipX(params[7] != 0);
			selected = params[6] != 0;
			short variant = params[5];
			startAnimation(variant, true, Codec.frameStep, true);
			direction8 = 4;
			maxEnergy = 150;
			setEnergy(150);

			Movable board = getOwner();
			// A pooled widget from the board's pool 3 becomes child 5; onUpdate positions it every
			// frame and onStart animates it for type 58.
			Widget beam = (Widget) board.obtainWidget(3);
			beam.initBeam();
			beam.setVariant(variant);
			setChildAt((Sprite) beam, 5);
			setEnergy(150);
			// updateBounds writes the beam outline into this array, so a type 58 unit must pass
			// through here before its bounds are updated.
			corners = new int[8];

			// Starting facing from the variant: 0 gives 0, 4 gives 4, 5 gives 12, and other
			// variants keep the current direction16.
			switch (variant) {
			case 0:
				direction16 = 0;
				break;
			case 4:
				direction16 = 4;
				break;
			case 5:
				direction16 = 12;
				break;
			default:
				break;
			}
			break;
		}

		case 61: {
			short[] params = data;
			int x = this.x;
			int z = this.z;
			// Width and depth in record [5] and [6] are scaled by 1024 (<<10). For example, x 2048
			// and width 3 put the right edge at 2048 + 3072 = 5120.
			short width = params[5];
			short depth = params[6];

			// All three boxes get the same rectangle. updateBounds returns at once for type 61, so
			// they stay fixed where the area was placed.
			points[0] = touchBox[0] = cache[0] = x;
			points[1] = touchBox[1] = cache[1] = z;
			points[2] = touchBox[2] = cache[2] = x + (width << 10);
			points[3] = touchBox[3] = cache[3] = z + (depth << 10);

			onEnter();
			// Layer 23 makes getBonusSlot return 16 for this area, and canLink on layer 23 accepts
			// only hit kinds 7 and 16.
			layer = 23;
			currentState = 0;
			break;
		}

		case 65: {
			short[] params = data;
			setSprite(2, 26);
			setLayerOffset(0 + params[8]);
			setFlipX(params[6] == 1);
			playAnimation(params[5], true, Codec.frameStep);
			selected = params[7] == 1;
			damage = params[11];
			// State 2 makes the first onStart tick launch the platform.
			currentState = 2;
			break;
		}

		case 69:
			allocState(1);
			setSprite(2, 30);
			setLayerOffset(10);
			playAnimation(2, true, Codec.frameStep);
			selected = true;
			setFlipX(true);
			// onEnter also puts type 69 into list 20.
			world.insertSprite(this, 20);
			break;

		case 70: {
			short[] params = data;
			setSprite(2, 15);
			playAnimation(params[5], true, Codec.frameStep);
			short flip = params[7];

			if (flip == 1) {
				setFlipX(true);
			}
			if (flip == 2) {
				setFlipY(true);
			}
			if (flip == 3) {
				setFlipX(true);
				setFlipY(true);
			}
			direction8 = 3;
			setLayerOffset(5);
			lane = 0;
			selected = true;
			setFlipX(true);

			Movable board = getOwner();

			// Upper widget goes to child 6 and lower to child 7; isBusy, unlinkFrom, onUpdate and
			// closeBeam all reach them through these slots.
			Widget upper = (Widget) board.obtainWidget(3);
			upper.initUpper();
			setChildAt((Sprite) upper, 6);

			Widget lower = (Widget) board.obtainWidget(3);
			lower.initLower();
			setChildAt((Sprite) lower, 7);
			break;
		}

		case 72: {
			short[] params = data;
			short mode = params[9];
			// Record [9] indexes FIRE_ANIM_IDS, so a mode outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			setSprite(2, FIRE_ANIM_IDS[mode]);
			setLayerOffset(0);
			setFlipX(true);
			selected = true;
			playAnimation(params[5], true, Codec.frameStep);
			damage = params[8];
			break;
		}

		case 75: {
			short[] params = data;
			setSprite(2, 38);
			setLayerOffset(0 + params[6]);
			setFlipX(true);
			playAnimation(params[5], true, Codec.frameStep);
			selected = true;
			damage = params[7];
			// State 6 makes the first onStart tick launch the shot.
			currentState = 6;
			break;
		}

		case 77: {
			short[] params = data;
			setSprite(2, params[5]);
			setLayerOffset(0 + params[9]);
			selected = params[8] != 0;
			setFlipX(params[7] != 0);
			startAnimation(params[6], true, Codec.frameStep, true);
			short energyValue = params[10];
			// Energy and maximum are read separately, so a vehicle can start below full.
			maxEnergy = params[11];
			setEnergy(energyValue);
			lane = (byte) params[13];
			direction8 = (byte) params[12];
			break;
		}

		case 81:
			// A unit already released (16) or shattered (15) keeps that state and is not
			// re-initialised when its data loads again.
			if (currentState != 16 && currentState != 15) {
				allocState(1);
				short[] params = data;
				setSprite(2, params[5]);
				int offset = 0 + params[8];
				lane = (byte) params[9];
				setLayerOffset(offset);
				if (params[7] == 0) {
					selected = false;
					setFlipX(false);
				} else {
					selected = true;
					setFlipX(true);
				}
				startAnimation(params[6], true, Codec.frameStep, true);
				currentState = 14;
			}
			break;

		default:
			break;
		}
	}

	private void assignLayer(int i) {
		layer = (byte) i;
	}

	public final void setCurrentState(int state) {
		currentState = (byte) state;
	}

	/**
	 * Units that are not dirty skip the whole frame. Type 61 areas have no sprite to animate, so
	 * only their debug outlines and children are handled.
	 */
	public final void onUpdate() {
		if (!dirty) {
			return;
		}
		if (type != 61) {
			updateMotion();
		}
		if (Codec.debugDraw) {
			// Debug outlines: points in blue, cache in yellow, touchBox in red.
			drawOutline(points, 255);
			drawOutline(cache, 0xffff00);
			drawOutline(touchBox, 0xff0000);
		}

		Widget marker = (Widget) (children == null ? null : children[5]);
		if (marker != null) {
			// Facing of the attached marker follows the current animation
			switch (getAnimationId()) {
			case 0:
			case 9:
				direction16 = 0;
				break;
			case 1:
			case 2:
			case 3:
			case 10:
			case 11:
			case 12:
				direction16 = 2;
				break;
			case 4:
			case 13:
				direction16 = 4;
				break;
			case 5:
			case 14:
				direction16 = 12;
				break;
			case 6:
			case 7:
			case 8:
			case 15:
			case 16:
			case 17:
				direction16 = 14;
				break;
			default:
				break;
			}

			// Path point 89 gives the marker's offset from the unit; its second value is
			// subtracted from y before the marker is placed.
			int[] arr = Codec.math.getBuffer(0);
			applyPath(89, arr);

			int dx = arr[0];
			int dy = arr[1];

			Widget widget = (Widget) (children == null ? null : children[5]);
			int x = this.x + dx;
			int y = this.y - dy;
			int z = this.z;
			getAnimationId();
			widget.placeAt(x, y, z);
		}

		Widget upper = (Widget) (children == null ? null : children[6]);
		// Only a unit with an upper widget in child slot 6 (type 70) ticks it here.
		if (upper != null) {
			upper.tick();
		}
	}

	/**
	 * Rebuilds points, cache (the collision box) and touchBox from the current position; type 61
	 * keeps the rectangle set in onDataLoaded.
	 */
	protected final void updateBounds() {
		if (type == 61) {
			return;
		}

		applyOffset(points, x, z);
		if (type == 81) {
			// A type 81 unit keeps only its points; cache[0] is set to Geometry.EMPTY and touchBox
			// is left as it was.
			cache[0] = Geometry.EMPTY;
			return;
		}

		if (type == 58) {
			applyPath(88, corners);

			int baseX = x;
			int baseZ = z;

			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxZ = Integer.MIN_VALUE;

			// For facings 5 to 11, the XOR swaps exchange corner pair 0 with 3 and pair 1 with 2,
			// which reverses the order of the outline.
			if (direction16 >= 5 && direction16 <= 11) {
				corners[0] ^= corners[6];
				corners[6] ^= corners[0];
				corners[0] ^= corners[6];

				corners[1] ^= corners[7];
				corners[7] ^= corners[1];
				corners[1] ^= corners[7];

				corners[2] ^= corners[4];
				corners[4] ^= corners[2];
				corners[2] ^= corners[4];

				corners[3] ^= corners[5];
				corners[5] ^= corners[3];
				corners[3] ^= corners[5];
			}

			// Each corner is moved to world space and the extremes are tracked. The box is then
			// widened by 1 on every side; for example, corner x values 10 to 50 at base x 1000
			// give cache x from 1009 to 1051.
			for (int i = 0; i < (corners.length >> 1); i++) {
				corners[i << 1] += baseX;
				corners[(i << 1) + 1] += baseZ;
				if (corners[i << 1] < minX) {
					minX = corners[i << 1];
				}
				if (corners[i << 1] > maxX) {
					maxX = corners[i << 1];
				}
				if (corners[(i << 1) + 1] < minZ) {
					minZ = corners[(i << 1) + 1];
				}
				if (corners[(i << 1) + 1] > maxZ) {
					maxZ = corners[(i << 1) + 1];
				}
			}
			cache[0] = minX - 1;
			cache[1] = minZ - 1;

			cache[2] = maxX + 1;
			cache[3] = maxZ + 1;
		} else {
			applyBounds(0, cache, x, z);
		}

		// Sprite 22 is the explosion sprite that explode and explodeReset set; for it, touchBox is
		// taken from the offset points instead of frame-1 bounds.
		if (getSpriteId() == 22) {
			applyOffset(touchBox, x, z);
			return;
		}
		applyBounds(1, touchBox, x, z);
	}

	/**
	 * Striker side of checkAttackTargets and checkAreaTargets; an area only strikes while burning
	 * (state 1).
	 */
	public final Movable getPrevious() {
		if (type == 61 && currentState != 1) {
			return null;
		}
		return this;
	}

	/**
	 * Target side of the hit checks: units that are not dirty are skipped, and type 72 is never
	 * hit.
	 */
	public final Movable getNext() {
		if (!dirty) {
			return null;
		}
		if (type == 72) {
			return null;
		}
		return this;
	}

	protected final void onStart() {
		super.onStart();

		switch (type) {
		case 12:
			// Layer 22 units: once no longer busy, animation 0 moves on to 1, and after 1 finishes
			// the unit is released and the selected mission is told of the miss.
			switch (layer) {
			case 22:
				switch (getAnimationId()) {
				case 0:
					if (!isBusy()) {
						playAnimation(1, false, Codec.frameStep);
					}
					break;
				case 1: {
					Movable mission = TileMap.player.getSelected();
					if (isIdle()) {
						release();
						if (mission != null) {
							mission.onMissed(this);
						}
					}
					break;
				}
				default:
					break;
				}
				break;

			default:
				// Record [7] selects the behaviour that drives this unit's tick.
				switch (data[7]) {
				case 1: {
					Movable mission = TileMap.player.getSelected();
					short energyLeft = energy;
					short fullEnergy = maxEnergy;
					switch (getAnimationId()) {
					case 0:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							// Type is always 12 in this branch, so the variant is record [13]; it
							// picks which attack chain (18, 24 or 27) starts after the break
							// sound.
							short variant = type == 12 ? data[13] : -1;
							switch (variant) {
							case 0:
								playAnimation(18, false, Codec.frameStep);
								break;
							case 1:
								playAnimation(24, false, Codec.frameStep);
								break;
							case 2:
								playAnimation(27, false, Codec.frameStep);
								setFlipX(true);
								break;
							case 3:
								playAnimation(27, false, Codec.frameStep);
								break;
							default:
								break;
							}
						}
						break;
					case 13:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(14, false, Codec.frameStep);
						}
						break;
					case 14:
						// A pickup is paid out at most once per 200 ms, and only while reward is
						// positive. After five payouts (payoutsLeft starts at 5) the unit exits.
						if (delays[6] < 0 && reward > 0) {
							spawnPickup();
							delays[6] = 200;
							payoutsLeft--;
						}
						if (isIdle() && payoutsLeft <= 0) {
							onExit();
						}
						break;
					// Dead units on animation 16 or 17 switch to the explosion.
					case 16:
					case 17:
						if (!isBusy()) {
							explode();
						}
						break;
					// Three attack chains run here, each testing for hits on every tick and moving
					// on when its current animation is idle: 18 to 19 to 20 to 30, 24 to 25 to 26
					// to 1, and 27 to 28 to 29 to 3. Sound 33 marks the start of each chain.
					case 18:
						checkAttackTargets();
						if (isIdle()) {
							Codec.instance.playSound(33);
							playAnimation(19, false, Codec.frameStep);
						}
						break;
					case 19:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(20, false, Codec.frameStep);
						}
						break;
					case 20:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(30, false, Codec.frameStep);
						}
						break;
					case 24:
						checkAttackTargets();
						if (isIdle()) {
							Codec.instance.playSound(33);
							playAnimation(25, false, Codec.frameStep);
						}
						break;
					case 25:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(26, false, Codec.frameStep);
						}
						break;
					case 26:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(1, false, Codec.frameStep);
						}
						break;
					case 27:
						checkAttackTargets();
						if (isIdle()) {
							Codec.instance.playSound(33);
							playAnimation(28, false, Codec.frameStep);
						}
						break;
					case 28:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(29, false, Codec.frameStep);
						}
						break;
					case 29:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(3, false, Codec.frameStep);
						}
						break;
					// Damage stages: dead explodes, below half plays 33, below full plays 32. For
					// example, with maxEnergy 100, energy 40 gives 33 and energy 80 gives 32.
					case 31:
						if (!isBusy()) {
							explode();
							break;
						}
						if (energyLeft < fullEnergy >> 1) {
							direction8 = 6;
							playAnimation(33, true, Codec.frameStep);
							break;
						}
						if (energyLeft < fullEnergy) {
							direction8 = 6;
							playAnimation(32, true, Codec.frameStep);
						}
						break;
					case 32:
						// This sound is played on every tick spent on animation 32, not once.
						Codec.instance.playSound(40);
						if (!isBusy()) {
							explode();
							break;
						}
						if (energyLeft < fullEnergy >> 1) {
							playAnimation(33, true, Codec.frameStep);
						}
						break;
					case 33:
						if (!isBusy()) {
							explode();
						}
						break;
					// Same staging as 31 to 33 with animations 35, 36 and 37.
					case 35:
						if (!isBusy()) {
							explode();
							break;
						}
						if (energyLeft < fullEnergy >> 1) {
							direction8 = 6;
							playAnimation(37, true, Codec.frameStep);
							break;
						}
						if (energyLeft < fullEnergy) {
							direction8 = 6;
							playAnimation(36, true, Codec.frameStep);
						}
						break;
					case 36:
						Codec.instance.playSound(40);
						if (!isBusy()) {
							explode();
							break;
						}
						if (energyLeft < fullEnergy >> 1) {
							playAnimation(37, true, Codec.frameStep);
						}
						break;
					case 37:
						if (!isBusy()) {
							explode();
						}
						break;
					default:
						// On any other animation, a destroyed unit reports a miss to the selected
						// mission on every tick it stays like this.
						if (!isBusy() && mission != null) {
							mission.onMissed(this);
						}
						break;
					}
					break;
				}

				case 5:
					stepBehaviour();
					break;

				case 11: {
					Movable mission = TileMap.player.getSelected();
					short energyLeft = energy;
					short fullEnergy = maxEnergy;

					switch (getAnimationId()) {
					case 6:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(27, false, Codec.frameStep);
						}
						break;

					// Below half energy, animation 21 switches to 22, which after the break sound
					// plays 23; when 23 is idle the unit is released.
					case 21:
						if (energyLeft < fullEnergy >> 1) {
							playAnimation(22, false, Codec.frameStep);
						}
						break;

					case 22:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(23, false, Codec.frameStep);
						}
						break;

					case 23:
						if (isIdle()) {
							release();
							if (mission != null) {
								mission.onMissed(this);
							}
						}
						break;

					// Pays pickups every 200 while reward and payoutsLeft are positive, and
					// releases the unit once it is idle with nothing left to pay.
					case 27:
						if (delays[6] < 0 && payoutsLeft > 0 && reward > 0) {
							spawnPickup();
							delays[6] = 200;
							payoutsLeft--;
						}
						if (isIdle() && payoutsLeft <= 0) {
							release();
						}
						break;

					case 31:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(32, false, Codec.frameStep);
						}
						break;

					case 32:
						if (delays[6] < 0 && payoutsLeft > 0 && reward > 0) {
							spawnPickup();
							delays[6] = 200;
							payoutsLeft--;
						}
						// When idle, the unit is released only if its payouts are used up, while
						// the mission is told of the miss either way.
						if (isIdle()) {
							if (payoutsLeft <= 0) {
								release();
							}
							if (mission != null) {
								mission.onMissed(this);
							}
						}
						break;

					case 33:
						if (energyLeft < fullEnergy) {
							playAnimation(34, false, Codec.frameStep);
						}
						break;

					case 34:
						if (!isBusy()) {
							Movable burning;
							// A burning hazard attached in child slot 4 is released before the
							// explosion, so it does not outlive its owner.
							if ((burning = (Movable) (children == null ? null : children[4])) != null) {
								burning.release();
							}
							explode();
						}
						break;

					default:
						if (!isBusy() && mission != null) {
							mission.onMissed(this);
						}
						break;
					}
					break;
				}

				case 17: {
					Movable mission = TileMap.player.getSelected();

					switch (getAnimationId()) {
					case 1:
						checkAttackTargets();
						if (isIdle()) {
							playAnimation(2, true, Codec.frameStep);
						}
						break;

					case 2:
						checkAttackTargets();
						// A timer slot holding Geometry.EMPTY counts as not running, so only a
						// real countdown that has reached zero releases the unit.
						if (delays[7] <= 0 && delays[7] != Geometry.EMPTY) {
							release();
						}
						break;

					// Sound 45 is played on every tick of this animation; when timer 6 runs out,
					// explodeReset starts the explosion and sets currentState to -1.
					case 5:
						Codec.instance.playSound(45);
						if (delays[6] <= 0 && delays[6] != Geometry.EMPTY) {
							direction8 = 0;
							explodeReset();
						}
						break;

					case 7:
						if (delays[6] <= 0 && delays[6] != Geometry.EMPTY) {
							// The two cases alternate frames 7 and 8 every toggleDuration ms, and
							// flip currentState between 1 and 0. getBonusSlot maps that to 14 or
							// 13 for toggling units.
							delays[6] = toggleDuration;
							currentState = 0;
							playAnimation(8, true, Codec.frameStep);
						}
						break;

					case 8:
						if (delays[6] <= 0 && delays[6] != Geometry.EMPTY) {
							delays[6] = toggleDuration;
							currentState = 1;
							playAnimation(7, true, Codec.frameStep);
						}
						break;

					default:
						if (!isBusy() && mission != null) {
							mission.onMissed(this);
						}
						break;
					}
					break;
				}

				case 22:
					checkAttackTargets();
					if (isIdle()) {
						release();
					}
					break;

				case 24:
					switch (getAnimationId()) {
					case 1:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(5, false, Codec.frameStep);
						}
						break;

					case 5:
					case 7:
						if (isIdle()) {
							Movable mission;
							if ((mission = TileMap.player.getSelected()) != null) {
								mission.onMissed(this);
							}
							// State 13 marks the unit as finished, which makes destroy return at
							// once.
							currentState = 13;
							release();
						}
						break;

					case 6:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(7, false, Codec.frameStep);
						}
						break;

					default:
						break;
					}
					break;

				case 27:
					switch (getAnimationId()) {
					case 3:
						checkAttackTargets();
						if (!isBusy()) {
							direction8 = 4;
							playAnimation(4, false, Codec.frameStep);
							setLayerOffset(1);
							Codec.instance.playSound(12);
						}
						break;

					case 4: {
						Movable mission = TileMap.player.getSelected();
						if (isIdle()) {
							if (mission != null) {
								mission.onMissed(this);
							}
							playAnimation(5, false, Codec.frameStep);
						}
						break;
					}

					default:
						break;
					}
					break;

				case 28:
					switch (getAnimationId()) {
					case 1:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(24, false, Codec.frameStep);
						}
						break;

					case 15:
						if (energy < maxEnergy) {
							playAnimation(25, true, Codec.frameStep);
						}
						break;

					case 24:
						if (delays[6] < 0 && payoutsLeft > 0 && reward > 0) {
							spawnPickup();
							delays[6] = 200;
							payoutsLeft--;
						}
						if (isIdle() && payoutsLeft <= 0) {
							release();
						}
						break;

					case 25:
						// Every 3000 of timer 6, a pooled unit from createUnit is turned into a
						// falling drop at this unit's place and lane.
						if (delays[6] < 0) {
							delays[6] = 3000;
							Movable drop = getOwner().createUnit();
							drop.spawnDrop(x, y, z, lane);
						}
						if (!isBusy()) {
							playAnimation(26, false, Codec.frameStep);
							Codec.instance.playSound(12);
						}
						break;

					case 26:
						if (isIdle()) {
							release();
						}
						break;

					default:
						break;
					}
					break;

				case 39:
					switch (getAnimationId()) {
					case 5:
						if (!isBusy()) {
							Codec.instance.playSound(12);
							playAnimation(6, false, Codec.frameStep);
						}
						break;

					case 6:
						if (isIdle()) {
							Movable mission;
							if ((mission = TileMap.player.getSelected()) != null) {
								mission.onMissed(this);
							}
							playAnimation(7, false, Codec.frameStep);
						}
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
				break;
			}
			break;

		case 24:
			// Bonuses act only while dirty; behaviour 5 is the hopping coin in stepBehaviour, and
			// the rest are collected on first overlap with the player.
			if (dirty) {
				Battle player = TileMap.player;
				switch (data[7]) {
				case 5:
					stepBehaviour();
					break;

				case 18: {
					getAnimationId();
					if (Codec.math.overlaps(cache, player.getHitbox())) {
						if (reward > 0) {
							Codec.instance.playSound(11);
						} else {
							Codec.instance.playSound(27);
						}
						Movable mission;
						if ((mission = player.getSelected()) != null) {
							mission.onCollected(this);
						}
						currentState = 13;
						release();
						// After collection, a behaviour 18 bonus also gives its energy back to the
						// player when the energy is positive.
						if (energy > 0) {
							player.restoreEnergy(energy);
						}
					}
					break;
				}

				default:
					if (Codec.math.overlaps(cache, player.getHitbox())) {
						if (reward > 0) {
							Codec.instance.playSound(11);
						} else {
							Codec.instance.playSound(27);
						}
						Movable mission;
						if ((mission = player.getSelected()) != null) {
							mission.onCollected(this);
						}
						currentState = 13;
						release();
					}
					break;
				}

				short[] params = data;
				short message = -1;
				// Only a record whose [0] matches this type can carry a message; BONUS_RECORD has
				// -1 in [12], so dropped bonuses never show one.
				if (params != null && params[0] == type) {
					message = params[12];
				}
				if (message > 0 && Codec.math.overlaps(cache, player.getHitbox())) {
					getOwner().getHud().showMessage(601, message);
					release();
				}
			}
			break;

		case 57:
			switch (currentState) {
			case -1:
			// Waits for the selected mission to start grabbing, then plays the grab sound, locks
			// the camera and moves to state 1.
			case 0: {
				Movable mission = TileMap.player.getSelected();
				if (mission != null && mission.isGrabbing()) {
					Codec.instance.playSound(31);
					currentState = 1;
					getOwner().getCamera().setLocked(true);
				}
				break;
			}

			case 1: {
				Movable mission = TileMap.player.getSelected();
				short[] params = data;
				short grabHeading = params[9];
				// The heading comes from [9] and the speed from [10] scaled by 1024; the unit only
				// moves and is pulled along while the mission is in mode 3.
				int speed = params[10] << 10;
				if (mission != null && mission.isGrabbing()) {
					if (mission.getMode() == 3) {
						layers[0].moveDirection(grabHeading, speed);
						mission.grab(this);
					}
					checkAttackTargets();
				}
				break;
			}

			default:
				break;
			}
			break;

		case 58: {
			Widget marker = (Widget) (children == null ? null : children[5]);
			if (marker != null) {
				marker.animate();
			}
			break;
		}

		case 61: {
			switch (currentState) {
			// While burning, the area strikes list 18 units; when timer 6 runs out it goes out and
			// puts out every burning neighbour through clearChain.
			case 1:
				checkAreaTargets();
				if (delays[6] < 0) {
					currentState = 0;
					clearChain();
				}
				break;
			default:
				break;
			}
			Battle player = TileMap.player;
			int[] hurtBox = touchBox;
			int[] cells = player.getHitbox();
			// The player's alarm widget (prev link 13) pulses when the player is not on tile 20
			// and the containment test between the player's hitbox and this area's touchBox
			// passes.
			if (player.tileAt(player.x, player.z) != 20 && Codec.contains(cells, hurtBox)) {
				Widget alarm = (Widget) TileMap.player.getPrevLink(13);
				alarm.pulse();
			}
			break;
		}

		case 65: {
			short[] params = data;
			switch (currentState) {
			// Launch: heading and speed ([10] scaled by 1024) are set once, then the platform
			// rides in state 3.
			case 2: {
				int speed = params[10] << 10;
				setSpeedMode(2);
				layers[0].moveDirection(heading, speed);
				currentState = 3;
				settled = false;
				break;
			}

			case 3: {
				int frame = getAnimationId();
				int[] box = Codec.math.getBuffer(0);
				// Probes use the frame-0 bounds, falling back to the offset points when the sprite
				// has no bounds.
				applyBounds(0, box, x, z);
				if (box[0] == Geometry.EMPTY) {
					applyOffset(box, x, z);
				}
				int left = box[0];
				int top = box[1];
				int right = box[2];
				int bottom = box[3];
				int centerX = x;
				int centerZ = z;
				Movable board = getOwner();

				int tileType1 = board.tileAt(left, top);
				int tileType1B = board.tileAt(left, bottom);
				int tileType2 = board.tileAt(right, top);
				int tileType2B = board.tileAt(right, bottom);
				int tileType3 = board.tileAt(centerX, centerZ);

				// All corners and the center must be on tile 19
				boolean canMove = tileType1 == 19 && tileType1B == 19 && tileType2 == 19 && tileType2B == 19
						&& tileType3 == 19;

				if (!canMove && !settled) {
					box[1] -= sinkOffset;
					box[3] -= sinkOffset;
					if (frame != 1) {
						playAnimation(1, true, Codec.frameStep);
					}
				} else {
					// Once every corner and the centre have touched tile 19, settled stays set.
					// From then on, leaving tile 19 only ends the ride after timers[6] runs out,
					// which starts at 1000 when frame 0 is entered.
					settled = true;
					if (frame != 0) {
						delays[6] = 1000;
						playAnimation(0, true, Codec.frameStep);
					}
					int timeLeft = delays[6];
					// After settling, leaving tile 19 with timer 6 run out ends the ride: the
					// platform stops, plays 3 and moves to state 4, then to 5 once idle, where it
					// leaves the world.
					if (!canMove && timeLeft < 0) {
						Codec.instance.playSound(12);
						currentState = 4;
						playAnimation(3, false, Codec.frameStep);
						layers[0].stop();
						break;
					}
				}
				// The player is carried along on every riding tick that does not end the ride.
				TileMap.player.followPlatform(this);
				break;
			}

			case 4:
				if (isIdle()) {
					currentState = 5;
				}
				break;

			case 5:
				setFlipX(false);
				selected = false;
				onExit();
				currentState = -1;
				break;

			default:
				break;
			}
			break;
		}

		case 68: {
			Movable board = getOwner();
			int newX = x;
			int newZ = z;

			Movable camera = board.getCamera();
			int[] view = camera.getViewBounds();
			int[] box = getBounds();
			// A unit that has left the view entirely re-enters from the other side. For example,
			// with view x 0 to 10000 and a box 500 wide starting at 10100, x moves back by 10500.
			if (box[0] > view[2]) {
				newX -= camera.getViewWidth() + (box[2] - box[0]);
			}
			if (box[2] < view[0]) {
				newX += camera.getViewWidth() + (box[2] - box[0]);
			}

			if (box[1] > view[3]) {
				newZ -= camera.getViewHeight() + (box[3] - box[1]);
			} else if (box[3] < view[1]) {
				newZ += camera.getViewHeight() + (box[3] - box[1]);
			}

			// Height is always reset to 0 on a wrap.
			setPosition(newX, 0, newZ);
			updateBounds();
			break;
		}

		case 69: {
			// The post counts as touched only while the player attacks and the player's span
			// overlaps the post's offset box.
			boolean touching = false;
			if (TileMap.player.isAttacking()) {
				int[] playerBox = TileMap.player.getSpan();
				int[] box = Codec.math.getBuffer(1);
				applyOffset(box, x, z);
				if (box[0] == Geometry.EMPTY) {
					applyOffset(box, x, z);
				}
				if (Codec.math.overlaps(box, playerBox)) {
					touching = true;
				}
			}
			switch (currentState) {
			case 0:
				// First touch plays 3 and starts a 3000 timer, then falls through to set state 1;
				// with no touch, state 0 returns here.
				if (touching) {
					playAnimation(3, false, Codec.frameStep);
					delays[6] = 3000;
					break;
				}
				return;
			case 1:
				if (getAnimationId() == 3 && isIdle()) {
					setFlipX(false);
				}
				// When the player is not touching and timer 6 has run out, the post flips back,
				// replays 2 and returns to state 0.
				if (!touching) {
					if (delays[6] < 0) {
						setFlipX(true);
						playAnimation(2, false, Codec.frameStep);
						currentState = 0;
					}
				}
				return;
			default:
				break;
			}
			currentState = 1;
			break;
		}

		case 70: {
			Widget upper = (Widget) (children == null ? null : children[6]);
			// Assumes child 6 holds the upper widget set up for type 70; an open gate closes when
			// timer 6 runs out.
			if (upper.isOpen()) {
				upper.animate();
				if (delays[6] < 0) {
					closeBeam();
				}
			}
			break;
		}

		case 72:
			// Modes 0 and 2 teleport the player; mode 1 does not.
			switch (data[9]) {
			case 0:
				tryTeleportPlayer();
				break;
			case 2:
				tryTeleportPlayer();
				break;
			default:
				break;
			}
			break;

		case 75: {
			short[] params = data;
			Widget beam = (Widget) getPrevLink(8);
			boolean facingLeft = params[10] == 1;
			switch (currentState) {
			case 6: {
				beam.activate();
				int distance = params[8] << 10;
				int height = params[9] << 10;
				// launchSpeed takes the distance and height scaled by 1024 together with
				// descentRate, and its result becomes the horizontal walker's acceleration.
				int launch = Codec.math.launchSpeed(distance, descentRate, height);
				int startHeading = facingLeft ? 0 : 4;
				layers[0].moveDirection(startHeading, distance);
				setFlipX(!facingLeft);
				layers[0].acceleration = launch;
				currentState = 7;
				break;
			}

			case 7: {
				if (layers[0].speed < descentRate) {
					onEnabledChanged();
					playAnimation(2, false, Codec.frameStep);
					currentState = 8;
					Codec.instance.playSound(34);
				}
				// The sign of dx decides which side the player is on; the beam pulses only for a
				// player ahead of the shot within triggerDistance.
				int dx = x - TileMap.player.x;
				if (facingLeft) {
					if (dx > -triggerDistance && dx < 0) {
						beam.pulse();
					}
				} else if (dx < triggerDistance && dx > 0) {
					beam.pulse();
				}
				if (hasLanded()) {
					beam.hide();
					break;
				}
				int[] view = getOwner().getCamera().getViewBounds();
				// The beam is kept on screen and raised by beamHeightOffset even while the shot
				// itself is off view.
				int beamX = Codec.math.clamp(x, view[0] + screenMargin, view[2] - screenMargin);
				int beamY = y + beamHeightOffset;
				beam.setTarget(beamX, beamY, z);
				break;
			}

			case 8:
				if (isIdle()) {
					release();
				}
				break;

			default:
				break;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Behaviour 5 bonuses and drops, keyed by animation. Cases 2 and the matching default fall to
	 * the end, which marks the unit finished (13) and releases it; every other case returns before
	 * that.
	 */
	private void stepBehaviour() {
		Battle player = TileMap.player;

		switch (getAnimationId()) {
		case 0:
			switch (currentState) {
			// Landed bonus: below 2000 left it blinks, flipping each time bit 0x80 of the
			// countdown changes (every 128); at 0 it is released. It then homes on the player and
			// starts a hop at half jumpVelocity.
			case 9:
				if (hasLanded()) {
					int timeLeft = delays[6];
					if (timeLeft < 2000) {
						setFlipX((timeLeft & 0x80) == 0);
					}
					if (timeLeft <= 0) {
						release();
					}
					layers[0].startToward(player.x, player.z, homingSpeed, true);
					layers[1].startAlong(0, Codec.frameStep, 0, jumpVelocity >> 1);
					layers[1].acceleration = jumpGravity;
					animSpeed = (short) (Codec.frameStep << 2);
					currentState = 11;
				}
				break;

			case 10:
				// Falling stage after initBonus: the first tick below ground snaps it to height 0
				// and moves it to the landed state.
				if (y < 0) {
					setPosition(x, 0, z);
					onEnabledChanged();
					currentState = 9;
				}
				break;

			case 11: {
				int velocity = layers[1].speed;
				if (y < 0) {
					layers[0].startToward(player.x, player.z, homingSpeed, true);
					setPosition(x, 0, z);
					// Bounce back up with half the speed
					layers[1].speed = -velocity >> 1;
				}
				break;
			}

			default:
				break;
			}

			// Any overlap with the player collects the bonus: points are paid, state 13 stops
			// further collection, and animation 2 plays before the release.
			if (Codec.math.overlaps(cache, player.getHitbox())) {
				Codec.instance.playSound(11);
				Movable mission;
				if ((mission = player.getSelected()) != null) {
					mission.onCollected(this);
				}
				currentState = 13;
				Battle.addPoints(reward);
				playAnimation(2, false, Codec.frameStep);
			}
			return;

		case 2:
			if (isIdle()) {
				break;
			}
			return;

		case 3:
			if (Codec.math.overlaps(cache, player.getHitbox())) {
				Codec.instance.playSound(11);
				// Animation 3 pays a fixed 200 points on overlap and plays 4, which releases the
				// unit once idle.
				Battle.addPoints(200);
				Movable mission;
				if ((mission = player.getSelected()) != null) {
					mission.onCollected(this);
				}
				playAnimation(4, false, Codec.frameStep);
			}
			return;

		case 4:
			if (isIdle()) {
				release();
			}
			return;

		case 5:
			// A falling drop from spawnDrop switches to its ground loop 6 when it reaches height
			// 0.
			if (y <= 0) {
				onEnabledChanged();
				setLayerOffset(1);
				playAnimation(6, true, Codec.frameStep);
			}
			return;

		case 6: {
			if (!isBusy()) {
				// A layer 65 drop that is no longer busy plays 7 and counts as missed.
				if (layer == 65) {
					onEnabledChanged();
					playAnimation(7, false, Codec.frameStep);

					Movable mission;
					if ((mission = player.getSelected()) != null) {
						mission.onMissed(this);
					}
				}
			}
			if (Codec.math.overlaps(cache, player.getHitbox())) {
				// A drop is collected only by a player in the same lane.
				if (lane == player.lane) {
					Codec.instance.playSound(27);

					Movable mission;
					if ((mission = player.getSelected()) != null) {
						mission.onCollected(this);
					}
					currentState = 13;
					Battle.addPoints(reward);
					playAnimation(7, false, Codec.frameStep);
				}
			}

			int timeLeft = delays[6];
			// Blinks below 1000 left and is released at 0; Geometry.EMPTY counts as no timer.
			if (timeLeft < 1000 && timeLeft != Geometry.EMPTY) {
				setFlipX((timeLeft & 0x80) == 0);
			}

			if (timeLeft <= 0 && timeLeft != Geometry.EMPTY) {
				release();
			}
			return;
		}

		case 7:
			if (isIdle()) {
				release();
			}
			return;

		case 8:
			if (isIdle()) {
				playAnimation(5, true, Codec.frameStep);
			}
			return;

		default:
			if (Codec.math.overlaps(cache, player.getHitbox())) {
				if (reward > 0) {
					Codec.instance.playSound(11);
				} else {
					Codec.instance.playSound(27);
				}
				Movable mission;
				if ((mission = player.getSelected()) != null) {
					mission.onCollected(this);
				}
				break;
			}
			return;
		}

		currentState = 13;
		release();
	}

	/**
	 * Layer 26 units place the marker at markerHeight below z; others place it frameStep<<4 above
	 * the first coordinate of the footprint.
	 */
	private void showTargetMarker(Movable board, int offset, boolean flipFlag) {
		byte kind = layer;
		applyOffset(points, x, z);
		if (kind == 26) {
			board.showMarker(12, x, z - markerHeight, flipFlag);
			return;
		}
		board.showMarker(12, x, points[1] - (Codec.frameStep << 4), flipFlag);
	}

	public final void spawnDrop(int gx, int gy, int gz, int dropLane) {
		// The position set here is replaced just after except for z, which stays gz + 25600
		// because resetPosition reads this.z.
		setPosition(gx, gy + 25600, gz + 25600);
		type = 12;
		assignLayer(65);
		reward = 10;
		setLayerOffset(5);
		delays[6] = 5000;
		setSprite(2, 5);
		playAnimation(8, false, Codec.frameStep);
		onEnter();
		// Random x across the screen and a random extra height, so drops fall from spread-out
		// points.
		int dropX = Codec.math.random(Codec.screenLeft, Codec.screenWidth + Codec.screenLeft);
		int extraHeight = Codec.math.random(1, 10) * 5 << 10;
		resetPosition(dropX, dropHeight + extraHeight, z);
		// Falls at the constant speed -dropHeight, with no acceleration.
		layers[1].startAlong(0, Codec.frameStep, 0, -dropHeight);
		layers[1].acceleration = 0;
		lane = (byte) dropLane;
		setLayerOffset(5);
		direction8 = 1;
		maxEnergy = 10;
		// Energy 10 makes the drop busy, which layer 65 in stepBehaviour waits on before counting
		// a miss.
		setEnergy(10);
	}

	/**
	 * Takes a pooled unit from the owner and makes it a bonus worth 2 at this unit's place and
	 * lane.
	 */
	public final void spawnPickup() {
		Movable pickup = getOwner().createUnit();
		pickup.initPickup(x, y, z, lane);
	}

	public final void initPickup(int x, int y, int z, int pickupLane) {
		setPosition(x, y, z);
		initBonus(2);
		lane = (byte) pickupLane;
		setLayerOffset(5);
	}

	private void ensureBurning() {
		Movable burning;

		// An active type 12 child in slot 4 only has its timer refreshed; with no active child, a
		// new hazard is made and attached, and an active child of any other type is left alone.
		if ((burning = (Movable) (children == null ? null : children[4])) != null && burning.isActive()) {
			if (((Sprite) burning).type == 12) {
				burning.setMainTimer(burnDuration);
				return;
			}
		} else {
			Movable hazard = getOwner().createUnit();
			hazard.initBurning(x, z, lane, burnDuration);
			hazard.setPosition(x, y, z);
			setChildAt((Sprite) hazard, 4);
		}
	}

	/**
	 * Bonuses, areas and layer 65 drops never act as strikers; every other unit is its own
	 * striker.
	 */
	public final Movable getStriker() {
		byte kind = layer;
		if (type != 24 && type != 61 && kind != 65) {
			return this;
		}
		return null;
	}

	public final void initBonus(int amount) {
		type = 24;
		// A dropped bonus has no record of its own: its tick reads a coin's behaviour (5, stepBehaviour).
		data = BONUS_RECORD;
		assignLayer(10);
		reward = amount;
		setFlipX(true);
		selected = true;
		setLayerOffset(5);
		delays[6] = 10000;

		setSprite(2, 5);
		playAnimation(0, true, Codec.frameStep);
		// A pool unit comes into play (shown and ticked), as a shot does, then into lists 0 and 12.
		activate();
		onEnter();
		// State 10 is the falling stage stepBehaviour handles first.
		currentState = 10;
		if (Codec.math.random(0, 2) == 1) {
			layers[0].moveDirection(4, scatterSpeed);
		} else {
			layers[0].moveDirection(0, scatterSpeed);
		}
		layers[1].startAlong(0, Codec.frameStep, 0, jumpVelocity);
		layers[1].acceleration = jumpGravity;
	}

	/**
	 * Undoes onEnter's list placement, so both must choose lists by the same type.
	 */
	public final void onExit() {
		World owner;
		(owner = world).removeSprite(this, 0);
		switch (type) {
		case 24:
			owner.removeSprite(this, 12);
			break;

		case 69:
			owner.removeSprite(this, 20);
			break;

		default:
			if (isShipType()) {
				owner.removeSprite(this, 23);
			} else {
				owner.removeSprite(this, 11);
			}
			break;
		}
	}

	/**
	 * Always list 0, then 12 for bonuses, 20 for type 69, 23 for ship types 65 and 75, or 11
	 * otherwise; checkAttackTargets walks list 11.
	 */
	public final void onEnter() {
		getType();
		World owner;
		(owner = world).insertSprite(this, 0);
		switch (type) {
		case 24:
			owner.insertSprite(this, 12);
			break;

		case 69:
			owner.insertSprite(this, 20);
			break;

		default:
			if (isShipType()) {
				owner.insertSprite(this, 23);
			} else {
				owner.insertSprite(this, 11);
			}
			break;
		}
	}

	public final int[] getOffsets() {
		return cache;
	}

	public final void collide(Movable other) {
		if (type == 70) {
			super.collide(other);
			return;
		}

		if (type == 58) {
			int[] otherBox = other.getOffsets();

			boolean crossed = false;

			// Each step copies four ints, two neighbouring corners, as one edge; the first edge
			// that crosses the other unit's box stops the loop.
			int[] segment = Codec.math.getBuffer(0);
			int[] crossing = Codec.math.getBuffer(1);
			int i = 0;
			for (; i < 3; i++) {
				System.arraycopy(corners, i << 1, segment, 0, 4);
				Codec.math.intersect(segment, otherBox, crossing);
				if (crossing[0] != Geometry.EMPTY) {
					crossed = true;
					break;
				}
			}

			// The loop only reaches 3 when no edge crossed, so the closing edge is tested only
			// then.
			if (i == 3) {
				// Closing edge from the last corner back to the first
				segment[0] = corners[6];
				segment[1] = corners[7];
				segment[2] = corners[0];
				segment[3] = corners[1];
				Codec.math.intersect(segment, otherBox, crossing);
				crossed = crossing[0] != Geometry.EMPTY;
			}

			if (crossed && other.isTouchable()) {
				other.hitByBeam(this);
			}
		} else {
			// Type 72 captures type 6 units that enter its box, only in modes 1 and 2 (see
			// acceptsKind).
			if (type == 72 && ((Sprite) other).type == 6) {

				if (acceptsKind(((Sprite) other).type)) {
					int[] box = cache;

					if (Codec.pointInBounds(other.getX(), other.getZ(), box)) {
						// The shift applies after the addition, so a box from 1000 to 3000 puts
						// the unit at 2000.
						other.setPosition(box[2] + box[0] >> 1, 0, box[3] + box[1] >> 1);
						other.capture();
					}
				}
			}
		}

		// A shot touching a solid unit lands the same way as in onStart state 7 and turns its beam
		// off.
		if (type == 75 && other.isSolid()) {
			Codec.instance.playSound(34);
			onEnabledChanged();
			playAnimation(2, false, Codec.frameStep);
			currentState = 8;

			Widget beam = (Widget) getPrevLink(8);
			beam.deactivate();
		}
	}

	/**
	 * Records for types 12, 24 and 72 spawn only with a 1 in their flag field ([17] or [10]); all
	 * other types always spawn.
	 */
	public final boolean shouldSpawn() {
		Codec.instance.debugPrint(new StringBuffer().append("ID:").append(getType()).toString());
		switch (type) {
		case 12:
			if (data[17] == 1) {
				return true;
			}
			return false;

		case 24:
			if (data[17] == 1) {
				return true;
			}
			return false;

		case 72:
			if (data[10] == 1) {
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	public final int[] getHitBox() {
		return cache;
	}

	/**
	 * Handles being struck: energy units lose the hitter's damage, areas catch fire from hit kinds
	 * 7 and 16, and a closed type 70 gate opens.
	 */
	public final void unlinkFrom(Movable hitter) {

		if (type == 12) {
			if (isBusy()) {
				int hitDamage = hitter.getSpeedLimit();
				Battle player = TileMap.player;
				Movable board = getOwner();

				setEnergy(energy - hitDamage);
				// The target marker is redrawn when the struck unit is the player's current
				// target.
				if (player.getTarget() == this) {
					showTargetMarker(board, 12, true);
				}

				// Layer 24 units start or refresh a burning hazard on every hit.
				if (layer == 25) {
					ensureBurning();
				}
				if (!isBusy()) {
					onDeath();
					direction8 = 0;
					clearTarget();
				}
				return;
			}
		} else if (type == 61) {
			if (hitter.getBonusSlot() == 7 || hitter.getBonusSlot() == 16) {
				if (currentState != 1) {
					// An area already burning keeps its own timer; a new one burns as long as the
					// hitter's timer says, or 2500 when that is 0.
					ignite(hitter.getMainTimer());
				}
				return;
			}
		} else {
			if (type == 70) {
				Widget upper = (Widget) (children == null ? null : children[6]);

				if (!upper.isOpen()) {
					int[] arr = Codec.math.getBuffer(0);
					// Path points 11 and 12 give where the gate's upper and lower parts go
					// relative to the unit.
					applyPath(11, arr);
					upper.placeUpper(arr[0] + x, -arr[1], z);

					applyPath(12, arr);
					int lowerX = arr[0] + x;
					int lowerZ = z + arr[1];
					Widget lower = (Widget) (children == null ? null : children[7]);
					lower.placeLower(lowerX, lowerZ);

					delays[6] = 5000;
					direction8 = 5;

					World owner = world;
					((Movable) owner).beamOpened(this);

					short[] record = data;
					Sprite linked;
					if ((linked = owner.findByKind(record[6], 7)) != null) {
						boolean allowed = true;
						int requiredType = ((Movable) linked).getRequiredType();
						Movable mission = TileMap.player.getSelected();
						// A linked unit whose required type is positive is only destroyed when the
						// selected mission is that type.
						if (requiredType > 0 && mission != null && ((Sprite) mission).getType() != requiredType) {
							allowed = false;
						}
						if (allowed) {
							((Movable) linked).destroy();
						}
					}
				}
				// Struck gates always drop the target lock.
				clearTarget();
				return;
			}

			if (type == 77 && isBusy()) {
				int hitDamage = hitter.getSpeedLimit();
				Battle player = TileMap.player;
				getOwner();

				setEnergy(energy - hitDamage);
				if (layer == 25) {
					ensureBurning();
				}
				Movable mission;
				if (!isBusy() && (mission = player.getSelected()) != null) {
					mission.onMissed(this);
				}
			}
		}
	}

	public final void destroy() {
		// State 13 means the unit is already finished, so it is not reset again.
		if (currentState == 13) {
			return;
		}
		if (type == 24) {
			release();
			onEnter();
			return;
		}
		if (selected) {
			release();
			onEnter();
		}
	}

	public final void restart() {
		super.restart();

		// A unit with an upper widget has its gate closed when restarted.
		Widget upper = (Widget) (children == null ? null : children[6]);
		if (upper != null) {
			closeBeam();
		}
		// Type 81 keeps its release or shatter state across a restart.
		if (type != 81) {
			currentState = -1;
		}
		targetable = true;
		payoutsLeft = 5;
		stunned = false;
	}

	public final void clearState() {
		super.clearState();
		if (type != 70) {
			setFlipX(false);
		}
	}

	/**
	 * Assumes child slots 6 and 7 hold the gate widgets; a linked unit in list 7 is only unflipped
	 * when it lies within TileMap.nearLimit.
	 */
	private void closeBeam() {
		Widget upper = (Widget) (children == null ? null : children[6]);
		upper.hide();
		Widget lower = (Widget) (children == null ? null : children[7]);
		lower.reset();

		direction8 = 3;

		World owner = world;
		((Movable) owner).beamClosed(this);

		short[] record = data;
		Sprite linked;
		if ((linked = owner.findByKind(record[6], 7)) != null
				&& Unit.distance(this, (Movable) linked) < TileMap.nearLimit) {
			linked.setFlipX(false);
		}
	}

	/**
	 * A time of 0 means the default 2500. The fire spreads to every overlapping type 61 not yet
	 * burning; since this area is set burning before the walk, each one is reached only once.
	 */
	public final void ignite(int time) {
		int duration = time == 0 ? 2500 : time;
		currentState = 1;
		delays[6] = duration;
		damage = 2;
		int spread = duration;

		TileMap map = (TileMap) getOwner();
		Sprite sprite = map.getHead(7);
		while (sprite != null) {
			if (sprite == this) {
				// Moves to the next list 7 entry, using the link table when there is one.
				sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[7] << 1) + 1];
				continue;
			}

			if (sprite.type == 63) {
				Movable unit = (Movable) sprite;
				// Overlapping type 63 units enter the world when the fire reaches them.
				if (Codec.math.overlaps(touchBox, unit.getBounds())) {
					unit.onEnter();
				}
			} else if (sprite.type == 61) {
				Movable unit = (Movable) sprite;
				if (Codec.math.overlaps(touchBox, unit.getBounds()) && unit.getState() != 1) {
					unit.ignite(spread);
				}
			}

			sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[7] << 1) + 1];
		}
	}

	/**
	 * Layer-specific rules come first: for example layer 22 takes only hit kind 3 and layer 25
	 * never takes 7 or 16. After that the group decides, for example group 1 accepts hit kinds 0,
	 * 5, 9 and 2.
	 */
	public final boolean canLink(Movable other) {
		int hitKind = other.getBonusSlot();
		switch (layer) {
		case 22:
			return hitKind == 3;
		case 23:
			return hitKind == 7 || hitKind == 16;
		case 25:
			if (hitKind != 7 && hitKind != 16) {
				break;
			}
			return false;
		case 65:
			return hitKind == 0 || hitKind == 5;
		default:
			break;
		}

		switch (getGroup()) {
		case 0:
		case 2:
		case 6:
			return hitKind != -1;
		case 1:
			return hitKind == 0 || hitKind == 5 || hitKind == 9 || hitKind == 2;
		case 3:
			return hitKind == 1 || hitKind == 8 || hitKind == 2 || hitKind == 12 || hitKind == 6;
		case 5:
			return hitKind == 0 || hitKind == 5 || hitKind == 9;
		default:
			return false;
		}
	}

	/**
	 * Hit kind this unit presents as a striker: layer 21 gives 3, toggling layer 67 gives 13 or 14
	 * by state, layer 24 gives 7, layer 23 gives 16, a type 75 shot gives 10, and anything else
	 * gives 2.
	 */
	public final int getBonusSlot() {
		byte kind = layer;
		if (kind == 21) {
			return 3;
		}
		if (kind == 67) {
			if (currentState == 0) {
				return 13;
			}
			if (currentState == 1) {
				return 14;
			}
		} else {
			if (kind == 24) {
				return 7;
			}
			if (kind == 23) {
				return 16;
			}
		}

		if (type == 75) {
			return 10;
		}

		return 2;
	}

	public final int getSpeedLimit() {
		return damage;
	}

	public final int[] getSpan() {
		return touchBox;
	}

	/**
	 * A game unit acts (Entity.updateActive) while it is in play, alive or not: its break, drop and
	 * pick-up steps wait for isBusy to end, which UnitActor's alive test would never let it see.
	 */
	public final boolean isActive() {
		return selected;
	}

	/**
	 * A gate counts as busy while closed; any other unit counts as busy while selected with energy
	 * above 0.
	 */
	public final boolean isBusy() {
		if (type == 70) {
			Widget upper = (Widget) (children == null ? null : children[6]);
			return !upper.isOpen();
		}
		return selected && energy > 0;
	}

	private void checkAttackTargets() {
		TileMap map = (TileMap) getOwner();
		for (Sprite sprite = map.getHead(11); sprite != null; sprite = sprite.links == null ? sprite.nextLink
				: sprite.links[(sprite.linkSlots[11] << 1) + 1]) {
			// Only types 12 and 61 are tested from list 11, and each must accept this striker
			// through canLink before the boxes are compared.
			if (sprite.type == 12 || sprite.type == 61) {
				Movable unit = (Movable) sprite;
				Movable target = unit.getNext();
				Movable striker = getPrevious();

				if (target != null && striker != null && target.canLink(striker)
						&& Codec.math.overlaps(target.getOffsets(), striker.getSpan())) {
					target.unlinkFrom(this);
					onHitLanded();
				}
			}
		}

		// Area targets are always tested after list 11.
		checkAreaTargets();
	}

	private void checkAreaTargets() {
		TileMap map = (TileMap) getOwner();
		// Unlike list 11, list 18 units need no canLink match, only overlapping boxes.
		for (Sprite sprite = map.getHead(18); sprite != null; sprite = sprite.getNextLink(18)) {
			Movable unit = (Movable) sprite;
			Movable target = unit.getNext();
			Movable striker = getPrevious();

			if (target != null && striker != null
					&& Codec.math.overlaps(target.getHitBox(), striker.getSpan())) {
				target.unlinkFrom(this);
				onHitLanded();
			}
		}
	}

	/**
	 * Puts out the fire: overlapping type 63 units are released, and burning areas are set to 0
	 * before their own clearChain, so the walk ends.
	 */
	public final void clearChain() {
		TileMap map = (TileMap) getOwner();
		Sprite sprite = map.getHead(7);
		while (sprite != null) {
			if (sprite == this) {
				sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[7] << 1) + 1];
				continue;
			}

			if (sprite.type == 63) {
				Movable unit = (Movable) sprite;
				if (Codec.math.overlaps(touchBox, unit.getBounds())) {
					unit.release();
				}
			} else {
				Movable unit;
				if (sprite.type == 61 && (unit = (Movable) sprite).getState() == 1) {
					unit.setCurrentState(0);
					unit.clearChain();
				}
			}

			sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[7] << 1) + 1];
		}
	}

	public final void release() {
		super.release();
		switch (type) {
		case 61:
			clearChain();
			break;

		case 75: {
			Widget widget;
			(widget = (Widget) getPrevLink(8)).deactivate();
			break;
		}

		// A released type 81 refreshes its bounds and marks that area on the board with 2 in layer
		// 0.
		case 81: {
			currentState = 16;
			updateBounds();

			Movable board;
			(board = getOwner()).markArea(getBounds(), (byte) 2, (byte) 0);
			break;
		}

		default:
			break;
		}

		// Every release drops the player's lock if it was on this unit.
		clearTarget();
	}

	private void clearTarget() {
		Battle player;
		if ((player = TileMap.player).getTarget() == this) {
			getOwner().clearTargetMarker();
			player.setTarget(null);
		}
	}

	public final void setMainTimer(int time) {
		delays[6] = time;
	}

	private void setTimer(int index, int time) {
		delays[index] = time;
	}

	public final void initBurning(int x, int z, int hazardLane, int time) {
		setPosition(x, 0, z);
		// Geometry.EMPTY as the time means silent, and it is also what timer 7 then holds.
		if (time != Geometry.EMPTY) {
			Codec.instance.playSound(15);
		}
		onEnabledChanged();
		type = 12;

		setSprite(2, 17);
		playAnimation(1, false, Codec.frameStep);
		onEnter();
		selected = true;

		// Lane 3 is folded into lane 0 here, in initBlinking and in initToggling.
		if (hazardLane == 3) {
			hazardLane = 0;
		}
		lane = (byte) hazardLane;
		setLayerOffset(1);
		damage = 2;
		// Timer 7 is the one behaviour 17's animation 2 counts down before the unit is released.
		setTimer(7, time);

		assignLayer(24);
		setEnergy(Integer.MAX_VALUE);
		targetable = false;
	}

	public final void initBlinking(int x, int z, int hazardLane) {
		setPosition(x, 0, z);
		onEnabledChanged();
		type = 12;

		setSprite(2, 17);
		playAnimation(5, true, Codec.frameStep);
		onEnter();

		if (hazardLane == 3) {
			hazardLane = 0;
		}

		lane = (byte) hazardLane;
		setLayerOffset(1);

		// Blinking hazards count down timer 6 and deal 100 damage, where burning and toggling ones
		// deal 2.
		setTimer(6, blinkDuration);

		direction8 = 6;
		damage = 100;

		setEnergy(Integer.MAX_VALUE);
		targetable = false;
	}

	public final void initToggling(int x, int z, int hazardLane) {
		setPosition(x, 0, z);
		onEnabledChanged();
		type = 12;

		setSprite(2, 17);
		playAnimation(8, true, Codec.frameStep);
		onEnter();

		if (hazardLane == 3) {
			hazardLane = 0;
		}

		lane = (byte) hazardLane;
		setLayerOffset(1);

		damage = 2;

		setTimer(6, toggleDuration);

		// Layer 67 with state 0 makes getBonusSlot return 13 until behaviour 17 toggles it.
		assignLayer(67);

		currentState = 0;

		setEnergy(Integer.MAX_VALUE);
		targetable = false;
	}

	public final boolean isToggling() {
		if (layer == 67) {
			return true;
		}
		return false;
	}

	/**
	 * Both variants switch to explosion sprite 22 with damage 50; explodeReset plays animation 2
	 * and sets state -1, explode plays 4.
	 */
	private void explode() {
		setSprite(2, 22);
		playAnimation(4, false, Codec.frameStep);

		damage = 50;
		Codec.instance.playSound(16);
	}

	public final void explodeReset() {
		setSprite(2, 22);
		playAnimation(2, false, Codec.frameStep);
		Codec.instance.playSound(16);

		currentState = -1;

		damage = 50;
	}

	/** The vehicle (type 77) the player takes with E477 (Battle.updateState): whole and selected. */
	public final boolean isPending() {
		return type == 77 && isBusy();
	}

	/**
	 * Where the player who takes the vehicle stands: its place. updateState hands X, Z, Y to
	 * resetPosition(x, y, z): Z is the height (y) and Y the depth (z), as the screen reads them.
	 */
	public final int getFocusX() {
		return x;
	}

	public final int getFocusY() {
		return z;
	}

	public final int getFocusZ() {
		return y;
	}

	/**
	 * Gives the player's lock score only while this unit is the player's vehicle.
	 */
	public final int getLockValue() {
		Battle player;
		if ((player = TileMap.player).getVehicle() == this) {
			return player.getLockScore();
		}
		return 0;
	}

	/**
	 * Centre of the collision box; for example, cache x 1000 to 3000 gives 2000.
	 */
	public final int getCenterX() {
		return (cache[0] + cache[2]) >> 1;
	}

	public final int getCenterZ() {
		return (cache[1] + cache[3]) >> 1;
	}

	public final int getDirection() {
		return direction16;
	}

	public final boolean isBeam() {
		return type == 58;
	}

	public static void saveParams(short[] record) {
		spawnParams[0] = record[5];
		spawnParams[1] = record[6];
	}

	/**
	 * A player already warping is not teleported again. The shared cache is overwritten with a
	 * 4096-wide square around its own centre, staying that way until the next updateBounds; for
	 * example, a centre of 3000 gives 952 to 5048.
	 */
	private void tryTeleportPlayer() {
		if (TileMap.player.isWarping()) {
			return;
		}
		int[] box = cache;
		int[] playerBox = TileMap.player.getHitbox();
		int centerX = (box[0] + box[2]) / 2;
		int centerZ = (box[1] + box[3]) / 2;

		box[0] = centerX - 2048;
		box[1] = centerZ - 2048;
		box[2] = box[0] + 4096;
		box[3] = box[1] + 4096;

		if (Codec.math.overlaps(box, playerBox)) {
			short destination = data[6];
			TileMap.player.warpTo(destination, this);
			// The player is set on the pad's centre at height 0.
			TileMap.player.setPosition(centerX, 0, centerZ);
		}
	}

	public final int getLinkId() {
		return data[7];
	}

	public final int getHitLayer() {
		// Behaviour 5 bonuses report hit layer 2, everything else 3.
		if (data[7] == 5) {
			return 2;
		}
		return 3;
	}

	public final int getReward() {
		return reward;
	}

	public final void stun() {
		// The event timer value is multiplied by 1000 before going into delay slot 5.
		int time = eventTimers[5][0] * 1000;
		delays[5] = time;
		stunned = true;
	}

	public final void unstun() {
		stunned = false;
	}

	public final void takeDamage(int amount) {
		super.takeDamage(amount);
		Movable mission;
		// After damage, a unit that is no longer busy reports a miss to the selected mission.
		if (!isBusy() && (mission = TileMap.player.getSelected()) != null) {
			mission.onMissed(this);
		}
	}

	protected final boolean isStunned() {
		return stunned;
	}

	protected final void restoreEnergy(int amount) {
		super.restoreEnergy(amount);
		short current = maxEnergy;
		if (current >= maxEnergy) {
			TileMap.player.getSelected();
		}
	}

	public final boolean isShipType() {
		return type == 75 || type == 65;
	}

	/**
	 * Mode 0 takes kind 5, mode 1 kind 6, mode 2 every kind; only type 72 accepts any kind.
	 */
	public final boolean acceptsKind(int unitType) {
		if (type == 72) {
			short[] record = data;
			return (unitType == 5 && record[9] == 0) || (unitType == 6 && record[9] == 1) || record[9] == 2;
		}
		return false;
	}

	/**
	 * Loads the record (which runs onDataLoaded through loadData), then enables the unit and puts
	 * it in its lists.
	 */
	public final void load(short[] record) {
		loadData(record);
		onEnabledChanged();
		onEnter();
	}

	/**
	 * Like load, but adds a trail widget from pool 3 as child 8.
	 */
	public final void loadWithBeam(short[] record) {
		loadData(record);
		onEnabledChanged();
		onEnter();
		Widget widget;
		(widget = (Widget) getOwner().obtainWidget(3)).initTrail();
		setChildAt((Sprite) widget, 8);
	}

	public final int getHitPoints() {
		return energy;
	}

	/**
	 * The vehicle the player leaves (Battle.leaveVehicle) is back in play where it stopped, heading
	 * l of 16; release took it out of play when it was taken, so it is started again.
	 */
	public final void placeAt(int x, int y, int z, int facing) {
		onEnter();
		setPosition(x, y, z);
		updateBounds();
		resetAnimation();
		startMoveStyled(0, true, animSpeed, 16, facing, true);
		setMode(5);
		direction16 = (byte) facing;
		activate();
	}

	public final int getMainTimer() {
		return delays[6];
	}

	public final int getState() {
		return currentState;
	}

	public final void activateAt(int x, int y, int z) {
		setPosition(x, y, z);
		setFlipX(true);
		selected = true;
		onEnter();
	}

	/**
	 * The three boxes and nine child slots are allocated before the superclass runs; afterwards
	 * eight delay slots are allocated, covering indices 5, 6 and 7 used here.
	 */
	public final void onLeave() {
		points = new int[4];
		cache = new int[4];
		touchBox = new int[4];
		allocateChildren(9);
		super.onLeave();
		allocateDelays(8);
	}

	/**
	 * Sets the footprint points and collision box from the current position; moveAndPrepare calls
	 * it after moving.
	 */
	public final void prepare() {
		initSprite();
		initCollision();
	}

	/** The footprint points follow the sprite at the unit's position (as Trooper and UnitActor2 do). */
	private void initSprite() {
		applyOffset(points, x, z);
	}

	/** The collision box is the frame-0 bounds at the unit's position. */
	private void initCollision() {
		applyBounds(0, cache, x, z);
	}

	/** A dropped or thrown unit has landed once every walker has stopped. */
	private boolean hasLanded() {
		return layersStopped;
	}

	public final boolean wrapsAround() {
		if (type == 68) {
			return true;
		}
		return super.wrapsAround();
	}

	public final void playOnce() {
		playAnimation(3, false, Codec.frameStep);
	}

	public final void playLoop() {
		setFlipX(true);
		playAnimation(2, true, Codec.frameStep);
	}

	public final boolean isLooping() {
		return getAnimationId() == 2;
	}

	public final void initialize() {
		allocState(1);
		setSprite(1, 2);
		selected = true;
		setFlipX(true);
	}

	public final void moveAndPrepare(int x, int y, int z) {
		setPosition(x, y, z);
		prepare();
	}

	public final void initBeamSprite() {
		setSprite(2, 9);
		setOwner(-1);
	}

	/**
	 * Uses the frame-0 bounds at the screen position, turned into x, y, width and height; for
	 * example, a box from 10 to 40 gives width 30.
	 */
	public final void updateClip() {
		int[] box = Codec.math.getBuffer(0);
		placeOnScreen();
		applyBounds(0, box, getX(), getY());
		setBaseBounds(box[0], box[1], box[2] - box[0], box[3] - box[1]);
	}

	public final void clearClip() {
		setBaseBounds(Geometry.EMPTY, Geometry.EMPTY, Geometry.EMPTY, Geometry.EMPTY);
	}

	public final int getMaxHitPoints() {
		return maxEnergy;
	}

	public final void setHitPoints(int hitPoints) {
		setEnergy(hitPoints);
	}

	public final int[] getTouchBox() {
		return touchBox;
	}

	/**
	 * Returns the closest candidate distance seen so far (Battle.chooseTarget folds list 11 through
	 * it). When this unit is nearer than best and not already the target, it becomes the piece
	 * offered to the player (slot 21, which E477 takes). A unit that leaves range or stops
	 * qualifying drops its own target lock.
	 */
	public final int reduceMin(int bestDistance) {
		int result;
		if (isActive()) {
			int best = bestDistance;
			if (data[9] == 1 && getGroup() != 4) {
				Battle player = TileMap.player;
				if (!player.isDisabled()) {
					Movable board = getOwner();
					int range = targetRange;
					int distance = Codec.math.distance(x - player.x, z - player.z);
					Movable current = player.getOfferedVehicle();
					if (distance < range) {
						if (current != null) {
							// A closer unit takes the offer; otherwise best becomes the current
							// holder's distance, so later units compare against it.
							if (distance < best && current != this) {
								player.offerVehicle(this);
								best = distance;
								showTargetMarker(board, 12, true);
							} else {
								showTargetMarker(board, 12, false);
								best = Codec.math.distance(current.getX() - player.x, current.getZ() - player.z);
							}
						} else {
							player.offerVehicle(this);
							best = distance;
							showTargetMarker(board, 12, true);
						}
					} else if (current == this) {
						player.offerVehicle(null);
						board.clearTargetMarker();
					}
				}
			}
			result = best;
		} else {
			int best = bestDistance;
			Battle player = TileMap.player;
			Movable board = getOwner();
			Movable current = player.getOfferedVehicle();
			// Inactive units qualify only when dirty and targetable, of type 12 or 70, not on
			// layers 22 or 24, and not in groups 1, 4 or 5; in every other case the unit only
			// gives up an offer it holds.
			if (dirty && targetable) {
				if (type != 12 && type != 70) {
					if (current == this) {
						player.offerVehicle(null);
						board.clearTargetMarker();
					}
				} else {
					byte kind = layer;
					if (kind == 22) {
						if (current == this) {
							player.offerVehicle(null);
							board.clearTargetMarker();
						}
					} else if (kind == 24) {
						if (current == this) {
							player.offerVehicle(null);
							board.clearTargetMarker();
						}
					} else {
						int faction = getGroup();
						if (faction != 1 && faction != 5 && faction != 4) {
							if (!player.isDisabled() && !player.targetingBlocked) {
								int range = autoTargetRange;
								int distance = Codec.math.distance(x - player.x, z - player.z);
								// Only busy units within autoTargetRange are offered; leaving
								// range clears this unit's own offer.
								if (distance < range && isBusy()) {
									if (current != null) {
										if (distance < best && current != this) {
											player.offerVehicle(this);
											best = distance;
											showTargetMarker(board, 12, true);
										} else {
											best = Codec.math.distance(current.getX() - player.x,
													current.getZ() - player.z);
											showTargetMarker(board, 12, false);
										}
									} else {
										player.offerVehicle(this);
										best = distance;
										showTargetMarker(board, 12, true);
									}
								} else if (current == this) {
									player.offerVehicle(null);
									board.clearTargetMarker();
								}
							}
						} else {
							if (current == this) {
								player.offerVehicle(null);
								board.clearTargetMarker();
							}
						}
					}
				}
			} else {
				if (current == this) {
					player.offerVehicle(null);
					board.clearTargetMarker();
				}
			}
			result = best;
		}
		return result;
	}

	public final void redraw() {
		onUpdate();
	}

	public final void applyAnimation(int anim, boolean loop, int speed) {
		playAnimation(anim, loop, speed);
	}

	public final void applyAnimationFrame(int route, boolean immediate, int style, int speed) {
		playRoute(route, immediate, style, speed);
	}

	public final short[] getParams() {
		return getStateArray();
	}

	public final int getFlagsLow() {
		return packedState & 0xff;
	}

	public final int getLevel() {
		return super.level;
	}

	public final void setVariant(int value) {
		variant = (byte) value;
	}

	/**
	 * Writes 0 into board layers 3 to 7 over the unit's bounds; state 15 keeps onDataLoaded from
	 * re-initialising it.
	 */
	public final void shatter() {
		setFlipX(true);
		selected = true;
		updateBounds();

		int[] arr = getBounds();
		Movable board = getOwner();
		if (arr != null) {
			board.markArea(arr, (byte) 0, (byte) 3);
			board.markArea(arr, (byte) 0, (byte) 4);
			board.markArea(arr, (byte) 0, (byte) 5);
			board.markArea(arr, (byte) 0, (byte) 6);
			board.markArea(arr, (byte) 0, (byte) 7);
		}

		currentState = 15;
	}

	public final boolean isFinished() {
		return isIdle();
	}

	/**
	 * The current animation restarts once, its speed scaled by factor through Codec.math.mul.
	 */
	public final void replayScaled(int factor) {
		int baseSpeed = getAnimSpeed();
		int speed = Codec.math.mul(baseSpeed, factor);

		selected = true;
		setFlipX(true);
		playAnimation(getAnimationId(), false, speed);
	}

	/**
	 * A shown GameUnit's frame: its animation runs on and it is drawn. The player's sides (Battle's
	 * children 17 and 18) get no other call per frame than this one, from Battle.onUpdate.
	 */
	private void updateMotion() {
		advanceAnimation();
		refreshState();
	}

	// Only a type-65 unit calls it, and no level has one.
	private void setSpeedMode(int mode) {
	}

	// A destructible's break runs in its tick (onStart, type 12) once isBusy ends: nothing is left here.
	private void onDeath() {
	}

	// A falling destructible (record [13] 0..3, or behaviour [7] 17) hits through it; the shipped crate is neither.
	private void onHitLanded() {
	}

	// A vehicle put back (placeAt) plays its route from the start next (startMoveStyled).
	private void resetAnimation() {
	}
}
