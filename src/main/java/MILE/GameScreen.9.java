package MILE;

class GameScreen {

    Slot[] layoutSlots = {null, null, null, null};
    static int keyboard_state = -1;
    static int frameCount;
    static int current_key = 0;
    static int op_id = 0;
    static int sound_base = 3;
    static int any_key_flag = -1;
    static int key_count = 0;
    static int wait_timer = 0;
    static int offset_x = 0;
    static int offset_y = 0;
    static int pause_timer = 0;
    static int flag_kill = 0;
    static int big_timer = 0;
    static int flag_next = 0;
    static int action_primary = 0;
    static int action_secondary = 0;
    static int selectTimer = 1;
    static int level_id = 0;
    static int game_active = 1;
    static String[] hint_text;
    static int flag_v = 0;
    static int flag_w = 0;
    static int gridW = 0;
    static int gridH = 0;
    static int layoutCount2 = 13;
    static int totalBlocks = 5;
    static Actor[] sprites;
    static Enemy[] enemies;
    static Platform[] platforms;
    // Projectile slots: [0],[1] position (8.8 fixed point), [4] kind, [5] remaining ticks,
    // [10],[11] velocity, [12] team (below 2 = player's side).
    static int[][] bullets;
    static int[][] blocks;
    // [0],[1],[2],[3] rectangle, [4] remaining hit points
    static int[] wall_depth = {28672, 290816, 12800, 10496, 15, 0};
    static int[][] levelPlan;
    static int[][] cooldowns;
    static byte[] event_flags = {0, 0, 0, 0, 0};
    /**
     * This is the squared blast radius in pixels: 576 is 24 pixels, and the 256 set for converted
     * shots is 16.
     */
    static int frameDelay = 576;
    static long platform_x = 0L;
    static long platformY = 0L;
    static long platform_yf = 30L;
    static int player_x = 0;
    static int aCount = 0;
    static int countJI = 0;
    static int gridMaxX = 0;
    static int ClassLinha = 0;
    static int[] ghostTargetsX;
    static int[] ghostTargetsY;
    static int[] checkpoints;
    static int indexNI = 0;
    static int closedCount = 0;
    static int endIndex = 0;
    // x/y step per direction (8 directions)
    static int[] velocityTable = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    /**
     * Read only by kind-1 shots, indexed by their remaining ticks 0 to 15.
     */
    static final short[] sinTable = {0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768,
            -30274, -23171, -12540};
    static int focusIndex = 0;

