/*
 * Runs a 240 by 320 game on a FullCanvas. run() loops at about one frame per 83 ms: it asks for a
 * repaint, waits for paint to set painted, and paint dispatches on the integer state to one screen
 * routine, then draws the Overlay and latches keys with updateInput. Screen routines read the
 * latched key masks through isJustPressed, isHeld and isReleased, and move between screens with
 * setState, which also picks music, records previousState and resets the list cursor and scroll
 * fields. Player stats, skill trees and progress are static fields that saveGame and loadGame map
 * to fixed offsets of saveBuffer, and syncRecord moves that buffer to and from the record store. A
 * stage loads over many frames through loadStep, which reads packed resources with openResource
 * and readEntry; play frames then run updateObjects or the scripted tracks, and drawScene composes
 * tiles, depth-sorted objects, weather, HUD and curtain.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;

final class GameScreen extends FullCanvas implements Runnable, Tickable {
    /**
     * Sprite whose images supply the bottom-layer tiles; drawBottomTile draws
     * images[imageSet][tile] from it. loadSprites step 0 loads it from levelSpriteIds at 2 *
     * gameMode, sets it to null for gameMode 0, and resetGame drops it.
     */
    private static Sprite bottomTileSprite;
    /**
     * Loaded by loadSprites step 1 only when levelSpriteIds at 2 * gameMode + 1 is not -1. Step 3
     * copies one of its images into tileSheet and then drops this reference.
     */
    private static Sprite topTileSprite;
    /**
     * Sprite table of 39 slots, created by initGame. loadStep fills slots during a stage load, and
     * resetGame sets every slot back to null, so screens that draw from it rely on a finished
     * load.
     */
    public static Sprite[] sprites;
    /**
     * Starts as a blank mutable 240 by 320 image so backBuffer can be taken from it, and is then
     * replaced by the loaded splash picture. Loading a stage and entering state 9 set it to null;
     * drawTitle reloads it when missing.
     */
    private static Image splashImage;
    private static Random random;
    /**
     * Graphics every drawing helper uses. paint stores the platform Graphics here before
     * dispatching and sets it to null at the end; drawScene and createBuffers point it at an
     * off-screen image for a while.
     */
    private static Graphics screenGraphics;
    /**
     * Holds the real screen Graphics while drawScene renders into backBuffer, so it can be put
     * back afterwards.
     */
    private static Graphics frontGraphics;
    /**
     * Handshake between run and paint: run clears it before repaint and sleeps until paint sets it
     * as its last step.
     */
    public static boolean painted;
    /**
     * Current screen id that paint switches on. It is normally changed through setState; popState
     * and the quit entry of handleInput write it directly, skipping setState's side effects.
     */
    public static int state;
    /**
     * State that was current before the last setState; help, credits and sound settings return to
     * it.
     */
    public static int previousState;
    /**
     * Frames since the last setState. paint increments it before dispatching, so a screen's first
     * frame sees 1; loading and the logo use it as their step counter.
     */
    public static int frameCount;
    /**
     * Wall-clock time at the start of the current run iteration. Besides pacing, it serves as a
     * coarse clock: energy regenerates when it is a multiple of 35 and specialCharge rises when it
     * is a multiple of 10.
     */
    public static long frameStartMs;
    /**
     * Milliseconds spent so far in the current iteration, used only for the 83 ms wait in run.
     */
    public static long frameElapsedMs;
    /**
     * Set by hideNotify and pause; while set, run keeps looping without repainting.
     */
    public static boolean paused;
    /**
     * Top-left corner of the view in world pixels. updateCamera moves it toward the target and
     * clamps it; runTracks moves it directly for camera-type blocks.
     */
    public static int camX;
    public static int camY;
    /**
     * Position updateCamera heads for; it keeps its old value on an axis when no rule assigns a
     * new one.
     */
    public static int camTargetX;
    public static int camTargetY;
    /**
     * Step applied on the last update; zero on an axis that is not moving.
     */
    public static int camStepX;
    public static int camStepY;
    /**
     * One-shot targets: a non-zero value is used as the target on the next update and then cleared
     * to 0.
     */
    public static int camOverrideX;
    public static int camOverrideY;
    public static int camLimitLeft;
    public static int camLimitRight;
    public static int camLimitTop;
    public static int camLimitBottom;
    /**
     * Largest step per update: 14 while the subject's anchorX stays the same, rising by 1 per
     * update up to 28 while it changes, and 28 in fast mode.
     */
    public static int camMaxStep;
    /**
     * anchorX of the subject on the previous update, used to tell whether the anchor is moving.
     */
    public static int lastAnchorX;
    /**
     * Set by startTrack and cleared by stopTrack. While set, updateCamera skips all targeting and
     * easing and only clamps, so runTracks can move the camera itself.
     */
    public static boolean camScripted;
    public static int[] viewRect = new int[4];
    /**
     * Bit flags for updateCamera; they are distinct powers of two and can be combined.
     */
    public static int camFlagFollow = 1;
    public static int camFlagSnap = 2;
    public static int camFlagScroll = 4;
    /**
     * While true the camera step is 28. updateCamera clears it when the subject's anchorX changes
     * while lying outside the 240-pixel view.
     */
    public static boolean fastCamera = false;
    /**
     * Object the camera follows; a snap resets it to hero.
     */
    public static GameObject cameraSubject;
    /**
     * Object whose cameraMode and viewOffset or bounds steer the camera; set through
     * setFocusObject and cleared through clearFocus.
     */
    public static GameObject focusObject;
    /**
     * Undo log for setTile, stored as pairs of old tile value then map index. 500 ints hold 250
     * writes. lastIndex is the last used slot, with -1 meaning empty.
     */
    static int[] history = new int[500];
    static int lastIndex = -1;
    /**
     * Remaining shake amplitude in pixels, reduced by one per camera update.
     */
    static int shakeAmount;
    static boolean shakePositive;
    /**
     * Set when a menu entry needs confirming. While set, drawTextBox covers the menu and
     * handleInput only accepts confirm (262144) or cancel (131072).
     */
    private static boolean confirmPageOpen;
    private static Image firstLogoImage;
    private static Image secondLogoImage;
    private static Image thirdLogoImage;
    private static Image bannerImage;
    /**
     * Graphics of the first mutable 240 by 320 image made in loadSplash. drawScene renders into it
     * when noCurtain is set.
     */
    public static Graphics backBuffer;
    public static Sprite titleSprite;
    private static GameObject leader;
    /**
     * Created the first time the character menu opens from play and shares uiObject's sprite. Its
     * action follows the selected entry, because handleMenuNav plays the action equal to
     * menuCursor.
     */
    public static GameObject menuObject;
    /**
     * Created at load step 28; its sprite, loaded at step 30, supplies most menu panel frames. It
     * also plays the pause-menu opening (actions 16, 17) and the special-attack prompt (14, 15).
     */
    public static GameObject uiObject;
    /**
     * Indexes playerExpTable for the next threshold; saved as a byte at offset 1.
     */
    public static int playerLevel;
    /**
     * Party hit points shared by all heroes. useItem and drawHud clamp it to playerMaxHp. It is
     * not saved; loadGame and resetGameState refill it to the maximum.
     */
    public static int currentHp;
    public static int playerMaxHp;
    public static int defense;
    /**
     * Raised by levelUp and capped at 255 to fit its one-byte slot at offset 11.
     */
    public static int glowLevel;
    /**
     * Experience toward the next playerLevel; drawHud clamps it to playerExpNeeded. Saved as a
     * short at 12.
     */
    public static int playerExp;
    public static int playerExpNeeded;
    /**
     * Counts up to 60 in state 8 on milliseconds that are multiples of 10, and is zeroed in state
     * 44. drawHud uses 60 as the point at which the special prompt may appear.
     */
    public static int specialCharge;
    // Experience needed for each level, terminated by -1
    public static final int[] playerExpTable;
    /**
     * Spent one per learned skill node; levelUp adds one, capped at 255 for its byte slot at 14.
     */
    public static int skillPoints;
    /**
     * Spent in drawStatsScreen to give hero experience; saved as a short at 15. resetProgress sets
     * it to startPotionCount, which is 0.
     */
    public static int potionCount;
    public static int startPotionCount;
    /**
     * Per-hero level for heroes 0..2, parallel with expCurrent and expNeeded. drawStatsScreen
     * stops raising it at 5.
     */
    public static int[] levelNow;
    public static int[] expCurrent;
    public static int[] expNeeded;
    /**
     * Experience a hero needs at each levelNow: 100 at level 1, 300 at 2, 600 at 3 and 1000 at 4.
     * Entries 5 and 6 repeat 1000.
     */
    public static final int[] expTable;
    /**
     * Per-hero energy and its maximum. drawScene regenerates energy by one toward maxEnergy; each
     * hero level adds 50 to the maximum, and only the maximum is saved.
     */
    public static int[] energy;
    public static int[] maxEnergy;
    /**
     * Per-hero attack. resetProgress starts it at 80, 65 and 50; levelUp, skill nodes of kind 3
     * and equipment purchases add to it.
     */
    public static int[] attackPower;
    /**
     * Counts of six consumables. useItem treats 0-2 as flat heals and 3-5 as percentage heals; the
     * shop stops buying at 10.
     */
    public static int[] itemCounts;
    /**
     * Only initialised, saved at 89 and loaded here.
     */
    public static int cursorStep;
    /**
     * Fifteen one-byte values saved at offsets 97..111 and cleared by resetProgress.
     */
    public static int[] colorTable;
    /**
     * Set by syncRecord(false) when the store has no record. The title menu then starts fresh
     * through resetProgress and keeps the cursor on the first choice.
     */
    static boolean noSaveData;
    /**
     * Index of the effect drawMessage plays; effects above maxMessageEffect are skipped.
     * levelUpEffect is 9, above the maximum of 7, so the level-up message plays no effect.
     */
    public static int messageEffect;
    public static int maxMessageEffect;
    public static int levelUpEffect;
    /**
     * Text that drawDialog mode 8 pages through; load step 2 clears it.
     */
    public static String messageText;
    /**
     * Counted down by drawMessage; levelUp sets it to 50 and startNewGame to -1, which is below
     * the countdown range.
     */
    public static int messageTimer;
    /**
     * Width and height that measureText leaves for drawDigits.
     */
    public static int textWidth;
    public static int textHeight;
    /**
     * Scroll thumb y, kept between 125 and 209, which gives 84 pixels of travel.
     */
    public static int scrollThumbY;
    /**
     * First visible row of a list and the highlighted row; setState sets both to 0.
     */
    public static int scrollTop;
    public static int cursorIndex;
    /**
     * Non-null while the item popup is open in drawItemsMenu; only its presence is tested.
     */
    public static GameObject activeMenu;
    /**
     * Quick-use items shown on the HUD: quickFlatHealItem holds 0-2 and quickPercentHealItem 3-5,
     * with 6 meaning none. Both are saved at the offsets computed in the static block.
     */
    public static int quickFlatHealItem;
    public static int quickPercentHealItem;
    /**
     * Frames between potion spends while the training key is held. It starts at 5; keyReleased and
     * handleMenuNav put it back to 5.
     */
    static int potionSpendInterval;
    /**
     * Time the current hold started (0 means not started) and the time of this frame;
     * drawStatsScreen compares them to speed up spending.
     */
    static long holdStartMs;
    static long holdNowMs;
    /**
     * Horizontal scroll of the skill tree view. drawSkillMap clamps it at the start of each frame
     * to 0..skillTreeWidth - skillScrollShift - 240.
     */
    private static int skillScrollX;
    private static int skillScrollShift;
    /**
     * Right edge of the widest module in frame 0 of the skill tree sprite, computed at load step
     * 28.
     */
    private static int skillTreeWidth;
    /**
     * Row of currentSkillTree under the cursor. Moves add the row's step columns, so the table's
     * steps must lead to valid rows.
     */
    static int skillCursor;
    /**
     * Selects the tree shown: 0, 1 or 2 for the heroes, and 3 for the spare tree.
     */
    static int skillTreeIndex;
    /**
     * Set to true only for the duration of one drawAnimation call on a node whose row is owned,
     * and cleared right after.
     */
    static boolean highlightNext;
    /**
     * Sizes menuItems; resetProgress fills all 18 entries with defaultSlot.
     */
    private static int questCount;
    private static int[] menuItems;
    private static int defaultSlot;
    /**
     * Alias of whichever tree array drawSkillMap selected; writes through it change that hero's
     * tree.
     */
    static int[][] currentSkillTree;
    /**
     * Per-hero flags for owned rows 15, 16 and 17. drawSkillMap sets them once the rows are owned;
     * drawHud shows icons for rows 15 and 16 and needs row 17 for the special prompt. They are
     * saved at offsets 118..126.
     */
    static boolean hero0Row15Learned;
    static boolean hero0Row16Learned;
    static boolean hero0SpecialLearned;
    static boolean hero1Row15Learned;
    static boolean hero1Row16Learned;
    static boolean hero1SpecialLearned;
    static boolean hero2Row15Learned;
    static boolean hero2Row16Learned;
    static boolean hero2SpecialLearned;
    /**
     * One flag per level row of the select menu, set when that row is chosen. resetGame clears it
     * unless keepProgress is set; town loading clears it too.
     */
    static int[] levelPicked;
    static int levelCount;
    /**
     * Set while drawConfirmDialog shows mission text; resetGame clears it.
     */
    static boolean missionTextShown;
    /**
     * Per-level completion flags, levelCount entries, saved at offset 130 onward.
     */
    static int[] completed;
    /**
     * Same Sprite as sprites[22]; its frames and animations lay out the three skill trees.
     */
    static Sprite skillTreeSprite;
    /**
     * Each tree row uses these columns: 0 owned flag, 1 and 2 node x and y filled at load step 28,
     * 3 kind, 4 amount for kind 3, 5 step for the right key, 6 step for the left key, 7 step for
     * up, 8 step for down, and 9..10 the inclusive range of prerequisite rows.
     */
    static int[][] hero0SkillTree;
    static int[][] hero1SkillTree;
    static int[][] hero2SkillTree;
    static int[][] spareSkillTree;
    public static int[][] skillKindCounts;
    /**
     * Grid of the current mode from Tickable.levelGrids, read 4 rows by 5 columns.
     */
    public static int[][] levelGrid;
    /**
     * Cell of the map marker as row * 5 + column, set by loadLevelLayout.
     */
    public static int mapCursorCell;
    /**
     * Chooses the second consumable list in drawShop and, on leaving either shop, returns to the
     * pause menu instead of play.
     */
    public static boolean altShopList;
    /**
     * A notice box covers the shop while shopNoticeOpen is set; confirmPending marks the first
     * release seen, and the second release closes the box.
     */
    public static boolean shopNoticeOpen;
    public static boolean confirmPending;
    /**
     * Upgrade levels 0..9 indexing Tickable.weaponTable, armorTable and accessoryTable; saved at
     * offsets 127..129.
     */
    static int weaponLevel;
    static int armorLevel;
    static int accessoryLevel;
    /**
     * Column 0 of the current table row, copied by drawBuyMenu and compared with row 9 to grey out
     * a finished line.
     */
    static int weaponLevelLabel;
    static int armorLevelLabel;
    static int accessoryLevelLabel;
    /**
     * Column 2 of the current table row, the price drawBuyMenu displays.
     */
    static int weaponPrice;
    static int armorPrice;
    static int accessoryPrice;
    /**
     * Enables menu item 10 (the second shop list) in handleInput; saved as a byte at 90.
     */
    static boolean debugFlag;
    /**
     * Only initialised, saved at 91 and loaded here.
     */
    static int difficulty;
    /**
     * Gold; saved as a four-byte int at offset 92.
     */
    public static int bankGold;
    /**
     * Map type per gameMode; type 3 selects the ring-map paths in fillTileRange, drawMapTiles,
     * tileAt and renderBoards. Every entry here is 0.
     */
    static final int[] mapTypeByMode;
    /**
     * Four entries per mode: entries 0 and 1 are the string range of the opening dialog, entries 2
     * and 3 that of the closing dialog, with -1 meaning no dialog.
     */
    static int[] modeDialogRanges;
    /**
     * Current mode and index of the level files. Mode 0 draws drawTownMenu instead of a map and
     * skips object updates.
     */
    public static int gameMode;
    /**
     * Number of entries of menu page 2; the cheat sequence sets it to 10.
     */
    public static int menuCount;
    /**
     * Story chapter; advanced on stage clear, saved at 88, and used to index Tickable.chapterModes
     * and NEXT_MODE.
     */
    public static int chapter;
    public static int tileHeight;
    /**
     * Set by setState for dialog, result, pause and similar states; it hides the hints that
     * drawTownMenu and drawHud would draw.
     */
    public static boolean hideHud;
    /**
     * Entry count of the stage-select list; drawStageSelect sets it to 5.
     */
    private static int menuItemCount;
    /**
     * Five counters: incrementHitCount adds to one entry, and run adds play milliseconds to entry
     * 2.
     */
    public static int[] frameTimes;
    static boolean cheatEnabled;
    /**
     * Object drawn by the state 44 cut-in; the state ends when its action finishes.
     */
    static GameObject specialCutIn;
    /**
     * Scroll offset in pixels shared by the credit and ending scrolls.
     */
    static int creditsScroll;
    static int rowY;
    /**
     * Set by a scroll screen when its last line passes the top limit, and cleared when the screen
     * moves on.
     */
    static boolean scrollFinished;
    /**
     * Page 0 or 1 of updateIntroScroll.
     */
    static int endingPhase;
    /**
     * Set once an ending scroll completes; saved at endingSeenOffset.
     */
    static boolean endingSeen;
    /**
     * Tip shown on the load screen; needNewTip asks drawPressPrompt to pick a new one.
     */
    static int tipIndex;
    static boolean needNewTip;
    /**
     * Index into GameObject.defaultMaxHp for enemies of unlisted types that have no maximum.
     */
    public static int fallbackHpType;
    /**
     * Which title-menu page updateGameMenu, drawMenu and handleInput use; pages 2 and 4 have their
     * own layouts.
     */
    private static int menuPage;
    /**
     * Cursor shared by most screens. setState does not reset it, so screens set it before
     * switching when the next screen needs a fresh value.
     */
    public static int menuCursor;
    /**
     * Two-way choice used by the title page and the confirm dialogs, 0 or 1.
     */
    public static int choiceIndex;
    public static int cursorBlink;
    /**
     * Slot positions for the rotating title menu: x, y and a frame bank per row. Six rows serve
     * five entries, the last repeating the first, so slot i + 1 exists when sliding entry 4.
     */
    private static int[][] menuIconSlots;
    private static int[][] menuLabelSlots;
    /**
     * Per menu page, the string ids of its entries; handleInput acts on these ids. Row 1 is the
     * pause menu and row 5 the two entries of the item popup.
     */
    private static int[][] menuItemIds;
    /**
     * Signed counter of the menu slide. A forward move sets it to animationLength and it counts
     * down; a backward move sets it to -animationLength and it counts up; input waits while it is
     * non-zero.
     */
    public static int animationTicks;
    /**
     * Page-turn effect that widens and grows over the title; input is ignored until it ends.
     */
    public static boolean pageWipeActive;
    public static int pageWipeWidth;
    public static int pageWipeHeight;
    /**
     * Frames of one menu slide; drawAnimatedSprites sets it and handleMenuNav starts slides with
     * it.
     */
    public static int animationLength;
    private static int[] savedStates;
    private static int[] savedMenuPages;
    private static int[] savedCursors;
    private static int savedTop;
    /**
     * Wave fade state: amplitude climbs by 8 per frame up to 256, and the phase moves by 10 per
     * frame.
     */
    static int fadeAmplitude;
    static int fadePhase;
    static boolean fadeIn;
    /**
     * The black top and bottom bars move from curtainHeight toward curtainTarget. Tracks use 35;
     * 160 covers the whole 320-pixel screen.
     */
    public static int curtainTarget;
    public static int curtainHeight;
    /**
     * Effect drawn while effectTimer is positive; initStage recreates it from sprites[7].
     */
    public static GameObject effectObject;
    public static int comboCount;
    public static int effectTimer;
    /**
     * Time of the last hit, compared with frameStartMs to reset the combo after 2000 ms.
     */
    public static long lastHitTime;
    /**
     * Current combo length, drawn from two hits upward.
     */
    public static int comboHits;
    /**
     * Non-zero when the combo has just changed; drawTimer clears it.
     */
    public static int comboChanged;
    /**
     * Enemy whose hit points drawHpBar shows.
     */
    public static GameObject lastHitEnemy;
    /**
     * Two rows of six colours per bar; drawHud uses row 0, one colour per pixel row 3..8.
     */
    static int[][] redBarColors;
    static int[][] greenBarColors;
    static int[][] blueBarColors;
    /**
     * Lets the special-attack prompt animation (uiObject action 14) start once after specialCharge
     * reaches 60.
     */
    static boolean bonusAnimPending;
    static int barWidth;
    /**
     * Tile sheet of the overlay layer, cut into 20-pixel tiles by drawTopTile.
     */
    private static Image tileSheet;
    static byte[] levelSpriteIds;
    static byte[] levelImageSets;
    /**
     * Off-screen ring image of overlay tiles: fillTileRange draws tile column x at (x % 13) * 20
     * and row y at (y % 17) * 20, and drawWrappedMap copies the view out of it.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * For ring maps, the map index held by each of the 13 by 17 ring cells, so tileAt and
     * drawMapTiles can find it.
     */
    private static int[][] cellMap;
    /**
     * Image that createBuffers renders the scene into for the wave fade; created once and reused.
     */
    private static Image fadeImage;
    /**
     * Forces updateScroll to redraw the whole visible tile range on its next call.
     */
    private static boolean needDrawTiles;
    /**
     * Tile range drawn into mapImage on the last updateScroll, so the next call can draw only what
     * is new.
     */
    private static int cellLeft;
    private static int cellTop;
    private static int cellRight;
    private static int cellBottom;
    /**
     * Vertical overlay segments 20 rows high. A negative segmentIndex turns the scheme off.
     * segmentTop is the first row of the current segment and segmentLimit, when 0 or more, caps
     * the index.
     */
    public static int segmentLimit;
    public static int segmentIndex;
    public static int prevSegmentIndex;
    public static int segmentTop;
    public static int segmentOvershoot;
    /**
     * Player object; loadObjects sets it to the first object of type 0 or 59, and it is kept
     * outside the objects table.
     */
    public static GameObject hero;
    public static GameObject boardH;
    /**
     * Capacity of the object, draw-list and free-slot arrays, and of the object save data.
     */
    public static int maxObjects;
    /**
     * Live objects. Slots freed by removeObject stay null until reused, so objectCount is a
     * high-water mark and loops must skip null entries.
     */
    public static GameObject[] objects;
    public static int objectCount;
    /**
     * Objects to draw this frame, sorted by y; it holds one entry per listed object plus hero.
     */
    public static GameObject[] drawList;
    public static int drawCount;
    /**
     * Stack of freed object slots; addObject pops from it before growing the table.
     */
    public static int[] freeSlots;
    public static int freeCount;
    /**
     * Objects spawned by track blocks of type 3, at most 10.
     */
    public static int maxDisplays;
    public static GameObject[] displayObjects;
    public static int displayCount;
    /**
     * Saved state of each map object: 14 bytes per save slot, written by saveObject.
     */
    public static byte[] objectSaveData;
    /**
     * Per save slot: -99 marks an object removed during the stage, so a reload leaves it out.
     */
    public static byte[] objectStates;
    /**
     * Object list of the stage: count-prefixed records of little-endian shorts.
     */
    private static byte[] mapData;
    /**
     * Level pack name per gameMode.
     */
    private static String[] levelFileNames;
    /**
     * Per sprite id, 1 when some object type of the stage uses it; filled by scanActiveTypes.
     */
    static int[] spriteNeeded;
    /**
     * Town background; load step 52 loads it in town, and leaving town or loading another mode
     * sets it to null.
     */
    private static Image bgImage;
    /**
     * Tells the next resetGame to keep GameObject.counters and levelPicked; resetGame then clears
     * it.
     */
    private static boolean keepProgress;
    /**
     * Width and height in tiles of the layer read last; readMapLayer overwrites them on each call.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Map size in pixels, 20 per tile; the camera keeps the 240 by 320 view inside it.
     */
    public static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * One tile id byte per map cell; 255 marks an empty cell.
     */
    private static byte[] bottomLayer;
    /**
     * Two flip bits per cell, four cells per byte.
     */
    private static byte[] bottomFlips;
    /**
     * Collision type per cell; loadStageData turns -1 into 0, and setTile changes cells
     * temporarily.
     */
    private static byte[] tileTypes;
    /**
     * Overlay tile ids and flips; null when the stage has no overlay, and then drawTopTile draws
     * nothing.
     */
    private static byte[] overlayLayer;
    private static byte[] overlayFlips;
    private static int overlayWidth;
    private static int overlayHeight;
    /**
     * Overlay pack per gameMode; null entries (14, 15 and 17) mean no overlay.
     */
    private static final String[] overlayFileNames;
    /**
     * 256-entry sine table covering a full circle, read by sinOf.
     */
    static int[] sinTable;
    /**
     * Two string tables loaded from pack "/21"; getString indexes them.
     */
    private static String[][] stringTables;
    /**
     * Name of the open pack, kept after closing so openEntry can reopen it.
     */
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * Bytes read from the open stream, so seekTo can skip forward or reopen.
     */
    private static int resourcePos;
    /**
     * Packs are split into records: record 0 is the named file and record n lives in name + "." +
     * n. totalEntries counts the entries of all records.
     */
    private static short totalEntries;
    private static int[] recordOffsets;
    /**
     * Number of records and the first global entry index of each.
     */
    private static short recordCount;
    private static short[] recordStarts;
    /**
     * Record whose offset table is loaded in recordOffsets.
     */
    private static int currentRecord;
    private static byte[] skipBuffer;
    /**
     * Track scripts: per track, per block, the block's bytes plus two trailing bytes holding the
     * offset of its first group.
     */
    public static byte[][][] trackBlocks;
    public static short[] trackHeaders;
    /**
     * Per track: -1 not started, -2 stopped, 0 or more the running tick.
     */
    public static short[] trackTicks;
    /**
     * Per track and block, the offset of the next group to run inside the block's bytes.
     */
    public static int[][] blockPositions;
    /**
     * While set, isAnyTrackActive reports false and runTracks does nothing; resetSprites clears
     * it.
     */
    public static boolean tracksSuspended;
    /**
     * Set by runTracks when 131072 is pressed; runFrame then runs every track to its end within
     * the same frame.
     */
    public static boolean skipTracks;
    /**
     * Operand bytes of opcodes 100..104: 100 takes 6 (object id, x, y), 104 takes 2 (shake
     * amount), 101 and 102 take 2, and 103 takes none.
     */
    static final int[] opSizes;
    static final int quickFlatHealOffset;
    static final int quickPercentHealOffset;
    static final int endingSeenOffset;
    static final int saveRecordSize;
    /**
     * Save record of saveRecordSize bytes; saveGame and loadGame map fields to it, and syncRecord
     * stores or fills it.
     */
    static byte[] saveBuffer;
    /**
     * Keys first pressed before this frame, latched by updateInput and read by isJustPressed.
     */
    static int pressedKeys;
    /**
     * Presses gathered by keyPressed since the last latch.
     */
    static int pressedNow;
    /**
     * Keys currently down: keyPressed adds bits and keyReleased removes them.
     */
    static int heldKeys;
    /**
     * Held set as latched for this frame, which isHeld reads. keyPressed also ORs new presses into
     * it at once.
     */
    static int heldPrev;
    static int holdFrames;
    static int releasedKeys;
    static int releasedNow;
    /**
     * Previous pressed set and the frames since it; isDoubleTap compares the new press with them.
     */
    static int lastPressKeys;
    static int framesSincePress;
    /**
     * How many keys of cheatCodeKeys have been matched in a row.
     */
    static int cheatCodeIndex;
    static final int[] cheatCodeKeys;
    static int[] rainX;
    static int[] rainY;
    static byte[] rainSpeedY;
    static byte[] rainSpeedX;
    static boolean rainSeeded;
    static int rainDropCount;
    /**
     * MIDI player for sound ids below 11 and WAV player for 11 and above; each is replaced on
     * every new track.
     */
    public static Player midiPlayer;
    public static Player wavPlayer;
    /**
     * When false, playTrack ignores every request.
     */
    public static boolean audioEnabled;
    /**
     * Sound id last started (or -1); tracks 1 to 5 are copied to savedTrack when pausing.
     */
    private static int currentTrack;
    /**
     * Track to restart after a pause or an interruption; -1 means none, and a successful playTrack
     * clears it.
     */
    private static int savedTrack;
    /**
     * Frames until run restarts savedTrack; showNotify sets it to 3.
     */
    private static int resumeDelay;
    private static InputStream[] soundStreams;
    /**
     * Dialog layout for drawDialog, set by layoutText.
     */
    public static int textMode;
    /**
     * Current line of a multi-line dialog and the number of lines; the dialog ends when textLine
     * reaches textLineCount.
     */
    public static int textLine;
    public static int textLineCount;
    public static String[] textLinesArr;
    /**
     * Box position digit of each dialog line: 1 puts the box low, 2 and 3 put it high.
     */
    public static int[] textBoxPositions;
    /**
     * Track started when a dialog of the default layout ends; -1 or below starts none.
     */
    public static int pendingTrack;
    private static int[] shadePixels;
    /**
     * Highlighted answer of drawChoice, 0 or 1.
     */
    public static int choice;
    /**
     * Column indices of the link tables; buildLinks writes each object field to its column.
     */
    public static int colKind;
    public static int colX;
    public static int colY;
    public static int colWidth;
    public static int colHeight;
    public static int colStatus;
    public static int colData;
    /**
     * Rows of kind, x, y, width, height, status and data for type-19 objects with and without a
     * link; built once by buildLinks.
     */
    public static int[][] linkedObjectTable;
    public static int[][] unlinkedObjectTable;
    /**
     * When set, the closing dialog leads to the wave fade (state 24) and stage clear returns to
     * the title.
     */
    public static boolean choseSecondAnswer;
    /**
     * 100 or 101 after drawChoice, for the first or second answer.
     */
    public static int choiceAnswer;
    /**
     * Rule checkStageEnd applies: 0 or 1 goal reached, 2 kill target, 3 kill target under a time
     * limit, 4 survive until time runs out.
     */
    public static int endCondition;
    /**
     * Kills so far and the goal, with -1 meaning no goal; checkStageEnd caps the count at the
     * goal.
     */
    public static int killCount;
    public static int killTarget;
    /**
     * Time left and the limit in milliseconds; run subtracts play time and -1 means no limit.
     */
    public static int timeLeftMs;
    public static int timeLimitMs;
    /**
     * Page of drawSelectMenu: 0 list, 1 description, 2 final confirm.
     */
    public static int selectStep;
    public static String itemText;
    /**
     * Last selectable row of the level list. saveGame keeps the largest value reached at offset 0.
     */
    public static int levelListMax;
    static Font font;
    /**
     * Width of one full-width character and the line height; the text wrappers divide widths by
     * charW.
     */
    public static int charW;
    public static int lineH;
    /**
     * Character offset where drawWrappedFrom starts, for paging long dialog text.
     */
    static int scrollPos;
    /**
     * Set by setState(21); the next drawScene renders into backBuffer without the curtain, calls
     * blitBuffer, restores the screen Graphics, clears the flag and forces a tile redraw.
     */
    static boolean noCurtain;

    static {
        int[][] startPoints = {{126, 185, 0}, {185, 192, 1}, {183, 147, 2}, {139, 124, 2}, {94, 137, 1}, {126, 185, 0}};
        // Index is the level: level 1 needs 60, level 2 needs 90, level 49 needs 30000, and level
        // 50 reads the -1 marker at index 50. drawStatsPanel shows a fixed string in place of the
        // number at level 50.
        playerExpTable = new int[]{0, 60, 90, 135, 200, 300, 500, 750, 1125, 1600, 1760, 1900, 2090, 2299, 2528, 2780, 3059, 3365,
                3700, 4072, 4480, 4928, 5420, 6178, 6790, 7476, 8223, 9046, 9951, 10900, 11445, 12017, 12618, 13246,
                13911, 14607, 15337, 16140, 16909, 17754, 18641, 19573, 20552, 21580, 22659, 23792, 24981, 26230, 27542,
                30000, -1};
        skillPoints = 0;
        startPotionCount = 0;
        levelNow = new int[3];
        expCurrent = new int[3];
        expNeeded = new int[3];
        // levelNow is 1 to 5 in play, so index 0 is never read by the shown code; levels 5 and 6
        // share 1000.
        expTable = new int[]{0, 100, 300, 600, 1000, 1000, 1000};
        energy = new int[3];
        maxEnergy = new int[3];
        attackPower = new int[3];
        int[] startCounts = {3, 3, 3, 3};
        int[][] rewardTable = {{75, 97, 100}, {76, 98, 300}, {77, 99, 500}, {78, 100, 800}, {79, 101, 30}, {80, 102, 50},
                {81, 103, 100}, {82, 104, 1}, {83, 105, 20}, {84, 106, 3}};
        itemCounts = new int[6];
        cursorStep = 30;
        colorTable = new int[15];
        maxMessageEffect = 7;
        levelUpEffect = 9;
        scrollThumbY = 125;
        quickFlatHealItem = 5;
        quickPercentHealItem = 5;
        potionSpendInterval = 5;
        holdStartMs = 0L;
        holdNowMs = 0L;
        // Eighteen slots; resetProgress fills them with defaultSlot.
        questCount = 18;
        menuItems = new int[questCount];
        defaultSlot = 0;
        currentSkillTree = (int[][]) null;
        hero0Row15Learned = false;
        hero0Row16Learned = false;
        hero0SpecialLearned = false;
        hero1Row15Learned = false;
        hero1Row16Learned = false;
        hero1SpecialLearned = false;
        hero2Row15Learned = false;
        hero2Row16Learned = false;
        hero2SpecialLearned = false;
        levelPicked = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // levelPicked is written as ten literal entries, so levelCount must stay 10 to match it.
        // completed on the next lines and the record offsets further down are sized from this
        // value.
        levelCount = 10;
        missionTextShown = false;
        completed = new int[levelCount];
        // All four skill trees have the same shape, 18 rows of 11 entries; keep that shape
        // identical when editing any of them. Between the three heroes' trees, only column 3 of
        // the last three rows differs (4–6, 7–9, 10–12). The spare tree differs in several more
        // cells.
        hero0SkillTree = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14}};
        hero1SkillTree = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14}};
        hero2SkillTree = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 10, 1, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 11, 1, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 12, 1, 0, 0, -3, 0, 14, 14}};
        spareSkillTree = new int[][]{{1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0},
                {0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2},
                {0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5}, {0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7}, {0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9}, {0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10},
                {0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11}, {0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12},
                {0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13}, {0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4},
                {0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9}, {0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14}};
        // This stores the same array object as Tickable.skillCounts, not a copy, so a write
        // through either name is seen through both.
        skillKindCounts = Tickable.skillCounts;
        String[] patternStrings = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
                "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
        altShopList = false;
        shopNoticeOpen = false;
        confirmPending = false;
        weaponLevel = 0;
        armorLevel = 0;
        accessoryLevel = 0;
        // Labels come from column 0 and prices from column 2 of each table row at level 0;
        // drawBuyMenu refreshes them as the levels rise.
        weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
        armorLevelLabel = Tickable.armorTable[armorLevel][0];
        accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
        weaponPrice = Tickable.weaponTable[weaponLevel][2];
        armorPrice = Tickable.armorTable[armorLevel][2];
        accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
        // true enables the second shop list in handleInput; loadGame replaces it with the saved
        // flag.
        debugFlag = true;
        difficulty = 1;
        // Eighteen zeros, one per gameMode, so no mode uses the ring-map paths.
        mapTypeByMode = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // 72 entries for 18 modes. Modes 0 to 12 have no dialogs, mode 13 only a closing range
        // 30..36, mode 14 ranges 45..46 and 47..47, mode 15 ranges 37..38 and 41..41, mode 16
        // ranges 42..42 and 44..44, and mode 17 none.
        modeDialogRanges = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1};
        frameTimes = new int[5];
        int[] highPrices = {200, 300, 500};
        int[] lowPrices = {50, 100, 150};
        int[] midPrices = {150, 200, 300};
        int[] basePrices = {100, 150, 200};
        int[] cheapPrices = {50, 100, 150};
        cheatEnabled = true;
        new GameObject();
        scrollFinished = false;
        endingPhase = 0;
        endingSeen = false;
        tipIndex = 0;
        needNewTip = false;
        fallbackHpType = 0;
        menuPage = 0;
        cursorBlink = 0;
        // Slot 0 at 121,94 is the front entry; slot 5 repeats it so a slide from slot 4 ends
        // there.
        menuIconSlots = new int[][]{{121, 94, 0}, {197, 158, 0}, {178, 231, 0}, {71, 232, 0}, {44, 157, 0}, {121, 94, 0}};
        menuLabelSlots = new int[][]{{121, 141, 1}, {197, 128, 1}, {178, 201, 1}, {71, 202, 1}, {44, 127, 1}, {121, 141, 1}};
        // Row 0 is the title page and row 1 the pause menu; both contain 8 (quit, confirmed) and 6
        // (help). Row 5 holds the item popup choices 70 (use) and 71 (set as quick item).
        menuItemIds = new int[][]{{3, 35, 6, 7, 8}, {20, 35, 6, 0, 8}, {19}, {3, 35, 7, 6, 8}, {41, 42, 43}, {70, 71}};
        // The three saved arrays are parallel, one state stack of 8 slots. savedTop starts at -1,
        // not at a slot index.
        savedStates = new int[8];
        savedMenuPages = new int[8];
        savedCursors = new int[8];
        savedTop = -1;
        // Bar gradients of six colours each for the hp, experience and energy bars.
        redBarColors = new int[][]{{16557468, 15080715, 16406863, 16406863, 12195592, 12195592},
                {16717623, 16735838, 16735838, 16735838, 16713235, 16713235}};
        greenBarColors = new int[][]{{10549661, 1172492, 5176138, 5176138, 703240, 703240},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        blueBarColors = new int[][]{{1551359, 4908543, 4908543, 4908543, 164039, 164039},
                {45312, 65280, 65280, 65280, 45312, 309760}};
        bonusAnimPending = true;
        barWidth = 280;
        // There are 36 entries here, matched one for one by the 36 entries of levelImageSets below, so
        // keep the two arrays the same length.
        levelSpriteIds = new byte[]{0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 12, 14, 15, 14, 6, 7, 6, 7, 8, 9, 8, 9, 10,
                -1, 2, -1, 0, 1, 2, -1};
        levelImageSets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        // -1 in all four turns the segment scheme of fillTileRange off.
        segmentLimit = -1;
        segmentIndex = -1;
        prevSegmentIndex = -1;
        segmentTop = -1;
        // 400 slots; objectSaveData below takes 14 bytes for each.
        maxObjects = 400;
        objects = new GameObject[maxObjects];
        drawList = new GameObject[maxObjects];
        freeSlots = new int[maxObjects];
        freeCount = 0;
        maxDisplays = 10;
        displayObjects = new GameObject[maxDisplays];
        // 400 slots times 14 bytes is 5600 bytes.
        objectSaveData = new byte[maxObjects * 14];
        objectStates = new byte[maxObjects];
        levelFileNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                "/17", "/18", "/19", "/20"};
        spriteNeeded = new int[39];
        // Null entries mean stages 14, 15 and 17 load no overlay.
        overlayFileNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
                null, null, "/19", null};
        stringTables = new String[2][];
        // Indexed by opcode - 100, so opcodes start at 100 and stop at 104.
        opSizes = new int[]{6, 2, 2, 0, 2};
        // Record offsets follow the completed flags: with levelCount = 10 the two quick-heal items sit
        // at bytes 140 and 141, endingSeen at 142, and saveRecordSize is 143. This relies on levelCount being
        // assigned above. Moving that assignment below here would leave it at 0 and shift every
        // offset down by 10.
        quickFlatHealOffset = 130 + levelCount;
        quickPercentHealOffset = quickFlatHealOffset + 1;
        endingSeenOffset = quickPercentHealOffset + 1;
        saveRecordSize = endingSeenOffset + 1;
        saveBuffer = new byte[saveRecordSize];
        cheatCodeIndex = 0;
        // Through keyMask these masks are keys 1, 0, 0 and 5, in that order.
        cheatCodeKeys = new int[]{2, 1, 1, 32};
        // The four rain arrays are parallel, with 30 slots each. An index is valid in all
        // four only while their lengths stay equal.
        rainX = new int[30];
        rainY = new int[30];
        rainSpeedY = new byte[30];
        rainSpeedX = new byte[30];
        rainSeeded = false;
        // Only the first 20 of the 30 seeded drops move and draw.
        rainDropCount = 20;
        audioEnabled = true;
        savedTrack = -1;
        soundStreams = new InputStream[19];
        textLinesArr = new String[15];
        textBoxPositions = new int[15];
        shadePixels = new int[2400];
        colKind = 0;
        colX = 1;
        colY = 2;
        colWidth = 3;
        colHeight = 4;
        colStatus = 5;
        colData = 6;
        levelListMax = 4;
        short[][] waveOffsets = {{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * Seeds random from the clock and puts the screen in state 0, so the first paint runs
     * initGame; the midlet argument is not kept.
     */
    GameScreen(cMidlet midlet) {
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        frameCount = 0;
    }

    /**
     * Called by the platform when the canvas leaves the screen: run stops repainting and both
     * players are stopped.
     */
    protected final void hideNotify() {
        paused = true;
        stopAllAudio();
    }

    protected final void showNotify() {
        // A title menu that was hidden comes back through the resume prompt (state 72) rather than
        // straight to the menu.
        if (state == 2) {
            setState(72);
        }
        paused = false;
        // States 1, 9, 15 and 26 keep frameCount, so the logo timing and the loading steps
        // continue where they stopped.
        if (state != 1 && state != 9 && state != 15 && state != 26) {
            frameCount = 0;
        }
        // States in this list (play, menus, shops) are sent to the pause menu (14) with the cursor
        // at the top. For the title-type states of the inner list, the title music restarts.
        if (state != 8 && state != 17 && state != 17 && state != 37 && state != 32 && state != 33 && state != 34
                && state != 35 && state != 36 && state != 47 && state != 51 && state != 38 && state != 48) {
            if (state == 18 || state == 6 || state == 3 || state == 5 || state == 30 || state == 20 || state == 2) {
                playSound(0, 0, -1);
            }
        } else {
            menuCursor = 0;
            setState(14);
        }
        // In state 14 the cursor also resets whenever confirmPageOpen is false, even if the list above
        // did not apply.
        if (state == 14 && !confirmPageOpen) {
            menuCursor = 0;
        }
        // savedTrack starts at -1. Any non-negative value outside states 14 and 17 sets resumeDelay
        // to 3.
        if (savedTrack >= 0 && state != 14 && state != 17) {
            resumeDelay = 3;
        }
        // Keys pressed while hidden are discarded.
        clearInput();
    }

    /**
     * Draws one frame: the platform Graphics is stored for the static helpers, the frame is
     * counted, the routine for the current state runs, then the overlay and, at debug level 1 or
     * more, the debug values. updateInput runs last, so a screen reads the presses gathered before
     * this paint, and presses during it show up next frame. Any exception is printed and
     * swallowed, so painted is still set and run keeps going.
     */
    public final void paint(Graphics graphics) {
        try {
            screenGraphics = graphics;
            GameObject.graphics = graphics;
            frameCount++;
            // States with no case here, such as 4, 11 or 17, draw only the overlay.
            switch (state) {
                case 0:
                    initGame();
                    break;
                case 1:
                    drawLogo();
                    break;
                case 2:
                    updateGameMenu();
                    break;
                case 3:
                    drawSoundSettings();
                    break;
                case 5:
                    drawHelp();
                    break;
                case 6:
                    drawCredits();
                    break;
                case 8:
                    runFrame();
                    break;
                case 9:
                    startNewGame();
                    break;
                case 12:
                case 13:
                    drawScene();
                    drawTaskResult();
                    break;
                case 14:
                    drawScene();
                    drawGameplay();
                    break;
                case 15:
                    drawScene();
                    updateStageClear();
                    break;
                case 16:
                    drawScene();
                    break;
                case 18:
                    drawTitle();
                    break;
                case 20:
                    scrollCreditsUp();
                    break;
                case 21:
                    drawDialog();
                    break;
                case 23:
                    drawSoundPrompt();
                    break;
                case 24:
                    updateEnd();
                    break;
                case 25:
                    restart();
                    break;
                case 30:
                    drawAbout();
                    break;
                case 31:
                    drawScene();
                    drawCharacterMenu();
                    break;
                case 32:
                    drawItemsMenu();
                    break;
                case 33:
                    drawStatsScreen();
                    break;
                case 34:
                    drawSkillMap();
                    break;
                case 35:
                    drawLevelCursor();
                    break;
                case 36:
                    drawStatsPanel();
                    break;
                case 37:
                    drawSelectMenu();
                    break;
                case 38:
                    drawShop();
                    break;
                case 39:
                    drawLoadScreen();
                    break;
                case 40:
                    drawScene();
                    drawChoice();
                    break;
                case 43:
                    drawStageIntro();
                    break;
                case 44:
                    drawSpecialCutIn();
                    break;
                case 45:
                    returnToPlay();
                    break;
                case 47:
                    drawConfirmDialog();
                    break;
                case 48:
                    drawBuyMenu();
                    break;
                case 49:
                    drawTownMenu();
                    break;
                case 50:
                    drawPromptBox();
                    break;
                case 51:
                    drawStageSelect();
                    break;
                case 52:
                    scrollStaffRoll();
                    break;
                case 53:
                    updateIntroScroll();
                    break;
                case 54:
                    scrollEndingDown();
                    break;
                case 55:
                    drawTitleNotice();
                    break;
                case 72:
                    drawResumePrompt();
                    break;
                default:
                    break;
            }
            Overlay.draw(screenGraphics);
            if (GameObject.debugLevel >= 1) {
                graphics.setColor(16744192);
                graphics.drawString("Num: " + GameObject.debugNumber, 240, 320, 40);
                graphics.drawString("DBG: " + GameObject.debugLevel, 240, 0, 24);
            }
            // The platform Graphics is only valid during paint, so the reference is dropped once
            // the frame is drawn.
            screenGraphics = null;
            updateInput();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        painted = true;
    }

    /**
     * Maps gameMode to a looping MIDI track: 0 to 5, modes 1, 2 and 5 to 1, 3 to 2, 4 and 9 to 3,
     * 6 to 0, 7 to 6, 8 to 4, and any other mode to 0. playSound ignores the request while the
     * MIDI player is started, even when the track differs.
     */
    public final static void playModeMusic() {
        if (gameMode == 0) {
            playSound(0, 5, -1);
            return;
        }
        if ((gameMode == 1) || (gameMode == 2) || (gameMode == 5)) {
            playSound(0, 1, -1);
            return;
        }
        if (gameMode == 3) {
            playSound(0, 2, -1);
            return;
        }
        if ((gameMode == 4) || (gameMode == 9)) {
            playSound(0, 3, -1);
            return;
        }
        if (gameMode == 6) {
            playSound(0, 0, -1);
            return;
        }
        if (gameMode == 7) {
            playSound(0, 6, -1);
            return;
        }
        if (gameMode == 8) {
            playSound(0, 4, -1);
        } else {
            playSound(0, 0, -1);
        }
    }

    /**
     * Switches screens. Music tied to the new state starts first, then per-state set-up runs, and
     * only then are previousState and GameScreen.state updated, so code here that reads
     * GameScreen.state sees the screen being left. Input, scroll position, list cursor and thumb
     * are reset for every screen; menuCursor is not.
     */
    public static final void setState(int state) {
        // Failure (12, 13) and stage clear (15) stop everything and force-restart MIDI tracks 9
        // and 8, playing once.
        if ((state == 12) || (state == 13)) {
            stopAllAudio();
            playTrack(0, 9, 1, true);
        } else if (state == 15) {
            stopAllAudio();
            playTrack(0, 8, 1, true);
        } else if (((state == 8) || (state == 21)) && (GameScreen.state == 9)) {
            playModeMusic();
        } else if ((state == 8) && (previousState == 17)) {
            state = 17;
        }
        if (state == 6) {
            String text = getString(0, 39);
            // The version comes from the MIDlet-Version attribute. The replaced text is written
            // back into the string table, so later entries find no placeholder and leave it alone.
            String version = cMidlet.app.getAppProperty("MIDlet-Version");
            int pos = 0;
            // replace the version placeholder with the MIDlet version
            if ((pos = text.indexOf("X.X.X")) != -1) {
                stringTables[0][39] = text.substring(0, pos) + " " + version + text.substring(pos + 5);
            }
        }
        // Entering the title menu reloads the splash and resets page and cursor. The title music
        // restarts unless the screen being left is one of the title-type screens, which keep it
        // playing.
        if (state == 2) {
            loadSplash();
            menuPage = 0;
            menuCursor = 0;
            switch (GameScreen.state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopAllAudio();
                    playSound(0, 0, -1);
                    break;
            }
        }
        if ((state == 14) || (state == 31)) {
            // Tracks 1 to 5 are saved in savedTrack before audio stops. The saved track is replayed
            // when returning from state 14 to state 8.
            if ((currentTrack >= 1) && (currentTrack <= 5)) {
                savedTrack = currentTrack;
            }
            stopAllAudio();
            if (state == 14) {
                uiObject.play(16);
                uiObject.x = 120;
                uiObject.y = 160;
            }
        }
        // Loading (state 9) resets the hit counters and drops the splash. Bit 9 of 0x200 tests
        // gameMode 9: that mode starts wave 0 with a spawn interval of 10.
        if (state == 9) {
            resetHitCounters();
            splashImage = null;
            if (((1L << gameMode) & 0x200L) != 0L) {
                GameObject.stageIndex = 0;
                startStage();
                GameObject.spawnInterval = 10;
            }
        }
        // Dialog, result, pause, character-menu and intro states hide the HUD hints; every other
        // state shows them.
        hideHud = false;
        if ((state == 21) || (state == 13) || (state == 12) || (state == 17) || (state == 16) || (state == 28)
                || (state == 31) || (state == 15) || (state == 12) || (state == 13) || (state == 14)
                || (state == 40) || (state == 43)) {
            hideHud = true;
        }
        // Leaving the pause menu for play restarts the track saved when the pause menu opened.
        if ((state == 8) && (savedTrack >= 0) && (GameScreen.state == 14)) {
            playSound(0, savedTrack, 1);
        }
        frameCount = 0;
        // The previous state is kept so screens such as credits and help can return with
        // setState(previousState).
        previousState = GameScreen.state;
        GameScreen.state = state;
        clearInput();
        // Every screen starts with its list at the top and the thumb at 125, the top of its
        // 125..209 travel.
        scrollTop = 0;
        cursorIndex = 0;
        scrollThumbY = 125;
        if (state == 21) {
            noCurtain = true;
            scrollPos = 0;
        }
    }

    /**
     * Game thread. Each iteration repaints and waits for paint to finish, then waits until 83 ms
     * have passed, about 12 frames a second. When state becomes 11 the loop ends and the MIDlet is
     * destroyed.
     */
    public final void run() {
        setFullScreenMode(true);
        while (state != 11) {
            frameStartMs = System.currentTimeMillis();
            if (!paused) {
                if (resumeDelay > 0) {
                    // counts down; when it reaches zero the saved music restarts once
                    while (--resumeDelay == 0) {
                        playSound(0, savedTrack, 1);
                    }
                }
                painted = false;
                repaint();
                // Sleeps in 10 ms steps until paint sets painted; paint sets it even when a screen
                // throws, since its catch is inside the try.
                while (!painted) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
            }
            frameElapsedMs = System.currentTimeMillis() - frameStartMs;
            // Yields until 83 ms have passed since frameStartMs; an elapsed time of 0 also leaves
            // the loop at once.
            while ((frameElapsedMs > 0L) && (frameElapsedMs < 83L)) {
                Thread.yield();
                frameElapsedMs = System.currentTimeMillis() - frameStartMs;
            }
            // During play with no track running, the whole iteration time, wait included, is added
            // to frameTimes[2] and taken off the stage timer.
            if ((state == 8) && !isAnyTrackActive() && (System.currentTimeMillis() > frameStartMs)) {
                frameTimes[2] += System.currentTimeMillis() - frameStartMs;
                if (timeLeftMs > 0) {
                    timeLeftMs -= System.currentTimeMillis() - frameStartMs;
                }
            }
        }
        cMidlet.app.destroyApp(true);
    }

    /**
     * Called by the MIDlet when it resumes; clears paused and reapplies full-screen mode.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            setFullScreenMode(true);
        }
    }

    public final void pause() {
        paused = true;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    /**
     * Credits screen: fixed text lines centred at x 120, 20 pixels apart, then the version string
     * prepared by setState. Mask 131072 (key -7) returns to previousState.
     */
    private static void drawCredits() {
        screenGraphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawColoredText(screenGraphics, 16777215, getString(0, 7), 30, 30, 68);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString("\u6e38\u620f\u540d\u79f0\uff1a\u56db\u72c2\u795e\u4f20\u8bf4", 120, 50, 65);
        screenGraphics.drawString("\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u6e38\u620f", 120, 70, 65);
        screenGraphics.drawString("\u53d1\u884c\u96c6\u56e2", 120, 90, 65);
        screenGraphics.drawString("\u63d0\u4f9b\u5546\uff1a\u6837\u672c\u8f6f\u4ef6", 120, 110, 65);
        screenGraphics.drawString("\u5de5\u4f5c\u5ba4", 120, 130, 65);
        screenGraphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a4000000000", 120, 150, 65);
        screenGraphics.drawString("\u5ba2\u670d\u4fe1\u7bb1\uff1a", 120, 170, 65);
        screenGraphics.drawString("support@pub", 120, 190, 65);
        screenGraphics.drawString("lisher.example", 120, 210, 65);
        screenGraphics.drawString("\u516c\u53f8\u7f51\u7ad9\uff1awww.publisher.example", 120, 230, 65);
        screenGraphics.drawString(getString(0, 39), 120, 250, 65);
        screenGraphics.setFont(Font.getFont(0, 0, 16));
        drawHint(getString(0, 28), "");
        if (isJustPressed(131072)) {
            setState(previousState);
            menuCursor = 0;
        }
    }

    /**
     * Zeroes camera motion, ends scripted control and snaps the camera onto the hero, so hero must
     * be set before this runs.
     */
    private static void resetView() {
        camY = 0;
        camX = 0;
        camTargetY = 0;
        camTargetX = 0;
        camStepY = 0;
        camStepX = 0;
        camScripted = false;
        segmentIndex = -1;
        tileHeight = 0;
        camMaxStep = 0;
        updateCamera(camFlagSnap);
    }

    /**
     * Runs once per play frame, and with camFlagSnap from resetView. It picks camTargetX and
     * camTargetY from focusObject's mode, a one-shot override, the second target or the subject's
     * facing, then moves camX and camY by half the distance, capped at camMaxStep. It then clamps
     * to the map, the extra limits and shake, and stores viewRect. The clamps also run while
     * camScripted, so track moves stay inside the map.
     */
    public final static void updateCamera(int flags) {
        // The camFlagSnap flag snaps the camera. It re-targets the player and clears the secondary
        // target and pending offsets. Further down it moves the camera straight to the target and
        // clears every extra limit.
        if ((flags & camFlagSnap) != 0) {
            hero.refresh();
            cameraSubject = hero;
            GameObject.cameraTarget = null;
            focusObject = null;
            camOverrideY = 0;
            camOverrideX = 0;
        }
        if (!camScripted) {
            boolean lockX = false;
            boolean lockY = false;
            boolean boxed = false;
            if ((focusObject != null) && (focusObject.viewOffset != null)) {
                switch (focusObject.cameraMode) {
                    case 0:
                        // cameraMode 0 pins the view at a fixed offset from cameraSubject, and both axes
                        // skip the follow logic below. In mode 2 an offset of exactly 1 locks an
                        // axis without moving it.
                        camTargetX = cameraSubject.x - (focusObject.viewOffset[2] - focusObject.x);
                        camTargetY = cameraSubject.y - (focusObject.viewOffset[3] - focusObject.y);
                        boxed = true;
                        lockY = true;
                        lockX = true;
                        break;
                    case 2: {
                        int offsetX = focusObject.viewOffset[2] - focusObject.x;
                        int offsetY = focusObject.viewOffset[3] - focusObject.y;
                        if (offsetX == 1) {
                            lockX = true;
                        } else if (offsetX > 1) {
                            camTargetX = cameraSubject.x - offsetX;
                            lockX = true;
                        }
                        if (offsetY == 1) {
                            lockY = true;
                            break;
                        }
                        if (offsetY > 1) {
                            camTargetY = cameraSubject.y - offsetY;
                            lockY = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (camOverrideX != 0) {
                camTargetX = camOverrideX;
                camOverrideX = 0;
            } else if (!lockX) {
                if (GameObject.cameraTarget != null) {
                    // specialTarget may be up to 240 pixels away before the view stops framing
                    // both; any other target only 120.
                    if ((Math.abs(GameObject.cameraTarget.x - cameraSubject.x) >= 120) &&
                        (GameObject.cameraTarget != GameObject.specialTarget ||
                        Math.abs(GameObject.cameraTarget.x - cameraSubject.x) >= 240)) {
                        // Too far apart to frame both, so the view leads the subject: it sits at
                        // screen x 60 when facing right and x 180 when facing left, leaving more
                        // room ahead.
                        camTargetX = cameraSubject.facingLeft ? cameraSubject.x - 180 :
                                 cameraSubject.x - 60;
                    } else {
                        // When both targets are close enough, the view centres on their midpoint.
                        // For example, x values 300 and 400 give camTargetX 230.
                        camTargetX = (GameObject.cameraTarget.x + cameraSubject.x) / 2 - 120;
                    }
                } else {
                    camTargetX = cameraSubject.facingLeft ? cameraSubject.x - 180 :
                             cameraSubject.x - 60;
                }
            }
            if (camOverrideY != 0) {
                camTargetY = camOverrideY;
                camOverrideY = 0;
            } else if (!lockY) {
                // Looking up places the subject 240 pixels down the screen and looking down 80;
                // otherwise the old target stays. The checks below then keep the subject's box at
                // least 40 pixels inside the top and bottom edges.
                if (cameraSubject.lookingUp) {
                    camTargetY = cameraSubject.y - 240;
                } else if (cameraSubject.lookingDown) {
                    camTargetY = cameraSubject.y - 80;
                }
                // box[1] and box[3] are the top and bottom of the subject's box. With camTargetY
                // 100 and box top 120, the top check moves the target to 80.
                if (cameraSubject.box[1] < camTargetY + 40) {
                    camTargetY = cameraSubject.box[1] - 40;
                } else if (cameraSubject.box[3] > camTargetY + 320 - 40) {
                    camTargetY = cameraSubject.box[3] + 40 - 320;
                }
            }
            // cameraMode 1 keeps the whole 240x320 view inside focusObject.bounds.
            if ((focusObject != null) && (focusObject.bounds != null) && (focusObject.cameraMode == 1)) {
                int left = focusObject.bounds[0];
                int top = focusObject.bounds[1];
                int right = focusObject.bounds[2];
                int bottom = focusObject.bounds[3];
                if (camTargetX < left) {
                    camTargetX = left;
                } else if (camTargetX + 240 > right) {
                    camTargetX = right - 240;
                }
                if (camTargetY < top) {
                    camTargetY = top;
                } else if (camTargetY + 320 > bottom) {
                    camTargetY = bottom - 320;
                }
            }
            // Fast mode ends once the anchor moves while outside the current 240-pixel view.
            if ((fastCamera) && (lastAnchorX != cameraSubject.anchorX) &&
                ((cameraSubject.anchorX < camX) ||
                (cameraSubject.anchorX > camX + 240))) {
                fastCamera = false;
            }
            // Steady subjects get a step of 14; a moving anchor ramps the cap by one per update up
            // to 28.
            if (fastCamera) {
                camMaxStep = 28;
            } else if (lastAnchorX != cameraSubject.anchorX) {
                if (camMaxStep < 28) {
                    camMaxStep++;
                }
            } else {
                camMaxStep = 14;
            }
            lastAnchorX = cameraSubject.anchorX;
            if ((flags & camFlagSnap) != 0) {
                camX = camTargetX;
                camY = camTargetY;
                camStepX = 0;
                camStepY = 0;
                camLimitBottom = 0;
                camLimitRight = 0;
                camLimitTop = 0;
                camLimitLeft = 0;
            } else {
                // Horizontal scrolling freezes only when nothing could move the view. That means a
                // still player, no camFlagScroll flag, no second target, no boxed view and no fast
                // mode.
                if ((cameraSubject.speedX == 0) &&
                    ((flags & camFlagScroll) == 0) &&
                    (GameObject.cameraTarget == null) && !boxed &&
                    !fastCamera) {
                    camStepX = 0;
                } else {
                    camStepX = clampStep(camTargetX - camX, camMaxStep);
                }
                // Vertical easing happens only while the subject moves vertically; otherwise the
                // camera holds its height.
                if (cameraSubject.speedY != 0) {
                    camStepY = clampStep(camTargetY - camY, camMaxStep);
                } else {
                    camStepY = 0;
                }
                camX += camStepX;
                camY += camStepY;
            }
        }
        // Cheat mode can force the view to centre on the subject, ignoring easing but still
        // clamped below.
        if ((GameObject.cheatMode) && (GameObject.centerCamera)) {
            camX = cameraSubject.x - 120;
            camY = cameraSubject.y - 160;
        }
        // Keeps the view inside the map: camX between 0 and mapPixelWidth - 240, camY between 0
        // and mapPixelHeight - 320.
        if (camX < 0) {
            camX = 0;
        } else if (camX > mapPixelWidth - 240) {
            camX = mapPixelWidth - 240;
        }
        if (camY < 0) {
            camY = 0;
        } else if (camY > mapPixelHeight - 320) {
            camY = mapPixelHeight - 320;
        }
        // camLimitLeft, camLimitRight, camLimitTop and camLimitBottom are further left, right, top and bottom limits.
        // Zero disables a limit, and a snap resets them all.
        if ((camLimitLeft > 0) && (camX < camLimitLeft)) {
            camX = camLimitLeft;
        } else if ((camLimitRight > 0) &&
                   (camX > camLimitRight - 240)) {
            camX = camLimitRight - 240;
        }
        if ((camLimitTop > 0) && (camY < camLimitTop)) {
            camY = camLimitTop;
        } else if ((camLimitBottom > 0) &&
                   (camY > camLimitBottom - 320)) {
            camY = camLimitBottom - 320;
        }
        // screen shake, alternating direction every frame
        if (shakeAmount > 0) {
            // Odd amounts are negated, so a shake of 4 offsets the view by +4, -3, +2 and -1 over
            // four updates.
            int offset = shakeAmount;
            if ((shakeAmount & 1) != 0) {
                offset = -offset;
            }
            if (shakePositive) {
                camY += offset;
            } else {
                camY += offset;
            }
            shakeAmount--;
        }
        // viewRect holds the visible rectangle as left, top, right, bottom in world pixels.
        viewRect[0] = camX;
        viewRect[1] = camY;
        viewRect[2] = camX + 240;
        viewRect[3] = camY + 320;
    }

    /**
     * Half the remaining distance, truncated toward zero and capped at plus or minus max. A
     * distance of 100 with max 14 gives 14, 9 gives 4 and 1 gives 0, so easing stops one pixel
     * short of the target.
     */
    static final int clampStep(int dist, int max) {
        int step;
        if ((step = dist / 2) > max) {
            step = max;
        } else if (step < -max) {
            step = -max;
        }
        return step;
    }

    /**
     * Stores the focus. For mode 1 it writes type 20 into two tile columns on each side of the
     * bounds (bounds in pixels divided by 20) for rows top to bottom - 1, logging each write in
     * history. Bounds 200..440 across give columns 9, 10, 22 and 23. A left or right edge of 0
     * skips the walls, and focusObject must be non-null.
     */
    public final static void setFocusObject(GameObject obj) {
        focusObject = obj;
        if (focusObject.cameraMode == 1) {
            int left = focusObject.bounds[0] / 20;
            int top = focusObject.bounds[1] / 20;
            int right = focusObject.bounds[2] / 20;
            int bottom = focusObject.bounds[3] / 20;
            if ((left != 0) && (right != 0)) {
                for (int row = top; row < bottom; row++) {
                    setTile(left, row, 20);
                    setTile(left - 1, row, 20);
                    setTile(right, row, 20);
                    setTile(right + 1, row, 20);
                }
            }
        }
    }

    public final static void clearFocus() {
        // focusObject must be non-null here. Tiles are restored only for cameraMode 1, matching the
        // only mode in which setFocusObject wrote them.
        if (focusObject.cameraMode == 1) {
            restoreTiles();
        }
        focusObject = null;
    }

    // overwrites a tile and remembers its old value for restoreTiles
    static final void setTile(int x, int y, int type) {
        int index;
        // mapWidth is used as the row stride of the tile map. Indices past the end of the map are
        // ignored and are not recorded.
        if ((index = x + y * mapWidth) >= tileTypes.length) {
            return;
        }
        // Old value first, then index, so restoreTiles pops index and then value.
        history[++lastIndex] = tileTypes[index];
        history[++lastIndex] = index;
        tileTypes[index] = (byte) type;
    }

    /**
     * Undoes setTile writes newest first. After the last pair lastIndex is back at -1, and a cell
     * written twice ends with its original value.
     */
    static final void restoreTiles() {
        while (lastIndex > 0) {
            int index = history[lastIndex--];
            tileTypes[index] = (byte) history[lastIndex--];
        }
    }

    /**
     * The sign of intensity only chooses shakePositive. The amplitude is its absolute value and falls
     * by 1 each camera update.
     */
    static final void shake(int intensity) {
        if (intensity > 0) {
            shakeAmount = intensity;
            shakePositive = true;
        } else {
            shakeAmount = -intensity;
            shakePositive = false;
        }
    }

    /**
     * Hints are white on the title-type screens listed and red elsewhere.
     */
    private static void drawHint(String left, String right) {
        if ((state == 18) || (state == 6) || (state == 3) || (state == 5) || (state == 30) || (state == 20) || (state == 2) || (state == 23)) {
            drawHintColored(left, right, 16777215);
        } else {
            drawHintColored(left, right, 16711680);
        }
    }

    /**
     * The right text goes to the bottom-left corner (anchor 36, BOTTOM|LEFT) and the left text to
     * the bottom-right (anchor 40, BOTTOM|RIGHT). The != "" tests compare references, so they only
     * skip the literal empty string.
     */
    private static void drawHintColored(String left, String right, int color) {
        String leftText = left;
        String rightText = right;
        if ((rightText != null) && (rightText != "")) {
            drawColoredText(screenGraphics, color, rightText, 1, 319, 36);
        }
        if ((leftText != null) && (leftText != "")) {
            drawColoredText(screenGraphics, color, leftText, 239, 319, 40);
        }
    }

    /**
     * Black screen with string index of table 0 centred. The line count is estimated as length /
     * (230 / charW) + 2, and the text starts half that many lines above y 160: 40 characters with
     * charW 12 give 4 lines, starting at 160 - 2 * lineH. The bottom corners are then blanked for
     * the hints.
     */
    private static void drawTextBox(int index) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        String text = getString(0, index);
        int lines = text.length() / (230 / charW) + 2;
        int top = 160 - lineH * (lines >> 1);
        drawWrappedLines(screenGraphics, 16777215, text, 120, top, 17, 230, 30);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 292, 55, 28);
        screenGraphics.fillRect(185, 292, 55, 28);
        drawHint(getString(0, 24), getString(0, 23));
    }

    /**
     * Shows three logo images for frames 1-24, 25-49 and 50 onward, and spreads start-up work over
     * frames: save record and sine table at frame 1, both string tables at 16, the shade buffer at
     * 31. At frame 80 the images are freed and the sound prompt (state 23) opens.
     */
    private static void drawLogo() throws Exception {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        try {
            if (firstLogoImage == null) {
                firstLogoImage = Image.createImage("/logo.png");
            }
            if (secondLogoImage == null) {
                secondLogoImage = Image.createImage("/logo1.png");
            }
            if (thirdLogoImage == null) {
                thirdLogoImage = Image.createImage("/logo2.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (frameCount < 25) {
            screenGraphics.drawImage(firstLogoImage, 120, 160, 3);
        } else if (frameCount < 50) {
            screenGraphics.drawImage(secondLogoImage, 120, 160, 3);
        } else {
            screenGraphics.drawImage(thirdLogoImage, 120, 160, 3);
        }
        if (frameCount == 1) {
            syncRecord(false);
            loadSinTable();
        } else if (frameCount == 16) {
            loadStringTable(1);
            loadStringTable(0);
        } else if (frameCount == 31) {
            fillShadeBuffer();
        } else if (frameCount >= 80) {
            firstLogoImage = null;
            secondLogoImage = null;
            thirdLogoImage = null;
            setState(23);
        }
        System.gc();
    }

    /**
     * State 72: black screen with a fixed prompt; mask 131072 returns to the title menu.
     */
    private static void drawResumePrompt() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString("\u70b9\u51fb\u8fd4\u56de\u7ee7\u7eed\u6e38\u620f", 60, 160, 0);
        drawHeader();
        if (isJustPressed(131072)) {
            setState(2);
        }
    }

    private static void loadSplash() {
        try {
            // Opening pack "/1" reads its header only; no entry is read before closeResource.
            openResource("/1");
            if (splashImage == null) {
                splashImage = Image.createImage(240, 320);
            }
            if (backBuffer == null) {
                backBuffer = splashImage.getGraphics();
            }
            // getGraphics works only on the blank mutable image created above, so backBuffer must
            // be taken before splashImage is replaced by the loaded splash. backBuffer keeps drawing
            // into that mutable image, not the splash.
            splashImage = Image.createImage("/splash.png");
            System.gc();
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads titleSprite from entry 2 of "/1" when it is missing. Load step 1 drops it, so the
     * title menu reloads it on return.
     */
    private static void loadTitle() {
        try {
            openResource("/1");
            if (titleSprite == null) {
                titleSprite = loadSprite(2);
                titleSprite.setup(0, 0, -1, -1);
                titleSprite.prepare();
            }
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Title screen: the prompt shows on frames where frameCount % 10 is above 5, four frames in
     * ten. Mask 65568 (select or key 5) opens the title menu.
     */
    private static void drawTitle() {
        screenGraphics.setClip(0, 0, 240, 320);
        if (splashImage == null) {
            loadSplash();
        }
        if (titleSprite == null) {
            loadTitle();
        }
        fillScreen(6513507);
        screenGraphics.drawImage(splashImage, 0, 0, 0);
        if (frameCount % 10 > 5) {
            drawOutlinedText(screenGraphics, "\u63095\u952e\u7ee7\u7eed", 120, 240, 17, 0, 16777215);
        }
        if (isJustPressed(65568)) {
            setState(2);
        }
    }

    /**
     * Sound prompt: 131072 turns audio off, 262144 turns it on and starts track 0; either goes to
     * the title (18).
     */
    private static void drawSoundPrompt() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawColoredText(screenGraphics, 16777215, getString(0, 32), 120, 160, 3);
        drawHint(getString(0, 24), getString(0, 23));
        if (isJustPressed(131072)) {
            audioEnabled = false;
            setState(18);
        } else if (isJustPressed(262144)) {
            audioEnabled = true;
            setState(18);
            playSound(0, 0, -1);
        }
    }

    /**
     * State 30, confirming a new game over an existing save. 262144 wipes progress with
     * resetProgress, which also writes the store, and opens the intro scroll (20); 131072 returns
     * to the title menu.
     */
    private static void drawAbout() {
        screenGraphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawWrapped(screenGraphics, getString(0, 269), 120, 100, 17);
        drawHint(getString(0, 24), getString(0, 23));
        if (isJustPressed(131072)) {
            setState(2);
        } else if (isJustPressed(262144)) {
            noSaveData = false;
            resetProgress();
            System.gc();
            creditsScroll = 0;
            setState(20);
        }
    }

    private static void drawTaskResult() {
        // 98304 is 0x18000, bits 15 and 16, so this branch is taken only for gameMode 15 or 16.
        // modeDialogRanges holds four values per mode, and entries 2 and 3 are used here.
        if (((1L << gameMode) & 98304L) != 0L) {
            if (layoutText(3, 1, modeDialogRanges[gameMode * 4 + 2], modeDialogRanges[gameMode * 4 + 3])) {
                setState(21);
            } else {
                setState(15);
            }
        } else {
            // Other modes show the failure banner; 262144 reloads the stage with its saved object
            // states and resumes play.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140, 240, 40);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("\u4efb\u52a1\u5931\u8d25", 120, 170, 33);
            drawHint("", getString(0, 25));
            if (isJustPressed(262144)) {
                reloadStage(true);
            }
        }
    }

    /**
     * Three help pages cycled by 327712 (menuCursor 0, 1, 2, then 0). Only page 2 has a heading
     * (string 206) and lists strings 216 to 228, 20 pixels apart. 131072 returns to previousState.
     */
    private static void drawHelp() {
        if (previousState == 14) {
            fillScreen(0);
        } else {
            fillScreen(0);
        }
        if (menuCursor > 1) {
            drawText(screenGraphics, getString(0, 204 + menuCursor), 120, 10, 17);
        }
        int line = 0;
        switch (menuCursor) {
            case 0:
                drawWrappedLines(screenGraphics, 16777215, getString(0, 214), 120, 30, 17, 230, 30);
                break;
            case 1:
                drawWrappedLines(screenGraphics, 16777215, getString(0, 215), 120, 30, 17, 230, 30);
                break;
            case 2:
                for (line = 216; line <= 228; line++) {
                    drawText(screenGraphics, getString(0, line), 120, 30 + 20 * (line - 216), 17);
                }
                break;
            default:
                break;
        }
        drawWrapped(screenGraphics, menuCursor + 1 + " / " + 3, 120, 300, 17);
        drawHint(getString(0, 28), getString(0, 26));
        if (isJustPressed(327712)) {
            menuCursor = ++menuCursor % 3;
        }
        if (isJustPressed(131072)) {
            setState(previousState);
            menuCursor = 0;
        }
    }

    /**
     * State 14, the pause menu over the last scene. uiObject plays action 16 as an opening
     * animation and then action 17; only during 17 are the menu entries drawn and keys handled.
     * The cheat sequence toggles cheat mode here.
     */
    private static void drawGameplay() {
        if (checkCheatCode()) {
            GameObject.cheatMode = !GameObject.cheatMode;
        }
        if (uiObject.action == 17) {
            if (uiObject.isActionDone()) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(72, 100, 95, 120);
            }
        }
        uiObject.setOffset(0, 0);
        uiObject.draw();
        if (uiObject.action == 16) {
            if (uiObject.isActionDone()) {
                uiObject.play(17);
            }
        }
        if (uiObject.action == 17) {
            drawMenu(1, 120, 115);
            if (confirmPageOpen) {
                drawTextBox(22);
            }
            // Any press resets frameCount.
            if (anyInputPressed()) {
                frameCount = 0;
            }
            if (!confirmPageOpen) {
                handleMenuNav(menuItemIds[1].length);
            }
            handleInput(1);
        }
    }

    /**
     * State 31, the character menu. menuObject first plays action 8, then sits at the screen
     * centre while entries 0 to 3 lead to states 36, 32, 47 and 35. 131072 saves, writes the store
     * and returns to play with the mode's music.
     */
    private static void drawCharacterMenu() {
        screenGraphics.setClip(0, 0, 240, 320);
        int frame = 0;
        if (menuObject.action == 8) {
            menuObject.setOffset(0, 0);
            menuObject.draw();
            if (menuObject.isActionDone()) {
                menuObject.play(0);
                menuObject.x = 120;
                menuObject.y = 160;
            }
        } else {
            drawFrame(0, 0, 240, 320);
            menuObject.setOffset(0, 0);
            menuObject.draw();
            screenGraphics.setColor(0xff);
            switch (menuCursor) {
                case 0: {
                    screenGraphics.drawString("状态", 120, 230, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 1: {
                    screenGraphics.drawString("物品", 120, 230, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    screenGraphics.drawString("任务", 120, 230, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    screenGraphics.drawString("地图", 120, 230, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
            }
            if (isJustPressed(131072)) {
                saveGame();
                syncRecord(true);
                playModeMusic();
                setState(8);
            } else {
                if (isJustPressed(327712)) {
                    switch (menuCursor) {
                        case 0: {
                            setState(36);
                            break;
                        }
                        case 1: {
                            setState(32);
                            break;
                        }
                        case 2: {
                            setState(47);
                            // The next screen reuses menuCursor, so it is reset before entering
                            // state 47.
                            menuCursor = 0;
                            break;
                        }
                        case 3: {
                            setState(35);
                            break;
                        }
                    }
                    drawHint(getString(0, 28), "");
                } else {
                    drawHint(getString(0, 28), getString(0, 29));
                }
            }
            // In state 31, 37136 (down, left, 8, 4) moves back and 24644 (up, right, 2, 6) moves
            // forward over the four entries.
            handleMenuNav(4);
        }
    }

    /**
     * Raises playerLevel by one: +10 maximum hp (cap 999), full heal, +5 attack for each hero, +4
     * defense and +1 glow (+2 for gameMode 20 and above), experience reset to 0 with the next
     * threshold from playerExpTable, and one skill point. Sound 16 is force-played on the WAV
     * player.
     */
    public static final void levelUp() {
        playerLevel++;
        playerMaxHp += 10;
        // playerMaxHp is capped at 999 and saved as a short, so it always fits.
        if (playerMaxHp > 999) {
            playerMaxHp = 999;
        }

        currentHp = playerMaxHp;
        for (int i = 0; i < 3; i++) {
            attackPower[i] += 5;
        }
        defense += 4;

        if (defense > 255) {
            defense = 255;
        }
        glowLevel += (GameScreen.gameMode < 20 ? 1 : 2);
        if (glowLevel > 255) {
            glowLevel = 255;
        }
        playerExp = 0;
        // playerLevel is used as an index into playerExpTable, so it must stay inside that table as it
        // grows.
        playerExpNeeded = playerExpTable[playerLevel];
        skillPoints++;
        if (skillPoints > 255) {
            skillPoints = 255;
        }
        // Reaching playerLevel 2 starts a 50-frame message; drawMessage plays its effect only on the
        // frame where the counter is still 50.
        if (playerLevel == 2) {
            GameScreen.messageEffect = GameScreen.levelUpEffect;
            GameScreen.messageText = getString(0, 187);
            GameScreen.messageTimer = 50;
        }
        playTrack(1, 16, 1, true);
    }

    /**
     * New-game defaults: level 1, 300 hp, 55 defense, 2 skill points, 500 gold, heroes at level 1
     * with 100 energy, only the root row owned in each tree, no items, no quick items (6), nothing
     * completed. It then writes saveBuffer and the store, replacing any previous save.
     */
    public static final void resetProgress() {
        System.out.println("INITAssState");
        playerLevel = 1;
        playerMaxHp = 300;
        currentHp = playerMaxHp;
        defense = 55;
        skillPoints = 2;
        bankGold = 500;
        hero0Row15Learned = false;
        hero0Row16Learned = false;
        hero0SpecialLearned = false;
        hero1Row15Learned = false;

        hero1Row16Learned = false;
        hero1SpecialLearned = false;
        hero2Row15Learned = false;
        hero2Row16Learned = false;
        hero2SpecialLearned = false;
        // Each of the three characters starts with its own attack power: 80, 65 and 50.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0: {
                    attackPower[i] = 80;
                    break;
                }
                case 1: {
                    attackPower[i] = 65;
                    break;
                }
                case 2: {
                    attackPower[i] = 50;
                    break;
                }
            }

        }
        playerExp = 0;
        playerExpNeeded = playerExpTable[playerLevel];
        potionCount = startPotionCount;
        for (int i = 0; i < 3; i++) {
            levelNow[i] = 1;
            expCurrent[i] = 0;
            expNeeded[i] = expTable[levelNow[i]];
            maxEnergy[i] = 100;
            energy[i] = maxEnergy[i];
        }
        // Row 0 stays owned because row 1 names row 0 as its only prerequisite; without it nothing
        // could be learned.
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                hero0SkillTree[i][0] = 1;
            } else {
                hero0SkillTree[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                hero1SkillTree[i][0] = 1;
            } else {
                hero1SkillTree[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                hero2SkillTree[i][0] = 1;
            } else {
                hero2SkillTree[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            spareSkillTree[i][0] = i == 0 ? 1 : 0;
        }
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            colorTable[i] = 0;
        }
        for (int i = 0; i < questCount; i++) {
            menuItems[i] = defaultSlot;
        }
        weaponLevel = 0;
        armorLevel = 0;
        accessoryLevel = 0;
        for (int i = 0; i < GameScreen.levelCount; i++) {
            GameScreen.completed[i] = 0;
        }
        quickFlatHealItem = 6;
        quickPercentHealItem = 6;
        chapter = 0;
        endingSeen = false;

        saveGame();

        syncRecord(true);
    }

    /**
     * Inverse of saveGame over saveBuffer, which syncRecord(false) filled. Offsets: 0
     * levelListMax, 1 level, 2 maximum hp, 4 defense, 5-10 attack shorts, 11 glow, 12 experience,
     * 14 skill points, 15 potions, 17-19 hero levels, 20-25 hero experience, 26-31 items, 32-87
     * tree ownership, 88-96 chapter through cheat flag, 97-111 colorTable, 112-117 maximum energy,
     * 118-126 learned flags, 127-129 equipment, 130 onward completion.
     */
    public static final void loadGame() {
        System.out.println("LOADAssState");
        levelListMax = readByte(saveBuffer, 0);
        playerLevel = readByte(saveBuffer, 1);
        playerMaxHp = readShort(saveBuffer, 2);
        // Only maxima are stored, so hp and energy come back full.
        currentHp = playerMaxHp;
        // defense, glowLevel and skillPoints are masked to 0..255 because they are one byte each
        // in the save; tick clamps them to 255 for the same reason.
        defense = readByte(saveBuffer, 4) & 0xff;
        for (int i = 0; i < 6; i += 2) {
            attackPower[i / 2] = readShort(saveBuffer, 5 + i);
        }
        glowLevel = readByte(saveBuffer, 11) & 0xff;
        playerExp = readShort(saveBuffer, 12);
        // The threshold is looked up from the level rather than saved.
        playerExpNeeded = playerExpTable[playerLevel];
        skillPoints = readByte(saveBuffer, 14) & 0xff;
        potionCount = readShort(saveBuffer, 15);
        for (int i = 0; i < 3; i++) {
            levelNow[i] = readByte(saveBuffer, 17 + i);
        }
        for (int i = 0; i < 6; i += 2) {
            expCurrent[i / 2] = readShort(saveBuffer, 20 + i);
        }
        for (int i = 0; i < 3; i++) {
            expNeeded[i] = expTable[levelNow[i]];
        }
        for (int i = 0; i < 6; i += 2) {
            maxEnergy[i / 2] = readShort(saveBuffer, 112 + i);
            energy[i / 2] = maxEnergy[i / 2];
        }
        // skillKindCounts is rebuilt from the base table before owned items are counted in, so loading
        // twice does not add the counts twice.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                skillKindCounts[i][j] = Tickable.baseSkillCounts[i][j];
            }
        }
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = readByte(saveBuffer, 26 + i);
        }
        for (int i = 0; i < 15; i++) {
            colorTable[i] = readByte(saveBuffer, 97 + i);
        }
        // Each owned entry (column 0 equal to 1) adds one to skillKindCounts in the column given by its
        // field 3; values other than 0, 1 or 2 add nothing.
        for (int i = 0; i < 18; i++) {
            hero0SkillTree[i][0] = readByte(saveBuffer, 32 + i);
            if (hero0SkillTree[i][0] == 1) {
                if (hero0SkillTree[i][3] == 0) {
                    skillKindCounts[0][0]++;
                } else if (hero0SkillTree[i][3] == 1) {
                    skillKindCounts[0][1]++;
                } else if (hero0SkillTree[i][3] == 2) {
                    skillKindCounts[0][2]++;
                }
            }
        }
        for (int i = 0; i < 18; i++) {
            hero1SkillTree[i][0] = readByte(saveBuffer, 50 + i);
            if (hero1SkillTree[i][0] == 1) {
                if (hero1SkillTree[i][3] == 0) {
                    skillKindCounts[1][0]++;
                } else if (hero1SkillTree[i][3] == 1) {
                    skillKindCounts[1][1]++;
                } else if (hero1SkillTree[i][3] == 2) {
                    skillKindCounts[1][2]++;
                }
            }
        }

        for (int i = 0; i < 18; i++) {
            hero2SkillTree[i][0] = readByte(saveBuffer, 68 + i);
            if (hero2SkillTree[i][0] == 1) {
                if (hero2SkillTree[i][3] == 0) {
                    skillKindCounts[2][0]++;
                } else if (hero2SkillTree[i][3] == 1) {
                    skillKindCounts[2][1]++;
                } else if (hero2SkillTree[i][3] == 2) {
                    skillKindCounts[2][2]++;
                }
            }
        }

        // Only the first two entries of spareSkillTree are saved, and they feed row 3 of skillKindCounts.
        for (int i = 0; i < 2; i++) {
            spareSkillTree[i][0] = readByte(saveBuffer, 86 + i);
            if (spareSkillTree[i][0] == 1) {
                if (spareSkillTree[i][3] == 0) {
                    skillKindCounts[3][0]++;
                } else if (spareSkillTree[i][3] == 1) {
                    skillKindCounts[3][1]++;
                } else if (spareSkillTree[i][3] == 2) {
                    skillKindCounts[3][2]++;
                }
            }
        }

        chapter = readByte(saveBuffer, 88);
        cursorStep = readByte(saveBuffer, 89);
        debugFlag = readByte(saveBuffer, 90) == 1;
        difficulty = readByte(saveBuffer, 91);
        bankGold = readInt(saveBuffer, 92);
        cheatEnabled = readByte(saveBuffer, 96) == 1;
        hero0Row15Learned = readByte(saveBuffer, 118) == 1;
        hero0Row16Learned = readByte(saveBuffer, 119) == 1;
        hero0SpecialLearned = readByte(saveBuffer, 120) == 1;
        hero1Row15Learned = readByte(saveBuffer, 121) == 1;
        hero1Row16Learned = readByte(saveBuffer, 122) == 1;
        hero1SpecialLearned = readByte(saveBuffer, 123) == 1;
        hero2Row15Learned = readByte(saveBuffer, 124) == 1;
        hero2Row16Learned = readByte(saveBuffer, 125) == 1;
        hero2SpecialLearned = readByte(saveBuffer, 126) == 1;
        weaponLevel = readByte(saveBuffer, 127);
        armorLevel = readByte(saveBuffer, 128);
        accessoryLevel = readByte(saveBuffer, 129);
        for (int i = 0; i < GameScreen.levelCount; i++) {
            GameScreen.completed[i] = readByte(saveBuffer, 130 + i);
        }
        // The last three fields sit at the offsets given by quickFlatHealOffset, quickPercentHealOffset and endingSeenOffset;
        // saveGame writes them to the same offsets.
        quickFlatHealItem = readByte(saveBuffer, GameScreen.quickFlatHealOffset);
        quickPercentHealItem = readByte(saveBuffer, GameScreen.quickPercentHealOffset);
        endingSeen = readByte(saveBuffer, GameScreen.endingSeenOffset) == 1;
    }

    /**
     * Counts messageTimer down once per HUD frame; messageText itself is not drawn here.
     */
    private static void drawMessage() {
        if (GameScreen.messageTimer > 0) {
            // The effect fires once, on the first frame of the countdown, and only when messageEffect
            // is within maxMessageEffect.
            if (GameScreen.messageTimer == 50) {
                if (GameScreen.messageEffect <= GameScreen.maxMessageEffect) {
                    GameScreen.hero.playEffect(6 + GameScreen.messageEffect, GameScreen.hero.x,
                            (GameScreen.hero.y - 30));
                }
            }
            GameScreen.messageTimer--;
        }
    }

    /**
     * Writes every persistent field into saveBuffer at the offsets loadGame reads. It only changes
     * memory, so callers follow it with syncRecord(true).
     */
    public static final void saveGame() {
        System.out.println("Saving Game Data");
        // Byte 0 only ever grows, so the saved levelListMax keeps the highest value reached even if the
        // live one drops.
        if (readByte(saveBuffer, 0) < levelListMax) {
            writeByte(saveBuffer, 0, levelListMax);
        }
        for (int i = 0; i < 6; i += 2) {
            if (i == 0) {
                // The first health slot stores GameObject.savedValue whenever that is nonzero, in
                // place of attackPower[0].
                if (GameObject.savedValue != 0) {
                    writeShort(saveBuffer, 5 + i, (short) GameObject.savedValue);
                } else {
                    writeShort(saveBuffer, 5 + i, (short) attackPower[i / 2]);
                }
            } else {
                writeShort(saveBuffer, 5 + i, (short) attackPower[i / 2]);
            }
        }
        writeByte(saveBuffer, 1, playerLevel);
        // Stored as a short; levelUp caps the value at 999.
        writeShort(saveBuffer, 2, (short) playerMaxHp);
        writeByte(saveBuffer, 4, defense);
        writeByte(saveBuffer, 11, glowLevel);
        writeShort(saveBuffer, 12, (short) playerExp);
        writeByte(saveBuffer, 14, skillPoints);
        writeShort(saveBuffer, 15, (short) potionCount);
        for (int i = 0; i < 3; i++) {
            writeByte(saveBuffer, 17 + i, levelNow[i]);
        }
        for (int i = 0; i < 6; i += 2) {
            writeShort(saveBuffer, 112 + i, (short) maxEnergy[i / 2]);
        }
        for (int i = 0; i < 6; i += 2) {
            writeShort(saveBuffer, 20 + i, (short) expCurrent[i / 2]);
        }
        for (int i = 0; i < 6; i++) {
            writeByte(saveBuffer, 26 + i, itemCounts[i]);
        }
        for (int i = 0; i < 15; i++) {
            writeByte(saveBuffer, 97 + i, colorTable[i]);
        }
        for (int i = 0; i < 18; i++) {
            writeByte(saveBuffer, 32 + i, hero0SkillTree[i][0]);
        }
        for (int i = 0; i < 18; i++) {
            writeByte(saveBuffer, 50 + i, hero1SkillTree[i][0]);
        }
        for (int i = 0; i < 18; i++) {
            writeByte(saveBuffer, 68 + i, hero2SkillTree[i][0]);
        }
        for (int i = 0; i < 2; i++) {
            writeByte(saveBuffer, 86 + i, spareSkillTree[i][0]);
        }
        writeByte(saveBuffer, 88, chapter);
        writeByte(saveBuffer, 89, cursorStep);
        writeByte(saveBuffer, 90, debugFlag ? 1 : 0);
        writeByte(saveBuffer, 91, difficulty);
        // Gold takes four bytes, 92 to 95.
        writeInt(saveBuffer, 92, bankGold);
        writeByte(saveBuffer, 96, cheatEnabled ? 1 : 0);
        writeByte(saveBuffer, 118, hero0Row15Learned ? 1 : 0);
        writeByte(saveBuffer, 119, hero0Row16Learned ? 1 : 0);
        writeByte(saveBuffer, 120, hero0SpecialLearned ? 1 : 0);
        writeByte(saveBuffer, 121, hero1Row15Learned ? 1 : 0);
        writeByte(saveBuffer, 122, hero1Row16Learned ? 1 : 0);
        writeByte(saveBuffer, 123, hero1SpecialLearned ? 1 : 0);
        writeByte(saveBuffer, 124, hero2Row15Learned ? 1 : 0);
        writeByte(saveBuffer, 125, hero2Row16Learned ? 1 : 0);
        writeByte(saveBuffer, 126, hero2SpecialLearned ? 1 : 0);
        writeByte(saveBuffer, 127, weaponLevel);
        writeByte(saveBuffer, 128, armorLevel);
        writeByte(saveBuffer, 129, accessoryLevel);
        for (int i = 0; i < GameScreen.levelCount; i++) {
            writeByte(saveBuffer, 130 + i, GameScreen.completed[i]);
        }
        writeByte(saveBuffer, GameScreen.quickFlatHealOffset, GameScreen.quickFlatHealItem);
        writeByte(saveBuffer, GameScreen.quickPercentHealOffset, GameScreen.quickPercentHealItem);
        writeByte(saveBuffer, GameScreen.endingSeenOffset, endingSeen ? 1 : 0);
    }

    private static void drawInt(Graphics graphics, int val, int x, int y, int anchor) {
        drawDigits(graphics, val + "", x, y, anchor);
    }

    /**
     * Draws a digit string with the digit frames of sprites[11]: character c uses frame c - '0' +
     * 15. Each digit advances by the width of its frame's first module.
     */
    private static void drawDigits(Graphics graphics, String msg, int x, int y, int anchor) {

        int dx;
        int dy;
        int ch;
        dx = x;
        dy = y;
        // Measuring is only needed when the anchor is not top-left; measureText leaves the width
        // in textWidth and a fixed height of 12 in textHeight.
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            measureText(msg);
            if ((anchor & Graphics.RIGHT) != 0) {
                dx -= GameScreen.textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                dx -= (GameScreen.textWidth >> 1);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                dy -= GameScreen.textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                dy -= (GameScreen.textHeight >> 1);
            }
        }
        int n;
        int dtx, dty;
        dtx = dx;
        dty = dy;
        for (int i = 0; i < msg.length(); i++) {
            // digit glyphs start at frame 15 of the font sprite
            ch = msg.charAt(i) - 48 + 15;
            // n is the module id of the frame's first module; its width moves the pen.
            n = (sprites[11].frameModules[(sprites[11].frameOffsets[ch]) << 2] & 0xff);
            // Two-digit strings shift 9 pixels right and one-digit strings 18, so shorter numbers
            // start further right than three-digit ones at the same x.
            if (msg.length() == 2) {
                sprites[11].drawFrame(screenGraphics, ch, dtx+9, dty, 0, 0, 0);
            } else if (msg.length() == 1) {
                sprites[11].drawFrame(screenGraphics, ch, dtx+18, dty, 0, 0, 0);
            } else {
                sprites[11].drawFrame(screenGraphics, ch, dtx, dty, 0, 0, 0);
            }
            dtx += sprites[11].widths[n] & 0xff;
        }
    }

    /**
     * Adds up digit widths the same way drawDigits moves its pen and leaves the total in
     * textWidth, with the height fixed at 12.
     */
    private static void measureText(String msg) {
        GameScreen.textWidth = 0;
        GameScreen.textHeight = 12;
        int ch;
        int n;
        int dtx;
        dtx = 0;
        for (int i = 0; i < msg.length(); i++) {
            ch = msg.charAt(i) - 48 + 15;
            n = (sprites[11].frameModules[(sprites[11].frameOffsets[ch]) << 2] & 0xff);
            dtx += sprites[11].widths[n] & 0xff;
        }
        if (dtx > GameScreen.textWidth) {
            GameScreen.textWidth = dtx;
        }
    }

    /**
     * Resets the clip and draws the back hint (string 28) in red at the bottom-right.
     */
    private static void drawHeader() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawHintColored(getString(0, 28), "", 0xff0000);
    }

    /**
     * State 32, items. Six slots 28 pixels apart show each item and its count. Select opens a
     * popup of menuItemIds[5]: 70 uses the item and 71 makes it the quick item of its group, saved
     * at once. Back without the popup returns to the character menu.
     */
    private static void drawItemsMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(10, 118, 222, 135);
        uiObject.sprite.drawFrame(screenGraphics, 6, 120, 160, 0, 0, 0);
        drawHeader();
        int xDel = 0;
        int yDel = 0;
        for (int i = 0; i < 6; i++) {
            int itmIndex = GameScreen.scrollTop + i;
            int cl = 0xffffff;
            // Slot i shows item scrollTop + i; only indexes 0 to 5 are drawn.
            if (itmIndex >= 0 && itmIndex <= 5) {
                sprites[20].drawFrame(screenGraphics, (itmIndex + 19), (71 + (-i + 29 * i)), 139, 0x24, 0, 0);

                drawColoredText(GameScreen.screenGraphics, cl,
                        "" + GameScreen.itemCounts[itmIndex], 84 + xDel + 28 * i,
                        149 + yDel, 40);
                if (GameScreen.cursorIndex == itmIndex) {
                    screenGraphics.setColor(0xe2e11d);
                    screenGraphics.drawRect(58 + 28 * i, 125, 27, 27);
                    screenGraphics.drawRect(58 + 28 * i + 1, 126, 25, 25);
                }
            }
        }
        // Item descriptions are strings 97 to 102.
        drawWrappedLines(screenGraphics, 0xffff, getString(0, 97 + GameScreen.cursorIndex), 120, 225, 17, 230, 4);
        if (GameScreen.activeMenu != null) {
            for (int i = 0; i < 6; i++) {
                int mtIx = GameScreen.scrollTop + i;

                if (GameScreen.cursorIndex == mtIx) {
                    // The popup opens right of slots 0-3 and left of slots 4-5, keeping it on the
                    // screen.
                    if (mtIx >= 0 && mtIx <= 3) {
                        uiObject.sprite.drawFrame(screenGraphics, 25,
                                (84 + 28 * i), 151, 40, 0, 0);

                        if (menuCursor >= 2) {
                            menuCursor = 0;
                        }
                        for (int z = 0; z < GameScreen.menuItemIds[5].length; z++) {
                            String s = getString(0, GameScreen.menuItemIds[5][z]);
                            int cc = 0xffffff;
                            if (z == menuCursor) {
                                screenGraphics.setColor(0xff7a2d);
                                screenGraphics.drawRect(100 + 28 * i, 137 + z * 25, 40, 21);

                            }
                            drawColoredText(screenGraphics, cc, s, 120 + 28 * i, 148 + z * 25, 3);

                        }
                    } else if (mtIx >= 4 && mtIx <= 5) {
                        uiObject.sprite.drawFrame(screenGraphics, 25,
                                (-11 + 28 * i), 151, 40, 0, 0);

                        if (menuCursor >= 2) {
                            menuCursor = 0;
                        }
                        for (int z = 0; z < GameScreen.menuItemIds[5].length; z++) {
                            String s = getString(0, GameScreen.menuItemIds[5][z]);
                            int cc = 0xffffff;
                            if (z == menuCursor) {
                                screenGraphics.setColor(0xff7a2d);
                                screenGraphics.drawRect(5 + 28 * i, 137 + z * 25, 40, 21);

                            }
                            drawColoredText(screenGraphics, cc, s, 25 + 28 * i, 148 + z * 25, 3);

                        }
                    }
                }
            }

            if (isJustPressed(65568)) {
                if (GameScreen.menuItemIds[5][GameScreen.menuCursor] == 70) {
                    if (GameScreen.itemCounts[GameScreen.cursorIndex] > 0) {
                        useItem(GameScreen.cursorIndex);
                    }
                    GameScreen.activeMenu = null;
                } else if (GameScreen.menuItemIds[5][GameScreen.menuCursor] == 71) {
                    if (GameScreen.itemCounts[GameScreen.cursorIndex] > 0) {
                        if (GameScreen.cursorIndex == 0 || GameScreen.cursorIndex == 1
                            || GameScreen.cursorIndex == 2) {
                            quickFlatHealItem = GameScreen.cursorIndex;
                        } else if (GameScreen.cursorIndex == 3 || GameScreen.cursorIndex == 4
                                   || GameScreen.cursorIndex == 5) {
                            quickPercentHealItem = GameScreen.cursorIndex;
                        }
                    }
                    GameScreen.activeMenu = null;

                    saveGame();

                    syncRecord(true);
                }
            } else if (isJustPressed(131072)) {
                GameScreen.activeMenu = null;
            }

            // handleMenuNav(2) moves between the two popup choices, with 24644 going back and
            // 37136 forward in this state.
            handleMenuNav(2);

        } else {
            // 4112 (left or 4) and 8256 (right or 6) move between slots while no popup is open.
            if (isJustPressed(4112)) {
                if (GameScreen.cursorIndex > 0) {
                    GameScreen.cursorIndex--;
                }

                if (GameScreen.cursorIndex < GameScreen.scrollTop) {
                    GameScreen.scrollTop--;

                    GameScreen.scrollThumbY -= (84 % 0 == 0
                                            ? 84 / 0
                                            : 84 / 0 + 1);

                    if (GameScreen.scrollThumbY < 125) {
                        GameScreen.scrollThumbY = 125;
                    }
                }

            } else if (isJustPressed(8256)) {

                if (GameScreen.cursorIndex < 5) {
                    GameScreen.cursorIndex++;
                }

                if ((GameScreen.cursorIndex - GameScreen.scrollTop) >= 6) {
                    GameScreen.scrollTop++;

                    GameScreen.scrollThumbY += (84 % 0 == 0
                                            ? 84 / 0
                                            : 84 / 0 + 1);

                    if (GameScreen.scrollThumbY > 209) {
                        GameScreen.scrollThumbY = 209;
                    }
                }
            } else if (isJustPressed(65568)) {
                // Only the presence of activeMenu matters: it marks the popup as open.
                GameScreen.activeMenu = new GameObject();
                GameScreen.activeMenu.sprite = sprites[11];
                GameScreen.activeMenu.x = 183;
                GameScreen.activeMenu.y = 100;
            } else if (isJustPressed(131072)) {
                // The popup choice in menuCursor is reset to 0 along with the camera animation,
                // so state 31 does not receive a stale selection.
                if (menuCursor != 0) {
                    menuCursor = 0;
                    menuObject.play(0);
                }
                setState(31);
            }
        }
    }

    /**
     * State 33, hero training. Shows each hero's level and experience with a 190-pixel bar.
     * Holding select (65568) turns potions into experience for the hero at menuCursor, faster the
     * longer it is held, until level 5.
     */
    private static void drawStatsScreen() {

        drawHeader();

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(8, 45, 225, 223);// x,y,w,h

        uiObject.sprite.drawFrame(screenGraphics, 0x2c, 120, 160, 0, 0, 0);

        // holdStartMs is set only while it is zero; holdNowMs is refreshed every frame and measured
        // against it.
        if (holdStartMs == 0) {
            holdStartMs = System.currentTimeMillis();
        }
        holdNowMs = System.currentTimeMillis();

        drawColoredText(screenGraphics, 0xffffff, getString(0, 280), 20, 105, 36);
        drawColoredText(screenGraphics, 0xff0000, getString(0, 147)
                                                  + levelNow[0], 180, 105, 36);
        drawColoredText(screenGraphics, 0x4100fe, expCurrent[0]
                                                  + "/" + expNeeded[0], 120, 105, 0x21);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(29, 109, 191, 12);
        screenGraphics.setColor(0x4100fe);
        // Bar width is expCurrent * 190 / expNeeded, so 50 of 100 gives 95 pixels.
        screenGraphics.fillRect(30, 110, expCurrent[0] * 190 / expNeeded[0], 10);
        drawColoredText(screenGraphics, 0xffffff, getString(0, 281), 20, 150, 36);
        drawColoredText(screenGraphics, 0xff0000, getString(0, 147)
                                                  + levelNow[1], 180, 150, 36);
        drawColoredText(screenGraphics, 0x4100fe, expCurrent[1]
                                                  + "/" + expNeeded[1], 120, 150, 0x21);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(29, 154, 191, 12);
        screenGraphics.setColor(0x4100fe);
        screenGraphics.fillRect(30, 155, expCurrent[1] * 190 / expNeeded[1], 10);

        drawColoredText(screenGraphics, 0xffffff, getString(0, 282), 20, 195, 36);
        drawColoredText(screenGraphics, 0xff0000, getString(0, 147)
                                                  + levelNow[2], 180, 195, 36);
        drawColoredText(screenGraphics, 0x4100fe, expCurrent[2]
                                                  + "/" + expNeeded[2], 120, 195, 0x21);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(29, 199, 191, 12);
        screenGraphics.setColor(0x4100fe);
        screenGraphics.fillRect(30, 200, expCurrent[2] * 190 / expNeeded[2], 10);

        screenGraphics.setColor(0xe0e018);
        // Rows sit 45 px apart (text at 105, 150, 195), so the highlight at 45 * menuCursor + 85
        // frames the selected row.
        screenGraphics.drawRect(11, 45 * menuCursor + 85, 218, 44);
        screenGraphics.drawRect(12, 45 * menuCursor + 85 + 1, 216, 42);
        drawColoredText(screenGraphics, 0xffffff, getString(0, 284), 45, 55, 17);

        drawColoredText(screenGraphics, 0xffff, getString(0, 0x152), 227, 66, 10);

        drawColoredText(screenGraphics, 0xffff, getString(0, 150), 44, 240, 20);
        drawColoredText(screenGraphics, 0xffff, getString(0, 151), 44, 220, 20);
        drawColoredText(screenGraphics, 0xff0000, potionCount + "", 154, 220, 20);

        if (isJustPressed(131072)) {
            // menuCursor and the camera animation are set to the same value before going back to
            // state 31.
            if (menuCursor != 2) {
                menuCursor = 2;
                menuObject.play(2);
            }
            setState(31);
            // This reads the row recorded on the previous frame, because GameObject.heroIndex is only
            // overwritten with the new menuCursor at the end of the method.
            if (GameObject.heroIndex == 0) {
                GameScreen.hero.play(0);
            } else if (GameObject.heroIndex == 1) {
                GameScreen.hero.play(27);
            } else if (GameObject.heroIndex == 2) {
                GameScreen.hero.play(0x34);
            } else if (GameObject.heroIndex == 3) {
            }
        } else if (isHeld(65568) && levelNow[menuCursor] < 5) {
            if (potionCount > 0) {
                // holding the key spends potions faster the longer it is held
                if (frameCount % potionSpendInterval == 0) {
                    // Batches only happen at 10 or more potions and take at most 10, so the count
                    // does not drop below zero.
                    if (potionCount < 10) {
                        expCurrent[menuCursor]++;
                        potionCount--;
                    } else {
                        if (potionSpendInterval == 3) {
                            expCurrent[menuCursor] += 3;
                            potionCount -= 3;
                        } else if (potionSpendInterval == 2) {
                            expCurrent[menuCursor] += 5;
                            potionCount -= 5;
                        } else if (potionSpendInterval == 1) {
                            expCurrent[menuCursor] += 10;
                            potionCount -= 10;
                        } else {
                            expCurrent[menuCursor]++;
                            potionCount--;
                        }
                    }
                    if (potionSpendInterval == 5) {
                        potionSpendInterval--;
                    } else if (potionSpendInterval == 4) {
                        if ((holdNowMs - holdStartMs) > 1000) {
                            potionSpendInterval--;

                        }
                    } else if (potionSpendInterval == 3) {
                        if ((holdNowMs - holdStartMs) > 3100) {
                            potionSpendInterval--;
                        }
                    } else if (potionSpendInterval == 2) {
                        if ((holdNowMs - holdStartMs) > 4100) {
                            potionSpendInterval--;
                        }
                    }
                }

                // A level is gained when experience exceeds the threshold. At level 5 experience
                // stays at the threshold, which is not advanced, so the bar shows full.
                if (expCurrent[menuCursor] > expNeeded[menuCursor]) {
                    levelNow[menuCursor]++;

                    maxEnergy[menuCursor] += 50;
                    expCurrent[menuCursor] = expNeeded[menuCursor];

                    if (levelNow[menuCursor] < 5) {

                        expCurrent[menuCursor] = 0;
                    }

                    // energy always mirrors maxEnergy after each level-up, as it does in
                    // resetProgress and loadGame.
                    energy[menuCursor] = maxEnergy[menuCursor];

                    if (levelNow[menuCursor] < 5) {

                        expNeeded[menuCursor] = expTable[levelNow[menuCursor]];
                    }

                    // Input is cleared after a level-up, so the key must be pressed again to keep
                    // spending.
                    clearInput();
                }
            }
        }

        // In this state 24644 moves the row back and 37136 forward over the three heroes.
        handleMenuNav(3);

        // Records the selected row, which the back key reads on a later frame and the stats panel
        // uses.
        GameObject.heroIndex = menuCursor;
    }

  /**
   * Skill tree screen for three heroes. It draws the three tree strips, marks owned rows,
   * highlights the cursor row of the selected tree and describes it by kind. Keys move skillCursor
   * by the row's step columns (5 right, 6 left, 7 up, 8 down); # (1024) cycles trees; select
   * learns the row when a skill point is left, the row is not owned and a row in its prerequisite
   * range is owned.
   */
  private static void drawSkillMap() {
    // Keep the horizontal scroll inside the tree's width.
    if (skillScrollX < 0) skillScrollX = 0;
    // The right limit keeps a 240-pixel view inside the tree. For example, skillTreeWidth 600 and
    // skillScrollShift 0 allow skillScrollX up to 360.
    if (skillScrollX > skillTreeWidth - skillScrollShift - 240) skillScrollX = skillTreeWidth - skillScrollShift - 240;
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 46, 355 + -skillScrollX + -skillScrollShift, 223);
    uiObject.sprite.drawFrame(screenGraphics, 4, -skillScrollX + -skillScrollShift, 160, 0, 0, 0);
    for(int index = 0; index < 3; ++index) {
      if(skillScrollX == 0) drawColoredText(screenGraphics, '\uffff', getString(0, 280 + index), 60, 125 + 54 * index, 36);
      sprites[21].drawFrame(screenGraphics, 2, 35 + (-skillScrollX + -skillScrollShift - 119), 100 + 55 * index, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 110, 0, 0, 0);
      uiObject.sprite.drawFrame(screenGraphics, 20, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 115, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 164, 0, 0, 0);
      uiObject.sprite.drawFrame(screenGraphics, 20, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 169, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 218, 0, 0, 0);
      uiObject.sprite.drawFrame(screenGraphics, 20, 163 + (-skillScrollX + -skillScrollShift - 119) + 125 * index, 223, 0, 0, 0);
    }

    for(int index = 0; index < 3; ++index) skillTreeSprite.drawFrame(screenGraphics, index, -skillScrollX + -skillScrollShift, 170, 0, 0, 0);

    // Owned nodes of tree 0 get the marker of uiObject animation 11 at the row's x and y, offset
    // by the scroll, the strip baseline 170 and a few pixels.
    for(int index = 0; index < 18; ++index) if(hero0SkillTree[index][0] == 1) uiObject.sprite.drawAnimation(screenGraphics, 11, 0, hero0SkillTree[index][1] + -skillScrollX + -skillScrollShift + 3, hero0SkillTree[index][2] + 170 + 4, 0, 0, 0);

    int nodeCount = skillTreeSprite.frameCounts[4] & 255;

    int index;
    for(index = 0; index < nodeCount; ++index) {
      // Frame index of animation 4 is row index + 1, matching how load step 28 filled the rows, so
      // a learned row lights up its own node.
      if(hero0SkillTree[index + 1][0] == 1) highlightNext = true;
      skillTreeSprite.drawAnimation(screenGraphics, 4, index, -skillScrollX + -skillScrollShift, 170, 0, 0, 0);
      highlightNext = false;
    }

    for(index = 0; index < 18; ++index) if(hero1SkillTree[index][0] == 1) uiObject.sprite.drawAnimation(screenGraphics, 12, 0, hero1SkillTree[index][1] + -skillScrollX + -skillScrollShift + 3, hero1SkillTree[index][2] + 170 + 4, 0, 0, 0);

    nodeCount = skillTreeSprite.frameCounts[5] & 255;

    for(index = 0; index < nodeCount; ++index) {
      if(hero1SkillTree[index + 1][0] == 1) highlightNext = true;
      skillTreeSprite.drawAnimation(screenGraphics, 5, index, -skillScrollX + -skillScrollShift, 170, 0, 0, 0);
      highlightNext = false;
    }

    for(index = 0; index < 18; ++index) if(hero2SkillTree[index][0] == 1) uiObject.sprite.drawAnimation(screenGraphics, 13, 0, hero2SkillTree[index][1] + -skillScrollX + -skillScrollShift + 3, hero2SkillTree[index][2] + 170 + 4, 0, 0, 0);

    nodeCount = skillTreeSprite.frameCounts[6] & 255;

    for(index = 0; index < nodeCount; ++index) {
      if(hero2SkillTree[index + 1][0] == 1) highlightNext = true;
      skillTreeSprite.drawAnimation(screenGraphics, 6, index, -skillScrollX + -skillScrollShift, 170, 0, 0, 0);
      highlightNext = false;
    }

    // The tree key below cycles skillTreeIndex through 0, 1 and 2 only. spareSkillTree is selected only
    // when skillTreeIndex is 3.
    switch(skillTreeIndex) {
      case 0:
        currentSkillTree = hero0SkillTree;
        break;
      case 1:
        currentSkillTree = hero1SkillTree;
        break;
      case 2:
        currentSkillTree = hero2SkillTree;
        break;
      case 3:
        currentSkillTree = spareSkillTree;
    }

    // Cursor marker on the selected row of the current tree.
    uiObject.sprite.drawAnimation(screenGraphics, 10, 0, currentSkillTree[skillCursor][1] + -skillScrollX + -skillScrollShift + 5, currentSkillTree[skillCursor][2] + 170 + 3, 0, 0, 0);
    String description = null;
    // Kind 3 shows its attack bonus after string 59; kinds 4 to 12 map to strings 60 to 68, and
    // kinds 0 to 2 leave the description null.
    if(currentSkillTree[skillCursor][3] == 3) {
      description = getString(0, 59) + " " + currentSkillTree[skillCursor][4];
    } else if(currentSkillTree[skillCursor][3] == 4) {
      description = getString(0, 60);
    } else if(currentSkillTree[skillCursor][3] == 5) {
      description = getString(0, 61);
    } else if(currentSkillTree[skillCursor][3] == 6) {
      description = getString(0, 62);
    } else if(currentSkillTree[skillCursor][3] == 7) {
      description = getString(0, 63);
    } else if(currentSkillTree[skillCursor][3] == 8) {
      description = getString(0, 64);
    } else if(currentSkillTree[skillCursor][3] == 9) {
      description = getString(0, 65);
    } else if(currentSkillTree[skillCursor][3] == 10) {
      description = getString(0, 66);
    } else if(currentSkillTree[skillCursor][3] == 11) {
      description = getString(0, 67);
    } else if(currentSkillTree[skillCursor][3] == 12) {
      description = getString(0, 68);
    }

    // Scrolled away from 0, the labels shift left 15 pixels and the description moves to the
    // centre.
    if(skillScrollX == 0) {
      drawColoredText(screenGraphics, '\uffff', getString(0, 149), 238, 260, 40);
      drawColoredText(screenGraphics, '\uffff', description, 170, 55, 17);
      drawColoredText(screenGraphics, '\uffff', getString(0, 152), 20, 260, 36);
      drawColoredText(screenGraphics, 16711680, skillPoints + "", 92, 260, 36);
      drawColoredText(screenGraphics, 16777215, getString(0, 283), 48, 55, 17);
    } else {
      drawColoredText(screenGraphics, '\uffff', getString(0, 149), 223, 260, 40);
      drawColoredText(screenGraphics, '\uffff', getString(0, 152), 5, 260, 36);
      drawColoredText(screenGraphics, 16711680, skillPoints + "", 77, 260, 36);
      drawColoredText(screenGraphics, '\uffff', description, 120, 55, 17);
    }

    // The learned flags only ever turn on here; resetProgress and loadGame are what clear them.
    switch(skillTreeIndex) {
      case 0:
        if(currentSkillTree[15][0] == 1) hero0Row15Learned = true;
        if(currentSkillTree[16][0] == 1) hero0Row16Learned = true;
        if(currentSkillTree[17][0] == 1) hero0SpecialLearned = true;
        break;
      case 1:
        if(currentSkillTree[15][0] == 1) hero1Row15Learned = true;
        if(currentSkillTree[16][0] == 1) hero1Row16Learned = true;
        if(currentSkillTree[17][0] == 1) hero1SpecialLearned = true;
        break;
      case 2:
        if(currentSkillTree[15][0] == 1) hero2Row15Learned = true;
        if(currentSkillTree[16][0] == 1) hero2Row16Learned = true;
        if(currentSkillTree[17][0] == 1) hero2SpecialLearned = true;
    }

    if(isJustPressed(8256)) {
      skillCursor += currentSkillTree[skillCursor][5];
      // Moving past the right edge sets the scroll to twice the remaining width; the clamp at the
      // top of the next frame pulls it back to the maximum.
      if(currentSkillTree[skillCursor][1] + -skillScrollX + -skillScrollShift + 5 > 240) skillScrollX = (skillTreeWidth - skillScrollShift) * 2;
    } else if(isJustPressed(4112)) {
      skillCursor -= currentSkillTree[skillCursor][6];
      // Moving back within 5 pixels of the left edge resets the scroll to 0.
      if(currentSkillTree[skillCursor][1] + -skillScrollX + -skillScrollShift + 5 < 5) skillScrollX = 0;
    } else if(isJustPressed(16388)) {
      skillCursor += currentSkillTree[skillCursor][7];
    } else if(isJustPressed(33024)) {
      skillCursor += currentSkillTree[skillCursor][8];
    } else if(isJustPressed(1024)) {
      if(skillTreeIndex == 0) skillTreeIndex = 1;
      else if(skillTreeIndex == 1) skillTreeIndex = 2;
      else if(skillTreeIndex == 2) skillTreeIndex = 0;
      skillCursor = 0;
      skillScrollX = 0;
    } else if(isJustPressed(65568) && skillPoints > 0) {
      if(currentSkillTree[skillCursor][0] == 0) {
        // A node can only be learned once one of its prerequisite nodes is learned.
        int prerequisiteMet = 0;

        // Row 15 of each hero tree has the range 4..4, so it needs row 4 owned.
        for(int row = currentSkillTree[skillCursor][9]; row <= currentSkillTree[skillCursor][10]; ++row) {
          if(currentSkillTree[row][0] == 1) {
            prerequisiteMet = 1;
            break;
          }
        }

        if(prerequisiteMet != 0) {
          currentSkillTree[skillCursor][0] = 1;
          --skillPoints;
          // Column 3 is the node kind. 3 adds column 4 to the current tree's attackPower. 0-2
          // increment one of the skillKindCounts row's first three counters for this tree. Kinds 4-12
          // only choose the description text.
          if(currentSkillTree[skillCursor][3] == 3) {
            if(skillTreeIndex == 0) attackPower[0] += currentSkillTree[skillCursor][4];
            else if(skillTreeIndex == 1) attackPower[1] += currentSkillTree[skillCursor][4];
            else if(skillTreeIndex == 2) attackPower[2] += currentSkillTree[skillCursor][4];
          } else if(currentSkillTree[skillCursor][3] == 0) {
            skillKindCounts[skillTreeIndex][0]++;
          } else if(currentSkillTree[skillCursor][3] == 1) {
            skillKindCounts[skillTreeIndex][1]++;
          } else if(currentSkillTree[skillCursor][3] == 2) {
            skillKindCounts[skillTreeIndex][2]++;
          }
        }
      }
    } else if(isJustPressed(131072)) {
      setState(31);
    }

    drawHeader();
  }

  /**
   * State 47, mission screen. It shows text for picked levels and a two-button choice: choice 0
   * goes to state 55, choice 1 to the character menu on entry 2.
   */
  private static void drawConfirmDialog() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 72, 224, 205);
    uiObject.sprite.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);

    for(int level = 0; level < 10; ++level) {
      // Only cleared levels touch missionTextShown. Levels 0-5 set it and draw their text; levels 6-9 clear
      // it. It ends with the value from the highest cleared level, and keeps its previous value if
      // none is cleared.
      if(levelPicked[level] == 1) if(levelPicked[level] == 1) if(level < 6) {
        missionTextShown = true;
        drawWrappedLines(screenGraphics, 16777215, getString(0, 310 + level), 128, 130, 0, 80, 6);
        drawWrappedLines(screenGraphics, 16777215, getString(0, 319 + level), 120, 83, 17, 230, 6);
      } else {
        missionTextShown = false;
      }
    }

    if(!missionTextShown) {
      if(gameMode == 1) {
        drawWrappedLines(screenGraphics, 16777215, "本关为教学关，跳过后无法再次进入，是否放弃？", 120, 88, 17, 210, 6);
      } else {
        drawWrappedLines(screenGraphics, 16777215, getString(0, 299), 120, 83, 17, 230, 6);
      }
    }

    // The marker sits under the first button at x 142 or the second at x 186.
    if(choiceIndex == 0) uiObject.sprite.drawFrame(screenGraphics, 24, 142, 228, 0, 0, 0);
    else if(choiceIndex == 1) uiObject.sprite.drawFrame(screenGraphics, 24, 186, 228, 0, 0, 0);

    drawColoredText(screenGraphics, 16777215, getString(0, 74), 160, 241, 3);
    drawColoredText(screenGraphics, 16777215, getString(0, 72), 204, 241, 3);
    if(isJustPressed(65568)) {
      switch(choiceIndex) {
        case 0:
          setState(55);
          break;
        case 1:
          menuCursor = 2;
          menuObject.play(2);
          setState(31);
      }
    } else if(isJustPressed(4112)) {
      // With two buttons, either direction key toggles choiceIndex between 0 and 1.
      if(choiceIndex > 0) --choiceIndex;
      else ++choiceIndex;
    } else if(isJustPressed(8256)) {
      if(choiceIndex < 1) ++choiceIndex;
      else --choiceIndex;
    } else if(isJustPressed(131072)) {
      // The back key sets camera mode 2 only when menuCursor is not already 2, then returns to
      // state 31.
      if(menuCursor != 2) {
        menuCursor = 2;
        menuObject.play(2);
      }

      setState(31);
    }

    drawHeader();
  }

  /**
   * State 55. 262144 loads the town (gameMode 0) with counters and levelPicked kept; 131072
   * returns to the character menu on entry 2.
   */
  private static void drawTitleNotice() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 72, 224, 196);
    uiObject.sprite.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
    drawWrappedLines(screenGraphics, 16777215, getString(0, 300), 120, 83, 17, 230, 6);
    drawHint(getString(0, 28), getString(0, 23));
    if(isJustPressed(262144)) {
      gameMode = 0;
      System.gc();
      // setState(9) runs before keepProgress is set and resetGame frees the stage, so loading
      // starts on the next frame with empty tables.
      setState(9);
      keepProgress = true;
      resetGame();
      stopAllAudio();
    } else if(isJustPressed(131072)) {
      menuCursor = 2;
      menuObject.play(2);
      setState(31);
    }

  }

  private static void loadLevelLayout() {
    levelGrid = Tickable.levelGrids[gameMode];

    for(int row = 0; row < 4; ++row) {
      for(int column = 0; column < 5; ++column) {
        // A cell holding 2 marks the current position, and mapCursorCell = row * 5 + column. For
        // example, row 2, column 3 gives 13. The last match in row order wins, and with no match
        // mapCursorCell is left unchanged.
        if(levelGrid[row][column] == 2) mapCursorCell = row * 5 + column;
      }
    }

  }

  /**
   * State 35, map: frame 68 + gameMode is the map of the current mode and frame 78 the marker at
   * mapCursorCell.
   */
  private static void drawLevelCursor() {
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(12, 84, 217, 170);
    uiObject.sprite.drawFrame(screenGraphics, 40, 120, 160, 3, 0, 0);
    drawHeader();
    uiObject.sprite.drawFrame(screenGraphics, 68 + gameMode, 25, 91, 0, 0, 0);
    // This splits mapCursorCell back into row (/5) and column (%5). Columns are 41 pixels apart. For
    // example, 13 gives row 2, column 3, x = 25 + offset + 123 - 29.
    uiObject.sprite.drawFrame(screenGraphics, 78, 25 + Tickable.levelGridOffsets[mapCursorCell / 5][0] + mapCursorCell % 5 * 41 - 29, 91 + Tickable.levelGridOffsets[mapCursorCell / 5][1] + 7, 0, 0, 0);
    if(isJustPressed(131072)) setState(31);

  }

  /**
   * State 36, status of the hero at GameObject.heroIndex: portrait, energy, attack, shared hp,
   * level, experience bar, defense and gold. # (1024) cycles through the three heroes; 131072
   * returns to the character menu.
   */
  private static void drawStatsPanel() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(9, 38, 222, 233);
    uiObject.sprite.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
    if(GameObject.heroIndex == 0) {
      sprites[0].drawAnimation(screenGraphics, 0, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, energy[0], 138, 120, 0);
      drawInt(screenGraphics, maxEnergy[0], 182, 120, 0);
      drawInt(screenGraphics, attackPower[0], 165, 176, 0);
    } else if(GameObject.heroIndex == 1) {
      sprites[0].drawAnimation(screenGraphics, 28, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, energy[1], 149, 120, 0);
      drawInt(screenGraphics, maxEnergy[1], 182, 120, 0);
      drawInt(screenGraphics, attackPower[1], 165, 176, 0);
    } else if(GameObject.heroIndex == 2) {
      sprites[0].drawAnimation(screenGraphics, 53, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, energy[2], 144, 120, 0);
      drawInt(screenGraphics, maxEnergy[2], 182, 120, 0);
      drawInt(screenGraphics, attackPower[2], 165, 176, 0);
    }

    screenGraphics.setColor(-1);
    screenGraphics.setFont(Font.getFont(0, 0, 8));
    screenGraphics.drawString("生命值", 71, 82, 0);
    screenGraphics.drawString("气力值", 71, 110, 0);
    screenGraphics.drawString("攻击力", 71, 166, 0);
    screenGraphics.drawString("经验值", 71, 138, 0);
    screenGraphics.drawString("防御力", 71, 194, 0);
    drawColoredText(screenGraphics, 16777215, getString(0, 278), 120, 45, 17);
    drawInt(screenGraphics, playerLevel, 55, 222, 0);
    drawColoredText(screenGraphics, 16777215, getString(0, 147), 20, 213, 0);
    drawInt(screenGraphics, currentHp, 138, 92, 0);
    uiObject.sprite.drawFrame(screenGraphics, 42, 177, 100, 3, 0, 0);
    drawInt(screenGraphics, playerMaxHp, 182, 92, 0);
    uiObject.sprite.drawFrame(screenGraphics, 42, 177, 128, 3, 0, 0);
    screenGraphics.setColor(14200896);
    screenGraphics.drawRect(147, 139, 59, 17);
    screenGraphics.setColor(16776174);
    // The bar is 58 pixels at full. For example, experience 30 of playerExpNeeded 60 fills 29 pixels.
    // playerExpNeeded must be non-zero.
    screenGraphics.fillRect(148, 140, playerExp * 58 / playerExpNeeded, 16);
    // When playerLevel is 50, a fixed string replaces the experience number.
    if(playerLevel != 50) drawInt(screenGraphics, playerExp, 180, 148, 1);
    else if(playerLevel == 50) drawColoredText(screenGraphics, 16711680, getString(0, 148), 180, 149, 3);

    drawInt(screenGraphics, defense, 165, 204, 0);
    if(GameObject.heroIndex == 0) drawColoredText(screenGraphics, '\uff00', getString(0, 280), 160, 232, 6);
    else if(GameObject.heroIndex == 1) drawColoredText(screenGraphics, '\uff00', getString(0, 281), 160, 232, 6);
    else if(GameObject.heroIndex == 2) drawColoredText(screenGraphics, '\uff00', getString(0, 282), 160, 232, 6);

    uiObject.sprite.drawFrame(screenGraphics, 47, 30, 245, 0, 0, 0);
    drawColoredText(screenGraphics, 16742957, "" + bankGold, 40, 235, 0);
    if(isJustPressed(131072)) setState(31);
    else if(isJustPressed(1024)) GameObject.heroIndex = ++GameObject.heroIndex % 3;

  }

  /**
   * Consumable shop. Four rows of the list show prices in red when unaffordable and grey at the 10
   * limit, and a notice box covers the shop when a purchase fails. A purchase takes the price from
   * bankGold and adds one to itemCounts; back saves and returns.
   */
  public static final void drawShop() {
    int blinkFrame = frameCount / 3 % 2;
    int firstItem;
    int itemCount;
    // altShopList selects the second list (items 8-15). Otherwise the first six items are shown under
    // a framed heading.
    if(altShopList) {
      firstItem = 8;
      itemCount = 8;
    } else {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(8, 38, 225, 235);
      uiObject.sprite.drawFrame(screenGraphics, 45, 120, 160, 0, 0, 0);
      drawColoredText(screenGraphics, 16777215, getString(0, 285), 75, 50, 0);
      drawColoredText(screenGraphics, 16777215, getString(0, 286), 75, 70, 0);
      firstItem = 0;
      itemCount = 6;
    }

    for(int row = 0; row < 4; ++row) {
      int item = firstItem + scrollTop + row;
      int color = '\uffff';
      if(cursorIndex == scrollTop + row) {
        color = 16777215;
        screenGraphics.setColor(-1);
        screenGraphics.drawRect(37, row * 32 + 105, 185, 20);
      }

      // Later rules win, so an item at 10 is grey even when unaffordable.
      if(bankGold < Tickable.shopItems[item][2]) color = 16711680;

      if(itemCounts[item] == 10) color = 6513507;

      int itemId = Tickable.shopItems[item][0];
      int price = Tickable.shopItems[item][2];
      int owned = itemCounts[item];
      sprites[20].drawFrame(screenGraphics, itemId + 46, 25, 116 + 32 * row, 0, 0, 0);
      // Names come from column 1 shifted by 22, so an id of 75 reads string 97.
      drawColoredText(screenGraphics, color, getString(0, Tickable.shopItems[item][1] - 75 + 97), 40, 116 + 32 * row, 6);
      uiObject.sprite.drawFrame(screenGraphics, 47, 155, 116 + 32 * row, 0, 0, 0);
      drawColoredText(screenGraphics, color, price + "", 178, 116 + 32 * row, 3);
      drawColoredText(screenGraphics, color, "(" + owned + ")", 210, 116 + 32 * row, 3);
    }

    drawWrappedLines(screenGraphics, '\uffff', getString(0, Tickable.shopItems[firstItem + cursorIndex][1]), 50, 238, 17, 230, 4);
    drawColoredText(screenGraphics, 16742957, "" + bankGold, 170, 247, 3);
    uiObject.sprite.drawAnimation(screenGraphics, 6, blinkFrame, 215, 100, 0, 0, 0);
    uiObject.sprite.drawAnimation(screenGraphics, 7, blinkFrame, 215, 225, 0, 0, 0);
    if(!shopNoticeOpen) {
      drawHint(getString(0, 28), "");
      if(isJustPressed(16388)) {
        if(cursorIndex > 0) --cursorIndex;

        if(cursorIndex < scrollTop) {
          --scrollTop;
          // The thumb moves 84 / (itemCount - 4) pixels, rounded up: 6 items give 42 per row and 8
          // items 21.
          scrollThumbY -= 84 % (itemCount - 4) == 0?84 / (itemCount - 4):84 / (itemCount - 4) + 1;
          if(scrollThumbY < 125) scrollThumbY = 125;
        }

      } else if(isJustPressed(33024)) {
        if(cursorIndex < itemCount - 1) ++cursorIndex;

        if(cursorIndex - scrollTop >= 4) {
          ++scrollTop;
          scrollThumbY += 84 % (itemCount - 4) == 0?84 / (itemCount - 4):84 / (itemCount - 4) + 1;
          if(scrollThumbY > 209) scrollThumbY = 209;
        }

      } else {
        if(isJustPressed(65568)) {
          int selected = firstItem + cursorIndex;
          int itemId = Tickable.shopItems[selected][0];
          int price = Tickable.shopItems[selected][2];
          // Failing because of gold or the 10-item limit opens the same notice.
          if(bankGold >= price) {
            if(itemCounts[itemId] < 10) {
              bankGold -= price;
              ++itemCounts[itemId];
            } else {
              shopNoticeOpen = true;
            }
          } else {
            shopNoticeOpen = true;
          }

        } else if(isJustPressed(131072)) {
          // The game is saved before leaving. The list shown (altShopList) decides whether to return
          // to state 14 or 8.
          saveGame();
          syncRecord(true);
          if(altShopList) setState(14);
          else setState(8);
        }

      }
    } else {
      // The notice closes on the second release of 327712: the first arms confirmPending, the next
      // one closes the box, so releasing the buying press does not close it at once.
      if(confirmPending && isReleased(327712)) {
        shopNoticeOpen = false;
        confirmPending = false;
        return;
      }

      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 130, 239, 59);
      screenGraphics.setColor(16777215);
      screenGraphics.drawRect(0, 130, 239, 59);
      drawColoredText(screenGraphics, 16777215, getString(0, 162), 120, 150, 3);
      drawColoredText(screenGraphics, 16777215, getString(0, 163), 120, 170, 3);
      drawHint(getString(0, 28), "");
      if(isReleased(327712)) confirmPending = true;
    }

  }

    /**
     * State 48, equipment. Three rows (weapon, armor, accessory) have levels 0 to 9 from the
     * Tickable tables; buying a level adds 5 to attackPower[0], [1] or [2]. Level 9 only opens the
     * notice.
     */
    public static final void drawBuyMenu()
    {
        // frameCount / 3 % 2 toggles every three frames for the blinking arrows.
        int blinkFrame = frameCount / 3 % 2;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 38, 225, 230);
        uiObject.sprite.drawFrame(screenGraphics, 2, 120, 160, 0, 0, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 285), 90, 50, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 286), 90, 70, 0);
        if (cursorIndex == 0) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(38, 105, 170, 20);
        }else if (cursorIndex == 1) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(38, 137, 170, 20);
        }else if (cursorIndex == 2) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(38, 169, 170, 20);
        }
        switch(weaponLevel)
        {
        case 0:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            // Cases 0 to 8 are identical. A confirm press on this row buys the next level if
            // bankGold covers column 2 of the current table row, adds 5 to attackPower[0] and
            // raises the level. armorLevel and accessoryLevel follow the same rule for cursor rows 1 and 2.
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 1:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 2:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 3:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 4:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 5:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 6:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 7:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 8:
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
            {
                bankGold -= Tickable.weaponTable[weaponLevel][2];
                attackPower[0] += 5;
                weaponLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.weaponTable[weaponLevel][2] && cursorIndex == 0)
                shopNoticeOpen = true;
            break;

        case 9:
            // Last level: nothing more to buy
            weaponLevelLabel = Tickable.weaponTable[weaponLevel][0];
            weaponPrice = Tickable.weaponTable[weaponLevel][2];
            if(isJustPressed(0x10020) && cursorIndex == 0)
            {
                shopNoticeOpen = true;
                break;
            }
            break;

        // A level outside 0 to 9 leaves weaponLevelLabel and weaponPrice as they were.
        default:
            break;
        }
        switch(armorLevel)
        {
        case 0:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 1:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 2:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 3:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 4:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 5:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 6:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 7:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 8:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
            {
                bankGold -= Tickable.armorTable[armorLevel][2];
                attackPower[1] += 5;
                armorLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.armorTable[armorLevel][2] && cursorIndex == 1)
                shopNoticeOpen = true;
            break;

        case 9:
            armorLevelLabel = Tickable.armorTable[armorLevel][0];
            armorPrice = Tickable.armorTable[armorLevel][2];
            if(isJustPressed(0x10020) && cursorIndex == 1)
            {
                shopNoticeOpen = true;
                break;
            }
            break;

        default:
            break;
        }
        switch(accessoryLevel)
        {
        case 0:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 1:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 2:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 3:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 4:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 5:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 6:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 7:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 8:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && bankGold >= Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
            {
                bankGold -= Tickable.accessoryTable[accessoryLevel][2];
                attackPower[2] += 5;
                accessoryLevel++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < Tickable.accessoryTable[accessoryLevel][2] && cursorIndex == 2)
                shopNoticeOpen = true;
            break;

        case 9:
            accessoryLevelLabel = Tickable.accessoryTable[accessoryLevel][0];
            accessoryPrice = Tickable.accessoryTable[accessoryLevel][2];
            if(isJustPressed(0x10020) && cursorIndex == 2)
            {
                shopNoticeOpen = true;
                break;
            }
            break;

        default:
            break;
        }
        int colorA;
        int colorB;
        int colorC;
        // Each pass draws icon frame 27 + row at its row; the prices and labels go on rows 116,
        // 148 and 180.
        for(int row = 0; row < 3; row++)
        {
            // Red when the price is not affordable, grey once the last level is reached
            colorA = 65535;
            if(bankGold < Tickable.weaponTable[weaponLevel][2])
                colorA = 0xff0000;
            // A line is grey once its label equals the level 9 label.
            if(weaponLevelLabel == Tickable.weaponTable[9][0])
                colorA = 0x636363;
            sprites[20].drawFrame(screenGraphics, row + 27, 25, 116 + row * 32, 0, 0, 0);
            uiObject.sprite.drawFrame(screenGraphics, 47, 155, 116 + row * 32, 0, 0, 0);
            drawColoredText(screenGraphics, colorA, "" + weaponPrice, 185, 116, 3);
            drawColoredText(screenGraphics, colorA, getString(0, 342) + weaponLevelLabel, 40, 116, 6);
            colorB = 65535;
            if(bankGold < Tickable.armorTable[armorLevel][2])
                colorB = 0xff0000;
            if(armorLevelLabel == Tickable.armorTable[9][0])
                colorB = 0x636363;
            drawColoredText(screenGraphics, colorB, "" + armorPrice, 185, 148, 3);
            drawColoredText(screenGraphics, colorB, getString(0, 343) + armorLevelLabel, 40, 148, 6);
            colorC = 65535;
            if(bankGold < Tickable.accessoryTable[accessoryLevel][2])
                colorC = 0xff0000;
            if(accessoryLevelLabel == Tickable.accessoryTable[9][0])
                colorC = 0x636363;
            drawColoredText(screenGraphics, colorC, "" + accessoryPrice, 185, 180, 3);
            drawColoredText(screenGraphics, colorC, getString(0, 344) + accessoryLevelLabel, 40, 180, 6);
        }

        drawWrappedLines(screenGraphics, 0xffff, getString(0, 339 + cursorIndex), 50, 238, 0x11, 230, 4);
        drawColoredText(screenGraphics, 0xff7a2d, "" + bankGold, 170, 247, 3);
        uiObject.sprite.drawAnimation(screenGraphics, 6, blinkFrame, 215, 100, 0, 0, 0);
        uiObject.sprite.drawAnimation(screenGraphics, 7, blinkFrame, 215, 225, 0, 0, 0);
        if(!shopNoticeOpen)
        {
            drawHint(getString(0, 28), "");
            // 0x4004 (up or 2) and 0x8100 (down or 8) move among the three rows and wrap.
            if(isJustPressed(0x4004))
            {
                if(cursorIndex > 0)
                    cursorIndex--;
                else
                    cursorIndex = 2;
                return;
            } else
            if(isJustPressed(0x8100))
            {
                if(cursorIndex < 2)
                    cursorIndex++;
                else
                    cursorIndex = 0;
                return;
            } else
            {
                // Confirm was handled by the switches above; here it only ends the frame.
                if(isJustPressed(0x10020))
                    return;
                if(isJustPressed(0x20000))
                {
                    // The game is saved before leaving. The next state depends on altShopList.
                    saveGame();
                    syncRecord(true);
                    if(altShopList)
                    {
                        setState(14);
                        return;
                    } else
                    {
                        setState(8);
                        return;
                    }
                }
            }
        } else
        {
            if(confirmPending && isReleased(0x50020))
            {
                shopNoticeOpen = false;
                confirmPending = false;
                return;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 130, 239, 59);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(0, 130, 239, 59);
            drawColoredText(screenGraphics, 0xffffff, getString(0, 162), 120, 150, 3);
            drawColoredText(screenGraphics, 0xffffff, getString(0, 163), 120, 170, 3);
            drawHint(getString(0, 28), "");
            if(isReleased(0x50020))
            {
                confirmPending = true;
                return;
            }
        }
    }

    /**
     * State 39: five rows of Tickable.stageTable from scrollTop with names and values, the
     * selected row white, its description in red, and the scroll bar.
     */
    static final void drawLoadScreen()
    {
        drawColoredText(screenGraphics, 0, getString(0, 69), 40, 87, 0x21);
        drawColoredText(screenGraphics, 0, getString(0, 159), 175, 87, 0x21);
        for(int row = 0; row < 5; row++)
        {
            int stageIndex = scrollTop + row;
            int color = 0;
            if(cursorIndex == scrollTop + row)
                color = 0xffffff;
            int nameId = Tickable.stageTable[stageIndex][1];
            int value = Tickable.stageTable[stageIndex][2];
            drawColoredText(screenGraphics, color, getString(0, nameId), 40, 116 + row * 29, 0x21);
            drawColoredText(screenGraphics, color, "" + value + getString(0, 161), 175, 116 + row * 29, 0x21);
        }

        drawWrappedLines(screenGraphics, 0xff0000, getString(0, 170 + cursorIndex), 120, 235, 0x11, 230, 4);
        sprites[11].drawFrame(screenGraphics, 95, 215, 100, 0, 0, 0);
        sprites[11].drawFrame(screenGraphics, 96, 211, scrollThumbY, 0, 0, 0);
        // stageTable must have more than five rows; the thumb step divides by stageCount - 5.
        int stageCount = Tickable.stageTable.length;

        if(confirmPageOpen)
        {
            if(isJustPressed(0x40000))
            {
                confirmPageOpen = false;
                setState(41);
                return;
            }
            if(isJustPressed(0x20000))
            {
                confirmPageOpen = false;
                setState(39);
                return;
            }
        } else
        {
            drawHint(getString(0, 28), "");
            if(isJustPressed(0x4004))
            {
                if(cursorIndex > 0)
                    cursorIndex--;
                if(cursorIndex < scrollTop)
                {
                    scrollTop--;
                    // Scroll bar moves over 84 pixels for the hidden rows, rounded up
                    scrollThumbY -= 84 % (stageCount - 5) != 0 ? 1 + 84 / (stageCount - 5) : 84 / (stageCount - 5);
                    if(scrollThumbY < 125)
                    {
                        scrollThumbY = 125;
                        return;
                    }
                }
            } else
            if(isJustPressed(0x8100))
            {
                if(cursorIndex < stageCount - 1)
                    cursorIndex++;
                if(cursorIndex - scrollTop >= 5)
                {
                    scrollTop++;
                    scrollThumbY += 84 % (stageCount - 5) != 0 ? 1 + 84 / (stageCount - 5) : 84 / (stageCount - 5);
                    if(scrollThumbY > 209)
                    {
                        scrollThumbY = 209;
                        return;
                    }
                }
            } else
            if(isJustPressed(0x10020))
            {
                // The first confirm only switches to the second page. That page goes to state 41
                // on 0x40000 or to state 39 on 0x20000, and either choice clears confirmPageOpen.
                confirmPageOpen = true;
                return;
            } else
            if(isJustPressed(0x20000))
            {
                setState(8);
                return;
            }
        }
    }

    /**
     * Builds the draw list from visible objects, displays during tracks and the hero, then draws
     * each entry's underlay, the entry itself and its overlay, and applies applyBonus.
     */
    private static void renderBoards()
    {
        setClipRect(0, 0, 240, 320);
        // drawCount restarts every frame. drawList must hold every object, board and hero
        // that can be inserted in one frame.
        drawCount = 0;
        for(int index = 0; index < objectCount; index++)
        {
            if(objects[index] == null)
                continue;
            GameObject object;
            // An object is listed when it is visible or has flag 0x10 or 0x100 set. In mode type
            // 3, objects whose link is not -1 are left out. A trackedObject that is not
            // listed is released and cleared.
            if((object = objects[index]).isVisible() || (object.flags & 0x10) != 0 || (object.flags & 0x100) != 0)
            {
                if(mapTypeByMode[gameMode] != 3 || objects[index].link == -1)
                    insertSorted(object);
            } else
            if(object == GameObject.trackedObject)
            {
                GameObject.trackedObject.release();
                GameObject.trackedObject = null;
            }
        }

        // Track-spawned displays are drawn only while a track runs, and not when they have flag
        // 0x80.
        if(isAnyTrackActive())
        {
            for(int index = 0; index < displayCount; index++)
            {
                GameObject object;
                if(displayObjects[index] != null && (object = displayObjects[index]).isVisible() && (object.flags & 0x80) == 0)
                    insertSorted(object);
            }

        }
        if((hero.flags & 0x80) == 0)
            insertSorted(hero);
        for(int index = 0; index < drawCount; index++)
        {
            GameObject object;
            if(((object = drawList[index]).underlay != null))
                object.underlay.draw();
            object.draw();
            if(object.overlay != null && object.overlay.isVisible() && ((object.overlay.flags & 0x80) == 0))
                object.overlay.draw();
            applyBonus(object);
        }

    }

    // Keeps the draw list ordered by vertical position
    private static void insertSorted(GameObject gameobject)
    {
        int position;
        // Equal y values go after existing entries, so ties keep insertion order. Smaller y
        // values are drawn first and end up behind later entries.
        for(position = 0; position < drawCount && drawList[position].y < gameobject.y; position++);
        // Shifts the tail up by one slot, so drawList needs room for drawCount + 1 entries.
        for(int index = drawCount; index > position; index--)
            drawList[index] = drawList[index - 1];

        drawList[position] = gameobject;
        drawCount++;
    }

    /**
     * Updates the hero and then list objects that are allowed to act this frame.
     */
    private static void updateObjects() {
        // hero, its attachment and its overlay update before any object in the list.
        hero.update();
        if (hero.attachment != null)
            hero.attachment.update();
        if (hero.overlay != null)
            hero.overlay.update();
        GameObject.frameFlag = false;
        for (int index = 0; index < objectCount; index++) {
            // An object updates when flag 0x100 is clear and either its status is below 2 with
            // flag 0x20 clear, or flag 0x10 is set. The null checks after update allow an update
            // to remove the object from its slot.
            if (objects[index] != null && ((objects[index].flags & 0x100) == 0) &&
                    ((objects[index].status < 2 && (objects[index].flags & 0x20) == 0) || ((objects[index].flags & 0x10) != 0))) {
                objects[index].update();
                if (objects[index] != null && (objects[index].attachment != null))
                    objects[index].attachment.update();
                if (objects[index] != null && (objects[index].overlay != null))
                    objects[index].overlay.update();
            }
        }
    }

    /**
     * State 8, a play frame: it checks the end condition, advances tracks or, outside town,
     * objects, fast-forwards tracks on request, draws, handles the menu keys and then moves the
     * camera.
     */
    private static void runFrame()
    {
        checkStageEnd(false);
        if(isAnyTrackActive())
            runTracks();
        else
        if(gameMode != 0)
            updateObjects();
        if(skipTracks)
        {
            // Runs ticks back to back until no track is active, all within one paint.
            for(; isAnyTrackActive(); runTracks());
            skipTracks = false;
            clearInput();
        }
        drawScene();
        // 262144 (key -6) opens the pause menu even in town; 131072 opens the character menu only
        // outside town.
        if(isJustPressed(0x40000))
        {
            menuCursor = 0;
            setState(14);
        } else
        if(isJustPressed(0x20000) && gameMode != 0)
        {
            menuCursor = 0;
            messageTimer = 0;
            setState(31);
            // menuObject is created once and shares the uiObject sprite. It is re-centred at
            // 120, 160, the middle of the 240 by 320 screen, each time this branch runs.
            if(menuObject == null)
            {
                menuObject = new GameObject();
                menuObject.sprite = uiObject.sprite;
            }
            menuObject.play(8);
            menuObject.x = 120;
            menuObject.y = 160;
        }
        updateCamera(camFlagFollow);
    }

    /**
     * Composes one play frame. Town mode draws only the town menu. Other modes regenerate energy,
     * draw the overlay through updateScroll and the bottom tiles, sorted objects, weather, the HUD
     * (not during tracks or dialogs) and the curtain, plus a skip hint during tracks.
     */
    private static void drawScene()
    {
        if(gameMode == 0)
        {
            drawTownMenu();
            return;
        }
        // Every 35 ticks each stat recovers by one up to its maximum
        if(frameStartMs % 35L != 0L) {
        }else{
	        if(energy[0] < maxEnergy[0]) {
	        	energy[0]++;
	        }else {  }
	        if(energy[1] < maxEnergy[1]) {
	        	energy[1]++;
	        }else {  }
	        if(energy[2] < maxEnergy[2]) {
	        	energy[2]++;
	        }else {  }
        }
        if(noCurtain)
        {
            frontGraphics = screenGraphics;
            GameObject.graphics = screenGraphics = backBuffer;
        }
        if(GameObject.isScreenBlank())
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else
        {
            // Backdrop scrolls in proportion to the camera over the map
            updateScroll(camX * (overlayWidth - 13) / (mapWidth - 13), camY * (overlayHeight - 17) / (mapHeight - 17));
            if(gameMode != 0)
                drawMapTiles(camX, camY);
        }
        renderBoards();
        drawWeather();
        if(!isAnyTrackActive() && state != 21)
            drawHud();
        drawCurtain();
        if(isAnyTrackActive())
            drawHint(getString(0, 31), "");
        if(noCurtain)
        {
            blitBuffer(0, 0, 240, 320, 100, true);
            GameObject.graphics = screenGraphics = frontGraphics;
            noCurtain = false;
            needDrawTiles = true;
        }
    }

   /**
    * Town hub on bgImage. Four entries; select or 262144 opens the shop (38), the dialogue screen
    * (37, with track 7), stage select (51) or the arena invitation (43), and 131072 goes to the
    * title. In state 14 it is only a backdrop and ignores keys.
    */
   private static void drawTownMenu() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(bgImage, 0, 0, 0);
      if (!hideHud) {
         drawHint("", getString(0, 27));
         drawHint(getString(0, 28), "");
      }

      if (state != 14) {
         String[] labels = new String[]{"商品店", "老五", "离开城镇", "竞技场"};
         screenGraphics.setFont(Font.getFont(0, 0, 8));

         int i;
         for(i = 0; i < 4; ++i) {
            if (menuCursor == i) {
               // The highlight frame sits 9 pixels below the label, at 79 + 40 * i.
               uiObject.sprite.drawFrame(screenGraphics, 61, 120, 80 + 40 * i - 1, 0, 0, 0);
            }

            screenGraphics.setColor(16742957);
            screenGraphics.drawString(labels[i], 120, 70 + 40 * i, 17);
         }
      }

      // Keys are ignored while state is 14. 16388 steps the cursor back and 33024 forward, and
      // each wraps across the four entries.
      if (isJustPressed(16388) && state != 14) {
         if (menuCursor > 0) {
            --menuCursor;
            return;
         }

         menuCursor = 3;
         return;
      }

      if (isJustPressed(33024) && state != 14) {
         if (menuCursor < 3) {
            ++menuCursor;
            return;
         }

         menuCursor = 0;
         return;
      }

      // Reached when neither confirm key was pressed or the pause menu is up; only back is
      // checked.
      if (!isJustPressed(65568) && !isJustPressed(262144) || state == 14) {
         if (isJustPressed(131072)) {
            setState(2);
         }
         return;
      }

      switch (menuCursor) {
         case 0:
            screenGraphics.drawImage(bgImage, 0, 0, 0);
            setState(38);
            break;
         case 1:
            menuCursor = 0;
            screenGraphics.drawImage(bgImage, 0, 0, 0);
            selectStep = 0;
            setState(37);
            playTrack(0, 7, -1, true);
            break;
         case 2:
            menuCursor = 0;
            setState(51);
            break;
         case 3:
            // The arena's invitation; its answers start mode 9 or come back here.
            setState(43);
            break;
         default:
            break;
      }

   }

   /**
    * State 51, stage select: five fixed labels; selecting maps cursor 0 to 4 to gameMode 2 to 6
    * and starts loading with progress kept. 131072 returns to play with menuCursor 2.
    */
   private static void drawStageSelect() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(bgImage, 0, 0, 0);
      if (!endingSeen) {
         menuItemCount = 5;
      } else if (endingSeen) {
         menuItemCount = 5;
      }

      String[] labels = new String[]{"熔岩洞穴", "冰雪森林", "雾湖隧道", "雷暴迷宫", "轮回崖"};
      screenGraphics.setFont(Font.getFont(0, 0, 8));

      int i;
      for(i = 0; i < labels.length; ++i) {
         screenGraphics.setColor(16742957);
         screenGraphics.drawString(labels[i], 120, 50 + 40 * i, 17);
      }

      if (state != 14) {
         for(i = 0; i < menuItemCount; ++i) {
            if (menuCursor == i) {
               screenGraphics.setColor(14495792);
               screenGraphics.drawRect(58, 80 + 40 * i - 34, 120, 26);
               screenGraphics.drawRect(57, 80 + 40 * i - 35, 122, 28);
            }
         }
      }

      if (isJustPressed(16388) && state != 14) {
         if (menuCursor > 0) {
            --menuCursor;
         } else {
            menuCursor = menuItemCount - 1;
         }
      } else if (isJustPressed(33024) && state != 14) {
         if (menuCursor < menuItemCount - 1) {
            ++menuCursor;
         } else {
            menuCursor = 0;
         }
      } else if (!isJustPressed(65568) && !isJustPressed(262144) || state == 14) {
         if (isJustPressed(131072)) {
            menuCursor = 2;
            setState(8);
         }
      } else {
         // bgImage is dropped after setState so the load does not keep the town picture.
         switch (menuCursor) {
            case 0:
               gameMode = 2;
               System.gc();
               setState(9);
               bgImage = null;
               break;
            case 1:
               gameMode = 3;
               System.gc();
               setState(9);
               bgImage = null;
               break;
            case 2:
               gameMode = 4;
               System.gc();
               setState(9);
               bgImage = null;
               break;
            case 3:
               gameMode = 5;
               System.gc();
               setState(9);
               bgImage = null;
               break;
            case 4:
               gameMode = 6;
               System.gc();
               setState(9);
               bgImage = null;
         }

         keepProgress = true;
         resetGame();
         stopAllAudio();
      }

      drawHint(getString(0, 28), getString(0, 29));
   }

   /**
    * State 50: shows string 172 of table 1; 131072 returns to play.
    */
   private static void drawPromptBox() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(10, 72, 225, 140);
      drawColoredText(screenGraphics, 16777215, getString(1, 172), 120, 160, 33);
      if (isJustPressed(131072)) {
         setState(8);
      }

      drawHint(getString(0, 28), "");
   }

   private static void fillScreen(int color) {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(color);
      screenGraphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Counts into one of the five frameTimes entries.
    */
   public static final void incrementHitCount(int index) {
      ++frameTimes[index];
   }

   public static final void resetHitCounters() {
      for(int i = 0; i < 5; ++i) {
         frameTimes[i] = 0;
      }

   }

   /**
    * State 15, stage clear. It shows the success banner where the mode calls for one, then on
    * 327712, or at once when the banner is skipped, it moves to Tickable.NEXT_MODE, advances the
    * chapter, clears the goals, saves and starts loading (state 9). Mode 9 returns to town;
    * gameMode 1 advances without waiting for a key.
    */
   private static void updateStageClear() {
      screenGraphics.setClip(0, 0, 240, 320);
      boolean skipBanner = false;
      boolean unusedFlag = false;
      // mode 9 shows the banner only after the last stage
      if ((1L << gameMode & 512L) != 0L) {
         boolean lastStage;
         if (GameObject.stageIndex >= Tickable.STAGE_TARGETS.length - 1) {
            lastStage = true;
         } else {
            lastStage = false;
         }

         if (lastStage) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140, 240, 40);
            screenGraphics.setColor(-1);
            screenGraphics.drawString("任务成功", 120, 170, 33);
         } else {
            skipBanner = true;
         }
      } else if ((1L << gameMode & 98304L) != 0L) {
         // modes 15 and 16 continue without a banner
         skipBanner = true;
      } else if (gameMode != 1 && levelPicked[gameMode - 2] == 1 && gameMode != 7) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 140, 240, 40);
         screenGraphics.setColor(-1);
         screenGraphics.drawString("任务成功", 120, 170, 33);
      }

      if ((1L << gameMode & 98304L) == 0L && !skipBanner && gameMode != 1) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 140, 240, 40);
         screenGraphics.setColor(-1);
         screenGraphics.drawString("任务成功", 120, 170, 33);
      }

      drawHint("", getString(0, 25));
      if (gameMode != 1) {
         if (!isJustPressed(327712) && !skipBanner) {
            return;
         }

         if ((1L << gameMode & 512L) != 0L) {
            gameMode = 0;
         } else {
            ++chapter;
            gameMode = Tickable.NEXT_MODE[gameMode];
         }

         killTarget = -1;
         killCount = -1;
         timeLimitMs = -1;
         timeLeftMs = -1;
         saveGame();
         syncRecord(true);

         if (!isJustPressed(327712) && !skipBanner) {
            return;
         }

         resetGame();
         // With choseSecondAnswer set, play returns to state 2 on its first entry instead of loading the
         // next stage.
         if (choseSecondAnswer) {
            menuCursor = 0;
            setState(2);
            return;
         }

         setState(9);
         keepProgress = true;
         resetGame();
         stopAllAudio();
      } else {
         ++chapter;
         gameMode = Tickable.NEXT_MODE[gameMode];
         killTarget = -1;
         killCount = -1;
         timeLimitMs = -1;
         timeLeftMs = -1;
         saveGame();
         syncRecord(true);
         resetGame();
         setState(9);
         keepProgress = true;
         stopAllAudio();
      }

   }

   /**
    * Starts arena wave GameObject.stageIndex: clears progress, sets the kill goal from
    * STAGE_TARGETS, refills hp and gives each hero energy equal to its level + 3.
    */
   public static final void startStage() {
      GameObject.progress = 0;
      GameObject.target = Tickable.STAGE_TARGETS[GameObject.stageIndex];
      GameObject.completed = false;
      GameObject.spawnTimer = 0;
      GameObject.spawnTimer = 20;
      GameObject.pending = null;

      for(int i = 0; i < 3; ++i) {
         energy[i] = levelNow[i] + 3;
      }

      currentHp = playerMaxHp;
      // Wave 0 keeps the current hero. Later waves take their hero from STAGE_HEROES, and values
      // outside 0..2 play nothing.
      if (GameObject.stageIndex != 0) {
         GameObject.heroIndex = Tickable.STAGE_HEROES[GameObject.stageIndex];
         switch (GameObject.heroIndex) {
            case 0:
               hero.play(0);
               break;
            case 1:
               hero.play(27);
               break;
            case 2:
               hero.play(52);
         }

      }
   }

   /**
    * State 43. In town it is the arena invitation: 327712 starts mode 9 and 131072 goes back to
    * play. In the arena it sits between waves: 262144 starts the next wave unless this was the
    * last, and 131072 ends with stage clear (15). resetView runs every frame while it shows.
    */
   private static void drawStageIntro() {
      resetView();
      drawFrame(0, 100, 240, 140);
      if (gameMode == 0) {
         drawWrappedLines(screenGraphics, 16777215, getString(0, 198), 120, 110, 17, 230, 20);
         drawHint(getString(0, 24), getString(0, 23));
         if (isJustPressed(327712)) {
            gameMode = 9;
            setState(9);
            keepProgress = true;
            resetGame();
            stopAllAudio();
         } else if (isJustPressed(131072)) {
            setState(8);
         }
      } else {
         boolean lastStage;
         if (GameObject.stageIndex >= Tickable.STAGE_TARGETS.length - 1) {
            lastStage = true;
         } else {
            lastStage = false;
         }

         drawWrapped(screenGraphics, getString(0, lastStage ? 203 : 202), 120, 110, 17);
         if (!lastStage) {
            drawHint(getString(0, 24), getString(0, 23));
         } else {
            drawHint(getString(0, 28), "");
         }

         if (isJustPressed(262144) && !lastStage) {
            setState(8);
            ++GameObject.stageIndex;
            startStage();
         } else if (isJustPressed(131072)) {
            setState(15);
         }
      }

   }

   /**
    * State 44: black band from y 60 to 195 with two-pixel lines at 125 and 190. When
    * specialCutIn's action finishes, it is rewound to frame 0 and play resumes.
    */
   public static final void drawSpecialCutIn() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 60, 240, 135);
      screenGraphics.setColor(9724932);
      screenGraphics.drawLine(0, 125, 240, 125);
      screenGraphics.setColor(9724932);
      screenGraphics.drawLine(0, 126, 240, 126);
      screenGraphics.setColor(9724932);
      screenGraphics.drawLine(0, 190, 240, 190);
      screenGraphics.setColor(9724932);
      screenGraphics.drawLine(0, 191, 240, 191);
      specialCutIn.setOffset(0, 0);
      specialCutIn.draw();
      if (specialCutIn.isActionDone()) {
         specialCutIn.frame = 0;
         setState(8);
      }

   }

   public static final void returnToPlay() {
      setState(8);
   }

   public static final void scrollCreditsUp() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      creditsScroll += 6;
      if (isHeld(16388)) {
         creditsScroll -= 10;
      } else if (isHeld(33024)) {
         creditsScroll += 10;
      }

      drawHint("", getString(0, 31));

      for(int line = 0; line < 46; ++line) {
         rowY = 265 + line * 20 - creditsScroll;
         screenGraphics.setClip(0, 30, 240, 260);
         drawWrappedLines(screenGraphics, 16777215, getString(1, 0 + line), 120, rowY, 17, 230, 30);
         if (line == 45 && rowY < 200) {
            scrollFinished = true;
         }
      }

      if (scrollFinished || isJustPressed(262144)) {
         scrollFinished = false;
         System.gc();
         gameMode = Tickable.NEXT_MODE[chapter];
         creditsScroll = 0;
         setState(9);
         keepProgress = true;
         resetGame();
         stopAllAudio();
      }

   }

   public static final void scrollEndingDown() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      // Advances one pixel every second frame, while held keys move it 4 a frame. The third line
      // is at 305 - creditsScroll, so the scroll ends once creditsScroll passes 295, about 590 frames
      // with no keys held.
      if (frameCount % 2 == 0) {
         ++creditsScroll;
      }

      if (isHeld(16388)) {
         creditsScroll -= 4;
      } else if (isHeld(33024)) {
         creditsScroll += 4;
      }

      for(int line = 0; line < 3; ++line) {
         rowY = 265 + line * 20 - creditsScroll;
         drawWrappedLines(screenGraphics, 16777215, getString(1, 181 + line), 120, rowY, 17, 230, 30);
         if (line == 2 && rowY < 10) {
            scrollFinished = true;
         }
      }

      drawHint("", getString(0, 31));
      if (scrollFinished || isJustPressed(262144)) {
         scrollFinished = false;
         // endingSeen is set before saveGame runs.
         endingSeen = true;
         creditsScroll = 0;
         endingPhase = 0;
         resetGame();
         saveGame();
         syncRecord(true);
         setState(2);
         System.gc();
      }

   }

   public static final void scrollStaffRoll() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      if (frameCount % 2 == 0) {
         ++creditsScroll;
      }

      if (isHeld(16388)) {
         creditsScroll -= 4;
      } else if (isHeld(33024)) {
         creditsScroll += 4;
      }

      // Five lines, the last at 345 - creditsScroll, so the roll ends once creditsScroll passes 335.
      // creditsScroll is not reset here, so state 53 starts from the current offset.
      for(int line = 0; line < 5; ++line) {
         rowY = 265 + line * 20 - creditsScroll;
         drawWrappedLines(screenGraphics, 16777215, getString(1, 174 + line), 120, rowY, 17, 230, 30);
         if (line == 4 && rowY < 10) {
            scrollFinished = true;
         }
      }

      drawHint("", getString(0, 31));
      if (scrollFinished || isJustPressed(262144)) {
         setState(53);
         scrollFinished = false;
      }

   }

   /**
    * State 53: two pages of two lines (strings 345-346 and 347-348). 262144 turns the page; on the
    * second page it marks the ending seen, saves and returns to the title.
    */
   public static final void updateIntroScroll() {
      switch (endingPhase) {
         case 0:
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);

            for(int line = 0; line < 2; ++line) {
               drawWrappedLines(screenGraphics, 16777215, getString(0, 345 + line), 120, 160 + 20 * line, 17, 230, 30);
            }

            drawHint("", getString(0, 27));
            if (isJustPressed(262144)) {
               ++endingPhase;
            }
            break;
         case 1:
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);

            for(int line = 0; line < 2; ++line) {
               drawWrappedLines(screenGraphics, 16777215, getString(0, 347 + line), 120, 160 + 20 * line, 17, 230, 30);
            }

            drawHint("", getString(0, 27));
            if (isJustPressed(262144)) {
               endingSeen = true;
               creditsScroll = 0;
               endingPhase = 0;
               resetGame();
               saveGame();
               syncRecord(true);
               setState(2);
               System.gc();
            }
      }

   }

   /**
    * Bar of up to 120 pixels: progress 27 of 54 fills 60. The width is capped at 120, and the
    * ready text at y 144 appears only when the fill exceeds 120, which needs progress above total.
    */
   static final void drawProgressBar(int progress, int total) {
      int filled = progress * 120 / total;
      screenGraphics.setClip(0, 0, 240, 320);
      int barWidth = progress * 120 / total;
      screenGraphics.setColor(6513507);
      screenGraphics.drawRect(49, 50, 122, 19);
      screenGraphics.setColor(255);
      if (progress * 120 / total >= 120) {
         barWidth = 120;
      }

      screenGraphics.fillRect(50, 51, barWidth, 17);
      drawText(screenGraphics, "加载中...", 205, 80, 24);
      if (filled > 120 && frameCount % 10 < 5) {
         drawText(screenGraphics, getString(0, 18), 120, 144, 17);
      }

   }

   /**
    * Loading screen: for the first 54 frames a progress bar, then a blinking ready text on frames
    * where frameCount % 10 is below 5, plus one tip.
    */
   private static void drawPressPrompt() {
      screenGraphics.setClip(0, 0, 240, 320);
      fillScreen(0);
      if (frameCount <= 54) {
         drawProgressBar(frameCount, 54);
      } else if (frameCount % 10 < 5) {
         drawText(screenGraphics, getString(0, 18), 120, 94, 17);
      }

      // A tip is chosen once per load screen. startNewGame sets needNewTip again on leaving, so
      // the next visit picks anew.
      if (needNewTip) {
         // randomRange(0, 4) returns 0 to 3.
         tipIndex = randomRange(0, 4);
         needNewTip = false;
      }

      switch (tipIndex) {
         case 0:
            for(int line = 0; line < 3; ++line) {
               drawWrappedLines(screenGraphics, 16777215, getString(0, 292 + line), 120, 194 + 20 * line, 17, 230, 30);
            }

            return;
         case 1:
            drawWrappedLines(screenGraphics, 16777215, getString(0, 295), 120, 194, 17, 230, 30);
            return;
         case 2:
            drawWrappedLines(screenGraphics, 16777215, getString(0, 296), 120, 194, 17, 230, 30);
            return;
         case 3:
            drawWrappedLines(screenGraphics, 16777215, getString(0, 297), 120, 194, 17, 230, 30);
            return;
         case 4:
            drawWrappedLines(screenGraphics, 16777215, getString(0, 298), 120, 194, 17, 230, 30);
         default:
      }
   }

   /**
    * State 9, loading. Each paint runs the loadStep numbered by frameCount (1, 2, 3 and so on).
    * From step 54 loadStep returns true on every frame, and the stage starts on the first press of
    * 65568 after that. Starting resets state, effects and camera, opens the curtain from 160 and
    * picks the opening dialog or play.
    */
   private static void startNewGame() {
      drawPressPrompt();
      GameObject.active = false;
      if (loadStep(frameCount) && isJustPressed(65568)) {
         needNewTip = true;
         resetGameState();
         initStage();
         resetView();
         curtainHeight = 160;
         curtainTarget = 0;
         messageTimer = -1;
         // modeDialogRanges holds four entries per mode, and the first two go to layoutText. Its
         // result picks state 21 or 8.
         if (layoutText(1, 1, modeDialogRanges[gameMode * 4], modeDialogRanges[gameMode * 4 + 1])) {
            setState(21);
         } else {
            setState(8);
         }

         resetPlayerState(gameMode);

         for(int i = 0; i < 8; ++i) {
            GameObject.counters[i] = 0;
         }

         // Entering town clears levelPicked and puts the town cursor on its first entry.
         if (gameMode == 0) {
            menuCursor = 0;

            for(int i = 0; i < 10; ++i) {
               levelPicked[i] = 0;
            }
         }
      }

      System.gc();
   }

   /**
    * mode is not used; only the active hero is reset.
    */
   private static void resetPlayerState(int mode) {
      GameObject.heroIndex = 0;
   }

   /**
    * Refills every hero's energy and the shared hp.
    */
   private static void resetGameState() {
      System.out.println("RESETAssasin");

      for(int i = 0; i < 3; ++i) {
         energy[i] = maxEnergy[i];
      }

      currentHp = playerMaxHp;
   }

   /**
    * State 2, title menu. Page 0 shows the splash with two choices: choice 0 starts over and
    * choice 1 loads the save into town. Pages 2 and 4 draw through drawMenu. The page wipe,
    * started from menu item 3, loads or resets the save when it finishes. Input waits until
    * animationTicks is 0.
    */
   private static void updateGameMenu() {
      if (checkCheatCode()) {
         GameObject.cheatMode = !GameObject.cheatMode;
         // The key sequence also opens the level list, page 2, the way the page wipe opens page 4.
         pushState();
         if (noSaveData) {
            resetProgress();
         } else {
            loadGame();
         }
         menuPage = 2;
         menuCount = 10;
      }

      screenGraphics.setClip(0, 0, 240, 320);
      // Only menuPage 0 and 3 show the title background; other values just clear to black.
      if (menuPage != 0 && menuPage != 3) {
         fillScreen(0);
      } else {
         if (titleSprite == null) {
            loadTitle();
         }

         fillScreen(0);
         screenGraphics.drawImage(splashImage, 0, 0, 0);
      }

      if (menuPage != 2 && menuPage != 4) {
         if (menuPage == 0) {
            switch (choiceIndex) {
               case 0:
                  titleSprite.drawFrame(screenGraphics, 12, 120, 140, 0, 0, 0);
                  break;
               case 1:
                  titleSprite.drawFrame(screenGraphics, 12, 120, 160, 0, 0, 0);
            }

            if (menuCursor == 0) {
               // Without save data the cursor cannot leave choice 0.
               if (isJustPressed(16388) && !noSaveData) {
                  // With two entries, both directions simply toggle choiceIndex between 0 and 1.
                  if (choiceIndex < 1) {
                     ++choiceIndex;
                  } else {
                     --choiceIndex;
                  }
               } else if (isJustPressed(33024) && !noSaveData) {
                  if (choiceIndex > 0) {
                     --choiceIndex;
                  } else {
                     ++choiceIndex;
                  }
               } else if (isJustPressed(327712)) {
                  switch (choiceIndex) {
                     case 0:
                        if (noSaveData) {
                           resetProgress();
                           System.gc();
                           creditsScroll = 0;
                           setState(20);
                           noSaveData = false;
                        } else {
                           setState(30);
                        }
                        break;
                     case 1:
                        loadGame();
                        gameMode = 0;
                        System.gc();
                        setState(9);
                        keepProgress = true;
                        resetGame();
                        stopAllAudio();
                  }
               }

               if (noSaveData) {
                  titleSprite.drawFrame(screenGraphics, 15, 120, 160, 0, 0, 0);
               } else {
                  titleSprite.drawFrame(screenGraphics, 10, 120, 160, 0, 0, 0);
               }
            } else {
               choiceIndex = 0;
            }

            // Five rotating icons and five labels from menuIconSlots and menuLabelSlots.
            drawAnimatedSprites(titleSprite, menuIconSlots, 5, 5);
            drawSprites(titleSprite, menuLabelSlots, 0, 5);
         }
      } else {
         drawMenu(menuPage, 120, 50);
      }

      if (pageWipeActive) {
         // page-turn wipe: widen first, then grow downward
         screenGraphics.setColor(16777215);
         // pageWipeWidth grows by 30 a frame and reaches 240 after 8 frames. Then pageWipeHeight goes 2, 62, 122,
         // 182 over three more frames. Each step returns early, so menu input is ignored until the
         // wipe ends.
         if (pageWipeWidth < 240) {
            pageWipeWidth += 30;
            pageWipeHeight = 2;
            return;
         }

         if (pageWipeHeight < 160) {
            pageWipeWidth = 240;
            pageWipeHeight += 60;
            return;
         }

         pageWipeActive = false;
         menuCursor = 0;
         animationTicks = 0;
         killTarget = -1;
         killCount = -1;
         timeLimitMs = -1;
         timeLeftMs = -1;
         if (noSaveData) {
            resetProgress();
         } else {
            loadGame();
         }

         if (noSaveData) {
            System.gc();
            creditsScroll = 0;
            setState(20);
         } else {
            // The menu is pushed before switching to state 2 so popState can return here.
            // menuPage becomes 4 only after the push, so the saved entry keeps the old value.
            pushState();
            setState(2);
            menuPage = 4;
         }

         noSaveData = false;
         return;
      }

      if (animationTicks == 0) {
         if (confirmPageOpen) {
            drawTextBox(22);
         } else {
            handleMenuNav(menuPage == 2 ? menuCount : 5);
         }

         handleInput(menuPage);
      }

   }

   /**
    * Draws count entries of a rotating menu: entry i shows frame (menuCursor + i) % count from
    * bank positions[i][2] at slot i. While animationTicks is non-zero, entries slide between slot
    * i and slot i + 1, and with length 5 and ticks 3 an entry is 3/5 of the way. A forward move
    * starts entries one slot ahead and slides them back; a backward move slides the previous order
    * forward, so both directions end where the still menu draws.
    */
   public static final void drawAnimatedSprites(Sprite sprite, int[][] positions, int length, int count) {
      animationLength = length;
      if (animationTicks != 0) {
         for(int i = 0; i < count; ++i) {
            int frame = (menuCursor + i) % count;
            if (animationTicks < 0) {
               ++frame;
               if (frame == count) {
                  frame = 0;
               }
            }

            int stepX;
            if (animationTicks > 0) {
               stepX = animationTicks;
            } else {
               stepX = animationLength + animationTicks;
            }

            int stepY;
            if (animationTicks > 0) {
               stepY = animationTicks;
            } else {
               stepY = animationLength + animationTicks;
            }

            // interpolate between this slot and the next one
            sprite.drawFrame(screenGraphics, frame + count * positions[i][2], positions[i][0] + (positions[i + 1][0] - positions[i][0]) * stepX / animationLength, positions[i][1] + (positions[i + 1][1] - positions[i][1]) * stepY / animationLength, 0, 0, 0);
         }

         if (animationTicks > 0) {
            --animationTicks;
         }

         if (animationTicks < 0) {
            ++animationTicks;
         }
      } else {
         for(int i = 0; i < count; ++i) {
            int frame = (menuCursor + i) % count;
            sprite.drawFrame(screenGraphics, frame + count * positions[i][2], positions[i][0], positions[i][1], 0, 0, 0);
         }
      }

      drawHint("", getString(0, 27));
      screenGraphics.setColor(16777215);
   }

   /**
    * Same rotation as drawAnimatedSprites, but the interpolation terms are multiplied by 0, so
    * labels jump to their slots. It also steps animationTicks toward zero.
    */
   public static final void drawSprites(Sprite sprite, int[][] positions, int unused, int count) {
      if (animationTicks != 0) {
         for(int i = 0; i < count; ++i) {
            int frame = (menuCursor + i) % count;
            if (animationTicks < 0) {
               ++frame;
               if (frame == count) {
                  frame = 0;
               }
            }

            sprite.drawFrame(screenGraphics, frame + count * positions[i][2], positions[i][0] + (positions[i + 1][0] - positions[i][0]) * 0, positions[i][1] + (positions[i + 1][1] - positions[i][1]) * 0, 0, 0, 0);
         }

         if (animationTicks > 0) {
            --animationTicks;
         }

         if (animationTicks < 0) {
            ++animationTicks;
         }
      } else {
         for(int i = 0; i < count; ++i) {
            int frame = (menuCursor + i) % count;
            sprite.drawFrame(screenGraphics, frame + count * positions[i][2], positions[i][0], positions[i][1], 0, 0, 0);
         }
      }

      drawHint("", getString(0, 27));
   }

   /**
    * Uses pre-increment, so when savedTop starts at zero the first saved entry goes to slot 1.
    * Every popState needs a matching earlier pushState, or savedTop drops below the saved entries.
    * Also moves the cursor to the first item of the next screen.
    */
   public static final void pushState() {
      ++savedTop;
      savedStates[savedTop] = state;
      savedMenuPages[savedTop] = menuPage;
      savedCursors[savedTop] = menuCursor;
      menuCursor = 0;
   }

   /**
    * Restores state, menuPage and the cursor straight into the fields without calling setState,
    * then drops the top entry.
    */
   public static final void popState() {
      state = savedStates[savedTop];
      menuPage = savedMenuPages[savedTop];
      menuCursor = savedCursors[savedTop];
      --savedTop;
   }

	/**
	 * Acts on the entry under menuCursor of page menu. With the confirm box open, 131072 cancels
	 * and 262144 confirms: id 8 sets state 11, ending run; 21 restarts the stage from scratch; 0
	 * saves and returns to the title. Otherwise 327712 picks: page 2 turns the cursor into
	 * gameMode, page 4 opens state 30 or loads the chapter's mode, and other pages act by entry
	 * id.
	 */
	private static void handleInput(int menu) {
		if (confirmPageOpen) {
			if (isJustPressed(131072)) {
				confirmPageOpen = false;
				frameCount = 0;
				return;
			} else if (isJustPressed(262144)) {
				confirmPageOpen = false;
				if (menuItemIds[menu][menuCursor] == 8) {
					// Written directly, bypassing setState; run sees 11 at the end of its
					// iteration and destroys the MIDlet.
					state = 11;
					return;
				} else if (menuItemIds[menu][menuCursor] == 21) {
					// false means loadObjects starts over from the file, forgetting removed
					// objects.
					reloadStage(false);
					return;
				} else if (menuItemIds[menu][menuCursor] == 0) {
					bgImage = null;
					resetGame();
					saveGame();
					syncRecord(true);
					setState(2);
					return;
				}

			}
		} else if (isJustPressed(327712)) {
			if (menu == 2) {
				// popState restores the saved menu before state 9 is set.
				gameMode = menuCursor;
				System.gc();
				popState();
				setState(9);
				keepProgress = true;
				resetGame();
				stopAllAudio();
				return;
			} else if (menu == 4) {
				if (menuCursor == 0) {
					setState(30);
					return;
				}
				if (menuCursor == 1) {
					gameMode = Tickable.chapterModes[chapter];
					System.gc();
					setState(9);
					keepProgress = true;
					resetGame();
					stopAllAudio();
				}
				return;
			}

			switch (menuItemIds[menu][menuCursor]) {
			case 0:
				confirmPageOpen = true;
				return;
			case 3:
				// Id 3 starts the page wipe; updateGameMenu finishes it and then loads the save.
				pageWipeActive = true;
				pageWipeWidth = 0;
				pageWipeHeight = 0;
				return;
			case 6:
				menuCursor = 0;
				setState(5);
				return;
			case 7:
				setState(6);
				return;
			case 8:
				confirmPageOpen = true;
				return;
			case 10:
				if (debugFlag) {
					altShopList = true;
					setState(38);
				}
				break;
			case 20:
				setState(8);
				playModeMusic();
				return;
			case 21:
				confirmPageOpen = true;
				return;
			// On menu page 0 this item opens state 3. Elsewhere it toggles sound, and currentTrack is
			// set to -1 when sound is turned off.
			case 35:
				if (menu == 0) {
					menuCursor = 0;
					setState(3);
					return;
				}
				audioEnabled = !audioEnabled;
				frameCount = 0;
				if (!audioEnabled) {
					stopAllAudio();
					currentTrack = -1;
					return;
				}
				if (audioEnabled) {
					if (menu == 1) {
						playSound(1, 14, 1);
						return;
					}
					playSound(0, 0, -1);
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	
	private static void drawSoundSettings() {
		screenGraphics.setClip(0, 0, 240, 320);
		fillScreen(0);
		drawColoredText(screenGraphics, 0xffffff, getString(0, 4), 120, 30, Graphics.TOP | Graphics.HCENTER);
		drawText(screenGraphics, getString(0, 35) + ":" + (audioEnabled ? getString(0, 33) : getString(0, 34)),
				120, 50, Graphics.TOP | Graphics.HCENTER);
		drawHint(getString(0, 28), getString(0, 30));
		// The select key toggles sound here, and 131072 returns to previousState.
		if (isJustPressed(327712)) {
			audioEnabled = !audioEnabled;
			if (!audioEnabled) {
				stopAllAudio();
				return;
			}
			playSound(0, 0, -1);
			return;
		}
		if (isJustPressed(131072)) {
			setState(previousState);
			menuCursor = 0;
		}
	}
	
	/**
	 * State 0: allocates the sprite table, sets the font, unpacks the sounds and moves to the logo
	 * (1). initFont uses screenGraphics, which paint stored before dispatching.
	 */
	private static void initGame() throws Exception {
		sprites = new Sprite[39];
		initFont();
		loadSounds();
		setState(1);
	}

	/**
	 * State 25: clears the stage and returns to the title with the cursor at the top.
	 */
	public static final void restart() {
		menuCursor = 0;
		resetGame();
		setState(2);
	}

	/**
	 * State 24: plays the wave fade prepared by createBuffers for 60 frames, then resets to town
	 * mode and returns to the title through state 25.
	 */
	private static void updateEnd() {
		drawFade(screenGraphics);
		if (frameCount >= 60) {
			resetGame();
			gameMode = 0;
			menuCursor = 0;
			setState(25);
		}
	}

	private static void createBuffers() {
		if (fadeImage == null) {
			fadeImage = Image.createImage(240, 320);
		}
		// screenGraphics and GameObject.graphics both draw into fadeImage, which is created once and
		// reused. The fade starts again from zero amplitude, rising.
		GameObject.graphics = screenGraphics = fadeImage.getGraphics();
		// screenGraphics stays on fadeImage for the rest of this paint; the next paint stores the
		// real Graphics again.
		drawScene();
		fadeAmplitude = 0;
		fadePhase = 0;
		fadeIn = true;
	}

	// Draws the buffered screen line by line with a wavy horizontal shift.
	private static void drawFade(Graphics g) {
		if (fadeIn)
			fadePhase += 10;
		else
			fadePhase -= 10;

		// fadeAmplitude moves in steps of 8 and stays a multiple of 8, so it stops at exactly 256 after
		// 32 rising frames and at exactly 0 when falling.
		if (fadeIn && fadeAmplitude < 256)
			fadeAmplitude += 8;
		else if (!fadeIn && fadeAmplitude > 0)
			fadeAmplitude -= 8;

		Image image = fadeImage;
		for (int y = 0; y < 320; ++y) {
			// fadeAmplitude scales the wave amplitude, so at 0 every row is drawn unshifted; fadePhase
			// moves the phase so the wave travels from frame to frame.
			int offset = sinOf(y * 8 + fadePhase) * fadeAmplitude * 30 >> 16;
			g.setClip(0, y, 240, 1);
			g.drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
			// Each row is drawn shifted by offset, and the part pushed off one side is drawn again
			// from the other side, so no gap shows. With offset 10 the row is drawn at 10 and its
			// last 10 pixels fill x 0 to 9.
			if (offset > 0) {
				g.setClip(0, y, offset, 1);
				g.drawImage(image, offset - 240, 0, Graphics.TOP
						| Graphics.LEFT);
			} else {
				g.setClip(240 + offset, y, -offset, 1);
				g.drawImage(image, offset + 240, 0, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	private static void drawCurtain() {
		// curtainHeight moves toward curtainTarget by at most 20 per call and snaps once it is within 20. With
		// curtainTarget 50 and curtainHeight 0 it goes 20, 40, 50.
		if (curtainTarget != curtainHeight) {
			int change = curtainTarget - curtainHeight;
			if (change > -20 && change < 20)
				curtainHeight = curtainTarget;
			else
				curtainHeight += (change > 0 ? 20 : -20);				 
		}
		if(!noCurtain) {
			screenGraphics.setClip(0, 0, 240, 320);
			// Two black bars of height curtainHeight close in from the top and the bottom.
			if (curtainHeight > 0) {
				screenGraphics.setColor(0x00);
				screenGraphics.fillRect(0, 0, 240, curtainHeight);
				screenGraphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
			}
		}
	}

	/**
	 * Per-stage effects: combo state is cleared and effectObject is recreated from sprites[7]
	 * (loaded at step 35) playing action 3 at 240,110, on the right edge.
	 */
	private static void initStage() {
		comboCount = 0;
		effectObject = null;
		effectObject = new GameObject();
		effectObject.sprite = sprites[7];
		effectObject.play(3);
		effectObject.x = 240;
		effectObject.y = 110;
		effectTimer = 0;
		comboHits= 0;
		lastHitTime= 0L;
		lastHitEnemy = null;
	}

	/**
	 * Draws effectObject while effectTimer is positive, one frame less each HUD call.
	 */
	private static void updateEffects() {
		if (effectTimer > 0) {
			effectObject.setOffset(0, 0);
			effectObject.draw();
			effectTimer--;
		}
	}

	/**
	 * Combo counter. It resets after 2000 ms without a hit and from 2 hits draws digit animations
	 * of sprites[15] from x 158, followed by animation 10. Tens are skipped when both hundreds and
	 * tens are zero. For 123 hits the digits sit at 158, 173 and 188 and the label at 218; for 7
	 * hits the digit is at 173 and the label at 203.
	 */
	private static void drawTimer() {
		int second = (int)(frameStartMs-lastHitTime);
		// The combo count resets once more than 2000 ms have passed since lastHitTime.
		if(second > 2000) {
			comboHits = 0;
		}
		if (comboHits > 1) {
			int hundreds = comboHits / 100;
			int tens = (comboHits % 100) / 10;
			int units = comboHits % 10;
			if (comboChanged > 0) {
				int step = 0;
				if (hundreds != 0) {
					step = 15;
					sprites[15].drawAnimation(screenGraphics, hundreds, 0, 70+68+20, 70, 0,0, 0);
				}
				if (hundreds != 0 || tens != 0) {
					sprites[15].drawAnimation(screenGraphics, tens, 0, (70 + 68 + 20+ step), 70, 0,
							0, 0);
				}
				sprites[15].drawAnimation(screenGraphics, units, 0, (70 + 68 + 20 + step + 15),70, 0, 0, 0);
				sprites[15].drawAnimation(screenGraphics, 10, 0, (70 + 68 + 20 + step + 15 + 30), 70, 0,0, 0);
				comboChanged = 0;
			} else {
				int step = 0;
				if (hundreds != 0) {
					step = 15;
					sprites[15].drawAnimation(screenGraphics, hundreds, 0, 70+ 68 + 20, 70, 0,0, 0);
				}
				if (hundreds != 0 || tens != 0) {
					sprites[15].drawAnimation(screenGraphics, tens, 0, (70 + 68 + 20+ step), 70, 0,0, 0);
				}
				sprites[15].drawAnimation(screenGraphics, units, 0, (70 + 68 + 20 + step + 15),70, 0, 0, 0);
				sprites[15].drawAnimation(screenGraphics, 10, 0, (70 + 68 + 20 + step + 15 + 30), 70, 0,0, 0);
			}
		}
	}

	private static void drawScores() {
		if (timeLeftMs > 0) {
			// timeLeftMs is in milliseconds and is truncated to seconds; 30999 shows 30 in red.
			int sec = timeLeftMs / 1000;
			int color = sec > 30 ? 0x000000 : 0xff0000;
			drawColoredText(screenGraphics, color, String.valueOf(sec), 120, 106,
					Graphics.TOP | Graphics.HCENTER);
			screenGraphics.drawLine(102, 106, 141, 106);
			screenGraphics.drawLine(102, 107, 141, 107);
			screenGraphics.drawLine(102, 105, 141, 105);
		}
		// The kill counter shows only while a goal is set.
		if (killTarget > 0) {
			drawColoredText(screenGraphics, 0xffffff, killCount + " / "+ killTarget, 5, 290,
					Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	/**
	 * Modes 2 to 6 show strings 319 to 323 at y 85; mode 7 reuses 323 at y 45.
	 */
	private static void drawStageName() {
		switch (gameMode) {
		case 2:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 319),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 3:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 320),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 4:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 321),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 5:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 322),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 6:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 323),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 7:
			drawWrappedLines(screenGraphics, 0xFF7A2D, getString(0, 323),
					120, 45, Graphics.TOP | Graphics.HCENTER, 230, 6);
			break;
		default:
			break;
		}
	}

	private static void drawHpBar() {
		if (lastHitEnemy != null) {
			// enemies without their own maximum use a per-type default
			int HPMatPower = lastHitEnemy.maxHp;
			if (HPMatPower <= 0) {
				switch (lastHitEnemy.type) {
				case 7:
					HPMatPower = 3000;
					break;
				case 8:
					HPMatPower = 1250;
					break;
				case 9:
					HPMatPower = 900;
					break;
				case 10:
					HPMatPower = 900;
					break;
				case 11:
					HPMatPower = 7000;
					break;
				case 12:
					HPMatPower = 7000;
					break;
				case 13:
					HPMatPower = 4000;
					break;
				case 16:
					HPMatPower = 7000;
					break;
				case 21:
					HPMatPower = 900;
					break;
				case 22:
					HPMatPower = 900;
					break;
				default:
					HPMatPower = GameObject.defaultMaxHp[fallbackHpType];
					break;
				}
			}
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(4, 79, 61, 11);
			// Green above half the maximum, flashing red and white on alternate frames below it.
			// The width is hp * 60 / maximum, so 450 of 900 gives 30 pixels.
			if (lastHitEnemy.hp > (HPMatPower >> 1)) {
				screenGraphics.setColor(0x00ff00);
			} else {
				screenGraphics.setColor(((frameCount % 2) == 0) ? 0xff0000 : 0xffffff);
			}
			screenGraphics.fillRect(5, 80, (lastHitEnemy.hp * 60) / HPMatPower, 10);
		}

	}

	/**
	 * Applies one consumable. Index 6 skips the count check and adds 10 to 98 gold. Indexes 0 to 2
	 * heal 100, 300 and 500. It returns true when something was applied.
	 */
	public static final boolean useItem(int i) {
		boolean b = false;
		if (i == 6) {
			bankGold += randomRange(10, 99);
			b = true;
		} else {
			if (itemCounts[i] > 0) {
				switch (i) {
				case 0:
					currentHp += 100;
					break;
				case 1:
					currentHp += 300;
					break;
				case 2:
					currentHp += 500;
					break;
				// Items 3 to 5 heal 30, 50 and 80 percent of playerMaxHp; with playerMaxHp 1000, item
				// 4 adds 500.
				case 3:
					currentHp += (playerMaxHp * 3) / 10;
					break;
				case 4:
					currentHp += (playerMaxHp * 5) / 10;
					break;
				case 5:
					currentHp += (playerMaxHp * 8) / 10;
					break;
				case 6:
					bankGold += randomRange(50, 150);
					break;
				default:
					break;
				}
				// Healing is capped at playerMaxHp. With no items left nothing changes and false is
				// returned.
				if (currentHp > playerMaxHp) {
					currentHp = playerMaxHp;
				}
				b = true;
				itemCounts[i]--;
			}
		}
		return b;
	}

	/**
	 * In-play HUD: effects, enemy hp, combo, timer and kills, stage name and message countdown,
	 * then the player's hp bar, experience bar and the active hero's energy bar, hero and
	 * learned-skill icons, quick items, the bonus icon and the special-attack prompt. It also
	 * clamps currentHp and playerExp to their maxima.
	 */
	private static void drawHud() {
		if (currentHp > playerMaxHp) {
			currentHp = playerMaxHp;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		updateEffects();
		drawHpBar();
		drawTimer();
		drawScores();
		drawStageName();
		drawMessage();
		if (!hideHud) {
			drawHintColored(getString(0, 51), "", 0xff0000);
			sprites[11].drawFrame(screenGraphics, 25, 0, 320, 0, 0, 0);
		}
		int y;
		int i = 0;
		// Only rows 3 to 8 are drawn, and redBarColors is indexed from 0. The bar length is currentHp
		// * 68 / playerMaxHp minus the row, so at half hp row 3 ends at x 78.
		for (y = 0; y < 12; y++) {
			if (y < 3 || y >= (3 + 6)) {
				continue;
			}
			screenGraphics.setColor(redBarColors[0][y - 3]);
			if (currentHp > 0) {
				if ((y == 3) || (y == 4) || (y == 5)) {
					screenGraphics.setClip(47, 32 + y, 47 - y + (playerMaxHp * 68) / playerMaxHp,
							32 + y);
					screenGraphics.drawLine(47, 32 + y, 47 - y + (currentHp * 68)/ playerMaxHp, 32 + y);
				}
				if (y == 6) {
					screenGraphics.setClip(49, 32 + y, 47 - y + (playerMaxHp * 68) / playerMaxHp,
							32 + y);
					screenGraphics.drawLine(49, 32 + y, 47 - y + (currentHp * 68)/ playerMaxHp, 32 + y);
				}
				if (y == 7) {
					screenGraphics.setClip(50, 32 + y, 47 - y + (playerMaxHp * 68) / playerMaxHp,
							32 + y);
					screenGraphics.drawLine(50, 32 + y, 47 - y + (currentHp * 68)/ playerMaxHp, 32 + y);
				}
				if (y == 8) {
					screenGraphics.setClip(51, 32 + y, 47 - y + (playerMaxHp * 68) / playerMaxHp,
							32 + y);
					screenGraphics.drawLine(51, 32 + y, 47 - y + (currentHp * 68)/ playerMaxHp, 32 + y);
				}
			}
		}
		// The experience bar repeats the player layout 11 pixels lower and scales by playerExpNeeded.
		for (y = 0; y < 12; y++) {
			if (y >= 3 && y < (3 + 6)) {
				screenGraphics.setColor(greenBarColors[0][y - 3]);
				if (playerExp > 0) {
					if ((y == 3) || (y == 4) || (y == 5)) {
						screenGraphics.setClip(47, 32 + 11 + y, 47 - y + (playerExpNeeded * 68)/ playerExpNeeded, 32 + 11 + y);
						screenGraphics.drawLine(47, 32 + 11 + y, 47 - y + (playerExp * 68) / playerExpNeeded,32 + 11 + y);
					}
					if (y == 6) {
						screenGraphics.setClip(49, 32 + 11 + y, 47 - y + (playerExpNeeded * 68)/ playerExpNeeded, 32 + 11 + y);
						screenGraphics.drawLine(49, 32 + 11 + y, 47 - y + (playerExp * 68) / playerExpNeeded,32 + 11 + y);
					}
					if (y == 7) {
						screenGraphics.setClip(50, 32 + 11 + y, 47 - y + (playerExpNeeded * 68)/ playerExpNeeded, 32 + 11 + y);
						screenGraphics.drawLine(50, 32 + 11 + y, 47 - y + (playerExp * 68) / playerExpNeeded,32 + 11 + y);
					}
					if (y == 8) {
						screenGraphics.setClip(51, 32 + 11 + y, 47 - y + (playerExpNeeded * 68)/ playerExpNeeded, 32 + 11 + y);
						screenGraphics.drawLine(51, 32 + 11 + y, 47 - y + (playerExp * 68) / playerExpNeeded,32 + 11 + y);
					}
				}
			}
			if (playerExp > playerExpNeeded) {
				playerExp = playerExpNeeded;
			}
		}
		screenGraphics.setClip(0, 0, 240, 320);
		for (y = 0; y < 12; y++) {
			if (y < 3 || y >= (3 + 6)) {
				continue;
			}
			screenGraphics.setColor(blueBarColors[0][y - 3]);
			if (GameObject.heroIndex == 0 ) {
				if (energy[0]> 0) {
					// The bonus bar is at most 96 pixels, energy scaled against maxEnergy
					// of the current hero.
					screenGraphics.drawLine(0 + 13 + 5,288+y, 13 + 5 + (energy[0] * 96) / maxEnergy[GameObject.heroIndex], 288+y);
				}
			} else if ( GameObject.heroIndex == 1) {
				if (energy[1] > 0) { 
					screenGraphics.drawLine(0 + 13 + 5,288+y, 13 + 5 + (energy[1] * 96) / maxEnergy[GameObject.heroIndex], 288+y);
				}
			} else if (GameObject.heroIndex == 2) {
				if (energy[2] > 0) {
					screenGraphics.drawLine(0 + 13 + 5,288+y, 13 + 5 + (energy[2] * 96) / maxEnergy[GameObject.heroIndex], 288+y);
				}
			}
		}

		// The HUD frame, sprites[21] frame 0, is drawn at the origin outside town; load step 32
		// leaves that sprite null in town.
		if (gameMode != 0) {
			sprites[21].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		}

		if (GameObject.heroIndex == 0 ) {
			// Hero icons are frames 39, 40 and 41 at x 155; learned-skill icons follow at 185 and
			// 215.
			sprites[20].drawFrame(screenGraphics, 39, 130 + 5 + 20, 290, 0, 0, 0);
			if (hero0Row15Learned) {
				sprites[20].drawFrame(screenGraphics, 30, 185, 290, 0, 0, 0);
			}
			if (hero0Row16Learned) {
				sprites[20].drawFrame(screenGraphics, 31, 215, 290, 0, 0, 0);
			}
		} else if ( GameObject.heroIndex ==1) {
			sprites[20].drawFrame(screenGraphics, 40, 130 + 5 + 20, 290, 0, 0, 0);
			if (hero1Row15Learned) {
				sprites[20].drawFrame(screenGraphics, 33, 185, 290, 0, 0, 0);
			}
			if (hero1Row16Learned) {
				sprites[20].drawFrame(screenGraphics, 34, 215, 290, 0, 0, 0);
			}
		} else if (GameObject.heroIndex ==2) {
			sprites[20].drawFrame(screenGraphics, 41, 130 + 5 + 20, 290, 0, 0, 0);
			if (hero2Row15Learned) {
				sprites[20].drawFrame(screenGraphics, 36, 185, 290, 0, 0, 0);
			}
			if (hero2Row16Learned) {
				sprites[20].drawFrame(screenGraphics, 37, 215, 290, 0, 0, 0);
			}
		}
		// selected items from slots 0..2 and 3..5
		if ((quickFlatHealItem != 6) && (quickFlatHealItem < 3)) {
			if (itemCounts[quickFlatHealItem] > 0) {
				sprites[20].drawFrame(screenGraphics, 19 + quickFlatHealItem, 64, 21, 0, 0, 0);
			}
		}
		if ((quickPercentHealItem != 6) && (quickPercentHealItem >= 3)) {
			if (itemCounts[quickPercentHealItem] > 0) {
				sprites[20].drawFrame(screenGraphics, 19 + quickPercentHealItem, 64, 21, 0, 0, 0);
			}
		}
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawString("1", 74, 19, 0);
		// the icon blinks while the bonus time is between 10 and 20 seconds
		if (!GameObject.bonusActive && ((frameStartMs - GameObject.bonusStart < 10000L) || (frameStartMs	- GameObject.bonusStart > 20000L))) {
			sprites[20].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
		} else if ((frameStartMs - GameObject.bonusStart >= 10000L)
				&& ((frameStartMs - GameObject.bonusStart <= 20000L))) {
			if ((frameStartMs) % 2L == 0L) {
				sprites[20].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
			}
		}
		// The cut-in state spends the charge.
		if (state == 44) {
			specialCharge = 0;
		}
		if (state == 8) {
			// In state 8, specialCharge rises only on ticks where frameStartMs is a multiple of 10, and it
			// stops at 60.
			if ((frameStartMs % 10L) == 0L) {
				if (specialCharge < 60) {
					specialCharge++;
				}
			}
		}
		if ((GameObject.heroIndex ==0)
				&& (state != 14)) {
			// bonusAnimPending is armed while specialCharge is below 60, so action 14 plays once after
			// reaching 60. It is cleared after action 14 finishes and 15 is set.
			if (specialCharge < 60) {
				bonusAnimPending = true;
			} else if (energy[0]>= 90
					&& hero0SpecialLearned) { 
				uiObject.sprite.drawFrame(screenGraphics, 79, 0, 281, 0, 0, 0);
			}
			if (specialCharge== 60&& bonusAnimPending
					&& energy[0]>= 90
					&& hero0SpecialLearned) { 
				uiObject.play(14);
				uiObject.x = 0;
				uiObject.y = 290;
				if (uiObject.isActionDone()) {
					uiObject.play(15);
					uiObject.x = 0;
					uiObject.y = 290;
					bonusAnimPending = false;
				}
				uiObject.setOffset(0, 0);
				uiObject.draw();
				return;
			}
		} else if (( GameObject.heroIndex ==1)
				&& (state != 14)) {
			if (specialCharge < 60) {
				bonusAnimPending = true;
			} else if (energy[1] >= 90
					&& hero1SpecialLearned) { 
				uiObject.sprite.drawFrame(screenGraphics, 79, 0, 281, 0, 0, 0);
			}
			if (specialCharge== 60&& bonusAnimPending
					&& energy[1]>= 90
					&& hero1SpecialLearned) {
				uiObject.play(14);
				uiObject.x = 0;
				uiObject.y = 290;
				if (uiObject.isActionDone()) {
					uiObject.play(15);
					uiObject.x = 0;
					uiObject.y = 290;
					bonusAnimPending = false;
				}
				uiObject.setOffset(0, 0);
				uiObject.draw();
				return;
			}
		} else if (GameObject.heroIndex == 2
				&& (state != 14)) {
			if (specialCharge < 60) {
				bonusAnimPending = true;
			} else if (energy[2]>= 90&& hero2SpecialLearned) {
				uiObject.sprite.drawFrame(screenGraphics, 79, 0, 281, 0, 0, 0);
			}
			if (specialCharge== 60&& bonusAnimPending
					&& energy[2]>= 90
					&& hero2SpecialLearned) {
				uiObject.play(14);
				uiObject.x = 0;
				uiObject.y = 290;
				if (uiObject.isActionDone()) {
					uiObject.play(15);
					uiObject.x = 0;
					uiObject.y = 290;
					bonusAnimPending = false;
				}
				uiObject.setOffset(0, 0);
				uiObject.draw();
			}
		}
	}

	/**
	 * Sets one of four reward flags when objects of types 11, 27, 20 or 25 reach the given action.
	 * For type 0 objects it draws up to five popups at the top of the object's box, animation 23
	 * for value 300 and 22 otherwise, and clears each popup after four frames.
	 */
	private static void applyBonus(GameObject obj) {
		if (obj.type == 11 && obj.action == 4) {
			GameObject.rewards[0] = 1;
		} else if (obj.type == 27 && obj.action == 4) {
			GameObject.rewards[1] = 1;
		} else if (obj.type == 20 && obj.action == 5) {
			GameObject.rewards[2] = 1;
		} else if (obj.type == 25 && obj.action == 4) {
			GameObject.rewards[3] = 1;
		}

		if (obj.type == 0) {
			// floating popups are shown for four frames and then cleared
			for (int index = 0; index < 5; index++) {
				if (obj.popupValues[index] != 0) {
					if (obj.popupFrames[index] >= 4) {
						obj.popupValues[index] = 0;
						obj.popupFrames[index] = 0;
					} else {
						if (obj.popupValues[index] == 300) {
							sprites[15].drawAnimation(screenGraphics, 23, obj.popupFrames[index]++,obj.x - camX, obj.box[1] - camY, 0, 0, 0);
						} else {
							sprites[15].drawAnimation(screenGraphics, 22, obj.popupFrames[index]++,obj.x - camX, obj.box[1] - camY, 0, 0, 0);
						}
					}
				}
			}
		}

	}

	private static void loadSprites(int step) throws Exception {
		// Steps 0 to 3 run in order. 0 opens "/22" and 1 closes it, so levelSpriteIds is read between
		// them.
		if (step == 0) {
			openResource("/22");
			final byte[] ids = levelSpriteIds;
			if (gameMode == 0) {
				bottomTileSprite = null;
			} else {
				// levelSpriteIds holds two ids per level: the background at 2*level and the container
				// at 2*level+1, where -1 means none.
				bottomTileSprite = loadSprite(ids[2 * gameMode + 0]);
			}
		} else if (step == 1) {
			if (gameMode == 0) {
				topTileSprite = null;
			} else {
				if (levelSpriteIds[2 * gameMode + 1] != -1) {
					topTileSprite = loadSprite(levelSpriteIds[2* gameMode + 1]);
				}
			}
			needDrawTiles = true;
			closeResource();
		} else if (step == 2) {
			// Step 2 prepares image set 0 of the bottom tile sprite, which drawBottomTile draws
			// from.
			if (bottomTileSprite != null) {
				bottomTileSprite.imageSet = 0;
				bottomTileSprite.setup(0, 0, -1, -1);
				bottomTileSprite.prepare();
			}
		} else if (step == 3) {
			if (topTileSprite != null) {
				final byte[] frameIds = levelImageSets;
				int index = 2 * gameMode + 1;

				// Only the first image of the chosen set becomes tileSheet; the sprite reference
				// is then dropped.
				topTileSprite.imageSet = frameIds[index];
				topTileSprite.setup(topTileSprite.imageSet, 0, -1, -1);
				topTileSprite.prepare();
				tileSheet = topTileSprite.images[topTileSprite.imageSet][0];
				topTileSprite = null;
			}
		}
		System.gc();
	}

	private static void freeImages() {
		tileSheet = null;
		System.gc();
	}	

	/**
	 * mapImage size depends on the mode: 260 by 340 for mode 8, 240 by 180 for mode 4 and 240 by
	 * 165 otherwise. It is only created when null; load step 1 sets it to null, so every load
	 * makes a new one.
	 */
	private static void createImages() {
		if (mapImage == null) {
			if (gameMode == 8) {
				mapImage = Image.createImage(260, 320 + 20);
			} else if (gameMode == 4) {
				mapImage = Image.createImage(240, 320 - 140);
			} else {
				mapImage = Image.createImage(240, 320 - 155);
			}
			cellMap = new int[13][17];
		}
		if (mapGraphics == null) {
			mapGraphics = mapImage.getGraphics();
		}
		needDrawTiles = true;
	}

	/**
	 * Keeps mapImage filled with overlay tiles around view position x, y (in overlay pixels) and
	 * draws it. The visible tile range is compared with the range drawn last time: a small move
	 * draws only the new columns or rows, while a jump or needDrawTiles redraws the whole range.
	 */
	private static void updateScroll(int x, int y) {
		// For negative y, 20 is taken off before dividing so the start row rounds down: y = -5
		// gives row -1 instead of 0. The value is restored before the end row is computed.
		if (y < 0) {
			y = y - 20;
		}
		int startColumn;
		int drawStartColumn = startColumn = x / 20;
		int endColumn;
		// x = 100 covers columns 5 to 16.
		int drawEndColumn = endColumn = (x + 240 - 1) / 20;
		int startRow = y / 20;

		if (y < 0) {
			y = y + 20;
		}
		int endRow = (y + 320 - 1) / 20;

		if (startColumn < 0) {
			startColumn = 0;
			drawStartColumn = 0;
		} else if (startColumn > overlayWidth - 1) {
			startColumn = overlayWidth - 1;
		}

		// Levels whose mapTypeByMode entry is 3 keep a negative start row.
		if ((startRow < 0) && !(mapTypeByMode[gameMode] == 3)) {
			startRow = 0;
		} else if (startRow > overlayHeight - 1) {
			startRow = overlayHeight - 1;
		}

		// only the newly exposed columns and rows are drawn unless the view jumped
		if (!needDrawTiles && (startColumn != cellLeft || endColumn != cellRight)) {
			if (endColumn < cellLeft || startColumn > cellRight) {
				needDrawTiles = true;
			} else if (startColumn < cellLeft) {
				drawStartColumn = cellLeft;
				fillTileRange(startColumn, startRow, cellLeft - 1, endRow);
			} else if (endColumn > cellRight) {
				drawEndColumn = cellRight;
				fillTileRange(cellRight + 1, startRow, endColumn, endRow);
			}
		}

		if (!needDrawTiles && (startRow != cellTop || endRow != cellBottom)) {
			if (endRow < cellTop || startRow > cellBottom) {
				needDrawTiles = true;
			} else if (startRow < cellTop) {
				fillTileRange(drawStartColumn, startRow, drawEndColumn,
						cellTop - 1);
			} else if (endRow > cellBottom) {
				fillTileRange(drawStartColumn, cellBottom + 1, drawEndColumn,
						endRow);
			}
		}

		if (needDrawTiles) {
			needDrawTiles = false;
			fillTileRange(startColumn, startRow, endColumn, endRow);
		}

		cellLeft = startColumn;
		cellTop = startRow;
		cellRight = endColumn;
		cellBottom = endRow;

		drawWrappedMap(x,y);
	}

    /**
     * Draws overlay tiles for columns x1..x2 and rows y1..y2 into the ring at (x % 13, y % 17),
     * mapping each row through the segment scheme when segmentIndex is 0 or more. Town mode
     * records ring cells but draws nothing.
     */
    private static void fillTileRange(int x1, int y1, int x2, int y2) {
        for (int y = y1; y <= y2; ++y) {
            int ty = y % 17;
            int row;
            if (segmentIndex < 0) {
                row = y;
            } else {
                // advance to the next 20-row overlay segment once the range moves above it
                if (y < segmentTop) {
                    prevSegmentIndex = segmentIndex;
                    if (segmentLimit >= 0 && segmentLimit <= segmentIndex) {
                        // Once the segment index reaches segmentLimit it stays there, and
                        // camStepY grows by the overshoot instead.
                        segmentOvershoot += segmentIndex - segmentLimit + 1;
                        segmentIndex = segmentLimit;
                    } else {
                        segmentIndex++;
                    }
                    segmentTop -= 20;
                }
                if (y >= segmentTop && y < segmentTop + 20) {
                    // Overlay segments are counted from the bottom of the layer. With
                    // overlayHeight 100 (five segments) and segmentIndex 0, a y in the current
                    // segment with y % 20 = 3 uses row 83.
                    row = y % 20 + (overlayHeight / 20 - 1 - segmentIndex) * 20;
                } else {
                    row = y % 20 + (overlayHeight / 20 - 1 - prevSegmentIndex) * 20;
                }
                if (row < 0 && (row %= 20) < 0) {
                    row += 20;
                }
            }
            for (int x = x1; x <= x2; ++x) {
                int tx = x % 13;
                if (mapTypeByMode[gameMode] == 3) {
                    if (ty < 0) {
                        ty += 17;
                    }
                    cellMap[tx][ty] = x + row * overlayWidth;
                }
                if (gameMode == 0) continue;
                GameScreen.drawTopTile(mapGraphics, tx * 20, ty * 20, x + row * overlayWidth);
            }
        }
    }

    /**
     * Draws bottom-layer tiles straight to the screen for every tile overlapping the view, tile tx
     * at tx * 20 - x. With x = 30, tile columns 1 to 13 are drawn and the first starts at x -10.
     */
    private static void drawMapTiles(int x, int y) {
        if (y < 0) {
            y -= 20;
        }
        int tx = x / 20;
        int ty = y / 20;
        int txe = (x + 239) / 20;
        setClipRect(0, 0, 240, 320);
        if (y < 0) {
            y += 20;
        }
        int tye = (y + 319) / 20;
        int px = tx * 20 - x;
        for (int tileX = tx; tileX <= txe; ++tileX) {
            int py = ty * 20 - y;
            for (int tileY = ty; tileY <= tye; ++tileY) {
                if (mapTypeByMode[gameMode] == 3) {
                    int ringRow = tileY % 17;
                    if (ringRow < 0) {
                        ringRow += 17;
                    }
                    GameScreen.drawBottomTile(screenGraphics, px, py, cellMap[tileX % 13][ringRow]);
                } else {
                    GameScreen.drawBottomTile(screenGraphics, px, py, tileX + tileY * mapWidth);
                }
                py += 20;
            }
            px += 20;
        }
    }

    /**
     * mapImage is a ring of 13 by 17 tiles, 260 by 340 pixels, and the 240 by 320 view is cut
     * into one, two or four pieces where it crosses the ring edges. With x = 100, sx is 100 and ex
     * is 80, so columns 100..259 fill the left 160 pixels and columns 0..79 are placed at 160.
     */
    private static void drawWrappedMap(int x, int y) {
        if (y < 0) {
            y = y % 340 + 340;
        }
        int sx = x % 260;
        int sy = y % 340;
        int ex = (x + 240) % 260;
        int ey = (y + 320) % 340;
        if (ex > sx) {
            if (ey > sy) {
                GameScreen.drawWrapRegion(sx, sy, 240, 320, 0, 0);
            } else {
                GameScreen.drawWrapRegion(sx, sy, 240, 320 - ey, 0, 0);
                GameScreen.drawWrapRegion(sx, 0, 240, ey, 0, 320 - ey);
            }
        } else if (ey > sy) {
            GameScreen.drawWrapRegion(sx, sy, 240 - ex, 320, 0, 0);
            GameScreen.drawWrapRegion(0, sy, ex, 320, 240 - ex, 0);
        } else {
            GameScreen.drawWrapRegion(sx, sy, 240 - ex, 320 - ey, 0, 0);
            GameScreen.drawWrapRegion(sx, 0, 240 - ex, ey, 0, 320 - ey);
            GameScreen.drawWrapRegion(0, sy, ex, 320 - ey, 240 - ex, 0);
            GameScreen.drawWrapRegion(0, 0, ex, ey, 240 - ex, 320 - ey);
        }
    }

    /**
     * Only mode 8 offsets the source column; the others draw mapImage from its left edge and shift
     * it only vertically.
     */
    private static void drawWrapRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        if (gameMode == 8) {
            screenGraphics.drawImage(mapImage, dstX - srcX, dstY - srcY, 0);
        } else {
            screenGraphics.drawImage(mapImage, 0, dstY - srcY, 0);
        }
    }

    /**
     * Tile id 255 is empty. Tiles are 20 by 20 and read row by row from the sheet, so tile 15 in a
     * 240-wide sheet comes from x 60, y 20. Flip bit 1 gives TRANS_MIRROR (2), bit 2 adds
     * TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3); anchor 20 is TOP|LEFT.
     */
    private static void drawTopTile(Graphics g, int x, int y, int index) {
        if (overlayLayer == null) {
            return;
        }
        if ((overlayLayer[index] & 255) != 255) {
            int transform = 0;
            int tile = overlayLayer[index] & 255;
            int flips = overlayFlips[index >> 2] & 255;
            // two flip bits per tile, four tiles per byte
            int bits = flips >> (3 - (index & 3) << 1) & 3;
            if (bits != 0) {
                if ((bits & 1) != 0) {
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            int srcX = tile * 20 % tileSheet.getWidth();
            int srcY = tile * 20 / tileSheet.getWidth() * 20;
            g.drawRegion(tileSheet, srcX, srcY, 20, 20, transform, x, y, 20);
        }
    }

    /**
     * Out-of-range indexes are logged and skipped. Each bottom tile is a separate image of
     * bottomTileSprite, drawn whole with the same flip rule as the overlay.
     */
    private static void drawBottomTile(Graphics g, int x, int y, int index) {
        if (index < 0 || index >= bottomLayer.length) {
            System.out.println("invalid bottom map index : " + index);
            return;
        }
        if ((bottomLayer[index] & 255) != 255) {
            int transform = 0;
            int tile = bottomLayer[index] & 255;
            int flips = bottomFlips[index >> 2] & 255;
            // two flip bits per tile, four tiles per byte
            int bits = flips >> (3 - (index & 3) << 1) & 3;
            if (bits != 0) {
                if ((bits & 1) != 0) {
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            g.drawRegion(GameScreen.bottomTileSprite.images[GameScreen.bottomTileSprite.imageSet][tile], 0, 0, 20, 20, transform, x, y, 20);
        }
    }

    /**
     * Reuses the most recently freed slot before growing objectCount; when the table is full the
     * object is not added. saveSlot -98 marks an object without a save slot, and loadObjects sets
     * the real slot right after adding map objects.
     */
    public static final void addObject(GameObject obj) {
        obj.saveSlot = -98;
        if (freeCount > 0) {
            objects[freeSlots[--freeCount]] = obj;
            return;
        }
        if (objectCount >= maxObjects) {
            return;
        }
        objects[objectCount++] = obj;
    }

    /**
     * Releases the object, empties its slot and pushes the slot onto freeSlots. A map object also
     * gets -99 in objectStates, so a reload leaves it out; objectCount is not reduced.
     */
    public static final void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] != obj) continue;
            if (obj.saveSlot != -98) {
                objectStates[obj.saveSlot] = -99;
            }
            objects[i].release();
            objects[i] = null;
            freeSlots[freeCount++] = i;
            return;
        }
    }

    public static final GameObject findObjectById(int id) {
        // hero is checked first because loadObjects keeps it outside the objects table.
        if (hero != null && GameScreen.hero.id == id) {
            return hero;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null || objects[i].id != id) continue;
            return objects[i];
        }
        return null;
    }

    /**
     * Track-spawned objects; once 10 are held, more are not added.
     */
    public static final void addDisplay(GameObject obj) {
        if (displayCount >= maxDisplays) {
            return;
        }
        displayObjects[displayCount++] = obj;
    }

    public static final void clearDisplay() {
        for (int i = 0; i < displayCount; ++i) {
            GameScreen.displayObjects[i] = null;
        }
        displayCount = 0;
    }

    /**
     * Linear search of the displays by id; runTracks uses it to find the object a type-3 block
     * created earlier.
     */
    public static final GameObject findDisplayById(int id) {
        for (int i = 0; i < displayCount; ++i) {
            if (displayObjects[i] == null || GameScreen.displayObjects[i].id != id) continue;
            return GameScreen.displayObjects[i];
        }
        return null;
    }

    // each saved object takes 14 bytes: byte, byte, short, short, int, int
    public static final void saveObject(GameObject o, int index) {
        // Values are stored little-endian. state and subState keep only their low 8 bits and x
        // and y their low 16, so a position outside -32768..32767 does not survive the round
        // trip.
        GameScreen.objectSaveData[index * 14] = (byte)o.state;
        GameScreen.objectSaveData[index * 14 + 1] = (byte)o.subState;
        GameScreen.writeShort(objectSaveData, index * 14 + 2, (short)o.x);
        GameScreen.writeShort(objectSaveData, index * 14 + 4, (short)o.y);
        GameScreen.writeInt(objectSaveData, index * 14 + 6, o.cooldown);
        GameScreen.writeInt(objectSaveData, index * 14 + 10, o.flags);
    }

    /**
     * Reads back what saveObject stored. state and subState return sign-extended, so stored values
     * 128 to 255 come back negative.
     */
    public static final void loadObject(GameObject o, int index) {
        o.state = GameScreen.objectSaveData[index * 14];
        o.subState = GameScreen.objectSaveData[index * 14 + 1];
        o.x = GameScreen.readShort(objectSaveData, index * 14 + 2);
        o.y = GameScreen.readShort(objectSaveData, index * 14 + 4);
        o.cooldown = GameScreen.readInt(objectSaveData, index * 14 + 6);
        o.flags = GameScreen.readInt(objectSaveData, index * 14 + 10);
    }

    /**
     * mapData is a run of records: a count byte, then that many little-endian shorts, at most 20
     * per record. On a first load each saved object's starting values are written to objectSaveData;
     * on a reload they are read back. Types 0 and 59 get no save slot and are not added, and the
     * first of them becomes hero.
     */
    private static void loadObjects(boolean isReload) {
        short[] props = new short[20];
        int pos = 0;
        GameObject.reset();
        if (!isReload) {
            for (int i = 0; i < maxObjects; ++i) {
                objectStates[i] = 0;
            }
        }
        int objIndex = 0;
        GameObject obj;
        while (pos < mapData.length) {
            byte propCount = mapData[pos++];
            for (int i = 0; i < propCount; ++i) {
                // Low byte first; the high byte is sign-extended, so the bytes FF FF give -1.
                props[i] = (short)((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }
            obj = new GameObject(props);
            if (obj.type != 0 && obj.type != 59) {
                obj.saveSlot = objIndex++;
                if (!isReload) {
                    GameScreen.saveObject(obj, objIndex - 1);
                } else if (objectStates[objIndex - 1] == -99) {
                    // A defeated enemy stays gone, so it no longer counts toward defeating them all.
                    if (obj.type == 1 || obj.type == 2) killTarget--;
                    continue;
                }else{
                	loadObject(obj, objIndex - 1);
                }
            }
            // Objects with a save slot are added and given their slot index; types 0 and 59 are
            // kept out of the table.
            if (obj.type != 0 && obj.type != 59) {

                GameScreen.addObject(obj);
                GameScreen.objects[objectCount - 1].saveSlot = objIndex - 1;
                continue;
            }
             if (hero == null) {
				hero = obj;
			}
        }
    }

    /**
     * Releases every object, empties the table and free list, drops hero and focus references and
     * undoes every setTile write.
     */
    public static final void clearObjects() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null) continue;
            objects[i].release();
            objects[i] = null;
        }
        objectCount = 0;
        freeCount = 0;
        hero = null;
        boardH = null;
        focusObject = null;
        GameScreen.restoreTiles();
    }

    /**
     * Entry 0 of the level pack is the object list kept in mapData; entry 10 is the track script
     * that loadStageSprites parses.
     */
    private static void loadStage(int stageIndex) throws Exception {
        GameScreen.openResource(GameScreen.levelFileNames[stageIndex]);
        byte[] layerData = GameScreen.readEntry(0);
        byte[] spriteData = GameScreen.readEntry(10);
        GameScreen.closeResource();
        mapData = layerData;
        GameScreen.loadStageSprites(spriteData);
    }

    /**
     * Marks spriteNeeded for each object type in mapData that has a sprite (props[0] is the type),
     * so load steps 10 to 48 only load sprites the stage uses.
     */
    private static void scanActiveTypes() {
        for (int i = 0; i < 39; ++i) {
            spriteNeeded[i] = 0;
        }
        short[] props = new short[20];
        int pos = 0;
        while (pos < mapData.length) {
            byte propCount = mapData[pos++];
            for (int i = 0; i < propCount; ++i) {
                props[i] = (short)((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }
            if (props[0] >= GameObject.spriteIndexByType.length || GameObject.spriteIndexByType[props[0]] == -1) continue;
            spriteNeeded[GameObject.spriteIndexByType[props[0]]] = 1;
        }
    }

    /**
     * One loading step per frame, chosen by number: 1 frees title and splash images, 2 creates
     * mapImage, 3 loads the tile layers, 4-7 the tile sprites, 8 objects and scripts, 9 opens "/2"
     * and scans types, 10-48 needed and fixed sprites, 49 closes the pack, 51-52 more sprites, 53
     * places objects. After 53 it returns true. Exceptions are printed and that step counts as
     * done.
     */
    private static boolean loadStep(int step) {
        try {
            if (step == 1) {
                GameScreen.titleSprite = null;
                if (gameMode != 0 && bgImage != null) {
                    bgImage = null;
                }
                if (bannerImage != null) {
                    bannerImage = null;
                }
                if (splashImage != null) {
                    splashImage = null;
                }
                mapImage = null;
                mapGraphics = null;
                if (gameMode == 8) {
                    levelPicked[5] = 1;
                }
                return false;
            }
            if (step == 2) {
                createImages();
                messageText = null;
                return false;
            }
            if (step == 3) {
                GameScreen.loadStageData(gameMode);
                return false;
            }
            if (step < 8) {
                int spriteId = step - 4;
                GameScreen.loadSprites(spriteId);
                return false;
            }
            if (step == 8) {
                GameScreen.loadStage(gameMode);
                return false;
            }
            if (step == 9) {
                GameScreen.openResource("/2");
                GameScreen.scanActiveTypes();
                return false;
            }
            // Steps 10 to 48 map to sprite ids 0 to 38, one per spriteNeeded entry. The fixed cases
            // below run after the type check.
            if (step < 49) {
                int spriteId = step - 10;
                if (spriteNeeded[spriteId] == 1) {
                    // Sprite ids 1 to 3, 24 and 35 are set up with 2 and not prepared; every other
                    // needed id is prepared.
                    if (spriteId > 0 && spriteId < 4 || spriteId == 24 || spriteId == 35) {
                        GameScreen.sprites[spriteId] = GameScreen.loadSprite(spriteId);
                        GameScreen.sprites[spriteId].setup(0, 0, 2, -1);
                    } else {
                        GameScreen.sprites[spriteId] = GameScreen.loadSprite(spriteId);
                        GameScreen.sprites[spriteId].setup(0, 0, -1, -1);
                        GameScreen.sprites[spriteId].prepare();
                    }
                    System.gc();
                }
                if (step == 28) {
                    if (uiObject == null) {
                        uiObject = new GameObject();
                    }
                    GameScreen.sprites[22] = GameScreen.loadSprite(22);
                    GameScreen.sprites[22].setup(0, 0, 1, -1);
                    skillTreeSprite = GameScreen.sprites[22];
                    // The tree is as wide as its strip, frame 0. Row 0 of a tree is its root, the
                    // first module of its strip; row n + 1 is frame n of its node animation (4, 5
                    // or 6), where that frame's first module stands. spareSkillTree uses the first tree.
                    skillTreeWidth = 0;
                    // skillTreeWidth is the largest right edge, module x plus module width, among
                    // the modules of frame 0.
                    for (int r = skillTreeSprite.frameOffsets[0]; r < skillTreeSprite.frameOffsets[1]; r++) {
                        skillTreeWidth = Math.max(skillTreeWidth, skillTreeSprite.frameModules[r * 4 + 1] + (skillTreeSprite.widths[skillTreeSprite.frameModules[r * 4] & 255] & 255));
                    }
                    int[][][] trees = {hero0SkillTree, hero1SkillTree, hero2SkillTree, spareSkillTree};
                    for (int t = 0; t < 4; t++) {
                        int anim = 4 + t % 3;
                        int r = skillTreeSprite.frameOffsets[t % 3] * 4;
                        trees[t][0][1] = skillTreeSprite.frameModules[r + 1];
                        trees[t][0][2] = skillTreeSprite.frameModules[r + 2];
                        for (int n = 0; n < (skillTreeSprite.frameCounts[anim] & 255); n++) {
                            int a = (skillTreeSprite.animOffsets[anim] + n) * 4;
                            r = skillTreeSprite.frameOffsets[skillTreeSprite.animFrames[a] & 255] * 4;
                            trees[t][n + 1][1] = skillTreeSprite.animFrames[a + 2] + skillTreeSprite.frameModules[r + 1];
                            trees[t][n + 1][2] = skillTreeSprite.animFrames[a + 3] + skillTreeSprite.frameModules[r + 2];
                        }
                    }
                }
                if (step == 29 && GameScreen.sprites[11] == null) {
                    GameScreen.sprites[11] = GameScreen.loadSprite(11);
                    GameScreen.sprites[11].setup(0, 0, 1, -1);
                }
                // uiObject is created at step 28, so this step depends on the steps running in
                // order.
                if (step == 30 && uiObject.sprite == null) {
                    uiObject.sprite = GameScreen.loadSprite(19);
                    uiObject.sprite.setup(0, 0, 15, -1);
                    return false;
                }
                if (step == 31 && GameScreen.sprites[20] == null) {
                    GameScreen.sprites[20] = GameScreen.loadSprite(20);
                    GameScreen.sprites[20].setup(0, 0, 5, -1);
                    return false;
                }
                if (step == 32) {
                    if (gameMode == 0) {
                        GameScreen.sprites[21] = null;
                        return false;
                    }
                    GameScreen.sprites[21] = GameScreen.loadSprite(21);
                    GameScreen.sprites[21].setup(0, 0, 5, -1);
                    return false;
                }
                if (step == 33) {
                    if (gameMode == 0) {
                        GameScreen.sprites[6] = null;
                        return false;
                    }
                    GameScreen.sprites[6] = GameScreen.loadSprite(6);
                    GameScreen.sprites[6].setup(0, 0, 10, -1);
                    return false;
                }
                if (step == 34) {
                    if (gameMode == 0) {
                        GameScreen.sprites[18] = null;
                    }
                    return false;
                }
                if (step == 35) {
                    sprites[7] = loadSprite(7);
                    sprites[7].setup(0, 0, -1, -1);
                    sprites[7].prepare();
                    return false;
                }
                if (step == 36) {
                    sprites[15] = loadSprite(15);
                    sprites[15].setup(0, 0, 21, -1);
                    sprites[15].prepare();
                    return false;
                }
                if (step == 37) {
                    return false;
                }
                if (step == 38) {
                    if (gameMode == 0) {
                        sprites[29] = null;
                    }
                    return false;
                }
                if (step == 39) {
                    if (gameMode == 0) {
                        sprites[30] = null;
                        return false;
                    }
                    sprites[30] = GameScreen.loadSprite(30);
                    sprites[30].setup(0, 0, 8, -1);
                    return false;
                }
                if (step == 40) {
                    return false;
                }
                if (step == 41) {
                    if (gameMode == 0) {
                        sprites[31] = null;
                        return false;
                    }
                    sprites[31] = loadSprite(31);
                    sprites[31].setup(0, 0, 1, -1);
                    return false;
                }
                if (step == 42) {
                    if (gameMode == 0) {
                        sprites[33] = null;
                        return false;
                    }
                    sprites[33] = loadSprite(33);
                    sprites[33].setup(0, 0, -1, -1);
                    sprites[33].prepare();
                    return false;
                }
                if (step == 43 || step == 44 || step == 45) {
                    return false;
                }
                if (step == 46) {
                    if (gameMode == 0) {
                        sprites[34] = null;
                        return false;
                    }
                    sprites[34] = loadSprite(34);
                    sprites[34].setup(0, 0, -1, -1);
                    sprites[34].prepare();
                    return false;
                }
                if (step == 47) {
                    return false;
                }
                if (step == 48) {
                    if (gameMode == 0) {
                        sprites[35] = null;
                        return false;
                    }
                    sprites[35] = loadSprite(35);
                    sprites[35].setup(0, 0, 1, -1);
                    return false;
                }
                return false;
            }
            if (step == 49) {
                System.gc();
                GameScreen.closeResource();
                return false;
            }
            if (step == 50) {
                return false;
            }
            if (step == 51) {
                GameScreen.sprites[9] = GameScreen.loadSprite(9);
                GameScreen.sprites[9].setup(0, 0, -1, -1);
                GameScreen.sprites[9].prepare();
                System.gc();
                return false;
            }
            if (step == 52) {
                if (gameMode == 0) {
                    bgImage = Image.createImage("/word.png");
                }
                if (GameScreen.sprites[5] == null) {
                    GameScreen.sprites[5] = GameScreen.loadSprite(5);
                    GameScreen.sprites[5].setup(0, 0, -1, -1);
                    GameScreen.sprites[5].prepare();
                }
                return false;
            }
            if (step == 53) {
                GameScreen.loadObjects(false);
                if (gameMode == 0) {
                    GameScreen.buildLinks();
                }
                if (gameMode == 15) return false;
                if (gameMode == 16) {
                    return false;
                }
                GameScreen.loadLevelLayout();
                return false;
            } else {
                // From step 54 on the pack is closed again and true is returned on each call.
                if (step <= 53) return false;
                GameScreen.closeResource();
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * While keepProgress is set, counters and levelPicked survive one reset, and the flag is then
     * cleared.
     */
    private static void resetGame() {
        GameScreen.clearObjects();
        mapData = null;
        GameObject.reset();
        if (uiObject != null) {
            uiObject = null;
        }
        if (menuObject != null) {
            menuObject = null;
        }
        if (effectObject != null) {
            effectObject = null;
        }
        // Scripts, images, layers and all sprite references are dropped so the next load starts
        // empty; leader and cameraSubject lose their sprite too.
        GameScreen.releaseSprites();
        GameScreen.freeImages();
        GameScreen.clearLayers();
        bottomTileSprite = null;
        topTileSprite = null;
        if (leader != null) {
            leader.sprite = null;
            leader = null;
        }
        int i = 0;
        while (i < 39) {
            if (sprites[i] != null && i != -1) {
                GameScreen.sprites[i] = null;
            }
            ++i;
        }
        i = 0;
        while (i < maxObjects) {
            if (drawList[i] != null) {
                drawList[i].sprite = null;
                drawList[i] = null;
            }
            ++i;
        }
        if (cameraSubject != null) {
            GameScreen.cameraSubject.sprite = null;
        }
        cameraSubject = null;
        if (!keepProgress) {
            for (i = 0; i < 8; ++i) {
                GameObject.counters[i] = 0;
            }
            for (i = 0; i < 10; ++i) {
                levelPicked[i] = 0;
            }
        } else {
            keepProgress = false;
        }
        missionTextShown = false;
        System.gc();
    }

    /**
     * Restarts the stage without reloading resources. Objects are rebuilt from mapData, with
     * isReload keeping saved positions and leaving out removed ones. Counters, energy, hp and
     * camera are reset, the kill count cleared and the timer refilled, then play resumes with
     * music.
     */
    private static void reloadStage(boolean isReload) {
        GameScreen.stopAllAudio();
        GameScreen.clearObjects();
        for (int i = 0; i < maxObjects; ++i) {
            if (drawList[i] == null) continue;
            drawList[i].sprite = null;
            drawList[i] = null;
        }
        GameScreen.loadObjects(isReload);
        GameScreen.resetHitCounters();
        GameScreen.resetPlayerState(gameMode);
        GameScreen.resetGameState();
        GameScreen.resetView();
        GameScreen.initStage();
        GameScreen.loadLevelLayout();
        killCount = 0;
        timeLeftMs = timeLimitMs;
        GameScreen.setState(8);
        GameScreen.playModeMusic();
    }

    /**
     * Entry index holds the layer, and entry index + 1 begins with its width and height, which are
     * left in mapWidth and mapHeight. Callers copy them before the next call replaces them.
     */
    private static byte[] readMapLayer(int index) throws Exception {
        byte[] data = GameScreen.readEntry(index);
        GameScreen.openEntry(index + 1);
        GameScreen.mapWidth = GameScreen.readStreamShort();
        GameScreen.mapHeight = GameScreen.readStreamShort();
        return data;
    }

    private static byte[] readLayerBytes(int index) throws Exception {
        byte[] data = GameScreen.readEntry(index);
        return data;
    }

    /**
     * The overlay is read only when the stage has a name in overlayFileNames. Afterwards mapWidth and
     * mapHeight hold the size of the layer at entry 4, and mapPixelWidth and mapPixelHeight hold that size
     * in pixels.
     */
    private static void loadStageData(int stageIndex) throws Exception {
        if (overlayFileNames[stageIndex] != null) {
            GameScreen.openResource(overlayFileNames[stageIndex]);
            GameScreen.overlayLayer = GameScreen.readMapLayer(7);
            GameScreen.overlayFlips = GameScreen.readLayerBytes(9);
            GameScreen.overlayWidth = GameScreen.mapWidth;
            GameScreen.overlayHeight = GameScreen.mapHeight;
            GameScreen.closeResource();
        }
        GameScreen.openResource(levelFileNames[stageIndex]);
        GameScreen.tileTypes = GameScreen.readMapLayer(1);
        GameScreen.bottomLayer = GameScreen.readMapLayer(4);
        GameScreen.bottomFlips = GameScreen.readLayerBytes(6);
        GameScreen.mapPixelWidth = GameScreen.mapWidth * 20;
        GameScreen.mapPixelHeight = GameScreen.mapHeight * 20;
        GameScreen.closeResource();
        // Cells of type -1 (byte 255) become 0.
        for (int i = 0; i < GameScreen.tileTypes.length; ++i) {
            if (GameScreen.tileTypes[i] != -1) continue;
            GameScreen.tileTypes[i] = 0;
        }
        // The setTile history is emptied for the new map.
        lastIndex = -1;
    }

    private static void clearLayers() {
        bottomLayer = null;
        bottomFlips = null;
        tileTypes = null;
        overlayLayer = null;
        overlayFlips = null;
    }

    /**
     * Tile type at tile x, y. Off the left, right or bottom of the map it returns 20, the type
     * setFocusObject writes; above the map it returns 20 as well, except on ring maps, which
     * return 0. For x 3, y 2 in a 50-wide map it reads tileTypes[103].
     */
    public static final int tileAt(int x, int y) {
        if (x < 0 || x >= mapWidth || y >= mapHeight) {
            return 20;
        }
        if (GameScreen.mapTypeByMode[gameMode] == 3) {
            if (y < 0) {
                return 0;
            }
        } else if (y < 0) {
            return 20;
        }
        if (GameScreen.mapTypeByMode[gameMode] == 3) {
            int tx = x % 13;
            int ty = y % 17;
            return tileTypes[cellMap[tx][ty]];
        }
        return GameScreen.tileTypes[x + y * GameScreen.mapWidth];
    }

    /**
     * Reads 256 little-endian ints from entry 0 of pack "/23".
     */
    private static void loadSinTable() throws Exception {
        GameScreen.openResource("/23");
        GameScreen.openEntry(0);
        GameScreen.sinTable = new int[256];
        int j = 0;
        while (j < 256) {
            GameScreen.sinTable[j] = GameScreen.readStreamInt();
            ++j;
        }
        GameScreen.closeResource();
    }

    /**
     * Degrees become a table index as deg % 360 * 256 / 360, so 90 gives 64 and 180 gives 128;
     * negative angles are first raised by 360 until positive.
     */
    public static final int sinOf(int deg) {
        while (deg < 0) {
            deg += 360;
        }
        return GameScreen.sinTable[deg % 360 * 256 / 360];
    }

    public static final int cosOf(int deg) {
        return GameScreen.sinOf(90 - deg);
    }

    /**
     * Returns min to max - 1 from the magnitude of nextInt; equal bounds return max.
     * randomRange(0, 100) gives 0 to 99.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int rv = random.nextInt();
            if (rv < 0) {
                rv *= -1;
            }
            return min + rv % (max - min);
        }
        return max;
    }

    /**
     * Builds a Sprite from one entry of the open pack.
     */
    private static Sprite loadSprite(int index) throws Exception {
        Sprite sp = new Sprite();
        sp.load(GameScreen.readEntry(index), 0);
        return sp;
    }

    public static final Sprite getSprite(int index) {
        return GameScreen.sprites[index];
    }

    /**
     * Pack "/21" holds table 0 at entry 0 and table 1 at entry 1.
     */
    private static void loadStringTable(int index) throws Exception {
        GameScreen.openResource("/21");
        byte[] data = GameScreen.readEntry(index);
        GameScreen.closeResource();
        GameScreen.parseStringTable(index, data);
    }

    /**
     * Skips a 6-byte header, reads a short count and that many modified-UTF-8 strings. An error
     * leaves the table unset or partly filled.
     */
    static final void parseStringTable(int index, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream bas = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bas);
            dis.skip(6);
            int count = dis.readShort();
            GameScreen.stringTables[index] = new String[count];
            int j = 0;
            while (j < count) {
                GameScreen.stringTables[index][j] = dis.readUTF();
                ++j;
            }
            dis.close();
            bas.close();
        }
        catch (Exception exception) {
            // a malformed table is ignored
        }
    }

    static final String getString(int index, int offset) {
        return GameScreen.stringTables[index][offset];
    }

    /**
     * Little-endian writers that return the next position.
     */
    static final int writeByte(byte[] buf, int pos, int v) {
        buf[pos++] = (byte)v;
        return pos;
    }

    static final int writeShort(byte[] buf, int pos, short v) {
        buf[pos++] = (byte)(v & 255);
        buf[pos++] = (byte)(v >>> 8 & 255);
        return pos;
    }

    static final int writeInt(byte[] buf, int pos, int v) {
        buf[pos++] = (byte)(v & 255);
        buf[pos++] = (byte)(v >>> 8 & 255);
        buf[pos++] = (byte)(v >>> 16 & 255);
        buf[pos++] = (byte)(v >>> 24 & 255);
        return pos;
    }

    /**
     * Returns the signed byte, so callers mask with 0xff where the stored value can exceed 127.
     */
    static final byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    /**
     * Sign-extends: bytes 2C 01 give 300 and FF FF give -1.
     */
    static final short readShort(byte[] buf, int pos) {
        return (short)((buf[pos++] & 255) | (buf[pos] & 255) << 8);
    }

    static final int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 255) | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (buf[pos] & 255) << 24;
    }

    /**
     * Opens pack name unless it is already the current one. The header holds a short total entry
     * count, a short record count, one short first entry per record, and then record 0's offset
     * table. Because resourceName survives closeResource, asking for the same name again does
     * nothing; openEntry reopens the stream when needed.
     */
    static final void openResource(String name) throws Exception {
        if (resourceName != null && name.compareTo(GameScreen.resourceName) == 0) {
            return;
        }
        if (GameScreen.resourceStream != null) {
            GameScreen.closeResource();
        }
        GameScreen.resourceName = name;
        // The names start with "/", so the lookup starts at the root of the jar.
        GameScreen.resourceStream = GameScreen.resourceName.getClass().getResourceAsStream(GameScreen.resourceName);
        GameScreen.totalEntries = (short)GameScreen.readStreamShort();
        GameScreen.recordCount = (short)GameScreen.readStreamShort();
        GameScreen.recordStarts = new short[GameScreen.recordCount];
        int i = 0;
        while (i < GameScreen.recordCount) {
            GameScreen.recordStarts[i] = (short)GameScreen.readStreamShort();
            ++i;
        }
        GameScreen.currentRecord = 0;
        GameScreen.readOffsets();
    }

    /**
     * Reads one int per entry of the current record plus one closing offset, so the last entry's
     * length is also a difference. With recordStarts {0, 10, 25}, totalEntries 40 and record 2, that
     * is 15 entries and 16 ints. The last record is bounded by totalEntries.
     */
    private static void readOffsets() throws Exception {
        int recordLen;
        if (currentRecord == recordCount - 1) {
            recordLen = totalEntries - recordStarts[currentRecord];
        } else {
            recordLen = recordStarts[currentRecord + 1] - recordStarts[currentRecord];
        }

        recordOffsets = new int[recordLen + 1];
        for (int i = 0; i < recordLen + 1; i++) {
            recordOffsets[i] = readStreamInt();
        }
    }

    /**
     * Keeps resourceName, so openEntry can reopen the same pack later.
     */
    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        resourcePos = 0;
        System.gc();
    }

    /**
     * Finds the record holding entryIdx, the last record whose first entry is not above it,
     * switching streams and offset tables when needed, and seeks to the entry. Each entry starts
     * with one byte that is skipped, so the returned length is the offset difference minus 1. With
     * recordStarts {0, 10}, entry 12 is local entry 2 of record 1, read from name + ".1".
     */
    static final int openEntry(int entryIdx) throws Exception {
        int targetRecord = recordCount - 1;
        while (targetRecord >= 0 && recordStarts[targetRecord] > entryIdx) {
            targetRecord--;
        }

        if (currentRecord != targetRecord) {
            currentRecord = targetRecord;
            closeResource();
            // Record 0's offsets follow the pack header, so the header is read through again
            // before readOffsets.
            if (currentRecord == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                readStreamShort();
                readStreamShort();
                for (int j = 0; j < recordCount; j++) {
                    readStreamShort();
                }
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentRecord);
            }

            readOffsets();
        } else if (resourceStream == null) {
            if (currentRecord == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentRecord);
            }
        }

        int localIdx = entryIdx - recordStarts[currentRecord];
        int dataOffset = recordOffsets[localIdx];
        int dataLen = recordOffsets[localIdx + 1] - recordOffsets[localIdx] - 1;

        seekTo(dataOffset);
        readStreamByte(); // skip the entry's leading byte

        return dataLen;
    }

    /**
     * A negative length returns null: -1 comes back when two offsets are equal.
     */
    static final byte[] readEntry(int entryIdx) throws Exception {
        int dataLen = openEntry(entryIdx);
        if (dataLen < 0) {
            return null;
        }

        byte[] data = new byte[dataLen];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Streams only move forward, so a target behind the current position reopens the stream and
     * skips from 0.
     */
    static final void seekTo(int targetPos) throws Exception {
        if (resourcePos == targetPos) {
            return;
        }
        int skip;
        if (resourcePos > targetPos) {
            closeResource();
            if (currentRecord == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + currentRecord);
            }
            skip = targetPos;
        } else {
            skip = targetPos - resourcePos;
        }

        skipBytes(skip);
    }

    /**
     * Skips by reading into a 256-byte scratch buffer in chunks.
     */
    static final void skipBytes(int amount) throws Exception {
        if (amount == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (amount > 256) {
            readFully(skipBuffer, 0, 256);
            amount -= 256;
        }

        if (amount > 0) {
            readFully(skipBuffer, 0, amount);
        }
    }

    /**
     * The position counts only bytes actually read; -1 at the end of the stream is passed back.
     */
    static final int readStreamByte() throws Exception {
        int b;
        if ((b = resourceStream.read()) >= 0) {
            resourcePos++;
        }
        return b;
    }

    static final int readStreamShort() throws Exception {
        return (readStreamByte() & 0xFF) | ((readStreamByte() & 0xFF) << 8);
    }

    static final int readStreamInt() throws Exception {
        return (readStreamByte() & 0xFF) | ((readStreamByte() & 0xFF) << 8)
                | ((readStreamByte() & 0xFF) << 16) | ((readStreamByte() & 0xFF) << 24);
    }

    /**
     * Loops until length bytes have arrived, then advances resourcePos by length.
     */
    static final int readFully(byte[] buf, int offset, int length) throws Exception {
        int pos = offset, remaining = length, bytesRead = 0;
        while (remaining > 0) {
            int n = resourceStream.read(buf, pos, remaining);
            remaining -= n;
            pos += n;
        }
        resourcePos += length;
        return length;
    }

    /** Looks up a menu label in string table 0 by the id stored in {@code menuItemIds[menu][item]}. */
    private static String menuText(int menu, int item) {
        return getString(0, menuItemIds[menu][item]);
    }

    /**
     * Page 2 is a two-column list of menuCount entries labelled with string menuItemIds[2][0] and
     * a number from 1. Page 4 draws a blue panel whose height follows menuCursor. Other pages list
     * menuItemIds[menu] 23 pixels apart, with the selected entry red except on pages 0 and 3;
     * entry id 35 also shows the sound state.
     */
    private static void drawMenu(int menu, int offsetX, int offsetY) {
        String label;
        if (menu == 2) {
            // With menuCount 10, entries 0-4 go in the left column at x 60 and 5-9 in the right at
            // x 180.
            for (int i = 0; i < menuCount / 2; i++) {
                int itemNumber = 0;
                if (menuCursor == i) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(30, offsetY + 23 * i - 12, 60, 25);
                }
                label = menuText(2, 0) + " " + (i + 1);
                drawText(screenGraphics, label, 60, offsetY + 23 * i, 3);
            }
            for (int i = menuCount / 2; i < menuCount; i++) {
                if (menuCursor == i) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(150, offsetY + 23 * (i - menuCount / 2) - 12, 60, 25);
                }
                label = menuText(2, 0) + " " + (i + 1);
                drawText(screenGraphics, label, 180, offsetY + 23 * (i - menuCount / 2), 3);
            }
            handleMenuNav(menuPage == 2 ? menuCount : 5);
            handleInput(menuPage);
        } else if (menu == 4) {
            if (animationTicks != 0) {
                // The panel animation shrinks the counter's magnitude by one per frame and stops
                // at 1.
                animationTicks = Math.abs(animationTicks) - 1;
                screenGraphics.setColor(255);
                screenGraphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
                if (animationTicks == 1) {
                    animationTicks = 0;
                }
            } else {
                screenGraphics.setColor(255);
                screenGraphics.fillRect(0, 0, 120, 128 + menuCursor * 47);
            }
            handleMenuNav(2);
            handleInput(menuPage);
        } else {
            int itemNumber = 0;
            for (int i = 0; i < menuItemIds[menu].length; i++) {
                int itemIndex = i;
                int textX = offsetX;

                int textColor = 16777215;
                if (menu != 0 && menu != 3 && menuCursor == i) {
                    textColor = 16711680;
                }

                label = menuText(menu, itemIndex);
                if (menuItemIds[menu][i] == 35) {
                    drawColoredText(screenGraphics, textColor, label + ": " +
                            (audioEnabled ? getString(0, 33) : getString(0, 34)), textX, itemNumber++ * 23 + offsetY, 3);
                } else {
                    drawColoredText(screenGraphics, textColor, label, textX, itemNumber++ * 23 + offsetY, 3);
                }
            }
        }

        drawHint(menu == 2 || menu == 4 ? getString(0, 28) : "", menu == 2 || menu == 4 ? getString(0, 27) : getString(0, 23));
    }

    /**
     * Moves the menu cursor among {@code count} entries; which keys step
     * backwards and forwards depends on the current state.
     */
    private static void handleMenuNav(int count) {
        if (count <= 0) {
            return;
        }
        if (state == 2 && menuPage != 2) {
            if (isJustPressed(8256)) {
                menuCursor += count - 1;
                menuCursor %= count;
                animationTicks = -animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
                return;
            }
            if (isJustPressed(4112)) {
                menuCursor++;
                menuCursor %= count;
                animationTicks = animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
                return;
            }
        } else if (state == 31) {
            if (isJustPressed(37136)) {
                menuCursor += count - 1;
                menuCursor %= count;
                animationTicks = -animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
                return;
            }
            if (isJustPressed(24644)) {
                menuCursor++;
                menuCursor %= count;
                animationTicks = animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
                return;
            }
        } else if (state != 31 || menuPage == 2) {
            if (isJustPressed(24644)) {
                menuCursor += count - 1;
                menuCursor %= count;
                animationTicks = -animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
                return;
            }
            if (isJustPressed(37136)) {
                menuCursor++;
                menuCursor %= count;
                animationTicks = animationLength;
                if (menuObject != null) {
                    menuObject.play(menuCursor);
                }
                potionSpendInterval = 5;
            }
        }
    }

    // Parses binary animation script data into per-track command blocks.
    public static final void loadStageSprites(byte[] data) {
        // Layout: a count byte of tracks; per track a short header, a block count byte and two
        // skipped bytes; per block an object type byte, one byte, a short id for types 2 and 3,
        // then a short group count and the groups. Each group is a short time, a command count
        // byte and commands whose operand sizes this pass skips.
        short nAnims;
        int ptr = 0;
        nAnims = (short) data[ptr++];
        trackBlocks = new byte[nAnims][][];
        trackHeaders = new short[nAnims];
        blockPositions = new int[nAnims][];
        for (int i = 0; i < nAnims; i++) {
            trackHeaders[i] = (short) ((data[ptr] & 0xFF) + ((data[ptr + 1] & 0xFF) << 8));
            ptr += 2;
            byte nFrames = data[ptr++];
            ptr += 2;
            trackBlocks[i] = new byte[nFrames][];
            blockPositions[i] = new int[nFrames];
            for (int j = 0; j < nFrames; j++) {
                int frameStart = ptr;
                byte objType = data[ptr++];
                ptr += 1;
                // Type 2 blocks act on a map object by id and type 3 blocks on an object spawned
                // from a resource id; other types carry no id.
                switch (objType) {
                    case 2:
                    case 3:
                        ptr += 2;
                        break;
                }
                short headerOffset = (short) ((data[ptr] & 0xFF) + ((data[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                int cmdStart = ptr;
                for (int k = 0; k < headerOffset; k++) {
                    ptr += 2;
                    byte nCmds = data[ptr++];
                    for (int l = 0; l < nCmds; l++) {
                        byte cmd;
                        if ((cmd = data[ptr++]) >= 100) {
                            ptr += getOpSize(cmd);
                        } else {
                            switch (cmd) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    ptr += 2; // x
                                    ptr += 2; // y
                                    break;
                                case 32:
                                case 42:
                                case 22:
                                    ptr += 1; // animation index
                                    break;
                                case 43:
                                case 23:
                                    ptr += 4; // flags to set
                                    break;
                                case 24:
                                case 44:
                                    ptr += 4; // flags to clear
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Commands 34 to 36 take an object id plus 1, 2 or 3 shorts;
                                    // 37 to 39 take 1, 2 or 3 shorts.
                                    ptr += 2 + ((cmd - 34) % 3 + 1) * 2;
                                    break; // object id and 1-3 parameters
                                case 37:
                                case 38:
                                case 39:
                                    ptr += ((cmd - 34) % 3 + 1) * 2;
                                    break; // 1-3 parameters
                                default:
                                    break;
                            }
                        }
                    }
                }
                int dataSize = ptr - frameStart;
                // Each block is copied with two extra trailing bytes holding the offset of its
                // first group, least significant first. resetSprites rewinds from them, and
                // runTracks treats reaching them as the end of the block.
                trackBlocks[i][j] = new byte[dataSize + 2];
                // Each block starts at its first group.
                blockPositions[i][j] = cmdStart - frameStart;
                System.arraycopy(data, frameStart, trackBlocks[i][j], 0, dataSize);
                trackBlocks[i][j][dataSize] = (byte) (blockPositions[i][j] & 0xFF);
                trackBlocks[i][j][dataSize + 1] = (byte) ((blockPositions[i][j] >> 8) & 0xFF);
            }
        }
        trackTicks = new short[nAnims];
        resetSprites();
    }

    // Stops all tracks and rewinds every block to its first command.
    public static final void resetSprites() {
        // In trackTicks, -1 means not started, -2 means stopped by stopTrack, and 0 or more is the
        // running tick. Only values of 0 or more count as active.
        tracksSuspended = false;
        for (int i = 0; i < trackTicks.length; i++) {
            trackTicks[i] = -1;
        }
        for (int i = 0; i < trackHeaders.length; i++) {
            byte[][] animArr = trackBlocks[i];
            for (int j = 0; j < animArr.length; j++) {
                byte[] arrFetch = animArr[j];
                blockPositions[i][j] = (arrFetch[arrFetch.length - 2] & 0xFF) + (arrFetch[arrFetch.length - 1] << 8 & 0xFF);
            }
        }
    }

    // Frees the animation script data.
    public static final void releaseSprites() {
        trackBlocks = (byte[][][]) null;
        trackHeaders = null;
        trackTicks = null;
        blockPositions = (int[][]) null;
    }

    /** Starts the track */
    public static final void startTrack(int trackId) {
        camScripted = true;
        trackTicks[trackId] = 0;
        curtainTarget = 35;
        clearInput();
    }

    /** Stops the track */
    public static final void stopTrack(int trackId) {
        // -2 is not active, so the track stays stopped; all displays are cleared, including those
        // of other tracks.
        camScripted = false;
        trackTicks[trackId] = -2;
        curtainTarget = 0;
        clearDisplay();
    }

    // True when tracksSuspended is not set and some track is running.
    public static final boolean isAnyTrackActive() {
        if (tracksSuspended) {
            return false;
        }
        if (trackTicks != null) {
            for (int i = 0; i < trackTicks.length; i++) {
                if (trackTicks[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs one tick of every active track's scripts; guarded by tracksSuspended.
    public static final void runTracks() {
        if (tracksSuspended) {
            return;
        }

        GameObject linkedObject = null;
        if (isJustPressed(131072)) {
            skipTracks = true;
        }
        for (int i = 0; i < trackHeaders.length; i++) {
            if (trackTicks[i] >= 0) {
                boolean bIsEnd = true;
                byte[][] blocks = trackBlocks[i];
                // tick is the value before the increment, so the first pass sees 0.
                short tick = trackTicks[i]++;

                for (int i2 = 0; i2 < blocks.length; i2++) {
                    GameObject obj = null;

                    byte[] script = blocks[i2];
                    if (blockPositions[i][i2] < script.length - 2) {
                        byte objType = script[0];
                        switch (objType) {
                            case 2: {
                                int objectId = (script[2] & 0xFF) + ((script[3] & 0xFF) << 8);
                                obj = findObjectById(objectId);
                                break;
                            }
                            case 3: {
                                short resourceId = (short) ((script[2] & 0xFF) + ((script[3] & 0xFF) << 8));
                                // Display ids combine resource, track and block: resource 5, track
                                // 1, block 2 gives 0x50102.
                                int displayId = (resourceId << 16) + (i << 8) + i2;
                                if ((obj = findDisplayById(displayId)) == null) {
                                    hero.spawn(0, resourceId, 0, 200);
                                    obj = GameObject.lastSpawned;
                                    GameObject.lastSpawned = null;
                                    obj.id = displayId;
                                    obj.enabled = false;
                                    addDisplay(obj);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        int pos = blockPositions[i][i2];
                        int targetX = 0;
                        int targetY = 0;
                        short moveEnd = -1;
                        short blockTime = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        byte cmdCount = script[pos++];

                        for (int k = 0; k < cmdCount; k++) {
                            byte cmd;
                            if ((cmd = script[pos++]) >= 100) {
                                pos += runScriptOp(cmd, script, pos, tick, blockTime);
                            } else {
                                switch (cmd) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: { // move to x, y
                                        short moveX = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                                        pos += 2;
                                        short moveY = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                                        pos += 2;
                                        // Moves count while the tick has not passed the group
                                        // time; the position is eased toward the target over the
                                        // ticks left.
                                        if (tick <= blockTime) {
                                            targetX = moveX;
                                            targetY = moveY;
                                            if (cmd == 12) {
                                                // Command 12 gives a centre point, so half of 240 by
                                                // 320 is taken off. Commands 11 and 12 keep the
                                                // camera within 0 to mapPixelWidth - 240 and 0 to
                                                // mapPixelHeight - 320.
                                                targetX -= 120;
                                                targetY -= 160;
                                            }
                                            if (cmd == 11 || cmd == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > mapPixelWidth - 240) {
                                                    targetX = mapPixelWidth - 240;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > mapPixelHeight - 320) {
                                                    targetY = mapPixelHeight - 320;
                                                }
                                            }
                                            moveEnd = blockTime;
                                        }
                                        if (objType == 3 && tick == 0 && blockTime == 0) {
                                            obj.x = moveX;
                                            obj.y = moveY;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42: // set animation
                                        // Animation and flag commands act on the tick that reaches
                                        // the group time; the block then moves past them.
                                        if (blockTime <= tick) {
                                            int anim;
                                            if ((anim = script[pos]) < 0) {
                                                anim += 256;
                                            }
                                            obj.play(anim);
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43: // set flags
                                        if (blockTime <= tick) {
                                            int mask = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8)
                                                    + (script[pos + 2] & 0xFF) << 16 + ((script[pos + 3] & 0xFF) << 24);
                                            obj.flags |= mask >> 16;
                                            obj.enabled = (obj.flags & 1) != 0;
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44: // clear flags
                                        if (blockTime <= tick) {
                                            int mask = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8)
                                                    + (script[pos + 2] & 0xFF) << 16 + ((script[pos + 3] & 0xFF) << 24);
                                            obj.flags &= ~(mask >> 16);
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: { // command bound to an object
                                        int objectId = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8);
                                        pos += 2;
                                        linkedObject = findObjectById(objectId);
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39: // global command
                                        break;
                                    default:
                                        continue;
                                }
                                int paramCount = (cmd - 34) % 3 + 1;
                                int param3 = -1;
                                int param2 = -1;
                                int param1 = -1;
                                if (paramCount >= 1) {
                                    param1 = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (paramCount >= 2) {
                                    param2 = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (paramCount >= 3) {
                                    param3 = (script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (linkedObject != null) {
                                    linkedObject = null;
                                } else if (blockTime == tick) {
                                    runSpriteCommand(param1, param2, param3, paramCount);
                                }
                            }
                        }
                        if (blockTime == tick) {
                            blockPositions[i][i2] = pos;
                        } else if (blockTime < tick) {
                            blockPositions[i][i2] = pos;
                        }
                        if (blockPositions[i][i2] < script.length - 2) {
                            bIsEnd = false;
                        } else if (objType == 3) {
                            removeObject(obj);
                        }
                        // Easing divides the remaining distance by the ticks left, this one
                        // included: 100 pixels with 3 ticks left moves 33, then 33, then 34. Type
                        // 1 blocks move the camera, others their object.
                        if (moveEnd >= 0) {
                            if (objType == 1) {
                                camX += (targetX - camX) / (moveEnd - tick + 1);
                                camY += (targetY - camY) / (moveEnd - tick + 1);
                            } else {
                                obj.x += (targetX - obj.x) / (moveEnd - tick + 1);
                                obj.y += (targetY - obj.y) / (moveEnd - tick + 1);
                                obj.refresh();
                            }
                        }
                    }
                }
                if (bIsEnd) {
                    stopTrack(i);
                }
            }
        }
    }

    // Runs a script command that takes up to three parameters.
    static final void runSpriteCommand(int targetId, int cmdId, int param, int paramNum) {
        if (paramNum == 1) {
            return;
        }
        if (paramNum == 2) {
            switch (targetId) {
                case 0:
                    curtainTarget = 160;
                    return;
                case 1:
                    curtainTarget = 35;
                    return;
                case 2:
                    curtainTarget = 0;
                    return;
                case 3: {
                    if (layoutText(3, 1, modeDialogRanges[gameMode * 4 + 2], modeDialogRanges[gameMode * 4 + 3])) {
                        setState(21);
                    } else {
                        setState(15);
                    }
                    break;
                }
            }
        }
    }

    // Returns the operand size of an opcode from 100 on.
    static final int getOpSize(int cmd) {
        return opSizes[cmd - 100];
    }

    // Runs an opcode from 100 on when its block is due; returns the operand size.
    static final int runScriptOp(int cmd, byte[] data, int pos, int frameStart, int frameEnd) {
        int size = getOpSize(cmd);
        if (frameStart != frameEnd) {
            return size;
        }
        switch (cmd) {
            case 100: {
                short chId = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                short x = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                short y = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                GameObject ch = findObjectById(chId);
                ch.setPosition(x, y);
                break;
            }
            case 101:
                break;
            case 104:
                short val = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                shake(val);
                break;
        }
        return size;
    }

    // Writes (save == true) or reads the save record.
    public static final void syncRecord(boolean save) {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("/FND.sav", true)).getNumRecords() <= 0) {
                if (!save) {
                    noSaveData = true;
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveBuffer, 0, saveRecordSize);
            } else {
                if (save) {
                    rs.setRecord(1, saveBuffer, 0, saveRecordSize);
                } else {
                    rs.getRecord(1, saveBuffer, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative codes are the FullCanvas arrow, select and soft keys. Canvas's KEY_NUM0 to KEY_NUM9,
     * KEY_POUND and KEY_STAR map to bits 0 to 11. Unknown keys give 0.
     */
    private static int keyMask(int code) {
        switch (code) {
            case -1:
                return 16384; // Up
            case -2:
                return 32768; // Down
            case -3:
                return 4096;  // Left
            case -4:
                return 8192;  // Right
            case -5:
                return 65536; // Select
            case -6:
                return 0x40000;
            case -7:
                return 131072;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
        }
        return 0;
    }

    // Advances through the key sequence; true once it has been entered completely.
    private static boolean checkCheatCode() {
        // A wrong key restarts the match from the beginning; the full sequence is 1, 0, 0, 5.
        if (isJustPressed(cheatCodeKeys[cheatCodeIndex])) {
            cheatCodeIndex++;
            if (cheatCodeIndex == cheatCodeKeys.length) {
                cheatCodeIndex = 0;
                clearInput();
                return true;
            }
        } else if (anyInputPressed()) {
            cheatCodeIndex = 0;
        }
        return false;
    }

    /**
     * Run once per frame. It latches what the key callbacks gathered into pressedKeys and
     * releasedKeys, then empties the gathering masks.
     */
    public static final void updateInput() {
        if (pressedKeys != 0) {
            lastPressKeys = pressedKeys;
            framesSincePress = 0;
        }
        framesSincePress++;
        // holdFrames restarts at -1 when the held set changes and counts frames while anything was
        // held.
        if (heldPrev != heldKeys) {
            holdFrames = -1;
        }
        if (heldPrev != 0) {
            holdFrames++;
        }
        heldPrev = heldKeys;
        pressedKeys = pressedNow;
        releasedKeys = releasedNow;
        pressedNow = 0;
        releasedNow = 0;
    }

    /**
     * During a track in state 8, every press except 131072 on its own is discarded, so only the
     * skip key gets through.
     */
    protected final void keyPressed(int keyCode) {
        pressedNow |= keyMask(keyCode);
        if (isAnyTrackActive() && pressedNow != 131072) {
            if (state == 8) {
                clearInput();
                return;
            }
        }

        // The press also goes into heldPrev, so isHeld reports it in the same frame.
        heldPrev |= pressedNow;
        heldKeys |= pressedNow;
    }

    /**
     * Any release resets the potion spend rate and the hold timer.
     */
    protected final void keyReleased(int keyCode) {
        potionSpendInterval = 5;
        holdStartMs = 0;
        releasedNow |= keyMask(keyCode);
        heldKeys &= ~releasedNow;
    }

    public static final boolean isHeld(int mask) {
        if ((heldPrev & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isJustPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isReleased(int mask) {
        if ((releasedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the new press matches the previous one within 4 frames: framesSincePress reads 1
     * on the frame after a press.
     */
    public static final boolean isDoubleTap(int mask) {
        if ((pressedKeys & mask) != 0 && pressedKeys == lastPressKeys && framesSincePress < 5) {
            return true;
        }
        return false;
    }

    public static final boolean anyInputPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Forgets held, latched and gathered keys; screens call it on transitions so one press is not
     * seen by two screens.
     */
    public static final void clearInput() {
        heldKeys = 0;
        heldPrev = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        pressedNow = 0;
        releasedNow = 0;
    }      // 当前滚动位置

    /**
     * Rain overlay for gameMode 7. The first call seeds 30 drops; later calls move and draw only
     * the first rainDropCount, which must not exceed 30.
     */
    public static final void drawRain() {
        if (!rainSeeded) {
            for (int i = 0; i < 30; i++) {
                rainX[i] = i * 8;
                // randomRange(0, 100) gives 0 to 99, so drops start between y 0 and 316.
                rainY[i] = 320 * randomRange(0, 100) / 100; // 随机垂直起点（像素）

                //rain速度
                rainSpeedY[i] = (byte) (10 + randomRange(0, 8));
                rainSpeedX[i] = (byte) (7 + randomRange(0, 6));
            }
            rainSeeded = true;
        }

        screenGraphics.setColor(0xdbdbdb); // 雨线颜色

        for (int i = 0; i < rainDropCount; i++) {
            rainY[i] += rainSpeedY[i]; // 垂直移动
            rainX[i] -= rainSpeedX[i]; // 水平移动（斜着下降）

            // 边界处理（循环滚动）
            while (rainY[i] < 0) rainY[i] += 320;
            while (rainY[i] > 320) rainY[i] -= 320;
            while (rainX[i] > 240) rainX[i] -= 240;
            while (rainX[i] < 0) rainX[i] += 240;

            screenGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 7, rainY[i] + 13); // 斜向雨线
        }

        // 偶尔将整个屏幕刷成白色（闪电）
        if (randomRange(0, 100) >= 99) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Only gameMode 7 has weather.
     */
    public static final void drawWeather() {
        switch (gameMode) {
            case 7: {
                drawRain();
                break;
            }
        }
    }

    /**
     * Keeps each of the 19 entries of pack "/24" as a ByteArrayInputStream; an error leaves the
     * remaining slots null.
     */
    private static void loadSounds() {
        try {
            openResource("/24");

            for (int i = 0; i < 19; i++) {
                byte[] data = readEntry(i);
                InputStream is = new ByteArrayInputStream(data);
                soundStreams[i] = is;
            }

            closeResource();
        } catch (Exception exception) {

        }
    }

    /**
     * reset rewinds the ByteArrayInputStream to its start, so the same bytes can be played again;
     * closing a ByteArrayInputStream has no effect. Ids below 11 are MIDI, 11 and above WAV.
     */
    private static void preparePlayer(int soundId) {
        try {
            InputStream is = soundStreams[soundId];
            is.reset();

            if (soundId < 11) {
                midiPlayer = Manager.createPlayer(is, "audio/midi");
                midiPlayer.realize();

            } else {
                wavPlayer = Manager.createPlayer(is, "audio/x-wav");
                wavPlayer.realize();
            }

            is.close();
        } catch (Exception exception) {

        }
    }

    public static final void playSound(int playerId, int soundId, int loop) {
        playTrack(playerId, soundId, loop, false);
    }

    /**
     * With forceReset false, a started player (state 400, STARTED) is left alone. Otherwise the
     * old player is stopped and closed and a new one created for soundId. loop -1 repeats forever.
     */
    public static final void playTrack(int playerId, int soundId, int loop, boolean forceReset) {
        if (soundId == -1 || !audioEnabled) return;

        Player player;
        if (soundId < 11) {
            player = midiPlayer;
        } else {
            player = wavPlayer;
        }

        if (!forceReset && player != null && player.getState() == 400) return;

        if (player != null) {
            stopPlayer(playerId);
            player.close();
            currentTrack = -1;
            System.gc();
        }

        currentTrack = soundId;
        // preparePlayer replaces midiPlayer or wavPlayer, so the local is fetched again below before
        // it is started.
        preparePlayer(soundId);

        if (soundId < 11) {
            player = midiPlayer;
        } else {
            player = wavPlayer;
        }

        try {
            player.setLoopCount(loop);
            player.start();
            // A successful start clears savedTrack, so run and setState do not replay it later.
            savedTrack = -1;
        } catch (Exception e) {
        }
    }

    public static final void stopAllAudio() {
        stopPlayer(0);
        stopPlayer(1);
    }

    /**
     * Stops a started player (400) and deallocates a prefetched one (300, PREFETCHED); the player
     * stays open and can start again.
     */
    public static final void stopPlayer(int index) {
        try {
            Player player = null;

            if (index == 0) {
                player = midiPlayer;
            } else {
                player = wavPlayer;
            }

            if (player == null) return;

            if (player.getState() == 400) {
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prepares a dialog for drawDialog: prefix chooses the layout, start the string table and
     * index the first string. Index -1 means no dialog, and the false result lets callers skip
     * state 21.
     */
    public static final boolean layoutText(int prefix, int start, int index, int count) {
        // 启用字体
        screenGraphics.setFont(Font.getFont(0, 0, 8));

        // 索引为 -1 时不显示对话
        if (index == -1) return false;

        // 设置Mode
        textMode = prefix;

        // Modes 0, 4, 5 and 7 show one string. The other modes load a run of strings from index to
        // count inclusive, and if count is below index only one loads: index 5 with count 7 gives
        // three lines. textLinesArr and textBoxPositions must hold that many.
        if (textMode == 0 || textMode == 4 || textMode == 5 || textMode == 7) {
            String result = getString(start, index);
            textLinesArr[0] = result;
        } else {
            if (count < index) count = index;

            textLineCount = count - index + 1;
            for (int i = 0; i < textLineCount; i++) {
                String dialogue = getString(start, index + i);
                if (textMode == 6) textLinesArr[i] = dialogue.substring(0, dialogue.length());
                else {
                    // Outside layout 6 each string starts with a position digit: 1 puts the box
                    // low, 2 or 3 high. The digit is removed.
                    textBoxPositions[i] = dialogue.charAt(0) - '0';
                    textLinesArr[i] = dialogue.substring(1, dialogue.length());
                }
            }
            textLine = 0; // 当前行
        }

        // The animation per hero is 0, 28 or 53. checkStageEnd picks 26, 51 or 75 by hero in the same
        // way.
        if (GameObject.heroIndex == 0) hero.play(0);
        else if (GameObject.heroIndex == 1) hero.play(28);
        else if (GameObject.heroIndex == 2) hero.play(53);

        return true;
    }

    /**
     * Fills 2400 pixels with semi-transparent black, alpha 0x5f.
     */
    public static final void fillShadeBuffer() {
        for (int i = 0; i < shadePixels.length; i++) shadePixels[i] = 0x5f000000;
    }

    /**
     * @param x      打印起始位置 X
     * @param y      打印起始位置 Y
     * @param width  画框宽度
     * @param height 画框高度
     */
    public static final void drawFrame(int x, int y, int width, int height) {
        // Draws a two-tone blue border two pixels thick. Top and bottom lines are left out in
        // states 31 and 35, and the sides only appear when the frame is narrower than 240.
        if (state != 31 && state != 35) {
            screenGraphics.setColor(0x4dd3ea); // 浅蓝色
            screenGraphics.drawLine(x, y - 2, x + width, y - 2); // 上方横线
            screenGraphics.drawLine(x, y + height + 1, x + width, y + height + 1); // 下方横线
        }

        if (width < 240) {
            screenGraphics.drawLine(x - 2, y, x - 2, y + height); // 左侧竖线
            screenGraphics.drawLine(x + width + 1, y, x + width + 1, y + height); // 右侧竖线
        }

        if (state != 31 && state != 35) {
            screenGraphics.setColor(0x3274c2); // 蓝色
            screenGraphics.drawLine(x, y - 1, x + width, y - 1); // 上方横线
            screenGraphics.drawLine(x, y + height, x + width, y + height); // 下方横线
        }

        if (width < 240) {
            screenGraphics.drawLine(x - 1, y, x - 1, y + height); // 左侧竖线
            screenGraphics.drawLine(x + width, y, x + width, y + height); // 右侧竖线
        }
    }

    /**
     * Handles dialogue & decision overlays based on current runtime mode.
     */
    private static void drawDialog() {
        screenGraphics.setFont(Font.getFont(0, 0, 8));
        screenGraphics.setClip(0, 0, 240, 320);

        // Layouts 0, 4, 5 and 7 show one string and leave on 327712: 7 to state 27, 5 to stage
        // clear, the others to play. Layouts 1, 2, 3 and 6 page through textLinesArr, and 131072
        // jumps to the end. Layout 8 pages messageText.
        if (textMode == 7) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else if (textMode == 6) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else {
            drawScene();
        }

        // Dialog box position
        int dialogY = 0; // 对话框位置（绘制）
        switch (textMode) {
            case 0:
            case 4:
            case 5:
            case 7: {
                if (textMode == 4 || textMode == 5) dialogY = 60;
                else dialogY = 240;
                if (textMode == 4 || textMode == 5)
                    drawFrame(0, dialogY, 240, 240);
                else drawFrame(0, dialogY, 240, 60);
                if (textMode == 4 || textMode == 5)
                    drawWrapped(screenGraphics, textLinesArr[0], 120, dialogY + 120, Graphics.HCENTER | Graphics.BASELINE);
                else drawWrapped(screenGraphics, textLinesArr[0], 120, dialogY + 30, Graphics.HCENTER | Graphics.BASELINE);
                if (isJustPressed(327712)) {
                    if (textMode == 7) {
                        setState(27);
                        return;
                    }
                    if (textMode == 5) {
                        setState(15);
                        return;
                    }
                    setState(8);
                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 6: {
                if (textMode == 6) dialogY = 170;
                else {
                    if (textBoxPositions[textLine] == 1) dialogY = 170;
                    else if (textBoxPositions[textLine] == 2) dialogY = 60;
                    else if (textBoxPositions[textLine] == 3) dialogY = 60;
                }
                drawFrame(0, dialogY, 240, 120);
                int nextScroll = drawWrappedFrom(screenGraphics, 0xFFFFFF, textLinesArr[textLine], 120, (dialogY + 10), 17, 230, 4);
                drawHint(getString(0, 31), getString(0, 25));
                if (isJustPressed(262144)) {
                    // -1 means the current string has been fully shown, so move to the next string
                    // and restart its scroll; otherwise page on within the same string. textLine
                    // never passes textLineCount.
                    if (nextScroll == -1) {
                        scrollPos = 0;
                        if (textLine < textLineCount) {
                            textLine++;
                        }
                    } else {
                        scrollPos = nextScroll;
                    }
                } else if (isJustPressed(131072)) {
                    textLine = textLineCount;
                }
                // At the end layout 6 goes to 27 and layout 1 to play, or to the title from mode
                // 9. Layout 3 goes to the staff roll in mode 8, to the fade when choseSecondAnswer
                // is set, or to stage clear. Others start pendingTrack and resume play.
                if (textLine == textLineCount) {
                    if (textMode == 6) {
                        setState(27);
                        return;
                    }
                    if (textMode == 1) {
                        if (gameMode == 9) {
                            gameMode = 0;
                            resetGame();
                            setState(2);
                            return;
                        }
                        setState(8);
                        return;
                    }
                    if (textMode == 3) {
                        if (gameMode == 8) {
                            setState(52);
                            return;
                        }
                        if (choseSecondAnswer) {
                            createBuffers();
                            setState(24);
                            return;
                        }
                        setState(15);
                        return;
                    }
                    if (pendingTrack > -1) {
                        startTrack(pendingTrack);
                    }
                    setState(8);
                    return;
                }
                break;
            }
            case 8: {
                drawFrame(0, 170, 240, 120);
                screenGraphics.setFont(Font.getFont(0, 0, 8));
                // Same paging as above, but over messageText in a box at y 170.
                int nextScroll = drawWrappedFrom(screenGraphics, 0xFFFFFF, messageText, 120, (180), 17, 230, 4);
                drawHint("", getString(0, 25));
                if (isJustPressed(262144)) {
                    if (nextScroll == -1) {
                        scrollPos = 0;
                        setState(8);
                        return;
                    }
                    scrollPos = nextScroll;
                }
                break;
            }
        }
    }

    /**
     * Two answers over the scene: 49412 (up, down, 2, 8) toggles. Confirming answer 0 sets
     * choiceAnswer 100, flags 0xa0 on type 20 objects and 0x10 on type 16; answer 1 does the
     * reverse.
     */
    public static final void drawChoice() {
        int dialogY = 100;
        int dialogHeight = 110;

        drawFrame(0, dialogY, 240, dialogHeight);
        drawColoredText(screenGraphics, choice == 0 ? 0xFF0000 : 0xFFFFFF, getString(0, 190), 120, dialogY + 20, 17);
        drawColoredText(screenGraphics, choice == 1 ? 0xFF0000 : 0xFFFFFF, getString(0, 191), 120, dialogY + 60, 17);

        if (isJustPressed(49412)) {
            choice = Math.abs(choice - 1); // 选中切换
            return;
        }
        if (isJustPressed(327712)) {
            if (choice == 0) {
                choiceAnswer = 100;
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i] != null) {
                        if (objects[i].type == 20) objects[i].flags |= 0xa0;
                        if (objects[i].type == 16) objects[i].flags |= 0x10;
                    }
                }
            } else {
                choiceAnswer = 101;
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i] != null) {
                        if (objects[i].type == 16) objects[i].flags |= 0xa0;
                        if (objects[i].type == 20) objects[i].flags |= 0x10;
                    }
                }

            }
            setState(8);
        }
    }

    private static void buildLinks() {
        // Built once: while linkedObjectTable is non-null, later calls do nothing. The first pass counts
        // type-19 objects whose kind is not 5, with and without a link, to size the arrays.
        if (linkedObjectTable == null) {
            int linkedCount = 0;
            int unlinkedCount = 0;
            for (int i = 0; i < objectCount; i++) {
                if (
                        objects[i] != null &&
                                objects[i].type == 19 &&
                                objects[i].kind != 5 &&
                                objects[i].link != -1) {
                    linkedCount += 1;
                } else if (objects[i] != null && objects[i].type == 19 && objects[i].kind != 5) {
                    unlinkedCount += 1;
                }
            }

            linkedObjectTable = new int[linkedCount][7];
            // unlinkedObjectTable takes the unlinked objects. colKind through colData must be distinct values
            // in 0..6.
            unlinkedObjectTable = new int[unlinkedCount][7];

            linkedCount = 0;
            unlinkedCount = 0;

            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null &&
                        objects[j].type == 19 &&
                        objects[j].kind != 5) {
                    if (objects[j].link != -1) {
                        linkedObjectTable[linkedCount][colKind] = objects[j].kind;
                        linkedObjectTable[linkedCount][colX] = objects[j].x;
                        linkedObjectTable[linkedCount][colY] = objects[j].y;
                        linkedObjectTable[linkedCount][colWidth] = objects[j].width;
                        linkedObjectTable[linkedCount][colHeight] = objects[j].height;
                        linkedObjectTable[linkedCount][colStatus] = objects[j].status;
                        linkedObjectTable[linkedCount][colData] = objects[j].data;
                        linkedCount += 1;
                    } else {
                        unlinkedObjectTable[unlinkedCount][colKind] = objects[j].kind;
                        unlinkedObjectTable[unlinkedCount][colX] = objects[j].x;
                        unlinkedObjectTable[unlinkedCount][colY] = objects[j].y;
                        unlinkedObjectTable[unlinkedCount][colWidth] = objects[j].width;
                        unlinkedObjectTable[unlinkedCount][colHeight] = objects[j].height;
                        unlinkedObjectTable[unlinkedCount][colStatus] = objects[j].status;
                        unlinkedObjectTable[unlinkedCount][colData] = objects[j].data;
                        unlinkedCount += 1;
                    }
                }
            }
        }
    }

    /**
     * 绘制选择关卡菜单（地图选择界面）
     * 包含页面背景、菜单列表、确认对话框、提示信息
     */
    private static void drawSelectMenu() {
        // === 绘制主界面背景 ===
        screenGraphics.drawImage(bgImage, 0, 0, 0);

        // === 绘制黑色背景区域 ===
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(8, 38, 225, 235);

        uiObject.sprite.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);

        drawColoredText(screenGraphics, 0xffffff, getString(0, 289), 80, 50, 0);
        drawColoredText(screenGraphics, 0xffffff, getString(0, 290), 65, 70, 0);

        // === 绘制地图选择列表 ===
        for (int i = 0; i < 6; i++) {
            int index = scrollTop + i;
            int textColor = 0xffffff; // 白色：可用
            itemText = getString(0, 301 + index);

            if (completed[i] == 1) {
                textColor = 0x636363; // 灰色：已完成
            }

            if (menuCursor == scrollTop + i) {
                textColor = 0xff0000;
            }

            drawWrappedLines(screenGraphics, textColor, itemText, 13, 102 + 28 * i, 0, 230, 6);

            // Row 5 is drawn in black on the black panel, so it stays hidden until the first five
            // levels are completed. It then shows, and levelListMax becomes 5 so the cursor can reach
            // it.
            if (completed[5] == 0) {
                drawWrappedLines(screenGraphics, 0x000000, getString(0, 306), 13, 102 + 140, 0, 230, 6);
            }

            if (completed[0] == 1 && completed[1] == 1 && completed[2] == 1 && completed[3] == 1 && completed[4] == 1) {
                levelListMax = 5;
                if (menuCursor == scrollTop + i) {
                    drawWrappedLines(screenGraphics, 0xff0000, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                } else if (completed[5] == 1) {
                    drawWrappedLines(screenGraphics, 0x636363, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                } else {
                    drawWrappedLines(screenGraphics, 0xffffff, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                }
            }
        }

        // Step 0 picks a row from the list, step 1 shows its description with a yes/no marker,
        // step 2 asks for a final confirmation. Releasing 262144 there maps cursor 0 to 5 to
        // gameMode 2 to 7, marks levelPicked and loads with progress kept.
        switch (selectStep) {
            case 0: {
                screenGraphics.setClip(0, 295, 240, 50);
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 295, 240, 25);
                drawHint(getString(0, 28), "选择");
                // A completed row cannot be chosen; 131072 returns to town play.
                if (completed[menuCursor] != 1 && (isJustPressed(65568) || isJustPressed(262144))) {
                    screenGraphics.setClip(0, 300, 240, 18);
                    screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                    choiceIndex = 0;
                    selectStep++;
                } else if (isJustPressed(131072)) {
                    menuCursor = 1;
                    gameMode = 0;
                    stopAllAudio();
                    playModeMusic();
                    setState(8);
                }
                // The cursor wraps between 0 and levelListMax.
                if (isJustPressed(16388)) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = levelListMax;
                    }
                    return;
                }
                if (isJustPressed(33024)) {
                    if (menuCursor < levelListMax) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                    return;
                }
                break;
            }
            // 第一次询问界面
            case 1: {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(8, 72, 224, 200);
                uiObject.sprite.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
                String mapName = getString(0, 319 + menuCursor);
                String text = mapName;
                drawWrappedLines(screenGraphics, 0xffffff, text, 120, 81, 0x11, 230, 6);
                if (choiceIndex == 0) {
                    uiObject.sprite.drawFrame(screenGraphics, 24, 142, 228, 0, 0, 0);
                } else if (choiceIndex == 1) {
                    uiObject.sprite.drawFrame(screenGraphics, 24, 188, 228, 0, 0, 0);
                }
                drawColoredText(screenGraphics, 0xffffff, getString(0, 73), 160, 241, 3);
                drawColoredText(screenGraphics, 0xffffff, getString(0, 72), 204, 241, 3);
                if (choiceIndex == 0) {
                    if (isJustPressed(65568)) {
                        screenGraphics.setClip(0, 300, 240, 18); // 仅重绘底部提示区域
                        screenGraphics.drawImage(bgImage, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                        selectStep++;
                    }
                } else if (choiceIndex == 1) {
                    if (isJustPressed(65568)) {
                        selectStep--;
                    }
                }
                // With only two options, both keys just toggle choiceIndex between 0 and 1.
                if (isJustPressed(4112)) {
                    if (choiceIndex > 0) {
                        choiceIndex--;
                    } else {
                        choiceIndex++;
                    }
                    return;
                }
                if (isJustPressed(8256)) {
                    if (choiceIndex < 1) {
                        choiceIndex++;
                    } else {
                        choiceIndex--;
                    }
                    return;
                }
                break;
            }
            // 第二次询问界面
            case 2: {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(10, 98, 220, 164);
                drawWrappedLines(screenGraphics, 0xffffff, getString(0, 158), 120, 160, 0x11, 230, 6);
                drawHintColored(getString(0, 24), getString(0, 23), 0xffffff);
                if (isReleased(262144)) {
                    resetGame();
                    switch (menuCursor) {
                        case 0: {
                            gameMode = 2;
                            break;
                        }
                        case 1: {
                            gameMode = 3;
                            break;
                        }
                        case 2: {
                            gameMode = 4;
                            break;
                        }
                        case 3: {
                            gameMode = 5;
                            break;
                        }
                        case 4: {
                            gameMode = 6;
                            break;
                        }
                        case 5: {
                            gameMode = 7;
                            break;
                        }
                    }
                    levelPicked[menuCursor] = 1;
                    killCount = 0;
                    timeLeftMs = timeLimitMs;
                    setState(9);
                    keepProgress = true;
                    resetGame();
                    stopAllAudio();
                    return;
                }
                if (isReleased(131072)) {
                    screenGraphics.setClip(0, 300, 240, 18); // 仅重绘底部提示区域
                    screenGraphics.drawImage(bgImage, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                    selectStep--;
                }
                break;
            }
        }

    }

    /**
     * Tests the mode's end rule each play frame, and with atGoal true when the goal is reached.
     * Rule 0 plays the hero's finish animation at the goal, with gameMode 1 going straight to
     * stage clear. Rule 1 does the same at the goal. Rule 2 acts on reaching killTarget. Rule 3
     * does the same and fails (state 12) under 1 s left. Rule 4 acts when time drops below 1 s.
     */
    public static final void checkStageEnd(boolean atGoal) {
        if (gameMode == 0) return;
        if (killCount > killTarget) killCount = killTarget;

        switch (endCondition) {
            case 0: {
                if (atGoal) {
                    if (gameMode != 1) {
                        if (GameObject.heroIndex == 0)
                            hero.play(26);
                        else if (GameObject.heroIndex == 1)
                            hero.play(51);
                        else if (GameObject.heroIndex == 2)
                            hero.play(75);
                        return;
                    }
                    setState(15);
                }
                return;
            }
            case 1: {
                if (atGoal) {
                    if (GameObject.heroIndex == 0) hero.play(26);
                    else if (GameObject.heroIndex == 1) hero.play(51);
                    else if (GameObject.heroIndex == 2) hero.play(75);
                }
                return;
            }
            case 2: {
                if (killCount == killTarget) {
                    if (GameObject.heroIndex == 0)
                        hero.play(26);
                    else if (GameObject.heroIndex == 1)
                        hero.play(51);
                    else if (GameObject.heroIndex == 2)
                        hero.play(75);
                }
                return;
            }
            case 3: {
                if (killCount == killTarget) {
                    if (GameObject.heroIndex == 0)
                        hero.play(26);
                    else if (GameObject.heroIndex == 1)
                        hero.play(51);
                    else if (GameObject.heroIndex == 2)
                        hero.play(75);
                }
                if (timeLeftMs < 1000) setState(12);
                return;
            }
            case 4: {
                if (timeLeftMs < 1000) {
                    if (GameObject.heroIndex == 0)
                        hero.play(26);
                    else if (GameObject.heroIndex == 1)
                        hero.play(51);
                    else if (GameObject.heroIndex == 2)
                        hero.play(75);
                }
                return;
            }
        }
    }

    /**
     * System face, style 4 (underlined), size 8 (small). charW is the width of one full-width
     * character, used as the per-character width for wrapping.
     */
    public static final void initFont() {
        font = Font.getFont(0, 4, 8);
        screenGraphics.setFont(font);
        charW = getCharWidth();
        lineH = getLineHeight();
    }

    static final int getCharWidth() {
        return font.charWidth('\u6676');
    }

    static final int getLineHeight() {
        return font.getHeight();
    }

    static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));
        drawColoredText(g, 0xFFFFFF, text, x, y, anchor);
    }

    /**
     * drawString does not accept VCENTER for text, so bit 2 becomes TOP with y raised by half a
     * line; anchor 3 (HCENTER|VCENTER) becomes 17.
     */
    static final void drawColoredText(Graphics g, int textColor, String text, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));

        g.setColor(textColor);
        // 垂直居中：改为顶部锚点并上移半行
        if ((anchor & 2) != 0) {
            anchor = (anchor & -3) | 16;
            y -= lineH >> 1;
        }
        g.drawString(text, x, y, anchor);
    }

    static final void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
        drawWrappedLines(g, 0xFFFFFF, text, x, y, anchor, 230, 4);
    }

    /**
     * Wraps by character count, width / charW per line, without looking for word breaks; at most
     * maxLines lines, lineH apart. With width 230 and charW 12, each line holds 19 characters.
     */
    static final void drawWrappedLines(Graphics g, int color, String text, int x, int y, int anchor, int width, int maxLines) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);

        int length = text.length();
        int start = 0;
        int perLine = width / charW;
        int charsToDraw = perLine;

        for (int i = 0; i < maxLines && start < length; i++) {
            if (start + perLine >= length) charsToDraw = length - start;

            g.drawSubstring(text, start, charsToDraw, x, y + (i * lineH), anchor);
            start += charsToDraw;
        }
    }

    /**
     * Same wrapping as drawWrappedLines but starting at scrollPos, so drawDialog can page through
     * long text.
     */
    static final int drawWrappedFrom(Graphics g, int color, String text, int x, int y, int anchor, int width, int maxLines) {
        g.setColor(color);
        int length = text.length();
        int start = scrollPos;
        int perLine = width / charW;
        int charsToDraw = perLine;
        int i;

        for (i = 0; i < maxLines && start < length; i++) {
            if (start + perLine >= length) charsToDraw = length - start;

            g.drawSubstring(text, start, charsToDraw, x, y + (i * lineH), anchor);
            start += charsToDraw;
        }

        // 全部显示完返回 -1，否则返回下一屏的起始位置
        if (start >= length) return -1;

        return start;
    }

    /**
     * Draws the text in fillColor at the four one-pixel offsets, then in textColor on top, giving
     * an outline.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int textColor) {
        screenGraphics.setColor(fillColor);
        screenGraphics.drawString(text, x - 1, y, anchor);
        screenGraphics.drawString(text, x + 1, y, anchor);
        screenGraphics.drawString(text, x, y - 1, anchor);
        screenGraphics.drawString(text, x, y + 1, anchor);

        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, anchor);
    }

    static final void blitBuffer(int x, int y, int width, int height, int offsetY, boolean tint) {
        try {
            int[] pixels = new int[88400];
            int offset = 0;
            int topRow = 0;
            // topRow is 0, so width × height pixels are tinted and drawn; 240 × 320 gives
            // 76800, which must fit in the 88400-entry array.
            int rows = height - topRow;
            int count = width * rows;

            if (tint) {
                tintPixels(count, pixels, offsetY);
            }

            mapGraphics.drawRGB(pixels, offset, width, x, y + topRow, width, rows, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 将像素按 scale/128 的比例向灰度混合
    static final void tintPixels(int count, int[] pixels, int scale) {
        // gray is (r + g + b + 16) / 4, and each channel moves toward it by scale / 128; scale 100
        // moves each channel about 78 percent of the way.
        for (int i = 0; i < count; i++) {
            int rgb = pixels[i];
            int r = rgb & 0xFF0000;
            int g = rgb & 0xFF00;
            int b = rgb & 0xFF;
            int gray = (r >> 16) + (g >> 8) + b + 16 >> 2;
            int newR = ((gray << 16) - r) * scale >> 7;
            int newG = ((gray << 8) - g) * scale >> 7;
            int newB = (gray - b) * scale >> 7;
            pixels[i] = (r + newR & 0xFF0000) | (g + newG & 0xFF00) | b + newB | 0xFF000000;
        }
    }
}
