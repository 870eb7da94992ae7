import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas holding the game state in static fields. Drawing goes through screenGraphics,
 * and coordinates assume a 240 × 320 screen.
 */
final class GameScreen extends FullCanvas implements Runnable, Tickable {

    private static Graphics screenGraphics;
    public static int state;          // current state machine id
    public static int frameCount;
    public static int cursorX;
    public static int menuIndex;
    public static int cursorOffset;
    public static int speed;
    public static int delayTicks;
    public static int volume;
    public static int initialCount = 2;
    static int[] history = new int[500];
    public static GameObject cameraObject;
    public static GameObject background;
    public static int lastKey;
    public static int currentHp;
    public static int defense;
    public static int attack;
    public static int maxHp;
    public static int experience;
    public static String currentResource;  // 当前显示的文本
    public static int menuTop;        // 列表首项索引
    public static int menuSpan;
    static boolean dirty;
    static int[] levelCleared;
    static int[] completed;
    static int[][] tileMap;
    public static int[][] layerMap;
    public static int mapIndex;
    public static boolean showMap;
    public static int gameMode;
    public static int cursorIndex3;
    public static int hintCount;
    private static Graphics buffer;
    public static GameObject audioPlayer;
    public static GameObject[] objects;
    public static int objectCount;
    private static Image bgImage;
    private static boolean cursorFlag;

    static int[] channelA;
    static int[] channelB;
    static byte[] channelDataA;
    static byte[] channelDataB;
    static boolean channelBusy;
    static int channelLimit;          // 雨滴数量

    public static Player midiPlayer; // MIDI 播放器
    public static Player playerB; // WAV 播放器
    public static boolean audioEnabled; // 启用音频播放

    private static int currentTrack; // 当前音轨
    private static int loopState;

    private static InputStream[] soundStreams; // InputStream 数组

    public static int textMode;
    public static int textLine;
    public static int textLines;
    public static String[] textLinesArr;
    public static int[] textNumbers;
    public static int pendingItem;
    private static int[] flagBuf;

    public static int choice;
    public static int colKind;
    public static int colX;
    public static int colY;
    public static int colWidth;
    public static int colHeight;
    public static int colStatus;
    public static int colData;
    public static int[][] gridA;
    public static int[][] gridB;
    public static boolean flagF;
    public static int gridH;
    public static int endCondition;
    public static int dragStartX;
    public static int dragEndX;
    public static int dragStartY;
    public static int baseMode;
    public static int activeSlot;
    public static String itemText;
    public static int itemMax;

    static Font font;          // 初始化字体
    public static int charW;   // 字符宽
    public static int lineH;   // 行高

    static int scrollPos;      // 当前滚动位置

