package MILE;

class GameScreen {

    static GameCanvas canvas;
    Element[] elements = {null, null, null, null};
    static byte gameActive = 1;
    static byte needsRedraw = 1;
    static byte subMenuState = 0;
    static int bonus = 0;
    static int transitionMode = -1;
    static int transitionPending = 0;
    static int tick;
    static int score = 0;
    static int level = 0;
    static int lives = 3;
    static int selection = -1;
    static int timer = 0;
    static int helpScroll = 0;
    static int optionCursor = 0;
    static int bonusTimer = 0;
    static int pauseTimer = 0;
    static int messageIndex = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int enemyCount = 0;
    static int collected = 0;
    static int penalty = 0;
    static int speed = 1;
    static String[] texts;
    static String[] lines;
    static int language = 0;
    static int itemLimit = 5;
    static byte[][] maps;
    static Actor[] actors;
    static Item[] items;
    static Mover[] movers;
    static int[][] paths;
    static byte[] itemStates = {0, 0, 0, 0, 0};
    static long startTime = 0L;
    static long frameDelay = 30L;
    static int[] waypointX;
    static int[] waypointY;
    // x/y step pairs for the eight movement directions
    static int[] directionVectors = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    static String[][] menuTexts;
    static int soundEnabled = 1;
    static int languageChosen = 0;
    static byte[] screenBuffer;
    static byte[] engine;
    static GameImage logo;
    static int menuCursor = 0;
    static int menuItemCount = 4;
    static int screen = 0;
    static int lastScreen = -1;

    private static final void updateRecordMenu() {
        // always true in this build
        if (1 != 0) {
            menuItemCount = 5;
        } else {
            menuItemCount = 4;
        }

        drawMenu(menuTexts[1], 0);
        if (GameCanvas.keyStates[18] != 0) {
            canvas.clearKeys(0);

            if (1 != 0) {
                if (menuCursor == 0) {
                    menuCursor = 0;
                    screen = 5;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                }

                // The sound toggle swaps the two labels at 2 and 5, so the shown label always
                // follows the current setting. The label is then copied into this menu's entry 1.
                if (menuCursor == 1) {
                    soundEnabled ^= 1;
                    canvas.setSound(soundEnabled);
                    canvas.clearKeys(0);
                    String menuTitle = new StringBuffer().append("").append(menuTexts[2][2]).toString();
                    menuTexts[2][2] = menuTexts[2][5];
                    menuTexts[2][5] = menuTitle;
                    if (1 != 0) {

                        menuTexts[1][1] = menuTexts[2][2];

                    } else {
                        menuTexts[1][0] = menuTexts[2][2];
                    }
                }

                if (menuCursor == 2) {
                    optionCursor = 0;
                    screen = 7;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                }

                if (menuCursor == 3) {
                    helpScroll = 0;
                    screen = 8;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                    subMenuState = 0;
                }

                if (menuCursor == 4) {
                    screen = 0;

                }
                if (menuCursor == 5) {
                    screen = 0;

                }
            } else {
                if (menuCursor == 0) {
                    soundEnabled ^= 1;
                    canvas.setSound(soundEnabled);
                    canvas.clearKeys(0);
                    String menuTitle = new StringBuffer().append("").append(menuTexts[2][2]).toString();
                    menuTexts[2][2] = menuTexts[2][5];
                    menuTexts[2][5] = menuTitle;
                    if (1 != 0) {

                        menuTexts[1][1] = menuTexts[2][2];

                    } else {
                        menuTexts[1][0] = menuTexts[2][2];
                    }
                }

                if (menuCursor == 1) {
                    optionCursor = 0;
                    screen = 7;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                }

                if (menuCursor == 2) {
                    helpScroll = 0;
                    screen = 8;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                }

                if (menuCursor == 3) {
                    screen = 0;
                }

                if (menuCursor == 4) {
                    screen = 0;
                }
            }

        }
    }

