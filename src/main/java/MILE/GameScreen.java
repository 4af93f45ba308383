/*
 * Runs the game's frame loop on its own thread and owns the screen, camera, input and sound state
 * that Engine code reaches through static fields and helpers. Each frame, run first latches input
 * with updateKeyState. It then sets screenGraphics so Engine.showScreen can draw through the
 * static draw helpers, calls flushGraphics, and lets updateSounds play any sound queued by
 * triggerSound. Key callbacks write raw states into keys at any time, and updateKeyState turns
 * them into per-frame snapshots, so input stays fixed within a frame. moveCamera keeps cameraX and
 * cameraY inside the bounds given to setCameraBounds, using the play-area size set by updateView.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Loading the class builds one GameScreen here, which in turn builds an Engine;
     * MILEENTRY.startApp creates its own separate instance for display.
     */
    static GameScreen instance = new GameScreen();

    /**
     * stopThread only nulls this reference; the run loops never read it and end only through
     * exitRequested and restartRequested.
     */
    private volatile Thread thread = null;
    Engine engine;

    /**
     * run checks exitRequested only after the inner loop ends, so ending the app needs
     * restartRequested set as well.
     */
    static int exitRequested = 0;
    static int restartRequested = 0;

    final int stepLimit = 60;

    final int stepA = 1;
    final int stepB = 1;
    final int stepC = 0;
    final int stepD = 1;
    final int stepE = 1;
    final int stepF = 1;

    // Target frames per second
    static int frameRate = 18;
    /**
     * Written by run as 1000 divided by the milliseconds measured since the last frame started.
     */
    static long fps = 0;
    int frameCount = 0;

    // Random seed
    static int randomState = 564356;

    // Engine resource names
    static final String[] imagePaths = new String[]{
            "/D/f1",
			"/D/f2"
    };

    // Screen
    static Graphics screenGraphics;
    /**
     * Logical screen size; the draw helpers clip and cull against it, and updateView lays out the
     * play area from it.
     */
    static int screenWidth = 176;
    static int screenHeight = 204;

    // View rect
    static int viewX = 0;
    /**
     * viewX and viewY place the play area on screen; updateView sets them and drawSpriteWorld adds
     * them to every world position.
     */
    static int viewY = 0;

    // Camera bounds X
    static int cameraMaxX = 0;
    static int cameraMinX = 0;
    /**
     * viewWidth and viewHeight are the play-area size; moveCamera centres on its target with half
     * of each and clamps against cameraMaxX - viewWidth and cameraMaxY - viewHeight.
     */
    static int viewWidth = 0;

    // Camera bounds Y
    static int cameraMaxY = 0;
    static int cameraMinY = 0;
    static int viewHeight = 0;

    // Cam
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * 1 after a moveCamera call that left both cameraX and cameraY unchanged, otherwise 0.
     */
    static int cameraStill = 0;
    /**
     * Counts down by one per moveCamera call; while it is above zero, each call adds a random
     * jitter to both axes.
     */
    static int shake = 0;
    /**
     * Running estimate of image memory that loadImage grows by 2 bytes per pixel.
     */
    static int imageBytes = 0;

    int tileSize = 16;
    /**
     * tileShift is log2 of tileSize, so shifting by 4 multiplies or divides by 16.
     */
    int tileShift = 4;

    int playerSpeed = 16;
    int enemySpeed = 16;
    int bulletSpeed = 16;

    int animStep = 2;

    int maxHealth = 40;

    int spawnDelay = 13;

    byte[][] tileMap = {
            {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2},
            {3, 4, 5, 5, 5, 5, 5, 5, 6, 7, 8},
    };

    /**
     * Slot index of the sound waiting to play, or -1 when nothing is queued.
     */
    int pendingSound = -1;
    /**
     * While this is nonzero, updateSounds plays nothing and counts soundTicks towards a reset.
     */
    int soundBusy = 0;
    int soundTicks = 0;
    int soundEnabled = 1;

    static final String[] dataPaths = new String[]{
            "/L/1",
            "/L/2",
            "/L/3",
            "/L/4",
            "/L/5",
            "/L/6",
            "/L/7"
    };
    public static int fullScreen = 1;

    //--------------------------------------------------------------------------------
    // Input states
    static int[] keys = new int[29];
    /**
     * keys holds raw states from the key callbacks. heldKeys is this frame's copy and lastHeldKeys
     * the previous frame's. pressEdge is 1 only on the frame a slot turns nonzero. Slots 19 to 28
     * are derived in updateKeyState.
     */
    static int[] lastHeldKeys = new int[29];
    static int[] heldKeys = new int[29];
    static int[] pressEdge = new int[29];

    // Last key pressed
    static int lastKey;

    public GameScreen() {
        // Passing false keeps key events enabled, so keyPressed and keyReleased are called on each
        // press and release.
        super(false);
        engine = new Engine();
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stopThread() {
        thread = null;
    }

    public final void yieldThread() {
        Thread.yield();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // When the canvas is hidden during screenState 2 with dialogTimer at 0, this stops slot
        // 0's sound and moves Engine to screenState 5, menuScreen 3, with the menu cursor reset.
        if (Engine.screenState == 2 && Engine.dialogTimer == 0) {
            soundBusy = 0;
            try {
                engine.slots[0].player.stop();
            } catch (Exception e) {
            }
            if (Engine.screenState == 2) {
                Engine.screenState = 5;
                Engine.menuScreen = 3;
                Engine.menuCursor = 0;
            }
            // Clearing keys stops a key held at the moment of hiding from still reading as pressed
            // when the canvas is shown again.
            clearKeys();
        }
    }

    public final void run() {
        // Full screen first: switching the mode replaces the canvas buffer getGraphics draws on.
        setFullScreenMode(true);
        Graphics graphics = getGraphics();

        long renderTimestamp = 0;
        int fpsPending = 1;

        // Outer loop re-initialises the engine each time the inner loop ends by setting
        // restartRequested nonzero; setting exitRequested nonzero ends the app.
        while (exitRequested == 0) {
            setFullScreenMode(true);
            sizeChanged(screenWidth, screenHeight);
            System.out.println("SCREENRESX: " + screenWidth + " SCREENRESY: " + screenHeight);

            // setCanvas runs once per pass of the outer loop, so each restart hands the engine
            // this canvas again before frames resume.
            engine.setCanvas(GameScreen.this);
            restartRequested = 0;

            while (restartRequested == 0) {
                long currentTime = System.currentTimeMillis();

                // While the canvas is hidden, the loop keeps polling the clock without reading
                // input or drawing.
                if (isShown()) {
                    // A frame runs only once more than 1000 / frameRate ms have passed; at 18 fps
                    // that is integer 55 ms, so frames are at least 56 ms apart (at most about 17.9
                    // per second).
                    if (currentTime - renderTimestamp > 1000 / frameRate) {
                        // fps is measured once per frame; here it happens when a whole frame
                        // interval passed before the next check, e.g. 70 ms gives 14.
                        if (fpsPending == 1) {
                            if (currentTime - renderTimestamp != 0) {
                                fps = 1000 / (currentTime - renderTimestamp);
                            }
                            fpsPending = 0;
                        }

                        // Input is latched before rendering, so every Engine read during this
                        // frame sees the same heldKeys and pressEdge.
                        updateKeyState();

                        // The timestamp is taken before rendering, so time spent rendering counts
                        // towards the next frame interval.
                        renderTimestamp = currentTime;
                        render(graphics);
                        Thread.yield();

                        // Update sounds
                        updateSounds();

                        // Advance frame counter
                        frameCount++;
                        fpsPending = 1;
                    } else if (fpsPending == 1) {
                        // If the first check after a frame comes before the interval ends, fps
                        // comes from the time elapsed so far. For example, 20 ms of render and
                        // sound work gives 50, more than the paced rate.
                        if (currentTime - renderTimestamp != 0) {
                            fps = 1000 / (currentTime - renderTimestamp);
                        }
                        fpsPending = 0;
                    }
                }
            }
            // Engine.hideScreen runs after each restart request, before the engine is set up again
            // or the app shuts down.
            Engine.hideScreen(GameScreen.this);
        }
        // Destroy the app
        MILEENTRY.shutdown();
    }

    private final void render(Graphics graphics) {
        // screenGraphics must be set before showScreen, since the static draw helpers paint
        // through it.
        screenGraphics = graphics;
        Engine.showScreen(GameScreen.this);
        // flushGraphics copies the GameCanvas off-screen buffer to the display, so nothing drawn
        // during showScreen is visible until this call.
        flushGraphics();
    }

    private static final int nextRandom() {
        // Int arithmetic wraps, so randomState can go negative; the division then rounds towards
        // zero and results range from -32767 to 32767 rather than 0 to 32767.
        randomState = randomState * 1103515245 + 12345;
        return (randomState / 65536) % 32768;
    }

    final void updateView() {
        // With the default 176 by 204 screen, this gives a 176 by 140 play area at viewX 0 and
        // viewY 32, leaving 32 px above and below.
        viewWidth = screenWidth;
        viewHeight = screenHeight - 64;
        viewX = (screenWidth - viewWidth) >> 1;
        viewY = (screenHeight - viewHeight) >> 1;
    }

    static final void setCameraBounds(int lowX, int lowY, int highX, int highY) {
        // Set camera extents
        cameraMinX = lowX;
        cameraMinY = lowY;
        cameraMaxX = highX;
        cameraMaxY = highY;
    }

    static final void moveCamera(int targetX, int targetY, int moveMode) {
        int oldX = cameraX;
        int oldY = cameraY;
        // Starts at 1 and is cleared if either axis moves.
        cameraStill = 1;

        // Camera X
        int viewTargetX = targetX - (viewWidth >> 1);
        // moveMode 1 snaps, moveMode 2 steps by a fixed 16 px (Y uses 12) when more than 8 px away,
        // anything else moves halfway each call.
        if (moveMode == 1) {
            // The target is centred: with viewWidth 176 and targetX 300, viewTargetX is 212. The
            // default halving from cameraX 100 then gives (100 + 212) >> 1 = 156.
            cameraX = viewTargetX;
        } else if (moveMode == 2) {
            // Mode 2 can overshoot: 10 px away, the camera still steps 16 and lands 6 px past,
            // then stays because 6 is inside the 8 px dead zone.
            if (Math.abs(viewTargetX - cameraX) > 8) {
                if (viewTargetX > cameraX)
                    cameraX += 16;
                else cameraX -= 16;
            }
        } else cameraX = (cameraX + viewTargetX) >> 1;

        // Apply shake
        if (shake > 0) {
            // nextRandom() % 3 - 2 is never positive (-2 to 0, or -4 to -2 for a negative random),
            // so shake only ever pushes the camera right, never left; the Y shake below likewise
            // only pushes it down.
            cameraX -= nextRandom() % 3 - 2;
        }

        // Limit camera bounds right
        if (cameraX > cameraMaxX - viewWidth) cameraX = cameraMaxX - viewWidth;
        // Limit camera bounds left
        if (cameraX < cameraMinX) cameraX = cameraMinX;
        // The right limit is applied before the left, so if cameraMaxX - viewWidth is below
        // cameraMinX, the camera ends at cameraMinX.
        if (oldX != cameraX) cameraStill = 0;

        // Target of camera Y
        int viewTargetY = targetY - (viewHeight >> 1);
        if (moveMode == 1) {
            cameraY = viewTargetY;
        } else if (moveMode == 2) {
            if (Math.abs(viewTargetY - cameraY) > 8) {
                // Y steps 12 px instead of 16 but keeps the same 8 px dead zone, so a 10 px gap
                // overshoots by 2.
                if (viewTargetY > cameraY) cameraY += 12;
                else cameraY -= 12;
            }
        } else cameraY = (cameraY + viewTargetY) >> 1;

        // Apply shake
        if (shake > 0)
            cameraY -= nextRandom() % 4 - 3;

        // Limit camera bounds down
        if (cameraY > cameraMaxY - viewHeight) cameraY = cameraMaxY - viewHeight;
        // Limit camera bounds up
        if (cameraY < cameraMinY) cameraY = cameraMinY;
        if (oldY != cameraY) cameraStill = 0;

        // Decremented only after both axes, so a shake of n jitters exactly the next n calls.
        if (shake > 0) shake--;
    }

    /**
     * These screen-space helpers reset the clip to the full screen first, so a clip left on the
     * shared Graphics by earlier drawing cannot cut the shape.
     */
    public static final void drawLineColor(int x1, int y1, int x2, int y2, int color) {
        if (screenGraphics == null) return;
        // Set clip area
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // Set color
        screenGraphics.setColor(color);
        // Draw line
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final Sprite loadImage(Sprite img, String name) {

        // Returning an existing sprite untouched lets callers write s = loadImage(s, name) every
        // time and load only once; the .png suffix is added here, so name excludes it.
        if (img != null) return img;
        Sprite loaded = null;
        try {
            loaded = new Sprite();
            loaded.image = Image.createImage(name + ".png");
        } catch (Exception e) {
            // On failure the half-built Sprite is dropped and null is returned, so callers must
            // handle null.
            System.out.println("Failed to load image: " + name + ".png");
            e.printStackTrace();
            return null;
        }
        loaded.width = loaded.image.getWidth();
        loaded.height = loaded.image.getHeight();
        System.out.println("Loaded: " + name + ".png " + loaded.width + "*" + loaded.height);
        // Track image memory usage
        GameScreen.imageBytes += loaded.width * loaded.height * 2;
        System.out.println("Total Image space used: " + GameScreen.imageBytes + " bytes");

        return loaded;
    }

    public static final Sprite createSprite(Sprite spr, int width, int height) {

        // Same reuse rule as loadImage: a non-null spr comes back unchanged, without comparing its
        // size to width and height.
        if (spr != null) return spr;
        Sprite created = null;
        try {
            created = new Sprite();
            // createImage(width, height) gives a mutable blank image, which blitSprite needs
            // because it draws into destImg through getGraphics.
            created.image = Image.createImage(width, height);
        } catch (Exception e) {
            System.out.println("Failed to create sprite " + width + "*" + height);
            e.printStackTrace();
            return null;
        }
        created.width = created.image.getWidth();
        created.height = created.image.getHeight();

        return created;
    }

    public static final Sprite releaseSprite(Sprite spr) {
        if (spr != null) {
            spr.image = null;
            spr = null;
        }
        // The result is null in every case, so callers assign it back to clear their own
        // reference; nulling spr here affects only the local copy.
        return spr;
    }

    static final void blitSprite(Sprite srcImg, Sprite destImg, int sx, int sy, int w, int h, int dx, int dy) {
        // Copies the w by h block at (sx, sy) of srcImg to (dx, dy) of destImg. The clip confines
        // drawing to the destination block while the whole source is drawn shifted, e.g. sx 32 and
        // dx 0 draw it at x -32.
        Graphics destGraphics = destImg.image.getGraphics();
        destGraphics.setClip(dx, dy, w, h);
        destGraphics.clipRect(dx, dy, w, h);
        destGraphics.drawImage(srcImg.image, dx - sx, dy - sy, (Graphics.LEFT | Graphics.TOP));
    }

    static final void drawSpriteWorld(Sprite img, int dx, int dy, int width, int height, int u, int v, int mirror) {
        // World coordinates become screen ones by subtracting the camera and adding the play-area
        // offset, e.g. world x 200 with cameraX 150 and viewX 0 draws at 50.
        drawRegionClipped(img, viewX + dx - cameraX, viewY + dy - cameraY, width, height, u, v, mirror);
    }

    /**
     * Draws only when at least one of the region's four corners lies inside the screen, with x ==
     * screenWidth or y == screenHeight counting as outside. A region bigger than the screen with
     * every corner off it is skipped.
     */
    public static final void drawRegionClipped(Sprite img, int dx, int dy, int width, int height, int u, int v, int mirror) {
        // Check image valid
        if (img == null) return;
        if (img.image == null) return;

        // Get mirror flags
        int mirrorFlags = 0;
        // Bit 1 selects the MIDP transform TRANS_MIRROR (2, horizontal flip) and bit 2 selects
        // TRANS_MIRROR_ROT180 (1, vertical flip); both bits make 3, TRANS_ROT180, which flips both
        // ways.
        if ((mirror & 1) == 1) mirrorFlags |= 2;
        if ((mirror & 2) == 2) mirrorFlags |= 1;

        // Initialise
        boolean stop = true;

        // Check bounds: top-left
        if (dx >= 0 && dx < screenWidth && dy >= 0 && dy < screenHeight) stop = false;

        // Check bounds: bottom-right
        if (dx + width >= 0 && dx + width < screenWidth && dy + height >= 0 && dy + height < screenHeight)
            stop = false;

        // Check bounds: bottom-left
        if (dx >= 0 && dx < screenWidth && dy + height >= 0 && dy + height < screenHeight) stop = false;

        // Check bounds: top-right
        if (dx + width >= 0 && dx + width < screenWidth && dy >= 0 && dy < screenHeight) stop = false;

        // If no corner is on screen: stop drawing
        if (stop == true) return;

        // Draw the region
        screenGraphics.drawRegion(img.image, u, v, width, height, mirrorFlags, dx, dy,
                (Graphics.TOP | Graphics.LEFT));
    }


    /**
     * Draws the whole image untransformed with its top-left at (x, y), and returns without drawing
     * when there is no Graphics or image yet.
     */
    public static final void drawSprite(Sprite img, int x, int y) {
        if (screenGraphics == null) return;

        boolean stop = true;

        // Basic checks
        if (img == null) return;
        if (img.image == null) return;

        // bounds checks
        if (x >= 0 && x < screenWidth && y >= 0 && y < screenHeight) stop = false;
        if (x + img.width >= 0 && x + img.width < screenWidth && y + img.height >= 0 && y + img.height < screenHeight)
            stop = false;
        if (x >= 0 && x < screenWidth && y + img.height >= 0 && y + img.height < screenHeight) stop = false;
        if (x + img.width >= 0 && x + img.width < screenWidth && y >= 0 && y < screenHeight) stop = false;

        // Draw sprite
        screenGraphics.drawRegion(img.image, 0, 0, img.width, img.height, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public static final void fillScreenRect(int x, int y, int w, int h, int color) {
        // clip to the screen
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // set color
        screenGraphics.setColor(color);
        // fill the rectangle
        screenGraphics.fillRect(x, y, w, h);
    }

    public static final void drawScreenRect(int x, int y, int width, int height, int color) {
        if (screenGraphics == null) return;
        // Clip to the screen
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // Set colour
        screenGraphics.setColor(color);
        // Draw the rectangle
        screenGraphics.drawRect(x, y, width, height);
    }

    public final void flushFrame() {
        // repaint followed by serviceRepaints blocks until the pending paint has finished.
        this.repaint();
        this.serviceRepaints();
        Thread.yield();
    }

    final void setSoundEnabled(int soundOn) {
        soundEnabled = soundOn;
    }

    final void onResume() {
        return;
    }

    final void loadAllSounds() {
        System.out.println("LoadAllSound()");
        // Only slot 0 is filled here, and only when empty, so calling this again does not recreate
        // its player.
        if (engine.slots[0] == null) engine.slots[0] = createSound(0, "/S/gunshot.wav");

    }

    private final SoundEffect createSound(int slot, String name) {
        // The slot is filled before the try, so when loading fails it still holds a SoundEffect
        // with a null or unprepared player.
        engine.slots[slot] = new SoundEffect();
        try {
            InputStream is = getClass().getResourceAsStream(name);
            engine.slots[slot].player = Manager.createPlayer(is, "audio/x-wav");
            // realize and prefetch acquire resources up front, so start in updateSounds does not
            // have to.
            engine.slots[slot].player.realize();
            engine.slots[slot].player.prefetch();
            is.close();
        } catch (Exception e) {
            System.out.println("CreateSound Error1: " + e.getMessage());
        }
        return engine.slots[slot];
    }

    final void triggerSound(int s) {
        // Queue the sound
        if (soundEnabled != 0) pendingSound = 0;
    }

    private final void updateSounds() {
        if (soundBusy == 0) {
            // Play waiting sound
            if (pendingSound != -1) {
                // Start playing the sound
                try {
                    // Rewinding to time 0 makes a sound triggered again restart from its
                    // beginning.
                    engine.slots[pendingSound].player.setMediaTime(0);
                    engine.slots[pendingSound].player.start();
                    // pendingSound is cleared only after start succeeds; if a call throws, the
                    // sound stays queued and is retried next frame.
                    System.out.println("Player sound" + pendingSound);
                    // Clear pending sound
                    pendingSound = -1;
                } catch (Exception e) {
                }
            }
            // Reset tick
            soundTicks = 0;
        } else {
            // Count ticks
            soundTicks++;
            // After more than 10 busy ticks, reset the sound state
            if (soundTicks > 10) {
                // Reached on the 11th consecutive busy frame, when soundTicks first exceeds 10.
                soundBusy = 0;
                // Clear pending
                pendingSound = -1;
                // Stop the players
                try {
                    // All four stops share one try, so if one slot is null or throws, the stops
                    // after it are skipped.
                    engine.slots[0].player.stop();
                    engine.slots[1].player.stop();
                    engine.slots[2].player.stop();
                    engine.slots[3].player.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs once per frame from run: lastHeldKeys takes the old heldKeys, heldKeys takes a fresh
     * copy of keys, and both get derived slots recomputed. Slots 19 to 22 add NUM2, NUM8, NUM4 and
     * NUM6 to up, down, left and right. Slot 23 is NUM5 or device codes 20 or 21, and 18 is NUM5
     * or code 20. Slots 24 to 28 mirror NUM0, star, NUM8, NUM1 and NUM3.
     */
    private static final void updateKeyState() {
        // Store older key settings
        for (int n = 0; n < keys.length; n++)
            lastHeldKeys[n] = heldKeys[n];

        // Combine arrow keys with their number-pad equivalents
        lastHeldKeys[19] = heldKeys[0] | heldKeys[5];
        lastHeldKeys[20] = heldKeys[1] | heldKeys[11];
        lastHeldKeys[21] = heldKeys[2] | heldKeys[7];
        lastHeldKeys[22] = heldKeys[3] | heldKeys[9];
        lastHeldKeys[23] = heldKeys[8] | heldKeys[18] | heldKeys[16];
        lastHeldKeys[18] = heldKeys[8] | heldKeys[18];
        lastHeldKeys[25] = heldKeys[11];
        lastHeldKeys[26] = heldKeys[14];
        lastHeldKeys[24] = heldKeys[13];
        lastHeldKeys[27] = heldKeys[4];
        lastHeldKeys[28] = heldKeys[6];

        // Store this keys state
        for (int n = 0; n < keys.length; n++)
            heldKeys[n] = keys[n];

        // Combine arrow keys with their number-pad equivalents
        heldKeys[19] = keys[0] | keys[5];
        heldKeys[20] = keys[1] | keys[11];
        heldKeys[21] = keys[2] | keys[7];
        heldKeys[22] = keys[3] | keys[9];
        heldKeys[23] = keys[8] | keys[18] | keys[16];
        // The copy loop above already put keys[18] (set by device code 20) here; this line folds
        // NUM5 into it.
        heldKeys[18] = keys[8] | keys[18];
        heldKeys[25] = keys[11];
        heldKeys[26] = keys[14];
        heldKeys[24] = keys[13];
        heldKeys[27] = keys[4];
        heldKeys[28] = keys[6];

        // Compare with edge
        for (int n = 0; n < pressEdge.length; n++) {
            // Holding NUM5 alone for three frames gives 1, 0, 0 in slot 8.
            if (heldKeys[n] != 0 && lastHeldKeys[n] == 0)
                pressEdge[n] = 1;
            else
                pressEdge[n] = 0;
        }
    }

    public static final void clearKeys() {
        // Clear used key settings
        keys[0] = 0;
        // heldKeys and pressEdge keep their values until the next updateKeyState. Slots 24 to 28
        // are never written by the key callbacks, so they need no clearing here.
        keys[1] = 0;
        keys[2] = 0;
        keys[3] = 0;
        keys[18] = 0;
        keys[16] = 0;
        keys[17] = 0;
        keys[4] = 0;
        keys[5] = 0;
        keys[6] = 0;
        keys[7] = 0;
        keys[8] = 0;
        keys[9] = 0;
        keys[10] = 0;
        keys[11] = 0;
        keys[12] = 0;
        keys[13] = 0;
        keys[14] = 0;
        keys[15] = 0;
        keys[19] = 0;
        keys[20] = 0;
        keys[21] = 0;
        keys[22] = 0;
        keys[23] = 0;
    }

    /**
     * Values 1, 2, 5 and 6 are treated as up, left, right and down; 20–22 are further device
     * codes. A negative device code is read as its game action (UP 1, LEFT 2, RIGHT 5, DOWN 6).
     */
    protected final void keyPressed(int keyCode) {
        // Positive codes pass through unchanged, so the digit, star and pound cases match the
        // standard KEY_ constants, e.g. KEY_NUM0 is 48.
        if (keyCode < 0) keyCode = getGameAction(keyCode);
        // Records the translated code, so a negative device code is stored as its game action.
        lastKey = keyCode;
        switch (keyCode) {
            // Up
            case 1:
                keys[0] = 1;
                break;
            // Left
            case 2:
                keys[2] = 1;
                break;
            // Right
            case 5:
                keys[3] = 1;
                break;
            // Down
            case 6:
                keys[1] = 1;
                break;
            case 20:
                keys[18] = 1;
                break;
            case 21:
                keys[16] = 1;
                break;
            case 22:
                keys[17] = 1;
                break;
            case Canvas.KEY_POUND:
                keys[15] = 1;
                break;
            case Canvas.KEY_STAR:
                keys[14] = 1;
                break;
            case Canvas.KEY_NUM0:
                keys[13] = 1;
                break;
            case Canvas.KEY_NUM1:
                keys[4] = 1;
                break;
            case Canvas.KEY_NUM2:
                keys[5] = 1;
                break;
            case Canvas.KEY_NUM3:
                keys[6] = 1;
                break;
            case Canvas.KEY_NUM4:
                keys[7] = 1;
                break;
            case Canvas.KEY_NUM5:
                keys[8] = 1;
                break;
            case Canvas.KEY_NUM6:
                keys[9] = 1;
                break;
            case Canvas.KEY_NUM7:
                keys[10] = 1;
                break;
            case Canvas.KEY_NUM8:
                keys[11] = 1;
                break;
            case Canvas.KEY_NUM9:
                keys[12] = 1;
                break;
            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Uses the same translation as keyPressed, so a release clears the same slot its press
        // set.
        if (keyCode < 0) keyCode = getGameAction(keyCode);
        switch (keyCode) {
            // Up
            case 1:
                keys[0] = 0;
                break;
            // Left
            case 2:
                keys[2] = 0;
                break;
            // Right
            case 5:
                keys[3] = 0;
                break;
            // Down
            case 6:
                keys[1] = 0;
                break;
            case 20:
                keys[18] = 0;
                break;
            case 21:
                keys[16] = 0;
                break;
            case 22:
                keys[17] = 0;
                break;
            case Canvas.KEY_POUND:
                keys[15] = 0;
                break;
            case Canvas.KEY_STAR:
                keys[14] = 0;
                break;
            case Canvas.KEY_NUM0:
                keys[13] = 0;
                break;
            case Canvas.KEY_NUM1:
                keys[4] = 0;
                break;
            case Canvas.KEY_NUM2:
                keys[5] = 0;
                break;
            case Canvas.KEY_NUM3:
                keys[6] = 0;
                break;
            case Canvas.KEY_NUM4:
                keys[7] = 0;
                break;
            case Canvas.KEY_NUM5:
                keys[8] = 0;
                break;
            case Canvas.KEY_NUM6:
                keys[9] = 0;
                break;
            case Canvas.KEY_NUM7:
                keys[10] = 0;
                break;
            case Canvas.KEY_NUM8:
                keys[11] = 0;
                break;
            case Canvas.KEY_NUM9:
                keys[12] = 0;
                break;
            default:
                break;
        }
    }

    final int readResource(String file, byte[] dest) {
        // Bytes written
        int bytes = 0;
        int count = 0;

        // Create stream
        try {
            InputStream is = getClass().getResourceAsStream(file);
            // A missing resource returns 0 without touching dest.
            if (is == null) return 0;

            // Create reader
            DataInputStream dataIn = new DataInputStream(is);

            // Read all bytes
            do {
                // read may return fewer bytes than asked, so the loop continues until end of
                // stream or until dest is full; a resource longer than dest is cut off at
                // dest.length, and an empty dest gives 0.
                count = dataIn.read(dest, bytes, (dest.length - bytes));
                if (count != -1) bytes += count;
            } while (count != -1 && bytes < dest.length);

            // Close stream
            dataIn.close();
        } catch (Exception e) {
        }
        // Exceptions are swallowed and the count read so far is returned, so a short result can
        // mean a read error as well as a short resource.
        return bytes;
    }
}
