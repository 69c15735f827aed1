import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing level 0 (layout A of data/maps/maps.txt) with the player's keys. The tests share one
 * level run: each lays the map out again with startLevel and puts the player near its job.
 */
public class PlayTest {
    /** World units in a pixel. */
    static final int PX = 49152 / 16;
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
     * Lays level 0 out again and drops the player at x with the feet at feetY (pixels); without
     * enemies the walker is taken off. Returns once the player stands.
     */
    static void place(int x, int feetY, boolean enemies) {
        Phone.waitScene(19, 20000);
        int frame;
        synchronized (AppTHQindi.lock) {
            AppTHQindi.selectedLevel = 0;
            game.startLevel();
            for (int i = 0; i < 200 && !enemies; i++) {
                if (AppTHQindi.spriteType[i] == 5) {
                    AppTHQindi.spriteType[i] = -1;
                }
            }
            game.playerX = x * PX;
            game.playerY = feetY * PX - (AppTHQindi.standHeight >> 1);
            frame = AppTHQindi.frameCounter;
        }
        Phone.waitFor("the player standing", 10000, () -> game.motionState == 2 && AppTHQindi.frameCounter > frame + 1);
    }

    static int feet() {
        return (game.playerY + (game.getPlayerHeight() >> 1)) / PX;
    }

    /** The colour on screen at the player's centre, where drawPlayer draws outfit 13. */
    static int playerPixel() {
        int x;
        int y;
        synchronized (AppTHQindi.lock) {
            x = game.playerX / PX - (AppTHQindi.cameraX / PX - 88);
            y = game.playerY / PX + 2 - (Math.max(AppTHQindi.cameraY, AppTHQindi.cameraMinY) / PX - 102) - 8;
        }
        return Phone.pixel(x, y);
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
    public void fallsLandsWalksOffALedgeAndStopsAtAWall() {
        // Dropped over the block (columns 10..15, top at 160 px): gravity lands the player on it,
        // with dust.
        place(200, 100, false);
        assertEquals(160, feet());
        assertTrue(count(13) > 0);
        // Right walks off its edge: the fall ends on the floor at 192 px.
        Phone.holdUntil(Phone.RIGHT, "the fall", 10000, () -> game.motionState == 1);
        assertEquals(9, game.animState);
        Phone.waitFor("the landing", 10000, () -> game.motionState == 2);
        assertEquals(192, feet());
        assertTrue(game.playerX > 256 * PX);
        // Left walks back to the block, whose side stops the player.
        int wall = 256 * PX + (AppTHQindi.playerWidth >> 1) + 1;
        Phone.holdUntil(Phone.LEFT, "the wall", 10000, () -> game.playerX == wall);
        // Down crouches.
        Phone.holdUntil(Phone.DOWN, "the crouch", 5000, () -> game.posture == 2 && game.animState == 2);
        assertEquals(wall, game.playerX);
    }

    @Test
    public void grabsAHookSwingsUnderItAndJumpsOff() {
        // The hook at 72 px hangs 40 px over the head, above the hazard at 64..80 px.
        place(60, 192, false);
        Phone.holdUntil(Phone.UP, "the grab", 5000, () -> game.motionState == 3);
        assertEquals(10, AppTHQindi.spriteType[AppTHQindi.grabbedObject]);
        assertEquals(6, game.animState);
        // Up climbs the rope to a tile under the hook while the player swings from the left of
        // the hook (angle over 128) to its right.
        boolean[] right = new boolean[1];
        Phone.holdUntil(Phone.UP, "the climb", 20000, () -> {
            right[0] |= AppTHQindi.swingAngle < 128;
            return feet() <= 168 && right[0];
        });
        // the hanging player is drawn
        Phone.waitFor("the hanging player", 5000, () -> playerPixel() == 0xe0a060);
        // Right lets go and jumps off to the right, clear of the hazard.
        Phone.holdUntil(Phone.RIGHT, "the jump", 5000, () -> game.motionState == 1);
        assertEquals(-1, AppTHQindi.grabbedObject);
        assertEquals(9, game.animState);
        Phone.waitFor("the landing", 10000, () -> game.motionState == 2);
        assertEquals(192, feet());
        assertTrue(game.playerX > 80 * PX);
        assertEquals(19, AppTHQindi.currentSlot);
    }

    @Test
    public void theLashDefeatsTheWalker() {
        // The walker starts at 136 px, right of the player.
        place(96, 192, true);
        Phone.holdUntil(Phone.RIGHT, "facing right", 5000, () -> game.facingRight);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the walker down", 5000, () -> count(5) == 0);
        // its remains
        assertEquals(1, count(28));
        assertEquals(19, AppTHQindi.currentSlot);
    }

    @Test
    public void picksUpAGemAndTheKeyWhichFliesToTheHud() {
        // A gem lies at 280 px, the key at 312 px.
        place(264, 192, false);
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
        place(40, 192, false);
        Phone.holdUntil(Phone.RIGHT, "the hazard", 10000, () -> AppTHQindi.currentSlot == 22);
        long died = System.currentTimeMillis();
        // The death animation plays under the closing bars of scene 22.
        assertEquals(4, game.animState);
        assertFalse(AppTHQindi.noDeaths);
        // After its 1000 ms and the 1000 ms of the intro bars the level is laid out again.
        Phone.waitScene(19, 20000);
        assertTrue(System.currentTimeMillis() - died > 1900);
        assertEquals(24 * PX, game.playerX);
        assertEquals(0, game.animState);
        assertEquals(1, game.clockState);
    }
}
