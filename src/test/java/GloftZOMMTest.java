import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator's headless mode, as a user starts it, and watches it run. */
public class GloftZOMMTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (ZombieCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--propertiesjad", "src/main/jad/GloftZOMM.jad", "GloftZOMM" });
        }
        waitFor(5000);
    }

    static void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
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
        assertTrue("the boot cine's layers are up", Application.instance.isKeyDown(0) || Application.instance.isKeyDown(1));
    }
}
