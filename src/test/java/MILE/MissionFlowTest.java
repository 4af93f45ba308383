package MILE;

import static MILE.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All methods share one running game and one store, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowTest {
    @BeforeClass
    public static void start() {
        Host.toMenu();
        // Tests run at 100 and drop to 20 only while sampling frame by frame.
        GameScreen.frameRate = 100;
    }

    // Job 1: Continue opens the briefing of the mission reached; 5 builds it and play starts.
    @Test
    public void a_briefingThenBuild() throws Exception {
        // Modes are zero-based: mode 3 is mission 4.
        Host.save(3, Engine.soundOption, 1, 1);
        now(() -> Engine.mode = 3);
        cursor(0);
        tap(FIVE);
        briefing();
        assertEquals(3, Engine.mode);
        assertEquals(1, Engine.language);
        String briefing = "MISSION 4 BRIEFING\nPRESS 5 TO START";
        assertEquals(briefing, Engine.hintTexts[0]);
        int[] before = new int[2], after = new int[2];
        // At the slower rate, five frames give a measurable count.
        GameScreen.frameRate = 20;
        now(() -> { before[0] = Engine.revealedChars; before[1] = Engine.screenTicks; });
        frames(5);
        now(() -> { after[0] = Engine.revealedChars; after[1] = Engine.screenTicks; });
        GameScreen.frameRate = 100;
        // One character is revealed per frame.
        assertEquals(after[1] - before[1], after[0] - before[0]);
        // The line feed counts as a character, so full length means both lines are shown.
        Host.waitFor(() -> Engine.revealedChars == briefing.length(), 5000);
        assertEquals(briefing, Engine.textLines[0] + "\n" + Engine.textLines[1]);

        tap(FIVE);
        Host.waitFor(() -> Engine.screenState == 2, 10000);
        // 48 tiles of 16 pixels give 768 pixels; the collision map holds 16 bytes per tile row, 48
        // × 16 = 768; path links take one byte per 8-pixel cell, 96 rows × 32 = 3072.
        assertEquals(768, Engine.levelHeight);
        assertEquals(768, Engine.collisionMap.length);
        assertEquals(3072, Engine.cellLinks.length);
        assertEquals(70, Engine.cells.length);
        assertEquals(Engine.tileSpriteCount, Engine.tileSprites.length);
        assertEquals(736, Engine.actors[0].y >> 8);
        assertEquals(752, Engine.actors[1].y >> 8);
        for (int i = 0; i < 7; i++) assertEquals(16, Engine.itemTable[i][4]);
    }

    // Job 2: each mode is built and runs frames: units placed, lifts moving, camera on the active unit.
    @Test
    public void b_everyModeBuildsAndRuns() throws Exception {
        // Map heights are in tiles; cast is the actor count per mode.
        int[] height = {32, 32, 32, 48, 178, 48, 178}, cast = {13, 15, 7, 15, 18, 15, 18};
        for (int m = 0; m < 7; m++) {
            enter(m);
            String at = "mode " + m;
            assertEquals(at, height[m], Engine.tileMap.length);
            assertEquals(at, m == 1 ? 16 : 11, Engine.tileMap[0].length);
            assertEquals(at, 16 * height[m], Engine.collisionMap.length);
            assertEquals(at, cast[m], Engine.actors.length);
            assertEquals(at, m == 0 ? 0 : 1, Engine.twoCharacters);
            assertEquals(at, m == 4 || m == 6 ? 1 : 0, Engine.appendFlag);
            // Bit m of the mask says whether image i is loaded in mode m.
            for (int i = 0; i < 13; i++) assertEquals(at + " image " + i, (Engine.imageModeMask[i] >> m & 1) != 0, Engine.images[i] != null);
            int liftY = Engine.platforms[0].y;
            long before = Engine.timeLeft;
            frames(60);
            assertEquals(at, 2, Engine.screenState);
            now(() -> {
                Actor unit = Engine.actors[Engine.activeIndex];
                int x = (unit.x >> 8) - GameScreen.cameraX, y = (unit.y >> 8) - GameScreen.cameraY;
                // The view is 176 × 140 pixels.
                assertTrue(at + " unit at " + x + "," + y + " in view", x >= 0 && x < 176 && y >= 0 && y < 140);
            });
            if (m == 4 || m == 6) {
                // In modes 4 and 6 unit 0 rides lift 0 at 2048 above it, 8 pixels in fixed point.
                now(() -> assertEquals(at, Engine.platforms[0].y - 2048, Engine.actors[0].y));
                assertTrue(at, Engine.platforms[0].y < liftY);
            }
            if (m == 0) {
                // Over a second passes so the timer has dropped by at least one.
                Thread.sleep(1100);
                assertTrue(at, Engine.timeLeft < before && Engine.timeLeft > 0);
            }
            if (m == 2) {
                assertEquals(0, Engine.platforms[1].active);
                for (int i = 2; i < 7; i++) assertEquals(1, Engine.actors[i].state);
            }
        }
    }

    // Job 2: mission 3 right after mission 1 loads its own path links, and a retried mission
    // builds its path cells again from the links it kept.
    @Test
    public void b_pathLinksPerMissionAndRetry() throws Exception {
        enter(0);
        byte[] links = Engine.cellLinks;
        enter(2);
        assertNotSame(links, Engine.cellLinks);
        // Marks two link codes in the kept array; the retry rebuilds cell 0 from them, spanning
        // 640 to 879.
        now(() -> Engine.cellLinks[640] = Engine.cellLinks[879] = 1);
        enter(2);
        assertEquals(640, Engine.cells[0].start);
        assertEquals(879, Engine.cells[0].end);
    }

    // Job 3 and a harmless mistake: a message waits out its delay, shows one character a frame,
    // stays open when 5 comes before 10 characters, and closes on 5 after that.
    @Test
    public void c_messageDelayRevealAndClose() throws Exception {
        enter(0);
        frames(10);
        tap(FIVE);
        Host.waitFor(() -> Engine.actorData[0][6] == 1, 3000);
        int[] shot = new int[1];
        GameScreen.frameRate = 20;
        now(() -> {
            for (int k = 1; k < 5; k++) {
                // Zeroes column 5 and sets column 6 for entries 1 to 4.
                Engine.actorData[k][5] = 0;
                Engine.actorData[k][6] = 1;
            }
            shot[0] = Engine.screenTicks;
        });
        for (int i = 0; i < 8; i++) {
            now(() -> {
                int k = Engine.screenTicks - shot[0];
                // The timer counts 4, 3, 2, 1 and then holds at 1; from frame 5 one character
                // shows per frame, so frame 6 shows 2.
                assertEquals("frame " + k, Math.max(5 - k, 1), Engine.dialogTimer);
                if (k > 4) {
                    assertEquals("frame " + k, k - 4, Engine.revealedChars);
                    assertEquals(Engine.hintTexts[1].substring(0, k - 4), Engine.textLines[0]);
                }
            });
        }
        now(() -> {
            // The press lands before 10 characters, so the message must stay open.
            assertTrue(Engine.revealedChars < 9);
            Host.press(FIVE);
        });
        frames(2);
        Host.release(FIVE);
        GameScreen.frameRate = 100;
        frames(2);
        assertEquals(1, Engine.dialogTimer);
        assertEquals(1, Engine.messageIndex);
        // The limit is 30 while message 1 is open and 60 once it closes.
        assertEquals(30, Engine.timeLimit);

        close(1);
        frames(1);
        assertEquals(0, Engine.dialogTimer);
        assertEquals(60, Engine.timeLimit);
        for (int k = 5; k < 11; k++) assertEquals(20, Engine.actorData[k][5]);
    }

    // Job 4, mode 0: the result needs 70 % of the 39 targets; 27 replays mission 1, 28 opens mission 2.
    @Test
    public void d0_mission1NeedsSeventyPercent() throws Exception {
        // 70 % of 39 is 27.3, so 27 hits replay mission 1 and 28 open mission 2.
        enter(0);
        mission1(27);
        next(0);
        enter(0);
        mission1(28);
        next(1);
    }

    /** Plays mission 1 through its five steps to the result, with `hits` targets hit. */
    private static void mission1(int hits) {
        now(() -> {
            for (int k = 0; k < 5; k++) Engine.actorData[k][5] = 0;
        });
        close(1);
        now(() -> {
            for (int k = 5; k < 11; k++) Engine.actorData[k][4] = 0;
        });
        close(2);
        Host.waitFor(() -> Engine.dialogTimer == 0 && Engine.actors[0].selectedItem == 1, 3000);
        tap(FIVE);
        tap(FIVE);
        close(3);
        frames(3);
        int y = Engine.platforms[0].y;
        frames(3);
        assertEquals(2, Engine.actors[0].state);
        assertTrue(Engine.platforms[0].y < y);
        endRide(0);
        close(4);
        frames(3);
        endRide(0);
        showing(5);
        now(() -> {
            // Column 6 marks a target as hit; the first `hits` of the 39 are marked.
            for (int k = 0; k < 39; k++) Engine.actorData[k][6] = k < hits ? 1 : 0;
        });
        // At the slower rate, 5 lands after 10 characters but before the text is done, so the
        // result stays open.
        GameScreen.frameRate = 20;
        Host.waitFor(() -> Engine.revealedChars >= 10, 3000);
        tap(FIVE);
        GameScreen.frameRate = 100;
        assertEquals(5, Engine.messageIndex);
        assertEquals(1, Engine.dialogTimer);
        Host.waitFor(() -> Engine.revealedChars == Engine.hintTexts[5].length(), 5000);
        tap(FIVE);
    }

    // Job 4, mode 1: the key, the gate opened with it, both units at the exit; mission 3 is next.
    @Test
    public void d1_mission2() throws Exception {
        enter(1);
        place(0, Engine.itemTable[0][0] >> 8, Engine.itemTable[0][1] >> 8);
        close(1);
        // Three presses of * move the selection to item 8.
        for (int i = 0; i < 3; i++) tap(STAR);
        assertEquals(8, Engine.actors[0].selectedItem);
        place(0, 200, 236);
        tap(FIVE);
        close(2);
        place(0, 170, 24, 1, 200, 24);
        close(3);
        next(2);
    }

    // Job 4, mode 2: every soldier shot down until the respawns run out, the boss starts and is
    // shot down; mission 4 is next.
    @Test
    public void d2_mission3() throws Exception {
        enter(2);
        Host.waitFor(() -> {
            now(() -> {
                // Health is zeroed every frame until the respawns run out and message 2 opens.
                for (int i = 2; i < 7; i++) if (Engine.actors[i].state > 0) Engine.actors[i].health = 0;
            });
            return Engine.messageIndex == 2 && Engine.dialogTimer > 0;
        }, 20000);
        close(2);
        frames(3);
        int y = Engine.platforms[1].y;
        frames(5);
        assertTrue(Engine.platforms[1].y > y);
        place(0, 112, (Engine.platforms[1].y >> 8) + 60);
        now(() -> {
            Engine.actors[0].direction = 6;
            // One point left, so a single shot downs the boss.
            Engine.boss1Health = 1;
        });
        tap(FIVE);
        close(3);
        next(3);
    }

    // Job 4, mode 3: the six pick-ups touched (the helicopter takes the last one away), both units
    // in the end zone; mission 5 is next.
    @Test
    public void d3_mission4() throws Exception {
        enter(3);
        for (int i = 0; i < 6; i++) place(0, Engine.itemTable[i][0] >> 8, Engine.itemTable[i][1] >> 8);
        close(1);
        // Column 5 of the sixth item drops to 0 once it is taken away.
        Host.waitFor(() -> Engine.itemTable[5][5] == 0, 3000);
        place(0, 64, 30, 1, 100, 30);
        close(3);
        next(4);
    }

    // Job 4, mode 4: the lift at the top, the hidden item found; mission 6 is next.
    @Test
    public void d4_mission5() throws Exception {
        enter(4);
        endRide(0);
        showing(1);
        assertEquals(0, Engine.appendFlag);
        close(1);
        place(0, Engine.itemTable[0][0] >> 8, Engine.itemTable[0][1] >> 8);
        close(3);
        next(5);
    }

    // Job 4, mode 5: part A leads straight into part B; the charges set, the escape in time; mission 7 is next.
    @Test
    public void d5_mission6() throws Exception {
        enter(5);
        toPartBPlanted();
        place(0, 170, 24, 1, 200, 24);
        close(4);
        next(6);
    }

    /** From the start of mission 6: the charges, the meeting point, part B, and the three charges set. */
    private static void toPartBPlanted() {
        place(0, Engine.itemTable[0][0] >> 8, Engine.itemTable[0][1] >> 8);
        close(1);
        place(0, 62, 128, 1, 82, 128);
        close(2);
        Host.waitFor(() -> Engine.screenState == 2 && Engine.missionFlags[1] == 1, 5000);
        assertEquals(32, Engine.tileMap.length);
        assertEquals(16, Engine.tileMap[0].length);
        assertNotNull(Engine.images[3]);
        tap(STAR);
        tap(STAR);
        assertEquals(6, Engine.actors[0].selectedItem);
        for (int i = 1; i < 4; i++) {
            place(0, Engine.itemTable[i][0] >> 8, Engine.itemTable[i][1] >> 8);
            tap(FIVE);
        }
        close(3);
        frames(2);
        // Setting the charges restarts the clock at 30.
        assertEquals(30, Engine.timeLeft);
    }

    // Job 4, mode 6: the lift at the top, both bosses and the guards above it down; the game is
    // finished: main menu, mission 0 saved, Continue hidden.
    @Test
    public void d6_mission7() throws Exception {
        enter(6);
        endRide(0);
        close(2);
        place(0, 88, 130);
        now(() -> {
            Engine.boss1Health = 0;
            Engine.boss2Health = 0;
            // 288 << 8 is pixel row 288 in fixed point; only guards above it are downed.
            for (int i = 2; i < Engine.actors.length; i++) if (Engine.actors[i].y < 288 << 8) Engine.actors[i].health = 0;
        });
        close(3);
        atMenu();
        assertEquals(0, Engine.mode);
        // Finishing the game saves mission 0.
        assertEquals(0, record()[0]);
        assertEquals(1, Engine.menuCursor);
    }

    // Job 5: a unit killed by the mine it steps on; the defeat message, the main menu with the
    // save unchanged, and Continue retries the mission.
    @Test
    public void e1_heroDownThenRetry() throws Exception {
        enter(1);
        int[] saved = record();
        place(0, 44, 424);
        Host.press(LEFT);
        // Left is held until the mine's blast brings health to 0.
        Host.waitFor(() -> Engine.actors[0].health <= 0, 3000);
        Host.release(LEFT);
        close(4);
        atMenu();
        assertArrayEquals(saved, record());
        assertEquals(0, Engine.menuCursor);
        tap(FIVE);
        next(1);
    }

    // Job 5, mode 5: the time runs out after the charges are set; the charges go off and the
    // main menu follows with the save unchanged.
    @Test
    public void e2_mission6TimeRunsOut() throws Exception {
        enter(5);
        int[] saved = record();
        toPartBPlanted();
        // startTime is in milliseconds; moving it back 31 s runs out the 30-second limit.
        now(() -> Engine.startTime -= 31000);
        close(6);
        Host.waitFor(() -> Engine.focusTimer > 0, 3000);
        atMenu();
        assertEquals(5, Engine.mode);
        assertArrayEquals(saved, record());
    }

    /** The briefing of mission m + 1 is open and mission m saved as reached. */
    private static void next(int m) throws Exception {
        briefing();
        assertEquals(m, Engine.mode);
        assertEquals(m, record()[0]);
        // The heading shows m + 1 because modes are zero-based.
        assertEquals("MISSION " + (m + 1) + " BRIEFING", Engine.hintTexts[0].split("\n")[0]);
    }
}
