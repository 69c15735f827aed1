/*
 * Boots from a JAD with one language, which goes straight to scene 1 with Russian strings loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OneLanguageTest {
    @Test
    public void aSingleLanguageIsTakenWithoutAList() {
        Phone.boot("src/test/resources/one-language.jad", 1);
        assertEquals("ru", AppTHQindi.languageCode);
        assertEquals("Настройки", AppTHQindi.extraStringAt(33));
    }
}
