package MILE;

class GameScreen {

    static Canvas canvas;

    Slot[] slots = {null, null, null, null};


    static byte appendFlag = 1;

    static byte closeFlag = 1;
    static byte timeFlag = 0;
    static int gcCounter = 0;
    static int startRow = 0;
    static int endCol = 0;
    static int endRow = 0;

    /* screen state */
    static int screenState = -1;
    static int minState = -1;

    static int saveFlag = 0;


    static int blinkTick;
    static int choice = 0;

    static int cameraX = 0;

    static int mode = 0;
    static int difficulty = 3;
    static int activeIndex2 = -1;
    static int phase = 0;
    static int aCount = 0;

    static int bonus = 0;
    static int cameraY = 0;
    static int pauseTimer = 0;
    static int flagK = 0;
    static int animFrame = 0;
    static int animTimer = 0;


    static int checkpointY = 1;

    static int score = 0;
    static int enemyCount = 5;

    static Sprite[] sprites;
    static Enemy[] enemies;
    static Platform[] platforms;
    static Node[] cells;

    static byte[] flags = {0, 0, 0, 0, 0};

    static long accumulatorA = 0;
    static long startTime = 0;



    static long scrollY = 30;

    /* map */
    static byte[][] tileMap;
    static int countJI = 0;
    static int gridMaxX = 0;

    static int countdownOne = 25;
    static int countdownTwo = 25;
    static int[] checkpoints;
    static int indexNI = 0;
    static int closedCount = 0;

    /* UI text */
    static String[][] labels;
    static int optionToggle = 1;

    static int highScore = 0;
    static int viewWidth2 = 4096;
    static int viewHeight2 = 1024;

    static String[] imagePaths = {"/G/p", "/G/o", "/F/w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i", "/F/q", "/G/v"};
    static Frame[] enemySprites;
    static Frame[] frames;
    static Frame cursorSprite;

    static int hasFocus = 0;
    static int cameraSpeed = 4;
    static int cursorPhase = 0;
    static int spriteCount = 0;

