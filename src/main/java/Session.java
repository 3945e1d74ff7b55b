/*
 * Static holder for a sprite, a flag, a step and a Vector.
 */
import java.util.Vector;

public final class Session {
    static Sprite       current;
    static boolean      ready;
    static int          step;
    static Vector       listeners;
}
