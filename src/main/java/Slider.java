/**
 * A tween over the global clock elapsedMillis: from origin to origin + distance (forward) or
 * back. Curves: 0 linear, 1 ease-in, 2 ease-out, 3 ease-in-out.
 */
public final class Slider {
    /** The global clock, advanced once per frame by GameCanvas. */
    static long elapsedMillis;

    int origin;
    private long startTime;
    private int distance;
    private int duration;
    private boolean forward;
    private int curve;

    public void start(int distance, int durationMs, boolean forward, int curve) {
        startTime = elapsedMillis;
        this.distance = distance;
        duration = durationMs;
        this.forward = forward;
        this.curve = curve;
    }

    public int getValue() {
        // progress in 1/1024, then shaped by the curve
        int p = isDone() ? 1024 : (int) ((elapsedMillis - startTime) * 1024 / duration);
        if (p < 0) p = 0;
        int q = 1024 - p;
        // Ease-in squares progress: 512 becomes 256.
        if (curve == 1) p = p * p >> 10;
        else if (curve == 2) p = 1024 - (q * q >> 10);
        else if (curve == 3) p = p < 512 ? p * p >> 9 : 1024 - (q * q >> 9);
        if (!forward) p = 1024 - p;
        // The long product keeps distance * 1024 from overflowing an int.
        return origin + (int) ((long) distance * p >> 10);
    }

    public boolean isDone() {
        return duration <= 0 || elapsedMillis - startTime >= duration;
    }
}
