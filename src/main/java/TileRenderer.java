/**
 * Thin final wrapper that exposes the inherited path buffer and forwards findPath and init
 * unchanged.
 */
public final class TileRenderer extends crosshairSprite {
	public final short[] getBuffer(){
		// Returns the live path array rather than a copy, so callers see later searches overwrite
		// it.
		return this.path;
	}
	public final void findPath(int p_x1 , int p_y1 , int p_x2 , int p_y2 , int p_tileW , int p_plane , int p_maxRange , int p_wrapX , int p_wrapY){
		super.findPath(p_x1, p_y1, p_x2, p_y2, p_tileW, p_plane, p_maxRange, p_wrapX, p_wrapY);
	}
	public final void init(int p_mapType , int p_width , byte[] p_data , int p_panelW , int p_panelH , int p_zoneType , int p_tileSize , int p_margin){
		super.init(p_mapType, p_width, p_data, p_panelW, p_panelH, p_zoneType, p_tileSize, p_margin);
	}
}
