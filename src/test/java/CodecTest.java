import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class CodecTest {

    /** MicroEmulator's in-memory record stores stand in for the phone's RMS. */
    @BeforeClass
    public static void recordStores() {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) {}
            public void destroyMIDletContext(MIDletContext context) {}
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        MIDletBridge.setMicroEmulator(emulator);
        stores.init(emulator);
    }

    /** Launch: the boot shows the title with the sound prompt; "No" turns sound off and opens the main menu. */
    @Test
    public void bootAsksForSoundAndNoOpensTheMainMenuSilent() {
        Codec engine = new Codec();
        engine.init();
        engine.advance(50);
        Application app = (Application) Application.instance;
        assertTrue(app.isKeyDown(1));
        assertFalse(app.isKeyDown(2));
        Block no = (Block) app.getEntity(21);
        int x = (no.getX() >> 10) + 4;
        int y = (no.getY() >> 10) + 4;
        InputHandler.pressed(240 - y, x);
        engine.advance(50);
        InputHandler.released(240 - y, x);
        for (int i = 0; i < 30; i++) {
            engine.advance(50);
        }
        assertTrue(app.isKeyDown(2));
        assertFalse(app.isKeyDown(1));
        assertFalse(ZombieCanvas.musicOn || ZombieCanvas.soundOn);
    }

    @Test
    public void aKeyIsPressedOnItsFirstFrameOnlyAndDownUntilReleased() {
        Codec.keyEvent(-7, true);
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
        ZombieCanvas.loadSettings();
        assertEquals(777, Battle.money);
        engine.resetProgress();
        Battle.money = 0;
        ZombieCanvas.loadSettings();
        assertEquals(500, Battle.money);
    }
}
