import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "more games" link, from a JAD with GameLinkEnabled: TRUE and a URL and a name for each language. */
public class GameLinkTest {
    @Test
    public void moreGamesItemAsksAndOpensTheGameUrl() {
        Phone.boot("src/test/resources/gamelink.jad", 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 60000);
        assertTrue(AppTHQindi.gameLinkEnabled);
        assertEquals("Rope Race \uFF12", AppTHQindi.gameLinkName);
        Phone.choose(44);
        Phone.waitScene(3, 30000);
        assertEquals("More information at|http://example.com/games", DemoTest.title());
        // yes opens the link, no goes back
        Phone.key(Phone.FIRE);
        Phone.handled();
        // the emulator opens the page with the MIDlet running: platformRequest answers false
        assertFalse(AppTHQindi.gameLinkVisited);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 30000);
    }
}
