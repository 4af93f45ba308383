package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen {

    static GameCanvas canvas;

    Slot slots[] = new Slot[4];

    static int activeIndex = -1;

    static int ticks;

    static int phase = 0;

    static int mode = 0;

    static int activeIndex2 = -1;

    static int aCount = 0;

    static int scrollX = 0;
    static int scrollY = 0;

    static int bonus = 0;

    static int lives;
    static int level;

    static int score = 0;

    static int spriteCount = 13;

    static byte pathCells[][];

    static Actor sprite[];

    static int enemyCount = 5;

    static Enemy enemy[];

    static Platform platform[];

    static int difficulty = 3;

    static int bounds[] = {112 << 8, 1136 << 8, 50 << 8, 41 << 8, 15, 0};

    static long wobbleStartTime = 0;

    static long frameDelay = 30;

    static int directionTable3[][] = {
            {2, 1}, {1, 1}, {0, 0}, {1, 0},
            {2, 0}, {3, 0}, {4, 0}, {3, 1}
    };

    static int targetX = 0, targetY = 0;
    static int shakeX = 0, shakeY = 0;

    static RecordStore recordStore;

    static int optionToggle = 1;

    static int highScore = 0;

    static int randomSeed = 564356;

    static Frame frames[];

    // Linear congruential generator
    private static final int nextRandom() {
        // int overflow wraps silently, so the seed cycles through the full 32-bit range. Signed
        // division keeps the sign, so results fall in -32767..32767, not only 0..32767.
        randomSeed = (randomSeed * 1103515245 + 12345);
        return (((randomSeed / 65536) % 32768));
    }

    private static final void updatePlatformVisuals(int index) {
        int remaining = 0, startX = 0;
        int startY = 0;
        int endX = 0;
        int edgeX1 = 0, edgeY1 = 0;
        int edgeX2 = 0, edgeY2 = 0;
        int endY = 0;
        int ratio = 0;
        // Reads platform[0..5] and platform[1] directly, so the array must hold at least six
        // entries.
        for (int i = 0; i < 6; i++) {
            if (platform[i].active != 0) {
                if (platform[i].kind == 0 && index == 2) {
                    if (mode == 3) {
                        // Distance squared of 256 or more moves the shake to its largest step.
                        if (distanceSquared(platform[1].x, platform[1].y, platform[1].trailX[0], platform[1].trailY[0]) >> 8 != 0) {
                            shakeX = 2 << 3;
                            shakeY = 2 << 2;
                        } else {
                            shakeX = 1 << 2;
                            shakeY = 1 << 1;
                        }
                    } else {
                        remaining = platform[i].total - platform[i].done;
                        // Shake shrinks as the count runs out. With 3 remaining, shakeX = 24 and
                        // shakeY = 12; 4 or more stays at 16 and 8.
                        if (remaining < 4) {
                            shakeX = remaining << 3;
                            shakeY = remaining << 2;
                        } else {
                            shakeX = 2 << 3;
                            shakeY = 2 << 2;
                        }
                    }
                    // Any cooldown below 5 is pushed back to 7, so it stays at 5 or above while
                    // this platform is drawn.
                    if (platform[i].cooldown < 5) {
                        platform[i].cooldown = 7;
                    }
                    if (platform[i].armed == 1) {
                        // Each sprite is drawn as two halves from one source region, one ending at
                        // x and one starting at x, with the last argument 0 and then 1.
                        canvas.drawFrame(frames[6], (platform[i].x >> 8) - 8 - shakeX, (platform[i].y >> 8) - 13 + shakeY, 8, 26, 0, 71, 0);
                        canvas.drawFrame(frames[6], (platform[i].x >> 8) - shakeX, (platform[i].y >> 8) - 13 + shakeY, 8, 26, 0, 71, 1);
                    }
                    canvas.drawFrame(frames[6], (platform[i].x >> 8) - 14, (platform[i].y >> 8) - 20, 14, 41, 0, 0, 0);
                    canvas.drawFrame(frames[6], platform[i].x >> 8, (platform[i].y >> 8) - 20, 14, 41, 0, 0, 1);
                    if (platform[i].armed == 1) {
                        // The armed overlay is drawn on even ticks only, so it flickers.
                        if (ticks % 2 == 0) {
                            canvas.drawFrame(frames[6], (platform[i].x >> 8) - 14, (platform[i].y >> 8) - 22, 14, 40, 0, 41, 0);
                            canvas.drawFrame(frames[6], platform[i].x >> 8, (platform[i].y >> 8) - 22, 14, 40, 0, 41, 1);
                        }
                    }
                }
                if (platform[i].kind == 1) {
                    canvas.drawFrame(frames[5], (platform[i].x >> 8) - 13, (platform[i].y >> 8) - 19, 13, 36, 0, 0, 0);
                    canvas.drawFrame(frames[5], platform[i].x >> 8, (platform[i].y >> 8) - 19, 13, 36, 0, 0, 1);
                }
                if (platform[i].kind == 2) {
                    canvas.drawFrame(frames[5], platform[i].x >> 8, platform[i].y >> 8, 5, 38, 13, 0, 0);
                    canvas.drawFrame(frames[5], (platform[i].x >> 8) + 5, platform[i].y >> 8, 5, 38, 13, 0, 1);
                }
                if (platform[i].kind == 3) {
                    canvas.drawFrame(frames[4], (platform[i].x >> 8) - 11, (platform[i].y >> 8) - 13, 11, 26, 0, 0, 0);
                    canvas.drawFrame(frames[4], platform[i].x >> 8, (platform[i].y >> 8) - 13, 11, 26, 0, 0, 1);
                }
                if (platform[i].kind == 4 && index == 1) {
                    canvas.drawFrame(frames[4], (platform[i].x >> 8) - 14, (platform[i].y >> 8) - 19, 14, 34, 0, 26, 0);
                    canvas.drawFrame(frames[4], platform[i].x >> 8, (platform[i].y >> 8) - 19, 14, 34, 0, 26, 1);
                }
                if (enemy[0].active != 0) {
                    // x/y offsets per pose, 8.8 fixed point
                    int[] offsets = {0x8200, 0, 0x8000, 0x1600, 0x7A00, 0x2C00,
                            0x7000, 0x4100, 0x6300, 0x5300, 0x5300, 0x6300, 0x4100, 0x7000, 0x2C00, 0x7A00,
                            0x1600, 0x8000, 0, 0x8200, -0x1600, 0x8000, -0x2C00, 0x7A00, -0x4100, 0x7000, -0x5300,
                            0x6300, -0x6300, 0x5300, -0x7000, 0x4100, -0x7A00, 0x2C00, -0x8000, 0x1600, -0x8200, 0, -0x8000,
                            -0x1600, -0x7A00, -0x2C00, -0x7000, -0x4100, -0x6300, -0x5300, -0x5300, -0x6300, -0x4100,
                            -0x7000, -0x2C00, -0x7A00, -0x1600, -0x8000, 0, -0x8200, 0x1600, -0x8000, 0x2C00, -0x7A00,
                            0x4100, -0x7000, 0x5300, -0x6300, 0x6300, -0x5300, 0x7000, -0x4100, 0x7A00, -0x2C00, 0x8000, -0x1600};
                    targetX = (enemy[0].x >> 8) - GameCanvas.originX + (offsets[enemy[0].pose << 1] >> 8);
                    targetY = (enemy[0].y >> 8) - GameCanvas.originY + (offsets[(enemy[0].pose << 1) + 1] >> 8);
                    // Clip the aim line against the right edge
                    if (targetX > GameCanvas.clipX) {
                        startX = (enemy[0].x >> 8) - GameCanvas.originX;
                        startY = (enemy[0].y >> 8) - GameCanvas.originY;
                        endX = targetX;
                        endY = targetY;
                        edgeX1 = GameCanvas.clipX;
                        edgeY1 = canvas.clipY;
                        edgeX2 = GameCanvas.clipX;
                        edgeY2 = canvas.clipY + canvas.clipHeight;
                        // Shift binds looser than minus, so the whole cross-product difference is
                        // scaled by 256. The edge is vertical, so this reduces to (edgeX - startX)
                        // * 256 / (endX - startX). With startX 100, endX 250 and clipX 176, ratio
                        // = 129 and targetX = 100 + 75 = 175.
                        ratio = ((edgeX2 - edgeX1) * (startY - edgeY1) - (edgeY2 - edgeY1) * (startX - edgeX1) << 8) /
                                ((edgeY2 - edgeY1) * (endX - startX) - (edgeX2 - edgeX1) * (endY - startY));
                        targetX = startX + (ratio * (endX - startX) >> 8);
                        targetY = startY + (ratio * (endY - startY) >> 8);
                    }
                    // Clip the aim line against the left edge
                    if (targetX <= 0) {
                        startX = (enemy[0].x >> 8) - GameCanvas.originX;
                        startY = (enemy[0].y >> 8) - GameCanvas.originY;
                        endX = targetX;
                        endY = targetY;
                        edgeX1 = 0;
                        edgeY1 = canvas.clipY;
                        edgeX2 = 0;
                        edgeY2 = canvas.clipY + canvas.clipHeight;
                        ratio = ((edgeX2 - edgeX1) * (startY - edgeY1) - (edgeY2 - edgeY1) * (startX - edgeX1) << 8) /
                                ((edgeY2 - edgeY1) * (endX - startX) - (edgeX2 - edgeX1) * (endY - startY));
                        targetX = startX + (ratio * (endX - startX) >> 8);
                        targetY = startY + (ratio * (endY - startY) >> 8);
                    }
                    // Keeps the aim point 8 px inside the clip vertically. The top clamp runs
                    // last, so it wins when clipHeight is under 16.
                    if (targetY > canvas.clipY + canvas.clipHeight - 8) {
                        targetY = canvas.clipY + canvas.clipHeight - 8;
                    }
                    if (targetY < canvas.clipY + 8) {
                        targetY = canvas.clipY + 8;
                    }
                }
            }
        }
    }

    private static final void drawSprites() {
        // A zero in bounds[4] runs the spawn once. Setting it to -1 stops this branch and the
        // drawing branch below.
        if (bounds[4] == 0) {
            if (ticks % 4 == 0) {
                bounds[5]++;
            }
            if (bounds[5] > 2) {
                bounds[5] = 2;
            }
            for (int grad = 0; grad < 4; grad++) {
                for (int i = 0; i < 3; i++) {
                    // Spawns a 3 by 4 grid of sparks on 14 by 9 px cells. bounds[0] and bounds[1]
                    // are 8.8, so 112 << 8 places the grid at x = 112.
                    spawnSpark((bounds[0] >> 8) + i * 14, (bounds[1] >> 8) + grad * 9, 1);
                }
            }
            bounds[4] = -1;
        }
        if (bounds[4] > 0) {
            int red;
            // Alternates the source row each tick to make the grid flash.
            if (ticks % 2 == 0) {
                red = 39;
            } else {
                red = 48;
            }
            for (int grad = 0; grad < 4; grad++) {
                for (int i = 0; i < 3; i++) {
                    canvas.drawFrame(frames[5], (bounds[0] >> 8) + i * 14, (bounds[1] >> 8) + grad * 9, 14, 9, 0, red, 0);
                }
            }
        }
    }

    private static final void drawPanel(int x, int y, int frame, int stat) {
        canvas.drawImage(frames[9], x, y, 32, 24, 0, frame * 24, 0);
        // Covers 10 - stat bars, 2 px apart, in opaque dark red. With stat 7, lines fall at y+2,
        // y+4 and y+6; stat 10 or more draws none.
        for (int i = 0; i < 10 - stat; i++) {
            canvas.drawLine(x + 26, y + 2 + (i << 1), x + 29, y + 2 + (i << 1), 0xFF3F0000);
        }
    }

    private static final void drawChip(int x, int y, int direction) {
        // Adding 4 turns the rotation half a turn, and & 7 wraps it into 0..7, negative values
        // included.
        int chipDirection = directionTable3[(sprite[direction].rotation + 4) & 7][0];
        int chipAnimFrame = directionTable3[(sprite[direction].rotation + 4) & 7][1];
        int frameIndex;
        // Two frames per direction, picked by frame parity. Entries above 1 use the second block
        // of ten.
        frameIndex = (chipDirection << 1) + (sprite[direction].frame & 1);
        if (direction > 1) {
            frameIndex += 10;
        }
        // frameRects rows are read as left, top, right, bottom, x offset and y offset.
        canvas.drawFrame(frames[0], x + frameRects[frameIndex][4] + 9, y + frameRects[frameIndex][5], frameRects[frameIndex][2] - frameRects[frameIndex][0], frameRects[frameIndex][3] - frameRects[frameIndex][1], frameRects[frameIndex][0], frameRects[frameIndex][1], chipAnimFrame);
    }

    private static final void resetLevel() {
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
                dos.writeInt(optionToggle);
                dos.writeInt(highScore);
                if (true) {
                    dos.writeInt(score);
                }
                buf = baos.toByteArray();
                dos.close();
            } catch (IOException e) {
                // The IOException is turned into a RecordStoreException so the outer catch drops
                // the save as a whole.
                throw new RecordStoreException();
            }
            try {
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
                    optionToggle = dis.readInt();
                    highScore = dis.readInt();
                    if (true) {
                        score = dis.readInt();
                    }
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
