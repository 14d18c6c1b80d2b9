/*
 * Runs a rotated full-screen game on a MIDP canvas and holds the static helpers the rest of the
 * game calls. The constructor fills two key tables, gets and initialises the engine, and loads the
 * 3-byte settings record. startThread then starts a thread whose run loop repaints at a fixed
 * frame delay; each paint snapshots key state, measures elapsed time and drives the engine through
 * updateState. triggerSound filters sound requests by switches, shown layers, repeats and priority
 * before passing them to SoundManager. Saves are a 143-byte record at fixed offsets, resource
 * packs are read through one shared stream tracked by readCount, and the drawing helpers map game
 * coordinates onto the device by a quarter turn.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so instance and canvasInstance point at the most recently constructed
 * canvas, and every static helper works on that one shared state.
 */
public final class ZombieCanvas extends Canvas implements Runnable, GameListener {
    /**
     * Obtained in the constructor and advanced once per frame by updateState; pause and resume
     * both notify it through onPause.
     */
    private Codec engine;
    static ZombieCanvas instance;
    /**
     * When set, the next sound that passes every check in triggerSound first blocks the calling
     * thread for one second, and then the flag is cleared.
     */
    public static boolean pauseSleep;
    /**
     * Takes the value of resumed at the start of each updateState.
     */
    private static boolean resumeRequested;
    public static int soundLevel;
    public static boolean soundOn;
    public static boolean musicOn;
    /**
     * Id most recently handed to SoundManager.play, -1 until the first one. triggerSound compares
     * new requests with it to drop repeats and sounds of lower precedence.
     */
    public static int lastSound;
    /**
     * Volumes run 0..100, default 100 from the static block, and are persisted as bytes 1 and 2 of
     * the settings record.
     */
    public static int musicVolume;
    public static int soundVolume;
    /**
     * Music slot 0..4 last requested. It starts at -2, which matches no slot, so the first music
     * request is not taken as already playing.
     */
    public static int musicTrack;
    /**
     * triggerSound returns at once while this is false.
     */
    public static boolean soundReady;
    /**
     * Indexed by sound id, 48 entries. A smaller number takes precedence: a request whose number
     * is larger than that of the sound still playing is dropped.
     */
    private static int[] soundPriorities;
    /**
     * Time of the last accepted sound, used to enforce the minimum gap between sound effects.
     */
    private static long lastSoundTime;
    /**
     * pointerHeld is true only between a drag and the next press or release; tapped is true only
     * from a release until the next press or drag.
     */
    private static boolean pointerHeld;
    private static boolean tapped;
    /**
     * The 143-byte save record, laid out as described at resetData. It is loaded, reset and
     * written in place, so every writer must keep the same offsets.
     */
    private static byte[] saveData;
    /**
     * Three bytes: a zero, then musicVolume, then soundVolume.
     */
    private static byte[] settingsData;
    /**
     * Set to the paint Graphics for the frame; drawText and the rotated image path draw through it
     * rather than through a passed Graphics.
     */
    public static Graphics canvasGraphics = null;
    private static Graphics clipGraphics = null;
    private static Graphics currentGraphics = null;
    /**
     * Set by pause and cleared by resume; while true the run loop only sleeps 1 ms per pass and
     * paint returns at once.
     */
    static boolean paused;
    /**
     * -1 before startThread and after a fatal error. The run loop continues only while it is 0 or
     * more, so setting it negative ends the loop and then the MIDlet.
     */
    static int runState;
    /**
     * Timestamp of the current frame; resume also resets it so the first frame after a pause does
     * not count the paused time.
     */
    private static long frameTime;
    /**
     * Time of the previous paint; a gap of more than 2000 ms makes paint run pause and resume.
     */
    private static long lastPaintTime;
    /**
     * Set by resume and cleared after each repainted frame in run, so updateState sees it true on
     * the first frame after a resume only.
     */
    private static boolean resumed;
    /**
     * Logical game size. Pointer handlers rotate touches with screenHeight, and startThread resets
     * both to 400 by 240.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    /**
     * Doubles as a re-entrancy guard: true from construction until run starts and again while a
     * paint is in progress, and paint returns at once whenever it is true.
     */
    private static boolean firstRun;
    static MIDlet midlet;
    /**
     * Target frame length in ms for the run loop; the sleep is this minus the time the paint took,
     * with a floor of 1 ms.
     */
    private static int frameDelay = 76;
    /**
     * End of the previous frame's sleep, used by run to size the next sleep.
     */
    private long lastTick;
    private static int lastState = -1;
    private static Image splashImage = null;
    private static Graphics splashGraphics = null;
    private static boolean running = true;
    /**
     * Milliseconds since the previous frame, clamped to 0..1000 in paint and passed to the engine.
     */
    static int elapsedMs;
    private static long lastTimeMillis;
    /**
     * Running total of elapsedMs over all frames.
     */
    private static int totalMs;
    static int frameCounter;
    static ZombieCanvas canvasInstance;
    /**
     * keyStates is the per-frame snapshot read by newKeyIndex and negativeKeyIndex; keyHeldFrames
     * is the live counter. Both have keySlots entries and stay null until startThread allocates
     * them.
     */
    private static byte[] keyStates;
    private static byte[] keyHeldFrames;
    /**
     * keyCodeToIndex compares this with the numeric key constants to choose between its two index
     * sets.
     */
    private static int lastKey = -9999;
    /**
     * While positive, paint clears all key state every frame and counts this down by elapsedMs.
     */
    private static int keyLockMs;
    /**
     * Device key code to game key code tables, filled in the constructor.
     */
    private static Hashtable keyMap;
    private static Hashtable keyMapAlt;
    private static int keySlots = 25;
    private static int maxDelay = 500;
    private static int channelLimit = 5;
    private static int colorMask = 65280;
    private static int tintMode = 0;
    private static boolean sleepFlag = false;
    private static boolean drawFlag = true;
    private static int pendingSound = -1;
    private static int unitScale = 1024;
    private static Random random;
    /**
     * Quarter-turn table loaded by loadTrigTables. cos and angleFor need it loaded first, with at
     * least 65 entries for indices 0..64.
     */
    private static int[] cosValues;
    /**
     * Built on the first angleFor call: 1025 angles in 0..64 indexed by tangent × 1024.
     */
    private static int[] angleTable;
    /**
     * Angles use 256 units per full turn: full 256, quarter 64, half 128, three quarters 192, all
     * set in the static block.
     */
    static final int trigFull;
    static final int trigQuarter;
    private static int trigHalf;
    private static int trigThreeQuarter;
    private static int trigMask;
    private static int trigK;
    /**
     * Two points written by clipLine: [0] is the start and [1] the end, each stored as {x, y}.
     */
    static int[][] clipPoints;
    /**
     * Name of the pack whose header was read; openStream skips reopening when asked for the same
     * name.
     */
    private static String currentName;
    private static InputStream resourceStream;
    /**
     * 1 reads packs through getResourceAsStream and 3 reads streamData from streamOffset; any
     * other value makes openResource return null.
     */
    private static int streamMode;
    private static byte[] streamData;
    private static int streamOffset;
    /**
     * Bytes consumed from the current stream since it was opened. seekEntry compares it with an
     * entry's offset to choose between skipping forward and reopening.
     */
    private static int readCount;
    /**
     * Total entries over all table files of the open pack, from its header.
     */
    private static short entryCount;
    /**
     * Start offset of each entry of the current table plus one closing end offset, counted from
     * the start of that table's file.
     */
    private static int[] entryOffsets;
    private static short tableCount;
    /**
     * First entry id held by each table file; table 0 is the named file and table n is the file
     * "name.n".
     */
    private static short[] tableFirstIds;
    private static int tableIndex;
    /**
     * First byte of the last entry seeked. seekEntry reads it off, so readEntry data and
     * readObject headers begin after it.
     */
    static int entryFirstByte;
    private static boolean readFlag;
    /**
     * Scratch buffer that skipBytes reads into when skipping by reading.
     */
    private static byte[] skipBuffer;
    private static byte[][] rawStrings;
    /**
     * Bytes consumed by readValue and readBlock since readObject reset it; readObject adds it to
     * readCount afterwards.
     */
    private static int bytesRead;
    /**
     * String state: offsets and raw bytes between readStrings and buildStrings, then decoded
     * Strings in stringTable.
     */
    static int stringCount;
    private static String encoding;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringTable;
    /**
     * Open only inside readSaveRecord and writeSaveRecord, which close it again before they
     * return.
     */
    private static RecordStore recordStore;
    /**
     * One-colour fill cache used by selectFillColor and fillColorRect; the arrays have length 1,
     * so fillSlot ends at 0.
     */
    private static int fillSlot;
    private static int[] fillColors;
    private static int[][] fillBuffers;
    private static boolean fillFlag;
    static final boolean fastPath;
    private static boolean pendingFlag;
    /**
     * Bit mask read by drawScaled to choose rotation and processing.
     */
    static int drawFlags;
    static int[][] palettes;
    static boolean flipX;
    /**
     * Outputs of drawScaled and drawScaledNearest: the working width and height after any axis
     * swap, and the final scaled size.
     */
    static int scaleXNum;
    static int scaleYNum;
    static int outWidth;
    static int outHeight;
    private static Image spriteSheet;
    private static Graphics spriteGraphics;
    static Image logo;
    private static int lastSoundId;
    private static int lastSoundLevel;
    
    /**
     * Needs the MIDlet and its Display; both are cast at once, so other types throw here.
     */
    public ZombieCanvas(final Object midletObject, final Object displayObject) {
        super();
        // Both static references point at this canvas; the static key, sound and drawing helpers
        // reach it through them.
        ZombieCanvas.canvasInstance = this;
        // -1 lets startThread start the loop thread once.
        ZombieCanvas.runState = -1;
        // Keeps paint from running the game until run begins.
        ZombieCanvas.firstRun = true;
        ZombieCanvas.midlet = (MIDlet)midletObject;
        ZombieCanvas.display = (Display)displayObject;
        // Needs display, set on the line above, so the canvas can be made current.
        this.applyFullScreen();
        ZombieCanvas.keyMapAlt = new Hashtable();
        ZombieCanvas.keyMap = new Hashtable();
        // Digit keys arrive as character codes 48..57, '#' as 35 and '*' as 42. '2', '8', '4', '6'
        // and '5' give game keys 1, 2, 3, 4 and 5, the same values keyMapAlt gives codes -1 to -5,
        // so both key sets act alike.
        ZombieCanvas.keyMap.put(new Integer(48), new Integer(6));
        ZombieCanvas.keyMap.put(new Integer(49), new Integer(7));
        ZombieCanvas.keyMap.put(new Integer(50), new Integer(1));
        ZombieCanvas.keyMap.put(new Integer(51), new Integer(9));
        ZombieCanvas.keyMap.put(new Integer(52), new Integer(3));
        ZombieCanvas.keyMap.put(new Integer(53), new Integer(5));
        ZombieCanvas.keyMap.put(new Integer(54), new Integer(4));
        ZombieCanvas.keyMap.put(new Integer(55), new Integer(13));
        ZombieCanvas.keyMap.put(new Integer(56), new Integer(2));
        ZombieCanvas.keyMap.put(new Integer(57), new Integer(15));
        ZombieCanvas.keyMap.put(new Integer(35), new Integer(17));
        ZombieCanvas.keyMap.put(new Integer(42), new Integer(16));
        ZombieCanvas.keyMap.put(new Integer(-6), new Integer(18));
        ZombieCanvas.keyMap.put(new Integer(-7), new Integer(19));
        ZombieCanvas.keyMap.put(new Integer(-8), new Integer(24));
        ZombieCanvas.keyMapAlt.put(new Integer(-5), new Integer(5));
        ZombieCanvas.keyMapAlt.put(new Integer(-1), new Integer(1));
        ZombieCanvas.keyMapAlt.put(new Integer(-2), new Integer(2));
        ZombieCanvas.keyMapAlt.put(new Integer(-3), new Integer(3));
        ZombieCanvas.keyMapAlt.put(new Integer(-4), new Integer(4));
        // Both time bases start now so the first frame's elapsedMs is near zero.
        ZombieCanvas.lastTimeMillis = System.currentTimeMillis();
        this.lastTick = ZombieCanvas.lastTimeMillis;
        ZombieCanvas.instance = this;
        // The engine is created and initialised before the settings are read, so engine.init
        // cannot depend on stored volumes.
        this.engine = GloftZOMM.getEngine();
        this.engine.init();
        // Any failure while reading or writing the settings leaves the in-memory defaults
        // untouched.
        try {
            // Settings record is 3 bytes: [0] always 0, [1] musicVolume, [2] soundVolume. When none
            // exists, zeros are written and the static defaults of 100 are kept in memory.
            if ((ZombieCanvas.settingsData = readSave("Zombiewood_System", "ZombieCity")) == null) {
                (ZombieCanvas.settingsData = new byte[3])[0] = 0;
                ZombieCanvas.settingsData[1] = 0;
                ZombieCanvas.settingsData[2] = 0;
                saveSettings();
                return;
            }
            // Volumes are stored as signed bytes, so values 0..100 survive the round trip
            // unchanged.
            ZombieCanvas.musicVolume = ZombieCanvas.settingsData[1];
            ZombieCanvas.soundVolume = ZombieCanvas.settingsData[2];
        }
        catch (Exception ex) {}
    }
    
    /**
     * Big-endian: 500 is written as 0x00, 0x00, 0x01, 0xF4.
     */
    private static void writeInt(final int value, final byte[] array, final int offset) {
        array[offset] = (byte)(value >> 24);
        array[offset + 1] = (byte)(value >>> 16);
        array[offset + 2] = (byte)(value >>> 8);
        array[offset + 3] = (byte)value;
    }
    
