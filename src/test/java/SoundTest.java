import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Music and effects, observed through the game's own audio state: the slot playing
 * (currentIndex), its player and the player's state.
 * Every test starts and ends on the main menu with its music playing.
 */
public class SoundTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Cheats on, so a level can be opened from the level list.
        Path jad = Files.createTempFile("cheats", ".jad");
        Files.write(jad, (new String(Files.readAllBytes(Paths.get("AppTHQindi.jad")), "UTF-8")
                + "Enable-Cheats: TRUE\n").getBytes("UTF-8"));
        Phone.boot(jad.toString(), 72);
        Phone.key(Phone.FIRE);
        Phone.waitScene(1, 60000);
        waitPlaying(0);
    }

    @After
    public void backOnTheMainMenu() {
        assertEquals(1, AppTHQindi.currentScene);
        waitPlaying(0);
    }

    @Test
    public void theIndexAndTheSlotsLoad() throws Exception {
        // tracks.txt: 0, 3, 4, 17, 18 loop; 1, 2, 5, 9..15 are effects; every slot is a MIDI file.
        String looping = " 0 3 4 17 18 ", effects = " 1 2 5 9 10 11 12 13 14 15 ";
        assertTrue(AppTHQindi.hasAudio());
        for (int slot = 0; slot < 19; slot++) {
            assertEquals("loop " + slot, looping.contains(" " + slot + " "), AppTHQindi.isLooping(slot));
            assertEquals("effect " + slot, effects.contains(" " + slot + " "), AppTHQindi.isEffect(slot));
            assertEquals("MThd", new String((byte[]) AppTHQindi.getSlot(slot), 0, 4, "ISO-8859-1"));
        }
    }

    @Test
    public void levelMusicLoopsAGrabSoundsOnceAndTheMenuMusicComesBack() {
        Phone.type("*2722#");                       // cheat: every level open
        moveTo(1);                                  // "Select level"
        press(Phone.FIRE, 69);
        moveTo(0);                                  // level 1 (index 0, even)
        press(Phone.FIRE, 70);                      // its card
        Phone.key(Phone.FIRE);
        Phone.waitScene(19, 60000);
        Player levelMusic = waitPlaying(3);
        long[] time = {0};                          // slot 3 lasts 1.8 s: it starts over
        Phone.waitFor("the music to start over", 10000, () -> time[0] > (time[0] = levelMusic.getMediaTime()));
        assertTrue(player() == levelMusic && levelMusic.getState() == Player.STARTED);
        // Leaving the level for the menu brings the menu music back.
        Phone.leaveToMenu();
        Player music = waitPlaying(0);

        // The hooks are in the hubs: a new story game, whose hub plays on with the menu music.
        Phone.newGameToHub();
        assertTrue(player() == music && music.getState() == Player.STARTED);
        synchronized (AppTHQindi.lock) {
            AppTHQindi.instance.playerX = 580 * 3072;   // beside the pit, under its hook
        }
        // Up grabs the hook: slot 2, then slot 5 in its place; the music it replaced is closed. Up
        // is let go while the player hangs, as a held Up grabs again once the swing lands.
        Phone.holdUntil(Phone.UP, "the grab", 5000, () -> AppTHQindi.instance.motionState == 3);
        Player effect = player();
        assertTrue(index() == 5 && effect != null);
        assertEquals(Player.CLOSED, music.getState());
        // The one-shot slot 5 (75 ms) plays to its end and stays closed: the game closes a player
        // only when another takes its place, and it stays the current one.
        Phone.waitFor("the grab sound's end", 3000, () -> effect.getState() == Player.CLOSED);
        assertTrue(index() == 5 && player() == effect);

        Phone.leaveToMenu();
        waitPlaying(0);
    }

    @Test
    public void theSettingsSwitchPlayback() {
        moveTo(2);                                  // "Options"
        press(Phone.FIRE, 2);
        moveTo(3);                                  // "Music and effects"
        press(Phone.FIRE, 62);
        press(Phone.FIRE, 29);                      // music
        press(Phone.LEFT_SOFT, 62);                 // off (command 29)
        assertTrue(index() == 0 && player() == null && !AppTHQindi.isMusicOn());
        press(Phone.FIRE, 29);
        press(Phone.FIRE, 62);                      // on (command 25)
        waitPlaying(0);

        moveTo(1);                                  // effects
        press(Phone.FIRE, 38);
        press(Phone.LEFT_SOFT, 62);                 // off (command 30): the music plays on
        assertFalse(AppTHQindi.isSoundOn());
        waitPlaying(0);
        press(Phone.FIRE, 38);
        press(Phone.FIRE, 62);                      // on (command 26)
        assertTrue(AppTHQindi.isSoundOn());
        press(Phone.LEFT_SOFT, 2);
        press(Phone.LEFT_SOFT, 1);
    }

    @Test
    public void theDeviceComingBackRestartsTheLoop() throws Exception {
        Player music = waitPlaying(0);
        // The game listens to its players: the platform tells it through that listener.
        java.lang.reflect.Field listeners = music.getClass().getDeclaredField("vListeners");
        listeners.setAccessible(true);
        assertTrue(((java.util.Vector) listeners.get(music)).contains(AppTHQindi.instance));
        AppTHQindi.instance.playerUpdate(music, "deviceAvailable", null);
        assertNotSame(music, waitPlaying(0));
        assertEquals(Player.CLOSED, music.getState());
    }

    /** A key that leads to the scene. */
    private static void press(int key, int scene) {
        Phone.key(key);
        Phone.waitScene(scene, 5000);
    }

    /** Steps the carousel or list to the item, each slide to its end. */
    private static void moveTo(int item) {
        while (true) {
            Phone.waitFor("the slide", 2000, () -> AppTHQindi.swipeAmplitude == 0);
            if (AppTHQindi.getCursor() == item) {
                return;
            }
            Phone.key(Phone.RIGHT);
        }
    }

    /** Waits for the slot to play through a started player, and returns that player. */
    private static Player waitPlaying(int slot) {
        Phone.waitFor("slot " + slot + " playing", 10000,
                () -> index() == slot && player() != null && player().getState() == Player.STARTED);
        return player();
    }

    private static int index() {
        return (Integer) field("currentIndex");
    }

    private static Player player() {
        return (Player) field("currentPlayer");
    }

    private static Object field(String name) {
        try {
            java.lang.reflect.Field field = AppTHQindi.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
