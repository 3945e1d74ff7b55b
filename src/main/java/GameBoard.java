import javax.microedition.lcdui.Image;

/**
 * Help pages (topic list and topic page, states 33/43) and the high-score table. One instance
 * per run, from Device.getGameMenu(); the table is loaded from record "scores".
 */
public final class GameBoard {
    private static final int TOPICS = 4;

    /** [0] topic count, [2] topic (and score board), [3] page: 0 list, 1 topic, -7 closed, [4] rank 1..5 or -1. */
    public static int[] viewState = new int[5];
    /** [topic] = {title, line 1..5}. */
    public static String[][] titles;
    /** [board][row 0..5][1]: five descending rows and a scratch row. */
    public static int[][][] highScores = new int[1][6][1];

    /** [0] topic list, [1] topic page. */
    public Menu[] menus;
    public Menu activeMenu;
    /** Page to go to on Back; -7 closes. */
    public int[] backTargets;
    public boolean openedFromGame;

    public GameBoard() {
        DataReader data = Device.loadRecord("scores");
        try {
            for (int i = 0; data != null && i < 5; i++) {
                highScores[0][i][0] = data.readInt();
            }
        } catch (Exception e) {
            // a short record keeps the rows read so far
        }
    }

    /** 1: show the score table, 2: help available. */
    public boolean isEnabled(int f) {
        return f == 1 || f == 2;
    }

    /** Builds the help menus and opens the topic list. */
    public void init() {
        titles = new String[TOPICS][6];
        menus = new Menu[2];
        menus[0] = new Menu();
        menus[0].initItems(0, TOPICS, 1);
        menus[0].setStyle(1);
        for (int t = 0; t < TOPICS; t++) {
            for (int l = 0; l < 6; l++) {
                titles[t][l] = Device.getText(111 + t * 6 + l);
            }
            menus[0].setItem(t, 0, titles[t][0], (Image[]) null, t);
        }
        menus[0].navIndices[0] = 0;
        menus[0].navIndices[1] = 5;
        menus[0].layout(Device.getWidth(), Device.getHeight(), false);
        menus[1] = new Menu();
        menus[1].initItems(1, 1, 1);
        menus[1].setStyle(1);
        menus[1].navIndices[0] = 5;
        menus[1].navIndices[1] = 5;
        backTargets = new int[] { -7, 0 };
        activeMenu = null;
        viewState[0] = TOPICS;
        viewState[3] = 0;
    }

    /** Line 1..5 of a topic; never null. */
    public static String getLine(int topic, int line) {
        String s = titles[topic][line];
        return s == null ? "" : s;
    }

    /** Saves rows 0..4 of the table. */
    public static void saveScores() {
        DataReader data = DataReader.createWriter();
        for (int i = 0; i < 5; i++) {
            data.writeInt(highScores[0][i][0]);
        }
        Device.saveRecord("scores", data, 0);
    }
}
