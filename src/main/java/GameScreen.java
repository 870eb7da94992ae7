import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas for the game. All of its fields are static, so every instance and every class
 * reading them shares one copy.
 */
final class GameScreen extends FullCanvas implements Runnable, Tickable {
    private static SpriteSheet primarySprite;
    private static SpriteSheet secondarySprite;
    public static SpriteSheet[] sprites;
    private static Image bufferImage;
    private static Random random;
    private static Graphics bufferGraphics;
    private static Graphics backGraphics;
    public static boolean enabled;
    public static int state;
    public static int pendingState;
    public static int frameCount;
    public static long startTime;
    public static long lastTime;
    public static boolean paused;
    public static int keyCode;
    public static int keyHeld;
    public static int keyPressed;
    public static int keyReleased;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCols;
    public static int tileRows;
    public static boolean fullRedraw;
    public static int[] viewRect = new int[4];
    public static int stepSmall = 1;
    public static int stepMedium = 2;
    public static int stepLarge = 4;
    public static boolean pauseRequested = false;
    public static GameObject player;
    public static GameObject target;
    static int[] eventQueue = new int[500];
    static int eventHead = -1;
    static int eventCount;
    static boolean eventBusy;
    private static boolean hasMenuPage;
    private static Image titleImage;
    private static Image frameImage;
    private static Image iconImage;
    private static Image cursorImage;
    public static Graphics screenGraphics;
    public static SpriteSheet uiSprite;
    private static GameObject leader;
    public static GameObject partner;
    public static GameObject opponent;
    public static int level;
    public static int experience;
    public static int hp;
    public static int maxHp;
    public static int mp;
    public static int maxMp;
    public static int attack;
    public static int defense;
    // Experience needed for each level, terminated by -1
    public static final int[] expTable;
    public static int gold;
    public static int bonusGold;
    public static int itemCount;
    public static int[] equipIds;
    public static int[] equipLevels;
    public static int[] equipBonus;
    public static final int[] upgradeCosts;
    public static int[] slotIds;
    public static int[] slotLevels;
    public static int[] slotValues;
    public static int[] stats;
    public static int itemLimit;
    public static int[] inventory;
    static boolean inventoryChanged;
    public static int selectedItem;
    public static int menuColumns;
    public static int menuRows;
    public static String message;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int messageWidth;
    public static int messageLine;
    public static int messageLines;
    public static GameObject npc;
    public static int spawnX;
    public static int spawnY;
    static int spawnDelay;
    static long timerStart;
    static long timerEnd;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    static int shakeX;
    static int shakeY;
    static boolean shaking;
    private static int questCount;
    private static int[] questStates;
    private static int questIndex;
    static int[][] currentMap;
    static boolean mapLoaded;
    static boolean bossDefeated;
    static boolean keyFound;
    static boolean chestOpened;
    static boolean scrollFinished;
    static boolean doorOpened;
    static boolean switchOn;
    static boolean trapTriggered;
    static boolean eventDone;
    static int[] killCounts;
    static int killKinds;
    static boolean killsChanged;
    static int[] killGoals;
    static SpriteSheet effectSprite;
    static int[][] stageTableNormal;
    static int[][] stageTableHard;
    static int[][] stageTableExpert;
    static int[][] stageTableEasy;
    public static int[][] layoutTable;
    public static int[][] layoutOverride;
    public static int layoutIndex;
    public static boolean shopOpen;
    public static boolean shopBought;
    public static boolean shopSold;
    static int weaponIndex;
    static int armorIndex;
    static int accessoryIndex;
    static int weaponValue;
    static int armorValue;
    static int accessoryValue;
    static int weaponBonus;
    static int armorBonus;
    static int accessoryBonus;
    static boolean equipDirty;
    static int equipPage;
    public static int equipCursor;
    static final int[] skillLevels;
    static int[] skillMap;
    public static int skillCursor;
    public static int skillPage;
    public static int skillPoints;
    public static int skillCost;
    public static boolean skillLearned;
    private static int skillTimer;
    public static int[] comboHits;
    static boolean showHud;
    static GameObject focusObject;
    static int focusX;
    static int focusY;
    static boolean dialogOpen;
    static int dialogIndex;
    static boolean choiceOpen;
    static int choiceIndex;
    static boolean confirmOpen;
    public static int confirmIndex;
    private static int menuDepth;
    public static int cursorIndex3;
    public static int cursorTimer;
    public static int cursorBlink;
    private static int[][] mapPoints;
    private static int[][] mapLabels;
    private static int[][] mapRoutes;
    public static int mapCursor;
    public static boolean mapMoving;
    public static int mapX;
    public static int mapY;
    public static int mapTarget;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int particleHead;
    static int flashTimer;
    static int flashColor;
    static boolean flashing;
    public static int damageX;
    public static int damageY;
    public static GameObject damageTarget;
    public static int damageValue;
    public static int damageTimer;
    public static long damageTime;
    public static int healValue;
    public static int healTimer;
    public static GameObject healTarget;
    static int[][] redBarColors;
    static int[][] greenBarColors;
    static int[][] blueBarColors;
    static boolean barsVisible;
    static int barWidth;
    private static Image barImage;
    static byte[] animFrames;
    static byte[] animFlags;
    private static Image minimapImage;
    private static Graphics minimapGraphics;
    private static int[][] minimapCells;
    private static Image minimapMarker;
    private static boolean minimapDirty;
    private static int minimapX;
    private static int minimapY;
    private static int minimapWidth;
    private static int minimapHeight;
    public static int selectLeft;
    public static int selectTop;
    public static int selectRight;
    public static int selectBottom;
    public static int selectCount;
    public static GameObject selectedObject;
    public static GameObject hoveredObject;
    public static int maxObjects;
    public static GameObject[] objects;
    public static int objectCount;
    public static GameObject[] drawList;
    public static int drawCount;
    public static int[] drawOrder;
    public static int drawStart;
    public static int maxEnemies;
    public static GameObject[] enemies;
    public static int enemyCount;
    public static byte[] objectData;
    public static byte[] objectStates;
    private static byte[] saveBuffer;
    private static String[] resourcePaths;
    static int[] resourceSizes;
    private static Image loadingImage;
    private static boolean loadingShown;
    private static int loadingStep;
    private static int loadingMax;
    public static int loadingPercent;
    private static int loadingFrame;
    private static byte[] tileData;
    private static byte[] layerData;
    private static byte[] collisionData;
    private static byte[] objectLayout;
    private static byte[] scriptData;
    private static int scriptPos;
    private static int scriptLength;
    private static final String[] mapPaths;
    static int[] mapSizes;
    private static String[][] texts;
    private static String currentText;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short entryCount;
    private static short[] entryOffsets;
    private static int entryIndex;
    private static byte[] readBuffer;
    public static byte[][][] frameData;
    public static short[] frameWidths;
    public static short[] frameHeights;
    public static int[][] frameRects;
    public static boolean flipX;
    public static boolean flipY;
    static final int[] slotSizes;
    static final int recordLevelPos;
    static final int recordGoldPos;
    static final int recordTimePos;
    static final int recordSize;
    static byte[] recordData;
    static int bgmIndex;
    static int bgmVolume;
    static int seIndex;
    static int seVolume;
    static int vibration;
    static int brightness;
    static int language;
    static int difficulty;
    static int playTime;
    static int playCount;
    static final int[] optionLimits;
    static int[] textX;
    static int[] textY;
    static byte[] textColor;
    static byte[] textLife;
    static boolean textActive;
    static int textDuration;
    public static Player bgmPlayer;
    public static Player sePlayer;
    public static boolean soundOn;
    private static int bgmTrack;
    private static int loopState;
    private static int pendingWarp;
    private static InputStream[] soundStreams;
    public static int rankCount;
    public static int rankIndex;
    public static int rankScore;
    public static String[] rankNames;
    public static int[] rankScores;
    public static int rankCursor;
    private static int[] pixelBuffer;
    public static int gameMode;
    public static int modeTitle;
    public static int modeMenu;
    public static int modeMap;
    public static int modeBattle;
    public static int modeShop;
    public static int modeEvent;
    public static int modeEnding;
    public static int[][] routeNodes;
    public static int[][] routeLinks;
    public static boolean routeShown;
    public static int routeStart;
    public static int routeEnd;
    public static int routeStep;
    public static int routeX;
    public static int routeY;
    public static int routeDx;
    public static int routeDy;
    public static String routeName;
    public static int routeSpeed;
    static Font font;
    public static int fontHeight;
    public static int fontWidth;
    static int textScroll;
    static boolean textWrapped;

