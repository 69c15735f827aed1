import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelExitTest {
    /** Walks from the key's gem to the exit and returns when the level's summary shows. */
    static void walkToTheExit() {
        AppTHQindi game = AppTHQindi.instance;
        // On the floor ahead: a gem at 280 px, the key at 312 px, the exit marker at 360 px.
        synchronized (AppTHQindi.lock) {
            game.playerX = 264 * PlayTest.PX;
        }
        Phone.holdUntil(Phone.RIGHT, "the exit", 10000, () -> AppTHQindi.currentScene == 21);
        long reached = System.currentTimeMillis();
        assertTrue(AppTHQindi.exitOpen);
        assertEquals(0, game.clockState);
        // The outro bars run over their 1000 ms, then the level's summary (gems, record, name).
        Phone.waitScene(52, 10000);
        assertTrue(System.currentTimeMillis() - reached > 900);
    }

    static boolean saysNoLifeLost() {
        synchronized (AppTHQindi.lock) {
            return Phone.popupText().contains(AppTHQindi.stringAt(113));
        }
    }

    @Test
    public void theExitWithTheKeyEndsTheLevelAndKeepsItsRecord() {
        PlayTest.enterLevel0();
        AppTHQindi game = AppTHQindi.instance;
        // A death first: the restart keeps the run, so its summary has no "No life lost!".
        Phone.holdUntil(Phone.LEFT, "the hazard", 10000, () -> AppTHQindi.currentScene == 22);
        Phone.waitScene(19, 20000);
        walkToTheExit();
        assertEquals(1, game.getBestPickups(0));
        assertTrue(AppTHQindi.newRecord);
        synchronized (AppTHQindi.lock) {
            assertEquals(game.getSummaryText(), Phone.popupText());
        }
        assertFalse(saysNoLifeLost());
        // Its OK goes back to the level list; the level's Start begins a new run, which has it.
        Phone.key(Phone.FIRE);
        Phone.waitScene(69, 10000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(70, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(19, 20000);
        walkToTheExit();
        assertTrue(saysNoLifeLost());
    }
}
