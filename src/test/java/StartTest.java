import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1 (start): splash, sound prompt, attract animation, the six loading steps. */
public class StartTest {
    @Test
    public void splashPromptAttractAndLoading() {
        Phone.start();
        // The splash holds for two seconds, then the prompt puts "yes" (2) and "no" (7) on the soft keys.
        Phone.sleep(1000);
        assertEquals(-1, Device.keyToIndex(2));
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Device.keyToIndex(2) == 0 && Device.keyToIndex(7) == 1;
            }
        }, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Device.getOptionValue() == 3;
            }
        }, 5000);
        assertEquals(-1, Device.keyToIndex(2));
        // Attract rows, then the loading steps build the fonts, the arrow templates and the controller.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.instance != null;
            }
        }, 15000);
        assertNotNull(Menu.headerFont);
        assertNotNull(Menu.upArrowTemplate);
        assertTrue(Menu.downArrowAreaHeight >= 2);
    }
}
