// Menu, shop, level-select and purchase-confirmation handling: building confirmation texts,
// routing main and in-game menu choices, and updating the level-select rows and columns.
public final class Application
extends World
implements
GameLogic
{
    public static int cursorX;
    public static int frameCount;
    public static int tickCount;
    private String[][] labels;
    public static GameLogic activeListener;
    private byte[][] backgroundData;
    private Block[] menuButtons;
    public static boolean muted;
    private static boolean hasSoundBar;
    public static boolean enabled;
    private static boolean needsReload = false;
    private static boolean inGameMenuShown = false;
    static boolean resumeOverlay = false;
    private int selectionIndex;
    private Block[] levelRowItems;
    private Block[] bottomItems;
    // true marks a level that cannot be chosen
    public static boolean[] lockedLevels = new boolean[]{false, true, true, true, true};
    // true marks a stage of a level that cannot be chosen
    public static boolean[][] lockedStages = new boolean[][]{new boolean[]{false, true, true}, new boolean[]{true, true, true}, new boolean[]{true, true, true}, new boolean[]{true, true, true}, new boolean[]{true, true, true}};
    private Block[] gunButtons;
    private Block[] footerButtons;
    private Block confirmButton;
    private Block backButton;
    private short[][] itemTable2;
    private int lastSlot;
    private static int lastIndex;
    private static int levelTimerA;
    private static int defaultTab;
    private static int closeTab;
    private static int cooldown;
    private static int clickTarget;
    private static int bossLevel;
    private static int[] inGameLinkIds = new int[8];
    private static int[] itemIndexes = new int[10];
    private static int shopCineId;
    private static int helpCineId;
    static int lastChoice = -1;
    public static boolean firstRunFlag = true;
    private static int[][] keyCodes = new int[][]{new int[]{57, 58, 59, 60, 55}, new int[]{61, 62, 63, 64, 56}};
    private static Movable[] storedNodes = new Block[2];
    private int currentState;
    public static int shopOrigin;
    private boolean complete;
    private boolean isSelecting;
    private int animFrame;
    private int selectedTab;
    private int previousTab;
    private static int tabCount = 4;
    private int[] sub_menu_cursorPos;
    private int[] menuValues;
    private int chosenOption;
    private int nextStateId;
    private boolean choiceMade;
    public static boolean hasNetwork;
    private boolean chatVisible;
    private int confirmChoice;
    private int iapChoice;
    private int activeLayer;
    private int cursorY;
    private static int resetFlag;
    public static boolean isReady;
    public static boolean isAnimated;
    public static boolean newGameSelected;
    private static boolean quickPlaySelected;
    public static boolean busy;
    public static boolean resumeSelected;
    public static boolean isScrolling;
    private static boolean mainMenuPending;
    static boolean optionsFromGame = false;
    static boolean resumeRequested = false;
    private int levelSubState;
    private boolean selectionChanged;
    private int column;
    private int lastColumn;
    private int cursorPos;
    private Block prayerBar;
    private Block[] actionButtons;
    private int[] menuChoices;
    private boolean[] activeFlags;
    private int currentLayer;
    private boolean helpOpened;
    private boolean initDone;
    private boolean introShown;
    private int[] gunLevels;
    private int pendingAction;
    private static int lastAction = -1;

    private void buildIapConfirmText() {
        this.currentState = 3;
        this.hideLayer(27);
        this.enterLayer(31);
        String text = String.valueOf(this.formatLabel(1, 268)) + "\n\n" + this.formatLabel(1, 269) + "\n\n" + this.formatLabel(1, 270) + "\n\n" + this.formatLabel(1, 271);
        Object priceHolder = null;
        Object numberHolder = null;
        String priceTag = "";
        String[] priceTags = new String[]{"<price><currency>", "<currency><price>", "<price> <currency>", "<currency> <price>"};
        String supportTag = "<support_number>";
        int priceIndex = 0;
        // Tries the four price spellings in this order and replaces only the first occurrence of
        // the first one found. If none match, priceIndex is left at -1 by the last indexOf and the
        // text is kept. For example, "Cost: <price> <currency>" matches the third spelling and
        // becomes "Cost: " followed by the formatted price.
        for (int i = 0; i < 4; ++i) {
            if ((priceIndex = text.indexOf(priceTags[i])) == -1) continue;
            priceTag = priceTags[i];
            break;
        }
        if (priceIndex != -1) {
            String before = text.substring(0, priceIndex);
            String after = text.substring(priceIndex + priceTag.length());
            // Offers are numbered from 1 here, so chosenOption 0 asks for the price of offer 1.
            String price = GameCanvas.instance.getPrice(this.chosenOption + 1);
            text = String.valueOf(before) + price + after;
        }
        int supportIndex = text.indexOf(supportTag);
        if (supportIndex != -1) {
            String before = text.substring(0, supportIndex);
            String after = text.substring(supportIndex + supportTag.length());
            String supportNumber = GameCanvas.instance.getSupportNumber(this.chosenOption + 1);
            if (supportNumber != null && supportNumber.length() != 0) {
                text = String.valueOf(before) + supportNumber + after;
            } else {
                // With no support number, the text is cut at the exact phrase "or call:
                // <support_number>", dropping that phrase and everything after it. The label text
                // must contain this wording.
                int callIndex = text.indexOf("or call: <support_number>");
                text = text.substring(0, callIndex);
            }
        }
        this.footerButtons[9].setText(this.formatLabel(1, 255));
        this.footerButtons[10].setStyle(2);
        this.footerButtons[10].setText(text);
        this.currentState = 3;
        this.confirmChoice = 3;
    }

    private void buildPurchaseFailText() {
        this.currentState = 5;
        this.showLevelLayer(shopCineId, 28);
        // resetFlag 2 makes the back action in handleFollowUpInput return to layer 24 with state
        // 0, not to the main flow.
        resetFlag = 2;
        String text = this.formatLabel(1, 256);
        Object priceHolder = null;
        Object numberHolder = null;
        String priceTag = "";
        String[] priceTags = new String[]{"<price><currency>", "<currency><price>", "<price> <currency>", "<currency> <price>"};
        String supportTag = "<support_number>";
        int priceIndex = 0;
        for (int i = 0; i < 4; ++i) {
            if ((priceIndex = text.indexOf(priceTags[i])) == -1) continue;
            priceTag = priceTags[i];
            break;
        }
        if (priceIndex != -1) {
            String before = text.substring(0, priceIndex);
            String after = text.substring(priceIndex + priceTag.length());
            String price = GameCanvas.instance.getPrice(this.chosenOption + 1);
            text = String.valueOf(before) + price + after;
        }
        int supportIndex = text.indexOf(supportTag);
        if (supportIndex != -1) {
            String before = text.substring(0, supportIndex);
            String after = text.substring(supportIndex + supportTag.length());
            // Unlike the terms text, the number returned is inserted as it is, with no fallback
            // when it is empty.
            String supportNumber = GameCanvas.instance.getSupportNumber(this.chosenOption + 1);
            text = String.valueOf(before) + supportNumber + after;
        }
        this.footerButtons[40].setText(text);
    }

    private void beginLoadingPhase() {
        hasNetwork = true;
        this.currentState = 6;
        this.showLevelLayer(helpCineId, 30);
    }

    public final void handleBuyConfirmInput() {
        // Touching one of the three buttons both sets iapChoice and performs its action. Choices 0
        // to 2 are terms, buy and decline.
        if (((Block)activeListener.getEntity(565)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_TERMS_AND_CONDITIONS");
            GameCanvas.instance.playSound(26);
            this.iapChoice = 0;
            this.buildIapConfirmText();
            this.hideLayer(28);
        } else if (((Block)activeListener.getEntity(566)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_YES");
            this.iapChoice = 1;
            this.currentState = 2;
            this.hideLayer(28);
            this.nextStateId = 6;
        } else if (((Block)activeListener.getEntity(567)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_NO");
            this.iapChoice = 2;
            this.currentState = 4;
            this.enterLayer(27);
            this.hideLayer(28);
        }
        // Up and down return at once, so a step and a confirm never happen in the same call.
        // iapChoice is not clamped here; a confirm acts only when it is 0, 1 or 2.
        if (GameCanvas.isKeyPressed(1)) {
            --this.iapChoice;
            GameCanvas.instance.playSound(25);
            return;
        }
        if (GameCanvas.isKeyPressed(2)) {
            ++this.iapChoice;
            GameCanvas.instance.playSound(25);
            return;
        }
        if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(128)) {
            GameCanvas.instance.playSound(26);
            if (this.iapChoice == 0) {
                this.buildIapConfirmText();
                this.hideLayer(28);
                return;
            }
            if (this.iapChoice == 1) {
                this.currentState = 2;
                this.nextStateId = 6;
                return;
            }
            if (this.iapChoice == 2) {
                this.currentState = 4;
                this.enterLayer(27);
                this.hideLayer(28);
                return;
            }
        } else if (GameCanvas.isKeyPressed(256) || ((Block)activeListener.getEntity(564)).confirmed()) {
            GameCanvas.instance.playSound(24);
            this.hideLayer(28);
            this.enterLayer(27);
            this.currentState = 4;
        }
    }

    public final void handleFollowUpInput() {
        // activeFlags[4] is a one-shot request. It is cleared after a single handling, so the
        // choice is not repeated on the next call.
        if (this.activeFlags[4]) {
            if (this.menuChoices[4] == 0) {
                this.enterLayer(29);
                this.currentState = 2;
                this.nextStateId = 2;
                this.chatVisible = false;
            } else if (this.menuChoices[4] == 1) {
                this.enterLayer(35);
                this.showLevelLayer(bossLevel, 35);
                this.currentLayer = 11;
            }
            GameCanvas.instance.playSound(26);
            this.hideLayer(30);
            this.activeFlags[4] = false;
        }
        if (GameCanvas.isKeyPressed(256) || ((Block)activeListener.getEntity(571)).confirmed()) {
            GameCanvas.instance.playSound(24);
            // resetFlag records where back leads from this screen: 0 to the main flow, 1 to
            // options, 2 to layer 24. Any other value ignores back.
            switch (resetFlag) {
                case 0: {
                    this.returnToMainFlow();
                    return;
                }
                case 1: {
                    this.openOptions();
                    return;
                }
                case 2: {
                    this.hideLayer(30);
                    this.enterLayer(24);
                    this.currentState = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final short[] getPalette() {
        return this.itemTable2[this.activeLayer];
    }

    public final int getActiveLayer() {
        return this.activeLayer;
    }

    public final void setColor(int color) {
        Movable movable;
        (movable = this.getEntity(65)).setValue(color);
    }

    public final void playMusic() {
        this.enterLayer(7);
    }

    public final void setBounds(int first, int second) {
        // Only positive values are applied. Zero or a negative value leaves that entity pair
        // untouched.
        if (first > 0) {
            Movable movable = this.getEntity(116);
            Movable movable2 = this.getEntity(117);
            movable.commit();
            movable2.setDelay(first);
        }
        if (second > 0) {
            Movable movable = this.getEntity(118);
            Movable movable2 = this.getEntity(119);
            movable.commit();
            movable2.setDelay(second);
        }
    }

    public final void openMenu() {
        needsReload = false;
        this.hideLayer(1);
        GameCanvas.instance.setMode(GameCanvas.instance.getMode());
        GameCanvas.instance.setCounter(20);
        World world = this;
        // Tab 0 is selected and then tab 1, so the menu always opens on tab 1.
        this.selectTab(0);
        world.selectTab(1);
        int pendingState;
        // A pending state of 2 skips the main menu and opens layer 29 directly. resetFlag 0 makes
        // back from there go through returnToMainFlow.
        if ((pendingState = GameCanvas.instance.getPendingState()) == 2) {
            this.enterLayer(24);
            this.enterLayer(29);
            this.currentState = 2;
            this.selectedTab = 3;
            this.nextStateId = pendingState;
            resetFlag = 0;
            return;
        }
        this.showLevelLayer(this.lastSlot, 2);
    }

    private void returnToMainFlow() {
        this.hideLayer(24);
        this.hideLayer(29);
        this.hideLayer(31);
        this.hideLayer(30);
        this.showLevelLayer(this.lastSlot, 2);
    }

    public final void closeMenu() {
        this.showLevelLayer(this.lastSlot, 2);
    }

    public final void handleMainMenuInput() {
        // Unless muted, quick play takes the place of continue in menuButtons[0], and new game is
        // shown in place of select level.
        if (!muted) {
            Widget continueButton = (Block)this.getEntity(150);
            Block quickPlayButton = (Block)this.getEntity(151);
            Widget continueLabel = (Block)this.getEntity(165);
            Widget quickPlayLabel = (Block)this.getEntity(166);
            this.menuButtons[0] = quickPlayButton;
            quickPlayButton.setDirty(true);
            continueButton.setDirty(false);
            quickPlayLabel.setDirty(true);
            continueLabel.setDirty(false);
            ((Block)this.getEntity(152)).setDirty(true);
            ((Block)this.getEntity(153)).setDirty(false);
        }
        resumeOverlay = false;
        // The chain handles at most one button per call, checked in this order. itemIndexes maps
        // quick play, continue, new game, select level, shop, option, help and exit to slots 0 to
        // 7, more games to 8 and VIP zone to 9.
        if (((Movable)activeListener.getEntity(151)).confirmed()) {
            System.out.println("MM_QUICKPLAY_MM_QUICKPLAY");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(151), itemIndexes[0]);
        } else if (((Movable)activeListener.getEntity(150)).confirmed()) {
            System.out.println("MM_CONTINUE_MM_CONTINUE");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(150), itemIndexes[1]);
        } else if (((Movable)activeListener.getEntity(152)).confirmed()) {
            System.out.println("MM_NEWGAME_MM_NEWGAME");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(152), itemIndexes[2]);
        } else if (((Movable)activeListener.getEntity(153)).confirmed()) {
            System.out.println("MM_SELECTLEVEL_MM_SELECTLEVEL");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(153), itemIndexes[3]);
        } else if (((Movable)activeListener.getEntity(154)).confirmed()) {
            System.out.println("MM_MOREGAMES_MM_MOREGAMES");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(154), itemIndexes[8]);
        } else if (((Movable)activeListener.getEntity(155)).confirmed()) {
            System.out.println("MM_VIP_ZONE_MM_VIP_ZONE");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(155), itemIndexes[9]);
        } else if (((Movable)activeListener.getEntity(156)).confirmed()) {
            System.out.println("MM_SHOP_MM_SHOP");
            this.selectedTab = 0;
            this.sub_menu_cursorPos[this.selectedTab] = 0;
            this.menuValues[this.selectedTab] = 0;
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(156), itemIndexes[4]);
        } else if (((Movable)activeListener.getEntity(157)).confirmed()) {
            System.out.println("MM_OPTION_MM_OPTION");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(157), itemIndexes[5]);
        } else if (((Movable)activeListener.getEntity(158)).confirmed()) {
            System.out.println("MM_HELP_MM_HELP");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(158), itemIndexes[6]);
        } else if (((Movable)activeListener.getEntity(159)).confirmed()) {
            System.out.println("MM_EXIT_MM_EXIT");
            GameCanvas.instance.playSound(26);
            this.routeMainMenuChoice((Block)activeListener.getEntity(159), itemIndexes[7]);
        }
        Widget soundBar = (Block)this.getEntity(164);
        // The sound bar stays visible only until isReady is set, which the more-games choice does.
        if (hasSoundBar && !isReady) {
            soundBar.setDirty(true);
        } else {
            soundBar.setDirty(false);
        }
        // needsReload is consumed once, so the menu music is started only on the first call after
        // it is set.
        if (needsReload) {
            needsReload = false;
            if (GameCanvas.instance.isSoundOn()) {
                SoundManager.play(0, 0, 1, 100, 0);
                ZombieCanvas.lastSound = 0;
            }
        }
        // This runs on every call after routing, so tab cursors and values for all tabCount tabs
        // are cleared again each time. selectedTab always ends at 0.
        mainMenuPending = false;
        Application screen = this;
        this.currentState = 0;
        screen.animFrame = 1;
        screen.selectedTab = 0;
        screen.previousTab = -1;
        for (int i = 0; i < tabCount; ++i) {
            screen.sub_menu_cursorPos[i] = 0;
            screen.menuValues[i] = 0;
        }
        busy = false;
    }

    private void routeMainMenuChoice(Block block, int linkId) {
        int handled = 0;
        int code;
        switch (code = block.getCode()) {
            case 150: {
                handled = 1;
                this.currentLayer = 0;
                break;
            }
            case 151: {
                handled = 1;
                break;
            }
            case 152: {
                handled = 1;
                this.currentLayer = 1;
                firstRunFlag = true;
                break;
            }
            case 153: {
                handled = 1;
                break;
            }
            case 154: {
                handled = 1;
                isReady = true;
                isScrolling = true;
                Block soundBar;
                (soundBar = (Block)this.getEntity(164)).setDirty(!isReady);
                GameCanvas.instance.prepareExternalLink();
                GameCanvas.instance.selectLink(-1);
                GameCanvas.instance.openLink();
                break;
            }
            case 155: {
                handled = 1;
                GameCanvas.instance.selectLink(-1);
                GameCanvas.instance.openLink();
                break;
            }
            case 156: {
                handled = 1;
                shopOrigin = 0;
                this.gunButtons[88].setDirty(false);
                this.gunButtons[89].setDirty(false);
                break;
            }
            case 157: {
                handled = 1;
                this.currentLayer = 2;
                break;
            }
            case 158: {
                handled = 1;
                this.helpOpened = true;
                this.currentLayer = 3;
                break;
            }
            case 159: {
                handled = 1;
                this.currentLayer = 4;
                break;
            }
            case 160: {
                handled = 1;
                this.initDone = true;
                break;
            }
            default:
                break;
        }
        if (handled != 0) {
            // Both flags are rewritten for every handled choice, so picking anything other than
            // new game or quick play clears them.
            newGameSelected = code == 152;
            quickPlaySelected = code == 151;
            // New game and quick play ignore linkId and open the level select through closeTab in
            // layer 10. activeLayer is 0 for new game and 1 for quick play, which picks the
            // itemTable2 row returned by getPalette.
            if (newGameSelected) {
                this.startNewGame();
                return;
            }
            if (quickPlaySelected) {
                this.hideLayer(2);
                this.activeLayer = 1;
                this.cursorY = this.activeLayer;
                this.showLevelLayer(closeTab, 10);
                return;
            }
            this.showLevelLayer(linkId, 2);
        }
    }

    private void startNewGame() {
        newGameSelected = true;
        this.hideLayer(2);
        this.activeLayer = 0;
        this.cursorY = this.activeLayer;
        isAnimated = true;
        // Progress is reset before the level select is shown, so its locks reflect the new game.
        GameCanvas.instance.resetProgress();
        this.showLevelLayer(closeTab, 10);
    }

    public final void handleInGameMenuInput() {
        inGameMenuShown = true;
        if (((Movable)activeListener.getEntity(140)).confirmed()) {
            resumeRequested = true;
            System.out.println("IGM_RESUME");
            // With the overlay up, resume only swaps layer 39 for 40. It neither skips the level
            // nor routes the choice.
            if (resumeOverlay) {
                GameCanvas.instance.playSound(26);
                this.hideLayer(39);
                this.enterLayer(40);
                return;
            }
            ZombieCanvas.skipLevel();
            GameCanvas.instance.playSound(26);
            // inGameLinkIds is indexed by destination: resume 0, restart 1, option 2, shop 3,
            // minimap 4, main menu 5, help 6, exit 7. This differs from the order in which buttons
            // are checked here.
            this.routeInGameMenuChoice((Block)activeListener.getEntity(140), inGameLinkIds[0]);
            return;
        }
        if (((Movable)activeListener.getEntity(141)).confirmed()) {
            System.out.println("IGM_RESTART");
            // Restart and main menu both clear lastChoice and set pendingGame to -2 before
            // routing.
            lastChoice = -1;
            ZombieCanvas.pendingGame = -2;
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(141), inGameLinkIds[1]);
            return;
        }
        if (((Movable)activeListener.getEntity(142)).confirmed()) {
            System.out.println("IGM_SHOP");
            this.selectedTab = 0;
            this.sub_menu_cursorPos[this.selectedTab] = 0;
            this.menuValues[this.selectedTab] = 0;
            this.updateTab();
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(142), inGameLinkIds[3]);
            return;
        }
        if (((Movable)activeListener.getEntity(143)).confirmed()) {
            System.out.println("IGM_MAINMENU");
            lastChoice = -1;
            ZombieCanvas.pendingGame = -2;
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(143), inGameLinkIds[5]);
            return;
        }
        if (((Movable)activeListener.getEntity(144)).confirmed()) {
            optionsFromGame = true;
            System.out.println("IGM_OPTION");
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(144), inGameLinkIds[2]);
            return;
        }
        if (((Movable)activeListener.getEntity(145)).confirmed()) {
            System.out.println("IGM_HELP");
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(145), inGameLinkIds[6]);
            return;
        }
        if (((Movable)activeListener.getEntity(146)).confirmed()) {
            System.out.println("IGM_MINIMAP");
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(146), inGameLinkIds[4]);
            return;
        }
        if (((Movable)activeListener.getEntity(147)).confirmed()) {
            System.out.println("IGM_EXIT");
            GameCanvas.instance.playSound(26);
            this.routeInGameMenuChoice((Block)activeListener.getEntity(147), inGameLinkIds[7]);
        }
    }

    private void routeInGameMenuChoice(Block block, int linkId) {
        // Restart, main menu and exit share blocks 439 and 440 for their confirmation title and
        // message. These are filled before the layer is shown.
        Block titleBlock = (Block)this.getEntity(439);
        Block messageBlock = (Block)this.getEntity(440);
        int handled = 0;
        switch (block.getCode()) {
            case 140: {
                handled = 1;
                resumeSelected = true;
                break;
            }
            case 141: {
                handled = 1;
                this.currentLayer = 9;
                titleBlock.setText(this.formatLabel(1, 9));
                messageBlock.setText(this.formatLabel(1, 285));
                // The first-run flag is set again only when the current run began as a new game.
                if (newGameSelected) {
                    firstRunFlag = true;
                }
                break;
            }
            case 142: {
                handled = 1;
                shopOrigin = 5;
                break;
            }
            case 143: {
                handled = 1;
                this.currentLayer = 8;
                titleBlock.setText(this.formatLabel(1, 30));
                messageBlock.setText(String.valueOf(this.formatLabel(1, 286)) + " " + this.formatLabel(1, 302));
                break;
            }
            case 144: {
                handled = 1;
                this.currentLayer = 5;
                break;
            }
            case 145: {
                handled = 1;
                this.helpOpened = true;
                this.currentLayer = 6;
                break;
            }
            case 146: {
                handled = 1;
                break;
            }
            case 147: {
                handled = 1;
                this.currentLayer = 7;
                titleBlock.setText(this.formatLabel(1, 42));
                messageBlock.setText(String.valueOf(this.formatLabel(1, 24)) + " " + this.formatLabel(1, 302));
                break;
            }
            default:
                break;
        }
        if (handled != 0) {
            System.out.println("In Game Menu linkCineId = " + linkId);
            this.showLevelLayer(linkId, 39);
        }
    }

    public final void handleLevelSelectInput() {
        // Level select sub-states: 0 picks a level column, 1 picks a stage, 2 waits for the stage
        // panel and then moves to 1, 3 waits for the level panel and then moves to 0.
        switch (this.levelSubState) {
            case 0: {
                Application screen = this;
                // The level buttons are items 5 to 9, one per entry in lockedLevels. If several
                // are held, the last one wins.
                for (int i = 0; i < 5; ++i) {
                    if (screen.levelRowItems[i + 5].isHeld()) {
                        screen.column = i;
                        screen.selectionChanged = true;
                    }
                    if (screen.levelRowItems[i + 5].confirmed()) {
                        screen.selectionChanged = true;
                        screen.column = i;
                        screen.confirmSelection();
                    }
                }
                if (this.selectionChanged) {
                    this.refreshColumns();
                    this.selectionChanged = false;
                    return;
                }
                break;
            }
            case 1: {
                Application screen = this;
                int stageCount = 3;
                // Levels in columns 1 and 3 offer only two stages, so the third row is neither
                // drawn nor selectable for them.
                if (screen.column == 1 || screen.column == 3) {
                    --stageCount;
                }
                // Wraps a cursor that has moved one step past either end. With 3 stages, -1
                // becomes 2 and 3 becomes 0; with 2 stages, -1 becomes 1. This holds for values
                // from -stageCount upward.
                screen.cursorPos = (screen.cursorPos + stageCount) % stageCount;
                int selectedColumn = screen.column;
                // Each stage row uses five item groups: i+0 frame, i+3 icon, i+6 touch area, i+9
                // lock overlay, i+18 marker. Locked rows show the lock overlay and icon frame 22
                // and hide the marker. A held row switches to the pressed frames.
                for (int i = 0; i < stageCount; ++i) {
                    boolean locked = lockedStages[selectedColumn][i];
                    int frame = 44;
                    int overlayFrame = locked ? 47 : -1;
                    int iconFrame = locked ? -1 : 1;
                    // The mode is read before this pass moves anything. setDestination is then
                    // called only when the mode differs, so an icon already in place is not
                    // restarted every frame.
                    short mode = screen.bottomItems[i + 3].state[6];
                    if (screen.bottomItems[i + 6].isHeld()) {
                        frame = 43;
                        overlayFrame = locked ? 39 : -1;
                        iconFrame = locked ? -1 : 7;
                    }
                    screen.bottomItems[i + 0].moveTo(frame, true, GameCanvas.keyDelay);
                    if (overlayFrame != -1) {
                        screen.bottomItems[i + 9].moveTo(overlayFrame, true, GameCanvas.keyDelay);
                    }
                    if (iconFrame != -1) {
                        if (mode != 1) {
                            screen.bottomItems[i + 3].setDestination(1, 4);
                        }
                        if (screen.bottomItems[i + 3].getMoveStep() != iconFrame) {
                            screen.bottomItems[i + 3].moveTo(iconFrame, true, GameCanvas.keyDelay);
                        }
                        screen.bottomItems[i + 18].setDirty(true);
                    } else {
                        if (mode != 3) {
                            screen.bottomItems[i + 3].setDestination(3, 1);
                        }
                        screen.bottomItems[i + 3].moveTo(22, true, GameCanvas.keyDelay);
                        screen.bottomItems[i + 18].setDirty(false);
                    }
                }
                if (this.selectionChanged) {
                    this.refreshRows();
                    this.selectionChanged = false;
                    return;
                }
                break;
            }
            case 2: {
                if (this.isPanelReady(levelTimerA, 10)) {
                    this.levelSubState = 1;
                    return;
                }
                break;
            }
            case 3: {
                if (this.isPanelReady(defaultTab, 10)) {
                    this.levelSubState = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void confirmSelection() {
        switch (this.levelSubState) {
            case 0: {
                if (!lockedLevels[this.column]) {
                    GameCanvas.instance.playSound(26);
                    // The stage cursor is reset only when a different level is opened. Reopening
                    // the same level keeps the previous stage.
                    if (this.column != this.lastColumn) {
                        this.cursorPos = 0;
                        this.lastColumn = this.column;
                    }
                    Application screen = this;
                    this.getEntity(180);
                    Block block = (Block)screen.getEntity(182);
                    screen.levelSubState = 2;
                    // The level title label is 150 plus the column, so column 2 uses label 152.
                    block.setText(screen.formatLabel(1, 150 + screen.column));
                    screen.refreshRows();
                    screen.showLevelLayer(levelTimerA, 10);
                    return;
                }
                // A locked level or stage only plays sound 22 and leaves the sub-state unchanged.
                GameCanvas.instance.playSound(22);
                return;
            }
            case 1: {
                // lockedStages is indexed by level column and then by stage cursor.
                if (!lockedStages[this.column][this.cursorPos]) {
                    GameCanvas.instance.playSound(26);
                    this.hideLayer(10);
                    this.applySelection();
                    return;
                }
                GameCanvas.instance.playSound(22);
                break;
            }
            default:
                break;
        }
    }
}
