/*
 * Runs campaign flows on the running phone in name order, because each test builds on the one
 * before. a wins stage 1-1, b and c start from the 1-2 it unlocks, and d reads back the saved
 * record. The helpers press keys until the state leaves 40, forcing a win or a loss by writing
 * Game's fields directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 10: campaign stages won and lost, level select, the saved game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.toMenu(false);
    }

    /** Plays state 40 until the flow leaves it: boxes cleared at once scoring 70, or health lost when losing. */
    private static void play(boolean win) {
        // The loop ends when the run's overlays hand control back out of state 40.
        Phone.waitState(40, -1);
        while (Phone.state() == 40) {
            // keyToIndex(14) tells which soft key holds command 14: index 0 is the left one.
            if (Game.mode == 2 && Device.keyToIndex(14) >= 0) {
                Phone.press(Device.keyToIndex(14) == 0 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT); // skip the tutorial
            } else if (GameScreen.currentMenu != null || Game.phase == 2) {
                Phone.press(Phone.FIRE); // banners, the stage's scene and the result screen
            } else if (Game.phase == 7) {
                if (win) {
                    // A zero countdown makes update clear every box in turn until win. The fixed
                    // score gives the table a known value.
                    Game.countdown = 0;
                    GameScreen.score = 70;
                } else {
                    // Zero health costs a life each time play resumes, so the run ends with no
                    // lives left.
                    Game.health = 0;
                }
            }
            Phone.sleep(100);
        }
        // Fire steps through every page after the run until the main menu, state 0.
        while (Phone.state() != 0) { // ranking and result pages after the run
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        Phone.waitState(0, 0);
    }

    /** Main menu > Play > Campaign (the first Play goes through the tutorial). */
    private static void campaign() {
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(0);
    }

    @Test
    public void a_wonStageIsRatedRecordedAndUnlocksTheNext() {
        // The image list is read by reflection, so its size can be compared after the run.
        java.util.Vector images = (java.util.Vector) Phone.get(GameCanvas.class, null, "loadedImages");
        int kept = images.size();
        campaign();
        play(true);
        assertEquals(70, GameBoard.highScores[0][0][0]); // the stage's score enters the table
        assertEquals(kept, images.size()); // the menu's pictures, reloaded, are not kept twice
        assertEquals(0, Game.sectionIndex);
        // Clearing the furthest stage 0 moves levelIndex to 1; world 0 still has stages, so
        // sectionIndex stays.
        assertEquals(1, Game.levelIndex);
        assertEquals(3, GameScreen.timeCounts[0][0]); // no health lost: three stars
        assertNotNull(Device.loadRecord("gamedata"));
    }

    @Test
    public void b_lostStageChangesNoProgress() {
        campaign();
        Phone.waitState(40, -1);
        // win already moved stage on to 1.
        assertEquals(1, Game.stage); // the reached stage starts
        play(false);
        assertEquals(0, Game.lives); // the run went on through every lost life, ending at the last
        assertEquals(1, Game.levelIndex);
        // A lost stage records no rating.
        assertEquals(0, GameScreen.timeCounts[0][1]);
    }

    @Test
    public void c_levelSelectRefusesLockedAndStartsTheChosen() {
        Phone.choose(3);
        Phone.waitState(13, 5);
        Phone.choose(1); // select level
        Phone.waitState(16, 5);
        Phone.press(Phone.DOWN);
        // Fire on a locked entry leaves the screen in state 16.
        Phone.press(Phone.FIRE); // district 2 is locked
        Phone.sleep(500);
        assertEquals(16, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(17, 5); // focus on the reached block 1-2
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // block 1-3 is locked
        Phone.sleep(500);
        assertEquals(17, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // block 1-1 is open
        Phone.waitState(40, -1);
        assertEquals(0, Game.stage);
        play(false);
    }

    @Test
    public void d_savedGameReadsBackAndResetClearsIt() throws Exception {
        // Cleared in memory, so only the saved record can bring back 1.
        Game.levelIndex = 0;
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(GameCanvas.instance); // what the next start reads
        assertEquals(1, Game.levelIndex);
        assertTrue(GameCanvas.gameStarted);
        Phone.choose(5);
        Phone.waitState(4, 5);
        Phone.choose(5); // reset progress?
        Phone.waitState(6, 2);
        // Yes sits on whichever soft key holds command 2.
        Phone.press(Device.keyToIndex(2) == 0 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT); // yes
        Phone.waitState(4, 5);
        assertNull(Device.loadRecord("gamedata"));
        assertEquals(0, Game.levelIndex);
        assertFalse(GameCanvas.gameStarted);
    }
}
