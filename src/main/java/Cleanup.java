import javax.microedition.lcdui.Graphics;

/**
 * Static pool of pending action items: drops the Controller releases (type 0), falling to the
 * box bottom or into a target, and pickups (type 5) a hit releases while health is short, which
 * rise to the Controller and give one health back.
 */
public final class Cleanup {
    private static final int CAPACITY = 8;

    /** Number of live items. */
    public static int pending;
    /** -1 = free slot, else the type. */
    private static int[] types = { -1, -1, -1, -1, -1, -1, -1, -1 };
    private static int[] xs = new int[CAPACITY];
    private static int[] ys = new int[CAPACITY];

    /** Index of a live item of that type, or -1. */
    public static int poll(int type) {
        for (int i = 0; i < CAPACITY; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Adds an item with its top-left at (x, y); dropped when the pool is full. */
    static void spawn(int type, int x, int y) {
        // A free slot is any slot whose type is -1.
        int i = poll(-1);
        if (i >= 0) {
            types[i] = type;
            xs[i] = x;
            ys[i] = y;
            pending++;
        }
    }

    private static void remove(int i) {
        types[i] = -1;
        pending--;
    }

    static void update(int dt) {
        for (int i = 0; i < CAPACITY; i++) {
            if (types[i] == 0) {
                int y = ys[i];
                // The old y is kept so the hit test covers the whole path of this frame. Its
                // height is the distance fallen plus the 8-unit item, so a fast drop cannot pass
                // over a target.
                ys[i] += 300 * dt;
                if (Scores.hit(xs[i], y, 8 << 10, ys[i] - y + (8 << 10)) >= 0) {
                    remove(i);
                    // At most one pickup exists at a time, and only while health is below the
                    // maximum.
                    if (Game.health < Game.MAX_HEALTH && poll(5) < 0) {
                        spawn(5, xs[i], ys[i]);
                    }
                } else if (ys[i] > Controller.targetY) {
                    remove(i);
                }
            } else if (types[i] == 5) {
                // This eases the item's centre toward the target by dt/200 of the gap; at dt >=
                // 200 it snaps. Example: at dt 50 it closes a quarter of the gap.
                xs[i] += (Controller.targetX - (4 << 10) - xs[i]) * Math.min(dt, 200) / 200;
                // The item rises 120 units per ms until it reaches the piece's bottom edge.
                if ((ys[i] -= 120 * dt) <= Controller.posY + Controller.height) {
                    remove(i);
                    Game.health = Math.min(Game.health + 1, Game.MAX_HEALTH);
                    Hud2.setOrigin(xs[i], ys[i]);
                    Hud2.moveCursor(Game.health);
                }
            }
        }
    }

    static void paint(Graphics g) {
        for (int i = 0; i < CAPACITY; i++) {
            if (types[i] >= 0) {
                g.setColor(types[i] == 5 ? 0xFF3030 : 0x202020);
                g.fillRect(Viewport.toPixels(xs[i]), Viewport.toScreenY(ys[i]), 8, 8);
            }
        }
    }

    public static void release() {
        pending = 0;
        for (int i = 0; i < CAPACITY; i++) {
            types[i] = -1;
        }
    }
}
