import java.util.Vector;

/**
 * State 44: two full-screen pictures shown one after the other (phases 0-1 the first, 2-3 the
 * second); a key moves on, and after the second the screen closes.
 */
public final class DialogScreen {
    /** A key (fire or soft key 14) was pressed. */
    public static boolean pending;
    public static int dialogType;
    public static int phase;
    public static Sprite okImage;
    public static Sprite secondImage;
    public static Vector loadedImages;

    public static void init(int p) {
        phase = p;
    }

    /** Loads a sprite into this screen's list. */
    public static Sprite loadSprite(int id, boolean cached) {
        Sprite sprite = new Sprite(ImageLoader.getSprites(new int[] { id }), true);
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(sprite);
        return sprite;
    }

    /** One frame; true when the screen is done. */
    public static boolean consumeKey(int dt) {
        boolean key = pending;
        pending = false;
        if (key) {
            phase = phase < 2 ? 2 : 4;
        }
        return phase > 3;
    }
}
