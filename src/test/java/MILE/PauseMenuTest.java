package MILE;

import static MILE.PlayControlsTest.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Scanner;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order fixes the run order. Every test starts from the main menu that menu() reaches once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    @BeforeClass
    public static void menu() {
        Host.toMenu();
    }

    /**
     * Returning to the main menu after every test lets the next one enter a mission fresh,
     * whatever screen the test ended on.
     */
    @After
    public void leave() {
        Host.quitToMenu();
    }

    static void pause() {
        Host.tap(Host.PAUSE);
        assertPauseMenu();
    }

    /**
     * These tests take screen state 5 with menu screen 3 as the pause menu.
     */
    static void assertPauseMenu() {
        assertEquals(5, Engine.screenState);
        assertEquals(3, Engine.menuScreen);
    }

    /** Checks that play goes on: the 6 key walks the active unit right. */
    static void assertPlaying() {
        assertEquals(2, Engine.screenState);
        // Holding 6 for three frames must move the active unit right. A game that is still paused
        // would leave x unchanged.
        int x = unit(Engine.activeIndex).x;
        hold(KEY_NUM6, 3);
        assertTrue(unit(Engine.activeIndex).x > x);
    }

    /** The first ']'-ended entry of a text file of the chosen language, as the game reads it. */
    static String firstText(String name) throws Exception {
        // Engine.language indexes this array, so only 0 to 4 are valid.
        String lang = new String[] {"UK", "FR", "IT", "DE", "ES"}[Engine.language];
        try (InputStream in = PauseMenuTest.class.getResourceAsStream("/T/" + lang + "/" + name)) {
            // Entries end with ']'. substring(1) drops the entry's first character, and carriage
            // returns are removed so the text compares equal whatever the line endings.
            return new Scanner(in, "ISO-8859-1").useDelimiter("]").next().substring(1).replace("\r", "");
        }
    }

    // Job 6: the pause key opens the pause menu; Resume returns to play with the timer where it stood.
    @Test
    public void a_pauseKeyAndResumeKeepTheTimer() throws Exception {
        Host.enter(0);
        // Wait until the timer has started and fallen below 30, so the pause has a running value
        // to hold.
        Host.waitFor(() -> Engine.startTimePending == 0 && Engine.timeLeft < 30, 3000);
        pause();
        assertEquals(0, Engine.menuCursor);
        long left = Engine.timeLeft;
        // The timer must not run during this 2.5 s wait. The check after resuming allows only one
        // unit of drift.
        Thread.sleep(2500);
        assertPauseMenu();
        Host.tap(KEY_NUM5);
        assertEquals(2, Engine.screenState);
        Host.frames(2);
        // One unit of slack covers a tick landing in the two frames after resuming.
        assertTrue("time left " + Engine.timeLeft + " of " + left, Engine.timeLeft >= left - 1);
        assertPlaying();
    }

    // Job 6: hiding the canvas during play (a call comes in) opens the pause menu, which stays after it shows again.
    @Test
    public void b_hiddenCanvasPauses() throws Exception {
        Host.enter(0);
        Display display = Display.getDisplay(MILEENTRY.instance);
        Host.frames(1);
        // Showing another Displayable hides the game canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Host.waitFor(() -> Engine.screenState == 5, 3000);
        // Once the canvas is back, the game must stay paused rather than resume by itself.
        display.setCurrent(MILEENTRY.instance.gameScreen);
        Host.frames(3);
        assertPauseMenu();
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        assertPlaying();
    }

    // Job 6: Objectives lists each objective line with done or not done, and 5 goes back to the pause menu.
    @Test
    public void c_objectivesShowDoneAndNotDone() throws Exception {
        Host.enter(1);
        clearEnemies();
        int[] key = Engine.itemTable[0];
        // Positions are fixed-point with 8 fraction bits. This places the unit 12 px below the
        // key, so walking up reaches it.
        Host.place(0, px(key[0]), px(key[1]) + 12);
        Host.press(KEY_NUM2);
        Host.waitFor(() -> Engine.missionFlags[0] == 1, 3000);
        Host.release(KEY_NUM2);
        closeMessage();
        pause();
        Host.choose(1);
        assertEquals(4, Engine.menuScreen);
        // hintTexts[9] is the whole objectives text and 10 to 12 are its lines. Each line is
        // followed by labels[4][0] or labels[4][1]; only the first is done once the key is taken.
        String text = Engine.hintTexts[9];
        assertTrue(text, text.startsWith(Engine.labels[4][9]));
        assertTrue(text, text.contains(Engine.hintTexts[10] + Engine.labels[4][0]));
        assertTrue(text, text.contains(Engine.hintTexts[11] + Engine.labels[4][1]));
        assertTrue(text, text.contains(Engine.hintTexts[12] + Engine.labels[4][1]));
        Host.tap(KEY_NUM5);
        assertPauseMenu();
        Host.choose(0);
        assertPlaying();
    }

    // Job 6: Sound switches the sound and its label, and again back.
    @Test
    public void d_soundToggles() throws Exception {
        Host.enter(0);
        pause();
        int sound = Engine.soundOption;
        String on = Engine.labels[2][2], off = Engine.labels[2][5];
        Host.choose(2);
        // XOR with 1 flips between 0 and 1. The option, the canvas flag and both labels must all
        // follow it.
        assertEquals(sound ^ 1, Engine.soundOption);
        assertEquals(sound ^ 1, MILEENTRY.instance.gameScreen.soundEnabled);
        assertEquals(off, Engine.labels[2][2]);
        assertEquals(off, Engine.labels[1][1]);
        assertPauseMenu();
        Host.choose(2);
        assertEquals(sound, Engine.soundOption);
        assertEquals(sound, MILEENTRY.instance.gameScreen.soundEnabled);
        assertEquals(on, Engine.labels[2][2]);
    }

    // Job 6: Help shows H.txt; 5 returns to play with the mission's texts back.
    @Test
    public void e_helpShowsTextAndReturnsToPlay() throws Exception {
        Host.enter(0);
        pause();
        Host.choose(3);
        // The wait allows the help text to load.
        Host.waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 8, 3000);
        Host.frames(2);
        assertEquals(firstText("H.txt"), Engine.hintTexts[0]);
        Host.waitFor(() -> Engine.revealedChars >= 10, 3000);
        Host.tap(KEY_NUM5);
        // Closing help must reload the mission's first text into hintTexts[0].
        assertEquals(firstText("M1.txt"), Engine.hintTexts[0]);
        assertPlaying();
    }

    // Job 6: Quit asks first: No goes back to the pause menu, Yes to the main menu.
    @Test
    public void f_quitAsksForConfirmation() throws Exception {
        Host.enter(0);
        pause();
        Host.choose(4);
        assertEquals(5, Engine.screenState);
        // Menu screen 20 asks for confirmation with the cursor on the first choice, so 5 there
        // goes back.
        assertEquals(20, Engine.menuScreen);
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        assertPauseMenu();
        Host.choose(4);
        // Choice 1 leaves for the main menu: screen state 1, menu screen 0.
        Host.choose(1);
        assertEquals(1, Engine.screenState);
        assertEquals(0, Engine.menuScreen);
    }
}