    private static final void initLevel() {

        animTimer = 1;
        platforms[0].x = 22528;
        platforms[0].y = 700416;
        platforms[0].w = 7680;
        platforms[0].h = 10240;
        platforms[0].kind = 2;
        platforms[0].speed = 6;
        platforms[0].direction = 0;
        setActorInfo(0, platforms[0].x, platforms[0].y - 2048, 16, 2, 27, 1, 1);
        // Reads enemies[0], so it must follow the setActorInfo call above.
        setTileInfo(0, enemies[0].x, enemies[0].y, 2, 6, 4, 10);
        sprites[0].moveType = 0;
        sprites[0].slotFlags[4] = 1;

        animFrame = 1;
        setTileInfo(1, sprites[0].anchorX, sprites[0].anchorY + 4096, 1, 6, 0, 10);

        platforms[0].pointCount = 9;
        // pointX and pointY must both be pointCount long. The y values fall from 409600 to 73728
        // along the path.
        platforms[0].pointX = new int[platforms[0].pointCount];
        platforms[0].pointX[0] = 22528;
        platforms[0].pointX[1] = 22528;
        platforms[0].pointX[2] = 22528;
        platforms[0].pointX[3] = 24576;
        platforms[0].pointX[4] = 20480;
        platforms[0].pointX[5] = 16384;
        platforms[0].pointX[6] = 20480;
        platforms[0].pointX[7] = 20480;
        platforms[0].pointX[8] = 16384;
        platforms[0].pointY = new int[platforms[0].pointCount];
        platforms[0].pointY[0] = 409600;
        platforms[0].pointY[1] = 204800;
        platforms[0].pointY[2] = 163840;
        platforms[0].pointY[3] = 135168;
        platforms[0].pointY[4] = 122880;
        platforms[0].pointY[5] = 110592;
        platforms[0].pointY[6] = 98304;
        platforms[0].pointY[7] = 90112;
        platforms[0].pointY[8] = 73728;
        platforms[0].active = 1;
        platforms[0].phase = 0;
        platforms[0].timer = 0;

        setActorInfo(1, 43008, 583680, 7, 27, 18, 1, 1);

        setActorInfo(2, 34816, 485376, 7, 27, 18, 1, 1);

        setActorInfo(3, 14336, 456704, 0, 18, 9, 1, 1);

        setActorInfo(4, 38912, 362496, 7, 27, 18, 1, 1);

        setActorInfo(5, 38912, 247808, 7, 27, 18, 1, 1);

        setActorInfo(6, 10240, 100352, 27, 9, 0, 1, 1);

        setActorInfo(7, 6144, 26624, 27, 9, 0, 1, 1);

        setActorInfo(8, 22528, 34816, 7, 27, 18, 1, 1);

        setActorInfo(9, 38912, 30720, 0, 18, 9, 1, 1);

        // Sprite index + 1 follows enemy index; sprites 0 and 1 belong to platform 0. Runs after
        // all setActorInfo calls because it reads each enemy's position.
        for (int index1 = 1; index1 < 10; index1++) {
            setTileInfo(index1 + 1, enemies[index1].x, enemies[index1].y, 2, 0, 4, 2);
            sprites[index1 + 1].moveType = index1;
            sprites[index1 + 1].slotFlags[4] = 1;
        }

        // These overrides must come after the loop, which set flags to 0 on sprites 2 to 10.
        sprites[2].flags = 4;

        sprites[3].flags = 4;

        sprites[4].flags = 2;

        sprites[5].flags = 4;

        sprites[6].flags = 4;

        sprites[8].flags = 2;

        sprites[9].flags = 2;

        sprites[10].flags = 2;

        // The two (25 << 9) terms cancel, so y is exactly 677888.
        setTileInfo(11, 10240, 677888 + (25 << 9) - (25 << 9), 1, 0, 0, 1);

        setTileInfo(12, 38912, 657408, 1, 4, 0, 1);

        setTileInfo(13, 6144, 653312, 1, 0, 0, 1);

        setTileInfo(14, 6144, 641024 + (25 << 9) - (25 << 9), 1, 0, 0, 1);

        setTileInfo(15, 38912, 624640, 1, 4, 0, 1);

        setTileInfo(16, 6144, 604160 + (25 << 9) - (25 << 9), 1, 1, 0, 1);

        setTileInfo(17, 38912, 567296, 1, 4, 0, 1);

        indexNI = 0;
        closedCount = 56;
        // Entries alternate: even indices hold values in the x range used above and odd indices
        // hold y values. That gives 28 pairs, and closedCount is the array length.
        checkpoints = new int[closedCount];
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

        countJI = 15;

        platforms[1].kind = 1;
        platforms[1].speed = 6;
        platforms[1].direction = 4;
        platforms[1].w = 6144;
        platforms[1].h = 7168;
        platforms[1].active = 0;
        platforms[1].phase = 0;
        platforms[1].timer = 0;

        gridMaxX = 15;

        platforms[2].kind = 1;
        platforms[2].speed = 6;
        platforms[2].direction = 4;
        platforms[2].w = 6144;
        platforms[2].h = 7168;
        platforms[2].active = 0;
        platforms[2].phase = 0;
        platforms[2].timer = 0;

        platforms[1].x = 16384;
        platforms[1].y = 22528;
        platforms[2].x = 32768;
        platforms[2].y = 22528;

        countdownOne = 25;
        countdownTwo = 25;

    }

    private static final void setTileInfo(int index, int x1, int y1, int kind, int flags1, int layer, int group) {

        Sprite sprite1 = sprites[index];
        sprites[index].x = x1;
        // Position and anchor start at the same point.
        sprite1.anchorX = x1;
        Sprite sprite2 = sprites[index];
        sprites[index].y = y1;
        sprite2.anchorY = y1;
        // kind and layer are cut to a byte.
        sprites[index].type = (byte) kind;
        sprites[index].flags = flags1;
        sprites[index].layer = (byte) layer;
        sprites[index].group = group;

    }

    private static final void setActorInfo(int index, int x1, int y1, int kind, int speed, int range, int width, int state) {

        enemies[index].x = x1;
        enemies[index].y = y1;
        enemies[index].kind = kind;
        enemies[index].speed = speed;
        enemies[index].range = range;
        enemies[index].width = width;
        enemies[index].state = state;

        // The actor's phase always starts from its homePhase.
        enemies[index].phase = enemies[index].homePhase;

    }

