public final class Application extends World implements GameLogic {

	public static int cursorX;
	public static int cursorY;
	public static int cursorGid;
	public static int baseOffset;

	private String[][] labels;

	private byte[][] commandBytes;

	public static GameLogic activeListener;

	private byte[][] backgroundData;

	private Block[] layers;

	public static boolean muted, enabled;

	private static boolean fullMapMode = false;

	private Block[] levelRowItems;
	private Block[] bottomItems;

	public static boolean[] enabledFlags = { false, true, true, true, true };
	/**
	 * One row per top-menu column, matching enabledFlags. Columns 1 and 3 use only their first two
	 * entries.
	 */
	public static boolean[][] enabledCells = { {false, true, true}, {true, true, true}, {true, true, true}, {true, true, true}, {true, true, true} };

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
	private Block backButton2;
	private Block cancelItem;

	private static int gunCapacity;
	private static int pageIdTop;
	private static int gunCount;
	private static int auxLayerId;
	private static int altLayerId;
	private static int bankTab;
	private static int rangeMin;

	private static int[] itemIndexes = new int[10];

	private boolean finished, dirty2;

	private static int[][] keyCodes = {
		{ 57, 58, 59, 60, 55 },
		{ 61, 62, 63, 64, 56 }
	};

	public static int pendingAction2;

	private boolean dirty3, flagM, toggleState;

	private int pageIndexBase, pageIndexCurrent;

	public static int spireType;

	public static boolean busy3, showExtraPanels;

	private int levelSubState;

	private boolean isChecked;

	private int column;

	private int cursorPos;

	private boolean exitFlag;

	private Block cursorIcon;
	private Block prayerBar;
	private Block[] actorIcons;
	private Block[] actionButtons;

	private Movable[] minimapTargets;

	/**
	 * Indexed by pageIndexBase, as is menuWidths, so both need 16 entries. Entries 6 and 12 hold
	 * -1.
	 */
	private static int[] menuIds = { 37, 27, 28, 29, 35, 36, -1, 30, 31, 32, 33, 34, -1, 30, 31, 32 };

	private static int[] menuWidths = { 170, 50, 50, 80, 70, 80, 50, 50, 70, 80, 70, 70, 50, 50, 70, 80};

	private int[] menuChoices;
	private boolean[] activeFlags;

	private int bossStage;
	private int optionCount;
	private int currentLayer;
	private boolean helpRequested;

	private boolean initDone;

	public final void challenge() {
		// State 0 opens layer 2. State 1 moves to state 3, which challenge, crouch and stand do
		// not handle, so further input is ignored.
		switch(levelSubState){
			case 0:
				Application app = this;
				((Application)app).hideLayer(10);
				((Application)app).enterLayer(2);
				break;
			case 1:
				app = this;
				Block block = (Block) app.getEntity(182);
				((Application)app).levelSubState = 3;
				block.setText(app.formatLabel(1, 149));

				app.showLevelLayer(gunCapacity, 10);
				break;
		}
	}

