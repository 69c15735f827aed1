import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat codes with a JAD that has Enable-Cheats: TRUE. */
public class CheatsTest {
    @Test
    public void cheatCodesActWithTheJadProperty() {
        Phone.boot("src/test/resources/cheats.jad", 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 60000);
        AppTHQindi app = AppTHQindi.instance;
        Phone.type("*2722#*4666#*4673#");
        assertEquals(65535, app.completedLevels);
        assertTrue(app.invincible && app.secondCheatToggle);
        // a new story: the legal text leads to the first hub
        Phone.newGameToHub();
        Phone.type("*3663#");
        assertEquals(3, app.progressFlags >> 4 & 0xff);
        // event 71 is the locked door: the door of the current level opens
        Phone.type("*7666#");
        Phone.waitScene(19, 30000);
        assertEquals(2, app.scoreSlot);
        // the restart loads the level again and shows its intro bars
        Phone.type("*4343#");
        Phone.waitScene(18, 30000);
        Phone.waitScene(19, 30000);
        Phone.type("*7277#");
        Phone.waitScene(49, 30000);
        assertTrue(app.isLevelDone(3) && AppTHQindi.cheatUsed);
    }
}
