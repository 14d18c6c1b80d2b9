/**
 * Supplies a do-nothing default for every operation the program's objects may be asked to perform,
 * so code can hold any object as a Movable and call any of these methods without a cast. Every
 * void method here has an empty body, and every query returns null, 0 or false, so a subclass
 * overrides only the operations it supports. World builds on this base to keep lists of sprites,
 * and Sprite adds the link hooks that World walks. Many names come in overloads with different
 * argument lists, and Java picks among them by the static argument types, so overriding one form
 * leaves the others at their defaults.
 */
public abstract class Movable {

    /**
     * Returns null unless overridden, so a backward walk through getPrevious that starts at a
     * plain Movable stops at once. World's lists use Sprite's own link methods and fields instead.
     */
    public Movable getPrevious() { return null; }

    /**
     * Null by default, so a loop that advances with getNext until null visits only the starting
     * object.
     */
    public Movable getNext() { return null; }

    /**
     * Discards its argument here, so getNext keeps returning null after this call unless a
     * subclass overrides both methods.
     */
    public void setNext(Movable next) {}

    public void setPrevious(Movable previous) {}

    /**
     * The array is never read at this level, so no length is required of it until an override
     * decides how many entries it uses.
     */
    public void copyState(int[] values) {}

    public void update() {}

    public boolean isAlive() { return false; }

    /**
     * Sprite redeclares isEnabled as abstract, so each concrete sprite must give its own answer
     * instead of inheriting this false.
     */
    public boolean isEnabled() { return false; }

    public void setArea(int x, int y, int width, int height) {}

    public void prepare() {}

    public void start() {}

    public void place(int x, int y, int z) {}

    public void setState(int state) {}

    public void configure(int x, int y, int z, boolean flag, int type, int width, int height, int speed,
                                   int delay, int count) {}

    public void moveTo(int x, int y) {}

    public void stop() {}

    public void moveBy(int dx, int dy) {}

    public void setClip(int x, int y, int width, int height) {}

    public void finish() {}

    public void launch(int x, int y, int speed, int[] path) {}

    /**
     * Returns null rather than an empty array, so a caller that reads an element such as index 0
     * needs an override or a null check first.
     */
    public int[] getPosition() { return null; }

    public int getX() { return 0; }

    public int getY() { return 0; }

    public void resetPosition() {}

    /**
     * World overrides this to store the flag that gates its tickIfNeeded; other subclasses inherit
     * the empty body.
     */
    public void setNeedsTick(boolean flag) {}

    public void attach(Movable other, int[] offsets) {}

    /**
     * False for every point by default. The contains(Movable) overload further down is a separate
     * method with the same default, and overriding one does not change the other.
     */
    public boolean contains(int[] point) { return false; }

    /**
     * Returns null here, and the getBounds(int[]) overload further down fills nothing, so neither
     * form yields a rectangle unless a subclass overrides it.
     */
    public int[] getBounds() { return null; }

    public int getWidth() { return 0; }

    public int getHeight() { return 0; }

    /**
     * getLeft, getTop, getRight, getBottom and both centre getters return 0 by default. An object
     * without overrides therefore reports a zero-size box at the origin; for example, getRight
     * minus getLeft gives a width of 0.
     */
    public int getLeft() { return 0; }

    public int getTop() { return 0; }

    public int getRight() { return 0; }

    public int getBottom() { return 0; }

    public int getCenterX() { return 0; }

    public void setMargins(int left, int top, int right, int bottom) {}

    public int getCenterY() { return 0; }

    public void setDirection(int direction) {}

    public void turnAround() {}

    public int getDirection() { return 0; }

    public void hide() {}

    public void show() {}

    public void toggleVisibility() {}

    public void setFrame(int frame) {}

    public void follow(Movable target, int distance) {}

    /**
     * Returns 0 whatever offset and length are passed. An override decides what the returned int
     * counts, and the load(short[]) overload further down is a separate method that returns
     * nothing.
     */
    public int load(byte[] data, int offset, int length, int type) { return 0; }

    public void dispose() {}

    /**
     * Stays false after dispose on a plain Movable, because neither default keeps any state; an
     * override of one of the pair needs the other for their answers to agree.
     */
    public boolean isDisposed() { return false; }

    public void release() {}

    public Movable getOwner() { return null; }

    /**
     * Returns null for every coordinate, so a hit test against a plain Movable finds nothing.
     */
    public Movable findAt(int x, int y) { return null; }

    /**
     * Sprite redeclares this as abstract with a Sprite return type, which Java allows as a
     * narrower return. World's list code therefore gets a Sprite back when it calls this on a
     * Sprite.
     */
    public Movable getPrevLink(int index) { return null; }

    /**
     * Null by default, so a child loop that starts here and follows getNextSibling runs zero
     * times.
     */
    public Movable getFirstChild() { return null; }

    public void addChild(Movable child) {}

    public void setSize(int width, int height) {}

    public void setOption(int option, boolean enabled, int value) {}

    public void setUpdating(boolean flag) {}

    public void setLocked(boolean flag) {}

    public void setHidden(boolean flag) {}

    public void setSolid(boolean flag) {}

    /**
     * Both speed components default to 0, and getVelocity further down returns null rather than a
     * two-element array.
     */
    public int getSpeedX() { return 0; }

    public int getSpeedY() { return 0; }

    public void startMoving() {}

