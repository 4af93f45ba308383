package MILE;

import javax.microedition.rms.RecordStore;

class GameScreen {

	static GameCanvas canvas;

	Slot[] slots = {null, null, null, null};

	static byte appendFlag = 1;

	static byte charFlag = 1;

	static int closeCount = 0;

	static byte recordFlag = 1;

	static byte rebuildFlag = 0;

	static int deleteCount = 0;

	static int gcCounter = 0;

	static int recordIndex = 0;

	static int textLength = 0;

	static int maxValue = 0;

	// 当前画面状态
	static int cameraX2 = -1;

	// 下一个画面状态
	static int nextState = -1;

	static int openState = 0;

	static int readCount = 0;

	static int setCount = 0;

	static int byteCount = 0;

	static int stepCount;

	static int pendingUpdate = 0;

	static int writeCount = 0;

	static int phase = 0;

	static int mode = 0;

	static int difficulty = 3;

	static int activeIndex2 = -1;

	static int bonus = 0;

	static int aCount = 0;

	static int cameraX = 0;
	static int cameraY = 0;

	static int pauseTimer = 0;

	static int flagK = 0;

	static int animFrame = 0;

	static int animTimer = 0;

	static int flagN = 0;

	static int cursorX = 0;

	static int checkpointX = 0;

	static int checkpointY = 1;

	static int flagR = 0;

	static int active = 1;

	static String[] hintTexts;

	static int flagV = 0;

	static int flagW = 0;

	static String[] levelNames;

	static int score = 0;

	static int rowCount = 0;

	static int colCount = 0;

	static int spriteCount2 = 13;

	static int enemyCount = 5;

	static byte[][] pathCells;

	static Sprite[] sprites;

	static Enemy[] enemies;

	static Platform[] platforms;

	static int[][] bullets;

	static int[][] actorData;

	static int[] bounds = {0x07000, 0x47000, 0x03200, 0x02900, 15, 0};

	static int[][] guardTable;

	static int[][] cooldowns;

	static Node[] cells;

	static final byte[] directions = {0, 1, 2};

	static int cursorPixelX = 0x00c800;

	static int bufferSize = 65536;

	static int bufferStep = 1;

	static int bufferLimit = 49152;

	static int bufferPos = 0;

	static byte[] flags = {0, 0, 0, 0, 0};

	static int bufferSize2 = 0;

	static int frameDelay = 576;

	static long accumulatorA  = 0;

	// 起始时间戳
	static long startTime = 0;

	static long scrollY = 0x00001E;

	static int activeIndex = 0;

	static int musicTimer = 0;

	static byte musicTrack = 0;

	static byte[] cellLinks;

	static byte[][] tileMap;

	static int blockFlag = 0;

	static int auxCount = 0;

	static int gridMaxX = 0;

	static int countdownOne = 25;

	static int countdownTwo = 25;

	static int helpStage = 0;

	static int pathEnd = 0;

	static int bossPhase = 0;

	static int[] ghostTargetsX;

	static int[] ghostTargetsY;

	static int[] checkpoints;

	static int pathIndex = 0;

	static int closedCount = 0;

	static int endIndex = 0;

	static byte[] directionTable = {
		5, 6, 7,
		4, 0, 0, 3,
		2, 1
	};

	// 方向偏移量
	static int[] dirOffsets = {
		1, 65, 64, 63,
		-1, -65, -64, -63,
	};

	static final int[] dirSteps = {0, 1, 1, 2, 2, 1, 1, 0};

	static int[] velocityTable = {0x300,0,0x1bb,443,0,0x300,-0x1bb,443,-0x300,0,-0x1bb,-0x1bb,0,-0x300,0x1bb,-0x1bb};

	// 三角函数表（SIN）
	static final short[] sinTable = {
		0, 12539, 23170, 30273, 32767, 30273, 23170, 12539,
		-1, -12540, -23171, -30274, -32768, -30274, -23171, -12540
	};

	static int[][] directionTable2 = {{0,0},{1,0},{2,0},{3,0},{0,0},{3,1},{2,1},{1,1}};

	static int[][] directionTable3 = {{2,1},{1,1},{0,0},{1,0},{2,0},{3,0},{4,0},{3,1}};

