import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The language list's corners name what its soft keys do: the left one exits, the right one selects. */
public class LanguageSoftKeysTest {
    @Test
    public void theLeftCornerSaysExitAndTheLeftKeyExits() {
        Phone.boot("AppTHQindi.jad", 72);
        Font font = AppTHQindi.defaultFont();
        int exit = font.stringWidth(AppTHQindi.getExitLabel());
        int select = font.stringWidth(AppTHQindi.getSelectLabel());
        int top = 202 - font.getHeight();
        // Each label is drawn from its corner inwards; a few pixels past its width the line stays white.
        Phone.waitFor("Exit on the left, Select on the right", 10000, () -> drawn(top, 2, 2 + exit)
                && drawn(top, 174 - select, 174) && !drawn(top, 6 + exit, 88) && !drawn(top, 88, 170 - select));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != AppTHQindi.instance);
    }

    /** Whether anything but the white background is drawn in columns from..to of the label line. */
    static boolean drawn(int top, int from, int to) {
        for (int y = top; y < 202; y++) {
            for (int x = from; x < to; x++) {
                if (Phone.pixel(x, y) != 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }
}