    public void stopMoving() {}

    public void setSpeed(int speed) {}

    public int getType() { return 0; }

    public int[] getVelocity() { return null; }

    public int[] getData() { return null; }

    public void removeChild(Movable child) {}

    public boolean isMoving() { return false; }

    public boolean isFrozen() { return false; }

    public boolean isLocked() { return false; }

    public boolean isHidden() { return false; }

    public boolean hasFlag(int flag) { return false; }

    public boolean isSolid() { return false; }

    public int getFrame() { return 0; }

    /**
     * Returns 0 here, so an integer remainder taken by this default count throws
     * ArithmeticException unless a subclass overrides it.
     */
    public int getFrameCount() { return 0; }

    public int getAnimation() { return 0; }

    public int[] getFrames() { return null; }

    public void nextFrame() {}

    public int getLayer() { return 0; }

    public void setAnimation(int animation, int frame) {}

    /**
     * getHealth and getMaxHealth both default to 0, so a ratio of the two cannot be divided out
     * before one of them is overridden.
     */
    public int getHealth() { return 0; }

    public int getMaxHealth() { return 0; }

    public void setName(String name) {}

    /**
     * Stays false regardless of hide, show, setHidden or setVisible, which all have empty bodies
     * here; Sprite's setVisibleFlag is a separate abstract hook.
     */
    public boolean isVisible() { return false; }

    public boolean isFinished() { return false; }

    public void restart() {}

    public int getTimer() { return 0; }

    public void setPalette(short[] palette, int index) {}

    public void pause() {}

    public void setTimer(int timer) {}

    public int getSpeed() { return 0; }

    public int getDamage() { return 0; }

    public int getArmor() { return 0; }

    public int getScore() { return 0; }

    public void setTarget(Movable target) {}

    public void setColor(int red, int green, int blue) {}

    public Movable getTarget() { return null; }

    public void setOffset(int x, int y, int z) {}

    public void setFlipped(boolean flag) {}

    public boolean isFlipped() { return false; }

    /**
     * Returns 0 whatever setState was given, because setState discards its argument in this class.
     */
    public int getState() { return 0; }

    public void resume() {}

    public void resetState() {}

    public int[] getOffset() { return null; }

    public void setLayer(int layer) {}

    public boolean isPaused() { return false; }

    public void clear() {}

    public void refresh() {}

    public void setHitBox(int x, int y, int width, int height) {}

    public void setScale(int x, int y, int z) {}

    public void setPivot(int x, int y) {}

    public void drawRegion(int x, int y, int width, int height, int anchor) {}

    public void fillRegion(int x, int y, int width, int height) {}

    public void drawPoint(int x, int y, int color) {}

    public void setOrigin(int x, int y) {}

    public void setColorIndex(int color) {}

    public void flush() {}

    public void beginFrame() {}

    public boolean isReady() { return false; }

    public int getCount() { return 0; }

    public void setCount(int count) {}

    public void endFrame() {}

    public void setFlag(int flag, boolean enabled) {}

    public void clearFlags() {}

    public Movable getParent() { return null; }

    /**
     * Does not walk getParent at this level; both return null, so a plain Movable has neither a
     * parent nor a root.
     */
    public Movable getRoot() { return null; }

    public void detach() {}

    public void activate() {}

    public void deactivate() {}

    /**
     * Returns null here; spawn(short[], int) further down is a void overload with its own empty
     * body.
     */
    public Movable spawn() { return null; }

    public void setGroup(int group) {}

    /**
     * World overrides this to run refreshDirty only while its needsRefresh flag is set; other
     * subclasses inherit the empty body.
     */
    public void refreshIfNeeded() {}

    public boolean isInGroup(int group) { return false; }

    public void setRange(int min, int max) {}

    public int getGroup() { return 0; }

    public int getRange() { return 0; }

    public void despawn() {}

    public void setTile(int column, int row) {}

    public void aimAt(int x, int y) {}

    /**
     * intersects, overlaps and touches each answer false for any rectangle, and collides further
     * down answers false for any pair, so collision queries report no contact until overridden.
     */
    public boolean intersects(int[] rect) { return false; }

    public boolean overlaps(int[] rect) { return false; }

    public boolean touches(int[] rect) { return false; }

    public void collide() {}

    public void push(int dx, int dy) {}

    public void bounce() {}

    public boolean isOnGround() { return false; }

    public boolean isFalling() { return false; }

    public boolean isJumping() { return false; }

    /**
     * Returns null for every key, and hasKey also answers false, so the two defaults agree that no
     * key exists.
     */
    public String getProperty(String key) { return null; }

    public String getName() { return null; }

    public void setText(String text) {}

    public int getTextLength() { return 0; }

    public String[] getLines() { return null; }

    public String[] getKeys() { return null; }

    public boolean hasKey(String key) { return false; }

    public boolean hasLine(String line) { return false; }

    public void selectLine(int index) {}

    public boolean isLineSelected(int index) { return false; }

    public String getLine(int index) { return null; }

    public String getKey(int index) { return null; }

    public int getSelectedLine() { return 0; }

    public void scrollUp() {}

    public void scrollDown() {}

    /**
     * canScrollUp and canScrollDown both default to false, so a scroll step guarded by either
     * never runs for a plain Movable.
     */
    public boolean canScrollUp() { return false; }

    public void addLine(String line, int index) {}

    public boolean canScrollDown() { return false; }

