/**
 * Keeps one doubly linked list of sprites per list index, with the heads in an array and an active
 * flag and a dirty flag per index. insertSprite appends and pushSprite prepends, and both unlink
 * the sprite first so it is never entered twice in the same list. removeSprite splices a sprite
 * out and clears its links. tickIfNeeded and refreshIfNeeded, gated by needsTick and needsRefresh,
 * walk the chosen lists calling onTick or onRefresh. Lists are chosen from activeIndexes or
 * dirtyIndexes when those are set, and from the flag arrays otherwise.
 */
public abstract class World extends Movable {
	Sprite[] heads;
	public boolean[] activeFlags;
	public boolean[] dirtyFlags;
	public boolean needsRefresh;
	public boolean needsTick;
	/**
	 * Zero until updateDelta first runs, then holds the result of its latest call.
	 */
	int delta = 0;
	protected int listSize;
	/**
	 * When non-null, tickActive uses these indexes instead of activeFlags and walks them from last
	 * to first; dirtyIndexes plays the same role for refreshDirty.
	 */
	int[] activeIndexes;
	int[] dirtyIndexes;
	/**
	 * Starts from Codec.defaultKey and is passed with Codec.frameDelta to Codec.math.mul in
	 * updateDelta.
	 */
	int timeScale = Codec.defaultKey;

	public abstract int getLayerCount();
	public abstract int getKind();
	public abstract int[] getLinkSlots();

	/**
	 * Appending costs a walk over the whole list. A negative index or null sprite returns quietly,
	 * while an index at or above listSize throws ArrayIndexOutOfBoundsException.
	 */
	public void insertSprite(Sprite sprite, int listIndex) {
		if (listIndex < 0 || sprite == null) {
			return;
		}
		// Unlinking first means a sprite already in this list moves to the tail instead of being
		// linked twice. If the sprite was the only member, the head becomes null and the branch
		// below makes it the head again with cleared links.
		removeSprite(sprite, listIndex);
		if (this.heads[listIndex] == null) {
			this.heads[listIndex] = sprite;
			return;
		}
		// walk to the last sprite of the list
		Sprite tail;
		// The successor in this list is read from links[slot*2+1] when the sprite has a
		// per-list link array, otherwise from nextLink; an empty loop body walks to the last
		// sprite, whose successor is null.
		for (tail = this.heads[listIndex]; (tail.links == null ? tail.nextLink : tail.links[(tail.linkSlots[listIndex] << 1) + 1]) != null; tail = (tail.links == null ? tail.nextLink : tail.links[(tail.linkSlots[listIndex] << 1) + 1])) {}
		// The old tail points forward to the sprite before the sprite points back, so both
		// directions agree once all three calls finish.
		tail.setNextLink(sprite, listIndex);
		sprite.setPrevLink(tail, listIndex);
		sprite.setNextLink(null, listIndex);
	}

