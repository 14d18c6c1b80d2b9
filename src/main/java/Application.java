/**
 * Runs every menu, shop and HUD screen of the game as a World of 41 layers. Each showLayout method
 * decodes one command block into sprites (parseCommandBlock) and then attaches that block's
 * scripts (loadScripts); every created node goes into the shared nodeStore, where getEntity finds
 * it by slot id. Script and cine commands come in through the handleCommand overloads and are
 * routed to enterLayer, hideLayer and showLevelLayer, which switch layers on and start cines found
 * by id and layer. The shop, the cash purchase session, the level select, the options, help and
 * credits screens, the result and reward popups, the bonus panel and the minimap each keep their
 * state in fields here, and per-frame methods such as update, updateSequence, updatePhase and
 * updateScreen advance them. Much of that state is static (unlock grids, gun and item tables,
 * popup steps), so it is shared with Battle and TileMap and survives a rebuild of the screens.
 */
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
    /**
     * The horizontal distance between the first two list rows, set by showLayouts24To31. When a
     * scroll rotates the rows in update, the spare row at the wrapping end is moved by this
     * amount.
     */
    private static int columnWidth;
    public static int purchaseCommand;
    /**
     * Per-frame speeds of the bonus panel on layer 14. updateScreen passes each one through
     * Codec.math.scaleByFrame before it moves a node, so the distance covered follows the frame
     * time.
     */
    public static int bonusSlideInSpeed;
    public static int bonusSlideOutSpeed;
    public static int bonusScrollSpeed;
    /**
     * String tables by group, filled by setLabels. There are 17 groups: group 1 holds the
     * interface text, group 15 the credits template, and group 16 the help pages and loading tips.
     */
    private String[][] labels;
    /**
     * Command blocks by index, stored by setRecordBlock. parseCommandBlock sets an entry to null
     * once it has read it, and command 504 drops the whole table.
     */
    private byte[][] commandBytes;
    /**
     * The last Application constructed. Several lookups go through it instead of this, so it must
     * be set before the options layout or the shop helpers run.
     */
    public static GameLogic instance;
    /**
     * Script blocks by index, stored by setScriptBlock. loadScripts releases each entry after
     * turning it into sprites on a layer.
     */
    private byte[][] scriptData;
    /**
     * Main menu buttons in display order, sized by showLayout2 from menuButtonCount. Slot 0 holds
     * either the continue or the quick play button.
     */
    private Block[] menuButtons;
    /**
     * Set by showLevelEnd once a level result has stored continueLevel. While it is false,
     * showLayout2 and handleMainMenuInput show the quick play variant in slot 0 instead of
     * continue.
     */
    public static boolean continueOffered;
    /**
     * Read from Codec in loadConfig. It decides whether the More Games entry (node 154) and its
     * badge are shown and which main menu cine becomes mainMenuCineId.
     */
    private static boolean hasMoreGames;
    /**
     * Read from Codec in loadConfig. When it is false, showLayout2 hides the VIP zone entry (node
     * 155) and skips it in the button list.
     */
    private static boolean hasVipZone;
    /** Set from the IAP settings when "IAP-EnableIAP" is "1". */
    public static boolean enabled;
    /**
     * Number of menu entries. showLayout2 uses nine minus the disabled optional links;
     * handleScreenAction(39) uses eight for the in-game menu, or seven in the prologue.
     */
    private int menuButtonCount;
    /**
     * Set by showLayout2 and cleared by openMenu or by the first handleMainMenuInput call, which
     * starts the menu music at most once per main menu build.
     */
    private static boolean menuMusicPending = false;
    private int menuSelection;
    private Block[] inGameMenuButtons;
    /**
     * False after the main menu layout is built, true once the in-game menu has handled input.
     * updateOptions uses it to pick the row layout and the music track.
     */
    private static boolean fromInGameMenu = false;
    /**
     * Set when enterLayer(40) builds the gun selector, and cleared by the main menu and by command
     * 504. When it is set, resume in the in-game menu returns to layer 40.
     */
    static boolean gunSelectorBuilt = false;
    /**
     * Gun selector slot layout: gunSlotX is slot 0's x and gunSlotSpacing the step to slot 1. Both
     * are captured in enterLayer(40) and used to place gunCursor.
     */
    private int gunSlotSpacing;
    private int gunSlotX;
    /**
     * Item panel layout captured by refreshInventory. Entry n sits at itemSpacing * n + itemBaseX.
     */
    private int itemSpacing;
    private int itemBaseX;
    private int itemCount;
    /**
     * Home position of the item selection cursor. It stays -1 until refreshInventory records it
     * the first time, so later rebuilds can put the cursor back on that spot.
     */
    private int savedCursorX;
    private int savedCursorY;
    /**
     * Level select nodes 170..179: entries 0..4 are the lock overlays of the five levels and
     * entries 5..9 the tappable level buttons.
     */
    private Block[] levelRowItems;
    /**
     * Stage nodes 190..212, in groups of three (one per stage row): 0..2 frames, 3..5 icons, 6..8
     * tap areas, 9..11 lock marks, 18..20 shown for unlocked stages. Entries 21 and 22 belong to
     * the three-row and the two-row layouts.
     */
    private Block[] stageRowItems;
    /**
     * Level 0 starts unlocked and the other four start locked. The array has one entry per level.
     */
    public static boolean[] lockedLevels = {false, true, true, true, true};
    /**
     * Each row holds the stage flags for the level at the same index. Only stage 0 of level 0
     * starts unlocked.
     */
    public static boolean[][] lockedStages = {{false, true, true}, {true, true, true}, {true, true, true}, {true, true, true},
            {true, true, true}};
    /**
     * Nodes 87..89 of the new stage screen. showLevelEnd gives them the level image, the stage
     * name and the level name.
     */
    private Block[] newStageItems;
    /**
     * Nodes 101 and 102 of layer 21. The second one starts disabled and hidden, and hideLetterbox
     * switches it off again.
     */
    private static Movable[] toggleNodes = new Block[2];
    /**
     * Shop widgets: shopWidgets[i] is node 231 + i. For example, index 88 is node 319 and index 84
     * (the title label) is node 315.
     */
    private Block[] shopWidgets;
    /**
     * Cash shop widgets, nodes 332..350. Each group of three covers the left, right and centre
     * slots (see resetCashSlot); entry 18 is the offer description.
     */
    private Block[] iconItems;
    /**
     * Horizontal shift applied to four shop tab widgets when IAP is off, so the remaining tabs
     * close the gap left by the hidden ones.
     */
    public static int noIapTabShift;
    /**
     * Buy dialog widgets, nodes 351..370: 1 is the message, 2 and 3 the quantity and total, 17 and
     * 18 the minus and plus buttons, 14/15 yes and no, 16 OK, 19 back.
     */
    private Block[] buttonItems;
    /**
     * Session dialog widgets: entry i is node 381 + i for i up to 46, and entry 47 is node 380.
     * Entries 9 and 10 hold the dialog title and text, and 21..25 the five code digits.
     */
    private Block[] footerButtons;
    /**
     * Tab widgets, nodes 238..241. Only the first two are read, to centre the offer pages in
     * centerShopWidgets.
     */
    private Block firstTab;
    private Block secondTab;
    private Block fourthTab;
    private Block thirdTab;
    /**
     * Arrows telling whether the list can scroll further. update shows them depending on how far
     * the visible window is from either end of the list.
     */
    private Block scrollUpMark;
    private Block scrollDownMark;
    private Block guardButton;
    /**
     * First cells of the four list rows, nodes 250..253. listRow0 and listRow1 give the drag
     * limits in update and columnWidth in showLayouts24To31.
     */
    private Block listRow0;
    private Block listRow1;
    private Block listRow2;
    private Block listRow3;
    /**
     * Nodes 590..593. They start hidden and are hidden again whenever the list scrolls or a
     * purchase dialog closes on a tab change.
     */
    private Block[] gemButtons;
    /**
     * Node 371. It starts hidden with value 0 and is hidden again together with gemButtons.
     */
    private Block dialogCounter;
    /**
     * Options screen nodes 453..462. Entry 7 shows the music state, entry 8 the sound state, and
     * entry 9's target layer is the cine for the third option.
     */
    private Block[] optionItems;
    /**
     * Option rows at the top and bottom (nodes 456, 518, 519, 520). updateOptions shows or hides
     * them and places them for the main menu or in-game layout.
     */
    private Block row0Left;
    private Block row0Right;
    private Block row3Left;
    private Block row3Right;
    /**
     * Music and sound toggles (nodes 454 and 533) and their on/off icons. updateOptions shows
     * exactly one icon of each pair.
     */
    private Block musicToggle;
    private Block musicOffIcon;
    private Block musicOnIcon;
    private Block soundToggle;
    private Block soundOffIcon;
    private Block soundOnIcon;
    /**
     * Help page text (node 442) and its "n/13" page label (node 443), written by updateHelpPages
     * only when the page changes.
     */
    private Block helpText;
    private Block helpPageLabel;
    /** Eight-value records copied from the type-1000 commands, indexed by their slot. */
    private short[][] levelSettings;
    /**
     * Cine to start once layer 0 has loaded, set by the config record and by command 701.
     * flushPendingCine starts it and clears it back to -1.
     */
    private int pendingCineId;
    /**
     * Main menu cine chosen in loadConfig: the More Games variant when that link exists, the plain
     * one otherwise.
     */
    private int mainMenuCineId;
    // ---- Scene settings read from the type-999 command ------------------------
    private static int resultCineId;
    private static int gameOverCineId;
    private static int rewardCineId;
    private static int afterResultsCineId;
    private static int bonusCineId;
    private static int togglePanelId;
    private static int stagePanelCineId;
    private static int levelPanelCineId;
    private static int startLevelCineId;
    private static int minimapCineId;
    private static int newStageCineId;
    private static int afterPrologueCineId;
    private static int moreGamesMenuCineId;
    private static int plainMenuCineId;
    private static int shopBackCineId;
    private static int shopPage5CineId;
    private static int shopPage6CineId;
    private static int backToOptionsCineId;
    private static int exitBackCineId;
    private static int backToInGameMenuCineId;
    private static int itemPanelOpenCineId;
    private static int itemPanelCloseCineId;
    private static int helpBackCineId;
    private static int helpBackInGameCineId;
    private static int optionsBackCineId;
    private static int optionsBackInGameCineId;
    private static int quitToMenuCineId;
    private static int restartCineId;
    /**
     * Read from config record entry 37. handleFollowUpInput passes it as the cine id for layer 35.
     */
    private static int bossLevel;
    /**
     * Cine ids for the eight in-game menu choices, read from config record entries 43..50.
     */
    private static int[] inGameLinkIds = new int[8];
    /**
     * Cine ids for the main menu choices, read from config record entries 51..60.
     */
    private static int[] mainMenuLinkIds = new int[10];
    private static int shopCineId;
    private static int helpCineId;
    private static int prologueGameOverCineId;
    private static int lastLevelCineId;
    /**
     * Which layers command 506 hid, so command 507 can restore them: 0 means layers 4 and 21, 2
     * means layers 19 and 21. 507 resets it to -1.
     */
    private byte suspendedLayers;
    /**
     * Cine id passed on with command 601 to the level's screen when a popup closes. Every
     * showDialog call replaces it.
     */
    private static int popupCloseCineId;
    /**
     * Layer of the open popup: 9 for the result popup, 17 for the reward popup, -1 for none.
     * closeDialog decides what to restore from it.
     */
    private static int popupLayer = -1;
    /**
     * Rewards computed in the last kind 0 showDialog. The reward popup displays them, and
     * closeDialog credits them to Battle and the player.
     */
    private static int rewardProgress;
    private static int rewardGold;
    /**
     * Set from Codec.lastScore when the reward popup closes, and cleared by resetState.
     */
    static int bestScore;
    /**
     * Result and reward popup parts found by tag: 0 the left panel, 1 the right panel, 2 the
     * message, 3 the marker, 4 the badge, 7 and 8 the gold and progress labels.
     */
    private static Block[] popupItems = new Block[9];
    /**
     * Index of the last message shown by the result popup, or -1 after restart, main menu and
     * resetState.
     */
    static int lastChoice = -1;
    /**
     * Current step of updateSequence; -1 stops the sequence. showDialog sets 8 for the result
     * popup.
     */
    private static int resultStep = -1;
    /**
     * Countdown in the units of Codec.frameDelta. updateSequence and updatePhase both use it, so
     * one can inherit the other's remainder.
     */
    private static int sequenceTimer;
    /**
     * Scroll state of a multi-line popup message. textStopX is the x where the slide-in ends, read
     * from the message block's number.
     */
    private static int textWrapCount;
    /**
     * Starts at Integer.MAX_VALUE, so case 3 of updateSequence moves nothing until showDialog has
     * read a real stop position.
     */
    private static int textStopX = Integer.MAX_VALUE;
    private static int textY;
    private static int textLineHeight;
    private static int textLineCount;
    private static int textTop;
    private static int textBottom;
    /**
     * Badge scale in percent, animated by case 1 of updateSequence. scalePhase selects shrink or
     * bounce, and scaleBounces counts the turns of the bounce.
     */
    private static int popupScale;
    private static int scalePhase;
    private static int scaleBounces;
    /**
     * Same starting value as textStopX, so any real x is smaller than it.
     */
    private static int markerMinX = Integer.MAX_VALUE;
    /**
     * True while the two-line text box from showTextBox is on screen.
     */
    static boolean textBoxShown;
    /**
     * Set by showLevelEnd when the result leads to a choice screen (a newly granted stage or the
     * prologue). It keeps the HUD hidden when the results are dismissed.
     */
    private boolean hasChoice;
    /**
     * Result screen parts of layer 19. Odd indexes 5..13 are row captions and even indexes 6..14
     * their values, revealed in pairs by updatePhase; 17 is the final line and 2 the fading
     * backdrop.
     */
    private static Block[] menuItems = new Block[19];
    /**
     * Set when results arrive while the minimap is open. closeMinimap then shows them instead of
     * resuming the game.
     */
    private boolean resultsPending;
    /**
     * Step of the result screen reveal in updatePhase; -1 before showLevelEnd has run.
     */
    private static int animPhase = -1;
    private static int animCount;
    /**
     * While true, drawSprite places the off-screen markers. showMarkers and closeDialog set it,
     * and hideMarkers and command 508 clear it.
     */
    private boolean markersShown;
    /**
     * Two screen boxes fetched by showMarkers from Codec.gfx.frameBox, stored as left, top, right,
     * bottom.
     */
    public static int[] markerEdgeBox = new int[4];
    private static int[] onScreenBox = new int[4];
    /**
     * Bonus panel parts of layer 14: 0 the frame (tag 52), 1 the text (tag 12).
     */
    private static Block[] bonusItems = new Block[2];
    /**
     * Step of the bonus panel animation in updateScreen; -1 means no panel. closeDialog starts it
     * at 0.
     */
    private static int bonusStep = -1;
    private static int bonusTimer;
    private static int bonusWrapCount;
    private static int bonusTextY;
    private static int bonusLineHeight;
    private static int bonusLineCount;
    private static int bonusTextTop;
    private static int bonusTextBottom;
    /**
     * Set to true by new game, and by restart when the game began as a new game.
     */
    public static boolean firstRunFlag = true;
    /**
     * There are two rows of five ids, and both rows must stay the same length.
     */
    private static int[][] unitBarIds = {{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    /**
     * This array runs parallel to xpBarIds, index for index.
     */
    private static int[] hpBarIds = {30, 31, 32, 33};
    /**
     * Node ids of the experience bar, in the order drawBar expects: frame, frame end, fill, fill
     * end.
     */
    private static int[] xpBarIds = {46, 47, 48, 49};
    /** Created command objects, indexed by their slot id. */
    private static Movable[] nodeStore = new Movable[600];
    /**
     * Top and bottom letterbox bars (nodes 98 and 99) placed by startCine.
     */
    private static Movable[] letterboxBars = new Block[2];
    /**
     * Script node attached by startCine. updateScreen ends it once it finishes, and skipCine runs
     * it to the end at once.
     */
    private Movable cutscene;
    /**
     * Cutscene state returned by getHealth: 1 while attached, 2 after endCine, 0 after
     * hideLetterbox.
     */
    private int cutsceneState;
    /**
     * Every row has eleven columns. Rows of coinsOfferTable and cashTable use the same width.
     */
    public static short[][] itemTable = {{206, 211, 1, 0, 0, 250, 100, 0, 99, 0, 6},
            {207, 212, 6, 0, 0, 500, 100, 0, 99, 0, 6}, {210, 215, 2, 0, 0, 2, 0, 0, 99, 0, 7},
            {209, 214, 3, 0, 0, 1000, 0, 0, 99, 0, 6}, {208, 213, 5, 0, 0, 4, 100, 0, 99, 0, 7}};
    /**
     * Single row shown on the coins tab: column 2 is its icon, column 5 the gem price (10), column
     * 10 the currency (7, gems).
     */
    private static short[][] coinsOfferTable = {{216, 219, 7, 0, 0, 10, 235, 0, 0, 0, 7}};
    /**
     * Row selectedCashIndex supplies, from column 5, the gems added when a purchase completes.
     */
    private static short[][] cashTable = {{216, 219, 0, 0, 0, 60, 235, 0, 0, 0, 7}, {218, 220, 4, 0, 0, 130, 236, 0, 0, 0, 7}};
    /**
     * Eighteen gun rows copied by loadGunTable. Column 3 is the required level, 4 the price, 5 the
     * state, 9 the gun level, and 12 to 15 the stats graded in refreshGunList.
     */
    public static short[][] gunTable = new short[18][];
    /**
     * Queue of gunTable rows in the equip order. updateEquippedSlots keeps the used entries packed
     * at the front and treats -1 as a free entry.
     */
    public static short[] equippedSlots = new short[6];
    /**
     * Shop state run by update: 0 list and tabs, 1 buy dialog, 2 session step, 3 message dialog, 4
     * cash shop, 5 and 6 waiting without refresh.
     */
    private int currentState;
    /**
     * State to return to when the buy dialog closes, saved before it opens.
     */
    private int previousMenuState;
    /**
     * Shop page applied when the gun buy dialog closes; mode 0 of handleBuyDialogInput sets it to
     * 1.
     */
    private int pageOnClose;
    /**
     * Where the shop was opened from, which decides how leaving it goes (updateSelection): 0 or 1
     * main menu, 2 level select, 3 game over, 4 reward popup, 5 in-game menu, -1 none.
     */
    public static int shopOrigin;
    /**
     * When set, fillBuyDialog shows the two-choice buttons (5, 14, 6, 15) instead of the single OK
     * pair (7, 16).
     */
    private boolean isDragging;
    /**
     * One-shot flags read by fillBuyDialog in this order: equip limit notice (279/280), equip
     * prompt (281), pending notice (301).
     */
    private boolean equipLimitNotice;
    private boolean equipPrompt;
    private boolean pendingNotice;
    /**
     * Message label shown in the buy dialog, or -1 when fillBuyDialog finished the purchase
     * without a message.
     */
    private int messageId;
    /**
     * Highlighted choice in a dialog, kept in 0..1 by the wraps at the end of each handler: 0 is
     * yes, 1 is no.
     */
    private int dialogChoice;
    /**
     * Currency of the row being bought: 6 coins, 7 gems. The values 0..2 are level-locked kinds,
     * which show the level message instead.
     */
    private int currencyType;
    private int cost;
    /**
     * 0 while the item quantity is being chosen, 1 once it has been confirmed.
     */
    private int quantityStep;
    /**
     * Extra items above one while choosing; confirming adds one, so afterwards it equals the
     * quantity bought.
     */
    private int extraQuantity;
    /**
     * How many of the selected item the wallet pays for, computed when the item dialog opens.
     */
    private int affordableCount;
    /**
     * Row of cashTable being bought. It is copied from nextStateId when the purchase starts and
     * read back when the gems are granted.
     */
    public static int selectedCashIndex;
    /**
     * Shop page: 0 tab bar, 1 gun list, 2 item list, 3 coins offer, 4 gems offer, 5 and 6 waiting
     * for their cines.
     */
    private int shopPage;
    /**
     * Selected shop tab: 0 guns, 1 items, 2 coins, 3 gems. Most shop helpers index the per-tab
     * arrays with it.
     */
    private int animDelay;
    /**
     * Tab drawn last; updateTab rebuilds only when it differs from animDelay, so -1 forces a
     * rebuild.
     */
    private int previousTab;
    /**
     * Number of shop tabs: 4, or 2 after loadConfig when IAP is off.
     */
    private static int tabCount = 4;
    /**
     * Set by a tap on a tab or by entering layer 24, and consumed by updateSelection as a request
     * to open the current tab.
     */
    private static boolean openTabRequested = false;
    /**
     * Set by a tap on the back button of a list page, and consumed by updateSelection as a request
     * to leave the shop.
     */
    private static boolean leaveShopTapped = false;
    /**
     * The first seven entries equal row1Ids. The last three are extra widgets past that set.
     */
    private static int[] shiftedWidgetIds = {257, 269, 251, 247, 275, 263, 281, 591, 331, 318};
    /**
     * Per tab: the selected row of the table, the screen slot (0..3) the cursor is in, and the
     * table length. The first visible row is selectedRows - cursorSlots.
     */
    private int[] selectedRows;
    private int[] cursorSlots;
    private int[] listLength;
    /**
     * Request to redraw the current shop page; the refresh methods clear it when they draw.
     */
    private boolean dirty;
    /**
     * True while an unlock animation plays on the cursor row. List input is then ignored and the
     * page redraws every frame.
     */
    private boolean animating;
    /**
     * Values last written to the level, coin and gem labels; -1 forces the next update to write
     * them.
     */
    private static int shownLevel = -1;
    private static int shownCoins = -1;
    private static int shownGems = -1;
    /**
     * Number of cash offers, 1 or 2, decided in openCashShop.
     */
    private int cashOptionCount;
    /**
     * Shared between uses: in the cash shop the highlighted offer (0 or 1), in state 2 the session
     * step handled by update.
     */
    private int nextStateId;
    private int stateTimer;
    /**
     * Set when the cash shop opened straight from the shop. Back then closes it instead of
     * returning to the session screen.
     */
    private boolean directPurchase;
    private boolean listOpen;
    private int shopPendingAction;
    private int infoPageCount;
    private int infoScroll;
    /**
     * Set by readInput to mark that the entry step has finished.
     */
    private boolean choiceMade;
    private boolean flagC;
    /**
     * Set once the waiting message of session step 1 has been built, so the dialog is filled only
     * once.
     */
    private boolean flagM;
    private boolean hintsEnabled;
    public static boolean hasNetwork;
    /**
     * Set once the code entry screen of session step 2 has been set up for this visit.
     */
    private boolean chatVisible;
    /**
     * Last key chosen on the code keypad: 0..8 for the digits 1..9, 9 delete, 10 zero, 11 cancel,
     * -1 none.
     */
    private int loadStep;
    /**
     * Number of digits entered so far (0..5).
     */
    private int stepBx;
    /**
     * The entered code: the digit in position k (0-based) weighs 10^(4 - k), so the keys 1, 2, 3
     * give 12300.
     */
    private int stepBy;
    /**
     * Set when five digits are entered and confirmed, so the code is checked.
     */
    private boolean isSelected;
    /**
     * Which message dialog state 3 is showing; it decides where OK or back leads.
     */
    private int confirmChoice;
    /**
     * Highlighted choice of the purchase confirmation on layer 28: 0 terms, 1 yes, 2 no.
     */
    private int iapChoice;
    /**
     * Level being played or about to start, 0 for the prologue and 1..15 for stages. It also
     * selects the levelSettings row and the minimap scale.
     */
    private int currentLevel;
    /**
     * Copy of currentLevel taken when a level is chosen; restart in updateConfirmDialog restores
     * it.
     */
    private int restartLevel;
    /**
     * Where backing out of the purchase session leads: 0 main menu, 1 shop (or code entry), 2 the
     * follow-up screen.
     */
    private static int resetFlag;
    /**
     * Set once the More Games link has been opened, which hides its badge (node 164).
     */
    public static boolean moreGamesOpened;
    /**
     * Index of the last finished level. Continue starts level continueLevel + 1.
     */
    public static int continueLevel;
    public static boolean debugMode;
    public static boolean newGameSelected;
    private static boolean quickPlaySelected;
    public static boolean shopDirty;
    public static boolean resumeSelected;
    public static boolean linkOpen;
    /**
     * Set by getNextLevelIndex when the last stage is finished, which sends the results screen to
     * lastLevelCineId.
     */
    private static boolean lastLevelPlayed;
    public static boolean gameCompleted;
    static boolean optionsFromGame = false;
    static boolean resumeRequested = false;
    /**
     * Level select sub-state: 0 choosing a level, 1 choosing a stage, 2 waiting for the stage
     * panel cine, 3 waiting for the level panel cine.
     */
    private int levelSubState;
    private boolean levelSelectDirty;
    /**
     * Selected level column (0..4), the last confirmed column, and the stage cursor within the
     * column.
     */
    private int column;
    private int lastColumn;
    private int cursorPos;
    /**
     * True between openMinimap and closeMinimap. While it is set, the level results are deferred
     * and commands 506/507 pause and restart the minimap toggle.
     */
    private boolean minimapOpen;
    private Block playerMarker;
    private Block targetMarker;
    private Block[] objectMarkers;
    private Block[] unitMarkers;
    /**
     * Objects watched by the minimap (five slots), managed by bindEntity and unbindEntity and
     * drawn by handleScreenAction(32).
     */
    private Movable[] minimapTargets;
    private int objectMarkerCount;
    private int unitMarkerCount;
    /**
     * This array runs parallel to minimapScales, with one frame per step. An entry of -1 marks a
     * step without a frame.
     */
    private static int[] minimapFrames = {37, 27, 28, 29, 35, 36, -1, 30, 31, 32, 33, 34, -1, 30, 31, 32};
    /**
     * Must stay exactly as long as minimapFrames, since both are read with the same step index.
     */
    private static int[] minimapScales = {170, 50, 50, 80, 70, 80, 50, 50, 70, 80, 70, 70, 50, 50, 70, 80};
    /**
     * Choice values and pending flags written by setCameraOffset. Dialog handlers act on index 0,
     * 2 or 4 and then clear the flag.
     */
    private int[] menuChoices;
    private boolean[] activeFlags;
    /**
     * Highlighted option row (0..2), wrapped by optionCount.
     */
    private int optionCursor;
    private int optionCount;
    /**
     * Dialog context code, not a World layer: 0..4 main menu choices, 5..9 in-game choices, 10
     * level select shop prompt, 11 follow-up exit, 12 More Games prompt, -1 none.
     */
    private int currentLayer;
    /**
     * Set by the help choices. updateHelpPages then rebuilds the pages and clears it, and isPaused
     * reports it.
     */
    private boolean helpRequested;
    private String[] helpPages;
    private int helpPage;
    /**
     * Page last written to the help text; -1 forces the first write.
     */
    private int shownHelpPage;
    /**
     * Asks updateCredits to lay out the credits again before the next scroll step.
     */
    private boolean creditsNeedSetup;
    private int creditsY;
    private int creditsHeight;
    private int creditsTopY;
    private int creditsRestartY;
    private int creditsSpeed;
    static boolean continueBlocked;
    /**
     * Starts true, so the first openItemPanel does nothing until closeItemPanel has run once.
     */
    private boolean itemPanelOpen;
    private Block[] gunIcons;
    private Block[] gunSlots;
    private Block gunPreview;
    private Block gunCursor;
    /**
     * Base animation per gun slot, type * 6 + level * 2 + 3. The selected slot plays the base and
     * the others base + 1.
     */
    private int[] gunAnimations;
    /**
     * Gun slot shown as selected. updateEquippedSlots also writes the equip count into it.
     */
    private int selectedGunSlot;
    private Block[] itemIcons;
    private Block[] itemSlots;
    private Block[] itemAmountLabels;
    private Block selectionHighlight;
    private Block selectionCursor;
    /**
     * Per item slot: the base icon frame (42..50 by kind) and the amount held.
     */
    private int[] itemFrames;
    private int[] itemAmounts;
    static int selectedSlot = -1;
    /**
     * The six widget rows each hold seven ids. The same index is used across all of them, so
     * they must stay equal in length.
     */
    private static int[] row0Ids = {256, 268, 250, 246, 274, 262, 280};
    private static int[] row1Ids = {257, 269, 251, 247, 275, 263, 281};
    private static int[] row2Ids = {258, 270, 252, 248, 276, 264, 282};
    private static int[] row3Ids = {259, 271, 253, 249, 277, 265, 283};
    private static int[] rowAboveIds = {260, 272, 254, 523, 278, 266, 284};
    private static int[] rowBelowIds = {261, 273, 255, 524, 279, 267, 285};
    /**
     * Set 0 is rowAboveIds, not row0Ids: the spare rows above and below the four shown rows
     * come first and last.
     * Each row holds entity ids that move together while scrolling. Rows are walked by the column
     * index of row 0, so every row needs at least that many entries. A row rotation casts each
     * entity to Block without a null check.
     */
    private static int[][] listRowIds = {rowAboveIds, row0Ids, row1Ids, row2Ids, row3Ids, rowBelowIds};
    /**
     * Countdown after a drag scroll. The list rows are reset when it drops below 0 while the
     * pointer is up.
     */
    private static int regroupCountdown = -1;
    /**
     * This object as a Movable, returned by getScreen.
     */
    private Movable selfNode;
    /**
     * True while the prologue (level 0) is played. It changes the game over cine, the results and
     * the in-game menu, and the prologue results clear it.
     */
    public static boolean   inPrologue;
    // Set by the player's reset (Battle.reset, also run as a level's lists are cleared); nothing reads it.
    public static boolean needsRedraw;
    /**
     * Speeds of the result popup; updateSequence scales each one by the frame time.
     */
    public static int popupSlideInSpeed;
    public static int popupSlideOutSpeed;
    public static int popupScrollSpeed;
    /**
     * Bar sizes used by drawBar and its callers, in the same fixed-point units as positions.
     */
    public static int xpBarLength;
    public static int barHeight;
    public static int barFillShortfall;
    public static int barFrameExtra;
    public static int hpBarPer100;
    public static int unitBarLength;
    private int pendingMode;
    /**
     * Factor applied to the drag distance from Codec.instance.pollAction when the list is
     * scrolled.
     */
    public static int shopDragFactor;
    /** Control layout flags Battle reads; nothing sets them, and the device is a touch screen. */
    public static boolean touchControls = true;
    public static boolean extraControls;
    /** The view a battle cine makes active (ScriptPlayer op 5). */
    public static Movable activeView;
    /** Clock time TrainingBuilding waits 500 ms past before a touch completes a mission; nothing sets it. */
    public static int lastTime;

    /**
     * All slot arrays are sized from tabCount at construction, so a later change to
     * tabCount does not resize them.
     */
    public Application() {
        // getScreen returns this reference.
        selfNode = this;
        labels = new String[17][];
        gunSlotSpacing = 0;
        gunSlotX = 0;
        itemSpacing = 0;
        itemBaseX = 0;
        itemCount = 0;
        // -1 means the cursor home has not yet been captured; refreshInventory records it the
        // first time.
        savedCursorX = -1;
        savedCursorY = -1;
        levelRowItems = new Block[10];
        stageRowItems = new Block[23];
        newStageItems = new Block[3];
        shopWidgets = new Block[100];
        iconItems = new Block[19];
        buttonItems = new Block[20];
        footerButtons = new Block[48];
        optionItems = new Block[10];
        // Sixteen slots; type-1000 records naming a slot of 16 or more are ignored by
        // parseCommandBlock.
        levelSettings = new short[16][];
        pendingCineId = -1;
        suspendedLayers = 0;
        resultsPending = false;
        markersShown = true;
        cutscene = null;
        cutsceneState = 0;
        previousTab = -1;
        selectedRows = new int[tabCount];
        cursorSlots = new int[tabCount];
        listLength = new int[tabCount];
        lastColumn = -1;
        minimapOpen = false;
        objectMarkerCount = 0;
        unitMarkerCount = 0;
        menuChoices = new int[5];
        activeFlags = new boolean[5];
        optionCount = 3;
        helpPages = new String[13];
        shownHelpPage = -1;
        // Starts as open, so the first closeItemPanel is the call that takes effect.
        itemPanelOpen = true;
        selectedGunSlot = -1;
        instance = this;
    }

    public final void setLabels(String[] values, int index) {
        // Group must be below 17, the length of labels.
        labels[index] = values;
    }

    public final int getLayerCount() {
        // Forty-one layers, matching the 41-slot block tables and the layer loops of handleCommand
        // and refreshAllLayers.
        return 41;
    }

    public final void showLayout2() {
        // Builds the main menu on layer 2. Scroll and focus are reset first, then block 2 is
        // parsed and its scripts loaded.
        fromInGameMenu = false;
        menuMusicPending = true;
        Codec.instance.setScrollX(0);
        Codec.instance.setScrollY(0);
        Codec.instance.setFocus(-1);
        parseCommandBlock(commandBytes, 2, 2);
        loadScripts(scriptData, 2, 2);
        // Nine entries at most: slot 0 is continue or quick play, followed by nodes 152..159, with
        // More Games (154) and VIP zone (155) dropped when unavailable.
        menuButtonCount = 9;
        if (!hasMoreGames) {
            menuButtonCount--;
        }
        if (!hasVipZone) {
            menuButtonCount--;
        }
        menuButtons = new Block[menuButtonCount];
        Block firstButton = (Block) getEntity(150);
        Block secondButton = (Block) getEntity(151);
        Block firstDecoration = (Block) getEntity(165);
        Block secondDecoration = (Block) getEntity(166);
        // Slot 0 is node 150 or node 151, depending on continueOffered. The other node, its
        // decoration and one of 152/153 are hidden, so only one variant is ever on screen.
        if (continueOffered) {
            menuButtons[0] = firstButton;
            secondButton.setVisible(false);
            firstButton.setVisible(true);
            secondDecoration.setVisible(false);
            firstDecoration.setVisible(true);
            ((Block) getEntity(152)).setVisible(false);
            ((Block) getEntity(153)).setVisible(true);
        } else {
            menuButtons[0] = secondButton;
            secondButton.setVisible(true);
            firstButton.setVisible(false);
            secondDecoration.setVisible(true);
            firstDecoration.setVisible(false);
            ((Block) getEntity(152)).setVisible(true);
            ((Block) getEntity(153)).setVisible(false);
        }
        // Disabled optional entries are hidden and skipped when filling the button list
        int skipped = 0;
        for (int slot = 1; slot < menuButtons.length; slot++) {
            // With More Games absent, slot 3 would be node 154; it is hidden and skipped, so slot
            // 3 becomes 155. The VIP check runs after that bump, so with both absent slot 3
            // becomes 156.
            int nodeId = slot + 151 + skipped;
            if (!hasMoreGames && nodeId == 154) {
                skipped++;
                nodeId++;
                ((Block) getEntity(154)).setVisible(false);
                ((Block) getEntity(509)).setVisible(false);
                ((Block) getEntity(164)).setVisible(false);
            }
            if (!hasVipZone && nodeId == 155) {
                skipped++;
                nodeId++;
                ((Block) getEntity(155)).setVisible(false);
                ((Block) getEntity(510)).setVisible(false);
            }
            Block button = (Block) getEntity(nodeId);
            menuButtons[slot] = button;
        }
        getEntity(161);
        getEntity(164);
    }

    public final void showLayout1() {
        // Each layout builder parses one block and then loads its scripts into a layer. The block
        // index and the layer can differ; for example block 5 goes into layer 6.
        parseCommandBlock(commandBytes, 1, 1);
        loadScripts(scriptData, 1, 1);
    }

    public final void showLayout5() {
        parseCommandBlock(commandBytes, 5, 6);
        loadScripts(scriptData, 5, 6);
    }

    public final void showLayout3() {
        parseCommandBlock(commandBytes, 3, 4);
        loadScripts(scriptData, 3, 4);
    }

    public final void showLayout4() {
        parseCommandBlock(commandBytes, 4, 39);
        loadScripts(scriptData, 4, 39);
        getEntity(148);
    }

    public final void showLayout32() {
        parseCommandBlock(commandBytes, 32, 5);
        loadScripts(scriptData, 32, 5);
    }

    public final void showLayout7() {
        parseCommandBlock(commandBytes, 7, 8);
        loadScripts(scriptData, 7, 8);
    }

    public final void showLayout8() {
        parseCommandBlock(commandBytes, 8, 9);
        loadScripts(scriptData, 8, 9);
    }

    public final void showLayout9() {
        parseCommandBlock(commandBytes, 9, 17);
        loadScripts(scriptData, 9, 17);
    }

    public final void showLayout40() {
        // Builds nothing when no block table is loaded, for example after command 504 dropped it.
        if (commandBytes == null) {
            return;
        }
        parseCommandBlock(commandBytes, 40, 40);
        loadScripts(scriptData, 40, 40);
    }

    /**
     * Fills up to five inventory slots from Battle.slotCounts. Icon nodes are 499..503, slot frames
     * 504..508 and amount labels 545..549. Everything is hidden first, so slots left over from a
     * previous fill never stay visible.
     */
    public final void refreshInventory() {
        // The arrays are created again on every call, so earlier references to the old slot
        // widgets are replaced.
        itemIcons = new Block[5];
        itemSlots = new Block[5];
        itemAmountLabels = new Block[5];
        itemFrames = new int[5];
        this.itemAmounts = new int[5];
        selectionHighlight = (Block) getEntity(497);
        selectionCursor = (Block) getEntity(498);
        // Filling stops at Battle.usedSlots or at the end of Battle.slotCounts, whichever comes
        // first. Each filled slot uses one of the five fixed panel entries.
        int maxItems = Battle.usedSlots;
        for (int slot = 0; slot < 5; slot++) {
            itemIcons[slot] = (Block) getEntity(slot + 499);
            itemIcons[slot].setVisible(false);
            itemSlots[slot] = (Block) getEntity(slot + 504);
            itemSlots[slot].setVisible(false);
            itemAmountLabels[slot] = (Block) getEntity(slot + 545);
            itemAmountLabels[slot].setVisible(false);
        }
        // Owned kinds are packed: the first kind with a positive count lands in slot 0 whatever
        // its position in Battle.slotCounts.
        itemCount = 0;
        // Show one slot per owned item kind, each kind with its own icon frame
        for (int entry = 0; entry < Battle.slotCounts.length && itemCount < maxItems; entry++) {
            // A zero count skips the entry, and kinds outside 0..4 are ignored without using a
            // slot.
            if (Battle.slotCounts[entry][1] > 0) {
                // The five cases differ only in the base frame: kinds 0..4 use 42, 44, 46, 48 and
                // 50. The icon shows base + 1, and the selected slot shows the base frame itself.
                switch (Battle.slotCounts[entry][0]) {
                    case 0:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            // The label shows Battle.getCount for the kind, while itemAmounts
                            // stores the count from the slot entry.
                            label.setText(Integer.toString(Battle.getCount(Battle.slotCounts[entry][0])));
                            itemFrames[itemCount] = 42;
                            itemAmounts[itemCount] = Battle.slotCounts[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, Codec.frameStep);
                            itemCount++;
                            break;
                        }
                    case 1:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Battle.getCount(Battle.slotCounts[entry][0])));
                            itemFrames[itemCount] = 44;
                            itemAmounts[itemCount] = Battle.slotCounts[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, Codec.frameStep);
                            itemCount++;
                            break;
                        }
                    case 2:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Battle.getCount(Battle.slotCounts[entry][0])));
                            itemFrames[itemCount] = 46;
                            itemAmounts[itemCount] = Battle.slotCounts[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, Codec.frameStep);
                            itemCount++;
                            break;
                        }
                    case 3:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Battle.getCount(Battle.slotCounts[entry][0])));
                            itemFrames[itemCount] = 48;
                            itemAmounts[itemCount] = Battle.slotCounts[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, Codec.frameStep);
                            itemCount++;
                            break;
                        }
                    case 4:
                        {
                            itemIcons[itemCount].setVisible(true);
                            itemSlots[itemCount].setVisible(true);
                            itemAmountLabels[itemCount].setVisible(true);
                            Block label = itemAmountLabels[itemCount];
                            label.setText(Integer.toString(Battle.getCount(Battle.slotCounts[entry][0])));
                            itemFrames[itemCount] = 50;
                            itemAmounts[itemCount] = Battle.slotCounts[entry][1];
                            itemIcons[itemCount].setFrame(itemFrames[itemCount] + 1, false, Codec.frameStep);
                            itemCount++;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // The spacing comes from the first two slot frames, so both must exist even when fewer
        // than two items are owned.
        itemBaseX = itemSlots[0].getX();
        itemSpacing = itemSlots[1].getX() - itemBaseX;
        // The home spot is taken only while both saved values are -1, so later rebuilds keep the
        // first position.
        if (savedCursorX == -1 && savedCursorY == -1) {
            savedCursorX = selectionCursor.getX();
            savedCursorY = selectionCursor.getY();
        }
        // selectedSlot is static and survives panel rebuilds. It is synced from
        // Battle.selectedSlot only while the inventory cursor is active.
        if (selectionHighlight.active) {
            if (Battle.selectedSlot != selectedSlot) {
                selectedSlot = Battle.selectedSlot;
            }
        }
        // A stored selection is shown only while the highlight is active; otherwise the cursor
        // goes home and the highlight is hidden.
        if (selectedSlot != -1) {
            if (selectionHighlight.active) {
                selectionCursor.setPosition(itemSpacing * selectedSlot + itemBaseX, selectionCursor.getY());
                selectionHighlight.setVisible(true);
                selectionHighlight.setFrame(itemFrames[selectedSlot], false, Codec.frameStep);
                itemIcons[selectedSlot].setVisible(true);
                itemIcons[selectedSlot].setFrame(itemFrames[selectedSlot], false, Codec.frameStep);
                return;
            }
        }
        selectionCursor.setPosition(savedCursorX, savedCursorY);
        selectionHighlight.setVisible(false);
    }

    public final void showLayout10() {
        // Builds the level select on layer 10 and shows the lock overlays and the title for the
        // current column.
        parseCommandBlock(commandBytes, 10, 10);
        loadScripts(scriptData, 10, 10);
        // The last five nodes are the level buttons and are always shown. The first five are lock
        // overlays, which refreshColumns shows or hides.
        for (int index = 0; index < 10; index++) {
            levelRowItems[index] = (Block) getEntity(index + 170);
            if (index >= 5) {
                levelRowItems[index].setVisible(true);
            }
        }
        getEntity(181);
        Block titleText = (Block) getEntity(180);
        Block subtitleText = (Block) getEntity(182);
        for (int index = 0; index < stageRowItems.length; index++) {
            stageRowItems[index] = (Block) getEntity(index + 190);
        }
        // Walk the nodes of layer 10, following the selected child where a node has children
        for (Sprite node = getHead(10); node != null; node = node.links == null ? node.nextLink : node.links[(node.linkSlots[10] << 1) + 1]) {
            int id = -1;
            short type = node.flags;
            // Only block types 300..302 carry an id; other sprites get -1 and fall to the default
            // case.
            if (type == 300 || type == 301 || type == 302) {
                id = ((Block) node).getId();
            }
            switch (id) {
                // Nodes 193..195 get attribute 4 and frame 1, nodes 208..210 attribute 0 and frame
                // 3, before the rows are refreshed.
                case 193:
                case 194:
                case 195:
                    ((Block) node).setAttribute(1, 4);
                    ((Block) node).setFrame(1, true, Codec.frameStep);
                    break;
                case 208:
                case 209:
                case 210:
                    ((Block) node).setAttribute(1, 0);
                    ((Block) node).setFrame(3, true, Codec.frameStep);
                    break;
                default:
                    break;
            }
        }
        // The offset is cleared before refreshColumns, so the list always starts at the top
        // when the screen opens.
        currentLevel = 0;
        refreshColumns();
        // In mode 1 the title is string 150+column from table 1, and the subtitle copies
        // the title's text.
        if (levelSubState == 1) {
            titleText.setText(getLabel(1, 150 + column));
            subtitleText.setText(titleText.text);
            refreshRows();
        }
    }

    public final void showLayout11() {
        parseCommandBlock(commandBytes, 11, 16);
        loadScripts(scriptData, 11, 16);
    }

    public final void showLayout12() {
        parseCommandBlock(commandBytes, 12, 18);
        loadScripts(scriptData, 12, 18);
    }

    public final void showLayout13() {
        parseCommandBlock(commandBytes, 13, 11);
        loadScripts(scriptData, 13, 11);
    }

    public final void showLayout15() {
        parseCommandBlock(commandBytes, 15, 19);
        loadScripts(scriptData, 15, 19);
    }

    public final void showLayout17() {
        // The new stage screen's three nodes are kept so showLevelEnd can fill them without
        // another lookup.
        parseCommandBlock(commandBytes, 17, 13);
        loadScripts(scriptData, 17, 13);
        newStageItems[0] = (Block) getEntity(87);
        newStageItems[1] = (Block) getEntity(88);
        newStageItems[2] = (Block) getEntity(89);
    }

    public final void showLayout16() {
        parseCommandBlock(commandBytes, 16, 3);
        loadScripts(scriptData, 16, 3);
    }

    public final void showLayout19() {
        parseCommandBlock(commandBytes, 19, 7);
        loadScripts(scriptData, 19, 7);
    }

    public final void showLayout18() {
        parseCommandBlock(commandBytes, 18, 14);
        loadScripts(scriptData, 18, 14);
    }

    public final void showEmptyLayout() {}

    public final void showLayout21() {
        // Layer 21 holds the two toggle nodes. The second one is switched off until something
        // enables it.
        parseCommandBlock(commandBytes, 21, 21);
        loadScripts(scriptData, 21, 21);
        toggleNodes[0] = getEntity(101);
        toggleNodes[1] = getEntity(102);
        ((Block) toggleNodes[1]).setEnabled(false);
        ((Block) toggleNodes[1]).setVisible(false);
    }

