/*
 * Starts the MIDlet headless in MicroEmulator from its JAD, then checks that its frames keep
 * running and that a tap on the sound prompt's Yes opens the main menu and writes the settings
 * store. The canvas and engine are static singletons shared by both tests, so the second test
 * depends on the game still being at the sound prompt after the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator's headless mode, as a user starts it, and watches it run. */
public class GloftZOMMTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The MIDlet is booted only when no canvas exists yet, so a canvas already made earlier in
        // this JVM is reused rather than started twice.
        if (ZombieCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--propertiesjad", "src/main/jad/GloftZOMM.jad", "GloftZOMM" });
        }
        waitFor(5000);
    }

    static void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms until the engine clock reaches 300 or the time runs out; a timeout
        // does not fail the test.
        while (Codec.clock < 300 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void framesRunThroughTheEngineAfterTheBootCommand() throws Exception {
        assertNotNull(Application.instance);
        int clock = Codec.clock;
        Thread.sleep(500);
        assertTrue("advance is called every frame", Codec.clock > clock);
        assertTrue("the game loop keeps running", ZombieCanvas.runState >= 0);
        assertTrue("the boot cine's layers are up", Application.instance.isLayerShown(0) || Application.instance.isLayerShown(1));
    }

    /** The sound prompt's "Yes", tapped on the turned screen, opens the main menu and saves sound on. */
    @Test
    public void yesOnTheSoundPromptOpensTheMainMenuAndSavesSoundOn() throws Exception {
        Application app = (Application) Application.instance;
        assertTrue("the sound prompt is up", app.isLayerShown(1));
        Block yes = (Block) app.getEntity(20);
        // Positions are fixed point with 10 fraction bits; the +4 puts the tap a few pixels inside
        // the block's corner.
        int gameX = (yes.getX() >> 10) + 4;
        int gameY = (yes.getY() >> 10) + 4;
        Vector stores = CodecTest.watchStores();
        // The screen is turned: device x is 240 minus game y, and device y is game x.
        ZombieCanvas.instance.pointerPressed(240 - gameY, gameX);
        Thread.sleep(300);
        ZombieCanvas.instance.pointerReleased(240 - gameY, gameX);
        // Waits up to about 2 seconds (100 polls of 20 ms) for the menu layer.
        for (int i = 0; i < 100 && !app.isLayerShown(2); i++) {
            Thread.sleep(20);
        }
        assertTrue("the main menu is open", app.isLayerShown(2));
        assertTrue(ZombieCanvas.musicOn && ZombieCanvas.soundOn);
        // Saving the settings writes the settings store first, then the save.
        byte[] saved = CodecTest.saved(stores.elementAt(0));
        assertEquals(3, saved.length);
        assertTrue("music and sound volumes are saved on", saved[1] != 0 && saved[2] != 0);
    }
}
