import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
  static public int tickRate = 60;
  static public byte[] resourceData;
  static public int resourceOffset;
  static public AppTHQindi instance;
  static public final Object lock = new Object();
  static public Graphics screenGraphics;
  static public int screenWidth;
  static public int screenHeight;
  static public final int[] settings = new int[19];
  static public final int[] sineTable = new int[129];
  static public int[] scaleRatio;
  static public int[] layoutValues;
  static public int gameMode;
  static public String statusText;
  static public int menuIndex;
  static public int menuSize;
  static private byte[][] levelMasks;
  static public int[] levelSelection;
  static public final Clock clock;
  static public int currentSlot;
  static private int[] slotValues;
  static public int[] columnCache;
  static public int itemCount;
  static public int baseTime;
  static public int deadline;
  static private int levelTime;
  static public Effect activeEffect;
  static private int choiceCount;
  static private int choiceIndex;
  static private boolean exitActionDone;
  static private boolean extraActionDone;
  static private boolean levelEnding;
  static private boolean pendingLocked;
  static private int lastStatus;
  static public final boolean[] activeFlags;
  static public final int cameraMinX;
  static public final int cameraMinY;
  static public StringBuffer logBuffer;
  static public StringBuffer inputBuffer;
  static public int frameCounter;
  static public final int unitSize;
  static public int cameraX;
  static public int cameraY;
  static public int cameraTargetX;
  static public int cameraTargetY;
  static public int cameraMaxX;
  static public int cameraMaxY;
  static public final int baseSpriteWidth;
  static public final int baseSpriteHeight;
  static public boolean spritesAllocated;
  static public int[] posX;
  static public int[] posY;
  static public int[] spriteParam;
  static public int[] spawnTime;
  static public int[] spriteTimer;
  static public byte[] spriteType;
  static public byte[] spriteValue;
  static public byte[] spriteAnim;
  static public int[] animStart;
  static public boolean[] active;
  static public int randomSeed;
  static public int[] bucketA;
  static public int[] bucketB;
  static public boolean effectActive;
  static public int effectMode;
  static public int effectX;
  static public int effectY;
  static public int effectWidth;
  static public int effectStartTime;
  static public int effectHeight;
  static public int effectCounter;
  static public boolean effectPaused;
  static public boolean effectVisible;
  static public final int[] constantTable;
  static public int mapCols;
  static public int mapRows;
  static public int mapOriginX;
  static public int mapOriginY;
  static public int[] mapTiles;
  static public byte[] tileFlags;
  static public boolean bufferDirty;
  static public boolean fullRedraw;
  static public int scrollX;
  static public int scrollY;
  static public Image backBuffer;
  static public Graphics backGraphics;
  public boolean paused;
  public int pauseTimer;
  public boolean doubleMode;
  public boolean soundOn;
  public int volume;
  public int selectedItem;
  public int[] keyHistory = new int[16];
  public int keyHistoryIndex;
  public int lastKey;
  public int keyRepeat;
  static public boolean soundEnabled;
  static public boolean vibrationEnabled;
  static public boolean musicEnabled;
  public boolean running;
  public boolean compactHitbox = true;
  public boolean facingLeft;
  public int playerX;
  public int playerY;
  public int playerState;
  public int playerSpeedX;
  public int playerSpeedY;
  public int playerTimer;
  public int playerCounter;
  static public final int compactWidth;
  static public final int fullWidth;
  static public boolean specialSpriteActive;
  public boolean initialized;
  static public int totalScore;
  static public int levelScore;
  static public int bonusScore;
  static public int killCount;
  static public int itemsCollected;
  static public int timeBonus;

  static public final void tick()
  {
    if (AppTHQindi.levelTime >= AppTHQindi.deadline)
    {
      activate(62);
    }
    // Column 0 of the slot's row packs four action ids. Bits 0-7 run every tick, bits 8-15 on
    // release, bits 16-23 on init, and bits 24-31 once when the level ends.
    int actions = getDbValue(0, AppTHQindi.currentSlot, 0);
    AppTHQindi.runAction(actions & 0xFF);
    if (AppTHQindi.levelEnding)
    {
      if (!AppTHQindi.exitActionDone)
      {
        AppTHQindi.exitActionDone = true;
        // The unsigned shift keeps the top byte as 0-255 instead of sign-extending it.
        AppTHQindi.runAction(actions >>> 24);
      }
      if (!AppTHQindi.extraActionDone)
      {
        AppTHQindi.extraActionDone = true;
        AppTHQindi.runExtraAction(getDbValue(0, AppTHQindi.currentSlot, 1) >> 8 & 0xFF);
      }
    }
    if (AppTHQindi.activeEffect != null)
    {
      AppTHQindi.activeEffect.update();
      refreshState();
    }
  }
  static private void refreshState() {
    if (AppTHQindi.activeEffect != null)
    {
      int t = AppTHQindi.activeEffect.getState();
      if (AppTHQindi.lastStatus != t)
      {
        // The entries held in single slots 0 and 5 are dropped before the new state is added.
        // State -128 instead triggers a full commit.
        removePending(AppTHQindi.slotValues[0]);
        removePending(AppTHQindi.slotValues[5]);
        if (t != -128)
        {
          AppTHQindi.lastStatus = t;
          addPending(t);
        }
        else
        {
          AppTHQindi.lastStatus = -128;
          commit();
        }
        markDirty(true);
      }
    }
  }
  static public final void commit()
  {
    // While pendingLocked is set, commit does nothing. Otherwise it rebuilds the grid only when
    // hasPending reports the pending set as out of date.
    if (!AppTHQindi.pendingLocked)
    {
      if (!hasPending())
      {
        return;
      }
      clearPending();
      refreshGrid();
      markDirty(true);
    }
  }
  static private final void initLevel()
  {
    AppTHQindi.exitActionDone = false;
    AppTHQindi.levelEnding = false;
    AppTHQindi.extraActionDone = false;
    AppTHQindi.runAction(getDbValue(0, AppTHQindi.currentSlot, 0) >> 16 & 0xFF);
    int mode;
    if ((mode = getDbValue(0, AppTHQindi.currentSlot, 2) & 0xFF) == 1)
    {
      loadCurrentCell();
    }
    else if (mode == 2)
    {
      AppTHQindi.choiceCount = getChoiceCount();
      AppTHQindi.choiceIndex = getChoiceIndex();
      // The saved choice is clamped to the last valid choice. With zero choices it becomes -1.
      if (AppTHQindi.choiceIndex >= AppTHQindi.choiceCount)
      {
        AppTHQindi.choiceIndex = AppTHQindi.choiceCount - 1;
        setChoiceIndex(AppTHQindi.choiceIndex);
      }
    }
    refreshGrid();
    updateTimer();
  }
  static private final void releaseLevel()
  {
    int actions = getDbValue(0, AppTHQindi.currentSlot, 0);
    if (!AppTHQindi.exitActionDone)
    {
      // The exit action runs before the release action, and only if the level did not already run
      // it while ending.
      AppTHQindi.runAction(actions >>> 24);
      AppTHQindi.exitActionDone = true;
    }
    AppTHQindi.runAction(actions >> 8 & 0xFF);
    if (AppTHQindi.activeEffect != null)
    {
      Effect.stop();
    }
    AppTHQindi.activeEffect = null;
    AppTHQindi.choiceCount = 0;
    AppTHQindi.choiceIndex = 0;
    clearPending();
    resetFrameCounts();
  }
  static private final int findSlot(int id)
  {
    // Table 4 rows are keyed by the current slot in the low bits and the entry id above bit 16
    int key = AppTHQindi.currentSlot | id << 16;
    int count = getDbRecordCount(4);
    for (int i = 0; i < count; i++)
    {
      if (getDbValue(4, i, 0) == key)
      {
        return i;
      }
    }
    return -1;
  }
  static private final int slotCondition(int id)
  {
    int c;
    if ((c = findSlot(id)) == -1)
    {
      return 0;
    }
    return getDbValue(4, c, 1);
  }
  // Sets the default entries in each level's 64-bit entry mask
  static public void initLevelMasks()
  {
    // Each level's mask is 8 bytes, and bit c of byte r enables cell r*8+c. For example,
    // levelMasks[1][1] = 17 sets bits 0 and 4, which enables cells 8 and 12. A negative byte such
    // as -52 sets bits 2, 3, 6 and 7. Pending entries are cleared first so nothing from the
    // previous mask survives.
    clearPending();
    byte[] level1Mask;
    (level1Mask = AppTHQindi.levelMasks[1])[1] = 17;
    level1Mask[3] = -52;
    level1Mask[4] = 98;
    level1Mask[5] = -112;
    byte[] level2Mask;
    (level2Mask = AppTHQindi.levelMasks[2])[1] = 5;
    level2Mask[4] = -124;
    level2Mask[5] = 3;
    AppTHQindi.levelMasks[3][0] = 48;
    AppTHQindi.levelMasks[5][0] = 2;
    byte[] level8Mask;
    (level8Mask = AppTHQindi.levelMasks[8])[1] = 4;
    level8Mask[2] = 80;
    byte[] level9Mask;
    (level9Mask = AppTHQindi.levelMasks[9])[1] = 4;
    level9Mask[2] = 80;
    byte[] level10Mask;
    (level10Mask = AppTHQindi.levelMasks[10])[1] = 1;
    level10Mask[2] = -96;
    level10Mask[4] = 37;
    level10Mask[6] = 1;
    byte[] level12Mask;
    (level12Mask = AppTHQindi.levelMasks[12])[1] = 4;
    level12Mask[2] = 32;
    AppTHQindi.levelMasks[15][0] = 2;
    AppTHQindi.levelMasks[17][0] = 2;
    AppTHQindi.levelMasks[19][2] = 2;
    AppTHQindi.levelMasks[20][0] = 2;
    AppTHQindi.levelMasks[23][0] = 2;
    AppTHQindi.levelMasks[24][0] = 48;
    AppTHQindi.levelMasks[26][0] = 2;
    byte[] level27Mask;
    (level27Mask = AppTHQindi.levelMasks[27])[0] = 1;
    level27Mask[1] = 4;
    AppTHQindi.levelMasks[28][0] = 2;
    AppTHQindi.levelMasks[29][0] = 48;
    AppTHQindi.levelMasks[31][1] = 4;
    AppTHQindi.levelMasks[32][1] = 5;
    AppTHQindi.levelMasks[34][1] = 4;
    AppTHQindi.levelMasks[35][1] = 5;
    AppTHQindi.levelMasks[38][0] = 48;
    AppTHQindi.levelMasks[39][1] = 5;
    AppTHQindi.levelMasks[40][1] = 4;
    byte[] level41Mask;
    (level41Mask = AppTHQindi.levelMasks[41])[1] = 84;
    level41Mask[3] = 2;
    byte[] level43Mask;
    (level43Mask = AppTHQindi.levelMasks[43])[1] = 5;
    level43Mask[3] = 48;
    AppTHQindi.levelMasks[44][0] = 48;
    byte[] level45Mask;
    (level45Mask = AppTHQindi.levelMasks[45])[0] = 2;
    level45Mask[1] = 4;
    AppTHQindi.levelMasks[48][2] = 2;
    AppTHQindi.levelMasks[49][0] = 2;
    AppTHQindi.levelMasks[52][0] = 2;
    AppTHQindi.levelMasks[54][0] = 2;
    AppTHQindi.levelMasks[55][3] = 1;
    AppTHQindi.levelMasks[56][3] = 1;
    AppTHQindi.levelMasks[57][0] = 48;
    AppTHQindi.levelMasks[58][0] = 2;
    AppTHQindi.levelMasks[60][1] = 64;
    byte[] level62Mask;
    (level62Mask = AppTHQindi.levelMasks[62])[1] = 5;
    level62Mask[5] = 12;
    AppTHQindi.levelMasks[66][0] = 80;
    AppTHQindi.levelMasks[68][1] = 4;
    AppTHQindi.levelMasks[69][1] = 5;
    byte[] level70Mask;
    (level70Mask = AppTHQindi.levelMasks[70])[1] = 4;
    level70Mask[2] = 1;
    AppTHQindi.levelMasks[72][7] = 48;
    AppTHQindi.levelMasks[78][0] = 2;
    switchScene(71, false);
  }
  static private final void refreshGrid()
  {
    byte[] t = AppTHQindi.levelMasks[AppTHQindi.currentSlot];
    for (int row = 0; row < 0x8; row++)
    {
      byte bits = t[row];
      int cellBase = row << 3;
      for (int col = 0; col < 0x8; col++)
      {
        // A cell is added only when its mask bit is set and its table 4 condition holds.
        if ((bits & 1 << col) != 0 && evaluateCondition(slotCondition(cellBase) & 0xFF))
        {
          addPending(cellBase);
        }
        cellBase++;
      }
    }
    int cp;
    // A positive selection is clamped to the last item still pending.
    if ((cp = AppTHQindi.levelSelection[AppTHQindi.currentSlot]) > 0 && cp > AppTHQindi.itemCount - 1)
    {
      AppTHQindi.levelSelection[AppTHQindi.currentSlot] = AppTHQindi.itemCount - 1;
    }
    // Resetting lastStatus to -128 makes refreshState treat any effect state other than -128 as
    // changed, so it is re-added to the rebuilt pending set.
    AppTHQindi.lastStatus = -128;
    refreshState();
  }
  static public final void addPending(int slot)
  {
    int idx;
    // Table 1 column 0 decides where an id is stored. The value 2 appends it to the columnCache
    // list. Any other value names a single entry in slotValues, which the new id replaces.
    if ((idx = getDbValue(1, slot, 0)) == 2)
    {
      AppTHQindi.columnCache[AppTHQindi.itemCount++] = slot;
    }
    else
    {
      AppTHQindi.slotValues[idx] = slot;
    }
  }
  static public final void removePending(int slot)
  {
    // -128 is the empty marker written by clearPending, so removing it does nothing.
    if (slot == -128)
    {
      return;
    }
    int idx;
    if ((idx = getDbValue(1, slot, 0)) == 2)
    {
      for (int i = 0; i < AppTHQindi.itemCount; i++)
      {
        if (AppTHQindi.columnCache[i] == slot)
        {
          // Only the first matching id is removed, and later entries shift down by one.
          System.arraycopy(AppTHQindi.columnCache, i + 1, AppTHQindi.columnCache, i, AppTHQindi.columnCache.length - (i + 1));
          AppTHQindi.itemCount--;
          return;
        }
      }
    }
    else
    {
      AppTHQindi.slotValues[idx] = -128;
    }
  }
  static private final boolean hasPending()
  {
    byte[] t = AppTHQindi.levelMasks[AppTHQindi.currentSlot];
    for (int row = 0; row < 0x8; row++)
    {
      byte bits = t[row];
      int cellBase = row << 3;
      for (int col = 0; col < 0x8; col++)
      {
        if ((bits & 1 << col) != 0)
        {
          if (evaluateCondition(slotCondition(cellBase) & 0xFF))
          {
            if (!isPending(cellBase))
            {
              return true;
            }
          }
          else if (isPending(cellBase))
          {
            return true;
          }
        }
        cellBase++;
      }
    }
    return false;
  }
  static private final boolean isPending(int slot)
  {
    int idx;
    if ((idx = getDbValue(1, slot, 0)) == 2)
    {
      boolean found = false;
      for (int i = 0; i < AppTHQindi.itemCount; i++)
      {
        if (AppTHQindi.columnCache[i] == slot)
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        return true;
      }
    }
    else if (AppTHQindi.slotValues[idx] == slot)
    {
      return true;
    }
    return false;
  }
  static private final void updateTimer()
  {
    AppTHQindi.clock.update();
    AppTHQindi.baseTime = AppTHQindi.clock.time;
    // The deadline is only recomputed when condition 62 holds. Otherwise it keeps its previous
    // value.
    if (evaluateCondition(slotCondition(62) & 0xFF))
    {
      int limit;
      // The time limit is the unsigned upper 16 bits of column 1. For example, 0x01F40000 gives a
      // deadline 500 past baseTime. Zero means no limit.
      if ((limit = getDbValue(0, AppTHQindi.currentSlot, 1) >>> 16) > 0)
      {
        AppTHQindi.deadline = AppTHQindi.baseTime + limit;
      }
      else
      {
        AppTHQindi.deadline = Integer.MAX_VALUE;
      }
    }
  }
  static private final void clearPending()
  {
    AppTHQindi.itemCount = 0;
    for (int i = 0; i < AppTHQindi.slotValues.length; i++)
    {
      AppTHQindi.slotValues[i] = -128;
    }
  }
  static public final void drawByType(int type, Graphics g, int x, int y, int w, int h, int val)
  {
    // Unknown types draw nothing.
    switch (type)
    {
    case 1:
      drawPanel(g, x, y, w, h, val);
      return;
    case 2:
      drawPanelLight(g, x, y, w, h, val);
      return;
    case 3:
      drawBox(g, x, y, w, h, val);
      return;
    case 4:
      drawBoxOutline(g, x, y, w, h, val);
      return;
    }
  }
  static public int scaleValue(int val)
  {
    // The result is val scaled by scaleRatio[1]/scaleRatio[0]. Slot 36 halves the ratio, and slot
    // 37 averages it with 1. With a ratio of 3/2 and val 100: default 150, slot 36 gives 75, slot
    // 37 gives 125.
    int numer = AppTHQindi.scaleRatio[1];
    int denom;
    if ((denom = AppTHQindi.scaleRatio[0]) == 0)
    {
      // A zero denominator makes the ratio 1, so val comes back unscaled apart from the slot 36/37
      // adjustment.
      numer = denom = val;
    }
    switch (AppTHQindi.currentSlot)
    {
    case 37:
      numer += denom;
      // falls through
    case 36:
      denom <<= 1;
      break;
    default:
      break;
    }
    return numer * val / denom;
  }
  static public final void setText(String text)
  {
    // Null leaves the buffer empty.
    AppTHQindi.logBuffer.setLength(0);
    if (text != null)
    {
      AppTHQindi.logBuffer.append(text);
    }
  }
  // Full sine wave of period 512 built from a quarter-wave table
  static public final int sineLookup(int x)
  {
    // The table holds 129 entries because quadrants 1 and 3 read indices 1-128 (256-i and 512-i).
    // For example, x=640 masks to 128 and returns the peak sineTable[128]. Negative x also works
    // because of the mask.
    int i;
    switch ((i = x & 511) >> 7)
    {
    case 0:
      return sineTable[i];
    case 1:
      return sineTable[256 - i];
    case 2:
      return -sineTable[i - 256];
    case 3:
    default:
      return -sineTable[512 - i];
    }
  }
  // Clamps negative values to zero
  static public final int positivePart(int x)
  {
    // -x >> 31 is all ones only when x > 0, so x survives only when positive. Integer.MIN_VALUE
    // comes back unchanged because its negation overflows.
    return x & -x >> 31;
  }
  static public void moveCamera(int targetX, int targetY, int speedX, int speedY)
  {
    AppTHQindi.cameraTargetX = clampTo(targetX, AppTHQindi.cameraMinX, AppTHQindi.cameraMaxX);
    // One pixel is 49152/16 = 3072 units, so the target sits 39 pixels (119808 units) above
    // targetY.
    AppTHQindi.cameraTargetY = clampTo(targetY - 39 * 49152 / 16, AppTHQindi.cameraMinY, AppTHQindi.cameraMaxY);
    // Each call closes speed/256 of the remaining gap. A gap of 1000 with speed 64 moves 250;
    // speed 256 snaps straight to the target.
    AppTHQindi.cameraX -= (AppTHQindi.cameraX - AppTHQindi.cameraTargetX) * speedX >> 8;
    AppTHQindi.cameraY -= (AppTHQindi.cameraY - AppTHQindi.cameraTargetY) * speedY >> 8;
  }
  static public final void startEffect(int mode, int x, int y, int width, int height)
  {
    // A new effect is ignored while one is still active.
    if (!AppTHQindi.effectActive)
    {
      AppTHQindi.effectMode = mode;
      AppTHQindi.effectX = x;
      AppTHQindi.effectY = y;
      AppTHQindi.effectWidth = width;
      AppTHQindi.effectHeight = height;
      AppTHQindi.effectActive = true;
      AppTHQindi.effectStartTime = currentTime();
    }
  }
  static public final int hashInt(int x)
  {
    // The mask clears the sign bit, so the hash is never negative.
    return (x ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF;
  }
  static public final void setSeed(int val)
  {
    AppTHQindi.randomSeed = val;
  }
  static public final int nextRandom(int range)
  {
    // The seed is advanced before hashing, so the same setSeed value always replays the same
    // sequence. The range must be positive, because % by zero throws ArithmeticException.
    AppTHQindi.randomSeed++;
    return hashInt(AppTHQindi.randomSeed) % range;
  }
  static public final void setSpriteData(int x, int y, int param, int energy)
  {
    int idx;
    if ((idx = spawnSprite((byte)13, x, y)) != -1)
    {
      AppTHQindi.spriteValue[idx] = (byte)energy;
      AppTHQindi.spriteParam[idx] = param;
      AppTHQindi.spawnTime[idx] = currentTime();
    }
  }
  static public final void setSpriteDataAlt(int x, int y, int param, int energy)
  {
    int idx;
    if ((idx = spawnSprite((byte)14, x, y)) != -1)
    {
      AppTHQindi.spriteValue[idx] = (byte)energy;
      AppTHQindi.spriteParam[idx] = param;
      AppTHQindi.spawnTime[idx] = currentTime();
    }
  }
  static public final void setSpriteState(int x, int y, int state)
  {
    int idx = spawnSprite((byte)30, x, y);
    if (instance.doubleMode)
    {
      // Doubling happens before the byte cast, so doubled states above 127 wrap negative.
      state *= 2;
    }
    if (idx != -1)
    {
      AppTHQindi.spriteValue[idx] = (byte)state;
      AppTHQindi.spawnTime[idx] = currentTime();
    }
  }
  static public final void setSpriteFrame(int x, int y, int frameIdx, int animSpeed)
  {
    int idx;
    if ((idx = spawnSprite((byte)28, x, y)) != -1)
    {
      AppTHQindi.spriteValue[idx] = (byte)frameIdx;
      AppTHQindi.spriteParam[idx] = animSpeed;
      AppTHQindi.animStart[idx] = AppTHQindi.frameCounter;
    }
    // A type-30 sprite with state 6 is spawned even when the frame sprite itself found no free
    // slot.
    setSpriteState(x, y, 6);
  }
  static public final void setSpriteTimer(int x, int y, int timer)
  {
    int idx;
    if ((idx = spawnSprite((byte)22, x, y)) != -1)
    {
      AppTHQindi.spriteValue[idx] = 5;
      AppTHQindi.spawnTime[idx] = currentTime();
      AppTHQindi.spriteTimer[idx] = timer;
    }
  }
  static public final void kickSprite(int x, int y)
  {
    int idx;
    if ((idx = spawnSprite((byte)21, x, y)) != -1)
    {
      AppTHQindi.spawnTime[idx] = currentTime();
      // Jolts the camera vertically by a random amount
      AppTHQindi.cameraY = clampTo(AppTHQindi.cameraY + ((-100000) + randomBelow(200000)), AppTHQindi.cameraMinY, AppTHQindi.cameraMaxY);
    }
  }
  static public final int getSpriteDelay(int idx)
  {
    switch (AppTHQindi.spriteType[idx])
    {
    case 13:
      return 1500;
    case 14:
      return 700;
    case 21:
      return 4000;
    case 22:
      return 1000;
    case 23:
      return 6000;
    case 24:
      return 2000;
    case 25:
      return 1000;
    }
    return 1000;
  }
  static public final boolean isCollidable(int idx)
  {
    switch (AppTHQindi.spriteType[idx])
    {
    case 7:
    case 13:
    case 14:
    case 20:
    case 21:
    case 23:
    case 24:
    case 27:
      return true;
    }
    return false;
  }
  static public final void initSprites()
  {
    // The arrays are allocated once, and every later call only clears them.
    if (!spritesAllocated)
    {
      AppTHQindi.posX = new int[200];
      AppTHQindi.posY = new int[200];
      AppTHQindi.spriteParam = new int[200];
      AppTHQindi.spawnTime = new int[200];
      AppTHQindi.spriteTimer = new int[200];
      AppTHQindi.spriteType = new byte[200];
      AppTHQindi.spriteValue = new byte[200];
      AppTHQindi.spriteAnim = new byte[200];
      AppTHQindi.animStart = new int[200];
      AppTHQindi.active = new boolean[200];
      AppTHQindi.bucketA = new int[15];
      AppTHQindi.bucketB = new int[15];
      spritesAllocated = true;
    }
    clearSprites();
  }
  static public final int spawnSprite(byte type, int x, int y)
  {
    int idx;
    if ((idx = findFreeSlot()) != -1)
    {
      // Every field is reset so a reused slot carries nothing from its previous sprite. Returns -1
      // when all 200 slots are taken.
      AppTHQindi.spriteType[idx] = type;
      AppTHQindi.posX[idx] = x;
      AppTHQindi.posY[idx] = y;
      AppTHQindi.spriteValue[idx] = 0;
      AppTHQindi.spriteParam[idx] = 0;
      AppTHQindi.spawnTime[idx] = 0;
      AppTHQindi.spriteTimer[idx] = 0;
      AppTHQindi.spriteAnim[idx] = 0;
      AppTHQindi.animStart[idx] = AppTHQindi.frameCounter;
      AppTHQindi.active[idx] = true;
      return idx;
    }
    return -1;
  }
  static public final void clearSprites()
  {
    for (int i = 0; i < 200; i++)
    {
      int idx = i;
      // Freeing a type-8 sprite also clears specialSpriteActive.
      if (AppTHQindi.spriteType[idx] == 8)
      {
        AppTHQindi.specialSpriteActive = false;
      }
      // spriteType -1 marks a slot free for findFreeSlot and for both update loops.
      AppTHQindi.spriteType[idx] = -1;
    }
    for (int i = 0; i < 15; i++)
    {
      AppTHQindi.bucketA[i] = 0;
      AppTHQindi.bucketB[i] = 0;
    }
  }
  static public final int findFreeSlot()
  {
    for (int i = 0; i < 200; i++)
    {
      if (AppTHQindi.spriteType[i] == -1)
      {
        return i;
      }
    }
    return -1;
  }
  static public final void setSpriteAnim(int idx, byte anim)
  {
    // Restarting animStart only on a real change lets callers set the same anim every frame
    // without freezing it on its first frame.
    if (AppTHQindi.spriteAnim[idx] != anim)
    {
      AppTHQindi.spriteAnim[idx] = anim;
      AppTHQindi.animStart[idx] = AppTHQindi.frameCounter;
    }
  }
  static public final int getSpriteWidth(int idx)
  {
    switch (AppTHQindi.spriteType[idx])
    {
    case 1:
    case 12:
    case 16:
    case 18:
    case 20:
      return AppTHQindi.baseSpriteWidth >> 1;
    case 2:
      return AppTHQindi.baseSpriteWidth >> 1;
    case 3:
      return AppTHQindi.baseSpriteWidth >> 1;
    case 5:
      return AppTHQindi.baseSpriteWidth << 1;
    case 6:
    case 19:
      return AppTHQindi.baseSpriteWidth;
    case 7:
      return AppTHQindi.baseSpriteWidth >> 3;
    case 8:
      return AppTHQindi.baseSpriteWidth;
    case 9:
      return AppTHQindi.baseSpriteWidth;
    case 11:
      return AppTHQindi.baseSpriteWidth - (AppTHQindi.baseSpriteWidth >> 3);
    case 17:
      return AppTHQindi.baseSpriteWidth;
    }
    return AppTHQindi.baseSpriteWidth;
  }
  static public final int getSpriteHeight(int idx)
  {
    switch (AppTHQindi.spriteType[idx])
    {
    case 1:
    case 12:
    case 16:
    case 18:
    case 20:
      return AppTHQindi.baseSpriteHeight >> 1;
    case 2:
      return (AppTHQindi.baseSpriteHeight << 1) / 3;
    case 4:
      return AppTHQindi.baseSpriteHeight * 3;
    case 5:
    case 6:
    case 19:
      return AppTHQindi.baseSpriteHeight << 1;
    case 7:
      return AppTHQindi.baseSpriteHeight >> 3;
    case 8:
      return AppTHQindi.baseSpriteHeight;
    case 9:
    case 29:
      return AppTHQindi.baseSpriteHeight << 1;
    case 11:
      return AppTHQindi.baseSpriteHeight << 1;
    case 17:
      return AppTHQindi.baseSpriteHeight >> 2;
    }
    return AppTHQindi.baseSpriteHeight;
  }
  static public final boolean collidesWithPlayer(int idx)
  {
    int spriteX = AppTHQindi.posX[idx];
    int playerX = AppTHQindi.instance.playerX;
    int halfScreen = AppTHQindi.screenWidth >> 1;
    // Only sprites within half a screen of the player are tested
    if (spriteX >= playerX - halfScreen * 49152 / 16 && AppTHQindi.posX[idx] <= AppTHQindi.instance.playerX + (AppTHQindi.screenWidth >> 1) * 49152 / 16)
    {
      AppTHQindi player;
      int left = (player = AppTHQindi.instance).playerX - ((player.compactHitbox ? compactWidth : fullWidth) >> 1);
      AppTHQindi player2;
      int top = (player2 = AppTHQindi.instance).playerY - (player2.getPlayerHeight() >> 1);
      int width = AppTHQindi.instance.compactHitbox ? compactWidth : fullWidth;
      int height = AppTHQindi.instance.getPlayerHeight();
      if (AppTHQindi.instance.compactHitbox)
      {
        // The compact hitbox drops 24576 units (8 pixels) from the top of the player box.
        top += 24576;
        height -= 24576;
      }
      int w = getSpriteWidth(idx);
      int h = getSpriteHeight(idx);
      int boxX = AppTHQindi.posX[idx] - (w >> 1);
      int boxY = AppTHQindi.posY[idx] - (h >> 1);
      if (left + width > boxX && left < boxX + w && top + height > boxY && top < boxY + h)
      {
        return true;
      }
      return false;
    }
    return false;
  }
  static public final boolean spritesOverlap(int idx1, int idx2)
  {
    int w1 = getSpriteWidth(idx1);
    int x1 = AppTHQindi.posX[idx1];
    int w2 = getSpriteWidth(idx2);
    int x2 = AppTHQindi.posX[idx2];
    // Unlike collidesWithPlayer, these boxes treat posX/posY as the top-left corner, not the
    // centre.
    if (x1 + w1 > x2 && x1 < x2 + w2)
    {
      int h1 = getSpriteHeight(idx1);
      int y1 = AppTHQindi.posY[idx1];
      int h2 = getSpriteHeight(idx2);
      int y2 = AppTHQindi.posY[idx2];
      if (y1 + h1 > y2 && y1 < y2 + h2)
      {
        return true;
      }
    }
    return false;
  }
  static public final boolean collidesWithMap(int idx, int offsetX, int offsetY, boolean topRowOnly, boolean offsetInTiles)
  {
    int w = getSpriteWidth(idx);
    int h = getSpriteHeight(idx);
    int v1 = AppTHQindi.posX[idx] - (w >> 1) + (offsetInTiles ? 0 : offsetX);
    int v2 = AppTHQindi.posY[idx] - (h >> 1) + (offsetInTiles ? 0 : offsetY);
    // Positions become tile indices via 3072 units per pixel and 16 pixels per tile. For example,
    // 98304 units is 32 pixels, which is tile 2. The scanned range is clamped to the map.
    int v5 = maxOf(0, v1 * 16 / 49152 / 16);
    int v6 = maxOf(0, v2 * 16 / 49152 / 16);
    int v7 = minOf(AppTHQindi.mapCols - 1, (v1 + w) * 16 / 49152 / 16);
    // topRowOnly scans only the row holding the box's top edge.
    int v8 = topRowOnly ? v6 : minOf(AppTHQindi.mapRows - 1, (v2 + h) * 16 / 49152 / 16);
    for (int gy = v6; gy <= v8; gy++)
    {
      for (int gx = v5; gx <= v7; gx++)
      {
        // With offsetInTiles the offset shifts the tile coordinates; otherwise it was already
        // added to the position in units.
        int tx = gx + (offsetInTiles ? offsetX : 0);
        int ty = gy + (offsetInTiles ? offsetY : 0);
        if (inBounds(tx, ty) && isSolid(readCell(toIndex(tx, ty))))
        {
          return true;
        }
      }
    }
    return false;
  }
  static public final int distanceTo(int targetX, int targetY, int idx)
  {
    int dx = targetX - AppTHQindi.posX[idx] >> 10;
    int dy = targetY - AppTHQindi.posY[idx] >> 10;
    // Dropping the low 10 bits before squaring keeps the squares small, at the cost of that
    // precision in the result.
    return fixedSqrt((int)(((long)dx * (long)dx) >> 12) + (int)(((long)dy * (long)dy) >> 12)) << 10;
  }
  static public final boolean isNearCamera(int idx)
  {
    int v1 = AppTHQindi.posX[idx] * 16 / 49152;
    int v2 = AppTHQindi.cameraX * 16 / 49152;
    // The check is in pixels. Each sprite gets a 96-pixel margin against a window of 88 pixels
    // either side of the camera horizontally and 102 vertically.
    if (v1 + 96 > v2 - 88 && v1 - 96 < v2 + 88)
    {
      int v4 = AppTHQindi.posY[idx] * 16 / 49152;
      int v5 = AppTHQindi.cameraY * 16 / 49152;
      if (v4 + 96 > v5 - 102 && v4 - 96 < v5 + 102)
      {
        return true;
      }
    }
    return false;
  }
  static public final boolean isInsideMap(int idx)
  {
    int v1;
    // Sprites count as inside until they are 16 pixels past any map edge.
    if ((v1 = AppTHQindi.posX[idx] * 16 / 49152) - 16 >= AppTHQindi.mapCols * 16 || v1 + 16 <= 0)
    {
      return false;
    }
    int v2;
    if ((v2 = AppTHQindi.posY[idx] * 16 / 49152) - 16 >= AppTHQindi.mapRows * 16 || v2 + 16 <= 0)
    {
      return false;
    }
    return true;
  }
  static public final void updateSprites()
  {
    for (int i = 0; i < 200; i++)
    {
      if (AppTHQindi.spriteType[i] == -1 || !AppTHQindi.active[i])
      {
        continue;
      }
      switch (AppTHQindi.spriteType[i])
      {
      case 1:
        drawBlink(i);
        break;
      case 2:
        drawPlayerSprite(i);
        break;
      case 3:
        drawIcon(i);
        break;
      case 6:
        drawEntityB(i);
        break;
      case 7:
        drawAimLine(i);
        break;
      case 10:
        drawIcon3(i);
        break;
      case 11:
        drawIcon2(i);
        break;
      case 12:
        // Type 12 sprites are drawn only when cheatMode is 1.
        if ((instance.cheatMode == 1 ? 1 : 0) != 0)
        {
          drawNearbyEntity(i);
        }
        break;
      case 16:
        drawTarget(i);
        break;
      case 18:
        drawHealthBar(i);
        break;
      case 19:
        drawEntityC(i);
        break;
      case 26:
        drawIconB(i);
        break;
      case 28:
        drawPickup(i);
        break;
      }
    }
  }
  static public final void updateSpritesSecond()
  {
    for (int i = 0; i < 200; i++)
    {
      if (AppTHQindi.spriteType[i] == -1 || !AppTHQindi.active[i])
      {
        continue;
      }
      switch (AppTHQindi.spriteType[i])
      {
      case 5:
        drawEntityByType(i);
        break;
      case 13:
        drawSparks(i);
        break;
      case 14:
        drawDebris(i);
        break;
      case 17:
        drawStatusIcon(i);
        break;
      case 20:
        drawAnimatedEntity(i);
        break;
      case 21:
        drawExplosion(i);
        break;
      case 22:
        drawSmoke(i);
        break;
      case 23:
        drawDust(i);
        break;
      case 24:
        drawSpeck(i);
        break;
      case 25:
        updateLifetime(i);
        break;
      case 30:
        drawGlitter(i);
        break;
      }
    }
  }
  static public final void createBuffer()
  {
    // A buffer of any size other than 192x224 is discarded and recreated. Either way it is marked
    // dirty so its contents get redrawn.
    if (AppTHQindi.backBuffer != null && (AppTHQindi.backBuffer.getWidth() != 192 || AppTHQindi.backBuffer.getHeight() != 224))
    {
      AppTHQindi.backBuffer = null;
    }
    if (AppTHQindi.backBuffer == null)
    {
      AppTHQindi.backBuffer = Image.createImage(192, 224);
      AppTHQindi.backGraphics = AppTHQindi.backBuffer.getGraphics();
    }
    AppTHQindi.bufferDirty = true;
  }
  static public final void releaseBuffer()
  {
    AppTHQindi.backBuffer = null;
    AppTHQindi.backGraphics = null;
  }
  static public final void requestRedraw()
  {
    AppTHQindi.bufferDirty = true;
  }
  static public final void markTile(int x, int y)
  {
    if (isOutsideView(x, y))
    {
      return;
    }
    // Tile coordinates wrap into a 12x14 flag grid; x=13, y=15 sets flag 1*12+1 = 13.
    AppTHQindi.activeFlags[y % 14 * 12 + x % 12] = true;
  }
}