    public boolean isScrolling() { return false; }

    public void openMenu() {}

    public void closeMenu() {}

    public void nextItem() {}

    public void previousItem() {}

    public void selectItem() {}

    public void setSelection(int index) {}

    public void setItemState(int index, boolean enabled, boolean visible) {}

    public void swapItems(int first, int second) {}

    public void confirm() {}

    public void setSoundEnabled(boolean flag) {}

    public void setMusicEnabled(boolean flag) {}

    /**
     * Returns false even after setSoundEnabled(true), since the setter keeps nothing here; the
     * music pair behaves the same way.
     */
    public boolean isSoundEnabled() { return false; }

    public boolean isMusicEnabled() { return false; }

    public void cancel() {}

    public void setVolume(int volume) {}

    /**
     * Stays 0 whatever setVolume was given.
     */
    public int getVolume() { return 0; }

    public void stopSound() {}

    public void playSound(int sound) {}

    public void playMusic(int track) {}

    public void stopMusic() {}

    public void pauseMusic() {}

    public void resumeMusic() {}

    public void loadSounds() {}

    public int getSoundCount() { return 0; }

    public int getTrack() { return 0; }

    public void unloadSounds() {}

    public void saveSettings() {}

    public void loadSettings() {}

    public void resetSettings() {}

    public void applySettings() {}

    public int getLanguage() { return 0; }

    public int getDifficulty() { return 0; }

    public void saveGame() {}

    public void setPlayerName(String name) {}

    public int getSaveSlot() { return 0; }

    public int[] getSaveData() { return null; }

    public void linkTo(Movable other) {}

    /**
     * Answers false even after linkTo with the same object, because linkTo stores nothing at this
     * level.
     */
    public boolean isLinkedTo(Movable other) { return false; }

    public void drawLine(int x1, int y1, int x2, int y2) {}

    public void drawRect(int x, int y, int width, int height) {}

    public void fillRect(int x, int y, int width, int height) {}

    public void drawPixel(int x, int y, int color) {}

    public void drawChar(int x, int y, int character) {}

    public void setFont(int font) {}

    public void loadPalette(short[] palette) {}

    public void savePalette(short[] palette) {}

    public int getFont() { return 0; }

    public void setAlpha(int alpha) {}

    public int getAlpha() { return 0; }

    public void setBlendMode(int mode) {}

    public void resetBlend() {}

    public void setRotation(int angle) {}

    public void rotateAround(int x, int y, int angle) {}

    public void resetTransform() {}

    public int[] getTransform() { return null; }

    /**
     * The trigonometric defaults return 0 for every angle; for example, sine(90) and cosine(0)
     * both give 0 here.
     */
    public int sine(int angle) { return 0; }

    public void pushTransform() {}

    public void popTransform() {}

    public void setChannel(int channel, boolean enabled, int value) {}

    public short[] getPalette() { return null; }

    public void setChannelRange(int channel, boolean enabled, int start, int end) {}

    public int getChannelCount() { return 0; }

    public int getActiveChannel() { return 0; }

    public void resetChannels() {}

    public void selectChannel(int channel) {}

    public void mixChannel(int channel, int left, int right) {}

    public void muteAll() {}

    public void unmuteAll() {}

    public void updateChannels() {}

    public int cosine(int angle) { return 0; }

    public int tangent(int angle) { return 0; }

    /**
     * distance(3, 4) returns 0 here, not 5; angleTo, squareRoot and square share the same zero
     * default.
     */
    public int distance(int dx, int dy) { return 0; }

    public int angleTo(int dx, int dy) { return 0; }

    /**
     * absolute(-7) and sign(-7) both return 0 by default.
     */
    public int absolute(int value) { return 0; }

    public int sign(int value) { return 0; }

    public int squareRoot(int value) { return 0; }

    public int square(int value) { return 0; }

    public int combine(int first, int second) { return 0; }

    /**
     * minimum(2, 9) and maximum(2, 9) both return 0 here. modulo returns 0 without dividing, so a
     * zero divisor raises nothing at this level.
     */
    public int minimum(int first, int second) { return 0; }

    public int maximum(int first, int second) { return 0; }

    public int modulo(int value, int divisor) { return 0; }

    public boolean collides(int[] first, int[] second) { return false; }

    public boolean isValidTile(int tile) { return false; }

    /**
     * clamp(5, 0, 10) returns 0 here rather than 5, and clamp(-3, 1, 4) also returns 0, which lies
     * outside the range 1 to 4.
     */
    public int clamp(int value, int min, int max) { return 0; }

    public int getTileType(int tile) { return 0; }

    /**
     * Every cell reads as tile 0 and isTileBlocked answers false for any mask, so a plain Movable
     * presents a map with nothing blocked.
     */
    public int getTileAt(int column, int row) { return 0; }

    public boolean isTileBlocked(int column, int row, int mask) { return false; }

    public int getTileFlags(int tile) { return 0; }

    public int toTileIndex(int column, int row) { return 0; }

    /**
     * The isInside(int[]) overload further down takes one array and is independent of this
     * two-array form; both default to false.
     */
    public boolean isInside(int[] point, int[] rect) { return false; }

    public int findTile(int column, int row, int[] tiles) { return 0; }

    public boolean isAdjacent(int[] first, int[] second) { return false; }

    public int interpolate(int from, int to, int step) { return 0; }

