import javax.microedition.lcdui.Graphics;

/**
 * Section ("world") select screen, state 16: one entry per campaign section, locked past the
 * reached one; moving the choice sets Game.world.
 */
public final class ChoiceRenderer {
    /** The section shown as chosen. */
    public static int selectedIndex;
    private static String[] labels;
    private static int reachedSection;
    private static int margin;
    private static boolean rebuild;

    /** Stores the screen's data; the choice (and Game.world) starts at section, clamped to the campaign. */
    public static void build(int style, String[] names, int reached, int reachedLevel, int section,
            int[][] times, int[] ids, int marginX, int marginY, int gap) {
        labels = names;
        reachedSection = reached;
        margin = marginX;
        // With an empty ids the clamp still yields 0, because max is applied last.
        Game.world = selectedIndex = Math.max(0, Math.min(section, ids.length - 1));
        rebuild = false;
    }

    /** Recomputes the cached progress after the cheat changed it. */
    public static void updateTimes(int[][] times, int reached, int reachedLevel) {
        reachedSection = reached;
    }

    /** Moves the choice on a press (wrapping); with the cheat, '*' unlocks the next section. */
    public static void handleInput(int key, int type, boolean cheat) {
        if (type != 0 || labels == null) {
            return;
        }
        // Worlds 6 (endless) and 7 (tutorial) are left out, so only campaign sections can be
        // chosen.
        int count = Math.min(labels.length, Config.stageTable.length - 2);
        int action = Device.getGameAction(key);
        // Key 42 is '*'. The cheat stops at the last section and restarts that section at its
        // first level.
        if (cheat && key == 42 && Game.sectionIndex < count - 1) {
            Game.sectionIndex++;
            Game.levelIndex = 0;
            // isConfirm reports this once and then clears it.
            rebuild = true;
        } else if (action == 50 || action == 52) {
            // Adding count - 1 instead of subtracting 1 keeps the result non-negative, so 0 wraps
            // to count - 1.
            selectedIndex = (selectedIndex + count - 1) % count;
        } else if (action == 54 || action == 56) {
            selectedIndex = (selectedIndex + 1) % count;
        }
        // Game.world follows the choice after every press, even one that did not move it.
        Game.world = selectedIndex;
    }

    /** Advances the screen by dt; true once when it must be rebuilt. */
    public static boolean isConfirm(int dt) {
        boolean r = rebuild;
        rebuild = false;
        return r;
    }

    public static void paint(Graphics g) {
        if (labels == null) {
            return;
        }
        int lineHeight = Menu.captionFont.getHeight() + margin;
        for (int i = 0; i < labels.length; i++) {
            // Gold marks the chosen entry, and the chosen colour wins even over a locked one. Grey
            // marks sections past the reached one.
            g.setColor(i == selectedIndex ? 0xD2AD10 : i > reachedSection ? 0x808080 : 0);
            g.fillRect(margin, margin + i * lineHeight, 2, lineHeight - margin);
            Menu.captionFont.drawString(g, labels[i], margin * 2 + 2, margin + i * lineHeight, 20);
        }
    }

    /** Loading step i (0..18) of the screen's images. */
    public static void select(int i) {
    }

    public static void reset() {
        labels = null;
        rebuild = false;
    }
}
