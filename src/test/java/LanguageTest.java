import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Start-up on a fresh record store: splash, loading, the language list, the main menu. */
public class LanguageTest {
    @Test
    public void theChosenLanguageIsAppliedAndStored() throws Exception {
        Phone.boot("AppTHQindi.jad", 72);
        assertEquals(5, AppTHQindi.languageCount);
        // the splash pictures are freed on the way to the list too
        assertNull(AppTHQindi.images);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 40000);
        assertEquals("pl", AppTHQindi.languageCode);
        assertEquals("Opcje", AppTHQindi.extraStringAt(33));
        AppTHQindi.languageIndex = -1;
        AppTHQindi.readRecordStore("indila");
        assertEquals(1, AppTHQindi.languageIndex);
    }
}
