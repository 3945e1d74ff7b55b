/*
 * Drives a game's start-up as a chain of phases, advancing at most one per update call: a timed
 * splash, a sound on/off prompt answered through onInput, a table-driven attract animation, then a
 * six-step load of fonts, menu arrows, sprite data and the main scene. Boolean flag pairs record
 * which phase is current. render and onInput read the same flags, so drawing and key handling
 * follow whichever phase update last left. Once the scene is ready, update, render, onInput and
 * onStateChange forward to the active scene. drawProgressBar covers both the loading steps and the
 * scene's own reported progress. The MIDI player created when sound is accepted is stopped and
 * released on the first update that runs the scene.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Application entry class. It shows a splash screen, asks whether sound should
 * be enabled, plays a short attract animation, loads the main scene and then
 * delegates per-frame logic, drawing and input to the active {@link Scene}.
 */
public class DCMonsters extends GameMidlet {

    /**
     * Time accumulated from deltaTime during the splash. The splash ends once this exceeds
     * phaseLength: with 2000 and 50 per frame, it ends on the 41st frame, since 2000 alone is not
     * greater.
     */
    private int elapsed = 0;
    private static int phaseLength = 2000;
    /**
     * Together these mark the splash as not started (both false), running, or finished, and update
     * checks them before any later phase.
     */
    private boolean introRunning = false;
    private boolean introDone = false;

    /** Default hold time (ms) for attract-mode frames */
    private static int defaultHoldTicks = 40;
    /** Current frame index inside the attract loop */
    private static int frameIndex = 0;

