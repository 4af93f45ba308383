package MILE;

import static MILE.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All methods share one running game and one store, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionRulesTest {
    @BeforeClass
    public static void start() {
        Host.toMenu();
        GameScreen.frameRate = 100;
    }

    // Mission-text parser: the first byte skipped, ']' ends an entry, line feeds kept, empty entries.
    @Test
    public void a_missionTexts() throws Exception {
        enter(1);
        String[] expected = {"MISSION 2 BRIEFING\nPRESS 5 TO START", "ITEM PICKED UP", "GATE OPENED", "EXIT REACHED",
            "HERO DOWN\nMISSION FAILED", "", "", "", "", "", "\nKEY: ", "\nGATE: ", "\nEXIT: ", "", ""};
        assertArrayEquals(expected, Engine.hintTexts);
    }

    // Collision codes: code 1 stops a walking unit; a unit whose edge meets a corner slides past it.
    @Test
    public void b_walls() throws Exception {
        quiet(1);
        // A wall row from x 64 to 143 at y 264; unit 0 walking up from y 300 at x 100 must stop at
        // y 276.
        setCollisionCode(64, 264, 143, 264, 1);
        walkUp();
        assertEquals(100, Engine.actors[0].x >> 8);
        assertEquals(276, Engine.actors[0].y >> 8);
        setCollisionCode(64, 264, 143, 264, 0);
        // Only the cell from 88 to 95 is wall, so the unit's edge meets a corner and it slides
        // right past.
        setCollisionCode(88, 264, 95, 264, 1);
        walkUp();
        assertTrue(Engine.actors[0].y >> 8 < 264);
        assertTrue(Engine.actors[0].x >> 8 > 100);
    }

    // Line of sight: a guard facing a unit sees it across open ground and code 1, not across code 2
    // or while facing away; a guard already alerted sees it whatever its facing, and shoots it.
    @Test
    public void c_sight() throws Exception {
        quiet(1);
        // Each case: code on the row between them, guard facing, alerted before, alerted expected.
        // An alerted guard turns to 2; otherwise its facing stays.
        int[][] cases = {{0, 2, 0, 1}, {1, 2, 0, 1}, {2, 2, 0, 0}, {0, 6, 0, 0}, {0, 6, 1, 1}};
        for (int[] c : cases) {
            setCollisionCode(80, 368, 127, 368, c[0]);
            now(() -> {
                guard(3, 104, 340, c[1]).alerted = (byte) c[2];
                unit(0, 100, 400, 6);
                unit(1, 240, 40, 6);
            });
            frames(2);
            String at = "code " + c[0] + " facing " + c[1] + " alerted " + c[2];
            assertEquals(at, c[3], Engine.actors[3].alerted);
            assertEquals(at, c[3] == 1 ? 2 : c[1], Engine.actors[3].direction);
        }
        // The alerted guard shoots until unit 0 drops below 10 health.
        Host.waitFor(() -> Engine.actors[0].health < 10, 5000);
    }

    // Path cells: the partner called by # takes the cells' route round a wall to its leader.
    @Test
    public void d_paths() throws Exception {
        quiet(1);
        // Two wall rows from x 0 to 127 separate the units, so the route must go round at the
        // right.
        setCollisionCode(0, 144, 127, 144, 1);
        setCollisionCode(0, 152, 127, 152, 1);
        now(() -> {
            unit(0, 40, 100, 6);
            unit(1, 40, 190, 6);
            for (int i = 0; i < 70; i++) {
                Record r = Engine.cells[i];
                // All 70 cells are reset so only cells 0 to 2 below carry the route.
                r.start = r.end = 0;
                r.state = 2;
                r.area = 1;
                for (int j = 0; j < 7; j++) r.neighbors[j] = -1;
            }
            cell(0, 640, 879, 1);
            cell(1, 336, 887, 0, 2);
            cell(2, 320, 559, 1);
        });
        tap(Canvas.KEY_POUND);
        Host.waitFor(() -> Math.hypot(Engine.actors[0].x - Engine.actors[1].x, Engine.actors[0].y - Engine.actors[1].y) < 24 << 8, 5000);
        // The partner's path is three points ending in -1: (128, 192), (160, 152), (128, 112).
        assertArrayEquals(new int[] {128, 160, 128, -1}, Arrays.copyOf(Engine.actors[1].pathX, 4));
        assertArrayEquals(new int[] {192, 152, 112, -1}, Arrays.copyOf(Engine.actors[1].pathY, 4));
    }

    /** Cell i as buildCellLinks makes it: the 16-pixel tiles from code start to code end. */
    private static void cell(int i, int start, int end, int... neighbors) {
        Record r = Engine.cells[i];
        r.start = start;
        r.end = end;
        for (int j = 0; j < neighbors.length; j++) r.neighbors[j] = (byte) neighbors[j];
    }

    // Shots: a unit's shot passes its own partner and code 1 and takes a point from a guard; code 2
    // stops it.
    @Test
    public void e_shots() throws Exception {
        quiet(1);
        // Each case: code on the row between, guard health expected from 3. Code 1 lets the shot
        // through (2); code 2 stops it (3).
        int[][] cases = {{1, 2}, {2, 3}};
        for (int[] c : cases) {
            setCollisionCode(80, 344, 127, 344, c[0]);
            now(() -> {
                guard(3, 100, 330, 6);
                unit(0, 100, 400, 6);
                unit(1, 100, 365, 2);
            });
            tap(FIVE);
            Host.waitFor(() -> {
                for (int[] b : Engine.bullets) if (b[5] != 0) return false;
                return true;
            }, 3000);
            assertEquals("code " + c[0], c[1], Engine.actors[3].health);
            // The partner stands between shooter and guard and must keep all 10 health.
            assertEquals(10, Engine.actors[1].health);
            now(() -> Engine.actors[3].health = 3);
        }
    }

    // Blasts: a grenade bursts at the end of its flight and kills the actors within 24 pixels of
    // the burst, not those further away.
    @Test
    public void f_grenade() throws Exception {
        quiet(3);
        now(() -> {
            unit(0, 40, 600, 0);
            unit(1, 150, 740, 2);
            // Guard 4 stands 30 pixels above guard 2; only guard 2 is expected to die.
            guard(2, 82, 596, 0).state = 4;
            guard(4, 82, 566, 0).state = 4;
        });
        tap(STAR);
        assertEquals(1, Engine.actors[0].selectedItem);
        tap(FIVE);
        Host.waitFor(() -> Engine.actors[2].state < 0, 3000);
        frames(5);
        assertEquals(4, Engine.actors[4].state);
        assertEquals(3, Engine.actors[4].health);
    }

    // Mission 1: a mine's blast does not kill the unit there but opens message 6.
    @Test
    public void g_mineInMission1() throws Exception {
        enter(0);
        now(() -> {
            // Column 5 is zeroed for entries 0 to 4.
            for (int k = 0; k < 5; k++) Engine.actorData[k][5] = 0;
        });
        close(1);
        Host.waitFor(() -> Engine.dialogTimer == 0, 3000);
        place(0, 100, 200);
        Host.press(LEFT);
        Host.waitFor(() -> Engine.messageIndex == 6, 3000);
        Host.release(LEFT);
        close(6);
        assertEquals(10, Engine.actors[0].health);
        // The blast leaves the unit at full health and missionFlags[1] at 0.
        assertEquals(0, Engine.missionFlags[1]);
    }

    // Save record: Continue reads record 1 only and a short record sets what it holds; a save
    // leaves one 16-byte record.
    @Test
    public void h_saveRecord() throws Exception {
        enter(1);
        quitToMenu();
        int sound = Engine.soundOption;
        RecordStore store = RecordStore.openRecordStore("V", true);
        // A 4-byte record 1 holding 4 and a second record holding 2; Continue must take mission 4
        // from record 1 alone and leave the sound option as it was.
        store.setRecord(1, new byte[] {0, 0, 0, 4}, 0, 4);
        store.addRecord(new byte[] {0, 0, 0, 2}, 0, 4);
        store.closeRecordStore();
        now(() -> Engine.mode = 1);
        cursor(0);
        tap(FIVE);
        briefing();
        assertEquals(4, Engine.mode);
        assertEquals(sound, Engine.soundOption);
        assertEquals("MISSION 5 BRIEFING", Engine.hintTexts[0].split("\n")[0]);
        tap(FIVE);
        Host.waitFor(() -> Engine.screenState == 2, 5000);
        quitToMenu();
        cursor(1);
        tap(FIVE);
        Host.waitFor(() -> Engine.menuScreen == 1, 5000);
        store = RecordStore.openRecordStore("V", true);
        // New game rewrites the store as one record of four ints, 16 bytes.
        assertEquals(1, store.getNumRecords());
        assertEquals(16, store.getRecordSize(1));
        store.closeRecordStore();
        assertArrayEquals(new int[] {0, sound, 1, 0}, record());
    }

    // Job 2, turrets: a turret that sees a unit fires bursts at it, and turns to follow it.
    @Test
    public void i_turret() throws Exception {
        enter(4);
        endRide(0);
        close(1);
        place(0, 90, 388, 1, 150, 250);
        Host.waitFor(() -> Engine.actors[0].health < 10, 5000);
        assertEquals(1, Engine.actors[8].alerted);
        assertEquals(0, Engine.actors[8].direction);
        place(0, 60, 330);
        Host.waitFor(() -> Engine.guns[7].frame == 27 && Engine.actors[8].direction == 6, 3000);
    }

    /** Enters mission m and takes its guards away, for rules that need only the actors a test places. */
    private static void quiet(int m) throws Exception {
        enter(m);
        now(() -> {
            // Actors 0 and 1 are the units; state 0 takes every other actor out of play.
            for (int i = 2; i < Engine.actors.length; i++) Engine.actors[i].state = 0;
        });
    }

    private static Actor unit(int i, int x, int y, int direction) {
        Actor a = Engine.actors[i];
        setPosition(a, x, y);
        a.direction = direction;
        // Clears alert and walk frame so a placed actor starts still.
        a.alerted = 0;
        a.walkFrame = 0;
        return a;
    }

    private static Actor guard(int i, int x, int y, int direction) {
        Actor a = unit(i, x, y, direction);
        a.state = 1;
        a.health = 3;
        // autoMove 0 keeps a guard where it was placed.
        a.autoMove = 0;
        return a;
    }

    /** Unit 0 at (100, 300) holds the up key for 20 frames. */
    private static void walkUp() {
        now(() -> unit(0, 100, 300, 6));
        // Key code 1 is the up key.
        Host.press(1);
        frames(20);
        Host.release(1);
        frames(2);
    }
}
