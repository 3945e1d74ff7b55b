/**
 * Static data tables: stages per world, boxes per stage, string ids of the section and stage
 * names, ranking thresholds and the unlock table.
 */
public final class Config {
    /**
     * [world][stage] = {building type, scene id (-1 none), unused, theme 0..7}. Worlds 0..5 are
     * the campaign (6 stages each), 6 is endless and 7 the tutorial. Building types are the
     * Viewport.loadStage cases that load levelSprites: 0..16 and 18..36, one per campaign stage.
     */
    public static final int[][][] stageTable = new int[8][][];

    /** [world][stage].length = boxes in the stage (at most 10); values are the boxes' countdowns in s. */
    public static final int[][][] sectionBoxes = new int[8][][];

    /** String ids of the section names. */
    public static final int[] labelKeys = { 149, 150, 151, 152, 153, 154 };

    /** String ids of the stage names [section][stage]; rectangular. */
    public static final int[][] labelKeyGrid = new int[6][6];

    /** Ranking floors, descending, and the string ids of their rank names (same length). */
    public static final int[] scoreThresholds = { 100, 75, 50, 25, 10 };
    /**
     * This must stay index-aligned with scoreThresholds.
     */
    public static final int[] scoreLabels = { 195, 196, 197, 198, 199 };

    /** Two flags per campaign section. */
    public static final int[] unlockTable = new int[12];

    static {
        int type = 0;
        for (int w = 0; w < 8; w++) {
            int stages = w < 6 ? 6 : 1;
            stageTable[w] = new int[stages][];
            sectionBoxes[w] = new int[stages][];
            for (int s = 0; s < stages; s++) {
                if (w < 6) {
                    // Ids run 155..190, six per section.
                    labelKeyGrid[w][s] = 155 + w * 6 + s;
                }
                // Type 17 is skipped, so the 36 campaign stages take 0..16 and 18..36.
                if (type == 17) {
                    type++;
                }
                // Only world 0 stage 0 has a scene (id 0). Endless and tutorial reuse type 36, and
                // type++ runs only for campaign worlds.
                stageTable[w][s] = new int[] { w < 6 ? type++ : 36, w + s == 0 ? 0 : -1, 0, w };
                // The tutorial has one 5 s box. Every other stage has three 20 s boxes.
                int boxes = w == 7 ? 1 : 3;
                sectionBoxes[w][s] = new int[boxes];
                for (int b = 0; b < boxes; b++) {
                    sectionBoxes[w][s][b] = w == 7 ? 5 : 20;
                }
            }
        }
    }
}
