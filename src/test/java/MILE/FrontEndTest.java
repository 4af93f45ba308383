/*
 * Drives the MIDlet's front end through one scripted first run, with one JUnit test per step and
 * static fields shared across all of them. The MIDlet is started once and its GameScreen kept.
 * Each test then uses Host's key taps, frame waits, choices and record reads, plus direct writes
 * to Engine's static fields, to pass through the intro, language choice, main menu, options, quit,
 * new game and continue. Tests run in name order, so the letter prefixes fix their sequence, and
 * each test assumes the screen the previous one left. The z_ test destroys the MIDlet, so it must
 * stay last.
 */
package MILE;

import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Front end on a first run (empty RMS): each test starts where the one before it ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    static MILEENTRY midlet;
    static GameScreen screen;

    /**
     * Runs once before every test, so all tests act on the same MIDlet and screen.
     */
    @BeforeClass
    public static void boot() {
        midlet = Host.start();
        screen = midlet.gameScreen;
    }

    /**
     * Reads what was drawn into GameCanvas's private offscreen buffer rather than what the display
     * shows. Masking drops the alpha byte, so 0xFF8DAED4 compares as 0x8DAED4. A reflection
     * failure becomes an AssertionError and fails the test.
     */
    static int pixel(int x, int y) {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            // With scanlength 1 and a 1x1 area, getRGB fills exactly this one element.
            int[] rgb = new int[1];
            ((Image) f.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for intro panel n, which spans frameRate*2 ticks. The tick count must sit strictly
     * inside that window with a margin, and both sample pixels must match. For example, if
     * frameRate were 10, f is 20, and panel 1 is accepted only at ticks 22 to 38.
     */
    static void panel(int n, int rgb) {
        int f = GameScreen.frameRate * 2;
        Host.waitFor(() -> Engine.screenTicks > n * f + 1 && Engine.screenTicks < (n + 1) * f - 1
                && pixel(1, 1) == rgb && pixel(88, 102) == 0xA0A0A0, 8000);
    }

    // Job 1: boot loads the sound slot, the three intro panels play, then the menus come.
    @Test
    public void a_bootLoadsSoundAndPlaysIntroPanels() {
        // Slot 0's player is checked only once state 0 is reached.
        Host.waitFor(() -> Engine.screenState == 0, 5000);
        assertNotNull(screen.engine.slots[0].player);
        panel(0, 0xFFFFFF);
        panel(1, 0x8DAED4);
        panel(2, 0xFFFFFF);
        Host.waitFor(() -> Engine.screenState == 1, 5000);
        // frameRate is changed only after the panel windows have been checked against its boot
        // value.
        GameScreen.frameRate = 40;
    }

    // Job 2: a first run forces the language menu; 2/8 move (wrapping), 5 chooses, saves, reloads labels.
    @Test
    public void b_firstRunForcesLanguageChoice() throws Exception {
        Host.waitFor(() -> Engine.menuScreen == 5, 5000);
        Host.frames(2);
        assertEquals(0, Engine.languageChosen);
        assertEquals(0, Engine.menuCursor);
        // Holding the old array reference lets the test show that a language choice installs a new
        // labels array.
        String[][] labels = Engine.labels;
        Host.tap(KEY_NUM8);
        assertEquals(1, Engine.menuCursor);
        // From 1, two ups go to 0 and then wrap to 4, the last entry.
        Host.tap(KEY_NUM2);
        Host.tap(KEY_NUM2);
        assertEquals(4, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        Host.atMenu();
        assertEquals(4, Engine.language);
        // The last value in the saved record is the chosen language.
        assertArrayEquals(new int[] {0, 1, 1, 4}, Host.record());
        assertNotSame(labels, Engine.labels);
        assertEquals("LANGUAGE ES", Engine.labels[1][0]);
    }

    // Job 3: the cursor wraps and skips the hidden Continue until a later mission is reached.
    @Test
    public void c_mainMenuCursorSkipsHiddenContinue() {
        Host.atMenu();
        // The main menu opens on entry 1 while Continue, entry 0, is hidden.
        assertEquals(1, Engine.menuCursor);
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM8);
        assertEquals(3, Engine.menuCursor);
        // From 3, down wraps to 1 and skips 0. Likewise, up from 1 lands on 3.
        Host.tap(KEY_NUM8);
        assertEquals(1, Engine.menuCursor);
        Host.tap(KEY_NUM2);
        assertEquals(3, Engine.menuCursor);
        // While mode is 0, pixel (58,170) stays black for eight frames. Setting mode to 1 must
        // turn it white, after which down from 3 reaches 0.
        for (int i = 0; i < 8; i++, Host.frames(1)) assertEquals(0, pixel(58, 170));
        Engine.mode = 1;
        Host.waitFor(() -> pixel(58, 170) == 0xFFFFFF, 3000);
        Host.tap(KEY_NUM8);
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM2);
        // Mode is reset to 0 so the cursor skips 0 again.
        Engine.mode = 0;
        Host.tap(KEY_NUM8);
        assertEquals(1, Engine.menuCursor);
    }

    // Job 3, a harmless mistake: Continue while the save holds mission 0 does nothing.
    @Test
    public void d_continueWithoutSavedMissionDoesNothing() throws Exception {
        Host.atMenu();
        // A nonzero mode makes Continue reachable while the record's first value is still 0.
        Engine.mode = 2;
        Host.tap(KEY_NUM2);
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        Host.frames(4);
        assertEquals(0, Engine.mode);
        assertEquals(1, Engine.screenState);
        assertEquals(0, Engine.menuScreen);
        // After 5 on Continue, the mode is back at 0, the main menu is still shown and the saved
        // mission is unchanged.
        assertEquals(0, Host.record()[0]);
    }

    // Job 4: Options opens; Sound toggles the option, the label and GameScreen's sound flag.
    @Test
    public void e_optionsSoundToggle() {
        Host.atMenu();
        Host.choose(2);
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        // The label shown with sound on is kept for comparison after toggling back.
        String on = Engine.labels[1][1];
        Host.frames(2);
        Host.choose(1);
        // Choosing Sound clears both Engine's option and the screen's flag.
        assertEquals(0, Engine.soundOption);
        assertEquals(0, screen.soundEnabled);
        assertEquals("SOUND OFF", Engine.labels[1][1]);
        // The cursor stays on Sound, so 5 toggles it on again.
        Host.tap(KEY_NUM5);
        assertEquals(1, Engine.soundOption);
        assertEquals(1, screen.soundEnabled);
        assertEquals(on, Engine.labels[1][1]);
    }

    // Job 4: Credits shows C.txt and Help shows H.txt, each closed with 5; Back leaves Options.
    @Test
    public void f_optionsCreditsHelpBack() {
        // This test begins inside Options, where e_ left off.
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        Host.choose(2);
        Host.waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 7, 3000);
        Host.frames(2);
        // The text loaded for the screen is held in hintTexts[0].
        assertTrue(Engine.hintTexts[0].contains("CREDITS SCREEN"));
        Host.tap(KEY_NUM5);
        Host.atMenu();
        Host.choose(2);
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        Host.frames(2);
        Host.choose(3);
        Host.waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 8, 3000);
        Host.frames(2);
        assertTrue(Engine.hintTexts[0].contains("HELP SCREEN"));
        Host.tap(KEY_NUM5);
        Host.atMenu();
        Host.choose(2);
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        Host.frames(2);
        // Entry 4 is Back, which returns to the main menu.
        Host.choose(4);
        Host.atMenu();
    }

    // Job 2: every language can be chosen later from Options > Language, and is saved.
    @Test
    public void g_everyLanguageFromOptions() throws Exception {
        // Languages 0 to 3 are chosen here; language 4 was already chosen in b_.
        for (int lang = 0; lang < 4; lang++) {
            Host.atMenu();
            Host.choose(2);
            Host.waitFor(() -> Engine.menuScreen == 2, 3000);
            Host.frames(2);
            Host.choose(0);
            Host.waitFor(() -> Engine.menuScreen == 5, 3000);
            Host.frames(2);
            Host.choose(lang);
            Host.atMenu();
            assertEquals(lang, Engine.language);
            assertArrayEquals(new int[] {0, 1, 1, lang}, Host.record());
            // Each index maps to two letters of "UKFRITDE": 0 UK, 1 FR, 2 IT, 3 DE.
            assertEquals("LANGUAGE " + "UKFRITDE".substring(2 * lang, 2 * lang + 2), Engine.labels[1][0]);
        }
    }

    // Job 5: main menu Quit opens the confirmation; No returns to the menu.
    @Test
    public void h_quitNoReturnsToMenu() {
        Host.atMenu();
        Host.choose(3);
        Host.waitFor(() -> Engine.screenState == 5 && Engine.menuScreen == 20, 3000);
        Host.frames(2);
        // The confirmation opens on entry 0, so 5 answers No.
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        Host.atMenu();
        assertEquals(0, GameScreen.exitRequested);
    }

    // Job 3: New game saves mission 0 and opens the first briefing.
    @Test
    public void i_newGameSavesMission0AndOpensBriefing() throws Exception {
        Host.atMenu();
        // Mission 4 is written first so the test can show that New game overwrites it with 0.
        Host.save(4, 1, 1, Engine.language);
        Host.choose(1);
        Host.waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 1, 3000);
        Host.frames(2);
        assertEquals(0, Host.record()[0]);
        assertTrue(Engine.hintTexts[0].contains("MISSION 1 BRIEFING"));
    }

    // Job 7: with the Exit command on the screen, code 22 still pauses play and 21 selects on the main menu.
    @Test
    public void j_softKeysStillWork() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // This continues from the briefing left open by i_, and 5 starts play in state 2.
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.screenState == 2, 10000);
        Host.frames(2);
        // Raw key code 22 goes straight to the display and opens the pause menu, menu 3.
        display.keyPressed(22);
        Host.waitFor(() -> Engine.screenState == 5 && Engine.menuScreen == 3, 3000);
        display.keyReleased(22);
        Host.tap(KEY_NUM2);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.menuScreen == 20, 3000);
        // In the quit confirmation, entry 1 with 5 leaves play for the main menu, unlike No in h_.
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM5);
        Host.atMenu();
        Host.tap(KEY_NUM8);
        assertEquals(2, Engine.menuCursor);
        // Key code 21 selects the entry under the cursor, here Options at 2.
        display.keyPressed(21);
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        display.keyReleased(21);
        Host.frames(2);
        Host.choose(4);
        Host.atMenu();
    }

    // Job 3: Continue with a saved mission above 0 opens that mission's briefing.
    @Test
    public void k_continueOpensSavedMissionBriefing() throws Exception {
        Host.save(3, 1, 1, Engine.language);
        // Mode is set to 3 to match the saved mission, so Continue can be reached.
        Engine.mode = 3;
        Host.frames(2);
        Host.tap(KEY_NUM2);
        assertEquals(0, Engine.menuCursor);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.screenState == 1 && Engine.menuScreen == 1, 3000);
        Host.frames(2);
        assertEquals(3, Engine.mode);
        // A saved mission of 3 opens the briefing headed MISSION 4, so missions are counted from
        // 0.
        assertTrue(Engine.hintTexts[0].contains("MISSION 4 BRIEFING"));
    }

    // Job 7: the host's Exit command (the screen's EXIT Command through its listener) destroys the MIDlet.
    @Test
    public void z_exitCommandDestroysMidlet() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Command exit = null;
        // Searches the current displayable's commands for the one of type EXIT.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getCommandType() == Command.EXIT) exit = c;
        }
        assertNotNull(exit);
        // The command is dispatched through the display, as the host would do it, rather than by
        // calling the MIDlet directly.
        display.commandAction(exit, display.getCurrent());
        // Once destroyed, the MIDlet has dropped its screen and MIDletBridge no longer has a
        // context for it.
        assertNull(midlet.gameScreen);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
