/*
 * Boots the MIDlet once to the main menu, then types keypad codes and checks AppTHQindi's static
 * fields and screen pixels. All tests share that one running MIDlet, so each overlay test types
 * its code again until the overlay is gone, leaving a bare menu for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Codes typed on the keypad in the main menu, with the default JAD (no Enable-Cheats). */
public class CodesTest {
    @BeforeClass
    public static void toTheMainMenu() {
        Phone.bootToMenu();
    }

    @Test
    public void testOverlayShowsForTwoAndAHalfSeconds() {
        Phone.type("*878#");
        // The white pixel must appear within 2500 ms of the code.
        Phone.waitFor("TST true", 2500, () -> Phone.pixel(2, 2) == 0xffffff);
        assertNotNull(AppTHQindi.testBuffer);
        Phone.waitFor("the overlay to end", 10000, () -> AppTHQindi.testTime == 0);
        Phone.type("*878#");
        // Typing the code again frees the buffer at once, before the overlay has finished fading.
        assertNull(AppTHQindi.testBuffer);
        Phone.waitFor("TST false to end", 10000, () -> AppTHQindi.testTime == 0 && Phone.pixel(2, 2) != 0xffffff);
    }

    @Test
    public void selfCheckReportIsGreenOrRedAndClearsWhenTypedAgain() {
        Phone.type("*787#");
        Phone.waitFor("the green report", 10000, () -> Phone.pixel(2, 2) == 0x00ff00);
        Phone.type("*787#");
        Phone.waitFor("the report to clear", 10000, () -> Phone.pixel(2, 2) != 0x00ff00);
        // a soft-key label wider than its 80-pixel box fails the check
        String ok = AppTHQindi.labels[21];
        AppTHQindi.labels[21] = "OK OK OK OK OK OK OK OK OK OK";
        try {
            Phone.type("*787#");
            // The failing label turns a pixel red near the right soft-key corner, not the top-left
            // one.
            Phone.waitFor("the red report", 10000, () -> Phone.pixel(170, 200) == 0xff0000);
            Phone.type("*787#");
            Phone.waitFor("the report to clear", 10000, () -> Phone.pixel(170, 200) != 0xff0000);
        } finally {
            AppTHQindi.labels[21] = ok;
        }
    }

    @Test
    public void helpOverlayStepsThroughBothFontsThenClears() {
        Phone.type("*368#");
        // Three typings step through index 0, then 1, then clear the text.
        assertEquals(0, AppTHQindi.helpIndex);
        Phone.waitFor("the glyph page", 10000, () -> Phone.pixel(174, 202) == 0x666666);
        Phone.type("*368#");
        assertEquals(1, AppTHQindi.helpIndex);
        Phone.type("*368#");
        assertNull(AppTHQindi.helpText);
        Phone.waitFor("the page to clear", 10000, () -> Phone.pixel(174, 202) != 0x666666);
    }

    @Test
    public void cheatCodesDoNothingWithoutTheJadProperty() {
        Phone.type("*2722#*3661#*4343#*4666#*4673#*7277#*7666#");
        // Holding the lock keeps a frame from changing these fields between the reads.
        synchronized (AppTHQindi.lock) {
            AppTHQindi app = AppTHQindi.instance;
            assertEquals(0, app.completedLevels);
            assertEquals(0, app.progressFlags);
            assertFalse(app.invincible || app.secondCheatToggle || AppTHQindi.cheatUsed);
            assertEquals(1, AppTHQindi.currentScene);
        }
    }
}
