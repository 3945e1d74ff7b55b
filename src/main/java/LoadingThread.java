/**
 * Background job started from state 25: opens the store link off the event thread.
 */
public final class LoadingThread extends Thread {
    private final GameCanvas canvas;

    public LoadingThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Running here keeps the event thread free while the store link opens.
        canvas.openStoreAndExit();
    }
}
