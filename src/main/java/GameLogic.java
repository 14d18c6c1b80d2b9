public interface GameLogic {

    /**
     * Constants come from static helper calls, so they are interface fields set at class
     * initialization rather than compile-time constants inlined by callers.
     */
    int TILE_SIZE = initTileSize();
    int HALF_TILE = initHalfTile();
    /**
     * Evaluated once when the interface initializes, after HALF_TILE, so it reads 5 and yields
     * zero.
     */
    int NO_OFFSET = 5 - GameLogic.HALF_TILE;
    int MAX_SPEED = initMaxSpeed();

    /**
     * TILE_SIZE is 20 and HALF_TILE is 5; HALF_TILE is not half of TILE_SIZE.
     */
    static int initTileSize() { return 0x14; }
    static int initHalfTile() { return 0x5; }
    static int initMaxSpeed() { return 40; }

    /**
     * Takes the raw value beside the id, so a label can show more than labelForId gives for the
     * same id.
     */
    String formatLabel(int id, int rawValue);
    String labelForId(int id);

    /**
     * Callers pass a start offset into the buffer; how many bytes are read or written is left to
     * the implementation.
     */
    void readBytes(byte[] buf, int offset);
    void writeBytes(byte[] buf, int offset);
    void readLines(String[] arr, int count);

    void pauseAnimation();

    /**
     * Entities are addressed by index here but attached and bound by reference below.
     */
    Movable getEntity(int index);

    void setDifficulty(int level);
    void saveState();
    void restoreState();
    void setLives(int count);

    void resetLevel();
    void nextLevel();
    void setTimer(int ticks);

    void drawSprite(int id, int x, int y, int frame, int flags);
    void animateSprite(int id, int frame, int x, int y, int speed);

    void fadeRegion(int x, int y, int w, int h, int alpha);
    void setSize(int w, int h);

    void hideCursor();
    void setSpeed(int speed);
    void clearInput();

    void selectItem(int index);
    void attachEntity(Movable entity);
    void detachEntity();

    int getHealth();

    void flipScreen();

    short[] getPalette();
    void setColor(int color);

    void playMusic();
    void setBounds(int w, int h);
    void setGravity(int force);

    void crouch();
    void stand();

    int getScore();

    void defend();
    void dash();
    void glide();

    void climb();
    void swim();

    boolean isGrounded();
    int getLevelIndex();

    void openMenu();
    void closeMenu();
    void pauseGame();
    void resumeGame();
    void saveGame();
    void loadGame();
    void quitGame();
    void restartGame();

    void setCameraOffset(int x, int y);

    boolean isKeyDown(int keyCode);
    void clearKeys();

    boolean isPaused();
    void toggleMusic();
    void toggleSound();

    boolean isTileSolid(int tileId);

    void bindEntity(Movable entity);
    void unbindEntity(Movable entity);

    void shutdown();

    void setCounter(int count, int capacity);
    void setLevelIndex(int idx);
    void showHealth(int x, int y);
    void showCount(int count);
    void spawnEffect(int x, int y);
    void spawnEffect(int id, int x, int y, int z);
    void setWeaponType(int type);
    void setWeaponCount(int count);
    void setLocation(int x, int y);
    void updateSlot(int slot, int value);
    void flushQueued();
    void hideControls();
    void onSlotTimeout();
    void onPlayerHit();
    void onRespawn();
    void onLevelStart();
    void closeDialog();
    void showDialog(int id, int x, int y, int type);
    void openSaveMenu();
    void fadeIn();
    void fadeOut();
    void flashScreen();
    void shakeScreen();
    void stopShake();
    void setTint(int color, int amount);
    void clearScreen();
    void showCredits();
    void showStatus();
    void lockInput();
    void unlockInput();
    void refreshInventory();
}
