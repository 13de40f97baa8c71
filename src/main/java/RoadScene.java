/*
 * Runs a time-limited pseudo-3D racing game on a MIDP canvas. update() is throttled to one step
 * per 40 ms and first walks through three loading phases; it then dispatches on gameState to
 * advance the select, countdown, race and end sequences, and renders each frame into an off-screen
 * image that drawContent() copies onto the Graphics it is given. The road is drawn from depth
 * tables built in initTables and bent by a curve value interpolated from per-track keyframes.
 * Roadside objects and pickups stream through a 32-row ring fed from per-track event triples,
 * while five traffic cars are moved, drawn and respawned ahead in arrays sorted by distance.
 * Steering, curve drift and collisions all act on one lateral offset, and sprites are loaded from
 * packed files by wrapping each image's data into an in-memory PNG with computed CRCs.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the racing mode: draws the curving road, traffic, roadside objects and HUD,
 * and runs the track select, countdown, race and finish sequence.
 */
public class RoadScene extends StatusCanvas {

    private static final int PART_SKY = 2;

    /**
     * States run SELECT, INTRO, START, RACE; running out of time leads through TIME_UP and
     * GAME_OVER to DONE, and the finish leads to FINALE and then either back to SELECT after the
     * first track or to WINNER and DONE after the second. A checkpoint or clock pickup returns
     * TIME_UP to RACE. drawScene is only called for states below STATE_WINNER.
     */
    private static final int STATE_SELECT = 0;
    private static final int STATE_INTRO = 1;
    private static final int STATE_START = 2;
    private static final int STATE_RACE = 3;
    private static final int STATE_TIME_UP = 4;
    private static final int STATE_GAME_OVER = 5;
    private static final int STATE_FINALE = 6;
    private static final int STATE_WINNER = 7;
    private static final int STATE_DONE = 8;

    private final int viewWidthLimit;
    /**
     * Used as the band of the last event triple of each track, far beyond every finish row, so
     * eventIndex stops advancing at that entry.
     */
    private final int MAX_DISTANCE;
    private final int FRAME_PERIOD;

    /**
     * Fixed-point shift: lateral road values are shifted left by 8 before being divided by a row
     * depth, which yields screen pixels.
     */
    private static int SHIFT_BITS = 8;

    // Road projection tables
    private int minDepth;
    private int maxDepth;
    private int depthStepA;
    private int depthStepB;
    private int curveDivisor;
    /**
     * Rows drawn per frame; times rowsPerBand it gives the 200 precomputed table rows.
     */
    private int segmentsVisible;
    /**
     * 20000 / checkpointCount = 2000 is the keyframe spacing that counts as a checkpoint; divided
     * again by rowsPerBand it gives the 200-band period of the checkpoint stripe.
     */
    private int checkpointCount;
    private int rowsPerBand;
    private int farDepth;
    private int roadHalfSpan;
    /**
     * Traffic cars reverse their sideways step once their offset passes plus or minus this value.
     */
    private int carLaneLimit;
    /**
     * Becomes 128000 after the shift; a row's screen y is ppu / depth below the horizon, so depth
     * 1000 lands 128 px down and depth 14930 lands 8 px down.
     */
    private int ppu;
    /**
     * Divisor for step squared in the curve factor, which keeps the largest factor near 19404.
     */
    private int curveScale;

    private static final int rowStep = 2;

    // Timing (ms)
    private int frameInterval;
    /**
     * Time of the last accepted update; calls closer than frameInterval to it are dropped.
     */
    private int lastFrameTime;
    private int messageHoldTime;
    private int checkpointTime;
    private int gameOverDelay;
    private int overDelay;
    /**
     * Time the current state was entered, on the same phase-relative clock as the value handed to
     * the state handlers; every state delay is measured from it.
     */
    private int sceneStartTime;
    private int selectDelay;
    private int introDelay;
    private int amberDelay;
    private int goDelay;
    /**
     * A boost ends once 10000 ms have passed since this time.
     */
    private int boostStartTime;

    // Set once a frame has been drawn into frameImage
    private boolean frameRendered;
    /**
     * Loading stage: 0 and 1 let the loading text show before loadAssets runs on the second
     * accepted frame, 2 records phaseStartTime, 3 runs the game.
     */
    private int phase;
    private int phaseStartTime;

    // Key states
    private boolean boostQueued;
    /**
     * Held flags feed both throttle and steering in updateRace: keys 1, 2 and 3 speed up, 7, 8 and
     * 9 slow down, 1, 4 and 7 steer left, and 3, 6 and 9 steer right, so each corner key does two
     * things at once.
     */
    private boolean accelHeld;
    private boolean upHeld;
    private boolean brakeHeld;
    private boolean leftHeld;
    private boolean turboHeld;
    private boolean rightHeld;
    private boolean nitroHeld;
    private boolean downHeld;
    private boolean boostHeld;

    // Values read from the scene configuration
    private int timerX;
    private int timerY;
    private int screenWidth;
    private int screenHeight;
    private int layer2Y;
    private int scoreX;
    private int scoreY;
    private int speedBarX;
    private int speedBarY;
    private int carY;
    private int layer1Y;
    private int carX;
    private int horizonY;
    /**
     * Car sprite frame 0 to 6 derived from steerInput; 3 is the straight-ahead frame.
     */
    private int steerFrame;
    private int messageY;

    private boolean resumable;
    private boolean showLapMessage;
    /**
     * boostReady is set by a turbo pickup and lets key 0 queue a boost; boostActive raises the
     * speed cap from 35 to 45 until the boost expires.
     */
    private boolean boostActive;
    private boolean boostReady;

    private int gameState;
    /**
     * Always the negation of lateralOffset after a race update, so the road and its objects move
     * opposite to the car.
     */
    private int roadShift;
    /**
     * Player's sideways position in road units, clamped in updateRace to plus or minus screenWidth
     * * 8.
     */
    private int lateralOffset;
    /**
     * Steering input from -6 to 6, stepping by one per frame toward the held direction or back
     * toward 0.
     */
    private int steerInput;
    /**
     * Even index of the first (position, curve) pair of the segment the car is on.
     */
    private int curveIndex;
    /**
     * Distance travelled inside the current keyframe segment; four units make one keyframe
     * position.
     */
    private int distanceRemainder;
    /**
     * Total distance; shifted right by 2 it gives the road row counter used for bands, events and
     * traffic.
     */
    private int roadDistance;
    /**
     * Kept between 0 and 45 by updateRace, which is also the valid index range of speedTable.
     */
    private int speed;
    /**
     * Curve value interpolated for this frame; it bends far rows, drifts the car and scrolls the
     * backgrounds.
     */
    private int currentCurveX;
    private int scoreValue;
    private int roadScroll;
    /**
     * 1 while the curve pushes harder than the steering counters it, which draws smoke beside the
     * car.
     */
    private int sparkState;
    /**
     * Start lights frame: 0 during the intro, 1 after amberDelay, 2 once the race starts.
     */
    private int lightsVariant;
    /**
     * Band counter at the last event feed; the feed and pickup checks run only when the counter
     * changes.
     */
    private int lastRowIndex;
    /**
     * Counted in updates; the HUD shows timeLeft / 10, so the starting 340 appears as 34.
     */
    private int timeLeft;
    /**
     * Traffic pace, raised by one every fourth race frame up to maxSpeedLevel.
     */
    private int speedLevel;
    private int maxSpeedLevel;
    private int animTick;
    private int accelTick;
    private int coastTick;
    private int levelTick;
    private int topScore;
    private int trackId;

    private Random random;
    // Curve keyframes of the active track: pairs of (position, curve)
    private int[] activeCurve;
    // Two slots per road row, wrapping every 32 rows: event type and lateral offset
    private int[] eventRing;
    // Events of the active track: triples of (row, type, lateral offset)
    private int[] activeEvents;
    private int eventIndex;

    // Road colours of the active track
    private int darkRoadR;
    private int darkRoadG;
    private int darkRoadB;
    private int lightRoadR;
    private int lightRoadG;
    private int lightRoadB;
    private int finishR;
    private int finishG;
    private int finishB;

    private int[] trackCurveA;

    // Event types stored in the event ring
    private static final int EVENT_TURBO = 1;
    private static final int EVENT_CLOCK = 2;
    private static final int EVENT_SCENERY_A = 3;
    private static final int EVENT_SCENERY_B = 4;
    private static final int EVENT_SCENERY_C = 5;
    private static final int EVENT_START = 6;
    private static final int EVENT_FINISH = 7;

    private int[] trackEventsA;
    private int[] trackCurveB;
    private int[] trackEventsB;
    // Steering strength per speed
    private int[] speedTable;
    private int[] roadTable;
    private int[] sideTable;
    private int[] roadNoise;
    /**
     * Five traffic cars, stored in descending order of distance in road rows so a respawned car
     * can be inserted in order.
     */
    private int[] carDistances;
    private int[] carSteps;
    private int[] carOffsets;

