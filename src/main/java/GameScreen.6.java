import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state lives in static fields. Each screen method here both draws its
 * frame and reads keys, so a screen's input is handled only on frames where it is drawn.
 */
final class GameScreen extends FullCanvas implements Runnable, Tickable {
   private static Image backImage;
   private static Graphics graphics;
   public static int state;
   public static int frameCount;
   public static long timeA;
   public static boolean paused;
   public static int camX;
   public static int offsetY;
   public static int menuIndex;
   public static int cursorOffset;
   public static int lives;
   public static int loopCount;
   public static int bonus;
   public static int speed;
   public static int delayTicks;
   public static int cameraX;
   public static int volume;
   public static boolean paused2;
   public static int[] buffer = new int[4];
   public static int modeOne = 1;
   public static int cursorStep2 = 2;
   public static GameObject boardA;
   private static boolean hasMenuPage;
   public static Graphics backBuffer;
   public static Sprite activeSprite;
   public static GameObject background;
   public static int lastKey;
   public static int currentHp;
   public static int baseSpeed;
   public static int countdown;
   public static int phase;
   public static int[] levelNow;
   public static int[] attackBonus;
   public static int[] defenseBonus;
   static boolean dialogOpen;
   public static int cellCountA;
   public static int cursorIndex;
   public static GameObject activeMenu;
   public static int itemSlotB;
   public static int armorIndex;
   static int comboStep;
   static long firstTickMs;
   static long endTime;
   static int cursorIndex2;
   static int loadState;
   static boolean highlightNext;
   static boolean animating;
   static int[] levelCleared;
   static boolean optionFlag;
   static Sprite currentMenu;
   static int[][] itemTableA;
   public static int[][] hitTable;
   static int[] emptyIndices;
   public static int gameMode;
   public static int menuCount;
   public static int chapter;
   public static boolean hideHud;
   private static int menuItemCount;
   public static int[] frameTimes;
   static GameObject boardD;
   static int loadState2;
   static int rowY;
   static boolean scrollFinished;
   static int endingPhase;
   static boolean autoSave;
   static int randomChoice;
   static boolean choiceNeeded;
   private static int fadeCounter;
   public static int cursorIndex3;
   public static int hintIndex;
   private static int[][] colorsA;
   private static int[][] colorsB;
   public static int animationTicks;
   public static boolean pageFlag;
   public static int pageX;
   public static int pageY;
   public static int animationLength;
   private static int[] rowLengths;
   private static int[] rowOffsets;
   private static int[] rowCounts;
   private static int lastRow;
   public static int goalX;
   public static int currentOffset;
   public static GameObject audioPlayer;
   private static Image bgImage;
   private static boolean cursorFlag;
   public static boolean gridFlag;
   public static int dragStartX;
   public static int dragStartY;
   public static int dragEndX;
   public static int baseMode;
   public static int activeSlot;

   private static void drawMainMenu3() {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(bgImage, 0, 0, 0);
      if (!hideHud) {
         drawHint("", getString(0, 27));
         drawHint(getString(0, 28), "");
      }

      if (state != 14) {
         String[] labels = new String[]{"商品店", "老五", "离开城镇"};
         // Font.getFont(0, 0, 8) is the system face, plain style, small size. Anchor 17 is HCENTER
         // | TOP, so labels are centred on x 120.
         graphics.setFont(Font.getFont(0, 0, 8));

         int i;
         for(i = 0; i < 3; ++i) {
            if (cursorIndex3 == i) {
               background.sprite.draw(graphics, 61, 120, 80 + 40 * i - 1, 0, 0, 0);
            }

            graphics.setColor(16742957);
            graphics.drawString(labels[i], 120, 70 + 40 * i, 17);
         }
      }

      // Keys are ignored while state is 14. 16388 steps the cursor back and 33024 forward, and
      // each wraps across the three entries.
      if (isJustPressed(16388) && state != 14) {
         if (cursorIndex3 > 0) {
            --cursorIndex3;
            return;
         }

         cursorIndex3 = 2;
         return;
      }

      if (isJustPressed(33024) && state != 14) {
         if (cursorIndex3 < 2) {
            ++cursorIndex3;
            return;
         }

         cursorIndex3 = 0;
         return;
      }

      // 65568 or 262144 confirms the highlighted entry. Otherwise only 131072 is handled, and it
      // returns to state 2.
      if (!isJustPressed(65568) && !isJustPressed(262144) || state == 14) {
         if (isJustPressed(131072)) {
            setState(2);
         }
         return;
      }

      switch (cursorIndex3) {
         case 0:
            graphics.drawImage(bgImage, 0, 0, 0);
            setState(38);
            break;
         case 1:
            cursorIndex3 = 0;
            graphics.drawImage(bgImage, 0, 0, 0);
            activeSlot = 0;
            setState(37);
            playTrack(0, 7, -1, true);
            break;
         case 2:
            cursorIndex3 = 0;
            setState(51);
            break;
         default:
            break;
      }

   }

