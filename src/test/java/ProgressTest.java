import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** A level finished in the story is saved: after a restart it shows done. */
public class ProgressTest {
    /** The first session: a new game, door 1 of the hub, level 1 to its exit, then exit the game. */
    public static void main(String[] args) {
        Phone.firstSession(ProgressTest::firstSession);
    }

    static void firstSession() {
        Phone.bootToMenu();
        Phone.key(Phone.FIRE);
        Phone.waitScene(43, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(56, 40000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(48, 10000);
        // Door 1 is the seventh cell of the hub's floor; up enters it.
        Phone.holdUntil(Phone.RIGHT, "door 1", 10000, () -> AppTHQindi.instance.playerX >= 116 * PlayTest.PX);
        Phone.holdUntil(Phone.UP, "the level", 5000, () -> AppTHQindi.currentScene != 48);
        Phone.waitScene(19, 40000);
        // Further along the floor: a gem, the key, then the exit.
        synchronized (AppTHQindi.lock) {
            AppTHQindi.instance.playerX = 264 * PlayTest.PX;
        }
        Phone.holdUntil(Phone.RIGHT, "the exit", 10000, () -> AppTHQindi.currentScene == 21);
        Phone.waitScene(49, 10000);
        String result = AppTHQindi.instance.getResultText();
        if (!result.contains(AppTHQindi.formatTime(AppTHQindi.instance.totalTime))) {
            throw new AssertionError(result);
        }
        Phone.key(Phone.FIRE);
        Phone.waitScene(48, 40000);
        Phone.leaveToMenu();
        Phone.exitGame();
    }

    @Test
    public void aFinishedLevelIsStillDoneAfterARestart() throws Exception {
        System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        Phone.runBefore(ProgressTest.class, System.getProperty("phone.home"));
        Phone.boot("AppTHQindi.jad", 1);
        AppTHQindi game = AppTHQindi.instance;
        // Continue is offered first, and the level list shows level 1 done.
        assertEquals(26, AppTHQindi.columnCache[AppTHQindi.getCursor()]);
        assertTrue(game.isLevelDone(1));
        assertEquals(1, game.completedLevels & 1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(69, 5000);
        assertEquals(0, AppTHQindi.selectedLevel);
        assertTrue(game.getLevelStatusText().length() > 0);
    }
}
