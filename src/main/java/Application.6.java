/**
 * Screen controller whose update runs one step of a state machine on currentState. State 0 scrolls
 * the item list and runs the animFrame sub-steps, 1 hands off to handleInput, 2 follows the
 * session through nextStateId, 3 shows a message dialog chosen by confirmChoice, 4 runs the
 * loading screen, and 5 and 6 leave the screen unrefreshed.
 */
public final class Application extends World implements GameLogic {

    public static int handleDamage;
    public static int activeCount;
    public static int tickCount;
    public static int frameCount2;
    private static int columnWidth;

    private String[][] labels;
    public static GameLogic activeListener;

    private byte[][] backgroundData;
    private Block[] layers;
    private int columnOffset;
    public static boolean[] enabledFlags = {false, true, true, true, true};
    public static boolean[][] enabledCells = {
        {false, true, true},
        {true, true, true},
        {true, true, true},
        {true, true, true},
        {true, true, true}
    };

    private Block[] gunButtons;
    private Block[] footerButtons;
    private Block backButton;
    private Block cancelButton;
    private Block helpButton;
    private Block anchorX2;
    private Block coinButton;
    private Block[] joyButtons;
    private Block backButton2;
    private Block confirmButton;
    private Block backButton2b;

    private short[][] itemTable2;

    private static int mapRows;
    private static int lastIndex;
    private static int largeTileSize;
    private static int damageMin;
    private static int damageMax;
    private static int armor;
    private static int regenDelay;
    private static int fontSize;
    private static int expGain;
    private static int cooldown;
    private static int clickTarget;
    private static int[][] keyCodes = {
        {57, 58, 59, 60, 55},
        {61, 62, 63, 64, 56}
    };

    private static Movable[] nodeStore = new Movable[600];
    /**
     * Row lastChoice2 supplies, from column 5, the gems added when a purchase completes.
     */
    private static short[][] extraTableB = {
            {216, 219, 0, 0, 0, 60, 235, 0, 0, 0, 7},
            {218, 220, 4, 0, 0, 130, 236, 0, 0, 0, 7}
        };
    private int currentState;
    private boolean isSelecting;
    public static int lastChoice2;
    private int animFrame;
    private int animDelay;
    private static boolean busy = false;

    private int[] buyCounts;
    private int[] bottomCoords;
    private int[] listLength;
    private boolean dirty;
    private int confirmChoice;
    private int nextStateId;
    private boolean purchaseOpen;
    private boolean listOpen;
    private boolean choiceMade;
    private boolean flagC;
    private boolean flagM;
    private boolean chatVisible;
    private int loadStep;
    private int stepBx;
    private int stepBy;
    private boolean isSelected;
    private static int resetFlag;
    public static boolean busy3;
    private Block[] actionButtons;
    private boolean[] activeFlags;
    private int stepCt;
    private Block[] leftGuns;
    /**
     * Each row holds entity ids that move together while scrolling. Rows are walked by the column
     * index of row 0, so every row needs at least that many entries. A row rotation casts each
     * entity to Block without a null check.
     */
    private static int[][] keyTables = {
        Application.keysFunc, Application.keysNormal, Application.keysAlt,
        Application.keysShift, Application.keysCtrl, Application.keysExtra
    };
    /**
     * -1 means no pending rebuild; a scroll sets it to 3 and the countdown in update takes it back
     * to -1.
     */
    private static int lastAction2 = -1;

