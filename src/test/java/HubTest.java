import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first hub (layout H of data/maps/maps.txt) with the player's keys. Outside play mode
 * paintScene draws the player (outfit 12) hanging and falling, the rope and the lash, and a fall
 * onto an enemy defeats it. The tests share one hub: each lays it out again and puts the player
 * near its job.
 */
public class HubTest {
    static final int PX = PlayTest.PX;
    /** The player's colour in a hub (outfit 12) and the rope's. */
    static final int PLAYER = 0xc08040, ROPE = 0x95632c;
    static AppTHQindi game;

    @BeforeClass
    public static void enter() {
        Phone.bootToMenu();
        Phone.newGameToHub();
        game = AppTHQindi.instance;
    }

    @Test
    public void grabsTheHookAndSwingsOverThePit() {
        // The hook at 600 px hangs 8 px over the head, inside the pit's wall at 592 px.
        PlayTest.place(580, 128);
        Phone.holdUntil(Phone.UP, "the grab", 20000, () -> game.motionState == 3);
        assertEquals(10, AppTHQindi.spriteType[AppTHQindi.grabbedObject]);
        assertEquals(6, game.animState);
        // The player swings on the drawn rope out over the pit, past the hook (angle under 128),
        // and back onto the floor.
        boolean[] seen = new boolean[2];
        Phone.waitFor("the landing", 20000, () -> {
            seen[0] |= AppTHQindi.swingAngle < 128;
            seen[1] |= game.motionState == 3 && PlayTest.drawn(ROPE) && PlayTest.drawn(PLAYER);
            return game.motionState == 2;
        });
        assertTrue("past the hook", seen[0]);
        assertTrue("the rope drawn", seen[1]);
        assertEquals(128, PlayTest.feet());
        assertTrue(game.playerX < 596 * PX);
        assertEquals(48, AppTHQindi.currentScene);
    }

    @Test
    public void fallsOntoTheWalkerAndClimbsOutOfThePit() {
        // Left of the pit (592..720 px, its floor 48 px lower) the walker comes under the edge.
        PlayTest.place(580, 128, 5);
        Phone.waitFor("the walker under the edge", 10000, () -> walkerX() < 630 * PX);
        Phone.holdUntil(Phone.RIGHT, "the fall", 20000, () -> game.motionState == 1);
        assertEquals(9, game.animState);
        Phone.waitFor("the landing", 10000, () -> game.motionState == 2);
        assertEquals(176, PlayTest.feet());
        // the walker's remains
        assertEquals(0, PlayTest.count(5));
        assertEquals(1, PlayTest.count(28));
        // Up grabs the hook 4 rows above the floor and climbs to its top; left jumps off onto the
        // floor beside the pit.
        Phone.holdUntil(Phone.UP, "the climb", 20000, () -> game.motionState == 3 && PlayTest.feet() <= 136);
        Phone.holdUntil(Phone.LEFT, "the jump", 20000, () -> game.motionState == 1);
        assertEquals(9, game.animState);
        Phone.waitFor("the landing", 10000, () -> game.motionState == 2);
        assertEquals(128, PlayTest.feet());
        assertTrue(game.playerX < 592 * PX);
        assertEquals(48, AppTHQindi.currentScene);
    }

    @Test
    public void theLashDefeatsTheFlyer() {
        // 36 px left of the flyer (952 px): not touching it, and too near for its throws.
        PlayTest.place(916, 128, 19);
        synchronized (AppTHQindi.lock) {
            game.facingRight = true;
        }
        boolean[] seen = new boolean[1];
        Phone.press(Phone.FIRE);
        try {
            Phone.waitFor("the flyer down", 20000, () -> {
                seen[0] |= AppTHQindi.attacking && PlayTest.drawn(ROPE);
                return PlayTest.count(19) == 0 && !AppTHQindi.attacking;
            });
        } finally {
            Phone.release(Phone.FIRE);
        }
        assertTrue("the lash drawn", seen[0]);
        // its remains
        assertEquals(1, PlayTest.count(28));
        assertEquals(48, AppTHQindi.currentScene);
    }

    @Test
    public void theDeadPlayerHoldsStillUnderTheOutroBars() {
        // Right of the pit the player walks at the archer (848 px) until it kills.
        PlayTest.place(780, 128, 6);
        Phone.press(Phone.RIGHT);
        try {
            Phone.waitScene(51, 20000);
            int x = game.playerX;
            // Right stays down through the bars of scene 51: the death pose holds, the player stays.
            Phone.waitFor("the hub laid out again", 20000, () -> {
                synchronized (AppTHQindi.lock) {
                    if (AppTHQindi.currentScene != 51) {
                        return true;
                    }
                    assertEquals(4, game.animState);
                    assertEquals(x, game.playerX);
                    return false;
                }
            });
        } finally {
            Phone.release(Phone.RIGHT);
        }
        Phone.waitScene(48, 40000);
    }

    static int walkerX() {
        for (int i = 0; i < 200; i++) {
            if (AppTHQindi.spriteType[i] == 5) {
                return AppTHQindi.posX[i];
            }
        }
        return Integer.MAX_VALUE;
    }
}