    /**
     * Rain overlay for gameMode 7. The first call seeds 30 drops; later calls move and draw only
     * the first channelLimit, which must not exceed 30.
     */
    public static final void drawRain() {
        if (!channelBusy) {
            for (int i = 0; i < 30; i++) {
                channelA[i] = i * 8;
                // The start height is a percentage of the 320-pixel screen: a roll of 50 gives
                // 160.
                channelB[i] = 320 * randomRange(0, 100) / 100; // 随机垂直起点（像素）

                //rain速度
                channelDataA[i] = (byte) (10 + randomRange(0, 8));
                channelDataB[i] = (byte) (7 + randomRange(0, 6));
            }
            channelBusy = true;
        }

        screenGraphics.setColor(0xdbdbdb); // 雨线颜色

        for (int i = 0; i < channelLimit; i++) {
            channelB[i] += channelDataA[i]; // 垂直移动
            // Drops move down and to the left, and the drawn streak (-7, +13) slants the same way.
            channelA[i] -= channelDataB[i]; // 水平移动（斜着下降）

            // 边界处理（循环滚动）
            while (channelB[i] < 0) channelB[i] += 320;
            while (channelB[i] > 320) channelB[i] -= 320;
            while (channelA[i] > 240) channelA[i] -= 240;
            while (channelA[i] < 0) channelA[i] += 240;

            screenGraphics.drawLine(channelA[i], channelB[i], channelA[i] - 7, channelB[i] + 13); // 斜向雨线
        }

        // 偶尔将整个屏幕刷成白色（闪电）
        if (randomRange(0, 100) >= 99) {
            // The flash fills the whole screen after the rain is drawn, so on those frames the
            // rain and everything beneath it are hidden.
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void updateEffect() {
        switch (gameMode) {
            case 7: {
                drawRain();
                break;
            }
        }
    }

    private static void loadSounds() {
        try {
            openResource("/24");

            // 19 entries are read from resource "/24" in order. An exception ends the loop and is
            // swallowed, leaving the later slots unset.
            for (int i = 0; i < 19; i++) {
                byte[] data = readEntry(i);
                InputStream is = new ByteArrayInputStream(data);
                soundStreams[i] = is;
            }

            closeResource();
        } catch (Exception exception) {

        }
    }

    private static void preparePlayer(int soundId) {
        try {
            InputStream is = soundStreams[soundId];
            // The streams are kept for the whole session and rewound here. reset() on a
            // ByteArrayInputStream returns to the start, and the close() below has no effect on
            // it, so the same sound can be prepared again.
            is.reset();

            // Ids 0–10 are MIDI and 11 upward are WAV. playTrack chooses its player with the same
            // split.
            if (soundId < 11) {
                midiPlayer = Manager.createPlayer(is, "audio/midi");
                midiPlayer.realize();

            } else {
                playerB = Manager.createPlayer(is, "audio/x-wav");
                playerB.realize();
            }

            is.close();
        } catch (Exception exception) {

        }
    }

    public static final void playSound(int playerId, int soundId, int loop) {
        playTrack(playerId, soundId, loop, false);
    }

    public static final void playTrack(int playerId, int soundId, int loop, boolean forceReset) {
        if (soundId == -1 || !audioEnabled) return;

        Player player;
        if (soundId < 11) {
            player = midiPlayer;
        } else {
            player = playerB;
        }

        // 400 is Player.STARTED. A track already playing on this player is left alone unless
        // forceReset is set, so a call repeated every frame does not restart it.
        if (!forceReset && player != null && player.getState() == 400) return;

        if (player != null) {
            // stopPlayer picks its player by playerId (0 for MIDI, anything else for WAV), not by
            // soundId. The close that follows acts on the player chosen from soundId.
            stopPlayer(playerId);
            player.close();
            currentTrack = -1;
            System.gc();
        }

        currentTrack = soundId;
        // preparePlayer replaces midiPlayer or playerB, so the local is fetched again below before
        // it is started.
        preparePlayer(soundId);

        if (soundId < 11) {
            player = midiPlayer;
        } else {
            player = playerB;
        }

        try {
            player.setLoopCount(loop);
            player.start();
            loopState = -1;
        } catch (Exception e) {
        }
    }

    public static final void stopAllAudio() {
        stopPlayer(0);
        stopPlayer(1);
    }

    public static final void stopPlayer(int index) {
        try {
            Player player = null;

            if (index == 0) {
                player = midiPlayer;
            } else {
                player = playerB;
            }

            if (player == null) return;

            // The order of these checks matters. stop() moves a STARTED (400) player to PREFETCHED
            // (300), and the next check then deallocates it, so one call releases a playing
            // player.
            if (player.getState() == 400) {
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
        } catch (Exception e) {
        }
    }

    public static final boolean layoutText(int prefix, int start, int index, int count) {
        // 启用字体
        screenGraphics.setFont(Font.getFont(0, 0, 8));

        // 索引为 -1 时不显示对话
        if (index == -1) return false;

        // 设置Mode
        textMode = prefix;

        // Modes 0, 4, 5 and 7 show one string. The other modes load a run of strings from index to
        // count inclusive, and if count is below index only one loads: index 5 with count 7 gives
        // three lines. textLinesArr and textNumbers must hold that many.
        if (textMode == 0 || textMode == 4 || textMode == 5 || textMode == 7) {
            String result = getString(start, index);
            textLinesArr[0] = result;
        } else {
            if (count < index) count = index;

            textLines = count - index + 1;
            for (int i = 0; i < textLines; i++) {
                String dialogue = getString(start, index + i);
                if (textMode == 6) textLinesArr[i] = dialogue.substring(0, dialogue.length());
                else {
                    // Outside mode 6 each string starts with a digit that drawDialog uses to place
                    // the box (1 low, 2 or 3 high). "2Hi" stores 2 and the text "Hi".
                    textNumbers[i] = dialogue.charAt(0) - '0';
                    textLinesArr[i] = dialogue.substring(1, dialogue.length());
                }
            }
            textLine = 0; // 当前行
        }

        // The sound per style is 0, 28 or 53. handleInput picks 26, 51 or 75 by style in the same
        // way.
        if (GameObject.style == 0) audioPlayer.play(0);
        else if (GameObject.style == 1) audioPlayer.play(28);
        else if (GameObject.style == 2) audioPlayer.play(53);

        return true;
    }

    public static final void clearFlags() {
        for (int i = 0; i < flagBuf.length; i++) flagBuf[i] = 0x5f000000;
    }

    /**
     * @param x      打印起始位置 X
     * @param y      打印起始位置 Y
     * @param width  画框宽度
     * @param height 画框高度
     */
    public static final void drawFrame(int x, int y, int width, int height) {
        // The frame is two pixels thick, a light outer line then a darker inner one. States 31 and
        // 35 drop the top and bottom lines, and the side lines then take whatever colour was last
        // set.
        if (state != 31 && state != 35) {
            screenGraphics.setColor(0x4dd3ea); // 浅蓝色
            screenGraphics.drawLine(x, y - 2, x + width, y - 2); // 上方横线
            screenGraphics.drawLine(x, y + height + 1, x + width, y + height + 1); // 下方横线
        }

        // Side lines are skipped for boxes 240 or wider, which would fall outside the 240-pixel
        // screen.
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

        if (textMode == 7) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else if (textMode == 6) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else {
            drawBackdrop();
        }

        // Dialog box position
        int dialogY = 0; // 对话框位置（绘制）
        switch (textMode) {
            case 0:
            case 4:
            case 5:
            case 7: {
                // Modes 4 and 5 use a tall box from y 60 to 300 with text centred at 180. Modes 0
                // and 7 use a 60-pixel box at the bottom with text at 270.
                if (textMode == 4 || textMode == 5) dialogY = 60;
                else dialogY = 240;
                if (textMode == 4 || textMode == 5)
                    drawFrame(0, dialogY, 240, 240);
                else drawFrame(0, dialogY, 240, 60);
                if (textMode == 4 || textMode == 5)
                    drawWrapped(screenGraphics, textLinesArr[0], 120, dialogY + 120, 3);
                else drawWrapped(screenGraphics, textLinesArr[0], 120, dialogY + 30, 3);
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
                    // Only digits 1 to 3 are handled. Any other value leaves the box at y 0.
                    if (textNumbers[textLine] == 1) dialogY = 170;
                    else if (textNumbers[textLine] == 2) dialogY = 60;
                    else if (textNumbers[textLine] == 3) dialogY = 60;
                }
                drawFrame(0, dialogY, 240, 120);
                int nextScroll = drawWrappedFrom(screenGraphics, 0xFFFFFF, textLinesArr[textLine], 120, (dialogY + 10), 17, 230, 4);
                drawHint(getString(0, 31), getString(0, 25));
                if (isJustPressed(262144)) {
                    // -1 means the current string has been fully shown, so move to the next string
                    // and restart its scroll; otherwise page on within the same string. textLine
                    // never passes textLines.
                    if (nextScroll == -1) {
                        scrollPos = 0;
                        if (textLine < textLines) {
                            textLine++;
                        }
                    } else {
                        scrollPos = nextScroll;
                    }
                } else if (isJustPressed(131072)) {
                    // Skips the remaining lines, and the check below then ends the dialogue.
                    textLine = textLines;
                }
                if (textLine == textLines) {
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
                        if (flagF) {
                            createBuffers();
                            setState(24);
                            return;
                        }
                        setState(15);
                        return;
                    }
                    if (pendingItem > -1) {
                        startTrack(pendingItem);
                    }
                    setState(8);
                    return;
                }
                break;
            }
            case 8: {
                drawFrame(0, 170, 240, 120);
                screenGraphics.setFont(Font.getFont(0, 0, 8));
                // Same paging as above, but over currentResource in a box at y 170.
                int nextScroll = drawWrappedFrom(screenGraphics, 0xFFFFFF, currentResource, 120, (180), 17, 230, 4);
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

    public static final void drawOptions() {
        int dialogY = 100;
        int dialogHeight = 110;

        drawFrame(0, dialogY, 240, dialogHeight);
        drawColoredText(screenGraphics, choice == 0 ? 0xFF0000 : 0xFFFFFF, getString(0, 190), 120, dialogY + 20, 17);
        drawColoredText(screenGraphics, choice == 1 ? 0xFF0000 : 0xFFFFFF, getString(0, 191), 120, dialogY + 60, 17);

        if (isJustPressed(49412)) {
            // Flips choice between 0 and 1.
            choice = Math.abs(choice - 1); // 选中切换
            return;
        }
        if (isJustPressed(327712)) {
            // The two answers swap which object type, 20 or 16, gets 0xa0 and which gets 0x10.
            // Flags are only ORed in here, never cleared.
            if (choice == 0) {
                gridH = 100;
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i] != null) {
                        if (objects[i].type == 20) objects[i].flags |= 0xa0;
                        if (objects[i].type == 16) objects[i].flags |= 0x10;
                    }
                }
            } else {
                gridH = 101;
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
        // Built once: while gridA is non-null, later calls do nothing. The first pass counts
        // type-19 objects whose kind is not 5 and that have a link, to size the arrays.
        if (gridA == null) {
            int counter1 = 0;
            int counter2 = 0;
            for (int i = 0; i < objectCount; i++) {
                if (
                        objects[i] != null &&
                                objects[i].type == 19 &&
                                objects[i].kind != 5 &&
                                objects[i].link != -1) {
                    counter1 += 1;
                }
            }

            gridA = new int[counter1][7];
            // gridB is sized at twice the linked count and takes the unlinked objects, so more
            // unlinked objects than that overflow it. colKind through colData must be distinct
            // values in 0..6.
            gridB = new int[counter1 * 2][7];

            counter1 = 0;
            counter2 = 0;

            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null &&
                        objects[j].type == 19 &&
                        objects[j].kind != 5) {
                    if (objects[j].link != -1) {
                        gridA[counter1][colKind] = objects[j].kind;
                        gridA[counter1][colX] = objects[j].x;
                        gridA[counter1][colY] = objects[j].y;
                        gridA[counter1][colWidth] = objects[j].width;
                        gridA[counter1][colHeight] = objects[j].height;
                        gridA[counter1][colStatus] = objects[j].status;
                        gridA[counter1][colData] = objects[j].data;
                        counter1 += 1;
                    } else {
                        gridB[counter2][colKind] = objects[j].kind;
                        gridB[counter2][colX] = objects[j].x;
                        gridB[counter2][colY] = objects[j].y;
                        gridB[counter2][colWidth] = objects[j].width;
                        gridB[counter2][colHeight] = objects[j].height;
                        gridB[counter2][colStatus] = objects[j].status;
                        gridB[counter2][colData] = objects[j].data;
                        counter2 += 1;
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

        background.sprite.paintFrame(screenGraphics, 1, 120, 160, 0, 0, 0);

        drawColoredText(screenGraphics, 0xffffff, getString(0, 289) + "", 80, 50, 0);
        drawColoredText(screenGraphics, 0xffffff, getString(0, 290) + "", 65, 70, 0);

        // === 绘制地图选择列表 ===
        for (int i = 0; i < 6; i++) {
            int index = menuTop + i;
            int textColor = 0xffffff; // 白色：可用
            itemText = getString(0, 301 + index);

            if (completed[i] == 1) {
                textColor = 0x636363; // 灰色：已完成
            }

            if (cursorIndex3 == menuTop + i) {
                textColor = 0xff0000;
            }

            drawWrappedLines(screenGraphics, textColor, itemText, 13, 102 + 28 * i, 0, 230, 6);

            // Row 5 is drawn in black on the black panel, so it stays hidden until the first five
            // levels are completed. It then shows, and itemMax becomes 5 so the cursor can reach
            // it.
            if (completed[5] == 0) {
                drawWrappedLines(screenGraphics, 0x000000, getString(0, 306), 13, 102 + 140, 0, 230, 6);
            }

            if (completed[0] == 1 && completed[1] == 1 && completed[2] == 1 && completed[3] == 1 && completed[4] == 1) {
                itemMax = 5;
                if (cursorIndex3 == menuTop + i) {
                    drawWrappedLines(screenGraphics, 0xff0000, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                } else if (completed[5] == 1) {
                    drawWrappedLines(screenGraphics, 0x636363, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                } else {
                    drawWrappedLines(screenGraphics, 0xffffff, getString(0, 306), 13, 102 + 140, 0, 230, 6);
                }
            }
        }

        switch (activeSlot) {
            case 0: {
                screenGraphics.setClip(0, 295, 240, 50);
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 295, 240, 25);
                drawHint(getString(0, 28), "选择");
                // Completed levels cannot be picked.
                if (completed[cursorIndex3] != 1 && (isJustPressed(65568) || isJustPressed(262144))) {
                    screenGraphics.setClip(0, 300, 240, 18);
                    screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                    hintCount = 0;
                    activeSlot++;
                } else if (isJustPressed(131072)) {
                    cursorIndex3 = 1;
                    gameMode = 0;
                    stopAllAudio();
                    setMenuTarget();
                    setState(8);
                }
                // The cursor wraps between 0 and itemMax.
                if (isJustPressed(16388)) {
                    if (cursorIndex3 > 0) {
                        cursorIndex3--;
                    } else {
                        cursorIndex3 = itemMax;
                    }
                    return;
                }
                if (isJustPressed(33024)) {
                    if (cursorIndex3 < itemMax) {
                        cursorIndex3++;
                    } else {
                        cursorIndex3 = 0;
                    }
                    return;
                }
                break;
            }
            // 第一次询问界面
            case 1: {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(8, 72, 224, 200);
                background.sprite.paintFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
                String mapName = getString(0, 319 + cursorIndex3);
                String text = mapName;
                drawWrappedLines(screenGraphics, 0xffffff, text, 120, 81, 0x11, 230, 6);
                if (hintCount == 0) {
                    background.sprite.paintFrame(screenGraphics, 24, 142, 228, 0, 0, 0);
                } else if (hintCount == 1) {
                    background.sprite.paintFrame(screenGraphics, 24, 188, 228, 0, 0, 0);
                }
                drawColoredText(screenGraphics, 0xffffff, getString(0, 73), 160, 241, 3);
                drawColoredText(screenGraphics, 0xffffff, getString(0, 72), 204, 241, 3);
                // Option 0 goes on to the second confirmation, and option 1 returns to the list.
                if (hintCount == 0) {
                    if (isJustPressed(65568)) {
                        screenGraphics.setClip(0, 300, 240, 18); // 仅重绘底部提示区域
                        screenGraphics.drawImage(bgImage, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                        activeSlot++;
                    }
                } else if (hintCount == 1) {
                    if (isJustPressed(65568)) {
                        activeSlot--;
                    }
                }
                // With only two options, both keys just toggle hintCount between 0 and 1.
                if (isJustPressed(4112)) {
                    if (hintCount > 0) {
                        hintCount--;
                    } else {
                        hintCount++;
                    }
                    return;
                }
                if (isJustPressed(8256)) {
                    if (hintCount < 1) {
                        hintCount++;
                    } else {
                        hintCount--;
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
                    // List rows 0–5 map to gameMode 2–7. Row 5 gives mode 7, the mode that draws
                    // rain.
                    switch (cursorIndex3) {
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
                    levelCleared[cursorIndex3] = 1;
                    dragStartX = 0;
                    dragStartY = baseMode;
                    setState(9);
                    cursorFlag = true;
                    resetGame();
                    stopAllAudio();
                    return;
                }
                if (isReleased(131072)) {
                    screenGraphics.setClip(0, 300, 240, 18); // 仅重绘底部提示区域
                    screenGraphics.drawImage(bgImage, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 320); // 重置裁剪区
                    activeSlot--;
                    cursorIndex3 = 1;
                }
                break;
            }
        }

    }

    public static final void handleInput(boolean checkSame) {
        if (gameMode == 0) return;
        // Clamping makes a start past the end count as equal in cases 2 and 3.
        if (dragStartX > dragEndX) dragStartX = dragEndX;

        switch (endCondition) {
            case 0: {
                if (checkSame) {
                    if (gameMode != 1) {
                        if (GameObject.style == 0)
                            audioPlayer.play(26);
                        else if (GameObject.style == 1)
                            audioPlayer.play(51);
                        else if (GameObject.style == 2)
                            audioPlayer.play(75);
                        return;
                    }
                    setState(15);
                }
                return;
            }
            case 1: {
                if (checkSame) {
                    if (GameObject.style == 0) audioPlayer.play(26);
                    else if (GameObject.style == 1) audioPlayer.play(51);
                    else if (GameObject.style == 2) audioPlayer.play(75);
                }
                return;
            }
            case 2: {
                if (dragStartX == dragEndX) {
                    if (GameObject.style == 0)
                        audioPlayer.play(26);
                    else if (GameObject.style == 1)
                        audioPlayer.play(51);
                    else if (GameObject.style == 2)
                        audioPlayer.play(75);
                }
                return;
            }
            case 3: {
                if (dragStartX == dragEndX) {
                    if (GameObject.style == 0)
                        audioPlayer.play(26);
                    else if (GameObject.style == 1)
                        audioPlayer.play(51);
                    else if (GameObject.style == 2)
                        audioPlayer.play(75);
                }
                if (dragStartY < 1000) setState(12);
                return;
            }
            case 4: {
                if (dragStartY < 1000) {
                    if (GameObject.style == 0)
                        audioPlayer.play(26);
                    else if (GameObject.style == 1)
                        audioPlayer.play(51);
                    else if (GameObject.style == 2)
                        audioPlayer.play(75);
                }
                return;
            }
        }
    }

    public static final void initFont() {
        font = Font.getFont(0, 4, 8);
        screenGraphics.setFont(font);
        // charW is measured on a full-width CJK character, so the wrap helpers count line length
        // in full-width characters. initFont must run before any wrap helper, or charW is 0 and
        // the division there fails.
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

    static final void drawColoredText(Graphics g, int textColor, String text, int x, int y, int anchor) {
        g.setFont(Font.getFont(0, 0, 8));

        g.setColor(textColor);
        // 垂直居中：改为顶部锚点并上移半行
        if ((anchor & 2) != 0) {
            // MIDP drawString rejects VCENTER, so the anchor is changed to TOP and y is raised by
            // half a line. With lineH 16, text asked for at y 100 is drawn from 92.
            anchor = (anchor & -3) | 16;
            y -= lineH >> 1;
        }
        g.drawString(text, x, y, anchor);
    }

    static final void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
        drawWrappedLines(g, 0xFFFFFF, text, x, y, anchor, 230, 4);
    }

    static final void drawWrappedLines(Graphics g, int color, String text, int x, int y, int anchor, int width, int maxLines) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);

        int length = text.length();
        int start = 0;
        // Lines are cut every perLine characters with no word breaks. Width 230 and charW 12 give
        // 19 characters per line, and text beyond maxLines lines is not drawn.
        int perLine = width / charW;
        int charsToDraw = perLine;

        for (int i = 0; i < maxLines && start < length; i++) {
            if (start + perLine >= length) charsToDraw = length - start;

            g.drawSubstring(text, start, charsToDraw, x, y + (i * lineH), anchor);
            start += charsToDraw;
        }
    }

    static final int drawWrappedFrom(Graphics g, int color, String text, int x, int y, int anchor, int width, int maxLines) {
        g.setColor(color);
        int length = text.length();
        // Drawing resumes at scrollPos. With 100 characters, 19 per line and 4 lines, the first
        // page draws 76 and returns 76; the next page starts there, draws 24 and returns -1.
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

    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int textColor) {
        screenGraphics.setColor(fillColor);
        // The four one-pixel offsets in fillColor form the outline. The text is drawn last so it
        // sits on top.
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
            int memo = 0;
            int graphics1 = 0;
            int r = 0;
            int g = 0;
            // graphics1 is 0, so width × height pixels are tinted and drawn; 240 × 320 gives
            // 76800, which must fit in the 88400-entry array.
            int max = height - graphics1;
            int mode = width * max;

            if (tint) {
                tintPixels(mode, pixels, offsetY);
            }

            buffer.drawRGB(pixels, memo, width, x, y + graphics1, width, max, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 将像素按 scale/128 的比例向灰度混合
    static final void tintPixels(int count, int[] pixels, int scale) {
        for (int i = 0; i < count; i++) {
            int rgb = pixels[i];
            int r = rgb & 0xFF0000;
            int g = rgb & 0xFF00;
            int b = rgb & 0xFF;
            // Gray is the channel sum plus 16, shifted right by 2, so it divides by 4 rather than
            // 3, runs darker than the true mean and tops out at 195. For 0x804020: (128 + 64 + 32
            // + 16) >> 2 = 60.
            int gray = (r >> 16) + (g >> 8) + b + 16 >> 2;
            // Each channel moves toward gray by scale/128 of the gap. A scale of 0 leaves the
            // pixel as it is, and 128 gives full gray: with 0x804020 and scale 128, red becomes
            // 128 + (60 - 128) = 60.
            int newR = ((gray << 16) - r) * scale >> 7;
            int newG = ((gray << 8) - g) * scale >> 7;
            int newB = (gray - b) * scale >> 7;
            // Red and green are masked back into their own bytes but blue is not, so scale must
            // stay within 0..128 for blue to land between its old value and gray. Alpha is forced
            // to opaque.
            pixels[i] = (r + newR & 0xFF0000) | (g + newG & 0xFF00) | b + newB | 0xFF000000;
        }
    }

}
