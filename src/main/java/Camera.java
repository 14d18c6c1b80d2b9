/**
 * EN: Manages the scrolling camera.
 * TR: Kaydırma kamerasını yönetir.
 */
public final class Camera extends Movable implements Observer
{
	public static int lensDuration;
	public static int hHalf;
	public static int vHalf;

	// Height given to the focus point, and the depth offset subtracted from
	// the player's position.
	public static int groundOffsetH;
	public static int groundOffsetV;

	public static int maxPixelsX;
	public static int maxPixelsY;

	// Screen size used to lead the camera ahead of a moving player.
	public static int screenPixelsX;
	public static int screenPixelsY;

	public static int maxViewportScale;
	public static int baseViewportScale;

	// Follow area height and width; the camera keeps half of each.
	public static int followHeight;
	public static int followWidth;

	// Viewport height and width.
	public static int viewportHeight;
	public static int viewportWidth;

	static
	{
		// The view, the follow area and the lead span are the screen (scopeSprite, 400 by 240) in
		// the world's fixed point; the lens eases at one screen width a second.
		viewportWidth = followWidth = screenPixelsX = lensDuration = scopeSprite.screenWidth << 10;
		viewportHeight = followHeight = screenPixelsY = scopeSprite.screenHeight << 10;
	}

	private boolean updating; // Updates are skipped while false.
	private World scene; // The current world.

	/**
	 * EN: Creates a camera for the given world.
	 * TR: Verilen dünya için bir kamera oluşturur.
	 *
	 * @param world the world this camera shows
	 */
	public Camera(World world)
	{
		following = true;
		settled = false;
		scene = world;
		viewSize = new int[4];
		viewBounds = new int[4];
		// The flag is set false and then true again before the constructor returns, so a new
		// camera starts with updates enabled.
		updating = false;
		lenses = new Walker[1];
		lenses[0] = new Walker(this);
		bounds = new int[4];
		updating = true;
		viewSize[0] = viewportWidth;
		viewSize[1] = viewportHeight;
		// Only half the follow area is stored, because updateTargetBounds adds and subtracts it
		// around the focus point; a follow width of 100 gives edges at focusX-50 and focusX+50.
		viewSize[2] = followWidth >> 1;
		viewSize[3] = followHeight >> 1;
	}

	/**
	 * EN: Projects a coordinate to screen space using the camera position.
	 * TR: Kamera konumunu kullanarak bir koordinatı ekran uzayına yansıtır.
	 */
	public final void projectPoint(int x, int y, int z, int[] out)
	{
		int halfWidth = viewSize[0] >> 1; // Half viewport width.
		int halfHeight = viewSize[1] >> 1; // Half viewport height.
		int left = focusX - halfWidth; // Camera's top-left X position in the world.
		int top = focusZ - halfHeight; // Camera's top-left Y position in the
								// world.

		out[0] = x - left;
		// Height is subtracted from the depth term, so a higher point is drawn further up the
		// screen.
		out[1] = z - top - y;
	}
	public boolean scrolling; // Moves the camera in a fixed direction.
	private int direction;
	private int speed;
	private int[] bounds; // Limits for the focus point.
	private int[] viewSize; // Viewport size and half follow area.
	private int[] viewBounds; // Follow area around the focus point.
	private int focusX;
	private int focusZ;
	private int focusY;
	private Walker[] lenses;
	private Movable focusHolder; // Layer 6 object that last held the focus point.

	private boolean settled; // All lenses have finished.

	/**
	 * EN: Moves the focus to the player and recomputes the scroll limits.
	 * TR: Odağı oyuncuya taşır ve kaydırma sınırlarını yeniden hesaplar.
	 */
	public final void refreshLimits()
	{
		if (!following)
		{
			return;
		}
		scrolling = false;
		focusHolder = null;

		Battle player = TileMap.player;
		setFocus(player.x, groundOffsetH, player.z - groundOffsetV);
		int[] area = viewBounds;
		// The sentinel fills all four follow-area edges with one value, so no bounds intersection
		// can match until update or resume recomputes them.
		area[0] = area[1] = area[2] = area[3] = Geometry.EMPTY;
		updating = true;
		// Focus limits are inset by half the viewport on each side, so the view edge never passes
		// the world edge; a 320 wide view in a 1000 wide world keeps focusX within 160..840.
		bounds[0] = 0 + (viewSize[0] >> 1);
		bounds[1] = 0 + (viewSize[1] >> 1);
		bounds[2] = scene.getMapWidth() - (viewSize[0] >> 1);
		bounds[3] = scene.getMapHeight() - (viewSize[1] >> 1);
	}

