/*
 * Holds one run as static state shared with GameScreen, which calls load for each part, then
 * restart, then update and paint every frame. update drives a phase machine: play advances only in
 * phase 7, and other phases wait for a camera pan, a Board scene or a GameScreen overlay to close
 * before moving on. startBox rebuilds the per-box state whenever a box begins, is replayed after a
 * lost life, or follows a cleared one. nextBox and win decide whether the climb goes on or the
 * stage is recorded. Only sectionIndex and levelIndex persist, through saveTo and loadFrom.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static gameplay driver: the run's mode, world/stage/box, phase, lives, health and saved
 * progress. GameScreen loads, restarts, updates and paints it; Game drives Viewport, Hud2, the
 * Controller and the pools, and opens GameScreen's overlays.
 * <p>
 * Rules: the Controller patrols the top of the current box and fire drops an item straight
 * down. Targets climb out of the box's windows (its collision boxes) or fly in from the sides;
 * a drop that meets one scores, a target that reaches the top costs one health. A box is cleared
 * when its countdown runs out; the last box clears the stage. Health 0 costs a life and replays
 * the box; no lives left ends the run.
 */
public final class Game {
    /** Health slots on the HUD track (resource 65604 has frames 0..MAX_HEALTH). */
    static final int MAX_HEALTH = 3;

    /** 0 campaign, 1 endless (world 6), 2 tutorial (world 7). */
    public static int mode;
    /** Selected world and stage: indexes of Config.stageTable. */
    public static int world;
    public static int stage;
    /** Current box of the stage (mode 1: the start box). */
    public static int startIndex;
    /** Furthest unlocked world and stage (saved progress). */
    public static int sectionIndex;
    /**
     * updateProgress rolls levelIndex over to stage 0 of the next world. Once sectionIndex reaches
     * stageTable.length - 2 it no longer advances.
     */
    public static int levelIndex;
    /** 0 not started, 1 camera pan, 2 scene, 3 box banner, 5 opening play, 6 waiting for a message or result, 7 play. */
    public static int phase;
    /** Skip the intro: GameScreen turns it into paused and a restart. */
    public static boolean pauseRequested;
    /**
     * restart reads this to jump straight into play through go(), then clears it.
     */
    public static boolean paused;
    /** The result screen's key ends the run: there is no next stage. */
    public static boolean finished;
    /** Set when the menus pick a new run; load(0) then starts fresh. */
    public static boolean needsRefresh;
    /** Debug choice 1..9, 0 = none. */
    public static int selection;
    /** Board scene to play. */
    public static int sceneId;
    /** Time left in the box, ms. */
    public static int countdown;
    /**
     * Refilled to MAX_HEALTH by startBox; hurt can take it below zero, and update treats any value
     * <= 0 as a lost life.
     */
    public static int health;
    /**
     * Set to 3 only by a fresh load(0); a box is replayed while it stays above zero.
     */
    public static int lives;

    /**
     * Milliseconds until the next spawn. startBox zeroes it, so the first target appears on the
     * first frame of play.
     */
    private static int spawnTimer;
    /**
     * Never reset, so the every-fourth side flyer pattern carries on across boxes and runs.
     */
    private static int spawned;
    /** Health lost in this run: sets the rating. */
    private static int misses;

    /** One loading step (0..6) of the current world/stage/mode. */
    public static void load(int part) {
        // Part 4 has no case and loads nothing.
        switch (part) {
            case 0:
                // Without needsRefresh the current box, score, lives and misses carry over, so a
                // reload resumes the same run.
                if (needsRefresh) {
                    startIndex = 0;
                    GameScreen.score = 0;
                    lives = 3;
                    misses = 0;
                    needsRefresh = false;
                }
                // progress past the last campaign stage plays that stage again
                if (mode == 0 && world >= Config.stageTable.length - 2) {
                    // Row stageTable.length - 3 is the last campaign world; win can leave world
                    // one row past it.
                    world = Config.stageTable.length - 3;
                    stage = Config.stageTable[world].length - 1;
                }
                // fall through: Viewport loads its three parts in order
            case 1:
            case 2:
                // Viewport gets the same part number, so it sees 0, 1 and 2 across three calls.
                Viewport.loadStage(part);
                break;
            case 3:
                Hud2.loadStage(0);
                Hud2.loadStage(1);
                Hud2.loadStage(2);
                break;
            case 5:
                // Only the tutorial uses SceneController, so other modes skip its images and
                // strings.
                if (mode == 2) {
                    SceneController.loadImages(0);
                    SceneController.loadImages(1);
                    SceneController.loadImages(2);
                    SceneController.loadStrings();
                }
                break;
            case 6:
                Board.load();
                break;
        }
    }

