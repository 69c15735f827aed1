import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The default JAD has neither demo mode nor the game link. */
public class PlainJadTest {
    @BeforeClass
    public static void toTheMainMenu() {
        Phone.bootToMenu();
    }

    @Test
    public void noBuyItemWithoutDemoMode() {
        assertFalse(AppTHQindi.demoMode || Phone.inMenu(27));
    }
}
