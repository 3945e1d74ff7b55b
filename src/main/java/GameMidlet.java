/*
 * Base MIDlet that runs the game as a loop: run() does one frame per call and re-posts itself with
 * Display.callSerially, so every frame runs on the UI event thread. The first pass sets up frame
 * timing. Each active pass measures elapsed time into an 8-slot ring and passes the smoothed
 * average to the subclass's update(dt). startApp, pauseApp and destroyApp only set the paused,
 * resumePending and destroyed flags, which run() reads to start, stop or tear down the loop.
 * Subclasses supply the frame, input, text and state-change hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    // Last tick time plus 8-sample frame timing (each sample capped at 500 ms in the sum).
    private long  lastTickMillis;
    private int   sampleIndex;
    private int[] frameSamples;
    private int   sampleSum;

    private boolean started;
    private boolean initialized;
    private boolean destroyed;
    private boolean forcedDestroy;
    private boolean paused;
    private boolean resumePending;
    /**
     * Guarded by synchronized(this). It stays true while the self-posting loop is alive and is
     * cleared only when run stops re-posting, so startApp does not queue a second loop.
     */
    private boolean repaintQueued;

    /**
     * Set by the constructor. The static launchUrl and the timeout check in run reach the MIDlet
     * through it.
     */
    static GameMidlet instance;
    /**
     * When set, the countdown check is skipped for one frame; each active frame clears it again.
     */
    static boolean    skipFrame;

    protected GameMidlet() {
        instance = this;
        Device.attach(this);
    }

    public void run() {
        long now;
        int  dt;
        try {
            if (!initialized) {
                // Eight slots; the & 0x7 wrap and the >> 3 average below depend on this size.
                frameSamples = new int[1 << 3];
                resetTiming();
                Device.beginFrame();
                onStateChange(2);
                initialized = true;
            }

            // A resume is applied before the frame, so onStateChange(1) always runs ahead of the
            // first update after a pause.
            if (resumePending) {
                onStateChange(1);
                Device.setPhase(1);
                paused        = false;
                resumePending = false;
                Device.flush();
            }

            if (!paused && !destroyed) {
                now             = System.currentTimeMillis();
                dt              = (int) (now - lastTickMillis);
                lastTickMillis  = now;

                // The running sum holds min(sample, 500) for all eight slots. For example, with
                // every slot at 16 the sum is 128; a 2000 ms stall removes the oldest 16 and adds
                // only 500, giving 612, so the average becomes 76 rather than 264.
                sampleSum           -= Math.min(frameSamples[sampleIndex], 500);
                sampleSum           += dt < 0x1F4 ? dt : 0x1F4;
                frameSamples[sampleIndex] = dt;
                // Addition binds tighter than &, so this is (sampleIndex + 1) & 7, which wraps 7
                // back to 0.
                sampleIndex         = sampleIndex + 1 & 0x7;

                // Just after resetTiming the empty slots count as zero, so the first seven
                // averages are pulled low.
                dt = sampleSum >> 3;

                if (!skipFrame) {
                    CountdownTimer timer = Device.getOptionsPanel();
                    CountdownTimer t     = timer;

                    // prev is the slot just written. The timer therefore gets this frame's raw,
                    // uncapped time, not the average.
                    int prev = sampleIndex - 1;
                    if (prev < 0) prev = 0x7;
                    int sample = frameSamples[prev];

                    // While exit is requested and the timeout is nonzero, raw frame time adds up
                    // in pauseCount. Once it passes timeoutMs, the timer's state becomes 1, the
                    // request is cleared and the subclass gets state 5.
                    if (t.exitRequested && t.timeoutMs != 0) {
                        t.pauseCount += sample;
                        if (t.pauseCount > t.timeoutMs) {
                            t.state   = 0x1;
                            t.exitRequested = false;
                            instance.onStateChange(5);
                        }
                    }
                }

                skipFrame = false;

                Device.clearFrame();
                update(dt);
                Device.setPhase(2);
                Device.flush();
            }
            Thread.sleep(0x1L);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The loop re-queues itself only while running. Otherwise the flag is cleared so
            // startApp can queue a new loop on resume; a resume that came while the flag was
            // still set queued none, so the loop is queued here for it.
            if (!destroyed && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    repaintQueued = resumePending && !destroyed;
                    if (repaintQueued) {
                        Display.getDisplay(this).callSerially(this);
                    }
                }
            }
        }
        // A conditional destroy only sets the flag, so teardown and notifyDestroyed happen here on
        // the loop's last pass. An unconditional destroy has already notified the subclass in
        // destroyApp.
        if (destroyed && !forcedDestroy) {
            Device.stopRendering();
            Device.shutdownSound();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Device.stopRendering();
        Device.shutdownSound();
        forcedDestroy = unconditional;
        destroyed     = true;
        if (unconditional) {
            onStateChange(3);
            return;
        }
    }

    /**
     * Sound is shut down on every call; the rest runs once per pause because of the paused check.
     */
    protected void pauseApp() {
        Device.shutdownSound();
        if (!paused) {
            Device.pauseTimer();
            Device.stopRendering();
            onStateChange(0);
            Device.setPhase(0);
            paused = true;
        }
    }

    protected void startApp() {
        Device.setDisplay(GameCanvas.commandId, -1);

        if (started && paused) {
            // Restarting the clock keeps the pause length out of the first dt after resume.
            lastTickMillis = System.currentTimeMillis();
            resumePending  = true;
            synchronized (this) {
                if (paused && !repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }

        if (!started) {
            Device.setReady(true);
            synchronized (this) {
                if (!repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void     render(Graphics g);
    public abstract void     update(int dt);
    public abstract void     onInput(int key, int type);
    public abstract void     onStateChange(int state);
    public abstract String[][] getMenuItems();
    public abstract String     getString(int id);

    /**
     * frameSamples is allocated only on run's first pass, so calling this earlier throws
     * NullPointerException.
     */
    public final void resetTiming() {
        lastTickMillis = System.currentTimeMillis();
        sampleIndex    = 0;
        for (int i = 0; i < (1 << 3); i++) {
            frameSamples[i] = 0;
        }
        sampleSum = 0;
    }

    /**
     * Under MIDP, platformRequest returns true when the MIDlet must exit before the request can be
     * served. destroyApp(false) then lets the loop tear down. Returns false only if an exception
     * is thrown.
     */
    public static boolean launchUrl(String url) {
        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