    /** (Re)starts the current box; after a skip request without the intro. */
    public static void restart() {
        Viewport.reset();
        // Height is shifted into the same 10-bit fixed point as boxH, so cameraY + screen height =
        // boxY + boxH: the box's bottom edge meets the screen's bottom. With a 320-pixel screen
        // the offset is 327680 - boxH.
        Controller.cameraOffset = (Device.getHeight() << 10) - Viewport.boxH;
        Controller.cameraY = Viewport.boxY - Controller.cameraOffset;
        startBox();
        finished = false;
        if (mode == 2) {
            SceneController.reset(true);
        }
        // The tutorial and a skipped intro snap the camera; otherwise phase 1 waits for update's
        // easing to reach cameraY.
        if (mode == 2 || paused) {
            Viewport.scrollX = Controller.cameraY;
        }
        if (mode == 2) {
            phase = 7;
        } else if (paused) {
            go();
        } else {
            phase = 1;
        }
        paused = false;
    }

    /** Fresh pools, Controller, health and countdown for the current box. */
    private static void startBox() {
        Controller.reset();
        Scores.release();
        Cleanup.release();
        Effects.release();
        // sectionBoxes holds seconds, for example 20 becomes 20000 ms. Endless mode always times
        // its boxes from entry 0.
        countdown = Config.sectionBoxes[world][stage][mode == 1 ? 0 : startIndex] * 1000;
        // A replay after a lost life also starts with full health.
        health = MAX_HEALTH;
        spawnTimer = 0;
        Hud2.reset();
    }

    /** Play, once the "go" banner closes; opened outside phase 7, where GameCanvas.refresh arms the pause menu. */
    private static void go() {
        // Phase 5 is set while the banner opens, so the overlay is not opened in phase 7; play
        // then resumes in 7.
        phase = 5;
        GameScreen.openScreen(2);
        phase = 7;
    }

    /** One frame; true when the run is over. */
    public static boolean update(int dt) {
        // Outside phase 7 actors, countdown and spawns stay frozen, but the camera and HUD below
        // still update.
        if (phase == 7) {
            Controller.update(dt);
            Scores.update(dt);
            Cleanup.update(dt);
            Effects.update(dt);
            if (mode != 2) {
                countdown -= dt;
                // spawn sets a fresh interval, so any overshoot below zero is dropped rather than
                // carried over.
                if ((spawnTimer -= dt) <= 0) {
                    spawn();
                }
            }
        }
        // the camera eases toward the Controller's box
        int d = Controller.cameraY - Viewport.scrollX;
        // A gap under 1024 (one pixel) or a frame of at least 250 ms snaps exactly, which phase
        // 1's equality test needs. Otherwise the camera moves dt/250 of the gap: d 10240 with dt
        // 50 moves 2048.
        Viewport.scrollX += dt >= 250 || d < 1024 && d > -1024 ? d : d * dt / 250;
        Viewport.update(dt);
        Hud2.update(dt);
        if (mode == 2) {
            // the script's end shows "tutorial complete" until it times out or is skipped
            if (phase == 7 && SceneController.update(dt)) {
                phase = 6;
                GameScreen.openScreen(7);
            }
            // The tutorial returns from here and never reaches the switch, so nextBox and the life
            // rules below never apply to it.
            return phase == 6 && GameScreen.currentMenu == null;
        }
        switch (phase) {
            case 1:
                if (Viewport.scrollX == Controller.cameraY) {
                    // the stage's scene, if any, plays before its first box
                    sceneId = startIndex == 0 ? Config.stageTable[world][stage][1] : -1;
                    phase = sceneId < 0 ? 3 : 2;
                    // Overlay 0 is the box banner, 9 the scene.
                    GameScreen.openScreen(sceneId < 0 ? 0 : 9);
                }
                break;
            case 2:
                if (Board.state == 4) {
                    phase = 3;
                    GameScreen.openScreen(0);
                }
                break;
            case 3:
                if (GameScreen.currentMenu == null) {
                    go();
                }
                break;
            case 6:
                if (GameScreen.currentMenu == null) {
                    // finished is set by win and lives reach 0 on the last loss. Otherwise
                    // startBox keeps startIndex, so the same box replays.
                    if (finished || lives == 0) {
                        return true;
                    }
                    startBox();
                    go();
                }
                break;
            case 7:
                // Health is checked before the countdown, so a box where both run out in one frame
                // costs a life.
                if (health <= 0) {
                    lives--;
                    phase = 6;
                    if (lives > 0) {
                        GameScreen.openScreen(5);
                    } else if (mode == 1) {
                        // Keeps the best floor reached. Starting at box 0 and dying with
                        // frameIndex 30 records 30.
                        GameScreen.bonusCount = Math.max(GameScreen.bonusCount, startIndex + Viewport.frameIndex);
                        GameScreen.openScreen(8);
                    } else {
                        GameScreen.openScreen(6);
                    }
                } else if (countdown <= 0) {
                    nextBox();
                }
                break;
        }
        return false;
    }

