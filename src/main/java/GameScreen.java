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

    /**
     * Called by runLoop once a frame: runs the frame, then paints it now. The level moves while
     * its clock runs (clockState 1) and the player is not dead (animState 4: the death pose holds
     * under the outro bars), and a carousel slide goes on.
     */
    public void update() {
        AppTHQindi app = AppTHQindi.instance;
        synchronized (AppTHQindi.lock) {
            if (!AppTHQindi.isPlaying()) {
                // A slide left running by a scene change waits for a scene with items.
                if (AppTHQindi.getColumns() > 0) {
                    AppTHQindi.updateCarousel(0);
                }
                if (app.clockState == 1) {
                    AppTHQindi.frameCounter++;
                    app.levelClock.update();
                    if (app.animState != 4) {
                        app.updatePlayer();
                        app.lateUpdatePlayer();
                    }
                }
            }
        }
        repaint();
        serviceRepaints();
    }

    public void requestRedraw() {
        repaint();
    }
}
