import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing level 0 (layout A of data/maps/maps.txt) with the player's keys: one floor, walked from
 * the start past gems and the key to the exit. The tests share one level run: each lays the map
 * out again with startLevel and puts the player near its job.
 */
public class PlayTest {
    /** World units in a pixel. */
    static final int PX = 49152 / 16;
    /** The player's colour in a level (outfit 13). */
    static final int PLAYER = 0xe0a060;
    static AppTHQindi game;

    /** From the main menu through the level list into level 0, opened as after a first win. */
    static void enterLevel0() {
        Phone.bootToMenu();
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the level list entry", 5000, () -> AppTHQindi.getColumnValue(AppTHQindi.getCursor()) == 31);
        Phone.waitFor("the slide", 2000, () -> AppTHQindi.swipeAmplitude == 0);
        Phone.key(Phone.FIRE);
        Phone.waitScene(69, 5000);
        game = AppTHQindi.instance;
        game.completedLevels = 1;
        Phone.key(Phone.FIRE);
        Phone.waitScene(70, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(19, 20000);
    }

    @BeforeClass
    public static void enter() {
        enterLevel0();
    }

    /**
     * Lays the map that is played out again (level 0 here, the hub in HubTest) and drops the player
     * at x with the feet at feetY (pixels), the view on the player. Of the walkers, archers and
     * flyers only the kinds in keep stay. Returns once the player stands.
     */
    static void place(int x, int feetY, int... keep) {
        AppTHQindi app = AppTHQindi.instance;
        int frame;
        synchronized (AppTHQindi.lock) {
            app.startLevel();
            for (int i = 0; i < 200; i++) {
                int type = AppTHQindi.spriteType[i];
                if ((type == 5 || type == 6 || type == 19) && java.util.Arrays.stream(keep).noneMatch(k -> k == type)) {
                    AppTHQindi.spriteType[i] = -1;
                }
            }
            app.playerX = x * PX;
            app.playerY = feetY * PX - (AppTHQindi.standHeight >> 1);
            AppTHQindi.moveCamera(app.playerX, app.playerY, 256, 256);
            frame = AppTHQindi.frameCounter;
        }
        Phone.waitFor("the player standing", 10000, () -> app.motionState == 2 && AppTHQindi.frameCounter > frame + 1);
    }

    static int feet() {
        AppTHQindi app = AppTHQindi.instance;
        return (app.playerY + (app.getPlayerHeight() >> 1)) / PX;
    }

    /** Whether the colour is anywhere on the screen. */
    static boolean drawn(int rgb) {
        for (int y = 0; y < 204; y++) {
            for (int x = 0; x < 176; x++) {
                if (Phone.pixel(x, y) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < 200; i++) {
            if (AppTHQindi.spriteType[i] == type && AppTHQindi.active[i]) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void walksCrouchesAndFiresInSight() {
        place(40, 192);
        // Right walks along the floor.
        Phone.holdUntil(Phone.RIGHT, "the walk drawn", 10000,
                () -> game.animState == 1 && game.playerX > 52 * PX && drawn(PLAYER));
        assertEquals(192, feet());
        // Down crouches.
        Phone.holdUntil(Phone.DOWN, "the crouch drawn", 5000, () -> game.posture == 2 && game.animState == 2 && drawn(PLAYER));
        // Fire stands up and attacks; the level keeps drawing the player, in the standing pose.
        Phone.press(Phone.FIRE);
        int[] seen = {0};
        try {
            Phone.waitFor("the attack", 5000, () -> game.animState == 5);
            int start = AppTHQindi.frameCounter;
            Phone.waitFor("the attack's end", 5000, () -> {
                if (game.animState == 5 && AppTHQindi.frameCounter > start + 1) {
                    assertTrue("the player drawn while attacking", drawn(PLAYER));
                    seen[0]++;
                }
                return game.animState != 5;
            });
        } finally {
            Phone.release(Phone.FIRE);
        }
        assertTrue(seen[0] > 0);
        assertEquals(1, game.posture);
        assertEquals(19, AppTHQindi.currentScene);
    }

    @Test
    public void picksUpAGemAndTheKeyWhichFliesToTheHud() {
        // A gem lies at 280 px, the key at 312 px.
        place(264, 192);
        assertEquals(3, AppTHQindi.gemTotal);
        Phone.holdUntil(Phone.RIGHT, "the key", 10000, () -> AppTHQindi.exitOpen);
        assertEquals(1, AppTHQindi.gemsFound);
        assertEquals(2, count(1));
        assertEquals(0, count(3));
        assertTrue(AppTHQindi.flyActive);
        Phone.waitFor("the key in the HUD", 10000, () -> !AppTHQindi.flyActive);
        // the HUD's key icon (outfit 19)
        Phone.waitFor("the HUD", 5000, () -> Phone.pixel(7, 18) == 0xe0e040);
    }

    @Test
    public void aHazardEndsTheTurnAndTheLevelStartsAgain() {
        // The start is at 40 px, the hazard behind it at 16..32 px.
        place(40, 192);
        Phone.holdUntil(Phone.LEFT, "the hazard", 10000, () -> AppTHQindi.currentScene == 22);
        long died = System.currentTimeMillis();
        // The death animation plays under the closing bars of scene 22.
        assertEquals(4, game.animState);
        assertFalse(AppTHQindi.noDeaths);
        // After its 1000 ms and the 1000 ms of the intro bars the level is laid out again.
        Phone.waitScene(19, 20000);
        assertTrue(System.currentTimeMillis() - died > 1900);
        assertEquals(40 * PX, game.playerX);
        assertEquals(0, game.animState);
        assertEquals(1, game.clockState);
    }
}