    public final void update() {
        // busy3 takes dirty as it stood before this call. A dirty flag set below by animFrame 5 or
        // 6 is therefore published one call later.
        busy3 = dirty;
        // States 5 and 6 clear this to skip GameEngine.updateScreen. The level, gem and coin
        // labels are still updated on every call.
        int refresh = 1;
        switch (currentState) {
            case 0:
                if (animFrame != 4 && animFrame != 3) {
                    int touchY = GameEngine.session.pollAction();
                    int scrollOffset = GameEngine.motion.scale(touchY, frameCount2);
                    // scrolling is blocked past either end of the list
                    if (buyCounts[animDelay] - bottomCoords[animDelay] >= listLength[animDelay] - 4
                            ? touchY >= 0 || coinButton.getCellX() + scrollOffset > coinButton.homeX + 2
                            : buyCounts[animDelay] - bottomCoords[animDelay] > 0 || touchY <= 0
                            || anchorX2.getCellX() + scrollOffset < anchorX2.homeX) {
                        if (touchY != 0) {
                            lastAction2 = 3;
                            // While the list moves, the joy buttons and backButton2 are hidden.
                            // The lastAction2 countdown below calls initButtonGroups after
                            // release.
                            for (int i = 0; i < 4; i++) joyButtons[i].setVisible(false);
                            backButton2.setVisible(false);
                            int edgeMask = 0;
                            for (int i = 0; i < keyTables.length; i++) {
                                int[] keys = keyTables[i];
                                getEntity(keys[0]);
                                for (int k = 0; k < keys.length; k++) {
                                    Block entity = (Block) getEntity(keys[k]);
                                    if (entity != null) entity.shiftBy(scrollOffset);
                                }
                                Block firstKey = (Block) getEntity(keys[0]);
                                if (firstKey != null && i != 0 && i != keyTables.length - 1) {
                                    edgeMask = firstKey.accumulateMask(edgeMask);
                                }
                            }
                            // edgeMask gathers masks from the first block of each inner row; the
                            // first and last rows are left out. A result of 12 advances buyCounts
                            // by one item and 13 steps it back, both with wraparound.
                            if (edgeMask == 12) {
                                buyCounts[animDelay]++;
                                // buyCounts stays within 0..listLength-1; with listLength 10,
                                // stepping past 9 gives 0.
                                if (buyCounts[animDelay] >= listLength[animDelay]) buyCounts[animDelay] -= listLength[animDelay];
                                int length = keyTables.length;
                                // Rotate the blocks one row per column. Each row takes the
                                // position of the row after it, and the last row moves columnWidth
                                // further right onto the first row's old Y.
                                for (int column = 0; column < keyTables[0].length; column++) {
                                    Block firstBlock = (Block) getEntity(keyTables[0][column]);
                                    firstBlock.getCellX();
                                    // firstY must be read before the loop, because the loop moves
                                    // row 0.
                                    int firstY = firstBlock.getCellY();
                                    for (int row = 0; row < length - 1; row++) {
                                        int[] keys = keyTables[row];
                                        int[] nextKeys = keyTables[row + 1];
                                        Block current = (Block) getEntity(keys[column]);
                                        Block next = (Block) getEntity(nextKeys[column]);
                                        current.moveTo(next.getCellX(), next.getCellY());
                                    }
                                    Block lastBlock = (Block) getEntity(keyTables[length - 1][column]);
                                    lastBlock.moveTo(lastBlock.getCellX() + columnWidth, firstY);
                                }
                            } else if (edgeMask == 13) {
                                buyCounts[animDelay]--;
                                if (buyCounts[animDelay] < 0) buyCounts[animDelay] += listLength[animDelay];
                                int length2 = keyTables.length;
                                for (int column = 0; column < keyTables[0].length; column++) {
                                    final Block lastBlock = (Block) getEntity(keyTables[length2 - 1][column]);
                                    lastBlock.getCellX();
                                    // lastY must be read before the loop, because the loop moves
                                    // the last row. The first row, which the loop leaves alone, is
                                    // then placed columnWidth to the left at that Y.
                                    final int lastY = lastBlock.getCellY();
                                    for (int row = length2 - 1; row > 0; --row) {
                                        int[] previousKeys = keyTables[row - 1];
                                        int[] keys = keyTables[row];
                                        final Block previous = (Block) getEntity(previousKeys[column]);
                                        final Block current = (Block) getEntity(keys[column]);
                                        current.moveTo(previous.getCellX(), previous.getCellY());
                                    }
                                    final Block firstBlock = (Block) getEntity(keyTables[0][column]);
                                    firstBlock.moveTo(firstBlock.getCellX() - columnWidth, lastY);
                                }
                            }
                        }
                        GameEngine.speedLimit = 0;
                    }
                }
                // Buttons 90, 91 and 1 are forced visible on every call in state 0, overriding any
                // hiding done elsewhere.
                gunButtons[90].setVisible(true);
                gunButtons[91].setVisible(true);
                gunButtons[1].setVisible(true);
                switch (animFrame) {
                    case 0:
                        updateSelection();
                        break;
                    case 1:
                        updateSelectionPanel();
                        break;
                    case 2:
                        refreshStageButtons();
                        break;
                    case 3:
                        showIntro();
                        break;
                    case 4:
                        showPurchaseState();
                        break;
                    case 5:
                        if (isPanelReady(damageMax, 24)) {
                            showLevelLayer(damageMin, 24);
                            // Once the panel reports ready, animDelay 0 moves on to frame 1 and
                            // any other animDelay to frame 2.
                            animFrame = animDelay == 0 ? 1 : 2;
                            dirty = true;
                        }
                        break;
                    case 6:
                        if (isPanelReady(armor, 24)) {
                            showLevelLayer(damageMin, 24);
                            animFrame = animDelay == 0 ? 1 : 2;
                            dirty = true;
                        }
                        break;
                    default:
                        break;
                }
                if (animFrame == 0) {
                    hideShopButtons(false);
                    for (int i = 0; i < 4; i++) gunButtons[i + 15].setVisible(false);
                }
                // lastAction2 is set to 3 on every scroll and counts down only on calls where the
                // pointer is not held. On the fourth such call it reaches -1 and the button groups
                // are rebuilt once, only for animDelay 0 or 1. Its starting value of -1 keeps this
                // from firing before any scroll.
                if (!ZombieCanvas.isPointerHeld() && lastAction2 >= 0 && --lastAction2 < 0 && animDelay < 2) {
                    initButtonGroups();
                }
                if (animFrame != 4 && animFrame != 3) {
                    // An offset of listLength - 4 is treated as the far end. There only
                    // cancelButton shows, at offset 0 only helpButton shows, and both show in
                    // between. Both are hidden during animFrame 3 and 4.
                    if (buyCounts[animDelay] - bottomCoords[animDelay] >= listLength[animDelay] - 4) {
                        helpButton.setVisible(false);
                        cancelButton.setVisible(true);
                        break;
                    }
                    if (buyCounts[animDelay] - bottomCoords[animDelay] <= 0) {
                        cancelButton.setVisible(false);
                        helpButton.setVisible(true);
                        break;
                    }
                    cancelButton.setVisible(true);
                    helpButton.setVisible(true);
                    break;
                }
                cancelButton.setVisible(false);
                helpButton.setVisible(false);
                break;
            case 1:
                handleInput(animDelay);
                break;
            case 2:
                int state = GameEngine.session.getState();
                switch (nextStateId) {
                    case 0:
                        purchaseOpen = false;
                        GameEngine.session.setState(GameEngine.session.getNextState());
                        nextStateId = GameEngine.session.getState();
                        if (nextStateId == 6) openOptions();
                        listOpen = false;
                        chatVisible = false;
                        break;
                    case 1:
                        // flagM makes the message layer set up only once. It is cleared by a
                        // cancelled code entry or by nextStateId 6, not here.
                        if (!flagM) {
                            flagM = true;
                            enterLayer(31);
                            footerButtons[9].setText(formatLabel(1, 255));
                            footerButtons[10].setText(formatLabel(1, 257));
                            footerButtons[10].setLineCount(1);
                            footerButtons[10].setLineIndex(1);
                            footerButtons[47].setText(formatLabel(1, 318));
                            footerButtons[47].setVisible(true);
                            footerButtons[11].setVisible(false);
                            footerButtons[12].setVisible(false);
                            footerButtons[13].setVisible(false);
                            footerButtons[14].setVisible(false);
                        }
                        // Wait for the session state to change. State 2 starts loading, any other
                        // state is adopted as the next step, and the dialog buttons are restored.
                        if (state != nextStateId) {
                            if (state == 2) beginLoadingPhase();
                            else nextStateId = state;
                            hideLayer(31);
                            footerButtons[10].setLineIndex(0);
                            footerButtons[47].setVisible(false);
                            footerButtons[11].setVisible(true);
                            footerButtons[12].setVisible(true);
                            break;
                        }
                        break;
                    case 2:
                        // The first call into code entry resets the typed value, the digit count
                        // and the five "." slots. chatVisible keeps later calls from wiping them.
                        if (!chatVisible) {
                            chatVisible = true;
                            enterLayer(29);
                            loadStep = -1;
                            stepBy = (stepBx = 0);
                            for (int i = 0; i < 5; i++) footerButtons[i + 21].setText(".");
                            footerButtons[38].setVisible(false);
                            isSelected = false;
                        }
                        final int selectedDigit = GameEngine.session.getSelectedDigit();
                        final int selectedRow = GameEngine.session.getSelectedRow();
                        // Session keys 0..8 are digits 1..9, 9 deletes, 10 enters zero and 11
                        // cancels. Any value outside 0..11 leaves loadStep unchanged.
                        if (selectedDigit >= 0 && selectedDigit <= 11) {
                            loadStep = selectedDigit;
                        }
                        // -99999 marks a cancelled entry
                        int entered;
                        // Cancel jumps out of this block with the -99999 marker, which skips the
                        // confirm, back and cursor handling for this call. Every other path ends
                        // with entered set to the digits typed so far.
                        readEntry:
                        {
                            if (selectedRow != -1) {
                                if (loadStep != -1) {
                                    if (loadStep == 9) {
                                        GameEngine.session.playSound(24);
                                        if (stepBx > 0) {
                                            footerButtons[21 + stepBx - 1].setText(".");
                                            // Deleting clears the most recently entered digit.
                                            // With stepBx digits entered, dividing and multiplying
                                            // by powerOfTen(6 - stepBx) keeps only the higher
                                            // slots. With two digits this is powerOfTen(4): the
                                            // first digit stays and the second, weighted
                                            // powerOfTen(3), is dropped.
                                            final int divisor = powerOfTen(5 - stepBx + 1);
                                            stepBy = stepBy / divisor * divisor;
                                            --stepBx;
                                        }
                                    } else if (loadStep == 11) {
                                        GameEngine.session.playSound(26);
                                        entered = -99999;
                                        break readEntry;
                                    } else if (loadStep == 10) {
                                        GameEngine.session.playSound(26);
                                        if (stepBx < 5) {
                                            // Key 10 enters a zero. It only fills the slot and
                                            // advances the count, because a zero digit adds
                                            // nothing to stepBy.
                                            footerButtons[21 + stepBx].setText("0");
                                            ++stepBx;
                                        }
                                    } else if (loadStep >= 0 && loadStep <= 8) {
                                        GameEngine.session.playSound(26);
                                        if (stepBx < 5) {
                                            footerButtons[21 + stepBx].setText(new StringBuffer().append("").append(loadStep + 1).toString());
                                            // Digits fill a fixed five-slot value from the left.
                                            // The digit typed into slot stepBx is weighted by
                                            // powerOfTen(4 - stepBx), so the first key always
                                            // carries powerOfTen(4) and the fifth powerOfTen(0).
                                            // Key index 0..8 stands for digits 1..9.
                                            stepBy += (loadStep + 1) * powerOfTen(5 - (stepBx + 1));
                                            ++stepBx;
                                        }
                                    }
                                }
                                loadStep = -1;
                            }
                            // Each keypad button 26..34 pressed in this call appends its digit.
                            // Several presses in one call therefore add several digits, in button
                            // order, after any session key handled above.
                            for (int j = 0; j <= 8; ++j) {
                                if (footerButtons[j + 26].isPressed()) {
                                    GameEngine.session.playSound(26);
                                    loadStep = j;
                                    if (stepBx < 5) {
                                        footerButtons[21 + stepBx].setText(new StringBuffer().append("").append(loadStep + 1).toString());
                                        stepBy += (loadStep + 1) * powerOfTen(5 - (stepBx + 1));
                                        ++stepBx;
                                    }
                                }
                            }
                            if (((Block) activeListener.getEntity(416)).isPressed()) {
                                GameEngine.session.playSound(24);
                                loadStep = 9;
                                if (stepBx > 0) {
                                    footerButtons[21 + stepBx - 1].setText(".");
                                    final int divisor = powerOfTen(5 - stepBx + 1);
                                    stepBy = stepBy / divisor * divisor;
                                    --stepBx;
                                }
                            } else if (((Block) activeListener.getEntity(418)).isPressed()) {
                                GameEngine.session.playSound(26);
                                loadStep = 11;
                                entered = -99999;
                                break readEntry;
                            } else if (((Block) activeListener.getEntity(417)).isPressed()) {
                                GameEngine.session.playSound(26);
                                loadStep = 10;
                                if (stepBx < 5) {
                                    footerButtons[21 + stepBx].setText("0");
                                    ++stepBx;
                                }
                            }
                            // Confirm (button 38, key 128 or entity 419) is offered only once all
                            // five slots are filled.
                            if (stepBx >= 5) {
                                footerButtons[38].setVisible(true);
                                if (GameEngine.isKeyDown(128) || ((Block) activeListener.getEntity(419)).isPressed()) {
                                    isSelected = true;
                                }
                            } else {
                                footerButtons[38].setVisible(false);
                            }
                            // Back (key 256 or entity 560) acts according to resetFlag, and the
                            // rest of this call still runs. resetFlag 2 moves to state 6, which
                            // skips the screen refresh.
                            if (GameEngine.isKeyDown(256) || ((Block) activeListener.getEntity(560)).isPressed()) {
                                GameEngine.session.playSound(24);
                                switch (resetFlag) {
                                    case 0:
                                        returnToMainFlow();
                                        break;
                                    case 1:
                                        leaveCodeEntry();
                                        break;
                                    case 2:
                                        hideLayer(29);
                                        enterLayer(30);
                                        currentState = 6;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The slot at stepBx gets frame 6 as a cursor and the others get frame
                            // 7. With five digits entered, no slot is highlighted.
                            for (int k = 0; k < 5; ++k) {
                                final int frameId = (k == stepBx) ? 6 : 7;
                                footerButtons[k + 16].setImage(frameId, true, GameEngine.fireAnimIds, true);
                            }
                            entered = stepBy;
                        }
                        // A cancelled entry hands control back to the session. Clearing flagM
                        // makes the step 1 message setup run again next time.
                        if (entered == -99999) {
                            GameEngine.session.cancelEntry();
                            nextStateId = GameEngine.session.getState();
                            if (nextStateId == 2) beginLoadingPhase();
                            flagM = false;
                            break;
                        }
                        // A valid code is finished by nextStateId 7 on the next call. An invalid
                        // one opens the layer 31 message with confirmChoice 1. That path returns
                        // here without clearing chatVisible, so the typed digits are kept.
                        if (isSelected) {
                            final boolean valid = GameEngine.session.isValid(entered);
                            if (valid) {
                                nextStateId = 7;
                            } else {
                                hideLayer(26);
                                hideLayer(29);
                                enterLayer(31);
                                footerButtons[9].setText(formatLabel(1, 255));
                                footerButtons[10].setText(formatLabel(1, 264));
                                footerButtons[10].setLineCount(1);
                                currentState = 3;
                                confirmChoice = 1;
                            }
                        }
                        break;
                    case 3:
                        showInfoPanel();
                        break;
                    case 4:
                        // flagC is set before readInput: true here while reading a name, false in
                        // step 5 while reading a value. When choiceMade is true but no input came
                        // back, the info panel is shown instead.
                        flagC = true;
                        final String input = readInput(GameEngine.session.getSelectedText());
                        if (choiceMade) {
                            if (input != null) {
                                GameEngine.session.applyName(input);
                                nextStateId = GameEngine.session.getState();
                                listOpen = false;
                                break;
                            }
                            showInfoPanel();
                            break;
                        }
                        break;
                    case 5:
                        flagC = false;
                        final String input2 = readInput(GameEngine.session.getPendingValue());
                        if (choiceMade) {
                            if (input2 != null) {
                                GameEngine.session.applyValue(input2);
                                listOpen = false;
                                openOptions();
                                break;
                            }
                            showInfoPanel();
                            break;
                        }
                        break;
                    case 6:
                        // Session slots count from 1 while lastChoice2 counts from 0.
                        final int slot = lastChoice2 + 1;
                        GameEngine.session.setSlot(slot);
                        nextStateId = GameEngine.session.getState();
                        if (nextStateId == 2) beginLoadingPhase();
                        flagM = false;
                        break;
                    case 7:
                        hideLayer(26);
                        hideLayer(29);
                        enterLayer(31);
                        final String header = new StringBuffer().append(formatLabel(1, 265)).append("\n").toString();
                        final String message = new StringBuffer().append(header).append(formatLabel(1, 267)).toString();
                        footerButtons[9].setText(formatLabel(1, 255));
                        footerButtons[10].setText(message);
                        footerButtons[10].setLineCount(1);
                        currentState = 3;
                        confirmChoice = 2;
                        // extraTableB has two rows, so lastChoice2 must be 0 or 1; column 5 is the
                        // gem amount, e.g. row 1 adds 130. Because currentState was set to 3
                        // above, this branch runs once per purchase and the gems are granted once.
                        Battle.gemCount += extraTableB[lastChoice2][5];
                        updateGemLabel();
                        advanceUpgrade();
                        GameEngine.session.finishPurchase();
                        break;
                    case 8:
                        hideLayer(26);
                        hideLayer(29);
                        enterLayer(31);
                        footerButtons[9].setText(formatLabel(1, 255));
                        footerButtons[10].setText(formatLabel(1, 298));
                        footerButtons[10].setLineCount(1);
                        currentState = 3;
                        confirmChoice = 4;
                        break;
                    default:
                        if (state == 6) {
                            nextStateId = state;
                            openOptions();
                            break;
                        }
                        showInfoPanel();
                        break;
                }
                break;
            case 3:
                footerButtons[11].setVisible(true);
                footerButtons[12].setVisible(true);
                footerButtons[13].setVisible(false);
                footerButtons[14].setVisible(false);
                // confirmChoice picks the dialog's exit. 0 leaves code entry. 1 returns to code
                // entry with the digits kept. 2 returns to the main flow when resetFlag is 0 and
                // otherwise leaves. 3 swaps in buttons 13 and 14 and opens layer 28 in state 5. 4
                // reopens code entry from scratch, because clearing chatVisible triggers the
                // reset.
                switch (confirmChoice) {
                    case 0:
                        if (GameEngine.isKeyDown(16) || GameEngine.isKeyDown(128) || ((Block) activeListener.getEntity(393)).isPressed()) {
                            GameEngine.session.playSound(26);
                            leaveCodeEntry();
                            break;
                        }
                        break;
                    case 1:
                        if (GameEngine.isKeyDown(16) || GameEngine.isKeyDown(128) || ((Block) activeListener.getEntity(393)).isPressed()) {
                            GameEngine.session.playSound(26);
                            hideLayer(31);
                            enterLayer(29);
                            currentState = 2;
                            isSelected = false;
                            break;
                        }
                        break;
                    case 2:
                        if (GameEngine.isKeyDown(16) || GameEngine.isKeyDown(128) || ((Block) activeListener.getEntity(393)).isPressed()) {
                            GameEngine.session.playSound(26);
                            if (resetFlag == 0) {
                                returnToMainFlow();
                                break;
                            }
                            leaveCodeEntry();
                            break;
                        }
                        break;
                    case 3:
                        footerButtons[11].setVisible(false);
                        footerButtons[12].setVisible(false);
                        footerButtons[13].setVisible(true);
                        footerButtons[14].setVisible(true);
                        if (GameEngine.isKeyDown(256) || ((Block) activeListener.getEntity(395)).isPressed()) {
                            GameEngine.session.playSound(24);
                            currentState = 5;
                            hideLayer(31);
                            enterLayer(28);
                            break;
                        }
                        break;
                    case 4:
                        if (GameEngine.isKeyDown(16) || GameEngine.isKeyDown(128) || ((Block) activeListener.getEntity(393)).isPressed()) {
                            GameEngine.session.playSound(24);
                            currentState = 2;
                            nextStateId = 2;
                            chatVisible = false;
                            hideLayer(31);
                            enterLayer(29);
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                updateLoadingScreen();
                break;
            case 5:
            case 6:
                refresh = 0;
                break;
            default:
                break;
        }
        if (refresh != 0) GameEngine.updateScreen();
        updateLevelLabel();
        updateGemLabel();
        updateCoinLabel();
    }
}
