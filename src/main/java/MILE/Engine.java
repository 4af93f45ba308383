package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game engine: screens, menus, missions, units, paths, collisions, drawing and saving.
 */
class Engine {


	/**
	 * Set once by setCanvas before the first dispatch. Every load, draw, sound and key read in
	 * this class goes through it or through GameScreen's static members.
	 */
	static GameScreen canvas;

	SoundEffect[] slots = {null, null, null, null};

	/**
	 * 0 shows the top HUD with the item slots and lets key 14 cycle items. 1 shows only the bottom
	 * health panels and blocks cycling. setupStage starts each stage at 0.
	 */
	static byte appendFlag = 1;

	/**
	 * While this is 1, the next render call takes a new startTime and clears the flag, so the
	 * mission clock starts on the first drawn frame rather than during loading.
	 */
	static byte startTimePending = 1;

	/**
	 * Index into hintTexts[messageIndex] of the next character to copy into textLines. Between
	 * frames it trails revealedChars by at most one.
	 */
	static int textCursor = 0;

	/**
	 * 1 makes the next drawTextScreen reset the reveal counters and blank all 150 lines before
	 * drawing.
	 */
	static byte clearText = 1;

	/**
	 * 1 while the help screen was opened from the pause menu. It keeps the tile sprites through
	 * releaseLevelFrames and buildTileSprites, and it makes runHelp resume play instead of
	 * returning to the menu.
	 */
	static byte helpFromPause = 0;

	/**
	 * Mode 5 only. Set to 1 when both characters reach the marker, which lets the next dialog
	 * switch the stage to its second layout.
	 */
	static int meetingReached = 0;

	/**
	 * The four visible-range fields are written by drawMap every frame. The end values are
	 * exclusive and clamped to the map size.
	 */
	static int firstVisibleCol = 0;

	static int firstVisibleRow = 0;

	static int endVisibleCol = 0;

	static int endVisibleRow = 0;

	// Current top-level screen state
	static int screenState = -1;

	// Screen state that dispatchScreen enters at the next loop restart
	static int nextState = -1;

	/**
	 * The state drawLoadingScreen switches to. In the menus it also records where the quit dialog
	 * was opened from: 1 for the main menu, 0 for the pause menu.
	 */
	static int stateAfterLoading = 0;

	/**
	 * Vertical camera offset in pixels, used while platform 0 carries the player in modes 0, 4 and
	 * 6. It eases to -40, so more of the route above stays visible.
	 */
	static int readCount = 0;

	/**
	 * Horizontal camera lead in pixels. Each frame it moves 8 toward the facing direction's entry
	 * in offsetTable.
	 */
	static int cameraLeadX = 0;

	static int cameraLeadY = 0;

	/**
	 * Steps since the last dispatchScreen. Besides timing it serves as a cheap varying value:
	 * frame parity, the % 4 variants and the shot jitter all read it.
	 */
	static int screenTicks;

	static int pendingUpdate = 0;

	static int writeCount = 0;

	static int phase = 0;

	/**
	 * Current mission, 0 to 6. It is the first int in the saved record, and it selects the map,
	 * the stage init and the scripted rules. Finishing mode 6 sets it back to 0.
	 */
	static int mode = 0;

	/**
	 * Chosen by setupStage. It picks the map window in loadTileMap and, outside modes 2 and 5, the
	 * collision file "/M/C" + mapId.
	 */
	static int mapId = 3;

	/**
	 * -1 means no cellLinks buffer is loaded yet, so the first setupStage always reads one. Later
	 * stages reuse the buffer while mapId is unchanged.
	 */
	static int loadedMapId = -1;

	/**
	 * Each loaded flag makes its text screen read the file once per visit. Clearing the flag
	 * forces a reload on the next visit.
	 */
	static int briefingLoaded = 0;

	static int helpLoaded = 0;

	static int creditsLoaded = 0;
	/**
	 * This is a separate field from GameScreen.cameraY, which is the value the camera code moves
	 * and clamps.
	 */
	static int cameraY = 0;

	/**
	 * 0 means no dialog. 1 shows the dialog panel in place of the world. Values above 1 count down
	 * one per frame until they reach 1. While it is nonzero, entities freeze, fireBullet does
	 * nothing and the state-1 menu cursor keys are ignored.
	 */
	static int dialogTimer = 0;

	/**
	 * Index of the hintTexts entry the dialog panel shows. hintTexts holds 15 entries, so this
	 * must stay within 0..14.
	 */
	static int messageIndex = 0;

	/**
	 * 1 lets key 13 swap characters and draws the second health panel.
	 */
	static int twoCharacters = 0;

	/**
	 * In mode 6, counts the shots actor 2 fires while platform 0 is at phase 3. Firing stops once
	 * the count passes 3.
	 */
	static int animTimer = 0;

	/**
	 * Counts down in render in modes 1 and 5. Above 5 it points the spotlight and the camera at
	 * guard rows 3 to 1 of itemTable. Reaching 0 ends the stage.
	 */
	static int focusTimer = 0;

	/**
	 * Spotlight centre in screen pixels. The black mask in render is built around this point.
	 */
	static int spotlightX = 0;

	static int spotlightY = 0;

	/**
	 * The itemTable row the spotlight and camera follow while focusTimer is above 5.
	 */
	static int focusedItem = 1;

	/**
	 * Mode 2 only. Selects the block of five ghostTargets entries the enemies walk to, and is
	 * raised as checkpointIndex passes 10 and 20.
	 */
	static int patrolGroup = 0;

	/**
	 * updateDialog accepts the advance key only while this is 1. drawTextScreen sets it once the
	 * whole message is shown. Some triggers clear it, so a fresh dialog cannot be skipped early.
	 */
	static int textDone = 1;

	/**
	 * Fifteen entries read from the mission, help or credits file. Dialogs are picked by
	 * messageIndex. runObjectives overwrites entry 9 and reads entries 10 to 14 as one line per
	 * missionFlags entry.
	 */
	static String[] hintTexts;

	/**
	 * Number of characters of the current message shown so far. The panel grows by one character
	 * per frame.
	 */
	static int revealedChars = 0;

	/**
	 * The line in textLines that receives the next character. A newline in the message moves it to
	 * the next line.
	 */
	static int lineIndex = 0;

	static String[] textLines;

	/**
	 * Text folder index, 0 to 4. The loaders read -1 as 0. Any other value leaves the folder part
	 * of the path empty.
	 */
	static int language = 0;

	/**
	 * Map size in 16-pixel tiles. tileMap is indexed [row][column], so mapRows is its first
	 * dimension.
	 */
	static int mapColumns = 0;

	static int mapRows = 0;

	/**
	 * Number of Actor slots the loops walk. setupStage allocates actors with this length, except
	 * for the second mode-5 layout, which keeps the old array.
	 */
	static int actorCount = 13;

	/**
	 * Rows in actorData. Only modes 0 and 1 and the second mode-5 layout assign it; every other
	 * stage inherits the previous value.
	 */
	static int enemyCount = 5;

	/**
	 * Up to five candidate node routes of 128 entries each, rebuilt on every buildRoutes call. -1
	 * marks an unused entry.
	 */
	static byte[][] routes;

	/**
	 * Slots 0 and 1 are the two player characters, which the shot and damage rules treat as one
	 * side. Slots 2 and up are enemies and props.
	 */
	static Actor[] actors;

	/**
	 * Mounts a character can ride. An actor's gunIndex names its entry, and -1 means none.
	 */
	static Animator[] guns;

	/**
	 * Moving objects. While active is 1, each one follows its own waypoint list, one phase at a
	 * time.
	 */
	static Entity[] platforms;

	/**
	 * Sixteen shot slots of 13 ints each: 0,1 position (8.8); 2,3 half size in pixels; 4 kind; 5
	 * ticks left, where 0 means the slot is free; 6 direction; 7 age of kind-4 shots; 8 base
	 * height level; 9 arc; 10,11 velocity per tick; 12 index of the actor that fired it.
	 */
	static int[][] bullets;

	/**
	 * Seven ints per block: 0,1 top-left corner (8.8); 2,3 size (8.8, where 4096 is 16 px); 4
	 * armed flag; 5 block type, which is 0 once destroyed and 20 for a trap block that fires once
	 * when stepped on; 6 set to 1 once the block is done.
	 */
	static int[][] actorData;

	/**
	 * The destructible wall: x, y, width and height in 8.8 units, then hit points and a flash
	 * counter. drawGrid spawns the debris only when the hit points are exactly 0.
	 */
	static int[] bounds = {0x07000, 0x47000, 0x03200, 0x02900, 15, 0};

	/**
	 * Seven rows of 7 ints: 0,1 centre (8.8); 4 item type, which is also the flag index a pickup
	 * sets and the sprite row; 5 display state, drawn only at 1; 6 is 1 while the item can be
	 * picked up.
	 */
	static int[][] itemTable;

	/**
	 * One short-lived effect per row: 0,1 position in pixels, 2 ticks left (0 means the slot is
	 * free), 3 effect type.
	 */
	static int[][] sparks;

	/**
	 * Seventy navigation cells for path finding. start and end are the first and last cellLinks
	 * index of one link value. neighbors lists the overlapping cells, with -1 for an empty link.
	 */
	static Record[] cells;

	/**
	 * Only index 2 is read, as the initial clearance level of every cell.
	 */
	static final byte[] directions = {0, 1, 2};

	/**
	 * Marker position in 8.8 units: 0xc800 is 200 px and 65536 is 256 px.
	 */
	static int markerX = 0x00c800;

	static int markerY = 65536;

	/**
	 * 1 while the marker is drawn and, in mode 1, blocks the way. Using item 8 on the marker
	 * clears it.
	 */
	static int markerActive = 1;

	/**
	 * Start x of the mode-3 lift platform in 8.8 units, either -16 or 192 px, depending on whether
	 * the item lies right of 96 px.
	 */
	static int platformEntryX = 49152;

	/**
	 * First actorData row of the block group mode 0 opened most recently: 29, then 34.
	 */
	static int openGroupStart = 0;

	/**
	 * Five progress flags per stage, set in order by the stage scripts. In mode 5, entry 1 also
	 * selects the second layout and survives that layout's setupStage.
	 */
	static byte[] missionFlags = {0, 0, 0, 0, 0};

	/**
	 * Size of cellLinks in bytes: two bytes per tile in each direction, with five extra columns in
	 * some modes.
	 */
	static int cellLinksSize = 0;

	/**
	 * Squared pixel radius of a timed blast: 576 is 24 px. setupStage restores it because mode 6
	 * can lower it to 256.
	 */
	static int blastRadiusSq = 576;

	/**
	 * Seconds left, recomputed from startTime while the timer is drawn. A negative value means
	 * time ran out; mode 0 forces it to -1 so its checks keep passing.
	 */
	static long timeLeft  = 0;

	// Time the mission timer started, in milliseconds
	static long startTime = 0;

	/**
	 * Time budget in seconds. Pausing shifts this value instead of moving startTime, so time spent
	 * paused is not counted.
	 */
	static long timeLimit = 0x00001E;

	/**
	 * The player character under control, 0 or 1. activeIndex ^ 1 is used throughout as the
	 * partner.
	 */
	static int activeIndex = 0;

	static int musicTimer = 0;

	/**
	 * Set in mode 4 once the wall's hit points are gone before waypoint 19. From then on,
	 * waypoints 19 to 24 are rewritten on every frame.
	 */
	static byte routeChanged = 0;

	/**
	 * Link values read from the zone file. Each nonzero value 1..127 marks the first and last
	 * index of one cell.
	 */
	static byte[] cellLinks;

	/**
	 * [row][column] tile grid. After buildTileSprites it holds indices into tileSprites instead of
	 * tile numbers.
	 */
	static byte[][] tileMap;

	/**
	 * Live enemies above 288 px, counted in modes 4 and 6 after missionFlags[1] is set. Mode 6
	 * needs it at 0 to finish.
	 */
	static int enemiesLeft = 0;

	/**
	 * Boss hit points for platforms 1 and 2. Mode 2 starts boss 1 at 50, and mode 6 starts both at
	 * 15.
	 */
	static int boss1Health = 0;

	static int boss2Health = 0;

	/**
	 * Frames of the boss explosion sequence. Sparks appear at 23, 21, 17, 14 and 10, and below 10
	 * the platform goes to state 5.
	 */
	static int boss1ExplodeTimer = 25;

	static int boss2ExplodeTimer = 25;

	/**
	 * Result of this frame's block checks: 0 when no armed type-20 block is near, 1 when near one
	 * but not facing it, and 2 or more for the faced block's index plus 2.
	 */
	static int helpStage = 0;

	static int pathEnd = 0;

	/**
	 * Mode 5 reinforcement state: 0 waiting, 1 requested, -1 placed.
	 */
	static int bossPhase = 0;

	/**
	 * Patrol points in 8.8 units. Mode 2 reads them five per group, and mode 5's moveGhost reads
	 * two per actor.
	 */
	static int[] ghostTargetsX;

	static int[] ghostTargetsY;

	/**
	 * Spawn points stored as flat x,y pairs in 8.8 units. checkpointIndex walks them two ints at a
	 * time.
	 */
	static int[] checkpoints;

	static int checkpointIndex = 0;

	static int checkpointsLength = 0;

	/**
	 * Mode 2 stops spawning when checkpointIndex reaches this value. Message 2 raises it from 30
	 * to 34.
	 */
	static int endIndex = 0;

	/**
	 * Indexed by (stepY + 1) * 3 + (stepX + 1), with both steps in -1..1. The directions match
	 * velocityTable: 0 right, 2 down, 4 left, 6 up. The centre entry maps to 0.
	 */
	static byte[] directionTable = {
		5, 6, 7,
		4, 0, 0, 3,
		2, 1
	};

	// Index steps to the eight neighbours in a 64-wide grid (not used)
	static int[] dirOffsets = {
		1, 65, 64, 63,
		-1, -65, -64, -63,
	};

	/**
	 * Frame numbers for the lofted kind-1 shot, picked by how long the shot has flown.
	 */
	static final int[] dirSteps = {0, 1, 1, 2, 2, 1, 1, 0};

	/**
	 * Eight (dx, dy) pairs in 8.8 units for directions 0 to 7. Straight steps are 768 (3 px).
	 * Diagonals use 443 on each axis, which is about 627 in length, so diagonal moves are a little
	 * slower.
	 */
	static int[] velocityTable = {0x300,0,0x1bb,443,0,0x300,-0x1bb,443,-0x300,0,-0x1bb,-0x1bb,0,-0x300,0x1bb,-0x1bb};

	// Sine table: 16 steps of 22.5 degrees, scaled to 32767
	static final short[] sinTable = {
		0, 12539, 23170, 30273, 32767, 30273, 23170, 12539,
		-1, -12540, -23171, -30274, -32768, -30274, -23171, -12540
	};

	/**
	 * Indexed by (direction + 2) & 7. Each entry is a frame column and a transform for the shot
	 * image.
	 */
	static int[][] shotFrames = {{0,0},{1,0},{2,0},{3,0},{0,0},{3,1},{2,1},{1,1}};

	/**
	 * Indexed by (direction + 4) & 7 in drawChip. Each entry is a pose number and a mirror flag.
	 */
	static int[][] chipFrames = {{2,1},{1,1},{0,0},{1,0},{2,0},{3,0},{4,0},{3,1}};

	/**
	 * Twenty rows: ten for actors 0 and 1 and ten for the rest, with two walking frames per pose.
	 */
	static int[][] spriteRects = {
		{0,0,8,16,-5,0},{9,0,17,16,-5,0},{0,17,9,33,-6,-2},{10,18,20,34,-5,-1},
		{21,18,34,34,-4,-1},{35,18,48,34,-4,-1},{0,35,10,50,-5,-1},{11,35,20,50,-6,-1},
		{66,0,75,14,-4,-1},{76,0,85,14,-4,-1},{18,0,28,17,-3,0},{29,0,39,17,-3,0},
		{40,0,51,16,-4,-1},{33,35,44,50,-4,-1},{52,0,65,16,-3,-1},{49,18,62,34,-2,-1},
		{21,35,32,50,-2,-1},{45,35,55,51,-3,-1},{63,17,73,33,-3,-1},{74,17,84,33,-3,-1}
		};

	/**
	 * Written in two scales: 8.8 world units when item 3 is chosen, and screen pixels by
	 * drawPlatforms while guns[0] is active.
	 */
	static int targetX = 0;

	static int targetY = 0;
	
	/**
	 * Only the actor whose index equals this value may plan a path in updateEntities, which limits
	 * findPath to one enemy.
	 */
	static int focusIndex = 0;
	
	/**
	 * Shake offsets in pixels for kind-0 platforms, set by drawPlatforms just before it draws
	 * them.
	 */
	static int shiftX = 0;
	
	static int shiftY = 0;
	
	/**
	 * Six label groups of 4, 6, 6, 8, 10 and 3 strings, in file order. Group 0 is the main menu, 1
	 * options, 2 pause, 4 HUD and status texts, and 5 the quit dialog.
	 */
	static String[][] labels;

	/**
	 * Open only inside saveState and loadState. Both close it and set it back to null.
	 */
	static RecordStore recordStore;

	/**
	 * 1 plays sounds. The menus flip it with ^= 1 and swap the matching labels.
	 */
	static int soundOption = 1;

	/**
	 * 0 until a language has been picked. While it is 0, every menu change goes to the language
	 * screen. It is saved with the state.
	 */
	static int languageChosen = 0;

	/**
	 * State of nextRandom. The fixed start value gives the same sequence of values on each run.
	 */
	static int randomSeed = 564356;

	static long timeStamp = 0;

	/**
	 * Level size in pixels, set by setupStage from the map size in tiles. The X2 values are
	 * doubled for drawMap's clamp.
	 */
	static int levelWidth = 2048;

	static int levelHeight = 512;

	static int levelWidthX2 = 4096;

	static int levelHeightX2 = 1024;

	/**
	 * Clip rectangle, reset by setupStage to cover the whole level.
	 */
	static int clipX = 0;

	static int clipY = 0;

	static int clipWidth = 0;

	static int clipHeight = 0;

	static int lastIndex = -1;

	static int loadedCount = 0;

	/**
	 * Two-bit codes on an 8-pixel grid, 32 cells per row, 4 codes per byte. Code 0 is free and any
	 * nonzero code stops walking. Codes 2 and up block sight. A shot is stopped by codes above its
	 * height level.
	 */
	static byte[] collisionMap;

	/**
	 * Scratch read buffer. Each loader allocates it at the size it needs and sets it to null
	 * afterwards.
	 */
	static byte[] mapBytes;

	// Bit n of each entry decides whether the matching image is loaded in mode n
	static int[] imageModeMask = {255, 255, 255, 34, 69, 16, 72, 255, 255, 255, 33, 255, 255, }; 

	/**
	 * Indexed together with imageModeMask and images; all three hold 13 entries.
	 */
	static String[] imagePaths = { "/G/p", "/G/o", "/F/w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i", "/F/q", "/G/v"
	};

	/**
	 * Eight (x, y) pairs of length 32, stepping around in eighths of a turn from (32, 0).
	 */
	static final short[] offsetTable = {
		 32 , 0,32 ,32,
		 0  ,32,-32,32,
		-32 , 0,-32,-32,
		 0  ,-32, 32,-32
	};

	/**
	 * One sprite per distinct tile value in the current map, in order of first appearance.
	 */
	static Sprite[] tileSprites;

	/**
	 * Thirteen slots matching imagePaths. Slot 2 is the normal font, 10 the large font and 11 the
	 * extra glyphs. imageModeMask decides which slots are loaded in each mode.
	 */
	static Sprite[] images;

	static Sprite loadingIcon;

	static Sprite introSprite;

	static Sprite titleSprite;

	static Sprite flagIcons;

	static Sprite tileSheet;

	/**
	 * Index into the current menu's items. It is wrapped into 0..menuItemCount-1 after every move.
	 */
	static int menuCursor = 0;

	static int menuItemCount = 4;

	/**
	 * Current menu page: 0 main, 1 briefing, 2 options, 3 pause, 4 objectives, 5 language, 7
	 * credits, 8 help, 20 quit dialog.
	 */
	static int menuScreen = 0;

	/**
	 * Starts at -1 so the first menu frame resets the cursor.
	 */
	static int previousScreen = -1;

	static int tileSpriteCount = 0;
	

    /**
     * Also the row count of sparks; both arrays are walked with this bound.
     */
    static final int NUM_BULLETS = 16;
    static final int NUM_GUNS = 10;
    static final int NUM_PLATFORMS = 6;
    /**
     * Number of ints in each actorData row.
     */
    static final int SIZE_ENEMIES = 7;

	// Step sizes and hitbox half-extents
	static final int SPEED = 768;
	/**
	 * SPEED 768 is a 3-pixel step per axis; a diagonal uses OFFSET 443 on both axes instead.
	 */
	static final int OFFSET = 443;
	/**
	 * The body box reaches HALF pixels above and below the centre and RADIUS pixels left and
	 * right, so it is 7 by 11 pixels. Its two top corners are always 1 or 2 tile columns apart.
	 */
	static final int HALF = 3;
	static final int RADIUS = 5;

        final void setCanvas(GameScreen c) {
		canvas = c;

		// The first call runs with nextState -1, which loads the shared resources and enters the
		// intro.
		dispatchScreen();
	}

	static final void showScreen(GameScreen c) {

		// screenTicks counts these calls, so all timing in this class is measured in steps, not
		// milliseconds.
		runScreenStep();
	}

	static final void hideScreen(GameScreen c) {

		// Only states 1 and 2 own resources that are released here.
		finishScreen();
	}

	// Core dispatcher: switches screens and loads their resources.
	private final void dispatchScreen() {
		
		// Enter the next screen ID.
		screenState = nextState;
		// Intro timing and menu blinking restart with every dispatch.
		screenTicks = 0;
		
		// -1 marks the first dispatch: resources load once and the intro (0) follows.
		if (screenState == -1) {
			loadScreenSprites();
			screenState = 0;
		}
		
		if (screenState == 1) {
			loadMenuSprites();
		}

		if (screenState == 2) {
			// Relies on setupStage having just filled tileMap.
			buildTileSprites();
		}
	}

	// Core controller: runs one step of the screen given by the current ID.
	private static final void runScreenStep() {
		// States 0, -1 and 2 are not cleared to black here.
		if (screenState != 0 && screenState != -1 && screenState != 2) {
			canvas.fillScreenRect(0, 0, canvas.screenWidth, canvas.screenHeight, -16777216);
		}

		if (screenState == 0) {
			drawIntro();
		} else if (screenState == 3) {
			drawLoadingScreen();
		} else if (screenState == 1) {
			runCurrentScreen();
		} else if (screenState == 2) {
			updateFrame();
		} else if (screenState == 5) {
			drawFrame();
		}
		
		screenTicks++;
	}

	private static final void finishScreen() {
		if (screenState == 1) {
			unloadMenuSprites();
		}

		if (screenState == 2) {
			releaseLevelFrames();
			flagIcons = canvas.releaseSprite(flagIcons);
		}
	}

	private static final void loadScreenSprites() {
		canvas.flushFrame();

		introSprite = canvas.loadImage(introSprite, "/F/s");

		flagIcons = canvas.loadImage(flagIcons, "/F/f");

		canvas.flushFrame();
		canvas.updateView();

		// Must come before setSoundEnabled below, so the stored sound option is the one applied.
		loadState();

		canvas.loadAllSounds();

		canvas.clearKeys();

		canvas.setSoundEnabled(soundOption);

		canvas.flushFrame();

		loadingIcon = canvas.loadImage(loadingIcon, "/F/h");
	}

