package MILE;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Runs MILEENTRY in this JVM on MicroEmulator's headless host (in-memory RMS, so the store starts
 * empty), and plays it by the keys a player uses. Call start() before touching GameScreen: its
 * static canvas needs the emulator's device.
 */
class Host {
    /**
     * LEFT and PAUSE are raw key codes passed straight to keyPressed; FIVE and STAR come from
     * Canvas.
     */
    static final int FIVE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR, LEFT = 2, PAUSE = 22;

    static MILEENTRY start() {
        // The system class loader makes the game's classes the very ones the test sees.
        Headless.main(new String[] {"--usesystemclassloader", "MILE.MILEENTRY"});
        // Polls until the game thread has created the instance and shown its screen; fails after
        // 10 s.
        waitFor(() -> MILEENTRY.instance != null && MILEENTRY.instance.gameScreen != null
                && MILEENTRY.instance.gameScreen.isShown(), 10000);
        return MILEENTRY.instance;
    }

    /** Starts the game and plays it to the main menu, choosing the first language when asked. */
    static void toMenu() {
        start();
        waitFor(() -> Engine.screenState == 1, 15000);
        frames(2);
        // Menu screen 5 on a fresh store is the language question; 5 takes the first language.
        if (Engine.menuScreen == 5) tap(Canvas.KEY_NUM5);
        atMenu();
    }

