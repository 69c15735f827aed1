import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The popup and soft-key widget of a scene, made with its kind (0 default, 1 settings, 2 pause).
 * It shows its text inside its packed area, scrolled by whole lines. While text lies below the
 * area it publishes its "more" entry (getState), which pages down when activated (execute).
 */
public class Cell {
    /**
     * A modal popup keeps every pressed key to itself while shown.
     */
    public boolean modal;
    /**
     * Centres the text vertically in the area when it fits.
     */
    public boolean centered;
    /**
     * Set by the painter when it draws the popup; only a shown popup scrolls or offers its entry.
     */
    public boolean visible;
    /**
     * Read by drawSoftkeyBar: draw the popup without the scroll arrows.
     */
    public boolean compact;
    // An active popup scrolls by one line with the up and down keys.
    private boolean active;
    private long area;
    private int bodyFont;
    private int headingFont;
    private int moreId;
    private String text;
    // Characters in each wrapped line, as drawLines takes them; null until the first paint.
    private short[] lines;
    private int lineCount;
    private int topLine;

    // The kinds differ only in what createMenu* and initMenus set on them.
    public Cell(int kind) {
    }

    public void setActive(boolean on) {
        active = on;
    }

    /**
     * area is packRect(x, y, width, height) in screen coordinates; the fonts are those of
     * drawWrappedText (headingFont for {h} paragraphs); moreId is the entry published while text
     * lies below, -128 for none.
     */
    public void setData(long area, int bodyFont, int headingFont, int moreId) {
        this.area = area;
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        this.moreId = moreId;
    }

    /**
     * Sets the text shown, from its first line; null shows nothing.
     */
    public void setTitle(String title) {
        text = title;
        lines = null;
        lineCount = 0;
        topLine = 0;
        visible = false;
    }

    /**
     * The entry the popup handles itself: the one it publishes.
     */
    public int getCommandId() {
        return getState();
    }

    /**
     * Shows the next page.
     */
    public void execute() {
        topLine += linesShown(topLine);
        AppTHQindi.markDirty(true);
    }

    /**
     * The entry to put on the soft keys: moreId while text lies below, else -128.
     */
    public int getState() {
        return visible && hasMore() ? moreId : -128;
    }

    /**
     * Once a tick: an active popup on screen scrolls a line per press of up or down.
     */
    public void update() {
        if (!active || !visible) {
            return;
        }
        if (AppTHQindi.isTickSet(Canvas.UP) && topLine > 0) {
            topLine--;
            AppTHQindi.markDirty(true);
        } else if (AppTHQindi.isTickSet(Canvas.DOWN) && hasMore()) {
            topLine++;
            AppTHQindi.markDirty(true);
        }
        if (modal) {
            AppTHQindi.clearKeysPressed();
        } else {
            AppTHQindi.clearTickBit(Canvas.UP);
            AppTHQindi.clearTickBit(Canvas.DOWN);
        }
    }

    public void paint(Graphics g) {
        if (text == null) {
            return;
        }
        AppTHQindi.applyPacked(area);
        if (lines == null) {
            measure();
        }
        if (lineCount > 0) {
            int shown = linesShown(topLine);
            int y = 0;
            if (centered && shown == lineCount) {
                y = AppTHQindi.unpackLowWord(area) - heightOf(0, lineCount) >> 1;
            }
            AppTHQindi.drawLines(g, 0, y, text, startOf(topLine), lines, -1, topLine, shown,
                    headingFont, bodyFont, Graphics.TOP | Graphics.HCENTER, text.indexOf(173) >= 0);
        }
        AppTHQindi.popRect();
    }

    /**
     * Ends the active popup when its scene is left.
     */
    public static void stop() {
        AppTHQindi.activeCell.visible = false;
    }

    public static boolean canScrollUp() {
        Cell p = AppTHQindi.activeCell;
        return p != null && p.visible && p.topLine > 0;
    }

    public static boolean canScrollDown() {
        Cell p = AppTHQindi.activeCell;
        return p != null && p.visible && p.hasMore();
    }

    // Pages of text as execute steps through them; 0 before the first paint.
    public int getPageCount() {
        int pages = 0;
        for (int line = 0; line < lineCount; line += linesShown(line)) {
            pages++;
        }
        return pages;
    }

    private boolean hasMore() {
        return lineCount > 0 && topLine + linesShown(topLine) < lineCount;
    }

    // Wraps the whole text to the area's width with measureLine, as measureLines does, but with
    // no limit of 20 lines.
    private void measure() {
        int width = AppTHQindi.unpackMidWord(area);
        lines = new short[20];
        int font = -1;
        int length;
        for (int start = 0; start < text.length(); start += length) {
            font = AppTHQindi.pickLineFont(font, text, start, headingFont, bodyFont);
            // A glyph wider than the area gives an empty line, and the rest cannot be shown.
            if ((length = AppTHQindi.measureLine(font, width, text, start)) == 0) {
                break;
            }
            if (lineCount == lines.length) {
                short[] grown = new short[lineCount << 1];
                System.arraycopy(lines, 0, grown, 0, lineCount);
                lines = grown;
            }
            lines[lineCount++] = (short)length;
        }
    }

    private int startOf(int line) {
        int start = 0;
        for (int i = 0; i < line; i++) {
            start += lines[i];
        }
        return start;
    }

    // Height of count lines from first; each line's font is picked as drawLines picks it.
    private int heightOf(int first, int count) {
        int start = startOf(first);
        int font = -1;
        int height = 0;
        for (int i = first; i < first + count; i++) {
            font = AppTHQindi.pickLineFont(font, text, start, headingFont, bodyFont);
            height += AppTHQindi.getLineHeight(font);
            start += lines[i];
        }
        return height;
    }

    // Lines from first that fit in the area's height, at least one.
    private int linesShown(int first) {
        int count = 1;
        while (first + count < lineCount && heightOf(first, count + 1) <= AppTHQindi.unpackLowWord(area)) {
            count++;
        }
        return count;
    }
}
