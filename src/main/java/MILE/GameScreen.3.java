package MILE;

class GameScreen{

    static final int NUM_BULLETS = 16;
    static final int NUM_ENEMIES = 10;
    static final int NUM_PLATFORMS = 6;
    static final int SIZE_ENEMIES = 7;

    /**
     * Sine of i*22.5 degrees scaled to the 16-bit signed range, 16 steps per turn; index 2 holds
     * 23170, about 0.707*32767, and index 12 holds -32768.
     */
    static final short[] sinTable = { 
        0, (short)12539, (short)23170, (short)30273, 
        (short)32767, (short)30273, (short)23170, (short)12539, 
        -1, (short)-12540, (short)-23171, (short)-30274, 
        (short)-32768, (short)-30274, (short)-23171, (short)-12540 
    };

    static Canvas canvas;

    Slot[] slots = new Slot[4];

    // Control variables
    static byte gameState = 1;
    static byte combatState = 1;

    static int stageStep = 0; 
    static int gcCounter = 0;
 
    static int mapRows = 0;
    static int selectedRow = -1;
    static int mapColumns = -1;
    static int flashFrames = 0;
    static int fallFrames = 0;
    static int hitFrames = 0;

    static int knockFrames;

    static int pendingUpdate = 0;
    static int convertTimer = 0;

    static int phase = 0;
    static int mode = 0;
    static int difficulty = 3;
    static int activeIndex2 = -1;

    static int stepCount = 0;
    static int actionCount = 0;
    static int eventCount = 0;
    static int loading = 0;
    static int hitCount = 0;
    static int loadStep = 0;
    static int animFrame = 0;
    static int moveCount = 0;
    static int noteIndex = 0;
    static int overlayTimer = 0;
    static int velocityX = 0;
    static int velocityY = 0;
    static int rowCount = 0;
    static int colCount = 0;

    // Number of objects of each type
    static int spriteCount2 = 13;
    static int enemyCount = 5;

    // Objects
    static Sprite[] sprites;

    static Enemy[] enemies;
    static Platform[] platforms;
    static int[][] bullets;
    static int[][] actorData;
    static int[][] guardTable;
    static int[][] cooldowns;
    static Node[] cells;
    static int miniMapX = 51200;
    static int bufferSize = 65536;
    static int bufferStep = 1;
    static int bufferPos = 0;
    static byte[] flags = {0,0,0,0,0};
    static int bufferSize2 = 0;
    static int frameDelay = 576;
    static long accumulatorA = 0;
    static long startTime = 0;
    static long scrollY = 30;
    static int activeIndex = 0;
    static byte musicTrack = 0;

    static byte[] cellLinks;
    static byte[][] tileMap;

    static int bossPhase = 0;

    static int highScore = 0;
    static int viewWidth = 2048;
    static int viewHeight = 512;
    static int viewWidth2 = 4096;
    static int viewHeight2 = 1024;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 0;
    static int clipHeight = 0;
    static byte[] screenBuffer;
    static byte[] mapBytes;
    
