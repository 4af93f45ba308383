package MILE;

class GameScreen {
    Slot slots[] = {null, null, null, null};
    static int cameraX2 = -1, seed;
    static int gameMode = 0;
    static int alertMode = 0;
    static int lives = 3;
    static int selectedIndex = -1;
    static int frameCount = 0;
    static int levelIndex = 0;
    static int pauseTimer = 0;
    static int scrollOffset = 0;
    static int soundEnabled = 1;
    static int menuIndex = 0;
    static String levelNames[];
    static int bonusCount = 0;
    static int tickCount = 0;
    static int stageProgress = 0;
    static int spriteCount2 = 13;
    static byte[][] routes;
    static Sprite[] sprites;
    static Enemy enemies[];
    static Platform platforms[];
    static int[][] bullets;
    static int[][] actorData;
    static int[][] cooldowns;
    static Node[] cells;
    static long lastTickTime = 0L;
    static long tickInterval = 30L;
    static int activeIndex = 0;
    /**
     * Eight directions as (x, y) pairs indexed by direction << 1, in fixed point with 8 fractional
     * bits, so 768 is 3 whole units per tick. Direction 0 is +x, 2 is +y, 4 is -x and 6 is -y. The
     * odd directions are diagonals with 443 on each axis.
     */
    static int[] velocityTable = {768, 0, 443, 443, 0, 768, -443, 443, -768, 0, -443, -443, 0, -768, 443, -443};
    static int targetX = 0;
    static int targetY = 0;