    private static final void runGameOverScreen() {
        messageIndex = 9;
        pauseTimer = 1;
        // texts[9] is rebuilt from the base text every frame, so appended parts never pile up.
        // texts[10..14] pair with the five item states. An entry of 2 characters or fewer is left
        // out.
        texts[9] = menuTexts[4][9];

        for (int i = 0; i < itemStates.length; i++) {
            if (texts[i + 10].length() > 2) {
                texts[9] = new StringBuffer().append(texts[9]).append(texts[i + 10]).toString();
                // State 0 picks status text 1, and state 1 picks status text 0.
                texts[9] = new StringBuffer().append(texts[9]).append(menuTexts[4][1 - itemStates[i]]).toString();
            }
        }
        drawText();
        if (GameCanvas.keyStates[8] != 0) {

            GameCanvas.keyStates[8] = 0;
            canvas.clearKeys(0);
            needsRedraw = 1;
            pauseTimer = 0;
            screen = 3;

        }
    }

    private static final void runMainMenu() {
        menuItemCount = 4;

        drawMenu(menuTexts[0], 1);
        if (GameCanvas.keyStates[23] != 0) {
            canvas.clearKeys(0);
            // Item 0 loads the saved state and changes screen only if a level above 0 was stored.
            if (menuCursor == 0) {
                loadState();
                if (level > 0) {
                    screen = 1;
                    transitionPending = 1;
                    transitionMode = 3;
                    canvas.startTransition();
                }
            }

            if (menuCursor == 1) {
                transitionPending = 1;
                transitionMode = 3;
                canvas.startTransition();
                // A new game starts at level 0 and rebuilds that level before play.
                screen = 1;
                level = 0;
                resetLevel();
            }

            if (menuCursor == 2) {
                screen = 2;

            }

            if (menuCursor == 3) {
                screen = 20;
                transitionMode = 5;
                transitionPending = 1;
            }
        }

    }

