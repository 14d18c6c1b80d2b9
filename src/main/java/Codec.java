import javax.microedition.lcdui.Canvas;

/**
 * The engine: ZombieCanvas drives it through init, advance, onUpdate and onPause. It creates the
 * Application, runs its screens and the level (TileMap) each frame, and offers the game its
 * services (sound, music, saving, app properties, keys, touch, links) on top of what ZombieCanvas
 * holds. Codec.math and Codec.gfx are its maths and drawing helpers.
 */
final class Codec extends Movable {
    static Codec instance;
    static Geometry math;
    static Painter gfx;

    /** Default animation speed (1.0 in 10-bit fixed point). */
    static int frameStep = 1024;
    /** Milliseconds of the current frame, and the game clock. */
    static int frameDelta;
    static int clock;
    static int defaultKey = 1024;
    static boolean paused;
    static boolean debugDraw;
    static boolean quickMode;
    static boolean consoleOn;
    static int lastScore;
    static int displayMode;
    static int speedLimit;
    static int angleRange = 256;
    static int offset16 = 8;
    static int offset8 = 16;
    static int offset4 = 32;
    static int offset2 = 64;
    static int angleUnit = 16;
    static int angleScale = 16;
    static int angleTolerance = 8;
    static int highAngle = 60;
    static int lowAngle = 30;
    static int jitter = 3;
    static int shadowOffset = 0;
    static int pushForce = 1;
    static int maxValue = 30;
    static int maxSpeedLimit = 32767;
    static int minSpeedInit = 0;
    static int unitSize = 1024;
    static int tileSize = 1448;
    static int reloadTimes = 0;
    static int screenLeft = 0;
    static int screenWidth = 400 << 10;
    static int screenHeight = 240;
    static int barEndOffset = 0;
    static int gunListY = 120;
    static int gunListScale = 400;
    static int barEndWidth = 1;
    static int[] screenIds = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /** Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 128 soft OK, 256 back. */
    static int keysHeld;
    static int keysDown;
    static int keysPressed;

    private Application logic;
    private TileMap level;
    private boolean levelRunning;
    private int pendingScreen = -1;
    private int savedMusic = -2;
    private boolean settingsApplied;
    private int pointerY;
    private int dragY;
    private boolean skippable;

    Codec() {
        instance = this;
        math = new Geometry();
        gfx = new Painter();
    }

    // ---- lifecycle (ZombieCanvas) ----

    public void init() {
        // The trig tables load first; the sprites and the Application come after them.
        ZombieCanvas.loadTrigTables("/math", 0, 1);
        gfx.loadSprites();
        this.logic = new Application();
        // There are 17 text groups. stringCount is read after each load, so groups may differ in
        // size.
        for (int group = 0; group < 17; ++group) {
            ZombieCanvas.loadTextGroup("/text_" + ZombieCanvas.languageCode(0), group);
            final String[] values = new String[ZombieCanvas.stringCount];
            for (int i = 0; i < values.length; ++i) {
                values[i] = ZombieCanvas.textAt(i);
            }
            this.logic.setLabels(values, group);
        }
        // The global tables (guns, items) come before the save, whose loader reads them.
        this.level = new TileMap();
        ZombieCanvas.openStream("/data");
        // Entry 0 of /data holds the global table records.
        this.level.loadCommands(ZombieCanvas.readEntry(0));
        ZombieCanvas.closeStream();
        Application.loadGunTable();
        ZombieCanvas.soundReady = true;
        // The save comes after the boot's config, which tells whether IAP is on: a new save keeps
        // gem prices only then.
        final boolean menu = Application.continueOffered;
        this.loadScreen(0);
        ZombieCanvas.loadSaveData();
        // A save with a place to go on from gives the main menu Continue and Select level
        // (continueOffered), which the screen's layouts read: they are built again.
        if (Application.continueOffered != menu) {
            this.logic.clearAll();
            this.loadScreen(0);
        }
    }

