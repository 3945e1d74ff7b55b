import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Dialogue scenes shown by GameScreen over the game (screen types 9 and 10): a script of steps,
 * each bringing a speaker into slot 0 (left) or 1 (right) and showing one line in a text box.
 * States: 0 idle, 1 step entering, 2 text shown, 3 step leaving, 4 done.
 */
public final class Board {
    /** Every Board-loaded sprite, released by GameScreen. */
    public static Vector sprites;
    public static Sprite[] backgrounds;
    /** Portraits, indexed by the values in slots. */
    public static Sprite[] characters;
    /** Nine-slice frame of the text box, or null for boxColor. */
    public static Sprite[] frameTiles;
    /** Indexed by the speaking slot. */
    public static Sprite[] speakerIcons;
    public static String[] lines;
    public static int[] lineSpeakers;
    public static String[] speakerNames;
    /** [scene][step] = {character, line, speaking slot, ...}. */
    public static int[][][] script;
    /** Character shown in slots 0 and 1, -1 = empty. */
    public static int[] slots;
    public static byte[] sceneData;
    public static int state;
    public static int step;
    public static int scene;
    /** 0 instant, 1 timed slide. */
    public static int transitionMode;
    public static int transitionTime;
    /** Never 0: GameScreen divides by it. */
    public static int transitionDuration = 300;
    public static TextBox textBox;
    public static int boxColor;
    public static boolean skipRequested;

    /** Plays scene id from its first step; ends at once when no script is loaded. */
    public static void start(int id) {
        scene = id;
        step = 0;
        slots = new int[] { -1, -1 };
        skipRequested = false;
        if (script == null || id < 0 || id >= script.length) {
            setState(4);
        } else {
            setState(1);
        }
    }

    public static void setState(int s) {
        state = s;
        if (s == 1) {
            int[] row = script[scene][step];
            slots[row[2]] = row[0];
            transitionTime = transitionDuration;
        } else if (s == 2) {
            textBox = new TextBox(lines == null ? "" : lines[script[scene][step][1]]);
        } else if (s == 3) {
            transitionTime = transitionDuration;
        }
    }

    /** The line being shown. */
    static final class TextBox {
        private final String text;

        TextBox(String text) {
            this.text = text;
        }

        void update(int dt) {
        }

        void paint(Graphics g, int x, int y) {
            GameScreen.font.drawString(g, text, x, y, 0);
        }

        void handleKey(int key, int type) {
        }
    }
}