    public void fillTiles(int[] tiles, int column, int row, int width, int height) {}

    /**
     * toPixel and toTile both return 0 here, so converting a tile to pixels and back yields 0
     * rather than the starting value.
     */
    public int toPixel(int tile, int offset) { return 0; }

    public int toTile(int pixel, int offset) { return 0; }

    public int[] getTileRow(int row) { return null; }

    public void setTiles(int column, int row, byte[] data) {}

    public void drawTiles(int x, int y, int column, int row, int width, int height, int layer, int flags,
                                   short[] palette) {}

    public void mergeTables(int[] first, int[] second, int[] target) {}

    public int getTileWidth(int layer) { return 0; }

    public int getTileHeight(int layer) { return 0; }

    public int getLayerWidth(int layer) { return 0; }

    public int getTileAtLayer(int layer, int column, int row) { return 0; }

    public void scrollLayer(int layer, int x, int y, int width, int height, int dx, int dy, int speed,
                                     int flags) {}

    public void loadLayer(int layer, int type, byte[] data, int offset, int length, int width, int height,
                                   int flags) {}

    public short[] getShortTable() { return null; }

    public void setSelectedIndex(int index) {}

    public void resetBuffers() {}

    public int getCursorIndex() { return 0; }

    public Movable getFocused() { return null; }

    public int getCursorSpan() { return 0; }

    public int getCursorMode() { return 0; }

    public int getCursorAction() { return 0; }

    public int getCursorParam() { return 0; }

    public int getCursorTarget() { return 0; }

    public int getCursorValue(int index) { return 0; }

    public void clearCursor() {}

    public boolean isCursorSet() { return false; }

    public void setCursorMode(int mode) {}

    public Movable getCursorOwner() { return null; }

    public int getCursorLength() { return 0; }

    public void setCursorLength(int length) {}

    public void moveCursor(int index) {}

    public int getLevel() { return 0; }

    public void setLevel(int level) {}

    public int getLives() { return 0; }

    public int getMaxLives() { return 0; }

    /**
     * Stays false after setGameOver(true), because the setter keeps nothing at this level.
     */
    public boolean isGameOver() { return false; }

    public void setGameOver(boolean flag) {}

    public void addScore(int points) {}

    public void addBonus(int points, int multiplier) {}

    public void setLives(int lives) {}

    public void setCheckpoint(int x, int y) {}

    public void setCamera(int x, int y, int width, int height) {}

    public int getCheckpoint() { return 0; }

    public void copyRow(int row, int[] target, int offset, int length) {}

    public void readRow(int row, int[] target) {}

    public int getCameraX() { return 0; }

    public int getCameraY() { return 0; }

    public void drawImage(int image, int x, int y, int width, int height, int anchor) {}

    public void drawString(String text, int x, int y) {}

    /**
     * measureText, measureHeight and measureSubstring each return 0 for any text and font table,
     * so a width taken from them is 0 for every string, empty or not.
     */
    public int measureText(String text, short[] font) { return 0; }

    public int measureHeight(String text, short[] font) { return 0; }

    public int measureSubstring(String text, short[] font, int length) { return 0; }

    public void drawFrame(int x, int y, int width, int height) {}

    public void drawStringAnchored(String text, int x, int y, int anchor) {}

    public void drawSprite(int sprite, int frame, int x, int y, int width, int height, int flags) {}

    public void setTextColor(int color) {}

    public void useFont(short[] font) {}

    public void drawNumber(int x, int y, int value, int digits, int[] glyphs) {}

    public void drawNumberAnchored(int x, int y, int value, int digits, int anchor, int[] glyphs) {}

    public int textWidth(int start, int end, int font) { return 0; }

    public int textHeight(int start, int end, int font, int width) { return 0; }

    /**
     * lineCount returns 0 even for a non-empty range, and wrapIndex returns 0 for every line
     * number.
     */
    public int lineCount(int start, int end, int width) { return 0; }

    public int wrapIndex(int start, int end, int width, int line) { return 0; }

    public void drawGlyphs(int x, int y, int count, int[] glyphs) {}

    public void drawGlyphRange(int x, int y, int start, int end, int[] glyphs) {}

    public void drawGlyphsCentered(int x, int y, int start, int end, int[] glyphs) {}

    public void drawGlyphBox(int x, int y, int width, int height, int anchor, int[] glyphs) {}

    public void drawIcon(int icon, int x, int y) {}

    public void blendPalettes(short[] source, short[] target) {}

    public void showMessage(String message) {}

    public void setBackground(short[] palette) {}

    public int getIconWidth(int icon) { return 0; }

    public void hideMessage() {}

    public void nextMessage() {}

    public void clearMessages() {}

    public int getGlyph(int font, int character) { return 0; }

    /**
     * Returns 0 for any array, including a null or empty one, since the default body never reads
     * it.
     */
    public int sum(int[] values) { return 0; }

    public void drawBitmap(byte[] data, int offset, int x, int y, int width, int height) {}

    public void fillValues(int[] values, byte low, byte high) {}

    public void drawTilesFlipped(int x, int y, int column, int row, int width, int height, int layer,
                                          int flags, short[] palette) {}

    public int getIconHeight(int icon) { return 0; }

    public int getIconFrames(int icon) { return 0; }

