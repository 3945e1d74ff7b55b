import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts DCMonsters in MicroEmulator's headless host inside the test JVM and feeds it
 * keys on the MIDlet's own event thread, so they interleave with the frame loop as on a phone.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Check {
        boolean holds();
    }

    /** Boots the MIDlet; each test class runs in a JVM of its own (surefire reuseForks=false). */
    static void start() {
        // The system class loader makes the MIDlet's classes the same ones the test reads, so
        // statics such as GameCanvas.instance and Game.phase are shared.
        Headless.main(new String[] { "--usesystemclassloader", "DCMonsters" });
        waitFor(() -> GameMidlet.instance != null, 10000);
    }

    static void press(final int key) {
        // Press and release are queued together on the event thread, so the game sees both between
        // frames rather than mid-frame.
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            }
        });
        // Gives the frame loop time to act on one key before the next press arrives.
        sleep(150);
    }

    /** A private field of target (an instance of c, or null for a static field). */
    static Object get(Class c, Object target, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            // Checked reflection errors become unchecked, so a wrong field name fails the test at
            // once.
            throw new RuntimeException(e);
        }
    }

    /** GameCanvas's current flow state. */
    static int state() {
        return ((Integer) get(GameCanvas.class, GameCanvas.instance, "currentState")).intValue();
    }

    /** Waits until the flow is in state s with its screen set up (soft key cmd in use, or -1). */
    static void waitState(final int s, final int cmd) {
        // GameCanvas.instance is null until loading ends; keyToIndex(cmd) >= 0 means command cmd
        // is on a soft key.
        waitFor(() -> GameCanvas.instance != null && state() == s && (cmd < 0 || Device.keyToIndex(cmd) >= 0), 20000);
    }

    /** Moves the current menu's focus to item slot, then fires. */
    static void choose(int slot) {
        Menu m = (Menu) get(GameCanvas.class, GameCanvas.instance, "currentScreen");
        // Bounded at 20 presses so an unreachable slot cannot loop forever; FIRE is pressed
        // whatever the focus then is.
        for (int i = 0; i < 20 && m.focusedItem != slot; i++) {
            press(m.focusedItem < slot ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Answers the sound prompt (left soft key = yes) and waits for the main menu. */
    static void toMenu(final boolean sound) {
        // The prompt is up once command 2 sits on soft key index 0.
        waitFor(() -> Device.keyToIndex(2) == 0, 8000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(0, 0);
    }

    static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            // An AssertionError makes a timeout a test failure.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