	static int[][] spriteRects = {
		{0,0,8,16,-5,0},{9,0,17,16,-5,0},{0,17,9,33,-6,-2},{10,18,20,34,-5,-1},
		{21,18,34,34,-4,-1},{35,18,48,34,-4,-1},{0,35,10,50,-5,-1},{11,35,20,50,-6,-1},
		{66,0,75,14,-4,-1},{76,0,85,14,-4,-1},{18,0,28,17,-3,0},{29,0,39,17,-3,0},
		{40,0,51,16,-4,-1},{33,35,44,50,-4,-1},{52,0,65,16,-3,-1},{49,18,62,34,-2,-1},
		{21,35,32,50,-2,-1},{45,35,55,51,-3,-1},{63,17,73,33,-3,-1},{74,17,84,33,-3,-1}
		};

	static int targetX = 0;

	static int targetY = 0;
	
	static int focusIndex = 0;
	
	static int shiftX = 0;
	
	static int shiftY = 0;
	
	static String[][] labels;

	static RecordStore recordStore;

	static int optionToggle = 1;

	static int highScore = 0;

	static int randomSeed = 564356;

	static long timeStamp = 0;

	static int viewWidth = 2048;

	static int viewHeight = 512;

	static int viewWidth2 = 4096;

	static int viewHeight2 = 1024;

	static int clipX = 0;

	static int clipY = 0;

	static int clipWidth = 0;

	static int clipHeight = 0;

	static int lastIndex = -1;

	static int loadedCount = 0;

	static byte[] screenBuffer;

	static byte[] mapBytes;

	// 每一位对应一种模式，决定该模式下是否加载对应图片
	static int[] colorCodes = {255, 255, 255, 34, 69, 16, 72, 255, 255, 255, 33, 255, 255, }; 

