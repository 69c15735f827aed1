/**
 * The sound setting that the options scene toggles. It is the MIDlet's master audio switch
 * (AppTHQindi.isEnabled / setAudioOn), not a copy kept apart from it.
 */
public class Sound {
    public boolean enabled = AppTHQindi.isEnabled();

    /**
     * Switches effects and music together and reads the switch back.
     */
    public void setEnabled(boolean on) {
        AppTHQindi.setAudioOn(on);
        enabled = AppTHQindi.isEnabled();
    }

    /**
     * True once the audio index has been read.
     */
    public static boolean isLoaded() {
        return AppTHQindi.hasAudio();
    }
}