    /**
     * getEntity gives null for every index, while getEntityCount and getEntityCapacity give 0. A
     * loop bounded by the count therefore runs zero times and never reaches getEntity.
     */
    public Movable getEntity(int index) { return null; }

    public int getEntityCount() { return 0; }

    public int getEntityCapacity() { return 0; }

    public boolean hasEntity(Movable entity) { return false; }

    public boolean isFull() { return false; }

    public int[] getEntityIds() { return null; }

    public void insertEntity(Movable entity, int index) {}

    public void addEntity(Movable entity) {}

    public void removeEntity(Movable entity) {}

    public void updateEntity(Movable entity) {}

    public void updateEntities() {}

    public void drawEntities() {}

    public void removeAllEntities() {}

    public void setEntitiesActive(boolean flag) {}

    public void sortEntities() {}

    public boolean canSee(Movable entity) { return false; }

    public void notifyEntity(Movable entity) {}

    public void killEntity(Movable entity) {}

    public int getKillCount() { return 0; }

    public void hitEntity(Movable entity) {}

    public int[] getSpawnPoints() { return null; }

    public void spawnEntity(Movable entity) {}

    /**
     * isLevelComplete and isLevelFailed are both false by default, so neither check ever reports
     * an end for a plain Movable.
     */
    public boolean isLevelComplete() { return false; }

    public boolean isLevelFailed() { return false; }

    public int getEnemyCount() { return 0; }

    public int getItemCount() { return 0; }

    public int getBossHealth() { return 0; }

    public boolean isBossActive() { return false; }

    public void startBoss() {}

    public void endBoss() {}

    public boolean isBossDefeated() { return false; }

    public Movable getBoss() { return null; }

    public Movable[] getEnemies() { return null; }

    public void setEnemyState(byte enemy, int state, boolean flag) {}

    public void setEnemyPath(byte enemy, byte path, int speed, byte direction) {}

    public void setEnemyTarget(byte enemy, int target, byte direction) {}

    public void spawnEnemyAt(int x, int y) {}

    public void spawnItem(int item) {}

    public void clearItems() {}

    public int getItemType() { return 0; }

    public int getItemX() { return 0; }

    public int getItemY() { return 0; }

    public void collectItem(int item) {}

    public void updateItems() {}

    public void dropItem(int item) {}

    public void placeItem(int x, int y) {}

    public void useItem(int item) {}

    public void equipItem(int item) {}

    public void unequipItem() {}

    public void giveItem(int item, int count) {}

    public void removeItem(int item) {}

    public void highlightItem(int item) {}

    public void clearInventory() {}

    public void applyPalette(short[] palette) {}

    public int getInventorySize() { return 0; }

    public void setWeapon(int weapon) {}

    public void fire(int x, int y) {}

    public void reload(int weapon, int amount) {}

    public void setAmmo(int ammo) {}

    public void addAmmo(int ammo) {}

    public void throwAt(int x, int y) {}

    public void setShield(int shield) {}

    public void setInvincible(boolean flag) {}

    public void heal(int amount) {}

    public void damage(int amount) {}

    public void setPower(int power) {}

    public void explode(int x, int y, int radius, int power, int type) {}

    public void shake(int x, int y, int strength, int duration) {}

    public void setBonus(int bonus) {}

    public void applyBonus() {}

    public void setCombo(int combo) {}

    public void addCombo(int combo) {}

    public void resetCombo() {}

    public void setMultiplier(int multiplier) {}

    public void startTimer() {}

    public void stopTimer() {}

    public void setTimerRange(int start, int end) {}

    public void addTime(int time) {}

    public void removeTime(int time) {}

    public void resetTimer() {}

    public void setStage(int stage) {}

    public void setWorld(int world) {}

    public void setCheckpointIndex(int index) {}

    public void setStats(int[] stats) {}

    public boolean isStageStarted() { return false; }

    public int getStage() { return 0; }

    public Movable getPlayer() { return null; }

    public boolean isPlayerAlive() { return false; }

    public boolean isPlayerHurt() { return false; }

    public Movable getCompanion() { return null; }

    public void respawn() {}

    public void setPlayer(Movable player) {}

    public void onPlayerDeath() {}

    public void onStageStart() {}

    public void onStageEnd() {}

    public void onStageClear() {}

    public Movable getSpawner() { return null; }

    public void nextStage() {}

    public void loadStage(int stage) {}

    public Movable getGoal() { return null; }

    public void unloadStage(int stage) {}

    public void startStage() {}

    public void endStage() {}

    public void restartStage() {}

    public int getStageTime() { return 0; }

    public Movable getSpawnedEntity(int index) { return null; }

    /**
     * Returns null for every id and length, so a caller reading bytes from the result needs an
     * override in place or a null check.
     */
    public byte[] readResource(int id, int length) { return null; }

    public int readInt(int id, int offset) { return 0; }

    public void writeResource(int id, int offset, int length, byte[] data) {}

    public Movable createEntity(int type, int index) { return null; }

    public Movable createPlayer() { return null; }

    public void loadState(byte[] data) {}

    public void saveState(byte[] data) {}

    public void restoreState(byte[] data) {}

    public void beginLoading() {}

    public void endLoading() {}

    /**
     * Stays false after beginLoading, because beginLoading and endLoading keep no state here.
     */
    public boolean isLoading() { return false; }

    public void showLoading() {}

    public void hideLoading() {}

    /**
     * The one-int setProgress further down is a separate overload with its own empty body.
     */
    public void setProgress(int current, int total, int step, boolean visible) {}

