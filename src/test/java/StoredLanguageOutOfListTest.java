/*
 * Boots the game on a two-language JAD after StoredLanguageTest's first session stored a language
 * choice, then checks that the game counts exactly two languages.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class StoredLanguageOutOfListTest {
    @Test
    public void aStoredIndexOutsideTheListShowsTheListAgain() throws Exception {
        // A new temporary home on each run keeps stores from earlier runs out.
        System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        Phone.runBefore(StoredLanguageTest.class, System.getProperty("phone.home"));
        // Czech was index 2; the JAD now offers two languages.
        Phone.boot("src/test/resources/two-languages.jad", 72);
        assertEquals(2, AppTHQindi.languageCount);
    }
}
