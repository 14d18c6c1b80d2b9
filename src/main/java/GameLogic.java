/**
 * Declares the contract a game front end implements, plus four shared int constants. The constants
 * are fixed when the interface is initialized, from static helper methods. Every other member is
 * abstract, so implementations supply all behaviour: labels and data blocks, sprites and gauges,
 * menus, dialogs, cinematics, screen effects and input locking. Implementations also answer state
 * queries such as health, score, pause state and the next level index.
 */
public interface GameLogic {

    /**
     * TILE_SIZE is 20. Because these constants come from method calls, they are not compile-time
     * constants: they are set when the interface initializes rather than being copied into classes
     * that read them.
     */
    int TILE_SIZE = initTileSize();
    int HALF_TILE = initHalfTile();
    /**
     * With HALF_TILE at 5, this is 0. It reads HALF_TILE, so it must stay below that line; placed
     * above it, the qualified reference would still compile, read the not-yet-set 0, and give 5.
     */
    int NO_OFFSET = 5 - GameLogic.HALF_TILE;
    /**
     * MAX_SPEED is 40.
     */
    int MAX_SPEED = initMaxSpeed();

    /**
     * Static interface methods can be called only as GameLogic.initTileSize() and so on, never
     * through an implementing class or instance.
     */
    static int initTileSize() { return 0x14; }
    static int initHalfTile() { return 0x5; }
    static int initMaxSpeed() { return 40; }

    /**
     * The label index of group; labelForId takes the two packed in one id, (group + 1) * 1000 +
     * index.
     */
    String getLabel(int group, int index);
    /**
     * By the packing described above, group 1 with index 3 gives id 2003.
     */
    String labelForId(int id);

    /**
     * The record block and the script block of a UI slot, as the screen's pack holds them, and the
     * labels of a group.
     */
    void setRecordBlock(byte[] block, int slot);
    void setScriptBlock(byte[] block, int slot);
    void setLabels(String[] labels, int group);

    void showGameOver();

    Movable getEntity(int index);

    void setMissionTime(int ms);
    void hideHudLayers();
    void showLevelEnd();
    void setLives(int count);

    void showMarkers();
    void hideMarkers();
    void setTimer(int ticks);

    void drawSprite(int id, int x, int y, int frame, int flags);
    void animateSprite(int id, int frame, int x, int y, int speed);

    void showGauge(int type, int slot, int value, int max, int layer);
    void setSize(int w, int h);

    void showMissionTimer();
    void setSpeed(int speed);
    void clearInput();

    void selectItem(int index);
    void startCine(Movable cine);
    void endCine();

    int getHealth();

    void showLayouts24To31();

    short[] getPalette();
    void setColor(int color);

    void showHudControls();
    void setBounds(int w, int h);
    void hideGauge(int slot);

    void stepSelectionForward();
    void stepSelectionBack();

    int getScore();

    void releaseMenuWidgets();
    void dash();
    void resetEnabledCells();

    void openMinimap();
    void closeMinimap();

    boolean isMinimapOpen();
    int getNextLevelIndex();

    void openMenu();
    void closeMenu();
    void showLayout33();
    void showLayouts34And35();
    void saveGame();
    void showLayout37();
    void showLayout38();
    void showLayout22();

    void setCameraOffset(int x, int y);

    boolean isLayerShown(int layer);
    void openInGameMenu();

    boolean isPaused();
    void openItemPanel();
    void closeItemPanel();

    boolean isLayerActive(int tileId);

    void bindEntity(Movable entity);
    void unbindEntity(Movable entity);

    void shutdown();

    void setCounter(int count, int capacity);
    void setLevelIndex(int idx);
    void showHealth(int x, int y);
    void showCount(int count);
    void spawnEffect(int x, int y);
    void showTextBox(int labelId1, int labelId2, int x, int y);
    void setWeaponType(int type);
    void setWeaponCount(int count);
    void setLocation(int x, int y);
    void updateSlot(int slot, int value);
    void skipCine();
    void hideControls();
    void onSlotTimeout();
    void onPlayerHit();
    void hideLetterbox();
    void onLevelStart();
    void closeDialog();
    void showDialog(int id, int x, int y, int type);
    void saveProgress();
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
