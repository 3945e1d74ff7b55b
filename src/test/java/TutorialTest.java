import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the tutorial (mode 2) from the menu to its end; a step that waits. */
public class TutorialTest {
    static int step() {
        return ((Integer) Phone.get(SceneController.class, null, "state")).intValue();
    }

    @Test
    public void tutorialRunsFromItsFirstTitleToItsEndAndTheGameGoesOn() {
        Phone.start();
        Phone.toMenu(false);
        // Cleared so the final wait only passes once the real game starts.
        GameCanvas.gameStarted = false;
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(4); // Tutorial
        Phone.waitState(40, 14);
        assertEquals(2, Game.mode);
        // the first title waits for a drop: nothing advances without fire
        Phone.waitFor(() -> Phone.get(SceneController.class, null, "phase").equals(2), 5000); // title in
        // A second with no input shows the first title does not advance by itself.
        Phone.sleep(1000);
        assertEquals(1, step());
        assertEquals(Device.getText(138), Phone.get(SceneController.class, null, "currentText"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> step() == 2, 5000);
        // the rest: aim at a climbing target and drop; flyers are left to cost health
        int[] kinds = (int[]) Phone.get(Scores.class, null, "kinds");
        long end = System.currentTimeMillis() + 90000;
        // Ends when a menu appears or after 90 s; the step is checked afterwards either way.
        while (GameScreen.currentMenu == null && System.currentTimeMillis() < end) {
            for (int i = 0; i < kinds.length; i++) {
                // Later matching entries overwrite earlier ones, so the last match is aimed at.
                if (kinds[i] == 1 && Scores.flags[i] == 0) {
                    // Centres the controller: - binds before >>, so x 40, width 30 and controller
                    // width 10 give 40 + 10 = 50.
                    Controller.posX = Scores.xs[i] + (Scores.widths[i] - Controller.width >> 1);
                }
            }
            Phone.press(Phone.FIRE);
            Phone.sleep(300); // one drop at a time: a step waits for the drop's work to end
            // Waits for the drop's work to finish before the next press.
            Phone.waitFor(() -> Cleanup.pending == 0, 10000);
        }
        assertEquals(9, step());
        assertEquals(7, Phone.get(GameScreen.class, null, "screenType")); // "tutorial complete"
        Phone.waitFor(() -> GameCanvas.gameStarted, 20000); // command 22 after the 5 s screen: the real game
    }
}
