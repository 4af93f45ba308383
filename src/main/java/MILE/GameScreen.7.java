package MILE;

class GameScreen {
    static MainCanvas canvas;
    Layer[] layers = {null, null, null, null};
    static byte unlockFlag = 1;
    static int textCursor = 0;
    static byte clearTextFlag = 1;
    static byte stateFlag = 0;
    static int gameStatus = 0;
    static int tick = 0;
    static int itemCount = 0;
    static int gameState = -1;
    static int transitionType = 0;
    static int hoverOffset = 0;
    static int spriteOffsetX = 0;
    static int spriteOffsetY = 0;
    static int selection;
    static int extraValue = 0;
    static int phase = 0;
    static int mode = 0;
    static int initialLives = 3;
    static int selectedIndex = -1;
    static int stageCounter = 0;
    static int animTimer = 0;
    static int menuState = 0;
    static int dialogState = 0;
    static int dialogIndex = 0;
    static int scrollPos = 0;
    static int menuCursor = 0;
    static int focusTimer = 0;
    static int pauseTimer = 0;
    static int focusIndex = 1;
    static int resultCode = 0;
    static int textDone = 1;
    static String[] dialogTexts;
    static int revealCount = 0;
    static int lineIndex = 0;
    static String[] textLines;
    static int zoneIndex = 0;
    static int actorCount = 13;
    static int enemyCount = 5;
    static Actor[] sprites;
    static Enemy[] enemies;
    static Platform[] platforms;
    static int[][] actorData;
    static int[][] focusPoints;
    static int bufferPos = 0;
    static byte[] flags = {0, 0, 0, 0, 0};
    static long timeBase = 0L;
    static long startTime = 0L;
    static long timeLimit = 30L;
    static int activeIndex = 0;
    static int endIndex = 0;
    static String[][] labels;
    static int levelSize = 512;
    static String[] imagePaths = {"/G/p", "/G/o", "/F/w", "/G/z", "/G/c", "/G/l", "/G/h", "/G/w", "/G/e", "/G/s", "/F/i",
            "/F/q", "/G/v"};

    // Camera offset (x, y) for each of the eight facing directions
    static final short[] offsetVectors =
    {
        32, 0, 32, 32,
        0, 32, -32, 32,
        -32, 0, -32, -32,
        0, -32, 32, -32,
    };
    static ImageAsset[] frames;
    static int halfFrameCount = 0;
    static int currentState = 0;

    private static final void updateStage()
    {
        int percent = 0;
        MainCanvas.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight, 0xFF000000);

        drawText();

