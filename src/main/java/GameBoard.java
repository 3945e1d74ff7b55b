import javax.microedition.lcdui.Image;

/**
 * Help pages (topic list and topic page, states 33/43) and the high-score table (state 12). One
 * instance per run, from Device.getGameMenu(); the table is loaded from record "scores". Texts:
 * topic t has title 111 + 6t and lines 112 + 6t .. 116 + 6t; 135 titles the list, 103 the table.
 */
public final class GameBoard {
    /**
     * Four topics of six texts each use texts 111..134, just below 135, the list title.
     */
    private static final int TOPICS = 4;

    /** [0] topic count, [2] topic, [3] page: 0 list, 1 topic, -7 closed, [4] rank 1..5 or -1. */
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
    /** Help opened from the game: Back on a topic closes it. Nothing sets it; the list stays. */
    public boolean openedFromGame;

    public GameBoard() {
        // Without the record the loop never runs and the table stays all zero.
        DataReader data = Device.loadRecord("scores");
        for (int i = 0; data != null && i < 5; i++) {
            highScores[0][i][0] = data.readInt();
        }
    }

    /** 1: show the score table, 2: help available. */
    public boolean isEnabled(int f) {
        return f == 1 || f == 2;
    }

    /** Builds the help menus and opens the topic list: select with fire or soft key 0, Back 5. */
    public void init() {
        titles = new String[TOPICS][6];
        menus = new Menu[2];
        menus[0] = new Menu();
        menus[0].initItems(0, TOPICS, 1);
        menus[0].setStyle(1);
        menus[0].setTitle(Device.getText(135), (Image) null, 1);
        for (int t = 0; t < TOPICS; t++) {
            for (int l = 0; l < 6; l++) {
                // Entry l of topic t is text 111 + 6t + l, so topic 2's title is 123.
                titles[t][l] = Device.getText(111 + t * 6 + l);
            }
            menus[0].setItem(t, 0, titles[t][0], (Image[]) null, t);
        }
        menus[0].navIndices[0] = 0;
        // Soft key 5 is Back on both pages; the list selects with 0.
        menus[0].navIndices[1] = 5;
        menus[0].layout(Device.getWidth(), Device.getHeight(), false);
        menus[1] = new Menu();
        menus[1].initItems(1, 1, 1);
        menus[1].setStyle(1);
        menus[1].navIndices[0] = 5;
        // Back on the list closes help (-7); Back on a topic returns to the list (page 0).
        backTargets = new int[] { -7, 0 };
        activeMenu = null;
        viewState[0] = TOPICS;
        viewState[3] = 0;
    }

    /** Line 1..5 of a topic; never null. */
    public static String getLine(int topic, int line) {
        return titles[topic][line];
    }

    /** Saves rows 0..4 of the table. */
    public static void saveScores() {
        DataReader data = DataReader.createWriter();
        for (int i = 0; i < 5; i++) {
            // Row 5 is the scratch row and is not saved.
            data.writeInt(highScores[0][i][0]);
        }
        Device.saveRecord("scores", data, 0);
    }

    /** State 12: the table as a text page with the last rank focused; fire or soft key 1 is OK. */
    public void showScores(Menu menu) {
        menu.initItems(1, 5, 3);
        menu.setStyle(1);
        menu.setTitle(Device.getText(103), (Image) null, 1);
        for (int i = 0; i < 5; i++) {
            menu.setItemColumns(i, new int[] { 50, -1 }, new int[] { 10, 6 },
                new String[] { (i + 1) + ".", "" + highScores[0][i][0] }, new Sprite[] { null, null });
        }
        menu.navIndices[0] = 1;
        // A 2% margin on the left and top and 96% of the size: a width of 240 pixels gives x 4 and
        // width 230.
        menu.setOrigin((Device.getWidth() << 1) / 100, (Device.getHeight() << 1) / 100,
            Device.getWidth() * 96 / 100, Device.getHeight() * 96 / 100);
        // Rank 1..5 maps to rows 0..4; -1 focuses the top row.
        int rank = viewState[4] > 0 ? viewState[4] - 1 : 0;
        menu.scrollToItem(rank);
        menu.setFocusedItem(rank);
        // Soft keys are cleared first, so only OK (soft key 1) remains.
        Device.reset();
        Device.addSoftKey(1, 0);
    }
}
