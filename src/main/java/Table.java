/**
 * Runs every flying object of the battle: table-driven shots of types 0 to 5, thrown items 53 to
 * 56, blasts 50 and 99, and the straight shot 100. loadData fills six static tables of stat rows
 * indexed by level, and the static getters read single columns from them. configure, launch,
 * startShot, explode and detonate set the shot array (type, level, power, weight), the phase and
 * the two walkers: layers[0] moves the unit along a heading, and layers[1] carries the throw and
 * lob arcs with a gravity acceleration. onStart checks tiles, speed thresholds and distance to the
 * player, then ends the flight through onReset or releaseAndReset, which spawn the per-type
 * effect; prepare refreshes the hit box that getSpan and getPoints return.
 */
public final class Table extends Unit {
	/**
	 * Tuning values set elsewhere and read as they are: throwSpeed and throwGravity start
	 * layers[1] for type 3 and for launch, and the lob pair does the same for type 4.
	 */
	public static int throwGravity;
	public static int throwSpeed;
	public static int lobGravity;
	public static int lobSpeed;
	/**
	 * Type 5 in phase 2 switches to homing once layers[0] speed is at or below this value.
	 */
	public static int homingSpeed;
	public static int spawnA;
	/**
	 * Type 100 in phase 0 resets as soon as layers[0] speed falls below this value.
	 */
	public static int minShotSpeed;
	public static int turnA;
	public static int shotAcceleration;
	/**
	 * Type 5 in phase 3 hits the player when Unit.distance is below this value.
	 */
	public static int hitRadius;
	/**
	 * Holds type at 0, level at 1, power at 2 and weight at 3; it is allocated in onLeave, and
	 * every other method reads it.
	 */
	private int[] shot;
	/**
	 * Phase 0 is a type 100 shot in flight and 1 its impact animation; phase 2 is type 5 flying
	 * forward and 3 type 5 homing.
	 */
	private byte phase;
	/** The one-tile box of types 55 and 56, returned by getPoints instead of the cache. */
	private int[] customBounds;
	/**
	 * Indexed by type 0 to 5 to choose whether the flight animation loops; only type 4 plays once.
	 */
	private static boolean[] loopsByType = new boolean[] { true, true, true, true, false, true };
	/**
	 * Indexed by kind 0 to 3 in isTileAllowed.
	 */
	private static int[] blockedTiles = new int[] { 1, 11, 13, 9 };
	/**
	 * Each table holds five rows, one per level 0 to 4, stored by loadData; a getter reads null
	 * until its row has been loaded.
	 */
	static short[][] tableFive = new short[5][];
	static short[][] tableFour = new short[5][];
	static short[][] tableThree = new short[5][];
	static short[][] tableTwo = new short[5][];
	static short[][] tableOne = new short[5][];
	static short[][] tableZero = new short[5][];
	/**
	 * Maps a table value 0 to 3 to a delay; for example, a stored 1 gives 12.
	 */
	private static int[] delayTable = new int[] { 1, 12, 8, 6 };

	public Table(World world) {
		super(world);
	}

	/**
	 * Allocates the four-int box cache and the shot array, so it has to run before any method that
	 * reads shot.
	 */
	public final void onLeave() {
		this.cache = new int[4];
		this.setMode(5);
		this.rank = 99;
		this.allocState(1);
		this.shot = new int[4];
		this.reset();
	}