    // Frame indices into the item sprites
    private int carSpriteBase;
    private int trafficSpriteBase;
    private int clockSpriteBase;
    private int turboSpriteBase;
    private int smokeSpriteBase;
    private int lightsSpriteBase;
    private int finishSpriteBase;

    // Frame indices into the track sprites
    private int skyLayer;
    private int farLayer;
    private int hillLayer;
    private int roadTile;
    private int edgeDarkBase;
    private int edgeLightBase;
    private int sceneryABase;
    private int sceneryBBase;
    private int sceneryCBase;

    // Frame indices into the status bar sprites
    private int digitBase;
    private int scoreDigitBase;
    private int HUD_LEFT;
    private int HUD_RIGHT;
    private int HUD_LIGHT;
    private int HUD_ALERT;

    private Image[] spriteSheet;
    private Image[] trackSprites;
    private Image[] hudSprites;
    private Image roadBuffer;
    /**
     * Off-screen frame that update draws into; drawContent copies it and adds the text overlays.
     */
    private Image frameImage;
    private Image winnerImage;
    private Image selectBackground;
    private Image egyptIcon;
    private Image cityIcon;
    private Image selectionImage;
    private Font hudFont;
    private Graphics frameGraphics;
    private Graphics bufferGraphics;
    private GameConfig sceneInfo;

    // PNG chunk types
    private int headerType;
    private int paletteType;
    private int transparentType;
    private int dataType;
    private int finalType;
    /**
     * Header chunk body shared by all sprites; only its first eight bytes, width and height, are
     * rewritten per image.
     */
    private byte[] headerData;
    private int[] crcTable;
    /**
     * Buffer for the PNG being assembled; writeOffset is the next free byte while chunks are
     * appended.
     */
    private byte[] pngBuffer;
    private int writeOffset;

    public RoadScene() {
        this.viewWidthLimit = 230;
        this.MAX_DISTANCE = 1000000;
        this.FRAME_PERIOD = 20000;
        this.minDepth = 1000;
        this.maxDepth = 15000;
        this.depthStepA = 600;
        this.depthStepB = 2000;
        this.curveDivisor = 2000;
        this.segmentsVisible = 20;
        this.checkpointCount = 10;
        this.rowsPerBand = 10;
        this.farDepth = 4000;
        this.roadHalfSpan = 1300;
        this.carLaneLimit = 900;
        this.ppu = 500 << SHIFT_BITS;
        this.curveScale = 10000;
        this.frameInterval = 40;
        this.messageHoldTime = 2000;
        this.gameOverDelay = 2000;
        this.overDelay = 5000;
        this.selectDelay = 3000;
        this.introDelay = 2000;
        this.amberDelay = 1250;
        this.goDelay = 1900;

        // 32 road bands of two ints each: event type at the even slot, lateral offset at the odd
        // slot.
        this.eventRing = new int[64];

        // (position, curve) pairs 500 positions apart up to 20000; drawRoad wraps curveIndex back
        // to 0 before the final pair becomes a segment start.
        this.trackCurveA = new int[]{0, 0, 500, -30, 1000, 20, 1500, 70, 2000, 50, 2500, 0, 3000, -30, 3500, -80, 4000, -40, 4500, 50,
                5000, 0, 5500, -40, 6000, -90, 6500, -50, 7000, 0, 7500, 60, 8000, 100, 8500, 30, 9000, 0, 9500, 0,
                10000, 0, 10500, -120, 11000, -70, 11500, 0, 12000, 0, 12500, -50, 13000, 0, 13500, 90, 14000, 150,
                14500, 80, 15000, -50, 15500, -100, 16000, -120, 16500, -100, 17000, -60, 17500, 0, 18000, 50, 18500,
                -80, 19000, -110, 19500, -100, 20000, 0};
        // (band, type, lateral offset) triples read in array order, one per band change; type 7 is
        // the finish and the MAX_DISTANCE triple stops the feed.
        this.trackEventsA = new int[]{5, 3, -1600, 15, 3, 1600, 25, 3, -1600, 35, 3, 1600, 70, 4, -1600, 80, 4, 1600, 120, 5, -1500,
                130, 5, 1500, 140, 5, -1500, 150, 5, 1500, 170, 5, -1500, 180, 5, 1500, 190, 5, -1500, 200, 5, 1500,
                210, 2, -300, 220, 5, -1500, 230, 5, 1500, 240, 5, -1500, 250, 5, 1500, 300, 3, -1500, 320, 3, 1500,
                330, 3, -1500, 340, 3, 1500, 370, 2, 300, 410, 5, -1500, 420, 5, 1500, 430, 5, -1500, 480, 2, -300, 500,
                5, 1500, 510, 5, -1500, 520, 5, 1500, 530, 5, -1500, 560, 2, 500, 610, 3, -1500, 620, 3, 1500, 630, 3,
                -1500, 640, 3, 1500, 650, 3, -1500, 660, 3, 1500, 670, 3, -1500, 680, 3, 1500, 700, 4, -1800, 701, 4,
                1800, 750, 5, -1500, 755, 5, -1700, 760, 5, -1900, 770, 5, 1500, 775, 5, 1700, 780, 5, 1900, 810, 3,
                -1500, 820, 3, 1500, 830, 3, -1500, 840, 3, 1500, 850, 3, -1500, 860, 3, 1500, 870, 3, -1500, 880, 3,
                1500, 900, 2, 800, 1000, 3, 1800, 1005, 3, 1800, 1010, 3, 1800, 1015, 3, 1800, 1020, 3, 1800, 1025, 3,
                1800, 1030, 3, 1800, 1035, 3, 1800, 1040, 3, 1800, 1045, 3, 1800, 1050, 3, 1800, 1100, 4, 1800, 1101, 4,
                -1800, 1200, 4, 1800, 1201, 4, -1800, 1300, 2, -800, 1320, 5, 1900, 1330, 5, 1950, 1340, 5, 2000, 1350,
                5, 1950, 1360, 5, 1900, 1370, 5, 1950, 1380, 5, 2000, 1390, 5, 1950, 1420, 5, -2000, 1430, 5, 2000,
                1440, 5, -2000, 1450, 5, 2000, 1460, 5, -2000, 1470, 5, 2000, 1480, 5, -2000, 1490, 5, 2000, 1500, 1,
                -300, 1540, 4, -1800, 1550, 4, 1800, 1600, 3, 2200, 1605, 3, 2200, 1610, 3, 2200, 1615, 3, 2200, 1620,
                3, 2200, 1625, 3, 2200, 1650, 3, -2200, 1651, 3, 2200, 1655, 3, -2200, 1656, 3, 2200, 1660, 3, -2200,
                1661, 3, 2200, 1720, 5, -2000, 1730, 5, 2000, 1740, 5, -2000, 1750, 5, 2000, 1760, 5, -2000, 1770, 5,
                2000, 1780, 5, -2000, 1790, 5, 2000, 1800, 2, -400, 1860, 4, -1800, 1890, 4, 1800, 1920, 4, -1800, 1950,
                4, 1800, 2000, 3, -2200, 2010, 3, 2200, 2020, 3, -2200, 2030, 3, 2200, 2035, 1, -400, 2040, 3, -2200,
                2050, 3, 2200, 2055, 2, -1000, 2065, 2, 1000, 2060, 5, 1900, 2065, 5, -1900, 2070, 5, 1900, 2075, 5,
                -1900, 2080, 5, 1900, 2085, 5, -1900, 2090, 5, 1900, 2095, 5, -1900, 2160, 5, 1900, 2165, 5, -1900,
                2170, 5, 1900, 2175, 5, -1900, 2320, 7, 0, MAX_DISTANCE, 0, 0};
        this.trackCurveB = new int[]{0, 0, 500, 30, 1000, 20, 1500, -70, 2000, 50, 2500, 0, 3000, 70, 3500, 0, 4000, -120, 4500, 0,
                5000, 50, 5500, 0, 6000, 50, 6500, 120, 7000, 0, 7500, -60, 8000, -100, 8500, -30, 9000, 20, 9500, 0,
                10000, 0, 10500, 90, 11000, 150, 11500, 40, 12000, 0, 12500, 60, 13000, 0, 13500, -90, 14000, -150,
                14500, -80, 15000, 0, 15500, 130, 16000, 150, 16500, 160, 17000, 70, 17500, 0, 18000, 50, 18500, -120,
                19000, -160, 19500, -100, 20000, 0};
        this.trackEventsB = new int[]{20, 3, -1500, 30, 3, 1500, 40, 3, -1500, 50, 3, 1500, 70, 4, -1550, 80, 4, 1550, 120, 5, -1500,
                130, 5, 1500, 140, 5, -1500, 150, 5, 1500, 170, 5, -1500, 180, 5, 1500, 190, 5, -1500, 200, 5, 1500,
                220, 5, -1500, 230, 5, 1500, 240, 5, -1500, 250, 5, 1500, 300, 3, -1500, 320, 3, 1500, 330, 3, -1500,
                340, 3, 1500, 370, 2, -300, 400, 5, 1500, 410, 5, -1500, 420, 5, 1500, 430, 5, -1500, 500, 5, 1500, 510,
                5, -1500, 520, 5, 1500, 530, 5, -1500, 560, 2, -800, 680, 2, -400, 600, 3, -1500, 620, 3, 1500, 630, 3,
                -1500, 640, 3, 1500, 650, 3, -1500, 660, 3, 1500, 670, 3, -1500, 680, 3, 1500, 700, 4, -1550, 720, 4,
                1550, 740, 2, 0, 750, 5, -1500, 755, 5, -1700, 760, 5, -1900, 770, 5, 1500, 775, 5, 1700, 780, 5, 1900,
                785, 5, 1700, 790, 5, 1500, 795, 5, 1700, 800, 5, 1900, 805, 5, 1700, 810, 5, 1500, 830, 2, 400, 860, 3,
                -1500, 865, 3, 1500, 870, 3, -1500, 875, 3, 1500, 880, 3, -1500, 885, 3, 1500, 890, 3, -1500, 895, 3,
                1500, 900, 2, 800, 920, 4, -1550, 921, 4, 1550, 950, 5, 1500, 960, 5, -1500, 970, 5, 1500, 980, 5,
                -1500, 1000, 3, 1800, 1005, 3, 1800, 1010, 3, 1800, 1015, 3, 1800, 1020, 3, 1800, 1025, 3, 1800, 1030,
                3, 1800, 1035, 3, 1800, 1040, 3, 1800, 1045, 3, 1800, 1050, 3, 1800, 1100, 4, 1800, 1101, 4, -1800,
                1150, 5, 1500, 1160, 5, -1500, 1170, 5, 1500, 1180, 5, -1500, 1190, 5, 1500, 1200, 5, -1500, 1210, 5,
                1500, 1220, 5, -1500, 1260, 5, 1500, 1270, 5, -1500, 1280, 5, 1500, 1290, 5, -1500, 1298, 4, 1800, 1300,
                2, -800, 1370, 4, -1800, 1420, 5, -2000, 1430, 5, 2000, 1440, 5, -2000, 1450, 5, 2000, 1460, 5, -2000,
                1470, 5, 2000, 1480, 5, -2000, 1490, 5, 2000, 1500, 1, -200, 1510, 3, 1800, 1515, 3, -1800, 1520, 3,
                1800, 1525, 3, -1800, 1530, 3, 1800, 1532, 2, -900, 1535, 3, -1800, 1540, 3, 1800, 1545, 3, -1800, 1600,
                3, 2200, 1605, 3, 2200, 1610, 3, 2200, 1615, 3, 2200, 1620, 3, 2200, 1625, 3, 2200, 1640, 2, -200, 1650,
                3, -2200, 1651, 3, 2200, 1655, 3, -2200, 1656, 3, 2200, 1660, 3, -2200, 1661, 3, 2200, 1700, 1, -800,
                1720, 2, -900, 1770, 4, 1800, 1771, 4, -1800, 1820, 5, -2000, 1830, 5, 2000, 1840, 5, -2000, 1850, 5,
                2000, 1860, 5, -2000, 1870, 5, 2000, 1880, 5, -2000, 1890, 5, 2000, 1900, 4, 1800, 1901, 4, -1800, 2000,
                3, -2200, 2010, 3, 2200, 2020, 3, -2200, 2030, 3, 2200, 2040, 3, -2200, 2050, 3, 2200, 2055, 2, -300,
                2060, 5, 1900, 2065, 5, -1900, 2070, 5, 1900, 2075, 5, -1900, 2080, 5, 1900, 2085, 5, -1900, 2090, 5,
                1900, 2095, 5, -1900, 2100, 3, -2200, 2110, 3, 2200, 2120, 3, -2200, 2125, 2, 600, 2130, 3, 2200, 2140,
                3, -2200, 2150, 3, 2200, 2205, 4, -1700, 2206, 4, 1700, 2300, 3, -1700, 2310, 3, 1700, 2320, 3, -1700,
                2330, 3, 1700, 2340, 3, -1700, 2350, 3, 1700, 2370, 2, -300, 2400, 3, -1700, 2410, 3, 1700, 2420, 3,
                -1700, 2430, 3, 1700, 2440, 3, -1700, 2450, 3, 1700, 2500, 3, -2200, 2510, 3, 2200, 2520, 3, -2200,
                2530, 3, 2200, 2540, 3, -2200, 2550, 3, 2200, 2560, 5, 1900, 2565, 5, -1900, 2570, 5, 1900, 2575, 5,
                -1900, 2590, 4, 1800, 2595, 4, -1800, 2600, 7, 0, MAX_DISTANCE, 0, 0};
        // 46 entries so every speed from 0 to 45 has a steering strength; it peaks in the mid
        // range, dips and rises again for boosted speeds.
        this.speedTable = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42,
                40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24, 34, 36, 38, 40, 42, 44, 46, 48, 50, 50};

