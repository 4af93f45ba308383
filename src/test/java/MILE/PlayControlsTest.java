/*
 * Shared keypad helpers and one test per play control, run in name order, each entering a mission
 * through Host and quitting back to the menu afterwards. Most tests drive the game by holding or
 * tapping keys for a counted number of frames, then read Engine and Actor fields directly.
 * Positions are kept with 8 fraction bits, so px converts them before comparing with map pixels.
 * Several tests move enemies away with clearEnemies or paint a strip of collision code 3 next to a
 * unit, so that a walk stops at a chosen spot.
 */
package MILE;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayControlsTest {
    /**
     * Same values as the MIDP Canvas game actions, sent here as raw key codes. Being declared in
     * this class, they take precedence over the wildcard-imported Canvas names.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6;

    @BeforeClass
    public static void menu() {
        Host.toMenu();
    }

    @After
    public void leave() {
        Host.quitToMenu();
    }

    static void closeMessage() {
        // Waits until the dialog timer reads 1 and every character of the current message has been
        // revealed, so the 5 tap falls on a finished message.
        Host.waitFor(() -> Engine.dialogTimer == 1 && Engine.revealedChars >= Engine.hintTexts[Engine.messageIndex].length(), 10000);
        Host.tap(KEY_NUM5);
        // Done once the dialog timer moves off 1 or the game leaves screen state 2; either one
        // means the message no longer holds the keys.
        Host.waitFor(() -> Engine.dialogTimer != 1 || Engine.screenState != 2, 5000);
    }

    static void hold(int key, int frames) {
        Host.press(key);
        Host.frames(frames);
        Host.release(key);
        // One extra frame lets the game handle the release before the caller reads positions.
        Host.frames(1);
    }

    static Actor unit(int i) {
        return Engine.actors[i];
    }

    /** Moves every enemy soldier to the map's top right corner, off screen. */
    static void clearEnemies() {
        Host.now(() -> {
            // Actors from index 2 up are moved; indices 0 and 1 are the player units. The x is the
            // map width in pixels, columns × 16, minus 8, so 40 columns gives 632.
            for (int i = 2; i < Engine.actorCount; i++) Host.setPosition(Engine.actors[i], (Engine.mapColumns << 4) - 8, 8);
        });
    }

    static int px(int v) {
        // Drops the 8 fraction bits: 76800 >> 8 = 300 px.
        return v >> 8;
    }

    // Job 1: every movement key (numbers, the phone's codes, a device's negative arrow codes) walks
    // the unit its way; a wall stops it, a diagonal slides along it.
    @Test
    public void a_movementKeysWallsAndCamera() throws Exception {
        Host.enter(0);
        // Each row is key code, expected x sign, expected y sign; the last four are negative
        // codes.
        int[][] keys = {{KEY_NUM2, 0, -1}, {KEY_NUM8, 0, 1}, {KEY_NUM4, -1, 0}, {KEY_NUM6, 1, 0},
            {KEY_NUM1, -1, -1}, {KEY_NUM3, 1, -1}, {KEY_NUM7, -1, 1}, {KEY_NUM9, 1, 1},
            {UP, 0, -1}, {DOWN, 0, 1}, {LEFT, -1, 0}, {RIGHT, 1, 0}, {-1, 0, -1}, {-2, 0, 1}, {-3, -1, 0}, {-4, 1, 0}};
        Actor u = unit(0);
        for (int[] k : keys) {
            int x = u.x, y = u.y;
            hold(k[0], 3);
            // Only the sign of the movement is checked, so a row passes whatever the speed.
            assertEquals("key " + k[0] + " x", k[1], Integer.signum(u.x - x));
            assertEquals("key " + k[0] + " y", k[2], Integer.signum(u.y - y));
        }
        int y = px(u.y), camera = GameScreen.cameraY;
        hold(KEY_NUM2, 20);
        int moved = y - px(u.y);
        // Twenty frames of walking up must cover at least 45 px. The camera must then have
        // scrolled between 8 px less and 40 px more than that.
        assertTrue(moved >= 45);
        assertTrue("camera follows", camera - GameScreen.cameraY >= moved - 8 && camera - GameScreen.cameraY <= moved + 40);

        Host.place(0, 48, 300);
        // Wall strip from x 72 to 87; the unit at x 48 walks right into it.
        Host.setCollisionCode(72, 280, 87, 340, 3);
        hold(KEY_NUM6, 12);
        // The unit must stop with its x plus 5 still short of 72, yet past 60.
        assertTrue("stopped by the wall", px(u.x) + 5 < 72 && px(u.x) > 60);
        assertEquals(300, px(u.y));
        int x = u.x;
        hold(KEY_NUM9, 6);
        assertEquals("still at the wall", x, u.x);
        // The 9 diagonal presses into the wall: x stays put, while y rises at least 7 px from 300.
        assertTrue("slid along it", px(u.y) >= 307);
    }

    // Harmless mistake: 0 in a one-unit mission changes nothing.
    @Test
    public void b_switchKeyInOneUnitMissionDoesNothing() throws Exception {
        Host.enter(0);
        int x = unit(0).x;
        Host.tap(KEY_NUM0);
        hold(KEY_NUM6, 3);
        assertEquals(0, Engine.activeIndex);
        assertTrue(unit(0).x > x);
    }

    // Job 5: walking next to a gun emplacement gives item 4; * selects it and mounts, 4/6 turn it, 5 fires.
    @Test
    public void c_mountTurnAndFireGunEmplacement() throws Exception {
        Host.enter(0);
        Animator gun = Engine.guns[0];
        Host.place(0, px(gun.x) - 20, px(gun.y));
        // Strip just right of the gun, so walking right stops the unit next to it instead of
        // carrying it past.
        Host.setCollisionCode(px(gun.x) + 4, px(gun.y) - 24, px(gun.x) + 11, px(gun.y) + 24, 3);
        Host.press(KEY_NUM6);
        // Keeps walking until flag 4 is set and the gun state reads 0.
        Host.waitFor(() -> unit(0).flags[4] == 1 && gun.state == 0, 3000);
        Host.release(KEY_NUM6);
        Host.frames(1);
        Host.tap(KEY_STAR);
        assertEquals(4, unit(0).selectedItem);
        assertEquals(2, unit(0).state);
        assertEquals(1, gun.state);
        // When mounted, the unit sits at the gun's x.
        assertEquals(gun.x, unit(0).x);
        int frame = gun.frame;
        hold(KEY_NUM4, 3);
        assertTrue(gun.frame < frame);
        // The unit's direction follows the gun frame: frame 18 gives (18 << 3) / 36 = 4.
        assertEquals((gun.frame << 3) / 36, unit(0).direction);
        frame = gun.frame;
        hold(KEY_NUM6, 3);
        assertTrue(gun.frame > frame);
        Host.tap(KEY_NUM5);
        int shots = 0;
        // Counts bullet rows whose column 5 is non-zero and whose column 4 equals 4. At least two
        // must be present right after one tap.
        for (int[] b : Engine.bullets) if (b[5] != 0 && b[4] == 4) shots++;
        assertTrue("burst fired", shots >= 2);
        assertEquals(gun.x, unit(0).x);
    }

    // Job 5: beside the gun before it is freed, * picks item 4 and 5 fires nothing; play goes on.
    @Test
    public void c_fireItemFourBesideTakenGun() throws Exception {
        Host.enter(0);
        Animator gun = Engine.guns[0];
        Host.place(0, px(gun.x) - 10, px(gun.y));
        Host.frames(1);
        Host.tap(KEY_STAR);
        assertEquals(4, unit(0).selectedItem);
        assertEquals(1, gun.state);
        Host.tap(KEY_NUM5);
        // The unit is left with no gun index, so nothing is mounted.
        assertEquals(-1, unit(0).gunIndex);
    }

    // Job 2: 0 hands control to the other unit, which the keys then move; the idle one re-selects its gun.
    @Test
    public void d_switchUnits() throws Exception {
        Host.enter(1);
        clearEnemies();
        Host.tap(KEY_STAR);
        assertEquals(5, unit(0).selectedItem);
        Host.tap(KEY_NUM0);
        assertEquals(1, Engine.activeIndex);
        // Switching away resets the first unit's selected item from 5 to 0.
        assertEquals(0, unit(0).selectedItem);
        int x0 = unit(0).x, x1 = unit(1).x;
        hold(KEY_NUM6, 3);
        assertTrue(unit(1).x > x1);
        assertEquals(x0, unit(0).x);
        Host.tap(KEY_NUM0);
        assertEquals(0, Engine.activeIndex);
    }

    // Job 4: # makes the partner follow the active unit (straight: no path cells); # again stops it.
    @Test
    public void e_partnerFollows() throws Exception {
        Host.enter(1);
        clearEnemies();
        Host.tap(KEY_POUND);
        assertEquals(1, unit(0).following);
        int y1 = unit(1).y;
        hold(KEY_NUM2, 15);
        assertTrue("partner walked after", px(y1 - unit(1).y) >= 20);
        // The partner has to line up with the active unit's x to within 3 px, so it walked
        // straight.
        assertTrue(Math.abs(px(unit(1).x - unit(0).x)) <= 3);
        Host.tap(KEY_POUND);
        assertEquals(0, unit(0).following);
        int x = unit(1).x, y = unit(1).y;
        hold(KEY_NUM2, 8);
        // Once following stops, 8 frames of walking leave the partner exactly where it was.
        assertEquals(x, unit(1).x);
        assertEquals(y, unit(1).y);
    }

    // Job 3: the medkit (selected with *) heals the partner within 20 px and is used up.
    @Test
    public void f_medkitHealsPartner() throws Exception {
        Host.enter(1);
        clearEnemies();
        unit(1).health = 3;
        Host.tap(KEY_STAR);
        assertEquals(5, unit(0).selectedItem);
        Host.press(KEY_NUM8);
        // Walks down until the partner is less than 18 px away in y, which is inside the 20 px
        // reach.
        Host.waitFor(() -> px(unit(1).y - unit(0).y) < 18, 3000);
        Host.release(KEY_NUM8);
        Host.frames(1);
        Host.tap(KEY_NUM5);
        assertEquals(10, unit(1).health);
        assertEquals(0, unit(0).flags[5]);
        assertEquals(0, unit(0).selectedItem);
    }

    // Job 3: facing a mine shows the hint; item 7 and 5 defuse it, and it no longer blows up.
    @Test
    public void g_defuseFacedMine() throws Exception {
        Host.enter(1);
        clearEnemies();
        int[] mine = Engine.actorData[0];
        // Places the unit 29 px right of the mine and 8 px below it.
        int x = px(mine[0]) + 29, y = px(mine[1]) + 8;
        Host.place(0, x, y);
        // Strip to the unit's left, so holding 4 turns the unit to direction 4 without moving it
        // toward the mine.
        Host.setCollisionCode(x - 13, y - 24, x - 6, y + 24, 3);
        hold(KEY_NUM4, 2);
        assertEquals(4, unit(0).direction);
        assertEquals(2, Engine.helpStage);
        Host.tap(KEY_STAR);
        // Two taps move the selection on to item 7.
        Host.tap(KEY_STAR);
        assertEquals(7, unit(0).selectedItem);
        Host.tap(KEY_NUM5);
        assertEquals(0, mine[4]);
        assertEquals(1, mine[6]);
        assertEquals(0, unit(0).selectedItem);
        // Clears the strip so the unit can walk left across the mine's place.
        Host.setCollisionCode(x - 13, y - 24, x - 6, y + 24, 0);
        hold(KEY_NUM4, 6);
        assertTrue(px(unit(0).x) < x - 12);
        Host.frames(4);
        // A few frames after the crossing, health still reads 10.
        assertEquals(10, unit(0).health);
    }

    // Jobs 5 and 3: walking onto the key picks it up; the gate blocks until the key is used with 5 near it.
    @Test
    public void h_pickUpKeyAndOpenGate() throws Exception {
        Host.enter(1);
        clearEnemies();
        int[] key = Engine.itemTable[0];
        Host.place(0, px(key[0]), px(key[1]) + 12);
        Host.press(KEY_NUM2);
        // Walks up from 12 px below the key until flag 8 is set; the key row's column 5 then reads
        // 0.
        Host.waitFor(() -> unit(0).flags[8] == 1, 3000);
        Host.release(KEY_NUM2);
        assertEquals(0, key[5]);
        assertEquals(0, unit(0).selectedItem);
        closeMessage();
        Host.place(0, 200, 284);
        hold(KEY_NUM2, 12);
        // Twelve frames of walking up from y 284 leave the unit at 270 or lower on the map, held
        // by the gate.
        assertTrue("gate blocks", px(unit(0).y) >= 270);
        Host.tap(KEY_STAR);
        Host.tap(KEY_STAR);
        // Three taps step the selection to item 8.
        Host.tap(KEY_STAR);
        assertEquals(8, unit(0).selectedItem);
        Host.tap(KEY_NUM5);
        assertEquals(1, Engine.missionFlags[1]);
        assertEquals(0, unit(0).flags[8]);
        assertEquals(0, unit(0).selectedItem);
        closeMessage();
        hold(KEY_NUM2, 12);
        // After the gate opens, the same walk gets above y 256.
        assertTrue("gate open", px(unit(0).y) < 256);
    }

    // Job 3: the gun spends ammunition and hurts an enemy, a wall stops its shot, a grenade's blast kills.
    @Test
    public void i_fireWeapons() throws Exception {
        Host.enter(2);
        clearEnemies();
        Host.place(1, 150, 40);
        Host.place(0, 40, 300);
        Actor u = unit(0), a = Engine.actors[2], b = Engine.actors[3], c = Engine.actors[4];
        Host.press(KEY_NUM6);
        // Walks right until the unit faces direction 0, so the shots that follow go right.
        Host.waitFor(() -> u.direction == 0, 2000);
        Host.release(KEY_NUM6);
        Host.frames(1);
        int x = px(u.x), y = px(u.y);

        Host.place(3, x + 44, y);
        b.direction = 4;
        // Wall strip between the unit and enemy b, 44 px away.
        Host.setCollisionCode(x + 16, y - 16, x + 31, y + 16, 3);
        Host.tap(KEY_NUM5);
        // One shot uses one round: 50 becomes 49.
        assertEquals(49, u.itemCount[0]);
        Host.frames(3);
        // Every bullet row is either inactive or has a non-zero column 12.
        for (int[] s : Engine.bullets) assertTrue("shot ended at the wall", s[5] == 0 || s[12] != 0);
        // Enemy b still has 2 health, so the wall took the shot.
        assertEquals(2, b.health);
        Host.setCollisionCode(x + 16, y - 16, x + 31, y + 16, 0);
        // Moves b out of the way before enemy a is tested with no wall.
        Host.place(3, (Engine.mapColumns << 4) - 8, 8);

        Host.place(2, x + 24, y);
        a.direction = 4;
        Host.tap(KEY_NUM5);
        assertEquals(48, u.itemCount[0]);
        Host.waitFor(() -> a.health < 2, 3000);
        Host.place(2, (Engine.mapColumns << 4) - 8, 8);

        Host.tap(KEY_STAR);
        // One star tap selects item 1, which is thrown here as the grenade.
        assertEquals(1, u.selectedItem);
        Host.place(4, x + 56, y);
        c.direction = 4;
        Host.tap(KEY_NUM5);
        assertEquals(2, u.itemCount[1]);
        Host.waitFor(() -> c.health <= 0, 3000);
        // The target 56 px away dies while the thrower survives.
        assertTrue(u.health > 0);
    }

    // Job 3: in mission 6 part B, * selects the charges and 5 plants one at a plant spot.
    @Test
    public void j_plantCharge() throws Exception {
        Host.enter(5);
        int[] charges = Engine.itemTable[0];
        // Placing the unit 2 px below the charges is enough to pick them up, with no key held.
        Host.place(0, px(charges[0]), px(charges[1]) + 2);
        Host.waitFor(() -> Engine.missionFlags[0] == 1, 3000);
        closeMessage();
        Host.place(0, px(Engine.markerX), px(Engine.markerY));
        // Both units are set at the marker, the second 10 px to its right.
        Host.place(1, px(Engine.markerX) + 10, px(Engine.markerY));
        closeMessage();
        // Waits for play to resume with mission flag 1 set.
        Host.waitFor(() -> Engine.screenState == 2 && Engine.missionFlags[1] == 1, 5000);
        Host.frames(2);
        clearEnemies();
        int[] spot = Engine.itemTable[1];
        assertEquals(40, spot[4]);
        Host.place(0, px(spot[0]) + 10, px(spot[1]) + 10);
        // At most nine taps, so the loop cannot run forever if item 6 is never reached.
        for (int i = 0; i < 9 && unit(0).selectedItem != 6; i++) Host.tap(KEY_STAR);
        assertEquals(3, unit(0).itemCount[6]);
        Host.tap(KEY_NUM5);
        assertEquals(2, unit(0).itemCount[6]);
        // Planting moves the spot's column 4 from 40 to 41 and sets column 5 of item row 4.
        assertEquals(41, spot[4]);
        assertEquals(1, Engine.itemTable[4][5]);
    }
}
