public final class Application extends World implements GameLogic {
    public static int cursorX;
    public static int highlightIndex;
    public static int fadeLevel;
    public static int frameCount;
    public static int frameCount2;
    private static int activeCount;
    public static int cursorX2;
    private String[][] labels;
    public static GameLogic activeListener;
    private byte[][] backgroundData;
    private Block[] auxItems;
    private int anchorX;
    private int anchorY;
    public static boolean[] enabledFlags = { false, true, true, true, true };
    public static boolean[][] enabledCells = { { false, true, true }, { true, true, true }, { true, true, true }, { true, true, true }, { true, true, true } };
    private Block[] rowItems;
    private Block anchorX2;
    private Block confirmButton;
    private Block backButton2;
    private static int mapRows;
    private static int lastIndex;
    private static int overlayLayerId;
    private static int fallbackState;
    private static int gravity;
    private static int exitPhase;
    private static int damageMin;
    private static int cooldown;
    private static int clickTarget;
    private static int idleState;
    private static int alternateState;
    private static int currentStep;

    static {
        currentStep = -1;
    }
    private static int levelNumber;
    private static int[] itemIndexes;

    static {
        itemIndexes = new int[10];
    }
    private static int lastIndexB;

    static {
        lastIndexB = -1;
    }
    private static int sequenceTimer;
    private static int retryCount;
    private byte flagByte;
    private static Block[] gunList;

    static {
        gunList = new Block[9];
    }
    private static int maxScore;

    static {
        maxScore = Integer.MAX_VALUE;
    }
    private static int baseY2;
    private static int stepAn;
    private static int segmentCount;
    private static int bonusScore;
    private static int endPos;
    private static int loadTotal;
    private static int stepAs;
    private static int stepAt;
    private static int maxIndex;

    static {
        maxIndex = Integer.MAX_VALUE;
    }
    static boolean busy2;
    private boolean hasChoice;
    private static Block[] menuItems;

    static {
        menuItems = new Block[19];
    }
    private boolean finished;
    private static int animPhase;

    static {
        animPhase = -1;
    }
    private static int animCount;
    private static int lastIndexD;

    static {
        lastIndexD = -1;
    }
    private static int[][] keyCodes;

    static {
        keyCodes = new int[][] { { 57, 58, 59, 60, 55 }, { 61, 62, 63, 64, 56 } };
    }
    private static Movable[] nodeStore;

    static {
        nodeStore = new Movable[600];
    }
    private Movable currentNode;
    public static int pendingAction2;
    private boolean dirty3;
    private boolean isSelecting;
    private int chosenOption;
    private boolean choiceMade;
    private boolean flagC;
    private int activeLayer;
    private int cursorY;
    public static int isBlocked;
    public static boolean debugMode;
    public static boolean isPlaying;
    private static boolean helpOpened;
    private int levelSubState;
    private boolean isChecked;
    private int column;
    private int cursorPos;
    private boolean exitFlag;
    private Block[] actionButtons;
    private boolean initDone;
    private int leftBound;
    private int finishStep;
    private int rowCount;

