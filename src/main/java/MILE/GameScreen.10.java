package MILE;

/**
 * Shared stage state kept in static fields, with the per-mode event script and the geometry
 * helpers it uses. Positions are in 8-bit fixed point, so >> 8 gives whole pixels.
 */
class GameScreen {
    Slot[] slots = { null, null, null, null };
    static byte LOCKCONTROL = 1;
    static int stageDone = 0;
    static int max = 0;
    static int selectedIndex = -1;
    static int min = -1;
    static int frameCount;
    static int stageIndex = 0;
    static int mode = 0;
    static int pressedKey = -1;
    static int cursor = 0;
    static int offset = 0;
    static int tick = 0;
    static int pauseTimer = 0;
    static int flagK = 0;
    static int limit = 0;
    static int pt = 0;
    static int stageActive = 1;
    static String[] messages;
    static int messageIndex = 0;
    static int spriteCount2 = 13;
    static Sprite[] sprites;
    static Enemy[] enemies;
    static Platform[] platforms;
    static int[][] bulletData;
    static int[][] e_Data;
    /**
     * The first four entries are scaled by 256 into the same fixed point as positions. Mode 4
     * reads index 4 and reroutes platform 0 once it drops to zero or below.
     */
    static int[] gameBound = new int[]{112 * 256, 1136 * 256, 50 * 256, 41 * 256, 15, 0};
    static int[][] dataInt;
    static Cell[] cells;
    static int cursorPixelX = 51200;
    static int cursorPixelY = 65536;
    /**
     * Stage progress flags. Each mode sets them in order, and a later check tests that the earlier
     * flags are already set.
     */
    static byte[] flags = new byte[] { 0, 0, 0, 0, 0 };
    static long score = 0L;
    static long startTime = 0L;
    static long scrollY = 30L;
    static int sprite = 0;
    static byte routeChanged = 0;
    static int waitFlag = 0;
    static int bossLife1 = 0;
    static int num0fenemy = 0;
    /**
     * The countdowns start at 25 so that they pass every spark cue from 23 down to 10 before
     * stopping at 0.
     */
    static int waittime = 25;
    static int backUpCount = 25;
    static int waveCount = 0;
    static int endIndex = 0;
    // Direction index for a step (dx, dy) in -1..1, looked up as (dy + 1) * 3 + (dx + 1)
    static byte[] directionTable = new byte[]{5, 6, 7, 4, 0, 0, 3, 2, 1};
    // Fixed-point velocity pairs (x, y) for eight directions
    static int[] geGetSpeedVer = new int[]{768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};

