/**
 * The zombie: entity kind 1, the unit of map record type 6. TileMap keeps a pool of squadSize of
 * them, and spawnAt hands a free one the record it builds for a record-52 spawner, with the type
 * that the spawner's slot and column give. Records 39, 14 and 15 fill the type, stat and upgrade
 * tables. A zombie in play stands in list 0 (ticked and drawn) and list 4 (Battle's targets, and
 * the pair tests against the player's shots, the player and other zombies). It walks to the
 * player, strikes it within reach, staggers when hit, and dies when its energy runs out: the kill
 * is the player's (Battle.creditKill), and once its death has played it leaves play.
 */
final class TurretUnit extends UnitActor {
	/** Rows of records 39, 14 and 15 without their five header shorts, indexed by their first short. */
	static short[][] types = new short[32][];
	/**
	 * row[0] picks the slot, so it must stay below 32 for types and below 16 for stats and
	 * upgrades.
	 */
	static short[][] stats = new short[16][];
	static short[][] upgrades = new short[16][];
	/** Routes the states play (data.txt, rec 35: the walk's [4] is the walking speed). */
	private static final int WALK = 122, ATTACK = 123, HIT = 124, DEATH = 125;
	private boolean inUse;
	/** The stat row of this zombie's type: [1] energy, [2] damage, [3] reach, [4] XP for its kill. */
	private short[] stat;

	public TurretUnit(World w) {
		super(w);
	}

	public static void loadTypes(short[] rec) {
		store(types, rec);
	}

	public static void loadStats(short[] rec) {
		store(stats, rec);
	}

	public static void loadUpgrades(short[] rec) {
		store(upgrades, rec);
	}

	private static void store(short[][] table, short[] rec) {
		// A 12-short record gives a 7-short row, stored at its first short, which is the record's
		// slot 5.
		short[] row = new short[rec.length - 5];
		System.arraycopy(rec, 5, row, 0, row.length);
		table[row[0]] = row;
	}

	public final Walker[] createLayers() {
		this.layered = true;
		this.cache = new int[4];
		return new Walker[] { new Walker(this) };
	}

	/** A pooled zombie comes into play at the spawner from the record TileMap.spawnAt builds. */
	public void spawn(short[] rec, int type) {
		// The type is set before loadData, so onDataLoaded reads it.
		rec[5] = (short) type;
		loadData(rec);
		inUse = true;
		activate();
		onEnter();
		((TileMap) world).addLoad(data[7]);
	}

	public boolean isInUse() {
		return inUse;
	}

	/** Record slot 5 is the type (a row of record 39: [1] its stat row, [2] its sprite), 7 the slot, 16 the group. */
	public void onDataLoaded() {
		// Energy starts full at the type's stat value, and every spawn starts walking.
		short[] type = types[data[5]];
		stat = stats[type[1]];
		setSprite(1, type[2]);
		setGroup(data[16]);
		maxEnergy = stat[1];
		setEnergy(maxEnergy);
		walk();
	}

	public void onEnter() {
		// onExit removes it from the same two lists.
		world.insertSprite(this, 0);
		world.insertSprite(this, 4);
	}

	public void onExit() {
		world.removeSprite(this, 0);
		world.removeSprite(this, 4);
	}

	private void walk() {
		currentState = WALK;
		playRoute(WALK, true, direction4);
	}

	protected final void onStart() {
		super.onStart();
		Battle player = TileMap.player;
		switch (currentState) {
		case WALK:
			faceTowards(player);
			// Reach is in whole units and distance in fixed point, so reach 20 is 20480.
			if (distance(this, player) <= stat[3] << 10) {
				// The walker stops so the swing happens in place.
				layers[0].stop();
				currentState = ATTACK;
				playRoute(ATTACK, false, direction4);
				break;
			}
			playRoute(WALK, true, direction4);
			// The walk is re-aimed each time the route starts, at the player's current x and z.
			// The speed getRoute()[4] is turned to fixed point.
			layers[0].startToward(player.x, player.z, getRoute()[4] << 10, true);
			break;
		case ATTACK:
		case HIT:
			// A swing or a stagger plays to its end before walking resumes.
			if (isIdle()) {
				walk();
			}
			break;
		}
	}

	/** Its box is the frame on show around it. */
	public final void prepare() {
		applyBounds(0, cache, x, z);
	}

	/** Once its death has played, it leaves play. */
	public final void onLayersReady() {
		super.onLayersReady();
		// Until the death route has ended, the zombie still stands in both lists.
		if (currentState == DEATH && isIdle()) {
			release();
		}
	}

	/**
	 * getOffsets and getSpan share the four-int cache that prepare fills.
	 */
	public final int[] getOffsets() {
		return cache;
	}

	public final int[] getSpan() {
		return cache;
	}

	/** It can be hit while it is not staggering or dying. */
	public final Movable getNext() {
		return currentState == WALK || currentState == ATTACK ? this : null;
	}

	/** It strikes while it swings. */
	public final Movable getPrevious() {
		return currentState == ATTACK ? this : null;
	}

	/** The player and what it shoots or throws hit zombies; zombies do not hit each other. */
	public final boolean canLink(Movable other) {
		return ((Sprite) other).type != 6;
	}

	/** A hit by the player's attack or one of its shots: the damage is the hitter's (getSpeedLimit). */
	public final void unlinkFrom(Movable other) {
		// Damage comes first, so a blow that empties energy goes straight to death with no
		// stagger.
		takeDamage(other.getSpeedLimit());
		layers[0].stop();
		if (energy > 0) {
			currentState = HIT;
			playRoute(HIT, false, direction4);
			return;
		}
		currentState = DEATH;
		playRoute(DEATH, false, direction4);
		// The kill is credited with the hitter's bonus slot, on the blow that kills.
		TileMap.player.creditKill(this, other.getBonusSlot());
	}

	/** The damage its swing does to the player (Battle.unlinkFrom). */
	public final int getSpeedLimit() {
		return stat[2];
	}

	public final int getReward() {
		return stat[4];
	}

	public final boolean isAlive() {
		return isActive();
	}

	/** What it comes for, the player, while it is alive: Battle.chooseTarget aims at such units. */
	public final Movable getTarget() {
		return isActive() ? TileMap.player : null;
	}

	public void release() {
		// inUse makes removeLoad happen once per spawn, however often release is called.
		if (inUse) {
			inUse = false;
			((TileMap) world).removeLoad(data[7]);
		}
		super.release();
	}
}
