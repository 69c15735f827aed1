import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a death the outro bars play over the dead player: the pose holds and keys do nothing. */
public class DeathTest {
    @Test
    public void theDeadPlayerHoldsStillUnderTheOutroBars() {
        PlayTest.enterLevel0();
        AppTHQindi game = PlayTest.game;
        // The walker starts at 136 px, right of the player.
        PlayTest.place(96, 192, true);
        // Right walks into the walker and stays down through the bars of scene 22.
        Phone.press(Phone.RIGHT);
        try {
            Phone.waitScene(22, 10000);
            int x = game.playerX;
            Phone.waitFor("the level laid out again", 20000, () -> {
                synchronized (AppTHQindi.lock) {
                    if (AppTHQindi.currentSlot != 22) {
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
    }
}
