import java.util.Random;

/**
 * The game's clock: a clock made with a parent runs on its parent's time.
 */
public class Clock {
    private static final Random random = new Random();
    private final Clock parent;
    /**
     * Milliseconds counted while started and not paused; it changes only in update().
     */
    public int time;
    private boolean started;
    private boolean paused;
    // The parent's time, or the system time for a root clock, when time was last brought up to date.
    private long last;

    public Clock(Clock parent) {
        this.parent = parent;
        last = parentTime();
    }

    private long parentTime() {
        return parent == null ? System.currentTimeMillis() : parent.time;
    }

    /**
     * Starts counting, or resumes after pause() or stop(); the time spent halted is not counted.
     */
    public void start() {
        if (!started || paused) {
            last = parentTime();
        }
        started = true;
        paused = false;
    }

    /**
     * Freezes the time until start().
     */
    public void pause() {
        paused = true;
    }

    /**
     * Stops counting; the time keeps its value.
     */
    public void stop() {
        started = false;
    }

    /**
     * Adds the parent's (or the system's) time passed since the last update, while running.
     */
    public void update() {
        long now = parentTime();
        if (started && !paused) {
            time += (int)(now - last);
        }
        last = now;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int nextInt() {
        return random.nextInt();
    }
}
