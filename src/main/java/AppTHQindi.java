import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
   public static int frameRate = 60;
   public static GameScreen screen;
   public static Display display;
   public static byte[] testBuffer;
   public static int testTime;
   public static AppTHQindi instance;
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int screenMode;
   public static int screenWidth;
   public static int screenHeight;
   public static int originX;
   public static int originY;
   /**
    * Holds a base frame of 2 ints (full width and height) plus 6 ints per pushed area, so at most
    * 11 areas can be nested (2 + 11 * 6 = 68 of 72).
    */
   private static int[] stack = new int[72];
   private static int stackTop;
   public static final int[] soundOffsets = new int[19];
   public static final Object[] cache = new Object[19];
   /**
    * -2 means the entry is absent, -1 means it owns its data in the resource, and any other value
    * is the index of the earlier entry whose data it shares.
    */
   public static final int[] sourceIndex = new int[19];
   public static int pendingSound = -1;
   /**
    * Bit 0 marks an effect and bit 1 marks a looping track; both come from readIndex.
    */
   private static final byte[] soundFlags = new byte[19];
   private static boolean soundOn = true;
   private static boolean musicOn = true;
   private static int currentIndex = -1;
   private static Object currentPlayer;
   private static boolean loaded;
   private static boolean suspended;
   private static int volumeLevel = 1;
   private static int savedVolume = 1;
   private static int STATUS_OVER = 1;
   private static int STATUS_BLOCKED = 2;
   private static int STATUS_MISSING = 3;
   public static final String[] labels = new String[134];
   private static final int[] labelOffsets = new int[134];
   private static String selfCheckReport;
   public static final int[] sineTable = new int[129];
   public static int[] loadProgress;
   public static final byte[] data;
   public static DataInputStream input;
   public static int activeMask;
   public static int loadIndex;
   public static int streamPos;
   public static int[] lastKeys;
   private static boolean stringsDone;
   private static boolean imagesDone;
   private static boolean dataDone;
   private static boolean memoryDone;
   private static long lastCheckTime;
   private static boolean enabled;
   private static boolean forceRefresh;
   private static byte[][] outfitRecords;
   private static byte[][] imageHeaders;
   private static byte[][] imagePalettes;
   private static byte[][] imageAlphas;
   private static Image[] imageCache;
   private static byte[] imageNeeded;
   private static int imageCount;
   private static byte[] rleBuffer;
   private static int imageWidth;
   private static int imageHeight;
   private static boolean sameImageSize;
   private static byte[][] glyphTables;
   private static short[][] glyphRanges;
   private static byte[][] altGlyphTables;
   private static short[][] altGlyphRanges;
   private static byte[][] fontSpecs;
   private static byte[][] advanceTables;
   private static short[][] advanceRanges;
   private static Font[] fonts;
   public static String helpText;
   public static int helpIndex;
   private static int typedCode;
   private static long heldActions;
   private static long deferredActions;
   private static long heldKeys;
   private static long heldNegKeys;
   private static long deferredKeys;
   private static long deferredNegKeys;
   private static int lastPressTime;
   private static int lastReleaseTime;
   private static int pressTick;
   public static int[][] gridTable;
   public static int[] tableColumns;
   private static byte[] imageBuf;
   public static int languageCount;
   public static String languageCode;
   public static int languageIndex;
   public static String languageList;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   private static final Cell[] menus;
   private static short[] lineLengths;
   private static char textMode;
   private static int maxLineWidth;
   public static int[] crcTable;
   private static int adlerSeed;
   private static int adlerLow;
   private static int adlerHigh;
   public static int optionIndex;
   public static int selectedLevel;
   public static int pendingLanguage;
   private static Thread[] threads;
   public static Image[] images;
   private static int loaderState;
   private static int loaderTime;
   public static int progress;
   public static int currentTick;
   public static volatile int gameState;
   private static boolean pauseLocked;
   private static byte[][] sceneItemMasks;
   public static int[] sceneCursor;
   public static final Clock clock;
   public static int currentScene;
   private static int pendingAction;
   private static int[] slotValues;
   public static int[] columnCache;
   public static int itemCount;
   public static int baseTime;
   public static int deadline;
   private static int paintTime;
   private static boolean repaintPending;
   private static boolean fullRepaintRequested;
   private static boolean fullRepaint;
   public static Cell activeCell;
   public static Sound sound;
   private static boolean vibrationOn;
   private static int choiceCount;
   private static int choiceIndex;
   private static boolean exitActionDone;
   private static boolean extraActionDone;
   private static boolean levelEnding;
   private static boolean pendingLocked;
   private static int lastStatus;
   private static int[] backStack;
   public static final boolean[] tileDirty;
   public static final int cameraMinX;
   public static final int cameraMinY;
   public static StringBuffer textBuffer;
   public static StringBuffer timeBuffer;
   public static int frameCounter;
   public static final int unitSize;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int cameraMaxX;
   public static int cameraMaxY;
   public static final int baseSpriteWidth;
   public static final int baseSpriteHeight;
   public static boolean spritesAllocated;
   public static int[] posX;
   public static int[] posY;
   public static int[] spriteParam;
   public static int[] spawnTime;
   public static int[] spriteTimer;
   public static byte[] spriteType;
   public static byte[] spriteValue;
   public static byte[] spriteAnim;
   public static int[] animStart;
   public static boolean[] active;
   public static int randomSeed;
   public static int[] runStartCol;
   public static int[] runEndCol;
   public static boolean flyActive;
   public static int flyFromX;
   public static int flyFromY;
   public static int flyToX;
   public static int flyToY;
   public static int flyStartTime;
   public static int flySprite;
   public static int flySlot;
   public static boolean newRecord;
   public static boolean dirtyB;
   public static final int[] colorTable;
   public static int mapCols;
   public static int mapRows;
   public static int coinCount;
   public static int dialogIndex;
   public static int[] dialogLines;
   public static byte[] cellData;
   public static boolean bufferDirty;
   public static boolean bufferReady;
   public static int bufferCol;
   public static int bufferRow;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public boolean levelStarted;
   public int attempts;
   public boolean secondCheatToggle;
   public boolean invincible;
   public int episode;
   public int completedLevels;
   public int[] bestPickups = new int[16];
   public int progressFlags;
   public int totalTime;
   public int bestTime;
   public static boolean bonusOwned;
   public static boolean savedLevelFlag;
   public static boolean savedFacingRight;
   public static int lastKeyCode;
   public int scoreSlot;
   public Image splashImage;
   public int splashTime;
   public boolean splashShown;
   public int textId;
   public int itemIndex;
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
   public int tileRight;
   public int hitTileY;
   public int velocityX;
   public int velocityY;
   public int crouchTimer;
   public int lookAheadX;
   public int animFrame;
   public int targetHeight;
   public int hitCount;
   public static final int playerWidth;
   public static final int tallHeight;
   public static final int shortHeight;
   public static boolean exitFatal;
   public static boolean exitOpen;
   public static int flashTime;
   public static int gemTotal;
   public static int gemsFound;
   public static boolean noDeaths;
   public static final int iconOffset;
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
   public static boolean boardChanged;
   public static int[][] ropeShapeX;
   public static int[][] ropeShapeY;
   public static int[] ropePointsX;
   public static int[] ropePointsY;
   public static boolean cheatsEnabled;
   public static boolean cheatUsed;
   public int clockState;
   public Clock levelClock = new Clock(getClock());
   public int elapsed;
   public int mode;
   public boolean resumable;
   private static int cachedHeaderIndex;
   private static String cachedHeader;
   private static int listScroll;
   public static int swipeStart;
   public static int swipeDuration;
   public static int previousItem;
   public static int swipeDirection;
   public static int swipeOffset;
   public static int swipeAmplitude;
   public static boolean introSlide;
   public static boolean demoMode;
   public static String demoUrl;
   public static boolean demoVisited;
   public static boolean gameLinkVisited;
   public static String gameLinkName;
   public static String gameLinkUrl;
   public static boolean gameLinkEnabled;
   public String levelName;
   private static int pendingTasks;
   public int taskMask;
   public int loadedMask;
   public int requestedMask;
   public boolean resumePending;

   static {
      // Rotates (cosine, sine) by pi/256 per step in 24-bit fixed point to fill a quarter sine wave.
      long sine = 0L;
      long cosine = 16777216L;
      long oneMinusCos = 1263L;
      long sinStep = 205882L;

      for(int index = 0; index < 128; ++index) {
         long previous = cosine;
         // Both updates read the pre-step values, so previous keeps the old cosine for the sine
         // update; updating in place would skew the rotation and the wave would drift from unit
         // length.
         cosine -= (oneMinusCos * cosine >> 24) + (sinStep * sine >> 24);
         sine += (sinStep * previous >> 24) - (oneMinusCos * sine >> 24);
         // Entry 0 stays 0 and entries 1 to 128 hold sine in 16-bit fixed point, so after 128
         // steps of pi/256 the last entry is close to 65536, that is sin(pi/2).
         sineTable[index + 1] = (int)(sine >> 8);
      }

      loadProgress = new int[2];
      data = new byte[29162];
      enabled = false;
      outfitRecords = new byte[26][];
      fontSpecs = new byte[2][];
      fonts = new Font[2];
      helpIndex = -1;
      typedCode = -1;
      char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
      int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
      imageBuf = new byte[17577];
      menus = new Cell[3];
      lineLengths = new short[20];
      threads = new Thread[4];
      progress = 0;
      gameState = 0;
      sceneItemMasks = new byte[79][8];
      sceneCursor = new int[79];
      clock = new Clock(null);
      currentScene = 0;
      pendingAction = -1;
      slotValues = new int[6];
      columnCache = new int[16];
      deadline = Integer.MAX_VALUE;
      pendingLocked = false;
      lastStatus = -128;
      backStack = new int[79];
      tileDirty = new boolean[168];
      int index = 0;
      // 88 and 102 are half of the 176x204 screen; 88 * 49152 / 16 = 270336.
      cameraMinX = 88 * 49152 / 16;
      cameraMinY = 102 * 49152 / 16;
      textBuffer = new StringBuffer(1000);
      timeBuffer = new StringBuffer();
      unitSize = 16 * 49152 / 16;
      baseSpriteWidth = 16 * unitSize / 16;
      baseSpriteHeight = 16 * unitSize / 16;
      colorTable = new int[]{16772789, 8033176, 6531239, 15726575, 6531239, 15726575, 16248985, 14782814, 16248985, 14782814};
      dialogLines = new int[4043];
      cellData = new byte[6160];
      playerWidth = 24576;
      tallHeight = 48 * unitSize / 16;
      shortHeight = 32 * unitSize / 16;
      iconOffset = 24576;
      standHeight = 40 * unitSize / 16;
      crouchHeight = 28 * unitSize / 16;
      // Rope shapes for drawRope, one row per sixth of the throw: x and y offsets of its 4 points.
      ropeShapeX = new int[][]{{7, 13, 20, 27}, {13, 27, 40, 53}, {20, 40, 60, 80}, {27, 53, 80, 107}, {33, 67, 100, 133}, {40, 80, 120, 160}};
      ropeShapeY = new int[][]{{20, 40, 60, 80}, {16, 32, 48, 64}, {12, 24, 36, 48}, {8, 16, 24, 32}, {4, 8, 12, 16}, {0, 0, 0, 0}};
      ropePointsX = new int[5];
      ropePointsY = new int[5];
      cachedHeaderIndex = -1;
   }

   public final void handleCommand(String name) {
      if(name.equals("indila")) {
         resetLanguage();
      }

      // Runs for every name; only "indila" also clears the language first.
      resetLevel(true, true);
   }

   public final int loadData(String name, byte[] bytes, int offset) {
      return name.equals("indila")?readLanguage(bytes, offset):loadState(bytes, offset);
   }

   public final int saveData(String name, byte[] bytes, int offset) {
      return name.equals("indila")?writeLanguage(bytes, offset):saveState(bytes, offset);
   }

   public static final void attach(AppTHQindi app) {
      // instance must be set before audio loading, which reads the resource through
      // instance.getClass().
      instance = app;
      display = Display.getDisplay(app);
      screen = new GameScreen();
   }

   public static final void toggleBuffer() {
      if(testBuffer == null) {
         testBuffer = new byte[2048];
      } else {
         testBuffer = null;
      }

      testTime = clock.time;
   }

   public static final long packedBounds() {
      int top = stackTop;
      // With fewer than 6 entries nothing has been pushed and the full 176x204 screen is returned.
      // Otherwise this is the top frame's translation and size, where the translation is relative
      // to its parent.
      return top < 6?packRect(0, 0, 176, 204):packRect(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
   }

   public static final void applyPacked(long packed) {
      applyPackedAt(packed, 0, 0);
   }

   public static final void applyPackedAt(long packed, int dx, int dy) {
      int height = (int)packed & 0xffff;
      int width = (int)(packed >> 16) & 0xffff;
      // Stored coordinates are absolute, so the current origin is subtracted to make them relative
      // to the present translation. dx and dy move only the translation and are not added to the
      // origin.
      int y = ((int)(packed >> 32) & 0xffff) - originY;
      int x = ((int)(packed >> 48) & 0xffff) - originX;
      pushTransform(x + dx, y + dy, width, height, x, y);
   }

   public static final void pushRect(int x, int y, int width, int height) {
      pushTransform(x, y, width, height, x, y);
   }

   /**
    * Undoes pushTransform in reverse order: skips the frame's width and height, pops offsets and
    * translation, then reads the parent's size without popping it. Each call must match an earlier
    * push, because the base frame from resetStack holds only two entries.
    */
   public static final void popRect() {
      stackTop -= 2;
      int offsetY = stack[--stackTop];
      int offsetX = stack[--stackTop];
      int translateY = stack[--stackTop];
      int translateX = stack[--stackTop];
      int height = screenHeight = stack[stackTop - 1];
      int width = screenWidth = stack[stackTop - 2];
      graphics.translate(-translateX, -translateY);
      // This sets the clip instead of intersecting it, because the parent's area has to be
      // restored whole after pushTransform narrowed it.
      setClipRect(graphics, 0, 0, width, height);
      originX -= offsetX;
      originY -= offsetY;
   }

   public static final void fillBackground(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final int drawText(int font, String text, int anchor) {
      if(text == null) {
         return 0;
      } else {
         int x = 0;
         int y = 0;
         // Bits follow the Graphics anchors: RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2 and BASELINE
         // 64, so the point is taken from the matching edge or centre of the current area.
         if((anchor & 8) != 0) {
            x = screenWidth;
         } else if((anchor & 1) != 0) {
            x = screenWidth >> 1;
         }

         if((anchor & 32) != 0) {
            y = screenHeight;
         } else if((anchor & 2) != 0) {
            y = screenHeight >> 1;
         } else if((anchor & 64) != 0) {
            y = getLineHeight(font);
         }

         return drawStringAt(font, text, x, y, anchor);
      }
   }

   // Packs x, y, width and height into four 16-bit fields.
   public static final long packRect(int x, int y, int width, int height) {
      // Width and height are ORed as ints, so the width must be below 32768 and the height 0 to
      // 65535, or sign extension spills into the x and y fields; packRect(0, 0, 176, 204) gives
      // 176 << 16 | 204.
      return (long)x << 48 | (long)y << 32 | width << 16 | height;
   }

   public static final int unpackMidWord(long packed) {
      return (int)(packed >> 16) & 0xffff;
   }

   public static final int unpackLowWord(long packed) {
      return (int)packed & 0xffff;
   }

   public static void setGraphics(Graphics g) {
      graphics = g;
      // Resets the area stack every frame so no translation or clip carries over from the previous
      // frame.
      resetStack();
      if(isPlaying()) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 204);
      }

   }

   public static void drawDebug() {
      if(testTime > 0) {
         // The overlay stays for 2500 ms of clock time after toggleBuffer, then testTime drops
         // back to 0 and the check stops.
         if(testTime >= clock.time - 2500) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(0);
            graphics.drawString(new StringBuffer().append("TST ").append(testBuffer != null).toString(), 88, 102, 17);
            markDirty(true);
         } else {
            testTime = 0;
         }
      }

      // The reference is dropped after each frame, so setGraphics must run before any further
      // drawing.
      graphics = null;
   }

   // Saves translation, origin offset and size on the stack, then translates and clips to the new area.
   private static final void pushTransform(int x, int y, int width, int height, int offsetX, int offsetY) {
      stack[stackTop++] = x;
      stack[stackTop++] = y;
      stack[stackTop++] = offsetX;
      stack[stackTop++] = offsetY;
      stack[stackTop++] = width;
      screenWidth = width;
      stack[stackTop++] = height;
      screenHeight = height;
      graphics.translate(x, y);
      // clipRect intersects with the current clip, so a nested area never draws outside its
      // parent.
      clipRect(graphics, 0, 0, width, height);
      originX += offsetX;
      originY += offsetY;
   }

   private static final void resetStack() {
      stackTop = 0;
      originX = 0;
      originY = 0;
      stack[stackTop++] = 176;
      screenWidth = 176;
      stack[stackTop++] = 204;
      screenHeight = 204;
   }

   public static final void queueTrack(int track) {
      playTrack(track);
   }

   public static final void stopAll() {
      stopCurrent();
   }

   public static final int currentVolume() {
      return isSoundOn()?getVolume():0;
   }

   public static final void setSoundEnabled(int volume) {
      setSoundOn(volume != 0);
      setVolume(volume);
   }

   public static boolean isSupported() {
      return false;
   }

   public static final void stopCurrent() {
      if(currentPlayer != null) {
         closePlayer(currentPlayer);
         currentPlayer = null;
      }

      // Clearing pendingSound here means any stop also cancels a deferred replay.
      pendingSound = -1;
      currentIndex = -1;
   }

   public static final void playTrack(int track) {
      if(getSlot(track) != null) {
         if(!isEffect(track) || !isCurrent(track)) {
            // Another effect that shares this track's data is already playing, so only the index
            // is switched and the sound is not restarted.
            if(isEffect(track) && currentIndex != -1 && cache[track] == cache[currentIndex] && isCurrent(currentIndex) && isEffect(currentIndex)) {
               currentIndex = track;
            } else {
               stopCurrent();
               if(suspended) {
                  // While suspended, only looping tracks are kept for resume; one-shot sounds are
                  // dropped.
                  if(isLooping(track)) {
                     pendingSound = track;
                  }

               } else {
                  // The index is recorded even when this channel is off, so refreshPlayback can
                  // start the track once it is switched on.
                  currentIndex = track;
                  if(isAllowed(track)) {
                     currentPlayer = instance.startPlayer(track);
                  }
               }
            }
         }
      }
   }

   public static final int getVolume() {
      return volumeLevel;
   }

   public static final void setVolume(int volume) {
      if(volumeLevel != volume) {
         volumeLevel = volume;
      }
   }

   public static final boolean isEffect(int track) {
      if((soundFlags[track] & 1) == 1) {
         return true;
      }
      return false;
   }

   public static final boolean isLooping(int track) {
      if((soundFlags[track] & 2) != 0) {
         return true;
      }
      return false;
   }

   public static final void setSoundOn(boolean on) {
      if(on != soundOn) {
         // A volume of 0 would leave the switched-on sound silent, so it becomes 1.
         if(on && getVolume() == 0) {
            volumeLevel = 1;
         }

         soundOn = on;
         refreshPlayback();
      }

   }

   public static final void setAudioOn(boolean on) {
      if(on != isEnabled()) {
         soundOn = on;
         musicOn = on;
         if(on) {
            volumeLevel = savedVolume;
         } else {
            // A zero volume is never saved, so switching off twice still restores the last nonzero
            // level.
            if(volumeLevel != 0) {
               savedVolume = volumeLevel;
            }

            volumeLevel = 0;
         }

         refreshPlayback();
      }

   }

   public static final boolean isSoundOn() {
      if(isEnabled() && soundOn) {
         return true;
      }
      return false;
   }

   public static final boolean isMusicOn() {
      if(isEnabled() && musicOn) {
         return true;
      }
      return false;
   }

   public static final boolean isEnabled() {
      // A zero volume disables effects and music whatever their own flags say.
      if(volumeLevel > 0) {
         return true;
      }

      return false;
   }

   public static final void readIndex() {
      for(int index = 0; index < 19; ++index) {
         sourceIndex[index] = -2;
      }

      DataInputStream stream = null;

      try {
         InputStream resource = instance.getClass().getResourceAsStream("/audio");
         if(resource == null) {
            return;
         }

         stream = new DataInputStream(resource);
         stream.skipBytes(3);
         int count = stream.readUnsignedByte();
         int offset = 4;

         for(int index = 0; index < count; ++index) {
            ++offset;
            if(stream.readBoolean()) {
               boolean looping = stream.readBoolean();
               int type = stream.readUnsignedByte();
               soundFlags[index] = (byte)(type | (looping?2:0));
               byte source = stream.readByte();
               offset += 3;
               soundOffsets[index] = offset;
               if(source == -1) {
                  int length = stream.readUnsignedShort();
                  stream.skipBytes(length);
                  offset += 2 + length;
               } else {
                  cache[index] = cache[source];
               }

               sourceIndex[index] = source;
            }
         }

         stream.close();
      } catch (Exception e) {
         ;
      }

      // This is reached after a parse exception as well, but not when the resource is missing,
      // because that path returns first.
      loaded = true;
   }

   public static final int countSlots() {
      // Starts at 1 for the final step of loadNextSlot, which also bumps loadProgress[1] once per
      // loaded slot; two slots left to read give 3.
      int count = 1;

      for(int index = 0; index < 19; ++index) {
         if(hasDataFor(index)) {
            for(int other = index + 1; other < 19; ++other) {
               // Data already held by a later slot that shares this one is reused, so it is not
               // read again.
               if(sourceIndex[other] == index && cache[other] != null) {
                  cache[index] = cache[other];
                  break;
               }
            }

            if(cache[index] == null) {
               ++count;
            }
         } else {
            clearSlot(index);

            for(int other = index + 1; other < 19; ++other) {
               if(sourceIndex[other] == index) {
                  clearSlot(other);
               }
            }
         }
      }

      return count;
   }

   public static final void openStream() {
      if(input == null) {
         input = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
         streamPos = 0;
         loadIndex = 0;
      }

   }

   /**
    * Reads at most one slot per call so loading can be spread over frames. An exception leaves
    * loadIndex unchanged, so the next call retries the same slot. Once every slot is done it
    * returns true on each call, and callers stop then.
    */
   public static final boolean loadNextSlot() {
      if(loadIndex < 19) {
         try {
            if(hasDataFor(loadIndex) && cache[loadIndex] == null) {
               input.skipBytes(soundOffsets[loadIndex] - streamPos);
               int length = input.readUnsignedShort();
               cache[loadIndex] = readBytes(input, length);
               streamPos = soundOffsets[loadIndex] + 2 + length;
               ++loadProgress[1];
            }

            ++loadIndex;
         } catch (Exception e) {
            ;
         }
      }

      if(loadIndex == 19) {
         closeStream();

         // Runs backwards so that a needed sharing slot, which always comes after its owner,
         // copies the owner's data before an unneeded owner is cleared.
         for(int index = 18; index >= 0; --index) {
            if((readCell(7, index, 0) & activeMask) == 0) {
               if(sourceIndex[index] == -1) {
                  clearSlot(index);
               }
            } else if(sourceIndex[index] >= 0) {
               cache[index] = cache[sourceIndex[index]];
            }
         }

         ++loadProgress[1];
         return true;
      } else {
         return false;
      }
   }

   public static final Object getSlot(int track) {
      return cache[track];
   }

   public static final void clearSlot(int track) {
      cache[track] = null;
   }

   /**
    * On suspend, the current track's data and every slot sharing it are released, and the track is
    * remembered so resumeAudio can reload and replay it. stopCurrent clears pendingSound, which is
    * why it is set again afterwards.
    */
   public static final void suspendAudio() {
      if(!loaded && currentIndex == -1) {
         suspended = true;
      } else {
         int track = currentIndex;
         Object player = currentPlayer;
         stopCurrent();
         releaseSlot(track, player);
         if(track != -1) {
            pendingSound = track;
         }

         suspended = true;
      }
   }

   public static final void resumeAudio() {
      if(!loaded) {
         suspended = false;
      } else {
         // Flushes first so the current track becomes pending and its data is released before the
         // reload below.
         if(!suspended) {
            suspendAudio();
         }

         loadPendingSlot();
         suspended = false;
         if(pendingSound != -1) {
            playTrack(pendingSound);
         }

         pendingSound = -1;
      }
   }

   public static final void refreshPlayback() {
      if(currentIndex != -1) {
         // When playback is allowed only looping tracks are restarted. When it is not, the player
         // is closed but currentIndex is kept so the track can restart later.
         if(isAllowed(currentIndex)) {
            if(isLooping(currentIndex)) {
               int track = currentIndex;
               stopCurrent();
               playTrack(track);
            }
         } else if(currentPlayer != null) {
            closePlayer(currentPlayer);
            currentPlayer = null;
         }
      }
   }

   private static boolean hasDataFor(int track) {
      if(sourceIndex[track] == -1) {
         if((readCell(7, track, 0) & activeMask) != 0) {
            return true;
         }

         for(int other = track + 1; other < 19; ++other) {
            if(sourceIndex[other] == track && (readCell(7, other, 0) & activeMask) != 0) {
               return true;
            }
         }
      }

      return false;
   }

   private static void closeStream() {
      if(input != null) {
         try {
            input.close();
         } catch (Exception e) {
            ;
         }

         input = null;
      }

   }

   private static final boolean isCurrent(int track) {
      if(currentIndex == track && currentPlayer != null) {
         // A looping track counts as current while its player exists, even if it has not started;
         // a one-shot counts only while started.
         if(isLooping(track)) {
            return true;
         }

         if(isStarted(currentPlayer)) {
            return true;
         }
      }

      return false;
   }

   private static final boolean isAllowed(int track) {
      if(!isEnabled()) {
         return false;
      } else {
         return isEffect(track)?soundOn:musicOn;
      }
   }

   public static void initAudio() {
      readIndex();
   }

   /**
    * Returns null on failure, which leaves the slot empty so playTrack ignores that track.
    */
   public static Object readBytes(DataInputStream stream, int length) {
      try {
         byte[] bytes = new byte[length];
         readFullyInto(stream, bytes, 0, length);
         return bytes;
      } catch (Exception e) {
         return null;
      }
   }

   public final Object startPlayer(int track) {
      Player player = createPlayer(track);
      if(player != null) {
         try {
            // playerUpdate hears the device events of every player the game starts.
            player.addPlayerListener(this);
            player.start();
         } catch (Exception e) {
            ;
         }
      }

      // The player is returned even if start failed, so it can still be closed later.
      return player;
   }

   public static void closePlayer(Object playerObject) {
      Player player = (Player)playerObject;

      // An exception in one step skips the remaining steps.
      try {
         player.stop();
         player.deallocate();
         player.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Accepts an owner or a sharing slot; either way the owner's data and every slot that shares it
    * are cleared.
    */
   public static void releaseSlot(int track, Object playerObject) {
      if(track != -1) {
         int source = sourceIndex[track];
         if(source == -1) {
            source = track;
         }

         clearSlot(source);

         for(int other = source + 1; other < 19; ++other) {
            if(sourceIndex[other] == source) {
               clearSlot(other);
            }
         }
      }

      if(playerObject != null) {
         try {
            ((Player)playerObject).close();
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void loadPendingSlot() {
      if(pendingSound != -1) {
         DataInputStream stream = null;

         try {
            InputStream resource = instance.getClass().getResourceAsStream("/audio");
            if(resource == null) {
               return;
            }

            stream = new DataInputStream(resource);
            int source = sourceIndex[pendingSound];
            if(source == -1) {
               source = pendingSound;
            }

            stream.skipBytes(soundOffsets[source]);
            cache[source] = readBytes(stream, stream.readUnsignedShort());

            // Copies to needed sharing slots before the owner may be cleared below, so sharers
            // keep the data even when the owner itself is not needed.
            for(int other = 18; other > source; --other) {
               if(sourceIndex[other] == source && (readCell(7, other, 0) & activeMask) != 0) {
                  cache[other] = cache[source];
               }
            }

            // The value of readCell(7, ...) masked with activeMask decides whether a slot is
            // needed at present.
            if((readCell(7, source, 0) & activeMask) == 0) {
               clearSlot(source);
            }

            stream.close();
         } catch (Exception e) {
            ;
         }

         // Only a looping pending track survives to be replayed by resumeAudio.
         if(pendingSound != -1 && !isLooping(pendingSound)) {
            pendingSound = -1;
         }
      }

   }

   public static boolean isStarted(Object playerObject) {
      // 400 is Player.STARTED.
      if(((Player)playerObject).getState() == 400) {
         return true;
      }
      return false;
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      if("deviceAvailable".equals(event)) {
         refreshPlayback();
      } else if("deviceUnavailable".equals(event)) {
         try {
            // Waits two seconds on the listener thread before checking again whether playback is
            // allowed.
            Thread.sleep(2000L);
         } catch (Exception e) {
            ;
         }

         refreshPlayback();
      }

   }

   /**
    * Returns null or a partly set-up player when creation fails, for example when the slot holds
    * no data.
    */
   private static Player createPlayer(int track) {
      Player player = null;

      try {
         byte[] bytes = (byte[])getSlot(track);
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
         player = Manager.createPlayer(stream, "audio/midi");
         // Closing a ByteArrayInputStream has no effect, so the player can still read the data
         // afterwards.
         stream.close();
         setLooping(player, isLooping(track));
         player.setMediaTime(0L);
      } catch (Exception e) {
         ;
      }

      return player;
   }


   private static void setLooping(Player player, boolean loop) {
      // -1 repeats without end; 1 plays once.
      player.setLoopCount(loop ? -1 : 1);
   }

   public static final String stringAt(int index) {
      // A negative index means no string; indices of 134 or more throw.
      if (index < 0) {
         return null;
      } else {
         return labels[index];
      }
   }

   public static final String extraStringAt(int i) {
      // i counts from label 20, so i = 0 gives labels[20].
      return labels[20 + i];
   }

   public static final void loadStringOffsets() {
      try {
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(
               '/' + languageCode));
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         int count = stream.readUnsignedShort();
         // The first entry starts after 3 header bytes and the 2-byte count. An entry read at 5
         // records 7, the position of its length field, so a real offset is never 0 and 0 marks an
         // absent string.
         int offset = 5;
         for (int i = 0; i < count; ++i) {
            int index = stream.readUnsignedShort();
            offset += 2;
            labelOffsets[index] = offset;
            int length = stream.readUnsignedShort();
            stream.skipBytes(length);
            offset += (2 + length);
         }
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Counts active strings still to be read, and drops strings outside activeMask.
    */
   public static final int countPendingStrings() {
      int count = 0;
      for (int i = 0; i < 134; ++i) {
         if ((readCell(5, i, 0) & activeMask) != 0) {
            if (labels[i] == null && labelOffsets[i] != 0) {
               ++count;
            }
         } else {
            labels[i] = null;
         }
      }
      return count;
   }

   public static final void openResourceStream() {
      if (input == null) {
         input = new DataInputStream(instance.getClass().getResourceAsStream(
               '/' + languageCode));
         streamPos = 0;
         loadIndex = -1;
         advanceStreamIndex();
      }
   }

   public static final boolean loadNextString() {
      int offset;
      boolean readOne = false;
      // Stops after one newly read string. Strings already present are skipped without decoding.
      for (; loadIndex < 134 && !readOne;) {
         try {
            offset = labelOffsets[loadIndex];
            // The stream only moves forward, so offsets of active strings must grow with their
            // index; skipBytes skips nothing for a negative count.
            input.skipBytes(offset - streamPos);
            int length = input.readUnsignedShort();
            if (labels[loadIndex] == null) {
               // readUTF reads its own 2-byte length, so the stored length must cover that prefix
               // and the encoded bytes for streamPos below to land on the next entry.
               labels[loadIndex] = input.readUTF();
               ++loadProgress[1];
               readOne = true;
            } else {
               input.skipBytes(length);
            }
            streamPos = offset + 2 + length;
            advanceStreamIndex();
         } catch (Exception e) {
         }
      }
      if (loadIndex == 134) {
         try {
            input.close();
         } catch (Exception e) {
         }
         input = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks every string listed in /$check against its layout limits and
    * keeps a report of the failures; a second call clears the report.
    */
   public static final void runSelfCheck() {
      if (selfCheckReport != null) {
         selfCheckReport = null;
         markDirty(true);
      } else {
         int savedMask = activeMask;
         // -1 selects every string whose flag word has any bit set. The old mask is restored
         // afterwards, and the reload drops the extra strings again.
         activeMask = -1;
         countPendingStrings();
         openResourceStream();
         for (;!loadNextString(););
         StringBuffer out = new StringBuffer();
         try {
            DataInputStream dis = new DataInputStream(instance.getClass()
                  .getResourceAsStream("/$check"));
            // /$check holds records of a short string index, then width and height as unsigned
            // shorts, then bodyFont, headingFont and mode bytes, ended by index -1.
            short index = dis.readShort();
            for (; index != -1; index = dis.readShort()) {
               int w = dis.readUnsignedShort();
               int h = dis.readUnsignedShort();
               int bodyFont = dis.readUnsignedByte();
               int headingFont = dis.readUnsignedByte();
               byte mode = dis.readByte();
               boolean strict = mode == 1;
               boolean exact = mode == 2;
               String s = stringAt(index);
               if (s != null) {
                  // The file gives bodyFont before headingFont. A nonzero result is reported as
                  // "index:status", e.g. "12:1, 40:3".
                  int status = evaluateCheck(s, w, h, headingFont, bodyFont, strict, exact);

                  if (status != 0) {
                     if (out.length() != 0) {
                        out.append(", ");
                     }
                     out.append(index).append(':').append(status);
                  }
               }
            }
            dis.close();
            System.gc();
            try {
               Thread.sleep(50L);
            } catch (Exception ex) {
            }
         } catch (Exception ex) {
         }
         activeMask = savedMask;
         countPendingStrings();
         openResourceStream();
         for (;!loadNextString(););
         selfCheckReport = out.toString();
      }
   }

   public static final void paintReport(Graphics g, int width, int height) {
      if (selfCheckReport != null) {
         String label = selfCheckReport;
         if (label.length() > 0) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFFFFF);
            int length = label.length();
            int offset = 0;
            int line = 0;
            Font font = g.getFont();
            int lineHeight = font.getHeight();
            while (offset < length) {
               int len = measureLineBreak(font, width, label, offset);
               g.drawSubstring(label, offset, len, 0, line * lineHeight, 0);
               offset += len;
               ++line;
            }
         } else {
            g.setColor(0x00FF00);
            g.fillRect(0, 0, width, height >> 1);
         }
      }
   }

   /**
    * Returns the character count of one line from start, including the space that ends it. The
    * result is at least 1 while start is inside the text, which keeps paintReport's loop
    * advancing. If the first word alone is not narrower than maxWidth, the whole remainder is
    * returned.
    */
   private static final int measureLineBreak(Font font, int maxWidth,
         String text, int start) {
      int len = text.length();
      int result = len - start;
      int pos = text.indexOf(' ', start);
      if (pos < 0) {
         return result;
      } else {
         while (font.substringWidth(text, start, pos - start) < maxWidth
               && pos < len) {
            result = pos - start + 1;
            pos = text.indexOf(' ', pos + 1);
            if (pos < 0) {
               pos = len;
               if (font.substringWidth(text, start, pos - start) < maxWidth) {
                  return len - start;
               }
            }
         }
         return result;
      }
   }

   /**
    * Moves to the next string that is both active and present; stops at 134 when none remain.
    */
   private static void advanceStreamIndex() {
      for (++loadIndex; loadIndex < 134
            && ((readCell(5, loadIndex, 0) & activeMask) == 0 || labelOffsets[loadIndex] == 0);) {
         ++loadIndex;
      }
   }

   /**
    * STATUS_BLOCKED is tested first, for bodyFont then headingFont. Modes 1 and 2 give
    * STATUS_MISSING when fitsWithinBreaks fails. In the default mode a maxWidth or maxHeight of 0
    * disables that limit.
    */
   private static final int evaluateCheck(String s, int maxWidth,
         int maxHeight, int headingFont, int bodyFont, boolean strict, boolean exact) {
      if (getFontType(bodyFont) == 1 && containsSpecialChar(s, bodyFont)) {
         return STATUS_BLOCKED;
      } else if (getFontType(headingFont) == 1 && containsSpecialChar(s, headingFont)) {
         return STATUS_BLOCKED;
      } else {
         int fontHeight = charCellHeight(bodyFont);
         int height = 0;
         if (strict) {
            return fitsWithinBreaks(s, maxWidth, headingFont, bodyFont) ? ((height =
                  measureLines(maxWidth, maxHeight, s, headingFont, bodyFont)) > maxHeight ? STATUS_OVER
                  : 0)
                  : STATUS_MISSING;
         }
         if (exact) {
            return fitsWithinBreaks(s, maxWidth, headingFont, bodyFont) ? ((fontHeight > maxHeight) ? STATUS_OVER
                  : 0)
                  : STATUS_MISSING;
         }
         height = getFontType(bodyFont) == 1 ? getCharAdvance(bodyFont) : fontHeight;
         return (textWidthOf(bodyFont, s) > maxWidth && maxWidth > 0)
               || (height > maxHeight && maxHeight > 0) ? STATUS_OVER : 0;
      }
   }

   /**
    * True when every line cut by measureLine, except the last, ends just after a space, hyphen,
    * soft hyphen (173) or '|'. A zero-length line ends the scan and also yields true.
    */
   private static final boolean fitsWithinBreaks(String s, int maxWidth,
         int headingFont, int bodyFont) {
      int length = s.length();
      int pos = 0;
      int font = -1;

      while (pos < length) {
         font = pickLineFont(font, s, pos, headingFont, bodyFont);
         int len = measureLine(font, maxWidth, s, pos);
         if (len == 0) {
            break;
         }
         pos += len;
         if (pos < length) {
            char ch = s.charAt(pos - 1);
            if (ch == ' ' || ch == '-' || ch == (char) 173 || ch == '|') {
               continue;
            }

            return false;
         }
      }
      return true;
   }

   public static final String decodeUnicodeEscapes(String s) {
      // -2 means no escape was seen, so the input is copied unchanged.
      int pos = -2;
      StringBuffer res = new StringBuffer();
      if (s != null) {
         int i = s.indexOf("\\u"), length = s.length();
         for (; i < length && i >= 0; i = s.indexOf("\\u", i + 1)) {
            if (i > 0) {
               res.append(s.substring(pos >= 0 ? pos + "\\uXXXX".length() : 0,
                     i));
            }
            res.append(parseHexChar(s.substring(i + "\\u".length(), i
                  + "\\uXXXX".length())));
            pos = i;
         }
         if (pos >= 0) {
            res.append(s.substring(pos + "\\uXXXX".length()));
         } else if (pos == -2) {
            res.append(s);
         }
      }
      return res.toString();
   }

   public static final String parseHexChar(String s) {
      // Parsed as an int, so escapes above 7FFF give their character too.
      return String.valueOf((char) Integer.parseInt(s.trim(), 16));
   }

   public static final int maxOf(int a, int b) {
      return a > b ? a : b;
   }

   public static final int minOf(int a, int b) {
      return a < b ? a : b;
   }

   public static final int clampTo(int number, int min, int max) {
      if (number < min) {
         return min;
      } else {
         return number > max ? max : number;
      }
   }

   /**
    * bound must be positive; 0 throws ArithmeticException.
    */
   public static final int randomBelow(int bound) {
      int next = Clock.nextInt();
      return (next < 0 ? -next : next) % bound;
   }

   /** Replaces the placeholder "{n}" whose number equals index with arg. */
   public static final void replaceArgPlaceholder(StringBuffer s, int index,
         String arg) {
      for (int pos = 0; pos < s.length(); ++pos) {
         if (s.charAt(pos) == '{') {
            int num = 0;
            // At most three digits are read, so "{1234}" never matches. "{}" reads as 0 and is
            // replaced when index is 0. For example, "Score {1}" with index 1 and arg "50" becomes
            // "Score 50".
            for (int i = pos + 1; i < pos + 4
                  && i < s.length();) {
               int digit = s.charAt(i) - 48;
               if (digit >= 0 && digit < 10) {
                  num = num * 10 + digit;
                  ++i;
               } else {
                  if (digit == '}' - 48 && num == index) {
                     s.delete(pos, i + 1);
                     s.insert(pos, arg);
                     // Moves past the inserted text, so placeholders inside arg are not expanded.
                     pos += arg.length() - 1;
                  }
                  break;
               }
            }
         }
      }
   }

   /**
    * index counts parts from 0. Returns null for an empty string and for an index past the last
    * part.
    */
   public static final String splitGetPart(String s, int index, char delim) {
      int len = s.length();
      for (int start = 0, end = 0; start < len; start = end + 1) {
         if ((end = s.indexOf(delim, start)) == -1) {
            end = len;
         }
         if (index == 0) {
            return s.substring(start, end);
         }
         --index;
      }
      return null;
   }

   public static final int bitCount(int x) {
      int count = 0;
      int bit = 1;
      // Tests all 32 positions until the bit shifts out, so a negative x counts its sign bit too.
      while (bit != 0) {
         if ((x & bit) != 0) {
            ++count;
         }
         bit <<= 1;
      }
      return count;
   }

   public static final int dpadX(int mask) {
      // Bits 2 and 8 give +1 and -1; when both are set they cancel to 0.
      return ((mask & 2) == 0 ? 0 : 1) + ((mask & 8) == 0 ? 0 : -1);
   }

   public static final int dpadY(int mask) {
      return ((mask & 4) == 0 ? 0 : 1) + ((mask & 1) == 0 ? 0 : -1);
   }

   /**
    * Angle of the vector packed with x in the high and y in the low word,
    * in 512 units per full turn.
    */
   public static final int computeAngle(long packed) {
      if (packed == 0L) {
         return 0;
      } else {
         int x = (int) (packed >> 32);
         int y = (int) packed;
         int absY = y < 0 ? -y : y;
         int angle = 0;
         if (x >= 0) {
            // The long cast keeps the 12-bit shift from overflowing. The denominator is positive
            // because x and y are both 0 only when packed is 0. The ratio lies in -1..1, scaled to
            // -4096..4096.
            angle = 64 - fixedSin((int) (((long) (x - absY) << 12) / (x + absY)));
         } else {
            angle = 192 - fixedSin((int) (((long) (x + absY) << 12) / (absY - x)));
         }
         // absY is |y|, so the sign of y is restored by mirroring angle to 512 - angle.
         if (y < 0) {
            angle = 512 - angle;
         }
         return angle;
      }
   }

   public static final boolean tryAdvance(int mask) {
      return updateState(mask, null, true, true);
   }

   public static final void requestRefresh() {
      forceRefresh = true;
   }

   public static final int readResource(String name) {
      int count = 0;
      try {
         DataInputStream stream = new DataInputStream(instance.getClass()
               .getResourceAsStream(name));
         // A single read fills at most data.length bytes and may stop short. The result is -1 for
         // an empty resource and 0 when opening or reading fails.
         count = stream.read(data);
         stream.close();
      } catch (Exception e) {
      }
      return count;
   }

   public static final int readFullyInto(DataInputStream stream, byte[] buffer,
         int offset, int length) throws Exception {
      stream.readFully(buffer, offset, length);
      return length;
   }

   /**
    * Two nulls are equal; null against any array, even an empty one, differs.
    */
   private static final boolean arraysDiffer(int[] a, int[] b) {
      if (a != null && b != null) {
         if (a.length != b.length) {
            return true;
         } else {
            for (int i = a.length - 1; i >= 0; --i) {
               if (a[i] != b[i]) {
                  return true;
               }
            }
            return false;
         }
      } else if (a == null && b == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Drives loading in steps. The first call after a finished run only records the time and starts
    * the memory stage. A call with a changed mask or keys, or after requestRefresh, recomputes the
    * work. Other calls load. Returns true once, when every stage is done and at least 1000 ms have
    * passed since that first call, and then starts over.
    */
   private static final boolean updateState(int mask, int[] keys,
         boolean doLoad, boolean doGc) {
      // When isSupported() holds, nothing loads and progress reads as 0 of 1.
      if (isSupported()) {
         loadProgress[0] = 1;
         loadProgress[1] = 0;
         return false;
      } else {
         long now = Clock.currentTime();
         int status;
         if (!enabled) {
            lastCheckTime = now;
            memoryDone = (status = instance.queueLoadTasks()) == 0;
            if (!memoryDone) {
               loadProgress[0] = status;
               loadProgress[1] = 0;
            }
            enabled = true;
         } else if (forceRefresh || mask != activeMask
               || arraysDiffer(keys, lastKeys)) {
            // With an unchanged mask and keys, the stage flags of the previous run are kept, so
            // nothing is recomputed or reloaded.
            forceRefresh = false;
            activeMask = mask;
            if (keys != null) {
               if (lastKeys == null || lastKeys.length != keys.length) {
                  lastKeys = new int[keys.length];
               }
               // Copied so that later changes to the caller's array are caught by arraysDiffer.
               System.arraycopy(keys, 0, lastKeys, 0, keys.length);
            } else {
               lastKeys = null;
            }
            if (memoryDone) {
               loadProgress[0] = 0;
               loadProgress[1] = 0;
            }
            int total = 0;
            total += (status = markRequiredImages());
            imagesDone = status == 0;
            dataDone = (status = countSlots()) == 0;
            total += status;
            stringsDone = (status = countPendingStrings()) == 0;
            total += status;
            // loadProgress[0] totals the units of work and loadProgress[1] counts finished ones;
            // decodeImage and loadNextString add to loadProgress[1].
            loadProgress[0] += total;
            if (doGc) {
               System.gc();
            }
         } else {
            if (stringsDone && imagesDone && dataDone && memoryDone) {
               if (now - lastCheckTime < 1000L) {
                  return false;
               }
               enabled = false;
               return true;
            }

            int budget = frameRate;
            // advanceLoadStage is evaluated first, so one step runs even when doLoad is false.
            // frameRate serves here as a budget in milliseconds.
            while (advanceLoadStage() && doLoad
                  && Clock.currentTime() - now < budget) {
            }
         }
         return false;
      }
   }

   /**
    * Stages run strictly in order: images, data, strings, memory. The image and string stages
    * share input and loadIndex, which works because each one closes and nulls input before the
    * next starts.
    */
   private static boolean advanceLoadStage() {
      if (!imagesDone) {
         imagesDone = loadImagesBatch();
         return true;
      } else if (!dataDone) {
         openStream();
         dataDone = loadNextSlot();
         return true;
      } else if (!stringsDone) {
         openResourceStream();
         stringsDone = loadNextString();
         return true;
      } else if (!memoryDone) {
         memoryDone = instance.runNextLoadTask();
         return true;
      } else {
         return false;
      }
   }

   public static final void drawSprite(Graphics g, int index, int x, int y) {
      drawSpriteOffset(g, index, x, y, 0);
   }

   public static final void drawSpriteOffset(Graphics g, int index, int x,
         int y, int dy) {
      drawFrameData(g, index, outfitRecords[index], x, y, dy);
   }

   public static final void drawSpriteAligned(Graphics g, int index, int x,
         int y, int w, int h, int dy) {
      byte[] record = outfitRecords[index];
      int flags = record[2];
      // Flag byte 2: 8 adds the full w and 1 half of it; 32 adds the full h and 2 half of it. The
      // full-size bit wins when both are set.
      if ((flags & 8) > 0) {
         x += w;
      } else if ((flags & 1) > 0) {
         x += w >> 1;
      }
      if ((flags & 32) > 0) {
         y += h;
      } else if ((flags & 2) > 0) {
         y += h >> 1;
      }
      drawFrameData(g, index, record, x, y, dy);
   }

   private static final boolean hasOutfit(int i) {
      if (outfitRecords[i] != null) {
         return true;
      } else {
         return false;
      }
   }

   public static final int getOutfitWidth(int index) {
      return outfitRecords[index][6] & 0xff;
   }

   public static final int getOutfitHeight(int index) {
      return outfitRecords[index][7] & 0xff;
   }

   public static final Image getOutfitImage(int i, int slot) {
      int image = getSlotImage(i, slot);
      return imageCache[image];
   }

   public static final void loadOutfitData() {
      try {
         DataInputStream dataInput = new DataInputStream(instance.getClass()
               .getResourceAsStream("/outfits"));
         dataInput.skipBytes(3);
         imageCount = dataInput.readUnsignedShort();
         imageHeaders = new byte[imageCount][];
         imageNeeded = new byte[imageCount];
         imageCache = new Image[imageCount];
         for (int i = 0; i < imageCount; ++i) {
            // Image headers are 6 bytes. The file supplies bytes 2..4 (depth, then the 2-byte
            // group); bytes 0, 1 and 5 come from outfit info bytes 0, 1 and 8 below.
            byte[] item = new byte[3 * 2];
            readFullyInto(dataInput, item, 2, 3 * 2 - 3);
            imageHeaders[i] = item;
         }
         int outfitCount = dataInput.readUnsignedShort();
         for (int i = 0; i < outfitCount; ++i) {
            byte[] info = new byte[9];
            readFullyInto(dataInput, info, 0, 9);
            int levelCount = dataInput.readByte() & 0xff;
            byte[] levels = new byte[levelCount << 2];
            readFullyInto(dataInput, levels, 0, levelCount << 2);
            int gridCount = dataInput.readUnsignedShort();
            byte[] grid = new byte[gridCount << 1];
            readFullyInto(dataInput, grid, 0, gridCount << 1);
            // Record layout: 9 info bytes, level count, 4 bytes per level, 2-byte slot count, 2
            // bytes per slot. For 2 levels and 3 slots this is 10 + 8 + 2 + 6 = 26 bytes.
            int totalLength = 10 + (levelCount << 2) + 2
                  + (gridCount << 1);
            byte[] item = new byte[totalLength];
            outfitRecords[i] = item;
            System.arraycopy(info, 0, item, 0, 9);
            item[9] = (byte) levelCount;
            System.arraycopy(levels, 0, item, 10, levelCount << 2);
            item[10 + (levelCount << 2)] = (byte) (gridCount >> 8);
            item[10 + (levelCount << 2) + 1] = (byte) gridCount;
            System.arraycopy(grid, 0, item, 10 + (levelCount << 2) + 2,
                  gridCount << 1);
            int slotCount = getSlotCount(i);
            for (int j = 0; j < slotCount; ++j) {
               int image = getSlotImage(i, j);
               // An image shared by several outfits keeps the bytes of the last outfit read.
               imageHeaders[image][0] = info[0];
               imageHeaders[image][1] = info[1];
               imageHeaders[image][5] = info[8];
            }
         }

         int paletteCount = dataInput.readUnsignedShort();
         imagePalettes = new byte[paletteCount][];
         imageAlphas = new byte[paletteCount][];
         for (int i = 0; i < paletteCount; ++i) {
            // 3 bytes per palette entry. The alpha table is optional and stays null when its
            // length is 0.
            int size = dataInput.readUnsignedShort() * 3;
            byte[] palette = new byte[size];
            readFullyInto(dataInput, palette, 0, size);
            imagePalettes[i] = palette;
            if ((size = dataInput.readUnsignedShort()) > 0) {
               byte[] alpha = new byte[size];
               readFullyInto(dataInput, alpha, 0, size);
               imageAlphas[i] = alpha;
            }
         }
         dataInput.close();
      } catch (Exception ex) {
      }
   }

   public static final int markRequiredImages() {
      int total = 0;
      for (int i = 0; i < imageCount; ++i) {
         imageNeeded[i] = 0;
      }
      // Only outfits 0..25 are considered. One is needed when its flag word meets activeMask or
      // its index is in lastKeys.
      for (int outfit = 0; outfit < 26; ++outfit) {
         if (isOutfitVisible(outfit)) {
            int levels = getSlotCount(outfit);
            for (int lvl = 0; lvl < levels; ++lvl) {
               int image = getSlotImage(outfit, lvl);
               imageNeeded[image] = 1;
            }
         }
      }
      // Unneeded images are dropped. The result counts needed images not yet decoded.
      for (int i = 0; i < imageCount; ++i) {
         if (imageNeeded[i] == 0) {
            imageCache[i] = null;
         } else if (imageCache[i] == null) {
            ++total;
         }
      }
      loadIndex = 0;
      return total;
   }

   public static final boolean loadImagesBatch() {
      boolean loaded = false;
      // Skipped images cost no decoding, so each call decodes at most one image.
      for (;loadIndex < imageCount && !loaded;) {
         loaded = loadOneImage();
      }
      if (loadIndex == imageCount) {
         try {
            input.close();
         } catch (Exception ex) {
         }
         input = null;
         return true;
      }

      return false;
   }

   public static byte[] toBytes(byte[] bytes) {
      return bytes;
   }

   private static boolean loadOneImage() {
      boolean loaded = false;
      try {
         int curGroup = getImageGroup(loadIndex);
         if (loadIndex != 0 && curGroup != getImageGroup(loadIndex - 1)) {
            sameImageSize = false;
         }
         // Images of one group share a single pixel block from /images<group>. Once one of them
         // has been decoded, the rest reuse rleBuffer and are built with their own palette.
         boolean isSame = isSameAsPrevious(curGroup, loadIndex);
         if (imageNeeded[loadIndex] == 1 && imageCache[loadIndex] == null) {
            if (!isSame) {
               if (input != null) {
                  input.close();
               }
               String resource = "/images" + curGroup;
               input = new DataInputStream(instance.getClass()
                     .getResourceAsStream(resource));
               input.skipBytes(5);
            }
            imageCache[loadIndex] = decodeImage(isSame);
            loaded = true;
         }
      } catch (Exception ex) {
      }
      // Advances even when decoding throws, so a failing image is skipped and stays null.
      ++loadIndex;
      return loaded;
   }

   private static boolean isSelected(int i) {
      if (lastKeys != null) {
         for (int ent = lastKeys.length - 1; ent >= 0; --ent) {
            if (lastKeys[ent] == i) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean isOutfitVisible(int i) {
      if (hasOutfit(i)
            && ((readCell(6, i, 0) & activeMask) != 0 || isSelected(i))) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isSameAsPrevious(int group, int index) {
      int prev = index - 1;
      if (sameImageSize && index > 0
            && group == getImageGroup(prev)) {
         // Walks back through earlier images of the group, past ones not loaded, looking for one
         // already decoded.
         return imageCache[prev] != null ? true : isSameAsPrevious(group, prev);
      } else {
         return false;
      }
   }

   private static int getImageGroup(int index) {
      byte[] data = imageHeaders[index];
      return (data[3] & 0xff) << 8 | data[4] & 0xff;
   }

   private static int getSlotCount(int outfit) {
      int index = 10 + (outfitRecords[outfit][9] & 0xff) * 4;
      return (outfitRecords[outfit][index] & 0xff) << 8 | outfitRecords[outfit][index + 1]
            & 0xff;
   }

   private static int getSlotImage(int outfit, int lvl) {
      int levelCount = outfitRecords[outfit][9] & 0xff;
      int pos = 10 + levelCount * 4;
      int slotCount = (outfitRecords[outfit][pos] & 0xff) << 8 | outfitRecords[outfit][pos + 1]
            & 0xff;
      // Slots wrap around: with 3 slots, lvl 4 picks slot 1. A record with 0 slots throws
      // ArithmeticException.
      int slot = lvl % slotCount;
      pos += 2 + (slot << 1);
      return (outfitRecords[outfit][pos] & 0xff) << 8 | outfitRecords[outfit][pos + 1]
            & 0xff;
   }

   private static Image decodeImage(boolean isSame) throws Exception {
      Image image = readImageData(isSame);
      ++loadProgress[1];
      return image;
   }

   private static final Image readImageData(boolean isSame) throws Exception {
      byte[] header = imageHeaders[loadIndex];
      int id = (header[0] & 0xff) << 8 | header[1] & 0xff;
      int orientation = header[2] & 0xff;
      if (!isSame) {
         imageWidth = input.readUnsignedShort();
         imageHeight = input.readUnsignedShort();
         sameImageSize = true;
         rleBuffer = data;
         // One byte per pixel, imageWidth * imageHeight bytes, read into the shared data buffer, which must
         // be at least that large.
         readFullyInto(input, rleBuffer, 0, imageWidth * imageHeight);
      }
      byte[] pal = imagePalettes[id];
      byte[] alpha = imageAlphas[id];
      Image image = null;
      // Only headers whose byte 5 (outfit info byte 8) is 0 get an image; the rest return null.
      if ((header[5] & 0xff) <= 0) {
         image = createPng(rleBuffer, imageWidth, imageHeight, pal, alpha, orientation);
      }
      return image;
   }


	
    private static final void drawFrameData(Graphics graphics, int id, byte[] spec, int x, int y, int frame) {
        int left  = x + spec[4];
        int top   = y + spec[5];
        int w     = spec[6] & 0xFF;
        int h     = spec[7] & 0xFF;
        byte anchor = spec[2];
        int subCount = spec[9] & 0xFF;

        int type = spec[8] & 0xFF;
        // A nonzero type byte hands the whole draw to drawByType and ignores the image records.
        if (type > 0) {
            drawByType(type, graphics, left, top, w, h, frame);
            return;
        }

        int divisor;
        // A set high bit multiplies the low seven bits by ten.
        int divByte = spec[3];
        if ((divByte & 0x80) != 0)
            divisor = (divByte & 0x7F) * 10;
        else
            divisor = divByte & 0x7F;

        int outImgId  = frame;
        byte transform = 0;

        if (subCount > 0) {
            // One sub-image per divisor frames: a divisor byte of 0x83 means 3 * 10 = 30, so frame
            // 75 with 4 sub-images picks record 75 / 30 % 4 = 2 at offset 18. The divisor must be
            // nonzero whenever subCount is positive.
            int rec = 10 + (frame / divisor % subCount) * 4;
            transform = spec[rec + 1];
            left += spec[rec + 2];
            top  += spec[rec + 3];
            outImgId = spec[rec] & 0xFF;
        }

        Image img = null;
        boolean useTiling;

        // Specs with extra trailing bytes never tile; otherwise tiling is used only when the first
        // image fits neither w by h nor h by w.
        if (spec.length > 10 + subCount * 4 + 2 + 3) {
            useTiling = false;
        } else {
            img = getOutfitImage(id, 0);
            int imgW = img.getWidth();
            int imgH = img.getHeight();
            if (w != 0 && h != 0 && ((imgW > w || imgH > h) && (imgW > h || imgH > w))) {
                useTiling = true;
            } else {
                useTiling = false;
            }
        }

        if (useTiling) {
            // drawTiled takes a top-left corner, so the RIGHT (0x8), HCENTER (0x1), BOTTOM (0x20)
            // and VCENTER (0x2) anchors are applied here by hand.
            if ((anchor & 0x8) > 0)
                left -= w;
            else if ((anchor & 0x1) > 0)
                left -= w >> 1;

            if ((anchor & 0x20) > 0)
                top -= h;
            else if ((anchor & 0x2) > 0)
                top -= h >> 1;

            drawTiled(graphics, left, top, w, h, img, outImgId, transform);
            return;
        }

        Image drawImg = getOutfitImage(id, outImgId);
        if (transform == 0) {
            graphics.drawImage(drawImg, left, top, anchor);
            return;
        }

        drawImageRegion(graphics, drawImg, left, top, anchor, transform);
    }

    public static final Font defaultFont() {
        // System face, plain style, medium size.
        return Font.getFont(0, 0, 0);
    }

	
	
    public static final int drawStringAt(int id, String text, int x, int y, int anchor) {
        return drawStringOn(id, graphics, text, x, y, anchor);
    }

    public static final int drawRichText(int id, Graphics graphics, Object text, int start, int count, int x, int y, int anchor) {
        // Only type 1 (bitmap) specs draw; any other type returns 0.
        return fontSpecs[id][0] == 1 ? drawRichTextImpl(id, graphics, text, start, count, x, y, anchor) : 0;
    }

    public static final int drawStringOn(int id, Graphics graphics, String text, int x, int y, int anchor) {
        return drawRichText(id, graphics, text, 0, text.length(), x, y, anchor);
    }

    public static final int charAdvance(int id, char ch) {
        return fontSpecs[id][0] == 1 ? computeAdvance(id, ch) : 0;
    }

    public static final int charBearing(int id, char ch) {
        return fontSpecs[id][0] == 1 ? computeBearing(id, ch) : 0;
    }

    public static final int textWidthOf(int id, Object text) {
        // text must be a String or a char[].
        return text instanceof String ? textWidth(id, text, 0, ((String)text).length()) : textWidth(id, text, 0, ((char[])text).length);
    }

    public static final int textWidth(int id, Object text, int start, int count) {
        return fontSpecs[id][0] == 1 ? computeTextWidth(id, text, start, count) : 0;
    }

    public static final int getLineHeight(int id) {
        return fontSpecs[id][0] == 1 ? computeLineHeight(id) : 0;
    }

    public static final int charCellHeight(int id) {
        return fontSpecs[id][0] == 1 ? computeCharCellHeight(id) : 0;
    }

    public static final boolean containsSpecialChar(String text, int id) {
        int length = text.length();
        for (int k = 0; k < length; k++) {
            char ch = text.charAt(k);
            // '{', '}', '|' and soft hyphen (173) never count; any other character whose glyph
            // code is -2 does.
            if (ch != '{' && ch != '}' && ch != '|' && ch != 173 && glyphValue(id, ch) == -2)
                return true;
        }
        return false;
    }

    public static final int getFontType(int id) {
        // Returns the spec's type byte: 1 for a bitmap font, 0 for a device font.
        return fontSpecs[id][0];
    }

    /**
     * Reads one character-to-byte table at pos and returns the position after it. A count of zero
     * or less leaves both slots null. ranges holds up to eight lo, hi, start triples, then the
     * range count at 24 and the lowest and highest character at 25 and 26.
     */
    private static final int loadGlyphTable(int id, byte[][] bytesTable, short[][] shortTable, int pos) {
        short count = readShort(data, pos);
        pos += 2;
        if (count > 0) {
            short[] ranges = new short[27];
            shortTable[id] = ranges;
            bytesTable[id] = new byte[count];
            int fill = 0;
            byte rangeCount = data[pos++];
            for (int k = 0; k < rangeCount; k++) {
                short lo = readShort(data, pos);
                pos += 2;
                short hi = readShort(data, pos);
                pos += 2;
                int span = hi - lo + 1;
                System.arraycopy(data, pos, bytesTable[id], fill, span);
                pos += span;
                ranges[3 * k] = lo;
                ranges[3 * k + 1] = hi;
                ranges[3 * k + 2] = (short)fill;
                fill += span;
            }
            ranges[24] = rangeCount;
            ranges[25] = ranges[0];
            ranges[26] = ranges[3 * (rangeCount - 1) + 1];
        }
        return pos;
    }

    /**
     * Byte 3 holds the table count. Each entry skips two bytes, then holds a glyph table, an
     * alternate table and per-language override runs of 4-byte entries (char, glyph, alternate);
     * only the current language is applied. A second section holds the font specs.
     */
    public static final void loadFontData() {
        readResource("/fnt");
        int pos = 4;
        byte count = data[3];
        glyphRanges = new short[count][];
        glyphTables    = new byte[count][];
        altGlyphRanges = new short[count][];
        altGlyphTables    = new byte[count][];
        for (int f = 0; f < count; f++) {
            pos += 2;
            pos = loadGlyphTable(f, glyphTables, glyphRanges, pos);
            pos = loadGlyphTable(f, altGlyphTables, altGlyphRanges, pos);
            int langCount = getLanguageCount();
            for (int k = 0; k < langCount; k++) {
                byte runLen = data[pos];
                pos++;
                for (int m = 0; m < runLen; m++)
                    if (k == getLanguageIndex()) {
                        char ch = readChar(data, pos);
                        pos += 2;
                        byte glyph = data[pos];
                        pos++;
                        byte alt = data[pos];
                        pos++;
                        int rangeA = findGlyphRange(glyphRanges[f], ch);
                        // An override lands in its character's slot, so the character must lie in
                        // a range loaded above.
                        glyphTables[f][glyphRanges[f][rangeA * 3 + 2] + ch - glyphRanges[f][rangeA * 3]] = glyph;
                        int rangeB = findGlyphRange(altGlyphRanges[f], ch);
                        altGlyphTables[f][altGlyphRanges[f][rangeB * 3 + 2] + ch - altGlyphRanges[f][rangeB * 3]] = alt;
                    } else
                        pos += 4;
            }
        }
        byte specCount = data[pos++];
        advanceRanges = new short[specCount][];
        advanceTables    = new byte[specCount][];
        for (int f = 0; f < specCount; f++) {
            pos += 2;
            short len = readShort(data, pos);
            pos += 2;
            fontSpecs[f] = new byte[len];
            System.arraycopy(data, pos, fontSpecs[f], 0, len);
            pos += len;
            // Only bitmap specs (type 1) with byte 10 set carry their own advance table.
            if (fontSpecs[f][0] == 1 && fontSpecs[f][10] == 1)
                pos = loadGlyphTable(f, advanceTables, advanceRanges, pos);
        }
        for (int f = 0; f < 2; f++) {
            // Type 0 specs use a device font; the style byte packs face (0x60), style (0x7) and
            // size (0x18) bits as Font.getFont expects them.
            if (fontSpecs[f][0] == 0) {
                byte style = fontSpecs[f][1];
                fonts[f] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
            }
        }
    }

    /**
     * Returns the drawn width in pixels. Glyph code -1 draws nothing and -2 draws a solid red box
     * one cell wide; a nonzero byte 8 adds a second glyph layer from sprite byte 9, drawn byte 6
     * lower.
     */
    private static final int drawRichTextImpl(int id, Graphics graphics, Object text, int start, int count, int x, int y, int anchor) {
        if (count == 0)
            return 0;
        byte[] spec = fontSpecs[id];
        boolean isString = text instanceof String;
        int drawY = y + spec[3];
        byte sprite  = spec[7];
        byte altSprite = spec[9];
        int hasSub = spec[8] != 0 ? 1 : 0;
        int height = computeCharCellHeight(id);
        int width  = getOutfitWidth(sprite);
        byte subOffset = spec[6];
        if ((anchor & 0x8) > 0)
            x -= computeTextWidth(id, text, start, count);
        else if ((anchor & 0x1) > 0)
            x -= computeTextWidth(id, text, start, count) >> 1;
        // Vertical anchors use the line height; BASELINE (0x40) lifts by that height less spec
        // byte 4.
        if ((anchor & 0x20) > 0)
            drawY -= height;
        else if ((anchor & 0x2) > 0)
            drawY -= height >> 1;
        else if ((anchor & 0x40) > 0)
            drawY -= height - spec[4];
        int startX = x;
        int bearing = 0;
        for (int k = start; k < start + count; k++) {
            int cx = x + bearing;
            char ch = isString ? ((String)text).charAt(k) : ((char[])text)[k];
            int code = glyphValue(id, ch);
            // This character's bearing shifts the next one, so the last character's bearing
            // normally stays out of the width, as in computeTextWidth.
            bearing = computeBearing(id, ch);
            if (code == -2) {
                graphics.setColor(16711680);
                graphics.fillRect(cx, drawY, width, height);
            } else if (code != -1) {
                drawSpriteOffset(graphics, sprite, cx, drawY, code);
                int alt;
                if (hasSub != 0 && (alt = glyphAlt(id, ch)) != -1)
                    drawSpriteOffset(graphics, altSprite, cx, drawY + subOffset, alt);
            }
            x = cx + computeAdvance(id, ch);
            if (code == -1 && k == start + count - 1)
                x += bearing;
        }
        return count == 0 ? 0 : x - startX;
    }

    private static int findGlyphRange(short[] ranges, char ch) {
        for (int k = 0; k < ranges[24]; k++) {
            int base = k * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1])
                return k;
        }
        return -1;
    }

    private static final int glyphValue(int id, char ch) {
        byte table = fontSpecs[id][11];
        short[] ranges = glyphRanges[table];
        int idx = findGlyphRange(ranges, ch);
        if (idx >= 0)
            return glyphTables[table][ranges[idx * 3 + 2] + ch - ranges[idx * 3]];
        return -1;
    }

    private static final int glyphAlt(int id, char ch) {
        byte table = fontSpecs[id][11];
        short[] ranges = altGlyphRanges[table];
        int idx = findGlyphRange(ranges, ch);
        if (idx >= 0)
            return altGlyphTables[table][ranges[idx * 3 + 2] + ch - ranges[idx * 3]];
        return -1;
    }

    /**
     * With an advance table, advance plus bearing equals the table byte: byte 1 of 1, cell width 8
     * and table byte 6 give 6 - 1 + 8 = 13 and a bearing of 1 - 8 = -7, a net step of 6.
     * Characters outside the font's overall range advance 0.
     */
    private static final int computeAdvance(int id, char ch) {
        byte[] spec = fontSpecs[id];
        short[] ranges = glyphRanges[spec[11]];
        short[] advRanges = advanceRanges[id];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            int idx;
            if (spec[10] != 0 && (idx = findGlyphRange(advRanges, ch)) >= 0)
                return advanceTables[id][advRanges[idx * 3 + 2] + ch - advRanges[idx * 3]] - spec[1] + getOutfitWidth(spec[7]);
            return getOutfitWidth(spec[7]);
        }
        return 0;
    }

    /**
     * Outside the font's range the bearing is spec byte 2, or a full cell width when that byte is
     * negative.
     */
    private static final int computeBearing(int id, char ch) {
        byte[] spec = fontSpecs[id];
        short[] ranges = glyphRanges[spec[11]];
        if (ch >= ranges[25] && ch <= ranges[26])
            return spec[1] - getOutfitWidth(spec[7]);
        if (spec[2] < 0)
            return getOutfitWidth(spec[7]);
        return spec[2];
    }

    private static final int computeTextWidth(int id, Object text, int start, int count) {
        if (count == 0)
            return 0;
        int total = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String)
            str = (String)text;
        else
            chars = (char[])text;
        // Walking backwards finds the last counted character first; only earlier characters add
        // their bearing, and '|' adds nothing.
        int lastStop = -1;
        for (int k = count - 1; k >= 0; k--) {
            char ch = str != null ? str.charAt(start + k) : chars[start + k];
            if (ch != 124) {
                // Skip a "{...}" block, which takes no width
                if (ch == 125) {
                    do
                        k--;
                    while ((str != null ? str.charAt(start + k) : chars[start + k]) != 123 && k >= 0);
                    continue;
                }
                if (lastStop == -1)
                    lastStop = k;
                total += computeAdvance(id, ch);
                if (k < lastStop)
                    total += computeBearing(id, ch);
            }
        }
        return total;
    }

    public static final int getCharAdvance(int id) {
        byte[] spec = fontSpecs[id];
        return getOutfitHeight(spec[7]) - spec[6];
    }

    private static final int computeCharCellHeight(int id) {
        byte[] spec = fontSpecs[id];
        return getOutfitHeight(spec[7]) + spec[3] + spec[4];
    }

    private static final int computeLineHeight(int id) {
        byte[] spec = fontSpecs[id];
        return getOutfitHeight(spec[7]) + spec[3] + fontSpecs[id][5];
    }

    /**
     * Steps to the next bitmap font whose two glyph images load and lists every character it can
     * draw; past the second font it clears the overlay. From -1 it starts at font 0.
     */
    public static final void nextHelpPage() {
        helpIndex++;
        if (helpIndex >= 2) {
            helpIndex = -1;
            helpText = null;
            markDirty(true);
            return;
        }
        if (fontSpecs[helpIndex][0] != 1 || getOutfitImage(fontSpecs[helpIndex][7], 0) == null || getOutfitImage(fontSpecs[helpIndex][9], 0) == null) {
            nextHelpPage();
            return;
        }
        short[] ranges = glyphRanges[fontSpecs[helpIndex][11]];
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < ranges[24]; k++)
            for (int code = ranges[k * 3]; code <= ranges[k * 3 + 1]; code++) {
                int value = glyphValue(helpIndex, (char)code);
                if (value != -1 && value != -2)
                    buffer.append((char)code);
            }
        helpText = buffer.toString();
    }

    public static final void drawHelpOverlay(Graphics graphics, int width, int height) {
        if (helpText != null) {
            graphics.setColor(6710886);
            graphics.fillRect(0, 0, width, height);
            drawWrappedText(graphics, 0, 0, width, height, helpText, helpIndex, helpIndex, 6);
        }
    }

    /**
     * Non-negative codes read bit n of heldKeys, negative ones read bit -n of heldNegKeys; valid
     * codes are -63..63.
     */
    public static final boolean isKeyDown(int n) {
        if (n >= 0) {
            if ((heldKeys & 1L << n) > 0L)
                return true;
            return false;
        }
        if ((heldNegKeys & 1L << -n) > 0L)
            return true;
        return false;
    }

    public static final boolean isTickSet(int n) {
        if ((heldActions & 1L << n) > 0L)
            return true;
        return false;
    }

    public static final void clearTickBit(int n) {
        heldActions &= ~(1L << n);
    }

    public static final void clearKeysPressed() {
        heldActions = 0L;
    }

    public static final void clearKeysReleased() {
        heldKeys = 0L;
        heldNegKeys   = 0L;
    }

    public static final int getLastPressTime() {
        return lastPressTime;
    }

    public static final int getLastReleaseTime() {
        return lastReleaseTime;
    }

    public static final void resetKeyTimes() {
        lastPressTime = 0;
        lastReleaseTime  = 0;
    }

    /**
     * repeat is compared with the last press time: the time comes back negated when they match and
     * the key was released since or pressed less than delay ago.
     */
    public static final int keyRepeatCode(int repeat, int delay) {
        int nowTick = clock.time;
        int last = getLastPressTime();
        int released = getLastReleaseTime();
        if (repeat == last && (last < released || nowTick - last < delay))
            return -last;
        return last;
    }

    /**
     * Clears only the bits whose release was deferred by releaseKey, then empties the deferred
     * masks; call it once per tick after input has been read.
     */
    public static final void clearKeyState() {
        heldActions   &= ~deferredActions;
        deferredActions   = 0L;
        heldKeys &= ~deferredKeys;
        deferredKeys  = 0L;
        heldNegKeys   &= ~deferredNegKeys;
        deferredNegKeys   = 0L;
    }

    public static final void pressKey(int code) {
        synchronized (lock) {
            // Remembers the tick of this press; releaseKey compares against it to decide whether
            // the release may clear the bit at once.
            pressTick = currentTick;
            if (code == 0)
                return;
            lastPressTime = clock.time;
            // Codes 0..63 map to bits of heldKeys and -1..-63 to bit -code of heldNegKeys; codes
            // outside that range set no key bit.
            if (code >= 0 && code <= 63) {
                heldKeys |= 1L << code;
                // Drops any deferred release left from an earlier tap, so the next clearKeyState
                // does not wipe this fresh press.
                deferredKeys &= ~(1L << code);
            } else if (code < 0 && code >= -63) {
                heldNegKeys  |= 1L << -code;
                deferredNegKeys &= ~(1L << -code);
            }
            if (handleKey(code))
                return;
            int action = getGameAction(code);
            // A result of 8 means no action, while a special cell forces action 8, so bit 8 of
            // heldActions only ever marks special cells.
            if (action == 8)
                action = 0;
            if (isFireKey(code))
                action = 8;
            if (action != 0) {
                heldActions  |= 1L << action;
                deferredActions &= ~(1L << action);
            }
            handleDigitKey(code);
            // Once pending work runs, the key is not passed on to handleGameAction or activate.
            if (runPendingAction())
                return;
            if (action != 0 && handleGameAction(action))
                return;
            activate(63);
        }
    }

    public static final void releaseKey(int code) {
        synchronized (lock) {
            if (code == 0)
                return;
            lastReleaseTime = clock.time;
            // A press and release within the same tick keeps the key bit set and marks it in the
            // deferred masks instead, so a quick tap is still seen once; clearKeyState drops it
            // later.
            if (currentTick > pressTick) {
                if (code >= 0 && code <= 63)
                    heldKeys &= ~(1L << code);
                else if (code < 0 && code >= -63)
                    heldNegKeys &= ~(1L << -code);
            } else if (code >= 0 && code <= 63)
                deferredKeys |= 1L << code;
            else if (code < 0 && code >= -63)
                deferredNegKeys |= 1L << -code;
            int action = getGameAction(code);
            if (action == 8)
                action = 0;
            if (isFireKey(code))
                action = 8;
            if (action != 0) {
                if (currentTick > pressTick)
                    heldActions &= ~(1L << action);
                else
                    deferredActions |= 1L << action;
            }
        }
    }

    /**
     * Code 0 yields 8, which callers treat as no action; -21 and -22 map to no action.
     */
    public static final int getGameAction(int code) {
        if (code == 0)
            return 8;
        if (code == -21)
            return 0;
        if (code == -22)
            return 0;
        return screen.getGameAction(code);
    }

    // '*' starts a code, digits are packed four bits each, '#' submits it
    private static final void handleDigitKey(int code) {
        if (code == 42) {
            typedCode = 0;
            return;
        }
        if (code == 35) {
            instance.applyCheatCode(typedCode);
            if (typedCode == 2168)
                toggleBuffer();
            if (typedCode == 1927 && languageCode != null)
                runSelfCheck();
            if (typedCode == 872)
                nextHelpPage();
            // -1 has every bit set, so digits typed before the next '*' give negative values that
            // match no code.
            typedCode = -1;
            return;
        }
        if (code >= 48 && code <= 57) {
            // Each digit takes four bits, so pressing 1 then 2 after '*' leaves 0x12 = 18.
            typedCode <<= 4;
            typedCode |= code - 48;
        }
    }

    /**
     * Copies the first record into data from offset 0, so it must fit there, then parses it. A
     * missing or empty store, or any exception, falls back to handleCommand.
     */
    public static final void readRecordStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store == null) {
                instance.handleCommand(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                instance.handleCommand(name);
                return;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] rec = enumeration.nextRecord();
                System.arraycopy(rec, 0, data, 0, rec.length);
            }
            instance.loadData(name, data, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            instance.handleCommand(name);
        }
    }

    /**
     * Serializes into data, then overwrites the first record, or adds one when none exists. Any
     * exception is ignored.
     */
    public static final void writeRecordStore(String name) {
        try {
            int length = instance.saveData(name, data, 0);
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, length);
            else {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement())
                    store.setRecord(enumeration.nextRecordId(), data, 0, length);
                else
                    store.addRecord(data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian; the high byte is sign-extended, but the char cast keeps only 16 bits.
     */
    public static final char readChar(byte[] bytes, int offset) {
        return (char)(bytes[offset] << 8 | bytes[offset + 1] & 0xff);
    }

    /**
     * Big-endian signed 32-bit read.
     */
    public static final int readInt(byte[] bytes, int offset) {
        return bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Big-endian signed read, -32768..32767.
     */
    public static final short readShort(byte[] bytes, int offset) {
        return (short)(bytes[offset] << 8 | bytes[offset + 1] & 0xff);
    }

    /**
     * Each writer returns the offset just past what it wrote.
     */
    public static final int writeBool(byte[] bytes, int offset, boolean value) {
        bytes[offset++] = (byte)(value ? 1 : 0);
        return offset;
    }

    public static final int writeIntBE(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte)(value >> 24);
        bytes[offset++] = (byte)(value >> 16);
        bytes[offset++] = (byte)(value >> 8);
        bytes[offset++] = (byte)(value);
        return offset;
    }

    public static final int writeShortBE(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte)(value >> 8);
        bytes[offset++] = (byte)value;
        return offset;
    }

    /**
     * Tables are row-major with tableColumns[id] columns per row.
     */
    public static final int readCell(int id, int row, int col) {
        return gridTable[id][tableColumns[id] * row + col];
    }

    public static final int getDbRecordCount(int id) {
        return gridTable[id].length / tableColumns[id];
    }

    /**
     * Byte 3 is the table count; each table has a column count, one byte width per column, a
     * 16-bit unsigned row count, then the cells.
     */
    public static final void loadDatabase() {
        readResource("/db");
        int pos = 4;
        byte tableCount = data[3];
        gridTable = new int[tableCount][];
        tableColumns = new int[tableCount];
        for (int t = 0; t < tableCount; t++) {
            byte columns = data[pos++];
            byte[] widths = new byte[columns];
            for (int c = 0; c < columns; c++)
                widths[c] = data[pos++];
            int rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int[] cells = new int[rows * columns];
            int cell = 0;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < columns; c++) {
                    // Big-endian value; only the first byte keeps its sign
                    int value = 0, byteVal;
                    // Width 2 with bytes 0xFF 0x10 gives (-1 << 8) | 0x10 = -240; a width of 0
                    // stores 0.
                    for (int k = 0; k < widths[c]; k++)
                        value = value << 8 | (byteVal = data[pos++]) & (k > 0 ? 255 : byteVal);
                    cells[cell++] = value;
                }
            gridTable[t] = cells;
            tableColumns[t] = columns;
        }
    }

    /**
     * Square root in 12-bit fixed point: the shift keeps the scale, so 16384 (4.0) gives
     * sqrt(67108864) = 8192 (2.0). Two bits per step from bit 42 covers any int; negative input
     * returns 0.
     */
    public static final int fixedSqrt(int value) {
        long remainder = (long)value << 12;
        long result = 0L;
        for (long bit = 1L << 42; bit != 0L; bit >>= 2) {
            long trial = result + bit;
            result >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        }
        return (int)result;
    }

    /**
     * Cubic approximation: angle 4096 returns 64 and 0 returns 0. Past |angle| 6553 the products
     * overflow int, since 327664 * 6554 exceeds 2^31 - 1.
     */
    public static final int fixedSin(int angle) {
        return -((65519 * (angle * (angle * angle >> 12) >> 12) >> 12) - (327664 * angle >> 12)) >> 12;
    }

    /**
     * Returns null when the image cannot be created; gc runs after every successful load.
     */
    public static final Image loadImage(String name) {
        try {
            Image image = Image.createImage(name);
            System.gc();
            return image;
        } catch (Exception e) {
            return null;
        }
    }


    public static final void drawImageRegion(Graphics g, Image img, int x, int y, int anchor, int transform)
    {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static final void drawTiled(Graphics g, int x, int y, int w, int h, Image img, int tile, int transform)
    {
        final int imgW = maxOf(w, img.getWidth());
        final int imgH = img.getHeight();
        // Tiles are numbered row by row with tilesPerRow across, and the row offset wraps modulo
        // the image height. With w = 16 over a 64-pixel-wide image, tile 5 is read from x 16, y h.
        // Anchor 20 is TOP | LEFT.
        final int tilesPerRow = imgW / w;
        g.drawRegion(img, (tile % tilesPerRow) * w, ((tile / tilesPerRow) * h) % imgH, w, h, transform, x, y, 20);
    }

    public static final Image createPng(byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int orientation)
    {
        // imageBuf must hold the whole PNG. A 16 × 16 image with a 48-byte palette and the default
        // tRNS takes 8 + 25 + 60 + 13 + 295 + 12 = 413 bytes.
        final int pngLen = encodePng(imageBuf, pixels, width, height, palette, transparency, orientation);
        final Image image = Image.createImage(imageBuf, 0, pngLen);
        System.gc();
        return image;
    }

    // Writes an indexed-colour PNG into out and returns its length.
    private static final int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int orientation)
    {
        // Orientations 1 and 3 swap the stored width and height.
        final boolean transposed = (orientation & 0x03) == 1 || (orientation & 0x03) == 3;
        // For orientation 1, a 40 × 20 request writes an IHDR of 20 × 40.
        final int dataW = transposed ? height : width;
        final int dataH = transposed ? width  : height;

        int p = 0;

        // PNG signature
        p = writeIntBE(out, p, 0x89504E47);
        p = writeIntBE(out, p, 0x0D0A1A0A);

        // IHDR
        p = writeIntBE(out, p, 13);
        // chunkStart is taken after the length field because a chunk CRC covers only the type and
        // data.
        int chunkStart = p;
        p = writeIntBE(out, p, 0x49484452);  // IHDR
        p = writeIntBE(out, p, dataW);
        p = writeIntBE(out, p, dataH);
        // With the next byte this makes the 13 data bytes: width, height, bit depth 8, colour type
        // 3, compression 0, filter 0 and interlace 0.
        p = writeIntBE(out, p, 8 << 24 | 3 << 16);  // bitdepth=8, colortype=3 (indexed)
        out[p++] = 0;
        p = writeIntBE(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        // PLTE
        p = writeIntBE(out, p, palette.length);
        chunkStart = p;
        p = writeIntBE(out, p, 0x504C5445);  // PLTE
        // PNG requires the palette to be a multiple of 3 bytes, one RGB triple per entry.
        System.arraycopy(palette, 0, out, p, palette.length);
        p += palette.length;
        p = writeIntBE(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        // tRNS: a complete prebuilt chunk, or palette entry 0 made transparent
        if (transparency != null)
        {
            // transparency is a complete chunk (big-endian length, type, len data bytes and CRC)
            // and is copied as is. A zero length emits no tRNS at all.
            final int len = ((transparency[0] & 0xFF) << 24) | ((transparency[1] & 0xFF) << 16) | ((transparency[2] & 0xFF) << 8) | (transparency[3] & 0xFF);
            if (len > 0)
            {
                System.arraycopy(transparency, 0, out, p, 4 + 4 + len + 4);
                p += 4 + 4 + len + 4;
            }
        }
        else
        {
            // This 1-byte tRNS gives palette entry 0 alpha 0; entries it does not list stay
            // opaque.
            p = writeIntBE(out, p, 1);
            chunkStart = p;
            p = writeIntBE(out, p, 0x74524E53);  // tRNS
            out[p++] = 0;  // alpha of palette entry 0
            p = writeIntBE(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));
        }

        // IDAT: one stored deflate block, each row prefixed by filter type 0
        final byte[] pixBytes = toBytes(pixels);
        // One filter byte precedes each row, so a 16 × 16 image gives 256 + 16 = 272 raw bytes.
        final int rawTotal = dataW * dataH + dataH;

        // 11 covers the 2-byte zlib header, the 5-byte stored-block header and the 4-byte Adler-32
        // trailer around the raw rows.
        p = writeIntBE(out, p, 11 + rawTotal);
        chunkStart = p;
        p = writeIntBE(out, p, 0x49444154);  // IDAT

        // CMF and FLG read as one 16-bit value must be a multiple of 31: 0x78DA = 31 × 998.
        out[p++] = (byte) 0x78;  // zlib header
        out[p++] = (byte) 0xDA;

        // Stored block header
        int remaining = rawTotal;
        // The block header fits in one byte; the rest of that byte is padding, so LEN starts
        // byte-aligned.
        out[p++] = 1;  // BFINAL=1, BTYPE=00 (stored)
        // One stored block holds at most 65535 bytes, so rawTotal must stay within that; 255 × 255
        // gives 65280. LEN and NLEN are little-endian, and NLEN is the ones' complement of LEN.
        out[p++] = (byte) remaining;
        out[p++] = (byte) (remaining >>> 8);  // LEN
        out[p++] = (byte) (remaining ^ -1);
        out[p++] = (byte) ((remaining >>> 8) ^ -1);  // NLEN

        final int rawStart = p;

        // Pixels are not rearranged here. They must already be laid out dataW bytes per row and
        // dataH rows, in the chosen orientation.
        for (int y = 0; y < dataH; y++)
        {
            out[p++] = 0;  // filter type 0
            System.arraycopy(pixBytes, y * dataW, out, p, dataW);
            p += dataW;
        }

        final int rawLen = p - rawStart;
        // Adler-32 covers the raw rows including their filter bytes, but not the zlib or
        // stored-block headers.
        p = writeIntBE(out, p, (int) adler32(out, rawStart, rawLen));
        p = writeIntBE(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        // IEND
        p = writeIntBE(out, p, 0);
        chunkStart = p;
        p = writeIntBE(out, p, 0x49454E44);  // IEND
        p = writeIntBE(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        return p;
    }

    // Runs the CRC-32 register over len bytes from off; the table is built on first use.
    private static int crc32(byte[] buf, int off, int len)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 7; k >= 0; k--)
                {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ c >>> 1;
                    else
                        c >>>= 1;
                }
                crcTable[n] = c;
            }
        }
        // The register starts at all ones and is returned without the final inversion; each caller
        // applies ~ to get the standard CRC-32.
        int crc = -1;
        while (--len >= 0)
            crc = crcTable[(crc ^ buf[off++]) & 0xff] ^ crc >>> 8;
        return crc;
    }

    public static void runLoop()
    {
        while(!isThreadStale(3))
        {
            final long frameStart = Clock.currentTime();
            // Incremented under lock so readers that synchronize on lock see the current count.
            synchronized(lock)
            {
                currentTick++;
            }
            final long frameEnd = Clock.currentTime();
            final int frameTime = (int) (frameEnd - frameStart);
            screen.update();

            final int remaining = maxOf(10, frameRate - frameTime);
            // Waits with Thread.yield, not sleep, until remaining has passed since frameEnd.
            do
                Thread.yield();
            while(Clock.currentTime() - frameEnd < remaining);
        }
    }

    public static void startLoop()
    {
        startThread(3, 1);
    }

    public static void stopLoop()
    {
        clearThread(3);
    }

    public static void paintFrame(Graphics g, int w, int h)
    {
        if(!isPlaying())
        {
            updateClock();
            tick();
            clearKeyState();
        }
        // paint always starts with the full w × h clip, whatever clip g had before.
        setClipRect(g, 0, 0, w, h);
        paintScreen(g);
        runPendingAction();
    }

    // Returns true when the key was consumed.
    public static boolean handleKey(int keyCode)
    {
        // While playing, every key is consumed and only -22 acts.
        if(isPlaying())
        {
            if(keyCode == -22)
                resumeGame();
            return true;
        }
        // Each code tries a primary slot and then a fallback. The key counts as consumed only when
        // selectMenuItem returns true.
        switch(keyCode)
        {
        case -21:
            if(selectMenuItem(1)) return true;
            return selectMenuItem(3);
        case -22:
            if(selectMenuItem(0)) return true;
            return selectMenuItem(5);
        case  0:
            return selectMenuItem(3);
        default:
            return false;
        }
    }

    public static int getLanguageIndex()
    {
        return languageIndex;
    }

    public static int getLanguageCount()
    {
        return languageCount;
    }

    // Switches language; the font and strings are reloaded unless no language was set before.
    public static void changeLanguage(int index)
    {
        // Read before selectLanguage, which sets languageCode.
        final boolean firstTime = languageCode == null;
        selectLanguage(index);
        writeRecordStore("indila");
        if (!firstTime)
        {
            loadFontData();
            loadStringOffsets();
            // All 134 cached labels are dropped so none keeps text from the previous language. The
            // count must match labels.length.
            for (int i = 0; i < 134; i++)
            {
                labels[i] = null;
            }
            // The loader counts the dropped strings again and reloads them.
            requestRefresh();
            System.gc();
        }
    }

    public static String getExitLabel()
    {
        // Each label list follows the order of "en,pl,cs,tr,ru", so a new language must take the
        // same position in every list.
        return splitGetPart("Exit,Wyj\u015bcie,Konec,Terket,B\u044bxo\u0434", indexOfItem("en,pl,cs,tr,ru", languageCode), ',');
    }

    public static String getSelectLabel()
    {
        return splitGetPart("Select,Zaznacz,Vybrat,Se\u00e7,\u0412\u044b\u0431\u043e\u0440", indexOfItem("en,pl,cs,tr,ru", languageCode), ',');
    }

    public static final String getLanguageName(int index)
    {
        return splitGetPart("English,Polski,\u010ce\u0161tina,T\u00fcrk\u00e7e,\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
                indexOfItem("en,pl,cs,tr,ru", splitGetPart(languageList, index, ',')), ',');
    }

    public static String[] getLanguageNames()
    {
        final String[] names = new String[languageCount];
        for (int i = 0; i < languageCount; i++)
        {
            names[i] = getLanguageName(i);
        }
        return names;
    }

    // Keeps the supported codes of the Multi-Language-Options property, in its order.
    public static final void loadLanguageList()
    {
        String appProperty = instance.getAppProperty("Multi-Language-Options");
        // Without the property, all five built-in codes are offered.
        if (appProperty == null)
        {
            languageList = "en,pl,cs,tr,ru";
            return;
        }
        // Only the whole value is trimmed, so an item such as " pl" does not match and is dropped.
        // The resulting list can be empty.
        final String options = appProperty.trim();
        final int count = countItems(options);
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            final String code = splitGetPart(options, i, ',');
            if (indexOfItem("en,pl,cs,tr,ru", code) != -1)
            {
                if (buffer.length() != 0)
                {
                    buffer.append(",");
                }
                buffer.append(code);
            }
        }
        languageList = buffer.toString();
    }

    public static final int indexOfItem(String list, String item)
    {
        final int count = countItems(list);
        for (int i = 0; i < count; i++)
        {
            if (splitGetPart(list, i, ',').equals(item))
            {
                return i;
            }
        }
        return -1;
    }

    public static final int countItems(String list)
    {
        // Counts commas plus one, but a comma at index 0 is not counted: "en,pl,cs" gives 3, while
        // "" and ",en" both give 1.
        int count = 0;
        int pos = -1;
        do
        {
            pos = list.indexOf(",", pos + 1);
            if (pos != 0)
            {
                count++;
            }
        }
        while (pos != -1);
        return count;
    }

    public static final void detectLanguage()
    {
        String code = localeLanguage();
        if (code != null)
        {
            for (int i = 0; i < languageCount; i++)
            {
                if (splitGetPart(languageList, i, ',').equals(code))
                {
                    selectLanguage(i);
                    return;
                }
            }
        }
        // No match sets languageIndex to -1 but leaves languageCode as it was.
        languageIndex = -1;
    }

    // Language part of the device locale, or null when it is not supported.
    private static String localeLanguage()
    {
        String locale = null;
        try
        {
            locale = System.getProperty("microedition.locale");
        }
        catch (Exception e) {}
        if (locale != null && !locale.equals(""))
        {
            int separator = locale.indexOf(45);
            // Cuts at the first '-' (45), or else at '_' (95): "pl-PL" and "pl_PL" both give "pl".
            if (separator == -1)
            {
                separator = locale.indexOf(95);
            }
            if (separator != -1)
            {
                locale = locale.substring(0, separator);
            }
            // indexOf is a substring test, so a fragment such as "n" also passes. detectLanguage
            // still requires an exact match in languageList.
            if (!locale.equals("") && "en,pl,cs,tr,ru".indexOf(locale) != -1)
            {
                if (locale.equals("ml"))
                {
                    locale = "en";
                }
                return locale;
            }
        }
        return null;
    }

    // Selects a language index, wrapping around at both ends.
    public static void selectLanguage(int index)
    {
        // Any negative index wraps to the last language, and any index at or past languageCount
        // wraps to the first, not only a single step.
        if (index < 0)
        {
            index = languageCount - 1;
        }
        if (index >= languageCount)
        {
            index = 0;
        }
        languageIndex = index;
        languageCode = splitGetPart(languageList, languageIndex, ',');
    }

    public static void resetLanguage()
    {
        languageIndex = -1;
    }

    public static int readLanguage(byte[] data, int pos)
    {
        // Stored as one signed byte: -1 (no language) is written as 0xFF and reads back as -1.
        languageIndex = data[pos++];
        return pos;
    }

    public static int writeLanguage(byte[] data, int pos)
    {
        data[pos++] = (byte) languageIndex;
        return pos;
    }

    public static final void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h)
    {
        g.clipRect(x, y, w, h);
    }

    public static final void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public static final void fillEllipse(Graphics g, int x, int y, int w, int h)
    {
        g.fillArc(x, y, w, h, 0, 360);
    }

    public static final void drawPixel(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y);
    }

    public static final void drawHLine(Graphics g, int x1, int y, int x2)
    {
        g.drawLine(x1, y, x2, y);
    }

    // Blends two RGB colours; alpha runs from 0 (from) to 256 (to).
    public static final int blendColor(int from, int to, int alpha)
    {
        // Red and blue share one multiply on the 0xFF00FF mask and green is done on its own; the
        // top byte of the result is always 0. Black to white at alpha 128 gives 0x7F7F7F.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * alpha >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * alpha >> 8) & 0xff00;
    }

    // Scales an RGB colour by factor / 256.
    public static final int scaleColor(int color, int factor)
    {
        // factor must stay within 0 to 256. Red and blue land in bits 8-15 and 24-31 before the
        // shift. 0xFFFFFF at factor 128 gives 0x7F7F7F, and at 256 it is unchanged.
        return ((color & 0xff00ff) * factor & ~0xff00ff | (color & 0xff00) * factor & 0xff0000) >>> 8;
    }

    public static final Cell findCell()
    {
        int slotBits = readCell(0, currentScene, 2);
        // A low byte of 1 marks a slot holding a cell, and bits 8-15 index menus.
        if((slotBits & 0xFF) != 1)
            return null;
        return menus[(slotBits >> 8) & 0xFF];
    }

    public static final void loadCurrentCell()
    {
        // The slot must hold a cell, because findCell's result is used without a null check. Bits
        // 16-23 pick the title: 0 gives the MIDlet title, and n gives string 69 + n.
        final Cell cell = findCell();
        activeCell = cell;
        final int nameIdx = (readCell(0, currentScene, 2) >> 16) & 0xFF;
        cell.setTitle(nameIdx == 0 ? instance.getTitle() : stringAt(69 + nameIdx));
    }

    public static final void storeCell(Cell cell, int index, long area, int bodyFont, int headingFont,
                                        int moreId)
    {
        cell.setData(area, bodyFont, headingFont, moreId);
        // The cell enters menus only after its data is set.
        menus[index] = cell;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int maxWidth, int maxHeight,
                                              String text, int headingFont, int bodyFont, int align)
    {
        drawWrappedText(g,  x,  y,  maxWidth,  maxHeight,  text,  headingFont,  bodyFont,  align, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int maxWidth, int maxHeight,
                                              String text, int headingFont, int bodyFont, int align,
                                              boolean softHyphens)
    {
        // Only enable soft hyphen handling if the text actually contains one.
        boolean hasSoftHyphen = false;
        if (softHyphens)
        {
            hasSoftHyphen = text.indexOf(173) >= 0;
        }
        final int totalH = measureLines(maxWidth, maxHeight, text, headingFont, bodyFont);

        int startIndex = 0, font = -1;
        for (int i = 0; i < 20; i++)
        {
            final short len = lineLengths[i];
            // The first -1 ends drawing. If measureLines filled all 20 entries, all 20 are drawn.
            if (len < 0) return;
            font = pickLineFont(font, text, startIndex, headingFont, bodyFont);
            final int lineH = getLineHeight(font);

            if (i == 0)
            {
                if ((align & 0x02) != 0)
                {
                    // Bits 0x02 and 0x20 are the Graphics VCENTER and BOTTOM values. For vertical
                    // centring with maxHeight 100, totalH 40 and lineH 20, y moves down by 50 - 20
                    // + 10 = 40.
                    y = y + (maxHeight >> 1) - (totalH >> 1) + (lineH >> 1);
                }
                else if ((align & 0x20) != 0)
                {
                    y = y + maxHeight - totalH + lineH;
                }
            }

            drawWrappedText(g, font, text, startIndex, len,
                         -1, x, y, align, hasSoftHyphen, maxWidth);
            y += lineH;
            startIndex += len;
        }
    }

    // Splits text into at most 20 lines; returns their total height, or maxHeight + 1 if it does not fit.
    public static final int measureLines(int maxWidth, int maxHeight, String text, int headingFont, int bodyFont)
    {
        int result = 0;     // accumulated height (return value)
        int lineStart = 0;  // start of current line
        int lineCount = 0;  // number of lines measured
        int activeFont = -1; // current font (-1 = auto-detect)
        final int n = text.length();

        while (lineCount < 20 && lineStart < n && result < maxHeight)
        {
            activeFont = pickLineFont(activeFont, text, lineStart, headingFont, bodyFont);
            final int lineH = getLineHeight(activeFont);
            // lineLengths needs at least 20 entries.
            lineLengths[lineCount] = (short) measureLine(activeFont, maxWidth, text, lineStart);
            // A zero-length line, from a first non-space glyph wider than maxWidth, does not
            // advance lineStart. The loop then ends only on the line or height limit.
            result += lineH;
            lineStart += lineLengths[lineCount];
            lineCount++;
        }
        // Only reaching 20 lines reports maxHeight + 1, even when those 20 lines hold all the
        // text, and then no -1 marker is written. Stopping on height with text left returns the
        // accumulated height, which is already at least maxHeight.
        if (lineCount >= 20) return maxHeight + 1;
        for (; lineCount < 20; lineCount++) lineLengths[lineCount] = -1;
        return result;
    }

    // Number of characters from startPos that fit on one line of maxWidth pixels.
    public static final int measureLine(int activeFont, int maxWidth, String theText, int startPos)
    {
        final int n = theText.length();
        if (n < 1 || startPos >= n) return 0;

        int lastSpacePos = -1, forceNewline = 0, lineEnd = startPos, spacing = 0;
        updateAlignMode(theText, startPos - 2);
        // In text mode 'i' the line starts one 17-pixel tab stop in.
        int accumW = 'i' == textMode ? 17 : 0;

        while (forceNewline == 0 && accumW < maxWidth && lineEnd < n)
        {
            char ch = theText.charAt(lineEnd);

            // Inline annotation {..}: skip to '}'; a 't' inside moves to the next tab stop
            if (ch == '{')
            {
                lineEnd++;
                // Leaves lineEnd just past '}', so the whole tag takes no width. An unclosed '{'
                // consumes the rest of the text.
                for (; ch != '}' && lineEnd < n; lineEnd++)
                {
                    if ((ch = theText.charAt(lineEnd)) == 't')
                        accumW = (accumW / 17 + 1) * 17;
                }
                continue;
            }
            final int prevW = accumW + spacing;
            spacing = charBearing(activeFont, ch);
            accumW = prevW + charAdvance(activeFont, ch);

            if (ch != ' ' && ch != '\t')
            {
                // hyphen inside a word - record potential wrap point
                if (lineEnd > 0 && ch == '-' && accumW < maxWidth)
                {
                    final char prevCh = theText.charAt(lineEnd - 1);
                    if (prevCh != ' ' && prevCh != '}')
                    {
                        lastSpacePos = lineEnd;
                        if (accumW > maxLineWidth) maxLineWidth = accumW;
                    }
                    lineEnd++;
                    continue;
                }

                // soft hyphen (U+00AD): a break opportunity that takes no width unless broken at
                if (ch == '\u00AD' && accumW < maxWidth)
                {
                    lastSpacePos = lineEnd;
                    if (accumW > maxLineWidth) maxLineWidth = accumW;
                    lineEnd++;
                    accumW -= charAdvance(activeFont, ch) + spacing;
                    continue;
                }

                // '|' ends the line
                if (ch == '|')
                {
                    forceNewline = 1;
                    lineEnd++;
                    continue;
                }

                // Characters advance only while the width stays strictly between 0 and maxWidth.
                // The glyph that reaches maxWidth is left for the next line.
                if (0 < accumW && accumW < maxWidth)
                    lineEnd++;
                continue;
            }

            // space or tab: a wrap point, except before a number following a digit or before ':', '?' and '!'
            if (lineEnd < n - 1)
            {
                final char nextCh = theText.charAt(lineEnd + 1);
                if (nextCh >= '0' && nextCh <= '9')
                {
                    char prevCh;
                    // A space between two digit groups is not a break, so "12 345" stays together,
                    // while "Level 5" may wrap before the 5.
                    if (lineEnd > 0 && ((prevCh = theText.charAt(lineEnd - 1)) < '0' || prevCh > '9'))
                    {
                        lastSpacePos = lineEnd;
                        if (accumW > maxLineWidth) maxLineWidth = accumW;
                    }
                }
                else if (nextCh != ':' && nextCh != '?' && nextCh != '!')
                {
                    // A space before ':', '?' or '!' is never a break point, which keeps the mark
                    // on the same line as the word before it.
                    lastSpacePos = lineEnd;
                    if (accumW > maxLineWidth) maxLineWidth = accumW;
                }
            }
            else
            {
                lastSpacePos = lineEnd;
                if (accumW > maxLineWidth) maxLineWidth = accumW;
            }
            // Spaces are consumed even past maxWidth; the loop condition ends the line only
            // afterwards.
            lineEnd++;
        }

        // If we stopped at the width limit (not at '|'), consume spaces or wrap at the last break point.
        if (forceNewline == 0 && lineEnd < n)
        {
            char ch = theText.charAt(lineEnd);
            if (ch == ' ' || ch == '\t')
            {
                // Still on a space: advance past the spaces
                while ((ch == ' ' || ch == '\t') && lineEnd < n)
                {
                    // Spaces at the break are swallowed so the next line does not start with
                    // blanks.
                    lineEnd++;
                    if (lineEnd < n) ch = theText.charAt(lineEnd);
                }
            }
            else
            {
                // Break mid-word: fall back to last recorded break position
                if (lastSpacePos > -1) lineEnd = lastSpacePos + 1;
            }
        }

        // maxLineWidth only grows and is not reset in this method, so it keeps the widest measured
        // line across calls.
        if (accumW < maxWidth && accumW > maxLineWidth) maxLineWidth = accumW;
        // With glyph width 10, no spacing and maxWidth 50, "ab cd ef" stops at 'd' (width 50) and
        // backs up to just after the space, returning 3. With no break point recorded, the word is
        // cut where the width ran out.
        return lineEnd - startPos;
    }

    public static final void drawLines(Graphics g, int x, int yBase, String theText, int start,
                                        short[] offsets, int wrapCol, int offsetIdx, int lineCount,
                                        int headingFont, int bodyFont, int align, boolean softHyphens)
    {
        // start is a character index into theText, and offsets[offsetIdx + i] is the length of
        // line i. The font found for one line carries over to the next.
        int startIndex = start, font = -1;
        for (int i = 0; i < lineCount; i++)
        {
            final short len = offsets[offsetIdx + i];
            updateAlignMode(theText, startIndex + len - 2);
            font = pickLineFont(font, theText, startIndex, headingFont, bodyFont);
            drawWrappedText(g, font, theText,
                         startIndex, len,
                         wrapCol, x, yBase, align, softHyphens, unpackMidWord(packedBounds()));
            yBase = yBase + getLineHeight(font);
            startIndex += len;
        }
    }

    // Font for the line starting at startIndex: headingFont for lines that begin with {h}, else
    // bodyFont.
    public static final int pickLineFont(int font, String text, int startIndex,
                                            int headingFont, int bodyFont)
    {
        final int maxLen = text.length();
        // A negative font means the font is unknown. The code scans back from startIndex
        // to the paragraph start (text start or just after '|') and uses headingFont only if that
        // paragraph opens with {h}. Fewer than three characters from startIndex give bodyFont.
        if (font < 0)
        {
            if (maxLen - startIndex > 2)
            {
                int next1 = text.charAt(startIndex + 1);
                int next2 = text.charAt(startIndex + 2);
                for (int ci = startIndex; ci >= 0; ci--)
                {
                    char c = text.charAt(ci);
                    if (c == '{' && next1 == 'h' && next2 == '}')
                        if (ci == 0 || text.charAt(ci - 1) == '|')
                            return headingFont;
                    if (c == '|')
                        return bodyFont;
                    next2 = next1;
                    next1 = c;
                }
            }
            return bodyFont;
        }
        else
        {
            // Otherwise the font is decided again only at a paragraph start; wrapped continuation
            // lines keep font.
            if (startIndex <= 0 || text.charAt(startIndex - 1) == '|')
            {
                if (maxLen - startIndex > 2
                        && text.charAt(startIndex) == '{'
                        && text.charAt(startIndex + 1) == 'h'
                        && text.charAt(startIndex + 2) == '}')
                    return headingFont;
                return bodyFont;
            }
        }
        return font;
    }

    public static final int findBraceTag(String s, char tag, int from, int to)
    {
        // Finds a "{tag}" whose '}' lies before index to, or returns -1.
        int idx = s.indexOf(123, from);
        while (idx >= from && idx < to - 2)
        {
            if (s.charAt(idx + 1) == tag && s.charAt(idx + 2) == '}')
                return idx;
            idx = s.indexOf(123, idx + 3);
        }
        return -1;
    }


	/**
	 * Draws one line of marked-up text and continues with the remainder after a {r} tag.
	 */
	private static final void drawWrappedText(Graphics g, int font, String source, int pos, int length, int wrapCol, int x, int y, int anchor, boolean softHyphens, int alignWidth)
	{
		if (wrapCol >= 0)
			length = wrapCol;
		char c;
		// Trailing spaces, tabs and '|' are not drawn and are not measured for alignment.
		for (; length > 0 && ((c = source.charAt(pos + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {}
		if (softHyphens)
		{
			// drop soft hyphens, keeping a visible one only at the end of the line
			StringBuffer buffer = new StringBuffer();
			for (int n = 0; n < length; n++)
			{
				char ch = source.charAt(pos + n);
				if (ch == '\u00ad')
				{
					if (n == length - 1)
						buffer.append('-');
				}
				else
					buffer.append(ch);
			}

			source = buffer.toString();
			pos = 0;
			length = source.length();
		}
		int end = pos + length;
		int tagIndex = findBraceTag(source, 'r', pos, end);
		if (tagIndex >= pos)
			end = tagIndex + 3;
		if (textMode != '\0')
		{
			if (textMode == 'c')
			{
				// Centre alignment sets HCENTER and clears LEFT and RIGHT. The other modes set
				// LEFT and clear HCENTER and RIGHT.
				anchor = (anchor | 1) & ~0xc;
			}
			else
			{
				anchor = (anchor | 4) & ~9;
				if (textMode == 'i')
				{
					int offset = source.indexOf("{i}", pos);
					// An {i} inside the line after plain text counts as inline. Otherwise (at the
					// line's start or directly after another tag) the line is indented by one
					// 17-pixel tab.
					int inline = pos < offset && offset < pos + length ? source.charAt(offset - 1) != '}' ? 1 : 0 : 0;
					if (inline == 0)
						x += 17;
				}
			}
		}
		if ((anchor & 1) != 0)
		{
			// The shift binds after the subtraction, so x moves by half the free width. With
			// alignWidth 160 and a line 100 wide, x moves by 30. The anchor then becomes LEFT.
			x += alignWidth - textWidth(font, source, pos, length) >> 1;
			anchor = anchor & ~1 | 4;
		}
		else
		if ((anchor & 8) != 0)
			x += alignWidth;
		int segment = pos;
		// 123 and 125 are '{' and '}'. Text between tags is drawn and the tags themselves are
		// skipped. An unclosed '{' ends the line at that point.
		for (int brace = source.indexOf(123, segment); brace >= 0 && brace < end; brace = source.indexOf(123, segment))
		{
			x += drawRichText(font, g, source, segment, brace - segment, x, y, anchor);
			if ((segment = source.indexOf(125, segment)) < 0 || segment >= end)
			{
				segment = end;
				break;
			}
			// {t} advances to the next tab stop
			if (source.charAt(segment - 1) == 't')
				x = (x / 17 + 1) * 17;
			segment++;
		}

		drawRichText(font, g, source, segment, end - segment, x, y, anchor);
		if (end < pos + length)
		{
			drawWrappedText(g, font, source, end, length + pos - end, wrapCol, 0, y, 24, softHyphens, alignWidth);
		}
	}

	/**
	 * Finds the last alignment tag ({l}, {c} or {i}) at or before the given position.
	 */
	private static final void updateAlignMode(String source, int from)
	{
		// The scan runs backwards from the given index, which must be inside the string.
		for (int index = from; index >= 0; index--)
		{
			char c = source.charAt(index);
			// A '|' marks a paragraph boundary, so alignment tags before it do not apply.
			if (c == '|')
			{
				textMode = '\0';
				return;
			}
			char mode;
			if (c == '}' && index > 1 && source.charAt(index - 2) == '{'
					&& ((mode = source.charAt(index - 1)) == 'l' || mode == 'c' || mode == 'i'))
			{
				textMode = mode;
				return;
			}
		}
		textMode = '\0';
	}

	public static Cell createMenuDefault()
	{
		return new Cell(0);
	}

	public static Cell createMenuSettings()
	{
		Cell cell = new Cell(1);
		cell.setActive(true);
		cell.modal = true;
		cell.centered = true;
		return cell;
	}

	public static Cell createMenuPause()
	{
		return new Cell(2);
	}

	/**
	 * Adler-32 checksum, optionally continuing a previous run.
	 */
	public static long adler32Update(boolean reset, byte bytes[], int pos, int len)
	{
		// With reset false the sums continue from the previous call, so one checksum can be fed in
		// pieces. The state is static and shared by every caller. An empty input after a reset
		// yields 1.
		if (reset)
		{
			adlerSeed = 1;
			adlerLow = adlerSeed & 0xffff;
			adlerHigh = adlerSeed >>> 16;
		}
		while (len > 0)
		{
			// Bytes are summed in blocks of at most 5552 and both sums are reduced modulo 65521
			// after each block, the same block size zlib uses. For the single byte 97 ("a"): low
			// 1+97=98, high 0+98=98, result 0x00620062.
			int chunk = len < 5552 ? len : 5552;
			len -= chunk;
			while (--chunk >= 0)
			{
				adlerLow += bytes[pos++] & 0xff;
				adlerHigh += adlerLow;
			}
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		// The mask returns the 32-bit value unsigned inside a long.
		return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
	}

	public static long adler32(byte bytes[], int pos, int len)
	{
		return adler32Update(true, bytes, pos, len);
	}

	public static void initMenus()
	{
		storeCell(createMenuDefault(), 0, 3096572646260833L, 1, 0, 15);
		storeCell(createMenuPause(), 1, 3659526894452825L, 1, 0, 15);
		storeCell(createMenuSettings(), 2, 3096572646260833L, 1, 0, -128);
	}

	public final String getTitle()
	{
		switch (currentScene)
		{
		case 3:
			return getGameLinkText();

		case 56:
			return getLegalText();

		case 57:
			return getCreditsText();

		case 41:
			return getHeaderText();

		case 31:
			return getEpisodeName();

		case 27:
			return getHelpText();

		case 38:
			return getLevelStatusText();

		case 49:
			return getResultText();

		case 52:
			return getSummaryText();

		case 60:
			return getDemoText();

		case 23:
			return getActionLabel();

		case 28:
			return getAboutText();

		case 15:
			return getCombinedText();

		case 24:
			return stringAt(15);

		case 20:
			return stringAt(textId);

		case 40:
			return stringAt(70 + optionIndex);

		case 34:
			return stringAt(70 + optionIndex);

		case 70:
			return formatLevelTitle(selectedLevel);
		}
		return null;
	}

	public static final int getCursor()
	{
		switch (currentScene)
		{
		default:
			return sceneCursor[currentScene];

		case 35:
			return pendingLanguage;

		case 69:
			return selectedLevel;

		case 39:
			return optionIndex;

		case 32:
			return optionIndex;
		}
	}

	public static final void setCursor(int newCursor)
	{
		int oldCursor = getCursor();
		switch (currentScene)
		{
		default:
			setTallyValue(newCursor);
			break;

		case 35:
			pendingLanguage = newCursor;
			break;

		case 69:
			selectedLevel = newCursor;
			break;

		case 39:
			optionIndex = newCursor;
			break;

		case 32:
			optionIndex = newCursor;
			break;
		}
		// commit fires only on a real change. In the default case setTallyValue also marks
		// the screen dirty.
		if (newCursor != oldCursor)
			commit();
	}

	public static final int getColumns()
	{
		switch (currentScene)
		{
		default:
			return itemCount;

		case 35:
			return getLanguageCount();

		case 69:
			return 16;

		case 39:
			return 3;

		case 32:
			return 3;
		}
	}

	public static final String getLabel(int index)
	{
		switch (currentScene)
		{
		default:
			return extraStringAt(columnCache[index]);

		case 35:
			return getLanguageName(index);

		case 69:
			return formatLevelTitle(index);

		case 39:
			return stringAt(104 + index);

		case 32:
			return stringAt(104 + index);
		}
	}

	public final void onTask(int task)
	{
		switch (task)
		{
		case 0:
			loadAssets();
			return;

		case 1:
			return;

		case 2:
			return;

		case 3:
			runLoop();
			break;

		default:
			break;
		}
	}

	public final void run()
	{
		int index;
		synchronized (threads)
		{
			// -1 means this thread is no longer registered in any of the 4 slots, so the task is
			// skipped.
			index = currentThreadIndex();
			if (index == -1)
				return;
		}
		try
		{
			onTask(index);
		}
		catch (Exception ex) {}
		synchronized (threads)
		{
			// The slot is cleared only if this thread still owns it, so a thread started later in
			// the same slot is not dropped.
			if (!isThreadStale(index))
				clearThread(index);
		}
	}

	public static final boolean isThreadStale(int index)
	{
		boolean stale;
		synchronized (threads)
		{
			stale = threads[index] != Thread.currentThread();
		}
		return stale;
	}

	public static final void clearThread(int index)
	{
		synchronized (threads)
		{
			threads[index] = null;
		}
	}

	public static final void startThread(int index, int priority)
	{
		Thread thread = new Thread(instance);
		thread.setPriority(priority);
		// The thread is registered before start, so run() can find its own index.
		synchronized (threads)
		{
			threads[index] = thread;
		}
		thread.start();
	}

	private static final int currentThreadIndex()
	{
		Thread thread = Thread.currentThread();
		for (int i = 0; i < 4; i++)
			if (threads[i] == thread)
				return i;

		return -1;
	}

	public void destroyApp(boolean unconditional)
	{
		shutdown();
	}

	public void startApp()
	{
		startGame();
	}

	public static void loadAssets()
	{
		try
		{
			Thread.sleep(500L);
		}
		catch (Exception ex) {}

		loadDatabase();
		loadOutfitData();
		initMenus();
		initSceneItemMasks();
		loadFontData();
		// The loop waits until getProgress is within 100 of 9000, sleeping for the remaining
		// difference each pass.
		for (int remaining = 9000 - getProgress(); remaining >= 100; remaining = 9000 - getProgress())
			try
			{
				Thread.sleep(remaining);
			}
			catch (Exception ex) { }

		synchronized (lock)
		{
			activate(65);
		}
	}

	public static final void loadSplash()
	{
		images = new Image[3];
		for (int i = 0; i < 3; i++)
			images[i] = loadImage(new StringBuffer()
			.append("/splash").append(i + 1).append(".png").toString());

		startLoader();
	}

	public static final void drawSplash()
	{
		int now = getProgress();
		int state = loaderState;
		// At most one splash step is taken per call, one every 3000 progress units, stopping at
		// image index 2.
		if (now - loaderTime > 3000 && state < 2)
			state++;
		if (needsRepaint() || state != loaderState)
		{
			clearScreen(state);
			// Anchor 3 centres the image on the 176 by 204 screen.
			graphics.drawImage(images[state], 88, 102, 3);
			if (loaderState != state)
			{
				loaderState = state;
				loaderTime = now;
				// The previous splash image is released once it is no longer shown.
				if (loaderState > 0)
					images[loaderState - 1] = null;
			}
		}
	}

	private static final void clearScreen(int state)
	{
		int color;
		switch (state)
		{
		default:
			color = 0xffffff;
			break;

		case 2:
			color = 0;
			break;

		case 1:
			color = 0xffffff;
			break;
		}
		setClipRect(graphics, 0, 0, 176, 204);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 204);
	}

	public void pauseApp()
	{
		synchronized (lock)
		{
			pauseGame();
		}
	}

	public static final void renderFrame(Graphics graphics, int width, int height)
	{
		synchronized (lock)
		{
			paintFrame(graphics, width, height);
			if (isPlaying())
				drawPauseOverlay(graphics);
			paintReport(graphics, width, height);
			drawHelpOverlay(graphics, width, height);
		}
	}

	private static final void drawPauseOverlay(Graphics graphics)
	{
		int h = pickSize(44, 68);
		graphics.setColor(0);
		graphics.fillRect(0, 204 - h, 176, h);
		graphics.setColor(0xcccccc);
		graphics.drawLine(1, (204 - h) + 2, 174, (204 - h) + 2);
		graphics.setFont(defaultFont());
		// The language is chosen by the position of languageCode in "en,pl,cs,tr,ru".
		graphics.drawString(splitGetPart("Paused,Pauza,Pauza,Durdur,\u041F\u0430\u0443\u0437\u0430", indexOfItem("en,pl,cs,tr,ru", languageCode), ','), 88, (204 - h) + 6, 17);
		graphics.drawString(splitGetPart("Resume,Wzn\u00F3w,Pokra\u010D.,Devam Et,\u0414\u0430\u043B\u0435\u0435", indexOfItem("en,pl,cs,tr,ru", languageCode), ','), 174, 202, 40);
	}

	public static final boolean isPlaying()
	{
		return gameState == 2;
	}

	public static final void resumeGame()
	{
		resetKeyTimes();
		clearKeysPressed();
		if (gameState == 2)
		{
			gameState = 1;
			clockStart();
			resumeAudio();
			startLoop();
			markDirty(true);
			screen.requestRedraw();
		}
	}

	public static final void setLocked(boolean locked)
	{
		pauseLocked = locked;
	}

	public static final void pauseGame()
	{
		// While pauseLocked is set, pause requests are ignored.
		if (pauseLocked)
			return;
		if (gameState == 1)
		{
			gameState = 2;
			resetKeyTimes();
			clearKeysPressed();
			stopLoop();
			markDirty(true);
			clockPause();
			suspendAudio();
			screen.requestRedraw();
		}
	}

	public static void shutdown()
	{
		synchronized (lock)
		{
			clockStop();
			stopAll();
			// Scene 7 skips saving state.
			if (currentScene == 7)
				return;
			saveState();
		}
	}

	public final void startGame()
	{
		synchronized (lock)
		{
			if (gameState == 0)
			{
				// State 2 is set first so that resumeGame, which acts only in state 2, moves the
				// game to state 1.
				gameState = 2;
				attach(this);
				initDisplay();
				resumeGame();
				display.setCurrent(screen);
				loadSplash();
			}
		}
	}

	public static final int getProgress()
	{
		return minOf(clock.time - baseTime, deadline - baseTime);
	}

	public static final Clock getClock()
	{
		return clock;
	}

	public static final String getRightSoftkeyLabel()
	{
		int value = slotValues[0];
		// -128 marks an empty slot. A falls back from slot 0 to 5, and B from slot 1 to 3.
		if (value == -128)
			value = slotValues[5];
		if (value == -128)
			return null;
		else
			return extraStringAt(value);
	}

	public static final String getLeftSoftkeyLabel()
	{
		int value = slotValues[1];
		if (value == -128)
			value = slotValues[3];
		if (value == -128)
			return null;
		else
			return extraStringAt(value);
	}

	public static final int getSlotValue()
	{
		int value = slotValues[1];
		if (value == -128)
			value = slotValues[3];
		return value;
	}

	public static final boolean selectMenuItem(int index)
	{
		int value = slotValues[index];
		if (value == -128)
		{
			return false;
		}
		else
		{
			activate(value);
			return true;
		}
	}

	public static final void setTallyValue(int value)
	{
		sceneCursor[currentScene] = value;
		markDirty(false);
	}

	public static final int getColumnValue(int index)
	{
		// Indexes at or beyond itemCount return the empty marker -128.
		if (itemCount <= index)
		{
			return -128;
		}
		else
		{
			return columnCache[index];
		}
	}

	public static final void markDirty(boolean onValueChange)
	{
		repaintPending = true;
		// A full repaint request is kept until consumed, so a later partial request cannot
		// downgrade it.
		fullRepaintRequested = fullRepaintRequested | onValueChange;
	}

	private static final boolean hasUpdate()
	{
		int flagged =
				(readCell(0, currentScene, 1) & 0xff) != 0
				? 1
				: 0;
		if (!repaintPending && flagged == 0 && !isPlaying())
			return false;
		else
			return true;
	}

	public static final boolean needsRepaint()
	{
		if (!fullRepaint && !isPlaying())
			return false;
		else
			return true;
	}

	public static final void clockStart()
	{
		clock.start();
	}

	public static final void clockPause()
	{
		clock.pause();
	}

	public static final void clockStop()
	{
		clock.stop();
	}

	private static final void switchScene(int index, boolean back)
	{
		int previous = currentScene;
		if (!back)
		{
			if (backStack[index] != 0)
			{
				// unwind the back chain up to the target scene
				int next;
				// The target is already in the back chain. Links are cleared from the current
				// scene backwards until the target or a 0 link is reached, so the chain never
				// loops.
				for (int scene = previous; scene != index && scene != 0; scene = next)
				{
					next = backStack[scene];
					backStack[scene] = 0;
				}

			}
			else
			{
				backStack[index] = previous;
			}
		}
		else
		{
			// Going back clears only the current scene's link.
			backStack[previous] = 0;
		}
		// pendingLocked is true only while the leave and enter hooks run.
		pendingLocked = true;
		releaseLevel();
		currentScene = index;
		initLevel();
		pendingLocked = false;
		// A full repaint is requested only when the scene actually changed.
		markDirty(previous != index);
	}

	private static final boolean tryCommand(int index)
	{
		if (slotValues[index] != -128)
		{
			selectMenuItem(index);
			clearKeysPressed();
			return true;
		} else
		{
			return false;
		}
	}

	public static final boolean handleGameAction(int key)
	{
		// Key 8 tries command slot 5 and key 0 tries slot 4. Any other key is dispatched as the
		// negative key id.
		if (key == 8 && tryCommand(5))
			return true;
		if (key == 0 && tryCommand(4))
			return true;
		if (activate(-key))
			return true;
		else
			return false;
	}

	public static final void setPending(int id)
	{
		pendingAction = id;
	}

	public static final boolean runPendingAction()
	{
		if (pendingAction != -1)
			return activate(pendingAction);
		return false;
	}

	public static final boolean activate(int index)
	{
		// Any pending action is cleared before dispatch, including when this call itself came from
		// runPendingAction.
		pendingAction = -1;
		// An open popup whose command id matches takes precedence over the slot's command table.
		if (activeCell != null && activeCell.getCommandId() == index)
		{
			activeCell.execute();
			refreshState();
			return true;
		}

		int previous = currentScene;
		int command = slotCondition(index);
		// The looked-up command is packed. Bits 0-7 are the enable check, bits 8-15 the
		// transition, and bits 16 and up the action, shifted with sign kept. For example 0x030201
		// checks 1, transitions with 2 and performs 3.
		if (!checkCondition(command & 0xff))
		{
			return false;
		}
		runCommand(command >> 8 & 0xff);
		// The action runs only if the transition left the current slot unchanged. A scene change
		// returns false.
		if (previous == currentScene)
			return handleAction(command >> 16);
		return false;
	}


    /**
     * Dispatches one numeric command from a script rule. Ids with no case, and 51 and 52, do
     * nothing, and every command returns without touching the screen stack unless it calls a
     * method that does.
     */
    private static final void runCommand(int command)
    {
        try
        {
            switch (command)
            {
                case 1:
                    instance.requestLoad(instance.requestedMask, 4);
                    return;
                case 2:
                    instance.resetGame();
                    return;
                case 3:
                    images = null;
                    return;
                case 4:
                    {
                        Sound settings = getSound();
                        // The toggled setting is saved immediately so it survives an exit.
                        settings.setEnabled(!settings.enabled);
                        saveState();
                        return;
                    }
                case 5:
                    setVibration(!isVibrationOn());
                    markDirty(false);
                    return;
                case 6:
                    gameLinkVisited = instance.platformRequest(gameLinkUrl);
                    return;
                case 7:
                    stopAll();
                    setLocked(true);
                    return;
                case 8:
                    setLocked(false);
                    resumeGame();
                    return;
                case 9:
                    {
                        instance.playMode = true;
                        // A level run starts here; the restart after a death (command 11) keeps it.
                        noDeaths = true;
                        int level;
                        if (instance.mode == 1)
                        {
                            // In mode 1 the level number is four per episode plus the sub-level from
                            // bits 4-11 of progressFlags, less one. For example episode 2 with progressFlags
                            // 0x30 gives 8 + 3 - 1 = 10.
                            level = (instance.episode << 2) + ((instance.progressFlags >> 4 & 0xff) - 1);
                        }
                        else
                        {
                            level = selectedLevel;
                        }
                        // Level parity picks the flag added to screen 0x25: an even level gives
                        // 0x25 | 64 = 101, an odd one 0x25 | 128 = 165.
                        instance.requestLoad(0x25 | ((level & 1) == 0 ? 64 : 128), 72);
                        return;
                    }
                case 10:
                    instance.requestLoad(3, 64);
                    return;
                case 11:
                    instance.requestLoad(instance.requestedMask, 64);
                    return;
                case 12:
                    flySlot = 0;
                    introSlide = false;
                    return;
                case 13:
                    instance.mode = 0;
                    return;
                case 14:
                    instance.mode = 3;
                    return;
                case 15:
                    flySlot = 0;
                    instance.mode = 2;
                    return;
                case 16:
                    setLocked(false);
                    flySlot = 0;
                    introSlide = false;
                    leaveGame();
                    return;
                case 17:
                    setLocked(false);
                    return;
                case 18:
                    handleAction(keyToAction(getDirectionMaskNow()));
                    return;
                case 19:
                    swipeStart = -1;
                    clearKeysPressed();
                    resetKeyTimes();
                    commit();
                    return;
                case 20:
                    instance.requestLoad(instance.requestedMask, 32);
                    return;
                case 21:
                    instance.requestLoad(instance.requestedMask, 0);
                    return;
                case 22:
                    stopAll();
                    playMenuMusic();
                    return;
                case 23:
                    setCursor(getDefaultItem());
                    return;
                case 24:
                    frameCounter = 0;
                    instance.levelClock.start();
                    instance.clockState = 1;
                    resetKeyTimes();
                    commit();
                    return;
                case 25:
                    instance.setMusic(true);
                    return;
                case 26:
                    instance.setSoundOn(true);
                    return;
                case 27:
                    stopLoop();
                    startMode(4);
                    return;
                case 28:
                    stopLoop();
                    startMode(5);
                    return;
                case 29:
                    instance.setMusic(false);
                    return;
                case 30:
                    instance.setSoundOn(false);
                    return;
                case 31:
                    instance.levelClock.update();
                    instance.pauseLevel();
                    return;
                case 32:
                    if (instance.mode == 1)
                    {
                        // The time bonus counts toward the total only in mode 1.
                        instance.totalTime += frameCounter;
                    }
                    // The elapsed time is read before stop, so it holds the last running
                    // value.
                    instance.elapsed = instance.levelClock.time;
                    instance.levelClock.stop();
                    instance.clockState = 0;
                    return;
                case 33:
                    {
                        int step = keyToDirection(getDirectionMaskNow());
                        if (step != 0)
                        {
                            // Steps the selection around the item count with the carousel's
                            // slide. An item count of 0 throws ArithmeticException.
                            updateCarousel(step);
                            commit();
                            resetKeyTimes();
                            markDirty(true);
                        }
                        return;
                    }
                case 34:
                    // A splashTime of -1 means no saved time, and only then is state 66 skipped.
                    if (instance.splashTime != -1)
                    {
                        setPending(66);
                    }
                    // The splashShown flag limits this path to one settings write until the flag is
                    // cleared elsewhere.
                    if (!instance.splashShown)
                    {
                        instance.splashShown = true;
                        saveState();
                    }
                    return;
                case 35:
                    instance.splashTime = clock.time;
                    saveState();
                    return;
                case 36:
                    instance.requestLoad(13, 80);
                    return;
                case 37:
                    instance.mode = 1;
                    return;
                case 38:
                    instance.levelStarted = true;
                    instance.startLevel(false, false);
                    return;
                case 39:
                    instance.playMode = false;
                    instance.requestLoad(13, 72);
                    return;
                case 40:
                    instance.progressFlags = 0;
                    instance.episode++;
                    // Stage 4 is the final stage. A bestTime of 0 means none has been recorded
                    // yet, so the first finished run always sets it.
                    if (instance.episode == 4 && (instance.totalTime < instance.bestTime || instance.bestTime == 0))
                    {
                        instance.bestTime = instance.totalTime;
                    }
                    savedLevelFlag = true;
                    return;
                case 41:
                    instance.requestLoad(3, 0);
                    return;
                case 42:
                    if (!Sound.isLoaded())
                    {
                        setPending(66);
                    }
                    return;
                case 43:
                    instance.splashImage = null;
                    return;
                case 44:
                    instance.requestLoad(19, 64);
                    return;
                case 45:
                    {
                        Sound settings = getSound();
                        if (settings.enabled && !Sound.isLoaded())
                        {
                            setPending(66);
                        }
                        // A sleep interrupt is not swallowed here but passes through rethrow.
                        Thread.sleep(10L);
                        return;
                    }
                case 46:
                    instance.requestLoad(1, 1);
                    return;
                case 47:
                    instance.requestLoad(3, 0);
                    return;
                case 48:
                    setVibration(true);
                    return;
                case 49:
                    instance.attempts = 0;
                    setVibration(false);
                    return;
                case 50:
                    introSlide = false;
                    return;
                case 51:
                    return;
                case 52:
                    return;
                case 53:
                    changeLanguage(languageIndex);
                    return;
                case 54:
                    {
                        int step = keyToDirection(getDirectionMaskNow());
                        if (step != 0)
                        {
                            selectLanguage(languageIndex + step);
                            resetKeyTimes();
                            commit();
                            markDirty(true);
                        }
                        return;
                    }
                case 55:
                    setLocked(true);
                    demoVisited = instance.platformRequest(demoUrl);
                    return;
                case 56:
                    loadTexts();
                    createBuffer();
                    initAudio();
                    initMenus();
                    return;
                case 57:
                    showHelp();
                    return;
                case 58:
                    // A collection is requested only when the screen change reports true.
                    if (instance.requestLoad(256, 0))
                    {
                        System.gc();
                    }
                    return;
                case 59:
                    instance.requestLoad(3, 64);
                    return;
                case 60:
                    stopAll();
                    break;
                default:
                    break;
            }
        }
        catch (Throwable error)
        {
            // Any Throwable, including the checked InterruptedException from Thread.sleep or
            // ConnectionNotFoundException from platformRequest, goes to rethrow and its result is
            // thrown, so this method declares no checked exceptions.
            throw rethrow(error);
        }
    }

    private static final void playEffect(int soundId)
    {
        // 255 means no sound
        if (soundId == 255)
        {
            return;
        }
        queueTrack(soundId);
    }

    private static final void openSelectedItem()
    {
        // The current scene's cursor picks an entry of the item list, and that entry's id is
        // activated next.
        int cursor = sceneCursor[currentScene];
        setPending(columnCache[cursor]);
    }

    // 0: nothing, -1: exit, -2: open the selected item, -3: handled, -4: back, 79 and above: script
    // entry
    private static final boolean handleAction(int action)
    {
        if (action == 0)
        {
            // Only action 0 reports that nothing was handled. Every other value, including ones
            // that change nothing, returns true.
            return false;
        }
        if (action == -3)
        {
            return true;
        }
        if (action == -2)
        {
            openSelectedItem();
        }
        else if (action == -1)
        {
            exitApp();
        }
        else if (action == -4)
        {
            // The back target is looked up per state, not per state type.
            switchScene(backStack[currentScene], true);
        }
        else if (action >= 79)
        {
            runScript(action);
        }
        else
        {
            // Values 1 to 78 open that screen directly.
            switchScene(action, false);
        }
        return true;
    }

    private static final void exitApp()
    {
        // State is cleared before the progress save, so whatever saveState records reflects
        // state 0.
        currentScene = 0;
        saveState();
        // In MIDP the platform does not call destroyApp after notifyDestroyed, so cleanup runs
        // here first by hand.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // runs the first rule of the script whose condition holds
    private static final void runScript(int action)
    {
        // The loop below has no bound and stops only on a rule whose condition holds, so each
        // script must end in a rule that always passes. Condition 0 hits the default branch of
        // checkCondition and holds true.
        int entry = readCell(2, action - 79, 0);
        while (true)
        {
            int rule = readCell(3, entry, 0);
            // Rule layout is condition in bits 0-7, command in bits 8-15 and action from bit 16
            // up. For example 0x00500903 tests condition 3, runs command 9, then hands action 0x50
            // = 80 on, which starts another script.
            if (checkCondition(rule & 0xff))
            {
                // The command runs before the action, so a command's state changes are visible to
                // the screen the action opens.
                runCommand(rule >> 8 & 0xff);
                // The unsigned shift keeps the action in 0..65535, so from a script it is never
                // one of the negative codes.
                handleAction(rule >>> 16);
                return;
            }
            entry++;
        }
    }

    // the high bit of the condition inverts the result
    private static final boolean checkCondition(int condition)
    {
        boolean holds = true;
        // Only the low seven bits pick the test. Id 0 and any id with no case fall to the default
        // and hold true.
        switch (condition & 0x7f)
        {
            case 1:
                holds = instance.resumable || instance.hasSave();
                break;
            case 2:
                holds = getSound().enabled;
                break;
            case 3:
                holds = sceneCursor[currentScene] == 1;
                break;
            case 4:
                holds = gameLinkEnabled;
                break;
            case 5:
                holds = gemsFound == gemTotal;
                break;
            case 6:
                holds = instance.mode == 3;
                break;
            case 7:
                holds = instance.mode != 3;
                break;
            case 8:
                holds = demoMode;
                break;
            case 9:
                holds = !demoMode;
                break;
            case 10:
                holds = getPageCount() > 1;
                break;
            case 11:
                holds = getCursor() != getDefaultItem();
                break;
            case 12:
                holds = false;
                break;
            case 13:
                holds = instance.splashTime == -1;
                break;
            case 14:
                holds = instance.levelStarted && !demoMode && instance.episode != 4;
                break;
            case 15:
                holds = demoMode || instance.episode == 4;
                break;
            case 16:
                holds = instance.mode == 1;
                break;
            case 17:
                holds = instance.mode == 2;
                break;
            case 18:
                holds = !instance.playMode;
                break;
            case 19:
                holds = !demoMode;
                break;
            case 20:
                holds = instance.completedLevels == 0;
                break;
            case 21:
                instance.levelName = stringAt(114 + selectedLevel);
                // Completed levels form a bit mask, so selectedLevel must stay below 32. With
                // completedLevels 0b101, levels 0 and 2 pass.
                holds = (1 << selectedLevel & instance.completedLevels) != 0;
                break;
            case 22:
                // This test loads language data and may pick a language as a side effect. It holds
                // only when the language menu has to be shown.
                loadLanguageList();
                languageCount = countItems(languageList);
                languageIndex = -1;
                // With a single language there is nothing to choose, so it is selected and no menu
                // appears.
                if (languageCount == 1)
                {
                    selectLanguage(0);
                    holds = false;
                    break;
                }
                readRecordStore("indila");
                // A stored choice is used only if it falls inside the current language count. An
                // out-of-range stored index leads to the menu.
                if (languageIndex >= 0 && languageIndex < languageCount)
                {
                    selectLanguage(languageIndex);
                    holds = false;
                    break;
                }
                detectLanguage();
                // Falls back to the first language so that something is always selected while the
                // menu is open.
                if (languageIndex == -1)
                {
                    selectLanguage(0);
                }
                holds = true;
                break;
            default:
                break;
        }
        // With the high bit set the test is inverted. For example 0x82 holds when sound is off,
        // and 0x8C always holds because test 12 is always false.
        if (condition > 127)
        {
            return !holds;
        }
        return holds;
    }

    public static final void paintScreen(Graphics g)
    {
        // The attempt time is recorded even when painting is refused below.
        paintTime = clock.time;
        if (!hasUpdate())
        {
            return;
        }
        repaintPending = false;
        // The full-redraw request is latched and cleared before drawing, so a request made during
        // this paint applies to the next frame.
        fullRepaint = fullRepaintRequested;
        fullRepaintRequested = false;
        setGraphics(g);
        switch (currentScene)
        {
            case 1:
                if (demoMode)
                {
                    instance.paintCarouselScreen(stringAt(130), true);
                    break;
                }
                instance.paintCarouselScreen(null, true);
                break;
            case 2:
                instance.paintCarouselScreen(stringAt(53), true);
                break;
            case 3:
                paintTitledScreen(stringAt(11));
                break;
            case 4:
                instance.paintLoading(stringAt(2));
                break;
            case 5:
                paintTitledScreen(stringAt(4));
                break;
            case 6:
                instance.paintLoading(stringAt(2));
                break;
            case 7:
            case 71:
                drawSplash();
                break;
            case 8:
                paintBaseScreen();
                break;
            case 9:
                paintBaseScreen();
                break;
            case 10:
                paintListScreen(stringAt(37));
                break;
            case 12:
                paintToggleScreen(stringAt(54), true);
                break;
            case 13:
                introSlide = false;
                break;
            case 14:
                loadProgress[0] = 128;
                // The bar width is clamped to 128 because progress is capped at the range.
                // With a range of 40 and progress 10 it is 128 * 10 / 40 = 32. Equal start and
                // end values would divide by zero.
                loadProgress[1] = 128 * minOf(getProgress(), deadline - baseTime) / (deadline - baseTime);
                instance.paintLoading(stringAt(1));
                break;
            case 15:
                paintTitledScreen(gameLinkName);
                break;
            case 16:
                instance.paintLoading(stringAt(1));
                break;
            case 17:
                clearBackground();
                drawLoadingScreen(stringAt(74));
                drawSoftkeyLabels();
                break;
            case 18:
                drawGameScreen();
                // The bar counts down. With a range of 50 and progress 20 the percent is 40, so 60
                // is drawn. The max stops a negative progress from pushing the value over 100.
                drawClosingBars(screenWidth >> 1, 100 - maxOf(getProgress() * 100 / (deadline - baseTime), 0));
                break;
            case 19:
                // Unless a full redraw is due, the game view redraws only on even frames, halving
                // the drawing work in this state.
                if (!needsRepaint() && currentTick % 2 != 0)
                {
                    break;
                }
                drawGameScreen();
                break;
            case 20:
                paintSoftkeyScreen(stringAt(instance.textId));
                break;
            case 21:
                drawGameScreen();
                // Percent of the range, counting up. With a range of 50 and progress 20 this draws
                // 40.
                drawClosingBars(screenWidth >> 1, getProgress() * 100 / (deadline - baseTime));
                break;
            case 22:
                drawGameScreen();
                drawClosingBars(screenWidth >> 1, getProgress() * 100 / (deadline - baseTime));
                break;
            case 23:
                paintSoftkeyScreen(stringAt(17));
                break;
            case 24:
                {
                    int textId = exitOpen && newRecord ? 16 : 14;
                    paintSoftkeyScreen(stringAt(textId));
                    break;
                }
            case 25:
                instance.paintLoading(stringAt(1));
                break;
            case 26:
                clearBackground();
                drawLoadingScreen(stringAt(74));
                drawSoftkeyLabels();
                break;
            case 27:
                paintTitledScreen(stringAt(130));
                break;
            case 28:
                paintTitledScreen(stringAt(130));
                break;
            case 29:
                paintMessageScreen(stringAt(12));
                break;
            case 30:
                paintSoftkeyBarScreen();
                break;
            case 31:
                paintTitledScreen(stringAt(58));
                break;
            case 32:
                instance.paintCarouselScreen(stringAt(57), true);
                break;
            case 33:
                getHeaderText();
                paintSoftkeyBarScreen();
                break;
            case 34:
                paintTitledScreen(getHeaderText());
                break;
            case 35:
                instance.paintCarouselScreen(stringAt(59), false);
                break;
            case 36:
                instance.paintLoading(stringAt(1));
                break;
            case 37:
                instance.paintLoading(stringAt(1));
                break;
            case 38:
                paintSoftkeyScreen(stringAt(68));
                break;
            case 39:
                paintListScreen(stringAt(57));
                break;
            case 40:
                paintSoftkeyScreen(getHeaderText());
                break;
            case 41:
                paintTitledScreen(stringAt(130));
                break;
            case 42:
                instance.paintLoading(stringAt(1));
                break;
            case 43:
                instance.paintCarouselScreen(stringAt(50), true);
                break;
            case 44:
                paintTitledScreen(stringAt(49));
                break;
            case 45:
                paintTitledScreen(null);
                break;
            case 46:
                instance.paintLoading(stringAt(1));
                break;
            case 47:
                drawGameScreen();
                drawClosingBars(screenWidth >> 1, 100 - maxOf(getProgress() * 100 / (deadline - baseTime), 0));
                break;
            case 48:
                if (!needsRepaint() && currentTick % 2 != 0)
                {
                    break;
                }
                drawGameScreen();
                break;
            case 49:
                paintSoftkeyScreen(stringAt(instance.textId));
                break;
            case 50:
                drawGameScreen();
                drawClosingBars(screenWidth >> 1, getProgress() * 100 / (deadline - baseTime));
                break;
            case 51:
                drawGameScreen();
                drawClosingBars(screenWidth >> 1, getProgress() * 100 / (deadline - baseTime));
                break;
            case 52:
                paintSoftkeyScreen(stringAt(instance.episode == 3 ? 19 : 16));
                break;
            case 53:
                instance.paintLoading(stringAt(1));
                break;
            case 54:
                clearBackground();
                drawLoadingScreen(stringAt(74));
                drawSoftkeyLabels();
                break;
            case 55:
                instance.drawCredits();
                drawSoftkeyLabels();
                break;
            case 56:
                paintSoftkeyScreen(null);
                break;
            case 57:
                paintSoftkeyScreen(stringAt(14));
                break;
            case 58:
                clearBackground();
                drawLoadingScreen(stringAt(74));
                drawSoftkeyLabels();
                break;
            case 59:
                instance.paintLoading(stringAt(1));
                break;
            case 60:
                paintSoftkeyBarScreen();
                break;
            case 61:
                instance.paintLoading(stringAt(1));
                break;
            case 62:
                instance.paintCarouselScreen(stringAt(6), true);
                break;
            case 63:
                paintSoftkeyBarScreen();
                break;
            case 64:
                paintSoftkeyBarScreen();
                break;
            case 65:
                instance.paintLoading(stringAt(1));
                break;
            case 66:
                {
                    int shown = clock.time - swipeStart;
                    // The overlay is drawn only while the screen is younger than swipeDuration, or
                    // when a full redraw is due.
                    if (shown < swipeDuration || needsRepaint())
                    {
                        clearBackground();
                        drawSoftkeyLabels();
                        drawSoftkeys(0, 0);
                    }
                    break;
                }
            case 67:
                instance.paintLoading(stringAt(1));
                break;
            case 68:
                paintTitledScreen(null);
                break;
            case 69:
                instance.paintCarouselScreen(stringAt(51), true);
                break;
            case 70:
                setText(stringAt(109));
                // Placeholder 0 gets the one-based level number, so selectedLevel 0 shows as 1.
                replaceArgPlaceholder(textBuffer, 0, Integer.toString(selectedLevel + 1));
                paintTitledScreen(textBuffer.toString());
                break;
            case 72:
                {
                    // language selection list
                    Graphics gfx = graphics;
                    // The language list assumes a fixed 176 by 204 pixel screen.
                    setClipRect(gfx, 0, 0, 176, 204);
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 176, 204);
                    Font font = defaultFont();
                    int lineHeight = font.getHeight() + 2;
                    int areaHeight = 204 - lineHeight;
                    // Rows shrink to fit all languages. With a 14-pixel font the line is 16 and
                    // the area 188, so 20 languages get 188 / 20 = 9 pixels each. A count of 0 is
                    // treated as 1 to avoid dividing by zero.
                    int itemHeight = minOf(lineHeight, areaHeight / (languageCount == 0 ? 1 : languageCount));
                    gfx.setFont(font);
                    // The block of rows is centred vertically in the area above the soft key line.
                    int y = (areaHeight >> 1) - (languageCount * itemHeight >> 1);
                    for (int index = 0; index < languageCount; index++)
                    {
                        String name = getLanguageName(index);
                        if (languageIndex == index)
                        {
                            gfx.setColor(4473924);
                            gfx.fillRect(0, y, 176, itemHeight);
                            gfx.setColor(16777215);
                        }
                        else
                        {
                            gfx.setColor(4473924);
                        }
                        // Anchor 17 is TOP | HCENTER, centring each name on x = 88.
                        gfx.drawString(name, 88, y + 1, 17);
                        y += itemHeight;
                    }
                    if (!isFullScreen())
                    {
                        gfx.setColor(4473924);
                        String rightLabel = getSelectLabel();
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, pinning the
                        // labels to the two lower corners.
                        gfx.drawString(getExitLabel(), 2, 202, 36);
                        gfx.drawString(rightLabel, 174, 202, 40);
                    }
                    break;
                }
            case 73:
                loadProgress[0] = 128;
                loadProgress[1] = 128 * minOf(getProgress(), deadline - baseTime) / (deadline - baseTime);
                instance.paintLoading(stringAt(1));
                break;
            case 74:
                clearBackground();
                drawSoftkeyLabels();
                break;
            case 75:
                instance.paintLoading(stringAt(1));
                break;
            case 76:
                applyPacked(11534540L);
                fillBackground(0);
                drawFrame();
                drawSoftkeyLabels();
                break;
            case 77:
                instance.paintLoading(stringAt(1));
                break;
            case 78:
                paintTitledScreen(stringAt(4));
                break;
            default:
                break;
        }
        drawDebug();
        fullRepaint = false;
        levelEnding = true;
    }

    public static final void updateClock()
    {
        clock.update();
    }


  static public final void tick()
  {
    if (paintTime >= deadline)
    {
      activate(62);
    }
    // Column 0 of the slot's row packs four action ids. Bits 0-7 run every tick, bits 8-15 on
    // release, bits 16-23 on init, and bits 24-31 once the scene has been painted.
    int actions = readCell(0, currentScene, 0);
    handleAction(actions & 0xFF);
    if (levelEnding)
    {
      if (!exitActionDone)
      {
        exitActionDone = true;
        // The unsigned shift keeps the top byte as 0-255 instead of sign-extending it.
        handleAction(actions >>> 24);
      }
      if (!extraActionDone)
      {
        extraActionDone = true;
        playEffect(readCell(0, currentScene, 1) >> 8 & 0xFF);
      }
    }
    if (activeCell != null)
    {
      activeCell.update();
      refreshState();
    }
  }
  static private void refreshState() {
    if (activeCell != null)
    {
      int state = activeCell.getState();
      if (lastStatus != state)
      {
        // The entries held in single slots 0 and 5 are dropped before the new state is added.
        // State -128 instead triggers a full commit.
        removePending(slotValues[0]);
        removePending(slotValues[5]);
        if (state != -128)
        {
          lastStatus = state;
          addPending(state);
        }
        else
        {
          lastStatus = -128;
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
    if (!pendingLocked)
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
    exitActionDone = false;
    levelEnding = false;
    extraActionDone = false;
    handleAction(readCell(0, currentScene, 0) >> 16 & 0xFF);
    int mode = readCell(0, currentScene, 2) & 0xFF;
    if (mode == 1)
    {
      loadCurrentCell();
    }
    else if (mode == 2)
    {
      choiceCount = getLanguageCount();
      choiceIndex = getLanguageIndex();
      // The saved choice is clamped to the last valid choice. With zero choices it becomes -1.
      if (choiceIndex >= choiceCount)
      {
        choiceIndex = choiceCount - 1;
        setCursor(choiceIndex);
      }
    }
    refreshGrid();
    updateTimer();
  }
  static private final void releaseLevel()
  {
    int actions = readCell(0, currentScene, 0);
    if (!exitActionDone)
    {
      // The exit action runs before the release action, and only if the level did not already run
      // it while ending.
      handleAction(actions >>> 24);
      exitActionDone = true;
    }
    handleAction(actions >> 8 & 0xFF);
    if (activeCell != null)
    {
      Cell.stop();
    }
    activeCell = null;
    choiceCount = 0;
    choiceIndex = 0;
    clearPending();
    resetKeyTimes();
  }
  static private final int findSlot(int id)
  {
    // Table 4 rows are keyed by the current scene in the low bits and the entry id above bit 16
    int key = currentScene | id << 16;
    int count = getDbRecordCount(4);
    for (int i = 0; i < count; i++)
    {
      if (readCell(4, i, 0) == key)
      {
        return i;
      }
    }
    return -1;
  }
  static private final int slotCondition(int id)
  {
    int row = findSlot(id);
    if (row == -1)
    {
      return 0;
    }
    return readCell(4, row, 1);
  }
  // Sets the default entries in each scene's 64-bit entry mask
  static public void initSceneItemMasks()
  {
    // Each scene's mask is 8 bytes, and bit c of byte r enables cell r*8+c. For example,
    // sceneItemMasks[1][1] = 17 sets bits 0 and 4, which enables cells 8 and 12. A negative byte
    // such as -52 sets bits 2, 3, 6 and 7. Pending entries are cleared first so nothing from the
    // previous mask survives.
    clearPending();
    byte[] mask = sceneItemMasks[1];
    mask[1] = 17;
    mask[3] = -52;
    mask[4] = 98;
    mask[5] = -112;
    mask = sceneItemMasks[2];
    mask[1] = 5;
    mask[4] = -124;
    mask[5] = 3;
    sceneItemMasks[3][0] = 48;
    sceneItemMasks[5][0] = 2;
    mask = sceneItemMasks[8];
    mask[1] = 4;
    mask[2] = 80;
    mask = sceneItemMasks[9];
    mask[1] = 4;
    mask[2] = 80;
    mask = sceneItemMasks[10];
    mask[1] = 1;
    mask[2] = -96;
    mask[4] = 37;
    mask[6] = 1;
    mask = sceneItemMasks[12];
    mask[1] = 4;
    mask[2] = 32;
    sceneItemMasks[15][0] = 2;
    sceneItemMasks[17][0] = 2;
    sceneItemMasks[19][2] = 2;
    sceneItemMasks[20][0] = 2;
    sceneItemMasks[23][0] = 2;
    sceneItemMasks[24][0] = 48;
    sceneItemMasks[26][0] = 2;
    mask = sceneItemMasks[27];
    mask[0] = 1;
    mask[1] = 4;
    sceneItemMasks[28][0] = 2;
    sceneItemMasks[29][0] = 48;
    sceneItemMasks[31][1] = 4;
    sceneItemMasks[32][1] = 5;
    sceneItemMasks[34][1] = 4;
    sceneItemMasks[35][1] = 5;
    sceneItemMasks[38][0] = 48;
    sceneItemMasks[39][1] = 5;
    sceneItemMasks[40][1] = 4;
    mask = sceneItemMasks[41];
    mask[1] = 84;
    mask[3] = 2;
    mask = sceneItemMasks[43];
    mask[1] = 5;
    mask[3] = 48;
    sceneItemMasks[44][0] = 48;
    mask = sceneItemMasks[45];
    mask[0] = 2;
    mask[1] = 4;
    sceneItemMasks[48][2] = 2;
    sceneItemMasks[49][0] = 2;
    sceneItemMasks[52][0] = 2;
    sceneItemMasks[54][0] = 2;
    sceneItemMasks[55][3] = 1;
    sceneItemMasks[56][3] = 1;
    sceneItemMasks[57][0] = 48;
    sceneItemMasks[58][0] = 2;
    sceneItemMasks[60][1] = 68;
    mask = sceneItemMasks[62];
    mask[1] = 5;
    mask[5] = 12;
    sceneItemMasks[66][0] = 80;
    sceneItemMasks[68][1] = 4;
    sceneItemMasks[69][1] = 5;
    mask = sceneItemMasks[70];
    mask[1] = 4;
    mask[2] = 1;
    sceneItemMasks[72][7] = 48;
    sceneItemMasks[78][0] = 2;
    switchScene(71, false);
  }
  static private final void refreshGrid()
  {
    byte[] mask = sceneItemMasks[currentScene];
    for (int row = 0; row < 8; row++)
    {
      byte bits = mask[row];
      int cellBase = row << 3;
      for (int col = 0; col < 8; col++)
      {
        // A cell is added only when its mask bit is set and its table 4 condition holds.
        if ((bits & 1 << col) != 0 && checkCondition(slotCondition(cellBase) & 0xFF))
        {
          addPending(cellBase);
        }
        cellBase++;
      }
    }
    int cursor = sceneCursor[currentScene];
    // A positive selection is clamped to the last item still pending.
    if (cursor > 0 && cursor > itemCount - 1)
    {
      sceneCursor[currentScene] = itemCount - 1;
    }
    // Resetting lastStatus to -128 makes refreshState treat any effect state other than -128 as
    // changed, so it is re-added to the rebuilt pending set.
    lastStatus = -128;
    refreshState();
  }
  static public final void addPending(int slot)
  {
    int idx = readCell(1, slot, 0);
    // Table 1 column 0 decides where an id is stored. The value 2 appends it to the columnCache
    // list. Any other value names a single entry in slotValues, which the new id replaces.
    if (idx == 2)
    {
      columnCache[itemCount++] = slot;
    }
    else
    {
      slotValues[idx] = slot;
    }
  }
  static public final void removePending(int slot)
  {
    // -128 is the empty marker written by clearPending, so removing it does nothing.
    if (slot == -128)
    {
      return;
    }
    int idx = readCell(1, slot, 0);
    if (idx == 2)
    {
      for (int i = 0; i < itemCount; i++)
      {
        if (columnCache[i] == slot)
        {
          // Only the first matching id is removed, and later entries shift down by one.
          System.arraycopy(columnCache, i + 1, columnCache, i, columnCache.length - (i + 1));
          itemCount--;
          return;
        }
      }
    }
    else
    {
      slotValues[idx] = -128;
    }
  }
  static private final boolean hasPending()
  {
    byte[] mask = sceneItemMasks[currentScene];
    for (int row = 0; row < 8; row++)
    {
      byte bits = mask[row];
      int cellBase = row << 3;
      for (int col = 0; col < 8; col++)
      {
        if ((bits & 1 << col) != 0)
        {
          if (checkCondition(slotCondition(cellBase) & 0xFF))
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
    int idx = readCell(1, slot, 0);
    if (idx == 2)
    {
      boolean found = false;
      for (int i = 0; i < itemCount; i++)
      {
        if (columnCache[i] == slot)
        {
          found = true;
          break;
        }
      }
      if (found)
      {
        return true;
      }
    }
    else if (slotValues[idx] == slot)
    {
      return true;
    }
    return false;
  }
  static private final void updateTimer()
  {
    clock.update();
    baseTime = clock.time;
    // The deadline is only recomputed when condition 62 holds. Otherwise it keeps its previous
    // value.
    if (checkCondition(slotCondition(62) & 0xFF))
    {
      // The time limit is the unsigned upper 16 bits of column 1. For example, 0x01F40000 gives a
      // deadline 500 past baseTime. Zero means no limit.
      int limit = readCell(0, currentScene, 1) >>> 16;
      if (limit > 0)
      {
        deadline = baseTime + limit;
      }
      else
      {
        deadline = Integer.MAX_VALUE;
      }
    }
  }
  static private final void clearPending()
  {
    itemCount = 0;
    for (int i = 0; i < slotValues.length; i++)
    {
      slotValues[i] = -128;
    }
  }
  static public final void drawByType(int type, Graphics g, int x, int y, int w, int h, int val)
  {
    // Unknown types draw nothing.
    switch (type)
    {
    case 1:
      drawBeigeBox(g, x, y, w, h, val);
      return;
    case 2:
      drawWhiteBox(g, x, y, w, h, val);
      return;
    case 3:
      drawLevelMeter(g, x, y, w, h, val);
      return;
    case 4:
      drawLevelMeter(g, x, y, w, h, val);
      return;
    }
  }
  static public int scaleValue(int val)
  {
    // The result is val scaled by loadProgress[1]/loadProgress[0]. Slot 36 halves the ratio, and slot
    // 37 averages it with 1. With a ratio of 3/2 and val 100: default 150, slot 36 gives 75, slot
    // 37 gives 125.
    int numer = loadProgress[1];
    int denom = loadProgress[0];
    if (denom == 0)
    {
      // A zero denominator makes the ratio 1, so val comes back unscaled apart from the slot 36/37
      // adjustment.
      numer = denom = 1;
    }
    switch (currentScene)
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
    textBuffer.setLength(0);
    if (text != null)
    {
      textBuffer.append(text);
    }
  }
  // Full sine wave of period 512 built from a quarter-wave table
  static public final int sineLookup(int x)
  {
    // The table holds 129 entries because quadrants 1 and 3 read indices 1-128 (256-i and 512-i).
    // For example, x=640 masks to 128 and returns the peak sineTable[128]. Negative x also works
    // because of the mask.
    int i = x & 511;
    switch (i >> 7)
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
    cameraTargetX = clampTo(targetX, cameraMinX, cameraMaxX);
    // One pixel is 49152/16 = 3072 units, so the target sits 39 pixels (119808 units) above
    // targetY.
    cameraTargetY = clampTo(targetY - 39 * unitSize / 16, cameraMinY, cameraMaxY);
    // Each call closes speed/256 of the remaining gap. A gap of 1000 with speed 64 moves 250;
    // speed 256 snaps straight to the target.
    cameraX -= (cameraX - cameraTargetX) * speedX >> 8;
    cameraY -= (cameraY - cameraTargetY) * speedY >> 8;
  }
  static public final void startEffect(int fromX, int fromY, int toX, int toY, int sprite)
  {
    // A new effect is ignored while one is still active.
    if (!flyActive)
    {
      flyFromX = fromX;
      flyFromY = fromY;
      flyToX = toX;
      flyToY = toY;
      flySprite = sprite;
      flyActive = true;
      flyStartTime = clockTime();
    }
  }
  static public final int hashInt(int x)
  {
    // The mask clears the sign bit, so the hash is never negative.
    return (x ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF;
  }
  static public final void setSeed(int val)
  {
    randomSeed = val;
  }
  static public final int nextRandom(int range)
  {
    // The seed is advanced before hashing, so the same setSeed value always replays the same
    // sequence. The range must be positive, because % by zero throws ArithmeticException.
    randomSeed++;
    return hashInt(randomSeed) % range;
  }
  static public final void spawnSparks(int x, int y, int angle, int count)
  {
    int idx = spawnSprite((byte)13, x, y);
    if (idx != -1)
    {
      spriteValue[idx] = (byte)count;
      spriteParam[idx] = angle;
      spawnTime[idx] = clockTime();
    }
  }
  static public final void spawnDebris(int x, int y, int angle, int count)
  {
    int idx = spawnSprite((byte)14, x, y);
    if (idx != -1)
    {
      spriteValue[idx] = (byte)count;
      spriteParam[idx] = angle;
      spawnTime[idx] = clockTime();
    }
  }
  static public final void spawnGlitter(int x, int y, int count)
  {
    int idx = spawnSprite((byte)30, x, y);
    if (instance.secondCheatToggle)
    {
      // Doubling happens before the byte cast, so doubled counts above 127 wrap negative.
      count *= 2;
    }
    if (idx != -1)
    {
      spriteValue[idx] = (byte)count;
      spawnTime[idx] = clockTime();
    }
  }
  static public final void spawnEnemyRemains(int x, int y, int variant, int flip)
  {
    int idx = spawnSprite((byte)28, x, y);
    if (idx != -1)
    {
      spriteValue[idx] = (byte)variant;
      spriteParam[idx] = flip;
      animStart[idx] = frameCounter;
    }
    // A type-30 sprite with count 6 is spawned even when the frame sprite itself found no free
    // slot.
    spawnGlitter(x, y, 6);
  }
  static public final void spawnSmoke(int x, int y, int color)
  {
    int idx = spawnSprite((byte)22, x, y);
    if (idx != -1)
    {
      spriteValue[idx] = 5;
      spawnTime[idx] = clockTime();
      spriteTimer[idx] = color;
    }
  }
  static public final void spawnExplosion(int x, int y)
  {
    int idx = spawnSprite((byte)21, x, y);
    if (idx != -1)
    {
      spawnTime[idx] = clockTime();
      // Jolts the camera vertically by a random amount
      cameraY = clampTo(cameraY + (-100000 + randomBelow(200000)), cameraMinY, cameraMaxY);
    }
  }
  static public final int getSpriteDelay(int idx)
  {
    switch (spriteType[idx])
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
    switch (spriteType[idx])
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
      posX = new int[200];
      posY = new int[200];
      spriteParam = new int[200];
      spawnTime = new int[200];
      spriteTimer = new int[200];
      spriteType = new byte[200];
      spriteValue = new byte[200];
      spriteAnim = new byte[200];
      animStart = new int[200];
      active = new boolean[200];
      runStartCol = new int[15];
      runEndCol = new int[15];
      spritesAllocated = true;
    }
    clearSprites();
  }
  static public final int spawnSprite(byte type, int x, int y)
  {
    int idx = findFreeSlot();
    if (idx != -1)
    {
      // Every field is reset so a reused slot carries nothing from its previous sprite. Returns -1
      // when all 200 slots are taken.
      spriteType[idx] = type;
      posX[idx] = x;
      posY[idx] = y;
      spriteValue[idx] = 0;
      spriteParam[idx] = 0;
      spawnTime[idx] = 0;
      spriteTimer[idx] = 0;
      spriteAnim[idx] = 0;
      animStart[idx] = frameCounter;
      active[idx] = true;
      return idx;
    }
    return -1;
  }
  static public final void clearSprites()
  {
    for (int i = 0; i < 200; i++)
    {
      // Freeing a type-8 sprite also clears attacking.
      if (spriteType[i] == 8)
      {
        attacking = false;
      }
      // spriteType -1 marks a slot free for findFreeSlot and for both update loops.
      spriteType[i] = -1;
    }
    for (int i = 0; i < 15; i++)
    {
      runStartCol[i] = 0;
      runEndCol[i] = 0;
    }
  }
  static public final int findFreeSlot()
  {
    for (int i = 0; i < 200; i++)
    {
      if (spriteType[i] == -1)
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
    if (spriteAnim[idx] != anim)
    {
      spriteAnim[idx] = anim;
      animStart[idx] = frameCounter;
    }
  }
  static public final int getSpriteWidth(int idx)
  {
    switch (spriteType[idx])
    {
    case 1:
    case 12:
    case 16:
    case 18:
    case 20:
      return baseSpriteWidth >> 1;
    case 2:
      return baseSpriteWidth >> 1;
    case 3:
      return baseSpriteWidth >> 1;
    case 5:
      return baseSpriteWidth << 1;
    case 6:
    case 19:
      return baseSpriteWidth;
    case 7:
      return baseSpriteWidth >> 3;
    case 8:
      return baseSpriteWidth;
    case 9:
      return baseSpriteWidth;
    case 11:
      return baseSpriteWidth - (baseSpriteWidth >> 3);
    case 17:
      return baseSpriteWidth;
    }
    return baseSpriteWidth;
  }
  static public final int getSpriteHeight(int idx)
  {
    switch (spriteType[idx])
    {
    case 1:
    case 12:
    case 16:
    case 18:
    case 20:
      return baseSpriteHeight >> 1;
    case 2:
      return (baseSpriteHeight << 1) / 3;
    case 4:
      return baseSpriteHeight * 3;
    case 5:
    case 6:
    case 19:
      return baseSpriteHeight << 1;
    case 7:
      return baseSpriteHeight >> 3;
    case 8:
      return baseSpriteHeight;
    case 9:
    case 29:
      return baseSpriteHeight << 1;
    case 11:
      return baseSpriteHeight << 1;
    case 17:
      return baseSpriteHeight >> 2;
    }
    return baseSpriteHeight;
  }
  static public final boolean collidesWithPlayer(int idx)
  {
    int spriteX = posX[idx];
    int playerX = instance.playerX;
    int halfScreen = screenWidth >> 1;
    // Only sprites within half a screen of the player are tested
    if (spriteX >= playerX - halfScreen * unitSize / 16 && posX[idx] <= instance.playerX + (screenWidth >> 1) * unitSize / 16)
    {
      int left = instance.playerX - ((instance.playMode ? playerWidth : tallHeight) >> 1);
      int top = instance.playerY - (instance.getPlayerHeight() >> 1);
      int width = instance.playMode ? playerWidth : tallHeight;
      int height = instance.getPlayerHeight();
      if (instance.playMode)
      {
        // The compact hitbox drops 24576 units (8 pixels) from the top of the player box.
        top += 24576;
        height -= 24576;
      }
      int w = getSpriteWidth(idx);
      int h = getSpriteHeight(idx);
      int boxX = posX[idx] - (w >> 1);
      int boxY = posY[idx] - (h >> 1);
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
    int x1 = posX[idx1];
    int w2 = getSpriteWidth(idx2);
    int x2 = posX[idx2];
    // Unlike collidesWithPlayer, these boxes treat posX/posY as the top-left corner, not the
    // centre.
    if (x1 + w1 > x2 && x1 < x2 + w2)
    {
      int h1 = getSpriteHeight(idx1);
      int y1 = posY[idx1];
      int h2 = getSpriteHeight(idx2);
      int y2 = posY[idx2];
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
    int left = posX[idx] - (w >> 1) + (offsetInTiles ? 0 : offsetX);
    int top = posY[idx] - (h >> 1) + (offsetInTiles ? 0 : offsetY);
    // Positions become tile indices via 3072 units per pixel and 16 pixels per tile. For example,
    // 98304 units is 32 pixels, which is tile 2. The scanned range is clamped to the map.
    int firstCol = maxOf(0, left * 16 / unitSize / 16);
    int firstRow = maxOf(0, top * 16 / unitSize / 16);
    int lastCol = minOf(mapCols - 1, (left + w) * 16 / unitSize / 16);
    // topRowOnly scans only the row holding the box's top edge.
    int lastRow = topRowOnly ? firstRow : minOf(mapRows - 1, (top + h) * 16 / unitSize / 16);
    for (int gy = firstRow; gy <= lastRow; gy++)
    {
      for (int gx = firstCol; gx <= lastCol; gx++)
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
    int dx = targetX - posX[idx] >> 10;
    int dy = targetY - posY[idx] >> 10;
    // Dropping the low 10 bits before squaring keeps the squares small, at the cost of that
    // precision in the result.
    return fixedSqrt((int)(((long)dx * dx) >> 12) + (int)(((long)dy * dy) >> 12)) << 10;
  }
  static public final boolean isNearCamera(int idx)
  {
    int spriteX = posX[idx] * 16 / unitSize;
    int viewX = cameraX * 16 / unitSize;
    // The check is in pixels. Each sprite gets a 96-pixel margin against a window of 88 pixels
    // either side of the camera horizontally and 102 vertically.
    if (spriteX + 96 > viewX - 88 && spriteX - 96 < viewX + 88)
    {
      int spriteY = posY[idx] * 16 / unitSize;
      int viewY = cameraY * 16 / unitSize;
      if (spriteY + 96 > viewY - 102 && spriteY - 96 < viewY + 102)
      {
        return true;
      }
    }
    return false;
  }
  static public final boolean isInsideMap(int idx)
  {
    int px = posX[idx] * 16 / unitSize;
    // Sprites count as inside until they are 16 pixels past any map edge.
    if (px - 16 >= mapCols * 16 || px + 16 <= 0)
    {
      return false;
    }
    int py = posY[idx] * 16 / unitSize;
    if (py - 16 >= mapRows * 16 || py + 16 <= 0)
    {
      return false;
    }
    return true;
  }
  static public final void drawSpritesBehind()
  {
    for (int i = 0; i < 200; i++)
    {
      if (spriteType[i] == -1 || !active[i])
      {
        continue;
      }
      switch (spriteType[i])
      {
      case 1:
        drawPulsingObject(i);
        break;
      case 2:
        drawTremblingObject(i);
        break;
      case 3:
        drawPickup(i);
        break;
      case 6:
        drawCrawler(i);
        break;
      case 7:
        drawArrow(i);
        break;
      case 10:
        drawSelectionMarker(i);
        break;
      case 11:
        drawIcon(i);
        break;
      case 12:
        // Type 12 sprites are drawn only when mode is 1 (the story, where the hubs are).
        if (instance.mode == 1)
        {
          drawNearbyGlow(i);
        }
        break;
      case 16:
        drawTarget(i);
        break;
      case 18:
        drawTimerIcon(i);
        break;
      case 19:
        drawFlyer(i);
        break;
      case 26:
        drawDecoration(i);
        break;
      case 28:
        drawEnemyRemains(i);
        break;
      }
    }
  }
  static public final void drawSpritesInFront()
  {
    for (int i = 0; i < 200; i++)
    {
      if (spriteType[i] == -1 || !active[i])
      {
        continue;
      }
      switch (spriteType[i])
      {
      case 5:
        drawWalker(i);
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
        drawSpinner(i);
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
    if (backBuffer != null && (backBuffer.getWidth() != 192 || backBuffer.getHeight() != 224))
    {
      backBuffer = null;
    }
    if (backBuffer == null)
    {
      backBuffer = Image.createImage(192, 224);
      backGraphics = backBuffer.getGraphics();
    }
    bufferDirty = true;
  }
  static public final void releaseBuffer()
  {
    backBuffer = null;
    backGraphics = null;
  }
  static public final void requestRedraw()
  {
    bufferDirty = true;
  }
  static public final void markTileDirty(int x, int y)
  {
    if (isOutsideView(x, y))
    {
      return;
    }
    // Tile coordinates wrap into a 12x14 flag grid; x=13, y=15 sets flag 1*12+1 = 13.
    tileDirty[y % 14 * 12 + x % 12] = true;
  }



    public final void loadMapTiles()
    {
        // The character is bits 4..11 of progressFlags. It decides which start marker places the
        // player when playMode is off.
        final int character = instance.progressFlags >> 4 & 0xFF;
        int runIndex = 0;
        boolean inRun = false;
        for (int row = 0; row < mapRows; ++row)
        {
            for (int col = 0; col < mapCols; ++col)
            {
                final int tile = this.readCellAt(col, row);
                final int halfTile = 8;
                // counted up by the fall-through cases below to derive the subtype
                int characterShrink = 0;
                int subtypeShrink = 0;
                switch (tile)
                {
                    case 16:
                    {
                        if (instance.mode != 1)
                        {
                            // For example, col 2 gives (32 + 8) * 3072 = 122880, the tile's
                            // horizontal centre.
                            final int spriteId = this.spawnSprite((byte) 1, (16 * col + halfTile) * unitSize / 16, (16 * row + 8 + halfTile) * unitSize / 16);
                            if (spriteId != -1)
                            {
                                spriteParam[spriteId] = randomBelow(9999);
                            }
                        }
                        // This is counted even when mode 1 skips the sprite.
                        ++gemTotal;
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 8:
                    {
                        final int spawnX = (16 * col + halfTile) * unitSize / 16;
                        final int spawnY = (16 * row + halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 4, spawnX, spawnY);
                        if (spriteId != -1)
                        {
                            posY[spriteId] -= this.getSpriteHeight(spriteId) >> 1;
                        }
                        // With playMode on, tile 8 places the player. With it off, tile 9 does
                        // so for character 0 and tiles 10..13 for characters 1..4.
                        if (this.playMode)
                        {
                            this.playerX = spawnX;
                            // 24576 is 8 pixels in these units.
                            this.playerY = spawnY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 9:
                    {
                        final int spawnX = (16 * col + halfTile) * unitSize / 16;
                        final int spawnY = (16 * row + halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 29, spawnX, spawnY);
                        if (spriteId != -1)
                        {
                            posY[spriteId] -= this.getSpriteHeight(spriteId) >> 1;
                        }
                        if (!this.playMode && character == 0)
                        {
                            this.playerX = spawnX;
                            this.playerY = spawnY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    // Each horizontal run of tile 22 gets one index, runIndex, which advances
                    // only when the run ends. runStartCol holds the run's first column and runEndCol
                    // its last. Sprites spawned over the run take that index in spriteTimer, so
                    // updatePatrol and updateChase can turn at its ends.
                    case 22:
                    {
                        if (!inRun)
                        {
                            runStartCol[runIndex] = col;
                            inRun = true;
                        }
                        if (inRun)
                        {
                            if (this.readCellAt(col, row - 1) == 14)
                            {
                                final int spriteId = this.spawnSprite((byte) 5, (col * 16 + halfTile) * unitSize / 16, ((row - 1) * 16 - halfTile) * unitSize / 16);
                                if (spriteId != -1)
                                {
                                    spriteParam[spriteId] = 1;
                                    spriteTimer[spriteId] = runIndex;
                                    this.setSpriteAnim(spriteId, (byte) 0);
                                    spawnTime[spriteId] = 2;
                                }
                                this.writeCell(0, col, row - 1);
                            }
                            if (this.readCellAt(col, row - 1) == 24)
                            {
                                final int spriteId = this.spawnSprite((byte) 17, (col * 16 + halfTile) * unitSize / 16, ((row - 1) * 16 + halfTile + 4) * unitSize / 16);
                                this.writeCell(0, col, row - 1);
                                if (spriteId != -1)
                                {
                                    spriteValue[spriteId] = 1;
                                    spriteTimer[spriteId] = runIndex;
                                }
                            }
                            if (this.readCellAt(col + 1, row) != 22)
                            {
                                runEndCol[runIndex++] = col;
                                inRun = false;
                            }
                        }
                        this.writeCell(1, col, row);
                        break;
                    }
                    case 4:
                    {
                        // Tile 4 is not cleared here, unlike most markers.
                        this.spawnSprite((byte) 10, (16 * col + halfTile) * unitSize / 16, (16 * row + 16) * unitSize / 16);
                        break;
                    }
                    case 7:
                    {
                        final int spawnX = (col * 16 + halfTile) * unitSize / 16;
                        final int spawnY = row * 16 * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 3, spawnX, spawnY);
                        // The tile stays in the map when no sprite was spawned.
                        if (spriteId != -1)
                        {
                            spriteParam[spriteId] = randomBelow(9999);
                            this.writeCell(0, col, row);
                            break;
                        }
                        break;
                    }
                    case 2:
                    {
                        final int spawnX = (16 * col + halfTile) * unitSize / 16;
                        final int spawnY = (16 * row + halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 11, spawnX, spawnY);
                        if (spriteId != -1)
                        {
                            // Column and row are kept so updateCrumblingBlock can clear this tile
                            // when its countdown of 8 runs out.
                            spriteParam[spriteId] = col;
                            spawnTime[spriteId] = row;
                            spriteValue[spriteId] = 8;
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
                            final int spawnX = (col * 16 + halfTile) * unitSize / 16;
                            final int spawnY = (row * 16 - halfTile) * unitSize / 16;
                            final int spriteId = this.spawnSprite((byte) 5, spawnX, spawnY);
                            this.writeCell(0, col, row);
                            if (spriteId != -1)
                            {
                                spriteTimer[spriteId] = -1;
                                spriteParam[spriteId] = 1;
                                spawnTime[spriteId] = 2;
                                this.setSpriteAnim(spriteId, (byte) 0);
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
                        final int spawnX = (col * 16 + halfTile) * unitSize / 16;
                        final int spawnY = (row * 16 - halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 6, spawnX, spawnY);
                        this.writeCell(0, col, row);
                        if (spriteId != -1)
                        {
                            spriteParam[spriteId] = 8;
                            spawnTime[spriteId] = 1;
                            this.setSpriteAnim(spriteId, (byte) 0);
                            break;
                        }
                        break;
                    }
                    case 26:
                    {
                        final int spawnX = (col * 16 + halfTile) * unitSize / 16;
                        final int spawnY = (row * 16 - halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 19, spawnX, spawnY);
                        this.writeCell(0, col, row);
                        if (spriteId != -1)
                        {
                            spawnTime[spriteId] = 1;
                            this.setSpriteAnim(spriteId, (byte) 0);
                            break;
                        }
                        break;
                    }
                    case 10:
                        ++characterShrink;
                    case 11:
                        ++characterShrink;
                    case 12:
                        ++characterShrink;
                    case 13:
                    {
                        ++characterShrink;
                        // The fall-through counts the entry point, so tile 10 gives subtype 1, 11
                        // gives 2, 12 gives 3 and 13 gives 4.
                        final int subtype = 5 - characterShrink;
                        final int spawnX = (16 * col + halfTile) * unitSize / 16;
                        final int spawnY = (16 * row + halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 9, spawnX, spawnY);
                        if (spriteId != -1)
                        {
                            spriteValue[spriteId] = (byte) subtype;
                            posY[spriteId] -= this.getSpriteHeight(spriteId) >> 1;
                        }
                        if (character == subtype && !this.playMode)
                        {
                            this.playerX = spawnX;
                            this.playerY = spawnY - (this.getViewHeight() >> 1) + 24576;
                            this.moveCamera(this.playerX, this.playerY, 255, 255);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 17:
                        ++subtypeShrink;
                    case 18:
                        ++subtypeShrink;
                    case 19:
                        ++subtypeShrink;
                    case 20:
                        ++subtypeShrink;
                    case 21:
                    {
                        // Tile 21 adds nothing, so 17 gives subtype 0, 18 gives 1, 19 gives 2, 20
                        // gives 3 and 21 gives 4.
                        final int subtype = 4 - subtypeShrink;
                        final int spriteId = this.spawnSprite((byte) 12, (16 * col + halfTile) * unitSize / 16, (16 * row + halfTile) * unitSize / 16);
                        if (spriteId != -1)
                        {
                            spriteValue[spriteId] = (byte) subtype;
                            this.writeCell(0, col, row);
                            break;
                        }
                        break;
                    }
                    case 23:
                    {
                        // The loop ends only at a cell isSolid accepts. The sprite is then placed
                        // 3 rows above that cell.
                        int spawnRow = row + 1;
                        while (!this.isSolid(this.readCellAt(col, spawnRow)))
                        {
                            ++spawnRow;
                        }
                        spawnRow -= 3;
                        final int spawnX = (col * 16 + halfTile) * unitSize / 16;
                        final int spawnY = (spawnRow * 16 + halfTile) * unitSize / 16;
                        final int spriteId = this.spawnSprite((byte) 16, spawnX, spawnY);
                        if (spriteId != -1)
                        {
                            // spriteParam and spawnTime keep the marker point, and spriteTimer keeps the
                            // distance from it to the spawn point, matching the centre and radius
                            // updateOrbit reads.
                            spriteParam[spriteId] = spawnX;
                            spawnTime[spriteId] = (row * 16 + halfTile) * unitSize / 16;
                            spriteTimer[spriteId] = ((spawnTime[spriteId] - spawnY < 0) ? (-(spawnTime[spriteId] - spawnY)) : (spawnTime[spriteId] - spawnY));
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 25:
                    {
                        final int spriteId = this.spawnSprite((byte) 18, (16 * col + halfTile) * unitSize / 16, (16 * row + 16) * unitSize / 16);
                        if (spriteId != -1)
                        {
                            spriteParam[spriteId] = col;
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 27:
                    {
                        if (!bonusOwned)
                        {
                            this.spawnSprite((byte) 26, (col * 16 + halfTile) * unitSize / 16, row * 16 * unitSize / 16);
                        }
                        this.writeCell(0, col, row);
                        break;
                    }
                    case 6:
                    {
                        this.spawnSprite((byte) 2, (col * 16 + halfTile) * unitSize / 16, (row * 16 + halfTile + 4) * unitSize / 16);
                        this.writeCell(0, col, row);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing while invincible is set. playMode chooses between resetPlayer and the instance's
     * restartLevel.
     */
    public final void killPlayer()
    {
        if (this.invincible)
        {
            return;
        }
        noDeaths = false;
        if (this.playMode)
        {
            resetPlayer();
        }
        else
        {
            instance.restartLevel();
        }
        // Enters the death pose (4) only when not already in it.
        if (this.animState != 4)
        {
            this.setAnimState((byte)4);
        }
    }


    /**
     * Scans columns hitTileX through tileRight inclusive on row hitTileY - 1, clamped to 0.
     * killPlayer runs once for each tile 3 found.
     */
    public final void checkTrigger()
    {
        int i = this.hitTileX;
        while (i <= this.tileRight)
        {
            final int cellIndex = this.toIndex(i, maxOf(0, this.hitTileY - 1));
            if (this.readCell(cellIndex) == 3)
            {
                this.killPlayer();
            }
            ++i;
        }
    }

    // ---- Map cells: the current map is cellData, mapCols x mapRows, row-major, one byte a cell.

    public static final int toIndex(int col, int row)
    {
        return row * mapCols + col;
    }

    public static final boolean inBounds(int col, int row)
    {
        return col >= 0 && row >= 0 && col < mapCols && row < mapRows;
    }

    public static final int readCell(int index)
    {
        return cellData[index];
    }

    /**
     * Off the map the answer is open sky (0) above it and solid ground (code 1) beside and below
     * it, so the player stays inside and the downward search for tile 23 ends below the last row.
     */
    public static final int readCellAt(int col, int row)
    {
        if (inBounds(col, row))
        {
            return readCell(toIndex(col, row));
        }
        return row < 0 && col >= 0 && col < mapCols ? 0 : 1;
    }

    /**
     * The back buffer redraws the tile when it next draws the background.
     */
    public static final void writeCell(int value, int col, int row)
    {
        cellData[toIndex(col, row)] = (byte) value;
        markTileDirty(col, row);
    }

    /**
     * Solid: 1 (ground and walkways, which loadMapTiles makes of tile 22), 2 (crumbling block
     * while it stands), 5 and the terrain codes from 28 up. 0, the hazard 3, the hook 4 and the
     * markers 6..27 can be passed.
     */
    public static final boolean isSolid(int cell)
    {
        return cell == 1 || cell == 2 || cell == 5 || cell >= 28;
    }

    /**
     * True for a tile outside the 12x14 window that the back buffer holds. bufferCol and bufferRow
     * keep the window's top-left tile column and row from the last drawBackground.
     */
    public static final boolean isOutsideView(int x, int y)
    {
        return x < bufferCol || y < bufferRow || x >= bufferCol + 12 || y >= bufferRow + 14;
    }

    // ---- Levels: the map of every hub and level is a /db table, see startLevel().

    /**
     * Builds the map that the load just finished for. In play mode that is level
     * episode * 4 + door - 1 (door = bits 4..11 of progressFlags) in mode 1, otherwise the level
     * chosen in the level list; it is read from /db table 8 + level. Outside play mode it is the
     * hub of the episode, table 24 + episode. The table has mapCols one-byte columns and mapRows
     * rows; loadMapTiles then spawns the sprites and places the player.
     */
    public final void startLevel()
    {
        int table;
        if (this.playMode)
        {
            this.scoreSlot = this.mode == 1 ? (this.episode << 2) + (this.progressFlags >> 4 & 0xFF) - 1 : selectedLevel;
            table = 8 + this.scoreSlot;
            // Level music by parity, as command 9 loads it: slot 3 for even levels, 4 for odd.
            queueTrack(3 + (this.scoreSlot & 1));
        }
        else
        {
            // There are four hubs; after the last episode (4) the story goes to the menu and the
            // last hub stays laid out.
            table = 24 + minOf(this.episode, 3);
        }
        mapCols = tableColumns[table];
        mapRows = getDbRecordCount(table);
        for (int row = 0; row < mapRows; ++row)
        {
            for (int col = 0; col < mapCols; ++col)
            {
                cellData[toIndex(col, row)] = (byte) readCell(table, row, col);
            }
        }
        // The camera centre stays 88 by 102 pixels inside the map; the view reaches 110 pixels
        // below it (drawGameScreen draws the world 8 pixels higher). A map smaller than the view
        // keeps the camera at its minimum.
        cameraMaxX = maxOf(cameraMinX, (mapCols * 16 - 88) * unitSize / 16);
        cameraMaxY = maxOf(cameraMinY, (mapRows * 16 - 110) * unitSize / 16);
        initSprites();
        gemTotal = 0;
        gemsFound = 0;
        exitOpen = false;
        flashTime = 0;
        flyActive = false;
        this.motionState = 1;
        this.posture = 1;
        this.velocityX = 0;
        this.velocityY = 0;
        grabbedObject = -1;
        swingPower = 0;
        this.facingRight = savedFacingRight;
        this.setAnimState((byte) 0);
        this.loadMapTiles();
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        requestRedraw();
        if (!this.playMode && flySlot > 0 && flySlot < 5)
        {
            // Back in the hub after a level: its key flies from the player into its slot, which
            // drawItemSlots keeps empty until the flight ends.
            startEffect(this.playerX - (cameraX * 16 / unitSize - 88) * unitSize / 16, this.playerY - ((cameraY < cameraMinY) ? (cameraMinY * 16 / unitSize - 102) : (cameraY * 16 / unitSize - 102)) * unitSize / 16, (12 + 11 * flySlot) * unitSize / 16, 10 * unitSize / 16, 19);
        }
    }

    /**
     * Defaults. progress clears the story (resetGame) and the records of the level list;
     * settings switches sound and music on. Every call starts a run without deaths.
     */
    public final void resetLevel(boolean progress, boolean settings)
    {
        if (progress)
        {
            this.resetGame();
            this.completedLevels = 0;
            this.bestTime = 0;
            for (int level = 0; level < 16; ++level)
            {
                this.bestPickups[level] = 0;
            }
        }
        if (settings)
        {
            setSoundOn(true);
            setMusic(true);
        }
        noDeaths = true;
    }

    /**
     * The same reset as resetLevel; command 38 calls it with both flags false when a level run
     * starts.
     */
    public final void startLevel(boolean progress, boolean settings)
    {
        this.resetLevel(progress, settings);
    }

    /**
     * A new story: first episode, no door done and no door chosen (the hub starts at tile 9), no
     * time, no bonus. The records of the level list stay.
     */
    public final void resetGame()
    {
        this.episode = 0;
        this.progressFlags = 0;
        this.totalTime = 0;
        this.levelStarted = false;
        bonusOwned = false;
    }

    /**
     * Quitting a running level: the level clock stops, the sprites go and the back buffer is
     * freed; drawBackground makes a new one when the game is drawn again.
     */
    public static final void leaveGame()
    {
        AppTHQindi app = instance;
        app.levelClock.stop();
        app.clockState = 0;
        clearSprites();
        flyActive = false;
        releaseBuffer();
    }

    /**
     * The pause scene's pause: only the level clock stops; the scene handles the sound.
     */
    public final void pauseLevel()
    {
        this.pauseGame(false);
    }

    /**
     * A story game was started and its last episode is not finished, so it can be continued.
     */
    public final boolean hasSave()
    {
        return this.levelStarted && this.episode != 4;
    }

    // ---- Records of the level list, kept in bestPickups (one int per level 0..15).

    /**
     * The most pickups collected in level n.
     */
    public final int getBestPickups(int level)
    {
        return this.bestPickups[level];
    }

    /**
     * Called when a level's exit is reached: the level counts as completed in completedLevels and
     * keeps the higher of the old and the new pickup count.
     */
    public final void recordLevelResult(int level, int count)
    {
        this.completedLevels |= 1 << level;
        if (count > this.bestPickups[level])
        {
            this.bestPickups[level] = count;
        }
    }

    /**
     * The pickups (tile 16) in the map of level n, counted in its /db table.
     */
    public static final int countPickups(int level)
    {
        int total = 0;
        int rows = getDbRecordCount(8 + level);
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < tableColumns[8 + level]; ++col)
            {
                if (readCell(8 + level, row, col) == 16)
                {
                    ++total;
                }
            }
        }
        return total;
    }

    // ---- Player

    /**
     * The start tick restarts only on a change, as setSpriteAnim does for sprites.
     */
    public final void setAnimState(byte state)
    {
        if (this.animState != state)
        {
            this.animState = state;
            this.animFrame = frameCounter;
        }
    }

    /**
     * The body the map collision uses: standing or crouching height.
     */
    public final int getPlayerHeight()
    {
        return this.posture == 2 ? crouchHeight : standHeight;
    }

    /**
     * The same height: placing the player on a start marker must agree with the landing snap.
     */
    public final int getViewHeight()
    {
        return this.getPlayerHeight();
    }

    /**
     * True when a solid cell lies right under the player's feet.
     */
    public final boolean checkStanding()
    {
        int row = (this.playerY + (this.getPlayerHeight() >> 1)) / unitSize;
        for (int col = (this.playerX - (playerWidth >> 1)) / unitSize; col <= (this.playerX + (playerWidth >> 1) - 1) / unitSize; ++col)
        {
            if (isSolid(readCellAt(col, row)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the left or right edge of the player's box against the map. On a hit hitTileX is set
     * so the caller can put the edge just past the wall: the column right of a left wall, the
     * wall's own column for a right wall.
     */
    public final boolean hitsWall(boolean left)
    {
        int x = this.playerX + (left ? -(playerWidth >> 1) : playerWidth >> 1);
        int col = x < 0 ? -1 : x / unitSize;
        int height = this.getPlayerHeight();
        // The feet are left out: on a landing update they have already sunk into the floor row,
        // which must not stop the player sideways.
        for (int row = (this.playerY - (height >> 1)) / unitSize; row <= (this.playerY + (height >> 2)) / unitSize; ++row)
        {
            if (isSolid(readCellAt(col, row)))
            {
                this.hitTileX = left ? col + 1 : col;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the bottom (or, with head, the top) edge of the player's box against the map. It sets
     * hitTileY to that edge's row and hitTileX..tileRight to the columns under the player, which
     * the landing snap and checkTrigger use.
     */
    public final boolean hitsGround(boolean head)
    {
        int height = this.getPlayerHeight();
        int y = head ? this.playerY - (height >> 1) : this.playerY + (height >> 1);
        this.hitTileY = y < 0 ? -1 : y / unitSize;
        this.hitTileX = (this.playerX - (playerWidth >> 1)) / unitSize;
        this.tileRight = (this.playerX + (playerWidth >> 1) - 1) / unitSize;
        for (int col = this.hitTileX; col <= this.tileRight; ++col)
        {
            if (isSolid(readCellAt(col, this.hitTileY)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The hook (type 10) nearest to the player's hand, above it and within 4 tiles, or -1. With
     * grab the hand becomes the rope's grab point.
     */
    public final int findGrabTarget(boolean grab)
    {
        int handX = this.playerX;
        int handY = this.playerY - (this.getPlayerHeight() >> 1);
        int target = -1;
        int nearest = 4 * unitSize + 1;
        for (int i = 0; i < 200; ++i)
        {
            if (spriteType[i] == 10 && active[i] && posY[i] < handY)
            {
                int distance = distanceTo(handX, handY, i);
                if (distance < nearest)
                {
                    nearest = distance;
                    target = i;
                }
            }
        }
        if (grab && target != -1)
        {
            grabPointX = handX;
            grabPointY = handY;
        }
        return target;
    }

    /**
     * Hanging from the hook grabbedObject: the hand (grabPointX/Y) swings on the rope as a
     * pendulum, up and down climb, and the velocity is set so that updatePlayer's move brings the
     * player under the hand.
     */
    public final void updateHanging(int moveY)
    {
        if (hangDelay > 0)
        {
            --hangDelay;
        }
        // The thrown rope unrolls over 8 updates; paintScene draws it at 1024 - swingPower.
        swingPower = maxOf(0, swingPower - 128);
        // The rope's length, measured in 64ths of a unit: fixedSqrt returns 64 times the root,
        // which gives it back in units. Up shortens the rope and down lengthens it, between one
        // tile and the grab reach.
        int dx = grabPointX - posX[grabbedObject] >> 6;
        int dy = grabPointY - posY[grabbedObject] >> 6;
        int length = clampTo(fixedSqrt(dx * dx + dy * dy) + (moveY << 1), unitSize, 4 * unitSize);
        // Gravity turns the rope toward straight down (angle 128) with the cosine of its angle.
        // swingTimer is the turn rate in 1/256 angle units per update; 955 is the gravity of 3000
        // per update on that scale (3000 * 256 * 512 / 2pi / 65536).
        swingTimer += (int) ((long) sineLookup(swingAngle + 128) * 955 / length);
        swingTimer -= swingTimer >> 6;
        swingAngle = swingAngle + (swingTimer + 128 >> 8) & 511;
        grabPointX = posX[grabbedObject] + (int) ((long) length * sineLookup(swingAngle + 128) >> 16);
        grabPointY = posY[grabbedObject] + (int) ((long) length * sineLookup(swingAngle) >> 16);
        this.velocityX = grabPointX - this.playerX;
        this.velocityY = grabPointY + (this.getPlayerHeight() >> 1) - this.playerY;
    }

    /**
     * Death outside play mode: the same restart as resetPlayer, without its checkpoint copy of
     * bonusOwned.
     */
    public final void restartLevel()
    {
        this.motionState = 1;
        attacking = false;
        grabbedObject = -1;
        setPending(67);
    }

    // ---- Sprites, once per update

    /**
     * Right after the player's move: what the player collects or enters.
     */
    public final void checkPickups()
    {
        for (int i = 0; i < 200; ++i)
        {
            if (spriteType[i] == -1 || !active[i])
            {
                continue;
            }
            switch (spriteType[i])
            {
                case 1:
                    updateGem(i);
                    break;
                case 3:
                    updateKey(i);
                    break;
                case 26:
                    updateBonus(i);
                    break;
                case 4:
                    this.updateExit(i);
                    break;
                case 9:
                    this.checkLevelDoor(i);
                    break;
                case 29:
                    this.checkFinalDoor(i);
                    break;
            }
        }
    }

    /**
     * After the player: enemies, hazards and shots near the camera move. A sprite more than 16
     * pixels off the map is freed.
     */
    public final void updateEnemies()
    {
        for (int i = 0; i < 200; ++i)
        {
            if (spriteType[i] == -1 || !active[i])
            {
                continue;
            }
            if (!isInsideMap(i))
            {
                if (spriteType[i] == 8)
                {
                    attacking = false;
                }
                spriteType[i] = -1;
                continue;
            }
            if (!isNearCamera(i))
            {
                continue;
            }
            switch (spriteType[i])
            {
                case 5:
                    this.updateChase(i);
                    break;
                case 6:
                    this.updateAttack(i);
                    break;
                case 7:
                    this.updateArrow(i);
                    break;
                case 8:
                {
                    // The player's lash: its tip runs out by spriteParam for the 4 updates counted
                    // in spawnTime, swingPower unrolls the rope paintScene draws, and an enemy the
                    // tip touches dies as under a stomp.
                    posX[i] += spriteParam[i];
                    swingPower = 1023 - (--spawnTime[i] << 8);
                    for (int j = 0; j < 200; ++j)
                    {
                        if ((spriteType[j] == 5 || spriteType[j] == 6 || spriteType[j] == 19) && active[j] && spritesOverlap(i, j))
                        {
                            spawnEnemyRemains(posX[j], posY[j], spriteType[j], spriteValue[j]);
                            spriteType[j] = -1;
                            spawnDebris(posX[j], posY[j], 256, 5);
                        }
                    }
                    if (spawnTime[i] <= 0)
                    {
                        attacking = false;
                        spriteType[i] = -1;
                    }
                    break;
                }
                case 11:
                    this.updateCrumblingBlock(i);
                    break;
                case 16:
                    this.updateOrbit(i);
                    break;
                case 17:
                    this.updatePatrol(i);
                    break;
                case 18:
                    this.updateBlink(i);
                    break;
                case 19:
                    this.updateCharge(i);
                    break;
                case 20:
                {
                    // The ball thrown by type 19 flies like the arrow (updateArrow), but spriteValue
                    // holds its spin step: on landing spriteParam goes to 0, which stops
                    // drawSpinner, and it lies there for the spriteTimer updates it was thrown with.
                    if (collidesWithMap(i, 0, 0, false, true))
                    {
                        if (spriteParam[i] != 0)
                        {
                            spawnDebris(posX[i], posY[i], 256, 5);
                            spriteParam[i] = 0;
                        }
                        if (--spriteTimer[i] <= 0)
                        {
                            spriteType[i] = -1;
                        }
                    }
                    else
                    {
                        posX[i] += spriteParam[i];
                        posY[i] += spawnTime[i];
                        spawnTime[i] += 375;
                        if (collidesWithPlayer(i))
                        {
                            spriteType[i] = -1;
                            this.killPlayer();
                        }
                    }
                    break;
                }
                case 27:
                    this.updateDash(i);
                    break;
            }
        }
    }

    // ---- Tiles behind the objects

    /**
     * Draws the map in screen coordinates, the view of drawGameScreen. The back buffer caches a
     * 12x14-tile window, each tile at (col % 12, row % 14); a tile is redrawn when the whole
     * buffer is stale, when it has just scrolled into the window, or when markTileDirty flagged it.
     * A cell is drawn on black as frame `code` of the tile outfit (9 in a hub, 11 in even levels,
     * 4 in odd levels); the crumbling block 2 is drawn by its sprite, so its cell shows frame 0.
     * The window is then copied to the screen in up to four pieces.
     */
    public static final void drawBackground(Graphics g)
    {
        if (backBuffer == null)
        {
            createBuffer();
        }
        int left = cameraX * 16 / unitSize - 88;
        int top = (cameraY < cameraMinY ? cameraMinY : cameraY) * 16 / unitSize - 102 + 8;
        int firstCol = left >> 4;
        int firstRow = top >> 4;
        int outfit = !instance.playMode ? 9 : ((instance.scoreSlot & 1) == 0 ? 11 : 4);
        for (int row = firstRow; row < firstRow + 14; ++row)
        {
            for (int col = firstCol; col < firstCol + 12; ++col)
            {
                int flag = row % 14 * 12 + col % 12;
                if (bufferDirty || isOutsideView(col, row) || tileDirty[flag])
                {
                    int x = col % 12 * 16;
                    int y = row % 14 * 16;
                    int cell = readCellAt(col, row);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(x, y, 16, 16);
                    drawSpriteOffset(backGraphics, outfit, x, y, cell == 2 ? 0 : cell);
                    tileDirty[flag] = false;
                }
            }
        }
        bufferCol = firstCol;
        bufferRow = firstRow;
        bufferDirty = false;
        int srcX = firstCol % 12 * 16;
        int srcY = firstRow % 14 * 16;
        int x = -(left & 15);
        int y = -(top & 15);
        // Transform 0 is no transform, anchor 20 is TOP | LEFT.
        g.drawRegion(backBuffer, srcX, srcY, 192 - srcX, 224 - srcY, 0, x, y, 20);
        if (srcX > 0)
        {
            g.drawRegion(backBuffer, 0, srcY, srcX, 224 - srcY, 0, x + 192 - srcX, y, 20);
        }
        if (srcY > 0)
        {
            g.drawRegion(backBuffer, srcX, 0, 192 - srcX, srcY, 0, x, y + 224 - srcY, 20);
            if (srcX > 0)
            {
                g.drawRegion(backBuffer, 0, 0, srcX, srcY, 0, x + 192 - srcX, y + 224 - srcY, 20);
            }
        }
    }

    public static void updateGem(final int slot)
    {
        // Addition binds before the shift. The phase (spriteParam + frameCounter) << 5 is masked to
        // 0..511 and advances 32 per frame, so the path repeats every 16 frames, with spriteParam
        // offsetting each sprite. Y reads 128 steps further on, so its index runs from 128 to 639,
        // and sineLookup must accept values past 511.
        posY[slot] += sineLookup((spriteParam[slot] + frameCounter << 5 & 0x1FF) + 128) >> 6;
        posX[slot] += sineLookup(spriteParam[slot] + frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(slot))
        {
            spawnSmoke(posX[slot], posY[slot], 16768512);
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
            // Each pickup adds one to gemsFound, which updateExit stores.
            ++gemsFound;
        }
    }

    public static void updateKey(final int slot)
    {
        posY[slot] += sineLookup((spriteParam[slot] + frameCounter << 5 & 0x1FF) + 128) >> 6;
        posX[slot] += sineLookup(spriteParam[slot] + frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(slot))
        {
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
            // exitOpen lets updateExit finish the level on contact.
            exitOpen = true;
            flashTime = 25;
            // The camera's pixel position minus 88 for X, or minus 102 for Y (with cameraY taken
            // as at least cameraMinY), is converted back to 3072 units and subtracted. This
            // gives the sprite's offset from that point.
            startEffect(posX[slot] - (cameraX * 16 / unitSize - 88) * unitSize / 16, posY[slot] - ((cameraY < cameraMinY) ? (cameraMinY * 16 / unitSize - 102) : (cameraY * 16 / unitSize - 102)) * unitSize / 16, 21504, 18 * unitSize / 16, 19);
        }
    }

    public static void updateBonus(final int slot)
    {
        posY[slot] += sineLookup((spriteParam[slot] + frameCounter << 5 & 0x1FF) + 128) >> 6;
        posX[slot] += sineLookup(spriteParam[slot] + frameCounter << 5 & 0x1FF) >> 6;
        if (collidesWithPlayer(slot))
        {
            startEffect(posX[slot] - (cameraX * 16 / unitSize - 88) * unitSize / 16, posY[slot] - ((cameraY < cameraMinY) ? (cameraMinY * 16 / unitSize - 102) : (cameraY * 16 / unitSize - 102)) * unitSize / 16, 24576, 30720, 23);
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
            // bonusOwned stops loadMapTiles from spawning tile 27's sprite.
            bonusOwned = true;
            flySlot = 5;
        }
    }

    /**
     * With exitOpen set, touching the sprite sets pending 66 and stores gemsFound through
     * recordLevelResult. In mode 1 it also unlocks the current character and writes that character
     * to flySlot. Without exitOpen, the turn ends only when playMode and exitFatal are both
     * set.
     */
    public final void updateExit(final int slot)
    {
        if (exitOpen)
        {
            if (!this.collidesWithPlayer(slot))
            {
                return;
            }
            this.setPending(66);
            newRecord = (gemsFound > instance.getBestPickups(selectedLevel));
            instance.recordLevelResult(this.scoreSlot, gemsFound);
            dirtyB = true;
            if (instance.mode == 1)
            {
                instance.markLevelDone(instance.progressFlags >> 4 & 0xFF);
                flySlot = (instance.progressFlags >> 4 & 0xFF);
                return;
            }
        }
        else if (this.playMode && exitFatal)
        {
            this.killPlayer();
        }
    }

    /**
     * While spriteValue is positive it counts down, and the count starts only on player contact: at 8
     * contact is required, below 8 it is not. It also counts only while the player is above the
     * sprite or velocityY is positive. At zero, the tile stored in spriteParam/spawnTime is cleared, and
     * spriteParam is reused as the start frame of the fall.
     */
    public final void updateCrumblingBlock(final int slot)
    {
        if (spriteValue[slot] > 0)
        {
            if ((this.playerY - posY[slot] < 0 || this.velocityY > 0) && (this.collidesWithPlayer(slot) || spriteValue[slot] < 8))
            {
                --spriteValue[slot];
                if (spriteValue[slot] == 0)
                {
                    this.writeCell(0, spriteParam[slot], spawnTime[slot]);
                    spriteParam[slot] = frameCounter;
                    return;
                }
            }
        }
        else
        {
            if (this.collidesWithMap(slot, 0, 0, false, true))
            {
                this.spawnDebris(posX[slot], posY[slot] + (this.getSpriteHeight(slot) >> 1), 256, 7);
                if (spriteType[slot] == 8)
                {
                    attacking = false;
                }
                spriteType[slot] = -1;
            }
            // The step grows by 3000 for each frame since the start frame, so the drop
            // accelerates.
            posY[slot] += 3000 * (frameCounter - spriteParam[slot]);
        }
    }

    public final void checkLevelDoor(final int slot)
    {
        if (!this.collidesWithPlayer(slot))
        {
            return;
        }
        // Only the sign matters here. setCurrentLevelIndex runs on every touching frame, before the input
        // test.
        final int moveY = this.dpadY(this.readKeys(false) | this.forcedInput) * unitSize / 16;
        instance.setCurrentLevelIndex(spriteValue[slot]);
        if (moveY < 0)
        {
            if (!instance.isLevelDone(spriteValue[slot]))
            {
                this.setPending(71);
                return;
            }
            this.textId = 91;
            this.itemIndex = 18;
            this.setPending(68);
        }
    }

    public final void checkFinalDoor(final int slot)
    {
        if (!this.collidesWithPlayer(slot))
        {
            return;
        }
        if (this.dpadY(this.readKeys(false) | this.forcedInput) * unitSize / 16 < 0)
        {
            if (instance.allLevelsDone())
            {
                this.setPending(66);
            } else
            {
                this.textId = 92;
                this.itemIndex = 18;
                this.setPending(68);
            }
        }
    }

    /**
     * The hazard is live while spriteValue is 1. With a phase, it starts when frameCounter - 3 * spriteParam
     * is a multiple of 40 and sets spawnTime to 7, then stays live for 5 contact checks (spawnTime 7
     * down to 3). Integer.MIN_VALUE sets spriteValue again each frame before the check, so the hazard
     * is always live.
     */
    public final void updateBlink(final int slot)
    {
        if (spriteParam[slot] != Integer.MIN_VALUE)
        {
            if ((frameCounter - spriteParam[slot] * 3) % 40 == 0)
            {
                spawnTime[slot] = 7;
                spriteValue[slot] = 1;
            }
        }
        else
        {
            spriteValue[slot] = 1;
        }

        if (spriteValue[slot] == 1 && this.collidesWithPlayer(slot)) this.killPlayer();
        if (spawnTime[slot] > 0) --spawnTime[slot];
        if (spawnTime[slot] < 3) spriteValue[slot] = 0;
    }

    public final void updatePatrol(final int slot)
    {
        // spriteValue 1 moves right and anything else moves left. 3000 per frame is just under one
        // pixel.
        posX[slot] += ((spriteValue[slot] == 1) ? 1 : -1) * 3000;
        final int run = spriteTimer[slot];
        // spriteTimer -1 means no run, so the sprite never turns on its own.
        if (run != -1)
        {
            // The bounds are the pixel centres of the run's end tiles, compared with posX in
            // pixels.
            final int leftX = runStartCol[run] * 16 + 8;
            int rightX = runEndCol[run] * 16 + 8;
            final int pixelX = posX[slot] * 16 / unitSize;
            if (pixelX < leftX)
            {
                spriteValue[slot] = 1;
            }

            if (pixelX > rightX)
            {
                spriteValue[slot] = 0;
            }
        }
        if (this.collidesWithPlayer(slot)) this.killPlayer();
    }

    public final void updateOrbit(final int slot)
    {
        // The angle itself comes from sineLookup, so it swings back and forth instead of advancing
        // steadily.
        final int angle = sineLookup(frameCounter * 10) >> 10;
        final int centerX = spriteParam[slot];
        final int centerY = spawnTime[slot];
        final int radius = spriteTimer[slot];
        // The product is formed in long before the shift, so a radius in 3072-per-pixel units does
        // not overflow int.
        posX[slot] = centerX + (int)((long)radius * (sineLookup(angle) >> 4) >> 12);
        posY[slot] = centerY + (int)((long)radius * (sineLookup(angle + 128) >> 4) >> 12);
        if (this.collidesWithPlayer(slot)) this.killPlayer();
    }

    public final void updateChase(final int slot)
    {
        final int dx = posX[slot] - this.playerX;
        // Chasing runs only within 600000 units horizontally, while the post-hit count spriteValue is 0
        // and spriteAnim is not 4.
        if (((dx < 0) ? (-dx) : dx) < 600000 && spriteValue[slot] == 0 && spriteAnim[slot] != 4)
        {
            final boolean wallAhead = this.collidesWithMap(slot, (spriteParam[slot] == 1) ? (this.getSpriteWidth(slot) >> 2) : (-(this.getSpriteWidth(slot) >> 2)), 0, false, false);
            // The sprite turns back at a wall a quarter sprite width ahead, or where the probe at
            // (±1, 3) finds no map. spriteParam holds the direction, 1 for right and 0 for left, so 1 -
            // spriteParam flips it.
            final boolean groundAhead = this.collidesWithMap(slot, (spriteParam[slot] == 1) ? 1 : -1, 3, true, true);
            if (wallAhead || !groundAhead)
            {
                spriteParam[slot] = 1 - spriteParam[slot];
                this.setSpriteAnim(slot, (byte) 0);
            }
            else if (spriteAnim[slot] == 0 || spriteAnim[slot] == 1)
            {
                this.setSpriteAnim(slot, (byte)2);
            }
            int speed = 2;
            final int directionBefore = spriteParam[slot];
            final int dy = posY[slot] - this.playerY;
            final int absDx = (dx < 0) ? (-dx) : dx;
            boolean nearPlayer = false;
            // Close to the player, the sprite faces them and speed rises from 2 to 3, taking the
            // speed from 4000 to 6000 per frame. The span bounds are then ignored.
            if (absDx < 300000 && (((dy < 0) ? (-dy) : dy) < 150000))
            {
                if (dx < 0)
                {
                    spriteParam[slot] = 1;
                } else
                {
                    spriteParam[slot] = 0;
                }
                speed = 3;
                nearPlayer = true;
            }
            final int run = spriteTimer[slot];
            if (run != -1 && !nearPlayer)
            {
                // posX * 16 / 49152 / 16 is the tile column: 122880 gives pixel 40, which is
                // column 2.
                final int column = maxOf(0, posX[slot] * 16 / unitSize / 16);
                if (column < runStartCol[run])
                {
                    spriteParam[slot] = 1;
                }
                if (column > runEndCol[run])
                {
                    spriteParam[slot] = 0;
                }
            }
            // A sprite that changed direction this frame does not move, so each turn costs one
            // frame.
            if (directionBefore == spriteParam[slot]) posX[slot] += ((spriteParam[slot] == 1) ? 1 : -1) * 2000 * speed;
            if (this.collidesWithPlayer(slot))
            {
                this.setSpriteAnim(slot, (byte) 1);
                spriteValue[slot] = 15;
            }
        }

        // A hit sets spriteValue to 15. At 11 it spawns type 27 and jumps to 10, staying at 11 to retry
        // while the spawn fails. Chasing resumes at 0.
        if (spriteValue[slot] > 0)
        {
            if (spriteValue[slot] == 0xB)
            {
                final int spriteId = this.spawnSprite((byte) 27, posX[slot], posY[slot]);
                if (spriteId != -1)
                {
                    spriteParam[spriteId] = spriteParam[slot];
                    spriteValue[slot] = 10;
                }
            }
            else if (spriteValue[slot] > 0)
            {
                --spriteValue[slot];
            }
        }

        // Touching this sprite only matters while the player attacks with motionState 1 and
        // playMode is off. Unlike updateAttack, it never ends the turn.
        if (!this.collidesWithPlayer(slot) || this.playMode || this.motionState != 1)
        {
            return;
        }
        this.spawnEnemyRemains(posX[slot], posY[slot], 5, spriteValue[slot]);
        if (spriteType[slot] == 8)
        {
            attacking = false;
        }
        spriteType[slot] = -1;
        this.spawnDebris(posX[slot], posY[slot], 256, 5);
    }

    public final void updateDash(final int slot)
    {
        int direction;
        if (spriteParam[slot] == 0)
        {
            direction = -1;
        }
        else
        {
            direction = 1;
        }
        // spawnTime 0 means the start X has not been recorded yet, so it is taken on the first
        // update.
        if (spawnTime[slot] == 0)
        {
            spawnTime[slot] = posX[slot];
        }
        posX[slot] += direction * 10000;
        if (this.collidesWithPlayer(slot))
        {
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
            this.killPlayer();
        }
        final int travelled = spawnTime[slot] - posX[slot];
        // At 10000 per frame, the distance passes 50000 on the sixth frame, and the slot is
        // finished.
        if (((travelled < 0) ? (-travelled) : travelled) > 50000)
        {
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
        }
    }

    public final void updateAttack(final int slot)
    {
        final int dx = posX[slot] - this.playerX;
        final int dy = posY[slot] - this.playerY;
        // 0 when the sprite is right of the player, 1 otherwise.
        final boolean rightOfPlayer = dx > 0;
        if (rightOfPlayer)
        {
            spriteValue[slot] = 0;
        }
        else
        {
            spriteValue[slot] = 1;
        }
        final int absDx = (dx < 0) ? (-dx) : dx;
        if (absDx >= 330000)
        {
            return;
        }
        if (((dy < 0) ? (-dy) : dy) >= 200000 || spriteAnim[slot] == 4)
        {
            return;
        }
        // spriteParam is the fire timer. After a shot it resets to 55, and it only counts down while
        // the player is within 330000 by 200000.
        if (spriteParam[slot] < 1)
        {
            final int spriteId = this.spawnSprite((byte) 7, posX[slot] + (rightOfPlayer ? -50000 : 50000), posY[slot] - this.getSpriteHeight(slot) / 3);
            if (spriteId != -1)
            {
                spriteParam[spriteId] = (rightOfPlayer ? -25000 : 25000);
                spawnTime[spriteId] = -2800;
            }
            this.setSpriteAnim(slot, (byte) 2);
            spriteParam[slot] = 55;
        }
        else if (spriteParam[slot] < 13)
        {
            this.setSpriteAnim(slot, (byte) 1);
        }
        if (spriteParam[slot] > 0)
        {
            --spriteParam[slot];
        }
        if (this.collidesWithPlayer(slot))
        {
            if (!this.playMode && this.motionState == 1)
            {
                this.spawnEnemyRemains(posX[slot], posY[slot], 6, spriteValue[slot]);
                if (spriteType[slot] == 8)
                {
                    attacking = false;
                }
                spriteType[slot] = -1;
                this.spawnDebris(posX[slot], posY[slot], 256, 5);
            }
            else
            {
                this.killPlayer();
            }
        }
    }

    public final void updateCharge(final int slot)
    {
        final int dx = posX[slot] - this.playerX;
        final int dy = posY[slot] - this.playerY;
        final boolean rightOfPlayer = dx > 0;
        if (rightOfPlayer)
        {
            spriteValue[slot] = 0;
        }
        else
        {
            spriteValue[slot] = 1;
        }
        // Fires only when the horizontal distance is between minDist and maxDist and the vertical
        // distance is within 300000.
        int minDist = 120000;
        final int maxDist = 400000;
        // projectile speed scales with the horizontal distance to the player
        int shotSpeed = (dx < 0 ? -dx : dx) / 20;
        // When the sprite is left of a player in mode 1, facingRight scales the speed by 5/2.
        // Otherwise the speed is divided first, then doubled, and the minimum range rises to
        // 300000. For |dx| = 200000, shotSpeed is 10000, which becomes 25000 or 4000.
        if (!rightOfPlayer && this.animState == 1)
        {
            if (this.facingRight)
            {
                shotSpeed = shotSpeed * 5 / 2;
            }
            else
            {
                shotSpeed = shotSpeed / 5 * 2;
                minDist = minDist * 5 / 2;
            }
        }
        inRange:
        {
            if (((dx < 0) ? (-dx) : dx) < maxDist)
            {
                if (((dx < 0) ? (-dx) : dx) > minDist)
                {
                    if (((dy < 0) ? (-dy) : dy) < 300000)
                    {
                        if (spriteParam[slot] < 25 && spriteAnim[slot] == 0)
                        {
                            this.setSpriteAnim(slot, (byte) 2);
                        }
                        if (spriteParam[slot] < 1)
                        {
                            final int spriteId = this.spawnSprite((byte) 20, posX[slot], posY[slot] - (this.getSpriteHeight(slot) >> 1));
                            if (spriteId != -1)
                            {
                                spriteParam[spriteId] = (!rightOfPlayer ? (sineLookup(180) >> 4) : (-sineLookup(180) >> 4));
                                spawnTime[spriteId] = sineLookup(308) >> 4;
                                // Only the horizontal step is scaled by shotSpeed, with a 12-bit
                                // shift. spawnTime keeps sineLookup(308) >> 4.
                                spriteParam[spriteId] = (int)((long)shotSpeed * spriteParam[spriteId] >> 12);
                                spriteTimer[spriteId] = 40;
                                animStart[spriteId] = 262144;
                                spriteValue[spriteId] = (!rightOfPlayer ? (byte)-128 : (byte)127);
                            }
                            spriteParam[slot] = 50;
                            this.setSpriteAnim(slot, (byte) 1);
                        }
                        if (spriteParam[slot] > 0)
                        {
                            --spriteParam[slot];
                        }
                        break inRange;
                    }
                }
            }
            // Out of range, the timer runs down only to 8, so a shot follows soon after the player
            // enters range instead of after the full 50.
            if (spriteParam[slot] > 8)
            {
                --spriteParam[slot];
            }
        }
        if (!this.collidesWithPlayer(slot))
        {
            return;
        }
        if (!this.playMode && this.motionState == 1)
        {
            this.spawnEnemyRemains(posX[slot], posY[slot], 19, spriteValue[slot]);
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
            this.spawnDebris(posX[slot], posY[slot], 256, 5);
        }
        else
        {
            this.killPlayer();
        }
    }

    /**
     * Airborne with spriteValue 0, the sprite moves by spriteParam and spawnTime, and spawnTime gains 375 per
     * frame. spriteValue counts frames touching the map: the effect plays on the first, and the slot
     * finishes after 30. Once spriteValue is positive, the sprite never moves again.
     */
    public final void updateArrow(final int slot)
    {
        if (this.collidesWithMap(slot, 0, 0, false, true))
        {
            if (spriteValue[slot] == 0)
            {
                this.spawnDebris(posX[slot], posY[slot], 256, 5);
            }
            ++spriteValue[slot];
        }
        else
        {
            if (spriteValue[slot] == 0)
            {
                posX[slot] += spriteParam[slot];
                posY[slot] += spawnTime[slot];
                spawnTime[slot] += 375;
                if (this.collidesWithPlayer(slot))
                {
                    if (spriteType[slot] == 8)
                    {
                        attacking = false;
                    }
                    spriteType[slot] = -1;
                    this.killPlayer();
                }
            }
        }
        if (spriteValue[slot] > 30)
        {
            if (spriteType[slot] == 8)
            {
                attacking = false;
            }
            spriteType[slot] = -1;
        }
    }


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
        int moveX = dpadX(input) * 2400;
        // A vertical step is half a horizontal one: 1200 units against 2400. Walking sets
        // velocityX to 4*2400 = 9600 units, about 3 pixels per update.
        int moveY = dpadY(input) * 2400 >> 1;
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
            queueTrack(2);
            queueTrack(5);
            grabbedObject = target;
            // computeAngle takes dx in the high 32 bits and dy in the low 32. dy is masked with
            // 0xffffffff so a negative value does not sign-extend over dx.
            swingAngle = computeAngle((long) (grabPointX - posX[target]) << 32 | grabPointY - posY[target] & 0xffffffffL);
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
                    queueTrack(1);
                } else if (moveX < 0) {
                    motionState = 1;
                    velocityX = -12000;
                    velocityY = -6000;
                    grabbedObject = -1;
                    facingRight = false;
                    setAnimState((byte) 9);
                    queueTrack(1);
                }
            }
        }
        if ((isFirePressed() || fireLatched) && motionState == 2 && !attacking && fireReady) {
            if (posture == 2) {
                playerY -= standHeight - crouchHeight >> 1;
            }
            posture = 1;
            // The shot spawns 30000 units, under 10 pixels, above the player's centre. If no slot
            // is free, no attack starts, but the press is still used up.
            int shot = spawnSprite((byte) 8, playerX, playerY - 30000);
            if (shot != -1) {
                spriteParam[shot] = facingRight ? 50000 : -50000;
                spawnTime[shot] = 4;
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
            playerX = hitTileX * unitSize + (playerWidth >> 1) + 1;
        }
        if (velocityX > 0 && hitsWall(false)) {
            playerX = hitTileX * unitSize - (playerWidth >> 1) - 1;
        }
        if (velocityY > 0 && (motionState != 3 || hangDelay == 0)) {
            if (hitsGround(false)) {
                if (motionState == 1) {
                    // Dust appears only on landing from a fall, placed near the feet: half the
                    // standing height down, less a sixteenth.
                    spawnSparks(playerX, playerY + (standHeight >> 1) - (standHeight >> 4), 256, 5);
                }
                motionState = 2;
                grabbedObject = -1;
                velocityY = 0;
                velocityX = 0;
                // Snaps the centre onto the top of row hitTileY using half the current posture's
                // height, so a crouching centre sits lower than a standing one.
                playerY = hitTileY * unitSize - (posture == 1 ? standHeight >> 1 : crouchHeight >> 1);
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
        checkTrigger();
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
        moveCamera(playerX + lookX, playerY + (velocityY << 2) + aimOffsetY, 40, 40);
        lookAheadX = playerX + lookX;
    }

    public final void lateUpdatePlayer() {
        updateEnemies();
    }

    public final void resetPlayer() {
        savedLevelFlag = bonusOwned;
        // The player restarts airborne, not attacking, and holding nothing. bonusOwned is saved
        // before the state change.
        motionState = 1;
        attacking = false;
        grabbedObject = -1;
        setPending(67);
    }

    public final boolean isLevelDone(int level) {
        // Level n is bit n-1, so level 1 is bit 0, and introSlide opens only levels 3 and up.
        // Level must be 1..4: higher bits hold the current level index, and level 0 shifts by -1,
        // which Java treats as a shift by 31.
        if (introSlide && level > 2 || (progressFlags & 1 << level - 1) != 0) {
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
        int targetY = (row * 16 + 8) * unitSize / 16;
        // A marker matches only if it sits exactly on the column's centre, column*16+8 pixels.
        // Column 2, for example, is 40 pixels, or 122880 units.
        int columnX = centerX * unitSize / 16;
        int bestDistance = Integer.MAX_VALUE;
        int kind = -1;
        // Scans all 200 object slots. On equal distance the earlier slot wins, because the test is
        // strict.
        for (int index = 0; index < 200; index++) {
            if (posX[index] == columnX && (spriteType[index] == 9 || spriteType[index] == 4 || spriteType[index] == 29)) {
                int distance = targetY - (posY[index] + (unitSize >> 1));
                if (distance < 0) {
                    distance = -distance;
                }
                if (bestDistance > distance) {
                    switch (spriteType[index]) {
                        case 4:
                            kind = 0;
                            break;
                        case 9:
                            kind = spriteValue[index] + 1;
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
        return bestDistance * 16 / unitSize / 16 << 16 | kind;
    }

    public final void setCurrentLevelIndex(int level) {
        // Keeps the four done bits in the low nibble and stores the level index from bit 4 up.
        progressFlags = progressFlags & 0xf | level << 4;
        savedFacingRight = facingRight;
    }

    public static final void readCheatSetting() {
        String appProperty = instance.getAppProperty("Enable-Cheats");
        // The match is case-sensitive against "TRUE" after trimming. A missing property leaves
        // cheats off.
        cheatsEnabled = appProperty != null && "TRUE".equals(appProperty.trim());
    }

    public final void applyCheatCode(int code) {
        if (cheatsEnabled) {
            boolean recognized = true;
            switch (code) {
                case 10018:
                    completedLevels = 65535;
                    break;
                case 13921:
                case 13922:
                case 13923:
                case 13924:
                    // The low nibble of 13921..13924 gives levels 1..4.
                    setCurrentLevelIndex(code & 0xf);
                    break;
                case 17219:
                    setPending(67);
                    break;
                case 18022:
                    instance.invincible = !instance.invincible;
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
                        flySlot = instance.progressFlags >> 4 & 0xff;
                    }
                    setPending(66);
                    break;
                case 30310:
                    setPending(71);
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
        return instance.levelClock.time;
    }

    public final void resumeGame(boolean withSound) {
        levelClock.start();
        // clockState 1 means running; drawSpinner tests for this value.
        clockState = 1;
        clearKeysPressed();
        resetKeyTimes();
        if (withSound) {
            resumeAudio();
        }
    }

    public final void pauseGame(boolean withSound) {
        levelClock.stop();
        // clockState 2 means paused; drawPlayer stops idle animation on this value.
        clockState = 2;
        if (withSound) {
            suspendAudio();
        }
    }

    public static final void drawGameScreen() {
        Graphics g = graphics;
        applyPacked(11534540L);
        int barHeight = 0;
        int viewX = cameraX * 16 / unitSize - 88;
        // The camera point sits 88 pixels from the left edge. The view never goes above
        // cameraMinY.
        int viewY = cameraY < cameraMinY ? cameraMinY * 16 / unitSize - 102 : cameraY * 16 / unitSize - 102;
        int bottomRow = viewY / 16 + 14 - 1;
        // Below the map's last row the view is shifted down and the gaps are filled with black bars
        if (bottomRow > mapRows) {
            barHeight = (bottomRow - mapRows) * 16 >> 1;
            g.translate(0, barHeight);
        }
        drawBackground(g);
        g.translate(-viewX, -viewY - 8);
        drawSpritesBehind();
        if (!instance.playMode) {
            instance.paintScene(g);
        } else {
            instance.drawPlayer(g);
        }
        drawSpritesInFront();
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
            drawItemSlots();
        } else {
            drawMenuLogo();
            if (instance.mode == 2) {
                setText(stringAt(96));
                replaceArgPlaceholder(textBuffer, 0, Integer.toString(gemsFound));
                replaceArgPlaceholder(textBuffer, 1, Integer.toString(gemTotal));
                graphics.translate(0, 0);
                drawText(0, textBuffer.toString(), 24);
                graphics.translate(0, 0);
            }
        }
        popRect();
    }

    public static final void drawClosingBars(int height, int percent) {
        // Both bars are this tall. Height 100 at 40 percent gives 40-pixel bars at top and bottom.
        int barHeight = height * percent / 100;
        Graphics g = graphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, barHeight);
        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
    }

    public static final void drawDownArrow() {
        Graphics g = graphics;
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

    public static final void drawUpArrow() {
        Graphics g = graphics;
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
        drawRect(graphics, x, y, width - 1, height - 2);
        if (filled != 0) {
            graphics.fillRect(x + 2, y + 2, width - 4, height - 5);
        }
    }

    public static final void drawArrow(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        int angle = computeAngle((long) spriteParam[index] << 32 | spawnTime[index] & 0xffffffffL);
        int tipX = x - (sineLookup(angle + 128) * 16 >> 18);
        int tipY = y - (sineLookup(angle) * 16 >> 18);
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
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        int speed = spriteParam[index];
        // The frame advances only while horizontal speed exceeds 100 and the clock is running. The
        // variant is the step in 1/128ths of a frame, since the frame shown is animStart >> 7.
        if ((speed < 0 ? -speed : speed) > 100 && instance.clockState == 1) {
            animStart[index] += spriteValue[index];
        }
        drawSpriteOffset(g, 25, x, y, animStart[index] >> 7);
    }

    public static final void drawTimerIcon(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        // Integer.MIN_VALUE in spriteParam means a full icon. Otherwise spawnTime counts sixths,
        // so 3 gives fill 512.
        if (spriteParam[index] == Integer.MIN_VALUE) {
            drawFillingIcon(g, x, y, 1023);
            return;
        }
        drawFillingIcon(g, x, y, (spawnTime[index] << 10) / 6);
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
                drawSpriteOffset(graphics, 21, x, y, 1);
                clipRect(graphics, x - 6, y - 5 + emptyRows, 13, 10 - emptyRows);
                drawSpriteOffset(graphics, 21, x, y + emptyRows, 0);
                setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            } else {
                drawSpriteOffset(graphics, 21, x, y, 1);
            }
            y += 4;
            x += 2;
        }
    }

    public static final void drawWalker(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        boolean flipped = spriteParam[index] != 0;
        switch (spriteAnim[index]) {
            case 0:
                drawAnimatedSprite(g, 16, x, y, 0, 1, flipped, animStart[index], true, 3);
                break;
            case 1:
                // The variant is reset to 0 once drawAnimatedSprite returns true.
                if (drawAnimatedSprite(g, 16, x, y, 2, 6, flipped, animStart[index], false, 2) && spriteValue[index] == 1) {
                    spriteValue[index] = 0;
                }
                break;
            case 2:
                drawAnimatedSprite(g, 16, x, y, 14, 12, flipped, animStart[index], true, 1);
                break;
            case 4:
                if (drawAnimatedSprite(g, 16, x, y, 44, 1, flipped, animStart[index], false, 5)) {
                    setSpriteAnim(index, (byte) 0);
                }
                break;
            default:
                break;
        }
    }

    public static final void drawCrawler(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        boolean flipped = spriteValue[index] != 0;
        y += 2;
        switch (spriteAnim[index]) {
            case 0:
                drawAnimatedSprite(g, 17, x, y, 0, 1, flipped, animStart[index], true, 3);
                break;
            case 1:
                drawAnimatedSprite(g, 17, x, y, 2, 3, flipped, animStart[index], false, 2);
                break;
            case 2:
                if (drawAnimatedSprite(g, 17, x, y, 8, 5, flipped, animStart[index], false, 2)) {
                    setSpriteAnim(index, (byte) 0);
                }
                break;
            case 4:
                if (drawAnimatedSprite(g, 17, x, y, 30, 1, flipped, animStart[index], false, 5)) {
                    setSpriteAnim(index, (byte) 0);
                }
                break;
            default:
                break;
        }
    }

    public static final void drawFlyer(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        boolean flipped = spriteValue[index] != 0;
        switch (spriteAnim[index]) {
            case 0:
                drawAnimatedSprite(g, 24, x, y, 0, 1, flipped, animStart[index], true, 3);
                break;
            case 1:
                if (drawAnimatedSprite(g, 24, x, y, 2, 6, flipped, animStart[index], false, 1)) {
                    setSpriteAnim(index, (byte) 0);
                }
                break;
            case 2:
                drawAnimatedSprite(g, 24, x, y, 28, 4, flipped, animStart[index], false, 3);
                break;
            default:
                break;
        }
    }

    public static final void drawEnemyRemains(int index) {
        Graphics g = graphics;
        byte variant = spriteValue[index];
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        boolean flipped = spriteParam[index] != 0;
        switch (variant) {
            case 5:
                drawAnimatedSprite(g, 16, x, y, 38, 3, flipped, animStart[index], false, 2);
                break;
            case 6:
                y += 3;
                drawAnimatedSprite(g, 17, x, y, 18, 6, flipped, animStart[index], false, 2);
                break;
            case 19:
                y += 6;
                drawAnimatedSprite(g, 24, x, y, 14, 7, flipped, animStart[index], false, 2);
                break;
            default:
                break;
        }
    }

    public static final void drawPulsingObject(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        // Frames 0..2 played forward then back
        // Adding spriteParam offsets each object's phase. Residues 0..5 map to frames 0,1,2,2,1,0,
        // each lasting two ticks.
        int frame = (spriteParam[index] + frameCounter >> 1) % 6;
        if (frame > 2) {
            frame = 5 - frame;
        }
        drawSpriteOffset(g, 14, x, y, frame);
    }

    public static final void drawPickup(int index) {
        drawSpriteOffset(graphics, 19, posX[index] * 16 / unitSize, posY[index] * 16 / unitSize, 0);
    }

    public static final void drawDecoration(int index) {
        drawSpriteOffset(graphics, 23, posX[index] * 16 / unitSize, posY[index] * 16 / unitSize, 0);
    }

    public static final void drawTremblingObject(int index) {
        Graphics g = graphics;
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        // Seeding with frameCounter gives every draw within one tick the same jitter.
        setSeed(frameCounter);
        if (spriteValue[index] == 1 && instance.playMode) {
            x += -2 + nextRandom(4);
        }
        drawSprite(g, 22, x, y);
    }

    public static final void drawNearbyGlow(int index) {
        if (instance.playMode && exitFatal) {
            return;
        }
        int dx = (posX[index] - instance.playerX) * 16 / unitSize;
        int dy = (posY[index] - instance.playerY) * 16 / unitSize;
        int distanceSquared = dx * dx + dy * dy;
        // 4608 square pixels is a radius of about 68 pixels.
        if (distanceSquared < 4608) {
            Graphics g = graphics;
            int x = posX[index] * 16 / unitSize;
            int y = posY[index] * 16 / unitSize;
            byte variant = spriteValue[index];
            if (distanceSquared < 4608) {
                drawSpriteOffset(g, 15, x, y, variant);
            }
        }
    }

    public final void drawPlayer(Graphics graphics) {
        int x = playerX * 16 / unitSize;
        int y = playerY * 16 / unitSize;
        y += 2;
        // The idle animation holds while the clock is paused or the game is frozen.
        if (exitOpen && flashTime > 0 && clockState != 2 && !isPlaying()) {
            animFrame += 2;
        }
        switch (animState) {
            // Outfit 13 has no pose for the attack (5), which fire still starts in a level: the
            // player keeps the standing one. A level has no hook and no drop, so the hang (6) and
            // the fall (9) happen only in a hub, where paintScene draws them.
            case 5:
            case 0:
                drawAnimatedSprite(graphics, 13, x, y, 0, 1, facingRight, animFrame, true, 4);
                break;
            case 1:
                drawAnimatedSprite(graphics, 13, x, y, 2, 12, facingRight, animFrame, true, 1);
                break;
            case 2:
                // Crouch frames are drawn higher by half the height difference, converted to
                // pixels.
                drawAnimatedSprite(graphics, 13, x, y - (tallHeight - shortHeight >> 1) * 16 / unitSize, 26, 11, facingRight, animFrame, true, 1);
                break;
            case 3:
                drawAnimatedSprite(graphics, 13, x, y, 48, 4, facingRight, animFrame, false, 2);
                break;
            case 4:
                drawAnimatedSprite(graphics, 13, x, y, 56, 5, facingRight, animFrame, false, 1);
                break;
            default:
                break;
        }
    }


    /**
     * Draws the player together with its rope and current animation.
     *
     * @param g active Graphics context.
     */

    public final void paintScene(Graphics g) {
        // World coordinates are scaled to screen pixels by 16 / 49152.
        int pcx = playerX * 16 / unitSize;
        int pcy = playerY * 16 / unitSize;
        pcy -= 2;

        if (grabbedObject != -1) {
            int px = grabPointX * 16 / unitSize;
            int py = grabPointY * 16 / unitSize;

            int tx = posX[grabbedObject] * 16 / unitSize;
            int ty = posY[grabbedObject] * 16 / unitSize;

            int dx = px - tx;
            int dy = py - ty;
            // Squared pixel distance from the target anchor to the entity. The root loop below
            // starts its bit at 2^28, which covers distSquared up to about 2^30.
            int distSquared = (dx * dx + dy * dy);

            // Integer square root of distSquared.
            int distance = 0;
            int bit = 0x10000000;
            while (bit != 0) {
                int trial = distance + bit;
                distance >>= 1;
                if (trial <= distSquared) {
                    distSquared -= trial;
                    distance += bit;
                }
                bit >>= 2;
            }

            // A quarter of the distance, bounded by 8 and 16: 40 px gives 10, so the scale passed
            // below is (10 << 8) / 7 = 365.
            distance >>= 2;
            distance = clampTo(distance, 8, 16);

            // While swingPower runs, the rope is animated with progress 1024 - swingPower. Otherwise a
            // two-tone straight line is drawn, with the light line one pixel left of the dark one.
            if (swingPower > 0) {
                drawRope(px, py, instance.facingRight, 1024 - swingPower, swingAngle, (distance << 8) / 7);
            } else {
                g.setColor(0x95632C);
                g.drawLine(px - 1, py, tx, ty);
                g.setColor(0x4B3312);
                g.drawLine(px, py, tx, ty);
            }
        }

        if (attacking) {
            // The swing starts 3000 + 32·swingPower world units ahead in the facing direction
            // (swingPower 10 gives 3320, about 1 px) and 25000 units above the feet (8 px).
            int bx = playerX + (3000 + (swingPower << 5)) * (facingRight ? 1 : -1);
            bx = bx * 16 / unitSize;
            int by = (playerY - 25000) * 16 / unitSize;
            drawRope(bx, by, instance.facingRight, swingPower, 0, 475);
        }

        switch (animState) {
            case 0:
                drawAnimatedSprite(g, 12, pcx, pcy, 0, 1, facingRight, animFrame, true, 4);
                break;
            case 1:
                drawAnimatedSprite(g, 12, pcx, pcy, 2, 12, facingRight, animFrame, true, 1);
                break;
            case 2:
                pcy -= 7;
                drawAnimatedSprite(g, 12, pcx, pcy, 26, 1, facingRight, animFrame, false, 1);
                break;
            case 4:
                drawAnimatedSprite(g, 12, pcx, pcy, 44, 5, facingRight, animFrame, false, 2);
                break;
            case 5:
                drawAnimatedSprite(g, 12, pcx, pcy, 28, 3, facingRight, animFrame, false, 2);
                break;
            case 6:

                // Each paint under these conditions raises the start tick by 2. That lowers t in
                // drawAnimatedSprite, so this animation does not advance with frameCounter.
                if (!directionHeld) {
                    if (clockState == 1) {
                        if (!isPlaying()) {
                            animFrame += 2;
                        }
                    }

                }
                drawAnimatedSprite(g, 12, pcx, pcy, 34, 4, facingRight, animFrame, true, 4);
                break;
            case 9:
                drawAnimatedSprite(g, 12, pcx, pcy, 42, 1, facingRight, animFrame, false, 1);
                break;
        }

    }

    /**
     * Advances and draws a sprite animation.
     *
     * @param g           Graphics context.
     * @param spriteIndex internal sprite animation index.
     * @param x           destination X.
     * @param y           destination Y.
     * @param base        first animation frame.
     * @param count       frame count.
     * @param flipX       whether sprite is flipped.
     * @param startTick   tick the animation started at.
     * @param loop        whether the animation loops forever.
     * @param delay       ticks per frame step.
     * @return true when a non-looping animation reached its end.
     */

    public static final boolean drawAnimatedSprite(Graphics g, int spriteIndex, int x, int y, int base, int count, boolean flipX, int startTick, boolean loop, int delay) {
        // t counts ticks since the start tick. Looping: base 2, count 12, delay 1, t 30 gives
        // frame 2 + 6 = 8. Non-looping clamps to base + count - 1 and reports finished. A negative
        // t gives a frame below base, and only values below zero are raised to 0.
        boolean finished = false;
        int t = frameCounter - startTick;
        int frame;
        if (loop) {
            frame = base + ((t / delay) % count);
        } else {
            int f = t / delay;
            if (f > count - 1) {
                f = count - 1;
                finished = true;
            }
            frame = base + f;
        }
        // Frames for flipX false are the block count frames after base: base 28 with count 3 uses
        // 28..30 or 31..33.
        if (!flipX) {
            frame += count;
        }

        if (frame < 0) {
            frame = 0;
        }

        drawSpriteOffset(g, spriteIndex, x, y, frame);
        return finished;
    }

    /**
     * Draws an animated rope made from interpolated line segments.
     *
     * @param startX source X.
     * @param startY source Y.
     * @param flip   whether to mirror the rope direction.
     * @param progress animation progress (0..1023) that selects the rope shape.
     * @param angle  rotation angle; 0 disables the rotation.
     * @param scale  scale of the rope shape.
     */

    public static final void drawRope(int startX, int startY, boolean flip, int progress, int angle, int scale) {
        Graphics g = graphics;

        // Progress is held to 0..1023, so row = 6·clampedProgress >> 10 is a shape row 0..5 (512
        // gives 3). Both tables need 6 rows of 4 entries.
        int clampedProgress = clampTo(progress, 0, 1023);
        boolean rotate = true;
        // Only an angle of exactly 0 skips rotation, tested before the flip offset, so a flipped
        // rope with angle 0 is not rotated either.
        if (angle == 0) {
            rotate = false;
        }

        int rotation = flip ? (angle + 256) : angle;
        int row = (6 * clampedProgress) >> 10;

        int dirX = flip ? -1 : 1;
        // Rope points are kept in 12-bit fixed point. ropePointsX and ropePointsY are scratch space
        // for the 5 control points and need at least 5 entries.
        int x = startX << 12;
        int y = startY << 12;

        ropePointsX[0] = x;
        ropePointsY[0] = y;
        for (int i = 0; i < 4; i++) {
            int ix = startX;
            int iy = startY;

            ix -= (((ropeShapeX[row][i] * scale) >> 8) * dirX) / 5;
            ix <<= 12;

            iy += (((ropeShapeY[row][i] * scale) >> 8) >> 3);
            iy <<= 12;

            if (rotate) {
                int cos = sineLookup(rotation + 128) >> 4;
                int sin = sineLookup(rotation) >> 4;
                // Rotation is about the start point: shift to it, rotate, shift back. Products are
                // taken in long because a 12-bit coordinate times the factor can exceed int.
                ix -= x;
                iy -= y;

                int rx = (int) ((((long) (ix)) * cos) >> 12)
                        - (int) ((((long) (iy)) * sin) >> 12);
                int ry = (int) ((((long) (iy)) * cos) >> 12)
                        + (int) ((((long) (ix)) * sin) >> 12);

                rx += x;
                ry += y;
                ix = rx;
                iy = ry;
            }

            ropePointsX[i + 1] = ix;
            ropePointsY[i + 1] = iy;

        }

        for (int i = 0; i < 4; i++) {
            // t steps 1365, 2730, 4095: three sub-steps per segment, ending next to the following
            // control point. Indices are held to 0..4, so the end points repeat at both ends.
            int t = (4096 / 3);
            int p0 = clampTo(i - 1, 0, 4);
            int p1 = clampTo(i, 0, 4);
            int p2 = clampTo(i + 1, 0, 4);
            int p3 = clampTo(i + 2, 0, 4);

            int prevX = ropePointsX[i], prevY = ropePointsY[i];

            for (int j = 0; j < 3; j++) {

                int nextX = interpolateCubic(ropePointsX[p0], ropePointsX[p1], ropePointsX[p2], ropePointsX[p3], t);
                int nextY = interpolateCubic(ropePointsY[p0], ropePointsY[p1], ropePointsY[p2], ropePointsY[p3], t);
                // Shadow offset: i 0 and 1 give 4096 (1 px), i 2 gives 2730, i 3 gives 2048. The
                // dark line is drawn first, the light line over it. Adding 2048 before >> 12
                // rounds to the nearest pixel.
                int shadowOffset = (4096 / (i + 1)) << 1;
                if (shadowOffset > 4096) {
                    shadowOffset = 4096;
                }

                g.setColor(0x4B3312);
                g.drawLine((prevX + 2048) >> 12, (prevY + shadowOffset + 2048) >> 12, (nextX + 2048) >> 12, (nextY + shadowOffset + 2048) >> 12);
                g.setColor(0x95632C);
                g.drawLine((prevX + 2048) >> 12, (prevY + 2048) >> 12, (nextX + 2048) >> 12, (nextY + 2048) >> 12);

                prevX = nextX;
                prevY = nextY;
                t += (4096 / 3);
            }
        }
    }

    /**
     * Interpolates a cubic segment in fixed-point.
     *
     * @param p0 first control point.
     * @param p1 second control point.
     * @param p2 third control point.
     * @param p3 fourth control point.
     * @param t  fixed-point interpolation factor.
     * @return interpolated coordinate.
     */

    public static final int interpolateCubic(int p0, int p1, int p2, int p3, int t) {
        // t is 12-bit fixed point with 4096 as one. At t = 0 the result is p1; at t = 4096 the
        // terms sum to p2, so segments join at the control points.
        int t2 = (int) (((long) t * t) >> 12);
        int a = p3 - p2 - p0 + p1;
        int b = p2 - p0;

        return (int) (((long) (int) (((long) a * t) >> 12) * t2) >> 12)
                + (int) (((long) (p0 - p1 - a) * t2) >> 12)
                + (int) (((long) b * t) >> 12) + p1;

    }

    /**
     * Draws spark particles for an effect slot.
     *
     * @param i active animation slot.
     */

    public static final void drawSparks(int i) {
        Graphics g = graphics;
        int count = spriteValue[i];
        int ox = posX[i];
        int oy = posY[i];
        int angle = spriteParam[i];
        // spawnTime is both the start time and the random seed. Re-seeding every frame repeats the
        // same per-particle values, so particles keep their paths. Each particle must draw the
        // same number of randoms in the same order, or they jump between frames.
        setSeed(spawnTime[i]);

        // Progress 0..1023 over the effect's life: start 100, now 150, delay 200 gives 50·1024/200
        // = 256. A delay of 0 throws on the division. Past 1023 the slot is freed by setting
        // spriteType to -1, and type 8 also clears attacking.
        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }

        int baseColor = 0x9E8B70;
        ox = posX[i];
        oy = posY[i];

        int stepX = (sineLookup(angle) >> 4);
        angle += 128;
        int stepY = (sineLookup(angle) >> 4);

        for (int j = 0; j < count; j++) {

            int spread = 10000 + nextRandom(15000);
            int duration = 512 + nextRandom(512);
            int px, py;

            px = ((spread * stepX) >> 10);
            px = (px * lifeFactor) >> 10;

            py = ((spread * stepY) >> 10);
            py = (py * lifeFactor) >> 10;

            // The offset is perpendicular to the travel vector and scaled by turb/1024, so the
            // jitter reaches up to the full travel distance to either side.
            int turb = -1024 + nextRandom(1024 * 2);
            int pxoffset = (-(py) >> 10);
            pxoffset *= turb;

            int pyoffset = ((px) >> 10);
            pyoffset *= turb;

            px = ox + px + pxoffset;
            py = oy + py + pyoffset;


            // Each particle lives only for its own duration of 512..1023. Size rises then falls:
            // 20 × particleProgress peaks at 9, and particleProgress 1000 gives 19 - 19 = 0.
            if (lifeFactor < duration) {
                int particleProgress = ((lifeFactor << 10) / duration);
                if (particleProgress < 1024) {
                    int c = baseColor;
                    int s = 20;
                    s = (s * particleProgress) >> 10;
                    if (s > 9) {
                        s = 19 - s;
                    }
                    setColorAndDiamond(g, px * 16 / unitSize, py * 16 / unitSize, s >> 1, c);
                }
            }
        }

    }

    /**
     * Draws gray debris particles that fall under gravity.
     *
     * @param i active animation slot.
     */

    public static final void drawDebris(int i) {
        Graphics g = graphics;
        int count = spriteValue[i];
        int ox = posX[i];
        int oy = posY[i];
        int angle = spriteParam[i];
        g.setColor(0x333333);
        setSeed(spawnTime[i]);

        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }
        ox = posX[i];
        oy = posY[i];

        int stepX = (sineLookup(angle) >> 4);
        angle += 128;
        int stepY = (sineLookup(angle) >> 4);

        for (int j = 0; j < count; j++) {

            int spread = 20000 + nextRandom(35000);
            int duration = 512 + nextRandom(512);

            int px, py;

            px = ((spread * stepX) >> 10);
            px = (px * lifeFactor) >> 10;

            py = ((spread * stepY) >> 10);
            py = (py * lifeFactor) >> 10;

            int turb = -512 + nextRandom(1024);
            int pxoffset = (-(py) >> 10);
            pxoffset *= turb;

            int pyoffset = ((px) >> 10);
            pyoffset *= turb;

            px = ox + px + pxoffset;
            // Quadratic fall: at progress 512 it adds 1500² >> 6 = 35156 units (11 px), at 1023
            // about 45 px.
            py = oy + py + pyoffset + (((3000 * lifeFactor) >> 10) * ((3000 * lifeFactor) >> 10) >> 6);

            if (lifeFactor < duration) {
                int particleProgress = ((lifeFactor << 10) / duration);
                if (particleProgress < 1024) {
                    int s = 3;
                    // Size shrinks from 3 to 0 with the particle's progress; one is added when
                    // drawing, so the dot never vanishes.
                    s = (s * (1024 - particleProgress)) >> 10;
                    fillCenteredSquare(g, px * 16 / unitSize - (s >> 1), py * 16 / unitSize - (s >> 1), s + 1);
                }
            }

        }

    }

    /**
     * Draws smoke particles around an animation origin.
     *
     * @param i active animation slot.
     */

    public static final void drawSmoke(int i) {
        Graphics g = graphics;
        int count = spriteValue[i];
        int ox = posX[i];
        int oy = posY[i];
        setSeed(spawnTime[i]);

        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }
        int dLifeFactor = (1024 - lifeFactor);

        ox = posX[i];
        oy = posY[i];
        ox = ox * 16 / unitSize;
        oy = oy * 16 / unitSize;

        for (int j = 0; j < count; j++) {

            // Random angle 0..511 and radius 30..59 per particle, scaled outward by progress.
            int angle = nextRandom(256 << 1);
            int rad = 30 + nextRandom(30);

            int px, py;

            px = (sineLookup(angle) >> 5) * rad;
            px = px * 16 / unitSize;
            px = (px * lifeFactor) >> 10;

            py = (sineLookup((angle + 128)) >> 5) * rad;
            py = py * 16 / unitSize;
            py = (py * lifeFactor) >> 10;

            px = ox + px;
            py = oy + py;

            int c = spriteTimer[i];
            // Each particle gets a fixed random blend toward white. It stays stable across frames
            // because of the re-seed.
            int brightness = nextRandom(255);
            g.setColor(blendColor(c, 16777215, brightness));

            int s = 3;
            s = (s * dLifeFactor) >> 10;

            fillCenteredSquare(g, px, py, s + 1);
        }

    }

    /**
     * Draws drifting dust particles.
     *
     * @param i active animation slot.
     */

    public static final void drawDust(int i) {
        Graphics g = graphics;
        int count = spriteValue[i];
        int ox = posX[i];
        int oy = posY[i];
        setSeed(spawnTime[i]);

        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }
        int dLifeFactor = (1024 - lifeFactor);

        ox = posX[i];
        oy = posY[i];
        ox = ox * 16 / unitSize;
        oy = oy * 16 / unitSize;

        for (int j = 0; j < count; j++) {

            int angle = nextRandom(256 << 1);
            int rad = 10000 + nextRandom(40000);

            int px, py;

            px = -15000 + nextRandom(30000);
            px = px * 16 / unitSize;
            // The sway phase advances 16 per frame. The mask keeps the lookup index in 0..511.
            px += (sineLookup((angle + (frameCounter << 4)) & ((256 << 1) - 1)) * 16 / unitSize) >> 3;

            // Dust sinks up to 112 px over its life, starting 3..16 px below the origin.
            py = (113 * lifeFactor) >> 10;
            py += rad * 16 / unitSize;

            px = ox + px;
            py = oy + py;

            int s = 2 + nextRandom(2);
            s = (s * dLifeFactor) >> 10;

            int c = 0x2E7D2A;
            int brightness = nextRandom(255);
            g.setColor(blendColor(c, 0x344317, brightness));

            fillCenteredSquare(g, px - (s >> 1), py - (s >> 1), s + 1);
        }

    }

    /**
     * Draws falling confetti particles, in red tones when secondCheatToggle is set.
     *
     * @param i active animation slot.
     */

    public static final void drawGlitter(int i) {
        Graphics g = graphics;

        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }
        int count = spriteValue[i];
        int ox = posX[i];
        int oy = posY[i];
        ox = ox * 16 / unitSize;
        oy = oy * 16 / unitSize;
        oy -= 4;
        setSeed(spawnTime[i]);
        int dLifeFactor = (1024 - lifeFactor);
        if (lifeFactor < 1024) {
            int from = instance.secondCheatToggle ? 0xE60000 : 0x808F98;
            int to = instance.secondCheatToggle ? 0xC84646 : 0x525F66;
            g.setColor(blendColor(from, to, dLifeFactor >> 2));

            for (int j = 0; j < count; j++) {

                int angle = 128 + nextRandom(256);
                int rad = 40 + nextRandom(40);
                int px, py;

                px = (sineLookup(angle) >> 4) * rad * 16 / unitSize * lifeFactor >> 10;

                // Vertical spread is three times the horizontal one, plus a fall of lf²·12 >> 16:
                // 48 px at progress 512.
                py = ((sineLookup(angle + 128) >> 4) * rad * 3 * 16 / unitSize * lifeFactor >> 10)
                        + (lifeFactor * lifeFactor * 12 >> 16);

                px = ox + px;
                py = oy + py;

                // Size (32..95)·12 >> 8 gives 1..4 px, then shrinks with remaining life.
                int s = (32 + nextRandom(64));
                s = (s * 12) >> 8;
                s = (s * dLifeFactor) >> 10;
                g.fillRect(px, py, s + 1, s + 1);

            }

        }


    }

    /**
     * Draws an expanding explosion made of glow, specks, smoke and sparks.
     *
     * @param i active animation slot.
     */

    public static final void drawExplosion(int i) {

        Graphics g = graphics;

        // A level clock at 0 falls back to the instance's elapsed time.
        int elapsed = clockTime();
        if (elapsed == 0) {
            elapsed = instance.elapsed;
        }
        int lifeFactor = ((elapsed - spawnTime[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }
        int ox = posX[i];
        int oy = posY[i];
        ox = ox * 16 / unitSize;
        oy = oy * 16 / unitSize;
        oy -= 4;
        setSeed(spawnTime[i]);
        {
            // The glow runs six times faster and is gone once progress reaches 171. The yellow
            // square shrinks from 24 while the white one grows toward 12.
            int outerGlowFactor = 6 * lifeFactor;
            outerGlowFactor = clampTo(outerGlowFactor, 0, 1024);
            if (outerGlowFactor < 1024) {
                outerGlowFactor = (1024 - outerGlowFactor);
                g.setColor(0xFFDE00);
                int s = 24;
                s = (s * outerGlowFactor) >> 10;
                fillEllipse(g, ox - (s), oy - (s), s << 1, s << 1);
                g.setColor(0xFFFFFF);
                s = 12;
                s = (s * (1024 - outerGlowFactor)) >> 10;
                fillEllipse(g, ox - (s), oy - (s), s << 1, s << 1);
            }
        }

        {
            // white specks

            int count = 4;
            // Each part re-seeds, so every part starts from the same random sequence.
            setSeed(spawnTime[i]);
            // Specks run at triple speed and end at progress 342; smoke runs at double speed and
            // ends at 512.
            int speckProgress = clampTo(lifeFactor * 3, 0, 1024);
            int speckRemaining = 1024 - speckProgress;
            if (speckProgress < 1024) {
                for (int j = 0; j < count; j++) {

                    int angle = nextRandom(256 << 1);
                    int rad = 20 + nextRandom(20);

                    int px, py;

                    px = (sineLookup(angle) >> 4) * rad;
                    px = px * 16 / unitSize;
                    px = px * speckProgress;
                    px = px >> 10;

                    py = (sineLookup((angle + 128)) >> 4) * rad;
                    py = py * 16 / unitSize;
                    py = py * speckProgress;
                    py = (py >> 10);

                    px = ox + px;
                    py = oy + py;


                    int c = 0xFFFFFF;
                    int s = 4;
                    s = (s * speckRemaining) >> 10;
                    setColorAndDiamond(g, px, py, s, c);
                }
            }
        }

        {
            // smoke

            setSeed(spawnTime[i]);
            int smokeProgress = clampTo(lifeFactor * 2, 0, 1024);
            int smokeRemaining = 1024 - smokeProgress;
            if (smokeProgress < 1024) {
                int count = 6;

                int c = 0x838F6B;
                c = blendColor(c, 0, ((smokeRemaining) >> 2));
                g.setColor(c);
                for (int j = 0; j < count; j++) {

                    int angle = 128 + nextRandom(256);
                    int rad = 40 + nextRandom(40);

                    int px, py;

                    px = (sineLookup(angle) >> 4) * rad * 16 / unitSize * smokeProgress >> 10;

                    py = ((sineLookup(angle + 128) >> 4) * rad * 3 * 16 / unitSize * smokeProgress >> 10)
                            + (smokeProgress * smokeProgress * 12 >> 16);

                    px = ox + px;
                    py = oy + py;

                    int s = ((32 + nextRandom(30)) * 12) >> 8;
                    s = (s * (smokeRemaining)) >> 10;

                    g.fillRect(px, py, s + 1, s + 1);
                }

            }
        }

        {
            // explosion sparks

            setSeed(spawnTime[i]);
            lifeFactor = clampTo(lifeFactor, 0, 1024);

            int px, py, sx, sy, s;
            sx = posX[i];
            sy = posY[i];
            // The angle is fixed at 256, so all sparks leave in one shared direction and spread
            // only by length and perpendicular jitter.
            int angle = 256;
            int stepX = (sineLookup(angle) >> 4);
            angle += 128;
            int stepY = (sineLookup(angle) >> 4);

            for (int j = 0; j < 5; j++) {

                int spread = 30000 + nextRandom(35000);
                int duration = 512 + nextRandom(512);
                px = ((spread * stepX) >> 10);
                px = (px * lifeFactor) >> 10;
                py = ((spread * stepY) >> 10);
                py = (py * lifeFactor) >> 10;

                int turb = -512 + nextRandom(1024);
                int pxoffset = (-(py) >> 10);
                pxoffset *= turb;

                int pyoffset = ((px) >> 10);
                pyoffset *= turb;

                px = sx + px + pxoffset;
                py = sy + py + pyoffset;

                int brightness = nextRandom(64) + 64;
                int c = blendColor(0x9E8B70, 0, brightness);
                if (lifeFactor < duration) {
                    int particleProgress = ((lifeFactor << 10) / duration);

                    if (particleProgress < 1024) {
                        s = 36;
                        s = (s * particleProgress) >> 10;
                        // Triangle size as in drawSparks, peaking at 17 and halved when drawn.
                        if (s > 17) {
                            s = 35 - s;
                        }
                        setColorAndDiamond(g, px * 16 / unitSize, py * 16 / unitSize, s >> 1, c);
                    }

                }
            }
        }

    }

    /**
     * Fills a square centered on the supplied coordinate.
     *
     * @param g graphics context.
     * @param x center x.
     * @param y center y.
     * @param s square size.
     */

    public static final void fillCenteredSquare(Graphics g, int x, int y, int s) {
        g.fillRect(x - (s >> 1), y - (s >> 1), s, s);
    }

    /**
     * Sets a color and draws a diamond particle.
     *
     * @param g     graphics context.
     * @param x     center x.
     * @param y     center y.
     * @param diamR diamond radius/size.
     * @param color RGB color.
     */

    public static final void setColorAndDiamond(Graphics g, int x, int y, int diamR, int color) {
        g.setColor(color);
        drawDiamond(g, x, y, diamR);
    }

    /**
     * Draws a target marker: a thick line, a spinning star and an outline.
     *
     * @param i active animation slot.
     */

    public static final void drawTarget(int i) {
        Graphics g = graphics;
        // The marker box is 5/3 of the sprite size in pixels. For this type spriteParam and spawnTime
        // hold the far end of the line.
        int w = getSpriteWidth(i);
        w = w * 16 / unitSize;
        w = ((w * 5) / 3);

        int h = getSpriteHeight(i);
        h = h * 16 / unitSize;
        h = ((h * 5) / 3);

        int x = (posX[i]);
        x = x * 16 / unitSize;

        int y = (posY[i]);
        y = y * 16 / unitSize;

        g.setColor(0x525F66);
        drawLineWidth(g, x, y, spriteParam[i] * 16 / unitSize,
                spawnTime[i] * 16 / unitSize, 2);

        int angle = (sineLookup(frameCounter * 10) >> 10);
        g.setColor(0x161C1F);
        // Six lines 42 angle units apart; the start angle swings with frameCounter.
        for (int j = 0; j < 6; j++) {
            int px = sineLookup(angle) * 11;
            px >>= 16;

            int py = sineLookup(angle + 128) * 11;
            py >>= 16;
            g.drawLine(x - px, y - py, x + px, y + py);

            angle += 42;
        }

        g.setColor(0x161C1F);
        fillEllipse(g, x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Draws a thick line by repeating it across the minor axis.
     *
     * @param g  graphics context.
     * @param x0 start x.
     * @param y0 start y.
     * @param x1 end x.
     * @param y1 end y.
     * @param w  thickness/number of offsets to draw.
     */

    public static final void drawLineWidth(Graphics g, int x0, int y0, int x1, int y1, int w) {
        int dx = x1 - x0;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = y0 - y1;
        if (dy < 0) {
            dy = -dy;
        }
        int xinc, yinc;
        // Mostly horizontal lines are repeated in y, others in x. w 2 draws at offsets 0 and +1
        // after shifting back by w >> 1; w ≤ 0 draws nothing.
        if (dx > dy) {
            xinc = 0;
            yinc = 1;
            y0 -= w >> 1;
            y1 -= w >> 1;
        } else {
            x0 -= w >> 1;
            x1 -= w >> 1;
            xinc = 1;
            yinc = 0;
        }
        for (int i = 1; i < w + 1; i++) {
            g.drawLine(x0 + i * xinc, y0 + i * yinc, x1 + i * xinc, y1 + i * yinc);
        }
    }

    /**
     * Draws a filled diamond/cross-like particle using rectangles.
     *
     * @param g    graphics context.
     * @param x    center x.
     * @param y    center y.
     * @param diam diamond radius/size.
     */

    public static final void drawDiamond(Graphics g, int x, int y, int diam) {
        int rp = 180;
        // rp is diam·180/256: diam 10 gives rp 7, a 14×20 centre bar with 3×14 side bars. Sizes
        // 1..5 draw one diam×diam square from x - diam, y - diam; 0 or less draws nothing.
        rp = (diam * rp) >> 8;
        if (diam > 5) {

            g.fillRect(x - rp, y - diam, rp << 1, diam << 1);
            g.fillRect(x - diam, y - rp, diam - rp, rp << 1);
            g.fillRect(x + rp, y - rp, diam - rp, rp << 1);
            return;
        }

        if (diam > 0) {
            g.fillRect(x - diam, y - diam, diam, diam);
        }
    }

    /**
     * Draws sprite 18 at an entity position.
     *
     * @param i active animation slot.
     */

    public static final void drawIcon(int i) {
        drawSprite(graphics, 18, posX[i] * 16 / unitSize, posY[i] * 16 / unitSize);
    }

    /**
     * Draws the status icon of an entity, frame chosen by its slot byte.
     *
     * @param i active animation slot.
     */

    public static final void drawStatusIcon(int i) {
        int frame = 1;

        if (spriteValue[i] == 0) {
            frame = 0;
        }

        drawSpriteOffset(graphics, 20, posX[i] * 16 / unitSize, posY[i] * 16 / unitSize, frame);
    }

    /**
     * Draws a short-lived small particle speck.
     *
     * @param i active animation slot.
     */

    public static final void drawSpeck(int i) {
        Graphics g = graphics;
        setSeed(spawnTime[i]);

        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (spriteType[i] == 8) {
                attacking = false;
            }
            spriteType[i] = -1;
            return;
        }

        int side = 1;
        int rsign = 1;

        int px = posX[i] * 16 / unitSize;
        int py = posY[i] * 16 / unitSize;

        // Fixed per effect by the seed, so a speck keeps its side. It travels 16 px outward over
        // its life, 8 px from the centre, 1 px above to 6 px below.
        if (nextRandom(2) == 0) {
            side = -side;
            rsign = -rsign;
        }

        px += ((rsign * 16 * lifeFactor) >> 10);
        py += (nextRandom(8)) - 1;

        px += 8 * side;

        g.setColor(0);
        g.fillRect(px - 1, py, 1, 1);
        // The middle pixel moves up one pixel every other 3-frame span.
        g.fillRect(px, py - ((((frameCounter / 3) & 1) == 0 ? 1 : 0)), 1, 1);
        g.fillRect(px + 1, py, 1, 1);

    }

    /**
     * Updates a visual effect lifetime and removes it when complete.
     *
     * @param i active animation slot.
     */

    public static final void updateLifetime(int i) {

        // Only checks expiry and frees the slot; nothing is drawn.
        setSeed(spawnTime[i]);
        int lifeFactor = ((clockTime() - spawnTime[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor > 1023) {

            if (spriteType[i] == 8) {
                attacking = false;
            }

            spriteType[i] = -1;
            return;
        }
    }

    /**
     * Draws the logo sprite and, while an item flies, the flying item.
     */

    public static final void drawMenuLogo() {
        graphics.translate(0, 0);
        // Frame 0 only when no item flies and exitOpen is set.
        drawSpriteOffset(graphics, 19, 7, 18, (!flyActive && exitOpen) ? 0 : 1);
        graphics.translate(0, 0);
        if (flyActive) {
            drawFlyingItem();
        }
    }


    /**
     * Draws the bonus icon and the four item slots along the top at y 10. Frame 0 means owned and
     * frame 1 means empty. The icon in flight is drawn last, so it appears over the slots.
     */
    public static final void drawItemSlots() {
        Graphics g = graphics;
        int x = 8;
        int frame;
        // flySlot 5 stands for the bonus icon, which sits at x 8 ahead of slots 1 to 4.
        if (flySlot == 5) {
            frame = flyActive || !bonusOwned ? 1 : 0;
        } else {
            frame = bonusOwned ? 0 : 1;
        }
        drawSpriteOffset(g, 23, 8, 10, frame);
        x += 15;
        for (int slot = 1; slot < 5; slot++) {
            int slotFrame;
            // While an item is still flying to its slot, the slot stays empty (frame 1) and only
            // fills once drawFlyingItem clears flySlot.
            if (slot == flySlot) {
                slotFrame = flyActive || !instance.isLevelDone(slot) ? 1 : 0;
            } else {
                slotFrame = instance.isLevelDone(slot) ? 0 : 1;
            }
            drawSpriteOffset(g, 19, x, 10, slotFrame);
            // Slots are 11 pixels apart, starting at x 23: 23, 34, 45, 56.
            x += 11;
        }
        drawFlyingItem();
    }

    /**
     * Moves the picked-up sprite from flyFrom to flyTo in world units. It ends the flight and
     * frees flySlot once 1500 ms have passed.
     */
    public static final void drawFlyingItem() {
        if (flyActive) {
            Graphics g = graphics;
            // The shift binds looser than the minus, so the elapsed time is what gets shifted. 750
            // ms gives progress 512.
            // Flight lasts 1500 ms, progress runs from 0 to 1023
            int progress = (clockTime() - flyStartTime << 10) / 1500;
            if (progress > 1023) {
                // Past the end the sprite is drawn once at its target, and the flag is cleared so
                // later frames skip it.
                flyActive = false;
                flySlot = 0;
                // Dividing by 49152 / 16 turns world units into pixels at 3072 units per pixel.
                drawSpriteOffset(g, flySprite, flyToX * 16 / unitSize, flyToY * 16 / unitSize, 0);
                return;
            }
            // The sideways wobble uses half the progress as its angle, 0 to 511.
            int arc = sineLookup(512 * progress >> 10);
            int dx = flyFromX - flyToX;
            int dy = flyFromY - flyToY;
            // dx * progress stays inside int range only while |dx| is below 2^21 units, which is
            // about 682 pixels.
            int stepX = dx * progress >> 10;
            int stepY = dy * progress >> 10;
            int x = (flyFromX - stepX + arc) * 16 / unitSize;
            int y = (flyFromY - stepY) * 16 / unitSize;
            // The sparkle position goes back to world units and is offset by the camera and a
            // fixed 88 by 102 pixel shift.
            spawnSmoke(x * unitSize / 16 + cameraX - 88 * unitSize / 16, y * unitSize / 16 + cameraY - 102 * unitSize / 16, 8619427);
            drawSpriteOffset(g, flySprite, x, y, 0);
        }
    }

    /**
     * Draws a spinning four-armed marker on the object. It draws only when the object is the
     * selected one and either no object is marked (-1) or this one is.
     */
    public static final void drawSelectionMarker(int index) {
        if (grabbedObject != -1 && grabbedObject != index) {
            return;
        }
        if (index != instance.findGrabTarget(false)) {
            return;
        }
        Graphics g = graphics;
        g.setColor(16777215);
        int x = posX[index] * 16 / unitSize;
        int y = posY[index] * 16 / unitSize;
        // The radius pulses with tick at four times the spin rate.
        int radius = sineLookup(frameCounter << 5) * 16 >> 18;
        radius += 16;
        int outerX = sineLookup((frameCounter << 3) + 128) * radius >> 18;
        int outerY = sineLookup(frameCounter << 3) * radius >> 18;
        int innerX = sineLookup((frameCounter << 3) + 128) * radius >> 19;
        int innerY = sineLookup(frameCounter << 3) * radius >> 19;
        g.drawLine(x + outerX, y + outerY, x + innerX, y + innerY);
        g.drawLine(x - outerX, y - outerY, x - innerX, y - innerY);
        // The second pair of arms is turned 128 angle units from the first.
        int angle = (frameCounter << 3) + 128;
        int crossOuterX = sineLookup(angle + 128) * radius >> 18;
        int crossOuterY = sineLookup((frameCounter << 3) + 128) * radius >> 18;
        int crossInnerX = sineLookup((frameCounter << 3) + 128 + 128) * radius >> 19;
        int crossInnerY = sineLookup((frameCounter << 3) + 128) * radius >> 19;
        g.drawLine(x + crossOuterX, y + crossOuterY, x + crossInnerX, y + crossInnerY);
        g.drawLine(x - crossOuterX, y - crossOuterY, x - crossInnerX, y - crossInnerY);
    }

    /**
     * Centres a 258-pixel block vertically. On a 320-pixel screen, top is 31, the title sits at y
     * 15 and the softkeys at y 7.
     */
    public static final void drawTitleAndSoftkeys(String title) {
        int top = (screenHeight >> 1) - 129;
        int offsetY = top >> 1;
        if (title != null) {
            applyPackedAt(281711211315216L, 0, offsetY);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, title, 0, 0, 33);
            popRect();
        }
        drawSoftkeys(0, offsetY >> 1);
    }

    public static final void drawSoftkeys(int x, int y) {
        Cell bar = findCell();
        if (bar == null) {
            return;
        }
        applyPackedAt(3096572646260833L, x, y);
        bar.visible = true;
        bar.paint(graphics);
        popRect();
        applyPackedAt(23363200456720391L, x, y);
        if (Cell.canScrollDown()) {
            drawDownArrow();
        }
        popRect();
        applyPackedAt(23362732305285127L, x, y);
        if (Cell.canScrollUp()) {
            drawUpArrow();
        }
        popRect();
    }

    public static final void drawSoftkeyBar() {
        Cell bar = findCell();
        if (bar.compact) {
            applyPacked(3096572646260833L);
            bar.paint(graphics);
            popRect();
            return;
        }
        drawSoftkeys(0, 0);
    }

    public static String getTitleText() {
        return stringAt(15);
    }

    public static final String getHeaderText() {
        if (optionIndex != cachedHeaderIndex) {
            setText("{h}");
            textBuffer.append(stringAt(104 + optionIndex));
            cachedHeader = textBuffer.toString();
        }
        return cachedHeader;
    }

    public static String getAboutText() {
        setText(stringAt(93));
        replaceArgPlaceholder(textBuffer, 0, instance.getAppProperty("MIDlet-Name"));
        replaceArgPlaceholder(textBuffer, 1, instance.getAppProperty("MIDlet-Version"));
        return textBuffer.toString();
    }

    /**
     * episode is 1-based, so episode 1 reads string 87.
     */
    public final String getEpisodeName() {
        return stringAt(87 + episode - 1);
    }

    /**
     * Turns ticks into "h:mm:ss" using string 94, at 16 ticks per second. Hours are neither padded
     * nor capped.
     */
    public static String formatTime(int ticks) {
        timeBuffer.setLength(0);
        timeBuffer.append(stringAt(94));
        // Example: 59056 ticks are 3691 s, which fills in "1", "01" and "31".
        int totalSeconds = ticks >> 4;
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        replaceArgPlaceholder(timeBuffer, 0, Integer.toString(hours));
        replaceArgPlaceholder(timeBuffer, 1, new StringBuffer().append(minutes >= 10 ? "" : "0").append(Integer.toString(minutes)).toString());
        replaceArgPlaceholder(timeBuffer, 2, new StringBuffer().append(seconds >= 10 ? "" : "0").append(Integer.toString(seconds)).toString());
        return timeBuffer.toString();
    }

    public static String getCreditsText() {
        return stringAt(132);
    }

    public static String getLegalText() {
        return stringAt(133);
    }

    public final String getActionLabel() {
        // String 80 is used only for mode 1 outside demo mode, and not on the first visit.
        return stringAt(mode == 1 && !playMode && !demoMode ? 80 : 81);
    }

    public static String formatLevelTitle(int level) {
        setText(stringAt(109));
        replaceArgPlaceholder(textBuffer, 0, Integer.toString(level + 1));
        return textBuffer.toString();
    }

    /**
     * Shows six rows at most and scrolls just far enough to keep the selection visible.
     */
    public static final void drawItemList() {
        applyPacked(3096572646260833L);
        int selected = getCursor();
        int count = getColumns();
        // Keep the selected row inside the six visible rows
        if (selected < listScroll) {
            listScroll = selected;
        }
        if (selected >= listScroll + 6) {
            // Example: 10 items, selected 8, scroll 0. Scroll becomes 3 and rows 3 to 8 are shown.
            listScroll = selected - 6 + 1;
        }
        // Never leaves blank rows at the bottom. With fewer than six items, scroll stays 0.
        if (listScroll + 6 > count) {
            listScroll = maxOf(0, count - 6);
        }
        int visible = minOf(6, getColumns());
        for (int row = 0; row < visible; row++) {
            drawListRow(row + listScroll, row);
        }
        popRect();
        if (listScroll > 0) {
            applyPacked(23362732305285127L);
            drawUpArrow();
            popRect();
        }
        // The down arrow shows only while rows remain below the last visible one.
        if (listScroll < getColumns() - 6) {
            applyPacked(23363200456720391L);
            drawDownArrow();
            popRect();
        }
    }

    /**
     * Draws one list row centred in its slot. The selected row uses font 0 and sprite variants 6
     * and 8.
     */
    private static final void drawListRow(int item, int row) {
        Graphics g = graphics;
        applyPackedAt(4222472552579088L, 0, row * unpackLowWord(4222472552579088L));
        boolean selected = item == getCursor();
        int font = selected ? 0 : 1;
        String label = getLabel(item);
        // The label equal to string 64 is shown as gameLinkName, the name of the linked game.
        if (label.equals(stringAt(64))) {
            label = gameLinkName;
        }
        int textW = textWidthOf(font, label);
        int x = screenWidth / 2 - textW / 2;
        // Item type 34 carries flag 0x10000000 over its toggle value. The top nibble picks the
        // layout: 0x1 puts a two-frame check icon left of the text, and 0x2 puts a value icon
        // right of it, with the frame taken from the low 12 bits.
        int icon = getColumnValue(item) == 34 ? 0x10000000 | currentVolume() : 0;
        if ((icon & 0xf0000000) == 536870912) {
            int sprite = selected ? 8 : 7;
            int textX = x - (getOutfitWidth(sprite) / 2 + 2);
            int iconX = textX + drawStringAt(font, label, textX, screenHeight / 2, 6);
            iconX += 4;
            drawSpriteOffset(g, sprite, iconX, screenHeight / 2, icon & 0xfff);
        } else if ((icon & 0xf0000000) == 268435456) {
            int sprite = selected ? 6 : 5;
            int iconX = x - (getOutfitWidth(sprite) / 2 + 2);
            drawSpriteOffset(g, sprite, iconX, (screenHeight - getOutfitHeight(sprite)) / 2 + 1, icon & 1);
            drawStringAt(font, label, iconX + (getOutfitWidth(sprite) + 4), screenHeight / 2, 6);
        } else {
            drawStringAt(font, label, x, screenHeight / 2, 6);
        }
        popRect();
    }

    /**
     * A non-zero swipe (+1 or -1) moves the selection at once, then animates the labels sliding
     * into place. With 0, it only advances a running animation.
     */
    public static void updateCarousel(int swipe) {
        int now = clock.time;
        if (swipe != 0) {
            swipeDirection = swipe;
            // This completes any unfinished swipe and then steps the selection by swipe.
            // previousItem keeps the old item for the distance.
            finishCarouselSwipe();
            int elapsed = now - swipeStart;
            // Both paths start the same animation. A repaint is requested only when the previous
            // swipe had already ended.
            if (elapsed <= swipeDuration) {
                int distance = swipeDistance();
                // 5 ms per pixel: a 58-pixel distance takes 290 ms, with amplitude -58 for a swipe
                // of +1.
                swipeDuration = 500 * distance / 100;
                swipeAmplitude = -distance * swipe;
                swipeStart = now;
                clearKeysPressed();
                resetKeyTimes();
                return;
            }
            int distance = swipeDistance();
            swipeDuration = 500 * distance / 100;
            swipeAmplitude = -distance * swipe;
            swipeStart = now;
            clearKeysPressed();
            resetKeyTimes();
            markDirty(true);
        }
        if (swipeAmplitude != 0) {
            int elapsed = now - swipeStart;
            if (elapsed >= swipeDuration) {
                // At the end swipeDirection is already 0, so this only resets the offset and
                // leaves the selection where it is.
                finishCarouselSwipe();
            } else {
                // The offset eases from swipeAmplitude at the start to 0 at the end.
                swipeOffset = (65536 - sineLookup(128 * elapsed / swipeDuration)) * swipeAmplitude >> 16;
            }
            markDirty(true);
        }
    }

    /**
     * Applies swipeDirection to the selection and clears all swipe state. count must not be 0.
     */
    public static final void finishCarouselSwipe() {
        int count = getColumns();
        previousItem = getCursor();
        // Adding count keeps a backward step non-negative. With 5 items, 0 - 1 wraps to 4.
        setCursor((count + getCursor() + swipeDirection) % count);
        swipeDirection = 0;
        swipeOffset = 0;
        swipeAmplitude = 0;
    }

    /**
     * The gap between the two label centres plus the 8-pixel spacing. Widths 40 and 60 give 58.
     */
    private static final int swipeDistance() {
        String from = itemDisplayName(previousItem);
        String to = itemDisplayName(getCursor());
        return textWidthOf(0, from) / 2 + textWidthOf(0, to) / 2 + 8;
    }

    public static final void drawCarousel() {
        drawCarouselItems(getCursor(), getColumns());
    }

    public static final void drawCarouselBackground() {
        Graphics g = graphics;
        fillBackground(0);
        g.setColor(4469521);
        drawHLine(g, 0, 0, screenWidth);
        drawHLine(g, 0, screenHeight - 1, screenWidth);
    }

    /**
     * Draws the selected label centred, shifted by swipeOffset, then its neighbours in font 1 out
     * to the screen edges.
     */
    public static final void drawCarouselItems(int selected, int count) {
        applyPacked(712976105490L);
        drawCarouselBackground();
        // The intro slide starts 1.5 screen widths to the right and settles at 0 over the first
        // 500 ms of the menu.
        int slide = introSlide ? screenWidth * 3 / 2 - (sineLookup(128 * minOf(500, getProgress()) / 500) * (screenWidth * 3 / 2) >> 16) : 0;
        int centerX = slide + (screenWidth >> 1);
        String label = itemDisplayName(selected);
        int labelWidth = textWidthOf(0, label);
        int startX = -(labelWidth >> 1) - swipeOffset;
        label.equals(gameLinkName);
        drawStringAt(0, label, startX + centerX, screenHeight >> 1, 6);
        int x = startX + labelWidth + 8;
        int item = selected + 1;
        int step = 1;
        // Lay out neighbours to the right first, then to the left
        while (true) {
            // Adding count << 8 keeps the index non-negative for up to 256 * count steps to the
            // left.
            String next = itemDisplayName((item + (count << 8)) % count);
            // Once the right side passes the screen edge, it restarts just left of the selected
            // label and walks leftwards.
            if (x > screenWidth && step == 1) {
                item = selected - 1;
                x = startX;
                step = -1;
                continue;
            }
            // Stops once the left side is half a screen width past the left edge. Each step moves
            // x by at least 8, so the loop always ends.
            if (x < -screenWidth >> 1) {
                popRect();
                return;
            }
            int advance = textWidthOf(1, next) + 8;
            // Going left, the label is placed before the cursor and the cursor then stays at its
            // left edge.
            if (step == -1) {
                x -= advance;
                advance = 0;
            }
            drawStringAt(1, next, x + centerX, (screenHeight >> 1) - 1, 6);
            x += advance;
            item += step;
        }
    }

    private static String itemDisplayName(int item) {
        String label = getLabel(item);
        if (label.equals(stringAt(64))) {
            label = gameLinkName;
        }
        return label;
    }

    public static final void clearBackground() {
        fillBackground(0);
    }

    public static final void drawFrame() {
        applyPackedAt(11534392L, 0, 0);
        drawSpriteAligned(graphics, 0, 0, 0, screenWidth, screenHeight, 0);
        popRect();
    }

    /**
     * Stacks the status lines upward from y 148, following the intro slide offset.
     */
    public final void drawStatusLine(String text) {
        int offset = introSlide ? 18 - (sineLookup(128 * minOf(500, getProgress()) / 500) * 18 >> 16) : 0;
        if (currentScene == 69) {
            int selected = getCursor();
            int badge;
            // Level not completed: string 102 with badge frame 0. Completed with every item
            // collected: badge frame 1. Otherwise no badge.
            if ((1 << selected & completedLevels) == 0) {
                setText(stringAt(102));
                badge = 1;
            } else {
                int collected = getBestPickups(selected);
                int total = countPickups(selected);
                setText(stringAt(96));
                replaceArgPlaceholder(textBuffer, 0, Integer.toString(collected));
                replaceArgPlaceholder(textBuffer, 1, Integer.toString(total));
                if (collected == total && total != 0) {
                    badge = 2;
                } else {
                    badge = 0;
                }
            }
            if (badge != 0) {
                int textW = textWidthOf(0, textBuffer.toString());
                drawSpriteOffset(graphics, 10, (screenWidth >> 1) - (textW >> 1) - 10 - 5, 148 + offset + 10, badge - 1);
            }
            drawWrappedText(graphics, 0, 148 + offset, screenWidth, screenHeight, textBuffer.toString(), 0, 0, 17);
            // Each extra line moves the next one 18 pixels up, from 0 to -18 once the slide has
            // finished.
            offset = (offset << 1) - 18;
        }
        // bestTime 0 is treated as having no best time, so nothing is shown.
        if (bestTime != 0 && currentScene == 1 && stringAt(50).equals(getLabel(getCursor()))) {
            drawWrappedText(graphics, 0, 148 + offset, screenWidth, screenHeight, formatTime(bestTime), 0, 0, 17);
            text = stringAt(103);
            offset = (offset << 1) - 18;
        }
        if (text != null) {
            drawWrappedText(graphics, 0, 148 + offset, screenWidth, screenHeight, text, 0, 0, 17);
        }
    }

    public static final void drawTitle(String title) {
        int top = (screenHeight >> 1) - 129;
        applyPackedAt(281711211315216L, 0, top >> 1);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, title, 0, 0, 17);
        popRect();
    }

    public static final void drawMessageBox(String text) {
        applyPacked(3659526894452825L);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 1, 17);
        popRect();
    }

    /**
     * Softkey type 17 shows a down arrow instead of the two labels.
     */
    public static final void drawSoftkeyLabels() {
        applyPacked(807465386000L);
        applyPacked(1689657324863504L);
        if (getSlotValue() == 17) {
            pushRect(0, (screenHeight >> 1) - 2, 8, 5);
            drawDownArrow();
            popRect();
        } else {
            String right = getRightSoftkeyLabel();
            drawText(0, getLeftSoftkeyLabel(), 6);
            drawText(0, right, 10);
        }
        popRect();
        popRect();
    }

    public static void drawLoadingScreen(String text) {
        Graphics g = graphics;
        applyPacked(845073481334801L);
        drawText(1, text, 3);
        popRect();
        applyPacked(1689580015452168L);
        // The fill leaves the 2-pixel border clear on both sides.
        int barWidth = progressWidth(screenWidth - 4);
        g.setColor(3154959);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16636780);
        g.fillRect(2, 2, barWidth, screenHeight - 4);
        g.setColor(5981211);
        drawRect(g, 0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(11501616);
        g.fillRect(0, screenHeight - 1, screenWidth - 1, 1);
        popRect();
    }

    public final void paintCarouselScreen(String status, boolean withStatus) {
        // Redraws while a carousel swipe is still running or while a repaint is pending.
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            drawCarousel();
            if (withStatus) {
                drawStatusLine(status);
            }
        }
    }

    public static final void drawScreenBase() {
        applyPacked(11534540L);
        fillBackground(0);
        drawFrame();
        drawSoftkeyLabels();
        popRect();
    }

    public static final void paintListScreen(String title) {
        if (!needsRepaint()) {
            return;
        }
        clearBackground();
        if (title != null) {
            drawTitle(title);
        }
        drawItemList();
        drawSoftkeyLabels();
    }

    public static final void paintBaseScreen() {
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
        }
    }

    public static final void paintTitledScreen(String title) {
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            if (title != null) {
                applyPacked(281711211315216L);
                drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, title, 0, 0, 17);
                popRect();
            }
            drawSoftkeys(0, 0);
        }
    }

    public static final void paintSoftkeyScreen(String title) {
        if (!needsRepaint()) {
            return;
        }
        clearBackground();
        drawTitleAndSoftkeys(title);
        drawSoftkeyLabels();
    }

    public static final void paintSoftkeyBarScreen() {
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
        }
        drawSoftkeyBar();
    }

    public static final void paintMessageScreen(String text) {
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            drawMessageBox(text);
        }
    }

    public final void paintLoading(String text) {
        if (clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            clearBackground();
        }
        drawLoadingScreen(text);
    }

    public static final void paintMenuBackground() {
        clearBackground();
        drawSoftkeyLabels();
    }

    public static final void paintToggleScreen(String status, boolean sound) {
        if (!(clock.time - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true)) {
            return;
        }
        drawScreenBase();
        applyPacked(712976105490L);
        drawCarouselBackground();
        popRect();
        applyPacked(712976105490L);
        if (hasAudio() && (sound && isSoundOn() || !sound && isMusicOn())) {
            drawStringAt(0, stringAt(9), screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            drawStringAt(0, stringAt(10), screenWidth >> 1, screenHeight >> 1, 3);
        }
        popRect();
        instance.drawStatusLine(status);
    }

    public static final void readDemoSettings() {
        String mode;
        // Demo mode needs exactly "TRUE" after trimming. Any other value or a missing property
        // turns it off.
        demoMode = (mode = instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(mode.trim());
        demoUrl = instance.getAppProperty("Demo-URL");
    }

    public static String getDemoText() {
        setText(stringAt(demoVisited ? 108 : 107));
        replaceArgPlaceholder(textBuffer, 0, demoUrl);
        return textBuffer.toString();
    }

    public static final void readGameLinkSettings() {
        String enabled;
        // Unlike Demo-Mode, the value is not trimmed. Both URL and name are looked up with the
        // languageCode suffix.
        if ((enabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String key = languageCode;
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(key).toString());
            String name;
            if ((name = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(key).toString())) != null) {
                // With no name property, gameLinkName keeps its previous value.
                gameLinkName = decodeUnicodeEscapes(name);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static final int getExtraTasks() {
        return 0;
    }

    public static String getGameLinkText() {
        setText(stringAt(gameLinkVisited ? 108 : 107));
        replaceArgPlaceholder(textBuffer, 0, gameLinkUrl);
        return textBuffer.toString();
    }

    public static String getHelpText() {
        return stringAt(13);
    }

    public final String getSelectedText() {
        return stringAt(textId);
    }

    /**
     * Draws the splash centred and then a fade over it.
     */
    public final void drawCredits() {
        applyPacked(11534540L);
        fillBackground(0);
        graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        popRect();
        int fade = 0;
        // splashTime -1 means no fade-in has started. The menu then fades out over its first
        // second: at 500 ms, fade is 50.
        if (splashTime != -1) {
            fade = (clock.time - splashTime) * 100 / 1000;
        } else if (getProgress() < 1000) {
            fade = 100 - getProgress() * 100 / 1000;
        }
        if (fade > 100) {
            fade = 100;
        }
        if (fade != 0) {
            drawClosingBars(screenHeight >> 1, fade);
        }
    }

    public final String getResultText() {
        setText(stringAt(episode + 1 == 4 ? 98 : 97));
        replaceArgPlaceholder(textBuffer, 0, formatTime(totalTime));
        // The record note needs an earlier time (bestTime non-zero) that this run beats.
        if (episode + 1 == 4 && bestTime != 0 && totalTime < bestTime) {
            textBuffer.append(stringAt(99));
        }
        return textBuffer.toString();
    }

    public static String getCombinedText() {
        String first = stringAt(76);
        String withBreak = new StringBuffer().append(first).append("||").toString();
        return new StringBuffer().append(withBreak).append(stringAt(77)).toString();
    }

    /**
     * Also sets levelName, which getSummaryText appends when every item was collected.
     */
    public final String getLevelStatusText() {
        levelName = stringAt(114 + selectedLevel);
        if ((1 << selectedLevel & completedLevels) != 0) {
            int collected = getBestPickups(selectedLevel);
            int total = countPickups(selectedLevel);
            if (total != 0 && collected == total) {
                setText(stringAt(112));
                replaceArgPlaceholder(textBuffer, 0, stringAt(114 + selectedLevel));
                return textBuffer.toString();
            }
            return stringAt(111);
        }
        return stringAt(110);
    }

    public final String getSummaryText() {
        textBuffer.setLength(0);
        // mode 2 shows the gem count. Record, no-death and full-collection notes are left
        // out in demo mode.
        if (mode == 2) {
            textBuffer.append(stringAt(100));
            replaceArgPlaceholder(textBuffer, 0, Integer.toString(gemsFound));
            replaceArgPlaceholder(textBuffer, 1, Integer.toString(gemTotal));
            if (!demoMode) {
                if (newRecord) {
                    textBuffer.append(stringAt(101));
                }
                if (noDeaths) {
                    textBuffer.append(stringAt(113));
                }
                if (countPickups(selectedLevel) == getBestPickups(selectedLevel)) {
                    textBuffer.append("||");
                    textBuffer.append(levelName);
                }
            }
            return textBuffer.toString();
        }
        setText(stringAt(97));
        replaceArgPlaceholder(textBuffer, 0, formatTime(totalTime));
        return textBuffer.toString();
    }

    /**
     * Runs one loading task per call, in bit order from 1 to 64. It returns true once none remain.
     */
    public final boolean runNextLoadTask() {
        // Run the task of the lowest pending bit
        int task = pendingTasks & -pendingTasks;
        switch (task) {
            case 1:
                readRecordStore("indigd");
                break;
            case 2:
                loadSounds(false, false);
                break;
            case 4:
                loadSounds(true, true);
                writeRecordStore("indigd");
                break;
            case 8:
                createBuffer();
                break;
            case 16:
                splashTime = -1;
                splashShown = false;
                splashImage = loadImage(new StringBuffer().append("/").append(episode - 1).toString());
                break;
            case 32:
                changeLanguage(pendingLanguage);
                readGameLinkSettings();
                break;
            case 64:
                writeRecordStore("indigd");
                startLevel();
                break;
            // With no pending bits, task is 0: nothing runs and the xor below changes nothing.
            // Bits above 64 are dropped here unrun.
            default:
                break;
        }
        // The xor clears exactly the bit that was just run.
        pendingTasks ^= task;
        // The progress counter moves by one on every call, even when no task ran.
        loadProgress[1]++;
        if (pendingTasks == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds the low 24 bits of taskMask to the pending set and returns how many bits were added.
     * Bits already pending are counted again.
     */
    public final int queueLoadTasks() {
        int count = 0;
        int tasks = taskMask & 0xffffff;
        if (tasks != 0) {
            pendingTasks |= tasks;
            count = bitCount(tasks);
        }
        int extra = getExtraTasks();
        if (extra != 0) {
            pendingTasks |= extra;
            count += bitCount(extra);
        }
        return count;
    }

    /**
     * Records the request and tells whether the data is ready. When it is, the state moves to 64
     * if a resume is pending, otherwise to 66 with taskMask cleared.
     */
    public final boolean requestLoad(int requested, int tasks) {
        this.taskMask = tasks;
        this.requestedMask = requested;
        // Any request other than 256 is merged into loadedMask.
        if (requested != 256) {
            loadedMask |= requested;
            requested = loadedMask;
        }
        // Every request except 256 is checked against the fixed mask 767. 256 is checked on its
        // own.
        if (requested != 256) {
            requested = 767;
        }
        if (tryAdvance(requested)) {
            if (resumePending) {
                resumePending = false;
                setPending(64);
                runPendingAction();
            } else {
                this.taskMask = 0;
                setPending(66);
                runPendingAction();
            }
            return true;
        }
        return false;
    }

    // Display, loading and threads

    /**
     * The frame loop starts right after this, and its first tick reads the scene table, so the
     * database is loaded here and the splash scene entered before it runs.
     */
    public static final void initDisplay() {
        loadDatabase();
        readCheatSetting();
        readDemoSettings();
        switchScene(7, false);
    }

    public static final void startLoader() {
        startThread(0, 1);
    }

    public static final void startMode(int priority) {
        startThread(3, priority);
    }

    public static final void loadTexts() {
        // The in-game language choice and load task 32 start from the language loaded now.
        pendingLanguage = languageIndex;
        loadFontData();
        loadStringOffsets();
    }

    public static final RuntimeException rethrow(Throwable error) {
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        return new RuntimeException(error.toString());
    }

    // Width of the loading bar fill for a bar max pixels wide: done units of all units.
    public static final int progressWidth(int max) {
        if (loadProgress[0] == 0) {
            return 0;
        }
        return clampTo(max * loadProgress[1] / loadProgress[0], 0, max);
    }

    // The pause bar holds two lines of the default font.
    public static final int pickSize(int small, int large) {
        return 2 * defaultFont().getHeight() + 12 > small ? large : small;
    }

    // A canvas taller than the 204 pixels the game draws leaves room for the device's own labels.
    public static final boolean isFullScreen() {
        return screen.getHeight() > 204;
    }

    public static final int getPageCount() {
        return activeCell == null ? 0 : activeCell.getPageCount();
    }

    public static final int getDefaultItem() {
        return currentScene == 35 ? languageIndex : 0;
    }

    public static final void playMenuMusic() {
        queueTrack(0);
    }

    public static final void showHelp() {
        switchScene(27, false);
    }

    // Input

    public static final boolean isFireKey(int code) {
        // The centre select keys and the keypad 5 act as fire.
        return code == -20 || code == -5 || code == 53;
    }

    // Held directions as a mask: 1 up, 2 right, 4 down, 8 left.
    public static final int getDirectionMaskNow() {
        return (isTickSet(1) ? 1 : 0) | (isTickSet(5) ? 2 : 0) | (isTickSet(6) ? 4 : 0) | (isTickSet(2) ? 8 : 0);
    }

    public static final int readKeys(boolean consume) {
        int mask = getDirectionMaskNow();
        if (consume) {
            clearKeysPressed();
        }
        return mask;
    }

    public static final boolean isFirePressed() {
        return isTickSet(8);
    }

    // Left and up step back, right and down step on.
    public static final int keyToDirection(int mask) {
        return dpadX(mask) + dpadY(mask);
    }

    // Left goes back, right selects.
    public static final int keyToAction(int mask) {
        int step = dpadX(mask);
        return step < 0 ? -4 : step > 0 ? -2 : 0;
    }

    // Sound and settings

    public static final Sound getSound() {
        if (sound == null) {
            sound = new Sound();
        }
        // The options' music and effects screen switches the effects too, so they are read afresh.
        sound.enabled = isSoundOn();
        return sound;
    }

    public static final boolean hasAudio() {
        return loaded;
    }

    public final void setMusic(boolean on) {
        if (on != musicOn) {
            if (on && volumeLevel == 0) {
                volumeLevel = 1;
            }
            musicOn = on;
            refreshPlayback();
        }
    }

    public static final void loadSounds(boolean effects, boolean music) {
        setSoundOn(effects);
        instance.setMusic(music);
    }

    public static final void setVibration(boolean on) {
        vibrationOn = on;
        if (on) {
            display.vibrate(300);
        }
    }

    public static final boolean isVibrationOn() {
        return vibrationOn;
    }

    // Saving

    public static final void saveState() {
        writeRecordStore("indigd");
    }

    /**
     * The "indigd" record: the settings, then the story progress, then the level records.
     */
    public final int saveState(byte[] bytes, int pos) {
        pos = writeBool(bytes, pos, soundOn);
        pos = writeBool(bytes, pos, musicOn);
        bytes[pos++] = (byte) volumeLevel;
        pos = writeBool(bytes, pos, vibrationOn);
        pos = writeBool(bytes, pos, splashShown);
        pos = writeIntBE(bytes, pos, episode);
        pos = writeIntBE(bytes, pos, progressFlags);
        pos = writeBool(bytes, pos, levelStarted);
        pos = writeIntBE(bytes, pos, totalTime);
        pos = writeBool(bytes, pos, bonusOwned);
        pos = writeIntBE(bytes, pos, completedLevels);
        pos = writeIntBE(bytes, pos, bestTime);
        for (int i = 0; i < 16; i++) {
            pos = writeIntBE(bytes, pos, bestPickups[i]);
        }
        return pos;
    }

    public final int loadState(byte[] bytes, int pos) {
        soundOn = bytes[pos++] != 0;
        musicOn = bytes[pos++] != 0;
        volumeLevel = bytes[pos++];
        vibrationOn = bytes[pos++] != 0;
        splashShown = bytes[pos++] != 0;
        episode = readInt(bytes, pos);
        progressFlags = readInt(bytes, pos += 4);
        levelStarted = bytes[pos += 4] != 0;
        totalTime = readInt(bytes, ++pos);
        bonusOwned = bytes[pos += 4] != 0;
        completedLevels = readInt(bytes, ++pos);
        bestTime = readInt(bytes, pos += 4);
        pos += 4;
        for (int i = 0; i < 16; i++, pos += 4) {
            bestPickups[i] = readInt(bytes, pos);
        }
        return pos;
    }
}
