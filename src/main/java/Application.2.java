/**
 * Game scene: loads its command blocks and reacts to screen and action commands.
 */
public final class Application extends World implements GameLogic {

	public static int cursorX;
    public static int pageCount;
    public static int frameIndex;
    public static int frameCount;
    public static int frameCount2;
    private static int activeCount;
    public static int offsetX;
    public static int offsetY;

    private String[][]      labels;
    private byte[][]        commandBytes;
    public static GameLogic activeListener;
    private byte[][]        backgroundData;
    public static boolean   muted;
    private static boolean  hasSoundBar;
    private static boolean  hasHelpItem;
    /** Set from the IAP settings when "IAP-EnableIAP" is "1". */
    public static boolean   enabled;
    private int             buttonCount;
    private Block[]         auxItems;

    private int             anchorX;
    private int             anchorY;
    private int             baseX;
    private int             lastTouchY;

    private Block[]       rowItems;
    private Block[]       gunButtons;
    private Block[]       iconItems;

    public static int         focusState;
    private Block[]       buttonItems;
    private Block[]       footerButtons;

    private Block          backButton;
    private Block          backItem;
    private Block          fourthTab;
    private Block          consoleEnabled;
    private Block          cancelButton;
    private Block          helpButton;
    private Block          guardButton;
    private Block          anchorX2;
    private Block          rightArrow;
    private Block          hintItem;
    private Block          coinItem;

    private Block[]       gemButtons;
    private Block          backItem2;
    private Block[]         optionItems;

    private Block        mapFrame;
    private Block        minimapLayer;
    private Block        coinLabel;
    private Block        orbWidget;
    private Block        retryItem;
    private Block          hintLabel;
    private Block          menuCloseButton;
    private Block          pauseItem;
    private Block          confirmButton;
    private Block          footerLabel;
    private Block          okItem;
    private Block          cancelItem;

    /** Eight-value records copied from the type-1000 commands, indexed by their slot. */
    private short[][] itemTable2;
    private int       lastFrame;
    private int       lastState;

    // ---- Scene settings read from the type-999 command ------------------------
    private static int mapRows;
    private static int lastIndex;
    private static int overlayLayerId;
    private static int fallbackState;
    private static int hudLayerId;
    private static int levelParamR;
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

    private byte screenMode;
    private static int tickStart;
    private static int tickCount;
    private static int tickLimit;
    private static int[][] actionMoves = {{57,58,59,60,55}, {61,62,63,64,56}};

    /** Created command objects, indexed by their slot id. */
    private static Movable[] nodeStore = new Movable[0x258];
    private boolean dirty;
    private static int tabCount = 4;
    private static boolean busy = false;
    private boolean isMuted;
    private boolean choiceMade;
    private boolean pendingRefresh;
    private int loadStep;
    private int activeLayer;
    public static boolean   isPlaying;
    private boolean isChecked;

    private int            cursorPos;
    private Block          cursorIcon;
    private Block          prayerBar;
    private Block[]        actorIcons;
    private Block[]        actionButtons;
    private Movable[]     minimapTargets;

    private int            actorCount;
    private int           resourceCount;
    private boolean         initDone;
    private int             rowCount;
    private Block[]         leftGuns;
    private int[]           cursorValues;

