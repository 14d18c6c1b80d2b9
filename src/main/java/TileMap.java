/**
 * Holds a level's tile grid, its sprites in 26 numbered layers and pools of reusable units, shots
 * and effects. Loading goes in order: prepare() resets the map and makes the camera. setupLevel()
 * turns the script records into layer-7 sprites, static tables and pools. start() needs those
 * pools, the camera and the player that a type-5 record made; it starts the sprites and picks
 * which layers update, draw and collide. buildTree() and buildPathTable() add a bounds tree as
 * layer 8 and a cost table over layer-17 nodes, and step() then tests linked layer pairs, moves
 * the camera and rebuilds layer 1 by depth from layer 0.
 */
public final class TileMap extends World {
    /**
     * Set to the clock in milliseconds when step() starts its collision pass and replaced by the
     * elapsed milliseconds when the pass ends, so between frames it holds the last pass's
     * duration.
     */
    public static long collisionTime = 0;
    /**
     * Same scheme as collisionTime, measured around the whole of buildPathTable().
     */
    public static long pathTableTime = 0;
    public static long frameTimeD = 0;
    public static long frameTimeC = 0;
    public static long frameTimeB = 0;
    public static long frameTimeA = 0;
    /**
     * Layers drawn while the camera is frozen; suspendCamera() installs this list as the dirty
     * index list and resumeCamera() puts drawOrder back.
     */
    private static int[] frozenDrawOrder;
    private static int[] drawOrder;
    /**
     * Layer numbers that start() hands to setActiveIndexes(), in the order they update.
     */
    private static int[] updateOrder;

    /**
     * Fourteen layer pairs stored flat as 28 ints; start() installs this array as collisionOrder,
     * and each pair is tested only if linkedMatrix links it.
     */
    private static int[] defaultCollisionOrder;
    /**
     * Returned by getLinkSlots(), with one entry for each of the 26 layers that getLayerCount()
     * reports.
     */
    private static int[] linkSlotTable;

    /**
     * One tile value per grid cell, row-major: column c of row r is at c + r * mapCols. It is null
     * until setMap(), and then getTileAt(), replaceTiles() and getTileMask() fall back to their
     * defaults.
     */
    private byte[] cellData = null;
    private int mapCols = 0;
    private int mapRows = 0;
    /**
     * Log2 of a cell's width in whole map units. Coordinates first drop their 10 fractional bits
     * with rounding and are then shifted right by this to give a column.
     */
    private int shiftX;
    private int shiftY;
    /**
     * What getTileAt() returns for a point off the grid or when there is no grid; setMap() sets it
     * to 0.
     */
    private int defaultTileValue;
    /**
     * Quad-tree cell size in fixed point with 10 fractional bits, which is 64 whole units;
     * buildTree() tiles the map with cells of this size, and getMaxTileSize() reports the larger
     * of the two.
     */
    public static int tileWidth = 64 << 10;
    public static int tileHeight = 64 << 10;
    public static int lastTile;
    /**
     * Sprite data waiting for loadEntities(), which hands it to ScriptPlayer for layer 7 and then
     * drops it.
     */
    private byte[] pendingBytes;
    /**
     * Level records that setupLevel() parses and then drops; parseCommands() reads its length, so
     * it must be set before setupLevel() runs.
     */
    private byte[] scriptBytes;
    /**
     * Sum of getDelta() over the tickActive() calls since setupLevel() zeroed it.
     */
    private int elapsedTicks;
    /**
     * Sprites built by loadEntities(); findEntity() scans them in order and returns the first with
     * a matching kind.
     */
    private Movable[] entities;
    private Movable lastSelected;
    /**
     * Per-level counters zeroed by setupLevel(); deactivateAll() also zeroes the clicks and
     * resetMoves() the moves.
     */
    private int clickCount;
    private int moveCount;
    /**
     * Counts records of type 49 or 50 during parsing; tickAll() and collectReadyUnits() size their
     * scratch arrays with it.
     */
    private int spawnCount;
    /**
     * Counts type-59 records while parsing, then buildPathTable() overwrites it with the number of
     * layer-17 nodes, which pairIndex() depends on.
     */
    private int itemCount;
    /**
     * Path nodes indexed by the ids buildPathTable() assigns; pathData and pathCosts hold one
     * entry per unordered pair of them.
     */
    private Movable[] pathNodes;
    private byte[][] pathData;
    private int[] pathCosts;
    /**
     * A kind-3 entity made in setupLevel(); each step() moves it to the top-left corner of the
     * camera's view.
     */
    private Movable overlay;
    private Widget hud;
    private Movable selected;
    private Camera camera;
    private Movable selectedUnit;
    /**
     * Sizes of the shot and effect pools that setupLevel() builds: 40 shots and 10 effects.
     */
    private int shotPoolSize;
    private int effectPoolSize;
    /**
     * Kind-5 entities handed out round-robin by spawn(); shotScan marks the one handed out last.
     */
    private Movable[] shotPool;
    private Movable[] squad;
    /**
     * Symmetric 26 by 26 table of layers allowed to collide; collideBetween() and collideWithin()
     * return at once for a pair that is not linked.
     */
    private boolean[][] linkedMatrix;
    /**
     * Slot j is enabled when bit j of palette entry 4 is set; setSlotCap() gives a disabled slot
     * cap 0 whatever cap is asked for.
     */
    private boolean[] enabledSlots;
    /**
     * updateStep() picks a slot only while its load is under its cap; addLoad() and removeLoad()
     * keep the loads.
     */
    private int[] slotCaps;
    private int[] slotLoads;

    /**
     * Cached positions in layer 1 that speed up one depth-sort rebuild in step(), with their
     * cached depths and hit counters; all three anchors are set to null when each rebuild ends.
     */
    private Sprite midAnchor;
    private Sprite lowAnchor;
    private Sprite highAnchor;
    private int midDepth;
    private int lowDepth;
    private int highDepth;
    private int midBalance;
    private int highBalance;
    private int lowBalance;
    /**
     * requestCount counts findPath() searches in the current step and maxRequests bounds it.
     * maxRequests is 0 until start() sets it to 1, so before start() every request that needs a
     * new search just empties the path.
     */
    private int requestCount;
    private int maxRequests;
    /**
     * Kind-9 entities handed out round-robin by createEffect(); effectScan marks the one handed
     * out last.
     */
    private Movable[] effectPool;
    public int squadSize;
    /**
     * Index of the squad member spawnAt() used last; its next search starts just after it.
     */
    private int squadScan;
    private int poolSize;
    /**
     * Pool of kind-4 units, each started by setupLevel(); poolCursor is where createUnit() begins
     * its next search.
     */
    private Movable[] unitPool;
    private int poolCursor;
    private int freeCount;
    /**
     * Unit kinds that activateAll() skips, room for 100; blockKind() appends to it and reset()
     * fills it with -1 and zeroes the count.
     */
    private int[] blockedIds;
    private int blockedCount;
    private int effectScan;
    private int shotScan;
    /**
     * Sum of all slot loads, kept by addLoad() and removeLoad() and compared with the load cap in
     * updateStep().
     */
    private int activeCount;
    /**
     * Id last shown on the HUD; it starts at -1, so any other id shows on the first showHud()
     * call.
     */
    private int lastHudId;
    /**
     * Upper bound for activeCount. setLimit() keeps it at or below SettingsStore.unitLimit, and
     * updateStep() passes it with threshold to Codec.math.limit while the player walks.
     */
    int maxLoad;
    private int threshold;
    /**
     * Ready units gathered by the last tickAll() that found any; command 161 and stop() set it
     * back to null.
     */
    private Movable[] collectedUnits;
    /**
     * Countdown in getDelta() units: tickAll() sets it to 5000, tickActive() subtracts each delta,
     * and isCooldownOver() turns true once it is below zero.
     */
    private int cooldown;
    /**
     * Added to 20000 to give each spawnAt() record its id.
     */
    private int nextId;
    /**
     * Set by the constructor, so it refers to the map built most recently.
     */
    public static TileMap instance;
    private int colorA;
    private int colorB;
    private int colorC;
    /**
     * Distance bounds: maxDistanceSq is read by findNearestItem(), nearRadius by isNearActive(),
     * and nearLimit by alertNearby() and calmNearby().
     */
    public static int maxDistanceSq = 0;
    public static int nearRadius = 0;
    public static int nearLimit = 0;
    /**
     * The level's Battle, set when parseCommands() reads a type-5 record and cleared by reset();
     * start(), updateStep(), blockKind() and others dereference it.
     */
    public static Battle player = null;
    /**
     * Fill colours for the debug grid in render(), indexed by cell value.
     */
    private static int[] paletteTable;
    /**
     * Layer pairs that step() tests; when null, step() tests layers against themselves and against
     * each other by index instead.
     */
    private int[] collisionOrder = null;
    /**
     * Last stored position and direction; setupLevel() resets them to Geometry.EMPTY,
     * Geometry.EMPTY and 0.
     */
    private int savedX = Geometry.EMPTY;
    private int savedZ = Geometry.EMPTY;
    private int savedDir;

