import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause soft key and a phone interruption both stop the level, and it goes on after. */
public class PauseTest {
    /** The level's frames over 400 ms and, while the game's loop runs, three turns of it. */
    static int frames() {
        int before = AppTHQindi.frameCounter;
        Phone.sleep(400);
        Phone.frames(3);
        return AppTHQindi.frameCounter - before;
    }

    @Test
    public void pauseMenuAndInterruptionStopTheLevel() {
        PlayTest.enterLevel0();
        AppTHQindi game = AppTHQindi.instance;
        Phone.waitFor("the level clock", 5000, () -> game.clockState == 1);
        assertTrue(frames() > 0);

        // The pause soft key opens the pause menu; resume goes back to the level.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(10, 5000);
        assertEquals(0, game.clockState);
        int time = game.levelClock.time;
        assertEquals(0, frames());
        assertEquals(time, game.levelClock.time);
        Phone.key(Phone.FIRE);
        Phone.waitScene(19, 5000);
        Phone.waitFor("the level clock", 5000, () -> game.clockState == 1);
        assertTrue(frames() > 0);

        // An interruption pauses the MIDlet: the overlay, no frames, sound suspended.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(AppTHQindi.isPlaying());
        assertEquals(0, frames());
        Phone.waitFor("the pause bar", 5000, () -> Phone.pixel(2, 202) == 0);
        Phone.key(Phone.LEFT_SOFT);
        assertTrue("only the right soft key resumes", AppTHQindi.isPlaying());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(!AppTHQindi.isPlaying());
        assertEquals(19, AppTHQindi.currentScene);
        assertTrue(frames() > 0);

        // Restart (the second item) starts the level again; the pause menu then opens on resume.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(10, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitScene(18, 40000);
        Phone.waitScene(19, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(10, 5000);
        assertEquals(0, AppTHQindi.getCursor());
    }
}