    // Hands the UI blocks of screen s (record block k and script block 41 + k of slot k) to the
    // Application and boots its layers.
    private void loadScreen(final int screen) {
        this.logic.handleCommand(504);
        ZombieCanvas.openStream("/ui" + screen);
        // There are 41 slots, each with record block k and script block 41 + k: the 82 entries of
        // each ui pack.
        for (int slot = 0; slot < 41; ++slot) {
            this.logic.setRecordBlock(ZombieCanvas.readEntry(slot), slot);
            this.logic.setScriptBlock(ZombieCanvas.readEntry(41 + slot), slot);
        }
        ZombieCanvas.closeStream();
        this.logic.handleCommand(501);
        // Each builder parses its slots' widgets and cines into their layers.
        final Application app = this.logic;
        app.showLayout1();
        app.showLayout2();
        app.showLayout3();
        app.showLayout4();
        app.showLayout5();
        app.showLayout7();
        app.showLayout8();
        app.showLayout9();
        app.showLayout10();
        app.showLayout11();
        app.showLayout12();
        app.showLayout13();
        app.showLayout15();
        app.showLayout16();
        app.showLayout17();
        app.showLayout18();
        app.showLayout19();
        app.showLayout21();
        app.showLayout32();
        app.showLayout40();
        app.showLayouts24To31();
        app.showLayouts34And35();
        app.saveGame();
        app.showLayout37();
        app.showLayout38();
        app.showLayout22();
        app.showLayout33();
    }

    // Level l of the level pack: map 3l, record block 3l + 1, script block 3l + 2.
    private void loadLevel(final int index) {
        this.level.prepare();
        ZombieCanvas.openStream("/lvl");
        final byte[] map = ZombieCanvas.readEntry(3 * index);
        // The map entry is u16 cols, u16 rows (little-endian), two bytes, then the cells; 20 x 15
        // gives 306 bytes and 300 cells. An entry under 6 bytes throws.
        final byte[] cells = new byte[map.length - 6];
        System.arraycopy(map, 6, cells, 0, cells.length);
        // map[4] and map[5] are passed as signed bytes, so values 128..255 arrive negative.
        this.level.setMap(cells, (map[0] & 0xFF) | (map[1] & 0xFF) << 8, (map[2] & 0xFF) | (map[3] & 0xFF) << 8, map[4], map[5], 0);
        this.level.setScriptBytes(ZombieCanvas.readEntry(3 * index + 1));
        this.level.setPendingBytes(ZombieCanvas.readEntry(3 * index + 2));
        ZombieCanvas.closeStream();
        this.level.setupLevel();
        this.level.loadEntities();
        this.level.buildTree();
        this.level.start();
    }

    void advance(final int ms) {
        // ZombieCanvas reads the settings record (music and sound volumes) after init.
        if (!this.settingsApplied) {
            // This runs only once, on the first frame.
            this.settingsApplied = true;
            ZombieCanvas.musicOn = ZombieCanvas.musicVolume != 0;
            ZombieCanvas.soundOn = ZombieCanvas.soundVolume != 0;
        }
        frameDelta = ms;
        clock += ms;
        InputHandler.update();
        latchKeys();
        // A screen switch waits for the start of the next frame, after input is latched, so the
        // handlers below see the new screen's layers.
        if (this.pendingScreen >= 0) {
            final int screen = this.pendingScreen;
            this.pendingScreen = -1;
            this.switchScreen(screen);
        }
        boolean hudUpdated = false;
        // Layers earlier in the list run first, so a dialog's handler comes before those of the
        // screens under it.
        for (int i = 0; i < HANDLED_LAYERS.length; ++i) {
            final int layer = HANDLED_LAYERS[i];
            // The HUD extras (layers 3, 7, 14, 16, 21) share one update per frame.
            final boolean hud = layer == 3 || layer == 7 || layer == 14 || layer == 16 || layer == 21;
            if (this.logic.isLayerShown(layer) && !(hud && hudUpdated)) {
                hudUpdated |= hud;
                this.runHandler(layer);
            }
        }
        // A level cine's letterbox (Application.startCine; getHealth is 1 while it is attached,
        // 2 once detached): a touch that begins runs a skippable cine to its end (lifting the
        // finger that held the pad does not), and once detached the letterbox goes (hideLetterbox).
        if (this.skippable && InputHandler.pressedNow) {
            this.logic.skipCine();
        }
        if (this.logic.getHealth() == 2) {
            this.logic.hideLetterbox();
        }
        // The widgets and cines tick after the handlers, so a layer a tap opens does not take
        // the same tap.
        this.logic.tickIfNeeded();
        // The level steps after the UI, and not while paused.
        if (this.levelRunning && !paused) {
            this.level.step();
        }
    }

