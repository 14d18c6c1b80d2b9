public interface Movable {

    public abstract Movable getPrevious();

    public abstract Movable getNext();

    public abstract void setNext(Movable next);

    public abstract void setPrevious(Movable previous);

    public abstract void copyState(int[] values);

    public abstract void update();

    public abstract boolean isAlive();

    public abstract boolean isEnabled();

    public abstract void setArea(int x, int y, int width, int height);

    public abstract void prepare();

    public abstract void start();

    public abstract void place(int x, int y, int z);

    public abstract void setState(int state);

    public abstract void configure(int x, int y, int z, boolean flag, int type, int width, int height, int speed,
                                   int delay, int count);

    public abstract void moveTo(int x, int y);

    public abstract void stop();

    public abstract void moveBy(int dx, int dy);

    public abstract void setClip(int x, int y, int width, int height);

    public abstract void finish();

    public abstract void launch(int x, int y, int speed, int[] path);

    public abstract int[] getPosition();

    public abstract int getX();

    public abstract int getY();

    public abstract void resetPosition();

    public abstract void setNeedsTick(boolean flag);

    public abstract void attach(Movable other, int[] offsets);

    public abstract boolean contains(int[] point);

    public abstract int[] getBounds();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getLeft();

    public abstract int getTop();

    public abstract int getRight();

    public abstract int getBottom();

    public abstract int getCenterX();

    public abstract void setMargins(int left, int top, int right, int bottom);

    public abstract int getCenterY();

    public abstract void setDirection(int direction);

    public abstract void turnAround();

    public abstract int getDirection();

    public abstract void hide();

    public abstract void show();

    public abstract void toggleVisibility();

    public abstract void setFrame(int frame);

    public abstract void follow(Movable target, int distance);

    public abstract int load(byte[] data, int offset, int length, int type);

    public abstract void dispose();

    public abstract boolean isDisposed();

    public abstract void release();

    public abstract Movable getOwner();

    public abstract Movable findAt(int x, int y);

    public abstract Movable getChild(int index);

    public abstract Movable getFirstChild();

    public abstract void addChild(Movable child);

    public abstract void setSize(int width, int height);

    public abstract void setOption(int option, boolean enabled, int value);

    public abstract void setFrozen(boolean flag);

    public abstract void setLocked(boolean flag);

    public abstract void setHidden(boolean flag);

    public abstract void setSolid(boolean flag);

    public abstract int getSpeedX();

    public abstract int getSpeedY();

    public abstract void startMoving();

    public abstract void stopMoving();

    public abstract void setSpeed(int speed);

    public abstract int getType();

    public abstract int[] getVelocity();

    public abstract int[] getData();

    public abstract void removeChild(Movable child);

    public abstract boolean isMoving();

    public abstract boolean isFrozen();

    public abstract boolean isLocked();

    public abstract boolean isHidden();

    public abstract boolean hasFlag(int flag);

    public abstract boolean isSolid();

    public abstract int getFrame();

    public abstract int getFrameCount();

    public abstract int getAnimation();

    public abstract int[] getFrames();

    public abstract void nextFrame();

    public abstract int getLayer();

    public abstract void setAnimation(int animation, int frame);

    public abstract int getHealth();

    public abstract int getMaxHealth();

    public abstract void setName(String name);

    public abstract boolean isVisible();

    public abstract boolean isFinished();

    public abstract void restart();

    public abstract int getTimer();

    public abstract void setPalette(short[] palette, int index);

    public abstract void pause();

    public abstract void setTimer(int timer);

    public abstract int getSpeed();

    public abstract int getDamage();

    public abstract int getArmor();

    public abstract int getScore();

    public abstract void setTarget(Movable target);

    public abstract void setColor(int red, int green, int blue);

    public abstract Movable getTarget();

    public abstract void setOffset(int x, int y, int z);

    public abstract void setFlipped(boolean flag);

    public abstract boolean isFlipped();

    public abstract int getState();

    public abstract void resume();

    public abstract void resetState();

    public abstract int[] getOffset();

    public abstract void setLayer(int layer);

    public abstract boolean isPaused();

    public abstract void clear();

    public abstract void refresh();

    public abstract void setHitBox(int x, int y, int width, int height);

    public abstract void setScale(int x, int y, int z);

    public abstract void setPivot(int x, int y);

    public abstract void drawRegion(int x, int y, int width, int height, int anchor);

    public abstract void fillRegion(int x, int y, int width, int height);

    public abstract void drawPoint(int x, int y, int color);

    public abstract void setOrigin(int x, int y);

    public abstract void setColorIndex(int color);

    public abstract void flush();

    public abstract void beginFrame();

    public abstract boolean isReady();

    public abstract int getCount();

    public abstract void setCount(int count);

    public abstract void endFrame();

    public abstract void setFlag(int flag, boolean enabled);

    public abstract void clearFlags();

    public abstract Movable getParent();

    public abstract Movable getRoot();

    public abstract void detach();

    public abstract void activate();

    public abstract void deactivate();

    public abstract void spawn();

    public abstract void setGroup(int group);

    public abstract void refreshIfNeeded();

    public abstract boolean isInGroup(int group);

    public abstract void setRange(int min, int max);

    public abstract int getGroup();

    public abstract int getRange();

    public abstract void despawn();

    public abstract void setTile(int column, int row);

    public abstract void aimAt(int x, int y);

    public abstract boolean intersects(int[] rect);

    public abstract boolean overlaps(int[] rect);

    public abstract boolean touches(int[] rect);

    public abstract void collide();

    public abstract void push(int dx, int dy);

    public abstract void bounce();

    public abstract boolean isOnGround();

    public abstract boolean isFalling();

    public abstract boolean isJumping();

    public abstract String getProperty(String key);

    public abstract String getName();

    public abstract void setText(String text);

    public abstract int getTextLength();

    public abstract String[] getLines();

    public abstract String[] getKeys();

    public abstract boolean hasKey(String key);

    public abstract boolean hasLine(String line);

    public abstract void selectLine(int index);

    public abstract boolean isLineSelected(int index);

    public abstract String getLine(int index);

    public abstract String getKey(int index);

    public abstract int getSelectedLine();

    public abstract void scrollUp();

    public abstract void scrollDown();

    public abstract boolean canScrollUp();

    public abstract void addLine(String line, int index);

    public abstract boolean canScrollDown();

    public abstract boolean isScrolling();

    public abstract void openMenu();

    public abstract void closeMenu();

    public abstract void nextItem();

    public abstract void previousItem();

    public abstract void selectItem();

    public abstract void setSelection(int index);

    public abstract void setItemState(int index, boolean enabled, boolean visible);

    public abstract void swapItems(int first, int second);

    public abstract void confirm();

    public abstract void setSoundEnabled(boolean flag);

    public abstract void setMusicEnabled(boolean flag);

    public abstract boolean isSoundEnabled();

    public abstract boolean isMusicEnabled();

    public abstract void cancel();

    public abstract void setVolume(int volume);

    public abstract int getVolume();

    public abstract void stopSound();

    public abstract void playSound(int sound);

    public abstract void playMusic(int track);

    public abstract void stopMusic();

    public abstract void pauseMusic();

    public abstract void resumeMusic();

    public abstract void loadSounds();

    public abstract int getSoundCount();

    public abstract int getTrack();

    public abstract void unloadSounds();

    public abstract void saveSettings();

    public abstract void loadSettings();

    public abstract void resetSettings();

    public abstract void applySettings();

    public abstract int getLanguage();

    public abstract int getDifficulty();

    public abstract void saveGame();

    public abstract void setPlayerName(String name);

    public abstract int getSaveSlot();

    public abstract int[] getSaveData();

    public abstract void linkTo(Movable other);

    public abstract boolean isLinkedTo(Movable other);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void drawPixel(int x, int y, int color);

    public abstract void drawChar(int x, int y, int character);

    public abstract void setFont(int font);

    public abstract void loadPalette(short[] palette);

    public abstract void savePalette(short[] palette);

    public abstract int getFont();

    public abstract void setAlpha(int alpha);

    public abstract int getAlpha();

    public abstract void setBlendMode(int mode);

    public abstract void resetBlend();

    public abstract void setRotation(int angle);

    public abstract void rotateAround(int x, int y, int angle);

    public abstract void resetTransform();

    public abstract int[] getTransform();

    public abstract int sine(int angle);

    public abstract void pushTransform();

    public abstract void popTransform();

    public abstract void setChannel(int channel, boolean enabled, int value);

    public abstract short[] getPalette();

    public abstract void setChannelRange(int channel, boolean enabled, int start, int end);

    public abstract int getChannelCount();

    public abstract int getActiveChannel();

    public abstract void resetChannels();

    public abstract void selectChannel(int channel);

    public abstract void mixChannel(int channel, int left, int right);

    public abstract void muteAll();

    public abstract void unmuteAll();

    public abstract void updateChannels();

    public abstract int cosine(int angle);

    public abstract int tangent(int angle);

    public abstract int distance(int dx, int dy);

    public abstract int angleTo(int dx, int dy);

    public abstract int absolute(int value);

    public abstract int sign(int value);

    public abstract int squareRoot(int value);

    public abstract int square(int value);

    public abstract int combine(int first, int second);

    public abstract int minimum(int first, int second);

    public abstract int maximum(int first, int second);

    public abstract int modulo(int value, int divisor);

    public abstract boolean collides(int[] first, int[] second);

    public abstract boolean isValidTile(int tile);

    public abstract int clamp(int value, int min, int max);

    public abstract int getTileType(int tile);

    public abstract int getTileAt(int column, int row);

    public abstract boolean isTileBlocked(int column, int row, int mask);

    public abstract int getTileFlags(int tile);

    public abstract int toTileIndex(int column, int row);

    public abstract boolean isInside(int[] point, int[] rect);

    public abstract int findTile(int column, int row, int[] tiles);

    public abstract boolean isAdjacent(int[] first, int[] second);

    public abstract int interpolate(int from, int to, int step);

    public abstract void fillTiles(int[] tiles, int column, int row, int width, int height);

    public abstract int toPixel(int tile, int offset);

    public abstract int toTile(int pixel, int offset);

    public abstract int[] getTileRow(int row);

    public abstract void setTiles(int column, int row, byte[] data);

    public abstract void drawTiles(int x, int y, int column, int row, int width, int height, int layer, int flags,
                                   short[] palette);

    public abstract void mergeTables(int[] first, int[] second, int[] target);

    public abstract int getTileWidth(int layer);

    public abstract int getTileHeight(int layer);

    public abstract int getLayerWidth(int layer);

    public abstract int getTileAtLayer(int layer, int column, int row);

    public abstract void scrollLayer(int layer, int x, int y, int width, int height, int dx, int dy, int speed,
                                     int flags);

    public abstract void loadLayer(int layer, int type, byte[] data, int offset, int length, int width, int height,
                                   int flags);

    public abstract short[] getShortTable();

    public abstract void setSelectedIndex(int index);

    public abstract void resetBuffers();

    public abstract int getCursorIndex();

    public abstract Movable getFocused();

    public abstract int getCursorSpan();

    public abstract int getCursorMode();

    public abstract int getCursorAction();

    public abstract int getCursorParam();

    public abstract int getCursorTarget();

    public abstract int getCursorValue(int index);

    public abstract void clearCursor();

    public abstract boolean isCursorSet();

    public abstract void setCursorMode(int mode);

    public abstract Movable getCursorOwner();

    public abstract int getCursorLength();

    public abstract void setCursorLength(int length);

    public abstract void moveCursor(int index);

    public abstract int getLevel();

    public abstract void setLevel(int level);

    public abstract int getLives();

    public abstract int getMaxLives();

    public abstract boolean isGameOver();

    public abstract void setGameOver(boolean flag);

    public abstract void addScore(int points);

    public abstract void addBonus(int points, int multiplier);

    public abstract void setLives(int lives);

    public abstract void setCheckpoint(int x, int y);

    public abstract void setCamera(int x, int y, int width, int height);

    public abstract int getCheckpoint();

    public abstract void copyRow(int row, int[] target, int offset, int length);

    public abstract void readRow(int row, int[] target);

    public abstract int getCameraX();

    public abstract int getCameraY();

    public abstract void drawImage(int image, int x, int y, int width, int height, int anchor);

    public abstract void drawString(String text, int x, int y);

    public abstract int measureText(String text, short[] font);

    public abstract int measureHeight(String text, short[] font);

    public abstract int measureSubstring(String text, short[] font, int length);

    public abstract void drawFrame(int x, int y, int width, int height);

    public abstract void drawStringAnchored(String text, int x, int y, int anchor);

    public abstract void drawSprite(int sprite, int frame, int x, int y, int width, int height, int flags);

    public abstract void setTextColor(int color);

    public abstract void useFont(short[] font);

    public abstract void drawNumber(int x, int y, int value, int digits, int[] glyphs);

    public abstract void drawNumberAnchored(int x, int y, int value, int digits, int anchor, int[] glyphs);

    public abstract int textWidth(int start, int end, int font);

    public abstract int textHeight(int start, int end, int font, int width);

    public abstract int lineCount(int start, int end, int width);

    public abstract int wrapIndex(int start, int end, int width, int line);

    public abstract void drawGlyphs(int x, int y, int count, int[] glyphs);

    public abstract void drawGlyphRange(int x, int y, int start, int end, int[] glyphs);

    public abstract void drawGlyphsCentered(int x, int y, int start, int end, int[] glyphs);

    public abstract void drawGlyphBox(int x, int y, int width, int height, int anchor, int[] glyphs);

    public abstract void drawIcon(int icon, int x, int y);

    public abstract void blendPalettes(short[] source, short[] target);

    public abstract void showMessage(String message);

    public abstract void setBackground(short[] palette);

    public abstract int getIconWidth(int icon);

    public abstract void hideMessage();

    public abstract void nextMessage();

    public abstract void clearMessages();

    public abstract int getGlyph(int font, int character);

    public abstract int sum(int[] values);

    public abstract void drawBitmap(byte[] data, int offset, int x, int y, int width, int height);

    public abstract void fillValues(int[] values, byte low, byte high);

    public abstract void drawTilesFlipped(int x, int y, int column, int row, int width, int height, int layer,
                                          int flags, short[] palette);

    public abstract int getIconHeight(int icon);

    public abstract int getIconFrames(int icon);

    public abstract Movable getEntity(int index);

    public abstract int getEntityCount();

    public abstract int getEntityCapacity();

    public abstract boolean hasEntity(Movable entity);

    public abstract boolean isFull();

    public abstract int[] getEntityIds();

    public abstract void insertEntity(Movable entity, int index);

    public abstract void addEntity(Movable entity);

    public abstract void removeEntity(Movable entity);

    public abstract void updateEntity(Movable entity);

    public abstract void updateEntities();

    public abstract void drawEntities();

    public abstract void removeAllEntities();

    public abstract void setEntitiesActive(boolean flag);

    public abstract void sortEntities();

    public abstract boolean canSee(Movable entity);

    public abstract void notifyEntity(Movable entity);

    public abstract void killEntity(Movable entity);

    public abstract int getKillCount();

    public abstract void hitEntity(Movable entity);

    public abstract int[] getSpawnPoints();

    public abstract void spawnEntity(Movable entity);

    public abstract boolean isLevelComplete();

    public abstract boolean isLevelFailed();

    public abstract int getEnemyCount();

    public abstract int getItemCount();

    public abstract int getBossHealth();

    public abstract boolean isBossActive();

    public abstract void startBoss();

    public abstract void endBoss();

    public abstract boolean isBossDefeated();

    public abstract Movable getBoss();

    public abstract Movable[] getEnemies();

    public abstract void setEnemyState(byte enemy, int state, boolean flag);

    public abstract void setEnemyPath(byte enemy, byte path, int speed, byte direction);

    public abstract void setEnemyTarget(byte enemy, int target, byte direction);

    public abstract void spawnEnemyAt(int x, int y);

    public abstract void spawnItem(int item);

    public abstract void clearItems();

    public abstract int getItemType();

    public abstract int getItemX();

    public abstract int getItemY();

    public abstract void collectItem(int item);

    public abstract void updateItems();

    public abstract void dropItem(int item);

    public abstract void placeItem(int x, int y);

    public abstract void useItem(int item);

    public abstract void equipItem(int item);

    public abstract void unequipItem();

    public abstract void giveItem(int item, int count);

    public abstract void removeItem(int item);

    public abstract void highlightItem(int item);

    public abstract void clearInventory();

    public abstract void applyPalette(short[] palette);

    public abstract int getInventorySize();

    public abstract void setWeapon(int weapon);

    public abstract void fire(int x, int y);

    public abstract void reload(int weapon, int amount);

    public abstract void setAmmo(int ammo);

    public abstract void addAmmo(int ammo);

    public abstract void throwAt(int x, int y);

    public abstract void setShield(int shield);

    public abstract void setInvincible(boolean flag);

    public abstract void heal(int amount);

    public abstract void damage(int amount);

    public abstract void setPower(int power);

    public abstract void explode(int x, int y, int radius, int power, int type);

    public abstract void shake(int x, int y, int strength, int duration);

    public abstract void setBonus(int bonus);

    public abstract void applyBonus();

    public abstract void setCombo(int combo);

    public abstract void addCombo(int combo);

    public abstract void resetCombo();

    public abstract void setMultiplier(int multiplier);

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void setTimerRange(int start, int end);

    public abstract void addTime(int time);

    public abstract void removeTime(int time);

    public abstract void resetTimer();

    public abstract void setStage(int stage);

    public abstract void setWorld(int world);

    public abstract void setCheckpointIndex(int index);

    public abstract void setStats(int[] stats);

    public abstract boolean isStageStarted();

    public abstract int getStage();

    public abstract Movable getPlayer();

    public abstract boolean isPlayerAlive();

    public abstract boolean isPlayerHurt();

    public abstract Movable getCompanion();

    public abstract void respawn();

    public abstract void setPlayer(Movable player);

    public abstract void onPlayerDeath();

    public abstract void onStageStart();

    public abstract void onStageEnd();

    public abstract void onStageClear();

    public abstract Movable getSpawner();

    public abstract void nextStage();

    public abstract void loadStage(int stage);

    public abstract Movable getGoal();

    public abstract void unloadStage(int stage);

    public abstract void startStage();

    public abstract void endStage();

    public abstract void restartStage();

    public abstract int getStageTime();

    public abstract Movable getSpawnedEntity(int index);

    public abstract byte[] readResource(int id, int length);

    public abstract int readInt(int id, int offset);

    public abstract void writeResource(int id, int offset, int length, byte[] data);

    public abstract Movable createEntity(int type, int index);

    public abstract Movable createPlayer();

    public abstract void loadState(byte[] data);

    public abstract void saveState(byte[] data);

    public abstract void restoreState(byte[] data);

    public abstract void beginLoading();

    public abstract void endLoading();

    public abstract boolean isLoading();

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void setProgress(int current, int total, int step, boolean visible);

    public abstract void resetProgress();

    public abstract Movable getLoader();

    public abstract void setLoadStep(int step);

    public abstract void setLoadRange(int start, int end);

    public abstract void loadImages();

    public abstract void loadFonts();

    public abstract void loadLevels();

    public abstract void loadImage(int image);

    public abstract void unloadImage(int image);

    public abstract int getImageCount();

    public abstract void drawImageRegion(int image, int x, int y, int width, int height);

    public abstract void setImageSize(int width, int height);

    public abstract void freeImages();

    public abstract void bindEntity(Movable entity);

    public abstract void unbindEntity(Movable entity);

    public abstract boolean isBound(int entity, int slot);

    public abstract void setBoundSlot(int slot);

    public abstract void clearBindings();

    public abstract int getBindingCount();

    public abstract int getBoundSlot();

    public abstract void setBinding(int entity, int slot, int flags);

    public abstract void updateBindings();

    public abstract void resetBindings();

    public abstract int getWaveIndex();

    public abstract Movable[] getWave();

    public abstract int getWaveSize();

    public abstract void nextWave();

    public abstract int getWaveTimer();

    public abstract int getWaveDelay();

    public abstract int getWaveCount();

    public abstract int getWaveLimit();

    public abstract boolean isWaveDone();

    public abstract void startWave();

    public abstract void endWave();

    public abstract void resetWave();
}