	/**
	 * Dispatches on shot[0] to decide whether the unit keeps flying, changes phase or ends its
	 * flight.
	 */
	protected final void onStart() {
		super.onStart();
		switch(this.shot[0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 53:
		case 54:
		case 55:
		case 56: {
			int tile = this.cellUnder(this.x, this.z);
			// kind follows the terrain: kind 3 goes back to 0, 1 or 2 over tile 0, 10 or 12, and
			// any other kind becomes 3 over tile 8. This changes which tiles isTileAllowed blocks
			// from then on.
			if(this.kind == 3) {
				switch(tile) {
				case 0:
					this.kind = 0;
					this.setMode(5);
					break;
				case 10:
					this.kind = 1;
					this.setMode(5);
					break;
				case 12:
					this.kind = 2;
					this.setMode(5);
					break;
				default:
					break;
				}
			} else if(tile == 8) {
				this.kind = 3;
			}

			int current = this.shot[0];
			if(current == 56 || current == 55) {
				int[] points = this.getPoints();
				int x = this.x;
				int z = this.z;
				// one bit per blocked edge of the bounds
				int blocked = 0;
				// points holds the box that prepare built: 0 and 2 are its x edges, 1 and 3 its z
				// edges, each tested against the current row or column.
				if(!this.isTileAllowed(this.cellUnder(points[0], z))) {
					blocked = 1;
				}

				if(!this.isTileAllowed(this.cellUnder(points[2], z))) {
					blocked |= 2;
				}

				if(!this.isTileAllowed(this.cellUnder(x, points[3]))) {
					blocked |= 8;
				}

				if(!this.isTileAllowed(this.cellUnder(x, points[1]))) {
					blocked |= 4;
				}

				// When any edge is blocked, the item goes back to its previous position, nudged
				// half a tile per blocked bit, and ends there. With only bit 1 set and tileWidth
				// 16, it lands 8 to the right of prevX.
				if(blocked != 0) {
					int offsetX = 0;
					int offsetZ = 0;
					if((blocked & 1) != 0) {
						offsetX = 0 + (TileMap.tileWidth >> 1);
					}

					if((blocked & 8) != 0) {
						offsetZ = 0 - (TileMap.tileHeight >> 1);
					}

					if((blocked & 2) != 0) {
						offsetX -= TileMap.tileWidth;
					}

					if((blocked & 4) != 0) {
						offsetZ += TileMap.tileHeight >> 1;
					}

					this.setPosition(this.prevX + offsetX, this.prevY, this.prevZ + offsetZ);
					this.releaseAndReset();
					return;
				}
			} else if(!this.isTileAllowed(tile)) {
				this.releaseAndReset();
				return;
			}

			// Releasing here does not return, so the height check below still runs.
			if(this.layersStopped) {
				this.release();
			}

			// Below height zero the flight is over: tile 19 only releases the unit, and any other
			// tile runs onReset to spawn the landing effect.
			if(this.y < 0) {
				if(tile == 19) {
					this.release();
					return;
				}

				this.onReset();
			}

			return;
		}
		// A lobbed type 4 resets on a disallowed tile and is released once isIdle reports true.
		case 4:
			if(!this.isTileAllowed(this.cellUnder(this.x, this.z))) {
				this.onReset();
				return;
			}

			if(this.isIdle()) {
				this.release();
			}
			return;
		case 5:
			switch(this.phase) {
			case 2:
				if(!this.isTileAllowed(this.cellUnder(this.x, this.z))) {
					this.startHoming();
					return;
				}

				// Once the forward walker slows to homingSpeed or less, the unit turns toward the
				// current target.
				if(this.layers[0].speed <= homingSpeed) {
					this.startHoming();
				}
				return;
			case 3: {
				Battle target = TileMap.player;
				// Within hitRadius of the target the hit is applied using type and level from
				// shot, and the unit is released; otherwise it keeps chasing the target's current
				// position each tick.
				if(Unit.distance(this, target) < hitRadius) {
					target.receiveHit(this.shot[0], this.shot[1]);
					this.release();
					return;
				}

				// The current speed is kept, and only the direction is re-aimed at the player's
				// present position.
				int speed = this.layers[0].speed;
				this.layers[0].startToward(target.x, target.z, speed, false);
				return;
			}
			default:
				return;
			}
		// Blasts stay in place until isIdle reports true, then they are released.
		case 50:
		case 99:
			if(this.isIdle()) {
				this.release();
			}
			return;
		case 100:
			switch(this.phase) {
			case 0:
				// A blocked tile ends a type 100 shot through onReset, which starts the impact
				// animation, and then detaches it.
				if(!this.isTileAllowed(this.cellUnder(this.x, this.z))) {
					this.onReset();
					this.detach();
					return;
				}

				// A shot that drops below minShotSpeed speed resets before it is checked for animation
				// end.
				if(this.layers[0].speed < minShotSpeed) {
					this.onReset();
					return;
				}
				break;
			// Phase 1 is the impact animation that startImpact began; the unit is released when it
			// goes idle.
			case 1:
				if(this.isIdle()) {
					this.release();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves type 5 into phase 3 and aims layers[0] at the player at its current speed. Column 18
	 * of the level's type 5 row, shifted by 10, sets the acceleration; a stored 2 gives 2048.
	 */
	private void startHoming() {
		int level = this.shot[1];
		this.phase = 3;
		int speed = this.layers[0].speed;
		Battle target = TileMap.player;
		this.layers[0].startToward(target.x, target.z, speed, false);
		this.layers[0].acceleration = tableFive[level][18] << 10;
	}

	/**
	 * shot layout: 0 is type, 1 is level, 2 is power, capped at 100 when maxPower is set, and 3
	 * is weight. level must be 0..4 and its table row must already be loaded.
	 */
	private void initShot(int heading, int type, int level, boolean maxPower, int speed, int range, int power, int terrain, int weight) {
		this.shot[0] = type;
		this.shot[1] = level;
		this.setSprite(1, 1);
		// Computed for every heading but used only on terrain 16 below.
		int bonus = Codec.math.bonusFor(heading);
		this.shot[2] = maxPower ? 100 : power;
		this.shot[3] = weight;
		short frame;
		// Column 7 holds the start frame and column 6 the timer; type 40 shares type 2's rows, and
		// any other type falls back to 0.
		switch(type) {
		case 0:
			frame = tableZero[level][7];
			break;
		case 1:
			frame = tableOne[level][7];
			break;
		case 2:
		case 40:
			frame = tableTwo[level][7];
			break;
		case 3:
			frame = tableThree[level][7];
			break;
		case 4:
			frame = tableFour[level][7];
			break;
		case 5:
			frame = tableFive[level][7];
			break;
		default:
			frame = 0;
			break;
		}

		int frameIndex = frame;
		short timer;
		switch(type) {
		case 0:
			timer = tableZero[level][6];
			break;
		case 1:
			timer = tableOne[level][6];
			break;
		case 2:
		case 40:
			timer = tableTwo[level][6];
			break;
		case 3:
			timer = tableThree[level][6];
			break;
		case 4:
			timer = tableFour[level][6];
			break;
		case 5:
			timer = tableFive[level][6];
			break;
		default:
			timer = 0;
			break;
		}

		// Only terrain 16 adds the per-heading bonus to the start frame.
		if(terrain == 16) {
			frameIndex += bonus;
		}

		// type indexes loopsByType, which has six entries, so type 40 would throw here even though
		// the frame and timer lookups accept it.
		this.playAnimation(frameIndex, loopsByType[type], Codec.frameStep);
		this.setFlipX(false);
		this.setTimerValue(timer);
		// The shot comes into play (lists 0 and 9), as startEffect brings a thrown item.
		this.activate();
		this.onEnter();
		// range becomes the walker's remaining distance. Acceleration is cleared here, so
		// configure sets it again afterwards for types 4 and 5.
		this.layers[0].startAtHeading(heading, speed);
		this.layers[0].acceleration = 0;
		this.layers[0].remaining = range;
		// layers[1] stays stopped unless configure restarts it, as it does for types 3 and 4.
		this.layers[1].stop();
	}

	/**
	 * Sets kind and plays the type's sound, then lets initShot build the flight; types 3, 4 and 5
	 * add their own walker settings after that call.
	 */
	public final void configure(int heading, int type, int level, boolean maxPower, int speed, int range, int power, int terrain, int weight, int newKind) {
		this.kind = (byte)newKind;
		this.setMode(5);
		switch(type) {
		case 0:
			Codec.instance.playSound(19);
			this.initShot(heading, type, level, maxPower, speed, range, power, terrain, weight);
			return;
		case 1:
			Codec.instance.playSound(28);
			this.initShot(heading, type, level, maxPower, speed, range, power, terrain, weight);
			return;
		case 2:
			Codec.instance.playSound(30);
			this.initShot(heading, type, level, maxPower, speed, range, power, terrain, weight);
			return;
		case 3:
			Codec.instance.playSound(39);
			this.initShot(heading, type, level, maxPower, speed, range, power, terrain, weight);
			this.layers[1].startAlong(0, Codec.frameStep, 0, throwSpeed);
			this.layers[1].acceleration = throwGravity;
			return;
		case 4: {
			// getDelay still reads the previous state here, because initShot sets the new type
			// and level afterwards.
			Codec.instance.playSound(this.getDelay() == 12 ? 42 : 17);
			short[] row = tableFour[level];
			this.initShot(heading, type, level, maxPower, speed, range, power, terrain, weight);
			// row was taken before initShot, and column 17 is shifted by 10, so a stored 3 gives
			// an acceleration of 3072.
			this.layers[0].acceleration = row[17] << 10;
			this.layers[1].startAlong(0, Codec.frameStep, 0, lobSpeed);
			this.layers[1].acceleration = lobGravity;
			return;
		}
		case 5:
			Codec.instance.playSound(38);
			// Range Integer.MAX_VALUE keeps layers[0] going, so the flight ends only through the
			// homing hit in onStart.
			this.initShot(heading, type, level, maxPower, speed, Integer.MAX_VALUE, power, terrain, weight);
			this.layers[0].acceleration = tableFive[level][17] << 10;
			this.phase = 2;
			break;
		default:
			break;
		}
	}

	/** A special item thrown at angle heading (Battle.processTurn): variant is the item's kind; it flies at full power. */
	public final void launch(int heading, int variant) {
		int frame = 0;
		this.shot[2] = 100;
		this.setSprite(2, 17);
		// Variant 2 and unlisted values leave shot[0] as it was and use frame 0.
		switch(variant) {
		case 0:
			this.shot[0] = 53;
			frame = 6;
			break;
		case 1:
		case 5:
			this.shot[0] = 54;
			frame = 0;
			break;
		case 3:
			this.shot[0] = 55;
			frame = 5;
			break;
		case 4:
			this.shot[0] = 56;
			frame = 8;
			break;
		default:
			break;
		}

		this.playAnimation(frame, true, Codec.frameStep);
		this.selected = true;
		this.setActive(true);
		this.onEnter();
		// prepare runs after the type is set, so types 55 and 56 get their one-tile customBounds
		// before the first onStart edge test.
		this.prepare();
		int speed = throwSpeed;
		this.layers[0].startAtHeading(heading, speed);
		// Remaining distance is unlimited, so the flight ends only through the tile and height
		// checks in onStart.
		this.layers[0].remaining = Integer.MAX_VALUE;
		this.layers[1].startAlong(0, Codec.frameStep, 0, speed);
		this.layers[1].acceleration = throwGravity;
	}

	/**
	 * Creates the two walkers that every method here addresses by index: 0 for the heading move, 1
	 * for the arc.
	 */
	public final Walker[] createLayers() {
		this.layered = true;
		Walker[] cells;
		(cells = new Walker[2])[0] = new Walker(this);
		cells[1] = new Walker(this);
		return cells;
	}

	private void releaseAndReset() {
		this.release();
		switch(this.shot[0]) {
		case 0:
		case 1:
		case 2:
			this.spawnDebris();
			// releaseAndReset releases first and then runs the same per-type teardown as onReset.
			return;
		case 3:
		case 53:
			this.spawnExplosion();
			return;
		case 4:
			this.release();
			return;
		case 54:
			this.spawnRipple();
			return;
		case 55:
			this.spawnSplash();
			return;
		case 56:
			this.spawnBurst();
			break;
		case 100:
			this.startImpact();
			return;
		default:
			break;
		}
	}

	private boolean isTileAllowed(int tile) {
		// For example, kind 1 blocks tiles 11, 27 and 16.
		byte kind = this.kind;
		// The blocked tile depends on kind, so kind must stay in 0..3 to index blockedTiles; tile
		// 27 is blocked for every kind, and tile kind + 15 is blocked for each kind.
		return tile != blockedTiles[kind] && tile != 27 && tile != kind + 15;
	}

	/**
	 * Removes the unit from list 0 and from 24 or 9, matching onEnter; shot[0] must be the same
	 * type that was set when onEnter ran.
	 */
	public final void onExit() {
		World world = this.world;
		world.removeSprite(this, 0);
		world.removeSprite(this, this.shot[0] == 100 ? 24 : 9);
	}

	public final void onEnter() {
		// Type 100 goes into layer 24 instead of layer 9, and onExit removes it from there.
		int current = this.shot[0];
		World world = this.world;
		world.insertSprite(this, 0);
		switch(current) {
		case 100:
			world.insertSprite(this, 24);
			return;
		default:
			world.insertSprite(this, 9);
			return;
		}
	}

	public final boolean isBusy() {
		return this.selected;
	}

	public final Movable getCurrentTarget() {
		return this;
	}

	/**
	 * Blasts report a fixed weight of 300; every other type reports the weight stored in shot[3].
	 */
	public final int getWeight() {
		switch(this.shot[0]) {
		case 50:
		case 99:
			return 300;
		default:
			return this.shot[3];
		}
	}

	/** A shot, thrown item or blast hits what its box (getSpan) meets: Unit.collide's pair test. */
	public final Movable getPrevious() {
		return this;
	}

	/**
	 * Returns the cache array itself, which prepare overwrites in place.
	 */
	public final int[] getSpan() {
		return this.cache;
	}

	/**
	 * Ends a flight by type: types 3, 53, 54, 55 and 56 release the unit and spawn their effect,
	 * types 0 to 2 spawn debris, and type 100 starts its impact animation without releasing. Types
	 * 5, 50 and 99 do nothing here.
	 */
	public final void onReset() {
		switch(this.shot[0]) {
		case 0:
		case 1:
		case 2:
			this.spawnDebris();
			return;
		case 3:
		case 53:
			this.spawnExplosion();
			return;
		case 4:
			this.release();
			return;
		case 54:
			this.spawnRipple();
			return;
		case 55:
			this.spawnSplash();
			return;
		case 56:
			this.spawnBurst();
			break;
		case 100:
			this.startImpact();
			return;
		default:
			break;
		}
	}

	private void spawnBurst() {
		this.release();
		Movable effect = this.world.createEffect();
		effect.burst(this.x, this.z, this.kind);
	}

	private void spawnSplash() {
		this.release();
		Movable effect = this.world.createEffect();
		effect.splash(this.x, this.z, this.kind);
	}

	private void startImpact() {
		if(this.phase == 1) {
			return;
		}

		// getAnimationId must be at least 12 or animBase is indexed below zero; phase 1 keeps this
		// from running twice.
		int step = this.getAnimationId() - 12;
		this.playAnimation(Unit.frameOffset8[step] + 17, false, Codec.frameStep);
		this.phase = 1;
	}

	/**
	 * Turns a newly spawned unit into a type 50 blast that carries this shot's power and weight,
	 * set at ground height 0 under this shot.
	 */
	private void spawnExplosion() {
		this.release();
		Movable shell;
		(shell = this.world.spawn()).explode(this.shot[2], this.getWeight());
		shell.setPosition(this.x, 0, this.z);
	}

	/**
	 * Makes this unit a type 50 blast, using the given power and weight, and brings it into play
	 * with sound 16.
	 */
	public final void explode(int power, int weight) {
		this.detach();
		this.shot[0] = 50;
		this.shot[2] = power;
		this.shot[3] = weight;
		this.setSprite(2, 22);
		this.playAnimation(2, false, Codec.frameStep);
		// The blast comes into play (lists 0 and 9), as a shot does.
		this.activate();
		this.onEnter();
		Codec.instance.playSound(16);
	}

	private void spawnDebris() {
		int type = this.shot[0];
		int level = this.shot[1];
		// Column 18 for types 0 and 2 and column 19 for type 1 hold a flag; a value of 1 keeps
		// this unit alive after the debris spawns.
		short flag = 0;
		switch(type) {
		case 0:
			flag = tableZero[level][18];
			break;
		case 1:
			flag = tableOne[level][19];
			break;
		case 2:
			flag = tableTwo[level][18];
			break;
		default:
			break;
		}

		if(flag != 1) {
			this.release();
		}

		Movable debris;
		(debris = this.world.createEffect()).setPosition(this.x, this.y, this.z + 1);
		// Full power of 100 selects debris variant 1; any other power selects variant 0.
		if(this.shot[2] == 100) {
			debris.setVariant(1);
		} else {
			debris.setVariant(0);
		}
	}

	private void spawnRipple() {
		this.release();
		Movable effect = this.world.createEffect();
		effect.ripple(this.x, this.z, this.kind, 2500);
	}

	/**
	 * Types 0 to 4 and 53 look up a table column and map it through delayTable. For example, type
	 * 1 whose column 20 holds 2 returns 8; configure compares this result with 12 to pick sound
	 * 42.
	 */
	public final int getDelay() {
		int type = this.shot[0];
		int level = this.shot[1];
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 53: {
			short row;
			switch(type) {
			case 0:
				row = tableZero[level][19];
				break;
			case 1:
				row = tableOne[level][20];
				break;
			case 2:
			case 40:
				row = tableTwo[level][19];
				break;
			case 4:
				row = tableFour[level][18];
				break;
			case 5:
				row = tableFive[level][18];
				break;
			default:
				row = 0;
				break;
			}

			return delayTable[row];
		}
		case 5:
		case 54:
			return 6;
		case 100:
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Once prepare has built customBounds for type 55 or 56, it stays non-null, and this method
	 * returns it from then on.
	 */
	public final int[] getPoints() {
		if(this.customBounds != null) {
			return this.customBounds;
		}

		return this.cache;
	}

	public final void onDataLoaded() {
		super.onDataLoaded();
	}

	/**
	 * Drops the first five entries of raw. Column 9 of what remains picks the level row, and
	 * column 12 is rescaled from hundredths to 1024ths, so 50 becomes (50 << 10) / 100 = 512.
	 * Kinds 43 to 48 fill tables zero to five, and any other kind is ignored.
	 */
	public static void loadData(int kind, short[] raw) {
		short[] row = new short[raw.length - 5];

		for(int i = 0; i < row.length; ++i) {
			row[i] = raw[i + 5];
		}

		short index;
		switch(kind) {
		case 43:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableZero[index] = row;
			break;
		case 44:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableOne[index] = row;
			break;
		case 45:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableTwo[index] = row;
			break;
		case 46:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableThree[index] = row;
			break;
		case 47:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableFour[index] = row;
			break;
		case 48:
			index = row[9];
			row[12] = (short)((row[12] << 10) / 100);
			tableFive[index] = row;
			break;
		default:
			break;
		}

	}

	/** The power of the shot or blast, the damage it does to what it hits (the pair test's name, as Battle's). */
	public final int getSpeedLimit() {
		return this.shot[2];
	}

	/**
	 * Column 13 for the type and level; an unknown type gives -1.
	 */
	public static int getCooldown(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][13];
		case 1:
			return tableOne[level][13];
		case 2:
			return tableTwo[level][13];
		case 3:
			return tableThree[level][13];
		case 4:
			return tableFour[level][13];
		case 5:
			return tableFive[level][13];
		default:
			return -1;
		}
	}

	/**
	 * Column 8; type 40 reads type 2's row.
	 */
	public static int getCharges(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][8];
		case 1:
			return tableOne[level][8];
		case 2:
		case 40:
			return tableTwo[level][8];
		case 3:
			return tableThree[level][8];
		case 4:
			return tableFour[level][8];
		case 5:
			return tableFive[level][8];
		default:
			return 0;
		}
	}

	/**
	 * Column 10 shifted by 10, so a stored 4 becomes 4096; an unknown type gives 0.
	 */
	public static int getSpeed(int type, int level) {
		short value;
		switch(type) {
		case 0:
			value = tableZero[level][10];
			break;
		case 1:
			value = tableOne[level][10];
			break;
		case 2:
		case 40:
			value = tableTwo[level][10];
			break;
		case 3:
			value = tableThree[level][10];
			break;
		case 4:
			value = tableFour[level][10];
			break;
		case 5:
			value = tableFive[level][10];
			break;
		default:
			value = 0;
		}

		return value << 10;
	}

	/**
	 * Column 18 of the type 1 row for this level.
	 */
	public static int getReloadTime(int level) {
		return tableOne[level][18];
	}

	/**
	 * Column 18 of the type 3 row for this level.
	 */
	public static int getTurnRate(int level) {
		return tableThree[level][18];
	}

	/**
	 * Column 14; an unknown type gives Integer.MAX_VALUE, so it has no range limit.
	 */
	public static int getMaxRange(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][14];
		case 1:
			return tableOne[level][14];
		case 2:
			return tableTwo[level][14];
		case 3:
			return tableThree[level][14];
		case 4:
			return tableFour[level][14];
		case 5:
			return tableFive[level][14];
		default:
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Column 15; unlike the instance getDelay, it reads the stored value directly, without
	 * delayTable.
	 */
	public static int getDelay(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][15];
		case 1:
			return tableOne[level][15];
		case 2:
		case 40:
			return tableTwo[level][15];
		case 3:
			return tableThree[level][15];
		case 4:
			return tableFour[level][15];
		case 5:
			return tableFive[level][15];
		default:
			return 0;
		}
	}

