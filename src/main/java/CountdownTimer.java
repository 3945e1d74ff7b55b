/*
 * Runs a one-time notice made of three menu screens, driven by resource values read when it is
 * constructed: a link string, a timeout in seconds and a trial limit. When the limit is nonzero,
 * each construction raises a one-byte launch counter stored in record "pc", and passing the limit
 * selects screen 1. updateState is called each tick; it builds the screens on first use, switches
 * current to screens[state], and otherwise ticks the current menu and turns its action code into
 * an exit request, opening the link or closing the app. handleKey picks the state. Without a link
 * resource, both calls return at once.
 */
import javax.microedition.lcdui.Image;

public final class CountdownTimer implements Runnable {
    Menu current;

    /**
     * Index into screens (0, 1 or 2), set by the trial check and by handleKey.
     */
    int state = 0;

    int pauseCount;
    int timeoutMs;

    boolean exitRequested;

    private Menu[] screens;
    private String linkUrl;
    private int trialCount;
    private int trialLimit;
    private boolean linkEnabled;

    boolean hasLink;
    boolean finished;

    public CountdownTimer() {
        this.linkUrl = Device.findResource(10);
        this.hasLink = this.linkUrl != null;
        // Only the exact text "nolink" disables the link; a null link leaves this true, but
        // hasLink then stops updateState and handleKey early.
        this.linkEnabled = "nolink".equals(this.linkUrl) ? false : true;

        // Optional timeout in seconds.
        String timeoutString = Device.findResource(11);
        if (timeoutString != null) {
            int seconds = Integer.parseInt(timeoutString);
            // For example, "30" gives 30000 ms; a non-numeric value throws from parseInt out of
            // the constructor.
            this.timeoutMs = seconds * 1000;
        }

        // Optional trial counter limit.
        String trialString = Device.findResource(12);
        if (trialString != null) {
            this.trialLimit = Integer.parseInt(trialString);
            if (this.trialLimit != 0) {
                byte[] record;
                // On the first launch there is no record, so a fresh one-byte array is used and
                // the count starts from 0.
                if ((record = Device.loadRecordBytes("pc")) != null) {
                    this.trialCount = record[0];
                } else {
                    record = new byte[1];
                }

                this.trialCount++;

                // The count is stored as a signed byte, so 128 is saved as -128 and comes back
                // negative on the next launch.
                record[0] = (byte) this.trialCount;
                Device.saveRecord("pc", record, 1);
                // With limit 3, launches 1 to 3 keep state 0 and the fourth sets state 1.
                if (this.trialCount > this.trialLimit) this.state = 1;
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!this.hasLink) return false;

        if (key == 2) {
            Device.flush();

            // Key 2 goes back to screen 0 or 1 based on the trial count; key 4 shows screen 2.
            // True means the key was consumed.
            if (this.trialCount > this.trialLimit) this.state = 1;
            else this.state = 0;

            return true;
        } else if (key == 4) {
            this.exitRequested = false;
            this.state = 2;
            return true;
        }

        return false;
    }

    public final int updateState(int key) {
        if (!this.hasLink) return 2;
        if (this.finished) return 0;

        int result = 0;

        // Build screens on first tick.
        if (this.screens == null) buildScreens();

        // Update current menu or switch to the correct one.
        if (this.current == null || this.current != screens[state]) {
            this.current = screens[state];
            this.current.resetState();
        } else {
            int[] action;
            if ((action = this.current.tick(key)) != null) {
                // action[1] is the code placed in navIndices by buildScreens: 1 on screen 0, 24
                // for the link, 6 on screens 1 and 2, 5 on screen 2.
                if (action[1] == 1) {
                    this.exitRequested = true;
                    result = 4;
                } else if (action[1] == 24) {
                    GameMidlet.launchUrl(this.linkUrl);
                    this.finished = true;
                } else if (action[1] == 5) {
                    this.exitRequested = true;
                    result = 4;
                } else if (action[1] == 6) {
                    this.finished = true;
                }
            }
        }

        // Release resources if we are done.
        if (result != 0) {
            this.state = 0;
            Device.release();
            this.current = null;
            this.screens = null;
        }
        // finished stays set, so later calls return 0 at once; exceptions from destroyApp are
        // swallowed.
        if (this.finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final void run() {}

    public final void buildScreens() {
        String screen1 = Device.getText(-2);

        if (this.trialLimit > 0) {
            // Counts the current launch as remaining: limit 5 and count 2 give "4".
            String daysLeft = "" + (this.trialLimit - this.trialCount + 1);
            int daysRemaining = this.trialCount;
            int totalLimit = this.trialLimit;
            // Lines are joined with the two characters backslash and n, not a newline character.
            screen1 = screen1 + "\\n" + Device.format(Device.getText(-2), new String[] { daysLeft });
        }

        String screen2 = Device.getText(-2);

        String screen3;
        String screen4;

        // With the link enabled a dialog is shown and screen 1 gets extra text; otherwise screen 1
        // repeats screen 2's text after its own.
        if (this.linkEnabled) {
            Device.showDialog(24, 229, null, 0);
            screen3 = screen2 + "\\n" + Device.getText(-2);
            screen4 = Device.getText(-2);
        } else {
            screen4 = Device.getText(-2);
            screen3 = screen2 + "\\n" + screen4;
        }

        this.screens = new Menu[3];

        // Screen 0: message with a continue action.
        String menuTitle = Device.getText(-2);

        this.screens[0] = new Menu();
        this.screens[0].initItems(1, 2, 0);
        this.screens[0].setTitle(menuTitle, (Image) null, 1);
        this.screens[0].setItem(1, 1, screen1, (Image[]) null, 0);
        // Code 1 makes updateState request exit with result 4.
        this.screens[0].navIndices[0] = 1;
        this.screens[0].layout(Device.getWidth(), Device.getHeight(), false);

        // Screen 1: message with the optional link and an exit action.
        this.screens[1] = new Menu();
        this.screens[1].initItems(1, 2, 0);
        this.screens[1].setTitle(menuTitle, (Image) null, 1);
        this.screens[1].setItem(1, 1, screen3, (Image[]) null, 0);
        if (this.linkEnabled) this.screens[1].navIndices[0] = 24;
        this.screens[1].navIndices[1] = 6;
        this.screens[1].layout(Device.getWidth(), Device.getHeight(), false);

        // Screen 2: optional link, then exit or continue depending on the trial count.
        this.screens[2] = new Menu();
        this.screens[2].initItems(1, 2, 0);
        this.screens[2].setTitle(menuTitle, (Image) null, 1);
        this.screens[2].setItem(1, 1, screen4, (Image[]) null, 0);
        if (this.linkEnabled) this.screens[2].navIndices[0] = 24;

        // An expired trial offers code 6, which closes the app; otherwise code 5 exits normally.
        if (this.trialCount > this.trialLimit) this.screens[2].navIndices[1] = 6;
        else this.screens[2].navIndices[1] = 5;

        this.screens[2].layout(Device.getWidth(), Device.getHeight(), false);
    }

    public final String getLinkUrl() {
        if (!this.hasLink) return null;
        return Device.getText(-2);
    }

    public final int getBootState() {
        // Matches updateState: 4 with a link, 2 without.
        return this.hasLink ? 4 : 2;
    }
}
