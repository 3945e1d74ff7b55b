import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the exit screen ends the MIDlet through its destroy path. */
public class ExitTest {
    @Test
    public void exitScreenDestroysTheMidlet() {
        Phone.start();
        Phone.toMenu(false);
        Phone.choose(10);
        Phone.waitState(37, 6);
        // The right soft key answers the exit screen.
        Phone.press(Phone.RIGHT_SOFT);
        // Waits up to 5 s for the MIDlet's destroyed field.
        Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get(GameMidlet.class, GameMidlet.instance, "destroyed")), 5000);
    }
}
