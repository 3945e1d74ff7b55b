/*
 * Keeps up to eight score pop-ups in parallel slot arrays: add claims the first slot whose time
 * has run out, update counts every slot down and moves it, paint draws the slots still running,
 * and release frees them all.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Score pop-ups: a "+points" text rising from a hit for 600 ms.
 */
public final class Effects {
    private static final int CAPACITY = 8;
    private static int[] xs = new int[CAPACITY];
    private static int[] ys = new int[CAPACITY];
    /** ms left; 0 = free slot. */
    private static int[] times = new int[CAPACITY];
    private static int[] points = new int[CAPACITY];

    /** A pop-up centred at world point (x, y). */
    static void add(int x, int y, int value) {
        for (int i = 0; i < CAPACITY; i++) {
            // When all eight slots are still running, the new pop-up is dropped.
            if (times[i] <= 0) {
                xs[i] = x;
                ys[i] = y;
                points[i] = value;
                times[i] = 600;
                return;
            }
        }
    }

    static void update(int dt) {
        for (int i = 0; i < CAPACITY; i++) {
            times[i] -= dt;
            // Over the 600 ms life, this moves a pop-up 30 × 600 = 18000 world units.
            ys[i] -= 30 * dt;
        }
    }

    static void paint(Graphics g) {
        for (int i = 0; i < CAPACITY; i++) {
            if (times[i] > 0) {
                // Anchor 33 is HCENTER | BOTTOM, so the text's bottom centre sits on the point.
                GameScreen.font.drawString(g, "+" + points[i], Viewport.toPixels(xs[i]), Viewport.toScreenY(ys[i]), 33);
            }
        }
    }

    public static void release() {
        for (int i = 0; i < CAPACITY; i++) {
            times[i] = 0;
        }
    }
}
