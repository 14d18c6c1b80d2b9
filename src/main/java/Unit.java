/**
 * Gives Board subclasses many fixed defaults (false, null, 0, -1 or empty hooks) and adds concrete
 * handling of level records, screen slots, child highlighting and collision links. loadData takes
 * a record's type and position and keeps the record, so refreshData and advance can load it again
 * and getHealth can read it. placeAt gives the unit a screen slot and a slotIndex from a shared
 * counter that cycles through 0 to 7. updateActive then draws the unit each tick through
 * Application.instance until unplace, reset, despawn or release clears the slot. Children form a
 * chain through link slot 8, which updateHighlight and clearHighlight walk.
 */
public class Unit
      extends Board
     
{
   public static int margin;
   public static int speed;
   public static int limit;
   public static int tileSize;

   /**
    * The record loadData stored, the array itself rather than a copy; getHealth reads its index 1,
    * and refreshData and advance load it again.
    */
   public short[] data;
   /**
    * Shared by all units; placeAt hands it out and wraps it back to 0 after 7.
    */
   public static byte nextSlot = 0;
   /**
    * Starts at 0 and becomes -1 after clearSlot; drawPiece draws only while it is non-negative.
    */
   public byte slotIndex;
   short rank;
   /**
    * Set once updateHighlight has sent onEnter, so onEnter is sent only once until clearHighlight
    * resets it.
    */
   protected boolean active = false;
   /**
    * Screen slot from placeAt; at -1 the unit counts as unplaced and updateActive draws nothing.
    */
   private byte slot = -1;
   public static int[] frameOffset16 =
   {
         0, 1, 2, 3, 4, 3, 2, 1, 0, 8, 7, 6, 5, 6, 7, 8
   };
   /**
    * The group that sameGroup tests; group 3 matches every other group.
    */
   byte kind = 0;
   byte layer = -1;
   /** Set by setMode, read by getStatus; Battle's behaviour runs in mode 5. */
   int mode;
   /** Set while a TrainingBuilding has work pending; nothing reads it. */
   boolean workPending;
   public static int[] frameOffset4 =
   {
         0, 1, 0, 2
   };
   public static int[] frameOffset8 =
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
      if(!canMove())
         return;
      // onExit runs before the reload, and the reload resets type and position from the stored
      // record; a unit without a record only gets the hook.
      onExit();
      if(data != null)
         loadData(data);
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

   public void showLabel(int slot, int from)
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
      // A zero-size box with both corners at the unit's point.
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

   public void takeDamage(int index)
   {

   }

   public void onRestart()
   {

   }

   public void rebind()
   {
      setDirty(selected);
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

   protected void restoreEnergy(int value)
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

   public void setGauge(int type, int slot)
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
      super.updateActive();
      if(slot < 0)
         return;
      placeOnScreen();
      int posX = getX();
      int posY = getY();
      // count 1 means draw. While the player has its special, type 58 units are hidden in auto
      // mode and every other type is hidden outside it; without the special, every placed unit
      // draws.
      int count = 1;
      Battle player;
      if((player = TileMap.player).hasSpecial())
         if(type == 58)
         {
            if(player.isAutoMode())
               count = 0;
         }
         else if(!player.isAutoMode())
            count = 0;
      if(count != 0)
      {
         int command = getCommand();
         // A unit whose group differs from the player's, unless it is group 3, passes 6 plus its
         // group in place of its slot, so group 1 passes 7; own-group and group-3 units pass their
         // slot.
         if(kind != player.kind && kind != 3)
            Application.instance.drawSprite(posX, posY, 6 + kind, slotIndex, command);
         else
            Application.instance.drawSprite(posX, posY, slot, slotIndex, command);
      }
      else
         Application.instance.selectItem(slotIndex);
   }

   public void setArea(int x, int y, int width, int height)
   {

   }

   @Override
   public void reset()
   {
      super.reset();
      // After Board's reset the unit leaves its screen slot and stops drawing until it is placed
      // again.
      unplace();
      slot = -1;
   }

   @Override
   public void despawn()
   {
      // Only activity and the screen slot end here; the record stays for refreshData.
      super.deactivate();
      unplace();
   }

   /**
    * The unit leaves play (a pool hands it out again, a level reset brings it back): it stops,
    * leaves its screen slot and its lists, and keeps its state and links.
    */
   @Override
   public void release()
   {
      deactivate();
      unplace();
      onExit();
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
      // Record layout as read here: [0] is the type, and [2] and [3] are the first and third
      // coordinates in whole units, shifted up 10 bits with the middle one 0; {5,_,3,4} places a
      // type 5 unit at (3072, 0, 4096).
      type = value[0];
      setPosition(value[2] << 10, 0, value[3] << 10);
      data = value;
      onDataLoaded();
   }

   @Override
   public final int getHealth()
   {
      // Returns -1 before any record is loaded, otherwise the record's index 1.
      if(data == null)
         return -1;
      return data[1];
   }

   public void refreshData()
   {
      if(data != null)
      {
         // Despawning first takes the unit off its screen slot, then the record restores its type
         // and position.
         despawn();
         loadData(data);
      }
   }

   public void onDataLoaded()
   {

   }

   public final void drawMarker(int[] bounds)
   {
      // Scratch buffer 0 of Codec.math receives the projected point; drawOutline, drawSelection
      // and drawShadow ask for the same index.
      int[] projected = Codec.math.getBuffer(0);
      // The world must implement Movable here, or the cast throws ClassCastException.
      Movable owner = (Movable)world;
      owner.getProjector().project(bounds[0], bounds[1], bounds[2], projected);
      int x0 = projected[0];
      int y = projected[1];
      // bounds[3], rounded from 10-bit fixed point, gives both arc extents, e.g. (2048 + 512) >>
      // 10 = 2, drawn from 0 to 360.
      int width = (bounds[3] + 512) >> 10;
      Codec.gfx.drawArc(16711680, x0, y, width, width, 0, 360);
   }

   public final void drawOutline(int[] bounds, int value)
   {
      if(bounds == null)
         return;
      // -19870226 marks an empty box
      if(bounds[0] == Geometry.EMPTY)
         return;
      Movable projector = ((Movable)world).getProjector();
      int[] out = Codec.math.getBuffer(0);
      // The two corners are bounds 0,1 and 2,3, each projected with the middle coordinate 0; width
      // and height are the differences between the projected points.
      projector.project(bounds[0], 0, bounds[1], out);
      int left = out[0];
      int top = out[1];
      projector.project(bounds[2], 0, bounds[3], out);
      int width = out[0];
      int height = out[1];
      width -= left;
      height -= top;
      Codec.gfx.drawRect(value, -1, left, top, width, height);
   }

   public final int cellUnder(int x, int y)
   {
      return ((Movable)world).cellAt(x, y);
   }

   public final void drawSelection()
   {
      // isBusy returns false in Unit, so only subclasses that override it draw; prepare runs
      // before the target's hitbox is read.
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
      // Each side grows by a quarter of margin: margin 40 and bounds {0,0,100,50} give
      // {-10,-10,110,60}.
      int[] expanded;
      (expanded = Codec.math.getBuffer(0))[0] = bounds[0] - (margin >> 2);
      expanded[1] = bounds[1] - (margin >> 2);
      expanded[2] = bounds[2] + (margin >> 2);
      expanded[3] = bounds[3] + (margin >> 2);
      // Four passes over the same grown box with values offset by the group; drawShadow makes two
      // and does not check isBusy.
      byte group = kind;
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
      // The first child is the previous link of slot 8, and its siblings follow through the next
      // link of the same slot.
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
      // Type 42 units send onEnter to each child once after starting and drop the highlight while
      // not started; other units send onEnter to themselves once they are ready and selected.
      if(isFlagged())
      {
         if(isStarted())
         {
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
      // Held children are skipped, and active resets even when the chain is empty.
      for(Movable child = getFirstChild(); child != null; child = child.getNextSibling())
      {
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
      // Nothing happens unless this unit is selected and enabled and the other reports isMoving.
      if(!selected || !((Sprite)other).isMoving() || !enabled)
         return;
      Movable ownTarget = findTarget();
      Movable otherTarget = other.findTarget();
      if(ownTarget != null && otherTarget != null && sameGroup(other))
      {
         // When both targets report status 1, their getBounds boxes are tested with overlaps; any
         // other pair tests hitboxes with intersects, and a hit links each target to the other.
         if(ownTarget.getStatus() == 1 && otherTarget.getStatus() == 1)
         {
            int[] out1 = ownTarget.getBounds();
            int[] out2 = otherTarget.getBounds();
            if(Codec.math.overlaps(out1, out2))
            {
               ownTarget.linkTo(otherTarget);
               otherTarget.linkTo(ownTarget);
            }
         }
         else
         {
            int[] out1 = ownTarget.getHitbox();
            int[] out2 = otherTarget.getHitbox();
            if(Codec.math.intersects(out1, out2))
            {
               ownTarget.linkTo(otherTarget);
               otherTarget.linkTo(ownTarget);
            }
         }
      }
      Movable next = getNext();
      Movable previous = other.getPrevious();
      // Both directions are checked: this unit's next against the other's previous here, then the
      // reverse below; a match unlinks them and resets the previous one.
      if(next != null && previous != null && sameGroup(other) && next.canLink(previous)
            && Codec.math.intersects(next.getOffsets(), previous.getSpan()))
      {
         next.unlinkFrom(previous);
         previous.onReset();
      }
      Movable otherNext = other.getNext();
      Movable ownPrevious = getPrevious();
      if(otherNext != null && ownPrevious != null && sameGroup(other) && otherNext.canLink(ownPrevious)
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
      // Group 3 on either side matches anything: groups 1 and 2 differ, while 1 and 3 match.
      if(kind != other.getGroup() && (int)kind != 3)
         if(other.getGroup() != 3)
            return false;
      return true;
   }

   public final void setLayerOffset(int value)
   {
      // The level is value plus ten per group, so value 4 in group 2 gives 24.
      super.setLevel(value + kind * 10);
   }

   public void onSpawn(int value)
   {

   }

   public final void placeAt(int index)
   {
      // Binding happens only while the player has a selection, and before the old slotIndex is
      // released.
      if(TileMap.player.getSelected() != null)
         Application.instance.bindEntity(this);
      clearSlot();
      slot = (byte)index;
      // The handout wraps, so the ninth placement reuses the first slotIndex.
      slotIndex = nextSlot;
      if(++nextSlot >= 8)
         nextSlot = 0;
      onFrame();
   }

   public final void unplace()
   {
      if(slot < 0)
         return;
      // Only placed units unbind; clearSlot then also frees slotIndex.
      Application.instance.unbindEntity(this);
      clearSlot();
      slot = -1;
   }

   public final void clearSlot()
   {
      // Frees slotIndex through selectItem but does not unbind, unlike unplace.
      if(slotIndex >= 0)
         Application.instance.selectItem(slotIndex);
      slotIndex = -1;
      slot = -1;
   }

   public static int distance(Movable a, Movable b)
   {
      return Codec.math.distance(a.getWorldX() - b.getWorldX(), a.getWorldY() - b.getWorldY());
   }

   public void onRestartAt()
   {

   }

   protected final void drawPiece(int playerKind, int ownKind)
   {
      if(slotIndex < 0)
         return;
      placeOnScreen();
      int screenX = getX();
      int screenY = getY();
      // Unlike updateActive, a unit of the player's kind passes 0 rather than its slot, and the
      // check is on slotIndex rather than slot.
      Application.instance.drawSprite(screenX, screenY, playerKind == ownKind ? 0 : ownKind + 6, slotIndex, getCommand());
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
      // getSpriteId reads state[7], so the unit despawns when its sprite id is 12.
      if(getSpriteId() == 12)
         despawn();
   }
}
