import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story played to its end (each hub's exit by cheat): the last episode's picture, the save. */
public class StoryEndTest {
    @Test
    public void theLastEpisodeShowsItsPictureAndTheEndIsSaved() {
        Phone.boot("src/test/resources/cheats.jad", 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 60000);
        Phone.newGameToHub();
        AppTHQindi app = AppTHQindi.instance;
        for (int episode = 1; episode <= 4; episode++) {
            Phone.type("*7277#");
            Phone.waitScene(52, 30000);
            Phone.key(Phone.FIRE);
            // the picture of the episode just finished, then the next hub or the menu
            Phone.waitScene(55, 40000);
            assertNotNull(app.splashImage);
            Phone.key(Phone.FIRE);
            Phone.waitScene(episode < 4 ? 48 : 1, 40000);
        }
        // the store holds the finished game and its best time
        synchronized (AppTHQindi.lock) {
            int best = app.bestTime;
            assertTrue(best > 0);
            app.episode = 0;
            app.bestTime = 0;
            AppTHQindi.readRecordStore("indigd");
            assertEquals(4, app.episode);
            assertEquals(best, app.bestTime);
        }
    }
}
