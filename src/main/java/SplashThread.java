/**
 * Background job started from state 37: opens the store link off the event thread, then the
 * MIDlet ends.
 */
public final class SplashThread extends Thread {
    private final GameCanvas canvas;

    public SplashThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Runs on this thread, keeping the store link off the event thread.
        canvas.openStoreAndExit();
    }
}