	public final void crouch() {
		// State 0 steps the column and state 1 steps the row. Any other state ignores the input.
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

	public final void stand() {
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

		// A pending action of 1 takes its page from spireType instead of the cursor. Both paths
		// clear pendingAction2 to -1 and busy3 to false.
		if(pendingAction2 == 1){
			hideLayer(24);
			pageIndexBase = spireType + 1;
			pageIndexCurrent = pageIndexBase;
			showLevelLayer(pageIdTop, 10);
			pendingAction2 = -1;
			busy3 = false;
			return;
		}

		// Returns without changing the page when the cell's flag is true. Only cells whose flag is
		// false go on to open a page.
		if(enabledCells[column][cursorPos]) return;

		hideLayer(24);
		// Page index is column * 3 + row + 1, so column 2, row 1 gives page 8. With five columns
		// of three rows the range is 1..15, which fits menuIds and menuWidths.
		pageIndexBase = column * 3 + cursorPos + 1;
		pageIndexCurrent = pageIndexBase;
		showLevelLayer(pageIdTop, 10);
		pendingAction2 = -1;
		busy3 = false;
	}

	//刷新上面一行菜单
	private void refreshColumns(){
        // Wraps the column into 0..4, so stepping left from 0 gives 4 and stepping right from 4
        // gives 0. It only works while column is at least -5.
        column = (column + 5) % 5 ;
        final int id = 1 + column;
        Block mk;
        // Moves the marker only when it is not already at the target step, so the move is not
        // restarted on every refresh.
        if( (mk = (Block)getEntity(181) ).getMoveStep() != id) mk.moveTo(id, true, Codec.redock);

        for (int i = 0, tmp; i < 5; i++) {
            // The selected column uses step 40 and the others use 45. A disabled column stays
            // hidden whether or not it is selected.
            tmp = (i == column) ? (enabledFlags[i] ? 40 : -1) : ( enabledFlags[i] ? 45 : -1 );
            if(tmp != -1) {
                if(levelRowItems[i].getMoveStep() != tmp) levelRowItems[i].moveTo(tmp, true, Codec.redock);
                levelRowItems[i].setDirty(true);
            }
            else levelRowItems[i].setDirty(false);
        }

        (mk = (Block)getEntity(180)).setText( formatLabel(1, 150 + column) );
    }

    /**
     * 刷新下面按钮栏
     */
    private void refreshRows(){
        // Row count is 3, or 2 for columns 1 and 3. cursorPos is then wrapped with (cursorPos +
        // yIndex) % yIndex, so -1 with two rows becomes 1. This needs cursorPos no lower than
        // -yIndex.
        int yIndex = 3;

        // 第 1 列和第 3 列只有两行
        boolean cnd = true;
        if(column == 1 || column == 3){
        	yIndex--;

        	cnd = false;
        }

        // These eight items are shown only when the column has three rows. Item 22 is shown only
        // when it has two, so bottomItems needs at least 23 entries.
        bottomItems[8].setDirty(cnd);
        bottomItems[ 5].setDirty(cnd);
        bottomItems[20].setDirty(cnd);
        bottomItems[ 2].setDirty(cnd);
        bottomItems[11].setDirty(cnd);
        bottomItems[14].setDirty(cnd);
        bottomItems[17].setDirty(cnd);
        bottomItems[21].setDirty(cnd);
        bottomItems[22].setDirty(!cnd);


        //光标在当前行数内循环
        cursorPos = (cursorPos + yIndex) % yIndex;
        int i;
        int c_x = column;

        // For each row, the frame at 6 + i is always moved to step 37. The mark at 9 + i is shown
        // only for an enabled cell. Items at 12 + i and 15 + i are always hidden.
        for (i = 0; i < yIndex ; i++) {
            final boolean ok = enabledCells[c_x][i];
            int id = ok ? 47 : -1;

            if(bottomItems[6 + i].getMoveStep() != 37)
        		bottomItems[6 + i].moveTo(37, true, Codec.redock);

            if(id != -1) {
                bottomItems[9 + i].moveTo(id, true, Codec.redock);
                bottomItems[9 + i].setDirty(true);
            }
            else bottomItems[9 + i].setDirty(false);

            bottomItems[12 + i].setDirty(false);

    		bottomItems[15 + i].setDirty(false);
        }
    }

	/**
	 * 获取第一个被按住的选项
	 * @return 选项序号，没有则为 -1
	 */
	public final int getScore(){
		int score = -1;
		// Checks only entities 223..230. The first held one wins.
		for (int i = 0; i < 8 ; i++) {
			Movable mk = (Movable) getEntity( 223 + i );
            final boolean cnd = mk.isHeld();
            if(cnd){
            	score = i;
            	break;
            }
		}
		return score;
	}

	public final void defend(){
		for (int i = 0; i < layers.length; i++) {
			layers[i] = null;
		}
		for (int i = 0; i < levelRowItems.length; i++) {
			levelRowItems[i] = null;
		}
		for (int i = 0; i < bottomItems.length; i++) {
			bottomItems[i] = null;
		}
		for (int i = 0; i < minimapTargets.length; i++) {
			minimapTargets[i] = null;
		}

		clearLayer(20);
		clearLayer(2);
		clearLayer(10);
		clearLayer(8);
		clearLayer(22);
		clearLayer(38);
	}

	public final void dash(){
	}

	/**
	 * 显示加载进度
	 */
	public final void updateLoading(int percent, final boolean done){
		if (!super.isLayerShown(6)) {
			return;
		}
		Codec.instance.debugPrint(new StringBuffer().append("loading:").append(percent).toString());
		Movable bar;
		// The bar entity may be missing. In that case nothing is updated, and done forces 100
		// percent.
		if ((bar = getEntity(451)) != null) {
			if (done) {
				percent = 100;
			}
			bar.setProgress(percent);
		}
	}

	/**
	 * Static state: disables every column and cell, then re-enables only the third entry of
	 * columns 1 and 3.
	 */
	public final void glide(){
		for (int i = 0; i < enabledCells.length; i++) {
			enabledFlags[i] = false;
			final boolean[] cells = enabledCells[i];
			for (int j = 0; j < cells.length; j++) {
				cells[j] = false;
			}
		}
		enabledCells[1][2] = true;
		enabledCells[3][2] = true;
		isChecked = true;
	}

	public final void climb(){
		exitFlag = true;
		showLevelLayer(gunCount, 5);
	}

	public final void cancelExit(){
		exitFlag = false;
		resetInput();
		hideLayer(5);
		// A finished level is resumed here. Otherwise the game itself is resumed.
		if (finished) {
			resumeLevel();
			finished = false;
			return;
		}
		Codec.instance.resumeGame();
	}

	public final boolean isExitPending(){
		return exitFlag;
	}

	public final void shutdown(){
		final int pIdx = pageIndexBase;
		final int id = menuIds[pIdx];

		Movable player = getEntity(437);
		player.setDestination(3, id);
		player.setTarget(0);
		this.cursorIcon.setDestination(3, 19);
		this.cursorIcon.setTarget(0);

		for(int j = 0; j < this.actorIcons.length; ++j) {
			this.actorIcons[j].setDestination(3, 19);
			this.actorIcons[j].setTarget(2);
		}

		this.prayerBar.setDestination(3, 19);
		this.prayerBar.setTarget(3);

		for(int j = 0; j < this.actionButtons.length; ++j) {
			this.actionButtons[j].setDestination(3, 19);
			this.actionButtons[j].setTarget(1);
		}

		this.resetWidgetStates();
	}

	/**
	 * Creates the widgets on layer 32. This must run before shutdown, resetWidgetStates or
	 * bindEntity use them.
	 */
	public final void pauseGame(){
		parseCommandBlock(commandBytes, 33, 32);
		runCommandBlock(backgroundData, 33, 32);

		cursorIcon = new Block(this);
		actorIcons = new Block[5];
		minimapTargets = new Movable[5];
		prayerBar = new Block(this);
		actionButtons = new Block[6];
		attachSprite((Sprite) cursorIcon, 32);
		attachSprite((Sprite)prayerBar, 32);
		prayerBar.setLayer(32);
		cursorIcon.setLayer(32);

		for(int j = 0; j < actorIcons.length; ++j) {
			actorIcons[j] = new Block(this);
			attachSprite((Sprite) actorIcons[j], 32);
			actorIcons[j].setLayer(32);
		}

		for(int j = 0; j < actionButtons.length; ++j) {
			actionButtons[j] = new Block(this);
			attachSprite((Sprite) actionButtons[j], 32);
			actionButtons[j].setLayer(32);
		}

	}

	private void resetWidgetStates() {
		Entity unit = cursorIcon;
		boolean flag = false;
		unit.selected = flag;
		cursorIcon.setDirty(false);
		unit = prayerBar;
		flag = false;
		unit.selected = flag;
		prayerBar.setDirty(false);

		for(int j = 0; j < actorIcons.length; ++j) {
			unit = actorIcons[j];
			flag = false;
			unit.selected = flag;
			actorIcons[j].setDirty(false);
		}

		for(int j = 0; j < actionButtons.length; ++j) {
			unit = actionButtons[j];
			flag = false;
			unit.selected = flag;
			actionButtons[j].setDirty(false);
		}

	}

    private int scaleByLevel(final int len) {
        // Width-scaled length: len 2000 with width 170 gives 340. Multiplying before dividing
        // keeps the fraction, and the result is truncated toward zero.
        return len * menuWidths[pageIndexBase] / 1000;
    }

    /*
     * 小地图需要显示的对象的存入方法
     */
	public final void bindEntity(final Movable obj){
        // Before pauseGame the array is null and the call does nothing. Otherwise obj fills the
        // first free slot. A duplicate logs a warning and is not added, and both a duplicate and a
        // full array then log the error line.
        boolean success = (minimapTargets == null);
        if(success) return;
        success = false;
        for (int i = 0; i < minimapTargets.length; i++) {
            if(minimapTargets[i] == null){
                minimapTargets[i] = obj;
                success = true;
                break;
            }
            else if(minimapTargets[i] == obj){
                System.out.println("Warning!!Minimap_TargetStore_Add");
                break;
            }
        }

        if(!success) System.out.println("Erro!!Minimap_TargetStore_Add");
    }

    /**
     * 不再监视的对象  从存储空间内移除
     */
	public final void unbindEntity(final Movable obj){
        boolean success = (minimapTargets == null);
        if(success) return;

        // Removes only the first matching slot. An absent object is ignored silently.
        for (int i = 0; i < minimapTargets.length; i++) {
            if(minimapTargets[i] == obj) {
                minimapTargets[i] = null;
                break;
            }
        }
    }

    public final void setCameraOffset(final int idx, final int value) {
        // Stores the value and marks the slot as set.
        menuChoices[idx] = value;
        activeFlags[idx] = true;
    }

    public final void updateFrame() {
		initDone = true;

        // 坐标以定点数表示（左移 10 位）
        if( !fullMapMode ) {
            // The compact layout hides the map frame and minimap and moves entities up into their
            // rows. Full map mode also hides the coin label and orb widget.
            if( !showExtraPanels ) {
                mapFrame.setDirty( false );
                minimapLayer.setDirty( false );

                ( ( Block ) activeListener.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow2 << 10 );

                coinLabel.setPosition( MenuLayout.leftX << 10, MenuLayout.compactLeftRow3 << 10 );
                orbWidget.setPosition( MenuLayout.rightX << 10, MenuLayout.compactRightRow3 << 10 );
            }
            else {
                mapFrame.setDirty( true );
                minimapLayer.setDirty( true );

                mapFrame.setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow0 << 10 );
                minimapLayer.setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow0 << 10 );

                ( ( Block ) activeListener.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
                ( ( Block ) activeListener.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
                ( ( Block ) activeListener.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );

                coinLabel.setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow3 << 10 );
                orbWidget.setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow3 << 10 );
            }

            coinLabel.setDirty( true );
            orbWidget.setDirty( true );
        }
        else {
            mapFrame.setDirty( false );
            minimapLayer.setDirty( false );
            coinLabel.setDirty( false );
            orbWidget.setDirty( false );

            ( ( Block ) activeListener.getEntity( 454 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow1 << 10 );
            ( ( Block ) activeListener.getEntity( 530 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) activeListener.getEntity( 531 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) activeListener.getEntity( 532 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow1 << 10 );
            ( ( Block ) activeListener.getEntity( 533 ) ).setPosition( MenuLayout.leftX << 10, MenuLayout.leftRow2 << 10 );
            ( ( Block ) activeListener.getEntity( 534 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
            ( ( Block ) activeListener.getEntity( 535 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
            ( ( Block ) activeListener.getEntity( 536 ) ).setPosition( MenuLayout.rightX << 10, MenuLayout.rightRow2 << 10 );
        }

        // Toggles music. Channel 0 is stopped before any restart so two tracks never overlap.
        // Track 7 plays in full map mode and track 0 otherwise.
        if(retryItem.confirmed()){
        	Codec.instance.setMusicEnabled(!Codec.instance.isMusicEnabled());

			// When music is off, lastSound -1 records that nothing is playing.
			if (!Codec.instance.isMusicEnabled()) {
				SoundManager.stopChannel(0);
				ZombieCanvas.lastSound = -1;
			}else {

				SoundManager.stopChannel(0);

				if (!fullMapMode) {

					SoundManager.play(0, 0, 1, 100, 0);
					ZombieCanvas.lastSound = 0;
					ZombieCanvas.musicPosition = 0;

				} else {
					SoundManager.play(0, 7, 1, 100, 0);
					ZombieCanvas.lastSound = 7;
				}


			}
		}

        if(pauseItem.confirmed()){
        	Codec.instance.setSoundEnabled(!Codec.instance.isSoundEnabled());

			// The confirmation sound plays only when sound has just been turned on.
			if (Codec.instance.isSoundEnabled()) {

				SoundManager.stopChannel(0);
				SoundManager.play(0, 26, 1, 100, 0);
				ZombieCanvas.lastSound = 26;
			}


		}

        // The hint label shows exactly when music is off, and the close button when it is on. The
        // confirm button shows exactly when sound is off, and the footer when it is on.
        if(Codec.instance.isSoundEnabled() && Codec.instance.isMusicEnabled()){
        	hintLabel.setDirty(false);
        	menuCloseButton.setDirty(true);

            confirmButton.setDirty(false);
            footerLabel.setDirty(true);
		}
        else if(Codec.instance.isSoundEnabled() && !Codec.instance.isMusicEnabled()){
            hintLabel.setDirty(true);
            menuCloseButton.setDirty(false);

            confirmButton.setDirty(false);
            footerLabel.setDirty(true);
		}
        else if(!Codec.instance.isSoundEnabled() && Codec.instance.isMusicEnabled()){
            hintLabel.setDirty(false);
            menuCloseButton.setDirty(true);

            confirmButton.setDirty(true);
            footerLabel.setDirty(false);
		}
        else if(!Codec.instance.isSoundEnabled() && !Codec.instance.isMusicEnabled()){
            hintLabel.setDirty(true);
            menuCloseButton.setDirty(false);

            confirmButton.setDirty(true);
            footerLabel.setDirty(false);
		}


		//选择项目按键
		if( Codec.isKeyPressed(1) ) {
            Codec.instance.playSound(25);

			// Wraps the option index within 0..optionCount-1. This needs optionCount above zero.
			if( --bossStage < 0 ) {
				bossStage += optionCount;
			}
		} else if( Codec.isKeyPressed(2) ) {
            Codec.instance.playSound(25);

			if( ++bossStage >= optionCount ) {
				bossStage -= optionCount;
			}
		} else if( Codec.isKeyPressed(16) || Codec.isKeyPressed(128) ) {

			// Option 0 toggles music, option 1 toggles sound, and option 2 opens the layer
			// targeted by optionItems[9].
			switch( bossStage ) {
				case 0:
					Codec.instance.setMusicEnabled(!Codec.instance.isMusicEnabled());
					if(currentLayer == 5){
						Codec.instance.playMusic(7, false, true);
					}
					else Codec.instance.restartMusic();

                    String info = formatLabel(1, 15);
                    info += ": " + formatLabel(1, Codec.instance.isMusicEnabled() ? 19 : 20);
                    optionItems[7].setText(info);
                    break;
				case 1:
					Codec.instance.setSoundEnabled(!Codec.instance.isSoundEnabled());

                    Codec.instance.playSound(26);

                    info = formatLabel(1, 14);
                    info += ": " + formatLabel(1, Codec.instance.isSoundEnabled() ? 19 : 20);
                    optionItems[8].setText( info );
					break;

                case 2:
                	Codec.instance.playSound(26);
					showLevelLayer(optionItems[9].getTargetLayer(), 33);
                	break;
			}

			// Records the option chosen in slot 0.
			setCameraOffset(0, bossStage);
		} else {
            // The confirm entity is checked only when no option key was pressed this frame.
            if ( ( ( Movable ) activeListener.getEntity( 529 ) ).confirmed() )
            	{
                Codec.instance.onMenuConfirm();
                Codec.instance.playSound(24);
				if(currentLayer == 2){

					showLevelLayer(bankTab, 33);
				}
				else if(currentLayer == 5){
					showLevelLayer(rangeMin, 33);
				}
                // After one confirm, currentLayer is -1, so a later confirm opens no layer.
                currentLayer = -1;
			}
		}

        // Keys are cleared after every frame so a press is handled only once.
        Codec.resetKeys();

    }

}
