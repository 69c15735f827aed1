import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Sprites live in the parallel static arrays, indexed by slot id, and every caller treats -1 from
 * spawnSprite as no sprite. Positions use 0xC000 / 16 = 3072 units per pixel on 16-pixel tiles.
 * speedX, colorsD, colors2 and bytesB mean different things for each sprite kind. Setting bytesA
 * to -1 marks a slot finished, and if that slot's bytesA was 8, attacking is cleared first.
 */
public class AppTHQindi extends MIDlet implements PlayerListener, Runnable
{
    public static int frameRate = 60;
    public static int deviceType;
    public static AppTHQindi instance;
    public static final Object lock = new Object();
    public static int level;
    public static int stage;
    public static final int[] keyStates = new int[19];
    public static int selectedIndex = -1;
    public static final String[] texts = new String[134];
    public static int currentLevel;
    public static int[] cellTypes;
    public static int levelType;
    /**
     * This is the lower clamp for cameraY when stepMissile and stepShell place a view.
     */
    public static final int halfHeightFixed;
    public static StringBuffer textBuffer;
    public static int frameCounter;
    public static final int bufferSize;

    //Camera
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;

    //Sprites
    public static int[] posX;
    public static int[] posY;
    public static int[] speedX;
    public static int[] colorsD;
    public static int[] colors2;
    public static byte[] bytesA;
    public static byte[] bytesB;
    public static byte[] bytesC;
    public static int[] animFrame;
    public static boolean[] active;
    public static int enemyPtr;
    /**
     * These hold the first and last column of each tile-22 run, indexed by the run number from
     * loadMapTiles.
     */
    public static int[] bucketA;
    public static int[] bucketB;
    public static boolean cameraLocked;
    public static int itemCount2;
    public static int difficulty;
    public static int levelCount;
    public static boolean dirtyA;
    public static boolean dirtyB;

    //Stage
    public static int mapCols;
    public static int mapRows;

    public boolean dirty;
    public int screenHeight;
    public int[] buffer = new int[16];
    public int instanceId;
    public int stepCount;
    public static boolean bossAlive;
    public static int baseTime;
    public int scoreSlot;
    public int bonus;
    public int itemIndex;
    public int itemPage;
    public boolean autoRepeat = true;
    public boolean facingRight;
    public byte attackState;
    public byte mode;
    public int playerX;
    public int playerY;
    public int barW;
    public int cellWidth;
    public int cellHeight;
    public int frame;
    public static boolean exitFatal;
    public static boolean exitOpen;
    public static int flashTime;
    public static int bestScore2;
    public static int inputMode;
    public static boolean attacking;
    public int playMode;


