import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplash() {
        Phone.start("AppTHQindi.jad");
        // The first splash picture is a flat 200-grey placeholder drawn in the middle.
        Phone.waitFor("the splash", 10000, () -> Phone.pixel(88, 102) == 0xc8c8c8);
        assertEquals(7, AppTHQindi.currentSlot);
    }
}
