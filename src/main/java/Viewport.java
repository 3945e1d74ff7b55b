/*
 * Keeps static camera, level-layout and background state for a vertically scrolling stage, with
 * world values in fixed point shifted left by 10 bits. loadStage must run with type 0 (sprites and
 * theme), then 1 (section boxes taken from the level sprite's rects), then 2 (sub-boxes inside
 * each section), because each step reads what the one before stored. initLevel then picks the
 * starting section and sets scroll and hero position. update advances the hero, a decaying wind
 * sway and looping tile timers from dt. render and renderGround use those offsets to draw a
 * gradient sky, tiled margins and strips, the level and the hero. Each sprite loaded here is kept
 * in disposables so unload can release it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Viewport {

    public static int scrollX;

    private static int scrollOffset;

    /**
     * Screen size in fixed point; a width of 240 gives 245760.
     */
    public static int originX = Device.getWidth() << 10;
    public static int originY = Device.getHeight() << 10;

    private static int trackEnd;
    public static int trackStart;

    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;

    public static int scrollLimit;
    private static int levelType;

    private static Sprite levelSprites;
    private static Sprite tileSprites;
    private static Sprite groundSprites;

    private static Rect currentBox;
    public static int[][][] boxes;
    private static int[][][][] boxSlots;
    public static int[][] collisionBoxes;
    private static int[] heroBox;
    public static int frameIndex;
    private static int boxCount;

    private static int windPhase;
    private static int windTimer;
    private static int windOffset;

    private static int viewWidth;
    private static int viewHeight;

    public static int heroX;
    public static int heroY;
    public static Sprite heroSprite;
    public static int heroSpriteX;
    public static int heroSpriteY;
    public static boolean moving;

    private static int[][] levelColors;
    private static int themeIndex;
    private static int themeGroup;

    private static int bgTileWidth;
    private static int stripHeight;
    private static int clipLeft;
    private static int clipRight;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bgTimerX;
    private static int bgTimerY;

    private static int groundTileWidth;
    private static int groundTimer;
    private static int groundOffset;

    private static int[] themeGroupTable;

    private static Vector disposables;

    static {
        // Maps themeIndex 0 to 7 onto one of four groups that choose the tile sheet.
        themeGroupTable = new int[] { 0, 2, 0, 0, 1, 2, 3, 3 };
    }

    public static int toFixed(int value) {
        return value << 10;
    }

    public static int toFixedTile(int value) {
        return value << 10;
    }

    public static int toPixels(int value) {
        // Net shift right by 10, but the left shift first drops the top 4 bits, so only the low 28
        // bits count; 245760 gives 240.
        return value << 4 >> 14;
    }

    public static int toPixelsTrack(int value) {
        return value << 4 >> 14;
    }

    public static int toPixelsLane(int value) {
        return value << 4 >> 14;
    }

    public static int toScreenY(int worldY) {
        // World Y relative to the scroll position plus the wind sway, in pixels.
        return (worldY - scrollX + windOffset) << 4 >> 14;
    }

    public static void loadStage(int type) {
        if (type == 0) {
            unload();
            System.gc();

            // Column 0 of a stage row is the level type and column 3 its theme.
            levelType = Config.stageTable[Game.world][Game.stage][0];

            if (Game.mode == 1) {
                // Mode 1 picks the theme at random instead of from the stage table.
                themeIndex = Hud.randomInt(6);
            } else {
                themeIndex = Config.stageTable[Game.world][Game.stage][3];
            }

            themeGroup = themeGroupTable[themeIndex];

            // Load level-specific sprite sheets.
            switch (levelType) {
                case 0:
                    levelSprites = loadSprite(131086, true);
                    break;
                case 1:
                    levelSprites = loadSprite(131082, true);
                    break;
                case 2:
                    levelSprites = loadSprite(131084, true);
                    break;
                case 3:
                    levelSprites = loadSprite(131083, true);
                    break;
                case 4:
                    levelSprites = loadSprite(131085, true);
                    break;
                case 5:
                    levelSprites = loadSprite(131088, true);
                    break;
                case 6:
                    levelSprites = loadSprite(131100, true);
                    break;
                case 7:
                    levelSprites = loadSprite(131101, true);
                    break;
                case 8:
                    levelSprites = loadSprite(131096, true);
                    break;
                case 9:
                    levelSprites = loadSprite(131095, true);
                    break;
                case 10:
                    levelSprites = loadSprite(131098, true);
                    break;
                case 11:
                    levelSprites = loadSprite(131097, true);
                    break;
                case 12:
                    levelSprites = loadSprite(131103, true);
                    break;
                case 13:
                    levelSprites = loadSprite(131102, true);
                    break;
                case 14:
                    levelSprites = loadSprite(131104, true);
                    break;
                case 15:
                    levelSprites = loadSprite(131197, true);
                    break;
                case 16:
                    levelSprites = loadSprite(131105, true);
                    break;
                case 18:
                    levelSprites = loadSprite(131182, true);
                    break;
                case 19:
                    levelSprites = loadSprite(131183, true);
                    break;
                case 20:
                    levelSprites = loadSprite(131181, true);
                    break;
                case 21:
                    levelSprites = loadSprite(131184, true);
                    break;
                case 22:
                    levelSprites = loadSprite(131185, true);
                    break;
                case 23:
                    levelSprites = loadSprite(131186, true);
                    break;
                case 24:
                    levelSprites = loadSprite(131187, true);
                    break;
                case 25:
                    levelSprites = loadSprite(131194, true);
                    break;
                case 26:
                    levelSprites = loadSprite(131191, true);
                    break;
                case 27:
                    levelSprites = loadSprite(131193, true);
                    break;
                case 28:
                    levelSprites = loadSprite(131195, true);
                    break;
                case 29:
                    levelSprites = loadSprite(131192, true);
                    break;
                case 30:
                    levelSprites = loadSprite(196608, true);
                    break;
                case 31:
                    levelSprites = loadSprite(196609, true);
                    break;
                case 32:
                    levelSprites = loadSprite(196610, true);
                    break;
                case 33:
                    levelSprites = loadSprite(196612, true);
                    break;
                case 34:
                    levelSprites = loadSprite(196611, true);
                    break;
                case 35:
                    levelSprites = loadSprite(196613, true);
                    break;
                case 36:
                    levelSprites = loadSprite(65608, true);
                    break;
            }

            // Theme gradient colors.
            levelColors = new int[][] {
                    {3239893, 8169956, 11591416},
                    {6851769, 13678270, 10063527},
                    {2640523, 15709049, 16420160},
                    {8169956, 11591672, 11591672},
                    {1189998, 6586798, 13940639},
                    {12231833, 15178598, 15178598},
                    {8421504, 8421504, 8421504},
                    {8421504, 8421504, 8421504}
            };

            // Theme group determines tile set and ground style.
            switch (themeGroup) {
                case 0:
                    tileSprites = loadSprite(65654, true);
                    break;
                case 1:
                    tileSprites = loadSprite(131158, true);
                    break;
                case 2:
                    tileSprites = loadSprite(131159, true);
                    break;
                case 3:
                    tileSprites = loadSprite(131087, true);
                    break;
            }

            // Groups 1 and 2 use the second ground sheet; the others use the first.
            int styleIndex = (themeGroup == 1 || themeGroup == 2 || themeGroup == 5) ? 1 : 0;
            switch (styleIndex) {
                case 0:
                    groundSprites = loadSprite(131169, true);
                    break;
                case 1:
                    groundSprites = loadSprite(131167, true);
                    break;
            }

            heroSprite = loadSprite(131190, true);

        } else if (type == 1) {
            // Parse collision boxes from the sprite sheet.
            boxes = new int[Config.sectionBoxes[Game.world].length][][];
            // By default rects are read with no wrap; in start mode 1 the rects are counted until
            // getRect returns null, then one is held back. With rects 0 to 5 the loop ends at 6
            // and boxCount becomes 5.
            boxCount = 1000;

            if (GameCanvas.startMode == 1) {
                boxCount = 0;
                while (levelSprites.getRect(boxCount) != null) {
                    boxCount++;
                }
                boxCount--;
            }

            int stage = Game.stage;
            int column = Config.stageTable[Game.world][stage][0];

            boxes[stage] = new int[Config.sectionBoxes[Game.world][stage].length][4];

            int count = 0;
            // Sections are filled from last to first with rects 0, 1, 2 and so on; count wraps at
            // boxCount, so rects repeat when there are more sections than rects.
            for (int i = boxes[stage].length - 1; i >= 0; i--) {
                currentBox = levelSprites.getRect(count++);
                count %= boxCount;

                if (currentBox == null) {
                    System.out.println("************************************************");
                    System.out.println("***************  Davinci Building: " + (column + 1) + ", no tiene COLLISION BOX: " + ((boxes[stage].length - 1) - i) + "  ******");
                    System.out.println("************************************************");
                }

                // Adds half the screen width because render draws the level sprite at the screen
                // centre, so x ends up in screen space.
                boxes[stage][i][0] = (currentBox.x + (Device.getWidth() >> 1)) << 10;
                boxes[stage][i][1] = currentBox.y << 10;
                boxes[stage][i][2] = currentBox.width << 10;
                boxes[stage][i][3] = currentBox.height << 10;
            }

            if (Game.mode == 1) {
                // The rect left out by the decrement above becomes the box used by advanceTrack.
                currentBox = levelSprites.getRect(boxCount);

                heroBox = new int[4];
                heroBox[0] = (currentBox.x + (Device.getWidth() >> 1)) << 10;
                heroBox[1] = currentBox.y << 10;
                heroBox[2] = currentBox.width << 10;
                heroBox[3] = currentBox.height << 10;
            }

        } else if (type == 2) {
            // Parse per-section collision sub-boxes.
            boxSlots = new int[Config.sectionBoxes[Game.world].length][][][];
            int stage = Game.stage;

            boxSlots[stage] = new int[Config.sectionBoxes[Game.world][stage].length][][];
            int subBoxCount = 0;

            for (int i = 0; i < boxSlots[stage].length; i++) {
                // Two passes per section: the first only counts matching rects to size the array,
                // and the second fills it.
                for (int visible = 0; visible < 2; visible++) {
                    if (visible == 1) {
                        boxSlots[stage][i] = new int[subBoxCount][4];
                    }

                    subBoxCount = 0;
                    // Only rects 10 to 255 can be sub-boxes; missing indices are skipped.
                    for (int k = 10; k < 256; k++) {
                        if ((currentBox = levelSprites.getRect(k)) == null) continue;

                        int level = boxes[stage][i][1];
                        int levelMax = boxes[stage][i][3];
                        int spriteCenterY = (currentBox.y + (currentBox.height >> 1)) << 10;

                        // Keeps rects whose centre lies strictly inside the section's span: for a
                        // section at y 100 with height 50 px, a centre at 120 is kept and one at
                        // 150 is not.
                        if (spriteCenterY <= level || spriteCenterY >= level + levelMax) continue;

                        if (visible == 1) {
                            boxSlots[stage][i][subBoxCount][0] = (currentBox.x + (Device.getWidth() >> 1)) << 10;
                            boxSlots[stage][i][subBoxCount][1] = currentBox.y << 10;
                            boxSlots[stage][i][subBoxCount][2] = currentBox.width << 10;
                            boxSlots[stage][i][subBoxCount][3] = currentBox.height << 10;
                        }
                        ++subBoxCount;
                    }
                }
            }
        }
    }

    public static void unload() {
        // Releases every tracked sprite; the fields below are cleared so memory can be reclaimed,
        // and loadStage calls System.gc right after.
        if (disposables != null) {
            for (int i = 0; i < disposables.size(); i++) {
                ((Sprite) disposables.elementAt(i)).release();
            }
            disposables = null;
        }

        levelSprites = null;
        levelColors = null;
        tileSprites = null;
        groundSprites = null;
        boxes = null;
        boxSlots = null;
        collisionBoxes = null;
        heroSprite = null;
        heroBox = null;
        currentBox = null;
    }

    public static void reset() {
        initLevel(true);
    }

    public static void initLevel(boolean fullReset) {
        // A full reset restarts frameIndex and the scroll offset; a partial one keeps them.
        if (fullReset) {
            frameIndex = 0;
            scrollOffset = 0;
        }

        int startIndex = Game.startIndex;
        if (Game.mode == 1) {
            // Mode 1 moves through sections: start 2, frame 5 and 4 sections give section 3.
            startIndex = (Game.startIndex + frameIndex) % boxes[Game.stage].length;
        }

        boxX = boxes[Game.stage][startIndex][0];
        boxY = boxes[Game.stage][startIndex][1];
        boxW = boxes[Game.stage][startIndex][2];
        boxH = boxes[Game.stage][startIndex][3];

        collisionBoxes = boxSlots[Game.stage][startIndex];

        // The scroll value that puts the bottom of the section at the bottom of the screen.
        scrollLimit = boxY + boxH - (Device.getHeight() << 10);

        // trackEnd is the top of the last box and trackStart the bottom of the first.
        trackEnd = boxes[Game.stage][boxes[Game.stage].length - 1][1];
        trackStart = boxes[Game.stage][0][1] + boxes[Game.stage][0][3];

        levelType = Config.stageTable[Game.world][Game.stage][0];

        if (Game.mode == 1) {
            if (fullReset) {
                themeIndex = Hud.randomInt(7);
            }
        } else {
            themeIndex = Config.stageTable[Game.world][Game.stage][3];
        }

        themeGroup = themeGroupTable[themeIndex];

        Device.getHeight();

        if (fullReset) {
            bgTileWidth = tileSprites.getWidth();
            stripHeight = tileSprites.getHeight();

            // Half the section width in pixels, negated for the left edge: a 200 px section gives
            // -100 and 100 around the centre.
            clipLeft = (boxW >> 1) << 4 >> 14;
            clipLeft = -clipLeft;

            clipRight = (boxW >> 1) << 4 >> 14;
            bgOffsetX = 0;
            bgOffsetY = 0;
            bgTimerY = 0;
            bgTimerX = 0;
            groundTimer = 0;
            groundTileWidth = groundSprites.getWidth();
            groundOffset = 0;

            // The camera starts with trackEnd on the bottom edge of the screen, since
            // toScreenY(trackEnd) then equals the screen height.
            scrollX = trackEnd - (Device.getHeight() << 10);
        }

        // The hero starts ten screen heights along x, with its sprite centred on world y 0.
        heroX = (Device.getHeight() * 10) << 10;
        heroY = -((heroSprite.getHeight() >> 1) << 10);
        heroSpriteX = heroSprite.getRect(0).x;
        heroSpriteY = heroSprite.getRect(0).y;
        moving = false;
    }

    public static void update(int dt) {
        if (moving) {
            // A moving hero advances 20 fixed units per dt unit.
            heroX += (dt * 20);
        }

        if (windTimer > 0) {
            // The sway is a sine scaled by the remaining timer, so it fades out; at dt 50 the
            // timer falls by 1000 per call and reaches zero after 17 calls. The phase stays in [0,
            // 65536).
            windOffset = Hud.scaleValue(Colors.sine(windPhase), 32768, windTimer);
            windPhase += (dt * 200);
            if (windPhase >= 65536) {
                windPhase -= 65536;
            }

            windTimer -= (dt * 20);
            if (windTimer <= 0) {
                windTimer = 0;
                windOffset = 0;
            }
        }

        // Looping timers with periods 25000, 80000 and 10000 dt units become offsets within one
        // tile; a 32 px tile at timer 12500 of 25000 gives 16.
        bgTimerX += dt;
        bgTimerX %= 25000;
        bgOffsetX = bgTileWidth * bgTimerX / 25000;

        bgTimerY += dt;
        bgTimerY %= 80000;
        bgOffsetY = bgTileWidth * bgTimerY / 80000;

        groundTimer += dt;
        groundTimer %= 10000;
        groundOffset = groundTileWidth * groundTimer / 10000;
    }

    public static void render(Graphics g) {
        viewWidth = Device.getWidth();
        viewHeight = Device.getHeight();

        g.setColor(levelColors[themeIndex][0]);
        g.fillRect(0, 0, viewWidth, viewHeight);

        // The band moves with the scroll and the accumulated offset; its height covers the track
        // plus half a screen and is split into equal steps between neighbouring colours, and only
        // steps that reach the screen are drawn.
        int bandTop = -(scrollX << 4 >> 14) - (viewHeight >> 1) + (scrollOffset << 4 >> 14);
        int bandWidth = viewWidth;
        int bandHeight = (trackStart << 4 >> 14) + (viewHeight >> 1);

        int[] gradient = levelColors[themeIndex];
        int stepHeight = bandHeight / (gradient.length - 1);

        for (int i = 0; i < gradient.length - 1; i++) {
            if (bandTop + stepHeight * i < viewHeight && bandTop + stepHeight * (i + 1) > 0) {
                Menu.fillGradient(g, 0, bandTop + stepHeight * i, bandWidth, stepHeight, gradient[i], gradient[i + 1], 2);
            }
        }

        // Width of each side margin outside the section: a 240 px screen with a 200 px section
        // gives 20.
        int pillarWidth = (viewWidth - (boxW << 4 >> 14)) >> 1;

        // Themes 2 and 4 draw no tile layers.
        if (themeIndex != 2 && themeIndex != 4) {
            renderTileLayer(g, tileSprites, 0, toScreenY(trackEnd), pillarWidth, trackStart << 4 >> 14, -bgOffsetY);
            // Continues the left tile grid across the screen: margin 20, section 200 and tile 32
            // give 220 % 32 = 28, so the offset is -4.
            int rightOffset = -bgTileWidth + (pillarWidth + (boxW << 4 >> 14)) % bgTileWidth;
            renderTileLayer(g, tileSprites, viewWidth - pillarWidth, toScreenY(trackEnd), pillarWidth, trackStart << 4 >> 14, rightOffset - bgOffsetY);

            // While the track top is below the screen top, a band two tiles tall is drawn above it
            // across the full width.
            if (toScreenY(trackEnd) > 0) {
                renderTileLayer(g, tileSprites, 0, toScreenY(trackEnd) - (tileSprites.getHeight() << 1), viewWidth, tileSprites.getHeight() << 1, -bgOffsetY);
            }
        }

        int centerX = viewWidth >> 1;
        int bgAnchor = -(scrollX << 4 >> 14) + (trackEnd << 4 >> 14);

        int clipX = centerX + clipLeft;
        int clipW = centerX + clipRight - clipX;

        // Tile strips run down the track inside the section's clip; rows wholly off-screen are
        // skipped.
        for (int row = bgAnchor; row < bgAnchor + (trackStart << 4 >> 14); row += stripHeight) {
            if (row + stripHeight <= 0 || row >= viewHeight) continue;

            g.setClip(clipX, row, clipW, stripHeight);

            if (themeIndex != 2 && themeIndex != 4) {
                // Starting one offset left and running one extra tile keeps the moving tiles from
                // leaving a gap at either edge.
                for (int tx = clipX - bgOffsetX; tx < clipX + clipW + bgTileWidth - bgOffsetX; tx += bgTileWidth) {
                    tileSprites.draw(g, tx, row);
                }
            }
        }

        // The full clip is restored before the level and hero are drawn.
        g.setClip(0, 0, viewWidth, viewHeight);

        // Subtracting the sway from the scroll makes the level sway opposite to toScreenY's
        // offset.
        levelSprites.draw(g, viewWidth >> 1, -((scrollX - windOffset) << 4 >> 14));
        heroSprite.draw(g, heroX << 4 >> 14, toScreenY(heroY));
    }

    public static void renderGround(Graphics g) {
        // Addition binds tighter than the shifts, so the sum trackEnd + trackStart is converted to
        // pixels as one value; the layer scrolls sideways by groundOffset.
        renderTileLayer(g, groundSprites, 0, toScreenY(0) - viewHeight + (scrollOffset << 4 >> 14), viewWidth, viewHeight + (trackEnd + trackStart << 4 >> 14), -groundOffset);
    }

    private static void renderTileLayer(Graphics g, Sprite sprite, int clipX, int clipY, int clipW, int clipH, int xOffset) {
        int tileW = sprite.getWidth();
        int tileH = sprite.getHeight();
        g.setClip(clipX, clipY, clipW, clipH);

        int startX = clipX + xOffset;
        // Running one tile past the clip keeps negative offsets covering the right edge; rows go
        // up to and including clipY + clipH.
        int xEnd = clipX + xOffset + tileW + clipW;

        for (int row = clipY; row <= clipY + clipH; row += tileH) {
            if (row + tileH < 0 || row >= viewHeight) continue;

            for (int col = startX; col < xEnd; col += tileW) {
                sprite.draw(g, col + sprite.getOffsetX(), row + sprite.getOffsetY());
            }
        }

        g.setClip(0, 0, viewWidth, viewHeight);
    }

    public static void startWind() {
        // Starts the sway, which update then decays to zero.
        windTimer = 16384;
    }

    public static void advanceTrack() {
        // Mode 1 only, when (startIndex + frameIndex) % boxCount is 1: with boxCount 5, start 0
        // and frame 6, 6 % 5 = 1, so the camera jumps to the held-back box.
        if (Game.mode == 1 && (Game.startIndex + frameIndex) % boxCount - 1 == 0) {
            boxX = heroBox[0];
            boxY = heroBox[1];
            boxW = heroBox[2];
            boxH = heroBox[3];

            int bottomEdge = (boxY + boxH) - (Device.getHeight() << 10);
            scrollLimit = bottomEdge;

            int scrollDelta = scrollX;
            scrollX = bottomEdge;

            // Adds the jump to scrollOffset so the gradient band and ground, which add it back,
            // stay in place on screen.
            scrollOffset += scrollX - scrollDelta;
            Controller.cameraY = boxY - Controller.cameraOffset;
        }
    }

    public static int nearestBox(int x, int y) {
        // Compares box centres; ties keep the earlier index, and -1 comes back when there are no
        // boxes or every distance is at least 10000000.
        int minDist = 10000000;
        int closest = -1;

        for (int i = 0; i < collisionBoxes.length; i++) {
            int cx = collisionBoxes[i][0] + (collisionBoxes[i][2] >> 1);
            int cy = collisionBoxes[i][1] + (collisionBoxes[i][3] >> 1);
            int dist = Hud.distance(cx, cy, x, y);
            if (minDist > dist) {
                minDist = dist;
                closest = i;
            }
        }

        return closest;
    }

    private static Sprite loadSprite(int resourceId, boolean autoRelease) {
        int[] ids = new int[] { resourceId };
        // Each sprite is recorded so that unload can release it.
        Sprite instance = new Sprite(ImageLoader.getSprites(ids), true);

        if (disposables == null) {
            disposables = new Vector();
        }
        disposables.addElement(instance);

        return instance;
    }
}
