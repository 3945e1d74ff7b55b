/*
 * Plays the second mode to a chosen floor by writing Viewport.frameIndex, lives and health, then
 * checks GameScreen.bonusCount, the ranking position, the high-score table and the saved scores
 * record. Each test replaces GameBoard.highScores first, so the expected rows are known.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the second mode to its end, its ranking (19) and the high-score table (12). */
public class ChallengeTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.toMenu(false);
        // With gameStarted set, Play opens its submenu instead of the tutorial.
        GameCanvas.gameStarted = true; // past the first play, which is the tutorial
    }

    /** Main menu > Play > Challenge; with climb, one box is cleared by its countdown first. */
    private static void start(boolean climb) {
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(2);
        Phone.waitFor(() -> Game.mode == 1 && Game.phase == 7, 20000);
        if (climb) {
            Game.countdown = 0;
            // A zero countdown makes nextBox raise frameIndex to 1; play resumes after the pan and
            // banner.
            Phone.waitFor(() -> Viewport.frameIndex == 1 && Game.phase == 7, 20000);
        }
    }

    /** Ends the run on the given floor (the climb to it shortened) and answers screen 8 with OK. */
    private static void end(int floor) {
        // The recorded floor is startIndex + frameIndex, so from box 0 it equals floor.
        Viewport.frameIndex = floor;
        // With one life, the next zero-health check ends the run and opens screen 8.
        Game.lives = 1;
        Game.health = 0;
        Phone.waitFor(() -> GameScreen.currentMenu != null && Device.keyToIndex(1) >= 0, 5000);
        assertEquals(8, ((Integer) Phone.get(GameScreen.class, null, "screenType")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitState(12, 1);
    }

    /** Through the table and the ranking back to the main menu. */
    private static void leave() {
        Phone.press(Phone.FIRE);
        Phone.waitState(19, 1);
        Phone.press(Phone.FIRE);
        Phone.waitState(0, 0);
    }

    @Test
    public void runEndsOnItsFloorRankedInTheRankingAndSavedInTheTable() {
        GameBoard.highScores = new int[1][6][1];
        start(true);
        int left = Game.countdown;
        Phone.sleep(300);
        // The countdown must not move while the banner is up, since it only runs in phase 7.
        assertEquals(left, Game.countdown); // play waits under the "go" banner
        end(30);
        assertEquals(30, GameScreen.bonusCount);
        assertEquals(1, GameBoard.viewState[4]);
        assertEquals(30, GameBoard.highScores[0][0][0]);
        assertEquals(30, Device.loadRecord("scores").readInt());
        Phone.press(Phone.FIRE);
        Phone.waitState(19, 1);
        Menu m = (Menu) Phone.get(GameCanvas.class, GameCanvas.instance, "currentScreen");
        assertEquals(3, m.focusedItem); // floor 30 passes 25: the player's row is the fourth
        Phone.press(Phone.FIRE);
        Phone.waitState(0, 0);
    }

    @Test
    public void tieGoesBelowAndAScoreBeatingNoRowIsNotEntered() {
        int[] thirty = { 30 };
        // The 30 row is kept as its own array so the test can check that the same object stays in
        // place.
        GameBoard.highScores = new int[][][] { { { 50 }, { 40 }, thirty, { 20 }, { 10 }, { 0 } } };
        start(false);
        end(30);
        assertEquals(4, GameBoard.viewState[4]);
        // A tie enters below the existing 30, which stays at row 2.
        assertSame(thirty, GameBoard.highScores[0][2]);
        leave();
        start(false);
        end(5);
        // A 5 beats no row and leaves the table unchanged.
        assertEquals(-1, GameBoard.viewState[4]);
        int[] rows = new int[5];
        for (int i = 0; i < 5; i++) rows[i] = GameBoard.highScores[0][i][0];
        // Only the earlier tie was inserted, pushing 10 out.
        assertArrayEquals(new int[] { 50, 40, 30, 30, 20 }, rows);
        leave();
    }
}
