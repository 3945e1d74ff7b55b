import javax.microedition.lcdui.Graphics;

/**
 * The screen flow around GameCanvas: a data-driven state machine read from a flow resource,
 * updated, drawn and given keys by the MIDlet.
 */
public final class Scene {
    private final int flowId;
    private final GameCanvas controller;

    public Scene(int flowId, GameCanvas controller) {
        this.flowId = flowId;
        this.controller = controller;
    }

    public void update(int dt) {
    }

    public void render(Graphics g) {
    }

    /** type 0 press, 1 release, 3 soft-key command (key = command id). */
    public void keyEvent(int key, int type) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Percent loaded while the first state loads, then -1. */
    public int getProgress() {
        return -1;
    }
}
