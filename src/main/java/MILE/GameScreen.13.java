package MILE;

class GameScreen
{
	static Canvas canvas;

	Slot[] slots = new Slot[4];

	static byte hudSwapped = 1;

	static byte startPending = 1;
	static byte resetPending = 0;
	static int spareCounter;

	static int nextPhase = -1;
	static int recordOpened = 0;
	static int blinkTick;
	static int phase = 0;
	static int mode = 0;
	static int difficulty = 3;
	static int activeIndex2 = -1;
	static int bonus = 0;
	static int aCount = 0;
	static int cameraX = 0;
	static int cameraY = 0;
	static int cameraX2 = -1;

	static int pauseTimer = 0;
	static int animFrame = 0;
	static int animTimer = 0;
	static int flagN = 0;

	static int cursorX = 0;
	static int checkpointX = 0;
	static int checkpointY = 1;
	static int colCount = 0;
	static int spriteCount2 = 13;
	static int enemyCount = 5;

	static Sprite[] sprites;
	static Platform[] platforms;
	static int[][] bullets;
	static int[][] actorData;
	static int[][] guardTable;
	static int[][] cooldowns;

	/**
	 * Positions are fixed point with 8 fraction bits: 0xC800 >> 8 is 200 px and 0x10000 >> 8 is
	 * 256.
	 */
	static int cursorPixelX = 0xC800;
	static int bufferSize = 0x10000;
	static int bufferStep = 1;

	static byte[] flags = { 0, 0, 0, 0, 0 };
	static long accumulatorA = 0;
	static long startTime = 0;
	static long scrollY = 30;

	static int activeIndex = 0;
	static int helpStage = 0;