   private static void drawStageSelect() {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(bgImage, 0, 0, 0);
      // Both branches set five, one per stage label.
      if (!autoSave) {
         menuItemCount = 5;
      } else if (autoSave) {
         menuItemCount = 5;
      }

      String[] labels = new String[]{"熔岩洞穴", "冰雪森林", "雾湖隧道", "雷暴迷宫", "轮回崖"};
      graphics.setFont(Font.getFont(0, 0, 8));

      int i;
      for(i = 0; i < labels.length; ++i) {
         graphics.setColor(16742957);
         graphics.drawString(labels[i], 120, 50 + 40 * i, 17);
      }

      if (state != 14) {
         for(i = 0; i < menuItemCount; ++i) {
            if (cursorIndex3 == i) {
               graphics.setColor(14495792);
               // The inner rectangle's top is 46 + 40 * i, four pixels above the top-anchored
               // label at 50 + 40 * i. It is 26 high so it encloses the text, and the outer one is
               // a pixel larger on each side.
               graphics.drawRect(58, 80 + 40 * i - 34, 120, 26);
               graphics.drawRect(57, 80 + 40 * i - 35, 122, 28);
            }
         }
      }

      if (isJustPressed(16388) && state != 14) {
         if (cursorIndex3 > 0) {
            --cursorIndex3;
         } else {
            cursorIndex3 = menuItemCount - 1;
         }
      } else if (isJustPressed(33024) && state != 14) {
         if (cursorIndex3 < menuItemCount - 1) {
            ++cursorIndex3;
         } else {
            cursorIndex3 = 0;
         }
      } else if (!isJustPressed(65568) && !isJustPressed(262144) || state == 14) {
         if (isJustPressed(131072)) {
            cursorIndex3 = 2;
            setState(8);
         }
      } else {
         // Entry n selects gameMode n + 2, so the five stages map to modes 2 through 6.
         switch (cursorIndex3) {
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

         cursorFlag = true;
         resetGame();
         stopAllAudio();
      }

      drawHint(getString(0, 28), getString(0, 29));
   }

   private static void drawPromptBox() {
      graphics.setColor(0);
      graphics.fillRect(10, 72, 225, 140);
      // Anchor 33 is HCENTER | BOTTOM, so the text's bottom edge sits at y 160.
      drawColoredText(graphics, 16777215, getString(1, 172), 120, 160, 33);
      if (isJustPressed(131072)) {
         setState(8);
      }

      drawHint(getString(0, 28), "");
   }

   private static void fillScreen(int color) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * There is no bounds check, so index must lie within frameTimes.
    */
   public static final void incrementHitCount(int index) {
      ++frameTimes[index];
   }

   public static final void resetHitCounters() {
      // Only the first five entries are cleared.
      for(int i = 0; i < 5; ++i) {
         frameTimes[i] = 0;
      }

   }

   private static void updateStageClear() {
      graphics.setClip(0, 0, 240, 320);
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
            graphics.setColor(0);
            graphics.fillRect(0, 140, 240, 40);
            graphics.setColor(-1);
            graphics.drawString("任务成功", 120, 170, 33);
         } else {
            skipBanner = true;
         }
      } else if ((1L << gameMode & 98304L) != 0L) {
         // modes 15 and 16 continue without a banner
         skipBanner = true;
      } else if (gameMode != 1 && levelCleared[gameMode - 2] == 1 && gameMode != 7) {
         graphics.setColor(0);
         graphics.fillRect(0, 140, 240, 40);
         graphics.setColor(-1);
         graphics.drawString("任务成功", 120, 170, 33);
      }

