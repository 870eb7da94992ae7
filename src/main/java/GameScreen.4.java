import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Main game canvas: drawing and key handling for the skill tree, skip confirmation,
// notice, level map, character stats and shop screens.
final class GameScreen extends FullCanvas implements Runnable, Tickable {

  public static Sprite[] sprites;
  private static Graphics screenGraphics;
  public static int state;
  public static int frameCount;
  public static long timeB;
  public static int camX;
  public static int camY;
  public static int menuIndex;
  public static int speed;
  public static int delayTicks;
  public static GameObject cameraObject;
  public static GameObject background;
  public static int lastKey;
  public static int currentHp;
  public static int baseSpeed;
  public static int defense;
  public static int experience;
  public static int enemyMaxHp;
  public static int columnIndex;
  public static int[] attackBonus;
  public static int[] defenseBonus;
  public static int[] healthBonus;
  public static int[] itemCounts;
  public static int cursorStep;
  public static int bonusTimer;
  public static int columns;
  public static int activeGraphics;
  public static String currentResource;
  public static int cellCountA;
  public static int cellCountB;
  public static int cellSize;
  public static int scrollTop;
  public static int cursorIndex;
  private static int hintX;
  private static int hintY;
  private static int contentHeight;
  static int cursorIndex2;
  static int loadState;
  static boolean highlightNext;
  /**
   * Points at the table of the tree chosen by loadState. It is refreshed every frame before use.
   */
  static int [][] currentTable;
  static boolean flagD;
  static boolean flagE;
  static boolean flagF;
  static boolean flagG;
  static boolean animating;
  static boolean flagI;
  static boolean flagJ;
  static boolean flagK;
  static boolean flagL;
  static int[] levelCleared;
  static boolean flagO;
  static Sprite currentMenu;
  static int[][] itemTableA;
  static int[][] itemTableB;
  static int[][] itemTableC;
  static int[][] itemTableD;
  public static int[][] hitTable;
  public static int[][] levelGrid;
  public static int dialogKind;
  public static boolean soundOn;
  public static boolean detailOpen;
  public static boolean confirmPending;
  public static int bankGold;
  public static int gameMode;
  public static int cursorIndex3;
  public static int hintCount;
  private static boolean cursorFlag;

