import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The static platform hub: screen, keys, soft keys, texts, resources, records and sound. It owns
 * one full-screen lcdui Canvas (View) that paints through the MIDlet and forwards its keys.
 * Resource N is the classpath file /res/N; texts are lines "id TAB text" in /text.txt.
 */
public final class Device {
    /**
     * Face system (0), style bold (1), size small (8).
     */
    private static final Font KEY_FONT = Font.getFont(0, 1, 8);

    static GameMidlet midlet;
    private static View view;
    private static boolean rendering;
    private static final Canvas2D canvas = new Canvas2D();
    private static CountdownTimer optionsPanel;
    private static GameBoard gameMenu;
    private static Hashtable texts;
    private static final Hashtable labels = new Hashtable();
    private static final Hashtable sprites = new Hashtable();
    private static Image blank;
    private static int optionValue;
    // Command on the left (0) and right (1) soft key, -1 when free.
    private static final int[] softKeys = { -1, -1 };

    private Device() {
    }

    /** The full-screen view that paints the MIDlet and forwards its keys. */
    static final class View extends Canvas {
        private int heldKey;

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // The shared Canvas2D is rebound on every paint, which resets its translation.
            canvas.attach(g);
            if (rendering && midlet != null) {
                // Catching here keeps one failing frame from ending the event thread and still
                // lets the soft keys paint.
                try {
                    midlet.render(g);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            // With no commands bound, no band is drawn and the game keeps the full height.
            if (softKeys[0] == -1 && softKeys[1] == -1) return;
            // This undoes any translation the render left, so the band is placed in screen
            // coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            int band = getSoftKeyHeight();
            // The band is painted over the bottom of the game picture.
            g.setClip(0, h - band, w, band);
            g.setColor(0);
            g.fillRect(0, h - band, w, band);
            g.setColor(0xFFFFFF);
            g.setFont(KEY_FONT);
            if (softKeys[0] != -1) g.drawString(label(softKeys[0]), 2, h - band + 2, 20);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
            if (softKeys[1] != -1) g.drawString(label(softKeys[1]), w - 2, h - band + 2, 24);
        }

        protected void keyPressed(int k) {
            // Both pairs of codes are taken as the left and right soft keys.
            int slot = k == -6 || k == -21 ? 0 : k == -7 || k == -22 ? 1 : -1;
            if (slot >= 0 && softKeys[slot] != -1) {
                // The held key is remembered so its release is swallowed. A bound soft key reaches
                // the game only as command type 3.
                heldKey = k;
                input(softKeys[slot], 3);
            } else {
                // Clearing this means a later release of a bound soft key is forwarded if its
                // press was not a command.
                heldKey = 0;
                input(k, 0);
            }
        }

        protected void keyReleased(int k) {
            if (k == heldKey) {
                heldKey = 0;
            } else {
                input(k, 1);
            }
        }

        private void input(int key, int type) {
            if (midlet == null) return;
            try {
                midlet.onInput(key, type);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static View view() {
        if (view == null) {
            view = new View();
            // Full-screen mode is set before any size query, so the widths and heights include the
            // soft-key area.
            view.setFullScreenMode(true);
        }
        return view;
    }

    // ---- lifecycle and frame ----

    /** Binds the MIDlet and creates the view, so sizes are final from here on. */
    public static void attach(GameMidlet m) {
        midlet = m;
        view();
    }

    /** Shows the view. */
    public static void setReady(boolean ready) {
        // ready false changes nothing; the view stays current.
        if (ready && midlet != null) Display.getDisplay(midlet).setCurrent(view());
    }

    /** First frame: restores the saved sound level before anything asks for it. */
    public static void beginFrame() {
        ImageLoader.loadPalettes();
        byte[] settings = loadRecordBytes("settings");
        // Byte 0 of the settings record is the sound level.
        if (settings != null) optionValue = settings[0];
        // This loads the whole text table now instead of on the first lookup.
        getText(0);
    }

    /** Per-frame hook before update; nothing to reset. */
    public static void clearFrame() {
    }

    /** 0 paused, 1 resumed, 2 frame updated; 1 and 2 turn painting back on. */
    public static void setPhase(int phase) {
        // Phase 0 leaves rendering as it is; only stopRendering turns it off.
        if (phase != 0) rendering = true;
    }

    public static void flush() {
        view().repaint();
    }

    public static void stopRendering() {
        rendering = false;
    }

    /** The hub runs no timers of its own. */
    public static void pauseTimer() {
    }

    public static void shutdownSound() {
        SoundBank.close();
    }

    /** Drops the soft keys the trial screens set. */
    public static void release() {
        reset();
        System.gc();
    }

    /** The one options panel and play timer. */
    public static CountdownTimer getOptionsPanel() {
        if (optionsPanel == null) optionsPanel = new CountdownTimer();
        return optionsPanel;
    }

    public static GameBoard getGameMenu() {
        if (gameMenu == null) gameMenu = new GameBoard();
        return gameMenu;
    }

    public static int getMode() {
        return 0;
    }

    public static Canvas2D getCanvas() {
        return canvas;
    }

    // ---- screen and keys ----

    public static int getWidth() {
        return view().getWidth();
    }

    /** Full height, soft-key band included. */
    public static int getHeight() {
        return view().getHeight();
    }

    public static int getSoftKeyHeight() {
        return KEY_FONT.getHeight() + 4;
    }

    /** Digits, '*' and '#' stay as they are; directions and fire become 50/52/53/54/56. */
    public static int getGameAction(int k) {
        // Codes 48..57 are the digits, 42 is '*' and 35 is '#'. Mapped directions reuse the codes
        // of keypad digits 2, 4, 5, 6 and 8, so a digit and its direction read the same.
        if ((k >= 48 && k <= 57) || k == 42 || k == 35) return k;
        try {
            switch (view().getGameAction(k)) {
                case Canvas.UP: return 50;
                case Canvas.LEFT: return 52;
                case Canvas.FIRE: return 53;
                case Canvas.RIGHT: return 54;
                case Canvas.DOWN: return 56;
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /** Soft-key slot (0 left, 1 right) of a command, or -1. */
    public static int keyToIndex(int cmd) {
        return softKeys[0] == cmd ? 0 : softKeys[1] == cmd ? 1 : -1;
    }

    public static void reset() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** pos 1 = left, 3 = right, anything else = first free slot, left first. */
    public static void addSoftKey(int cmd, int pos) {
        // If neither slot is free, the command is not shown.
        int slot = pos == 1 ? 0 : pos == 3 ? 1 : softKeys[0] == -1 ? 0 : softKeys[1] == -1 ? 1 : -1;
        if (slot >= 0) softKeys[slot] = cmd;
    }

    /** Gives command cmd the label text textId; shows nothing. */
    public static void showDialog(int cmd, int textId, Image img, int x) {
        labels.put(new Integer(cmd), getText(textId));
    }

    private static String label(int cmd) {
        Object o = labels.get(new Integer(cmd));
        // An unlabelled command falls back to text id 1000 + cmd.
        return o != null ? (String) o : getText(1000 + cmd);
    }

    // ---- texts ----

    /** The text with this id, "" when there is none. */
    public static synchronized String getText(int id) {
        // The file is parsed once, on the first call. A missing or unreadable file leaves an empty
        // table, so every id then gives "".
        if (texts == null) {
            texts = new Hashtable();
            try {
                byte[] b = readFile("/text.txt");
                String all = b == null ? "" : new String(b, "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) end = all.length();
                    String line = all.substring(start, end);
                    // The next line starts after the '\n'. A final line without one ends at the
                    // file's end.
                    start = end + 1;
                    int tab = line.indexOf('\t');
                    // The '\r' of a CRLF line is removed only after the tab is found. It is at the
                    // end of the line, so the tab index stays valid.
                    if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                    // A line needs a non-empty id before its tab. Lines without a tab and ids that
                    // are not numbers are skipped.
                    if (tab > 0) {
                        try {
                            texts.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())),
                                line.substring(tab + 1));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        Object o = id < 0 ? null : texts.get(new Integer(id));
        return o != null ? (String) o : "";
    }

    /** Optional configuration (app property "cfg-id" or system property), null when absent. */
    public static String findResource(int id) {
        String v = null;
        try {
            if (midlet != null) v = midlet.getAppProperty("cfg-" + id);
            if (v == null) v = System.getProperty("cfg-" + id);
        } catch (Exception e) {
        }
        return v;
    }

    /** Replaces %0, %1, ... in tpl by the arguments. */
    public static String format(String tpl, String[] args) {
        if (tpl == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tpl.length(); i++) {
            char c = tpl.charAt(i);
            // n is the digit after a '%'. A '%' at the end, or one followed by a non-digit, is
            // copied as is.
            int n = i + 1 < tpl.length() ? tpl.charAt(i + 1) - '0' : -1;
            // %n with n not below args.length stays in the output literally.
            if (c == '%' && n >= 0 && n <= 9 && args != null && n < args.length) {
                sb.append(args[n]);
                // This skips the digit that was just replaced.
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- resources ----

    private static byte[] readFile(String path) {
        try {
            InputStream in = Device.class.getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Bytes of resource id, or null when absent. */
    public static byte[] readBytes(int id) {
        return readFile("/res/" + id);
    }

    /** A reader over resource id; empty when absent. */
    public static DataReader openReader(int id) {
        byte[] b = readBytes(id);
        if (b == null) b = new byte[0];
        return DataReader.wrap(b, 0, b.length);
    }

    /** The picture resource id refers to, or a blank 1x1 image; never null. */
    public static Image loadImage(int id) {
        // The whole resource is read only to test that it exists.
        if (readBytes(id) != null) return ImageLoader.getImage(id);
        if (blank == null) blank = Image.createRGBImage(new int[] { 0 }, 1, 1, true);
        return blank;
    }

    /** Stores (group, index) -> image and mode; a second registration replaces the first. */
    public static void registerSprite(int group, int index, Image img, int mode) throws EOFException {
        // The key is group in the high half and the low 16 bits of index. Example: group 2, index
        // 5 gives 0x20005. Indexes that differ only above bit 15 share a key.
        sprites.put(new Integer(group << 16 ^ (index & 0xFFFF)), new Object[] { img, new Integer(mode) });
    }

    // ---- records: one record per store ----

    /** The record as a reader, or null when absent or empty. */
    public static DataReader loadRecord(String name) {
        byte[] b = loadRecordBytes(name);
        return b == null ? null : DataReader.wrap(b, 0, b.length);
    }

    public static synchronized byte[] loadRecordBytes(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Each store holds a single record, so only the first record is read.
            byte[] b = e.hasNextElement() ? rs.getRecord(e.nextRecordId()) : null;
            // An empty record counts as absent.
            return b == null || b.length == 0 ? null : b;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    public static void saveRecord(String name, DataReader w, int flag) {
        saveRecord(name, w == null ? null : w.toByteArray(), flag);
    }

    /** Writes the single record; null data deletes the store. */
    public static synchronized void saveRecord(String name, byte[] data, int flag) {
        RecordStore rs = null;
        try {
            if (data == null) {
                // A store that is already missing throws here, and that exception is swallowed.
                RecordStore.deleteRecordStore(name);
                return;
            }
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // The existing record is overwritten, so the store never holds more than one record.
            if (e.hasNextElement()) rs.setRecord(e.nextRecordId(), data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- sound ----

    /** Sound level: 0 off, 3 on. */
    public static int getOptionValue() {
        return optionValue;
    }

    public static void setOptionValue(int v) {
        optionValue = v;
        // Turning sound off also stops what is playing on channel 0.
        if (v == 0) SoundBank.stop(0);
    }

    /** Plays resource id with a loop count (-1 forever); ids <= 0 and absent ones are ignored. */
    public static void setDisplay(int id, int loops) {
        SoundBank.play(id, loops, optionValue);
    }

    public static void clearDisplay() {
        SoundBank.stop(0);
    }
}
