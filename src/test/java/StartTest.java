import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1 (start): splash, sound prompt, attract animation, the six loading steps, main menu. */
public class StartTest {
    @Test
    public void splashPromptAttractAndLoading() {
        Phone.start();
        // The splash holds for two seconds, then the prompt puts "yes" (2) and "no" (7) on the soft keys.
        Phone.sleep(1000);
        // At 1 s the splash still holds, so no command is on a soft key.
        assertEquals(-1, Device.keyToIndex(2));
        Phone.waitFor(() -> Device.keyToIndex(2) == 0 && Device.keyToIndex(7) == 1, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Device.getOptionValue() == 3, 5000);
        // Attract rows, then the loading steps build the fonts, the arrow templates and the controller.
        Phone.waitFor(() -> GameCanvas.instance != null, 15000);
        assertNotNull(Menu.headerFont);
        assertNotNull(Menu.upArrowTemplate);
        assertTrue(Menu.downArrowAreaHeight >= 2);
        // Then the intro screens, and the main menu with its Select key.
        Phone.waitState(0, 0);
    }
}
