import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable
{
    public static int frameRate = 60;
    public static GameScreen clock2;
    public static byte[] buffer2;
    public static int level;
    public static AppTHQindi instance;
    public static final Object lock = new Object();

    // Graphics
    public static Graphics graphics;
    public static int screenWidth;
    public static int cameraX4;

    /**
     * Length must equal the 134 that changeLanguage clears.
     */
    public static final String[] labels = new String[134];

    // Binary resources
    public static DataInputStream input;
    public static int streamPos;

    // Scratch buffer the PNG encoder writes into
    private static byte[] imageBuf;

    // Languages
    public static int languageCount;
    public static String languageCode;
    public static int languageIndex;
    public static String languageList;

    // Clip rect saved by saveClip().
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    private static final Cell[] effects;

    // Character count of each wrapped line; -1 marks the end.
    private static short[] lineLengths;

    private static char textMode;
    private static int maxLineWidth;

    public static int[] crcTable;
    public static int flags;
    public static int flags2;

    // Images
    public static Image[] images;

    public static int frameCount;    // frame counter, increments in runLoop
    public static volatile int itemCount;
    public static int[] table;
    public static final Cursor cursor;
    public static int currentSlot;
    public static int[] table2;
    public static int mode;
    public static int subMode;
    public static int timer;
    public static Cell activeEffect;
    public static final boolean[] activeFlags;
    public static final int halfWidthFixed;
    public static final int halfHeightFixed;
    public static StringBuffer logBuffer;
    public static final int gridWidth;
    public static boolean needsRedraw;
    public static int[] params;
    public static boolean paused;
    public static int delay;
    public boolean dirty2;
    public static boolean cheatActivated;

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

    public static final Image createPng(byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int flags)
    {
        // imageBuf must hold the whole PNG. A 16 × 16 image with a 48-byte palette and the default
        // tRNS takes 8 + 25 + 60 + 13 + 295 + 12 = 413 bytes.
        final int pngLen = encodePng(imageBuf, pixels, width, height, palette, transparency, flags);
        final Image image = Image.createImage(imageBuf, 0, pngLen);
        System.gc();
        return image;
    }

    // Writes an indexed-colour PNG into out and returns its length.
    private static final int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int flags)
    {
        // Orientations 1 and 3 swap the stored width and height.
        final boolean transposed = (flags & 0x03) == 1 || (flags & 0x03) == 3;
        // For orientation 1, a 40 × 20 request writes an IHDR of 20 × 40.
        final int dataW = transposed ? height : width;
        final int dataH = transposed ? width  : height;

        int p = 0;

        // PNG signature
        p = writeTag(out, p, 0x89504E47);
        p = writeTag(out, p, 0x0D0A1A0A);

        // IHDR
        p = writeTag(out, p, 13);
        // chunkStart is taken after the length field because a chunk CRC covers only the type and
        // data.
        int chunkStart = p;
        p = writeTag(out, p, 0x49484452);  // IHDR
        p = writeTag(out, p, dataW);
        p = writeTag(out, p, dataH);
        // With the next byte this makes the 13 data bytes: width, height, bit depth 8, colour type
        // 3, compression 0, filter 0 and interlace 0.
        p = writeTag(out, p, 8 << 24 | 3 << 16);  // bitdepth=8, colortype=3 (indexed)
        out[p++] = 0;
        p = writeTag(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        // PLTE
        p = writeTag(out, p, palette.length);
        chunkStart = p;
        p = writeTag(out, p, 0x504C5445);  // PLTE
        // PNG requires the palette to be a multiple of 3 bytes, one RGB triple per entry.
        System.arraycopy(palette, 0, out, p, palette.length);
        p += palette.length;
        p = writeTag(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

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
            p = writeTag(out, p, 1);
            chunkStart = p;
            p = writeTag(out, p, 0x74524E53);  // tRNS
            out[p++] = 0;  // alpha of palette entry 0
            p = writeTag(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));
        }

        // IDAT: one stored deflate block, each row prefixed by filter type 0
        final byte[] pixBytes = toBytes(pixels);
        // One filter byte precedes each row, so a 16 × 16 image gives 256 + 16 = 272 raw bytes.
        final int rawTotal = dataW * dataH + dataH;

        // 11 covers the 2-byte zlib header, the 5-byte stored-block header and the 4-byte Adler-32
        // trailer around the raw rows.
        p = writeTag(out, p, 11 + rawTotal);
        chunkStart = p;
        p = writeTag(out, p, 0x49444154);  // IDAT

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
        p = writeTag(out, p, (int) adler32(out, rawStart, rawLen));
        p = writeTag(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

        // IEND
        p = writeTag(out, p, 0);
        chunkStart = p;
        p = writeTag(out, p, 0x49454E44);  // IEND
        p = writeTag(out, p, (int) (~crc32(out, chunkStart, p - chunkStart) & 0xFFFFFFFFL));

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
            final long frameStart = Cursor.now();
            // Incremented under lock so readers that synchronize on lock see the current count.
            synchronized(lock)
            {
                frameCount++;
            }
            final long frameEnd = Cursor.now();
            final int frameTime = (int) (frameEnd - frameStart);
            AppTHQindi.clock2.update();

            final int remaining = maxOf(10, frameRate - frameTime);
            // Waits with Thread.yield, not sleep, until remaining has passed since frameEnd.
            do
                Thread.yield();
            while(Cursor.now() - frameEnd < remaining);
        }
    }

    public static void resetState()
    {
        startThread(3, 1);
    }

    public static void stopMusic()
    {
        clearThread(3);
    }

    public static void stopMusic2()
    {
        clearThread(3);
    }

    public static void paintFrame(Graphics g, int w, int h)
    {
        if(!isPlaying())
        {
            resetCursor();
            tick();
            clearKeyState();
        }
        // paint always starts with the full w × h clip, whatever clip g had before.
        setClipRect(g, 0, 0, w, h);
        paint(g);
        runPending();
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
        // selectSlot returns true.
        switch(keyCode)
        {
        case -21:
            if(selectSlot(1)) return true;
            return selectSlot(3);
        case -22:
            if(selectSlot(0)) return true;
            return selectSlot(5);
        case  0:
            return selectSlot(3);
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
            System.gc();
        }
    }

    public static String getExitLabel()
    {
        // Each label list follows the order of "en,pl,cs,tr,ru", so a new language must take the
        // same position in every list.
        return itemAt("Exit,Wyj\u015bcie,Konec,Terket,B\u044bxo\u0434", indexOfItem("en,pl,cs,tr,ru", languageCode), ',');
    }

    public static String getSelectLabel()
    {
        return itemAt("Select,Zaznacz,Vybrat,Se\u00e7,\u0412\u044b\u0431\u043e\u0440", indexOfItem("en,pl,cs,tr,ru", languageCode), ',');
    }

    public static final String getLanguageName(int index)
    {
        return itemAt("English,Polski,\u010ce\u0161tina,T\u00fcrk\u00e7e,\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
                indexOfItem("en,pl,cs,tr,ru", itemAt(languageList, index, ',')), ',');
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
        String appProperty;
        // Without the property, all five built-in codes are offered.
        if ((appProperty = instance.getAppProperty("Multi-Language-Options")) == null)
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
            final String code = itemAt(options, i, ',');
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
            if (itemAt(list, i, ',').equals(item))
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
            if ((pos = list.indexOf(",", pos + 1)) != 0)
            {
                count++;
            }
        }
        while (pos != -1);
        return count;
    }

    public static final void detectLanguage()
    {
        String code;
        if ((code = localeLanguage()) != null)
        {
            for (int i = 0; i < languageCount; i++)
            {
                if (itemAt(languageList, i, ',').equals(code))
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
            int separator;
            // Cuts at the first '-' (45), or else at '_' (95): "pl-PL" and "pl_PL" both give "pl".
            if ((separator = locale.indexOf(45)) == -1)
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
        languageCode = itemAt(languageList, languageIndex, ',');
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
        int slotBits;
        // A low byte of 1 marks a slot holding a cell, and bits 8-15 index effects.
        if(((slotBits = extractBits(0, currentSlot, 2)) & 0xFF) != 1)
            return null;
        return effects[(slotBits >> 8) & 0xFF];
    }

    public static final void loadCurrentCell()
    {
        // The slot must hold a cell, because findCell's result is used without a null check. Bits
        // 16-23 pick the title: 0 gives the MIDlet title, and n gives string 69 + n.
        final Cell p = findCell();
        activeEffect = p;
        final int nameIdx = (extractBits(0, currentSlot, 2) >> 16) & 0xFF;
        p.setTitle(nameIdx == 0 ? instance.getTitle() : stringAt(69 + nameIdx));
    }

    public static final void storeCell(Cell p, int effectIdx, long cursorBounds, int epoch, int midWord,
                                        int boundsSnapshot)
    {
        p.setData(cursorBounds, epoch, midWord, boundsSnapshot);
        // The cell enters effects only after its data is set.
        effects[effectIdx] = p;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int maxWidth, int maxHeight,
                                              String text, int fontA, int fontB, int align)
    {
        drawWrappedText(g,  x,  y,  maxWidth,  maxHeight,  text,  fontA,  fontB,  align, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int maxWidth, int maxHeight,
                                              String text, int fontA, int fontB, int align,
                                              boolean useKeywordHint)
    {
        // Only enable soft hyphen handling if the text actually contains one.
        boolean hasSoftHyphen = false;
        if (useKeywordHint)
        {
            hasSoftHyphen = text.indexOf(173) >= 0;
        }
        final int totalH = measureLines(maxWidth, maxHeight, text, fontA, fontB);

        int startIndex = 0, lastHighlight = -1;
        for (int i = 0; i < 20; i++)
        {
            final short len = lineLengths[i];
            // The first -1 ends drawing. If measureLines filled all 20 entries, all 20 are drawn.
            if (len < 0) return;
            lastHighlight = pickCharWidth(lastHighlight, text, startIndex, fontA, fontB);
            final int lineH = lineHeight(lastHighlight) + 0;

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
                    y = maxHeight - totalH + lineH;
                }
            }

            drawTextLine(g, lastHighlight, text, startIndex, len,
                         -1, x, y, align, hasSoftHyphen, maxWidth);
            y += lineH;
            startIndex += len;
        }
    }

    // Splits text into at most 20 lines; returns their total height, or maxHeight + 1 if it does not fit.
    public static final int measureLines(int maxWidth, int maxHeight, String text, int fontA, int fontB)
    {
        int result = 0;     // accumulated height (return value)
        int lineStart = 0;  // start of current line
        int lineCount = 0;  // number of lines measured
        int activeFont = -1; // current font (-1 = auto-detect)
        final int n = text.length();

        while (lineCount < 20 && lineStart < n && result < maxHeight)
        {
            activeFont = pickCharWidth(activeFont, text, lineStart, fontA, fontB);
            final int lineH = lineHeight(activeFont) + 0;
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
        scanTextMode(theText, startPos - 2);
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
            spacing = glyphSpacing(activeFont, ch);
            accumW = prevW + glyphWidth(activeFont, ch);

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
                    accumW -= glyphWidth(activeFont, ch) + spacing;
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

    public static final void drawLines(Graphics g, int x, int yBase, String theText, int yOffset,
                                        short[] offsets, int tmpZ, int offsetIdx, int lineCount,
                                        int fontQ1, int fontQ2, int align, boolean transparent)
    {
        // yOffset is a character index into theText, and offsets[offsetIdx + i] is the length of
        // line i. The font found for one line carries over to the next.
        int startIndex = yOffset, lastHighlight = -1;
        for (int i = 0; i < lineCount; i++)
        {
            final short off = offsets[offsetIdx + i];
            scanTextMode(theText, startIndex + off - 2);
            lastHighlight = pickCharWidth(lastHighlight, theText, startIndex, fontQ1, fontQ2);
            drawTextLine(g, lastHighlight, theText,
                         startIndex, off,
                         tmpZ, x, yBase, align, transparent, unpackMidWord(packedBounds()));
            yBase = yBase + lineHeight(lastHighlight) + 0;
            startIndex += off;
        }
    }

    // Font for the line starting at startIndex: fontA for lines that begin with {h}, else fontB.
    public static final int pickCharWidth(int lastHighlight, String text, int startIndex,
                                            int fontA, int fontB)
    {
        final int maxLen = text.length();
        // A negative lastHighlight means the font is unknown. The code scans back from startIndex
        // to the paragraph start (text start or just after '|') and uses fontA only if that
        // paragraph opens with {h}. Fewer than three characters from startIndex give fontB.
        if (lastHighlight < 0)
        {
            if (maxLen - startIndex > 2)
            {
                int prev0 = text.charAt(startIndex + 1);
                int prev1 = text.charAt(startIndex + 2);
                for (int ci = startIndex; ci >= 0; ci--)
                {
                    char c = text.charAt(ci);
                    if (c == '{' && prev0 == 'h' && prev1 == '}')
                        if (ci == 0 || text.charAt(ci - 1) == '|')
                            return fontA;
                    if (c == '|')
                        return fontB;
                    prev1 = prev0;
                    prev0 = c;
                }
            }
            return fontB;
        }
        else
        {
            // Otherwise the font is decided again only at a paragraph start; wrapped continuation
            // lines keep lastHighlight.
            if (startIndex <= 0 || text.charAt(startIndex - 1) == '|')
            {
                if (maxLen - startIndex > 2
                        && text.charAt(startIndex) == '{'
                        && text.charAt(startIndex + 1) == 'h'
                        && text.charAt(startIndex + 2) == '}')
                    return fontA;
                return fontB;
            }
        }
        return lastHighlight;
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
}