    /**
     * Each byte is masked with 0xFF so a negative byte does not sign-extend over the higher ones.
     */
    private static int readInt(final byte[] array, final int offset) {
        return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
    }
    
    /**
     * Big-endian, low 16 bits only; anything above 65535 loses its high bits.
     */
    private static void writeShort(final int value, final byte[] array, final int offset) {
        array[offset] = (byte)(value >>> 8);
        array[offset + 1] = (byte)value;
    }
    
    /**
     * The cast makes the result signed, so a stored 0xFFFF reads back as -1. Save data is
     * big-endian, unlike the little-endian pack readers further down.
     */
    private static short readShort(final byte[] array, final int offset) {
        return (short)((array[offset] & 0xFF) << 8 | (array[offset + 1] & 0xFF));
    }
    
    /**
     * Runs once per paint: adjusts menu and shop state from the shown layers, then advances the
     * engine by elapsedMs and calls onUpdate.
     */
    private void updateState() {
        try {
            // resumed is true on the first frame after a resume only, so layer 40 opens the
            // in-game menu once per resume.
            if ((ZombieCanvas.resumeRequested = ZombieCanvas.resumed) && Application.instance.isLayerShown(40)) {
                Application.instance.openInGameMenu();
            }
            if (Application.instance.isLayerShown(17)) {
                Application.lastChoice = -1;
            }
            // Layers 13 or 17 drop the selection on the hand sprite when one exists.
            if ((Application.instance.isLayerShown(13) || Application.instance.isLayerShown(17)) && Battle.handSprite != null) {
                Battle.handSprite.selected = false;
            }
            // shopOrigin becomes 4 with layer 17 and 3 with layer 18; with neither it keeps its
            // value.
            if (Application.instance.isLayerShown(17)) {
                Application.shopOrigin = 4;
            }
            else if (Application.instance.isLayerShown(18)) {
                Application.shopOrigin = 3;
            }
            // The engine receives the clamped elapsed time. Failures in onUpdate are caught on
            // their own, the outer catch takes everything earlier, and nothing reaches paint.
            this.engine.advance(ZombieCanvas.elapsedMs);
            try {
                this.engine.onUpdate();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
    }
    
    /**
     * The engine hears of every call, but sounds are stopped only on the change from running to
     * paused.
     */
    public final void pause() {
        if (this.engine != null) {
            this.engine.onPause();
        }
        if (!ZombieCanvas.paused) {
            ZombieCanvas.paused = true;
            SoundManager.stopAll();
        }
    }
    
    public final void resume() {
        if (ZombieCanvas.paused) {
            // All three time bases restart now, so the first frame after a pause counts only the
            // time since resuming.
            ZombieCanvas.frameTime = ZombieCanvas.lastTimeMillis = this.lastTick = System.currentTimeMillis();
            ZombieCanvas.paused = false;
            this.applyFullScreen();
            // Read by updateState on the next frame to reopen the in-game menu.
            ZombieCanvas.resumed = true;
            // Skipped before the loop thread starts and while a paint is running.
            if (!ZombieCanvas.firstRun) {
                this.repaint();
            }
            // Keys held while paused are forgotten so they do not fire on resume.
            clearKeyStates();
        }
        // The engine is notified through the same onPause call that pause makes.
        if (this.engine != null) {
            this.engine.onPause();
        }
    }
    
    /**
     * Maps a game key code, as produced by the key tables, to a slot index, -1 for any code not
     * listed. Codes 1 to 5 choose between two indices by lastKey: code 3 gives 14, or 3 when
     * lastKey equals KEY_NUM4.
     */
    public static int keyCodeToIndex(final int key) {
        int index = -1;
        switch (key) {
            case 6: {
                index = 10;
                break;
            }
            case 1: {
                index = 12;
                if (ZombieCanvas.lastKey == KEY_NUM2) {
                    index = 1;
                    break;
                }
                break;
            }
            case 2: {
                index = 13;
                if (ZombieCanvas.lastKey == KEY_NUM8) {
                    index = 7;
                    break;
                }
                break;
            }
            case 3: {
                index = 14;
                if (ZombieCanvas.lastKey == KEY_NUM4) {
                    index = 3;
                    break;
                }
                break;
            }
            case 4: {
                index = 15;
                if (ZombieCanvas.lastKey == KEY_NUM6) {
                    index = 5;
                    break;
                }
                break;
            }
            case 5: {
                index = 16;
                if (ZombieCanvas.lastKey == KEY_NUM5) {
                    index = 4;
                    break;
                }
                break;
            }
            case 17: {
                index = 11;
                break;
            }
            case 18: {
                index = 17;
                break;
            }
            case 19: {
                index = 18;
                break;
            }
            case 7: {
                index = 0;
                break;
            }
            case 8: {
                index = 1;
                break;
            }
            case 9: {
                index = 2;
                break;
            }
            case 10: {
                index = 3;
                break;
            }
            case 11: {
                index = 4;
                break;
            }
            case 12: {
                index = 5;
                break;
            }
            case 13: {
                index = 6;
                break;
            }
            case 14: {
                index = 7;
                break;
            }
            case 15: {
                index = 8;
                break;
            }
            case 16: {
                index = 9;
                break;
            }
        }
        return index;
    }
    
    /**
     * Sprite built from entry id of the open pack, with palette steps for the palettes selected by
     * paletteMask; non-simple rendering covers the full frame range.
     */
    public static SpriteSet loadSprite(final int id, final int paletteMask, final boolean render, final boolean cache, final boolean flag, final boolean simple) {
        return makeSprite(id, paletteMask, 0, 0, render, cache, flag, simple);
    }
    
    /**
     * Same, with non-simple rendering limited to frames first..last.
     */
    public static SpriteSet loadSprite(final int id, final int paletteMask, final boolean render, final boolean cache, final boolean flag, final boolean simple, final int first, final int last) {
        return buildSprite(id, paletteMask, 0, 0, render, cache, flag, simple, first, last);
    }
    
    /**
     * Shortest form: no flag and no simple rendering.
     */
    public static SpriteSet loadSprite(final int id, final int paletteMask, final boolean render, final boolean cache) {
        return makeSprite(id, paletteMask, 0, 0, render, cache, false, false);
    }
    
    /**
     * Passes mode 0 and the frame range 0..-1 on to buildSprite.
     */
    private static SpriteSet makeSprite(final int id, final int paletteMask, final int mode, final int modeValue, final boolean render, final boolean cache, final boolean flag, final boolean simple) {
        return buildSprite(id, paletteMask, 0, 0, render, cache, flag, simple, 0, -1);
    }
    
    /**
     * Entry bytes come from readEntry, so the pack must already be open through openStream.
     */
    private static SpriteSet buildSprite(final int id, final int paletteMask, final int mode, final int modeValue, final boolean render, final boolean cache, final boolean flag, final boolean simple, final int first, final int last) {
        final SpriteSet set = new SpriteSet();
        set.load(readEntry(id), 0);
        // Colour rewriting runs before any rendering, so rendered frames already use the
        // replacement colours.
        final int paletteCount = set.paletteCount;
        // replace the green marker colours with fixed ARGB values
        for (int p = 0; p < paletteCount; ++p) {
            final int[] palette;
            if ((palette = (int[])set.getPalette(p)) != null) {
                for (int i = 0; i < palette.length; ++i) {
                    // Two source colours each map to one replacement value; palettes that
                    // getPalette returns as null are skipped.
                    if (palette[i] == -16711936 || palette[i] == -16713728) {
                        palette[i] = 2134457442;
                    }
                    if (palette[i] == -16187648 || palette[i] == -16189440) {
                        palette[i] = -435020774;
                    }
                }
            }
        }
        if (flag) {
            set.setFlag(true);
        }
        // Bit p of paletteMask selects palette p, and the loop stops once no higher bits are set.
        // A mask of 5 (binary 101) handles palettes 0 and 2.
        for (int p = 0; paletteMask >> p != 0 && p < set.paletteCount; ++p) {
            if ((paletteMask >> p & 0x1) != 0x0) {
                // Mode 1 sets X with modeValue and mode 2 sets Y; mode 0 does neither.
                if (mode != 0) {
                    if (mode == 1) {
                        set.setX(p, modeValue);
                    }
                    else if (mode == 2) {
                        set.setY(p);
                    }
                }
                if (render) {
                    // simple renders frame 0 only; otherwise frames first..last, where the shorter
                    // loadSprite forms pass -1 as last.
                    if (simple) {
                        set.renderFrame(p, 0, -1);
                    }
                    else {
                        set.renderFrameRange(p, first, last, -1);
                    }
                }
                // Built for every selected palette whether or not render was set.
                set.buildFrame(p);
            }
        }
        // The set is marked rendered only when it was both rendered and asked to cache.
        if (render && cache) {
            set.setRendered(true);
        }
        return set;
    }
    
    public static void prepareAudio() {
    }
    
    static void ensureReady() {
    }
    
    static void releaseResources() {
    }
    
    public static void releaseAudio() {
    }
    
    /**
     * Sound effects are type 1 and music type 0; both go through the same filter in triggerSound.
     */
    public static void queueSound(final int soundId) {
        triggerSound(1, soundId);
    }
    
    /**
     * Sends soundId on as a type-0 (music) request.
     */
    public static void queueMusic(final int soundId, final boolean loop, final boolean force) {
        triggerSound(0, soundId);
    }
    
    /**
     * Music request sent only while music is switched on.
     */
    public static void queueMusicIfOn(final int soundId) {
        if (ZombieCanvas.musicOn) {
            triggerSound(0, soundId);
        }
    }
    
    /**
     * Each check below returns silently, so a dropped request leaves lastSound, lastSoundTime and
     * musicTrack unchanged.
     */
    private static void triggerSound(final int type, final int soundId) {
        // Nothing plays until soundReady is set.
        if (!ZombieCanvas.soundReady) {
            return;
        }
        if (!ZombieCanvas.musicOn && !ZombieCanvas.soundOn) {
            return;
        }
        // Type 0 needs music on and type 1 needs sound on; any other type passes when either
        // switch is on.
        if (type == 0 && !ZombieCanvas.musicOn) {
            return;
        }
        if (type == 1 && !ZombieCanvas.soundOn) {
            return;
        }
        // Layer 33 silences every request.
        if (Application.instance.isLayerShown(33)) {
            return;
        }
        // Sound 0 is held back while layer 4, 10 or 35 is shown.
        if (soundId == 0 && (Application.instance.isLayerShown(4) || Application.instance.isLayerShown(10) || Application.instance.isLayerShown(35))) {
            return;
        }
        // Playback goes ahead unless this is a type-0 request for the slot already playing. Ids
        // 5..10 and layer 38 always force it through.
        if ((ZombieCanvas.musicOn && type == 0 && soundId <= 10 && soundId > 4) || !ZombieCanvas.musicOn || type != 0 || Codec.instance.currentTrack() != ZombieCanvas.musicTrack || Application.instance.isLayerShown(38)) {
            // Ids 0..4 of type 0 select the music track, which is compared against the player's
            // track above.
            if (type == 0 && soundId >= 0 && soundId <= 4) {
                ZombieCanvas.musicTrack = soundId;
            }
            int priority;
            // Negative ids get priority 999. Other ids must be below 48, the length of
            // soundPriorities, because this lookup sits outside the try below.
            if (soundId < 0) {
                priority = 999;
            }
            else {
                priority = ZombieCanvas.soundPriorities[soundId];
            }
            try {
                final boolean playing;
                // While channel 0 is busy, the request is dropped when the last sound was 0..10
                // and this one is above 10, when it repeats the last id, or when its priority
                // number is larger. With 11 playing (4), sound 12 (2) goes ahead and sound 31 (5)
                // is dropped. If lastSound is still -1 the lookup throws, the catch swallows it
                // and playback goes ahead.
                if ((playing = SoundManager.isPlaying(0)) && ((ZombieCanvas.lastSound >= 0 && ZombieCanvas.lastSound <= 10 && soundId > 10) || soundId == ZombieCanvas.lastSound || ZombieCanvas.soundPriorities[soundId] > ZombieCanvas.soundPriorities[ZombieCanvas.lastSound])) {
                    return;
                }
                // With a positive delayMs, an effect arriving within delayMs of the last accepted
                // sound while channel 0 plays is dropped unless its priority number is 1.
                if (SettingsStore.delayMs > 0 && playing && type == 1 && System.currentTimeMillis() - ZombieCanvas.lastSoundTime <= SettingsStore.delayMs && ZombieCanvas.soundPriorities[soundId] > 1) {
                    return;
                }
            }
            catch (Exception ex) {}
            if (soundId != 24 && Application.instance.isLayerShown(33)) {
                SoundManager.cancelSound(0);
            }
            // Recorded only after every check has passed.
            ZombieCanvas.lastSound = soundId;
            ZombieCanvas.lastSoundTime = System.currentTimeMillis();
            // Blocks the calling thread, which may be the paint thread, for a full second.
            if (ZombieCanvas.pauseSleep) {
                try {
                    Thread.sleep(1000L);
                }
                catch (Exception ex2) {}
                ZombieCanvas.pauseSleep = false;
            }
            // Music and effects share channel 0; the computed priority goes along with the fixed
            // arguments.
            SoundManager.play(0, soundId, 1, 100, priority);
        }
    }
    
    public static void stopSound() {
        SoundManager.cancelSound(0);
    }
    
    /**
     * Cancels channel 0 only when 10 or fewer requests are queued on it.
     */
    public static void flushSound() {
        final int countQueued;
        if ((countQueued = SoundManager.countQueued(0)) <= 10) {
            SoundManager.cancelSound(0);
        }
    }
    
    public static void noOpGame() {
    }
    
    // the game runs rotated: screen x maps to game y and screen y to game x
    protected final void pointerPressed(final int x, final int y) {
        // InputHandler gets raw device coordinates and Codec the rotated ones: with screenHeight
        // 240, a touch at (40, 100) reaches Codec as (100, 200).
        InputHandler.pressed(x, y);
        final int rotatedY = ZombieCanvas.screenHeight - x;
        // Press clears both flags. Drag sets pointerHeld. Release sets tapped, which marks a
        // completed tap.
        ZombieCanvas.pointerHeld = (ZombieCanvas.tapped = false);
        Codec.instance.pointerDownAt(y, rotatedY);
    }
    
    protected final void pointerDragged(final int x, final int y) {
        // Any drag marks the pointer as held and cancels a pending tap.
        InputHandler.dragged(x, y);
        final int rotatedY = ZombieCanvas.screenHeight - x;
        ZombieCanvas.pointerHeld = true;
        ZombieCanvas.tapped = false;
        Codec.instance.pointerMove(y, rotatedY);
    }
    
    protected final void pointerReleased(final int x, final int y) {
        // Release completes a tap and ends the hold.
        InputHandler.released(x, y);
        final int rotatedY = ZombieCanvas.screenHeight - x;
        ZombieCanvas.pointerHeld = false;
        ZombieCanvas.tapped = true;
        Codec.instance.pointerUp(y, rotatedY);
    }
    
    /**
     * True only after a drag and before the next press or release.
     */
    public static boolean isPointerHeld() {
        return ZombieCanvas.pointerHeld;
    }
    
    /**
     * Restores new-game values and writes them into saveData. Layout: 0 level, 1-2 progress, 3-6
     * money, 7-10 gems, 11-15 level flags, 16-30 stage flags, 31-48 and 49-66 gun columns 3 and 5,
     * 67-102 gun column 4 as shorts, 103-107 and 108-112 item columns 4 and 10, 113-122 item
     * column 5 as shorts, 123-127 type counts, 128-134 flags, 135-140 equipped slots, 141 current
     * index; byte 142 is not written.
     */
    private static void resetData(final boolean keepBuffer) {
        Battle.money = 500;
        Battle.gems = 10;
        if (!keepBuffer) {
            // A fresh buffer starts as all zeros; with keepBuffer the existing buffer is reused,
            // so it must already exist.
            ZombieCanvas.saveData = new byte[143];
        }
        Battle.clearSlots();
        Application.moreGamesOpened = false;
        Application.linkOpen = false;
        Application.debugMode = false;
        Application.continueLevel = 0;
        Application.continueOffered = false;
        Application.newGameSelected = false;
        // The two tables are normalised only when Application.enabled is false.
        if (!Application.enabled) {
            Application.normalizeTable(Application.gunTable);
            Application.normalizeTable(Application.itemTable);
        }
        // Slot 0 starts with item 0 and slots 1 to 5 start empty (-1).
        Application.equippedSlots[0] = 0;
        for (int i = 1; i < 6; ++i) {
            Application.equippedSlots[i] = -1;
        }
        Battle.currentIndex = -1;
        ZombieCanvas.saveData[0] = 0;
        writeShort(0, ZombieCanvas.saveData, 1);
        writeInt(Battle.money, ZombieCanvas.saveData, 3);
        writeInt(Battle.gems, ZombieCanvas.saveData, 7);
        // A 1 in a flag byte reads back as locked, so level 0 and stage 0 of level 0 start open
        // and the rest start locked.
        ZombieCanvas.saveData[11] = 0;
        for (int i = 1; i < 5; ++i) {
            ZombieCanvas.saveData[i + 11] = 1;
        }
        ZombieCanvas.saveData[16] = 0;
        for (int i = 1; i < 15; ++i) {
            ZombieCanvas.saveData[i + 16] = 1;
        }
        for (int i = 0; i < 18; ++i) {
            ZombieCanvas.saveData[i + 31] = (byte)Application.gunTable[i][3];
            ZombieCanvas.saveData[i + 49] = (byte)Application.gunTable[i][5];
            writeShort(Application.gunTable[i][4], ZombieCanvas.saveData, 67 + (i << 1));
        }
        for (int i = 0; i < 5; ++i) {
            ZombieCanvas.saveData[i + 103] = (byte)Application.itemTable[i][4];
            ZombieCanvas.saveData[i + 108] = (byte)Application.itemTable[i][10];
            writeShort(Application.itemTable[i][5], ZombieCanvas.saveData, 113 + (i << 1));
            ZombieCanvas.saveData[i + 123] = 0;
        }
        ZombieCanvas.saveData[128] = 0;
        ZombieCanvas.saveData[129] = 0;
        // With keepBuffer, bytes 130 and 131 (cash index and network flag in writeSaveData's
        // layout) survive the reset.
        if (!keepBuffer) {
            ZombieCanvas.saveData[130] = 0;
            ZombieCanvas.saveData[131] = 0;
        }
        ZombieCanvas.saveData[132] = 0;
        ZombieCanvas.saveData[133] = 0;
        ZombieCanvas.saveData[134] = 0;
        ZombieCanvas.saveData[135] = 0;
        for (int i = 1; i < 6; ++i) {
            ZombieCanvas.saveData[i + 135] = -1;
        }
        ZombieCanvas.saveData[141] = -1;
        // Runs after the buffer is filled, so whatever addItems changes in memory is saved only by
        // the next writeSaveData.
        Battle.addItems(0, 2, false);
    }
    
    /**
     * Fields are stored as single bytes, so any value outside -128..127 wraps. The layout must
     * match loadSaveData and resetData.
     */
    public static void writeSaveData() {
        // Rebuilds the whole buffer from live state, so saveData must already exist, as it does
        // after loadSaveData or resetData(false).
        try {
            ZombieCanvas.saveData[0] = (byte)Battle.levelIndex;
            writeShort(Battle.levelProgress, ZombieCanvas.saveData, 1);
            writeInt(Battle.money, ZombieCanvas.saveData, 3);
            writeInt(Battle.gems, ZombieCanvas.saveData, 7);
            for (int i = 0; i < 5; ++i) {
                ZombieCanvas.saveData[i + 11] = (byte)(Application.lockedLevels[i] ? 1 : 0);
                for (int j = 0; j < 3; ++j) {
                    // Stage j of level i lives at 16 + 3i + j: level 2, stage 1 is byte 23.
                    ZombieCanvas.saveData[16 + i * 3 + j] = (byte)(Application.lockedStages[i][j] ? 1 : 0);
                }
            }
            for (int i = 0; i < 18; ++i) {
                ZombieCanvas.saveData[i + 31] = (byte)Application.gunTable[i][3];
                ZombieCanvas.saveData[i + 49] = (byte)Application.gunTable[i][5];
                writeShort(Application.gunTable[i][4], ZombieCanvas.saveData, 67 + (i << 1));
            }
            for (int i = 0; i < 5; ++i) {
                ZombieCanvas.saveData[i + 103] = (byte)Application.itemTable[i][4];
                ZombieCanvas.saveData[i + 108] = (byte)Application.itemTable[i][10];
                writeShort(Application.itemTable[i][5], ZombieCanvas.saveData, 113 + (i << 1));
                ZombieCanvas.saveData[i + 123] = (byte)Battle.typeCounts[i];
            }
            ZombieCanvas.saveData[128] = (byte)(Application.moreGamesOpened ? 1 : 0);
            ZombieCanvas.saveData[129] = (byte)(Application.linkOpen ? 1 : 0);
            ZombieCanvas.saveData[130] = (byte)Application.selectedCashIndex;
            ZombieCanvas.saveData[131] = (byte)(Application.hasNetwork ? 1 : 0);
            ZombieCanvas.saveData[132] = (byte)(Application.debugMode ? 1 : 0);
            ZombieCanvas.saveData[133] = (byte)Application.continueLevel;
            ZombieCanvas.saveData[134] = (byte)(Application.newGameSelected ? 1 : 0);
            for (int i = 0; i < 6; ++i) {
                ZombieCanvas.saveData[i + 135] = (byte)Application.equippedSlots[i];
            }
            ZombieCanvas.saveData[141] = (byte)Battle.currentIndex;
            // Any exception, a null buffer included, is swallowed and nothing is written.
            writeSave("ZombieWood", ZombieCanvas.saveData, "ZombieCity");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Overwrites record 1 of the settings store with the current volumes; failures are swallowed.
     */
    public static void saveSettings() {
        try {
            ZombieCanvas.settingsData[0] = 0;
            ZombieCanvas.settingsData[1] = (byte)ZombieCanvas.musicVolume;
            ZombieCanvas.settingsData[2] = (byte)ZombieCanvas.soundVolume;
            writeSave("Zombiewood_System", ZombieCanvas.settingsData, "ZombieCity");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the save record into saveData and copies each field into live state; a missing or
     * malformed record is replaced by defaults and written straight back.
     */
    public static void loadSaveData() {
        try {
            boolean failed = false;
            try {
                ZombieCanvas.saveData = readSave("ZombieWood", "ZombieCity");
            }
            catch (Exception ex) {
                failed = true;
            }
            // A record of any length other than 143 is treated as missing.
            if (ZombieCanvas.saveData == null || ZombieCanvas.saveData.length != 143 || failed) {
                resetData(false);
                writeSaveData();
                return;
            }
            // Single-byte fields come back sign-extended, so a stored -1 in the equipped slots or
            // the current index reads as -1.
            Battle.levelIndex = ZombieCanvas.saveData[0];
            Battle.levelProgress = readShort(ZombieCanvas.saveData, 1);
            Battle.money = readInt(ZombieCanvas.saveData, 3);
            Battle.gems = readInt(ZombieCanvas.saveData, 7);
            for (int i = 0; i < 5; ++i) {
                Application.lockedLevels[i] = (ZombieCanvas.saveData[i + 11] == 1);
                for (int j = 0; j < 3; ++j) {
                    Application.lockedStages[i][j] = (ZombieCanvas.saveData[16 + i * 3 + j] == 1);
                }
            }
            for (int i = 0; i < 18; ++i) {
                Application.gunTable[i][3] = ZombieCanvas.saveData[i + 31];
                Application.gunTable[i][5] = ZombieCanvas.saveData[i + 49];
                Application.gunTable[i][4] = readShort(ZombieCanvas.saveData, 67 + (i << 1));
            }
            for (int i = 0; i < 5; ++i) {
                Application.itemTable[i][4] = ZombieCanvas.saveData[i + 103];
                Application.itemTable[i][10] = ZombieCanvas.saveData[i + 108];
                Application.itemTable[i][5] = readShort(ZombieCanvas.saveData, 113 + (i << 1));
                Battle.typeCounts[i] = ZombieCanvas.saveData[i + 123];
            }
            // Units are added from the saved row counts only while usedSlots is still 0, so a
            // repeated load does not add them twice.
            if (Battle.usedSlots == 0) {
                for (int i = 0; i < 5; ++i) {
                    Battle.addItems(i, Battle.typeCounts[i], false);
                }
            }
            Application.moreGamesOpened = (ZombieCanvas.saveData[128] == 1);
            Application.linkOpen = (ZombieCanvas.saveData[129] == 1);
            // Bytes 130 and 131 hold whatever resetSave preserved.
            Application.selectedCashIndex = ZombieCanvas.saveData[130];
            Application.hasNetwork = (ZombieCanvas.saveData[131] == 1);
            Application.debugMode = (ZombieCanvas.saveData[132] == 1);
            Application.continueLevel = ZombieCanvas.saveData[133];
            // A save with a place to go on from gives the main menu Continue and Select level.
            Application.continueOffered = Application.continueLevel > 0;
            Application.newGameSelected = (ZombieCanvas.saveData[134] == 1);
            for (int i = 0; i < 6; ++i) {
                Application.equippedSlots[i] = ZombieCanvas.saveData[i + 135];
            }
            Battle.currentIndex = ZombieCanvas.saveData[141];
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Order matters: the first load makes sure saveData exists, the gun table is reloaded so
     * resetData copies fresh values, resetData(true) keeps bytes 130 and 131, the record is
     * written, and the second load brings every live field into line with what was stored.
     */
    public static void resetSave() {
        loadSaveData();
        Application.loadGunTable();
        resetData(true);
        writeSave("ZombieWood", ZombieCanvas.saveData, "ZombieCity");
        loadSaveData();
    }
    
    /**
     * Key events go straight to Codec with a pressed flag, on the event thread rather than the
     * loop thread.
     */
    public final void keyPressed(final int keyCode) {
        Codec.keyEvent(keyCode, true);
    }
    
    public final void keyReleased(final int keyCode) {
        Codec.keyEvent(keyCode, false);
    }
    
    /**
     * Repeat events are ignored; held keys are tracked by frame counts instead.
     */
    public final void keyRepeated(final int keyCode) {
    }
    
    /**
     * Returns at once while the loop runs, so only the first call starts a thread.
     */
    protected final void startThread() {
        if (ZombieCanvas.runState >= 0) {
            return;
        }
        ZombieCanvas.screenWidth = 400;
        ZombieCanvas.screenHeight = 240;
        // Key arrays exist only from here on, which is why clearKeyStates checks for null.
        ZombieCanvas.keyStates = new byte[ZombieCanvas.keySlots];
        ZombieCanvas.keyHeldFrames = new byte[ZombieCanvas.keySlots];
        final long currentTimeMillis = System.currentTimeMillis();
        // A Random that already exists is reseeded with the current time instead of replaced.
        if (ZombieCanvas.random == null) {
            ZombieCanvas.random = new Random(currentTimeMillis);
        }
        else {
            ZombieCanvas.random.setSeed(currentTimeMillis);
        }
        // runState is set before the thread starts, so a second call returns even if run has not
        // begun yet.
        ZombieCanvas.runState = 0;
        new Thread(this).start();
    }
    
    /**
     * Hiding the canvas pauses the game and showing it resumes it.
     */
    public final void hideNotify() {
        this.pause();
    }
    
    public final void showNotify() {
        this.resume();
    }
    
    public final void sizeChanged(final int width, final int height) {
    }
    
    /**
     * Also makes this canvas the current Displayable when another one is shown.
     */
    private void applyFullScreen() {
        this.setFullScreenMode(true);
        if (ZombieCanvas.display != null && ZombieCanvas.display.getCurrent() != this) {
            ZombieCanvas.display.setCurrent(this);
        }
    }
    
    /**
     * Frame loop on its own thread. repaint followed by serviceRepaints makes paint finish before
     * the sleep, so the update and drawing fall inside the measured frame time.
     */
    public final void run() {
        try {
            this.applyFullScreen();
            // From here on paint may run frames.
            ZombieCanvas.firstRun = false;
            while (ZombieCanvas.runState >= 0) {
                if (!ZombieCanvas.paused) {
                    this.repaint();
                    this.serviceRepaints();
                    ZombieCanvas.resumed = false;
                    final long currentTimeMillis = System.currentTimeMillis();
                    // min guards against the clock going backwards since the last tick.
                    this.lastTick = Math.min(this.lastTick, currentTimeMillis);
                    // Sleeps what is left of frameDelay: a 30 ms paint leads to a 46 ms sleep, a
                    // 100 ms paint to the 1 ms minimum.
                    Thread.sleep(Math.max(1L, ZombieCanvas.frameDelay - (currentTimeMillis - this.lastTick)));
                    this.lastTick = System.currentTimeMillis();
                }
                else {
                    // While paused the loop ticks every millisecond and keeps lastTick from
                    // running ahead of the clock.
                    this.lastTick = Math.min(this.lastTick, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception ex) {
            // Any exception stops the loop the same way runState -1 does.
            ZombieCanvas.runState = -1;
        }
        // Once the loop ends the buffers are dropped and the MIDlet is destroyed, so ending the
        // loop ends the application.
        ZombieCanvas.keyStates = null;
        ZombieCanvas.keyHeldFrames = null;
        ZombieCanvas.rawStrings = null;
        System.gc();
        ZombieCanvas.midlet.notifyDestroyed();
    }
    
    public final void paint(final Graphics graphics) {
        // Holds the paint Graphics only for this call and is cleared at the end.
        ZombieCanvas.currentGraphics = graphics;
        final long sinceLastPaint = System.currentTimeMillis() - ZombieCanvas.lastPaintTime;
        ZombieCanvas.lastPaintTime = System.currentTimeMillis();
        // a long gap between paints is handled as a pause followed by a resume
        if (sinceLastPaint > 2000L && ZombieCanvas.lastPaintTime != 0L) {
            // pause then resume resets the time bases and sets resumed, so a stall is not fed to
            // the engine as elapsed time.
            this.pause();
            this.resume();
        }
        // firstRun is true before run starts and during another paint, so either case draws
        // nothing.
        if (ZombieCanvas.paused || ZombieCanvas.firstRun) {
            return;
        }
        // Set for the rest of the frame so a nested paint returns at once.
        ZombieCanvas.firstRun = true;
        // keyStates is this frame's snapshot. In keyHeldFrames a positive count grows each frame up to 126,
        // and a negative entry is cleared. Indices 18 and up are negated after the first frame, so
        // they last one frame only.
        for (int i = 0; i < ZombieCanvas.keySlots; ++i) {
            // Worked case: slot 18 set to 1 reads 1 in this frame's snapshot while its counter
            // becomes 2 and is negated to -2; the next snapshot holds -2 and the counter clears to
            // 0. newKeyIndex sees the key in one frame and negativeKeyIndex in the next.
            ZombieCanvas.keyStates[i] = ZombieCanvas.keyHeldFrames[i];
            if (ZombieCanvas.keyHeldFrames[i] != 0) {
                if (ZombieCanvas.keyHeldFrames[i] < 0) {
                    ZombieCanvas.keyHeldFrames[i] = 0;
                }
                else if (ZombieCanvas.keyHeldFrames[i] < 126) {
                    ++ZombieCanvas.keyHeldFrames[i];
                    if (i >= 18) {
                        ZombieCanvas.keyHeldFrames[i] = (byte)(-ZombieCanvas.keyHeldFrames[i]);
                    }
                }
            }
        }
        if (ZombieCanvas.keyLockMs > 0) {
            // Integer.MAX_VALUE means keyLockMs never counts down. While keyLockMs is positive,
            // key state is cleared every frame.
            if (ZombieCanvas.keyLockMs != Integer.MAX_VALUE) {
                // Counts down in elapsedMs steps, so a lock of 300 ms lasts about four frames at
                // the 76 ms frame delay.
                ZombieCanvas.keyLockMs -= ZombieCanvas.elapsedMs;
            }
            clearKeyStates();
        }
        // A backwards clock gives 0 and a 5 s stall gives 1000, so the engine is advanced by at
        // most one second at once.
        if ((ZombieCanvas.elapsedMs = (int)((ZombieCanvas.frameTime = System.currentTimeMillis()) - ZombieCanvas.lastTimeMillis)) < 0) {
            ZombieCanvas.elapsedMs = 0;
        }
        if (ZombieCanvas.elapsedMs > 1000) {
            ZombieCanvas.elapsedMs = 1000;
        }
        ZombieCanvas.lastTimeMillis = ZombieCanvas.frameTime;
        ZombieCanvas.totalMs += ZombieCanvas.elapsedMs;
        // Counts only frames that reach the update.
        ++ZombieCanvas.frameCounter;
        try {
            // Both graphics fields point at this frame's Graphics while the update draws.
            ZombieCanvas.canvasGraphics = (ZombieCanvas.clipGraphics = graphics);
            this.updateState();
        }
        catch (Exception ex) {
            // An exception escaping the update stops the loop and ends the MIDlet.
            ZombieCanvas.runState = -1;
        }
        ZombieCanvas.firstRun = false;
        ZombieCanvas.currentGraphics = null;
    }
    
    /**
     * Does nothing before startThread allocates the arrays.
     */
    public static void clearKeyStates() {
        if (ZombieCanvas.keyStates == null || ZombieCanvas.keyHeldFrames == null) {
            return;
        }
        for (int i = 0; i < ZombieCanvas.keySlots; ++i) {
            ZombieCanvas.keyStates[i] = 0;
            ZombieCanvas.keyHeldFrames[i] = 0;
        }
    }
    
    /**
     * Highest slot whose snapshot is exactly 1, meaning the key went down since the last frame; -1
     * when none. Needs keyStates allocated by startThread.
     */
    public static int newKeyIndex() {
        int i = ZombieCanvas.keySlots;
        while (--i >= 0) {
            if (ZombieCanvas.keyStates[i] == 1) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Highest slot with a negative snapshot, which paint produces for slots 18 and up one frame
     * after they were pressed; -1 when none.
     */
    public static int negativeKeyIndex() {
        int i = ZombieCanvas.keySlots;
        while (--i >= 0) {
            if (ZombieCanvas.keyStates[i] < 0) {
                return i;
            }
        }
        return -1;
    }
    
    static void beginResources() {
    }
    
    static void endResources() {
    }
    
    static void flushResources() {
    }
    
    /**
     * Entry 0 of the named pack becomes the cosine table and entry 1 is read and dropped; the
     * stream is closed afterwards. Must run before cos or angleFor.
     */
    static void loadTrigTables(final String name, final int from, final int to) {
        openStream(name);
        ZombieCanvas.cosValues = (int[])readObject(0);
        readObject(1);
        closeStream();
    }
    
    /**
     * Result lies in min..max-1 for max > min: randomRange(3, 7) with a draw of 10 gives 3 + 10 %
     * 4 = 5. Equal bounds return max. Needs random created by startThread.
     */
    static int randomRange(final int min, final int max) {
        if (max != min) {
            int value;
            if ((value = ZombieCanvas.random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }
    
    /**
     * Angles are in 1/256 of a turn. Negative angles are reflected to positive before lookup.
     * The quarter table holds the cosine (the "/math" pack), so this gives cos(angle) × 1024.
     */
    static int cos(int angle) {
        // The index is the angle modulo 256: 300 gives 44 and reads cosValues[44], while 100 lies
        // in the second quadrant and gives -cosValues[28].
        if (angle < 0) {
            angle = -angle;
        }
        final int index;
        if ((index = (angle & ZombieCanvas.trigMask - 1)) <= ZombieCanvas.trigQuarter) {
            return ZombieCanvas.cosValues[index];
        }
        // Second quadrant: cos(a) = -cos(half - a).
        if (index < ZombieCanvas.trigHalf) {
            return -ZombieCanvas.cosValues[ZombieCanvas.trigHalf - index];
        }
        // Third quadrant: cos(a) = -cos(a - half).
        if (index <= ZombieCanvas.trigThreeQuarter) {
            return -ZombieCanvas.cosValues[index - ZombieCanvas.trigHalf];
        }
        // Fourth quadrant: cos(a) = cos(full - a).
        return ZombieCanvas.cosValues[ZombieCanvas.trigMask - index];
    }
    
    private static int tanScaled(final int angle) {
        final int cosine;
        if ((cosine = cos(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        // Returns tan(a) = sin/cos scaled by 1024: cos(a) is the cosine, cos(quarter - a)
        // the sine. A zero cosine maps to Integer.MAX_VALUE, the largest value the search sees.
        return (cos(ZombieCanvas.trigQuarter - angle) << 10) / cosine;
    }
    
    /**
     * Binary search over [low, high] for the angle whose scaled tangent matches target. It relies
     * on tanScaled rising across the range.
     */
    private static int searchAngle(int low, int high, final int target) {
        // Narrows [low, high] until the two are adjacent, keeping low below target and high at or
        // above it.
        while (low + 1 < high) {
            final int middle;
            if (target > tanScaled(middle = low + high >> 1)) {
                low = middle;
            }
            else {
                high = middle;
            }
        }
        // Picks high once target reaches its tangent, otherwise low, so results stay within the
        // starting range.
        if (target >= tanScaled(high)) {
            return high;
        }
        return low;
    }
    
    /**
     * Returns the direction of (dx, dy) in 0..256 units, where 256 means the same as 0.
     */
    static int angleFor(final int dx, final int dy) {
        if (ZombieCanvas.angleTable == null) {
            // With the denominator fixed at 1024 and i not negative, the target is (i << 10) /
            // 1024 = i, so entry i comes from searchAngle(0, 64, i) and entry 0 is 0.
            ZombieCanvas.angleTable = new int[1025];
            for (int i = 0; i < 1025; ++i) {
                final int numerator = i;
                final int denominator = 1024;
                ZombieCanvas.angleTable[i] = ((denominator > 0) ? ((numerator > 0) ? searchAngle(0, ZombieCanvas.trigQuarter, (numerator << 10) / denominator) : ((numerator == 0) ? 0 : searchAngle(ZombieCanvas.trigThreeQuarter, ZombieCanvas.trigMask, (numerator << 10) / denominator))) : ((denominator == 0) ? ((numerator > 0) ? ZombieCanvas.trigQuarter : ((numerator == 0) ? 0 : ZombieCanvas.trigThreeQuarter)) : ((numerator > 0) ? searchAngle(ZombieCanvas.trigQuarter, ZombieCanvas.trigHalf, (numerator << 10) / denominator) : ((numerator == 0) ? ZombieCanvas.trigHalf : searchAngle(ZombieCanvas.trigHalf, ZombieCanvas.trigThreeQuarter, (numerator << 10) / denominator)))));
            }
        }
        // A zero dx is settled directly: positive dy gives 64, negative dy 192, and (0, 0) gives
        // 0.
        if (dx == 0) {
            if (dy > 0) {
                return ZombieCanvas.trigQuarter;
            }
            if (dy == 0) {
                return 0;
            }
            return ZombieCanvas.trigThreeQuarter;
        }
        else if (dx > 0) {
            if (dy >= 0) {
                // Each octant divides the smaller magnitude by the larger so the index stays in
                // 0..1024, then mirrors the table angle into place. dx = 10, dy = 20 gives 64 -
                // angleTable[512].
                if (dx >= dy) {
                    return ZombieCanvas.angleTable[(dy << 10) / dx];
                }
                return ZombieCanvas.trigQuarter - ZombieCanvas.angleTable[(dx << 10) / dy];
            }
            else {
                final int absY = -dy;
                if (dx >= absY) {
                    // Fourth quadrant: 256 minus the table angle, so a tiny negative dy beside a
                    // large dx yields 256, equal to 0.
                    return ZombieCanvas.trigMask - ZombieCanvas.angleTable[(absY << 10) / dx];
                }
                return ZombieCanvas.trigThreeQuarter + ZombieCanvas.angleTable[(dx << 10) / absY];
            }
        }
        else {
            final int absX = -dx;
            if (dy >= 0) {
                if (absX >= dy) {
                    // Second quadrant: 128 minus the table angle near the negative x axis, 64 plus
                    // it near the positive y axis.
                    return ZombieCanvas.trigHalf - ZombieCanvas.angleTable[(dy << 10) / absX];
                }
                return ZombieCanvas.trigQuarter + ZombieCanvas.angleTable[(absX << 10) / dy];
            }
            else {
                final int absY = -dy;
                if (absX >= absY) {
                    // Third quadrant: 128 plus the table angle near the negative x axis, 192 minus
                    // it near the negative y axis.
                    return ZombieCanvas.trigHalf + ZombieCanvas.angleTable[(absY << 10) / absX];
                }
                return ZombieCanvas.trigThreeQuarter - ZombieCanvas.angleTable[(absX << 10) / absY];
            }
        }
    }
    
    // clips the line through (x1, y1) and (x2, y2) to the rectangle; the end points go to clipPoints
    static int clipLine(final int x1, final int y1, final int x2, final int y2, final int rectX, final int rectY, final int rectW, final int rectH) {
        // Returns 0 when the line misses the rectangle, 2 when both clipped ends coincide and 4
        // for a segment; clipPoints changes only on 2 or 4. right and bottom are inclusive edges.
        final int right = rectX + rectW;
        final int bottom = rectY + rectH;
        int startX;
        int startY;
        int endX;
        int endY;
        // A vertical line spans the rectangle's full height at x2 when x2 lies inside.
        if (x1 - x2 == 0) {
            if (x2 < rectX || x2 > right) {
                return 0;
            }
            startX = x2;
            startY = rectY;
            endX = x2;
            endY = bottom;
        }
        else {
            // Slope × 1024, rounded to nearest: from (0, 0) to (10, 5) it is (-5 << 11) / -10 =
            // 1024, plus 1 and halved to 512, i.e. 0.5.
            final int slope = (int)(((long)(y1 - y2) << 10 << 1) / (x1 - x2) + 1L) >> 1;
            // A slope that rounds to 0 is treated as a horizontal line at y2.
            if (slope == 0) {
                if (y2 < rectY || y2 > bottom) {
                    return 0;
                }
                startX = rectX;
                startY = y2;
                endX = right;
                endY = y2;
            }
            else {
                // Intercept is y2 minus slope × x2, the product rounded by adding 512 before the
                // shift.
                final int intercept = -(int)((long)slope * x2 + 512L >> 10) + y2;
                startX = rectX;
                // y at the left edge; when outside, the start moves to the top or bottom edge and
                // x is solved there, and the line misses when that x is outside too.
                if ((startY = (int)((long)slope * rectX + 512L >> 10) + intercept) < rectY || startY > bottom) {
                    startY = (startY < rectY) ? rectY : bottom;
                    if ((startX = (int)(((long)(intercept - startY) << 10 << 1) / -slope + 1L) >> 1) < rectX || startX > right) {
                        return 0;
                    }
                }
                endX = right;
                // The same test at the right edge for the end point.
                if ((endY = (int)((long)slope * right + 512L >> 10) + intercept) < rectY || endY > bottom) {
                    endY = (endY < rectY) ? rectY : bottom;
                    if ((endX = (int)(((long)(intercept - endY) << 10 << 1) / -slope + 1L) >> 1) < rectX || endX > right) {
                        return 0;
                    }
                }
            }
        }
        ZombieCanvas.clipPoints[0][0] = startX;
        ZombieCanvas.clipPoints[0][1] = startY;
        ZombieCanvas.clipPoints[1][0] = endX;
        ZombieCanvas.clipPoints[1][1] = endY;
        if (startX == endX && startY == endY) {
            return 2;
        }
        return 4;
    }
    
    /**
     * Reads one offset per entry of the current table plus a closing end offset. With first ids
     * {0, 40} and 55 entries, table 1 holds 15 entries and 16 offsets.
     */
    private static void loadEntryOffsets() {
        int count;
        if (ZombieCanvas.tableIndex == ZombieCanvas.tableCount - 1) {
            count = ZombieCanvas.entryCount - ZombieCanvas.tableFirstIds[ZombieCanvas.tableIndex];
        }
        else {
            count = ZombieCanvas.tableFirstIds[ZombieCanvas.tableIndex + 1] - ZombieCanvas.tableFirstIds[ZombieCanvas.tableIndex];
        }
        ZombieCanvas.entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            // Little-endian ints; the stream must stand at the table's offset list, right after
            // the header for table 0 or at the file start for other tables.
            ZombieCanvas.entryOffsets[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
        }
    }
    
    /**
     * Asking for the name already open keeps the stream and its position. Otherwise the header
     * (entry count, table count and first ids, as little-endian shorts) and table 0's offsets are
     * read, leaving readCount just past them.
     */
    static final void openStream(final String name) {
        // Every call switches back to class-resource reading.
        ZombieCanvas.streamMode = 1;
        if (ZombieCanvas.currentName != null && name != null && name.compareTo(ZombieCanvas.currentName) == 0) {
            return;
        }
        closeStream();
        ZombieCanvas.currentName = name;
        ZombieCanvas.streamData = null;
        ZombieCanvas.streamOffset = 0;
        ZombieCanvas.resourceStream = openResource(ZombieCanvas.currentName);
        ZombieCanvas.entryCount = (short)readStreamShort();
        ZombieCanvas.tableFirstIds = new short[ZombieCanvas.tableCount = (short)readStreamShort()];
        for (int i = 0; i < ZombieCanvas.tableCount; ++i) {
            ZombieCanvas.tableFirstIds[i] = (short)readStreamShort();
        }
        ZombieCanvas.tableIndex = 0;
        loadEntryOffsets();
    }
    
    /**
     * Mode 3 wraps streamData from streamOffset on; mode 1 loads a class resource; other modes
     * give null.
     */
    private static InputStream openResource(final String name) {
        InputStream stream = null;
        if (ZombieCanvas.streamMode == 3) {
            stream = new ByteArrayInputStream(ZombieCanvas.streamData, ZombieCanvas.streamOffset, ZombieCanvas.streamData.length - ZombieCanvas.streamOffset);
        }
        else if (ZombieCanvas.streamMode != 2 && ZombieCanvas.streamMode == 1) {
            stream = ZombieCanvas.class.getResourceAsStream(name);
        }
        return stream;
    }
    
    /**
     * Closing also resets readCount; in byte-array mode the data is released too. currentName is
     * kept, so seekEntry can reopen the same pack.
     */
    static final void closeStream() {
        closeResource();
        if (ZombieCanvas.streamMode == 3) {
            ZombieCanvas.streamData = null;
        }
        System.gc();
    }
    
    /**
     * Close failures are ignored; the stream reference and position are reset either way.
     */
    private static final void closeResource() {
        if (ZombieCanvas.resourceStream != null) {
            try {
                ZombieCanvas.resourceStream.close();
            }
            catch (Exception ex) {}
            ZombieCanvas.resourceStream = null;
        }
        ZombieCanvas.readCount = 0;
    }
    
    /**
     * Positions the shared stream at entry id and returns the entry's size less the first byte.
     */
    private static int seekEntry(final int id) {
        int table;
        // Picks the last table whose first id is not above id: with first ids {0, 40}, id 45 gives
        // table 1 and local index 5.
        for (table = ZombieCanvas.tableCount - 1; table >= 0 && ZombieCanvas.tableFirstIds[table] > id; --table) {}
        if (ZombieCanvas.tableIndex != table) {
            ZombieCanvas.tableIndex = table;
            closeStream();
            // Table 0 goes back through openStream with currentName cleared, so its same-name
            // shortcut cannot skip the reopen and the header and offsets are read again.
            if (ZombieCanvas.tableIndex == 0) {
                final String name = ZombieCanvas.currentName;
                ZombieCanvas.currentName = null;
                openStream(name);
            }
            else {
                // Other tables live in "name.n" files that begin directly with their offset list.
                ZombieCanvas.resourceStream = openResource(new StringBuffer().append(ZombieCanvas.currentName).append(".").append(ZombieCanvas.tableIndex).toString());
                loadEntryOffsets();
            }
        }
        else if (ZombieCanvas.resourceStream == null) {
            // Same table but a closed stream: it is reopened from its start and readCount restarts
            // at 0.
            if (ZombieCanvas.tableIndex == 0) {
                final String name = ZombieCanvas.currentName;
                ZombieCanvas.currentName = null;
                openStream(name);
            }
            else {
                ZombieCanvas.resourceStream = openResource(new StringBuffer().append(ZombieCanvas.currentName).append(".").append(ZombieCanvas.tableIndex).toString());
            }
        }
        // Offsets are per table, so the id is made local first; the size is the gap to the next
        // offset.
        final int local = id - ZombieCanvas.tableFirstIds[ZombieCanvas.tableIndex];
        final int start = ZombieCanvas.entryOffsets[local];
        int size = ZombieCanvas.entryOffsets[local + 1] - ZombieCanvas.entryOffsets[local];
        int skip = start;
        // Before the entry, only the difference is skipped; past it, the file is reopened and the
        // full offset skipped, since closing resets readCount to 0.
        if (ZombieCanvas.readCount != skip) {
            if (ZombieCanvas.readCount > skip) {
                // already past the entry: reopen and skip from the beginning
                closeResource();
                if (ZombieCanvas.tableIndex == 0) {
                    ZombieCanvas.resourceStream = openResource(ZombieCanvas.currentName);
                }
                else {
                    ZombieCanvas.resourceStream = openResource(new StringBuffer().append(ZombieCanvas.currentName).append(".").append(ZombieCanvas.tableIndex).toString());
                }
            }
            else {
                skip -= ZombieCanvas.readCount;
            }
            skipBytes(skip);
        }
        ZombieCanvas.readFlag = false;
        // The first byte of the entry is consumed into entryFirstByte, so the returned size excludes it.
        if (size > 0) {
            // Masked to 0..255 before it is stored.
            ZombieCanvas.entryFirstByte = (readByte() & 0xFF);
            --size;
        }
        return size;
    }
    
    /**
     * The returned array omits the entry's first byte, which remains in entryFirstByte.
     */
    static final byte[] readEntry(final int id) {
        // Needs openStream first; the byte count comes from seekEntry.
        final byte[] array = new byte[seekEntry(id)];
        readFully(array, 0, array.length);
        return array;
    }
    
    /**
     * In byte-array mode stream skip is used and readCount advanced by hand; in resource mode the
     * bytes are read into the scratch buffer and readFully advances readCount.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (ZombieCanvas.streamMode == 3) {
            ZombieCanvas.readCount += count;
            try {
                while (count > 0) {
                    count = (int)(count - ZombieCanvas.resourceStream.skip(count));
                }
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
        if (ZombieCanvas.skipBuffer == null) {
            ZombieCanvas.skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(ZombieCanvas.skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(ZombieCanvas.skipBuffer, 0, count);
        }
    }
    
    /**
     * End of stream gives -1 and a read error gives 0; readCount goes up by one in every case.
     */
    private static int readByte() {
        int read = 0;
        try {
            read = ZombieCanvas.resourceStream.read();
        }
        catch (Exception ex) {}
        ++ZombieCanvas.readCount;
        return read;
    }
    
    /**
     * Little-endian unsigned: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readStreamShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }
    
    /**
     * Loops until length bytes arrive; readCount rises by the requested length rather than by a
     * count of bytes actually read.
     */
    private static int readFully(final byte[] array, final int offset, final int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                final int read = ZombieCanvas.resourceStream.read(array, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        ZombieCanvas.readCount += length;
        return length;
    }
    
    /**
     * The header readValue parses is the byte after the one seekEntry keeps in entryFirstByte.
     * bytesRead is reset first and added to readCount after, so the next seekEntry knows where the
     * stream stands.
     */
    static final Object readObject(final int id) {
        seekEntry(id);
        ZombieCanvas.bytesRead = 0;
        final Object value = readValue(ZombieCanvas.resourceStream);
        ZombieCanvas.readCount += ZombieCanvas.bytesRead;
        return value;
    }
    
    /**
     * Loaded once: later calls return while rawStrings is set. The pack stream in use is set aside
     * and restored, so pack reading can resume afterwards.
     */
    static void loadStrings(final String name) {
        if (ZombieCanvas.rawStrings == null) {
            final InputStream previousStream = ZombieCanvas.resourceStream;
            ZombieCanvas.resourceStream = openResource(name);
            final int count;
            // Format: one count byte, then for each string a length byte and its bytes, so at most
            // 255 strings of at most 255 bytes.
            ZombieCanvas.rawStrings = new byte[count = readByte()][];
            for (int i = 0; i < count; ++i) {
                final int length = readByte();
                ZombieCanvas.rawStrings[i] = new byte[length];
                readFully(ZombieCanvas.rawStrings[i], 0, length);
            }
            try {
                ZombieCanvas.resourceStream.close();
            }
            catch (Exception ex) {}
            ZombieCanvas.resourceStream = previousStream;
        }
    }
    
    /**
     * An index past the end, or a decoding failure, gives the empty string.
     */
    static String stringAt(final int index) {
        if (index >= ZombieCanvas.rawStrings.length) {
            return "";
        }
        try {
            return new String(ZombieCanvas.rawStrings[index], "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * The clip helpers turn the device clip into game coordinates when rotated. A game rectangle
     * (x, y, w, h) sits on the device at (W - y - h, x, h, w), where W is SpriteSet.screenWidth.
     */
    static final int clipLeft(final Graphics graphics, final boolean rotated) {
        if (rotated) {
            return graphics.getClipY();
        }
        return graphics.getClipX();
    }
    
    /**
     * A device clip (cx, cy, cw, ch) gives game top W - cx - cw.
     */
    static final int clipTop(final Graphics graphics, final boolean rotated) {
        if (rotated) {
            return SpriteSet.screenWidth - graphics.getClipX() - graphics.getClipWidth();
        }
        return graphics.getClipY();
    }
    
    static final int clipWidth(final Graphics graphics, final boolean rotated) {
        if (rotated) {
            return graphics.getClipHeight();
        }
        return graphics.getClipWidth();
    }
    
    static final int clipHeight(final Graphics graphics, final boolean rotated) {
        if (rotated) {
            return graphics.getClipWidth();
        }
        return graphics.getClipHeight();
    }
    
    /**
     * Intersects the current clip with the game rectangle after the quarter-turn mapping; width
     * and height swap.
     */
    static final void clipRectMirror(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean b) {
        graphics.clipRect(SpriteSet.screenWidth - y - height, x, height, width);
    }
    
    /**
     * Replaces the clip using the same mapping.
     */
    static final void setClipMirror(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(SpriteSet.screenWidth - y - height, x, height, width);
    }
    
    /**
     * Points map to (W - y - 1, x); the extra 1 puts a one-pixel line in the same device column as
     * a one-pixel-high rectangle at that y.
     */
    static final void drawLineMirror(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(SpriteSet.screenWidth - y1 - 1, x1, SpriteSet.screenWidth - y2 - 1, x2);
    }
    
    static final void fillRectMirror(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(SpriteSet.screenWidth - y - height, x, height, width);
    }
    
    /**
     * Uses screenHeight in place of SpriteSet.screenWidth, with the same minus one as
     * drawLineMirror.
     */
    static final void drawRectMirror(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.drawRect(ZombieCanvas.screenHeight - y - height - 1, x, height, width);
    }
    
    static final void drawRoundRectMirror(final Graphics graphics, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        graphics.drawRoundRect(ZombieCanvas.screenHeight - y - height, x, height, width, 16, 16);
    }
    
    /**
     * Arc sizes swap along with the axes.
     */
    static final void fillRoundRectMirror(final Graphics graphics, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        graphics.fillRoundRect(ZombieCanvas.screenHeight - y - height, x, height, width, arcHeight, arcWidth);
    }
    
    /**
     * The quarter turn shifts the start angle by 90 degrees; the sweep is unchanged.
     */
    static final void fillArcMirror(final Graphics graphics, final int x, final int y, final int width, final int height, int startAngle, final int arcAngle) {
        startAngle -= 90;
        graphics.fillArc(SpriteSet.screenWidth - y - height, x, height, width, startAngle, arcAngle);
    }
    
    static final void drawArcMirror(final Graphics graphics, final int x, final int y, final int width, final int height, int startAngle, final int arcAngle) {
        startAngle -= 90;
        graphics.drawArc(SpriteSet.screenWidth - y - height, x, height, width, startAngle, arcAngle);
    }
    
    /**
     * Text is drawn unrotated, through canvasGraphics, at the given coordinates; any exception is
     * swallowed.
     */
    static final void drawText(final String s, final int x, final int y, final int anchor) {
        int textAnchor = anchor;
        // VCENTER is not valid for text, BASELINE is used instead
        if ((anchor & Graphics.VCENTER) != 0x0) {
            // Keeps the horizontal part of the anchor.
            textAnchor = (anchor & ~Graphics.VCENTER) | Graphics.BASELINE;
        }
        try {
            ZombieCanvas.canvasGraphics.drawString(s, x, y, textAnchor);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Anchor TOP | LEFT is used, and the anchor argument is ignored here.
     */
    static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor, final boolean rotated) {
        // The rotated path draws through canvasGraphics via drawRegionRotated rather than through
        // the passed Graphics.
        try {
            if (rotated) {
                final int width = image.getWidth();
                final int height = image.getHeight();
                drawRegionRotated(image, 0, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT, true);
                return;
            }
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws an image region turned a quarter turn to match the rotated game.
     */
    private static final void drawRegionRotated(final Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, final int x, final int y, final int anchor, final boolean rotated) {
        int rotatedAnchor = 0;
        // Each anchor side moves one step with the turn: LEFT to TOP, RIGHT to BOTTOM, TOP to
        // RIGHT, BOTTOM to LEFT, and the two centres swap.
        if ((anchor & Graphics.LEFT) != 0x0) {
            rotatedAnchor = Graphics.TOP;
        }
        if ((anchor & Graphics.RIGHT) != 0x0) {
            rotatedAnchor |= Graphics.BOTTOM;
        }
        if ((anchor & Graphics.TOP) != 0x0) {
            rotatedAnchor |= Graphics.RIGHT;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            rotatedAnchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            rotatedAnchor |= Graphics.VCENTER;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            rotatedAnchor |= Graphics.HCENTER;
        }
        // Adds a quarter turn to the Sprite transform: NONE to ROT90, ROT90 to ROT180, ROT180 to
        // ROT270, ROT270 to NONE and MIRROR to MIRROR_ROT90; other transforms pass unchanged.
        if (transform == 0) {
            transform = 5;
        }
        else if (transform == 5) {
            transform = 3;
        }
        else if (transform == 3) {
            transform = 6;
        }
        else if (transform == 6) {
            transform = 0;
        }
        else if (transform == 2) {
            transform = 7;
        }
        // The destination point in device coordinates: game (x, y) becomes (W - y, x).
        final int destX = SpriteSet.screenWidth - y;
        final int destY = x;
        // The region is trimmed to the image: srcX -5 with width 20 becomes srcX 0 with width 15,
        // and an empty result draws nothing.
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= image.getWidth()) {
            srcWidth += image.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= image.getHeight()) {
            srcHeight += image.getHeight() - (srcY + srcHeight);
        }
        if (srcHeight <= 0 || srcWidth <= 0) {
            return;
        }
        try {
            ZombieCanvas.canvasGraphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, rotatedAnchor);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Each vertex maps to (W - y, x).
     */
    static final void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics.fillTriangle(SpriteSet.screenWidth - y1, x1, SpriteSet.screenWidth - y2, x2, SpriteSet.screenWidth - y3, x3);
    }
    
    static final void drawPixels(final Graphics graphics, int[] pixels, final int offset, int scanLength, int x, int y, int width, int height, final boolean processAlpha, final boolean extraFlag, int flags, final int extraValue, final boolean mirror) {
        // mirror moves the draw onto the rotated screen: without transform bit 4 it adds bit 4;
        // with bit 4 it clears it and toggles bits 2 and 1. x and y then become device
        // coordinates, using height as the span, or width when bit 4 was set.
        if (mirror) {
            int mirroredWidth = height;
            if ((flags & 0x4) != 0x0) {
                mirroredWidth = width;
                final int withoutRotation = flags & ~0x4;
                int toggled;
                if ((withoutRotation & 0x2) != 0x0) {
                    toggled = withoutRotation & ~0x2;
                }
                else {
                    toggled = withoutRotation | 0x2;
                }
                if ((toggled & 0x1) != 0x0) {
                    flags = toggled & ~0x1;
                }
                else {
                    flags = toggled | 0x1;
                }
            }
            else {
                flags |= 0x4;
            }
            final int oldX = x;
            x = SpriteSet.screenWidth - y - mirroredWidth;
            y = oldX;
        }
        // Any remaining transform goes through SpriteSet.rotate, with the dimensions swapped for
        // bit 4 before and after, and drawRGB then draws the result.
        if (flags != 0) {
            int savedWidth = 0;
            if ((flags & 0x4) != 0x0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            pixels = SpriteSet.rotate(pixels, width, height, flags, null);
            if ((flags & 0x4) != 0x0) {
                height = savedWidth;
            }
        }
        graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
    }
    
    public static final void getRgb(final Image image, final int[] array, final int offset, final int scanLength, final int x, final int y, final int width, final int height) {
        image.getRGB(array, offset, scanLength, x, y, width, height);
    }
    
    /**
     * Signed little-endian 16-bit value.
     */
    static short readShortLE(final byte[] array, int offset) {
        return (short)((array[offset++] & 0xFF) | ((array[offset] & 0xFF) << 8));
    }
    
    // header byte: high nibble = element size or nesting depth, bit 3 = 16-bit length, low bits = type
    private static Object readValue(final InputStream inputStream) {
        // Types 0, 1 and 2 are byte, short and int arrays. Higher types are arrays of nested
        // values whose base is type & 3 (0 byte, 1 short, otherwise int), two-dimensional when the
        // size nibble is 2 and three-dimensional otherwise. Header 0x1A means a 16-bit length and
        // an int array of 16-bit values.
        Object value = null;
        try {
            final int header = readByteCounted(inputStream);
            final int elementSize = header >> 4;
            final int type = header & 0x7;
            int length;
            if ((header & 0x8) != 0x0) {
                length = readShortCounted(inputStream);
            }
            else {
                length = readByteCounted(inputStream);
            }
            switch (type) {
                case 0: {
                    final byte[] bytes = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        bytes[i] = (byte)readByteCounted(inputStream);
                    }
                    value = bytes;
                    break;
                }
                case 1: {
                    final short[] shorts = new short[length];
                    // Size nibble 0 stores each element as a sign-extended byte; otherwise as a
                    // little-endian short.
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (byte)readByteCounted(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (short)readShortCounted(inputStream);
                        }
                    }
                    value = shorts;
                    break;
                }
                case 2: {
                    final int[] ints = new int[length];
                    // Size 0 gives bytes, 1 shorts and anything else 4-byte little-endian ints,
                    // each sign-extended.
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = (byte)readByteCounted(inputStream);
                        }
                    }
                    else if (elementSize == 1) {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = (short)readShortCounted(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = readIntCounted(inputStream);
                        }
                    }
                    value = ints;
                    break;
                }
                default: {
                    Object[] nested;
                    switch (type & 0x3) {
                        case 0: {
                            if (elementSize == 2) {
                                nested = new byte[length][];
                                break;
                            }
                            nested = new byte[length][][];
                            break;
                        }
                        case 1: {
                            if (elementSize == 2) {
                                nested = new short[length][];
                                break;
                            }
                            nested = new short[length][][];
                            break;
                        }
                        default: {
                            if (elementSize == 2) {
                                nested = new int[length][];
                                break;
                            }
                            nested = new int[length][][];
                            break;
                        }
                    }
                    // Each child is a complete value with its own header.
                    for (int i = 0; i < length; ++i) {
                        nested[i] = readValue(inputStream);
                    }
                    value = nested;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        // An error inside a child is caught in that call, so the child becomes null and the parent
        // carries on with the rest.
        return value;
    }
    
    /**
     * Only bytes actually read are counted; end of stream returns -1 uncounted.
     */
    private static int readByteCounted(final InputStream inputStream) throws IOException {
        int read;
        if ((read = inputStream.read()) >= 0) {
            ++ZombieCanvas.bytesRead;
        }
        return read;
    }
    
    /**
     * Little-endian; the int form below combines four bytes the same way.
     */
    private static int readShortCounted(final InputStream inputStream) throws IOException {
        return (readByteCounted(inputStream) & 0xFF) | ((readByteCounted(inputStream) & 0xFF) << 8);
    }
    
    private static int readIntCounted(final InputStream inputStream) throws IOException {
        return (readByteCounted(inputStream) & 0xFF) | ((readByteCounted(inputStream) & 0xFF) << 8) | ((readByteCounted(inputStream) & 0xFF) << 16 | (readByteCounted(inputStream) & 0xFF) << 24);
    }
    
    /**
     * Adds the requested length to bytesRead, as readFully does for readCount.
     */
    private static int readBlock(final InputStream inputStream, final byte[] array, final int offset, final int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                final int read = inputStream.read(array, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        ZombieCanvas.bytesRead += length;
        return length;
    }
    
    /**
     * Language indices 0..17 give two-letter codes; any other index gives null.
     */
    static String languageCode(final int language) {
        switch (language) {
            default: {
                return null;
            }
            case 0: {
                return "EN";
            }
            case 1: {
                return "DE";
            }
            case 2: {
                return "FR";
            }
            case 3: {
                return "IT";
            }
            case 4: {
                return "ES";
            }
            case 5: {
                return "BR";
            }
            case 6: {
                return "PT";
            }
            case 7: {
                return "JP";
            }
            case 8: {
                return "CN";
            }
            case 9: {
                return "KR";
            }
            case 10: {
                return "RU";
            }
            case 11: {
                return "TR";
            }
            case 12: {
                return "PL";
            }
            case 13: {
                return "CZ";
            }
            case 14: {
                return "NL";
            }
            case 15: {
                return "TH";
            }
            case 16: {
                return "VI";
            }
            case 17: {
                return "AR";
            }
        }
    }
    
    /**
     * Format: a string count, then the end offset of each string, all 4-byte little-endian, then
     * the bytes. Offset 0 is implicit, so count 2 with ends 5 and 9 gives offsets {0, 5, 9}, 9
     * data bytes and a return of 9 + 12 = 21 bytes consumed.
     */
    private static int readStrings(final InputStream inputStream) {
        try {
            ZombieCanvas.stringOffsets = new int[(ZombieCanvas.stringCount = readIntCounted(inputStream)) + 1];
            for (int i = 1; i < ZombieCanvas.stringCount + 1; ++i) {
                ZombieCanvas.stringOffsets[i] = readIntCounted(inputStream);
            }
            ZombieCanvas.stringData = new byte[ZombieCanvas.stringOffsets[ZombieCanvas.stringCount]];
            readBlock(inputStream, ZombieCanvas.stringData, 0, ZombieCanvas.stringData.length);
        }
        catch (Exception ex) {}
        return ZombieCanvas.stringData.length + (ZombieCanvas.stringCount + 1 << 2);
    }
    
    /**
     * Clearing first matters: textAt answers from stringTable whenever it exists, so an old table
     * would hide the new data. The entry's first byte goes to entryFirstByte before the count is
     * read.
     */
    static void loadTextGroup(final String name, final int id) {
        clearStrings();
        openStream(name);
        seekEntry(id);
        readStrings(ZombieCanvas.resourceStream);
        closeStream();
        buildStrings();
    }
    
    /**
     * Handles one-, two- and three-byte sequences; any other malformed byte returns the empty
     * string. Bytes 0xC3 0xA9 give (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] array, final int offset, final int length) {
        final char[] chars = new char[length];
        int count = 0;
        int position = offset;
        final int end = offset + length;
        while (position < end) {
            if ((array[position] & 0x80) == 0x0) {
                chars[count++] = (char)array[position++];
                continue;
            }
            if ((array[position] & 0xE0) == 0xE0 && position + 2 < end && (array[position + 1] & 0xC0) == 0x80 && (array[position + 2] & 0xC0) == 0x80) {
                chars[count++] = (char)((array[position] & 0xF) << 12 | (array[position + 1] & 0x3F) << 6 | (array[position + 2] & 0x3F));
                position += 3;
                continue;
            }
            if ((array[position] & 0xC0) != 0xC0 || position + 1 >= end || (array[position + 1] & 0xC0) != 0x80) {
                return "";
            }
            chars[count++] = (char)((array[position] & 0x1F) << 6 | (array[position + 1] & 0x3F));
            position += 2;
        }
        return new String(chars, 0, count);
    }
    
    /**
     * Empty entries give null, as do decoding failures; encodings other than UTF-8 use the
     * platform String constructor.
     */
    static String textAt(final int index) {
        if (ZombieCanvas.stringTable != null) {
            return ZombieCanvas.stringTable[index];
        }
        try {
            final int length;
            if ((length = ZombieCanvas.stringOffsets[index + 1] - ZombieCanvas.stringOffsets[index]) == 0) {
                return null;
            }
            String text;
            if (!ZombieCanvas.encoding.equals("UTF-8")) {
                text = new String(ZombieCanvas.stringData, ZombieCanvas.stringOffsets[index], length, ZombieCanvas.encoding);
            }
            else {
                text = decodeUtf8(ZombieCanvas.stringData, ZombieCanvas.stringOffsets[index], length);
            }
            return text;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * stringTable is assigned only after the loop, because once it is set textAt answers from it
     * instead of from the raw data.
     */
    private static void buildStrings() {
        final String[] table = new String[ZombieCanvas.stringCount];
        for (int i = 0; i < ZombieCanvas.stringCount; ++i) {
            table[i] = textAt(i);
        }
        ZombieCanvas.stringTable = table;
        ZombieCanvas.stringOffsets = null;
        ZombieCanvas.stringData = null;
        System.gc();
    }
    
    /**
     * Resets everything so the next textAt works from raw data again.
     */
    static void clearStrings() {
        if (ZombieCanvas.stringTable != null) {
            for (int i = 0; i < ZombieCanvas.stringCount; ++i) {
                ZombieCanvas.stringTable[i] = null;
            }
            ZombieCanvas.stringTable = null;
        }
        ZombieCanvas.stringOffsets = null;
        ZombieCanvas.stringData = null;
        ZombieCanvas.stringCount = 0;
    }
    
    private static void closeRecord() {
        if (ZombieCanvas.recordStore == null) {
            return;
        }
        try {
            ZombieCanvas.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        ZombieCanvas.recordStore = null;
    }
    
    /**
     * Creates the store when it does not exist.
     */
    private static void openRecord(final String name) throws RecordStoreException {
        ZombieCanvas.recordStore = RecordStore.openRecordStore(name, true);
    }
    
    private static byte[] readSave(final String name, final String key) {
        byte[] keyBytes = null;
        if (!"".equals(key) && key != null) {
            keyBytes = key.getBytes();
        }
        return readSaveRecord(name, keyBytes);
    }
    
    /**
     * Reads record id 1; an empty store or a store error gives null, and the store is closed in
     * every case.
     */
    private static byte[] readSaveRecord(final String name, final byte[] keyBytes) {
        byte[] record = null;
        try {
            openRecord(name);
            if (ZombieCanvas.recordStore.getNumRecords() > 0) {
                record = ZombieCanvas.recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            record = null;
        }
        closeRecord();
        return record;
    }
    
    private static void writeSave(final String name, final byte[] array, final String key) {
        byte[] keyBytes = null;
        if (!"".equals(key) && key != null) {
            keyBytes = key.getBytes();
        }
        writeSaveRecord(name, array, 0, array.length, keyBytes);
    }
    
    /**
     * Updates record 1 when one exists, else adds the first record; store errors are swallowed.
     */
    private static void writeSaveRecord(final String name, final byte[] array, final int offset, final int length, final byte[] keyBytes) {
        try {
            openRecord(name);
            if (ZombieCanvas.recordStore.getNumRecords() > 0) {
                ZombieCanvas.recordStore.setRecord(1, array, 0, length);
            }
            else {
                ZombieCanvas.recordStore.addRecord(array, 0, length);
            }
        }
        catch (RecordStoreException ex) {}
        closeRecord();
    }
    
    /**
     * Caches one solid colour in a 4096-pixel buffer. Asking for the cached colour again reuses
     * it; any other colour overwrites slot 0 and refills it.
     */
    public static void selectFillColor(final int color) {
        if (ZombieCanvas.fillColors == null) {
            ZombieCanvas.fillColors = new int[1];
            ZombieCanvas.fillBuffers = new int[1][];
        }
        int found = -1;
        for (int i = 0; i < ZombieCanvas.fillColors.length; ++i) {
            if (ZombieCanvas.fillColors[i] == color) {
                found = i;
                break;
            }
        }
        int slot = found;
        // A matching colour whose buffer is missing is treated as new.
        if (found == -1 || ZombieCanvas.fillBuffers[found] == null) {
            ++ZombieCanvas.fillSlot;
            slot = 0;
            ZombieCanvas.fillColors[slot] = color;
            if (ZombieCanvas.fillBuffers[slot] == null) {
                ZombieCanvas.fillBuffers[slot] = new int[4096];
            }
            int remaining = 4096;
            while (remaining > 0) {
                --remaining;
                ZombieCanvas.fillBuffers[slot][remaining] = color;
            }
        }
        ZombieCanvas.fillSlot = slot;
    }
    
    /**
     * Needs selectFillColor first. The game rectangle is cut to the game clip, the clip narrowed
     * to it so tiles cannot overrun, the area drawn from the buffer, and the clip restored.
     */
    public static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = clipLeft(graphics, true);
        final int clipY = clipTop(graphics, true);
        final int clipW = clipWidth(graphics, true);
        final int clipH = clipHeight(graphics, true);
        final int left = (x > clipX) ? x : clipX;
        final int top = (y > clipY) ? y : clipY;
        final int visibleW = ((x + width < clipX + clipW) ? (x + width) : (clipX + clipW)) - left;
        final int visibleH = ((y + height < clipY + clipH) ? (y + height) : (clipY + clipH)) - top;
        if (visibleW <= 0 || visibleH <= 0) {
            return;
        }
        setClipMirror(graphics, left, top, visibleW, visibleH);
        final int deviceX = SpriteSet.screenWidth - top - visibleH;
        final int deviceY = left;
        final int deviceW = visibleH;
        final int deviceH = visibleW;
        // Areas under 4096 pixels fit the buffer, so one drawRGB with scan length deviceW covers
        // them.
        if (deviceW * deviceH < 4096) {
            drawPixels(graphics, ZombieCanvas.fillBuffers[ZombieCanvas.fillSlot], 0, deviceW, deviceX, deviceY, deviceW, deviceH, true, true, 0, -1, false);
        }
        else {
            // the colour buffer holds 4096 pixels, so large areas are drawn in 64x64 tiles
            final int endX = deviceW + deviceX;
            // A visible 100 × 50 area becomes 50 × 100 on the device, 5000 pixels, so two 64 × 64
            // tiles are drawn, one column by two rows, and the clip trims them.
            final int endY = deviceH + deviceY;
            for (int tileX = deviceX; tileX < endX; tileX += 64) {
                for (int tileY = deviceY; tileY < endY; tileY += 64) {
                    drawPixels(graphics, ZombieCanvas.fillBuffers[ZombieCanvas.fillSlot], 0, 64, tileX, tileY, 64, 64, true, true, 0, -1, false);
                }
            }
        }
        setClipMirror(graphics, clipX, clipY, clipW, clipH);
    }
    
    /**
     * With negative alpha: blend 0 or below copies red into green and blue, blend 1..254 moves
     * green and blue from red toward their own values by blend/256 (red 200, green 100, blend 128
     * gives green 150), and 255 or more returns source itself. With alpha 0 or more the output is
     * grey from red, with alpha scaled, fixed with keyed pixels cleared, or fixed.
     */
    private static final int[] transformColors(final int[] source, int[] target, final int count, final int blend, final int alpha, final boolean keyMagenta, final boolean scaleAlpha) {
        int index = count;
        if (alpha < 0) {
            if (blend <= 0) {
                while (index != 0) {
                    --index;
                    final int pixel = source[index];
                    final int red = pixel >> 16 & 0xFF;
                    target[index] = pixel & ~0xFFFF | red << 8 | red;
                }
            }
            else if (blend < 255) {
                while (index != 0) {
                    --index;
                    final int pixel = source[index];
                    final int red = pixel >> 16 & 0xFF;
                    target[index] = pixel & ~0xFFFF;
                    target[index] |= (red + (((pixel >> 8 & 0xFF) - red) * blend >> 8) & 0xFF) << 8;
                    target[index] |= red + (((pixel & 0xFF) - red) * blend >> 8) & 0xFF;
                }
            }
            else {
                target = source;
            }
        }
        else {
            ZombieCanvas.flipX = true;
            if (scaleAlpha) {
                while (index != 0) {
                    --index;
                    final int red = source[index] >> 16 & 0xFF;
                    target[index] = ((source[index] >>> 24) * alpha >> 8 & 0xFF) << 24 | red << 16 | red << 8 | red;
                }
            }
            else if (keyMagenta) {
                final int alphaBits = alpha << 24;
                while (index != 0) {
                    --index;
                    final int pixel;
                    // Pixels with red and blue both 255 become 0, fully transparent.
                    if (((pixel = source[index]) & 0xFF00FF) != 0xFF00FF) {
                        final int red = pixel >> 16 & 0xFF;
                        target[index] = alphaBits | red << 16 | red << 8 | red;
                        continue;
                    }
                    target[index] = 0;
                }
            }
            else {
                final int alphaBits = alpha << 24;
                while (index != 0) {
                    --index;
                    final int red = source[index] >> 16 & 0xFF;
                    target[index] = alphaBits | red << 16 | red << 8 | red;
                }
            }
        }
        return target;
    }
    
    /**
     * Keeps alpha and red and copies red into green and blue: 0xFF804020 becomes 0xFF808080.
     */
    static final int grayColor(final int color) {
        final int red = color >> 16 & 0xFF;
        return color & ~0xFFFF | red << 8 | red;
    }
    
    private static final void drawPixelsSimple(final Graphics graphics, final int[] array, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        drawPixels(graphics, array, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
    }
    
    static final int scaledWidth() {
        int value;
        if ((value = ((int[])null)[1]) != 100) {
            return value;
        }
        return ((int[])null)[3];
    }
    
    static final int scaledHeight() {
        int value;
        if ((value = ((int[])null)[1]) != 100) {
            return value;
        }
        return ((int[])null)[4];
    }
    
    /**
     * Records the requested size in scaleXNum, scaleYNum, outWidth and outHeight before any
     * processing.
     */
    static final int[] drawScaled(final Graphics graphics, int[] pixels, final int x, final int y, int width, int height, final int flags, final boolean flipX, final boolean colorKey, final boolean draw) {
        ZombieCanvas.flipX = flipX;
        ZombieCanvas.scaleXNum = width;
        ZombieCanvas.scaleYNum = height;
        ZombieCanvas.outWidth = width;
        ZombieCanvas.outHeight = height;
        // Any of the bits 0x5600 in drawFlags rotates the pixels first; transform bit 4 also swaps
        // width and height.
        if ((ZombieCanvas.drawFlags & 0x5600) != 0x0) {
            if ((flags & 0x4) != 0x0) {
                ZombieCanvas.scaleXNum = height;
                ZombieCanvas.scaleYNum = width;
                width = ZombieCanvas.scaleXNum;
                height = ZombieCanvas.scaleYNum;
            }
            pixels = SpriteSet.rotate(pixels, width, height, flags, null);
        }
        final int[] buffer = SpriteSet.workBuffer(pixels, width, height);
        if ((ZombieCanvas.drawFlags & 0x2000) != 0x0) {
            final int mode;
            final boolean useColorKey = ((mode = ((int[])null)[0]) == 1) ? false : ((mode == 2) ? true : colorKey);
            final int scaleX = scaledWidth();
            final int scaleY = scaledHeight();
            final int alpha = ((int[])null)[2];
            return drawScaledNearest(graphics, pixels, buffer, x, y, width, height, scaleX, scaleY, alpha, flipX, useColorKey, flags, draw);
        }
        if ((ZombieCanvas.drawFlags & 0x10000) == 0x0 && (ZombieCanvas.drawFlags & 0x1000) == 0x0) {
            if ((ZombieCanvas.drawFlags & 0x200) != 0x0) {
                final int mode;
                final boolean useColorKey = ((mode = ((int[])null)[0]) == 1) ? false : ((mode == 2) ? true : colorKey);
                return transformColors(pixels, buffer, width * height, ((int[])null)[2], ((int[])null)[1], flipX, useColorKey);
            }
        }
        return null;
    }
    
    /**
     * Nearest-neighbour scale by the percentages scaleX and scaleY, clipped to the unrotated clip
     * and written into target in blocks of whole rows that fit. Returns null when drawn or when
     * nothing is visible, otherwise target holding the last block.
     */
    private static int[] drawScaledNearest(final Graphics graphics, int[] source, int[] target, int x, int y, int width, int height, final int scaleX, final int scaleY, final int alpha, final boolean useAlpha, final boolean colorKey, int flags, final boolean draw) {
        int outIndex = 0;
        // Flip bit 1 is done here while sampling, unless bit 4 is also set; then the whole
        // transform goes to SpriteSet.rotate and no flip remains.
        int rotation = flags & ~0x1;
        if ((flags & 0x4) != 0x0) {
            rotation = flags;
            flags = 0;
        }
        if (rotation != 0) {
            if ((rotation & 0x4) != 0x0) {
                ZombieCanvas.scaleXNum = height;
                ZombieCanvas.scaleYNum = width;
                width = ZombieCanvas.scaleXNum;
                height = ZombieCanvas.scaleYNum;
            }
            source = SpriteSet.rotate(source, width, height, rotation, null);
            target = SpriteSet.workBuffer(source, width, height);
        }
        // scale factors are percentages, rounded up
        int destW = width * scaleX / 100 + ((width * scaleX % 100 != 0) ? 1 : 0);
        // Width 33 at 50% is 16.5, which rounds up to 17.
        int destH = height * scaleY / 100 + ((height * scaleY % 100 != 0) ? 1 : 0);
        ZombieCanvas.outWidth = destW;
        ZombieCanvas.outHeight = destH;
        if (destW <= 0 || destH <= 0) {
            return null;
        }
        // Steps are in 1024ths of a source pixel: width 40 scaled to 60 gives 682, about two
        // thirds of a pixel per output column.
        final int stepX = (width << 10) / destW;
        final int stepY = (height << 10) / destH;
        final int clipX = clipLeft(graphics, false);
        final int clipY = clipTop(graphics, false);
        final int clipW = clipWidth(graphics, false);
        final int clipH = clipHeight(graphics, false);
        final int fullW = destW;
        int firstCol = 0;
        int lastCol = destW;
        int firstRow = 0;
        // Clipping on the left or top moves the first sampled column or row, clipping on the right
        // moves lastCol, and destW and destH end as the visible size.
        if (x < clipX) {
            if ((destW -= clipX - x) <= 0) {
                return null;
            }
            firstCol = clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            if ((destH -= clipY - y) <= 0) {
                return null;
            }
            firstRow = clipY - y;
            y = clipY;
        }
        if (x + destW > clipX + clipW) {
            if ((destW = clipX + clipW - x) <= 0) {
                return null;
            }
            lastCol = firstCol + destW;
        }
        if (y + destH > clipY + clipH && (destH = clipY + clipH - y) <= 0) {
            return null;
        }
        final int chunkRows;
        // Rows per block: a 4096-entry target with destW 60 holds 68 rows.
        if ((chunkRows = target.length / destW) <= 0) {
            return null;
        }
        int rowsLeft = chunkRows;
        int drawY = y;
        // Negative alpha copies pixels unchanged and passes useAlpha on as processAlpha.
        if (alpha < 0) {
            final int chunkSize = chunkRows * destW;
            int srcStart;
            int srcStep;
            if ((flags & 0x1) != 0x0) {
                srcStart = (fullW - lastCol) * stepX;
                srcStep = stepX;
            }
            else {
                srcStart = (lastCol - 1) * stepX;
                srcStep = -stepX;
            }
            int pendingRows;
            // The remainder block is drawn first, at the bottom: destH 150 with 68-row blocks
            // draws 14 rows at y + 136, then 68 at y + 68 and 68 at y.
            if ((pendingRows = destH - destH / chunkRows * chunkRows) == 0) {
                pendingRows = chunkRows;
            }
            int blockRows = pendingRows;
            int targetIndex = pendingRows * destW;
            int blockY = y + destH - pendingRows;
            int row = destH;
            int srcY = (destH + firstRow) * stepY;
            // filled from the last row backwards
            while (--row >= 0) {
                int srcIndex = (((srcY -= stepY) >> 10) * width << 10) + srcStart;
                int col = lastCol;
                // Columns are filled right to left to match targetIndex counting down; srcStep is
                // negative unless flipped.
                while (--col >= firstCol) {
                    --targetIndex;
                    target[targetIndex] = source[srcIndex >> 10];
                    srcIndex += srcStep;
                }
                if (--pendingRows == 0) {
                    if (draw) {
                        drawPixelsSimple(graphics, target, 0, destW, x, blockY, destW, blockRows, useAlpha);
                    }
                    blockRows = chunkRows;
                    blockY -= chunkRows;
                    pendingRows = chunkRows;
                    targetIndex = chunkSize;
                }
            }
        }
        else {
            int srcStart;
            int srcStep;
            if ((flags & 0x1) != 0x0) {
                srcStart = (fullW - firstCol - 1) * stepX;
                srcStep = -stepX;
            }
            else {
                srcStart = firstCol * stepX;
                srcStep = stepX;
            }
            // Without colorKey or useAlpha, every pixel keeps its RGB and takes alpha as its
            // alpha; blocks are filled top to bottom.
            if (!colorKey && !useAlpha) {
                final int alphaBits = (alpha & 0xFF) << 24;
                int row = 0;
                int srcY = firstRow * stepY;
                while (row < destH) {
                    final int srcRow = (srcY >> 10) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < destW) {
                        target[outIndex++] = alphaBits | source[srcRow + (srcX >> 10)] & 0xFFFFFF;
                        ++col;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            drawPixelsSimple(graphics, target, 0, destW, x, drawY, destW, chunkRows, true);
                        }
                        drawY += chunkRows;
                        rowsLeft = chunkRows;
                        outIndex = 0;
                    }
                    ++row;
                    srcY += stepY;
                }
            }
            else if (!colorKey && useAlpha) {
                // With useAlpha but not colorKey, pixels whose RGB is 0xFF00FF or 0 become 0 and
                // the rest take alpha.
                final int alphaBits = (alpha & 0xFF) << 24;
                int row = 0;
                int srcY = firstRow * stepY;
                while (row < destH) {
                    final int srcRow = (srcY >> 10) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < destW) {
                        final int rgb;
                        if ((rgb = source[srcRow + (srcX >> 10)] & 0xFFFFFF) != 0xFF00FF && rgb != 0) {
                            target[outIndex++] = alphaBits | rgb;
                        }
                        else {
                            target[outIndex++] = 0;
                        }
                        ++col;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            drawPixelsSimple(graphics, target, 0, destW, x, drawY, destW, chunkRows, true);
                        }
                        drawY += chunkRows;
                        rowsLeft = chunkRows;
                        outIndex = 0;
                    }
                    ++row;
                    srcY += stepY;
                }
            }
            else {
                // With colorKey, the source alpha is scaled by alpha/256: 255 at alpha 128 gives
                // 127.
                int row = 0;
                int srcY = firstRow * stepY;
                while (row < destH) {
                    final int srcRow = (srcY >> 10) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < destW) {
                        final int index = srcRow + (srcX >> 10);
                        target[outIndex++] = ((source[index] >>> 24) * alpha >> 8 & 0xFF) << 24 | source[index] & 0xFFFFFF;
                        ++col;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            drawPixelsSimple(graphics, target, 0, destW, x, drawY, destW, chunkRows, true);
                        }
                        drawY += chunkRows;
                        rowsLeft = chunkRows;
                        outIndex = 0;
                    }
                    ++row;
                    srcY += stepY;
                }
            }
            // Rows left over after the last full block are drawn here.
            if (draw && rowsLeft != chunkRows) {
                drawPixelsSimple(graphics, target, 0, destW, x, drawY, destW, chunkRows - rowsLeft, true);
            }
        }
        // Only with draw false is target returned.
        if (draw) {
            return null;
        }
        return target;
    }
    
    // direction: 4 = right to left, 8 = left to right, 16 = bottom to top, 32 = top to bottom
    public static void fillGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, final int direction) {
        // Channels step in 16.16 fixed point and each line is drawn in one colour through
        // drawLineMirror: black to red over 256 columns (span 255) adds exactly one red level per
        // column. The span along the gradient must be at least 1, since each step divides by it;
        // other direction values draw nothing.
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16 & 0xFF;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        final int deltaRed = toRed - fromRed;
        final int deltaGreen = toGreen - fromGreen;
        final int deltaBlue = toBlue - fromBlue;
        final int right = x + width - 1;
        final int bottom = y + height - 1;
        int red = fromRed << 16;
        int green = fromGreen << 16;
        int blue = fromBlue << 16;
        if (direction == 4) {
            final int span = right - x;
            final int stepRed = (deltaRed << 16) / span;
            final int stepGreen = (deltaGreen << 16) / span;
            final int stepBlue = (deltaBlue << 16) / span;
            // Right to left, so fromColor lies at the right edge.
            for (int col = right; col >= x; --col) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineMirror(graphics, col, y, col, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 8) {
            final int span = right - x;
            final int stepRed = (deltaRed << 16) / span;
            final int stepGreen = (deltaGreen << 16) / span;
            final int stepBlue = (deltaBlue << 16) / span;
            for (int col = x; col <= right; ++col) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineMirror(graphics, col, y, col, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 16) {
            final int span = bottom - y;
            final int stepRed = (deltaRed << 16) / span;
            final int stepGreen = (deltaGreen << 16) / span;
            final int stepBlue = (deltaBlue << 16) / span;
            for (int row = bottom; row >= y; --row) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineMirror(graphics, x, row, right, row);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 32) {
            final int span = bottom - y;
            final int stepRed = (deltaRed << 16) / span;
            final int stepGreen = (deltaGreen << 16) / span;
            final int stepBlue = (deltaBlue << 16) / span;
            for (int row = y; row <= bottom; ++row) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawLineMirror(graphics, x, row, right, row);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }
    
    public final void addCommand(final Command command) {
        super.addCommand(command);
    }
    
    /**
     * The store helpers pass straight through to PlatformBridge.
     */
    public static boolean hasStore() {
        return PlatformBridge.hasStore();
    }
    
    public static void storeWrite(final String s) {
        PlatformBridge.storeWrite(s);
    }
    
    public static void storeAdd(final int value) {
        PlatformBridge.storeAdd(value);
    }
    
    public static void storeClose() {
        PlatformBridge.storeClose();
    }
    
    public static int storeCount() {
        return PlatformBridge.storeCount();
    }
    
    public static String[] getStoreNames() {
        return PlatformBridge.getStoreNames();
    }
    
    public static String[] getRecordNames() {
        return PlatformBridge.getRecordNames();
    }
    
    public static boolean hasRecord(final String s) {
        return PlatformBridge.hasRecord(s);
    }
    
    public static boolean deleteStore(final String s) {
        return PlatformBridge.deleteStore(s);
    }
    
    public static boolean isReady(final int value) {
        return PlatformBridge.isReady(value);
    }
    
    public static int storeSize() {
        return PlatformBridge.storeSize();
    }
    
    public static String readStore(final int index) {
        return PlatformBridge.readStore(index);
    }
    
    public static String readStoreAt(final int index) {
        return PlatformBridge.readStoreAt(index);
    }
    
    static {
        // Angle constants for 256 units per turn; the trig table in the pack must use the same
        // scale.
        trigFull = 256;
        trigQuarter = 64;
        ZombieCanvas.trigHalf = 128;
        ZombieCanvas.trigThreeQuarter = 192;
        ZombieCanvas.trigMask = 256;
        ZombieCanvas.trigK = 3216;
        ZombieCanvas.clipPoints = new int[2][2];
        ZombieCanvas.bytesRead = 0;
        ZombieCanvas.encoding = "UTF-8";
        ZombieCanvas.fillFlag = false;
        fastPath = true;
        ZombieCanvas.pendingFlag = false;
        ZombieCanvas.drawFlags = 0;
        ZombieCanvas.palettes = null;
        ZombieCanvas.spriteSheet = null;
        ZombieCanvas.spriteGraphics = null;
        ZombieCanvas.logo = null;
        ZombieCanvas.lastSoundId = 0;
        ZombieCanvas.lastSoundLevel = 0;
        ZombieCanvas.pauseSleep = false;
        ZombieCanvas.resumeRequested = false;
        ZombieCanvas.soundLevel = 0;
        ZombieCanvas.lastSound = -1;
        // Volumes default to 100 until the constructor reads a settings record.
        ZombieCanvas.musicVolume = 100;
        ZombieCanvas.soundVolume = 100;
        ZombieCanvas.musicTrack = -2;
        ZombieCanvas.soundReady = false;
        ZombieCanvas.soundPriorities = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 99, 1, 4, 2, 99, 99, 1, 1, 2, 99, 2, 99, 99, 3, 3, 3, 2, 2, 1, 2, 99, 2, 5, 99, 1, 99, 99, 3, 99, 99, 99, 1, 3, 2, 3, 99, 99, 99, 1 };
        ZombieCanvas.lastSoundTime = 0L;
    }
}
