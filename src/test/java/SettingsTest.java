/*
 * Checks that the music, effects, vibration and language settings persist across a restart. The
 * test sets phone.home to a fresh directory, and Phone.runBefore runs this class's main in a
 * separate JVM on that record store. That first session changes the settings through the option
 * screens and exits the game; any failed check ends its JVM with 1. The test then boots again on
 * the same store, waiting for scene 1, and reads the settings back. phone.home must be set before
 * runBefore and boot, because Phone.start reads it to choose user.home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** The options change music, vibration and language, and the settings survive a restart. */
public class SettingsTest {
    /** The first session: music off, vibration on, Polish, then exit from the menu. */
    public static void main(String[] args) {
        Phone.firstSession(SettingsTest::firstSession);
    }

    static void firstSession() {
        Phone.bootToMenu();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(2, 5000);
        // Options: 34 sound, 39 language, 40 vibration, 41 music and effects.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(62, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(29, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(62, 5000);
        // After music is turned off, effects must still be on.
        check(!AppTHQindi.isMusicOn() && AppTHQindi.isSoundOn());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(2, 5000);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(66, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitScene(2, 5000);
        check(AppTHQindi.isVibrationOn());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(35, 5000);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitScene(2, 40000);
        check("pl".equals(AppTHQindi.languageCode) && "Opcje".equals(AppTHQindi.extraStringAt(33)));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitScene(1, 5000);
        Phone.exitGame();
    }

    /**
     * Adds the current scene to the failure, which firstSession prints before exiting with 1.
     */
    static void check(boolean condition) {
        if (!condition) {
            throw new AssertionError("in scene " + AppTHQindi.currentScene);
        }
    }

    @Test
    public void theSettingsSurviveARestart() throws Exception {
        System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        Phone.runBefore(SettingsTest.class, System.getProperty("phone.home"));
        Phone.boot("AppTHQindi.jad", 1);
        assertFalse(AppTHQindi.isMusicOn());
        assertTrue(AppTHQindi.isSoundOn());
        assertTrue(AppTHQindi.isVibrationOn());
        assertEquals("pl", AppTHQindi.languageCode);
    }
}
