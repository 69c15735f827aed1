import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the MIDlet shows.
 */
public class GameScreen extends FullCn {
    protected void paint(Graphics g) {
        AppTHQindi.renderFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        AppTHQindi.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQindi.releaseKey(keyCode);
    }

    // Hidden by a call or a system screen: the same pause as pauseApp.
    protected void hideNotify() {
        synchronized (AppTHQindi.lock) {
            AppTHQindi.pauseGame();
        }
    }

    /**
     * Called by runLoop once a frame: paints the frame now.
     */
    public void update() {
        repaint();
        serviceRepaints();
    }

    public void requestRedraw() {
        repaint();
    }
}
