/**
 * Keeps a board's 3D position (x, y, z) together with the position from the previous frame, an
 * optional array of Walker layers, countdown delay slots and child sprite slots. Each active
 * update first copies the position into the previous fields and packs level and rounded z into
 * packedState. Only when selected does it count the delays down by the world's frame delta and
 * update every layer. refreshState projects the position through the world camera to set the
 * screen origin. activate, deactivate and disable set the started and selected flags and call the
 * subclass hooks onBegin or onEnd.
 */
public abstract class Board extends Entity
{
  /**
   * One Walker per layer, built by createLayers during onReset; the base createLayers returns
   * null, so a board without layers keeps this null and every loop over it is skipped.
   */
  protected Walker[] layers;
  
  int x = 0;
  int y = 0;
  int z = 0;
  
  byte level = 0;
  
  boolean layersStopped;
  int prevX;
  int prevY;
  int prevZ;
  
  boolean layered = false;
  
  protected Sprite[] children = null;
  
  boolean started = false;
  int[] delays;
  /**
   * Holds -1 until snapshot first runs.
   */
  int packedState = -1;
  
  public Board(World world)
  {
    super(world);
    this.selected = false;
    setDirty(false);
    // The field is a short, so the value from Codec.frameStep is narrowed with a cast.
    this.animSpeed = ((short)Codec.frameStep);
  }
  
  public void release()
  {
    super.release();
    
    // Each layer's target is cleared before its slot is dropped, and the array becomes null so
    // later calls to onEnabledChanged and updateActive skip the layers.
    if (this.layers != null)
    {
      for (int i = 0; i < this.layers.length; i++)
      {
        this.layers[i].target = null;
        this.layers[i] = null;
      }
      this.layers = null;
    }
  }
  
  /**
   * Stops every layer; it runs after any enable change, after disable and during onReset.
   */
  public final void onEnabledChanged()
  {
    if (this.layers != null)
    {
      for (int i = 0; i < this.layers.length; i++) {
        this.layers[i].stop();
      }
    }
  }
  
  protected Walker[] createLayers()
  {
    return null;
  }
  
  /**
   * Setting the previous position too means the next frame shows no movement between the two
   * positions.
   */
  public final void resetPosition(int x, int y, int z)
  {
    this.x = (this.prevX = x);
    this.y = (this.prevY = y);
    this.z = (this.prevZ = z);
  }
  
  /**
   * Unlike resetPosition, the previous position is kept, so the change shows as movement.
   */
  public final void setPosition(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  protected void onLayersReady() {}
  
  protected void updateActive()
  {
    // The snapshot runs before the selected check, so the previous position and packedState are
    // refreshed even for unselected boards.
    snapshot();
    if (!this.selected) {
      return;
    }
    tickDelays();
    super.updateActive();
    
    if (this.layered)
    {
      if (this.layers != null)
      {
        // layersStopped ends true only when every layer reports stopped after its update; with zero
        // layers it stays true.
        this.layersStopped = true;
        for (int i = 0; i < this.layers.length; i++)
        {
          this.layers[i].update();
          this.layersStopped &= this.layers[i].stopped;
        }
      }
      // onLayersReady runs whenever layered is true, even when there is no layer array.
      onLayersReady();
    }
  }
  
  public final void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    onEnabledChanged();
  }
  
  protected void refreshState()
  {
    placeOnScreen();
    super.refreshState();
  }
  
  public final void placeOnScreen()
  {
    // The point comes from a buffer obtained through Codec.math.getBuffer, and both values are
    // read straight away by setOrigin.
    int[] point = Codec.math.getBuffer(0);
    this.world.getCamera().projectPoint(this.x, this.y, this.z, point);
    setOrigin(point[0], point[1]);
  }
  
  public void setParent(Movable parent) {}
  
  public void onReset()
  {
    // The order matters here: the layers are built, then stopped, then the animation advances.
    this.layers = createLayers();
    onEnabledChanged();
    advanceAnimation();
  }
  
