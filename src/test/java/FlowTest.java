/*
 * Walks the main menu's screens and back, then checks help paging, the saved sound level, Menu's
 * column measuring and focus, and that a shared loading group's images survive a screen change.
 * visit is the common path: choose a slot, wait for its state, leave with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2-4: the main menu's screens, help, the sound option; and the flow engine's rules. */
public class FlowTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.toMenu(false);
    }

    /** From the main menu, item slot, then back. */
    private static void visit(int slot, int screen, int cmd) {
        Phone.choose(slot);
        Phone.waitState(screen, cmd);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(0, 0);
    }

    @Test
    public void mainMenuItemsReachTheirScreensAndComeBack() {
        // Each call gives the slot, the expected state and the command on the back key.
        visit(2, 2, 5);  // play: campaign, second mode, tutorial
        visit(3, 13, 5); // records: ranking, level select
        visit(5, 4, 5);  // options
        visit(8, 33, 5); // help
    }

    @Test
    public void helpShowsTopicsThenAPageAndGoesBack() {
        Phone.choose(8);
        Phone.waitState(33, 5);
        assertEquals(0, GameBoard.viewState[3]); // the topic list
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameBoard.viewState[3] == 1, 2000); // a topic page, Back on the left
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameBoard.viewState[3] == 0, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(0, 0);
    }

    @Test
    public void soundLevelIsSavedAndComesBackAtTheNextStart() {
        // Starting from 3, LEFT must lower the level to 2 and write it to byte 0 of the settings
        // record at once.
        Device.setOptionValue(3);
        Phone.choose(5);
        Phone.waitState(4, 5);
        Phone.press(Phone.LEFT);
        assertEquals(2, Device.getOptionValue());
        assertEquals(2, Device.loadRecordBytes("settings")[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(0, 0);
        // What the first frame of the next start does, before the sound prompt.
        Device.setOptionValue(0);
        Device.beginFrame();
        assertEquals(2, Device.getOptionValue());
    }

    /** A two-column row of two rows: cells[0..1] are row 0, cells[2..3] row 1. */
    private static int measure(String... cells) {
        // One item with two columns of widths 20 and 80; its preferred width is measured against
        // the screen width.
        Menu m = new Menu();
        m.initItems(1, 1, 0);
        m.setItemColumns(0, new int[] { 20, 80 }, new int[] { 10, 6 }, cells, new Sprite[4]);
        return m.preferredWidth(Device.getWidth());
    }

    @Test
    public void menuMeasuresColumnsByColumnAndLaysOutOverflowingText() {
        // the long cell stands in column 1 in both, so the row needs the same width
        assertEquals(measure("a", "a", "a", "wwwww"), measure("a", "wwwww", "a", "a"));
        // wrapped text with buttons that take focus, in too little height
        Menu m = new Menu();
        m.initItems(1, 8, 0);
        // Eight items in 40 pixels of height cannot all fit.
        for (int i = 0; i < 8; i++) m.setItemSprite(i, 0, "item " + i, null, i);
        m.setOrigin(0, 0, Device.getWidth(), 40);
        // Focus stays on the first item despite the overflow.
        assertEquals(0, m.focusedItem);
    }

    @Test
    public void screensSharingALoadingGroupKeepIt() {
        // Intro group 4 was released once when the main menu came (a second release would fail).
        assertNull(Phone.get(GameCanvas.class, GameCanvas.instance, "progressBar"));
        Sprite title = GameCanvas.titleImage;
        assertNotNull(title);
        visit(5, 4, 5);
        // The same Sprite object proves the options screen did not reload or release the title
        // image.
        assertSame(title, GameCanvas.titleImage);
    }
}
