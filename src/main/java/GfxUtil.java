import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Panel, overlay and text-box painters.
 */
public final class GfxUtil {
    private static int[] overlayRow;

    private GfxUtil() {
    }

    /**
     * A nine-tile panel: a vertical gradient c1..c2 inside a frame of corner and edge tiles
     * (t[0] top-left .. t[8] bottom-right, row-major; the centre is the gradient). Null tiles are
     * skipped; everything stays inside (x, y, w, h).
     */
    public static void drawPanel(Graphics g, Sprite[] t, int x, int y, int w, int h, int c1, int c2) {
        if (w <= 0 || h <= 0) return;
        // A panel under two rows high is a single colour.
        Menu.fillGradient(g, x, y, w, h, c1, h < 2 ? c1 : c2, 2);
        // The frame needs all nine slots, and t[0], whose size sets every tile position.
        if (t == null || t.length < 9 || t[0] == null) return;
        // The clip is saved because clipRect only narrows it; each section restores it afterwards.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int tw = t[0].getWidth(), th = t[0].getHeight();
        // Edges are tiled only when there is room between the two corners.
        if (w > tw << 1) {
            g.clipRect(x + tw, y, w - (tw << 1), h);
            // step keeps a zero-width tile from stalling the loop.
            for (int i = x + tw; i < x + w - tw; i += step(t[1] == null ? tw : t[1].getWidth())) {
                tile(g, t[1], i, y);
                tile(g, t[7], i, y + h - th);
            }
            g.setClip(cx, cy, cw, ch);
        }
        if (h > th << 1) {
            g.clipRect(x, y + th, w, h - (th << 1));
            for (int j = y + th; j < y + h - th; j += step(t[3] == null ? th : t[3].getHeight())) {
                tile(g, t[3], x, j);
                tile(g, t[5], x + w - tw, j);
            }
            g.setClip(cx, cy, cw, ch);
        }
        // Clipping the corners keeps them inside a panel smaller than two tiles.
        g.clipRect(x, y, w, h);
        tile(g, t[0], x, y);
        tile(g, t[2], x + w - tw, y);
        tile(g, t[6], x, y + h - th);
        tile(g, t[8], x + w - tw, y + h - th);
        g.setClip(cx, cy, cw, ch);
    }

    private static int step(int n) {
        return n > 0 ? n : 1;
    }

    // Draws s with its box's top-left corner at (x, y).
    private static void tile(Graphics g, Sprite s, int x, int y) {
        if (s != null) s.draw(g, x + s.getOffsetX(), y + s.getOffsetY());
    }

    /**
     * Dims the whole screen on Device's canvas with the translucent argb colour, or fills it with
     * the solid rgb colour where the display has no alpha. The mode is not used.
     */
    public static void drawOverlay(int argb, int rgb, int mode) {
        Graphics g = Device.getCanvas().g;
        if (g == null) return;
        int w = Device.getWidth(), h = Device.getHeight();
        // Two alpha levels or fewer means no blending, so the translucent colour would not dim.
        if (Device.midlet == null || Display.getDisplay(Device.midlet).numAlphaLevels() <= 2) {
            g.setColor(rgb);
            g.fillRect(0, 0, w, h);
            return;
        }
        // The row is rebuilt only when the width or the colour changes.
        if (overlayRow == null || overlayRow.length != w || overlayRow[0] != argb) {
            overlayRow = new int[w];
            for (int i = 0; i < w; i++) overlayRow[i] = argb;
        }
        // Drawing one row at a time with alpha processing keeps the buffer to one screen width.
        for (int y = 0; y < h; y++) g.drawRGB(overlayRow, 0, w, 0, y, w, 1, true);
    }

    /** Wraps s to width w and centres the block vertically in h; lines centred when centre. */
    public static void drawText(Graphics g, String s, TextFont f, int x, int y, int w, int h, boolean centre) {
        String[] lines = Menu.wrapText(s, f, w);
        int lh = f.getHeight();
        // A block taller than h starts above y: three 16-pixel lines in h = 40 start at y - 4.
        int ty = y + ((h - lines.length * lh) >> 1);
        for (int i = 0; i < lines.length; i++, ty += lh) {
            // Anchor 17 is HCENTER | TOP; 20 is LEFT | TOP.
            if (centre) f.drawString(g, lines[i], x + (w >> 1), ty, 17);
            else f.drawString(g, lines[i], x, ty, 20);
        }
    }
}
