/**
 * Milliseconds since the current game state was entered.
 */
public final class FrameTimer {
    static int elapsed;

    private FrameTimer() {
    }

    public static void reset() {
        elapsed = 0;
    }

    public static void tick(int dt) {
        // No clamp or wrap check; the sum grows until reset() is called.
        elapsed += dt;
    }
}