        if (mode == 0 && flags[4] == 1)
        {
            int cnt1 = 0, cnt2 = 0, cnt3 = 0, cnt4 = 0;

            // Actors are split into four groups of 5, 6, 18 and 10, with indices 0-4, 5-10, 11-28
            // and 29-38. The totals printed below must match these ranges.
            for (int i = 0; i < 5; i++)
                if (actorData[i][6] == 1) cnt1++;
            for (int i = 5; i < 11; i++)
                if (actorData[i][6] == 1) cnt2++;
            for (int i = 11; i < 29; i++)
                if (actorData[i][6] == 1) cnt3++;
            for (int i = 29; i < 39; i++)
                if (actorData[i][6] == 1) cnt4++;

            if (revealCount >= dialogTexts[dialogIndex].length())
            {
                // The panel is 128 px tall and centred vertically. A viewHeight of 208 gives a 40
                // px top offset.
                drawString(cnt1 + "/5", MainCanvas.screenWidth - 40, 58 + ((MainCanvas.viewHeight - 128) >> 1), 0);
                drawString(cnt2 + "/6", MainCanvas.screenWidth - 40, 68 + ((MainCanvas.viewHeight - 128) >> 1), 0);
                drawString(cnt3 + "/18", MainCanvas.screenWidth - 40, 78 + ((MainCanvas.viewHeight - 128) >> 1), 0);
                drawString(cnt4 + "/10", MainCanvas.screenWidth - 40, 88 + ((MainCanvas.viewHeight - 128) >> 1), 0);
                // Integer division over all 39 actors. 27 found gives 2700 / 39 = 69, which is
                // below the 70 threshold, and 28 found gives 71.
                percent = ((cnt1 + cnt2 + cnt3 + cnt4) * 100) / 39;
                drawString(percent + "%", MainCanvas.screenWidth - 40, 108 + ((MainCanvas.viewHeight - 128) >> 1), 0);

                if (percent < 70)
                    drawString(labels[4][5], (MainCanvas.screenWidth >> 1) - (labels[4][5].length() << 2),
                        118 + ((MainCanvas.viewHeight - 128) >> 1), 0);
                else
                    drawString(labels[4][6], (MainCanvas.screenWidth >> 1) - (labels[4][6].length() << 2),
                        118 + ((MainCanvas.viewHeight - 128) >> 1), 0);
            }
        }
        else if (mode == 4 && flags[0] == 0 && flags[1] == 0)
        {
            // Setting flags[0] makes this placement run only once. The mode 6 block below sets no
            // flag, so it repositions the pair on every frame it matches.
            flags[0] = 1;
            sprites[activeIndex].state = 0;
            // activeIndex ^ 1 is the other one of sprites 0 and 1, provided activeIndex is 0 or 1.
            sprites[activeIndex ^ 1].state = 0;
            sprites[activeIndex].x = platforms[0].x;
            sprites[activeIndex].y = platforms[0].y - 96 * 128;
            sprites[activeIndex ^ 1].x = platforms[0].x;
            sprites[activeIndex ^ 1].y = platforms[0].y - 64 * 128;
            sprites[0].flags[7] = 1;
            sprites[1].flags[7] = 1;
            sprites[activeIndex].direction = 6;
            sprites[activeIndex ^ 1].direction = 6;
            enemies[0].state = 0;
        }
        else if (mode == 6 && flags[1] == 1 && flags[2] == 0)
        {
            sprites[activeIndex].state = 0;
            sprites[activeIndex ^ 1].state = 0;
            sprites[activeIndex].x = platforms[0].x + 64 * 128;
            sprites[activeIndex].y = platforms[0].y - 32 * 128;
            sprites[activeIndex ^ 1].x = platforms[0].x + 64 * 128;
            sprites[activeIndex ^ 1].y = platforms[0].y;
            sprites[activeIndex].direction = 6;
            sprites[activeIndex ^ 1].direction = 6;
            enemies[0].state = 0;
        }

        // Key 8 is discarded until at least 10 characters are shown, so a key that is still held
        // cannot skip the dialog at once.
        if (revealCount < 10) MainCanvas.keys[8] = 0;

        if (MainCanvas.keys[8] != 0 && textDone == 1)
        {
            canvas.setState(0);
            textDone = 1;
            clearTextFlag = 1;
            dialogState = 0;
            revealCount = 0;
            lineIndex = 0;
            MainCanvas.keys[8] = 0;

            if (mode == 0 || mode == 5)
            {
                if (flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] != 0 && flags[4] == 1)
                {
                    // percent is filled in only when the whole text has been revealed. If the key
                    // is taken earlier, percent stays 0 and mode 0 does not advance. In this
                    // branch mode is 0 or 5, so the second test only moves 5 to 6.
                    if ((mode == 0 && percent >= 70) || (mode > 0 && mode < 6)) mode++;
                    transitionType = 1;
                    gameState = 3;
                    canvas.startTransition();
                    resetLevel();
                    stageCounter = 0;
                    flags[0] = 0;
                    flags[1] = 0;
                    flags[2] = 0;
                    flags[3] = 0;
                    flags[4] = 0;
                    currentState = 1;
                    loadSprites();
                    frames[2] = MainCanvas.loadImage(frames[2], imagePaths[2]);
                    frames[11] = MainCanvas.loadImage(frames[11], imagePaths[11]);
                }
            }
            else
            {
                if (flags[0] != 0 && flags[1] != 0 && flags[2] == 1)
                {
                    // From mode 6 or higher play wraps to mode 0 and returns. This skips the
                    // health restart and the per-mode dialog handling below.
                    if (mode >= 6)
                    {
                        mode = 0;
                        resetLevel();
                        loadSprites();
                        startTimer();
                        gameState = 1;
                        currentState = 0;
                        return;
                    }

                    transitionType = 1;
                    gameState = 3;
                    canvas.startTransition();
                    mode++;
                    resetLevel();
                    stageCounter = 0;
                    flags[0] = 0;
                    flags[1] = 0;
                    flags[2] = 0;
                    flags[3] = 0;
                    flags[4] = 0;
                    currentState = 1;
                    loadSprites();
                    frames[2] = MainCanvas.loadImage(frames[2], imagePaths[2]);
                    frames[11] = MainCanvas.loadImage(frames[11], imagePaths[11]);
                }
            }

