import java.util.Random;

/**
 * Small game maths.
 */
public final class Hud {
    private static final Random random = new Random();

    private Hud() {
    }

    /** Uniform in 0..n-1; 0 when n <= 0. */
    public static int randomInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /** v * target / range, without int overflow; 0 for an empty range. */
    public static int scaleValue(int v, int range, int target) {
        // The long product avoids overflow: 100000 * 50000 does not fit in an int.
        return range == 0 ? 0 : (int) ((long) v * target / range);
    }

    /** Euclidean distance between two points, in the same fixed-point units. */
    public static int distance(int x1, int y1, int x2, int y2) {
        double dx = (double) x2 - x1;
        double dy = (double) y2 - y1;
        // The cast truncates toward zero.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static int half(int v) {
        return v >> 1;
    }
}
