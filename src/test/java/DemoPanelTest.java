import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** The demo panel (configuration 10 link, 11 play-time limit, 12 launch limit). */
public class DemoPanelTest {
    @Test
    public void panelLaunchCountAndPlayTimeLimit() throws Exception {
        // a fresh record store, so this is the first launch
        System.setProperty("user.home", Files.createTempDirectory("demo").toString());
        // Limit 3 for play time and 2 for launches. The test later expects pauseCount above 3000
        // at the limit.
        System.setProperty("cfg-10", "http://localhost/x");
        System.setProperty("cfg-11", "3");
        System.setProperty("cfg-12", "2");
        Phone.start();
        // Waits for command 7 on the right soft key.
        Phone.waitFor(() -> Device.keyToIndex(7) == 1, 8000);
        Phone.press(Phone.RIGHT_SOFT);
        // launch 1 of 2: the panel's first screen, then the main menu
        Phone.waitState(30, 1);
        // The record "pc" counts launches. This is the first.
        assertEquals(1, Device.loadRecordBytes("pc")[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(0, 0);
        CountdownTimer t = Device.getOptionsPanel();
        int before = t.pauseCount;
        Phone.sleep(1000);
        // Play time does not count in the menus.
        assertEquals(before, t.pauseCount);
        // play time counts only in play; at the limit the panel offers the link and exit
        Phone.choose(2);
        Phone.waitState(2, 5);
        Phone.choose(4);
        Phone.waitState(40, 9);
        Phone.waitState(30, 6);
        assertTrue(t.pauseCount > 3000);
        assertEquals(1, t.state);
        // Command 24 sits on the left soft key.
        assertEquals(0, Device.keyToIndex(24));
        // launch 2 is within the limit; launch 3 passes it and starts on the limit screen
        assertEquals(0, new CountdownTimer().state);
        assertEquals(1, new CountdownTimer().state);
        assertEquals(3, Device.loadRecordBytes("pc")[0]);
    }
}