    public void resetProgress() {}

    public Movable getLoader() { return null; }

    public void setLoadStep(int step) {}

    public void setLoadRange(int start, int end) {}

    public void loadImages() {}

    public void loadFonts() {}

    public void loadLevels() {}

    public void loadImage(int image) {}

    public void unloadImage(int image) {}

    public int getImageCount() { return 0; }

    public void drawImageRegion(int image, int x, int y, int width, int height) {}

    public void setImageSize(int width, int height) {}

    public void freeImages() {}

    public void bindEntity(Movable entity) {}

    public void unbindEntity(Movable entity) {}

    public boolean isBound(int entity, int slot) { return false; }

    public void setBoundSlot(int slot) {}

    public void clearBindings() {}

    public int getBindingCount() { return 0; }

    public int getBoundSlot() { return 0; }

    public void setBinding(int entity, int slot, int flags) {}

    public void updateBindings() {}

    public void resetBindings() {}

    public int getWaveIndex() { return 0; }

    public Movable[] getWave() { return null; }

    public int getWaveSize() { return 0; }

    public void nextWave() {}

    public int getWaveTimer() { return 0; }

    public int getWaveDelay() { return 0; }

    public int getWaveCount() { return 0; }

    public int getWaveLimit() { return 0; }

    public boolean isWaveDone() { return false; }

    public void startWave() {}

    public void endWave() {}

    public void resetWave() {}

    public Movable acquire() { return null; }

    public void activateFor(int value) {}

    public void addMember(int value) {}

    public void apply() {}

    public void applyOffset(int[] values, int value, int value2) {}

    public void attachChild(Movable other) {}

    public void beamClosed(Movable other) {}

    public void beamOpened(Movable other) {}

    public void bindTarget(Movable other) {}

    public void burst(int value, int value2, int value3) {}

    public boolean canLink(Movable other) { return false; }

    public void capture() {}

    public int cellAt(int value, int value2) { return 0; }

    public int cellMask(int[] values) { return 0; }

    public void clearChain() {}

    public void clearSlot() {}

    public void clearTargetMarker() {}

    public int columnToX(int value) { return 0; }

    public void complete() {}

    public Movable createEffect() { return null; }

    public Movable createUnit() { return null; }

    public void destroy() {}

    public Movable findTarget() { return null; }

    public void flushCursor() {}

    public int getActionTime() { return 0; }

    public int getActionType() { return 0; }

    public int[] getActiveBounds() { return null; }

    public int getAmount() { return 0; }

    public int getAnimSpeed() { return 0; }

    public int getAnimIndex() { return 0; }

    public int[] getAttackBounds() { return null; }

    public int getBonusSlot() { return 0; }

    public Movable getCamera() { return null; }

    public int getCategory() { return 0; }

    public Movable getCell(int value) { return null; }

    public int getCellCount() { return 0; }

    public int getCenterZ() { return 0; }

    public int getCollisionFlags(int[] values) { return 0; }

    public int[] getCoords() { return null; }

    public int getCost(int value, int value2) { return 0; }

    public int getElevation() { return 0; }

    public int getExit() { return 0; }

    public int getFocusX() { return 0; }

    public int getFocusY() { return 0; }

    public int getFocusZ() { return 0; }

    public int getHeightAt(int value, int value2) { return 0; }

    /**
     * getHitBox and getHitbox differ only in letter case, which Java treats as two distinct
     * methods, so overriding one leaves the other returning null.
     */
    public int[] getHitBox() { return null; }

    public int getHitPoints() { return 0; }

    public int[] getHitbox() { return null; }

    public int getHoldTime() { return 0; }

    public Movable getHud() { return null; }

    public int getLastX() { return 0; }

    public int getLastY() { return 0; }

    public int getMainTimer() { return 0; }

    public int getMaxHitPoints() { return 0; }

    public int getMaxY() { return 0; }

    public int getMinY() { return 0; }

    public int getMode() { return 0; }

    public int[] getOffsets() { return null; }

    public Movable getOverlay() { return null; }

    public int getParamAt(int value) { return 0; }

    public int getPartnerId() { return 0; }

    public Movable getPathing() { return null; }

    public int[] getPoints() { return null; }

    public int getPosX() { return 0; }

    public int getPosZ() { return 0; }

    public Movable getProjector() { return null; }

    public int getRequiredType() { return 0; }

    public int getReward() { return 0; }

    public int getSavedDir() { return 0; }

    public int getSavedX() { return 0; }

    public int getSavedZ() { return 0; }

    public int getSide() { return 0; }

    public int getSize() { return 0; }

    public int[] getSpan() { return null; }

    public int getSpeedLimit() { return 0; }

    public int getStateCode() { return 0; }

    public int getStatus() { return 0; }

    public int getTileMask(int[] values) { return 0; }

    public int getUnitType() { return 0; }

    public int[] getViewBounds() { return null; }

    public int getViewHeight() { return 0; }

    public int getViewWidth() { return 0; }

    public int getWorldX() { return 0; }

    public int getWorldY() { return 0; }

    public int getZ() { return 0; }

    public void grab(Movable other) {}

    public void hitByBeam(Movable other) {}

    public void ignite(int value) {}

    public void incrementMoves() {}

    public void initBurning(int value, int value2, int value3, int value4) {}

