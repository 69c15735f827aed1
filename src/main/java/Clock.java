/**
 * The game's clock: a clock made with a parent runs on its parent's time.
 */
public class Clock {
}