	static final int[] dirSteps = { 0, 1, 1, 2, 2, 1, 1, 0 };
	static int[][] directionTable2 = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 0, 0 }, { 3, 1 }, { 2, 1 }, { 1, 1 } };
	static int targetX = 0;
	static int targetY = 0;

	static String[][] labels;
	static String[] imagePaths = { "/G/p", "/G/o", "/F/w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i",
			"/F/q", "/G/v" };
	static Frame[] frames;

	static int cursorPhase = 0;

	private static final void render()
	{
		int top = 0, bottom = 0, left = 0, right = 0;

		String emptyText = "";

		// startTime is taken on the first frame after startPending is set, so the countdown begins
		// when drawing begins.
		if ( startPending == 1 )
		{
			startPending = 0;

			startTime = System.currentTimeMillis();
		}

		canvas.prepareFrame();

		Canvas.fillRect( 0, 0, Canvas.screenWidth, Canvas.screenHeight, 0xFF000000 );

		drawMap( Canvas.offsetX, Canvas.offsetY, 0 );

		if ( mode == 0 || mode == 1 || mode == 5 || mode == 4 )
			if ( mode == 0 )
			{
				for ( int i = 0; i < enemyCount; i++ )
				{
					// Only states 1 to 19 are drawn. The source row is 304 - [4] * 16, so a [4] of
					// 2 uses row 272.
					if ( actorData[i][5] > 0 && actorData[i][5] < 20 )
						Canvas.drawWorldImage( frames[1], actorData[i][0] >> 8, actorData[i][1] >> 8, 16, 16, 0, 304 - actorData[i][4] * 16, 0 );
				}
			}

		for ( int i = 0; i < 7; i++ )
		{
			if ( guardTable[i][5] == 1 )
			{
				// Guards with a [4] of 40 to 43 share row 224; others use row [4] * 16.
				if ( guardTable[i][4] >= 40 && guardTable[i][4] <= 43 )
					Canvas.drawWorldImage( frames[1], ( guardTable[i][0] >> 8 ) - 8, ( guardTable[i][1] >> 8 ) - 8, 16, 16, 0, 224, 0 );
				else
					Canvas.drawWorldImage( frames[1], ( guardTable[i][0] >> 8 ) - 8, ( guardTable[i][1] >> 8 ) - 8, 16, 16, 0, guardTable[i][4] << 4, 0 );
			}
		}

		if ( mode == 5 )
			Canvas.drawWorldImage( frames[1], ( cursorPixelX >> 8 ) - 8, ( bufferSize >> 8 ) - 8, 16, 16, 0, 240, 0 );

		if ( mode == 4 )
			drawGrid();

		if ( mode == 2 && (platforms[1].y >> 8) > 396 )
			Canvas.drawWorldImage( frames[7], 96, 400, 48, 16, 0, 16, 0 );

		if ( mode == 4 || mode == 2 || mode == 6 || mode == 0 )
			drawSprites( 1 );

		for ( int i = 0; i < 16; i++ )
		{
			if ( bullets[i][5] != 0 )
			{
				// (dir + 2) & 7 wraps the 8 directions. Dir 7 gives entry 1, {1, 0}: source x 64,
				// transform 0.
				if ( bullets[i][4] == 0 || bullets[i][4] == 4 )
					Canvas.drawWorldImage( frames[0], ( bullets[i][0] >> 8 ) - 4, ( bullets[i][1] >> 8 ) - 4, 8, 8, 56 + ( directionTable2[(bullets[i][6] + 2) & 7][0] << 3 ), 36, directionTable2[(bullets[i][6] + 2) & 7][1] );

				if ( bullets[i][4] == 2 )
					Canvas.drawWorldImage( frames[0], ( bullets[i][0] >> 8 ) - 4, ( bullets[i][1] >> 8 ) - 4, 8, 8, 56 + ( directionTable2[(bullets[i][6] + 2) & 7][0] << 3 ), 44, directionTable2[(bullets[i][6] + 2) & 7][1] );
			}

			// The else-if chain belongs to the inner test, so every effect draws only while [2] is
			// nonzero. These coordinates are already pixels. For types 0 and 4, a [2] of 8 gives
			// row 0 and a [2] of 2 gives row 24, and the image rises by that same half-step.
			if ( cooldowns[i][2] != 0 )
				if ( cooldowns[i][3] == 0 || cooldowns[i][3] == 4 )
					Canvas.drawWorldImage( frames[7], cooldowns[i][0] - 4, ( cooldowns[i][1] - ( (8 - cooldowns[i][2]) >> 1 ) ), 8, 8, 48, ( (8 - cooldowns[i][2]) >> 1 ) << 3, 0 );
				else if ( cooldowns[i][3] == 1 )
					Canvas.drawWorldImage( frames[8], cooldowns[i][0] - 16 + 5, cooldowns[i][1] - 8, 22, 16, 0, ( 4 - cooldowns[i][2] ) << 4, 0 );
				else if ( cooldowns[i][3] == 2 )
					Canvas.drawWorldImage( frames[12], cooldowns[i][0] - 4, cooldowns[i][1] - 4, 8, 8, ( 6 - cooldowns[i][2] ) >> 1 << 3, 0, 0 );
		}

		// Parsed as mode == 1 || (mode == 5 && flags[1] == 1). The same test at 297 decides
		// whether the spotlight mask is drawn.
		if ( mode == 1 || mode == 5 && flags[1] == 1 )
		{
			if ( flagN > 0 )
			{
				// The thresholds run upward, so the last true test wins: a flagN of 12 sets 3,
				// then 2. While flagN is 1 to 5, the spotlight follows the active sprite instead
				// of a guard.
				if ( flagN > 5 )
					checkpointY = 3;

				if ( flagN > 10 )
					checkpointY = 2;

				if ( flagN > 15 )
					checkpointY = 1;

				if ( flags[3] == 1 )
				{
					sprites[activeIndex].state = 4;

					sprites[activeIndex ^ 1].state = 4;
				}

				if ( flagN > 5 )
				{
					cursorX = ( guardTable[checkpointY][0] >> 8 ) - Canvas.offsetX;
					checkpointX = ( guardTable[checkpointY][1] >> 8 ) - Canvas.offsetY;
				}
				else
				{
					cursorX = (sprites[activeIndex].x >> 8) - Canvas.offsetX;
					checkpointX = (sprites[activeIndex].y >> 8) - Canvas.offsetY;
				}

				if ( flagN % 5 == 0 )
				{
					if ( flagN > 5 )
					{
						spawnSpark( guardTable[checkpointY][0] >> 8, guardTable[checkpointY][1] >> 8, 1 );

						guardTable[checkpointY][5] = 2;

						// Marks a second guard at index [4] - 37. A [4] of 41 gives index 4; the
						// index stays inside the 7-entry table only for [4] from 40 to 43.
						guardTable[guardTable[checkpointY][4] + 3 - 40][5] = 2;
					}
					else
						spawnSpark( sprites[activeIndex].x >> 8, sprites[activeIndex].y >> 8, 1 );
				}

				// Decremented after this frame's effects, so the frame where it reaches 0 also
				// runs the level change below.
				flagN--;

				if ( flagN == 0 )
				{
					if ( flags[3] == 1 )
					{
						mode++;

						resetLevel();

						bonus = 0;

						flags[0] = 0;
						flags[1] = 0;
						flags[2] = 0;
						flags[3] = 0;
						flags[4] = 0;
						recordOpened = 1;
						nextPhase = 2;
						cameraX2 = 3;

						canvas.resetView();

						cursorPhase = 1;

						loadSprites();

						frames[2] = Canvas.loadImage( frames[2], imagePaths[2] );
						frames[11] = Canvas.loadImage( frames[11], imagePaths[11] );
					} 
					else
					{
						flags[0] = 0;
						flags[1] = 0;
						flags[2] = 0;
						flags[3] = 0;
						flags[4] = 0;

						loadSprites();

						retryLevel();

						cameraX2 = 1;
						cursorPhase = 0;
					}					
				}
			}
			else
			{
				cursorX = ( sprites[activeIndex].x >> 8 ) - Canvas.offsetX;
				checkpointX = ( sprites[activeIndex].y >> 8 ) - Canvas.offsetY + ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 );
			}

			// The window is 84 rows tall and 83 columns wide. The four 42x42 quadrants drawn at
			// 310-316 span the same cx-42 to cx+41.
			top = checkpointX - 42;
			bottom = checkpointX + 42;
			left = cursorX - 42;
			right = cursorX + 41;
		}

		for ( int i = 0; i < spriteCount2; i++ )
		{
			// Sprites with state above 0 are drawn only while their centre is on screen. States -1
			// to -5 at index 2 and up fall to the else branch and draw row 272 whether or not
			// isInRect passes.
			if ( sprites[i].state > 0 && isInRect( ( sprites[i].x >> 8 ) - Canvas.offsetX, ( sprites[i].y >> 8 ) - Canvas.offsetY, 0, 0, Canvas.screenWidth, Canvas.screenHeight ) == 1 )
			{
				// In mode 6, slots 0 and 1 are drawn only while platforms[0].status is 0. Mode 1
				// also draws state 4, which other modes hide.
				if ( mode == 6 )
				{
					if ( i < 2 )
					{
						if ( platforms[0].status == 0 )
							drawChip( ( sprites[i].x >> 8 ) - 9, ( sprites[i].y >> 8 ) - 4 - 9, i );
					}
					else if ( sprites[i].state != 4 )
							drawChip( ( sprites[i].x >> 8 ) - 9, ( sprites[i].y >> 8 ) - 4 - 9, i );
				}
				else if ( mode == 1 )
					drawChip( ( sprites[i].x >> 8 ) - 9, ( sprites[i].y >> 8 ) - 4 - 9, i );
				else if ( sprites[i].state != 4 )
					drawChip( ( sprites[i].x >> 8 ) - 9, ( sprites[i].y >> 8 ) - 4 - 9, i );
			}
			else if ( i >= 2 && sprites[i].state > -6 && sprites[i].state < 0 )
				Canvas.drawWorldImage( frames[1], ( sprites[i].x >> 8 ) - 8, ( sprites[i].y >> 8 ) - 4 - 8, 16, 16, 0, 272, 0 );
		}

		int a1;

		if ( mode == 6 || mode == 3 || mode == 5 )
		{
			drawSprites( 2 );

			for ( int i = 0; i < 16; i++ )
			{
				if ( cooldowns[i][2] != 0 )
				{
					if ( cooldowns[i][3] == 2 )
						Canvas.drawWorldImage( frames[12], cooldowns[i][0] - 4, ( cooldowns[i][1] - 4 ), 8, 8, ( ( 6 - cooldowns[i][2] ) >> 1 ) << 3, 0, 0 );
					else if ( cooldowns[i][3] == 1 )
						Canvas.drawWorldImage( frames[8], cooldowns[i][0] - 16 + 5, ( cooldowns[i][1] - 8 ), 22, 16, 0, ( 4 - cooldowns[i][2] ) << 4, 0 );
				}
			}
		}

		// flicker alternates between 0 and 1 once per rendered frame.
		for ( int i = 0; i < 6; i++ )
		{
			a1 = platforms[i].flicker;

			a1 ^= 1;
			platforms[i].flicker = a1;
		}

		if ( mode == 1 || mode == 5 && flags[1] == 1 )
		{
			if ( bufferStep == 1 )
				Canvas.drawWorldImage( frames[1], ( cursorPixelX >> 8 ) - 8, ( bufferSize >> 8 ) - 8, 16, 16, 0, 208, 0 );

			// The mask is filled after the world and sprites are drawn, so only the window stays
			// visible.
			Canvas.fillRect( 0, 0, Canvas.screenWidth, top, 0xFF000000 );

			Canvas.fillRect( 0, bottom, Canvas.screenWidth, Canvas.screenHeight - bottom, 0xFF000000 );

			Canvas.fillRect( 0, top, left, bottom - top, 0xFF000000 );

			Canvas.fillRect( right, top, Canvas.screenWidth - right, bottom - top, 0xFF000000 );

			Canvas.drawScreenImage( frames[3], cursorX - 42, checkpointX - 42, 42, 42, 0, 0, 0 );

			Canvas.drawScreenImage( frames[3], cursorX - 42, checkpointX, 42, 42, 0, 0, 2 );

			Canvas.drawScreenImage( frames[3], cursorX - 1, checkpointX - 42, 42, 42, 0, 0, 1 );

			Canvas.drawScreenImage( frames[3], cursorX - 1, checkpointX, 42, 42, 0, 0, 3 );
		}

		for ( int i = 0; i < 16; i++ )
		{
			if ( bullets[i][5] != 0 && bullets[i][4] == 1 )
			{
				// Lift in pixels for type-1 bullets: a [9] of 61440 gives 20480 >> 11 = 10.
				a1 = bullets[i][9] / 3 >> 11;

				// dirSteps has 8 entries, so [5] must stay within 0..7.
				Canvas.drawWorldImage( frames[7], ( bullets[i][0] >> 8 ) - 8, ( bullets[i][1] >> 8 ) - a1 - 8, 16, 16, dirSteps[7 - bullets[i][5]] << 4, 0, 0 );
			}
		}

		if ( sprites[activeIndex].targetIndex != -1 && sprites[activeIndex].weapon == 4 )
			Canvas.drawScreenImage( frames[1], targetX - 8, targetY - 8, 16, 16, 0, 48, 0 );

		// black bars (letterbox)
		Canvas.fillRect( 0, 0, Canvas.screenWidth, ( Canvas.screenHeight - Canvas.viewHeight ) >> 1, 0xFF000000 );
		// The bars are drawn after the world and before the HUD, so world images never show in
		// them but HUD text can.
		Canvas.fillRect( 0, Canvas.screenHeight - ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ), Canvas.screenWidth, ( Canvas.screenHeight - Canvas.viewHeight ) >> 1, 0xFF000000 );

		if ( mode == 0 )
		{
			if ( pauseTimer == 0 )
				accumulatorA = scrollY - ( System.currentTimeMillis() - startTime ) / 1000L;

			if ( accumulatorA >= 0 && pauseTimer == 0 && flags[1] != 1 )
			{
				String s = new StringBuffer().append("").append( accumulatorA ).toString();

				drawText( s, Canvas.screenWidth >> 1, 5, 2 );
			}
		}

		if ( mode == 5 && flags[2] == 1 )
		{
			// Here the value is also held while flagN counts down.
			if ( pauseTimer == 0 && flagN == 0 )
				accumulatorA = scrollY - ( System.currentTimeMillis() - startTime ) / 1000L;

			if ( accumulatorA >= 0 && pauseTimer == 0 )
			{
				String s = new StringBuffer().append("").append( accumulatorA ).toString();

				drawText( s, Canvas.screenWidth >> 1, 5, 2 );
			}
		}

		String s;

		if ( hudSwapped == 0 )
		{
			int b1, b2;

			if ( sprites[activeIndex].weapon < 20 )
				b1 = sprites[activeIndex].weapon << 4;
			else
				b1 = 0;

			// The slot background at row 192 goes down first and the weapon icon over it. A weapon
			// of 20 and above falls back to row 0.
			Canvas.drawScreenImage( frames[1], Canvas.screenWidth - 1 - 16, 1, 16, 16, 0, 192, 0 );

			Canvas.drawScreenImage( frames[1], Canvas.screenWidth - 1 - 16, 1, 16, 16, 0, b1, 0 );

			if ( sprites[activeIndex].weaponMode == 0 )
				b2 = 160;
			else
				b2 = 176;

			Canvas.drawScreenImage( frames[1], Canvas.screenWidth - 1 - 32, 1, 16, 16, 0, 192, 0 );

			Canvas.drawScreenImage( frames[1], Canvas.screenWidth - 1 - 32, 1, 16, 16, 0, b2, 0 );

			// The active character's panel is drawn last so it sits on top; the other one appears
			// only while animFrame is 1.
			if ( activeIndex == 0 )
			{
				if ( animFrame == 1 )
					drawPanel( 9, 5, 1, sprites[1].health );

				drawPanel( 1, 1, 0, sprites[0].health );
			}
			else
			{
				drawPanel( 9, 5, 0, sprites[0].health );

				if ( animFrame == 1 )
					drawPanel( 1, 1, 1, sprites[1].health );
			}

			if ( activeIndex == 1 )
			{
				drawText( "JUNIOR", 1, 28, 1 );

				if ( sprites[1].weapon < 4 )
				{
					s = new StringBuffer().append("").append( sprites[1].ammo[sprites[1].weapon] ).toString();

					drawText( s, Canvas.screenWidth - 1 - 16, 20, 1 );
				}
			}
			else
			{
				drawText( "RAGMAN", 1, 28, 1 );

				if ( sprites[0].weapon < 4 || sprites[0].weapon == 6 )
				{
					s = new StringBuffer().append("").append( sprites[0].ammo[sprites[0].weapon] ).toString();

					drawText( s, Canvas.screenWidth - 1 - 16, 20, 1 );
				}
			}
		}
		else
		{
			if ( animFrame == 1 )
				drawPanel( -14, Canvas.screenHeight - ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) - 23, 1, sprites[1].health );

			drawPanel( -22, Canvas.screenHeight - ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) - 27, 0, sprites[0].health );
		}

		if ( sprites[activeIndex].weapon < 4 )
		{
			s = new StringBuffer().append("").append( sprites[activeIndex].ammo[sprites[activeIndex].weapon] ).toString();

			drawText( s, Canvas.screenWidth - 1 - 16, 20, 1 );
		}

		String s2;

		if ( mode != 0 && ( sprites[activeIndex].health < 5 || sprites[activeIndex ^ 1].health < 5 ) )
			if ( blinkTick % 2 == 0 )
			{
				s2 = new StringBuffer().append( labels[4][4] ).append( "!" ).toString();

				// Each glyph counts as 8 px, so length << 2 is half the text width: 7 characters
				// start 28 px left of centre.
				drawText( s2, ( Canvas.viewWidth >> 1 ) - ( s2.length() << 2 ), ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) + ( Canvas.viewHeight - 25 ), 1 );
			}

		// The two help lines sit 8 px apart and blink on even blinkTick values.
		if ( pauseTimer == 0 )
			if ( helpStage > 1 )
			{
				if ( blinkTick % 2 == 0 )
				{
					String s3 = labels[4][2];

					drawText( s3, ( Canvas.viewWidth >> 1 ) - ( labels[4][2].length() << 2 ), ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) + ( Canvas.viewHeight - 17 ), 1 );

					String s4 = labels[4][7];

					drawText( s4, ( Canvas.viewWidth >> 1 ) - ( labels[4][7].length() << 2 ), ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) + ( Canvas.viewHeight - 9 ), 1 );
				}
			}
			else if ( helpStage == 1 )
			{
				if ( blinkTick % 2 == 0 )
				{
					String s5 = labels[4][3];

					drawText( s5, ( Canvas.viewWidth >> 1 ) - ( labels[4][3].length() << 2 ), ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) + ( Canvas.viewHeight - 17 ), 1 );

					String s6 = labels[4][8];

					drawText( s6, ( Canvas.viewWidth >> 1 ) - ( labels[4][8].length() << 2 ), ( ( Canvas.screenHeight - Canvas.viewHeight ) >> 1 ) + ( Canvas.viewHeight - 9 ), 1 );
				}
			}
	}

}
