public final class Application extends World implements GameLogic {
    public static int cursorX;
    public static int frameCount;
    public static int frameCount2;
    public static int cursorX2;
    private String[][] labels;
    private byte[][] commandBytes;
    public static GameLogic activeListener;
    private byte[][] backgroundData;
    public static boolean muted;
    public static boolean enabled;
    private int buttonCount;
    private Block[] auxItems;
    static boolean isLoaded = false;
    private int columnOffset;
    private int anchorX;
    private Block[] iconItems;
    private Block[] captionItems;
    private Block menuCloseButton;
    private Block confirmButton;
    private Block backButton2;
    private Block cancelItem;
    private Block speedBoost;
    private int lastFrame;
    private static int resultLayerId;
    private static int overlayLayerId;
    private static int hudLayerId;
    private static int togglePanelId;
    private static int jumpForce;
    private static int scrollLimit;
    private static int[] inGameLinkIds = new int[8];
    private byte flagByte;
    private static int pauseTicks;
    private static int currentStep = -1;
    private static int rewardProgress;
    private static int rewardGold;
    static int bestScore;
    private static Block[] handleItems = new Block[9];
    static int lastChoice = -1;
    private static int lastIndexB = -1;
    private static int maxScore = Integer.MAX_VALUE;
    private static int modeTimer;
    private static int maxIndex = Integer.MAX_VALUE;
    static boolean busy;
    private static Block[] menuItems = new Block[19];
    private static int highlightIndex = -1;
    private boolean dirty;
    private static Block[] menuNodes = new Block[2];
    private static int lastIndexD = -1;
    private static int scrollOrigin;
    private static int cooldown;
    private static int clickTarget;
    private static int[][] keyCodes = {{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    private int animFrame;
    public static int pendingAction2;
    private int animDelay;
    private int animDuration;
    private static int tabCount = 4;
    private static boolean backPressed = false;
    private static boolean menuLocked = false;
    private int[] buyCounts;
    private boolean carryOver;
    private boolean jumpPending;
    private int cursorY;
    private int column;
    private int columnOffset2;
    private int stepBx;
    private int stepBy;
    public static boolean isPlaying;
    private int stepListIdx;
    private int columnAccum;
    private int activeAnim;
    private boolean togglePanelEnabled;
    private Block[] gunButtons;
    private int cursorPos;
    private int currentLayer;
    private Block[] leftGuns;
    private Block[] downItems;
    private Block angleGauge;
    private Block downItem;
    private int[] gunLevels;
    private int pendingAction;

    private void showLevelLayer(int id, int slot) {
        Movable movable;
        if (slot < 0) {
            movable = (Movable) findEntity(id, 999);
        } else {
            handleScreenAction(slot);
            movable = (Movable) findEntityInLayer(id, slot, 999);
        }
        if (movable != null) {
            movable.activate();
        }
    }

    private void hideLayer(int id) {
        setLayerVisible(id, false);
        setLayerEnabled(id, false);
        setLayerVisible(id, false);
        setLayerEnabled(id, false);
    }

    private void enterLayer(int id) {
        // While a reward popup has set pendingAction2, layer 36 is replaced by layer 24, except
        // when coming from layers 2 or 12. Entering 24 then sets backPressed.
        if (id == 36 && pendingAction2 != -1 && currentLayer != 2 && currentLayer != 12) {
            id = 24;
        }
        handleScreenAction(id);
        drawActiveLayer(id);
        System.out.println("-----active layer----");
        if (id == 40) {
            leftGuns = new Block[6];
            downItems = new Block[6];
            gunLevels = new int[6];
            angleGauge = (Block) getEntity(479);
            downItem = (Block) getEntity(496);
            int index = 0;
            for (int i = 0; i < 6; i++) {
                leftGuns[i] = (Block) getEntity(i + 490);
                leftGuns[i].setVisible(false);
                downItems[i] = (Block) getEntity(i + 480);
                downItems[i].setVisible(false);
                if (i < Battle.gunCount) {
                    index = GameData.currentMode.gunList[(i << 1) + 0];
                    int level = GameData.currentMode.gunList[(i << 1) + 1];
                    System.out.println("GUN " + index + " level " + level + "\t" + (index * 3 + (level << 1) + 3));
                    leftGuns[i].setVisible(true);
                    downItems[i].setVisible(true);
                    // Animation id for a gun slot is index * 6 + level * 2 + 3, so gun 2 at level
                    // 1 uses animation 17.
                    gunLevels[i] = index * 6 + (level << 1) + 3;
                }
            }
            // Slot spacing is taken from the first two markers, so this layer needs at least two
            // of them. With x values 20 and 60 the step is 40, and slot 2 sits at 100.
            anchorX = downItems[0].getX();
            columnOffset = downItems[1].getX() - anchorX;
            // remember which slot holds the currently equipped gun
            for (index = 0; index < Battle.gunCount; index++) {
                if (GameData.currentMode.gunList[(index << 1) + 0] == GameData.currentMode.slotState[0] && GameData.currentMode.gunList[(index << 1) + 1] == GameData.currentMode.slotState[1]) {
                    GameData.currentMode.slotState[12] = index;
                }
            }
            // If no slot matched, the stored value from earlier is kept. It must stay within 0..5,
            // because it indexes the six-entry arrays below.
            pendingAction = GameData.currentMode.slotState[12];
            downItem.setPosition(anchorX + columnOffset * pendingAction, downItem.getY());
            angleGauge.setAnimation(gunLevels[pendingAction], false, Core.animations);
            leftGuns[pendingAction].setAnimation(gunLevels[pendingAction], false, Core.animations);
            layoutCursors();
            isLoaded = true;
            return;
        }
        if (id == 24) {
            backPressed = true;
        }
    }

    public final void handleCommand(int action) {
        switch (action) {
            case 501:
                setActive(true);
                setDrawEnabled(true);
                Core.manager.setPage(0);
                // The command block is parsed before the background block runs. Any level layer
                // queued in lastFrame is shown only after both.
                parseCommandBlock(commandBytes, 0, 0);
                runCommandBlock(backgroundData, 0, 0);
                flushPendingLayer();
                setLayerVisible(0, true);
                setLayerEnabled(0, true);
                return;
            case 503:
                return;
            case 504:
                // Dropping both byte tables means readBytes and writeBytes rebuild them as empty
                // 41-slot arrays on the next load.
                Core.manager.unload();
                commandBytes = null;
                backgroundData = null;
                isLoaded = false;
                return;
            case 506: {
                // flagByte records which layers this case hid, so that case 507 can restore the
                // same set.
                Effects.reset();
                boolean layer4Shown = superLayerShown(4);
                boolean layer17Shown = superLayerShown(17);
                boolean layer19Shown = superLayerShown(19);
                boolean layer18Shown = superLayerShown(18);
                boolean layer16Shown = superLayerShown(16);
                boolean layer21Shown = superLayerShown(21);
                if (!layer17Shown) {
                    if (layer19Shown) {
                        hideLayer(19);
                        flagByte = 2;
                        // Leaves the switch with flagByte 2. Case 507 then brings back layers 19
                        // and 21.
                        break;
                    }
                    if (!layer18Shown && (layer4Shown || layer16Shown || layer21Shown)) {
                        hideLayer(4);
                        hideLayer(21);
                        flagByte = 0;
                        Core.manager.setSelection(-1);
                        Core.manager.suspend();
                        Core.manager.getController().onLeaveMain();
                        if (togglePanelEnabled) {
                            ((Movable) findEntity(togglePanelId, 999)).hide();
                            ((Sprite) getEntity(434)).setEnabled(false);
                            ((Sprite) getEntity(432)).setEnabled(false);
                        }
                    }
                }
                return;
            }
            case 507:
                switch (flagByte) {
                    case 0:
                        enterLayer(4);
                        enterLayer(21);
                        Core.manager.resume();
                        Core.manager.getController().onEnterMain();
                        // Restoring the main view also resumes the game through case 513.
                        handleCommand(513);
                        handleScreenAction(4);
                        handleScreenAction(11);
                        handleScreenAction(16);
                        handleScreenAction(9);
                        handleScreenAction(7);
                        handleScreenAction(14);
                        handleScreenAction(3);
                        if (togglePanelEnabled) {
                            ((Movable) findEntity(togglePanelId, 999)).show();
                            ((Sprite) getEntity(434)).setEnabled(true);
                            ((Sprite) getEntity(432)).setEnabled(true);
                        }
                        break;
                    case 1:
                        enterLayer(17);
                        break;
                    case 2:
                        enterLayer(19);
                        enterLayer(21);
                        break;
                    case 3:
                        enterLayer(18);
                        break;
                    case 4:
                        enterLayer(16);
                        Core.manager.resume();
                        break;
                    default:
                        break;
                }
                // -1 marks that nothing is waiting to be restored, so a second 507 does nothing
                // until 506 runs again.
                flagByte = -1;
                return;
            case 508:
                Core.manager.getController().onReset();
                dirty = false;
                Core.manager.resetInput();
                // Called after the controller reset and input reset, so no gameplay layer stays
                // visible or enabled.
                hideLayer(4);
                hideLayer(20);
                hideLayer(39);
                hideLayer(9);
                hideLayer(16);
                hideLayer(18);
                hideLayer(11);
                hideLayer(17);
                hideLayer(19);
                hideLayer(3);
                hideLayer(14);
                hideLayer(7);
                hideLayer(15);
                return;
            case 509:
                Core.manager.getController().onDismiss();
                pendingAction2 = -1;
                return;
            case 510:
                Core.manager.getController().onBack();
                return;
            case 511: {
                Movable console;
                // The console flag only toggles when entity 92 exists, so the flag and its label
                // never disagree.
                if ((console = getEntity(92)) != null) {
                    Core.consoleOn = !Core.consoleOn;
                    String text = "console:" + (Core.consoleOn ? "on" : "off");
                    ((Block) console).setText(text);
                }
                return;
            }
            case 512:
                Core.manager.pauseGame();
                return;
            case 513:
                Core.manager.resumeGame();
                break;
            case 610:
                // Running audio is stopped before the flags change, and the new setting is saved
                // immediately.
                Core.manager.stopSounds();
                Core.manager.stopMusic();
                Core.manager.setSoundEnabled(true);
                Core.manager.setMusicEnabled(true);
                Core.manager.playSound(0, false, true);
                Core.manager.saveSettings();
                return;
            case 611:
                Core.manager.stopSounds();
                Core.manager.stopMusic();
                Core.manager.setSoundEnabled(false);
                Core.manager.setMusicEnabled(false);
                Core.manager.saveSettings();
                return;
            default:
                break;
        }
    }

    public final void resetState() {
        setLayerFocused(7, false);
        currentStep = -1;
        lastIndexB = -1;
        lastIndexD = -1;
        // Integer.MAX_VALUE means no marker position has been captured yet. showPopup records the
        // first one it sees.
        maxIndex = Integer.MAX_VALUE;
        bestScore = 0;
        highlightIndex = -1;
        busy = false;
        animFrame = 0;
        animDelay = 0;
        animDuration = 0;
        // Only the first tabCount (4) entries are cleared, so buyCounts needs at least that many.
        for (int idx = 0; idx < tabCount; idx++) {
            buyCounts[idx] = 0;
        }
        stepListIdx = 0;
        columnAccum = 0;
        activeAnim = 0;
        cursorPos = 0;
    }

    private void flushPendingLayer() {
        // -1 means no level layer is pending. Clearing it after use makes the pending layer show
        // only once.
        if (lastFrame >= 0) {
            showLevelLayer(lastFrame, -1);
            lastFrame = -1;
        }
    }

    public final void refreshAllLayers() {
        int layer = 0;
        while (true) {
            // Layer ids run 0..40, the same 41 slots used by the command and background tables.
            if (layer >= 41) {
                return;
            }
            int layerId = layer;
            // walk the sprites linked into this layer
            for (Sprite sprite = getFirstSprite(layerId); sprite != null; sprite = sprite.layerLinks == null ? sprite.next : sprite.layerLinks[(sprite.layerSlots[layerId] << 1) + 1]) {
                if (sprite.type == 999) {
                    ((Movable) sprite).show();
                }
            }
            layer++;
        }
    }

    public final String formatLabel(int group, int index) {
        // Negative codes, a missing group or an index past the end of the group give null, so
        // callers can skip the label.
        if (group < 0 || index < 0) {
            return null;
        }
        if (labels[group] == null || index >= labels[group].length) {
            return null;
        }
        return labels[group][index];
    }

    public final void readBytes(byte[] data, int index) {
        if (commandBytes == null) {
            commandBytes = new byte[41][];
        }
        commandBytes[index] = data;
    }

    public final void writeBytes(byte[] data, int index) {
        if (backgroundData == null) {
            backgroundData = new byte[41][];
        }
        backgroundData[index] = data;
    }

    // kind 0 opens the result panel on layer 9, kind 1 the reward panel on layer 17;
    // label codes are (group + 1) * 1000 + index
    public final void showPopup(int kind, int titleCode, int messageCode, int actionArg) {
        // pauseTicks is passed on to the screen as command 601 when this popup closes.
        pauseTicks = actionArg;
        // currentStep -1 means no popup is open. Any open popup is closed first, so its layer is
        // hidden and its rewards are handled.
        if (currentStep != -1) {
            lastIndexB = -1;
            closePopup();
        }
        // A non-negative lastIndexD means the bonus panel on layer 14 is still up, so the panels
        // are reset first.
        if (lastIndexD != -1) {
            lastIndexD = -1;
            resetPanels();
        }
        if (kind == 0) {
            currentStep = 9;
            lastIndexB = 8;
            Movable mission = GameData.currentMode.getCurrentMission();
            // Rewards are computed here, and the kind 1 popup shows whatever the latest kind 0
            // call stored. Gold and progress are only credited in closePopup.
            mission.computeRewards();
            rewardProgress = mission.getProgressReward();
            rewardGold = mission.getGoldReward();

            String label1 = null;
            String label2 = null;
            if (titleCode > 0) {
                // A code of 2015 gives group 1 and index 15. Codes of 0 or below leave the label
                // unset.
                label1 = formatLabel(titleCode / 1000 - 1, titleCode % 1000);
            }
            if (messageCode > 0) {
                int group = messageCode / 1000 - 1;
                int id;
                lastChoice = id = messageCode % 1000;
                label2 = formatLabel(group, id);
            }
            for (Sprite sprite = getFirstSprite(9); sprite != null; sprite = sprite.layerLinks == null ? sprite.next : sprite.layerLinks[(sprite.layerSlots[9] << 1) + 1]) {
                int info = -1;
                short type;
                // Only sprite types 300 to 302 carry a tag. Every other type gets -1 and is
                // skipped by the switch.
                if ((type = sprite.type) == 300 || type == 301 || type == 302) {
                    info = ((Block) sprite).getTag();
                }
                if (type == 302) {
                    if (info == 11 && label1 != null) {
                        ((Block) sprite).setText(label1);
                    }
                    if (info == 12 && label2 != null) {
                        ((Block) sprite).setText(label2);
                    }
                }
                switch (info) {
                    case 12:
                        handleItems[2] = (Block) sprite;
                        maxScore = ((Block) sprite).getNumber();
                        break;
                    case 50:
                        handleItems[0] = (Block) sprite;
                        break;
                    case 52:
                        handleItems[1] = (Block) sprite;
                        break;
                    case 90:
                        handleItems[3] = (Block) sprite;
                        // The marker's x is taken only once, at the first result popup after
                        // resetState.
                        if (maxIndex == Integer.MAX_VALUE) {
                            maxIndex = handleItems[3].getX();
                        }
                        break;
                    case 91:
                        handleItems[4] = (Block) sprite;
                        break;
                    default:
                        break;
                }
            }
            showLevelLayer(resultLayerId, 9);
            resetLevel();
            return;
        }
        if (kind == 1) {
            Core.manager.beginPopup();
            // The game stays paused and layer 4 stays hidden until closePopup calls endPopup and
            // resumeGame.
            Core.manager.pauseGame();
            hideLayer(4);
            handleScreenAction(17);
            currentStep = 17;
            lastIndexB = -1;

            for (Sprite sprite = getFirstSprite(17); sprite != null; sprite = sprite.layerLinks == null ? sprite.next : sprite.layerLinks[(sprite.layerSlots[17] << 1) + 1]) {
                int info = -1;
                short type;
                if ((type = sprite.type) == 300 || type == 301 || type == 302) {
                    info = ((Block) sprite).getTag();
                }
                switch (info) {
                    case 95:
                        handleItems[7] = (Block) sprite;
                        ((Block) sprite).setText("+" + rewardGold);
                        break;
                    case 96:
                        handleItems[8] = (Block) sprite;
                        ((Block) sprite).setText("+" + rewardProgress);
                        break;
                    case 217:
                        ((Block) sprite).setState(1, 2);
                        ((Block) sprite).setAnimation(174, true, Core.animations);
                        break;
                    case 218:
                        ((Block) sprite).setState(1, 0);
                        ((Block) sprite).setAnimation(0, true, Core.animations);
                        break;
                    default:
                        break;
                }
            }
            showLevelLayer(overlayLayerId, 17);
            // pendingAction2 stays 4 while this popup is open, which makes enterLayer send layer
            // 36 to 24.
            pendingAction2 = 4;
            hideLayer(21);
            Core.manager.playSound(7, false, true);
        }
    }

    public final void closePopup() {
        if (currentStep != -1) {
            hideLayer(currentStep);
        }
        if (currentStep == 9) {
            // Closing the result panel marks the state dirty and returns to layer 3.
            dirty = true;
            enterLayer(3);
        } else if (currentStep == 17) {
            bestScore = Core.lastScore;
            // The bonus panel on layer 14 appears only when the session holds bonuses. lastIndexD
            // 0 makes the next showPopup reset it.
            if (GameData.session.getBonusCount() > 0) {
                for (Sprite sprite = getFirstSprite(14); sprite != null; sprite = sprite.layerLinks == null ? sprite.next : sprite.layerLinks[(sprite.layerSlots[14] << 1) + 1]) {
                    int info = -1;
                    short type;
                    if ((type = sprite.type) == 300 || type == 301 || type == 302) {
                        info = ((Block) sprite).getTag();
                    }
                    switch (info) {
                        case 12:
                            menuNodes[1] = (Block) sprite;
                            menuNodes[1].setMode(1);
                            break;
                        case 52:
                            menuNodes[0] = (Block) sprite;
                            menuNodes[0].setVisible(false);
                            break;
                        default:
                            break;
                    }
                }
                resetLevel();
                showLevelLayer(hudLayerId, 14);
                lastIndexD = 0;
                resetLevel();
            }
            Battle mode = GameData.currentMode;
            // Gold and progress from the matching result popup are credited only when the reward
            // popup closes.
            Battle.addGold(rewardGold);
            mode.addProgress(rewardProgress, true);

            // endPopup comes before resumeGame, so the game restarts only after the popup state is
            // released.
            Core.manager.endPopup();
            Core.manager.resumeGame();
            enterLayer(4);
            pendingAction2 = -1;
        }
        currentStep = -1;
        // Command 601 is sent on every call, even when no popup was open.
        Core.manager.getController().getCurrentScreen().onActionCommand(601, pauseTicks);
    }
}
