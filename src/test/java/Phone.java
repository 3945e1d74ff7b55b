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
        Headless.main(new String[] { "--usesystemclassloader", "DCMonsters" });
        waitFor(new Check() {
            public boolean holds() {
                return GameMidlet.instance != null;
            }
        }, 10000);
    }

    static void press(final int key) {
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            }
        });
        sleep(150);
    }

    static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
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