    /** Layers whose screen has a per-frame handler (run while the layer is shown), dialogs first. */
    static final int[] HANDLED_LAYERS = { 35, 36, 22, 28, 30, 24, 33, 37, 38, 39, 40, 17, 9, 19, 10, 2, 4, 3, 7, 14, 16, 21 };

    private void runHandler(final int layer) {
        final Application app = this.logic;
        switch (layer) {
            case 2: app.handleMainMenuInput(); break;
            case 3: case 7: case 14: case 16: case 21: app.updateScreen(); break;
            case 4: app.updateItemSelection(); break;
            case 9: app.updateSequence(); break;
            case 10: app.handleLevelSelectInput(); break;
            case 17:
                // The reward popup closes on a tap or a confirm key.
                if (InputHandler.releasedNow || isKeyPressed(16 | 128)) {
                    app.closeDialog();
                }
                break;
            case 19: app.updatePhase(); break;
            case 22: app.checkLinkReturn(); break;
            case 24: app.update(); break;
            case 28: app.handleBuyConfirmInput(); break;
            case 30: app.handleFollowUpInput(); break;
            case 33: app.updateOptions(); break;
            case 35: app.updateConfirmDialog(); break;
            case 36: app.updatePrompt(); break;
            case 37: app.updateHelpPages(); break;
            case 38:
                app.updateCredits();
                // The credits have no Back of their own: Back (the key or node 163) leaves them
                // through confirmExit, which offers More Games or returns to the main menu.
                if (isKeyPressed(256) || ((Block) app.getEntity(163)).confirmed()) {
                    app.confirmExit();
                }
                break;
            case 39: app.handleInGameMenuInput(); break;
            case 40: app.updateSlotSelection(); break;
        }
    }

    void onUpdate() {
        // The art is blank: each frame starts from a black screen.
        gfx.fillRect(0, -1, 0, 0, screenWidth, screenHeight << 10);
        if (this.levelRunning) {
            this.level.render();
        }
        this.logic.refreshIfNeeded();
    }

    // A running level is paused behind the in-game menu, whose Resume lets it go on: command 506
    // hides the HUD as the Menu button does, so that Resume's 507 brings it back.
    void onPause() {
        if (this.levelRunning && !paused) {
            this.logic.handleCommand(506);
            this.pauseGame();
            this.logic.openInGameMenu();
        }
        this.pauseMusic();
    }

    // Screen 1 plays the level chosen in the Application; the others are menus. Each screen
    // brings its own UI blocks.
    private void switchScreen(final int screen) {
        this.levelRunning = false;
        // The level number outlives the screen: the layouts rebuilt below include the level
        // select's, which starts its list over in the same field (showLayout10), so command 609
        // gives it back.
        final int level = this.logic.getCurrentLevel();
        this.logic.clearAll();
        this.loadScreen(screen);
        this.logic.handleCommand(609, level);
        if (screen == 1) {
            paused = false;
            // This is read after 609 has given the level number back.
            this.loadLevel(this.logic.getCurrentLevel());
            this.levelRunning = true;
        }
    }

