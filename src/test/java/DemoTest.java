import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Demo mode, from a JAD with Demo-Mode: TRUE and Demo-URL (and cheats, which must not open it). */
public class DemoTest {
    @BeforeClass
    public static void toTheMainMenu() {
        Phone.boot("src/test/resources/demo.jad", 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 60000);
    }

    @Test
    public void buyItemOpensTheDemoUrl() {
        assertTrue(AppTHQindi.demoMode);
        Phone.choose(27);
        Phone.waitScene(60, 30000);
        assertEquals("More information at|http://example.com/whipquest", title());
        Phone.waitFor("the demo text on the screen", 10000, DemoTest::popupDrawn);
        Phone.key(Phone.FIRE);
        Phone.handled();
        // the emulator opens the page with the MIDlet running: platformRequest answers false
        assertFalse(AppTHQindi.demoVisited);
        assertEquals("More information at|http://example.com/whipquest", title());
        // Back leaves it, and an interruption pauses the game again.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 30000);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(AppTHQindi.isPlaying());
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(AppTHQindi.isPlaying());
    }

    @Test
    public void demoEndsAfterTheFirstEpisode() {
        assertFalse(Phone.inMenu(31));
        Phone.newGameToHub();
        // every level opened and the first episode finished by cheats: its summary and its picture
        // lead back to the menu
        Phone.type("*2722#*7277#");
        Phone.waitScene(52, 30000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(55, 30000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 30000);
        AppTHQindi app = AppTHQindi.instance;
        assertTrue(app.episode == 1 && app.hasSave());
        // nothing continues into the second episode, and no level can be picked
        assertFalse(Phone.inMenu(26) || Phone.inMenu(31));
        Phone.choose(30);
        Phone.waitScene(43, 30000);
        assertFalse(Phone.inMenu(28));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 30000);
    }

    /** Whether anything is drawn in the popup's area (11, 81, 154, 97) of the black screen. */
    static boolean popupDrawn() {
        for (int y = 81; y < 178; y++) {
            for (int x = 11; x < 165; x++) {
                if (Phone.pixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the open popup scene. */
    static String title() {
        synchronized (AppTHQindi.lock) {
            return AppTHQindi.instance.getTitle();
        }
    }
}
