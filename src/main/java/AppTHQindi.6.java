import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable
{
    public static int frameRate = 60;
    public static byte[] data;
    public static int status;
    public static AppTHQindi instance;
    public static Graphics screenGraphics;
    public static int tick;
    public static int screenWidth;
    public static int screenHeight;
    public static final int[] resourceIds = new int[19];
    public static final Object[] resourceCache = new Object[19];
    public static final int[] resourceSizes = new int[19];
    public static int loadedResource = -1;
    /**
     * Text ids 114 onward are read once per level by condition 21, so levelIndex must keep 114 +
     * levelIndex below 134.
     */
    public static final String[] texts = new String[134];
    public static final int[] variables = new int[129];
    public static int[] drawParams;
    public static final byte[] tableData;
    public static int pendingSound;
    public static int[] menuItems;
    public static int languageCount;
    public static int selectedLanguage;
    public static String languageData;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int[] menuLayout;
    public static int levelIndex;
    public static Image[] images;
    public static int frameCounter;
    public static int[] stateTypes;
    public static final Clock clock;
    public static int state;
    public static int[] parentStates;
    public static int progressValue;
    public static int progressStart;
    public static int progressEnd;
    private static int paintTime;
    private static boolean repaintPending;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaint;
    public static Sound sound;
    private static boolean painted;
    private static int[] backStates;
    public static final boolean[] flags;
    public static final int stringCount;
    public static StringBuffer textBuffer;
    public static int timeBonus;
    public static int scrollPos;
    public static int scrollMax;
    public static final int rowHeight;
    public static final int columnWidth;
    public static int[] spriteX;
    public static int[] spriteY;
    public static boolean paused;
    public static int keyCode;
    public static int popupTime;
    public static boolean tutorialSeen;
    public static final int[] offsets;
    public static int lastKey;
    public static int[] keyBuffer;
    public static byte[] saveData;
    public static boolean dataChanged;
    public static int selection;
    public static Graphics bufferGraphics;
    public boolean levelStarted;
    public int attempts;
    /**
     * Stage 4 is the final stage, which conditions 14 and 15 and command 40 test for.
     */
    public int stage;
    /**
     * This is a bit mask with bit n set for each completed level n.
     */
    public int completedLevels;
    public int stageInfo;
    public int totalTime;
    /**
     * A value of 0 means no best time has been recorded yet.
     */
    public int bestTime;
    public static boolean stageChanged;
    public Image background;
    /**
     * A value of -1 means no time has been saved. Condition 13 and command 34 test for it.
     */
    public int saveTime;
    public boolean saved;
    public int messageId;
    public boolean showTimer = true;
    public int score;
    public int bonus;
    public int moves;
    public int hits;
    public int misses;
    public int combo;
    public static final int maxLevel;
    public static boolean keysLocked;
    public static boolean levelWon;
    public static int required;
    public static int collected;
    public static boolean gameOver;
    public static final int gridWidth;
    public static final int gridHeight;
    public static int menuCursor;
    public int timerRunning;
    public Clock levelClock = new Clock(getStartTime());
    public int elapsed;
    public int mode;
    public boolean resumable;
    public static int screenStart;
    public static int screenDelay;
    public static int screenCount;
    public static boolean popupVisible;
    public static boolean trialMode;
    public static String buyUrl;
    public static boolean buyRequested;
    public static boolean linkOpened;
    public static String customMessage;
    public static String moreGamesUrl;
    public static boolean canBuy;
    public String levelName;
    public int nextScreen;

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
                    {
                        AppTHQindi app = instance;
                        app.changeScreen(app.nextScreen, 4);
                        return;
                    }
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
                        saveSettings();
                        return;
                    }
                case 5:
                    setVibration(!isVibrationOn());
                    refreshMenu(false);
                    return;
                case 6:
                    {
                        MIDlet midlet = instance;
                        linkOpened = midlet.platformRequest(moreGamesUrl);
                        return;
                    }
                case 7:
                    stopSounds();
                    setSuspended(true);
                    return;
                case 8:
                    setSuspended(false);
                    resumeGame();
                    return;
                case 9:
                    {
                        AppTHQindi app;
                        (app = instance).showTimer = true;
                        int level;
                        if (app.mode == 1)
                        {
                            // In mode 1 the level number is four per stage plus the sub-level from
                            // bits 4-11 of stageInfo, less one. For example stage 2 with stageInfo
                            // 0x30 gives 8 + 3 - 1 = 10.
                            level = (app.stage << 2) + ((instance.stageInfo >> 4 & 0xff) - 1);
                        }
                        else
                        {
                            level = levelIndex;
                        }
                        // Level parity picks the flag added to screen 0x25: an even level gives
                        // 0x25 | 64 = 101, an odd one 0x25 | 128 = 165.
                        app.changeScreen(0x25 | ((level & 1) == 0 ? 64 : 128), 72);
                        return;
                    }
                case 10:
                    instance.changeScreen(3, 64);
                    return;
                case 11:
                    {
                        AppTHQindi app = instance;
                        app.changeScreen(app.nextScreen, 64);
                        return;
                    }
                case 12:
                    popupTime = 0;
                    popupVisible = false;
                    return;
                case 13:
                    instance.mode = 0;
                    return;
                case 14:
                    instance.mode = 3;
                    return;
                case 15:
                    {
                        AppTHQindi app = instance;
                        popupTime = 0;
                        app.mode = 2;
                        return;
                    }
                case 16:
                    setSuspended(false);
                    popupTime = 0;
                    popupVisible = false;
                    leaveGame();
                    return;
                case 17:
                    setSuspended(false);
                    return;
                case 18:
                    performAction(keyToAction(getLastKey()));
                    return;
                case 19:
                    screenStart = -1;
                    clearKeys();
                    resetScroll();
                    updateMenu();
                    return;
                case 20:
                    {
                        AppTHQindi app = instance;
                        app.changeScreen(app.nextScreen, 32);
                        return;
                    }
                case 21:
                    {
                        AppTHQindi app = instance;
                        app.changeScreen(app.nextScreen, 0);
                        return;
                    }
                case 22:
                    stopSounds();
                    showMainMenu();
                    return;
                case 23:
                    selectItem(getDefaultItem());
                    return;
                case 24:
                    {
                        AppTHQindi app = instance;
                        timeBonus = 0;
                        app.levelClock.start();
                        app.timerRunning = 1;
                        resetScroll();
                        updateMenu();
                        return;
                    }
                case 25:
                    instance.setMusic(true);
                    return;
                case 26:
                    instance.setEffects(true);
                    return;
                case 27:
                    stopMusic();
                    startMode(4);
                    return;
                case 28:
                    stopMusic();
                    startMode(5);
                    return;
                case 29:
                    instance.setMusic(false);
                    return;
                case 30:
                    instance.setEffects(false);
                    return;
                case 31:
                    {
                        AppTHQindi app;
                        (app = instance).levelClock.update();
                        app.pauseLevel();
                        return;
                    }
                case 32:
                    {
                        AppTHQindi app;
                        if ((app = instance).mode == 1)
                        {
                            // The time bonus counts toward the total only in mode 1.
                            app.totalTime += timeBonus;
                        }
                        // The elapsed time is read before stop, so it holds the last running
                        // value.
                        app.elapsed = app.levelClock.time;
                        app.levelClock.stop();
                        app.timerRunning = 0;
                        return;
                    }
                case 33:
                    {
                        int step;
                        if ((step = keyToDirection(getLastKey())) != 0)
                        {
                            // Adding count before the modulo keeps the result non-negative for a
                            // step of -1. With count 5 and item 0 this gives (5 + 0 - 1) % 5 = 4.
                            // An item count of 0 throws ArithmeticException.
                            int count;
                            // wrap the selection around the item count
                            selectItem(((count = getItemCount()) + getSelectedItem() + step) % count);
                            updateMenu();
                            resetScroll();
                            refreshMenu(true);
                        }
                        return;
                    }
                case 34:
                    {
                        AppTHQindi app;
                        // A saveTime of -1 means no saved time, and only then is state 66 skipped.
                        if ((app = instance).saveTime != -1)
                        {
                            pushState(66);
                        }
                        // The saved flag limits this path to one settings write until the flag is
                        // cleared elsewhere.
                        if (!app.saved)
                        {
                            app.saved = true;
                            saveSettings();
                        }
                        return;
                    }
                case 35:
                    instance.saveTime = clock.time;
                    saveSettings();
                    return;
                case 36:
                    instance.changeScreen(13, 80);
                    return;
                case 37:
                    instance.mode = 1;
                    return;
                case 38:
                    {
                        AppTHQindi app;
                        (app = instance).levelStarted = true;
                        app.startLevel(false, false);
                        return;
                    }
                case 39:
                    {
                        AppTHQindi app;
                        (app = instance).showTimer = false;
                        app.changeScreen(13, 72);
                        return;
                    }
                case 40:
                    {
                        AppTHQindi app;
                        (app = instance).stageInfo = 0;
                        app.stage++;
                        // Stage 4 is the final stage. A bestTime of 0 means none has been recorded
                        // yet, so the first finished run always sets it.
                        if (app.stage == 4 && (app.totalTime < app.bestTime || app.bestTime == 0))
                        {
                            app.bestTime = app.totalTime;
                        }
                        stageChanged = true;
                        return;
                    }
                case 41:
                    instance.changeScreen(3, 0);
                    return;
                case 42:
                    if (!Sound.isLoaded())
                    {
                        pushState(66);
                    }
                    return;
                case 43:
                    instance.background = null;
                    return;
                case 44:
                    instance.changeScreen(19, 64);
                    return;
                case 45:
                    {
                        Sound settings = getSound();
                        if (settings.enabled && !Sound.isLoaded())
                        {
                            pushState(66);
                        }
                        // A sleep interrupt is not swallowed here but passes through rethrow.
                        Thread.sleep(10L);
                        return;
                    }
                case 46:
                    instance.changeScreen(1, 1);
                    return;
                case 47:
                    instance.changeScreen(3, 0);
                    return;
                case 48:
                    setVibration(true);
                    return;
                case 49:
                    instance.attempts = 0;
                    setVibration(false);
                    return;
                case 50:
                    popupVisible = false;
                    return;
                case 51:
                    return;
                case 52:
                    return;
                case 53:
                    applyLanguage(selectedLanguage);
                    return;
                case 54:
                    {
                        int step;
                        if ((step = keyToDirection(getLastKey())) != 0)
                        {
                            selectLanguage(selectedLanguage + step);
                            resetScroll();
                            updateMenu();
                            refreshMenu(true);
                        }
                        return;
                    }
                case 55:
                    {
                        MIDlet midlet = instance;
                        setSuspended(true);
                        buyRequested = midlet.platformRequest(buyUrl);
                        return;
                    }
                case 56:
                    loadTexts();
                    loadImages();
                    initSound();
                    initMenus();
                    return;
                case 57:
                    showHelp();
                    return;
                case 58:
                    // A collection is requested only when the screen change reports true.
                    if (instance.changeScreen(256, 0))
                    {
                        System.gc();
                    }
                    return;
                case 59:
                    instance.changeScreen(3, 64);
                    return;
                case 60:
                    stopSounds();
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
        playSound(soundId, 1);
    }

    private static final void enterParentState()
    {
        // Parent states are indexed by the state's type, so all states sharing a type return to
        // the same parent.
        int type = stateTypes[state];
        setState(parentStates[type]);
    }

    // 0: nothing, -1: exit, -2: parent state, -3: handled, -4: back, 79 and above: script entry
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
            enterParentState();
        }
        else if (action == -1)
        {
            exitApp();
        }
        else if (action == -4)
        {
            // The back target is looked up per state, not per state type.
            openScreen(backStates[state], true);
        }
        else if (action >= 79)
        {
            runScript(action);
        }
        else
        {
            // Values 1 to 78 open that screen directly.
            openScreen(action, false);
        }
        return true;
    }

    private static final void exitApp()
    {
        // State is cleared before the progress save, so whatever saveProgress records reflects
        // state 0.
        state = 0;
        saveProgress();
        // In MIDP the platform does not call destroyApp after notifyDestroyed, so cleanup runs
        // here first by hand.
        instance.destroyApp(true);
        ((MIDlet) instance).notifyDestroyed();
    }

    // runs the first rule of the script whose condition holds
    private static final void runScript(int action)
    {
        // The loop below has no bound and stops only on a rule whose condition holds, so each
        // script must end in a rule that always passes. Condition 0 hits the default branch of
        // checkCondition and holds true.
        int entry = readScript(2, action - 79, 0);
        while (true)
        {
            int rule;
            // Rule layout is condition in bits 0-7, command in bits 8-15 and action from bit 16
            // up. For example 0x00500903 tests condition 3, runs command 9, then hands action 0x50
            // = 80 on, which starts another script.
            if (checkCondition((rule = readScript(3, entry, 0)) & 0xff))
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
        boolean z = true;
        // Only the low seven bits pick the test. Id 0 and any id with no case fall to the default
        // and hold true.
        switch (condition & 0x7f)
        {
            case 1:
                {
                    AppTHQindi app;
                    z = (app = instance).resumable || app.hasSave();
                    break;
                }
            case 2:
                z = getSound().enabled;
                break;
            case 3:
                z = stateTypes[state] == 1;
                break;
            case 4:
                z = canBuy;
                break;
            case 5:
                z = collected == required;
                break;
            case 6:
                z = instance.mode == 3;
                break;
            case 7:
                z = instance.mode != 3;
                break;
            case 8:
                z = trialMode;
                break;
            case 9:
                z = !trialMode;
                break;
            case 10:
                z = getPageCount() > 1;
                break;
            case 11:
                z = getSelectedItem() != getDefaultItem();
                break;
            case 12:
                z = false;
                break;
            case 13:
                z = instance.saveTime == -1;
                break;
            case 14:
                {
                    AppTHQindi app;
                    z = (app = instance).levelStarted && !trialMode && app.stage != 4;
                    break;
                }
            case 15:
                {
                    AppTHQindi app = instance;
                    z = trialMode || app.stage == 4;
                    break;
                }
            case 16:
                z = instance.mode == 1;
                break;
            case 17:
                z = instance.mode == 2;
                break;
            case 18:
                z = !instance.showTimer;
                break;
            case 19:
                z = !trialMode;
                break;
            case 20:
                z = instance.completedLevels == 0;
                break;
            case 21:
                {
                    AppTHQindi app;
                    (app = instance).levelName = getText(114 + levelIndex);
                    // Completed levels form a bit mask, so levelIndex must stay below 32. With
                    // completedLevels 0b101, levels 0 and 2 pass.
                    z = (1 << levelIndex & app.completedLevels) != 0;
                    break;
                }
            case 22:
                // This test loads language data and may pick a language as a side effect. It holds
                // only when the language menu has to be shown.
                openLanguages();
                languageCount = countLanguages(languageData);
                selectedLanguage = -1;
                // With a single language there is nothing to choose, so it is selected and no menu
                // appears.
                if (languageCount == 1)
                {
                    selectLanguage(0);
                    z = false;
                    break;
                }
                loadLanguageChoice("indila");
                // A stored choice is used only if it falls inside the current language count. An
                // out-of-range stored index leads to the menu.
                if (selectedLanguage >= 0 && selectedLanguage < languageCount)
                {
                    selectLanguage(selectedLanguage);
                    z = false;
                    break;
                }
                showLanguageMenu();
                // Falls back to the first language so that something is always selected while the
                // menu is open.
                if (selectedLanguage == -1)
                {
                    selectLanguage(0);
                }
                z = true;
                break;
            default:
                break;
        }
        // With the high bit set the test is inverted. For example 0x82 holds when sound is off,
        // and 0x8C always holds because test 12 is always false.
        if (condition > 127)
        {
            return !z;
        }
        return z;
    }

    public static final void paintScreen(Graphics g)
    {
        // The attempt time is recorded even when painting is refused below.
        paintTime = clock.time;
        if (!canPaint())
        {
            return;
        }
        repaintPending = false;
        // The full-redraw request is latched and cleared before drawing, so a request made during
        // this paint applies to the next frame.
        fullRepaint = fullRepaintRequested;
        fullRepaintRequested = false;
        setGraphics(g);
        switch (state)
        {
            case 1:
                {
                    AppTHQindi app = instance;
                    if (trialMode)
                    {
                        app.drawMenu(getText(130), true);
                        break;
                    }
                    app.drawMenu((String) null, true);
                    break;
                }
            case 2:
                instance.drawMenu(getText(53), true);
                break;
            case 3:
                drawMessage(getText(11));
                break;
            case 4:
                instance.drawTitle(getText(2));
                break;
            case 5:
                drawMessage(getText(4));
                break;
            case 6:
                instance.drawTitle(getText(2));
                break;
            case 7:
                drawSplash();
                break;
            case 8:
                drawLoading();
                break;
            case 9:
                drawLoading();
                break;
            case 10:
                drawInfo(getText(37));
                break;
            case 12:
                drawDialog(getText(54), true);
                break;
            case 13:
                popupVisible = false;
                break;
            case 14:
                {
                    AppTHQindi app = instance;
                    drawParams[0] = 128;
                    // The bar width is clamped to 128 because progress is capped at the range.
                    // With a range of 40 and progress 10 it is 128 * 10 / 40 = 32. Equal start and
                    // end values would divide by zero.
                    drawParams[1] = 128 * min(getProgress(), progressEnd - progressStart) / (progressEnd - progressStart);
                    app.drawTitle(getText(1));
                    break;
                }
            case 15:
                drawMessage(customMessage);
                break;
            case 16:
                instance.drawTitle(getText(1));
                break;
            case 17:
                drawBackground();
                drawHeading(getText(74));
                drawSoftKeys();
                break;
            case 18:
                drawGame();
                // The bar counts down. With a range of 50 and progress 20 the percent is 40, so 60
                // is drawn. The max stops a negative progress from pushing the value over 100.
                drawProgressBar(screenWidth >> 1, 100 - max(getProgress() * 100 / (progressEnd - progressStart), 0));
                break;
            case 19:
                // Unless a full redraw is due, the game view redraws only on even frames, halving
                // the drawing work in this state.
                if (!isFullRedraw() && frameCounter % 2 != 0)
                {
                    break;
                }
                drawGame();
                break;
            case 20:
                drawPrompt(getText(instance.messageId));
                break;
            case 21:
                drawGame();
                // Percent of the range, counting up. With a range of 50 and progress 20 this draws
                // 40.
                drawProgressBar(screenWidth >> 1, getProgress() * 100 / (progressEnd - progressStart));
                break;
            case 22:
                drawGame();
                drawProgressBar(screenWidth >> 1, getProgress() * 100 / (progressEnd - progressStart));
                break;
            case 23:
                drawPrompt(getText(17));
                break;
            case 24:
                {
                    int textId = levelWon && tutorialSeen ? 16 : 14;
                    drawPrompt(getText(textId));
                    break;
                }
            case 25:
                instance.drawTitle(getText(1));
                break;
            case 26:
                drawBackground();
                drawHeading(getText(74));
                drawSoftKeys();
                break;
            case 27:
                drawMessage(getText(130));
                break;
            case 28:
                drawMessage(getText(130));
                break;
            case 29:
                drawText(getText(12));
                break;
            case 30:
                drawScores();
                break;
            case 31:
                drawMessage(getText(58));
                break;
            case 32:
                instance.drawMenu(getText(57), true);
                break;
            case 33:
                getStatusText();
                drawScores();
                break;
            case 34:
                drawMessage(getStatusText());
                break;
            case 35:
                instance.drawMenu(getText(59), false);
                break;
            case 36:
                instance.drawTitle(getText(1));
                break;
            case 37:
                instance.drawTitle(getText(1));
                break;
            case 38:
                drawPrompt(getText(68));
                break;
            case 39:
                drawInfo(getText(57));
                break;
            case 40:
                drawPrompt(getStatusText());
                break;
            case 41:
                drawMessage(getText(130));
                break;
            case 42:
                instance.drawTitle(getText(1));
                break;
            case 43:
                instance.drawMenu(getText(50), true);
                break;
            case 44:
                drawMessage(getText(49));
                break;
            case 45:
                drawMessage(null);
                break;
            case 46:
                instance.drawTitle(getText(1));
                break;
            case 47:
                drawGame();
                drawProgressBar(screenWidth >> 1, 100 - max(getProgress() * 100 / (progressEnd - progressStart), 0));
                break;
            case 48:
                if (!isFullRedraw() && frameCounter % 2 != 0)
                {
                    break;
                }
                drawGame();
                break;
            case 49:
                drawPrompt(getText(instance.messageId));
                break;
            case 50:
                drawGame();
                drawProgressBar(screenWidth >> 1, getProgress() * 100 / (progressEnd - progressStart));
                break;
            case 51:
                drawGame();
                drawProgressBar(screenWidth >> 1, getProgress() * 100 / (progressEnd - progressStart));
                break;
            case 52:
                drawPrompt(getText(instance.stage == 3 ? 19 : 16));
                break;
            case 53:
                instance.drawTitle(getText(1));
                break;
            case 54:
                drawBackground();
                drawHeading(getText(74));
                drawSoftKeys();
                break;
            case 55:
                instance.drawCredits();
                drawSoftKeys();
                break;
            case 56:
                drawPrompt(null);
                break;
            case 57:
                drawPrompt(getText(14));
                break;
            case 58:
                drawBackground();
                drawHeading(getText(74));
                drawSoftKeys();
                break;
            case 59:
                instance.drawTitle(getText(1));
                break;
            case 60:
                drawLoading();
                break;
            case 61:
                instance.drawTitle(getText(1));
                break;
            case 62:
                instance.drawMenu(getText(6), true);
                break;
            case 63:
                drawScores();
                break;
            case 64:
                drawScores();
                break;
            case 65:
                instance.drawTitle(getText(1));
                break;
            case 66:
                {
                    int shown = clock.time - screenStart;
                    // The overlay is drawn only while the screen is younger than screenDelay, or
                    // when a full redraw is due.
                    if (shown < screenDelay || isFullRedraw())
                    {
                        drawBackground();
                        drawSoftKeys();
                        drawOverlay(0, 0);
                    }
                    break;
                }
            case 67:
                instance.drawTitle(getText(1));
                break;
            case 68:
                drawMessage(null);
                break;
            case 69:
                instance.drawMenu(getText(51), true);
                break;
            case 70:
                setBuffer(getText(109));
                // Placeholder 0 gets the one-based level number, so levelIndex 0 shows as 1.
                replaceArg(textBuffer, 0, Integer.toString(levelIndex + 1));
                drawMessage(textBuffer.toString());
                break;
            case 72:
                {
                    // language selection list
                    Graphics gfx = screenGraphics;
                    // The language list assumes a fixed 176 by 204 pixel screen.
                    setClip(gfx, 0, 0, 176, 204);
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 176, 204);
                    Font font;
                    int lineHeight = (font = getFont()).getHeight() + 2;
                    int areaHeight = 204 - lineHeight;
                    // Rows shrink to fit all languages. With a 14-pixel font the line is 16 and
                    // the area 188, so 20 languages get 188 / 20 = 9 pixels each. A count of 0 is
                    // treated as 1 to avoid dividing by zero.
                    int itemHeight = min(lineHeight, areaHeight / (languageCount == 0 ? 1 : languageCount));
                    gfx.setFont(font);
                    // The block of rows is centred vertically in the area above the soft key line.
                    int y = (areaHeight >> 1) - (languageCount * itemHeight >> 1);
                    for (int index = 0; index < languageCount; index++)
                    {
                        String name = getLanguageName(index);
                        if (selectedLanguage == index)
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
                        String rightLabel = getRightLabel();
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, pinning the
                        // labels to the two lower corners.
                        gfx.drawString(getLeftLabel(), 2, 202, 36);
                        gfx.drawString(rightLabel, 174, 202, 40);
                    }
                    break;
                }
            case 73:
                {
                    AppTHQindi app = instance;
                    drawParams[0] = 128;
                    drawParams[1] = 128 * min(getProgress(), progressEnd - progressStart) / (progressEnd - progressStart);
                    app.drawTitle(getText(1));
                    break;
                }
            case 74:
                drawBackground();
                drawSoftKeys();
                break;
            case 75:
                instance.drawTitle(getText(1));
                break;
            case 76:
                setViewport(11534540L);
                fillScreen(0);
                drawBorder();
                drawSoftKeys();
                break;
            case 77:
                instance.drawTitle(getText(1));
                break;
            case 78:
                drawMessage(getText(4));
                break;
            default:
                break;
        }
        endPaint();
        fullRepaint = false;
        painted = true;
    }

    public static final void updateClock()
    {
        clock.update();
    }
}
