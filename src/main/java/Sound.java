/**
 * The sound setting that the sound screen (scene 12) shows and toggles: the MIDlet's effects
 * (AppTHQindi.isSoundOn / setSoundOn), not a copy kept apart from them.
 */
public class Sound {
    public boolean enabled = AppTHQindi.isSoundOn();

    /**
     * Switches the effects and reads the switch back.
     */
    public void setEnabled(boolean on) {
        AppTHQindi.setSoundOn(on);
        enabled = AppTHQindi.isSoundOn();
    }

    /**
     * True once the audio index has been read.
     */
    public static boolean isLoaded() {
        return AppTHQindi.hasAudio();
    }
}