  protected final void snapshot()
  {
    this.prevX = this.x;
    this.prevY = this.y;
    this.prevZ = this.z;
    // Level fills the bits from 20 up and z becomes (z + 512) >> 10, which rounds to the nearest
    // 1024; for example, level 2 and z 1600 give 2097152 + (2112 >> 10 = 2) = 2097154.
    this.packedState = ((this.level << 20) + (this.z + 512 >> 10));
  }
  
  public abstract int[] getSpan();
  
  public boolean isOverlapping()
  {
    // A board whose state[0] is 3 counts as overlapping without any bounds test.
    if (this.state[0] == 3) {
      return true;
    }
    Movable camera = this.world.getCamera();
    int[] span = getSpan();
    return Codec.math.overlaps(span, camera.getViewBounds());
  }
  
  public final int getPackedState()
  {
    return this.packedState;
  }
  
  public void moveTo(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public int getPositionX()
  {
    return this.x;
  }
  
  public int getZ()
  {
    return this.z;
  }
  
  public void setXZ(int x, int z)
  {
    // Through resetPosition the previous x and z move with it, and y is kept.
    resetPosition(x, this.y, z);
  }
  
  public final int getWorldX()
  {
    return this.x;
  }
  
  public final int getPositionY()
  {
    return this.y;
  }
  
  public final int getWorldY()
  {
    // Returns z rather than y, matching getLastY, which returns prevZ.
    return this.z;
  }
  
  public final int getLastX()
  {
    return this.prevX;
  }
  
  public final int getLastY()
  {
    return this.prevZ;
  }
  
  public void setLevel(int level)
  {
    this.level = ((byte)level);
  }
  
  /**
   * The argument is ignored.
   */
  public final void clearLayersStopped(boolean paramBoolean)
  {
    this.layersStopped = false;
  }
  
  public final Movable getOwner()
  {
    return this.world;
  }
  
  public void deactivate()
  {
    this.started = false;
    this.selected = false;
    setDirty(false);
    onEnd();
  }
  
  protected abstract void onEnd();
  
  public final boolean isStarted()
  {
    return this.started;
  }
  
  public void activate()
  {
    this.started = true;
    this.selected = true;
    setDirty(true);
    onBegin();
  }
  
  protected abstract void onBegin();
  
  public void disable()
  {
    super.disable();
    onEnabledChanged();
    // After disabling, the board is selected and onBegin runs again, but started is left
    // unchanged.
    this.selected = true;
    setDirty(true);
    onBegin();
  }
  
  protected final void tickDelays()
  {
    if (this.delays == null) {
      return;
    }
    int i = this.world.getDelta();
    // Each used slot drops by the frame delta and can go below zero, because nothing here clamps
    // it.
    for (int j = this.delays.length - 1; j >= 0; j--) {
      // -19870226 marks an unused delay slot
      if (this.delays[j] != Geometry.EMPTY) {
        this.delays[j] -= i;
      }
    }
  }
  
  public final void allocateDelays(int paramInt)
  {
    // A count of zero or less leaves delays as it was, either null or the earlier array.
    if (paramInt > 0)
    {
      this.delays = new int[paramInt];
      for (int i = 0; i < this.delays.length; i++) {
        this.delays[i] = Geometry.EMPTY;
      }
    }
  }
  
  public final void allocateChildren(int paramInt)
  {
    // setChildAt needs this to run first, while getChildAt returns null when no array exists.
    this.children = new Sprite[paramInt];
  }
  
  public final void setChildAt(Sprite paramSprite, int paramInt)
  {
    this.children[paramInt] = paramSprite;
  }
  
  public final Sprite getChildAt(int paramInt)
  {
    return this.children == null ? null : this.children[paramInt];
  }
  
  protected final void clearChildren()
  {
    // The slots are emptied but the array keeps its length.
    if (this.children == null) {
      return;
    }
    for (int i = 0; i < this.children.length; i++) {
      this.children[i] = null;
    }
  }
}