    // Advances the animated sequence by one frame; lastIndexB holds the current step.
    public final void updateSequence() {
        int stopped;
        // Step 17 freezes the sequence entirely, and no timer advances while it holds.
        if ((stopped = currentStep == 17 ? 1 : 0) != 0) {
            return;
        }
        boolean panelReady;
        // Nothing moves until the panel for mapRows on layer 9 is ready, so timers do not run down
        // before then.
        if (!(panelReady = this.isPanelReady(mapRows, 9))) {
            return;
        }
        int width = GameCore.engine.getScreenWidth();
        // lastIndexB runs 0, 1, 2, 3, 4. Multi-line text then goes through 5 and 6; single-line
        // text goes straight to 7. It ends at -1. Steps 8 and 9 are a separate shrink-and-fade
        // path. Any other value, including -1, does nothing. The timer values are in the same
        // units as GameCore.frameDelta.
        switch (lastIndexB) {
        case 0:
            int pos;
            if ((pos = gunList[0].getX()) < 0) {
                int newPos;
                // gunList[0] slides in from the left and is clamped so it never passes 0. The 166
                // pause starts only when it lands there.
                if ((newPos = pos + GameCore.scaleTable.scale(highlightIndex)) > 0) {
                    newPos = 0;
                    sequenceTimer = 166;
                }
                gunList[0].setPosition(newPos, gunList[0].getY());
                return;
            }
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                lastIndexB = 1;
                stepAs = 0;
                stepAt = 0;
                loadTotal = 200;
                gunList[4].setVisible(true);
                return;
            }
            break;

        case 1:
            if (stepAs == 0) {
                // loadTotal drops from 200 to 100 in steps of 20 (five frames). It then bounces
                // 100, 130, 100, 130, 100 in steps of 10. stepAt counts each turn, and the bounce
                // ends on the fourth turn, back at 100.
                if ((loadTotal -= 20) <= 100) {
                    loadTotal = 100;
                    stepAs++;
                }
            } else if (stepAs == 1) {
                if (stepAt % 2 == 0) {
                    if ((loadTotal += 10) >= 130) {
                        loadTotal = 130;
                        stepAt++;
                    }
                } else if ((loadTotal -= 10) <= 100) {
                    loadTotal = 100;
                    stepAt++;
                }
                if (stepAt >= 3 && loadTotal == 100) {
                    stepAs++;
                }
            } else {
                lastIndexB = 2;
            }
            int loadTotal1;
            // loadTotal is shifted by 10 bits like the positions here, so 100 becomes 102400.
            gunList[4].setScale((loadTotal1 = loadTotal) << 10);
            return;

        case 2:
            int pos2;
            // gunList[1] slides in from the right to 0, while gunList[3] moves left by the same
            // step and never goes below maxIndex.
            if ((pos2 = gunList[1].getX()) > 0) {
                int newPos;
                if ((newPos = pos2 - GameCore.scaleTable.scale(highlightIndex)) < 0) {
                    newPos = 0;
                    sequenceTimer = 0;
                }
                gunList[1].setPosition(newPos, gunList[1].getY());
                int pos3;
                int newPos3;
                if ((newPos3 = (pos3 = gunList[3].getX()) - GameCore.scaleTable.scale(highlightIndex)) < maxIndex) {
                    newPos3 = maxIndex;
                }
                gunList[3].setPosition(newPos3, gunList[3].getY());
                return;
            }
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                lastIndexB = 3;
                baseY2 = gunList[2].getY();
                int tile;
                int newPos4;
                // gunList[2] starts one centring margin short of the right edge, so case 3 can
                // slide it left. With width 245760 (240 << 10) and a text 100 wide, the margin is
                // (245760 - 102400) / 2 = 71680 and the start X is 174080. Text wider than the
                // screen gives no positive margin, so it keeps its current X.
                if ((newPos4 = (width - ((tile = GameCore.tileLookup.textWidth(gunList[2].font, gunList[2].text, 0)) << 10)) / 2) > 0) {
                    gunList[2].setPosition(width - newPos4, baseY2);
                }
                return;
            }
            break;

        case 3:
            int pos4;
            if ((pos4 = gunList[2].getX()) > maxScore) {
                int newPos2;
                if ((newPos2 = pos4 - GameCore.scaleTable.scale(highlightIndex)) < maxScore) {
                    newPos2 = maxScore;
                    // Text of more than one line gets a 500 pause and then the scroll in case 5. A
                    // single line waits 2000 and then leaves.
                    if ((segmentCount = GameCore.tileLookup.lineCount(gunList[2].font, gunList[2].text)) > 1) {
                        int tile2;
                        // stepAn is the height of the first line, in the same shifted units.
                        // bonusScore and endPos are the top and bottom of the text block and act
                        // as the scroll bounds.
                        stepAn = (tile2 = GameCore.tileLookup.lineHeight(gunList[2].font, gunList[2].getFirstLine())) << 10;
                        endPos = (bonusScore = gunList[2].getOriginY()) + gunList[2].getHeight();
                        retryCount = 0;
                        sequenceTimer = 500;
                    } else {
                        sequenceTimer = 2000;
                    }
                    lastIndexB = 4;
                }
                gunList[2].setPosition(newPos2, baseY2);
                return;
            }
            break;

