import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;

public class CodecTest {
    /** The URLs the MIDlet asked the device to open, and the screen it draws on. */
    static Vector links = new Vector();
    static J2SEMutableImage screen;

    /**
     * MicroEmulator's in-memory record stores stand in for the phone's RMS; a MIDlet gets the
     * shipped JAD's properties.
     */
    @BeforeClass
    public static void recordStores() {
        // A new manager on each call, so every caller starts with empty record stores.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        final Properties jad = new Properties();
        try {
            // The path is relative to the working directory; an unreadable file fails the setup at
            // once.
            FileInputStream in = new FileInputStream("src/main/jad/GloftZOMM.jad");
            jad.load(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return jad.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) {}
            public void destroyMIDletContext(MIDletContext context) {}
            // 1 grants every permission, so no permission prompt can stop a test.
            public int checkPermission(String permission) { return 1; }
            // Requests are only recorded in links; false tells the MIDlet it need not exit for
            // them.
            public boolean platformRequest(String url) { links.addElement(url); return false; }
        };
        MIDletBridge.setMicroEmulator(emulator);
        stores.init(emulator);
        // A headless device, so that the HUD's per-frame update can draw as inside ZombieCanvas.paint.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        final DisplayComponent component = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // The portrait 240 x 400 screen that the (240 - y, x) turn of touches assumes.
        screen = new J2SEMutableImage(240, 400);
        ZombieCanvas.canvasGraphics = screen.getGraphics();
        // The game's random, which the started MIDlet seeds (ZombieCanvas.startThread), with a fixed seed.
        try {
            // The field is private and found by name, so a rename makes the setup fail here. Seed
            // 1 gives the same draws on every run.
            java.lang.reflect.Field random = ZombieCanvas.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, new java.util.Random(1));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The names of the record stores the game opens from now on, in order: a store is found
     * through the code that writes it, its name is not spelled here.
     */
    static Vector watchStores() {
        final Vector names = new Vector();
        MIDletBridge.getMicroEmulator().getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordStoreEvent(int type, long time, String name) {
                // Only opens are listed, and a store opened again is listed once.
                if (type == RECORDSTORE_OPEN && !names.contains(name)) names.addElement(name);
            }
            public void recordEvent(int type, long time, RecordStore store, int id) {}
            public void recordAdded(RecordStore store, int id) {}
            public void recordChanged(RecordStore store, int id) {}
            public void recordDeleted(RecordStore store, int id) {}
        });
        return names;
    }

    /** Record 1 of the named store, as saved. */
    static byte[] saved(Object name) throws Exception {
        // With false the store is not created: a missing one throws RecordStoreNotFoundException
        // and fails the caller. Record ids in RMS start at 1.
        RecordStore store = RecordStore.openRecordStore((String) name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Launch: the boot shows the title with the sound prompt; "No" turns sound off and opens the main menu. */
    @Test
    public void bootAsksForSoundAndNoOpensTheMainMenuSilent() {
        Codec engine = new Codec();
        engine.init();
        // One 50 ms frame after init brings up the boot's first layer.
        engine.advance(50);
        Application app = (Application) Application.instance;
        assertTrue(app.isLayerShown(1));
        assertFalse(app.isLayerShown(2));
        tap(engine, 21);
        assertTrue(app.isLayerShown(2));
        assertFalse(app.isLayerShown(1));
        assertFalse(ZombieCanvas.musicOn || ZombieCanvas.soundOn);
    }

    /**
     * Quick play starts level 1; each pause of the MIDlet, the second too, puts it behind the in-game
     * menu, Resume opens the gun selector, and the gun in hand (E480) lets it go on.
     */
    @Test
    public void pauseHoldsTheLevelBehindTheInGameMenuUntilResume() {
        Codec engine = new Codec();
        engine.init();
        engine.advance(50);
        tap(engine, 20);
        tap(engine, 151);
        Application app = (Application) Application.instance;
        assertTrue(app.isLayerShown(4));
        // Twice, since the second pause must act as the first did.
        for (int i = 0; i < 2; i++) {
            engine.onPause();
            engine.advance(50);
            assertTrue(Codec.paused);
            assertTrue(app.isLayerShown(39));
            tap(engine, 140);
            tap(engine, 480);
            assertFalse(Codec.paused);
            assertFalse(app.isLayerShown(39) || app.isLayerShown(40));
        }
    }

    /** A tap on UI node id in the turned 400x240 picture, then the frames its cine needs. */
    static void tap(Codec engine, int id) {
        tap(engine, id, 30);
    }

    /** A tap on UI node id, then the given number of 50 ms frames. */
    static void tap(Codec engine, int id, int frames) {
        Block block = (Block) ((Application) Application.instance).getEntity(id);
        // Positions are fixed point: >> 10 gives whole units, and + 4 puts the touch inside the
        // box rather than on its corner.
        int x = (block.getX() >> 10) + 4;
        int y = (block.getY() >> 10) + 4;
        InputHandler.pressed(240 - y, x);
        // A frame between press and release, so the touch is seen as pressed before it ends.
        engine.advance(50);
        InputHandler.released(240 - y, x);
        for (int i = 0; i < frames; i++) {
            engine.advance(50);
        }
    }

    @Test
    public void aKeyIsPressedOnItsFirstFrameOnlyAndDownUntilReleased() {
        // Key code -7 sets bit 256 of the key state.
        Codec.keyEvent(-7, true);
        // Key events take effect only when latched: pressed holds for the first latch only, and
        // down holds until a latch after the release.
        Codec.latchKeys();
        assertTrue(Codec.isKeyPressed(256));
        assertTrue(Codec.isKeyDown(256));
        Codec.latchKeys();
        assertFalse(Codec.isKeyPressed(256));
        assertTrue(Codec.isKeyDown(256));
        Codec.keyEvent(-7, false);
        Codec.latchKeys();
        assertFalse(Codec.isKeyDown(256));
    }

    @Test
    public void progressSurvivesASaveAndResetProgressStartsAgain() {
        Codec engine = new Codec();
        engine.init();
        Battle.money = 777;
        engine.saveProgress();
        Battle.money = 0;
        ZombieCanvas.loadSaveData();
        assertEquals(777, Battle.money);
        engine.resetProgress();
        // After resetProgress the saved money reads back as 500, not the 777 saved before.
        Battle.money = 0;
        ZombieCanvas.loadSaveData();
        assertEquals(500, Battle.money);
    }
}
