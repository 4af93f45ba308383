/*
 * Runs the MIDlet twice against one file-backed RMS, kept under a fresh temporary user.home, to
 * show that saved settings persist. The first run shares the test's class loader, so Engine and
 * MILEENTRY statics are read directly. The second run gets its own loader, so its Engine class and
 * gameScreen are reached only through the reflective helpers get, z, frames, key and tap. Tests
 * depend on the state left by earlier ones, and name order fixes the sequence.
 */
package MILE;

import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Two runs of the MIDlet over one file RMS under a temporary user.home: the first through the
 * system class loader, the second (a real restart) in MicroEmulator's own MIDlet class loader,
 * read by reflection. Each test goes on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
    /**
     * The second run's MIDlet, which the test cannot cast to MILEENTRY because another class
     * loader defined it.
     */
    static Object midlet;
    /**
     * Engine as loaded by the second run's loader; its statics are separate from those of the
     * Engine this test sees.
     */
    static Class<?> engine;

    @BeforeClass
    public static void firstRun() throws Exception {
        // A new temporary home directory means the file RMS starts empty, giving the first run its
        // defaults.
        System.setProperty("user.home", Files.createTempDirectory("mile-home").toString());
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "MILE.MILEENTRY"});
        // Ready once the MIDlet instance exists and its game screen is shown, or fail after 10 s.
        Host.waitFor(() -> MILEENTRY.instance != null && MILEENTRY.instance.gameScreen != null
                && MILEENTRY.instance.gameScreen.isShown(), 10000);
    }

    static Object get(Object owner, String name) {
        try {
            // A Class argument selects a static field, read with a null owner; any other object
            // has its instance field read.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static int z(String name) {
        return (Integer) get(engine, name);
    }

    static void frames(int n) {
        Object screen = get(midlet, "gameScreen");
        // Target is the current frame count plus n, read from the second run's screen.
        int end = (Integer) get(screen, "frameCount") + n;
        Host.waitFor(() -> (Integer) get(screen, "frameCount") >= end, 10000);
    }

    static void key(String method, int code) throws Exception {
        Object screen = get(midlet, "gameScreen");
        // Found by reflection because the screen's class comes from the second run's loader.
        Method m = screen.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(screen, code);
    }

    static void tap(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        // Two frames after both press and release let the game see each edge.
        frames(2);
    }

    // Jobs 6 and 5: a first run starts with the defaults; Quit > Yes saves and ends the MIDlet.
    @Test
    public void a_firstRunDefaultsThenQuitYesSavesAndEnds() throws Exception {
        MILEENTRY first = MILEENTRY.instance;
        Host.waitFor(() -> Engine.screenState == 1, 15000);
        // Sets a frame rate of 40 on the first run.
        GameScreen.frameRate = 40;
        Host.frames(2);
        assertEquals(5, Engine.menuScreen);
        // Expected defaults on an empty RMS: mode 0, sound 1, language flag 0, language 0.
        assertArrayEquals(new int[] {0, 1, 0, 0}, new int[] {Engine.mode, Engine.soundOption, Engine.languageChosen, Engine.language});
        for (int i = 0; i < 3; i++) Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.menuScreen == 0, 3000);
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.menuScreen == 2, 3000);
        Host.frames(2);
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM5);
        assertEquals(0, Engine.soundOption);
        Host.tap(KEY_NUM2);
        Host.tap(KEY_NUM2);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.menuScreen == 0, 3000);
        // Mode is set directly, so the saved record can be checked with mode 3.
        Engine.mode = 3;
        Host.frames(2);
        assertArrayEquals(new int[] {0, 1, 1, 3}, Host.record());
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM8);
        Host.tap(KEY_NUM5);
        Host.waitFor(() -> Engine.screenState == 5 && Engine.menuScreen == 20, 3000);
        Host.tap(KEY_NUM8);
        // Pressed directly on the first run's screen; the test then waits for MILEENTRY.instance
        // to clear.
        first.gameScreen.keyPressed(KEY_NUM5);
        Host.waitFor(() -> MILEENTRY.instance == null, 5000);
        assertEquals(1, GameScreen.exitRequested);
        assertNull(MIDletBridge.getMIDletContext(first));
        // After Yes, the record holds mode 3 together with sound 0.
        assertArrayEquals(new int[] {3, 0, 1, 3}, Host.record());
    }

    // Jobs 6 and 1: after a restart, boot loads mission, sound, language flag and language, and applies the sound option.
    @Test
    public void b_settingsSurviveRestart() throws Exception {
        // Without --usesystemclassloader, MicroEmulator loads the MIDlet in its own loader, which
        // the next assertion confirms.
        Headless.main(new String[] {"--rms", "file", "MILE.MILEENTRY"});
        midlet = MIDletBridge.getCurrentMIDlet();
        assertNotSame(MILEENTRY.class, midlet.getClass());
        engine = midlet.getClass().getClassLoader().loadClass("MILE.Engine");
        Host.waitFor(() -> z("screenState") == 1, 20000);
        frames(2);
        assertArrayEquals(new int[] {3, 0, 1, 3}, new int[] {z("mode"), z("soundOption"), z("languageChosen"), z("language")});
        // The loaded sound option is applied to the screen and to the menu label.
        assertEquals(0, get(get(midlet, "gameScreen"), "soundEnabled"));
        assertEquals("SOUND OFF", ((String[][]) get(engine, "labels"))[1][1]);
        assertEquals(0, z("menuScreen"));
        assertEquals(0, z("menuCursor"));
    }

    // Job 4: the menu click goes through the MMAPI player only while sound is on.
    @Test
    public void c_menuClickPlaysOnlyWithSoundOn() throws Exception {
        Object screen = get(midlet, "gameScreen");
        Object[] slots = (Object[]) get(get(screen, "engine"), "slots");
        Player player = (Player) get(slots[0], "player");
        List<String> events = new CopyOnWriteArrayList<>();
        player.addPlayerListener((p, event, data) -> events.add(event));
        tap(KEY_NUM8);
        tap(KEY_NUM8);
        tap(KEY_NUM5);
        Host.waitFor(() -> z("menuScreen") == 2, 3000);
        frames(10);
        // With sound off, the player's media time stays 0 and its listener gets no events.
        assertEquals(0, player.getMediaTime());
        assertTrue(events.isEmpty());
        tap(KEY_NUM8);
        tap(KEY_NUM5);
        assertEquals(1, get(screen, "soundEnabled"));
        Host.waitFor(() -> events.contains(PlayerListener.END_OF_MEDIA), 5000);
        // Once sound is on, the player reaches end of media and pendingSound is back to -1.
        assertEquals(-1, get(screen, "pendingSound"));
    }
}
