/**
 * The sound setting that the options scene toggles.
 */
public class Sound {
}
