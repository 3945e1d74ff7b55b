import javax.microedition.lcdui.Graphics;

/**
 * Static pool of targets: climbing (kind 0) and flying (kind 1) objects the Controller's drops
 * hit. A hit one shows for 300 ms; an unhit one that reaches the Controller's row costs health.
 */
public final class Scores {
    /**
     * Sixteen slots. When every slot is live, spawn overwrites the last one.
     */
    private static final int CAPACITY = 16;

    /** Number of live targets. */
    public static int activeCount;
    /** Non-zero = hit. */
    public static int[] flags = new int[CAPACITY];
    /** World left edge and width, fixed point. */
    public static int[] xs = new int[CAPACITY];
    public static int[] widths = new int[CAPACITY];
    private static int[] ys = new int[CAPACITY];
    /** 0 = free slot, else kind + 1. */
    private static int[] kinds = new int[CAPACITY];
    private static int[] vxs = new int[CAPACITY];
    private static int[] timers = new int[CAPACITY];

    /** Adds a target of the given kind with its top-left at (x, y); type -1 = default. Returns its slot. */
    public static int spawn(int type, int x, int y, int kind) {
        int i = 0;
        // The scan stops at the last slot. On a full pool that slot is reused without raising
        // activeCount.
        while (i < CAPACITY - 1 && kinds[i] != 0) {
            i++;
        }
        if (kinds[i] == 0) {
            activeCount++;
        }
        kinds[i] = kind + 1;
        flags[i] = 0;
        timers[i] = 0;
        xs[i] = x;
        ys[i] = y;
        // 32 << 10 matches the 32-pixel-wide rect that paint draws.
        widths[i] = 32 << 10;
        // A flying target heads toward the box's centre. It moves +40 per ms from the left half
        // and -40 from the right half. A climbing target does not drift.
        vxs[i] = kind == 0 ? 0 : x < Viewport.boxX + (Viewport.boxW >> 1) ? 40 : -40;
        return i;
    }

    /**
     * Does not check the slot. Callers pass only live slots, or activeCount would drift.
     */
    private static void remove(int i) {
        kinds[i] = 0;
        activeCount--;
    }

    static void update(int dt) {
        for (int i = 0; i < CAPACITY; i++) {
            if (kinds[i] == 0) {
                continue;
            }
            if (flags[i] != 0) {
                // A hit target stays drawn until its timer passes 300 ms, then its slot frees.
                if ((timers[i] += dt) > 300) {
                    remove(i);
                }
                continue;
            }
            xs[i] += vxs[i] * dt;
            // kinds 1 is kind 0, which speeds up with stage and world. Kind 1 always moves 8 per
            // ms.
            ys[i] -= (kinds[i] == 1 ? 10 + 2 * Game.stage + Game.world : 8) * dt;
            // Reaching the Controller's row costs health. Leaving the box sideways is free.
            if (ys[i] <= Controller.posY + Controller.height) {
                remove(i);
                Game.hurt();
            } else if (xs[i] + widths[i] < Viewport.boxX || xs[i] > Viewport.boxX + Viewport.boxW) {
                remove(i);
            }
        }
    }

    /** Flags and scores the first live target overlapping the rect; its slot, or -1. */
    static int hit(int x, int y, int w, int h) {
        for (int i = 0; i < CAPACITY; i++) {
            if (kinds[i] != 0 && flags[i] == 0 && x < xs[i] + widths[i] && xs[i] < x + w
                    && y < ys[i] + (24 << 10) && ys[i] < y + h) {
                flags[i] = 1;
                // Kind 0 scores 10 and kind 1 scores 20.
                GameScreen.score += kinds[i] * 10;
                Effects.add(xs[i] + (widths[i] >> 1), ys[i], kinds[i] * 10);
                return i;
            }
        }
        return -1;
    }

    static void paint(Graphics g) {
        for (int i = 0; i < CAPACITY; i++) {
            if (kinds[i] != 0) {
                g.setColor(flags[i] != 0 ? 0xFFFFFF : kinds[i] == 1 ? 0x30C030 : 0xA040E0);
                g.fillRect(Viewport.toPixels(xs[i]), Viewport.toScreenY(ys[i]), 32, 24);
            }
        }
    }

    /**
     * Only kinds is cleared. spawn overwrites the other arrays when a slot is reused.
     */
    public static void release() {
        activeCount = 0;
        for (int i = 0; i < CAPACITY; i++) {
            kinds[i] = 0;
        }
    }
}
