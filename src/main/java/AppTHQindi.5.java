import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {
	public static int frameRate = 60;
	public static GameScreen clock2;
	public static Display display;
	public static byte[] resourceData;
	public static int resourceSize;
	public static AppTHQindi instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int tickCount;
	public static int keyCode;
	public static int keyState;
	public static int[] palette;
	public static final byte[] staticData;
	public static int scrollX;
	public static int scrollY;
	public static int fontHeight;
	public static String message;
	public static String versionText;
	public static int softKeyLeft;
	public static int softKeyRight;
	private static char keyChar;
	public static int[] textWidths;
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
	public static int loadProgress;
	public static int loadTotal;
	public static volatile int gameState;
	private static boolean fastMode;
	public static int[] cellFlags;
	public static final Cursor clock;
	public static int currentSlot;
	private static int pendingAction;
	private static int[] slotValues;
	public static int[] columnCache;
	public static int itemCount;
	public static int baseTime;
	public static int deadline;
	private static boolean musicMuted;
	private static boolean repaintAll;
	private static boolean dirtyFlag;
	public static Cell activeEffect;
	private static boolean paused2;
	private static int[] backStack;
	public static StringBuffer textBuffer;
	public static int textLength;
	public static final int lineHeight;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int cursorRow;
	public static int cursorColumn;
	public static final int maxRows;
	public static final int maxColumns;
	public static boolean soundEnabled;
	public static int[] entityX;
	public static int[] entityY;
	public static int[] entityType;
	public static int[] entityState;
	public static int[] entityTimer;
	public static byte[] mapData;
	public static byte[] mapFlags;
	public static byte[] mapTiles;
	public static int[] entityFrame;
	public static boolean[] entityActive;
	public static int entityCount;
	public static int[] scoreTable;
	public static int[] bonusTable;
	public static int levelIndex;
	public static int levelTime;
	public static int levelScore;
	public int playerX;
	public boolean playerVisible;
	public int bonus;
	public byte direction;
	public int playerY;
	public int velocityX;
	public int velocityY;
	public int frame;
	public int frameTimer;
	public int health;
	public int lives;
	public int score;
	public int combo;
	public static final int maxLevel;
	public static int menuIndex;
	public static int menuTop;
	public static int menuCount;
	public static int menuOffset;
	public static int menuScroll;
	public static boolean menuOpen;
	public static boolean menuWrap;
	public int instanceId;
	public Cursor timer = new Cursor(getClock());
	public boolean busy;
	public static int pointerX;
	public static int pointerY;

	/**
	 * Draws one line of marked-up text and continues with the remainder after a {r} tag.
	 */
	private static final void drawWrappedText(Graphics g, int size, String source, int pos, int length, int wrapCol, int x, int y, int anchor, boolean force, int alignWidth)
	{
		int fullLength = length;
		if (wrapCol >= 0)
			length = wrapCol;
		char c;
		// Trailing spaces, tabs and '|' are not drawn and are not measured for alignment.
		for (; length > 0 && ((c = source.charAt(pos + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {}
		if (force)
		{
			// drop soft hyphens, keeping a visible one only at the end of the line
			StringBuffer stringbuffer = new StringBuffer();
			for (int n = 0; n < length; n++)
			{
				char ch;
				if ((ch = source.charAt(pos + n)) == '\u00ad')
				{
					if (n == length - 1)
						stringbuffer.append('-');
				}
				else
					stringbuffer.append(ch);
			}

			source = stringbuffer.toString();
			pos = 0;
			fullLength = length = source.length();
		}
		int end = pos + length;
		int tagIndex;
		if ((tagIndex = indexOfTag(source, 'r', pos, end)) >= pos)
			end = tagIndex + 3;
		if (keyChar != '\0')
		{
			if (keyChar == 'c')
			{
				// Centre alignment sets HCENTER and clears LEFT and RIGHT. The other modes set
				// LEFT and clear HCENTER and RIGHT.
				anchor = (anchor | 1) & ~0xc;
			}
			else
			{
				anchor = (anchor | 4) & ~9;
				if (keyChar == 'i')
				{
					int offset = source.indexOf("{i}", pos);
					// An {i} inside the line directly after another tag's '}' counts as inline.
					// Otherwise the line is indented by one 17-pixel tab.
					int inline = pos < offset && offset < pos + length ? source.charAt(offset - 1) != '}' ? 1 : 0 : 0;
					int skipped = 0;
					if (inline == 0)
						x += 17;
				}
			}
		}
		if ((anchor & 1) != 0)
		{
			// The shift binds after the subtraction, so x moves by half the free width. With
			// alignWidth 160 and a line 100 wide, x moves by 30. The anchor then becomes LEFT.
			x += alignWidth - measureLine(size, source, pos, fullLength) >> 1;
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
			x += drawTextSegment(size, g, source, segment, brace - segment, x, y, anchor);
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

		drawTextSegment(size, g, source, segment, end - segment, x, y, anchor);
		if (end < pos + length)
		{
			drawWrappedText(g, size, source, end, length + pos - end, wrapCol, 0, y, 24, force, alignWidth);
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
			char c;
			// A '|' marks a paragraph boundary, so alignment tags before it do not apply.
			if ((c = source.charAt(index)) == '|')
			{
				keyChar = '\0';
				return;
			}
			char mode;
			if (c == '}' && index > 1 && source.charAt(index - 2) == '{'
					&& ((mode = source.charAt(index - 1)) == 'l' || mode == 'c' || mode == 'i'))
			{
				keyChar = mode;
				return;
			}
		}
		keyChar = '\0';
	}

	public static Cell createMenuDefault()
	{
		return new Cell(0);
	}

	public static Cell createMenuSettings()
	{
		Cell cell;
		(cell = new Cell(1)).setActive(true);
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
	public static long adler32Update(boolean reset, byte abyte0[], int pos, int len)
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
				adlerLow += abyte0[pos++] & 0xff;
				adlerHigh += adlerLow;
			}
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		// The mask returns the 32-bit value unsigned inside a long.
		return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
	}

	public static long adler32(byte abyte0[], int pos, int len)
	{
		return adler32Update(true, abyte0, pos, len);
	}

	public static void initMenus()
	{
		registerMenu(createMenuDefault(), 0, 3096572646260833L, 1, 0, 15);
		registerMenu(createMenuPause(), 1, 3659526894452825L, 1, 0, 15);
		registerMenu(createMenuSettings(), 2, 3096572646260833L, 1, 0, -128);
	}

	public final String getTitle()
	{
		switch (currentSlot)
		{
		case 3:
			return getGameLinkText();

		case 56:
			return getIntroText();

		case 57:
			return getCreditsText();

		case 41:
			return getOptionsText();

		case 31:
			return getScoreText();

		case 27:
			return getHelpText();

		case 38:
			return getRecordsText();

		case 49:
			return getResultText();

		case 52:
			return getSummaryText();

		case 60:
			return getConfirmText();

		case 23:
			return getStatusLine();

		case 28:
			return getAboutText();

		case 15:
			return getInfoText();

		case 24:
			return getText(15);

		case 20:
			return getText(bonus);

		case 40:
			return getText(70 + coins);

		case 34:
			return getText(70 + coins);

		case 70:
			return getLevelLabel();
		}
		return null;
	}

	public static final int getCursor()
	{
		switch (currentSlot)
		{
		default:
			return cellFlags[currentSlot];

		case 35:
			return flags2;

		case 69:
			return flags;

		case 39:
			return coins;

		case 32:
			return coins;
		}
	}

	public static final void setCursor(int newCursor)
	{
		int oldCursor = getCursor();
		switch (currentSlot)
		{
		default:
			setTallyValue(newCursor);
			break;

		case 35:
			flags2 = newCursor;
			break;

		case 69:
			flags = newCursor;
			break;

		case 39:
			coins = newCursor;
			break;

		case 32:
			coins = newCursor;
			break;
		}
		// onValueChanged fires only on a real change. In the default case setTallyValue also marks
		// the screen dirty.
		if (newCursor != oldCursor)
			onValueChanged();
	}

	public static final int getColumns()
	{
		switch (currentSlot)
		{
		default:
			return itemCount;

		case 35:
			return getChoiceCount();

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
		switch (currentSlot)
		{
		default:
			return getCommandLabel(columnCache[index]);

		case 35:
			return getChoiceLabel(index);

		case 69:
			return getEntryLabel(index);

		case 39:
			return getText(104 + index);

		case 32:
			return getText(104 + index);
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
			reloadData();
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
			if ((index = currentThreadIndex()) == -1)
				return;
		}
		try
		{
			onTask(index);
		}
		catch (Exception _ex) {}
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
		boolean flag;
		synchronized (threads)
		{
			flag = threads[index] != Thread.currentThread();
		}
		return flag;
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
		Thread thread;
		(thread = new Thread(instance)).setPriority(priority);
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

	public void destroyApp(boolean flag)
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
		catch (Exception exception) {}

		initBase();
		initGraphicsData();
		initMenus();
		initGameData();
		initTexts();
		// The loop waits until getProgress is within 100 of 9000, sleeping for the remaining
		// difference each pass.
		for (int i = 9000 - getProgress(); i >= 100; i = 9000 - getProgress())
			try
			{
				Thread.sleep(i);
			}
			catch (Exception _ex) { }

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
		if (now - loaderCount > 3000 && state < 2)
			state++;
		if (needsRepaint() || state != loaderState)
		{
			clearScreen(state);
			// Anchor 3 centres the image on the 176 by 204 screen.
			graphics.drawImage(images[state], 88, 102, 3);
			if (loaderState != state)
			{
				loaderState = state;
				loaderCount = now;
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

	public static final void renderFrame(Graphics graphics, int offsetX, int offsetY)
	{
		synchronized (lock)
		{
			drawContent(graphics, offsetX, offsetY);
			if (isPlaying())
				drawPauseOverlay(graphics);
			drawForeground(graphics, offsetX, offsetY);
			drawTopLayer(graphics, offsetX, offsetY);
		}
	}

	private static final void drawPauseOverlay(Graphics graphics)
	{
		int h = pickSize(44, 68);
		graphics.setColor(0);
		graphics.fillRect(0, 204 - h, 176, h);
		graphics.setColor(0xcccccc);
		graphics.drawLine(1, (204 - h) + 2, 174, (204 - h) + 2);
		graphics.setFont(getDefaultFont());
		// The language is chosen by the position of message in "en,pl,cs,tr,ru".
		graphics.drawString(splitPart("Paused,Pauza,Pauza,Durdur,\u041F\u0430\u0443\u0437\u0430", findItemIndex("en,pl,cs,tr,ru", message), ','), 88, (204 - h) + 6, 17);
		graphics.drawString(splitPart("Resume,Wzn\u00F3w,Pokra\u010D.,Devam Et,\u0414\u0430\u043B\u0435\u0435", findItemIndex("en,pl,cs,tr,ru", message), ','), 174, 202, 40);
	}

	public static final boolean isPlaying()
	{
		return gameState == 2;
	}

	public static final void resumeGame()
	{
		resetKeyRepeat();
		clearKeys();
		if (gameState == 2)
		{
			gameState = 1;
			clockStart();
			resumeSound();
			onResume();
			markDirty(true);
			clock2.requestRedraw();
		}
	}

	public static final void setLocked(boolean locked)
	{
		fastMode = locked;
	}

	public static final void pauseGame()
	{
		// While fastMode is set, pause requests are ignored.
		if (fastMode)
			return;
		if (gameState == 1)
		{
			gameState = 2;
			resetKeyRepeat();
			clearKeys();
			onPause();
			markDirty(true);
			clockResume();
			pauseSound();
			clock2.requestRedraw();
		}
	}

	public static void shutdown()
	{
		synchronized (lock)
		{
			clockStop();
			releaseSound();
			// Slot 7 skips saving state.
			if (currentSlot == 7)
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
				display.setCurrent(clock2);
				loadSplash();
			}
		}
	}

	public static final int getProgress()
	{
		return proportion(clock.time - baseTime, deadline - baseTime);
	}

	public static final Cursor getClock()
	{
		return clock;
	}

	public static final String getSlotNameA()
	{
		int i;
		// -128 marks an empty slot. A falls back from slot 0 to 5, and B from slot 1 to 3.
		if ((i = slotValues[0]) == -128)
			i = slotValues[5];
		if (i == -128)
			return null;
		else
			return getCommandLabel(i);
	}

	public static final String getSlotNameB()
	{
		int i;
		if ((i = slotValues[1]) == -128)
			i = slotValues[3];
		if (i == -128)
			return null;
		else
			return getCommandLabel(i);
	}

	public static final int getSlotValue()
	{
		int i;
		if ((i = slotValues[1]) == -128)
			i = slotValues[3];
		return i;
	}

	public static final boolean selectMenuItem(int index)
	{
		int value;
		if ((value = slotValues[index]) == -128)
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
		cellFlags[currentSlot] = value;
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
		musicMuted = true;
		// A full repaint request is kept until consumed, so a later partial request cannot
		// downgrade it.
		repaintAll = repaintAll | onValueChange;
	}

	private static final boolean hasUpdate()
	{
		int flagged =
				(readTableByte(0, currentSlot, 1) & 0xff) != 0
				? 1
				: 0;
		if (!musicMuted && flagged == 0 && !isPlaying())
			return false;
		else
			return true;
	}

	public static final boolean needsRepaint()
	{
		if (!dirtyFlag && !isPlaying())
			return false;
		else
			return true;
	}

	public static final void clockStart()
	{
		clock.start();
	}

	public static final void clockResume()
	{
		clock.pause();
	}

	public static final void clockStop()
	{
		clock.stop();
	}

	private static final void switchScene(int index, boolean back)
	{
		int previous = currentSlot;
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
		// paused2 is true only while the leave and enter hooks run.
		paused2 = true;
		onLeaveScene();
		currentSlot = index;
		onEnterScene();
		paused2 = false;
		// A full repaint is requested only when the scene actually changed.
		markDirty(previous != index);
	}

	private static final boolean tryCommand(int index)
	{
		if (slotValues[index] != -128)
		{
			selectMenuItem(index);
			clearKeys();
			return true;
		} else
		{
			return false;
		}
	}

	public static final boolean handleKey2(int key)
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
		if (activeEffect != null && activeEffect.getCommandId() == index)
		{
			activeEffect.execute();
			onPopupClosed();
			return true;
		}

		int previous = currentSlot;
		int command;
		// The looked-up command is packed. Bits 0-7 are the enable check, bits 8-15 the
		// transition, and bits 16 and up the action, shifted with sign kept. For example 0x030201
		// checks 1, transitions with 2 and performs 3.
		if (!isCommandEnabled((command = lookupCommand(index)) & 0xff))
		{
			return false;
		}
		applyTransition(command >> 8 & 0xff);
		// The action runs only if the transition left the current slot unchanged. A scene change
		// returns false.
		if (previous == currentSlot)
			return performAction(command >> 16);
		return false;
	}

}
