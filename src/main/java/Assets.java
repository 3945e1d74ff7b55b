import java.util.Vector;

// Static game state container; not a Canvas screen.

public final class Assets {
    static Menu game;
    static int sectionIndex;
    static int level;
    static int score;
    static int lives;
    static int[] sectionStarts;
    static int[] sectionLengths;
    static String title;
    static String[] labels;
    static Sprite[] sprites;
    static Sprite currentSprite;
    static boolean loaded;
    static Vector loadedImages;

    /**
     * cached is not read; every sprite is kept in loadedImages, and the list is created on first
     * use.
     */
    static Sprite loadSprite(int id, boolean cached) {
        int[] ids = {id};
        Sprite sprite = new Sprite(ImageLoader.getSprites(ids), true);
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(sprite);
        return sprite;
    }
}
