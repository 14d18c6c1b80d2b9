import java.io.*;
import java.util.Vector;

/**
 * Writes the game's data packs into the resource folder from the plain-text sources beside this
 * file: java src/data/PackGen.java src/data src/main/resources
 * Pack layout (read by ZombieCanvas.openStream/readEntry): u16 entry count, u16 table count 1,
 * u16 first id 0, u32 absolute offsets [count + 1], then the entries, each one prefix byte 0 and
 * its payload. All numbers are little-endian.
 */
public class PackGen {
    static File out;

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // "/math": entry 0 the quarter cosine table, 256 angle units a turn, scale 1024.
        ByteArrayOutputStream cos = new ByteArrayOutputStream();
        cos.write(0x22);
        // 65 values follow: angles 0 to 64 inclusive, a quarter of the 256-unit turn.
        cos.write(65);
        for (int i = 0; i <= 64; i++) {
            // Each value is a u32. i = 0 gives 1024, i = 32 gives round(0.7071 * 1024) = 724, and
            // i = 64 gives 0.
            u32(cos, (int) Math.round(Math.cos(Math.PI * i / 128) * 1024));
        }
        pack("math", new byte[][] {cos.toByteArray(), {0x02, 0}});
        text(lines(new File(in, "text_EN.txt")));
        ui(lines(new File(in, "ui.txt")));
        data(lines(new File(in, "data.txt")));
        sprites(lines(new File(in, "spr.txt")));
    }

    /**
     * Sprite sets, pack "spr": "sprite S I" starts the set of sheet S, sprite I (entry S * 64 + I),
     * "frame W H [AX AY]" adds a blank frame W x H units around its centre (or AX, AY), "anim A[-B]
     * F:MS .." makes animation A (each of A..B) frame F for MS milliseconds, and so on. A set has
     * one palette of two colours (see SpriteSet); an entry without a set is empty.
     */
    static void sprites(String[][] lines) throws IOException {
        byte[][] entries = new byte[256][];
        Vector frames = null;
        Vector anims = null;
        int key = -1;
        // The loop runs one pass past the end with a sentinel "sprite 0 0" line, which writes the
        // last set. The sentinel's own set is never written.
        for (int l = 0; l <= lines.length; l++) {
            String[] t = l < lines.length ? lines[l] : new String[] {"sprite", "0", "0"};
            if (t[0].equals("sprite")) {
                // No set is open before the first sprite line.
                if (key >= 0) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    // One palette (u16 1) of two colours (u16 2), followed by the two u32 values
                    // as given.
                    u16(o, 1);
                    u16(o, 2);
                    u32(o, 0x00000000);
                    u32(o, 0x40FFFFFF);
                    u16(o, frames.size());
                    for (int f = 0; f < frames.size(); f++) {
                        String[] w = (String[]) frames.elementAt(f);
                        u16(o, num(w[1]));
                        u16(o, num(w[2]));
                        // Without AX and AY the anchor is the centre, found by integer division:
                        // frame 31 20 gives 15, 10.
                        u16(o, w.length > 3 ? num(w[3]) : num(w[1]) / 2);
                        u16(o, w.length > 4 ? num(w[4]) : num(w[2]) / 2);
                        o.write(0);
                    }
                    u16(o, anims.size());
                    for (int a = 0; a < anims.size(); a++) {
                        String[] w = (String[]) anims.elementAt(a);
                        // Animations without a line, below the highest index, are null and are
                        // written with 0 frames. w.length - 2 drops "anim" and the range token.
                        u16(o, w == null ? 0 : w.length - 2);
                        for (int i = 2; w != null && i < w.length; i++) {
                            // Each F:MS token is split at its colon, so a token without one
                            // throws.
                            u16(o, num(w[i].substring(0, w[i].indexOf(':'))));
                            u16(o, num(w[i].substring(w[i].indexOf(':') + 1)));
                        }
                    }
                    entries[key] = o.toByteArray();
                }
                // entries has 256 slots, so S must be 0..3 and I 0..63. For example, sprite 2 5 is
                // entry 133.
                key = num(t[1]) * 64 + num(t[2]);
                frames = new Vector();
                anims = new Vector();
            } else if (t[0].equals("frame")) {
                // frame and anim lines must follow a sprite line, or frames and anims are still
                // null.
                frames.addElement(t);
            } else if (t[0].equals("anim")) {
                int dash = t[1].indexOf('-');
                int to = num(t[1].substring(dash + 1));
                // "anim 4" sets only index 4, while "anim 2-4" sets 2, 3 and 4. A later line for
                // the same index replaces the earlier one.
                for (int a = dash < 0 ? to : num(t[1].substring(0, dash)); a <= to; a++) {
                    if (anims.size() <= a) {
                        anims.setSize(a + 1);
                    }
                    anims.setElementAt(t, a);
                }
            }
        }
        for (int e = 0; e < entries.length; e++) {
            if (entries[e] == null) {
                // A key with no set gets a zero-length entry, so every id 0..255 exists in the
                // pack.
                entries[e] = new byte[0];
            }
        }
        pack("spr", entries);
    }

    /** Text groups: "[g N]" opens group g of N strings, "i text" sets string i. */
    static void text(String[][] lines) throws IOException {
        Vector groups = new Vector();
        String[] group = null;
        for (int l = 0; l < lines.length; l++) {
            String[] t = lines[l];
            if (t[0].startsWith("[")) {
                // The header splits at spaces into "[g" and "N]", and the closing bracket is cut:
                // "[g 5]" gives 5 strings.
                group = new String[Integer.parseInt(t[1].substring(0, t[1].length() - 1))];
                for (int i = 0; i < group.length; i++) {
                    // Strings the file never sets read "Text".
                    group[i] = "Text";
                }
                groups.addElement(group);
            } else {
                // An index line before any header, or with an index of N or more, throws. A
                // literal backslash-n becomes a newline.
                group[Integer.parseInt(t[0])] = t[1].replace("\\n", "\n");
            }
        }
        byte[][] entries = new byte[groups.size()][];
        for (int g = 0; g < entries.length; g++) {
            String[] s = (String[]) groups.elementAt(g);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The entry is a u32 count, the u32 end offset of each string within the body, then
            // the UTF-8 body. "Hi" and "Yo!" give 2, 2, 5 and five body bytes; offsets count
            // bytes, not characters.
            u32(head, s.length);
            for (int i = 0; i < s.length; i++) {
                body.write(s[i].getBytes("UTF-8"));
                u32(head, body.size());
            }
            head.write(body.toByteArray());
            entries[g] = head.toByteArray();
        }
        pack("text_EN", entries);
    }

    /** Screens 0..2: pack "uiS", entry k = record block of slot k, entry 41 + k = its cines. */
    static void ui(String[][] lines) throws IOException {
        // Each screen has 82 entries: record blocks 0..40 and script blocks 41..81, so a slot must
        // be 0..40.
        byte[][][] screens = new byte[3][82][];
        ByteArrayOutputStream recs = null;
        Vector cines = null;
        boolean[] in = null;
        int slot = -1;
        for (int l = 0; l <= lines.length; l++) {
            // The sentinel "slot -1" flushes the last slot and opens no new one.
            String[] t = l < lines.length ? lines[l] : new String[] {"slot", "-1"};
            if (t[0].equals("slot")) {
                if (slot >= 0) {
                    byte[] script = script(cines);
                    for (int s = 0; s < 3; s++) {
                        if (in[s]) {
                            screens[s][slot] = recs.toByteArray();
                            screens[s][41 + slot] = script;
                        }
                    }
                }
                slot = Integer.parseInt(t[1]);
                recs = new ByteArrayOutputStream();
                cines = new Vector();
                in = new boolean[] {t.length < 3, t.length < 3, t.length < 3};
                for (int i = 3; i < t.length; i++) {
                    in[Integer.parseInt(t[i])] = true;
                }
            } else if (t[0].equals("rec")) {
                record(recs, t);
            } else if (t[0].equals("w") || t[0].equals("row")) {
                widgets(recs, t);
            } else if (t[0].equals("cine")) {
                cine(cines, t);
            } else if (t[0].equals("at")) {
                at(cines, t);
            }
        }
        for (int s = 0; s < 3; s++) {
            for (int k = 0; k < 82; k++) {
                if (screens[s][k] == null) {
                    // A missing script block is {0}, a count of zero players, which is what script
                    // writes for no cines.
                    screens[s][k] = k < 41 ? new byte[0] : new byte[] {0};
                }
            }
            pack("ui" + s, screens[s]);
        }
    }

    /** "cine ID": a player with one entry of type 0 (ScriptPlayer.loadSprites), its steps to follow. */
    static void cine(Vector cines, String[] t) {
        // cines alternates each id with its entry stream, so its size is twice the player count.
        cines.addElement(Integer.valueOf(num(t[1])));
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // The entry is type 0, a 0 byte, then the u16 step count that at raises.
        entry.write(0);
        entry.write(0);
        u16(entry, 0);
        cines.addElement(entry);
    }

    /** "at T OP args ; ..": one more step of the last cine. */
    static void at(Vector cines, String[] t) {
        // An at line before any cine throws on the empty Vector.
        ByteArrayOutputStream entry = (ByteArrayOutputStream) cines.lastElement();
        byte[] b = entry.toByteArray();
        // b[2] is the low byte of the step count and is raised without carry into b[3], so a cine
        // holds at most 255 steps. The bytes are written back so that later steps still append.
        b[2]++;
        entry.reset();
        entry.write(b, 0, b.length);
        step(entry, t);
    }

    /** A script block: the player count, each player's id and entry count, then their entries. */
    static byte[] script(Vector cines) {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // The player count is one byte.
        script.write(cines.size() / 2);
        for (int c = 0; c < cines.size(); c += 2) {
            u16(script, ((Integer) cines.elementAt(c)).intValue());
            // Each player has the one entry that cine wrote.
            script.write(1);
        }
        for (int c = 1; c < cines.size(); c += 2) {
            byte[] entry = ((ByteArrayOutputStream) cines.elementAt(c)).toByteArray();
            script.write(entry, 0, entry.length);
        }
        return script.toByteArray();
    }

    /** One script step: u16 time, u8 op count, ops with their operand bytes ("hN" = LE short). */
    static void step(ByteArrayOutputStream o, String[] t) {
        // ";" tokens split the ops, and each op is its opcode byte followed by its operands. Plain
        // numbers take one byte (the low 8 bits); "hN" takes two.
        u16(o, Integer.parseInt(t[1]));
        Vector ops = new Vector();
        ops.addElement(new ByteArrayOutputStream());
        for (int i = 2; i < t.length; i++) {
            ByteArrayOutputStream op = (ByteArrayOutputStream) ops.lastElement();
            if (t[i].equals(";")) {
                ops.addElement(new ByteArrayOutputStream());
            } else if (t[i].startsWith("h")) {
                u16(op, Integer.parseInt(t[i].substring(1)));
            } else {
                op.write(Integer.parseInt(t[i]));
            }
        }
        o.write(ops.size());
        for (int i = 0; i < ops.size(); i++) {
            byte[] op = ((ByteArrayOutputStream) ops.elementAt(i)).toByteArray();
            // An op's operand bytes must match operandSize: "at 100 22 5 ; 32 h7" passes (1 and 2
            // bytes), but "22 h7" throws. An empty op, as after a trailing ";", throws on op[0].
            if (op.length - 1 != operandSize(op[0] & 0xFF)) {
                throw new IllegalArgumentException("operands of op " + (op[0] & 0xFF) + " at " + t[1]);
            }
            o.write(op, 0, op.length);
        }
    }

    /** Operand bytes of each script op, as ScriptPlayer.operandSize reads them. */
    static int operandSize(int op) {
        // List i holds the ops with i + 1 operand bytes. The spaces around each number stop 2 from
        // matching 22. No op has 7 operand bytes.
        String[] sizes = {" 22 42 53 55 59 81 86 91 93 96 97 98 99 107 109 112 113 117 118 201 202 203 204 205 206 217 228 231 232 234 236 238 247 248 ",
                " 32 37 82 88 90 103 105 116 215 230 239 ", " 56 57 71 72 200 207 208 209 ",
                " 11 12 21 23 24 31 34 38 41 43 44 54 66 69 77 100 102 108 ", " 13 92 101 ", " 35 39 67 ", "", " 36 60 70 "};
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i].indexOf(" " + op + " ") >= 0) {
                return i + 1;
            }
        }
        // Ops in no list take no operands.
        return 0;
    }

    /** "w ID X Y W H TEXT FLAGS k=v.." or "row A-B X Y W H DX DY FLAGS k=v..": Block records. */
    static void widgets(ByteArrayOutputStream o, String[] t) {
        boolean row = t[0].equals("row");
        int first = Integer.parseInt(row ? t[1].substring(0, t[1].indexOf('-')) : t[1]);
        int last = row ? Integer.parseInt(t[1].substring(t[1].indexOf('-') + 1)) : first;
        int text = -1;
        if (!row && !t[6].equals("-")) {
            int dot = t[6].indexOf('.');
            // TEXT "G.I" becomes (G + 1) * 1000 + I, Block's text id, so "2.15" gives 3015. "-"
            // keeps -1.
            text = (Integer.parseInt(t[6].substring(0, dot)) + 1) * 1000 + Integer.parseInt(t[6].substring(dot + 1));
        }
        // The record is 16 shorts with type 300 by default. [4] = 11 is the payload after the five
        // header shorts.
        int[] r = {300, 0, num(t[2]), num(t[3]), 11, num(t[4]), num(t[5]), -1, text, num(t[row ? 8 : 7]), 0, -1, 0, -1, -1, -1};
        for (int i = row ? 9 : 8; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            // k=v sets any field by name, and an unknown name throws. An id set this way is
            // overwritten below.
            r[field(t[i].substring(0, eq))] = num(t[i].substring(eq + 1));
        }
        // A row writes one record per id, each DX, DY past the previous one: row 10-12 with DY 25
        // puts y at Y, Y + 25 and Y + 50.
        for (int id = first; id <= last; id++) {
            r[1] = id;
            for (int i = 0; i < r.length; i++) {
                u16(o, r[i]);
            }
            if (row) {
                r[2] += num(t[6]);
                r[3] += num(t[7]);
            }
        }
    }

    /** Position of a named field in the Block record. */
    static int field(String key) {
        String[] k = {"type", "id", "x", "y", "n", "w", "h", "frame", "text", "flags", "kind", "res", "tag", "cine", "group", "val"};
        for (int i = 0; i < k.length; i++) {
            if (k[i].equals(key)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + key);
    }

    /** "rec TYPE ID X Y v.." : one record of n + 5 shorts. */
    static void record(ByteArrayOutputStream o, String[] t) {
        // "rec 7 1 10 20 4 5" writes 7, 1, 10, 20, 2, 4, 5.
        u16(o, num(t[1]));
        u16(o, num(t[2]));
        u16(o, num(t[3]));
        u16(o, num(t[4]));
        u16(o, t.length - 5);
        for (int i = 5; i < t.length; i++) {
            u16(o, num(t[i]));
        }
    }

    /**
     * "table" records go to pack "data" entry 0. Each "level A-B" block (map, records, and level
     * cines written as in ui.txt) gives levels A..B of pack "lvl": entry 3L the map, 3L + 1 the
     * records, 3L + 2 the cines (TileMap.loadEntities).
     */
    static void data(String[][] lines) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        byte[][] levels = new byte[0][];
        ByteArrayOutputStream map = null;
        ByteArrayOutputStream level = null;
        Vector cines = null;
        int from = 0;
        int to = -1;
        for (int l = 0; l <= lines.length; l++) {
            // The sentinel "0--1" parses to from 0 and to -1 (the part after the first dash). It
            // flushes the last block and opens none.
            String[] t = l < lines.length ? lines[l] : new String[] {"level", "0--1"};
            if (t[0].equals("level")) {
                // Each level A..B gets a copy of the block just ended. Before the first level
                // line, to is -1 and nothing is written.
                for (int i = from; i <= to; i++) {
                    // The array grows to hold the three entries of level i; skipped levels stay
                    // null here.
                    if (3 * i + 3 > levels.length) {
                        byte[][] grown = new byte[3 * i + 3][];
                        System.arraycopy(levels, 0, grown, 0, levels.length);
                        levels = grown;
                    }
                    levels[3 * i] = map.toByteArray();
                    levels[3 * i + 1] = level.toByteArray();
                    levels[3 * i + 2] = script(cines);
                }
                from = Integer.parseInt(t[1].substring(0, t[1].indexOf('-')));
                to = Integer.parseInt(t[1].substring(t[1].indexOf('-') + 1));
                map = new ByteArrayOutputStream();
                level = new ByteArrayOutputStream();
                cines = new Vector();
            } else if (t[0].equals("map")) {
                int cols = num(t[1]);
                int rows = num(t[2]);
                u16(map, cols);
                u16(map, rows);
                map.write(num(t[3]));
                map.write(num(t[4]));
                // The map entry is u16 cols, u16 rows, two bytes, then cols * rows zero cells, so
                // 20 x 15 gives 306 bytes.
                map.write(new byte[cols * rows], 0, cols * rows);
            } else if (t[0].equals("rec")) {
                // Records before the first level line go to the global table.
                record(to < 0 ? table : level, t);
            } else if (t[0].equals("cine")) {
                cine(cines, t);
            } else if (t[0].equals("at")) {
                at(cines, t);
            }
        }
        pack("data", new byte[][] {table.toByteArray()});
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == null) {
                // A level with no block gets an empty map, empty records and a script of zero
                // players.
                levels[i] = i % 3 == 2 ? new byte[] {0} : new byte[0];
            }
        }
        pack("lvl", levels);
    }

    static void pack(String name, byte[][] entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, entries.length);
        u16(o, 1);
        u16(o, 0);
        // The header is 6 bytes plus count + 1 offsets, and each entry also takes its prefix byte.
        // Entries of 3 and 0 bytes give offsets 18, 22, 23, the last one being the file length.
        int pos = 6 + 4 * (entries.length + 1);
        for (int i = 0; i <= entries.length; i++) {
            u32(o, pos);
            pos += i < entries.length ? entries[i].length + 1 : 0;
        }
        for (int i = 0; i < entries.length; i++) {
            o.write(0);
            o.write(entries[i]);
        }
        FileOutputStream f = new FileOutputStream(new File(out, name));
        o.writeTo(f);
        f.close();
    }

    /** Lines without comments and blank lines, split at spaces (a text line only once). */
    static String[][] lines(File file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Vector v = new Vector();
        for (String s = r.readLine(); s != null; s = r.readLine()) {
            s = s.trim();
            // The for check comes before the text-file rule, so a text line starting "for "
            // expands and its copies split at every space.
            if (s.startsWith("for ")) {
                // "for A-B line": the line once for each i from A to B, with $ replaced by i.
                String[] t = s.split(" +", 3);
                int to = num(t[1].substring(t[1].indexOf('-') + 1));
                for (int i = num(t[1].substring(0, t[1].indexOf('-'))); i <= to; i++) {
                    v.addElement(t[2].replace("$", String.valueOf(i)).split(" +"));
                }
            } else if (s.length() > 0 && !s.startsWith("#")) {
                // In text files a string line splits only once, keeping its spaces, while headers
                // split fully. Only whole lines starting with "#" are comments.
                v.addElement(file.getName().startsWith("text") && !s.startsWith("[") ? s.split(" ", 2) : s.split(" +"));
            }
        }
        r.close();
        String[][] a = new String[v.size()][];
        v.copyInto(a);
        return a;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // write keeps the low 8 bits, so -1 gives FF FF, which reads back as the short -1.
        o.write(v);
        o.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream o, int v) {
        // 0x12345678 gives 78 56 34 12.
        u16(o, v);
        u16(o, v >> 16);
    }
}
