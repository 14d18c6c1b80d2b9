public final class Application extends World implements GameLogic {
    public static int startCommand;
    public static int resetScoreCommand;
    public static int highScoreCommand;
    public static int backCommand;
    public static int selectCommand;
    public static int openShopCommand;
    public static int buyCommand;
    public static int statusCommand;
    public static int nextCommand;
    public static int previousCommand;
    public static int retryCommand;
    private static int columnWidth;
    public static int purchaseCommand;
    public static int cursorY2;
    public static int gridColumns;
    public static int gridRows;
    private String[][] labels;
    private byte[][] commandBytes;
    public static GameLogic instance;
    private byte[][] backgroundData;
    private Block[] menuButtons;
    public static boolean showFirstOption;
    private static boolean hasSoundBar;
    private static boolean secondOptionalItemEnabled;
    public static boolean enabled;
    private int menuButtonCount;
    private static boolean needsReload = false;
    private int menuSelection;
    private Block[] auxItems;
    private static boolean fullMapMode = false;
    static boolean isLoaded = false;
    private int columnOffset;
    private int anchorX;
    private int itemSpacing;
    private int itemBaseX;
    private int itemCount;
    private int savedCursorX;
    private int savedCursorY;
    private Block[] levelRowItems;
    private Block[] bottomItems;
    /**
     * Tab 0 starts disabled and the other four start enabled. The array has one entry per tab.
     */
    public static boolean[] enabledFlags = {false, true, true, true, true};
    /**
     * Each row holds the sub-tab flags for the tab at the same index. Only sub-tab 0 of tab 0
     * starts disabled.
     */
    public static boolean[][] enabledCells = {{false, true, true}, {true, true, true}, {true, true, true}, {true, true, true},
            {true, true, true}};
    private Block[] panelItems;
    /**
     * The runtime array type is Block, so only Block instances can be stored even though the
     * declared type is Movable.
     */
    private static Movable[] toggleNodes = new Block[2];
    private Block[] gunButtons;
    private Block[] iconItems;
    public static int focusState;
    private Block[] buttonItems;
    private Block[] footerButtons;
    private Block backButton;
    private Block backItem;
    private Block fourthTab;
    private Block consoleEnabled;
    private Block cancelButton;
    private Block helpButton;
    private Block guardButton;
    private Block anchorX2;
    private Block rightArrow;
    private Block hintItem;
    private Block coinItem;
    private Block[] gemButtons;
    private Block backItem2;
    private Block[] optionItems;
    private Block mapFrame;
    private Block minimapLayer;
    private Block coinLabel;
    private Block orbWidget;
    private Block retryItem;
    private Block hintLabel;
    private Block menuCloseButton;
    private Block pauseItem;
    private Block confirmButton;
    private Block footerLabel;
    private Block okItem;
    private Block cancelItem;
    private short[][] itemTable2;
    private int lastFrame;
    private int lastState;
    private static int mapRows;
    private static int lastIndex;
    private static int overlayLayerId;
    private static int fallbackState;
    private static int hudLayerId;
    private static int togglePanelId;
    private static int levelTimerA;
    private static int defaultTab;
    private static int closeTab;
    private static int jumpForce;
    private static int gravity;
    private static int exitPhase;
    private static int smallTileSize;
    private static int largeTileSize;
    private static int damageMin;
    private static int damageMax;
    private static int armor;
    private static int regenDelay;
    private static int regenRate;
    private static int fontSize;
    private static int expGain;
    private static int levelCap;
    private static int cooldown;
    private static int clickTarget;
    private static int bankTab;
    private static int rangeMin;
    private static int startGold;
    private static int shopTier;
    private static int bossLevel;
    private static int[] inGameLinkIds = new int[8];
    private static int[] itemIndexes = new int[10];
    private static int shopCineId;
    private static int helpCineId;
    private static int idleState;
    private static int alternateState;
    private byte flagByte;
    private static int pauseTicks;
    private static int currentStep = -1;
    private static int rewardProgress;
    private static int rewardGold;
    static int bestScore;
    private static Block[] gunList = new Block[9];
    static int lastChoice = -1;
    private static int lastIndexB = -1;
    private static int sequenceTimer;
    private static int retryCount;
    /**
     * Integer.MAX_VALUE is the starting value, so any real x is smaller than it.
     */
    private static int maxScore = Integer.MAX_VALUE;
    private static int baseY2;
    private static int stepAn;
    private static int segmentCount;
    private static int bonusScore;
    private static int endPos;
    private static int loadTotal;
    private static int stepAs;
    private static int stepAt;
    /**
     * Same starting value as maxScore, so any real y is smaller than it.
     */
    private static int maxIndex = Integer.MAX_VALUE;
    static boolean busy2;
    private boolean hasChoice;
    private static Block[] menuItems = new Block[19];
    private boolean finished;
    private static int animPhase = -1;
    private static int animCount;
    private boolean dirty2;
    public static int[] colorTable = new int[4];
    private static int[] colorStore = new int[4];
    private static Block[] menuNodes = new Block[2];
    private static int lastIndexD = -1;
    private static int modeTimer;
    private static int scrollLimit;
    private static int scrollOrigin;
    private static int stepAy;
    private static int stepAz;
    private static int stepBa;
    private static int stepBb;
    public static boolean firstRunFlag = true;
    /**
     * There are two rows of five frames, and both rows must stay the same length.
     */
    private static int[][] keyCodes = {{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    /**
     * This array runs parallel to keyCodesB, index for index.
     */
    private static int[] keyCodesA = {30, 31, 32, 33};
    private static int[] keyCodesB = {46, 47, 48, 49};
    private static Movable[] nodeStore = new Movable[600];
    /**
     * Like toggleNodes, this array only accepts Block instances despite its Movable type.
     */
    private static Movable[] nodeStoreB = new Block[2];
    private Movable currentNode;
    private int screenState;
    /**
     * Every row has eleven columns. Rows of buyLevelTable and cashTable use the same width.
     */
    public static short[][] upgradeTable = {{206, 211, 1, 0, 0, 250, 100, 0, 99, 0, 6},
            {207, 212, 6, 0, 0, 500, 100, 0, 99, 0, 6}, {210, 215, 2, 0, 0, 2, 0, 0, 99, 0, 7},
            {209, 214, 3, 0, 0, 1000, 0, 0, 99, 0, 6}, {208, 213, 5, 0, 0, 4, 100, 0, 99, 0, 7}};
    private static short[][] buyLevelTable = {{216, 219, 7, 0, 0, 10, 235, 0, 0, 0, 7}};
    private static short[][] cashTable = {{216, 219, 0, 0, 0, 60, 235, 0, 0, 0, 7}, {218, 220, 4, 0, 0, 130, 236, 0, 0, 0, 7}};
    /**
     * The 18 rows start out null and are filled elsewhere before they are read.
     */
    public static short[][] unitTable = new short[18][];
    public static short[] pendingSlots = new short[6];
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
    public static int selectedCashIndex;
    private int animFrame;
    private int animDelay;
    private int previousTab;
    private static int tabCount = 4;
    private static boolean backPressed = false;
    private static boolean busy = false;
    /**
     * The first seven entries equal walkFrames. The last three are extra frames past that set.
     */
    private static int[] shiftedWidgetIds = {257, 269, 251, 247, 275, 263, 281, 591, 331, 318};
    private int[] buyCounts;
    private int[] bottomCoords;
    private int[] listLength;
    private boolean dirty;
    private boolean animating;
    private static int shownLevel = -1;
    private static int shownCoins = -1;
    private static int shownGems = -1;
    private int cashOptionCount;
    private int nextStateId;
    private int stateTimer;
    private boolean directPurchase;
    private boolean listOpen;
    private int shopPendingAction;
    private int infoPageCount;
    private int infoScroll;
    private boolean choiceMade;
    private boolean flagC;
    private boolean flagM;
    private boolean hintsEnabled;
    public static boolean hasNetwork;
    private boolean chatVisible;
    private int loadStep;
    private int stepBx;
    private int stepBy;
    private boolean isSelected;
    private int confirmChoice;
    private int iapChoice;
    private int activeLayer;
    private int cursorY;
    private static int resetFlag;
    public static boolean isReady;
    public static int spireType;
    public static boolean debugMode;
    public static boolean newGameSelected;
    private static boolean quickPlaySelected;
    public static boolean busy3;
    public static boolean resumeSelected;
    public static boolean isScrolling;
    private static boolean helpOpened;
    public static boolean gameCompleted;
    static boolean optionsFromGame = false;
    static boolean resumeRequested = false;
    private int levelSubState;
    private boolean isChecked;
    private int column;
    private int lastColumn;
    private int cursorPos;
    private boolean exitFlag;
    private Block cursorIcon;
    private Block prayerBar;
    private Block[] actorIcons;
    private Block[] actionButtons;
    private Movable[] minimapTargets;
    private int actorCount;
    private int resourceCount;
    /**
     * This array runs parallel to menuWidths, with one frame per step. An entry of -1 marks a
     * step without a frame.
     */
    private static int[] menuIds = {37, 27, 28, 29, 35, 36, -1, 30, 31, 32, 33, 34, -1, 30, 31, 32};
    /**
     * Must stay exactly as long as menuIds, since both are read with the same step index.
     */
    private static int[] menuWidths = {170, 50, 50, 80, 70, 80, 50, 50, 70, 80, 70, 70, 50, 50, 70, 80};
    private int[] menuChoices;
    private boolean[] activeFlags;
    private int bossStage;
    private int optionCount;
    private int currentLayer;
    private boolean helpRequested;
    private String[] labels2;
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
    private Block[] itemIcons;
    private Block[] itemSlots;
    private Block[] itemAmountLabels;
    private Block selectionHighlight;
    private Block selectionCursor;
    private int[] itemFrames;
    private int[] itemAmounts;
    static int selectedSlot = -1;
    /**
     * The six frame sets each hold seven entries. The same index is used across all of them, so
     * they must stay equal in length.
     */
    private static int[] standFrames = {256, 268, 250, 246, 274, 262, 280};
    private static int[] walkFrames = {257, 269, 251, 247, 275, 263, 281};
    private static int[] runFrames = {258, 270, 252, 248, 276, 264, 282};
    private static int[] jumpFrames = {259, 271, 253, 249, 277, 265, 283};
    private static int[] fallFrames = {260, 272, 254, 523, 278, 266, 284};
    private static int[] landFrames = {261, 273, 255, 524, 279, 267, 285};
    /**
     * Set 0 is fallFrames, not standFrames. An index stored in lastAction2 follows this order,
     * and -1 means no set is chosen.
     */
    private static int[][] keyTables = {fallFrames, standFrames, walkFrames, runFrames, jumpFrames, landFrames};
    private static int lastAction2 = -1;
    private Movable selfNode;

    /**
     * All slot arrays are sized from tabCount at construction, so a later change to
     * tabCount does not resize them.
     */
    public Application() {
        selfNode = this;
        labels = new String[17][];
        columnOffset = 0;
        anchorX = 0;
        itemSpacing = 0;
        itemBaseX = 0;
        itemCount = 0;
        savedCursorX = -1;
        savedCursorY = -1;
        levelRowItems = new Block[10];
        bottomItems = new Block[23];
        panelItems = new Block[3];
        gunButtons = new Block[100];
        iconItems = new Block[19];
        buttonItems = new Block[20];
        footerButtons = new Block[48];
        optionItems = new Block[10];
        itemTable2 = new short[16][];
        lastFrame = -1;
        flagByte = 0;
        finished = false;
        dirty2 = true;
        currentNode = null;
        screenState = 0;
        previousTab = -1;
        buyCounts = new int[tabCount];
        bottomCoords = new int[tabCount];
        listLength = new int[tabCount];
        lastColumn = -1;
        exitFlag = false;
        actorCount = 0;
        resourceCount = 0;
        menuChoices = new int[5];
        activeFlags = new boolean[5];
        optionCount = 3;
        labels2 = new String[13];
        stepCo = -1;
        isAnimated = true;
        pendingAction = -1;
        // The static instance is set last, after every field of this screen has been initialised.
        instance = this;
    }

    /**
     * labels holds 17 rows, so the index must be 0..16.
     */
    public final void setLabels(String[] values, int index) {
        labels[index] = values;
    }

    public final int getScreenId() {
        return 41;
    }

    /**
     * Rebuilds the main menu. There are nine buttons, less one for each optional entry that is
     * turned off, so the menuButtons array is 7, 8 or 9 long.
     */
    public final void showLayout2() {
        fullMapMode = false;
        needsReload = true;
        // Scroll and focus are reset before the layout is loaded, so the menu always opens at the
        // origin with nothing focused.
        GameCanvas.current.setScrollX(0);
        GameCanvas.current.setScrollY(0);
        GameCanvas.current.setFocus(-1);
        loadLayout(commandBytes, 2, 2);
        loadBackground(backgroundData, 2, 2);
        menuButtonCount = 9;
        if (!hasSoundBar) {
            menuButtonCount--;
        }
        if (!secondOptionalItemEnabled) {
            menuButtonCount--;
        }
        menuButtons = new Block[menuButtonCount];
        Block firstButton = (Block) findNode(150);
        Block secondButton = (Block) findNode(151);
        Drawable firstDecoration = (Block) findNode(165);
        Drawable secondDecoration = (Block) findNode(166);
        // Slot 0 is node 150 or node 151, depending on showFirstOption. The other node, its
        // decoration and one of 152/153 are hidden, so only one variant is ever on screen.
        if (showFirstOption) {
            menuButtons[0] = firstButton;
            secondButton.setVisible(false);
            firstButton.setVisible(true);
            secondDecoration.setVisible(false);
            firstDecoration.setVisible(true);
            ((Block) findNode(152)).setVisible(false);
            ((Block) findNode(153)).setVisible(true);
        } else {
            menuButtons[0] = secondButton;
            secondButton.setVisible(true);
            firstButton.setVisible(false);
            secondDecoration.setVisible(true);
            firstDecoration.setVisible(false);
            ((Block) findNode(152)).setVisible(true);
            ((Block) findNode(153)).setVisible(false);
        }
        // Disabled optional entries are hidden and skipped when filling the button list
        int skipped = 0;
        // Slots from 1 up map to consecutive node ids starting at 152. Each disabled optional
        // entry shifts the later slots up by one id.
        for (int slot = 1; slot < menuButtons.length; slot++) {
            // With both optional entries on, slots 1..8 map to 152..159. With only 154 off, slot 3
            // becomes 155 and slot 7 becomes 159.
            int nodeId = slot + 151 + skipped;
            if (!hasSoundBar && nodeId == 154) {
                skipped++;
                nodeId++;
                ((Block) findNode(154)).setVisible(false);
                ((Block) findNode(509)).setVisible(false);
                ((Block) findNode(164)).setVisible(false);
            }
            // This check comes after the 154 check, so one slot can skip both ids. With both
            // entries off, slot 3 goes 154 -> 155 -> 156, and slot 6 ends at 6+151+2 = 159.
            if (!secondOptionalItemEnabled && nodeId == 155) {
                skipped++;
                nodeId++;
                ((Block) findNode(155)).setVisible(false);
                ((Block) findNode(510)).setVisible(false);
            }
            // The last slot always lands on node 159, whatever the count. This keeps
            // menuButtonCount and the skip logic in step.
            Block button = (Block) findNode(nodeId);
            menuButtons[slot] = button;
        }
        findNode(161);
        findNode(164);
    }

    public final void showLayout1() {
        loadLayout(commandBytes, 1, 1);
        loadBackground(backgroundData, 1, 1);
    }

    public final void showLayout5() {
        loadLayout(commandBytes, 5, 6);
        loadBackground(backgroundData, 5, 6);
    }

    public final void showLayout3() {
        loadLayout(commandBytes, 3, 4);
        loadBackground(backgroundData, 3, 4);
    }

    public final void showLayout4() {
        loadLayout(commandBytes, 4, 39);
        loadBackground(backgroundData, 4, 39);
        findNode(148);
    }

    public final void showLayout32() {
        loadLayout(commandBytes, 32, 5);
        loadBackground(backgroundData, 32, 5);
    }

    public final void showLayout7() {
        loadLayout(commandBytes, 7, 8);
        loadBackground(backgroundData, 7, 8);
    }

    public final void showLayout8() {
        loadLayout(commandBytes, 8, 9);
        loadBackground(backgroundData, 8, 9);
    }

    public final void showLayout9() {
        loadLayout(commandBytes, 9, 17);
        loadBackground(backgroundData, 9, 17);
    }

    public final void showLayout40() {
        // This is the only layout loader that returns early when commandBytes is null. In that
        // case nothing is loaded and the current layout stays.
        if (commandBytes == null) {
            return;
        }
        loadLayout(commandBytes, 40, 40);
        loadBackground(backgroundData, 40, 40);
    }

    /**
     * Fills up to five inventory slots from Inventory.items. Icon nodes are 499..503, slot frames
     * 504..508 and amount labels 545..549. Everything is hidden first, so slots left over from a
     * previous fill never stay visible.
     */
    private void initItemPanel() {
        itemIcons = new Block[5];
        itemSlots = new Block[5];
        itemAmountLabels = new Block[5];
        itemFrames = new int[5];
        this.itemAmounts = new int[5];
        selectionHighlight = (Block) findNode(497);
        selectionCursor = (Block) findNode(498);
        // Filling stops at Inventory.capacity or at the end of Inventory.items, whichever comes
        // first. Each filled slot uses one of the five fixed panel entries.
        int maxItems = Inventory.capacity;
        for (int slot = 0; slot < 5; slot++) {
            itemIcons[slot] = (Block) findNode(slot + 499);
            itemIcons[slot].setVisible(false);
            itemSlots[slot] = (Block) findNode(slot + 504);
            itemSlots[slot].setVisible(false);
            itemAmountLabels[slot] = (Block) findNode(slot + 545);
            itemAmountLabels[slot].setVisible(false);
        }
        itemCount = 0;
        // Show one slot per owned item kind, each kind with its own icon frame
        for (int entry = 0; entry < Inventory.items.length && itemCount < maxItems; entry++) {
            // Only kinds with a positive amount get a slot. Kinds other than 0..4 are passed over
            // without taking a slot.
            if (Inventory.items[entry][1] > 0) {
                switch (Inventory.items[entry][0]) {
                    case 0:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Inventory.getValue(Inventory.items[entry][0])));
                            // Kinds 0..4 use base frames 42, 44, 46, 48 and 50. The icon shows
                            // base+1 while unselected, and the plain base frame marks the selected
                            // slot.
                            itemFrames[itemCount] = 42;
                            itemAmounts[itemCount] = Inventory.items[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, GameCanvas.spriteSheet);
                            itemCount++;
                            break;
                        }
                    case 1:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Inventory.getValue(Inventory.items[entry][0])));
                            itemFrames[itemCount] = 44;
                            itemAmounts[itemCount] = Inventory.items[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, GameCanvas.spriteSheet);
                            itemCount++;
                            break;
                        }
                    case 2:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Inventory.getValue(Inventory.items[entry][0])));
                            itemFrames[itemCount] = 46;
                            itemAmounts[itemCount] = Inventory.items[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, GameCanvas.spriteSheet);
                            itemCount++;
                            break;
                        }
                    case 3:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Inventory.getValue(Inventory.items[entry][0])));
                            itemFrames[itemCount] = 48;
                            itemAmounts[itemCount] = Inventory.items[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, GameCanvas.spriteSheet);
                            itemCount++;
                            break;
                        }
                    case 4:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Inventory.getValue(Inventory.items[entry][0])));
                            itemFrames[itemCount] = 50;
                            itemAmounts[itemCount] = Inventory.items[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, GameCanvas.spriteSheet);
                            itemCount++;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // Cursor placement assumes slots 0 and 1 are evenly spaced. With x of 20 and 50 the
        // spacing is 30, so slot 3 puts the cursor at 20 + 3*30 = 110.
        itemBaseX = itemSlots[0].getX();
        itemSpacing = itemSlots[1].getX() - itemBaseX;
        // The -1/-1 pair means "not captured yet". The cursor's layout position is stored once and
        // reused when nothing is selected, even after the cursor has been moved.
        if (savedCursorX == -1 && savedCursorY == -1) {
            savedCursorX = selectionCursor.getX();
            savedCursorY = selectionCursor.getY();
        }
        // selectedSlot is static and survives panel rebuilds. It is synced from
        // Inventory.selectedIndex only while the inventory cursor is active.
        if (Inventory.cursor.active) {
            if (Inventory.selectedIndex != selectedSlot) {
                selectedSlot = Inventory.selectedIndex;
            }
        }
        // A selection is shown only when a slot is chosen and the cursor is active. Otherwise
        // control falls through, the cursor returns to its stored position and the highlight is
        // hidden.
        if (selectedSlot != -1) {
            if (Inventory.cursor.active) {
                selectionCursor.setPosition(itemSpacing * selectedSlot + itemBaseX, selectionCursor.getY());
                selectionHighlight.setVisible(true);
                selectionHighlight.setFrame(itemFrames[selectedSlot], false, GameCanvas.spriteSheet);
                itemIcons[selectedSlot].setVisible(true);
                itemIcons[selectedSlot].setFrame(itemFrames[selectedSlot], false, GameCanvas.spriteSheet);
                return;
            }
        }
        selectionCursor.setPosition(savedCursorX, savedCursorY);
        selectionHighlight.setVisible(false);
    }

    /**
     * Builds the level screen. Buttons come from nodes 170..179 and list entries from nodes
     * 190..212.
     */
    public final void showLayout10() {
        loadLayout(commandBytes, 10, 10);
        loadBackground(backgroundData, 10, 10);
        for (int index = 0; index < 10; index++) {
            levelRowItems[index] = (Block) findNode(index + 170);
            // Only indices 5..9 are forced visible here. The first five keep the visibility the
            // layout gave them.
            if (index >= 5) {
                levelRowItems[index].setVisible(true);
            }
        }
        findNode(181);
        Block titleText = (Block) findNode(180);
        Block subtitleText = (Block) findNode(182);
        for (int index = 0; index < bottomItems.length; index++) {
            bottomItems[index] = (Block) findNode(index + 190);
        }
        // Walk the nodes of layer 10, following the selected child where a node has children
        for (Node node = firstNode(10); node != null; node = node.children == null ? node.next : node.children[(node.attributes[10] << 1) + 1]) {
            int id = -1;
            short type = node.type;
            // Only types 300..302 are read as Blocks with ids. Any other node keeps id -1 and is
            // left alone.
            if (type == 300 || type == 301 || type == 302) {
                id = ((Block) node).getId();
            }
            switch (id) {
                case 193:
                case 194:
                case 195:
                    ((Block) node).setAttribute(1, 4);
                    ((Block) node).setFrame(1, true, GameCanvas.spriteSheet);
                    break;
                case 208:
                case 209:
                case 210:
                    ((Block) node).setAttribute(1, 0);
                    ((Block) node).setFrame(3, true, GameCanvas.spriteSheet);
                    break;
                default:
                    break;
            }
        }
        // The offset is cleared before layoutLevelButtons, so the list always starts at the top
        // when the screen opens.
        activeLayer = 0;
        layoutLevelButtons();
        // In mode 1 the title is string 150+column from table 1, and the subtitle copies
        // the title's text.
        if (levelSubState == 1) {
            titleText.setText(getString(1, 150 + column));
            subtitleText.setText(titleText.text);
            refreshLevelDetails();
        }
    }

    public final void showLayout11() {
        loadLayout(commandBytes, 11, 16);
        loadBackground(backgroundData, 11, 16);
    }

    public final void showLayout12() {
        loadLayout(commandBytes, 12, 18);
        loadBackground(backgroundData, 12, 18);
    }

    public final void showLayout13() {
        loadLayout(commandBytes, 13, 11);
        loadBackground(backgroundData, 13, 11);
    }

    public final void showLayout15() {
        loadLayout(commandBytes, 15, 19);
        loadBackground(backgroundData, 15, 19);
    }

    public final void showLayout17() {
        loadLayout(commandBytes, 17, 13);
        loadBackground(backgroundData, 17, 13);
        panelItems[0] = (Block) findNode(87);
        panelItems[1] = (Block) findNode(88);
        panelItems[2] = (Block) findNode(89);
    }

    public final void showLayout16() {
        loadLayout(commandBytes, 16, 3);
        loadBackground(backgroundData, 16, 3);
    }

    public final void showLayout19() {
        loadLayout(commandBytes, 19, 7);
        loadBackground(backgroundData, 19, 7);
    }

    public final void showLayout18() {
        loadLayout(commandBytes, 18, 14);
        loadBackground(backgroundData, 18, 14);
    }

    public final void showEmptyLayout() {}

    public final void showLayout21() {
        loadLayout(commandBytes, 21, 21);
        loadBackground(backgroundData, 21, 21);
        // Node 101 is left as it is, while node 102 starts disabled and hidden. toggleNodes is a
        // Block array, so storing a Movable that is not a Block throws ArrayStoreException.
        toggleNodes[0] = (Movable) findNode(101);
        toggleNodes[1] = (Movable) findNode(102);
        ((Node) toggleNodes[1]).setEnabled(false);
        ((Node) toggleNodes[1]).setVisible(false);
    }
}