	/**
	 * Indexed together with colorCodes and frames; all three hold 13 entries.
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

	static Frame[] enemySprites;

	static Frame[] frames;

	static Frame logoSprite;

	static Frame introSprite;

	static Frame playerSprite;

	static Frame cursorSprite;

	static Frame tileSprite;

	static int hasFocus = 0;

	static int cameraSpeed = 4;

	static int cursorPhase = 0;

	static int previousScreen = -1;

	static int spriteCount = 0;
	
        final void setCanvas(GameCanvas c) {
		canvas = c;

		dispatchScreen();
	}

	static final void showScreen(GameCanvas c) {

		runScreenStep();
	}

	static final void hideScreen(GameCanvas c) {

		finishScreen();
	}

	// 核心调度器：负责切画面和初始化资源
	private final void dispatchScreen() {
		
		// 切入下一步的画面 ID
		cameraX2 = nextState;
		stepCount = 0;
		
		// -1 marks the first dispatch: resources load once and the intro (0) follows.
		if (cameraX2 == -1) {
			loadScreenSprites();
			cameraX2 = 0;
		}
		
		if (cameraX2 == 1) {
			loadFocusSprites();
		}

		if (cameraX2 == 2) {
			buildTileSprites();
		}
	}

	// 核心控制器：根据当前 ID 进入对应画面的逻辑循环
	private static final void runScreenStep() {
		// States 0, -1 and 2 are not cleared to black here.
		if (cameraX2 != 0 && cameraX2 != -1 && cameraX2 != 2) {
			canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight, -16777216);
		}

		if (cameraX2 == 0) {
			drawIntro();
		} else if (cameraX2 == 3) {
			drawLoadingScreen();
		} else if (cameraX2 == 1) {
			runCurrentScreen();
		} else if (cameraX2 == 2) {
			refreshScreen();
		} else if (cameraX2 == 5) {
			drawFrame();
		}
		
		stepCount++;
	}

	private static final void finishScreen() {
		if (cameraX2 == 1) {
			unloadFocusSprites();
		}

		if (cameraX2 == 2) {
			loadSprites();
			if (1 != 0) {
				cursorSprite = canvas.releaseImage(cursorSprite);
			}
		}
	}

	private static final void loadScreenSprites() {
		canvas.refresh();

		introSprite = canvas.loadImage(introSprite, "/F/s");

		if (1 != 0) {
			cursorSprite = canvas.loadImage(cursorSprite, "/F/f");
		}

		canvas.refresh();
		canvas.prepare();

		loadState();

		canvas.loadData();

		canvas.resetState();

		canvas.applyOption(optionToggle);

		canvas.refresh();

		logoSprite = canvas.loadImage(logoSprite, "/F/h");
	}

	// 启动画面：按时间依次显示三段图像
	private static final void drawIntro() {
		// Three two-second panels; at frameRate 15 they change at steps 30 and 60. At exactly step
		// 6 * frameRate nothing is drawn, and the switch comes one step later.
		if (stepCount < canvas.frameRate * 2) {
			canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight, -1);
			canvas.drawImage(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight >> 1) - 43, 120, 86, 0, 0, 0);
		} else if (stepCount < canvas.frameRate * 4) {
			canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight, -7491884);
			canvas.drawImage(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight - 54) >> 1, 120, 54, 0, 86, 0);
		} else if (stepCount < canvas.frameRate * 6) {
			canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight, -1);
			canvas.drawImage(introSprite, (canvas.screenWidth - 120) >> 1, (canvas.screenHeight - 13) >> 1, 120, 27, 0, 140, 0);
		}
		
		// The loading screen (3) runs next, while nextState 1 is what the following dispatchScreen
		// enters.
		if (stepCount > canvas.frameRate * 6) {
			// 切入下一个画面状态
			openState = 0;
			nextState = 1;
			cameraX2 = 3;
			canvas.leaveIntro();

			introSprite = canvas.releaseImage(introSprite); // CLEAR OLD ONE
			initFrames();
		}
	}

	private static final void loadFocusSprites() {
		playerSprite = canvas.loadImage(playerSprite, "/F/t");

		cursorPhase = 0;
		hasFocus = 0;

		if (mode == 0) {
			hasFocus = 1;
		}

		frames[2] = canvas.loadImage(frames[2], imagePaths[2]);
		frames[11] = canvas.loadImage(frames[11], imagePaths[11]);
	}

	private static final void unloadFocusSprites() {
		playerSprite = canvas.releaseImage(playerSprite);

		frames[2] = canvas.releaseImage(frames[2]);
		frames[11] = canvas.releaseImage(frames[11]);
	}

	private static final void buildTileSprites() {
		// frames[2] and frames[11] are released here and reloaded below, since their colorCodes
		// are 255.
		unloadFocusSprites();
		int counter = 0;
		// The map may use at most 128 distinct tile values; one more would index past tempTiles.
		byte[] tempTiles = new byte[128];
		if (rebuildFlag == 0) {
			// 收集地图中用到的不同图块
			for (int i = 0; i < colCount; i++) {
				for (int j = 0; j < rowCount; j++) {
					boolean add = true;
					// Each map value is lowered by one in place, and the pass below then
					// overwrites it with a sprite index. This block must run only once per loaded
					// map; a non-zero rebuildFlag skips it and keeps the existing tileMap and
					// enemySprites.
					tileMap[i][j] = (byte) (tileMap[i][j] - 1);
					byte e = tileMap[i][j];
					for (int k = 0; k < counter; k++) {
						if (e == tempTiles[k]) {
							// Setting k to counter ends the search at the first match, so
							// tempTiles keeps each value once, in order of first appearance.
							k = counter;
							add = false;
						}
					}
					if (add == true) {
						tempTiles[counter] = e;
						counter++;
					}
				}
			}
			spriteCount = counter;
			enemySprites = new Frame[spriteCount];
			int buffer = 0;
			tileSprite = canvas.loadImage(tileSprite, "/G/1");
			for (int i = 0; i < spriteCount; i++) {
				enemySprites[i] = canvas.createImage(enemySprites[i], canvas.tileSize, canvas.tileSize);
				int s = tempTiles[i];
				// Bytes are signed, so values above 127 come back negative; adding 256 restores
				// 0..255, and a stored 0 lowered to -1 becomes 255.
				if (s < 0) {
					s += 256;
				}
				// 每张图片含 24 个图块
				if (s / 24 != buffer) {
					buffer = s / 24;
					tileSprite = canvas.releaseImage(tileSprite); // CLEAR OLD ONE
					tileSprite = canvas.loadImage(tileSprite, "/G/" + (buffer + 1));
				}
				canvas.copyRegion(tileSprite, enemySprites[i], 0, (s % 24) << 4, canvas.tileSize, canvas.tileSize, 0, 0);
			}
			tileSprite = canvas.releaseImage(tileSprite); // CLEAR OLD ONE
			// 把地图中的图块编号换成精灵索引
			for (int i = 0; i < colCount; i++) {
				for (int j = 0; j < rowCount; j++) {
					for (int k = 0; k < spriteCount; k++) {
						if (tileMap[i][j] == tempTiles[k]) {
							// From here tileMap holds indices into enemySprites instead of tile
							// numbers.
							tileMap[i][j] = (byte) k;
							k = spriteCount;
						}
					}
				}
			}
		}
		for (int i = 0; i < 13; i++)
		{
			// Bit number mode of colorCodes[i] decides whether frames[i] is loaded. 255 loads it
			// in every mode from 0 to 7; 34 (bits 1 and 5) loads it only in modes 1 and 5.
			if (((colorCodes[i] >> mode) & 1) != 0) {
				frames[i] = canvas.loadImage(frames[i], imagePaths[i]);
			}
		}
	}

	private static final void initFrames()
	{ 
		loadLanguageText();
		
		frames = new Frame[13];
		canvas.resetState();
	}

	// 根据语言选择文本文件
	private static final void loadLanguageText() {
		String lang = "";
		mapBytes = new byte[1500];
		// score picks the language: 0 to 4 give UK, FR, IT, DE and ES, and -1 falls back to 0. Any
		// other value leaves lang empty.
		if (score == -1) {
			score = 0;
		}
		if (1 != 0) {
			if (score == 0) {
				lang = "UK";
			} else if (score == 1) {
				lang = "FR";
			} else if (score == 2) {
				lang = "IT";
			} else if (score == 3) {
				lang = "DE";
			} else if (score == 4) {
				lang = "ES";
			}
			loadStrings("/T/" + lang + "/G.txt");
		} else
		loadStrings("/T/G");
		if (optionToggle == 0)
		{
			if (1 != 0)
			{
				// Swaps labels[2][2] and labels[2][5], then labels[1][1] copies the swapped value;
				// this relies on the labels just built by loadStrings.
				String temp = "" + labels[2][2];
				labels[2][2] = labels[2][5];
				labels[2][5] = temp;
				labels[1][1] = labels[2][2];
			} 
			else
			{
				String temp = "" + labels[2][2];
				
				labels[2][2] = labels[2][5];
				labels[2][5] = temp;

				labels[1][0] = labels[2][2];
			}
		}
	}

	/**
	 * Skips one byte, then fills each entry up to the next ']'. With debug 0, a line feed also
	 * ends a non-empty entry, and leading line feeds are skipped. Carriage returns are dropped and
	 * each byte becomes one char. Returns the index past the last terminator, so sections are read
	 * back to back.
	 */
	private static final int parseStrings(int i, String[] s, int debug) {
		i++;
		for (int a = 0; a < s.length; a++) {
			s[a] = "";
			while (i < mapBytes.length) {
				// 93 即 ']'，结束当前字符串
				if (mapBytes[i] == 93) {
					i++;
					break;
				}
				if ((mapBytes[i] != 10) || (debug != 0)) {
					// 如果不是回车符，拼接到字符串
					if (mapBytes[i] != 13) {
						s[a] += (char) mapBytes[i];
					}
				}
				else if (s[a].length() == 0) {
					i++;
					continue;
				} else
				{
					i++;
					break;
				}
				i++;
			}
		}
		// 返回最终读取到的位置
		return i;
	}

