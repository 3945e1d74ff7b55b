/*
 * Runs a static scripted sequence that shows captions in a sliding panel and moves through
 * numbered states according to Controller, Cleanup, Scores and Game values. update first drives
 * the panel animation (phase 0 hidden, 1 sliding in, 2 shown, 3 sliding out) and advances the
 * state machine only when that animation is idle. setState puts a caption in pendingText, which
 * the panel picks up on later updates. paint draws per-state hint sprites and then the panel.
 * loadImages for indexes 0 to 2 and loadStrings must run before update or paint, and release drops
 * every reference.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneController {

    /**
     * Takes the values 0 to 3 and 5 to 9 through setState.
     */
    private static int        state;
    /**
     * Used as the sub-step within the current state rather than as a time; each setState call
     * resets it to 0.
     */
    private static int        stepTimer;
    /**
     * Index into the Scores arrays of the spawned item that paint's hint follows; -1 means none.
     */
    private static int        targetIndex;
    private static Sprite     imageA;
    private static Sprite     imageB;
    private static Sprite     imageC;
    private static TextFont   font;
    private static String     currentText;
    private static String     pendingText;
    /**
     * Top of the caption panel: screenHeight when hidden, centerOffset when fully shown.
     */
    private static int        panelY;
    private static int        spacing;
    private static int        elapsed;
    private static int        centerOffset;
    private static int        screenHeight;
    private static String     titleHint;
    private static String     titleStart;
    private static String     titleIntro;
    private static String     titleEnd;
    private static String     titleAlarm;
    private static String     titleClear;
    private static String     titleGameOver;
    private static int        healthSnapshot;
    private static int        waitCount;
    /**
     * Panel animation phase, kept separate from state.
     */
    private static int        phase;
    public  static boolean    flashing;

    /**
     * Shared by the slide-in and slide-out phases; only one of them runs at a time.
     */
    private static Slider     tween = new Slider();
    private static Rect       bounds;
    /**
     * Every sprite made by loadImage is added here so release can release it.
     */
    private static Vector     listeners;

    /**
     * Each index fills one of the three sprite fields, and any other index does nothing. update
     * calls update on all three, so indexes 0, 1 and 2 must all be loaded first.
     */
    public static void loadImages(int index) {
        switch (index) {
            case 0:
                imageA = loadImage(65652, true);
                break;
            case 1:
                imageB = loadImage(65651, true);
                break;
            case 2:
                imageC = loadImage(65650, true);
                break;
        }
    }

    public static void release() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((Sprite) listeners.elementAt(i)).release();
            }
            listeners = null;
        }
        imageA       = null;
        imageB       = null;
        imageC       = null;
        font         = null;
        currentText  = null;
        pendingText  = null;
        titleHint    = null;
        titleStart   = null;
        titleIntro   = null;
        titleEnd     = null;
        titleAlarm   = null;
        titleClear   = null;
        titleGameOver = null;
        bounds       = null;
    }

    /**
     * reset(true) reads GameScreen.font, so that font must exist before this is called.
     */
    public static void loadStrings() {
        titleHint     = Device.getText(8);
        titleIntro    = Device.getText(138);
        titleStart    = Device.getText(139);
        titleEnd      = Device.getText(140);
        titleAlarm    = Device.getText(141);
        titleClear    = Device.getText(142);
        titleGameOver = Device.getText(143);
        reset(true);
    }

    /**
     * A partial reset clears only the sub-step, the flash flag and the wait counter. A full reset
     * also hides the panel and restarts the sequence at state 0.
     */
    public static void reset(boolean fullReset) {
        stepTimer  = 0;
        flashing   = false;
        waitCount  = 0;

        if (fullReset) {
            currentText = null;
            pendingText = null;
            font        = GameScreen.font;
            // The panel is two font lines tall. For example, a 12 px font gives 24; on a 320 px
            // screen with a 20 px soft-key bar, centerOffset is 320 - 20 - 24 = 276.
            spacing     = font.getHeight() << 1;
            int sh1     = Device.getHeight();
            int sh2     = Device.getSoftKeyHeight();
            centerOffset = sh1 - sh2 - spacing;
            screenHeight = Device.getHeight();
            panelY       = screenHeight;
            elapsed      = 0;
            phase        = 0;
            setState(0);
        }
    }

    /**
     * Every transition clears the sub-step and calls Hud2.reset. A changed pendingText makes the
     * panel slide out and then slide in with the new caption. Null pendingText (states 6 and 9)
     * leaves the panel hidden, and state 0 leaves it untouched.
     */
    private static void setState(int newState) {
        state     = newState;
        stepTimer = 0;
        Hud2.reset();

        switch (state) {
            case 0:
                return;
            case 1:
                pendingText = titleIntro;
                return;
            case 2:
                pendingText = titleStart;
                return;
            case 3:
                pendingText = titleEnd;
                return;
            case 5:
                pendingText = titleAlarm;
                return;
            case 6:
                pendingText = null;
                return;
            case 7:
                pendingText = titleClear;
                Controller.speed = 10;
                Controller.delay = 8000;
                return;
            case 8:
                pendingText = titleGameOver;
                healthSnapshot = Game.health;
                targetIndex    = -1;
                stepTimer      = 0;
                return;
            case 9:
                pendingText = null;
                break;
        }
    }

    /**
     * Returns true only in state 9, or in state 6 when Game.lives is 0. That state is kept, so
     * later calls keep returning true.
     */
    public static boolean update(int dt) {
        elapsed += dt;
        imageA.update(dt);
        imageB.update(dt);
        imageC.update(dt);

        switch (phase) {
            case 0:
                // Captions are compared by reference. This works because currentText and
                // pendingText are only ever assigned from the same title fields.
                if (currentText != pendingText) {
                    currentText = pendingText;
                    if (currentText != null) {
                        font.getStringWidth(currentText);
                        phase = 1;
                        // The tween covers screenHeight - centerOffset with its origin at
                        // centerOffset, and getValue supplies panelY each frame. The slide-out
                        // below uses the same span with different flags.
                        tween.start(screenHeight - centerOffset, 500, false, 2);
                        tween.origin = centerOffset;
                        return false;
                    }
                }
                break;
            case 1:
                if (!tween.isDone()) {
                    panelY = tween.getValue();
                    // Returning here while the panel moves means no state advances during a slide.
                    return false;
                }
                panelY = centerOffset;
                phase  = 2;
                return false;
            case 2:
                // The panel stays shown until pendingText changes. After sliding out it returns to
                // phase 0, which takes up the new caption on a later update.
                if (currentText == pendingText) {
                    break;
                }
                phase = 3;
                tween.start(screenHeight - centerOffset, 500, true, 1);
                tween.origin = centerOffset;
                return false;
            case 3:
                if (!tween.isDone()) {
                    panelY = tween.getValue();
                    return false;
                }
                panelY = screenHeight;
                phase  = 0;
                return false;
        }

        switch (state) {
            case 0:
                setState(1);
                break;
            case 1:
                // waitCount is 0 after reset, so the first frame with Controller.state == 2 raises
                // it to 1 and jumps to sub-step 2. The state then waits for Cleanup.pending to
                // rise above 0, then waits for it to fall back to 0, and moves to state 2.
                if (stepTimer == 0) {
                    if (Controller.state == 2) {
                        waitCount++;
                        if (waitCount >= 1) {
                            stepTimer = 2;
                        } else {
                            stepTimer++;
                        }
                    }
                } else if (stepTimer == 1) {
                    if (Controller.state != 2) {
                        stepTimer = 0;
                    }
                } else if (stepTimer == 2) {
                    if (Cleanup.pending > 0) stepTimer++;
                } else if (stepTimer == 3 && Cleanup.pending == 0) {
                    setState(2);
                }
                break;
            case 2:
                // Same pattern without the counter: wait for Controller.state 2, then for
                // Cleanup.pending to rise and fall, then go to state 3.
                if (stepTimer == 0) {
                    if (Controller.state == 2) stepTimer++;
                } else if (stepTimer == 1) {
                    if (Cleanup.pending > 0) stepTimer++;
                } else if (stepTimer == 2 && Cleanup.pending == 0) {
                    setState(3);
                }
                break;
            case 3:
                // Spawns one item at the bottom edge of the viewport box and keeps its index. If
                // every item is gone before its flag is set, the sub-step returns to 0 and the
                // item is spawned again. Once the flag is set, the state waits for all items to
                // clear and then goes to state 5.
                if (stepTimer == 0) {
                    int minusOne = -1;
                    int x = Hud.half(Viewport.boxW - 32768);
                    targetIndex = Scores.spawn(minusOne, Viewport.boxX + x,
                            Viewport.boxY + Viewport.boxH, 0);
                    stepTimer++;
                } else if (stepTimer == 1) {
                    if (Scores.activeCount == 0) {
                        stepTimer   = 0;
                        targetIndex = -1;
                    } else if (Scores.flags[targetIndex] != 0) {
                        targetIndex = -1;
                        stepTimer++;
                    }
                } else if (stepTimer == 2 && Scores.activeCount == 0) {
                    setState(5);
                }
                break;
            case 5:
                // The countdown drains by dt and is clamped at 0 when it goes below 0, which moves
                // on to state 6.
                Game.countdown -= dt;
                if (Game.countdown < 0) {
                    Game.countdown = 0;
                    setState(6);
                }
                break;
            case 6:
                if (Game.lives == 0) return true;
                setState(7);
                break;
            case 7:
                Game.countdown -= dt;
                if (Game.countdown < 0) Game.countdown = 0;
                // Spawns two items at the left and right edges of the box, a quarter of the way
                // down. flashing stays true until health drops below the snapshot. When both items
                // are gone, the pair is spawned again if health never dropped; otherwise the
                // sequence moves to state 8.
                if (stepTimer == 0) {
                    healthSnapshot = Game.health;
                    flashing       = true;
                    int minusOne = -1;
                    int midX = Viewport.boxX;
                    int midY = Viewport.boxY + (Viewport.boxH >> 2);
                    Scores.spawn(minusOne, midX, midY, 1);
                    int rightX = Viewport.boxX + Viewport.boxW;
                    midY = Viewport.boxY + (Viewport.boxH >> 2);
                    Scores.spawn(minusOne, rightX, midY, 1);
                    stepTimer++;
                } else if (stepTimer == 1) {
                    if (flashing && Game.health < healthSnapshot) {
                        flashing = false;
                    }
                    if (Scores.activeCount == 0) {
                        if (flashing) {
                            stepTimer = 0;
                        } else {
                            setState(8);
                        }
                    }
                }
                break;
            case 8:
                Game.countdown -= dt;
                if (Game.countdown < 0) Game.countdown = 0;
                // Spawns three items 16384 apart in x, each lower than the last by 2 << 14 and 4
                // << 14, and keeps the first as the hint target.
                if (stepTimer == 0) {
                    int minusOne = -1;
                    int midX = Viewport.boxX + (Viewport.boxW >> 1);
                    int baseY = Viewport.boxY + Viewport.boxH;

                    int x;
                    int spread = 16384;
                    x = midX - spread;
                    targetIndex = Scores.spawn(minusOne, x, baseY, 0);

                    x = midX;
                    int step = 2 << 14;
                    Scores.spawn(minusOne, x, baseY + step, 0);

                    x = midX + spread;
                    step = 4 << 14;
                    Scores.spawn(minusOne, x, baseY + step, 0);
                    stepTimer++;
                } else if (stepTimer == 1) {
                    // While poll(5) is negative, the items are respawned once none are left, and
                    // the hint target is dropped once fewer than three remain. Any non-negative
                    // result moves on.
                    int phase2 = Cleanup.poll(5);
                    if (phase2 < 0) {
                        if (Scores.activeCount == 0) {
                            stepTimer = 0;
                        } else if (Scores.activeCount < 3) {
                            targetIndex = -1;
                        }
                    } else {
                        stepTimer++;
                    }
                } else if (stepTimer == 2) {
                    int phase2 = Cleanup.poll(5);
                    // A health change moves on to waiting for the countdown to reach 0, and then
                    // state 9. If no items are left and poll returns -1, the three items are
                    // spawned again.
                    if (Game.health != healthSnapshot) {
                        stepTimer++;
                    } else if (Scores.activeCount == 0 && phase2 == -1) {
                        stepTimer = 0;
                    }
                } else if (stepTimer == 3 && Game.countdown == 0) {
                    setState(9);
                }
                break;
            case 9:
                return true;
        }
        return false;
    }

    /**
     * In states 1, 3 and 8 the hint sprite and titleHint are drawn under the Controller only while
     * Controller.state is 1. In state 1 that also needs waitCount below 1; in states 3 and 8 the
     * Controller must overlap the target item's x range [xs, xs + widths).
     */
    public static void paint(Graphics g) {
        switch (state) {
            case 1:
                if (Controller.state == 1) {
                    if (waitCount < 1) {
                        int cx = Viewport.toPixels(Controller.posX + (Controller.width >> 1));
                        int by = Viewport.toScreenY(Controller.posY + Controller.height);
                        imageA.draw(g, cx, by);
                        bounds = imageA.getRect(0);
                        // The text sits above the sprite's first rect; 17 equals Graphics.TOP |
                        // Graphics.HCENTER.
                        GameScreen.font.drawString(g, titleHint,
                            cx + bounds.x, by + bounds.y - (GameScreen.font.getHeight() >> 1), 17);
                    }
                }
                break;
            case 3:
                if (Controller.state == 1) {
                    if (targetIndex >= 0 &&
                        Controller.posX + Controller.width > Scores.xs[targetIndex] &&
                        Controller.posX < Scores.xs[targetIndex] + Scores.widths[targetIndex]) {
                        int cx = Viewport.toPixels(Controller.posX + (Controller.width >> 1));
                        int by = Viewport.toScreenY(Controller.posY + Controller.height);
                        imageA.draw(g, cx, by);
                        bounds = imageA.getRect(0);
                        GameScreen.font.drawString(g, titleHint,
                            cx + bounds.x, by + bounds.y - (GameScreen.font.getHeight() >> 1), 17);
                    }
                }
                break;
            case 5:
                imageB.draw(g, Viewport.toPixels(Controller.targetX),
                               Viewport.toScreenY(Controller.targetY));
                break;
            case 7:
                imageC.draw(g, 0, 0);
                break;
            case 8:
                if (Controller.state == 1) {
                    if (targetIndex >= 0 &&
                        Controller.posX + Controller.width > Scores.xs[targetIndex] &&
                        Controller.posX < Scores.xs[targetIndex] + Scores.widths[targetIndex]) {
                        int cx = Viewport.toPixels(Controller.posX + (Controller.width >> 1));
                        int by = Viewport.toScreenY(Controller.posY + Controller.height);
                        imageA.draw(g, cx, by);
                        bounds = imageA.getRect(0);
                        GameScreen.font.drawString(g, titleHint,
                            cx + bounds.x, by + bounds.y - (GameScreen.font.getHeight() >> 1), 17);
                    }
                }
                break;
        }

        // The text starts at 2% of the width plus 5 and is 96% of the width minus 5 wide. For
        // example, with a 240 px screen, x = 480 / 100 + 5 = 9 and w = 230 - 5 = 225.
        if (currentText != null) {
            int sw  = Device.getWidth();
            int num = font.getHeight();
            GfxUtil.drawPanel(g, GameScreen.boardTiles, 0, panelY, sw, num << 1,
                    0xD2AD10, 0x8C6A0A);
            int numA = sw << 1;
            int x    = numA / 100 + 5;
            int numB = sw * 96 / 100;
            int w    = numB - 5;
            GfxUtil.drawText(g, currentText, font, x, panelY, w, spacing, true);
        }
    }

    /**
     * The id is wrapped in a one-element array for ImageLoader, and the sprite is registered in
     * listeners.
     */
    private static Sprite loadImage(int id, boolean flip) {
        int[] bytes = { id };
        Sprite sprite = new Sprite(ImageLoader.getSprites(bytes), true);
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(sprite);
        return sprite;
    }
}
