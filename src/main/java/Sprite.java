/**
 * Base for sprites kept in World's linked lists. When links is non-null, linkSlots[listIndex]
 * selects a pair of entries and the odd one is the forward link; when it is null, nextLink is the
 * single forward link.
 */
public abstract class Sprite extends Movable {
	public short flags;
	public short type;
	protected Sprite[] links;
	protected Sprite prevLink;
	protected Sprite nextLink;
	protected int[] linkSlots;

	public abstract void setPrevLink(Sprite target, int listIndex);
	public abstract Sprite getPrevLink(int listIndex);
	public abstract void setNextLink(Sprite target, int listIndex);
	public abstract Sprite getNextLink(int listIndex);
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
