/*
 * Checks TileMap's numbered sprite lists: insertion at the tail, removal with relinking, and
 * searches by kind and flag. Three UI blocks serve as sprites: a is of kind 1, while b and c are
 * both of kind 2, so the searches must tell b and c apart by list order or by flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    private TileMap world;
    private Block a, b, c;

    @Before
    public void build() {
        new Codec();
        world = new TileMap();
        a = block(1);
        b = block(2);
        c = block(2);
    }

    /** A UI block of the given kind (record field 10), visible and enabled. */
    private Block block(int kind) {
        Block block = new Block(world);
        block.loadData(new short[] {300, 0, 0, 0, 9, 10, 10, -1, -1, 3, (short) kind, 0, 0, -1});
        return block;
    }

    /** The list read forward from its head, one letter a sprite. */
    private String order(int list) {
        StringBuffer out = new StringBuffer();
        // Each sprite holds its links per list number, so this walk follows only the chain of the
        // given list.
        for (Sprite s = world.getHead(list); s != null; s = s.getNextLink(list)) {
            out.append(s == a ? 'a' : s == b ? 'b' : 'c');
        }
        return out.toString();
    }

    @Test
    public void insertAppendsAtTheTailAndMovesASpriteAlreadyThereToTheTail() {
        world.insertSprite(a, 7);
        world.insertSprite(b, 7);
        world.insertSprite(c, 7);
        assertEquals("abc", order(7));
        assertSame(b, c.getPrevLink(7));
        world.insertSprite(a, 7);
        // Reinserting a moves it rather than duplicating it, which leaves b as the new head with
        // no previous link.
        assertEquals("bca", order(7));
        assertSame(c, a.getPrevLink(7));
        assertNull(b.getPrevLink(7));
        assertEquals("", order(8));
    }

    @Test
    public void removeLinksTheNeighboursAndPromotesTheNextHead() {
        world.insertSprite(a, 7);
        world.insertSprite(b, 7);
        world.insertSprite(c, 7);
        world.removeSprite(b, 7);
        assertEquals("ac", order(7));
        assertSame(a, c.getPrevLink(7));
        world.removeSprite(a, 7);
        assertEquals("c", order(7));
        assertNull(c.getPrevLink(7));
        // Removing a sprite that is no longer in the list leaves the list unchanged.
        world.removeSprite(a, 7);
        assertEquals("c", order(7));
    }

    @Test
    public void findSearchesOneListFromTheHeadByKindAndFlag() {
        world.insertSprite(a, 7);
        world.insertSprite(b, 7);
        world.insertSprite(c, 7);
        c.flags = 999;
        // The search returns the first match from the head, so b wins over c of the same kind.
        assertSame(b, world.findByKind(2, 7));
        assertSame(c, world.findByKindAndFlag(2, 7, 999));
        assertNull(world.findByKind(2, 8));
        assertNull(world.findByKind(-1, 7));
        assertSame(c, world.findScript(2, 0));
    }
}
