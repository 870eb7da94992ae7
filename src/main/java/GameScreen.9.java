import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable, Tickable {
    private static Graphics screenGraphics;

    public static int state;
    public static int frameCount;
    public static long timeA;
    public static long timeB;
    public static int camX;
    public static int camY;
    public static int frameA;
    public static int cursorX;
    public static int menuIndex;
    public static int scrollOffset;
    public static int cursorOffset;
    public static int lives;
    public static int loopCount;
    public static int bonus;
    public static int speed;
    public static int delayTicks;
    public static int cameraX;
    public static boolean paused2;
    public static int[] buffer2 = new int[4];
    public static int cursorStep2 = 2;
    public static int maxMenuSize = 4;
    public static boolean hasFocus = false;
    public static GameObject boardA;
    public static GameObject boardB;
    static int[] history = new int[500];
    static int lastIndex = -1;
    static int entryCount;
    public static Graphics backBuffer;
    static boolean dataLoaded;
    public static Sprite activeSprite;
    public static GameObject cameraObject;
    static boolean dialogOpen;
    static int comboStep;
    static long firstTickMs;
    static int[][] itemTableD;
    public static int[][] hitTable;
    static int[] emptyIndices;
    public static int gameMode;
    public static int menuCount;
    private static int fadeCounter;
    public static int cursorIndex3;
    private static int[][] colorsC;
    public static int animationTicks;
    public static int animationLength;
    public static int goalX;
    public static GameObject audioPlayer;
    public static int frameIndex;
    private static int frameDelay;

    // Resource file reading state
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourcePos;
    private static short resHeaderA;
    private static int[] recordOffsets;
    private static short recordCount;
    private static short[] recordStarts;
    private static int currentRecord;
    private static byte[] skipBuffer;

    // Animation script data
    public static byte[][][] animFrames;
    public static short[] animTimesA;
    public static short[] animTimesB;
    public static int[][] animOffsets;
    public static boolean animFlag;
    public static boolean animReady;
    // Operand sizes of the opcodes from 100 on
    static final int[] opSizes;
    // Length of the save record
    static final int maxSoundD;
    // Save record buffer
    static byte[] saveBuffer;
    // input state bitmasks
    static int prevKeys;
    static int pressedNow;

    static int heldKeys;
    static int heldPrev;

    static int holdFrames;

    static int releasedKeys;
    static int releasedNow;

    static int sequenceH;
    static int sequenceI;

    static int comboIndex;
    // Key sequence followed by checkCombo
    static final int[] channelVolumes;
    public static boolean audioEnabled;

    /**
     * Reads one int per entry of the current record plus one closing offset, so the last entry's
     * length is also a difference. With recordStarts {0, 10, 25}, resHeaderA 40 and record 2, that
     * is 15 entries and 16 ints. The last record is bounded by resHeaderA.
     */
    private static void readOffsets() throws Exception {
        int recordLen;
        if (currentRecord == recordCount - 1) {
            recordLen = resHeaderA - recordStarts[currentRecord];
        } else {
            recordLen = recordStarts[currentRecord + 1] - recordStarts[currentRecord];
        }

        recordOffsets = new int[recordLen + 1];
        for (int i = 0; i < recordLen + 1; i++) {
            recordOffsets[i] = readInt();
        }
    }

    /**
     * Resets the position to 0 because a reopened stream starts at its beginning. seekTo and
     * openEntry rely on this.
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
     * Picks the last record whose start is at or below entryIdx, so recordStarts must be
     * ascending. The returned length leaves out the leading byte that is skipped after the seek.
     */
    static final int openEntry(int entryIdx) throws Exception {
        int targetRecord = recordCount - 1;
        while (targetRecord >= 0 && recordStarts[targetRecord] > entryIdx) {
            targetRecord--;
        }

        if (currentRecord != targetRecord) {
            currentRecord = targetRecord;
            closeResource();
            // Record 0 lives in the bare file, which begins with a header: two shorts, then one
            // short per record. These are read to get past it before the offset table. The files
            // "name.N" start straight with their offset table.
            if (currentRecord == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                readShort();
                readShort();
                for (int j = 0; j < recordCount; j++) {
                    readShort();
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
        // Minus one for the leading byte. Offsets 100 and 130 give 29 data bytes. Two equal
        // offsets give -1.
        int dataLen = recordOffsets[localIdx + 1] - recordOffsets[localIdx] - 1;

        seekTo(dataOffset);
        readByte(); // skip the entry's leading byte

        return dataLen;
    }

    static final byte[] readEntry(int entryIdx) throws Exception {
        int dataLen = openEntry(entryIdx);
        // An entry with no bytes at all yields null. One holding only its leading byte yields an
        // empty array.
        if (dataLen < 0) {
            return null;
        }

        byte[] data = new byte[dataLen];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * The stream only moves forward. A backward target reopens the current record's file, which
     * closeResource has put back at position 0, and skips forward from the start.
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
     * The position moves only when a byte actually arrives. At end of stream this returns -1 and
     * leaves resourcePos as it was.
     */
    static final int readByte() throws Exception {
        int b;
        if ((b = resourceStream.read()) >= 0) {
            resourcePos++;
        }
        return b;
    }

    /**
     * Two bytes, least significant first. Java evaluates the left read first, so the first byte
     * becomes the low byte. The result is unsigned, 0 to 65535.
     */
    static final int readShort() throws Exception {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    static final int readInt() throws Exception {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
                | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. resourcePos then moves by
     * the whole length, so it tracks what readByte would have counted.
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

    /** Looks up a menu label in string table 0 by the id stored in {@code colorsC[menu][item]}. */
    private static String menuText(int menu, int item) {
        return getString(0, colorsC[menu][item]);
    }

    /**
     * Menu 2 draws two columns, entries 1 to n/2 at x 60 and the rest at x 180, rows 23 px apart.
     * With menuCount 10, entry 7 sits in the right column, second row.
     */
    private static void drawMenu(int menu, int offsetX, int offsetY) {
        String label;
        if (menu == 2) {
            for (int i = 0; i < menuCount / 2; i++) {
                int itemNumber = 0;
                if (cursorIndex3 == i) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(30, offsetY + 23 * i - 12, 60, 25);
                }
                label = menuText(2, 0) + " " + (i + 1);
                drawText(screenGraphics, label, 60, offsetY + 23 * i, 3);
            }
            for (int i = menuCount / 2; i < menuCount; i++) {
                if (cursorIndex3 == i) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(150, offsetY + 23 * (i - menuCount / 2) - 12, 60, 25);
                }
                label = menuText(2, 0) + " " + (i + 1);
                drawText(screenGraphics, label, 180, offsetY + 23 * (i - menuCount / 2), 3);
            }
            handleMenuNav(fadeCounter == 2 ? menuCount : 5);
            handleInput(fadeCounter);
        } else if (menu == 4) {
            // Counts the magnitude down toward zero and snaps to 0 at 1. From -4 that runs 3, 2,
            // 0.
            if (animationTicks != 0) {
                animationTicks = Math.abs(animationTicks) - 1;
                screenGraphics.setColor(255);
                // The panel grows 47 px per cursor step: 128 at 0, 175 at 1.
                screenGraphics.fillRect(0, 0, 120, 128 + cursorIndex3 * 47);
                if (animationTicks == 1) {
                    animationTicks = 0;
                }
            } else {
                screenGraphics.setColor(255);
                screenGraphics.fillRect(0, 0, 120, 128 + cursorIndex3 * 47);
            }
            handleMenuNav(2);
            handleInput(fadeCounter);
        } else {
            int itemNumber = 0;
            for (int i = 0; i < colorsC[menu].length; i++) {
                int itemIndex = i;
                int textX = offsetX;

                int textColor = 16777215;
                if (menu != 0 && menu != 3 && cursorIndex3 == i) {
                    textColor = 16711680;
                }

                label = menuText(menu, itemIndex);
                // An item with id 35 also shows audioEnabled, using string 33 when on and 34 when
                // off.
                if (colorsC[menu][i] == 35) {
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
        // A count of zero would make the modulo below throw, so it returns early.
        if (count <= 0) {
            return;
        }
        // Going back adds count - 1 so the result stays non-negative: with count 5, 0 goes to 4.
        // The sign of animationTicks records the direction. Only one step is taken per call. In
        // state 2 the masks are 8256 (Right or 6) and 4112 (Left or 4).
        if (state == 2 && fadeCounter != 2) {
            if (isJustPressed(8256)) {
                cursorIndex3 += count - 1;
                cursorIndex3 %= count;
                animationTicks = -animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
                return;
            }
            if (isJustPressed(4112)) {
                cursorIndex3++;
                cursorIndex3 %= count;
                animationTicks = animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
                return;
            }
        } else if (state == 31) {
            // 37136 is Down, Left or 8, and 24644 is Up, Right, 6 or 2. Every other state uses the
            // opposite directions.
            if (isJustPressed(37136)) {
                cursorIndex3 += count - 1;
                cursorIndex3 %= count;
                animationTicks = -animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
                return;
            }
            if (isJustPressed(24644)) {
                cursorIndex3++;
                cursorIndex3 %= count;
                animationTicks = animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
                return;
            }
        } else if (state != 31 || fadeCounter == 2) {
            if (isJustPressed(24644)) {
                cursorIndex3 += count - 1;
                cursorIndex3 %= count;
                animationTicks = -animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
                return;
            }
            if (isJustPressed(37136)) {
                cursorIndex3++;
                cursorIndex3 %= count;
                animationTicks = animationLength;
                if (cameraObject != null) {
                    cameraObject.setAnimation(cursorIndex3);
                }
                comboStep = 5;
            }
        }
    }

    // Parses binary animation script data into per-track command blocks.
    public static final void loadSprites(byte[] data) {
        short nAnims;
        int ptr = 0;
        nAnims = (short) data[ptr++];
        animFrames = new byte[nAnims][][];
        animTimesA = new short[nAnims];
        animOffsets = new int[nAnims][];
        for (int i = 0; i < nAnims; i++) {
            animTimesA[i] = (short) ((data[ptr] & 0xFF) + ((data[ptr + 1] & 0xFF) << 8));
            ptr += 2;
            byte nFrames = data[ptr++];
            ptr += 2;
            animFrames[i] = new byte[nFrames][];
            animOffsets[i] = new int[nFrames];
            for (int j = 0; j < nFrames; j++) {
                int frameStart = ptr;
                byte objType = data[ptr++];
                ptr += 1;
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
                        // The byte is signed, so only opcodes 100 to 127 reach getOpSize.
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
                                    // Object id plus one to three 2-byte parameters: 34 takes 4
                                    // bytes, 35 takes 6, 36 takes 8.
                                    ptr += 2 + ((cmd - 34) % 3 + 1) * 2;
                                    break; // object id and 1-3 parameters
                                case 37:
                                case 38:
                                case 39:
                                    // Parameters only: 37 takes 2 bytes, 38 takes 4, 39 takes 6.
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
                // updateSprites treats reaching them as the end of the block.
                animFrames[i][j] = new byte[dataSize + 2];
                animOffsets[i][j] = cmdStart - frameStart;
                System.arraycopy(data, frameStart, animFrames[i][j], 0, dataSize);
                animFrames[i][j][dataSize] = (byte) (animOffsets[i][j] & 0xFF);
                animFrames[i][j][dataSize + 1] = (byte) ((animOffsets[i][j] >> 8) & 0xFF);
            }
        }
        // Allocated after parsing so that resetSprites can mark every track stopped with -1.
        animTimesB = new short[nAnims];
        resetSprites();
    }

    // Stops all tracks and rewinds every block to its first command.
    public static final void resetSprites() {
        // In animTimesB, -1 means not started, -2 means stopped by stopTrack, and 0 or more is the
        // running tick. Only values of 0 or more count as active.
        animFlag = false;
        for (int i = 0; i < animTimesB.length; i++) {
            animTimesB[i] = -1;
        }
        for (int i = 0; i < animTimesA.length; i++) {
            byte[][] animArr = animFrames[i];
            for (int j = 0; j < animArr.length; j++) {
                byte[] arrFetch = animArr[j];
                animOffsets[i][j] = (arrFetch[arrFetch.length - 2] & 0xFF) + (arrFetch[arrFetch.length - 1] << 8 & 0xFF);
            }
        }
    }

    // Frees the animation script data.
    public static final void releaseSprites() {
        animFrames = (byte[][][]) null;
        animTimesA = null;
        animTimesB = null;
        animOffsets = (int[][]) null;
    }

    /** Starts the track */
    public static final void startTrack(int animId) {
        // Clearing input keeps keys pressed before the start from counting as new presses.
        paused2 = true;
        animTimesB[animId] = 0;
        goalX = 35;
        clearInput();
    }

    /** Stops the track */
    public static final void stopTrack(int animId) {
        paused2 = false;
        animTimesB[animId] = -2;
        goalX = 0;
        clearDisplay();
    }

    // True when animFlag is not set and some track is running.
    public static final boolean isAnyTrackActive() {
        if (animFlag) {
            return false;
        }
        if (animTimesB != null) {
            for (int i = 0; i < animTimesB.length; i++) {
                if (animTimesB[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs one tick of every active track's scripts; guarded by animFlag.
    public static final void updateSprites() {
        if (animFlag) {
            return;
        }

        GameObject linkedObject = null;
        if (isJustPressed(131072)) {
            animReady = true;
        }
        for (int i = 0; i < animTimesA.length; i++) {
            if (animTimesB[i] >= 0) {
                boolean bIsEnd = true;
                byte[][] blocks = animFrames[i];
                // Post-increment: this pass uses the old value, so the first pass after startTrack
                // sees tick 0.
                short tick = animTimesB[i]++;

                for (int i2 = 0; i2 < blocks.length; i2++) {
                    GameObject obj = null;

                    byte[] script = blocks[i2];
                    if (animOffsets[i][i2] < script.length - 2) {
                        byte objType = script[0];
                        switch (objType) {
                            case 2: {
                                // Type 2 binds an existing object. Type 3 owns a display object
                                // keyed per track and block: resourceId 5, track 1, block 2 gives
                                // (5 << 16) + 256 + 2 = 327938.
                                int objectId = (script[2] & 0xFF) + ((script[3] & 0xFF) << 8);
                                obj = findObjectById(objectId);
                                break;
                            }
                            case 3: {
                                short resourceId = (short) ((script[2] & 0xFF) + ((script[3] & 0xFF) << 8));
                                int displayId = (resourceId << 16) + (i << 8) + i2;
                                if ((obj = findDisplayById(displayId)) == null) {
                                    audioPlayer.spawn(0, resourceId, 0, 200);
                                    // The new object is taken from GameObject.lastSpawned, which
                                    // is then cleared. It starts disabled until a set-flags
                                    // command turns on bit 0.
                                    obj = GameObject.lastSpawned;
                                    GameObject.lastSpawned = null;
                                    obj.scriptId = displayId;
                                    obj.enabled = false;
                                    addDisplay(obj);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        int pos = animOffsets[i][i2];
                        int targetX = 0;
                        int targetY = 0;
                        short moveEnd = -1;
                        // A group stays current until tick reaches its time. Its commands are
                        // parsed every pass so that pos skips their operands even when nothing is
                        // due.
                        short blockTime = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        byte cmdCount = script[pos++];

                        for (int k = 0; k < cmdCount; k++) {
                            byte cmd;
                            if ((cmd = script[pos++]) >= 100) {
                                pos += execSpriteOpSize(cmd, script, pos, tick, blockTime);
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
                                        // A move is aimed at only while tick is at or below the
                                        // group time. moveEnd makes the step below spread the
                                        // remaining distance over the ticks left.
                                        if (tick <= blockTime) {
                                            targetX = moveX;
                                            targetY = moveY;
                                            if (cmd == 12) {
                                                // Command 12 gives a centre point, so half of 240 by
                                                // 320 is taken off. Commands 11 and 12 keep the
                                                // camera within 0 to frameIndex - 240 and 0 to
                                                // frameDelay - 320.
                                                targetX -= 120;
                                                targetY -= 160;
                                            }
                                            if (cmd == 11 || cmd == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > frameIndex - 240) {
                                                    targetX = frameIndex - 240;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > frameDelay - 320) {
                                                    targetY = frameDelay - 320;
                                                }
                                            }
                                            moveEnd = blockTime;
                                        }
                                        // A type-3 object with a time-0 move is placed directly on
                                        // the first tick instead of sliding from where it spawned.
                                        if (objType == 3 && tick == 0 && blockTime == 0) {
                                            obj.posX = moveX;
                                            obj.posY = moveY;
                                        }
                                        // Commands with their own operands skip the parameter
                                        // reading below.
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42: // set animation
                                        if (blockTime <= tick) {
                                            int anim;
                                            // Turns the signed byte into 0 to 255.
                                            if ((anim = script[pos]) < 0) {
                                                anim += 256;
                                            }
                                            obj.setAnimation(anim);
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
                                // The same count as loadSprites uses: 34 and 37 give 1, 35 and 38
                                // give 2, 36 and 39 give 3.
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
                                // Parameters are always read so pos stays aligned. When
                                // linkedObject was found it is only cleared; otherwise the command
                                // runs once, on the tick equal to the group time.
                                if (linkedObject != null) {
                                    linkedObject = null;
                                } else if (blockTime == tick) {
                                    runSpriteCommand(param1, param2, param3, paramCount);
                                }
                            }
                        }
                        // Once tick reaches the group time, the block moves past this group, and
                        // the next pass reads the next one.
                        if (blockTime == tick) {
                            animOffsets[i][i2] = pos;
                        } else if (blockTime < tick) {
                            animOffsets[i][i2] = pos;
                        }
                        // The block has ended when its offset reaches the two trailing bytes, and
                        // a type-3 object is removed then. The track stops only when every block
                        // has ended.
                        if (animOffsets[i][i2] < script.length - 2) {
                            bIsEnd = false;
                        } else if (objType == 3) {
                            removeObject(obj);
                        }
                        if (moveEnd >= 0) {
                            if (objType == 1) {
                                // Integer step toward the target. With camX 0, target 100, moveEnd
                                // 4 and tick 0, the step is 100 / 5 = 20. On the last tick the
                                // divisor is 1, so the target is hit exactly.
                                camX += (targetX - camX) / (moveEnd - tick + 1);
                                camY += (targetY - camY) / (moveEnd - tick + 1);
                            } else {
                                obj.posX += (targetX - obj.posX) / (moveEnd - tick + 1);
                                obj.posY += (targetY - obj.posY) / (moveEnd - tick + 1);
                                obj.updatePosition();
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
                    goalX = 160;
                    return;
                case 1:
                    goalX = 35;
                    return;
                case 2:
                    goalX = 0;
                    return;
                case 3: {
                    if (layoutText(3, 1, emptyIndices[gameMode * 4 + 2], emptyIndices[gameMode * 4 + 3])) {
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
    static final int execSpriteOpSize(int cmd, byte[] data, int pos, int frameStart, int frameEnd) {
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
                triggerEvent(val);
                break;
        }
        return size;
    }

    // Writes (save == true) or reads the save record.
    public static final void saveRecord(boolean save) {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("/FND.sav", true)).getNumRecords() <= 0) {
                if (!save) {
                    dialogOpen = true;
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveBuffer, 0, maxSoundD);
            } else {
                if (save) {
                    rs.setRecord(1, saveBuffer, 0, maxSoundD);
                } else {
                    rs.getRecord(1, saveBuffer, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative codes are the FullCanvas arrow, select and soft keys. The ASCII codes for 0 to 9,
     * '#' and '*' map to bits 0 to 11. Unknown keys give 0.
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
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 1024;
            case 42:
                return 2048;
        }
        return 0;
    }

    // Advances through the key sequence; true once it has been entered completely.
    private static boolean checkCombo() {
        if (isJustPressed(channelVolumes[comboIndex])) {
            comboIndex++;
            if (comboIndex == channelVolumes.length) {
                comboIndex = 0;
                clearInput();
                return true;
            }
        } else if (anyInputPressed()) {
            comboIndex = 0;
        }
        return false;
    }

    /**
     * Run once per frame. It latches what the key callbacks gathered into prevKeys and
     * releasedKeys, then empties the gathering masks.
     */
    public static final void updateInput() {
        // Remembers the last nonzero press and counts updates since it. isDoubleTap accepts the
        // same mask again while this count is below 5.
        if (prevKeys != 0) {
            sequenceH = prevKeys;
            sequenceI = 0;
        }
        sequenceI++;
        // holdFrames goes back to -1 whenever the held set changes, then counts updates while
        // anything is held. The compare must come before heldPrev is overwritten.
        if (heldPrev != heldKeys) {
            holdFrames = -1;
        }
        if (heldPrev != 0) {
            holdFrames++;
        }
        heldPrev = heldKeys;
        prevKeys = pressedNow;
        releasedKeys = releasedNow;
        pressedNow = 0;
        releasedNow = 0;
    }

    protected final void keyPressed(int keyCode) {
        pressedNow |= keyMask(keyCode);
        // The whole gathered mask is compared with 131072, the -7 key. While a track runs in state
        // 8, any other press wipes all input.
        if (isAnyTrackActive() && pressedNow != 131072) {
            if (state == 8) {
                clearInput();
                return;
            }
        }

        // heldPrev is also set so isHeld sees the press before the next updateInput.
        heldPrev |= pressedNow;
        heldKeys |= pressedNow;
    }

    protected final void keyReleased(int keyCode) {
        comboStep = 5;
        firstTickMs = 0;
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
        if ((prevKeys & mask) != 0) {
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

    public static final boolean isDoubleTap(int mask) {
        // Needs the current press to equal the last recorded one exactly, not just share a bit
        // with it.
        if ((prevKeys & mask) != 0 && prevKeys == sequenceH && sequenceI < 5) {
            return true;
        }
        return false;
    }

    public static final boolean anyInputPressed() {
        if (prevKeys != 0) {
            return true;
        }
        return false;
    }

    public static final void clearInput() {
        heldKeys = 0;
        heldPrev = 0;
        prevKeys = 0;
        releasedKeys = 0;
        pressedNow = 0;
        releasedNow = 0;
    }
}