	/**
	 * Column 16; type 40 reads type 2's row, and an unknown type gives 0.
	 */
	public static int getDamage(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][16];
		case 1:
			return tableOne[level][16];
		case 2:
		case 40:
			return tableTwo[level][16];
		case 3:
			return tableThree[level][16];
		case 4:
			return tableFour[level][16];
		case 5:
			return tableFive[level][16];
		default:
			return 0;
		}
	}

	/**
	 * Column 12, which loadData already rescaled to 1024ths.
	 */
	public static int getTurnSpeed(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][12];
		case 1:
			return tableOne[level][12];
		case 2:
		case 40:
			return tableTwo[level][12];
		case 3:
			return tableThree[level][12];
		case 4:
			return tableFour[level][12];
		case 5:
			return tableFive[level][12];
		default:
			return 0;
		}
	}

	public static int getRecoil(int type, int level) {
		short value;
		switch(type) {
		case 0:
			value = tableZero[level][11];
			break;
		case 1:
			value = tableOne[level][11];
			break;
		case 2:
		case 40:
			value = tableTwo[level][11];
			break;
		case 3:
			value = tableThree[level][11];
			break;
		case 4:
			value = tableFour[level][11];
			break;
		case 5:
			value = tableFive[level][11];
			break;
		default:
			value = 0;
		}

		// Unit.limit (the height offset) is added before the shift, so the offset is scaled as well.
		return (value + Unit.limit) << 10;
	}

	public final boolean isProjectile() {
		return true;
	}

	/**
	 * Only types 0 and 2 read column 17; types 5 and 40 use Codec's two fixed angles, and every
	 * other type uses 45.
	 */
	public static int getLaunchAngle(int type, int level) {
		switch(type) {
		case 0:
			return tableZero[level][17];
		case 1:
			return 45;
		case 2:
			return tableTwo[level][17];
		case 3:
			return 45;
		case 4:
			return 45;
		case 5:
			return Codec.highAngle;
		case 40:
			return Codec.lowAngle;
		default:
			return 45;
		}
	}

	/**
	 * Only types 1 and 3 read column 17; every other type looks up 0 through Codec.math.lookup.
	 */
	public static int getTileId(int type, int level) {
		short value;
		switch(type) {
		case 1:
			value = tableOne[level][17];
			break;
		case 3:
			value = tableThree[level][17];
			break;
		default:
			value = 0;
		}

		return Codec.math.lookup(value);
	}

	public final int getFlightDirection() {
		return this.layers[0].getDirection();
	}

	/**
	 * Moving shots get a box spanning the previous and current positions, so the hit test covers
	 * the whole step. For example, prevX 10 and x 4 give edges 4 and 10. Blasts take applyBounds
	 * around their point, and types 55 and 56 a one-tile box centred on the unit.
	 */
	public final void prepare() {
		switch(this.shot[0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 54:
		case 100: {
			int x = this.x;
			int z = this.z;
			int targetX = this.prevX;
			int targetZ = this.prevZ;
			int[] box = this.cache;
			if(targetX < x) {
				box[0] = targetX;
				box[2] = x;
			} else {
				box[0] = x;
				box[2] = targetX;
			}

			if(targetZ < z) {
				box[1] = targetZ;
				box[3] = z;
			} else {
				box[1] = z;
				box[3] = targetZ;
			}

			return;
		}
		case 50:
		case 99:
			applyBounds(0, this.cache, this.x, this.z);
			return;
		case 55:
		case 56: {
			int x = this.x;
			int z = this.z;
			if(this.customBounds == null) {
				this.customBounds = new int[4];
			}

			this.customBounds[0] = x - (TileMap.tileWidth >> 1);
			this.customBounds[1] = z - (TileMap.tileHeight >> 1);
			this.customBounds[2] = x + (TileMap.tileWidth >> 1);
			this.customBounds[3] = z + (TileMap.tileHeight >> 1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Makes this unit a type 99 blast with power 100 and mode 10, then plays sound 16 and detaches
	 * it.
	 */
	public final void detonate() {
		this.shot[2] = 100;
		this.shot[3] = 200;
		this.shot[0] = 99;
		this.setMode(10);
		this.setSprite(2, 22);
		this.playAnimation(3, false, Codec.frameStep);
		this.onRefresh();
		this.detach();
		Codec.instance.playSound(16);
	}

	/**
	 * Picks the frame from the heading's octant and mirrors octants 3 to 5. The start frame base +
	 * 12 is what startImpact later subtracts 12 from.
	 */
	public final void startShot(int heading, int power, int newKind, int speed) {
		this.shot[0] = 100;
		this.shot[2] = power;
		this.kind = (byte)newKind;
		this.setSprite(1, 12);
		int category = Codec.math.octant(heading);
		int base = Unit.frameOffset8[category];
		boolean mirrored = false;
		if(category >= 3 && category <= 5) {
			mirrored = true;
		}

		this.layers[0].startAtHeading(heading, speed);
		this.layers[0].acceleration = shotAcceleration;
		this.playAnimation(base + 12, false, Codec.frameStep);
		this.setFlipX(mirrored);
		this.onRefresh();
		this.phase = 0;
	}

	// Called only by UnitActor2's marker (state 50) for a queued move of the player, and nothing queues one.
	public static void clearRowEntry(int row, int value) {
	}

	/**
	 * Empty, like clearRowEntry, so any call to it has no effect.
	 */
	public static void clearColEntry(int column, int value) {
	}
}
