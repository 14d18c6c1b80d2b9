/**
 * Map object and HUD widget built on Unit. onDataLoaded configures a placed object from its record
 * according to type (1 static sprite, 2 animated sprite, 0x3f fixed sprite 0x11), and the init and
 * setup methods give other instances a sprite and animation for one widget role, mostly leaving
 * them hidden. show, hide and start change selected and the dirty flag together, and selected is
 * what isActive, isOpen, hasActed and findTarget report. prepare recomputes the offset and bounds
 * rectangles kept in points and cache, and runs again after setPosition(x, y), reset, onRefresh
 * and setTarget. The byte layer holds a small state (0x32 to 0x36) read by onUpdate and
 * canSkipTurn.
 */
public final class UnitActor2 extends Unit implements Widget {
	public UnitActor2(World p_world) {
		super(p_world);
	}
	/**
	 * Each type reads its own slot layout from data. Type 1 uses sprite 5, frame 6, visibility 7,
	 * layer offset 8, colour 9 and flip 10. Type 2 uses animation 6 and flip 11 instead. Type 0x3f
	 * uses animation 5, visibility 6, layer offset 7 and flip 10. Any other type is left
	 * untouched.
	 */
	public final void onDataLoaded(){
		UnitActor2 l_this = this;
		switch(this.type){
		case 1:
			short[] l_data = this.data;
			l_this.allocState(2);
			short l_value = l_data[0x5];
			short l_target = l_data[0x6];
			int l_layerOffset = 0 + l_data[0x8];
			l_this.setSprite(0x2, l_value);
			l_this.setShownFrame(l_target);
			l_value = l_data[0x9];
			// Only type 1 clamps a negative colour to 0; type 2 casts slot 9 to a byte directly.
			if(l_value <= 0){
				l_value = 0;
			}
			l_this.color = (byte)l_value;
			l_this.setLayerOffset(l_layerOffset);
			// Only the value 1 shows a type 1 object, while type 2 shows it for any non-zero
			// value.
			if(l_data[0x7] == 0x1){
				l_this.selected = true;
				l_this.setDirty(true);
			}else{
				l_this.selected = false;
				l_this.setDirty(false);
			}
			// Flip code 1 mirrors horizontally, 2 vertically and 3 both; any other code leaves the
			// flips as they were.
			short l_flip = l_data[0xa];
			if(l_flip == 0x1){
				l_this.setFlipX(true);
			}
			if(l_flip == 0x2){
				l_this.setFlipY(true);
			}
			if(l_flip == 0x3){
				l_this.setFlipX(true);
				l_this.setFlipY(true);
			}
			break;
		case 2:
			l_this.allocState(0x1);
			l_data = l_this.data;
			l_this.setSprite(0x2, l_data[0x5]);
			l_layerOffset = 0 + l_data[0x8];
			l_value = l_data[0x9];
			l_this.color = (byte)l_value;
			l_this.setLayerOffset(l_layerOffset);
			if(l_data[0x7] == 0x0){
				l_this.selected = false;
				l_this.setDirty(false);
			}else{
				l_this.selected = true;
				l_this.setDirty(true);
			}
			// Type is 2 here, so the startAnimation override skips its type 1 sprite reset and
			// goes straight to Unit.
			l_this.startAnimation(l_data[0x6], true, Codec.frameStep, true);
			l_flip = l_data[0xb];
			if(l_flip == 0x1){
				l_this.setFlipX(true);
			}
			if(l_flip == 0x2){
				l_this.setFlipY(true);
			}
			if(l_flip == 0x3){
				l_this.setFlipX(true);
				l_this.setFlipY(true);
			}
			break;
		case 0x3f:
			l_this.allocState(0x1);
			l_data = l_this.data;
			l_this.setSprite(0x2, 0x11);
			l_layerOffset = 0 + l_data[0x7];
			l_this.setLayerOffset(l_layerOffset);
			if(l_data[0x6] == 0x0){
				l_this.setDirty(false);
			}else{
				l_this.setDirty(true);
			}
			l_this.startAnimation(l_data[0x5], true, Codec.frameStep, true);
			l_flip = l_data[0xa];
			if(l_flip == 0x1){
				l_this.setFlipX(true);
			}
			if(l_flip == 0x2){
				l_this.setFlipY(true);
			}
			if(l_flip == 0x3){
				l_this.setFlipX(true);
				l_this.setFlipY(true);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adds the sprite to world list 0 and to list 0x16 when isHidden (sprite 0x27), else to list
	 * 0xa. onExit repeats the same test, so the sprite id must not change between the two calls or
	 * removal targets the wrong list.
	 */
	public final void onEnter(){
		World l_world = this.world;
		l_world.insertSprite(this, 0x0);
		if(this.isHidden()){
			l_world.insertSprite(this, 0x16);
		}else{
			l_world.insertSprite(this, 0xa);
		}
	}
	
	public final void onExit(){
		World l_world = this.world;
		l_world.removeSprite(this, 0x0);
		if(this.isHidden()){
			l_world.removeSprite(this, 0x16);
		}else{
			l_world.removeSprite(this, 0xa);
		}
	}
	/**
	 * Only type 2 does work. When the battle's selected target has unit type 3, animations 2 and 4
	 * switch to one-shot 3 and 5 once the target's coordinates intersect this hitbox, and
	 * animations 3 and 5 release the object once it is idle.
	 */
	protected final void onStart(){
		super.onStart();
		UnitActor2 l_this;
		
		switch(this.type){
		case 1:
			l_this = this;
			if(this.mode != 0){
			}
			break;
		case 2:
			l_this = this;
			Battle l_battle = TileMap.player;
			Movable l_target;
			if((l_target = l_battle.getSelected()) != null){
				if(l_target.getUnitType() != 0x3){
					break;
				}
				// Slots 0 and 2 of the target's coordinates are compared with x. For example, slot
				// 0 = 10, slot 2 = 50 and x = 20 give 10 < 30, so the sprite flips.
				int[] l_hitbox = l_target.getCoords();
				
				switch(l_this.getAnimationId()){
				case 0x2:
					if(Codec.math.intersects(l_target.getCoords(), l_this.getHitbox())){
						// face the nearer edge of the target
						if(l_this.x - l_hitbox[0] < l_hitbox[2] - l_this.x){
							l_this.setFlipX(true);
						}
						// On a later pass the animation id is 3 or 5, so the switch below waits
						// for isIdle and then releases the object.
						l_this.playAnimation(0x3, false, Codec.frameStep);
						l_this.setLayerOffset(1);
					}
					break;
				case 0x3:
					if(l_this.isIdle() != false){
						l_this.release();
					}
					break;
				case 0x4:
					if(Codec.math.intersects(l_target.getCoords(), l_this.getHitbox())){
						// face the nearer edge of the target
						if(l_this.x - l_hitbox[0] < l_hitbox[2] - l_this.x){
							l_this.setFlipX(true);
						}
						l_this.playAnimation(0x5, false, Codec.frameStep);
						l_this.setLayerOffset(1);
					}
					break;
				case 0x5:
					if(l_this.isIdle() != false){
						l_this.release();
					}
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * prepare follows Unit's reset so the cached rectangles match the reset state before the
	 * selection is redrawn.
	 */
	public final void reset(){
		super.reset();
		this.prepare();
		this.drawSelection();
	}
	/**
	 * Stores the state in layer, then applies it. 0x32 sets 3 state slots and shows the widget;
	 * 0x33 only shows it; 0x34 sets sprite 1/1 with animation 0x12, hides it and uses layer offset
	 * 10. Other values such as 0x35 only set layer.
	 */
	private void setLayerState(int p_state){
		int l_variant = p_state;
		this.layer = (byte)p_state;
		switch(p_state){
		case 0x32:
			this.setLayerOffset(0x0);
			this.allocState(0x3);
			this.setDirty(true);
			this.selected = true;
			break;
		case 0x33:
			this.setDirty(true);
			this.selected = true;
			break;
		case 0x34:
			this.setSprite(0x1, 0x1);
			this.playAnimation(0x12, true, Codec.frameStep);
			this.setDirty(false);
			this.selected = false;
			this.setLayerOffset(0xa);
			break;
		default:
			break;
		}
	}
	/**
	 * Only layer 0x32 acts. While the player has a queued A or B command, it takes the path point
	 * of the cursor cell, sends it to the owner's pathing as destination (x, 0, z) and clears the
	 * current mode's row and column entries. refreshState then runs for every layer.
	 */
	public final void onUpdate(){
		switch(this.layer){
		case 0x32:
			Board l_board = this;
			boolean l_queued;
			l_queued = !TileMap.player.hasQueuedA() && !TileMap.player.hasQueuedB() ? false : true;
			if(l_queued != false){
				Battle l_battle = TileMap.player;
				int l_mode = l_battle.getCurrentMode();
				byte l_cell = l_battle.cursorCell;
				int l_pathX = l_battle.getPathX(l_cell);
				int l_pathZ = l_battle.getPathZ(l_cell);
				// A negative coordinate means the cell has no usable point. For example, getPathX
				// returning -1 makes both coordinates fall back to the battle's own x and z.
				if(l_pathX < 0 || l_pathZ < 0){
					l_pathX = l_battle.x;
					l_pathZ = l_battle.z;
				}
				// Scratch buffer 0 is shared: prepare also fills it while points is null, so its
				// contents are not kept between calls.
				int[] l_coords = Codec.math.getBuffer(0x0);
				Movable l_movable;
				(l_movable = l_board.getOwner()).getPathing().applyDest(l_pathX, 0x0, l_pathZ, l_coords);
				Table.clearRowEntry(l_mode, 0x0);
				Table.clearColEntry(l_mode, 0x0);
				l_movable = Codec.instance;
				l_mode = Codec.reloadTimes;
				if(TileMap.player.hasQueuedB() != false){
					l_movable = Codec.instance;
				}else{
					l_movable = Codec.instance;
				}
			}
			break;
		default:
			break;
		}
		this.refreshState();
		// Debug mode outlines points in blue and cache in red and prints getHealth at the widget
		// position in white.
		if(Codec.debugDraw != false){
			this.drawOutline(this.points, 0x000000ff);
			this.drawOutline(this.cache, 0xff0000);
			UnitActor2 l_this = this;
			int l_x = l_this.getX();
			int l_y = l_this.getY();
			Codec.gfx.setColor(0xffffff);
			Codec.gfx.drawString(l_this.getHealth()+"", (int)l_x, (int)l_y);
		}
	}
	/**
	 * For type 1 the current sheet and sprite id are read first, state is reallocated with one
	 * slot and both are set again, and only then does Unit start the animation.
	 */
	public final void startAnimation(int p_action , boolean p_resetFrame , int p_speed , boolean p_loop){
		if(this.type == 0x1){
			int l_targetX = this.getSheet();
			int l_targetY = this.getSpriteId();
			this.allocState(0x1);
			this.setSprite(l_targetX, l_targetY);
		}
		super.startAnimation(p_action, p_resetFrame, p_speed, p_loop);
	}
	/**
	 * drawShadow runs before Unit's release, as in disable, while enable redraws the selection
	 * after Unit's enable.
	 */
	public final void release(){
		this.drawShadow();
		super.release();
	}
	public final void enable(){
		super.enable();
		this.drawSelection();
	}
	public final void disable(){
		super.disable();
		this.drawShadow();
	}
	/**
	 * Rectangles are rebuilt after Unit's refresh, and only type 1 redraws its selection.
	 */
	public final void onRefresh(){
		super.onRefresh();
		this.prepare();
		if(this.type == 0x1){
			this.drawSelection();
		}
	}
	/**
	 * Sprite 0x18 is the one startDying sets, so a dying object can't act and findTarget skips it.
	 */
	protected final boolean canAct(){
		if(this.getSpriteId() == 0x18){
			return false;
		}
		return true;
	}
	/**
	 * Fills the shared statBuffer from a record: slot 0 = record[5], slot 1 = record[6..9] packed
	 * one byte each, slot 2 = record[10] but at least 1. For example, 1, 2, 3, 4 give 0x01020304,
	 * and a count of 0 or below stores 1. Each call overwrites the previous result.
	 */
	public static void loadStats(short[] p_stats){
		int[] l_statBuffer = statBuffer;
		short l_data5 = p_stats[0x5];
		short l_data6 = p_stats[0x6];
		short l_data7 = p_stats[0x7];
		short l_data8 = p_stats[0x8];
		short l_data9 = p_stats[0x9];
		l_statBuffer[0] = l_data5;
		// pack four values into one int, one byte each (a negative value keeps to its own byte)
		l_statBuffer[1] = l_data6 << 0x18 | (l_data7 & 0xff) << 0x10 | (l_data8 & 0xff) << 0x8 | l_data9 & 0xff;
		short l_count = p_stats[0xa];
		l_statBuffer[2] = l_count;
		if(l_count > 0){
			return;
		}
		l_statBuffer[2] = 0x1;
	}
	public final void onLeave(){
	}
	/**
	 * Writes the offsets and bounds for the current x and z straight into points and cache when
	 * they exist, else into Codec.math scratch buffers 0 and 1. A scratch result is copied into a
	 * new 4-int array only when slot 0 is not Geometry.EMPTY; otherwise the field stays null and
	 * the next call tries again.
	 */
	public final void prepare(){
		int[] l_offsets;
		if(this.points == null){
			l_offsets = Codec.math.getBuffer(0x0);
		}else{
			l_offsets = this.points;
		}
		int[] l_cache = this.cache;
		if(l_cache == null){
			l_cache = Codec.math.getBuffer(0x1);
		}else{
			l_cache = this.cache;
		}
		UnitActor2 l_this = this;
		l_this.applyOffset(l_offsets, l_this.x, l_this.z);
		l_this.applyBounds(0x0, l_cache, this.x, this.z);
		// keep a private copy unless the marker value came back
		if((this.points == null)&&(l_offsets[0x0] != Geometry.EMPTY)){
			int[] l_points = new int[] { 0x0, 0x0, 0x0, 0x0 };
			this.points = l_points;
			System.arraycopy(l_offsets, 0x0, l_points, 0x0, l_points.length);
		}
		if((this.cache == null)&&(l_cache[0x0] != Geometry.EMPTY)){
			int[] l_newCache = new int[] { 0x0, 0x0, 0x0, 0x0 };
			this.cache = l_newCache;
			System.arraycopy(l_cache, 0x0, l_newCache, 0x0, l_newCache.length);
		}
	}
	public final void setPosition(int p_x , int p_y){
		super.setPosition(p_x, p_y);
		this.prepare();
	}
	/**
	 * Returns this only while the widget is shown and canAct holds, else null.
	 */
	public final Movable findTarget(){
		if(!this.selected){
			return null;
		}
		if(this.canAct() == false){
			return null;
		}else{
			return this;
		}
	}
	/**
	 * Returns null while sprite 3 has delay 10; otherwise it returns cache, which stays null until
	 * prepare has stored bounds whose slot 0 is not EMPTY.
	 */
	public final int[] getHitbox(){
		Entity l_entity = this;
		int l_targetY = this.getSpriteId();
		boolean l_hidden;
		int l_delay = l_entity.getDelay();
		if(l_targetY != 0x3 || l_delay != 0xa){
			l_hidden = false;
		}else{
			l_hidden = true;
		}
		if(l_hidden == true){
			return null;
		}
		return this.cache;
		
	}

	/**
	 * Layers 0x32, 0x34, 0x35 and 0x36 always allow skipping, while every other layer, including
	 * 0x33 from setup, defers to Unit.
	 */
	public final boolean canSkipTurn(){
		byte l_layer = this.layer; 
		if(l_layer != 0x32 && l_layer != 0x34 && l_layer != 0x35 && l_layer != 0x36){
			return super.canSkipTurn();
		}
		return true;
	}
	public final void onResize(int p_n){
	}
	public final boolean isHidden(){
		if(this.getSpriteId() == 0x27){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * tick runs right after the move so the new position takes effect in the same call.
	 */
	public final void placeAt(int p_x , int p_y , int p_z){
		this.setPosition(p_x, p_y, p_z);
		this.tick();
	}
	public final void startEffect(int p_anim){
		this.setSprite(0x2, 0x6);
		this.setDirty(true);
		this.selected = true;
		this.playAnimation(p_anim, true, Codec.frameStep);
	}
	public final void startCharge(){
		this.setSprite(0x2, 0x28);
		this.setDirty(true);
		this.selected = true;
		this.playAnimation(0x0, true, Codec.frameStep);
	}
	public final void startDefend(){
		this.setSprite(0x2, 0x28);
		this.playAnimation(0x1, false, Codec.frameStep);
	}
	/**
	 * True only after startCharge while shown (sprite 0x28, animation 0); startDefend switches to
	 * animation 1, which makes it false.
	 */
	public final boolean isReadyAttack(){
		if(this.selected && this.getSpriteId() == 0x28 && this.getAnimationId() == 0){
			return true;
		}else{
			return false;
		}
	}
	public final void initGauge(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x6);
		this.hide();
	}
	public final void initMeter(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x28);
		this.hide();
	}
	/**
	 * True after startEffect, or for an initGauge widget once shown, since both use sprite 6.
	 */
	public final boolean isReadyMove(){
		if(this.selected && this.getSpriteId() == 0x6){
			return true;
		}else{
			return false;
		}
	}
	public final void initLabel(){
		this.allocState(0x1);
		this.setSprite(0x1, 0x8);
		this.playAnimation(0x3, true, Codec.frameStep);
		this.hide();
	}
	public final void hide(){
		this.setDirty(false);
		this.selected = false;
	}
	public final void show(){
		this.setDirty(true);
		this.selected = true;
	}
	public final boolean isActive(){
		return this.selected;
	}
	/**
	 * 0x35 has no case in setLayerState, so it only stores the layer, which makes canSkipTurn
	 * return true for icons.
	 */
	public final void initIcon(){
		this.allocState(0x1);
		this.setLayerState(0x35);
		this.setSprite(0x3, 0x6);
		this.setLayerOffset(0xa);
	}
	/** The map overlay (TileMap.setupLevel) takes layer state 0x34, which no other setup reaches. */
	public final void attachToView(){
		this.setLayerState(0x34);
	}
	public final void initMarker(){
		this.setLayerState(0x32);
	}
	public final void initTimer(){
		this.allocState(0x1);
		this.setSprite(0x1, 0x8);
		this.playAnimation(0x0, false, Codec.frameStep);
		this.hide();
	}
	/** The reload gauge opens and fills at the given speed; Battle refills the gun once it has filled. */
	public final void showValue(int p_speed){
		this.playAnimation(0x0, false, p_speed);
		this.setLayerOffset(0x64);
		this.onRefresh();
		this.show();
	}

	public final void stopEffect(){
		this.release();
	}

	/** The gauge shows the gun ready and closes, so that the next empty gun starts a reload. */
	public final void refresh(){
		this.playAnimation(0x1, false, Codec.frameStep);
		this.setLayerOffset(0x64);
		this.onRefresh();
		this.hide();
	}
	public final void clearDisplay(){
		this.release();
	}
	public final void play(){
		this.playAnimation(0x2, true, Codec.frameStep);
		this.selected = true;
		this.setDirty(true);
	}
	public final void initCounter(){
		this.allocState(0x1);
		this.setSprite(0x1, 0x8);
		this.playAnimation(0x0, false, Codec.frameStep);
		this.hide();
	}
	public final void initBadge(){
		this.allocState(0x1);
		this.setSprite(0x1, 0x8);
		this.playAnimation(0x4, false, Codec.frameStep);
		this.setDirty(false);
		this.selected = false;
	}
	public final void start(){
		this.selected = true;
		this.setDirty(true);
	}
	public final void pulse(){
		this.playAnimation(0x5, true, Codec.frameStep);
	}
	public final void onDefend(){
		this.playAnimation(0x4, false, Codec.frameStep);
	}
	/**
	 * Turns progress through animation 4 of sprite 1/8 into a level for animation 6: length of
	 * animation 4, minus the frame at state[15], minus state[16], passed through clampFrame. For
	 * example, length 12, frame 5 and state[16] = 2 give 5 before clamping. When animation 4 is
	 * not current, the power level is first set to that full length.
	 */
	public final void resolveHeal(){
		int l_frame;
		if(this.getAnimationId() != 0x4){
			this.setPowerLevel(Codec.gfx.animLength(0x1, 0x8, 0x4));
		}
		l_frame = Codec.gfx.animFrameAt(0x1, 0x8, 0x4, this.state[0xf]);
		int l_level = Codec.gfx.animLength(0x1, 0x8, 0x4) - l_frame - this.state[0x10];
		l_level = Codec.gfx.clampFrame(0x1, 0x8, 0x6, l_level);
		this.playAnimation(0x6, false, Codec.frameStep);
		this.setPowerLevel(l_level);
	}
	public final void playAt(int p_x , int p_y , int p_z){
		this.playAnimation(0x0, false, Codec.frameStep);
		this.setPosition(p_x, p_y, p_z);
	}
	public final void initBanner(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x1d);
		this.playAnimation(0x0, false, Codec.frameStep);
		this.hide();
	}
	public final void setupMode(int p_mode){
		this.allocState(0x1);
		this.setSprite(0x1, 0x0);
		this.playAnimation(0x0, true, Codec.frameStep);
		this.start();
	}
	public final void setFrames(int p_n , int p_anim){
		this.setSprite(0x1, 0x0);
		this.playAnimation(p_anim, false, Codec.frameStep);
	}
	public final void initIndicator(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x1d);
		this.playAnimation(0x1, true, Codec.frameStep);
		this.hide();
	}
	public final void initFrame(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x1d);
		this.playAnimation(0x2, true, Codec.frameStep);
		this.hide();
	}
	public final void initBeam(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x1d);
		this.playAnimation(0x3, false, Codec.frameStep);
		this.hide();
	}
	public final void initUpper(){
		this.allocState(0x1);
		this.setSprite(0x2, 0x1d);
		this.playAnimation(0x5, true, Codec.frameStep);
		this.hide();
	}
	public final void drawOverlay(){
		this.playAnimation(0x4, false, Codec.frameStep);
	}
	public final void animate(){
		this.playAnimation(0x3, true, Codec.frameStep);
	}
	public final void initLower(){
		this.allocState(0x1);
		this.setSprite(0x1, 0x2);
		this.playAnimation(0xa7, false, Codec.frameStep);
		this.hide();
	}
	public final void placeUpper(int p_x , int p_y , int p_z){
		this.playAnimation(0xa7, false, Codec.frameStep);
		this.setPosition(p_x, p_y, p_z);
		this.start();
	}
	/**
	 * Command 0x63 hides the widget; any other value is played as an animation id and the widget
	 * is shown.
	 */
	public final void handleCommand(int p_command){
		if(p_command == 0x63){
			this.hide();
		}else{
			this.playAnimation(p_command, true, Codec.frameStep);
			this.start();
		}
	}
	public final void setupSecondary(){
		this.allocState(0x1);
		this.setSprite(0x3, 0xa);
		this.hide();
	}
	public final void getTemplateRow(){
		this.setSprite(0x2, 0x9);
	}
	public final void prepareBlock(){
		this.setSprite(0x2, 0xf);
		this.playAnimation(0x2, false, Codec.frameStep);
		this.hide();
	}
	public final void initBackground(){
		this.setSprite(0x2, 0x20);
		this.playAnimation(0x0, false, Codec.frameStep);
		this.setLayerOffset(0x1);
	}
	/**
	 * Only values 0, 4 and 5 start actions 0x12, 0x14 and 0x15; any other value just refreshes.
	 */
	public final void setValue(int p_value){
		this.onRefresh();
		switch(p_value){
		case 0x0:
			this.startAnimation(0x12, true, Codec.frameStep, true);
			break;
		case 0x4:
			this.startAnimation(0x14, true, Codec.frameStep, true);
			break;
		case 0x5:
			this.startAnimation(0x15, true, Codec.frameStep, true);
			break;
		default:
			break;
		}
	}
	public final boolean isOpen(){
		return this.selected;
	}
	public final void show(int p_x , int p_y , int p_z){
		this.setPosition(p_x, p_y, p_z);
		this.start();
	}
	public final void placeAt(int p_x , int p_z){
		this.setPosition(p_x, 0x0, p_z);
		this.onRefresh();
	}
	public final void stop(){
		this.release();
	}
	/**
	 * Starts hidden, with timer value 1 in quick mode and 0 otherwise.
	 */
	public final void setupPrimary(){
		int l_timerValue;
		this.allocState(0x1);
		this.setSprite(0x1, 0x9);
		this.selected = false;
		this.setDirty(false);
		if(Codec.quickMode != false){
			l_timerValue = 0x1;
		}else{
			l_timerValue = 0x0;
		}
		this.setTimerValue(l_timerValue);
	}
	public final void playColoredAt(int p_anim , int p_x , int p_z , int p_color){
		this.playAnimation(p_anim, false, Codec.frameStep);
		this.selected = true;
		this.setDirty(true);
		this.setPosition(p_x, 0x0, p_z);
		this.color = (byte)p_color;
		this.setLayerOffset(0x5);
	}
	public final void initTrail(){
		this.allocState(0x1);
		this.setSprite(0x3, 0x7);
		this.selected = false;
		this.setDirty(false);
	}
	/**
	 * Maps the current animation to a looping action: 0 and 9 to 0x12, 1 to 3 and 10 to 12 to
	 * 0x13, 4 and 13 to 0x14, 5 to 8 and 14 to 17 to 0x15, and other ids keep their animation. For
	 * example, 0xb becomes 0x13. It then moves and runs onUpdate once.
	 */
	public final void setAnchor(int p_x , int p_y , int p_z){
		int l_action;
		switch(this.getAnimationId()){
		case 0x0:
		case 0x9:
			l_action = 0x12;
			this.startAnimation(l_action, true, Codec.frameStep, true);
			break;
		case 0x1:
		case 0x2:
		case 0x3:
		case 0xa:
		case 0xb:
		case 0xc:
			l_action = 0x13;
			this.startAnimation(l_action, true, Codec.frameStep, true);
			break;
		case 0x4:
		case 0xd:
			this.startAnimation(0x14, true, Codec.frameStep, true);
			break;
		case 0x5:
		case 0xe:
			this.startAnimation(0x15, true, Codec.frameStep, true);
			break;
		case 0x6:
		case 0x7:
		case 0x8:
		case 0xf:
		case 0x10:
		case 0x11:
			this.startAnimation(0x15, true, Codec.frameStep, true);
			break;
		default:
			break;
		}
		this.setPosition(p_x, p_y, p_z);
		this.onUpdate();
	}
	/**
	 * Makes the object a hidden type 2 sprite 3/0x18 playing animation 0xc and registers it with
	 * the world. From then on canAct returns false and canMove reads slot 12.
	 */
	public final void startDying(){
		this.setSprite(0x3, 0x18);
		this.playAnimation(0xc, true, Codec.frameStep);
		this.type = 0x2;
		this.selected = false;
		this.setDirty(false);
		this.onEnter();
	}
	public final void setTarget(int p_anim , int p_x , int p_z){
		this.setPosition(p_x, 0x0, p_z);
		this.playAnimation(p_anim, true, Codec.frameStep);
		this.onRefresh();
		this.setLayerOffset(0x64);
		this.prepare();
	}
	/**
	 * beginBuild comes first, then layer 0x33 shows the widget, and it joins world list 0 only,
	 * whereas onEnter also adds list 0xa or 0x16.
	 */
	public final void setup(){
		this.beginBuild(0x0);
		this.setLayerState(0x33);
		this.world.insertSprite(this, 0x0);
	}
	public final boolean hasActed(){
		return this.selected;
	}
	public final boolean isFinished(){
		return this.isIdle();
	}
	public final void onTick(){
		this.onUpdate();
	}
	public final void draw(){
		this.tick();
	}
	/**
	 * Layer 0x36 is set directly rather than through setLayerState, so only canSkipTurn reacts to
	 * it.
	 */
	public final void prepareRevive(){
		this.allocState(0x1);
		this.setSprite(0x3, 0x12);
		this.playAnimation(0x19, true, Codec.frameStep);
		this.setLayerOffset(0xa);
		this.layer = 0x36;
		this.hide();
	}
	public final void restart(){
		this.onEnter();
	}
	/**
	 * Logs the health, then type 1 reads slot 11 and type 2 reads slot 12, each movable only when
	 * the value is 1; type 0x3f and any other type always return true.
	 */
	public final boolean canMove(){
		Codec.instance.debugPrint("ID:" + getHealth());
		switch(this.type){
		case 1:
			if(super.data[11] == 1){
				return true;
			}else{
				return false;
			}
		case 2:
			if(super.data[12] == 1){
				return true;
			}else{
				return false;
			}
		case 63:
			return true;
		default:
			return true;
		}
	}
	/**
	 * Hides first, then removes the sprite from the world lists onEnter used.
	 */
	public final void clear(){
		this.hide();
		this.onExit();
	}
	/** Colour byte of records 1 and 2 (slot 9). */
	byte color;
	/** The beam plays its variant animation (GameUnit sets it after initBeam). */
	public final void setVariant(int variant){
		this.playAnimation(variant, true, Codec.frameStep);
	}
	/** Same as placeAt(x, z): the widget stands on the ground at (x, z). */
	public final void placeLower(int p_x , int p_z){
		this.placeAt(p_x, p_z);
	}
	/** Plays animation p_frame, as setFrames does. */
	public final void setFrame(int p_frame){
		this.setFrames(0, p_frame);
	}
	public static int levelA;
	public static int levelB;
	/**
	 * Shared by every call of loadStats, which overwrites all three slots.
	 */
	private static int[] statBuffer = new int[] { 0x0, 0x0, 0x0 };
	static {
		(new int[1])[0] = 0x15;
	}
}
