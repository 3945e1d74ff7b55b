import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A playable sprite over one or more SpriteData. A frame index selects an animation, counted
 * across all the SpriteData in order; an animation is a list of (FrameSet, ms) steps.
 */
public class Sprite {
    /** Created by ImageLoader.loadPalettes; nothing reads it. */
    public static Vector spriteList;

    private SpriteData[] data;
    private boolean direct;
    private int frame;
    /** 1 or more: play that many passes then hold the last step; negative: endless. */
    private int loops = 1;
    private int time;
    /** Set by locate(): the SpriteData and animation of the current frame. */
    private SpriteData curData;
    private int curAnim;

    /** Drains ImageLoader's picture queue, so the pictures are ready to draw. */
    public Sprite(SpriteData[] data, boolean direct) {
        this.data = data;
        this.direct = direct;
        // Also drains pictures other sprites queued. The constructor returns only when the queue
        // is empty.
        while (ImageLoader.getQueueSize() > 0) {
            ImageLoader.processQueue();
        }
    }

    public Sprite(SpriteData data) {
        this(new SpriteData[] { data }, true);
    }

    public Sprite(int id) {
        this(new int[] { id });
    }

    public Sprite(int[] ids) {
        this(ImageLoader.getSprites(ids), true);
    }

    /** Finds the current frame's SpriteData and animation; an out-of-range frame is clamped. */
    private SpriteData locate() {
        // A negative frame counts as 0. Past the end, it clamps to the last animation of the last
        // SpriteData.
        int f = frame < 0 ? 0 : frame;
        int last = data.length - 1;
        for (int i = 0; i <= last; i++) {
            int n = data[i].getFrameCount();
            if (f < n || i == last) {
                curAnim = f < n ? f : n - 1;
                return curData = data[i];
            }
            // Frames count across SpriteData. With 3 and 2 animations, frame 4 is animation 1 of
            // the second.
            f -= n;
        }
        // Reached only when data is empty. It returns the previous curData.
        return curData;
    }

    public int getFrameCount() {
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            n += data[i].getFrameCount();
        }
        return n;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Selects frame f. loops 1 plays once, then isDone holds; negative loops forever. Time goes
     * back to 0 when restart is set or the frame changes.
     */
    public void setFrame(int f, int loops, boolean restart) {
        // With restart false and the same frame, the animation keeps its place.
        if (restart || f != frame) {
            time = 0;
        }
        frame = f;
        this.loops = loops;
    }

    public void setFrame(int f) {
        // -2 loops endlessly from the start.
        setFrame(f, -2, true);
    }

    public void update(int dt) {
        time += dt;
        int d = getDuration();
        if (loops > 0) {
            // Clamping at loops * d lets isDone hold. With loops 2 and d 500, time stops at 1000.
            if (time > loops * d) {
                time = loops * d;
            }
        } else if (d > 0) {
            // An endless animation of 0 ms leaves time growing.
            time %= d;
        }
    }

    public boolean isDone() {
        return loops > 0 && time >= loops * getDuration();
    }

    /** Milliseconds for one pass of the current animation. */
    public int getDuration() {
        return locate().getDuration(curAnim);
    }

    public void setFrameTime(int t) {
        time = t;
    }

    /** Time inside one pass; a finished play holds its last step. */
    private int passTime() {
        int d = getDuration();
        int t = time < 0 ? 0 : time;
        if (d > 0 && t >= d) {
            // A finished play shows d - 1, the last step. With d 500 and time 500, it shows 499.
            t = loops > 0 && t >= loops * d ? d - 1 : t % d;
        }
        return t;
    }

    private FrameSet current() {
        int t = passTime();
        // curData and curAnim were just set through passTime → getDuration → locate. That call
        // order matters.
        return curData.getFrameSet(curAnim, t);
    }

    /** Draws with the origin at (x, y) on g. */
    public void draw(Graphics g, int x, int y) {
        Canvas2D canvas = Device.getCanvas();
        // Reattaches only when the Graphics differs from the one the canvas holds.
        if (canvas.g != g) {
            canvas.attach(g);
        }
        draw(x, y);
    }

    /** Draws at once with the origin at (x, y) on Device's canvas. */
    public void draw(int x, int y) {
        current().draw(x, y, passTime());
    }

    public int getWidth() {
        return locate().getWidth();
    }

    public int getHeight() {
        return locate().getHeight();
    }

    /** Origin position measured from the box's left edge. */
    public int getOffsetX() {
        return locate().getOffsetX();
    }

    public int getOffsetY() {
        return locate().getOffsetY();
    }

    /** The rect with this id in the FrameSet shown now, or null. */
    public Rect getRect(int id) {
        return current().getFrame(id);
    }

    /** A copy sharing the data, with its own frame, loops and time. */
    public Sprite duplicate() {
        // Goes through the constructor, so it drains ImageLoader's queue again.
        Sprite s = new Sprite(data, direct);
        s.frame = frame;
        s.loops = loops;
        s.time = time;
        return s;
    }

    public SpriteData getSpriteData() {
        return locate();
    }

    /** Clears the FrameSet caches only; the sprite stays drawable. */
    public void release() {
        // The data is shared, so this also clears the caches of every duplicate.
        for (int i = 0; i < data.length; i++) {
            data[i].clearCaches();
        }
    }
}