	public final int[] getMoveTarget()
	{
		return null;
	}

	public final void onPause()
	{
	}

	public final void onStop()
	{
	}

	public final void onSizeChanged()
	{
		refreshLimits();
	}

	public final void onLayout()
	{
		refreshLimits();
	}

	/**
	 * EN: Stops scrolling in a fixed direction.
	 * TR: Sabit yönde kaydırmayı durdurur.
	 */
	public final void cancel()
	{
		scrolling = false;
	}

	/**
	 * EN: Starts or stops scrolling in a fixed direction.
	 * TR: Sabit yönde kaydırmayı başlatır ya da durdurur.
	 */
	public final void setScrolling(boolean enabled, int heading, int speed)
	{
		this.scrolling = enabled;
		// Headings 0..3 map to directions 6, 2, 4 and 0; any other heading keeps the previous
		// direction.
		switch (heading)
		{
			case 0 :
				direction = 6;
				break;
			case 1 :
				direction = 2;
				break;
			case 2 :
				direction = 4;
				break;
			case 3 :
				direction = 0;
				break;
			default :
				break;
		}
		this.speed = speed;

		// Updates are enabled whether fixed scrolling starts or stops, so the scroll runs at once.
		updating = true;
	}
	private boolean following; // Follows the player while true.

	public final void setTarget(Movable target)
	{
	}

	public final void reset()
	{
	}

	public final void onRelease()
	{
	}

	public final void setZoom(int zoom)
	{
	}

	public final boolean isFollowing()
	{
		return false;
	}

