package MILE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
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

    /** Starts the game and plays it to the main menu, choosing the first language when asked. */
    static void toMenu() {
        start();
        waitFor(() -> Z.cameraX2 == 1, 15000);
        frames(2);
        if (Z.cursorPhase == 5) tap(Canvas.KEY_NUM5);
        waitFor(() -> Z.cameraX2 == 1 && Z.cursorPhase == 0, 5000);
    }

    /**
     * From the main menu into mission m: New game for 0, else Continue as if m had been reached
     * before; then its briefing and play.
     */
    static void mission(int m) throws Exception {
        if (m > 0) {
            Z.mode = m;
            save(m, Z.optionToggle, 1, Z.score);
            tap(Canvas.KEY_NUM2);
        }
        tap(Canvas.KEY_NUM5);
        waitFor(() -> Z.cameraX2 == 1 && Z.cursorPhase == 1, 5000);
        tap(Canvas.KEY_NUM5);
        waitFor(() -> Z.cameraX2 == 2, 10000);
    }

    static void save(int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : ints) out.writeInt(i);
        RecordStore store = RecordStore.openRecordStore("V", true);
        if (store.getNumRecords() == 0) store.addRecord(bytes.toByteArray(), 0, bytes.size());
        else store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    static void press(int key) {
        MILEENTRY.instance.gameScreen.keyPressed(key);
    }

    static void release(int key) {
        MILEENTRY.instance.gameScreen.keyReleased(key);
    }

    /** Holds a key for two frames, then lets it go for two. */
    static void tap(int key) {
        press(key);
        frames(2);
        release(key);
        frames(2);
    }

    static void frames(int n) {
        GameScreen screen = MILEENTRY.instance.gameScreen;
        int end = screen.frameCount + n;
        waitFor(() -> screen.frameCount >= end, 10000 + 100 * n);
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