    // ---- sound and music ----

    public void playSound(final int id) {
        ZombieCanvas.queueSound(id);
    }

    void playMusic(final int id, final boolean loop, final boolean force) {
        ZombieCanvas.queueMusic(id, loop, force);
    }

    public void playMusic(final int id) {
        this.playMusic(id, false, true);
    }

    void playMusic(final int id, final int loops) {
        this.playMusic(id, false, true);
    }

    int getMusic() {
        return ZombieCanvas.musicTrack;
    }

    int currentTrack() {
        // Tracks 0..10 count only while channel 0 plays; otherwise this returns -1.
        if (SoundManager.isPlaying(0) && ZombieCanvas.lastSound >= 0 && ZombieCanvas.lastSound <= 10) {
            return ZombieCanvas.lastSound;
        }
        return -1;
    }

    void restartMusic() {
        ZombieCanvas.musicTrack = -2;
        this.playMusic(0, false, true);
    }

    public boolean isMusicEnabled() {
        return ZombieCanvas.musicOn;
    }

    public void setMusicEnabled(final boolean on) {
        ZombieCanvas.musicOn = on;
    }

    public boolean isSoundEnabled() {
        return ZombieCanvas.soundOn;
    }

    public void setSoundEnabled(final boolean on) {
        ZombieCanvas.soundOn = on;
    }

    void stopSounds() {
        ZombieCanvas.stopSound();
    }

    public void stopMusic() {
        SoundManager.stopChannel(0);
        ZombieCanvas.lastSound = -1;
    }

    public void pauseMusic() {
        // resumeMusic replays this track only if it is 0 or more and then forgets it, so a second
        // resume plays nothing.
        this.savedMusic = ZombieCanvas.musicTrack;
        SoundManager.stopChannel(0);
    }

    public void resumeMusic() {
        final int music = this.savedMusic;
        this.savedMusic = -2;
        ZombieCanvas.musicTrack = -2;
        if (music >= 0) {
            this.playMusic(music, false, true);
        }
    }

    void pauseEffects() {
    }

    void resumeEffects() {
    }

    void flushInput() {
        resetKeys();
        keysHeld = keysDown = 0;
        this.dragY = 0;
    }

    void flushEffects() {
    }

    // A level up (Battle.levelUp): the shop items of the new level unlock, with a notice
    // (Application.refreshLevelStatus), and the save keeps it.
    void onLevelUp() {
        this.logic.refreshLevelStatus();
        this.saveProgress();
    }

    // ---- system and UI services ----

    void debugPrint(final String text) {
        if (consoleOn) {
            System.out.println(text);
        }
    }

    public String getProperty(final String key) {
        // A missing midlet or property reads as "", which the link checks treat as no link.
        final String value = ZombieCanvas.midlet == null ? null : ZombieCanvas.midlet.getAppProperty(key);
        return value == null ? "" : value;
    }

    int getScreenWidth() {
        return ZombieCanvas.screenWidth << 10;
    }

    int getScreenHeight() {
        return ZombieCanvas.screenHeight << 10;
    }

    void saveProgress() {
        ZombieCanvas.writeSaveData();
    }

    public void saveSettings() {
        // Volumes are stored only as 0 or 100, taken from the on/off switches.
        ZombieCanvas.musicVolume = ZombieCanvas.musicOn ? 100 : 0;
        ZombieCanvas.soundVolume = ZombieCanvas.soundOn ? 100 : 0;
        ZombieCanvas.saveSettings();
        ZombieCanvas.writeSaveData();
    }

    public void resetProgress() {
        ZombieCanvas.resetSave();
    }

    void quit() {
        ZombieCanvas.runState = -1;
    }

    Application getLogic() {
        return this.logic;
    }