	/**
	 * EN: Moves the camera, it's supposed to be called inside the main loop.
	 * TR: Kamerayı hareket ettirir, oyun akışı içinde çağrılmalı.
	 */
	public final void update()
	{
		// While this flag is false the camera is frozen.
		if (!updating)
		{
			return;
		}
		if (following)
		{
			Movable player = TileMap.player;

			if (scrolling)
			{
				lenses[0].moveDirection(direction, speed);
				// When a sprite has no next array, traversal falls back to nextLink; otherwise the
				// link is read from the slot pair for layer 15, at index slot*2+1.
				for (Sprite sprite = scene.getHead(15); sprite != null; sprite = (sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[15] << 1) + 1])
				{
					// Direction markers in view change the scroll direction.
					if (sprite.type == 54)
					{
						Movable marker = sprite;
						// Markers are tested against the follow area from the previous frame,
						// since viewBounds is only refreshed at the end of update.
						if (Codec.math.intersects(marker.getBounds(), viewBounds))
						{
							switch (marker.getKind())
							{
								case 0 :
									direction = 6;
									break;
								case 1 :
									direction = 2;
									break;
								case 2 :
									direction = 4;
									break;
								case 3 :
									direction = 0;
									break;
								default :
									break;
							}
						}
					}
				}
			}
			else
			{
				int startX = player.getPositionX();
				int startZ = player.getZ() - groundOffsetV;
				int oldX = focusX;
				int oldZ = focusZ;

				int[] point = Codec.math.getBuffer(0);
				// The player's focus with the ground offset removed is the default target when no
				// lead applies.
				Codec.math.setRect(point, startX, focusY, startZ, 0);

				// Lead the camera ahead of the player in its direction of motion.
				if (TileMap.player.isMoving())
				{
					Battle current = TileMap.player;
					int posX = current.x;
					int posZ = current.z;
					int spanX = screenPixelsX;
					int spanZ = screenPixelsY;

					// Each of the 16 directions leads by a fraction of the screen size, signed by
					// posture; a posture of zero keeps the target on the player. With a 240 wide
					// screen, direction 0 leads 80 pixels along X.
					switch (current.direction16)
					{
						case 0 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 3;
								point[2] = posZ;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 3;
								point[2] = posZ;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 1 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 4;
								point[2] = posZ + spanZ / 6;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 4;
								point[2] = posZ - spanZ / 6;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 2 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 5;
								point[2] = posZ + spanZ / 5;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 5;
								point[2] = posZ - spanZ / 5;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 3 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 6;
								point[2] = posZ + spanZ / 4;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 6;
								point[2] = posZ - spanZ / 4;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 4 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX;
								point[2] = posZ + spanZ / 3;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX;
								point[2] = posZ - spanZ / 3;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 5 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 6;
								point[2] = posZ + spanZ / 4;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 6;
								point[2] = posZ - spanZ / 4;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 6 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 5;
								point[2] = posZ + spanZ / 5;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 5;
								point[2] = posZ - spanZ / 5;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 7 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 4;
								point[2] = posZ + spanZ / 6;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 4;
								point[2] = posZ - spanZ / 6;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 8 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 3;
								point[2] = posZ;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 3;
								point[2] = posZ;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 9 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 4;
								point[2] = posZ - spanZ / 6;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 4;
								point[2] = posZ + spanZ / 6;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 10 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 5;
								point[2] = posZ - spanZ / 5;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 5;
								point[2] = posZ + spanZ / 5;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 11 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX - spanX / 6;
								point[2] = posZ - spanZ / 4;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX + spanX / 6;
								point[2] = posZ + spanZ / 4;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 12 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX;
								point[2] = posZ - spanZ / 3;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX;
								point[2] = posZ + spanZ / 3;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 13 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 6;
								point[2] = posZ - spanZ / 4;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 6;
								point[2] = posZ + spanZ / 4;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 14 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 5;
								point[2] = posZ - spanZ / 5;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 5;
								point[2] = posZ + spanZ / 5;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						case 15 :
							if (current.getDriveSpeed() > 0)
							{
								point[0] = posX + spanX / 4;
								point[2] = posZ - spanZ / 6;
							}
							else if (current.getDriveSpeed() < 0)
							{
								point[0] = posX - spanX / 4;
								point[2] = posZ + spanZ / 6;
							}
							else
							{
								point[0] = posX;
								point[2] = posZ;
							}
							break;
						default :
							break;
					}
				}

				Movable target;
				if (((target = TileMap.player.getParent()) != null) && (!Codec.paused))
				{
					target.clampFocus(this, point);
				}
				// The layer 6 object that holds the focus is searched again only when the target
				// point has left it; the scan stops at the first object that contains the point.
				if (focusHolder == null || !focusHolder.isInside(point))
				{
					Movable found = null;
					Sprite sprite = scene.getHead(6);
					for (; (sprite != null) && (found == null); sprite = (sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[6] << 1) + 1])
					{
						if (sprite.isInside(point))
						{
							found = sprite;
						}
					}

					if (found != null)
					{
						focusHolder = found;
					}
					else
					{
						// When no object contains the point, the first layer 6 object, or else the
						// previous holder, adjusts the point.
						if (focusHolder == null)
						{
							focusHolder = scene.getHead(6);
							if (focusHolder != null)
							{
								focusHolder.clampFocus(this, point);
							}
						}
						else
						{
							focusHolder.clampFocus(this, point);
						}
					}
				}

				// Keep the view area out of solid layer 13 objects.
				int areaLeft = point[0] - viewSize[0] / 2;
				int areaTop = point[2] - viewSize[1] / 2;
				int areaRight = areaLeft + viewSize[0];
				int areaBottom = areaTop + viewSize[1];
				int[] area = {areaLeft, areaTop, areaRight, areaBottom};
				int playerX = TileMap.player.x;
				int playerZ = TileMap.player.z;
				Sprite sprite = scene.getHead(13);
				while (sprite != null)
				{
					Movable obstacle = sprite;
					// The next link is read before the obstacle is handled, so the walk does not
					// depend on the obstacle afterwards.
					sprite = (sprite.links == null) ? sprite.nextLink : sprite.links[(sprite.linkSlots[13] << 1) + 1];
					int[] obstacleBounds = obstacle.getBounds();
					if (Codec.math.intersects(area, obstacleBounds) && obstacle.getRole() == 1)
					{
						int side = -1;

						// Side of the obstacle on which the player stands.
						if (playerX < obstacleBounds[0])
						{
							side = 4;
							if (playerZ < obstacleBounds[1])
							{
								side = 5;
							}
							else if (playerZ > obstacleBounds[3])
							{
								side = 3;
							}
						}
						else if (playerX > obstacleBounds[2])
						{
							side = 0;
							if (playerZ < obstacleBounds[1])
							{
								side = 7;
							}
							else if (playerZ > obstacleBounds[3])
							{
								side = 1;
							}
						}
						else if (playerZ < obstacleBounds[1])
						{
							side = 6;
						}
						else if (playerZ > obstacleBounds[3])
						{
							side = 2;
						}
						switch (side)
						{
							case 0 :
								point[0] = obstacleBounds[2] + viewSize[0] / 2;
								break;
							case 1 :
								if (Codec.math.abs(area[0] - obstacleBounds[2]) < Codec.math.abs(area[1] - obstacleBounds[3]))
								{
									point[0] = obstacleBounds[2] + viewSize[0] / 2;
								}
								else
								{
									point[2] = obstacleBounds[3] + viewSize[1] / 2;
								}
								break;
							case 2 :
								point[2] = obstacleBounds[3] + viewSize[1] / 2;
								break;
							case 3 :
								if (Codec.math.abs(area[2] - obstacleBounds[0]) < Codec.math.abs(area[1] - obstacleBounds[3]))
								{
									point[0] = obstacleBounds[0] - viewSize[0] / 2;
								}
								else
								{
									point[2] = obstacleBounds[3] + viewSize[1] / 2;
								}
								break;
							case 4 :
								point[0] = obstacleBounds[0] - viewSize[0] / 2;
								break;
							case 5 :
								if (Codec.math.abs(area[2] - obstacleBounds[0]) < Codec.math.abs(area[3] - obstacleBounds[1]))
								{
									point[0] = obstacleBounds[0] - viewSize[0] / 2;
								}
								else
								{
									point[2] = obstacleBounds[1] - viewSize[1] / 2;
								}
								break;
							case 6 :
								point[2] = obstacleBounds[1] - viewSize[1] / 2;
								break;
							case 7 :
								if (Codec.math.abs(area[0] - obstacleBounds[2]) < Codec.math.abs(area[3] - obstacleBounds[1]))
								{
									point[0] = obstacleBounds[2] + viewSize[0] / 2;
								}
								else
								{
									point[2] = obstacleBounds[1] - viewSize[1] / 2;
								}
								break;
							default :
								break;
						}
					}
				}
				// Clamping happens after the obstacle push, so the world limits win over
				// obstacles.
				int targetX = Codec.math.clamp(point[0], bounds[0], bounds[2]);
				int targetZ = Codec.math.clamp(point[2], bounds[1], bounds[3]);
				int jump = Codec.math.distance(oldX - targetX, oldZ - targetZ);
				// The jump threshold is the smaller of the lens duration and the world's tile
				// value.
				int threshold = Codec.math.min(lensDuration, scene.getMaxTileSize());
				// A large jump is eased through a timed lens. A moving player of kind 5 gets a
				// duration that grows with its posture.
				if (jump > threshold)
				{
					if (((Sprite) player).type == 5 && TileMap.player.isMoving())
					{
						int duration;
						if (TileMap.player.getDriveSpeed() == 0)
						{
							duration = (2 * jump) + Codec.math.abs(TileMap.player.getDriveSpeed());
						}
						else
						{
							duration = (lensDuration >> 3) + Codec.math.abs(TileMap.player.getDriveSpeed());
						}
						lenses[0].startToward(targetX, targetZ, duration, true);
					}
					else
					{
						lenses[0].startToward(targetX, targetZ, lensDuration, true);
					}
				}
				else if (((Sprite) player).type == 5 && TileMap.player.isMoving())
				{
					// A fast moving player makes the camera snap straight to the target; otherwise
					// the camera eases, and still snaps once it is within an eighth of the
					// threshold.
					if (TileMap.player.getDriveSpeed() > (lensDuration >> 3) || TileMap.player.getDriveSpeed() < -(lensDuration >> 3))
					{
						setFocus(targetX, groundOffsetH, targetZ);
						resetLenses();
					}
					else
					{
						lenses[0].startToward(targetX, targetZ, (lensDuration >> 3) + Codec.math.abs(TileMap.player.getDriveSpeed()), true);
						if (jump < (threshold >> 3))
						{
							setFocus(targetX, groundOffsetH, targetZ);
							resetLenses();
						}
					}
				}
				else
				{
					setFocus(targetX, groundOffsetH, targetZ);
					resetLenses();
				}
			}
		}
		// settled becomes true only when every lens reports finished after its update.
		if (lenses != null)
		{
			settled = true;
			for (int i = 0; i < lenses.length; i++)
			{
				lenses[i].update();
				settled &= lenses[i].stopped;
			}
		}
		// The follow area is recomputed on every unlocked update, even when the camera is
		// suspended.
		updateTargetBounds();
	}

	/**
	 * EN: Updates the follow area around the focus point.
	 * TR: Odak noktası çevresindeki takip alanını güncelleştirir.
	 */
	private void updateTargetBounds()
	{
		int halfWidth = viewSize[2];
		int halfHeight = viewSize[3];
		viewBounds[0] = focusX - halfWidth;
		viewBounds[1] = focusZ - halfHeight;
		viewBounds[2] = focusX + halfWidth;
		viewBounds[3] = focusZ + halfHeight;
	}

	/**
	 * The second argument is the focus height, stored in focusY and returned by getPositionY.
	 */
	public final void setFocus(int x, int y, int z)
	{
		focusX = x;
		this.focusY = y;
		this.focusZ = z;
	}

	public final int[] getViewBounds()
	{
		return viewBounds;
	}

	public final int getViewWidth()
	{
		return viewSize[0];
	}

	public final int getViewHeight()
	{
		return viewSize[1];
	}

	public final int getPositionX()
	{
		return focusX;
	}

	public final int getPositionY()
	{
		return focusY;
	}

	public final int getZ()
	{
		return focusZ;
	}

	public final int getX()
	{
		return focusX;
	}

	public final int getY()
	{
		return focusZ;
	}

	public final void setUpdating(boolean enabled)
	{
		updating = enabled;
	}

	private void resetLenses()
	{
		if (lenses != null)
		{
			for (int i = 0; i < lenses.length; i++)
			{
				lenses[i].stop();
			}
		}
	}

	/**
	 * EN: Returns the current world.
	 * TR: Geçerli dünyayı döndürür.
	 */
	public final Movable getOwner()
	{
		return scene;
	}

	public final void setPosition(int x, int y, int z)
	{
		setFocus(x, y, z);
	}

	/**
	 * EN: Clears the flag that indicates whether the lenses have finished.
	 * TR: Merceklerin bitip bitmediğini gösteren bayrağı temizler.
	 */
	public final void clearSettled(boolean flag)
	{
		settled = false;
	}

	public final boolean isAnimating()
	{
		return false;
	}

	public final int getDepth()
	{
		return 0;
	}

	public final void setGroundFocus(int x, int z)
	{
		setFocus(x, 0, z);
	}

	public final void onFrame(int arg0, boolean arg1, int arg2)
	{
	}

	public final void onTick(int arg0)
	{
	}

	public final int getLastX()
	{
		return focusX;
	}

	public final int getLastY()
	{
		return focusZ;
	}

	public final void deactivate()
	{
		// Lenses are stopped so the camera does not keep easing while it is suspended.
		following = false;
		resetLenses();
	}

	public final void activate()
	{
		following = true;
		// The follow area is rebuilt at once so any sentinel edges are replaced before the next
		// update.
		updateTargetBounds();
	}

	public final void onFocusChanged(boolean flag)
	{
	}

	public final void onPlayerChanged(boolean flag)
	{
	}

	public final void onScrollChanged(boolean flag)
	{
	}

	public final void onSelectedChanged(boolean flag)
	{
	}
}
