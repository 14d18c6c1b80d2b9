/**
 * Player-controlled actor: collision handling against other actors, combo and score
 * tracking, and the per-type unit counters shown on the HUD.
 */
public final class Battle extends UnitActor
{
	public static int walkSpeed;
	public static int runSpeed;
	public static int jumpSpeed;
	public static int fallSpeed;
	public static int pushSpeedThreshold;
	public static int nudgeSpeed;
	public static int climbSpeed;
	public static int markerOffsetX;
	public static int markerOffsetZ;

	private Block statusPanel;
	private Block scorePanel;
	private Block comboPanel;
	private Block livesPanel;
	static Block sharedPanel;
	private Block timerPanel;
	private Block levelPanel;

	public static int[] rowCounts = new int[6];

	// Each entry: [0] unit type, [1] count
	public static int[][] cellTable = new int[6][2];
	public static int cellCountA = 0;
	public static int cellCountB = 0;
	public static int cellCountC = 0;
	public static int cellCountE = 0;
	private static int combo = 0;
	public static int facing;
	public static int killCount;
	public static int levelIndex;
	public static int levelProgress;
	private static int[] levelThresholds;
	private boolean dirty = false;
	private boolean animating = false;
	private boolean finished = false;
	private int[] pathCells;
	public int[] markedCell;
	private int[] hitTable;
	private boolean canMoveLeft = true;
	private static int[] rightKickOffsets = {41, 45, 48, 51, 54, 57};
	private static int dropInterval = 500;

	private byte lastDir;
	public static boolean debugMode = false;

	private static int attackMaskOne = 134742662;
	private static int attackMaskTwo = 134744708;
	private static int attackMaskThree = 134750852;
	private static int attackMaskFour = 75513863;
	private static int attackMaskFive = 134218242;

	private static int activeSlot = 0;

	private int[] cachedPath;
	public boolean active3 = false;
	public static int selectedGun = 0;

