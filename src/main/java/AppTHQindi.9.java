import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
    public static int frameRate = 60;
    public static byte[] sharedBytes;
    public static int globalCounter;
    public static AppTHQindi instance;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyCode;
    public static int lastKeyCode;
    public static final Object[] loadedResources = new Object[19];
    public static final int[] resourceIds = new int[19];
    public static int currentTrack = -1;
    public static final int[] sineTable = new int[129];
    public static int[] workTable;
    public static String statusText;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int[] tileLayer;
    public static int[] tileFlags;
    public static int scrollOffset;
    public static final boolean[] keyFlags;
    public static final int minCameraX;
    public static final int minCameraY;
    public static StringBuffer textBuffer;
    public static int frameTick;
    public static final int objectHeight;
    public static int cameraX;
    public static int cameraY;
    public static final int objectWidth;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectVelX;
    public static int[] objectVelY;
    public static byte[] objectType;
    public static byte[] objectVariant;
    public static byte[] objectState;
    public static int[] objectFrame;
    public static int currentLevel;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static final int[] levelScores;
    public static int mapColumns;
    public static int mapRows;
    public static int tileCount;
    public static int menuIndex;
    public static int[] mapTiles;
    public static byte[] tileAttributes;
    public static boolean redrawNeeded;
    public static boolean musicPaused;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public boolean started;
    public boolean secondCheatToggle;
    public boolean firstCheatToggle;
    public int score;
    public int unlockMask;
    public int progressFlags;
    public int livesLeft;
    public int bonusCount;
    public static boolean levelFlag;
    public static boolean savedLevelFlag;
    public static boolean savedFacingRight;
    public boolean exitReached;
    public int inputTimer;
    public int inputRepeat;
    public int forcedInput;
    public boolean fireLatched;
    public boolean playMode = true;
    public boolean facingRight;
    public boolean grabReady;
    public boolean standingFlag;
    public byte posture;
    public byte motionState;
    public byte animState;
    public int playerX;
    public int playerY;
    public int hitTileX;
    public int hitTileY;
    public int velocityX;
    public int velocityY;
    public int crouchTimer;
    public int cameraTargetX;
    public int animFrame;
    public static final int playerWidth;
    public static final int tallHeight;
    public static final int shortHeight;
    public static boolean lightsHidden;
    public static boolean animateIdle;
    public static int idleTimer;
    public static int shownTimeValue;
    public static int shownCountValue;
    public static final int standHeight;
    public static final int crouchHeight;
    public static int grabbedObject;
    public static int swingTimer;
    public static int grabPointX;
    public static int grabPointY;
    public static int swingPower;
    public static int swingAngle;
    public static int hangDelay;
    public static boolean attacking;
    public static boolean directionHeld;
    public static boolean fireReady;
    public static boolean cheatsEnabled;
    public static boolean cheatUsed;
    public int clockState;
    public GameClock clock = new GameClock(clockSource());
    public int hudMode;
    public static boolean allLevelsOpen;

    public final void updatePlayer() {
        int input = readKeys(false) | forcedInput;
        // fireReady re-arms only after fire is released and no latch is held, so one press fires
        // at most once.
        if (!isFirePressed() && !fireLatched) {
            fireReady = true;
        }
        if (animState == 4) {
            // While animState is 4, all input is dropped and firing and attacking are cleared.
            input = 0;
            fireReady = false;
            attacking = false;
        }
        int moveX = axisX(input) * 2400;
        // A vertical step is half a horizontal one: 1200 units against 2400. Walking sets
        // velocityX to 4*2400 = 9600 units, about 3 pixels per update.
        int moveY = axisY(input) * 2400 >> 1;
        standingFlag = checkStanding();
        if (moveY == 0) {
            grabReady = true;
        }
        if (moveX == 0) {
            directionHeld = false;
        }
        int aimOffsetY = 0;
        if (motionState == 2) {
            boolean walking = false;
            if (moveX != 0 && !attacking) {
                facingRight = moveX > 0;
                if (posture == 2) {
                    // Standing up from a crouch raises the centre by half the height difference,
                    // so the feet stay on the ground.
                    playerY -= standHeight - crouchHeight >> 1;
                }
                posture = 1;
                velocityX = moveX * 4;
                setAnimState((byte) 1);
                walking = true;
            } else if (posture != 2 && !attacking) {
                setAnimState((byte) 0);
            }
            if (moveY > 0 && !walking && !attacking) {
                if (posture == 1) {
                    // Crouching lowers the centre by the same half difference.
                    playerY += standHeight - crouchHeight >> 1;
                }
                crouchTimer = 10;
                posture = 2;
                // Clearing grabReady means up must be released before it can grab. Without this,
                // pressing up to leave a crouch would grab at once.
                grabReady = false;
                grabbedObject = -1;
                setAnimState((byte) 2);
            }
            if (moveY < 0 && posture == 2) {
                posture = 1;
                setAnimState((byte) 0);
                grabReady = false;
            }
        }
        int target;
        if (moveY < 0 && !attacking && posture != 2 && motionState != 3 && grabReady && (target = findGrabTarget(true)) != -1) {
            playSound(2);
            playSound(5);
            grabbedObject = target;
            // angleOf takes dx in the high 32 bits and dy in the low 32. dy is masked with
            // 0xffffffff so a negative value does not sign-extend over dx.
            swingAngle = angleOf((long) (grabPointX - objectX[target]) << 32 | grabPointY - objectY[target] & 0xffffffffL);
            posture = 1;
            setAnimState((byte) 6);
            swingTimer = 0;
            directionHeld = true;
            swingPower = 1023;
            velocityX = 0;
            // Catching a target stops horizontal motion and halves vertical speed.
            velocityY >>= 1;
            // A grab made in mid-air allows the landing test at once. A grab from the ground sets
            // hangDelay to 10, which holds off the ground check below.
            if (motionState == 1) {
                hangDelay = 0;
            } else {
                hangDelay = 10;
            }
            motionState = 3;
        }
        if (motionState == 3) {
            updateHanging(moveY);
            if (grabbedObject != -1 && !directionHeld) {
                // Pushing sideways lets go and jumps off in that direction
                if (moveX > 0) {
                    // Jumping off sets 12000 units sideways and 6000 upward.
                    motionState = 1;
                    velocityX = 12000;
                    velocityY = -6000;
                    grabbedObject = -1;
                    facingRight = true;
                    setAnimState((byte) 9);
                    playSound(1);
                } else if (moveX < 0) {
                    motionState = 1;
                    velocityX = -12000;
                    velocityY = -6000;
                    grabbedObject = -1;
                    facingRight = false;
                    setAnimState((byte) 9);
                    playSound(1);
                }
            }
        }
        if ((isFirePressed() || fireLatched) && motionState == 2 && !attacking && fireReady) {
            if (posture == 2) {
                playerY -= standHeight - crouchHeight >> 1;
            }
            posture = 1;
            int shot;
            // The shot spawns 30000 units, under 10 pixels, above the player's centre. If no slot
            // is free, no attack starts, but the press is still used up.
            if ((shot = spawnObject((byte) 8, playerX, playerY - 30000)) != -1) {
                objectVelX[shot] = facingRight ? 50000 : -50000;
                objectVelY[shot] = 4;
                attacking = true;
                setAnimState((byte) 5);
            }
            fireReady = false;
        }
        playerX += velocityX;
        playerY += velocityY;
        // Gravity adds 3000 units per update, except while hanging.
        if (motionState != 3) {
            velocityY += 3000;
        }
        if (velocityX < 0 && hitsWall(true)) {
            // World units are 3072 per pixel and 49152 per 16-pixel tile. This puts the player's
            // edge one unit past the boundary of tile hitTileX, so the wall test stops reporting
            // overlap.
            playerX = hitTileX * (16 * 49152 / 16) + (playerWidth >> 1) + 1;
        }
        if (velocityX > 0 && hitsWall(false)) {
            playerX = hitTileX * (16 * 49152 / 16) - (playerWidth >> 1) - 1;
        }
        if (velocityY > 0 && (motionState != 3 || hangDelay == 0)) {
            if (hitsGround(false)) {
                if (motionState == 1) {
                    // Dust appears only on landing from a fall, placed near the feet: half the
                    // standing height down, less a sixteenth.
                    spawnDust(playerX, playerY + (standHeight >> 1) - (standHeight >> 4), 256, 5);
                }
                motionState = 2;
                grabbedObject = -1;
                velocityY = 0;
                velocityX = 0;
                // Snaps the centre onto the top of row hitTileY using half the current posture's
                // height, so a crouching centre sits lower than a standing one.
                playerY = hitTileY * (16 * 49152 / 16) - (posture == 1 ? standHeight >> 1 : crouchHeight >> 1);
            } else {
                if (motionState == 2) {
                    attacking = false;
                    // Walking off a ledge keeps a quarter of the horizontal speed and cancels any
                    // attack.
                    velocityX >>= 2;
                    setAnimState((byte) 9);
                }
                if (motionState != 3) {
                    motionState = 1;
                }
            }
        }
        checkPickups();
        checkTriggers();
        int lookX = facingRight ? 100000 : -100000;
        if (motionState == 3) {
            lookX = 0;
        }
        if (posture == 2) {
            aimOffsetY = 100000;
        }
        if (moveY < 0) {
            aimOffsetY = -80000;
        }
        // The camera leads by 100000 units (about 32 pixels) in the facing direction, with no lead
        // while hanging. It also leads by four updates of vertical speed. Crouching looks down and
        // holding up looks up.
        followCamera(playerX + lookX, playerY + (velocityY << 2) + aimOffsetY, 40, 40);
        cameraTargetX = playerX + lookX;
    }

    public final void lateUpdatePlayer() {
        updateEffects();
    }

    public final void resetPlayer() {
        savedLevelFlag = levelFlag;
        // The player restarts airborne, not attacking, and holding nothing. levelFlag is saved
        // before the state change.
        motionState = 1;
        attacking = false;
        grabbedObject = -1;
        changeState(67);
    }

    public final boolean isLevelDone(int level) {
        // Level n is bit n-1, so level 1 is bit 0, and allLevelsOpen opens only levels 3 and up.
        // Level must be 1..4: higher bits hold the current level index, and level 0 shifts by -1,
        // which Java treats as a shift by 31.
        if (allLevelsOpen && level > 2 || (progressFlags & 1 << level - 1) != 0) {
            return true;
        }
        return false;
    }

    public final void markLevelDone(int level) {
        progressFlags |= 1 << level - 1;
    }

    public final boolean allLevelsDone() {
        // Checks levels 1 through 4, the four done bits.
        for (int level = 1; level < 5; level++) {
            if (!isLevelDone(level)) {
                return false;
            }
        }
        return true;
    }

    // Returns the vertical distance in tiles in the high half and the marker kind in the low half, or -1
    public static int findNearestMarker(int column, int row) {
        int centerX = column * 16 + 8;
        int targetY = (row * 16 + 8) * 49152 / 16;
        // A marker matches only if it sits exactly on the column's centre, column*16+8 pixels.
        // Column 2, for example, is 40 pixels, or 122880 units.
        int columnX = centerX * 49152 / 16;
        int bestDistance = Integer.MAX_VALUE;
        int kind = -1;
        // Scans all 200 object slots. On equal distance the earlier slot wins, because the test is
        // strict.
        for (int index = 0; index < 200; index++) {
            if (objectX[index] == columnX && (objectType[index] == 9 || objectType[index] == 4 || objectType[index] == 29)) {
                int distance;
                if ((distance = targetY - (objectY[index] + (objectHeight >> 1))) < 0) {
                    distance = -distance;
                }
                if (bestDistance > distance) {
                    switch (objectType[index]) {
                        case 4:
                            kind = 0;
                            break;
                        case 9:
                            kind = objectVariant[index] + 1;
                            break;
                        case 29:
                            kind = 1;
                            break;
                        default:
                            break;
                    }
                    bestDistance = distance;
                }
            }
        }
        if (kind == -1) {
            return -1;
        }
        // Converts units to pixels, then pixels to tiles, truncating. For example, 98304 units is
        // 32 pixels, which gives 2 in the high half.
        return bestDistance * 16 / 49152 / 16 << 16 | kind;
    }

    public final void setCurrentLevelIndex(int level) {
        // Keeps the four done bits in the low nibble and stores the level index from bit 4 up.
        progressFlags = progressFlags & 0xf | level << 4;
        savedFacingRight = facingRight;
    }

    public static final void readCheatSetting() {
        String appProperty;
        // The match is case-sensitive against "TRUE" after trimming. A missing property leaves
        // cheats off.
        cheatsEnabled = (appProperty = instance.getAppProperty("Enable-Cheats")) != null && "TRUE".equals(appProperty.trim());
    }

    public final void applyCheatCode(int code) {
        if (cheatsEnabled) {
            boolean recognized = true;
            switch (code) {
                case 10018:
                    unlockMask = 65535;
                    break;
                case 13921:
                case 13922:
                case 13923:
                case 13924:
                    // The low nibble of 13921..13924 gives levels 1..4.
                    setCurrentLevelIndex(code & 0xf);
                    break;
                case 17219:
                    changeState(67);
                    break;
                case 18022:
                    instance.firstCheatToggle = !instance.firstCheatToggle;
                    break;
                case 18035:
                    // This toggle is not counted as cheat use
                    instance.secondCheatToggle = !instance.secondCheatToggle;
                    recognized = false;
                    break;
                case 29303:
                    if (playMode) {
                        // Reads the level index back from bits 4..11. It is marked done only in
                        // play mode.
                        markLevelDone(instance.progressFlags >> 4 & 0xff);
                        currentLevel = instance.progressFlags >> 4 & 0xff;
                    }
                    changeState(66);
                    break;
                case 30310:
                    changeState(71);
                    break;
                default:
                    recognized = false;
                    break;
            }
            // Only recognized codes set cheatUsed, and once set it is never cleared here.
            cheatUsed |= recognized;
        }
    }

    public static final int clockTime() {
        return instance.clock.elapsed;
    }

    public final void resumeGame(boolean withSound) {
        clock.start();
        // clockState 1 means running; drawSpinner tests for this value.
        clockState = 1;
        resetKeys();
        resumeTimers();
        if (withSound) {
            resumeSound();
        }
    }

    public final void pauseGame(boolean withSound) {
        clock.stop();
        // clockState 2 means paused; drawPlayer stops idle animation on this value.
        clockState = 2;
        if (withSound) {
            pauseSound();
        }
    }

    public static final void drawGameScreen() {
        Graphics g = screenGraphics;
        beginFrame(11534540L);
        int barHeight = 0;
        int viewX = cameraX * 16 / 49152 - 88;
        // The camera point sits 88 pixels from the left edge. The view never goes above
        // minCameraY.
        int viewY = cameraY < minCameraY ? minCameraY * 16 / 49152 - 102 : cameraY * 16 / 49152 - 102;
        int bottomRow = viewY / 16 + 14 - 1;
        // Below the map's last row the view is shifted down and the gaps are filled with black bars
        if (bottomRow > mapRows) {
            barHeight = (bottomRow - mapRows) * 16 >> 1;
            g.translate(0, barHeight);
        }
        drawBackground(g);
        g.translate(-viewX, -viewY - 8);
        drawBackObjects();
        if (!instance.playMode) {
            instance.drawAltScene(g);
        } else {
            instance.drawPlayer(g);
        }
        drawFrontObjects();
        // This undoes the world translation, because Graphics.translate is cumulative and the bars
        // and HUD draw in screen coordinates.
        g.translate(viewX, viewY + 8);
        if (barHeight != 0) {
            g.translate(0, -barHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, barHeight);
            g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        }
        if (!instance.playMode) {
            drawMenuOverlay();
        } else {
            drawHud();
            if (instance.hudMode == 2) {
                loadTextBuffer(getText(96));
                replaceArg(textBuffer, 0, Integer.toString(shownCountValue));
                replaceArg(textBuffer, 1, Integer.toString(shownTimeValue));
                screenGraphics.translate(0, 0);
                drawText(0, textBuffer.toString(), 24);
                screenGraphics.translate(0, 0);
            }
        }
        endFrame();
    }

    public static final void drawClosingBars(int height, int percent) {
        // Both bars are this tall. Height 100 at 40 percent gives 40-pixel bars at top and bottom.
        int barHeight = height * percent / 100;
        Graphics g = screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, barHeight);
        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
    }

    public static final void drawTopCurtain() {
        Graphics g = screenGraphics;
        g.setColor(15325355);
        int row = 0;
        // Each row starts one pixel further in and is two pixels shorter, forming a
        // downward-pointing triangle.
        for (int width = screenWidth - 1; width >= 0; width -= 2) {
            g.drawLine(row, row, row + width, row);
            row++;
        }
        g.setColor(0);
        g.drawLine(0, 1, screenWidth / 2 - 1, screenHeight - 1);
        g.drawLine(screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
    }

    public static final void drawBottomCurtain() {
        Graphics g = screenGraphics;
        g.setColor(15325355);
        int row = 0;
        for (int width = screenWidth - 1; width >= 0; width -= 2) {
            g.drawLine(row, screenHeight - row - 2, row + width, screenHeight - row - 2);
            row++;
        }
        g.setColor(0);
        g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
    }

    public static void drawBeigeBox(Graphics graphics, int x, int y, int width, int height, int filled) {
        drawBox(15325355, graphics, x, y, width, height, filled);
    }

    public static void drawWhiteBox(Graphics graphics, int x, int y, int width, int height, int filled) {
        drawBox(16777215, graphics, x, y, width, height, filled);
    }

    public static void drawSignalMeter(Graphics graphics, int x, int y, int width, int height, int level) {
        drawMeter(16777215, graphics, x, y, width, height, level);
    }

    public static void drawLevelMeter(Graphics graphics, int x, int y, int width, int height, int level) {
        drawMeter(16777215, graphics, x, y, width, height, level);
    }

    // Four segments, lit from the left up to the given level
    private static void drawMeter(int color, Graphics graphics, int x, int y, int width, int height, int level) {
        int segment = width / 4;
        int segmentX = x + 3 * segment;
        // Segments are drawn right to left, and segment n is lit when n <= level, so level 2
        // lights the two leftmost. Width 40 gives a 10-pixel step with a 1-pixel gap.
        for (int index = 4; index > 0; index--) {
            graphics.setColor(index <= level ? color : 6710886);
            graphics.fillRect(segmentX, y, segment - 1, height - 1);
            segmentX -= segment;
        }
    }

    private static void drawBox(int color, Graphics graphics, int x, int y, int width, int height, int filled) {
        graphics.setColor(0);
        // Black goes down first as an outline one pixel wider than the frame drawn over it.
        graphics.fillRect(x + 2, y + 3, width - 4, height - 5);
        graphics.fillRect(x, y, width + 1, height);
        graphics.setColor(color);
        drawFrame(graphics, x, y, width - 1, height - 2);
        if (filled != 0) {
            graphics.fillRect(x + 2, y + 2, width - 4, height - 5);
        }
    }

    public static final void drawArrow(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        int angle = angleOf((long) objectVelX[index] << 32 | objectVelY[index] & 0xffffffffL);
        int tipX = x - (sine(angle + 128) * 16 >> 18);
        int tipY = y - (sine(angle) * 16 >> 18);
        g.setColor(10066329);
        g.drawLine(x, y, tipX, tipY - 1);
        g.setColor(0);
        g.drawLine(x, y, tipX, tipY);
        g.setColor(16724787);
        int head = -2;
        if (angle > 128 && angle < 384) {
            head = 2;
        }
        g.drawLine(tipX, tipY, tipX + head, tipY - head);
        g.drawLine(tipX, tipY, tipX + head, tipY + head);
    }

    public static final void drawSpinner(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        int speed;
        // The frame advances only while horizontal speed exceeds 100 and the clock is running. The
        // variant is the step in 1/128ths of a frame, since the frame shown is objectFrame >> 7.
        if (((speed = objectVelX[index]) < 0 ? -speed : speed) > 100 && instance.clockState == 1) {
            objectFrame[index] += objectVariant[index];
        }
        drawSpriteFrame(g, 25, x, y, objectFrame[index] >> 7);
    }

    public static final void drawTimerIcon(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        // Integer.MIN_VALUE in objectVelX means a full icon. Otherwise objectVelY counts sixths,
        // so 3 gives fill 512.
        if (objectVelX[index] == Integer.MIN_VALUE) {
            drawFillingIcon(g, x, y, 1023);
            return;
        }
        drawFillingIcon(g, x, y, (objectVelY[index] << 10) / 6);
    }

    // Draws the icon twice, the full frame clipped to the filled part over the empty one
    public static final void drawFillingIcon(Graphics graphics, int x, int y, int fill) {
        saveClip(graphics);
        y -= 4;
        x -= 2;
        // The first pass draws 2 pixels left and 4 up. The second draws at the given position.
        for (int pass = 0; pass < 2; pass++) {
            if (fill > 0) {
                // fill runs up to 1024. 512 leaves 5 of 10 rows empty, and 1023 leaves none.
                int emptyRows = 10 * (1024 - fill) >> 10;
                drawSpriteFrame(graphics, 21, x, y, 1);
                clipTo(graphics, x - 6, y - 5 + emptyRows, 13, 10 - emptyRows);
                drawSpriteFrame(graphics, 21, x, y + emptyRows, 0);
                restoreClip(graphics, clipX, clipY, clipWidth, clipHeight);
            } else {
                drawSpriteFrame(graphics, 21, x, y, 1);
            }
            y += 4;
            x += 2;
        }
    }

    public static final void drawWalker(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        boolean flipped = objectVelX[index] != 0;
        switch (objectState[index]) {
            case 0:
                drawAnimation(g, 16, x, y, 0, 1, flipped, objectFrame[index], true, 3);
                break;
            case 1:
                // The variant is reset to 0 once drawAnimation returns true.
                if (drawAnimation(g, 16, x, y, 2, 6, flipped, objectFrame[index], false, 2) && objectVariant[index] == 1) {
                    objectVariant[index] = 0;
                }
                break;
            case 2:
                drawAnimation(g, 16, x, y, 14, 12, flipped, objectFrame[index], true, 1);
                break;
            case 4:
                if (drawAnimation(g, 16, x, y, 44, 1, flipped, objectFrame[index], false, 5)) {
                    setObjectState(index, (byte) 0);
                }
                break;
            default:
                break;
        }
    }

    public static final void drawCrawler(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        boolean flipped = objectVariant[index] != 0;
        y += 2;
        switch (objectState[index]) {
            case 0:
                drawAnimation(g, 17, x, y, 0, 1, flipped, objectFrame[index], true, 3);
                break;
            case 1:
                drawAnimation(g, 17, x, y, 2, 3, flipped, objectFrame[index], false, 2);
                break;
            case 2:
                if (drawAnimation(g, 17, x, y, 8, 5, flipped, objectFrame[index], false, 2)) {
                    setObjectState(index, (byte) 0);
                }
                break;
            case 4:
                if (drawAnimation(g, 17, x, y, 30, 1, flipped, objectFrame[index], false, 5)) {
                    setObjectState(index, (byte) 0);
                }
                break;
            default:
                break;
        }
    }

    public static final void drawFlyer(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        boolean flipped = objectVariant[index] != 0;
        switch (objectState[index]) {
            case 0:
                drawAnimation(g, 24, x, y, 0, 1, flipped, objectFrame[index], true, 3);
                break;
            case 1:
                if (drawAnimation(g, 24, x, y, 2, 6, flipped, objectFrame[index], false, 1)) {
                    setObjectState(index, (byte) 0);
                }
                break;
            case 2:
                drawAnimation(g, 24, x, y, 28, 4, flipped, objectFrame[index], false, 3);
                break;
            default:
                break;
        }
    }

    public static final void drawEnemyRemains(int index) {
        Graphics g = screenGraphics;
        byte variant = objectVariant[index];
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        boolean flipped = objectVelX[index] != 0;
        switch (variant) {
            case 5:
                drawAnimation(g, 16, x, y, 38, 3, flipped, objectFrame[index], false, 2);
                break;
            case 6:
                y += 3;
                drawAnimation(g, 17, x, y, 18, 6, flipped, objectFrame[index], false, 2);
                break;
            case 19:
                y += 6;
                drawAnimation(g, 24, x, y, 14, 7, flipped, objectFrame[index], false, 2);
                break;
            default:
                break;
        }
    }

    public static final void drawPulsingObject(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        // Frames 0..2 played forward then back
        int frame;
        // Adding objectVelX offsets each object's phase. Residues 0..5 map to frames 0,1,2,2,1,0,
        // each lasting two ticks.
        if ((frame = (objectVelX[index] + frameTick >> 1) % 6) > 2) {
            frame = 5 - frame;
        }
        drawSpriteFrame(g, 14, x, y, frame);
    }

    public static final void drawPickup(int index) {
        drawSpriteFrame(screenGraphics, 19, objectX[index] * 16 / 49152, objectY[index] * 16 / 49152, 0);
    }

    public static final void drawDecoration(int index) {
        drawSpriteFrame(screenGraphics, 23, objectX[index] * 16 / 49152, objectY[index] * 16 / 49152, 0);
    }

    public static final void drawTremblingObject(int index) {
        Graphics g = screenGraphics;
        int x = objectX[index] * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        // Seeding with frameTick gives every draw within one tick the same jitter.
        seedRandom(frameTick);
        if (objectVariant[index] == 1 && instance.playMode) {
            x += -2 + randomInt(4);
        }
        drawSprite(g, 22, x, y);
    }

    public static final void drawNearbyGlow(int index) {
        if (instance.playMode && lightsHidden) {
            return;
        }
        int dx = (objectX[index] - instance.playerX) * 16 / 49152;
        int dy = (objectY[index] - instance.playerY) * 16 / 49152;
        int distanceSquared;
        // 4608 square pixels is a radius of about 68 pixels.
        if ((distanceSquared = dx * dx + dy * dy) < 4608) {
            Graphics g = screenGraphics;
            int x = objectX[index] * 16 / 49152;
            int y = objectY[index] * 16 / 49152;
            byte variant = objectVariant[index];
            if (distanceSquared < 4608) {
                drawSpriteFrame(g, 15, x, y, variant);
            }
        }
    }

    public final void drawPlayer(Graphics graphics) {
        int x = playerX * 16 / 49152;
        int y = playerY * 16 / 49152;
        y += 2;
        // The idle animation holds while the clock is paused or the game is frozen.
        if (animateIdle && idleTimer > 0 && clockState != 2 && !isFrozen()) {
            animFrame += 2;
        }
        switch (animState) {
            case 0:
                drawAnimation(graphics, 13, x, y, 0, 1, facingRight, animFrame, true, 4);
                break;
            case 1:
                drawAnimation(graphics, 13, x, y, 2, 12, facingRight, animFrame, true, 1);
                break;
            case 2:
                // Crouch frames are drawn higher by half the height difference, converted to
                // pixels.
                drawAnimation(graphics, 13, x, y - (tallHeight - shortHeight >> 1) * 16 / 49152, 26, 11, facingRight, animFrame, true, 1);
                break;
            case 3:
                drawAnimation(graphics, 13, x, y, 48, 4, facingRight, animFrame, false, 2);
                break;
            case 4:
                drawAnimation(graphics, 13, x, y, 56, 5, facingRight, animFrame, false, 1);
                break;
            default:
                break;
        }
    }
}
