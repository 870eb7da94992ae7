import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas implements Runnable, Tickable {

    public static Sprite[] sprites; // 资源数组
    private static Graphics screenGraphics;
    public static int state, frameCount;
    public static long timeA, timeB;
    public static boolean paused;
    public static int camX, menuIndex, bonus, speed;
    public static int cameraX, volume;
    public static Graphics drawGraphics;
    public static Sprite activeSprite;
    public static GameObject cameraObject, background;

    public static int lastKey, currentHp, baseSpeed, defense, glowLevel, lastDamage, enemyMaxHp;
    public static final int[] frameTable;
    public static int columnIndex, potionCount, phase;
    public static int[] levelNow, expCurrent, expNeeded;
    public static final int[] expTable;
    public static int[] attackBonus, defenseBonus, healthBonus, itemCounts;
    public static int cursorStep;
    public static int[] colorTable;
    static boolean dialogOpen;
    public static int bonusTimer, columns, activeGraphics;
    public static String currentResource;
    public static int cellCountA, cellCountB, cellCountC, cellSize, scrollTop, cursorIndex;
    public static GameObject activeMenu;
    public static int itemSlotB, armorIndex;

    static int comboStep;
    static long firstTickMs;
    static long endTime;
    private static int menuSize;
    private static int[] menuItems;
    private static int defaultSlot;
    static boolean flagD, flagE, flagF, flagG;

    static boolean animating;
    static boolean flagI, flagJ, flagK, flagL;
    static int shopSize;
    static int[] completed;
    static int[][] itemTableA;
    static int[][] itemTableB;
    static int[][] itemTableC;
    static int[][] itemTableD;
    public static int[][] hitTable;
    public static boolean soundOn;

    static int bonusA, bonusB, bonusC;
    static boolean debugFlag;
    static int difficulty;
    public static int bankGold, gameMode, chapter;
    static boolean cheatEnabled;
    static boolean autoSave;
    public static int cursorIndex3;

    private static int[][] colorsC;
    public static GameObject audioPlayer;
    static final int maxSoundA;
    static final int maxSoundB;
    static final int maxSoundC;
    static byte[] saveBuffer;
    public static int gridW;

    private static void drawMainMenu2() {
        screenGraphics.setClip(0, 0, 240, 320);
        int frame = 0;
        // Kind 8 plays its animation out, then switches to animation 0 centred at 120, 160 on the
        // 240 x 320 screen.
        if (cameraObject.kind == 8) {
            cameraObject.setPosition(0, 0);
            cameraObject.update();
            if (cameraObject.isFinished()) {
                cameraObject.setAnimation(0);
                cameraObject.x = 120;
                cameraObject.y = 160;
            }
        } else {
            drawFrame(0, 0, 240, 320);
            cameraObject.setPosition(0, 0);
            cameraObject.update();
            screenGraphics.setColor(0xff);
            switch (cursorIndex3) {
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
            // Back saves both the game data and the record before leaving for state 8.
            if (isJustPressed(131072)) {
                saveGame();
                saveRecord(true);
                setMenuTarget();
                setState(8);
            } else {
                if (isJustPressed(327712)) {
                    switch (cursorIndex3) {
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
                            // The next screen reuses cursorIndex3, so it is reset before entering
                            // state 47.
                            cursorIndex3 = 0;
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
            // Four entries match the four labels drawn above.
            handleMenuNav(4);
        }
    }

    public static final void tick() {
        lastKey++;
        baseSpeed += 10;
        // baseSpeed is capped at 999 and saved as a short, so it always fits.
        if (baseSpeed > 999) {
            baseSpeed = 999;
        }

        currentHp = baseSpeed;
        for (int i = 0; i < 3; i++) {
            healthBonus[i] += 5;
        }
        defense += 4;

        if (defense > 255) {
            defense = 255;
        }
        // Glow grows by 1 per tick below gameMode 20 and by 2 from 20 upward.
        glowLevel += (GameScreen.gameMode < 20 ? 1 : 2);
        if (glowLevel > 255) {
            glowLevel = 255;
        }
        lastDamage = 0;
        // lastKey is used as an index into frameTable, so it must stay inside that table as it
        // grows.
        enemyMaxHp = frameTable[lastKey];
        columnIndex++;
        if (columnIndex > 255) {
            columnIndex = 255;
        }
        // Reaching lastKey 2 starts a 50-frame message; drawMessage plays its effect only on the
        // frame where the counter is still 50.
        if (lastKey == 2) {
            GameScreen.bonusTimer = GameScreen.activeGraphics;
            GameScreen.currentResource = getString(0, 187);
            GameScreen.cellCountA = 50;
        }
        playTrack(1, 16, 1, true);
    }

    public static final void resetGame2() {
        System.out.println("INITAssState");
        lastKey = 1;
        baseSpeed = 300;
        currentHp = baseSpeed;
        defense = 55;
        columnIndex = 2;
        bankGold = 500;
        flagD = false;
        flagE = false;
        flagF = false;
        flagG = false;

        animating = false;
        flagI = false;
        flagJ = false;
        flagK = false;
        flagL = false;
        // Each of the three characters starts with its own health bonus: 80, 65 and 50.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0: {
                    healthBonus[i] = 80;
                    break;
                }
                case 1: {
                    healthBonus[i] = 65;
                    break;
                }
                case 2: {
                    healthBonus[i] = 50;
                    break;
                }
            }

        }
        lastDamage = 0;
        enemyMaxHp = frameTable[lastKey];
        potionCount = phase;
        for (int i = 0; i < 3; i++) {
            levelNow[i] = 1;
            expCurrent[i] = 0;
            expNeeded[i] = expTable[levelNow[i]];
            defenseBonus[i] = 100;
            attackBonus[i] = defenseBonus[i];
        }
        // Only the first entry of each item table starts owned.
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                itemTableA[i][0] = 1;
            } else {
                itemTableA[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                itemTableB[i][0] = 1;
            } else {
                itemTableB[i][0] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (i == 0) {
                itemTableC[i][0] = 1;
            } else {
                itemTableC[i][0] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            colorTable[i] = 0;
        }
        // Every menu slot starts at defaultSlot.
        for (int i = 0; i < menuSize; i++) {
            menuItems[i] = defaultSlot;
        }
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        for (int i = 0; i < GameScreen.shopSize; i++) {
            GameScreen.completed[i] = 0;
        }
        itemSlotB = 6;
        armorIndex = 6;
        chapter = 0;
        autoSave = false;

        // A new game is written out at once, so a later load finds consistent data.
        saveGame();

        saveRecord(true);
    }

    public static final void loadGame() {
        System.out.println("LOADAssState");
        gridW = readByte(saveBuffer, 0);
        lastKey = readByte(saveBuffer, 1);
        baseSpeed = readShort(saveBuffer, 2);
        currentHp = baseSpeed;
        // defense, glowLevel and columnIndex are masked to 0..255 because they are one byte each
        // in the save; tick clamps them to 255 for the same reason.
        defense = readByte(saveBuffer, 4) & 0xff;
        for (int i = 0; i < 6; i += 2) {
            healthBonus[i / 2] = readShort(saveBuffer, 5 + i);
        }
        glowLevel = readByte(saveBuffer, 11) & 0xff;
        lastDamage = readShort(saveBuffer, 12);
        enemyMaxHp = frameTable[lastKey];
        columnIndex = readByte(saveBuffer, 14) & 0xff;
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
            defenseBonus[i / 2] = readShort(saveBuffer, 112 + i);
            attackBonus[i / 2] = defenseBonus[i / 2];
        }
        // hitTable is rebuilt from the base table before owned items are counted in, so loading
        // twice does not add the counts twice.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                hitTable[i][j] = Tickable.baseHitTable[i][j];
            }
        }
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = readByte(saveBuffer, 26 + i);
        }
        for (int i = 0; i < 15; i++) {
            colorTable[i] = readByte(saveBuffer, 97 + i);
        }
        // Each owned entry (column 0 equal to 1) adds one to hitTable in the column given by its
        // field 3; values other than 0, 1 or 2 add nothing.
        for (int i = 0; i < 18; i++) {
            itemTableA[i][0] = readByte(saveBuffer, 32 + i);
            if (itemTableA[i][0] == 1) {
                if (itemTableA[i][3] == 0) {
                    hitTable[0][0]++;
                } else if (itemTableA[i][3] == 1) {
                    hitTable[0][1]++;
                } else if (itemTableA[i][3] == 2) {
                    hitTable[0][2]++;
                }
            }
        }
        for (int i = 0; i < 18; i++) {
            itemTableB[i][0] = readByte(saveBuffer, 50 + i);
            if (itemTableB[i][0] == 1) {
                if (itemTableB[i][3] == 0) {
                    hitTable[1][0]++;
                } else if (itemTableB[i][3] == 1) {
                    hitTable[1][1]++;
                } else if (itemTableB[i][3] == 2) {
                    hitTable[1][2]++;
                }
            }
        }

        for (int i = 0; i < 18; i++) {
            itemTableC[i][0] = readByte(saveBuffer, 68 + i);
            if (itemTableC[i][0] == 1) {
                if (itemTableC[i][3] == 0) {
                    hitTable[2][0]++;
                } else if (itemTableC[i][3] == 1) {
                    hitTable[2][1]++;
                } else if (itemTableC[i][3] == 2) {
                    hitTable[2][2]++;
                }
            }
        }

        // Table D has only two entries and feeds row 3 of hitTable.
        for (int i = 0; i < 2; i++) {
            itemTableD[i][0] = readByte(saveBuffer, 86 + i);
            if (itemTableD[i][0] == 1) {
                if (itemTableD[i][3] == 0) {
                    hitTable[3][0]++;
                } else if (itemTableD[i][3] == 1) {
                    hitTable[3][1]++;
                } else if (itemTableD[i][3] == 2) {
                    hitTable[3][2]++;
                }
            }
        }

        chapter = readByte(saveBuffer, 88);
        cursorStep = readByte(saveBuffer, 89);
        debugFlag = readByte(saveBuffer, 90) == 1;
        difficulty = readByte(saveBuffer, 91);
        bankGold = readInt(saveBuffer, 92);
        cheatEnabled = readByte(saveBuffer, 96) == 1;
        flagD = readByte(saveBuffer, 118) == 1;
        flagE = readByte(saveBuffer, 119) == 1;
        flagF = readByte(saveBuffer, 120) == 1;
        flagG = readByte(saveBuffer, 121) == 1;
        animating = readByte(saveBuffer, 122) == 1;
        flagI = readByte(saveBuffer, 123) == 1;
        flagJ = readByte(saveBuffer, 124) == 1;
        flagK = readByte(saveBuffer, 125) == 1;
        flagL = readByte(saveBuffer, 126) == 1;
        bonusA = readByte(saveBuffer, 127);
        bonusB = readByte(saveBuffer, 128);
        bonusC = readByte(saveBuffer, 129);
        for (int i = 0; i < GameScreen.shopSize; i++) {
            GameScreen.completed[i] = readByte(saveBuffer, 130 + i);
        }
        // The last three fields sit at the offsets given by maxSoundA, maxSoundB and maxSoundC;
        // saveGame writes them to the same offsets.
        itemSlotB = readByte(saveBuffer, GameScreen.maxSoundA);
        armorIndex = readByte(saveBuffer, GameScreen.maxSoundB);
        autoSave = readByte(saveBuffer, GameScreen.maxSoundC) == 1;
    }

    private static void drawMessage() {
        if (GameScreen.cellCountA > 0) {
            // The effect fires once, on the first frame of the countdown, and only when bonusTimer
            // is within columns.
            if (GameScreen.cellCountA == 50) {
                if (GameScreen.bonusTimer <= GameScreen.columns) {
                    GameScreen.audioPlayer.playEffect(6 + GameScreen.bonusTimer, GameScreen.audioPlayer.x,
                            (GameScreen.audioPlayer.y - 30));
                }
            }
            GameScreen.cellCountA--;
        }
    }

    public static final void saveGame() {
        System.out.println("Saving Game Data");
        // Byte 0 only ever grows, so the saved gridW keeps the highest value reached even if the
        // live one drops.
        if (readByte(saveBuffer, 0) < gridW) {
            writeByte(saveBuffer, 0, gridW);
        }
        for (int i = 0; i < 6; i += 2) {
            if (i == 0) {
                // The first health slot stores GameObject.savedValue whenever that is nonzero, in
                // place of healthBonus[0].
                if (GameObject.savedValue != 0) {
                    writeShort(saveBuffer, 5 + i, (short) GameObject.savedValue);
                } else {
                    writeShort(saveBuffer, 5 + i, (short) healthBonus[i / 2]);
                }
            } else {
                writeShort(saveBuffer, 5 + i, (short) healthBonus[i / 2]);
            }
        }
        writeByte(saveBuffer, 1, lastKey);
        writeShort(saveBuffer, 2, (short) baseSpeed);
        writeByte(saveBuffer, 4, defense);
        writeByte(saveBuffer, 11, glowLevel);
        writeShort(saveBuffer, 12, (short) lastDamage);
        writeByte(saveBuffer, 14, columnIndex);
        writeShort(saveBuffer, 15, (short) potionCount);
        for (int i = 0; i < 3; i++) {
            writeByte(saveBuffer, 17 + i, levelNow[i]);
        }
        for (int i = 0; i < 6; i += 2) {
            writeShort(saveBuffer, 112 + i, (short) defenseBonus[i / 2]);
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
            writeByte(saveBuffer, 32 + i, itemTableA[i][0]);
        }
        for (int i = 0; i < 18; i++) {
            writeByte(saveBuffer, 50 + i, itemTableB[i][0]);
        }
        for (int i = 0; i < 18; i++) {
            writeByte(saveBuffer, 68 + i, itemTableC[i][0]);
        }
        for (int i = 0; i < 2; i++) {
            writeByte(saveBuffer, 86 + i, itemTableD[i][0]);
        }
        writeByte(saveBuffer, 88, chapter);
        writeByte(saveBuffer, 89, cursorStep);
        writeByte(saveBuffer, 90, debugFlag ? 1 : 0);
        writeByte(saveBuffer, 91, difficulty);
        writeInt(saveBuffer, 92, bankGold);
        writeByte(saveBuffer, 96, cheatEnabled ? 1 : 0);
        writeByte(saveBuffer, 118, flagD ? 1 : 0);
        writeByte(saveBuffer, 119, flagE ? 1 : 0);
        writeByte(saveBuffer, 120, flagF ? 1 : 0);
        writeByte(saveBuffer, 121, flagG ? 1 : 0);
        writeByte(saveBuffer, 122, animating ? 1 : 0);
        writeByte(saveBuffer, 123, flagI ? 1 : 0);
        writeByte(saveBuffer, 124, flagJ ? 1 : 0);
        writeByte(saveBuffer, 125, flagK ? 1 : 0);
        writeByte(saveBuffer, 126, flagL ? 1 : 0);
        writeByte(saveBuffer, 127, bonusA);
        writeByte(saveBuffer, 128, bonusB);
        writeByte(saveBuffer, 129, bonusC);
        for (int i = 0; i < GameScreen.shopSize; i++) {
            writeByte(saveBuffer, 130 + i, GameScreen.completed[i]);
        }
        writeByte(saveBuffer, GameScreen.maxSoundA, GameScreen.itemSlotB);
        writeByte(saveBuffer, GameScreen.maxSoundB, GameScreen.armorIndex);
        writeByte(saveBuffer, GameScreen.maxSoundC, autoSave ? 1 : 0);
    }

    private static void drawInt(Graphics graphics, int val, int x, int y, int anchor) {
        drawText2(graphics, val + "", x, y, anchor);
    }

    private static void drawText2(Graphics graphics, String msg, int x, int y, int anchor) {

        int dx;
        int dy;
        int ch;
        dx = x;
        dy = y;
        // Measuring is only needed when the anchor is not top-left; measureText leaves the width
        // in cellCountB and a fixed height of 12 in cellCountC.
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            measureText(msg);
            if ((anchor & Graphics.RIGHT) != 0) {
                dx -= GameScreen.cellCountB;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                dx -= (GameScreen.cellCountB >> 1);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                dy -= GameScreen.cellCountC;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                dy -= (GameScreen.cellCountC >> 1);
            }
        }
        int n;
        int dtx, dty;
        dtx = dx;
        dty = dy;
        for (int i = 0; i < msg.length(); i++) {
            // digit glyphs start at frame 15 of the font sprite
            ch = msg.charAt(i) - 48 + 15;
            // The first byte of a glyph's frame data selects its entry in widths, which sets the
            // advance to the next glyph.
            n = (sprites[11].pixels[(sprites[11].frameOffsets[ch]) << 2] & 0xff);
            // Two-digit strings are shifted 9 px right and one-digit strings 18 px right, so short
            // numbers line up with longer ones.
            if (msg.length() == 2) {
                sprites[11].drawFrame(screenGraphics, ch, dtx+9, dty, 0, 0, 0);
            } else if (msg.length() == 1) {
                sprites[11].drawFrame(screenGraphics, ch, dtx+18, dty, 0, 0, 0);
            } else {
                sprites[11].drawFrame(screenGraphics, ch, dtx, dty, 0, 0, 0);
            }
            dtx += (sprites[11].widths[n] & 0xff) + 0;
        }
    }

    private static void measureText(String msg) {
        GameScreen.cellCountB = 0;
        GameScreen.cellCountC = 12;
        int ch;
        int n;
        int dtx;
        dtx = 0;
        for (int i = 0; i < msg.length(); i++) {
            ch = msg.charAt(i) - 48 + 15;
            n = (sprites[11].pixels[(sprites[11].frameOffsets[ch]) << 2] & 0xff);
            dtx += (sprites[11].widths[n] & 0xff) + 0;
        }
        if (dtx > GameScreen.cellCountB) {
            GameScreen.cellCountB = dtx;
        }
    }

    private static void drawHeader() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawHintColored(getString(0, 28), "", 0xff0000);
    }

    private static void drawItemsMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(10, 118, 222, 135);
        background.sprite.drawFrame(screenGraphics, 6, 120, 160, 0, 0, 0);
        drawHeader();
        int xDel = 0;
        int yDel = 0;
        for (int i = 0; i < 6; i++) {
            // Six slots are shown from scrollTop; only indices 0 to 5 exist, and slot x works out
            // to 71 + 28 * i.
            int itmIndex = GameScreen.scrollTop + i;
            int cl = 0xffffff;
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
        // The description text is string 97 plus the selected item index.
        drawWrappedLines(screenGraphics, 0xffff, getString(0, 97 + GameScreen.cursorIndex), 120, 225, 17, 230, 4);
        if (GameScreen.activeMenu != null) {
            for (int i = 0; i < 6; i++) {
                int mtIx = GameScreen.scrollTop + i;

                if (GameScreen.cursorIndex == mtIx) {
                    if (mtIx >= 0 && mtIx <= 3) {
                        background.sprite.drawFrame(screenGraphics, 25,
                                (84 + 28 * i), 151, 40, 0, 0);

                        // The popup has two options, so a choice left at 2 or above is wrapped to
                        // 0.
                        if (cursorIndex3 >= 2) {
                            cursorIndex3 = 0;
                        }
                        for (int z = 0; z < GameScreen.colorsC[5].length; z++) {
                            String s = getString(0, GameScreen.colorsC[5][z]);
                            int cc = 0xffffff;
                            if (z == cursorIndex3) {
                                screenGraphics.setColor(0xff7a2d);
                                screenGraphics.drawRect(100 + 28 * i, 137 + z * 25, 40, 21);

                            }
                            drawColoredText(screenGraphics, cc, s, 120 + 28 * i, 148 + z * 25, 3);

                        }
                    } else if (mtIx >= 4 && mtIx <= 5) {
                        background.sprite.drawFrame(screenGraphics, 25,
                                (-11 + 28 * i), 151, 40, 0, 0);

                        if (cursorIndex3 >= 2) {
                            cursorIndex3 = 0;
                        }
                        for (int z = 0; z < GameScreen.colorsC[5].length; z++) {
                            String s = getString(0, GameScreen.colorsC[5][z]);
                            int cc = 0xffffff;
                            if (z == cursorIndex3) {
                                screenGraphics.setColor(0xff7a2d);
                                screenGraphics.drawRect(5 + 28 * i, 137 + z * 25, 40, 21);

                            }
                            drawColoredText(screenGraphics, cc, s, 25 + 28 * i, 148 + z * 25, 3);

                        }
                    }
                }
            }

            if (isJustPressed(65568)) {
                // Action 70 uses the item only when one is held; either way the popup closes.
                if (GameScreen.colorsC[5][GameScreen.cursorIndex3] == 70) {
                    if (GameScreen.itemCounts[GameScreen.cursorIndex] > 0) {
                        useItem(GameScreen.cursorIndex);
                    }
                    GameScreen.activeMenu = null;
                } else if (GameScreen.colorsC[5][GameScreen.cursorIndex3] == 71) {
                    if (GameScreen.itemCounts[GameScreen.cursorIndex] > 0) {
                        if (GameScreen.cursorIndex == 0 || GameScreen.cursorIndex == 1
                            || GameScreen.cursorIndex == 2) {
                            itemSlotB = GameScreen.cursorIndex;
                        } else if (GameScreen.cursorIndex == 3 || GameScreen.cursorIndex == 4
                                   || GameScreen.cursorIndex == 5) {
                            armorIndex = GameScreen.cursorIndex;
                        }
                    }
                    GameScreen.activeMenu = null;

                    saveGame();

                    saveRecord(true);
                }
            } else if (isJustPressed(131072)) {
                GameScreen.activeMenu = null;
            }

            handleMenuNav(2);

        } else {
            if (isJustPressed(4112)) {
                if (GameScreen.cursorIndex > 0) {
                    GameScreen.cursorIndex--;
                }

                if (GameScreen.cursorIndex < GameScreen.scrollTop) {
                    GameScreen.scrollTop--;

                    GameScreen.cellSize -= (84 % 0 == 0
                                            ? 84 / 0
                                            : 84 / 0 + 1);

                    if (GameScreen.cellSize < 125) {
                        GameScreen.cellSize = 125;
                    }
                }

            } else if (isJustPressed(8256)) {

                // The cursor stops at 5 and the window scrolls once the cursor is 6 or more slots
                // past scrollTop.
                if (GameScreen.cursorIndex < 5) {
                    GameScreen.cursorIndex++;
                }

                if ((GameScreen.cursorIndex - GameScreen.scrollTop) >= 6) {
                    GameScreen.scrollTop++;

                    GameScreen.cellSize += (84 % 0 == 0
                                            ? 84 / 0
                                            : 84 / 0 + 1);

                    if (GameScreen.cellSize > 209) {
                        GameScreen.cellSize = 209;
                    }
                }
            } else if (isJustPressed(65568)) {
                // A non-null activeMenu is what marks the popup as open; confirm creates it and
                // every exit sets it back to null.
                GameScreen.activeMenu = new GameObject();
                GameScreen.activeMenu.sprite = sprites[11];
                GameScreen.activeMenu.x = 183;
                GameScreen.activeMenu.y = 100;
            } else if (isJustPressed(131072)) {
                // The popup choice in cursorIndex3 is reset to 0 along with the camera animation,
                // so state 31 does not receive a stale selection.
                if (cursorIndex3 != 0) {
                    cursorIndex3 = 0;
                    cameraObject.setAnimation(0);
                }
                setState(31);
            }
        }
    }

    private static void drawStatsScreen() {

        drawHeader();

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(8, 45, 225, 223);// x,y,w,h

        background.sprite.drawFrame(screenGraphics, 0x2c, 120, 160, 0, 0, 0);

        // firstTickMs is set only while it is zero; endTime is refreshed every frame and measured
        // against it.
        if (firstTickMs == 0) {
            firstTickMs = System.currentTimeMillis();
        }
        endTime = System.currentTimeMillis();

        drawColoredText(screenGraphics, 0xffffff, getString(0, 280), 20, 105, 36);
        drawColoredText(screenGraphics, 0xff0000, getString(0, 147)
                                                  + levelNow[0], 180, 105, 36);
        drawColoredText(screenGraphics, 0x4100fe, expCurrent[0]
                                                  + "/" + expNeeded[0], 120, 105, 0x21);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(29, 109, 191, 12);
        screenGraphics.setColor(0x4100fe);
        // The bar width scales experience to 190 px, for example 30 of 120 gives 47 px; expNeeded
        // must not be zero.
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
        // Rows sit 45 px apart (text at 105, 150, 195), so the highlight at 45 * cursorIndex3 + 85
        // frames the selected row.
        screenGraphics.drawRect(11, 45 * cursorIndex3 + 85, 218, 44);
        screenGraphics.drawRect(12, 45 * cursorIndex3 + 85 + 1, 216, 42);
        drawColoredText(screenGraphics, 0xffffff, getString(0, 284), 45, 55, 17);

        drawColoredText(screenGraphics, 0xffff, getString(0, 0x152), 227, 66, 10);

        drawColoredText(screenGraphics, 0xffff, getString(0, 150), 44, 240, 20);
        drawColoredText(screenGraphics, 0xffff, getString(0, 151), 44, 220, 20);
        drawColoredText(screenGraphics, 0xff0000, potionCount + "", 154, 220, 20);

        if (isJustPressed(131072)) {
            // cursorIndex3 and the camera animation are set to the same value before going back to
            // state 31.
            if (cursorIndex3 != 2) {
                cursorIndex3 = 2;
                cameraObject.setAnimation(2);
            }
            setState(31);
            // This reads the row recorded on the previous frame, because selectedSound is only
            // overwritten with the new cursorIndex3 at the end of the method.
            if (GameObject.selectedSound == 0) {
                GameScreen.audioPlayer.setAnimation(0);
            } else if (GameObject.selectedSound == 1) {
                GameScreen.audioPlayer.setAnimation(27);
            } else if (GameObject.selectedSound == 2) {
                GameScreen.audioPlayer.setAnimation(0x34);
            } else if (GameObject.selectedSound == 3) {
            }
        } else if (isHeld(65568) && levelNow[cursorIndex3] < 5) {
            if (potionCount > 0) {
                // holding the key spends potions faster the longer it is held
                if (frameCount % comboStep == 0) {
                    // With fewer than 10 potions only one is spent per step, and never more than
                    // 10 otherwise, so potionCount cannot go below zero.
                    if (potionCount < 10) {
                        expCurrent[cursorIndex3]++;
                        potionCount--;
                    } else {
                        if (comboStep == 3) {
                            expCurrent[cursorIndex3] += 3;
                            potionCount -= 3;
                        } else if (comboStep == 2) {
                            expCurrent[cursorIndex3] += 5;
                            potionCount -= 5;
                        } else if (comboStep == 1) {
                            expCurrent[cursorIndex3] += 10;
                            potionCount -= 10;
                        } else {
                            expCurrent[cursorIndex3]++;
                            potionCount--;
                        }
                    }
                    if (comboStep == 5) {
                        comboStep--;
                    } else if (comboStep == 4) {
                        if ((endTime - firstTickMs) > 1000) {
                            comboStep--;

                        }
                    } else if (comboStep == 3) {
                        if ((endTime - firstTickMs) > 3100) {
                            comboStep--;
                        }
                    } else if (comboStep == 2) {
                        if ((endTime - firstTickMs) > 4100) {
                            comboStep--;
                        }
                    }
                }

                // A level is gained only once experience exceeds the need. Example: need 120,
                // experience 121 gives a level up, and below level 5 the extra point is discarded.
                if (expCurrent[cursorIndex3] > expNeeded[cursorIndex3]) {
                    levelNow[cursorIndex3]++;

                    defenseBonus[cursorIndex3] += 50;
                    // At level 5 experience is pinned to the need so the bar stays full, and the
                    // levelNow < 5 check stops further spending.
                    expCurrent[cursorIndex3] = expNeeded[cursorIndex3];

                    if (levelNow[cursorIndex3] < 5) {

                        expCurrent[cursorIndex3] = 0;
                    }

                    // attackBonus always mirrors defenseBonus after each level-up, as it does in
                    // resetGame2 and loadGame.
                    attackBonus[cursorIndex3] = defenseBonus[cursorIndex3];

                    if (levelNow[cursorIndex3] < 5) {

                        expNeeded[cursorIndex3] = expTable[levelNow[cursorIndex3]];
                    }

                    // Input is cleared so the held key does not spend straight into the next
                    // level.
                    clearInput();
                }
            }
        }

        handleMenuNav(3);

        GameObject.selectedSound = cursorIndex3;
    }

}
