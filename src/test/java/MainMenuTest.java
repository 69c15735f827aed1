import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu carousel, options, help and about, back and exit, as a player steps through them. */
public class MainMenuTest {
    // Items on a fresh store: 30 story, 31 level select, 33 options, 37 help, 47 about.
    static final int STORY = 30, OPTIONS = 33, HELP = 37, ABOUT = 47;

    static int item() {
        return AppTHQindi.columnCache[AppTHQindi.getCursor()];
    }

    @Test
    public void theMenusWork() throws Exception {
        Phone.bootToMenu();
        assertEquals(STORY, item());

        // Right steps with a slide, left steps back.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("a slide", 2000, () -> AppTHQindi.swipeAmplitude != 0);
        Phone.release(Phone.RIGHT);
        Phone.waitFor("the slide", 2000, () -> AppTHQindi.swipeAmplitude == 0);
        Phone.key(Phone.RIGHT);
        assertEquals(OPTIONS, item());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(ABOUT, item());
        // The list is current: the pending set holds each shown item, so a step rebuilds nothing.
        java.lang.reflect.Method hasPending = AppTHQindi.class.getDeclaredMethod("hasPending");
        hasPending.setAccessible(true);
        synchronized (AppTHQindi.lock) {
            assertFalse((Boolean) hasPending.invoke(null));
        }

        // The best-time line shows under the story item once a best time exists.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(STORY, item());
        assertFalse(textOnRow(150));
        AppTHQindi.instance.bestTime = 1234;
        AppTHQindi.markDirty(true);
        Phone.waitFor("the best time", 2000, () -> textOnRow(150));

        // Options: fire selects. Music and effects → Effects: No; then the sound item opens its
        // on/off screen, which shows the effects off, and right switches that same setting on and
        // saves it; back returns.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(2, 5000);
        assertEquals(34, item());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(62, 5000);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(38, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(62, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(2, 5000);
        Phone.key(Phone.RIGHT);
        assertEquals(34, item());
        Phone.key(Phone.FIRE);
        Phone.waitScene(12, 5000);
        assertFalse(AppTHQindi.isSoundOn());
        assertFalse(AppTHQindi.getSound().enabled);
        Phone.key(Phone.RIGHT);
        assertTrue(AppTHQindi.isSoundOn());
        assertTrue(AppTHQindi.isMusicOn());
        synchronized (AppTHQindi.lock) {
            AppTHQindi.setSoundOn(false);
            AppTHQindi.readRecordStore("indigd");
            assertTrue(AppTHQindi.isSoundOn());
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(2, 5000);
        // The language list opens on the language in use, not on one browsed and backed out of.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(35, 5000);
        Phone.key(Phone.RIGHT);
        assertEquals(1, AppTHQindi.getCursor());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(2, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(35, 5000);
        assertEquals(0, AppTHQindi.getCursor());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(2, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 5000);

        // Help scrolls its text with down and up, with the arrows.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(27, 5000);
        Phone.waitFor("more text below", 2000, Cell::canScrollDown);
        assertFalse(Cell.canScrollUp());
        Phone.key(Phone.DOWN);
        Phone.waitFor("text above", 2000, Cell::canScrollUp);
        Phone.key(Phone.UP);
        Phone.waitFor("the top", 2000, () -> !Cell.canScrollUp());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 5000);

        // About names the MIDlet and its version.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(28, 5000);
        String about = AppTHQindi.getAboutText();
        assertTrue(about, about.contains("Whip Quest") && about.contains("1.0.0"));
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 5000);

        // Exit asks, with the credits: no goes back, yes ends the MIDlet.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(57, 5000);
        assertEquals(AppTHQindi.getCreditsText(), Phone.popupText());
        // Its lines stand centred, those that wrapped after a space too.
        Phone.waitFor("the question's lines centred", 2000, MainMenuTest::linesCentred);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 5000);
        Phone.exitGame();
    }

    // At least five rows hold text, and in each its left and right margins differ by 2 pixels at
    // most (a glyph's box is a little narrower than its step); the soft keys' row is left out.
    static boolean linesCentred() {
        int rows = 0;
        for (int y = 0; y < 180; y++) {
            int left = 0, right = 175;
            while (left < 176 && Phone.pixel(left, y) == 0) {
                left++;
            }
            while (right > left && Phone.pixel(right, y) == 0) {
                right--;
            }
            if (left < 176) {
                rows++;
                if (Math.abs(left - (175 - right)) > 2) {
                    return false;
                }
            }
        }
        return rows >= 5;
    }

    // Anything but the black background in the row of the status line.
    static boolean textOnRow(int y) {
        for (int x = 0; x < 176; x++) {
            if (Phone.pixel(x, y) != 0) {
                return true;
            }
        }
        return false;
    }
}