    /** The special items' counts changed: they are saved with the progress, and in a level the item panel shows them. */
    void refreshCounts() {
        saveProgress();
        if (TileMap.player != null) {
            this.logic.refreshInventory();
        }
    }

    void pauseGame() {
        paused = true;
        if (this.levelRunning) {
            this.level.pause();
        }
    }

    void resumeGame() {
        paused = false;
        if (this.levelRunning) {
            this.level.resume();
        }
    }

    void suspend() {
        this.pauseGame();
    }

    public void resume() {
        this.resumeGame();
    }

    void beginPopup() {
    }

    void endPopup() {
    }

    void setPage(final int page) {
    }

    public void setSelection(final int index) {
    }

    void unload() {
    }

    public void selectScreen(final int screen) {
        this.pendingScreen = screen;
    }

    Codec getCurrentView() {
        return this;
    }

    public void setVolume(final int value) {
    }

    void initSettings() {
    }

    boolean hasMoreGamesLink() {
        return this.getLinkUrl(0).length() > 0;
    }

    boolean hasVipLink() {
        return this.getLinkUrl(1).length() > 0;
    }

    public boolean isEnabled() {
        return PlatformBridge.isEnabled();
    }

    void flushSettings() {
    }

    void showMessage(final String text, final int value) {
        this.debugPrint(text);
    }

    // The notice block refreshLevelStatus has given its text, on the HUD.
    void showNotice() {
        ((Block) this.logic.getEntity(433)).setVisible(true);
    }

    boolean canContinue() {
        return true;
    }

    // ---- links (More Games, VIP) ----

    private int linkIndex = -1;

    private String getLinkUrl(final int index) {
        return this.getProperty(index == 1 ? "URL-VIP" : "URL-MoreGames");
    }

    // More Games is link 0 (chosen by prepareExternalLink), VIP is link 1.
    void prepareExternalLink() {
        this.linkIndex = 0;
    }

    void selectLink(final int index) {
        // A negative index keeps the current choice.
        this.linkIndex = index < 0 ? this.linkIndex : index;
    }

    void openLink() {
        // With no link chosen, the VIP link opens. The choice is cleared on every call, and an
        // empty URL opens nothing.
        final String url = this.getLinkUrl(this.linkIndex < 0 ? 1 : this.linkIndex);
        this.linkIndex = -1;
        if (url.length() == 0) {
            return;
        }
        try {
            ZombieCanvas.midlet.platformRequest(url);
        } catch (Exception ex) {}
    }

    void setCounter(final int value) {
    }

    Movable createScript() {
        return new ScriptPlayer();
    }

    // ---- purchases: the session whose steps the Application reads (0 none, 1 sending, 2 code
    // entry, 3 unpaid, 6 choosing an offer, 7 paid); the billing stand-in answers unpaid ----

    /** A sent request waits this long (ms) for the billing service's answer. */
    static final int SEND_WAIT = 1000;
    private int purchaseState;
    private int sentAt;
    /** Phone keypad key of this frame (1..9 as 0..8, * 9, 0 10, # 11), and the one latched next. */
    private static int padKey = -1;
    private static int nextPadKey = -1;

    int getPendingState() {
        return PlatformBridge.getPendingState();
    }

    int getDeviceType() {
        return 0;
    }

    String getProductId(final int index) {
        return PlatformBridge.getProductId(index);
    }

    String getPrice(final int index) {
        return PlatformBridge.getPrice(index);
    }

    String getSupportNumber(final int index) {
        return "";
    }

    void requestPurchase() {
        PlatformBridge.requestPurchase();
    }

    boolean hasPendingPurchase() {
        return PlatformBridge.getPendingState() != 0;
    }

    // A sent request is answered once its wait is over: a pending purchase asks for its code,
    // anything else is unpaid. Paid (7) is the billing service's answer alone.
    public int getState() {
        // A request sent at clock 5000 is answered at the first getState from clock 6000 on.
        if (this.purchaseState == 1 && clock - this.sentAt >= SEND_WAIT) {
            this.purchaseState = PlatformBridge.getPendingState() == 2 ? 2 : 3;
        }
        return this.purchaseState;
    }

