import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
    public static int fps = 60;
    public static byte[] resourceData;
    public static int resourcePos;
    public static AppTHQindi instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int width;
    public static int height;
    public static int keyStates;
    public static int keyPresses;
    public static final int[] cacheIds = new int[19];
    public static final Object[] cacheObjects = new Object[19];
    public static final int[] cacheAges = new int[19];
    public static int cacheCursor = -1;
    public static final String[] strings = new String[134];
    public static final int[] sineTable = new int[129];
    public static int[] loadProgress;
    public static final byte[] resourceTable;
    public static DataInputStream input;
    public static int inputPos;
    public static String resourceName;
    public static String linkKey;
    public static int musicTrack;
    public static int repeatKey;
    public static int[] listItems;
    public static int languageIndex;
    public static int selectedLevel;
    public static int pendingLanguage;
    public static int state;
    public static int[] stateStack;
    public static final GameClock clock;
    public static int menuId;
    public static int lastKey;
    public static int nextState;
    public static final int listCapacity;
    public static StringBuffer textBuffer;
    public static StringBuffer timeBuffer;
    public static int tick;
    public static int cameraX;
    public static int cameraY;
    public static int frameCount;
    public static int itemCount;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectTypes;
    public static byte[] groundLayer;
    public static byte[] wallLayer;
    public static byte[] itemLayer;
    public static int[] objectStates;
    public static boolean flyActive;
    public static int flyFromX;
    public static int flyFromY;
    public static int flyToX;
    public static int flyToY;
    public static int flyStartTime;
    public static int flySprite;
    public static int flySlot;
    public static boolean newRecord;
    public static int[] levelScores;
    public static boolean levelReady;
    public static Image backgroundImage;
    public int episode;
    public int completedMask;
    public int lastTime;
    public int bestTime;
    public static boolean bonusOwned;
    public static boolean bonusVisible;
    public static int currentLevel;
    public int splashFrame;
    public Image splashImage;
    public int splashStart;
    public boolean splashReady;
    public int textId;
    public boolean firstVisit = true;
    public boolean moving;
    public boolean jumping;
    public boolean falling;
    public byte direction;
    public byte facing;
    public int playerX;
    public int playerY;
    public int speedX;
    public int speedY;
    public int destX;
    public int destY;
    public int animFrame;
    public int animTime;
    public int moveTime;
    public int stepCount;
    public int lives;
    public int score;
    public static final int tileSize;
    public static final int tilesX;
    public static final int tilesY;
    public static boolean soundOn;
    public static boolean musicOn;
    public static int moveCount;
    public static int gemTotal;
    public static int gemsFound;
    public static boolean noDeaths;
    public static final int mapWidth;
    public static final int mapHeight;
    public static final int mapCells;
    public static int markedObject;
    public static int hintX;
    public static int hintY;
    public static int hintTime;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static boolean paused;
    public static boolean muted;
    public static boolean exiting;
    public static boolean saving;
    public int resultType;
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
        drawSprite(g, 23, 8, 10, frame);
        x += 15;
        for (int slot = 1; slot < 5; slot++) {
            int slotFrame;
            // While an item is still flying to its slot, the slot stays empty (frame 1) and only
            // fills once drawFlyingItem clears flySlot.
            if (slot == flySlot) {
                slotFrame = flyActive || !instance.hasItem(slot) ? 1 : 0;
            } else {
                slotFrame = instance.hasItem(slot) ? 0 : 1;
            }
            drawSprite(g, 19, x, 10, slotFrame);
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
            int progress;
            // Flight lasts 1500 ms, progress runs from 0 to 1023
            if ((progress = (currentTime() - flyStartTime << 10) / 1500) > 1023) {
                // Past the end the sprite is drawn once at its target, and the flag is cleared so
                // later frames skip it.
                flyActive = false;
                flySlot = 0;
                // Dividing by 49152 / 16 turns world units into pixels at 3072 units per pixel.
                drawSprite(g, flySprite, flyToX * 16 / 49152, flyToY * 16 / 49152, 0);
                return;
            }
            // The sideways wobble uses half the progress as its angle, 0 to 511.
            int arc = sin(512 * progress >> 10);
            int dx = flyFromX - flyToX;
            int dy = flyFromY - flyToY;
            // dx * progress stays inside int range only while |dx| is below 2^21 units, which is
            // about 682 pixels.
            int stepX = dx * progress >> 10;
            int stepY = dy * progress >> 10;
            int x = (flyFromX - stepX + arc) * 16 / 49152;
            int y = (flyFromY - stepY) * 16 / 49152;
            // The sparkle position goes back to world units and is offset by the camera and a
            // fixed 88 by 102 pixel shift.
            spawnSparkle(x * 49152 / 16 + cameraX - 88 * 49152 / 16, y * 49152 / 16 + cameraY - 102 * 49152 / 16, 8619427);
            drawSprite(g, flySprite, x, y, 0);
        }
    }

    /**
     * Draws a spinning four-armed marker on the object. It draws only when the object is the
     * selected one and either no object is marked (-1) or this one is.
     */
    public static final void drawSelectionMarker(int index) {
        if (markedObject != -1 && markedObject != index) {
            return;
        }
        if (index != instance.selectedObject(false)) {
            return;
        }
        Graphics g;
        (g = graphics).setColor(16777215);
        int worldX = objectX[index];
        int startOffset = 0;
        int x = worldX * 16 / 49152;
        int y = objectY[index] * 16 / 49152;
        // The radius pulses with tick at four times the spin rate.
        int radius = sin(tick << 5) * 16 >> 18;
        radius += 16;
        int outerX = sin((tick << 3) + 128) * radius >> 18;
        int outerY = sin(tick << 3) * radius >> 18;
        int innerX = sin((tick << 3) + 128) * radius >> 19;
        int innerY = sin(tick << 3) * radius >> 19;
        g.drawLine(x + outerX, y + outerY, x + innerX, y + innerY);
        g.drawLine(x - outerX, y - outerY, x - innerX, y - innerY);
        // The second pair of arms is turned 128 angle units from the first.
        int angle = (tick << 3) + 128;
        int crossOffset = 0;
        int crossOuterX = sin(angle + 128) * radius >> 18;
        int crossOuterY = sin((tick << 3) + 128) * radius >> 18;
        int crossInnerX = sin((tick << 3) + 128 + 128) * radius >> 19;
        int crossInnerY = sin((tick << 3) + 128) * radius >> 19;
        g.drawLine(x + crossOuterX, y + crossOuterY, x + crossInnerX, y + crossInnerY);
        g.drawLine(x - crossOuterX, y - crossOuterY, x - crossInnerX, y - crossInnerY);
    }

    /**
     * Centres a 258-pixel block vertically. On a 320-pixel screen, top is 31, the title sits at y
     * 15 and the softkeys at y 7.
     */
    public static final void drawTitleAndSoftkeys(String title) {
        int top = (height >> 1) - 129;
        int left = 0;
        int offsetY = top >> 1;
        if (title != null) {
            beginRegionAt(281711211315216L, 0, offsetY);
            drawTextBox(graphics, 0, 0, width, height, title, 0, 0, 33);
            endRegion();
        }
        drawSoftkeys(0, offsetY >> 1);
    }

    public static final void drawSoftkeys(int x, int y) {
        SoftkeyBar bar;
        if ((bar = getSoftkeyBar()) == null) {
            return;
        }
        beginRegionAt(3096572646260833L, x, y);
        bar.visible = true;
        bar.paint(graphics);
        endRegion();
        beginRegionAt(23363200456720391L, x, y);
        if (SoftkeyBar.canScrollDown()) {
            drawDownArrow();
        }
        endRegion();
        beginRegionAt(23362732305285127L, x, y);
        if (SoftkeyBar.canScrollUp()) {
            drawUpArrow();
        }
        endRegion();
    }

    public static final void drawSoftkeyBar() {
        SoftkeyBar bar;
        if ((bar = getSoftkeyBar()).compact) {
            beginRegion(3096572646260833L);
            bar.paint(graphics);
            endRegion();
            return;
        }
        drawSoftkeys(0, 0);
    }

    public static String getTitleText() {
        return getString(15);
    }

    public static final String getHeaderText() {
        if (languageIndex != cachedHeaderIndex) {
            setText("{h}");
            textBuffer.append(getString(104 + languageIndex));
            cachedHeader = textBuffer.toString();
        }
        return cachedHeader;
    }

    public static String getAboutText() {
        setText(getString(93));
        replaceArg(textBuffer, 0, instance.getAppProperty("MIDlet-Name"));
        replaceArg(textBuffer, 1, instance.getAppProperty("MIDlet-Version"));
        return textBuffer.toString();
    }

    /**
     * episode is 1-based, so episode 1 reads string 87.
     */
    public final String getEpisodeName() {
        return getString(87 + episode - 1);
    }

    /**
     * Turns ticks into "h:mm:ss" using string 94, at 16 ticks per second. Hours are neither padded
     * nor capped.
     */
    public static String formatTime(int ticks) {
        timeBuffer.setLength(0);
        timeBuffer.append(getString(94));
        int totalSeconds;
        // Example: 59056 ticks are 3691 s, which fills in "1", "01" and "31".
        int seconds = (totalSeconds = ticks >> 4) % 60;
        int totalMinutes;
        int minutes = (totalMinutes = totalSeconds / 60) % 60;
        int hours = totalMinutes / 60;
        replaceArg(timeBuffer, 0, Integer.toString(hours));
        replaceArg(timeBuffer, 1, new StringBuffer().append(minutes >= 10 ? "" : "0").append(Integer.toString(minutes)).toString());
        replaceArg(timeBuffer, 2, new StringBuffer().append(seconds >= 10 ? "" : "0").append(Integer.toString(seconds)).toString());
        return timeBuffer.toString();
    }

    public static String getCreditsText() {
        return getString(132);
    }

    public static String getLegalText() {
        return getString(133);
    }

    public final String getActionLabel() {
        // String 80 is used only for resultType 1 outside demo mode, and not on the first visit.
        return getString(resultType == 1 && !firstVisit && !demoMode ? 80 : 81);
    }

    public static String formatLevelTitle(int level) {
        setText(getString(109));
        replaceArg(textBuffer, 0, Integer.toString(level + 1));
        return textBuffer.toString();
    }

    /**
     * Shows six rows at most and scrolls just far enough to keep the selection visible.
     */
    public static final void drawItemList() {
        beginRegion(3096572646260833L);
        int selected = getSelectedItem();
        int count = getItemCount();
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
            listScroll = max(0, count - 6);
        }
        int visible = min(6, getItemCount());
        for (int row = 0; row < visible; row++) {
            drawListRow(row + listScroll, row);
        }
        endRegion();
        if (listScroll > 0) {
            beginRegion(23362732305285127L);
            drawUpArrow();
            endRegion();
        }
        // The down arrow shows only while rows remain below the last visible one.
        if (listScroll < getItemCount() - 6) {
            beginRegion(23363200456720391L);
            drawDownArrow();
            endRegion();
        }
    }

    /**
     * Draws one list row centred in its slot. The selected row uses font 0 and sprite variants 6
     * and 8.
     */
    private static final void drawListRow(int item, int row) {
        Graphics g = graphics;
        beginRegionAt(4222472552579088L, 0, row * regionHeight(4222472552579088L) + 0);
        boolean selected = item == getSelectedItem();
        int font = selected ? 0 : 1;
        String label;
        // The label equal to string 64 is shown as gameLinkName, the name of the linked game.
        if ((label = getItemLabel(item)).equals(getString(64))) {
            label = gameLinkName;
        }
        int textW = textWidth(font, label);
        int x = width / 2 - textW / 2;
        int icon;
        // Item type 34 carries flag 0x10000000 over its toggle value. The top nibble picks the
        // layout: 0x1 puts a two-frame check icon left of the text, and 0x2 puts a value icon
        // right of it, with the frame taken from the low 12 bits.
        if (((icon = getItemType(item) == 34 ? 0x10000000 | getToggleValue() : 0) & 0xf0000000) == 536870912) {
            int sprite = selected ? 8 : 7;
            int textX;
            int iconX = (textX = x - (spriteWidth(sprite) / 2 + 2)) + drawText(font, label, textX, height / 2, 6);
            iconX += 4;
            drawSprite(g, sprite, iconX, height / 2, icon & 0xfff);
        } else if ((icon & 0xf0000000) == 268435456) {
            int sprite = selected ? 6 : 5;
            int iconX = x - (spriteWidth(sprite) / 2 + 2);
            drawSprite(g, sprite, iconX, (height - spriteHeight(sprite)) / 2 + 1, icon & 1);
            drawText(font, label, iconX + (spriteWidth(sprite) + 4), height / 2, 6);
        } else {
            drawText(font, label, x, height / 2, 6);
        }
        endRegion();
    }

    /**
     * A non-zero swipe (+1 or -1) moves the selection at once, then animates the labels sliding
     * into place. With 0, it only advances a running animation.
     */
    public static void updateCarousel(int swipe) {
        int now = clock.now;
        if (swipe != 0) {
            swipeDirection = swipe;
            // This completes any unfinished swipe and then steps the selection by swipe.
            // previousItem keeps the old item for the distance.
            finishCarouselSwipe();
            int elapsed = now - swipeStart;
            int pending = 0;
            // Both paths start the same animation. A repaint is requested only when the previous
            // swipe had already ended.
            if (elapsed <= swipeDuration) {
                int distance = swipeDistance();
                // 5 ms per pixel: a 58-pixel distance takes 290 ms, with amplitude -58 for a swipe
                // of +1.
                swipeDuration = 500 * distance / 100;
                swipeAmplitude = -distance * swipe;
                swipeStart = now;
                resetInput();
                resetKeyRepeat();
                return;
            }
            int distance = swipeDistance();
            swipeDuration = 500 * distance / 100;
            swipeAmplitude = -distance * swipe;
            swipeStart = now;
            resetInput();
            resetKeyRepeat();
            setRepaint(true);
        }
        if (swipeAmplitude != 0) {
            int elapsed;
            if ((elapsed = now - swipeStart) >= swipeDuration) {
                // At the end swipeDirection is already 0, so this only resets the offset and
                // leaves the selection where it is.
                finishCarouselSwipe();
            } else {
                // The offset eases from swipeAmplitude at the start to 0 at the end.
                swipeOffset = (65536 - sin(128 * elapsed / swipeDuration)) * swipeAmplitude >> 16;
            }
            setRepaint(true);
        }
    }

    /**
     * Applies swipeDirection to the selection and clears all swipe state. count must not be 0.
     */
    public static final void finishCarouselSwipe() {
        int count = getItemCount();
        previousItem = getSelectedItem();
        // Adding count keeps a backward step non-negative. With 5 items, 0 - 1 wraps to 4.
        setSelectedItem((count + getSelectedItem() + swipeDirection) % count);
        swipeDirection = 0;
        swipeOffset = 0;
        swipeAmplitude = 0;
    }

    /**
     * The gap between the two label centres plus the 8-pixel spacing. Widths 40 and 60 give 58.
     */
    private static final int swipeDistance() {
        String from = itemDisplayName(previousItem);
        String to = itemDisplayName(getSelectedItem());
        return textWidth(0, from) / 2 + textWidth(0, to) / 2 + 8;
    }

    public static final void drawCarousel() {
        drawCarouselItems(getSelectedItem(), getItemCount());
    }

    public static final void drawCarouselBackground() {
        Graphics g = graphics;
        fillBackground(0);
        g.setColor(4469521);
        drawHorizontalLine(g, 0, 0, width);
        drawHorizontalLine(g, 0, height - 1, width);
    }

    /**
     * Draws the selected label centred, shifted by swipeOffset, then its neighbours in font 1 out
     * to the screen edges.
     */
    public static final void drawCarouselItems(int selected, int count) {
        beginRegion(712976105490L);
        drawCarouselBackground();
        // The intro slide starts 1.5 screen widths to the right and settles at 0 over the first
        // 500 ms of the menu.
        int slide = introSlide ? width * 3 / 2 - (sin(128 * min(500, getMenuTime()) / 500) * (width * 3 / 2) >> 16) : 0;
        int top = 0;
        int centerX = slide + (width >> 1);
        String label = itemDisplayName(selected);
        int labelWidth;
        int startX = -((labelWidth = textWidth(0, label)) >> 1) - swipeOffset;
        label.equals(gameLinkName);
        drawText(0, label, startX + centerX, (height >> 1) + 0, 6);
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
            if (x > width && step == 1) {
                item = selected - 1;
                x = startX;
                step = -1;
                continue;
            }
            // Stops once the left side is half a screen width past the left edge. Each step moves
            // x by at least 8, so the loop always ends.
            if (x < -width >> 1) {
                endRegion();
                return;
            }
            int advance = textWidth(1, next) + 8;
            // Going left, the label is placed before the cursor and the cursor then stays at its
            // left edge.
            if (step == -1) {
                x -= advance;
                advance = 0;
            }
            drawText(1, next, x + centerX, (height >> 1) - 1, 6);
            x += advance;
            item += step;
        }
    }

    private static String itemDisplayName(int item) {
        String label;
        if ((label = getItemLabel(item)).equals(getString(64))) {
            label = gameLinkName;
        }
        return label;
    }

    public static final void clearBackground() {
        fillBackground(0);
    }

    public static final void drawFrame() {
        beginRegionAt(11534392L, 0, 0);
        drawPanel(graphics, 0, 0, 0, width, height, 0);
        endRegion();
    }

    /**
     * Stacks the status lines upward from y 148, following the intro slide offset.
     */
    public final void drawStatusLine(String text) {
        int offset = introSlide ? 18 - (sin(128 * min(500, getMenuTime()) / 500) * 18 >> 16) : 0;
        if (menuId == 69) {
            int left = 0;
            int selected = getSelectedItem();
            int badge;
            // Level not completed: string 102 with badge frame 0. Completed with every item
            // collected: badge frame 1. Otherwise no badge.
            if ((1 << selected & completedMask) == 0) {
                setText(getString(102));
                badge = 1;
            } else {
                int collected = getCollected(selected);
                int total = getTotal(selected);
                setText(getString(96));
                replaceArg(textBuffer, 0, Integer.toString(collected));
                replaceArg(textBuffer, 1, Integer.toString(total));
                if (collected == total && total != 0) {
                    badge = 2;
                } else {
                    badge = 0;
                }
            }
            if (badge != 0) {
                int textW = textWidth(0, textBuffer.toString());
                drawSprite(graphics, 10, (width >> 1) - (textW >> 1) - 10 - 5, 148 + offset + 10, badge - 1);
            }
            drawTextBox(graphics, 0, 148 + offset, width, height, textBuffer.toString(), 0, 0, 17);
            // Each extra line moves the next one 18 pixels up, from 0 to -18 once the slide has
            // finished.
            offset = (offset << 1) - 18;
        }
        // bestTime 0 is treated as having no best time, so nothing is shown.
        if (bestTime != 0 && menuId == 1 && getString(50).equals(getItemLabel(getSelectedItem()))) {
            drawTextBox(graphics, 0, 148 + offset, width, height, formatTime(bestTime), 0, 0, 17);
            text = getString(103);
            offset = (offset << 1) - 18;
        }
        if (text != null) {
            drawTextBox(graphics, 0, 148 + offset, width, height, text, 0, 0, 17);
        }
    }

    public static final void drawTitle(String title) {
        int top = (height >> 1) - 129;
        int left = 0;
        beginRegionAt(281711211315216L, 0, top >> 1);
        drawTextBox(graphics, 0, 0, width, height, title, 0, 0, 17);
        endRegion();
    }

    public static final void drawMessageBox(String text) {
        beginRegion(3659526894452825L);
        drawTextBox(graphics, 0, 0, width, height, text, 0, 1, 17);
        endRegion();
    }

    /**
     * Softkey type 17 shows a down arrow instead of the two labels.
     */
    public static final void drawSoftkeyLabels() {
        beginRegion(807465386000L);
        beginRegion(1689657324863504L);
        if (getLeftSoftkeyType() == 17) {
            int left = 0;
            int top = 0;
            beginRect(0, (height >> 1) - 2, 8, 5);
            drawDownArrow();
            endRegion();
        } else {
            String right = getRightSoftkeyLabel();
            drawAligned(0, getLeftSoftkeyLabel(), 6);
            drawAligned(0, right, 10);
        }
        endRegion();
        endRegion();
    }

    public static void drawLoadingScreen(String text) {
        Graphics g = graphics;
        beginRegion(845073481334801L);
        drawAligned(1, text, 3);
        endRegion();
        beginRegion(1689580015452168L);
        // The fill leaves the 2-pixel border clear on both sides.
        int barWidth = progressWidth(width - 4);
        g.setColor(3154959);
        Graphics barGraphics = g;
        int left = 0;
        int top = 0;
        barGraphics.fillRect(0, 0, width, height);
        g.setColor(16636780);
        g.fillRect(2, 2, barWidth, height - 4);
        g.setColor(5981211);
        drawBorder(g, 0, 0, width - 1, height - 1);
        g.setColor(11501616);
        Graphics shadowGraphics = g;
        int shadowLeft = 0;
        shadowGraphics.fillRect(0, height - 1, width - 1, 1);
        endRegion();
    }

    public final void paintCarouselScreen(String status, boolean withStatus) {
        // Redraws while a carousel swipe is still running or while a repaint is pending.
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            drawCarousel();
            if (withStatus) {
                drawStatusLine(status);
            }
        }
    }

    public static final void drawScreenBase() {
        beginRegion(11534540L);
        fillBackground(0);
        drawFrame();
        drawSoftkeyLabels();
        endRegion();
    }

    public static final void clearListBackground() {
        fillBackground(0);
    }

    public static final void paintListScreen(String title) {
        if (!needsRepaint()) {
            return;
        }
        clearListBackground();
        if (title != null) {
            drawTitle(title);
        }
        drawItemList();
        drawSoftkeyLabels();
    }

    public static final void paintBaseScreen() {
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
        }
    }

    public static final void paintTitledScreen(String title) {
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            if (title != null) {
                beginRegion(281711211315216L);
                drawTextBox(graphics, 0, 0, width, height, title, 0, 0, 17);
                endRegion();
            }
            drawSoftkeys(0, 0);
        }
    }

    public static final void paintSoftkeyScreen(String title) {
        if (!needsRepaint()) {
            return;
        }
        clearListBackground();
        drawTitleAndSoftkeys(title);
        drawSoftkeyLabels();
    }

    public static final void paintSoftkeyBarScreen() {
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
        }
        drawSoftkeyBar();
    }

    public static final void paintMessageScreen(String text) {
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            drawScreenBase();
            drawMessageBox(text);
        }
    }

    public final void paintLoading(String text) {
        if (clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true) {
            clearBackground();
        }
        drawLoadingScreen(text);
    }

    public static final void paintMenuBackground() {
        drawMenuBackdrop();
        drawSoftkeyLabels();
    }

    public static final void paintToggleScreen(String status, boolean sound) {
        if (!(clock.now - swipeStart < swipeDuration ? true : !needsRepaint() ? needsRepaint() : true)) {
            return;
        }
        drawScreenBase();
        beginRegion(712976105490L);
        drawCarouselBackground();
        endRegion();
        beginRegion(712976105490L);
        if (hasAudio() && (sound && isSoundOn() || !sound && isMusicOn())) {
            drawText(0, getString(9), width >> 1, height >> 1, 3);
        } else {
            drawText(0, getString(10), width >> 1, height >> 1, 3);
        }
        endRegion();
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
        setText(getString(demoVisited ? 108 : 107));
        replaceArg(textBuffer, 0, demoUrl);
        return textBuffer.toString();
    }

    public static final void readGameLinkSettings() {
        String enabled;
        // Unlike Demo-Mode, the value is not trimmed. Both URL and name are looked up with the
        // linkKey suffix.
        if ((enabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String key = linkKey;
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(key).toString());
            String name;
            if ((name = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(key).toString())) != null) {
                // With no name property, gameLinkName keeps its previous value.
                gameLinkName = formatLinkName(name);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static final int getExtraTasks() {
        return 0;
    }

    public static String getGameLinkText() {
        setText(getString(gameLinkVisited ? 108 : 107));
        replaceArg(textBuffer, 0, gameLinkUrl);
        return textBuffer.toString();
    }

    public static String getHelpText() {
        return getString(13);
    }

    public final String getSelectedText() {
        return getString(textId);
    }

    /**
     * Draws the splash centred and then a fade over it.
     */
    public final void drawSplash() {
        beginRegion(11534540L);
        fillBackground(0);
        graphics.drawImage(splashImage, width >> 1, height >> 1, 3);
        endRegion();
        int fade = 0;
        // splashStart -1 means no fade-in has started. The menu then fades out over its first
        // second: at 500 ms, fade is 50.
        if (splashStart != -1) {
            fade = (clock.now - splashStart) * 100 / 1000;
        } else if (getMenuTime() < 1000) {
            fade = 100 - getMenuTime() * 100 / 1000;
        }
        if (fade > 100) {
            fade = 100;
        }
        if (fade != 0) {
            drawFade(height >> 1, fade);
        }
    }

    public final String getResultText() {
        setText(getString(episode + 1 == 4 ? 98 : 97));
        replaceArg(textBuffer, 0, formatTime(lastTime));
        // The record note needs an earlier time (bestTime non-zero) that this run beats.
        if (episode + 1 == 4 && bestTime != 0 && lastTime < bestTime) {
            textBuffer.append(getString(99));
        }
        return textBuffer.toString();
    }

    public static String getCombinedText() {
        String first = getString(76);
        String withBreak = new StringBuffer().append(first).append("||").toString();
        return new StringBuffer().append(withBreak).append(getString(77)).toString();
    }

    /**
     * Also sets levelName, which getSummaryText appends when every item was collected.
     */
    public final String getLevelStatusText() {
        AppTHQindi self = this;
        levelName = getString(114 + selectedLevel);
        if ((1 << selectedLevel & self.completedMask) != 0) {
            int collected = getCollected(selectedLevel);
            int total;
            if ((total = getTotal(selectedLevel)) != 0 && collected == total) {
                setText(getString(112));
                replaceArg(textBuffer, 0, getString(114 + selectedLevel));
                return textBuffer.toString();
            }
            return getString(111);
        }
        return getString(110);
    }

    public final String getSummaryText() {
        textBuffer.setLength(0);
        // resultType 2 shows the gem count. Record, no-death and full-collection notes are left
        // out in demo mode.
        if (resultType == 2) {
            textBuffer.append(getString(100));
            replaceArg(textBuffer, 0, Integer.toString(gemsFound));
            replaceArg(textBuffer, 1, Integer.toString(gemTotal));
            if (!demoMode) {
                if (newRecord) {
                    textBuffer.append(getString(101));
                }
                if (noDeaths) {
                    textBuffer.append(getString(113));
                }
                if (getTotal(selectedLevel) == getCollected(selectedLevel)) {
                    textBuffer.append("||");
                    textBuffer.append(levelName);
                }
            }
            return textBuffer.toString();
        }
        setText(getString(97));
        replaceArg(textBuffer, 0, formatTime(lastTime));
        return textBuffer.toString();
    }

    /**
     * Runs one loading task per call, in bit order from 1 to 64. It returns true once none remain.
     */
    public final boolean runNextLoadTask() {
        int task;
        // Run the task of the lowest pending bit
        switch (task = pendingTasks & -pendingTasks) {
            case 1:
                loadRecord("indigd");
                break;
            case 2:
                loadSounds(false, false);
                break;
            case 4:
                loadSounds(true, true);
                saveRecord("indigd");
                break;
            case 8:
                loadImages();
                break;
            case 16:
                splashStart = -1;
                splashReady = false;
                splashImage = loadImage(new StringBuffer().append("/").append(episode - 1).toString());
                break;
            case 32:
                loadLanguage(pendingLanguage);
                readGameLinkSettings();
                break;
            case 64:
                saveRecord("indigd");
                startGame();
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
        int tasks;
        if ((tasks = taskMask & 0xffffff) != 0) {
            pendingTasks |= tasks;
            count = 0 + bitCount(tasks);
        }
        int extra;
        if ((extra = getExtraTasks()) != 0) {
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
        if (isLoaded(requested)) {
            if (resumePending) {
                resumePending = false;
                setState(64);
                applyState();
            } else {
                this.taskMask = 0;
                setState(66);
                applyState();
            }
            return true;
        }
        return false;
    }
}