    private static final void loadMapData(int level) {
		mapBytes = new byte[20000];
		loadMap("/M/map");

		// The 20000-byte buffer is only needed while loadMap runs; dropping it lets it be
		// collected before the stage allocations that follow.
		mapBytes = null;

		if (mode == 6) {
			int i, j, por;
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
			por = 0;
			// tileMap must already hold at least 178 by 11 entries; the highest first index
			// reached is 176 and the highest second index 10.
			for (i = 0; i < tileGroups.length; i++) {
				// tileIndex[j][1] is the first tileMap index for the group's first pattern, and
				// each later pattern lands one index higher. Group 0 puts patterns 0..2 at 168,
				// 169 and 170 with second-index offset 0.
				for (j = tileGroups[i][0]; j <= tileGroups[i][1]; j++) {
					for (int x = tileGroups[i][2]; x <= tileGroups[i][3]; x++) {
						// Each pattern runs along the second tileMap index from tileIndex[j][0];
						// -1 leaves the value loadMap put there, and an empty pattern writes
						// nothing but still advances por.
						for (int y = 0; y < tilesData[x].length; y++) {
							if (tilesData[x][y] != -1) {
								tileMap[por + tileIndex[j][1]][y
								                               + tileIndex[j][0]] = (byte) tilesData[x][y];
							}
						}
						por++;
					}
					// Every tileIndex entry of a group restarts at its own base, so one set of
					// patterns can be stamped in several places.
					por = 0;
				}
				por = 0;
			}
			
			// Runs after stamping, but no stamped value falls in these ranges, so only values read
			// by loadMap are collapsed to 3.
			for (i = 0; i < colCount; i++) {
				for (j = 0; j < rowCount; j++) {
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
		loading = 1;
		loadStep = 0;

		if (mode == 4 || mode == 6) {
			if (mode == 6)
				difficulty = 8;
			else
				difficulty = 5;
			colCount = 178;
			rowCount = 11;
			spriteCount2 = 18;
		} else if (mode == 1
				|| (mode == 5 && flags[1] == 1)) {
			difficulty = 2;
			colCount = 32;
			rowCount = 16;
			spriteCount2 = 15;
			enemyCount = 5;
		} else if (mode == 3 || mode == 5) {
			stageStep = 0;
			difficulty = 4;
			colCount = 48;
			rowCount = 11;
			spriteCount2 = 15;
		} else if (mode == 0) {
			difficulty = 1;
			colCount = 32;
			rowCount = 11;
			spriteCount2 = 13;
			enemyCount = 39;
		} else if (mode == 2) {
			difficulty = 1;
			colCount = 32;
			rowCount = 11;
			spriteCount2 = 7;
		} else if (mode == 1) {
			difficulty = 2;
			colCount = 32;
			rowCount = 16;
			spriteCount2 = 15;
			enemyCount = 5;
		}
        
        // Mode 5 with flags[1] set keeps the previous sprites array, so that array must already
        // have at least 15 slots; the loop below still replaces every Sprite in it.
        if ((mode != 5 || flags[1] != 1))
            sprites = new Sprite[spriteCount2];
        
        // enemyCount is only assigned in modes 0 and 1 and in mode 5 with flags[1] set; other
        // modes keep the count from the previous stage.
        actorData = new int[enemyCount][SIZE_ENEMIES];
        // Must follow the mode branch, since mode 6 stamping relies on the colCount and rowCount
        // set above.
        loadMapData(difficulty);

        cells = new Node[70];
        for (int i = 0; i < 70; i++)
            cells[i] = new Node();

        guardTable = new int[7][7];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                guardTable[i][j] = 0;
            }
        }

        bullets = new int[NUM_BULLETS][13];
        cooldowns = new int[NUM_BULLETS][4];
        for (int i = 0; i < NUM_BULLETS; i++) {
            for (int j = 0; j < 13; j++) {
                bullets[i][j] = 0;
            }
            for (int j = 0; j < 4; j++) {
                cooldowns[i][j] = 0;
            }
        }

        enemies = new Enemy[NUM_ENEMIES];
        for (int i = 0; i < NUM_ENEMIES; i++) {
            enemies[i] = new Enemy();
            enemies[i].active = 0;
        }

        platforms = new Platform[NUM_PLATFORMS];
        for (int i = 0; i < NUM_PLATFORMS; i++) {
            platforms[i] = new Platform();
            platforms[i].active = 0;
        }

        // The map buffer is only reloaded when the tile set changes
        if ( activeIndex2 != difficulty) {
            if( mode == 1 
                || (mode == 5 && flags[1] == 1) ){
                // Two bytes per tile in each direction: mode 1 gives 32*64 = 2048 bytes. The next
                // branch adds five rows, so mode 3 gives 32*96 = 3072. Modes 4 and 6 use a fixed
                // width of 64, giving 2048.
                bufferSize2 = (rowCount * 2) * (colCount * 2);
            } else if ( mode ==2 ||mode == 0 || mode == 3
                || (mode == 5 )
                ){
                bufferSize2 = ((rowCount + 5) * 2) * (colCount * 2);
            } else if (mode == 6 || mode == 4) {
                bufferSize2 = ((rowCount + 5) * 2) * 64;
            }

			// The old buffer is released and a collection requested before allocating, so old and
			// new buffers need not fit in memory together.
			if (cellLinks != null) {
				cellLinks = null;
				System.gc();
			}
			cellLinks = new byte[bufferSize2];

			if (mode == 5 && flags[1] == 1)
				canvas.loadResource(
						"/M/Z2",
						cellLinks);
			else if (mode == 5)
				canvas.loadResource(
						"/M/Z4",
						cellLinks);
			else
				canvas.loadResource(
						"/M/Z"
								+ (mode + 1),
						cellLinks);

			prepareMap();
		}
		// Clouds
		final int CLOUDS_Y=32;
		// Mode 0 gives 32*64 = 2048, so screenBuffer gets 512 bytes; mode 6 gives 32*356 = 11392,
		// so 2848 bytes.
		int widthC = CLOUDS_Y * ((colCount<<1));
		screenBuffer = new byte[(widthC)>>2];

		// Tiles are 16 pixels; mode 0 gives viewWidth 176 and viewHeight 512, doubled below.
		viewWidth = rowCount << 4;
		viewHeight = colCount<<4;
		viewWidth2 = viewWidth << 1;
		viewHeight2 = viewHeight << 1;

		if(mode==2)
			canvas.loadResource("/M/C1",screenBuffer);
		else if(mode==5 && flags[1]==1)
			canvas.loadResource("/M/C2",screenBuffer);
		else if(mode==5)
			canvas.loadResource("/M/C4",screenBuffer);
		else
			canvas.loadResource("/M/C"+(difficulty),screenBuffer);
		activeIndex2 = difficulty;

        frameDelay = 576;

		//Set the initial properties
		for (int i = 0; i < spriteCount2; i++) {
			sprites[i] = new Sprite();
			
			// -128 in 1/256-pixel units, so x >> 8 reads as -1.
			sprites[i].x = sprites[i].prevX = sprites[i].y = sprites[i].prevY = 0xFFFFFF80;
			sprites[i].direction = 2;
			sprites[i].state = 0;
			sprites[i].frame = 0;
			sprites[i].speed = 0x1000;
			sprites[i].target[0] = 0;
			sprites[i].target[1] = -1;
			sprites[i].timer = 0;
			sprites[i].targetIndex = -1;
			sprites[i].jump = 0;
			sprites[i].counter = 0;
			if (i < 2) {
				sprites[i].health = 10;
			} else {
				sprites[i].health = 3;
				sprites[i].attackRange = 10;
				sprites[i].attackPower = 3;
			}

			sprites[i].hitTimer = 0;
			sprites[i].abilities[0] = 1;
			sprites[i].abilities[1] = 1;
			sprites[i].abilities[2] = 1;
			sprites[i].abilities[3] = 0;
			sprites[i].abilities[4] = 0;
			sprites[i].abilities[5] = 1;
			sprites[i].abilities[6] = 0;
			sprites[i].abilities[7] = 0;
			sprites[i].abilities[8] = 0;
			sprites[i].abilities[9] = 0;
			if (i < 2) {
				sprites[i].stats[0] = 50;
				sprites[i].stats[1] = 3;
				sprites[i].stats[2] = 5;
			}

		}

        for (int i = 0; i < NUM_PLATFORMS; i++) {
            platforms[i].active = 0;
        }

        // Cleared before the stage init, so initSecondStage can set guardTable[0][5] afterwards.
        for (int i = 0; i < 7; i++)
            guardTable[i][5] = 0;

        //Clear the enemies array
        if (mode == 0 || mode == 1 
            || (mode == 5)
            || mode == 4) {
            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < SIZE_ENEMIES; j++)
                    actorData[i][j] = 0;
            }
        }

