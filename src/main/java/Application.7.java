public final class Application extends World implements GameLogic {
    public static int cursorX;
    public static int frameCount;
    public static int frameCount2;
    private String[][] labels;
    private byte[][] backgroundData;
    public static boolean muted;
    public static boolean enabled;
    private Block[] gunButtons;
    private Block[] dialogButtons;
    private Block[] actionButtons;
    private Block selectionBlock;
    private Block confirmButton;
    private Block backButton2;
    private static int ammoReserve;
    private static int selectedLevel;
    private static int menuIdBack;
    private static int cooldown;
    private static int clickTarget;
    private static int[][] keyCodes = {{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    /**
     * Holds 18 rows. Each row stays null until it is assigned.
     */
    public static short[][] unitTable = new short[18][];
    private int currentState;
    private int previousMenuState;
    private int nextState;
    public static int pendingAction2;
    private boolean isDragging;
    private boolean isSelecting;
    private boolean done;
    private boolean pendingNotice;
    private int messageId;
    private int dialogChoice;
    private int currencyType;
    private int cost;
    private int quantityStep;
    private int counter;
    private int affordable;
    private int animFrame;
    private int animDelay;
    private int previousTab;
    /**
     * The number of tabs, which is also used as the modulus when wrapping animDelay.
     */
    private static int tabCount = 4;
    private static boolean backPressed = false;
    private static boolean busy = false;
    private int[] rowScrollOffsets;
    private boolean dirty;
    private int nextStateId;
    private static int resetFlag;
    public static boolean busy3;
    private Block[] bonusItems;
    private Block[] gemButtons;

    // Fills the dialog for the selected entry; -1 in messageId means no message is shown.
    private void applyScreenState(int mode) {
        isDragging = false;
        messageId = -1;
        dialogChoice = 0;
        // Only one source decides the message: isSelecting, then done, then pendingNotice, and
        // then the mode. Each flag is cleared once it has been used, so each one shows its message
        // a single time.
        if (isSelecting) {
            messageId = 280;
            // Reaching 6 or more full tiles turns message 280 into 279.
            if (countFullTiles() >= 6) {
                messageId = 279;
            }
            isSelecting = false;
        } else if (done) {
            messageId = 281;
            isDragging = true;
            done = false;
        } else if (pendingNotice) {
            messageId = 301;
            pendingNotice = false;
        } else {
            switch (mode) {
                case 0:
                    currencyType = unitTable[rowScrollOffsets[animDelay]][5];
                    if (currencyType == 6) {
                        if (Battle.coins >= unitTable[rowScrollOffsets[animDelay]][4]) {
                            messageId = 224;
                            isDragging = true;
                            dialogChoice = 1;
                        } else if (enabled) {
                            messageId = 231;
                            isDragging = true;
                        } else {
                            messageId = 328;
                        }
                    } else if (currencyType == 7) {
                        isDragging = true;
                        if (Battle.gems >= unitTable[rowScrollOffsets[animDelay]][4]) {
                            messageId = 225;
                            dialogChoice = 1;
                        } else {
                            messageId = 232;
                        }
                    } else if (isPurchasedKind(currencyType)) {
                        messageId = 229;
                    }
                    cost = unitTable[rowScrollOffsets[animDelay]][4];
                    break;
                case 1:
                    currencyType = itemTable[rowScrollOffsets[animDelay]][10];
                    if (counter > affordable) {
                        if (currencyType == 7) {
                            isDragging = true;
                            messageId = 232;
                            break;
                        }
                        if (enabled) {
                            messageId = 231;
                            isDragging = true;
                            break;
                        }
                        messageId = 328;
                        break;
                    }
                    // The quantity view returns early, so the shared block at the end never hides
                    // the buttons it has just shown.
                    if (quantityStep == 0) {
                        // Quantity selection view
                        messageId = 233;
                        dialogButtons[1].setText(formatLabel(1, messageId));
                        dialogButtons[5].setVisible(false);
                        dialogButtons[14].setVisible(false);
                        dialogButtons[6].setVisible(false);
                        dialogButtons[15].setVisible(false);
                        dialogButtons[7].setVisible(false);
                        dialogButtons[16].setVisible(false);
                        dialogButtons[12].setVisible(true);
                        dialogButtons[17].setVisible(true);
                        dialogButtons[18].setVisible(true);
                        dialogButtons[17].setFrame(100, true, Codec.sprites);
                        dialogButtons[18].setFrame(101, true, Codec.sprites);
                        dialogButtons[2].setVisible(true);
                        short[][] items = itemTable;
                        int row = rowScrollOffsets[animDelay];
                        dialogButtons[8].setFrame(items[row][2], true, Codec.sprites);
                        dialogButtons[8].setVisible(true);
                        int alignment = 2;
                        int frame = 25;
                        // Column 7 in the step column picks alignment 1 with frame 51. Any other
                        // value keeps alignment 2 with frame 25.
                        if (items[row][sliceStepFor(items)] == 7) {
                            alignment = 1;
                            frame = 51;
                        }
                        dialogButtons[9].setAlignment(3, alignment);
                        dialogButtons[9].setFrame(frame, true, Codec.sprites);
                        dialogButtons[9].setVisible(true);
                        dialogButtons[0].setText(formatLabel(1, items[row][0] % 1000));
                        dialogButtons[0].setVisible(true);
                        dialogButtons[10].setVisible(true);
                        dialogButtons[3].setVisible(true);
                        dialogButtons[13].setVisible(true);
                        dialogButtons[4].setVisible(true);
                        gunButtons[88].setVisible(false);
                        gunButtons[89].setVisible(false);
                        gunButtons[90].setVisible(false);
                        gunButtons[91].setVisible(false);
                        gunButtons[1].setVisible(false);
                        return;
                    }
                    // The total is the unit price times counter. For example, 50 each at counter 3
                    // costs 150.
                    cost = itemTable[rowScrollOffsets[animDelay]][5] * counter;
                    if (currencyType == 6) {
                        if (Battle.coins >= itemTable[rowScrollOffsets[animDelay]][5]) {
                            Battle.coins -= cost;
                            if (TileMap.currentMode != null) {
                                syncCoins(Battle.coins);
                            }
                            onCoinsSpent();
                            advanceUnitState();
                            grantItems();
                            // Saving comes last, so the saved progress includes the spent
                            // currency, the new state and the granted items.
                            Codec.instance.saveProgress();
                            break;
                        }
                        if (enabled) {
                            messageId = 231;
                            isDragging = true;
                            break;
                        }
                        messageId = 328;
                        break;
                    }
                    if (currencyType == 7) {
                        isDragging = true;
                        if (Battle.gems >= itemTable[rowScrollOffsets[animDelay]][5]) {
                            Battle.gems -= cost;
                            onGemsSpent();
                            advanceUnitState();
                            grantItems();
                            Codec.instance.saveProgress();
                            break;
                        }
                        messageId = 232;
                        break;
                    }
                    if (isPurchasedKind(currencyType)) {
                        messageId = 230;
                    }
                    break;
                case 2:
                    isDragging = true;
                    if (Battle.gems >= 10) {
                        messageId = 225;
                        dialogChoice = 1;
                    } else {
                        messageId = 232;
                    }
                    cost = 10;
                    break;
                case 3:
                    {
                        String testMode = Codec.instance.getProperty("IAP-Test");
                        String profiles = Codec.instance.getProperty("IAP-Profiles");
                        String trimmed = testMode.trim();
                        // Test mode is on only when the trimmed property is exactly "2". Purchases
                        // are then blocked with 258 unless both profile ids are present.
                        boolean isTest = trimmed.indexOf("2") == 0 && trimmed.length() == 1;
                        boolean missingProfiles = !(profiles.indexOf("5023") != -1 && profiles.indexOf("5025") != -1);
                        boolean purchasable = true;
                        if (isTest && missingProfiles) {
                            messageId = 258;
                            purchasable = false;
                        }
                        if (purchasable) {
                            isDragging = true;
                            messageId = 252;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        if (messageId != -1) {
            String message = formatLabel(1, messageId);
            // A '9' in the message marks where the amount goes
            int placeholder = message.indexOf('9');
            int doublePlaceholder = message.indexOf("99");
            if (placeholder != -1 && doublePlaceholder == -1) {
                String tail = message.substring(placeholder + 1);
                // In mode 3 the character before the '9' is also dropped, and cost goes through
                // formatLabel rather than formatNumber. For example, "Buy for 9 coins" with cost
                // 150 gives "Buy for 150 coins" in other modes.
                if (mode == 3) {
                    String head = message.substring(0, placeholder - 1);
                    message = head + formatLabel(1, cost) + tail;
                } else {
                    String head = message.substring(0, placeholder);
                    message = head + formatNumber(cost) + tail;
                }
            }
            dialogButtons[1].setText(message);
            // isDragging chooses between the paired buttons 5, 14, 6 and 15 and the single buttons
            // 7 and 16.
            dialogButtons[5].setVisible(isDragging);
            dialogButtons[14].setVisible(isDragging);
            dialogButtons[6].setVisible(isDragging);
            dialogButtons[15].setVisible(isDragging);
            dialogButtons[7].setVisible(!isDragging);
            dialogButtons[16].setVisible(!isDragging);
            dialogButtons[12].setVisible(false);
            dialogButtons[17].setVisible(false);
            dialogButtons[18].setVisible(false);
            dialogButtons[2].setVisible(false);
            dialogButtons[8].setVisible(false);
            dialogButtons[9].setVisible(false);
            dialogButtons[0].setVisible(false);
            dialogButtons[3].setVisible(false);
            dialogButtons[10].setVisible(false);
            dialogButtons[13].setVisible(false);
            dialogButtons[4].setVisible(false);
            gunButtons[88].setVisible(false);
            gunButtons[89].setVisible(false);
            gunButtons[90].setVisible(false);
            gunButtons[91].setVisible(false);
            gunButtons[1].setVisible(false);
        }
    }

    // Handles input while the dialog built by applyScreenState is open.
    private void handleScreenInput(int mode) {
        busy = false;
        // With no message, every mode except 3 closes the dialog at once.
        if (messageId == -1 && mode != 3) {
            hideLayer(25);
            currentState = previousMenuState;
            return;
        }
        // Messages 279, 280 and 281 always go through the confirm dialog, whatever the mode.
        if (messageId == 280 || messageId == 281 || messageId == 279) {
            mode = 0;
        }
        switch (mode) {
            case 0:
                // Mode 0 records that closing should set animFrame to 1. Mode 2 falls into the
                // same handler but keeps any earlier nextState.
                nextState = 1;
                // falls through
            case 2:
                handleConfirmDialog();
                break;
            case 1:
                if (quantityStep == 0) {
                    if (!Codec.isKeyPressed(4) && !dialogButtons[17].isPressed()) {
                        if (!Codec.isKeyPressed(8) && !dialogButtons[18].isPressed()) {
                            if (Codec.isKeyPressed(16) || dialogButtons[16].isPressed() || dialogButtons[13].isPressed()) {
                                dialogButtons[3].setText("");
                                dialogButtons[2].setText("1");
                                Codec.instance.playSound(25);
                                // After confirming, counter equals the quantity shown.
                                // applyScreenState then multiplies the price by it and grantItems
                                // hands out that many.
                                counter++;
                                quantityStep = 1;
                                applyScreenState(animDelay);
                                break;
                            }
                            if (Codec.isKeyPressed(256) || dialogButtons[19].isPressed()) {
                                Codec.instance.playSound(24);
                                hideLayer(25);
                                currentState = previousMenuState;
                                // Cancelling resets the quantity, so the next dialog starts again
                                // at one.
                                counter = 0;
                                dialogButtons[3].setText("");
                                dialogButtons[2].setText("");
                            }
                        } else {
                            Codec.instance.playSound(25);
                            counter++;
                            short[][] items = itemTable;
                            int row = rowScrollOffsets[animDelay];
                            int owned = Battle.itemCount(indexOfItem(items[row][0]));
                            // Caps the extra quantity so that the amount owned plus the amount
                            // bought stays within column 8. With a cap of 10 and 3 owned, counter
                            // stops at 6, so 7 are bought and the total is 10. Frame 102 marks the
                            // plus button as used up.
                            if (counter >= items[row][8] - owned - 1) {
                                counter = items[row][8] - owned - 1;
                                dialogButtons[18].setFrame(102, true, Codec.sprites);
                                dialogButtons[17].setFrame(99, true, Codec.sprites);
                            } else {
                                dialogButtons[18].setFrame(101, true, Codec.sprites);
                                dialogButtons[17].setFrame(99, true, Codec.sprites);
                            }
                        }
                    } else {
                        Codec.instance.playSound(25);
                        counter--;
                        if (counter <= 0) {
                            counter = 0;
                            dialogButtons[17].setFrame(100, true, Codec.sprites);
                            dialogButtons[18].setFrame(101, true, Codec.sprites);
                        } else {
                            dialogButtons[17].setFrame(99, true, Codec.sprites);
                            dialogButtons[18].setFrame(101, true, Codec.sprites);
                        }
                    }
                    // The shown quantity is counter + 1, so counter 0 means one item. With a unit
                    // price of 20 and counter 2, this shows "3" and the total shows "60".
                    dialogButtons[2].setText("" + (counter + 1));
                    dialogButtons[3].setText("" + itemTable[rowScrollOffsets[animDelay]][5] * (counter + 1));
                    return;
                }
                handlePurchaseDialog();
                if (!isDragging && Codec.isKeyPressed(16)) {
                    Codec.instance.playSound(26);
                    hideLayer(25);
                    currentState = previousMenuState;
                    return;
                }
                break;
            case 3:
                {
                    if (Codec.isKeyPressed(4)) {
                        dialogChoice--;
                        Codec.instance.playSound(25);
                    } else if (Codec.isKeyPressed(8)) {
                        dialogChoice++;
                        Codec.instance.playSound(25);
                    } else if (Codec.isKeyPressed(16)) {
                        Codec.instance.playSound(26);
                        boolean closeDialog = true;
                        // Choice 0 switches to state 2 and flags a reset. It does so only when
                        // purchases were not blocked with 258.
                        if (dialogChoice == 0 && messageId != 258) {
                            closeDialog = false;
                            hideLayer(25);
                            currentState = 2;
                            nextStateId = 0;
                            resetFlag = 1;
                        }
                        if (closeDialog) {
                            hideLayer(25);
                            currentState = previousMenuState;
                        }
                    }
                    // Wraps the choice between 0 and 1: -1 becomes 1 and 2 becomes 0.
                    dialogChoice = (dialogChoice + 2) % 2;
                    return;
                }
            default:
                break;
        }
    }

    private void handleConfirmDialog() {
        boolean backTouched = dialogButtons[19].isPressed();
        if (dialogButtons[15].isPressed()) {
            dialogChoice = 1;
            if (dialogChoice == 1) {
                Codec.instance.playSound(24);
                if (messageId == 281) {
                    dirty = true;
                }
            }
            hideLayer(25);
            currentState = previousMenuState;
        } else {
            if (!dialogButtons[14].isPressed() && !dialogButtons[16].isPressed()
                    && (countFullTiles() > 0 || !backTouched || !dialogButtons[16].active)) {
                if (Codec.isKeyPressed(256) || backTouched) {
                    Codec.instance.playSound(24);
                    hideLayer(25);
                    currentState = previousMenuState;
                    dirty = true;
                }
            } else {
                dialogChoice = 0;
                boolean closeDialog = true;
                if (dialogChoice == 0) {
                    Codec.instance.playSound(26);
                    switch (messageId) {
                        case 224:
                            Battle.coins -= cost;
                            if (TileMap.currentMode != null) {
                                syncCoins(Battle.coins);
                            }
                            onCoinsSpent();
                            advanceUnitState();
                            advanceUnitState();
                            Codec.instance.saveProgress();
                            closeDialog = false;
                            // done makes the following applyScreenState show message 281 without
                            // closing the layer.
                            done = true;
                            applyScreenState(animDelay);
                            break;
                        case 225:
                            Battle.gems -= cost;
                            onGemsSpent();
                            advanceUnitState();
                            // Two steps move a coin-priced unit (state 6) or a gem-priced unit
                            // (state 7) through state 3 to state 8. With one call it would stop at
                            // 3.
                            advanceUnitState();
                            Codec.instance.saveProgress();
                            closeDialog = false;
                            done = true;
                            applyScreenState(animDelay);
                            break;
                        case 231:
                            closeDialog = false;
                            hideLayer(25);
                            currentState = 0;
                            // This moves to tab 2 with animFrame 3, the same pairing as animFrame
                            // = 1 + animDelay in updateSelection. Message 232 below does the same
                            // for tab 3 with animFrame 4.
                            animDelay = 2;
                            animFrame = 3;
                            updateSelection();
                            for (int i = 0; i < 4; i++) {
                                actionButtons[i].setVisible(false);
                            }
                            selectionBlock.setVisible(false);
                            break;
                        case 232:
                            closeDialog = false;
                            hideLayer(25);
                            Codec.instance.playSound(26);
                            currentState = 0;
                            animDelay = 3;
                            animFrame = 4;
                            updateSelection();
                            for (int i = 0; i < 4; i++) {
                                actionButtons[i].setVisible(false);
                            }
                            selectionBlock.setVisible(false);
                            break;
                        case 281:
                            // With 6 or more full tiles the dialog stays open and shows 279.
                            // Otherwise the unit toggles once between states 8 and 9.
                            if (countFullTiles() >= 6) {
                                closeDialog = false;
                                isSelecting = true;
                                applyScreenState(animDelay);
                            } else {
                                advanceUnitState();
                                Codec.instance.saveProgress();
                            }
                            dirty = true;
                            break;
                        default:
                            break;
                    }
                } else if (dialogChoice == 1) {
                    Codec.instance.playSound(24);
                    dirty = true;
                }
                if (closeDialog) {
                    hideLayer(25);
                    currentState = previousMenuState;
                    // Applies the frame chosen through nextState when the dialog closes.
                    animFrame = nextState;
                    dirty = true;
                }
            }
        }
        dialogChoice = (dialogChoice + 2) % 2;
    }

    private void handlePurchaseDialog() {
        if (dialogButtons[15].isPressed()) {
            dialogChoice = 1;
            Codec.instance.playSound(24);
            hideLayer(25);
            currentState = previousMenuState;
        } else if (dialogButtons[14].isPressed() || dialogButtons[16].isPressed()) {
            dialogChoice = 0;
            boolean closeDialog = true;
            if (dialogChoice == 0) {
                Codec.instance.playSound(26);
                switch (messageId) {
                    case 226:
                        Battle.coins -= cost;
                        if (TileMap.currentMode != null) {
                            syncCoins(Battle.coins);
                        }
                        onCoinsSpent();
                        advanceUnitState();
                        grantItems();
                        Codec.instance.saveProgress();
                        break;
                    case 227:
                        Battle.gems -= cost;
                        onGemsSpent();
                        advanceUnitState();
                        grantItems();
                        Codec.instance.saveProgress();
                        break;
                    case 231:
                        closeDialog = false;
                        hideLayer(25);
                        currentState = 0;
                        animDelay = 2;
                        animFrame = 3;
                        updateSelection();
                        break;
                    case 232:
                        closeDialog = false;
                        hideLayer(25);
                        currentState = 0;
                        animDelay = 3;
                        animFrame = 4;
                        updateSelection();
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < 4; i++) {
                    actionButtons[i].setVisible(false);
                }
                selectionBlock.setVisible(false);
            }
            if (closeDialog) {
                Codec.instance.playSound(24);
                hideLayer(25);
                currentState = previousMenuState;
            }
        } else if (Codec.isKeyPressed(256) || dialogButtons[19].isPressed()) {
            Codec.instance.playSound(24);
            hideLayer(25);
            currentState = previousMenuState;
        }
        dialogChoice = (dialogChoice + 2) % 2;
    }

    /**
     * Maps item ids 207, 206, 210, 209 and 208 to slots 0 to 4. Any other id gives -1.
     */
    private static int indexOfItem(int n) {
        int i = -1;
        switch (n) {
            case 207:
                i = 0;
                break;
            case 206:
                i = 1;
                break;
            case 210:
                i = 2;
                break;
            case 209:
                i = 3;
                break;
            case 208:
                i = 4;
                break;
        }
        return i;
    }

    private void grantItems() {
        int itemIndex = indexOfItem(itemTable[rowScrollOffsets[animDelay]][0]);
        int amount = this.counter;
        // Items whose id has no slot are skipped, so nothing is added for them.
        if (itemIndex != -1) {
            Battle.addItem(itemIndex, amount, true);
        }
    }

    /**
     * Only tabs 0 and 1 have state transitions. States not listed keep their value.
     */
    private void advanceUnitState() {
        if (animDelay == 0) {
            short state = unitTable[rowScrollOffsets[animDelay]][5];
            int newState = -1;
            switch (state) {
                case 0:
                    newState = 3;
                    break;
                case 1:
                    newState = 6;
                    break;
                case 2:
                    newState = 7;
                    break;
                case 3:
                    newState = 8;
                    break;
                case 4:
                    newState = 6;
                    break;
                case 5:
                    newState = 7;
                    break;
                case 6:
                case 7:
                    newState = 3;
                    break;
                // States 8 and 9 toggle into each other, setting the unit flag on the way to 9 and
                // clearing it on the way back to 8.
                case 8:
                    newState = 9;
                    setUnitFlag(rowScrollOffsets[animDelay], true);
                    break;
                case 9:
                    setUnitFlag(rowScrollOffsets[animDelay], false);
                    newState = 8;
                    break;
                default:
                    break;
            }
            if (newState != -1) {
                unitTable[rowScrollOffsets[animDelay]][5] = (short) newState;
            }
            return;
        }
        if (animDelay == 1) {
            short state = itemTable[rowScrollOffsets[animDelay]][10];
            int newState = -1;
            switch (state) {
                case 1:
                    newState = 6;
                    break;
                case 2:
                    newState = 7;
                    break;
                case 4:
                    newState = 6;
                    break;
                case 5:
                    newState = 7;
                    break;
                default:
                    break;
            }
            if (newState != -1) {
                itemTable[rowScrollOffsets[animDelay]][10] = (short) newState;
            }
        }
    }

    /**
     * Rows in states 2, 5 or 7 become 1, 4 or 6, and their count is multiplied by 300. For
     * example, state 2 with count 5 becomes state 1 with count 1500. A second run leaves the rows
     * unchanged, because 1, 4 and 6 are not converted again.
     */
    public static void normalizeTable(short[][] table) {
        for (int row = 0; row < table.length; row++) {
            short state = table[row][sliceStepFor(table)];
            short count = table[row][sliceCountFor(table)];
            if (state == 2 || state == 5 || state == 7) {
                switch (state) {
                    case 2:
                        state = 1;
                        // The compound assignment narrows back to short, so any count above 109
                        // wraps around. For example, 110 * 300 = 33000, which is more than 32767.
                        count *= 300;
                        break;
                    case 5:
                        state = 4;
                        count *= 300;
                        break;
                    case 7:
                        state = 6;
                        count *= 300;
                        break;
                    default:
                        break;
                }
            }
            table[row][sliceStepFor(table)] = state;
            table[row][sliceCountFor(table)] = count;
        }
    }

    private void updateSelection() {
        this.gunButtons[88].setVisible(false);
        this.gunButtons[89].setVisible(false);
        if (Codec.isKeyPressed(4)) {
            this.animDelay--;
            this.dirty = true;
            Codec.instance.playSound(25);
        } else if (Codec.isKeyPressed(8)) {
            this.animDelay++;
            this.dirty = true;
            Codec.instance.playSound(25);
        } else if (Codec.isKeyPressed(16) || Codec.isKeyPressed(2) || Application.backPressed) {
            Application.backPressed = false;
            Codec.instance.playSound(26);
            // Selecting a tab sets animFrame to one more than the tab index. previousTab = -1
            // makes updateTab rebuild even the same tab.
            this.animFrame = 1 + this.animDelay;
            this.dirty = true;
            this.previousTab = -1;
        } else if (Codec.isKeyPressed(256) || Application.busy) {
            this.initButtonGroups();
            Application.busy = false;
            Codec.instance.playSound(24);
            int freeOffsets;
            // Pending actions run only with 1 to 6 full tiles. Otherwise the selection dialog
            // opens, showing 280 with none and 279 with 6 or more.
            if ((freeOffsets = countFullTiles()) > 0 && freeOffsets <= 6) {
                switch (pendingAction2) {
                    case 0:
                    case 1:
                        this.setLevelIndex(Application.selectedLevel, 24);
                        pendingAction2 = -1;
                        Application.busy3 = false;
                        break;
                    case 2:
                        this.hideLayer(24);
                        this.enterLayer(10);
                        pendingAction2 = -1;
                        Application.busy3 = false;
                        break;
                    // Cases 3 and 4 leave pendingAction2 set, unlike the other cases.
                    case 3:
                        this.hideLayer(24);
                        this.enterLayer(18);
                        Application.busy3 = false;
                        Application.refreshStore();
                        break;
                    case 4:
                        this.hideLayer(24);
                        this.enterLayer(17);
                        Application.busy3 = false;
                        Application.refreshStore();
                        break;
                    case 5:
                        this.hideLayer(24);
                        this.enterLayer(39);
                        pendingAction2 = -1;
                        Application.busy3 = false;
                        Application.refreshStore();
                        break;
                    default:
                        break;
                }
            } else {
                this.previousMenuState = this.currentState;
                this.currentState = 1;
                this.isSelecting = true;
                this.applyScreenState(this.animDelay);
                this.enterLayer(25);
                return;
            }
        }
        // Wraps the tab index, so -1 becomes 3 and 4 becomes 0.
        this.animDelay = (this.animDelay + tabCount) % tabCount;
        this.updateTab();
        for (int i = 0; i < tabCount; i++) {
            int paletteRow = 24;
            // The selected tab uses palette row 23 and offset 25 + 2i, the others use 24 and 26 +
            // 2i. For example, tab 1 gets 23 and 27 when selected and 24 and 28 when not.
            int yOffset = 26 + (i << 1);
            if (i == this.animDelay) {
                paletteRow--;
                yOffset--;
            }
            // Only the first button of each pair is checked for null before both are set.
            if (this.gunButtons[i + 7] != null) {
                this.gunButtons[i + 7].setFrame(paletteRow, true, Codec.sprites);
                this.gunButtons[i + 11].setFrame(yOffset, true, Codec.sprites);
            }
        }
    }

    private static void refreshStore() {
        // Without a current mode, nothing is refreshed.
        if (TileMap.currentMode != null) {
            TileMap.currentMode.refreshItems();
            if (!TileMap.currentMode.isActive()) {
                TileMap.currentMode.activate();
            }
            Battle.refreshDisplay();
        }
    }

    private void updateTab() {
        // The tab is rebuilt only when it changes. Keys are reset so that the press which changed
        // it does not act on the new tab.
        if (this.previousTab != this.animDelay) {
            this.previousTab = this.animDelay;
            this.dirty = true;
            Codec.resetKeys();
            // Tabs 2 and 3 show the shop, and tabs 0 and 1 show the items.
            if (this.animDelay == 3 || this.animDelay == 2) {
                this.setItemsVisible(false);
                this.setShopVisible(true);
                this.gunButtons[84].setVisible(false);
            } else {
                this.setShopVisible(false);
                this.setItemsVisible(true);
            }
            switch (this.animDelay) {
                case 0:
                    this.selectStoreTab();
                    break;
                case 1:
                    this.refreshStageButtons();
                    break;
                case 2:
                    this.showIntro();
                    break;
                case 3:
                    this.showPurchaseState();
                    break;
                default:
                    break;
            }
        }
    }
}