    /** A target: climbing out of a random window, or every fourth one flying in from a side. */
    private static void spawn() {
        // The interval shrinks 100 ms per stage: stage 0 waits 1800 ms, stage 5 waits 1300 ms.
        spawnTimer = 1800 - 100 * stage;
        if (++spawned % 4 == 0) {
            // randomInt(2) picks the box's left edge (0) or right edge (boxW), a quarter of the
            // way down. The last argument marks a flyer (1) against a climber (0).
            Scores.spawn(-1, Viewport.boxX + Hud.randomInt(2) * Viewport.boxW,
                    Viewport.boxY + (Viewport.boxH >> 2), 1);
        } else {
            int[] b = Viewport.collisionBoxes[Hud.randomInt(Viewport.collisionBoxes.length)];
            // Each collision box is read as x, y, width: the target starts at the window's top,
            // centred, then shifted 16 pixels left in fixed point.
            Scores.spawn(-1, b[0] + (b[2] >> 1) - (16 << 10), b[1], 0);
        }
    }

    /** The box is cleared: climb to the next one, or the stage is won. */
    private static void nextBox() {
        // Only the campaign can win. Endless mode advances frameIndex and keeps startIndex, so its
        // countdown stays on box 0's time.
        if (mode == 0 && startIndex == Viewport.boxes[stage].length - 1) {
            win();
            return;
        }
        if (mode == 1) {
            Viewport.frameIndex++;
        } else {
            startIndex++;
        }
        // The level and track are rebuilt before cameraY is retargeted; phase 1 then pans there
        // and opens the banner.
        Viewport.initLevel(false);
        Viewport.advanceTrack();
        Controller.cameraY = Viewport.boxY - Controller.cameraOffset;
        startBox();
        phase = 1;
    }

    /** Rates and records the stage, moves progress and the selection on, shows the result. */
    private static void win() {
        // misses counts the whole run, since only a fresh load(0) clears it. 0 misses rates 3, 1
        // to 3 rate 2, 4 or more rate 1.
        int r = GameScreen.level = misses == 0 ? 3 : misses < 4 ? 2 : 1;
        int[] best = GameScreen.completionCounts[world];
        // completionCounts keeps the best score per stage and timeCounts the best rating, each
        // only ever raised.
        best[stage] = Math.max(best[stage], GameScreen.score);
        best = GameScreen.timeCounts[world];
        best[stage] = Math.max(best[stage], r);
        // Only clearing the furthest unlocked stage moves progress; replaying an earlier one
        // leaves it.
        if (world == sectionIndex && stage == levelIndex) {
            levelIndex++;
            updateProgress();
        }
        // after the last campaign stage world becomes 6, which routes to the ending
        if (++stage == Config.stageTable[world].length) {
            world++;
            stage = 0;
        }
        // world and stage already name the next stage here, and finished makes phase 6 end the run
        // once the result screen closes.
        finished = true;
        phase = 6;
        GameScreen.openScreen(3);
    }

    /** One health lost: the view shakes and the HUD drops a slot. */
    static void hurt() {
        // misses keeps growing even when health is already at or below zero.
        misses++;
        health--;
        Viewport.startWind();
        // Clamped because a second hit before update's check can leave health negative.
        Hud2.moveCursor(Math.max(health, 0));
    }

    public static void paint(Graphics g) {
        // Drawn back to front: the ground goes over the actors and the HUD over everything.
        Viewport.render(g);
        Scores.paint(g);
        Cleanup.paint(g);
        Controller.paint(g);
        Effects.paint(g);
        Viewport.renderGround(g);
        Hud2.render(g);
        if (mode == 2) {
            SceneController.paint(g);
            return;
        }
        // Seconds are rounded up, so 1 to 1000 ms show 1, 1001 shows 2, and zero or less shows 0.
        // Anchor 17 is HCENTER | TOP.
        GameScreen.font.drawString(g, "" + (Math.max(countdown, 0) + 999) / 1000, Device.getWidth() >> 1, 2, 17);
        g.setColor(0xE08020);
        for (int i = 0; i < lives; i++) {
            // One 6x6 square per life, 8 pixels apart.
            g.fillRect(4 + 8 * i, 20, 6, 6);
        }
    }

    /** Fire key press in phase 7. */
    public static void onFire() {
        Controller.fire();
    }

    /** Moves progress on to the next world once a world's last stage is passed. */
    public static void updateProgress() {
        // With a 5-stage world 0, levelIndex 5 becomes world 1, stage 0.
        if (sectionIndex < Config.stageTable.length - 2
                && levelIndex >= Config.stageTable[sectionIndex].length) {
            sectionIndex++;
            levelIndex = 0;
        }
    }

    public static void resetProgress() {
        // The selected world and stage also return to the first stage.
        sectionIndex = levelIndex = world = stage = 0;
    }

    /**
     * Two ints in this order; loadFrom must read them back the same way.
     */
    public static void saveTo(DataReader data) {
        data.writeInt(sectionIndex);
        data.writeInt(levelIndex);
    }

    public static void loadFrom(DataReader data) {
        sectionIndex = data.readInt();
        levelIndex = data.readInt();
    }

    public static void release() {
    }
}
