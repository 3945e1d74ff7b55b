/**
 * Static pool of pending action items (what the Controller releases, and pickups).
 */
public final class Cleanup {
    /** Number of live items. */
    public static int pending;

    /** Index of a live item of that type, or -1. */
    public static int poll(int type) {
        return -1;
    }

    public static void release() {
        pending = 0;
    }
}
