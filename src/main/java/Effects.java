/**
 * Visual effects of the game (hit sparks, pop-ups).
 */
public final class Effects {
    public static void release() {
    }
}
