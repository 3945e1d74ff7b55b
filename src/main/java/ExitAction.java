/**
 * Hook run right after the game is saved (step 0 of leaving or starting a game). It must not end
 * the MIDlet: the same step runs when a new game is loaded.
 */
public final class ExitAction {
    public static void run() {
        // Only asks for garbage collection, so it is harmless when a new game follows.
        System.gc();
    }
}
