import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font in one colour, optionally outlined in a second colour.
 */
public final class TextFont {
    final Font font;
    /** True when the text has a 1 px outline (colour2 != -1), which makes it 2 px wider. */
    final boolean reversed;
    private final int colour;
    private final int colour2;

    public TextFont(Font f, int colour, int colour2) throws IOException {
        font = f;
        this.colour = colour;
        this.colour2 = colour2;
        reversed = colour2 != -1;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int getStringWidth(String s) {
        // The outline adds 1 px on each side.
        return font.stringWidth(s) + (reversed ? 2 : 0);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        if (reversed) {
            // keep the outline inside the width getStringWidth reports
            x += (anchor & Graphics.LEFT) != 0 ? 1 : (anchor & Graphics.RIGHT) != 0 ? -1 : 0;
            g.setColor(colour2);
            // The four offset copies in colour2 form the outline. The main colour is drawn over
            // them last.
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