	private static final void loadStrings(String file)
	{
		canvas.readResource(file, mapBytes);
		if (1 != 0) {
			labels = new String[][] {
			new String[4],
			new String[6],
			new String[6],
			new String[8],
			new String[10],
			new String[3]
			};
		} else {
			labels = new String[][] {
			new String[4],
			new String[5],
			new String[6],
			new String[8],
			new String[10],
			new String[3]
		};
		}
		int i = 0;
		for (int a = 0; a < labels.length; a++) {
			i = parseStrings(i, labels[a], 0);
		}
		// mapBytes is null after parsing, so it must be allocated again before loadTileMap reads
		// its length.
		mapBytes = null;

		if (1 != 0) {
			labels[1][4] = labels[1][5];
		} else {
			labels[1][3] = labels[1][4];
		}
	}

	// 黑屏上画加载图标，并切换到下一状态
	private static final void drawLoadingScreen() {
		canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight, -16777216);
		canvas.drawImage(logoSprite, 2, 2, 16, 16, 0, 0, 0);

		cameraX2 = openState;

		if (cameraX2 == 0) {
			canvas.redrawFlag = 1;
			startTime = System.currentTimeMillis();
			charFlag = 1;
		}
	}

	// 读取地图文件并按难度截取到 tileMap
	private static final void loadTileMap(String iFolder) {
		// Clearing first means a short file leaves zeros rather than bytes from the previous read.
		for (int i = 0; i < mapBytes.length; i++) {
			mapBytes[i] = 0;
		}
		canvas.readResource(iFolder, mapBytes);
		// 每行 27 字节
		tileMap = null;
		tileMap = new byte[colCount][rowCount];
		int startY = 11;
		int startX = 0;
		if (difficulty == 4) {
			startX = 32;
		}
		if (difficulty == 2) {
			startX = 80;
		}

		if (difficulty == 5 || difficulty == 8) {
			startY = 0;
		}
		int b = 0;
		int x = 0;
		int y = 0;
		int length = 0;
		// The file is stored column by column, 27 bytes per column. Only a colCount by rowCount
		// window starting at column startX and row startY is kept; difficulty 4, for example,
		// keeps columns 32 onward and rows 11 onward.
		for (int i = 0; i < mapBytes.length; i++) {
			if (((x - startX) < colCount) && ((x - startX) >= 0) && ((y - startY) < rowCount) && ((y - startY) >= 0)) {
				tileMap[x - startX][y - startY] = mapBytes[i];
			}
			y++;
			if (y == 27) {
				y = 0;
				x++;
				if (x > (colCount + startX)) {
					i = mapBytes.length;
				}
			}
		}
	}

	// 根据 cellLinks 中成对的编号建立单元格及其相邻关系
	private static final void buildCellLinks() {
		// cells must hold at least 70 entries, each with room for 7 neighbours.
		for (int i = 0; i < 70; i++) {
			cells[i].state = directions[2];
			cells[i].start = 0;
			cells[i].end = 0;
			for (byte b = 0; b < 7; b++) {
				cells[i].neighbors[b] = -1;
			}
		}
		int longest = 0;
		// longest bounds how much of cellLinks is scanned; a mode not listed leaves it 0 and
		// builds no cells.
		if ((mode == 1) || ((mode == 5) && (flags[1] == 1))) {
			longest = rowCount * 2 * (colCount * 2);
		}
		else if ((mode == 2) || (mode == 0) || (mode == 3) || (mode == 5)) {
			longest = (rowCount + 5) * 2 * (colCount * 2);
		} else if ((mode == 6) || (mode == 4)) {
			longest = (rowCount + 5) * 2 * 64;
		}
		int n = 0;
		int current = 0;
		int n1 = 0;
		int n2 = 0;
		for (int a = 0; a < 127; a++) {
			n1 = 0;
			n2 = 0;
			n++;
			// For each link value n from 1 to 127, n1 becomes its first index and n2 its last.
			// Because n1 > 0 means found, an occurrence at index 0 is never taken as a start.
			for (int i = 0; i < longest; i++) {
				if ((cellLinks[i] == n) && (n1 == 0)) {
					n1 = i;
				} else if ((cellLinks[i] == n) && (n1 > 0)) {
					n2 = i;
				}
			}
			if ((n1 > 0) && (n2 > 0) && (n1 != n2)) {
				cells[current].start = n1;
				cells[current].end = n2;
				cells[current].parent = -1;
				// Each shift left then right by 12 bits leaves values below 2^19 unchanged. The
				// height factor counts 64-wide rows spanned: for n1 = 70 and n2 = 200 it is (200
				// >> 6) + 1 - (70 >> 6) = 3.
				cells[current].area = (((((n2 - (((n2 >> 6) << 6))) >> 1) - 16 + 1) << 8) << 4) >> 8 >> 4;
				cells[current].area -= (((((n1 - ((n1 >> 5) << 5)) >> 1) << 8) << 4) >> 8) >> 4;
				cells[current].area *= (((((n2 >> 6) + 1) << 8) << 4) >> 8 >> 4) - ((((n1 >> 6) << 8) << 4) >> 8 >> 4);
				// current has no bound here; only the first 70 cells were reset above.
				current++;
			}
		}
		for (byte a = 0; a < 70; a++) {
			int counter = 0;
			for (byte b = 0; b < 70; b++) {
				// Unpaired cells have start equal to end and are skipped; a cell may gather at
				// most 7 neighbours.
				if ((a != b) && (cells[b].start != cells[b].end) && (isInRange(a, cells[b].start, cells[b].end) == 1)) {
					cells[a].neighbors[counter] = b;
					counter++;
				}
			}
		}
	}
}
