/*
 * Boots the emulated phone once and reaches the main menu, then runs its tests in name order
 * because each one continues from the state the previous left. Test a starts the game from the
 * tutorial with a soft-key skip and lands on screen 9, test b pages through every step of script
 * 0, and test c reopens screen 9 and skips from each step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6's dialogue scenes: the first campaign stage's scene, paged, closed and skipped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.toMenu(false);
    }

    /**
     * The soft key is chosen from where command cmd currently sits (index 0 is the left key), so
     * callers first wait for that command to be shown.
     */
    static void soft(int cmd) {
        Phone.press(Device.keyToIndex(cmd) == 0 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
    }

    static Object screen() {
        return Phone.get(GameScreen.class, null, "screenType");
    }

    @Test
    public void a_skippedTutorialStartsTheGameWithTheStageScene() {
        GameCanvas.gameStarted = false;
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(0); // Play before the game was ever started: the tutorial
        Phone.waitState(40, 14);
        assertEquals(2, Game.mode);
        soft(14);
        Phone.waitFor(() -> Game.mode == 0 && Board.state == 2, 10000);
        assertEquals(9, screen());
        assertEquals(0, Game.world + Game.stage);
        assertTrue(Device.keyToIndex(15) >= 0 && Device.keyToIndex(14) >= 0); // next, skip
    }

    @Test
    public void b_pagedSceneShowsEachStepAndItsLastClosesTheBoard() {
        // Each script row is read as row[0], the speaker, expected in slots[row[2]].
        int steps = Board.script[0].length;
        for (int k = 0; k < steps; k++) {
            final int s = k;
            Phone.waitFor(() -> Board.state == 2 && Board.step == s, 3000);
            int[] row = Board.script[0][k];
            assertEquals(row[0], Board.slots[row[2]]); // the speaker in its slot
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> Board.state == 4, 3000);
        Phone.waitFor(() -> screen().equals(0), 3000); // the box banner follows
        assertEquals(3, Game.phase);
    }

    @Test
    public void c_skipClosesTheBoardFromAnyStep() {
        for (int k = 0; k < Board.script[0].length; k++) {
            // Queued on the MIDlet's event thread so setting the phase and opening screen 9 do not
            // interleave with a frame.
            Display.getDisplay(GameMidlet.instance).callSerially(() -> {
                Game.phase = 2;
                GameScreen.openScreen(9);
            });
            // Pressing fire k times brings the board to step k before the skip, so k runs from 0
            // to the script's last step.
            for (int i = 0; i < k; i++) {
                Phone.waitFor(() -> Board.state == 2, 3000);
                Phone.press(Phone.FIRE);
            }
            final int s = k;
            // Also waiting for command 15 makes sure the step's soft keys are set up, so soft(14)
            // finds the skip command.
            Phone.waitFor(() -> Board.step == s && Board.state != 4 && Device.keyToIndex(15) >= 0, 3000);
            soft(14);
            Phone.waitFor(() -> Board.state == 4 && screen().equals(0), 3000);
        }
    }
}