    /* Puts a bullet for the given sprite into the first free bullet slot, shaped by the sprite's weapon type. */
    private static final void spawnEffect(Sprite s, int type) {
        if (pauseTimer != 0)
            return;
        // The sprite's last movement step, added to the spawn point of every weapon type except
        // 20.
        int x2 = s.x - s.prevX;
        int y2 = s.y - s.prevY;

        // Spawn height offset of 4 whole units (1024 in fixed point). Directions 1 to 3 spawn at
        // the sprite's own y.
        int axe2 = 1024;

        for (int i = 0; i < 16; i++) {
            // A zero in column 5 marks a free slot, and every weapon branch sets it nonzero. Only
            // the first free slot of the 16 is used; with none free, nothing spawns.
            if (bullets[i][5] == 0) {
                bullets[i][6] = s.direction;
                bullets[i][12] = type;
                if (bullets[i][6] > 0 && bullets[i][6] < 4)
                    axe2 = 0;
                byte kk = s.weaponType;
                if (s.weaponType == 0) {
                    bullets[i][0] = s.x;
                    bullets[i][1] = s.y - (axe2);

                    if (s.targetIndex == -1) {
                        // Speed is 768 << 2 per axis step plus a jitter of -64 to 63 taken from
                        // seed. Both axes get the same jitter because they use the same
                        // expression.
                        bullets[i][10] = (velocityTable[s.direction << 1] << 2) + (seed * 13 & 0x7f) - 64;
                        bullets[i][11] = (velocityTable[(s.direction << 1) + 1] << 2) + (seed * 13 & 0x7f) - 64;
                    } else {
                        int xx, yy;
                        // A targetIndex of 20 or more names row targetIndex - 20 of actorData, -10
                        // names platforms[1], and any other value is a sprite index.
                        if (s.targetIndex >= 20) {
                            xx = actorData[s.targetIndex - 20][0] + 2048 - s.x >> 8;
                            yy = actorData[s.targetIndex - 20][1] + 2048 - s.y >> 8;
                        } else if (s.targetIndex == -10) {
                            xx = platforms[1].x - s.x >> 8;
                            yy = platforms[1].y + 512 - s.y >> 8;
                        } else {
                            xx = sprites[s.targetIndex].x - s.x >> 8;
                            yy = sprites[s.targetIndex].y + 512 - s.y >> 8;
                        }

                        // Aimed shots scale the offset to a length of about 3072, the same speed
                        // as the unaimed 768 << 2. Example: xx = 30, yy = 40 gives div = 50, VelX
                        // = 1843 and VelY = 2457. A zero distance returns before column 5 is set,
                        // so the slot stays free.
                        int div = integerSqrt(xx * xx + yy * yy);
                        if (div == 0)
                            return;
                        int VelX = (xx << 10) * 3 / div;
                        int VelY = (yy << 10) * 3 / div;
                        bullets[i][10] = VelX;
                        bullets[i][11] = VelY;
                    }
                    bullets[i][0] += x2;
                    bullets[i][1] += y2;
                    bullets[i][5] = 48;
                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                }

                if (s.weaponType == 1) {
                    bullets[i][0] = s.x;
                    bullets[i][1] = s.y - (axe2);
                    bullets[i][5] = 8;
                    bullets[i][10] = velocityTable[s.direction << 1] << 1;
                    bullets[i][11] = velocityTable[(s.direction << 1) + 1] << 1;
                    bullets[i][0] += x2;
                    bullets[i][1] += y2;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;
                }
                if (s.weaponType == 2) {
                    bullets[i][0] = s.x;
                    bullets[i][1] = s.y - (axe2);
                    bullets[i][5] = 128;
                    bullets[i][10] = velocityTable[s.direction << 1] << 2;
                    bullets[i][11] = velocityTable[(s.direction << 1) + 1] << 2;
                    bullets[i][0] += x2;
                    bullets[i][1] += y2;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;
                }
                if (s.weaponType == 3) {
                    // aimed at the current target point
                    int xx = targetX - s.x >> 8;
                    int yy = targetY - s.y >> 8;

                    int div = integerSqrt(xx * xx + yy * yy);
                    if (div == 0)
                        return;
                    int VelX = (xx << 10) * 3 / div;
                    int VelY = (yy << 10) * 3 / div;

                    bullets[i][0] = s.x;
                    bullets[i][1] = s.y - (axe2);
                    bullets[i][5] = 128;
                    kk = 0;
                    bullets[i][10] = VelX;
                    bullets[i][11] = VelY;

                    bullets[i][0] += x2;
                    bullets[i][1] += y2;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                }

                if (s.weaponType == 4) {
                    // offsets around the sprite, one x/y pair per angle step of the owning enemy
                    int pLoc[] = {320, 0, 304, 48, 288, 112, 272, 160, 240, 192, 192, 240, 160, 272, 112, 288, 48,
                            304, 0, 320, -48, 304, -112, 288, -160, 272, -192, 240, -240, 192, -272, 160, -288, 112,
                            -304, 48, -320, 0, -304, -48, -288, -112, -272, -160, -240, -192, -192, -240, -160,
                            -272, -112, -288, -48, -304, 0, -320, 48, -304, 112, -288, 160, -272, 192, -240, 240,
                            -192, 272, -160, 288, -112, 304, -48};
                    // angleStep must be 0 to 35, one step per x/y pair in pLoc and dirTable.
                    // Column 6 maps it onto the eight directions: step 9 gives 9 * 8 / 36 = 2.
                    int g = enemies[s.enemyIndex].angleStep;
                    bullets[i][6] = g * 8 / 36;
                    // Offsets are shifted into fixed point: 320 << 4 = 5120, which is 20 whole
                    // units.
                    bullets[i][0] = s.x + (pLoc[g << 1] << 4);
                    bullets[i][1] = s.y + (pLoc[(g << 1) + 1] << 4);

                    if (s.targetIndex == -1) {
                        // speed per angle step
                        int dirTable[] = {768, 0, 756, 133, 721, 262, 665, 384, 588, 493, 493, 588, 384, 665, 262, 721,
                                133, 756, 0, 768, -133, 756, -262, 721, -384, 665, -493, 588, -588, 493, -665, 384,
                                -721, 262, -756, 133, -768, 0, -756, -133, -721, -262, -665, -384, -588, -493, -493,
                                -588, -384, -665, -262, -721, -133, -756, 0, -768, 133, -756, 262, -721, 384, -665,
                                493, -588, 588, -493, 665, -384, 721, -262, 756, -133};

                        bullets[i][10] = (dirTable[g << 1] << 2) + (seed * 13 & 0x7f) - 64;
                        bullets[i][11] = (dirTable[(g << 1) + 1] << 2) + (seed * 13 & 0x7f) - 64;
                    } else {
                        int xx = sprites[s.targetIndex].x - s.x >> 8;
                        int yy = sprites[s.targetIndex].y + 512 - s.y >> 8;

                        int div = integerSqrt(xx * xx + yy * yy);
                        if (div == 0)
                            return;
                        int VelX = (xx << 10) * 3 / div;
                        int VelY = (yy << 10) * 3 / div;
                        bullets[i][10] = VelX;
                        bullets[i][11] = VelY;
                    }
                    bullets[i][0] += x2;
                    bullets[i][1] += y2;
                    bullets[i][5] = 48;
                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 2;
                    bullets[i][3] = 2;
                    kk = 4;
                }
                // Type 20 always flies along direction 2 at 1536 per tick and does not add the
                // sprite's last movement.
                if (s.weaponType == 20) {

                    bullets[i][0] = s.x;
                    bullets[i][1] = s.y - (axe2);

                    bullets[i][5] = 3;
                    bullets[i][10] = velocityTable[4] << 1;
                    bullets[i][11] = velocityTable[(4) + 1] << 1;

                    bullets[i][8] = 1;
                    bullets[i][9] = 0;
                    bullets[i][2] = 4;
                    bullets[i][3] = 4;

                }
                // Column 4 records the weapon type, except type 3, which is stored as 0.
                bullets[i][4] = kk;
                break;
            }
        }

    }

