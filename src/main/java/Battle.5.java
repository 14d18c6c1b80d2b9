public final class Battle extends UnitActor
{
	public static int STATE_IDLE_A;
	public static int STATE_MOVE;
	public static int STATE_ATTACK;
	public static int STATE_HIT;
	public static int STATE_DEAD;
	public static int STATE_WAIT;
	public static int STATE_RETREAT;
	public static int STATE_HEAL;

	private Asset primaryAsset;
	private Asset secondaryAsset;
	private Asset tertiaryAsset;
	private Asset auxiliaryAsset;
	static Asset sharedAsset;
	static Asset alternateAsset;
	private Asset extraAsset;

	public static int[][] cellTable = new int[6][2];
	private static int streak = 0;
	public static int totalDamageTaken;
	private boolean finished = false;
	private boolean stateFlag = false;
	private boolean attached = false;
	private int[] pathBuffer;
	private static int defaultCount = 3;
	private static boolean globalFlag = false;
	public int[] attackParams;
	private int[] hitTable;
	private byte previousIndex = -1;
	private byte previousDirection;
	private static int invulnerabilityTime = 1200;
	public static boolean debugMode = false;
	public static int extent;
	private static int defaultFlags = 134218242;
	public static int counterLimit;
	private int[] corners;
	public boolean mounted = false;

	private void applySelection()
	{
		int ST = currentSlot();
		hitTable[ST] = attackParams[7];
		Application.group1.selectItem(hitTable[ST]);
		refreshDisplay2();
	}

	private void refreshDisplay2()
	{
		((Widget) (walkers == null ? null : walkers[5])).refresh();
	}

	private void steerToward(int ct)
	{
		int lookPixel = ct * Codec.angleScale;

		final Movable v = getBase();
		final Movable w = getTop();

		int h = v.getAngle();

		if (isAlive2())
		{
			// While the linked unit is alive, animation 20 plays when the heading is within the
			// angle tolerance of the requested direction, and 21 otherwise.
			int targetPixel = Codec.math.angleDiff(h * Codec.angleScale, lookPixel);
			if(Codec.math.inRange(targetPixel, -Codec.angleTolerance, Codec.angleTolerance))
			{
				w.playAnimation(20, true, h, getDuration());
			}
			else
			{
				w.playAnimation(21, true, h, getDuration());
			}
		}
		else
		{
			w.playAnimation(20, true, h, getDuration());
		}

		short tick = w.getFrameData()[4];
		// The frame value from the animation data is shifted into fixed point (x1024) and divided
		// by the animation duration to get the speed handed to the primary motion.
		int ci = tick << 10;
		final int cm = Codec.math.divide(ci, getDuration());

		motions[0].moveDirection(ct, cm);
	}

	private void startWalking(int heading)
	{
		int current;
		// previousDirection keeps the last real heading (never -1) and is only updated on an
		// actual change; the collision slide in initialize reads it.
		if((current = motions[0].getDirection()) != heading && current != -1)
		{
			previousDirection = (byte) current;
		}
		actionState = 1;
		steerToward(heading);
	}

	private void faceDirection(int heading)
	{
		super.setLocked(false);
		int current;
		if((current = motions[0].getDirection()) != heading && current != -1)
		{
			previousDirection = (byte) current;
		}
		actionState = 9;
	}

	public final void setDirection(int newDirection)
	{
		if(direction != newDirection)
		{
			super.setDirection(newDirection);
		}
	}

	public final void respawn()
	{
		super.respawn();
		setSelected(false);
		super.setLocked(false);
		applySelection();
		finishFirstFrame();
		clearQueue();
		getLevel().resetView();
	}

	public final void dispose()
	{
		super.dispose();

		if(mounted)
		{
			startIdle();
		}
		else if(!finished)
		{
			resetBoard();
		}
		Codec.cleanup();
	}

	private boolean isAlive2()
	{
		Movable mk;
		if((mk = getLinked()) != null && mk.isAlive())
		{
			return true;
		}
		return false;
	}

	private static int getSelectedItem()
	{
		int b_;
		if((b_ = Application.group1.getSelection()) != -1)
		{
			return b_;
		}
		return -1;
	}

	public final void onTouch(Movable ln)
	{
		interact((Collidable) ln, 23);
	}

	public static void noOp()
	{
	}

	public final void onUpdate()
	{
		int flags;
		// Bit 128 of state[6] ends the whole update early, but only while state[6] is positive.
		if((flags = state[6]) > 0)
			if((flags & 128) != 0)
				return;

		Widget component10 = (Widget) (walkers == null ? null : walkers[10]);
		Widget overlay = (Widget) (walkers == null ? null : walkers[13]);
		overlay.draw();
		component10.draw();
		Widget component1 = (Widget) (walkers == null ? null : walkers[1]);
		Widget component2 = (Widget) (walkers == null ? null : walkers[2]);
		Widget component0 = (Widget) (walkers == null ? null : walkers[0]);
		Widget component7 = (Widget) (walkers == null ? null : walkers[7]);
		Widget component8 = (Widget) (walkers == null ? null : walkers[8]);
		Widget component9 = (Widget) (walkers == null ? null : walkers[9]);
		Widget component11 = (Widget) (walkers == null ? null : walkers[11]);
		Widget component12 = (Widget) (walkers == null ? null : walkers[12]);
		Widget component14 = (Widget) (walkers == null ? null : walkers[14]);
		component0.draw();
		component2.draw();
		// While suspended, only the overlay and components 0, 2 and 10 are drawn before the state
		// refresh.
		if(suspended)
		{
			refreshState();
			return;
		}
		if(mounted)
		{
			Movable w = getTop();
			updateMount();
			alignMount();
			syncMount();
			w.renderAttachment();
		}

		Movable mk = getBase();
		Movable mk2 = getTop();
		mk2.render();
		mk.render();
		component1.draw();
		component11.draw();
		component7.draw();
		component8.draw();
		component9.draw();
		component12.draw();
		component14.draw();

		if(Codec.debugDraw)
		{
			if(usesPolygon())
			{
				int[] lc = corners;
				Codec.graphics.setColor(16711680);
				Movable mj = getLevel().getView();
				for(int s = 0; s < lc.length; s += 2)
				{
					int[] m = Codec.math.tempArray(0);
					mj.project(lc[s], 0, lc[s + 1], m);
					int x1 = m[0];
					int y1 = m[1];
					mj.project(lc[(s + 2) % lc.length], 0, lc[(s + 3) % lc.length], m);
					int x2 = m[0];
					int y2 = m[1];
					Codec.graphics.drawLine(x1, y1, x2, y2);
				}
			}

			// Debug drawing: the polygon outline closes by wrapping its indices back to the first
			// corner, and the boxes are drawn in red, with path cells in cyan.
			if(attached)
				drawBox(pathCells, 65535);

			drawBox(bounds, 16711680);
			drawBox(cache, 16711680);
			drawMarker(getBounds());
		}
		overlay.drawOverlay();
	}

	public final void setLocked(boolean z)
	{
		super.setLocked(z);
	}

	protected final void refreshBounds()
	{
		usesPolygon();
		computeBaseBounds();
		adjustWalker();
		if(attached)
		{
			Movable mk = getTop();
			mk.attachPath(0, pathCells, mk.getElevation(), mk.getMaxY() - mk.getMinY());
		}
	}

	private void adjustWalker()
	{
		if(!usesPolygon())
		{
			if(!mounted)
			{
				Codec.graphics.copyBox(1, 2, 2, 1, cache);
			}
			else
			{
				Codec.graphics.copyBox(1, 2, 2, 2, cache);
			}
			cache[0] += posX;
			cache[1] += posZ;
			cache[2] += posX;
			cache[3] += posZ;
			return;
		}
		updateShapeBounds();
	}

	private void computeBaseBounds()
	{
		Codec.graphics.copyBox(1, 2, 2, 0, bounds);
		bounds[0] += posX;
		bounds[1] += posZ;
		bounds[2] += posX;
		bounds[3] += posZ;
	}

	public final void initialize()
	{
		super.initialize();
		motions[1].stop();
		if(active && !Codec.paused)
		{
			if(usesPolygon())
			{
				int xx0 = corners[0];
				int yy0 = corners[1];
				int xx1 = corners[2];
				int yy1 = corners[3];
				int xx2 = corners[4];
				int yy2 = corners[5];
				int xx3 = corners[6];
				int yy3 = corners[7];
				int posx = posX;
				int posy = posY;
				int posx1 = posZ;
				int posy3 = prevX;
				int posy4 = prevY;
				int posy5 = prevZ;

				Movable me = getLevel();

				int ups = speedLimit(me.getTileAt(xx0, yy0));
				int downs = speedLimit(me.getTileAt(xx1, yy1));
				int lefts = speedLimit(me.getTileAt(xx2, yy2));
				int rights = speedLimit(me.getTileAt(xx3, yy3));
				int KJ = getCounter();
				byte dwf = facingSign;

				// With both X and Z changed, the pushes and step corrections depend on which
				// corner tiles limit speed and on the sign of the counter; each corrective branch
				// then halves the counter.
				if (posx != posy3 && posx1 != posy5)
				{
					if(((KJ > 0 && (ups != 0) && (rights != 0)) || (KJ < 0 && (downs != 0) && (lefts != 0))))
					{
						// The push runs against the current counter at twice its magnitude.
						motions[1].push(dwf * Codec.pushForce, -KJ << 1);
					}
					else if(((KJ > 0 && (ups != 0)) || (KJ < 0 && (downs != 0))))
					{
						slowDownStep(KJ, false);
						updateStep(1);
						setCounter(getCounter() >> 1);
					}
					else if(((KJ < 0 && (lefts != 0)) || (KJ > 0 && (rights != 0))))
					{
						moveHorizontally(KJ, false);
						updateStep(1);
						setCounter(getCounter() >> 1);
					}
				}
				else if(((KJ > 0 && (ups != 0 || rights != 0)) || (KJ < 0 && (downs != 0 || lefts != 0))))
				{
					setFocus(posy3, posy4, posy5);

					if(!moveHorizontally(KJ, false))
					{
						slowDownStep(KJ, false);
					}
					updateStep(1);
					setCounter(getCounter() >> 1);
				}
			}
			else
			{
				terrainCheck:
				{
					if(isAlive())
					{
						int x = posX;
						int y = posY;
						int z = posZ;

						int k = getLevel().getTileAt(x, z);

						// groundType 3 is left only when the tile under the unit is 0, 10 or 12,
						// each mapping to its own ground type and raising event 5; tile 8 sets
						// groundType 3 from any other ground type.
						if(groundType == 3)
						{
							switch(k)
							{
								case 0:
									groundType = 0;
									triggerEvent(5);
									break;
								case 10:
									groundType = 1;
									triggerEvent(5);
									break;
								case 12:
									groundType = 2;
									triggerEvent(5);
									break;
								default:
									break;
							}
						}
						else if(k == 8)
						{
							groundType = 3;
						}
						Codec.math.tempArray(0);
						if(!collides(cache))
						{
							// area swept between the previous and the current position
							int[] swept = Codec.math.tempArray(3);
							int curX = posX;
							int curZ = posZ;
							int oldX = prevX;
							int oldZ = prevZ;
							if(curX > oldX)
							{
								swept[0] = oldX;
								swept[2] = curX;
							}
							else
							{
								swept[0] = curX;
								swept[2] = oldX;
							}
							if(curZ > oldZ)
							{
								swept[1] = oldZ;
								swept[3] = curZ;
							}
							else
							{
								swept[1] = curZ;
								swept[3] = oldZ;
							}
							if(!collides(swept))
							{
								// Neither the current hitbox nor the box swept from the previous
								// to the current position collides, so the move stands and the
								// axis-by-axis rollback below is skipped.
								break terrainCheck;
							}
						}

						int oldX = prevX;
						int oldY = prevY;
						int oldZ = prevZ;
						if(x != oldX && z != oldZ)
						{
							// A diagonal step that collides is retried one axis at a time: first
							// keep the new X with the old Z, then the old X with the new Z, and
							// only if both collide is the unit put back where it was.
							setPosition(x, oldY, oldZ);
							if(collides(cache))
							{
								setPosition(oldX, oldY, z);
								if(collides(cache))
								{
									setPosition(oldX, oldY, oldZ);
								}
							}
						}
						else if(x != oldX && z == oldZ)
						{
							int speedSide = motions[0].speed;

							if(previousDirection != 6 && previousDirection != 7 && previousDirection != 5)
							{
								// Blocked along X only: the secondary motion slides the unit at
								// half the walking speed along Z, its direction picked by the last
								// heading kept in previousDirection; the position itself is rolled
								// back.
								motions[1].moveDirection(2, speedSide >> 1);
							}
							else
							{
								motions[1].moveDirection(6, speedSide >> 1);
							}
							setPosition(oldX, oldY, oldZ);
						}
						else if(x == oldX && z != oldZ)
						{
							int speedSide = motions[0].speed;

							if(previousDirection != 4 && previousDirection != 5 && previousDirection != 3)
							{
								// Blocked along Z only: the same half-speed slide, along X.
								motions[1].moveDirection(0, speedSide >> 1);
							}
							else
							{
								motions[1].moveDirection(4, speedSide >> 1);
							}
							setPosition(oldX, oldY, oldZ);
						}
					}
				}

				final int[] peJ = getLevel().getView().getViewBounds();
				final int[] diffv = getExtents();
				// -19870226 marks unset view bounds
				if(peJ[0] != -19870226 && !Codec.math.contains(diffv, peJ))
				{
					int px = posX;
					int py = posY;
					int pi = posZ;

					// Each coordinate is clamped so that the extents, which move with the
					// position, stay inside the view bounds; for example, with diffv[0] = posX - 8
					// and a bound of 100, posX can go no lower than 108.
					setPosition(Codec.math.clamp(px, peJ[0] + px - diffv[0], peJ[2] + px - diffv[2]), py,
							Codec.math.clamp(pi, peJ[1] + pi - diffv[1], peJ[3] + pi - diffv[3]));
				}
			}
		}

		Movable mv = getLevel();
		updateState();
		setGroundHeight(mv.getHeightAt(posX, posZ));
		Widget mk = (Widget) (walkers == null ? null : walkers[4]);
		mk.placeAt(posX, posY, posZ);
	}

	public final void onHit(Movable ln)
	{
		Movable ln5 = ln;
		if (isAlive())
		{
			int BuF;
			if((BuF = ln5.getBonusSlot()) == 16)
			{
				// Slot 16 has no effect while the unit stands on tile 20.
				if(getTileAt(posX, posZ) == 20)
				{
					return;
				}
			}
			// Damage is only taken when the unit is not attached and state[6] is not positive;
			// state[6] holds the invulnerability time set after each hit.
			if(!attached)
			{
				// In polygon mode, slots 7 and 16 cap the counter at counterLimit before damage is
				// applied.
				if(usesPolygon() && (BuF == 7 || BuF == 16) && getCounter() > counterLimit)
				{
					setCounter(counterLimit);
				}
				if(state[6] <= 0)
				{
					boolean rees;
					// These action states make the unit immune to the hit; it also leaves the kill
					// streak unchanged.
					switch(actionState)
					{
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 30:
						case 32:
						case 33:
							rees = true;
							break;
						default:
							rees = false;
							break;
					}

					if(!rees)
					{
						streak = 0;
						((GameLogic) Codec.engine.getLogic()).onPlayerHit();
						int speedLimit = ln5.getSpeedLimit();
						Codec.engine.playSound(23);
						// In debug mode, sound and feedback still happen, but no health is lost
						// and no invulnerability time is set.
						if(!debugMode)
						{
							applyDamage(speedLimit);
							totalDamageTaken += speedLimit;
							state[6] = invulnerabilityTime;
						}

						if(BuF == 9)
						{
							// Bonus slot 9 sets state[8] to 1500 and activates component 7, which
							// in turn makes getDuration return STATE_IDLE_A.
							state[8] = 1500;
							((Widget) (walkers == null ? null : walkers[7])).activate();
						}
						// What happens on death depends on the mode: polygon mode ends the game, a
						// mounted unit drops, a gun slot ends the game, and otherwise the unit
						// resets to spawn.
						if(usesPolygon())
						{
							if(!isAlive())
							{
								stopGame();
								return;
							}
							state[6] = invulnerabilityTime;
							return;
						}
						if(mounted)
						{
							if(!isAlive())
							{
								startDrop();
								return;
							}
							ln5.onHitDelivered();
							final Movable h_8_ = getTop();
							haltMovement();
							state[6] = invulnerabilityTime;
							actionState = 23;
							h_8_.setAnimation(71, false, direction);
							return;
						}
						if(hasSlotGun())
						{
							if(!isAlive())
							{
								Application.group1.endGame();
								return;
							}
							return;
						}
						if(!isAlive())
						{
							resetToSpawn();
							return;
						}
						ln5.onHitDelivered();

						if(!isHealing())
						{
							actionState = 2;
							haltMovement();
							getBase().setAnimation(30, false, direction);
							clearQueue();
						}
						return;
					}
				}
				return;
			}
		}
	}

	public final Movable getIndicator()
	{
		return (Movable) (walkers == null ? null : walkers[22]);
	}

	public final boolean isAlive()
	{
		if(enabled && getHealth() > 0)
		{
			return true;
		}
		return false;
	}

	private int getDuration()
	{
		if(((Widget) (walkers == null ? null : walkers[7])).isActive())
		{
			return STATE_IDLE_A;
		}
		return Codec.defaultDuration;
	}

	public static void stopGame()
	{
		Application.group1.endGame();
	}

	private void clearQueue()
	{
		// -19870226 is the value used here to mark a slot as unset, as in writePosition and the
		// view-bounds check.
		state[11] = -19870226;
		Widget kl = (Widget) (walkers == null ? null : walkers[6]);
		kl.reset();
	}

	public final void resetToSpawn()
	{
		refreshDisplay2();
		stopMoving();

		state[6] = invulnerabilityTime;
		actionState = 3;
		haltMovement();
		Movable base = getBase();
		Movable top = getTop();
		base.setAnimation(0, false, 0);
		top.setAnimation(1, false, direction);
	}

	public final void writePosition(int[] wpy)
	{
		wpy[0] = -19870226;
		wpy[1] = -19870226;
		wpy[2] = -19870226;
		wpy[3] = -19870226;
	}

	public final Movable getPrevious()
	{
		if (!usesPolygon() && !attached)
		{
			return null;
		}
		return this;
	}

	public final Movable getNext()
	{
		// A target is returned only while active, with state[6] negative, and when the action
		// state is not 6, 7 or 19 and the unit is not exiting.
		if(actionState != 19 && !isExiting())
		{
			if(isExiting())
				return null;
			int xm = state[6];
			if(active && xm < 0 && actionState != 6 && actionState != 7)
				return this;
			return null;
		}
		return null;
	}

	public final int[] getOffsets()
	{
		return cache;
	}

	public final Movable findTarget()
	{
		return Codec.paused ? null : this;
	}

	public final boolean canLink(Movable other)
	{
		final int kind = other.getBonusSlot();
		// Linking is only allowed for bonus slots 0, 2, 5, 7, 9, 10 and 16.
		return !(kind != 0 && kind != 2 && kind != 5 && kind != 7 && kind != 16 && kind != 9 && kind != 10);
	}

	public final void onEnter()
	{
		World w = world;
		w.register(this, 0);
		w.register(this, 3);
	}

	public final int[] getHitbox()
	{
		return cache;
	}

	public final int[] getBounds()
	{
		// This fills the shared scratch buffer in place, so the returned array is overwritten by
		// the next call.
		int[] bounds = scratchBuffer;
		bounds[0] = posX;
		bounds[1] = posY;
		bounds[2] = posZ;
		bounds[3] = extent;
		return bounds;
	}
}