        musicTrack=0;
		// Mode 5 with flags[1] set keeps flags[0] and flags[1] and restarts scrolling at 30; every
		// other stage clears all five flags.
		if (mode == 5 && flags[1] == 1) {
			flags[2] = 0;
			flags[3] = 0;
			flags[4] = 0;
			scrollY = 30;
			accumulatorA = scrollY;
		} else {
			flags[0] = 0;
			flags[1] = 0;
			flags[2] = 0;
			flags[3] = 0;
			flags[4] = 0;
		}

		accumulatorA = scrollY;

		// The inits for modes 4 and 6 switch gameState back to 1 after they run.
		gameState = 0;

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
			loadStageThree();
			gameState = 1;
		}

		if (mode == 5)
			applyVariant();

		if (mode == 6) {
			initLevel();
			gameState = 1;
		}

		bossPhase = 0;
		activeIndex = 0;

		short a = sinTable[0];
		loading = 0;

        canvas.setViewport(0,0,viewWidth,viewHeight);
		clipX = 0;
		clipY = 0;
		clipWidth = viewWidth;
		clipHeight = viewHeight;
		// Positions carry 8 fraction bits; the camera starts 8 pixels up and left of sprites[0] as
		// the stage init left it.
		canvas.setCamera((sprites[0].x >> 8) - 8,(sprites[0].y >> 8) - 8, 1);
		canvas.states[8] = 0;

		pendingUpdate = 0;

		highScore = 1;
        canvas.refresh();
}