    /* Pushes apart living sprites that overlap the given one. */
    private static final void separateSprites(int id) {
        // Only pairs with id < other are handled, so each overlapping pair is pushed once when
        // this runs for every id.
        if (sprites[id].health > 0) {
            for (int other = 0; other < spriteCount2; other++) {
                if (id != other && id < other && sprites[other].health > 0
                        && distanceSquared(sprites[id].x, sprites[id].y, sprites[other].x, sprites[other].y) < 400) {
                    pushApart(sprites[id].x >> 8, sprites[id].y >> 8, sprites[other].x >> 8, sprites[other].y >> 8,
                            sprites[other], sprites[id]);
                    // Both sprites are rechecked on both axes, since the push can move either one
                    // into the level.
                    checkLevelCollision(0, sprites[id]);
                    checkLevelCollision(1, sprites[id]);
                    checkLevelCollision(0, sprites[other]);
                    checkLevelCollision(1, sprites[other]);
                }
            }
        }
    }

    /**
     * A new goal is taken only when no target is set and no path is pending. With a target set,
     * the goal point is updated once the requested point is beyond the distanceSquared threshold.
     * A change of goal node then clears hasTarget and pathReady so the path is rebuilt.
     */
    private static final void setSpriteTarget(int id, int sx, int sy, byte i) {
        if (sprites[id].hasTarget == 0) {
            if (sprites[id].pathReady == 0) {
                sprites[id].goalX = sx;
                sprites[id].goalY = sy;
                sprites[id].goalNodes = findNodesNear(sx, sy, sprites[id].currentNodes[0]);
                sprites[id].goalNode = sprites[id].goalNodes[0];
                sprites[id].hasTarget = 1;
                sprites[id].clearance = i;
            }
        } else {
            if (distanceSquared(sprites[id].x, sprites[id].y, sx, sy) > 400)
                if (sprites[id].goalX != sx || sprites[id].goalY != sy) {
                    sprites[id].goalX = sx;
                    sprites[id].goalY = sy;
                    sprites[id].clearance = i;
                }
            // goalNode takes the previous lookup first, so the comparison below detects whether
            // the goal's node changed.
            sprites[id].goalNode = sprites[id].goalNodes[0];
            sprites[id].goalNodes = findNodesNear(sx, sy, sprites[id].currentNodes[0]);
            if (sprites[id].goalNodes[0] != sprites[id].goalNode) {
                sprites[id].hasTarget = 0;
                sprites[id].pathReady = 0;
            }
        }
    }