    public void setState(final int state) {
        this.purchaseState = state;
    }

    // From idle: the offers, or the code entry of a pending purchase.
    int getNextState() {
        return PlatformBridge.getPendingState() == 2 ? 2 : 6;
    }

    int getSelectedDigit() {
        return padKey;
    }

    int getSelectedRow() {
        // Keys fall in rows of three: 1-3 are row 0, 4-6 row 1, 7-9 row 2, and *, 0 and # row 3.
        return padKey < 0 ? -1 : padKey / 3;
    }

    String getSelectedText() {
        return "";
    }

    String getPendingValue() {
        return "";
    }

    void applyName(final String name) {
    }

    void applyValue(final String value) {
    }

    // Buys offer slot (from 1): the request goes out and the session waits for the answer.
    void setSlot(final int slot) {
        this.purchaseState = 1;
        this.sentAt = clock;
    }

    void finishPurchase() {
        this.purchaseState = 0;
    }

    void cancelEntry() {
        this.purchaseState = PlatformBridge.getPendingState() == 2 ? 2 : 0;
    }

    boolean isValid(final int code) {
        return PlatformBridge.isValid(code);
    }

    // ---- touch and the script player's controller ----

    // The vertical drag since the last pollAction scrolls the shop list.
    void pointerDownAt(final int x, final int y) {
        this.pointerY = y;
    }

    void pointerMove(final int x, final int y) {
        // dragY sums the moves until pollAction returns it and clears it.
        this.dragY += y - this.pointerY;
        this.pointerY = y;
    }

    void pointerUp(final int x, final int y) {
        this.pointerY = y;
    }

    int pollAction() {
        final int dy = this.dragY;
        this.dragY = 0;
        return dy;
    }

    void setScrollX(final int x) {
    }

    void setScrollY(final int y) {
    }

    void setFocus(final int focus) {
    }

    void showDialog(final int id, final boolean a, final boolean b) {
    }

    void showChoice(final int id) {
    }

    void closeWindow() {
    }

    void setCursor(final int cursor) {
    }

    void openWindow() {
    }

    void setAutoAdvance(final boolean on) {
    }

    void setSkippable(final boolean on) {
        this.skippable = on;
    }

    void waitForInput() {
    }

    void showLine(final int a, final int b) {
    }

    /** Cine op 243, the HUD's cine config [27] (Application.openItemPanel): the item panel opens on the items held. */
    void openInventory() {
        this.logic.refreshInventory();
    }

    /** Cine op 244, config [28] (Application.closeItemPanel): the item panel closes (E497-E508, its counts E545-E549). */
    void closeInventory() {
        // This hides 497..508 and 545..549; 509..544 are left as they are.
        for (int id = 497; id <= 549; id++) {
            if (id <= 508 || id >= 545) {
                ((Block) this.logic.getEntity(id)).setVisible(false);
            }
        }
    }

    void openEquipment() {
    }

    void closeEquipment() {
    }

    void autoSave() {
        this.saveProgress();
    }

    int getPlayerLevel() {
        return Battle.levelIndex;
    }

    int getPartnerLevel() {
        return Battle.levelIndex;
    }

    // ---- tuning ----