    /**
     * Sets the defaults that setupLevel() and start() build on, records the map in the static
     * instance, and sizes linkedMatrix from getLayerCount(), which always returns 26.
     */
    public TileMap() {
        // getSelectedUnit() returns this, the map itself.
        this.selectedUnit = this;
        this.scriptBytes = null;
        this.pendingBytes = null;
        this.elapsedTicks = 0;
        this.entities = null;
        this.lastSelected = null;
        this.clickCount = 0;
        this.moveCount = 0;

        this.spawnCount = 0;
        this.itemCount = 0;
        this.pathNodes = null;
        this.pathData = null;
        this.pathCosts = null;
        this.shotPoolSize = 40;
        this.activeCount = 0;
        this.squadScan = 0;
        this.effectScan = 0;
        this.shotScan = 0;
        this.effectPoolSize = 10;
        // Squad size and load cap both start at SettingsStore.unitLimit as it is when the map is
        // built.
        this.squadSize = SettingsStore.unitLimit;
        this.poolSize = 100;
        this.poolCursor = 0;
        this.freeCount = 0;
        this.blockedIds = new int[100];
        this.blockedCount = 0;
        this.lastHudId = -1;
        this.maxLoad = SettingsStore.unitLimit;
        this.threshold = 3;
        this.enabledSlots = new boolean[9];
        this.slotCaps = new int[9];
        this.slotLoads = new int[9];
        this.cooldown = 0;
        this.nextId = 0;
        this.colorA = Geometry.EMPTY;
        this.colorB = Geometry.EMPTY;
        this.colorC = 0;
        instance = this;
        int layerCount = this.getLayerCount();
        this.linkedMatrix = new boolean[layerCount][layerCount];
    }

    /**
     * Empties the layers, disposes the loaded sprites, drops the pools and path tables and clears
     * the static player. After this, clearPools(), start() and the path lookups need setupLevel()
     * and buildPathTable() again, because the arrays they index are null.
     */
    public final void reset() {
        super.clearAll();
        this.camera = null;
        this.scriptBytes = null;
        this.pendingBytes = null;
        if (this.entities != null) {
            for (int i = 0; i < this.entities.length; ++i) {
                if (this.entities[i] != null) {
                    this.entities[i].dispose();
                    this.entities[i] = null;
                }
            }
            this.entities = null;
        }
        this.lastSelected = null;
        // Every slot gets -1, though activateAll() reads only the first blockedCount of them.
        for (int i = 0; i < this.blockedIds.length; ++i) {
            this.blockedIds[i] = -1;
        }
        this.blockedCount = 0;
        player = null;
        this.effectPool = null;
        this.unitPool = null;
        this.shotPool = null;
        this.squad = null;
        this.pathData = null;
        this.pathNodes = null;
        this.pathCosts = null;
        this.itemCount = 0;
        this.overlay = null;
        this.hud = null;
        this.selected = null;
    }

    /**
     * Builds and initialises an entity of that kind; a kind with no case (7 or anything above 9)
     * leaves it null and init throws.
     */
    public final Movable create(int kind) {
        Movable entity = null;
        switch (kind) {
            case 0: {
                entity = new Battle(this);
                break;
            }
            case 1: {
                entity = new TurretUnit(this);
                break;
            }
            case 3: {
                entity = new UnitActor2(this);
                break;
            }
            case 4: {
                entity = new GameUnit(this);
                break;
            }
            case 5: {
                entity = new Table(this);
                break;
            }
            case 6: {
                entity = new UnitSprite(this);
                break;
            }
            case 2: {
                entity = new Trooper(this);
                break;
            }
            case 9: {
                entity = new Carrier(this);
                break;
            }
            // Case 8 is the last case, so control leaves the switch after it without a break.
            case 8: {
                entity = new TrainingBuilding(this);
            }
        }
        entity.init();
        return entity;
    }

    private void parseCommands(byte[] data) {
        int offset = 0;
        // Each record is length+5 shorts in little-endian order, where length is the short at byte offset 8
        // of the record (short index 4); the whole record is copied before it is used.
        while (offset < data.length) {
            // Example: if bytes 8 and 9 of a record are 3 and 0, length is 3, so 8 shorts (16
            // bytes) are read and offset moves on by 16. A record cut short by the end of data
            // throws ArrayIndexOutOfBoundsException.
            final int length = (data[offset + 8 + 1] & 0xFF) << 8 | (data[offset + 8] & 0xFF);
            final short[] record = new short[length + 5];
            for (int j = 0; j < length + 5; ++j) {
                // Low byte first. The high byte keeps its sign, but the cast to short keeps only
                // 16 bits, so bytes 0x34 then 0x12 give 0x1234.
                record[j] = (short) (data[offset + 1] << 8 | (data[offset] & 0xFF));
                offset += 2;
            }
            Movable entity = null;
            // record[0] is the record type. Types that build an entity reach the load and insert
            // below; the other listed types only fill static tables in other classes, and types
            // not listed are skipped.
            switch (record[0]) {
                case 5: {
                    // Type 5 creates the Battle, which becomes player; start() needs one to
                    // exist.
                    player = (Battle) (entity = this.create(0));
                    break;
                }
                case 6: {
                    entity = this.create(1);
                    break;
                }
                case 55: {
                    entity = this.create(2);
                    break;
                }
                case 49:
                case 50: {
                    ++this.spawnCount;
                    entity = this.create(8);
                    break;
                }
                case 59: {
                    entity = this.create(6);
                    ++this.itemCount;
                    break;
                }
                case 4:
                case 7:
                case 3:
                case 26:
                case 29:
                case 51:
                case 52:
                case 53:
                case 54:
                case 56:
                case 60:
                case 66:
                case 71:
                case 76:
                case 79: {
                    entity = this.create(6);
                    break;
                }
                case 12:
                case 24:
                case 57:
                case 58:
                case 72:
                case 77:
                case 61:
                case 65:
                case 69:
                case 70:
                case 81: {
                    entity = this.create(4);
                    break;
                }
                case 67: {
                    GameUnit.saveParams(record);
                    break;
                }
                case 39: {
                    TurretUnit.loadTypes(record);
                    break;
                }
                case 14: {
                    TurretUnit.loadStats(record);
                    break;
                }
                case 15: {
                    TurretUnit.loadUpgrades(record);
                    break;
                }
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                case 41:
                case 64:
                case 74:
                case 80:
                case 78: {
                    UnitActor.loadRoute(record);
                    break;
                }
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48: {
                    Table.loadData(record[0], record);
                    break;
                }
                case 1:
                case 2:
                case 63:
                case 68: {
                    entity = this.create(3);
                    break;
                }
                case 73: {
                    UnitActor2.loadStats(record);
                    break;
                }
                case 82: {
                    Codec.loadTuning(record);
                    break;
                }
            }
            // Each entity made here reads its whole record and joins layer 7, the list that
            // start(), activateAll() and the level-end scans walk.
            if (entity != null) {
                entity.load(record);
                this.insertSprite((Sprite) entity, 7);
            }
        }
    }

