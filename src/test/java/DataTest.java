import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    @Test
    public void everyResourceLoadsThroughTheGamesLoaders() {
        // Start-up reads /db, /fnt, /outfits, the images, the strings of the chosen language and
        // the audio slots; the language list needs only a select.
        Phone.boot("AppTHQindi.jad", 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 40000);
        synchronized (AppTHQindi.lock) {
            assertEquals(28, AppTHQindi.gridTable.length);
            for (int outfit = 0; outfit < 26; outfit++) {
                assertNotNull("outfit " + outfit, AppTHQindi.getOutfitImage(outfit, 0));
            }
            for (int i = 0; i < 19; i++) {
                assertNotNull("audio slot " + i, AppTHQindi.cache[i]);
            }
            assertEquals("Options", AppTHQindi.extraStringAt(33));
            assertTrue(AppTHQindi.textWidthOf(0, "Options") > 0 && AppTHQindi.textWidthOf(1, "Options") > 0);
            for (int episode = 0; episode < 4; episode++) {
                assertNotNull(AppTHQindi.loadImage("/" + episode));
            }
            // every map table starts a level
            AppTHQindi.instance.playMode = true;
            for (int level = 0; level < 16; level++) {
                AppTHQindi.selectedLevel = level;
                AppTHQindi.instance.startLevel();
                assertTrue(AppTHQindi.mapRows > 0 && AppTHQindi.instance.playerX > 0);
            }
        }
    }
}
