/**
 * The player's piece: a world rect in fixed point that aims (state 1) and acts after fire
 * (state 2), and the camera target Viewport follows.
 */
public final class Controller {
    /** 1 ready/aiming, 2 acting after fire. */
    public static int state = 1;
    public static int posX;
    public static int posY;
    public static int width;
    public static int height;
    /** World point where the action lands. */
    public static int targetX;
    public static int targetY;
    public static int speed;
    /** Cooldown in ms. */
    public static int delay;
    /** Camera target and its offset above the box top. */
    public static int cameraY;
    public static int cameraOffset;

    /** Debug pick from the number keys. */
    public static void select(int n) {
        Game.selection = n;
    }

    public static void release() {
    }
}
