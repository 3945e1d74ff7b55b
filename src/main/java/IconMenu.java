/**
 * Mode-0 in-game pop-up configured by GameCanvas (panel tiles, action icons, extras, unlock
 * table, timing, font); select(i) is one of its four loading steps.
 */
public final class IconMenu {
    /**
     * select(i) reads none of these fields, and every loading step does nothing.
     */
    public static int backgroundColor;
    /** The nine panel tiles. */
    public static int[] iconIds;
    /** -1 = no image. */
    public static int[] actionIds;
    public static int[] extraIds;
    public static int[] unlockTable;
    public static int delay;
    public static int step;
    public static int offset;
    public static int[] extraStates;
    public static TextFont palette;

    /** Loading step i (0..3). */
    public static void select(int i) {
    }
}
