package MILE;

import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Runs MILEENTRY in this JVM on MicroEmulator's headless host (in-memory RMS, so the store starts
 * empty). Call start() before touching GameScreen: its static canvas needs the emulator's device.
 */
class Host {
    static MILEENTRY start() {
        // The system class loader makes the game's classes the very ones the test sees.
        Headless.main(new String[] {"--usesystemclassloader", "MILE.MILEENTRY"});
        waitFor(() -> MILEENTRY.instance != null && MILEENTRY.instance.gameScreen != null
                && MILEENTRY.instance.gameScreen.isShown(), 10000);
        return MILEENTRY.instance;
    }

    static void press(int key) {
        MILEENTRY.instance.gameScreen.keyPressed(key);
    }

    static void release(int key) {
        MILEENTRY.instance.gameScreen.keyReleased(key);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