    /**
     * The tuning record (type 82 of the global tables, src/data/data.txt) sets the play statics
     * the game reads and nothing else assigns. Distances and speeds are given in game units (a
     * second for speeds, a second squared for gravity) and kept in 10-bit fixed point.
     */
    static void loadTuning(final short[] rec) {
        // The record must hold at least 28 shorts (fields 5..27). A value of 5 becomes 5120.
        UnitSprite.distanceLimit = rec[5] << 10;
        Trooper.leashDistance = rec[6] << 10;
        Trooper.attackRange = rec[7] << 10;
        GameUnit.homingSpeed = rec[8] << 10;
        GameUnit.scatterSpeed = rec[9] << 10;
        GameUnit.jumpVelocity = rec[10] << 10;
        GameUnit.jumpGravity = rec[11] << 10;
        GameUnit.triggerDistance = rec[12] << 10;
        Unit.margin = rec[13] << 10;
        TileMap.maxDistanceSq = rec[14] << 10;
        TileMap.nearRadius = rec[15] << 10;
        TileMap.nearLimit = rec[16] << 10;
        Table.throwSpeed = rec[17] << 10;
        Table.throwGravity = rec[18] << 10;
        GameUnit.targetRange = rec[19] << 10;
        Battle.driveAcceleration = rec[20] << 10;
        Battle.driveMaxSpeed = rec[21] << 10;
        Application.hpBarPer100 = rec[22] << 10;
        Application.barFrameExtra = rec[23] << 10;
        Application.barFillShortfall = rec[24] << 10;
        Application.barHeight = rec[25] << 10;
        Application.xpBarLength = rec[26] << 10;
        Application.unitBarLength = rec[27] << 10;
    }

    // ---- static key and rectangle functions ----

    static boolean isKeyPressed(final int mask) {
        return (keysPressed & mask) != 0;
    }

    static boolean isKeyDown(final int mask) {
        return (keysDown & mask) != 0;
    }

    static void resetKeys() {
        keysPressed = 0;
    }

    // The keys held now against those held last frame give this frame's newly pressed keys.
    static void latchKeys() {
        // Held 17 now against 16 last frame gives pressed 1: only bits newly held this frame.
        keysPressed = keysHeld & ~keysDown;
        keysDown = keysHeld;
        // A pad key from keyEvent counts for one frame, then clears.
        padKey = nextPadKey;
        nextPadKey = -1;
    }

    // Feeds a device key into the held mask; ZombieCanvas calls it from keyPressed/keyReleased.
    static void keyEvent(final int keyCode, final boolean down) {
        int gameAction = 0;
        try {
            // getGameAction throws for an invalid key code, and the key then has no game action.
            gameAction = ZombieCanvas.instance.getGameAction(keyCode);
        } catch (Exception ex) {}
        int bit = 0;
        switch (gameAction) {
            case Canvas.UP: bit = 1; break;
            case Canvas.DOWN: bit = 2; break;
            case Canvas.LEFT: bit = 4; break;
            case Canvas.RIGHT: bit = 8; break;
            case Canvas.FIRE: bit = 16; break;
        }
        // These codes replace any game-action bit with soft OK (128) or back (256).
        if (keyCode == -6) {
            bit = 128;
        } else if (keyCode == -7 || keyCode == -8) {
            bit = 256;
        }
        // A release clears the bit, and a key with no bit leaves the mask unchanged.
        keysHeld = down ? (keysHeld | bit) : (keysHeld & ~bit);
        // MIDP number key codes equal their characters, so code '5' (53) gives 4. Pad keys latch
        // only on press.
        final int pad = "123456789*0#".indexOf(keyCode);
        if (down && pad >= 0) {
            nextPadKey = pad;
        }
    }

    public void refresh() {
        frameDelta = 0;
    }

    static void cleanup() {
    }

    static void beginFrame(final int layer) {
    }

    static boolean pointInBounds(final int x, final int y, final int[] rect) {
        // A rect whose [0] is Geometry.EMPTY contains nothing, and its right and bottom edges are
        // outside.
        return rect[0] != Geometry.EMPTY && rect[0] <= x && x < rect[2] && rect[1] <= y && y < rect[3];
    }

    static boolean contains(final int[] inner, final int[] outer) {
        // Geometry.contains takes the outer rect first.
        return math.contains(outer, inner);
    }

    static void updateScreen() {
        instance.logic.updateScreen();
    }
}
