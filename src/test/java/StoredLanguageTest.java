import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** Started again on the same record store, the stored language is used and the list skipped. */
public class StoredLanguageTest {
    /** The first session: Czech chosen from the full list. */
    public static void main(String[] args) {
        Phone.firstSession(() -> {
            Phone.boot("AppTHQindi.jad", 72);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.waitScene(1, 40000);
        });
    }

    @Test
    public void theStoredLanguageIsUsed() throws Exception {
        System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        Phone.runBefore(StoredLanguageTest.class, System.getProperty("phone.home"));
        Phone.boot("AppTHQindi.jad", 1);
        assertEquals("cs", AppTHQindi.languageCode);
        assertEquals("Možnosti", AppTHQindi.extraStringAt(33));
    }
}