    public final void start() {
        // clearPools() dereferences all four pools, so setupLevel() must have run since the last
        // reset().
        clearPools();
        Sprite entity = this.getHead(7);
        while (entity != null) {
            entity.start();
            // A sprite with a links array keeps a pair of links for each slot: linkSlots[layer]
            // picks the slot and (slot << 1) + 1 its next link. A sprite without the array uses
            // nextLink. Every layer walk in this class steps this way.
            entity = ((entity.links != null) ? entity.links[(entity.linkSlots[7] << 1) + 1] : entity.nextLink);
        }
        // If the player finds no target, tickAll() ends the level at once, still inside start().
        final Movable leader = player.findTarget();
        player.setTarget(leader);
        if (leader == null) {
            tickAll();
        }
        this.setNeedsTick(true);
        this.setNeedsRefresh(true);
        this.camera.refreshLimits();
        resetHud();
        resume();
        Application.instance.onLevelStart();
        // Starts a transition through logTransition() with inOut 0, effect 2 and a time of 10.
        this.handleCommand(121, 0, 2, 10);
        this.maxRequests = 1;
        // The pathfinder gets the grid size and the cell bytes; findPath() later searches within
        // them.
        Codec.math.initPathfinder(this.mapCols, this.mapRows, this.cellData);
        this.setActive(2, true);
        this.setActive(21, true);
        this.setActive(1, true);
        // The update and draw order tables name layers: updates run in 16 (zones, spawners and
        // level cines), 2, 1, 21; drawing starts with 2, 0, 16, 14.
        this.setActiveIndexes(updateOrder);
        this.setDirty(0, true);
        this.setDirty(2, true);
        this.setDirty(14, true);
        this.setDirty(16, true);
        this.setDirtyIndexes(drawOrder);
        // These links must match the pairs in defaultCollisionOrder, or collision tests for a pair are
        // skipped.
        this.linkLayers(9, 4, true);
        this.linkLayers(24, 18, true);
        this.linkedMatrix[4][4] = true;
        this.linkLayers(10, 3, true);
        this.linkLayers(9, 11, true);
        this.linkLayers(11, 4, true);
        this.linkLayers(11, 3, true);
        this.linkLayers(22, 3, true);
        this.linkLayers(23, 3, true);
        this.linkLayers(23, 22, true);
        this.linkLayers(3, 24, true);
        this.linkLayers(4, 3, true);
        this.linkLayers(4, 18, true);
        this.linkLayers(3, 12, true);
        this.collisionOrder = TileMap.defaultCollisionOrder;
        // A fresh squad replaces the one setupLevel() made; clearPools() above has already
        // deactivated the old members.
        createTickingUnits();
        for (int i = 0; i < this.slotLoads.length; ++i) {
            this.slotLoads[i] = 0;
        }
        // Timers start only when palette entry 5 is positive, and then only on the type-50 sprites
        // of layer 7.
        if (this.hasTimer()) {
            for (Sprite sprite = this.getHead(7); sprite != null; sprite = (sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink) {
                if (sprite.type == 50) {
                    sprite.startTimer();
                }
            }
        }
    }

    public final void buildPathTable() {
        TileMap.pathTableTime = System.currentTimeMillis();
        this.itemCount = 0;
        for (Sprite sprite = this.getHead(17); sprite != null; sprite = (sprite.links != null) ? sprite.links[(sprite.linkSlots[17] << 1) + 1] : sprite.nextLink) {
            ++this.itemCount;
        }
        // n nodes have n(n-1)/2 unordered pairs, so 4 nodes give 6 entries; with 0 or 1 node both
        // arrays are empty.
        this.pathData = new byte[this.itemCount * (this.itemCount - 1) >> 1][];
        this.pathCosts = new int[this.itemCount * (this.itemCount - 1) >> 1];
        for (int i = 0; i < this.pathCosts.length; ++i) {
            // A pair that no connect() call fills keeps unreachableCost and a null path.
            this.pathCosts[i] = UnitSprite.unreachableCost;
        }
        this.pathNodes = new Movable[this.itemCount];
        int id = 0;
        for (Sprite sprite = this.getHead(17); sprite != null; sprite = (sprite.links != null) ? sprite.links[(sprite.linkSlots[17] << 1) + 1] : sprite.nextLink) {
            final Movable node = sprite;
            // Ids follow list order in layer 17 and index pathNodes, pathData and pathCosts.
            node.setId(id);
            this.pathNodes[id] = node;
            ++id;
        }
        // A separate pass, so every node already has its id and its pathNodes entry when any
        // connect() runs.
        for (Sprite sprite = this.getHead(17); sprite != null; sprite = (sprite.links != null) ? sprite.links[(sprite.linkSlots[17] << 1) + 1] : sprite.nextLink) {
            sprite.connect();
        }
        pathTableTime = System.currentTimeMillis() - pathTableTime;
    }

    public final void tickActive() {
        this.cooldown -= this.getDelta();
        // Layer 21 is emptied before the layers tick, so afterwards it holds only sprites added
        // from this point on.
        this.setHead((Sprite) null, 21);
        // Only the root of the layer-8 tree and its sibling chain are visited here; first children
        // are not.
        for (Movable node = this.getHead(8); node != null; node = node.getNextSibling()) {
            node.updateHighlight();
        }
        super.tickActive();
        this.elapsedTicks += this.getDelta();
    }

    /**
     * Clears the highlight on flagged nodes of the same top-level sibling chain that tickActive()
     * walks; activateAll() and deactivateAll() run this first.
     */
    private void applyPendingUpdates() {
        for (Movable node = this.getHead(8); node != null; node = node.getNextSibling()) {
            if (node.isFlagged()) {
                node.clearHighlight();
            }
        }
    }

    /**
     * Linear search that needs loadEntities() to have filled entities; it returns the first entity
     * whose kind matches, or null when none does.
     */
    private Movable findEntity(final int kind) {
        for (int i = 0; i < this.entities.length; ++i) {
            if (kind == this.entities[i].getKind()) {
                return this.entities[i];
            }
        }
        return null;
    }

    /** The camera eases a jump longer than a quad-tree tile instead of snapping. */
    public final int getMaxTileSize() {
        return Codec.math.max(TileMap.tileWidth, TileMap.tileHeight);
    }

    /** The object a level script sends its commands to: the map itself. */
    public final Movable getScreen() {
        return this;
    }

    public final int getLayerCount() {
        return 26;
    }

    /**
     * Example: with 10 effects, effectScan 4 and all busy, slots 5 to 9 and then 0 to 3 are
     * checked and the busy effectPool[3] is returned. With a one-element pool and effectScan 0
     * neither loop runs and null is returned.
     */
    public final Movable createEffect() {
        Movable effect = null;
        for (int i = this.effectScan + 1; i < this.effectPool.length; ++i) {
            effect = this.effectPool[i];
            if (!effect.isBusy()) {
                this.effectScan = i;
                return effect;
            }
        }
        // The wrap-around pass stops before effectScan, so the last unit handed out is never checked
        // again.
        for (int j = 0; j < this.effectScan; ++j) {
            effect = this.effectPool[j];
            if (!effect.isBusy()) {
                this.effectScan = j;
                return effect;
            }
        }
        return effect;
    }

    /**
     * Same round-robin search as createEffect(), over shotPool and moving shotScan to the shot
     * handed out.
     */
    public final Movable spawn() {
        Movable shot = null;
        for (int i = this.shotScan + 1; i < this.shotPool.length; ++i) {
            shot = this.shotPool[i];
            if (!shot.isBusy()) {
                this.shotScan = i;
                return shot;
            }
        }
        for (int j = 0; j < this.shotScan; ++j) {
            shot = this.shotPool[j];
            if (!shot.isBusy()) {
                this.shotScan = j;
                return shot;
            }
        }
        return shot;
    }

    /**
     * Fills a new squad array with squadSize kind-1 units; setupLevel() calls it and start() calls
     * it again.
     */
    private void createTickingUnits() {
        this.squad = new Movable[this.squadSize];
        for (int i = 0; i < this.squadSize; ++i) {
            this.squad[i] = this.create(1);
        }
    }

    /**
     * Searches unitPool for a unit that is not in use, starting at poolCursor and wrapping around;
     * if none is free, the last one checked is recycled and initialised again.
     */
    public final Movable createUnit() {
        Movable unit = null;
        for (int i = this.poolCursor; i < this.poolSize; ++i) {
            unit = this.unitPool[i];
            if (!unit.isInUse()) {
                // A hit in the first pass moves poolCursor past the unit, while a hit in the
                // wrap-around pass below leaves poolCursor on the unit itself.
                this.poolCursor = i + 1;
                return unit;
            }
        }
        for (int j = 0; j < this.poolCursor; ++j) {
            unit = this.unitPool[j];
            if (!unit.isInUse()) {
                this.poolCursor = j;
                return unit;
            }
        }
        // No free unit: reuse the last one checked
        unit.recycle();
        unit.init();
        return unit;
    }

    /**
     * Inserts node into a tree of first-child and next-sibling links, ordered by
     * toolkit.precedes on bounds, and returns the new root.
     */
    private Movable insertIntoTree(final Movable root, final Movable node) {
        // An empty tree takes the node as its root before any other check, so even a node with no
        // bounds or off the map can become the root.
        if (root == null) {
            return node;
        }
        if (node == null) {
            return root;
        }
        // A node with no bounds, or whose x and y lie outside the map, is left out and the tree is
        // returned unchanged.
        if (!node.hasBounds()) {
            return root;
        }
        final int x = node.getX();
        final int y = node.getY();
        if (!(Codec.math.inRange(x, 0, this.getMapWidth()) && Codec.math.inRange(y, 0, this.getMapHeight()))) {
            return root;
        }
        Movable newRoot = root;
        // getBuffer(0) and getBuffer(1) are shared scratch arrays that the recursive calls
        // overwrite, so both comparisons are made before any recursion starts.
        final int[] nodeBounds = Codec.math.getBuffer(0);
        final int[] rootBounds = Codec.math.getBuffer(1);
        node.getBounds(nodeBounds);
        root.getBounds(rootBounds);
        if (Codec.math.precedes(nodeBounds, rootBounds)) {
            root.setFirstChild(this.insertIntoTree(root.getFirstChild(), node));
        } else if (Codec.math.precedes(rootBounds, nodeBounds)) {
            final Movable sibling = root.getNextSibling();
            root.setNextSibling(null);
            node.setFirstChild(this.insertIntoTree(node.getFirstChild(), root));
            newRoot = this.insertIntoTree(sibling, node);
        } else {
            // When neither precedes the other, node joins root's sibling chain.
            root.setNextSibling(this.insertIntoTree(root.getNextSibling(), node));
        }
        return newRoot;
    }

    public final void render() {
        super.refreshIfNeeded();
        if (Codec.debugDraw) {
            final Camera view = this.camera;
            // Adding 512 before the shift by 10 rounds a fixed-point value to the nearest whole
            // unit: 513000 becomes 501.
            final int centerX = view.getX() + 512 >> 10;
            final int centerY = view.getY() + 512 >> 10;
            if (this.cellData != null) {
                // The window is centred on the camera: with centre 500, width 128 and cellShift 3,
                // left is 436, the first column 54 and the last column (436 + 127) >> 3 = 70.
                final int left = centerX - (MinimapView.width >> 1);
                final int top = centerY - (MinimapView.height >> 1);
                final int firstCol = left >> MinimapView.cellShift;
                final int firstRow = top >> MinimapView.cellShift;
                final int lastCol = left + MinimapView.width - 1 >> MinimapView.cellShift;
                final int lastRow = top + MinimapView.height - 1 >> MinimapView.cellShift;
                Codec.gfx.setClip(0, 0, MinimapView.width << 10, MinimapView.height << 10);
                // n10 is column i's x inside the window, growing by one cell per column; it starts
                // at or below 0 when the window edge cuts a cell, as (54 << 3) - 436 = -4.
                for (int i = firstCol, n10 = (i << MinimapView.cellShift) - left; i <= lastCol; ++i, n10 += MinimapView.cellSize) {
                    int j = firstRow;
                    int cellY = (j << MinimapView.cellShift) - top;
                    while (j <= lastRow) {
                        final int cell;
                        if ((cell = i + j * this.mapCols) >= 0 && cell < this.cellData.length) {
                            final byte value;
                            // Cells of value 0 are not drawn, values past the palette are filled
                            // with colour 0, and each box is one unit smaller than the cell so
                            // neighbouring cells stay apart.
                            if ((value = this.cellData[cell]) != 0) {
                                if (value < TileMap.paletteTable.length) {
                                    Codec.gfx.fillRect(TileMap.paletteTable[value], -1, n10 << 10, cellY << 10, MinimapView.cellSize - 1 << 10, MinimapView.cellSize - 1 << 10);
                                } else {
                                    Codec.gfx.fillRect(0, -1, n10 << 10, cellY << 10, MinimapView.cellSize - 1 << 10, MinimapView.cellSize - 1 << 10);
                                }
                            }
                        }
                        // The row offset grows for every cell, drawn or skipped.
                        cellY += MinimapView.cellSize;
                        ++j;
                    }
                }
            }
            // Each path node draws its own debug marks; this needs buildPathTable() to have filled
            // pathNodes.
            for (int k = 0; k < this.pathNodes.length; ++k) {
                ((Sprite) this.pathNodes[k]).drawDebug();
            }
        }
    }

    public final void onEntityEvent(final int kind, final int arg1, final int arg2, final int arg3) {
        this.findByKind(kind, 7);
    }

    public final void onEntityEvent(final int kind, final int arg1, final int arg2) {
        this.findByKind(kind, 7);
    }

    public final void onEntityEvent(final int kind, final int arg1) {
        this.findByKind(kind, 7);
    }

    /**
     * Four-argument script commands: 121 starts a transition with the three arguments, 122 does
     * nothing, 165 calls player.findTarget(), and other commands are ignored.
     */
    public final void handleCommand(final int command, final int arg1, final int arg2, final int arg3) {
        switch (command) {
            case 121: {
                logTransition(arg1, arg2, arg3);
                return;
            }
            case 122: {
                return;
            }
            case 165: {
                player.findTarget();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 101 passes arg2 to the loaded entity of kind arg1, 121 starts a transition with a time of
     * -1, 127 clears Battle's slots, and 150 is handled as 114. 159 and 160 set enabled (arg2
     * non-zero) or the mode on an entity of kind arg1 found by findAnyOfKind().
     */
    public final void handleCommand(final int command, final int arg1, final int arg2) {
        switch (command) {
            case 101: {
                this.findEntity(arg1).setValue(arg2);
                return;
            }
            case 114: {
                return;
            }
            case 121: {
                logTransition(arg1, arg2, -1);
                return;
            }
            case 127: {
                Battle.clearSlots();
                return;
            }
            case 128: {
                return;
            }
            case 150: {
                this.handleCommand(114, arg1, arg2);
                return;
            }
            case 157: {
                return;
            }
            case 159: {
                this.findAnyOfKind(arg1).setEnabled(arg2 != 0);
                return;
            }
            case 160: {
                this.findAnyOfKind(arg1).setMode(arg2);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 102 activates the loaded entity of kind arg1; 601 also keeps it as selected and adds it to
     * layer 16, from which deselect() and flushCursor() take it out.
     */
    public final void handleCommand(final int command, final int arg1) {
        switch (command) {
            case 102: {
                this.findEntity(arg1).activate();
                return;
            }
            case 120: {
                return;
            }
            case 601: {
                this.selected = this.findEntity(arg1);
                if (this.selected != null) {
                    this.selected.activate();
                    this.insertSprite((Sprite) this.selected, 16);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Command 161 drops the collected units and then closes the dialog as 162 does.
     */
    public final void handleCommand(final int command) {
        switch (command) {
            case 120: {
                return;
            }
            case 161: {
                this.collectedUnits = null;
                // falls through
            }
            case 162: {
                Application.instance.closeDialog();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Looks up kind arg2 in layer 7 and shows dialog arg1 with arg4 and that entity's dialog id
     * and type; an arg2 of 0 or less, or no match, shows nothing.
     */
    public final void handleCommand(final int command, final int arg1, final int arg2, final int arg3, final int arg4) {
        if (arg2 > 0) {
            this.lastSelected = this.findByKind(arg2, 7);
            if (this.lastSelected != null) {
                final int dialogId = this.lastSelected.getDialogId();
                final int dialogType = this.lastSelected.getDialogType();
                Application.instance.showDialog(arg1, arg4, dialogId, dialogType);
            }
        }
    }

    /**
     * Prints both values to the debug output and then starts the transition on the graphics layer.
     */
    private static void logTransition(final int inOut, final int effect, final int ms) {
        Codec.instance.debugPrint(new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(inOut).toString());
        Codec.instance.debugPrint(new StringBuffer().append("CALLING TRANSITION EFFECT ").append(effect).toString());
        Codec.gfx.startTransition(inOut, effect, ms);
    }

    public final void deselect(final Movable entity) {
        this.removeSprite((Sprite) entity, 16);
    }

    public final void resume() {
        this.setNeedsTick(true);
        Codec.instance.refresh();
    }

    public final void pause() {
        this.setNeedsTick(false);
    }

    public final void setDisplayMode(final int displayMode) {
        Codec.displayMode = displayMode;
    }

    /**
     * Ticking and refreshing stop before reset() clears the level; the collected units are then
     * dropped too.
     */
    public final void stop() {
        this.setNeedsTick(false);
        this.setNeedsRefresh(false);
        this.reset();
        this.collectedUnits = null;
    }

    public final int getItemCount() {
        return this.pathNodes.length;
    }

    public final Movable getItem(final int id) {
        return this.pathNodes[id];
    }

    /**
     * Cost between two path node ids given in either order; 0 for a node paired with itself.
     */
    public final int getPathCost(final int from, final int to) {
        final int index = this.pairIndex(from, to);
        if (index >= 0) {
            return this.pathCosts[index];
        }
        return 0;
    }

    /**
     * Stores cost and path for the pair in either order; a node paired with itself is ignored.
     */
    public final void setPath(final int from, final int to, final int cost, final byte[] path) {
        final int index = this.pairIndex(from, to);
        if (index >= 0) {
            this.pathCosts[index] = cost;
            this.pathData[index] = path;
        }
    }

    /**
     * The bound shrinks to each closer node, so the result is the nearest node strictly under
     * maxDistanceSq, or null when none is; on a tie the lower id is kept.
     */
    public final Movable findNearestItem(final int x, final int y) {
        int maxDistanceSq = TileMap.maxDistanceSq;
        Movable nearest = null;
        for (int i = 0; i < this.pathNodes.length; ++i) {
            final Movable node = this.pathNodes[i];
            final int dx = x - node.getX();
            final int dy = y - node.getY();
            int distance;
            if ((distance = Codec.math.distance(dx, dy)) < maxDistanceSq) {
                nearest = node;
                maxDistanceSq = distance;
            }
        }
        return nearest;
    }

    /**
     * Same pair lookup as getPathCost(); null for a node paired with itself or for a pair never
     * set.
     */
    public final byte[] getPath(final int from, final int to) {
        final int index = this.pairIndex(from, to);
        if (index >= 0) {
            return this.pathData[index];
        }
        return null;
    }

    // Index of an unordered pair of distinct items in the triangular path table
    private int pairIndex(final int from, int to) {
        if (from != to) {
            int low = from;
            if (low > to) {
                final int swap = low;
                low = to;
                to = swap;
            }
            // Pairs are laid out by the smaller id: with 4 nodes, (0,1), (0,2), (0,3), (1,2),
            // (1,3) and (2,3) get 0 to 5, and (1,2) gives 1*4 - 1 + 0 = 3. The result is right
            // only while itemCount equals the node count buildPathTable() set.
            return low * this.itemCount - ((low + 1) * low >> 1) + (to - low - 1);
        }
        return -1;
    }

    /**
     * Parses records as setupLevel() does, without its counter resets and pools.
     */
    public final void loadCommands(final byte[] data) {
        this.parseCommands(data);
    }

    public final void setPendingBytes(final byte[] pendingBytes) {
        this.pendingBytes = pendingBytes;
    }

    public final void loadEntities() {
        this.entities = ScriptPlayer.loadSprites(this.pendingBytes, this, 7);
        this.pendingBytes = null;
    }

    public final int getElapsedTicks() {
        return this.elapsedTicks;
    }

    public final void setScriptBytes(final byte[] scriptBytes) {
        this.scriptBytes = scriptBytes;
    }

    public final void setupLevel() {
        // Per-level state is cleared before parsing, because records of types 49, 50 and 59 add to
        // the counters and a type-5 record sets the player.
        this.resetColors();
        this.spawnCount = 0;
        this.moveCount = 0;
        this.clickCount = 0;
        this.elapsedTicks = 0;
        this.storePosition(Geometry.EMPTY, Geometry.EMPTY, 0);
        Battle.score = 0;
        Battle.kills = 0;
        Battle.damageTaken = 0;
        Battle.elapsedTicks = 0;
        // scriptBytes must have been set by setScriptBytes(); a null array throws here.
        this.parseCommands(this.scriptBytes);
        // The overlay, pools, squad and HUD are made after parsing with create() alone and are not
        // inserted into layer 7 here.
        this.overlay = this.create(3);
        this.overlay.attachToView();
        this.shotPool = new Movable[this.shotPoolSize];
        for (int i = 0; i < this.shotPoolSize; ++i) {
            this.shotPool[i] = this.create(5);
        }
        this.effectPool = new Movable[this.effectPoolSize];
        for (int i = 0; i < this.effectPoolSize; ++i) {
            this.effectPool[i] = this.create(9);
        }
        this.createTickingUnits();
        this.hud = (Widget) this.create(3);
        this.hud.setup();
        this.unitPool = new Movable[this.poolSize];
        for (int i = 0; i < this.poolSize; ++i) {
            // Each pooled kind-4 unit is started as soon as it is made.
            this.unitPool[i] = this.create(4);
            ((Sprite) this.unitPool[i]).start();
        }
        final short unlocked = Application.instance.getPalette()[4];
        // Example: palette entry 4 of 2 (binary 10) enables only slot 1, which then gets cap 15,
        // while every other slot set below gets 0.
        for (int j = 0; j < 9; ++j) {
            this.enabledSlots[j] = ((unlocked & 1 << j) != 0x0);
        }
        // Slots 4, 5 and 7 are not set here and keep their earlier caps.
        this.setSlotCap(0, 0);
        this.setSlotCap(1, 15);
        this.setSlotCap(2, 0);
        this.setSlotCap(3, 0);
        this.setSlotCap(6, 0);
        this.setSlotCap(8, 0);
        this.scriptBytes = null;
    }

    public final void buildTree() {
        final int mapWidth = this.getMapWidth();
        final int mapHeight = this.getMapHeight();
        // One more cell than whole tiles fit: a map 640 units wide gives (640 + 64) / 64 = 11
        // columns, the last reaching past the edge.
        final int cols = (mapWidth + TileMap.tileWidth) / TileMap.tileWidth;
        final int rows = (mapHeight + TileMap.tileHeight) / TileMap.tileHeight;
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                final Movable cell;
                (cell = this.create(6)).setArea(i * TileMap.tileWidth, j * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight);
                this.insertSprite((Sprite) cell, 7);
            }
        }
        // Every layer-7 sprite, the new grid cells included, goes into one tree; each next link is
        // read before its sprite is inserted.
        Movable root = null;
        Sprite next;
        for (Movable node = this.getHead(7); node != null; node = next) {
            final Sprite sprite = (Sprite) node;
            next = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink);
            root = this.insertIntoTree(root, node);
        }
        Sprite following;
        for (Movable entity = this.getHead(7); entity != null; entity = following) {
            final Sprite sprite = (Sprite) entity;
            following = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink);
            // finalizeSetup() runs only once the whole tree exists.
            entity.finalizeSetup();
        }
        // The tree root becomes layer 8's head, which tickActive() and applyPendingUpdates() walk
        // by sibling links.
        this.setHead((Sprite) root, 8);
    }

    /**
     * Deactivates every pooled shot, squad member, unit and effect, empties layers 9 and 4 by
     * releasing their sprites, and zeroes the load counts; all four pool arrays must exist.
     */
    public final void clearPools() {
        for (int i = 0; i < this.shotPool.length; ++i) {
            this.shotPool[i].deactivate();
        }
        for (int j = 0; j < this.squad.length; ++j) {
            this.squad[j].deactivate();
        }
        for (int k = 0; k < this.unitPool.length; ++k) {
            this.unitPool[k].deactivate();
        }
        for (int l = 0; l < this.effectPool.length; ++l) {
            this.effectPool[l].deactivate();
        }
        this.clearIndex(9);
        this.clearIndex(4);
        this.activeCount = 0;
        for (int i = 0; i < this.slotLoads.length; ++i) {
            this.slotLoads[i] = 0;
        }
    }

    public final void activateAll() {
        applyPendingUpdates();
        Sprite sprite = this.getHead(7);
        boolean blocked;
        while (sprite != null) {
            blocked = false;
            for (int i = 0; i < this.blockedCount; ++i) {
                final int kind;
                // A sprite of kind -1 is never blocked, even though reset() fills blockedIds with
                // -1.
                if ((kind = sprite.getKind()) == this.blockedIds[i] && kind != -1) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                sprite.activate();
            }
            sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink);
        }
        ((Observer) this.camera).activate();
    }

    /**
     * Deactivates every layer-7 sprite and then the camera, and zeroes the click count.
     */
    public final void deactivateAll() {
        applyPendingUpdates();
        Sprite sprite = this.getHead(7);
        while (sprite != null) {
            sprite.deactivate();
            sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink);
        }
        ((Observer) this.camera).deactivate();
        this.clickCount = 0;
    }

    public final int getKind() {
        return 6;
    }

    public final int[] getLinkSlots() {
        return TileMap.linkSlotTable;
    }

    public final void showHud(final int id, final int arg1, final int arg2, final boolean force) {
        // Before setupLevel() creates the hud, calls are ignored and lastHudId is left as it was.
        if (this.hud != null) {
            // Shows the same id again only when forced by force.
            if (this.lastHudId == id && !force) {
                return;
            }
            this.lastHudId = id;
            this.hud.show(id, arg1, arg2);
        }
    }

    public final void resetHud() {
        this.hud.deactivate();
    }

    /**
     * Example: with a unitLimit of 20, setLimit(30) stores 20 and setLimit(5) stores 5.
     */
    public final void setLimit(final int limit) {
        int maxLoad = limit;
        if (maxLoad > SettingsStore.unitLimit) {
            maxLoad = SettingsStore.unitLimit;
        }
        this.maxLoad = maxLoad;
    }

    /**
     * A cap is kept only for an enabled slot, so setupLevel() sets enabledSlots from the palette
     * before setting caps.
     */
    public final void setSlotCap(final int slot, final int cap) {
        if (this.enabledSlots[slot]) {
            this.slotCaps[slot] = cap;
        } else {
            this.slotCaps[slot] = 0;
        }
    }

    /**
     * Releases the type-49 and type-50 sprites of layer 0, reading each next link before
     * release().
     */
    public final void resetBuildings() {
        Sprite sprite = this.getHead(0);
        while (sprite != null) {
            final Sprite next = (sprite.links != null) ? sprite.links[(sprite.linkSlots[0] << 1) + 1] : sprite.nextLink;
            if (sprite.type == 50 || sprite.type == 49) {
                sprite.release();
            }
            sprite = next;
        }
    }

    public final Movable[] getCollectedUnits() {
        return this.collectedUnits;
    }

    /** The number of ready units the last tickAll collected. */
    public final int getBonusCount() {
        return this.collectedUnits == null ? 0 : this.collectedUnits.length;
    }

    /** The player's squad, the units the minimap marks. */
    public final Movable[] listUnits() {
        return this.squad;
    }

    public final void resetMoves() {
        this.moveCount = 0;
    }

    /** Keeps the player's last position on firm ground (-19870226: none yet), to put it back there when it resumes. */
    public final void storePosition(final int x, final int z, final int dir) {
        this.savedX = x;
        this.savedZ = z;
        this.savedDir = dir;
    }

    public final int getSavedX() {
        return this.savedX;
    }

    public final int getSavedZ() {
        return this.savedZ;
    }

    public final int getSavedDir() {
        return this.savedDir;
    }

    /** Drops the entity a command selected (list 16), so no pending selection outlives a mode change. */
    public final void flushCursor() {
        if (this.selected != null) {
            this.deselect(this.selected);
            this.selected = null;
        }
    }

    /** Cine opcode 78: the level waits while the shop is open. */
    public final void openShop() {
        this.pause();
    }

    /** Cine opcode 80: the level goes on once the shop closes. */
    public final void closeShop() {
        this.resume();
    }

    /** Cine opcode 81: one item of the type joins the inventory. */
    public final void giveItem(final int type) {
        Battle.addItems(type, 1, true);
    }

    /** Cine opcode 82: this game keeps no quest states. */
    public final void setQuestState(final int quest, final int state) {
    }

    /** Cine opcode 105: this game keeps no character states. */
    public final void setCharacterState(final byte character, final byte state) {
    }

    /** Cine opcode 106: the player's health is restored in full. */
    public final void healParty() {
        TileMap.player.scaleHealth(100);
    }

    /**
     * Releases every type-49 and type-50 sprite of layer 7, stores the ready ones and returns how
     * many there were; unlike tickAll(), it keeps no list of them.
     */
    public final int collectReadyUnits() {
        Sprite sprite = this.getHead(7);
        final Movable[] ready = new Movable[this.spawnCount];
        int count = 0;
        while (sprite != null) {
            final Sprite next = sprite.getNextLink(7);
            if (sprite.type == 50 || sprite.type == 49) {
                final Movable unit = sprite;
                sprite.release();
                // release() is called before isReady() and store(); the same order is used in
                // tickAll.
                if (unit.isReady()) {
                    sprite.store();
                    // The array holds every unit of types 49 and 50 the level's records made.
                    ready[count++] = unit;
                }
            }
            sprite = next;
        }
        return count;
    }

    public final void incrementMoves() {
        ++this.moveCount;
    }

    public final int getMoveCount() {
        return this.moveCount;
    }

    public final int getSpawnCount() {
        return this.spawnCount;
    }

    /** The level ends (an objective done, TrainingBuilding.finishWork, or no leader at the start): its objectives are gathered and the results shown. */
    public final void tickAll() {
        Sprite sprite = this.getHead(7);
        final Movable[] ready = new Movable[this.spawnCount];
        int count = 0;
        while (sprite != null) {
            final Sprite next = (sprite.links != null) ? sprite.links[(sprite.linkSlots[7] << 1) + 1] : sprite.nextLink;
            if (sprite.type == 50 || sprite.type == 49) {
                final Movable unit = sprite;
                sprite.release();
                if (unit.isReady()) {
                    sprite.store();
                    ready[count++] = unit;
                }
            }
            sprite = next;
        }
        // The cooldown restarts at 5000 each time the level ends.
        this.cooldown = 5000;
        // With no ready unit, collectedUnits keeps what it held before, so getBonusCount() reports
        // the earlier result until stop() or command 161 clears it.
        if (count > 0) {
            this.collectedUnits = new Movable[count];
            System.arraycopy(ready, 0, this.collectedUnits, 0, count);
        }
        Application.instance.showLevelEnd();
    }

    public final void requestSummary() {
        Application.instance.showLevelEnd();
    }

    /**
     * Each call should be matched by a removeLoad() for the same slot; both counts drive
     * updateStep().
     */
    public final void addLoad(final int slot) {
        ++this.activeCount;
        ++this.slotLoads[slot];
    }

    /**
     * Both the slot's load and the total are held at zero rather than going negative.
     */
    public final void removeLoad(final int slot) {
        --this.activeCount;
        --this.slotLoads[slot];
        if (this.slotLoads[slot] < 0) {
            this.slotLoads[slot] = 0;
        }
        if (this.activeCount < 0) {
            this.activeCount = 0;
            TileMap.player.findTarget();
        }
    }

    public final void spawnAt(final int angle, final int x, final int z, final int kind, final int variant) {
        final short[] record;
        (record = new short[17])[0] = 6;
        // Ids run from 20000; the cast to short turns the 12768th spawn onward into negative ids,
        // as 32768 wraps to -32768.
        record[1] = (short) (20000 + this.nextId++);
        // The fixed-point x and z are rounded to whole units for the record.
        record[2] = (short) (x + 512 >> 10);
        record[3] = (short) (z + 512 >> 10);
        // Short 4 is the length field that parseCommands() reads: 12 plus the 5 leading shorts
        // matches this 17-short record.
        record[4] = 12;
        record[8] = 1;
        record[9] = 1;
        record[7] = (short) angle;
        record[5] = 0;
        record[12] = 0;
        record[13] = 0;
        record[14] = -1;
        record[15] = -1;
        record[16] = (short) kind;
        // Find the next unit not in use, scanning round from the last position
        Movable unit = null;
        // If every squad unit is in use, unit ends as the last one checked and is spawned anyway,
        // with squadScan unchanged; with one member and squadScan 0, unit stays null.
        int i = this.squadScan + 1;
        while (true) {
            if (i >= this.squad.length) {
                for (int j = 0; j < this.squadScan; ++j) {
                    unit = this.squad[j];
                    if (!unit.isInUse()) {
                        this.squadScan = j;
                        break;
                    }
                }
                break;
            }
            unit = this.squad[i];
            if (!unit.isInUse()) {
                this.squadScan = i;
                break;
            }
            ++i;
        }
        unit.spawn(record, variant);
    }

    /**
     * Returns a slot whose load is under its cap, trying up to three random slots, or -1 when the
     * total load has reached the cap or all three tries miss. While the player walks, the cap is
     * Codec.math.limit(maxLoad, threshold).
     */
    public final int updateStep() {
        int none = -1;
        int cap = this.maxLoad;
        if (TileMap.player.isWalking()) {
            cap = Codec.math.limit(this.maxLoad, this.threshold);
        }
        if (this.activeCount < cap) {
            for (int i = 0; i < 3; ++i) {
                final int slot = Codec.math.random(0, 9);
                if (this.slotLoads[slot] < this.slotCaps[slot]) {
                    return slot;
                }
            }
            return none;
        }
        return none;
    }

    public final void spawnUnits(final int count, final int kind) {
        this.camera.getViewHeight();
        this.camera.getViewWidth();
        final int[] bounds = this.camera.getViewBounds();
        for (int i = 0; i < count; ++i) {
            this.create(4);
            Codec.math.random(bounds[0], bounds[2]);
            Codec.math.random(bounds[1], bounds[3]);
        }
    }

    /**
     * Releases the type-68 sprites of layer 0.
     */
    public final void resetOverlays() {
        for (Sprite sprite = this.getHead(0); sprite != null; sprite = (sprite.links != null) ? sprite.links[(sprite.linkSlots[0] << 1) + 1] : sprite.nextLink) {
            if (sprite.type == 68) {
                sprite.release();
            }
        }
    }

    /**
     * Level timers are on when palette entry 5 is above zero.
     */
    public final boolean hasTimer() {
        final short timer = Application.instance.getPalette()[5];
        if (timer > 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any active sprite of layer 20 lies within nearRadius of x, y, measured by
     * Codec.math.distance on the offsets.
     */
    public final boolean isNearActive(final int x, final int y) {
        Sprite sprite = this.getHead(20);
        while (sprite != null) {
            if (sprite.isActive()) {
                final Movable unit = sprite;
                if (Codec.math.distance(unit.getX() - x, unit.getY() - y) < TileMap.nearRadius) {
                    return true;
                }
            }
            sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[20] << 1) + 1] : sprite.nextLink);
        }
        return false;
    }

    /**
     * Alerts each layer-20 sprite closer to unit than nearLimit; calmNearby() uses the same test
     * to calm them.
     */
    public final void alertNearby(final Movable unit) {
        for (Sprite sprite = this.getHead(20); sprite != null; sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[20] << 1) + 1] : sprite.nextLink)) {
            if (Unit.distance(unit, sprite) < TileMap.nearLimit) {
                sprite.alert();
            }
        }
    }

    public final void calmNearby(final Movable unit) {
        for (Sprite sprite = this.getHead(20); sprite != null; sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[20] << 1) + 1] : sprite.nextLink)) {
            if (Unit.distance(unit, sprite) < TileMap.nearLimit) {
                sprite.calm();
            }
        }
    }

