import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable{

    public static int frameRate = 60;
    public static GameScreen clock2;

    public static byte[] buffer2;

    public static int level;
	
	public static AppTHQindi instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenWidth;
	public static final int[] sineTable = new int[129];
	public static int[] counters;
	public static final byte[] data;
	public static DataInputStream input;
	public static int activeMask;
	public static int loadIndex;
	public static int streamPos;
	public static int[] lastKeys;
	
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
    /**
     * Bitmask of held game actions, one bit per action number.
     */
    private static long lastTick;
    /**
     * Action bits whose release came in the same tick as the press; cleared by clearKeyState.
     */
    private static long tickAccum;
    /**
     * Bitmask of held key codes 0..63.
     */
    private static long frameStart;
    /**
     * Bitmask of held negative key codes, at bit -code.
     */
    private static long frameEnd;
    /**
     * Key bits 0..63 whose release was deferred.
     */
    private static long totalTicks;
    /**
     * Negative key bits whose release was deferred.
     */
    private static long idleTicks;
    /**
     * clock.now at the last press.
     */
    private static int keyState;
    /**
     * clock.now at the last release.
     */
    private static int lastKey;
    /**
     * currentTick at the last press.
     */
    private static int heldKey;

    public static int[][] gridTable;
    public static int[] colors;
    public static int depth;
	
    public static String message;
    public static int angleScale;
    public static String label;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
	public static int[] crcTable;
	public static int coins;
	public static int flags;
	public static int flags2;
	public static Image[] images;
	public static int progress;
	public static int currentTick;
    public static volatile int gameState;
    public static final Cursor clock;
    public static int currentSlot;
	public static int[] columnCache;
	public static int enemyCount;
	public static int[] bucketB;
	public static int coinCount;
	public boolean dirty2;
	public boolean isDead;
	public byte phase;
	public byte moveDir;

	public static boolean cheatActivated;

	
    private static final void drawFrameData(Graphics graphics, int id, byte[] spec, int x, int y, int frame) {
        int left  = x + spec[4];
        int top   = y + spec[5];
        int w     = spec[6] & 0xFF;
        int h     = spec[7] & 0xFF;
        byte flags = spec[2];
        int subCount = spec[9] & 0xFF;

        int singleId;
        // A nonzero type byte hands the whole draw to drawByType and ignores the image records.
        if ((singleId = spec[8] & 0xFF) > 0) {
            drawByType(singleId, graphics, left, top, w, h, frame);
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
            outImgId = spec[rec + 0] & 0xFF;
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

        Image drawImg;
        if (useTiling) {
            // drawTiled takes a top-left corner, so the RIGHT (0x8), HCENTER (0x1), BOTTOM (0x20)
            // and VCENTER (0x2) anchors are applied here by hand.
            if ((flags & 0x8) > 0)
                left -= w;
            else if ((flags & 0x1) > 0)
                left -= w >> 1;

            if ((flags & 0x20) > 0)
                top -= h;
            else if ((flags & 0x2) > 0)
                top -= h >> 1;

            drawTiled(graphics, left, top, w, h, img, outImgId, transform);
            return;
        }

        drawImg = getOutfitImage(id, outImgId);
        if (transform == 0) {
            graphics.drawImage(drawImg, left, top, flags);
            return;
        }

        drawImageRegion(graphics, drawImg, left, top, flags, transform);
    }

    public static final Font defaultFont() {
        // System face, plain style, medium size.
        return Font.getFont(0, 0, 0);
    }

	
	
    public static final int drawStringAt(int id, String text, int x, int y, int flags) {
        return drawStringOn(id, graphics, text, x, y, flags);
    }

    public static final int drawRichText(int id, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        // Only type 1 (bitmap) specs draw; any other type returns 0.
        return spriteData[id][0] == (int)1 ? drawRichTextImpl(id, graphics, text, start, count, x, y, flags) : 0;
    }

    public static final int drawStringOn(int id, Graphics graphics, String text, int x, int y, int flags) {
        return drawRichText(id, graphics, text, 0, text.length(), x, y, flags);
    }

    public static final int charAdvance(int id, char ch) {
        return spriteData[id][0] == (int)1 ? computeAdvance(id, ch) : 0;
    }

    public static final int charBearing(int id, char ch) {
        return spriteData[id][0] == (int)1 ? computeBearing(id, ch) : 0;
    }

    public static final int textWidthOf(int id, Object text) {
        // text must be a String or a char[].
        return text instanceof String ? textWidth(id, text, 0, ((String)text).length()) : textWidth(id, text, 0, ((char[])text).length);
    }

    public static final int textWidth(int id, Object text, int start, int count) {
        return spriteData[id][0] == (int)1 ? computeTextWidth(id, text, start, count) : 0;
    }

    public static final int boundRight(int id) {
        return spriteData[id][0] == (int)1 ? computeRightBound(id) : 0;
    }

    public static final int boundWidth(int id) {
        return spriteData[id][0] == (int)1 ? computeBoundWidth(id) : 0;
    }

    public static final boolean containsSpecialChar(String text, int id) {
        int length = text.length();
        for (int k = 0; k < length; k++) {
            char ch;
            // '{', '}', '|' and soft hyphen (173) never count; any other character whose glyph
            // code is -2 does.
            if ((ch = text.charAt(k)) != (int)123 && ch != (int)125 && ch != (int)124 && ch != (int)173 && glyphValue(id, ch) == -2)
                return true;
        }
        return false;
    }

    public static final int getCharWidth(int n) {
        // Returns the spec's type byte: 1 for a bitmap font, 0 for a device font.
        return spriteData[n][0];
    }

    /**
     * Reads one character-to-byte table at pos and returns the position after it. A count of zero
     * or less leaves both slots null. ranges holds up to eight lo, hi, start triples, then the
     * range count at 24 and the lowest and highest character at 25 and 26.
     */
    private static final int loadGlyphTable(int id, byte[][] bytesTable, short[][] shortTable, int pos) {
        short count = readShort2(data, pos);
        pos += 2;
        if (count > (int)0) {
            short[] ranges = new short[27];
            shortTable[id] = ranges;
            bytesTable[id] = new byte[count];
            int fill = 0;
            byte n = data[pos++];
            for (int k = 0; k < n; k++) {
                short lo = readShort2(data, pos);
                pos += 2;
                short hi = readShort2(data, pos);
                pos += 2;
                int span = hi - lo + 1;
                System.arraycopy(data, pos, bytesTable[id], fill, span);
                pos += span;
                ranges[3 * k + 0] = (short)lo;
                ranges[3 * k + 1] = (short)hi;
                ranges[3 * k + 2] = (short)fill;
                fill += span;
            }
            ranges[24] = (short)n;
            ranges[25] = ranges[0];
            ranges[26] = ranges[3 * (n - 1) + 1];
        }
        return pos;
    }

    /**
     * Byte 3 holds the table count. Each entry skips two bytes, then holds a glyph table, an
     * alternate table and per-language override runs of 4-byte entries (char, glyph, alternate);
     * only the current language is applied. A second section holds the font specs.
     */
    public static final void loadFontData() {
        readResourceBytes("/fnt");
        int pos = 3;
        byte[] bytes = data;
        pos++;
        byte count;
        frameOffsets = new short[count = bytes[3]][];
        frameData    = new byte[count][];
        paletteOffsets = new short[count][];
        paletteData    = new byte[count][];
        for (int f = 0; f < count; f++) {
            pos += 2;
            int afterFrame = loadGlyphTable(f, frameData, frameOffsets, pos);
            pos = loadGlyphTable(f, paletteData, paletteOffsets, afterFrame);
            int langCount = getLanguageCount();
            for (int k = 0; k < langCount; k++) {
                byte runLen = data[pos];
                pos++;
                for (int m = 0; m < runLen; m++)
                    if (k == getLanguageIndex()) {
                        char ch = readChar(data, pos);
                        pos += 2;
                        byte frameVal = data[pos];
                        pos++;
                        byte paletteVal = data[pos];
                        pos++;
                        int rangeA = findGlyphRange(frameOffsets[f], ch);
                        // An override lands in its character's slot, so the character must lie in
                        // a range loaded above.
                        frameData[f][frameOffsets[f][rangeA * 3 + 2] + ch - frameOffsets[f][rangeA * 3 + 0]] = (byte)frameVal;
                        int rangeB = findGlyphRange(paletteOffsets[f], ch);
                        paletteData[f][paletteOffsets[f][rangeB * 3 + 2] + ch - paletteOffsets[f][rangeB * 3 + 0]] = (byte)paletteVal;
                    } else
                        pos += runLen << 2;
            }
        }
        byte animCount;
        animOffsets = new short[animCount = data[pos++]][];
        animData    = new byte[animCount][];
        for (int f = 0; f < animCount; f++) {
            pos += 2;
            short len = readShort2(data, pos);
            pos += 2;
            spriteData[f] = new byte[len];
            System.arraycopy(data, pos, spriteData[f], 0, len);
            pos += len;
            // Only bitmap specs (type 1) with byte 10 set carry their own advance table.
            if (spriteData[f][0] == (int)1 && spriteData[f][10] == (int)1)
                pos = loadGlyphTable(f, animData, animOffsets, pos);
        }
        for (int f = 0; f < (int)2; f++) {
            // Type 0 specs use a device font; the style byte packs face (0x60), style (0x7) and
            // size (0x18) bits as Font.getFont expects them.
            if (spriteData[f][0] == (int)0) {
                byte style = spriteData[f][1];
                fonts[f] = Font.getFont((int)(style & 0x60), (int)(style & 0x7), (int)(style & 0x18));
            }
        }
    }

    /**
     * Returns the drawn width in pixels. Glyph code -1 draws nothing and -2 draws a solid red box
     * one cell wide; a nonzero byte 8 adds a second glyph layer from sprite byte 9, drawn byte 6
     * lower.
     */
    private static final int drawRichTextImpl(int id, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        if (count == (int)0)
            return 0;
        byte[] spec = spriteData[id];
        boolean isString = text instanceof String;
        int drawY = y + spec[3];
        byte sprite  = spec[7];
        byte sprite2 = spec[9];
        int hasSub = spec[8] != (int)0 ? 1 : 0;
        int height = computeBoundWidth(id);
        int width  = getOutfitWidth(sprite);
        byte subOffset = spec[6];
        if ((flags & 0x8) > 0)
            x -= computeTextWidth(id, text, start, count);
        else if ((flags & 0x1) > 0)
            x -= computeTextWidth(id, text, start, count) >> 1;
        // Vertical anchors use the line height; BASELINE (0x40) lifts by that height less spec
        // byte 4.
        if ((flags & 0x20) > 0)
            drawY -= height;
        else if ((flags & 0x2) > 0)
            drawY -= height >> 1;
        else if ((flags & 0x40) > 0)
            drawY -= height - spec[4];
        int startX = x;
        int offsetX = 0;
        for (int k = start; k < start + count; k++) {
            int cx = x + offsetX;
            char ch = isString ? ((String)text).charAt(k) : ((char[])text)[k];
            int code = glyphValue(id, ch);
            // This character's bearing shifts the next one, so the last character's bearing
            // normally stays out of the width, as in computeTextWidth.
            offsetX = computeBearing(id, ch);
            if (code == -2) {
                graphics.setColor((int)16711680);
                graphics.fillRect(cx, drawY, width, height);
            } else if (code != -1) {
                drawSpriteOffset(graphics, sprite, cx, drawY, code);
                int alt;
                if (hasSub != 0 && (alt = glyphAlt(id, ch)) != -1)
                    drawSpriteOffset(graphics, sprite2, cx, drawY + subOffset, alt);
            }
            x = cx + computeAdvance(id, ch);
            if (code == -1 && k == start + count - 1)
                x += offsetX;
        }
        return count == (int)0 ? 0 : x - startX;
    }

    private static int findGlyphRange(short[] ranges, char ch) {
        for (int k = 0; k < (int)ranges[24]; k++) {
            int base = k * (int)3;
            if (ch >= ranges[base + 0] && ch <= ranges[base + 1])
                return k;
        }
        return -1;
    }

    private static final int glyphValue(int id, char ch) {
        byte table = spriteData[id][11];
        short[] ranges;
        int idx;
        if ((idx = findGlyphRange(ranges = frameOffsets[table], ch)) >= 0)
            return frameData[table][ranges[idx * 3 + 2] + ch - ranges[idx * 3 + 0]];
        return -1;
    }

    private static final int glyphAlt(int id, char ch) {
        byte table = spriteData[id][11];
        short[] ranges;
        int idx;
        if ((idx = findGlyphRange(ranges = paletteOffsets[table], ch)) >= 0)
            return paletteData[table][ranges[idx * 3 + 2] + ch - ranges[idx * 3 + 0]];
        return -1;
    }

    /**
     * With an advance table, advance plus bearing equals the table byte: byte 1 of 1, cell width 8
     * and table byte 6 give 6 - 1 + 8 = 13 and a bearing of 1 - 8 = -7, a net step of 6.
     * Characters outside the font's overall range advance 0.
     */
    private static final int computeAdvance(int id, char ch) {
        byte[] spec = spriteData[id];
        short[] ranges = frameOffsets[spec[11]];
        short[] ranges2 = animOffsets[id];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            int idx;
            if (spec[10] != (int)0 && (idx = findGlyphRange(ranges2, ch)) >= 0)
                return animData[id][ranges2[idx * 3 + 2] + ch - ranges2[idx * 3 + 0]] - spec[1] + getOutfitWidth(spec[7]);
            return getOutfitWidth(spec[7]);
        }
        return 0;
    }

    /**
     * Outside the font's range the bearing is spec byte 2, or a full cell width when that byte is
     * negative.
     */
    private static final int computeBearing(int id, char ch) {
        byte[] spec = spriteData[id];
        short[] ranges = frameOffsets[spec[11]];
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
            char ch;
            if ((ch = str != null ? str.charAt(start + k) : chars[start + k]) != 124) {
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

    public static final int getCharAdvance(int n) {
        byte[] spec;
        return getOutfitHeight((spec = spriteData[n])[7]) - spec[6];
    }

    private static final int computeBoundWidth(int id) {
        byte[] spec;
        return getOutfitHeight((spec = spriteData[id])[7]) + spec[3] + spec[4];
    }

    private static final int computeRightBound(int id) {
        byte[] spec;
        return getOutfitHeight((spec = spriteData[id])[7]) + spec[3] + spriteData[id][5];
    }

    /**
     * Steps to the next bitmap font whose two glyph images load and lists every character it can
     * draw; past the second font it clears the overlay. From -1 it starts at font 0.
     */
    public static final void nextHelpPage() {
        helpIndex++;
        if (helpIndex >= (int)(2)) {
            helpIndex = -1;
            message2 = null;
            markDirty(true);
            return;
        }
        if (spriteData[helpIndex][0] != (int)1 || getOutfitImage(spriteData[helpIndex][7], 0) == null || getOutfitImage(spriteData[helpIndex][9], 0) == null) {
            nextHelpPage();
            return;
        }
        short[] ranges = frameOffsets[spriteData[helpIndex][11]];
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < (int)ranges[24]; k++)
            for (int code = ranges[k * 3 + 0]; code <= ranges[k * 3 + 1]; code++) {
                int value;
                if ((value = glyphValue(helpIndex, (char)code)) != -1 && value != -2)
                    buffer.append((char)code);
            }
        message2 = buffer.toString();
    }

    public static final void drawHelpOverlay(Graphics graphics, int width, int height) {
        if (message2 != null) {
            graphics.setColor(6710886);
            graphics.fillRect((int)0, (int)0, width, height);
            drawWrappedText(graphics, 0, 0, width, height, message2, helpIndex, helpIndex, (int)6);
        }
    }

    public static final int getScore() {
        return getDirectionMaskNow();
    }

    /**
     * Non-negative codes read frameStart, negative ones read bit -n of frameEnd; valid codes are
     * -63..63.
     */
    public static final boolean isKeyDown(int n) {
        if (n >= (int)0) {
            if ((frameStart & 1L << n) > 0L)
                return true;
            return false;
        }
        if ((frameEnd & 1L << -n) > 0L)
            return true;
        return false;
    }

    public static final boolean isTickSet(int n) {
        if ((lastTick & 1L << n) > 0L)
            return true;
        return false;
    }

    public static final void clearTickBit(int n) {
        lastTick &= ~(1L << n);
    }

    public static final void clearKeysPressed() {
        lastTick = 0L;
    }

    public static final void clearKeysReleased() {
        frameStart = 0L;
        frameEnd   = 0L;
    }

    public static final int getFrameCount() {
        return keyState;
    }

    public static final int getKeyRepeat() {
        return lastKey;
    }

    public static final void resetFrameCounts() {
        keyState = 0;
        lastKey  = 0;
    }

    /**
     * repeat is compared with the last press time: the time comes back negated when they match and
     * the key was released since or pressed less than delay ago.
     */
    public static final int keyRepeatCode(int repeat, int delay) {
        int nowTick = clock.now;
        int last = getFrameCount();
        int released = getKeyRepeat();
        if (repeat == last && (last < released || nowTick - last < delay))
            return -last;
        return last;
    }

    /**
     * Clears only the bits whose release was deferred by releaseKey, then empties the deferred
     * masks; call it once per tick after input has been read.
     */
    public static final void clearKeyState() {
        lastTick   &= ~tickAccum;
        tickAccum   = 0L;
        frameStart &= ~totalTicks;
        totalTicks  = 0L;
        frameEnd   &= ~idleTicks;
        idleTicks   = 0L;
    }

    public static final void pressKey(int code) {
        synchronized (lock) {
            // Remembers the tick of this press; releaseKey compares against it to decide whether
            // the release may clear the bit at once.
            heldKey = currentTick;
            if (code == 0)
                return;
            keyState = clock.now;
            // Codes 0..63 map to bits of frameStart and -1..-63 to bit -code of frameEnd; codes
            // outside that range set no key bit.
            if (code >= 0 && code <= 63) {
                frameStart |= 1L << code;
                // Drops any deferred release left from an earlier tap, so the next clearKeyState
                // does not wipe this fresh press.
                totalTicks &= ~(1L << code);
            } else if (code < 0 && code >= -63) {
                frameEnd  |= 1L << -code;
                idleTicks &= ~(1L << -code);
            }
            if (handleKey(code))
                return;
            int action;
            // A result of 8 means no action, while a special cell forces action 8, so bit 8 of
            // lastTick only ever marks special cells.
            if ((action = getGameAction2(code)) == (int)8)
                action = 0;
            if (isSpecialCell(code))
                action = (int)8;
            if (action != 0) {
                lastTick  |= 1L << action;
                tickAccum &= ~(1L << action);
            }
            handleDigitKey(code);
            // Once pending work runs, the key is not passed on to handleKey2 or activate.
            if (runPending())
                return;
            if (action != 0 && handleKey2(action))
                return;
            activate(63);
        }
    }

    public static final void releaseKey(int code) {
        synchronized (lock) {
            if (code == 0)
                return;
            lastKey = clock.now;
            // A press and release within the same tick keeps the key bit set and marks it in the
            // deferred masks instead, so a quick tap is still seen once; clearKeyState drops it
            // later.
            if (currentTick > (int)heldKey) {
                if (code >= 0 && code <= 63)
                    frameStart &= ~(1L << code);
                else if (code < 0 && code >= -63)
                    frameEnd &= ~(1L << -code);
            } else if (code >= 0 && code <= 63)
                totalTicks |= 1L << code;
            else if (code < 0 && code >= -63)
                idleTicks |= 1L << -code;
            int action;
            if ((action = getGameAction2(code)) == (int)8)
                action = 0;
            if (isSpecialCell(code))
                action = (int)8;
            if (action != 0) {
                if (currentTick > (int)heldKey)
                    lastTick &= ~(1L << action);
                else
                    tickAccum |= 1L << action;
            }
        }
    }

    /**
     * Code 0 yields 8, which callers treat as no action; -21 and -22 map to no action.
     */
    public static final int getGameAction2(int code) {
        if (code == 0)
            return 8;
        if (code == -21)
            return 0;
        if (code == -22)
            return 0;
        return ((FullCn) clock2).getGameAction(code);
    }

    // '*' starts a code, digits are packed four bits each, '#' submits it
    private static final void handleDigitKey(int code) {
        if (code == 42) {
            lastSelected = 0;
            return;
        }
        if (code == 35) {
            instance.handleCheatKey(lastSelected);
            if (lastSelected == 2168)
                toggleBuffer();
            if (lastSelected == 1927 && message != null)
                runSelfCheck();
            if (lastSelected == 872)
                nextHelpPage();
            // -1 has every bit set, so digits typed before the next '*' give negative values that
            // match no code.
            lastSelected = -1;
            return;
        }
        if (code >= 48 && code <= 57) {
            // Each digit takes four bits, so pressing 1 then 2 after '*' leaves 0x12 = 18.
            lastSelected <<= 4;
            lastSelected |= code - 48;
        }
    }

    /**
     * Copies the first record into data from offset 0, so it must fit there, then parses it. A
     * missing or empty store, or any exception, falls back to handleCommand.
     */
    public static final void readRecordStore(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                instance.handleCommand(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                instance.handleCommand(name);
                return;
            }
            RecordEnumeration enumeration;
            if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] rec;
                System.arraycopy(rec = enumeration.nextRecord(), 0, data, 0, rec.length);
            }
            instance.readFormat(name, data, 0);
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
            int length = instance.readVariant(name, data, 0);
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
                store.addRecord(data, 0, length);
            else {
                RecordEnumeration enumeration;
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement())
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
    public static final short readShort2(byte[] bytes, int offset) {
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
     * Tables are row-major with colors[id] columns per row.
     */
    public static final int readCell(int id, int row, int col) {
        return gridTable[id][colors[id] * row + col];
    }

    public static final int getDbRecordCount(int id) {
        return gridTable[id].length / colors[id];
    }

    /**
     * Byte 3 is the table count; each table has a column count, one byte width per column, a
     * 16-bit unsigned row count, then the cells.
     */
    public static final void loadDatabase() {
        readResourceBytes("/db");
        int pos = 3;
        byte[] bytes = data;
        pos++;
        byte[] widths;
        byte tableCount;
        int[] cells;
        gridTable = new int[tableCount = bytes[3]][];
        colors = new int[tableCount];
        for (int t = 0; t < tableCount; t++) {
            byte width;
            widths = new byte[width = data[pos++]];
            for (int w = 0; w < width; w++)
                widths[w] = data[pos++];
            int rows;
            cells = new int[(rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff) * width];
            int cell = 0;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < width; c++) {
                    // Big-endian value; only the first byte keeps its sign
                    int value = 0, shifted, byteVal;
                    // Width 2 with bytes 0xFF 0x10 gives (-1 << 8) | 0x10 = -240; a width of 0
                    // stores 0.
                    for (int b = 0; b < widths[c]; b++)
                        value = (shifted = value << 8) | (byteVal = data[pos++]) & (b > 0 ? 255 : byteVal);
                    cells[cell++] = value;
                }
            gridTable[t] = cells;
            colors[t] = width;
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
	
}
