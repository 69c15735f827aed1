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

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
   public static int frameRate = 60;
   public static GameScreen screen;
   public static Display display;
   public static byte[] testBuffer;
   public static int testTime;
   public static AppTHQindi instance;
   public static final Object lock = new Object();
   public static Graphics graphics;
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
   private static String lastLabel;
   public static final int[] sineTable = new int[129];
   public static int[] counters;
   public static final byte[] data;
   public static DataInputStream input;
   public static int activeMask;
   public static int loadIndex;
   public static int streamPos;
   public static int[] lastKeys;
   private static boolean pending;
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
   private static byte[] mapData;
   private static int imageWidth;
   private static int imageHeight;
   private static boolean dirtyScreen;
   private static byte[][] frameData;
   private static short[][] frameOffsets;
   private static byte[][] paletteData;
   private static short[][] paletteOffsets;
   private static byte[][] spriteData;
   private static byte[][] animData;
   private static short[][] animOffsets;
   private static Font[] fonts;
   public static String message2;
   public static int helpIndex;
   private static int lastSelected;
   private static long lastTick;
   private static long tickAccum;
   private static long frameStart;
   private static long frameEnd;
   private static long totalTicks;
   private static long idleTicks;
   private static int keyState;
   private static int lastKey;
   private static int heldKey;
   public static int[][] gridTable;
   public static int[] colors;
   private static byte[] imageBuf;
   public static int depth;
   public static String message;
   public static int angleScale;
   public static String label;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   private static final Cell[] effects;
   private static short[] effectOffsets;
   private static char keyChar;
   private static int keyCode;
   public static int[] crcTable;
   private static int adlerSeed;
   private static int adlerLow;
   private static int adlerHigh;
   public static int coins;
   public static int flags;
   public static int flags2;
   private static Thread[] threads;
   public static Image[] images;
   private static int loaderState;
   private static int loaderCount;
   public static int progress;
   public static int progressShown;
   public static volatile int gameState;
   private static boolean fastMode;
   private static byte[][] songChunks;
   public static int[] cellFlags;
   public static final Cursor clock;
   public static int currentSlot;
   private static int pendingAction;
   private static int[] slotValues;
   public static int[] columnCache;
   public static int itemCount;
   public static int baseTime;
   public static int deadline;
   private static int nextSong;
   private static boolean musicMuted;
   private static boolean repaintAll;
   private static boolean dirtyFlag;
   public static Cell activeCell;
   private static int fadeStep;
   private static int fadeLevel;
   private static boolean fading;
   private static boolean flagB;
   private static boolean flagC;
   private static boolean paused2;
   private static int lastStatus;
   private static int[] backStack;
   public static final boolean[] activeFlags;
   public static final int halfWidthFixed;
   public static final int halfHeightFixed;
   public static StringBuffer logBuffer;
   public static StringBuffer textBuffer;
   public static int frameCounter;
   public static final int bufferSize;
   public static int cameraX;
   public static int cameraY;
   public static int itemCount2;
   public static int difficulty;
   public static int bulletCount;
   public static int enemyCount;
   public static final int fullHeight;
   public static final int gridWidth;
   public static boolean needsRedraw;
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
   public static int[] bucketA;
   public static int[] bucketB;
   public static boolean paused;
   public static int delay;
   public static int cursorX;
   public static int cursorY;
   public static int playerFrame;
   public static int playerHp;
   public static int bestScore;
   public static int levelCount;
   public static boolean dirtyA;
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
   public static int fgColor;
   public static int bgColor;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public boolean running;
   public int state;
   public boolean visible;
   public boolean ready;
   public int menuIndex;
   public int menuCount;
   public int[] menuItems = new int[16];
   public int scrollOffset;
   public int selection;
   public int timer;
   public static boolean keysLocked;
   public static boolean showFps;
   public static boolean firstRun;
   public static int lastKeyCode;
   public int animTick;
   public Image splashImage;
   public int splashTime;
   public boolean splashShown;
   public int textScroll;
   public int textLength;
   public int textLines;
   public boolean textDone;
   public boolean soundPrompt = true;
   public boolean inMenu;
   public boolean inGame;
   public boolean gameOver;
   public byte worldIndex;
   public byte stageIndex;
   public byte roundIndex;
   public int score;
   public int highScore;
   public int lives;
   public int combo;
   public int bonus;
   public int timeLeft;
   public int stageTime;
   public int targetX;
   public int targetY;
   public int targetWidth;
   public int targetHeight;
   public int hitCount;
   public static final int rowOffset;
   public static final int rowWidth;
   public static final int rowHeight;
   public static boolean sliding;
   public static boolean jumping;
   public static int slideX;
   public static int slideY;
   public static int slideSpeed;
   public static boolean sliderActive;
   public static final int iconOffset;
   public static final int iconWidth;
   public static final int iconHeight;
   public static int boardX;
   public static int boardY;
   public static int boardWidth;
   public static int boardHeight;
   public static int cellSize;
   public static int rowCount;
   public static int columnCount;
   public static boolean boardReady;
   public static boolean boardLocked;
   public static boolean boardCleared;
   public static boolean boardChanged;
   public static int[][] boardCells;
   public static int[][] boardMarks;
   public static int[] rowTotals;
   public static int[] columnTotals;
   public static boolean hintShown;
   public static boolean hintUsed;
   public int hintTimer;
   public Cursor cursor = new Cursor(defaultParent());
   public int cursorRow;
   public int cursorColumn;
   public boolean cursorMoved;
   private static int selectedOption;
   private static String optionText;
   private static int optionCount;
   public static int popupX;
   public static int popupY;
   public static int popupWidth;
   public static int popupHeight;
   public static int popupTimer;
   public static int popupType;
   public static boolean popupVisible;
   public static boolean popupModal;
   public static String popupText;
   public static boolean confirmPending;
   public static boolean confirmResult;
   public static String titleText;
   public static String subtitleText;
   public static boolean titleVisible;
   public String statusText;
   private static int statusTimer;
   public int statusX;
   public int statusY;
   public int statusColor;
   public boolean statusVisible;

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

      counters = new int[2];
      data = new byte[29162];
      enabled = false;
      outfitRecords = new byte[26][];
      spriteData = new byte[2][];
      fonts = new Font[2];
      helpIndex = -1;
      lastSelected = -1;
      char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
      int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
      imageBuf = new byte[17577];
      effects = new Cell[3];
      effectOffsets = new short[20];
      threads = new Thread[4];
      progress = 0;
      gameState = 0;
      songChunks = new byte[79][8];
      cellFlags = new int[79];
      clock = new Cursor(null);
      currentSlot = 0;
      pendingAction = -1;
      slotValues = new int[6];
      columnCache = new int[16];
      deadline = Integer.MAX_VALUE;
      paused2 = false;
      lastStatus = -128;
      backStack = new int[79];
      activeFlags = new boolean[168];
      int index = 0;
      // 88 and 102 are half of the 176x204 screen; 88 * 49152 / 16 = 270336.
      halfWidthFixed = 88 * 49152 / 16;
      halfHeightFixed = 102 * 49152 / 16;
      logBuffer = new StringBuffer(1000);
      textBuffer = new StringBuffer();
      bufferSize = 16 * 49152 / 16;
      fullHeight = 16 * 49152 / 16;
      gridWidth = 16 * 49152 / 16;
      colorTable = new int[]{16772789, 8033176, 6531239, 15726575, 6531239, 15726575, 16248985, 14782814, 16248985, 14782814};
      dialogLines = new int[4043];
      cellData = new byte[6160];
      rowOffset = 24576;
      rowWidth = 48 * 49152 / 16;
      rowHeight = 32 * 49152 / 16;
      iconOffset = 24576;
      iconWidth = 40 * 49152 / 16;
      iconHeight = 28 * 49152 / 16;
      rowTotals = new int[5];
      columnTotals = new int[5];
      selectedOption = -1;
   }

   public final void handleCommand(String name) {
      if(name.equals("indila")) {
         clearLanguage();
      }

      // Runs for every name; only "indila" also clears the language first.
      resetLevel(true, true);
   }

   public final int loadData(String name, byte[] bytes, int offset) {
      return name.equals("indila")?readLanguageIndex(bytes, offset):loadState(bytes, offset);
   }

   public final int saveData(String name, byte[] bytes, int offset) {
      return name.equals("indila")?writeLanguageIndex(bytes, offset):saveState(bytes, offset);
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
      int top;
      // With fewer than 6 entries nothing has been pushed and the full 176x204 screen is returned.
      // Otherwise this is the top frame's translation and size, where the translation is relative
      // to its parent.
      return (top = stackTop) < 6?packRect(0, 0, 176, 204):packRect(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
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
      int x;
      pushTransform((x = ((int)(packed >> 48) & 0xffff) - originX) + dx, y + dy, width, height, x, y);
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
            x = 0 + screenWidth;
         } else if((anchor & 1) != 0) {
            x = 0 + (screenWidth >> 1);
         }

         if((anchor & 32) != 0) {
            y = 0 + screenHeight;
         } else if((anchor & 2) != 0) {
            y = 0 + (screenHeight >> 1);
         } else if((anchor & 64) != 0) {
            y = 0 + baselineOf(font);
         }

         return drawTextAt(font, text, x, y, anchor);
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

   public static final void silence() {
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

   public static final void releaseAll() {
      stopCurrent();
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
         // soundOn is still false here, so currentVolume() returns 0 and switching sound on always
         // sets the volume to 1.
         if(on && currentVolume() == 0) {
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
         InputStream resource;
         if((resource = instance.getClass().getResourceAsStream("/audio")) == null) {
            return;
         }

         (stream = new DataInputStream(resource)).skipBytes(3);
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
      // Starts at 1 for the final step of loadNextSlot, which also bumps counters[1] once per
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
               ++counters[1];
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
            if((readTable(7, index, 0) & activeMask) == 0) {
               if(sourceIndex[index] == -1) {
                  clearSlot(index);
               }
            } else if(sourceIndex[index] >= 0) {
               cache[index] = cache[sourceIndex[index]];
            }
         }

         ++counters[1];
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
   public static final void flushPending() {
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
            flushPending();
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
         if((readTable(7, track, 0) & activeMask) != 0) {
            return true;
         }

         for(int other = track + 1; other < 19; ++other) {
            if(sourceIndex[other] == track && (readTable(7, other, 0) & activeMask) != 0) {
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
      Player player;
      if((player = createPlayer(track)) != null) {
         try {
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
         int source;
         if((source = sourceIndex[track]) == -1) {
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
            InputStream resource;
            if((resource = instance.getClass().getResourceAsStream("/audio")) == null) {
               return;
            }

            stream = new DataInputStream(resource);
            int source;
            if((source = sourceIndex[pendingSound]) == -1) {
               source = pendingSound;
            }

            stream.skipBytes(soundOffsets[source]);
            cache[source] = readBytes(stream, stream.readUnsignedShort());

            // Copies to needed sharing slots before the owner may be cleared below, so sharers
            // keep the data even when the owner itself is not needed.
            for(int other = 18; other > source; --other) {
               if(sourceIndex[other] == source && (readTable(7, other, 0) & activeMask) != 0) {
                  cache[other] = cache[source];
               }
            }

            // The value of readTable(7, ...) masked with activeMask decides whether a slot is
            // needed at present.
            if((readTable(7, source, 0) & activeMask) == 0) {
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
         ByteArrayInputStream stream;
         player = Manager.createPlayer(stream = new ByteArrayInputStream(bytes), "audio/midi");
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
}