        case 4:
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                if (segmentCount > 1) {
                    lastIndexB = 5;
                    return;
                }
                sequenceTimer = 0;
                lastIndexB = 7;
                return;
            }
            break;

        case 5:
            int pos5;
            int newPos5;
            // The text scrolls upward. Once it is a full line above its origin it wraps to endPos,
            // and retryCount records the wrap.
            if ((newPos5 = (pos5 = gunList[2].getY()) - GameCore.scaleTable.scale(frameCount)) < bonusScore - stepAn) {
                newPos5 = endPos;
                retryCount++;
            }
            // The stop point applies only before the first wrap. With stepAn 12288 and three
            // lines, step is 4096 and the text halts at bonusScore - 8192. After a wrap this case
            // keeps scrolling and never moves to step 6 by itself.
            if (retryCount == 0) {
                int step = stepAn / segmentCount;
                int baseOffset = (segmentCount - 1) * step;
                if (newPos5 < bonusScore - baseOffset) {
                    newPos5 = bonusScore - baseOffset;
                    lastIndexB = 6;
                    sequenceTimer = 500;
                }
            }
            gunList[2].setPosition(gunList[2].getX(), newPos5);
            return;

        case 6:
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                lastIndexB = 7;
            }
            return;

        case 7:
            int pos6;
            int pos7;
            pos6 = gunList[0].getX();
            pos7 = gunList[4].getX();
            gunList[2].getX();
            // 51200 is 50 << 10, so gunList[0] leaves until it is 50 units beyond half a screen to
            // the left. gunList[4] moves with it, unclamped.
            if (pos6 > -(width / 2 + 51200)) {
                int newPos6 = pos6 - GameCore.scaleTable.scale(fadeLevel);
                int newPos7 = pos7 - GameCore.scaleTable.scale(fadeLevel);
                if (newPos6 < -(width / 2 + 51200)) {
                    newPos6 = -(width / 2 + 51200);
                }
                gunList[0].setPosition(newPos6, gunList[0].getY());
                gunList[4].setPosition(newPos7, gunList[4].getY());
            }
            int pos9;
            // Only gunList[1] reaching the right edge ends the exit; gunList[0] and gunList[3] are
            // not waited for. gunList[2] follows gunList[1]'s X.
            if ((pos9 = gunList[1].getX()) < width) {
                int newPos8;
                if ((newPos8 = pos9 + GameCore.scaleTable.scale(fadeLevel)) > width) {
                    newPos8 = width;
                }
                gunList[1].setPosition(newPos8, gunList[1].getY());
                gunList[2].setPosition(newPos8, gunList[2].getY());
                int pos10;
                int newPos9 = (pos10 = gunList[3].getX()) + GameCore.scaleTable.scale(highlightIndex);
                gunList[3].setPosition(newPos9, gunList[3].getY());
                return;
            }
            // Every step leading here leaves sequenceTimer at 0, so jump() follows on the first
            // frame after gunList[1] arrives.
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                lastIndexB = -1;
                this.jump();
            }
            break;

        case 8:
            int startX;
            // Stage.startX is used as the Y and Stage.startY as the starting scale, each shifted
            // by 10.
            gunList[2].setPosition(0, (startX = Stage.startX) << 10);
            int startY;
            gunList[2].setScale((startY = Stage.startY) << 10);
            sequenceTimer = 4000;
            lastIndexB = 9;
            Movable selected;
            if ((selected = Session.currentMode.getSelected()) != null) {
                selected.reset();
            }
            return;

        case 9:
            int currentX;
            int targetX;
            int screenH;
            // The scale shrinks by 20480 (20 << 10) per frame and stops at screenHeight << 10.
            if ((targetX = (currentX = gunList[2].getScale()) - 20480) <= (screenH = GameCore.screenHeight) << 10) {
                int screenH2;
                targetX = (screenH2 = GameCore.screenHeight) << 10;
            }
            gunList[2].setScale(targetX);
            Block lead = gunList[2];
            int targetX2 = targetX;
            // Alpha is the scale rounded to the nearest unit (the + 512 before the shift), minus
            // screenHeight, divided by 5. A scale 100 units above the floor gives 20, and the
            // floor gives 0. The step ends after 4000 whether or not the shrink is done.
            lead.setAlpha(((targetX2 + 512 >> 10) - GameCore.screenHeight) / 5);
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                sequenceTimer = 0;
                lastIndexB = -1;
                this.jump();
                return;
            }
            break;

        default:
            break;
        }
    }

    public final void setVolume(int value) {
        Movable movable = getEntity(7);
        Movable movable2 = getEntity(467);
        movable.setVolume(value);
        movable2.applyVolume(value);
    }

    public final void clearInput() {
        Movable movable = getEntity(7);
        Movable movable2 = getEntity(467);
        movable.clearInput();
        movable2.clearInput();
    }

    public final void moveCursor(int x, int y) {
        Movable movable;
        (movable = getEntity(6)).moveCursor(x, y);
    }

    /**
     * Opens the two-line result dialog with the labels for labelId1 and labelId2. It resets the
     * selector at entity 15 to frame (x, y), index 0, unselected. Any panel recorded in lastIndexD
     * is closed first, and busy2 stays true until hideResult.
     */
    public final void fillRect(int labelId1, int labelId2, int x, int y) {
        String text1 = labelForId(labelId1);
        String text2 = labelForId(labelId2);
        if (lastIndexD != -1) {
            lastIndexD = -1;
            this.resetPanels();
        }
        busy2 = true;
        Movable movable;
        ((Sprite) (movable = (Movable) getEntity(542))).setActive(true);
        ((Sprite) movable).setVisible(true);
        Movable movable2;
        ((Sprite) (movable2 = (Movable) getEntity(14))).setActive(true);
        ((Sprite) movable2).setVisible(true);
        movable2.setText(text1);
        Movable movable3;
        ((Sprite) (movable3 = getEntity(464))).setVisible(true);
        ((Sprite) movable3).setActive(true);
        Movable movable4;
        ((Sprite) (movable4 = (Movable) getEntity(13))).setVisible(true);
        Movable movable5;
        ((Sprite) (movable5 = (Movable) getEntity(448))).setVisible(true);
        movable4.setText(text2);
        Movable movable6;
        ((Sprite) (movable6 = (Movable) getEntity(15))).setVisible(true);
        ((Movable) movable6).setFrame(x, y);
        ((Movable) movable6).setIndex(0);
        ((Movable) movable6).setSelected(false);
    }

    /**
     * Closes the current node before hiding the dialog sprites that fillRect showed.
     */
    public final void hideResult() {
        busy2 = false;
        if (this.currentNode != null) {
            this.currentNode.close();
        }
        this.setResultVisible();
    }

    private void setResultVisible() {
        Movable movable;
        ((Sprite) (movable = (Movable) getEntity(542))).setVisible(false);
        ((Sprite) movable).setActive(false);
        Movable movable2;
        ((Sprite) (movable2 = (Movable) getEntity(14))).setVisible(false);
        ((Sprite) movable2).setActive(false);
        Movable movable3;
        ((Sprite) (movable3 = (Movable) getEntity(13))).setVisible(false);
        Movable movable4;
        ((Sprite) (movable4 = (Movable) getEntity(448))).setVisible(false);
        Movable movable5;
        ((Sprite) (movable5 = (Movable) getEntity(15))).setVisible(false);
        Movable movable6;
        ((Sprite) (movable6 = (Movable) getEntity(464))).setVisible(false);
    }

    public final void pauseAnimation() {
        GameCore.engine.pauseMusic();
        GameCore.engine.pauseEffects();
        hideLayer(4);
        hideLayer(7);
        hideLayer(3);
        hideLayer(14);
        Movable selected = Session.currentMode.getSelected();
        // Walk the sprites linked into layer 18
        for (Sprite sprite = getLayerHead(18); sprite != null; sprite = ((sprite.layerLinks == null) ? sprite.next : sprite.layerLinks[(sprite.layerSlots[18] << 1) + 1])) {
            int kind = -1;
            short id;
            // Only types 300 to 302 are read as Block. Every other sprite gets kind -1 and is
            // skipped.
            if ((id = sprite.type) == 300 || id == 301 || id == 302) {
                kind = ((Block) sprite).getKind();
            }
            switch (kind) {
            default:
                continue;
            case 16:
                String text = this.formatLabel(1, (selected != null) ? 158 : 159);
                ((Block) sprite).setText(text);
                continue;
            case 217:
                ((Block) sprite).setFrame(1, 2);
                if (selected != null) {
                    ((Block) sprite).setImage(172, true, GameCore.defaultTarget);
                    continue;
                }
                ((Block) sprite).setImage(173, false, GameCore.defaultTarget);
                continue;
            case 218:
                ((Block) sprite).setFrame(1, 0);
                ((Block) sprite).setImage(0, true, GameCore.defaultTarget);
                continue;
            }
        }
        // While isPlaying, layer 18 is shown with idleState instead of lastIndex.
        this.showLevelLayer(isPlaying ? idleState : lastIndex, 18);
        pendingAction2 = 3;
        this.hideLayer(21);
        GameCore.engine.playMusic(6, false, true);
    }

    public final void restoreState() {
        this.resetPanels();
        this.nextLevel();
        Application app = this;
        // With exitFlag set, no results screen is built and the music is not paused; only finished
        // is set.
        if (this.exitFlag) {
            this.finished = true;
            return;
        }
        GameCore.engine.pauseMusic();
        GameCore.engine.pauseEffects();
        this.hideLayer(4);
        Sprite sprite = this.getLayerHead(19);
        while (sprite != null) {
            // Type 999 sprites are passed over and keep their visibility. Every other sprite is
            // hidden before it is sorted into menuItems.
            if (sprite.type == 999) {
                // Each sprite keeps a pair of links per layer slot, and the odd entry is the next
                // sprite. Sprites without layerLinks use next instead.
                sprite = ((sprite.layerLinks == null) ? sprite.next : sprite.layerLinks[(sprite.layerSlots[19] << 1) + 1]);
            } else {
                sprite.setVisible(false);
                if (sprite.type == 302) {
                    String text = null;
                    int kind;
                    switch (kind = ((Block) sprite).getKind()) {
                    case 37:
                        if (isPlaying) {
                            text = this.formatLabel(1, 105);
                        } else {
                            text = this.formatLabel(1, 104);
                        }
                        // menuItems pairs a label with its value. Labels go in odd slots 5..13,
                        // chosen by resource id, and values go in even slots 6..14, chosen by
                        // kind. updatePhase reveals slots 5 + 2n and 6 + 2n together, so the two
                        // numberings have to stay in step.
                        this.menuItems[4] = (Block) sprite;
                        break;

                    case 39:
                        Battle battle = Session.currentMode;
                        text = formatNumber(Battle.scoreTotal);
                        this.menuItems[6] = (Block) sprite;
                        break;

                    case 40:
                        Battle battle2 = Session.currentMode;
                        text = formatNumber(Battle.killTotal);
                        this.menuItems[8] = (Block) sprite;
                        break;

                    case 41:
                        text = formatNumber(Battle.hitTotal);
                        this.menuItems[10] = (Block) sprite;
                        break;

                    case 42:
                        Battle battle4 = Session.currentMode;
                        text = formatNumber(Battle.bonusTotal);
                        this.menuItems[12] = (Block) sprite;
                        break;

                    case 43:
                        // Play time as [hh:]mm:ss
                        int elapsedMs;
                        int seconds;
                        // For example, 3725000 gives 3725 seconds and "01:02:05". Under an hour
                        // the hours part is dropped, so 125000 gives "02:05".
                        int minutes = (seconds = (elapsedMs = Session.instance.getPlayTime()) / 1000) / 60;
                        int secs = seconds % 60;
                        int hours = minutes / 60;
                        int minRem = minutes % 60;
                        String part2 = "";
                        if (hours > 0) {
                            part2 = new StringBuffer().append(part2).append((hours < 10) ? "0" : "").append(hours).append(":").toString();
                        }
                        String part3 = new StringBuffer().append(part2).append((minRem < 10) ? "0" : "").append(minRem).toString();
                        text = new StringBuffer().append(part3).append(":").append((secs < 10) ? "0" : "").append(secs).toString();
                        this.menuItems[14] = (Block) sprite;
                        break;

                    case 445:
                        this.menuItems[18] = (Block) sprite;
                        this.menuItems[18].setVisible(false);
                        break;
                    }
                    if (text != null) {
                        ((Block) sprite).setText(text);
                    }
                    int id;
                    int slot;
                    // Resource ids are matched modulo 1000, so 1106 and 106 both land in slot 5.
                    switch (slot = (id = ((Block) sprite).getResourceId()) % 1000) {
                    case 22:
                        this.menuItems[17] = (Block) sprite;
                        break;

                    case 106:
                        this.menuItems[5] = (Block) sprite;
                        break;

                    case 107:
                        this.menuItems[7] = (Block) sprite;
                        break;

                    case 108:
                        this.menuItems[9] = (Block) sprite;
                        break;

                    case 109:
                        this.menuItems[11] = (Block) sprite;
                        break;

                    case 110:
                        this.menuItems[13] = (Block) sprite;
                        break;
                    }
                } else if (sprite.type == 202) {
                    sprite.setVisible(true);
                    this.menuItems[2] = (Block) sprite;
                    this.menuItems[2].startFade(-872415232, 1, 30);
                } else if (sprite.type == 300) {
                    int kind2;
                    switch (kind2 = ((Block) sprite).getKind()) {
                    case 34:
                        this.menuItems[0] = (Block) sprite;
                        break;

                    case 35:
                        this.menuItems[1] = (Block) sprite;
                        break;

                    case 36:
                        this.menuItems[3] = (Block) sprite;
                        break;
                    }
                }
                sprite = ((sprite.layerLinks == null) ? sprite.next : sprite.layerLinks[(sprite.layerSlots[19] << 1) + 1]);
            }
        }
        this.enterLayer(19);
        // Layer 19 must hold blocks of kinds 34, 35, 36 and 37, or these calls fail on a null
        // slot.
        this.menuItems[0].setVisible(true);
        this.menuItems[3].setVisible(true);
        this.menuItems[4].setVisible(true);
        this.menuItems[1].setVisible(true);
        animPhase = 0;
        this.hasChoice = false;
        if (isPlaying) {
            debugMode = true;
            this.activeLayer = 1;
            this.hasChoice = true;
        } else {
            int levelIndex = this.getLevelIndex();
            Application app2 = this;
            int nextIndex = this.getLevelIndex();
            boolean ok = false;
            // getLevelIndex is called twice, and both calls return the same value because only
            // helpOpened changes. When activeLayer is 0, or the index falls outside the 15-cell
            // grid, no cell is granted.
            if (nextIndex < 15 && app2.activeLayer != 0) {
                int row = nextIndex / 3;
                int col = nextIndex % 3;
                ok = Application.enabledCells[row][col];
            }
            if (ok) {
                this.column = levelIndex / 3;
                this.cursorPos = levelIndex % 3;
                this.levelSubState = 1;
                this.isChecked = true;
                // Clearing the cell means each cell is awarded only once. The flag for its row is
                // cleared with it.
                Application.enabledFlags[this.column] = false;
                Application.enabledCells[this.column][this.cursorPos] = false;
                this.rowItems[0].setImage(1 + this.column, true, GameCore.defaultTarget);
                this.rowItems[1].setText(this.formatLabel(1, 155 + this.cursorPos));
                this.rowItems[2].setText(this.formatLabel(1, 150 + this.column));
                this.hasChoice = true;
            }
            this.activeLayer = levelIndex + 1;
        }
        GameCore.engine.playMusic(10, false, true);
        GameCore.engine.flushInput();
    }

    public final void updatePhase() {
        if (!this.isPanelReady(overlayLayerId, 17)) {
            return;
        }
        // Phase 0 waits for the menuItems[2] fade. Phase 1 waits once and shows row 0. Phase 2
        // reveals rows 1 to 4, 500 apart, with a sound. Phase 3 shows slot 17, and phase 4 waits
        // for dismissal.
        switch (animPhase) {
        case 0:
            if (this.menuItems[2].isFadeDone()) {
                ++animPhase;
            }
            break;

        case 1:
            // sequenceTimer is shared with updateSequence and is not reset by restoreState, so
            // this first wait lasts whatever it still holds.
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                ++animPhase;
                sequenceTimer = 500;
                this.menuItems[5].setVisible(true);
                this.menuItems[6].setVisible(true);
                animCount = 0;
            }
            break;

        case 2:
            if ((sequenceTimer -= GameCore.frameDelta) < 0) {
                ++animCount;
                GameCore.engine.playSound(24);
                // When animCount reaches 5, rows 0 to 4 (slots 5 to 14) are all visible.
                if (animCount == 5) {
                    ++animPhase;
                } else {
                    sequenceTimer = 500;
                    this.menuItems[5 + (animCount << 1)].setVisible(true);
                    this.menuItems[6 + (animCount << 1)].setVisible(true);
                }
            }
            break;

        case 3:
            ++animPhase;
            this.menuItems[17].setVisible(true);
            break;

        case 4:
            Block lead;
            Block lead2 = lead = (Block) activeListener.getEntity(544);
            lead2.focused = true;
            lead.setVisible(true);
            // Holding key 16, or activating entity 544 of activeListener, dismisses the screen.
            if (GameCore.isKeyHeld(16) || lead.isActive()) {
                GameCore.engine.stopAllSounds();
                GameCore.engine.playSound(26);
                Block lead4 = lead;
                lead.focused = true;
                lead.setVisible(true);
                Application app = this;
                this.hideLayer(19);
                // Play resumes on layer 4 only when there is no pending choice; otherwise layer 13
                // takes over.
                if (!app.hasChoice) {
                    GameCore.engine.resumeMusic();
                    GameCore.engine.resumeEffects();
                    app.enterLayer(4);
                }
                // isPlaying takes priority, then helpOpened, then hasChoice, then fallbackState.
                // isPlaying is cleared so the next results screen goes through the other branches.
                if (isPlaying) {
                    this.cursorY = 1;
                    this.showLevelLayer(exitPhase, 19);
                    isPlaying = false;
                } else if (helpOpened) {
                    this.initDone = true;
                    this.showLevelLayer(alternateState, 19);
                } else if (this.hasChoice) {
                    Application app2 = this;
                    this.enterLayer(13);
                    app2.showLevelLayer(gravity, 13);
                } else {
                    this.showLevelLayer(fallbackState, 19);
                }
                this.hideLayer(21);
            }
            break;
        }
    }

    /**
     * Maps the 1-based activeLayer to a cell of the 5x3 enabledCells grid (row = index / 3,
     * position = index % 3). For activeLayer 1..15 the result lies in 1..14.
     */
    public final int getLevelIndex() {
        int index;
        // Index 14 is not shifted. Reaching it sets helpOpened, which later sends the results
        // screen to alternateState.
        if ((index = this.activeLayer - 1) == 14) {
            Application.helpOpened = true;
        } else {
            index += 3;
            if (index > 14) {
                index -= 14;
            }
        }
        int col = index / 3;
        int row;
        // Indexes 5 and 11 (the third cell of the second and fourth rows) are never returned; they
        // are pushed one row down to 8 and 14. For example, activeLayer 1 gives 0 + 3 = 3,
        // activeLayer 3 gives 5, which is bumped to 8, and activeLayer 13 gives 15, which wraps to
        // 1.
        if ((row = index % 3) == 2 && (col == 1 || col == 3)) {
            index += 3;
        }
        return index;
    }

    /**
     * A negative index means no sprite. Indexes of 600 or more fall outside nodeStore and throw.
     */
    private static boolean isActiveSprite(int index) {
        if (index < 0) {
            return false;
        }
        return ((Movable) Application.nodeStore[index]).isActive();
    }

    private static boolean isVisibleSprite(int index) {
        if (index < 0) {
            return false;
        }
        return ((Movable) Application.nodeStore[index]).isVisible();
    }

    /**
     * A negative index yields null. Callers here pass fixed non-negative ids and use the result
     * directly, so those slots must be filled.
     */
    public final Movable getEntity(int index) {
        if (index >= 0) {
            return Application.nodeStore[index];
        }
        return null;
    }

    public final void scrollView(int x, int y) {
        Movable movable;
        (movable = this.getEntity(10)).scrollView(x, y);
    }

    public final boolean isTileSolid(int index) {
        return super.isTileSolid(index);
    }
}