    /**
     * Attract-mode images, loaded in the resource phase of update and drawn by render.
     * spriteFrames is indexed by the sprite index in sequenceTable, 0 to 5.
     */
    private Image signImage;
    private Image warningImage;
    private Image backgroundImage;
    private Image splashImage;
    private Image[] spriteFrames;
    /**
     * promptShown is true while the sound question waits for a key. promptDismissed, set by
     * onInput, keeps update from showing the prompt again.
     */
    private boolean promptShown = false;
    private boolean promptDismissed = false;
    private Image promptImage;
    /**
     * resourcesLoaded is true while the attract animation plays. resourcesUnloaded is set once
     * frameIndex runs past the table, which sends update on to scene loading.
     */
    private boolean resourcesLoaded = false;
    private boolean resourcesUnloaded = false;
    /**
     * Vertical offsets from the screen middle for lane sprites. The laneCodes values below only
     * appear with sprite index 5 or -1. For index 5, render compares them by value to pick the
     * image, so they act as selectors rather than positions.
     */
    private int[] offsets = {
        16, 14, 5, 1, -3, -2, 2
    };
    /** Shared offsets reused across all attract-mode frames */
    private int[] laneCodes = {
        18, 15, -2, 0
    };
    /**
     * Each row describes three lanes as {spriteIndex, y} pairs followed by hold
     * time in milliseconds.
     */
    private int[][] sequenceTable = {
        {2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500},
        {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], defaultHoldTicks},
        {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], defaultHoldTicks},
        {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], defaultHoldTicks, 2},
        {-1, this.laneCodes[0], -1, this.laneCodes[0], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[0], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[1], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[2], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[3], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[0], -1, this.laneCodes[0], defaultHoldTicks},
        {-1, this.laneCodes[0], 5, this.laneCodes[1], 5, this.laneCodes[0], defaultHoldTicks, 1},
        {-1, this.laneCodes[0], 5, this.laneCodes[2], 5, this.laneCodes[1], defaultHoldTicks},
        {5, this.laneCodes[0], 5, this.laneCodes[3], 5, this.laneCodes[2], defaultHoldTicks},
        {5, this.laneCodes[2], 5, this.laneCodes[1], 5, this.laneCodes[0], defaultHoldTicks},
        {5, this.laneCodes[3], 5, this.laneCodes[2], 5, this.laneCodes[1], defaultHoldTicks},
        {5, this.laneCodes[0], 5, this.laneCodes[3], 5, this.laneCodes[2], defaultHoldTicks},
        {5, this.laneCodes[1], 5, this.laneCodes[0], 5, this.laneCodes[3], defaultHoldTicks},
        {5, this.laneCodes[2], 2, this.offsets[0], 5, this.laneCodes[0], defaultHoldTicks},
        {5, this.laneCodes[3], 2, this.offsets[1], 5, this.laneCodes[1], defaultHoldTicks},
        {5, this.laneCodes[0], 2, this.offsets[2], 5, this.laneCodes[2], defaultHoldTicks},
        {5, this.laneCodes[1], 2, this.offsets[3], 5, this.laneCodes[3], defaultHoldTicks},
        {5, this.laneCodes[2], 2, this.offsets[4], 5, this.laneCodes[0], defaultHoldTicks},
        {5, this.laneCodes[3], 2, this.offsets[5], 5, this.laneCodes[1], defaultHoldTicks},
        {3, this.offsets[0], 2, this.offsets[6], 5, this.laneCodes[2], defaultHoldTicks},
        {3, this.offsets[1], 2, this.offsets[6], 5, this.laneCodes[3], defaultHoldTicks},
        {3, this.offsets[2], 2, this.offsets[6], 5, this.laneCodes[0], defaultHoldTicks},
        {3, this.offsets[3], 2, this.offsets[6], 5, this.laneCodes[1], defaultHoldTicks},
        {3, this.offsets[4], 2, this.offsets[6], 5, this.laneCodes[2], defaultHoldTicks},
        {3, this.offsets[5], 2, this.offsets[6], 5, this.laneCodes[3], defaultHoldTicks},
        {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], defaultHoldTicks},
        {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], defaultHoldTicks},
        {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], defaultHoldTicks},
        {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000}
    };
    /**
     * Created on the first accepted sound prompt and closed by update's cleanup once the scene
     * runs; null means no player is open.
     */
    private Player midiPlayer;

    /**
     * Main scene created during loading.
     */
    private Scene mainScene;
    /**
     * Currently active scene.
     */
    private Scene activeScene;
    /**
     * Scene that becomes active on the next update.
     */
    private Scene pendingScene;
    /**
     * True once resources have been loaded and the main scene is ready.
     */
    private boolean sceneReady;
    /**
     * True while the loading step machine is running.
     */
    private boolean sceneLoading;
    /**
     * Total number of loading steps in the queue.
     */
    private int stepCount;
    /**
     * Current loading step index.
     */
    private int stepIndex;
    /**
     * Progress reported by the active scene; -1 once it is no longer queried.
     */
    private int sceneProgress;
    /**
     * Regular UI font used by menus and overlays.
     */
    private TextFont plainFont;
    /**
     * Bold UI font used for emphasis labels.
     */
    private TextFont boldFont;
    /**
     * Heading font.
     */
    private TextFont headingFont;

    /**
     * Advances the splash animation, loading sequence and active scene logic.
     */
    public final void update(int deltaTime) {
        // Each phase that has more to do returns early. Only calls that fall through the try,
        // meaning the running-scene branch or an exception, reach the cleanup after it.
        try {
            if (!this.introDone && !this.introRunning) {
                // First call: load the splash, clear the ImageLoader queue and register sprites,
                // then let the next calls time the splash.
                this.splashImage = Device.loadImage(65540);
                this.introRunning = true;
                ImageLoader.resetQueue();
                this.loadSprites();
                return;
            }
            if (this.introRunning) {
                this.elapsed += deltaTime;
                if (this.elapsed > phaseLength) {
                    this.introRunning = false;
                    this.introDone = true;
                }
                return;
            }
            // After the splash, show the sound prompt once. Soft keys 2 and 7 match the key codes
            // that onInput, with type 3, takes as yes and no.
            if (!this.promptShown && !this.promptDismissed) {
                this.promptImage = Device.loadImage(65538);
                this.promptShown = true;
                Device.addSoftKey(2, 1);
                Device.addSoftKey(7, 3);
                return;
            }
            // Stay idle until onInput clears promptShown.
            if (this.promptShown) {
                return;
            }

            // Neither flag set means the attract images are not loaded yet. A failing load is only
            // logged, so the animation still starts, possibly with some images null.
            if (!this.resourcesLoaded && !this.resourcesUnloaded) {
                Device.reset();
                try {
                    this.backgroundImage = Device.loadImage(65537);
                    this.spriteFrames = new Image[6];
                    this.spriteFrames[0] = Device.loadImage(65541);
                    this.spriteFrames[1] = Device.loadImage(65542);
                    this.spriteFrames[2] = Device.loadImage(65543);
                    this.spriteFrames[3] = Device.loadImage(65544);
                    this.spriteFrames[4] = Device.loadImage(65545);
                    this.spriteFrames[5] = Device.loadImage(65546);
                    this.signImage = Device.loadImage(65547);
                    this.warningImage = Device.loadImage(65548);
                } catch (Exception e) {
                    System.out.println("there is a error when init gplus resource");
                }
                this.resourcesLoaded = true;
                this.resourcesUnloaded = false;
                return;
            } else {
                if (this.resourcesLoaded) {
                    // Each call holds the current row for its column 6 time (500 for the first
                    // row, 1000 for the last, 40 for the rest) by sleeping on the calling thread,
                    // then moves on. frameIndex is static and not reset here.
                    Thread.sleep(this.sequenceTable[frameIndex][6]);
                    frameIndex++;
                    // Clearing resourcesLoaded in the same call that frameIndex reaches the table
                    // length keeps render within bounds, because it indexes the table only while
                    // resourcesLoaded is set.
                    if (frameIndex >= this.sequenceTable.length) {
                        this.resourcesLoaded = false;
                        this.resourcesUnloaded = true;
                    }
                    return;
                }
                if (!this.sceneReady) {
                    // The first call only sets up the counter. Each later call runs one step, so
                    // the progress bar in render can advance between steps.
                    if (!this.sceneLoading) {
                        this.stepCount = 6;
                        this.stepIndex = 0;
                        this.sceneLoading = true;
                        return;
                    }

                    // With stepCount 6, steps 0 to 5 take six calls and render shows
                    // stepIndex*50/6 percent, e.g. 25 after three steps.
                    if (this.stepIndex < this.stepCount) {
                        switch (this.stepIndex) {
                            case 0:
                                ImageLoader.resetQueue();
                                break;
                            case 1:
                                try {
                                    // Arguments are the MIDP Font constants: face 32 is
                                    // proportional, style 0 is plain and 1 bold, size 8 is small
                                    // and 0 medium. 16777215 is white. An IOException leaves the
                                    // fonts not yet built null, and loading continues.
                                    Font smallPlain = Font.getFont(32, 0, 8);
                                    Font smallBold = Font.getFont(32, 1, 8);
                                    Font mediumBold = Font.getFont(32, 1, 0);
                                    this.plainFont = new TextFont(smallPlain, 16777215, -1);
                                    this.boldFont = new TextFont(smallBold, 16777215, 0);
                                    this.headingFont = new TextFont(mediumBold, 16777215, 0);
                                    // Step 3 passes these same three fonts to GameCanvas, so this
                                    // step has to run before it.
                                    Menu.headerFont = this.headingFont;
                                    Menu.bodyFont = this.plainFont;
                                    Menu.captionFont = this.boldFont;
                                    break;
                                } catch (IOException e) {
                                    break;
                                }
                            case 2:
                                // Up and down arrow templates for Menu, each built from three
                                // image ids.
                                Sprite primarySprites = new Sprite(new int[]{
                                    65561, 65563, 65562
                                });
                                Sprite secondarySprites = new Sprite(new int[]{
                                    65564, 65566, 65565
                                });
                                Menu.upArrowTemplate = primarySprites;
                                Menu.downArrowTemplate = secondarySprites;
                                // Each area height is the tallest frame plus 2, found by selecting
                                // every frame in turn. For example, frames 7, 9 and 8 pixels high
                                // give 11.
                                Menu.upArrowAreaHeight = 0;
                                for (int i = 0; i < primarySprites.getFrameCount(); i++) {
                                    primarySprites.setFrame(i, -1, true);
                                    Menu.upArrowAreaHeight = Math.max(Menu.upArrowAreaHeight, primarySprites.getHeight() + 2);
                                }
                                Menu.downArrowAreaHeight = 0;
                                for (int i = 0; i < secondarySprites.getFrameCount(); i++) {
                                    secondarySprites.setFrame(i, -1, true);
                                    Menu.downArrowAreaHeight = Math.max(Menu.downArrowAreaHeight, secondarySprites.getHeight() + 2);
                                }
                                break;
                            case 3:
                                // Built with the fonts from step 1.
                                this.mainScene = new Scene(65556, new GameCanvas(this.headingFont, this.plainFont, this.boldFont, this));
                                break;
                            case 4:
                                // Repeats sprite registration after step 0 cleared the ImageLoader
                                // queue.
                                this.loadSprites();
                                break;
                            case 5:
                                // Calls processQueue once per pass, with the bound re-read from
                                // getQueueSize on every pass.
                                for (int i = 0; i < ImageLoader.getQueueSize(); i++) {
                                    ImageLoader.processQueue();
                                }
                        }

                        this.stepIndex++;
                        return;
                    } else {
                        // The main scene becomes pending and is swapped in at the top of the next
                        // call, after resetTiming has run.
                        this.sceneReady = true;
                        this.sceneLoading = false;
                        this.pendingScene = this.mainScene;
                        this.resetTiming();
                        return;
                    }
                } else {
                    // Switching here, before the scene's update, makes a scene change take effect
                    // at a frame boundary.
                    if (pendingScene != activeScene) {
                        activeScene = pendingScene;
                    }

                    if (activeScene != null) {
                        activeScene.update(deltaTime);
                        // sceneProgress starts at 0, so the loading bar is shown until the scene
                        // reports -1. After that the scene is no longer queried, and render draws
                        // it.
                        if (this.sceneProgress != -1) {
                            this.sceneProgress = this.activeScene.getProgress();
                        }

                    }
                }
            }
        } catch (Exception e) {
            System.out.println("*** logic Exception ***");
            e.printStackTrace();
        }

        // Reached on every running-scene update and after any exception. It drops the splash,
        // prompt and attract images, and stops and closes the MIDI player, so music started at the
        // prompt ends when the scene first updates.
        if (splashImage != null) {
            splashImage = null;
        }
        if (promptImage != null) {
            promptImage = null;
        }

        // The catch also covers spriteFrames never having been allocated.
        try {
            this.backgroundImage = null;
            this.spriteFrames[0] = null;
            this.spriteFrames[1] = null;
            this.spriteFrames[2] = null;
            this.spriteFrames[3] = null;
            this.spriteFrames[4] = null;
            this.spriteFrames[5] = null;
            this.signImage = null;
            this.warningImage = null;
        } catch (Exception e) {
            System.out.println("there is a error when uninit Gplus Resource");
        }
        if (midiPlayer != null) {
            // stop may throw MediaException, which is only printed; close and clearing the field
            // run either way.
            try {
                this.midiPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            this.midiPlayer.close();
            this.midiPlayer = null;
        }
    }

    /**
     * Reads sprite placement data and registers each entry with its image.
     */
    private void loadSprites() {
        // Each record is 11 bytes: a byte group, an int index, a byte cached flag (1 means
        // cached), an int image id and a byte mode. Records are read until the counted bytes reach
        // the reader's size.
        DataReader reader = Device.openReader(1572883);
        int offset = 0;
        int length = reader.size();

        try {
            if (false) throw (EOFException) null;
            while (offset < length) {
                int group = reader.readByte();
                int index = reader.readInt();
                boolean cached = reader.readByte() == 1;
                int imageId = reader.readInt();
                int mode = reader.readByte();
                offset += 11;
                Labels source = null;
                // An image id of -1 registers the sprite with a null image. Cached entries come
                // from ImageLoader, and others get a new Labels.
                if (imageId != -1) {
                    if (cached) {
                        source = ImageLoader.getPicture(imageId);
                    } else {
                        source = new Labels(imageId);
                    }
                }

                Image image = null;
                if (source != null) {
                    image = source.image;
                }

                // Every record is registered, including those with a null image.
                Device.registerSprite(group, index, image, mode);
            }
        } catch (EOFException e) {
        }
    }

    /**
     * Draws the splash, the sound prompt, the attract animation, the loading
     * bar or the active scene.
     */
    public final void render(Graphics gfx) {
        try {
            // The splash is drawn on black, centred 30 pixels above the screen middle.
            if (this.introRunning) {
                int width = Device.getWidth();
                int height = Device.getHeight();
                gfx.setColor(0);
                gfx.fillRect(0, 0, width, height);
                if (splashImage != null) {
                    gfx.drawImage(splashImage, width / 2, height / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            } else if (this.promptShown && !this.promptDismissed) {
                int width = Device.getWidth();
                int height = Device.getHeight();
                gfx.setColor(0);
                gfx.fillRect(0, 0, width, height);
                if (splashImage != null) {
                    gfx.drawImage(splashImage, width / 2, height / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (this.promptImage != null) {
                    gfx.drawImage(this.promptImage, width / 2, height - 30, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            } else if (this.resourcesLoaded && !this.resourcesUnloaded) {
                // The literal lane centres are replaced by left = (width - 105) / 2, middle =
                // width / 2 and right = width - left - 1. Width 176 gives 35, 88 and 140, the
                // literals' own values, while width 240 gives 67, 120 and 172.
                int[] laneX = {
                    35, 88, 140
                };
                gfx.setColor(0);
                gfx.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                gfx.drawImage(this.backgroundImage, Device.getWidth() / 2, Device.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                laneX[0] = (Device.getWidth() - 105) / 2;
                laneX[1] = Device.getWidth() / 2;
                laneX[2] = Device.getWidth() - laneX[0] - 1;

                for (int lane = 0; lane < 3; lane++) {
                    // Column lane*2 holds the sprite index and lane*2+1 its y value. -1 leaves the
                    // lane empty, and index 3 or 4 is always drawn in the left or right lane,
                    // whichever lane holds it.
                    if (this.sequenceTable[frameIndex][lane << 1] != -1) {
                        int x = laneX[lane];
                        if (this.sequenceTable[frameIndex][lane << 1] == 3) {
                            x = laneX[0];
                        } else if (this.sequenceTable[frameIndex][lane << 1] == 4) {
                            x = laneX[2];
                        }

                        // For index 5 the y value is compared with laneCodes. 18 draws signImage
                        // and -2 draws warningImage, their tops 30 pixels above the middle and 2
                        // pixels left in the middle and right lanes. 15 draws spriteFrames[5]
                        // centred, and 0 draws nothing.
                        if (this.sequenceTable[frameIndex][lane << 1] == 5) {
                            int[] nudge = {
                                0, -2, -2
                            };
                            if (this.sequenceTable[frameIndex][(lane << 1) + 1] == this.laneCodes[0]) {
                                gfx.drawImage(this.signImage, x + nudge[lane], Device.getHeight() / 2 - 30,
                                        Graphics.HCENTER | Graphics.TOP);
                            } else if (this.sequenceTable[frameIndex][(lane << 1) + 1] == this.laneCodes[1]) {
                                gfx.drawImage(this.spriteFrames[this.sequenceTable[frameIndex][lane << 1]], x,
                                        Device.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (this.sequenceTable[frameIndex][(lane << 1) + 1] == this.laneCodes[2]) {
                                gfx.drawImage(this.warningImage, x + nudge[lane], Device.getHeight() / 2 - 30,
                                        Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            // Other indexes draw spriteFrames at that offset from the middle, e.g.
                            // offsets[6], which is 2, puts the sprite centre 2 pixels below it.
                            int yOffset = this.sequenceTable[frameIndex][(lane << 1) + 1];
                            gfx.drawImage(this.spriteFrames[this.sequenceTable[frameIndex][lane << 1]], x,
                                    yOffset + Device.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }

                return;
            } else {
                // Attaching gfx lets drawProgressBar, which draws through Device.getCanvas, paint
                // this frame. With no loading and no scene, as between the prompt and the attract
                // animation, nothing else is drawn.
                Canvas2D painter = Device.getCanvas();
                painter.attach(gfx);
                if (this.sceneLoading) {
                    // Loading fills the first half of the bar.
                    drawProgressBar(this.stepIndex * 50 / this.stepCount);
                } else if (activeScene != null) {
                    if (this.sceneProgress != -1) {
                        // Scene progress fills the second half: 50 + progress/2, e.g. 60 gives 80.
                        // The scene itself is not drawn while sceneProgress is not -1.
                        drawProgressBar(50 + (this.sceneProgress >> 1));
                        return;
                    }

                    activeScene.render(gfx);
                }

                return;
            }
        } catch (Exception e) {
            System.out.println("*** render Exception ***");
            e.printStackTrace();
        }
    }

    /**
     * Handles the sound prompt and routes key events to the active scene.
     */
    public final void onInput(int key, int type) {
        try {
            // While the prompt waits, game action 53 with type 0, or key 2 with type 3, accepts
            // sound; key 7 with type 3 declines. Other keys fall through, but no scene is active
            // yet, so they are dropped.
            if (this.promptShown) {
                int mapped = Device.getGameAction(key);
                boolean accepted = type == 0 && mapped == 53 || type == 3 && key == 2;
                if (accepted) {
                    // The player is built once from /sound.mid, with volume level 60 on
                    // VolumeControl's 0 to 100 scale. Any failure to build or start it is
                    // swallowed, so the prompt still closes with sound marked on.
                    try {
                        if (this.midiPlayer != null) {
                            this.midiPlayer.start();
                        } else {
                            try {
                                this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound.mid"),
                                        "audio/midi");
                                this.midiPlayer.realize();
                                VolumeControl volume;
                                if ((volume = (VolumeControl) this.midiPlayer.getControl("VolumeControl")) != null) {
                                    volume.setLevel(60);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            this.midiPlayer.start();
                        }
                    } catch (Exception e) {
                    }
                    this.promptDismissed = true;
                    this.promptShown = false;
                    GameCanvas.setSoundOn(true);
                    return;
                } else if (type == 3 && key == 7) {
                    // Declining closes the prompt without creating a player.
                    this.promptDismissed = true;
                    this.promptShown = false;
                    GameCanvas.setSoundOn(false);
                    return;
                }
            }

            // Keys are dropped during the six loading steps.
            if (this.sceneLoading) {
                return;
            } else {
                if (activeScene != null) {
                    activeScene.keyEvent(key, type);
                }

            }
        } catch (Exception e) {
            System.out.println("*** keyEventOccurred Exception ***");
            e.printStackTrace();
        }
    }

    /**
     * Passes state changes to the active scene.
     */
    public final void onStateChange(int state) {
        // State changes are ignored while loading. Afterwards, state 1 pauses and state 5 resumes
        // the active scene, and other values do nothing.
        if (this.sceneLoading) {
            return;
        }

        if (activeScene != null) {
            if (state == 1) {
                activeScene.pause();
            } else if (state == 5) {
                activeScene.resume();
            }
        }
    }

    /**
     * Supplies the soft-key menu config for the launcher scene.
     */
    public final String[][] getMenuItems() {
        // A single menu row holding the device text with id 53.
        return new String[][]{
            {Device.getText(53)}
        };
    }

    /**
     * Returns the given id as a string.
     */
    public final String getString(int id) {
        // Decimal form of id with no lookup, e.g. 42 gives "42".
        String ret = new StringBuffer().append("").append(id).toString();
        return ret;
    }

    /**
     * Bar geometry cached by drawProgressBar on its first call; barHeight 0 means it has not been
     * computed yet.
     */
    private static int barTop;
    private static int barHeight;

    public DCMonsters() {
    }

    /**
     * Fills the screen and draws a centred progress bar; progress is in percent.
     */
    private static void drawProgressBar(int progress) {
        Canvas2D painter;
        (painter = Device.getCanvas()).setColor(2298368);
        painter.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        // Bar geometry is computed once and cached
        if (barHeight == 0) {
            // The bar height is 8/208 of the screen height, with a floor of 5, and the bar is
            // centred vertically. Height 208 gives 8 and top 100; height 100 gives 3, raised to 5,
            // with top 47.
            if ((barHeight = ((Device.getHeight() << 3) / 208)) < 5) {
                barHeight = 5;
            }

            barTop = Device.getHeight() - barHeight >> 1;
        }

        // The bar is half the screen width and centred, e.g. width 176 gives a bar 88 wide
        // starting at 44.
        int barWidth = Device.getWidth() * 88 / 176;
        int barLeft = (Device.getWidth() - barWidth) >> 1;
        int height = barHeight;
        int top = barTop;
        // The fill spans the bar width minus 4 pixels of border, scaled by progress: 88 wide at 50
        // percent fills 42 pixels.
        int fillWidth = ((barWidth - 4) * progress) / 100;
        painter.setColor(16777215);
        // A white box with a black outline is drawn first, then the black fill inset 2 pixels.
        painter.fillRect(barLeft, top, barWidth - 1, height - 1);
        painter.setColor(0);
        painter.drawRect(barLeft, top, barWidth - 1, height - 1);
        painter.setColor(0);
        painter.fillRect(barLeft + 2, top + 2, fillWidth, height - 4);
    }
}
