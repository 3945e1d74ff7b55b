/**
 * Colour table and a fixed-point sine.
 */
public final class Colors {
    private static final int[] TABLE = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF
    };

    /** A basic colour; the index wraps over eight entries. */
    public static int getColor(int index) {
        // The mask wraps negatives as well, so -1 gives entry 7.
        return TABLE[index & 7];
    }

    /** Sine of phase, where 65536 is one turn, scaled so that 32768 is 1.0. */
    public static int sine(int phase) {
        // Example: phase 16384 (a quarter turn) gives 32768, and 49152 gives -32768.
        return (int) (Math.sin((phase & 0xFFFF) * Math.PI / 32768) * 32768);
    }
}
