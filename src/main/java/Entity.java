/**
 * Keeps an object's drawing and motion settings in one short array, state, which the setters fill
 * slot by slot and which is passed to Codec.gfx for drawing, animation steps and frame boxes. Slot
 * 0 is a mode: -1 after allocation, setSprite or a failed check, 1 for an animation, 2 for a fixed
 * frame, 3 after beginBuild, and 5 after setVelocity or setCommand. Positions, speeds and bounds
 * are stored rounded from 10-bit fixed point, and the getters shift them back. A frame or
 * animation is accepted only after setSprite has stored a sheet and sprite.
 */
public abstract class Entity
      extends Sprite
     
{
   /**
    * Slots used here: 1-2 position, 3-4 max and min speed, 5 timer or command, 6-7 sheet and
    * sprite, 8 rotation, 9 flip bits, 10 shown frame, 12 animation, 13 step flag, 14 loop marker,
    * 15 hold time, 19 per-tick step; the length comes from Codec.gfx.stateSize.
    */
   protected short[] state;
   World world;
   protected boolean enabled = true;
   private boolean flipped = false;
   public boolean dirty = false;
   /**
    * updateActive does nothing while this is false; isMoving returns it, and setSelected,
    * setMoving and setFlag all write it.
    */
   public boolean selected = false;
   protected boolean visible = true;
   short animSpeed;
   /**
    * Holds four rounded edges and stays null until setBaseBounds gets a non-empty box.
    */
   private short[] baseBounds;

   public Entity(World owner)
   {
      this.world = owner;
      // The owner's kind is the number of link slots, and the pair array holds two entries per
      // slot, so kind 3 gives six entries.
      int count = owner.getKind();
      linkSlots = owner.getLinkSlots();
      // A paired slot array is used only with at least two slots and a map; otherwise the single
      // prevLink and nextLink fields hold the links.
      if(count >= 2 && linkSlots != null)
         links = new Sprite[count << 1];
      allocState(1);
   }

   protected final void allocState(int mode)
   {
      int size = Codec.gfx.stateSize(mode);
      // An array already of the required length is kept with every slot as it is, so a repeat call
      // with a same-size mode changes nothing; otherwise the new array starts zeroed and the
      // defaults below are set.
      if(state != null && state.length == size)
         return;
      state = new short[size];
      // Mode -1 makes isIdle true, and the box methods skip their Codec.gfx lookup until a frame
      // or animation is accepted.
      state[0] = -1;
      state[3] = (short)Codec.maxSpeedLimit;
      state[4] = (short)Codec.minSpeedInit;
      // On the first allocation baseBounds is still null, so this allocates nothing; on a later
      // resize it sets the existing bounds to -150.
      setBaseBounds(Geometry.EMPTY, Geometry.EMPTY, Geometry.EMPTY, Geometry.EMPTY);
   }

   public final void setPowerLevel(int level)
   {
      state[15] = (short)level;
   }

   public void release()
   {
      // Afterwards state is null, so the accessors that index it throw NullPointerException;
      // isIdle alone checks for null and reports idle.
      links = null;
      nextLink = null;
      super.prevLink = null;
      linkSlots = null;
      state = null;
   }

   public final void setTimerValue(int value)
   {
      state[5] = (short)value;
   }

   public void onUpdate()
   {
      refreshState();
   }

   protected void refreshState()
   {
      if(!dirty)
         return;
      // State is pushed only while dirty; baseBounds may still be null if no bounds were ever set.
      Codec.gfx.drawState(state, baseBounds);
   }

   public final int getX()
   {
      // Undoes the rounding of setPosition and setOrigin: a stored 3 gives 3072, so only multiples
      // of 1024 come back.
      return state[1] << 10;
   }

   public final int getY()
   {
      return state[2] << 10;
   }

   public final void setShownFrame(int frame)
   {
      // A target cell is accepted only after setSprite has stored non-negative coordinates in
      // state[6] and state[7]; otherwise mode drops to -1.
      if(state[6] >= 0 && state[7] >= 0 && frame >= 0)
      {
         state[10] = (short)frame;
         state[0] = 2;
      }
      else
         state[0] = -1;
   }

   public final void setSprite(int sheet, int sprite)
   {
      if(sheet >= 0 && sprite >= 0)
      {
         state[6] = (short)sheet;
         state[7] = (short)sprite;
         Codec.gfx.prepareSet(sheet, sprite);
      }
      // These resets also run when the arguments are negative, which keeps the old sheet and
      // sprite; nothing shows until a new frame or animation is accepted.
      state[10] = -1;
      state[8] = -1;
      state[5] = -1;
      state[0] = -1;
   }

   public final void setFlipX(boolean value)
   {
      flipped = value;
      state[9] &= ~1;
      state[9] |= (value ? 1 : 0);
   }

   public final void setFlipY(boolean value)
   {
      state[9] &= ~2;
      state[9] |= (value ? 2 : 0);
   }

   public void startAnimation(int animation, boolean loop, int speed, boolean restart)
   {
      // Same precondition as setShownFrame: sheet and sprite must already be set and the step
      // non-negative.
      if(state[6] >= 0 && state[7] >= 0 && animation >= 0)
      {
         state[12] = (short)animation;
         // With restart, hold time, state[16] and the target cell restart from zero; without it, the
         // move continues with them.
         if(restart)
         {
            state[16] = 0;
            state[15] = 0;
            state[10] = -1;
         }
         // Clearing the step flag keeps isIdle false so advanceAnimation starts stepping; the loop
         // marker is -1 for looping and 1 for a single run.
         state[13] = 0;
         state[14] = (short)(loop ? -1 : 1);
         state[0] = 1;
         animSpeed = (short)speed;
      }
      else
         state[0] = -1;
   }

   public void playAnimation(int animation, boolean loop, int speed)
   {
      startAnimation(animation, loop, speed, true);
   }

   public final int getSheet()
   {
      return state[6];
   }

   public final int getSpriteId()
   {
      // An array of seven slots or fewer answers -1 instead of throwing.
      if(7 >= state.length)
         return -1;
      return state[7];
   }

   public final int getHoldTime()
   {
      return state[15];
   }

   public final int getAnimationId()
   {
      return state[12];
   }

   public final void beginBuild(int mode)
   {
      allocState(3);
      state[0] = 3;
      state[6] = 0;
   }

   public void setPosition(int x, int y)
   {
      // Rounds to the nearest 1024 step: 1536 gives (1536+512)>>10 = 2, and 1535 gives 1. Unlike
      // setOrigin, it then commits the state to Codec.gfx.
      state[1] = (short)(x + 512 >> 10);
      state[2] = (short)(y + 512 >> 10);
      Codec.gfx.commitState(state);
   }

   public final void setRotation(int value)
   {
      state[8] = (short)value;
   }

   public final void setVisible(boolean visible)
   {
      this.visible = visible;
   }

   public void setEnabled(boolean value)
   {
      enabled = value;
      onEnabledChanged();
   }

   protected void onEnabledChanged()
   {
   }

   public void disable()
   {
      setEnabled(false);
   }

   public void enable()
   {
      setEnabled(true);
   }

   protected final void advanceAnimation()
   {
      if(isIdle())
         return;
      // The per-tick step, animSpeed times the world's delta through Codec.math.mul, goes into
      // state[19] before the whole array is passed on.
      state[19] = (short)Codec.math.mul(animSpeed, world.getDelta());
      Codec.gfx.advanceAnimation(state);
   }

   public final void setSelected(boolean selected)
   {
      this.selected = selected;
   }

   public void setDirty(boolean dirty)
   {
      this.dirty = dirty;
   }

   public boolean isActive()
   {
      return enabled;
   }

   public void tick()
   {
      updateActive();
   }

   protected void updateActive()
   {
      // When selected, onStart runs while isActive holds, and the animation advances only while
      // visible.
      if(!selected)
         return;
      if(isActive())
         onStart();
      if(visible)
         advanceAnimation();
   }

   protected abstract void onStart();

   public final boolean isIdle()
   {
      // Idle when there is no state, the mode in state[0] is not 1, or the step flag in state[13]
      // is 1; advanceAnimation skips all work then.
      return state == null || state[0] != 1 || state[13] == 1;
   }

   public final void setPrevLink(Sprite child, int slot)
   {
      if(links == null)
      {
         super.prevLink = child;
      }
      else
      {
         // linkSlots maps a logical slot to a pair index; each pair holds the previous at 2i and the
         // next at 2i+1.
         int index = linkSlots[slot];
         links[index << 1] = child;
      }
   }

   public final Sprite getPrevLink(int slot)
   {
      if(links == null)
         return super.prevLink;
      int index = linkSlots[slot];
      return links[index << 1];
   }

   public final void setNextLink(Sprite node, int slot)
   {
      if(links == null)
      {
         nextLink = node;
      }
      else
      {
         int index = linkSlots[slot];
         links[(index << 1) + 1] = node;
      }
   }

   public final Sprite getNextLink(int slot)
   {
      if(links == null)
         return nextLink;
      int index = linkSlots[slot];
      return links[(index << 1) + 1];
   }

   public final void setAnimSpeed(int speed)
   {
      animSpeed = (short)speed;
   }

   public final int getAnimSpeed()
   {
      return animSpeed;
   }

   public int getHealth()
   {
      return 0;
   }

   public final int getShownFrame()
   {
      return state[10];
   }

   public final int getAnimLength()
   {
      return Codec.gfx.animLength(state[6], state[7], state[12]);
   }

   public final boolean isMoving()
   {
      return selected;
   }

   public final void setMaxSpeed(int speed)
   {
      // Rounded like setPosition, then clamped to 0..Codec.maxSpeedLimit: 5120 becomes 5, and
      // -2048 becomes -2 and then 0.
      speed = speed + 512 >> 10;
      state[3] = (short)Codec.math.clamp(speed, 0, Codec.maxSpeedLimit);
   }

   public final void setMinSpeed(int speed)
   {
      speed = speed + 512 >> 10;
      state[4] = (short)(speed > 0 ? speed : 0);
   }

   public final int getMinSpeed()
   {
      return state[4] << 10;
   }

   public final int getMaxSpeed()
   {
      return state[3] << 10;
   }

   public final void applyPath(int frame, int[] out)
   {
      // Mode 1 looks up the box by animation and hold time, mode 2 by the fixed frame; any other
      // mode leaves out as the caller filled it.
      if(state[0] == 1)
         Codec.gfx.frameBox(state[6], state[7], state[12], state[15], frame, out);
      else if(state[0] == 2)
         Codec.gfx.frameBox(state[6], state[7], state[10], frame, out);
      if(out[0] == Geometry.EMPTY)
         return;
      // While flipped, negates every second entry from index 0 and stops at the first EMPTY or the
      // array end, so {3,4,-2,5} becomes {-3,4,2,5}.
      int index = 0;
      do
      {
         if(index >= out.length || out[index] == Geometry.EMPTY)
            break;
         if(flipped)
            out[index] = -out[index];
         index += 2;
      }
      while(true);
   }

   public final void applyBounds(int frame, int[] out, int offsetX, int offsetY)
   {
      if(state[0] == 1)
         Codec.gfx.frameBox(state[6], state[7], state[12], state[15], frame, out);
      else if(state[0] == 2)
         Codec.gfx.frameBox(state[6], state[7], state[10], frame, out);
      if(out[0] == Geometry.EMPTY)
         return;
      // A box whose right edge is not past its left, or whose bottom is not past its top,
      // collapses to all EMPTY.
      if(out[2] <= out[0] || out[3] <= out[1])
      {
         out[3] = Geometry.EMPTY;
         out[2] = Geometry.EMPTY;
         out[1] = Geometry.EMPTY;
         out[0] = Geometry.EMPTY;
      }
      else
      {
         // Mirroring around zero swaps the edges so left stays below right: left 2 and right 5
         // become -5 and -2; the offset is added after the flip.
         if((state[9] & 1) != 0)
         {
            int left = out[0];
            out[0] = -out[2];
            out[2] = -left;
         }
         if((state[9] & 2) != 0)
         {
            int top = out[1];
            out[1] = -out[3];
            out[3] = -top;
         }
         out[0] += offsetX;
         out[1] += offsetY;
         out[2] += offsetX;
         out[3] += offsetY;
      }
   }

   /**
    * A first argument of -19870226 marks an empty box and resets an existing baseBounds to -150 on
    * every side without allocating one; otherwise each coordinate is rounded from 10-bit fixed
    * point, e.g. 1536 + 512 >> 10 = 2.
    */
   public final void setBaseBounds(int x0, int y0, int x1, int y1)
   {
      // -19870226 marks an empty box
      if(x0 == Geometry.EMPTY)
      {
         if(baseBounds != null)
         {
            baseBounds[0] = -150;
            baseBounds[1] = -150;
            baseBounds[2] = -150;
            baseBounds[3] = -150;
         }
      }
      else
      {
         if(baseBounds == null)
            baseBounds = new short[4];
         baseBounds[0] = (short)(x0 + 512 >> 10);
         baseBounds[1] = (short)(y0 + 512 >> 10);
         baseBounds[2] = (short)(x1 + 512 >> 10);
         baseBounds[3] = (short)(y1 + 512 >> 10);
      }
   }

   public final void applyOffset(int[] box, int offsetX, int offsetY)
   {
      // Works like applyBounds, except that an animation is looked up at frame 0 and a fixed frame
      // with no frame argument.
      if(state[0] == 1)
         Codec.gfx.frameBox(state[6], state[7], state[12], state[15], 0, box);
      else if(state[0] == 2)
         Codec.gfx.frameBox(state[6], state[7], state[10], box);
      if(box[0] == Geometry.EMPTY)
         return;
      if(box[2] <= box[0] || box[3] <= box[1])
      {
         box[3] = Geometry.EMPTY;
         box[2] = Geometry.EMPTY;
         box[1] = Geometry.EMPTY;
         box[0] = Geometry.EMPTY;
      }
      else
      {
         if((state[9] & 1) != 0)
         {
            int left = box[0];
            box[0] = -box[2];
            box[2] = -left;
         }
         if((state[9] & 2) != 0)
         {
            int top = box[1];
            box[1] = -box[3];
            box[3] = -top;
         }
         box[0] += offsetX;
         box[1] += offsetY;
         box[2] += offsetX;
         box[3] += offsetY;
      }
   }

   public final short[] getStateArray()
   {
      return state;
   }

   protected final void setVelocity(int maxSpeed, int minSpeed)
   {
      state[3] = (short)maxSpeed;
      state[4] = (short)minSpeed;
      state[0] = 5;
   }

   public final void setOrigin(int x, int y)
   {
      state[1] = (short)((x + 512) >> 10);
      state[2] = (short)((y + 512) >> 10);
   }

   public final void setCommand(int value)
   {
      state[0] = 5;
      // The high 16 bits go to state[5], which getCommand reads, and the low 16 overwrite the
      // sheet slot, so 131075 stores 2 and 3.
      state[5] = (short)(value >> 16);
      state[6] = (short)(value);
   }

   public void reset()
   {
   }

   public final int getCommand()
   {
      return state[5];
   }

   public final void setMoving(boolean value)
   {
      selected = value;
   }

   public final void setDirtyFlag(boolean value)
   {
      setDirty(value);
   }

   public final void setVisibleFlag(boolean value)
   {
      visible = value;
   }

   public final void setFlippable(boolean value)
   {
      setFlipX(value);
   }

   public final void setTimerValue2(int value)
   {
      setTimerValue(value);
   }

   public void moveDelayed(int animation, boolean loop, int speed)
   {
      playAnimation(animation, loop, speed);
   }

   public void onTick()
   {
      tick();
   }

   public void onRefresh()
   {
      onUpdate();
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabledFlag(boolean value)
   {
      setEnabled(value);
   }

   public void setFlag(boolean value)
   {
      setSelected(value);
   }

   public int getKind()
   {
      return type;
   }
}
