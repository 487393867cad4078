/*
 * Runs a side-scrolling motorbike course on a full-screen Nokia canvas: a two-frame splash, level
 * loading from the level metadata byte array, a 100 ms game tick, tile-map collision, and result
 * banners. A FrameTicker timer calls tickFrame every 100 ms, which counts down any message box and
 * then calls run(). run() advances the splash, the banner timers, the clock, the biker's scroll
 * and fall physics and the end-of-course result, then repaints only the strips marked in
 * scrnUpdateDjump. paint() draws the splash or the scene. keyPressed drives the biker. The level
 * must be loaded by exitSplash before restartCourse or resetCourse run, because both use the biker
 * and tile map that loadLevel creates.
 */
package app.game.ui;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import app.clock.Clock;
import app.resource.SoundResource;
import app.sound.SoundPlayer;
import app.tiles.ParallaxLayer;
import app.tiles.SpriteSheet;
import app.tiles.TileMap;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Non-null only while the 100 ms timer runs; startFrameTicker and stopFrameTicker use it to
     * avoid starting twice or stopping twice.
     */
    private FrameTicker frameTicker = null;

    /**
     * Tick count the tile map must exceed before it scrolls; recomputed every tick from speed and
     * tileDelay.
     */
    private int tileTickLimit;

    private ParallaxLayer bg;

    private Image lives;

    private int tileTicks;

    /**
     * Level metadata; its data byte array is read at fixed offsets for sizes, delays, physics
     * values and the packed grid.
     */
    private SoundResource mh;

    private int tiltTicks;

    private byte groundTile;

    private boolean gameRunning;

    private int tileDelay;

    private int pauseCount;

    /**
     * Background counterpart of tileTickLimit, recomputed from bgDelay.
     */
    private int bgTickLimit;

    /**
     * Ticks the current banner has been shown; addState and removeState reset it to 0.
     */
    private int stateCount;

    private int crashCount;

    private int bgDelay;

    private Motorbike biker;

    private Clock clock;

    private int colourKey;

    protected boolean courseFinished;

    protected int livesUsed;

    protected int maxLives;

    private GameController controller;

    public int mode = 0;

    protected int screenHeight = 0;

    protected int screenWidth = 0;

    private SoundPlayer sound;

    /**
     * Splash frame being shown; -1 means the splash is over and the game is live.
     */
    private int splashId;

    private int splashCount;

    /**
     * Set when the whole screen must be cleared on the next paint, as after start or after banners
     * clear.
     */
    private boolean needsRepaint = true;

    private TileMap tilemap;

    private int fallDelay;

    protected boolean scrnPaintMsgVisible = false;

    private boolean overEdge;

    private int tiltDelay;

    private RacingMidlet midlet;

    private SpriteSheet splashImg;

    private int bgTicks;

    private int scrollBackX;

    private int hopSpeed;

    /**
     * Bit set of pending banners: 1 game over, 2 new best time, 4 out of time, 8 course complete,
     * 16 course number; currentState picks which one shows.
     */
    private int stateNum;

    /**
     * While set, run() holds the game for data[64] ticks before the clock and biker move.
     */
    protected boolean refresh;

    /**
     * Makes the next hideNotify skip pausing the midlet, for screen changes the canvas asks for
     * itself.
     */
    private boolean skip;

    private boolean tileLoaded;

    /**
     * Per-tick repaint flags: 1 background strip, 2 tile strip, 4 biker column; cleared at the
     * start of each run().
     */
    private int scrnUpdateDjump;

    private boolean scrollingBack;

    private boolean crashing;

    protected int scrollFrames;

    /**
     * Ticks left before a shown message box is taken down; 0 means no countdown.
     */
    private int scrnPaintMsgCount = 0;

    private SpriteSheet tiles;

    private int fallTicks;

    private int gravity;

    private int startX;

    private int bikerX;

    protected Command dismiss = new Command("Dismiss", Command.SCREEN, 1);

    /**
     * On platforms other than the two named models, the reported width and height are each
     * increased by one. If the splash image fails to load, splashImg stays null and the first
     * run() ends the splash at once.
     */
    public GameCanvas(RacingMidlet midlet, GameController controller) {
        this.midlet = midlet;
        this.controller = controller;
        this.mh = midlet.levelMetadata;
        this.screenWidth = super.getWidth();
        this.screenHeight = super.getHeight();
        if (RacingMidlet.platform != RacingMidlet.MOBILE_6310i && RacingMidlet.platform != RacingMidlet.MOBILE_DEFAULT) {
            this.screenWidth++;
            this.screenHeight++;
        }
        this.tilemap = null;
        this.clock = new Clock(false, 0L, true);
        try {
            this.splashImg = new SpriteSheet(Image.createImage("/res/splash.png"), 1, 2, false);
        } catch (Exception e) {
            System.out.println("Splash image load failed " + e.toString());
        }
        this.splashId = 1;
    }

    /**
     * Fills the whole screen with white (0xFFFFFF) and restores the caller's colour so later
     * drawing is unaffected.
     */
    protected void clearBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(color);
    }

    /**
     * When a message box countdown reaches zero, the dismiss command is removed and a repaint is
     * requested. A length of 0 never starts the countdown.
     */
    protected void tickFrame() {
        if (this.scrnPaintMsgCount > 0) {
            this.scrnPaintMsgCount--;
            if (this.scrnPaintMsgCount == 0) {
                removeCommand(this.dismiss);
                this.scrnPaintMsgVisible = true;
                repaint();
            }
        }
        run();
    }

    /**
     * A width or height of 0 sizes the box from the text: string width + 8 and font height + 8. An
     * x or y of 0 centres the box on the screen; otherwise x and y give its centre. For example,
     * text 60 px wide gives width 68, and x = 88 puts the left edge at 54. The box is drawn into
     * an off-screen image and then copied to g in one call.
     */
    protected void drawMessageBox(Graphics g, int width, int height, int x, int y, String text, int length, boolean showDismiss) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (width == 0) {
            width = font.stringWidth(text) + 8;
        }
        if (height == 0) {
            height = font.getHeight() + 8;
        }
        Image bufImg = Image.createImage(width, height);
        Graphics gImgBuf = bufImg.getGraphics();
        gImgBuf.setFont(font);
        gImgBuf.setColor(0);
        int scrnPaintMsgX = 0;
        int scrnPaintMsgY = 0;
        int textX = width / 2;
        int textY = (height / 2) - (font.getHeight() / 2);
        gImgBuf.drawRoundRect(0, 0, width - 1, height - 1, 4, 4);
        gImgBuf.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
        if (showDismiss) {
            addCommand(this.dismiss);
        }
        if (x == 0) {
            scrnPaintMsgX = (this.screenWidth / 2) - (width / 2);
        } else {
            scrnPaintMsgX = x - (width / 2);
        }
        if (y == 0) {
            scrnPaintMsgY = (this.screenHeight / 2) - (height / 2);
        } else {
            scrnPaintMsgY = y - (height / 2);
        }
        g.drawImage(bufImg, scrnPaintMsgX, scrnPaintMsgY, Graphics.TOP | Graphics.LEFT);
        this.scrnPaintMsgCount = length;
    }

    /**
     * Builds the biker, sprite sheets, background layer, tile map and sound player from metadata.
     * Image load failures are only printed.
     */
    private void loadLevel() {
        this.biker = new Motorbike(this.mh.data[9], 0, this.mh);
        try {
            if (RacingMidlet.platform == RacingMidlet.MOBILE_DEFAULT) {
                this.colourKey = 65280;
            } else {
                this.colourKey = 16777215;
            }
            this.tiles = new SpriteSheet(Image.createImage("/res/tiles.png"), this.mh.data[6], this.mh.data[7], true);
            this.bg = new ParallaxLayer("/res/bg.png", this.mh.data[1], false);
            this.lives = Image.createImage("/res/lives.png");
        } catch (Exception e) {
            System.out.println("Image load failed " + e.toString());
        }
        // The first grid block is width times height (data[72] * data[73]) plus the two size bytes
        // themselves, copied from index 72. A 10 x 4 grid copies 42 bytes, data[72..113].
        int gridFSize = (this.mh.data[72] * this.mh.data[73]) + 2;
        int dataIndex = 72;
        byte[] grid = new byte[gridFSize];
        for (int gridFX = 0; gridFX < gridFSize; gridFX++) {
            grid[gridFX] = this.mh.data[dataIndex];
            dataIndex++;
        }
        // The second block's length comes from bytes at its own start. With data[i] = 3 and
        // data[i+1] = 5, gridFY = 5 + 6 + 2 = 13; if data[i+13] = 2, 13 + 2 + 1 = 16 bytes are
        // copied from i.
        byte gridF2Size = this.mh.data[dataIndex];
        int gridFY = this.mh.data[dataIndex + 1] + (gridF2Size * 2) + 2;
        byte gridF4Size = this.mh.data[dataIndex + gridFY];
        int gridF3Size = gridFY + gridF4Size + 1;
        byte[] gridF = new byte[gridF3Size];
        for (int gridFX2 = 0; gridFX2 < gridF3Size; gridFX2++) {
            gridF[gridFX2] = this.mh.data[dataIndex];
            dataIndex++;
        }
        // Sets tileLoaded last, so exitSplash knows loadLevel and resetCourse have already run
        // once.
        this.tilemap = new TileMap(0, this.mh.data[4], this.screenWidth, this.mh.data[3], this.tiles, this.mh.data[5], null, false, grid, gridF, this.biker.aFrameW / 2, this.colourKey);
        this.tileLoaded = true;
        this.sound = new SoundPlayer("/res/sound.dat");
    }

    /**
     * Puts every counter and flag back to its course start, reads timings from metadata, and
     * queues the course-number banner. It needs the biker and tile map created by loadLevel.
     */
    private void resetCourse() {
        this.startX = this.mh.data[9];
        this.bikerX = this.mh.data[9];
        this.fallTicks = 0;
        this.tileTicks = 0;
        this.bgTicks = 0;
        this.tiltTicks = 0;
        this.crashCount = 0;
        this.courseFinished = false;
        this.groundTile = 0;
        this.scrollingBack = false;
        this.crashing = false;
        this.pauseCount = 0;
        this.stateNum = 0;
        this.biker.reset();
        // After the one-step scroll, the biker is placed on the ground line: the tile map's top
        // offset data[4] plus its probe height.
        this.tilemap.scroll(1);
        this.biker.aY = this.mh.data[4] + this.tilemap.probeY;
        this.splashCount = 0;
        this.tileDelay = this.mh.data[65];
        this.bgDelay = this.mh.data[66];
        this.fallDelay = this.mh.data[61];
        this.hopSpeed = this.mh.data[11];
        this.gravity = this.mh.data[10];
        this.tiltDelay = this.mh.data[62];
        // On any platform other than the 6310i, tile and background delays are halved and fall and
        // tilt delays quartered. For example, tileDelay 8 becomes 4 and fallDelay 8 becomes 2.
        if (RacingMidlet.platform != RacingMidlet.MOBILE_6310i) {
            this.tileDelay >>= 1;
            this.bgDelay >>= 1;
            this.fallDelay >>= 2;
            this.tiltDelay >>= 2;
        }
        addState(16);
        this.gameRunning = true;
    }

    /**
     * Runs one game tick. Until the splash ends it only advances the splash. Afterwards it runs
     * banners, the refresh hold, crash recovery, scrolling, airborne physics, landing, the
     * course-end decision and the partial repaints, in that order.
     */
    public void run() {
        // Both are per-tick results: the scroll and biker checks below set the repaint bits again,
        // and collide sets overEdge again.
        this.scrnUpdateDjump = 0;
        this.overEdge = false;
        if (this.splashId != -1) {
            if (this.splashImg == null) {
                exitSplash();
            } else if (this.splashCount > 30) {
                switch (this.splashId) {
                    case 0:
                        exitSplash();
                        break;
                    case 1:
                        this.splashId = 0;
                        repaint();
                        break;
                }
                this.splashCount = 0;
            } else {
                this.splashCount++;
            }
        } else {
            // While any banner is pending, the clock is paused. Each banner is removed on its 22nd
            // tick, because stateCount must pass 20. The clock resumes only when no banner remains
            // and the course is not finished.
            if (this.stateNum != 0) {
                this.clock.setPaused(true);
                if (this.stateCount > 20) {
                    removeState();
                    repaint();
                    if (this.stateNum == 0 && !this.courseFinished) {
                        this.clock.setPaused(false);
                        this.needsRepaint = true;
                    }
                } else {
                    this.stateCount++;
                }
            }
            // pauseCount runs from 0 past data[64], so the hold lasts data[64] + 1 ticks before
            // play resumes.
            if (this.refresh) {
                if (this.pauseCount > this.mh.data[64]) {
                    this.refresh = false;
                } else {
                    this.pauseCount++;
                }
            } else {
                this.clock.tick();
                this.biker.updateState();
                // A crash lasts until crashCount passes data[63]; then the biker is reset and
                // scroll-back begins in the same tick.
                if (this.crashing) {
                    if (this.crashCount > this.mh.data[63]) {
                        this.crashCount = 0;
                        this.crashing = false;
                        this.scrollingBack = true;
                        this.biker.reset();
                    } else {
                        this.crashCount++;
                    }
                    if (!this.crashing && this.scrollingBack) {
                        // after a crash, scroll back to a safe spot a few tiles behind
                        int searchX = this.tilemap.scrollX - (this.tilemap.tileSize * 4);
                        // With tileSize 16 and scrollX 400, the search covers x 336 onward for 64
                        // px looking for tile type 1. The metadata offset data[8] is then added to
                        // get the scroll-back target.
                        int searchRange = this.tilemap.tileSize * 4;
                        this.scrollBackX = this.tilemap.findSafeX(searchX, (byte) 1, searchRange);
                        this.scrollBackX += this.mh.data[8];
                        this.groundTile = 1;
                    }
                } else {
                    if (!this.crashing && !this.courseFinished) {
                        // Higher speed lowers the tick limit, so scrolling happens more often.
                        // During scroll-back, the fixed metadata value data[71] replaces the
                        // speed. Both delays must be non-zero after resetCourse's shifts, since
                        // they are divisors here.
                        if (this.scrollingBack) {
                            this.tileTickLimit = this.tileDelay - ((this.mh.data[71] * 2) / this.tileDelay);
                            this.bgTickLimit = this.bgDelay - ((this.mh.data[71] * 2) / this.bgDelay);
                        } else {
                            this.tileTickLimit = this.tileDelay - (this.biker.aSpeed / (5 * this.tileDelay));
                            this.bgTickLimit = this.bgDelay - (this.biker.aSpeed / (5 * this.bgDelay));
                        }
                        // The step is how far the counter ran past the limit. With limit 2 the map
                        // moves 1 px every third tick. A limit that drops below zero at high speed
                        // gives a larger step, such as 3 px for limit -2 and tileTicks 1.
                        // Scrolling is reversed during scroll-back.
                        if (this.tileTicks > this.tileTickLimit) {
                            int tileStep = this.tileTicks - this.tileTickLimit;
                            if (this.scrollingBack) {
                                this.tilemap.scroll(-tileStep);
                            } else {
                                this.tilemap.scroll(tileStep);
                            }
                            this.tileTicks = 0;
                            this.scrnUpdateDjump += 2;
                        }
                        this.tileTicks++;
                        if (this.bgTicks > this.bgTickLimit) {
                            int bgStep = this.bgTicks - this.bgTickLimit;
                            if (this.scrollingBack) {
                                this.bg.scroll(-bgStep);
                            } else {
                                this.bg.scroll(bgStep);
                            }
                            this.bgTicks = 0;
                            this.scrnUpdateDjump++;
                        }
                        this.bgTicks++;
                    }
                    // Scroll-back ends once the map is at or before the target. The biker is then
                    // put back on the ground line and shown again by paint.
                    if (this.scrollingBack && this.tilemap.scrollX <= this.scrollBackX) {
                        this.scrollingBack = false;
                        this.biker.aY = this.mh.data[4] + this.tilemap.probeY;
                        this.biker.aAirborne = false;
                    }
                    // Play continues until one of these holds: the tile type is 10; the clock runs
                    // out outside practice; a cup run uses all lives; or the clock reaches
                    // MAX_MILLIS.
                    if (this.tilemap.tileType != 10
                            && (this.controller.gameMode == GameConstants.MODE_PRACTICE || this.clock.remainingMillis > 0L)
                            && (this.controller.gameMode != GameConstants.MODE_CUP || this.livesUsed < this.maxLives)
                            && this.clock.remainingMillis < Clock.MAX_MILLIS) {
                        if (!this.crashing && !this.scrollingBack) {
                            collide();
                        }
                        // A grounded bike that collide found over an edge is lifted with zero
                        // speed, so it starts falling.
                        if (this.overEdge && !this.biker.aAirborne) {
                            this.biker.lift(0, false);
                        }
                        if (this.biker.aAirborne) {
                            // The air tilt frame advances every tiltDelay + 1 ticks and stops at
                            // 20. Keys 1 and 3 reset tiltTicks when they lift the bike.
                            if (this.tiltTicks > this.tiltDelay) {
                                if (this.biker.aAirFrame < 20) {
                                    this.biker.aAirFrame++;
                                }
                                this.tiltTicks = 0;
                            }
                            // Every fallDelay + 1 ticks, gravity reduces vertical speed and y
                            // moves by that speed. Screen y grows downward, so positive speed
                            // moves the bike up.
                            if (this.fallTicks > this.fallDelay) {
                                this.biker.aVerticalSpeed -= this.gravity;
                                this.biker.aY -= this.biker.aVerticalSpeed;
                                int streetY = this.mh.data[4] + this.tilemap.probeY;
                                if (this.biker.aY >= streetY) {
                                    this.biker.aY = streetY;
                                    this.biker.aAirborne = false;
                                    // The frame that matches the ground slope is 0 for tile 3, 16
                                    // for tile 4 and 7 for anything else. A landing crashes if the
                                    // tilt frame is more than 4 past it; on flat ground, frame 12
                                    // crashes and frame 11 lands. The check is skipped over an
                                    // edge or on tile 9.
                                    int endFrame = this.tilemap.tileType;
                                    switch (endFrame) {
                                        case 3:
                                            endFrame = 0;
                                            break;
                                        case 4:
                                            endFrame = 16;
                                            break;
                                        default:
                                            endFrame = 7;
                                            break;
                                    }
                                    // landing too far off the ground's angle crashes the bike
                                    if (this.biker.aAirFrame > endFrame + 4 && !this.overEdge && this.tilemap.tileType != 9) {
                                        crash();
                                        if (this.controller.soundEnabled) {
                                            this.sound.play((byte) 1);
                                        }
                                    } else {
                                        switch (this.tilemap.tileType) {
                                            case 3:
                                                this.biker.aGroundFrame = 0;
                                                break;
                                            case 4:
                                                this.biker.aGroundFrame = 16;
                                                break;
                                            default:
                                                this.biker.aGroundFrame = 7;
                                                break;
                                        }
                                    }
                                }
                                this.fallTicks = 0;
                            }
                            this.fallTicks++;
                            this.tiltTicks++;
                        } else {
                            // On the ground the biker follows the ground line each tick. Tile
                            // types not listed, such as 0 and 2, keep the previous ground frame.
                            this.biker.aY = this.mh.data[4] + this.tilemap.probeY;
                            switch (this.tilemap.tileType) {
                                case 1:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    this.biker.aGroundFrame = 7;
                                    break;
                                case 3:
                                    this.biker.aGroundFrame = 0;
                                    break;
                                case 4:
                                    this.biker.aGroundFrame = 16;
                                    break;
                            }
                        }
                    } else {
                        // Runs once per course, since courseFinished then stays set until
                        // resetCourse. A cup run with no lives left increments stateNum, which
                        // sets the game-over bit. Other modes queue banners and play a finish
                        // sound: sound 3 on course index 8 in cup mode, sound 2 otherwise.
                        if (!this.courseFinished) {
                            this.courseFinished = true;
                            this.clock.setPaused(true);
                            if (this.controller.gameMode == GameConstants.MODE_CUP && this.livesUsed >= this.maxLives) {
                                this.stateNum++;
                                this.controller.firstRun = true;
                            } else if (this.controller.gameMode != GameConstants.MODE_PRACTICE) {
                                if (this.clock.remainingMillis == 0L) {
                                    addState(4);
                                } else {
                                    // Time attack counts any remaining time as a best. In cup
                                    // mode, elapsed time (course default minus remaining) must
                                    // beat the stored time for the course.
                                    if ((this.controller.gameMode == GameConstants.MODE_TIME_ATTACK && this.clock.remainingMillis > 0L) || (this.controller.gameMode == GameConstants.MODE_CUP && (this.controller.getDefaultTime(this.controller.selectedCourse) - this.clock.remainingMillis) < this.controller.getStoredTime(this.controller.selectedCourse))) {
                                        addState(2);
                                    } else {
                                        addState(8);
                                    }
                                    if (this.controller.soundEnabled) {
                                        if (this.controller.gameMode == GameConstants.MODE_CUP && this.controller.selectedCourse == 8) {
                                            this.sound.play((byte) 3);
                                        } else {
                                            this.sound.play((byte) 2);
                                        }
                                    }
                                }
                            } else if (this.clock.remainingMillis >= Clock.MAX_MILLIS) {
                                addState(4);
                            } else {
                                if (this.clock.remainingMillis < this.controller.getCurrentBestTime()) {
                                    addState(2);
                                }
                                addState(8);
                                if (this.controller.soundEnabled) {
                                    this.sound.play((byte) 2);
                                }
                            }
                        }
                        // Once every banner has timed out, the result is reported. Failed cup runs
                        // report -1. Timed modes report best minus remaining; a best of 60000 with
                        // 15000 left gives 45000. Practice reports the clock value as is.
                        if (this.stateNum == 0) {
                            long courseTime = this.clock.remainingMillis;
                            if (this.controller.gameMode == GameConstants.MODE_CUP && (this.livesUsed >= this.maxLives || this.clock.remainingMillis == 0L)) {
                                courseTime = -1L;
                            } else if (this.controller.gameMode != GameConstants.MODE_PRACTICE) {
                                courseTime = this.controller.getCurrentBestTime() - courseTime;
                            }
                            this.skip = true;
                            this.controller.finishCourse(courseTime);
                        }
                    }
                }
                // Marks the biker column for repaint when the biker's top lies within the band
                // this formula computes from data[2] and data[4]. Above data[2], it is marked only
                // on ticks when the background did not scroll.
                int bikerTop = (this.biker.aY - this.biker.aFrameH) - ((this.mh.data[4] - this.mh.data[2]) * 2);
                if (bikerTop <= this.mh.data[4] && (bikerTop > this.mh.data[2] || (this.scrnUpdateDjump & 1) == 0)) {
                    this.scrnUpdateDjump += 4;
                }
                // Bit 1 repaints the background strip above data[2]; otherwise only the clock area
                // is repainted. Bit 2 repaints the tile strip from data[4], and bit 4 repaints the
                // biker column above it.
                if (this.scrnUpdateDjump != 0) {
                    if ((this.scrnUpdateDjump & 1) != 0) {
                        repaint(0, 0, this.screenWidth, this.mh.data[2]);
                    } else {
                        repaint(0, 0, this.clock.getWidth(), this.clock.getHeight());
                    }
                    if ((this.scrnUpdateDjump & 2) != 0) {
                        repaint(0, this.mh.data[4], this.screenWidth, this.mh.data[3] + 1);
                    }
                    if ((this.scrnUpdateDjump & 4) != 0) {
                        repaint(0, 0, this.biker.aFrameW, this.mh.data[4]);
                    }
                }
            }
        }
    }

    /**
     * Adds a banner bit only if it is absent and restarts its timer. With stateNum 16, addState(8)
     * gives 24; a second addState(8) changes nothing.
     */
    private void addState(int state) {
        if ((this.stateNum & state) == 0) {
            this.stateNum += state;
            this.stateCount = 0;
        }
    }

    /**
     * Clears the bit currentState reports, so banners leave one at a time in the same priority
     * order.
     */
    private void removeState() {
        if (this.stateNum != 0) {
            int delState = currentState();
            this.stateNum -= delState;
            this.stateCount = 0;
        }
    }

    /**
     * Priority is 16, 4, 8, 2, 1. With stateNum 10 (8 and 2), "Course Complete!" shows first and
     * "New Best Time!" after it.
     */
    private int currentState() {
        int vis = 0;
        if ((this.stateNum & 16) != 0) {
            vis = 16;
        } else if ((this.stateNum & 4) != 0) {
            vis = 4;
        } else if ((this.stateNum & 8) != 0) {
            vis = 8;
        } else if ((this.stateNum & 2) != 0) {
            vis = 2;
        } else if ((this.stateNum & 1) != 0) {
            vis = 1;
        }
        return vis;
    }

    /**
     * The splash is drawn on black, centred vertically at x 0. In game, a white fill first erases
     * the biker's column before the layers are drawn. The biker stays hidden during scroll-back.
     */
    protected void paint(Graphics g) {
        if (this.splashId != -1) {
            if (this.splashImg != null) {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.splashImg.drawFrame(this.splashId, g, 0, (this.screenHeight / 2) - (this.splashImg.frameHeight / 2));
            }
        } else {
            if (this.needsRepaint) {
                clearBackground(g);
                this.needsRepaint = false;
            }
            if (this.gameRunning) {
                g.setColor(16777215);
                g.fillRect(this.mh.data[9], 0, this.biker.aFrameW, this.mh.data[4]);
                this.bg.paint(g, 0, 0);
                this.tilemap.paint(g);
                if (!this.scrollingBack) {
                    this.biker.paint(g);
                }
                this.clock.draw(g, 0, 0);
                if (this.controller.gameMode == GameConstants.MODE_CUP) {
                    drawLives(g);
                }
                drawResultText(g);
            }
        }
    }

    /**
     * The banner text follows currentState; with no banner, nothing is drawn. A length of 0 means
     * tickFrame starts no countdown for it.
     */
    private void drawResultText(Graphics g) {
        String text = null;
        switch (currentState()) {
            case 1:
                text = "Game Over";
                break;
            case 2:
                text = "New Best Time!";
                break;
            case 4:
                text = "Out of Time!";
                break;
            case 8:
                text = "Course Complete!";
                break;
            case 16:
                text = "Course " + (this.controller.selectedCourse + 1);
                break;
        }
        if (text != null) {
            drawMessageBox(g, 0, 0, this.screenWidth / 2, this.screenHeight / 2, text, 0, false);
        }
    }

    /**
     * Draws maxLives - livesUsed - 1 icons, right-aligned, each icon width + 2 apart. For example,
     * 3 lives with none used and a 10 px icon draws 2 icons from x = screenWidth - 24. Nothing is
     * drawn when no spare life is left.
     */
    void drawLives(Graphics g) {
        int livesLeft = (this.maxLives - this.livesUsed) - 1;
        int livesSpace = this.lives.getWidth() + 2;
        int livesX = this.screenWidth - (livesLeft * livesSpace);
        for (int li = 0; li < livesLeft; li++) {
            g.drawImage(this.lives, livesX, 0, Graphics.TOP | Graphics.LEFT);
            livesX += livesSpace;
        }
    }

    /**
     * Driving keys act only while the game runs and the bike is neither crashing nor scrolling
     * back; otherwise only the leave keys work.
     */
    protected void keyPressed(int keyCode) {
        if (!this.crashing && !this.scrollingBack && this.gameRunning) {
            switch (keyCode) {
                // soft keys, fire and 0 leave the game
                case -7:
                case -6:
                case -5:
                case KEY_NUM0:
                    exitSplash();
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    this.biker.lift(this.hopSpeed, true);
                    this.tiltTicks = 0;
                    break;
                case KEY_NUM2:
                    // Accelerating on tile type 5 crashes the bike and plays sound 0 instead.
                    if (!this.biker.aAirborne) {
                        if (this.tilemap.tileType == 5) {
                            crash();
                            if (this.controller.soundEnabled) {
                                this.sound.play((byte) 0);
                            }
                            break;
                        }
                        this.biker.accelerate();
                    }
                    break;
                case KEY_NUM5:
                    if (!this.biker.aAirborne) {
                        this.biker.brake();
                    }
                    break;
            }
        } else {
            switch (keyCode) {
                case -7:
                case -6:
                case -5:
                case KEY_NUM0:
                    exitSplash();
                    break;
            }
        }
    }

    /**
     * During the splash, the first call ends it, loads the level once, and goes to the menu. skip
     * is set so the resulting hideNotify does not pause the app. After the splash, the same keys
     * pause the game through the controller.
     */
    private void exitSplash() {
        if (this.splashId != -1) {
            this.skip = true;
            this.splashId = -1;
            this.splashImg = null;
            if (!this.tileLoaded) {
                loadLevel();
                resetCourse();
            }
            this.controller.stopCourse();
            this.controller.showMenu();
            return;
        }
        this.controller.pauseGame();
    }

    /**
     * Releasing any key lets the bike coast, even keys with no effect when pressed.
     */
    protected void keyReleased(int keyCode) {
        if (this.gameRunning) {
            this.biker.coast();
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void noopChar() {
    }

    /**
     * Hit-tests three points: front at half a frame ahead, middle at the scroll position, and rear
     * half a frame behind. Each first probes at its wheel height and, if that is empty, at the
     * frame top. The middle tile is kept in groundTile.
     */
    private void collide() {
        boolean crashes = false;
        int bikerY = this.biker.aY - this.mh.data[4];
        int frontHeight = this.biker.getWheelHeight(0);
        int rearHeight = this.biker.getWheelHeight(1);
        int wheelGap = Math.abs(frontHeight - rearHeight) / 2;
        int halfWidth = this.biker.aFrameW / 2;
        byte tileFront = this.tilemap.hitTestAt(this.tilemap.scrollX + halfWidth, bikerY - frontHeight, !this.biker.aAirborne, false);
        if (tileFront == 0) {
            tileFront = this.tilemap.hitTestAt(this.tilemap.scrollX + halfWidth, bikerY - this.biker.aFrameH, false, false);
        }
        // a set high bit means touching this tile can crash the bike
        boolean frontHit = (tileFront & 128) != 0;
        // For example, a raw (byte) 0x84 is a hazard of type 4. A hazard whose type masks to 0 at
        // the front counts as type 6.
        if (frontHit) {
            tileFront = (byte) (tileFront & Byte.MAX_VALUE);
            if (tileFront == 0) {
                tileFront = 6;
            }
        }
        byte tileMiddle = this.tilemap.hitTestAt(this.tilemap.scrollX, bikerY - wheelGap, !this.biker.aAirborne, false);
        if (tileMiddle == 0) {
            tileMiddle = this.tilemap.hitTestAt(this.tilemap.scrollX, bikerY - this.biker.aFrameH, false, false);
        }
        boolean middleHit = (tileMiddle & 128) != 0;
        if (middleHit) {
            tileMiddle = (byte) (tileMiddle & Byte.MAX_VALUE);
        }
        byte tileRear = this.tilemap.hitTestAt(this.tilemap.scrollX - halfWidth, bikerY - rearHeight, !this.biker.aAirborne, false);
        if (tileRear == 0) {
            tileRear = this.tilemap.hitTestAt(this.tilemap.scrollX - halfWidth, bikerY - this.biker.aFrameH, false, false);
        }
        boolean rearHit = (tileRear & 128) != 0;
        if (rearHit) {
            tileRear = (byte) (tileRear & Byte.MAX_VALUE);
        }
        // Front type 4 crashes only when the rear tile is 0, 1, 5 or 9. For every checked type, a
        // crash needs that tile's hazard bit.
        if (tileFront == 2 || tileFront == 5 || tileFront == 8 || tileFront == 6
                || (tileFront == 4 && (tileRear == 0 || tileRear == 1 || tileRear == 5 || tileRear == 9))) {
            crashes = frontHit;
        }
        if (!crashes) {
            if (tileMiddle == 5 || tileMiddle == 8 || tileMiddle == 6) {
                crashes = middleHit;
            }
        }
        if (!crashes) {
            if (tileRear == 8) {
                crashes = rearHit;
            }
        }
        if (crashes) {
            crash();
            if (this.controller.soundEnabled) {
                this.sound.play((byte) 1);
            }
        } else {
            // The bike is over an edge when nothing is found 2 px ahead at the wheel line and the
            // middle probe with the last flag set is not type 4. Tile 9 under any probe drops the
            // speed to its minimum.
            if (!this.biker.aAirborne && this.tilemap.hitTestAt(this.tilemap.scrollX + 2, bikerY, true, false) == 0
                    && this.tilemap.hitTestAt(this.tilemap.scrollX, bikerY - wheelGap, true, true) != 4) {
                this.overEdge = true;
            }
            if (!this.biker.aAirborne && !crashes && (tileMiddle == 9 || tileRear == 9 || tileFront == 9)) {
                this.biker.aSpeed = this.biker.aSpeedMin;
            }
        }
        this.groundTile = tileMiddle;
    }

    /**
     * Loads the selected course grid, restarts the map at data[8], syncs the clock, and holds the
     * game with refresh. The frame ticker is started and any exception it throws is ignored. Needs
     * loadLevel to have run, since resetCourse uses the biker.
     */
    void restartCourse() {
        this.gameRunning = false;
        this.splashId = -1;
        byte[][] courseData = this.controller.getCourseData();
        if (this.tilemap != null) {
            this.tilemap.setGrid(courseData);
            this.tilemap.restartAt(this.mh.data[8]);
        }
        syncClock();
        this.refresh = true;
        this.pauseCount = 0;
        resetCourse();
        try {
            startFrameTicker();
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * Only non-practice modes count down, and they start from the current best time; practice
     * starts at 0.
     */
    private void syncClock() {
        boolean countdown = this.controller.gameMode != GameConstants.MODE_PRACTICE;
        long time = countdown ? this.controller.getCurrentBestTime() : 0L;
        this.clock.reset(countdown, time, true);
    }

    public void resetLives() {
        this.livesUsed = 0;
        this.maxLives = this.mh.data[14];
    }

    /**
     * livesUsed goes down by one, leaving one more life, only when fewer than data[15] lives
     * remain. With maxLives 3, livesUsed 2 and data[15] = 2, remaining 1 < 2 gives livesUsed 1.
     */
    public void loseLife() {
        if ((this.maxLives - this.livesUsed) < this.mh.data[15]) {
            this.livesUsed--;
        }
    }

    /**
     * Does nothing if a ticker already exists. Otherwise it starts the 100 ms timer at once, sets
     * the display lights to the controller's level, unpauses the clock and forces a full clear.
     */
    public void startFrameTicker() {
        if (this.frameTicker != null) {
            return;
        }
        this.frameTicker = new FrameTicker(this);
        DeviceControl.setLights(0, this.controller.lightLevel);
        this.clock.setPaused(false);
        this.needsRepaint = true;
    }

    /**
     * Does nothing if no ticker runs. Otherwise it stops the timer and pauses the clock, so game
     * time does not advance while stopped.
     */
    public void stopFrameTicker() {
        if (this.frameTicker == null) {
            return;
        }
        this.frameTicker.cancelTimer();
        this.frameTicker = null;
        this.clock.setPaused(true);
    }

    /**
     * A crash starts only once: not while crashing or scrolling back, and not when the biker's
     * state is 5. Each crash uses one life.
     */
    private void crash() {
        if (!this.crashing && !this.scrollingBack && this.biker.aState != 5) {
            this.crashing = true;
            this.biker.crash();
            this.livesUsed++;
            repaint();
        }
    }

    /**
     * One hide requested by the canvas itself is ignored; any other hide pauses the midlet.
     */
    protected void hideNotify() {
        if (this.skip) {
            this.skip = false;
        } else {
            this.midlet.pauseApp();
        }
    }

    public void onMessage(String sender) {
    }

    /**
     * Each instance owns its own Timer and schedules itself with no initial delay and a fixed 100
     * ms period, so tickFrame runs on the timer's thread.
     */
    protected class FrameTicker extends TimerTask {
        Timer timer;
        GameCanvas canvas;

        public FrameTicker(GameCanvas canvas) {
            this.canvas = canvas;
            this.timer = new Timer();
            this.timer.schedule(this, 0L, 100L);
        }

        public void run() {
            this.canvas.tickFrame();
        }

        /**
         * Cancels both the task and its timer. timer is then null, so later calls do nothing.
         */
        void cancelTimer() {
            if (this.timer == null) {
                return;
            }
            cancel();
            this.timer.cancel();
            this.timer = null;
        }
    }
}