      // A long shift uses only the low six bits of gameMode, so these mask tests match only modes
      // 9, 15 and 16 while gameMode stays within 0..63.
      if ((1L << gameMode & 98304L) == 0L && !skipBanner && gameMode != 1) {
         graphics.setColor(0);
         graphics.fillRect(0, 140, 240, 40);
         graphics.setColor(-1);
         graphics.drawString("任务成功", 120, 170, 33);
      }

      drawHint("", getString(0, 25));
      // 327712 is 65568 | 262144, so either confirm mask counts. For every mode except 1, progress
      // waits for that press unless skipBanner is set.
      if (gameMode != 1) {
         if (!isJustPressed(327712) && !skipBanner) {
            return;
         }

         // Mode 9 goes back to mode 0 without advancing chapter. Any other mode advances chapter
         // and takes its successor from NEXT_MODE.
         if ((1L << gameMode & 512L) != 0L) {
            gameMode = 0;
         } else {
            ++chapter;
            gameMode = Tickable.NEXT_MODE[gameMode];
         }

         dragStartY = -1;
         dragStartX = -1;
         baseMode = -1;
         dragEndX = -1;
         saveGame();
         saveRecord(true);

         if (!isJustPressed(327712) && !skipBanner) {
            return;
         }

         resetGame();
         // With gridFlag set, play returns to state 2 on its first entry instead of loading the
         // next stage.
         if (gridFlag) {
            cursorIndex3 = 0;
            setState(2);
            return;
         }

         setState(9);
         cursorFlag = true;
         resetGame();
         stopAllAudio();
      } else {
         // Mode 1 advances at once, with no banner and no key press.
         ++chapter;
         gameMode = Tickable.NEXT_MODE[gameMode];
         dragStartY = -1;
         dragStartX = -1;
         baseMode = -1;
         dragEndX = -1;
         saveGame();
         saveRecord(true);
         resetGame();
         setState(9);
         cursorFlag = true;
         stopAllAudio();
      }

   }

   public static final void startStage() {
      GameObject.progress = 0;
      // STAGE_TARGETS is indexed by stageIndex, so callers must keep stageIndex below its length.
      GameObject.target = Tickable.STAGE_TARGETS[GameObject.stageIndex];
      GameObject.completed = false;
      GameObject.timer = 0;
      GameObject.timer = 20;
      GameObject.pending = null;

      for(int i = 0; i < 3; ++i) {
         // Each of the three attack bonuses starts 3 above its level; for example, level 4 gives
         // 7.
         attackBonus[i] = levelNow[i] + 3;
      }

      currentHp = baseSpeed;
      // Stage 0 keeps the current music. Later stages take a theme from STAGE_MUSIC, and themes
      // outside 0..2 play nothing.
      if (GameObject.stageIndex != 0) {
         GameObject.musicTheme = Tickable.STAGE_MUSIC[GameObject.stageIndex];
         switch (GameObject.musicTheme) {
            case 0:
               audioPlayer.play(0);
               break;
            case 1:
               audioPlayer.play(27);
               break;
            case 2:
               audioPlayer.play(52);
         }

      }
   }

   private static void drawStageIntro() {
      resetView();
      drawRect(0, 100, 240, 140);
      if (gameMode == 0) {
         drawWrappedLines(graphics, 16777215, getString(0, 198), 120, 110, 17, 230, 20);
         drawHint(getString(0, 24), getString(0, 23));
         // Confirming from mode 0 starts mode 9.
         if (isJustPressed(327712)) {
            gameMode = 9;
            setState(9);
            cursorFlag = true;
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

         drawWrapped(graphics, getString(0, lastStage ? 203 : 202), 120, 110, 17);
         if (!lastStage) {
            drawHint(getString(0, 24), getString(0, 23));
         } else {
            drawHint(getString(0, 28), "");
         }

         // Only a non-last stage advances. stageIndex is raised before startStage because
         // startStage reads STAGE_TARGETS at the new index, and the last-stage test keeps that
         // index inside the table.
         if (isJustPressed(262144) && !lastStage) {
            setState(8);
            ++GameObject.stageIndex;
            startStage();
         } else if (isJustPressed(131072)) {
            setState(15);
         }
      }

   }

   public static final void drawPanel() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 60, 240, 135);
      graphics.setColor(9724932);
      graphics.drawLine(0, 125, 240, 125);
      graphics.setColor(9724932);
      graphics.drawLine(0, 126, 240, 126);
      graphics.setColor(9724932);
      graphics.drawLine(0, 190, 240, 190);
      graphics.setColor(9724932);
      graphics.drawLine(0, 191, 240, 191);
      boardD.setOffset(0, 0);
      boardD.render();
      // The frame is rewound so the board plays from its start next time.
      if (boardD.isDone()) {
         boardD.frame = 0;
         setState(8);
      }

   }

   public static final void returnToMenu() {
      setState(8);
   }

   public static final void scrollCreditsUp() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      loadState2 += 6;
      if (isHeld(16388)) {
         loadState2 -= 10;
      } else if (isHeld(33024)) {
         loadState2 += 10;
      }

      // The hint is drawn before the loop narrows the clip to the 30..290 band, so it is not cut
      // off. The narrowed clip is still set when this returns.
      drawHint("", getString(0, 31));

      for(int line = 0; line < 46; ++line) {
         rowY = 265 + line * 20 - loadState2;
         graphics.setClip(0, 30, 240, 260);
         drawWrappedLines(graphics, 16777215, getString(1, 0 + line), 120, rowY, 17, 230, 30);
         if (line == 45 && rowY < 200) {
            scrollFinished = true;
         }
      }

      if (scrollFinished || isJustPressed(262144)) {
         scrollFinished = false;
         System.gc();
         // The next mode is looked up by chapter here, not by gameMode.
         gameMode = Tickable.NEXT_MODE[chapter];
         loadState2 = 0;
         setState(9);
         cursorFlag = true;
         resetGame();
         stopAllAudio();
      }

   }

   public static final void scrollEndingDown() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      // Advances one pixel every second frame, while held keys move it 4 a frame. The third line
      // is at 305 - loadState2, so the scroll ends once loadState2 passes 295, about 590 frames
      // with no keys held.
      if (frameCount % 2 == 0) {
         ++loadState2;
      }

      if (isHeld(16388)) {
         loadState2 -= 4;
      } else if (isHeld(33024)) {
         loadState2 += 4;
      }

      for(int line = 0; line < 3; ++line) {
         rowY = 265 + line * 20 - loadState2;
         drawWrappedLines(graphics, 16777215, getString(1, 181 + line), 120, rowY, 17, 230, 30);
         if (line == 2 && rowY < 10) {
            scrollFinished = true;
         }
      }

      drawHint("", getString(0, 31));
      if (scrollFinished || isJustPressed(262144)) {
         scrollFinished = false;
         // autoSave is set before saveGame runs.
         autoSave = true;
         loadState2 = 0;
         endingPhase = 0;
         resetGame();
         saveGame();
         saveRecord(true);
         setState(2);
         System.gc();
      }

   }

   public static final void scrollStaffRoll() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if (frameCount % 2 == 0) {
         ++loadState2;
      }

      if (isHeld(16388)) {
         loadState2 -= 4;
      } else if (isHeld(33024)) {
         loadState2 += 4;
      }

      // Five lines, the last at 345 - loadState2, so the roll ends once loadState2 passes 335.
      // loadState2 is not reset here, so state 53 starts from the current offset.
      for(int line = 0; line < 5; ++line) {
         rowY = 265 + line * 20 - loadState2;
         drawWrappedLines(graphics, 16777215, getString(1, 174 + line), 120, rowY, 17, 230, 30);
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
    * Two pages of two lines each. Confirming page 0 moves to page 1, and confirming page 1
    * finishes the same way scrollEndingDown does.
    */
   public static final void updateIntroScroll() {
      switch (endingPhase) {
         case 0:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            for(int line = 0; line < 2; ++line) {
               drawWrappedLines(graphics, 16777215, getString(0, 345 + line), 120, 160 + 20 * line, 17, 230, 30);
            }

            drawHint("", getString(0, 27));
            if (isJustPressed(262144)) {
               ++endingPhase;
            }
            break;
         case 1:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            for(int line = 0; line < 2; ++line) {
               drawWrappedLines(graphics, 16777215, getString(0, 347 + line), 120, 160 + 20 * line, 17, 230, 30);
            }

            drawHint("", getString(0, 27));
            if (isJustPressed(262144)) {
               autoSave = true;
               loadState2 = 0;
               endingPhase = 0;
               resetGame();
               saveGame();
               saveRecord(true);
               setState(2);
               System.gc();
            }
      }

   }

   /**
    * total must not be zero. The bar is 120 pixels wide, so progress 27 of 54 fills 60, and the
    * width is capped at 120.
    */
   static final void drawProgressBar(int progress, int total) {
      int filled = progress * 120 / total;
      graphics.setClip(0, 0, 240, 320);
      int barWidth = progress * 120 / total;
      graphics.setColor(6513507);
      graphics.drawRect(49, 50, 122, 19);
      graphics.setColor(255);
      if (progress * 120 / total >= 120) {
         barWidth = 120;
      }

      graphics.fillRect(50, 51, barWidth, 17);
      // Anchor 24 is RIGHT | TOP, so the label ends at x 205.
      drawText(graphics, "加载中...", 205, 80, 24);
      // The prompt needs the bar past full and blinks five frames on, five off. drawPressPrompt
      // calls this only up to frameCount 54, so there the bar never passes full and its own blink
      // takes over.
      if (filled > 120 && frameCount % 10 < 5) {
         drawText(graphics, getString(0, 18), 120, 144, 17);
      }

   }

   private static void drawPressPrompt() {
      graphics.setClip(0, 0, 240, 320);
      fillScreen(0);
      if (frameCount <= 54) {
         drawProgressBar(frameCount, 54);
      } else if (frameCount % 10 < 5) {
         drawText(graphics, getString(0, 18), 120, 94, 17);
      }

      // A tip is chosen once per load screen. startNewGame sets choiceNeeded again on leaving, so
      // the next visit picks anew.
      if (choiceNeeded) {
         randomChoice = randomRange(0, 4);
         choiceNeeded = false;
      }

      switch (randomChoice) {
         case 0:
            for(int line = 0; line < 3; ++line) {
               drawWrappedLines(graphics, 16777215, getString(0, 292 + line), 120, 194 + 20 * line, 17, 230, 30);
            }

            return;
         case 1:
            drawWrappedLines(graphics, 16777215, getString(0, 295), 120, 194, 17, 230, 30);
            return;
         case 2:
            drawWrappedLines(graphics, 16777215, getString(0, 296), 120, 194, 17, 230, 30);
            return;
         case 3:
            drawWrappedLines(graphics, 16777215, getString(0, 297), 120, 194, 17, 230, 30);
            return;
         case 4:
            drawWrappedLines(graphics, 16777215, getString(0, 298), 120, 194, 17, 230, 30);
         default:
      }
   }

   private static void startNewGame() {
      drawPressPrompt();
      GameObject.active = false;
      if (handleAction(frameCount) && isJustPressed(65568)) {
         choiceNeeded = true;
         resetGameState();
         initStage();
         loadStageData();
         currentOffset = 160;
         goalX = 0;
         cellCountA = -1;
         // emptyIndices holds four entries per mode, and the first two go to layoutText. Its
         // result picks state 21 or 8.
         if (layoutText(1, 1, emptyIndices[gameMode * 4], emptyIndices[gameMode * 4 + 1])) {
            setState(21);
         } else {
            setState(8);
         }

         resetPlayerState(gameMode);

         for(int i = 0; i < 8; ++i) {
            GameObject.counters[i] = 0;
         }

         // Mode 0 also clears the cursor and all ten cleared-level flags.
         if (gameMode == 0) {
            cursorIndex3 = 0;

            for(int i = 0; i < 10; ++i) {
               levelCleared[i] = 0;
            }
         }
      }

      System.gc();
   }

   /**
    * mode is not used; only the music theme is reset.
    */
   private static void resetPlayerState(int mode) {
      GameObject.musicTheme = 0;
   }

   private static void resetGameState() {
      System.out.println("RESETAssasin");

      for(int i = 0; i < 3; ++i) {
         attackBonus[i] = defenseBonus[i];
      }

      currentHp = baseSpeed;
   }

   private static void updateGameMenu() {
      if (checkCombo()) {
         GameObject.secretMode = !GameObject.secretMode;
      }

      graphics.setClip(0, 0, 240, 320);
      // Only fadeCounter 0 and 3 show the title background; other values just clear to black.
      if (fadeCounter != 0 && fadeCounter != 3) {
         fillScreen(0);
      } else {
         // The title sprite is loaded on first use, before anything draws with it.
         if (activeSprite == null) {
            loadTitle();
         }

         fillScreen(0);
         graphics.drawImage(backImage, 0, 0, 0);
      }

      if (fadeCounter != 2 && fadeCounter != 4) {
         if (fadeCounter == 0) {
            switch (hintIndex) {
               case 0:
                  activeSprite.draw(graphics, 12, 120, 140, 0, 0, 0);
                  break;
               case 1:
                  activeSprite.draw(graphics, 12, 120, 160, 0, 0, 0);
            }

            if (cursorIndex3 == 0) {
               if (isJustPressed(16388) && !dialogOpen) {
                  // With two entries, both directions simply toggle hintIndex between 0 and 1.
                  if (hintIndex < 1) {
                     ++hintIndex;
                  } else {
                     --hintIndex;
                  }
               } else if (isJustPressed(33024) && !dialogOpen) {
                  if (hintIndex > 0) {
                     --hintIndex;
                  } else {
                     ++hintIndex;
                  }
               } else if (isJustPressed(327712)) {
                  resetGame2();

                  switch (hintIndex) {
                     case 0:
                        if (dialogOpen) {
                           resetGame2();
                           System.gc();
                           loadState2 = 0;
                           setState(20);
                           dialogOpen = false;
                        } else {
                           setState(30);
                        }
                        break;
                     case 1:
                        loadGame();
                        gameMode = 0;
                        System.gc();
                        setState(9);
                        cursorFlag = true;
                        resetGame();
                        stopAllAudio();
                  }
               }

               if (dialogOpen) {
                  activeSprite.draw(graphics, 15, 120, 160, 0, 0, 0);
               } else {
                  activeSprite.draw(graphics, 10, 120, 160, 0, 0, 0);
               }
            } else {
               hintIndex = 0;
            }

            drawAnimatedSprites(activeSprite, colorsA, 5, 5);
            drawSprites(activeSprite, colorsB, 0, 5);
         }
      } else {
         drawMenu(fadeCounter, 120, 50);
      }

      if (pageFlag) {
         // page-turn wipe: widen first, then grow downward
         graphics.setColor(16777215);
         // pageX grows by 30 a frame and reaches 240 after 8 frames. Then pageY goes 2, 62, 122,
         // 182 over three more frames. Each step returns early, so menu input is ignored until the
         // wipe ends.
         if (pageX < 240) {
            pageX += 30;
            pageY = 2;
            return;
         }

         if (pageY < 160) {
            pageX = 240;
            pageY += 60;
            return;
         }

         pageFlag = false;
         cursorIndex3 = 0;
         animationTicks = 0;
         dragStartY = -1;
         dragStartX = -1;
         baseMode = -1;
         dragEndX = -1;
         if (dialogOpen) {
            resetGame2();
         } else {
            loadGame();
         }

         if (dialogOpen) {
            System.gc();
            loadState2 = 0;
            setState(20);
         } else {
            // The menu is pushed before switching to state 2 so popState can return here.
            // fadeCounter becomes 4 only after the push, so the saved entry keeps the old value.
            pushState();
            setState(2);
            fadeCounter = 4;
         }

         dialogOpen = false;
         return;
      }

      if (animationTicks == 0) {
         if (hasMenuPage) {
            drawTextBox(22);
         } else {
            // Page 2 navigates menuCount items; other pages use five.
            handleMenuNav(fadeCounter == 2 ? menuCount : 5);
         }

         handleInput(fadeCounter);
      }

   }

   /**
    * While animating, positions needs count + 1 rows, because each slot moves toward the next
    * row's x and y. Column 2 picks a frame bank of size count.
    */
   public static final void drawAnimatedSprites(Sprite sprite, int[][] positions, int length, int count) {
      animationLength = length;
      if (animationTicks != 0) {
         for(int i = 0; i < count; ++i) {
            int frame = (cursorIndex3 + i) % count;
            // A negative tick moves the other way, so the frame index shifts by one and wraps to 0
            // at count.
            if (animationTicks < 0) {
               ++frame;
               if (frame == count) {
                  frame = 0;
               }
            }

            // Both steps come out equal. A positive tick counts down from the length, and a
            // negative one counts up toward zero. With length 5, ticks 3 places the sprite 3/5 of
            // the way to the next slot; ticks -2 gives 5 - 2 = 3, the same 3/5.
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
            sprite.draw(graphics, frame + count * positions[i][2], positions[i][0] + (positions[i + 1][0] - positions[i][0]) * stepX / animationLength, positions[i][1] + (positions[i + 1][1] - positions[i][1]) * stepY / animationLength, 0, 0, 0);
         }

         // Ticks step one toward zero per call. Once they reach zero, sprites are drawn on their
         // fixed slots.
         if (animationTicks > 0) {
            --animationTicks;
         }

         if (animationTicks < 0) {
            ++animationTicks;
         }
      } else {
         for(int i = 0; i < count; ++i) {
            int frame = (cursorIndex3 + i) % count;
            sprite.draw(graphics, frame + count * positions[i][2], positions[i][0], positions[i][1], 0, 0, 0);
         }
      }

      drawHint("", getString(0, 27));
      graphics.setColor(16777215);
   }

   /**
    * Offsets are scaled by zero, so sprites stay on their slots, yet positions[i + 1] is still
    * read and needs count + 1 rows. This also steps animationTicks, so after drawAnimatedSprites
    * in the same frame the counter moves twice.
    */
   public static final void drawSprites(Sprite sprite, int[][] positions, int unused, int count) {
      if (animationTicks != 0) {
         for(int i = 0; i < count; ++i) {
            int frame = (cursorIndex3 + i) % count;
            if (animationTicks < 0) {
               ++frame;
               if (frame == count) {
                  frame = 0;
               }
            }

            sprite.draw(graphics, frame + count * positions[i][2], positions[i][0] + (positions[i + 1][0] - positions[i][0]) * 0, positions[i][1] + (positions[i + 1][1] - positions[i][1]) * 0, 0, 0, 0);
         }

         if (animationTicks > 0) {
            --animationTicks;
         }

         if (animationTicks < 0) {
            ++animationTicks;
         }
      } else {
         for(int i = 0; i < count; ++i) {
            int frame = (cursorIndex3 + i) % count;
            sprite.draw(graphics, frame + count * positions[i][2], positions[i][0], positions[i][1], 0, 0, 0);
         }
      }

      drawHint("", getString(0, 27));
   }

   /**
    * Uses pre-increment, so when lastRow starts at zero the first saved entry goes to slot 1.
    * Every popState needs a matching earlier pushState, or lastRow drops below the saved entries.
    * Also moves the cursor to the first item of the next screen.
    */
   public static final void pushState() {
      ++lastRow;
      rowLengths[lastRow] = state;
      rowOffsets[lastRow] = fadeCounter;
      rowCounts[lastRow] = cursorIndex3;
      cursorIndex3 = 0;
   }

   /**
    * Restores state, fadeCounter and the cursor straight into the fields without calling setState,
    * then drops the top entry.
    */
   public static final void popState() {
      state = rowLengths[lastRow];
      fadeCounter = rowOffsets[lastRow];
      cursorIndex3 = rowCounts[lastRow];
      --lastRow;
   }
}