	/**
	 * Removing B from A, B, C sets A's next to C and C's previous to A, then clears both of B's
	 * links. Removing the head moves heads to its successor.
	 */
	public void removeSprite(Sprite sprite, int listIndex) {
		if (listIndex < 0 || sprite == null) {
			return;
		}
		// The successor is read before any link changes, since the calls below would otherwise
		// leave no way to reach it.
		Sprite following = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1]);
		if (sprite == this.heads[listIndex]) {
			this.heads[listIndex] = following;
		}
		// getPrevLink is called again for each use rather than cached; no link is changed in
		// between, so both calls see the same predecessor.
		if (sprite.getPrevLink(listIndex) != null) {
			sprite.getPrevLink(listIndex).setNextLink(following, listIndex);
		}
		if (following != null) {
			following.setPrevLink(sprite.getPrevLink(listIndex), listIndex);
		}
		// Clearing both links lets a later insertSprite or pushSprite start from a detached
		// sprite.
		sprite.setPrevLink(null, listIndex);
		sprite.setNextLink(null, listIndex);
	}

	/**
	 * No bounds check: a negative index or one at or above listSize throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Sprite getHead(int listIndex) {
		return this.heads[listIndex];
	}

	/**
	 * Returns the first match counting from the head. A negative kind returns null without
	 * walking, since no sprite is looked up for it.
	 */
	public Sprite findByKind(int kind, int listIndex) {
		if (listIndex < 0 || kind < 0) {
			return null;
		}
		for (Sprite sprite = getHead(listIndex); sprite != null; sprite = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1])) {
			if (sprite.getKind() == kind) {
				return sprite;
			}
		}
		return null;
	}

	/**
	 * Matches only when the sprite's short flags field widens to exactly the given int; unlike
	 * findByKind, a negative kind is still searched.
	 */
	public Sprite findByKindAndFlag(int kind, int listIndex, int flag) {
		if (listIndex < 0) {
			return null;
		}
		for (Sprite sprite = getHead(listIndex); sprite != null; sprite = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1])) {
			if (sprite.flags == flag && sprite.getKind() == kind) {
				return sprite;
			}
		}
		return null;
	}

	public void setNeedsTick(boolean value) {
		this.needsTick = value;
	}

	public void setNeedsRefresh(boolean value) {
		this.needsRefresh = value;
	}

	/**
	 * With needsTick set, updateDelta runs before the active lists are ticked, so delta is
	 * refreshed before any sprite's onTick.
	 */
	public void tickIfNeeded() {
		if (!this.needsTick) {
			return;
		}
		updateDelta();
		tickActive();
	}

	public void refreshIfNeeded() {
		if (!this.needsRefresh) {
			return;
		}
		refreshDirty();
	}

	public int getDelta() {
		return this.delta;
	}

	/**
	 * allocate calls the abstract getLayerCount, so a subclass must answer it before its own fields
	 * are initialized.
	 */
	public World() {
		allocate();
	}

	/**
	 * Replaces the head without touching any links, so the old head's chain stays reachable only
	 * through its own links.
	 */
	public void setHead(final Sprite sprite, final int listIndex) {
		this.heads[listIndex] = sprite;
	}

	protected boolean isActive(final int listIndex) {
		return this.activeFlags[listIndex];
	}

	/**
	 * Stores the given array itself. While it is non-null, tickActive ignores activeFlags
	 * entirely.
	 */
	public void setActiveIndexes(final int[] indexes) {
		this.activeIndexes = indexes;
	}

	public void setDirtyIndexes(final int[] indexes) {
		this.dirtyIndexes = indexes;
	}

	/**
	 * All three per-list arrays share the length from getLayerCount, and listIndex is valid only
	 * within 0 to that count minus one.
	 */
	void allocate() {
		// listSize is fixed here. clearAll uses heads.length, which equals it, and the flag loops
		// use listSize.
		this.listSize = getLayerCount();
		this.heads = new Sprite[this.listSize];
		this.activeFlags = new boolean[this.listSize];
		this.dirtyFlags = new boolean[this.listSize];
	}

	/**
	 * Each sprite's successor is read before reset runs, so the walk does not depend on what reset
	 * does to the links. Afterwards the head and both flags for the index are cleared.
	 */
	protected void clearIndex(final int listIndex) {
		Sprite next = null;
		for (Sprite cur = getHead(listIndex); cur != null; cur = next) {
			next = (cur.links == null ? cur.nextLink : cur.links[(cur.linkSlots[listIndex] << 1) + 1]);
			cur.reset();
		}
		this.heads[listIndex] = null;
		this.activeFlags[listIndex] = false;
		this.dirtyFlags[listIndex] = false;
	}

	public void nullHead(final int listIndex) {
		this.heads[listIndex] = null;
	}

	/**
	 * Indexes are refreshed back to front, so dirtyIndexes of {2, 0} refreshes list 0 before list
	 * 2. An index listed twice is refreshed twice.
	 */
	protected void refreshDirty() {
		if (this.dirtyIndexes != null) {
			for (int i = this.dirtyIndexes.length - 1; i >= 0; --i) {
				refreshList(this.dirtyIndexes[i]);
			}
		}
		else {
			for (int j = 0; j < this.listSize; ++j) {
				if (this.dirtyFlags[j]) {
					refreshList(j);
				}
			}
		}
	}

	/**
	 * The successor is cached before onRefresh, so a sprite that unlinks itself during the call
	 * does not end the walk early.
	 */
	void refreshList(final int listIndex) {
		Sprite sprite = getHead(listIndex);
		Sprite next = null;
		while (sprite != null) {
			next = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1]);
			sprite.onRefresh();
			sprite = next;
		}
	}

	/**
	 * Same selection rule as refreshDirty, using activeIndexes or activeFlags, and it calls onTick on
	 * each sprite.
	 */
	protected void tickActive() {
		if (this.activeIndexes != null) {
			for (int i = this.activeIndexes.length - 1; i >= 0; --i) {
				tickList(this.activeIndexes[i]);
			}
		}
		else {
			// With activeIndexes null and activeFlags of {true, false, true}, lists 0 and 2 are
			// ticked in that order.
			for (int j = 0; j < this.listSize; ++j) {
				if (this.activeFlags[j]) {
					tickList(j);
				}
			}
		}
	}

	/**
	 * The next link is cached before onTick for the same reason as in refreshList.
	 */
	protected void tickList(final int listIndex) {
		Sprite sprite = getHead(listIndex);
		Sprite next = null;
		while (sprite != null) {
			next = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1]);
			sprite.onTick();
			sprite = next;
		}
	}

	/**
	 * Clears every list index, resetting each sprite and clearing all heads and flags.
	 */
	public void clearAll() {
		for (int i = 0; i < this.heads.length; ++i) {
			clearIndex(i);
		}
	}

	/**
	 * Prepends: the old head's previous link is set to the sprite, and the sprite becomes the
	 * head. The sprite's own previous link was already cleared by removeSprite.
	 */
	public void pushSprite(Sprite sprite, int listIndex) {
		if (listIndex < 0 || sprite == null) {
			return;
		}
		removeSprite(sprite, listIndex);
		if (this.heads[listIndex] == null) {
			this.heads[listIndex] = sprite;
			return;
		}
		this.heads[listIndex].setPrevLink(sprite, listIndex);
		sprite.setNextLink(this.heads[listIndex], listIndex);
		this.heads[listIndex] = sprite;
	}

	/**
	 * Searches lists from index 0 upward and returns the first sprite whose kind matches and whose
	 * flags equal 999.
	 */
	public Sprite findScript(int kind, int unused) {
		Sprite result = null;
		for (int index = 0; index < this.listSize; ++index) {
			if ((result = findByKindAndFlag(kind, index, 999)) != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Lists are tried from index 0 upward, so a match in a lower list wins over one in a higher
	 * list.
	 */
	public Sprite findAnyOfKind(int kind) {
		Sprite result = null;
		for (int index = 0; index < this.listSize; ++index) {
			if ((result = findByKind(kind, index)) != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Has no effect on ticking while activeIndexes is non-null.
	 */
	public void setActive(int listIndex, boolean flag) {
		this.activeFlags[listIndex] = flag;
	}

	public void setDirty(int listIndex, boolean flag) {
		this.dirtyFlags[listIndex] = flag;
	}

	/**
	 * Every sprite in the list gets setVisibleFlag(false), and the successor is cached before each
	 * call.
	 */
	public void hideList(int listIndex, boolean flag) {
		Sprite sprite = getHead(listIndex);
		Sprite next = null;
		while (sprite != null) {
			next = (sprite.links == null ? sprite.nextLink : sprite.links[(sprite.linkSlots[listIndex] << 1) + 1]);
			sprite.setVisibleFlag(false);
			sprite = next;
		}
	}

	/**
	 * delta is overwritten on each call rather than accumulated.
	 */
	public void updateDelta() {
		delta = Codec.math.mul(Codec.frameDelta, timeScale);
	}
}
