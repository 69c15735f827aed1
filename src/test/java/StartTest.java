import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplash() {
        Phone.start("AppTHQindi.jad");
        // The first splash picture is a flat 200-grey placeholder drawn in the middle.
        Phone.waitFor("the splash", 10000, () -> Phone.pixel(88, 102) == 0xc8c8c8);
        // scene 7, or the boot scene 71 that goes on with the splash while the assets load
        assertTrue(AppTHQindi.currentSlot == 7 || AppTHQindi.currentSlot == 71);
    }
}