/**
 * Game scene: loads its command blocks and reacts to screen and action commands.
 */
    /**
     * Loads the main HUD command blocks and looks up its widgets.
     */
	public final void showLayouts24To31() { 
		// Eight shop blocks go to layers 24..31. Blocks 28, 30 and 31 are placed crosswise: 28
		// into layer 31, 30 into layer 28 and 31 into layer 30.
		this.parseCommandBlock(this.commandBytes, 0x18, 0x18);
		this.loadScripts(this.scriptData, 0x18, 0x18);
		this.parseCommandBlock(this.commandBytes, 0x19, 0x19);
		this.loadScripts(this.scriptData, 0x19, 0x19);
		this.parseCommandBlock(this.commandBytes, 0x1A, 0x1A);
		this.loadScripts(this.scriptData, 0x1A, 0x1A);
		this.parseCommandBlock(this.commandBytes, 0x1B, 0x1B);
		this.loadScripts(this.scriptData, 0x1B, 0x1B);
		this.parseCommandBlock(this.commandBytes, 0x1C, 0x1F);
		this.loadScripts(this.scriptData, 0x1C, 0x1F);
		this.parseCommandBlock(this.commandBytes, 0x1D, 0x1D);
		this.loadScripts(this.scriptData, 0x1D, 0x1D);
		this.parseCommandBlock(this.commandBytes, 0x1E, 0x1C);
		this.loadScripts(this.scriptData, 0x1E, 0x1C);
		this.parseCommandBlock(this.commandBytes, 0x1F, 0x1E);
		this.loadScripts(this.scriptData, 0x1F, 0x1E);
		// shopWidgets[i] is node 231 + i for i up to 99.
		for (int i = 0; i < 100; ++i) {
			this.shopWidgets[i] = (Block) this.getEntity(i + 0xE7);
		}
		for (int i = 0; i < 19; ++i) {
			this.iconItems[i] = (Block) this.getEntity(i + 0x14C);
		}
		for (int i = 0; i < 20; ++i) {
			this.buttonItems[i] = (Block) this.getEntity(i + 0x15F);
		}
		// Taken together, these loops make footerButtons[i] node 381 + i for i up to 46; entry 47
		// is node 380.
		for (int i = 0; i < 9; ++i) {
			this.footerButtons[i + 0] = (Block) this.getEntity(i + 0x17D);
		}
		for (int i = 0; i < 6; ++i) {
			this.footerButtons[i + 9] = (Block) this.getEntity(i + 0x186);
		}
		for (int i = 0; i < 24; ++i) {
			this.footerButtons[i + 15] = (Block) this.getEntity(i + 0x18C);
		}
		this.footerButtons[39] = (Block) this.getEntity(0x1A4);
		for (int i = 0; i < 7; ++i) {
			this.footerButtons[i + 40] = (Block) this.getEntity(i + 0x1A5);
		}
		this.footerButtons[47] = (Block) this.getEntity(0x17C);
		this.firstTab = (Block) this.getEntity(0xEE);
		this.secondTab = (Block) this.getEntity(0xEF);
		this.fourthTab = (Block) this.getEntity(0xF1);
		this.thirdTab = (Block) this.getEntity(0xF0);
		this.scrollUpMark = (Block) this.getEntity(0x11E);
		this.scrollDownMark = (Block) this.getEntity(0x11F);
		this.guardButton = (Block) this.getEntity(0x142);
		this.listRow0 = (Block) this.getEntity(0xFA);
		this.listRow1 = (Block) this.getEntity(0xFB);
		this.listRow2 = (Block) this.getEntity(0xFC);
		this.listRow3 = (Block) this.getEntity(0xFD);
		this.getEntity(0x65);
		// Nodes 590..593 start hidden.
		this.gemButtons = new Block[4];
		for (int i = 0; i < 4; ++i) {
			this.gemButtons[i] = (Block) this.getEntity(i + 0x24E);
			this.gemButtons[i].setVisible(false);
		}
		this.dialogCounter = (Block) this.getEntity(0x173);
		this.dialogCounter.setVisible(false);
		this.dialogCounter.setValue(0);
		// Both counters start at value 0 before the first draw.
		this.buttonItems[4].setValue(0);
		this.dialogCounter.refresh();
		// Without IAP, four buttons are shifted right by noIapTabShift and the purchase-related
		// buttons are hidden.
		if (!enabled) { 
			this.shopWidgets[7].setPosition(this.shopWidgets[7].getX() + noIapTabShift, this.shopWidgets[7].getY());
			this.shopWidgets[8].setPosition(this.shopWidgets[8].getX() + noIapTabShift, this.shopWidgets[8].getY());
			this.shopWidgets[11].setPosition(this.shopWidgets[11].getX() + noIapTabShift, this.shopWidgets[11].getY());
			this.shopWidgets[12].setPosition(this.shopWidgets[12].getX() + noIapTabShift, this.shopWidgets[12].getY());
			this.shopWidgets[10].setVisible(false);
			this.shopWidgets[14].setVisible(false);
			this.shopWidgets[9].setVisible(false);
			this.shopWidgets[13].setVisible(false);
			this.shopWidgets[4].setVisible(false);
			this.shopWidgets[5].setVisible(false);
			this.shopWidgets[6].setVisible(false);
		}
		// The three labels are written at once; their caches decide whether anything changes.
		this.updateLevelLabel();
        this.updateGemsLabel();
        this.updateCoinsLabel();
		this.shopWidgets[88].setVisible(false);
		this.shopWidgets[89].setVisible(false);
		// The scroll wrap step is taken from the index field of the first two list rows.
		columnWidth = this.listRow1.index - this.listRow0.index;
	}
	
	
	public final void showLayouts34And35() {
		// Builds the options screen: block 34 into layer 33 and block 35 into layer 34.
		this.parseCommandBlock(this.commandBytes, 0x22, 0x21);
		this.loadScripts(this.scriptData, 0x22, 0x21);
		this.parseCommandBlock(this.commandBytes, 0x23, 0x22);
		this.loadScripts(this.scriptData, 0x23, 0x22);
		this.getEntity(0x1B6);
		for (int i = 0; i < 10; ++i) {
			this.optionItems[i] = (Block) this.getEntity(i + 0x1C5);
		}
		// These lookups go through instance, so it must be set before this runs.
		this.row0Left = (Block) instance.getEntity(0x1C8);
		this.row0Right = (Block) instance.getEntity(0x206);
		this.row3Left = (Block) instance.getEntity(0x207);
		this.row3Right = (Block) instance.getEntity(0x208);
		this.musicToggle = (Block) instance.getEntity(0x1C6);
        this.musicOffIcon = (Block) instance.getEntity(0x213);
        this.musicOnIcon = (Block) instance.getEntity(0x214);
        this.soundToggle = (Block) instance.getEntity(0x215);
        this.soundOffIcon = (Block) instance.getEntity(0x217);
        this.soundOnIcon = (Block) instance.getEntity(0x218); 
	}
	
	
	public final void saveGame() {
		// Loads block 36 into layer 35 (the confirmation dialog of updateConfirmDialog) and block
		// 39 into layer 36 (the prompt of updatePrompt), and marks the credits for setup.
		this.parseCommandBlock(this.commandBytes, 0x24, 0x23);
		this.loadScripts(this.scriptData, 0x24, 0x23);
		this.parseCommandBlock(this.commandBytes, 0x27, 0x24);
		this.loadScripts(this.scriptData, 0x27, 0x24);
		this.creditsNeedSetup = true;
	}
	

	public final void showLayout37() {
		this.parseCommandBlock(this.commandBytes, 0x25, 0x25);
		this.loadScripts(this.scriptData, 0x25, 0x25);
		// Help screen: node 442 holds the page text, node 443 the page counter.
		this.helpText = (Block) this.getEntity(0x1BA);
		this.helpPageLabel = (Block) this.getEntity(0x1BB);
	}

	public final void showLayout38() {
		this.parseCommandBlock(this.commandBytes, 0x26, 0x26);
		this.loadScripts(this.scriptData, 0x26, 0x26);
		// The top edge of the credits text node becomes the bound for wrapping the scroll in
		// updateCredits.
		this.creditsTopY = ((Block) this.getEntity(0x1BC)).getY();
	}

	public final void showLayout22() {
		this.parseCommandBlock(this.commandBytes, 0x16, 0x16);
		this.loadScripts(this.scriptData, 0x16, 0x16);
	}

	/**
	 * Loads the sprites of a command block, adds them to the layer and releases the block.
	 */
    private void loadScripts(byte[][] commandBlocks, int index, int layer) {
        Movable[] sprites;
        // ScriptPlayer.loadSprites may return null. Then nothing is inserted, but the block is
        // still released.
        if ((sprites = ScriptPlayer.loadSprites(commandBlocks[index], this, layer)) != null) {
            for (int i = 0; i < sprites.length; ++i) {
                this.insertSprite((Sprite) sprites[i], layer);
            }
        }
        commandBlocks[index] = null;
    }

	/**
	 * Decodes the command records of a block into the layer and releases the block.
	 */
	private void parseCommandBlock(byte[][] commandBlocks, int index, int layer) {
		// The layer is cleared first, so for each block this parse must run before
		// loadScripts; reversing them would wipe the sprites that loadScripts adds.
		this.clearIndex(layer);
		byte[] data = commandBlocks[index];
		int pos = 0;
		// Each record holds length + 5 shorts: five header shorts, where the first is the type and
		// the fifth the payload length. A record with length 3 takes 8 shorts (16 bytes), and pos
		// moves on by 16.
		while (pos < data.length) { 
			// Records are little-endian shorts; the fifth one holds the payload length.
			int length = (data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff;
			short[] record = new short[length + 5];
			for (int i = 0; i < length + 5; ++i) { 
				// The high byte keeps its sign, so a stored value above 32767 is read as negative.
				record[i] = (short) (data[pos + 1] << 8 | data[pos] & 0xff);
				pos += 2;
			}
			short type = record[0];
			Movable created = null;
			// Types 202 and 300..303 create a Block and insert it at once; 999 is the scene
			// configuration, 1000 a level settings record.
			switch (type) {
			case 202:
			case 300:
			case 301:
			case 302:
			case 303:
				created = new Block(this);
				this.insertSprite((Sprite) created, layer);
				break;
			case 999:
				this.loadConfig(record);
				break;
			case 1000: {
				short slot;
				// The copy starts at record[5], so levelSettings[slot][0] holds the slot number
				// itself.
				if ((slot = record[5]) < this.levelSettings.length) {
					this.levelSettings[slot] = new short[8];
					for (int i = 0; i < this.levelSettings[slot].length; ++i) {
						this.levelSettings[slot][i] = record[i + 5];
					}
				}
				break;
			}
			default:
				break;
			}
			// A created node with a non-negative slot id replaces any earlier node stored under
			// that id.
			if (created != null) { 
				created.loadData(record);
				created.setLayer(layer);
				int slotId;
				if ((slotId = created.getSlotId()) >= 0) {
					nodeStore[slotId] = created;
				}
			}
		}
		commandBlocks[index] = null;
	}

	/**
	 * Reads the scene settings from a type-999 record, then the sound, help and IAP settings.
	 */
	private void loadConfig(short[] record) {
		// Record entries are read out of order: 12 and 13 are the two main menu variants, 29 quit
		// to menu, 34 back to the in-game menu.
		this.pendingCineId = record[5];
		this.resultCineId = record[6];
		this.rewardCineId = record[7];
		this.gameOverCineId = record[8];
		this.afterResultsCineId = record[9];
		this.bonusCineId = record[10];
		this.togglePanelId = record[11];
		this.stagePanelCineId = record[14];
		this.levelPanelCineId = record[15];
		this.startLevelCineId = record[16];
		this.minimapCineId = record[17];
		this.newStageCineId = record[18];
		this.afterPrologueCineId = record[19];
		this.moreGamesMenuCineId = record[12];
		this.plainMenuCineId = record[13];
		this.shopBackCineId = record[20];
		this.shopPage5CineId = record[21];
		this.shopPage6CineId = record[22];
		this.backToOptionsCineId = record[24];
		this.exitBackCineId = record[25];
		this.itemPanelOpenCineId = record[27];
		this.itemPanelCloseCineId = record[28];
		this.helpBackCineId = record[30];
		this.helpBackInGameCineId = record[31];
		this.optionsBackCineId = record[32];
		this.optionsBackInGameCineId = record[33];
		this.backToInGameMenuCineId = record[34];
		this.quitToMenuCineId = record[29];
		this.restartCineId = record[35];
		this.bossLevel = record[37];
		for (int i = 0; i < this.inGameLinkIds.length; ++i) {
			this.inGameLinkIds[i] = record[i + 43];
		}
		for (int i = 0; i < this.mainMenuLinkIds.length; ++i) {
			this.mainMenuLinkIds[i] = record[i + 51];
		}
		this.shopCineId = record[39];
		this.helpCineId = record[40];
		this.prologueGameOverCineId = record[41];
		this.lastLevelCineId = record[42];
		// Settings are initialised before the More Games, VIP and IAP properties are queried.
		Codec.instance.initSettings();
		hasMoreGames = Codec.instance.hasMoreGamesLink();
		hasVipZone = Codec.instance.hasVipLink();
		// The More Games setting picks which main menu cine becomes mainMenuCineId.
		this.mainMenuCineId = hasMoreGames ? this.moreGamesMenuCineId : this.plainMenuCineId;
		String setting;
		// IAP counts as requested only when the property is exactly "1". Codec then has the final
		// say, and any exception turns IAP off.
		if ((setting = Codec.instance.getProperty("IAP-EnableIAP")) != null && setting.indexOf("1") == 0 && setting.length() == 1) {
			try {
				enabled = Codec.instance.isEnabled();
			} catch (Exception e) {
				enabled = false;
			}
		}
		// Without IAP only the gun and item tabs exist. The per-tab arrays keep the length they
		// got from tabCount 4 in the constructor.
		if (!enabled) {
			tabCount = 2;
		}
	}

	// ---- ScriptPlayer commands and events ----------------------------------------

    /** No-op four-value command. */
    public final void handleCommand(int first, int second, int third, int fourth) {
	}
	/** No-op five-value command. */
	public final void handleCommand(int first, int second, int third, int fourth, int fifth) {
	}

	/** No-op three-value event. */
	public final void onEntityEvent(int first, int second, int third) {
	}

	/** No-op two-value event. */
	public final void onEntityEvent(int first, int second) {
	}

	/** No-op four-value event. */
	public final void onEntityEvent(int first, int second, int third, int fourth) {
	}

	/** Handles the scene commands 701 and 704-706. */
	public final void handleCommand(int command, int arg, int value) {
		switch (command) {
        case 701:
            // Command 701 queues a cine, switches to screen screenIds[arg], and stops every script
            // sprite (type 999) on all 41 layers.
            this.pendingCineId = value;
            Codec.instance.selectScreen(Codec.screenIds[arg]);
            for (int layer = 0; layer < 41; ++layer) {
                // Chained sprites store their successor for this layer at the odd index
                // (linkSlots[layer] * 2 + 1). Unchained sprites use nextLink.
                for (Sprite sprite = this.getHead(layer); sprite != null; sprite = sprite.links != null ? sprite.links[(sprite.linkSlots[layer] << 1) + 1] : sprite.nextLink) {
                    if (sprite.flags == 0x3E7) sprite.stopRunning();
                }
            }
            break;
		case 0x2C0: {
			// Commands 704 and 705 switch a node found by kind on or off, and 706 starts cine arg
			// on layer value.
			Movable target = this.findByKind(arg, value);
			if (target != null) {
				target.setActive(true);
			}
		}
			break;
		case 0x2C1:
			Movable target = this.findByKind(arg, value);
			if (target != null) {
				target.setActive(false);
			}
			break;
		case 0x2C2:
			this.showLevelLayer(arg, value);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the layer action commands 602-609.
	 */
	public final void handleCommand(int command, int value) {
		switch (command) {
		// Commands 602..609: enter a layer, run a screen action, mark a layer dirty, hide a layer,
		// deactivate, clear dirty, set the stage cursor, set the volume.
		case 0x25A:
			this.enterLayer(value);
			break;
		case 0x25B: {
			this.handleScreenAction(value);
			break;
		}
		case 0x25C:
			this.drawActiveLayer(value);
			break;
		case 0x25D:
			this.hideLayer(value);
			break;
		case 0x25E: {
			this.setActive(value, false);
			break;
		}
		case 0x25F: {
			this.setDirty(value, false);
			break;
		}
		case 0x260: {
			// Command 608 moves the stage cursor and redraws the rows, which wraps the value into
			// range.
			this.cursorPos = value;
			this.refreshRows();
			break;
		}
		case 0x261:
			// Command 609 writes the same value to the view's volume and to currentLevel, so it
			// also selects the levelSettings row that getPalette returns.
			Codec.instance.getCurrentView().setVolume(value);
			this.currentLevel = value;
			break;
		default:
			break;
		}
	}

	private void drawActiveLayer(int layer) {
		// Prints a marker line and marks the layer dirty, leaving its active flag alone.
		System.out.println("-----active layer draw----");
		this.setDirty(layer, true);
	}

	/**
	 * Prepares the widgets of a screen before it is shown; every action except 33 then shows the layer.
	 * 32 places the loading label and the minimap markers, 39 collects the menu items.
	 */
	private void handleScreenAction(int action) {
		if (action != 33) {
			if (action == 32) {
				// Action 32 builds the minimap: the counters restart, every marker is hidden, and
				// only what is placed below is shown again.
				this.objectMarkerCount = 0;
				this.unitMarkerCount = 0;
				this.hideMinimapMarkers();
				Battle mode = TileMap.player;
				Movable selectedUnit = mode.getSelected();
				Movable frame = this.getEntity(0x1B5);
				int frameX = frame.getX();
				int frameY = frame.getY();
				TileMap map = TileMap.instance;
				int spawnCount = map.getSpawnCount();
				// For example, 30 moves of 120 spawns show "25%". The spawn count must not be
				// zero.
				int percent = map.getMoveCount() * 100 / spawnCount;
				Block percentLabel = (Block) this.getEntity(0x1B4);
				percentLabel.setText((new StringBuffer()).append(percent).append("%").toString());
				// The map is drawn in per-mille of its size (minimapScales[currentLevel]) and
				// centred on node 437's frame.
				int mapWidth = this.scaleToMinimap(map.getMapWidth());
				int mapHeight = this.scaleToMinimap(map.getMapHeight());
				// Top-left corner of the minimap, centred on the frame.
				int originX = frameX - (mapWidth >> 1);
				int originY = frameY - (mapHeight >> 1);
				// The player marker is shown only while the player's x and z lie inside the map; z
				// maps to the minimap's y.
				if (mode.x > 0 && mode.z > 0 && mode.x <= map.getMapWidth() && mode.z <= map.getMapHeight()) {
					int cursorPosX = originX + this.scaleToMinimap(mode.x);
					int cursorPosY = originY + this.scaleToMinimap(mode.z);
					this.playerMarker.setPosition(cursorPosX, cursorPosY);
					this.playerMarker.selected = true;
					this.playerMarker.setVisible(true);
				} else {
					this.playerMarker.selected = false;
					this.playerMarker.setVisible(false);
				}
				// With a selected mission its markers are drawn; without one, every started unit
				// is drawn.
				if (selectedUnit != null) {
					if (selectedUnit.isRunning()) {
						// For kind 6, only the first unit gets a marker and objectMarkerCount stays 0.
						if (selectedUnit.getKind() == 6) {
							Movable[] units;
							if ((units = selectedUnit.getUnits()) != null) {
								Board actor = (Board) units[0];
								int actorX = originX + this.scaleToMinimap(actor.x);
								int actorY = originY + this.scaleToMinimap(actor.y);
								this.objectMarkers[0].setPosition(actorX, actorY);
								this.objectMarkers[0].selected = true;
								this.objectMarkers[0].setVisible(true);
								int childIndex = actor.getParamAt(0);
								Movable child;
								// The child is looked up in the actor's own world with kind 7. If
								// it is missing, targetMarker is left untouched.
								if ((child = actor.world.findByKind(childIndex, 7)) != null) {
									int childX = originX + this.scaleToMinimap(child.getX());
									int childY = originY + this.scaleToMinimap(child.getZ());
									this.targetMarker.setPosition(childX, childY);
									this.targetMarker.selected = true;
									this.targetMarker.setVisible(true);
								}
							}
						} else {
							Movable targetUnit = selectedUnit.getTargetUnit();
							int centerX = 0;
							int centerY = 0;
							if (targetUnit != null) {
								int[] bounds = targetUnit.getBounds();
								// The target marker is placed at the centre of the target's
								// bounds: bounds 10, 20, 50, 60 give the centre 30, 40.
								centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
								centerY = bounds[1] + (bounds[3] - bounds[1] >> 1);
								int targetX = originX + this.scaleToMinimap(centerX);
								int targetY = originY + this.scaleToMinimap(centerY);
								this.targetMarker.setPosition(targetX, targetY);
								this.targetMarker.selected = true;
								this.targetMarker.setVisible(true);
							}
							// Watched objects close to the target (cost below 50) are skipped, so
							// they do not overlap its marker.
							for (int i = 0; i < this.minimapTargets.length; ++i) {
								if (this.minimapTargets[i] != null && this.minimapTargets[i] != targetUnit) {
									if (targetUnit != null) {
										int distance = Codec.math.distance(this.minimapTargets[i].getX() - centerX, this.minimapTargets[i].getZ() - centerY);
										if (Codec.math.costFor(distance) < 50) {
											continue;
										}
									}
									Movable marker = this.minimapTargets[i];
									int markerX = originX + this.scaleToMinimap(marker.getX());
									int markerY = originY + this.scaleToMinimap(marker.getZ());
									// objectMarkerCount is not bounds-checked, so objectMarkers must have
									// room for every target that passes the filter.
									this.objectMarkers[this.objectMarkerCount].setPosition(markerX, markerY);
									this.objectMarkers[this.objectMarkerCount].selected = true;
									this.objectMarkers[this.objectMarkerCount].setVisible(true);
									this.objectMarkerCount++;
								}
							}
						}
					}
				} else {
					Movable[] units;
					if ((units = TileMap.instance.listUnits()) != null) {
						for (int i = 0; i < units.length; ++i) {
							if (((Board) units[i]).isStarted()) {
								int unitX = originX + this.scaleToMinimap(units[i].getX());
								int unitY = originY + this.scaleToMinimap(units[i].getZ());
								// unitMarkerCount is not bounds-checked either, so unitMarkers
								// must fit every available unit.
								this.unitMarkers[this.unitMarkerCount].setPosition(unitX, unitY);
								this.unitMarkers[this.unitMarkerCount].selected = true;
								this.unitMarkers[this.unitMarkerCount].setVisible(true);
								this.unitMarkerCount++;
							}
						}
					}
				}
			} else if (action == 39) {
				// inGameMenuButtons always has 8 entries, while menuButtonCount drops to 7 during play.
				this.menuButtonCount = 8;
				this.inGameMenuButtons = new Block[this.menuButtonCount];
				if (inPrologue) {
					--this.menuButtonCount;
				}
				// While playing, item 0x8E is skipped and the following ids shift by one.
				int skipped = 0;
				for (int i = 0; i < this.inGameMenuButtons.length; ++i) {
					int entityId = i + 0x8C + skipped;
					if (inPrologue && entityId == 0x8E) {
						++skipped;
						++entityId;
						Block hidden = (Block) this.getEntity(0x8E);
						hidden.setVisible(false);
						hidden = (Block) this.getEntity(0x1FF);
						hidden.setVisible(false);
					}
					if (!inPrologue) {
						Block shown = (Block) this.getEntity(0x8E);
						shown.setVisible(true);
						shown = (Block) this.getEntity(0x1FF);
						shown.setVisible(true);
					} else {
						Block hidden = (Block) this.getEntity(0x8E);
						hidden.setVisible(false);
						hidden = (Block) this.getEntity(0x1FF);
						hidden.setVisible(false);
					}
					Block item = (Block) this.getEntity(entityId);
					this.inGameMenuButtons[i] = item;
				}
			} else if (action == 17 || action == 19 || action == 18) {
				// Actions 17, 18 and 19 hide layer 4 before their own layer becomes active.
				this.hideLayer(4);
			} else if (action == 10) {
				// Action 10 asks the level select to redraw, and action 38 writes the pending
				// settings.
				this.levelSelectDirty = true;
			} else if (action == 38) {
                Codec.instance.flushSettings();
            }
		}
		this.setActive(action, true);
	}


    // Fills the dialog for the selected entry; -1 in messageId means no message is shown.
    private void fillBuyDialog(int mode) {
        isDragging = false;
        messageId = -1;
        dialogChoice = 0;
        // Only one source decides the message: equipLimitNotice, then equipPrompt, then pendingNotice, and
        // then the mode. Each flag is cleared once it has been used, so each one shows its message
        // a single time.
        if (equipLimitNotice) {
            messageId = 280;
            // Message 279 replaces 280 when six or more guns are already equipped.
            if (countEquippedGuns() >= 6) {
                messageId = 279;
            }
            equipLimitNotice = false;
        } else if (equipPrompt) {
            messageId = 281;
            isDragging = true;
            equipPrompt = false;
        } else if (pendingNotice) {
            messageId = 301;
            pendingNotice = false;
        } else {
            switch (mode) {
                case 0:
                    // In mode 0, the gun row's column 5 serves as the currency: 6 coins, 7 gems,
                    // while 0..2 are level-locked and show message 229. Column 4 is the price.
                    currencyType = gunTable[selectedRows[animDelay]][5];
                    if (currencyType == 6) {
                        if (Battle.money >= gunTable[selectedRows[animDelay]][4]) {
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
                        if (Battle.gems >= gunTable[selectedRows[animDelay]][4]) {
                            messageId = 225;
                            dialogChoice = 1;
                        } else {
                            messageId = 232;
                        }
                    } else if (isLevelKind(currencyType)) {
                        messageId = 229;
                    }
                    cost = gunTable[selectedRows[animDelay]][4];
                    break;
                case 1:
                    currencyType = itemTable[selectedRows[animDelay]][10];
                    // After confirming, extraQuantity is the quantity chosen. Asking for more than
                    // the wallet pays for shows the short-of-funds message for the currency.
                    if (extraQuantity > affordableCount) {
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
                    // The first pass only builds the quantity selector and returns; the message
                    // block below is skipped.
                    if (quantityStep == 0) {
                        // Quantity selection view
                        messageId = 233;
                        buttonItems[1].setText(getLabel(1, messageId));
                        buttonItems[5].setVisible(false);
                        buttonItems[14].setVisible(false);
                        buttonItems[6].setVisible(false);
                        buttonItems[15].setVisible(false);
                        buttonItems[7].setVisible(false);
                        buttonItems[16].setVisible(false);
                        buttonItems[12].setVisible(true);
                        buttonItems[17].setVisible(true);
                        buttonItems[18].setVisible(true);
                        buttonItems[17].setFrame(100, true, Codec.frameStep);
                        buttonItems[18].setFrame(101, true, Codec.frameStep);
                        buttonItems[2].setVisible(true);
                        short[][] items = itemTable;
                        int row = selectedRows[animDelay];
                        buttonItems[8].setFrame(items[row][2], true, Codec.frameStep);
                        buttonItems[8].setVisible(true);
                        int alignment = 2;
                        int frame = 25;
                        // Column 10 of the item row decides the look of the price: gems (7) use
                        // alignment 1 and frame 51, coins alignment 2 and frame 25.
                        if (items[row][stateColumn(items)] == 7) {
                            alignment = 1;
                            frame = 51;
                        }
                        buttonItems[9].setAlignment(3, alignment);
                        buttonItems[9].setFrame(frame, true, Codec.frameStep);
                        buttonItems[9].setVisible(true);
                        buttonItems[0].setText(getLabel(1, items[row][0] % 1000));
                        buttonItems[0].setVisible(true);
                        buttonItems[10].setVisible(true);
                        buttonItems[3].setVisible(true);
                        buttonItems[13].setVisible(true);
                        buttonItems[4].setVisible(true);
                        shopWidgets[88].setVisible(false);
                        shopWidgets[89].setVisible(false);
                        shopWidgets[90].setVisible(false);
                        shopWidgets[91].setVisible(false);
                        shopWidgets[1].setVisible(false);
                        return;
                    }
                    // The total is the unit price times extraQuantity. For example, 50 each at extraQuantity 3
                    // costs 150.
                    cost = itemTable[selectedRows[animDelay]][5] * extraQuantity;
                    if (currencyType == 6) {
                        // One unit's price is compared here; the affordableCount check above has
                        // already limited larger quantities.
                        if (Battle.money >= itemTable[selectedRows[animDelay]][5]) {
                            // Pays, updates the HUD counter when a player exists, advances the
                            // row, grants the items and saves, all before any message is chosen,
                            // so messageId stays -1.
                            Battle.money -= cost;
                            if (TileMap.player != null) {
                                setColor(Battle.money);
                            }
                            updateCoinsLabel();
                            advanceRowState();
                            grantItems();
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
                        if (Battle.gems >= itemTable[selectedRows[animDelay]][5]) {
                            Battle.gems -= cost;
                            onGemsSpent();
                            advanceRowState();
                            grantItems();
                            Codec.instance.saveProgress();
                            break;
                        }
                        messageId = 232;
                        break;
                    }
                    if (isLevelKind(currencyType)) {
                        messageId = 230;
                    }
                    break;
                case 2:
                    // Mode 2 is the coins offer, at a fixed 10 gems, the same as column 5 of
                    // coinsOfferTable.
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
                        // Mode 3 starts a cash purchase. In test mode "2", both profile ids must
                        // appear in IAP-Profiles; otherwise message 258 shows and nothing can be
                        // bought.
                        String testMode = Codec.instance.getProperty("IAP-Test");
                        String profiles = Codec.instance.getProperty("IAP-Profiles");
                        String trimmed = testMode.trim();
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
            String message = getLabel(1, messageId);
            // A '9' in the message marks where the amount goes
            int placeholder = message.indexOf('9');
            int doublePlaceholder = message.indexOf("99");
            // A message containing "99" is left as it is, so a literal 99 is not replaced by the
            // amount.
            if (placeholder != -1 && doublePlaceholder == -1) {
                String tail = message.substring(placeholder + 1);
                // In mode 3 the character before the '9' is also dropped, and cost goes through
                // getLabel rather than formatNumber. For example, "Buy for 9 coins" with cost
                // 150 gives "Buy for 150 coins" in other modes.
                if (mode == 3) {
                    String head = message.substring(0, placeholder - 1);
                    message = head + getLabel(1, cost) + tail;
                } else {
                    String head = message.substring(0, placeholder);
                    message = head + formatNumber(cost) + tail;
                }
            }
            // Only the message and the yes/no or OK buttons stay visible; the quantity parts are
            // hidden.
            buttonItems[1].setText(message);
            buttonItems[5].setVisible(isDragging);
            buttonItems[14].setVisible(isDragging);
            buttonItems[6].setVisible(isDragging);
            buttonItems[15].setVisible(isDragging);
            buttonItems[7].setVisible(!isDragging);
            buttonItems[16].setVisible(!isDragging);
            buttonItems[12].setVisible(false);
            buttonItems[17].setVisible(false);
            buttonItems[18].setVisible(false);
            buttonItems[2].setVisible(false);
            buttonItems[8].setVisible(false);
            buttonItems[9].setVisible(false);
            buttonItems[0].setVisible(false);
            buttonItems[3].setVisible(false);
            buttonItems[10].setVisible(false);
            buttonItems[13].setVisible(false);
            buttonItems[4].setVisible(false);
            shopWidgets[88].setVisible(false);
            shopWidgets[89].setVisible(false);
            shopWidgets[90].setVisible(false);
            shopWidgets[91].setVisible(false);
            shopWidgets[1].setVisible(false);
        }
    }

    // Handles input while the dialog built by fillBuyDialog is open.
    private void handleBuyDialogInput(int mode) {
        leaveShopTapped = false;
        // messageId -1 means fillBuyDialog completed the purchase itself, so the dialog only
        // closes. Mode 3 handles its own input.
        if (messageId == -1 && mode != 3) {
            hideLayer(25);
            currentState = previousMenuState;
            return;
        }
        // Messages 279, 280 and 281 concern equipping, so they are handled as the gun dialog
        // whatever the tab.
        if (messageId == 280 || messageId == 281 || messageId == 279) {
            mode = 0;
        }
        switch (mode) {
            case 0:
                // Mode 0 records that closing should set shopPage to 1. Mode 2 falls into the
                // same handler but keeps any earlier pageOnClose.
                pageOnClose = 1;
                // falls through
            case 2:
                handleConfirmDialog();
                break;
            case 1:
                if (quantityStep == 0) {
                    // Key 4 or the minus button (17) lowers the quantity, key 8 or plus (18)
                    // raises it; otherwise confirm and back are checked.
                    if (!Codec.isKeyPressed(4) && !buttonItems[17].isPressed()) {
                        if (!Codec.isKeyPressed(8) && !buttonItems[18].isPressed()) {
                            if (Codec.isKeyPressed(16) || buttonItems[16].isPressed() || buttonItems[13].isPressed()) {
                                // Confirming clears the total and resets the count label, then
                                // rebuilds the dialog to pay.
                                buttonItems[3].setText("");
                                buttonItems[2].setText("1");
                                Codec.instance.playSound(25);
                                // After confirming, extraQuantity equals the quantity shown.
                                // fillBuyDialog then multiplies the price by it and grantItems
                                // hands out that many.
                                extraQuantity++;
                                quantityStep = 1;
                                fillBuyDialog(animDelay);
                                break;
                            }
                            if (Codec.isKeyPressed(256) || buttonItems[19].isPressed()) {
                                Codec.instance.playSound(24);
                                hideLayer(25);
                                currentState = previousMenuState;
                                // Backing out drops the chosen quantity, so the next opening
                                // starts again at one.
                                extraQuantity = 0;
                                buttonItems[3].setText("");
                                buttonItems[2].setText("");
                            }
                        } else {
                            Codec.instance.playSound(25);
                            extraQuantity++;
                            short[][] items = itemTable;
                            int row = selectedRows[animDelay];
                            int owned = Battle.getCount(indexOfItem(items[row][0]));
                            // Caps the extra quantity so that the amount owned plus the amount
                            // bought stays within column 8. With a cap of 10 and 3 owned, extraQuantity
                            // stops at 6, so 7 are bought and the total is 10. Frame 102 marks the
                            // plus button as used up.
                            if (extraQuantity >= items[row][8] - owned - 1) {
                                extraQuantity = items[row][8] - owned - 1;
                                buttonItems[18].setFrame(102, true, Codec.frameStep);
                                buttonItems[17].setFrame(99, true, Codec.frameStep);
                            } else {
                                buttonItems[18].setFrame(101, true, Codec.frameStep);
                                buttonItems[17].setFrame(99, true, Codec.frameStep);
                            }
                        }
                    } else {
                        Codec.instance.playSound(25);
                        extraQuantity--;
                        // The floor is 0, which means one item; the minus button shows frame 100
                        // there.
                        if (extraQuantity <= 0) {
                            extraQuantity = 0;
                            buttonItems[17].setFrame(100, true, Codec.frameStep);
                            buttonItems[18].setFrame(101, true, Codec.frameStep);
                        } else {
                            buttonItems[17].setFrame(99, true, Codec.frameStep);
                            buttonItems[18].setFrame(101, true, Codec.frameStep);
                        }
                    }
                    // The shown quantity is extraQuantity + 1, so extraQuantity 0 means one item. With a unit
                    // price of 20 and extraQuantity 2, this shows "3" and the total shows "60".
                    buttonItems[2].setText("" + (extraQuantity + 1));
                    buttonItems[3].setText("" + itemTable[selectedRows[animDelay]][5] * (extraQuantity + 1));
                    return;
                }
                // After the quantity step, the yes/no dialog of handlePurchaseDialog decides.
                handlePurchaseDialog();
                // Key 16 closes a message that offers only OK.
                if (!isDragging && Codec.isKeyPressed(16)) {
                    Codec.instance.playSound(26);
                    hideLayer(25);
                    currentState = previousMenuState;
                    return;
                }
                break;
            case 3:
                {
                    // A tap on Yes or OK answers as fire on choice 0, a tap on No as fire on
                    // choice 1, a tap on Back as No.
                    boolean tapped = buttonItems[14].isPressed() || buttonItems[16].isPressed();
                    if (buttonItems[15].isPressed() || buttonItems[19].isPressed()) {
                        tapped = true;
                        dialogChoice = 1;
                    } else if (tapped) {
                        dialogChoice = 0;
                    }
                    if (Codec.isKeyPressed(4)) {
                        dialogChoice--;
                        Codec.instance.playSound(25);
                    } else if (Codec.isKeyPressed(8)) {
                        dialogChoice++;
                        Codec.instance.playSound(25);
                    } else if (Codec.isKeyPressed(16) || tapped) {
                        Codec.instance.playSound(26);
                        boolean closeDialog = true;
                        // Choice 0 on any message except 258 starts the code entry session (state
                        // 2, step 0, resetFlag 1); other answers just close.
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
                    // Keeps the choice within 0..1, so -1 becomes 1 and 2 becomes 0.
                    dialogChoice = (dialogChoice + 2) % 2;
                    return;
                }
            default:
                break;
        }
    }

    private void handleConfirmDialog() {
        // Handles the gun and coins dialogs: no (15) closes, yes (14) or OK (16) acts on
        // messageId, and back closes.
        boolean backTouched = buttonItems[19].isPressed();
        if (buttonItems[15].isPressed()) {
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
            if (!buttonItems[14].isPressed() && !buttonItems[16].isPressed()
                    && (countEquippedGuns() > 0 || !backTouched || !buttonItems[16].active)) {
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
                        // Two steps take a priced row (state 6 or 7) through 3 to 8, for example 6
                        // → 3 → 8, so the gun becomes owned.
                        case 224:
                            Battle.money -= cost;
                            if (TileMap.player != null) {
                                setColor(Battle.money);
                            }
                            updateCoinsLabel();
                            advanceRowState();
                            advanceRowState();
                            Codec.instance.saveProgress();
                            closeDialog = false;
                            // equipPrompt makes the following fillBuyDialog show message 281 without
                            // closing the layer.
                            equipPrompt = true;
                            fillBuyDialog(animDelay);
                            break;
                        case 225:
                            Battle.gems -= cost;
                            onGemsSpent();
                            advanceRowState();
                            advanceRowState();
                            Codec.instance.saveProgress();
                            closeDialog = false;
                            // On the coins tab the gems buy coins (onGemsSpent), so there is
                            // nothing to equip and the dialog closes.
                            if (animDelay == 2) {
                                // The coins are exchanged: the dialog closes on the Coins page.
                                hideLayer(25);
                                currentState = previousMenuState;
                                break;
                            }
                            equipPrompt = true;
                            fillBuyDialog(animDelay);
                            break;
                        case 231:
                            closeDialog = false;
                            hideLayer(25);
                            currentState = 0;
                            // This moves to tab 2 with shopPage 3, the same pairing as shopPage
                            // = 1 + animDelay in updateSelection. Message 232 below does the same
                            // for tab 3 with shopPage 4.
                            animDelay = 2;
                            shopPage = 3;
                            updateSelection();
                            for (int i = 0; i < 4; i++) {
                                gemButtons[i].setVisible(false);
                            }
                            dialogCounter.setVisible(false);
                            break;
                        case 232:
                            closeDialog = false;
                            hideLayer(25);
                            Codec.instance.playSound(26);
                            currentState = 0;
                            animDelay = 3;
                            shopPage = 4;
                            updateSelection();
                            for (int i = 0; i < 4; i++) {
                                gemButtons[i].setVisible(false);
                            }
                            dialogCounter.setVisible(false);
                            break;
                        case 281:
                            // Equipping (state 8) with 6 or more full tiles keeps the dialog open
                            // and shows 279. Otherwise the unit toggles once between states 8 and 9.
                            if (countEquippedGuns() >= 6 && gunTable[selectedRows[animDelay]][5] == 8) {
                                closeDialog = false;
                                equipLimitNotice = true;
                                fillBuyDialog(animDelay);
                            } else {
                                advanceRowState();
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
                // A dialog that is still open (a follow-up message was built) skips this close.
                if (closeDialog) {
                    hideLayer(25);
                    currentState = previousMenuState;
                    // Applies the frame chosen through pageOnClose when the dialog closes.
                    shopPage = pageOnClose;
                    dirty = true;
                }
            }
        }
        dialogChoice = (dialogChoice + 2) % 2;
    }

    private void handlePurchaseDialog() {
        // Handles the item purchase dialog after the quantity step: no closes, yes or OK acts on
        // messageId, back closes.
        if (buttonItems[15].isPressed()) {
            dialogChoice = 1;
            Codec.instance.playSound(24);
            hideLayer(25);
            currentState = previousMenuState;
        } else if (buttonItems[14].isPressed() || buttonItems[16].isPressed()) {
            dialogChoice = 0;
            boolean closeDialog = true;
            if (dialogChoice == 0) {
                Codec.instance.playSound(26);
                // Messages 226 and 227 pay in coins or gems and grant the items; 231 and 232
                // switch to the coins or gems tab.
                switch (messageId) {
                    case 226:
                        Battle.money -= cost;
                        if (TileMap.player != null) {
                            setColor(Battle.money);
                        }
                        updateCoinsLabel();
                        advanceRowState();
                        grantItems();
                        Codec.instance.saveProgress();
                        break;
                    case 227:
                        Battle.gems -= cost;
                        onGemsSpent();
                        advanceRowState();
                        grantItems();
                        Codec.instance.saveProgress();
                        break;
                    case 231:
                        closeDialog = false;
                        hideLayer(25);
                        currentState = 0;
                        animDelay = 2;
                        shopPage = 3;
                        updateSelection();
                        break;
                    case 232:
                        closeDialog = false;
                        hideLayer(25);
                        currentState = 0;
                        animDelay = 3;
                        shopPage = 4;
                        updateSelection();
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < 4; i++) {
                    gemButtons[i].setVisible(false);
                }
                dialogCounter.setVisible(false);
            }
            if (closeDialog) {
                Codec.instance.playSound(24);
                hideLayer(25);
                currentState = previousMenuState;
            }
        } else if (Codec.isKeyPressed(256) || buttonItems[19].isPressed()) {
            Codec.instance.playSound(24);
            hideLayer(25);
            currentState = previousMenuState;
        }
        dialogChoice = (dialogChoice + 2) % 2;
    }

    private static int indexOfItem(int n) {
        // Maps an item's name id to Battle's item index. The order differs from itemTable's rows:
        // row 0 (206) is item 1 and row 1 (207) item 0. Unknown ids give -1.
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
        // Unknown ids are skipped; the amount is the full quantity confirmed in the dialog.
        int itemIndex = indexOfItem(itemTable[selectedRows[animDelay]][0]);
        int amount = this.extraQuantity;
        if (itemIndex != -1) {
            Battle.addItems(itemIndex, amount, true);
        }
    }

    private void advanceRowState() {
        // Gun states: 0→3, 1→6, 2→7, 3→8, 4→6, 5→7, 6 and 7→3, and 8 and 9 swap, updating
        // equippedSlots. Items handle only 1→6, 2→7, 4→6 and 5→7.
        if (animDelay == 0) {
            short state = gunTable[selectedRows[animDelay]][5];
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
                case 8:
                    newState = 9;
                    updateEquippedSlots(selectedRows[animDelay], true);
                    break;
                case 9:
                    updateEquippedSlots(selectedRows[animDelay], false);
                    newState = 8;
                    break;
                default:
                    break;
            }
            if (newState != -1) {
                gunTable[selectedRows[animDelay]][5] = (short) newState;
            }
            return;
        }
        if (animDelay == 1) {
            short state = itemTable[selectedRows[animDelay]][10];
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
                itemTable[selectedRows[animDelay]][10] = (short) newState;
            }
        }
    }

    public static void normalizeTable(short[][] table) {
        // Columns are found through stateColumn and priceColumn, so the method works on gunTable
        // (5, 4) and on the 11-column tables (10, 5).
        for (int row = 0; row < table.length; row++) {
            short state = table[row][stateColumn(table)];
            short price = table[row][priceColumn(table)];
            if (state == 2 || state == 5 || state == 7) {
                switch (state) {
                    case 2:
                        state = 1;
                        // The compound assignment narrows back to short, so any price above 109
                        // wraps around. For example, 110 * 300 = 33000, which is more than 32767.
                        price *= 300;
                        break;
                    case 5:
                        state = 4;
                        price *= 300;
                        break;
                    case 7:
                        state = 6;
                        price *= 300;
                        break;
                    default:
                        break;
                }
            }
            table[row][stateColumn(table)] = state;
            table[row][priceColumn(table)] = price;
        }
    }

    private void updateSelection() {
        this.shopWidgets[88].setVisible(false);
        this.shopWidgets[89].setVisible(false);
        // Keys 4 and 8 move between tabs, and the wrap below keeps the index in range.
        if (Codec.isKeyPressed(4)) {
            this.animDelay--;
            this.dirty = true;
            Codec.instance.playSound(25);
        } else if (Codec.isKeyPressed(8)) {
            this.animDelay++;
            this.dirty = true;
            Codec.instance.playSound(25);
        } else if (Codec.isKeyPressed(16) || Codec.isKeyPressed(2) || Application.openTabRequested) {
            Application.openTabRequested = false;
            Codec.instance.playSound(26);
            // Selecting a tab sets shopPage to one more than the tab index. previousTab = -1
            // makes updateTab rebuild even the same tab.
            this.shopPage = 1 + this.animDelay;
            this.dirty = true;
            this.previousTab = -1;
        } else if (Codec.isKeyPressed(256) || Application.leaveShopTapped) {
            // Leaving the shop first puts every list row back in its start position.
            this.resetListRows();
            Application.leaveShopTapped = false;
            Codec.instance.playSound(24);
            int equipped;
            // Pending actions run only with 1 to 6 full tiles. Otherwise the selection dialog
            // opens, showing 280 with none and 279 with more than 6.
            if ((equipped = countEquippedGuns()) > 0 && equipped <= 6) {
                switch (shopOrigin) {
                    case 0:
                    case 1:
                        this.showLevelLayer(Application.shopBackCineId, 24);
                        shopOrigin = -1;
                        Application.shopDirty = false;
                        break;
                    case 2:
                        this.hideLayer(24);
                        this.enterLayer(10);
                        shopOrigin = -1;
                        Application.shopDirty = false;
                        break;
                    // Cases 3 and 4 leave shopOrigin set, unlike the other cases.
                    case 3:
                        this.hideLayer(24);
                        this.enterLayer(18);
                        Application.shopDirty = false;
                        Application.refreshStore();
                        break;
                    case 4:
                        this.hideLayer(24);
                        this.enterLayer(17);
                        Application.shopDirty = false;
                        Application.refreshStore();
                        break;
                    case 5:
                        this.hideLayer(24);
                        this.enterLayer(39);
                        shopOrigin = -1;
                        Application.shopDirty = false;
                        Application.refreshStore();
                        break;
                    default:
                        break;
                }
            } else {
                this.previousMenuState = this.currentState;
                this.currentState = 1;
                this.equipLimitNotice = true;
                this.fillBuyDialog(this.animDelay);
                this.enterLayer(25);
                return;
            }
        }
        // Wraps the tab into 0..tabCount-1; with two tabs, moving right from tab 1 returns to tab
        // 0.
        this.animDelay = (this.animDelay + tabCount) % tabCount;
        this.updateTab();
        for (int i = 0; i < tabCount; i++) {
            int tabFrame = 24;
            // The selected tab uses tab frame 23 and label frame 25 + 2i, the others use 24 and 26 +
            // 2i. For example, tab 1 gets 23 and 27 when selected and 24 and 28 when not.
            int labelFrame = 26 + (i << 1);
            if (i == this.animDelay) {
                tabFrame--;
                labelFrame--;
            }
            // Tab widgets may be missing, so the frames are set only for those that exist.
            if (this.shopWidgets[i + 7] != null) {
                this.shopWidgets[i + 7].setFrame(tabFrame, true, Codec.frameStep);
                this.shopWidgets[i + 11].setFrame(labelFrame, true, Codec.frameStep);
            }
        }
    }

    private static void refreshStore() {
        // Runs when the shop closes back to a game screen (origins 3, 4, 5). The player's guns are
        // reset, the player is reactivated and the item display redrawn, so purchases take effect
        // at once.
        if (TileMap.player != null) {
            TileMap.player.resetGuns();
            if (!TileMap.player.isActive()) {
                TileMap.player.activate();
            }
            Battle.refreshItemDisplay();
        }
    }

    private void updateTab() {
        // Rebuilds only when the tab changed since the last call.
        if (this.previousTab != this.animDelay) {
            this.previousTab = this.animDelay;
            this.dirty = true;
            // Keys are cleared so the press that switched tabs is not handled again by the new
            // page's list input in the same call.
            Codec.resetKeys();
            if (this.animDelay == 3 || this.animDelay == 2) {
                this.setSlotWidgetsVisible(false);
                this.showIapPreview(true);
                this.shopWidgets[84].setVisible(false);
            } else {
                this.showIapPreview(false);
                this.setSlotWidgetsVisible(true);
                this.centerShopWidgets();
            }
            switch (this.animDelay) {
                case 0:
                    this.refreshGunList();
                    break;
                case 1:
                    this.refreshItemList();
                    break;
                case 2:
                    this.refreshCoinsOffer();
                    break;
                case 3:
                    this.refreshGemsOffer();
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the shop widgets by half the distance between the two anchors from their places on
    // the lists, on the offer pages (tabs 2 and 3); the lists put them back.
    private void centerShopWidgets() {
        // The shift binds after the subtraction, so the offset is half the gap between the first
        // two tabs. On tabs 0 and 1 it is 0, which puts the widgets back at homeX.
        int offset = animDelay < 2 ? 0 : secondTab.getX() - firstTab.getX() >> 1;
        for (int i = 0; i < shiftedWidgetIds.length; i++) {
            Block widget;
            (widget = (Block) instance.getEntity(shiftedWidgetIds[i])).setPosition(widget.homeX + offset, widget.getY());
        }
    }

    private void showIapPreview(boolean show) {
        // Shows cashTable row 0 in slot 1 as a preview on the coins and gems tabs. Node 331 shows
        // "1,000" only on the coins tab.
        Block widget = (Block) instance.getEntity(331);
        if (show) {
            updateMarker(1, 0, cashTable);
            updateIcon(1, 0, cashTable);
            updateTitle(cashTable);
            updateDescription(1, 0, cashTable);
            shopWidgets[20].setVisible(true);
            shopWidgets[26].setVisible(true);
            shopWidgets[87].setVisible(true);
            shopWidgets[86].setVisible(true);
            widget.setVisible(animDelay == 2);
            widget.setText(formatNumber(1000));
            return;
        }
        shopWidgets[87].setVisible(false);
        widget.setVisible(false);
    }

    private void setSlotWidgetsVisible(boolean visible) {
        // Slot widgets are 15..83 plus 85; the scroll bar parts 81..83 keep their state.
        for (int i = 15; i < 84; i++) {
            if ((i < 81 || i > 83) && shopWidgets[i] != null) {
                shopWidgets[i].setVisible(visible);
            }
        }
        shopWidgets[85].setVisible(visible);
    }

    private void hideStats(boolean visible) {
        // Hides the four stat bars (57..80), the gun value label and the title.
        for (int i = 57; i <= 80; i++) {
            shopWidgets[i].setVisible(false);
        }
        shopWidgets[85].setVisible(false);
        shopWidgets[84].setVisible(false);
    }

    private void refreshGunList() {
        // The length comes from the table. Input is handled only while no unlock animation plays,
        // and the rows redraw when dirty or animating.
        listLength[animDelay] = gunTable.length;
        if (!animating) {
            handleListInput(animDelay);
        }
        if (!dirty && !animating) {
            return;
        }
        dirty = false;
        int row;
        // The first visible row is the selected row minus the cursor slot, wrapped: row 1 with the
        // cursor in slot 3 of 18 rows starts at row 16.
        if ((row = selectedRows[animDelay] - cursorSlots[animDelay]) < 0) {
            row += listLength[animDelay];
        }
        for (int slot = 0; slot < 4; slot++) {
            updateMarker(slot, row, gunTable);
            updateIcon(slot, row, gunTable);
            updateTitle(gunTable);
            updatePrice(slot, row, gunTable);
            updateStatus(slot, row, gunTable);
            updateDescription(slot, row, gunTable);
            updateValueLabel(gunTable);
            row++;
            if (row >= listLength[animDelay]) {
                row -= listLength[animDelay];
            }
        }
        // Each stat bar lights grade + 1 pips with frame 34 and leaves the rest on 33. For
        // example, column 15 at 16 grades 1 and lights two pips.
        int grade = gradeOf(gunTable[selectedRows[animDelay]][15], 0, 15, 20, 30, 40);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            shopWidgets[i + 57].setImage(frame, true, Codec.frameStep);
            shopWidgets[i + 57].setVisible(true);
        }
        // Column 12 is scaled by 100 and converted before grading against 50, 70, 90 and 200.
        grade = gradeOf(Codec.math.convert(gunTable[selectedRows[animDelay]][12] * 100), 0, 50, 70, 90, 200);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            shopWidgets[i + 62].setImage(frame, true, Codec.frameStep);
            shopWidgets[i + 62].setVisible(true);
        }
        short value = gunTable[selectedRows[animDelay]][13];
        grade = gradeOf(value, 0, 9, 16, 20, 200);
        // A value of -1 in column 13 lights all five pips.
        if (value == -1) {
            grade = 5;
        }
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            shopWidgets[i + 67].setImage(frame, true, Codec.frameStep);
            shopWidgets[i + 67].setVisible(true);
        }
        // lower values rate higher here
        grade = 4 - gradeOf(gunTable[selectedRows[animDelay]][14], 0, 1000, 1200, 1500, 2500);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            shopWidgets[i + 72].setImage(frame, true, Codec.frameStep);
            shopWidgets[i + 72].setVisible(true);
        }
        shopWidgets[77].setVisible(true);
        shopWidgets[78].setVisible(true);
        shopWidgets[79].setVisible(true);
        shopWidgets[80].setVisible(true);
        int selected = selectedRows[animDelay];
        updateScrollBar(cursorSlots[animDelay], selected);
    }

    private void updateMarker(int slot, int row, short[][] table) {
        // The slot marker (15 + slot) is shown only for the cursor slot while a list page is open;
        // level-locked rows use background frame 38.
        int frame = 36;
        if (slot < 4) {
            shopWidgets[slot + 15].setVisible(false);
        }
        if (isLevelKind(table[row][stateColumn(table)])) {
            frame = 38;
        }
        if (slot == cursorSlots[animDelay] && shopPage != 0) {
            shopWidgets[slot + 15].setVisible(true);
        }
        shopWidgets[slot + 19].setImage(frame, true, Codec.frameStep);
    }

    private void updateIcon(int slot, int row, short[][] table) {
        // Icons come from column 2; the gun tab uses alignment style 9, the other tabs 13.
        int style = 13;
        if (animDelay == 0) {
            style = 9;
        }
        shopWidgets[slot + 25].setAlignment(3, style);
        short icon = table[row][2];
        shopWidgets[slot + 25].setImage(icon, true, Codec.frameStep);
    }

    private void updateTitle(short[][] table) {
        // Name ids are label ids plus a multiple of 1000, so % 1000 gives the entry in group 1.
        short name = table[selectedRows[animDelay]][0];
        shopWidgets[84].setText(getLabel(1, name % 1000));
        shopWidgets[84].setVisible(true);
    }

    private void updateValueLabel(short[][] table) {
        // Column 1's text goes to label 86 on the item and coins tabs and to 85 on the gun tab,
        // and only while a list page is open.
        short text = table[selectedRows[animDelay]][1];
        shopWidgets[86].setVisible(false);
        shopWidgets[85].setVisible(false);
        if (shopPage != 0) {
            if (animDelay == 1 || animDelay == 2) {
                shopWidgets[86].setText(getLabel(1, text % 1000));
                shopWidgets[86].setVisible(true);
                return;
            }
            shopWidgets[85].setText(getLabel(1, text % 1000));
            shopWidgets[85].setVisible(true);
        }
    }

    private void updatePrice(int slot, int row, short[][] table) {
        // The price icon is hidden for unlocking (3..5) and special (8, 9) rows. Otherwise frame
        // 115 marks level-locked, 50 coins, 51 gems and 25 anything else.
        short kind;
        if (!isSpecialKind(kind = table[row][stateColumn(table)]) && !isUnlockableKind(kind)) {
            int style = 2;
            int frame = 25;
            if (isLevelKind(kind)) {
                style = 1;
                frame = 115;
            } else if (kind == 6) {
                style = 2;
                frame = 50;
            } else if (kind == 7) {
                style = 1;
                frame = 51;
            }
            shopWidgets[slot + 37].setAlignment(3, style);
            shopWidgets[slot + 37].setImage(frame, true, Codec.frameStep);
            shopWidgets[slot + 37].setVisible(true);
            return;
        }
        shopWidgets[slot + 37].setVisible(false);
    }

    private void updateStatus(int slot, int row, short[][] table) {
        // Level-locked rows show frame 40, unlocking rows play 57 or 58, and special rows use
        // style 20 with frame 0 for state 8 and 1 for state 9.
        short kind;
        boolean levelKind = isLevelKind(kind = table[row][stateColumn(table)]);
        boolean unlockableKind = isUnlockableKind(kind);
        boolean specialKind = isSpecialKind(kind);
        boolean visible = true;
        int style = 1;
        int frame = 40;
        if (levelKind) {
            if (slot == cursorSlots[animDelay] && shopPage != 0) {
                frame = 40;
            }
        } else if (unlockableKind) {
            // Animation 58 starts on the cursor's unlocking row. Once it is playing, the row
            // advances, is drawn again with its new state, and the animation ends.
            if (shopWidgets[slot + 43].getAnimationId() == 58) {
                advanceRowState();
                updateStatus(slot, row, table);
                animating = false;
                dirty = true;
            } else {
                frame = 57;
                if (slot == cursorSlots[animDelay] && shopPage != 0) {
                    frame = 58;
                    animating = true;
                }
            }
        } else if (specialKind) {
            shopWidgets[91].setVisible(true);
            style = 20;
            frame = kind == 8 ? 0 : 1;
        } else {
            visible = false;
        }
        shopWidgets[slot + 43].setAlignment(3, style);
        shopWidgets[slot + 43].setImage(frame, false, Codec.frameStep);
        shopWidgets[slot + 43].setVisible(visible);
    }

    private void updateDescription(int slot, int row, short[][] table) {
        // Unlocking rows show no text. State 9 shows label 282, the gems tab label 284, and other
        // rows their price, or "level N" (label 200 plus the level) when level-locked.
        short kind;
        if (isUnlockableKind(kind = table[row][stateColumn(table)])) {
            shopWidgets[slot + 49].setVisible(false);
            shopWidgets[slot + 31].setVisible(false);
            return;
        }
        if (isSpecialKind(kind)) {
            String text = kind == 9 ? getLabel(1, 282) : "";
            shopWidgets[slot + 31].setText(text);
            shopWidgets[slot + 49].setVisible(false);
            shopWidgets[slot + 31].setVisible(true);
            return;
        }
        if (currentState == 0 && animDelay == 3) {
            shopWidgets[slot + 31].setText(getLabel(1, 284));
            shopWidgets[slot + 31].setVisible(true);
            return;
        }
        if (currentState == 0) {
            String text = formatNumber(table[row][priceColumn(table)]);
            if (isLevelKind(table[row][stateColumn(table)])) {
                int levelColumn;
                if (table == gunTable) {
                    // The required level is column 3 in gunTable and column 4 in the 11-column
                    // tables.
                    levelColumn = 3;
                } else {
                    levelColumn = 4;
                }
                short level = table[row][levelColumn];
                text = new StringBuffer().append(getLabel(1, 200)).append(level).toString();
            }
            shopWidgets[slot + 49].setText(text);
            shopWidgets[slot + 49].setVisible(true);
            shopWidgets[slot + 31].setVisible(false);
        }
    }

    // Maps a value onto a grade from 0 to 4 using the given upper bounds.
    private static int gradeOf(int value, int unused, int bound1, int bound2, int bound3, int bound4) {
        // For example, with the bounds 15, 20, 30, 40: 12 gives 0, 16 gives 1, 20 gives 2, 35
        // gives 3, and a negative value or one above 40 gives 4.
        int grade;
        if (value >= 0 && value <= bound1) {
            grade = 1;
        } else if (value > bound1 && value < bound2) {
            grade = 2;
        } else if (value >= bound2 && value <= bound3) {
            grade = 3;
        } else if (value > bound3 && value <= bound4) {
            grade = 4;
        } else {
            grade = 5;
        }
        return grade - 1;
    }

    private void updateLevelLabel() {
        // The level label shows label 200 followed by levelIndex + 1 and is rewritten only when
        // the level changes.
        if (shownLevel != Battle.levelIndex) {
            String text = new StringBuffer().append(getLabel(1, 200)).append(Battle.levelIndex + 1).toString();
            shopWidgets[2].setText(text);
            shownLevel = Battle.levelIndex;
        }
    }

    public final void updateCoinsLabel() {
        // Skipped before the shop widgets exist, and when the shown value already matches.
        if (shopWidgets[3] != null && shownCoins != Battle.money) {
            String text = formatNumber(Battle.money);
            shopWidgets[3].setText(text);
            shownCoins = Battle.money;
        }
    }

    // Gems were paid in the buy dialog: on the Coins tab (2) they buy the 1,000 coins its page
    // shows (showIapPreview).
    private void onGemsSpent() {
        updateGemsLabel();
        if (animDelay == 2) {
            Battle.money += 1000;
            if (TileMap.player != null) {
                setColor(Battle.money);
            }
            updateCoinsLabel();
        }
    }

    public final void updateGemsLabel() {
        if (shopWidgets[4] != null && shownGems != Battle.gems) {
            String text = formatNumber(Battle.gems);
            shopWidgets[4].setText(text);
            shownGems = Battle.gems;
        }
    }

    // Formats a number with thousands separators.
    public static String formatNumber(int value) {
        // Negative values are also below 1000 and print plainly, for example -2500 as "-2500".
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String separator = ",";
        String text = "";
        // Groups of three are built from the right. 1234567 gives "567", then "234,567", then
        // "1,234,567"; 1005 gives "1,005" because inner groups are zero-padded.
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        while (group != 0 || rest != 0) {
            if (group < 10) {
                text = new StringBuffer().append("00").append(group < 0 ? -group : group).append(text).toString();
            } else if (group < 100) {
                text = new StringBuffer().append("0").append(group < 0 ? -group : group).append(text).toString();
            } else {
                text = new StringBuffer().append(group < 0 ? -group : group).append(text).toString();
            }
            group = rest % 1000;
            if ((rest /= 1000) != 0) {
                text = new StringBuffer().append(separator).append(text).toString();
                continue;
            }
            if (group != 0) {
                text = new StringBuffer().append(group).append(separator).append(text).toString();
                group = 0;
            }
        }
        return text;
    }

    private static boolean isLevelKind(int kind) {
        // States 0..2 are level-locked, 3..5 unlocking, 8 and 9 special; 6 and 7 are priced in
        // coins and gems.
        if (kind != 0 && kind != 1 && kind != 2) {
            return false;
        }
        return true;
    }

    private static boolean isSpecialKind(int kind) {
        if (kind != 8 && kind != 9) {
            return false;
        }
        return true;
    }

    private static boolean isUnlockableKind(int kind) {
        if (kind != 3 && kind != 4 && kind != 5) {
            return false;
        }
        return true;
    }

    private void refreshItemList() {
        // Same flow as refreshGunList, but the item tab has no stat bars, so they are hidden.
        listLength[animDelay] = itemTable.length;
        if (!animating) {
            handleListInput(animDelay);
        }
        if (!dirty && !animating) {
            return;
        }
        dirty = false;
        int row;
        if ((row = selectedRows[animDelay] - cursorSlots[animDelay]) < 0) {
            row += listLength[animDelay];
        }
        for (int slot = 0; slot < 4; slot++) {
            updateMarker(slot, row, itemTable);
            updateIcon(slot, row, itemTable);
            updateTitle(itemTable);
            updatePrice(slot, row, itemTable);
            updateStatus(slot, row, itemTable);
            updateDescription(slot, row, itemTable);
            updateValueLabel(itemTable);
            row++;
            if (row >= listLength[animDelay]) {
                row -= listLength[animDelay];
            }
        }
        for (int i = 0; i < 5; i++) {
            shopWidgets[i + 57].setVisible(false);
            shopWidgets[i + 62].setVisible(false);
            shopWidgets[i + 67].setVisible(false);
            shopWidgets[i + 72].setVisible(false);
        }
        shopWidgets[77].setVisible(false);
        shopWidgets[78].setVisible(false);
        shopWidgets[79].setVisible(false);
        shopWidgets[80].setVisible(false);
        int selected = selectedRows[animDelay];
        updateScrollBar(cursorSlots[animDelay], selected);
    }

    private void refreshCoinsOffer() {
        // A single-row page: handleListInput pins it to cursor slot 1, which is why slot 1 is the
        // one drawn.
        centerShopWidgets();
        listLength[animDelay] = 1;
        handleListInput(animDelay);
        if (!dirty) {
            return;
        }
        dirty = false;
        updateMarker(1, 0, coinsOfferTable);
        updateIcon(1, 0, coinsOfferTable);
        updatePrice(1, 0, coinsOfferTable);
        updateStatus(1, 0, coinsOfferTable);
        updateDescription(1, 0, coinsOfferTable);
        shopWidgets[86].setText(getLabel(1, 325));
    }

    private void refreshGemsOffer() {
        // The page has one row, so handleListInput sets the cursor slot to 1, and label 86 shows
        // 262 on device types 2 and 8 and 255 otherwise.
        centerShopWidgets();
        listLength[animDelay] = 1;
        handleListInput(animDelay);
        if (!dirty) {
            return;
        }
        dirty = false;
        int deviceType = Codec.instance.getDeviceType();
        if (cursorSlots[animDelay] == 1) {
            int alternate = deviceType != 2 && deviceType != 8 ? 0 : 1;
            shopWidgets[86].setText(getLabel(1, alternate != 0 ? 262 : 255));
            shopWidgets[86].setVisible(true);
            return;
        }
        if (cursorSlots[animDelay] == 2) {
            shopWidgets[86].setText(getLabel(1, 325));
            shopWidgets[86].setVisible(true);
            return;
        }
        shopWidgets[86].setVisible(false);
    }

    private void openCashShop() {
        // At least one product id is needed; with none, message 258 appears on the layer 31 dialog
        // instead.
        String firstProduct = Codec.instance.getProductId(1);
        String secondProduct = Codec.instance.getProductId(2);
        if (firstProduct == null && secondProduct == null) {
            openMessageDialog();
            footerButtons[10].setText(getLabel(1, 258));
            return;
        }
        hideLayer(26);
        hideLayer(31);
        enterLayer(27);
        currentState = 4;
        nextStateId = 0;
        dirty = true;
        directPurchase = true;
        cashOptionCount = 2;
        if (firstProduct == null) {
            cashOptionCount--;
            nextStateId = 1;
        } else if (secondProduct == null) {
            cashOptionCount--;
            nextStateId = 0;
        } else {
            String testFlag;
            // Two identical ids while IAP-Test is "1" count as one offer.
            if (firstProduct.equals(secondProduct) && (testFlag = Codec.instance.getProperty("IAP-Test")).equals("1")) {
                cashOptionCount--;
                nextStateId = 0;
            }
        }
        // A single offer uses the centre slot set (2, 5, 8, 11, 14) and hides both side slots.
        boolean single = cashOptionCount == 1;
        iconItems[0].setVisible(!single);
        iconItems[1].setVisible(!single);
        iconItems[3].setVisible(!single);
        iconItems[4].setVisible(!single);
        iconItems[6].setVisible(!single);
        iconItems[7].setVisible(!single);
        iconItems[9].setVisible(!single);
        iconItems[10].setVisible(!single);
        iconItems[12].setVisible(!single);
        iconItems[13].setVisible(!single);
        iconItems[2].setVisible(single);
        iconItems[5].setVisible(single);
        iconItems[8].setVisible(single);
        iconItems[11].setVisible(single);
        iconItems[14].setVisible(single);
        dirty = true;
        updateCashShop();
    }

    private void updateCashShop() {
        // Taps on the backgrounds 332, 333 and 334 buy at once; holding 332 or 333 only highlights
        // that offer.
        if (((Block) instance.getEntity(332)).confirmed()) {
            System.out.println("SHOP_CASH1_BG");
            dirty = true;
            nextStateId = 0;
            Codec.instance.playSound(26);
            startPurchase();
            selectedCashIndex = nextStateId;
            Codec.instance.requestPurchase();
        } else if (((Block) instance.getEntity(333)).confirmed()) {
            System.out.println("SHOP_CASH2_BG");
            dirty = true;
            nextStateId = 1;
            Codec.instance.playSound(26);
            startPurchase();
            selectedCashIndex = nextStateId;
            Codec.instance.requestPurchase();
        } else if (((Block) instance.getEntity(334)).confirmed()) {
            System.out.println("SHOP_CASH_BG_CENTER");
            dirty = true;
            Codec.instance.playSound(26);
            startPurchase();
            selectedCashIndex = nextStateId;
            Codec.instance.requestPurchase();
        } else if (isHovered(332)) {
            dirty = true;
            nextStateId = 0;
        } else if (isHovered(333)) {
            dirty = true;
            nextStateId = 1;
        }
        // Keys 4 and 8 cycle through the offers when there are two; key 16, key 128 or node 561
        // buys the highlighted one.
        if (Codec.isKeyPressed(4) && cashOptionCount > 1) {
            Codec.instance.playSound(25);
            nextStateId--;
            if (nextStateId < 0) {
                nextStateId += cashOptionCount;
            }
            dirty = true;
        } else if (Codec.isKeyPressed(8) && cashOptionCount > 1) {
            Codec.instance.playSound(25);
            nextStateId++;
            if (nextStateId >= cashOptionCount) {
                nextStateId -= cashOptionCount;
            }
            dirty = true;
        } else if (!Codec.isKeyPressed(16) && !Codec.isKeyPressed(128) && !((Block) instance.getEntity(561)).confirmed()) {
            if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(562)).confirmed()) {
                Codec.instance.playSound(24);
                // Without a pending purchase and when not opened directly, back returns to layer
                // 26 in state 2 with a timer of 5; otherwise the cash shop closes.
                if (!Codec.instance.hasPendingPurchase() && !directPurchase) {
                    Codec.instance.playSound(24);
                    currentState = 2;
                    stateTimer = 5;
                    hideLayer(27);
                    enterLayer(26);
                } else {
                    closeCashShop();
                }
            }
        } else {
            Codec.instance.playSound(26);
            startPurchase();
            selectedCashIndex = nextStateId;
            shopPendingAction = 0;
            Codec.instance.requestPurchase();
        }
        if (!dirty) {
            return;
        }
        dirty = false;
        // A single offer is drawn in the centre slot 2, two offers in slots 0 and 1.
        if (cashOptionCount == 1) {
            resetCashSlot(2);
            drawCashIcon(2, nextStateId, cashTable);
            drawCashLabel(2, nextStateId);
            drawCashPrice(2, nextStateId, cashTable);
        } else {
            int option = 0;
            for (int slot = 0; slot < cashOptionCount; slot++) {
                resetCashSlot(slot);
                drawCashIcon(slot, option, cashTable);
                drawCashLabel(slot, option);
                drawCashPrice(slot, option, cashTable);
                option++;
            }
        }
        // The description label shows column 1 of the highlighted offer.
        short text = cashTable[nextStateId][1];
        iconItems[18].setText(getLabel(1, text % 1000));
    }

    private void buildIapConfirmText() {
        // Builds the terms text from labels 268..271 separated by blank lines, fills in the price
        // and the support number, and shows it on the layer 31 dialog with confirmChoice 3.
        this.currentState = 3;
        this.hideLayer(27);
        this.enterLayer(31);
        String text = String.valueOf(this.getLabel(1, 268)) + "\n\n" + this.getLabel(1, 269) + "\n\n" + this.getLabel(1, 270) + "\n\n" + this.getLabel(1, 271);
        Object priceHolder = null;
        Object numberHolder = null;
        String priceTag = "";
        String[] priceTags = new String[]{"<price><currency>", "<currency><price>", "<price> <currency>", "<currency> <price>"};
        String supportTag = "<support_number>";
        int priceIndex = 0;
        // The four price tag spellings are tried in order, and only the first one found is
        // replaced.
        for (int i = 0; i < 4; ++i) {
            if ((priceIndex = text.indexOf(priceTags[i])) == -1) continue;
            priceTag = priceTags[i];
            break;
        }
        if (priceIndex != -1) {
            String before = text.substring(0, priceIndex);
            String after = text.substring(priceIndex + priceTag.length());
            // Offers are numbered from 1 here, so the chosen offer 0 asks for the price of offer 1.
            String price = Codec.instance.getPrice(this.nextStateId + 1);
            text = String.valueOf(before) + price + after;
        }
        int supportIndex = text.indexOf(supportTag);
        if (supportIndex != -1) {
            String before = text.substring(0, supportIndex);
            String after = text.substring(supportIndex + supportTag.length());
            String supportNumber = Codec.instance.getSupportNumber(this.nextStateId + 1);
            // Without a support number, the text is cut where the support line starts.
            if (supportNumber != null && supportNumber.length() != 0) {
                text = String.valueOf(before) + supportNumber + after;
            } else {
                int callIndex = text.indexOf("or call: <support_number>");
                text = text.substring(0, callIndex);
            }
        }
        this.footerButtons[9].setText(this.getLabel(1, 255));
        this.footerButtons[10].setStyle(2);
        this.footerButtons[10].setText(text);
        this.currentState = 3;
        this.confirmChoice = 3;
    }

    private void startPurchase() {
        // Shows the purchase confirmation (shopCineId on layer 28) in state 5. resetFlag 2 makes
        // backing out of the session return to the follow-up screen or the shop.
        this.currentState = 5;
        this.showLevelLayer(shopCineId, 28);
        resetFlag = 2;
        String text = this.getLabel(1, 256);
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
            String price = Codec.instance.getPrice(this.nextStateId + 1);
            text = String.valueOf(before) + price + after;
        }
        int supportIndex = text.indexOf(supportTag);
        if (supportIndex != -1) {
            String before = text.substring(0, supportIndex);
            String after = text.substring(supportIndex + supportTag.length());
            String supportNumber = Codec.instance.getSupportNumber(this.nextStateId + 1);
            text = String.valueOf(before) + supportNumber + after;
        }
        this.footerButtons[40].setText(text);
    }

    private void beginLoadingPhase() {
        // State 6 shows helpCineId on layer 30; update skips the screen refresh while it waits.
        hasNetwork = true;
        this.currentState = 6;
        this.showLevelLayer(helpCineId, 30);
    }

    public final void handleBuyConfirmInput() {
        // Node 565 opens the terms, 566 confirms (session step 6 stores the offer slot), 567
        // returns to the cash shop, and 564 or back also returns there.
        if (((Block)instance.getEntity(565)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_TERMS_AND_CONDITIONS");
            Codec.instance.playSound(26);
            this.iapChoice = 0;
            this.buildIapConfirmText();
            this.hideLayer(28);
        } else if (((Block)instance.getEntity(566)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_YES");
            this.iapChoice = 1;
            this.currentState = 2;
            this.hideLayer(28);
            this.nextStateId = 6;
        } else if (((Block)instance.getEntity(567)).confirmed()) {
            System.out.println("IAP_BUYCONFIRM_NO");
            this.iapChoice = 2;
            this.currentState = 4;
            this.enterLayer(27);
            this.hideLayer(28);
        }
        // Keys 1 and 2 move the highlighted choice, and fire acts on it; the choice is not wrapped
        // here.
        if (Codec.isKeyPressed(1)) {
            --this.iapChoice;
            Codec.instance.playSound(25);
            return;
        }
        if (Codec.isKeyPressed(2)) {
            ++this.iapChoice;
            Codec.instance.playSound(25);
            return;
        }
        if (Codec.isKeyPressed(16) || Codec.isKeyPressed(128)) {
            Codec.instance.playSound(26);
            if (this.iapChoice == 0) {
                this.buildIapConfirmText();
                this.hideLayer(28);
                return;
            }
            if (this.iapChoice == 1) {
                this.currentState = 2;
                this.hideLayer(28);
                this.nextStateId = 6;
                return;
            }
            if (this.iapChoice == 2) {
                this.currentState = 4;
                this.enterLayer(27);
                this.hideLayer(28);
                return;
            }
        } else if (Codec.isKeyPressed(256) || ((Block)instance.getEntity(564)).confirmed()) {
            Codec.instance.playSound(24);
            this.hideLayer(28);
            this.enterLayer(27);
            this.currentState = 4;
        }
    }

    public final void handleFollowUpInput() {
        // A choice recorded through setCameraOffset(4, ...) is handled once: 0 starts code entry,
        // 1 opens the exit dialog (context 11).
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
            Codec.instance.playSound(26);
            this.hideLayer(30);
            this.activeFlags[4] = false;
        }
        // Back follows resetFlag: 0 the main flow, 1 the cash shop, 2 the shop.
        if (Codec.isKeyPressed(256) || ((Block)instance.getEntity(571)).confirmed()) {
            Codec.instance.playSound(24);
            switch (resetFlag) {
                case 0: {
                    this.returnToMainFlow();
                    return;
                }
                case 1: {
                    this.openCashShop();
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
        // Returns the type-1000 record stored for currentLevel, or null when no record had that
        // slot.
        return this.levelSettings[this.currentLevel];
    }

    public final int getCurrentLevel() {
        return this.currentLevel;
    }

    /** The HUD's coin counter E65 shows the player's money. */
    public final void setColor(int color) {
        this.getEntity(65).showAmount(color);
    }

    public final void showHudControls() {
        this.enterLayer(7);
    }

    public final void setBounds(int first, int second) {
        // A positive count commits a label node (116 or 118) and starts its number node (117 or
        // 119) with that delay; a count of zero or less is skipped.
        if (first > 0) {
            Movable label = this.getEntity(116);
            Movable number = this.getEntity(117);
            label.commit();
            number.setDelay(first);
        }
        if (second > 0) {
            Movable label = this.getEntity(118);
            Movable number = this.getEntity(119);
            label.commit();
            number.setDelay(second);
        }
    }

    public final void openMenu() {
        // Starts the menu music, clears layers 0 and 1, and goes either to the main menu cine or,
        // with a pending state 2, straight to code entry in the shop.
        menuMusicPending = false;
        this.hideLayer(1);
        Codec.instance.playMusic(Codec.instance.getMusic());
        Codec.instance.setCounter(20);
        World world = this;
        this.clearIndex(0);
        world.clearIndex(1);
        int pendingState;
        // Pending state 2 opens the shop (24) with code entry (29) on the gems tab; resetFlag 0
        // makes back return to the main menu.
        if ((pendingState = Codec.instance.getPendingState()) == 2) {
            this.enterLayer(24);
            this.enterLayer(29);
            this.currentState = 2;
            this.animDelay = 3;
            this.nextStateId = pendingState;
            resetFlag = 0;
            return;
        }
        this.showLevelLayer(this.mainMenuCineId, 2);
    }

    private void returnToMainFlow() {
        this.hideLayer(24);
        this.hideLayer(29);
        this.hideLayer(31);
        this.hideLayer(30);
        this.showLevelLayer(this.mainMenuCineId, 2);
    }

    public final void closeMenu() {
        this.showLevelLayer(this.mainMenuCineId, 2);
    }

    public final void handleMainMenuInput() {
        // Without a saved game, the quick play set (151, 166, 152) is marked for drawing and the
        // continue set (150, 165, 153) is not, on every call.
        if (!continueOffered) {
            Block continueButton = (Block)this.getEntity(150);
            Block quickPlayButton = (Block)this.getEntity(151);
            Block continueLabel = (Block)this.getEntity(165);
            Block quickPlayLabel = (Block)this.getEntity(166);
            this.menuButtons[0] = quickPlayButton;
            quickPlayButton.setDirty(true);
            continueButton.setDirty(false);
            quickPlayLabel.setDirty(true);
            continueLabel.setDirty(false);
            ((Block)this.getEntity(152)).setDirty(true);
            ((Block)this.getEntity(153)).setDirty(false);
        }
        gunSelectorBuilt = false;
        // The chain handles at most one button per call, checked in this order. mainMenuLinkIds maps
        // quick play, continue, new game, select level, shop, option, help and exit to slots 0 to
        // 7, more games to 8 and VIP zone to 9.
        if (((Block)instance.getEntity(151)).confirmed()) {
            System.out.println("MM_QUICKPLAY_MM_QUICKPLAY");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(151), mainMenuLinkIds[0]);
        } else if (((Block)instance.getEntity(150)).confirmed()) {
            System.out.println("MM_CONTINUE_MM_CONTINUE");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(150), mainMenuLinkIds[1]);
        } else if (((Block)instance.getEntity(152)).confirmed()) {
            System.out.println("MM_NEWGAME_MM_NEWGAME");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(152), mainMenuLinkIds[2]);
        } else if (((Block)instance.getEntity(153)).confirmed()) {
            System.out.println("MM_SELECTLEVEL_MM_SELECTLEVEL");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(153), mainMenuLinkIds[3]);
        } else if (((Block)instance.getEntity(154)).confirmed()) {
            System.out.println("MM_MOREGAMES_MM_MOREGAMES");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(154), mainMenuLinkIds[8]);
        } else if (((Block)instance.getEntity(155)).confirmed()) {
            System.out.println("MM_VIP_ZONE_MM_VIP_ZONE");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(155), mainMenuLinkIds[9]);
        } else if (((Block)instance.getEntity(156)).confirmed()) {
            System.out.println("MM_SHOP_MM_SHOP");
            this.animDelay = 0;
            this.selectedRows[this.animDelay] = 0;
            this.cursorSlots[this.animDelay] = 0;
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(156), mainMenuLinkIds[4]);
        } else if (((Block)instance.getEntity(157)).confirmed()) {
            System.out.println("MM_OPTION_MM_OPTION");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(157), mainMenuLinkIds[5]);
        } else if (((Block)instance.getEntity(158)).confirmed()) {
            System.out.println("MM_HELP_MM_HELP");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(158), mainMenuLinkIds[6]);
        } else if (((Block)instance.getEntity(159)).confirmed()) {
            System.out.println("MM_EXIT_MM_EXIT");
            Codec.instance.playSound(26);
            this.routeMainMenuChoice((Block)instance.getEntity(159), mainMenuLinkIds[7]);
        }
        // Node 164 is the More Games badge.
        Block soundBar = (Block)this.getEntity(164);
        // The More Games badge stays visible only until moreGamesOpened is set, which the more-games choice does.
        if (hasMoreGames && !moreGamesOpened) {
            soundBar.setDirty(true);
        } else {
            soundBar.setDirty(false);
        }
        // menuMusicPending is consumed once, so the menu music is started only on the first call after
        // it is set.
        if (menuMusicPending) {
            menuMusicPending = false;
            if (Codec.instance.isMusicEnabled()) {
                SoundManager.play(0, 0, 1, 100, 0);
                ZombieCanvas.lastSound = 0;
            }
        }
        // This runs on every call after routing, so tab cursors and values for all tabCount tabs
        // are cleared again each time. animDelay always ends at 0.
        lastLevelPlayed = false;
        this.currentState = 0;
        this.shopPage = 1;
        this.animDelay = 0;
        this.previousTab = -1;
        for (int i = 0; i < tabCount; ++i) {
            this.selectedRows[i] = 0;
            this.cursorSlots[i] = 0;
        }
        shopDirty = false;
    }

    private void routeMainMenuChoice(Block block, int linkId) {
        // Sets the dialog context for choices that open one (0 continue, 1 new game, 2 options, 3
        // help, 4 exit) and then starts the choice's cine on layer 2.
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
                moreGamesOpened = true;
                linkOpen = true;
                ((Block) this.getEntity(164)).setDirty(!moreGamesOpened);
                Codec.instance.prepareExternalLink();
                Codec.instance.selectLink(-1);
                Codec.instance.openLink();
                break;
            }
            case 155: {
                handled = 1;
                Codec.instance.selectLink(-1);
                Codec.instance.openLink();
                break;
            }
            case 156: {
                handled = 1;
                shopOrigin = 0;
                this.shopWidgets[88].setDirty(false);
                this.shopWidgets[89].setDirty(false);
                break;
            }
            case 157: {
                handled = 1;
                this.currentLayer = 2;
                break;
            }
            case 158: {
                handled = 1;
                this.helpRequested = true;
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
                this.creditsNeedSetup = true;
                break;
            }
            default:
                break;
        }
        if (handled != 0) {
            newGameSelected = code == 152;
            quickPlaySelected = code == 151;
            // New game and quick play ignore linkId and open the level select through startLevelCineId in
            // layer 10. currentLevel is 0 for new game and 1 for quick play, which picks the
            // levelSettings row returned by getPalette.
            if (newGameSelected) {
                this.startNewGame();
                return;
            }
            if (quickPlaySelected) {
                this.hideLayer(2);
                this.currentLevel = 1;
                this.restartLevel = this.currentLevel;
                this.showLevelLayer(startLevelCineId, 10);
                return;
            }
            // Other choices start the linked cine on layer 2.
            this.showLevelLayer(linkId, 2);
        }
    }

    private void startNewGame() {
        // Starts the prologue: level 0, with progress reset before the level select cine runs.
        newGameSelected = true;
        this.hideLayer(2);
        this.currentLevel = 0;
        this.restartLevel = this.currentLevel;
        debugMode = true;
        // Level 0 is the prologue (its game over, results and in-game menu read inPrologue).
        inPrologue = true;
        Codec.instance.resetProgress();
        this.showLevelLayer(startLevelCineId, 10);
    }

    public final void handleInGameMenuInput() {
        // Marks that the options and music now follow the in-game rules.
        fromInGameMenu = true;
        if (((Block)instance.getEntity(140)).confirmed()) {
            resumeRequested = true;
            System.out.println("IGM_RESUME");
            // When the gun selector has been built, resume goes back to it on layer 40 instead of
            // following the link.
            if (gunSelectorBuilt) {
                Codec.instance.playSound(26);
                this.hideLayer(39);
                this.enterLayer(40);
                return;
            }
            ZombieCanvas.stopSound();
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(140), inGameLinkIds[0]);
            return;
        }
        if (((Block)instance.getEntity(141)).confirmed()) {
            System.out.println("IGM_RESTART");
            // Restart and main menu both clear lastChoice and set ZombieCanvas.musicTrack to -2 before
            // routing.
            lastChoice = -1;
            ZombieCanvas.musicTrack = -2;
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(141), inGameLinkIds[1]);
            return;
        }
        if (((Block)instance.getEntity(142)).confirmed()) {
            System.out.println("IGM_SHOP");
            this.animDelay = 0;
            this.selectedRows[this.animDelay] = 0;
            this.cursorSlots[this.animDelay] = 0;
            // The shop opens on the gun tab at row 0, and updateTab redraws it before the link
            // cine starts.
            this.updateTab();
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(142), inGameLinkIds[3]);
            return;
        }
        if (((Block)instance.getEntity(143)).confirmed()) {
            System.out.println("IGM_MAINMENU");
            lastChoice = -1;
            ZombieCanvas.musicTrack = -2;
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(143), inGameLinkIds[5]);
            return;
        }
        if (((Block)instance.getEntity(144)).confirmed()) {
            optionsFromGame = true;
            System.out.println("IGM_OPTION");
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(144), inGameLinkIds[2]);
            return;
        }
        if (((Block)instance.getEntity(145)).confirmed()) {
            System.out.println("IGM_HELP");
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(145), inGameLinkIds[6]);
            return;
        }
        if (((Block)instance.getEntity(146)).confirmed()) {
            System.out.println("IGM_MINIMAP");
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(146), inGameLinkIds[4]);
            return;
        }
        if (((Block)instance.getEntity(147)).confirmed()) {
            System.out.println("IGM_EXIT");
            Codec.instance.playSound(26);
            this.routeInGameMenuChoice((Block)instance.getEntity(147), inGameLinkIds[7]);
        }
    }

    private void routeInGameMenuChoice(Block block, int linkId) {
        // Sets the dialog context and the texts of the confirmation dialog (title 439, message
        // 440): 9 restart, 8 main menu, 5 options, 6 help, 7 exit. The link cine then starts on
        // layer 39.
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
                titleBlock.setText(this.getLabel(1, 9));
                messageBlock.setText(this.getLabel(1, 285));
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
                titleBlock.setText(this.getLabel(1, 30));
                messageBlock.setText(String.valueOf(this.getLabel(1, 286)) + " " + this.getLabel(1, 302));
                break;
            }
            case 144: {
                handled = 1;
                this.currentLayer = 5;
                break;
            }
            case 145: {
                handled = 1;
                this.helpRequested = true;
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
                titleBlock.setText(this.getLabel(1, 42));
                messageBlock.setText(String.valueOf(this.getLabel(1, 24)) + " " + this.getLabel(1, 302));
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
        switch (this.levelSubState) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    // Holding a level button moves the column there, and releasing a tap on it
                    // confirms.
                    if (this.levelRowItems[i + 5].isHeld()) {
                        this.column = i;
                        this.levelSelectDirty = true;
                    }
                    if (this.levelRowItems[i + 5].confirmed()) {
                        this.levelSelectDirty = true;
                        this.column = i;
                        this.confirmSelection();
                    }
                }
                if (this.levelSelectDirty) {
                    this.refreshColumns();
                    this.levelSelectDirty = false;
                    return;
                }
                break;
            }
            case 1: {
                // Columns 1 and 3 have two stages, the others three.
                int stageCount = 3;
                if (this.column == 1 || this.column == 3) {
                    --stageCount;
                }
                this.cursorPos = (this.cursorPos + stageCount) % stageCount;
                int selectedColumn = this.column;
                for (int i = 0; i < stageCount; ++i) {
                    // Stage frame 44 normally and 43 while held; the lock overlay is 47 (39 held)
                    // for locked stages and the icon 1 (7 held) for unlocked ones.
                    boolean locked = lockedStages[selectedColumn][i];
                    int frame = 44;
                    int overlayFrame = locked ? 47 : -1;
                    int iconFrame = locked ? -1 : 1;
                    // The mode is read before this pass moves anything. setSprite is then
                    // called only when the mode differs, so an icon already in place is not
                    // restarted every frame.
                    short mode = this.stageRowItems[i + 3].state[6];
                    if (this.stageRowItems[i + 6].isHeld()) {
                        frame = 43;
                        overlayFrame = locked ? 39 : -1;
                        iconFrame = locked ? -1 : 7;
                    }
                    // A tap on a stage picks it, as one on a level button does in sub-state 0.
                    if (this.stageRowItems[i + 6].confirmed()) {
                        this.cursorPos = i;
                        this.confirmSelection();
                        return;
                    }
                    this.stageRowItems[i + 0].playAnimation(frame, true, Codec.frameStep);
                    if (overlayFrame != -1) {
                        this.stageRowItems[i + 9].playAnimation(overlayFrame, true, Codec.frameStep);
                    }
                    if (iconFrame != -1) {
                        if (mode != 1) {
                            this.stageRowItems[i + 3].setSprite(1, 4);
                        }
                        if (this.stageRowItems[i + 3].getAnimationId() != iconFrame) {
                            this.stageRowItems[i + 3].playAnimation(iconFrame, true, Codec.frameStep);
                        }
                        this.stageRowItems[i + 18].setDirty(true);
                    } else {
                        if (mode != 3) {
                            this.stageRowItems[i + 3].setSprite(3, 1);
                        }
                        this.stageRowItems[i + 3].playAnimation(22, true, Codec.frameStep);
                        this.stageRowItems[i + 18].setDirty(false);
                    }
                }
                if (this.levelSelectDirty) {
                    this.refreshRows();
                    this.levelSelectDirty = false;
                    return;
                }
                break;
            }
            case 2: {
                // Stage input starts only after the stage panel cine has finished.
                if (this.isPanelReady(stagePanelCineId, 10)) {
                    this.levelSubState = 1;
                    return;
                }
                break;
            }
            case 3: {
                // Sub-state 3 returns to the level columns after the level panel cine has
                // finished.
                if (this.isPanelReady(levelPanelCineId, 10)) {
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
                // Locked levels play sound 22 and stay in sub-state 0.
                if (!lockedLevels[this.column]) {
                    Codec.instance.playSound(26);
                    // Picking a different level than last time puts the stage cursor back on the
                    // first stage.
                    if (this.column != this.lastColumn) {
                        this.cursorPos = 0;
                        this.lastColumn = this.column;
                    }
                    this.getEntity(180);
                    Block block = (Block)this.getEntity(182);
                    this.levelSubState = 2;
                    block.setText(this.getLabel(1, 150 + this.column));
                    this.refreshRows();
                    this.showLevelLayer(stagePanelCineId, 10);
                    return;
                }
                Codec.instance.playSound(22);
                return;
            }
            case 1: {
                // Locked stages play sound 22; an unlocked one hides layer 10 and starts the
                // level.
                if (!lockedStages[this.column][this.cursorPos]) {
                    Codec.instance.playSound(26);
                    this.hideLayer(10);
                    this.applySelection();
                    return;
                }
                Codec.instance.playSound(22);
                break;
            }
            default:
                break;
        }
    }
	public static boolean showExtraPanels;


	public final void challenge() {
		// State 0 opens layer 2. State 1 moves to state 3, which challenge, stepSelectionForward and stepSelectionBack do
		// not handle, so further input is ignored.
		switch(levelSubState){
			case 0:
				hideLayer(10);
				enterLayer(2);
				break;
			case 1:
				Block block = (Block) getEntity(182);
				levelSubState = 3;
				// Label 149 is the level panel title shown while returning to the columns.
				block.setText(getLabel(1, 149));

				showLevelLayer(stagePanelCineId, 10);
				break;
		}
	}

	public final void stepSelectionForward() {
		// The new value is wrapped inside refreshColumns or refreshRows, so stepping past the end
		// starts over.
		switch(levelSubState){
			case 1:
				cursorPos++;
				refreshRows();
				break;
			case 0:
		        column++;
		        refreshColumns();
				break;
		}
	}

	public final void stepSelectionBack() {
		switch(levelSubState){
			case 0:
		        column--;
		        refreshColumns();
				break;
			case 1:
				cursorPos--;
				refreshRows();
				break;
		}
	}

	/*
	 * 应用选中效果
	 */
	private void applySelection() {

		// A shopOrigin of 1 takes its level from continueLevel instead of the cursor. Both paths
		// clear shopOrigin to -1 and shopDirty to false.
		if(shopOrigin == 1){
			// The level comes from continueLevel rather than the stage cursor.
			hideLayer(24);
			currentLevel = continueLevel + 1;
			restartLevel = currentLevel;
			showLevelLayer(startLevelCineId, 10);
			shopOrigin = -1;
			shopDirty = false;
			return;
		}

		// A locked stage is ignored and nothing is hidden.
		if(lockedStages[column][cursorPos]) return;

		hideLayer(24);
		// Page index is column * 3 + row + 1, so column 2, row 1 gives page 8. With five columns
		// of three rows the range is 1..15, which fits minimapFrames and minimapScales.
		currentLevel = column * 3 + cursorPos + 1;
		restartLevel = currentLevel;
		// The start-level cine (record [16]), as for Quick Play and Continue.
		showLevelLayer(startLevelCineId, 10);
		shopOrigin = -1;
		shopDirty = false;
	}

	//刷新上面一行菜单
	private void refreshColumns(){
        // Wraps -1 to 4 and 5 to 0; this needs column to be at least -5.
        column = (column + 5) % 5 ;
        // Node 181 marks the column with animation column + 1 (1..5), restarted only when it
        // changes.
        final int markerStep = 1 + column;
        Block marker;
        if( (marker = (Block)getEntity(181) ).getAnimationId() != markerStep) marker.playAnimation(markerStep, true, Codec.frameStep);

        for (int i = 0, lockStep; i < 5; i++) {
            // A locked column's lock uses step 40 when selected and 45 otherwise. An unlocked
            // column's lock stays hidden whether or not it is selected.
            lockStep = (i == column) ? (lockedLevels[i] ? 40 : -1) : ( lockedLevels[i] ? 45 : -1 );
            if(lockStep != -1) {
                if(levelRowItems[i].getAnimationId() != lockStep) levelRowItems[i].playAnimation(lockStep, true, Codec.frameStep);
                levelRowItems[i].setDirty(true);
            }
            else levelRowItems[i].setDirty(false);
        }

        ((Block)getEntity(180)).setText( getLabel(1, 150 + column) );
    }

    /**
     * 刷新下面按钮栏
     */
    private void refreshRows(){
        // Row count is 3, or 2 for columns 1 and 3. cursorPos is then wrapped with (cursorPos +
        // stageCount) % stageCount, so -1 with two rows becomes 1. This needs cursorPos no lower than
        // -stageCount.
        int stageCount = 3;

        // 第 1 列和第 3 列只有两行
        boolean threeStages = true;
        if(column == 1 || column == 3){
        	stageCount--;

        	threeStages = false;
        }

        // These eight items are shown only when the column has three rows. Item 22 is shown only
        // when it has two, so stageRowItems needs at least 23 entries.
        stageRowItems[8].setDirty(threeStages);
        stageRowItems[ 5].setDirty(threeStages);
        stageRowItems[20].setDirty(threeStages);
        stageRowItems[ 2].setDirty(threeStages);
        stageRowItems[11].setDirty(threeStages);
        stageRowItems[14].setDirty(threeStages);
        stageRowItems[17].setDirty(threeStages);
        stageRowItems[21].setDirty(threeStages);
        stageRowItems[22].setDirty(!threeStages);


        //光标在当前行数内循环
        cursorPos = (cursorPos + stageCount) % stageCount;
        int i;
        int levelColumn = column;

        // For each row, the frame at 6 + i is always moved to step 37. The mark at 9 + i is shown
        // only for a locked cell. Items at 12 + i and 15 + i are always hidden.
        for (i = 0; i < stageCount ; i++) {
            final boolean locked = lockedStages[levelColumn][i];
            int lockFrame = locked ? 47 : -1;

            if(stageRowItems[6 + i].getAnimationId() != 37)
        		stageRowItems[6 + i].playAnimation(37, true, Codec.frameStep);

            if(lockFrame != -1) {
                stageRowItems[9 + i].playAnimation(lockFrame, true, Codec.frameStep);
                stageRowItems[9 + i].setDirty(true);
            }
            else stageRowItems[9 + i].setDirty(false);

            stageRowItems[12 + i].setDirty(false);

    		stageRowItems[15 + i].setDirty(false);
        }
    }

	/**
	 * 获取第一个被按住的选项
	 * @return 选项序号，没有则为 -1
	 */
	public final int getScore(){
		// Pads 223..230 are checked in order, so the lowest held index wins.
		int score = -1;
		for (int i = 0; i < 8 ; i++) {
			Block pad = (Block) getEntity( 223 + i );
            final boolean held = pad.isHeld();
            if(held){
            	score = i;
            	break;
            }
		}
		return score;
	}

	public final void releaseMenuWidgets(){
		// menuButtons and minimapTargets must already exist, so showLayout2 and showLayout33 must
		// have run. Layers 20, 2, 10, 8, 22 and 38 are cleared afterwards.
		for (int i = 0; i < menuButtons.length; i++) {
			menuButtons[i] = null;
		}
		for (int i = 0; i < levelRowItems.length; i++) {
			levelRowItems[i] = null;
		}
		for (int i = 0; i < stageRowItems.length; i++) {
			stageRowItems[i] = null;
		}
		for (int i = 0; i < minimapTargets.length; i++) {
			minimapTargets[i] = null;
		}

		clearIndex(20);
		clearIndex(2);
		clearIndex(10);
		clearIndex(8);
		clearIndex(22);
		clearIndex(38);
	}

	public final void dash(){
	}

	/**
	 * 显示加载进度
	 */
	public final void updateLoading(int percent, final boolean done){
		// Runs only while layer 6 is active; done forces the bar to 100.
		if (!super.isActive(6)) {
			return;
		}
		Codec.instance.debugPrint(new StringBuffer().append("loading:").append(percent).toString());
		Movable bar;
		if ((bar = getEntity(451)) != null) {
			if (done) {
				percent = 100;
			}
			bar.setProgress(percent);
		}
	}

	/**
	 * Static state: unlocks every column and cell, then locks again only the third entry of
	 * columns 1 and 3.
	 */
	public final void resetEnabledCells(){
		// lockedLevels is indexed with the same count, so both arrays need five entries.
		for (int i = 0; i < lockedStages.length; i++) {
			lockedLevels[i] = false;
			final boolean[] cells = lockedStages[i];
			for (int j = 0; j < cells.length; j++) {
				cells[j] = false;
			}
		}
		// The third stage of columns 1 and 3 stays locked, since those columns have only two
		// stages.
		lockedStages[1][2] = true;
		lockedStages[3][2] = true;
		levelSelectDirty = true;
	}

	public final void openMinimap(){
		// The minimap cine runs on layer 5, whose screen action places the markers.
		minimapOpen = true;
		showLevelLayer(minimapCineId, 5);
	}

	public final void closeMinimap(){
		minimapOpen = false;
		Codec.instance.flushInput();
		hideLayer(5);
		// Results held back while the minimap was open are shown now instead of resuming the game.
		if (resultsPending) {
			showLevelEnd();
			resultsPending = false;
			return;
		}
		Codec.instance.resumeGame();
	}

	public final boolean isMinimapOpen(){
		return minimapOpen;
	}

	public final void shutdown(){
		final int level = currentLevel;
		// The map frame comes from minimapFrames[currentLevel], so level 1 uses frame 27.
		final int frame = minimapFrames[level];

		Movable map = getEntity(437);
		map.setSprite(3, frame);
		map.setShownFrame(0);
		// All markers use sprite 19: frame 0 for the player, 2 for objects, 3 for the target, 1
		// for units.
		this.playerMarker.setSprite(3, 19);
		this.playerMarker.setShownFrame(0);

		for(int j = 0; j < this.objectMarkers.length; ++j) {
			this.objectMarkers[j].setSprite(3, 19);
			this.objectMarkers[j].setShownFrame(2);
		}

		this.targetMarker.setSprite(3, 19);
		this.targetMarker.setShownFrame(3);

		for(int j = 0; j < this.unitMarkers.length; ++j) {
			this.unitMarkers[j].setSprite(3, 19);
			this.unitMarkers[j].setShownFrame(1);
		}

		this.hideMinimapMarkers();
	}

	/**
	 * Creates the widgets on layer 32. This must run before shutdown, hideMinimapMarkers or
	 * bindEntity use them.
	 */
	public final void showLayout33(){
		parseCommandBlock(commandBytes, 33, 32);
		loadScripts(scriptData, 33, 32);

		// One player marker, one target marker, five object markers and six unit markers, all new
		// Blocks on layer 32. handleScreenAction(32) fills at most these counts.
		playerMarker = new Block(this);
		objectMarkers = new Block[5];
		minimapTargets = new Movable[5];
		targetMarker = new Block(this);
		unitMarkers = new Block[6];
		insertSprite(playerMarker, 32);
		insertSprite(targetMarker, 32);
		targetMarker.setLayer(32);
		playerMarker.setLayer(32);

		for(int j = 0; j < objectMarkers.length; ++j) {
			objectMarkers[j] = new Block(this);
			insertSprite(objectMarkers[j], 32);
			objectMarkers[j].setLayer(32);
		}

		for(int j = 0; j < unitMarkers.length; ++j) {
			unitMarkers[j] = new Block(this);
			insertSprite(unitMarkers[j], 32);
			unitMarkers[j].setLayer(32);
		}

	}

	private void hideMinimapMarkers() {
		// Clears the selected flag as well as the dirty flag, so none of the markers counts as
		// chosen until placed again.
		playerMarker.selected = false;
		playerMarker.setDirty(false);
		targetMarker.selected = false;
		targetMarker.setDirty(false);

		for(int j = 0; j < objectMarkers.length; ++j) {
			objectMarkers[j].selected = false;
			objectMarkers[j].setDirty(false);
		}

		for(int j = 0; j < unitMarkers.length; ++j) {
			unitMarkers[j].selected = false;
			unitMarkers[j].setDirty(false);
		}

	}

    private int scaleToMinimap(final int len) {
        // A per-mille scale: with scale 50, a length of 2000 becomes 100.
        return len * minimapScales[currentLevel] / 1000;
    }

    /*
     * 小地图需要显示的对象的存入方法
     */
	public final void bindEntity(final Movable obj){
        // Before showLayout33 the array is null and the call does nothing. Otherwise obj fills the
        // first free slot. A duplicate (anywhere, also past a slot unbindEntity freed) logs a
        // warning and is not added, and both a duplicate and a full array then log the error line.
        if(minimapTargets == null) return;
        boolean success = false;
        int free = -1;
        for (int i = 0; i < minimapTargets.length; i++) {
            if(minimapTargets[i] == null){
                if(free < 0) free = i;
            }
            else if(minimapTargets[i] == obj){
                System.out.println("Warning!!Minimap_TargetStore_Add");
                free = -1;
                break;
            }
        }
        if(free >= 0){
            minimapTargets[free] = obj;
            success = true;
        }

        if(!success) System.out.println("Erro!!Minimap_TargetStore_Add");
    }

    /**
     * 不再监视的对象  从存储空间内移除
     */
	public final void unbindEntity(final Movable obj){
        // Does nothing before showLayout33. Removes only the first slot holding obj, and nothing
        // when obj is absent.
        if(minimapTargets == null) return;

        for (int i = 0; i < minimapTargets.length; i++) {
            if(minimapTargets[i] == obj) {
                minimapTargets[i] = null;
                break;
            }
        }
    }

    public final void setCameraOffset(final int idx, final int value) {
        // Records a dialog choice in menuChoices and a pending flag in activeFlags; the dialog
        // handlers act on it and clear the flag.
        menuChoices[idx] = value;
        activeFlags[idx] = true;
    }

    public final void updateOptions() {
		// Runs the options screen each frame: lays out the rows for the context, applies toggle
		// taps, sets icons and labels, and handles keys.
		creditsNeedSetup = true;

        // 坐标以定点数表示（左移 10 位）
        if( !fromInGameMenu ) {
            // Outside a game, the compact layout hides the top row and moves the others up; with
            // extra panels the top row is shown. The bottom row is shown in both cases.
            if( !showExtraPanels ) {
                row0Left.setDirty( false );
                row0Right.setDirty( false );

                ( ( Block ) instance.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow1 << 10 );
                ( ( Block ) instance.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) instance.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) instance.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) instance.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow2 << 10 );
                ( ( Block ) instance.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );
                ( ( Block ) instance.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );
                ( ( Block ) instance.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );

                row3Left.setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow3 << 10 );
                row3Right.setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow3 << 10 );
            }
            else {
                row0Left.setDirty( true );
                row0Right.setDirty( true );

                row0Left.setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow0 << 10 );
                row0Right.setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow0 << 10 );

                ( ( Block ) instance.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow1 << 10 );
                ( ( Block ) instance.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) instance.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) instance.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) instance.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow2 << 10 );
                ( ( Block ) instance.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
                ( ( Block ) instance.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
                ( ( Block ) instance.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );

                row3Left.setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow3 << 10 );
                row3Right.setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow3 << 10 );
            }

            row3Left.setDirty( true );
            row3Right.setDirty( true );
        }
        else {
            // In a game only the two middle rows remain, at their full-layout places.
            row0Left.setDirty( false );
            row0Right.setDirty( false );
            row3Left.setDirty( false );
            row3Right.setDirty( false );

            ( ( Block ) instance.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow1 << 10 );
            ( ( Block ) instance.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) instance.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) instance.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) instance.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow2 << 10 );
            ( ( Block ) instance.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
            ( ( Block ) instance.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
            ( ( Block ) instance.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
        }

        // Turning music off stops channel 0. Turning it on plays track 0 from the main menu or
        // track 7 in a game.
        if(musicToggle.confirmed()){
        	Codec.instance.setMusicEnabled(!Codec.instance.isMusicEnabled());

			if (!Codec.instance.isMusicEnabled()) {
				SoundManager.stopChannel(0);
				ZombieCanvas.lastSound = -1;
			}else {

				SoundManager.stopChannel(0);

				if (!fromInGameMenu) {

					SoundManager.play(0, 0, 1, 100, 0);
					ZombieCanvas.lastSound = 0;
					ZombieCanvas.musicTrack = 0;

				} else {
					SoundManager.play(0, 7, 1, 100, 0);
					ZombieCanvas.lastSound = 7;
				}


			}
		}

        // Turning sound on plays sound 26 on channel 0 as feedback.
        if(soundToggle.confirmed()){
        	Codec.instance.setSoundEnabled(!Codec.instance.isSoundEnabled());

			if (Codec.instance.isSoundEnabled()) {

				SoundManager.stopChannel(0);
				SoundManager.play(0, 26, 1, 100, 0);
				ZombieCanvas.lastSound = 26;
			}


		}

        // Each toggle shows exactly one of its two icons, chosen from the current music and sound
        // settings.
        if(Codec.instance.isSoundEnabled() && Codec.instance.isMusicEnabled()){
        	musicOffIcon.setDirty(false);
        	musicOnIcon.setDirty(true);

            soundOffIcon.setDirty(false);
            soundOnIcon.setDirty(true);
		}
        else if(Codec.instance.isSoundEnabled() && !Codec.instance.isMusicEnabled()){
            musicOffIcon.setDirty(true);
            musicOnIcon.setDirty(false);

            soundOffIcon.setDirty(false);
            soundOnIcon.setDirty(true);
		}
        else if(!Codec.instance.isSoundEnabled() && Codec.instance.isMusicEnabled()){
            musicOffIcon.setDirty(false);
            musicOnIcon.setDirty(true);

            soundOffIcon.setDirty(true);
            soundOnIcon.setDirty(false);
		}
        else if(!Codec.instance.isSoundEnabled() && !Codec.instance.isMusicEnabled()){
            musicOffIcon.setDirty(true);
            musicOnIcon.setDirty(false);

            soundOffIcon.setDirty(true);
            soundOnIcon.setDirty(false);
		}
        // The rows' labels tell the same state in words, as an option key sets them.
        optionItems[7].setText(getLabel(1, 15) + ": " + getLabel(1, Codec.instance.isMusicEnabled() ? 19 : 20));
        optionItems[8].setText(getLabel(1, 14) + ": " + getLabel(1, Codec.instance.isSoundEnabled() ? 19 : 20));


		//选择项目按键
		if( Codec.isKeyPressed(1) ) {
            Codec.instance.playSound(25);

			if( --optionCursor < 0 ) {
				optionCursor += optionCount;
			}
		} else if( Codec.isKeyPressed(2) ) {
            Codec.instance.playSound(25);

			if( ++optionCursor >= optionCount ) {
				optionCursor -= optionCount;
			}
		} else if( Codec.isKeyPressed(16) || Codec.isKeyPressed(128) ) {

			// Fire toggles music (track 7 in the in-game context 5, otherwise restart), toggles
			// sound, or runs the third row's cine on layer 33.
			switch( optionCursor ) {
				case 0:
					Codec.instance.setMusicEnabled(!Codec.instance.isMusicEnabled());
					if(currentLayer == 5){
						Codec.instance.playMusic(7, false, true);
					}
					else Codec.instance.restartMusic();

                    String info = getLabel(1, 15);
                    info += ": " + getLabel(1, Codec.instance.isMusicEnabled() ? 19 : 20);
                    optionItems[7].setText(info);
                    break;
				case 1:
					Codec.instance.setSoundEnabled(!Codec.instance.isSoundEnabled());

                    Codec.instance.playSound(26);

                    info = getLabel(1, 14);
                    info += ": " + getLabel(1, Codec.instance.isSoundEnabled() ? 19 : 20);
                    optionItems[8].setText( info );
					break;

                case 2:
                	Codec.instance.playSound(26);
					showLevelLayer(optionItems[9].getTargetLayer(), 33);
                	break;
			}

			setCameraOffset(0, optionCursor);
		} else {
            // Back (node 529) saves the settings and returns through the main menu or the in-game
            // cine, chosen by the dialog context.
            if ( ( ( Block ) instance.getEntity( 529 ) ).confirmed() )
            	{
                Codec.instance.saveSettings();
                Codec.instance.playSound(24);
				if(currentLayer == 2){

					showLevelLayer(optionsBackCineId, 33);
				}
				else if(currentLayer == 5){
					showLevelLayer(optionsBackInGameCineId, 33);
				}
                currentLayer = -1;
			}
		}

        // Keys are cleared so a press handled here is not seen again by another screen in the same
        // frame.
        Codec.resetKeys();

    }


    public final void updateConfirmDialog() {
        // The dialog context decides the texts and what yes or no does; back or close (441) leaves
        // for each case.
        Block titleText = (Block) getEntity(439);
        getEntity(50);
        Block closeButton = (Block) getEntity(441);
        closeButton.setVisible(true);
        Block messageText = (Block) getEntity(440);
        switch (this.currentLayer) {
            case 0:
                titleText.setText(this.getLabel(1, 321));
                messageText.setText(this.getLabel(1, 287));
                // Choice 0 opens the shop prompt with shopOrigin 1; choice 1 starts the continue
                // level.
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        // shopOrigin tells updatePrompt whether to show the purchase
                        // prompt. 1 and 2 show it; -1 hides it.
                        shopOrigin = 1;
                        this.enterLayer(36);
                        this.shopWidgets[88].setVisible(true);
                        this.shopWidgets[89].setVisible(true);
                    } else if (this.menuChoices[2] == 1) {
                        // restartLevel keeps a copy of this value; case 9 restores currentLevel from it.
                        this.currentLevel = continueLevel + 1;
                        this.restartLevel = this.currentLevel;
                        this.showLevelLayer(startLevelCineId, 10);
                    }

                    this.hideLayer(35);
                    Codec.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(2);
                }
                break;
            case 1:
                titleText.setText(this.getLabel(1, 320));
                messageText.setText(this.getLabel(1, 57));
                if (this.activeFlags[2]) {
                    // Choice 0 resets progress and starts quick play; choice 1 goes back to the
                    // main menu.
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.resetProgress();
                        this.menuButtons[0] = (Block) this.getEntity(151);
                        this.startQuickPlay();
                    } else if (this.menuChoices[2] == 1) {
                        this.enterLayer(2);
                    }

                    this.hideLayer(35);
                    Codec.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(2);
                }
                break;
            case 2:
            case 5:
                titleText.setText(this.getLabel(1, 53));
                // Option choice 3 swaps the message for label 327 with IAP or 55 without.
                if (this.activeFlags[0]) {
                    if (this.menuChoices[0] == 3) {
                        messageText.setText(this.getLabel(1, enabled ? 327 : 55));
                    }

                    this.activeFlags[0] = false;
                }

                if (this.activeFlags[2]) {
                    // Yes resets progress and shows message 294 on the prompt; no goes back to the
                    // options.
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.resetProgress();
                        this.menuButtons[0] = (Block) this.getEntity(151);
                        this.hideLayer(35);
                        this.enterLayer(36);
                        this.getEntity(439);
                        this.getEntity(440);
                        Block dialogTitle = (Block) this.getEntity(428);
                        Block dialogText = (Block) this.getEntity(429);
                        dialogTitle.setText(this.getLabel(1, 53));
                        dialogText.setText(this.getLabel(1, 294));
                        shopOrigin = -1;
                    } else {
                        this.showLevelLayer(backToOptionsCineId, 35);
                    }

                    Codec.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.showLevelLayer(backToOptionsCineId, 35);
                }
                break;
            case 4:
                ((Block) this.getEntity(441)).setVisible(false);
                // falls through
            case 7:
                // The exit dialog returns to the main menu cine from context 4 or to the in-game
                // menu from context 7, and yes quits.
                int returnCineId = this.currentLayer == 4 ? exitBackCineId : backToInGameMenuCineId;
                titleText.setText(this.getLabel(1, 42));
                this.getLabel(1, 24);
                messageText.setText(this.getLabel(1, 24) + " " + this.getLabel(1, 302));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.playSound(26);
                        Codec.instance.quit();
                    } else if (this.menuChoices[2] == 1) {
                        Codec.instance.playSound(24);
                        this.showLevelLayer(returnCineId, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.showLevelLayer(returnCineId, 35);
                }
                break;
            case 8:
                // Quit to menu starts quitToMenuCineId on layer 39 and resets the level select to
                // its columns.
                this.getLabel(1, 286);
                messageText.setText(this.getLabel(1, 286) + " " + this.getLabel(1, 302));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.playSound(26);
                        this.showLevelLayer(quitToMenuCineId, 39);
                        this.activeFlags[2] = false;
                        this.levelSubState = 0;
                    } else if (this.menuChoices[2] == 1) {
                        Codec.instance.playSound(24);
                        this.showLevelLayer(backToInGameMenuCineId, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.showLevelLayer(backToInGameMenuCineId, 35);
                }
                break;
            case 9:
                messageText.setText(this.getLabel(1, 285));
                if (this.activeFlags[2]) {
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.playSound(26);
                        // Restart plays the remembered level again.
                        this.currentLevel = this.restartLevel;
                        this.showLevelLayer(restartCineId, 39);
                        this.activeFlags[2] = false;
                    } else if (this.menuChoices[2] == 1) {
                        Codec.instance.playSound(24);
                        this.showLevelLayer(backToInGameMenuCineId, 35);
                        this.activeFlags[2] = false;
                    }
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.showLevelLayer(backToInGameMenuCineId, 35);
                }
                break;
            case 10:
                titleText.setText(this.getLabel(1, 321));
                messageText.setText(this.getLabel(1, 287));
                if (this.activeFlags[2]) {
                    // Choice 0 opens the shop prompt from the level select (shopOrigin 2); choice
                    // 1 starts the chosen stage.
                    if (this.menuChoices[2] == 0) {
                        shopOrigin = 2;
                        this.hideLayer(10);
                        this.enterLayer(36);
                        this.shopWidgets[88].setVisible(true);
                        this.shopWidgets[89].setVisible(true);
                    } else if (this.menuChoices[2] == 1) {
                        applySelection();
                    }

                    this.hideLayer(35);
                    Codec.instance.playSound(26);
                    this.activeFlags[2] = false;
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(10);
                }
                break;
            case 11:
                titleText.setText(this.getLabel(1, 42));
                messageText.setText(this.getLabel(1, 24));
                if (this.activeFlags[2]) {
                    // Yes quits; no or back returns to the follow-up screen on layer 30.
                    if (this.menuChoices[2] == 0) {
                        Codec.instance.quit();
                    } else if (this.menuChoices[2] == 1) {
                        Codec.instance.playSound(26);
                        this.hideLayer(35);
                        this.enterLayer(30);
                        this.activeFlags[2] = false;
                    }
                }

                if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(441)).confirmed()) {
                    Codec.instance.playSound(24);
                    this.hideLayer(35);
                    this.enterLayer(30);
                }
            default:
        }
    }

    public final void updatePrompt() {
        // Drives the prompt on layer 36, choosing its case from the dialog context.
        Block okButton = (Block) this.getEntity(435);
        Block startPanel = (Block) getEntity(430);
        Block backButton = (Block) this.getEntity(431);
        Block promptText = (Block) this.getEntity(429);
        switch (this.currentLayer) {
            case 2:
                // The options reset notice has only a back button.
                okButton.setVisible(false);
                startPanel.setVisible(false);
                backButton.setVisible(true);
                if (Codec.isKeyPressed(256) || backButton.confirmed()) {
                    Codec.instance.playSound(24);
                    this.hideLayer(36);
                    this.showLevelLayer(backToOptionsCineId, 35);
                }
                break;
            case 12:
                // Fire or OK opens the More Games link, saves that it was opened, and closes the
                // prompt.
                if (Codec.isKeyPressed(16) || ((Block) this.getEntity(435)).confirmed()) {
                    Codec.instance.showMessage(instance.getLabel(0, 20), 0);
                    this.enterLayer(22);
                    moreGamesOpened = true;
                    linkOpen = true;
                    debugMode = false;
                    Block readyIcon = (Block) this.getEntity(164);
                    // moreGamesOpened was just set to true, so the icon is always hidden here.
                    readyIcon.setVisible(!moreGamesOpened);
                    Codec.instance.saveSettings();
                    Codec.instance.selectLink(-1);
                    Codec.instance.openLink();
                    Codec.instance.playSound(25);
                    this.hideLayer(36);
                    this.currentLayer = -1;
                }
                break;
            default:
                // Any other context with shopOrigin set shows the shop offer; OK opens the shop on
                // the gun tab.
                if (shopOrigin != -1) {
                    okButton.setVisible(true);
                    startPanel.setVisible(true);
                    backButton.setVisible(false);
                    promptText.setText(this.getLabel(1, 234));
                    if (Codec.isKeyPressed(16) || okButton.confirmed()) {
                        this.animDelay = 0;
                        this.selectedRows[this.animDelay] = 0;
                        this.cursorSlots[this.animDelay] = 0;
                        Codec.instance.playSound(26);
                        this.hideLayer(36);
                        this.enterLayer(24);
                        // The caches are set to -1 so the level, coin and gem labels are written
                        // again on arrival.
                        shownLevel = shownCoins = shownGems = -1;
                        this.updateTab();
                        this.hideStats(false);
                    }
                }
        }
    }

    public final void updateHelpPages() {
        // Pages are built once per request from label pairs of group 16, and the view starts on
        // page 0.
        if (this.helpRequested) {
            this.helpPages[0] = this.getLabel(16, 0) + "\n" + this.getLabel(16, 1);
            this.helpPages[1] = this.getLabel(16, 2) + "\n" + this.getLabel(16, 3);
            this.helpPages[2] = this.getLabel(16, 4) + "\n" + this.getLabel(16, 5);
            this.helpPages[3] = this.getLabel(16, 6) + "\n" + this.getLabel(16, 7);
            this.helpPages[4] = this.getLabel(16, 8) + "\n" + this.getLabel(16, 9);
            this.helpPages[5] = this.getLabel(16, 10) + "\n" + this.getLabel(16, 11);
            this.helpPages[6] = this.getLabel(16, 12) + "\n" + this.getLabel(16, 13);
            this.helpPages[7] = this.getLabel(16, 14) + "\n" + this.getLabel(16, 15);
            this.helpPages[8] = this.getLabel(16, 16) + "\n" + this.getLabel(16, 17);
            this.helpPages[9] = this.getLabel(16, 18) + "\n" + this.getLabel(16, 19);
            this.helpPages[10] = this.getLabel(16, 20) + "\n" + this.getLabel(16, 21);
            this.helpPages[11] = this.getLabel(16, 22) + "\n" + this.getLabel(16, 23);
            // The thirteenth page uses labels 26 and 27, not 24 and 25. The helpPages array must
            // hold at least 13 entries.
            this.helpPages[12] = this.getLabel(16, 26) + "\n" + this.getLabel(16, 27);
            this.helpRequested = false;
            this.helpPage = 0;
        }

        // Node 469 is the previous page, 470 the next, and 486 or back leaves through the main
        // menu or in-game cine.
        if (isActiveSprite(469)) {
            --this.helpPage;
            Codec.instance.playSound(25);
        } else if (isActiveSprite(470)) {
            ++this.helpPage;
            Codec.instance.playSound(25);
        } else if (Codec.isKeyPressed(256) || isActiveSprite(486)) {
            Codec.instance.playSound(24);
            if (this.currentLayer == 3) {
                this.showLevelLayer(helpBackCineId, 37);
            } else if (this.currentLayer == 6) {
                this.showLevelLayer(helpBackInGameCineId, 37);
            }
        }

        // Wraps the page index into 0..12 in both directions: -1 becomes 12 and 13 becomes 0. This
        // only works because helpPage moves by at most one per call, so it never drops below -13.
        this.helpPage = (this.helpPage + 13) % 13;
        if (this.helpPage != this.shownHelpPage) {
            this.helpText.setText(this.helpPages[this.helpPage]);
            // helpPage + 1 is added as ints before the string joins it, so page index 0 shows
            // "1/13", not "01/13".
            this.helpPageLabel.setText(this.helpPage + 1 + "/" + 13);
            this.shownHelpPage = this.helpPage;
        }
    }

    public final void updateCredits() {
        if (this.creditsNeedSetup) {
            Block versionText = (Block) this.getEntity(444);
            // The credits start half a screen down.
            this.creditsY = Codec.instance.getScreenHeight() / 2;
            this.creditsRestartY = this.creditsTopY + versionText.getHeight();
            this.creditsSpeed = 2048;
            String template = this.getLabel(15, 0);
            String version = Codec.instance.getProperty("MIDlet-Version");
            // The "$0" in the credits template is replaced by the MIDlet-Version property.
            int placeholderIndex = template.indexOf("$0");
            String prefix = template.substring(0, placeholderIndex);
            String suffix = template.substring(placeholderIndex + 2);
            template = prefix + version + suffix;
            versionText.setText(template);
            versionText.setPosition(versionText.getX(), this.creditsY);
            // creditsHeight is the text height shifted left by 10, so 30 rows of text give 30720.
            // creditsSpeed is measured on the same scale: 2048 is two units of 1024 per frame.
            this.creditsHeight = Codec.gfx.textHeight(template, versionText.getWidth()) << 10;
            this.creditsNeedSetup = false;
        }

        // Moving by creditsSpeed every frame before the wrap checks means the text can overshoot a bound
        // by one step before it jumps.
        this.creditsY -= this.creditsSpeed;
        Block scrollText = (Block) this.getEntity(444);
        scrollText.setPosition(scrollText.getX(), this.creditsY);
        // Once the bottom of the text has scrolled above creditsTopY, it restarts from creditsRestartY.
        // The second check does the reverse when scrolling backwards, so the credits loop both
        // ways.
        if (this.creditsY + this.creditsHeight < this.creditsTopY) {
            this.creditsY = this.creditsRestartY;
        }

        if (this.creditsY > this.creditsRestartY) {
            this.creditsY = this.creditsTopY - this.creditsHeight;
        }

        // Holding key 1 or node 162 scrolls backwards at -10240; key 2 or node 471 fast at 10240;
        // otherwise the normal 2048.
        if (!Codec.isKeyDown(1) && !((Block) instance.getEntity(162)).isHeld()) {
            if (!Codec.isKeyDown(2) && !((Block) instance.getEntity(471)).isHeld()) {
                this.creditsSpeed = 2048;
            } else {
                this.creditsSpeed = 10240;
            }
        } else {
            this.creditsSpeed = -10240;
        }

    }

    public final void refreshLevelStatus() {
        // Unlocks every row whose required level (items column 4, guns column 3) is at most
        // levelIndex + 1: state 0 → 3, 1 → 4, 2 → 5. For example, levelIndex 2 unlocks rows that
        // require level 3 or lower.
        int unlockedCount = 0;

        for (int i = 0; i < itemTable.length; ++i) {
            if (isLevelKind(itemTable[i][10]) && itemTable[i][4] <= Battle.levelIndex + 1) {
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

                itemTable[i][10] = newState;
                ++unlockedCount;
            }
        }

        for (int i = 0; i < gunTable.length; ++i) {
            if (isLevelKind(gunTable[i][5]) && gunTable[i][3] <= Battle.levelIndex + 1) {
                short newState;
                switch (gunTable[i][5]) {
                    case 1:
                        newState = 4;
                        break;
                    case 2:
                        newState = 5;
                        break;
                    default:
                        newState = 3;
                }

                gunTable[i][5] = newState;
                ++unlockedCount;
            }
        }

        // Label 278 is shown for several unlocks and 277 for exactly one. With no unlocks, no
        // notice is shown and closeMinimap() runs instead.
        if (unlockedCount > 0) {
            Movable notice = this.getEntity(433);
            if (unlockedCount > 1) {
                notice.setText(this.getLabel(1, 278));
            } else if (unlockedCount == 1) {
                notice.setText(this.getLabel(1, 277));
            }

            Codec.instance.showNotice();
        } else {
            this.closeMinimap();
        }
    }

    public final boolean isPaused() {
        // Reports a pending help request.
        return this.helpRequested;
    }

    public final boolean isLayerShown(int index) {
        // Both the active and the dirty flag must be set; before World's flag arrays exist it
        // returns false.
        return super.activeFlags != null && super.dirtyFlags != null && super.activeFlags[index] && super.dirtyFlags[index];
    }

    public final void confirmExit() {
        if (hasMoreGames) {
            // Puts updatePrompt into its case 12 confirm state, with the back button hidden and
            // shopOrigin cleared, before layer 36 is entered (which leads to the shop unless
            // it is state 12 or shopOrigin is -1).
            this.currentLayer = 12;
            shopOrigin = -1;
            this.hideLayer(38);
            this.enterLayer(36);
            this.hideLayer(21);
            Block promptText = (Block) this.getEntity(429);
            promptText.setText(this.getLabel(1, 317));
            Block backButton = (Block) this.getEntity(431);
            backButton.setVisible(false);
            Block startPanel = (Block) this.getEntity(430);
            startPanel.setVisible(true);
        } else {
            this.showLevelLayer(mainMenuCineId, 2);
        }
        lastLevelPlayed = false;
    }

    public final void checkLinkReturn() {
        // continueBlocked records that the game could not continue yet.
        if (Codec.instance.canContinue()) {
            this.hideLayer(22);
            this.enterLayer(2);
            continueBlocked = false;
            linkOpen = false;
        } else {
            continueBlocked = true;
        }

    }

    public final void openItemPanel() {
        // itemPanelOpen pairs openItemPanel with closeItemPanel. A second call of the same method does
        // nothing until the other one has run.
        if (this.itemPanelOpen) return;
        this.itemPanelOpen = true;
        this.showLevelLayer(itemPanelOpenCineId, 4);
        Battle.itemIcon.setVisible(true);
        Battle.itemCountLabel.setVisible(true);
    }

    public final void closeItemPanel() {
        if (!this.itemPanelOpen) return;
        this.showLevelLayer(itemPanelCloseCineId, 4);
        this.itemPanelOpen = false;
        Battle.itemIcon.setVisible(false);
        Battle.itemCountLabel.setVisible(false);
        // -1 means no item entry is selected, so updateItemSelection then shows every
        // cursor with its alternate frame.
        selectedSlot = -1;
    }

    public final void updateLabels(int progress, boolean done) {
        // The loading bar is updated, then a random tip is shown.
        this.updateLoading(progress, done);
        Movable tipTitle = this.getEntity(466);
        Movable tipText = this.getEntity(465);
        if (tipTitle != null && tipText != null) {
            // An even index, so the title and text come from the same label pair; 3 gives labels 6
            // and 7.
            int tipIndex = Codec.math.random(0, 10) * 2;
            String title = this.getLabel(16, tipIndex);
            String text = this.getLabel(16, tipIndex + 1);
            tipTitle.setText(title);
            tipText.setText(text);
        }
    }

    public final void updateSlotSelection() {
        // Does nothing before enterLayer(40) has built the gun selector.
        if (this.gunIcons == null) return;
        for (int slot = 0; slot < 6; ++slot) {
            if (this.gunSlots[slot].confirmed()) {
                Codec.instance.playSound(26);
                this.selectedGunSlot = slot;
                // Same spacing rule as the item cursors: slot times gunSlotSpacing plus
                // gunSlotX.
                this.gunCursor.setPosition(this.gunSlotSpacing * slot + this.gunSlotX, this.gunCursor.getY());
                TileMap.player.attackParams[12] = slot;
                this.gunPreview.setFrame(this.gunAnimations[slot], false, Codec.frameStep);
                this.gunIcons[slot].setFrame(this.gunAnimations[slot], false, Codec.frameStep);
                // The gun goes in hand, and settings are saved, only on foot (as selectGunIndex);
                // in a vehicle the slot is kept, and leaving it (returnToIdle) takes that gun.
                if (!TileMap.player.isDriving()) {
                    // gunList holds type,level pairs per slot, so slot 2 reads gunList[4] and gunList[5].
                    int gunType = TileMap.player.gunList[slot << 1];
                    int gunLevel = TileMap.player.gunList[(slot << 1) + 1];
                    TileMap.player.selectWeapon(gunType, gunLevel);
                    // Stays -1 when the gun matches none of the 18 gun pairs. allGuns
                    // uses the same type,level pair layout as gunList.
                    Battle.currentIndex = -1;

                    for (int cell = 0; cell < 18; ++cell) {
                        if (gunType == Battle.allGuns[cell << 1] && gunLevel == Battle.allGuns[(cell << 1) + 1]) {
                            Battle.currentIndex = cell;
                            break;
                        }
                    }

                    Codec.instance.saveSettings();
                }
            } else if (this.selectedGunSlot != slot) {
                this.gunIcons[slot].setFrame(this.gunAnimations[slot] + 1, false, Codec.frameStep);
            }
        }

    }

    public final void updateItemSelection() {
        // Does nothing before refreshInventory has built the panel.
        if (this.itemIcons == null) return;
        for (int index = 0; index < 5; ++index) {
            if (this.itemSlots[index].confirmed()) {
                Codec.instance.playSound(26);
                selectedSlot = index;
                // Entries sit itemSpacing apart starting at itemBaseX, so with itemSpacing 20 and itemBaseX 5,
                // entry 3 is at x 65.
                this.selectionCursor.setPosition(this.itemSpacing * index + this.itemBaseX, this.selectionCursor.getY());
                this.selectionHighlight.setVisible(true);
                this.selectionHighlight.setFrame(this.itemFrames[index], false, Codec.frameStep);
                this.itemIcons[index].setFrame(this.itemFrames[index], false, Codec.frameStep);
                Battle.itemCountLabel.setVisible(true);
                Battle.itemCountLabel.setText("" + this.itemAmounts[index]);
                Battle.itemIcon.setVisible(true);
                // Battle's icon uses the base frame - 42 + 13, so kind 2 (base 46) shows frame 17.
                Battle.itemIcon.setFrame(this.itemFrames[index] - 42 + 13, false, Codec.frameStep);
                Battle.itemIcon.frameStart = this.itemFrames[index] - 42 + 13;
                Battle.itemIcon.frameEnd = Battle.itemIcon.frameStart + 1;
                Battle.selectedSlot = selectedSlot;
            } else if (selectedSlot != index) {
                this.itemIcons[index].setFrame(this.itemFrames[index] + 1, false, Codec.frameStep);
            }
        }

    }

    public final void openInGameMenu() {
        // Starts cine 401 on layer 39, shows the menu and hides the gun selector on layer 40.
        this.showLevelLayer(401, 39);
        this.enterLayer(39);
        this.hideLayer(40);
    }

    public final void clearNode(int index) {
        // A negative index is ignored.
        if (index >= 0) {
            nodeStore[index] = null;
        }
    }

    private void resetListRows() {
        for (int group = 0; group < listRowIds.length; ++group) {
            // ids[0] is read before the loop, so every group in listRowIds must hold at least one
            // id.
            int[] ids = listRowIds[group];
            this.getEntity(ids[0]);
            for (int i = 0; i < ids.length; ++i) {
                ((Block) this.getEntity(ids[i])).reset();
            }
        }

        ((Block) this.getEntity(591)).reset();
    }

    public final Movable getScreen() {
        return this.selfNode;
    }

    public final Movable createActor() {
        // Returns no actor.
        return null;
    }

    public final Movable createLayeredSprite(int row, int column) {
        // Both lookups search the World: by kind and flag, or for any node of a kind.
        return this.findByKind(row, column);
    }

    public final Movable createSprite(int index) {
        return this.findAnyOfKind(index);
    }

    private boolean isHovered(int id) {
        // True while node id is held down.
        return ((Block) getEntity(id)).isHeld();
    }

    // Cash shop slot s uses iconItems[s] (background), [3+s] (selection mark), [6+s] (icon),
    // [9+s] (price of the product) and [12+s] (amount credited); slot 2 is the centre one.
    private void resetCashSlot(int slot) {
        iconItems[3 + slot].setVisible(false);
    }

    private void drawCashIcon(int slot, int option, short[][] table) {
        iconItems[6 + slot].setFrame(table[option][2], true, Codec.frameStep);
    }

    private void drawCashLabel(int slot, int option) {
        iconItems[9 + slot].setText(Codec.instance.getPrice(option + 1));
        if (option == nextStateId) {
            iconItems[3 + slot].setVisible(true);
        }
    }

    private void drawCashPrice(int slot, int option, short[][] table) {
        iconItems[12 + slot].setText(formatNumber(table[option][5]));
    }

    // Leaves the cash shop the way handleFollowUpInput leaves its screen: to the main flow with
    // resetFlag 0, otherwise back to the shop (layer 24, state 0).
    private void closeCashShop() {
        hideLayer(27);
        if (resetFlag == 0) {
            returnToMainFlow();
            return;
        }
        enterLayer(24);
        currentState = 0;
    }

    // Message dialog of layer 31 (title footerButtons[9], text footerButtons[10]); its OK leaves
    // through state 3 with confirmChoice 0.
    private void openMessageDialog() {
        enterLayer(31);
        footerButtons[9].setText(getLabel(1, 255));
        confirmChoice = 0;
        currentState = 3;
    }

    // Thumb shopWidgets[82] slides between shopWidgets[81] and shopWidgets[83] with the selected row.
    private void updateScrollBar(int slot, int row) {
        Block top = shopWidgets[81];
        Block thumb = shopWidgets[82];
        Block bottom = shopWidgets[83];
        if (top == null || thumb == null || bottom == null) {
            return;
        }
        int y = top.getY();
        if (listLength[animDelay] > 1) {
            // Integer division comes first: with a 300-unit bar and 18 rows, each row moves the
            // thumb 300 / 17 = 17 units, so row 17 sits at 289.
            y += (bottom.getY() - top.getY()) / (listLength[animDelay] - 1) * row;
        }
        thumb.setPosition(thumb.getX(), y);
    }

    // Input of a shop list page (animDelay = tab): up/down move the cursor slot (0 to 3) and the
    // selected row, a tap on a row (marker shopWidgets[19+slot]) selects it, a second tap or OK opens
    // the buy dialog of layer 25 in state 1. Back returns to the tab bar; a tap on a tab
    // (shopWidgets[7+i]) goes there and opens that tab, a tap on the back button shopWidgets[1]
    // leaves the shop through the tab bar (leaveShopTapped). A page with one row draws it in slot 1.
    private void handleListInput(int tab) {
        int count = listLength[tab];
        if (count == 1) {
            cursorSlots[tab] = 1;
            selectedRows[tab] = 0;
        }
        // Up to four rows are visible; shorter lists use as many slots as rows.
        int slots = count < 4 ? count : 4;
        int step = 0;
        boolean open = Codec.isKeyPressed(16) || Codec.isKeyPressed(128);
        if (Codec.isKeyPressed(1)) {
            step = -1;
        } else if (Codec.isKeyPressed(2)) {
            step = 1;
        }
        for (int slot = 0; slot < 4; slot++) {
            Block marker = shopWidgets[slot + 19];
            // A single-row page accepts a tap only on slot 1, where the row is drawn.
            if (marker != null && marker.confirmed() && (count > 1 ? slot < slots : slot == 1)) {
                if (slot == cursorSlots[tab]) {
                    open = true;
                } else {
                    step = slot - cursorSlots[tab];
                }
            }
        }
        if (step != 0 && count > 1) {
            Codec.instance.playSound(25);
            // Adding count keeps the result positive: a step of -3 from row 1 of a 5-row list
            // gives 3.
            selectedRows[tab] = (selectedRows[tab] + step + count) % count;
            // The cursor slot is clamped, so the list scrolls when the cursor would leave the
            // visible slots.
            cursorSlots[tab] += step;
            if (cursorSlots[tab] < 0) {
                cursorSlots[tab] = 0;
            } else if (cursorSlots[tab] >= slots) {
                cursorSlots[tab] = slots - 1;
            }
            dirty = true;
        }
        if (open) {
            Codec.instance.playSound(26);
            int row = selectedRows[tab];
            if (tab == 0 && gunTable[row][5] >= 8) {
                // An owned gun asks to be equipped or put away (message 281).
                equipPrompt = true;
            }
            if (tab == 1) {
                // The quantity dialog may sell as many as the wallet pays for.
                affordableCount = (itemTable[row][10] == 7 ? Battle.gems : Battle.money) / itemTable[row][5];
            }
            extraQuantity = 0;
            quantityStep = 0;
            previousMenuState = currentState;
            currentState = 1;
            fillBuyDialog(tab);
            enterLayer(25);
            return;
        }
        // Tab taps are consumed by updateSelection on the tab bar page.
        for (int i = 0; i < tabCount; i++) {
            if (shopWidgets[i + 7] != null && shopWidgets[i + 7].confirmed()) {
                animDelay = i;
                openTabRequested = true;
            }
        }
        if (shopWidgets[1] != null && shopWidgets[1].confirmed()) {
            leaveShopTapped = true;
        }
        // Back, a tab tap or the leave tap returns to the tab bar page (shopPage 0).
        if (Codec.isKeyPressed(256) || openTabRequested || leaveShopTapped) {
            Codec.instance.playSound(24);
            shopPage = 0;
            dirty = true;
        }
    }

    // Quick play after a reset: the level select of layer 10 opened on level 1, as the main
    // menu's quick play does.
    private void startQuickPlay() {
        hideLayer(2);
        // Level 1 is selected, and the restart level copies it.
        currentLevel = 1;
        restartLevel = currentLevel;
        showLevelLayer(startLevelCineId, 10);
    }

    // Cine op 253: the credits of layer 38, set up again by updateCredits.
    public final void showCredits() {
        // The credits are laid out again on their next update.
        creditsNeedSetup = true;
        enterLayer(38);
    }

    // Cine op 79: the game keeps one save, written at once.
    public final void saveProgress() {
        Codec.instance.saveProgress();
    }

    // Cine op 83: the HUD counters of layer 7.
    public final void showStatus() {
        enterLayer(7);
    }

    // Cine ops 84/85: the HUD of layer 3 stays drawn but takes no taps (no tick, no handler).
    public final void lockInput() {
        setActive(3, false);
    }

    public final void unlockInput() {
        setActive(3, true);
    }

    // Cine screen effects (fade, flash, shake, tint, clear) belong to the engine's scene, which is
    // not rebuilt; the picture stays as it is.
    public final void fadeIn() {
    }

    public final void fadeOut() {
    }

    public final void flashScreen() {
    }

    public final void shakeScreen() {
    }

    public final void stopShake() {
    }

    public final void setTint(int color, int amount) {
    }

    public final void clearScreen() {
    }

    private void showLevelLayer(int id, int slot) {
        Movable cine;
        // A negative slot looks the cine up by id alone. Otherwise the layer's screen action runs
        // first and the cine is looked up by id and layer. A missing cine is ignored.
        if (slot < 0) {
            cine = findScript(id, 999);
        } else {
            handleScreenAction(slot);
            cine = findByKindAndFlag(id, slot, 999);
        }
        if (cine != null) {
            cine.activate();
        }
    }

    private void hideLayer(int id) {
        // Clears both the active and the dirty flag of the layer.
        setActive(id, false);
        setDirty(id, false);
        setActive(id, false);
        setDirty(id, false);
    }

    private void enterLayer(int id) {
        // While a reward popup has set shopOrigin, layer 36 is replaced by layer 24, except
        // when coming from layers 2 or 12. Entering 24 then sets openTabRequested.
        if (id == 36 && shopOrigin != -1 && currentLayer != 2 && currentLayer != 12) {
            id = 24;
        }
        // The screen action also sets the layer active, and drawActiveLayer marks it dirty.
        handleScreenAction(id);
        drawActiveLayer(id);
        System.out.println("-----active layer----");
        if (id == 40) {
            // Entering layer 40 rebuilds the gun selector from the player's gun list. For example,
            // type 2 level 1 gets animation 2 * 6 + 2 + 3 = 17.
            gunIcons = new Block[6];
            gunSlots = new Block[6];
            gunAnimations = new int[6];
            gunPreview = (Block) getEntity(479);
            gunCursor = (Block) getEntity(496);
            int index = 0;
            for (int i = 0; i < 6; i++) {
                gunIcons[i] = (Block) getEntity(i + 490);
                gunIcons[i].setVisible(false);
                gunSlots[i] = (Block) getEntity(i + 480);
                gunSlots[i].setVisible(false);
                if (i < Battle.gunCount) {
                    index = TileMap.player.gunList[(i << 1) + 0];
                    int level = TileMap.player.gunList[(i << 1) + 1];
                    System.out.println("GUN " + index + " level " + level + "\t" + (index * 3 + (level << 1) + 3));
                    gunIcons[i].setVisible(true);
                    gunSlots[i].setVisible(true);
                    gunAnimations[i] = index * 6 + (level << 1) + 3;
                }
            }
            gunSlotX = gunSlots[0].getX();
            gunSlotSpacing = gunSlots[1].getX() - gunSlotX;
            // remember which slot holds the currently equipped gun
            for (index = 0; index < Battle.gunCount; index++) {
                if (TileMap.player.gunList[(index << 1) + 0] == TileMap.player.attackParams[0] && TileMap.player.gunList[(index << 1) + 1] == TileMap.player.attackParams[1]) {
                    TileMap.player.attackParams[12] = index;
                }
            }
            selectedGunSlot = TileMap.player.attackParams[12];
            gunCursor.setPosition(gunSlotX + gunSlotSpacing * selectedGunSlot, gunCursor.getY());
            gunPreview.setAnimation(gunAnimations[selectedGunSlot], false, Codec.frameStep);
            gunIcons[selectedGunSlot].setAnimation(gunAnimations[selectedGunSlot], false, Codec.frameStep);
            layoutCursors();
            gunSelectorBuilt = true;
            return;
        }
        if (id == 24) {
            openTabRequested = true;
        }
    }

    public final void handleCommand(int action) {
        // Commands: 501 load layer 0, 504 unload, 506/507 suspend and restore, 508 hide the HUD,
        // 509 close the text box, 510 in-game menu, 511 console, 512/513 pause and resume, 610/611
        // sound on and off.
        switch (action) {
            case 501:
                setNeedsTick(true);
                setNeedsRefresh(true);
                Codec.instance.setPage(0);
                // The command block is parsed before the background block runs. Any cine
                // queued in pendingCineId is shown only after both.
                parseCommandBlock(commandBytes, 0, 0);
                loadScripts(scriptData, 0, 0);
                flushPendingCine();
                setActive(0, true);
                setDirty(0, true);
                return;
            case 503:
                return;
            case 504:
                // Dropping both byte tables means setRecordBlock and setScriptBlock rebuild them as empty
                // 41-slot arrays on the next load.
                Codec.instance.unload();
                commandBytes = null;
                scriptData = null;
                gunSelectorBuilt = false;
                return;
            case 506: {
                // suspendedLayers records which layers this case hid, so that case 507 can restore the
                // same set.
                Codec.instance.flushEffects();
                boolean layer4Shown = isActive(4);
                boolean layer17Shown = isActive(17);
                boolean layer19Shown = isActive(19);
                boolean layer18Shown = isActive(18);
                boolean layer16Shown = isActive(16);
                boolean layer21Shown = isActive(21);
                // While layer 17 (the reward popup) shows, nothing is suspended.
                if (!layer17Shown) {
                    if (layer19Shown) {
                        hideLayer(19);
                        suspendedLayers = 2;
                        // Leaves the switch with suspendedLayers 2. Case 507 then brings back layers 19
                        // and 21.
                        break;
                    }
                    if (!layer18Shown && (layer4Shown || layer16Shown || layer21Shown)) {
                        hideLayer(4);
                        hideLayer(21);
                        suspendedLayers = 0;
                        Codec.instance.setSelection(-1);
                        Codec.instance.suspend();
                        Codec.instance.getLogic().closeItemPanel();
                        if (minimapOpen) {
                            ((ScriptPlayer) findScript(togglePanelId, 999)).stopRunning();
                            ((Block) getEntity(434)).setEnabled(false);
                            ((Block) getEntity(432)).setEnabled(false);
                        }
                    }
                }
                return;
            }
            case 507:
                // After a 507 the value is -1, so a 507 with no suspension in between does
                // nothing.
                switch (suspendedLayers) {
                    case 0:
                        enterLayer(4);
                        enterLayer(21);
                        Codec.instance.resume();
                        Codec.instance.getLogic().openItemPanel();
                        // Resumes the game, then runs the screen actions of the HUD layers, which
                        // also sets each of them active.
                        handleCommand(513);
                        handleScreenAction(4);
                        handleScreenAction(11);
                        handleScreenAction(16);
                        handleScreenAction(9);
                        handleScreenAction(7);
                        handleScreenAction(14);
                        handleScreenAction(3);
                        if (minimapOpen) {
                            ((ScriptPlayer) findScript(togglePanelId, 999)).startRunning();
                            ((Block) getEntity(434)).setEnabled(true);
                            ((Block) getEntity(432)).setEnabled(true);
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
                        Codec.instance.resume();
                        break;
                    default:
                        break;
                }
                suspendedLayers = -1;
                return;
            case 508:
                // The logic state is reset, the markers stop, and every game layer is hidden.
                Codec.instance.getLogic().resetState();
                markersShown = false;
                Codec.instance.flushInput();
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
                Codec.instance.getLogic().closeTextBox();
                shopOrigin = -1;
                return;
            case 510:
                Codec.instance.getLogic().openInGameMenu();
                return;
            case 511: {
                Movable console;
                if ((console = getEntity(92)) != null) {
                    // Switches the console flag and shows its state on node 92 when that node
                    // exists.
                    Codec.consoleOn = !Codec.consoleOn;
                    String text = "console:" + (Codec.consoleOn ? "on" : "off");
                    ((Block) console).setText(text);
                }
                return;
            }
            case 512:
                Codec.instance.pauseGame();
                return;
            case 513:
                Codec.instance.resumeGame();
                break;
            case 610:
                Codec.instance.stopSounds();
                Codec.instance.stopMusic();
                // Command 610 turns sound and music on, starts track 0 and saves; 611 turns both
                // off and saves.
                Codec.instance.setSoundEnabled(true);
                Codec.instance.setMusicEnabled(true);
                Codec.instance.playMusic(0, false, true);
                Codec.instance.saveSettings();
                return;
            case 611:
                Codec.instance.stopSounds();
                Codec.instance.stopMusic();
                Codec.instance.setSoundEnabled(false);
                Codec.instance.setMusicEnabled(false);
                Codec.instance.saveSettings();
                return;
            default:
                break;
        }
    }

    public final void resetState() {
        // Clears the popup, result, bonus and level select state so a new game starts clean.
        hideList(7, false);
        popupLayer = -1;
        resultStep = -1;
        bonusStep = -1;
        // Integer.MAX_VALUE means no marker position has been captured yet. showDialog records the
        // first one it sees.
        markerMinX = Integer.MAX_VALUE;
        bestScore = 0;
        animPhase = -1;
        textBoxShown = false;
        shopPage = 0;
        animDelay = 0;
        previousTab = 0;
        // Only the first tabCount (4) entries are cleared, so selectedRows needs at least that many.
        for (int idx = 0; idx < tabCount; idx++) {
            selectedRows[idx] = 0;
        }
        levelSubState = 0;
        column = 0;
        lastColumn = 0;
        cursorPos = 0;
    }

    private void flushPendingCine() {
        // Starts the queued cine by id alone, once.
        if (pendingCineId >= 0) {
            showLevelLayer(pendingCineId, -1);
            pendingCineId = -1;
        }
    }

    public final void refreshAllLayers() {
        // Restarts every script sprite (type 999) on all 41 layers; onScriptFinished calls this.
        int layer = 0;
        while (true) {
            if (layer >= 41) {
                return;
            }
            // walk the sprites linked into this layer
            for (Sprite sprite = getHead(layer); sprite != null; sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[layer] << 1) + 1]) {
                if (sprite.flags == 999) {
                    ((ScriptPlayer) sprite).startRunning();
                }
            }
            layer++;
        }
    }

    public final String getLabel(int group, int index) {
        // Returns null for a negative group or index, a missing group, or an index past the end.
        if (group < 0 || index < 0) {
            return null;
        }
        if (labels[group] == null || index >= labels[group].length) {
            return null;
        }
        return labels[group][index];
    }

    public final void setRecordBlock(byte[] data, int index) {
        // Allocates the 41-slot table on first use.
        if (commandBytes == null) {
            commandBytes = new byte[41][];
        }
        commandBytes[index] = data;
    }

    public final void setScriptBlock(byte[] data, int index) {
        if (scriptData == null) {
            scriptData = new byte[41][];
        }
        scriptData[index] = data;
    }

    // kind 0 opens the result panel on layer 9, kind 1 the reward panel on layer 17;
    // label codes are (group + 1) * 1000 + index
    public final void showDialog(int kind, int titleCode, int messageCode, int actionArg) {
        // popupLayer -1 means no popup is open. Any open popup is closed first, so its layer is
        // hidden and its rewards are handled.
        if (popupLayer != -1) {
            resultStep = -1;
            closeDialog();
        }
        // popupCloseCineId is passed on to the screen as command 601 when this popup closes; it is set
        // after an open popup has closed with its own.
        popupCloseCineId = actionArg;
        // A non-negative bonusStep means the bonus panel on layer 14 is still up, so the panels
        // are reset first.
        if (bonusStep != -1) {
            bonusStep = -1;
            closeBonusPanel();
        }
        if (kind == 0) {
            popupLayer = 9;
            // Kind 0 starts the sequence at step 8, the shrink-and-fade path of updateSequence.
            resultStep = 8;
            Movable mission = TileMap.player.getSelected();
            // Rewards are computed here, and the kind 1 popup shows whatever the latest kind 0
            // call stored. Gold and progress are only credited in closeDialog.
            mission.computeRewards();
            rewardProgress = mission.getProgressReward();
            rewardGold = mission.getGoldReward();

            String title = null;
            String message = null;
            // For example, code 2105 reads group 1, entry 105.
            if (titleCode > 0) {
                title = getLabel(titleCode / 1000 - 1, titleCode % 1000);
            }
            if (messageCode > 0) {
                int group = messageCode / 1000 - 1;
                int id;
                lastChoice = id = messageCode % 1000;
                message = getLabel(group, id);
            }
            for (Sprite sprite = getHead(9); sprite != null; sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[9] << 1) + 1]) {
                int info = -1;
                short type;
                if ((type = sprite.flags) == 300 || type == 301 || type == 302) {
                    info = ((Block) sprite).getTag();
                }
                // Only text blocks (type 302) take the title (tag 11) and the message (tag 12).
                if (type == 302) {
                    if (info == 11 && title != null) {
                        ((Block) sprite).setText(title);
                    }
                    if (info == 12 && message != null) {
                        ((Block) sprite).setText(message);
                    }
                }
                switch (info) {
                    case 12:
                        popupItems[2] = (Block) sprite;
                        textStopX = ((Block) sprite).getNumber();
                        break;
                    case 50:
                        popupItems[0] = (Block) sprite;
                        break;
                    case 52:
                        popupItems[1] = (Block) sprite;
                        break;
                    case 90:
                        popupItems[3] = (Block) sprite;
                        if (markerMinX == Integer.MAX_VALUE) {
                            markerMinX = popupItems[3].getX();
                        }
                        break;
                    case 91:
                        popupItems[4] = (Block) sprite;
                        break;
                    default:
                        break;
                }
            }
            showLevelLayer(resultCineId, 9);
            showMarkers();
            return;
        }
        if (kind == 1) {
            // The reward popup pauses the game, hides the HUD and fills the gold and progress
            // labels from the last result.
            Codec.instance.beginPopup();
            // The game stays paused and layer 4 stays hidden until closeDialog calls endPopup and
            // resumeGame.
            Codec.instance.pauseGame();
            hideLayer(4);
            handleScreenAction(17);
            popupLayer = 17;
            resultStep = -1;

            for (Sprite sprite = getHead(17); sprite != null; sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[17] << 1) + 1]) {
                int info = -1;
                short type;
                if ((type = sprite.flags) == 300 || type == 301 || type == 302) {
                    info = ((Block) sprite).getTag();
                }
                switch (info) {
                    case 95:
                        popupItems[7] = (Block) sprite;
                        ((Block) sprite).setText("+" + rewardGold);
                        break;
                    case 96:
                        popupItems[8] = (Block) sprite;
                        ((Block) sprite).setText("+" + rewardProgress);
                        break;
                    case 217:
                        ((Block) sprite).setState(1, 2);
                        ((Block) sprite).setAnimation(174, true, Codec.frameStep);
                        break;
                    case 218:
                        ((Block) sprite).setState(1, 0);
                        ((Block) sprite).setAnimation(0, true, Codec.frameStep);
                        break;
                    default:
                        break;
                }
            }
            showLevelLayer(rewardCineId, 17);
            // shopOrigin stays 4 while this popup is open, which makes enterLayer send layer
            // 36 to 24.
            shopOrigin = 4;
            hideLayer(21);
            Codec.instance.playMusic(7, false, true);
        }
    }

    public final void closeDialog() {
        if (popupLayer != -1) {
            // Only an open popup's layer is hidden; the result popup then shows markers again.
            hideLayer(popupLayer);
        }
        if (popupLayer == 9) {
            markersShown = true;
            enterLayer(3);
        } else if (popupLayer == 17) {
            bestScore = Codec.lastScore;
            // The bonus panel on layer 14 appears only when the session holds bonuses. bonusStep
            // 0 makes the next showDialog reset it.
            if (TileMap.instance.getBonusCount() > 0) {
                for (Sprite sprite = getHead(14); sprite != null; sprite = sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[14] << 1) + 1]) {
                    int info = -1;
                    short type;
                    if ((type = sprite.flags) == 300 || type == 301 || type == 302) {
                        info = ((Block) sprite).getTag();
                    }
                    switch (info) {
                        case 12:
                            bonusItems[1] = (Block) sprite;
                            bonusItems[1].setMode(1);
                            break;
                        case 52:
                            bonusItems[0] = (Block) sprite;
                            bonusItems[0].setVisible(false);
                            break;
                        default:
                            break;
                    }
                }
                showMarkers();
                showLevelLayer(bonusCineId, 14);
                bonusStep = 0;
                showMarkers();
            }
            Battle mode = TileMap.player;
            // Gold goes to Battle's points and progress to the player.
            Battle.addPoints(rewardGold);
            mode.addProgress(rewardProgress, true);

            Codec.instance.endPopup();
            Codec.instance.resumeGame();
            enterLayer(4);
            shopOrigin = -1;
        }
        popupLayer = -1;
        // Command 601 (the level cine the popup's dialog record names) is sent on every call,
        // even when no popup was open, to the level's screen, whose commands start level cines.
        TileMap.instance.getScreen().handleCommand(601, popupCloseCineId);
    }

    // Advances the animated sequence by one frame; resultStep holds the current step.
    public final void updateSequence() {
        if (popupLayer == 17) {
            return;
        }
        // Nothing moves until the panel for resultCineId on layer 9 is ready, so timers do not run down
        // before then.
        if (!this.isPanelReady(resultCineId, 9)) {
            return;
        }
        // Widths and positions here are in units shifted left by 10.
        int width = Codec.instance.getScreenWidth();
        // resultStep runs 0, 1, 2, 3, 4. Multi-line text then goes through 5 and 6; single-line
        // text goes straight to 7. It ends at -1. Steps 8 and 9 are a separate shrink-and-fade
        // path. Any other value, including -1, does nothing. The timer values are in the same
        // units as Codec.frameDelta.
        switch (resultStep) {
        case 0:
            int pos;
            if ((pos = popupItems[0].getX()) < 0) {
                int newPos;
                // popupItems[0] slides in from the left and is clamped so it never passes 0. The 166
                // pause starts only when it lands there.
                if ((newPos = pos + Codec.math.scaleByFrame(popupSlideInSpeed)) > 0) {
                    newPos = 0;
                    sequenceTimer = 166;
                }
                popupItems[0].setPosition(newPos, popupItems[0].getY());
                return;
            }
            // The pause runs down by frameDelta. Below zero, the badge appears at scale 200
            // (double size) for case 1.
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                resultStep = 1;
                scalePhase = 0;
                scaleBounces = 0;
                popupScale = 200;
                popupItems[4].setVisible(true);
                return;
            }
            break;

        case 1:
            if (scalePhase == 0) {
                // popupScale drops from 200 to 100 in steps of 20 (five frames). It then bounces
                // 100, 130, 100, 130, 100 in steps of 10. scaleBounces counts each turn, and the bounce
                // ends on the fourth turn, back at 100.
                if ((popupScale -= 20) <= 100) {
                    popupScale = 100;
                    scalePhase++;
                }
            } else if (scalePhase == 1) {
                if (scaleBounces % 2 == 0) {
                    if ((popupScale += 10) >= 130) {
                        popupScale = 130;
                        scaleBounces++;
                    }
                } else if ((popupScale -= 10) <= 100) {
                    popupScale = 100;
                    scaleBounces++;
                }
                if (scaleBounces >= 3 && popupScale == 100) {
                    scalePhase++;
                }
            } else {
                resultStep = 2;
            }
            // popupScale is shifted by 10 bits like the positions here, so 100 becomes 102400.
            popupItems[4].setScale(popupScale << 10);
            return;

        case 2:
            int rightX;
            // popupItems[1] slides in from the right to 0, while popupItems[3] moves left by the same
            // step and never goes below markerMinX.
            if ((rightX = popupItems[1].getX()) > 0) {
                int newPos;
                if ((newPos = rightX - Codec.math.scaleByFrame(popupSlideInSpeed)) < 0) {
                    newPos = 0;
                    sequenceTimer = 0;
                }
                popupItems[1].setPosition(newPos, popupItems[1].getY());
                int markerX;
                if ((markerX = popupItems[3].getX() - Codec.math.scaleByFrame(popupSlideInSpeed)) < markerMinX) {
                    markerX = markerMinX;
                }
                popupItems[3].setPosition(markerX, popupItems[3].getY());
                return;
            }
            // Once the right panel is in, the message is placed off to the right to slide in.
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                resultStep = 3;
                textY = popupItems[2].getY();
                int margin;
                // popupItems[2] starts one centring margin short of the right edge, so case 3 can
                // slide it left. With width 245760 (240 << 10) and a text 100 wide, the margin is
                // (245760 - 102400) / 2 = 71680 and the start X is 174080. Text wider than the
                // screen gives no positive margin, so it keeps its current X.
                if ((margin = (width - (Codec.gfx.textWidth(popupItems[2].font, popupItems[2].text, 0) << 10)) / 2) > 0) {
                    popupItems[2].setPosition(width - margin, textY);
                }
                return;
            }
            break;

        case 3:
            int textX;
            if ((textX = popupItems[2].getX()) > textStopX) {
                int newTextX;
                if ((newTextX = textX - Codec.math.scaleByFrame(popupSlideInSpeed)) < textStopX) {
                    newTextX = textStopX;
                    if ((textLineCount = Codec.gfx.lineCount(popupItems[2].font, popupItems[2].text)) > 1) {
                        // textLineHeight is the height of the first line, in the same shifted units.
                        // textTop and textBottom are the top and bottom of the text block and act
                        // as the scroll bounds.
                        textLineHeight = Codec.gfx.lineHeight(popupItems[2].font, popupItems[2].getFirstLine()) << 10;
                        textBottom = (textTop = popupItems[2].getOriginY()) + popupItems[2].getHeight();
                        textWrapCount = 0;
                        sequenceTimer = 500;
                    } else {
                        sequenceTimer = 2000;
                    }
                    resultStep = 4;
                }
                popupItems[2].setPosition(newTextX, textY);
                return;
            }
            break;

        case 4:
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                if (textLineCount > 1) {
                    resultStep = 5;
                    return;
                }
                sequenceTimer = 0;
                resultStep = 7;
                return;
            }
            break;

        case 5:
            int newTextY;
            // The text scrolls upward. Once it is a full line above its origin it wraps to textBottom,
            // and textWrapCount records the wrap.
            if ((newTextY = popupItems[2].getY() - Codec.math.scaleByFrame(popupScrollSpeed)) < textTop - textLineHeight) {
                newTextY = textBottom;
                textWrapCount++;
            }
            // The stop point applies only before the first wrap. With textLineHeight 12288 and three
            // lines, step is 4096 and the text halts at textTop - 8192. After a wrap this case
            // keeps scrolling and never moves to step 6 by itself.
            if (textWrapCount == 0) {
                int step = textLineHeight / textLineCount;
                int baseOffset = (textLineCount - 1) * step;
                if (newTextY < textTop - baseOffset) {
                    newTextY = textTop - baseOffset;
                    resultStep = 6;
                    sequenceTimer = 500;
                }
            }
            popupItems[2].setPosition(popupItems[2].getX(), newTextY);
            return;

        case 6:
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                resultStep = 7;
            }
            return;

        case 7:
            int leftX;
            int badgeX;
            leftX = popupItems[0].getX();
            badgeX = popupItems[4].getX();
            popupItems[2].getX();
            // 51200 is 50 << 10, so popupItems[0] leaves until it is 50 units beyond half a screen to
            // the left. popupItems[4] moves with it, unclamped.
            if (leftX > -(width / 2 + 51200)) {
                int newLeftX = leftX - Codec.math.scaleByFrame(popupSlideOutSpeed);
                int newBadgeX = badgeX - Codec.math.scaleByFrame(popupSlideOutSpeed);
                if (newLeftX < -(width / 2 + 51200)) {
                    newLeftX = -(width / 2 + 51200);
                }
                popupItems[0].setPosition(newLeftX, popupItems[0].getY());
                popupItems[4].setPosition(newBadgeX, popupItems[4].getY());
            }
            int exitX;
            // Only popupItems[1] reaching the right edge ends the exit; popupItems[0] and popupItems[3] are
            // not waited for. popupItems[2] follows popupItems[1]'s X.
            if ((exitX = popupItems[1].getX()) < width) {
                int newExitX;
                if ((newExitX = exitX + Codec.math.scaleByFrame(popupSlideOutSpeed)) > width) {
                    newExitX = width;
                }
                popupItems[1].setPosition(newExitX, popupItems[1].getY());
                popupItems[2].setPosition(newExitX, popupItems[2].getY());
                int newMarkerX = popupItems[3].getX() + Codec.math.scaleByFrame(popupSlideInSpeed);
                popupItems[3].setPosition(newMarkerX, popupItems[3].getY());
                return;
            }
            // Every step leading here leaves sequenceTimer at 0, so closeDialog() follows on the first
            // frame after popupItems[1] arrives.
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                resultStep = -1;
                this.closeDialog();
            }
            break;

        case 8:
            // Codec.gunListY is used as the Y and Codec.gunListScale as the starting scale, each shifted
            // by 10.
            popupItems[2].setPosition(0, Codec.gunListY << 10);
            popupItems[2].setScale(Codec.gunListScale << 10);
            sequenceTimer = 4000;
            resultStep = 9;
            Movable selected;
            if ((selected = TileMap.player.getSelected()) != null) {
                selected.reset();
            }
            return;

        case 9:
            int scale;
            // The scale shrinks by 20480 (20 << 10) per frame down to the screen height. Alpha
            // follows as (scale - height) / 5, so 100 units above the floor gives 20 and the floor
            // gives 0.
            if ((scale = popupItems[2].getScale() - 20480) <= Codec.screenHeight << 10) {
                scale = Codec.screenHeight << 10;
            }
            popupItems[2].setScale(scale);
            popupItems[2].setAlpha(((scale + 512 >> 10) - Codec.screenHeight) / 5);
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                sequenceTimer = 0;
                resultStep = -1;
                this.closeDialog();
                return;
            }
            break;

        default:
            break;
        }
    }

    public final void updateCombo(int value) {
        // The combo value goes to nodes 7 and 467.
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

    public final void setLocation(int x, int y) {
        // Node 6 moves its cursor to x, y.
        getEntity(6).moveCursor(x, y);
    }

    /**
     * Opens the two-line text box with the labels for labelId1 and labelId2. It resets the
     * selector at entity 15 to frame (x, y), index 0, unselected. Any panel recorded in bonusStep
     * is closed first, and textBoxShown stays true until closeTextBox.
     */
    public final void showTextBox(int labelId1, int labelId2, int x, int y) {
        String titleText = labelForId(labelId1);
        String lineText = labelForId(labelId2);
        if (bonusStep != -1) {
            bonusStep = -1;
            this.closeBonusPanel();
        }
        textBoxShown = true;
        Block panel = (Block) getEntity(542);
        panel.setActive(true);
        panel.setVisible(true);
        Block title = (Block) getEntity(14);
        title.setActive(true);
        title.setVisible(true);
        title.setText(titleText);
        Block overlay = (Block) getEntity(464);
        overlay.setVisible(true);
        overlay.setActive(true);
        Block line = (Block) getEntity(13);
        line.setVisible(true);
        ((Block) getEntity(448)).setVisible(true);
        line.setText(lineText);
        Block portrait = (Block) getEntity(15);
        portrait.setVisible(true);
        portrait.setFrame(x, y);
        portrait.setIndex(0);
        portrait.setSelected(false);
    }

    /**
     * Closes the current node before hiding the dialog sprites that showTextBox showed.
     */
    public final void closeTextBox() {
        textBoxShown = false;
        // A running cutscene is stopped before the box is hidden.
        if (this.cutscene != null) {
            this.cutscene.stopRunning();
        }
        this.hideTextBox();
    }

    private void hideTextBox() {
        Block panel = (Block) getEntity(542);
        panel.setVisible(false);
        panel.setActive(false);
        Block title = (Block) getEntity(14);
        title.setVisible(false);
        title.setActive(false);
        ((Block) getEntity(13)).setVisible(false);
        ((Block) getEntity(448)).setVisible(false);
        ((Block) getEntity(15)).setVisible(false);
        Block overlay = (Block) getEntity(464);
        overlay.setVisible(false);
        overlay.setActive(false);
    }

    public final void showGameOver() {
        // Pauses the sound, hides the HUD layers and fills layer 18: tag 16 gets label 158 with a
        // mission and 159 without, and tag 217 gets image 172 or 173.
        Codec.instance.pauseMusic();
        Codec.instance.pauseEffects();
        hideLayer(4);
        hideLayer(7);
        hideLayer(3);
        hideLayer(14);
        Movable selected = TileMap.player.getSelected();
        // Walk the sprites linked into layer 18
        for (Sprite sprite = getHead(18); sprite != null; sprite = ((sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[18] << 1) + 1])) {
            int kind = -1;
            short type;
            if ((type = sprite.flags) == 300 || type == 301 || type == 302) {
                kind = ((Block) sprite).getKind();
            }
            switch (kind) {
            default:
                continue;
            case 16:
                String text = this.getLabel(1, (selected != null) ? 158 : 159);
                ((Block) sprite).setText(text);
                continue;
            case 217:
                ((Block) sprite).setFrame(1, 2);
                if (selected != null) {
                    ((Block) sprite).setImage(172, true, Codec.frameStep);
                    continue;
                }
                ((Block) sprite).setImage(173, false, Codec.frameStep);
                continue;
            case 218:
                ((Block) sprite).setFrame(1, 0);
                ((Block) sprite).setImage(0, true, Codec.frameStep);
                continue;
            }
        }
        // While inPrologue, layer 18 is shown with prologueGameOverCineId instead of gameOverCineId.
        this.showLevelLayer(inPrologue ? prologueGameOverCineId : gameOverCineId, 18);
        // shopOrigin 3 makes leaving the shop return to layer 18.
        shopOrigin = 3;
        this.hideLayer(21);
        Codec.instance.playMusic(6, false, true);
    }

    public final void showLevelEnd() {
        this.closeBonusPanel();
        this.hideMarkers();
        // With minimapOpen set, no results screen is built and the music is not paused; only resultsPending
        // is set.
        if (this.minimapOpen) {
            this.resultsPending = true;
            return;
        }
        Codec.instance.pauseMusic();
        Codec.instance.pauseEffects();
        this.hideLayer(4);
        // Walks layer 19, hiding every non-script sprite and collecting the result rows into
        // menuItems for updatePhase.
        Sprite sprite = this.getHead(19);
        while (sprite != null) {
            if (sprite.flags == 999) {
                // Each sprite keeps a pair of links per layer slot, and the odd entry is the next
                // sprite. Sprites without links use nextLink instead.
                sprite = ((sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[19] << 1) + 1]);
            } else {
                sprite.setVisibleFlag(false);
                if (sprite.flags == 302) {
                    String text = null;
                    switch (((Block) sprite).getKind()) {
                    case 37:
                        if (inPrologue) {
                            text = this.getLabel(1, 105);
                        } else {
                            text = this.getLabel(1, 104);
                        }
                        this.menuItems[4] = (Block) sprite;
                        break;

                    case 39:
                        text = formatNumber(Battle.score);
                        this.menuItems[6] = (Block) sprite;
                        break;

                    case 40:
                        text = formatNumber(Battle.kills);
                        this.menuItems[8] = (Block) sprite;
                        break;

                    case 41:
                        text = formatNumber(Battle.damageTaken);
                        this.menuItems[10] = (Block) sprite;
                        break;

                    case 42:
                        text = formatNumber(Battle.bestCombo);
                        this.menuItems[12] = (Block) sprite;
                        break;

                    case 43:
                        // Play time as [hh:]mm:ss
                        int seconds;
                        // Elapsed ticks are milliseconds: 3,725,000 gives "01:02:05".
                        int minutes = (seconds = TileMap.instance.getElapsedTicks() / 1000) / 60;
                        int secs = seconds % 60;
                        int hours = minutes / 60;
                        int minRem = minutes % 60;
                        String hoursPart = "";
                        if (hours > 0) {
                            hoursPart = new StringBuffer().append(hoursPart).append((hours < 10) ? "0" : "").append(hours).append(":").toString();
                        }
                        String minutesPart = new StringBuffer().append(hoursPart).append((minRem < 10) ? "0" : "").append(minRem).toString();
                        text = new StringBuffer().append(minutesPart).append(":").append((secs < 10) ? "0" : "").append(secs).toString();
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
                    switch (((Block) sprite).getResourceId() % 1000) {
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
                } else if (sprite.flags == 202) {
                    sprite.setVisibleFlag(true);
                    this.menuItems[2] = (Block) sprite;
                    this.menuItems[2].startFade(-872415232, 1, 30);
                } else if (sprite.flags == 300) {
                    switch (((Block) sprite).getKind()) {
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
                sprite = ((sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[19] << 1) + 1]);
            }
        }
        this.enterLayer(19);
        this.menuItems[0].setVisible(true);
        this.menuItems[3].setVisible(true);
        this.menuItems[4].setVisible(true);
        this.menuItems[1].setVisible(true);
        animPhase = 0;
        this.hasChoice = false;
        // In the prologue the next level is 1 and the choice screen follows.
        if (inPrologue) {
            debugMode = true;
            this.currentLevel = 1;
            this.hasChoice = true;
        } else {
            int levelIndex = this.getNextLevelIndex();
            int nextIndex = this.getNextLevelIndex();
            boolean ok = false;
            // getNextLevelIndex is called twice, and both calls return the same value because only
            // lastLevelPlayed changes. When currentLevel is 0, or the index falls outside the 15-cell
            // grid, no cell is granted.
            if (nextIndex < 15 && this.currentLevel != 0) {
                int row = nextIndex / 3;
                int col = nextIndex % 3;
                ok = Application.lockedStages[row][col];
            }
            if (ok) {
                this.column = levelIndex / 3;
                this.cursorPos = levelIndex % 3;
                this.levelSubState = 1;
                this.levelSelectDirty = true;
                Application.lockedLevels[this.column] = false;
                Application.lockedStages[this.column][this.cursorPos] = false;
                this.newStageItems[0].setImage(1 + this.column, true, Codec.frameStep);
                this.newStageItems[1].setText(this.getLabel(1, 155 + this.cursorPos));
                this.newStageItems[2].setText(this.getLabel(1, 150 + this.column));
                this.hasChoice = true;
            }
            // The next stage to play is the granted or following cell + 1.
            this.currentLevel = levelIndex + 1;
            // The save's place to go on from (Continue starts continueLevel + 1), which the main menu
            // now offers.
            continueLevel = levelIndex;
            continueOffered = true;
        }
        Codec.instance.playMusic(10, false, true);
        Codec.instance.flushInput();
    }

    public final void updatePhase() {
        if (!this.isPanelReady(rewardCineId, 17)) {
            return;
        }
        switch (animPhase) {
        case 0:
            if (this.menuItems[2].isFadeDone()) {
                ++animPhase;
            }
            break;

        case 1:
            // sequenceTimer is shared with updateSequence and is not reset by showLevelEnd, so
            // this first wait lasts whatever it still holds.
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                ++animPhase;
                sequenceTimer = 500;
                this.menuItems[5].setVisible(true);
                this.menuItems[6].setVisible(true);
                animCount = 0;
            }
            break;

        case 2:
            if ((sequenceTimer -= Codec.frameDelta) < 0) {
                ++animCount;
                Codec.instance.playSound(24);
                // Five pairs in all: the first appears in case 1, four more here.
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
            Block lead = (Block) instance.getEntity(544);
            lead.focused = true;
            lead.setVisible(true);
            // Holding key 16, or activating entity 544 of instance, dismisses the screen.
            if (Codec.isKeyPressed(16) || lead.isActive()) {
                Codec.instance.stopSounds();
                Codec.instance.playSound(26);
                lead.focused = true;
                lead.setVisible(true);
                this.hideLayer(19);
                if (!this.hasChoice) {
                    Codec.instance.resumeMusic();
                    Codec.instance.resumeEffects();
                    this.enterLayer(4);
                }
                // inPrologue takes priority, then lastLevelPlayed, then hasChoice, then afterResultsCineId.
                // inPrologue is cleared so the next results screen goes through the other branches.
                if (inPrologue) {
                    this.restartLevel = 1;
                    this.showLevelLayer(afterPrologueCineId, 19);
                    inPrologue = false;
                } else if (lastLevelPlayed) {
                    this.creditsNeedSetup = true;
                    this.showLevelLayer(lastLevelCineId, 19);
                } else if (this.hasChoice) {
                    this.enterLayer(13);
                    this.showLevelLayer(newStageCineId, 13);
                } else {
                    this.showLevelLayer(afterResultsCineId, 19);
                }
                this.hideLayer(21);
            }
            break;
        }
    }

    /**
     * Maps the 1-based currentLevel to a cell of the 5x3 lockedStages grid (row = index / 3,
     * position = index % 3). For currentLevel 1..15 the result lies in 1..14.
     */
    public final int getNextLevelIndex() {
        int index;
        // Index 14 is not shifted. Reaching it sets lastLevelPlayed, which later sends the results
        // screen to lastLevelCineId.
        if ((index = this.currentLevel - 1) == 14) {
            Application.lastLevelPlayed = true;
        } else {
            index += 3;
            if (index > 14) {
                index -= 14;
            }
        }
        int col = index / 3;
        int row;
        // Indexes 5 and 11 (the third cell of the second and fourth rows) are never returned; they
        // are pushed one row down to 8 and 14. For example, currentLevel 1 gives 0 + 3 = 3,
        // currentLevel 3 gives 5, which is bumped to 8, and currentLevel 13 gives 15, which wraps to
        // 1.
        if ((row = index % 3) == 2 && (col == 1 || col == 3)) {
            index += 3;
        }
        return index;
    }

    private static boolean isActiveSprite(int index) {
        if (index < 0) {
            return false;
        }
        return Application.nodeStore[index].isActive();
    }

    private static boolean isVisibleSprite(int index) {
        if (index < 0) {
            return false;
        }
        return Application.nodeStore[index].isVisible();
    }

    public final Movable getEntity(int index) {
        // Ids must be below 600, the size of nodeStore.
        if (index >= 0) {
            return Application.nodeStore[index];
        }
        return null;
    }

    public final void spawnEffect(int x, int y) {
        // Node 10 scrolls its view to x, y.
        this.getEntity(10).scrollView(x, y);
    }

    public final boolean isLayerActive(int index) {
        return super.isActive(index);
    }

    /**
     * Reacts to the current key and flag state by switching screens
     * or starting the matching action.
     */
    public final void handleInput() {
        // Key 39 makes this frame ignore all input.
        if (Codec.isKeyPressed(39)) {
            return;
        }
        boolean key17 = Codec.isKeyPressed(17);
        boolean flag18 = instance.isLayerShown(18);
        if (!key17 && !flag18) {
            boolean flag24 = instance.isLayerShown(24);
            boolean flag13 = instance.isLayerShown(13);
            if (!flag24 && !flag13) {
                boolean key4 = Codec.isKeyPressed(4);
                boolean key35 = Codec.isKeyPressed(35);
                boolean key21 = Codec.isKeyPressed(21);
                boolean key25 = Codec.isKeyPressed(25);
                boolean key28 = Codec.isKeyPressed(28);
                // Keys 4 or 21 start cine 10 on layer 21; key 35 starts cine 17 from the level
                // select or continue contexts, otherwise cine 1.
                if (!key4 && !key21) {
                    if (key35) {
                        if (currentLayer != 10 && currentLayer != 0) {
                            showLevelLayer(1, 35);
                            return;
                        }
                        showLevelLayer(17, 35);
                        return;
                    }
                    if (key25) {
                        // Key 25 does nothing unless isDragging is set.
                        if (isDragging) {
                            pendingMode = 1;
                            fillBuyDialog(animDelay);
                            return;
                        }
                    } else if (key28) {
                        // Key 28 starts the purchase confirmation with the "no" choice
                        // highlighted.
                        iapChoice = 2;
                        startPurchase();
                    }
                    return;
                }
                showLevelLayer(10, 21);
                return;
            }
            return;
        }
    }

    /**
     * Looks up a string by a combined id: the thousands give the table, the rest the entry.
     */
    public final String labelForId(int id) {
        return getLabel(id / 1000 - 1, id % 1000);
    }

    public final void showMissionTimer() {
        // Layer 7 with the two timer nodes 53 and 54.
        enterLayer(7);
        ((Block) getEntity(53)).setVisible(true);
        ((Block) getEntity(54)).setVisible(true);
    }

    public final void setCounter(int a, int b) {
        // Node 66 takes the two counter values.
        getEntity(66).setValue(a, b);
    }

    public final void showCount(int amount) {
        // Layer 7 is switched off and entered again, so its screen action runs before the amount
        // is shown.
        setActive(7, false);
        enterLayer(7);
        getEntity(65).showAmount(amount);
    }

    /**
     * Hides both counter nodes when the amount is used up, otherwise passes it on.
     */
    public final void setMissionTime(int amount) {
        if (amount <= 0) {
            ((Block) getEntity(53)).setVisible(false);
            ((Block) getEntity(54)).setVisible(false);
            return;
        }
        getEntity(54).updateAmount(amount);
    }

    public final void hideHudLayers() {
        // Layers 7 and 3 are hidden and switched off.
        hideLayer(7);
        hideLayer(3);
        setActive(7, false);
        setActive(3, false);
    }

    public final void onScriptFinished(Movable node) {
        refreshAllLayers();
    }

    private boolean isPanelReady(int panel, int slot) {
        // A cine that cannot be found counts as ready, so a wait never blocks on a missing cine.
        boolean ready = true;
        Movable cine;

        if ((cine = findByKindAndFlag(panel, slot, 999)) != null)
        {
            ready = cine.isFinished();
        }

        return ready;
    }

    public final int getKind() {
        return 1;
    }

    public final int[] getLinkSlots() {
        return null;
    }

    public final void updateGauge(int value) {
        // Gauge, timer and lives values are passed to their HUD nodes (45, 8, 4 and 463).
        getEntity(45).updateGauge(value);
    }

    public final void setTimer(int value) {
        getEntity(8).updateTimer(value);
    }

    public final void setLives(int value) {
        getEntity(4).updateLives(value);
        getEntity(463).updateLivesIcon(value);
    }

    public final void setLevelIndex(int value) {
        Movable node;
        // Nodes 447 and 97 may be missing, so they are updated only when present.
        if ((node = getEntity(447)) != null) {
            node.updateBonus(value);
        }
    }

    public final void setWeaponCount(int value) {
        Movable node;
        if ((node = getEntity(97)) != null) {
            node.updateCombo(value);
        }
    }

    /**
     * Fetches the two bound sets and shows layer 3 with bound checks switched on.
     */
    public final void showMarkers() {
        // Set 0 goes to markerEdgeBox and set 1 to onScreenBox. Only onScreenBox is checked in
        // drawSprite.
        Codec.gfx.frameBox(3, 18, 16, 0, markerEdgeBox);
        Codec.gfx.frameBox(3, 18, 16, 1, onScreenBox);
        setActive(3, false);
        enterLayer(3);
        markersShown = true;
    }

    public final void hideMarkers() {
        markersShown = false;
        hideLayer(3);
    }

    private void closeBonusPanel() {
        hideLayer(14);
        enterLayer(3);
        showMarkers();
    }

    /**
     * Draws the sprite unless the point lies inside the stored bounds;
     * in that case both nodes of the slot are switched off instead.
     */
    public final void drawSprite(int a, int b, int c, int d, int e) {
        if (markersShown)
        {
            Movable first = getEntity(d + 70);
            int[] bounds;
            if ((bounds = onScreenBox) == null)
            {
                return;
            }

            // Points outside the on-screen box are drawn through node d + 70; inside it, both
            // nodes of the slot are hidden.
            if (!Codec.math.inRange(a, bounds[0], bounds[2]) || !Codec.math.inRange(b, bounds[1], bounds[3]))
            {
                first.drawSprite(a, b, c, d, e);
                return;
            }

            Movable second = getEntity(d + 78);
            ((Block) first).setEnabled(false);
            ((Block) first).setVisible(false);
            ((Block) second).setEnabled(false);
            ((Block) second).setVisible(false);
        }
    }

    /**
     * Runs the attached node to its end at once if it is still going.
     */
    public final void skipCine() {
        if (cutscene != null && !cutscene.isFinished()) {
            cutscene.runInstant();
            Codec.instance.refresh();
        }
    }

    /**
     * Per-frame update: steps the two-node slide animation and
     * finishes the attached node once it is done.
     */
    public final void updateScreen() {
        // The current track is kept playing every frame.
        Codec.instance.playMusic(Codec.instance.getMusic(), false, false);
        if (markersShown && bonusStep != -1) {
            if (isPanelReady(bonusCineId, 14)) {
                int limitX = Codec.instance.getScreenWidth();
                switch (bonusStep) {
                case 0: {
                    int x;
                    if ((x = bonusItems[0].getX()) > 0) {
                        int newX;
                        if ((newX = x - Codec.math.scaleByFrame(bonusSlideInSpeed)) < 0) {
                            newX = 0;
                            // The 166 wait is set only on the frame that reaches 0. If node 0 was
                            // already at 0, the leftover bonusTimer is used.
                            bonusTimer = 166;
                        }
                        bonusItems[0].setPosition(newX, bonusItems[0].getY());
                        break;
                    }
                    if ((bonusTimer -= Codec.frameDelta) < 0) {
                        bonusTimer = 0;
                        bonusStep = 1;
                        // bonusTextY keeps node 1's y, which it holds while sliding in state 1.
                        bonusTextY = bonusItems[1].getY();
                    }
                    break;
                }
                case 1: {
                    int x;
                    if ((x = bonusItems[1].getX()) > 0) {
                        int newX;
                        if ((newX = x - Codec.math.scaleByFrame(bonusSlideInSpeed)) < 0) {
                            newX = 0;
                            if ((bonusLineCount = Codec.gfx.lineCount(bonusItems[1].font, bonusItems[1].text)) > 1) {
                                // bonusLineHeight is the line height shifted left by 10, so a height of 3
                                // becomes 3072. bonusTextTop is the start offset. bonusTextBottom, the start plus
                                // the height, is where a wrapped scroll restarts.
                                bonusLineHeight = Codec.gfx.lineHeight(bonusItems[1].font, bonusItems[1].text) << 10;
                                bonusTextBottom = (bonusTextTop = bonusItems[1].getOriginY()) + bonusItems[1].getHeight();
                                bonusWrapCount = 0;
                                bonusTimer = 500;
                            } else {
                                bonusTimer = 2000;
                            }
                            bonusStep = 2;
                        }
                        bonusItems[1].setPosition(newX, bonusTextY);
                    }
                    break;
                }
                case 2:
                    if ((bonusTimer -= Codec.frameDelta) < 0) {
                        bonusTimer = 0;
                        if (bonusLineCount > 1) {
                            bonusStep = 3;
                            break;
                        }
                        bonusTimer = 2000;
                        bonusStep = 5;
                    }
                    break;
                case 3: {
                    int newY;
                    // Moves node 1 up one step per frame. Falling below bonusTextTop - bonusLineHeight, one full
                    // run of the list, wraps it to bonusTextBottom and counts the wrap in bonusWrapCount.
                    if ((newY = bonusItems[1].getY() - Codec.math.scaleByFrame(bonusScrollSpeed)) < bonusTextTop - bonusLineHeight) {
                        newY = bonusTextBottom;
                        bonusWrapCount++;
                    }
                    if (bonusWrapCount == 0) {
                        // Stop point before any wrap is the last of bonusLineCount entries. With bonusLineHeight
                        // 3072 and bonusLineCount 3, step is 1024 and the node stops at bonusTextTop - 2048.
                        int step = bonusLineHeight / bonusLineCount;
                        int span = (bonusLineCount - 1) * step;
                        if (newY < bonusTextTop - span) {
                            newY = bonusTextTop - span;
                            bonusStep = 4;
                            bonusTimer = 500;
                        }
                    }
                    bonusItems[1].setPosition(bonusItems[1].getX(), newY);
                    break;
                }
                case 4:
                    if ((bonusTimer -= Codec.frameDelta) < 0) {
                        bonusTimer = 1000;
                        bonusStep = 5;
                    }
                    break;
                case 5: {
                    int x;
                    // The frame slides out to the right, and the text moves with it.
                    if ((x = bonusItems[0].getX()) < limitX) {
                        int newX;
                        if ((newX = x + Codec.math.scaleByFrame(bonusSlideOutSpeed)) > limitX) {
                            newX = limitX;
                        }
                        bonusItems[0].setPosition(newX, bonusItems[0].getY());
                        bonusItems[1].setPosition(newX, bonusItems[1].getY());
                        break;
                    }
                    if ((bonusTimer -= Codec.frameDelta) < 0) {
                        closeBonusPanel();
                        bonusTimer = 0;
                        bonusStep = -1;
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }

        if (cutscene != null) {
            // While a cutscene runs, the HUD layer 4 stays hidden.
            if (instance.isLayerShown(4)) {
                hideLayer(4);
            }

            // endCine runs before cutscene is cleared and sets cutsceneState to 2. Layer 4
            // returns only when flag 4 is off.
            if (cutscene.isFinished()) {
                closeTextBox();
                endCine();
                cutscene = null;
                if (!instance.isLayerShown(4)) {
                    enterLayer(4);
                }
            }
        }

        super.refreshIfNeeded();
    }

    /**
     * Sets the frame of the second node of a slot.
     */
    public final void animateSprite(int a, int b, int c, int d, int e) {
        // Node d + 78 is the second node of slot d.
        getEntity(d + 78).setFrame(a, b, c, e);
    }

    public final void onLevelStart()
    {
        // Shows the HUD and the toggle layer at level start.
        enterLayer(4);
        enterLayer(21);
        // The HUD's item panel shows the special items held.
        refreshInventory();
        // The off-screen markers' layer and the screen's box they keep to.
        showMarkers();
    }

    public final void hideControls() {
        // Only layer 4, the HUD controls, is hidden.
        hideLayer(4);
    }

    /**
     * Lays out the four nodes of a bar: the first two for the given length,
     * the last two for the length computed from c and d; the last node is
     * only shown while c is positive.
     */
    private void drawBar(int[] ids, int a, int b, int c, int d) {
        int offset = b + barFrameExtra;

        Movable frame;
        int x = (frame = getEntity(ids[0])).getX();
        int y = frame.getY();
        // The first node spans b plus barFrameExtra, and the second is placed at its end.
        frame.setBaseBounds(x, y, offset, barHeight);
        ((Block) frame).setVisible(true);

        Movable frameEnd = instance.getEntity(ids[1]);
        frameEnd.setPosition(x + offset, y);
        frameEnd.setBaseBounds(x + Codec.barEndOffset, y, Codec.barEndWidth << 10, barHeight);
        ((Block) frameEnd).setVisible(true);

        Movable fill = getEntity(ids[2]);
        // Length of the second part, reduced by barFillShortfall.
        int width = Codec.math.mul(Codec.math.div(c, d), b) - barFillShortfall;
        int fillX = fill.getX();
        int fillY = fill.getY();
        ((Block) fill).setVisible(true);
        fill.setBaseBounds(fillX, fillY, width, barHeight);

        Movable fillEnd = instance.getEntity(ids[3]);
        fillEnd.setPosition(fillX + width, fillY);
        fillEnd.setBaseBounds(fillX + Codec.barEndOffset, fillY, Codec.barEndWidth << 10, barHeight);
        // A value of zero or less hides the fill's end cap.
        if (c <= 0)
        {
            ((Block) fillEnd).setVisible(false);
            return;
        }
        ((Block) fillEnd).setVisible(true);
    }

    public final void showGauge(int a, int b, int c, int d, int e) {
        // Row b (0 or 1) of unitBarIds; its last node is sized with a and e.
        getEntity(unitBarIds[b][4]).setDimensions(a, e);
        drawBar(unitBarIds[b], 7, unitBarLength, c, d);
    }

    /**
     * Switches off every node of the given unit bar group.
     */
    public final void hideGauge(int value) {
        // Every node of the group is disabled and hidden.
        for (int i = 0; i < unitBarIds[value].length; i++) {
            Block node = (Block) getEntity(unitBarIds[value][i]);
            node.setEnabled(false);
            node.setVisible(false);
        }
    }

    /**
     * Draws the first bar group with a length scaled by hpBarPer100 percent.
     */
    public final void showHealth(int a, int b) {
        // Multiplying before dividing keeps precision: b 200 at hpBarPer100 75 gives 150.
        int width = b * hpBarPer100 / 100;
        drawBar(hpBarIds, 4, width, a, b);
    }

    public final void setSize(int a, int b) {
        // The experience bar uses the fixed xpBarLength.
        drawBar(xpBarIds, 4, xpBarLength, a, b);
    }

    /**
     * Resets the screen state, hides layer 16 and switches off the second cached node.
     */
    public final void hideLetterbox() {
        // The cutscene state returns to 0.
        cutsceneState = 0;
        hideLayer(16);
        ((Block) toggleNodes[1]).setEnabled(false);
        ((Block) toggleNodes[1]).setVisible(false);
    }

    /**
     * Switches off both nodes of the given slot.
     */
    public final void selectItem(int id) {
        // Nodes id + 70 and id + 78 are the two nodes of a slot.
        Block first = (Block) getEntity(id + 70);
        first.setEnabled(false);
        first.setVisible(false);
        Block second = (Block) getEntity(id + 78);
        second.setEnabled(false);
        second.setVisible(false);
    }

    /**
     * Attaches a node to run, places the two frame nodes and shows the result view.
     */
    public final void startCine(Movable node) {
        cutscene = node;
        // The top bar sits above the screen by ScriptPlayer.counter, and the bottom bar at the
        // screen's height.
        letterboxBars[0] = getEntity(98);
        letterboxBars[0].setPosition(0, -ScriptPlayer.counter);
        letterboxBars[1] = getEntity(99);
        letterboxBars[1].setPosition(0, Codec.instance.getScreenHeight());
        hideTextBox();
        enterLayer(16);
        enterLayer(21);
        hideLayer(14);
        hideLayer(7);
        hideLayer(3);
        ((Block) letterboxBars[0]).setVisible(true);
        letterboxBars[0].setPosition(0, -ScriptPlayer.counter);
        ((Block) letterboxBars[1]).setVisible(true);
        letterboxBars[1].setPosition(0, Codec.instance.getScreenHeight());
        Block cutsceneButton = (Block) getEntity(114);
        cutsceneButton.setEnabled(true);
        cutsceneButton.setVisible(true);
        // cutsceneState is 1 while a node is attached, 2 after detach and 0 after hideLetterbox. getHealth
        // returns it.
        cutsceneState = 1;
    }

    public final void endCine() {
        // The HUD counters (layer 7) come back only when a mission is selected.
        cutsceneState = 2;
        Block cutsceneButton = (Block) getEntity(114);
        cutsceneButton.setEnabled(false);
        cutsceneButton.setVisible(false);
        enterLayer(3);
        if (TileMap.player.getSelected() != null) {
            enterLayer(7);
        }
    }

    public final int getHealth() {
        // Returns the cutscene state: 0, 1 or 2.
        return cutsceneState;
    }

    private static int priceColumn(short[][] rows)
    {
        int column;
        if (rows == gunTable)
        {
            column = 4;
        }
        else
        {
            column = 5;
        }

        return column;
    }

    private static int stateColumn(short[][] rows)
    {
        int column;
        if (rows == gunTable)
        {
            column = 5;
        }
        else
        {
            column = 10;
        }

        return column;
    }

    /**
     * Copies the 18 rows from the Table arrays into gunTable and stores,
     * for each row, the type derived from its first value and its value at
     * index 9 into Battle.allGuns.
     */
    public static void loadGunTable()
    {
        for (int i = 0; i < 18; i++)
        {
            short[] row = null;
            switch (i)
            {
                case 0:
                    row = new short[Table.tableZero[0].length];
                    System.arraycopy(Table.tableZero[0], 0, row, 0, row.length);
                    break;
                case 1:
                    row = new short[Table.tableOne[0].length];
                    System.arraycopy(Table.tableOne[0], 0, row, 0, row.length);
                    break;
                case 2:
                    row = new short[Table.tableZero[2].length];
                    System.arraycopy(Table.tableZero[2], 0, row, 0, row.length);
                    break;
                case 3:
                    row = new short[Table.tableTwo[0].length];
                    System.arraycopy(Table.tableTwo[0], 0, row, 0, row.length);
                    break;
                case 4:
                    row = new short[Table.tableTwo[2].length];
                    System.arraycopy(Table.tableTwo[2], 0, row, 0, row.length);
                    break;
                case 5:
                    row = new short[Table.tableZero[1].length];
                    System.arraycopy(Table.tableZero[1], 0, row, 0, row.length);
                    break;
                case 6:
                    row = new short[Table.tableOne[2].length];
                    System.arraycopy(Table.tableOne[2], 0, row, 0, row.length);
                    break;
                case 7:
                    row = new short[Table.tableOne[1].length];
                    System.arraycopy(Table.tableOne[1], 0, row, 0, row.length);
                    break;
                case 8:
                    row = new short[Table.tableTwo[1].length];
                    System.arraycopy(Table.tableTwo[1], 0, row, 0, row.length);
                    break;
                case 9:
                    row = new short[Table.tableThree[0].length];
                    System.arraycopy(Table.tableThree[0], 0, row, 0, row.length);
                    break;
                case 10:
                    row = new short[Table.tableThree[2].length];
                    System.arraycopy(Table.tableThree[2], 0, row, 0, row.length);
                    break;
                case 11:
                    row = new short[Table.tableFive[1].length];
                    System.arraycopy(Table.tableFive[1], 0, row, 0, row.length);
                    break;
                case 12:
                    row = new short[Table.tableFour[0].length];
                    System.arraycopy(Table.tableFour[0], 0, row, 0, row.length);
                    break;
                case 13:
                    row = new short[Table.tableFour[2].length];
                    System.arraycopy(Table.tableFour[2], 0, row, 0, row.length);
                    break;
                case 14:
                    row = new short[Table.tableThree[1].length];
                    System.arraycopy(Table.tableThree[1], 0, row, 0, row.length);
                    break;
                case 15:
                    row = new short[Table.tableFive[0].length];
                    System.arraycopy(Table.tableFive[0], 0, row, 0, row.length);
                    break;
                case 16:
                    row = new short[Table.tableFour[1].length];
                    System.arraycopy(Table.tableFour[1], 0, row, 0, row.length);
                    break;
                case 17:
                    row = new short[Table.tableFive[2].length];
                    System.arraycopy(Table.tableFive[2], 0, row, 0, row.length);
                    break;
                default:
                    break;
            }
            // Each row is a fresh copy, so later writes to gunTable, such as the value at index
            // 5, leave the Table arrays as they are.
            gunTable[i] = row;

            // Name ids 164..181 (modulo 1000) map in threes to gun types 0, 2, 1, 3, 4, 5, with
            // the level from column 9; other ids give type 0, level 0.
            int kind = gunTable[i][0] % 1000;
            int gunType = 0;
            short gunLevel = 0;
            switch (kind)
            {
                case 164:
                case 165:
                case 166:
                    gunType = 0;
                    gunLevel = gunTable[i][9];
                    break;

                case 167:
                case 168:
                case 169:
                    gunType = 2;
                    gunLevel = gunTable[i][9];
                    break;

                case 170:
                case 171:
                case 172:
                    gunType = 1;
                    gunLevel = gunTable[i][9];
                    break;

                case 173:
                case 174:
                case 175:
                    gunType = 3;
                    gunLevel = gunTable[i][9];
                    break;

                case 176:
                case 177:
                case 178:
                    gunType = 4;
                    gunLevel = gunTable[i][9];
                    break;

                case 179:
                case 180:
                case 181:
                    gunType = 5;
                    gunLevel = gunTable[i][9];
                    break;

                default:
                    break;
            }
            Battle.allGuns[i << 1] = gunType;
            Battle.allGuns[0x01 + (i << 1)] = gunLevel;
        }
    }

    /**
     * Counts the rows of gunTable whose value at index 5 is 9.
     */
    private static int countEquippedGuns()
    {
        int count = 0;
        // Rows of gunTable are null until loadGunTable has run.
        for (int i = 0; i < gunTable.length; i++)
        {
            if (gunTable[i][5] == 9)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds or removes a slot index from equippedSlots.
     * When adding, the number of used slots is counted; when all are used,
     * the oldest row is set back to 8, the queue shifts down one and the new
     * slot takes the last spot. When removing, the slot is taken out and the
     * rest shifts down, leaving -1 at the end.
     */
    private void updateEquippedSlots(int slot, boolean add)
    {
        if (add)
        {
            Battle.currentIndex = -1;
            int count = 0;
            for (int i = 0; i < equippedSlots.length; i++)
            {
                if (equippedSlots[i] != -1)
                {
                    count++;
                }
            }

            // selectedGunSlot gets the count from before the new slot is added.
            selectedGunSlot = count;
            // A full queue drops its oldest row back to owned state 8.
            if (count == equippedSlots.length)
            {
                gunTable[equippedSlots[0]][5] = 8;
                for (int i = 0; i < equippedSlots.length - 1; i++)
                {
                    equippedSlots[i] = equippedSlots[i + 1];
                }
                equippedSlots[equippedSlots.length - 1] = (short) slot;
                return;
            }
            // Used entries are packed at the front, which the removal branch keeps by shifting
            // down. So count is the first free index, 0 for an empty queue.
            equippedSlots[count] = (short) slot;
            return;
        }

        int found = -1;
        for (int i = 0; i < equippedSlots.length; i++)
        {
            if (equippedSlots[i] == slot)
            {
                found = i;
                break;
            }
        }

        if (found != -1)
        {
            for (int i = found; i < equippedSlots.length - 1; i++)
            {
                equippedSlots[i] = equippedSlots[i + 1];
            }
            equippedSlots[equippedSlots.length - 1] = -1;
        }
    }

/**
 * Screen controller whose update runs one step of a state machine on currentState. State 0 scrolls
 * the item list and runs the shopPage sub-steps, 1 hands off to handleListInput, 2 follows the
 * session through nextStateId, 3 shows a message dialog chosen by confirmChoice, 4 runs the
 * cash shop, and 5 and 6 leave the screen unrefreshed.
 */
    public final void update() {
        // shopDirty takes dirty as it stood before this call. A dirty flag set below by shopPage 5 or
        // 6 is therefore published one call later.
        shopDirty = dirty;
        // States 5 and 6 clear this to skip Codec.updateScreen. The level, gem and coin
        // labels are still updated on every call.
        int refresh = 1;
        switch (currentState) {
            case 0:
                // Drag scrolling is skipped on the coins and gems pages.
                if (shopPage != 4 && shopPage != 3) {
                    int touchY = Codec.instance.pollAction();
                    // The drag delta is scaled by shopDragFactor.
                    int scrollOffset = Codec.math.mul(touchY, shopDragFactor);
                    // scrolling is blocked past either end of the list
                    if (selectedRows[animDelay] - cursorSlots[animDelay] >= listLength[animDelay] - 4
                            ? touchY >= 0 || listRow1.getCellX() + scrollOffset > listRow1.homeX + 2
                            : selectedRows[animDelay] - cursorSlots[animDelay] > 0 || touchY <= 0
                            || listRow0.getCellX() + scrollOffset < listRow0.homeX) {
                        if (touchY != 0) {
                            regroupCountdown = 3;
                            // While the list moves, the gem buttons and dialogCounter are hidden.
                            // The regroupCountdown below calls resetListRows after
                            // release.
                            for (int i = 0; i < 4; i++) gemButtons[i].setVisible(false);
                            dialogCounter.setVisible(false);
                            int edgeMask = 0;
                            for (int i = 0; i < listRowIds.length; i++) {
                                int[] keys = listRowIds[i];
                                getEntity(keys[0]);
                                for (int k = 0; k < keys.length; k++) {
                                    Block entity = (Block) getEntity(keys[k]);
                                    if (entity != null) entity.shiftBy(scrollOffset);
                                }
                                Block firstKey = (Block) getEntity(keys[0]);
                                if (firstKey != null && i != 0 && i != listRowIds.length - 1) {
                                    edgeMask = firstKey.accumulateMask(edgeMask);
                                }
                            }
                            // edgeMask gathers masks from the first block of each inner row; the
                            // first and last rows are left out. A result of 12 advances selectedRows
                            // by one item and 13 steps it back, both with wraparound.
                            if (edgeMask == 12) {
                                selectedRows[animDelay]++;
                                // selectedRows stays within 0..listLength-1; with listLength 10,
                                // stepping past 9 gives 0.
                                if (selectedRows[animDelay] >= listLength[animDelay]) selectedRows[animDelay] -= listLength[animDelay];
                                int length = listRowIds.length;
                                for (int column = 0; column < listRowIds[0].length; column++) {
                                    Block firstBlock = (Block) getEntity(listRowIds[0][column]);
                                    firstBlock.getCellX();
                                    int firstY = firstBlock.getCellY();
                                    for (int row = 0; row < length - 1; row++) {
                                        int[] keys = listRowIds[row];
                                        int[] nextKeys = listRowIds[row + 1];
                                        Block current = (Block) getEntity(keys[column]);
                                        Block next = (Block) getEntity(nextKeys[column]);
                                        current.moveTo(next.getCellX(), next.getCellY());
                                    }
                                    Block lastBlock = (Block) getEntity(listRowIds[length - 1][column]);
                                    lastBlock.moveTo(lastBlock.getCellX() + columnWidth, firstY);
                                }
                            } else if (edgeMask == 13) {
                                selectedRows[animDelay]--;
                                if (selectedRows[animDelay] < 0) selectedRows[animDelay] += listLength[animDelay];
                                int length2 = listRowIds.length;
                                for (int column = 0; column < listRowIds[0].length; column++) {
                                    final Block lastBlock = (Block) getEntity(listRowIds[length2 - 1][column]);
                                    lastBlock.getCellX();
                                    final int lastY = lastBlock.getCellY();
                                    for (int row = length2 - 1; row > 0; --row) {
                                        int[] previousKeys = listRowIds[row - 1];
                                        int[] keys = listRowIds[row];
                                        final Block previous = (Block) getEntity(previousKeys[column]);
                                        final Block current = (Block) getEntity(keys[column]);
                                        current.moveTo(previous.getCellX(), previous.getCellY());
                                    }
                                    final Block firstBlock = (Block) getEntity(listRowIds[0][column]);
                                    firstBlock.moveTo(firstBlock.getCellX() - columnWidth, lastY);
                                }
                            }
                        }
                        // The speed limit is cleared after a scroll attempt.
                        Codec.speedLimit = 0;
                    }
                }
                shopWidgets[90].setVisible(true);
                shopWidgets[91].setVisible(true);
                shopWidgets[1].setVisible(true);
                // Each page has its own refresh; pages 5 and 6 wait for their cines and then
                // return to the gun or item list.
                switch (shopPage) {
                    case 0:
                        updateSelection();
                        break;
                    case 1:
                        refreshGunList();
                        break;
                    case 2:
                        refreshItemList();
                        break;
                    case 3:
                        refreshCoinsOffer();
                        break;
                    case 4:
                        refreshGemsOffer();
                        break;
                    case 5:
                        if (isPanelReady(shopPage5CineId, 24)) {
                            showLevelLayer(shopBackCineId, 24);
                            shopPage = animDelay == 0 ? 1 : 2;
                            dirty = true;
                        }
                        break;
                    case 6:
                        if (isPanelReady(shopPage6CineId, 24)) {
                            showLevelLayer(shopBackCineId, 24);
                            shopPage = animDelay == 0 ? 1 : 2;
                            dirty = true;
                        }
                        break;
                    default:
                        break;
                }
                if (shopPage == 0) {
                    hideStats(false);
                    for (int i = 0; i < 4; i++) shopWidgets[i + 15].setVisible(false);
                }
                // regroupCountdown is set to 3 on every scroll and counts down only on calls where the
                // pointer is not held. On the fourth such call it reaches -1 and the button groups
                // are rebuilt once, only for animDelay 0 or 1. Its starting value of -1 keeps this
                // from firing before any scroll.
                if (!ZombieCanvas.isPointerHeld() && regroupCountdown >= 0 && --regroupCountdown < 0 && animDelay < 2) {
                    resetListRows();
                }
                if (shopPage != 4 && shopPage != 3) {
                    // An offset of listLength - 4 is treated as the far end. There only
                    // scrollUpMark shows, at offset 0 only scrollDownMark shows, and both show in
                    // between. Both are hidden during shopPage 3 and 4.
                    if (selectedRows[animDelay] - cursorSlots[animDelay] >= listLength[animDelay] - 4) {
                        scrollDownMark.setVisible(false);
                        scrollUpMark.setVisible(true);
                        break;
                    }
                    if (selectedRows[animDelay] - cursorSlots[animDelay] <= 0) {
                        scrollUpMark.setVisible(false);
                        scrollDownMark.setVisible(true);
                        break;
                    }
                    scrollUpMark.setVisible(true);
                    scrollDownMark.setVisible(true);
                    break;
                }
                scrollUpMark.setVisible(false);
                scrollDownMark.setVisible(false);
                break;
            case 1:
                handleBuyDialogInput(animDelay);
                break;
            case 2:
                // Session steps: 0 next state, 1 waiting message, 2 code entry, 3 info, 4 and 5
                // text input, 6 offer slot, 7 gems granted, 8 message 298.
                int state = Codec.instance.getState();
                switch (nextStateId) {
                    case 0:
                        directPurchase = false;
                        // Step 0 moves to Codec's next state, and state 6 opens the cash shop.
                        Codec.instance.setState(Codec.instance.getNextState());
                        nextStateId = Codec.instance.getState();
                        if (nextStateId == 6) openCashShop();
                        listOpen = false;
                        chatVisible = false;
                        break;
                    case 1:
                        if (!flagM) {
                            flagM = true;
                            enterLayer(31);
                            footerButtons[9].setText(getLabel(1, 255));
                            footerButtons[10].setText(getLabel(1, 257));
                            footerButtons[10].setLineCount(1);
                            footerButtons[10].setLineIndex(1);
                            footerButtons[47].setText(getLabel(1, 318));
                            footerButtons[47].setVisible(true);
                            footerButtons[11].setVisible(false);
                            footerButtons[12].setVisible(false);
                            footerButtons[13].setVisible(false);
                            footerButtons[14].setVisible(false);
                        }
                        // When the session state changes, the waiting dialog closes, and state 2
                        // shows the loading phase.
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
                        if (!chatVisible) {
                            chatVisible = true;
                            enterLayer(29);
                            loadStep = -1;
                            stepBy = (stepBx = 0);
                            for (int i = 0; i < 5; i++) footerButtons[i + 21].setText(".");
                            footerButtons[38].setVisible(false);
                            isSelected = false;
                        }
                        final int selectedDigit = Codec.instance.getSelectedDigit();
                        final int selectedRow = Codec.instance.getSelectedRow();
                        // Keypad values 0..11 come from the session's selected digit.
                        if (selectedDigit >= 0 && selectedDigit <= 11) {
                            loadStep = selectedDigit;
                        }
                        // -99999 marks a cancelled entry
                        int entered;
                        readEntry:
                        {
                            if (selectedRow != -1) {
                                if (loadStep != -1) {
                                    if (loadStep == 9) {
                                        Codec.instance.playSound(24);
                                        if (stepBx > 0) {
                                            footerButtons[21 + stepBx - 1].setText(".");
                                            // Delete removes the last digit by rounding down: with
                                            // 12300 and three digits, the divisor is 1000, giving
                                            // 12000.
                                            final int divisor = powerOfTen(5 - stepBx + 1);
                                            stepBy = stepBy / divisor * divisor;
                                            --stepBx;
                                        }
                                    } else if (loadStep == 11) {
                                        Codec.instance.playSound(26);
                                        entered = -99999;
                                        break readEntry;
                                    } else if (loadStep == 10) {
                                        Codec.instance.playSound(26);
                                        if (stepBx < 5) {
                                            footerButtons[21 + stepBx].setText("0");
                                            ++stepBx;
                                        }
                                    } else if (loadStep >= 0 && loadStep <= 8) {
                                        Codec.instance.playSound(26);
                                        if (stepBx < 5) {
                                            footerButtons[21 + stepBx].setText(new StringBuffer().append("").append(loadStep + 1).toString());
                                            // Digit d at position k adds d * 10^(4 - k); zero adds
                                            // nothing.
                                            stepBy += (loadStep + 1) * powerOfTen(5 - (stepBx + 1));
                                            ++stepBx;
                                        }
                                    }
                                }
                                loadStep = -1;
                            }
                            for (int j = 0; j <= 8; ++j) {
                                if (footerButtons[j + 26].isPressed()) {
                                    Codec.instance.playSound(26);
                                    loadStep = j;
                                    if (stepBx < 5) {
                                        footerButtons[21 + stepBx].setText(new StringBuffer().append("").append(loadStep + 1).toString());
                                        stepBy += (loadStep + 1) * powerOfTen(5 - (stepBx + 1));
                                        ++stepBx;
                                    }
                                }
                            }
                            if (((Block) instance.getEntity(416)).isPressed()) {
                                Codec.instance.playSound(24);
                                loadStep = 9;
                                if (stepBx > 0) {
                                    footerButtons[21 + stepBx - 1].setText(".");
                                    final int divisor = powerOfTen(5 - stepBx + 1);
                                    stepBy = stepBy / divisor * divisor;
                                    --stepBx;
                                }
                            } else if (((Block) instance.getEntity(418)).isPressed()) {
                                Codec.instance.playSound(26);
                                loadStep = 11;
                                entered = -99999;
                                break readEntry;
                            } else if (((Block) instance.getEntity(417)).isPressed()) {
                                Codec.instance.playSound(26);
                                loadStep = 10;
                                if (stepBx < 5) {
                                    footerButtons[21 + stepBx].setText("0");
                                    ++stepBx;
                                }
                            }
                            // Five digits are needed before confirm (key 128 or node 419) is
                            // accepted.
                            if (stepBx >= 5) {
                                footerButtons[38].setVisible(true);
                                if (Codec.isKeyPressed(128) || ((Block) instance.getEntity(419)).isPressed()) {
                                    isSelected = true;
                                }
                            } else {
                                footerButtons[38].setVisible(false);
                            }
                            // Back follows resetFlag: 0 main flow, 1 shop, 2 follow-up screen.
                            if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(560)).isPressed()) {
                                Codec.instance.playSound(24);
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
                            // The box at the next digit position uses frame 6, the others 7.
                            for (int k = 0; k < 5; ++k) {
                                final int frameId = (k == stepBx) ? 6 : 7;
                                footerButtons[k + 16].setImage(frameId, true, Codec.frameStep, true);
                            }
                            entered = stepBy;
                        }
                        if (entered == -99999) {
                            Codec.instance.cancelEntry();
                            nextStateId = Codec.instance.getState();
                            if (nextStateId == 2) beginLoadingPhase();
                            flagM = false;
                            break;
                        }
                        // A valid code goes to step 7, which grants the gems; an invalid one shows
                        // message 264 and returns to entry.
                        if (isSelected) {
                            final boolean valid = Codec.instance.isValid(entered);
                            if (valid) {
                                nextStateId = 7;
                            } else {
                                hideLayer(26);
                                hideLayer(29);
                                enterLayer(31);
                                footerButtons[9].setText(getLabel(1, 255));
                                footerButtons[10].setText(getLabel(1, 264));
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
                        flagC = true;
                        final String input = readInput(Codec.instance.getSelectedText());
                        // An entered text is applied and the session moves on; an empty text shows
                        // the info panel.
                        if (choiceMade) {
                            if (input != null) {
                                Codec.instance.applyName(input);
                                nextStateId = Codec.instance.getState();
                                listOpen = false;
                                break;
                            }
                            showInfoPanel();
                            break;
                        }
                        break;
                    case 5:
                        flagC = false;
                        final String input2 = readInput(Codec.instance.getPendingValue());
                        if (choiceMade) {
                            if (input2 != null) {
                                Codec.instance.applyValue(input2);
                                listOpen = false;
                                openCashShop();
                                break;
                            }
                            showInfoPanel();
                            break;
                        }
                        break;
                    case 6:
                        // Session slots count from 1 while selectedCashIndex counts from 0.
                        final int slot = selectedCashIndex + 1;
                        Codec.instance.setSlot(slot);
                        nextStateId = Codec.instance.getState();
                        if (nextStateId == 2) beginLoadingPhase();
                        flagM = false;
                        break;
                    case 7:
                        hideLayer(26);
                        hideLayer(29);
                        enterLayer(31);
                        final String header = new StringBuffer().append(getLabel(1, 265)).append("\n").toString();
                        final String message = new StringBuffer().append(header).append(getLabel(1, 267)).toString();
                        footerButtons[9].setText(getLabel(1, 255));
                        footerButtons[10].setText(message);
                        footerButtons[10].setLineCount(1);
                        currentState = 3;
                        confirmChoice = 2;
                        // cashTable has two rows, so selectedCashIndex must be 0 or 1; column 5 is the
                        // gem amount, e.g. row 1 adds 130. Because currentState was set to 3
                        // above, this branch runs once per purchase and the gems are granted once.
                        Battle.gems += cashTable[selectedCashIndex][5];
                        updateGemsLabel();
                        Codec.instance.saveProgress();
                        Codec.instance.finishPurchase();
                        break;
                    case 8:
                        hideLayer(26);
                        hideLayer(29);
                        enterLayer(31);
                        footerButtons[9].setText(getLabel(1, 255));
                        footerButtons[10].setText(getLabel(1, 298));
                        footerButtons[10].setLineCount(1);
                        currentState = 3;
                        confirmChoice = 4;
                        break;
                    default:
                        if (state == 6) {
                            nextStateId = state;
                            openCashShop();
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
                // confirmChoice 0 leaves code entry, 1 retries, 2 returns after a purchase, 3
                // shows the terms (back returns to layer 28), 4 reopens code entry.
                switch (confirmChoice) {
                    case 0:
                        if (Codec.isKeyPressed(16) || Codec.isKeyPressed(128) || ((Block) instance.getEntity(393)).isPressed()) {
                            Codec.instance.playSound(26);
                            leaveCodeEntry();
                            break;
                        }
                        break;
                    case 1:
                        if (Codec.isKeyPressed(16) || Codec.isKeyPressed(128) || ((Block) instance.getEntity(393)).isPressed()) {
                            Codec.instance.playSound(26);
                            hideLayer(31);
                            enterLayer(29);
                            currentState = 2;
                            isSelected = false;
                            break;
                        }
                        break;
                    case 2:
                        if (Codec.isKeyPressed(16) || Codec.isKeyPressed(128) || ((Block) instance.getEntity(393)).isPressed()) {
                            Codec.instance.playSound(26);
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
                        if (Codec.isKeyPressed(256) || ((Block) instance.getEntity(395)).isPressed()) {
                            Codec.instance.playSound(24);
                            currentState = 5;
                            hideLayer(31);
                            enterLayer(28);
                            break;
                        }
                        break;
                    case 4:
                        if (Codec.isKeyPressed(16) || Codec.isKeyPressed(128) || ((Block) instance.getEntity(393)).isPressed()) {
                            Codec.instance.playSound(24);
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
                updateCashShop();
                break;
            case 5:
            case 6:
                refresh = 0;
                break;
            default:
                break;
        }
        // States 5 and 6 skip the screen refresh, while the labels are still updated.
        if (refresh != 0) Codec.updateScreen();
        updateLevelLabel();
        updateGemsLabel();
        updateCoinsLabel();
    }

    // Unselected gun slots show their alternate frame (gunAnimations + 1), as updateSlotSelection does.
    private void layoutCursors() {
        // Slots beyond the gun count and the selected slot are left unchanged.
        for (int slot = 0; slot < Battle.gunCount && slot < 6; slot++) {
            if (slot != selectedGunSlot) {
                gunIcons[slot].setAnimation(gunAnimations[slot] + 1, false, Codec.frameStep);
            }
        }
    }

    // 10 to the given power; the code entry weighs its five digits with it.
    private static int powerOfTen(int exponent) {
        int value = 1;
        // Zero or a negative exponent gives 1; 3 gives 1000.
        while (exponent-- > 0) {
            value *= 10;
        }
        return value;
    }

    // Leaves code entry back to the shop (layer 24, state 0), as resetFlag 1 asks.
    private void leaveCodeEntry() {
        // Hides the session layers and returns to the shop in state 0.
        hideLayer(26);
        hideLayer(29);
        hideLayer(31);
        chatVisible = false;
        flagM = false;
        enterLayer(24);
        currentState = 0;
    }

    // Message 298 on the layer 31 dialog; its OK leaves code entry (confirmChoice 0).
    private void showInfoPanel() {
        // The layer 31 dialog shows message 298 with confirmChoice 0, so OK leaves code entry.
        hideLayer(26);
        hideLayer(29);
        enterLayer(31);
        footerButtons[9].setText(getLabel(1, 255));
        footerButtons[10].setText(getLabel(1, 298));
        footerButtons[10].setLineCount(1);
        confirmChoice = 0;
        currentState = 3;
    }

    // The session's text is the entered value; choiceMade marks the entry finished, and an empty
    // text counts as no input.
    private String readInput(String text) {
        // Both null and empty text return null, after choiceMade has been set.
        choiceMade = true;
        if (text == null || text.length() == 0) {
            return null;
        }
        return text;
    }


    // A slot's amount changed: the item panel is filled again from Battle's inventory.
    public final void updateSlot(int slot, int amount) {
        // The whole panel is rebuilt, whatever slot changed.
        refreshInventory();
    }

    // The player was hit and the combo is back to 0: the combo display (E7, E467) is cleared.
    public final void onPlayerHit() {
        // Both calls clear the combo display through clearInput.
        clearInput();
    }

    // The combo timer ran out and the combo is back to 0: the combo display is cleared.
    public final void onSlotTimeout() {
        clearInput();
    }

    // Kinds 0..4 use the base frames 42..50, as in refreshInventory.
    public final void setWeaponType(int type) {
        // Does nothing before the panel exists or for kinds outside 0..4.
        if (selectionHighlight != null && type >= 0 && type <= 4) {
            selectionHighlight.setFrame(42 + (type << 1), false, Codec.frameStep);
        }
    }
}
