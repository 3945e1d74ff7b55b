/*
 * Takes the tutorial into play, then checks that the menu soft key pauses and that help returns to
 * the pause menu. It also checks that resume keeps the same world, stage and phase, and that an
 * app pause, even one that races the closing frame loop, comes back to the pause menu with frames
 * running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause: the in-game menu, help from the game, resume, and the pause menu after an interruption. */
public class PauseTest {
    @Test
    public void pauseMenuHelpResumeAndInterruption() {
        Phone.start();
        Phone.toMenu(false);
        // Play > Tutorial
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(4);
        // Command 9 on the soft key is the menu key that the pause step below uses.
        Phone.waitState(40, 9);
        Phone.waitFor(() -> Game.phase == 7, 10000);
        int world = Game.world, stage = Game.stage;
        // the menu soft key (9) pauses; help from the pause menu returns to it
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(22, 5);
        // Help is the second item of the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(43, -1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(22, 5);
        // resume returns to the same moment of play
        Phone.press(Phone.FIRE);
        Phone.waitState(40, 9);
        assertEquals(7, Game.phase);
        assertEquals(world, Game.world);
        assertEquals(stage, Game.stage);
        // an interruption: play comes back in the pause menu
        GameMidlet.instance.pauseApp();
        Phone.sleep(300);
        // While the app is paused the state stays in play, 40.
        assertEquals(40, Phone.state());
        GameMidlet.instance.startApp();
        Phone.waitState(22, 5);
        assertEquals(7, Game.phase);
        // the same while the frame loop is closing for the pause: the resume still gets a loop
        synchronized (GameMidlet.instance) {
            GameMidlet.instance.pauseApp();
            Phone.sleep(300); // the loop has seen the pause and waits here for the lock
            GameMidlet.instance.startApp();
        }
        // Slider.elapsedMillis must move past this value, proving a frame loop runs again after
        // the resume.
        long frame = Slider.elapsedMillis;
        Phone.waitFor(() -> Slider.elapsedMillis > frame, 3000);
        Phone.waitState(22, 5);
        // quit (the last item, one up from resume) goes to the main menu
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(0, 0);
    }
}
