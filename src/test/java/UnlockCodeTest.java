import static org.junit.Assert.*;

import org.junit.Test;

/** The unlock code (configuration 16): overlay, a level opened with '*', nothing saved. */
public class UnlockCodeTest {
    private static boolean unlocked() {
        return ((Boolean) Phone.get(GameCanvas.class, GameCanvas.instance, "cheatUnlocked")).booleanValue();
    }

    private static void type(String keys) {
        // Each char is sent as its own key code, e.g. '2' as 50.
        for (int i = 0; i < keys.length(); i++) Phone.press(keys.charAt(i));
    }

    @Test
    public void codeShowsOverlayOpensNextLevelAndSavesNothing() {
        // Set before start so the booted MIDlet sees configuration 16.
        System.setProperty("cfg-16", "1");
        Phone.start();
        Phone.toMenu(false);
        // Snapshot taken before the code is typed; the same bytes are expected at the end.
        byte[] saved = Device.loadRecordBytes("gamedata");
        // a wrong sequence unlocks nothing
        type("244671");
        assertFalse(unlocked());
        // The wrong sequence did not block a correct one typed straight after it.
        type("244670");
        assertTrue(unlocked());
        assertNotNull(Phone.get(GameCanvas.class, GameCanvas.instance, "overlayScreen"));
        // The overlay clears by itself within 5 s.
        Phone.waitFor(() -> Phone.get(GameCanvas.class, GameCanvas.instance, "overlayScreen") == null, 5000);
        // Records > Select level (shown once a game was started) > first section
        GameCanvas.gameStarted = true;
        Menu main = (Menu) Phone.get(GameCanvas.class, GameCanvas.instance, "currentScreen");
        while (main.focusedItem != 3) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(13, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(16, 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(17, 5);
        assertEquals(0, Game.levelIndex);
        Phone.press('*');
        // '*' steps from level index 0 to 1 and sets item image mode 1 to 0.
        Phone.waitFor(() -> Game.levelIndex == 1 && Assets.game.itemImageMode[1] == 0, 2000);
        // nothing is saved while the code was used, though section select saves on entry
        assertArrayEquals(saved, Device.loadRecordBytes("gamedata"));
    }
}
