import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
extends FullCanvas implements Runnable, Tickable {
    private static Sprite backSprite;
    private static Sprite backTileSet;
    public static Sprite[] sprites;
    private static Image backImage;
    private static Random random;
    private static Graphics screenGraphics;
    public static int state;
    public static int lastState;
    public static long timeA;
    public static long timeB;
    public static boolean running;
    public static int keyCode;
    public static int keyHeld;
    public static int frameCounter;
    public static int tickCount;
    public static int menuIndex;
    public static int[] buffer2 = new int[4];
    public static int modeOne = 1;
    public static int cursorStep2 = 2;
    public static int cursorStep4 = 4;
    public static boolean paused = false;
    public static GameObject boardA;
    public static GameObject boardB;
    static int[] history = new int[500];
    static int lastIndex = -1;
    static int historyCount;
    static boolean historyFull;
    private static Image bannerImage;
    public static Sprite activeSprite;
    private static GameObject boardD;
    public static GameObject cameraObject;
    public static GameObject background;
    public static int soundIndex;
    public static int viewOffset;
    public static String currentResource;
    static int stateTimer;
    static boolean stageReady;
    static int[] levelCleared;
    static boolean stageFlag;
    static int[] playerStats;
    static Sprite currentMenu;
    static int[][] layoutTable;
    static int[][] spawnTable;
    static int[][] triggerTable;
    static int[][] eventTable;
    public static boolean linkFlag;
    static final int[] colorTable2;
    public static int gameMode;
    public static GameObject boardE;
    private static Image cachedImage;
    private static Image bufferImage;
    private static Graphics buffer;
    private static int[][] cellMap;
    public static int hoverLimit;
    public static int hoverIndex;
    public static int dragIndex;
    public static int dropIndex;
    public static int scrollOffset;
    public static GameObject audioPlayer;
    public static GameObject boardH;
    public static int maxObjects;
    public static GameObject[] objects;
    public static int objectCount;
    public static GameObject[] boardPool;
    public static int[] freeSlots;
    public static int freeCount;
    public static int maxDisplay;
    public static GameObject[] boardStack;
    public static int displayCount;
    public static byte[] packedData;
    public static byte[] objectStates;
    private static byte[] mapData;
    private static String[] levelFileNames;
    static int[] activeTypes;
    private static Image bgImage;
    private static boolean cursorFlag;
    private static int cursorX2;
    private static int cursorY2;
    public static int frameIndex;
    private static int frameDelay;
    private static byte[] bottomLayer;
    private static byte[] bottomFlips;
    private static byte[] soundDataC;
    private static byte[] overlayLayer;
    private static byte[] overlayFlips;
    private static int columns2;
    private static int overlayHeight;
    private static final String[] soundNames;
    static int[] sinTable;
    private static String[][] soundLists;
    private static String resourceName;
    private static InputStream resourceStream;
    private static short resHeaderA;
    private static short recordCount;
    private static short[] recordStarts;
    private static int currentRecord;
    public static int dragStartX;
    public static int dragEndX;
    public static int baseMode;

    /**
     * Redraws map cells x1..x2 by y1..y2 into the tile ring at cell (x % 13, y % 17). In mode 3 it
     * also records in cellMap which layer index each ring cell now holds, and drawMapTiles and
     * tileAt read it from there.
     */
    private static void fillTileRange(int x1, int y1, int x2, int y2) {
        for (int y = y1; y <= y2; ++y) {
            int ty = y % 17;
            int row;
            if (hoverIndex < 0) {
                row = y;
            } else {
                // advance to the next 20-row overlay segment once the range moves above it
                if (y < dropIndex) {
                    dragIndex = hoverIndex;
                    if (hoverLimit >= 0 && hoverLimit <= hoverIndex) {
                        // Once the segment index reaches hoverLimit it stays there, and
                        // scrollOffset grows by the overshoot instead.
                        scrollOffset += hoverIndex - hoverLimit + 1;
                        hoverIndex = hoverLimit;
                    } else {
                        hoverIndex++;
                    }
                    dropIndex -= 20;
                }
                if (y >= dropIndex && y < dropIndex + 20) {
                    // Overlay segments are counted from the bottom of the layer. With
                    // overlayHeight 100 (five segments) and hoverIndex 0, a y in the current
                    // segment with y % 20 = 3 uses row 83.
                    row = y % 20 + (overlayHeight / 20 - 1 - hoverIndex) * 20;
                } else {
                    row = y % 20 + (overlayHeight / 20 - 1 - dragIndex) * 20;
                }
                // A row that is still negative is folded into 0..19, inside the first segment.
                if (row < 0 && (row %= 20) < 0) {
                    row += 20;
                }
            }
            for (int x = x1; x <= x2; ++x) {
                int tx = x % 13;
                if (colorTable2[gameMode] == 3) {
                    // y % 17 is negative for a negative y, and it is corrected only on the mode 3
                    // path, before indexing cellMap.
                    if (ty < 0) {
                        ty += 17;
                    }
                    cellMap[tx][ty] = x + row * columns2;
                }
                // Mode 0 records cells but paints no overlay into the buffer.
                if (gameMode == 0) continue;
                GameScreen.drawTopTile(buffer, tx * 20, ty * 20, x + row * columns2);
            }
        }
    }

    /**
     * Draws the bottom layer straight to the screen in 20-pixel tiles over a 240 by 320 view. With
     * x = 10 this covers tile columns 0 to 12.
     */
    private static void drawMapTiles(int x, int y) {
        // Lowering a negative y by one tile makes the division land on the tile above: y = -5
        // gives tile row -1, whose first row is drawn at -15 pixels.
        if (y < 0) {
            y -= 20;
        }
        int tx = x / 20;
        int ty = y / 20;
        int txe = (x + 239) / 20;
        int tye = (y + 319) / 20;
        setClipRect(0, 0, 240, 320);
        if (y < 0) {
            y += 20;
        }
        int px = tx * 20 - x;
        for (int tileX = tx; tileX <= txe; ++tileX) {
            int py = ty * 20 - y + 0;
            for (int tileY = ty; tileY <= tye; ++tileY) {
                // In mode 3 the layer index comes from the ring cell map, not from the map width.
                if (colorTable2[gameMode] == 3) {
                    int tileY2 = tileY % 17;
                    if (tileY2 < 0) {
                        tileY2 += 17;
                    }
                    GameScreen.drawBottomTile(screenGraphics, px, py, cellMap[tileX % 13][tileY2]);
                } else {
                    GameScreen.drawBottomTile(screenGraphics, px, py, tileX + tileY * cursorX2);
                }
                py += 20;
            }
            px += 20;
        }
    }

    /**
     * bufferImage is a ring of 13 by 17 tiles, 260 by 340 pixels, and the 240 by 320 view is cut
     * into one, two or four pieces where it crosses the ring edges. With x = 100, sx is 100 and ex
     * is 80, so columns 100..259 fill the left 160 pixels and columns 0..79 are placed at 160.
     */
    private static void drawWrappedMap(int x, int y) {
        // A negative y is first moved into 0..340 so the remainders below are not negative; y =
        // -30 becomes 310.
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
     * Clips to the destination piece and shifts the buffer so that (srcX, srcY) lands on (dstX,
     * dstY). Outside mode 8 the buffer is not shifted horizontally.
     */
    private static void drawWrapRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        if (gameMode == 8) {
            screenGraphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
        } else {
            screenGraphics.drawImage(bufferImage, 0, dstY - srcY, 0);
        }
    }

    private static void drawTopTile(Graphics g, int x, int y, int index) {
        if (overlayLayer == null) {
            return;
        }
        // 255 marks an empty cell, and nothing is drawn for it.
        if ((overlayLayer[index] & 255) != 255) {
            int transform = 0;
            int tile = overlayLayer[index] & 255;
            int flips = overlayFlips[index >> 2] & 255;
            // two flip bits per tile, four tiles per byte
            int bits = flips >> (3 - (index & 3) << 1) & 3;
            // Bit 0 selects the MIDP mirror transform (2) and bit 1 the vertical flip (1); both
            // together give 3, a half turn.
            if (bits != 0) {
                if ((bits & 1) != 0) {
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            // Tiles are laid out left to right in 20-pixel rows across the sheet. On a
            // 100-pixel-wide sheet, tile 7 comes from (40, 20).
            int srcX = tile * 20 % cachedImage.getWidth();
            int srcY = tile * 20 / cachedImage.getWidth() * 20;
            // Anchor 20 is TOP | LEFT.
            g.drawRegion(cachedImage, srcX, srcY, 20, 20, transform, x, y, 20);
        }
    }

    private static void drawBottomTile(Graphics g, int x, int y, int index) {
        if (index < 0 || index >= bottomLayer.length) {
            System.out.println("invalid bottom map index : " + index);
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
            g.drawRegion(GameScreen.backSprite.images[GameScreen.backSprite.imageSet][tile], 0, 0, 20, 20, transform, x, y, 20);
        }
    }

    /**
     * Freed slots are reused first, most recently freed first, and this does not grow objectCount.
     * When no slot is free and the table is full, the object is dropped. -98 marks an object with
     * no save slot.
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

    public static final void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }
        // Only the first matching entry is removed, and its slot goes on the free list for
        // addObject.
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] != obj) continue;
            // -99 in objectStates marks a saved object as gone.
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
        // audioPlayer is checked first because loadObjects keeps it outside the objects table.
        if (audioPlayer != null && GameScreen.audioPlayer.id == id) {
            return audioPlayer;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null || objects[i].id != id) continue;
            return objects[i];
        }
        return null;
    }

    public static final void addDisplay(GameObject obj) {
        if (displayCount >= maxDisplay) {
            return;
        }
        boardStack[displayCount++] = obj;
    }

    public static final void clearDisplay() {
        for (int i = 0; i < displayCount; ++i) {
            GameScreen.boardStack[i] = null;
        }
        displayCount = 0;
    }

    public static final GameObject findDisplayById(int id) {
        for (int i = 0; i < displayCount; ++i) {
            if (boardStack[i] == null || GameScreen.boardStack[i].id != id) continue;
            return GameScreen.boardStack[i];
        }
        return null;
    }

    // each saved object takes 14 bytes: byte, byte, short, short, int, int
    public static final void saveObject(GameObject o, int index) {
        // Values are stored little-endian. state and subState keep only their low 8 bits and posX
        // and posY their low 16, so a position outside -32768..32767 does not survive the round
        // trip.
        GameScreen.packedData[index * 14] = (byte)o.state;
        GameScreen.packedData[index * 14 + 1] = (byte)o.subState;
        GameScreen.writeShort(packedData, index * 14 + 2, (short)o.posX);
        GameScreen.writeShort(packedData, index * 14 + 4, (short)o.posY);
        GameScreen.writeInt(packedData, index * 14 + 6, o.counter);
        GameScreen.writeInt(packedData, index * 14 + 10, o.flags);
    }

    public static final void loadObject(GameObject o, int index) {
        // The stored bytes are signed, so a state above 127 comes back negative; 200 loads as -56.
        o.state = GameScreen.packedData[index * 14];
        o.subState = GameScreen.packedData[index * 14 + 1];
        o.posX = GameScreen.readShort(packedData, index * 14 + 2);
        o.posY = GameScreen.readShort(packedData, index * 14 + 4);
        o.counter = GameScreen.readInt(packedData, index * 14 + 6);
        o.flags = GameScreen.readInt(packedData, index * 14 + 10);
    }

    /**
     * mapData is a run of records: a count byte, then that many little-endian shorts, at most 20
     * per record. On a first load each saved object's starting values are written to packedData;
     * on a reload they are read back. Types 0 and 59 get no save slot and are not added, and the
     * first of them becomes audioPlayer.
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
                // The low byte is masked and the high byte keeps its sign, so bytes 0x34, 0x12
                // give 0x1234.
                props[i] = (short)((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }
            obj = new GameObject(props);
            if (obj.type != 0 && obj.type != 59) {
                // Save slots follow the map order of saved objects, so mapData must be the same
                // between a save and a reload.
                obj.saveSlot = objIndex++;
                if (!isReload) {
                    GameScreen.saveObject(obj, objIndex - 1);
                } else if (packedData[(objIndex -1) * 14] == -99) {
                    continue;
                }else{
                	loadObject(obj, objIndex - 1);
                }
            }
            if (obj.type != 0 && obj.type != 59) {

                GameScreen.addObject(obj);
                GameScreen.objects[objectCount - 1].saveSlot = objIndex - 1;
                continue;
            }
             if (audioPlayer == null) {
				audioPlayer = obj;
			}
        }
    }

    public static final void clearObjects() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null) continue;
            objects[i].release();
            objects[i] = null;
        }
        objectCount = 0;
        // With the free list emptied, the next addObject fills from slot 0.
        freeCount = 0;
        audioPlayer = null;
        boardH = null;
        boardB = null;
        GameScreen.restoreTiles();
    }

    /**
     * Level entry 0 becomes mapData and entry 10 the stage sprites. The stream is closed before
     * the sprites are built.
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
     * Marks every sprite id used by a type in mapData. Types past the end of spriteIndexByType, or
     * mapped to -1, are ignored.
     */
    private static void scanActiveTypes() {
        for (int i = 0; i < 39; ++i) {
            activeTypes[i] = 0;
        }
        short[] props = new short[20];
        int pos = 0;
        while (pos < mapData.length) {
            byte propCount = mapData[pos++];
            for (int i = 0; i < propCount; ++i) {
                props[i] = (short)((mapData[pos++] & 255) + (mapData[pos++] << 8));
            }
            if (props[0] >= GameObject.spriteIndexByType.length || GameObject.spriteIndexByType[props[0]] == -1) continue;
            activeTypes[GameObject.spriteIndexByType[props[0]]] = 1;
        }
    }

    /**
     * Runs one loading step per call and is driven with increasing step numbers. It returns true
     * only once step passes 53, after closing the open resource. Any exception is printed and the
     * step reports not done.
     */
    private static boolean handleAction(int step) {
        try {
            if (step == 1) {
                GameScreen.activeSprite = null;
                if (gameMode != 0 && bgImage != null) {
                    bgImage = null;
                }
                if (bannerImage != null) {
                    bannerImage = null;
                }
                if (backImage != null) {
                    backImage = null;
                }
                bufferImage = null;
                buffer = null;
                if (gameMode == 8) {
                    levelCleared[5] = 1;
                }
                return false;
            }
            if (step == 2) {
                createImages();
                currentResource = null;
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
                // "/2" stays open from here through step 49, so every sprite loaded in steps 10 to
                // 48 is read from it.
                GameScreen.openResource("/2");
                GameScreen.scanActiveTypes();
                return false;
            }
            // Steps 10 to 48 map to sprite ids 0 to 38, one per activeTypes entry. The fixed cases
            // below run after the type check.
            if (step < 49) {
                int spriteId = step - 10;
                if (activeTypes[spriteId] == 1) {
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
                    if (background == null) {
                        background = new GameObject();
                    }
                    GameScreen.sprites[22] = GameScreen.loadSprite(22);
                    GameScreen.sprites[22].setup(0, 0, 1, -1);
                    currentMenu = GameScreen.sprites[22];
                }
                if (step == 29 && GameScreen.sprites[11] == null) {
                    GameScreen.sprites[11] = GameScreen.loadSprite(11);
                    GameScreen.sprites[11].setup(0, 0, 1, -1);
                }
                // background is created at step 28, so this step depends on the steps running in
                // order.
                if (step == 30 && background.sprite == null) {
                    background.sprite = GameScreen.loadSprite(19);
                    background.sprite.setup(0, 0, 15, -1);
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
     * While cursorFlag is set, counters and levelCleared survive one reset, and the flag is then
     * cleared.
     */
    private static void resetGame() {
        GameScreen.clearObjects();
        mapData = null;
        GameObject.reset();
        if (background != null) {
            background = null;
        }
        if (cameraObject != null) {
            cameraObject = null;
        }
        if (boardE != null) {
            boardE = null;
        }
        GameScreen.releaseSprites();
        GameScreen.freeImages();
        GameScreen.clearLayers();
        backSprite = null;
        backTileSet = null;
        if (boardD != null) {
            boardD.sprite = null;
            boardD = null;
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
            if (boardPool[i] != null) {
                boardPool[i].sprite = null;
                boardPool[i] = null;
            }
            ++i;
        }
        if (boardA != null) {
            GameScreen.boardA.sprite = null;
        }
        boardA = null;
        if (!cursorFlag) {
            for (i = 0; i < 8; ++i) {
                GameObject.counters[i] = 0;
            }
            for (i = 0; i < 10; ++i) {
                levelCleared[i] = 0;
            }
        } else {
            cursorFlag = false;
        }
        stageFlag = false;
        System.gc();
    }

    /**
     * Objects are rebuilt from their saved states before player, game state and view are reset,
     * and state 8 is entered last.
     */
    private static void reloadStage(boolean isReload) {
        GameScreen.stopAllAudio();
        GameScreen.clearObjects();
        for (int i = 0; i < maxObjects; ++i) {
            if (boardPool[i] == null) continue;
            boardPool[i].sprite = null;
            boardPool[i] = null;
        }
        GameScreen.loadObjects(isReload);
        GameScreen.resetHitCounters();
        GameScreen.resetPlayerState(gameMode);
        GameScreen.resetGameState();
        GameScreen.resetView();
        GameScreen.initStage();
        GameScreen.loadLevelLayout();
        dragStartX = 0;
        dragEndX = baseMode;
        GameScreen.setState(8);
        GameScreen.setMenuTarget();
    }

    /**
     * Entry index holds the layer, and entry index + 1 begins with its width and height, which are
     * left in cursorX2 and cursorY2. Callers copy them before the next call replaces them.
     */
    private static byte[] readMapLayer(int index) throws Exception {
        byte[] data = GameScreen.readEntry(index);
        GameScreen.openEntry(index + 1);
        GameScreen.cursorX2 = GameScreen.readStreamShort();
        GameScreen.cursorY2 = GameScreen.readStreamShort();
        return data;
    }

    private static byte[] readLayerBytes(int index) throws Exception {
        byte[] data = GameScreen.readEntry(index);
        return data;
    }

    /**
     * The overlay is read only when the stage has a name in soundNames. Afterwards cursorX2 and
     * cursorY2 hold the size of the layer at entry 4, and frameIndex and frameDelay hold that size
     * in pixels.
     */
    private static void loadStageData(int stageIndex) throws Exception {
        if (soundNames[stageIndex] != null) {
            GameScreen.openResource(soundNames[stageIndex]);
            GameScreen.overlayLayer = GameScreen.readMapLayer(7);
            GameScreen.overlayFlips = GameScreen.readLayerBytes(9);
            GameScreen.columns2 = GameScreen.cursorX2;
            GameScreen.overlayHeight = GameScreen.cursorY2;
            GameScreen.closeResource();
        }
        GameScreen.openResource(levelFileNames[stageIndex]);
        GameScreen.soundDataC = GameScreen.readMapLayer(1);
        GameScreen.bottomLayer = GameScreen.readMapLayer(4);
        GameScreen.bottomFlips = GameScreen.readLayerBytes(6);
        GameScreen.frameIndex = GameScreen.cursorX2 * 20;
        GameScreen.frameDelay = GameScreen.cursorY2 * 20;
        GameScreen.closeResource();
        // -1 entries become 0, so tileAt never reports -1 from the layer.
        for (int i = 0; i < GameScreen.soundDataC.length; ++i) {
            if (GameScreen.soundDataC[i] != -1) continue;
            GameScreen.soundDataC[i] = 0;
        }
        lastIndex = -1;
    }

    private static void clearLayers() {
        bottomLayer = null;
        bottomFlips = null;
        soundDataC = null;
        overlayLayer = null;
        overlayFlips = null;
    }

    /**
     * Cells left of, right of or below the map read as 20. Cells above it read as 0 in mode 3 and
     * as 20 otherwise. In mode 3 the cell goes through the ring cell map, so it only means
     * something for cells fillTileRange has written.
     */
    public static final int tileAt(int x, int y) {
        if (x < 0 || x >= cursorX2 || y >= cursorY2) {
            return 20;
        }
        if (GameScreen.colorTable2[gameMode] == 3) {
            if (y < 0) {
                return 0;
            }
        } else if (y < 0) {
            return 20;
        }
        if (GameScreen.colorTable2[gameMode] == 3) {
            int tx = x % 13;
            int ty = y % 17;
            return soundDataC[cellMap[tx][ty]];
        }
        return GameScreen.soundDataC[x + y * GameScreen.cursorX2];
    }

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
     * The 256-entry table spans a full turn: 90 degrees reads entry 64 and 359 reads entry 255.
     * Negative angles are first raised by whole turns.
     */
    public static final int sinOf(int deg) {
        while (deg < 0) {
            deg += 360;
        }
        return GameScreen.sinTable[deg % 360 * 256 / 360];
    }

    /**
     * cos(d) = sin(90 - d); the loop in sinOf handles a negative result.
     */
    public static final int cosOf(int deg) {
        return GameScreen.sinOf(90 - deg);
    }

    /**
     * When max > min, returns a value from min up to but not including max, so (3, 7) gives 3..6.
     * Equal bounds return max.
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

    private static Sprite loadSprite(int index) throws Exception {
        Sprite sp = new Sprite();
        sp.load(GameScreen.readEntry(index), 0);
        return sp;
    }

    public static final Sprite getSprite(int index) {
        return GameScreen.sprites[index];
    }

    private static void loadStringTable(int index) throws Exception {
        GameScreen.openResource("/21");
        byte[] data = GameScreen.readEntry(index);
        GameScreen.closeResource();
        GameScreen.parseStringTable(index, data);
    }

    /**
     * Layout: 6 skipped bytes, a short count, then count modified-UTF strings. The array is stored
     * before reading, so a table that ends early keeps null for the entries not read.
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
            GameScreen.soundLists[index] = new String[count];
            int j = 0;
            while (j < count) {
                GameScreen.soundLists[index][j] = dis.readUTF();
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
        return GameScreen.soundLists[index][offset];
    }

    static final int writeByte(byte[] buf, int pos, int v) {
        buf[pos++] = (byte)v;
        return pos;
    }

    /**
     * Little-endian, low byte first; returns the position after the last byte written.
     */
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

    static final byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    /**
     * The cast restores the sign carried by the high byte.
     */
    static final short readShort(byte[] buf, int pos) {
        return (short)((buf[pos++] & 255) | (buf[pos] & 255) << 8);
    }

    static final int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 255) | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (buf[pos] & 255) << 24;
    }

    /**
     * Asking for the resource already open does nothing and leaves the stream where it is. The
     * header is one short, the record count, then that many start shorts.
     */
    static final void openResource(String name) throws Exception {
        if (resourceName != null && name.compareTo(GameScreen.resourceName) == 0) {
            return;
        }
        if (GameScreen.resourceStream != null) {
            GameScreen.closeResource();
        }
        GameScreen.resourceName = name;
        // getClass on the name gives String.class, and a leading "/" makes the name an absolute
        // classpath path.
        GameScreen.resourceStream = GameScreen.resourceName.getClass().getResourceAsStream(GameScreen.resourceName);
        GameScreen.resHeaderA = (short)GameScreen.readStreamShort();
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
}
