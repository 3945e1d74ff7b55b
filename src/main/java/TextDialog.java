/*
 * Shows one full-screen page of wrapped text beneath a button sprite and types it out one
 * character at a time. initButtons(0) must run before paint, and setup must run before advance or
 * paint; setup wraps Device.getText(110) to the content width. advance is called once per frame
 * with dt: it applies any key stored by onKey, reveals a character when its delay expires, and
 * returns -2 when the dialog should close, otherwise -1. paint draws the gradient background, the
 * button and the revealed lines, scrolling so the newest lines stay visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextDialog {

    private static Sprite     []buttons;
    private static String     [][]lines;
    private static int        []lineProgress;
    private static TextFont   font;
    private static int        pageIndex;
    private static int        delayTimer;
    private static int        charsShown;
    private static int        originX;
    private static int        originY;
    private static int        contentWidth;
    private static int        contentHeight;
    /**
     * -1 means no key. onKey writes it and advance consumes it once.
     */
    private static int        pendingKey = -1;
    private static Vector     widgets;

    /**
     * Only 0 creates the button; paint reads buttons[0] without a check.
     */
    public static void initButtons(int reserved) {
        if (reserved == 0) {
            buttons = new Sprite[1];
            // Every sprite created is also added to widgets, so releaseResources can release it.
            int[] ids = { 131168 };
            Sprite btn = new Sprite(ImageLoader.getSprites(ids), true);
            if (widgets == null) {
                widgets = new Vector();
            }
            widgets.addElement(btn);
            buttons[0] = btn;
        }
    }

    public static void releaseResources() {
        if (widgets != null) {
            for (int i = 0; i < widgets.size(); i++) {
                ((Sprite) widgets.elementAt(i)).release();
            }
            widgets = null;
        }
        buttons  = null;
        lines    = null;
        font     = null;
    }

    public static void onKey(int code, int action) {
        // Action 3 stores the raw code, and action 0 with game action 53 stores 15. advance treats
        // 14 and 15 as close keys.
        if (action == 3) {
            pendingKey = code;
        }
        if (action == 0 && Device.getGameAction(code) == 53) {
            pendingKey = 15;
        }
    }

    public static void setup() {
        Device.reset();
        Device.addSoftKey(15, 1);

        pendingKey       = -1;

        int sh1          = Device.getHeight();
        int sh2          = Device.getSoftKeyHeight();
        // A 3 px margin is kept on each side, plus the soft-key bar at the bottom; a 240 px wide
        // screen gives a 234 px content width.
        contentHeight    = sh1 - sh2 - 3;

        originX          = 3;
        originY          = 3;
        int sw           = Device.getWidth();
        contentWidth     = sw - (originX << 1);

        pageIndex        = 0;
        charsShown       = 0;
        font             = GameScreen.font;

        int contW        = contentWidth;
        String[] wrapped = Menu.wrapText(Device.getText(110), font, contW);
        lines = new String[1][];
        lines[0]         = wrapped;

        int cols1        = lines[0].length;
        int rows         = lines[0].length;
        int cols2        = lines[0].length;

        // There is a single page, so cols equals the full line count and paged[0] ends up a copy
        // of the wrapped lines.
        String[][] paged = new String[1][];
        for (int p = 0; p < 1; p++) {
            int cols     = p < 0 ? cols2 : rows;
            paged[p]     = new String[cols];
            for (int l = 0; l < cols; l++) {
                paged[p][l] = lines[0][cols2 * p + l];
            }
        }
        lines = paged;
        // Per-line count of revealed characters on the current page.
        lineProgress = new int[lines[pageIndex].length];
    }

    public static int advance(int dt) {
        if (pendingKey != -1) {
            int code   = pendingKey;
            pendingKey = -1;
            // With pageIndex at 0, as setup leaves it, either close key returns -2 at once.
            switch (code) {
                case 14:
                    return -2;
                case 15:
                    if (pageIndex < 0) {
                        charsShown = 0;
                        pageIndex++;
                        lineProgress = new int[lines[pageIndex].length];
                        break;
                    }
                    return -2;
            }
        }

        // At most one character is revealed per call once the delay runs out, then the delay is
        // re-armed to 20, however large dt is.
        delayTimer -= dt;
        if (delayTimer > 0) {
            return -1;
        }
        delayTimer = 0x14;

        boolean finished = true;
        // Only the first incomplete line grows, so lines fill strictly in order.
        for (int i = 0; i < lineProgress.length; i++) {
            if (lineProgress[i] < lines[pageIndex][i].length()) {
                lineProgress[i]++;
                finished = false;
                break;
            }
        }

        // Once every line is complete, charsShown serves as a hold timer. At 50 per frame, the
        // page closes after 40 frames (2000).
        if (finished) {
            charsShown += dt;
            if (charsShown >= 0x7D0) {
                if (pageIndex == 0) {
                    return -2;
                }
                charsShown = 0;
                pageIndex++;
                lineProgress = new int[lines[pageIndex].length];
            }
        }
        return -1;
    }

    public static void paint(Graphics g) {
        g.setColor(0xAA00);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

        int w     = Device.getWidth();
        int h     = Device.getHeight();
        int c0    = 2693381;
        int ht0   = 0x633F00;
        Menu.fillGradient(g, 0, 0, w, h, c0, ht0, 1);

        int originY2  = originY;
        int originX2  = originX;
        int contentW  = contentWidth;
        int contentH  = contentHeight;
        int centerX   = originX2 + (contentW >> 1);

        int btnH      = buttons[0].getHeight();
        int textH     = font.getHeight();
        // Number of text rows that fit below the button, capped at the longest page.
        int rows      = (contentH - btnH) / textH;

        int maxRows   = 0;
        for (int p = 0; p < lines.length; p++) {
            if (maxRows < lines[p].length) {
                maxRows = lines[p].length;
            }
        }
        if (rows > maxRows) {
            rows = maxRows;
        }

        int textH2   = rows * font.getHeight();
        // The leftover height is split into three equal gaps: above the button, between the button
        // and the text, and below the text.
        int spacing  = (contentH - (btnH + textH2)) / 3;
        int btnY     = originY2 + spacing;

        buttons[0].draw(g, centerX, btnY + buttons[0].getOffsetY());

        int lineY      = btnY + (buttons[0].getHeight() + spacing);
        int topY       = lineY;

        int fullLines = 0;
        // Counts lines with at least one revealed character.
        for (int i = 0; i < lineProgress.length; i++) {
            if (lineProgress[i] != 0) {
                fullLines++;
            }
        }

        // Scroll up so the most recently revealed lines stay inside the text area.
        int overflow = (lineY + fullLines * font.getHeight()) - (lineY + textH2);
        if (overflow > 0) {
            // The overflow is rounded down to whole lines. For example, with a 12 px font, 10
            // visible rows and 13 started lines, the overflow is 36, so lineY moves up 36 and the
            // first three rows are skipped.
            lineY -= overflow / font.getHeight() * font.getHeight();
        }

        for (int row = 0; row < lines[pageIndex].length; row++) {
            // Rows scrolled above the text area are skipped by only advancing lineY.
            if (lineY < topY) {
                lineY += font.getHeight();
            } else {
                int progress = lineProgress[row];
                // Painting stops at the first line with nothing revealed.
                if (progress == 0) return;
                String s = lines[pageIndex][row];
                int x = centerX - (font.getStringWidth(s) >> 1);
                // x comes from the full line's width, so text stays in place as it types out.
                // Setting row to the length ends the loop after this partial line.
                if (progress < s.length()) {
                    s   = s.substring(0, progress);
                    row = lines[pageIndex].length;
                }
                // 20 equals Graphics.TOP | Graphics.LEFT.
                font.drawString(g, s, x, lineY, 20);
                lineY += font.getHeight();
            }
        }
    }
}
