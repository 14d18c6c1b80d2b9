public final class Application extends World implements GameLogic {

    public static int cursorX;
    public static int frameCount;
    public static int frameCount2;
    public static GameLogic activeListener;

    private byte[][] backgroundData;
    private Block[] layers;
    private static boolean hasSoundBar;

    public static boolean enabled;
    private int columnOffset;
    private int anchorX;
    private int anchorY;
    private int baseX;
    private Block[] gunButtons;
    private Block backButton2;
    private Block cancelItem;
    private int lastState;

    private static int defaultScreen;
    private static int closeTab;
    private static int regenDelay;
    private static int renameScreen;
    private static int fontSize;
    private static int expGain;
    private static int levelCap;
    private static int cooldown;
    private static int clickTarget;
    private static int startGold;
    private static int shopTier;

    private byte flagByte;
    private static int returnScreen;

    private static Block[] spawnItems = new Block[2];
    private static int[][] modeLevels = {{57, 58, 59, 60, 55},
                                         {61, 62, 63, 64, 56}};
    private static Movable[] nodeStore = new Movable[600];
    public static short[][] unitTable = new short[18][];
    public static int pendingAction2;
    private boolean isSelecting;
    private int animDelay;
    private int[] buyCounts;
    private int[] bottomCoords;


    private static int lastCoins = -1;
    private static int lastCost = -1;
    private static int lastGems = -1;
    private int activeLayer;

    private int cursorY;
    public static boolean isReady;
    public static int currentStep2;
    public static boolean isShaking;

    public static boolean isScrolling;

    private static boolean helpOpened;
    private int levelSubState;
    private Block[] extraButtons;

    private static int[] GUN_LEVEL_DATA = {37, 27, 28, 29, 35, 36, -1, 30, 31, 32, 33, 34, -1, 30, 31, 32};
    private int[] menuChoices;
    private boolean[] activeFlags;
    private int currentLayer;
    private boolean helpRequested;
    private int stepCn;
    private int stepCo;
    private boolean initDone;
    private int leftBound;
    private int finishStep;
    private int rowCount;
    private int finishCount;
    private int stepCt;
    static boolean flagR;

    private boolean isAnimated;
    private Block[] leftGuns;
    private Block[] downItems;
    private Block angleGauge;
    private Block downItem;

    private int[] gunLevels;
    private int pendingAction;
    private Block[] leftCursors;
    private Block[] rightCursors;
    private Block cursorOn;
    private Block cursorBar;
    private int[] cursorCodes;
    private int[] cursorValues;

    static int lastIndex2 = -1;

    // 每组按钮的实体 ID，由 initButtonGroups 逐个重置
    private static int[][] keyTables = {menuButtonIds, optionButtonIds, shopButtonIds, slotButtonIds, levelButtonIds, dialogButtonIds};
    private Movable rootNode;


    public final void updateMenuState() {
        Block titleText = (Block) getEntity(439);
        getEntity(50);
        Block closeButton = (Block) getEntity(441);
        closeButton.setVisible(true);
        Block messageText = (Block) getEntity(440);
        // currentLayer picks which confirmation dialog is being run. activeFlags[2] is raised when
        // a choice is made in group 2, and menuChoices[2] holds it: 0 for the first button, 1 for
        // the second.
        switch (this.currentLayer) {
            case 0:
                titleText.setText(this.formatLabel(1, 321));
                messageText.setText(this.formatLabel(1, 287));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        // pendingAction2 tells updateNameEntry whether to show the purchase
                        // prompt. 1 and 2 show it; -1 hides it.
                        pendingAction2 = 1;
                        this.enterLayer(36);
                        this.gunButtons[88].setVisible(true);
                        this.gunButtons[89].setVisible(true);
                    } else if (this.menuChoices[2] == 1) {
                        // cursorY keeps a copy of this value; case 9 restores activeLayer from it.
                        this.activeLayer = currentStep2 + 1;
                        this.cursorY = this.activeLayer;
                        this.showLevelLayer(closeTab, 10);
                    }

                    this.hideLayer(35);
                    Engine.instance.playSound(26);
                    // The flag is cleared after handling so the same choice is acted on only once.
                    this.activeFlags[2] = false;
                }

                // Key 256 or the close button backs out of the dialog with sound 24, separately
                // from the choice buttons.
                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(2);
                }
                break;
            case 1:
                titleText.setText(this.formatLabel(1, 320));
                messageText.setText(this.formatLabel(1, 57));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Engine.instance.resetGame();
                        this.layers[0] = (Block) this.getEntity(151);
                        this.startQuickPlay();
                    } else if (this.menuChoices[2] == 1) {
                        this.enterLayer(2);
                    }

                    this.hideLayer(35);
                    Engine.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(2);
                }
                break;
            case 2:
            case 5:
                titleText.setText(this.formatLabel(1, 53));
                if (this.activeFlags[0]) {
                    if (this.menuChoices[0] == 3) {
                        messageText.setText(this.formatLabel(1, enabled ? 327 : 55));
                    }

                    this.activeFlags[0] = false;
                }

                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Engine.instance.resetGame();
                        this.layers[0] = (Block) this.getEntity(151);
                        this.hideLayer(35);
                        this.enterLayer(36);
                        this.getEntity(439);
                        this.getEntity(440);
                        Block dialogTitle = (Block) this.getEntity(428);
                        Block dialogText = (Block) this.getEntity(429);
                        dialogTitle.setText(this.formatLabel(1, 53));
                        dialogText.setText(this.formatLabel(1, 294));
                        pendingAction2 = -1;
                    } else {
                        this.showLevelLayer(regenDelay, 35);
                    }

                    Engine.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.showLevelLayer(regenDelay, 35);
                }
                break;
            case 4:
                ((Block) this.getEntity(441)).setVisible(false);
                // falls through
            case 7:
                int returnLayer = this.currentLayer == 4 ? renameScreen : fontSize;
                titleText.setText(this.formatLabel(1, 42));
                this.formatLabel(1, 24);
                messageText.setText(this.formatLabel(1, 24) + " " + this.formatLabel(1, 302));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        // The flag is left set here because quit() ends the session.
                        Engine.instance.playSound(26);
                        Engine.instance.quit();
                    } else if (this.menuChoices[2] == 1) {
                        Engine.instance.playSound(24);
                        this.showLevelLayer(returnLayer, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.showLevelLayer(returnLayer, 35);
                }
                break;
            case 8:
                this.formatLabel(1, 286);
                messageText.setText(this.formatLabel(1, 286) + " " + this.formatLabel(1, 302));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Engine.instance.playSound(26);
                        this.showLevelLayer(startGold, 39);
                        this.activeFlags[2] = false;
                        this.levelSubState = 0;
                    } else if (this.menuChoices[2] == 1) {
                        Engine.instance.playSound(24);
                        this.showLevelLayer(fontSize, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.showLevelLayer(fontSize, 35);
                }
                break;
            case 9:
                messageText.setText(this.formatLabel(1, 285));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Engine.instance.playSound(26);
                        this.activeLayer = this.cursorY;
                        this.showLevelLayer(shopTier, 39);
                        this.activeFlags[2] = false;
                    } else if (this.menuChoices[2] == 1) {
                        Engine.instance.playSound(24);
                        this.showLevelLayer(fontSize, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.showLevelLayer(fontSize, 35);
                }
                break;
            case 10:
                titleText.setText(this.formatLabel(1, 321));
                messageText.setText(this.formatLabel(1, 287));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        pendingAction2 = 2;
                        this.hideLayer(10);
                        this.enterLayer(36);
                        this.gunButtons[88].setVisible(true);
                        this.gunButtons[89].setVisible(true);
                    } else if (this.menuChoices[2] == 1) {
                        applySelection();
                    }

                    this.hideLayer(35);
                    Engine.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(10);
                }
                break;
            case 11:
                titleText.setText(this.formatLabel(1, 42));
                messageText.setText(this.formatLabel(1, 24));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Engine.instance.quit();
                    } else if (this.menuChoices[2] == 1) {
                        Engine.instance.playSound(26);
                        this.hideLayer(35);
                        this.enterLayer(30);
                        this.activeFlags[2] = false;
                    }
                }

                if (Engine.isKeyPressed(256) || ((Movable) activeListener.getEntity(441)).confirmed()) {
                    Engine.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(30);
                }
            default:
        }
    }

    public final void updateNameEntry() {
        Block okButton = (Block) this.getEntity(435);
        Widget startPanel = (Block) getEntity(430);
        Block backButton = (Block) this.getEntity(431);
        Block promptText = (Block) this.getEntity(429);
        switch (this.currentLayer) {
            case 2:
                okButton.setVisible(false);
                startPanel.setVisible(false);
                backButton.setVisible(true);
                if (Engine.isKeyPressed(256) || backButton.confirmed()) {
                    Engine.instance.playSound(24);
                    this.hideLayer(36);
                    this.showLevelLayer(regenDelay, 35);
                }
                break;
            case 12:
                if (Engine.isKeyPressed(16) || ((Block) this.getEntity(435)).confirmed()) {
                    Engine.instance.showMessage(activeListener.formatLabel(0, 20), 0);
                    this.enterLayer(22);
                    isReady = true;
                    isScrolling = true;
                    isShaking = false;
                    Block readyIcon = (Block) this.getEntity(164);
                    // isReady was just set to true, so the icon is always hidden here.
                    readyIcon.setVisible(!isReady);
                    Engine.instance.saveSettings();
                    Engine.instance.setMode(-1);
                    Engine.instance.refreshMode();
                    Engine.instance.playSound(25);
                    this.hideLayer(36);
                    // -1 matches no case here, so the confirmation in case 12 cannot fire a second
                    // time.
                    this.currentLayer = -1;
                }
                break;
            default:
                // Any value other than -1 turns this panel into the purchase prompt.
                if (pendingAction2 != -1) {
                    okButton.setVisible(true);
                    startPanel.setVisible(true);
                    backButton.setVisible(false);
                    promptText.setText(this.formatLabel(1, 234));
                    if (Engine.isKeyPressed(16) || okButton.confirmed()) {
                        // animDelay is reset first and then used as the index, so entry 0 of both
                        // arrays is cleared.
                        this.animDelay = 0;
                        this.buyCounts[this.animDelay] = 0;
                        this.bottomCoords[this.animDelay] = 0;
                        Engine.instance.playSound(26);
                        this.hideLayer(36);
                        this.enterLayer(24);
                        // All three cached values go back to -1, the value they start with, before
                        // updateTab runs.
                        lastCoins = lastCost = lastGems = -1;
                        this.updateTab();
                        this.hideShopButtons(false);
                    }
                }
        }
    }

    private String[] labels2;

    public final void updateHelpPages() {
        if (this.helpRequested) {
            this.labels2[0] = this.formatLabel(16, 0) + "\n" + this.formatLabel(16, 1);
            this.labels2[1] = this.formatLabel(16, 2) + "\n" + this.formatLabel(16, 3);
            this.labels2[2] = this.formatLabel(16, 4) + "\n" + this.formatLabel(16, 5);
            this.labels2[3] = this.formatLabel(16, 6) + "\n" + this.formatLabel(16, 7);
            this.labels2[4] = this.formatLabel(16, 8) + "\n" + this.formatLabel(16, 9);
            this.labels2[5] = this.formatLabel(16, 10) + "\n" + this.formatLabel(16, 11);
            this.labels2[6] = this.formatLabel(16, 12) + "\n" + this.formatLabel(16, 13);
            this.labels2[7] = this.formatLabel(16, 14) + "\n" + this.formatLabel(16, 15);
            this.labels2[8] = this.formatLabel(16, 16) + "\n" + this.formatLabel(16, 17);
            this.labels2[9] = this.formatLabel(16, 18) + "\n" + this.formatLabel(16, 19);
            this.labels2[10] = this.formatLabel(16, 20) + "\n" + this.formatLabel(16, 21);
            this.labels2[11] = this.formatLabel(16, 22) + "\n" + this.formatLabel(16, 23);
            // The thirteenth page uses labels 26 and 27, not 24 and 25. The labels2 array must
            // hold at least 13 entries.
            this.labels2[12] = this.formatLabel(16, 26) + "\n" + this.formatLabel(16, 27);
            this.helpRequested = false;
            this.stepCn = 0;
        }

        if (isActiveSprite(469)) {
            --this.stepCn;
            Engine.instance.playSound(25);
        } else if (isActiveSprite(470)) {
            ++this.stepCn;
            Engine.instance.playSound(25);
        } else if (Engine.isKeyPressed(256) || isActiveSprite(486)) {
            Engine.instance.playSound(24);
            if (this.currentLayer == 3) {
                this.showLevelLayer(cooldown, 37);
            } else if (this.currentLayer == 6) {
                this.showLevelLayer(clickTarget, 37);
            }
        }

        // Wraps the page index into 0..12 in both directions: -1 becomes 12 and 13 becomes 0. This
        // only works because stepCn moves by at most one per call, so it never drops below -13.
        this.stepCn = (this.stepCn + 13) % 13;
        // The text is rewritten only when the page index differs from the last one shown, not on
        // every frame.
        if (this.stepCn != this.stepCo) {
            this.backButton2.setText(this.labels2[this.stepCn]);
            // stepCn + 1 is added as ints before the string joins it, so page index 0 shows
            // "1/13", not "01/13".
            this.cancelItem.setText(this.stepCn + 1 + "/" + 13);
            this.stepCo = this.stepCn;
        }
    }

    public final void updateScrollPosition() {
        if (this.initDone) {
            Block versionText = (Block) this.getEntity(444);
            this.leftBound = Engine.instance.getScreenHeight() / 2;
            this.finishCount = this.rowCount + versionText.getHeight();
            this.stepCt = 2048;
            String template = this.formatLabel(15, 0);
            String version = Engine.instance.getAppProperty("MIDlet-Version");
            // The template must contain "$0". If it does not, indexOf returns -1 and the substring
            // call throws.
            int placeholderIndex = template.indexOf("$0");
            String prefix = template.substring(0, placeholderIndex);
            String suffix = template.substring(placeholderIndex + 2);
            template = prefix + version + suffix;
            versionText.setText(template);
            versionText.setPosition(versionText.getX(), this.leftBound);
            // finishStep is the text height shifted left by 10, so 30 rows of text give 30720.
            // stepCt is measured on the same scale: 2048 is two units of 1024 per frame.
            this.finishStep = Engine.font.textHeight(template, versionText.getWidth()) << 10;
            this.initDone = false;
        }

        // Moving by stepCt every frame before the wrap checks means the text can overshoot a bound
        // by one step before it jumps.
        this.leftBound -= this.stepCt;
        Block scrollText = (Block) this.getEntity(444);
        scrollText.setPosition(scrollText.getX(), this.leftBound);
        // Once the bottom of the text has scrolled above rowCount, it restarts from finishCount.
        // The second check does the reverse when scrolling backwards, so the credits loop both
        // ways.
        if (this.leftBound + this.finishStep < this.rowCount) {
            this.leftBound = this.finishCount;
        }

        if (this.leftBound > this.finishCount) {
            this.leftBound = this.rowCount - this.finishStep;
        }

        // Key 1 or holding entity 162 is checked first, so it wins over key 2 and reverses the
        // scroll at five times the normal speed. Key 2 or entity 471 scrolls forward at five times
        // normal speed. With no input the speed returns to 2048.
        if (!Engine.isKeyDown(1) && !((Movable) activeListener.getEntity(162)).isHeld()) {
            if (!Engine.isKeyDown(2) && !((Movable) activeListener.getEntity(471)).isHeld()) {
                this.stepCt = 2048;
            } else {
                this.stepCt = 10240;
            }
        } else {
            this.stepCt = -10240;
        }

    }

    public final void refreshLevelStatus() {
        int unlockedCount = 0;

        for (int i = 0; i < itemTable.length; ++i) {
            // An entry is promoted once its required level is at most levelIndex + 1, so with
            // levelIndex 2 the entries needing levels 1 to 3 qualify. Kind 1 becomes 4, kind 2
            // becomes 5, and every other purchased kind becomes 3.
            if (isPurchasedKind(itemTable[i][10]) && itemTable[i][4] <= Battle.levelIndex + 1) {
                short newState;
                switch (itemTable[i][10]) {
                    case 1:
                        newState = 4;
                        break;
                    case 2:
                        newState = 5;
                        break;
                    default:
                        newState = 3;
                }

                itemTable[i][10] = (short) newState;
                ++unlockedCount;
            }
        }

        // Unit rows use column 5 for the kind and column 3 for the level, unlike the item rows.
        // Both tables add to one shared count.
        for (int i = 0; i < unitTable.length; ++i) {
            if (isPurchasedKind(unitTable[i][5]) && unitTable[i][3] <= Battle.levelIndex + 1) {
                short newState;
                switch (unitTable[i][5]) {
                    case 1:
                        newState = 4;
                        break;
                    case 2:
                        newState = 5;
                        break;
                    default:
                        newState = 3;
                }

                unitTable[i][5] = newState;
                ++unlockedCount;
            }
        }

        // Label 278 is shown for several unlocks and 277 for exactly one. With no unlocks, no
        // notice is shown and swim() runs instead.
        if (unlockedCount > 0) {
            Movable notice = (Movable) this.getEntity(433);
            if (unlockedCount > 1) {
                notice.setText(this.formatLabel(1, 278));
            } else if (unlockedCount == 1) {
                notice.setText(this.formatLabel(1, 277));
            }

            Engine.instance.showNotice();
        } else {
            this.swim();
        }
    }

    public final boolean isHelpOpen() {
        return this.helpRequested;
    }

    public final boolean isFlagSet(int index) {
        // Returns false while either flag array is still null. Once both arrays exist, index must
        // be within their bounds.
        return this.enabledFlags != null && this.availableFlags != null ? (this.enabledFlags[index] && this.availableFlags[index] ? true : false) : false;
    }

    public final void confirmExit() {
        if (hasSoundBar) {
            this.hideLayer(38);
            this.enterLayer(36);
            this.hideLayer(21);
            Block promptText = (Block) this.getEntity(429);
            promptText.setText(this.formatLabel(1, 317));
            Block backButton = (Block) this.getEntity(431);
            backButton.setVisible(false);
            Block startPanel = (Block) this.getEntity(430);
            startPanel.setVisible(true);
            // Puts updateNameEntry into its case 12 confirm state, with the back button hidden and
            // pendingAction2 cleared.
            this.currentLayer = 12;
            pendingAction2 = -1;
        } else {
            this.showLevelLayer(lastState, 2);
        }
        helpOpened = false;
    }

    public final void checkPausedState() {
        // flagR records that the game could not continue yet.
        if (Engine.instance.canContinue()) {
            this.hideLayer(22);
            this.enterLayer(2);
            flagR = false;
            isScrolling = false;
        } else {
            flagR = true;
        }

    }

    public final void requestSwitch() {
        // isAnimated pairs requestSwitch with toggleSound. A second call of the same method does
        // nothing until the other one has run.
        if (this.isAnimated) return;
        this.isAnimated = true;
        this.showLevelLayer(expGain, 4);
        Battle.animator.setVisible(true);
        Battle.blockH.setVisible(true);
    }

    public final void toggleSound() {
        if (!this.isAnimated) return;
        this.showLevelLayer(levelCap, 4);
        this.isAnimated = false;
        Battle.animator.setVisible(false);
        Battle.blockH.setVisible(false);
        // -1 means no difficulty entry is selected, so updateDifficultySelection then shows every
        // cursor with its alternate frame.
        lastIndex2 = -1;
    }

    public final void updateLabels(int progress, boolean done) {
        this.setLoadingProgress(progress, done);
        Movable tipTitle = (Movable) this.getEntity(466);
        Movable tipText = (Movable) this.getEntity(465);
        if (tipTitle != null && tipText != null) {
            // tipIndex is always even, so the title and the text come from one adjacent label pair
            // in group 16.
            int tipIndex = Engine.random.nextInt(0, 10) * 2;
            String title = this.formatLabel(16, tipIndex);
            String text = this.formatLabel(16, tipIndex + 1);
            tipTitle.setText(title);
            tipText.setText(text);
        }
    }

    public final void updateSlotSelection() {
        if (this.leftGuns == null) return;
        for (int slot = 0; slot < 6; ++slot) {
            if (this.downItems[slot].confirmed()) {
                Engine.instance.playSound(26);
                this.pendingAction = slot;
                // Same spacing rule as the difficulty cursors: slot times columnOffset plus
                // anchorX.
                this.downItem.setPosition(this.columnOffset * slot + this.anchorX, this.downItem.getY());
                GameState.currentMode.attackParams[12] = slot;
                this.angleGauge.setFrame(this.gunLevels[slot], false, Engine.spriteSheet);
                this.leftGuns[slot].setFrame(this.gunLevels[slot], false, Engine.spriteSheet);
                // The mode is repositioned, and settings saved, only while it is standing still.
                // While it moves, only the selection visuals change.
                if (!GameState.currentMode.isMoving()) {
                    // route holds x,y pairs per slot, so slot 2 reads route[4] and route[5].
                    int targetX = GameState.currentMode.route[slot << 1];
                    int targetY = GameState.currentMode.route[(slot << 1) + 1];
                    GameState.currentMode.setPosition(targetX, targetY);
                    // Stays -1 when the target matches none of the 18 cell coordinates. cellCoords
                    // uses the same x,y pair layout as route.
                    Battle.currentIndex = -1;

                    for (int cell = 0; cell < 18; ++cell) {
                        if (targetX == Battle.cellCoords[cell << 1] && targetY == Battle.cellCoords[(cell << 1) + 1]) {
                            Battle.currentIndex = cell;
                            break;
                        }
                    }

                    Engine.instance.saveSettings();
                }
            } else if (this.pendingAction != slot) {
                this.leftGuns[slot].setFrame(this.gunLevels[slot] + 1, false, Engine.spriteSheet);
            }
        }

    }

    public final void updateDifficultySelection() {
        if (this.leftCursors == null) return;
        for (int index = 0; index < 5; ++index) {
            if (this.rightCursors[index].confirmed()) {
                Engine.instance.playSound(26);
                lastIndex2 = index;
                // Entries sit anchorY apart starting at baseX, so with anchorY 20 and baseX 5,
                // entry 3 is at x 65.
                this.cursorBar.setPosition(this.anchorY * index + this.baseX, this.cursorBar.getY());
                this.cursorOn.setVisible(true);
                this.cursorOn.setFrame(this.cursorCodes[index], false, Engine.spriteSheet);
                this.leftCursors[index].setFrame(this.cursorCodes[index], false, Engine.spriteSheet);
                Battle.blockH.setVisible(true);
                Battle.blockH.setText("" + this.cursorValues[index]);
                Battle.animator.setVisible(true);
                // Maps the cursor code into the animator's frames, so code 44 gives frame 15.
                // frameEnd limits the animation to two frames.
                Battle.animator.setFrame(this.cursorCodes[index] - 42 + 13, false, Engine.spriteSheet);
                Battle.animator.frameStart = this.cursorCodes[index] - 42 + 13;
                Battle.animator.frameEnd = Battle.animator.frameStart + 1;
                Battle.cellCountB = lastIndex2;
            } else if (lastIndex2 != index) {
                this.leftCursors[index].setFrame(this.cursorCodes[index] + 1, false, Engine.spriteSheet);
            }
        }

    }

    public final void resetGuns() {
        this.showLevelLayer(401, 39);
        this.enterLayer(39);
        this.hideLayer(40);
    }

    public final void clearNode(int index) {
        // Negative indices are ignored. An index of 600 or more is outside nodeStore and throws.
        if (index >= 0) {
            nodeStore[index] = null;
        }
    }

    private void initButtonGroups() {
        for (int group = 0; group < keyTables.length; ++group) {
            // ids[0] is read before the loop, so every group in keyTables must hold at least one
            // id.
            int[] ids = keyTables[group];
            this.getEntity(ids[0]);
            for (int i = 0; i < ids.length; ++i) {
                ((Block) this.getEntity(ids[i])).reset();
            }
        }

        ((Block) this.getEntity(591)).reset();
    }

    public final Movable getCurrentScreen() {
        return this.rootNode;
    }

    public final Movable getPreviousScreen() {
        return null;
    }

    public final Movable getScreenAt(int row, int column) {
        return (Movable) this.findScreen(row, column);
    }

    public final Movable getItemAt(int index) {
        return (Movable) this.findItem(index);
    }
}
