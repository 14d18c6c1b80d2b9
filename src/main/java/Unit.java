public class Unit
      extends Board
     
{
   public static int margin;
   public static int speed;
   public static int limit;
   public static int tileSize;

   public short[] data;
   /**
    * Shared round-robin counter for slotIndex, wrapping from 7 back to 0 in placeAt.
    */
   public static byte nextSlot = 0;
   public byte slotIndex;
   short rank;
   protected boolean active = false;
   private byte slot = -1;
   public static int[] cycle =
   {
         0, 1, 2, 3, 4, 3, 2, 1, 0, 8, 7, 6, 5, 6, 7, 8
   };
   byte kind = 0;
   byte layer = -1;
   /** Set by setMode, read by getStatus; Battle's behaviour runs in mode 5. */
   int mode;
   /** Set while a TrainingBuilding has work pending; nothing reads it. */
   boolean pendingBytes;
   public static int[] pairs =
   {
         0, 1, 0, 2
   };
   public static int[] wave =
   {
         0, 1, 2, 1, 0, 4, 3, 4
   };
   protected int[] cache;
   protected int[] points;

   protected void onResize(int diff)
   {

   }

   public Unit(World w)
   {
      super(w);
   }

   public int getPriority()
   {
      return 0;
   }

   public void advance()
   {
      Unit x = this;
      if(!x.canMove())
         return;
      short oldType = ((Sprite)x).type;
      x.onExit();
      if(x.data != null)
         x.loadData(x.data);
   }

   @Override
   public boolean isBusy()
   {
      return false;
   }

   @Override
   public boolean isAlive()
   {
      return false;
   }

   @Override
   public int getStatus()
   {
      return mode;
   }

   @Override
   public void setMode(int value)
   {
      mode = value;
   }

   @Override
   public boolean isLocked()
   {
      return false;
   }

   public boolean isMovable()
   {
      return false;
   }

   @Override
   public int getLevel()
   {
      return 0;
   }

   public int getIndex()
   {
      return -1;
   }

   public void onStep()
   {

   }

   public int getTargetId()
   {
      return -1;
   }

   @Override
   public boolean isBlockedBy()
   {
      return false;
   }

   public int getWeight()
   {
      return 0;
   }

   @Override
   public int getSize()
   {
      return 1;
   }

   public void onPower(int level)
   {

   }

   public void onPair(int slot, int from)
   {

   }

   @Override
   public int[] getBounds()
   {
      return null;
   }

   @Override
   public int[] getSpan()
   {
      return null;
   }

   @Override
   public boolean isReady()
   {
      return true;
   }

   @Override
   public void linkTo(Movable other)
   {

   }

   @Override
   public void unlinkFrom(Movable other)
   {

   }

   @Override
   public boolean isVisible()
   {
      return false;
   }

   @Override
   public int[] getOffsets()
   {
      return null;
   }

   @Override
   public boolean canLink(Movable other)
   {
      return false;
   }

   @Override
   public int[] getHitbox()
   {
      return null;
   }

   @Override
   public boolean isFrozen()
   {
      return false;
   }

   public boolean isStatic()
   {
      return false;
   }

   /** Every unit of list 7 has a position, so it may join TileMap's area tree (insertIntoTree). */
   public boolean hasBounds()
   {
      return true;
   }

   public void getBounds(int[] buffer)
   {
      int x = getX();
      int y = getY();
      buffer[0] = x;
      buffer[1] = y;
      buffer[2] = x;
      buffer[3] = y;
   }

   public void onFinish()
   {

   }

   @Override
   public boolean isAllowed(int value)
   {
      return false;
   }

   public int getDelay()
   {
      return -1;
   }

   @Override
   public Movable findTarget()
   {
      return null;
   }

   @Override
   public int getCount()
   {
      return 0;
   }

   /** TileMap.create calls init on every new entity: the subclasses build their parts in onLeave, then their walkers are built
    * (what Board.onReset does, which Unit and Table use for other things).
    */
   public void init()
   {
      onLeave();
      layers = createLayers();
   }

   /**
    * TileMap starts every unit of the level and of its pools: it is activated. The area tree
    * (TileMap.tickActive) enters a level unit into its lists; a pool unit enters when it is used.
    */
   public void start()
   {
      activate();
   }

   public void onLeave()
   {

   }

   @Override
   public void onEnter()
   {

   }

   @Override
   public void onExit()
   {

   }

   public Movable getNext()
   {
      return null;
   }

   public Movable getPrevious()
   {
      return null;
   }

   public Movable getParent()
   {
      return null;
   }

   @Override
   public void attachChild(Movable child)
   {

   }

   public void onRemove()
   {

   }

   @Override
   protected void onBegin()
   {

   }

   @Override
   protected void onEnd()
   {

   }

   @Override
   protected void onStart()
   {

   }

   public void onAlarm(int index)
   {

   }

   public void onRestart()
   {

   }

   public void rebind()
   {
      Unit x = this;
      x.setDirty(x.selected);
   }

   public void prepare()
   {

   }

   /** Each tick, once its walkers have moved it (Board.updateActive), a unit brings its boxes to where it is. */
   @Override
   public void onLayersReady()
   {
      prepare();
   }

   protected boolean canAct()
   {
      return false;
   }

   @Override
   public void onReset()
   {

   }

   public int[] getPoints()
   {
      return points;
   }

   protected void onHit(int value)
   {

   }

   @Override
   public void onUpdate()
   {
      super.onUpdate();
   }

   @Override
   public void tick()
   {
      super.tick();
   }

   public void onAdjust(int value1, int value2)
   {

   }

   public void onFrame()
   {
   }

   @Override
   protected Walker[] createLayers()
   {
      return super.createLayers();
   }

   @Override
   protected void refreshState()
   {
      super.refreshState();
   }

   @Override
   protected void updateActive()
   {
      Unit x = this;
      super.updateActive();
      Unit x1 = x;
      // Nothing is drawn until placeAt has given the unit a slot.
      if(x.slot < 0)
         return;
      x1.placeOnScreen();
      int posX = x1.getX();
      int posY = x1.getY();
      int count = 1;
      Battle game;
      // Type 58 is drawn only in auto mode and every other type only outside it, when the special
      // flag is on; a count of 0 selects the item instead of drawing it.
      if((game = TileMap.player).hasSpecial())
         if(((Sprite)x1).type == 58)
         {
            if(game.isAutoMode())
               count = 0;
         }
         else if(!game.isAutoMode())
            count = 0;
      if(count != 0)
      {
         int command = x1.getCommand();
         // A unit of another group that is not the shared group 3 is drawn with sprite 6 plus its
         // group instead of its own slot.
         if(x1.kind != game.kind && (int)x1.kind != 3)
            Application.instance.drawSprite(posX, posY, 6 + (int)x1.kind, x1.slotIndex, command);
         else
            Application.instance.drawSprite(posX, posY, (int)x1.slot, x1.slotIndex, command);
      }
      else
         Application.instance.selectItem(x1.slotIndex);
   }

   public void setArea(int value1, int value2, int value3, int value4)
   {

   }

   @Override
   public void reset()
   {
      Unit x = this;
      super.reset();
      x.unplace();
      x.slot = -1;
   }

   @Override
   public void despawn()
   {
      Unit x = this;
      super.deactivate();
      x.unplace();
   }

   /**
    * The unit leaves play (a pool hands it out again, a level reset brings it back): it stops,
    * leaves its screen slot and its lists, and keeps its state and links.
    */
   @Override
   public void release()
   {
      Unit x = this;
      x.deactivate();
      x.unplace();
      x.onExit();
   }

   public boolean canMove()
   {
      return true;
   }

   @Override
   public boolean isActive()
   {
      return super.isActive();
   }

   /**
    * TileMap.step rebuilds the ticked and drawn list 1 from list 0 with the units that are sortable,
    * ordered by depth: a unit is sorted while it is selected (Board.activate) and its depth is
    * Board's packed level and z band (getPackedState).
    */
   public boolean isSortable()
   {
      return selected;
   }

   public int getDepth()
   {
      return getPackedState();
   }

   /** TileMap hands every unit made from a level record its record through load. */
   public void load(short[] record)
   {
      loadData(record);
   }

   public final void loadData(short[] value)
   {
      // Layout of data: [0] type, [1] health, [2] and [3] grid x and z, shifted into 10-bit fixed
      // point.
      short oldType = value[0];
      Unit x;
      ((Sprite)(x = this)).type = (short)oldType;
      x.setPosition(value[2] << 10, 0, value[3] << 10);
      x.data = value;
      x.onDataLoaded();
   }

   @Override
   public final int getHealth()
   {
      if(data == null)
         return -1;
      return data[1];
   }

   /**
    * The unit is despawned first so loading the same data starts from a cleared slot.
    */
   public void refreshData()
   {
      if(data != null)
      {
         despawn();
         loadData(data);
      }
   }

   public void onDataLoaded()
   {

   }

   public final void drawMarker(int[] bounds)
   {
      int[] projected = Codec.math.getBuffer(0);
      Movable owner = (Movable)world;
      owner.getProjector().project(bounds[0], bounds[1], bounds[2], projected);
      int x0 = projected[0];
      int y = projected[1];
      // Radius is rounded from fixed point, e.g. 2048 + 512 >> 10 = 2.
      int width = (bounds[3] + 512) >> 10;
      Codec.gfx.drawArc(16711680, x0, y, width, width, 0, 360);
   }

   public final void drawOutline(int[] bounds, int value)
   {
      if(bounds == null)
         return;
      // -19870226 marks an empty box
      if(bounds[0] == -19870226)
         return;
      Movable projector = ((Movable)world).getProjector();
      int[] out = Codec.math.getBuffer(0);
      projector.project(bounds[0], 0, bounds[1], out);
      int left = out[0];
      int top = out[1];
      projector.project(bounds[2], 0, bounds[3], out);
      int width = out[0];
      int height = out[1];
      // Drawing size is the projected far corner minus the near corner.
      width -= left;
      height -= top;
      Codec.gfx.drawRect(value, -1, left, top, width, height);
   }

   public final int hitTest(int x, int y)
   {
      return ((Movable)world).cellAt(x, y);
   }

   public final void drawSelection()
   {
      if(!isBusy())
         return;
      Movable owner;
      if((owner = findTarget()) == null)
         return;
      prepare();
      Movable movable = (Movable)world;
      int[] bounds;
      if((bounds = owner.getHitbox()) == null)
         return;
      int[] expanded;
      (expanded = Codec.math.getBuffer(0))[0] = bounds[0] - (margin >> 2);
      expanded[1] = bounds[1] - (margin >> 2);
      expanded[2] = bounds[2] + (margin >> 2);
      expanded[3] = bounds[3] + (margin >> 2);
      byte group = kind;
      // Order matters: each applyOffset overwrites expanded with the computed box, so only the
      // last call's offsets remain in effect.
      movable.applyOffset(expanded, (byte)(group + 15), (byte)0);
      movable.applyOffset(expanded, (byte)(group + 15), (byte)(group + 23));
      movable.applyOffset(expanded, (byte)(group + 15), (byte)26);
      movable.applyOffset(expanded, (byte)18, (byte)19);
   }

   public final void drawShadow()
   {
      Movable owner;
      if((owner = findTarget()) == null)
         return;
      Movable movable = (Movable)world;
      prepare();
      int[] bounds;
      if((bounds = owner.getHitbox()) == null)
         return;
      int[] expanded;
      (expanded = Codec.math.getBuffer(0))[0] = bounds[0] - (margin >> 2);
      expanded[1] = bounds[1] - (margin >> 2);
      expanded[2] = bounds[2] + (margin >> 2);
      expanded[3] = bounds[3] + (margin >> 2);
      movable.applyOffset(expanded, (byte)0, (byte)(kind + 15));
      movable.applyOffset(expanded, (byte)19, (byte)18);
   }

   public final Movable getFirstChild()
   {
      return (Movable)getPrevLink(8);
   }

   public final Movable getNextSibling()
   {
      // Uses the same slot pair layout as getNextLink with slot 8.
      return (Movable)(links == null ? nextLink : links[(linkSlots[8] << 1) + 1]);
   }

   public final void setFirstChild(Movable child)
   {
      setPrevLink((Sprite)child, 8);
   }

   public final void setNextSibling(Movable child)
   {
      setNextLink((Sprite)child, 8);
   }

   public final void updateHighlight()
   {
      // Type 42 units follow the trigger state; others highlight themselves only when ready and
      // selected.
      if(isFlagged())
      {
         if(isStarted())
         {
            // Children are entered once per activation; active stops repeated entry on later
            // calls.
            if(!active)
            {
               for(Movable child = getFirstChild(); child != null; child = child.getNextSibling())
                  child.onEnter();
               active = true;
            }
            return;
         }
         clearHighlight();
         return;
      }
      if(!active && isReady())
      {
         if(selected)
         {
            onEnter();
            active = true;
         }
      }
   }

   public final void clearHighlight()
   {
      if(!active)
         return;
      for(Movable child = getFirstChild(); child != null; child = child.getNextSibling())
      {
         // Held children keep their current state when the highlight is cleared.
         if(!child.isHeld())
            child.onExit();
      }
      active = false;
   }

   public final boolean isFlagged()
   {
      if(((Sprite)this).type == 42)
         return true;
      return false;
   }

   public void collide(Movable other)
   {
      if(!selected || !((Sprite)other).isMoving() || !enabled)
         return;
      Movable x = other;
      Movable max = findTarget();
      Movable mask = x.findTarget();
      // Linking happens in both directions so each side sees the other; status 1 compares bounds,
      // other statuses hitboxes.
      if(max != null && mask != null && sameGroup(x))
      {
         if(max.getStatus() == 1 && mask.getStatus() == 1)
         {
            int[] out1 = max.getBounds();
            int[] out2 = mask.getBounds();
            if(Codec.math.overlaps(out1, out2))
            {
               max.linkTo(mask);
               mask.linkTo(max);
            }
         }
         else
         {
            int[] out1 = max.getHitbox();
            int[] out2 = mask.getHitbox();
            if(Codec.math.intersects(out1, out2))
            {
               max.linkTo(mask);
               mask.linkTo(max);
            }
         }
      }
      Movable next = getNext();
      Movable previous = x.getPrevious();
      // Checked in both directions, own next to other's previous and then the reverse.
      if(next != null && previous != null && sameGroup(x) && next.canLink(previous)
            && Codec.math.intersects(next.getOffsets(), previous.getSpan()))
      {
         next.unlinkFrom(previous);
         previous.onReset();
      }
      Movable otherNext = x.getNext();
      Movable ownPrevious = getPrevious();
      if(otherNext != null && ownPrevious != null && sameGroup(x) && otherNext.canLink(ownPrevious)
            && Codec.math.intersects(otherNext.getOffsets(), ownPrevious.getSpan()))
      {
         otherNext.unlinkFrom(ownPrevious);
         ownPrevious.onReset();
      }
   }

   public final void setGroup(int value)
   {
      kind = (byte)value;
   }

   public final int getGroup()
   {
      return kind;
   }

   public final boolean sameGroup(Movable other)
   {
      // Group 3 matches every group on either side.
      if(kind != other.getGroup() && (int)kind != 3)
         if(other.getGroup() != 3)
            return false;
      return true;
   }

   public final void setLayerOffset(int value)
   {
      // Each group gets its own band of ten layers, e.g. group 2 with offset 4 gives 24.
      super.setLevel(value + kind * 10);
   }

   public void onSpawn(int value)
   {

   }

   public final void placeAt(int index)
   {
      // Binding happens before the old slot is cleared, so the entity is bound even if it was
      // placed already.
      if(TileMap.player.getSelected() != null)
         Application.instance.bindEntity(this);
      clearSlot();
      slot = (byte)index;
      slotIndex = nextSlot;
      // Wraps so slotIndex always stays within 0..7.
      if(++nextSlot >= 8)
         nextSlot = 0;
      onFrame();
   }

   public final void unplace()
   {
      // An unplaced unit is not unbound a second time.
      if(slot < 0)
         return;
      Application.instance.unbindEntity(this);
      clearSlot();
      slot = -1;
   }

   public final void clearSlot()
   {
      // A negative slotIndex means there is nothing to release.
      if(slotIndex >= 0)
         Application.instance.selectItem(slotIndex);
      slotIndex = -1;
      slot = -1;
   }

   public static int distance(Movable value1, Movable value2)
   {
      return Codec.math.distance(value1.getWorldX() - value2.getWorldX(), value1.getWorldY() - value2.getWorldY());
   }

   public void onRestartAt()
   {

   }

   protected final void drawPiece(int x1, int y1)
   {
      Unit x;
      if((x = this).slotIndex < 0)
         return;
      x.placeOnScreen();
      int x4 = x.getX();
      int y = x.getY();
      GameLogic game;
      (game = Application.instance).drawSprite(x4, y, x1 == y1 ? 0 : y1 + 6, x.slotIndex, x.getCommand());
   }

   public boolean isSpecialFrozen()
   {
      return false;
   }

   public final boolean isSpecialType()
   {
      if(((Sprite)this).type == 58)
         return true;
      return false;
   }

   public final int getRank()
   {
      return rank;
   }

   public final void setRank(int value)
   {
      rank = (short)value;
   }

   public final void removeIfDone()
   {
      // Despawns only when the target y coordinate is 12; a short state gives -1 and is kept.
      if(getSpriteId() == 12)
         despawn();
   }
}
