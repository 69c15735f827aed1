import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelExitTest {
    @Test
    public void theExitWithTheKeyEndsTheLevelAndKeepsItsRecord() {
        PlayTest.enterLevel0();
        AppTHQindi game = AppTHQindi.instance;
        // On the floor ahead: a gem at 280 px, the key at 312 px, the exit marker at 360 px.
        synchronized (AppTHQindi.lock) {
            game.playerX = 264 * PlayTest.PX;
        }
        Phone.holdUntil(Phone.RIGHT, "the exit", 10000, () -> AppTHQindi.currentSlot == 21);
        long reached = System.currentTimeMillis();
        assertTrue(AppTHQindi.exitOpen);
        assertEquals(0, game.clockState);
        // The outro bars run over their 1000 ms, then the level's summary (gems, record, name).
        Phone.waitScene(52, 10000);
        assertTrue(System.currentTimeMillis() - reached > 900);
        assertEquals(1, game.getCollected(0));
        assertTrue(AppTHQindi.newRecord);
        synchronized (AppTHQindi.lock) {
            assertEquals(game.getSummaryText(), Phone.popupText());
        }
        // Its OK goes back to the level list.
        Phone.key(Phone.FIRE);
        Phone.waitScene(69, 10000);
    }
}
