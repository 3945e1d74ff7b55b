import javax.microedition.lcdui.Graphics;

/**
 * The player's piece: a world rect in fixed point that patrols the top of the box, aims
 * (state 1) and drops an item after fire (state 2, for delay ms), and the camera target that
 * Game eases Viewport toward.
 */
public final class Controller {
    /** 1 ready/aiming, 2 acting after fire. */
    public static int state = 1;
    public static int posX;
    public static int posY;
    public static int width;
    public static int height;
    /** World point where the action lands: straight below, at the box bottom. */
    public static int targetX;
    public static int targetY;
    /** Patrol speed in fixed-point units per ms (about px/s). */
    public static int speed;
    /** Cooldown in ms. */
    public static int delay;
    /** Camera target and its offset above the box top. */
    public static int cameraY;
    public static int cameraOffset;
    private static int dir = 1;
    private static int timer;

    /** Ready at the middle of the current box's top. */
    static void reset() {
        // This is 16 with 10 fractional bits; paint draws the piece as 16x16 px.
        width = height = 16 << 10;
        // Subtraction binds tighter than the shift, so this is (boxW - width) / 2, which centres
        // the piece.
        posX = Viewport.boxX + (Viewport.boxW - width >> 1);
        posY = Viewport.boxY + (8 << 10);
        state = 1;
        speed = 60;
        delay = 400;
        // A zero step only clamps the piece and sets the target for the new box.
        update(0);
    }

    static void update(int dt) {
        posX += dir * speed * dt;
        if (posX < Viewport.boxX || posX > Viewport.boxX + Viewport.boxW - width) {
            dir = -dir;
            // Leaving either edge reverses the patrol and clamps the piece back inside the box.
            posX = Math.max(Viewport.boxX, Math.min(posX, Viewport.boxX + Viewport.boxW - width));
        }
        targetX = posX + (width >> 1);
        targetY = Viewport.boxY + Viewport.boxH;
        // The cooldown counts down only in state 2, and the piece returns to ready when it reaches
        // 0.
        if (state == 2 && (timer -= dt) <= 0) {
            state = 1;
        }
    }

    /** Drops an item when ready. */
    static void fire() {
        if (state == 1) {
            state = 2;
            timer = delay;
            // The 8-unit item is centred under the target, with its top at the piece's bottom.
            Cleanup.spawn(0, targetX - (4 << 10), posY + height);
        }
    }

    static void paint(Graphics g) {
        g.setColor(state == 2 ? 0xFFD040 : 0xE08020);
        g.fillRect(Viewport.toPixels(posX), Viewport.toScreenY(posY), 16, 16);
    }

    /** Debug pick from the number keys. */
    public static void select(int n) {
        Game.selection = n;
    }

    public static void release() {
    }
}
