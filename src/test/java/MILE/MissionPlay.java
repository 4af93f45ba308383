package MILE;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Ways into and out of the missions for the mission tests, by the keys a player uses. */
final class MissionPlay {
    static final int FIVE = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8, STAR = Canvas.KEY_STAR, LEFT = 2, PAUSE = 22;

    /** Runs r just after the engine's frame (Z.blinkTick), while the game thread waits for the next. */
    static void now(Runnable r) {
        int n = Z.blinkTick;
        long end = System.currentTimeMillis() + 10000;
        while (Z.blinkTick == n) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game thread stopped");
            Thread.yield();
        }
        r.run();
    }

    /** Waits n engine frames (Host.frames counts frameCount, which this thread may see late). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) now(() -> { });
    }

    /** Holds a key down for a whole frame, then up for one. */
    static void tap(int key) {
        Host.press(key);
        frames(2);
        Host.release(key);
        frames(2);
    }

    /** From any screen into mission m (its briefing is used if open), as if m had been reached. */
    static void enter(int m) throws Exception {
        if (!(Z.cameraX2 == 1 && Z.cursorPhase == 1 && Z.mode == m)) {
            quit();
            if (m > 0) {
                Host.save(m, Z.optionToggle, 1, 0);
                now(() -> Z.mode = m);
            }
            cursor(m > 0 ? 0 : 1);
            tap(FIVE);
            Host.waitFor(() -> Z.cameraX2 == 1 && Z.cursorPhase == 1 && Z.mode == m, 5000);
        }
        tap(FIVE);
        Host.waitFor(() -> Z.cameraX2 == 2, 10000);
        frames(2);
    }

    static void cursor(int item) {
        for (int i = 0; i < 6 && Z.hasFocus != item; i++) tap(DOWN);
        if (Z.hasFocus != item) throw new AssertionError("menu item " + item + " not reached");
    }

    /** To the main menu: a briefing is started, a message closed, play left by the pause menu's Quit, Yes. */
    static void quit() {
        Host.waitFor(() -> {
            if (Z.cameraX2 == 1 && Z.cursorPhase == 0) return true;
            if (Z.cameraX2 == 2 && Z.pauseTimer == 0) tap(PAUSE);
            else if (Z.cameraX2 == 5 && (Z.cursorPhase == 3 || Z.cursorPhase == 20)) {
                cursor(Z.cursorPhase == 3 ? 4 : 1);
                tap(FIVE);
            } else if (Z.cameraX2 == 5 || Z.cameraX2 == 1 || Z.pauseTimer == 1 && Z.flagV >= 10 && Z.active == 1) tap(FIVE);
            else frames(1);
            return false;
        }, 20000);
    }

    /** Waits until message k is open and may be closed, then presses 5. */
    static void close(int k) {
        showing(k);
        Host.waitFor(() -> Z.flagV >= 10 && Z.active == 1, 10000);
        tap(FIVE);
    }

    static void showing(int k) {
        Host.waitFor(() -> Z.cameraX2 == 2 && Z.pauseTimer == 1 && Z.flagK == k, 10000);
    }

    /** Puts units at pixel positions in one frame: unit, x, y, unit, x, y, ... */
    static void place(int... units) {
        now(() -> {
            for (int i = 0; i < units.length; i += 3) {
                Actor a = Z.sprites[units[i]];
                a.x = a.prevX = units[i + 1] << 8;
                a.y = a.prevY = units[i + 2] << 8;
            }
        });
    }

    /** Moves lift or boss p to its last waypoint, where it stops as at the end of its ride. */
    static void endRide(int p) {
        now(() -> {
            Entity e = Z.platforms[p];
            int last = e.waypointCount - 1;
            e.phase = e.preparedStep = last;
            e.x = e.waypointX[last];
            e.y = e.waypointY[last];
        });
    }

    /** Sets collision code c on the 8-pixel cells of row y from pixel x0 up to x1. */
    static void band(int x0, int x1, int y, int c) {
        now(() -> {
            for (int x = x0; x < x1; x += 8) {
                int k = (y >> 3 << 5) + (x >> 3), shift = 6 - 2 * (k & 3);
                Z.screenBuffer[k >> 2] = (byte) (Z.screenBuffer[k >> 2] & ~(3 << shift) | c << shift);
            }
        });
    }

    /** Record 1 of RecordStore "V" as ints. */
    static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("V", true);
        IntBuffer ints = ByteBuffer.wrap(store.getRecord(1)).asIntBuffer();
        store.closeRecordStore();
        int[] a = new int[ints.remaining()];
        ints.get(a);
        return a;
    }
}