    /**
     * The player's own kind is never blocked. Other kinds are appended without a duplicate check,
     * and the 101st entry since reset() overflows the 100-slot array.
     */
    public final void blockKind(final int kind) {
        if (kind == TileMap.player.getKind()) {
            return;
        }
        this.blockedIds[this.blockedCount++] = kind;
    }

    /**
     * Each in-use layer-4 sprite that the player's target does not contain, or every one of them
     * when there is no target, gets action 99 and halts; findTarget() is asked again for each
     * sprite.
     */
    public final void releaseOrphans() {
        for (Sprite sprite = this.getHead(4); sprite != null; sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[4] << 1) + 1] : sprite.nextLink)) {
            final Movable leader = TileMap.player.findTarget();
            if (sprite.isInUse() && (leader == null || !leader.contains(sprite))) {
                sprite.setAction(99);
                sprite.halt();
            }
        }
    }

    /**
     * Stops the camera and draws the seven frozen layers; resumeCamera() undoes both in reverse
     * order.
     */
    public final void suspendCamera() {
        this.camera.setUpdating(false);
        this.setDirtyIndexes(frozenDrawOrder);
    }

    public final void resumeCamera() {
        this.setDirtyIndexes(drawOrder);
        this.camera.setUpdating(true);
    }

    public final int getColorA() {
        return this.colorA;
    }

    public final int getColorB() {
        return this.colorB;
    }

    public final int getColorC() {
        return this.colorC;
    }

    public final void setColors(final int colorA, final int colorB, final int colorC) {
        this.colorA = colorA;
        this.colorB = colorB;
        this.colorC = colorC;
    }

    /**
     * Puts back the same values the constructor set.
     */
    public final void resetColors() {
        this.colorA = Geometry.EMPTY;
        this.colorB = Geometry.EMPTY;
        this.colorC = 0;
    }

    public final void incrementClicks() {
        ++this.clickCount;
    }

    public final int getClickCount() {
        return this.clickCount;
    }

    public final void refresh() {
        Sprite sprite = this.getHead(0);
        while (sprite != null) {
            // The next sprite is read before rebind, in case rebind takes this one off the layer.
            final Sprite following = sprite.getNextLink(0);
            sprite.rebind();
            sprite = following;
        }
    }

    /**
     * Strictly below zero: after tickAll() sets 5000, the deltas must add up to more than 5000.
     */
    public final boolean isCooldownOver() {
        if (this.cooldown < 0) {
            return true;
        }
        return false;
    }

    public final void step() {
        if (!this.needsTick) {
            return;
        }
        // The search budget renews each step, so findPath() runs at most maxRequests new searches
        // per step.
        this.requestCount = 0;
        super.tickIfNeeded();
        TileMap.collisionTime = System.currentTimeMillis();
        if (this.collisionOrder != null) {
            // collisionOrder is read as layer pairs from the end backwards; a pair of equal layers
            // tests the layer against itself.
            for (int i = this.collisionOrder.length - 2; i >= 0; i -= 2) {
                final int layer = this.collisionOrder[i];
                final int other = this.collisionOrder[i + 1];
                // With defaultCollisionOrder, the pair 4,4 sends layer 4 to collideWithin, which
                // start() allows by setting linkedMatrix[4][4].
                if (layer == other) {
                    this.collideWithin(layer);
                } else {
                    this.collideBetween(layer, other);
                }
            }
        } else {
            // Without a collision order, layers listSize down to 1 are tested against themselves
            // and every pair of layers below listSize against each other, each test still subject
            // to linkedMatrix.
            for (int i = this.listSize; i > 0; --i) {
                this.collideWithin(i);
            }
            for (int i = this.listSize - 1; i >= 0; --i) {
                for (int j = i - 1; j >= 0; --j) {
                    this.collideBetween(i, j);
                }
            }
        }
        TileMap.collisionTime = System.currentTimeMillis() - TileMap.collisionTime;
        // The camera moves after the collisions, and the overlay then follows so it sits at the
        // view's top-left corner.
        this.camera.update();
        this.overlay.setPosition(this.camera.getX() - (this.camera.getViewWidth() >> 1), this.camera.getY() - (this.camera.getViewHeight() >> 1));
        // Rebuild the depth-sorted list 1; cached anchors shorten the insertion search
        Sprite head = null;
        // Every sortable layer-0 sprite is taken out of layer 1 and put back in ascending depth;
        // equal depths go after those already placed, since the search stops only at a strictly
        // deeper sprite.
        for (Sprite sprite = this.getHead(0); sprite != null; sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[0] << 1) + 1] : sprite.nextLink)) {
            final Movable entity = sprite;
            if (entity.isSortable()) {
                this.removeSprite(sprite, 1);
                Sprite newHead;
                if (head == null) {
                    newHead = sprite;
                } else if (sprite == null) {
                    newHead = head;
                } else {
                    final int depth = sprite.getDepth();
                    // A sprite shallower than the current head is linked in front of it with no
                    // search; otherwise the search below runs.
                    if (depth >= head.getDepth()) {
                        final int searchDepth = sprite.getDepth();
                        // The search starts past head only at an anchor whose cached depth is at
                        // or below the sprite's, so the sprites it skips are never deeper.
                        Sprite start = head;
                        final Sprite root = this.midAnchor;
                        if (root != null) {
                            // Depths at or past midDepth start the search from midAnchor, or from
                            // highAnchor when they are also at or past highDepth; shallower ones
                            // fall back to lowAnchor before midAnchor when they reach lowDepth.
                            if (searchDepth >= this.midDepth) {
                                // Example: midDepth 50 and a sprite of depth 70: a null highAnchor
                                // is seeded at midAnchor with highDepth 50. Since 70 >= 50,
                                // highAnchor becomes the start and highBalance 1, which moves
                                // highAnchor one sprite forward just below.
                                start = root;
                                ++this.midBalance;
                                ++this.lowBalance;
                                if (this.highAnchor == null) {
                                    this.highAnchor = start;
                                    if (this.highAnchor != null) {
                                        this.highDepth = this.highAnchor.getDepth();
                                    }
                                    this.highBalance = 0;
                                }
                                if (this.highAnchor != null) {
                                    if (searchDepth >= this.highDepth) {
                                        start = this.highAnchor;
                                        ++this.highBalance;
                                    } else {
                                        --this.highBalance;
                                    }
                                }
                            } else {
                                --this.midBalance;
                                --this.highBalance;
                                if (this.lowAnchor == null) {
                                    this.lowAnchor = root.getPrevLink(1);
                                    if (this.lowAnchor != null) {
                                        this.lowDepth = this.lowAnchor.getDepth();
                                    }
                                    this.lowBalance = 0;
                                }
                                if (this.lowAnchor != null) {
                                    if (searchDepth >= this.lowDepth) {
                                        start = this.lowAnchor;
                                        ++this.lowBalance;
                                    } else {
                                        --this.lowBalance;
                                    }
                                }
                            }
                            // midBalance counts which side of midAnchor recent inserts landed on; two
                            // in a row on one side move midAnchor one step that way and refresh
                            // midDepth from its depth.
                            // At an end of the list midAnchor becomes null and the next search seeds it again.
                            if (this.midBalance >= 2) {
                                this.midAnchor = ((root.links != null) ? root.links[(root.linkSlots[1] << 1) + 1] : root.nextLink);
                                if (this.midAnchor != null) {
                                    this.midDepth = this.midAnchor.getDepth();
                                }
                                this.midBalance = 0;
                            } else if (this.midBalance <= -2) {
                                this.midAnchor = root.getPrevLink(1);
                                if (this.midAnchor != null) {
                                    this.midDepth = this.midAnchor.getDepth();
                                }
                                this.midBalance = 0;
                            }
                            if (this.lowAnchor != null) {
                                // lowAnchor moves forward after three net hits and back after any net
                                // miss, and lowBalance is adjusted by the same amount, so it stays
                                // in a small range around zero.
                                if (this.lowBalance >= 3) {
                                    this.lowAnchor = ((this.lowAnchor.links != null) ? this.lowAnchor.links[(this.lowAnchor.linkSlots[1] << 1) + 1] : this.lowAnchor.nextLink);
                                    if (this.lowAnchor != null) {
                                        this.lowDepth = this.lowAnchor.getDepth();
                                    }
                                    this.lowBalance -= 3;
                                } else if (this.lowBalance < 0) {
                                    this.lowAnchor = this.lowAnchor.getPrevLink(1);
                                    if (this.lowAnchor != null) {
                                        this.lowDepth = this.lowAnchor.getDepth();
                                    }
                                    ++this.lowBalance;
                                }
                            }
                            if (this.highAnchor != null) {
                                // highAnchor moves forward on any net positive count but back only
                                // after three net misses, so it drifts forward more readily than
                                // it retreats.
                                if (this.highBalance > 0) {
                                    this.highAnchor = ((this.highAnchor.links != null) ? this.highAnchor.links[(this.highAnchor.linkSlots[1] << 1) + 1] : this.highAnchor.nextLink);
                                    --this.highBalance;
                                    if (this.highAnchor != null) {
                                        this.highDepth = this.highAnchor.getDepth();
                                    }
                                } else if (this.highBalance <= -3) {
                                    this.highAnchor = this.highAnchor.getPrevLink(1);
                                    this.highBalance += 3;
                                    if (this.highAnchor != null) {
                                        this.highDepth = this.highAnchor.getDepth();
                                    }
                                }
                            }
                        } else {
                            // The first sprite that needs a search seeds midAnchor with itself and
                            // clears the other anchors and counters for this rebuild.
                            this.midAnchor = sprite;
                            this.lowAnchor = null;
                            this.highAnchor = null;
                            this.midDepth = this.midAnchor.getDepth();
                            this.highDepth = 0;
                            this.lowDepth = 0;
                            this.lowBalance = 0;
                            this.highBalance = 0;
                            this.midBalance = 0;
                        }
                        Sprite next = null;
                        // Walks forward to the first strictly deeper sprite and links in before
                        // it, or appends after the tail.
                        for (Sprite cur = start; cur != null; cur = next) {
                            if (depth < cur.getDepth()) {
                                Sprite before;
                                if ((before = cur.getPrevLink(1)) != null) {
                                    before.setNextLink(sprite, 1);
                                }
                                sprite.setPrevLink(before, 1);
                                cur.setPrevLink(sprite, 1);
                                sprite.setNextLink(cur, 1);
                                break;
                            }
                            next = ((cur.links != null) ? cur.links[(cur.linkSlots[1] << 1) + 1] : cur.nextLink);
                            if (next == null) {
                                cur.setNextLink(sprite, 1);
                                sprite.setPrevLink(cur, 1);
                                break;
                            }
                        }
                        newHead = head;
                    } else {
                        sprite.setNextLink(head, 1);
                        head.setPrevLink(sprite, 1);
                        newHead = sprite;
                    }
                }
                head = newHead;
            }
        }
        // The rebuilt chain becomes layer 1's head, and the anchors are dropped so the next step
        // seeds them afresh.
        this.setHead(head, 1);
        this.midAnchor = null;
        this.lowAnchor = null;
        this.highAnchor = null;
    }

    /**
     * Marks the pair in both directions of linkedMatrix.
     */
    private void linkLayers(final int layer, final int other, final boolean linked) {
        this.linkedMatrix[layer][other] = true;
        this.linkedMatrix[other][layer] = true;
    }

    /**
     * Every sprite of layer calls collide() on every sprite of otherLayer, so the cost is the
     * product of the two list lengths and the calls run one way only.
     */
    private void collideBetween(final int layer, int otherLayer) {
        // Either direction in the matrix is enough to link two layers, so the pair order in
        // collisionOrder does not decide whether they are tested.
        if (!this.linkedMatrix[layer][otherLayer] && !this.linkedMatrix[otherLayer][layer]) {
            return;
        }
        Sprite sprite;
        for (sprite = this.getHead(layer); sprite != null; sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[layer] << 1) + 1] : sprite.nextLink)) {
            final Movable entity = sprite;
            for (Sprite other = this.getHead(otherLayer); other != null; other = ((other.links != null) ? other.links[(other.linkSlots[otherLayer] << 1) + 1] : other.nextLink)) {
                entity.collide(other);
            }
        }
    }

    /**
     * Each unordered pair in the layer is tested once, with the earlier sprite calling collide()
     * on each sprite after it; no sprite is tested against itself.
     */
    private void collideWithin(int component) {
        if (!this.linkedMatrix[component][component]) {
            return;
        }
        Sprite sprite = this.getHead(component);
        while (sprite != null) {
            Sprite other = (sprite.links != null) ? sprite.links[(sprite.linkSlots[component] << 1) + 1] : sprite.nextLink;
            final Movable entity = sprite;
            while (other != null) {
                entity.collide(other);
                other = ((other.links != null) ? other.links[(other.linkSlots[component] << 1) + 1] : other.nextLink);
            }
            sprite = ((sprite.links != null) ? sprite.links[(sprite.linkSlots[component] << 1) + 1] : sprite.nextLink);
        }
    }

    /**
     * Stops the map, clears it and makes a new camera; start() and step() dereference the camera,
     * so this must run first.
     */
    public final void prepare() {
        this.setNeedsTick(false);
        this.setNeedsRefresh(false);
        this.reset();
        this.camera = new Camera(this);
    }

    public final Movable getSelectedUnit() {
        return this.selectedUnit;
    }

    public final Camera getCamera() {
        return this.camera;
    }

    public final Movable getEntity(final int kind, final int layer) {
        return this.findByKind(kind, layer);
    }

    public final Movable getEntity(final int kind) {
        return this.findAnyOfKind(kind);
    }

    /**
     * Example: x of 103000 rounds to unit 101, which with shiftX 4 is column 6. The byte returned
     * is signed.
     */
    public final int getTileAt(final int x, final int y) {
        final int shiftX = x + 512 >> 10 >> this.shiftX;
        final int shiftY = y + 512 >> 10 >> this.shiftY;
        if (this.cellData == null) {
            return this.defaultTileValue;
        }
        if (shiftX < 0 || shiftY < 0 || shiftX >= this.mapCols || shiftY >= this.mapRows) {
            return this.defaultTileValue;
        }
        return this.cellData[shiftX + shiftY * this.mapCols];
    }

    /** Ground height under a point (Battle sets the player's y to it): the map holds tile kinds only, so the ground is level at 0. */
    public final int getHeightAt(final int x, final int z) {
        return 0;
    }

    /**
     * Whole grid width in fixed point: 40 columns of 16 units (shiftX 4) give 640 units, which is
     * 655360.
     */
    public final int getMapWidth() {
        return this.mapCols << this.shiftX << 10;
    }

    public final int getMapHeight() {
        return this.mapRows << this.shiftY << 10;
    }

    /**
     * The map keeps the caller's array itself, so replaceTiles() edits it in place; off-grid reads
     * return 0 after this call.
     */
    public final void setMap(final byte[] cellData, final int mapCols, final int mapRows, final int shiftX, final int shiftY, final int defaultTile) {
        this.cellData = cellData;
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.defaultTileValue = 0;
    }

    public final void replaceTiles(final int[] area, final byte replacement, final byte original) {
        // An area of zero or negative width or height changes nothing; otherwise both corner cells
        // are included after rounding and shifting.
        if (area[2] <= area[0]) {
            return;
        }
        if (area[3] <= area[1]) {
            return;
        }
        final int left = area[0] + 512 >> 10 >> this.shiftX;
        final int top = area[1] + 512 >> 10 >> this.shiftY;
        final int right = area[2] + 512 >> 10 >> this.shiftX;
        final int bottom = area[3] + 512 >> 10 >> this.shiftY;
        if (this.cellData == null) {
            return;
        }
        // Only cells inside the map whose value equals original are rewritten to replacement; cells outside the
        // map are skipped.
        for (int i = left; i <= right; ++i) {
            for (int j = top; j <= bottom; ++j) {
                if (i >= 0) {
                    if (j >= 0) {
                        if (i < this.mapCols) {
                            if (j < this.mapRows && this.cellData[i + j * this.mapCols] == original) {
                                this.cellData[i + j * this.mapCols] = replacement;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void findPath(int fromX, int fromY, int toX, int toY, int areaX, int areaY, int areaWidth, int areaHeight, final short[] path) {
        final int targetCol = toX + 512 >> 10 >> this.shiftX;
        final int targetRow = toY + 512 >> 10 >> this.shiftY;
        final int startCol = fromX + 512 >> 10 >> this.shiftX;
        final int startRow = fromY + 512 >> 10 >> this.shiftY;
        // Keep the current path if it already reaches the target
        for (int k = 1; k <= path[0]; k += 2) {
            if (path[k] == targetCol && path[k + 1] == targetRow) {
                return;
            }
        }
        // Once this step's budget is spent, the path is emptied and the caller gets none until a
        // later step.
        if (this.maxRequests <= this.requestCount) {
            path[0] = 0;
            return;
        }
        ++this.requestCount;
        final Geometry toolkit = Codec.math;
        final int areaCol = areaX + 512 >> 10 >> this.shiftX;
        final int areaRow = areaY + 512 >> 10 >> this.shiftY;
        final int areaCols = areaWidth + 512 >> 10 >> this.shiftX;
        final int areaRows = areaHeight + 512 >> 10 >> this.shiftY;
        // The window is clamped inside the grid: with mapCols 40, a window of 16 columns and
        // areaCol 30 give left 24 and width 16.
        final int left = toolkit.clamp(areaCol, 0, this.mapCols - areaCols);
        final int top = toolkit.clamp(areaRow, 0, this.mapRows - areaRows);
        toolkit.searchPath(startCol, startRow, targetCol, targetRow, left, top, toolkit.clamp(areaCols, 0, this.mapCols - left), toolkit.clamp(areaRows, 0, this.mapRows - top), path);
        // Split packed cell indices into column and row pairs
        for (int l = 1; l <= path[0]; l += 2) {
            // Example: with mapCols 40, packed cell 85 becomes column 5 and row 2; the & 0xFFFF
            // reads the short as unsigned, so indices above 32767 still decode.
            final int cell = path[l] & 0xFFFF;
            path[l + 1] = (short) (cell / this.mapCols);
            path[l] = (short) (cell % this.mapCols);
        }
    }

    /**
     * Example: tile 3 with shiftX 4 is 48 + 8 = 56 units, which is 57344 in fixed point.
     */
    public final int tileCenterX(final int tile) {
        // The centre of tile tile in fixed point; a shift of 0 would make the half-tile shift
        // negative.
        return (tile << this.shiftX) + (1 << this.shiftX - 1) << 10;
    }

    /**
     * Same as tileCenterX() on the row axis, using shiftY.
     */
    public final int tileCenterY(final int tile) {
        return (tile << this.shiftY) + (1 << this.shiftY - 1) << 10;
    }

    /**
     * Releases each sprite of the layer, reading its next link first, before the base class
     * empties the list.
     */
    public final void clearIndex(final int layer) {
        Sprite sprite = this.getHead(layer);
        while (sprite != null) {
            final Sprite next = (sprite.links != null) ? sprite.links[(sprite.linkSlots[layer] << 1) + 1] : sprite.nextLink;
            sprite.release();
            sprite = next;
        }
        super.clearIndex(layer);
    }

    /**
     * Sets bit v for each cell value v in the area, both corners included, so cells 0 and 3 give
     * 9. Any cell off the grid makes the result -1 and a reversed area gives 0; unlike
     * replaceTiles(), a zero-width or zero-height area still covers one column or row.
     */
    public final int getTileMask(final int[] area) {
        if (area[2] < area[0]) {
            return 0;
        }
        if (area[3] < area[1]) {
            return 0;
        }
        final int left = area[0] + 512 >> 10 >> this.shiftX;
        final int top = area[1] + 512 >> 10 >> this.shiftY;
        final int right = area[2] + 512 >> 10 >> this.shiftX;
        final int bottom = area[3] + 512 >> 10 >> this.shiftY;
        if (this.cellData == null) {
            return 0;
        }
        int mask = 0;
        for (int i = left; i <= right; ++i) {
            int j = top;
            while (j <= bottom) {
                if (i < 0) {
                    return -1;
                }
                if (j < 0) {
                    return -1;
                }
                if (i < this.mapCols) {
                    if (j < this.mapRows) {
                        // Java uses only the low five bits of a shift count, so a value of 33 sets
                        // the same bit as 1, and a negative byte also lands on one of bits 0 to
                        // 31.
                        mask |= 1 << this.cellData[i + j * this.mapCols];
                        ++j;
                        continue;
                    }
                }
                return -1;
            }
        }
        return mask;
    }

    static {
        TileMap.linkSlotTable = new int[] {
            0, 1, 2, 2, 2, 2, 2, 4, 3, 2,
            2, 2, 2, 2, 2, 2, 0, 2, 2, 2,
            2, 5, 2, 2, 2, 2
        };
        // step() reads these pairs from the end, so 3,24 is tested first and 9,4 last; the pair
        // 4,4 tests layer 4 against itself.
        TileMap.defaultCollisionOrder = new int[] {
            9, 4, 24, 18, 10, 3, 9, 11, 11, 4,
            11, 3, 4, 3, 3, 12, 4, 4, 4, 18,
            3, 23, 3, 22, 23, 22, 3, 24
        };
        // Layers run in the listed order each update.
        TileMap.updateOrder = new int[] {
            16, 2, 1, 21
        };
        TileMap.drawOrder = new int[] {
            2, 0, 16, 14
        };
        // Compared with drawOrder, this adds layers 3, 4, 12, 9 and 18 and leaves out 0 and 16.
        TileMap.frozenDrawOrder = new int[] {
            2, 14, 3, 4, 12, 9, 18
        };
        TileMap.frameTimeA = 0L;
        TileMap.frameTimeB = 0L;
        TileMap.frameTimeC = 0L;
        TileMap.frameTimeD = 0L;
        TileMap.pathTableTime = 0L;
        // Colour ints passed to fillRect() in render(), 36 of them, so cell values from 36 up are
        // filled with colour 0.
        TileMap.paletteTable = new int[] {
            16777215, 16776960, 0, 65535, 0, 255, 65280, 16711680, 34952, 8913032,
            136, 34816, 8912896, 16746632, 8978312, 16777096, 16746751, 8978431, 8978312, 8978295,
            8978278, 8978261, 8978244, 8978227, 8978210, 8978193, 16746496, 8974079, 8969727, 8965375,
            8961023, 8956671, 8952319, 8947967, 8943615, 8939263
        };
    }
}
