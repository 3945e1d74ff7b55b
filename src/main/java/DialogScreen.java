import java.util.Vector;

/**
 * State 44: two full-screen pictures shown one after the other. Phase 0 plays the first picture
 * in, 1 holds it until a key, 2 plays the second in, 3 holds it; a key in phase 3 closes. A key
 * during a play-in ends the play-in.
 */
public final class DialogScreen {
    /** A key (fire or soft key 14) was pressed. */
    public static boolean pending;
    public static int dialogType;
    public static int phase;
    public static Sprite okImage;
    public static Sprite secondImage;
    public static Vector loadedImages;

    /** Starts at phase p with the first picture's play-in. */
    public static void init(int p) {
        phase = p;
        okImage.setFrame(0, 1, true);
    }

    /** Loads a sprite into this screen's list. */
    public static Sprite loadSprite(int id, boolean cached) {
        Sprite sprite = new Sprite(ImageLoader.getSprites(new int[] { id }), true);
        // The list is created on first use and keeps every sprite this screen loads.
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(sprite);
        return sprite;
    }

    /** One frame: animates the shown picture and takes the key; true when the screen is done. */
    public static boolean consumeKey(int dt) {
        // Phases 0 and 1 show the first picture; phases 2 and 3 show the second.
        Sprite shown = phase < 2 ? okImage : secondImage;
        shown.update(dt);
        boolean key = pending;
        // The key is consumed every frame, so one press advances at most one phase.
        pending = false;
        // && binds tighter than ||, so a finished play-in advances only the even phases, and the
        // odd (hold) phases wait for a key.
        if (key || (phase & 1) == 0 && shown.isDone()) {
            phase++;
            // Entering phase 2 starts the second picture's play-in.
            if (phase == 2) {
                secondImage.setFrame(0, 1, true);
            }
        }
        // A key in phase 3 reaches phase 4, which ends the screen.
        return phase > 3;
    }
}
