import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplash() {
        Phone.start("AppTHQindi.jad");
        // The splash pictures are flat 200-, 150- and 60-grey placeholders drawn in the middle,
        // one every 3 s: a first frame that comes late on a busy machine shows a later one.
        // Scene 7, or the boot scene 71 that goes on with the splash while the assets load.
        Phone.waitFor("the splash", 10000, () -> {
            int rgb = Phone.pixel(88, 102);
            return (rgb == 0xc8c8c8 || rgb == 0x969696 || rgb == 0x3c3c3c)
                    && (AppTHQindi.currentScene == 7 || AppTHQindi.currentScene == 71);
        });
    }
}