    public void initPickup(int value, int value2, int value3, int value4) {}

    public void initialize() {}

    /**
     * World adds a protected isActive(int) overload that reads one list's flag; this no-argument
     * form keeps returning false there.
     */
    public boolean isActive() { return false; }

    public boolean isAllowed(int value) { return false; }

    public boolean isBlocked(int value, int value2) { return false; }

    public boolean isBlockedBy() { return false; }

    public boolean isBusy() { return false; }

    public boolean isCharacter() { return false; }

    public boolean isCooldownOver() { return false; }

    public boolean isGrabbing() { return false; }

    public boolean isHeld() { return false; }

    public boolean isIdle() { return false; }

    public boolean isPending() { return false; }

    public boolean isRemoved() { return false; }

    public boolean isSpecial() { return false; }

    public boolean isTouchable() { return false; }

    public void lock() {}

    public void markArea(int[] values, int value, int value2) {}

    public void markAttacked() {}

    public Movable nextIdleAlt() { return null; }

    public Movable nextTarget() { return null; }

    public void notifyDefeat(Movable other, int value) {}

    /**
     * The only method here typed to return Widget, and it gives null by default. Several Widget
     * signatures, such as onEnter, activate, isActive, placeAt with three ints and setFrame with
     * one int, also exist here as public methods. A Movable subclass that implements Widget
     * therefore inherits bodies for those and must supply only the rest.
     */
    public Widget obtainWidget(int value) { return null; }

    public void onCollected(Movable other) {}

    public void onEnter() {}

    public void onExit() {}

    public void onHitDelivered() {}

    public void onMissed(Movable other) {}

    /**
     * Sprite redeclares onRefresh as abstract; World.refreshList calls it on each sprite of a
     * refreshed list.
     */
    public void onRefresh() {}

    /**
     * Sprite also redeclares onReset as abstract, so concrete sprites cannot inherit this empty
     * body.
     */
    public void onReset() {}

    public void onUnitLost(Movable other) {}

    /**
     * placeAt with three ints and with four ints are separate overloads, and each defaults to
     * doing nothing.
     */
    public void placeAt(int value, int value2, int value3) {}

    public void placeAt(int value, int value2, int value3, int value4) {}

    public void project(int value, int value2, int value3, int[] values) {}

    public int queryArea(int[] values) { return 0; }

    public int reduceMin(int value) { return 0; }

    public void releaseUnit() {}

    public void render() {}

    public void renderAttachment() {}

    public void resetView() {}

    public void ripple(int value, int value2, int value3, int value4) {}

    public int rowToZ(int value) { return 0; }

    public void select(Movable other) {}

    public void sendCommand(short[] data) {}

    public void sendData(short[] data) {}

    public void setAimTime(int value) {}

    public void setCameraOffset(int value) {}

    public void setCurrentState(int value) {}

    public void setFocus(int value, int value2, int value3) {}

    public void setHitPoints(int value) {}

    public void setKind(int value) {}

    public void setLocalState(int value) {}

    public void setMainTimer(int value) {}

    public void setOwner(int value) {}

    public void setPath(int value, int value2, int value3, byte[] bytes) {}

    public void setPosition(int value, int value2, int value3) {}

    public void playRoute(int value, boolean flag, int value2) {}

    public void playRoute(int value, boolean flag, int value2, int value3) {}

    public void applyPath(int value, int[] values) {}

    public void setAnimSpeed(int value) {}

    public void setSide(int value) {}

    public void setVariant(int value) {}

    public void showMarker(int value, int value2, int value3, boolean flag) {}

    public void spawnAt(int value, int value2, int value3, int value4, int value5) {}

    public void spawnDrop(int value, int value2, int value3, int value4) {}

    public void splash(int value, int value2, int value3) {}

    public void startDying() {}

    public void startWait() {}

    public void tickAll() {}

    public int tileAt(int value, int value2) { return 0; }

    public void unlinkFrom(Movable other) {}

    public void unlock() {}

    public int updateStep() { return 0; }

    public void setMode(int value) {}

    /**
     * World adds setActive(int, boolean), which sets one list's flag; this one-argument form keeps
     * its empty body in World.
     */
    public void setActive(boolean flag) {}

    public void init() {}

    public void recycle() {}

    public void setValue(int value) {}

    public void commit() {}

    public void setDelay(int value) {}

    public void setProgress(int value) {}

    public void setSprite(int value, int value2) {}

    public void selectScreen(int value) {}

    /**
     * Sprite and World both redeclare getKind as abstract. World.findByKind compares each sprite's
     * answer with the requested kind.
     */
    public int getKind() { return 0; }

    /**
     * One-array overload of the two-array isInside above; both return false for any input.
     */
    public boolean isInside(int[] values) { return false; }

    public int getRole() { return 0; }

    public int getMapWidth() { return 0; }

    public int getMapHeight() { return 0; }

    public int getMaxTileSize() { return 0; }

    public void projectPoint(int value, int value2, int value3, int[] values) {}

    public void bind(Movable other, int value) {}

    public void clearInput() {}

    public int getDepth() { return 0; }

    public int getId() { return 0; }

    public int getSlotId() { return 0; }

    public Movable getTargetUnit() { return null; }

    public Movable[] getUnits() { return null; }

    public boolean isRunning() { return false; }

    public void loadData(short[] data) {}

