import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level list refuses a level that is not open yet; an open one's card starts it. */
public class LevelSelectTest {
    @Test
    public void onlyAnOpenLevelStarts() {
        Phone.bootToMenu();
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the slide", 2000, () -> AppTHQindi.swipeAmplitude == 0);
        Phone.key(Phone.FIRE);
        Phone.waitScene(69, 5000);
        assertEquals(16, AppTHQindi.getColumns());
        Phone.key(Phone.RIGHT);
        assertEquals(1, AppTHQindi.selectedLevel);
        assertEquals("Level 2", AppTHQindi.getLabel(1));
        Phone.key(Phone.FIRE);
        Phone.waitScene(68, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(69, 5000);
        AppTHQindi.instance.completedLevels = 2;
        Phone.key(Phone.FIRE);
        Phone.waitScene(70, 5000);
        synchronized (AppTHQindi.lock) {
            assertEquals("Level 2", AppTHQindi.instance.getTitle());
        }
        // back returns to the list, start starts the level
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(69, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(70, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(18, 40000);
        assertEquals(1, AppTHQindi.instance.scoreSlot);
        Phone.waitScene(19, 5000);
    }
}