            // Mode 5 is excluded because it handles defeat through dialogIndex 5.
            if (mode != 5 && (sprites[0].health <= 0 || sprites[1].health <= 0))
            {
                loadSprites();
                startTimer();
                gameState = 1;
                currentState = 0;
            }

            if (mode == 5)
            {
                switch (dialogIndex)
                {
                    case 2:
                        if (gameStatus == 1) flags[1] = 1;
                        transitionType = 2;
                        gameState = 3;
                        canvas.startTransition();
                        loadSprites();
                        saveRecords();
                        drawMap();
                        canvas.startTransition();
                        break;
                    case 3:
                        timeLimit = 30L;
                        startTime = System.currentTimeMillis();
                        timeBase = timeLimit;
                        break;
                    case 4:
                    case 6:
                        focusTimer = 20;
                        break;
                    case 5:
                        loadSprites();
                        startTimer();
                        gameState = 1;
                        currentState = 0;
                        flags[0] = 0;
                        flags[1] = 0;
                        flags[2] = 0;
                        flags[3] = 0;
                        flags[4] = 0;
                        break;
                }
            }
            else if (mode == 0)
            {
                if (dialogIndex != 6)
                {
                    startTime = System.currentTimeMillis();
                    timeLimit = 60L;
                    timeBase = timeLimit;
                    for (int i = 0; i < 5; i++) actorData[i][4] = 0;
                }
                else
                {
                    // This restores the remaining time to timeBase without moving startTime. With
                    // limit 60, base 60 and 20 s elapsed, remain is 40 and timeLimit becomes 80,
                    // so 80 - 20 = 60 s are left again.
                    long elapsed = ((System.currentTimeMillis() - startTime) / 1000L);
                    long remain = timeLimit - elapsed;
                    timeLimit += timeBase - remain;
                    // Once all six actors 5-10 have [4] cleared, dialog 2 is queued with a short
                    // delay.
                    if (actorData[5][4] == 0 && actorData[6][4] == 0 && actorData[7][4] == 0 &&
                        actorData[8][4] == 0 && actorData[9][4] == 0 && actorData[10][4] == 0)
                    {
                        dialogIndex = 2;
                        dialogState = 5;
                    }
                }

                // Progress moves through flags[1] to flags[4]. Each block closes the group it
                // finished and opens the next range with [4] = 1 and a nonzero [5].
                if (flags[1] == 1 && flags[2] == 0)
                {
                    actorData[5][4] = actorData[6][4] = actorData[7][4] = actorData[8][4] =
                    actorData[9][4] = actorData[10][4] = 0;
                    for (int i = 11; i < 29; i++)
                    {
                        actorData[i][4] = 1;
                        actorData[i][5] = 2;
                    }

                    sprites[0].flags[1] = 1;
                    sprites[0].flagValues[1] = 2;
                    sprites[0].state = 1;
                }

                if (flags[2] == 1 && flags[3] == 0)
                {
                    unlockFlag = 1;
                    for (int i = 11; i < 29; i++)
                        if (actorData[i][5] != 0) actorData[i][4] = 0;
                    for (int i = 29; i < 34; i++)
                    {
                        actorData[i][4] = 1;
                        actorData[i][5] = 9;
                    }

                    platforms[0].state = 2;
                    sprites[0].startX = sprites[0].x = enemies[0].x;
                    sprites[0].startY = sprites[0].y = enemies[0].y;
                    sprites[0].direction = 6;
                    sprites[0].timer = 0;
                    sprites[0].state = 4;
                    sprites[0].flags[4] = 1;
                    sprites[0].action = 2;
                    enemies[0].state = 1;
                    enemies[0].imageIndex = 12;
                    enemies[0].frameCount = 6;
                    enemies[0].tileIndex = 27;
                    enemies[0].heading = enemies[0].baseHeading;
                    platforms[0].active = 1;
                    sprites[0].flags[0] = sprites[0].flags[1] = sprites[0].flags[2] = sprites[0].flags[5] = 0;
                    // bufferPos is set to the first index of the group just opened.
                    bufferPos = 29;
                }

                if (flags[3] == 1 && flags[4] == 0)
                {
                    unlockFlag = 1;
                    for (int i = 29; i < 34; i++)
                        if (actorData[i][5] != 0) actorData[i][4] = 0;
                    for (int i = 34; i < 39; i++)
                    {
                        actorData[i][5] = 9;
                        actorData[i][4] = 1;
                    }

                    // The platform follows seven waypoints, pathX/pathY 0 to 6, starting at its
                    // current position.
                    platforms[0].x = 8192;
                    platforms[0].y = 94208;
                    platforms[0].kind = 6;
                    platforms[0].active = 1;
                    platforms[0].speed = 0;
                    platforms[0].step = 0;
                    setActorInfo(0, platforms[0].x, platforms[0].y - 16 * 128, 12, 6, 27, 1, 1);
                    platforms[0].pathX[0] = 8192;
                    platforms[0].pathX[1] = 4096;
                    platforms[0].pathX[2] = 4096;
                    platforms[0].pathX[3] = 8192;
                    platforms[0].pathX[4] = 8192;
                    platforms[0].pathX[5] = 4096;
                    platforms[0].pathX[6] = 4096;
                    platforms[0].pathY[0] = 81920;
                    platforms[0].pathY[1] = 69632;
                    platforms[0].pathY[2] = 57344;
                    platforms[0].pathY[3] = 49152;
                    platforms[0].pathY[4] = 36864;
                    platforms[0].pathY[5] = 28672;
                    platforms[0].pathY[6] = 8192;
                    platforms[0].state = 2;
                    sprites[0].startX = sprites[0].x = enemies[0].x;
                    sprites[0].startY = sprites[0].y = enemies[0].y;
                    sprites[0].direction = 6;
                    sprites[0].timer = 0;
                    sprites[0].state = 4;
                    sprites[0].flags[4] = 1;
                    sprites[0].action = 2;
                    enemies[0].state = 1;
                    enemies[0].heading = enemies[0].baseHeading;
                    bufferPos = 34;
                }
            }
            else if (mode == 2)
            {
                if (dialogIndex == 2)
                {
                    platforms[1].state = 1;
                    platforms[1].active = 1;
                    endIndex = 34;
                }
                if (dialogIndex == 5)
                {
                    loadSprites();
                    startTimer();
                    gameState = 1;
                    currentState = 0;
                }
            }
        }
    }

    private static final void drawText()
    {
        int x = -4;
        // This is the baseline of the bottom text row, 10 px above the panel's lower edge.
        int y = ((MainCanvas.viewHeight - 128) >> 1) + 128 - 10;
        MainCanvas.fillRect(x, (MainCanvas.viewHeight - 128) >> 1, 12 * 12, 128, 0);
        if (clearTextFlag == 1)
        {
            clearTextFlag = 0;
            textCursor = 0;
            revealCount = 0;
            lineIndex = 0;
            // textLines must hold at least 150 entries, and a dialog text may contain at most 149
            // newlines, since lineIndex is not bounded.
            for (int i = 0; i < 150; i++) textLines[i] = "";
        }

        x += 6;
        // Reveal one more character per frame, splitting the text into lines
        if (revealCount < dialogTexts[dialogIndex].length())
        {
            revealCount++;
            // Copies every character up to revealCount into the current line, one per frame in
            // normal use. A newline starts a new, empty line.
            while (textCursor < revealCount)
            {
                char head = dialogTexts[dialogIndex].charAt(textCursor);
                if (head == '\n')
                {
                    lineIndex++;
                    textLines[lineIndex] = "";
                }
                else
                {
                    textLines[lineIndex] += head;
                }
                textCursor++;
            }
        }
        else
        {
            textDone = 1;
        }

        int fromIdx = 0;
        int linesCount = 12;
        int gap = 10;

        // Up to 13 lines are drawn, fromIdx through lineIndex. The newest line sits on the bottom
        // row and each older one is 10 px higher. For lineIndex 15, lines 3 to 15 are drawn.
        if (lineIndex > linesCount) fromIdx = lineIndex - linesCount;
        for (int i = fromIdx; i <= lineIndex; i++)
        {
            drawString(textLines[i], x, y - (lineIndex - i) * gap, 0);
        }
    }

    private static final void updateFrame()
    {
        for (int i = 0; i < actorCount; i++)
        {
            // prevX and prevY keep the positions from before any of this frame's updates.
            sprites[i].prevX = sprites[i].x;
            sprites[i].prevY = sprites[i].y;
        }

        updatePlayers();
        checkTargets();
        updateState();
        // Entities stand still while a dialog is pending or open.
        if (dialogState == 0) updateEntities();
        updateBullets();

        // Mode 0 never opens the defeat dialog.
        if (mode != 0 && (sprites[0].health <= 0 || sprites[1].health <= 0) && dialogState == 0)
        {
            if (mode == 5)
            {
                if (flags[1] == 1) dialogState = 5;
                else dialogState = 1;
                dialogIndex = 5;
            }
            else
            {
                dialogIndex = 4;
                dialogState = 5;
            }

            // Both values stay ≤ 0, so the restart check in updateStage still applies.
            if (sprites[0].health == 0) sprites[0].health = -1;
            if (sprites[1].health == 0) sprites[1].health = -1;
        }

        if (MainCanvas.keys[17] != 0 && dialogState == 0)
        {
            gameState = 5;
            currentState = 3;
            halfFrameCount = 0;
        }

        if ((mode == 4 && platforms[0].active == 1) ||
            (mode == 6 && platforms[0].active == 1) ||
            (mode == 0 && platforms[0].active == 1))
        {
            // hoverOffset steps 4 per frame toward -40. From 0 it reaches -40 in 10 frames.
            if (hoverOffset < -40) hoverOffset += 4;
            if (hoverOffset > -40) hoverOffset -= 4;
            MainCanvas.setCamera((sprites[activeIndex].x >> 8) - 8, (sprites[activeIndex].y >> 8) - 8 + hoverOffset, 1);
        }
        else
        {
            // The camera lead eases 8 px per frame toward this direction's offset. Every offset is
            // 0 or ±32, so it stops exactly on it. direction must be 0..7.
            if (spriteOffsetX > offsetVectors[sprites[activeIndex].direction * 2]) spriteOffsetX -= 8;
            else if (spriteOffsetX < offsetVectors[sprites[activeIndex].direction * 2]) spriteOffsetX += 8;

            if (spriteOffsetY > offsetVectors[(sprites[activeIndex].direction * 2) + 1]) spriteOffsetY -= 8;
            else if (spriteOffsetY < offsetVectors[(sprites[activeIndex].direction * 2) + 1]) spriteOffsetY += 8;

            MainCanvas.setCamera((sprites[activeIndex].x >> 8) - 8 + spriteOffsetX, (sprites[activeIndex].y >> 8) - 8 + spriteOffsetY, 1);
        }

        if (mode == 5 && flags[1] == 0 && (dialogState == 0 || dialogState == 1))
        {
            // cameraX is held between 112 and levelSize - (cameraMargin + 320). If that upper
            // bound is below 112, the upper bound wins.
            if (MainCanvas.cameraX < 112) MainCanvas.cameraX = 112;
            if (MainCanvas.cameraX > levelSize - (MainCanvas.cameraMargin + 320))
                MainCanvas.cameraX = levelSize - (MainCanvas.cameraMargin + 320);
        }

        // Applied after the mode 5 clamp, so a focus point can pull the camera outside that range.
        if (focusTimer > 5)
            MainCanvas.setCamera((focusPoints[focusIndex][0] >> 8) - (MainCanvas.viewWidth >> 1),
                     (focusPoints[focusIndex][1] >> 8) - (MainCanvas.viewHeight >> 1), 1);

        // In dialogState 1 the world is not rendered, because updateStage blackens the whole view
        // and draws the text panel instead.
        if (dialogState != 1) render();
        if (dialogState == 1)
        {
            updateStage();
        }
        else
        {
            // A dialogState above 1 counts down one per frame. A value of 5 opens the dialog panel
            // four frames later, when it reaches 1.
            if (dialogState > 1) dialogState--;
        }
    }
}