    public final void loadMapTiles()
    {
        // The character is bits 4..11 of instanceId. It decides which start marker places the
        // player when autoRepeat is off.
        final int character = AppTHQindi.instance.instanceId >> 4 & 0xFF;
        int currentKey = 0;
        boolean trackingDoor = false;
        for (int row = 0; row < mapRows; ++row)
        {
            for (int col = 0; col < mapCols; ++col)
            {
                final int tile = this.readCellAt(col, row);
                final int nx = 8;
                final int ny = 8;
                // counted up by the fall-through cases below to derive the subtype
                int subtypeShrink = 0;
                int subtypeShrink2 = 0;
                switch (tile)
                {
                    case 16:
                    {
                        if (AppTHQindi.instance.playMode != 1)
                        {
                            // For example, col 2 gives (32 + 8) * 3072 = 122880, the tile's
                            // horizontal centre.
                            final int spriteId = this.spawnSprite((byte) 1, (16 * col + nx) * 0xC000 / 16, (16 * row + 8 + ny) * 0xC000 / 16);
                            if (spriteId != -1)
                            {
                                AppTHQindi.speedX[spriteId] = randomBelow(9999);
                            }
                        }
                        // This is counted even when playMode 1 skips the sprite.
                        ++bestScore2;
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 8:
                    {
                        final int finalX = (16 * col + nx) * 0xC000 / 16;
                        final int finalY = (16 * row + ny) * 0xC000 / 16;
                        final int spriteId2 = this.spawnSprite((byte) 4, finalX, finalY);
                        if (spriteId2 != -1)
                        {
                            final int[] posY = AppTHQindi.posY;
                            final int n = spriteId2;
                            posY[n] -= this.getSpriteHeight(spriteId2) >> 1;
                        }
                        // With autoRepeat on, tile 8 places the player. With it off, tile 9 does
                        // so for character 0 and tiles 10..13 for characters 1..4.
                        if (this.autoRepeat)
                        {
                            this.playerX = finalX;
                            // 24576 is 8 pixels in these units.
                            this.playerY = finalY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 9:
                    {
                        final int finalX = (16 * col + nx) * 0xC000 / 16;
                        final int finalY = (16 * row + ny) * 0xC000 / 16;
                        final int spriteId2 = this.spawnSprite((byte) 29, finalX, finalY);
                        if (spriteId2 != -1)
                        {
                            final int[] posY = AppTHQindi.posY;
                            final int n = spriteId2;
                            posY[n] -= this.getSpriteHeight(spriteId2) >> 1;
                        }
                        if (!this.autoRepeat && character == 0)
                        {
                            this.playerX = finalX;
                            this.playerY = finalY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    // Each horizontal run of tile 22 gets one index, currentKey, which advances
                    // only when the run ends. bucketA holds the run's first column and bucketB its
                    // last. Sprites spawned over the run take that index in colors2, so
                    // updatePatrol and updateChase can turn at its ends.
                    case 22:
                    {
                        if (!trackingDoor)
                        {
                            AppTHQindi.bucketA[currentKey] = col;
                            trackingDoor = true;
                        }
                        if (trackingDoor)
                        {
                            if (this.readCellAt(col, row - 1) == 14)
                            {
                                final int spriteId3 = this.spawnSprite((byte) 5, (col * 16 + nx) * 0xC000 / 16, ((row - 1) * 16 - ny) * 0xC000 / 16);
                                if (spriteId3 != -1)
                                {
                                    AppTHQindi.speedX[spriteId3] = 1;
                                    AppTHQindi.colors2[spriteId3] = currentKey;
                                    this.setSpriteAnim(spriteId3, (byte) 0);
                                    AppTHQindi.colorsD[spriteId3] = 2;
                                }
                                this.writeCell(0, col, row - 1);
                            }
                            if (this.readCellAt(col, row - 1) == 24)
                            {
                                final int spriteId4 = this.spawnSprite((byte) 17, (col * 16 + nx) * 0xC000 / 16, ((row - 1) * 16 + nx + 4) * 0xC000 / 16);
                                this.writeCell(0, col, row - 1);
                                if (spriteId4 != -1)
                                {
                                    AppTHQindi.bytesB[spriteId4] = 1;
                                    AppTHQindi.colors2[spriteId4] = currentKey;
                                }
                            }
                            if (this.readCellAt(col + 1, row) != 22)
                            {
                                AppTHQindi.bucketB[currentKey++] = col;
                                trackingDoor = false;
                            }
                        }
                        this.writeCell(1, col, row);
                        break;
                    }
                    case 4:
                    {
                        // Tile 4 is not cleared here, unlike most markers.
                        this.spawnSprite((byte) 10, (16 * col + nx) * 0xC000 / 16, (16 * row + 16) * 0xC000 / 16);
                        break;
                    }
                    case 7:
                    {
                        final int finalX = (col * 16 + nx) * 0xC000 / 16;
                        final int finalY = row * 16 * 0xC000 / 16;
                        final int spriteId5 = this.spawnSprite((byte) 3, finalX, finalY);
                        // The tile stays in the map when no sprite was spawned.
                        if (spriteId5 != -1)
                        {
                            AppTHQindi.speedX[spriteId5] = randomBelow(9999);
                            this.writeCell(0, col, row);
                            break;
                        }
                        break;
                    }
                    case 2:
                    {
                        final int finalX = (16 * col + nx) * 0xC000 / 16;
                        final int finalY = (16 * row + nx) * 0xC000 / 16;
                        final int spriteId6 = this.spawnSprite((byte) 11, finalX, finalY);
                        if (spriteId6 != -1)
                        {
                            // Column and row are kept so tickCooldown can clear this tile when its
                            // countdown of 8 runs out.
                            AppTHQindi.speedX[spriteId6] = col;
                            AppTHQindi.colorsD[spriteId6] = row;
                            AppTHQindi.bytesB[spriteId6] = 8;
                            break;
                        }
                        break;
                    }
                    case 14:
                    {
                        // A 14 resting on tile 22 is left in place here. Rows are scanned
                        // top-down, so case 22 meets it one row later, spawns it with the run
                        // index and clears it.
                        if (this.readCellAt(col, row + 1) != 22)
                        {
                            final int finalX = (col * 16 + nx) * 0xC000 / 16;
                            final int finalY = (row * 16 - nx) * 0xC000 / 16;
                            final int spriteId7 = this.spawnSprite((byte) 5, finalX, finalY);
                            this.writeCell(0, col, row);
                            if (spriteId7 != -1)
                            {
                                AppTHQindi.colors2[spriteId7] = -1;
                                AppTHQindi.speedX[spriteId7] = 1;
                                AppTHQindi.colorsD[spriteId7] = 2;
                                this.setSpriteAnim(spriteId7, (byte) 0);
                                break;
                            }
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case 24:
                    {
                        // This is the same hand-off as tile 14: over a 22 the tile waits for case
                        // 22 to spawn it as type 17, and elsewhere it is cleared without a sprite.
                        if (this.readCellAt(col, row + 1) != 22)
                        {
                            this.writeCell(0, col, row);
                            break;
                        }
                        break;
                    }
                    case 15:
                    {
                        final int finalX = (col * 16 + nx) * 0xC000 / 16;
                        final int finalY = (row * 16 - nx) * 0xC000 / 16;
                        final int spriteId8 = this.spawnSprite((byte) 6, finalX, finalY);
                        this.writeCell(0, col, row);
                        if (spriteId8 != -1)
                        {
                            AppTHQindi.speedX[spriteId8] = 8;
                            AppTHQindi.colorsD[spriteId8] = 1;
                            this.setSpriteAnim(spriteId8, (byte) 0);
                            break;
                        }
                        break;
                    }
                    case 26:
                    {
                        final int finalX = (col * 16 + nx) * 0xC000 / 16;
                        final int finalY = (row * 16 - nx) * 0xC000 / 16;
                        final int spriteId7 = this.spawnSprite((byte) 19, finalX, finalY);
                        this.writeCell(0, col, row);
                        if (spriteId7 != -1)
                        {
                            AppTHQindi.colorsD[spriteId7] = 1;
                            this.setSpriteAnim(spriteId7, (byte) 0);
                            break;
                        }
                        break;
                    }
                    case 10:
                        ++subtypeShrink;
                    case 11:
                        ++subtypeShrink;
                    case 12:
                        ++subtypeShrink;
                    case 13:
                    {
                        ++subtypeShrink;
                        // The fall-through counts the entry point, so tile 10 gives subtype 1, 11
                        // gives 2, 12 gives 3 and 13 gives 4.
                        final int subtype = 5 - subtypeShrink;
                        final int finalX = (16 * col + nx) * 0xC000 / 16;
                        final int finalY = (16 * row + ny) * 0xC000 / 16;
                        final int spriteId2 = this.spawnSprite((byte) 9, finalX, finalY);
                        if (spriteId2 != -1)
                        {
                            AppTHQindi.bytesB[spriteId2] = (byte) subtype;
                            final int[] posY2 = AppTHQindi.posY;
                            final int n2 = spriteId2;
                            posY2[n2] -= this.getSpriteHeight(spriteId2) >> 1;
                        }
                        if (character == subtype && !this.autoRepeat)
                        {
                            this.playerX = finalX;
                            this.playerY = finalY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 17:
                        ++subtypeShrink2;
                    case 18:
                        ++subtypeShrink2;
                    case 19:
                        ++subtypeShrink2;
                    case 20:
                        ++subtypeShrink2;
                    case 21:
                    {
                        // Tile 21 adds nothing, so 17 gives subtype 0, 18 gives 1, 19 gives 2, 20
                        // gives 3 and 21 gives 4.
                        final int subtype = 4 - subtypeShrink2;
                        final int spriteId3 = this.spawnSprite((byte) 12, (16 * col + nx) * 0xC000 / 16, (16 * row + ny) * 0xC000 / 16);
                        if (spriteId3 != -1)
                        {
                            AppTHQindi.bytesB[spriteId3] = (byte) subtype;
                            this.writeCell(0, col, row);
                            break;
                        }
                        break;
                    }
                    case 23:
                    {
                        // The loop ends only at a cell isSolid accepts. The sprite is then placed
                        // 3 rows above that cell.
                        int ny2 = row + 1;
                        while (!this.isSolid(this.readCellAt(col, ny2)))
                        {
                            ++ny2;
                        }
                        ny2 -= 3;
                        final int finalX = (col * 16 + nx) * 0xC000 / 16;
                        final int finalY = (ny2 * 16 + ny) * 0xC000 / 16;
                        final int spriteId6 = this.spawnSprite((byte) 16, finalX, finalY);
                        if (spriteId6 != -1)
                        {
                            // speedX and colorsD keep the marker point, and colors2 keeps the
                            // distance from it to the spawn point, matching the centre and radius
                            // updateOrbit reads.
                            AppTHQindi.speedX[spriteId6] = finalX;
                            AppTHQindi.colorsD[spriteId6] = (row * 16 + ny) * 0xC000 / 16;
                            AppTHQindi.colors2[spriteId6] = ((AppTHQindi.colorsD[spriteId6] - finalY < 0) ? (-(AppTHQindi.colorsD[spriteId6] - finalY)) : (AppTHQindi.colorsD[spriteId6] - finalY));
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 25:
                    {
                        final int spriteId6 = this.spawnSprite((byte) 18, (16 * col + nx) * 0xC000 / 16, (16 * row + 16) * 0xC000 / 16);
                        if (spriteId6 != -1)
                        {
                            AppTHQindi.speedX[spriteId6] = col;
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 27:
                    {
                        if (!bossAlive)
                        {
                            this.spawnSprite((byte) 26, (col * 16 + nx) * 0xC000 / 16, row * 16 * 0xC000 / 16);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 6:
                    {
                        this.spawnSprite((byte) 2, (col * 16 + nx) * 0xC000 / 16, (row * 16 + nx + 4) * 0xC000 / 16);
                        this.writeCell(0, col, row);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing while dirty is set. autoRepeat chooses between restartGame and the instance's
     * restartGame2.
     */
    public final void endTurn()
    {
        if (this.dirty)
        {
            return;
        }
        if (this.autoRepeat)
        {
            restartGame();
        }
        else
        {
            AppTHQindi.instance.restartGame2();
        }
        // Chỉ chuyển phase nếu không phải đang ở phase 4
        if (this.mode != 4)
        {
            this.setPhase((byte)4);
        }
    }


    /**
     * Scans columns barW through cellWidth inclusive on row cellHeight - 1, clamped to 0. endTurn
     * runs once for each tile 3 found.
     */
    public final void checkTrigger()
    {
        int i = this.barW;
        while (i <= this.cellWidth)
        {
            final int cellIndex = this.toIndex(i, maxOf(0, this.cellHeight - 1));
            if (this.readCell(cellIndex) == 3)
            {
                this.endTurn();
            }
            ++i;
        }
    }

    public static void stepProjectile(final int n)
    {
        final int[] posY = AppTHQindi.posY;
        final int n2 = n;
        // Addition binds before the shift. The phase (speedX + frameCounter) << 5 is masked to
        // 0..511 and advances 32 per frame, so the path repeats every 16 frames, with speedX
        // offsetting each sprite. Y reads 128 steps further on, so its index runs from 128 to 639,
        // and sineLookup must accept values past 511.
        posY[n2] += sineLookup((AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) + 128) >> 6;
        final int[] posX = AppTHQindi.posX;
        final int n3 = n;
        posX[n3] += sineLookup(AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(n))
        {
            spawnSparkle(AppTHQindi.posX[n], AppTHQindi.posY[n], 16768512);
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
            // Each pickup adds one to inputMode, which onWaveCleared stores.
            ++AppTHQindi.inputMode;
        }
    }

    public static void stepMissile(final int n)
    {
        final int[] posY = AppTHQindi.posY;
        final int n2 = n;
        posY[n2] += sineLookup((AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) + 128) >> 6;
        final int[] posX = AppTHQindi.posX;
        final int n3 = n;
        posX[n3] += sineLookup(AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(n))
        {
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
            // exitOpen lets onWaveCleared finish the level on contact.
            AppTHQindi.exitOpen = true;
            AppTHQindi.flashTime = 25;
            // The camera's pixel position minus 88 for X, or minus 102 for Y (with cameraY taken
            // as at least halfHeightFixed), is converted back to 3072 units and subtracted. This
            // gives the sprite's offset from that point.
            initView(AppTHQindi.posX[n] - (cameraX * 16 / 49152 - 88) * 49152 / 16, AppTHQindi.posY[n] - ((cameraY < halfHeightFixed) ? (halfHeightFixed * 16 / 49152 - 102) : (cameraY * 16 / 49152 - 102)) * 49152 / 16, 21504, 18 * 49152 / 16, 19);
        }
    }

    public static void stepShell(final int n)
    {
        final int[] posY = AppTHQindi.posY;
        final int n2 = n;
        posY[n2] += sineLookup((AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) + 128) >> 6;
        final int[] posX = AppTHQindi.posX;
        final int n3 = n;
        posX[n3] += sineLookup(AppTHQindi.speedX[n] + AppTHQindi.frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(n))
        {
            initView(AppTHQindi.posX[n] - (cameraX * 16 / 49152 - 88) * 49152 / 16, AppTHQindi.posY[n] - ((cameraY < halfHeightFixed) ? (halfHeightFixed * 16 / 49152 - 102) : (cameraY * 16 / 49152 - 102)) * 49152 / 16, 24576, 30720, 23);
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
            // bossAlive stops loadMapTiles from spawning tile 27's sprite.
            AppTHQindi.bossAlive = true;
            AppTHQindi.levelCount = 5;
        }
    }

    /**
     * With exitOpen set, touching the sprite sets pending 66 and stores inputMode through
     * setSlotLimit. In playMode 1 it also unlocks the current character and writes that character
     * to levelCount. Without exitOpen, the turn ends only when autoRepeat and exitFatal are both
     * set.
     */
    public final void onWaveCleared(final int n)
    {
        if (AppTHQindi.exitOpen)
        {
            if (!this.collidesWithPlayer(n))
            {
                return;
            }
            this.setPending(66);
            AppTHQindi.dirtyA = (AppTHQindi.inputMode > AppTHQindi.instance.getSlotLimit(AppTHQindi.currentLevel));
            AppTHQindi.instance.setSlotLimit(this.scoreSlot, AppTHQindi.inputMode);
            AppTHQindi.dirtyB = true;
            if (AppTHQindi.instance.playMode == 1)
            {
                AppTHQindi.instance.unlock(AppTHQindi.instance.instanceId >> 4 & 0xFF);
                AppTHQindi.levelCount = (AppTHQindi.instance.instanceId >> 4 & 0xFF);
                return;
            }
        }
        else if (this.autoRepeat && AppTHQindi.exitFatal)
        {
            this.endTurn();
        }
    }

    /**
     * While bytesB is positive it counts down, and the count starts only on player contact: at 8
     * contact is required, below 8 it is not. It also counts only while the player is above the
     * sprite or frame is positive. At zero, the tile stored in speedX/colorsD is cleared, and
     * speedX is reused as the start frame of the fall.
     */
    public final void tickCooldown(final int n)
    {
        if (AppTHQindi.bytesB[n] > 0)
        {
            if ((this.playerY - AppTHQindi.posY[n] < 0 || this.frame > 0) && (this.collidesWithPlayer(n) || AppTHQindi.bytesB[n] < 8))
            {
                --AppTHQindi.bytesB[n];
                if (AppTHQindi.bytesB[n] == 0)
                {
                    this.writeCell(0, AppTHQindi.speedX[n], AppTHQindi.colorsD[n]);
                    AppTHQindi.speedX[n] = AppTHQindi.frameCounter;
                    return;
                }
            }
        }
        else
        {
            if (this.collidesWithMap(n, 0, 0, false, true))
            {
                this.setSpriteDataAlt(AppTHQindi.posX[n], AppTHQindi.posY[n] + (this.getSpriteHeight(n) >> 1), 256, 7);
                if (AppTHQindi.bytesA[n] == 8)
                {
                    AppTHQindi.attacking = false;
                }
                AppTHQindi.bytesA[n] = -1;
            }
            // The step grows by 3000 for each frame since the start frame, so the drop
            // accelerates.
            AppTHQindi.posY[n] += 3000 * (AppTHQindi.frameCounter - AppTHQindi.speedX[n]);
        }
    }

    public final void checkShopEntry(final int n)
    {
        if (!this.collidesWithPlayer(n))
        {
            return;
        }
        // Only the sign matters here. setCharacter runs on every touching frame, before the input
        // test.
        final int n2 = this.getVerticalAxis(this.getDirectionMaskAlt(false) | this.itemPage) * 49152 / 16;
        AppTHQindi.instance.setCharacter(AppTHQindi.bytesB[n]);
        if (n2 < 0)
        {
            if (!AppTHQindi.instance.isUnlocked(AppTHQindi.bytesB[n]))
            {
                this.setPending(71);
                return;
            }
            this.bonus = 91;
            this.itemIndex = 18;
            this.setPending(68);
        }
    }

    public final void checkBonusAccess(final int n)
    {
        if (!this.collidesWithPlayer(n))
        {
            return;
        }
        if (this.getVerticalAxis(this.getDirectionMaskAlt(false) | this.itemPage) * 49152 / 16 < 0)
        {
            if (AppTHQindi.instance.hasAllUnlocks())
            {
                this.setPending(66);
            } else
            {
                this.bonus = 92;
                this.itemIndex = 18;
                this.setPending(68);
            }
        }
    }

    /**
     * The hazard is live while bytesB is 1. With a phase, it starts when frameCounter - 3 * speedX
     * is a multiple of 40 and sets colorsD to 7, then stays live for 5 contact checks (colorsD 7
     * down to 3). Integer.MIN_VALUE sets bytesB again each frame before the check, so the hazard
     * is always live.
     */
    public final void updateBlink(final int n)
    {
        if (AppTHQindi.speedX[n] != Integer.MIN_VALUE)
        {
            if ((AppTHQindi.frameCounter - AppTHQindi.speedX[n] * 3) % 40 == 0)
            {
                AppTHQindi.colorsD[n] = 7;
                AppTHQindi.bytesB[n] = 1;
            }
        }
        else
        {
            AppTHQindi.bytesB[n] = 1;
        }

        if (AppTHQindi.bytesB[n] == 1 && this.collidesWithPlayer(n)) this.endTurn();
        if (AppTHQindi.colorsD[n] > 0) --AppTHQindi.colorsD[n];
        if (AppTHQindi.colorsD[n] < 3) AppTHQindi.bytesB[n] = 0;
    }

    public final void updatePatrol(final int n)
    {
        // bytesB 1 moves right and anything else moves left. 3000 per frame is just under one
        // pixel.
        AppTHQindi.posX[n] += ((AppTHQindi.bytesB[n] == 1) ? 1 : -1) * 3000;
        int left;
        // colors2 -1 means no run, so the sprite never turns on its own.
        if ((left = AppTHQindi.colors2[n]) != -1)
        {
            // The bounds are the pixel centres of the run's end tiles, compared with posX in
            // pixels.
            final int leftCol = AppTHQindi.bucketA[left] * 16 + 8;
            int rightCol = AppTHQindi.bucketB[left] * 16 + 8;
            final int posX = AppTHQindi.posX[n] * 16 / 49152;
            if (posX < leftCol)
            {
                AppTHQindi.bytesB[n] = 1;
            }

            if (posX > rightCol)
            {
                AppTHQindi.bytesB[n] = 0;
            }
        }
        if (this.collidesWithPlayer(n)) this.endTurn();
    }

    public final void updateOrbit(final int n)
    {
        // The angle itself comes from sineLookup, so it swings back and forth instead of advancing
        // steadily.
        final int n2 = sineLookup(AppTHQindi.frameCounter * 10) >> 10;
        final int speedX = AppTHQindi.speedX[n];
        final int colorsD = AppTHQindi.colorsD[n];
        final int colors2 = AppTHQindi.colors2[n];
        // The product is formed in long before the shift, so a radius in 3072-per-pixel units does
        // not overflow int.
        AppTHQindi.posX[n] = speedX + (int)((long)colors2 * (long)(sineLookup(n2) >> 4) >> 12);
        AppTHQindi.posY[n] = colorsD + (int)((long)colors2 * (long)(sineLookup(n2 + 128) >> 4) >> 12);
        if (this.collidesWithPlayer(n)) this.endTurn();
    }

    public final void updateChase(final int n)
    {
        final int n2 = AppTHQindi.posX[n] - this.playerX;
        // Chasing runs only within 600000 units horizontally, while the post-hit count bytesB is 0
        // and bytesC is not 4.
        if (((n2 < 0) ? (-n2) : n2) < 600000 && AppTHQindi.bytesB[n] == 0 && AppTHQindi.bytesC[n] != 4)
        {
            final boolean collidesWithMap = this.collidesWithMap(n, (AppTHQindi.speedX[n] == 1) ? (this.getSpriteWidth(n) >> 2) : (-(this.getSpriteWidth(n) >> 2)), 0, false, false);
            // The sprite turns back at a wall a quarter sprite width ahead, or where the probe at
            // (±1, 3) finds no map. speedX holds the direction, 1 for right and 0 for left, so 1 -
            // speedX flips it.
            final boolean collidesWithMap2 = this.collidesWithMap(n, (AppTHQindi.speedX[n] == 1) ? 1 : -1, 3, true, true);
            if (collidesWithMap || !collidesWithMap2)
            {
                AppTHQindi.speedX[n] = 1 - AppTHQindi.speedX[n];
                this.setSpriteAnim(n, (byte) 0);
            }
            else if (AppTHQindi.bytesC[n] == 0 || AppTHQindi.bytesC[n] == 1)
            {
                this.setSpriteAnim(n, (byte)2);
            }
            int n3 = 2;
            final int speedX = AppTHQindi.speedX[n];
            final int n4 = AppTHQindi.posY[n] - this.playerY;
            final int b = (n2 < 0) ? (-n2) : n2;
            boolean b2 = false;
            // Close to the player, the sprite faces them and n3 rises from 2 to 3, taking the
            // speed from 4000 to 6000 per frame. The span bounds are then ignored.
            if (b < 300000 && (((n4 < 0) ? (-n4) : n4) < 150000))
            {
                if (n2 < 0)
                {
                    AppTHQindi.speedX[n] = 1;
                } else
                {
                    AppTHQindi.speedX[n] = 0;
                }
                n3 = 3;
                b2 = true;
            }
            int left;
            if ((left = AppTHQindi.colors2[n]) != -1 && !b2)
            {
                final int maxOf;
                // posX * 16 / 49152 / 16 is the tile column: 122880 gives pixel 40, which is
                // column 2.
                if ((maxOf = maxOf(0, AppTHQindi.posX[n] * 16 / 49152 / 16)) < AppTHQindi.bucketA[left])
                {
                    AppTHQindi.speedX[n] = 1;
                }
                if (maxOf > AppTHQindi.bucketB[left])
                {
                    AppTHQindi.speedX[n] = 0;
                }
            }
            // A sprite that changed direction this frame does not move, so each turn costs one
            // frame.
            if (speedX == AppTHQindi.speedX[n]) AppTHQindi.posX[n] += ((AppTHQindi.speedX[n] == 1) ? 1 : -1) * 2000 * n3;
            if (this.collidesWithPlayer(n))
            {
                this.setSpriteAnim(n, (byte) 1);
                AppTHQindi.bytesB[n] = 15;
            }
        }

        // A hit sets bytesB to 15. At 11 it spawns type 27 and jumps to 10, staying at 11 to retry
        // while the spawn fails. Chasing resumes at 0.
        if (AppTHQindi.bytesB[n] > 0)
        {
            if (AppTHQindi.bytesB[n] == 0xB)
            {
                final int spriteId2;
                if ((spriteId2 = this.spawnSprite((byte) 27, AppTHQindi.posX[n], AppTHQindi.posY[n])) != -1)
                {
                    AppTHQindi.speedX[spriteId2] = AppTHQindi.speedX[n];
                    AppTHQindi.bytesB[n] = 10;
                }
            }
            else if (AppTHQindi.bytesB[n] > 0)
            {
                --AppTHQindi.bytesB[n];
            }
        }

        // Touching this sprite only matters while the player attacks with attackState 1 and
        // autoRepeat is off. Unlike updateAttack, it never ends the turn.
        if (!this.collidesWithPlayer(n) || this.autoRepeat || this.attackState != 1)
        {
            return;
        }
        this.setSpriteFrame(AppTHQindi.posX[n], AppTHQindi.posY[n], 5, AppTHQindi.bytesB[n]);
        if (AppTHQindi.bytesA[n] == 8)
        {
            AppTHQindi.attacking = false;
        }
        AppTHQindi.bytesA[n] = -1;
        this.setSpriteDataAlt(AppTHQindi.posX[n], AppTHQindi.posY[n], 256, 5);
    }

    public final void updateDash(final int n)
    {
        int n2;
        if (AppTHQindi.speedX[n] == 0)
        {
            n2 = -1;
        }
        else
        {
            n2 = 1;
        }
        // colorsD 0 means the start X has not been recorded yet, so it is taken on the first
        // update.
        if (AppTHQindi.colorsD[n] == 0)
        {
            AppTHQindi.colorsD[n] = AppTHQindi.posX[n];
        }
        AppTHQindi.posX[n] += n2 * 10000;
        if (this.collidesWithPlayer(n))
        {
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
            this.endTurn();
        }
        final int n3 = AppTHQindi.colorsD[n] - AppTHQindi.posX[n];
        // At 10000 per frame, the distance passes 50000 on the sixth frame, and the slot is
        // finished.
        if (((n3 < 0) ? (-n3) : n3) > 50000)
        {
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
        }
    }

    public final void updateAttack(final int n)
    {
        final int n2 = AppTHQindi.posX[n] - this.playerX;
        final int n3 = AppTHQindi.posY[n] - this.playerY;
        // 0 when the sprite is right of the player, 1 otherwise.
        final boolean b = n2 > 0;
        if (b)
        {
            AppTHQindi.bytesB[n] = 0;
        }
        else
        {
            AppTHQindi.bytesB[n] = 1;
        }
        final int n4 = (n2 < 0) ? (-n2) : n2;
        if (n4 >= 330000)
        {
            return;
        }
        final int n5 = n3;
        if (((n5 < 0) ? (-n5) : n5) >= 200000 || AppTHQindi.bytesC[n] == 4)
        {
            return;
        }
        // speedX is the fire timer. After a shot it resets to 55, and it only counts down while
        // the player is within 330000 by 200000.
        if (AppTHQindi.speedX[n] < 1)
        {
            final int spriteId = this.spawnSprite((byte) 7, AppTHQindi.posX[n] + (b ? -50000 : 50000), AppTHQindi.posY[n] - this.getSpriteHeight(n) / 3);
            if (spriteId != -1)
            {
                AppTHQindi.speedX[spriteId] = (b ? -25000 : 25000);
                AppTHQindi.colorsD[spriteId] = -2800;
            }
            this.setSpriteAnim(n, (byte) 2);
            AppTHQindi.speedX[n] = 55;
        }
        else if (AppTHQindi.speedX[n] < 13)
        {
            this.setSpriteAnim(n, (byte) 1);
        }
        if (AppTHQindi.speedX[n] > 0)
        {
            --AppTHQindi.speedX[n];
        }
        if (this.collidesWithPlayer(n))
        {
            if (!this.autoRepeat && this.attackState == 1)
            {
                this.setSpriteFrame(AppTHQindi.posX[n], AppTHQindi.posY[n], 6, AppTHQindi.bytesB[n]);
                if (AppTHQindi.bytesA[n] == 8)
                {
                    AppTHQindi.attacking = false;
                }
                AppTHQindi.bytesA[n] = -1;
                this.setSpriteDataAlt(AppTHQindi.posX[n], AppTHQindi.posY[n], 256, 5);
            }
            else
            {
                this.endTurn();
            }
        }
    }

    public final void updateCharge(final int n)
    {
        final int n2 = AppTHQindi.posX[n] - this.playerX;
        final int n3 = AppTHQindi.posY[n] - this.playerY;
        final boolean b = n2 > 0;
        if (b)
        {
            AppTHQindi.bytesB[n] = 0;
        }
        else
        {
            AppTHQindi.bytesB[n] = 1;
        }
        // Fires only when the horizontal distance is between n4 and maxDist and the vertical
        // distance is within 300000.
        int n4 = 120000;
        final int maxDist = 400000;
        int n5;
        // projectile speed scales with the horizontal distance to the player
        int n6 = ((n5 = AppTHQindi.posX[n] - this.playerX) < 0 ? -n5 : n5) / 20;
        // When the sprite is left of a player in mode 1, facingRight scales the speed by 5/2.
        // Otherwise the speed is divided first, then doubled, and the minimum range rises to
        // 300000. For |dx| = 200000, n6 is 10000, which becomes 25000 or 4000.
        if (!b && this.mode == 1)
        {
            if (this.facingRight)
            {
                n6 = n6 * 5 / 2;
            }
            else
            {
                n6 = n6 / 5 * 2;
                n4 = n4 * 5 / 2;
            }
        }
        inRange:
        {
            if (((n2 < 0) ? (-n2) : n2) < maxDist)
            {
                if (((n2 < 0) ? (-n2) : n2) > n4)
                {
                    if (((n3 < 0) ? (-n3) : n3) < 300000)
                    {
                        if (AppTHQindi.speedX[n] < 25 && AppTHQindi.bytesC[n] == 0)
                        {
                            this.setSpriteAnim(n, (byte) 2);
                        }
                        if (AppTHQindi.speedX[n] < 1)
                        {
                            final int spriteId = this.spawnSprite((byte) 20, AppTHQindi.posX[n], AppTHQindi.posY[n] - (this.getSpriteHeight(n) >> 1));
                            if (spriteId != -1)
                            {
                                AppTHQindi.speedX[spriteId] = (!b ? (sineLookup(180) >> 4) : (-sineLookup(180) >> 4));
                                AppTHQindi.colorsD[spriteId] = sineLookup(308) >> 4;
                                // Only the horizontal step is scaled by n6, with a 12-bit shift.
                                // colorsD keeps sineLookup(308) >> 4.
                                AppTHQindi.speedX[spriteId] = (int)((long)n6 * AppTHQindi.speedX[spriteId] >> 12);
                                AppTHQindi.colors2[spriteId] = 40;
                                AppTHQindi.animFrame[spriteId] = 262144;
                                AppTHQindi.bytesB[spriteId] = (!b ? (byte)-128 : (byte)127);
                            }
                            AppTHQindi.speedX[n] = 50;
                            this.setSpriteAnim(n, (byte) 1);
                        }
                        if (AppTHQindi.speedX[n] > 0)
                        {
                            --AppTHQindi.speedX[n];
                        }
                        break inRange;
                    }
                }
            }
            // Out of range, the timer runs down only to 8, so a shot follows soon after the player
            // enters range instead of after the full 50.
            if (AppTHQindi.speedX[n] > 8)
            {
                --AppTHQindi.speedX[n];
            }
        }
        if (!this.collidesWithPlayer(n))
        {
            return;
        }
        if (!this.autoRepeat && this.attackState == 1)
        {
            this.setSpriteFrame(AppTHQindi.posX[n], AppTHQindi.posY[n], 19, AppTHQindi.bytesB[n]);
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
            this.setSpriteDataAlt(AppTHQindi.posX[n], AppTHQindi.posY[n], 256, 5);
        }
        else
        {
            this.endTurn();
        }
    }

    /**
     * Airborne with bytesB 0, the sprite moves by speedX and colorsD, and colorsD gains 375 per
     * frame. bytesB counts frames touching the map: the effect plays on the first, and the slot
     * finishes after 30. Once bytesB is positive, the sprite never moves again.
     */
    public final void updateFall(final int n)
    {
        if (this.collidesWithMap(n, 0, 0, false, true))
        {
            if (AppTHQindi.bytesB[n] == 0)
            {
                this.setSpriteDataAlt(AppTHQindi.posX[n], AppTHQindi.posY[n], 256, 5);
            }
            ++AppTHQindi.bytesB[n];
        }
        else
        {
            if (AppTHQindi.bytesB[n] == 0)
            {
                final int[] posX = AppTHQindi.posX;
                final int n3 = n;
                posX[n3] += AppTHQindi.speedX[n];
                final int[] posY = AppTHQindi.posY;
                final int n4 = n;
                posY[n4] += AppTHQindi.colorsD[n];
                final int[] colorsD = AppTHQindi.colorsD; final int n5 = n; colorsD[n5] += 375;
                if (this.collidesWithPlayer(n))
                {
                    if (AppTHQindi.bytesA[n] == 8)
                    {
                        AppTHQindi.attacking = false;
                    }
                    AppTHQindi.bytesA[n] = -1;
                    this.endTurn();
                }
            }
        }
        if (AppTHQindi.bytesB[n] > 30)
        {
            if (AppTHQindi.bytesA[n] == 8)
            {
                AppTHQindi.attacking = false;
            }
            AppTHQindi.bytesA[n] = -1;
        }
    }

}
