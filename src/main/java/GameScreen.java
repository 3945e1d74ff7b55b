/*
 * Runs the game's main screen on the lcdui Graphics API. update steps a small state machine: state
 * 0 restarts the Game, state 1 steps Game each frame, and state 2 reports that the game ended.
 * paint draws the game with any overlay on top, and handleKey turns key events into flag bits, a
 * queued key code and Game or Controller calls. openScreen builds an overlay Menu, or starts a
 * Board dialogue scene for types 9 and 10, and records its kind in screenType. configure must run
 * steps 0, 1 and 2 in that order before the first update, because step 1 fills the text and sprite
 * tables that openScreen and paint index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

    /**
     * Static bitmask set on key press and cleared on release: actions 52, 54, 50 and 56 set bits
     * 1, 2, 4 and 8, and action 53 sets bit 16. The screenType 0 branch of update reads bit 16 to
     * request a pause.
     */
    private static int     keyFlags;
    /**
     * Holds the same bits as keyFlags, but clearKeys resets this one on every state change while
     * keyFlags keeps its bits.
     */
    private int            pressedFlags;
    /**
     * Key code queued by handleKey for the next update to act on; -1 means nothing is queued.
     */
    private int            pendingKey      = -1;
    /**
     * The soft key that setSoftKeys marked as the default. Action 53 copies it into pendingKey, so
     * that key does the same as pressing this soft key.
     */
    private static int     savedKey        = -1;
    private int            state;
    /**
     * -1 means no transition is pending. Any other value is applied at the start of the next
     * update, which then returns without running a frame.
     */
    private int            nextState;
    /**
     * Milliseconds gathered since the last frame that was processed; reset to 0 each time a frame
     * runs.
     */
    private int            elapsed;
    /**
     * Gates the number-key selections during Game.phase 7. Only enableInput sets it, and nothing
     * in this class sets it back to false.
     */
    private boolean        inputEnabled;
    /**
     * Set whenever the soft keys must be rebuilt; update calls setSoftKeys once and then clears
     * it.
     */
    private static boolean dirty;

    /**
     * When set while update reaches the end-of-game path, state 1 is scheduled again.
     */
    public static boolean  quitRequested;

    /**
     * The constructor assigns its first font here, the second to smallFont and the third to font;
     * the fields are not in parameter order.
     */
    private static TextFont display;
    public static TextFont font;
    private static TextFont smallFont;

    /**
     * screenWidth and screenHeight are refreshed at the start of each update. The blank fill in
     * paint uses them, so they stay at 0 until update has run once.
     */
    public static int      screenWidth;
    public static int      screenHeight;
    public static boolean  animating;
    /**
     * While true, paint fills the screen with black instead of drawing the game.
     */
    public static boolean  suspended;

    /**
     * 1 marks a timed dialog that closes once timeLeft runs out; 2 marks a result dialog that
     * closes on a key. Any nonzero value stops the game step while a banner menu is open.
     */
    private static int     dialogType;

    /**
     * Phase of the banner animation: 0 grows the bar, 1 holds it and 2 shrinks it before closing.
     */
    private static int     animPhase;

    /**
     * The type last passed to openScreen, or -1 after closeScreen; update, paint, handleKey and
     * setSoftKeys all branch on it.
     */
    private static int     screenType;

    public static Menu     currentMenu;

    private static int     timeoutMs;
    /**
     * Copied from timeoutMs when a dialog opens, then counted down only in animPhase 1 of type 1
     * dialogs.
     */
    private static int     timeLeft;

    /**
     * 6 by 6 stage titles indexed [Game.world][Game.stage] by the stage-intro dialog.
     */
    private static String[][] messageTable;
    /**
     * Filled by configure step 1. Slots 6 and 12 to 17 stay null, and openScreen reads only filled
     * slots.
     */
    private static String[] messages;
    /**
     * Nine sprites that GfxUtil.drawPanel uses to draw the sliding banner bar.
     */
    public static Sprite[] boardTiles;
    /**
     * Indexed by level - 1 on screen type 3, so level must be 1 to 3 while that screen is open.
     */
    private static Sprite[] modeIcons;
    private static Sprite[] cornerIcons;
    private static Sprite[] barIcons;
    private static Sprite  divider;

    /**
     * Corner icon indices chosen by openScreen: 3 and 2 for type 3, 1 and 4 for type 8.
     */
    private static int     leftIconIndex;
    private static int     rightIconIndex;
    /**
     * Current vertical size of the banner bar. Its full size is the font height times the number
     * of label lines plus one.
     */
    private static int     barWidth;
    private static int     animElapsed;
    /**
     * Length in milliseconds of both the grow phase and the shrink phase.
     */
    private static int     animDuration    = 600;
    /**
     * Its value becomes slideOffset, the vertical shift of the banner during animPhase 0 and 2.
     */
    private static Slider  slideA          = new Slider();
    private static int     slideOffset;
    private static Slider  slideB          = new Slider();

    public static int      hudX;
    public static int      score;
    public static int      level;
    public static int      bonusCount;
    public static boolean  completed;
    public static int      lives;
    public static int      maxLives;
    public static int      tick;
    public static int      counter;
    /**
     * The outer length is fixed when the class initialises, from Config.stageTable.length. The
     * rows are sized per world by the constructor, so Config.stageTable must be ready before this
     * class loads.
     */
    public static int[][]  completionCounts = new int[Config.stageTable.length][];
    public static int[][]  timeCounts       = new int[Config.stageTable.length][];
    public static int      sceneCount;

    /**
     * Every sprite made by loadImage is appended here; nothing in this class removes entries.
     */
    private static Vector  cachedImages;

    public GameScreen(TextFont f1, TextFont f2, TextFont f3)
    {
        // Each construction allocates fresh rows, so any counters already loaded into these static
        // arrays are reset to zero.
        for (int row = 0; row < completionCounts.length; ++row)
        {
            completionCounts[row] = new int[Config.stageTable[row].length];
        }

        for (int row = 0; row < timeCounts.length; ++row)
        {
            timeCounts[row] = new int[Config.stageTable[row].length];
        }

        display = f1;
        font = f3;
        smallFont = f2;
    }

    /**
     * Called with steps 0, 1 and 2 in turn; each step does a separate slice of the setup.
     */
    public final void configure(int step)
    {
        if (step == 0)
        {

            // Game.load is called with parts 0 through 6.
            for (int part = 0; part < 7; ++part)
            {
                Game.load(part);
            }

        }
        else if (step == 1)
        {

            (messageTable = new String[6][6])[0][0] = Device.getText(155);
            // Row r, column c takes text id 155 + 6r + c. For example, [2][3] gets 155 + 12 + 3 =
            // 170.
            messageTable[0][1] = Device.getText(156);
            messageTable[0][2] = Device.getText(157);
            messageTable[0][3] = Device.getText(158);
            messageTable[0][4] = Device.getText(159);
            messageTable[0][5] = Device.getText(160);
            messageTable[1][0] = Device.getText(161);
            messageTable[1][1] = Device.getText(162);
            messageTable[1][2] = Device.getText(163);
            messageTable[1][3] = Device.getText(164);
            messageTable[1][4] = Device.getText(165);
            messageTable[1][5] = Device.getText(166);
            messageTable[2][0] = Device.getText(167);
            messageTable[2][1] = Device.getText(168);
            messageTable[2][2] = Device.getText(169);
            messageTable[2][3] = Device.getText(170);
            messageTable[2][4] = Device.getText(171);
            messageTable[2][5] = Device.getText(172);
            messageTable[3][0] = Device.getText(173);
            messageTable[3][1] = Device.getText(174);
            messageTable[3][2] = Device.getText(175);
            messageTable[3][3] = Device.getText(176);
            messageTable[3][4] = Device.getText(177);
            messageTable[3][5] = Device.getText(178);
            messageTable[4][0] = Device.getText(179);
            messageTable[4][1] = Device.getText(180);
            messageTable[4][2] = Device.getText(181);
            messageTable[4][3] = Device.getText(182);
            messageTable[4][4] = Device.getText(183);
            messageTable[4][5] = Device.getText(184);
            messageTable[5][0] = Device.getText(185);
            messageTable[5][1] = Device.getText(186);
            messageTable[5][2] = Device.getText(187);
            messageTable[5][3] = Device.getText(188);
            messageTable[5][4] = Device.getText(189);
            messageTable[5][5] = Device.getText(190);
            (messages = new String[23])[0] = Device.getText(192);
            messages[1] = Device.getText(191);
            messages[2] = Device.getText(104);
            messages[3] = Device.getText(105);
            messages[4] = Device.getText(106);
            messages[5] = Device.getText(107);
            messages[7] = Device.getText(200);
            messages[8] = Device.getText(108);
            messages[9] = Device.getText(109);
            messages[10] = " stars";
            messages[11] = Device.getText(109);
            messages[18] = Device.getText(108);
            messages[19] = Device.getText(194);
            messages[20] = Device.getText(193);
            messages[21] = Device.getText(136);
            messages[22] = Device.getText(137);
            // sprites are loaded by resource id
            (boardTiles = new Sprite[9])[0] = loadImage(131078, true);
            boardTiles[1] = loadImage(131080, true);
            boardTiles[2] = loadImage(65732, true);
            boardTiles[3] = loadImage(131081, true);
            boardTiles[4] = loadImage(131089, true);
            boardTiles[5] = loadImage(131073, true);
            boardTiles[6] = loadImage(131076, true);
            boardTiles[7] = loadImage(131075, true);
            boardTiles[8] = loadImage(131072, true);
            (modeIcons = new Sprite[3])[0] = loadImage(65724, true);
            modeIcons[1] = loadImage(65725, true);
            modeIcons[2] = loadImage(65726, true);
            (cornerIcons = new Sprite[5])[0] = loadImage(-1, true);
            cornerIcons[1] = loadImage(131079, true);
            cornerIcons[2] = loadImage(65723, true);
            cornerIcons[3] = loadImage(65722, true);
            cornerIcons[4] = loadImage(131077, true);
            (barIcons = new Sprite[9])[0] = loadImage(65672, true);
            barIcons[1] = loadImage(65673, true);
            barIcons[2] = loadImage(65674, true);
            barIcons[3] = loadImage(65669, true);
            barIcons[4] = loadImage(65675, true);
            barIcons[5] = loadImage(65676, true);
            barIcons[6] = loadImage(65679, true);
            barIcons[7] = loadImage(65678, true);
            barIcons[8] = loadImage(65677, true);
            // This sprite is not kept in a field, but loadImage still appends it to cachedImages.
            loadImage(65671, true);
            divider = loadImage(131074, true);

        }
        else if (step == 2)
        {

            nextState = -1;
            pendingKey = -1;
            // Ending at 0 makes the first update apply state 0, which calls Game.restart.
            nextState = 0;

        }
    }

    /**
     * Board.sprites is set to null after its sprites are released, so a second call skips that
     * loop. Board.script and Board.slots become null too, so Board.start must run again before
     * screens 9 or 10 are updated or painted.
     */
    public static void releaseResources()
    {
        if (Board.sprites != null)
        {

            for (int index = 0; index < Board.sprites.size(); ++index)
            {
                ((Sprite) Board.sprites.elementAt(index)).release();
            }

            Board.sprites = null;
        }

        Board.backgrounds = null;
        Board.characters = null;
        Board.frameTiles = null;
        Board.speakerIcons = null;
        Board.lines = null;
        Board.lineSpeakers = null;
        Board.speakerNames = null;
        Board.script = null;
        Board.slots = null;
        Board.sceneData = null;

        Game.release();
        Controller.release();
        SceneController.release();
        Effects.release();
        Viewport.unload();
        Scores.release();
        Hud2.release();
        Cleanup.release();

        // Runs only after every reference above has been dropped, so the collector can reclaim
        // them.
        System.gc();
    }

    /**
     * Returns 0 for an ordinary call, 1 when key 9 is queued, 2 when mode 2 gets key 14 or the
     * game has ended, and 3 when a result dialog is left with key 23.
     */
    public final int update(int delta)
    {
        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();
        // A pending transition uses up the whole call: the delta is not added to elapsed, and no
        // frame runs.
        if (nextState != -1)
        {

            switch (nextState)
            {
                case 0:
                    Game.restart();
                    break;
                case 1:
                    // Entering state 1 shows the game again; control then falls into the default
                    // break.
                    suspended = false;
                default:
                    break;
            }

            state = nextState;
            nextState = -1;
            // Clearing keys here stops input from the previous state carrying over. The soft keys
            // are rebuilt because their set depends on state.
            clearKeys();
            setSoftKeys();
            return 0;
        }
        else
        {

            if (dirty)
            {
                setSoftKeys();
                dirty = false;
            }

            if (pendingKey != -1)
            {
                // The key is copied and the queue cleared before acting, so each queued key is
                // handled once.
                int key = pendingKey;
                clearKeys();
                if (key == 9)
                {

                    return 1;
                }

                if (Game.mode == 2 && key == 14)
                {
                    closeScreen();
                    return 2;
                }

                boolean leaveGame = false;
                if (currentMenu != null)
                {
                    switch (screenType)
                    {
                        case 0:
                            // && binds tighter than ||, so a pause is requested either for key 14
                            // in mode 0 with startIndex 0, or whenever bit 16 is set in keyFlags,
                            // in any mode.
                            if (Game.mode == 0 && Game.startIndex == 0 && key == 14 || (keyFlags & 16) != 0)
                            {
                                Game.pauseRequested = true;
                            }
                            break;
                        case 3:
                        case 8:
                            if (key == 1)
                            {
                                // Key 1 hides the game unless Game.finished is set, clears the
                                // soft keys and starts closing the dialog.
                                if (!Game.finished)
                                {
                                    suspended = true;
                                }

                                Device.reset();
                                startSlide();
                            }
                            else if (key == 23)
                            {
                                // Key 23 also hides the game and closes the dialog, then returns 3
                                // below.
                                suspended = true;
                                Device.reset();
                                startSlide();
                                leaveGame = true;
                            }
                            break;
                        case 6:
                            if (key == 1)
                            {
                                startSlide();
                            }
                            break;
                        case 7:
                            if (key == 14)
                            {
                                startSlide();
                            }
                    }
                }

                if (leaveGame)
                {
                    return 3;
                }
            }

            // Frames run only once at least 16 ms have built up. For example, deltas of 10 and 10
            // return 0 first, then run one frame with frameTime 20.
            elapsed += delta;
            if (elapsed < 16)
            {
                return 0;
            }
            else
            {
                // the frame step is capped so long pauses do not skip animations
                int frameTime;
                // For example, 500 ms of gathered time gives a 333 ms step; because elapsed is
                // reset to 0, the other 167 ms are dropped, not carried forward.
                if ((frameTime = elapsed) > 333)
                {
                    frameTime = 333;
                }

                elapsed = 0;
                delta = frameTime;
                boolean skipFrame = false;
                if (screenType == 9 || screenType == 10)
                {
                    // A skip request jumps the dialogue straight to its final state 4.
                    if (Board.skipRequested)
                    {
                        Board.setState(4);
                    }

                    switch (Board.state)
                    {
                        case 1:
                            // In state 1, transitionMode 0 opens the text at once, while mode 1
                            // waits until transitionTime drops below 0.
                            switch (Board.transitionMode)
                            {
                                case 0:
                                    Board.setState(2);
                                    break;
                                case 1:
                                    if ((Board.transitionTime -= delta) < 0)
                                    {
                                        Board.setState(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            Board.textBox.update(delta);
                            break;
                        case 3:
                            switch (Board.transitionMode)
                            {
                                case 0:
                                    // After the last script line the scene finishes; otherwise the
                                    // step advances. For example, a script of 3 lines at step 2
                                    // gives 2 + 1 == 3, so the scene moves to state 4.
                                    if (Board.step + 1 == Board.script[Board.scene].length)
                                    {
                                        Board.setState(4);
                                        break;
                                    }

                                    Board.step++;
                                    Board.setState(1);
                                    break;
                                case 1:
                                    if ((Board.transitionTime -= delta) < 0)
                                    {
                                        if (Board.step + 1 == Board.script[Board.scene].length)
                                        {
                                            Board.setState(4);
                                        }
                                        else
                                        {
                                            Board.step++;
                                            Board.setState(1);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            Board.skipRequested = false;
                            break;
                        default:
                            break;
                    }

                    // For these screen types openScreen creates no Menu, so startSlide just closes
                    // the screen and the game step runs in the same frame. Until then every frame
                    // is skipped, so Game does not update during dialogue.
                    if (Board.state == 4)
                    {
                        startSlide();
                    }
                    else
                    {
                        skipFrame = true;
                    }
                }
                else
                {
                    if (screenType == 3)
                    {
                        modeIcons[level - 1].update(delta);
                    }

                    if (currentMenu != null)
                    {
                        currentMenu.tick(delta);
                        // Result dialogs (style 8) have no bar animation and do not stop the game
                        // step.
                        if (currentMenu.styleId != 8)
                        {
                            int fullWidth;
                            // For example, with a 12 px font and 2 label lines the full bar is 36.
                            // At 300 ms into phase 0 it is 300 * 36 / 600 = 18.
                            barWidth = fullWidth = font.getHeight() * (currentMenu.itemWrappedLabels.length + 1);
                            switch (animPhase)
                            {
                                case 0:
                                    if ((animElapsed += delta) >= animDuration)
                                    {
                                        animPhase = 1;
                                    }
                                    else
                                    {
                                        barWidth = animElapsed * fullWidth / animDuration;
                                    }

                                    slideOffset = slideA.getValue();
                                    slideB.getValue();
                                    break;
                                case 1:
                                    slideOffset = 0;
                                    // Only type 1 dialogs time out, and only in phase 1. A 1000 ms
                                    // dialog starts shrinking on the first frame after timeLeft
                                    // goes below 0.
                                    if (dialogType == 1 && (timeLeft -= delta) < 0)
                                    {
                                        startSlide();
                                    }
                                    break;
                                case 2:
                                    if ((animElapsed += delta) > animDuration)
                                    {
                                        // Returning here skips the game step for the frame in
                                        // which the dialog closes.
                                        closeScreen();
                                        return 0;
                                    }

                                    // Mirrors the growth: at 150 ms into phase 2 a 36 px bar is 36
                                    // - 9 = 27.
                                    barWidth = fullWidth - animElapsed * fullWidth / animDuration;
                                    slideOffset = slideA.getValue();
                                    slideB.getValue();
                            }

                            skipFrame = dialogType != 0;
                        }
                    }
                }

                if (skipFrame)
                {
                    return 0;
                }

                switch (state)
                {
                    case 0:
                        // Game.restart already ran when state 0 was entered, so the next update
                        // only moves to state 1.
                        nextState = 1;
                        return 0;
                    case 1:
                        // A true result ends the game. Control leaves the switch to the quit check
                        // and returns 2.
                        if (Game.update(frameTime))
                        {
                            nextState = 2;
                            break;
                        }

                        // A pause sets Game.paused and schedules state 0, whose transition calls
                        // Game.restart.
                        if (Game.pauseRequested)
                        {
                            Game.paused = true;
                            Game.pauseRequested = false;
                            nextState = 0;
                        }
                        return 0;
                    case 2:
                        break;
                    default:
                        return 0;
                }

                if (quitRequested)
                {
                    nextState = 1;
                }

                // Reached for state 2 on every frame, and for the frame in which Game.update ends
                // the game.
                return 2;
            }
        }
    }

    /**
     * Draws the game and its overlays only in state 1 while not suspended; otherwise it blanks the
     * screen.
     */
    public final void paint(Graphics g)
    {
        if (state == 1 && !suspended)
        {
            Game.paint(g);
            if (screenType == 9 || screenType == 10)
            {
                int width = Device.getWidth();
                int height = Device.getHeight();
                int tallest = 0;
                if (Board.state != 0 && Board.state != 4)
                {

                    for (int slot = 0; slot < Board.slots.length; ++slot)
                    {
                        if (Board.slots[slot] != -1)
                        {
                            Sprite character = Board.characters[Board.slots[slot]];
                            // shift moves a character away from its anchor: slot 0 moves left by
                            // shift and slot 1 moves right, both from anchors at the screen edges.
                            int shift = 0;
                            if (Board.state == 3 && Board.step + 1 == Board.script[Board.scene].length)
                            {
                                // On the last line the shift grows as transitionTime runs down. A
                                // 80 px sprite with 250 of 1000 ms left gives 80 - 20 = 60, so
                                // both characters slide out. transitionDuration must not be 0.
                                shift = character.getWidth() - character.getWidth() * Board.transitionTime / Board.transitionDuration;
                            }

                            switch (slot)
                            {
                                case 0:
                                    switch (Board.transitionMode)
                                    {
                                        case 1:
                                            if (Board.state == 1 && Board.script[Board.scene][Board.step][2] == slot)
                                            {
                                                // In mode 1 the speaking character starts shifted by
                                                // its full width and reaches 0 as the intro timer
                                                // runs out.
                                                shift = character.getWidth() * Board.transitionTime / Board.transitionDuration;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    character.draw(0 - shift, height);
                                    break;
                                case 1:
                                    switch (Board.transitionMode)
                                    {
                                        case 1:
                                            if (Board.state == 1 && Board.script[Board.scene][Board.step][2] == slot)
                                            {
                                                shift = character.getWidth() * Board.transitionTime / Board.transitionDuration;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    character.draw(width + shift, height);
                                    break;
                                default:
                                    break;
                            }

                            // The tallest character sets how much height the text box leaves free.
                            tallest = Math.max(tallest, character.getHeight());
                        }
                    }
                }

                if (Board.state == 2)
                {
                    // For example, at 240 by 320 with a 150 px character: top = 182, and the box
                    // is at (12, 16) with size 216 by 138.
                    int top = tallest + height * 10 / 100;
                    int boxX = width * 5 / 100;
                    int boxY = height * 5 / 100;
                    int boxWidth = width * 90 / 100;
                    int boxHeight = height - top;
                    int textX = boxX;
                    int textY = boxY;
                    if (Board.frameTiles != null)
                    {
                        int tileWidth = Board.frameTiles[4].getWidth();
                        int tileHeight = Board.frameTiles[4].getHeight();
                        // Columns and rows are rounded up. A 216 px box with 20 px tiles needs 11
                        // columns.
                        int columns = boxWidth / tileWidth;
                        if (boxWidth % tileWidth != 0)
                        {
                            ++columns;
                        }

                        int rows = boxHeight / tileHeight;
                        if (boxHeight % tileHeight != 0)
                        {
                            ++rows;
                        }

                        // frame tiles form a 3x3 grid: corners, edges and the centre at index 4
                        for (int row = 0; row < rows; ++row)
                        {
                            for (int column = 0; column < columns; ++column)
                            {
                                int offsetX = column * tileWidth;
                                int offsetY = row * tileHeight;
                                // Inner tiles are clipped so they stop where the last column or
                                // row begins. That tile is pinned to the box edge and drawn with a
                                // full-screen clip, so the overrun from rounding up stays hidden.
                                int clipWidth = boxX + boxWidth - tileWidth;
                                int clipHeight = boxY + boxHeight - tileHeight;
                                // Index 4 moves by -1 or +1 on the left or right column and by -3
                                // or +3 on the top or bottom row. The top-left tile is 0 and the
                                // bottom-right tile is 8.
                                int tile = 4;
                                if (column == 0)
                                {
                                    --tile;
                                }
                                else if (column == columns - 1)
                                {
                                    ++tile;
                                    offsetX = boxWidth - tileWidth;
                                    clipWidth = Device.getWidth();
                                }

                                if (row == 0)
                                {
                                    tile -= 3;
                                }
                                else if (row == rows - 1)
                                {
                                    tile += 3;
                                    offsetY = boxHeight - tileHeight;
                                    clipHeight = Device.getHeight();
                                }

                                g.setClip(0, 0, clipWidth, clipHeight);
                                Board.frameTiles[tile].draw(g, boxX + offsetX, boxY + offsetY);
                            }
                        }

                        textX = boxX + tileWidth;
                        textY = boxY + tileHeight;
                        // Restores the full-screen clip left narrowed by the tile loop.
                        g.setClip(0, 0, Device.getWidth(), Device.getHeight());
                        if (Board.speakerNames != null)
                        {
                            int speaker = Board.script[Board.scene][Board.step][2];
                            // The speaker icon is centred on the box and drawn at the top of the
                            // bottom border row.
                            int iconX = boxX + (boxWidth >> 1) - (Board.speakerIcons[speaker].getWidth() >> 1);
                            Board.speakerIcons[speaker].draw(g, iconX, boxY + boxHeight - tileHeight);
                        }
                    }
                    else
                    {
                        g.setColor(Board.boxColor);
                        g.fillRect(boxX, boxY, boxWidth, boxHeight);
                        g.setColor(0);
                        // lcdui drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted
                        // to keep the outline inside the filled area.
                        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                    }

                    // The text starts inside the frame.
                    Board.textBox.paint(g, textX, textY);
                }
            }

            if (currentMenu != null)
            {
                int width = Device.getWidth();
                int height = Device.getHeight();
                int menuWidth = currentMenu.width;
                int menuHeight = currentMenu.height;
                if (currentMenu.styleId == 8)
                {
                    int top;
                    // Subtraction binds tighter than >>, so this is (height - menuHeight) / 2. For
                    // example, 320 and 200 give 60.
                    currentMenu.setOrigin(0, top = height - menuHeight >> 1, width, menuHeight);
                    currentMenu.paint(g);
                    if (screenType == 3)
                    {
                        // The panel is the wider of the first label plus two bar-icon widths and
                        // four sixths of the screen, capped at the screen width. At 240 px, a 100
                        // px label plus 2 * 8 is 116, so the panel is 160.
                        int wanted = Math.max(font.getStringWidth(currentMenu.itemWrappedLabels[0][0]) + (barIcons[0].getWidth() << 1), (width << 2) / 6);
                        int panelWidth = Math.min(wanted, width);
                        GfxUtil.drawPanel(g, barIcons, (width >> 1) - (panelWidth >> 1), top + currentMenu.titleBarHeight, panelWidth, font.getHeight() << 1, 13806864, 9202186);
                        divider.draw(g, (width >> 1) + (panelWidth >> 1) - (barIcons[0].getWidth() << 1), top + currentMenu.titleBarHeight + (font.getHeight() << 1) - barIcons[0].getHeight());
                        font.drawString(g, currentMenu.itemWrappedLabels[0][0], width >> 1, top + currentMenu.titleBarHeight + (font.getHeight() >> 1), 17);
                        if (currentMenu.itemWrappedLabels.length > 1)
                        {
                            for (int line = 1; line < currentMenu.itemWrappedLabels.length; ++line)
                            {
                                smallFont.drawString(g, currentMenu.itemWrappedLabels[line][0], width >> 1, top + currentMenu.titleBarHeight + divider.getHeight() + font.getHeight() + smallFont.getHeight() * ((line << 1) - 1) / 2, 17);
                            }
                        }
                    }
                    else
                    {
                        // Needs at least two label lines; both result dialogs that openScreen
                        // builds have two.
                        font.drawString(g, currentMenu.itemWrappedLabels[0][0], width >> 1, top + currentMenu.titleBarHeight + (font.getHeight() >> 1), 17);
                        smallFont.drawString(g, currentMenu.itemWrappedLabels[1][0], width >> 1, top + currentMenu.titleBarHeight + (smallFont.getHeight() << 1), 17);
                    }

                    cornerIcons[leftIconIndex].draw(g, 0, top + menuHeight);
                    cornerIcons[rightIconIndex].draw(g, width, top + menuHeight);
                    if (screenType == 3)
                    {
                        modeIcons[level - 1].draw(g, width >> 1, top + menuHeight - (modeIcons[level - 1].getHeight() >> 1));
                    }
                }
                else
                {
                    int left = width - menuWidth >> 1;
                    int top = height - menuHeight >> 1;
                    int textHeight = font.getHeight() * currentMenu.itemWrappedLabels.length;
                    // The bar spans the full width and is centred vertically on barWidth, shifted
                    // by slideOffset.
                    GfxUtil.drawPanel(g, boardTiles, 0, (height >> 1) - (barWidth >> 1) + slideOffset, width, barWidth, 13806864, 9202186);
                    // Labels appear only once the bar is taller than the text. With 2 lines at 12
                    // px, barWidth must pass 24, which takes 417 ms of growth.
                    if (barWidth > textHeight)
                    {
                        currentMenu.paintAt(g, left, top + slideOffset);
                    }
                }
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

    }

    public final void handleKey(int key, int type)
    {
        // During dialogue, action 53 on type 0 or key 15 on type 3 ends the shown text, and key 14
        // on type 3 asks to skip. Other keys go to the text box while it is shown.
        if (screenType == 9 || screenType == 10)
        {
            int action = Device.getGameAction(key);
            if (type == 0 && action == 53 || type == 3 && key == 15)
            {
                if (Board.state == 2)
                {
                    Board.setState(3);
                }
            }
            else if (type == 3 && key == 14)
            {
                Board.skipRequested = true;
            }
            else if (Board.state == 2 && Board.textBox != null)
            {
                Board.textBox.handleKey(key, type);
            }
        }

        if (currentMenu != null)
        {
            // The open menu receives every event, as well as the handling below.
            currentMenu.handleKey(key, type);
        }

        if (type == 0 || type == 1)
        {
            int action = Device.getGameAction(key);
            int flag = 0;
            switch (action)
            {
                case 50:
                    flag = 4;
                    break;
                case 52:
                    flag = 1;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 56:
                    flag = 8;
                    break;
                // Both press and release copy savedKey into pendingKey, so the fire action queues
                // the current default soft key.
                case 53:
                    flag = 16;
                    pendingKey = savedKey;
            }

            if (type == 0)
            {
                // Type 0 sets the bit in both masks and type 1 clears it; other types do not reach
                // here.
                pressedFlags |= flag;
                keyFlags |= flag;
            }
            else
            {
                pressedFlags &= ~flag;
                keyFlags &= ~flag;
            }
        }
        else if (type == 3)
        {
            // Type 3 events are queued as they arrive, and update acts on them on its next call.
            pendingKey = key;
        }

        if (state == 1 && Game.phase == 7)
        {
            if (type == 0)
            {
                // Action 53 in phase 7 calls Game.onFire, whether or not input is enabled.
                if (Device.getGameAction(key) == 53)
                {
                    Game.onFire();
                }

                if (inputEnabled)
                {
                    if (key == 48)
                    {
                        // Key 48 clears the selection; the other listed keys pass fixed values to
                        // Controller.select.
                        Game.selection = 0;
                    }
                    else if (key == 49)
                    {
                        Controller.select(5);
                    }
                    else if (key == 50)
                    {
                        Controller.select(2);
                    }
                    else if (key == 51)
                    {
                        Controller.select(3);
                    }
                    else if (key == 52)
                    {
                        Controller.select(4);
                    }
                    else if (key == 54)
                    {
                        Controller.select(1);
                    }
                    else if (key == 55)
                    {
                        Controller.select(7);
                    }
                    else if (key == 56)
                    {
                        Controller.select(8);
                    }
                    else if (key == 57)
                    {
                        Controller.select(6);
                    }
                    else if (key == 35)
                    {
                        Controller.select(9);
                    }
                }
            }
        }
        else if (key == 14 && type == 3 && state == 1 && !Board.skipRequested && Game.mode == 0 && Game.startIndex == 0 && Game.phase <= 4)
        {
            // Key 14 pauses only in mode 0 with startIndex 0 and phase 4 or below, and not while a
            // scene skip is pending.
            Game.pauseRequested = true;
        }

    }

    public final void enableInput()
    {
        inputEnabled = true;
    }

    /**
     * Marking dirty makes the next update rebuild the soft keys.
     */
    public final void reset()
    {
        clearKeys();
        dirty = true;
        GameCanvas.instance.refresh();
    }

    public final void requestRestart()
    {
        dirty = true;
        // The restart itself happens in the next update, which applies state 0 and calls
        // Game.restart.
        nextState = 0;
    }

    /**
     * keyFlags is not cleared here, so bits for keys still held survive state changes.
     */
    private void clearKeys()
    {
        pendingKey = -1;
        savedKey = -1;
        pressedFlags = 0;
    }

    /**
     * Clears the soft keys, registers new ones and records in savedKey which key code fire should
     * queue.
     */
    private void setSoftKeys()
    {
        Device.reset();
        savedKey = -1;
        boolean handled = false;
        // Once a menu or a dialogue screen is up, the game's own soft keys are not added. Menu
        // types 2, 5 and 6 get none at all.
        if (currentMenu != null || screenType == 9 || screenType == 10)
        {
            switch (screenType)
            {
                case 0:
                    if (Game.mode == 2 || Game.mode == 0 && Game.startIndex == 0)
                    {
                        savedKey = 14;
                        Device.addSoftKey(14, 0);
                    }
                    break;
                case 3:
                case 8:
                    // Fire acts as key 1, which update treats as continuing past the result.
                    savedKey = 1;
                    Device.addSoftKey(23, 0);
                    Device.addSoftKey(savedKey, 0);
                    break;
                case 7:
                    savedKey = 14;
                    Device.addSoftKey(14, 0);
                    break;
                case 9:
                case 10:
                    Device.reset();
                    Device.addSoftKey(15, 0);
                    Device.addSoftKey(14, 0);
                    // Fire acts as key 15, which handleKey uses to end the shown text.
                    savedKey = 15;
            }

            handled = true;
        }

        if (handled)
        {
            return;
        }

        switch (state)
        {
            case 1:
                // During play the keys depend on mode and phase: mode 2 gets 14 and 9, phase 7
                // gets 9, and the pause conditions get 14.
                if (Game.phase > 0)
                {
                    if (Game.mode == 2)
                    {
                        Device.addSoftKey(14, 0);
                        Device.addSoftKey(9, 0);
                    }
                    else if (Game.phase == 7)
                    {
                        Device.addSoftKey(9, 0);
                    }
                    else if (Game.mode == 0 && Game.startIndex == 0 && Game.phase <= 4)
                    {
                        Device.addSoftKey(14, 0);
                    }
                }
        }

    }

    /**
     * Drops any open dialog first, then builds the new one and restarts the bar animation. Types 9
     * and 10 only start a Board scene.
     */
    public static void openScreen(int type)
    {
        closeScreen();
        screenType = type;
        dirty = true;
        String[] lines = null;
        String title = null;
        switch (type)
        {
            case 0:
                if (Game.mode == 0)
                {
                    if (Game.startIndex == 0)
                    {
                        // For example, startIndex 0 on a stage with 5 boxes formats messages[0]
                        // with "1" and "5".
                        lines = new String[]
                        {
                            messageTable[Game.world][Game.stage],
                            Device.format(messages[0], new String[]
                            {
                                "" + (Game.startIndex + 1), "" + Viewport.boxes[Game.stage].length
                            })
                        };
                    }
                    else
                    {
                        lines = new String[]
                        {
                            Device.format(messages[0], new String[]
                            {
                                "" + (Game.startIndex + 1), "" + Viewport.boxes[Game.stage].length
                            })
                        };
                    }
                }
                else if (Game.mode == 1)
                {
                    lines = new String[]
                    {
                        Device.format(messages[7], new String[]
                        {
                            "" + (Game.startIndex + Viewport.frameIndex)
                        })
                    };
                }
                else if (Game.mode == 2)
                {
                    lines = new String[]
                    {
                        messages[21]
                    };
                }

                dialogType = 1;
                timeoutMs = 1000;
                break;
            case 2:
                lines = new String[]
                {
                    messages[1]
                };
                dialogType = 1;
                timeoutMs = 750;
                break;
            case 3:
                title = messages[2];
                // For example, level 2 with score 1200 shows messages[4] and then messages[8] + "
                // 1200".
                lines = new String[]
                {
                    (new String[]
                    {
                        messages[3], messages[4], messages[5]
                    })[level - 1],
                    messages[8] + " " + score
                };
                dialogType = 2;
                leftIconIndex = 3;
                rightIconIndex = 2;
                Device.setDisplay(65553, -1);
                break;
            case 5:
                lines = new String[]
                {
                    messages[19]
                };
                dialogType = 1;
                timeoutMs = 2500;
                break;
            case 6:
                lines = new String[]
                {
                    messages[20]
                };
                dialogType = 1;
                timeoutMs = 2500;
                break;
            case 7:
                lines = new String[]
                {
                    messages[22]
                };
                dialogType = 1;
                timeoutMs = 5000;
                break;
            case 8:
                title = messages[2];
                lines = new String[]
                {
                    Device.format(messages[7], new String[]
                    {
                        "" + (Game.startIndex + Viewport.frameIndex)
                    }), messages[11] + " " + bonusCount
                };
                dialogType = 2;
                leftIconIndex = 1;
                rightIconIndex = 4;
                Device.setDisplay(65553, -1);
                break;
            case 9:
                // Returns before any Menu is built, so these screens have currentMenu null and no
                // timeout.
                Board.start(Game.sceneId);
                return;
            case 10:
                Device.setDisplay(65552, -1);
                Board.start(Game.sceneId);
                suspended = false;
                return;
            default:
                break;
        }

        // Result dialogs keep the previous timeoutMs, but as type 2 they never count it down.
        timeLeft = timeoutMs;
        currentMenu = new Menu();
        // Banner dialogs get two more rows than there are lines and style 2; result dialogs get
        // exactly one row per line and style 8.
        if (screenType != 3 && screenType != 8)
        {
            currentMenu.initItems(1, lines.length + 2, 3);
            currentMenu.setStyle(2);
        }
        else
        {
            currentMenu.initItems(1, lines.length, 1);
            currentMenu.setStyle(8);
        }

        if (title != null)
        {
            currentMenu.setTitle(title, (Image) null, 3);
        }

        for (int line = 0; line < lines.length; ++line)
        {
            currentMenu.setItemSprite(line, 1, lines[line], (Sprite) null, 0);
        }

        int width = Device.getWidth();
        Device.getHeight();
        currentMenu.setFonts(display, smallFont, font);
        TextFont textFont = font;
        int menuWidth = currentMenu.preferredWidth(width);
        // The starting height allows for every line plus two spare font lines.
        int menuHeight = currentMenu.computeHeight(menuWidth, (lines.length + 2) * textFont.getHeight());
        if (screenType == 3 || screenType == 8)
        {
            // The first layout gives currentMenu.height, which is then padded by the taller corner
            // icon. For example, 120 + max(20, 24) plus 12 for type 3 gives 156.
            currentMenu.layout(menuWidth, menuHeight, false);
            GameCanvas.instance.refresh();
            menuHeight = currentMenu.height + Math.max(cornerIcons[leftIconIndex].getHeight(), cornerIcons[rightIconIndex].getHeight());
            if (screenType == 3)
            {
                menuHeight += font.getHeight();
            }
        }
        else
        {
            menuHeight += font.getHeight();
        }

        currentMenu.layout(menuWidth, menuHeight, false);
        GameCanvas.instance.refresh();
        dirty = true;
        // Restarts the grow phase from an empty bar, with slideA starting at a quarter of the
        // screen height.
        animPhase = 0;
        barWidth = 0;
        animElapsed = 0;
        slideA.start(screenHeight >> 2, animDuration, false, 2);
        slideA.origin = 0;
        slideB.start(font.getHeight() * (currentMenu.itemWrappedLabels.length + 1), animDuration, false, 3);
    }

    /**
     * Always clears screenType; dirty is set only when a menu was actually open.
     */
    private static void closeScreen()
    {
        screenType = -1;
        if (currentMenu != null)
        {
            currentMenu = null;
            dirty = true;
        }

    }

    /**
     * Banner dialogs enter the shrink phase and close in update once it ends. Result dialogs, or
     * no dialog at all, close at once.
     */
    private static void startSlide()
    {
        if (currentMenu != null)
        {
            if (currentMenu.styleId != 8)
            {
                slideA.start(-(screenHeight >> 2), animDuration, false, 1);
                slideB.start(font.getHeight() * (currentMenu.itemWrappedLabels.length + 1), animDuration, false, 3);
                slideA.origin = screenHeight >> 2;
                animPhase = 2;
                animElapsed = 0;
            }
            else
            {
                closeScreen();
            }
        }
        else
        {
            closeScreen();
        }
    }

    public static void resetStats()
    {
        for (int row = 0; row < completionCounts.length; ++row)
        {
            for (int column = 0; column < completionCounts[row].length; ++column)
            {
                completionCounts[row][column] = 0;
                timeCounts[row][column] = 0;
                // These two are cleared inside the inner loop, so they are reset only when some
                // row has at least one stage.
                bonusCount = 0;
                completed = false;
            }
        }

    }

    /**
     * Reads the same layout saveStats writes: an int pair for each stage, row by row, then an int
     * and a boolean. Row lengths come from Config.stageTable, so the data must match its shape.
     */
    public static void loadStats(DataReader reader)
    {
        for (int row = 0; row < completionCounts.length; ++row)
        {
            for (int column = 0; column < completionCounts[row].length; ++column)
            {
                completionCounts[row][column] = reader.readInt();
                timeCounts[row][column] = reader.readInt();
            }
        }

        bonusCount = reader.readInt();
        completed = reader.readBoolean();
    }

    /**
     * For example, 2 worlds of 3 stages write 12 ints, then bonusCount and then completed.
     */
    public static void saveStats(DataReader writer)
    {
        for (int row = 0; row < completionCounts.length; ++row)
        {
            for (int column = 0; column < completionCounts[row].length; ++column)
            {
                writer.writeInt(completionCounts[row][column]);
                writer.writeInt(timeCounts[row][column]);
            }
        }

        writer.writeInt(bonusCount);
        writer.writeBoolean(completed);
    }

    public static int getCommandKey()
    {
        // Checked first, so on the last stage of a world in mode 0 this value wins even over an
        // open result dialog.
        if (Game.stage == Config.stageTable[Game.world].length - 1 && Game.mode == 0)
        {
            return 65552;
        }

        if (currentMenu != null)
        {
            switch (screenType)
            {
                case 3:
                case 8:
                    return 65553;
                default:
                    break;
            }
        }

        return 65551;
    }

    /**
     * Wraps the single id in an array for ImageLoader and keeps the new sprite in cachedImages.
     */
    private static Sprite loadImage(int resourceId, boolean cached)
    {
        int[] ids;
        (ids = new int[1])[0] = resourceId;
        Sprite sprite = new Sprite(ImageLoader.getSprites(ids), true);
        if (cachedImages == null)
        {
            cachedImages = new Vector();
        }

        cachedImages.addElement(sprite);
        return sprite;
    }
}