	// Intro screen: shows three images in turn, by time.
	private static final void drawIntro() {
		// Three two-second panels; at frameRate 15 they change at steps 30 and 60. At exactly step
		// 6 * frameRate nothing is drawn, and the switch comes one step later.
		if (screenTicks < canvas.frameRate * 2) {
			canvas.fillScreenRect(0, 0, canvas.screenWidth, canvas.screenHeight, -1);
			canvas.drawRegionClipped(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight >> 1) - 43, 120, 86, 0, 0, 0);
		} else if (screenTicks < canvas.frameRate * 4) {
			canvas.fillScreenRect(0, 0, canvas.screenWidth, canvas.screenHeight, -7491884);
			canvas.drawRegionClipped(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight - 54) >> 1, 120, 54, 0, 86, 0);
		} else if (screenTicks < canvas.frameRate * 6) {
			canvas.fillScreenRect(0, 0, canvas.screenWidth, canvas.screenHeight, -1);
			canvas.drawRegionClipped(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight - 13) >> 1, 120, 27, 0, 140, 0);
		}
		
		// The loading screen (3) runs next, while nextState 1 is what the following dispatchScreen
		// enters.
		if (screenTicks > canvas.frameRate * 6) {
			// Move on to the next screen state.
			stateAfterLoading = 0;
			nextState = 1;
			screenState = 3;
			canvas.yieldThread();

			introSprite = canvas.releaseSprite(introSprite); // CLEAR OLD ONE
			// initFrames creates the images array that loadMenuSprites fills, so it must run
			// before state 1 is entered.
			initFrames();
		}
	}

	private static final void loadMenuSprites() {
		titleSprite = canvas.loadImage(titleSprite, "/F/t");

		menuScreen = 0;
		menuCursor = 0;

		if (mode == 0) {
			// Mode 0 has nothing to continue, so the cursor starts on item 1.
			menuCursor = 1;
		}

		// Slots 2 and 11 are the fonts drawText uses for every style except 2.
		images[2] = canvas.loadImage(images[2], imagePaths[2]);
		images[11] = canvas.loadImage(images[11], imagePaths[11]);
	}

	private static final void unloadMenuSprites() {
		titleSprite = canvas.releaseSprite(titleSprite);

		images[2] = canvas.releaseSprite(images[2]);
		images[11] = canvas.releaseSprite(images[11]);
	}

	private static final void buildTileSprites() {
		// images[2] and images[11] are released here and reloaded below, since their imageModeMask
		// are 255.
		unloadMenuSprites();
		int tileCount = 0;
		// The map may use at most 128 distinct tile values; one more would index past tempTiles.
		byte[] tempTiles = new byte[128];
		if (helpFromPause == 0) {
			// Collect the distinct tile values the map uses.
			for (int i = 0; i < mapRows; i++) {
				for (int j = 0; j < mapColumns; j++) {
					boolean isNew = true;
					// Each map value is lowered by one in place, and the pass below then
					// overwrites it with a sprite index. This block must run only once per loaded
					// map; a non-zero helpFromPause skips it and keeps the existing tileMap and
					// tileSprites.
					tileMap[i][j] = (byte) (tileMap[i][j] - 1);
					byte tile = tileMap[i][j];
					for (int k = 0; k < tileCount; k++) {
						if (tile == tempTiles[k]) {
							// Setting k to tileCount ends the search at the first match, so
							// tempTiles keeps each value once, in order of first appearance.
							k = tileCount;
							isNew = false;
						}
					}
					if (isNew == true) {
						tempTiles[tileCount] = tile;
						tileCount++;
					}
				}
			}
			tileSpriteCount = tileCount;
			tileSprites = new Sprite[tileSpriteCount];
			int sheet = 0;
			// Sheet 1 holds tiles 0 to 23, which matches the starting value of sheet.
			tileSheet = canvas.loadImage(tileSheet, "/G/1");
			for (int i = 0; i < tileSpriteCount; i++) {
				tileSprites[i] = canvas.createSprite(tileSprites[i], canvas.tileSize, canvas.tileSize);
				int tile = tempTiles[i];
				// Bytes are signed, so values above 127 come back negative; adding 256 restores
				// 0..255, and a stored 0 lowered to -1 becomes 255.
				if (tile < 0) {
					tile += 256;
				}
				// Each sheet image holds 24 tiles.
				if (tile / 24 != sheet) {
					sheet = tile / 24;
					tileSheet = canvas.releaseSprite(tileSheet); // CLEAR OLD ONE
					tileSheet = canvas.loadImage(tileSheet, "/G/" + (sheet + 1));
				}
				// The source y is (tile % 24) * 16, so each sheet stacks 24 tiles vertically and
				// the tiles are assumed to be 16 px. Tile 30 comes from the second sheet at y 96.
				canvas.blitSprite(tileSheet, tileSprites[i], 0, (tile % 24) << 4, canvas.tileSize, canvas.tileSize, 0, 0);
			}
			tileSheet = canvas.releaseSprite(tileSheet); // CLEAR OLD ONE
			// Replace the tile values in the map by sprite indices.
			for (int i = 0; i < mapRows; i++) {
				for (int j = 0; j < mapColumns; j++) {
					for (int k = 0; k < tileSpriteCount; k++) {
						// Both sides are bytes, so tiles stored as negative values still match
						// their tempTiles entry.
						if (tileMap[i][j] == tempTiles[k]) {
							// From here tileMap holds indices into tileSprites instead of tile
							// numbers.
							tileMap[i][j] = (byte) k;
							k = tileSpriteCount;
						}
					}
				}
			}
		}
		for (int i = 0; i < 13; i++)
		{
			// Bit number mode of imageModeMask[i] decides whether images[i] is loaded. 255 loads it
			// in every mode from 0 to 7; 34 (bits 1 and 5) loads it only in modes 1 and 5.
			if (((imageModeMask[i] >> mode) & 1) != 0) {
				images[i] = canvas.loadImage(images[i], imagePaths[i]);
			}
		}
	}

	private static final void initFrames()
	{ 
		loadLanguageText();
		
		// The array is created here, before any screen writes into it.
		images = new Sprite[13];
		canvas.clearKeys();
	}

	// Picks the text file for the chosen language.
	private static final void loadLanguageText() {
		String lang = "";
		// The language file must fit in 1500 bytes, because parsing stops at the end of the
		// buffer.
		mapBytes = new byte[1500];
		// language picks the text folder: 0 to 4 give UK, FR, IT, DE and ES, and -1 falls back to 0. Any
		// other value leaves lang empty.
		if (language == -1) {
			language = 0;
		}
		if (language == 0) {
			lang = "UK";
		} else if (language == 1) {
			lang = "FR";
		} else if (language == 2) {
			lang = "IT";
		} else if (language == 3) {
			lang = "DE";
		} else if (language == 4) {
			lang = "ES";
		}
		// With language 0 the path is "/T/UK/G.txt".
		loadStrings("/T/" + lang + "/G.txt");
		if (soundOption == 0)
		{
			// Swaps labels[2][2] and labels[2][5], then labels[1][1] copies the swapped value;
			// this relies on the labels just built by loadStrings.
			String temp = "" + labels[2][2];
			labels[2][2] = labels[2][5];
			labels[2][5] = temp;
			// labels[1][1] is the options entry for sound, so it follows the swapped label.
			labels[1][1] = labels[2][2];
		}
	}

	/**
	 * Skips one byte, then fills each entry up to the next ']'. With keepLineFeeds 0, a line feed
	 * also ends a non-empty entry, and leading line feeds are skipped. Carriage returns are dropped
	 * and each byte becomes one char. Returns the index past the last terminator, so sections are
	 * read back to back.
	 */
	private static final int parseStrings(int pos, String[] strings, int keepLineFeeds) {
		// Only the first string's opening byte is skipped. Each later string starts right after
		// the previous ']'.
		pos++;
		for (int a = 0; a < strings.length; a++) {
			strings[a] = "";
			while (pos < mapBytes.length) {
				// 93 is ']', which ends the current string.
				if (mapBytes[pos] == 93) {
					pos++;
					break;
				}
				if ((mapBytes[pos] != 10) || (keepLineFeeds != 0)) {
					// Anything but a carriage return is appended to the string.
					if (mapBytes[pos] != 13) {
						// The byte is sign-extended, so bytes 0x80 and up become chars 0xFF80 and
						// up. drawText's 0xFF78 offset relies on this.
						strings[a] += (char) mapBytes[pos];
					}
				}
				else if (strings[a].length() == 0) {
					pos++;
					continue;
				} else
				{
					pos++;
					break;
				}
				pos++;
			}
		}
		// The position reached.
		return pos;
	}

	private static final void loadStrings(String file)
	{
		canvas.readResource(file, mapBytes);
		labels = new String[][] {
		new String[4],
		new String[6],
		new String[6],
		new String[8],
		new String[10],
		new String[3]
		};
		int pos = 0;
		for (int a = 0; a < labels.length; a++) {
			// Each group continues where the previous one ended, so the order of the groups in the
			// file must match this array.
			pos = parseStrings(pos, labels[a], 0);
		}
		// mapBytes is null after parsing, so it must be allocated again before loadTileMap reads
		// its length.
		mapBytes = null;

		// Options entry 4 shows the text of entry 5. With 5 menu items, drawMenu never draws entry
		// 5 itself.
		labels[1][4] = labels[1][5];
	}

	// Draws the loading icon on a black screen and switches to the next state.
	private static final void drawLoadingScreen() {
		canvas.fillScreenRect(0, 0, canvas.screenWidth, canvas.screenHeight, -16777216);
		canvas.drawRegionClipped(loadingIcon, 2, 2, 16, 16, 0, 0, 0);

		screenState = stateAfterLoading;

		// stateAfterLoading 0 does not show the intro again. It asks the canvas to restart, and
		// the next dispatchScreen enters nextState.
		if (screenState == 0) {
			canvas.restartRequested = 1;
			// The mission clock starts here and starts again on the first drawn frame, since
			// startTimePending is set as well.
			startTime = System.currentTimeMillis();
			startTimePending = 1;
		}
	}

	// Reads the map file and keeps the window of it that mapId selects in tileMap.
	private static final void loadTileMap(String path) {
		// Clearing first means a short file leaves zeros rather than bytes from the previous read.
		for (int i = 0; i < mapBytes.length; i++) {
			mapBytes[i] = 0;
		}
		canvas.readResource(path, mapBytes);
		// The file holds 27 bytes per column.
		tileMap = null;
		// A fresh array on every load, so no values from the previous map remain outside the
		// window.
		tileMap = new byte[mapRows][mapColumns];
		int startY = 11;
		int startX = 0;
		// mapIds 4 and 2 start further into the file. mapIds 5 and 8 start at row 0 instead of row
		// 11.
		if (mapId == 4) {
			startX = 32;
		}
		if (mapId == 2) {
			startX = 80;
		}

		if (mapId == 5 || mapId == 8) {
			startY = 0;
		}
		int x = 0;
		int y = 0;
		// The file is stored column by column, 27 bytes per column. Only a mapRows by mapColumns
		// window starting at column startX and row startY is kept; mapId 4, for example,
		// keeps columns 32 onward and rows 11 onward.
		for (int i = 0; i < mapBytes.length; i++) {
			if (((x - startX) < mapRows) && ((x - startX) >= 0) && ((y - startY) < mapColumns) && ((y - startY) >= 0)) {
				tileMap[x - startX][y - startY] = mapBytes[i];
			}
			y++;
			if (y == 27) {
				y = 0;
				x++;
				// Stops reading once the file column passes the window, so the rest of the buffer
				// is not scanned.
				if (x > (mapRows + startX)) {
					i = mapBytes.length;
				}
			}
		}
	}

	// Builds the cells from the value pairs in cellLinks, then links each cell to its neighbours.
	private static final void buildCellLinks() {
		// cells must hold at least 70 entries, each with room for 7 neighbours.
		for (int i = 0; i < 70; i++) {
			// Every cell starts at clearance level 2. Search and tracing only pass cells whose
			// level is above the walker's clearance, so a clearance of 1 passes and a clearance of
			// 2 does not.
			cells[i].state = directions[2];
			cells[i].start = 0;
			cells[i].end = 0;
			for (byte b = 0; b < 7; b++) {
				cells[i].neighbors[b] = -1;
			}
		}
		int scanLength = 0;
		// scanLength bounds how much of cellLinks is scanned; a mode not listed leaves it 0 and
		// builds no cells.
		if ((mode == 1) || ((mode == 5) && (missionFlags[1] == 1))) {
			// These sizes match cellLinksSize in setupStage, so the scan stays inside cellLinks.
			scanLength = mapColumns * 2 * (mapRows * 2);
		}
		else if ((mode == 2) || (mode == 0) || (mode == 3) || (mode == 5)) {
			scanLength = (mapColumns + 5) * 2 * (mapRows * 2);
		} else if ((mode == 6) || (mode == 4)) {
			scanLength = (mapColumns + 5) * 2 * 64;
		}
		int linkValue = 0;
		int cellCount = 0;
		int first = 0;
		int last = 0;
		for (int a = 0; a < 127; a++) {
			first = 0;
			last = 0;
			linkValue++;
			// For each link value from 1 to 127, first becomes its first index and last its last.
			// Because first > 0 means found, an occurrence at index 0 is never taken as a start.
			for (int i = 0; i < scanLength; i++) {
				if ((cellLinks[i] == linkValue) && (first == 0)) {
					first = i;
				} else if ((cellLinks[i] == linkValue) && (first > 0)) {
					last = i;
				}
			}
			// A value that appears only once produces no cell.
			if ((first > 0) && (last > 0) && (first != last)) {
				cells[cellCount].start = first;
				cells[cellCount].end = last;
				cells[cellCount].depth = -1;
				// Each shift left then right by 12 bits leaves values below 2^19 unchanged. The
				// height factor counts 64-wide rows spanned: for first = 70 and last = 200 it is
				// (200 >> 6) + 1 - (70 >> 6) = 3.
				cells[cellCount].area = (((((last - (((last >> 6) << 6))) >> 1) - 16 + 1) << 8) << 4) >> 8 >> 4;
				cells[cellCount].area -= (((((first - ((first >> 5) << 5)) >> 1) << 8) << 4) >> 8) >> 4;
				cells[cellCount].area *= (((((last >> 6) + 1) << 8) << 4) >> 8 >> 4) - ((((first >> 6) << 8) << 4) >> 8 >> 4);
				// cellCount has no bound here; only the first 70 cells were reset above.
				cellCount++;
			}
		}
		// Neighbour lists are built for all 70 cells, including ones that no link value filled.
		for (byte a = 0; a < 70; a++) {
			int neighborCount = 0;
			for (byte b = 0; b < 70; b++) {
				// Unpaired cells have start equal to end and are skipped; a cell may gather at
				// most 7 neighbours.
				if ((a != b) && (cells[b].start != cells[b].end) && (cellOverlaps(a, cells[b].start, cells[b].end) == 1)) {
					cells[a].neighbors[neighborCount] = b;
					neighborCount++;
				}
			}
		}
	}

    
    private static final void loadMapData(int level) {
		// 20000 bytes hold 740 full file columns of 27 bytes each.
		mapBytes = new byte[20000];
		loadTileMap("/M/map");

		// The 20000-byte buffer is only needed while loadTileMap runs; dropping it lets it be
		// collected before the stage allocations that follow.
		mapBytes = null;

		// Mode 6 stamps fixed tile patterns over the loaded map.
		if (mode == 6) {
			int i, j, patternOffset;
			int tilesData[][] = new int[][] { 
					{ -1, 0x15, 0x1, 0x16 }, { 0x15, 0x1, 0x1, 0x2 },
					{ 0x5, 0x6, 0x2 }, { 21, 1 }, { 5, 1 }, { -1, 16 },
					{ -1, 5 }, { 22 }, { 8 }, { 8, 3, 3 },
					{ 0x1, 0x16, 0x15, 0x1, 0x16 },
					{ 0x1, 0x1, 0x1, 0x6, 0x2 }, { 0x1, 0x1, 0x8 },
					{ 0x1, 0x1, 0x2 }, { 0x1, 0x8 }, { 0x1, 0x1, 0x16 },
					{ 0x6, 0x1, 0x8 }, { -1, 16, 8 }, { -1, 5, 2 },
					{ -1, -1, 3 }, { -1, -1, 3, 3 }, { -1, 3, 3, 3 },
					{ 3, 3 }, { 3 }, { 3, 3 }, { 22 }, { 0x1, 0x16 },
					{ 0x1, 0x1, 0x16 }, { 16, 1, 2 }, { 0x1, 0x1, 0x16 },
					{ 0x1, 0x6, 0x2 }, { 0x2, -1 }, { 21, 22 }, { 5, 2 },
					{ 21, 22 }, { 16, 8 }, { 5, 2 }, { 3, 3 }, { 3, 3 },
					{ 3, 3 }, { 3, 3 }, { 22 }, { 8 }, { 2 }, { 3 }, { 3 },
					{ 3, 3 }, { 3, 3 }, { 21 }, { 16 }, { 5 },
					{ 3, 3, 3 }, { 3, 3, 3 }, { 3, 3, 3 },
					{ 0x1, 0x16, -1 }, { 0x1, 0x1, 0x1, 0x1, 0x16 },
					{ 16, 1, 6, 6, 2 }, { 5, 2 },
					{ -1, -1, -1, -1, -1, -1, -1, 21 },
					{ -1, -1, -1, -1, -1, -1, -1, 16 },
					{ -1, -1, -1, 3, 21, 22, -1, 16 },
					{ -1, -1, -1, 3, 16, 1, 1, 1 }, { -1, -1, 3, 3, 16, 1, 6, 1 },
					{ 21, 22, 21, 1, 1, 8, 3, 16 },
					{ 16, 1, 1, 1, 1, 8, 3, 16 },
					{ 5, 6, 6, 2, 5, 2, -1, 5 }, { -1, -1, -1, 3, 3 },
					{ 3, 3, 3, 3 }, { -1, -1, 3 }, { -1, -1, 3 },
					{ 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3 },
					{ -1, 3, -1, -1, 3 }, { -1, -1, -1, -1, 3, 3 },
					new int[] {}, { -1, -1, -1, 3, 3 },
					{ -1, -1, -1, 3, 3 }, new int[] {}, { -1, 3, 3 },
					{ -1, 3, 3, 3 }, { -1, 3, 3, 3, 3, 3 },
					{ -1, 3, 3, 3, 3, 3 }, { -1, -1, 3, 3, 3, 3 },
					{ -1, -1, -1, 3, 3 }, { -1, -1, -1, 3, 3 },
					{ -1, -1, -1, 3, 3 }, { -1, -1, -1, 3, 3 },
					{ -1, 3, 3, 3, 3 }, new int[] {}, { -1, 3 },
					{ -1, 3 }, { 3, 3 }, { -1, 3, 3 }, { 3, 3, 3 },
					{ 3, 3 }, { -1, 3 }, { -1, 3 }, { -1, -1, 3, 3 },
					{ 3, -1, -1, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3 },
					new int[] {}, { -1, -1, 3, 3 }, { -1, -1, 3, 3 },
					{ -1, -1, 3, 3 }, { 3, -1, 3, 3 } };
			int tileIndex[][] = new int[][] { 
					{ 0, 168 }, { 2, 153 }, { 4, 139 }, { 4, 91 }, { 3, 75 }, { 4, 47 }, { 7, 19 },
					{ 9, 130 }, { 9, 91 }, { 9, 46 }, { 9, 12 }, { 0, 76 }, { 1, 161 }, { 7, 112 },
					{ 5, 77 }, { 6, 70 }, { 6, 57 }, { 1, 44 }, { 4, 30 }, { 3, 17 }, { 6, 165 }, { 1, 155 }, { 5, 144 },
					{ 4, 115 }, { 5, 88 }, { 4, 66 }, { 8, 53 }, { 1, 51 }, { 9, 44 }, { 9, 33 }, { 7, 9 }, { 1, 3 },
					{ 0, 88 }, { 0, 67 }, { 0, 11 }, { 5, 175 }, { 2, 166 }, { 7, 164 }, { 5, 146 }, { 5, 123 },
					{ 6, 125 }, { 9, 128 }, { 4, 117 }, { 9, 115 }, { 0, 109 }, { 6, 82 }, { 7, 75 }, { 5, 70 },
					{ 4, 54 }, { 8, 51 }, { 9, 170 }, { 7, 150 }, { 0, 148 }, { 6, 130 }, { 7, 122 }, { 0, 118 },
					{ 9, 24 }, { 5, 14 }, { 0, 103 }, { 0, 95 }, { 0, 2 }, { 0, 8 }, { 7, 171 }, { 8, 170 },
					{ 8, 146 },
					{ 8, 138 }, { 4, 130 }, { 5, 125 }, { 9, 124 }, { 3, 116 }, { 9, 110 }, { 8, 101 }, { 2, 88 },
					{ 4, 84 }, { 0, 74 }, { 2, 66 }, { 3, 55 }, { 10, 50 }, { 5, 26 }, { 9, 22 }, { 7, 16 }, { 3, 7 },
					{ 9, 4 }, { 8, 136 }, { 0, 114 },
					{ 4, 103 }, { 5, 101 }, { 1, 94 }, { 2, 50 }, { 2, 2 }, { 5, 1 }, { 8, 2 }, { 10, 148 }, { 10, 125 },
					{ 10, 95 }, { 10, 65 }, { 10, 68 }, { 10, 31 }, { 10, 21 }, { 10, 16 }, { 10, 9 }, { 7, 117 },
					{ 2, 110 }, { 8, 87 }, { 8, 60 }, { 0, 5 }, { 4, 7 }, { 8, 6 }, { 0, 98 }, { 0, 59 }, { 0, 36 },
					{ 3, 153 }, { 3, 101 }, { 3, 36 }, { 4, 149 }, { 7, 121 }, { 6, 98 }, { 5, 69 }, { 2, 22 }, { 5, 13 },
					{ 3, 4 }, { 0, 0 }, { 6, 0 } };
			// Each group: first and last entry of tileIndex, first and last entry of tilesData
			int[][] tileGroups = new int[][] { 
					{ 0, 6, 0, 2 },
					{ 7, 10, 3, 6 }, { 11, 11, 7, 18 }, 
					{ 12, 19, 19, 22 }, { 20, 31, 23, 24 },
					{ 32, 34, 25, 31 }, { 35, 49, 32, 33 }, { 50, 57, 34, 36 }, { 58, 58, 37, 40 },
					{ 59, 61, 41, 43 }, { 62, 82, 44, 45 }, { 83, 91, 46, 47 }, { 92, 100, 48, 50 },
					{ 101, 107, 51, 53 }, { 108, 110, 54, 57 }, { 111, 113, 58, 66 }, { 114, 120, 67, 69 },
					{ 121, 121, 70, 87 }, { 122, 122, 88, 105 } };

			// Stamp the tile patterns into the map, one row per pattern
			patternOffset = 0;
			// tileMap must already hold at least 178 by 11 entries; the highest first index
			// reached is 176 and the highest second index 10.
			for (i = 0; i < tileGroups.length; i++) {
				// tileIndex[j][1] is the first tileMap index for the group's first pattern, and
				// each later pattern lands one index higher. Group 0 puts patterns 0..2 at 168,
				// 169 and 170 with second-index offset 0.
				for (j = tileGroups[i][0]; j <= tileGroups[i][1]; j++) {
					for (int pattern = tileGroups[i][2]; pattern <= tileGroups[i][3]; pattern++) {
						// Each pattern runs along the second tileMap index from tileIndex[j][0];
						// -1 leaves the value loadTileMap put there, and an empty pattern writes
						// nothing but still advances patternOffset.
						for (int y = 0; y < tilesData[pattern].length; y++) {
							if (tilesData[pattern][y] != -1) {
								tileMap[patternOffset + tileIndex[j][1]][y
								                               + tileIndex[j][0]] = (byte) tilesData[pattern][y];
							}
						}
						patternOffset++;
					}
					// Every tileIndex entry of a group restarts at its own base, so one set of
					// patterns can be stamped in several places.
					patternOffset = 0;
				}
				patternOffset = 0;
			}
			
			// Runs after stamping, but no stamped value falls in these ranges, so only values read
			// by loadTileMap are collapsed to 3.
			for (i = 0; i < mapRows; i++) {
				for (j = 0; j < mapColumns; j++) {
					if ((tileMap[i][j] >= 30 && tileMap[i][j] <= 32)
							|| (tileMap[i][j] >= 36 && tileMap[i][j] <= 49)
							|| (tileMap[i][j] >= 58 && tileMap[i][j] <= 59)
							|| (tileMap[i][j] >= 82 && tileMap[i][j] <= 83))
						tileMap[i][j] = 3;
				}
			}

			tilesData = null;
			tileIndex = null;
			tileGroups = null;
		}
	}

	private static final void setupStage() {
		cameraY = 1;
		messageIndex = 0;

		// Branch order matters: mode 5 with missionFlags[1] set must match the mode-1 branch
		// before it reaches the plain mode-5 branch.
		if (mode == 4 || mode == 6) {
			if (mode == 6)
				mapId = 8;
			else
				mapId = 5;
			// 178 rows by 11 columns is the size the mode-6 stamping needs.
			mapRows = 178;
			mapColumns = 11;
			actorCount = 18;
		} else if (mode == 1
				|| (mode == 5 && missionFlags[1] == 1)) {
			mapId = 2;
			mapRows = 32;
			mapColumns = 16;
			actorCount = 15;
			enemyCount = 5;
		} else if (mode == 3 || mode == 5) {
			meetingReached = 0;
			mapId = 4;
			mapRows = 48;
			mapColumns = 11;
			actorCount = 15;
		} else if (mode == 0) {
			mapId = 1;
			mapRows = 32;
			mapColumns = 11;
			actorCount = 13;
			enemyCount = 39;
		} else if (mode == 2) {
			mapId = 3;
			mapRows = 32;
			mapColumns = 11;
			actorCount = 7;
		} else if (mode == 1) {
			mapId = 2;
			mapRows = 32;
			mapColumns = 16;
			actorCount = 15;
			enemyCount = 5;
		}
        
        // Mode 5 with missionFlags[1] set keeps the previous actors array, so that array must already
        // have at least 15 slots; the loop below still replaces every Actor in it.
        if ((mode != 5 || missionFlags[1] != 1))
            actors = new Actor[actorCount];
        
        // enemyCount is only assigned in modes 0 and 1 and in mode 5 with missionFlags[1] set; other
        // modes keep the count from the previous stage.
        actorData = new int[enemyCount][SIZE_ENEMIES];
        // Must follow the mode branch, since mode 6 stamping relies on the mapRows and mapColumns
        // set above.
        loadMapData(mapId);

        // cells is recreated every stage, so buildCellLinks below always runs, even when cellLinks
        // is kept.
        cells = new Record[70];
        for (int i = 0; i < 70; i++)
            cells[i] = new Record();

        itemTable = new int[7][7];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                itemTable[i][j] = 0;
            }
        }

        // 13 ints per shot and 4 per spark, matching the column layouts used in updateBullets and
        // spawnSpark.
        bullets = new int[NUM_BULLETS][13];
        sparks = new int[NUM_BULLETS][4];
        for (int i = 0; i < NUM_BULLETS; i++) {
            for (int j = 0; j < 13; j++) {
                bullets[i][j] = 0;
            }
            for (int j = 0; j < 4; j++) {
                sparks[i][j] = 0;
            }
        }

        // Every mount starts inactive. Stage inits activate the ones they place, through
        // setupGun's active argument.
        guns = new Animator[NUM_GUNS];
        for (int i = 0; i < NUM_GUNS; i++) {
            guns[i] = new Animator();
            guns[i].active = 0;
        }

        platforms = new Entity[NUM_PLATFORMS];
        for (int i = 0; i < NUM_PLATFORMS; i++) {
            platforms[i] = new Entity();
            platforms[i].active = 0;
        }

        // The map buffer is only reloaded when the tile set changes
        if ( loadedMapId != mapId) {
            if( mode == 1 
                || (mode == 5 && missionFlags[1] == 1) ){
                // Two bytes per tile in each direction: mode 1 gives 32*64 = 2048 bytes. The next
                // branch adds five rows, so mode 3 gives 32*96 = 3072. Modes 4 and 6 use a fixed
                // width of 64, giving 2048.
                cellLinksSize = (mapColumns * 2) * (mapRows * 2);
            } else if ( mode ==2 ||mode == 0 || mode == 3
                || (mode == 5 )
                ){
                cellLinksSize = ((mapColumns + 5) * 2) * (mapRows * 2);
            } else if (mode == 6 || mode == 4) {
                cellLinksSize = ((mapColumns + 5) * 2) * 64;
            }

			// The old buffer is released and a collection requested before allocating, so old and
			// new buffers need not fit in memory together.
			if (cellLinks != null) {
				cellLinks = null;
				System.gc();
			}
			cellLinks = new byte[cellLinksSize];

			// The second mode-5 layout reads the mode-1 zone file, and plain mode 5 reads the
			// mode-3 file, matching the maps they share.
			if (mode == 5 && missionFlags[1] == 1)
				canvas.readResource(
						"/M/Z2",
						cellLinks);
			else if (mode == 5)
				canvas.readResource(
						"/M/Z4",
						cellLinks);
			else
				canvas.readResource(
						"/M/Z"
								+ (mode + 1),
						cellLinks);
		}
		// Runs every stage, because cells was recreated above.
		buildCellLinks();
		// Clouds
		final int CLOUDS_Y=32;
		// Mode 0 gives 32*64 = 2048, so collisionMap gets 512 bytes; mode 6 gives 32*356 = 11392,
		// so 2848 bytes.
		collisionMap = new byte[(CLOUDS_Y * ((mapRows<<1)))>>2];

		// Tiles are 16 pixels; mode 0 gives levelWidth 176 and levelHeight 512, doubled below.
		levelWidth = mapColumns << 4;
		levelHeight = mapRows<<4;
		levelWidthX2 = levelWidth << 1;
		levelHeightX2 = levelHeight << 1;

		// Only mode 2 reads a collision file other than its mapId's. The mode-5 names equal "/M/C"
		// + mapId.
		if(mode==2)
			canvas.readResource("/M/C1",collisionMap);
		else if(mode==5 && missionFlags[1]==1)
			canvas.readResource("/M/C2",collisionMap);
		else if(mode==5)
			canvas.readResource("/M/C4",collisionMap);
		else
			canvas.readResource("/M/C"+(mapId),collisionMap);
		// Recorded after both the zone and collision reads, so the next stage skips the zone read
		// when it uses the same map.
		loadedMapId = mapId;

        blastRadiusSq = 576;

		//Set the initial properties
		for (int i = 0; i < actorCount; i++) {
			// Every slot gets a fresh Actor, so health, items and paths do not carry over between
			// stages.
			actors[i] = new Actor();
			
			// -128 in 1/256-pixel units, so x >> 8 reads as -1.
			actors[i].x = actors[i].prevX = actors[i].y = actors[i].prevY = 0xFFFFFF80;
			actors[i].direction = 2;
			actors[i].state = 0;
			actors[i].walkFrame = 0;
			actors[i].speed = 0x1000;
			actors[i].currentNodes[0] = 0;
			actors[i].currentNodes[1] = -1;
			actors[i].gunIndex = 0;
			actors[i].targetIndex = -1;
			actors[i].alerted = 0;
			actors[i].selectedItem = 0;
			// Players start at 10 health, which drawPanel shows as a full bar. Everyone else
			// starts at 3.
			if (i < 2) {
				actors[i].health = 10;
			} else {
				actors[i].health = 3;
				// size and inset shape the box in resolveCollision, which spans from inset to
				// inset + size pixels from the position.
				actors[i].size = 10;
				actors[i].inset = 3;
			}

			actors[i].triggered = 0;
			// flags[n] is 1 when item n is owned. Every actor starts owning items 0, 1, 2 and 5.
			actors[i].flags[0] = 1;
			actors[i].flags[1] = 1;
			actors[i].flags[2] = 1;
			actors[i].flags[3] = 0;
			actors[i].flags[4] = 0;
			actors[i].flags[5] = 1;
			actors[i].flags[6] = 0;
			actors[i].flags[7] = 0;
			actors[i].flags[8] = 0;
			actors[i].flags[9] = 0;
			if (i < 2) {
				// Item 0 starts at 50 and refills when empty. Items 1 and 2 start at 3 and 5.
				actors[i].itemCount[0] = 50;
				actors[i].itemCount[1] = 3;
				actors[i].itemCount[2] = 5;
			}

		}

        for (int i = 0; i < NUM_PLATFORMS; i++) {
            platforms[i].active = 0;
        }

        // Cleared before the stage init, so initSecondStage can set itemTable[0][5] afterwards.
        for (int i = 0; i < 7; i++)
            itemTable[i][5] = 0;

        //Clear the guns array
        if (mode == 0 || mode == 1 
            || (mode == 5)
            || mode == 4) {
            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < SIZE_ENEMIES; j++)
                    actorData[i][j] = 0;
            }
        }

        routeChanged=0;
		// Mode 5 with missionFlags[1] set keeps missionFlags[0] and missionFlags[1] and resets the time budget timeLimit to
		// 30 seconds; every other stage clears all five missionFlags.
		if (mode == 5 && missionFlags[1] == 1) {
			missionFlags[2] = 0;
			missionFlags[3] = 0;
			missionFlags[4] = 0;
			timeLimit = 30;
			timeLeft = timeLimit;
		} else {
			missionFlags[0] = 0;
			missionFlags[1] = 0;
			missionFlags[2] = 0;
			missionFlags[3] = 0;
			missionFlags[4] = 0;
		}

		timeLeft = timeLimit;

		// The inits for modes 4 and 6 switch appendFlag back to 1 after they run.
		appendFlag = 0;

		// Each init relies on the arrays allocated above, including six platforms and ten guns.
		if (mode == 0) {
			initFirstStage();
		}

		if (mode == 1)
			initSecondStage();

		if (mode == 2)
			initThirdStage();

		if (mode == 3)
			initFourthStage();

		if (mode == 4) {
			initFifthStage();
			appendFlag = 1;
		}

		if (mode == 5)
			initSixthStage();

		if (mode == 6) {
			initLevel();
			appendFlag = 1;
		}

		bossPhase = 0;
		activeIndex = 0;

		cameraY = 0;

        canvas.setCameraBounds(0,0,levelWidth,levelHeight);
		clipX = 0;
		clipY = 0;
		clipWidth = levelWidth;
		clipHeight = levelHeight;
		// Positions carry 8 fraction bits; the camera starts 8 pixels up and left of actors[0] as
		// the stage init left it.
		canvas.moveCamera((actors[0].x >> 8) - 8,(actors[0].y >> 8) - 8, 1);
		// Drops any pending edge on key 8, the key that advances dialogs, so the first dialog is
		// not skipped at once.
		canvas.pressEdge[8] = 0;

		pendingUpdate = 0;

		languageChosen = 1;
        canvas.flushFrame();
}

