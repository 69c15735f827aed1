import com.hellomoto.fullscreen.FullCn;

/**
 * The canvas the MIDlet shows.
 */
public class GameScreen extends FullCn {
}