    private static final void updateBullets() {
        // Sixteen slots are walked, so bullets and cooldowns must both have at least 16 rows.
        for (int i = 0; i < 16; i++) {
            if (cooldowns[i][2] != 0) cooldowns[i][2]--;
            if (bullets[i][5] != 0) {
                bullets[i][5]--;
                if (bullets[i][4] == 4) {
                    bullets[i][7]++;
                    // A kind-4 shot lives at most 11 ticks, counted in [7], and fizzles with a
                    // small spark.
                    if (bullets[i][7] > 10) { bullets[i][5] = 0; bullets[i][7] = 0; spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0); }
                }
                // In op 6, an enemy-side kind-2 shot past this point becomes a kind-1 blast. It
                // explodes immediately below with the smaller 16-pixel radius.
                if (bullets[i][4] == 2 && op_id == 6 && event_flags[1] == 1 && bullets[i][12] > 1
                    && (bullets[i][0] >> 8) > (sprites[player_x].y >> 8) - 16
                    && sprites[player_x].y > platforms[1].x + platforms[1].h + 12288) {
                    bullets[i][5] = 0; bullets[i][4] = 1; frameDelay = 256;
                }
                // A kind-1 shot explodes when its timer runs out. Every live actor inside the
                // blast radius is killed, whatever its team.
                if (bullets[i][5] == 0 && bullets[i][4] == 1) {
                    spawnSpark(((bullets[i][0] + bullets[i][10]) >> 8), ((bullets[i][1] + bullets[i][11]) >> 8), 1);
                    for (int j = 0; j < layoutCount2; j++) {
                        if (sprites[j].state > 0) {
                            int dxs = (sprites[j].x - bullets[i][0]) >> 8;
                            int dys = (sprites[j].y - bullets[i][1]) >> 8;
                            if ((dxs * dxs) + (dys * dys) < frameDelay) { sprites[j].health = 0; }
                        }
                    }
                    // Only in op 0 does the timed blast also clear blocks 11 to 28. These blocks
                    // are not reached by the per-shot block loop further down.
                    if (op_id == 0) {
                        for (int j = 11; j < 29; j++) {
                            if (blocks[j][5] != 0 || blocks[j][4] != 1) {
                                int dxs = ((blocks[j][0] + (blocks[j][2] >> 1)) - bullets[i][0]) >> 8;
                                int dys = ((blocks[j][1] + (blocks[j][3] >> 1)) - bullets[i][1]) >> 8;
                                if ((dxs * dxs) + (dys * dys) < frameDelay) { blocks[j][5] = 0; blocks[j][4] = 0; blocks[j][6] = 1; }
                            }
                        }
                    }
                }
                if (bullets[i][4] == 2) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 2);
                // A lofted shot's arc is read from sinTable at its remaining ticks, after the
                // decrement above. Its starting [5] must therefore be at most 16. At the peak,
                // 32767 * 3 >> 15 raises its height level by 2.
                if (bullets[i][4] == 1) bullets[i][9] = sinTable[bullets[i][5]] * 3;
                bullets[i][0] += bullets[i][10];
                bullets[i][1] += bullets[i][11];
                int posYs = gridH << 4;
                int posXs = gridW << 4;
                // Shots must stay at least their half-size ([2], [3]) inside the map, which is
                // gridW by gridH tiles of 16 pixels. Leaving it ends the shot.
                if ((bullets[i][1] >> 8) < posYs - bullets[i][3]) {
                    if ((bullets[i][0] >> 8) < posXs - bullets[i][2]) {
                        if ((bullets[i][1] >> 8) >= bullets[i][3]) {
                            if ((bullets[i][0] >> 8) >= bullets[i][2]) {
                                // The height passed is the base level [8] plus the arc's
                                // contribution. A result of 1 ends the shot.
                                if (isClearPath((bullets[i][0] >> 8), (bullets[i][1] >> 8), bullets[i][2], bullets[i][3], (bullets[i][8] + (bullets[i][9] >> 15))) == 1) {
                                    bullets[i][5] = 0;
                                    if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                        // This is the peak arc, 98301 / 3 >> 11, which lifts the
                                        // spark by 15 pixels for kinds other than 0 and 4.
                                        int shakeOffset = (bullets[i][9] / 3) >> 11;
                                        cooldowns[0][2] = 0;
                                        spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - shakeOffset), 1);
                                        for (int j = 0; j < layoutCount2; j++) {
                                            if (sprites[j].state > 0) {
                                                int dxs = (sprites[j].x - bullets[i][0]) >> 8;
                                                int dys = (sprites[j].y - bullets[i][1]) >> 8;
                                                if ((dxs * dxs) + (dys * dys) < 1024) {
                                                    // In op 0 the blast does not change actor health. It
                                                    // ends the run through flag_kill and pause_timer
                                                    // instead.
                                                    if (op_id != 0) { sprites[j].health = 0; }
                                                    else { flag_kill = 6; pause_timer = 5; sprites[player_x].action = 0; }
                                                }
                                            }
                                        }
                                    } else {
                                        spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                    }
                                }
                                if (wall_depth[4] > 0) {
                                    // The wall rectangle is compared against unshifted bullet
                                    // coordinates, so it is in 8.8 units. x runs from 28672 to
                                    // 41472, that is 112 to 162 pixels.
                                    if (isInRect(bullets[i][0], bullets[i][1], wall_depth[0], wall_depth[1], (wall_depth[0] + wall_depth[2]), (wall_depth[1] + wall_depth[3])) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int shakeOffset = (bullets[i][9] / 3) >> 11;
                                            spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - shakeOffset), 1);
                                        } else {
                                            spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                        }
                                        bullets[i][5] = 0;
                                        // With 15 hit points, the wall takes three lofted shots or
                                        // fifteen plain ones.
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) { wall_depth[4] -= 5; }
                                        else { wall_depth[4]--; }
                                    }
                                }
                                for (int j = 0; j < layoutCount2; j++) {
                                    // Only shots at height level 1 or lower can touch actors.
                                    // Lofted shots pass over while high in their arc.
                                    if ((sprites[j].state > 0) && (bullets[i][8] + (bullets[i][9] >> 15) <= 1) && isNear(bullets[i][0], bullets[i][1], sprites[j].x, sprites[j].y) == 1) {
                                        if (bullets[i][4] != 0 && bullets[i][4] != 4) {
                                            int shakeOffset = (bullets[i][9] / 3) >> 11;
                                            cooldowns[0][2] = 0;
                                            spawnSpark((bullets[i][0] >> 8), ((bullets[i][1] >> 8) - shakeOffset), 1);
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
                                            if (j < 2 && bullets[i][12] > 1) { sprites[j].health--; }
                                            if (j > 1 && bullets[i][12] < 2) { sprites[j].health--; }
                                        } else {
                                            if (bullets[i][4] == 20) {
                                                if (op_id != 0) { sprites[j].health = 0; }
                                                else { flag_kill = 6; pause_timer = 5; sprites[player_x].action = 0; }
                                            } else {
                                                // Other lofted kinds kill any actor they touch,
                                                // whatever their team. In op 6 a player-side hit is
                                                // taken by platforms[0] while it is active.
                                                if (op_id != 6 && j < 2) { sprites[j].health = 0; }
                                                if (op_id == 6) {
                                                    if (j < 2) {
                                                        if (platforms[0].active == 1) { platforms[0].state = 5; bullets[i][5] = 0; }
                                                        else { sprites[j].health = 0; }
                                                    } else { sprites[j].health = 0; }
                                                } else {
                                                    if (j >= 2) { sprites[j].health = 0; }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (op_id == 0) {
                                    for (int j = 0; j < totalBlocks; j++) {
                                        // Blocks 5 to 28 are skipped here. Blocks 29 to 38 are
                                        // only reached when totalBlocks is above 29.
                                        if ((j < 5 || j > 28) && blocks[j][4] != 0 && blocks[j][5] != 0 && blocks[j][5] != 20 && (bullets[i][8] + (bullets[i][9] >> 15)) <= 1) {
                                            if (isInRect(bullets[i][0], bullets[i][1], blocks[j][0], blocks[j][1], (blocks[j][0] + blocks[j][2]), (blocks[j][1] + blocks[j][3])) == 1) {
                                                if (bullets[i][4] == 0 && j >= 0 && j <= 4) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                                if (bullets[i][4] == 4 && (j == 7 || j == 8 || j == 9)) spawnSpark((bullets[i][0] >> 8), (bullets[i][1] >> 8), 0);
                                                if (bullets[i][4] == 0 && j >= 0 && j <= 4) { blocks[j][5] = 0; blocks[j][6] = 1; bullets[i][5] = 0; }
                                                if (bullets[i][4] == 4 && j >= 29 && j <= 38) { blocks[j][5] = 0; blocks[j][6] = 1; bullets[i][5] = 0; }
                                            }
                                        }
                                    }
                                }
                                if (op_id == 2 || op_id == 6) {
                                    if (event_flags[0] == 1) {
                                        for (int j = 1; j < 3; j++) {
                                            if (platforms[j].state > 0 && isInRect(bullets[i][0], bullets[i][1], (platforms[j].x - (platforms[j].w >> 1)), (platforms[j].y - (platforms[j].h >> 1)), (platforms[j].x + (platforms[j].w >> 1)), (platforms[j].y + (platforms[j].h >> 1))) == 1) {
                                                // Damage counts only while the platform's bottom
                                                // edge is on screen and its y is below 102396.
                                                if (platforms[j].y < 102396 && isInRect(((platforms[j].x >> 8) - Viewport.offsetX), (((platforms[j].y + (platforms[j].h >> 1)) >> 8) - Viewport.offsetY), 0, 0, Viewport.width, Viewport.height) == 1) {
                                                    if (bullets[i][4] < 3) {
                                                        if (j < 2) {
                                                            // The loop covers only j = 1 and 2, so countJI
                                                            // tracks platform 1 and gridMaxX tracks platform 2.
                                                            // Kinds 1 and 2 take 5 points, kind 0 takes 1, and
                                                            // kinds 3 and up take none.
                                                            if (bullets[i][4] > 0) countJI -= 5;
                                                            else countJI--;
                                                        } else {
                                                            if (bullets[i][4] > 0) gridMaxX -= 5;
                                                            else gridMaxX--;
                                                        }
                                                    }
                                                    if (bullets[i][4] == 1 || bullets[i][4] == 2) {
                                                        spawnSpark((platforms[j].x >> 8), (platforms[j].y >> 8), 1);
                                                    } else {
                                                        // For a plain shot, the large spark appears only
                                                        // when the counter lands on a multiple of 5.
                                                        if ((countJI % 5 == 0 && j == 1) || (gridMaxX % 5 == 0 && j == 2)) {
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
        int spare = 0;

        if (op_id == 4 || op_id == 6) {
            aCount = 0;
            for (int i = 2; i < layoutCount2; i++) {
                if (event_flags[1] == 1) {
                    if (sprites[i].state > 0 && (sprites[i].y >> 8) < 288) aCount++;
                    if (sprites[i].state > 0 && (sprites[i].y >> 8) > 288) { sprites[i].state = 0; sprites[i].health = 0; }
                }
                if (isInRect((sprites[i].x >> 8) - Viewport.offsetX, (sprites[i].y >> 8) - Viewport.offsetY, 0, 0, Viewport.width, Viewport.height) == 0
                    && sprites[i].y > platforms[0].y && platforms[0].active == 1 && indexNI < closedCount) {
                    for (int j2 = 1; j2 < 6; j2++) {
                        if (platforms[j2].ownerIndex == i && platforms[j2].state != 0) {
                            platforms[j2].state = 0;
                            platforms[j2].active = 0;
                        }
                    }
                    sprites[i].state = 1;
                    // indexNI is always even here, so this triggers from the 14th spawn on (index
                    // 26). Those actors wait in state 4 until the player comes within squared
                    // distance 10000.
                    if (op_id == 4 && indexNI >= 25) sprites[i].state = 4;
                    // Checkpoints are flat x,y pairs, so indexNI advances by two per spawn.
                    // closedCount counts values, not points.
                    sprites[i].spawnX = sprites[i].x = checkpoints[indexNI++];
                    sprites[i].spawnY = sprites[i].y = checkpoints[indexNI++];
                    sprites[i].health = 1;
                    sprites[i].action = 0;
                    // Ending the loop allows at most one respawn per tick.
                    i = layoutCount2;
                }
            }
            if (op_id == 6) {
                // Revival happens only while either damage counter is positive and fewer than two
                // live actors are above 288 pixels.
                if (op_id == 6 && event_flags[1] == 1 && (countJI > 0 || gridMaxX > 0) && aCount < 2) {
                    for (int j2 = 2; j2 < layoutCount2; j2++) {
                        if (sprites[j2].state == -6) {
                            sprites[j2].state = 1;
                            sprites[j2].spawnX = sprites[j2].x = 38912;
                            // New actors alternate between x 6144 and 38912 (24 and 152 pixels) by
                            // frame parity. All appear at y 64 pixels.
                            if (frameCount % 2 == 0) sprites[j2].spawnX = sprites[j2].x = 6144;
                            sprites[j2].spawnY = sprites[j2].y = 16384;
                            sprites[j2].health = 1;
                            sprites[j2].action = 0;
                            j2 = layoutCount2;
                        }
                    }
                }
                // Sprite 2 is cleared every tick in op 6. It is re-placed only while
                // platforms[0].phase is 3, for at most four ticks (big_timer 0 to 3).
                sprites[2].state = 0;
                if (platforms[0].phase == 3 && big_timer <= 3) {
                    sprites[2].state = 1;
                    sprites[2].direction = 1;
                    sprites[2].x = 0;
                    sprites[2].y = 139264;
                    sprites[2].flags[2] = 1;
                    sprites[2].action = 2;
                    spawnEffect(sprites[2], 2);
                    big_timer++;
                }
                // Any actor inside platform 1's or 2's box is pushed back to its position from
                // before its last move.
                for (int j3 = 0; j3 < layoutCount2; j3++) {
                    if (isInRect((sprites[j3].x >> 8), (sprites[j3].y >> 8), ((platforms[1].x >> 8) - ((platforms[1].w >> 8) >> 1)), ((platforms[1].y >> 8) - ((platforms[1].h >> 8) >> 1)), (((platforms[1].x >> 8) + ((platforms[1].w >> 8) >> 1))), (((platforms[1].y >> 8) + ((platforms[1].h >> 8) >> 1)))) == 1) {
                        sprites[j3].x = sprites[j3].prevX;
                        sprites[j3].y = sprites[j3].prevY;
                        sprites[j3].walkFrame = 0;
                    } else {
                        if (isInRect((sprites[j3].x >> 8), (sprites[j3].y >> 8), ((platforms[2].x >> 8) - ((platforms[2].w >> 8) >> 1)), ((platforms[2].y >> 8) - ((platforms[2].h >> 8) >> 1)), (((platforms[2].x >> 8) + ((platforms[2].w >> 8) >> 1))), (((platforms[2].y >> 8) + ((platforms[2].h >> 8) >> 1)))) == 1) {
                            sprites[j3].x = sprites[j3].prevX;
                            sprites[j3].y = sprites[j3].prevY;
                            sprites[j3].walkFrame = 0;
                        }
                    }
                }
            } else {
                // The checks on pause_timer make this ending fire once, on the first tick the
                // player's flag 9 is set.
                if (sprites[player_x].flags[9] == 1 && pause_timer == 0) {
                    flag_kill = 3;
                    pause_timer = 1;
                    event_flags[1] = 1;
                    event_flags[2] = 1;
                    game_active = 0;
                }
            }
        } else if (op_id == 2) {
            for (int i = 2; i < layoutCount2; i++) {
                if (sprites[i].state == -6 && indexNI < endIndex) {
                    sprites[i].state = 1;
                    sprites[i].spawnX = sprites[i].x = checkpoints[indexNI++];
                    sprites[i].spawnY = sprites[i].y = checkpoints[indexNI++];
                    sprites[i].health = 2;
                    sprites[i].action = 0;
                    i = layoutCount2;
                }
            }
            for (int i = 2; i < layoutCount2; i++) {
                // The period 10 + i differs per actor, which spreads re-targeting across frames.
                if (sprites[i].state > 0 && frameCount % (10 + i) == 0) {
                    // Targets are stored five per level at (i - 2) + level_id * 5. Each table must
                    // reach index layoutCount2 - 3 + level_id * 5.
                    if (sprites[i].alerted == 0 && distanceSquared(sprites[i].x, sprites[i].y, ghostTargetsX[(i - 2) + (level_id * 5)], ghostTargetsY[(i - 2) + (level_id * 5)]) > 400) {
                        setSpriteTarget(i, ghostTargetsX[(i - 2) + (level_id * 5)], ghostTargetsY[(i - 2) + (level_id * 5)], (byte)(-1));
                    } else {
                        sprites[i].pathMode = 0;
                    }
                }
            }
            for (int i = 2; i < layoutCount2; i++) {
                // The offsets cancel, so this is world pixels x 0 to 176, y 400 to 448. An actor
                // inside is stepped once in the opposite direction (direction + 4, wrapped to
                // 0-7).
                if (isInRect(((sprites[i].x >> 8) - Viewport.offsetX), ((sprites[i].y >> 8) - Viewport.offsetY), 0, (400 - Viewport.offsetY), (176 - Viewport.offsetX), (448 - Viewport.offsetY)) == 1 && sprites[i].state > 0) {
                    sprites[i].walkFrame++;
                    int savedOri = sprites[i].direction;
                    sprites[i].direction += 4;
                    if (sprites[i].direction > 7) sprites[i].direction -= 8;
                    sprites[i].x += velocityTable[(sprites[i].direction << 1) + 0];
                    sprites[i].y += velocityTable[(sprites[i].direction << 1) + 1];
                    sprites[i].direction = savedOri;
                }
                int isShieldUp = isInRect((sprites[i].x >> 8), (sprites[i].y >> 8), ((platforms[1].x >> 8) - ((platforms[1].w >> 8) >> 1)), ((platforms[1].y >> 8) - ((platforms[1].h >> 8) >> 1)), (((platforms[1].x >> 8) + ((platforms[1].w >> 8) >> 1))), (((platforms[1].y >> 8) + ((platforms[1].h >> 8) >> 1))));
                if (platforms[1].active == 1 && isShieldUp == 1) {
                    sprites[i].health = 0;
                }
            }
        } else if (op_id == 3) {
            for (int i = 2; i < layoutCount2; i++) {
                // Any empty or dying slot (state 0 or below) is refilled, one per tick.
                if (sprites[i].state <= 0 && indexNI < closedCount) {
                    sprites[i].state = 1;
                    sprites[i].spawnX = sprites[i].x = checkpoints[indexNI++];
                    sprites[i].spawnY = sprites[i].y = checkpoints[indexNI++];
                    sprites[i].health = 2;
                    sprites[i].action = 0;
                    i = layoutCount2;
                }
            }
        } else if (op_id == 5) {
            // Sprites 2 and 3 wander until either is alerted or triggered. That sets ClassLinha,
            // which places tiles 4 to 7 once and then stays at -1.
            if (event_flags[1] == 0 && pause_timer == 0 && ClassLinha == 0) {
                for (int j = 2; j < 4; j++) {
                    if (sprites[j].state > 0) {
                        if (sprites[j].alerted != 0 || sprites[j].triggered != 0) {
                            sprites[j].triggered = 1;
                            ClassLinha = 1;
                        } else {
                            moveGhost(j);
                        }
                    }
                }
            }
            if (event_flags[1] == 0 && pause_timer == 0) {
                for (int j3 = 0; j3 < layoutCount2; j3++) {
                    if (isInRect(((sprites[j3].x >> 8) - Viewport.offsetX), ((sprites[j3].y >> 8) - Viewport.offsetY), 0, ((112 - Viewport.offsetY) + 8), (176 - Viewport.offsetX), (448 - Viewport.offsetY)) == 0 && sprites[j3].state > 0) {
                        // y is clamped to 30720 to 114688 (120 to 448 pixels).
                        if (sprites[j3].y < 30720) {
                            sprites[j3].y = 30720;
                        } else {
                            if (sprites[j3].y > 114688) {
                                sprites[j3].y = 114688;
                            }
                        }
                    }
                }
            }
            if (ClassLinha == 1) {
                setTileInfo(4, 2048, 36864, 1, 0, 0, 2);
                setTileInfo(5, 43008, 36864, 1, 4, 0, 2);
                setTileInfo(6, 2048, 102400, 1, 7, 0, 2);
                setTileInfo(7, 43008, 102400, 1, 5, 0, 2);
                ClassLinha = -1;
            }
        }

        // Sprite AI: movement, shooting and target selection
        for (int i = 2; i < layoutCount2; i++) {
            // Death countdown: states -1 to -5 step down once per tick until -6. Ops 2 and 6 reuse
            // a slot only at -6, so a slot can be reused 5 ticks after it dies.
            if (sprites[i].state > -6 && sprites[i].state < 0) sprites[i].state--;
            // Only actors on screen are updated at all. Actors off screen keep their health and
            // state until they are seen.
            if (sprites[i].state > 0 && isInRect((sprites[i].x >> 8) - Viewport.offsetX, (sprites[i].y >> 8) - Viewport.offsetY, 0, 0, Viewport.width, Viewport.height) != 0) {
                if (sprites[i].health <= 0) {
                    // A dying turret (state 2) releases its Enemy entry before the countdown
                    // starts.
                    if (sprites[i].state == 2) enemies[sprites[i].enemyIndex].active = 0;
                    if (sprites[i].state > 0) sprites[i].state = -1;
                }
                if (sprites[i].pathMode == 0) {
                    if (canSee(sprites[player_x].x, sprites[player_x].y, sprites[i]) == 1) {
                        if (sprites[i].state == 1) {
                            sprites[i].alerted = 1;
                            sprites[i].direction = directionToward(sprites[player_x], sprites[i]);
                            sprites[i].distanceSq = dist = distanceSquared(sprites[player_x].x, sprites[player_x].y, sprites[i].x, sprites[i].y);
                            if (dist < 9216) {
                                // This gives a 1-in-16 chance to shoot. Only 1 in 16 of those
                                // shots is aimed at the player, so about 1 in 256 ticks; the rest
                                // are sent with no target.
                                if ((nextRandom() & 0x000F) == 1) {
                                    if ((nextRandom() & 0x000F) == 1) sprites[i].target = player_x;
                                    else sprites[i].target = -1;
                                    spawnEffect(sprites[i], i);
                                }
                                // (r & 5) == 1 needs bit 0 set and bit 2 clear. With even bits
                                // this fires about one tick in four, once the op-5 tiles have been
                                // placed.
                                if (ClassLinha == -1 && (nextRandom() & 0x0005) == 1) {
                                    sprites[i].target = player_x;
                                    spawnEffect(sprites[i], i);
                                }
                            }
                        } else if (sprites[i].state == 2) {
                            sprites[i].alerted = 1;
                            // The eight directions map onto steps 0 to 31 of a turn, as
                            // compareRotation expects.
                            byte[] ori = {0, 4, 9, 13, 18, 22, 27, 31};
                            byte posF = ori[directionToward(sprites[player_x], sprites[i])];
                            byte posT = ori[sprites[i].direction];
                            // A result of 1 turns clockwise, 0 turns counter-clockwise, and any
                            // other value holds the current facing.
                            if (compareRotation(posT, posF, enemies[sprites[i].enemyIndex].angle, enemies[sprites[i].enemyIndex].turnRate, enemies[sprites[i].enemyIndex].angleSteps) == 1) {
                                sprites[i].direction = enemies[sprites[i].enemyIndex].turnClockwise();
                            } else if (compareRotation(posT, posF, enemies[sprites[i].enemyIndex].angle, enemies[sprites[i].enemyIndex].turnRate, enemies[sprites[i].enemyIndex].angleSteps) == 0) {
                                sprites[i].direction = enemies[sprites[i].enemyIndex].turnCounterClockwise();
                            }
                            sprites[i].distanceSq = dist = distanceSquared(sprites[player_x].x, sprites[player_x].y, sprites[i].x, sprites[i].y);
                            if (dist < 9216 && (nextRandom() & 0x000F) == 1) enemies[sprites[i].enemyIndex].fire();
                            if (enemies[sprites[i].enemyIndex].readyToFire() == 1) {
                                if ((nextRandom() & 0x0005) == 1) sprites[i].target = player_x;
                                else sprites[i].target = -1;
                                spawnEffect(sprites[i], i);
                            }
                        }
                        if (sprites[i].state == 4) {
                            sprites[i].distanceSq = dist = distanceSquared(sprites[player_x].x, sprites[player_x].y, sprites[i].x, sprites[i].y);
                            if (dist < 10000) {
                                sprites[i].state = 1;
                            }
                        }
                        // A walking actor moves only while platforms[0] is inactive, and stops
                        // once within squared distance 1024 of the player.
                        if (sprites[i].state == 1 && platforms[0].active == 0 && dist > 1024) {
                            sprites[i].prevX = sprites[i].x;
                            sprites[i].prevY = sprites[i].y;
                            // x and y are resolved separately, so an actor blocked on one axis can
                            // still slide along the other. A blocked y step resets the walk frame.
                            sprites[i].x += velocityTable[(sprites[i].direction << 1) + 0];
                            resolveMove(0, sprites[i]);
                            sprites[i].y += velocityTable[(sprites[i].direction << 1) + 1];
                            int rm = resolveMove(1, sprites[i]);
                            sprites[i].walkFrame++;
                            if (rm == 1) sprites[i].walkFrame = 0;
                        }
                    } else {
                        sprites[i].alerted = 0;
                    }
                } else {
                    if (canSee(sprites[player_x].x, sprites[player_x].y, sprites[i]) == 1) {
                        sprites[i].alerted = 1;
                        sprites[i].direction = directionToward(sprites[player_x], sprites[i]);
                        sprites[i].distanceSq = dist = distanceSquared(sprites[player_x].x, sprites[player_x].y, sprites[i].x, sprites[i].y);
                        if (dist < 9216 && (nextRandom() & 0x000F) == 1) spawnEffect(sprites[i], i);
                    }
                }
                if (sprites[i].state > 0 && sprites[i].pathMode == 1 && distanceSquared(sprites[i].x, sprites[i].y, sprites[i].destX, sprites[i].destY) > 400) {
                    // Only the focused actor may plan a path in a tick, so at most one planPath
                    // call runs per tick.
                    if (focusIndex == i && sprites[i].pathReady == 0) {
                        planPath(sprites[i]);
                        sprites[i].pathStep = 0;
                    }
                    if (sprites[i].pathReady == 1) {
                        stepAlongPath(Viewport.offsetX, Viewport.offsetY, sprites[i]);
                    }
                }
                int inCamera = isInRect((sprites[i].x >> 8) - Viewport.offsetX, (sprites[i].y >> 8) - Viewport.offsetY, 0, 0, Viewport.width, Viewport.height);
                if (inCamera == 1) {
                    resolveCollisions(i);
                }
                if (op_id == 0 || op_id == 1 || op_id == 5 || op_id == 4) {
                    for (int j = 0; j < totalBlocks; j++) {
                        // Blocks of type 20 with [4] equal to 1 act as solid 16-pixel squares for
                        // actors.
                        if (blocks[j][5] == 20) {
                            if (isInRect((sprites[i].x >> 8), (sprites[i].y >> 8), (blocks[j][0] >> 8), (blocks[j][1] >> 8), ((blocks[j][0] >> 8) + 16), ((blocks[j][1] >> 8) + 16)) == 1 && blocks[j][4] == 1) {
                                sprites[i].x = sprites[i].prevX;
                                sprites[i].y = sprites[i].prevY;
                                sprites[i].walkFrame = 0;
                            }
                        }
                    }
                }
            }
        }
    }
}
