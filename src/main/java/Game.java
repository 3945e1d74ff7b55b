import javax.microedition.lcdui.Graphics;

/**
 * Static gameplay driver: the run's mode, world/stage/box, phase, lives, health and saved
 * progress. GameScreen loads, restarts, updates and paints it.
 */
public final class Game {
    /** 0 campaign, 1 endless (world 6), 2 tutorial (world 7). */
    public static int mode;
    /** Selected world and stage: indexes of Config.stageTable. */
    public static int world;
    public static int stage;
    /** Current box of the stage (mode 1: the start box). */
    public static int startIndex;
    /** Furthest unlocked world and stage (saved progress). */
    public static int sectionIndex;
    public static int levelIndex;
    /** 0 not started, 1..4 skippable intro, 5..6 transitions, 7 play. */
    public static int phase;
    /** Skip the intro: GameScreen turns it into paused and a restart. */
    public static boolean pauseRequested;
    public static boolean paused;
    /** The result screen's key ends the run: there is no next stage. */
    public static boolean finished;
    /** Set when the menus pick a new run; load/restart then start fresh. */
    public static boolean needsRefresh;
    /** Debug choice 1..9, 0 = none. */
    public static int selection;
    /** Board scene to play. */
    public static int sceneId;
    public static int countdown;
    public static int health;
    public static int lives;

    /** One loading step (0..6) of the current world/stage/mode. */
    public static void load(int part) {
        switch (part) {
            case 0:
                if (needsRefresh) {
                    startIndex = 0;
                    GameScreen.score = 0;
                    lives = 3;
                    health = 3;
                    needsRefresh = false;
                }
                // fall through: Viewport loads its three parts in order
            case 1:
            case 2:
                Viewport.loadStage(part);
                break;
            case 3:
                Hud2.loadStage(0);
                Hud2.loadStage(1);
                Hud2.loadStage(2);
                break;
            case 5:
                if (mode == 2) {
                    SceneController.loadImages(0);
                    SceneController.loadImages(1);
                    SceneController.loadImages(2);
                    SceneController.loadStrings();
                }
                break;
        }
    }

    /** (Re)starts the current stage. */
    public static void restart() {
        Viewport.reset();
        Hud2.reset();
        if (mode == 2) {
            SceneController.reset(true);
        }
        paused = false;
        phase = 7;
    }

    /** One frame; true when the run is over. */
    public static boolean update(int dt) {
        Viewport.update(dt);
        Hud2.update(dt);
        return mode == 2 && SceneController.update(dt);
    }

    public static void paint(Graphics g) {
        Viewport.render(g);
        Viewport.renderGround(g);
        Hud2.render(g);
        if (mode == 2) {
            SceneController.paint(g);
        }
    }

    /** Fire key press in phase 7. */
    public static void onFire() {
        if (Controller.state == 1) {
            Controller.state = 2;
        }
    }

    /** Moves progress on to the next world once a world's last stage is passed. */
    public static void updateProgress() {
        if (sectionIndex < Config.stageTable.length - 2
                && levelIndex >= Config.stageTable[sectionIndex].length) {
            sectionIndex++;
            levelIndex = 0;
        }
    }

    public static void resetProgress() {
        sectionIndex = levelIndex = world = stage = 0;
    }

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
