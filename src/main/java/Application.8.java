public final class Application extends World implements GameLogic {
    public static int currentID;
    public static int selectPieceID;
    public static int extendPageCount;
    public static int longClicks;
    public static int realyClickID;
    private String[][] result;
    public static GameLogic handler;
    private byte[][] states;
    public static boolean openOnlineManual;
    public static boolean openOnlineIap;
    private int takeTypeA;
    private int takeTypeB;
    private Widget[] widgets;
    private Widget[] shopWidgets;
    private Widget[] dialogWidgets;
    private Widget leftAnchor;
    private Widget rightAnchor;
    private Widget titleWidget;
    private Widget backWidget;
    private short[][] tableData;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private boolean dirty;
    private static int[][] slotFrames = {{57, 58, 59, 60, 55}, {61, 62, 63, 64, 56}};
    private static short[][] buyLevelTable = {{216, 219, 7, 0, 0, 10, 235, 0, 0, 0, 7}};
    private static short[][] cashTable = {{216, 219, 0, 0, 0, 60, 235, 0, 0, 0, 7}, {218, 220, 4, 0, 0, 130, 236, 0, 0, 0, 7}};
    public static short[][] gunTable = new short[18][];
    private int shopState;
    private boolean purchasing;
    public static int selectedCashIndex;
    private int focusState;
    private int currentTab;
    private static int[] shiftedWidgetIds = {257, 269, 251, 247, 275, 263, 281, 591, 331, 318};
    private int[] selectedRow;
    private int[] cursorSlot;
    private int[] rowCount;
    private boolean needsRefresh;
    private boolean animating;
    private static int shownLevel = -1;
    private static int shownCoins = -1;
    private static int shownGems = -1;
    private int cashOptionCount;
    private int cashIndex;
    private int stateTimer;
    private boolean directPurchase;
    private int pendingAction;
    public static boolean iapEnabled;
    private Widget[] popupWidgets;

    // Moves the shop widgets by half the distance between the two anchors.
    private void centerShopWidgets() {
        // Shifting binds looser than subtraction, so this is (right - left) / 2 rounded down.
        // Example: anchors 100 apart give 50.
        int offset = rightAnchor.x - leftAnchor.x >> 1;
        for (int i = 0; i < shiftedWidgetIds.length; i++) {
            Widget widget;
            (widget = (Widget) handler.getEntity(shiftedWidgetIds[i])).setPosition(widget.x + offset, widget.getY());
        }
    }

    private void showIapPreview(boolean show) {
        Widget widget = (Widget) handler.getEntity(331);
        if (show) {
            updateMarker(1, 0, cashTable);
            updateIcon(1, 0, cashTable);
            updateTitle(cashTable);
            updateDescription(1, 0, cashTable);
            widgets[20].setVisible(true);
            widgets[26].setVisible(true);
            widgets[87].setVisible(true);
            widgets[86].setVisible(true);
            // The preview always shows row 0 of the cash table in slot 1. The amount widget
            // appears only on tab 2.
            widget.setVisible(currentTab == 2);
            widget.setText(formatNumber(1000));
            return;
        }
        widgets[87].setVisible(false);
        widget.setVisible(false);
    }

    private void setSlotWidgetsVisible(boolean visible) {
        // Covers widgets 15 to 83 except 81 to 83, skipping empty entries, plus widget 85.
        for (int i = 15; i < 84; i++) {
            if ((i < 81 || i > 83) && widgets[i] != null) {
                widgets[i].setVisible(visible);
            }
        }
        widgets[85].setVisible(visible);
    }

    /**
     * The argument is ignored; this always hides the stats, the title and widget 85.
     */
    private void hideStats(boolean visible) {
        for (int i = 57; i <= 80; i++) {
            widgets[i].setVisible(false);
        }
        widgets[85].setVisible(false);
        widgets[84].setVisible(false);
    }

    private void refreshGunList() {
        rowCount[currentTab] = gunTable.length;
        // Input is ignored while an unlock animation runs, so the selection cannot move under it.
        if (!animating) {
            handleListInput(currentTab);
        }
        // An active animation forces a redraw every call, even without a pending refresh.
        if (!needsRefresh && !animating) {
            return;
        }
        needsRefresh = false;
        int row;
        // Row shown in slot 0, wrapped once. Example: selected row 1, cursor slot 3, 18 rows gives
        // row 16, so the slots show 16, 17, 0, 1.
        if ((row = selectedRow[currentTab] - cursorSlot[currentTab]) < 0) {
            row += rowCount[currentTab];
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
            if (row >= rowCount[currentTab]) {
                row -= rowCount[currentTab];
            }
        }
        // A grade g lights the first g+1 of the five frames (34 lit, 33 unlit), so at least one is
        // always lit.
        int grade = gradeOf(gunTable[selectedRow[currentTab]][15], 0, 15, 20, 30, 40);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            widgets[i + 57].setImage(frame, true, GameCanvas.sprites);
            widgets[i + 57].setVisible(true);
        }
        grade = gradeOf(GameCanvas.converter.convert(gunTable[selectedRow[currentTab]][12] * 100), 0, 50, 70, 90, 200);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            widgets[i + 62].setImage(frame, true, GameCanvas.sprites);
            widgets[i + 62].setVisible(true);
        }
        short value = gunTable[selectedRow[currentTab]][13];
        grade = gradeOf(value, 0, 9, 16, 20, 200);
        // A value of -1 forces grade 5, which lights all five frames.
        if (value == -1) {
            grade = 5;
        }
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            widgets[i + 67].setImage(frame, true, GameCanvas.sprites);
            widgets[i + 67].setVisible(true);
        }
        // lower values rate higher here
        grade = 4 - gradeOf(gunTable[selectedRow[currentTab]][14], 0, 1000, 1200, 1500, 2500);
        for (int i = 0; i < 5; i++) {
            int frame = 34;
            if (i > grade) {
                frame = 33;
            }
            widgets[i + 72].setImage(frame, true, GameCanvas.sprites);
            widgets[i + 72].setVisible(true);
        }
        widgets[77].setVisible(true);
        widgets[78].setVisible(true);
        widgets[79].setVisible(true);
        widgets[80].setVisible(true);
        int selected = selectedRow[currentTab];
        updateScrollBar(cursorSlot[currentTab], selected);
    }

    private void updateMarker(int slot, int row, short[][] table) {
        int frame = 36;
        // Only the four list slots own a highlight widget, so the highlight is hidden only for
        // slots 0 to 3.
        if (slot < 4) {
            widgets[slot + 15].setVisible(false);
        }
        if (isLevelKind(table[row][kindColumn(table)])) {
            frame = 38;
        }
        if (slot == cursorSlot[currentTab] && focusState != 0) {
            widgets[slot + 15].setVisible(true);
        }
        widgets[slot + 19].setImage(frame, true, GameCanvas.sprites);
    }

    private void updateIcon(int slot, int row, short[][] table) {
        int style = 13;
        if (currentTab == 0) {
            style = 9;
        }
        widgets[slot + 25].setStyle(3, style);
        short icon = table[row][2];
        widgets[slot + 25].setImage(icon, true, GameCanvas.sprites);
    }

    private void updateTitle(short[][] table) {
        short name = table[selectedRow[currentTab]][0];
        // Only the last three digits of the id pick the string, so 1216 and 216 show the same
        // text.
        widgets[84].setText(getString(1, name % 1000));
        widgets[84].setVisible(true);
    }

    private void updateValueLabel(short[][] table) {
        short text = table[selectedRow[currentTab]][1];
        widgets[86].setVisible(false);
        widgets[85].setVisible(false);
        // With focus 0 both value labels stay hidden. Tabs 1 and 2 use widget 86 and the other
        // tabs widget 85.
        if (focusState != 0) {
            if (currentTab == 1 || currentTab == 2) {
                widgets[86].setText(getString(1, text % 1000));
                widgets[86].setVisible(true);
                return;
            }
            widgets[85].setText(getString(1, text % 1000));
            widgets[85].setVisible(true);
        }
    }

    private void updatePrice(int slot, int row, short[][] table) {
        short kind;
        // Special and unlockable kinds show no price icon. Level kinds, kind 6 and kind 7 each get
        // their own frame, and every other kind uses frame 25.
        if (!isSpecialKind(kind = table[row][kindColumn(table)]) && !isUnlockableKind(kind)) {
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
            widgets[slot + 37].setStyle(3, style);
            widgets[slot + 37].setImage(frame, true, GameCanvas.sprites);
            widgets[slot + 37].setVisible(true);
            return;
        }
        widgets[slot + 37].setVisible(false);
    }

    private void updateStatus(int slot, int row, short[][] table) {
        short kind;
        boolean levelKind = isLevelKind(kind = table[row][kindColumn(table)]);
        boolean unlockableKind = isUnlockableKind(kind);
        boolean specialKind = isSpecialKind(kind);
        boolean visible = true;
        int style = 1;
        int frame = 40;
        if (levelKind) {
            if (slot == cursorSlot[currentTab] && focusState != 0) {
                frame = 40;
            }
        } else if (unlockableKind) {
            // Frame 58 means the slot was highlighted on an earlier pass. The animation is reset
            // and the status redrawn, then another refresh pass is requested with the animation
            // stopped.
            if (widgets[slot + 43].getImage() == 58) {
                resetUnlockAnimation();
                updateStatus(slot, row, table);
                animating = false;
                needsRefresh = true;
            } else {
                frame = 57;
                if (slot == cursorSlot[currentTab] && focusState != 0) {
                    frame = 58;
                    // Keeps the list redrawing every frame while the highlighted slot is
                    // unlockable.
                    animating = true;
                }
            }
        } else if (specialKind) {
            widgets[91].setVisible(true);
            style = 20;
            // Kind 8 uses frame 0 and kind 9 uses frame 1, both in style 20.
            frame = kind == 8 ? 0 : 1;
        } else {
            visible = false;
        }
        widgets[slot + 43].setStyle(3, style);
        widgets[slot + 43].setImage(frame, false, GameCanvas.sprites);
        widgets[slot + 43].setVisible(visible);
    }

    private void updateDescription(int slot, int row, short[][] table) {
        short kind;
        if (isUnlockableKind(kind = table[row][kindColumn(table)])) {
            widgets[slot + 49].setVisible(false);
            widgets[slot + 31].setVisible(false);
            return;
        }
        if (isSpecialKind(kind)) {
            // Only kind 9 carries a caption; kind 8 clears the text.
            String text = kind == 9 ? getString(1, 282) : "";
            widgets[slot + 31].setText(text);
            widgets[slot + 49].setVisible(false);
            widgets[slot + 31].setVisible(true);
            return;
        }
        // Descriptions are written only in shop state 0. In other states the slot text keeps
        // whatever was last set.
        if (shopState == 0 && currentTab == 3) {
            widgets[slot + 31].setText(getString(1, 284));
            widgets[slot + 31].setVisible(true);
            return;
        }
        if (shopState == 0) {
            String text = formatNumber(table[row][priceColumn(table)]);
            if (isLevelKind(table[row][kindColumn(table)])) {
                int levelColumn;
                // The gun table keeps the level in column 3 and the other tables in column 4.
                if (table == gunTable) {
                    levelColumn = 3;
                } else {
                    levelColumn = 4;
                }
                short level = table[row][levelColumn];
                text = new StringBuffer().append(getString(1, 200)).append(level).toString();
            }
            widgets[slot + 49].setText(text);
            widgets[slot + 49].setVisible(true);
            widgets[slot + 31].setVisible(false);
        }
    }

    // Maps a value onto a grade from 0 to 4 using the given upper bounds.
    private static int gradeOf(int value, int unused, int bound1, int bound2, int bound3, int bound4) {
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
        // The level is zero-based and shown plus one. The cached values start at -1, so the first
        // call writes the label.
        if (shownLevel != PlayerData.level) {
            String text = new StringBuffer().append(getString(1, 200)).append(PlayerData.level + 1).toString();
            widgets[2].setText(text);
            shownLevel = PlayerData.level;
        }
    }

    public final void updateCoinsLabel() {
        // Widgets 3 and 4 may be absent. The cache stops the text being rebuilt every frame.
        if (widgets[3] != null && shownCoins != PlayerData.coins) {
            String text = formatNumber(PlayerData.coins);
            widgets[3].setText(text);
            shownCoins = PlayerData.coins;
        }
    }

    public final void updateGemsLabel() {
        if (widgets[4] != null && shownGems != PlayerData.gems) {
            String text = formatNumber(PlayerData.gems);
            widgets[4].setText(text);
            shownGems = PlayerData.gems;
        }
    }

    // Formats a number with thousands separators.
    public static String formatNumber(int value) {
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String separator = ",";
        String text = "";
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        // Lower groups are zero-padded to three digits and the top group is not. Example: 1000000
        // builds "000", then ",000", then "000,000", then "1,000,000".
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
            // Runs once the last group is reached. That group is non-zero here because value was
            // at least 1000, and clearing it ends the loop.
            if (group != 0) {
                text = new StringBuffer().append(group).append(separator).append(text).toString();
                group = 0;
            }
        }
        return text;
    }

    private static boolean isLevelKind(int kind) {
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
        rowCount[currentTab] = itemTable.length;
        if (!animating) {
            handleListInput(currentTab);
        }
        if (!needsRefresh && !animating) {
            return;
        }
        needsRefresh = false;
        int row;
        if ((row = selectedRow[currentTab] - cursorSlot[currentTab]) < 0) {
            row += rowCount[currentTab];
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
            if (row >= rowCount[currentTab]) {
                row -= rowCount[currentTab];
            }
        }
        for (int i = 0; i < 5; i++) {
            widgets[i + 57].setVisible(false);
            widgets[i + 62].setVisible(false);
            widgets[i + 67].setVisible(false);
            widgets[i + 72].setVisible(false);
        }
        widgets[77].setVisible(false);
        widgets[78].setVisible(false);
        widgets[79].setVisible(false);
        widgets[80].setVisible(false);
        int selected = selectedRow[currentTab];
        updateScrollBar(cursorSlot[currentTab], selected);
    }

    private void refreshBuyLevel() {
        centerShopWidgets();
        // Offer pages hold a single row drawn into slot 1.
        rowCount[currentTab] = 1;
        handleListInput(currentTab);
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        updateMarker(1, 0, buyLevelTable);
        updateIcon(1, 0, buyLevelTable);
        updatePrice(1, 0, buyLevelTable);
        updateStatus(1, 0, buyLevelTable);
        updateDescription(1, 0, buyLevelTable);
        widgets[86].setText(getString(1, 325));
    }

    private void refreshSpecialOffer() {
        centerShopWidgets();
        rowCount[currentTab] = 1;
        handleListInput(currentTab);
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        int deviceType = GameCanvas.instance.getDeviceType();
        if (cursorSlot[currentTab] == 1) {
            // Device types 2 and 8 get string 262 instead of 255.
            int alternate = deviceType != 2 && deviceType != 8 ? 0 : 1;
            widgets[86].setText(getString(1, alternate != 0 ? 262 : 255));
            widgets[86].setVisible(true);
            return;
        }
        if (cursorSlot[currentTab] == 2) {
            widgets[86].setText(getString(1, 325));
            widgets[86].setVisible(true);
            return;
        }
        widgets[86].setVisible(false);
    }

    private void openCashShop() {
        String firstProduct = GameCanvas.instance.getProductId(1);
        String secondProduct = GameCanvas.instance.getProductId(2);
        // With no product at all, only a message is shown and no layer changes.
        if (firstProduct == null && secondProduct == null) {
            openMessageDialog();
            dialogWidgets[10].setText(getString(1, 258));
            return;
        }
        closeLayer(26);
        closeLayer(31);
        openLayer(27);
        shopState = 4;
        cashIndex = 0;
        needsRefresh = true;
        directPurchase = true;
        cashOptionCount = 2;
        // With one product, the index points at the one that exists: a missing first product
        // leaves index 1.
        if (firstProduct == null) {
            cashOptionCount--;
            cashIndex = 1;
        } else if (secondProduct == null) {
            cashOptionCount--;
            cashIndex = 0;
        } else {
            String testFlag;
            // Two identical products collapse to one option only when the IAP-Test property is
            // "1".
            if (firstProduct.equals(secondProduct) && (testFlag = GameCanvas.instance.getProperty("IAP-Test")).equals("1")) {
                cashOptionCount--;
                cashIndex = 0;
            }
        }
        // The single layout uses shop widgets 2, 5, 8, 11 and 14; the two-option layout uses the
        // rest.
        boolean single = cashOptionCount == 1;
        shopWidgets[0].setVisible(!single);
        shopWidgets[1].setVisible(!single);
        shopWidgets[3].setVisible(!single);
        shopWidgets[4].setVisible(!single);
        shopWidgets[6].setVisible(!single);
        shopWidgets[7].setVisible(!single);
        shopWidgets[9].setVisible(!single);
        shopWidgets[10].setVisible(!single);
        shopWidgets[12].setVisible(!single);
        shopWidgets[13].setVisible(!single);
        shopWidgets[2].setVisible(single);
        shopWidgets[5].setVisible(single);
        shopWidgets[8].setVisible(single);
        shopWidgets[11].setVisible(single);
        shopWidgets[14].setVisible(single);
        needsRefresh = true;
        // Draws the page at once rather than waiting for the next update.
        updateCashShop();
    }

    private void updateCashShop() {
        if (((Widget) handler.getEntity(332)).isClicked()) {
            System.out.println("SHOP_CASH1_BG");
            needsRefresh = true;
            cashIndex = 0;
            GameCanvas.instance.playSound(26);
            // selectedCashIndex is set before requestPurchase is called. A click on 332 or 333
            // selects that option first, while 334 buys the current one.
            startPurchase();
            selectedCashIndex = cashIndex;
            GameCanvas.instance.requestPurchase();
        } else if (((Widget) handler.getEntity(333)).isClicked()) {
            System.out.println("SHOP_CASH2_BG");
            needsRefresh = true;
            cashIndex = 1;
            GameCanvas.instance.playSound(26);
            startPurchase();
            selectedCashIndex = cashIndex;
            GameCanvas.instance.requestPurchase();
        } else if (((Widget) handler.getEntity(334)).isClicked()) {
            System.out.println("SHOP_CASH_BG_CENTER");
            needsRefresh = true;
            GameCanvas.instance.playSound(26);
            startPurchase();
            selectedCashIndex = cashIndex;
            GameCanvas.instance.requestPurchase();
        } else if (isHovered(332)) {
            needsRefresh = true;
            cashIndex = 0;
        } else if (isHovered(333)) {
            needsRefresh = true;
            cashIndex = 1;
        }
        // Arrows move the selection only with more than one option, wrapping at both ends.
        // Example: from 0 with two options, left gives 1.
        if (GameCanvas.isKeyPressed(4) && cashOptionCount > 1) {
            GameCanvas.instance.playSound(25);
            cashIndex--;
            if (cashIndex < 0) {
                cashIndex += cashOptionCount;
            }
            needsRefresh = true;
        } else if (GameCanvas.isKeyPressed(8) && cashOptionCount > 1) {
            GameCanvas.instance.playSound(25);
            cashIndex++;
            if (cashIndex >= cashOptionCount) {
                cashIndex -= cashOptionCount;
            }
            needsRefresh = true;
        } else if (!GameCanvas.isKeyPressed(16) && !GameCanvas.isKeyPressed(128) && !((Widget) handler.getEntity(561)).isClicked()) {
            if (GameCanvas.isKeyPressed(256) || ((Widget) handler.getEntity(562)).isClicked()) {
                GameCanvas.instance.playSound(24);
                // Returns to the shop page (layer 26, state 2, timer 5) only when no purchase is
                // pending and the page was not opened directly. Otherwise the cash shop closes.
                if (!GameCanvas.instance.hasPendingPurchase() && !directPurchase) {
                    GameCanvas.instance.playSound(24);
                    shopState = 2;
                    stateTimer = 5;
                    closeLayer(27);
                    openLayer(26);
                } else {
                    closeCashShop();
                }
            }
        } else {
            GameCanvas.instance.playSound(26);
            startPurchase();
            selectedCashIndex = cashIndex;
            pendingAction = 0;
            GameCanvas.instance.requestPurchase();
        }
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        // A single option is drawn in the centre slot 2 using cashIndex. Otherwise slot n shows
        // option n.
        if (cashOptionCount == 1) {
            resetCashSlot(2);
            drawCashIcon(2, cashIndex, cashTable);
            drawCashLabel(2, cashIndex);
            drawCashPrice(2, cashIndex, cashTable);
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
        // The label follows the selected option, with its id reduced to the last three digits.
        short text = cashTable[cashIndex][1];
        shopWidgets[18].setText(getString(1, text % 1000));
    }
}
