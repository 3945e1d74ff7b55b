import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the frame's Graphics. The translation is absolute and kept here, added to every
 * coordinate; the Graphics itself is never translated, so its clip stays in screen coordinates.
 */
public class Canvas2D {
    Graphics g;
    /**
     * These are absolute offsets. They are added to every coordinate rather than applied to g.
     */
    private int tx, ty;

    /** Binds g for drawing and resets the translation to (0, 0). */
    public void attach(Graphics g) {
        this.g = g;
        // Resetting here keeps the previous frame's translation from leaking into a new frame.
        tx = 0;
        ty = 0;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x + tx, y + ty, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x + tx, y + ty, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + tx, y1 + ty, x2 + tx, y2 + ty);
    }

    /** Fills n (x, y) points from v[start] as a triangle fan. */
    public void fillPolygon(int[] v, int start, int n) {
        // The fan is built around the first vertex, so fewer than 3 points draw nothing.
        for (int i = 2; i < n; i++) {
            int p = start + i * 2;
            // Each vertex takes two ints, so vertex i starts at start + 2 * i.
            g.fillTriangle(v[start] + tx, v[start + 1] + ty, v[p - 2] + tx, v[p - 1] + ty, v[p] + tx, v[p + 1] + ty);
        }
    }

    /** Fills n triangles (x1, y1, x2, y2, x3, y3) from v[start]. */
    public void drawPolygon(int[] v, int start, int n) {
        for (int i = 0; i < n; i++) {
            // Each triangle takes six ints.
            int p = start + i * 6;
            g.fillTriangle(v[p] + tx, v[p + 1] + ty, v[p + 2] + tx, v[p + 3] + ty, v[p + 4] + tx, v[p + 5] + ty);
        }
    }

    /**
     * Draws a picture; transform bit 0 mirrors horizontally, bit 1 vertically. Nothing is drawn
     * for a picture that is not loaded.
     */
    public void drawImage(Labels p, int x, int y, int transform, int anchor) {
        if (p == null || p.image == null) {
            return;
        }
        Image img = p.image;
        // Only the two mirror bits are kept. Any other bits are ignored.
        transform &= 3;
        // 1 -> TRANS_MIRROR (2), 2 -> TRANS_MIRROR_ROT180 (1), 3 -> TRANS_ROT180 (3)
        if (transform == 1 || transform == 2) {
            transform = 3 - transform;
        }
        // The whole image is drawn and the anchor is passed through to lcdui unchanged.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + tx, y + ty, anchor);
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    public int getTranslateX() {
        return tx;
    }

    public int getTranslateY() {
        return ty;
    }

    /** Sets (not adds to) the translation. */
    public void translate(int x, int y) {
        // Callers that want a relative move must add getTranslateX/Y themselves.
        tx = x;
        ty = y;
    }
}