    // Runs the scripted events of the current stage mode
    private static final void updateState() {
        int rowFrom = 0;
        int rowTo = 0;
        // Mode 0 advances one step per call at most. Each step after the first also waits for
        // pauseTimer to reach 0.
        if (mode == 0) {
            if (flags[0] == 0) {
                // A negative score passes this check and the next one regardless of e_Data.
                if (e_Data[0][5] == 0
                        && e_Data[1][5] == 0
                        && e_Data[2][5] == 0
                        && e_Data[3][5] == 0
                        && e_Data[4][5] == 0
                        || score < 0L) {
                    flags[0] = 1;
                    flagK = 1;
                    pauseTimer = 5;
                    for (int i = 5; i < 11; ++i) {
                        e_Data[i][5] = 20;
                        e_Data[i][4] = 1;
                    }
                }
            } else if (flags[0] != 0 && flags[1] == 0 && pauseTimer == 0) {
                if (e_Data[5][4] == 0
                        && e_Data[6][4] == 0
                        && e_Data[7][4] == 0
                        && e_Data[8][4] == 0
                        && e_Data[9][4] == 0
                        && e_Data[10][4] == 0
                        || score < 0L) {
                    // Holds score negative, so the score branches above keep passing from now on.
                    score = -1L;
                    flags[1] = 1;
                    flagK = 2;
                    pauseTimer = 5;
                }
            } else if (flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && pauseTimer == 0) {
                if (sprites[sprite].gravityDir == 1 && sprites[sprite].timers[1] == 0) {
                    flags[2] = 1;
                    flagK = 3;
                    pauseTimer = 20;
                }
            } else if (flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] == 0 && pauseTimer == 0) {
                if (platforms[0].state == 0 && platforms[0].y < 8192) {
                    flags[3] = 1;
                    flagK = 4;
                    pauseTimer = 1;
                    platforms[0].x = 40960;
                    platforms[0].y = -4096;
                    sprites[0].y = platforms[0].y;
                }
            } else if (flags[0] != 0 && flags[1] != 0 && flags[2] != 0 && flags[3] != 0 && flags[4] == 0 && pauseTimer == 0
                    && platforms[0].state == 0 && platforms[0].y < 28672) {
                flags[4] = 1;
                flagK = 5;
                pauseTimer = 1;
                stageActive = 0;
            }
            if (flags[0] == 0) {
                int startRow = 0;
                int endRow = 5;
            } else if (flags[2] == 1 && flags[3] == 0) {
                int startRow = 29;
                int endRow = 34;
            } else if (flags[3] == 1) {
                int startRow = 34;
                int endRow = 39;
            }
        } else if (mode == 2) {
            // When waveCount is 30 or more, pt keeps whatever value it had.
            if (waveCount < 10) {
                pt = 0;
            } else if (waveCount < 20) {
                pt = 1;
            } else if (waveCount < 30) {
                pt = 2;
            }
            if (pt == 2
                    && waveCount == endIndex
                    && sprites[2].hp <= 0
                    && sprites[3].hp <= 0
                    && sprites[4].hp <= 0
                    && sprites[5].hp <= 0
                    && sprites[6].hp <= 0
                    && flags[0] == 0) {
                flags[0] = 1;
                flagK = 2;
                pauseTimer = 5;
            }
            if (flags[0] != 0 && flags[1] == 0 && flags[2] == 0 && bossLife1 <= 0 && platforms[1].y < 102400) {
                platforms[1].pathIndex = platforms[1].nextPathIndex;
                platforms[1].state = 0;
                sprites[0].gravityDir = 0;
                sprites[0].states[4] = 0;
                sprites[0].states[5] = 0;
                flags[1] = 1;
                flags[2] = 1;
                flagK = 3;
                pauseTimer = 25;
                stageActive = 0;
            }
            if (flags[2] == 1) {
                // These cues fire only on the calls where pauseTimer equals 23, 21, 17, 14 or 10.
                // They place sparks at the centre and then 5 pixels out on each diagonal.
                if (pauseTimer == 23) {
                    spawnSpark(platforms[1].x >> 8, platforms[1].y >> 8, 1);
                }
                if (pauseTimer == 21) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) - 5, 1);
                }
                if (pauseTimer == 17) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (pauseTimer == 14) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (pauseTimer == 10) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) - 5, 1);
                }
            }
            if (pauseTimer == 0 && platforms[1].y >> 8 > 404 && platforms[1].state == 1) {
                platforms[1].state = 0;
                flagK = 5;
                pauseTimer = 5;
            }
        } else if (mode == 3) {
            if (platforms[1].state == 1 && platforms[1].pathIndex == 1) {
                for (int i = 0; i < 7; ++i) {
                    if (platforms[1].pathX[0] == dataInt[i][0] && platforms[1].pathY[0] == dataInt[i][1] && dataInt[i][5] != 0) {
                        dataInt[i][5] = 0;
                    }
                }
            }
            if (dataInt[0][6] == 0
                    && dataInt[1][6] == 0
                    && dataInt[2][6] == 0
                    && dataInt[3][6] == 0
                    && dataInt[4][6] == 0
                    && dataInt[5][6] == 0
                    && flags[0] == 0) {
                flags[0] = 1;
                flagK = 1;
                pauseTimer = 5;
            }
            // Both sprites must be inside the same pixel box, x 0x30..0x90 and y 0..0x40, after
            // the first flag is set.
            if (isInRect(sprites[0].x >> 8, sprites[0].y >> 8, 0x30, 0x0, 0x90, 0x40) == 1
                    && isInRect(sprites[1].x >> 8, sprites[1].y >> 8, 0x30, 0x0, 0x90, 0x40) == 1
                    && flags[0] == 1 && flags[1] == 0) {
                flags[1] = 1;
                flags[2] = 1;
                flagK = 3;
                pauseTimer = 5;
                stageActive = 0;
            }
            // The position is converted to view-relative pixels, so these sparks appear only while
            // platform 2 is on screen.
            if (isInRect((platforms[2].x >> 8) - MainCanvas.viewX, (platforms[2].y >> 8) - MainCanvas.viewY, 0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight) == 1) {
                if (frameCount % (2 + (getRandom() & 5)) == 0) {
                    spawnSpark(platforms[2].x >> 8, (platforms[2].y >> 8) + (10 + (getRandom() & 5)), 2);
                }
                spawnSpark((platforms[2].x >> 8) + (getRandom() & 5), (platforms[2].y >> 8) + (2 + (getRandom() & 5)), 2);
                spawnSpark((platforms[2].x >> 8) - (getRandom() & 5), (platforms[2].y >> 8) - (2 + (getRandom() & 5)), 2);
            }
        } else if (mode == 4) {
            if (platforms[0].pathIndex < 19 && gameBound[4] <= 0) {
                routeChanged = 1;
            }
            // Nothing here clears routeChanged, so points 19..24 are rewritten on every later
            // call. Each << 12 multiplies by 4096, for example 10 << 12 = 40960.
            if (routeChanged == 1) {
                platforms[0].pathX[19] = 10 << 12;
                platforms[0].pathX[20] = 10 << 12;
                platforms[0].pathX[21] = 10 << 12;
                platforms[0].pathX[22] = 10 << 12;
                platforms[0].pathX[23] = 10 << 12;
                platforms[0].pathX[24] = 10 << 12;
                platforms[0].pathY[19] = 70 << 12;
                platforms[0].pathY[20] = 67 << 12;
                platforms[0].pathY[21] = 63 << 12;
                platforms[0].pathY[22] = 59 << 12;
                platforms[0].pathY[23] = 54 << 12;
                platforms[0].pathY[24] = 49 << 12;
            }
        } else if (mode == 5) {
            if (flags[0] == 0 && (sprites[0].states[6] == 1 || sprites[1].states[6] == 1)) {
                flags[0] = 1;
                flagK = 1;
                pauseTimer = 5;
                sprites[0].timers[6] = 3;
            }
            if (flags[0] == 1 && stageDone == 0) {
                // sprite ^ 1 is the other sprite of the pair 0/1. The stage completes only when
                // both are within 32 pixels of the cursor point (51200 / 256 = 200, 65536 / 256 =
                // 256 by default).
                int x1 = sprites[sprite].x;
                int y1 = sprites[sprite].y;
                int x2 = cursorPixelX;
                int y2 = cursorPixelY;
                int dist1 = distanceSquared(x1, y1, x2, y2);
                int x3 = sprites[sprite ^ 1].x;
                int y3 = sprites[sprite ^ 1].y;
                int x4 = cursorPixelX;
                int y4 = cursorPixelY;
                int dist2 = distanceSquared(x3, y3, x4, y4);
                if (dist1 < 32 * 32 && dist2 < 32 * 32) {
                    stageDone = 1;
                    flagK = 2;
                    pauseTimer = 1;
                }
            }
        } else if (mode == 6) {
            if (flags[0] == 0 && flags[1] == 0 && platforms[0].state == 0) {
                flags[0] = 1;
                flags[1] = 1;
                flagK = 2;
                pauseTimer = 5;
                waitFlag = 1;
                enemies[0].walkSpeed = 0;
                LOCKCONTROL = 0;
            }
            if (flags[0] != 0 && flags[1] != 0 && flags[2] == 0 && bossLife1 <= 0 && num0fenemy <= 0 && waitFlag == 0) {
                flags[2] = 1;
                flagK = 3;
                pauseTimer = 5;
                stageActive = 0;
            }
            // Counts waittime down once per call. Below 10 it marks platform 1 with status 5,
            // which the loop below turns into continuous sparks.
            if (bossLife1 <= 0 && waittime > 0) {
                if (waittime == 23) {
                    spawnSpark(platforms[1].x >> 8, platforms[1].y >> 8, 1);
                }
                if (waittime == 21) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) - 5, 1);
                }
                if (waittime == 17) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (waittime == 14) {
                    spawnSpark((platforms[1].x >> 8) - 5, (platforms[1].y >> 8) + 5, 1);
                }
                if (waittime == 10) {
                    spawnSpark((platforms[1].x >> 8) + 5, (platforms[1].y >> 8) - 5, 1);
                }
                --waittime;
                if (waittime < 10) {
                    platforms[1].status = 5;
                }
            } else if (num0fenemy <= 0 && backUpCount > 0) {
                if (backUpCount == 23) {
                    spawnSpark(platforms[2].x >> 8, platforms[2].y >> 8, 1);
                }
                if (backUpCount == 21) {
                    spawnSpark((platforms[2].x >> 8) - 5, (platforms[2].y >> 8) - 5, 1);
                }
                if (backUpCount == 17) {
                    spawnSpark((platforms[2].x >> 8) + 5, (platforms[2].y >> 8) + 5, 1);
                }
                if (backUpCount == 14) {
                    spawnSpark((platforms[2].x >> 8) - 5, (platforms[2].y >> 8) + 5, 1);
                }
                if (backUpCount == 10) {
                    spawnSpark((platforms[2].x >> 8) + 5, (platforms[2].y >> 8) - 5, 1);
                }
                --backUpCount;
                if (backUpCount < 10) {
                    platforms[2].status = 5;
                }
            }
            for (int i = 0; i < 3; ++i) {
                if (platforms[i].status == 5) {
                    if (frameCount % (2 + (getRandom() & 5)) == 0) {
                        if (i > 0) {
                            spawnSpark((platforms[i].x >> 8) + (getRandom() & 5), (platforms[i].y >> 8) + (getRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) - (getRandom() & 5), (platforms[i].y >> 8) - (getRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) + (getRandom() & 5), (platforms[i].y >> 8) - (getRandom() & 5), 2);
                            spawnSpark((platforms[i].x >> 8) - (getRandom() & 5), (platforms[i].y >> 8) + (getRandom() & 5), 2);
                        } else {
                            spawnSpark(platforms[i].x >> 8, (platforms[i].y >> 8) + (10 + (getRandom() & 5)), 2);
                        }
                    }
                    if (pauseTimer > 1 && flags[1] == 1) {
                        spawnSpark((platforms[i].x >> 8) + (getRandom() & 5), (platforms[i].y >> 8) + (2 + (getRandom() & 5)), 2);
                    }
                }
            }
            if (bossLife1 > 0 && flags[0] == 1 && flags[1] == 1 && pauseTimer == 0) {
                for (int i = 0; i < 16; ++i) {
                    // frameCount++ after a spawn makes frameCount % 75 nonzero for the rest of
                    // this loop, so at most one bullet spawns per call. A nonzero [5] marks a slot
                    // as taken.
                    if (frameCount % 75 == 0 && bulletData[i][5] == 0) {
                        bulletData[i][12] = spriteCount2 - 1;
                        bulletData[i][6] = 2;
                        bulletData[i][0] = platforms[1].x;
                        bulletData[i][1] = platforms[1].y + platforms[1].height;
                        bulletData[i][5] = 128;
                        // Direction pair 2 of geGetSpeedVer is (0, 768), scaled by 4 to (0, 3072).
                        bulletData[i][10] = geGetSpeedVer[4] << 2;
                        bulletData[i][11] = geGetSpeedVer[5] << 2;
                        bulletData[i][8] = 1;
                        bulletData[i][9] = 0;
                        bulletData[i][2] = 4;
                        bulletData[i][3] = 4;
                        bulletData[i][4] = 2;
                        frameCount++;
                    }
                }
            }
            if (num0fenemy > 0 && flags[0] == 1 && flags[1] == 1 && pauseTimer == 0) {
                for (int i = 0; i < 16; ++i) {
                    if (frameCount % 100 == 0 && bulletData[i][5] == 0) {
                        bulletData[i][12] = spriteCount2 - 1;
                        bulletData[i][6] = 2;
                        bulletData[i][0] = platforms[2].x;
                        bulletData[i][1] = platforms[2].y + platforms[2].height;
                        bulletData[i][5] = 128;
                        bulletData[i][10] = geGetSpeedVer[4] << 2;
                        bulletData[i][11] = geGetSpeedVer[5] << 2;
                        bulletData[i][8] = 1;
                        bulletData[i][9] = 0;
                        bulletData[i][2] = 4;
                        bulletData[i][3] = 4;
                        bulletData[i][4] = 2;
                        frameCount++;
                    }
                }
            }
        }
        // Requires at least six platforms. Proximity activation can only happen in modes 0 and 4,
        // for platforms other than 0 within 200 pixels of sprite 0.
        if (mode == 4 || mode == 6 || mode == 3 || mode == 2 || mode == 0) {
            for (int i = 0; i < 6; ++i) {
                if (platforms[i].status != 0) {
                    if (i > 0 && mode != 2 && mode != 3 && mode != 5 && mode != 6 && distanceSquared(sprites[0].x, sprites[0].y, platforms[i].x, platforms[i].y) < 200 * 200) {
                        platforms[i].state = 1;
                    }
                    if (platforms[i].state == 1) {
                        // Moves platform i toward the path point at its current pathIndex.
                        moveSprite(platforms[i].pathX[platforms[i].pathIndex], platforms[i].pathY[platforms[i].pathIndex], i);
                    }
                }
            }
        }
    }

    // Bitwise integer square root
    private static final int integerSqrt(int value) {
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
        int otherMin = cells[otherIndex].packedMin;
        int otherMax = cells[otherIndex].packedMax;
        // Example: packedMin 70 gives left 3 * 4096 = 12288 and top 1 * 4096 = 4096.
        int otherLeft = otherMin - (otherMin >> 5 << 5) >> 1 << 8 << 4;
        int otherTop = otherMin >> 6 << 8 << 4;
        int otherRight = (otherMax - (otherMax >> 6 << 6) >> 1) - 16 + 1 << 8 << 4;
        int otherBottom = (otherMax >> 6) + 1 << 8 << 4;
        int cellMin = cells[cellIndex].packedMin;
        int cellMax = cells[cellIndex].packedMax;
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
     * Hides the other sprite and drops all of its links. The current sprite is unlinked only when
     * it is both attached and carrying.
     */
    private static final void resetPendingSprites() {
        if (sprites[sprite ^ 1].visible == 1) {
            sprites[sprite ^ 1].visible = 0;
            sprites[sprite ^ 1].attached = 0;
            sprites[sprite ^ 1].carrying = 0;
            sprites[sprite ^ 1].attachedTo = null;
            sprites[sprite ^ 1].carriedBy = null;
        }

        if (sprites[sprite].attached == 1 && sprites[sprite].carrying == 1) {
            sprites[sprite].attached = 0;
            sprites[sprite].carrying = 0;
        }

    }

    /**
     * Even dirs test the 16-pixel square beside the cell, at cellX-16, cellY-16, cellX+16 or
     * cellY+16. Odd dirs test the diagonal squares. The cell itself spans cellX..cellX+16. A dir
     * outside 0..7 always gives 1.
     */
    private static final int collideDirection(int dir, int px, int py, int cellX, int cellY, int bonus) {
        if (dir == 0 && isInRect(px, py, cellX - 16, cellY, cellX, cellY + 16) == 1) {
            return 2 + bonus;

        } else if (dir == 2 && isInRect(px, py, cellX, cellY - 16, cellX + 16, cellY) == 1) {
            return 2 + bonus;

        } else if (dir == 4 && isInRect(px, py, cellX + 16, cellY, cellX + 32, cellY + 16) == 1) {
            return 2 + bonus;

        } else if (dir == 6 && isInRect(px, py, cellX, cellY + 16, cellX + 16, cellY + 32) == 1) {
            return 2 + bonus;

        } else if (dir == 1 && isInRect(px, py, cellX - 16, cellY - 16, cellX, cellY) == 1) {
            return 2 + bonus;

        } else if (dir == 3 && isInRect(px, py, cellX + 16, cellY - 16, cellX + 32, cellY) == 1) {
            return 2 + bonus;

        } else if (dir == 5 && isInRect(px, py, cellX + 16, cellY + 16, cellX + 32, cellY + 32) == 1) {
            return 2 + bonus;

        } else {
            return dir == 7 && isInRect(px, py, cellX - 16, cellY + 16, cellX, cellY + 32) == 1 ? 2 + bonus : 1;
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

    private static final byte directionToward(Sprite from, Sprite target) {
        return directionToward(from.x, from.y, target);
    }

    private static final byte directionToward(int x, int y, Sprite target) {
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
        // 0), clamped to (1, 0), and the result is table[5] = 0.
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
}
