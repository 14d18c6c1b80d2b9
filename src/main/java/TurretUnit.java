/**
 * Entity kind 1, the unit of map record type 6: TileMap creates one for each such record of a level
 * and keeps a pool of squadSize of them that spawnProjectile hands a built record to. Records 39, 14
 * and 15 fill the type, stat and upgrade tables. A unit in use stands in list 0 and in list 4, the
 * list Battle's targeting and TileMap's orphan check walk, until its energy runs out or the level
 * releases it.
 */
final class TurretUnit extends UnitActor {
	/** Rows of records 39, 14 and 15 without their five header shorts, indexed by their first short. */
	static short[][] types = new short[16][];
	static short[][] stats = new short[16][];
	static short[][] upgrades = new short[16][];
	private boolean inUse;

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
		short[] row = new short[rec.length - 5];
		System.arraycopy(rec, 5, row, 0, row.length);
		table[row[0]] = row;
	}

	/** A pooled unit comes to life from the record TileMap.spawnProjectile builds. */
	public void spawn(short[] rec, int delay) {
		loadData(rec);
	}

	public boolean isInUse() {
		return inUse;
	}

	/** Record slot 1 of the stat row of this unit's kind (record slot 16) is its energy, 100 without one. */
	public void onDataLoaded() {
		int kind = data.length > 16 ? data[16] : 0;
		short[] row = kind >= 0 && kind < stats.length ? stats[kind] : null;
		maxEnergy = row != null && row.length > 1 ? row[1] : (short) 100;
		setEnergy(maxEnergy);
		selected = true;
		inUse = true;
		onEnter();
	}

	public void onEnter() {
		world.insertSprite(this, 0);
		world.insertSprite(this, 4);
	}

	public void onExit() {
		world.removeSprite(this, 0);
		world.removeSprite(this, 4);
	}

	/** Energy is taken as UnitActor does; a unit left without energy leaves the level. */
	public void onAlarm(int value) {
		super.onAlarm(value);
		if (energy <= 0) {
			release();
		}
	}

	public void release() {
		if (inUse) {
			inUse = false;
			onExit();
		}
		super.release();
	}
}