        // Item sheet layout: car frames 0 to 6 match steerFrame, and traffic, clock and turbo each
        // have five size frames selected by a size slot from 0 to 4.
        this.carSpriteBase = 0;
        this.trafficSpriteBase = 7;
        this.clockSpriteBase = 12;
        this.turboSpriteBase = 17;
        this.smokeSpriteBase = 22;
        this.lightsSpriteBase = 24;
        this.finishSpriteBase = 27;
        // Track sheet layout: three background layers, the road tile, 13 dark and 13 light edge
        // frames for edge slots 0 to 12, then five size frames for each scenery type.
        this.skyLayer = 0;
        this.farLayer = 1;
        this.hillLayer = 2;
        this.roadTile = 3;
        this.edgeDarkBase = 4;
        this.edgeLightBase = 17;
        this.sceneryABase = 30;
        this.sceneryBBase = 35;
        this.sceneryCBase = 40;
        // Status bar layout: digitBase serves the five-digit score and scoreDigitBase the
        // two-digit timer.
        this.digitBase = 0;
        this.scoreDigitBase = 10;
        this.HUD_LEFT = 20;
        this.HUD_RIGHT = 21;
        this.HUD_LIGHT = 22;
        this.HUD_ALERT = 23;

        // Chunk type codes, written as four big-endian bytes by writeChunk.
        this.headerType = 1229472850;
        this.paletteType = 1347179589;
        this.transparentType = 1951551059;
        this.dataType = 1229209940;
        this.finalType = 1229278788;
        this.headerData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    }

    /**
     * Copies the layout values from the GameConfig options, creates the off-screen frame and
     * builds the projection tables; the cast fails if options is not a GameConfig.
     */
    public void init(Object options) throws Exception {
        super.init(options);

        GameConfig config = sceneInfo = (GameConfig) options;

        this.timerX = config.getTimerX();
        this.timerY = config.getTimerY();
        this.scoreX = config.getScoreX();
        this.scoreY = config.getScoreY();
        this.speedBarX = config.getSpeedBarX();
        this.speedBarY = config.getSpeedBarY();
        this.messageY = config.getMessageY();
        this.screenWidth = config.getScreenWidth();
        this.screenHeight = config.getScreenHeight();
        this.carX = config.getCarX();
        this.horizonY = config.getHorizonY();
        this.layer1Y = config.getLayer1Y();
        this.layer2Y = config.getLayer2Y();
        this.carY = config.getCarY();

        // Sized to the configured screen so every frame can be composed off screen before
        // drawContent copies it.
        frameImage = Image.createImage(sceneInfo.getScreenWidth(), sceneInfo.getScreenHeight());
        frameGraphics = frameImage.getGraphics();

        this.frameGraphics.setFont(this.hudFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE));

        initTables();
    }

    /**
     * Tiles the road image across a buffer of the given width.
     */
    private void buildRoadBuffer(int width){
        // The buffer is created on the first call only, with the road tile's height; later calls
        // redraw the tiles into the same image.
        if(roadBuffer == null){
            roadBuffer = Image.createImage(width, trackSprites[roadTile].getHeight());
            bufferGraphics = roadBuffer.getGraphics();
        }

        Graphics g = bufferGraphics;
        // Stepping by the tile width until i reaches width covers the buffer even when width is
        // not a multiple of the tile width.
        for(int i = 0; i < width; i += trackSprites[roadTile].getWidth()){
            g.drawImage(trackSprites[roadTile], i, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Formats an integer value as a decimal String. */
    public String formatValue(int value) {
        return "" + value;
    }

    /** @return Current Score Value */
    public int getScore() {
        return scoreValue;
    }

    public void setTopScore(int score){
        topScore = score;
    }

    /**
     * Generate the lookup tables used for road and side sprite drawing.
     */
    private void initTables() {
        random = new Random();

        // 64 values in 20 to 83, copied into the upper half so an index up to 127 reads the same
        // sequence without wrapping.
        roadNoise = new int[ 128 ];

        for(int i = 0; i < 64; i++){
            roadNoise[i] = (random.nextInt() & 63) + 20;
            roadNoise[i + 64] = roadNoise[i];
        }

        // 14000 depth units spread over 200 rows.
        int roadRange = maxDepth - minDepth;
        int roadSegs = rowsPerBand * segmentsVisible;
        // Road rows, far to near: depth, curve factor, edge sprite slot, object size slot
        roadTable = new int[roadSegs * 4];
        int idx = 0;

        for (int n = 0; n < roadSegs; n++) {
            // Row 0 is the farthest: step = 199 * 14000 / 200 = 13930, depth 14930, edge slot
            // clamped from 23 to 12 and stored as 0, size slot clamped from 6 to 4 and stored as
            // 0; row 199 has step 0, depth 1000, edge slot 12 and size slot 4.
            int step = (roadSegs - 1 - n) * roadRange / roadSegs;
            int depth = step + minDepth;

            int slot = step / depthStepA;
            int slot0 = step / depthStepB;
            if (slot < 0) slot = 0;
            if (slot > 12) slot = 12;
            if (slot0 < 0) slot0 = 0;
            if (slot0 > 4) slot0 = 4;

            roadTable[idx++] = depth;
            // Quadratic in distance, so far rows bend most: 13930 * 13930 / 10000 = 19404, and
            // with a curve of 100 drawRoad shifts that row by 19404 * 100 >> 8 = 7579 road units.
            roadTable[idx++] = step * step / curveScale;
            roadTable[idx++] = 12 - slot;
            roadTable[idx++] = 4 - slot0;
        }

        // Traffic rows, near to far: depth, curve factor, car size slot
        int sideSIdx = 0;
        // Indexed by a car's distance ahead in rows, so row n is n rows in front: row 0 has depth
        // 1000, and the size slot falls from 4 to 0 as cars recede.
        sideTable = new int[ roadSegs * 3 ];
        for(int n = 0; n < roadSegs; n++){
            int step = n * roadRange / roadSegs;
            int depth = step + minDepth;

            int slot0Idx = step / curveDivisor;
            if(slot0Idx < 0) slot0Idx = 0;
            if(slot0Idx > 4) slot0Idx = 4;

            // quadratic curve for nicer perspective
            sideTable[sideSIdx++] = depth;
            sideTable[sideSIdx++] = step * step / curveScale;
            sideTable[sideSIdx++] = 4 - slot0Idx;
        }
    }

    /** Key press. Maps number keys and game actions. */
    public void onKeyPress(int keyCode, int gameAction) {
        // On the select screen any key makes the next drawMenu check pass at once, since term
        // minus -selectDelay exceeds selectDelay for any positive term.
        if(gameState == STATE_SELECT){    // Any key leaves the track select screen
            sceneStartTime = -selectDelay;
            return;
        }
        // Number keys and game actions set the same flags; key 0 queues a boost only while a turbo
        // has been collected.
        if(keyCode == '2' || gameAction == Canvas.UP)    upHeld = true;
        else if(keyCode == '8' || gameAction == Canvas.DOWN)  downHeld = true;
        else if(keyCode == '4' || gameAction == Canvas.LEFT)  leftHeld = true;
        else if(keyCode == '6' || gameAction == Canvas.RIGHT) rightHeld = true;
        else if(keyCode == '1')                 accelHeld = true;
        else if(keyCode == '3')                 brakeHeld = true;
        else if(keyCode == '7')                 nitroHeld = true;
        else if(keyCode == '9')                 boostHeld = true;
        else if(keyCode == '0')            if (boostReady) { boostQueued = true; }
    }

    /** Key released. */
    public void onKeyRelease(int keyCode, int gameAction) {
        // Key 0 needs no release case because updateRace consumes boostQueued on the next race
        // frame.
        if(keyCode == '2' || gameAction == Canvas.UP)    upHeld = false;
        else if(keyCode == '8' || gameAction == Canvas.DOWN)  downHeld = false;
        else if(keyCode == '4' || gameAction == Canvas.LEFT)  leftHeld = false;
        else if(keyCode == '6' || gameAction == Canvas.RIGHT) rightHeld = false;
        else if(keyCode == '1')                 accelHeld = false;
        else if(keyCode == '3')                 brakeHeld = false;
        else if(keyCode == '7')                 nitroHeld = false;
        else if(keyCode == '9')                 boostHeld = false;
    }

    public void onKeyRepeat(int keycode, int action){}

    public void start() {
        super.start();

        // Resetting phase reruns the loading sequence, which reloads the first track and restarts
        // from the select screen.
        phase = 0; gameState = STATE_SELECT; lastFrameTime = 0;
        resumable = true;
    }

    /**
     * Load the static game assets (sprites, backgrounds).
     */
    private void loadAssets(){
        try{
            // Each image is loaded once and kept across restarts; any exception here is ignored
            // and leaves the failed fields unchanged.
            if(spriteSheet == null)spriteSheet = loadSprites("/items.sum");

            if(hudSprites == null)hudSprites = loadSprites("/statusbar.sum");

            if(winnerImage == null) winnerImage = sceneInfo.loadImage("/winner.png");
            if(selectBackground == null) selectBackground = sceneInfo.loadImage("/selectbg.png");
            if(cityIcon == null) cityIcon = sceneInfo.loadImage("/icon_city.png");
            if(egyptIcon == null) egyptIcon = sceneInfo.loadImage("/icon_egypt.png");
            if(selectionImage == null) selectionImage = sceneInfo.loadImage("/selection.png");
        }catch(Exception e){}

        // Init car distances & lanes
        carDistances = new int[5];
        carOffsets   = new int[5];
        carSteps     = new int[5];

        scoreValue = 0; sceneStartTime = 0; setTrack(0);
    }

    /** Loads a track and resets the race state. */
    private void setTrack(int trackNum){
        // Each track sets its sprites, road colours, starting traffic, traffic pace cap, event
        // list and curve keyframes; every race variable is then reset the same way.
        if(trackNum == 0){
            trackSprites = loadSprites("/track1.sum");
            darkRoadR=80; darkRoadG=70; darkRoadB=55; lightRoadR=120; lightRoadG=100; lightRoadB=75;
            finishR=180; finishG=165; finishB=120;
            // Starting distances in road rows, in descending order as drawCars requires; the car
            // at 0 starts level with the player.
            carDistances[0] = 9550; carDistances[1] = 1750; carDistances[2] = 1100;
            carDistances[3] = 700;  carDistances[4] = 0;

            carOffsets[0] = -500;  carOffsets[1] = -700;  carOffsets[2] = 300;
            carOffsets[3] = -200;  carOffsets[4] = -900;

            // Sideways step per visible frame; the sign flips when a car passes carLaneLimit.
            carSteps[0] = -10; carSteps[1] = -5;  carSteps[2] = 13;
            carSteps[3] = -8;  carSteps[4] = 10;

            // Caps speedLevel, and sets the traffic collision thresholds in drawCars to 3 and 4
            // times this value.
            maxSpeedLevel = 6;
            buildRoadBuffer(screenWidth);
            activeEvents = trackEventsA;
            activeCurve = trackCurveA;
        }else{
            trackSprites = loadSprites("/track2.sum");
            darkRoadR=50; darkRoadG=50; darkRoadB=50; lightRoadR=70; lightRoadG=70; lightRoadB=70;
            finishR=120; finishG=120; finishB=120;
            carDistances[0] = 1900; carDistances[1] = 1700; carDistances[2] = 1200;
            carDistances[3] = 706;  carDistances[4] = 0;

            carOffsets[0] = -900;  carOffsets[1] = 500;  carOffsets[2] = 300;
            carOffsets[3] = -200;  carOffsets[4] = -900;

            carSteps[0] = -18; carSteps[1] = -24; carSteps[2] = 25;
            carSteps[3] = -23; carSteps[4] = -30;

            maxSpeedLevel = 7;
            buildRoadBuffer(screenWidth);
            activeEvents = trackEventsB;
            activeCurve = trackCurveB;
        }

        trackId = trackNum; speedLevel = 0; boostStartTime = 0; checkpointTime = 0; showLapMessage = false;
        boostActive = false; boostReady = false;
        lateralOffset = 0; roadShift = 0;
        accelTick = 0; sparkState = 0;
        roadDistance = 0; distanceRemainder = 0; curveIndex = 0; speed = 0;
        accelHeld = upHeld = brakeHeld = leftHeld = turboHeld = rightHeld = nitroHeld = downHeld = boostHeld =
        boostQueued = false; lastRowIndex = 0;
        levelTick = 0; eventIndex = 0;

        // steerFrame 3 is the straight car frame, so the first race frame shows the car centred.
        timeLeft = 340; steerFrame = 3; steerInput = 0;
        for(int i=0; i < eventRing.length; i++)eventRing[i] = 0;
        // Start line marker in the ring
        int startSlot = 28;
        // Slot 28 holds band 14; at band counter 0 the loop draws band 0 - 18, and (0 - 18) & 31 =
        // 14, so the start lights stand at loop step 18, close to the car, until the feed
        // overwrites that slot when the counter reaches 13.
        eventRing[startSlot] = EVENT_START; eventRing[startSlot + 1] = 500;
    }

    public void pause() {
        super.pause();
    }

    public void resume() {
        super.resume();
    }

    public void stop() {
        super.stop();
    }

    /*** Main Game Loop ***/

    public void update(int timerFrame, int termFrame){

        // Cleared first so drawContent copies the frame only after a call that ran all the way to
        // drawing.
        frameRendered = false;

        // Frames are throttled to at least frameInterval (40 ms) apart; faster calls return before
        // anything changes.
        if(termFrame - lastFrameTime < frameInterval) return;
        lastFrameTime = termFrame;

        // Each loading phase uses a whole accepted update, so the loading screen drawn by
        // drawContent is visible before loadAssets blocks.
        if(phase == 0){ phase = 1;  return; }
        if(phase == 1){  loadAssets(); phase = 2; return; }
        if(phase == 2){ phaseStartTime = termFrame; phase = 3; return; }

        // Every state handler works on time measured from the end of loading.
        int term = termFrame - phaseStartTime;
        if(gameState == STATE_INTRO) updateIntro(term);
        else if(gameState == STATE_START) updateStart(term);
        else if(gameState == STATE_RACE || gameState == STATE_TIME_UP || gameState == STATE_FINALE) updateRace(term);
        else if(gameState == STATE_GAME_OVER) updateGameOver(term);
        else if(gameState == STATE_WINNER) updateWinner(term);

        // Distance also advances in the select, intro and end states, where speed is 0 or falling
        // toward 0.
        roadDistance += speed; distanceRemainder += speed;
        // Backgrounds scroll in proportion to both curve and speed; with curve 100 and speed 35
        // roadScroll grows by 140 per frame.
        roadScroll += (currentCurveX * speed) / 25;

        // STATE_WINNER draws its image inside updateWinner, and STATE_DONE draws nothing, so the
        // frame keeps its last content.
        if(gameState == STATE_SELECT){
            drawMenu(term);
        }else if(gameState < STATE_WINNER){
            drawScene(frameGraphics, term);
        }

        frameRendered = true;
    }

    /** Draws the track select screen. */
    private void drawMenu(int timerFrame){
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // Anchor 3 centres the image on the point; anchor 20 places the icons by their top-left
        // corner.
        frameGraphics.drawImage(selectBackground, screenWidth / 2, screenHeight / 2, 3);
        frameGraphics.drawImage(egyptIcon, sceneInfo.getEgyptIconX(), sceneInfo.getEgyptIconY(), 20);
        frameGraphics.drawImage(cityIcon, sceneInfo.getCityIconX(), sceneInfo.getCityIconY(), 20);

        int selectionY = sceneInfo.getEgyptSelectionY();

        if(trackId > 0) {
            selectionY = sceneInfo.getCitySelectionY();
        }

        /* Blinking: alternate between the two halves of the selection image */
        frameGraphics.setClip(sceneInfo.getSelectionX(), selectionY, selectionImage.getWidth(), selectionImage.getHeight()/2);
        // The clip shows one half of the image; shifting it up by half its height swaps in the
        // other half every 128 ms of term.
        if((timerFrame & 255) > 127) frameGraphics.drawImage(selectionImage, sceneInfo.getSelectionX(), selectionY - selectionImage.getHeight()/2, 20);
        else frameGraphics.drawImage(selectionImage, sceneInfo.getSelectionX(), selectionY, 20);

        // The select screen advances after selectDelay ms without a key press.
        if(timerFrame - sceneStartTime > selectDelay){
            sceneStartTime = timerFrame; gameState = STATE_INTRO;
        }
    }

    private void updateIntro(int t){
        lightsVariant = 0;
        // Plays the start lights sound when entering the countdown.
        if(t - sceneStartTime > introDelay){ SoundManager.playStartLights(); gameState = STATE_START; sceneStartTime = t; }
    }

    private void updateStart(int t){
        // Amber shows after 1250 ms and the race starts after 1900 ms, both measured from the end
        // of the intro.
        if(t - sceneStartTime > goDelay){
            lightsVariant = 2; gameState = STATE_RACE; sceneStartTime = t;
        } else if(t - sceneStartTime > amberDelay){
            lightsVariant = 1;
        }
    }

    private void updateRace(int termFrame){
        if(gameState == STATE_RACE){
            // Post-decrement: the state changes once timeLeft was already below 0 before this
            // call, and the counter is then held at 0.
            if(timeLeft-- < 0){ gameState = STATE_TIME_UP; timeLeft = 0; }

            // The queued boost starts on this frame and uses up the collected turbo.
            if(boostQueued){ boostQueued = false; boostReady = false; boostActive = true; boostStartTime = termFrame; }
            int maxSpeed = 35;
            if(boostActive){
                if(termFrame - boostStartTime > 10000) boostActive = false; else maxSpeed = 45;
            }
            // When a boost ends, speed falls by one per frame down to the normal cap of 35.
            if(speed > maxSpeed) speed--;
            boolean goUp   = accelHeld | upHeld | brakeHeld;
            boolean goDown = nitroHeld | downHeld | boostHeld;
            // Below 10 speed rises every frame; above that it rises only every fourth frame
            // because accelTick must pass 2 before resetting.
            if(goUp){
                if( speed < 10 ) speed++;
                else if (speed < maxSpeed && accelTick++ > 2) {
                    accelTick = 0; speed++ ;
                }

            } else if (goDown) {
                if (speed > 0) speed--; // braking
            } else {
                // With no throttle key held speed falls by one every eighth frame.
                if (coastTick++ > 6) { coastTick = 0; if (speed > 0) speed--; }
            }
        } else {
            // Outside RACE the car slows by one per frame; only at 0 does the next state begin,
            // and FINALE on track 0 loads track 1 and returns to the select screen.
            if (speed > 0) speed--;
            else if(gameState == STATE_TIME_UP) { gameState = STATE_GAME_OVER; sceneStartTime = termFrame; }
            else if(trackId < 1){ sceneStartTime = termFrame; setTrack(1); gameState = STATE_SELECT; }
            else { sceneStartTime = termFrame; gameState = STATE_WINNER; }
        }

        // Steering uses its own key groups, so a corner key steers while it also speeds up or
        // slows down.
        boolean left = (accelHeld | leftHeld | nitroHeld );
        boolean right = (brakeHeld | rightHeld | boostHeld);
        if(left){
            if (steerInput > -6) steerInput--;
        } else if (right) {
            if ( steerInput < 6) steerInput++;
        } else {
            if (steerInput > 0) steerInput--;
            else if (steerInput < 0) steerInput++;
        }
        if(termFrame - checkpointTime > messageHoldTime) showLapMessage = false;
        // Java division truncates toward zero: steerInput -6 gives frame 0, -1 gives 3 and 6 gives
        // 6.
        steerFrame = (steerInput / 2) + 3;

        // Curve force
        int segmentRate = (currentCurveX * speed) / 70;
        // At speed 20 speedTable gives 46, so full steering of 6 moves the car 46 * 6 / 4 = 69
        // units per frame.
        int steer = (speedTable[ speed ] * steerInput) / 4;

        lateralOffset += steer - segmentRate;

        // Smoke shows when the curve drift exceeds 40 either way and the steering has not
        // outweighed it.
        if(segmentRate < -40 && steer > segmentRate){
            sparkState = 1;
        } else if(segmentRate > 40 && steer < segmentRate){
            sparkState = 1;
        } else { sparkState = 0;
        }
        // Side collision
        int roadEdge = screenWidth << 3;
        if(lateralOffset < -roadEdge){ if(speed > 5) speed = speed - 2; lateralOffset = -roadEdge; }
        else if(lateralOffset > roadEdge){ if(speed > 5) speed = speed - 2; lateralOffset = roadEdge; }
        roadShift = -lateralOffset;
    }

    private void updateGameOver(int timerFrame){
        // After the delay the losing sound plays and the scene ends without being resumable.
        if ( timerFrame - sceneStartTime > gameOverDelay ){
            SoundManager.playLoser();
            sceneStartTime = timerFrame;
            gameState = STATE_DONE;
            resumable = false;
        }
    }

    private void updateWinner(int timerFrame){
        // Drawn straight into the frame because drawScene is skipped in this state.
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
        frameGraphics.drawImage(winnerImage, 0, 0, 20);
        if ( timerFrame - sceneStartTime > overDelay ){
            gameState = STATE_DONE;
            resumable = false;
        }
    }

    /**
     * Draw a full race frame into the given Graphics object.
     */
    private void drawScene(Graphics g, int timerFrame){
        // Full-screen clip first, because drawHud leaves a narrow clip set on this Graphics at the
        // end of each frame.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Background layers at their own scroll rates
        int bg = -((roadScroll / 120) & 255); g.drawImage(trackSprites[skyLayer], bg, 0, 20);
        // The masked offset runs from 0 to -255, so a second copy 256 px to the right fills the
        // gap; the sky scrolls at 1/120 of roadScroll, the far layer at 1/50 and the hills at
        // 1/30, while anchor 36 hangs those two layers by their bottom-left corner.
        g.drawImage(trackSprites[skyLayer], bg+256, 0, 20);

        bg = -((roadScroll / 50) & 255); g.drawImage(trackSprites[farLayer], bg, layer1Y, 36);
        g.drawImage(trackSprites[farLayer], bg+256, layer1Y, 36);

        bg = -((roadScroll / 30) & 255); g.drawImage(trackSprites[hillLayer], bg, layer2Y, 36);
        g.drawImage(trackSprites[hillLayer], bg+256, layer2Y, 36);

        // The tiled road image sits at the hill line; drawRoad then paints the road bands over it.
        g.drawImage(roadBuffer, 0, layer2Y, 20);

        // Draw Road
        drawRoad(g, timerFrame);

        // Draw Cars
        drawCars(g);

        drawNumber(g, scoreX, scoreY, scoreValue);
        // The timer shows whole tenths of timeLeft, e.g. 347 shows 34.
        drawTimer(g, timerX, timerY, timeLeft/10);

        // Draw HUD
        drawHud(g, speed);
    }

    /** Draws the two-digit timer. */
    private void drawTimer(Graphics g, int x, int y, int value){
        // Each digit is clamped, so a value of 123 gives tens 12, clamped to 9, and shows 93.
        int sc = value / 10, ones = value % 10;
        if(sc > 9) sc = 9; if(ones > 9) ones = 9;
        g.drawImage(hudSprites[scoreDigitBase + sc], x, y, 20);
        g.drawImage(hudSprites[scoreDigitBase + ones], x + 14, y, 20);
    }

    /** Draws a five-digit number. */
    private void drawNumber(Graphics g, int x, int y, int value){
        // Always draws five digits with leading zeros, 9 px apart; 123456 gives a first digit of
        // 12 that is clamped to 9 after subtracting 120000, so 93456 is shown.
        int mul = 10000;
        for(int i = 0; i<5; i++){
            int dig = value / mul;
            value -= dig * mul;
            if(dig > 9) dig = 9;
            g.drawImage(hudSprites[digitBase + dig], x, y, 20);
            x += 9; mul /= 10;
        }
    }

    /** Draws the speed bar and the turbo indicator. */
    private void drawHud(Graphics g, int speed){
        g.drawImage(hudSprites[HUD_LEFT], speedBarX, speedBarY, 20);
        // Bar width in pixels: speed 35 fills 31 px and the boosted top speed of 45 fills 39 px.
        int sp = (speed * 31) / 35;
        if (boostActive) g.drawImage(hudSprites[HUD_ALERT], sceneInfo.getTurboX(), sceneInfo.getTurboY(), 20);
        else if (boostReady) g.drawImage(hudSprites[HUD_LIGHT], sceneInfo.getTurboX(), sceneInfo.getTurboY(), 20);

        // The clip reveals only the first sp pixels of the full bar image drawn over the empty
        // one.
        g.setClip(speedBarX + 2, speedBarY, sp, 14);
        g.drawImage(hudSprites[HUD_RIGHT], speedBarX, speedBarY, 20);
    }

    private void drawRoad(Graphics g, int termFrame){
        // Split the travelled distance into the row within a band and the band count
        int pos = (roadDistance>>2) % rowsPerBand;
        int sub = (roadDistance>>2) / rowsPerBand;
        // Score grows by a fifth of the speed on every drawn race frame.
        scoreValue += speed/5;

        // Interpolate the curve between the current pair of keyframes
        int curvePos = curveIndex;
        // Reads the current keyframe pair; segDX is 500 for every pair in both tracks, so it is
        // never 0.
        int AX = activeCurve[curvePos++], AZ = activeCurve[curvePos++],
            BX = activeCurve[curvePos++], BZ = activeCurve[curvePos++];
        int segSlope = BZ - AZ;
        int segDX = BX - AX;

        // Keyframe positions are a quarter of the distance units, matching the row scale.
        int progX = distanceRemainder >> 2;

        // Linear interpolation: between (500, -30) and (1000, 20) with progX 250 the curve is -30
        // + 50 * 250 / 500 = -5.
        currentCurveX = AZ + ((segSlope * progX) / segDX);
        // Passing the segment end moves to the next pair and keeps the overshoot in
        // distanceRemainder.
        if (progX >= segDX) {
            curveIndex += 2; distanceRemainder -= segDX << 2;
            // The final pair at position 20000 is never used as a segment start; the track's curve
            // restarts from the first pair.
            if (curveIndex == activeCurve.length - 2) curveIndex = 0;
            // Keyframes at multiples of the checkpoint spacing are checkpoints
            if (activeCurve[curveIndex] % (20000 / checkpointCount) == 0 ) {
                // A checkpoint adds 230 to the timer, shows the checkpoint message for
                // messageHoldTime and turns TIME_UP back into RACE; keyframe position 0 after a
                // wrap also counts.
                if (gameState == STATE_RACE || gameState == STATE_TIME_UP) {
                    SoundManager.playCheckpoint(); timeLeft += 230; checkpointTime = termFrame; showLapMessage = true; gameState = STATE_RACE;
                }
            }
        }

        int prevScreenY = 0, prevWorldL = 0, prevWorldR = 0;
        int rowACurveX = 0, rowASlope = 0;
        // Band colour parity follows sub, so the light and dark stripes keep their place on the
        // road as bands scroll in.
        int thr = (sub & 1) == 1 ? 1 : 0;
        // Loop step at which the checkpoint-coloured band appears; it falls within the 20 drawn
        // steps only when sub modulo 200 is 183 to 199 or 0 to 2.
        int eventRow = (sub + 17) % (20000 / (rowsPerBand * checkpointCount));
        // With the three reads and the stay on the fourth entry, adding 37 moves tableIdx exactly
        // 40 ints, one band of 10 table rows.
        int rowSkip = rowsPerBand * 4 - 3;
        // As pos rises from 0 to 9 each sampled row moves one table row nearer; when it wraps, sub
        // grows by one and thr flips, so the bands appear to flow toward the car.
        int tableIdx = pos * 4;
        int rowIx = sub;
        int event = 0;

        // Feed the next track event into the ring and check the row passing the car
        if(rowIx != lastRowIndex){
            // Band sub - 17, drawn at loop step 17 near the car, is where pickups and the finish
            // are tested; at band 100 this is slot 83 & 31 = 19.
            int curR = (rowIx - 17) & 0x1f;
            int oldEv = eventRing[curR << 1];

            // Slot just beyond the farthest drawn band, written once per band change; at band 100
            // it is 101 & 31 = 5.
            int fb  = (rowIx + 1) & 0x1f;
            // At most one event is consumed per band change, so an event for band r first enters
            // the ring when the counter passes r, in the slot of the band after the current one.
            if(rowIx > activeEvents[eventIndex]){eventRing[(fb << 1) + 1] = activeEvents[eventIndex + 2]; event = activeEvents[eventIndex + 1]; eventIndex += 3;}
            // Written even when no event is due, so the slot left over from 32 bands earlier is
            // cleared.
            eventRing[fb << 1] = event;

            // A clock counts only if the car is within 400 units of it sideways; it is removed
            // from the ring, adds 70 to the timer and clears TIME_UP.
            if(oldEv == EVENT_CLOCK){
                if(gameState == STATE_RACE || gameState == STATE_TIME_UP) {
                    int eDX = lateralOffset - eventRing[(curR << 1) + 1];
                    if(eDX < 400 && eDX > -400){ eventRing[curR << 1] = 0; timeLeft += 70; SoundManager.playTimeBonus(); gameState = STATE_RACE; }
                }
            }else if(oldEv == EVENT_TURBO){
                // A turbo is collected under the same 400-unit rule in any state and arms the
                // boost key.
                int eDX = lateralOffset - eventRing[(curR << 1) + 1];
                if( eDX < 400 && eDX > -400 ){ eventRing[curR << 1] = 0; boostReady = true; SoundManager.playTurbo(); }
            }else if(oldEv == EVENT_FINISH){ SoundManager.playWinner(); gameState = STATE_FINALE;
            }
            // Recorded after the checks so they run once per band.
            lastRowIndex = rowIx;
        }

        // Rows are drawn far to near, so each nearer band and object is painted over the farther
        // ones.
        for(int i = 0; i < segmentsVisible; i++){

            int rawI = roadTable[tableIdx++];

            int shift = roadTable[tableIdx++];

            // Far rows have large curve factors and near rows almost none, which bends the road
            // toward the horizon while it stays centred at the car.
            int curveTerm = (shift*currentCurveX)>>8;
            int sx = curveTerm + roadShift;
            // The size slot is read without advancing, so the skip that follows is measured from
            // this fourth entry.
            int tx = roadTable[tableIdx++], sizeSlot = roadTable[tableIdx];
            tableIdx += rowSkip;

            // At the nearest depth of 1000 and sx 0 the edges fall at carX minus and plus 1300 *
            // 256 / 1000 = 332 px, with Java truncation toward zero.
            int screenY = ppu/rawI + horizonY;
            int worldL = (( sx - roadHalfSpan)<<SHIFT_BITS)/rawI + carX;
            int worldR = (( sx + roadHalfSpan)<<SHIFT_BITS)/rawI +  carX;

            // A band is filled from the previous row's edges down to this row's y; step 0 only
            // records its edges, and rows that round to the same y draw nothing.
            if (i!=0 && screenY > prevScreenY){
                // The checkpoint band uses the finish colour and the dark edge frames.
                if(i == eventRow){
                    g.setColor(finishR, finishG, finishB);
                    g.fillRect(prevWorldL, prevScreenY, prevWorldR-prevWorldL, screenY-prevScreenY);
                    g.drawImage(trackSprites[edgeDarkBase+tx], prevWorldL, prevScreenY, 17);
                    g.drawImage(trackSprites[edgeDarkBase+tx], prevWorldR, prevScreenY, 17);
                } else if(thr != 0){
                    g.setColor(darkRoadR, darkRoadG, darkRoadB);
                    g.fillRect(prevWorldL, prevScreenY, prevWorldR-prevWorldL, screenY-prevScreenY);
                    g.drawImage(trackSprites[edgeDarkBase+tx], prevWorldL, prevScreenY, 17);
                    g.drawImage(trackSprites[edgeDarkBase+tx], prevWorldR, prevScreenY, 17);
                } else {
                    g.setColor(lightRoadR, lightRoadG, lightRoadB);
                    g.fillRect(prevWorldL, prevScreenY, prevWorldR-prevWorldL, screenY-prevScreenY);
                    g.drawImage(trackSprites[edgeLightBase+tx], prevWorldL, prevScreenY, 17);
                    g.drawImage(trackSprites[edgeLightBase+tx], prevWorldR, prevScreenY, 17);
                }
            }
            prevScreenY = screenY; prevWorldL = worldL; prevWorldR = worldR;

            thr = thr==0 ? 1 : 0;

            // Each loop step draws the ring slot of one band, counting down from sub at the far
            // end.
            int row = rowIx;
            rowIx = row - 1;
            int slot = (row & 0x1f) << 1;
            int eventId = eventRing[slot];

            // Objects are placed by the road position plus their own lateral offset
            if(eventId == EVENT_CLOCK){
                // Objects are anchored at their bottom centre (33) on this row's y, and the next
                // band fills from this y downward, so it never covers them.
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(spriteSheet[clockSpriteBase + sizeSlot], xScale, screenY, 33);
            } else if(eventId == EVENT_TURBO){
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(spriteSheet[turboSpriteBase + sizeSlot], xScale, screenY, 33);
            } else if(eventId == EVENT_SCENERY_A){
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(trackSprites[sceneryABase + sizeSlot], xScale, screenY, 33);
            } else if(eventId == EVENT_SCENERY_B){
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(trackSprites[sceneryBBase + sizeSlot], xScale, screenY, 33);
            } else if(eventId == EVENT_SCENERY_C){
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(trackSprites[sceneryCBase + sizeSlot], xScale, screenY, 33);
            } else if(eventId == EVENT_START){
                int xScale = ((sx + eventRing[slot|1])<<SHIFT_BITS)/rawI + carX;
                g.drawImage(spriteSheet[lightsSpriteBase + lightsVariant], xScale, screenY, 33);
            } else if(eventId == EVENT_FINISH){ // one post on each side of the road
                // The finish posts stand 1500 units either side of the road centre, with no
                // lateral offset from the ring.
                int postX = sx + 1500;
                int xscl = (postX<<SHIFT_BITS)/rawI + carX;   g.drawImage(spriteSheet[finishSpriteBase + sizeSlot], xscl, screenY, 33);
                xscl = ((postX - 3000)<<SHIFT_BITS)/rawI + carX;   g.drawImage(spriteSheet[finishSpriteBase + sizeSlot], xscl, screenY, 33);
            }
        }
    }

    /** Moves and draws the traffic, then the player's car and its smoke. */
    private void drawCars(Graphics g){
        // Traffic moves only while racing or finishing, but the player's car and smoke are always
        // drawn.
        int cc = carDistances.length;
        int roadRow = roadDistance >> 2;
        // Traffic is drawn up to 200 rows ahead and can hit the player only within 30 rows.
        int minDist = segmentsVisible*rowsPerBand, minSep = rowsPerBand*3;
        // On track 0 this gives slowdown thresholds of 18 and 24, on track 1 of 21 and 28.
        int fwdRate = maxSpeedLevel * 3, maxSpd = maxSpeedLevel * 4;
        if(gameState == STATE_RACE || gameState == STATE_TIME_UP || gameState == STATE_FINALE){
            // Traffic pace climbs by one every fourth frame from 0 after each track load.
            if (levelTick++ > 2){ levelTick = 0; if (speedLevel < maxSpeedLevel) speedLevel++; }
            int sL = speedLevel;
            // On curves steeper than 50 either way traffic runs at maxSpeedLevel - 1; otherwise it
            // uses the current speedLevel.
            if (currentCurveX <= 50 && currentCurveX >= -50) {
                if (currentCurveX > 100 || currentCurveX < -100) sL = maxSpeedLevel - 2;
            } else sL = maxSpeedLevel - 1;
            for(int i = 0; i < cc; i++){
                // Distance ahead is taken before this frame's move, so drawing and collision use
                // the previous position.
                int relPos = carDistances[i] - roadRow;
                carDistances[i] += sL;
                // Update visible cars
                if(relPos > 0 && relPos < minDist){
                    // A car that passes carLaneLimit keeps its offset for this frame and reverses
                    // its step for the next.
                    int r2X = carOffsets[i], r2S = carSteps[i];
                    r2X += r2S;
                    if(r2X < -carLaneLimit || r2X > carLaneLimit) carSteps[i] = -r2S;
                    carOffsets[i] = r2X;
                    // Detect player collision
                    if(relPos < minSep){
                        // Within 230 units sideways the player only loses speed; between 230 and
                        // 460 the player is also pushed 70 units away from the car, e.g. speed 30
                        // on track 0 drops to 26.
                        int lD = r2X - lateralOffset;
                        if (lD > -230 && lD < 230) { if (speed > maxSpd) speed -= 4;
                        else if (speed > fwdRate) speed -= 2; }
                        else if (lD > -460 && lD <= -230) { lateralOffset += 70; if (speed > maxSpd) speed -= 4; else if (speed > fwdRate) speed -= 2; }
                        else if (lD >= 230 && lD < 460) { lateralOffset -= 70; if (speed > maxSpd) speed -= 4; else if (speed > fwdRate) speed -= 2; }
                    }
                    // relPos is 1 to 199 here, so the three reads stay inside sideTable.
                    int idx = relPos*3;
                    int rawI = sideTable[idx++];
                    // Same projection as the road rows, with the car's own offset added to the
                    // road shift.
                    int sx = ((sideTable[idx++] * currentCurveX) >> 8) + roadShift + r2X;
                    int tx = sideTable[idx];
                    // Anchor 3 centres the car sprite on the projected point.
                    int screenY = ppu/rawI + horizonY;
                    int worldX = (( sx<<SHIFT_BITS)/rawI + carX);
                    g.drawImage(spriteSheet[trafficSpriteBase+tx], worldX, screenY, 3);
                } else if(relPos < -200){
                    // Respawn the car ahead, keeping the list sorted by distance
                    int rI  = roadRow + 300 + (random.nextInt() & 255);
                    // A car more than 200 rows behind is placed 300 to 555 rows ahead of the
                    // player, keeping its lane and step.
                    int crX = carOffsets[i];
                    int crS = carSteps[i];
                    // The array is kept in descending distance: the new entry goes before the
                    // first smaller one, entries from there shift down and the one at index 4 is
                    // dropped; if none is smaller nothing changes.
                    for(int j = 0; j< cc; j++){
                        if(rI > carDistances[j]){
                            for(int k = 4; k > j; k--){
                                carDistances[k] = carDistances[k-1];
                                carSteps[k] = carSteps[k-1]; carOffsets[k] = carOffsets[k-1];
                            }
                            carDistances[j] = rI; carSteps[j] = crS; carOffsets[j] = crX; break;
                        }
                    }
                }
            }
        }

        // Anchor 33 places the player's car by its bottom centre at the configured point.
        g.drawImage(spriteSheet[carSpriteBase + steerFrame], carX, carY, 33);
        if (sparkState == 1) {
            // Smoke alternates frames every two ticks and rises 0 to 7 px above the bottom edge in
            // a repeating cycle.
            int flip = (animTick>>1)&1, drop = animTick++ & 7;
            // Smoke goes 6 px left of the car centre when the car shows frame 1, and 6 px right
            // otherwise.
            if (steerFrame == 1){
                g.drawImage(spriteSheet[smokeSpriteBase + flip], carX - 6, screenHeight - drop, 3);
            }else {
                g.drawImage(spriteSheet[smokeSpriteBase + flip], carX + 6, screenHeight - drop, 3);
            }
        } else if (sparkState == 2) {
            int flip = (animTick>>1)&1, y = screenHeight - (animTick++ & 7);
            if (steerFrame == 0) {
                g.drawImage(spriteSheet[smokeSpriteBase + flip], carX , y, 3);
                g.drawImage(spriteSheet[smokeSpriteBase + 1-flip], carX - 28, y, 3);
            } else {
                g.drawImage(spriteSheet[smokeSpriteBase+flip], carX , y, 3);
                g.drawImage(spriteSheet[smokeSpriteBase+1-flip], carX + 28, y, 3);
            }
        }
    }

    public void drawContent(Graphics g ){
        // Until loading finishes only a black screen with the text at index 0 is shown.
        if (phase < 3){
            // loading screen
            g.setColor(0, 0, 0); g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.drawString(GameMIDlet.getExtraString(0), screenWidth / 2,
                screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        } else  if (frameRendered) {
            // Messages are drawn over the copied frame, not into it, so they disappear as soon as
            // their condition ends.
            g.drawImage(frameImage, 0, 0, 20);

            // The select screen labels the highlighted track with the text at index 5, or 6 once
            // the second track is loaded, placed 36 px below its selection point.
            if (gameState == STATE_SELECT) {
                String str = GameMIDlet.getExtraString(5);
                int yPos = sceneInfo.getEgyptSelectionY();
                if (trackId > 0) {
                    yPos = sceneInfo.getCitySelectionY();
                    str = GameMIDlet.getExtraString(6);
                }
                int x = screenWidth / 2;
                // A black copy one pixel down and right gives the white text a shadow.
                g.setColor(0, 0, 0); g.drawString(str, x + 1, yPos + 37, 33);
                g.setColor(255, 255, 255); g.drawString(str, x, yPos+36, 33);
            } else if (gameState == STATE_FINALE) {
                String str;
                // trackId is still the track just finished while FINALE shows, because the next
                // track is loaded only after the car stops.
                if (trackId == 1)  str = GameMIDlet.getExtraString(3); else str = GameMIDlet.getExtraString(4);
                int x = screenWidth / 2;
                g.setColor(0, 0, 0); g.drawString(str, x, messageY, 33);
                g.setColor(255, 255, 255); g.drawString(str, x - 1, messageY-1, 33);
            } else if (gameState == STATE_GAME_OVER) {
                int x = screenWidth / 2;
                g.setColor(0, 0, 0);
                String str = GameMIDlet.getExtraString(1);
                g.drawString(str, x, messageY, 33);
                g.setColor(255, 255, 255); g.drawString(str, x - 1, messageY-1, 33);
            } else if (showLapMessage) {
                int x = screenWidth / 2;
                g.setColor(0, 0, 0);
                String str = GameMIDlet.getExtraString(2);
                g.drawString(str, x, messageY, 33);
                g.setColor(255, 255, 255); g.drawString(str, x - 1, messageY-1, 33);
            }
        }
    }

    /**
     * Becomes false once the game-over or winner sequence has ended.
     */
    public boolean isResumable(){ return resumable; }
    /**
     * True only after the game reaches STATE_DONE.
     */
    public boolean isActive(){ return gameState == STATE_DONE; }

    /** CRC32 lookup table for chunk checksum computation */
    private void buildCrcTable() {
        // Standard reflected CRC-32 table, one entry per byte value, each computed with eight
        // shift-and-xor steps.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
                else c >>>= 1;
            }
            crcTable[i] = c;
        }
    }

    /**
     * Builds PNG images from the packed sprite file without re-encoding the pixel data.
     */
    private Image[] loadSprites(String imgFile) {
        DataInputStream dis = null;
        try {
            // The table is built once and reused for every sprite file.
            if (crcTable == null) buildCrcTable();

            dis = new DataInputStream(getClass().getResourceAsStream(imgFile));
            // Palette and transparency blocks are read once and copied into every image built from
            // this file; their sizes are signed 16-bit values.
            short paletteSize = dis.readShort();
            byte[] paletteData = new byte[paletteSize];
            // A single read call may return fewer bytes than asked for, so each block is read
            // fully.
            dis.readFully(paletteData, 0, paletteSize);

            short transparentSize = dis.readShort();
            byte[] transparentData = new byte[transparentSize];
            dis.readFully(transparentData, 0, transparentSize);

            // Image count is an unsigned byte, so a file holds at most 255 images.
            int numImages = dis.readByte() & 0xFF;
            Image[] sprites = new Image[numImages];

            for (int i = 0; i < numImages; i++) {
                // Per image: width as a signed 16-bit value, height as an unsigned byte and data
                // size as an unsigned 16-bit value.
                short width = dis.readShort();
                int height = dis.readByte() & 0xFF;
                int dataSize = dis.readShort() & 0xFFFF;

                // Signature and header chunk, palette, transparency, data and end chunks
                pngBuffer = new byte[33 + (8 + paletteSize + 4) + (8 + transparentSize + 4) + (8 + dataSize + 4) + 12];
                // The first 8 bytes hold the signature written below; chunks are appended from
                // here, and the fixed 33 covers that signature plus the 25-byte header chunk, e.g.
                // palette 48, transparency 16 and data 1000 give 33 + 60 + 28 + 1012 + 12 = 1145
                // bytes.
                writeOffset = 8;

                writeInt(pngBuffer, 0, -1991225785);
                writeInt(pngBuffer, 4, 218765834);

                // The header bytes after width and height stay as set in the constructor.
                writeInt(headerData, 0, width);
                writeInt(headerData, 4, height);

                writeChunk(headerType, headerData);
                writeChunk(paletteType, paletteData);
                writeChunk(transparentType, transparentData);

                byte[] data = new byte[dataSize];
                dis.readFully(data, 0, dataSize);
                writeChunk(dataType, data);
                // A null body makes a zero-length chunk, the 12 bytes counted at the end of the
                // buffer size.
                writeChunk(finalType, null);

                // Each image gets its own buffer, so the sprites built earlier keep their bytes.
                sprites[i] = Image.createImage(pngBuffer, 0, pngBuffer.length);
            }
            return sprites;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Appends one chunk at writeOffset: length, type, body and CRC, advancing writeOffset past all
     * of them.
     */
    private void writeChunk(int id, byte[] data) {
        int length = 0;
        if (data != null) length = data.length;

        writeInt(pngBuffer, writeOffset, length);
        writeOffset += 4;

        // The CRC covers the type and the body but not the length, as the PNG format requires.
        int chunkOffset = writeOffset;
        writeInt(pngBuffer, writeOffset, id);
        writeOffset += 4;

        for (int i = 0; i < length; i++) {
            pngBuffer[writeOffset++] = data[i];
        }

        int encoded = computeCrc(pngBuffer, chunkOffset, length + 4);
        writeInt(pngBuffer, writeOffset, encoded);
        writeOffset += 4;
    }

    private int computeCrc(byte[] buffer, int offset, int length) {
        // Starts from all ones and inverts the result, giving the standard CRC-32 of length bytes
        // from offset.
        int n = -1;
        while (length-- > 0) {
            int c = buffer[offset++] & 0xFF;
            n = crcTable[(n ^ c) & 0xFF] ^ (n >>> 8);
        }
        return ~n;
    }

    /**
     * Big-endian: 0x01020304 is stored as the bytes 01, 02, 03, 04 in that order, as PNG lengths,
     * types and CRCs need.
     */
    private void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset + 3] = (byte) (value & 0xff);
        value >>>= 8;
        buffer[offset + 2] = (byte) (value & 0xff);
        value >>>= 8;
        buffer[offset + 1] = (byte) (value & 0xff);
        value >>>= 8;
        buffer[offset] = (byte) (value & 0xff);
    }
}