    /**
     * Sprite redeclares reset as abstract, so World.clearIndex, which calls reset on every sprite
     * of a list, runs a subclass body rather than this empty one.
     */
    public void reset() {}

    public void runInstant() {}

    public void scrollView(int value, int value2) {}

    public void setBaseBounds(int value, int value2, int value3, int value4) {}

    /**
     * Independent of Sprite's abstract setEnabledFlag, and isEnabled does not read anything this
     * method sets.
     */
    public void setEnabled(boolean flag) {}

    public void setHealth(int value) {}

    public void setPosition(int value, int value2) {}

    public void setVisible(boolean flag) {}

    public void showAmount(int value) {}

    public void stopRunning() {}

    public void updateAmount(int value) {}

    public void updateBonus(int value) {}

    public void updateCombo(int value) {}

    public void updateGauge(int value) {}

    public void updateLives(int value) {}

    public void updateTimer(int value) {}

    public void updateView() {}

    public void setSelected(boolean flag) {}

    public void setShownFrame(int value) {}

    /**
     * handleCommand has five overloads taking one to five ints. Each is independent, so a subclass
     * that handles only the two-int form leaves calls with one or three ints as no-ops.
     */
    public void handleCommand(int value) {}

    public void handleCommand(int value, int value2) {}

    public void handleCommand(int value, int value2, int value3) {}

    public void handleCommand(int value, int value2, int value3, int value4) {}

    public void handleCommand(int value, int value2, int value3, int value4, int value5) {}

    /**
     * The three onEntityEvent overloads, taking two to four ints, follow the same rule: overriding
     * one leaves the others empty.
     */
    public void onEntityEvent(int value, int value2) {}

    public void onEntityEvent(int value, int value2, int value3) {}

    public void onEntityEvent(int value, int value2, int value3, int value4) {}

    public Movable getScreen() { return null; }

    public Movable createActor() { return null; }

    public Movable createSprite(int value) { return null; }

    public Movable createLayeredSprite(int value, int value2) { return null; }

    public void onScriptFinished(Movable other) {}

    public void playAnimation(int value, boolean flag, int value2) {}

    public void setFlipX(boolean flag) {}

    public void setIdle(boolean flag) {}

    public void setAction(int value) {}

    public void setPose(int value) {}

    public void setFacing(int value) {}

    public void setEmotion(int value) {}

    public void walkTo(int value, int value2, int value3) {}

    public void startTween(int value, int value2, int value3, int value4) {}

    public void startEffect(int value, int value2, int value3) {}

    public void setOffset(int value, int value2) {}

    public void jump() {}

    public void setFrameDelay(int value) {}

    public void setTarget(int value, int value2) {}

    public void setPath(int value, int value2) {}

    public void playEffect(int value, int value2, boolean flag) {}

    public void attachToView() {}

    public int getPositionX() { return 0; }

    public int getPositionY() { return 0; }

    public void onResume() {}

    public int getDelay() { return 0; }

    public void applyVolume(int value) {}

    public void setDimensions(int value, int value2) {}

    public void setIndex(int value) {}

    public void updateLivesIcon(int value) {}

    public void collide(Movable other) {}

    public void drawSprite(int value, int value2, int value3, int value4, int value5) {}

    public void explode(int value, int value2) {}

    public void load(short[] data) {}

    public void moveCursor(int value, int value2) {}

    public void setAnimation(int value, boolean flag, int value2) {}

    /**
     * setFrame comes in one-, two- and four-int forms; Widget declares only the one-int form.
     */
    public void setFrame(int value, int value2) {}

    public void setValue(int value, int value2) {}

    public boolean isInUse() { return false; }

    /**
     * Stays null after setNextSibling on a plain Movable; likewise setFirstChild leaves
     * getFirstChild returning null.
     */
    public Movable getNextSibling() { return null; }

    public void setNextSibling(Movable other) {}

    public void setFirstChild(Movable other) {}

    public boolean hasBounds() { return false; }

    public void getBounds(int[] values) {}

    public void setId(int value) {}

    public void connect() {}

    public void store() {}

    public int getDialogId() { return 0; }

    public int getDialogType() { return 0; }

    public void finalizeSetup() {}

    public void spawn(short[] data, int value) {}

    public void alert() {}

    public void calm() {}

    public void halt() {}

    public boolean isSortable() { return false; }

    public boolean contains(Movable other) { return false; }

    public void drawDebug() {}

    public void setFrame(int value, int value2, int value3, int value4) {}

    public void close() {}

    public void computeRewards() {}

    public int getProgressReward() { return 0; }

    public int getGoldReward() { return 0; }

    public void clampFocus(Movable other, int[] values) {}

    public int getAnimationId() { return 0; }

    public void attachPath(int value, int[] values, int value2, int value3) {}

    public void moveTo(int value) {}

    public void launch(int value, int value2) {}

    public boolean wrapsAround() { return false; }

    public void clearState() {}

    public boolean canSkipTurn() { return false; }

    public void onAdded() {}

    public void mark(int value, int value2, int value3, int[] values) {}

    public void applyDest(int value, int value2, int value3, int[] values) {}

    public void showMessage(int value, int value2) {}

    public void updateHighlight() {}

    /**
     * Answers false, as hasFlag does for every flag, so neither query reports a set flag until
     * overridden.
     */
    public boolean isFlagged() { return false; }

    public void clearHighlight() {}

    public void rebind() {}
}
