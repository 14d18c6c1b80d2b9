public final class Application extends World implements GameLogic {

    public static int selectedItem2;
    public static int cursorX;
    public static int pageCount;
    public static int extraDistance;
    public static int frameIndex;
    public static int baseY3;
    public static int frameCount;
    public static int frameCount2;
    public static int cursorX2;
    public static int cursorY2;
    public static int gridColumns;
    public static int gridRows;
    private String[][] labels;
    public static GameLogic activeListener;
    private byte[][] backgroundData;
    private Block[] layers;
    public static boolean muted;
    public static boolean enabled;
    private static boolean fullMapMode = false;
    public static boolean[] enabledFlags = new boolean[]{false, true, true, true, true};
    private static Movable[] cache = new Block[2];
    private Block backItem2;
    private Block backButton2;
    private Block cancelItem;
    private short[][] itemTable2;
    private static int hudLayerId;
    private static int exitPhase;
    private static int smallTileSize;
    private static int damageMax;
    private static int armor;
    private static int regenRate;
    private static int regenDelay;
    private static int fontSize;
    private static int expGain;
    private static int cooldown;
    private static int clickTarget;
    private static int[] itemIndexes = new int[10];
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
    private static int[][] keyCodes = new int[][]{{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    private static int[] keyCodesA = new int[]{30, 31, 32, 33};
    private static int[] keyCodesB = new int[]{46, 47, 48, 49};
    private static Movable[] nodeStore = new Movable[600];
    private static Movable[] nodeStoreB = new Block[2];
    private Movable currentNode;
    private int screenState;
    public static short[][] unitTable = new short[18][];
    public static short[] pendingSlots = new short[6];
    private boolean dirty3;
    private int pendingMode;
    private int animDelay;
    private static boolean busy = false;
    private int[] buyCounts;
    private int[] bottomCoords;
    private boolean dirty;
    private boolean flagM;
    private int iapChoice;
    public static int currentStep2;
    private Block[] actorIcons;
    private Block[] actionButtons;
    private boolean[] activeFlags;
    private int currentLayer;
    private int finishStep;
    private int finishCount;
    private Block[] leftGuns;
    private Block angleGauge;
    private int pendingAction;
    private Block[] bonusItems;
    private Block cursorOn;
    static int lastIndex2 = -1;

    /**
     * Reacts to the current key and flag state by switching screens
     * or starting the matching action.
     */
    public final void handleInput() {
        // Key 39 blocks all input handling.
        if (super.isKeyPressed(39)) {
            return;
        }
        boolean key17 = super.isKeyPressed(17);
        boolean flag18 = activeListener.isFlagSet(18);
        if (!key17 && !flag18) {
            boolean flag24 = activeListener.isFlagSet(24);
            boolean flag13 = activeListener.isFlagSet(13);
            if (!flag24 && !flag13) {
                boolean key4 = super.isKeyPressed(4);
                boolean key35 = super.isKeyPressed(35);
                boolean key21 = super.isKeyPressed(21);
                boolean key25 = super.isKeyPressed(25);
                boolean key28 = super.isKeyPressed(28);
                // Keys 4 and 21 take precedence over 35, 25 and 28.
                if (!key4 && !key21) {
                    if (key35) {
                        // From layer 10 or 0, key 35 goes to screen 17. From any other layer it
                        // goes to screen 1.
                        if (currentLayer != 10 && currentLayer != 0) {
                            switchScreen(1, 35);
                            return;
                        }
                        switchScreen(17, 35);
                        return;
                    }
                    if (key25) {
                        // Key 25 does nothing unless dirty3 is set.
                        if (dirty3) {
                            pendingMode = 1;
                            startTimer(animDelay);
                            return;
                        }
                    } else if (key28) {
                        iapChoice = 2;
                        startPurchase();
                    }
                    return;
                }
                switchScreen(10, 21);
                return;
            }
            return;
        }
    }

    /**
     * Looks up a string by a combined id: the thousands give the table, the rest the entry.
     */
    public final String getStringById(int id) {
        // 2005 gives table 1, entry 5. Ids below 1000 give table -1.
        return getString(id / 1000 - 1, id % 1000);
    }

    public final void showCounters() {
        enterLayer(7);
        Movable node;
        ((Sprite) (node = getEntity(53))).setVisible(true);
        Movable node1;
        ((Sprite) (node1 = getEntity(54))).setVisible(true);
    }

    public final void setCounter(int a, int b) {
        Movable node;
        (node = getEntity(66)).setValue(a, b);
    }

    public final void showAmount(int amount) {
        // Layer 7 is switched inactive before it is entered again.
        setLayerActive(7, false);
        enterLayer(7);
        Movable node;
        (node = getEntity(65)).showAmount(amount);
    }

    /**
     * Hides both counter nodes when the amount is used up, otherwise passes it on.
     */
    public final void updateAmount(int amount) {
        // Zero or below hides both counter nodes. Otherwise only node 54 gets the amount.
        if (amount <= 0) {
            Movable node;
            ((Sprite) (node = getEntity(53))).setVisible(false);
            Movable node1;
            ((Sprite) (node1 = getEntity(54))).setVisible(false);
            return;
        }
        Movable node;
        (node = getEntity(54)).updateAmount(amount);
    }

    public final void hideOverlays() {
        hideLayer(7);
        hideLayer(3);
        setLayerActive(7, false);
        setLayerActive(3, false);
    }

    public final void onNodeDone(Movable node) {
        refreshLayout();
    }

    private boolean isPanelReady(int panel, int slot) {
        boolean ready = true;
        Movable sprite;

        // With no node at the slot, the panel counts as ready.
        if ((sprite = (Movable) findAt(panel, slot, 999)) != null)
        {
            ready = sprite.isFinished();
        }

        return ready;
    }

    public final int panelCount() {
        return 1;
    }

    public final int[] panelCoords() {
        return null;
    }

    public final void updateGauge(int value) {
        Movable node;
        (node = getEntity(45)).updateGauge(value);
    }

    public final void updateTimer(int value) {
        Movable node;
        (node = getEntity(8)).updateTimer(value);
    }

    public final void updateLives(int value) {
        Movable node;
        (node = getEntity(4)).updateLives(value);
        Movable node1;
        (node1 = getEntity(463)).updateLivesIcon(value);
    }

    public final void updateBonus(int value) {
        Movable node;
        // Nodes 447 and 97 may be absent, and the update is skipped then.
        if ((node = getEntity(447)) != null) {
            node.updateBonus(value);
        }
    }

    public final void updateCombo(int value) {
        Movable node;
        if ((node = getEntity(97)) != null) {
            node.updateCombo(value);
        }
    }

    /**
     * Fetches the two bound sets and shows layer 3 with bound checks switched on.
     */
    public final void enableBounds() {
        // Set 0 goes to colorTable and set 1 to colorStore. Only colorStore is checked in
        // drawSprite.
        Engine.cachedNodes.fillBounds(3, 18, 16, 0, colorTable);
        Engine.cachedNodes.fillBounds(3, 18, 16, 1, colorStore);
        setLayerActive(3, false);
        enterLayer(3);
        dirty2 = true;
    }

    public final void disableBounds() {
        dirty2 = false;
        hideLayer(3);
    }

    private void hideCursorAndReset() {
        hideLayer(14);
        enterLayer(3);
        enableBounds();
    }

    /**
     * Draws the sprite unless the point lies inside the stored bounds;
     * in that case both nodes of the slot are switched off instead.
     */
    public final void drawSprite(int a, int b, int c, int d, int e) {
        // With bounds off, nothing is drawn at all.
        if (dirty2)
        {
            // Each slot has its first node at d + 70 and its second at d + 78, so slots 0 to 7
            // never share a node.
            Movable node = getEntity(d + 70);
            int[] bounds;
            if ((bounds = colorStore) == null)
            {
                return;
            }

            // Bounds hold the x limits at 0 and 2 and the y limits at 1 and 3. The slot's first
            // node draws only when the point falls outside them.
            if (!Engine.itemTable.inBounds(a, bounds[0], bounds[2]) || !Engine.itemTable.inBounds(b, bounds[1], bounds[3]))
            {
                node.drawSprite(a, b, c, d, e);
                return;
            }

            Movable node1 = getEntity(d + 78);
            ((Sprite) node).setEnabled(false);
            ((Sprite) node).setVisible(false);
            ((Sprite) node1).setEnabled(false);
            ((Sprite) node1).setVisible(false);
        }
    }

    /**
     * Runs the attached node to its end at once if it is still going.
     */
    public final void pollEvents() {
        if (currentNode != null && !currentNode.isFinished()) {
            currentNode.runInstant();
            Engine.refresh();
        }
    }

    /**
     * Per-frame update: steps the two-node slide animation and
     * finishes the attached node once it is done.
     */
    public final void updateScreen() {
        // Key input state is reset at the start of every frame.
        Engine.keyInput.setState(Engine.keyInput.getMode(), false, false);
        if (dirty2 && lastIndexD != -1) {
            // The sequence only advances while nothing at slot 14 of the HUD layer is still
            // running.
            if (isPanelReady(hudLayerId, 14)) {
                int limitX = Engine.keyInput.getKeyCode();
                // Slide sequence. 0 moves node 0 left to x 0, then waits. 1 moves node 1 left. 2
                // waits. 3 scrolls node 1 through its entries. 4 waits. 5 slides both nodes right
                // to limitX and, after the wait, resets and returns to -1.
                switch (lastIndexD) {
                case 0: {
                    int x;
                    if ((x = menuNodes[0].getX()) > 0) {
                        int newX;
                        if ((newX = x - Engine.itemTable.getCost(cursorY2)) < 0) {
                            newX = 0;
                            // The 166 wait is set only on the frame that reaches 0. If node 0 was
                            // already at 0, the leftover modeTimer is used.
                            modeTimer = 166;
                        }
                        menuNodes[0].setPosition(newX, menuNodes[0].getY());
                        break;
                    }
                    if ((modeTimer -= Engine.timeStep) < 0) {
                        modeTimer = 0;
                        lastIndexD = 1;
                        // scrollOrigin keeps node 1's y, which it holds while sliding in state 1.
                        scrollOrigin = menuNodes[1].getY();
                    }
                    break;
                }
                case 1: {
                    int x;
                    if ((x = menuNodes[1].getX()) > 0) {
                        int newX;
                        if ((newX = x - Engine.itemTable.getCost(cursorY2)) < 0) {
                            newX = 0;
                            // Several entries lead to the scroll states after a 500 wait. A single
                            // entry skips scrolling and waits 2000 before sliding back.
                            if ((stepAz = Engine.cachedNodes.getCount(menuNodes[1].menuButtons, menuNodes[1].state)) > 1) {
                                // stepAy is the list size shifted left by 10, so a size of 3
                                // becomes 3072. stepBa is the start offset. stepBb, the start plus
                                // the reserve, is where a wrapped scroll restarts.
                                stepAy = Engine.cachedNodes.getSize(menuNodes[1].menuButtons, menuNodes[1].state) << 10;
                                stepBb = (stepBa = menuNodes[1].getOffsetY()) + menuNodes[1].getAmmoReserve();
                                scrollLimit = 0;
                                modeTimer = 500;
                            } else {
                                modeTimer = 2000;
                            }
                            lastIndexD = 2;
                        }
                        menuNodes[1].setPosition(newX, scrollOrigin);
                    }
                    break;
                }
                case 2:
                    if ((modeTimer -= Engine.timeStep) < 0) {
                        modeTimer = 0;
                        if (stepAz > 1) {
                            lastIndexD = 3;
                            break;
                        }
                        modeTimer = 2000;
                        lastIndexD = 5;
                    }
                    break;
                case 3: {
                    int newY;
                    // Moves node 1 up one step per frame. Falling below stepBa - stepAy, one full
                    // run of the list, wraps it to stepBb and counts the wrap in scrollLimit.
                    if ((newY = menuNodes[1].getY() - Engine.itemTable.getCost(gridRows)) < stepBa - stepAy) {
                        newY = stepBb;
                        scrollLimit++;
                    }
                    if (scrollLimit == 0) {
                        // Stop point before any wrap is the last of stepAz entries. With stepAy
                        // 3072 and stepAz 3, step is 1024 and the node stops at stepBa - 2048.
                        int step = stepAy / stepAz;
                        int span = (stepAz - 1) * step;
                        if (newY < stepBa - span) {
                            newY = stepBa - span;
                            lastIndexD = 4;
                            modeTimer = 500;
                        }
                    }
                    menuNodes[1].setPosition(menuNodes[1].getX(), newY);
                    break;
                }
                case 4:
                    if ((modeTimer -= Engine.timeStep) < 0) {
                        modeTimer = 1000;
                        lastIndexD = 5;
                    }
                    break;
                case 5: {
                    int x;
                    if ((x = menuNodes[0].getX()) < limitX) {
                        int newX;
                        if ((newX = x + Engine.itemTable.getCost(gridColumns)) > limitX) {
                            newX = limitX;
                        }
                        menuNodes[0].setPosition(newX, menuNodes[0].getY());
                        // Both nodes take the same x so they slide back together.
                        menuNodes[1].setPosition(newX, menuNodes[1].getY());
                        break;
                    }
                    if ((modeTimer -= Engine.timeStep) < 0) {
                        hideCursorAndReset();
                        modeTimer = 0;
                        lastIndexD = -1;
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }

        if (currentNode != null) {
            if (activeListener.isFlagSet(4)) {
                hideLayer(4);
            }

            // detachEntity runs before currentNode is cleared and sets screenState to 2. Layer 4
            // returns only when flag 4 is off.
            if (currentNode.isFinished()) {
                hideResult();
                detachEntity();
                currentNode = null;
                if (!activeListener.isFlagSet(4)) {
                    enterLayer(4);
                }
            }
        }

        super.updateScreen();
    }

    /**
     * Sets the frame of the second node of a slot.
     */
    public final void animateSprite(int a, int b, int c, int d, int e) {
        Movable node;
        (node = getEntity(d + 78)).setFrame(a, b, c, e);
    }

    public final void showEffectLayers()
    {
        enterLayer(4);
        enterLayer(21);
    }

    public final void swapBuffers() {
        hideLayer(4);
    }

    /**
     * Lays out the four nodes of a bar: the first two for the given length,
     * the last two for the length computed from c and d; the last node is
     * only shown while c is positive.
     */
    private void drawBar(int[] ids, int a, int b, int c, int d) {
        int offset = b + extraDistance;

        Movable node;
        int x = (node = getEntity(ids[0])).getX();
        int y = node.getY();
        // The first node spans b plus extraDistance, and the second is placed at its end.
        node.setBaseBounds(x, y, offset, cursorX);
        ((Sprite) node).setVisible(true);

        GameLogic listener;
        Movable node1;
        (node1 = (listener = activeListener).getEntity(ids[1])).setPosition(x + offset, y);
        node1.setBaseBounds(x + Engine.tileOffset, y, Clock.tickRate << 10, cursorX);
        ((Sprite) node1).setVisible(true);

        Movable node2 = getEntity(ids[2]);
        // Length of the second part, reduced by pageCount.
        int width = Engine.itemTable.toCell(Engine.itemTable.toTile(c, d), b) - pageCount;
        int x2 = node2.getX();
        int y2 = node2.getY();
        ((Sprite) node2).setVisible(true);
        node2.setBaseBounds(x2, y2, width, cursorX);

        Movable node3;
        (node3 = listener.getEntity(ids[3])).setPosition(x2 + width, y2);
        node3.setBaseBounds(x2 + Engine.tileOffset, y2, Clock.tickRate << 10, cursorX);
        // The end node of the second part shows only for positive c. Its position and bounds are
        // still set.
        if (c <= 0)
        {
            ((Sprite) node3).setVisible(false);
            return;
        }
        ((Sprite) node3).setVisible(true);
    }

    public final void fadeRegion(int a, int b, int c, int d, int e) {
        // b picks row 0 or 1. Index 4 of a row is sized here, and drawBar uses only the first
        // four.
        Movable node;
        (node = getEntity(keyCodes[b][4])).setDimensions(a, e);
        drawBar(keyCodes[b], 7, baseY3, c, d);
    }

    /**
     * Switches off every node of the given key code group.
     */
    public final void setGravity(int value) {
        // Covers all five nodes of the row, including the one at index 4.
        for (int i = 0; i < keyCodes[value].length; i++) {
            Movable node;
            ((Sprite) (node = getEntity(keyCodes[value][i]))).setEnabled(false);
            ((Sprite) node).setVisible(false);
        }
    }

    /**
     * Draws the first bar group with a length scaled by frameIndex percent.
     */
    public final void drawScaledBar(int a, int b) {
        // Multiplying before dividing keeps precision: b 200 at frameIndex 75 gives 150.
        int width = b * frameIndex / 100;
        drawBar(keyCodesA, 4, width, a, b);
    }

    public final void setSize(int a, int b) {
        drawBar(keyCodesB, 4, selectedItem2, a, b);
    }

    /**
     * Resets the screen state, hides layer 16 and switches off the second cached node.
     */
    public final void respawn() {
        screenState = 0;
        hideLayer(16);
        ((Sprite) cache[1]).setEnabled(false);
        ((Sprite) cache[1]).setVisible(false);
    }

    /**
     * Switches off both nodes of the given slot.
     */
    public final void selectItem(int id) {
        Movable node;
        Movable node1;
        ((Sprite) (node = getEntity(id + 70))).setEnabled(false);
        ((Sprite) node).setVisible(false);
        ((Sprite) (node1 = getEntity(id + 78))).setEnabled(false);
        ((Sprite) node1).setVisible(false);
    }

    /**
     * Attaches a node to run, places the two frame nodes and shows the result view.
     */
    public final void attachEntity(Movable node) {
        currentNode = node;
        nodeStoreB[0] = getEntity(98);
        nodeStoreB[0].setPosition(0, -ScriptPlayer.counter);
        nodeStoreB[1] = getEntity(99);
        nodeStoreB[1].setPosition(0, Engine.keyInput.getY());
        setResultVisible();
        enterLayer(16);
        enterLayer(21);
        hideLayer(14);
        hideLayer(7);
        hideLayer(3);
        ((Sprite) nodeStoreB[0]).setVisible(true);
        nodeStoreB[0].setPosition(0, -ScriptPlayer.counter);
        ((Sprite) nodeStoreB[1]).setVisible(true);
        nodeStoreB[1].setPosition(0, Engine.keyInput.getY());
        Movable node2;
        ((Sprite) (node2 = getEntity(114))).setEnabled(true);
        ((Sprite) node2).setVisible(true);
        // screenState is 1 while a node is attached, 2 after detach and 0 after respawn. getHealth
        // returns it.
        screenState = 1;
    }

    public final void detachEntity() {
        screenState = 2;
        Movable node;
        ((Sprite) (node = getEntity(114))).setEnabled(false);
        ((Sprite) node).setVisible(false);
        enterLayer(3);
        Battle battle;
        if ((battle = GameState.currentMode).getSelected() != null) {
            enterLayer(7);
        }
    }

    public final int getHealth() {
        return screenState;
    }

    private static int sliceCountFor(short[][] rows)
    {
        int count;
        // Compares by reference, not by content.
        if (rows == unitTable)
        {
            count = 4;
        }
        else
        {
            count = 5;
        }

        return count;
    }

    private static int sliceStepFor(short[][] rows)
    {
        int step;
        if (rows == unitTable)
        {
            step = 5;
        }
        else
        {
            step = 10;
        }

        return step;
    }

    /**
     * Copies the 18 rows from the Table arrays into unitTable and stores,
     * for each row, the type derived from its first value and its value at
     * index 9 into Battle.bottomCoords.
     */
    public static void loadTileData()
    {
        for (int i = 0; i < 18; i++)
        {
            short[] row = null;
            switch (i)
            {
                case 0:
                    row = new short[Table.tableA[0].length];
                    System.arraycopy(Table.tableA[0], 0, row, 0, row.length);
                    break;
                case 1:
                    row = new short[Table.tableB[0].length];
                    System.arraycopy(Table.tableB[0], 0, row, 0, row.length);
                    break;
                case 2:
                    row = new short[Table.tableA[2].length];
                    System.arraycopy(Table.tableA[2], 0, row, 0, row.length);
                    break;
                case 3:
                    row = new short[Table.tableC[0].length];
                    System.arraycopy(Table.tableC[0], 0, row, 0, row.length);
                    break;
                case 4:
                    row = new short[Table.tableC[2].length];
                    System.arraycopy(Table.tableC[2], 0, row, 0, row.length);
                    break;
                case 5:
                    row = new short[Table.tableA[1].length];
                    System.arraycopy(Table.tableA[1], 0, row, 0, row.length);
                    break;
                case 6:
                    row = new short[Table.tableB[2].length];
                    System.arraycopy(Table.tableB[2], 0, row, 0, row.length);
                    break;
                case 7:
                    row = new short[Table.tableB[1].length];
                    System.arraycopy(Table.tableB[1], 0, row, 0, row.length);
                    break;
                case 8:
                    row = new short[Table.tableC[1].length];
                    System.arraycopy(Table.tableC[1], 0, row, 0, row.length);
                    break;
                case 9:
                    row = new short[Table.tableD[0].length];
                    System.arraycopy(Table.tableD[0], 0, row, 0, row.length);
                    break;
                case 10:
                    row = new short[Table.tableD[2].length];
                    System.arraycopy(Table.tableD[2], 0, row, 0, row.length);
                    break;
                case 11:
                    row = new short[Table.cachedNodes[1].length];
                    System.arraycopy(Table.cachedNodes[1], 0, row, 0, row.length);
                    break;
                case 12:
                    row = new short[Table.tableE[0].length];
                    System.arraycopy(Table.tableE[0], 0, row, 0, row.length);
                    break;
                case 13:
                    row = new short[Table.tableE[2].length];
                    System.arraycopy(Table.tableE[2], 0, row, 0, row.length);
                    break;
                case 14:
                    row = new short[Table.tableD[1].length];
                    System.arraycopy(Table.tableD[1], 0, row, 0, row.length);
                    break;
                case 15:
                    row = new short[Table.cachedNodes[0].length];
                    System.arraycopy(Table.cachedNodes[0], 0, row, 0, row.length);
                    break;
                case 16:
                    row = new short[Table.tableE[1].length];
                    System.arraycopy(Table.tableE[1], 0, row, 0, row.length);
                    break;
                case 17:
                    row = new short[Table.cachedNodes[2].length];
                    System.arraycopy(Table.cachedNodes[2], 0, row, 0, row.length);
                    break;
                default:
                    break;
            }
            // Each row is a fresh copy, so later writes to unitTable, such as the value at index
            // 5, leave the Table arrays as they are.
            unitTable[i] = row;

            // Every row needs at least one value. Rows whose kind matches below also need at least
            // ten.
            int kind = unitTable[i][0] % 1000;
            int tileType = 0;
            short tileData = 0;
            switch (kind)
            {
                case 164:
                case 165:
                case 166:
                    tileType = 0;
                    tileData = unitTable[i][9];
                    break;

                case 167:
                case 168:
                case 169:
                    tileType = 2;
                    tileData = unitTable[i][9];
                    break;

                case 170:
                case 171:
                case 172:
                    tileType = 1;
                    tileData = unitTable[i][9];
                    break;

                case 173:
                case 174:
                case 175:
                    tileType = 3;
                    tileData = unitTable[i][9];
                    break;

                case 176:
                case 177:
                case 178:
                    tileType = 4;
                    tileData = unitTable[i][9];
                    break;

                case 179:
                case 180:
                case 181:
                    tileType = 5;
                    tileData = unitTable[i][9];
                    break;

                // Any other kind keeps type 0 and data 0.
                default:
                    break;
            }
            // Two entries per row: row 3 writes its type to index 6 and its data to index 7.
            Battle.bottomCoords[i << 1] = tileType;
            Battle.bottomCoords[0x01 + (i << 1)] = tileData;
        }
    }

    /**
     * Counts the rows of unitTable whose value at index 5 is 9.
     */
    private static int countFullTiles()
    {
        int count = 0;
        // Rows of unitTable are null until loadTileData has run.
        for (int i = 0; i < unitTable.length; i++)
        {
            if (unitTable[i][5] == 9)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds or removes a slot index from pendingSlots.
     * When adding, the number of used slots is counted; when all are used,
     * the oldest row is set back to 8, the queue shifts down one and the new
     * slot takes the last spot. When removing, the slot is taken out and the
     * rest shifts down, leaving -1 at the end.
     */
    private void updatePendingSlots(int slot, boolean add)
    {
        if (add)
        {
            Battle.currentIndex = -1;
            int count = 0;
            for (int i = 0; i < pendingSlots.length; i++)
            {
                if (pendingSlots[i] != -1)
                {
                    count++;
                }
            }

            // pendingAction gets the count from before the new slot is added.
            pendingAction = count;
            if (count > 0)
            {
                if (count == pendingSlots.length)
                {
                    // The queue is full, so the row of the oldest slot gets 8 at index 5 and that
                    // slot drops out. The new slot goes to the end.
                    unitTable[pendingSlots[0]][5] = 8;
                    for (int i = 0; i < pendingSlots.length - 1; i++)
                    {
                        pendingSlots[i] = pendingSlots[i + 1];
                    }
                    pendingSlots[pendingSlots.length - 1] = (short) slot;
                    return;
                }
                // Used entries are packed at the front, which the removal branch keeps by shifting
                // down. So count is the first free index.
                pendingSlots[count] = (short) slot;
            }
            return;
        }

        int found = -1;
        // Only the first match is taken out. A slot not in the queue leaves it unchanged.
        for (int i = 0; i < pendingSlots.length; i++)
        {
            if (pendingSlots[i] == slot)
            {
                found = i;
                break;
            }
        }

        if (found != -1)
        {
            for (int i = found; i < pendingSlots.length - 1; i++)
            {
                pendingSlots[i] = pendingSlots[i + 1];
            }
            pendingSlots[pendingSlots.length - 1] = -1;
        }
    }
}
