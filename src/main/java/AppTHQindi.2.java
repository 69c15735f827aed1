import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
   public static int frameRate = 60;

   public static byte[] rawBytes;

   public static AppTHQindi instance;

   public static Graphics screenGraphics;

   public static int screenMode;

   public static int screenWidth;

   public static int screenHeight;

   public static final int[] cacheIds = new int[19];

   public static final Object[] cache = new Object[19];

   public static final int[] cacheStamps = new int[19];

   public static int selectedIndex = -1;

   /**
    * Status codes shown in the self-check report; 0 means the string passed.
    */
   private static int STATUS_OVER = 1, STATUS_BLOCKED = 2, STATUS_MISSING = 3;

   public static final String[] labels = new String[134];

   private static final int[] stringOffsets = new int[134];

   public static final int[] sineTable = new int[129];

   public static int[] counters;

   public static final byte[] data;

   public static DataInputStream input;

   public static int activeMask;

   public static int loadIndex;

   public static int streamPos;

   public static int[] states;

   private static boolean pending;

   private static boolean imagesDone;

   private static boolean dataDone;

   private static boolean memoryDone;

   private static long lastCheckTime;

   private static boolean enabled;

   private static boolean forceRefresh;

   private static byte[][] outfitRecords;

   private static byte[][] imageHeaders;

   private static byte[][] palettes;

   private static byte[][] alphaTables;

   private static Image[] imageCache;

   private static byte[] imageNeeded;

   private static int imageCount;

   private static byte[] rleBuffer;

   private static int imageW;

   private static int imageH;

   private static boolean sameImageSize;

   public static String message;

   public static int messageIndex;

   public static int[][] tables;

   public static int[] values;

   public static int valueCount;

   public static String stringResource;

   public static int frameIndex;

   public boolean started;

   public int state;

   public boolean running;

   public boolean firstStart = true;

   public boolean paused;

   public boolean exitRequested;

   public static boolean soundEnabled;

   public static int[] scratchX;

   public static int[] scratchY;

   public static boolean initialized;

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
         DataInputStream input;
         input = new DataInputStream(instance.getClass().getResourceAsStream(
               '/' + stringResource));
         input.readUnsignedByte();
         input.readUnsignedByte();
         input.readUnsignedByte();
         int count = input.readUnsignedShort();
         // The first entry starts after 3 header bytes and the 2-byte count. An entry read at 5
         // records 7, the position of its length field, so a real offset is never 0 and 0 marks an
         // absent string.
         int offset = 5;
         for (int i = 0; i < count; ++i) {
            int index = input.readUnsignedShort();
            offset += 2;
            int b = offset;
            stringOffsets[index] = b;
            int t = input.readUnsignedShort();
            input.skipBytes(t);
            offset += (2 + t);
         }
         input.close();
      } catch (Exception e) {
      }
   }

   /**
    * Counts active strings still to be read, and drops strings outside activeMask.
    */
   public static final int countPendingStrings() {
      int count = 0;
      for (int i = 0; i < 134; ++i) {
         if ((readFlagWord(5, i, 0) & activeMask) != 0) {
            if (labels[i] == null && stringOffsets[i] != 0) {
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
               '/' + stringResource));
         streamPos = 0;
         loadIndex = -1;
         advanceStreamIndex();
      }
   }

   public static final boolean loadNextString() {
      int index;
      boolean is = false;
      // Stops after one newly read string. Strings already present are skipped without decoding.
      for (; loadIndex < 134 && !is;) {
         try {
            index = stringOffsets[loadIndex];
            // The stream only moves forward, so offsets of active strings must grow with their
            // index; skipBytes skips nothing for a negative count.
            input.skipBytes(index - streamPos);
            int length = input.readUnsignedShort();
            if (labels[loadIndex] == null) {
               // readUTF reads its own 2-byte length, so the stored length must cover that prefix
               // and the encoded bytes for streamPos below to land on the next entry.
               labels[loadIndex] = input.readUTF();
               ++counters[1];
               is = true;
            } else {
               input.skipBytes(length);
            }
            streamPos = index + 2 + length;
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

   private static String lastLabel;

   /**
    * Checks every string listed in /$check against its layout limits and
    * keeps a report of the failures; a second call clears the report.
    */
   public static final void runSelfCheck() {
      if (lastLabel != null) {
         lastLabel = null;
         markDirty(true);
      } else {
         int err = activeMask;
         // -1 selects every string whose flag word has any bit set. The old mask is restored
         // afterwards, and the reload drops the extra strings again.
         activeMask = -1;
         countPendingStrings();
         openResourceStream();
         for (;!loadNextString(););
         StringBuffer out = new StringBuffer();
         try {
            DataInputStream dis;
            // /$check holds records of a short string index, then width and height as unsigned
            // shorts, then max, size and mode bytes, ended by index -1.
            short index = (dis = new DataInputStream(instance.getClass()
                  .getResourceAsStream("/$check"))).readShort();
            for (; index != -1; index = dis.readShort()) {
               int w = dis.readUnsignedShort();
               int h = dis.readUnsignedShort();
               int max = dis.readUnsignedByte();
               int size = dis.readUnsignedByte();
               byte mode = dis.readByte();
               boolean base = mode == 1;
               boolean overflow = mode == 2;
               String s = stringAt(index);
               if (s != null) {
                  // size goes to minWe and max to minLar. A nonzero result is reported as
                  // "index:status", e.g. "12:1, 40:3".
                  int v = evaluateCheck(s, w, h, size, max, base, overflow);

                  if (v != 0) {
                     if (out.length() != 0) {
                        out.append(", ");
                     }
                     out.append(index).append(':').append(v);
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
         activeMask = err;
         countPendingStrings();
         openResourceStream();
         for (;!loadNextString(););
         lastLabel = out.toString();
      }
   }

   public static final void paintReport(Graphics g, int width, int height) {
      if (lastLabel != null) {
         String label = lastLabel;
         if (label.length() > 0) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFFFFF);
            int length = label.length();
            int offset = 0;
            int y = 0;
            Font font = g.getFont();
            int lineHeight = font.getHeight();
            while (offset < length) {
               int len = measureLineBreak(font, width, label, offset);
               g.drawSubstring(label, offset, len, 0, y * lineHeight, 0);
               offset += len;
               ++y;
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
            && ((readFlagWord(5, loadIndex, 0) & activeMask) == 0 || stringOffsets[loadIndex] == 0);) {
         ++loadIndex;
      }
   }

   /**
    * STATUS_BLOCKED is tested first, for minLar then minWe. Modes 1 and 2 give STATUS_MISSING when
    * fitsWithinBreaks fails. In the default mode a maxWidth or maxLines of 0 disables that limit.
    */
   private static final int evaluateCheck(String s, int maxWidth,
         int maxLines, int minWe, int minLar, boolean strict, boolean exact) {
      if (getCharWidth(minLar) == 1 && containsFlag(s, minLar)) {
         return STATUS_BLOCKED;
      } else if (getCharWidth(minWe) == 1 && containsFlag(s, minWe)) {
         return STATUS_BLOCKED;
      } else {
         int minW = getCharLimit(minLar);
         int width = 0;
         if (strict) {
            return fitsWithinBreaks(s, maxWidth, minWe, minLar) ? ((width =
                  measureLines(maxWidth, maxLines, s, minWe, minLar)) > maxLines ? STATUS_OVER
                  : 0)
                  : STATUS_MISSING;
         }
         if (exact) {
            return fitsWithinBreaks(s, maxWidth, minWe, minLar) ? ((minW > maxLines) ? STATUS_OVER
                  : 0)
                  : STATUS_MISSING;
         }
         width = getCharWidth(minLar) == 1 ? getCharAdvance(minLar) : minW;
         return (sumCharWidths(minLar, s) > maxWidth && maxWidth > 0)
               || (width > maxLines && maxLines > 0) ? STATUS_OVER : 0;
      }
   }

   /**
    * True when every line cut by measureLine, except the last, ends just after a space, hyphen,
    * soft hyphen (173) or '|'. A zero-length line ends the scan and also yields true.
    */
   private static final boolean fitsWithinBreaks(String s, int maxWidth,
         int breakWidth, int flagIdx) {
      int length = s.length();
      int pos = 0;
      int charWidth = -1;

      while (pos < length) {
         charWidth = pickCharWidth(charWidth, s, pos, breakWidth, flagIdx);
         int len = measureLine(charWidth, maxWidth, s, pos);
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
      // Short.parseShort accepts values only up to 7FFF, so higher escapes throw
      // NumberFormatException.
      return String.valueOf((char) Short.parseShort(s.trim(), 16));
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
    * i must be positive; 0 throws ArithmeticException.
    */
   public static final int randomBelow(int i) {
      int next = Cursor.nextInt();
      return (next < 0 ? -next : next) % i;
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
               int c = s.charAt(i) - 48;
               if (c >= 0 && c < 10) {
                  num = num * 10 + c;
                  ++i;
               } else {
                  if (c == '}' - 48 && num == index) {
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
      for (int i = 0, n = 0; i < len - 1; i = n + 1) {
         if ((n = s.indexOf(delim, i)) == -1) {
            n = len;
         }
         if (index == 0) {
            return s.substring(i, n);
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

   public static final int dpadX(int c) {
      // Bits 2 and 8 give +1 and -1; when both are set they cancel to 0.
      return ((c & 2) == 0 ? 0 : 1) + ((c & 8) == 0 ? 0 : -1);
   }

   public static final int dpadY(int c) {
      return ((c & 4) == 0 ? 0 : 1) + ((c & 1) == 0 ? 0 : -1);
   }

   /**
    * Angle of the vector packed with x in the high and y in the low word,
    * in 512 units per full turn.
    */
   public static final int computeAngle(long l) {
      if (l == 0L) {
         return 0;
      } else {
         int a = (int) (l >> 32);
         int b = (int) l;
         int k = b < 0 ? -b : b;
         int p = 0;
         if (a >= 0) {
            // The long cast keeps the 12-bit shift from overflowing. The denominator is positive
            // because x and y are both 0 only when l is 0. The ratio lies in -1..1, scaled to
            // -4096..4096.
            p = 64 - fixedSin((int) (((long) (a - k) << 12) / (a + k)));
         } else {
            p = 192 - fixedSin((int) (((long) (a + k) << 12) / (k - a)));
         }
         // k is |y|, so the sign of y is restored by mirroring p to 512 - p.
         if (b < 0) {
            p = 512 - p;
         }
         return p;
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
         DataInputStream stream;
         // A single read fills at most data.length bytes and may stop short. The result is -1 for
         // an empty resource and 0 when opening or reading fails.
         count = (stream = new DataInputStream(instance.getClass()
               .getResourceAsStream(name))).read(data);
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
   private static final boolean arraysDiffer(int[] i1, int[] i2) {
      if (i1 != null && i2 != null) {
         if (i1.length != i2.length) {
            return true;
         } else {
            for (int i = i1.length - 1; i >= 0; --i) {
               if (i1[i] != i2[i]) {
                  return true;
               }
            }
            return false;
         }
      } else if (i1 == null && i2 == null) {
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
         counters[0] = 1;
         counters[1] = 0;
         return false;
      } else {
         long now = Cursor.currentTime();
         int status;
         if (!enabled) {
            lastCheckTime = now;
            memoryDone = (status = instance.getStatus()) == 0;
            if (!memoryDone) {
               counters[0] = status;
               counters[1] = 0;
            }
            enabled = true;
         } else if (forceRefresh || mask != activeMask
               || arraysDiffer(keys, states)) {
            // With an unchanged mask and keys, the stage flags of the previous run are kept, so
            // nothing is recomputed or reloaded.
            forceRefresh = false;
            activeMask = mask;
            if (keys != null) {
               if (states == null || states.length != keys.length) {
                  states = new int[keys.length];
               }
               // Copied so that later changes to the caller's array are caught by arraysDiffer.
               System.arraycopy(keys, 0, states, 0, keys.length);
            } else {
               states = null;
            }
            if (memoryDone) {
               counters[0] = 0;
               counters[1] = 0;
            }
            int total = 0;
            total += (status = markRequiredImages());
            imagesDone = status == 0;
            dataDone = (status = countSlots()) == 0;
            total += status;
            pending = (status = countPendingStrings()) == 0;
            total += status;
            // counters[0] totals the units of work and counters[1] counts finished ones;
            // decodeImage and loadNextString add to counters[1].
            counters[0] += total;
            if (doGc) {
               System.gc();
            }
         } else {
            if (pending && imagesDone && dataDone && memoryDone) {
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
                  && Cursor.currentTime() - now < budget) {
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
      } else if (!pending) {
         openResourceStream();
         pending = loadNextString();
         return true;
      } else if (!memoryDone) {
         memoryDone = instance.processPendingEvents();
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
      drawSpriteData(g, index, outfitRecords[index], x, y, dy);
   }

   public static final void drawSpriteAligned(Graphics g, int index, int x,
         int y, int w, int h, int dy) {
      byte[] data = outfitRecords[index];
      int b = data[2];
      // Flag byte 2: 8 adds the full w and 1 half of it; 32 adds the full h and 2 half of it. The
      // full-size bit wins when both are set.
      if ((b & 8) > 0) {
         x += w;
      } else if ((b & 1) > 0) {
         x += w >> 1;
      }
      if ((b & 32) > 0) {
         y += h;
      } else if ((b & 2) > 0) {
         y += h >> 1;
      }
      drawSpriteData(g, index, data, x, y, dy);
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
            byte[] infoA = new byte[9];
            readFullyInto(dataInput, infoA, 0, 9);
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
            System.arraycopy(infoA, 0, item, 0, 9);
            item[9] = (byte) levelCount;
            System.arraycopy(levels, 0, item, 10, levelCount << 2);
            item[10 + (levelCount << 2)] = (byte) (gridCount >> 8);
            item[10 + (levelCount << 2) + 1] = (byte) gridCount;
            System.arraycopy(grid, 0, item, 10 + (levelCount << 2) + 2,
                  gridCount << 1);
            int levelsCount = getSlotCount(i);
            for (int j = 0; j < levelsCount; ++j) {
               int s = getSlotImage(i, j);
               // An image shared by several outfits keeps the bytes of the last outfit read.
               imageHeaders[s][0] = (byte) infoA[0];
               imageHeaders[s][1] = (byte) infoA[1];
               imageHeaders[s][5] = (byte) infoA[8];
            }
         }

         int paletteCount = dataInput.readUnsignedShort();
         palettes = new byte[paletteCount][];
         alphaTables = new byte[paletteCount][];
         for (int i = 0; i < paletteCount; ++i) {
            int size = 0;
            // 3 bytes per palette entry. The alpha table is optional and stays null when its
            // length is 0.
            size = dataInput.readUnsignedShort() * 3;
            byte[] palette = new byte[size];
            readFullyInto(dataInput, palette, 0, size);
            palettes[i] = palette;
            if ((size = dataInput.readUnsignedShort()) > 0) {
               byte[] alpha = new byte[size];
               readFullyInto(dataInput, alpha, 0, size);
               alphaTables[i] = alpha;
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
      // its index is in states.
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
      } catch (Exception ex2) {
      }
      // Advances even when decoding throws, so a failing image is skipped and stays null.
      ++loadIndex;
      return loaded;
   }

   private static boolean isSelected(int i) {
      if (states != null) {
         for (int ent = states.length - 1; ent >= 0; --ent) {
            if (states[ent] == i) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean isOutfitVisible(int i) {
      if (hasOutfit(i)
            && ((readFlagWord(6, i, 0) & activeMask) != 0 || isSelected(i))) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isSameAsPrevious(int group, int index) {
      int prev;
      if (sameImageSize && index > 0
            && group == getImageGroup(prev = index - 1)) {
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

   private static int getSlotImage(int index, int lvl) {
      int levelCount = outfitRecords[index][9] & 0xff;
      int by = 10 + levelCount * 4;
      int imageCount = (outfitRecords[index][by] & 0xff) << 8 | outfitRecords[index][by + 1]
            & 0xff;
      // Slots wrap around: with 3 slots, lvl 4 picks slot 1. A record with 0 slots throws
      // ArithmeticException.
      int imageIndex = lvl % imageCount;
      by += 2 + (imageIndex << 1);
      int e = (outfitRecords[index][by] & 0xff) << 8 | outfitRecords[index][by + 1]
            & 0xff;
      return e;
   }

   private static Image decodeImage(boolean isSame) throws Exception {
      Image image = null;
      image = readImageData(isSame);
      ++counters[1];
      return image;
   }

   private static final Image readImageData(boolean isSame) throws Exception {
      int index = loadIndex;
      byte[] header = imageHeaders[index];
      int id = (header[0] & 0xff) << 8 | header[1] & 0xff;
      int depth = header[2] & 0xff;
      if (!isSame) {
         imageW = input.readUnsignedShort();
         imageH = input.readUnsignedShort();
         sameImageSize = true;
         rleBuffer = data;
         // One byte per pixel, imageW * imageH bytes, read into the shared data buffer, which must
         // be at least that large.
         readFullyInto(input, rleBuffer, 0, imageW * imageH);
      }
      byte[] pal = palettes[id];
      byte[] alpha = alphaTables[id];
      Image image = null;
      // Only headers whose byte 5 (outfit info byte 8) is 0 get an image; the rest return null.
      if ((header[5] & 0xff) <= 0) {
         image = createPng(rleBuffer, imageW, imageH, pal, alpha, depth);
      }
      return image;
   }
}