    /**
     * Sprites 0 and 1 are never candidates. Among living, targetable, on-screen sprites, this
     * picks the lowest playerDistance below 16384 whose directionToward result matches the active
     * sprite's direction. The target is cleared first, so it stays -1 when none qualifies.
     */
    private static final void selectNearestTarget() {
        int dis = 16384;
        sprites[activeIndex].targetIndex = -1;
        for (int i = 2; i < spriteCount2; i++)
            if (sprites[i].health > 0)
                if (sprites[i].targetable != 0)
                    if (isInRect((sprites[i].x >> 8) - Canvas.cameraX, (sprites[i].y >> 8) - Canvas.cameraY, 0, 0, Canvas.viewWidth, Canvas.viewHeight) != 0)
                        if (sprites[i].playerDistance < dis) {
                            if (sprites[activeIndex].direction == directionToward(sprites[i], sprites[activeIndex])) {
                                sprites[activeIndex].targetIndex = i;
                                dis = sprites[i].playerDistance;
                            }
                        }
    }

    /* Returns 1 if the sprite sees the given point: it is on screen, no solid tile lies between them and the sprite faces it. */
    private static final int isInSight(int px, int py, Sprite sprite) {
        if (isInRect((px >> 8) - Canvas.cameraX, (py >> 8) - Canvas.cameraY, 0, 0, Canvas.viewWidth, Canvas.viewHeight) == 0) {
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
        int steps = dist >> 4;
        int rayX = px >> 8;
        int rayY = py >> 8;
        int stepCount = 0;
        while (steps != 0) {
            rayX += stepX;
            rayY += stepY;
            // Any tile value of 2 or more blocks sight.
            if (tileAt((rayY >> 3 << 5) + (rayX >> 3)) >= 2) {
                return 0;
            }
            steps--;
            stepCount++;
        }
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
        // While alertMode is set, an alerted sprite sees the point whatever its facing, though the
        // screen and wall checks still apply.
        if (alertMode != 0 && sprite.alerted == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Column 2 is set to 8 for type 0 and to 4 for types 1 and 2. Any other type leaves it at
     * zero, so that slot still counts as free.
     */
    private static final void spawnSpark(int x1, int y1, int type) {
        for (int i = 0; i < 16; i++)
            if (cooldowns[i][2] == 0) {
                cooldowns[i][3] = type;
                if (type == 0)
                    cooldowns[i][2] = 8;
                if (type == 1)
                    cooldowns[i][2] = 4;
                if (type == 2)
                    cooldowns[i][2] = 4;
                cooldowns[i][0] = x1;
                cooldowns[i][1] = y1;
                break;
            }
    }

    /* Computes the sprite's path from its node to its goal node; lowers the needed clearance when the goal stays out of reach. */
    private static final void findPath(Sprite sprite) {
        int startX = sprite.x;
        int startY = sprite.y;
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
            int topLeft = cells[n].topLeft;
            int bottomRight = cells[n].bottomRight;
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
    private static final int expandSearch(int goal, Sprite sprite) {
        int total = 0;
        int best = 0;
        int index = 0;
        int steps = 0;
        for (int n = 0; n < 70; n++) {
            if (cells[n].depth == sprite.searchDepth) {
                int current = n;
                int links = neighborCount(current);
                for (int m = 0; m < links; m++) {
                    if (cells[cells[current].neighbors[m]].depth == -1
                            && (cells[cells[current].neighbors[m]].clearance > sprite.clearance || cells[current].neighbors[m] == goal)) {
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
    private static final void buildRoutes(byte start, byte goal, Sprite sprite) {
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
        int links = neighborCount(start);
        int spare = 0;
        int depth = 0;
        for (int n = 0; n < links; n++) {
            // Each successful trace fills the current row, and the next row is started with the
            // start node at position 0.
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
    private static final int traceRoute(byte node, int route, int pos, int goal, int depth, Sprite sprite) {
        // A cell whose clearance is too low ends the branch, unless that cell is the goal.
        if (cells[node].clearance <= sprite.clearance && node != goal) {
            return 0;
        }
        routes[route][pos] = node;
        pos++;
        int found = 0;
        int links = neighborCount(node);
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
                        int reset = 0;
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /* Picks the route with the lowest summed node cost and turns it into waypoints. */
    private static final void chooseShortestRoute(int routeCount, Sprite sprite) {
        int best = 0;
        int bestCost = 0;
        int spare = 0;
        // On a cost tie the earlier route is kept. With routeCount 0, row 0 is used as it stands.
        for (int r = 0; r < routeCount; r++) {
            int cost = 0;
            for (int p = 0; p < 128; p++) {
                if (routes[r][p] != -1) {
                    cost += cells[routes[r][p]].cost;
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
    private static final void buildWaypoints(int route, int length, Sprite sprite) {
        int startIndex = 0;
        int endIndex = 0;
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
                int topLeft = cells[routes[route][n]].topLeft;
                int bottomRight = cells[routes[route][n]].bottomRight;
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
                int links = neighborCount(from);
                for (int m = 0; m < links; m++) {
                    if (cells[from].neighbors[m] == to) {
                        int[] portal = portalBetween(from, to);
                        sprite.pathX[count] = portal[0] >> 8;
                        sprite.pathY[count] = portal[1] >> 8;
                        count++;
                    }
                }
            }
        }
    }

    /* Moves the sprite one step towards its next waypoint, or towards its goal when no waypoint is set. */
    private static final void followPath(int px, int py, Sprite sprite) {
        int spare = 0;
        int wayX = sprite.pathX[sprite.pathIndex] - Canvas.cameraX;
        int wayY = sprite.pathY[sprite.pathIndex] - Canvas.cameraY;
        int posX = (sprite.x >> 8) - Canvas.cameraX;
        int posY = (sprite.y >> 8) - Canvas.cameraY;
        if (sprite.pathX[sprite.pathIndex] == -1 && sprite.pathY[sprite.pathIndex] == -1) {
            wayX = (sprite.goalX >> 8) - Canvas.cameraX;
            wayY = (sprite.goalY >> 8) - Canvas.cameraY;
        }
        // A waypoint counts as reached within 2 whole units on each axis. The camera offsets
        // cancel out in this comparison.
        if (posX >= wayX - 2 && posX <= wayX + 2 && posY >= wayY - 2 && posY <= wayY + 2) {
            sprite.pathIndex++;
            wayX = sprite.pathX[sprite.pathIndex] - Canvas.cameraX;
            wayY = sprite.pathY[sprite.pathIndex] - Canvas.cameraY;
            if (sprite.pathX[sprite.pathIndex] == -1 && sprite.pathY[sprite.pathIndex] == -1) {
                wayX = (sprite.goalX >> 8) - Canvas.cameraX;
                wayY = (sprite.goalY >> 8) - Canvas.cameraY;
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
        checkLevelCollision(0, sprite);
        sprite.y += velocityTable[(sprite.direction << 1) + 1];
        checkLevelCollision(1, sprite);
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
        if (px <= tx - range && px <= tx + range && py < ty) {
            return 2;
        }
        if (px > tx && py < ty) {
            return 3;
        }
        if (px > tx && py <= ty - range && py <= ty + range) {
            return 4;
        }
        return 0;
    }

    /* Points the platform's direction vector from (x2, y2) towards (x1, y1). */
    private static final void aimPlatform(int x1, int y1, int x2, int y2, int index) {
        // The vector is scaled to a length of 512. Example: dx = 3, dy = 4 gives dist = 5, dirX =
        // 307 and dirY = 409. At zero distance the previous vector is kept.
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        int dist = integerSqrt(dx * dx + dy * dy);
        if (dist != 0) {
            platforms[index].dirX = (dx << 9) / dist;
            platforms[index].dirY = (dy << 9) / dist;
        }
    }
}