private static final void initFirstStage() {
        startTimePending = 1;

		// setupActor(item, x, y, tileQuantity, row, column, width)
		setupActor(0, 0x3000, 0x1a000, 1, 6, 0, 10);
		
        // Character 0 starts without items 1, 2 and 5 and gains item 7.
        actors[0].flags[1] = 0;
		actors[0].flags[2] = 0;
		actors[0].flags[5] = 0;
		actors[0].flags[7] = 1;
		
        actors[0].itemCount[1] = 0;

        twoCharacters = 0;
        
        // In pixels the platform sits at (144, 368) and is 20 by 20.
        platforms[0].x = 0x9000;
        platforms[0].y =  0x17000;
        platforms[0].w = 0x1400;
        platforms[0].h =  0x1400;
        platforms[0].speed = 3;
        platforms[0].active = 0;
        // State 6 is nonzero, so updateState moves this platform once active is set.
        platforms[0].state = 6;
        platforms[0].phase = 0;
        platforms[0].timer = 0;
        // preparedStep equal to phase makes the first movePlatform call compute the heading.
        platforms[0].preparedStep = 0;

        // Passed 2048 units, half a tile or 8 pixels, less than the platform's y.
        setupGun(0, platforms[0].x, platforms[0].y - 2048, 0xc, 0x6, 0x1b, 0x1, 0x1);

        // Path of the platform
        platforms[0].waypointCount = 7;
        // Seven points rising from 320 px to the top, with x moving between 144 and 160 px.
        platforms[0].waypointX = new int[platforms[0].waypointCount];
        platforms[0].waypointX[0] = 36864;
        platforms[0].waypointX[1] = 41984-1024;
        platforms[0].waypointX[2] = 41984-1024;
        platforms[0].waypointX[3] = 36864;
        platforms[0].waypointX[4] = 36864;
        platforms[0].waypointX[5] = 41984-1024;
        platforms[0].waypointX[6] = 41984-1024;
        
        
        platforms[0].waypointY = new int[platforms[0].waypointCount];
        platforms[0].waypointY[0] = 20480*4;
        platforms[0].waypointY[1] = 4096*17;
        platforms[0].waypointY[2] = 4096*13;
		platforms[0].waypointY[3] = 4096*11;
		platforms[0].waypointY[4] = 4096*5;
		platforms[0].waypointY[5] = 4096*3;
		platforms[0].waypointY[6] = 0;

        // Enemy positions in tiles, as x,y pairs
        int [] positions = {1,20,5,22, 10,19,9,23, 6,18,5,12, 6,12, 4,14, 6,14,  6,16,  3,16,  4,4,  5,4,  6,4, 
                        4,5,  5,5,  6,5, 4,6,  5,6,  6,6, 5,0,  6,0,  7,0, 5,1,  6,1,  7,1, 5,2,  6,2,  7,2, 8,3, 10,6,7 , 8,10, 12,8,  18,2, 3,2,  7,0,  10,2, 12,2, 17};

        for(int i = 0; i < enemyCount; i++){
            // Tile coordinate times 16 pixels times 256 sub-units; pair (1,20) becomes (4096,
            // 81920), pixel (16, 320). positions holds exactly 78 values, two for each of the 39
            // actors of mode 0.
            actorData[i][0x0] = positions[i*2]*0x10*0x100;
            actorData[i][0x1] = positions[i*2+1]*0x10*0x100;
            // Every block is 16 by 16 px.
            actorData[i][0x2] = 4096; actorData[i][0x3] = 4096;
            actorData[i][0x4] = 0;
            // Rows 5 to 10 keep -1, which is not drawn, until updateState turns them into type-20
            // blocks.
            actorData[i][0x5] = -1;
            actorData[i][0x6] = 0;
        }

        positions = null;
        for (int i = 0; i < 5; i++) {
            // The first five rows are the targets: type 1 and armed.
            actorData[i][0x5] = 0x1;
            actorData[i][0x4] = 0x1;
        }
        // Entries 5..10 keep -1 in slot 5. These loops reach index 38, so they rely on the 39
        // actors mode 0 allocates.
        for (int i = 11; i < 29; i++) {
            // Rows 11 to 28 get type 2 and rows 29 to 38 type 9. updateDialog arms them later as
            // the mission advances.
            actorData[i][0x5] = 0x2;
        }
        for (int i = 29; i < 39; i++) {
            actorData[i][0x5] = 0x9;
        }

        startTime = System.currentTimeMillis();
        openGroupStart = 0;
		// Thirty seconds for the first step.
		timeLimit = 30;
		timeLeft = timeLimit;
    }

    private static final void initSecondStage() {
		// Both characters start at x 88 px, at y 400 and 432 px.
		setupActor(0, 0x5800, 0x19000, 1, 6, 0, 10);
		setupActor(1, 0x5800, 0x1b000, 1, 6, 0, 10);
		actors[0].flags[1] = 0;
		actors[0].flags[2] = 0;
		actors[0].flags[5] = 1;
		actors[0].flags[7] = 1;
		actors[1].flags[1] = 0;
		actors[1].flags[2] = 0;
		actors[1].flags[5] = 1;
		actors[1].flags[7] = 1;
        twoCharacters = 1;
		
		// Row 0 is the type-8 item, shown and collectable.
		itemTable[0][5] = 1;
        itemTable[0][4] = 8;
        itemTable[0][6] = 1;
		// Odd screenTicks values set itemTable[0][1] to 0x15800, tile 21.5; even ones set 0x8800,
		// tile 8.5. A negative odd value gives -1 here and takes the even branch.
		if ((screenTicks % 2) == 1) {
		   // x 0x1800 is 24 px; y is 344 or 136 px.
		   itemTable[0][0] = 0x1800;
		   itemTable[0][1] = 0x15800;
        } else {
		   itemTable[0][0] = 0x1800;
		   itemTable[0][1] = 0x8800;
        }
        
        markerActive = 1;

		// Walking into an armed type-20 block fires a kind-20 shot from the character's own
		// position. Item 7 disarms the block being faced.
		for (int i = 0; i < enemyCount; i++) {
			actorData[i][2] = 4096;
			actorData[i][3] = 4096;
			actorData[i][5] = 20;
			actorData[i][4] = 1;
			actorData[i][6] = 0;
		}

		// Initial position of the guns
		actorData[0][0] = 0x1000;
		actorData[0][1] = 0x1a000;
		actorData[1][0] = 0x4000;
		actorData[1][1] = 0xd000;
		actorData[2][0] = 0x8000;
		actorData[2][1] = 0x16000;
		actorData[3][0] = 0x9000;
		actorData[3][1] = 0x03000;
		actorData[4][0] = 0xc000;
		actorData[4][1] = 0x12000;

		// Boxes
        setupActor(3,  0xa800,  0x16800,  1, 4, 0, 2);
		setupActor(4,  0xa800,  0x19800,  1, 6, 0, 2);
		setupActor(5,  0xc800,  0x1e800,  1, 0, 0, 2);
		setupActor(6,  0x1800,  0x14800,  1, 2, 0, 2);
		setupActor(7,  0x4800,  0x11800,  1, 0, 0, 2);
		setupActor(8,  0xe800,  0x12800,  1, 2, 0, 2);
		setupActor(9,  0x1800,  0x8800,   1, 2, 0, 2);
		setupActor(10, 0x5800,  0x9800,   1, 0, 0, 2);
		setupActor(11, 0xc800,  0x8800,   1, 0, 0, 2);
		setupActor(12, 0x1800,  0x1800,   1, 0, 0, 2);
		setupActor(13, 0x5800,  0x3800,   1, 0, 0, 2);
		setupActor(14, 0xc800,  0x1800,   1, 4, 0, 2);

        platforms[0].phase=0;
        // Marker at (200, 256) px.
        markerX = 51200;
        markerY = 65536;
    }

	
	/**
	 * Needs platforms[1] to exist and actorCount to be at least 6, so that ghostTargetsX/Y can
	 * hold the 15 entries written below.
	 */
	private static final void initThirdStage(){
		// Character 0 starts at (80, 432) px.
		setupActor(0,20480,110592,1,6,0,10);
		twoCharacters=1;
		setupActor(1,36864,110592+12288,1,6,0,10);
		setupActor(2,4096,90112,1,2,0,2);
		setupActor(3,8192,90112+4096,1,2,0,2);
		setupActor(4,4096,90112+ 2*2048,1,2,0,2);
		setupActor(5,36864,90112+ 2*4096,1,2,0,2);
		setupActor(6,40960,94208,1,2,0,2);
		patrolGroup=0;
		checkpointIndex=0;
		// checkpoints holds alternating x,y values, so 2*17 = 34 ints is 17 points. endIndex 2*15
		// = 30 stops two points short of the end.
		checkpointsLength=2*17;
		endIndex=2*15;
		checkpoints=new int[checkpointsLength];
		checkpoints[0]=4096;
		checkpoints[1]=90112;
		checkpoints[2]=8192;
		checkpoints[3]=94208;
		checkpoints[4]=4096;
		checkpoints[5]=94208;
		checkpoints[6]=36864;
		checkpoints[7]=98304;
		checkpoints[8]=40960;
		checkpoints[9]=94208;
		checkpoints[10]=4096;
		checkpoints[11]=90112;
		checkpoints[12]=8192;
		checkpoints[13]=94208;
		checkpoints[14]=4096;
		checkpoints[15]=94208;
		checkpoints[16]=36864;
		checkpoints[17]=98304;
		checkpoints[18]=40960;
		checkpoints[19]=90112;
		checkpoints[20]=4096;
		checkpoints[21]=90112;
		checkpoints[22]=8192;
		checkpoints[23]=94208;
		checkpoints[24]=4096;
		checkpoints[25]=94208;
		checkpoints[26]=36864;
		checkpoints[27]=98304;
		checkpoints[28]=40960;
		checkpoints[29]=90112;
		checkpoints[30]=4096;
		checkpoints[31]=90112;
		checkpoints[32]=8192;
		checkpoints[33]=94208;

		// Fifty points: ten hits from kinds 1 and 2, or fifty plain shots.
		boss1Health=25*2;
		// State 0 keeps the boss out of updateState's move loop until message 2 sets state 1 and
		// active.
		platforms[1].state=0;
		platforms[1].speed=3*2;
		platforms[1].kind=4;

		// 3*2048 = 6144.
		platforms[1].w=3*2048;
		platforms[1].h=7168;
		platforms[1].active=0;
		platforms[1].phase=0;
		platforms[1].timer=0;
		platforms[1].x=28672;
		platforms[1].y=69632; 

		// Both waypoint arrays are sized from waypointCount, so the count and the array lengths
		// always agree. Both X values are 28672, so the platform only travels vertically, between
		// 81920 (40960*2) and 114688 (57344*2).
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[platforms[1].waypointCount];
		platforms[1].waypointX[0]=28672;
		platforms[1].waypointX[1]=28672;
		platforms[1].waypointY=new int[platforms[1].waypointCount];
		platforms[1].waypointY[0]=40960*2;
		platforms[1].waypointY[1]=57344*2;

		// With actorCount = 13 this is (13-2)*4 = 44 ints per array. Only indices 0..14 are
		// filled below; the rest stay 0.
		int targetCount=(actorCount-2) *4;
		ghostTargetsX=new int[targetCount];
		ghostTargetsY=new int[targetCount];

		// X runs 16, 48, 80, 112 and 144 px, and y alternates between 384 and 368 px. Each group
		// of five gives actors 2 to 6 one point each.
		ghostTargetsX[0]=2048*2;
		ghostTargetsX[1]=6144*2;
		ghostTargetsX[2]=10240*2;
		ghostTargetsX[3]=14336*2;
		ghostTargetsX[4]=18432*2;

		ghostTargetsX[5]=2048*2;
		ghostTargetsX[6]=6144*2;
		ghostTargetsX[7]=10240*2;
		ghostTargetsX[8]=14336*2;
		ghostTargetsX[9]=18432*2;

		ghostTargetsX[10]=2048*2;
		ghostTargetsX[11]=6144*2;
		ghostTargetsX[12]=10240*2;
		ghostTargetsX[13]=14336*2;
		ghostTargetsX[14]=18432*2;

		ghostTargetsY[0]=98304;
		ghostTargetsY[1]=94208;
		ghostTargetsY[2]=98304;
		ghostTargetsY[3]=94208;
		ghostTargetsY[4]=98304;

		ghostTargetsY[5]=98304;
		ghostTargetsY[6]=94208;
		ghostTargetsY[7]=98304;
		ghostTargetsY[8]=94208;
		ghostTargetsY[9]=98304;

		ghostTargetsY[10]=98304;
		ghostTargetsY[11]=94208;
		ghostTargetsY[12]=98304;
		ghostTargetsY[13]=94208;
		ghostTargetsY[14]=98304;
	}
	/**
	 * Writes itemTable rows 0..6 up to column 6, so itemTable needs at least 7 rows of at least
	 * 7 ints each. Also needs platforms[1] and platforms[2].
	 */
	private static final void initFourthStage(){
		setupActor(0,20480,188416,1,0,0,10);
		twoCharacters=1;
		setupActor(1,16384,192512,1,0,0,10);
		// Columns 4, 5 and 6 are shared by all seven guards. Positions follow separately.
		int i=0;
		int guardCount=7;
		while(i<guardCount){
			itemTable[i][5]=1;
			// Type 16 turns each row into a mode-3 pickup that sends platform 1 to it.
			itemTable[i][4]=16;
			itemTable[i][6]=1;
			++i;
		}
		// The ++i chain must hit exactly rows 0..6. Adding a guard here means raising guardCount
		// as well.
		i=0;
		itemTable[i][0]=32768;
		itemTable[i][1]=193536;
		++i;
		itemTable[i][0]=2048;
		itemTable[i][1]=161792;		
		++i;
		itemTable[i][0]=30720;
		itemTable[i][1]=157696;
		++i;
		itemTable[i][0]=18432;
		itemTable[i][1]=133120;
		++i;
		itemTable[i][0]=43008;
		itemTable[i][1]=129024;
		++i;
		itemTable[i][0]=6144;
		itemTable[i][1]=124928;
		++i;
		itemTable[i][0]=43008;
		itemTable[i][1]=169984;
		// State 4 actors are hidden and idle until the player is in sight and within 100 px; then
		// they switch to state 1.
		setupActor(2,40960,190464,4,4,0,2);
		setupActor(3,2048,176128,4,4,0,2);
		setupActor(4,24576,176128,4,4,0,2);
		setupActor(5,38912,176128,4,4,0,2);
		setupActor(6,22528,163840,4,4,0,2);
		setupActor(7,43008,155648,4,4,0,2);
		setupActor(8,6144,143360,4,4,0,2);
		setupActor(9,24576,139264,4,4,0,2);
		setupActor(10,6144,131072,4,4,0,2);
		setupActor(11,20480,118784,4,4,0,2);
		// The last three start awake, in state 1.
		setupActor(12,18432,81920,1,4,0,2);
		setupActor(13,34816,81920,1,4,0,2);
		setupActor(14,34816,81920+16384,1,4,0,2);
		checkpointIndex=0;
		// 8*2 = 16 ints, which is 8 x,y points.
		checkpointsLength=8*2;
		checkpoints=new int[checkpointsLength];
		checkpoints[0]=2048;
		checkpoints[1]=63488;
		checkpoints[2]=18432;
		checkpoints[3]=47104;
		checkpoints[4]=38912;
		checkpoints[5]=30720;
		checkpoints[6]=10240;
		checkpoints[7]=30720;
		checkpoints[8]=24576;
		checkpoints[9]=18432;
		checkpoints[10]=10240;
		checkpoints[11]=14336;
		checkpoints[12]=20480;
		checkpoints[13]=14336;
		checkpoints[14]=24576;
		checkpoints[15]=6144;

		// Platform 2 stays inactive here. In mode 3 it is drawn with a shake and gives off sparks
		// while on screen.
		platforms[2].x=10240;
		platforms[2].y=192512;
		platforms[2].w=7680;
		platforms[2].h=10240;	
		platforms[2].state=5;
		platforms[2].speed=6;
		platforms[2].kind=0;
		// checkTargets fills platform 1's waypoints when a guard row is picked up.
		platforms[1].x=49152;
		platforms[1].y=192512+8192;
		platforms[1].w=7680;
		platforms[1].h=10240;	
		platforms[1].state=1;
		platforms[1].speed=6;
		platforms[1].kind=0;
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[platforms[1].waypointCount];
		platforms[1].waypointY=new int[platforms[1].waypointCount];
		platforms[1].active=0;
		platforms[1].phase=0;
		platforms[1].timer=0;
	}
	private static final void initFifthStage(){
		animTimer=1;
		// the first guard's start position depends on screenTicks
		int variant=screenTicks%4;
		// This default is kept for variant 0, and also for a negative screenTicks. Java's % takes
		// the sign of the dividend (-5%4 is -1), so none of the branches below match.
		itemTable[0][0]=14336;
		itemTable[0][1]=26624;
		if (variant==1){
			itemTable[0][0]=38912;
			itemTable[0][1]=47104;
		}	
		if (variant==2){
			itemTable[0][0]=38912;
			itemTable[0][1]=34816;
		}	
		if (variant==3){
			itemTable[0][0]=30720;
			itemTable[0][1]=6144;
		}
		// Row 0 is a type-9 item. It stays hidden at state 2 until the player comes within 32 px,
		// and picking it up sets flags[9], which ends mode 4.
		itemTable[0][5]=2;
		itemTable[0][4]=9;
		itemTable[0][6]=1;

		Entity plt=platforms[0]; 
		plt.x=28672;
		plt.y=700416; 
		plt.w=6144;
		plt.h=7680;
		// Uses plt.x and plt.y, so it has to stay after they are assigned. The actor sits 2048
		// above the platform.
		setupGun(0,plt.x,plt.y-2048,16,2,27,1,1);
		plt.state=2;
		plt.speed=6;
		plt.kind=1;

		// Slot 0 starts mounted on gun 0: state 2 with item 4 selected.
		setupActor(0,guns[0].x,guns[0].y,2,6,4,10);
		actors[0].gunIndex=0;
		actors[0].flags[4]=1;
		// Reads sprite 0's origin, so keep it after slot 0 is configured. Slot 1 goes 4096 below
		// that origin.
		setupActor(1,actors[0].spawnX,actors[0].spawnY+4096,1,6,0,10);
		twoCharacters=1;

		// 30 waypoints, with Y strictly decreasing from 684032 to 79872. The platform starts at
		// 700416, below the first waypoint. Both arrays must hold exactly waypointCount entries.
		plt.waypointCount=30;
		plt.waypointX=new int[plt.waypointCount];
		plt.waypointX[0]=18432;
		plt.waypointX[1]=16384;
		plt.waypointX[2]=16384;
		plt.waypointX[3]=16384;
		plt.waypointX[4]=18432;
		plt.waypointX[5]=24576;
		plt.waypointX[6]=28672;
		plt.waypointX[7]=36864;		
		plt.waypointX[8]=32768;
		plt.waypointX[9]=24576;
		plt.waypointX[10]=8192;
		plt.waypointX[11]=12288;
		plt.waypointX[12]=20480;
		plt.waypointX[13]=24576;
		plt.waypointX[14]=24576;
		plt.waypointX[15]=24576;
		plt.waypointX[16]=24576;
		plt.waypointX[17]=28672;
		plt.waypointX[18]=28672;
		plt.waypointX[19]=20480;
		plt.waypointX[20]=12288;
		plt.waypointX[21]=12288;
		plt.waypointX[22]=14336;
		plt.waypointX[23]=14336;
		plt.waypointX[24]=16384;
		plt.waypointX[25]=22528;
		plt.waypointX[26]=22528;
		plt.waypointX[27]=26624;
		plt.waypointX[28]=26624;
		plt.waypointX[29]=24576;

		plt.waypointY=new int[plt.waypointCount];
		plt.waypointY[0]=684032;
		plt.waypointY[1]=667648;
		plt.waypointY[2]=655360;
		plt.waypointY[3]=630784;
		plt.waypointY[4]=606208;
		plt.waypointY[5]=585728;
		plt.waypointY[6]=569344;
		plt.waypointY[7]=552960;
		plt.waypointY[8]=532480;
		plt.waypointY[9]=503808;
		plt.waypointY[10]=479232;
		plt.waypointY[11]=446464;
		plt.waypointY[12]=430080;
		plt.waypointY[13]=389120;
		plt.waypointY[14]=364544;
		plt.waypointY[15]=327680;
		plt.waypointY[16]=319488;
		plt.waypointY[17]=303104;
		plt.waypointY[18]=299008;
		plt.waypointY[19]=290816;
		plt.waypointY[20]=274432;
		plt.waypointY[21]=258048;
		plt.waypointY[22]=241664;
		plt.waypointY[23]=221184;
		plt.waypointY[24]=200704;
		plt.waypointY[25]=180224;
		plt.waypointY[26]=159744;
		plt.waypointY[27]=122880;
		plt.waypointY[28]=114688;
		plt.waypointY[29]=79872;
		plt.active=1;
		plt.phase=0;
		plt.timer=0;

		// Resets every bound here rather than relying on the field initializer, since an earlier
		// stage may have changed them.
		bounds[0] =28672;
		// In pixels the wall sits at (112, 1136), is 49 by 39, and has 15 hit points.
		bounds[1] =290816;
		bounds[2] =12544;
		bounds[3] =9984;
		bounds[4] =15;
		bounds[5] =0;

		// The arguments after the position are the frame range, the starting frame, active and
		// state.
		setupGun(1,40960,581632,7,27,18,1,1);
		setupGun(2,24576,544768,27,9,0,1,1);
		setupGun(3,32768,311296,7,34,18,1,1);
		setupGun(4,0,258048,21,12,0,1,1);
		setupGun(5,0,235520,21,12,0,1,1);
		setupGun(6,8192,176128,21,12,0,1,1);
		setupGun(7,8192,98304,21,12,0,1,1);
		// Uses guns[1..9] and fills sprite slots 2..10, so guns needs at least 10 entries
		// and actors at least 11.
		for(int i=1;i<10;i++){
			setupActor(i+1,guns[i].x,guns[i].y,2,0,4,2);
			actors[i+1].gunIndex=i;
			actors[i+1].flags[4]=1;
		}
		actors[5].health=2;
		actors[6].health=2;
		actors[2].direction=4;
		actors[4].direction=4;
		// Slots 9 and 10 were already set by the loop above. These calls replace them, and
		// flags[4] on slot 10 is cleared again, so they must come after the loop.
		setupActor(9,2048,241664,1,1,2,3);
		setupActor(10,43008,669696,1,4,0,2);
		actors[10].flags[4]=0;
		setupActor(11,2048,653312,1,0,0,2);
		actors[11].flags[4]=0;
		setupActor(12,38912,600064,1,4,0,2);
		actors[12].flags[4]=0;
		checkpointIndex=0;
		// 38 ints is 19 x,y points.
		checkpointsLength=38;
		checkpoints=new int[checkpointsLength];
		checkpoints[0]=2048;
		checkpoints[1]=604160;
		checkpoints[2]=43008;
		checkpoints[3]=563200;
		checkpoints[4]=14336;
		checkpoints[5]=509952;
		checkpoints[6]=18432;
		checkpoints[7]=468992;
		checkpoints[8]=26624;
		checkpoints[9]=460800;
		checkpoints[10]=40960;
		checkpoints[11]=356352;
		checkpoints[12]=38912;
		checkpoints[13]=337920;
		checkpoints[14]=26624;
		checkpoints[15]=260096;
		checkpoints[16]=26624;
		checkpoints[17]=239616;
		checkpoints[18]=30720;
		checkpoints[19]=210944;
		checkpoints[20]=14336;
		checkpoints[21]=129024;
		checkpoints[22]=38912;
		checkpoints[23]=116736;
		checkpoints[24]=43008;
		checkpoints[25]=96256;
		checkpoints[26]=10240;
		checkpoints[27]=59392;
		checkpoints[28]=40960;
		checkpoints[29]=59392;
		checkpoints[30]=14336;
		checkpoints[31]=28672;
		checkpoints[32]=24576;
		checkpoints[33]=30720;
		checkpoints[34]=38912;
		checkpoints[35]=8192;
		checkpoints[36]=6144;
		checkpoints[37]=6144;
		// platforms 1..5 each carry sprite 13..17
		for(int i=1;i<6;i++){
			platforms[i].state=1;
			platforms[i].speed=2;
			platforms[i].kind=2;
			platforms[i].w=3072;
			platforms[i].h=12032;
			platforms[i].active=0;
			platforms[i].phase=0;
			platforms[i].timer=0;
			platforms[i].actorIndex=12+i;
		}
		platforms[1].x=36864;
		platforms[1].y=491520;
		platforms[1].waypointCount=2;
		platforms[1].waypointX=new int[2];
		platforms[1].waypointX[0]=36864;
		platforms[1].waypointX[1]=36864;
		platforms[1].waypointY=new int[2];
		platforms[1].waypointY[0]=512000;
		platforms[1].waypointY[1]=532480;
		// The actor riding platform 1 starts at the platform's own position.
		setupActor(13,platforms[1].x,platforms[1].y,1,2,0,2);
		platforms[2].x=36864;
		platforms[2].y=409600;
		platforms[2].waypointCount=2;
		platforms[2].waypointX=new int[2];
		platforms[2].waypointX[0]=36864;
		platforms[2].waypointX[1]=36864;
		platforms[2].waypointY=new int[2];
		platforms[2].waypointY[0]=430080;
		platforms[2].waypointY[1]=450560;
		setupActor(14,platforms[2].x,platforms[2].y,1,2,0,2);
		platforms[3].x=4096;
		platforms[3].y=368640;
		platforms[3].waypointCount=2;
		platforms[3].waypointX=new int[2];
		platforms[3].waypointX[0]=4096;
		platforms[3].waypointX[1]=4096;
		platforms[3].waypointY=new int[2];
		platforms[3].waypointY[0]=389120;
		platforms[3].waypointY[1]=409600;
		setupActor(15,platforms[3].x,platforms[3].y,1,2,0,2);
		platforms[4].x=32768;
		platforms[4].y=348160;
		platforms[4].waypointCount=2;
		platforms[4].waypointX=new int[2];
		platforms[4].waypointX[0]=28672;
		platforms[4].waypointX[1]=28672;
		platforms[4].waypointY=new int[2];
		platforms[4].waypointY[0]=368640;
		platforms[4].waypointY[1]=389120;
		setupActor(16,platforms[4].x,platforms[4].y,1,2,0,2);
		platforms[5].x=36864;
		platforms[5].y=143360;
		platforms[5].waypointCount=2;
		platforms[5].waypointX=new int[2];
		platforms[5].waypointX[0]=36864;
		platforms[5].waypointX[1]=40960;
		platforms[5].waypointY=new int[2];
		platforms[5].waypointY[0]=151552;
		platforms[5].waypointY[1]=176128;
		setupActor(17,platforms[5].x,platforms[5].y,1,2,0,2);
		// Only actorData rows 0..3 are set up for this stage.
		for(int i=0;i<4;i++){
			actorData[i][2]=4096;
			actorData[i][3]=4096;
			actorData[i][5]=20;
			actorData[i][4]=1;
			actorData[i][6]=0;
		}
		actorData[0][0]=20480;
		actorData[0][1]=12288;
		actorData[1][0]=16384;
		actorData[1][1]=40960;
		actorData[2][0]=36864;
		actorData[2][1]=49152;
		actorData[3][0]=4096;
		actorData[3][1]=20480;
	}
	// builds one of two layouts, chosen by missionFlags[1]
	private static final void initSixthStage(){
		// Any value other than 1, including the initial 0, takes the second layout.
		if(missionFlags[1]==1){
			// Marker at (120, 504) px.
			markerX=30720;
			markerY=129024;
			setupActor(0,55296,124928,1,0,7,10);
			twoCharacters=1;
			setupActor(1,47104,124928,1,0,7,10);
			// Raises health to a floor of 5 and never lowers a higher value.
			if(actors[0].health<5){
				actors[0].health=5;
			}
			if(actors[1].health<5){
				actors[1].health=5;
			}
			actors[2].flags[4]=0;
			actors[3].flags[4]=0;
			actors[4].flags[4]=0;
			actors[5].flags[4]=0;
			actors[6].flags[4]=0;
			actors[7].flags[4]=0;
			// Row 0 is an item of type 0. Rows 1 to 3 are the three guards (type 40) that item 6
			// is used on.
			itemTable[0][5]=1;
			itemTable[0][4]=0;
			itemTable[0][6]=1;
			itemTable[0][0]=59392;
			itemTable[0][1]=120832;
			itemTable[1][5]=1;
			itemTable[1][4]=40;
			itemTable[1][6]=0;
			itemTable[1][0]=6144;
			itemTable[1][1]=14336;
			itemTable[2][5]=1;
			itemTable[2][4]=40;
			itemTable[2][6]=0;
			itemTable[2][0]=6144;
			itemTable[2][1]=30720;
			itemTable[3][5]=1;
			itemTable[3][4]=40;
			itemTable[3][6]=0;
			itemTable[3][0]=22528;
			itemTable[3][1]=30720;
			// Rows 4 to 6 wait off the map at -48 px in state 2. Using item 6 moves them to the
			// character.
			itemTable[4][5]=2;
			itemTable[4][4]=6;
			itemTable[4][6]=0;
			itemTable[4][0]=-12288;
			itemTable[4][1]=-12288;
			itemTable[5][5]=2;
			itemTable[5][4]=6;
			itemTable[5][6]=0;
			itemTable[5][0]=-12288;
			itemTable[5][1]=-12288;
			itemTable[6][5]=2;
			itemTable[6][4]=6;
			itemTable[6][6]=0;
			itemTable[6][0]=-12288;
			itemTable[6][1]=-12288;
			actors[0].flags[0]=0;
			actors[1].flags[0]=0;
			actors[0].flags[1]=0;
			actors[1].flags[1]=0;
			actors[0].flags[2]=0;
			actors[1].flags[2]=0;
			// Character 0 owns item 6 with three uses, one per guard.
			actors[0].flags[6]=1;
			actors[0].itemCount[6]=3;
			setupActor(2,10240,108544,1,0,0,2);
			setupActor(3,34816,92160,1,4,0,2);
			setupActor(4,43008,104448,1,6,0,2);
			setupActor(5,59392,96256,1,0,0,2);
			setupActor(6,6144,83968,1,2,0,2);
			setupActor(7,18432,71680,1,0,0,2);
			setupActor(8,59392,75776,1,2,0,2);
			setupActor(9,6144,34816,1,2,0,2);
			setupActor(10,22528,38912,1,0,0,2);
			setupActor(11,51200,34816,1,0,0,2);
			setupActor(12,6144,6144,1,0,0,2);
			setupActor(13,22528,14336,1,0,0,2);
			setupActor(14,51200,6144,1,4,0,2);
			markerActive=0;
			// The explicit positions below cover rows 0..4, which matches enemyCount = 5.
			// actorData needs at least enemyCount rows.
			for(int i=0;i<enemyCount;i++){
				actorData[i][2]=4096;
				actorData[i][3]=4096;
				actorData[i][5]=20;
				actorData[i][4]=1;
				actorData[i][6]=0;
			}
			actorData[0][0]=4096;
			actorData[0][1]=106496;
			actorData[1][0]=16384;
			actorData[1][1]=53248;
			actorData[2][0]=32768;
			actorData[2][1]=90112;
			actorData[3][0]=36864;
			actorData[3][1]=12288;
			actorData[4][0]=49152;
			actorData[4][1]=73728;
			actors[0].flags[7]=1;
			actors[1].flags[7]=1;
		}
		else{
			setupActor(0,14336,98304,1,6,5,10);
			twoCharacters=1;
			setupActor(1,10240,98304,1,6,5,10);
			actors[0].flags[0]=0;
			actors[1].flags[0]=0;
			actors[0].flags[1]=0;
			actors[1].flags[1]=0;
			actors[0].flags[2]=0;
			actors[1].flags[2]=0;
			// Row 0 is the item that gives item 6. Picking it up sets flags[6], which updateState
			// turns into missionFlags[0].
			itemTable[0][5]=1;
			itemTable[0][4]=6;
			itemTable[0][6]=1;
			itemTable[0][0]=43008;
			itemTable[0][1]=67584;
			// Marker at (72, 128) px.
			markerX=18432;
			markerY=32768;
			setupActor(2,18432,83968,1,0,0,2);
			setupActor(3,22528,63488,1,6,0,2);
			actors[2].state=0;
			actors[3].state=0;
			// Replaces any earlier ghost target arrays with fresh 4-entry ones, so stale entries
			// from another stage cannot remain.
			ghostTargetsX=new int[4];
			ghostTargetsY=new int[4];
			ghostTargetsX[0]=38912;
			ghostTargetsY[0]=83968;
			ghostTargetsX[1]=10240;
			ghostTargetsY[1]=83968;
			ghostTargetsX[2]=22528;
			ghostTargetsY[2]=47104;
			ghostTargetsX[3]=22528;
			ghostTargetsY[3]=63488;
			actors[0].flags[7]=1;
			actors[1].flags[7]=1;
		}
	}


    private static final void initLevel() {

        animTimer = 1;
        platforms[0].x = 22528;
        platforms[0].y = 700416;
        platforms[0].w = 7680;
        platforms[0].h = 10240;
        platforms[0].state = 2;
        platforms[0].speed = 6;
        platforms[0].kind = 0;
        // The gun sits 8 px above the platform.
        setupGun(0, platforms[0].x, platforms[0].y - 2048, 16, 2, 27, 1, 1);
        // Reads guns[0], so it must follow the setupGun call above.
        setupActor(0, guns[0].x, guns[0].y, 2, 6, 4, 10);
        actors[0].gunIndex = 0;
        actors[0].flags[4] = 1;

        twoCharacters = 1;
        setupActor(1, actors[0].spawnX, actors[0].spawnY + 4096, 1, 6, 0, 10);

        platforms[0].waypointCount = 9;
        // waypointX and waypointY must both be waypointCount long. The y values fall from 409600
        // to 73728 along the path.
        platforms[0].waypointX = new int[platforms[0].waypointCount];
        platforms[0].waypointX[0] = 22528;
        platforms[0].waypointX[1] = 22528;
        platforms[0].waypointX[2] = 22528;
        platforms[0].waypointX[3] = 24576;
        platforms[0].waypointX[4] = 20480;
        platforms[0].waypointX[5] = 16384;
        platforms[0].waypointX[6] = 20480;
        platforms[0].waypointX[7] = 20480;
        platforms[0].waypointX[8] = 16384;
        platforms[0].waypointY = new int[platforms[0].waypointCount];
        platforms[0].waypointY[0] = 409600;
        platforms[0].waypointY[1] = 204800;
        platforms[0].waypointY[2] = 163840;
        platforms[0].waypointY[3] = 135168;
        platforms[0].waypointY[4] = 122880;
        platforms[0].waypointY[5] = 110592;
        platforms[0].waypointY[6] = 98304;
        platforms[0].waypointY[7] = 90112;
        platforms[0].waypointY[8] = 73728;
        platforms[0].active = 1;
        platforms[0].phase = 0;
        platforms[0].timer = 0;

        setupGun(1, 43008, 583680, 7, 27, 18, 1, 1);

        setupGun(2, 34816, 485376, 7, 27, 18, 1, 1);

        setupGun(3, 14336, 456704, 0, 18, 9, 1, 1);

        setupGun(4, 38912, 362496, 7, 27, 18, 1, 1);

        setupGun(5, 38912, 247808, 7, 27, 18, 1, 1);

        setupGun(6, 10240, 100352, 27, 9, 0, 1, 1);

        setupGun(7, 6144, 26624, 27, 9, 0, 1, 1);

        setupGun(8, 22528, 34816, 7, 27, 18, 1, 1);

        setupGun(9, 38912, 30720, 0, 18, 9, 1, 1);

        // Sprite index + 1 follows gun index; actors 0 and 1 belong to platform 0. Runs after
        // all setupGun calls because it reads each enemy's position.
        for (int i = 1; i < NUM_GUNS; i++) {
            setupActor(i + 1, guns[i].x, guns[i].y, 2, 0, 4, 2);
            actors[i + 1].gunIndex = i;
            actors[i + 1].flags[4] = 1;
        }

        // These overrides must come after the loop, which set direction to 0 on actors 2 to 10.
        actors[2].direction = 4;

        actors[3].direction = 4;

        actors[4].direction = 2;

        actors[5].direction = 4;

        actors[6].direction = 4;

        actors[8].direction = 2;

        actors[9].direction = 2;

        actors[10].direction = 2;

        // The two (25 << 9) terms cancel, so y is exactly 677888.
        setupActor(11, 10240, 677888 + (25 << 9) - (25 << 9), 1, 0, 0, 1);

        // These last seven actors start with 1 health, so a single plain shot kills each of them.
        setupActor(12, 38912, 657408, 1, 4, 0, 1);

        setupActor(13, 6144, 653312, 1, 0, 0, 1);

        setupActor(14, 6144, 641024 + (25 << 9) - (25 << 9), 1, 0, 0, 1);

        setupActor(15, 38912, 624640, 1, 4, 0, 1);

        setupActor(16, 6144, 604160 + (25 << 9) - (25 << 9), 1, 1, 0, 1);

        setupActor(17, 38912, 567296, 1, 4, 0, 1);

        checkpointIndex = 0;
        checkpointsLength = 56;
        // Entries alternate: even indices hold values in the x range used above and odd indices
        // hold y values. That gives 28 pairs, and checkpointsLength is the array length.
        checkpoints = new int[checkpointsLength];
        checkpoints[0] = 34816;
        checkpoints[1] = 542720;
        checkpoints[2] = 10240;
        checkpoints[3] = 530432;
        checkpoints[4] = 14336;
        checkpoints[5] = 518144;
        checkpoints[6] = 38912;
        checkpoints[7] = 497664;
        checkpoints[8] = 34816;
        checkpoints[9] = 468992;
        checkpoints[10] = 10240;
        checkpoints[11] = 444416;
        checkpoints[12] = 22528;
        checkpoints[13] = 432128;
        checkpoints[14] = 22528;
        checkpoints[15] = 411648;
        checkpoints[16] = 43008;
        checkpoints[17] = 403456;
        checkpoints[18] = 10240;
        checkpoints[19] = 395264;
        checkpoints[20] = 38912;
        checkpoints[21] = 387072;
        checkpoints[22] = 34816;
        checkpoints[23] = 225280 + 120832;
        checkpoints[24] = 34816;
        checkpoints[25] = 329728;
        checkpoints[26] = 6144;
        checkpoints[27] = 305152;
        checkpoints[28] = 43008;
        checkpoints[29] = 292864;
        checkpoints[30] = 43008;
        checkpoints[31] = 225280 + 38912;
        checkpoints[32] = 6144;
        checkpoints[33] = 225280 + 34816;
        checkpoints[34] = 10240;
        checkpoints[35] = 215040;
        checkpoints[36] = 38912;
        checkpoints[37] = 202752;
        checkpoints[38] = 2048;
        checkpoints[39] = 182272;
        checkpoints[40] = 2048;
        checkpoints[41] = 169984;
        checkpoints[42] = 34816;
        checkpoints[43] = 120832;
        checkpoints[44] = 38912;
        checkpoints[45] = 92160;
        checkpoints[46] = 14336;
        checkpoints[47] = 18432;
        checkpoints[48] = 34816;
        checkpoints[49] = 18432;
        checkpoints[50] = 18432;
        checkpoints[51] = 10240;
        checkpoints[52] = 30720;
        checkpoints[53] = 10240;
        checkpoints[54] = 10240;
        checkpoints[55] = 2048;

        // With 15 points each, a boss dies after three hits of kinds 1 and 2.
        boss1Health = 15;

        platforms[1].state = 1;
        platforms[1].speed = 6;
        platforms[1].kind = 4;
        platforms[1].w = 6144;
        platforms[1].h = 7168;
        platforms[1].active = 0;
        platforms[1].phase = 0;
        platforms[1].timer = 0;

        boss2Health = 15;

        platforms[2].state = 1;
        platforms[2].speed = 6;
        platforms[2].kind = 4;
        platforms[2].w = 6144;
        platforms[2].h = 7168;
        platforms[2].active = 0;
        platforms[2].phase = 0;
        platforms[2].timer = 0;

        // The bosses sit at (64, 88) and (128, 88) px.
        platforms[1].x = 16384;
        platforms[1].y = 22528;
        platforms[2].x = 32768;
        platforms[2].y = 22528;

        boss1ExplodeTimer = 25;
        boss2ExplodeTimer = 25;

    }

    private static final void setupActor(int index, int x, int y, int state, int direction, int selectedItem, int health) {

        // Only position, spawn point, state, direction, item and health are set; every other field
        // keeps its value.
        actors[index].x = x;
        // The spawn point starts at the same position.
        actors[index].spawnX = x;
        actors[index].y = y;
        actors[index].spawnY = y;
        // state and selectedItem are cut to a byte.
        actors[index].state = (byte) state;
        actors[index].direction = direction;
        actors[index].selectedItem = (byte) selectedItem;
        actors[index].health = health;

    }

    private static final void setupGun(int index, int x, int y, int minFrame, int maxFrame, int frame, int textDone, int state) {

        guns[index].x = x;
        guns[index].y = y;
        guns[index].minFrame = minFrame;
        guns[index].maxFrame = maxFrame;
        guns[index].frame = frame;
        guns[index].active = textDone;
        guns[index].state = state;

        // The enemy's tick always starts from its maxTicks.
        guns[index].tick = guns[index].maxTicks;

    }

    /* 1 if the block spanned by the cell's two codes overlaps the block spanned by the given codes */
    private static final int cellOverlaps(int node, int startCode, int endCode) {
        // Cell edges are scaled by << 12. Top is (startCode >> 6) << 12 and bottom is ((endCode >>
        // 6) + 1) << 12, so endCode 130 gives bottom 3 << 12 = 12288.
        int left = startCode - (startCode >> 5 << 5) >> 1 << 8 << 4;
        int top = startCode >> 6 << 8 << 4;
        int right = (endCode - (endCode >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
        int bottom = (endCode >> 6) + 1 << 8 << 4;
        int cellStart = cells[node].start;
        int cellEnd = cells[node].end;
        // Every comparison is inclusive, so blocks that only share an edge still count as
        // overlapping.
        if (cellStart - (cellStart >> 5 << 5) >> 1 << 8 << 4 <= right && (cellEnd - (cellEnd >> 6 << 6) >> 1) - 16 + 1 << 8 << 4 >= left
                && cellStart >> 6 << 8 << 4 <= bottom && (cellEnd >> 6) + 1 << 8 << 4 >= top) {
            return 1;
        }
        return 0;
    }

    private static final int isInRect(int x, int y, int minX, int minY, int maxX, int maxY) {
        // Both corners are inclusive.
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return 1;
        }
        return 0;
    }

    private static final int countNeighbors(int node) {

        int count = 0;

        for (int link = 0; link < 7; link++) {
            // All 7 links are checked; -1 marks an empty link.
            if (cells[node].neighbors[link] != -1) {
                count++;
            }
        }

        // Callers read neighbors[0..count-1]. This works because buildCellLinks fills links from
        // index 0 without gaps.
        return count;
    }

    private static final void releaseLevelFrames() {
        /* unload all level textures  */
        for (int i = 0; i < 13; i++) {
            // 13 images, one per entry in imagePaths.
            images[i] = canvas.releaseSprite(images[i]);
        }
        /* the tile frames are released too unless helpFromPause is set */
        if (helpFromPause == 0) {
            for (int i = 0; i < tileSpriteCount; i++) {
                tileSprites[i] = canvas.releaseSprite(tileSprites[i]);
            }
            tileSprites = null;
        }
    }

    private static final void drawMap(int x, int y, int sortMode) {

        int firstCol = 0;
        int pixelX = 0;

        firstCol = x >> canvas.tileShift;
        firstVisibleCol = firstCol;
        firstVisibleRow = y >> canvas.tileShift;
        // The + 2 covers the partly visible tiles at both edges when x or y is not tile aligned.
        endVisibleCol = firstCol + (canvas.viewWidth / canvas.tileSize) + 2;
        endVisibleRow = firstVisibleRow + (canvas.viewHeight / canvas.tileSize) + 2;
        int pixelY = 0;

        // Clamps to the map size: 4096 >> 5 gives 128 columns and 1024 >> 5 gives 32 rows.
        if (endVisibleCol > levelWidthX2 >> 5) {
            endVisibleCol = levelWidthX2 >> 5;
        }

        if (endVisibleRow > levelHeightX2 >> 5) {
            endVisibleRow = levelHeightX2 >> 5;
        }

        canvas.fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        for (int column = firstCol; column < endVisibleCol; column++) {
            pixelY = 0;
            for (int row = firstVisibleRow; row < endVisibleRow; row++) {
                // tileMap is [row][column], so row is the first index.
                byte tile = tileMap[row][column];
                // Tile values of tileSpriteCount or more leave the cell as the black fill.
                if (tile < tileSpriteCount) {
                    // The sub-tile scroll offset (x & tileSize - 1) only works if tileSize is a
                    // power of two matching tileShift.
                    canvas.drawSprite(tileSprites[tile], pixelX - (x & canvas.tileSize - 1) + canvas.viewX, pixelY - (y & canvas.tileSize - 1) + canvas.viewY);
                }
                pixelY += canvas.tileSize;
            }
            pixelX += canvas.tileSize;
        }

    }

    private static final void drawText(String text, int x, int y, int style) {

        /* pixel offset   */
        int pixelX = 0;

        int baseStyle = style;
        for (int index = 0; index < text.length(); index++) {
            int charCode = text.charAt(index);
            int glyph = 0;
            // Only upper-case letters are in this range. Lower-case letters fall through to the
            // symbol and code lookup.
            if (charCode > 64 && charCode <= 90) {
                /* A-Engine  */
                glyph = charCode - 0x41 + 10;
            } else if (charCode >= 48 && charCode < 58) {
                /* 0-9  */
                glyph = charCode - 0x30;
            } else {
                // Symbols map to glyphs 36 and up, after the 10 digits and 26 letters.
                String symbols = ",./:;()-+@*'%?!\"#~";
                int symbolIndex;
                for (symbolIndex = 0; symbolIndex < symbols.length(); symbolIndex++) {
                    if ((char) charCode == symbols.charAt(symbolIndex)) {
                        glyph = symbolIndex + 36;
                        // Sentinel that tells the check below that a symbol was found.
                        symbolIndex = 999;
                        break;
                    }
                }
                // Reached for a character that is not a letter, a digit, a listed symbol or a
                // space. It is drawn from the style 3 sheet, with its index taken from the codes
                // table after subtracting 0xFF78. If no code matches, the glyph stays 0.
                if (symbolIndex != 999 && charCode != 32) {
                    style = 3;
                    byte[] codes = {0x47, 0x29, 0x49, 0x48, 0x4C, 0x51, 0x50, 0x55, 0x54, 0x59, 0x5B, 0x5E, 0x62, 0x61, 0x64, 0x5A};
                    // A byte above 0x7F read by parseStrings arrives as 0xFF80 or more, so this
                    // subtraction leaves a small index to look up.
                    charCode -= 0xFF78;
                    for (int codeIndex = 0; codeIndex < codes.length; codeIndex++) {
                        if (charCode == codes[codeIndex]) {
                            glyph = codeIndex;
                        }
                    }
                }
            }
            /* draw character (space just increments offset)   */
            if (charCode != 32) {
                if (style == 2) {
                    // Style 2 uses the 16-pixel-high glyphs from slot 10; render uses it for the
                    // timer.
                    canvas.drawRegionClipped(images[10], x + pixelX, y, 6, 16, glyph * 6, 0, 0);
                } else if (style == 3) {
                    canvas.drawRegionClipped(images[11], x + pixelX, y, 6, 8, glyph * 6, 0, 0);
                    // Style 3 applies to this one character only.
                    style = baseStyle;
                } else {
                    canvas.drawRegionClipped(images[2], x + pixelX, y, 6, 8, glyph * 6, 0, 0);
                }
                /* spacing   */
                pixelX += 7;
            } else {
                // Glyphs are 6 wide, so advancing by 7 leaves a 1 pixel gap; a space advances by
                // only 4.
                pixelX += 4;
            }
        }
    }

    private static final void drawMenu(String[] items, int menuStyle) {

        int baseY = 0;
        // menuItemCount is the item count here, so items needs at least that many entries.
        for (int item = 0; item < menuItemCount; item++) {

            // With menuStyle 1 in mode 0, item 0 is hidden but still takes up its row.
            if (menuStyle != 1 || mode != 0 || item != 0) {

                if (item == menuCursor) {
                    // The focused item is drawn only on every fourth blink tick, which makes it
                    // flash.
                    if (screenTicks % 4 == 0) {
                        // Rows sit against the bottom edge: item i is at height - (count - i) * 8
                        // - 4. Centering assumes 8 pixels per character.
                        baseY = GameScreen.screenHeight - (menuItemCount - item << 3) - 4;
                        drawText(items[item], (GameScreen.screenWidth >> 1) - (items[item].length() << 2), baseY, 1);
                    }
                } else {
                    baseY = GameScreen.screenHeight - (menuItemCount - item << 3) - 4;
                    drawText(items[item], (GameScreen.screenWidth >> 1) - (items[item].length() << 2), baseY, 1);
                }

            }

        }

    }

    private static final void drawLanguageMenu() {

        int gap = 5;

        int itemW = 31;
        int itemH = 20;

        // 4 gaps of 5 and 5 rows of 20 give 120, so a 240 high screen starts at y 60.
        int totalHeight = (4 * gap) + (5 * itemH);
        int startY = (GameScreen.screenHeight - totalHeight) >> 1;

        if (canvas.fullScreen > 1) {
            startY += 32;
        }

        int startX = (GameScreen.screenWidth - itemW) >> 1;

        canvas.fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF000000);

        for (int row = 0; row < menuItemCount; row++) {

            if (row == menuCursor) {
                /* draw selection rect   */
                canvas.fillScreenRect(startX - 2, startY + ((itemH + gap) * row) - 2, itemW + 4, itemH + 4, 0xFFFF0000);
                canvas.drawScreenRect(startX - 3, startY + ((itemH + gap) * row) - 3, itemW + 5, itemH + 5, 0xFFFF0000);
            }

            // In screen mode 3, the icons for rows 1 and 2 are drawn in the fourth and fifth
            // slots. The highlight and outline still use the row's own slot.
            if (canvas.fullScreen == 3) {
                if (row == 1) {
                    // Icons are 31 pixel wide cells in flagIcons, picked by row * itemW.
                    canvas.drawRegionClipped(flagIcons, startX, startY + ((itemH + gap) * 3), itemW, itemH, row * itemW, 0, 0);

                } else if (row == 2) {
                    canvas.drawRegionClipped(flagIcons, startX, startY + ((itemH + gap) * 4), itemW, itemH, row * itemW, 0, 0);
                } else {
                    canvas.drawRegionClipped(flagIcons, startX, startY + ((itemH + gap) * row), itemW, itemH, row * itemW, 0, 0);
                }
            } else {
                canvas.drawRegionClipped(flagIcons, startX, startY + ((itemH + gap) * row), itemW, itemH, row * itemW, 0, 0);
            }
            canvas.drawScreenRect(startX - 1, startY + ((itemH + gap) * row) - 1, itemW + 1, itemH + 1, 0xFFFFFFFF);
        }

    }

    private static final void runBriefing() {

        // briefingLoaded makes the text load once per visit; it goes back to 0 when the screen is closed.
        if (briefingLoaded == 0) {
            // Reads "/T/<lang>/M<mode + 1>.txt", so mode 0 uses M1.
            loadText(mode + 1, 1);
            briefingLoaded = 1;
        }
        messageIndex = 0;
        dialogTimer = 1;
        drawTextScreen();
        // The key state is cleared so the same press is not handled again on the next frame.
        if (canvas.pressEdge[8] != 0) {
            canvas.pressEdge[8] = 0;
            canvas.triggerSound(0);
            clearText = 1;
            dialogTimer = 0;
            stateAfterLoading = 0;
            nextState = 2;
            screenState = 3;
            canvas.yieldThread();
            // The stage is built while screenState is 3. The following dispatchScreen then enters
            // state 2 from nextState.
            setupStage();
            briefingLoaded = 0;
        }

    }

    private static final void runHelp() {

        if (helpLoaded == 0) {
            if (canvas.fullScreen != 0) {
                // Help and credits use the chosen language only when fullScreen is nonzero, and
                // the first folder otherwise.
                loadText(language, 0);
            } else {
                loadText(0, 0);
            }
            helpLoaded = 1;
        }
        messageIndex = 0;
        dialogTimer = 1;
        drawTextScreen();
        if (canvas.pressEdge[8] != 0) {
            canvas.triggerSound(0);
            canvas.pressEdge[8] = 0;
            clearText = 1;
            dialogTimer = 0;
            if (helpFromPause == 1) {
                // helpFromPause is still 1 here, so buildTileSprites keeps the tiles and only
                // reloads the images this mode's mask selects.
                buildTileSprites();
                // Shifts the time budget so the time left at this moment equals timeLeft. With
                // timeLimit 30, 10 seconds since startTime and timeLeft 25: remaining is 20 and
                // timeLimit becomes 35, so 35 - 10 = 25.
                long remainingTime = timeLimit - ((System.currentTimeMillis() - startTime) / 1000);
                timeLimit += (timeLeft - remainingTime);
                screenState = 2;
                // Reloads the mission text, since the help text replaced hintTexts.
                loadText(mode + 1, 1);
            } else {
                screenState = 1;
                menuScreen = 0;
            }
            helpFromPause = 0;
        }

    }

    private static final void runCredits() {

        if (creditsLoaded == 0) {
            if (canvas.fullScreen != 0) {
                loadText(language, 3);
            } else {
                loadText(0, 3);
            }
            creditsLoaded = 1;
        }
        messageIndex = 0;
        dialogTimer = 1;
        drawTextScreen();
        if (canvas.pressEdge[8] != 0) {
            canvas.triggerSound(0);
            canvas.pressEdge[8] = 0;
            clearText = 1;
            dialogTimer = 0;
            screenState = 1;
            menuScreen = 0;

        }

    }

    private static final void runLanguageMenu() {

        // menuItemCount sets the number of entries: 5 in screen mode 1, otherwise 3.
        if (canvas.fullScreen == 1) {
            menuItemCount = 5;
        } else {
            menuItemCount = 3;
        }
        if (language == -1) {
            language = 0;
        }
        drawLanguageMenu();
        if (canvas.pressEdge[18] != 0) {
            canvas.triggerSound(0);
            if (menuCursor == 0) {
                language = 0;
            } else if (menuCursor == 1) {
                language = 1;
                // In screen mode 3, focus 1 and 2 map to 3 and 4, matching the slots drawLanguageMenu
                // uses.
                if (canvas.fullScreen == 3) {
                    language = 3;
                }
            } else if (menuCursor == 2) {
                language = 2;
                if (canvas.fullScreen == 3) {
                    language = 4;
                }
            } else if (menuCursor == 3) {
                language = 3;
            } else if (menuCursor == 4) {
                language = 4;
            }
            languageChosen = 1;
            saveState();
            stateAfterLoading = 1;
            // screenState is 3 while the labels are reloaded, and becomes 1 afterwards.
            screenState = 3;
            canvas.yieldThread();
            // Reloads the labels in the new language while screenState is 3.
            loadLanguageText();
            screenState = 1;
            menuScreen = 0;
        }

    }

    private static final void runPauseMenu() {

        menuItemCount = 5;
        // labels[2] has six entries. The fifth menu row is entry 4, and entry 5 holds the other
        // sound label.
        drawMenu(labels[2], 0);
        if (canvas.pressEdge[18] != 0) {
            if (menuCursor == 0) {
                canvas.triggerSound(0);
                // Same budget shift as when resuming: afterwards timeLimit minus the seconds since
                // startTime equals timeLeft.
                long remainingTime = timeLimit - ((System.currentTimeMillis() - startTime) / 1000);
                timeLimit += (timeLeft - remainingTime);
                screenState = 2;
            }
            if (menuCursor == 1) {
                // Opens the objectives page.
                menuScreen = 4;
            }
            if (menuCursor == 2) {
                // soundOption flips between 0 and 1 and is applied. The swap exchanges the two
                // label variants, and the new one is copied into labels[1].
                soundOption ^= 1;
                canvas.setSoundEnabled(soundOption);
                canvas.triggerSound(0);

                String swapped = "" + labels[2][2];
                labels[2][2] = labels[2][5];
                labels[2][5] = swapped;
                if (canvas.fullScreen != 0) {
                    labels[1][1] = labels[2][2];
                } else {
                    labels[1][0] = labels[2][2];
                }
            }
            if (menuCursor == 3) {
                // Clearing helpLoaded makes runHelp load its text again on next entry.
                helpLoaded = 0;
                menuScreen = 8;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.yieldThread();
                // Set before releaseLevelFrames so the tile frames stay loaded, and so runHelp later
                // restores the timer instead of going back to the menu.
                helpFromPause = 1;
                releaseLevelFrames();
                // releaseLevelFrames above unloaded all 13 images. drawText needs images[2] for normal
                // glyphs and images[11] for style 3, so only those two come back for the text
                // screen.
                images[2] = canvas.loadImage(images[2], imagePaths[2]);
                images[11] = canvas.loadImage(images[11], imagePaths[11]);
            }
            if (menuCursor == 4) {
                // stateAfterLoading 0 tells runQuitConfirm it was opened from the pause menu.
                menuScreen = 20;
                screenState = 5;
                stateAfterLoading = 0;
            }
        }

    }

    private static final void runQuitConfirm() {

        menuItemCount = 2;
        // The header sits one row above the two items drawn by drawMenu.
        drawText(labels[5][2], (GameScreen.screenWidth >> 1) - (labels[5][2].length() << 2), GameScreen.screenHeight - ((menuItemCount + 1) << 3) - 4, 1);

        drawMenu(labels[5], 0);
        if (canvas.pressEdge[18] != 0) {
            canvas.triggerSound(0);
            if (menuCursor == 0) {
                // The two stateAfterLoading checks are separate ifs; neither branch changes stateAfterLoading, so
                // only one runs.
                if (stateAfterLoading == 1) {
                    screenState = 1;
                    menuScreen = 0;
                    if (mode == 0) {
                        menuCursor = 1;
                    }
                }
                if (stateAfterLoading == 0) {
                    screenState = 5;
                    menuScreen = 3;
                }
            } else if (menuCursor == 1) {
                if (stateAfterLoading == 1) {
                    saveState();
                    // From the main menu, "yes" saves and asks the canvas to exit.
                    canvas.exitRequested = 1;
                    canvas.restartRequested = 1;
                }
                if (stateAfterLoading == 0) {
                    screenState = 1;
                    // All five entries of missionFlags are cleared before the game is reset.
                    missionFlags[0] = 0;
                    missionFlags[1] = 0;
                    missionFlags[2] = 0;
                    missionFlags[3] = 0;
                    missionFlags[4] = 0;
                    releaseLevelFrames();
                    // Returns to the menu without calling setupStage. The next briefing builds the
                    // stage again.
                    loadMenuSprites();
                }
            }
        }
    }


    private static final void runOptionsMenu() {
        menuItemCount = 5;

        drawMenu(labels[1], 0);
        if (GameScreen.pressEdge[18] != 0) {
            canvas.triggerSound(0);

            // Item 0 opens the language screen, going through the loading state.
            if (menuCursor == 0) {
                menuCursor = 0;
                menuScreen = 5;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.yieldThread();
            }

            // The sound toggle swaps the two labels at 2 and 5, so the shown label always
            // follows the current setting. The label is then copied into this menu's entry 1.
            if (menuCursor == 1) {
                soundOption ^= 1;
                canvas.setSoundEnabled(soundOption);
                canvas.triggerSound(0);
                String swapped = new StringBuffer().append("").append(labels[2][2]).toString();
                labels[2][2] = labels[2][5];
                labels[2][5] = swapped;
                labels[1][1] = labels[2][2];
            }

            if (menuCursor == 2) {
                creditsLoaded = 0;
                menuScreen = 7;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.yieldThread();
            }

            if (menuCursor == 3) {
                helpLoaded = 0;
                menuScreen = 8;
                stateAfterLoading = 1;
                screenState = 3;
                canvas.yieldThread();
                // Opened from the options menu, so closing help returns to the menu.
                helpFromPause = 0;
            }

            if (menuCursor == 4) {
                menuScreen = 0;

            }
            if (menuCursor == 5) {
                menuScreen = 0;

            }

        }
    }

    private static final void runObjectives() {
        messageIndex = 9;
        dialogTimer = 1;
        // hintTexts[9] is rebuilt from the base text every frame, so appended parts never pile up.
        // hintTexts[10..14] pair with the five missionFlags. An entry of 2 characters or fewer is left
        // out.
        hintTexts[9] = labels[4][9];

        for (int i = 0; i < missionFlags.length; i++) {
            if (hintTexts[i + 10].length() > 2) {
                hintTexts[9] = new StringBuffer().append(hintTexts[9]).append(hintTexts[i + 10]).toString();
                // Flag 0 picks status text 1, and flag 1 picks status text 0.
                hintTexts[9] = new StringBuffer().append(hintTexts[9]).append(labels[4][1 - missionFlags[i]]).toString();
            }
        }
        drawTextScreen();
        if (GameScreen.pressEdge[8] != 0) {

            GameScreen.pressEdge[8] = 0;
            canvas.triggerSound(0);
            clearText = 1;
            dialogTimer = 0;
            // Returns to the pause page.
            menuScreen = 3;

        }
    }

    private static final void runMainMenu() {
        menuItemCount = 4;

        drawMenu(labels[0], 1);
        // The main menu confirms with key 23, while the other menus use key 18.
        if (GameScreen.pressEdge[23] != 0) {
            canvas.triggerSound(0);
            // Item 0 loads the saved state and changes screen only if a level above 0 was stored.
            if (menuCursor == 0) {
                // loadState may change mode, sound and language. Only a stored mode above 0 opens
                // the briefing for it.
                loadState();
                if (mode > 0) {
                    menuScreen = 1;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.yieldThread();
                }
            }

            if (menuCursor == 1) {
                stateAfterLoading = 1;
                screenState = 3;
                canvas.yieldThread();
                // A new game starts at mode 0, and saveState saves that at once.
                menuScreen = 1;
                mode = 0;
                saveState();
            }

            if (menuCursor == 2) {
                menuScreen = 2;

            }

            if (menuCursor == 3) {
                // Opens the quit dialog with stateAfterLoading 1, which marks it as opened from
                // the main menu.
                menuScreen = 20;
                screenState = 5;
                stateAfterLoading = 1;
            }
        }

    }

    /**
     * Menu item 0 only acts when level > 0, so on the main menu at level 0 the cursor skips it
     * both ways. Moving up from 1 goes to -1 and wraps to the last item; moving down past the end
     * jumps to 1.
     */
    private static final void moveMenuCursor() {
        if (GameScreen.pressEdge[19] != 0) {
            menuCursor--;
            if (mode == 0 && menuCursor == 0 && menuScreen == 0) {
                menuCursor--;
            }
        }

        if (GameScreen.pressEdge[20] != 0) {
            menuCursor++;
            if (mode == 0 && menuCursor == menuItemCount && menuScreen == 0) {
                menuCursor = 1;
            }
        }

        // The wrap checks come after the skips, so a skip that leaves the range is corrected here.
        if (menuCursor >= menuItemCount) {
            menuCursor = 0;
        }
        if (menuCursor < 0) {
            menuCursor = menuItemCount - 1;
        }

    }

    private static final void drawFrame() {
        GameScreen.fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xff000000);

        // State 5 hosts the pause, objectives and quit pages while the level stays loaded.
        if (menuScreen == 3) {
            runPauseMenu();
        } else if (menuScreen == 4) {
            runObjectives();
        } else if (menuScreen == 20) {
            runQuitConfirm();
        }
        // Unlike state 1, these pages move the cursor even while dialogTimer is set, and they
        // never skip item 0.
        if (GameScreen.pressEdge[19] != 0) {
            menuCursor--;
        }

        if (GameScreen.pressEdge[20] != 0) {
            menuCursor++;
        }

        if (menuCursor >= menuItemCount) {
            menuCursor = 0;
        }
        if (menuCursor < 0) {
            menuCursor = menuItemCount - 1;
        }
    }

    private static final void runCurrentScreen() {
        // The cursor resets only when the screen changes. Until a language has been chosen, every
        // change is redirected to screen 5, with the cursor placed on the current language.
        if (previousScreen != menuScreen) {

            menuCursor = 0;
            if (mode == 0 && menuScreen == 0) {
                menuCursor = 1;
            }

            if (languageChosen == 0) {
                menuScreen = 5;
            }

            if (menuScreen == 5) {
                menuCursor = language;
            }
        }
        previousScreen = menuScreen;
        if (menuScreen == 0 || menuScreen == 2) {
            GameScreen.drawSprite(titleSprite, GameScreen.screenWidth - titleSprite.width >> 1, 5);
        }


        if (menuScreen == 0) {
            runMainMenu();
        } else if (menuScreen == 1) {
            runBriefing();
        } else if (menuScreen == 2) {
            runOptionsMenu();
        } else if (menuScreen == 4) {

            runObjectives();
        } else if (menuScreen == 5) {
            runLanguageMenu();
        } else if (menuScreen == 7) {
            runCredits();
        } else if (menuScreen == 8) {
            runHelp();
        }

        // Cursor keys are ignored while a message is being held by dialogTimer.
        if (dialogTimer == 0) {
            moveMenuCursor();
        }

    }

    /**
     * Unrolls the 36 angle steps to 71 positions so a window that wraps past 35 is scanned in
     * order. With start 30 and end 5, the window is positions 30..41. Returns 0 if rotA comes
     * before rotB in the window and 1 if it comes after. A tie is settled against rot, then by two
     * 1-in-16 random draws. Returns -1 if rotA or rotB is outside the window or every test falls
     * through.
     */
    private static final int compareRotation(int rotA, int rotB, int startAngle, int endAngle,
                                             int rot) {
        boolean inWindow = false;
        boolean pastEnd = false;
        int posA = -1;
        int posB = -1;
        int posRot = -1;
        // walk the 36 angle steps twice, from startAngle up to endAngle
        for (int i = 0; i < 71; i++) {
            // j is the angle step and i is the unrolled position.
            int j = i % 36;
            if (startAngle == j) {
                inWindow = true;
            }
            if (rotA == j && inWindow && !pastEnd) {
                posA = i;
            }
            if (rotB == j && inWindow && !pastEnd) {
                posB = i;
            }
            if (rot == j && inWindow && !pastEnd) {
                posRot = i;
            }
            // The end angle is still matched on this pass, because pastEnd is set only after the
            // checks above.
            if (endAngle == j && inWindow) {
                pastEnd = true;
            }
        }
        if (posA != -1 && posB != -1) {
            if (posA < posB) {
                return 0;
            }
            if (posA > posB) {
                return 1;
            }
            // Equal positions mean rotA equals rotB, so the current frame rot decides.
            if (posA < posRot) {
                return 1;
            }
            if (posA > posRot) {
                return 0;
            }
            if ((nextRandom() & 0xf) == 1) {
                return 1;
            }
            if ((nextRandom() & 0xf) == 1) {
                return 0;
            }
        }
        return -1;
    }

    private static final void moveGhost(int index) {
        // Each actor from index 2 upward owns two waypoints, stored at (index-2)*2 and the next
        // slot. A squared distance over 100 means the actor keeps walking.
        if (distanceSquared(actors[index].x, actors[index].y, ghostTargetsX[(index - 2) * 2
                + actors[index].waypoint], ghostTargetsY[(index - 2) * 2 + actors[index].waypoint])
                > 100) {
            actors[index].walkFrame++;
            if (actors[index].walkFrame == 5) {
                actors[index].walkFrame = 1;
            }
            actors[index].prevX = actors[index].x;
            actors[index].prevY = actors[index].y;
            // X and y are stepped and resolved one axis at a time, so a wall on one axis still
            // lets the actor slide along the other.
            actors[index].x += velocityTable[(actors[index].direction << 1) + 0];
            resolveMove(0, actors[index]);
            actors[index].y += velocityTable[(actors[index].direction << 1) + 1];
            resolveMove(1, actors[index]);
        } else if (screenTicks % 40 == 0) {
            // At its waypoint the actor waits. Every 40 steps it switches to its other waypoint
            // and turns around.
            actors[index].waypoint = actors[index].waypoint ^ 1;
            actors[index].direction += 4;
            if (actors[index].direction > 7) {
                actors[index].direction += -8;
            }
        } else {
            actors[index].walkFrame = 0;
        }
    }

    private static final void movePlatform(int destX, int destY, int index) {
        platforms[index].targetX = destX;
        platforms[index].targetY = destY;

        // When preparedStep equals phase, a new segment has started. Heading and velocity are
        // computed once here, then preparedStep is set to -1 so they are not recomputed every
        // frame.
        if (platforms[index].preparedStep == platforms[index].phase) {
            platforms[index].direction = directionToWithin(platforms[index].targetX,
                    platforms[index].targetY, platforms[index].x, platforms[index].y, 16);
            aimPlatform(platforms[index].targetX, platforms[index].targetY, platforms[index].x, platforms[index].y, index);
            platforms[index].preparedStep = -1;
        }
        // This is the squared arrival radius: 400 is 20 units, and level 3 uses a tighter 20.
        int arrivalRadiusSq = 400;
        if (mode == 3) {
            arrivalRadiusSq = 20;
        }
        if (distanceSquared(platforms[index].x, platforms[index].y, platforms[index].targetX, platforms[index].targetY)
                < arrivalRadiusSq) {
            platforms[index].phase++;
            platforms[index].preparedStep = platforms[index].phase;
            if (platforms[index].phase >= platforms[index].waypointCount) {
                // stop
                platforms[index].active = 0;
                platforms[index].phase = 0;
                // In mode 4, finishing the ride with both characters alive opens message 1.
                if (mode == 4 && index == 0 && actors[0].health > 0
                        && actors[1].health > 0) {
                    messageIndex = 1;
                    dialogTimer = 5;
                    appendFlag = 0;
                }
                // Platform 0's rider is dismounted at the end of the route.
                if (index == 0) {
                    actors[0].selectedItem = 0;
                    guns[0].state = 0;
                }
            }
        } else if (index == 0) {
            platforms[index].x += platforms[index].velocityX;
            platforms[index].y += platforms[index].velocityY;
            // Mover 0 in state 5 moves at double speed.
            if (platforms[0].state == 5) {
                platforms[index].x += platforms[index].velocityX;
                platforms[index].y += platforms[index].velocityY;
            }
            if (actors[0].gunIndex == -1) {
                actors[0].x = guns[0].x = platforms[index].x;

                // On levels other than 0 and 2, actor 0 rides 2048 above the mover and actor 1
                // follows 4096 below actor 0.
                if (mode != 0 && mode != 2) {
                    actors[0].y = guns[0].y = platforms[index].y - 2048;
                    actors[1].x = actors[0].x;
                    actors[1].y = actors[0].y + 4096;
                } else {
                    actors[0].y = guns[0].y = platforms[index].y;
                }
            } else {

                actors[0].x = guns[actors[0].gunIndex].x = platforms[index].x;
                if (mode != 0 && mode != 2) {
                    actors[0].y = guns[actors[0].gunIndex].y = platforms[index].y - 2048;
                    actors[1].x = actors[0].x;
                    actors[1].y = actors[0].y + 4096;
                } else {
                    actors[0].y = guns[actors[0].gunIndex].y = platforms[index].y;
                }
            }
        } else {

            // Movers other than index 0 move at a quarter of their velocity on level 2 and at half
            // elsewhere. Level 3 adds the full velocity below, for 1.5 times in total.
            if (mode == 2) {
                platforms[index].x += platforms[index].velocityX >> 2;
                platforms[index].y += platforms[index].velocityY >> 2;
            } else {
                platforms[index].x += platforms[index].velocityX >> 1;
                platforms[index].y += platforms[index].velocityY >> 1;
            }

            if (mode != 2 && mode != 3 && mode != 5) {
                actors[platforms[index].actorIndex].x = platforms[index].x
                        + 1536;
                // Uses platforms[1].h for every platform. The five platforms set up for mode 4 all
                // share that height.
                actors[platforms[index].actorIndex].y = platforms[index].y + (platforms[1].h >> 1);
            }
            if (mode == 3) {
                platforms[index].x += platforms[index].velocityX;
                platforms[index].y += platforms[index].velocityY;
            }
        }
    }

    /**
     * Positions carry 8 fraction bits. The result is 1 when the whole-unit distance is under 8:
     * dx=1792 gives 7, and 49 < 64.
     */
    private static final int isNear(int ax, int ay, int bx, int by) {
        int dx = ax - bx >> 8;
        int dy = ay - by >> 8;
        if (dx * dx + dy * dy < 64) {
            return 1;
        }
        return 0;
    }

    /**
     * Four 2-bit tile codes are packed per byte, highest bits first: index 5 reads byte 1, bits
     * 5-4. Negative indexes and indexes past the buffer read as code 3.
     */
    private static final int getTileCode(int index) {
        int slot = index & 0x3;
        if (index < 0) {
            return 3;
        }
        if ((index >> 2) >= collisionMap.length) {
            return 3;
        }
        if (slot == 0) {
            return (collisionMap[index >> 2] >> 6) & 0x3;
        }
        if (slot == 1) {
            return (collisionMap[index >> 2] >> 4) & 0x3;
        }
        if (slot == 2) {
            return (collisionMap[index >> 2] >> 2) & 0x3;
        }
        return collisionMap[index >> 2] & 0x3;
    }

    /**
     * Tests the four corners of a box centred on (x, y) with half sizes halfW and halfH. Each
     * coordinate is shifted down by 3 to a tile cell, and rows are 32 cells wide. Returns 1 as soon
     * as any corner's code is above maxCode. For example, x=20, y=12, halfW=halfH=4 puts the
     * top-left corner at cell (2, 1), which is index 34.
     */
    private static final int isBoxBlocked(int x, int y, int halfW, int halfH, int maxCode) {
        if (getTileCode(((y - halfH) >> 3 << 5) + ((x - halfW) >> 3)) > maxCode
                || getTileCode(((y - halfH) >> 3 << 5) + ((x + halfW) >> 3)) > maxCode
                || getTileCode(((y + halfH) >> 3 << 5) + ((x - halfW) >> 3)) > maxCode
                || getTileCode(((y + halfH) >> 3 << 5) + ((x + halfW) >> 3)) > maxCode) {
            return 1;
        }
        return 0;
    }

    private static final void loadText(int missionNumber, int textType) {
        String langDir = "";
        // The help, credits and mission texts must each fit in 2000 bytes.
        mapBytes = new byte[2000];
        // -1 means no language yet, so it falls back to 0.
        if (language == -1) {
            language = 0;
        }
        for (int i = 0; i < mapBytes.length; i++) {
            mapBytes[i] = (byte) 0;
        }
        if (language == 0) {
            langDir = "UK";
        } else if (language == 1) {
            langDir = "FR";
        } else if (language == 2) {
            langDir = "IT";
        } else if (language == 3) {
            langDir = "DE";
        } else if (language == 4) {
            langDir = "ES";
        }

        // textType 1 reads the mission file, 3 the credits file, and any other value the help
        // file.
        if (textType == 1) {

            canvas.readResource(new StringBuffer().append("/T/").
                    append(langDir).append("/M").append(missionNumber).append(".txt").toString(), mapBytes);
        } else if (textType == 3) {
            canvas.readResource(new StringBuffer().append("/T/").append(langDir).append("/C").append(".txt").toString(), mapBytes);
        } else {

            canvas.readResource(new StringBuffer().append("/T/").append(langDir).append("/H").append(".txt").toString(), mapBytes);
        }

        hintTexts = new String[15];
        textLines = new String[150];
        // Every line starts as an empty string, so lines the parser never fills are not null.
        for (int i = 0; i < 150; i++) {
            textLines[i] = "";
        }
        // keepLineFeeds 1 keeps line feeds inside entries so drawTextScreen can break lines; only
        // ']' ends an entry.
        parseStrings(0, hintTexts, 1);
        // The raw buffer is only needed during parsing and is released here.
        mapBytes = null;
    }


    private static final void updateDialog()
    {
        int percent = 0;
        GameScreen.fillScreenRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight, 0xFF000000);

        drawTextScreen();

        if (mode == 0 && missionFlags[4] == 1)
        {
            int group1Done = 0, group2Done = 0, group3Done = 0, group4Done = 0;

            // Actors are split into four groups of 5, 6, 18 and 10, with indices 0-4, 5-10, 11-28
            // and 29-38. The totals printed below must match these ranges.
            for (int i = 0; i < 5; i++)
                if (actorData[i][6] == 1) group1Done++;
            for (int i = 5; i < 11; i++)
                if (actorData[i][6] == 1) group2Done++;
            for (int i = 11; i < 29; i++)
                if (actorData[i][6] == 1) group3Done++;
            for (int i = 29; i < 39; i++)
                if (actorData[i][6] == 1) group4Done++;

            if (revealedChars >= hintTexts[messageIndex].length())
            {
                // The panel is 128 px tall and centred vertically. A viewHeight of 208 gives a 40
                // px top offset.
                drawText(group1Done + "/5", GameScreen.screenWidth - 40, 58 + ((GameScreen.viewHeight - 128) >> 1), 0);
                drawText(group2Done + "/6", GameScreen.screenWidth - 40, 68 + ((GameScreen.viewHeight - 128) >> 1), 0);
                drawText(group3Done + "/18", GameScreen.screenWidth - 40, 78 + ((GameScreen.viewHeight - 128) >> 1), 0);
                drawText(group4Done + "/10", GameScreen.screenWidth - 40, 88 + ((GameScreen.viewHeight - 128) >> 1), 0);
                // Integer division over all 39 actors. 27 found gives 2700 / 39 = 69, which is
                // below the 70 threshold, and 28 found gives 71.
                percent = ((group1Done + group2Done + group3Done + group4Done) * 100) / 39;
                drawText(percent + "%", GameScreen.screenWidth - 40, 108 + ((GameScreen.viewHeight - 128) >> 1), 0);

                if (percent < 70)
                    drawText(labels[4][5], (GameScreen.screenWidth >> 1) - (labels[4][5].length() << 2),
                        118 + ((GameScreen.viewHeight - 128) >> 1), 0);
                else
                    drawText(labels[4][6], (GameScreen.screenWidth >> 1) - (labels[4][6].length() << 2),
                        118 + ((GameScreen.viewHeight - 128) >> 1), 0);
            }
        }
        else if (mode == 4 && missionFlags[0] == 0 && missionFlags[1] == 0)
        {
            // Setting missionFlags[0] makes this placement run only once. The mode 6 block below sets no
            // flag, so it repositions the pair on every frame it matches.
            missionFlags[0] = 1;
            actors[activeIndex].selectedItem = 0;
            // activeIndex ^ 1 is the other one of actors 0 and 1, provided activeIndex is 0 or 1.
            actors[activeIndex ^ 1].selectedItem = 0;
            // 96 * 128 is 12288, so the active character stands 48 px above the platform and the
            // other one 32 px above it.
            actors[activeIndex].x = platforms[0].x;
            actors[activeIndex].y = platforms[0].y - 96 * 128;
            actors[activeIndex ^ 1].x = platforms[0].x;
            actors[activeIndex ^ 1].y = platforms[0].y - 64 * 128;
            actors[0].flags[7] = 1;
            actors[1].flags[7] = 1;
            actors[activeIndex].direction = 6;
            actors[activeIndex ^ 1].direction = 6;
            // Releases gun 0 so it can be mounted again.
            guns[0].state = 0;
        }
        else if (mode == 6 && missionFlags[1] == 1 && missionFlags[2] == 0)
        {
            actors[activeIndex].selectedItem = 0;
            actors[activeIndex ^ 1].selectedItem = 0;
            // 64 * 128 is 32 px to the right.
            actors[activeIndex].x = platforms[0].x + 64 * 128;
            actors[activeIndex].y = platforms[0].y - 32 * 128;
            actors[activeIndex ^ 1].x = platforms[0].x + 64 * 128;
            actors[activeIndex ^ 1].y = platforms[0].y;
            actors[activeIndex].direction = 6;
            actors[activeIndex ^ 1].direction = 6;
            guns[0].state = 0;
        }

        // Key 8 is discarded until at least 10 characters are shown, so a key that is still held
        // cannot skip the dialog at once.
        if (revealedChars < 10) GameScreen.pressEdge[8] = 0;

        if (GameScreen.pressEdge[8] != 0 && textDone == 1)
        {
            canvas.triggerSound(0);
            textDone = 1;
            clearText = 1;
            dialogTimer = 0;
            revealedChars = 0;
            lineIndex = 0;
            GameScreen.pressEdge[8] = 0;

            // Modes 0 and 5 finish through missionFlags[4]; the other modes finish through
            // missionFlags[2].
            if (mode == 0 || mode == 5)
            {
                if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] != 0 && missionFlags[3] != 0 && missionFlags[4] == 1)
                {
                    // percent is filled in only when the whole text has been revealed. If the key
                    // is taken earlier, percent stays 0 and mode 0 does not advance. In this
                    // branch mode is 0 or 5, so the second test only moves 5 to 6.
                    if ((mode == 0 && percent >= 70) || (mode > 0 && mode < 6)) mode++;
                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.yieldThread();
                    // Saved after the mode has changed, so a later continue starts from the new
                    // mode.
                    saveState();
                    briefingLoaded = 0;
                    missionFlags[0] = 0;
                    missionFlags[1] = 0;
                    missionFlags[2] = 0;
                    missionFlags[3] = 0;
                    missionFlags[4] = 0;
                    menuScreen = 1;
                    releaseLevelFrames();
                    // Fonts for the briefing screen that follows.
                    images[2] = GameScreen.loadImage(images[2], imagePaths[2]);
                    images[11] = GameScreen.loadImage(images[11], imagePaths[11]);
                }
            }
            else
            {
                if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] == 1)
                {
                    // From mode 6 or higher play wraps to mode 0 and returns. This skips the
                    // health restart and the per-mode dialog handling below.
                    if (mode >= 6)
                    {
                        mode = 0;
                        saveState();
                        releaseLevelFrames();
                        loadMenuSprites();
                        screenState = 1;
                        menuScreen = 0;
                        return;
                    }

                    stateAfterLoading = 1;
                    screenState = 3;
                    canvas.yieldThread();
                    mode++;
                    saveState();
                    briefingLoaded = 0;
                    missionFlags[0] = 0;
                    missionFlags[1] = 0;
                    missionFlags[2] = 0;
                    missionFlags[3] = 0;
                    missionFlags[4] = 0;
                    menuScreen = 1;
                    releaseLevelFrames();
                    images[2] = GameScreen.loadImage(images[2], imagePaths[2]);
                    images[11] = GameScreen.loadImage(images[11], imagePaths[11]);
                }
            }

            // Mode 5 is excluded because it handles defeat through messageIndex 5.
            if (mode != 5 && (actors[0].health <= 0 || actors[1].health <= 0))
            {
                releaseLevelFrames();
                loadMenuSprites();
                screenState = 1;
                menuScreen = 0;
            }

            if (mode == 5)
            {
                switch (messageIndex)
                {
                    // Setting missionFlags[1] before setupStage is what makes it build the second
                    // mode-5 layout and keep the actors array.
                    case 2:
                        if (meetingReached == 1) missionFlags[1] = 1;
                        stateAfterLoading = 2;
                        screenState = 3;
                        canvas.yieldThread();
                        releaseLevelFrames();
                        setupStage();
                        buildTileSprites();
                        canvas.yieldThread();
                        break;
                    // Restarts the 30-second escape timer.
                    case 3:
                        timeLimit = 30L;
                        startTime = System.currentTimeMillis();
                        timeLeft = timeLimit;
                        break;
                    // Messages 4 and 6 both start the 20-frame spotlight sequence. render ends it
                    // by advancing the mode when missionFlags[3] is set, and by returning to the
                    // menu otherwise.
                    case 4:
                    case 6:
                        focusTimer = 20;
                        break;
                    // Message 5 is the mode-5 defeat.
                    case 5:
                        releaseLevelFrames();
                        loadMenuSprites();
                        screenState = 1;
                        menuScreen = 0;
                        missionFlags[0] = 0;
                        missionFlags[1] = 0;
                        missionFlags[2] = 0;
                        missionFlags[3] = 0;
                        missionFlags[4] = 0;
                        break;
                }
            }
            else if (mode == 0)
            {
                if (messageIndex != 6)
                {
                    // Any other message restarts the clock at 60 seconds and disarms the five
                    // targets.
                    startTime = System.currentTimeMillis();
                    timeLimit = 60L;
                    timeLeft = timeLimit;
                    for (int i = 0; i < 5; i++) actorData[i][4] = 0;
                }
                else
                {
                    // This restores the remaining time to timeLeft without moving startTime.
                    // With timeLimit 60, timeLeft 60 and 20 s elapsed, remain is 40 and timeLimit
                    // becomes 80, so 80 - 20 = 60 s are left again.
                    long elapsed = ((System.currentTimeMillis() - startTime) / 1000L);
                    long remain = timeLimit - elapsed;
                    timeLimit += timeLeft - remain;
                    // Once all six actors 5-10 have [4] cleared, dialog 2 is queued with a short
                    // delay.
                    if (actorData[5][4] == 0 && actorData[6][4] == 0 && actorData[7][4] == 0 &&
                        actorData[8][4] == 0 && actorData[9][4] == 0 && actorData[10][4] == 0)
                    {
                        messageIndex = 2;
                        dialogTimer = 5;
                    }
                }

                // Progress moves through missionFlags[1] to missionFlags[4]. Each block closes the group it
                // finished and opens the next range with [4] = 1 and a nonzero [5].
                if (missionFlags[1] == 1 && missionFlags[2] == 0)
                {
                    actorData[5][4] = actorData[6][4] = actorData[7][4] = actorData[8][4] =
                    actorData[9][4] = actorData[10][4] = 0;
                    for (int i = 11; i < 29; i++)
                    {
                        actorData[i][4] = 1;
                        actorData[i][5] = 2;
                    }

                    // Character 0 gains item 1 with two uses and selects it.
                    actors[0].flags[1] = 1;
                    actors[0].itemCount[1] = 2;
                    actors[0].selectedItem = 1;
                }

                if (missionFlags[2] == 1 && missionFlags[3] == 0)
                {
                    // appendFlag 1 switches to the bottom HUD and stops key 14 from cycling items
                    // while riding.
                    appendFlag = 1;
                    for (int i = 11; i < 29; i++)
                        if (actorData[i][5] != 0) actorData[i][4] = 0;
                    for (int i = 29; i < 34; i++)
                    {
                        actorData[i][4] = 1;
                        actorData[i][5] = 9;
                    }

                    // Puts character 0 on gun 0, mounted and riding platform 0.
                    platforms[0].state = 2;
                    actors[0].spawnX = actors[0].x = guns[0].x;
                    actors[0].spawnY = actors[0].y = guns[0].y;
                    actors[0].direction = 6;
                    actors[0].gunIndex = 0;
                    actors[0].selectedItem = 4;
                    actors[0].flags[4] = 1;
                    actors[0].state = 2;
                    guns[0].state = 1;
                    guns[0].minFrame = 12;
                    guns[0].maxFrame = 6;
                    guns[0].frame = 27;
                    guns[0].tick = guns[0].maxTicks;
                    platforms[0].active = 1;
                    actors[0].flags[0] = actors[0].flags[1] = actors[0].flags[2] = actors[0].flags[5] = 0;
                    // openGroupStart is set to the first index of the group just opened.
                    openGroupStart = 29;
                }

                if (missionFlags[3] == 1 && missionFlags[4] == 0)
                {
                    appendFlag = 1;
                    for (int i = 29; i < 34; i++)
                        if (actorData[i][5] != 0) actorData[i][4] = 0;
                    for (int i = 34; i < 39; i++)
                    {
                        actorData[i][5] = 9;
                        actorData[i][4] = 1;
                    }

                    // The platform follows seven waypoints, waypointX/waypointY 0 to 6. The first
                    // lies 48 px above its start at (32, 368) px.
                    platforms[0].x = 8192;
                    platforms[0].y = 94208;
                    platforms[0].kind = 6;
                    platforms[0].active = 1;
                    platforms[0].speed = 0;
                    platforms[0].preparedStep = 0;
                    setupGun(0, platforms[0].x, platforms[0].y - 16 * 128, 12, 6, 27, 1, 1);
                    platforms[0].waypointX[0] = 8192;
                    platforms[0].waypointX[1] = 4096;
                    platforms[0].waypointX[2] = 4096;
                    platforms[0].waypointX[3] = 8192;
                    platforms[0].waypointX[4] = 8192;
                    platforms[0].waypointX[5] = 4096;
                    platforms[0].waypointX[6] = 4096;
                    platforms[0].waypointY[0] = 81920;
                    platforms[0].waypointY[1] = 69632;
                    platforms[0].waypointY[2] = 57344;
                    platforms[0].waypointY[3] = 49152;
                    platforms[0].waypointY[4] = 36864;
                    platforms[0].waypointY[5] = 28672;
                    platforms[0].waypointY[6] = 8192;
                    platforms[0].state = 2;
                    actors[0].spawnX = actors[0].x = guns[0].x;
                    actors[0].spawnY = actors[0].y = guns[0].y;
                    actors[0].direction = 6;
                    actors[0].gunIndex = 0;
                    actors[0].selectedItem = 4;
                    actors[0].flags[4] = 1;
                    actors[0].state = 2;
                    guns[0].state = 1;
                    guns[0].tick = guns[0].maxTicks;
                    openGroupStart = 34;
                }
            }
            else if (mode == 2)
            {
                if (messageIndex == 2)
                {
                    // Message 2 starts the boss platform, and endIndex 34 lets the last two
                    // checkpoints spawn.
                    platforms[1].state = 1;
                    platforms[1].active = 1;
                    endIndex = 34;
                }
                // In mode 2, message 5 returns to the menu.
                if (messageIndex == 5)
                {
                    releaseLevelFrames();
                    loadMenuSprites();
                    screenState = 1;
                    menuScreen = 0;
                }
            }
        }
    }

    private static final void drawTextScreen()
    {
        int x = -4;
        // This is the baseline of the bottom text row, 10 px above the panel's lower edge.
        int y = ((GameScreen.viewHeight - 128) >> 1) + 128 - 10;
        // The panel is 144 px wide and 128 px tall, centred vertically in the view.
        GameScreen.fillScreenRect(x, (GameScreen.viewHeight - 128) >> 1, 12 * 12, 128, 0);
        if (clearText == 1)
        {
            clearText = 0;
            textCursor = 0;
            revealedChars = 0;
            lineIndex = 0;
            // textLines must hold at least 150 entries, and a dialog text may contain at most 149
            // newlines, since lineIndex is not bounded.
            for (int i = 0; i < 150; i++) textLines[i] = "";
        }

        x += 6;
        // Reveal one more character per frame, splitting the text into lines
        if (revealedChars < hintTexts[messageIndex].length())
        {
            revealedChars++;
            // Copies every character up to revealedChars into the current line, one per frame in
            // normal use. A newline starts a new, empty line.
            while (textCursor < revealedChars)
            {
                char ch = hintTexts[messageIndex].charAt(textCursor);
                if (ch == '\n')
                {
                    lineIndex++;
                    textLines[lineIndex] = "";
                }
                else
                {
                    textLines[lineIndex] += ch;
                }
                textCursor++;
            }
        }
        else
        {
            textDone = 1;
        }

        int fromIdx = 0;
        int maxOlderLines = 12;
        int gap = 10;

        // Up to 13 lines are drawn, fromIdx through lineIndex. The newest line sits on the bottom
        // row and each older one is 10 px higher. For lineIndex 15, lines 3 to 15 are drawn.
        if (lineIndex > maxOlderLines) fromIdx = lineIndex - maxOlderLines;
        for (int i = fromIdx; i <= lineIndex; i++)
        {
            drawText(textLines[i], x, y - (lineIndex - i) * gap, 0);
        }
    }

    private static final void updateFrame()
    {
        for (int i = 0; i < actorCount; i++)
        {
            // prevX and prevY keep the positions from before any of this frame's updates.
            actors[i].prevX = actors[i].x;
            actors[i].prevY = actors[i].y;
        }

        // Order matters. The players move first, then pickups and the script run, then enemies and
        // shots react to the new positions.
        updatePlayers();
        checkTargets();
        updateState();
        // Entities stand still while a dialog is pending or open.
        if (dialogTimer == 0) updateEntities();
        updateBullets();

        // Mode 0 never opens the defeat dialog.
        if (mode != 0 && (actors[0].health <= 0 || actors[1].health <= 0) && dialogTimer == 0)
        {
            if (mode == 5)
            {
                if (missionFlags[1] == 1) dialogTimer = 5;
                else dialogTimer = 1;
                messageIndex = 5;
            }
            else
            {
                messageIndex = 4;
                dialogTimer = 5;
            }

            // Both values stay ≤ 0, so the restart check in updateDialog still applies.
            if (actors[0].health == 0) actors[0].health = -1;
            if (actors[1].health == 0) actors[1].health = -1;
        }

        // Key 17 opens the pause page, but not while a dialog is pending.
        if (GameScreen.pressEdge[17] != 0 && dialogTimer == 0)
        {
            screenState = 5;
            menuScreen = 3;
            menuCursor = 0;
        }

        if ((mode == 4 && platforms[0].active == 1) ||
            (mode == 6 && platforms[0].active == 1) ||
            (mode == 0 && platforms[0].active == 1))
        {
            // readCount steps 4 per frame toward -40. From 0 it reaches -40 in 10 frames.
            if (readCount < -40) readCount += 4;
            if (readCount > -40) readCount -= 4;
            GameScreen.moveCamera((actors[activeIndex].x >> 8) - 8, (actors[activeIndex].y >> 8) - 8 + readCount, 1);
        }
        else
        {
            // The camera lead eases 8 px per frame toward this direction's offset. Every offset is
            // 0 or ±32, so it stops exactly on it. direction must be 0..7.
            if (cameraLeadX > offsetTable[actors[activeIndex].direction * 2]) cameraLeadX -= 8;
            else if (cameraLeadX < offsetTable[actors[activeIndex].direction * 2]) cameraLeadX += 8;

            if (cameraLeadY > offsetTable[(actors[activeIndex].direction * 2) + 1]) cameraLeadY -= 8;
            else if (cameraLeadY < offsetTable[(actors[activeIndex].direction * 2) + 1]) cameraLeadY += 8;

            GameScreen.moveCamera((actors[activeIndex].x >> 8) - 8 + cameraLeadX, (actors[activeIndex].y >> 8) - 8 + cameraLeadY, 1);
        }

        if (mode == 5 && missionFlags[1] == 0 && (dialogTimer == 0 || dialogTimer == 1))
        {
            // cameraY is held between 112 and the level height - (viewHeight + 320). If that upper
            // bound is below 112, the upper bound wins.
            if (GameScreen.cameraY < 112) GameScreen.cameraY = 112;
            if (GameScreen.cameraY > levelHeight - (GameScreen.viewHeight + 320))
                GameScreen.cameraY = levelHeight - (GameScreen.viewHeight + 320);
        }

        // Applied after the mode 5 clamp, so a focus point can pull the camera outside that range.
        if (focusTimer > 5)
            GameScreen.moveCamera((itemTable[focusedItem][0] >> 8) - (GameScreen.viewWidth >> 1),
                     (itemTable[focusedItem][1] >> 8) - (GameScreen.viewHeight >> 1), 1);

        // While dialogTimer is 1 the world is not rendered, because updateDialog blackens the whole
        // view and draws the text panel instead.
        if (dialogTimer != 1) render();
        if (dialogTimer == 1)
        {
            updateDialog();
        }
        else
        {
            // A dialogTimer above 1 counts down one per frame. A value of 5 opens the dialog panel
            // four frames later, when it reaches 1.
            if (dialogTimer > 1) dialogTimer--;
        }
    }


    /**
     * Runs one frame of player logic: hazards, item use, key handling, movement, mounting and
     * partner AI. Positions are fixed point with 8 fraction bits, so x >> 8 is pixels.
     */
    private static final void updatePlayers()
    {
	int inZone;
	// Once missionFlags[2] is set, only modes 0 and 5 keep running; mode 0 stops instead when missionFlags[4] is
	// set.
	if (mode != 0 && mode != 5 && missionFlags[2] == 1)
	{
	    return;
	}
	if (mode == 0 && missionFlags[4] == 1)
	{
	    return;
	}
		if (mode ==2)
		{
		    // Tests both characters against platforms[1]'s box, centred on its x and y and
		    // extending half its width and height each way. A hit kills only one of them, the
		    // active one first.
		    inZone = isInRect(actors[activeIndex].x >>8, actors[activeIndex].y >>8,
			(platforms[1].x >>8 )-(platforms[1].w >>8 >>1), (platforms[1].y >>
			    8)-(platforms[1].h >>8 >>1),
			(platforms[1].x >>8 )+(platforms[1].w >>8 >>1),(platforms[1].y >>
			    8)+(platforms[1].h >>8 >>1 ));

		    int partnerInZone = isInRect(actors[activeIndex^1].x >>8,
			actors[activeIndex^1].y >>8,
			(platforms[1].x >>8 )-(platforms[1].w >>8 >>1), (platforms[1].y >>
			    8)-(platforms[1].h >>8 >>1),
			(platforms[1].x >>8 )+(platforms[1].w >>8 >>1),(platforms[1].y >>
			    8)+(platforms[1].h >>8 >>1 ));

		    if(platforms[1].active ==1 )
		    {
			if(inZone==1 || partnerInZone==1)
			{
			    if(inZone==1)
			    {
				actors[activeIndex].health=0;
			    }
			    else
			    if(partnerInZone==1)
			    {
				actors[activeIndex^1].health=0;
			    }
			}
		    }
		}
		else
		if(mode==1 || (mode==5 && missionFlags[2]==1))
		{
		    // In mode 1 the marker is a solid area 16 by 20 px until item 8 is used on it.
		    if(markerActive==1)
		    {
		     inZone = isInRect(actors[activeIndex].x >>8, actors[activeIndex].y >>8,
			((markerX) >>8)-8, (markerY >>8),
			((markerX >>8))+8 ,(markerY >>8)+20);
			if(inZone==1)
			{
			    // push the player back one step
			    actors[activeIndex].walkFrame++;
			    int savedDirection= actors[activeIndex].direction;
			    // Adding 4 modulo 8 gives the opposite direction: entry 4 is (-768, 0) against
			    // entry 0 at (768, 0). One step is undone this way, then the heading is restored.
			    actors[activeIndex].direction +=4 ;
			    if(actors[activeIndex].direction >7)
				actors[activeIndex].direction -=8;
			    actors[activeIndex].x += velocityTable [(actors[activeIndex].direction <<1) +0] ;
			    actors[activeIndex].y += velocityTable [(actors[activeIndex].direction <<1) +1] ;
			    actors[activeIndex].direction=savedDirection;
			}
		    }

		    if(missionFlags[0]==1 && missionFlags[1]==1)
		    {
			// Raw fixed-point coordinates are compared here, so 40 << 10 = 160 << 8, and the box
			// spans pixels (160, 16) to (224, 32).
			inZone = isInRect(actors[activeIndex].x , actors[activeIndex].y,
				40 <<10,4 <<10,56 << 10 ,8 << 10);
			  int partnerInZone = isInRect(actors[activeIndex^1].x , actors[activeIndex^1].y,
				40 <<10,4 <<10,56 << 10 ,8 << 10);

			if(inZone==1 && partnerInZone==1 && dialogTimer==0 )
			{
			    // Mode 5 with time left opens message 4 and starts the escape ending. In mode 1,
			    // or in mode 5 once timeLeft is 0 or less, message 3 opens instead.
			    if(mode==5 && timeLeft>0)
			    {
				if(focusTimer==0)
				{
				    missionFlags[3] =1;
				    messageIndex=4;
				    dialogTimer=1;
				    textDone=0;
				}
			    }
			    else
			    {
				messageIndex=3;
				missionFlags[2]= 1;
				dialogTimer=1;
				textDone=0;
			    }
			}
			// timeLeft is signed; zero triggers neither the positive nor the negative message.
			if(mode==5 && timeLeft<0)
			{
			    if(focusTimer==0)
			    {
				messageIndex=6;
				dialogTimer=1;
			    }
			}
		    }

		}

		    if(mode==1 || mode==0 || mode==5 || mode==4)
		    {
			    int stage=0;
			    helpStage=0;
			for(int i=0; i< enemyCount; i++)
			{
			    if(actorData[i][5]==20)
			    {
				    // The outer 48x48 box only ranks nearby actors; helpStage keeps the highest
				    // collideDirection result across them.
				    inZone = isInRect(actors[activeIndex].x >>8, actors[activeIndex].y >>8,
					(actorData[i][0]>>8)-16, (actorData[i][1]>>8)-16,
					(actorData[i][0]>>8)+32 ,(actorData[i][1] >>8)+32);
				    if(inZone==1 )
				    {
					if(actorData[i][4]==1)
					{
					    // Both points are passed relative to the camera, so the offsets cancel.
					    stage=collideDirection(actors[activeIndex].direction,
						    (actors[activeIndex].x >>8)-GameScreen.cameraX,
						    (actors[activeIndex].y >>8)-GameScreen.cameraY,
						    (actorData[i][0]>>8)-GameScreen.cameraX , (actorData[i][1]
							>>8)-GameScreen.cameraY, i);
					    if(stage>helpStage)
						helpStage=stage;
					}
				    }
				    // Pickup needs the inner 16x16 box at the actor's corner; state 20 becomes 21
				    // so it is taken once.
				    inZone = isInRect(actors[activeIndex].x >>8, actors[activeIndex].y >>8,
					    actorData[i][0]>>8, actorData[i][1]>>8 ,(actorData[i][0]>>8)+16,
					    (actorData[i][1]>>8)+16);
				    if(inZone==1 )
				    {
					if(actorData[i][4]==1)
					{
					    // Selecting item 20 makes fireBullet launch a kind-20 shot from the
					    // character's own position; outside mode 0 that shot kills whatever it
					    // touches.
					    actors[activeIndex].selectedItem=20;
					    fireBullet(actors[activeIndex],activeIndex);
					    actorData[i][5]=21;
					    actorData[i][4]=0;
					}
				    }
			    }

			 }
		    }

		if(dialogTimer==0)
		{
		    // Key 18 uses the selected item.
		    if(GameScreen.pressEdge[18]!=0)
		    {
			// Items 0 to 3 are shot types that spend itemCount.
			if(actors[activeIndex].selectedItem<4)
			{

			    if(actors[activeIndex].itemCount[actors[activeIndex].selectedItem]> 0)
			    {
				if(actors[activeIndex].selectedItem==0)
				{
				}

				    // In mode 0, before the first flag, shots are aimed at the five targets.
				    if(mode==0 && missionFlags[0]==0)
				    {
					int targeted=0;
					for(int k=0; k< 5; k++)
					{

					if(isInSight(actorData[k][0],actorData[k][1],actors[activeIndex])==1)
					    {
						if(actorData[k][5]==1)
						{

						    // Target indices from 20 upward name actorData rows; fireBullet aims 8
						    // px into the block, at its centre.
						    actors[activeIndex].targetIndex=20+k;
						    fireBullet(actors[activeIndex],activeIndex);
						    // Setting k to 5 ends the loop at the first visible actor in state 1.
						    // That targeted use does not spend an item.
						    k=5;
						    targeted=1;
						}

					    }
					}
					if(targeted==0)
					{
					    fireBullet(actors[activeIndex],activeIndex);
					    actors[activeIndex].itemCount[actors[activeIndex].selectedItem]--;
					}
					}
				    else
				    {
					fireBullet(actors[activeIndex],activeIndex);
					actors[activeIndex].itemCount[actors[activeIndex].selectedItem]--;
				    }
			    }

			    // Item 0 never runs out: an empty count is refilled to 50.
			    if(actors[activeIndex].selectedItem==0 && actors[activeIndex].itemCount[0]==0 )
			    {
				actors[activeIndex].itemCount[0]=50;

			    }
			}

			else if(actors[activeIndex].selectedItem==4 && actors[activeIndex].gunIndex>=0)
			{
			    // Item 4 resets the gun the character sits on.
			    guns[actors[activeIndex].gunIndex].reset();
			}
			else if(actors[activeIndex].selectedItem==8)
			{
			    // Item 8 must be used within 32 px of the marker.
			    if(distanceSquared(actors[activeIndex].x , actors[activeIndex].y ,
				markerX ,  markerY )<1024)
			    {
				markerActive=0;
				actors[activeIndex].flags[8]=0;
				actors[activeIndex].selectedItem=0;
				if(mode==1)
				{

				    missionFlags[1]=1;
				    messageIndex=2;
				    dialogTimer=1;
				}
			    }
			}
			else if(actors[activeIndex].selectedItem==6)
			{
			    // Item 6 places a charge beside a guard in the second mode-5 layout.
			    if(mode==5)
			    {
				if(missionFlags[1]==1)
				{
				    int guardIndex=0;
				    // Only guard entries 1 to 3 are tested, and the last one in range wins, so
				    // guardIndex 0 means none.
				    for(int i=1; i<4 ; i++)
				    {
					if(distanceSquared(actors[activeIndex].x,actors[activeIndex].y,
					itemTable[i][0] , itemTable[i][1])<900)
					{
					    if(itemTable[i][4]==40)
					    {
						guardIndex=i;
					    }
					}
				    }
				    if(guardIndex>0)
				    {
					actors[activeIndex].itemCount[6]--;
					// Uses the first of slots 4, 5 and 6 still at state 2. Only filling the third
					// removes item 6 and raises missionFlags[2].
					if(itemTable[4][5]==2)
					{
					    itemTable[4][5] =1;
					    itemTable[4][0]=actors[activeIndex].x;
					    itemTable[4][1]=actors[activeIndex].y;
					    itemTable[guardIndex][4]=41;

					}
					else if(itemTable[5][5]==2)
					{
					    itemTable[5][5] =1;
					    itemTable[5][0]=actors[activeIndex].x;
					    itemTable[5][1]=actors[activeIndex].y;
					    itemTable[guardIndex][4]=42;

					}
					else if(itemTable[6][5]==2)
					{
					    itemTable[6][5] =1;
					    itemTable[6][0]=actors[activeIndex].x;
					    itemTable[6][1]=actors[activeIndex].y;
					    itemTable[guardIndex][4]=43;

					    actors[activeIndex].flags[6]=0;
					    actors[activeIndex].selectedItem++;
					    actors[activeIndex].selectedItem%=8;
		    // This loop ends only if the character owns some item in slots 0 to 7.
		    while(actors[activeIndex].flags[actors[activeIndex].selectedItem]==0 )
			    {
				actors[activeIndex].selectedItem++;
				actors[activeIndex].selectedItem %= 8;
			    }
					    missionFlags[2]=1;
					    messageIndex=3;
					    dialogTimer=1;
					}
				    }
				}
			    }
			}
			else if(actors[activeIndex].selectedItem==5)
			{
			    // Item 5 revives the partner when the two are within 20 px of each other.
			    if(distanceSquared(actors[0].x,actors[0].y,
					actors[1].x,actors[1].y)<400)
			    {
				actors[activeIndex^1].direction=directionToward(actors[activeIndex],actors[activeIndex^1]);
				actors[activeIndex].direction=directionToward(actors[activeIndex^1],actors[activeIndex]);
				// Both face each other and the partner is revived at 10 health.
				actors[activeIndex^1].health=10;
				actors[activeIndex].flags[5]=0;
				if(actors[activeIndex].flags[0]==1)
				{
				    actors[activeIndex].selectedItem=0;
				}
				else
				{
				    actors[activeIndex].flags[7]=1;
				    actors[activeIndex].selectedItem=7;
				}
			    }
			}
			else if(actors[activeIndex].selectedItem==7)
			{
			    // Item 7 disarms the block the character faces, which helpStage identifies.
			    for(int i=0; i<enemyCount; i++)
			    {
				if(actorData[i][5]==20)
				{
				    if( actorData[i][4] ==1 )
				    {
					if(helpStage>1 )
					{
					    inZone = isInRect(actors[activeIndex].x >>8,
						actors[activeIndex].y>>8,
						(actorData[i][0]>>8)-16, (actorData[i][1]>>8)-16,
						(actorData[i][0]>>8)+32 ,(actorData[i][1] >>8)+32);
					    if(inZone==1)
					    {
						 // An actor is released only when helpStage equals its index plus 2.
						 if(helpStage-2 == i )
						{
						    actorData[i][4]=0;
						    actorData[i][6]=1;
						    if(mode==1)
						    {
							actors[activeIndex].selectedItem=0;
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		     // Key 15 toggles follow mode.
		     if(GameScreen.pressEdge[15]!=0)
		    {
		    // && binds tighter than ||, so platforms[0].active == 0 is required only in modes 6
		    // and 4.
		    if((mode==6 || mode==4)&& platforms[0].active==0 || mode==3 || mode==5 ||
			    mode==1 || mode==2)
		    {
		        actors[activeIndex].following ^= 1;
			// Only one character may follow at a time, and any pending auto-move of both is
			// cancelled.
			if(actors[activeIndex].following ==1)
			{
			    actors[activeIndex ^ 1].following=0;
			    actors[activeIndex ^ 1].autoMove=0;
			    actors[activeIndex ^ 1].pathReady=0;
			    actors[activeIndex].autoMove=0;
			    actors[activeIndex].pathReady=0;
			}
			else
			{
			    actors[activeIndex ^ 1].autoMove=0;
			    actors[activeIndex ^ 1].pathReady=0;
			}
		    }
		    }

		    // Key 14 cycles the selected item.
		    if(GameScreen.pressEdge[14]!=0)
		    {
			if(appendFlag==0)
			{
			     actors[activeIndex].selectedItem++;
			     actors[activeIndex].selectedItem %= 9;
		    // Cycles over slots 0 to 8 and needs at least one owned item to terminate.
		    while(actors[activeIndex].flags[actors[activeIndex].selectedItem]==0 )
			    {
				actors[activeIndex].selectedItem++;
				actors[activeIndex].selectedItem %= 9;
			    }
			}
			if(actors[activeIndex].selectedItem==3)
			{
			    // Choosing item 3 records the current position as the target.
			    targetX=actors[activeIndex].x;
			    targetY=actors[activeIndex].y;
			}
		    }
		    if(actors[activeIndex].state==2 && actors[activeIndex].selectedItem==4 && actors[activeIndex].gunIndex>=0)
		    {
			// mounted: the keys steer the mount
			if(GameScreen.heldKeys[4]!=0 || GameScreen.heldKeys[21]!=0)
			{
			    // stepDown and stepUp turn the mount and return the new facing.
			    actors[activeIndex].direction
				=guns[actors[activeIndex].gunIndex].stepDown();
			}
			else if(GameScreen.heldKeys[5]!=0 || GameScreen.heldKeys[22]!=0)
			{
			    actors[activeIndex].direction =guns[actors[activeIndex].gunIndex].stepUp();
			}
			if(GameScreen.pressEdge[6]!=0 && actors[activeIndex].selectedItem==4 )
			{
			    guns[actors[activeIndex].gunIndex].reset();
			}

			// advance returns 1 on the frame the mount fires.
			if(guns[actors[activeIndex].gunIndex].advance()==1)
			{
			    fireBullet(actors[activeIndex],activeIndex);
			}
		    }
		    else
		    {
 			inZone =-1;
			// && binds tighter than ||: key 4 alone sets direction 5, or key 21 together with 19
			// does. inZone ends as -1 for no key, 1 for keys 4, 6, 10 and 12, and 0 when any of 19
			// to 22 is held.
			if(GameScreen.heldKeys[4]!=0 || GameScreen.heldKeys[21]!=0  && GameScreen.heldKeys[19]!=0 )
			{
			    inZone=1;
			    actors[activeIndex].direction = 5;
			}
			if(GameScreen.heldKeys[6]!=0 || GameScreen.heldKeys[22]!=0 && GameScreen.heldKeys[19]!=0 )
			{
			    inZone=1;
			    actors[activeIndex].direction =7;
			}

			if(GameScreen.heldKeys[12]!=0 || GameScreen.heldKeys[22]!=0 && GameScreen.heldKeys[20]!=0 )
			{
			    inZone=1;
			    actors[activeIndex].direction =1;
			}

			if(GameScreen.heldKeys[10]!=0 || GameScreen.heldKeys[21]!=0  && GameScreen.heldKeys[20]!=0)
			{
			    inZone=1;
			    actors[activeIndex].direction =3;

			}
			if(GameScreen.heldKeys[21]!=0 || GameScreen.heldKeys[22]!=0 || GameScreen.heldKeys[19]!=0  || GameScreen.heldKeys[20]!=0 )
			{
			    inZone=0;
			}

			// Later assignments win, so 20 overrides 19, 19 overrides 22, and 22 overrides 21.
			if(inZone==0)
			{
			    if(GameScreen.heldKeys[21]!=0  )
				 actors[activeIndex].direction = 4;

			    if(GameScreen.heldKeys[22]!=0  )
				actors[activeIndex].direction =0;

			    if(GameScreen.heldKeys[19]!=0  )
				actors[activeIndex].direction = 6;

			    if(GameScreen.heldKeys[20]!=0  )
				actors[activeIndex].direction = 2;
			}

			if(inZone==-1)
			{
			    if(actors[activeIndex].autoMove!=1)
				actors[activeIndex].walkFrame=0;

			}
			else
			{
			    stopPartnerFollow();
			    actors[activeIndex].walkFrame++;
			}

			// walkFrame cycles 1 to 4 while moving; 0 means standing.
			if(actors[activeIndex].walkFrame==5)
			{
			    actors[activeIndex].walkFrame=1;
			}

			}

		    int blocked;

		    // Characters on auto-move are moved by followPath instead.
		    if(actors[activeIndex].walkFrame!=0 && actors[activeIndex].autoMove==0 )
		    {
			blocked=0;
			// X is moved and resolved before y so a blocked axis does not stop the other. Only the
			// y result ends the walk.
			actors[activeIndex].x +=velocityTable [(actors[activeIndex].direction<<1) +0] ;
			resolveMove(0, actors[activeIndex]);
			actors[activeIndex].y +=velocityTable [(actors[activeIndex].direction<<1) +1] ;
			blocked=resolveMove(1, actors[activeIndex]);
			if(blocked==1)
			{
			    actors[activeIndex].walkFrame=0;
			}
		    }

		// Shift binds looser than minus: with mapRows 20 the limit is (320 - 8) << 8, keeping 8
		// pixels from the map edge. mapColumns bounds x and mapRows bounds y.
		if(actors[activeIndex].y >(mapRows <<4 ) -8   <<8  )
		{
		    actors[activeIndex].y =(mapRows <<4 ) -8   <<8 ;
		}
		if(actors[activeIndex].x >(mapColumns <<4 ) -8   <<8  )
		{
		    actors[activeIndex].x =(mapColumns <<4 ) -8   <<8 ;
		}
	    if(actors[activeIndex].y <8 <<8 )
	    {
	    actors[activeIndex].y =8 <<8;
	    }
	    if(actors[activeIndex].x <8 <<8 )
	    {
		actors[activeIndex].x =8 <<8;
	    }

	    if(actors[activeIndex^1 ].y <8 <<8 )
	    {
	    actors[activeIndex^1 ].y =8 <<8;
	    }
	    if(actors[activeIndex^1 ].x <8 <<8 )
	    {
		actors[activeIndex^1].x =8 <<8;
	    }
		    if(actors[activeIndex^1].y >(mapRows <<4 ) -8   <<8  )
		    {
			actors[activeIndex^1].y =(mapRows <<4 ) -8   <<8 ;
		    }
		    if(actors[activeIndex^1].x >(mapColumns <<4 ) -8   <<8  )
		    {
			actors[activeIndex^1].x =(mapColumns <<4 ) -8   <<8 ;
		    }

		  boolean nearMount=false;
		  // Only character 0 can mount. nearMount means it stands within 12 pixels of an active
		  // enemy; otherwise it is dismounted below.
		  for(int i=0 ; i<NUM_GUNS; i++)
		    {
			if( guns[i].active !=0 )
			{
				if(activeIndex==0)
				{
				    inZone = isInRect(actors[activeIndex] .x >>8,
					actors[activeIndex] .y >>8,
					(guns[i].x>>8)-12 ,
					(guns[i].y>>8)-12,(guns[i].x >>8)+12,
					(guns[i].y >>8)+12 );
				   if(inZone==1)
				   {
					  // Mounting needs the gun to be free (state 0) and item 4 selected; the
					  // character then snaps to the gun.
					  if(guns[i].state==0  )
					  {
						  if(actors[activeIndex].selectedItem==4)
						  {
						  actors[activeIndex].x=guns[i].x;
						  actors[activeIndex].y=guns[i].y;

						  guns[i].state=1;
						  actors[activeIndex].state=2;
						   actors[activeIndex].gunIndex= i;
						     guns[i].tick=guns[i].maxTicks;
						  }

					  }
					  nearMount=true;
					  if(guns[i].state==1 && actors[activeIndex].state==1)
					  {
					      // On foot, stepping into an occupied mount reverts to the previous
					      // position.
					      actors[activeIndex].x=actors[activeIndex].prevX;
					      actors[activeIndex].y=actors[activeIndex].prevY;
					  }

					  // Switching away from item 4 while mounted dismounts the character and frees
					  // the gun.
					  if(guns[i].state==1 && actors[activeIndex].state==2 && actors[activeIndex].selectedItem!=4)
					  {
					      guns[i].state=0;
					      actors[activeIndex].state=1;

					  }

					  actors[activeIndex].flags[4]=1;
				   }
				}
			}
		      }

		     if(nearMount==false)
		     {
			    actors[activeIndex].gunIndex=-1;
			    actors[activeIndex].flags[4]=0;
			    actors[activeIndex].state=1;

		     }
		     else
		     {
			 actors[activeIndex].state=2;
			  actors[activeIndex].flags[4]=1;
		      }

		    if(actors[activeIndex].following ==1 )
		    {
			    // The partner's destination is reset to the leader every frame.
			    setSpriteTarget(activeIndex^1, actors[activeIndex].x, actors[activeIndex].y, (byte) 1);
		    }

		  for(int i=0; i<2 ; i++)
		  {

			  if(actors[i].state>0 && actors[i].autoMove ==1)
			  {

			  // Paths are planned once per destination while farther than distanceSquared 400,
			  // until pathReady is cleared.
			  if(distanceSquared(actors[i].x,actors[i].y,actors[i].goalX,actors[i].goalY) >400)
			  {
			      if(actors[i].pathReady ==0 )
			      {
				  findPath(actors[i]);
				  actors[i].pathIndex=0;
			      }
			      followPath(GameScreen.cameraX,GameScreen.cameraY,actors[i]);
			  }
			  }
			  if(actors[i].state>0)
			  {
			    if(actors[i].health <=0)
				    actors[i].state=0;
			     // Collisions are resolved only for characters inside the screen rectangle.
			     if(isInRect( (actors[i].x >>8) -GameScreen.cameraX,
			      (actors[i].y >>8)-GameScreen.cameraY,0,0, GameScreen.screenWidth
			     ,GameScreen.screenHeight )==1)
			    {
				separateSprites(i) ;
			    }
			  }
		   }

		    // In these modes no target is picked while platform 0 is moving or while item 4 is
		    // selected.
		    if(mode==4 || mode==6||mode==2|| mode==0)
		    {
			if(platforms[0].active!=1 && actors[activeIndex].selectedItem!=4 )
			    selectNearestTarget();
		    }
		    else
		    {
			selectNearestTarget();
		    }
		}

    // Key 13 swaps characters, but not during a dialog or while platform 0 is moving.
    if(twoCharacters==1 && GameScreen.pressEdge[13]!=0 && dialogTimer==0  && platforms[0].active==0    )
	{

			// After the swap, the now-idle character falls back to item 0, else 5, else 7.
			activeIndex^=1;
		if( actors[activeIndex^1].flags[0]==1)
		{
		    actors[activeIndex^1].selectedItem=0;
		}
		else if(actors[activeIndex^1].flags[5]==1)
		{
		    actors[activeIndex^1].selectedItem=5;
		}
		else
		{
		    actors[activeIndex^1].selectedItem=7;
		}
	}


	if(mode !=0)
	{
	    if( platforms[0].active==0)
	    {
		// The partner fights back by itself. It turns toward any walking enemy it sees and
		// sometimes shoots when within 96 px.
		for(int i=2; i < actorCount; i++)
		{

		  if(isInSight(actors[i].x,actors[i].y, actors[activeIndex^1])==1)
		  {
		      if(actors[i].state==1)
		      {
			  actors[activeIndex^1].alerted=1;
			  actors[activeIndex^1].direction=directionToward(actors[i],actors[activeIndex^1]);

			  // nextRandom() & 25 == 1 needs bit 0 set and bits 3 and 4 clear, 1 in 8 for uniform
			  // bits.
			  if(distanceSquared(actors[activeIndex^1].x,actors[activeIndex^1].y,actors[i].x,actors[i].y)<96*96 && (nextRandom()&25)==1 )
			  {
			      actors[activeIndex^1].targetIndex=i;
				  fireBullet(actors[activeIndex^1],(activeIndex^1));
			  }
		      }
		  }
	      }
	      }
	    }
	    // In mode 2, after missionFlags[0], the partner sometimes fires at the boss; targetIndex
	    // -10 aims at platforms[1].
	    if(mode==2 && missionFlags[0]==1 && dialogTimer==0)
	    {
		if( (nextRandom()&25)==1 )
		{
		    actors[activeIndex^1].targetIndex=-10;
		    actors[activeIndex^1].direction=directionToward(platforms[1].x,platforms[1].y,actors[activeIndex^1]);

	 fireBullet(actors[activeIndex^1],(activeIndex^1));
		}
	    }

	}


			/**
			 * Picks up the items the active player stands on.
			 */
	private static final void checkTargets()
	{
	  for (int i =0; i <7; i++)
	    {
		if(itemTable[i][5]!=0)
		{
		    // Rows with [6] at 0 are shown but cannot be collected.
		    if(itemTable[i][6]==1)
		    {
			// dx and dy are in whole pixels, so 1024 is a 32 pixel radius and 28 is about 5
			// pixels.
			int dx= (actors[activeIndex].x-itemTable[i][0])>>8;
					int dy= (actors[activeIndex].y-itemTable[i][1])>>8;

					if((dx*dx)+(dy*dy)<1024    )
					{
					    // Type-9 items are revealed when the player comes within 32 px.
					    if(itemTable[i][4]==9)
					    {
						itemTable[i][5]=1;
					    }
					}

			if((dx*dx)+(dy*dy)<28  )
			{
			    // In mode 3, a type-16 row sends the lift platform instead of giving an item.
			    if(mode==3)
			    {
					if(itemTable[i][4]==16)
					{
					    itemTable[i][5]=1;
					    itemTable[i][6]=0;

					    // The platform enters from x = -16 pixels, or from 192 when the item lies
					    // right of 96 pixels (24 * 1024 = 96 << 8). It moves along a path that
					    // goes 48 pixels up from the item.
					    platformEntryX =-16<<8;

					    if(itemTable[i][0]>24*1024)
						platformEntryX =192<<8;

					    platforms[1].x = platformEntryX;
					    platforms[1].y = (itemTable[i][1]+12*1024);
					    platforms[1].waypointX[0]= itemTable[i][0];
					    platforms[1].waypointX[1]= platformEntryX;

					    platforms[1].waypointY[0]= itemTable[i][1];
					    platforms[1].waypointY[1]= itemTable[i][1]-12*1024;

					    platforms[1].active=1;
					    platforms[1].preparedStep=0;
					    platforms[1].timer=0;

					}
			    }
			    else
				{

				   // The item type indexes flags directly. Type 8 is owned but never
				   // auto-selected.
				   actors[activeIndex].flags[itemTable[i][4]]=1;

				   if( itemTable[i][4]!=8)
						actors[activeIndex].selectedItem=(byte)itemTable[i][4];

						// The row disappears once collected.
						itemTable[i][5]=0;
				}


				    // In mode 1 every pickup raises missionFlags[0] and message 1.
				    if(mode==1)
				    {
					missionFlags[0]=1;
					messageIndex=1;
					dialogTimer=1;
				    }
			}

		    }
		}
	    }

    }


    private static final void updateBullets() {
        // Sixteen slots are walked, so bullets and cooldowns must both have at least 16 rows.
        for (int i = 0; i < NUM_BULLETS; i++) {
            if (sparks[i][2] != 0) sparks[i][2]--;
            if (bullets[i][5] != 0) {
                bullets[i][5]--;
                if (bullets[i][4] == 4) {
                    bullets[i][7]++;
                    // A kind-4 shot lives at most 11 ticks, counted in [7], and fizzles with a
                    // small spark.
                    if (bullets[i][7] > 10) { bullets[i][5] = 0; bullets[i][7] = 0; spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0); }
                }
                // In mode 6, an enemy-side kind-2 shot past this point becomes a kind-1 blast. It
                // explodes immediately below with the smaller 16-pixel radius.
                if (bullets[i][4] == 2 && mode == 6 && missionFlags[1] == 1 && bullets[i][12] > 1
                    && (bullets[i][0] >> 8) > (actors[activeIndex].y >> 8) - 16
                    && actors[activeIndex].y > platforms[1].x + platforms[1].h + 12288) {
                    bullets[i][5] = 0; bullets[i][4] = 1; blastRadiusSq = 256;
                }
                // A kind-1 shot explodes when its timer runs out. Every live actor inside the
                // blast radius is killed, whatever its team.
                if (bullets[i][5] == 0 && bullets[i][4] == 1) {
                    spawnSpark(((bullets[i][0] + bullets[i][10]) >> 8), ((bullets[i][1] + bullets[i][11]) >> 8), 1);
                    for (int j = 0; j < actorCount; j++) {
                        if (actors[j].state > 0) {
                            int dx = (actors[j].x - bullets[i][0]) >> 8;
                            int dy = (actors[j].y - bullets[i][1]) >> 8;
                            if ((dx * dx) + (dy * dy) < blastRadiusSq) { actors[j].health = 0; }
                        }
                    }
                    // Only in mode 0 does the timed blast also clear blocks 11 to 28. These blocks
                    // are not reached by the per-shot block loop further down.
                    if (mode == 0) {
                        for (int j = 11; j < 29; j++) {
                            if (actorData[j][5] != 0 || actorData[j][4] != 1) {
                                int dx = ((actorData[j][0] + (actorData[j][2] >> 1)) - bullets[i][0]) >> 8;
                                int dy = ((actorData[j][1] + (actorData[j][3] >> 1)) - bullets[i][1]) >> 8;
                                if ((dx * dx) + (dy * dy) < blastRadiusSq) { actorData[j][5] = 0; actorData[j][4] = 0; actorData[j][6] = 1; }
                            }
                        }
                    }
                }
                // Kind 2 leaves a small trail spark on every tick.
                if (bullets[i][4] == 2) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 2);
                // A lofted shot's arc is read from sinTable at its remaining ticks, after the
                // decrement above. Its starting [5] must therefore be at most 16. At the peak,
                // 32767 * 3 >> 15 raises its height level by 2.
                if (bullets[i][4] == 1) bullets[i][9] = sinTable[bullets[i][5]] * 3;
                bullets[i][0] += bullets[i][10];
                bullets[i][1] += bullets[i][11];
                int mapHeight = mapRows << 4;
                int mapWidth = mapColumns << 4;
                // Shots must stay at least their half-size ([2], [3]) inside the map, which is
                // mapColumns by mapRows tiles of 16 pixels. Leaving it ends the shot.
                if ((bullets[i][1] >> 8) < mapHeight - bullets[i][3]) {
                    if ((bullets[i][0] >> 8) < mapWidth - bullets[i][2]) {
                        if ((bullets[i][1] >> 8) >= bullets[i][3]) {
                            if ((bullets[i][0] >> 8) >= bullets[i][2]) {
                                // The height passed is the base level [8] plus the arc's
                                // contribution. A result of 1 ends the shot.
                                if (isBoxBlocked((bullets[i][0] >> 8), (bullets[i][1] >> 8), bullets[i][2], bullets[i][3], (bullets[i][8] + (bullets[i][9] >> 15))) == 1) {
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        // The arc height in pixels lifts the spark for kinds other
                                        // than 0 and 4. At the peak it is 98301 / 3 >> 11 = 15.
                                        int arcLift = (bullets[i][9] / 3) >> 11;
                                        // Freeing spark slot 0 first means the explosion spark
                                        // always finds a slot.
                                        sparks[0][2] = 0;
                                        spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - arcLift), 1);
                                        for (int j = 0; j < actorCount; j++) {
                                            if (actors[j].state > 0) {
                                                int dx = (actors[j].x - bullets[i][0]) >> 8;
                                                int dy = (actors[j].y - bullets[i][1]) >> 8;
                                                if ((dx * dx) + (dy * dy) < 1024) {
                                                    // In mode 0 the blast does not change actor health. It
                                                    // ends the run through messageIndex and dialogTimer
                                                    // instead.
                                                    if (mode != 0) { actors[j].health = 0; }
                                                    else { messageIndex = 6; dialogTimer = 5; actors[activeIndex].selectedItem = 0; }
                                                }
                                            }
                                        }
                                    } else {
                                        spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                }
                                // Only a wall with hit points left stops shots.
                                if (bounds[4] > 0) {
                                    // The wall rectangle is compared against unshifted bullet
                                    // coordinates, so it is in 8.8 units. x runs from 28672 to
                                    // 41472, that is 112 to 162 pixels.
                                    if (isInRect(bullets[i][0], bullets[i][1], bounds[0], bounds[1], (bounds[0] + bounds[2]), (bounds[1] + bounds[3])) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int arcLift = (bullets[i][9] / 3) >> 11;
                                            spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - arcLift), 1);
                                        } else {
                                            spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                        }
                                        bullets[i][5] = 0;
                                        // With 15 hit points, the wall takes three lofted shots or
                                        // fifteen plain ones.
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) { bounds[4] -= 5; }
                                        else { bounds[4]--; }
                                    }
                                }
                                for (int j = 0; j < actorCount; j++) {
                                    // Only shots at height level 1 or lower can touch actors.
                                    // Lofted shots pass over while high in their arc.
                                    if ((actors[j].state > 0) && (bullets[i][8] + (bullets[i][9] >> 15) <= 1) && isNear(bullets[i][0], bullets[i][1], actors[j].x, actors[j].y) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int arcLift = (bullets[i][9] / 3) >> 11;
                                            // As above, slot 0 is freed so this spark always has
                                            // room.
                                            sparks[0][2] = 0;
                                            spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - arcLift), 1);
                                        } else {
                                            if (j < 2 && bullets[i][12] > 1) { spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0); }
                                            if (j > 1 && bullets[i][12] < 2) { spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0); }
                                            // A plain shot touching its own side ends the whole update
                                            if ((j < 2 && bullets[i][12] < 2) || (j > 1 && bullets[i][12] > 1)) return;
                                        }
                                        bullets[i][5] = 0;
                                        if (!(bullets[i][4] != 0 && bullets[i][4] != 4)) {
                                            // Plain shots (kinds 0 and 4) only hurt the other
                                            // side. Sprites 0 and 1 are the player's side, and
                                            // team values below 2 belong to it.
                                            if (j < 2 && bullets[i][12] > 1) { actors[j].health--; }
                                            if (j > 1 && bullets[i][12] < 2) { actors[j].health--; }
                                        } else {
                                            if (bullets[i][4] == 20) {
                                                if (mode != 0) { actors[j].health = 0; }
                                                else { messageIndex = 6; dialogTimer = 5; actors[activeIndex].selectedItem = 0; }
                                            } else {
                                                // Other lofted kinds kill any actor they touch,
                                                // whatever their team. In mode 6 a player-side hit is
                                                // taken by platforms[0] while it is active.
                                                if (mode != 6 && j < 2) { actors[j].health = 0; }
                                                if (mode == 6) {
                                                    if (j < 2) {
                                                        if (platforms[0].active == 1) { platforms[0].state = 5; bullets[i][5] = 0; }
                                                        else { actors[j].health = 0; }
                                                    } else { actors[j].health = 0; }
                                                } else {
                                                    if (j >= 2) { actors[j].health = 0; }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (mode == 0) {
                                    for (int j = 0; j < enemyCount; j++) {
                                        // Blocks 5 to 28 are skipped here. Blocks 29 to 38 are
                                        // only reached when enemyCount is above 29.
                                        if ((j < 5 || j > 28) && actorData[j][4] != 0 && actorData[j][5] != 0 && actorData[j][5] != 20 && (bullets[i][8] + (bullets[i][9] >> 15)) <= 1) {
                                            if (isInRect(bullets[i][0], bullets[i][1], actorData[j][0], actorData[j][1], (actorData[j][0] + actorData[j][2]), (actorData[j][1] + actorData[j][3])) == 1) {
                                                if (bullets[i][4] == 0 && j >= 0 && j <= 4) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                                if (bullets[i][4] == 4 && (j == 7 || j == 8 || j == 9)) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                                if (bullets[i][4] == 0 && j >= 0 && j <= 4) { actorData[j][5] = 0; actorData[j][6] = 1; bullets[i][5] = 0; }
                                                if (bullets[i][4] == 4 && j >= 29 && j <= 38) { actorData[j][5] = 0; actorData[j][6] = 1; bullets[i][5] = 0; }
                                            }
                                        }
                                    }
                                }
                                // Boss damage counts only once the boss fight has started with
                                // missionFlags[0].
                                if (mode == 2 || mode == 6) {
                                    if (missionFlags[0] == 1) {
                                        for (int j = 1; j < 3; j++) {
                                            if (platforms[j].state > 0 && isInRect(bullets[i][0], bullets[i][1], (platforms[j].x - (platforms[j].w >> 1)), (platforms[j].y - (platforms[j].h >> 1)), (platforms[j].x + (platforms[j].w >> 1)), (platforms[j].y + (platforms[j].h >> 1))) == 1) {
                                                // Damage counts only while the platform's bottom
                                                // edge is on screen and its y is below 102396.
                                                if (platforms[j].y < 102396 && isInRect(((platforms[j].x >> 8) - GameScreen.cameraX), (((platforms[j].y + (platforms[j].h >> 1)) >> 8) - GameScreen.cameraY), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight) == 1) {
                                                    if (bullets[i][4] < 3) {
                                                        if (j < 2) {
                                                            // The loop covers only j = 1 and 2, so boss1Health
                                                            // tracks platform 1 and boss2Health tracks platform 2.
                                                            // Kinds 1 and 2 take 5 points, kind 0 takes 1, and
                                                            // kinds 3 and up take none.
                                                            if (bullets[i][4] > 0) boss1Health -= 5;
                                                            else boss1Health--;
                                                        } else {
                                                            if (bullets[i][4] > 0) boss2Health -= 5;
                                                            else boss2Health--;
                                                        }
                                                    }
                                                    if (bullets[i][4] == 1 || bullets[i][4] == 2) {
                                                        spawnSpark((platforms[j].x >> 8), (platforms[j].y >> 8), 1);
                                                    } else {
                                                        // For a plain shot, the large spark appears only
                                                        // when the counter lands on a multiple of 5.
                                                        if ((boss1Health % 5 == 0 && j == 1) || (boss2Health % 5 == 0 && j == 2)) {
                                                            spawnSpark((platforms[j].x >> 8), (platforms[j].y >> 8), 1);
                                                        } else {
                                                            spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                                        }
                                                    }
                                                    bullets[i][5] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                bullets[i][5] = 0;
                            }
                        } else {
                            bullets[i][5] = 0;
                        }
                    } else {
                        bullets[i][5] = 0;
                    }
                } else {
                    bullets[i][5] = 0;
                }
            }
        }
    }

    //================================================================
    //  Per-tick update of the non-player actors: spawning per level
    //  type, then movement, sighting, shooting and path following.
    //================================================================
    private static final void updateEntities() {
        int dist = 0;

        // While the ride lasts, one off-screen enemy below platform 0 moves to the next checkpoint
        // per tick.
        if (mode == 4 || mode == 6) {
            enemiesLeft = 0;
            for (int i = 2; i < actorCount; i++) {
                if (missionFlags[1] == 1) {
                    if (actors[i].state > 0 && (actors[i].y >> 8) < 288) enemiesLeft++;
                    // Once the ride is over, live enemies below 288 px are removed.
                    if (actors[i].state > 0 && (actors[i].y >> 8) > 288) { actors[i].state = 0; actors[i].health = 0; }
                }
                if (isInRect((actors[i].x >> 8) - GameScreen.cameraX, (actors[i].y >> 8) - GameScreen.cameraY, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight) == 0
                    && actors[i].y > platforms[0].y && platforms[0].active == 1 && checkpointIndex < checkpointsLength) {
                    for (int j = 1; j < NUM_PLATFORMS; j++) {
                        if (platforms[j].actorIndex == i && platforms[j].state != 0) {
                            // The platform that carried this actor stops.
                            platforms[j].state = 0;
                            platforms[j].active = 0;
                        }
                    }
                    actors[i].state = 1;
                    // checkpointIndex is always even here, so this triggers from the 14th spawn on (index
                    // 26). Those actors wait in state 4 until the player comes within squared
                    // distance 10000.
                    if (mode == 4 && checkpointIndex >= 25) actors[i].state = 4;
                    // Checkpoints are flat x,y pairs, so checkpointIndex advances by two per spawn.
                    // checkpointsLength counts values, not points.
                    actors[i].spawnX = actors[i].x = checkpoints[checkpointIndex++];
                    actors[i].spawnY = actors[i].y = checkpoints[checkpointIndex++];
                    actors[i].health = 1;
                    actors[i].selectedItem = 0;
                    // Ending the loop allows at most one respawn per tick.
                    i = actorCount;
                }
            }
            if (mode == 6) {
                // Revival happens only while either damage counter is positive and fewer than two
                // live actors are above 288 pixels.
                if (mode == 6 && missionFlags[1] == 1 && (boss1Health > 0 || boss2Health > 0) && enemiesLeft < 2) {
                    for (int j = 2; j < actorCount; j++) {
                        if (actors[j].state == -6) {
                            actors[j].state = 1;
                            actors[j].spawnX = actors[j].x = 38912;
                            // New actors alternate between x 6144 and 38912 (24 and 152 pixels) by
                            // frame parity. All appear at y 64 pixels.
                            if (screenTicks % 2 == 0) actors[j].spawnX = actors[j].x = 6144;
                            actors[j].spawnY = actors[j].y = 16384;
                            actors[j].health = 1;
                            actors[j].selectedItem = 0;
                            j = actorCount;
                        }
                    }
                }
                // Sprite 2 is cleared every tick in mode 6. It is re-placed only while
                // platforms[0].phase is 3, for at most four ticks (animTimer 0 to 3).
                actors[2].state = 0;
                if (platforms[0].phase == 3 && animTimer <= 3) {
                    actors[2].state = 1;
                    actors[2].direction = 1;
                    actors[2].x = 0;
                    actors[2].y = 139264;
                    actors[2].flags[2] = 1;
                    actors[2].selectedItem = 2;
                    fireBullet(actors[2], 2);
                    animTimer++;
                }
                // Any actor inside platform 1's or 2's box is pushed back to its position from
                // before its last move.
                for (int j = 0; j < actorCount; j++) {
                    if (isInRect((actors[j].x >> 8), (actors[j].y >> 8), ((platforms[1].x >> 8) - ((platforms[1].w >> 8) >> 1)), ((platforms[1].y >> 8) - ((platforms[1].h >> 8) >> 1)), (((platforms[1].x >> 8) + ((platforms[1].w >> 8) >> 1))), (((platforms[1].y >> 8) + ((platforms[1].h >> 8) >> 1)))) == 1) {
                        actors[j].x = actors[j].prevX;
                        actors[j].y = actors[j].prevY;
                        actors[j].walkFrame = 0;
                    } else {
                        if (isInRect((actors[j].x >> 8), (actors[j].y >> 8), ((platforms[2].x >> 8) - ((platforms[2].w >> 8) >> 1)), ((platforms[2].y >> 8) - ((platforms[2].h >> 8) >> 1)), (((platforms[2].x >> 8) + ((platforms[2].w >> 8) >> 1))), (((platforms[2].y >> 8) + ((platforms[2].h >> 8) >> 1)))) == 1) {
                            actors[j].x = actors[j].prevX;
                            actors[j].y = actors[j].prevY;
                            actors[j].walkFrame = 0;
                        }
                    }
                }
            } else {
                // The checks on dialogTimer make this ending fire once, on the first tick the
                // player's flag 9 is set.
                if (actors[activeIndex].flags[9] == 1 && dialogTimer == 0) {
                    messageIndex = 3;
                    dialogTimer = 1;
                    missionFlags[1] = 1;
                    missionFlags[2] = 1;
                    textDone = 0;
                }
            }
        } else if (mode == 2) {
            // Mode 2 reuses slots that have reached state -6 for the next checkpoint, until
            // endIndex.
            for (int i = 2; i < actorCount; i++) {
                if (actors[i].state == -6 && checkpointIndex < endIndex) {
                    actors[i].state = 1;
                    actors[i].spawnX = actors[i].x = checkpoints[checkpointIndex++];
                    actors[i].spawnY = actors[i].y = checkpoints[checkpointIndex++];
                    actors[i].health = 2;
                    actors[i].selectedItem = 0;
                    i = actorCount;
                }
            }
            for (int i = 2; i < actorCount; i++) {
                // The period 10 + i differs per actor, which spreads re-targeting across frames.
                if (actors[i].state > 0 && screenTicks % (10 + i) == 0) {
                    // Targets are stored five per level at (i - 2) + patrolGroup * 5. Each table must
                    // reach index actorCount - 3 + patrolGroup * 5.
                    if (actors[i].alerted == 0 && distanceSquared(actors[i].x, actors[i].y, ghostTargetsX[(i - 2) + (patrolGroup * 5)], ghostTargetsY[(i - 2) + (patrolGroup * 5)]) > 400) {
                        setSpriteTarget(i, ghostTargetsX[(i - 2) + (patrolGroup * 5)], ghostTargetsY[(i - 2) + (patrolGroup * 5)], (byte)(-1));
                    } else {
                        actors[i].autoMove = 0;
                    }
                }
            }
            for (int i = 2; i < actorCount; i++) {
                // The offsets cancel, so this is world pixels x 0 to 176, y 400 to 448. An actor
                // inside is stepped once in the opposite direction (direction + 4, wrapped to
                // 0-7).
                if (isInRect(((actors[i].x >> 8) - GameScreen.cameraX), ((actors[i].y >> 8) - GameScreen.cameraY), 0, (400 - GameScreen.cameraY), (176 - GameScreen.cameraX), (448 - GameScreen.cameraY)) == 1 && actors[i].state > 0) {
                    actors[i].walkFrame++;
                    int savedDirection = actors[i].direction;
                    actors[i].direction += 4;
                    if (actors[i].direction > 7) actors[i].direction -= 8;
                    actors[i].x += velocityTable[(actors[i].direction << 1) + 0];
                    actors[i].y += velocityTable[(actors[i].direction << 1) + 1];
                    actors[i].direction = savedDirection;
                }
                int inPlatformBox = isInRect((actors[i].x >> 8), (actors[i].y >> 8), ((platforms[1].x >> 8) - ((platforms[1].w >> 8) >> 1)), ((platforms[1].y >> 8) - ((platforms[1].h >> 8) >> 1)), (((platforms[1].x >> 8) + ((platforms[1].w >> 8) >> 1))), (((platforms[1].y >> 8) + ((platforms[1].h >> 8) >> 1))));
                // Enemies under the active boss platform die.
                if (platforms[1].active == 1 && inPlatformBox == 1) {
                    actors[i].health = 0;
                }
            }
        } else if (mode == 3) {
            for (int i = 2; i < actorCount; i++) {
                // Any empty or dying slot (state 0 or below) is refilled, one per tick.
                if (actors[i].state <= 0 && checkpointIndex < checkpointsLength) {
                    actors[i].state = 1;
                    actors[i].spawnX = actors[i].x = checkpoints[checkpointIndex++];
                    actors[i].spawnY = actors[i].y = checkpoints[checkpointIndex++];
                    actors[i].health = 2;
                    actors[i].selectedItem = 0;
                    i = actorCount;
                }
            }
        } else if (mode == 5) {
            // Sprites 2 and 3 wander until either is alerted or triggered. That sets bossPhase,
            // which places tiles 4 to 7 once and then stays at -1.
            if (missionFlags[1] == 0 && dialogTimer == 0 && bossPhase == 0) {
                for (int j = 2; j < 4; j++) {
                    if (actors[j].state > 0) {
                        if (actors[j].alerted != 0 || actors[j].triggered != 0) {
                            actors[j].triggered = 1;
                            bossPhase = 1;
                        } else {
                            moveGhost(j);
                        }
                    }
                }
            }
            if (missionFlags[1] == 0 && dialogTimer == 0) {
                for (int j = 0; j < actorCount; j++) {
                    if (isInRect(((actors[j].x >> 8) - GameScreen.cameraX), ((actors[j].y >> 8) - GameScreen.cameraY), 0, ((112 - GameScreen.cameraY) + 8), (176 - GameScreen.cameraX), (448 - GameScreen.cameraY)) == 0 && actors[j].state > 0) {
                        // y is clamped to 30720 to 114688 (120 to 448 pixels).
                        if (actors[j].y < 30720) {
                            actors[j].y = 30720;
                        } else {
                            if (actors[j].y > 114688) {
                                actors[j].y = 114688;
                            }
                        }
                    }
                }
            }
            // Places four more enemies once, near the corners at (8, 144), (168, 144), (8, 400)
            // and (168, 400) px; bossPhase then stays -1.
            if (bossPhase == 1) {
                setupActor(4, 2048, 36864, 1, 0, 0, 2);
                setupActor(5, 43008, 36864, 1, 4, 0, 2);
                setupActor(6, 2048, 102400, 1, 7, 0, 2);
                setupActor(7, 43008, 102400, 1, 5, 0, 2);
                bossPhase = -1;
            }
        }

        // Sprite AI: movement, shooting and target selection
        for (int i = 2; i < actorCount; i++) {
            // Death countdown: states -1 to -5 step down once per tick until -6. Modes 2 and 6 reuse
            // a slot only at -6, so a slot can be reused 5 ticks after it dies.
            if (actors[i].state > -6 && actors[i].state < 0) actors[i].state--;
            // Only actors on screen are updated at all. Actors off screen keep their health and
            // state until they are seen.
            if (actors[i].state > 0 && isInRect((actors[i].x >> 8) - GameScreen.cameraX, (actors[i].y >> 8) - GameScreen.cameraY, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight) != 0) {
                if (actors[i].health <= 0) {
                    // A dying turret (state 2) releases its Enemy entry before the countdown
                    // starts.
                    if (actors[i].state == 2) guns[actors[i].gunIndex].active = 0;
                    if (actors[i].state > 0) actors[i].state = -1;
                }
                if (actors[i].autoMove == 0) {
                    if (isInSight(actors[activeIndex].x, actors[activeIndex].y, actors[i]) == 1) {
                        if (actors[i].state == 1) {
                            actors[i].alerted = 1;
                            actors[i].direction = directionToward(actors[activeIndex], actors[i]);
                            actors[i].distanceSq = dist = distanceSquared(actors[activeIndex].x, actors[activeIndex].y, actors[i].x, actors[i].y);
                            // 9216 is 96 px squared.
                            if (dist < 9216) {
                                // This gives a 1-in-16 chance to shoot. Only 1 in 16 of those
                                // shots is aimed at the player, so about 1 in 256 ticks; the rest
                                // are sent with no target.
                                if ((nextRandom() & 0x000F) == 1) {
                                    if ((nextRandom() & 0x000F) == 1) actors[i].targetIndex = activeIndex;
                                    else actors[i].targetIndex = -1;
                                    fireBullet(actors[i], i);
                                }
                                // (r & 5) == 1 needs bit 0 set and bit 2 clear. With even bits
                                // this fires about one tick in four, once the mode-5 tiles have been
                                // placed.
                                if (bossPhase == -1 && (nextRandom() & 0x0005) == 1) {
                                    actors[i].targetIndex = activeIndex;
                                    fireBullet(actors[i], i);
                                }
                            }
                        } else if (actors[i].state == 2) {
                            actors[i].alerted = 1;
                            // The eight directions map onto steps 0 to 31 of a turn, as
                            // compareRotation expects.
                            byte[] turnSteps = {0, 4, 9, 13, 18, 22, 27, 31};
                            // Direction d maps to about d * 4.5 steps of a 36-step turn;
                            // fireBullet maps back with step * 8 / 36.
                            byte targetStep = turnSteps[directionToward(actors[activeIndex], actors[i])];
                            byte currentStep = turnSteps[actors[i].direction];
                            // A result of 1 turns clockwise, 0 turns counter-clockwise, and any
                            // other value holds the current facing.
                            if (compareRotation(currentStep, targetStep, guns[actors[i].gunIndex].minFrame, guns[actors[i].gunIndex].maxFrame, guns[actors[i].gunIndex].frame) == 1) {
                                actors[i].direction = guns[actors[i].gunIndex].stepDown();
                            } else if (compareRotation(currentStep, targetStep, guns[actors[i].gunIndex].minFrame, guns[actors[i].gunIndex].maxFrame, guns[actors[i].gunIndex].frame) == 0) {
                                actors[i].direction = guns[actors[i].gunIndex].stepUp();
                            }
                            actors[i].distanceSq = dist = distanceSquared(actors[activeIndex].x, actors[activeIndex].y, actors[i].x, actors[i].y);
                            if (dist < 9216 && (nextRandom() & 0x000F) == 1) guns[actors[i].gunIndex].reset();
                            if (guns[actors[i].gunIndex].advance() == 1) {
                                if ((nextRandom() & 0x0005) == 1) actors[i].targetIndex = activeIndex;
                                else actors[i].targetIndex = -1;
                                fireBullet(actors[i], i);
                            }
                        }
                        if (actors[i].state == 4) {
                            actors[i].distanceSq = dist = distanceSquared(actors[activeIndex].x, actors[activeIndex].y, actors[i].x, actors[i].y);
                            // 10000 is 100 px squared.
                            if (dist < 10000) {
                                actors[i].state = 1;
                            }
                        }
                        // A walking actor moves only while platforms[0] is inactive, and stops
                        // once within squared distance 1024 of the player.
                        if (actors[i].state == 1 && platforms[0].active == 0 && dist > 1024) {
                            actors[i].prevX = actors[i].x;
                            actors[i].prevY = actors[i].y;
                            // x and y are resolved separately, so an actor blocked on one axis can
                            // still slide along the other. A blocked y step resets the walk frame.
                            actors[i].x += velocityTable[(actors[i].direction << 1) + 0];
                            resolveMove(0, actors[i]);
                            actors[i].y += velocityTable[(actors[i].direction << 1) + 1];
                            int blocked = resolveMove(1, actors[i]);
                            actors[i].walkFrame++;
                            if (blocked == 1) actors[i].walkFrame = 0;
                        }
                    } else {
                        actors[i].alerted = 0;
                    }
                } else {
                    if (isInSight(actors[activeIndex].x, actors[activeIndex].y, actors[i]) == 1) {
                        actors[i].alerted = 1;
                        actors[i].direction = directionToward(actors[activeIndex], actors[i]);
                        actors[i].distanceSq = dist = distanceSquared(actors[activeIndex].x, actors[activeIndex].y, actors[i].x, actors[i].y);
                        if (dist < 9216 && (nextRandom() & 0x000F) == 1) fireBullet(actors[i], i);
                    }
                }
                if (actors[i].state > 0 && actors[i].autoMove == 1 && distanceSquared(actors[i].x, actors[i].y, actors[i].goalX, actors[i].goalY) > 400) {
                    // Only the focused actor may plan a path in a tick, so at most one findPath
                    // call runs per tick.
                    if (focusIndex == i && actors[i].pathReady == 0) {
                        findPath(actors[i]);
                        actors[i].pathIndex = 0;
                    }
                    if (actors[i].pathReady == 1) {
                        followPath(GameScreen.cameraX, GameScreen.cameraY, actors[i]);
                    }
                }
                int inCamera = isInRect((actors[i].x >> 8) - GameScreen.cameraX, (actors[i].y >> 8) - GameScreen.cameraY, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (inCamera == 1) {
                    separateSprites(i);
                }
                if (mode == 0 || mode == 1 || mode == 5 || mode == 4) {
                    for (int j = 0; j < enemyCount; j++) {
                        // Blocks of type 20 with [4] equal to 1 act as solid 16-pixel squares for
                        // actors.
                        if (actorData[j][5] == 20) {
                            if (isInRect((actors[i].x >> 8), (actors[i].y >> 8), (actorData[j][0] >> 8), (actorData[j][1] >> 8), ((actorData[j][0] >> 8) + 16), ((actorData[j][1] >> 8) + 16)) == 1 && actorData[j][4] == 1) {
                                actors[i].x = actors[i].prevX;
                                actors[i].y = actors[i].prevY;
                                actors[i].walkFrame = 0;
                            }
                        }
                    }
                }
            }
        }
    }


    // Runs the scripted events of the current stage mode
    private static final void updateState() {
        int rowFrom = 0;
        int rowTo = 0;
        // Mode 0 advances one step per call at most. Each step after the first also waits for
        // dialogTimer to reach 0.
        if (mode == 0) {
            if (missionFlags[0] == 0) {
                // A negative timeLeft passes this check and the next one regardless of actorData.
                if (actorData[0][5] == 0
                        && actorData[1][5] == 0
                        && actorData[2][5] == 0
                        && actorData[3][5] == 0
                        && actorData[4][5] == 0
                        || timeLeft < 0L) {
                    missionFlags[0] = 1;
                    messageIndex = 1;
                    dialogTimer = 5;
                    // With the targets done or the time up, rows 5 to 10 become armed type-20
                    // blocks.
                    for (int i = 5; i < 11; ++i) {
                        actorData[i][5] = 20;
                        actorData[i][4] = 1;
                    }
                }
            } else if (missionFlags[0] != 0 && missionFlags[1] == 0 && dialogTimer == 0) {
                if (actorData[5][4] == 0
                        && actorData[6][4] == 0
                        && actorData[7][4] == 0
                        && actorData[8][4] == 0
                        && actorData[9][4] == 0
                        && actorData[10][4] == 0
                        || timeLeft < 0L) {
                    // Holds timeLeft negative, so the checks above keep passing from now on.
                    timeLeft = -1L;
                    missionFlags[1] = 1;
                    messageIndex = 2;
                    dialogTimer = 5;
                }
            } else if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] == 0 && dialogTimer == 0) {
                // The third step ends when item 1 is selected with no uses left.
                if (actors[activeIndex].selectedItem == 1 && actors[activeIndex].itemCount[1] == 0) {
                    missionFlags[2] = 1;
                    messageIndex = 3;
                    dialogTimer = 20;
                }
            } else if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] != 0 && missionFlags[3] == 0 && dialogTimer == 0) {
                // The fourth step waits for platform 0 to stop above 32 px. It then parks the
                // platform off the top at (160, -16) px with character 0 on it.
                if (platforms[0].active == 0 && platforms[0].y < 8192) {
                    missionFlags[3] = 1;
                    messageIndex = 4;
                    dialogTimer = 1;
                    platforms[0].x = 40960;
                    platforms[0].y = -4096;
                    actors[0].y = platforms[0].y;
                }
            } else if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] != 0 && missionFlags[3] != 0 && missionFlags[4] == 0 && dialogTimer == 0
                    && platforms[0].active == 0 && platforms[0].y < 28672) {
                // The last step waits for platform 0 to stop above 112 px on its second route.
                missionFlags[4] = 1;
                messageIndex = 5;
                dialogTimer = 1;
                textDone = 0;
            }
            if (missionFlags[0] == 0) {
                int startRow = 0;
                int endRow = 5;
            } else if (missionFlags[2] == 1 && missionFlags[3] == 0) {
                int startRow = 29;
                int endRow = 34;
            } else if (missionFlags[3] == 1) {
                int startRow = 34;
                int endRow = 39;
            }
        } else if (mode == 2) {
            // When checkpointIndex is 30 or more, patrolGroup keeps whatever value it had.
            if (checkpointIndex < 10) {
                patrolGroup = 0;
            } else if (checkpointIndex < 20) {
                patrolGroup = 1;
            } else if (checkpointIndex < 30) {
                patrolGroup = 2;
            }
            // Mode 2's first phase ends once every checkpoint up to endIndex has been used and
            // actors 2 to 6 are dead.
            if (patrolGroup == 2
                    && checkpointIndex == endIndex
                    && actors[2].health <= 0
                    && actors[3].health <= 0
                    && actors[4].health <= 0
                    && actors[5].health <= 0
                    && actors[6].health <= 0
                    && missionFlags[0] == 0) {
                missionFlags[0] = 1;
                messageIndex = 2;
                dialogTimer = 5;
            }
            // The boss is beaten when its health is gone while it is still above 400 px.
            if (missionFlags[0] != 0 && missionFlags[1] == 0 && missionFlags[2] == 0 && boss1Health <= 0 && platforms[1].y < 102400) {
                // phase is set past the last waypoint and active is cleared, so the boss no longer
                // moves.
                platforms[1].phase = platforms[1].waypointCount;
                platforms[1].active = 0;
                actors[0].selectedItem = 0;
                actors[0].flags[4] = 0;
                actors[0].flags[5] = 0;
                missionFlags[1] = 1;
                missionFlags[2] = 1;
                messageIndex = 3;
                dialogTimer = 25;
                textDone = 0;
            }
            if (missionFlags[2] == 1) {
                // These cues fire only on the calls where dialogTimer equals 23, 21, 17, 14 or 10.
                // They place sparks at the centre and then 5 pixels out on each diagonal.
                if (dialogTimer == 23) {
                    spawnSpark(platforms[1].x >> 8, platforms[1].y >> 8, 1);
                }
                if (dialogTimer == 21) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) - 5, 1);
                }
                if (dialogTimer == 17) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (dialogTimer == 14) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (dialogTimer == 10) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) - 5, 1);
                }
            }
            // Reaching 404 px means the boss got through; message 5 then returns to the menu.
            if (dialogTimer == 0 && platforms[1].y >> 8 > 404 && platforms[1].active == 1) {
                platforms[1].active = 0;
                messageIndex = 5;
                dialogTimer = 5;
            }
        } else if (mode == 3) {
            // In mode 3, when the lift reaches its first point, the row at that spot disappears.
            if (platforms[1].active == 1 && platforms[1].phase == 1) {
                for (int i = 0; i < 7; ++i) {
                    if (platforms[1].waypointX[0] == itemTable[i][0] && platforms[1].waypointY[0] == itemTable[i][1] && itemTable[i][5] != 0) {
                        itemTable[i][5] = 0;
                    }
                }
            }
            // Only rows 0 to 5 are tested here.
            if (itemTable[0][6] == 0
                    && itemTable[1][6] == 0
                    && itemTable[2][6] == 0
                    && itemTable[3][6] == 0
                    && itemTable[4][6] == 0
                    && itemTable[5][6] == 0
                    && missionFlags[0] == 0) {
                missionFlags[0] = 1;
                messageIndex = 1;
                dialogTimer = 5;
            }
            // Both sprites must be inside the same pixel box, x 0x30..0x90 and y 0..0x40, after
            // the first flag is set.
            if (isInRect(actors[0].x >> 8, actors[0].y >> 8, 0x30, 0x0, 0x90, 0x40) == 1
                    && isInRect(actors[1].x >> 8, actors[1].y >> 8, 0x30, 0x0, 0x90, 0x40) == 1
                    && missionFlags[0] == 1 && missionFlags[1] == 0) {
                missionFlags[1] = 1;
                missionFlags[2] = 1;
                messageIndex = 3;
                dialogTimer = 5;
                textDone = 0;
            }
            // The position is converted to view-relative pixels, so these sparks appear only while
            // platform 2 is on screen.
            if (isInRect((platforms[2].x >> 8) - GameScreen.cameraX, (platforms[2].y >> 8) - GameScreen.cameraY, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight) == 1) {
                if (screenTicks % (2 + (nextRandom() & 5)) == 0) {
                    spawnSpark(platforms[2].x >> 8, (platforms[2].y >> 8) + (10 + (nextRandom() & 5)), 2);
                }
                spawnSpark((platforms[2].x >> 8) + (nextRandom() & 5), (platforms[2].y >> 8) + (2 + (nextRandom() & 5)), 2);
                spawnSpark((platforms[2].x >> 8) - (nextRandom() & 5), (platforms[2].y >> 8) - (2 + (nextRandom() & 5)), 2);
            }
        } else if (mode == 4) {
            // Destroying the wall before waypoint 19 reroutes platform 0's later points.
            if (platforms[0].phase < 19 && bounds[4] <= 0) {
                routeChanged = 1;
            }
            // Nothing here clears routeChanged, so points 19..24 are rewritten on every later
            // call. Each << 12 multiplies by 4096, for example 10 << 12 = 40960.
            if (routeChanged == 1) {
                // In pixels, x is 160 and y runs from 1120 down to 784.
                platforms[0].waypointX[19] = 10 << 12;
                platforms[0].waypointX[20] = 10 << 12;
                platforms[0].waypointX[21] = 10 << 12;
                platforms[0].waypointX[22] = 10 << 12;
                platforms[0].waypointX[23] = 10 << 12;
                platforms[0].waypointX[24] = 10 << 12;
                platforms[0].waypointY[19] = 70 << 12;
                platforms[0].waypointY[20] = 67 << 12;
                platforms[0].waypointY[21] = 63 << 12;
                platforms[0].waypointY[22] = 59 << 12;
                platforms[0].waypointY[23] = 54 << 12;
                platforms[0].waypointY[24] = 49 << 12;
            }
        } else if (mode == 5) {
            // Picking up item 6 with either character starts the mission and resets item 6 to
            // three uses.
            if (missionFlags[0] == 0 && (actors[0].flags[6] == 1 || actors[1].flags[6] == 1)) {
                missionFlags[0] = 1;
                messageIndex = 1;
                dialogTimer = 5;
                actors[0].itemCount[6] = 3;
            }
            if (missionFlags[0] == 1 && meetingReached == 0) {
                // activeIndex ^ 1 is the other sprite of the pair 0/1. The stage completes only when
                // both are within 32 pixels of the cursor point (51200 / 256 = 200, 65536 / 256 =
                // 256 by default).
                int activeDist = distanceSquared(actors[activeIndex].x, actors[activeIndex].y, markerX, markerY);
                int otherDist = distanceSquared(actors[activeIndex ^ 1].x, actors[activeIndex ^ 1].y, markerX, markerY);
                if (activeDist < 32 * 32 && otherDist < 32 * 32) {
                    meetingReached = 1;
                    messageIndex = 2;
                    dialogTimer = 1;
                }
            }
        } else if (mode == 6) {
            // The ride ends when platform 0 stops, and the boss fight then starts.
            if (missionFlags[0] == 0 && missionFlags[1] == 0 && platforms[0].active == 0) {
                missionFlags[0] = 1;
                missionFlags[1] = 1;
                messageIndex = 2;
                dialogTimer = 5;
                enemiesLeft = 1;
                guns[0].active = 0;
                appendFlag = 0;
            }
            if (missionFlags[0] != 0 && missionFlags[1] != 0 && missionFlags[2] == 0 && boss1Health <= 0 && boss2Health <= 0 && enemiesLeft == 0) {
                missionFlags[2] = 1;
                messageIndex = 3;
                dialogTimer = 5;
                textDone = 0;
            }
            // Counts boss1ExplodeTimer down once per call. Below 10 it marks platform 1 with status 5,
            // which the loop below turns into continuous sparks.
            if (boss1Health <= 0 && boss1ExplodeTimer > 0) {
                if (boss1ExplodeTimer == 23) {
                    spawnSpark(platforms[1].x >> 8, platforms[1].y >> 8, 1);
                }
                if (boss1ExplodeTimer == 21) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) - 5, 1);
                }
                if (boss1ExplodeTimer == 17) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (boss1ExplodeTimer == 14) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (boss1ExplodeTimer == 10) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) - 5, 1);
                }
                --boss1ExplodeTimer;
                if (boss1ExplodeTimer < 10) {
                    platforms[1].state = 5;
                }
            } else if (boss2Health <= 0 && boss2ExplodeTimer > 0) {
                if (boss2ExplodeTimer == 23) {
                    spawnSpark(platforms[2].x >> 8, platforms[2].y >> 8, 1);
                }
                if (boss2ExplodeTimer == 21) {
                    spawnSpark((platforms[2].x >> 8) - 5, (platforms[2].y >> 8) - 5, 1);
                }
                if (boss2ExplodeTimer == 17) {
                    spawnSpark((platforms[2].x >> 8) + 5, (platforms[2].y >> 8) + 5, 1);
                }
                if (boss2ExplodeTimer == 14) {
                    spawnSpark((platforms[2].x >> 8) - 5, (platforms[2].y >> 8) + 5, 1);
                }
                if (boss2ExplodeTimer == 10) {
                    spawnSpark((platforms[2].x >> 8) + 5, (platforms[2].y >> 8) - 5, 1);
                }
                --boss2ExplodeTimer;
                if (boss2ExplodeTimer < 10) {
                    platforms[2].state = 5;
                }
            }
            // Platforms in state 5 smoke; platform 0 gets a single trail below it instead.
            for (int i = 0; i < 3; ++i) {
                if (platforms[i].state == 5) {
                    if (screenTicks % (2 + (nextRandom() & 5)) == 0) {
                        if (i > 0) {
                            spawnSpark((platforms[i].x >> 8) + (nextRandom() & 5), (platforms[i].y >> 8) + (nextRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) - (nextRandom() & 5), (platforms[i].y >> 8) - (nextRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) + (nextRandom() & 5), (platforms[i].y >> 8) - (nextRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) - (nextRandom() & 5), (platforms[i].y >> 8) + (nextRandom() & 5), 2);
                        } else {
                            spawnSpark(platforms[i].x >> 8, (platforms[i].y >> 8) + (10 + (nextRandom() & 5)), 2);
                        }
                    }
                    if (dialogTimer > 1 && missionFlags[1] == 1) {
                        spawnSpark((platforms[i].x >> 8) + (nextRandom() & 5), (platforms[i].y >> 8) + (2 + (nextRandom() & 5)), 2);
                    }
                }
            }
            if (boss1Health > 0 && missionFlags[0] == 1 && missionFlags[1] == 1 && dialogTimer == 0) {
                for (int i = 0; i < NUM_BULLETS; ++i) {
                    // screenTicks++ after a spawn makes screenTicks % 75 nonzero for the rest of
                    // this loop, so at most one bullet spawns per call. A nonzero [5] marks a slot
                    // as taken.
                    if (screenTicks % 75 == 0 && bullets[i][5] == 0) {
                        bullets[i][12] = actorCount - 1;
                        bullets[i][6] = 2;
                        bullets[i][0] = platforms[1].x;
                        bullets[i][1] = platforms[1].y + platforms[1].h;
                        bullets[i][5] = 128;
                        // Direction pair 2 of velocityTable is (0, 768), scaled by 4 to (0, 3072).
                        bullets[i][10] = velocityTable[4] << 2;
                        bullets[i][11] = velocityTable[5] << 2;
                        bullets[i][8] = 1;
                        bullets[i][9] = 0;
                        bullets[i][2] = 4;
                        bullets[i][3] = 4;
                        bullets[i][4] = 2;
                        screenTicks++;
                    }
                }
            }
            if (boss2Health > 0 && missionFlags[0] == 1 && missionFlags[1] == 1 && dialogTimer == 0) {
                for (int i = 0; i < NUM_BULLETS; ++i) {
                    if (screenTicks % 100 == 0 && bullets[i][5] == 0) {
                        bullets[i][12] = actorCount - 1;
                        bullets[i][6] = 2;
                        bullets[i][0] = platforms[2].x;
                        bullets[i][1] = platforms[2].y + platforms[2].h;
                        bullets[i][5] = 128;
                        bullets[i][10] = velocityTable[4] << 2;
                        bullets[i][11] = velocityTable[5] << 2;
                        bullets[i][8] = 1;
                        bullets[i][9] = 0;
                        bullets[i][2] = 4;
                        bullets[i][3] = 4;
                        bullets[i][4] = 2;
                        screenTicks++;
                    }
                }
            }
        }
        // Requires at least six platforms. Proximity activation can only happen in modes 0 and 4,
        // for platforms other than 0 within 200 pixels of sprite 0.
        if (mode == 4 || mode == 6 || mode == 3 || mode == 2 || mode == 0) {
            for (int i = 0; i < NUM_PLATFORMS; ++i) {
                if (platforms[i].state != 0) {
                    if (i > 0 && mode != 2 && mode != 3 && mode != 5 && mode != 6 && distanceSquared(actors[0].x, actors[0].y, platforms[i].x, platforms[i].y) < 200 * 200) {
                        platforms[i].active = 1;
                    }
                    if (platforms[i].active == 1) {
                        // Moves platform i toward the path point at its current phase.
                        movePlatform(platforms[i].waypointX[platforms[i].phase], platforms[i].waypointY[platforms[i].phase], i);
                    }
                }
            }
        }
    }

    // Bitwise integer square root
    private static final int integerSqrt(int value) {
        // Returns the floor of the square root: 50 gives 7. A negative value returns 0.
        int remainder = value;
        int root = 0;

        int bit;
        // Starts from the largest power of four that is not above the value, 16 for 50.
        for (bit = 1 << 30; bit > remainder; bit >>= 2) {
            ;
        }

        while (bit != 0) {
            if (remainder >= root + bit) {
                remainder -= root + bit;
                root += bit << 1;
            }

            root >>= 1;
            bit >>= 2;
        }

        return root;
    }

    // Center of the overlap of two cells' bounds, in fixed point
    private static final int[] cellMidpoint(int cellIndex, int otherIndex) {
        int[] midpoint = new int[]{0, 0};
        int otherMin = cells[otherIndex].start;
        int otherMax = cells[otherIndex].end;
        // Example: otherMin 70 gives left 3 * 4096 = 12288 and top 1 * 4096 = 4096.
        int otherLeft = otherMin - (otherMin >> 5 << 5) >> 1 << 8 << 4;
        int otherTop = otherMin >> 6 << 8 << 4;
        int otherRight = (otherMax - (otherMax >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
        int otherBottom = (otherMax >> 6) + 1 << 8 << 4;
        int cellMin = cells[cellIndex].start;
        int cellMax = cells[cellIndex].end;
        int cellLeft = cellMin - (cellMin >> 5 << 5) >> 1 << 8 << 4;
        int cellTop = cellMin >> 6 << 8 << 4;
        int cellRight = (cellMax - (cellMax >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
        int cellBottom = (cellMax >> 6) + 1 << 8 << 4;
        // If the bounds do not overlap, left exceeds right and the result is still their average,
        // lying between the two cells.
        int left = Math.max(otherLeft, cellLeft);
        int right = Math.min(otherRight, cellRight);
        int top = Math.max(otherTop, cellTop);
        int bottom = Math.min(otherBottom, cellBottom);
        midpoint[0] = left + right >> 1;
        midpoint[1] = top + bottom >> 1;
        return midpoint;
    }

    /**
     * Stops the other sprite following: clears its follow flag, auto-move and path. The active
     * sprite's auto-move is cancelled only when it also has a ready path.
     */
    private static final void stopPartnerFollow() {
        if (actors[activeIndex ^ 1].following == 1) {
            actors[activeIndex ^ 1].following = 0;
            actors[activeIndex ^ 1].autoMove = 0;
            actors[activeIndex ^ 1].pathReady = 0;
            actors[activeIndex ^ 1].pathX = null;
            actors[activeIndex ^ 1].pathY = null;
        }

        if (actors[activeIndex].autoMove == 1 && actors[activeIndex].pathReady == 1) {
            actors[activeIndex].autoMove = 0;
            actors[activeIndex].pathReady = 0;
        }

    }

    /**
     * Even dirs test the 16-pixel square beside the cell, at cellX-16, cellY-16, cellX+16 or
     * cellY+16. Odd dirs test the diagonal squares. The cell itself spans cellX..cellX+16. A dir
     * outside 0..7 always gives 1.
     */
    private static final int collideDirection(int dir, int px, int py, int cellX, int cellY, int blockIndex) {
        if (dir == 0 && isInRect(px, py, cellX - 16, cellY, cellX, cellY + 16) == 1) {
            return 2 + blockIndex;

        } else if (dir == 2 && isInRect(px, py, cellX, cellY - 16, cellX + 16, cellY) == 1) {
            return 2 + blockIndex;

        } else if (dir == 4 && isInRect(px, py, cellX + 16, cellY, cellX + 32, cellY + 16) == 1) {
            return 2 + blockIndex;

        } else if (dir == 6 && isInRect(px, py, cellX, cellY + 16, cellX + 16, cellY + 32) == 1) {
            return 2 + blockIndex;

        } else if (dir == 1 && isInRect(px, py, cellX - 16, cellY - 16, cellX, cellY) == 1) {
            return 2 + blockIndex;

        } else if (dir == 3 && isInRect(px, py, cellX + 16, cellY - 16, cellX + 32, cellY) == 1) {
            return 2 + blockIndex;

        } else if (dir == 5 && isInRect(px, py, cellX + 16, cellY + 16, cellX + 32, cellY + 32) == 1) {
            return 2 + blockIndex;

        } else {
            return dir == 7 && isInRect(px, py, cellX - 16, cellY + 16, cellX, cellY + 32) == 1 ? 2 + blockIndex : 1;
        }
    }

    /**
     * Squared distance in whole pixels. The difference is shifted before squaring, so 0x1000 apart
     * gives 16 * 16 = 256. Callers compare against a pixel radius squared.
     */
    private static final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        
        return dx * dx + dy * dy;
    }

    private static final byte directionToward(Actor from, Actor target) {
        return directionToward(from.x, from.y, target);
    }

    private static final byte directionToward(int x, int y, Actor target) {
        // The vector points from target toward (x, y). Coinciding pixels return 0, which is the
        // same value as the step (+1, 0).
        int dx = x - target.x >> 8;
        int dy = y - target.y >> 8;
        int dist = integerSqrt(dx * dx + dy * dy);
        if (dist == 0) {
            return 0;
        }

        // Doubling and then dividing by the length gives -2..2. A component counts only when twice
        // its size reaches the length. Example: dx 10, dy 4 gives length 10, so the step is (2,
        // 0), clamped to (1, 0), and the result is directionTable[5] = 0.
        int stepX = (dx << 1) / dist;
        int stepY = (dy << 1) / dist;
        if (stepX == -2) {
            stepX = -1;
        }

        if (stepX == 2) {
            stepX = 1;
        }

        if (stepY == -2) {
            stepY = -1;
        }

        if (stepY == 2) {
            stepY = 1;
        }

        stepX++;
        stepY++;
        return directionTable[stepY * 3 + stepX];
    }


    /* Puts a bullet for the given sprite into the first free bullet slot, shaped by the sprite's weapon type. */
    private static final void fireBullet(Actor shooter, int ownerIndex) {
        // No shots spawn while a dialog is pending.
        if (dialogTimer != 0)
            return;
        // The sprite's last movement step, added to the spawn point of every weapon type except
        // 20.
        int moveX = shooter.x - shooter.prevX;
        int moveY = shooter.y - shooter.prevY;

        // Spawn height offset of 4 whole units (1024 in fixed point). Directions 1 to 3 spawn at
        // the sprite's own y.
        int heightOffset = 1024;

        for (int i = 0; i < NUM_BULLETS; i++) {
            // A zero in column 5 marks a free slot, and every weapon branch sets it nonzero. Only
            // the first free slot of the 16 is used; with none free, nothing spawns.
            if (bullets[i][5] == 0) {
                bullets[i][6] = shooter.direction;
                bullets[i][12] = ownerIndex;
                if (bullets[i][6] > 0 && bullets[i][6] < 4)
                    heightOffset = 0;
                byte kind = shooter.selectedItem;
                if (shooter.selectedItem == 0) {
                    bullets[i][0] = shooter.x;
                    bullets[i][1] = shooter.y - heightOffset;

                    if (shooter.targetIndex == -1) {
                        // Speed is 768 << 2 per axis step plus a jitter of -64 to 63 taken from
                        // screenTicks. Both axes get the same jitter because they use the same
                        // expression.
                        bullets[i][10] = (velocityTable[shooter.direction << 1] << 2) + (screenTicks * 13 & 0x7f) - 64;
                        bullets[i][11] = (velocityTable[(shooter.direction << 1) + 1] << 2) + (screenTicks * 13 & 0x7f) - 64;
                    } else {
                        int dx, dy;
                        // A targetIndex of 20 or more names row targetIndex - 20 of actorData, -10
                        // names platforms[1], and any other value is a sprite index.
                        if (shooter.targetIndex >= 20) {
                            dx = actorData[shooter.targetIndex - 20][0] + 2048 - shooter.x >> 8;
                            dy = actorData[shooter.targetIndex - 20][1] + 2048 - shooter.y >> 8;
                        } else if (shooter.targetIndex == -10) {
                            dx = platforms[1].x - shooter.x >> 8;
                            dy = platforms[1].y + 512 - shooter.y >> 8;
                        } else {
                            dx = actors[shooter.targetIndex].x - shooter.x >> 8;
                            dy = actors[shooter.targetIndex].y + 512 - shooter.y >> 8;
                        }

                        // Aimed shots scale the offset to a length of about 3072, the same speed
                        // as the unaimed 768 << 2. Example: dx = 30, dy = 40 gives dist = 50, x
                        // velocity 1843 and y velocity 2457. A zero distance returns before column
                        // 5 is set, so the slot stays free.
                        int dist = integerSqrt(dx * dx + dy * dy);
                        if (dist == 0)
                            return;
                        bullets[i][10] = (dx << 10) * 3 / dist;
                        bullets[i][11] = (dy << 10) * 3 / dist;
                    }
                    bullets[i][0] += moveX;
                    bullets[i][1] += moveY;
                    // Plain shots live for 48 ticks.
                    bullets[i][5] = 48;
                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                }

                if (shooter.selectedItem == 1) {
                    bullets[i][0] = shooter.x;
                    bullets[i][1] = shooter.y - heightOffset;
                    // Kind 1 lives for 8 ticks and explodes when they run out.
                    bullets[i][5] = 8;
                    bullets[i][10] = velocityTable[shooter.direction << 1] << 1;
                    bullets[i][11] = velocityTable[(shooter.direction << 1) + 1] << 1;
                    bullets[i][0] += moveX;
                    bullets[i][1] += moveY;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;
                }
                if (shooter.selectedItem == 2) {
                    bullets[i][0] = shooter.x;
                    bullets[i][1] = shooter.y - heightOffset;
                    // Kind 2 lives for 128 ticks and moves at four times the walking step.
                    bullets[i][5] = 128;
                    bullets[i][10] = velocityTable[shooter.direction << 1] << 2;
                    bullets[i][11] = velocityTable[(shooter.direction << 1) + 1] << 2;
                    bullets[i][0] += moveX;
                    bullets[i][1] += moveY;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;
                }
                if (shooter.selectedItem == 3) {
                    // aimed at the current target point
                    int dx = targetX - shooter.x >> 8;
                    int dy = targetY - shooter.y >> 8;

                    int dist = integerSqrt(dx * dx + dy * dy);
                    if (dist == 0)
                        return;
                    int velX = (dx << 10) * 3 / dist;
                    int velY = (dy << 10) * 3 / dist;

                    bullets[i][0] = shooter.x;
                    bullets[i][1] = shooter.y - heightOffset;
                    bullets[i][5] = 128;
                    kind = 0;
                    bullets[i][10] = velX;
                    bullets[i][11] = velY;

                    bullets[i][0] += moveX;
                    bullets[i][1] += moveY;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                }

                if (shooter.selectedItem == 4) {
                    // offsets around the sprite, one x/y pair per angle step of the owning enemy
                    int spawnOffsets[] = {320, 0, 304, 48, 288, 112, 272, 160, 240, 192, 192, 240, 160, 272, 112, 288, 48,
                            304, 0, 320, -48, 304, -112, 288, -160, 272, -192, 240, -240, 192, -272, 160, -288, 112,
                            -304, 48, -320, 0, -304, -48, -288, -112, -272, -160, -240, -192, -192, -240, -160,
                            -272, -112, -288, -48, -304, 0, -320, 48, -304, 112, -288, 160, -272, 192, -240, 240,
                            -192, 272, -160, 288, -112, 304, -48};
                    // angleStep must be 0 to 35, one step per x/y pair in spawnOffsets and
                    // stepVelocities. Column 6 maps it onto the eight directions: step 9 gives
                    // 9 * 8 / 36 = 2.
                    int angleStep = guns[shooter.gunIndex].savedFrame;
                    bullets[i][6] = angleStep * 8 / 36;
                    // Offsets are shifted into fixed point: 320 << 4 = 5120, which is 20 whole
                    // units.
                    bullets[i][0] = shooter.x + (spawnOffsets[angleStep << 1] << 4);
                    bullets[i][1] = shooter.y + (spawnOffsets[(angleStep << 1) + 1] << 4);

                    if (shooter.targetIndex == -1) {
                        // speed per angle step
                        int stepVelocities[] = {768, 0, 756, 133, 721, 262, 665, 384, 588, 493, 493, 588, 384, 665, 262, 721,
                                133, 756, 0, 768, -133, 756, -262, 721, -384, 665, -493, 588, -588, 493, -665, 384,
                                -721, 262, -756, 133, -768, 0, -756, -133, -721, -262, -665, -384, -588, -493, -493,
                                -588, -384, -665, -262, -721, -133, -756, 0, -768, 133, -756, 262, -721, 384, -665,
                                493, -588, 588, -493, 665, -384, 721, -262, 756, -133};

                        bullets[i][10] = (stepVelocities[angleStep << 1] << 2) + (screenTicks * 13 & 0x7f) - 64;
                        bullets[i][11] = (stepVelocities[(angleStep << 1) + 1] << 2) + (screenTicks * 13 & 0x7f) - 64;
                    } else {
                        int dx = actors[shooter.targetIndex].x - shooter.x >> 8;
                        int dy = actors[shooter.targetIndex].y + 512 - shooter.y >> 8;

                        int dist = integerSqrt(dx * dx + dy * dy);
                        if (dist == 0)
                            return;
                        bullets[i][10] = (dx << 10) * 3 / dist;
                        bullets[i][11] = (dy << 10) * 3 / dist;
                    }
                    bullets[i][0] += moveX;
                    bullets[i][1] += moveY;
                    bullets[i][5] = 48;
                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                    kind = 4;
                }
                // Type 20 always flies along direction 2 at 1536 per tick and does not add the
                // sprite's last movement.
                if (shooter.selectedItem == 20) {

                    bullets[i][0] = shooter.x;
                    bullets[i][1] = shooter.y - heightOffset;

                    // Lives for only 3 ticks.
                    bullets[i][5] = 3;
                    bullets[i][10] = velocityTable[4] << 1;
                    bullets[i][11] = velocityTable[(4) + 1] << 1;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;

                }
                // Column 4 records the weapon type, except type 3, which is stored as 0.
                bullets[i][4] = kind;
                break;
            }
        }

    }

    /* Pushes apart living sprites that overlap the given one. */
    private static final void separateSprites(int id) {
        // Only pairs with id < other are handled, so each overlapping pair is pushed once when
        // this runs for every id.
        if (actors[id].health > 0) {
            for (int other = 0; other < actorCount; other++) {
                if (id != other && id < other && actors[other].health > 0
                        && distanceSquared(actors[id].x, actors[id].y, actors[other].x, actors[other].y) < 400) {
                    resolveCollision(actors[id].x >> 8, actors[id].y >> 8, actors[other].x >> 8, actors[other].y >> 8,
                            actors[other], actors[id]);
                    // Both sprites are rechecked on both axes, since the push can move either one
                    // into the level.
                    resolveMove(0, actors[id]);
                    resolveMove(1, actors[id]);
                    resolveMove(0, actors[other]);
                    resolveMove(1, actors[other]);
                }
            }
        }
    }

    /**
     * A new goal is taken only when no target is set and no path is pending. With a target set,
     * the goal point is updated once the requested point is beyond the distanceSquared threshold.
     * A change of goal node then clears autoMove and pathReady so the path is rebuilt.
     */
    private static final void setSpriteTarget(int id, int goalX, int goalY, byte clearance) {
        if (actors[id].autoMove == 0) {
            if (actors[id].pathReady == 0) {
                actors[id].goalX = goalX;
                actors[id].goalY = goalY;
                actors[id].goalNodes = findNodesNear(goalX, goalY, actors[id].currentNodes[0]);
                actors[id].goalNode = actors[id].goalNodes[0];
                actors[id].autoMove = 1;
                actors[id].clearance = clearance;
            }
        } else {
            if (distanceSquared(actors[id].x, actors[id].y, goalX, goalY) > 400)
                if (actors[id].goalX != goalX || actors[id].goalY != goalY) {
                    actors[id].goalX = goalX;
                    actors[id].goalY = goalY;
                    actors[id].clearance = clearance;
                }
            // goalNode takes the previous lookup first, so the comparison below detects whether
            // the goal's node changed.
            actors[id].goalNode = actors[id].goalNodes[0];
            actors[id].goalNodes = findNodesNear(goalX, goalY, actors[id].currentNodes[0]);
            if (actors[id].goalNodes[0] != actors[id].goalNode) {
                actors[id].autoMove = 0;
                actors[id].pathReady = 0;
            }
        }
    }

    /**
     * Sprites 0 and 1 are never candidates. Among living, targetable, on-screen sprites, this
     * picks the lowest distanceSq below 16384 whose directionToward result matches the active
     * sprite's direction. The target is cleared first, so it stays -1 when none qualifies.
     */
    private static final void selectNearestTarget() {
        // 16384 is 128 px squared. distanceSq is refreshed only by updateEntities, so the ranking
        // uses last tick's values.
        int bestDist = 16384;
        actors[activeIndex].targetIndex = -1;
        for (int i = 2; i < actorCount; i++)
            if (actors[i].health > 0)
                if (actors[i].state != 0)
                    if (isInRect((actors[i].x >> 8) - GameScreen.cameraX, (actors[i].y >> 8) - GameScreen.cameraY, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight) != 0)
                        if (actors[i].distanceSq < bestDist) {
                            // A candidate counts only when the active sprite already faces it.
                            if (actors[activeIndex].direction == directionToward(actors[i], actors[activeIndex])) {
                                actors[activeIndex].targetIndex = i;
                                bestDist = actors[i].distanceSq;
                            }
                        }
    }

    /* Returns 1 if the sprite sees the given point: it is on screen, no solid tile lies between them and the sprite faces it. */
    private static final int isInSight(int px, int py, Actor sprite) {
        // Points outside the view are never seen, however close they are.
        if (isInRect((px >> 8) - GameScreen.cameraX, (py >> 8) - GameScreen.cameraY, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight) == 0) {
            return 0;
        }
        int dx = sprite.x - px >> 8;
        int dy = sprite.y - py >> 8;
        int dist = integerSqrt(dx * dx + dy * dy);
        if (dist == 0) {
            return 1;
        }
        // Marches from the point towards the sprite in 16-unit steps, testing the tile grid at 8
        // units per tile and 32 tiles per row. Example: dist = 50 gives 3 steps covering 48 units.
        int stepX = (dx << 4) / dist;
        int stepY = (dy << 4) / dist;
        // steps is dist / 16, so points closer than 16 px are never tested for walls.
        int steps = dist >> 4;
        int rayX = px >> 8;
        int rayY = py >> 8;
        int stepCount = 0;
        while (steps != 0) {
            rayX += stepX;
            rayY += stepY;
            // Any tile value of 2 or more blocks sight.
            if (getTileCode((rayY >> 3 << 5) + (rayX >> 3)) >= 2) {
                return 0;
            }
            steps--;
            stepCount++;
        }
        // This is 8.8 scaled by 256 again. The largest level position, about 700000, times 256
        // times 10 still fits in an int.
        int absX = px - sprite.x << 8;
        int absY = py - sprite.y << 8;
        if (absX < 0) {
            absX *= -1;
        }
        if (absY < 0) {
            absY *= -1;
        }
        int ratioYX = 0;
        if (absX != 0) {
            // Ratios are scaled by 10, so a ratio above 20 means one axis is more than twice the
            // other. The sprite must then face straight along that axis; otherwise it must face
            // the matching diagonal.
            ratioYX = absY * 10 / absX;
        }
        int ratioXY = 0;
        if (absY != 0) {
            ratioXY = absX * 10 / absY;
        }
        int limit = 20;
        if (sprite.y > py && ratioYX > limit && sprite.direction == 6) {
            return 1;
        }
        if (sprite.y < py && ratioYX > limit && sprite.direction == 2) {
            return 1;
        }
        if (sprite.x < px && ratioXY > limit && sprite.direction == 0) {
            return 1;
        }
        if (sprite.x > px && ratioXY > limit && sprite.direction == 4) {
            return 1;
        }
        if (sprite.x > px && sprite.y > py && ratioYX <= limit && ratioXY <= limit && sprite.direction == 5) {
            return 1;
        }
        if (sprite.x < px && sprite.y > py && ratioYX <= limit && ratioXY <= limit && sprite.direction == 7) {
            return 1;
        }
        if (sprite.x > px && sprite.y < py && ratioYX <= limit && ratioXY <= limit && sprite.direction == 3) {
            return 1;
        }
        if (sprite.x < px && sprite.y < py && ratioYX <= limit && ratioXY <= limit && sprite.direction == 1) {
            return 1;
        }
        // Outside mode 0, an alerted sprite sees the point whatever its facing, though the
        // screen and wall checks still apply.
        if (mode != 0 && sprite.alerted == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Column 2 is set to 8 for type 0 and to 4 for types 1 and 2. Any other type leaves it at
     * zero, so that slot still counts as free.
     */
    private static final void spawnSpark(int x, int y, int type) {
        for (int i = 0; i < NUM_BULLETS; i++)
            if (sparks[i][2] == 0) {
                sparks[i][3] = type;
                if (type == 0)
                    sparks[i][2] = 8;
                if (type == 1)
                    sparks[i][2] = 4;
                if (type == 2)
                    sparks[i][2] = 4;
                sparks[i][0] = x;
                sparks[i][1] = y;
                break;
            }
    }

    /* Computes the sprite's path from its node to its goal node; lowers the needed clearance when the goal stays out of reach. */
    private static final void findPath(Actor sprite) {
        int startX = sprite.x;
        int startY = sprite.y;
        // Both lookups fall back to the sprite's current node when the point lies in no cell.
        byte goal = findNodesNear(sprite.goalX, sprite.goalY, sprite.currentNodes[0])[0];
        byte start = findNodesNear(startX, startY, sprite.currentNodes[0])[0];
        // Depth -1 marks an unvisited cell, so all 70 cells are reset before each search.
        for (int n = 0; n < 70; n++) {
            cells[n].depth = -1;
        }
        sprite.searchDepth = 0;
        int found = 0;
        cells[start].depth = sprite.searchDepth;
        if (start != goal) {
            int tries = 0;
            while (found != 1) {
                found = expandSearch(goal, sprite);
                tries++;
                // After 70 expansions without reaching the goal, the required clearance drops by
                // one and the search restarts from the start node.
                if (found == 0 && tries == 70) {
                    for (int n = 0; n < 70; n++) {
                        cells[n].depth = -1;
                    }
                    sprite.clearance--;
                    sprite.searchDepth = 0;
                    cells[start].depth = sprite.searchDepth;
                    tries = 0;
                }
            }
            buildRoutes(start, goal, sprite);
        } else {
            // Start and goal share a node. The path's first entry is the -1 sentinel, so
            // followPath heads straight for goalX/goalY.
            sprite.pathX = new int[2];
            sprite.pathY = new int[2];
            sprite.pathX[0] = -1;
            sprite.pathY[0] = -1;
        }
        sprite.pathReady = 1;
    }

    /* Returns up to two nodes whose area holds the point; the fallback node when none does. */
    private static final byte[] findNodesNear(int px, int py, byte fallback) {
        byte[] found = {-1, -1};
        int count = 0;
        for (byte n = 0; n < 70; n++) {
            int topLeft = cells[n].start;
            int bottomRight = cells[n].end;
            // Each cell stores packed corner indices that decode to fixed-point bounds on a
            // 16-unit grid. Example: topLeft = 70 gives left = (70 mod 32) >> 1 = 3, which is 48
            // whole units (12288 in fixed point), and top = 70 >> 6 = 1, which is 16 units.
            if (isInRect(px, py, topLeft - (topLeft >> 5 << 5) >> 1 << 8 << 4, topLeft >> 6 << 8 << 4,
                    (bottomRight - (bottomRight >> 6 << 6) >> 1) - 16 + 1 << 8 << 4, (bottomRight >> 6) + 1 << 8 << 4) > 0) {
                // found has room for two entries, so a point may lie in at most two cells.
                found[count++] = n;
            }
        }
        if (found[0] == -1) {
            found[0] = fallback;
        }
        return found;
    }

    /* One breadth-first step: marks the free neighbours of the current depth. Returns 1 once the goal is reached. */
    private static final int expandSearch(int goal, Actor sprite) {
        for (int n = 0; n < 70; n++) {
            if (cells[n].depth == sprite.searchDepth) {
                int current = n;
                int links = countNeighbors(current);
                for (int m = 0; m < links; m++) {
                    if (cells[cells[current].neighbors[m]].depth == -1
                            && (cells[cells[current].neighbors[m]].state > sprite.clearance || cells[current].neighbors[m] == goal)) {
                        cells[cells[current].neighbors[m]].depth = sprite.searchDepth + 1;
                    }
                    // The goal is detected only once it is among the nodes at the current depth,
                    // one call after it was marked.
                    if (current == goal) {
                        return 1;
                    }
                }
            }
        }
        sprite.searchDepth++;
        return 0;
    }

    /* Collects up to five node routes from start to goal and then picks one of them. */
    private static final void buildRoutes(byte start, byte goal, Actor sprite) {
        // Five routes of up to 128 nodes each, filled with -1; at most five successful traces fit.
        routes = new byte[5][128];
        for (int r = 0; r < 5; r++) {
            for (int p = 0; p < 128; p++) {
                routes[r][p] = -1;
            }
        }
        routes[0][0] = start;
        int route = 0;
        int pos = 1;
        int links = countNeighbors(start);
        int depth = 0;
        for (int n = 0; n < links; n++) {
            // Each successful trace fills the current row from position 1; the start node then
            // goes into its position 0 and the next trace uses the next row.
            if (traceRoute(cells[start].neighbors[n], route, pos, goal, depth + 1, sprite) == 1) {
                pos = 0;
                routes[route][pos] = start;
                route++;
                pos++;
            }
        }
        chooseShortestRoute(route, sprite);
    }

    /* Follows rising search depths from the node towards the goal, writing the route as it goes. Returns 1 if the goal was reached. */
    private static final int traceRoute(byte node, int route, int pos, int goal, int depth, Actor sprite) {
        // A cell whose clearance is too low ends the branch, unless that cell is the goal.
        if (cells[node].state <= sprite.clearance && node != goal) {
            return 0;
        }
        routes[route][pos] = node;
        pos++;
        int found = 0;
        int links = countNeighbors(node);
        if (node == goal) {
            found = 1;
        } else {
            for (int n = 0; n < links; n++) {
                if (cells[cells[node].neighbors[n]].depth == depth + 1 || cells[node].neighbors[n] == goal) {
                    if (cells[node].neighbors[n] == goal) {
                        routes[route][pos] = cells[node].neighbors[n];
                        pos++;
                        return 1;
                    }
                    // Only neighbours shallower than the goal are followed, which bounds the
                    // recursion by the goal's depth.
                    if (cells[cells[node].neighbors[n]].depth < cells[goal].depth) {
                        found = traceRoute(cells[node].neighbors[n], route, pos, goal, depth + 1, sprite);
                    }
                    if (found == 1) {
                        route++;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /* Picks the route with the lowest summed node cost and turns it into waypoints. */
    private static final void chooseShortestRoute(int routeCount, Actor sprite) {
        int best = 0;
        int bestCost = 0;
        // On a cost tie the earlier route is kept. With routeCount 0, row 0 is used as it stands.
        for (int r = 0; r < routeCount; r++) {
            int cost = 0;
            for (int p = 0; p < 128; p++) {
                if (routes[r][p] != -1) {
                    cost += cells[routes[r][p]].area;
                }
            }
            if (r == 0) {
                bestCost = cost;
            }
            if (cost < bestCost) {
                best = r;
                bestCost = cost;
            }
        }
        int length = 0;
        for (int p = 0; p < 128; p++) {
            if (routes[best][p] != -1) {
                length++;
            }
        }
        buildWaypoints(best, length, sprite);
    }

    /* Fills the sprite's path with node centres and the passage points between neighbouring nodes. */
    private static final void buildWaypoints(int route, int length, Actor sprite) {
        // Room for one centre and one passage point per node. Unused entries stay -1, which
        // followPath reads as the end of the path.
        int size = length << 1;
        sprite.pathX = null;
        sprite.pathY = null;
        sprite.pathX = new int[size];
        sprite.pathY = new int[size];
        for (int n = 0; n < size; n++) {
            sprite.pathX[n] = -1;
            sprite.pathY[n] = -1;
        }
        int count = 0;
        for (int n = 0; n < length; n++) {
            // Example: the route start, A, goal (length 3) yields passage(start, A), the centre of
            // A, passage(A, goal), then -1. The centres of the start and goal nodes are skipped.
            if (n > 0 && n < length - 1) {
                int topLeft = cells[routes[route][n]].start;
                int bottomRight = cells[routes[route][n]].end;
                int left = topLeft - (topLeft >> 5 << 5) >> 1 << 8 << 4;
                int top = topLeft >> 6 << 8 << 4;
                int right = (bottomRight - (bottomRight >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
                int bottom = (bottomRight >> 6) + 1 << 8 << 4;
                int centerX = left + (right - left >> 1);
                int centerY = top + (bottom - top >> 1);
                // Waypoints are stored in whole units, not fixed point.
                sprite.pathX[count] = centerX >> 8;
                sprite.pathY[count] = centerY >> 8;
                count++;
            }
            if (n < length - 1) {
                byte from = routes[route][n];
                byte to = routes[route][n + 1];
                int links = countNeighbors(from);
                for (int m = 0; m < links; m++) {
                    if (cells[from].neighbors[m] == to) {
                        int[] portal = cellMidpoint(from, to);
                        sprite.pathX[count] = portal[0] >> 8;
                        sprite.pathY[count] = portal[1] >> 8;
                        count++;
                    }
                }
            }
        }
    }

    /* Moves the sprite one step towards its next waypoint, or towards its goal when no waypoint is set. */
    private static final void followPath(int px, int py, Actor sprite) {
        // Path points are in whole pixels, and the camera offset is removed from both sides of the
        // comparison.
        int wayX = sprite.pathX[sprite.pathIndex] - GameScreen.cameraX;
        int wayY = sprite.pathY[sprite.pathIndex] - GameScreen.cameraY;
        int posX = (sprite.x >> 8) - GameScreen.cameraX;
        int posY = (sprite.y >> 8) - GameScreen.cameraY;
        if (sprite.pathX[sprite.pathIndex] == -1 && sprite.pathY[sprite.pathIndex] == -1) {
            wayX = (sprite.goalX >> 8) - GameScreen.cameraX;
            wayY = (sprite.goalY >> 8) - GameScreen.cameraY;
        }
        // A waypoint counts as reached within 2 whole units on each axis. The camera offsets
        // cancel out in this comparison.
        if (posX >= wayX - 2 && posX <= wayX + 2 && posY >= wayY - 2 && posY <= wayY + 2) {
            sprite.pathIndex++;
            wayX = sprite.pathX[sprite.pathIndex] - GameScreen.cameraX;
            wayY = sprite.pathY[sprite.pathIndex] - GameScreen.cameraY;
            if (sprite.pathX[sprite.pathIndex] == -1 && sprite.pathY[sprite.pathIndex] == -1) {
                wayX = (sprite.goalX >> 8) - GameScreen.cameraX;
                wayY = (sprite.goalY >> 8) - GameScreen.cameraY;
            }
        }
        sprite.direction = directionTo(wayX, wayY, posX, posY);
        sprite.walkFrame++;
        // walkFrame cycles through 1 to 4.
        if (sprite.walkFrame == 5) {
            sprite.walkFrame = 1;
        }
        // x and y move and are checked separately, so a blocked axis does not stop motion on the
        // other.
        sprite.x += velocityTable[(sprite.direction << 1) + 0];
        resolveMove(0, sprite);
        sprite.y += velocityTable[(sprite.direction << 1) + 1];
        resolveMove(1, sprite);
        // previousNode holds the node from before this step. currentNodes may list two nodes where
        // cells overlap.
        sprite.previousNode = sprite.currentNodes[0];
        sprite.currentNodes = findNodesNear(sprite.x, sprite.y, sprite.currentNodes[0]);
    }

    /* Direction (0-7) from (px, py) towards (tx, ty), allowing two units of slack on the straight axes. */
    private static final byte directionTo(int tx, int ty, int px, int py) {
        // Target comes first, then source. If px is within 2 of tx and py > ty, the result is 6.
        // Example: tx = 10, ty = 10, px = 11, py = 20 gives 6.
        if (px != tx - 2 && px != tx - 1 && px != tx + 2 && px != tx + 1 && px != tx || py <= ty) {
            if (px < tx && py > ty) {
                return 7;
            }
            if (px < tx && py < ty) {
                return 1;
            }
            if (px != tx - 2 && px != tx - 1 && px != tx + 2 && px != tx + 1 && px != tx || py >= ty) {
                if (px > tx && py < ty) {
                    return 3;
                }
                if (px > tx && (py == ty - 2 || py == ty - 1 || py == ty + 2 || py == ty + 1 || py == ty)) {
                    return 4;
                }
                if (px > tx && py > ty) {
                    return 5;
                }
                return 0;
            }
            return 2;
        }
        return 6;
    }

    /* Direction (0-7) from (px, py) towards (tx, ty) with the given tolerance in whole units. */
    private static final byte directionToWithin(int tx, int ty, int px, int py, int tolerance) {
        // Coordinates here are fixed point, so tolerance is shifted into the same scale.
        int range = tolerance << 8;
        // tolerance is in whole pixels, so 16 becomes 4096. It only widens the straight up, down
        // and left tests.
        if (px >= tx - range && px <= tx + range && py > ty) {
            return 6;
        }
        if (px > tx && py > ty) {
            return 5;
        }
        if (px < tx && py > ty) {
            return 7;
        }
        if (px < tx && py < ty) {
            return 1;
        }
        if (px >= tx - range && px <= tx + range && py < ty) {
            return 2;
        }
        if (px > tx && py < ty) {
            return 3;
        }
        if (px > tx && py >= ty - range && py <= ty + range) {
            return 4;
        }
        return 0;
    }

    /* Points the platform's direction vector from (x2, y2) towards (x1, y1). */
    private static final void aimPlatform(int x1, int y1, int x2, int y2, int index) {
        // The vector is scaled to a length of 512. Example: dx = 3, dy = 4 gives dist = 5,
        // velocityX = 307 and velocityY = 409. At zero distance the previous vector is kept.
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        int dist = integerSqrt(dx * dx + dy * dy);
        if (dist != 0) {
            platforms[index].velocityX = (dx << 9) / dist;
            platforms[index].velocityY = (dy << 9) / dist;
        }
    }


	// Pushes a and b apart when a corner of a's box lies inside b's box; returns 1 if they collided
	private static final int resolveCollision(int ax, int ay, int bx, int by, Actor b, Actor a)
	{
		// The overlap test uses the passed ax/ay, but the pushes change a.x/a.y. Bounds are
		// inclusive, so boxes that only touch at an edge count as colliding. Only the first
		// matching corner is resolved.
		int aLeft = ax + a.inset;
		int aTop = ay + a.inset;
		int bLeft = bx + b.inset;
		int bTop = by + b.inset;

		// top-left corner inside b
		if (aLeft >= bLeft && aLeft <= bLeft + b.size && aTop >= bTop && aTop <= bTop + b.size)
		{
			// Branch order matters. With a at prevX/prevY on both axes, the third branch runs. If
			// a.x > prevX and a.y > prevY, no branch runs and 1 is still returned.
			if (a.x < a.prevX && a.y == a.prevY)
			{
				// a moves one full step on one axis and b steps the opposite way. If that spot is
				// blocked, b takes the diagonal step instead.
				a.y += velocityTable[5];
				a.x = a.prevX;
				// The free check uses the fixed HALF/RADIUS body box, not b.size.
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[11];
					b.x += velocityTable[10];
				}
			}
			else if (a.x == a.prevX && a.y < a.prevY) {
				a.x += velocityTable[0];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[8], b.y) == 0)
				{
					b.x += velocityTable[8];
					b.y = b.prevY;
				}
				else {
					b.x += velocityTable[2];
					b.y += velocityTable[3];
				}
			}
			else if (a.x >= a.prevX && a.y <= a.prevY) {
				a.x += velocityTable[0];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[8], b.y) == 0)
				{
					b.x += velocityTable[8];
					b.y = b.prevY;
				}
				else {
					b.x += velocityTable[2];
					b.y += velocityTable[3];
				}
			}
			else if (a.x <= a.prevX && a.y >= a.prevY) {
				a.y += velocityTable[5];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[11];
					b.x += velocityTable[10];
				}
			}
			else if (a.x <= a.prevX && a.y <= a.prevY) {
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[7];
					b.x += velocityTable[6];
				}
			}
			return 1;
		}
		// top-right corner inside b
		if (aLeft + a.size >= bLeft && aLeft + a.size <= bLeft + b.size && aTop >= bTop && aTop <= bTop + b.size)
		{
			if (a.x > a.prevX && a.y == a.prevY)
			{
				a.y += velocityTable[5];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[15];
					b.x += velocityTable[14];
				}
			}
			else if (a.x == a.prevX && a.y < a.prevY) {
				a.x += velocityTable[8];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[0], b.y) == 0)
				{
					b.x += velocityTable[0];
					b.y = b.prevY;
				}
				else {
					b.y += velocityTable[7];
					b.x += velocityTable[6];
				}
			}
			else if (a.x <= a.prevX && a.y <= a.prevY) {
				a.x += velocityTable[8];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[0], b.y) == 0)
				{
					b.x += velocityTable[0];
					b.y = b.prevY;
				}
				else {
					b.y += velocityTable[7];
					b.x += velocityTable[6];
				}
			}
			else if (a.x >= a.prevX && a.y >= a.prevY) {
				a.y += velocityTable[5];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[15];
					b.x += velocityTable[14];
				}
			}
			else if (a.x >= a.prevX && a.y <= a.prevY) {
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else {
					b.y += velocityTable[3];
					b.x += velocityTable[2];
				}
			}
			return 1;
		}
		// bottom-left corner inside b
		if (aLeft >= bLeft && aLeft <= bLeft + b.size && aTop + a.size >= bTop && aTop + a.size <= bTop + b.size)
		{
			if (a.x < a.prevX && a.y == a.prevY)
			{
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[7];
					b.x += velocityTable[6];
					// Only this fallback also sets b.direction, to 3, the left+down step it just
					// applied.
					b.direction = 3;
				}
			}
			else if (a.x == a.prevX && a.y > a.prevY) {
				a.x += velocityTable[0];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[8], b.y) == 0)
				{
					b.x += velocityTable[8];
					b.y = b.prevY;
				}
				else
				{
					b.y += velocityTable[15];
					b.x += velocityTable[14];
				}
			}
			else if (a.x <= a.prevX && a.y <= a.prevY) {
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[15];
					b.x += velocityTable[14];
				}
			}
			else if (a.x >= a.prevX && a.y >= a.prevY) {
				a.x += velocityTable[0];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[8], b.y) == 0)
				{
					b.x += velocityTable[8];
					b.y = b.prevY;
				}
				else
				{
					b.y += velocityTable[7];
					b.x += velocityTable[6];
				}
			}
			else if (a.x <= a.prevX && a.y >= a.prevY) {
				a.y += velocityTable[5];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[11];
					b.x += velocityTable[10];
				}
			}
			return 1;
		}
		// bottom-right corner inside b
		if (aLeft + a.size >= bLeft && aLeft + a.size <= bLeft + b.size && aTop + a.size >= bTop && aTop + a.size <= bTop + b.size)
		{
			if (a.x > a.prevX && a.y == a.prevY)
			{
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[3];
					b.x += velocityTable[2];
				}
			}
			else if (a.x == a.prevX && a.y > a.prevY) {
				a.x += velocityTable[8];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[0], b.y) == 0)
				{
					b.x += velocityTable[0];
					b.y = b.prevY;
				}
				else
				{
					b.y += velocityTable[11];
					b.x += velocityTable[10];
				}
			}
			else if (a.x <= a.prevX && a.y >= a.prevY) {
				a.x += velocityTable[8];
				a.y = a.prevY;
				if (isBlockedAt(b.x + velocityTable[0], b.y) == 0)
				{
					b.x += velocityTable[0];
					b.y = b.prevY;
				}
				else
				{
					b.y += velocityTable[11];
					b.x += velocityTable[10];
				}
			}
			else if (a.x >= a.prevX && a.y <= a.prevY) {
				a.y += velocityTable[13];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[5]) == 0)
				{
					b.y += velocityTable[5];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[3];
					b.x += velocityTable[2];
				}
			}
			else if (a.x >= a.prevX && a.y >= a.prevY) {
				a.y += velocityTable[5];
				a.x = a.prevX;
				if (isBlockedAt(b.x, b.y + velocityTable[13]) == 0)
				{
					b.y += velocityTable[13];
					b.x = b.prevX;
				}
				else
				{
					b.y += velocityTable[15];
					b.x += velocityTable[14];
				}
			}
			return 1;
		}
		return 0;
	}

	// Returns 1 if any corner of the body at (px, py) is inside a blocker tile
	private static final int isBlockedAt(int px, int py)
	{
		// Example: at pixel (100, 50) the row is (50-3)>>3 = 5 and the column is (100-5)>>3 = 11,
		// giving index 5*32+11 = 171. topRight is (105>>3) = 13, giving 173.
		int topLeft = (((py >> 8) - HALF) >> 3 << 5) + (((px >> 8) - RADIUS) >> 3);
		int topRight = (((py >> 8) - HALF) >> 3 << 5) + (((px >> 8) + RADIUS) >> 3);
		int bottomLeft = (((py >> 8) + HALF) >> 3 << 5) + (((px >> 8) - RADIUS) >> 3);
		int bottomRight = (((py >> 8) + HALF) >> 3 << 5) + (((px >> 8) + RADIUS) >> 3);
		if (getTileCode(topLeft) != 0)
			return 1;
		if (getTileCode(topRight) != 0)
			return 1;
		if (getTileCode(bottomLeft) != 0)
			return 1;
		if (getTileCode(bottomRight) != 0)
			return 1;
		return 0;
	}

	// Redirects sprite out of any blocker tile; axis: 0=horizontal, else vertical; returns 1 if a blocked corner left the direction unchanged
	private static final int resolveMove(int axis, Actor sprite)
	{
		// prevDir tells a blocked corner that redirected the sprite apart from one that only reset
		// an axis.
		int prevDir = sprite.direction;
		int topLeft = (((sprite.y >> 8) - HALF) >> 3 << 5) + (((sprite.x >> 8) - RADIUS) >> 3);
		int topRight = (((sprite.y >> 8) - HALF) >> 3 << 5) + (((sprite.x >> 8) + RADIUS) >> 3);
		int bottomLeft = (((sprite.y >> 8) + HALF) >> 3 << 5) + (((sprite.x >> 8) - RADIUS) >> 3);
		int bottomRight = (((sprite.y >> 8) + HALF) >> 3 << 5) + (((sprite.x >> 8) + RADIUS) >> 3);
		
		if (getTileCode(topLeft) != 0)
		{
			// Only the axis directions 0, 2, 4 and 6 try to slide round a corner. A diagonal only
			// has the moving coordinate put back.
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					// "topLeft + 1 == topRight" means the box spans two tile columns, and "+ 2"
					// means three. With three columns, two rows are checked for a free tile.
					// Subtracting 32 is the tile one row up.
					if (topLeft + 1 == topRight && getTileCode(topLeft - 32) == 0)
					{
						sprite.y += velocityTable[13];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft - 32) == 0 || getTileCode(topLeft - 64) == 0))
					{
						sprite.y += velocityTable[13];
						sprite.direction = 5;
					}
					else if (topLeft + 1 == topRight && getTileCode(bottomLeft + 32) == 0)
					{
						sprite.y += velocityTable[5];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomLeft + 32) == 0 || getTileCode(bottomLeft + 64) == 0))
					{
						sprite.y += velocityTable[5];
						sprite.direction = 3;
					}
					// x goes back to prevX whether or not a slide was found.
					sprite.x = sprite.prevX;
				}
				else {
					if (topLeft + 1 == topRight && getTileCode(topRight + 1) == 0)
					{
						sprite.x += velocityTable[0];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topRight) == 0 || getTileCode(topRight + 1) == 0))
					{
						sprite.x += velocityTable[0];
						sprite.direction = 7;
					}
					else if (topLeft + 1 == topRight && (getTileCode(topLeft - 1) == 0 || getTileCode(topLeft - 2) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft) == 0 || getTileCode(topLeft - 1) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 5;
					}
					// y goes back to prevY whether or not a slide was found.
					sprite.y = sprite.prevY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.prevX;
				else
					sprite.y = sprite.prevY;
			}
			// 1 is returned only for a blocked corner that left the direction as it was. Once a
			// corner turns the sprite diagonal, later blocked corners only reset the axis and the
			// method returns 0.
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(topRight) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(bottomRight - 32) == 0)
					{
						sprite.y += velocityTable[13];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight - 32) == 0 || getTileCode(bottomRight - 64) == 0))
					{
						sprite.y += velocityTable[13];
						sprite.direction = 7;
					}
					else if (bottomRight + 64 < collisionMap.length)
					{
						if ( (topLeft + 1 == topRight && getTileCode(bottomRight + 32) == 0) )
						{
							sprite.y += velocityTable[5];
							sprite.direction = 1;
						}
						else if (topLeft + 2 == topRight && (getTileCode(bottomRight + 32) == 0 || getTileCode(bottomRight + 64) == 0))
						{
							sprite.y += velocityTable[5];
							sprite.direction = 1;
						}
					}
					sprite.x = sprite.prevX;
				}
				else {
					if (topLeft + 1 == topRight && (getTileCode(topLeft - 1) == 0 || getTileCode(topLeft - 2) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft) == 0 || getTileCode(topLeft - 1) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 5;
					}
					sprite.y = sprite.prevY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.prevX;
				else
					sprite.y = sprite.prevY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(bottomLeft) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(topLeft - 32) == 0)
					{
						sprite.y += velocityTable[13];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft - 32) == 0 || getTileCode(topLeft - 64) == 0))
					{
						sprite.y += velocityTable[13];
						sprite.direction = 5;
					}
					sprite.x = sprite.prevX;
				}
				else {
					// Adding 1 or 2 to a bottom corner index looks one or two tiles to the right
					// on the same row.
					if (topLeft + 1 == topRight && getTileCode(bottomRight + 1) == 0)
					{
						sprite.x += velocityTable[0];
						sprite.direction = 1;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight) == 0 || getTileCode(bottomRight + 1) == 0))
					{
						sprite.x += velocityTable[0];
						sprite.direction = 1;
					}
					else if (topLeft + 1 == topRight && (getTileCode(bottomRight - 1) == 0 || getTileCode(bottomRight - 2) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight) == 0 || getTileCode(bottomRight - 1) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 3;
					}
					sprite.y = sprite.prevY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.prevX;
				else
					sprite.y = sprite.prevY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(bottomRight) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(bottomRight - 32) == 0)
					{
						sprite.y += velocityTable[13];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight - 32) == 0 || getTileCode(bottomRight - 64) == 0))
					{
						sprite.y += velocityTable[13];
						sprite.direction = 7;
					}
					sprite.x = sprite.prevX;
				}
				else {
					if (topLeft + 1 == topRight && (getTileCode(bottomLeft - 1) == 0 || getTileCode(bottomLeft - 2) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomLeft) == 0 || getTileCode(bottomLeft - 1) == 0))
					{
						sprite.x += velocityTable[8];
						sprite.direction = 3;
					}
					sprite.y = sprite.prevY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.prevX;
				else
					sprite.y = sprite.prevY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		return 0;
	}


	private static final void render()
	{
		int top = 0, bottom = 0, left = 0, right = 0;

		// startTime is taken on the first frame after startTimePending is set, so the countdown begins
		// when drawing begins.
		if ( startTimePending == 1 )
		{
			startTimePending = 0;

			startTime = System.currentTimeMillis();
		}

		canvas.updateView();

		GameScreen.fillScreenRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF000000 );

		drawMap( GameScreen.cameraX, GameScreen.cameraY, 0 );

		if ( mode == 0 || mode == 1 || mode == 5 || mode == 4 )
			if ( mode == 0 )
			{
				for ( int i = 0; i < enemyCount; i++ )
				{
					// Only states 1 to 19 are drawn. The source row is 304 - [4] * 16, so a [4] of
					// 2 uses row 272.
					if ( actorData[i][5] > 0 && actorData[i][5] < 20 )
						GameScreen.drawSpriteWorld( images[1], actorData[i][0] >> 8, actorData[i][1] >> 8, 16, 16, 0, 304 - actorData[i][4] * 16, 0 );
				}
			}

		// Items draw 16 px sprites from images[1], at row [4] * 16.
		for ( int i = 0; i < 7; i++ )
		{
			if ( itemTable[i][5] == 1 )
			{
				// Guards with a [4] of 40 to 43 share row 224; others use row [4] * 16.
				if ( itemTable[i][4] >= 40 && itemTable[i][4] <= 43 )
					GameScreen.drawSpriteWorld( images[1], ( itemTable[i][0] >> 8 ) - 8, ( itemTable[i][1] >> 8 ) - 8, 16, 16, 0, 224, 0 );
				else
					GameScreen.drawSpriteWorld( images[1], ( itemTable[i][0] >> 8 ) - 8, ( itemTable[i][1] >> 8 ) - 8, 16, 16, 0, itemTable[i][4] << 4, 0 );
			}
		}

		// Mode 5 draws the marker from row 240.
		if ( mode == 5 )
			GameScreen.drawSpriteWorld( images[1], ( markerX >> 8 ) - 8, ( markerY >> 8 ) - 8, 16, 16, 0, 240, 0 );

		if ( mode == 4 )
			drawGrid();

		// In mode 2, a gate image appears at (96, 400) once the boss passes 396 px.
		if ( mode == 2 && (platforms[1].y >> 8) > 396 )
			GameScreen.drawSpriteWorld( images[7], 96, 400, 48, 16, 0, 16, 0 );

		// Kinds 1 to 3 draw on every call. Kind 4 draws only on layer 1, and kind 0 only on layer
		// 2, which comes after the actors.
		if ( mode == 4 || mode == 2 || mode == 6 || mode == 0 )
			drawPlatforms( 1 );

		for ( int i = 0; i < NUM_BULLETS; i++ )
		{
			if ( bullets[i][5] != 0 )
			{
				// (dir + 2) & 7 wraps the 8 directions. Dir 7 gives entry 1, {1, 0}: source x 64,
				// transform 0.
				if ( bullets[i][4] == 0 || bullets[i][4] == 4 )
					GameScreen.drawSpriteWorld( images[0], ( bullets[i][0] >> 8 ) - 4, ( bullets[i][1] >> 8 ) - 4, 8, 8, 56 + ( shotFrames[(bullets[i][6] + 2) & 7][0] << 3 ), 36, shotFrames[(bullets[i][6] + 2) & 7][1] );

				if ( bullets[i][4] == 2 )
					GameScreen.drawSpriteWorld( images[0], ( bullets[i][0] >> 8 ) - 4, ( bullets[i][1] >> 8 ) - 4, 8, 8, 56 + ( shotFrames[(bullets[i][6] + 2) & 7][0] << 3 ), 44, shotFrames[(bullets[i][6] + 2) & 7][1] );
			}

			// The else-if chain belongs to the inner test, so every effect draws only while [2] is
			// nonzero. These coordinates are already pixels. For types 0 and 4, a [2] of 8 gives
			// row 0 and a [2] of 2 gives row 24, and the image rises by that same half-step.
			if ( sparks[i][2] != 0 )
				if ( sparks[i][3] == 0 || sparks[i][3] == 4 )
					GameScreen.drawSpriteWorld( images[7], sparks[i][0] - 4, ( sparks[i][1] - ( (8 - sparks[i][2]) >> 1 ) ), 8, 8, 48, ( (8 - sparks[i][2]) >> 1 ) << 3, 0 );
				else if ( sparks[i][3] == 1 )
					GameScreen.drawSpriteWorld( images[8], sparks[i][0] - 16 + 5, sparks[i][1] - 8, 22, 16, 0, ( 4 - sparks[i][2] ) << 4, 0 );
				else if ( sparks[i][3] == 2 )
					GameScreen.drawSpriteWorld( images[12], sparks[i][0] - 4, sparks[i][1] - 4, 8, 8, ( 6 - sparks[i][2] ) >> 1 << 3, 0, 0 );
		}

		// Parsed as mode == 1 || (mode == 5 && missionFlags[1] == 1). The same test further down
		// decides whether the spotlight mask is drawn.
		if ( mode == 1 || mode == 5 && missionFlags[1] == 1 )
		{
			if ( focusTimer > 0 )
			{
				// The thresholds run upward, so the last true test wins: a focusTimer of 12 sets 3,
				// then 2. While focusTimer is 1 to 5, the spotlight follows the active sprite instead
				// of a guard.
				if ( focusTimer > 5 )
					focusedItem = 3;

				if ( focusTimer > 10 )
					focusedItem = 2;

				if ( focusTimer > 15 )
					focusedItem = 1;

				if ( missionFlags[3] == 1 )
				{
					actors[activeIndex].state = 4;

					actors[activeIndex ^ 1].state = 4;
				}

				if ( focusTimer > 5 )
				{
					spotlightX = ( itemTable[focusedItem][0] >> 8 ) - GameScreen.cameraX;
					spotlightY = ( itemTable[focusedItem][1] >> 8 ) - GameScreen.cameraY;
				}
				else
				{
					spotlightX = (actors[activeIndex].x >> 8) - GameScreen.cameraX;
					spotlightY = (actors[activeIndex].y >> 8) - GameScreen.cameraY;
				}

				if ( focusTimer % 5 == 0 )
				{
					if ( focusTimer > 5 )
					{
						spawnSpark( itemTable[focusedItem][0] >> 8, itemTable[focusedItem][1] >> 8, 1 );

						// State 2 is not drawn, so the guard and its charge both disappear as the
						// spark plays.
						itemTable[focusedItem][5] = 2;

						// Marks a second guard at index [4] - 37. A [4] of 41 gives index 4; the
						// index stays inside the 7-entry table only for [4] from 40 to 43.
						itemTable[itemTable[focusedItem][4] + 3 - 40][5] = 2;
					}
					else
						spawnSpark( actors[activeIndex].x >> 8, actors[activeIndex].y >> 8, 1 );
				}

				// Decremented after this frame's effects, so the frame where it reaches 0 also
				// runs the level change below.
				focusTimer--;

				if ( focusTimer == 0 )
				{
					if ( missionFlags[3] == 1 )
					{
						mode++;

						saveState();

						briefingLoaded = 0;

						missionFlags[0] = 0;
						missionFlags[1] = 0;
						missionFlags[2] = 0;
						missionFlags[3] = 0;
						missionFlags[4] = 0;
						stateAfterLoading = 1;
						nextState = 2;
						screenState = 3;

						canvas.yieldThread();

						menuScreen = 1;

						releaseLevelFrames();

						images[2] = GameScreen.loadImage( images[2], imagePaths[2] );
						images[11] = GameScreen.loadImage( images[11], imagePaths[11] );
					} 
					else
					{
						missionFlags[0] = 0;
						missionFlags[1] = 0;
						missionFlags[2] = 0;
						missionFlags[3] = 0;
						missionFlags[4] = 0;

						releaseLevelFrames();

						loadMenuSprites();

						screenState = 1;
						menuScreen = 0;
					}					
				}
			}
			else
			{
				spotlightX = ( actors[activeIndex].x >> 8 ) - GameScreen.cameraX;
				spotlightY = ( actors[activeIndex].y >> 8 ) - GameScreen.cameraY + ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 );
			}

			// The window is 84 rows tall and 83 columns wide. The four 42x42 quadrants drawn
			// further down span the same spotlightX-42 to spotlightX+41.
			top = spotlightY - 42;
			bottom = spotlightY + 42;
			left = spotlightX - 42;
			right = spotlightX + 41;
		}

		// Actors are drawn in slot order, so later slots cover earlier ones.
		for ( int i = 0; i < actorCount; i++ )
		{
			// Sprites with state above 0 are drawn only while their centre is on screen. States -1
			// to -5 at index 2 and up fall to the else branch and draw row 272 whether or not
			// isInRect passes.
			if ( actors[i].state > 0 && isInRect( ( actors[i].x >> 8 ) - GameScreen.cameraX, ( actors[i].y >> 8 ) - GameScreen.cameraY, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight ) == 1 )
			{
				// In mode 6, slots 0 and 1 are drawn only while platforms[0].active is 0. Mode 1
				// also draws state 4, which other modes hide.
				if ( mode == 6 )
				{
					if ( i < 2 )
					{
						if ( platforms[0].active == 0 )
							drawChip( ( actors[i].x >> 8 ) - 9, ( actors[i].y >> 8 ) - 4 - 9, i );
					}
					else if ( actors[i].state != 4 )
							drawChip( ( actors[i].x >> 8 ) - 9, ( actors[i].y >> 8 ) - 4 - 9, i );
				}
				else if ( mode == 1 )
					drawChip( ( actors[i].x >> 8 ) - 9, ( actors[i].y >> 8 ) - 4 - 9, i );
				else if ( actors[i].state != 4 )
					drawChip( ( actors[i].x >> 8 ) - 9, ( actors[i].y >> 8 ) - 4 - 9, i );
			}
			else if ( i >= 2 && actors[i].state > -6 && actors[i].state < 0 )
				GameScreen.drawSpriteWorld( images[1], ( actors[i].x >> 8 ) - 8, ( actors[i].y >> 8 ) - 4 - 8, 16, 16, 0, 272, 0 );
		}

		int temp;

		// These draw after the actors, so the platforms and large sparks drawn here cover them.
		if ( mode == 6 || mode == 3 || mode == 5 )
		{
			drawPlatforms( 2 );

			for ( int i = 0; i < NUM_BULLETS; i++ )
			{
				if ( sparks[i][2] != 0 )
				{
					if ( sparks[i][3] == 2 )
						GameScreen.drawSpriteWorld( images[12], sparks[i][0] - 4, ( sparks[i][1] - 4 ), 8, 8, ( ( 6 - sparks[i][2] ) >> 1 ) << 3, 0, 0 );
					else if ( sparks[i][3] == 1 )
						GameScreen.drawSpriteWorld( images[8], sparks[i][0] - 16 + 5, ( sparks[i][1] - 8 ), 22, 16, 0, ( 4 - sparks[i][2] ) << 4, 0 );
				}
			}
		}

		// flicker alternates between 0 and 1 once per rendered frame.
		for ( int i = 0; i < NUM_PLATFORMS; i++ )
		{
			temp = platforms[i].flicker;

			temp ^= 1;
			platforms[i].flicker = temp;
		}

		if ( mode == 1 || mode == 5 && missionFlags[1] == 1 )
		{
			if ( markerActive == 1 )
				GameScreen.drawSpriteWorld( images[1], ( markerX >> 8 ) - 8, ( markerY >> 8 ) - 8, 16, 16, 0, 208, 0 );

			// The mask is filled after the world and sprites are drawn, so only the window stays
			// visible.
			GameScreen.fillScreenRect( 0, 0, GameScreen.screenWidth, top, 0xFF000000 );

			GameScreen.fillScreenRect( 0, bottom, GameScreen.screenWidth, GameScreen.screenHeight - bottom, 0xFF000000 );

			GameScreen.fillScreenRect( 0, top, left, bottom - top, 0xFF000000 );

			GameScreen.fillScreenRect( right, top, GameScreen.screenWidth - right, bottom - top, 0xFF000000 );

			GameScreen.drawRegionClipped( images[3], spotlightX - 42, spotlightY - 42, 42, 42, 0, 0, 0 );

			GameScreen.drawRegionClipped( images[3], spotlightX - 42, spotlightY, 42, 42, 0, 0, 2 );

			GameScreen.drawRegionClipped( images[3], spotlightX - 1, spotlightY - 42, 42, 42, 0, 0, 1 );

			GameScreen.drawRegionClipped( images[3], spotlightX - 1, spotlightY, 42, 42, 0, 0, 3 );
		}

		for ( int i = 0; i < NUM_BULLETS; i++ )
		{
			if ( bullets[i][5] != 0 && bullets[i][4] == 1 )
			{
				// Lift in pixels for type-1 bullets: a [9] of 61440 gives 20480 >> 11 = 10.
				temp = bullets[i][9] / 3 >> 11;

				// dirSteps has 8 entries, so [5] must stay within 0..7.
				GameScreen.drawSpriteWorld( images[7], ( bullets[i][0] >> 8 ) - 8, ( bullets[i][1] >> 8 ) - temp - 8, 16, 16, dirSteps[7 - bullets[i][5]] << 4, 0, 0 );
			}
		}

		// Reads targetX and targetY as screen pixels, the scale drawPlatforms writes.
		if ( actors[activeIndex].targetIndex != -1 && actors[activeIndex].selectedItem == 4 )
			GameScreen.drawRegionClipped( images[1], targetX - 8, targetY - 8, 16, 16, 0, 48, 0 );

		// black bars (letterbox)
		GameScreen.fillScreenRect( 0, 0, GameScreen.screenWidth, ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1, 0xFF000000 );
		// The bars are drawn after the world and before the HUD, so world images never show in
		// them but HUD text can.
		GameScreen.fillScreenRect( 0, GameScreen.screenHeight - ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ), GameScreen.screenWidth, ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1, 0xFF000000 );

		if ( mode == 0 )
		{
			// While a dialog is open, timeLeft keeps its last value.
			if ( dialogTimer == 0 )
				timeLeft = timeLimit - ( System.currentTimeMillis() - startTime ) / 1000L;

			if ( timeLeft >= 0 && dialogTimer == 0 && missionFlags[1] != 1 )
			{
				String timeText = new StringBuffer().append("").append( timeLeft ).toString();

				drawText( timeText, GameScreen.screenWidth >> 1, 5, 2 );
			}
		}

		if ( mode == 5 && missionFlags[2] == 1 )
		{
			// Here the value is also held while focusTimer counts down.
			if ( dialogTimer == 0 && focusTimer == 0 )
				timeLeft = timeLimit - ( System.currentTimeMillis() - startTime ) / 1000L;

			if ( timeLeft >= 0 && dialogTimer == 0 )
			{
				String timeText = new StringBuffer().append("").append( timeLeft ).toString();

				drawText( timeText, GameScreen.screenWidth >> 1, 5, 2 );
			}
		}

		String countText;

		if ( appendFlag == 0 )
		{
			int weaponSrcY, followSrcY;

			if ( actors[activeIndex].selectedItem < 20 )
				weaponSrcY = actors[activeIndex].selectedItem << 4;
			else
				weaponSrcY = 0;

			// The slot background at row 192 goes down first and the weapon icon over it. A weapon
			// of 20 and above falls back to row 0.
			GameScreen.drawRegionClipped( images[1], GameScreen.screenWidth - 1 - 16, 1, 16, 16, 0, 192, 0 );

			GameScreen.drawRegionClipped( images[1], GameScreen.screenWidth - 1 - 16, 1, 16, 16, 0, weaponSrcY, 0 );

			if ( actors[activeIndex].following == 0 )
				followSrcY = 160;
			else
				followSrcY = 176;

			GameScreen.drawRegionClipped( images[1], GameScreen.screenWidth - 1 - 32, 1, 16, 16, 0, 192, 0 );

			GameScreen.drawRegionClipped( images[1], GameScreen.screenWidth - 1 - 32, 1, 16, 16, 0, followSrcY, 0 );

			// The active character's panel is drawn last so it sits on top; the other one appears
			// only while twoCharacters is 1.
			if ( activeIndex == 0 )
			{
				if ( twoCharacters == 1 )
					drawPanel( 9, 5, 1, actors[1].health );

				drawPanel( 1, 1, 0, actors[0].health );
			}
			else
			{
				drawPanel( 9, 5, 0, actors[0].health );

				if ( twoCharacters == 1 )
					drawPanel( 1, 1, 1, actors[1].health );
			}

			if ( activeIndex == 1 )
			{
				drawText( "JUNIOR", 1, 28, 1 );

				if ( actors[1].selectedItem < 4 )
				{
					countText = new StringBuffer().append("").append( actors[1].itemCount[actors[1].selectedItem] ).toString();

					drawText( countText, GameScreen.screenWidth - 1 - 16, 20, 1 );
				}
			}
			else
			{
				drawText( "RAGMAN", 1, 28, 1 );

				if ( actors[0].selectedItem < 4 || actors[0].selectedItem == 6 )
				{
					countText = new StringBuffer().append("").append( actors[0].itemCount[actors[0].selectedItem] ).toString();

					drawText( countText, GameScreen.screenWidth - 1 - 16, 20, 1 );
				}
			}
		}
		else
		{
			if ( twoCharacters == 1 )
				drawPanel( -14, GameScreen.screenHeight - ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) - 23, 1, actors[1].health );

			drawPanel( -22, GameScreen.screenHeight - ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) - 27, 0, actors[0].health );
		}

		if ( actors[activeIndex].selectedItem < 4 )
		{
			countText = new StringBuffer().append("").append( actors[activeIndex].itemCount[actors[activeIndex].selectedItem] ).toString();

			drawText( countText, GameScreen.screenWidth - 1 - 16, 20, 1 );
		}

		String warningText;

		// The warning shows when either character has less than 5 health, except in mode 0.
		if ( mode != 0 && ( actors[activeIndex].health < 5 || actors[activeIndex ^ 1].health < 5 ) )
			if ( screenTicks % 2 == 0 )
			{
				warningText = new StringBuffer().append( labels[4][4] ).append( "!" ).toString();

				// Each glyph counts as 8 px, so length << 2 is half the text width: 7 characters
				// start 28 px left of centre.
				drawText( warningText, ( GameScreen.viewWidth >> 1 ) - ( warningText.length() << 2 ), ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) + ( GameScreen.viewHeight - 25 ), 1 );
			}

		// The two help lines sit 8 px apart and blink on even screenTicks values.
		if ( dialogTimer == 0 )
			if ( helpStage > 1 )
			{
				if ( screenTicks % 2 == 0 )
				{
					drawText( labels[4][2], ( GameScreen.viewWidth >> 1 ) - ( labels[4][2].length() << 2 ), ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) + ( GameScreen.viewHeight - 17 ), 1 );

					drawText( labels[4][7], ( GameScreen.viewWidth >> 1 ) - ( labels[4][7].length() << 2 ), ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) + ( GameScreen.viewHeight - 9 ), 1 );
				}
			}
			else if ( helpStage == 1 )
			{
				if ( screenTicks % 2 == 0 )
				{
					drawText( labels[4][3], ( GameScreen.viewWidth >> 1 ) - ( labels[4][3].length() << 2 ), ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) + ( GameScreen.viewHeight - 17 ), 1 );

					drawText( labels[4][8], ( GameScreen.viewWidth >> 1 ) - ( labels[4][8].length() << 2 ), ( ( GameScreen.screenHeight - GameScreen.viewHeight ) >> 1 ) + ( GameScreen.viewHeight - 9 ), 1 );
				}
			}
	}


    // Linear congruential generator
    private static final int nextRandom() {
        // int overflow wraps silently, so the seed cycles through the full 32-bit range. Signed
        // division keeps the sign, so results fall in -32767..32767, not only 0..32767.
        randomSeed = (randomSeed * 1103515245 + 12345);
        return (((randomSeed / 65536) % 32768));
    }

    private static final void drawPlatforms(int layer) {
        int remaining = 0, startX = 0;
        int startY = 0;
        int endX = 0;
        int edgeX1 = 0, edgeY1 = 0;
        int edgeX2 = 0, edgeY2 = 0;
        int endY = 0;
        int ratio = 0;
        // Reads platforms[0..5] and platforms[1] directly, so the array must hold at least six
        // entries.
        for (int i = 0; i < NUM_PLATFORMS; i++) {
            if (platforms[i].state != 0) {
                if (platforms[i].kind == 0 && layer == 2) {
                    if (mode == 3) {
                        // Distance squared of 256 or more moves the shake to its largest step.
                        if (distanceSquared(platforms[1].x, platforms[1].y, platforms[1].waypointX[0], platforms[1].waypointY[0]) >> 8 != 0) {
                            shiftX = 2 << 3;
                            shiftY = 2 << 2;
                        } else {
                            shiftX = 1 << 2;
                            shiftY = 1 << 1;
                        }
                    } else {
                        remaining = platforms[i].waypointCount - platforms[i].phase;
                        // Shake shrinks as the count runs out. With 3 remaining, shiftX = 24 and
                        // shiftY = 12; 4 or more stays at 16 and 8.
                        if (remaining < 4) {
                            shiftX = remaining << 3;
                            shiftY = remaining << 2;
                        } else {
                            shiftX = 2 << 3;
                            shiftY = 2 << 2;
                        }
                    }
                    // Any cooldown below 5 is pushed back to 7, so it stays at 5 or above while
                    // this platform is drawn.
                    if (platforms[i].cooldown < 5) {
                        platforms[i].cooldown = 7;
                    }
                    if (platforms[i].active == 1) {
                        // Each sprite is drawn as two halves from one source region, one ending at
                        // x and one starting at x, with the last argument 0 and then 1.
                        canvas.drawSpriteWorld(images[6], (platforms[i].x >> 8) - 8 - shiftX, (platforms[i].y >> 8) - 13 + shiftY, 8, 26, 0, 71, 0);
                        canvas.drawSpriteWorld(images[6], (platforms[i].x >> 8) - shiftX, (platforms[i].y >> 8) - 13 + shiftY, 8, 26, 0, 71, 1);
                    }
                    canvas.drawSpriteWorld(images[6], (platforms[i].x >> 8) - 14, (platforms[i].y >> 8) - 20, 14, 41, 0, 0, 0);
                    canvas.drawSpriteWorld(images[6], platforms[i].x >> 8, (platforms[i].y >> 8) - 20, 14, 41, 0, 0, 1);
                    if (platforms[i].active == 1) {
                        // The armed overlay is drawn on even ticks only, so it flickers.
                        if (screenTicks % 2 == 0) {
                            canvas.drawSpriteWorld(images[6], (platforms[i].x >> 8) - 14, (platforms[i].y >> 8) - 22, 14, 40, 0, 41, 0);
                            canvas.drawSpriteWorld(images[6], platforms[i].x >> 8, (platforms[i].y >> 8) - 22, 14, 40, 0, 41, 1);
                        }
                    }
                }
                if (platforms[i].kind == 1) {
                    canvas.drawSpriteWorld(images[5], (platforms[i].x >> 8) - 13, (platforms[i].y >> 8) - 19, 13, 36, 0, 0, 0);
                    canvas.drawSpriteWorld(images[5], platforms[i].x >> 8, (platforms[i].y >> 8) - 19, 13, 36, 0, 0, 1);
                }
                if (platforms[i].kind == 2) {
                    canvas.drawSpriteWorld(images[5], platforms[i].x >> 8, platforms[i].y >> 8, 5, 38, 13, 0, 0);
                    canvas.drawSpriteWorld(images[5], (platforms[i].x >> 8) + 5, platforms[i].y >> 8, 5, 38, 13, 0, 1);
                }
                if (platforms[i].kind == 3) {
                    canvas.drawSpriteWorld(images[4], (platforms[i].x >> 8) - 11, (platforms[i].y >> 8) - 13, 11, 26, 0, 0, 0);
                    canvas.drawSpriteWorld(images[4], platforms[i].x >> 8, (platforms[i].y >> 8) - 13, 11, 26, 0, 0, 1);
                }
                if (platforms[i].kind == 4 && layer == 1) {
                    canvas.drawSpriteWorld(images[4], (platforms[i].x >> 8) - 14, (platforms[i].y >> 8) - 19, 14, 34, 0, 26, 0);
                    canvas.drawSpriteWorld(images[4], platforms[i].x >> 8, (platforms[i].y >> 8) - 19, 14, 34, 0, 26, 1);
                }
                if (guns[0].active != 0) {
                    // x/y offsets per pose, 8.8 fixed point
                    int[] offsets = {0x8200, 0, 0x8000, 0x1600, 0x7A00, 0x2C00,
                            0x7000, 0x4100, 0x6300, 0x5300, 0x5300, 0x6300, 0x4100, 0x7000, 0x2C00, 0x7A00,
                            0x1600, 0x8000, 0, 0x8200, -0x1600, 0x8000, -0x2C00, 0x7A00, -0x4100, 0x7000, -0x5300,
                            0x6300, -0x6300, 0x5300, -0x7000, 0x4100, -0x7A00, 0x2C00, -0x8000, 0x1600, -0x8200, 0, -0x8000,
                            -0x1600, -0x7A00, -0x2C00, -0x7000, -0x4100, -0x6300, -0x5300, -0x5300, -0x6300, -0x4100,
                            -0x7000, -0x2C00, -0x7A00, -0x1600, -0x8000, 0, -0x8200, 0x1600, -0x8000, 0x2C00, -0x7A00,
                            0x4100, -0x7000, 0x5300, -0x6300, 0x6300, -0x5300, 0x7000, -0x4100, 0x7A00, -0x2C00, 0x8000, -0x1600};
                    // offsets holds 36 (x, y) pairs, so guns[0].frame must be 0..35. Each point
                    // lies about 130 px from the gun.
                    targetX = (guns[0].x >> 8) - GameScreen.cameraX + (offsets[guns[0].frame << 1] >> 8);
                    targetY = (guns[0].y >> 8) - GameScreen.cameraY + (offsets[(guns[0].frame << 1) + 1] >> 8);
                    // Clip the aim line against the right edge
                    if (targetX > GameScreen.viewWidth) {
                        startX = (guns[0].x >> 8) - GameScreen.cameraX;
                        startY = (guns[0].y >> 8) - GameScreen.cameraY;
                        endX = targetX;
                        endY = targetY;
                        edgeX1 = GameScreen.viewWidth;
                        edgeY1 = canvas.viewY;
                        edgeX2 = GameScreen.viewWidth;
                        edgeY2 = canvas.viewY + canvas.viewHeight;
                        // Shift binds looser than minus, so the whole cross-product difference is
                        // scaled by 256. The edge is vertical, so this reduces to (edgeX - startX)
                        // * 256 / (endX - startX). With startX 100, endX 250 and edgeX 176, ratio
                        // = 129 and targetX = 100 + 75 = 175.
                        ratio = ((edgeX2 - edgeX1) * (startY - edgeY1) - (edgeY2 - edgeY1) * (startX - edgeX1) << 8) /
                                ((edgeY2 - edgeY1) * (endX - startX) - (edgeX2 - edgeX1) * (endY - startY));
                        targetX = startX + (ratio * (endX - startX) >> 8);
                        targetY = startY + (ratio * (endY - startY) >> 8);
                    }
                    // Clip the aim line against the left edge
                    if (targetX <= 0) {
                        startX = (guns[0].x >> 8) - GameScreen.cameraX;
                        startY = (guns[0].y >> 8) - GameScreen.cameraY;
                        endX = targetX;
                        endY = targetY;
                        edgeX1 = 0;
                        edgeY1 = canvas.viewY;
                        edgeX2 = 0;
                        edgeY2 = canvas.viewY + canvas.viewHeight;
                        ratio = ((edgeX2 - edgeX1) * (startY - edgeY1) - (edgeY2 - edgeY1) * (startX - edgeX1) << 8) /
                                ((edgeY2 - edgeY1) * (endX - startX) - (edgeX2 - edgeX1) * (endY - startY));
                        targetX = startX + (ratio * (endX - startX) >> 8);
                        targetY = startY + (ratio * (endY - startY) >> 8);
                    }
                    // Keeps the aim point 8 px inside the view vertically. The top clamp runs
                    // last, so it wins when viewHeight is under 16.
                    if (targetY > canvas.viewY + canvas.viewHeight - 8) {
                        targetY = canvas.viewY + canvas.viewHeight - 8;
                    }
                    if (targetY < canvas.viewY + 8) {
                        targetY = canvas.viewY + 8;
                    }
                }
            }
        }
    }

    private static final void drawGrid() {
        // A zero in bounds[4] runs the spawn once. Setting it to -1 stops this branch and the
        // drawing branch below.
        if (bounds[4] == 0) {
            if (screenTicks % 4 == 0) {
                bounds[5]++;
            }
            if (bounds[5] > 2) {
                bounds[5] = 2;
            }
            for (int row = 0; row < 4; row++) {
                for (int i = 0; i < 3; i++) {
                    // Spawns a 3 by 4 grid of sparks on 14 by 9 px cells. bounds[0] and bounds[1]
                    // are 8.8, so 112 << 8 places the grid at x = 112.
                    spawnSpark((bounds[0] >> 8) + i * 14, (bounds[1] >> 8) + row * 9, 1);
                }
            }
            bounds[4] = -1;
        }
        if (bounds[4] > 0) {
            int srcY;
            // Alternates the source row each tick to make the grid flash.
            if (screenTicks % 2 == 0) {
                srcY = 39;
            } else {
                srcY = 48;
            }
            for (int row = 0; row < 4; row++) {
                for (int i = 0; i < 3; i++) {
                    canvas.drawSpriteWorld(images[5], (bounds[0] >> 8) + i * 14, (bounds[1] >> 8) + row * 9, 14, 9, 0, srcY, 0);
                }
            }
        }
    }

    private static final void drawPanel(int x, int y, int frame, int health) {
        // frame picks the 24 px panel row: 0 for character 0 and 1 for character 1.
        canvas.drawRegionClipped(images[9], x, y, 32, 24, 0, frame * 24, 0);
        // Covers 10 - health bars, 2 px apart, in opaque dark red. With health 7, lines fall at
        // y+2, y+4 and y+6; health 10 or more draws none.
        for (int i = 0; i < 10 - health; i++) {
            canvas.drawLineColor(x + 26, y + 2 + (i << 1), x + 29, y + 2 + (i << 1), 0xFF3F0000);
        }
    }

    private static final void drawChip(int x, int y, int actorIndex) {
        // Adding 4 turns the rotation half a turn, and & 7 wraps it into 0..7, negative values
        // included.
        int pose = chipFrames[(actors[actorIndex].direction + 4) & 7][0];
        int mirror = chipFrames[(actors[actorIndex].direction + 4) & 7][1];
        int frameIndex;
        // Two frames per pose, picked by walkFrame parity. Actors with an index above 1 use the
        // second block of ten.
        frameIndex = (pose << 1) + (actors[actorIndex].walkFrame & 1);
        if (actorIndex > 1) {
            frameIndex += 10;
        }
        // spriteRects rows are read as left, top, right, bottom, x offset and y offset.
        canvas.drawSpriteWorld(images[0], x + spriteRects[frameIndex][4] + 9, y + spriteRects[frameIndex][5], spriteRects[frameIndex][2] - spriteRects[frameIndex][0], spriteRects[frameIndex][3] - spriteRects[frameIndex][1], spriteRects[frameIndex][0], spriteRects[frameIndex][1], mirror);
    }

    private static final void saveState() {
        try {
            // The store is deleted first, so setRecord(1) below fails and addRecord makes record 1
            // in the fresh store.
            RecordStore.deleteRecordStore("V");
        } catch (RecordStoreException e) {
        }
        try {
            byte buf[];
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Four ints in this order, 16 bytes. loadState must read the same order.
                dos.writeInt(mode);
                dos.writeInt(soundOption);
                dos.writeInt(languageChosen);
                dos.writeInt(language);
                buf = baos.toByteArray();
                dos.close();
            } catch (IOException e) {
                // The IOException is turned into a RecordStoreException so the outer catch drops
                // the save as a whole.
                throw new RecordStoreException();
            }
            try {
                // Opened with create set, since the store was deleted above.
                recordStore = RecordStore.openRecordStore("V", true);
            } catch (RecordStoreException ex) {
            }
            try {
                recordStore.setRecord(1, buf, 0, buf.length);
            } catch (RecordStoreException ex) {
                recordStore.addRecord(buf, 0, buf.length);
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException E) {
                }
                recordStore = null;
            }
        } catch (RecordStoreException e) {
        }
    }

    private static final void loadState() {
        try {
            // Creating the store on first run leaves it empty. getRecord(1) then throws, and all
            // fields keep their current values.
            recordStore = RecordStore.openRecordStore("V", true);
            byte buf[];
            buf = recordStore.getRecord(1);
            if (buf != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(bais);
                    // A short record stops at EOF. Fields read before it are updated, and later
                    // ones stay as they were.
                    mode = dis.readInt();
                    soundOption = dis.readInt();
                    languageChosen = dis.readInt();
                    language = dis.readInt();
                    dis.close();
                } catch (IOException ex2) {
                }
            }
        } catch (RecordStoreException ex) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException E) {
            }
            recordStore = null;
        }
    }
}