private static final void initFirstStage() {
        combatState = 1;

		// setTileInfo(item, x, y, tileQuantity, row, column, width)
		setTileInfo(0, 0x3000, 0x1a000, 1, 6, 0, 10);
		
        sprites[0].abilities[1] = 0;
		sprites[0].abilities[2] = 0;
		sprites[0].abilities[5] = 0;
		sprites[0].abilities[7] = 1;
		
        sprites[0].stats[1] = 0;

        animFrame = 0;
        
        platforms[0].x = 0x9000;
        platforms[0].y =  0x17000;
        platforms[0].w = 0x1400;
        platforms[0].h =  0x1400;
        platforms[0].speed = 3;
        platforms[0].active = 0;
        platforms[0].tile = 6;
        platforms[0].phase = 0;
        platforms[0].timer = 0;
        platforms[0].step = 0;

        // Passed 2048 units, half a tile or 8 pixels, less than the platform's y.
        setActorInfo(0, platforms[0].x, platforms[0].y - 2048, 0xc, 0x6, 0x1b, 0x1, 0x1);

        // Path of the platform
        platforms[0].pointCount = 7;
        platforms[0].pathX = new int[platforms[0].pointCount];
        platforms[0].pathX[0] = 36864;
        platforms[0].pathX[1] = 41984-1024;
        platforms[0].pathX[2] = 41984-1024;
        platforms[0].pathX[3] = 36864;
        platforms[0].pathX[4] = 36864;
        platforms[0].pathX[5] = 41984-1024;
        platforms[0].pathX[6] = 41984-1024;
        
        
        platforms[0].pathY = new int[platforms[0].pointCount];
        platforms[0].pathY[0] = 20480*4;
        platforms[0].pathY[1] = 4096*17;
        platforms[0].pathY[2] = 4096*13;
		platforms[0].pathY[3] = 4096*11;
		platforms[0].pathY[4] = 4096*5;
		platforms[0].pathY[5] = 4096*3;
		platforms[0].pathY[6] = 0;

        // Enemy positions in tiles, as x,y pairs
        int [] pp = {1,20,5,22, 10,19,9,23, 6,18,5,12, 6,12, 4,14, 6,14,  6,16,  3,16,  4,4,  5,4,  6,4, 
                        4,5,  5,5,  6,5, 4,6,  5,6,  6,6, 5,0,  6,0,  7,0, 5,1,  6,1,  7,1, 5,2,  6,2,  7,2, 8,3, 10,6,7 , 8,10, 12,8,  18,2, 3,2,  7,0,  10,2, 12,2, 17};

        for(int i = 0; i < enemyCount; i++){
            // Tile coordinate times 16 pixels times 256 sub-units; pair (1,20) becomes (4096,
            // 81920), pixel (16, 320). pp holds exactly 78 values, two for each of the 39 actors
            // of mode 0.
            actorData[i][0x0] = pp[i*2]*0x10*0x100;
            actorData[i][0x1] = pp[i*2+1]*0x10*0x100;
            actorData[i][0x2] = 4096; actorData[i][0x3] = 4096;
            actorData[i][0x4] = 0;
            actorData[i][0x5] = -1;
            actorData[i][0x6] = 0;
        }

        pp = null;
        for (int i = 0; i < 5; i++) {
            actorData[i][0x5] = 0x1;
            actorData[i][0x4] = 0x1;
        }
        // Entries 5..10 keep -1 in slot 5. These loops reach index 38, so they rely on the 39
        // actors mode 0 allocates.
        for (int i = 11; i < 29; i++) {
            actorData[i][0x5] = 0x2;
        }
        for (int i = 29; i < 39; i++) {
            actorData[i][0x5] = 0x9;
        }

        startTime = System.currentTimeMillis();
        bufferPos = 0;
		scrollY = 30;
		accumulatorA = scrollY;
    }

    private static final void initSecondStage() {
		setTileInfo(0, 0x5800, 0x19000, 1, 6, 0, 10);
		setTileInfo(1, 0x5800, 0x1b000, 1, 6, 0, 10);
		sprites[0].abilities[1] = 0;
		sprites[0].abilities[2] = 0;
		sprites[0].abilities[5] = 1;
		sprites[0].abilities[7] = 1;
		sprites[1].abilities[1] = 0;
		sprites[1].abilities[2] = 0;
		sprites[1].abilities[5] = 1;
		sprites[1].abilities[7] = 1;
        animFrame = 1;
		
		guardTable[0][5] = 1;
        guardTable[0][4] = 8;
        guardTable[0][6] = 1;
		// Odd knockFrames set guardTable[0][1] to 0x15800, tile 21.5; even ones set 0x8800, tile
		// 8.5. A negative odd value gives -1 here and takes the even branch.
		if ((knockFrames % 2) == 1) {
		   guardTable[0][0] = 0x1800;
		   guardTable[0][1] = 0x15800;
        } else {
		   guardTable[0][0] = 0x1800;
		   guardTable[0][1] = 0x8800;
        }
        
        bufferStep = 1;

		for (int i = 0; i < enemyCount; i++) {
			actorData[i][2] = 4096;
			actorData[i][3] = 4096;
			actorData[i][5] = 20;
			actorData[i][4] = 1;
			actorData[i][6] = 0;
		}

		// Initial position of the enemies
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
        setTileInfo(3,  0xa800,  0x16800,  1, 4, 0, 2);
		setTileInfo(4,  0xa800,  0x19800,  1, 6, 0, 2);
		setTileInfo(5,  0xc800,  0x1e800,  1, 0, 0, 2);
		setTileInfo(6,  0x1800,  0x14800,  1, 2, 0, 2);
		setTileInfo(7,  0x4800,  0x11800,  1, 0, 0, 2);
		setTileInfo(8,  0xe800,  0x12800,  1, 2, 0, 2);
		setTileInfo(9,  0x1800,  0x8800,   1, 2, 0, 2);
		setTileInfo(10, 0x5800,  0x9800,   1, 0, 0, 2);
		setTileInfo(11, 0xc800,  0x8800,   1, 0, 0, 2);
		setTileInfo(12, 0x1800,  0x1800,   1, 0, 0, 2);
		setTileInfo(13, 0x5800,  0x3800,   1, 0, 0, 2);
		setTileInfo(14, 0xc800,  0x1800,   1, 4, 0, 2);

        platforms[0].phase=0;
        miniMapX = 51200;
        bufferSize = 65536;
    }
}
