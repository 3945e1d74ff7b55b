/**
 * A named rectangle of a FrameSet, relative to the sprite origin.
 */
public class Rect {
    public int x, y, width, height, id;

    /**
     * Values are stored as given; nothing checks width, height or id.
     */
    public Rect(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
