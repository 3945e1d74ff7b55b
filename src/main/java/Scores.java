/**
 * Static pool of targets: rising (kind 0) and flying (kind 1) objects the Controller hits.
 */
public final class Scores {
    private static final int CAPACITY = 16;

    /** Number of live targets. */
    public static int activeCount;
    /** Non-zero = hit. */
    public static int[] flags = new int[CAPACITY];
    /** World left edge and width, fixed point. */
    public static int[] xs = new int[CAPACITY];
    public static int[] widths = new int[CAPACITY];
    private static boolean[] live = new boolean[CAPACITY];

    /** Adds a target of the given kind at (x, y); type -1 = default. Returns its slot. */
    public static int spawn(int type, int x, int y, int kind) {
        int i = 0;
        while (i < CAPACITY - 1 && live[i]) {
            i++;
        }
        if (!live[i]) {
            activeCount++;
        }
        live[i] = true;
        flags[i] = 0;
        xs[i] = x;
        widths[i] = 32 << 10;
        return i;
    }

    public static void release() {
        activeCount = 0;
        for (int i = 0; i < CAPACITY; i++) {
            live[i] = false;
        }
    }
}