    /** Waits for the main menu, then two frames more. */
    static void atMenu() {
        waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 0, 5000);
        frames(2);
    }

    /** Waits until a mission briefing is open with its text loaded (Engine.briefingLoaded 1). */
    static void briefing() {
        waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 1 && Engine.briefingLoaded == 1, 5000);
    }

    /**
     * From any screen into mission m (its briefing is used if open), as if m had been reached:
     * the save holds m and the first language; then its briefing and play.
     */
    static void enter(int m) throws Exception {
        // When the briefing of m is already open, the menu route is skipped and only the final 5
        // is pressed.
        if (!(Engine.screenState == 1 && Engine.menuScreen == 1 && Engine.mode == m)) {
            quitToMenu();
            if (m > 0) {
                // The record is mission reached, sound option, language 1, then 0; mission 0 needs
                // no save.
                save(m, Engine.soundOption, 1, 0);
                now(() -> Engine.mode = m);
            }
            // Missions after the first go through Continue (item 0); mission 0 goes through New
            // game (item 1).
            cursor(m > 0 ? 0 : 1);
            tap(FIVE);
            waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 1 && Engine.mode == m, 5000);
        }
        tap(FIVE);
        waitFor(() -> Engine.screenState == 2, 10000);
        frames(2);
    }

    /**
     * To the main menu from any screen: a briefing is started, a message closed, play left by the
     * pause menu's Quit, Yes; then the cursor is put on New game.
     */
    static void quitToMenu() {
        waitFor(() -> {
            if (Engine.screenState == 1 && Engine.menuScreen == 0) return true;
            // A press is sent only when no message is open, since 5 and pause act on an open
            // message first.
            if (Engine.screenState == 2 && Engine.dialogTimer == 0) tap(PAUSE);
            else if (Engine.screenState == 5 && (Engine.menuScreen == 3 || Engine.menuScreen == 20)) choose(Engine.menuScreen == 3 ? 4 : 1);
            else if (Engine.screenState == 5 || Engine.screenState == 1 || Engine.dialogTimer == 1 && Engine.revealedChars >= 10 && Engine.textDone == 1) tap(FIVE);
            else frames(1);
            return false;
        }, 20000);
        frames(2);
        cursor(1);
    }

    /** Moves a menu cursor to item with 8. */
    static void cursor(int item) {
        // Capped at six presses so a missing item fails the assert rather than looping.
        for (int i = 0; i < 6 && Engine.menuCursor != item; i++) tap(Canvas.KEY_NUM8);
        assertEquals("menu item reached", item, Engine.menuCursor);
    }

    /** Moves a menu cursor to item with 8 and chooses it with 5. */
    static void choose(int item) {
        frames(1);
        cursor(item);
        tap(FIVE);
    }

    /** Waits until message k is open and may be closed, then presses 5. */
    static void close(int k) {
        showing(k);
        waitFor(() -> Engine.revealedChars >= 10 && Engine.textDone == 1, 10000);
        tap(FIVE);
    }

    static void showing(int k) {
        waitFor(() -> Engine.screenState == 2 && Engine.dialogTimer == 1 && Engine.messageIndex == k, 10000);
    }

    /** Puts units at pixel positions in one frame: unit, x, y, unit, x, y, ... */
    static void place(int... units) {
        now(() -> {
            for (int i = 0; i < units.length; i += 3) setPosition(Engine.actors[units[i]], units[i + 1], units[i + 2]);
        });
    }

    /** Puts actor a at pixel (x, y) at once; call it between two frames. */
    static void setPosition(Actor a, int x, int y) {
        // Positions are fixed point with 8 fraction bits: pixel 100 is 25600. The previous
        // position is set alike so no step between the two is seen.
        a.x = a.prevX = x << 8;
        a.y = a.prevY = y << 8;
    }

    /** Moves lift or boss p to its last waypoint, where it stops as at the end of its ride. */
    static void endRide(int p) {
        now(() -> {
            Entity e = Engine.platforms[p];
            int last = e.waypointCount - 1;
            e.phase = e.preparedStep = last;
            e.x = e.waypointX[last];
            e.y = e.waypointY[last];
        });
    }

    /** Sets collision code c, in one frame, on the 8-pixel cells covering the pixel box (x0, y0)-(x1, y1). */
    static void setCollisionCode(int x0, int y0, int x1, int y1, int c) {
        now(() -> {
            for (int y = y0 >> 3; y <= y1 >> 3; y++)
                for (int x = x0 >> 3; x <= x1 >> 3; x++) {
                    // 32 cells per row, 2 bits each, four to a byte, first cell in the high bits.
                    // Cell (3, 1): k = 35, byte 8, shift 0.
                    int k = (y << 5) + x, shift = 6 - 2 * (k & 3);
                    // c must be 0 to 3; a larger code would spill into the neighbouring cell's
                    // bits.
                    Engine.collisionMap[k >> 2] = (byte) (Engine.collisionMap[k >> 2] & ~(3 << shift) | c << shift);
                }
        });
    }

    static void save(int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : ints) out.writeInt(i);
        RecordStore store = RecordStore.openRecordStore("V", true);
        // The first save adds record 1; later saves overwrite it, so this helper never adds a
        // second record.
        if (store.getNumRecords() == 0) store.addRecord(bytes.toByteArray(), 0, bytes.size());
        else store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Record 1 of RecordStore "V" as ints. */
    static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("V", false);
        // Big-endian, as DataOutputStream wrote it; trailing bytes short of a whole int are
        // dropped.
        IntBuffer ints = ByteBuffer.wrap(store.getRecord(1)).asIntBuffer();
        store.closeRecordStore();
        int[] a = new int[ints.remaining()];
        ints.get(a);
        return a;
    }

    static void press(int key) {
        MILEENTRY.instance.gameScreen.keyPressed(key);
    }

    static void release(int key) {
        MILEENTRY.instance.gameScreen.keyReleased(key);
    }

    /** Holds a key for two frames, then lets it go for two. */
    static void tap(int key) {
        // Each edge is held for two frames so the engine sees press and release in separate
        // frames.
        press(key);
        frames(2);
        release(key);
        frames(2);
    }

    /** Waits n engine frames, counted by Engine.screenTicks (reads of GameScreen.frameCount from this thread were seen a frame late). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) now(() -> { });
    }

    /** Runs r just after the engine's frame (Engine.screenTicks), while the game thread waits for the next. */
    static void now(Runnable r) {
        int n = Engine.screenTicks;
        long end = System.currentTimeMillis() + 10000;
        // Spins until the tick counter moves, so r runs right after a frame; no tick in 10 s means
        // the game thread is stuck.
        while (Engine.screenTicks == n) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game thread stopped");
            Thread.yield();
        }
        r.run();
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
