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
    /**
     * Never assigned here.
     */
    public static Sprite[] backgrounds;
    /** Portraits, indexed by the values in slots. */
    public static Sprite[] characters;
    /** Nine-slice frame of the text box, or null for boxColor. */
    public static Sprite[] frameTiles;
    /** Indexed by the speaking slot. */
    public static Sprite[] speakerIcons;
    /**
     * Every step's line across all scenes, in script order; script rows hold indexes into it.
     */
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

    /**
     * Loads the scenes from resource 65630: u8 C; C x {s32 portrait id; s16 name text}; s32 tiles id
     * (nine frame tiles, then the two speaker icons; -1 = boxColor); s32 boxColor; u8 S;
     * S x {u8 N; N x {u8 character; s16 text; u8 slot; u8 transition mode}}.
     */
    public static void load() {
        DataReader r = Device.openReader(65630);
        sprites = new Vector();
        int n = r.readUnsignedByte();
        characters = new Sprite[n];
        speakerNames = new String[n];
        for (int i = 0; i < n; i++) {
            // Each portrait is frame 0 of its sprite resource.
            characters[i] = add(r.readInt(), 0);
            speakerNames[i] = Device.getText(r.readShort());
        }
        int tiles = r.readInt();
        boxColor = r.readInt();
        // A negative id loads no tiles, and setState(2) then allows a 4 px frame.
        if (tiles >= 0) {
            frameTiles = new Sprite[9];
            for (int i = 0; i < 9; i++) {
                frameTiles[i] = add(tiles, i);
            }
            // Frames 9 and 10 of the same resource are the icons for slot 0 and slot 1.
            speakerIcons = new Sprite[] { add(tiles, 9), add(tiles, 10) };
        }
        Vector texts = new Vector();
        script = new int[r.readUnsignedByte()][][];
        for (int s = 0; s < script.length; s++) {
            script[s] = new int[r.readUnsignedByte()][];
            for (int k = 0; k < script[s].length; k++) {
                int c = r.readUnsignedByte();
                // The line is appended before the row is built, so texts.size() - 1 is its index
                // in lines.
                texts.addElement(Device.getText(r.readShort()));
                // Array initializers run left to right, so the two bytes are read as slot and then
                // transition mode, as the format requires.
                script[s][k] = new int[] { c, texts.size() - 1, r.readUnsignedByte(), r.readUnsignedByte() };
            }
        }
        lines = new String[texts.size()];
        texts.copyInto(lines);
    }

    private static Sprite add(int id, int frame) {
        Sprite s = new Sprite(id);
        s.setFrame(frame);
        sprites.addElement(s);
        return s;
    }

    /** Plays scene id from its first step; ends at once when no script is loaded. */
    public static void start(int id) {
        scene = id;
        step = 0;
        // Both slots are cleared so that portraits from an earlier scene are not shown.
        slots = new int[] { -1, -1 };
        skipRequested = false;
        // Before load() script is null, and an out-of-range id finishes the scene without showing
        // a step.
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
            // row[2] must be 0 or 1, or the slots index fails.
            slots[row[2]] = row[0];
            transitionMode = row[3];
            // Every entering step restarts the transition clock, even when the mode is instant.
            transitionTime = transitionDuration;
        } else if (s == 2) {
            int[] row = script[scene][step];
            // the inner width of the box GameScreen draws: 90% of the screen less the frame
            int w = Device.getWidth() * 90 / 100 - (frameTiles == null ? 4 : 2 * frameTiles[4].getWidth());
            textBox = new TextBox(speakerNames[row[0]], lines[row[1]], w);
        } else if (s == 3) {
            transitionTime = transitionDuration;
        }
    }

    /** The speaker's name and the line, typed one character per 20 ms; a key shows it whole. */
    static final class TextBox {
        private final String name;
        private final String[] rows;
        private int time;

        TextBox(String name, String text, int width) {
            this.name = name;
            rows = Menu.wrapText(text, GameScreen.font, width);
        }

        void update(int dt) {
            time += dt;
        }

        void paint(Graphics g, int x, int y) {
            TextFont f = GameScreen.font;
            f.drawString(g, name, x, y, 20);
            // This is the number of characters revealed, carried over the rows. Example: 130 ms
            // shows 6 characters, so a 4-character first row shows whole and 2 characters of the
            // next row show.
            int n = time / 20;
            for (int i = 0; i < rows.length && n > 0; i++) {
                y += f.getHeight();
                f.drawString(g, n < rows[i].length() ? rows[i].substring(0, n) : rows[i], x, y, 20);
                n -= rows[i].length();
            }
        }

        void handleKey(int key, int type) {
            if (type == 0) {
                // This jumps the clock far past any line length, so the next paint shows every row
                // whole.
                time = 1 << 20;
            }
        }
    }
}