    /**
     * Menu item 0 only acts when level > 0, so on the main menu at level 0 the cursor skips it
     * both ways. Moving up from 1 goes to -1 and wraps to the last item; moving down past the end
     * jumps to 1.
     */
    private static final void moveMenuCursor() {
        if (GameCanvas.keyStates[19] != 0) {
            menuCursor--;
            if (level == 0 && menuCursor == 0 && screen == 0) {
                menuCursor--;
            }
        }

        if (GameCanvas.keyStates[20] != 0) {
            menuCursor++;
            if (level == 0 && menuCursor == menuItemCount && screen == 0) {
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
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xff000000);

        if (screen == 3) {
            handleScores();
        } else if (screen == 4) {
            runGameOverScreen();
        } else if (screen == 20) {
            handleSelect();
        }
        if (GameCanvas.keyStates[19] != 0) {
            menuCursor--;
        }

        if (GameCanvas.keyStates[20] != 0) {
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
        if (lastScreen != screen) {

            menuCursor = 0;
            if (level == 0 && screen == 0) {
                menuCursor = 1;
            }
            if (1 != 0) {

                if (languageChosen == 0) {
                    screen = 5;
                }

                if (screen == 5) {
                    menuCursor = language;
                }
            }
        }
        lastScreen = screen;
        if (screen == 0 || screen == 2) {
            GameCanvas.drawImage(logo, GameCanvas.screenWidth - logo.w >> 1, 5);
        }


        if (screen == 0) {
            runMainMenu();
        } else if (screen == 1) {
            handlePause();
        } else if (screen == 2) {
            updateRecordMenu();
        } else if (screen == 4) {

            runGameOverScreen();
        } else if (screen == 5) {
            if (1 != 0) {
                handleMenu();
            }
        } else if (screen == 7) {
            handleSettings();
        } else if (screen == 8) {
            handleResume();
        }

        // Cursor keys are ignored while a message is being held by pauseTimer.
        if (pauseTimer == 0) {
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
        boolean validCR = false;
        boolean pastEnd = false;
        int fmA = -1;
        int fmB = -1;
        int fmC = -1;
        // walk the 36 angle steps twice, from startAngle up to endAngle
        for (int i = 0; i < 71; i++) {
            int j = i % 36;
            if (startAngle == j) {
                validCR = true;
            }
            if (rotA == j && validCR && !pastEnd) {
                fmA = i;
            }
            if (rotB == j && validCR && !pastEnd) {
                fmB = i;
            }
            if (rot == j && validCR && !pastEnd) {
                fmC = i;
            }
            // The end angle is still matched on this pass, because pastEnd is set only after the
            // checks above.
            if (endAngle == j && validCR) {
                pastEnd = true;
            }
        }
        if (fmA != -1 && fmB != -1) {
            if (fmA < fmB) {
                return 0;
            }
            if (fmA > fmB) {
                return 1;
            }
            if (fmA < fmC) {
                return 1;
            }
            if (fmA > fmC) {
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
        if (distanceSquared(actors[index].x, actors[index].y, waypointX[(index - 2) * 2
                + actors[index].waypoint], waypointY[(index - 2) * 2 + actors[index].waypoint])
                > 100) {
            actors[index].frame++;
            if (actors[index].frame == 5) {
                actors[index].frame = 1;
            }
            actors[index].prevX = actors[index].x;
            actors[index].prevY = actors[index].y;
            // X and y are stepped and resolved one axis at a time, so a wall on one axis still
            // lets the actor slide along the other.
            actors[index].x += directionVectors[(actors[index].direction << 1) + 0];
            resolveMove(0, actors[index]);
            actors[index].y += directionVectors[(actors[index].direction << 1) + 1];
            resolveMove(1, actors[index]);
        } else if (tick % 40 == 0) {
            actors[index].waypoint = actors[index].waypoint ^ 1;
            actors[index].direction += 4;
            if (actors[index].direction > 7) {
                actors[index].direction += -8;
            }
        } else {
            actors[index].frame = 0;
        }
    }

    private static final void moveSprite(int delta_x, int delta_y, int index) {
        movers[index].targetX = delta_x;
        movers[index].targetY = delta_y;

        // When preparedStep equals step, a new segment has started. Heading and velocity are
        // computed once here, then preparedStep is set to -1 so they are not recomputed every
        // frame.
        if (movers[index].preparedStep == movers[index].step) {
            movers[index].direction = directionWithTolerance(movers[index].targetX,
                    movers[index].targetY, movers[index].x, movers[index].y, 16);
            setBulletVelocity(movers[index].targetX, movers[index].targetY, movers[index].x, movers[index].y, index);
            movers[index].preparedStep = -1;
        }
        // This is the squared arrival radius: 400 is 20 units, and level 3 uses a tighter 20.
        int sr = 400;
        if (level == 3) {
            sr = 20;
        }
        if (distanceSquared(movers[index].x, movers[index].y, movers[index].targetX, movers[index].targetY)
                < sr) {
            movers[index].step++;
            movers[index].preparedStep = movers[index].step;
            if (movers[index].step >= movers[index].stepCount) {
                // stop
                movers[index].active = 0;
                movers[index].step = 0;
                if (level == 4 && index == 0 && actors[0].counter > 0
                        && actors[1].counter > 0) {
                    messageIndex = 1;
                    pauseTimer = 5;
                    gameActive = 0;
                }
                if (index == 0) {
                    actors[0].busy = 0;
                    items[0].state = 0;
                }
            }
        } else if (index == 0) {
            movers[index].x += movers[index].velocityX;
            movers[index].y += movers[index].velocityY;
            // A type 5 mover at index 0 moves at double speed.
            if (movers[0].type == 5) {
                movers[index].x += movers[index].velocityX;
                movers[index].y += movers[index].velocityY;
            }
            if (actors[0].carriedItem == -1) {
                actors[0].x = items[0].x = movers[index].x;

                // On levels other than 0 and 2, actor 0 rides 2048 above the mover and actor 1
                // follows 4096 below actor 0.
                if (level != 0 && level != 2) {
                    actors[0].y = items[0].y = movers[index].y - 2048;
                    actors[1].x = actors[0].x;
                    actors[1].y = actors[0].y + 4096;
                } else {
                    actors[0].y = items[0].y = movers[index].y;
                }
            } else {

                actors[0].x = items[actors[0].carriedItem].x = movers[index].x;
                if (level != 0 && level != 2) {
                    actors[0].y = items[actors[0].carriedItem].y = movers[index].y - 2048;
                    actors[1].x = actors[0].x;
                    actors[1].y = actors[0].y + 4096;
                } else {
                    actors[0].y = items[actors[0].carriedItem].y = movers[index].y;
                }
            }
        } else {

            // Movers other than index 0 move at a quarter of their velocity on level 2 and at half
            // elsewhere. Level 3 adds the full velocity below, for 1.5 times in total.
            if (level == 2) {
                movers[index].x += movers[index].velocityX >> 2;
                movers[index].y += movers[index].velocityY >> 2;
            } else {
                movers[index].x += movers[index].velocityX >> 1;
                movers[index].y += movers[index].velocityY >> 1;
            }

            if (level != 2 && level != 3 && level != 5) {
                actors[movers[index].actorIndex].x = movers[index].x
                        + 1536;
                actors[movers[index].actorIndex].y = movers[index].y + (movers[1].h >> 1);
            }
            if (level == 3) {
                movers[index].x += movers[index].velocityX;
                movers[index].y += movers[index].velocityY;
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
        int b = index & 0x3;
        if (index < 0) {
            return 3;
        }
        if ((index >> 2) >= screenBuffer.length) {
            return 3;
        }
        if (b == 0) {
            return (screenBuffer[index >> 2] >> 6) & 0x3;
        }
        if (b == 1) {
            return (screenBuffer[index >> 2] >> 4) & 0x3;
        }
        if (b == 2) {
            return (screenBuffer[index >> 2] >> 2) & 0x3;
        }
        return screenBuffer[index >> 2] & 0x3;
    }

    /**
     * Tests the four corners of a box centred on (a, b) with half sizes c and d. Each coordinate
     * is shifted down by 3 to a tile cell, and rows are 32 cells wide. Returns 1 as soon as any
     * corner's code is above e. For example, a=20, b=12, c=d=4 puts the top-left corner at cell
     * (2, 1), which is index 34.
     */
    private static final int isClearPath(int a, int b, int c, int d, int e) {
        if (getTileCode(((b - d) >> 3 << 5) + ((a - c) >> 3)) > e
                || getTileCode(((b - d) >> 3 << 5) + ((a + c) >> 3)) > e
                || getTileCode(((b + d) >> 3 << 5) + ((a - c) >> 3)) > e
                || getTileCode(((b + d) >> 3 << 5) + ((a + c) >> 3)) > e) {
            return 1;
        }
        return 0;
    }

    private static final void loadText(int n, int mode) {
        String sf = "";
        engine = new byte[2000];
        // -1 means no language yet, so it falls back to 0.
        if (language == -1) {
            language = 0;
        }
        for (int i = 0; i < engine.length; i++) {
            engine[i] = (byte) 0;
        }
        if (1 != 0) {
            if (language == 0) {
                sf = "UK";
            } else if (language == 1) {
                sf = "FR";
            } else if (language == 2) {
                sf = "IT";
            } else if (language == 3) {
                sf = "DE";
            } else if (language == 4) {
                sf = "ES";
            }

            if (mode == 1) {

                canvas.loadResource(new StringBuffer().append("/T/").
                        append(sf).append("/M").append(n).append(".txt").toString(), engine);
            } else if (mode == 3) {
                canvas.loadResource(new StringBuffer().append("/T/").append(sf).append("/C").append(".txt").toString(), engine);
            } else {

                canvas.loadResource(new StringBuffer().append("/T/").append(sf).append("/H").append(".txt").toString(), engine);
            }
        } else {
            if (mode == 1) {
                canvas.loadResource(new StringBuffer().append("/T/M").append(n).toString(), engine);
            }

            if (mode == 3) {
                canvas.loadResource("/T/C", engine);
            }

            if (mode == 0) {
                canvas.loadResource("/T/H", engine);
            }
        }

        texts = new String[15];
        lines = new String[150];
        // Every line starts as an empty string, so lines the parser never fills are not null.
        for (int i = 0; i < 150; i++) {
            lines[i] = "";
        }
        loadStrings(0, texts, 1);
        // The raw buffer is only needed during parsing and is released here.
        engine = null;
    }
}
