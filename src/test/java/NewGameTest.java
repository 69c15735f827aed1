import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game: the legal text, then the hub, with no level card; then continue. */
public class NewGameTest {
    @Test
    public void aNewGameLeadsThroughTheCardsIntoPlayAndCanBeContinued() {
        Phone.bootToMenu();
        // Story (the first item), then New game, its only item on a fresh store.
        Phone.key(Phone.FIRE);
        Phone.waitScene(43, 5000);
        assertEquals(29, AppTHQindi.columnCache[AppTHQindi.getCursor()]);
        Phone.key(Phone.FIRE);
        Phone.waitScene(56, 40000);
        assertEquals(AppTHQindi.getLegalText(), Phone.popupText());
        assertEquals(1, AppTHQindi.instance.mode);
        assertTrue(AppTHQindi.instance.levelStarted);
        Phone.key(Phone.FIRE);
        Phone.waitScene(47, 5000);
        Phone.waitScene(48, 5000);
        assertEquals(false, AppTHQindi.instance.playMode);
        Phone.waitFor("the level clock", 5000, () -> AppTHQindi.instance.clockState == 1);
        // No cheat typed: the lit door beside the hub's start glows (outfit 15's colour).
        Phone.waitFor("a lit door", 5000, () -> PlayTest.drawn(0xfff080));

        // Pause, leave to the menu, and continue the saved game.
        Phone.leaveToMenu();
        assertEquals(26, AppTHQindi.columnCache[0]);
        assertEquals(26, AppTHQindi.columnCache[AppTHQindi.getCursor()]);
        Phone.key(Phone.FIRE);
        Phone.waitScene(48, 40000);
    }
}
