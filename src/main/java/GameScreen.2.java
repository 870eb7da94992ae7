import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends FullCanvas implements Runnable, Tickable {
    private static Image backImage;
    private static Graphics screenGraphics;
    public static boolean painted;
    public static int state;
    public static int pendingState;
    public static int frameCount;
    public static long timeA;
    public static long timeB;
    public static boolean paused;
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
    public static int lastAnchorX;
    public static boolean paused2;
    public static int[] buffer2 = new int[4];
    public static int cursorStep2 = 2;
    public static int maskFull = 4;
    public static boolean fastCamera = false;
    public static GameObject boardA;
    public static GameObject boardB;
    static int[] history = new int[500];
    static int lastIndex = -1;
    static int entryCount;
    static boolean dataLoaded;
    private static boolean hasMenuPage;
    private static Image logoImg0;
    private static Image logoImage;
    private static Image iconImage;
    public static Graphics backBuffer;
    public static Sprite activeSprite;
    public static GameObject background;
    public static int lastKey;
    public static int currentHp;
    public static int baseSpeed;
    public static int enemyMaxHp;
    public static int countdown;
    public static final int[] frameTable;
    public static int columnIndex;
    public static int potionCount;
    public static int phase;
    public static int[] levels;
    public static int[] expCurrent;
    public static int[] expNeeded;
    public static final int[] expTable;
    public static int[] attackBonus;
    public static int[] defenseBonus;
    public static int[] healthBonus;
    public static int cursorStep;
    public static int[] colorTable;
    static boolean dialogOpen;
    public static int bonusTimer;
    public static int columns;
    public static int cellCountA;
    public static int cellCountB;
    public static int comboStep;
    public static int cellSize;
    public static int scrollTop;
    public static int cursorIndex;
    public static GameObject activeMenu;
    public static int itemSlotA;
    public static int itemSlotB;
    static int armorIndex;
    static long firstTickMs;
    static int cursorIndex2;
    static boolean highlightNext;
    static int[][] currentTable;
    static boolean stageFlag;
    static boolean eventFlag;
    static boolean menuFlag;
    static Sprite currentMenu;
    static int[][] itemTable;
    public static int[][] hitTable;
    public static int volume;
    static int[] emptyIndices;
    public static int gameMode;
    public static int tileHeight;
    public static boolean hideHud;
    public static int[] frameTimes;
    static int loadState2;
    private static int fadeCounter;
    public static int cursorIndex3;
    private static int[][] colorsC;
    public static int hoverIndex;
    public static GameObject player;
    private static int cursorX2;
    public static int frameIndex;
    private static int frameDelay;
    private static byte[] soundDataC;
    private static String[][] soundLists;
    public static boolean audioEnabled;
    private static int currentTrack;
    private static int loopState;
    private static int pendingWarp;
    public static int dragEndX;
    public static int charW;
    public static int lineH;
    static int scrollPos;
    static boolean noCurtain;

    public final void paint(Graphics graphics) {
        try {
            screenGraphics = graphics;
            GameObject.graphics = graphics;
            frameCount++;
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
                    drawTitle2();
                    break;
                case 5:
                    drawSelector();
                    break;
                case 6:
                    drawCredits();
                    break;
                case 8:
                    drawIntroPanel();
                    break;
                case 9:
                    startNewGame();
                    break;
                case 12:
                case 13:
                    beginFrame();
                    drawTaskResult();
                    break;
                case 14:
                    beginFrame();
                    drawGameplay();
                    break;
                case 15:
                    beginFrame();
                    updateStageClear();
                    break;
                case 16:
                    beginFrame();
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
                    drawMainMenu();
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
                    beginFrame();
                    drawMainMenu2();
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
                    beginFrame();
                    drawOptions();
                    break;
                case 43:
                    drawStageIntro();
                    break;
                case 44:
                    drawPanel();
                    break;
                case 45:
                    returnToMenu();
                    break;
                case 47:
                    drawConfirmDialog();
                    break;
                case 48:
                    drawEnding();
                    break;
                case 49:
                    drawMainMenu3();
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
            // The Graphics object is only valid during this paint call. Drawing helpers that use
            // screenGraphics must therefore run from paint and not from other threads.
            screenGraphics = null;
            // Input is advanced after the state handlers have drawn, so the isJustPressed checks
            // in this frame read the input from the previous update.
            updateInput();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set outside the try so that run() always sees the frame as finished.
        painted = true;
    }

    public final static void setMenuTarget() {
        // Chooses the music track for the current gameMode. Modes not listed fall back to track 0.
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

    public static final void setState(int state) {
        if ((state == 12) || (state == 13)) {
            stopAllAudio();
            playTrack(0, 9, 1, true);
        } else if (state == 15) {
            stopAllAudio();
            playTrack(0, 8, 1, true);
        } else if (((state == 8) || (state == 21)) && (GameScreen.state == 9)) {
            setMenuTarget();
        } else if ((state == 8) && (pendingState == 17)) {
            // This replaces the requested state itself. Every check below, and the value stored,
            // use 17 instead of 8.
            state = 17;
        }
        if (state == 6) {
            String str0 = getString(0, 39);
            String str1 = ((MIDlet) cMidlet.app).getAppProperty("MIDlet-Version");
            int pos0 = 0;
            // replace the version placeholder with the MIDlet version
            if ((pos0 = str0.indexOf("X.X.X")) != -1) {
                // The placeholder is 5 characters, so the text resumes 5 past its start. For
                // example "Ver X.X.X" with version 1.0.2 becomes "Ver  1.0.2", with the extra
                // space included.
                String str2 = str0.substring(0, pos0) + " " + str1 + str0.substring(pos0 + 5);
                soundLists[0][39] = str2;
            }
        }
        if (state == 2) {
            loadSplash();
            fadeCounter = 0;
            cursorIndex3 = 0;
            // Music restarts on entering state 2 unless coming from one of these screens, whose
            // music keeps playing.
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
            // Tracks 1 to 5 are saved in loopState before audio stops. The saved track is replayed
            // when returning from state 14 to state 8.
            if ((currentTrack >= 1) && (currentTrack <= 5)) {
                loopState = currentTrack;
            }
            stopAllAudio();
            if (state == 14) {
                background.setAnimation(16);
                background.x = 120;
                background.y = 160;
            }
        }
        if (state == 9) {
            resetHitCounters();
            backImage = null;
            // The bit test is true only for gameMode 9 (0x200 is bit 9).
            if (((1L << gameMode) & 0x200L) != 0L) {
                GameObject.waveIndex = 0;
                startStage();
                GameObject.waveCount = 10;
            }
        }
        hideHud = false;
        if ((state == 21) || (state == 13) || (state == 12) || (state == 17) || (state == 16) || (state == 28)
                || (state == 31) || (state == 15) || (state == 12) || (state == 13) || (state == 14)
                || (state == 40) || (state == 43)) {
            hideHud = true;
        }
        if ((state == 8) && (loopState >= 0) && (GameScreen.state == 14)) {
            playSound(0, loopState, 1);
        }
        // Screens that time themselves from frameCount start again from zero. paint increments it
        // before drawing, so a screen's first frame sees 1.
        frameCount = 0;
        // The previous state is kept so screens such as credits and help can return with
        // setState(pendingState).
        pendingState = GameScreen.state;
        GameScreen.state = state;
        clearInput();
        scrollTop = 0;
        cursorIndex = 0;
        cellSize = 125;
        if (state == 21) {
            noCurtain = true;
            scrollPos = 0;
        }
    }

    public final void run() {
        setFullScreenMode(true);
        while (state != 11) {
            timeA = System.currentTimeMillis();
            if (!paused) {
                if (pendingWarp > 0) {
                    // counts down; when it reaches zero the saved music restarts once
                    while (--pendingWarp == 0) {
                        playSound(0, loopState, 1);
                    }
                }
                painted = false;
                repaint();
                // Blocks until paint() sets painted. paint() sets it even after an exception, so a
                // failing frame cannot hang this loop.
                while (!painted) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
            }
            timeB = System.currentTimeMillis() - timeA;
            // Busy-wait until 83 ms have passed since the frame started, capping the loop at about
            // 12 frames per second. A zero or negative elapsed time skips the wait, so a clock
            // that has not advanced or has stepped back never stalls the loop.
            while ((timeB > 0L) && (timeB < 83L)) {
                Thread.yield();
                timeB = System.currentTimeMillis() - timeA;
            }
            if ((state == 8) && !isAnyTrackActive() && (System.currentTimeMillis() > timeA)) {
                frameTimes[2] += System.currentTimeMillis() - timeA;
                if (dragEndX > 0) {
                    dragEndX -= System.currentTimeMillis() - timeA;
                }
            }
        }
        cMidlet.app.destroyApp(true);
    }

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
        screenGraphics.setFont(Font.getFont(0, 0, 16));
        drawHint(getString(0, 28), "");
        if (isJustPressed(131072)) {
            setState(pendingState);
            cursorIndex3 = 0;
        }
    }

    private static void resetView() {
        camY = 0;
        camX = 0;
        cursorX = 0;
        frameA = 0;
        scrollOffset = 0;
        menuIndex = 0;
        paused2 = false;
        hoverIndex = -1;
        tileHeight = 0;
        cameraX = 0;
        updateCamera(cursorStep2);
    }

    public final static void updateCamera(int flags) {
        // The cursorStep2 flag snaps the camera. It re-targets the player and clears the secondary
        // target and pending offsets. Further down it moves the camera straight to the target and
        // clears every extra limit.
        if ((flags & cursorStep2) != 0) {
            player.refresh();
            boardA = player;
            GameObject.cameraTarget = null;
            boardB = null;
            lives = 0;
            cursorOffset = 0;
        }
        if (!paused2) {
            boolean lockX = false;
            boolean lockY = false;
            boolean boxed = false;
            if ((boardB != null) && (boardB.viewOffset != null)) {
                switch (boardB.cameraMode) {
                    case 0:
                        // cameraMode 0 pins the view at a fixed offset from boardA, and both axes
                        // skip the follow logic below. In mode 2 an offset of exactly 1 locks an
                        // axis without moving it.
                        frameA = boardA.x - (boardB.viewOffset[2] - boardB.x);
                        cursorX = boardA.y - (boardB.viewOffset[3] - boardB.y);
                        boxed = true;
                        lockY = true;
                        lockX = true;
                        break;
                    case 2: {
                        int offsetX = boardB.viewOffset[2] - boardB.x;
                        int offsetY = boardB.viewOffset[3] - boardB.y;
                        if (offsetX == 1) {
                            lockX = true;
                        } else if (offsetX > 1) {
                            frameA = boardA.x - offsetX;
                            lockX = true;
                        }
                        if (offsetY == 1) {
                            lockY = true;
                            break;
                        }
                        if (offsetY > 1) {
                            cursorX = boardA.y - offsetY;
                            lockY = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (cursorOffset != 0) {
                frameA = cursorOffset;
                cursorOffset = 0;
            } else if (!lockX) {
                if (GameObject.cameraTarget != null) {
                    if ((Math.abs(GameObject.cameraTarget.x - boardA.x) >= 120) &&
                        (GameObject.cameraTarget != GameObject.specialTarget ||
                        Math.abs(GameObject.cameraTarget.x - boardA.x) >= 240)) {
                        // With no second target in view range, the player is placed 180 px from
                        // the left when facing left and 60 px when facing right. This leaves more
                        // of the 240 px screen ahead of the player.
                        frameA = boardA.facingLeft ? boardA.x - 180 :
                                 boardA.x - 60;
                    } else {
                        // When both targets are close enough, the view centres on their midpoint.
                        // For example, x values 300 and 400 give frameA 230.
                        frameA = (GameObject.cameraTarget.x + boardA.x) / 2 - 120;
                    }
                } else {
                    frameA = boardA.facingLeft ? boardA.x - 180 :
                             boardA.x - 60;
                }
            }
            if (lives != 0) {
                cursorX = lives;
                lives = 0;
            } else if (!lockY) {
                if (boardA.lookingUp) {
                    cursorX = boardA.y - 240;
                } else if (boardA.lookingDown) {
                    cursorX = boardA.y - 80;
                }
                // Keeps the player's box at least 40 px inside the top and bottom edges of the 320
                // px view.
                if (boardA.box[1] < cursorX + 40) {
                    cursorX = boardA.box[1] - 40;
                } else if (boardA.box[3] > cursorX + 320 - 40) {
                    cursorX = boardA.box[3] + 40 - 320;
                }
            }
            // cameraMode 1 keeps the whole 240x320 view inside boardB.bounds.
            if ((boardB != null) && (boardB.bounds != null) && (boardB.cameraMode == 1)) {
                int left = boardB.bounds[0];
                int top = boardB.bounds[1];
                int right = boardB.bounds[2];
                int bottom = boardB.bounds[3];
                if (frameA < left) {
                    frameA = left;
                } else if (frameA + 240 > right) {
                    frameA = right - 240;
                }
                if (cursorX < top) {
                    cursorX = top;
                } else if (cursorX + 320 > bottom) {
                    cursorX = bottom - 320;
                }
            }
            if ((fastCamera) && (lastAnchorX != boardA.anchorX) &&
                (boardA.anchorX < camX) &&
                (boardA.anchorX > camX + 240)) {
                fastCamera = false;
            }
            // The per-frame camera step is 28 in fast mode. While the anchor keeps changing it
            // ramps up by 1 per frame towards 28, and it drops back to 14 once the anchor is
            // steady.
            if (fastCamera) {
                cameraX = 28;
            } else if (lastAnchorX != boardA.anchorX) {
                if (cameraX < 28) {
                    cameraX++;
                }
            } else {
                cameraX = 14;
            }
            lastAnchorX = boardA.anchorX;
            if ((flags & cursorStep2) != 0) {
                camX = frameA;
                camY = cursorX;
                menuIndex = 0;
                scrollOffset = 0;
                delayTicks = 0;
                bonus = 0;
                speed = 0;
                loopCount = 0;
            } else {
                // Horizontal scrolling freezes only when nothing could move the view. That means a
                // still player, no maskFull flag, no second target, no boxed view and no fast
                // mode.
                if ((boardA.speedX == 0) &&
                    ((flags & maskFull) == 0) &&
                    (GameObject.cameraTarget == null) && !boxed &&
                    !fastCamera) {
                    menuIndex = 0;
                } else {
                    menuIndex = clampStep(frameA - camX, cameraX);
                }
                if (boardA.speedY != 0) {
                    scrollOffset = clampStep(cursorX - camY, cameraX);
                } else {
                    scrollOffset = 0;
                }
                camX += menuIndex;
                camY += scrollOffset;
            }
        }
        if ((GameObject.cheatMode) && (GameObject.centerCamera)) {
            camX = boardA.x - 120;
            camY = boardA.y - 160;
        }
        if (camX < 0) {
            camX = 0;
        } else if (camX > frameIndex - 240) {
            camX = frameIndex - 240;
        }
        if (camY < 0) {
            camY = 0;
        } else if (camY > frameDelay - 320) {
            camY = frameDelay - 320;
        }
        // loopCount, bonus, speed and delayTicks are further left, right, top and bottom limits.
        // Zero disables a limit, and a snap resets them all.
        if ((loopCount > 0) && (camX < loopCount)) {
            camX = loopCount;
        } else if ((bonus > 0) &&
                   (camX > bonus - 240)) {
            camX = bonus - 240;
        }
        if ((speed > 0) && (camY < speed)) {
            camY = speed;
        } else if ((delayTicks > 0) &&
                   (camY > delayTicks - 320)) {
            camY = delayTicks - 320;
        }
        // screen shake, alternating direction every frame
        if (entryCount > 0) {
            int offset = entryCount;
            if ((entryCount & 1) != 0) {
                offset = -offset;
            }
            if (dataLoaded) {
                camY += offset;
            } else {
                camY += offset;
            }
            entryCount--;
        }
        // buffer2 holds the visible rectangle as left, top, right, bottom in world pixels.
        buffer2[0] = camX;
        buffer2[1] = camY;
        buffer2[2] = camX + 240;
        buffer2[3] = camY + 320;
    }

    /**
     * Moves half the remaining distance, capped at ±max. With max 14, a distance of 100 gives 14
     * and a distance of 10 gives 5. Integer division makes a distance of 1 give 0, so the camera
     * can settle 1 px short.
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

    public final static void setFocusObject(GameObject obj) {
        boardB = obj;
        if (boardB.cameraMode == 1) {
            // Bounds are pixels and are divided by 20 to get tile columns and rows. Tile type 20
            // is written on two columns at each side for rows top to bottom-1. Each call must be
            // paired with clearFocus so restoreTiles can undo it.
            int left = boardB.bounds[0] / 20;
            int top = boardB.bounds[1] / 20;
            int right = boardB.bounds[2] / 20;
            int bottom = boardB.bounds[3] / 20;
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
        // boardB must be non-null here. Tiles are restored only for cameraMode 1, matching the
        // only mode in which setFocusObject wrote them.
        if (boardB.cameraMode == 1) {
            restoreTiles();
        }
        boardB = null;
    }

    // overwrites a tile and remembers its old value for restoreTiles
    static final void setTile(int x, int y, int type) {
        int index;
        // cursorX2 is used as the row stride of the tile map. Indices past the end of the map are
        // ignored and are not recorded.
        if ((index = x + y * cursorX2) >= soundDataC.length) {
            return;
        }
        // Each change pushes a pair: the old tile value first, then its index. restoreTiles pops
        // the index first. The 500-slot history holds at most 250 pending tiles.
        history[++lastIndex] = soundDataC[index];
        history[++lastIndex] = index;
        soundDataC[index] = (byte) type;
    }

    static final void restoreTiles() {
        // Pops pairs in reverse order, so a tile changed twice ends up with its earliest value.
        // After the last pair lastIndex is back at -1, the empty marker.
        while (lastIndex > 0) {
            int index = history[lastIndex--];
            soundDataC[index] = (byte) history[lastIndex--];
        }
    }

    /**
     * The sign of intensity only chooses dataLoaded. The amplitude is its absolute value and falls
     * by 1 each camera update.
     */
    static final void shake(int intensity) {
        if (intensity > 0) {
            entryCount = intensity;
            dataLoaded = true;
        } else {
            entryCount = -intensity;
            dataLoaded = false;
        }
    }

    private static void drawHint(String left, String right) {
        if ((state == 18) || (state == 6) || (state == 3) || (state == 5) || (state == 30) || (state == 20) || (state == 2) || (state == 23)) {
            drawHintColored(left, right, 16777215);
        } else {
            drawHintColored(left, right, 16711680);
        }
    }

    private static void drawHintColored(String left, String right, int color) {
        String leftText = left;
        String rightText = right;
        // Despite the parameter names, right is drawn at the bottom-left corner (BOTTOM|LEFT, 36)
        // and left at the bottom-right (BOTTOM|RIGHT, 40).
        if ((rightText != null) && (rightText != "")) {
            drawColoredText(screenGraphics, color, rightText, 1, 319, 36);
        }
        if ((leftText != null) && (leftText != "")) {
            drawColoredText(screenGraphics, color, leftText, 239, 319, 40);
        }
    }

    private static void drawTextBox(int index) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        String text = getString(0, index);
        // Estimates the line count from characters per 230 px line, plus 2, and centres the block
        // on y 160. For example, charW 12 gives 19 per line, so 60 characters give 5 lines and top
        // = 160 - 2*lineH. charW must be between 1 and 230.
        int lines = text.length() / (230 / charW) + 2;
        int top = 160 - lineH * (lines >> 1);
        drawWrappedLines(screenGraphics, 16777215, text, 120, top, 17, 230, 30);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 292, 55, 28);
        screenGraphics.fillRect(185, 292, 55, 28);
        drawHint(getString(0, 24), getString(0, 23));
    }

    private static void drawLogo() throws Exception {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        try {
            if (logoImg0 == null) {
                logoImg0 = Image.createImage("/logo.png");
            }
            if (logoImage == null) {
                logoImage = Image.createImage("/logo1.png");
            }
            if (iconImage == null) {
                iconImage = Image.createImage("/logo2.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Three logos show for 25 frames each. Loading is spread over frames 1, 16 and 31, and at
        // frame 80 the images are released and the menu opens.
        if (frameCount < 25) {
            screenGraphics.drawImage(logoImg0, 120, 160, 3);
        } else if (frameCount < 50) {
            screenGraphics.drawImage(logoImage, 120, 160, 3);
        } else {
            screenGraphics.drawImage(iconImage, 120, 160, 3);
        }
        if (frameCount == 1) {
            saveRecord(false);
            loadSinTable();
        } else if (frameCount == 16) {
            loadStringTable(1);
            loadStringTable(0);
        } else if (frameCount == 31) {
            clearFlags();
        } else if (frameCount >= 80) {
            logoImg0 = null;
            logoImage = null;
            iconImage = null;
            setState(23);
        }
        System.gc();
    }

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
            openResource("/1");
            if (backImage == null) {
                backImage = Image.createImage(240, 320);
            }
            if (backBuffer == null) {
                backBuffer = backImage.getGraphics();
            }
            // getGraphics works only on the blank mutable image created above, so backBuffer must
            // be taken before backImage is replaced by the loaded splash. backBuffer keeps drawing
            // into that mutable image, not the splash.
            backImage = Image.createImage("/splash.png");
            System.gc();
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadTitle() {
        try {
            openResource("/1");
            if (activeSprite == null) {
                activeSprite = loadSprite(2);
                activeSprite.setRegion(0, 0, -1, -1);
                activeSprite.init();
            }
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawTitle() {
        screenGraphics.setClip(0, 0, 240, 320);
        // Loads lazily, since this screen can be reached without passing through state 2, which
        // loads the splash.
        if (backImage == null) {
            loadSplash();
        }
        if (activeSprite == null) {
            loadTitle();
        }
        fillScreen(6513507);
        screenGraphics.drawImage(backImage, 0, 0, 0);
        if (frameCount % 10 > 5) {
            drawOutlinedText(screenGraphics, "\u63095\u952e\u7ee7\u7eed", 120, 240, 17, 0, 16777215);
        }
        if (isJustPressed(65568)) {
            setState(2);
        }
    }

    private static void drawMainMenu() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawColoredText(screenGraphics, 16777215, getString(0, 32), 120, 160, 3);
        drawHint(getString(0, 24), getString(0, 23));
        if (isJustPressed(131072)) {
            // This choice sets audioEnabled for the session. Only the second key also starts
            // music.
            audioEnabled = false;
            setState(18);
        } else if (isJustPressed(262144)) {
            audioEnabled = true;
            setState(18);
            playSound(0, 0, -1);
        }
    }

    private static void drawAbout() {
        screenGraphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawWrapped(screenGraphics, getString(0, 269), 120, 100, 17);
        drawHint(getString(0, 24), getString(0, 23));
        if (isJustPressed(131072)) {
            setState(2);
        } else if (isJustPressed(262144)) {
            dialogOpen = false;
            resetGame2();
            System.gc();
            loadState2 = 0;
            setState(20);
        }
    }

    private static void drawTaskResult() {
        // 98304 is 0x18000, bits 15 and 16, so this branch is taken only for gameMode 15 or 16.
        // emptyIndices holds four values per mode, and entries 2 and 3 are used here.
        if (((1L << gameMode) & 98304L) != 0L) {
            if (layoutText(3, 1, emptyIndices[gameMode * 4 + 2], emptyIndices[gameMode * 4 + 3])) {
                setState(21);
            } else {
                setState(15);
            }
        } else {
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

    private static void drawSelector() {
        if (pendingState == 14) {
            fillScreen(0);
        } else {
            fillScreen(0);
        }
        if (cursorIndex3 > 1) {
            drawText(screenGraphics, getString(0, 204 + cursorIndex3), 120, 10, 17);
        }
        int line = 0;
        switch (cursorIndex3) {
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
        drawWrapped(screenGraphics, cursorIndex3 + 1 + " / " + 3, 120, 300, 17);
        drawHint(getString(0, 28), getString(0, 26));
        if (isJustPressed(327712)) {
            // Cycles through the three help pages, wrapping from the last back to the first.
            cursorIndex3 = ++cursorIndex3 % 3;
        }
        if (isJustPressed(131072)) {
            setState(pendingState);
            // The page is reset so the next visit starts on the first page.
            cursorIndex3 = 0;
        }
    }

    private static void drawGameplay() {
        if (checkCombo()) {
            GameObject.cheatMode = !GameObject.cheatMode;
        }
        if (background.animation == 17) {
            if (background.isAnimationDone()) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(72, 100, 95, 120);
            }
        }
        background.draw(0, 0);
        background.nextFrame();
        // The intro animation 16 plays once and then switches to 17. The menu and its input are
        // active only during 17.
        if (background.animation == 16) {
            if (background.isAnimationDone()) {
                background.setAnimation(17);
            }
        }
        if (background.animation == 17) {
            drawMenu(1, 120, 115);
            if (hasMenuPage) {
                drawTextBox(22);
            }
            if (anyInputPressed()) {
                // Any key restarts frameCount, so anything timed from it in this state is held
                // back while the player is active.
                frameCount = 0;
            }
            if (!hasMenuPage) {
                // Menu navigation is skipped while the text page is shown, so keys do not move the
                // hidden cursor.
                handleMenuNav(colorsC[1].length);
            }
            handleInput(1);
        }
    }
}
