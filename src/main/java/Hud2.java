/*
 * Draws a heads-up display: a track sprite whose frame follows Game.health, then either a
 * zero-padded score (mode 0) or a three-digit counter that rolls when it changes (mode 1), plus
 * two short animations when the track frame moves. All state is static and shared by every method.
 * The sprites are loaded through loadStage 0, 1 and 2, which reset, update and render need first.
 * update advances the counter and the animations by the elapsed delta, and render paints the
 * results. release frees every loaded sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hud2 {
    private static Sprite track;
    private static Sprite scoreLayout;
    private static Sprite timerLayout;
    private static Sprite digitFont;
    /**
     * Top-left of rect 0 of the active layout, read by resetLayout; mode 0 starts the score digits
     * from it.
     */
    private static int layoutX;
    private static int layoutY;
    private static Sprite cursor;
    private static boolean cursorActive;
    /**
     * These drive the cursor position while the cursor animation plays; update copies their values
     * into cursorX and cursorY.
     */
    private static final Slider cursorXSlider = new Slider();
    private static final Slider cursorYSlider = new Slider();
    private static int cursorX;
    private static int cursorY;
    private static Sprite marker;
    private static boolean markerActive;
    /**
     * The marker is drawn at the origin minus these values, and update waits for both to finish
     * before the track frame catches up.
     */
    private static final Slider markerXSlider = new Slider();
    private static final Slider markerYSlider = new Slider();
    /**
     * Pixel origin from setOrigin; the marker slider distances are measured from it.
     */
    private static int originX;
    private static int originY;
    /**
     * Every sprite made by loadSprite, kept so release can free them all.
     */
    private static Vector disposables;
    /**
     * Vertical offset of the rolling digits, ranging from minus the rect 3 height up to 0.
     */
    private static int shakeOffset;
    /**
     * Remaining roll time, set to 2000 whenever the counter grows and reduced by delta.
     */
    private static int timeLeft;
    /**
     * Last counter value seen; render shows it capped at 999.
     */
    private static int lastTime;

    public static void loadStage(int stage) {
        // Stage 0: layout sprites
        // Stage 1: font
        // Stage 2: cursor markers
        if (stage == 0) {
            track       = loadSprite(65604, true);
            scoreLayout = loadSprite(65605, true);
            timerLayout = loadSprite(65607, true);
        } else if (stage == 1) {
            digitFont = loadSprite(65606, true);
        } else if (stage == 2) {
            marker = loadSprite(65662, true);
            cursor = loadSprite(65664, true);
        }
    }

    /**
     * Nulling disposables lets the next loadStage start a fresh list.
     */
    public static void release() {
        if (disposables != null) {
            for (int i = 0; i < disposables.size(); i++) {
                ((Sprite) disposables.elementAt(i)).release();
            }
            disposables = null;
        }
        digitFont   = null;
        track       = null;
        scoreLayout = null;
        timerLayout = null;
        marker      = null;
        cursor      = null;
    }

    public static void reset() {
        resetLayout();
        // The timer state is cleared only in mode 1, since only that mode reads it.
        if (Game.mode == 1) {
            shakeOffset = 0;
            timeLeft    = 0;
            lastTime    = 0;
        }
        cursorActive = false;
        markerActive = false;
    }

    /**
     * Needs stage 0 loaded, because the track and the layout for the current mode are
     * dereferenced.
     */
    public static void resetLayout() {
        Rect lw;
        if (Game.mode == 0) {
            scoreLayout.setFrame(0);
            lw = scoreLayout.getRect(0);
        } else {
            timerLayout.setFrame(0);
            lw = timerLayout.getRect(0);
        }
        layoutX = lw.x;
        layoutY = lw.y;
        // The track frame mirrors health, so rect frame-1 is the last filled slot, which
        // moveCursor relies on.
        track.setFrame(Game.health);
    }

    public static void update(int delta) {
        if (cursorActive) {
            cursor.update(delta);
            cursorX = cursorXSlider.getValue();
            cursorY = cursorYSlider.getValue();
            if (cursor.isDone()) {
                cursorActive = false;
            }
        }
        if (markerActive) {
            marker.update(delta);
        }
        // Only when both marker sliders finish does the track show the new health; until then it
        // keeps the old frame.
        if (markerActive && markerXSlider.isDone() && markerYSlider.isDone()) {
            track.setFrame(Game.health);
            markerActive = false;
        }
        if (Game.mode == 1) {
            // Any growth in startIndex+frameIndex restarts a full 2000 roll.
            if (Game.startIndex + Viewport.frameIndex > lastTime) {
                timeLeft = 2000;
                lastTime = Game.startIndex + Viewport.frameIndex;
            }
            if (timeLeft > 0) {
                timeLeft    = Math.max(0, timeLeft - delta);
                // With a rect 3 height of 20 and timeLeft 1000, this gives -20*1000/2000 = -10,
                // halfway through the roll.
                shakeOffset = -timerLayout.getRect(3).height * timeLeft / 2000;
            }
        }
    }

    public static void render(Graphics graphics) {
        // release drops the track with the layouts, so it is painted only while loaded; the
        // layouts, digits, cursor and marker are skipped only when both layouts are null.
        if (track != null) {
            track.draw(graphics, 0, 0);
        }
        if (scoreLayout != null || timerLayout != null) {
            int screenW = Device.getWidth();
            int screenY = 0;

            // The score layout is used in mode 0 and the timer layout in mode 1.
            if (Game.mode == 0) {
                scoreLayout.draw(graphics, screenW, screenY);
                int drawX      = screenW + screenY + layoutX;
                int drawY      = screenY + layoutY;
                int innerX     = 0, innerY = 0;
                int remainder  = 0, digit  = 0;
                int placeValue = 0;
                int score      = GameScreen.score;
                // Pad the score with leading zeros
                for (int mask = 1; mask < 10000; mask *= 10) {
                    if (score < mask) {
                        digitFont.setFrame(0);
                        digitFont.draw(drawX, drawY);
                        drawX += digitFont.getWidth();
                    }
                }
                // Digits are drawn only from the first nonzero one on, and later zeros are drawn
                // because placeValue stays set; 42 gives 4 then 2, so with the padding it reads
                // 0042, while a score of 0 draws nothing here.
                for (int mask = 1000000; mask > 0; mask /= 10) {
                    if ((digit = score / mask) > 0) {
                        placeValue = 1;
                    }
                    if (placeValue != 0) {
                        digitFont.setFrame(digit);
                        digitFont.draw(drawX, drawY);
                        score %= mask;
                        drawX += digitFont.getWidth();
                    }
                }
            } else if (Game.mode == 1) {
                timerLayout.draw(graphics, screenW, screenY);
                // The clip is set to rect 3 of the timer layout, moved right by the screen width
                // like the digits.
                int timerDigit = Math.min(lastTime, 999);
                graphics.setClip(screenW + timerLayout.getRect(3).x,
                    0     + timerLayout.getRect(3).y,
                    timerLayout.getRect(3).width,
                    timerLayout.getRect(3).height);
                // Digits that change roll in from below while timeLeft runs down
                int shift2 = 0, shift1 = 0, shift0 = 0;
                if (timeLeft > 0) {
                    shift2 = 0 + shakeOffset;
                    // The tens column rolls only when the new ones digit is 0, so 30 rolls the
                    // tens and ones columns, but 0 rolls only the ones.
                    if (timerDigit % 10 == 0 && timerDigit > 0) {
                        shift1 = 0 + shakeOffset;
                    }
                    if (timerDigit % 100 == 0) {
                        shift0 = 0 + shakeOffset;
                    }
                }
                digitFont.setFrame(timerDigit / 100);
                digitFont.draw(screenW + timerLayout.getRect(0).x,
                    shift0 + timerLayout.getRect(0).y);
                digitFont.setFrame(timerDigit % 100 / 10);
                digitFont.draw(screenW + timerLayout.getRect(1).x,
                    shift1 + timerLayout.getRect(1).y);
                digitFont.setFrame(timerDigit % 10);
                digitFont.draw(screenW + timerLayout.getRect(2).x,
                    shift2 + timerLayout.getRect(2).y);
                // This second pass draws the previous value one clip height below. At the start of
                // a roll the new digits sit one height above their slot and the old ones are in
                // place, and both slide down as shakeOffset reaches 0.
                if (timeLeft > 0) {
                    timerDigit--;
                    shift2 += timerLayout.getRect(3).height;
                    shift1 += timerLayout.getRect(3).height;
                    shift0 += timerLayout.getRect(3).height;
                    digitFont.setFrame(timerDigit / 100);
                    digitFont.draw(screenW + timerLayout.getRect(0).x,
                        shift0 + timerLayout.getRect(0).y);
                    digitFont.setFrame(timerDigit % 100 / 10);
                    digitFont.draw(screenW + timerLayout.getRect(1).x,
                        shift1 + timerLayout.getRect(1).y);
                    digitFont.setFrame(timerDigit % 10);
                    digitFont.draw(screenW + timerLayout.getRect(2).x,
                        shift2 + timerLayout.getRect(2).y);
                }
                // Restores the full-screen clip so the cursor and marker are not cut to the timer
                // box.
                graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            }
            if (cursorActive) {
                cursor.draw(cursorX, cursorY);
            }
            if (markerActive) {
                marker.draw(originX - markerXSlider.getValue(),
                    originY - markerYSlider.getValue());
            }
        }
    }

    /**
     * flag is not read; the sprite is added to disposables, and the list is created on first use.
     */
    private static Sprite loadSprite(int id, boolean flag) {
        int[]  ids = { id };
        Sprite s   = new Sprite(ImageLoader.getSprites(ids), true);
        if (disposables == null) {
            disposables = new Vector();
        }
        disposables.addElement(s);
        return s;
    }

    /**
     * Comparing against the current track frame picks which animation runs, and equal indexes do
     * nothing. For a drop, the frame being read must be at least 1 because rect frame-1 is used.
     */
    public static void moveCursor(int newIndex) {
        int oldIndex;
        // A drop starts the cursor at the slot being emptied and sets the track to the new frame
        // at once.
        if ((oldIndex = track.getFrame()) > newIndex) {
            cursor.setFrame(0, 1, true);
            cursorActive = true;
            cursorX = track.getRect(oldIndex - 1).x;
            cursorY = track.getRect(oldIndex - 1).y;
            cursorXSlider.start(0, cursor.getDuration(), true, 0);
            cursorXSlider.origin = track.getRect(oldIndex - 1).x;
            cursorYSlider.start(track.getHeight(), cursor.getDuration(), true, 1);
            cursorYSlider.origin = track.getRect(oldIndex - 1).y;
            track.setFrame(newIndex);
        } else if (oldIndex < newIndex) {
            marker.setFrame(0, 1, true);
            markerActive = true;
            markerXSlider.start(originX - track.getRect(newIndex - 1).x,
                250, true, 2);
            markerYSlider.start(originY - track.getRect(newIndex - 1).y,
                500, true, 2);
        }
    }

    /**
     * Call this before moveCursor raises the track, since the marker distances are taken from this
     * origin.
     */
    public static void setOrigin(int x, int y) {
        // Viewport.scrollX is taken off y before converting, so the marker origin follows the current
        // scroll.
        originX = Viewport.toPixels(x);
        originY = Viewport.toPixels(y - Viewport.scrollX);
    }
}