    /* 1 if the block spanned by the cell's two codes overlaps the block spanned by the given codes */
    private static final int cellOverlaps(int node, int startCode, int endCode) {
        // Cell edges are scaled by << 12. Top is (startCode >> 6) << 12 and bottom is ((endCode >>
        // 6) + 1) << 12, so endCode 130 gives bottom 3 << 12 = 12288.
        int left = startCode - (startCode >> 5 << 5) >> 1 << 8 << 4;
        int top = startCode >> 6 << 8 << 4;
        int right = (endCode - (endCode >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
        int bottom = (endCode >> 6) + 1 << 8 << 4;
        int cellStart = cells[node].startCode;
        int cellEnd = cells[node].endCode;
        // Every comparison is inclusive, so blocks that only share an edge still count as
        // overlapping.
        if (cellStart - (cellStart >> 5 << 5) >> 1 << 8 << 4 <= right && (cellEnd - (cellEnd >> 6 << 6) >> 1) - 16 + 1 << 8 << 4 >= left
                && cellStart >> 6 << 8 << 4 <= bottom && (cellEnd >> 6) + 1 << 8 << 4 >= top) {
            return 1;
        }
        return 0;
    }

    private static final int isInRect(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Both corners are inclusive.
        if (x1 >= x2 && x1 <= x3 && y1 >= y2 && y1 <= y3) {
            return 1;
        }
        return 0;
    }

    private static final int countValidFrames(int node) {

        int count = 0;

        for (int link = 0; link < 7; link++) {
            // Only the first 7 links are checked; -1 marks an empty link.
            if (cells[node].links[link] != -1) {
                count++;
            }
        }

        return count;
    }

    private static final void loadSprites() {
        /* unload all level textures  */
        for (int index1 = 0; index1 < 13; index1++) {
            // 13 frames, one per entry in imagePaths.
            frames[index1] = canvas.unloadFrame(frames[index1]);
        }
        /* the tile frames are released too unless timeFlag is set */
        if (timeFlag == 0) {
            for (int index1 = 0; index1 < spriteCount; index1++) {
                enemySprites[index1] = canvas.unloadFrame(enemySprites[index1]);
            }
            enemySprites = null;
        }
    }

    private static final void drawMap(int x, int y, int sortMode) {

        int firstCol = 0;
        int pixelX = 0;
        int v1 = 0;
        int v2 = 0;

        firstCol = x >> canvas.tileShift;
        gcCounter = firstCol;
        startRow = y >> canvas.tileShift;
        // The + 2 covers the partly visible tiles at both edges when x or y is not tile aligned.
        endCol = firstCol + (canvas.viewWidth / canvas.tileSize) + 2;
        endRow = startRow + (canvas.viewHeight / canvas.tileSize) + 2;
        int pixelY = 0;

        // Clamps to the map size: 4096 >> 5 gives 128 columns and 1024 >> 5 gives 32 rows.
        if (endCol > viewWidth2 >> 5) {
            endCol = viewWidth2 >> 5;
        }

        if (endRow > viewHeight2 >> 5) {
            endRow = viewHeight2 >> 5;
        }

        canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
        for (int column = firstCol; column < endCol; column++) {
            pixelY = 0;
            for (int row = startRow; row < endRow; row++) {
                byte tile = tileMap[row][column];
                // Tile values of spriteCount or more leave the cell as the black fill.
                if (tile < spriteCount) {
                    // The sub-tile scroll offset (x & tileSize - 1) only works if tileSize is a
                    // power of two matching tileShift.
                    canvas.paintFrame(enemySprites[tile], pixelX - (x & canvas.tileSize - 1) + canvas.offsetX, pixelY - (y & canvas.tileSize - 1) + canvas.offsetY);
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
            if (charCode > 64 && charCode <= 90) {
                /* A-Z  */
                glyph = charCode - 0x41 + 10;
            } else if (charCode >= 48 && charCode < 58) {
                /* 0-9  */
                glyph = charCode - 0x30;
            } else {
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
                    canvas.paintRegion(frames[10], x + pixelX, y, 6, 16, glyph * 6, 0, 0);
                } else if (style == 3) {
                    canvas.paintRegion(frames[11], x + pixelX, y, 6, 8, glyph * 6, 0, 0);
                    // Style 3 applies to this one character only.
                    style = baseStyle;
                } else {
                    canvas.paintRegion(frames[2], x + pixelX, y, 6, 8, glyph * 6, 0, 0);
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
        // cameraSpeed is the item count here, so items needs at least that many entries.
        for (int item = 0; item < cameraSpeed; item++) {

            // With menuStyle 1 in mode 0, item 0 is hidden but still takes up its row.
            if (menuStyle != 1 || mode != 0 || item != 0) {

                if (item == hasFocus) {
                    // The focused item is drawn only on every fourth blink tick, which makes it
                    // flash.
                    if (blinkTick % 4 == 0) {
                        // Rows sit against the bottom edge: item i is at height - (count - i) * 8
                        // - 4. Centering assumes 8 pixels per character.
                        baseY = Canvas.height - (cameraSpeed - item << 3) - 4;
                        drawText(items[item], (Canvas.width >> 1) - (items[item].length() << 2), baseY, 1);
                    }
                } else {
                    baseY = Canvas.height - (cameraSpeed - item << 3) - 4;
                    drawText(items[item], (Canvas.width >> 1) - (items[item].length() << 2), baseY, 1);
                }

            }

        }

    }

    private static final void drawMenuFrame() {

        int gap = 5;

        int itemW = 31;
        int itemH = 20;

        // 4 gaps of 5 and 5 rows of 20 give 120, so a 240 high screen starts at y 60.
        int totalHeight = (4 * gap) + (5 * itemH);
        int startY = (Canvas.height - totalHeight) >> 1;

        if (canvas.screenMode > 1) {
            startY += 32;
        }

        int startX = (Canvas.width - itemW) >> 1;

        canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0xFF000000);

        for (int row = 0; row < cameraSpeed; row++) {

            if (row == hasFocus) {
                /* draw selection rect   */
                canvas.fillRect(startX - 2, startY + ((itemH + gap) * row) - 2, itemW + 4, itemH + 4, 0xFFFF0000);
                canvas.drawRect(startX - 3, startY + ((itemH + gap) * row) - 3, itemW + 5, itemH + 5, 0xFFFF0000);
            }

            // In screen mode 3, the icons for rows 1 and 2 are drawn in the fourth and fifth
            // slots. The highlight and outline still use the row's own slot.
            if (canvas.screenMode == 3) {
                if (row == 1) {
                    // Icons are 31 pixel wide cells in cursorSprite, picked by row * itemW.
                    canvas.paintRegion(cursorSprite, startX, startY + ((itemH + gap) * 3), itemW, itemH, row * itemW, 0, 0);

                } else if (row == 2) {
                    canvas.paintRegion(cursorSprite, startX, startY + ((itemH + gap) * 4), itemW, itemH, row * itemW, 0, 0);
                } else {
                    canvas.paintRegion(cursorSprite, startX, startY + ((itemH + gap) * row), itemW, itemH, row * itemW, 0, 0);
                }
            } else {
                canvas.paintRegion(cursorSprite, startX, startY + ((itemH + gap) * row), itemW, itemH, row * itemW, 0, 0);
            }
            canvas.drawRect(startX - 1, startY + ((itemH + gap) * row) - 1, itemW + 1, itemH + 1, 0xFFFFFFFF);
        }

    }

    private static final void handlePause() {

        // phase makes the text load once per visit; it goes back to 0 when the screen is closed.
        if (phase == 0) {
            loadText(mode + 1, 1);
            phase = 1;
        }
        flagK = 0;
        pauseTimer = 1;
        drawTextScreen();
        // The key state is cleared so the same press is not handled again on the next frame.
        if (canvas.keyStates[8] != 0) {
            canvas.keyStates[8] = 0;
            canvas.clearKeys(0);
            closeFlag = 1;
            pauseTimer = 0;
            saveFlag = 0;
            minState = 2;
            screenState = 3;
            canvas.flushRecords();
            saveRecords();
            phase = 0;
        }

    }

    private static final void handleResume() {

        if (aCount == 0) {
            if (canvas.screenMode != 0) {
                loadText(score, 0);
            } else {
                loadText(0, 0);
            }
            aCount = 1;
        }
        flagK = 0;
        pauseTimer = 1;
        drawTextScreen();
        if (canvas.keyStates[8] != 0) {
            canvas.clearKeys(0);
            canvas.keyStates[8] = 0;
            closeFlag = 1;
            pauseTimer = 0;
            if (timeFlag == 1) {
                resetSession();
                // Shifts the time budget so the time left at this moment equals accumulatorA. With
                // scrollY 30, 10 seconds since startTime and accumulatorA 25: remaining is 20 and
                // scrollY becomes 35, so 35 - 10 = 25.
                long remainingTime = scrollY - ((System.currentTimeMillis() - startTime) / 1000);
                scrollY += (accumulatorA - remainingTime);
                screenState = 2;
                loadText(mode + 1, 1);
            } else {
                screenState = 1;
                cursorPhase = 0;
            }
            timeFlag = 0;
        }

    }

    private static final void handleSettings() {

        if (bonus == 0) {
            if (canvas.screenMode != 0) {
                loadText(score, 3);
            } else {
                loadText(0, 3);
            }
            bonus = 1;
        }
        flagK = 0;
        pauseTimer = 1;
        drawTextScreen();
        if (canvas.keyStates[8] != 0) {
            canvas.clearKeys(0);
            canvas.keyStates[8] = 0;
            closeFlag = 1;
            pauseTimer = 0;
            screenState = 1;
            cursorPhase = 0;

        }

    }

    private static final void handleMenu() {

        // cameraSpeed sets the number of entries: 5 in screen mode 1, otherwise 3.
        if (canvas.screenMode == 1) {
            cameraSpeed = 5;
        } else {
            cameraSpeed = 3;
        }
        if (score == -1) {
            score = 0;
        }
        drawMenuFrame();
        if (canvas.keyStates[18] != 0) {
            canvas.clearKeys(0);
            if (hasFocus == 0) {
                score = 0;
            } else if (hasFocus == 1) {
                score = 1;
                // In screen mode 3, focus 1 and 2 map to 3 and 4, matching the slots drawMenuFrame
                // uses.
                if (canvas.screenMode == 3) {
                    score = 3;
                }
            } else if (hasFocus == 2) {
                score = 2;
                if (canvas.screenMode == 3) {
                    score = 4;
                }
            } else if (hasFocus == 3) {
                score = 3;
            } else if (hasFocus == 4) {
                score = 4;
            }
            highScore = 1;
            resetLevel();
            saveFlag = 1;
            // screenState is 3 while records are flushed and loaded, and becomes 1 afterwards.
            screenState = 3;
            canvas.flushRecords();
            loadRecords();
            screenState = 1;
            cursorPhase = 0;
        }

    }

    private static final void handleScores() {

        cameraSpeed = 5;
        drawMenu(labels[2], 0);
        if (canvas.keyStates[18] != 0) {
            if (hasFocus == 0) {
                canvas.clearKeys(0);
                // Same budget shift as when resuming: afterwards scrollY minus the seconds since
                // startTime equals accumulatorA.
                long remainingTime = scrollY - ((System.currentTimeMillis() - startTime) / 1000);
                scrollY += (accumulatorA - remainingTime);
                screenState = 2;
            }
            if (hasFocus == 1) {
                cursorPhase = 4;
            }
            if (hasFocus == 2) {
                // optionToggle flips between 0 and 1 and is stored. The swap exchanges the two
                // label variants, and the new one is copied into labels[1].
                optionToggle ^= 1;
                canvas.saveOption(optionToggle);
                canvas.clearKeys(0);

                String swapped = "" + labels[2][2];
                labels[2][2] = labels[2][5];
                labels[2][5] = swapped;
                if (canvas.screenMode != 0) {
                    labels[1][1] = labels[2][2];
                } else {
                    labels[1][0] = labels[2][2];
                }
            }
            if (hasFocus == 3) {
                // Clearing aCount makes handleResume load its text again on next entry.
                aCount = 0;
                cursorPhase = 8;
                saveFlag = 1;
                screenState = 3;
                canvas.flushRecords();
                // Set before loadSprites so the tile frames stay loaded, and so handleResume later
                // restores the timer instead of going back to the menu.
                timeFlag = 1;
                loadSprites();
                // loadSprites above unloaded all 13 frames. drawText needs frames[2] for normal
                // glyphs and frames[11] for style 3, so only those two come back for the text
                // screen.
                frames[2] = canvas.loadFrame(frames[2], imagePaths[2]);
                frames[11] = canvas.loadFrame(frames[11], imagePaths[11]);
            }
            if (hasFocus == 4) {
                cursorPhase = 20;
                screenState = 5;
                saveFlag = 0;
            }
        }

    }

    private static final void handleSelect() {

        cameraSpeed = 2;
        // The header sits one row above the two items drawn by drawMenu.
        drawText(labels[5][2], (Canvas.width >> 1) - (labels[5][2].length() << 2), Canvas.height - ((cameraSpeed + 1) << 3) - 4, 1);

        drawMenu(labels[5], 0);
        if (canvas.keyStates[18] != 0) {
            canvas.clearKeys(0);
            if (hasFocus == 0) {
                // The two saveFlag checks are separate ifs; neither branch changes saveFlag, so
                // only one runs.
                if (saveFlag == 1) {
                    screenState = 1;
                    cursorPhase = 0;
                    if (mode == 0) {
                        hasFocus = 1;
                    }
                }
                if (saveFlag == 0) {
                    screenState = 5;
                    cursorPhase = 3;
                }
            } else if (hasFocus == 1) {
                if (saveFlag == 1) {
                    resetLevel();
                    canvas.clearScreenFlag = 1;
                    canvas.needsRepaint = 1;
                }
                if (saveFlag == 0) {
                    screenState = 1;
                    // All five entries of flags are cleared before the game is reset.
                    flags[0] = 0;
                    flags[1] = 0;
                    flags[2] = 0;
                    flags[3] = 0;
                    flags[4] = 0;
                    loadSprites();
                    resetGame();
                }
            }
        }
    }

}