    /**
     * Loads the main HUD command blocks and looks up its widgets.
     */
	public final void flipScreen() { 
		// Each command block is parsed and then run on its layer. Blocks 0x1C, 0x1E and 0x1F go to
		// layers 0x1F, 0x1C and 0x1E, so the block index and the layer differ for them.
		this.parseCommandBlock(this.commandBytes, 0x18, 0x18);
		this.runCommandBlock(this.backgroundData, 0x18, 0x18);
		this.parseCommandBlock(this.commandBytes, 0x19, 0x19);
		this.runCommandBlock(this.backgroundData, 0x19, 0x19);
		this.parseCommandBlock(this.commandBytes, 0x1A, 0x1A);
		this.runCommandBlock(this.backgroundData, 0x1A, 0x1A);
		this.parseCommandBlock(this.commandBytes, 0x1B, 0x1B);
		this.runCommandBlock(this.backgroundData, 0x1B, 0x1B);
		this.parseCommandBlock(this.commandBytes, 0x1C, 0x1F);
		this.runCommandBlock(this.backgroundData, 0x1C, 0x1F);
		this.parseCommandBlock(this.commandBytes, 0x1D, 0x1D);
		this.runCommandBlock(this.backgroundData, 0x1D, 0x1D);
		this.parseCommandBlock(this.commandBytes, 0x1E, 0x1C);
		this.runCommandBlock(this.backgroundData, 0x1E, 0x1C);
		this.parseCommandBlock(this.commandBytes, 0x1F, 0x1E);
		this.runCommandBlock(this.backgroundData, 0x1F, 0x1E);
		// Widget lookups only work after all the blocks above have been loaded. The arrays must
		// already hold at least 100, 19, 20 and 48 entries.
		for (int i = 0; i < 100; ++i) {
			this.gunButtons[i] = (Block) this.getEntity(i + 0xE7);
		}
		for (int i = 0; i < 19; ++i) {
			this.iconItems[i] = (Block) this.getEntity(i + 0x14C);
		}
		for (int i = 0; i < 20; ++i) {
			this.buttonItems[i] = (Block) this.getEntity(i + 0x15F);
		}
		for (int i = 0; i < 9; ++i) {
			// footerButtons is assembled from scattered ids. Entries 0-8 come from 0x17D-0x185,
			// 9-14 from 0x186-0x18B, 15-38 from 0x18C-0x1A3, 39 from 0x1A4, 40-46 from
			// 0x1A5-0x1AB, and 47 from 0x17C.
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
		this.backButton = (Block) this.getEntity(0xEE);
		this.backItem = (Block) this.getEntity(0xEF);
		this.fourthTab = (Block) this.getEntity(0xF1);
		this.consoleEnabled = (Block) this.getEntity(0xF0);
		this.cancelButton = (Block) this.getEntity(0x11E);
		this.helpButton = (Block) this.getEntity(0x11F);
		this.guardButton = (Block) this.getEntity(0x142);
		this.anchorX2 = (Block) this.getEntity(0xFA);
		this.rightArrow = (Block) this.getEntity(0xFB);
		this.hintItem = (Block) this.getEntity(0xFC);
		this.coinItem = (Block) this.getEntity(0xFD);
		this.getEntity(0x65);
		this.gemButtons = new Block[4];
		for (int i = 0; i < 4; ++i) {
			this.gemButtons[i] = (Block) this.getEntity(i + 0x24E);
			this.gemButtons[i].setVisible(false);
		}
		this.backItem2 = (Block) this.getEntity(0x173);
		this.backItem2.setVisible(false);
		this.backItem2.setValue(0);
		this.buttonItems[4].setValue(0);
		this.backItem2.refresh();
		// Without IAP, four buttons are shifted right by focusState and the purchase-related
		// buttons are hidden.
		if (!enabled) { 
			this.gunButtons[7].setPosition(this.gunButtons[7].getX() + focusState, this.gunButtons[7].getY());
			this.gunButtons[8].setPosition(this.gunButtons[8].getX() + focusState, this.gunButtons[8].getY());
			this.gunButtons[11].setPosition(this.gunButtons[11].getX() + focusState, this.gunButtons[11].getY());
			this.gunButtons[12].setPosition(this.gunButtons[12].getX() + focusState, this.gunButtons[12].getY());
			this.gunButtons[10].setVisible(false);
			this.gunButtons[14].setVisible(false);
			this.gunButtons[9].setVisible(false);
			this.gunButtons[13].setVisible(false);
			this.gunButtons[4].setVisible(false);
			this.gunButtons[5].setVisible(false);
			this.gunButtons[6].setVisible(false);
		}
		this.updateLevelLabel();
        this.updateGemLabel();
        this.updateCoinLabel();
		this.gunButtons[88].setVisible(false);
		this.gunButtons[89].setVisible(false);
		// This is the number of entity slots between the two widgets, taken from their index
		// fields.
		activeCount = this.rightArrow.index - this.anchorX2.index;
	}
	
	
	public final void resumeGame() {
		this.parseCommandBlock(this.commandBytes, 0x22, 0x21);
		this.runCommandBlock(this.backgroundData, 0x22, 0x21);
		this.parseCommandBlock(this.commandBytes, 0x23, 0x22);
		this.runCommandBlock(this.backgroundData, 0x23, 0x22);
		this.getEntity(0x1B6);
		for (int i = 0; i < 10; ++i) {
			this.optionItems[i] = (Block) this.getEntity(i + 0x1C5);
		}
		// These lookups go through activeListener, so it must be set before this runs.
		this.mapFrame = (Block) activeListener.getEntity(0x1C8);
		this.minimapLayer = (Block) activeListener.getEntity(0x206);
		this.coinLabel = (Block) activeListener.getEntity(0x207);
		this.orbWidget = (Block) activeListener.getEntity(0x208);
		this.retryItem = (Block) activeListener.getEntity(0x1C6);
        this.hintLabel = (Block) activeListener.getEntity(0x213);
        this.menuCloseButton = (Block) activeListener.getEntity(0x214);
        this.pauseItem = (Block) activeListener.getEntity(0x215);
        this.confirmButton = (Block) activeListener.getEntity(0x217);
        this.footerLabel = (Block) activeListener.getEntity(0x218); 
	}
	
	
	public final void saveGame() {
		this.parseCommandBlock(this.commandBytes, 0x24, 0x23);
		this.runCommandBlock(this.backgroundData, 0x24, 0x23);
		this.parseCommandBlock(this.commandBytes, 0x27, 0x24);
		this.runCommandBlock(this.backgroundData, 0x27, 0x24);
		this.initDone = true;
	}
	

	public final void loadGame() {
		this.parseCommandBlock(this.commandBytes, 0x25, 0x25);
		this.runCommandBlock(this.backgroundData, 0x25, 0x25);
		this.okItem = (Block) this.getEntity(0x1BA);
		this.cancelItem = (Block) this.getEntity(0x1BB);
	}

	public final void quitGame() {
		this.parseCommandBlock(this.commandBytes, 0x26, 0x26);
		this.runCommandBlock(this.backgroundData, 0x26, 0x26);
		this.rowCount = ((Block) this.getEntity(0x1BC)).getY();
	}

	public final void restartGame() {
		this.parseCommandBlock(this.commandBytes, 0x16, 0x16);
		this.runCommandBlock(this.backgroundData, 0x16, 0x16);
	}

	/**
	 * Loads the sprites of a command block, adds them to the layer and releases the block.
	 */
    private void runCommandBlock(byte[][] commandBlocks, int index, int layer) {
        Movable[] sprites;
        if ((sprites = ScriptPlayer.loadSprites(commandBlocks[index], this, layer)) != null) {
            for (int i = 0; i < sprites.length; ++i) {
                this.addSprite((Sprite) sprites[i], layer);
            }
        }
        // The block is released even when no sprites were loaded.
        commandBlocks[index] = null;
    }

	/**
	 * Decodes the command records of a block into the layer and releases the block.
	 */
	private void parseCommandBlock(byte[][] commandBlocks, int index, int layer) {
		// The layer is cleared first, so for each block this parse must run before
		// runCommandBlock; reversing them would wipe the sprites that runCommandBlock adds.
		this.clearLayer(layer);
		byte[] data = commandBlocks[index];
		int pos = 0;
		// The block must hold only whole records; a truncated tail makes the reads past
		// data.length throw.
		while (pos < data.length) { 
			// Records are little-endian shorts; the fifth one holds the payload length.
			int length = (data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff;
			short[] record = new short[length + 5];
			for (int i = 0; i < length + 5; ++i) { 
				// The high byte is not masked, so its sign carries into the short and values run
				// from -32768 to 32767.
				record[i] = (short) (data[pos + 1] << 8 | data[pos] & 0xff);
				pos += 2;
			}
			short type = record[0];
			Movable created = null;
			switch (type) {
			case 202:
			case 300:
			case 301:
			case 302:
			case 303:
				created = new Block(this);
				this.addSprite((Sprite) created, layer);
				break;
			case 999:
				this.loadConfig(record);
				break;
			case 1000: {
				short slot;
				// Slots at or above the table length are ignored. The record needs at least 13
				// shorts, because record[5] through record[12] are copied.
				if ((slot = record[5]) < this.itemTable2.length) {
					this.itemTable2[slot] = record;
					this.itemTable2[slot] = new short[8];
					for (int i = 0; i < this.itemTable2[slot].length; ++i) {
						// Entry 0 of the stored row is the slot number itself, since the copy
						// starts at record[5].
						this.itemTable2[slot][i] = record[i + 5];
					}
				}
				break;
			}
			default:
				break;
			}
			if (created != null) { 
				created.loadData(record);
				created.setLayer(layer);
				int slotId;
				// A negative slot id keeps the object out of nodeStore; ids must stay below 600
				// (0x258).
				if ((slotId = created.getSlotId()) >= 0) {
					nodeStore[slotId] = created;
				}
			}
		}
		// The block is released, so each index can be parsed only once; a second call fails on the
		// null entry.
		commandBlocks[index] = null;
	}

	/**
	 * Reads the scene settings from a type-999 record, then the sound, help and IAP settings.
	 */
	private void loadConfig(short[] record) {
		this.lastFrame = record[5];
		this.mapRows = record[6];
		this.overlayLayerId = record[7];
		this.lastIndex = record[8];
		this.fallbackState = record[9];
		this.hudLayerId = record[10];
		this.levelParamR = record[11];
		this.levelTimerA = record[14];
		this.defaultTab = record[15];
		this.closeTab = record[16];
		this.jumpForce = record[17];
		this.gravity = record[18];
		this.exitPhase = record[19];
		this.smallTileSize = record[12];
		this.largeTileSize = record[13];
		this.damageMin = record[20];
		this.damageMax = record[21];
		this.armor = record[22];
		this.regenDelay = record[24];
		this.regenRate = record[25];
		this.expGain = record[27];
		this.levelCap = record[28];
		this.cooldown = record[30];
		this.clickTarget = record[31];
		this.bankTab = record[32];
		this.rangeMin = record[33];
		this.fontSize = record[34];
		this.startGold = record[29];
		this.shopTier = record[35];
		this.bossLevel = record[37];
		// Slots 43-50 hold the link ids and slots 51-60 the item indexes, so the record must reach
		// index 60.
		for (int i = 0; i < this.inGameLinkIds.length; ++i) {
			this.inGameLinkIds[i] = record[i + 43];
		}
		for (int i = 0; i < this.itemIndexes.length; ++i) {
			this.itemIndexes[i] = record[i + 51];
		}
		this.shopCineId = record[39];
		this.helpCineId = record[40];
		this.idleState = record[41];
		this.alternateState = record[42];
		Codec.getItemAt.initSettings();
		hasSoundBar = Codec.getItemAt.hasSound();
		hasHelpItem = Codec.getItemAt.hasHelp();
		// The sound-bar setting picks which tile size becomes lastState.
		this.lastState = hasSoundBar ? this.smallTileSize : this.largeTileSize;
		String setting;
		// IAP is turned on only when the setting is exactly "1". If the setting is absent or any
		// other value, enabled keeps its earlier value. A failing isEnabled leaves it false.
		if ((setting = Codec.getItemAt.getSetting("IAP-EnableIAP")) != null && setting.indexOf("1") == 0 && setting.length() == 1) {
			try {
				enabled = Codec.getItemAt.isEnabled();
			} catch (Exception e) {
				enabled = false;
			}
		}
		if (!enabled) {
			// Without IAP only two tabs are used. No code here restores the value to 4.
			tabCount = 2;
		}
	}

	// ---- GameLogic callbacks -----------------------------------------------------

    /** No-op player-move callback. */
    public final void onPlayerMove(int first, int second, int third, int fourth) {
	}
	/** No-op scene-event callback. */
	public final void onSceneEvent(int first, int second, int third, int fourth, int fifth) {
	}

	/** No-op cell-tap callback. */
	public final void onCellTap(int first, int second, int third) {
	}

	/** No-op key-release callback. */
	public final void onKeyRelease(int first, int second) {
	}

	/** No-op drag-event callback. */
	public final void onDragEvent(int first, int second, int third, int fourth) {
	}

	/** Handles the scene commands 701 and 704-706. */
	public final void onCommandEvent(int command, int arg, int value) {
		switch (command) {
        case 701:
            this.lastFrame = value;
            ((Movable) Codec.getItemAt).selectScreen(Codec.getScreenAt[arg]);
            // Walks all 41 layers and stops every sprite of kind 999 (0x3E7).
            for (int layer = 0; layer < 41; ++layer) {
                // Chained sprites store their successor for this layer at the odd index
                // (chainKeys[layer] * 2 + 1). Unchained sprites use nextSprite.
                for (Sprite sprite = this.firstAt(layer); sprite != null; sprite = sprite.chainNext != null ? sprite.chainNext[(sprite.chainKeys[layer] << 1) + 1] : sprite.nextSprite) {
                    if (sprite.kind == 0x3E7) ((Movable)sprite).stopRunning();
                }
            }
            break;
		// 0x2C0, 0x2C1 and 0x2C2 are commands 704, 705 and 706.
		case 0x2C0: {
			Movable target = (Movable) this.findAt(arg, value);
			if (target != null) {
				target.setActive(true);
			}
		}
			break;
		case 0x2C1:
			Movable target = (Movable) this.findAt(arg, value);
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
	public final void onActionCommand(int command, int value) {
		switch (command) {
		// The cases 0x25A-0x261 are commands 602-609.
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
			this.setLayerVisible(value, false);
			break;
		}
		case 0x25F: {
			this.drawLayer(value, false);
			break;
		}
		case 0x260: {
			this.cursorPos = value;
			this.refreshRows();
			break;
		}
		case 0x261:
			((Movable) Codec.getItemAt.getCurrentView()).setVolume(value);
			// The same value is also kept as the active layer.
			this.activeLayer = value;
			break;
		default:
			break;
		}
	}

	private void drawActiveLayer(int layer) {
		// Writes a trace line to standard output each time this runs.
		System.out.println("-----active layer draw----");
		this.drawLayer(layer, true);
	}

	/**
	 * Prepares the widgets of a screen before it is shown; every action except 33 then shows the layer.
	 * 32 places the loading label and the minimap markers, 39 collects the menu items.
	 */
	private void handleScreenAction(int action) {
		if (action != 33) {
			if (action == 32) {
				this.actorCount = 0;
				this.resourceCount = 0;
				this.resetWidgetStates();
				Battle mode = TileMap.currentMode;
				Movable selectedUnit = mode.getSelected();
				Movable frame = this.getEntity(0x1B5);
				int frameX = frame.getX();
				int frameY = frame.getY();
				Movable map = TileMap.instance;
				int loadTotal = map.getLoadTotal();
				// Progress is shown as a whole percentage, e.g. 30 of 120 gives "25%". A zero load
				// total throws here.
				int percent = map.getLoadCurrent() * 100 / loadTotal;
				Movable percentLabel = this.getEntity(0x1B4);
				percentLabel.setLabel((new StringBuffer()).append(percent).append("%").toString());
				// The map is scaled by level, and half its size is subtracted so the minimap is
				// centred on frame 0x1B5.
				int mapWidth = this.scaleByLevel(map.width());
				int mapHeight = this.scaleByLevel(map.height());
				// Top-left corner of the minimap, centred on the frame.
				int originX = frameX - (mapWidth >> 1);
				int originY = frameY - (mapHeight >> 1);
				// The cursor is shown only when both coordinates fall inside 1..width and
				// 1..height; otherwise it is hidden.
				if (mode.x > 0 && mode.z > 0 && mode.x <= map.width() && mode.z <= map.height()) {
					int cursorPosX = originX + this.scaleByLevel(mode.x);
					int cursorPosY = originY + this.scaleByLevel(mode.z);
					this.cursorIcon.setPosition(cursorPosX, cursorPosY);
					this.cursorIcon.selected = true;
					this.cursorIcon.setVisible(true);
				} else {
					this.cursorIcon.selected = false;
					this.cursorIcon.setVisible(false);
				}
				if (selectedUnit != null) {
					if (selectedUnit.isRunning()) {
						// For kind 6, only the first unit gets a marker and actorCount stays 0.
						if (selectedUnit.getKind() == 6) {
							Movable[] units;
							if ((units = selectedUnit.getUnits()) != null) {
								ActorObject actor = (ActorObject) units[0];
								int actorX = originX + this.scaleByLevel(actor.posX);
								int actorY = originY + this.scaleByLevel(actor.posY);
								this.actorIcons[0].setPosition(actorX, actorY);
								this.actorIcons[0].selected = true;
								this.actorIcons[0].setVisible(true);
								int childIndex = actor.getChildIndex();
								Movable child;
								// The child is looked up in the actor's own world with kind 7. If
								// it is missing, prayerBar is left untouched.
								if ((child = (Movable) actor.world.findAt(childIndex, 7)) != null) {
									int childX = originX + this.scaleByLevel(child.getX());
									int childY = originY + this.scaleByLevel(child.getBaseY());
									this.prayerBar.setPosition(childX, childY);
									this.prayerBar.selected = true;
									this.prayerBar.setVisible(true);
								}
							}
						} else {
							Movable targetUnit = selectedUnit.getTargetUnit();
							int centerX = 0;
							int centerY = 0;
							if (targetUnit != null) {
								int[] bounds = targetUnit.getBounds();
								// The shift binds after the subtraction, so this is the midpoint.
								// For example, bounds {10, 20, 30, 60} give a centre of (20, 40).
								centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
								centerY = bounds[1] + (bounds[3] - bounds[1] >> 1);
								int targetX = originX + this.scaleByLevel(centerX);
								int targetY = originY + this.scaleByLevel(centerY);
								this.prayerBar.setPosition(targetX, targetY);
								this.prayerBar.selected = true;
								this.prayerBar.setVisible(true);
							}
							for (int i = 0; i < this.minimapTargets.length; ++i) {
								if (this.minimapTargets[i] != null && this.minimapTargets[i] != targetUnit) {
									if (targetUnit != null) {
										int distance = Codec.geometry.distanceBetween(this.minimapTargets[i].getX() - centerX, this.minimapTargets[i].getBaseY() - centerY);
										// Targets within cost 50 of the selected target's centre
										// get no marker, so they do not overlap the bar. Without a
										// target, every other target is drawn.
										if (Codec.geometry.costFor(distance) < 50) {
											continue;
										}
									}
									Movable marker = this.minimapTargets[i];
									int markerX = originX + this.scaleByLevel(marker.getX());
									int markerY = originY + this.scaleByLevel(marker.getBaseY());
									// actorCount is not bounds-checked, so actorIcons must have
									// room for every target that passes the filter.
									this.actorIcons[this.actorCount].setPosition(markerX, markerY);
									this.actorIcons[this.actorCount].selected = true;
									this.actorIcons[this.actorCount].setVisible(true);
									this.actorCount++;
								}
							}
						}
					}
				} else {
					Movable[] units;
					if ((units = TileMap.instance.listUnits()) != null) {
						for (int i = 0; i < units.length; ++i) {
							if (units[i].isAvailable()) {
								int unitX = originX + this.scaleByLevel(units[i].getX());
								int unitY = originY + this.scaleByLevel(units[i].getBaseY());
								// resourceCount is not bounds-checked either, so actionButtons
								// must fit every available unit.
								this.actionButtons[this.resourceCount].setPosition(unitX, unitY);
								this.actionButtons[this.resourceCount].selected = true;
								this.actionButtons[this.resourceCount].setVisible(true);
								this.resourceCount++;
							}
						}
					}
				}
			} else if (action == 39) {
				// auxItems always has 8 entries, while buttonCount drops to 7 during play.
				this.buttonCount = 8;
				this.auxItems = new Block[this.buttonCount];
				if (isPlaying) {
					--this.buttonCount;
				}
				// While playing, item 0x8E is skipped and the following ids shift by one.
				int skipped = 0;
				for (int i = 0; i < this.auxItems.length; ++i) {
					// While playing, the ids become 0x8C, 0x8D, 0x8F ... 0x94. Otherwise they are
					// 0x8C ... 0x93.
					int entityId = i + 0x8C + skipped;
					if (isPlaying && entityId == 0x8E) {
						++skipped;
						++entityId;
						Block hidden = (Block) this.getEntity(0x8E);
						hidden.setVisible(false);
						hidden = (Block) this.getEntity(0x1FF);
						hidden.setVisible(false);
					}
					if (!isPlaying) {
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
					this.auxItems[i] = item;
				}
			} else if (action == 17 || action == 19 || action == 18) {
				// Actions 17, 18 and 19 close layer 4 before their own layer is shown.
				this.hideLayer(4);
			} else if (action == 10) {
				this.isChecked = true;
			} else if (action == 38) {
                Codec.getItemAt.flushSettings();
            }
		}
		// This runs for every action, including 33, which skips all the preparation above.
		this.setLayerVisible(action, true);
	}

}