  private static void drawSkillMap() {
    // Keep the horizontal scroll inside the tree's width.
    if (hintX < 0) hintX = 0;
    // The right limit keeps a 240-pixel view inside the tree. For example, contentHeight 600 and
    // hintY 0 allow hintX up to 360.
    if (hintX > contentHeight - hintY - 240) hintX = contentHeight - hintY - 240;
    screenGraphics.setColor(0);
    // The black backdrop narrows as the view scrolls right.
    screenGraphics.fillRect(0, 46, 355 + -hintX + -hintY, 223);
    background.sprite.drawFrame(screenGraphics, 4, -hintX + -hintY, 160, 0, 0, 0);
    for(int index = 0; index < 3; ++index) {
      if(hintX == 0) drawColoredText(screenGraphics, '\uffff', getString(0, 280 + index), 60, 125 + 54 * index, 36);
      sprites[21].drawFrame(screenGraphics, 2, 35 + (-hintX + -hintY - 119), 100 + 55 * index, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-hintX + -hintY - 119) + 125 * index, 110, 0, 0, 0);
      background.sprite.drawFrame(screenGraphics, 20, 163 + (-hintX + -hintY - 119) + 125 * index, 115, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-hintX + -hintY - 119) + 125 * index, 164, 0, 0, 0);
      background.sprite.drawFrame(screenGraphics, 20, 163 + (-hintX + -hintY - 119) + 125 * index, 169, 0, 0, 0);
      sprites[21].drawFrame(screenGraphics, 2, 163 + (-hintX + -hintY - 119) + 125 * index, 218, 0, 0, 0);
      background.sprite.drawFrame(screenGraphics, 20, 163 + (-hintX + -hintY - 119) + 125 * index, 223, 0, 0, 0);
    }

    for(int index = 0; index < 3; ++index) currentMenu.drawFrame(screenGraphics, index, -hintX + -hintY, 170, 0, 0, 0);

    for(int index = 0; index < 18; ++index) if(itemTableA[index][0] == 1) background.sprite.drawAnimation(screenGraphics, 11, 0, itemTableA[index][1] + -hintX + -hintY + 3, itemTableA[index][2] + 170 + 4, 0, 0, 0);

    // & 255 reads the frame count as unsigned.
    int nodeCount = currentMenu.frameCounts[4] & 255;

    int index;
    for(index = 0; index < nodeCount; ++index) {
      // Node n is highlighted by the learned flag of row n+1, so nodeCount must not exceed 17.
      // highlightNext is reset after each draw so it affects one node only.
      if(itemTableA[index + 1][0] == 1) highlightNext = true;
      currentMenu.drawTree0Node(screenGraphics, 4, index, -hintX + -hintY, 170, 0, 0, 0);
      highlightNext = false;
    }

    for(index = 0; index < 18; ++index) if(itemTableB[index][0] == 1) background.sprite.drawAnimation(screenGraphics, 12, 0, itemTableB[index][1] + -hintX + -hintY + 3, itemTableB[index][2] + 170 + 4, 0, 0, 0);

    nodeCount = currentMenu.frameCounts[5] & 255;

    for(index = 0; index < nodeCount; ++index) {
      if(itemTableB[index + 1][0] == 1) highlightNext = true;
      currentMenu.drawTree1Node(screenGraphics, 5, index, -hintX + -hintY, 170, 0, 0, 0);
      highlightNext = false;
    }

    for(index = 0; index < 18; ++index) if(itemTableC[index][0] == 1) background.sprite.drawAnimation(screenGraphics, 13, 0, itemTableC[index][1] + -hintX + -hintY + 3, itemTableC[index][2] + 170 + 4, 0, 0, 0);

    nodeCount = currentMenu.frameCounts[6] & 255;

    for(index = 0; index < nodeCount; ++index) {
      if(itemTableC[index + 1][0] == 1) highlightNext = true;
      currentMenu.drawTree2Node(screenGraphics, 6, index, -hintX + -hintY, 170, 0, 0, 0);
      highlightNext = false;
    }

    // The tree key below cycles loadState through 0, 1 and 2 only. itemTableD is selected only
    // when loadState is 3.
    switch(loadState) {
      case 0:
        currentTable = itemTableA;
        break;
      case 1:
        currentTable = itemTableB;
        break;
      case 2:
        currentTable = itemTableC;
        break;
      case 3:
        currentTable = itemTableD;
    }

    background.sprite.drawAnimation(screenGraphics, 10, 0, currentTable[cursorIndex2][1] + -hintX + -hintY + 5, currentTable[cursorIndex2][2] + 170 + 3, 0, 0, 0);
    String description = null;
    if(currentTable[cursorIndex2][3] == 3) {
      description = getString(0, 59) + " " + currentTable[cursorIndex2][4];
    } else if(currentTable[cursorIndex2][3] == 4) {
      description = getString(0, 60);
    } else if(currentTable[cursorIndex2][3] == 5) {
      description = getString(0, 61);
    } else if(currentTable[cursorIndex2][3] == 6) {
      description = getString(0, 62);
    } else if(currentTable[cursorIndex2][3] == 7) {
      description = getString(0, 63);
    } else if(currentTable[cursorIndex2][3] == 8) {
      description = getString(0, 64);
    } else if(currentTable[cursorIndex2][3] == 9) {
      description = getString(0, 65);
    } else if(currentTable[cursorIndex2][3] == 10) {
      description = getString(0, 66);
    } else if(currentTable[cursorIndex2][3] == 11) {
      description = getString(0, 67);
    } else if(currentTable[cursorIndex2][3] == 12) {
      description = getString(0, 68);
    }

    if(hintX == 0) {
      drawColoredText(screenGraphics, '\uffff', getString(0, 149), 238, 260, 40);
      drawColoredText(screenGraphics, '\uffff', description, 170, 55, 17);
      drawColoredText(screenGraphics, '\uffff', getString(0, 152), 20, 260, 36);
      drawColoredText(screenGraphics, 16711680, columnIndex + "", 92, 260, 36);
      drawColoredText(screenGraphics, 16777215, getString(0, 283), 48, 55, 17);
    } else {
      drawColoredText(screenGraphics, '\uffff', getString(0, 149), 223, 260, 40);
      drawColoredText(screenGraphics, '\uffff', getString(0, 152), 5, 260, 36);
      drawColoredText(screenGraphics, 16711680, columnIndex + "", 77, 260, 36);
      drawColoredText(screenGraphics, '\uffff', description, 120, 55, 17);
    }

    // These flags are only ever set here, never cleared. Learning row 15, 16 or 17 of a tree makes
    // its flag stay true.
    switch(loadState) {
      case 0:
        if(currentTable[15][0] == 1) flagD = true;
        if(currentTable[16][0] == 1) flagE = true;
        if(currentTable[17][0] == 1) flagF = true;
        break;
      case 1:
        if(currentTable[15][0] == 1) flagG = true;
        if(currentTable[16][0] == 1) animating = true;
        if(currentTable[17][0] == 1) flagI = true;
        break;
      case 2:
        if(currentTable[15][0] == 1) flagJ = true;
        if(currentTable[16][0] == 1) flagK = true;
        if(currentTable[17][0] == 1) flagL = true;
    }

    if(isJustPressed(8256)) {
      // Columns 5-8 hold relative row offsets to the neighbouring node for each direction key.
      // Column 6 is subtracted, the others added.
      cursorIndex2 += currentTable[cursorIndex2][5];
      if(currentTable[cursorIndex2][1] + -hintX + -hintY + 5 > 240) hintX = (contentHeight - hintY) * 2;
    } else if(isJustPressed(4112)) {
      cursorIndex2 -= currentTable[cursorIndex2][6];
      if(currentTable[cursorIndex2][1] + -hintX + -hintY + 5 < 5) hintX = 0;
    } else if(isJustPressed(16388)) {
      cursorIndex2 += currentTable[cursorIndex2][7];
    } else if(isJustPressed(33024)) {
      cursorIndex2 += currentTable[cursorIndex2][8];
    } else if(isJustPressed(1024)) {
      // Switching trees resets the cursor to row 0 and the scroll to the left edge, so neither
      // points into the previous tree.
      if(loadState == 0) loadState = 1;
      else if(loadState == 1) loadState = 2;
      else if(loadState == 2) loadState = 0;
      cursorIndex2 = 0;
      hintX = 0;
    } else if(isJustPressed(65568) && columnIndex > 0) {
      if(currentTable[cursorIndex2][0] == 0) {
        // A node can only be learned once one of its prerequisite nodes is learned.
        int prerequisiteMet = 0;

        for(int row = currentTable[cursorIndex2][9]; row <= currentTable[cursorIndex2][10]; ++row) {
          if(currentTable[row][0] == 1) {
            prerequisiteMet = 1;
            break;
          }
        }

        if(prerequisiteMet != 0) {
          currentTable[cursorIndex2][0] = 1;
          --columnIndex;
          // Column 3 is the node kind. 3 adds column 4 to the current tree's healthBonus. 0-2
          // increment one of the hitTable row's first three counters for this tree. Kinds 4-12
          // only choose the description text.
          if(currentTable[cursorIndex2][3] == 3) {
            if(loadState == 0) healthBonus[0] += currentTable[cursorIndex2][4];
            else if(loadState == 1) healthBonus[1] += currentTable[cursorIndex2][4];
            else if(loadState == 2) healthBonus[2] += currentTable[cursorIndex2][4];
          } else if(currentTable[cursorIndex2][3] == 0) {
            hitTable[loadState][0]++;
          } else if(currentTable[cursorIndex2][3] == 1) {
            hitTable[loadState][1]++;
          } else if(currentTable[cursorIndex2][3] == 2) {
            hitTable[loadState][2]++;
          }
        }
      }
    } else if(isJustPressed(131072)) {
      setState(31);
    }

    drawHeader();
  }

  private static void drawConfirmDialog() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 72, 224, 205);
    background.sprite.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);

    for(int level = 0; level < 10; ++level) {
      // Only cleared levels touch flagO. Levels 0-5 set it and draw their text; levels 6-9 clear
      // it. It ends with the value from the highest cleared level, and keeps its previous value if
      // none is cleared.
      if(levelCleared[level] == 1) if(levelCleared[level] == 1) if(level < 6) {
        flagO = true;
        drawWrappedLines(screenGraphics, 16777215, getString(0, 310 + level), 128, 130, 0, 80, 6);
        drawWrappedLines(screenGraphics, 16777215, getString(0, 319 + level), 120, 83, 17, 230, 6);
      } else {
        flagO = false;
      }
    }

    if(!flagO) {
      if(gameMode == 1) {
        drawWrappedLines(screenGraphics, 16777215, "本关为教学关，跳过后无法再次进入，是否放弃？", 120, 88, 17, 210, 6);
      } else {
        drawWrappedLines(screenGraphics, 16777215, getString(0, 299), 120, 83, 17, 230, 6);
      }
    }

    if(hintCount == 0) background.sprite.drawFrame(screenGraphics, 24, 142, 228, 0, 0, 0);
    else if(hintCount == 1) background.sprite.drawFrame(screenGraphics, 24, 186, 228, 0, 0, 0);

    drawColoredText(screenGraphics, 16777215, getString(0, 74), 160, 241, 3);
    drawColoredText(screenGraphics, 16777215, getString(0, 72), 204, 241, 3);
    // Button 0 goes to state 55. Button 1 returns to state 31 after setting camera mode 2, the
    // same as the back key.
    if(isJustPressed(65568)) {
      switch(hintCount) {
        case 0:
          setState(55);
          break;
        case 1:
          cursorIndex3 = 2;
          cameraObject.setMode(2);
          setState(31);
      }
    } else if(isJustPressed(4112)) {
      // With two buttons, either direction key toggles hintCount between 0 and 1.
      if(hintCount > 0) --hintCount;
      else ++hintCount;
    } else if(isJustPressed(8256)) {
      if(hintCount < 1) ++hintCount;
      else --hintCount;
    } else if(isJustPressed(131072)) {
      // The back key sets camera mode 2 only when cursorIndex3 is not already 2, then returns to
      // state 31.
      if(cursorIndex3 != 2) {
        cursorIndex3 = 2;
        cameraObject.setMode(2);
      }

      setState(31);
    }

    drawHeader();
  }

  private static void drawTitleNotice() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 72, 224, 196);
    background.sprite.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
    drawWrappedLines(screenGraphics, 16777215, getString(0, 300), 120, 83, 17, 230, 6);
    drawHint(getString(0, 28), getString(0, 23));
    if(isJustPressed(262144)) {
      gameMode = 0;
      // This runs before the state switch and resetGame, and audio is stopped last.
      System.gc();
      setState(9);
      cursorFlag = true;
      resetGame();
      stopAllAudio();
    } else if(isJustPressed(131072)) {
      cursorIndex3 = 2;
      cameraObject.setMode(2);
      setState(31);
    }

  }

  private static void loadLevelLayout() {
    levelGrid = Tickable.levelGrids[gameMode];

    for(int row = 0; row < 4; ++row) {
      for(int column = 0; column < 5; ++column) {
        // A cell holding 2 marks the current position, and dialogKind = row * 5 + column. For
        // example, row 2, column 3 gives 13. The last match in row order wins, and with no match
        // dialogKind is left unchanged.
        if(levelGrid[row][column] == 2) dialogKind = row * 5 + column;
      }
    }

  }

  private static void drawLevelCursor() {
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(12, 84, 217, 170);
    background.sprite.drawFrame(screenGraphics, 40, 120, 160, 3, 0, 0);
    drawHeader();
    background.sprite.drawFrame(screenGraphics, 68 + gameMode, 25, 91, 0, 0, 0);
    // This splits dialogKind back into row (/5) and column (%5). Columns are 41 pixels apart. For
    // example, 13 gives row 2, column 3, x = 25 + offset + 123 - 29.
    background.sprite.drawFrame(screenGraphics, 78, 25 + Tickable.levelGridOffsets[dialogKind / 5][0] + dialogKind % 5 * 41 - 29, 91 + Tickable.levelGridOffsets[dialogKind / 5][1] + 7, 0, 0, 0);
    if(isJustPressed(131072)) setState(31);

  }

  private static void drawStatsPanel() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(9, 38, 222, 233);
    background.sprite.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
    if(GameObject.selectedHero == 0) {
      sprites[0].drawAnimation(screenGraphics, 0, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, attackBonus[0], 138, 120, 0);
      drawInt(screenGraphics, defenseBonus[0], 182, 120, 0);
      drawInt(screenGraphics, healthBonus[0], 165, 176, 0);
    } else if(GameObject.selectedHero == 1) {
      sprites[0].drawAnimation(screenGraphics, 28, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, attackBonus[1], 149, 120, 0);
      drawInt(screenGraphics, defenseBonus[1], 182, 120, 0);
      drawInt(screenGraphics, healthBonus[1], 165, 176, 0);
    } else if(GameObject.selectedHero == 2) {
      sprites[0].drawAnimation(screenGraphics, 53, 0, 50, 180, 0, 0, 0);
      drawInt(screenGraphics, attackBonus[2], 144, 120, 0);
      drawInt(screenGraphics, defenseBonus[2], 182, 120, 0);
      drawInt(screenGraphics, healthBonus[2], 165, 176, 0);
    }

    screenGraphics.setColor(-1);
    screenGraphics.setFont(Font.getFont(0, 0, 8));
    screenGraphics.drawString("生命值", 71, 82, 0);
    screenGraphics.drawString("气力值", 71, 110, 0);
    screenGraphics.drawString("攻击力", 71, 166, 0);
    screenGraphics.drawString("经验值", 71, 138, 0);
    screenGraphics.drawString("防御力", 71, 194, 0);
    drawColoredText(screenGraphics, 16777215, getString(0, 278), 120, 45, 17);
    drawInt(screenGraphics, lastKey, 55, 222, 0);
    drawColoredText(screenGraphics, 16777215, getString(0, 147), 20, 213, 0);
    drawInt(screenGraphics, currentHp, 138, 92, 0);
    background.sprite.drawFrame(screenGraphics, 42, 177, 100, 3, 0, 0);
    drawInt(screenGraphics, baseSpeed, 182, 92, 0);
    background.sprite.drawFrame(screenGraphics, 42, 177, 128, 3, 0, 0);
    screenGraphics.setColor(14200896);
    screenGraphics.drawRect(147, 139, 59, 17);
    screenGraphics.setColor(16776174);
    // The bar is 58 pixels at full. For example, experience 30 of enemyMaxHp 60 fills 29 pixels.
    // enemyMaxHp must be non-zero.
    screenGraphics.fillRect(148, 140, experience * 58 / enemyMaxHp, 16);
    // When lastKey is 50, a fixed string replaces the experience number.
    if(lastKey != 50) drawInt(screenGraphics, experience, 180, 148, 1);
    else if(lastKey == 50) drawColoredText(screenGraphics, 16711680, getString(0, 148), 180, 149, 3);

    drawInt(screenGraphics, defense, 165, 204, 0);
    if(GameObject.selectedHero == 0) drawColoredText(screenGraphics, '\uff00', getString(0, 280), 160, 232, 6);
    else if(GameObject.selectedHero == 1) drawColoredText(screenGraphics, '\uff00', getString(0, 281), 160, 232, 6);
    else if(GameObject.selectedHero == 2) drawColoredText(screenGraphics, '\uff00', getString(0, 282), 160, 232, 6);

    background.sprite.drawFrame(screenGraphics, 47, 30, 245, 0, 0, 0);
    drawColoredText(screenGraphics, 16742957, "" + bankGold, 40, 235, 0);
    if(isJustPressed(131072)) setState(31);
    else if(isJustPressed(1024)) GameObject.selectedHero = ++GameObject.selectedHero % 3;

  }

  public static final void drawShop() {
    int blinkFrame = frameCount / 3 % 2;
    int firstItem;
    int itemCount;
    // soundOn selects the second list (items 8-15). Otherwise the first six items are shown under
    // a framed heading.
    if(soundOn) {
      firstItem = 8;
      itemCount = 8;
    } else {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(8, 38, 225, 235);
      background.sprite.drawFrame(screenGraphics, 45, 120, 160, 0, 0, 0);
      drawColoredText(screenGraphics, 16777215, getString(0, 285) + "", 75, 50, 0);
      drawColoredText(screenGraphics, 16777215, getString(0, 286) + "", 75, 70, 0);
      firstItem = 0;
      itemCount = 6;
    }

    for(int row = 0; row < 4; ++row) {
      // Four rows are visible. scrollTop stays within 0..itemCount-4, so item stays inside the
      // list that starts at firstItem.
      int item = firstItem + scrollTop + row;
      int color = '\uffff';
      if(cursorIndex == scrollTop + row) {
        color = 16777215;
        screenGraphics.setColor(-1);
        screenGraphics.drawRect(37, row * 32 + 105, 185, 20);
      }

      // The greyed "owned 10" colour is checked after the red "too expensive" colour, so it takes
      // precedence.
      if(bankGold < Tickable.shopItems[item][2]) color = 16711680;

      if(itemCounts[item] == 10) color = 6513507;

      int itemId = Tickable.shopItems[item][0];
      int price = Tickable.shopItems[item][2];
      int owned = itemCounts[item];
      sprites[20].drawFrame(screenGraphics, itemId + 46, 25, 116 + 32 * row, 0, 0, 0);
      drawColoredText(screenGraphics, color, getString(0, Tickable.shopItems[item][1] - 75 + 97), 40, 116 + 32 * row, 6);
      background.sprite.drawFrame(screenGraphics, 47, 155, 116 + 32 * row, 0, 0, 0);
      drawColoredText(screenGraphics, color, price + "", 178, 116 + 32 * row, 3);
      drawColoredText(screenGraphics, color, "(" + owned + ")", 210, 116 + 32 * row, 3);
    }

    drawWrappedLines(screenGraphics, '\uffff', getString(0, Tickable.shopItems[firstItem + cursorIndex][1]), 50, 238, 17, 230, 4);
    drawColoredText(screenGraphics, 16742957, "" + bankGold, 170, 247, 3);
    background.sprite.drawAnimation(screenGraphics, 6, blinkFrame, 215, 100, 0, 0, 0);
    background.sprite.drawAnimation(screenGraphics, 7, blinkFrame, 215, 225, 0, 0, 0);
    if(!detailOpen) {
      drawHint(getString(0, 28), "");
      if(isJustPressed(16388)) {
        if(cursorIndex > 0) --cursorIndex;

        if(cursorIndex < scrollTop) {
          --scrollTop;
          // The scrollbar thumb moves by ceil(84 / (itemCount - 4)) per row: 42 for the 6-item
          // list and 21 for the 8-item list. This keeps it within 125..209. itemCount must exceed
          // 4 or this divides by zero.
          cellSize -= 84 % (itemCount - 4) == 0?84 / (itemCount - 4):84 / (itemCount - 4) + 1;
          if(cellSize < 125) cellSize = 125;
        }

      } else if(isJustPressed(33024)) {
        if(cursorIndex < itemCount - 1) ++cursorIndex;

        if(cursorIndex - scrollTop >= 4) {
          ++scrollTop;
          cellSize += 84 % (itemCount - 4) == 0?84 / (itemCount - 4):84 / (itemCount - 4) + 1;
          if(cellSize > 209) cellSize = 209;
        }

      } else {
        if(isJustPressed(65568)) {
          int selected = firstItem + cursorIndex;
          int itemId = Tickable.shopItems[selected][0];
          int price = Tickable.shopItems[selected][2];
          // A purchase needs enough gold and fewer than 10 owned. Either failure opens the same
          // notice instead of buying.
          if(bankGold >= price) {
            if(itemCounts[itemId] < 10) {
              bankGold -= price;
              ++itemCounts[itemId];
            } else {
              detailOpen = true;
            }
          } else {
            detailOpen = true;
          }

        } else if(isJustPressed(131072)) {
          // The game is saved before leaving. The list shown (soundOn) decides whether to return
          // to state 14 or 8.
          saveGame();
          saveRecord(true);
          if(soundOn) setState(14);
          else setState(8);
        }

      }
    } else {
      if(confirmPending && isReleased(327712)) {
        detailOpen = false;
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

}
