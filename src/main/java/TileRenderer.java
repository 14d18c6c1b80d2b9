/**
 * Thin final subclass of crosshairSprite: findPath (start, heading, goal, search window) and init
 * (map size, blocked bytes, straight, diagonal and turn costs, directions, blocked mask) pass
 * their arguments unchanged to the superclass, and getBuffer returns the inherited path array
 * itself.
 */
public final class TileRenderer extends crosshairSprite {
	public final short[] getBuffer(){
		return this.path;
	}
	public final void findPath(int p_startX , int p_startY , int p_heading , int p_goalX , int p_goalY , int p_windowX , int p_windowY , int p_windowW , int p_windowH){
		super.findPath(p_startX, p_startY, p_heading, p_goalX, p_goalY, p_windowX, p_windowY, p_windowW, p_windowH);
	}
	public final void init(int p_mapWidth , int p_mapHeight , byte[] p_blocked , int p_straightCost , int p_diagonalCost , int p_turnCost , int p_directions , int p_blockedMask){
		super.init(p_mapWidth, p_mapHeight, p_blocked, p_straightCost, p_diagonalCost, p_turnCost, p_directions, p_blockedMask);
	}
}
