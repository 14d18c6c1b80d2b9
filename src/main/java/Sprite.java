/**
 * Base for sprites kept in World's linked lists. When dirtyFlags is non-null, slots[listIndex]
 * selects a pair of entries and the odd one is the forward link; when it is null, needsLink is the
 * single forward link.
 */
public abstract class Sprite extends Movable {
	public short flags;
	public short type;
	protected Sprite[] dirtyFlags;
	protected Sprite parent;
	protected Sprite needsLink;
	protected int[] slots;

	public abstract void setChild(Sprite target, int listIndex);
	public abstract Sprite getChild(int listIndex);
	public abstract void setSibling(Sprite target, int listIndex);
	public abstract Sprite getSiblingAt(int listIndex);
	public abstract int getKind();
	public abstract void reset();
	public abstract void onTick();
	public abstract void onRefresh();
	public abstract void setEnabledFlag(boolean enabled);
	public abstract void setVisibleFlag(boolean flag);
	public abstract boolean isEnabled();
	public abstract void onReset();
	public abstract void setFlag(boolean flag);
}
