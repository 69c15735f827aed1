import java.awt.image.BufferedImage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the game on MicroEmulator's headless host in this JVM (surefire gives each test
 * class a JVM of its own), played through the canvas's key events as a player's keys arrive.
 */
final class Phone {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -20;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Every time limit is this many times the one a test names: on a busy machine (others' tests
     * on its two cores) the game gets a tenth of a core or less, while its own timings go by the
     * wall clock.
     */
    static final int SLOW = 10;

    private Phone() {
    }

    /**
     * Starts the MIDlet with the given JAD. Its record store lives under user.home: the directory
     * the phone.home property names (kept from an earlier run), else a new empty one.
     */
    static void start(String jad) {
        try {
            String home = System.getProperty("phone.home");
            System.setProperty("user.home", home != null ? home
                    : java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", jad,
                "--rms", "file", "--appclassloader", "system", "AppTHQindi"});
    }

    /** Starts the game and waits for the scene that follows the splash and the loading. */
    static void boot(String jad, int scene) {
        start(jad);
        waitScene(scene, 60000);
    }

    /** Starts on a fresh store, takes the first language and waits for the main menu. */
    static void bootToMenu() {
        boot("AppTHQindi.jad", 72);
        key(FIRE);
        waitScene(1, 40000);
    }

    /** From the main menu, a new story game through the legal text into the first hub. */
    static void newGameToHub() {
        choose(30);
        waitScene(43, 30000);
        choose(29);
        waitScene(56, 30000);
        key(FIRE);
        waitScene(48, 30000);
    }

    /** From the level or the hub, the pause menu's main menu item, answered yes. */
    static void leaveToMenu() {
        key(LEFT_SOFT);
        waitScene(10, 5000);
        // resume (the default item it opens on), restart, main menu
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScene(24, 5000);
        key(FIRE);
        waitScene(1, 5000);
    }

    /** Exit from the main menu, answered yes: the MIDlet ends. */
    static void exitGame() {
        key(LEFT_SOFT);
        waitScene(57, 5000);
        key(FIRE);
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != AppTHQindi.instance);
    }

    /** The main of a first session run by runBefore: its JVM ends with 0 only when it went through. */
    static void firstSession(Runnable session) {
        try {
            session.run();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Waits for the scene, entered in full: the game switches scenes under its lock. */
    static void waitScene(int scene, long ms) {
        waitFor("scene " + scene, ms, () -> {
            synchronized (AppTHQindi.lock) {
                return AppTHQindi.currentScene == scene;
            }
        });
    }

    /** Waits until the condition holds, for at most SLOW times ms. */
    static void waitFor(String what, long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms * SLOW;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + AppTHQindi.currentScene + ")");
            }
            sleep(20);
        }
    }

    /** A key press and its release, two of the game's frames apart, both handled. */
    static void key(int code) {
        press(code);
        frames(2);
        release(code);
        handled();
    }

    /**
     * Waits until the display has handled the events sent so far and the game's loop has run n
     * frames more; the loop stands while the game is paused, and once the MIDlet has ended.
     */
    static void frames(int n) {
        handled();
        int tick = AppTHQindi.currentTick;
        waitFor(n + " frames", 5000, () -> AppTHQindi.currentTick - tick >= n || AppTHQindi.isPlaying() || ended());
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != AppTHQindi.instance;
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        // A key that ends the MIDlet leaves no MIDlet, or no display, to release it on.
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        org.microemu.DisplayAccess display = access == null ? null : access.getDisplayAccess();
        if (display != null) {
            display.keyReleased(code);
        }
    }

    /** Holds a key down until the condition holds, as a player keeps a direction pressed. */
    static void holdUntil(int code, String what, long ms, java.util.function.BooleanSupplier condition) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor(what, ms, condition);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            handled();
        }
    }

    /** Types keypad digits and * and # given as characters, and waits until the game has them. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
        handled();
    }

    /**
     * Waits until the display has handled the events sent so far: its queue runs in order. A key
     * that ended the MIDlet leaves no queue to wait on.
     */
    static void handled() {
        if (ended()) {
            return;
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(AppTHQindi.instance).callSerially(done::countDown);
        waitFor("the display to handle the keys", 60000, () -> done.getCount() == 0 || ended());
    }

    /** Whether the scene's list (a menu's carousel) holds the entry. */
    static boolean inMenu(int entry) {
        synchronized (AppTHQindi.lock) {
            for (int i = 0; i < AppTHQindi.getColumns(); i++) {
                if (AppTHQindi.getColumnValue(i) == entry) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Steps the scene's list to the entry with the right key and selects it. */
    static void choose(int entry) {
        if (!inMenu(entry)) {
            throw new AssertionError("entry " + entry + " is not in scene " + AppTHQindi.currentScene);
        }
        while (true) {
            synchronized (AppTHQindi.lock) {
                if (AppTHQindi.getColumnValue(AppTHQindi.getCursor()) == entry) {
                    break;
                }
            }
            key(RIGHT);
            handled();
        }
        key(FIRE);
        handled();
    }

    /**
     * Runs main of the given class in a JVM of its own on the record store in home, as a player
     * who plays, quits, and starts the game again later.
     */
    static void runBefore(Class<?> main, String home) throws Exception {
        java.io.File log = new java.io.File(home, "first-run.log");
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Dphone.home=" + home, "-cp",
                System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true)
                .redirectOutput(log).start();
        if (!p.waitFor(180 * SLOW, java.util.concurrent.TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new AssertionError("the first run failed: " + new String(java.nio.file.Files.readAllBytes(log.toPath())));
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text the open popup shows. */
    static String popupText() {
        try {
            java.lang.reflect.Field text = Cell.class.getDeclaredField("text");
            text.setAccessible(true);
            synchronized (AppTHQindi.lock) {
                return (String) text.get(AppTHQindi.activeCell);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The RGB of a screen pixel as the emulator shows it, once it has painted. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        waitFor("the first paint", 10000, () -> display.getDisplayImage() != null);
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        return image.getRGB(x, y) & 0xffffff;
    }
}