    static {
        int[][] startPoints = {{126, 185, 0}, {185, 192, 1}, {183, 147, 2}, {139, 124, 2}, {94, 137, 1}, {126, 185, 0}};
        // Thresholds rise strictly from 0 to 30000, 48 values in all, ahead of the -1. New values
        // must keep the ascending order and stay in front of the -1.
        expTable = new int[]{0, 60, 90, 135, 200, 300, 500, 750, 1125, 1600, 1760, 1900, 2090, 2299, 2528, 2780, 3059, 3365,
                3700, 4072, 4480, 4928, 5420, 6178, 6790, 7476, 8223, 9046, 9951, 10900, 11445, 12017, 12618, 13246,
                13911, 14607, 15337, 16140, 16909, 17754, 18641, 19573, 20552, 21580, 22659, 23792, 24981, 26230, 27542,
                30000, -1};
        gold = 0;
        itemCount = 0;
        equipIds = new int[3];
        equipLevels = new int[3];
        equipBonus = new int[3];
        upgradeCosts = new int[]{0, 100, 300, 600, 1000, 1000, 1000};
        slotIds = new int[3];
        slotLevels = new int[3];
        slotValues = new int[3];
        int[] startCounts = {3, 3, 3, 3};
        int[][] rewardTable = {{75, 97, 100}, {76, 98, 300}, {77, 99, 500}, {78, 100, 800}, {79, 101, 30}, {80, 102, 50},
                {81, 103, 100}, {82, 104, 1}, {83, 105, 20}, {84, 106, 3}};
        stats = new int[6];
        itemLimit = 30;
        inventory = new int[15];
        menuColumns = 7;
        menuRows = 9;
        messageWidth = 125;
        spawnX = 5;
        spawnY = 5;
        spawnDelay = 5;
        timerStart = 0L;
        timerEnd = 0L;
        questCount = 18;
        // questCount is assigned on the line above, so this array gets 18 entries. Swapping the
        // two lines would size it from the default 0 and give an empty array.
        questStates = new int[questCount];
        questIndex = 0;
        currentMap = (int[][]) null;
        mapLoaded = false;
        bossDefeated = false;
        keyFound = false;
        chestOpened = false;
        scrollFinished = false;
        doorOpened = false;
        switchOn = false;
        trapTriggered = false;
        eventDone = false;
        killCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // killCounts is written as ten literal entries, so killKinds must stay 10 to match it.
        // killGoals on the next line and the record offsets further down are sized from this
        // value.
        killKinds = 10;
        killsChanged = false;
        killGoals = new int[killKinds];
        // All four stage tables have the same shape, 18 rows of 11 entries; keep that shape
        // identical when editing any of them. Between normal, hard and expert, only column 3 of
        // the last three rows differs (4–6, 7–9, 10–12). The easy table differs in several more
        // cells.
        stageTableNormal = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14}};
        stageTableHard = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14}};
        stageTableExpert = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 10, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 11, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 12, 1, 0, 0, -3, 0, 14, 14}};
        stageTableEasy = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14}};
        // This stores the same array object as Tickable.layoutTable, not a copy, so a write
        // through either name is seen through both.
        layoutTable = Tickable.layoutTable;
        String[] patternStrings = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        shopOpen = false;
        shopBought = false;
        shopSold = false;
        weaponIndex = 0;
        armorIndex = 0;
        accessoryIndex = 0;
        // Reading Tickable's tables here makes that interface initialize before this class
        // finishes loading. Row 0 of each of the three tables needs at least three entries,
        // because column 2 is read below.
        weaponValue = Tickable.weaponTable[weaponIndex][0];
        armorValue = Tickable.armorTable[armorIndex][0];
        accessoryValue = Tickable.accessoryTable[accessoryIndex][0];
        weaponBonus = Tickable.weaponTable[weaponIndex][2];
        armorBonus = Tickable.armorTable[armorIndex][2];
        accessoryBonus = Tickable.accessoryTable[accessoryIndex][2];
        equipDirty = true;
        equipPage = 1;
        skillLevels = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Of the 72 entries, only indices 54 through 67 are not -1. A lookup has to treat -1 as a
        // result of its own, never as an index.
        skillMap = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1};
        comboHits = new int[5];
        int[] highPrices = {200, 300, 500};
        int[] lowPrices = {50, 100, 150};
        int[] midPrices = {150, 200, 300};
        int[] basePrices = {100, 150, 200};
        int[] cheapPrices = {50, 100, 150};
        showHud = true;
        new GameObject();
        dialogOpen = false;
        dialogIndex = 0;
        choiceOpen = false;
        choiceIndex = 0;
        confirmOpen = false;
        confirmIndex = 0;
        menuDepth = 0;
        cursorBlink = 0;
        mapPoints = new int[][]{{121, 94, 0}, {197, 158, 0}, {178, 231, 0}, {71, 232, 0}, {44, 157, 0}, {121, 94, 0}};
        // Each label shares its x with the map point in the same row. Its y is 30 less than the
        // point's, except in the first and last rows, where it is 47 more (141 against 94).
        mapLabels = new int[][]{{121, 141, 1}, {197, 128, 1}, {178, 201, 1}, {71, 202, 1}, {44, 127, 1}, {121, 141, 1}};
        mapRoutes = new int[][]{{3, 35, 6, 7, 8}, {20, 35, 6, 0, 8}, {19}, {3, 35, 7, 6, 8}, {41, 42, 43}, {70, 71}};
        // The three particle arrays are parallel, with 8 slots each. particleHead starts at -1,
        // not at a slot index.
        particleX = new int[8];
        particleY = new int[8];
        particleLife = new int[8];
        particleHead = -1;
        // Each bar table holds two rows of six colours as 0xRRGGBB ints, the form taken by
        // Graphics.setColor(int). The green and blue tables share the same second row.
        redBarColors = new int[][]{{16557468, 15080715, 16406863, 16406863, 12195592, 12195592},
                {16717623, 16735838, 16735838, 16735838, 16713235, 16713235}};
        greenBarColors = new int[][]{{10549661, 1172492, 5176138, 5176138, 703240, 703240},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        blueBarColors = new int[][]{{1551359, 4908543, 4908543, 4908543, 164039, 164039},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        barsVisible = true;
        barWidth = 280;
        // There are 36 entries here, matched one for one by the 36 entries of animFlags below, so
        // keep the two arrays the same length.
        animFrames = new byte[]{0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 12, 14, 15, 14, 6, 7, 6, 7, 8, 9, 8, 9, 10,
                -1, 2, -1, 0, 1, 2, -1};
        animFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        selectLeft = -1;
        selectTop = -1;
        selectRight = -1;
        selectBottom = -1;
        // Every array from objects through objectStates is sized from this value, so it has to be
        // assigned before them. Changing it resizes them all together.
        maxObjects = 400;
        objects = new GameObject[maxObjects];
        drawList = new GameObject[maxObjects];
        drawOrder = new int[maxObjects];
        drawStart = 0;
        maxEnemies = 10;
        enemies = new GameObject[maxEnemies];
        // Fourteen bytes per object, so 400 objects take 5600 bytes.
        objectData = new byte[maxObjects * 14];
        objectStates = new byte[maxObjects];
        resourcePaths = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19", "/20"};
        resourceSizes = new int[39];
        // Entries 14, 15 and 17 are null, so a lookup by map index has to test for null before
        // using the path.
        mapPaths = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                null, null, "/19", null};
        texts = new String[2][];
        slotSizes = new int[]{6, 2, 2, 0, 2};
        // Record offsets follow the kill counters: with killKinds = 10 the level sits at byte 140,
        // gold at 141 and time at 142, and recordSize is 143. This relies on killKinds being
        // assigned above. Moving that assignment below here would leave it at 0 and shift every
        // offset down by 10.
        recordLevelPos = 130 + killKinds;
        recordGoldPos = recordLevelPos + 1;
        recordTimePos = recordGoldPos + 1;
        recordSize = recordTimePos + 1;
        recordData = new byte[recordSize];
        playCount = 0;
        optionLimits = new int[]{2, 1, 1, 32};
        // The four floating-text arrays are parallel, with 30 slots each. An index is valid in all
        // four only while their lengths stay equal.
        textX = new int[30];
        textY = new int[30];
        textColor = new byte[30];
        textLife = new byte[30];
        textActive = false;
        textDuration = 20;
        soundOn = true;
        loopState = -1;
        soundStreams = new InputStream[19];
        rankNames = new String[15];
        rankScores = new int[15];
        pixelBuffer = new int[2400];
        modeTitle = 0;
        modeMenu = 1;
        modeMap = 2;
        modeBattle = 3;
        modeShop = 4;
        modeEvent = 5;
        modeEnding = 6;
        routeSpeed = 4;
        short[][] waveOffsets = {{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * The constructor writes shared static fields, so creating a second GameScreen resets the
     * state, frame count and random generator for every reader of this class.
     */
    GameScreen(cMidlet midlet) {
        paused = false;
        // Seeding from the clock gives each run a different random sequence.
        random = new Random(System.currentTimeMillis());
        state = 0;
        pendingState = -1;
        frameCount = 0;
    }

    /**
     * The platform calls this when the canvas leaves the screen. Pausing and stopping all audio
     * here keeps nothing running or playing while the canvas is hidden.
     */
    protected final void hideNotify() {
        paused = true;
        stopAllAudio();
    }

    /**
     * The platform calls this when the canvas returns to the screen. Each state decides here
     * whether the frame counter, the cursor and the sound carry on from before the hide.
     */
    protected final void showNotify() {
        if (state == 2) {
            setState(72);
        }
        paused = false;
        // States 1, 9, 15 and 26 keep their frame count across the hide. Every other state counts
        // again from 0.
        if (state != 1 && state != 9 && state != 15 && state != 26) {
            frameCount = 0;
        }
        // For a state in this list, the cursor goes back to 0 and state 14 is requested through
        // setState. Any other state continues as it was.
        if (state != 8 && state != 17 && state != 17 && state != 37 && state != 32 && state != 33 && state != 34
                && state != 35 && state != 36 && state != 47 && state != 51 && state != 38 && state != 48) {
            // hideNotify stopped all audio, so these states start sound 0 again on return.
            if (state == 18 || state == 6 || state == 3 || state == 5 || state == 30 || state == 20 || state == 2) {
                playSound(0, 0, -1);
            }
        } else {
            cursorIndex3 = 0;
            setState(14);
        }
        // In state 14 the cursor also resets whenever hasMenuPage is false, even if the list above
        // did not apply.
        if (state == 14 && !hasMenuPage) {
            cursorIndex3 = 0;
        }
        // loopState starts at -1. Any non-negative value outside states 14 and 17 sets pendingWarp
        // to 3.
        if (loopState >= 0 && state != 14 && state != 17) {
            pendingWarp = 3;
        }
        clearInput();
    }
}