	public final void linkTo(Movable other)
	{
		short ownFlags = flags;
		if(isRiding())
		{
			if(timers[6] <= 0 || !other.isCharacter())
			{
				int[] otherBox = other.getHitbox();
				if(other.isCharacter())
				{
					int[] segment = Codec.geometry.getBuffer(0);
					int[] hit = Codec.geometry.getBuffer(1);
					// -19870226 in hit[0] means the segment does not cross the box
					boolean touching = false;
					for(int edge = 0; edge < 3 && !touching; edge++)
					{
						// Copies corner pairs edge..edge+1 (4 ints) as one segment; edges 0-2
						// cover the first three sides of the quad, and the closing side from the
						// last corner back to the first is checked separately below.
						System.arraycopy(cachedPath, edge << 1, segment, 0, 4);
						Codec.geometry.intersect(segment, otherBox, hit);
						touching = hit[0] != -19870226;
					}
					if(!touching)
					{
						segment[0] = cachedPath[6];
						segment[1] = cachedPath[7];
						segment[2] = cachedPath[0];
						segment[3] = cachedPath[1];
						Codec.geometry.intersect(segment, otherBox, hit);
						touching = hit[0] != -19870226;
					}
					if(touching)
					{
						int speed = getCounter();
						Movable next;
						// A push only hands this actor to the other's successor when the speed
						// magnitude reaches the threshold; the asymmetric test means a speed of
						// exactly -pushSpeedThreshold does not count, while +pushSpeedThreshold
						// does.
						if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
						{
							next.attachChild(this);
						}
						// Runs on any contact with a character, regardless of speed, so the
						// other's successor is always replaced by this actor's linked one.
						other.setNext(getLinked());
					}
					return;
				}

				int[] segment = Codec.geometry.getBuffer(0);
				int[] hit = Codec.geometry.getBuffer(1);
				// One bit per side of the hitbox quad (corner pairs in cachedPath) that crosses the other box
				int sides = 0;
				segment[0] = cachedPath[0];
				segment[1] = cachedPath[1];
				segment[2] = cachedPath[2];
				segment[3] = cachedPath[3];
				Codec.geometry.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides = 4;
				}
				segment[0] = cachedPath[6];
				segment[1] = cachedPath[7];
				segment[2] = cachedPath[4];
				segment[3] = cachedPath[5];
				Codec.geometry.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 8;
				}
				segment[0] = cachedPath[6];
				segment[1] = cachedPath[7];
				segment[2] = cachedPath[0];
				segment[3] = cachedPath[1];
				Codec.geometry.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 1;
				}
				segment[0] = cachedPath[2];
				segment[1] = cachedPath[3];
				segment[2] = cachedPath[4];
				segment[3] = cachedPath[5];
				Codec.geometry.intersect(segment, otherBox, hit);
				if(hit[0] != -19870226)
				{
					sides |= 2;
				}
				if(sides != 0)
				{
					int speed = getCounter();
					Movable next;
					if((speed >= pushSpeedThreshold || speed < -pushSpeedThreshold) && (next = other.getNext()) != null)
					{
						next.attachChild(this);
					}
					// Only slows the actor when it is moving into the crossed side: side 1 with
					// positive speed or side 2 with negative speed; the speed is adjusted by half
					// its current value.
					if((sides & 1) != 0 && getCounter() > 0 || (sides & 2) != 0 && getCounter() < 0)
					{
						adjustSpeed(getCounter() >> 1);
					}
					// Re-evaluated after adjustSpeed, so the sign of the already adjusted counter
					// decides whether to snap back to the cell and push the secondary walker
					// opposite at twice that speed.
					if((sides & 1) != 0 && getCounter() > 0 || (sides & 2) != 0 && getCounter() < 0)
					{
						moveTo(cellX, cellY, cellZ);
						walkers[1].mystic(heading, -getCounter() << 1);
					}
					// A crossed corner (side 1 or 2 together with side 4) tries to step backward
					// first; when that step succeeds nothing else is applied this frame.
					if((sides & 1) != 0 && (sides & 4) != 0 || (sides & 2) != 0 && (sides & 4) != 0)
					{
						if(stepBackward(getCounter(), false))
						{
							return;
						}
					}
					else if(((sides & 1) != 0 && (sides & 8) != 0 || (sides & 2) != 0 && (sides & 8) != 0)
							&& stepForward(getCounter(), false))
					{
						return;
					}
					byte dir = heading;
					int nudge = nudgeSpeed;
					// Both sides 4 and 8 crossed means the actor is pinched; it snaps to its cell
					// and is pushed back rather than nudged sideways.
					if((sides & 4) != 0 && (sides & 8) != 0)
					{
						moveTo(cellX, cellY, cellZ);
						walkers[1].mystic(heading, -getCounter() << 1);
						return;
					}
					if((sides & 4) != 0)
					{
						// Headings 0-15 are grouped in four quarters, each nudged toward one of
						// directions 0, 2, 4 or 6; side 8 below uses the opposite mapping of side
						// 4.
						switch(dir)
						{
							case 0:
							case 1:
							case 2:
							case 15:
								walkers[1].mystic(2, nudge);
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								walkers[1].mystic(4, nudge);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								walkers[1].mystic(6, nudge);
								break;
							case 11:
							case 12:
							case 13:
							case 14:
								walkers[1].mystic(0, nudge);
								break;
							default:
								break;
						}
					}
					else if((sides & 8) != 0)
					{
						switch(dir)
						{
							case 0:
							case 1:
							case 2:
							case 15:
								walkers[1].mystic(6, nudge);
								break;
							case 3:
							case 4:
							case 5:
							case 6:
								walkers[1].mystic(0, nudge);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								walkers[1].mystic(2, nudge);
								break;
							case 11:
							case 12:
							case 13:
							case 14:
								walkers[1].mystic(4, nudge);
								break;
							default:
								break;
						}
					}
				}
			}
			return;
		}
		if(!other.isAllowed(ownFlags))
		{
			if(!other.isBlockedBy() && !other.isFrozen())
			{
				if(other.isCharacter())
				{
					if(!isHealing() && timers[6] <= 0)
					{
						int gridX = this.cellX, gridY = this.cellY, gridZ = this.cellZ;
						int posX = this.posX, posZ = this.posZ;
						int otherX = other.getCenterX();
						int otherZ = other.getCenterZ();
						// Only resolves the overlap when the current position is no farther from
						// the other than the grid cell is, and the two bounds actually overlap.
						if(Codec.geometry.distance(posX - otherX, posZ - otherZ) <= Codec.geometry.distance(gridX - otherX, gridZ - otherZ)
								&& Codec.geometry.overlaps(this.getBounds(), other.getBounds()))
						{
							// First keeps the current z with the grid x; if that still overlaps,
							// falls back to the full grid cell.
							this.moveTo(gridX, gridY, posZ);
							if(Codec.geometry.overlaps(this.getBounds(), other.getBounds()))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
					return;
				}
				if(!this.isRanged())
				{
					int gridX, gridY, gridZ, posX, posZ;
					posX = this.posX;
					posZ = this.posZ;

					gridX = this.cellX;
					gridY = this.cellY;
					gridZ = this.cellZ;

					int[] hb = this.cache;
					int[] dest = other.getHitbox();

					// While the secondary walker is already moving, the axis-aligned slides below
					// are skipped and the generic axis-by-axis fallback is used.
					boolean secondaryWalkerBusy = walkers[1].walker_speed != 0;

					// Moving along z only: slide sideways so we stay lined up with the cell
					if(posX == gridX && posZ != gridZ && !secondaryWalkerBusy)
					{
						int adj = walkers[0].walker_speed;
						if(this.lastDir != 0 && this.lastDir != 7 && this.lastDir != 1)
						{
							walkers[1].mystic(4, adj >> 1);
						}
						else
						{
							walkers[1].mystic(0, adj >> 1);
						}
						this.moveTo(gridX, gridY, gridZ);
						return;
					}
					// Same for movement along x only
					if(posZ == gridZ && posX != gridX && !secondaryWalkerBusy)
					{
						int adj = walkers[0].walker_speed;
						if(this.lastDir != 6 && this.lastDir != 7 && this.lastDir != 5)
						{
							// Slides only when the other box's far z edge is no farther from posZ
							// than its near edge, i.e. this actor is in the box's upper half.
							if(dest[3] - posZ <= posZ - dest[1])
							{
								walkers[1].mystic(2, adj >> 1);
							}
						}
						else
						{
							walkers[1].mystic(6, adj >> 1);
						}
						this.moveTo(gridX, gridY, gridZ);
						return;
					}
					// Tries restoring z first, then x, and finally snaps fully to the grid cell if
					// both single-axis moves still collide.
					if(posX != gridX && posZ != gridZ || secondaryWalkerBusy)
					{
						this.moveTo(posX, gridY, gridZ);
						if(Codec.geometry.collides(hb, dest))
						{
							this.moveTo(gridX, gridY, posZ);
							if(Codec.geometry.collides(hb, dest))
							{
								this.moveTo(gridX, gridY, gridZ);
							}
						}
					}
				}
			}
		}
	}

	private int scoreMove(int[] cells)
	{
		Movable board = getBoard();
		return board.getTileMask(cells);
	}

	private static int costOfUnit(int unitType)
	{
		switch(unitType)
		{
			case 1:
			case 2:
			case 15:
			case 23:
				return 16;
			default:
				return 0;
		}
	}

	private boolean canAttack(int[] mapPoint)
	{
		Movable board = getBoard();
		int curVal = board.getTileMask(mapPoint);

		if(!isSiege() && !isNaval())
		{
			if(isRanged())
			{
				// The condition is a constant false, so ranged actors can never attack here.
				if(0 != 0)
				{
					return true;
				}
				return false;
			}
			// active3 takes priority over direction and uses its own tile mask.
			if(active3)
			{
				return ((curVal & attackMaskFour) != 0);
			}
			switch(this.direction)
			{
				case 0:
				case 3:
					return ((curVal & attackMaskOne) != 0);
				case 1:
					return ((curVal & attackMaskTwo) != 0);
				case 2:
					return ((curVal & attackMaskThree) != 0);
				default:
					return false;
			}
		}
		return ((curVal & attackMaskFive) != 0);
	}

	private boolean isHealing()
	{
		// Siege, ranged and naval states all count as healing, which blocks the character-overlap
		// correction in linkTo.
		if(isSiege() || isRanged() || isNaval())
		{
			return true;
		}
		else
		{
			return this.currentState == 32;
		}
	}

	private boolean isSiege()
	{
		return this.currentState == 26 || this.currentState == 25 || this.currentState == 27;
	}

	private boolean isRanged()
	{
		return this.currentState == 12 || this.currentState == 13;
	}

	private boolean isNaval()
	{
		return this.currentState == 15 || this.currentState == 16 || this.currentState == 17;
	}

	public final void moveTo(int x, int y, int z)
	{
		super.moveTo(x, y, z);
		drawBaseBox();
	}

	public final Movable getSelected()
	{
		// Slot 16 of attachedDrawers holds the selected unit; null when no drawers are attached.
		return (Movable) (this.attachedDrawers == null ? null : this.attachedDrawers[16]);
	}

	public final void onFrame()
	{
		updateAction();

		int x = this.posX, y = this.posY, z = this.posZ;

		Movable world = getSideA();
		Movable vis = getSideB();
		vis.placeAt(x, y, z);

		int[] dest = Codec.geometry.getBuffer(0);
		// Frame offset 89 is used while riding, 2 otherwise, to place side A relative to side B.
		if(this.isRiding())
			vis.getFrameOffset(89, dest);
		else
			vis.getFrameOffset(2, dest);

		world.placeAt(x + dest[0], y - dest[1], z);

		Movable selected;
		if((selected = this.getSelected()) != null && !this.isStunned() && isAlive())
		{
			selected.markAttacked();
		}

		// The marker is drawn shifted by markerOffsetX and markerOffsetZ from the actor.
		int renderZ = z - markerOffsetZ;

		Widget shadow = (Widget) (attachedDrawers == null ? null : attachedDrawers[15]);
		shadow.placeAt(x, y, z - Codec.shadowOffset);

		Widget layer5 = (Widget) (attachedDrawers == null ? null : attachedDrawers[5]);
		Widget layer6 = (Widget) (attachedDrawers == null ? null : attachedDrawers[6]);
		Widget layer7 = (Widget) (attachedDrawers == null ? null : attachedDrawers[7]);
		Widget layer8 = (Widget) (attachedDrawers == null ? null : attachedDrawers[8]);
		Widget layer9 = (Widget) (attachedDrawers == null ? null : attachedDrawers[9]);
		Widget layer10 = (Widget) (attachedDrawers == null ? null : attachedDrawers[10]);
		Widget layer11 = (Widget) (attachedDrawers == null ? null : attachedDrawers[11]);
		Widget layer12 = (Widget) (attachedDrawers == null ? null : attachedDrawers[12]);
		Widget layer13 = (Widget) (attachedDrawers == null ? null : attachedDrawers[13]);
		Widget layer14 = (Widget) (attachedDrawers == null ? null : attachedDrawers[14]);

		layer5.placeAt(x, y, z);
		layer6.placeAt(x, y, z);
		layer7.placeAt(x, y, z);
		layer8.placeAt(x, y, z);
		layer9.clear();
		layer10.placeAt(x, y, z);
		layer11.placeAt(x, y, z);
		layer13.placeAt(x, y, z);
		layer12.placeAt(x, y, z);
		layer14.clear();
		layer13.getTemplateRow();

		Widget frontLayer = (Widget) (attachedDrawers == null ? null : attachedDrawers[1]);
		Widget gunLayer = (Widget) (attachedDrawers == null ? null : attachedDrawers[2]);
		Widget marker = (Widget) (attachedDrawers == null ? null : attachedDrawers[0]);

		gunLayer.placeAt(x, y, z);
		marker.placeAt(x + markerOffsetX, posY, renderZ);
		frontLayer.placeAt(x, y, z);
	}

	public final void onBegin()
	{
		Widget firer = (Widget) (attachedDrawers == null ? null : attachedDrawers[1]);
		firer.setFrame(5);
	}

	public final int getPathX(int index)
	{
		// pathCells stores x,z pairs interleaved, so index 2 reads elements 4 and 5.
		return pathCells[index << 1];
	}

	public final int getPathZ(int index)
	{
		return pathCells[(index << 1) + 1];
	}

	/**
	 * Resets this actor, its HUD values and the hit chart.
	 */
	public final void reset()
	{
		super.reset();
		combo = 0;

		this.getSideA().initState(0, true, this.variant, this.getDuration());
		this.getSideB().initState(0, true, this.variant, this.getDuration());

		this.resetBoard();
		this.timers[6] = 0;
		this.setSelected((Movable) null);
		this.setCursor(null);
		this.setOwner(null);

		GameLogic hud = (GameLogic) Codec.hud.getLogic();
		hud.setLevelIndex(levelIndex);
		hud.setScore(cellCountC);
		hud.setCombo(combo);
		// levelIndex must be a valid index into levelThresholds.
		hud.setSpeed(levelProgress, levelThresholds[levelIndex]);
		applyTileState();
		finishFirstFrame();
		// Clears every type-5 entry; this can empty the table and trigger endWave.
		removeUnits(5, getCount(5));
		if(this.isRiding())
		{
			this.applyState((Entity) null, 22);
			Movable clutch = this.getSideA();
			Movable ammo = this.getSideB();
			ammo.startWait();
			clutch.startWait();
		}
		Widget turret = (Widget) (this.attachedDrawers == null ? null : this.attachedDrawers[2]);
		turret.placeAt(0, 0);
		this.setHealth(this.getY());
		this.canMoveLeft = true;
		// -1 in both components marks no cell as selected.
		markedCell[1] = -1;
		markedCell[0] = -1;

		this.selectGunIndex(selectedGun);

		// Hit chart: modifier per row and column
		for(int i = 0; i < hitTable.length; i++)
		{
			// hitTable is laid out row-major with three columns; entry 4 is row 1, column 1.
			int row = i / 3;
			int column = i % 3;
			hitTable[i] = Table.getModifier(row, column);
		}
		refreshDisplay();
		this.onSpawn(99);
		Application.needsRedraw = true;
	}

	public static void clearSlots()
	{
		cellCountB = 0;
		// Only the used entries have their count cleared; their types remain until overwritten.
		for(int i = 0; i < cellCountA; ++i)
		{
			cellTable[i][1] = 0;
		}
		cellCountA = 0;
		activeSlot = 0;
	}

	public final void onResume()
	{
		super.onResume();
		Movable anchor = TileField.anchor;
		int x = anchor.getSavedX();
		int z = anchor.getSavedZ();
		int savedDirection = anchor.getSavedDir();

		// -19870226 is the value meaning no position was stored; the saved position is restored
		// only when both coordinates are set.
		if(x != -19870226 && z != -19870226)
		{
			this.setPosition(x, 0, z);
			this.direction = (byte) savedDirection;
			this.setMode(5);
		}
	}

	public static void addScore(int amount)
	{
		// Negative amounts are clamped to zero, so the score never decreases here.
		if(amount < 0)
		{
			amount = 0;
		}
		cellCountC += amount;
		cellCountE += amount;
		GameLogic hud = (GameLogic) Codec.hud.getLogic();
		hud.setScore(cellCountC);
	}

	public final void onExit()
	{
	}

	public final int getLayer()
	{
		if(isRiding())
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public final void fireAt(Movable target)
	{
		if(target != null)
		{
			target.release();
			Movable board = this.getBoard();
			sendMove(cellX, cellZ, direction);
			board.refresh();
		}

		this.applyState((Entity) target, 16);
	}

	private static void sendMove(int x, int z, int dir)
	{
		TileField.anchor.storePosition(x, z, dir);
	}

	public final boolean isCharacter()
	{
		return true;
	}

	public final boolean isHostile()
	{
		return false;
	}

	public final void spawnUnit(Movable v, int value)
	{
		Movable selected = getSelected();
		if(selected != null)
		{
			selected.notifyDefeat(v, value);
		}
		killCount++;
		// Combo is capped at 99; facing keeps the highest combo reached.
		if(++combo > 99)
		{
			combo = 99;
		}

		if(value != -1)
		{
			addProgress(v.getReward(), true);
		}

		if(combo > facing)
		{
			facing = combo;
		}
		// Restarts timer 7 at 1500 on every defeat.
		this.timers[7] = 1500;
		GameLogic hud = (GameLogic) Codec.hud.getLogic();
		hud.setCombo(combo);
	}

	public final void notifyUnit(Movable selectionMark)
	{
		Movable selected;
		if((selected = this.getSelected()) != null)
		{
			selected.select(selectionMark);
		}
	}

	public final void setPath(int value)
	{
		applyPath(value);
	}

	public final void endTurn()
	{
		this.getSelected();
		this.fireAt(null);
		sendMove(this.posX, this.posZ, this.direction);
		GameLogic hud = Application.logic;
		if(hud.isGrounded())
		{
			Application.logic.swim();
		}
	}

	public static void addUnits(int type, int count, boolean visible)
	{
		if(count <= 0)
		{
			return;
		}
		boolean update = visible;
		// Type 5 is counted as type 1 and never triggers a HUD count refresh. Example: successive
		// totals 3 then 7 add 3, then 4.
		if(type == 5)
		{
			update = false;
			int save = activeSlot;
			activeSlot = count;
			type = 1;
			// type 5 reports a running total; only the increase is added
			if(save > 0)
			{
				// The first report (activeSlot 0) adds the full count.
				count = count - save;
			}
		}

		int i = 0;
		while(i < cellCountA)
		{
			if(cellTable[i][0] == type)
			{
				cellTable[i][1] += count;
				break;
			}
			i++;
		}
		// add new entry
		if(i == cellCountA)
		{
			cellTable[cellCountA][0] = type;
			cellTable[cellCountA][1] = count;
			cellCountA++;
		}

		rowCounts[type] = rowCounts[type] + count;
		if(update)
		{
			Codec.hud.refreshCounts();
		}
		if(TileField.currentMode != null)
		{
			Application.logic.refreshInventory();
			refreshDisplay();
		}
	}

	private static void removeUnits(int type, int amount)
	{
		int i = 0;
		while(i < cellCountA)
		{
			if(cellTable[i][0] != type)
			{
				i++;
				continue;
			}
			// Only the first entry of the given type is changed; an absent type leaves the table
			// untouched but still refreshes the display and may end the wave.
			cellTable[i][1] = cellTable[i][1] - amount;
			rowCounts[type] = rowCounts[type] - amount;
			if(rowCounts[type] < 0)
			{
				rowCounts[type] = 0;
			}
			Codec.hud.refreshCounts();

			// A depleted entry is removed by shifting later entries down, keeping entries packed
			// from index 0.
			if(cellTable[i][1] <= 0)
			{
				cellTable[i][1] = 0;
				// shift the following entries down by one
				int ii = i;
				while(ii < cellCountA - 1)
				{
					cellTable[ii][0] = cellTable[ii + 1][0];
					cellTable[ii][1] = cellTable[ii + 1][1];
					ii++;
				}
				cellCountA--;
				cellCountB--;
				if(cellCountB < 0)
				{
					cellCountB = 0;
				}
				Application.selectedId = -1;
				((Block) Application.logic.findBlock(497)).setActive(false);
			}
			break;
		}

		refreshDisplay();

		// clamp totals that exceed their entry's count
		boolean update = false;
		// rowCounts may not exceed the remaining count of its entry; clamped values trigger one
		// HUD refresh.
		for(int j = 0; j < cellCountA; j++)
		{
			int entryType = cellTable[j][0];
			int count = cellTable[j][1];
			if(rowCounts[entryType] > count)
			{
				rowCounts[entryType] = count;
				update = true;
			}
		}

		if(update)
		{
			Codec.hud.refreshCounts();
		}

		// An empty table ends the wave.
		if(cellCountA <= 0)
		{
			Application.logic.endWave();
		}
	}

	public static int getCount(int type)
	{
		int i = 0;
		while(i < cellCountA)
		{
			if(cellTable[i][0] == type)
			{
				return cellTable[i][1];
			}
			i++;
		}
		return 0; // not found
	}
}
