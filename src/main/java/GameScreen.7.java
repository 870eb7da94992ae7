import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable, Tickable {

    private static Sprite spBg;
    private static Sprite spCont;
    public static Sprite[] sprites;
    private static Graphics G;
    public static int state;
    public static int pendingState;
    public static int frames;
    public static long timeA;
    public static boolean paused;
    public static int offSetX;
    public static int offSetY;
    public static int menuCount;
    public static int score;
    public static int screenX;
    public static int screenY;
    public static boolean keyLocked;
    public static int[] keyStates = new int[4];
    public static int lives = 2;
    public static int maxLives = 4;
    static int[] eventBuffer = new int[500];
    static int eventCount;
    private static boolean hasMenuPage;
    public static GameObject background;
    public static int money;
    public static int currentHp;
    public static int baseSpeed;
    public static int playerLevel;
    public static int enemyHp;
    public static int enemyMaxHp;
    public static int countdown;
    public static int[] attackBonus;
    public static int[] defenseBonus;
    public static int[] itemCounts;
    public static int stageCount;
    public static int cursorIndex;
    public static int armorIndex;
    static long lastTick;
    static int[][] enemyTable;
    static boolean flagD;
    static boolean flagE;
    static boolean flagF;
    static boolean flagG;
    static boolean animating;
    static boolean flagI;
    static boolean flagJ;
    static boolean flagK;
    static boolean flagL;
    static int[] unlockedStages;
    static int unlockedCount;
    static boolean stageCleared;
    static int[] stageScores;
    static int[][] itemTable;
    public static int[][] weaponTable;
    public static boolean exitRequested;
    static boolean IsDebug;
    public static int bankGold;
    static final int[] colorTable2;
    public static int currentLevel;
    public static int selectedStage;
    public static boolean hideCursor;
    public static int enemyType;
    public static int menuIndex;
    private static int[][] colorsC;
    public static boolean IsSplash;
    public static int pOffX;
    public static int pOffY;
    static int fadeStep;
    static int fadeOffset;
    static boolean fadeIn;
    public static int _offset;
    public static int offset;
    public static GameObject boardE;
    public static int comboCount;
    public static int comboTimer;
    public static long elapsedMs;
    public static int comboCount2;
    public static int comboShown;
    public static GameObject boardF;
    static int[][] hpColorsA;
    static int[][] hpColorsB;
    static int[][] hpColorsC;
    static boolean bossPending;
    private static Image frame_contain;
    static byte[] byteTableA;
    static byte[] byteTableB;
    private static Image mapImage;
    private static Graphics buffer;
    private static int[][] matrix_map;
    private static Image strip;
    private static boolean needDrawTiles;
    private static int cellLeft;
    private static int cellTop;
    private static int cellRight;
    private static int cellBottom;
    private static Image bufferedImage1;
    private static boolean repaintFlags;
    private static int columns;
    private static int rows;
    public static boolean soundOn;
    private static int currentSound;
    public static int dragStartX;
    public static int dragStartY;
    public static int endTime;
    static boolean noCurtain;

	private static void handleInput(int Level) {
		// While the confirmation page is open, 131072 closes it and 262144 carries out the item
		// that opened it (8, 21 or 0).
		if (hasMenuPage) {
			if (isJustPressed(131072)) {
				hasMenuPage = false;
				frames = 0;
				return;
			} else if (isJustPressed(262144)) {
				hasMenuPage = false;
				if (colorsC[Level][menuIndex] == 8) {
					state = 11;
					return;
				} else if (colorsC[Level][menuIndex] == 21) {
					reloadStage(false);
					return;
				} else if (colorsC[Level][menuIndex] == 0) {
					bufferedImage1 = null;
					resetGame();
					saveGame();
					saveRecord(true);
					setState(2);
					return;
				}

			}
		} else if (isJustPressed(327712)) {
			if (Level == 2) {
				currentLevel = menuIndex;
				sprites[-1] = null;
				System.gc();
				popState();
				setState(9);
				repaintFlags = true;
				resetGame();
				stopSound();
				return;
			} else if (Level == 4) {
				if (menuIndex == 0) {
					setState(30);
					return;
				}
				if (menuIndex == 1) {
					currentLevel = Tickable.stageLevels[selectedStage];
					System.gc();
					setState(9);
					repaintFlags = true;
					resetGame();
					stopSound();
				}
				return;
			}

			switch (colorsC[Level][menuIndex]) {
			case 0:
				hasMenuPage = true;
				return;
			case 3:
				IsSplash = true;
				pOffX = 0;
				pOffY = 0;
				return;
			case 6:
				menuIndex = 0;
				setState(5);
				return;
			case 7:
				setState(6);
				return;
			case 8:
				hasMenuPage = true;
				return;
			case 10:
				if (IsDebug) {
					exitRequested = true;
					setState(38);
				}
				break;
			case 20:
				setState(8);
				setMenuTarget();
				return;
			case 21:
				hasMenuPage = true;
				return;
			// On level 0 this item opens state 3. Elsewhere it toggles sound, and currentSound is
			// set to -1 when sound is turned off.
			case 35:
				if (Level == 0) {
					menuIndex = 0;
					setState(3);
					return;
				}
				soundOn = !soundOn;
				frames = 0;
				if (!soundOn) {
					stopSound();
					currentSound = -1;
					return;
				}
				if (soundOn) {
					if (Level == 1) {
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
	
	private static void drawAbout() {
		G.setClip(0, 0, 240, 320);
		drawBackground(0);
		drawStringBorder(G, 0xffffff, getString(0, 4), 120, 30, Graphics.TOP | Graphics.HCENTER);
		drawText(G, getString(0, 35) + ":" + (soundOn ? getString(0, 33) : getString(0, 34)),
				120, 50, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(getString(0, 28), getString(0, 30));
		// The select key toggles sound here, and 131072 returns to pendingState.
		if (isJustPressed(327712)) {
			soundOn = !soundOn;
			if (!soundOn) {
				stopSound();
				return;
			}
			playSound(0, 0, -1);
			return;
		}
		if (isJustPressed(131072)) {
			setState(pendingState);
			menuIndex = 0;
		}
	}
	
	private static void initGame() throws Exception {
		// The array has 39 sprite slots, and the drawing code indexes into it directly.
		sprites = new Sprite[39];
		initFont();
		initEffect();
		setState(1);
	}

	public static final void restart() {
		menuIndex = 0;
		resetGame();
		setState(2);
	}

	private static void updateEnd() {
		drawFade(G);
		// The wave fade runs for 60 frames before the game resets and moves to state 25.
		if (frames >= 60) {
			resetGame();
			currentLevel = 0;
			menuIndex = 0;
			setState(25);
		}
	}

	private static void createBuffers() {
		if (strip == null) {
			strip = Image.createImage(240, 320);
		}
		// G and GameObject.graphics both draw into the offscreen strip, which is created once and
		// reused. The fade starts again from zero amplitude, rising.
		GameObject.graphics = G = strip.getGraphics();
		setupGraphics();
		fadeStep = 0;
		fadeOffset = 0;
		fadeIn = true;
	}

	// Draws the buffered screen line by line with a wavy horizontal shift.
	private static void drawFade(Graphics g) {
		if (fadeIn)
			fadeOffset += 10;
		else
			fadeOffset -= 10;

		// fadeStep moves in steps of 8 and stays a multiple of 8, so it stops at exactly 256 after
		// 32 rising frames and at exactly 0 when falling.
		if (fadeIn && fadeStep < 256)
			fadeStep += 8;
		else if (!fadeIn && fadeStep > 0)
			fadeStep -= 8;

		Image image = strip;
		for (int y = 0; y < 320; ++y) {
			// fadeStep scales the wave amplitude, so at 0 every row is drawn unshifted; fadeOffset
			// moves the phase so the wave travels from frame to frame.
			int offset = sin(y * 8 + fadeOffset) * fadeStep * 30 >> 16;
			g.setClip(0, y, 240, 1);
			g.drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
			// The part of the row pushed past one edge is drawn again at the other edge, so the
			// row wraps with no gap. With offset 12, the row is drawn at x 12, and columns 0 to 11
			// show the image drawn at -228, which is its last 12 pixels.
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
		// offset moves toward _offset by at most 20 per call and snaps once it is within 20. With
		// _offset 50 and offset 0 it goes 20, 40, 50.
		if (_offset != offset) {
			int change = _offset - offset;
			if (change > -20 && change < 20)
				offset = _offset;
			else
				offset += (change > 0 ? 20 : -20);				 
		}
		if(!noCurtain) {
			G.setClip(0, 0, 240, 320);
			// Two black bars of height offset close in from the top and the bottom.
			if (offset > 0) {
				G.setColor(0x00);
				G.fillRect(0, 0, 240, offset);
				G.fillRect(0, 320 - offset, 240, offset);
			}
		}
	}

	private static void initStage() {
		comboCount = 0;
		boardE = null;
		boardE = new GameObject();
		boardE.sp = sprites[7];
		boardE.setAction(3);
		boardE.x = 240;
		boardE.y = 110;
		comboTimer = 0;
		comboCount2= 0;
		elapsedMs= 0L;
		boardF = null;
	}

	private static void updateEffects() {
		if (comboTimer > 0) {
			boardE.update(0, 0);
			boardE.draw();
			comboTimer--;
		}
	}

	private static void drawTimer() {
		int second = (int)(timeA-elapsedMs);
		// The combo count resets once more than 2000 ms have passed since elapsedMs.
		if(second > 2000) {
			comboCount2 = 0;
		}
		// Digits start at x 158, and a hundreds digit shifts the rest right by 15. 123 draws 1, 2
		// and 3 at 158, 173 and 188, with frame 10 at 218. 42 draws 4 at 158 and 2 at 173, with
		// frame 10 at 203.
		if (comboCount2 > 1) {
			int hundreds = comboCount2 / 100;
			int tens = (comboCount2 % 100) / 10;
			int units = comboCount2 % 10;
			if (comboShown > 0) {
				int step = 0;
				if (hundreds != 0) {
					step = 15;
					sprites[15].drawFrame(G, hundreds, 0, 70+68+20, 70, 0,0, 0);
				}
				if (tens != 0) {
					sprites[15].drawFrame(G, tens, 0, (70 + 68 + 20+ step), 70, 0,
							0, 0);
				}
				sprites[15].drawFrame(G, units, 0, (70 + 68 + 20 + step + 15),70, 0, 0, 0);
				sprites[15].drawFrame(G, 10, 0, (70 + 68 + 20 + step + 15 + 30), 70, 0,0, 0);
				comboShown = 0;
			} else {
				int step = 0;
				if (hundreds != 0) {
					step = 15;
					sprites[15].drawFrame(G, hundreds, 0, 70+ 68 + 20, 70, 0,0, 0);
				}
				// A zero tens digit is still drawn when hundreds are shown, so 105 draws 1, 0, 5.
				if (hundreds != 0 || tens != 0) {
					sprites[15].drawFrame(G, tens, 0, (70 + 68 + 20+ step), 70, 0,0, 0);
				}
				sprites[15].drawFrame(G, units, 0, (70 + 68 + 20 + step + 15),70, 0, 0, 0);
				sprites[15].drawFrame(G, 10, 0, (70 + 68 + 20 + step + 15 + 30), 70, 0,0, 0);
			}
		}
	}

	private static void drawScores() {
		if (endTime > 0) {
			// endTime is in milliseconds and is truncated to seconds; 30999 shows 30 in red.
			int sec = endTime / 1000;
			int color1 = sec > 30 ? 0x000000 : 0xff0000;
			drawStringBorder(G, color1, String.valueOf(sec) + "", 120, 106,
					Graphics.TOP | Graphics.HCENTER);
			G.drawLine(102, 106, 141, 106);
			G.drawLine(102, 107, 141, 107);
			G.drawLine(102, 105, 141, 105);
		}
		if (dragStartY > 0) {
			drawStringBorder(G, 0xffffff, dragStartX + " / "+ dragStartY, 5, 290,
					Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	private static void drawStageName() {
		switch (currentLevel) {
		case 2:
			drawMultiline(G, 0xFF7A2D, getString(0, 319),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 3:
			drawMultiline(G, 0xFF7A2D, getString(0, 320),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 4:
			drawMultiline(G, 0xFF7A2D, getString(0, 321),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 5:
			drawMultiline(G, 0xFF7A2D, getString(0, 322),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 6:
			drawMultiline(G, 0xFF7A2D, getString(0, 323),
					120, 85, Graphics.TOP | Graphics.HCENTER, 230, 6);
			return;
		case 7:
			drawMultiline(G, 0xFF7A2D, getString(0, 323),
					120, 45, Graphics.TOP | Graphics.HCENTER, 230, 6);
			break;
		// Level 7 reuses the level 6 text, placed higher, at y 45.
		default:
			break;
		}
	}

	private static void drawHpBar() {
		if (boardF != null) {
			// enemies without their own maximum use a per-type default
			int HPMatPower = boardF.maxHp;
			if (HPMatPower <= 0) {
				switch (boardF.type) {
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
					HPMatPower = GameObject.defaultMaxHp[enemyType];
					break;
				}
			}
			G.setColor(0xffffff);
			G.drawRect(4, 79, 61, 11);
			// The fill is at most 60 pixels inside the 61x11 outline; hp 450 of 900 fills 30
			// pixels. At exactly half the bar already blinks.
			if (boardF.hp > (HPMatPower >> 1)) {
				G.setColor(0x00ff00);
			} else {
				G.setColor(((frames % 2) == 0) ? 0xff0000 : 0xffffff);
			}
			G.fillRect(5, 80, (boardF.hp * 60) / HPMatPower, 10);
		}

	}

	public static final boolean useItem(int i) {
		boolean b = false;
		// Item 6 always succeeds and never decrements its count.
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
				// Items 3 to 5 heal 30, 50 and 80 percent of baseSpeed; with baseSpeed 1000, item
				// 4 adds 500.
				case 3:
					currentHp += (baseSpeed * 3) / 10;
					break;
				case 4:
					currentHp += (baseSpeed * 5) / 10;
					break;
				case 5:
					currentHp += (baseSpeed * 8) / 10;
					break;
				case 6:
					bankGold += randomRange(50, 150);
					break;
				default:
					break;
				}
				// Healing is capped at baseSpeed. With no items left nothing changes and false is
				// returned.
				if (currentHp > baseSpeed) {
					currentHp = baseSpeed;
				}
				b = true;
				itemCounts[i]--;
			}
		}
		return b;
	}

	private static void drawHud() {
		if (currentHp > baseSpeed) {
			currentHp = baseSpeed;
		}
		G.setClip(0, 0, 240, 320);
		updateEffects();
		drawHpBar();
		drawTimer();
		drawScores();
		drawStageName();
		drawMessage();
		if (!hideCursor) {
			drawColoredSoftKeys(getString(0, 51), "", 0xff0000);
			sprites[11].draw(G, 25, 0, 320, 0, 0, 0);
		}
		int y;
		int i = 0;
		// Only rows 3 to 8 are drawn, and hpColorsA is indexed from 0. The bar length is currentHp
		// * 68 / baseSpeed minus the row, so at half hp row 3 ends at x 78.
		for (y = 0; y < 12; y++) {
			if (y < 3 || y >= (3 + 6)) {
				continue;
			}
			G.setColor(hpColorsA[0][y - 3]);
			if (currentHp > 0) {
				if ((y == 3) || (y == 4) || (y == 5)) {
					G.setClip(47, 32 + y, 47 - y + (baseSpeed * 68) / baseSpeed,
							32 + y);
					G.drawLine(47, 32 + y, 47 - y + (currentHp * 68)/ baseSpeed, 32 + y);
				}
				if (y == 6) {
					G.setClip(49, 32 + y, 47 - y + (baseSpeed * 68) / baseSpeed,
							32 + y);
					G.drawLine(49, 32 + y, 47 - y + (currentHp * 68)/ baseSpeed, 32 + y);
				}
				if (y == 7) {
					G.setClip(50, 32 + y, 47 - y + (baseSpeed * 68) / baseSpeed,
							32 + y);
					G.drawLine(50, 32 + y, 47 - y + (currentHp * 68)/ baseSpeed, 32 + y);
				}
				if (y == 8) {
					G.setClip(51, 32 + y, 47 - y + (baseSpeed * 68) / baseSpeed,
							32 + y);
					G.drawLine(51, 32 + y, 47 - y + (currentHp * 68)/ baseSpeed, 32 + y);
				}
			}
		}
		// The enemy bar repeats the player layout 11 pixels lower and scales by enemyMaxHp.
		for (y = 0; y < 12; y++) {
			if (y >= 3 && y < (3 + 6)) {
				G.setColor(hpColorsB[0][y - 3]);
				if (enemyHp > 0) {
					if ((y == 3) || (y == 4) || (y == 5)) {
						G.setClip(47, 32 + 11 + y, 47 - y + (enemyMaxHp * 68)/ enemyMaxHp, 32 + 11 + y);
						G.drawLine(47, 32 + 11 + y, 47 - y + (enemyHp * 68) / enemyMaxHp,32 + 11 + y);
					}
					if (y == 6) {
						G.setClip(49, 32 + 11 + y, 47 - y + (enemyMaxHp * 68)/ enemyMaxHp, 32 + 11 + y);
						G.drawLine(49, 32 + 11 + y, 47 - y + (enemyHp * 68) / enemyMaxHp,32 + 11 + y);
					}
					if (y == 7) {
						G.setClip(50, 32 + 11 + y, 47 - y + (enemyMaxHp * 68)/ enemyMaxHp, 32 + 11 + y);
						G.drawLine(50, 32 + 11 + y, 47 - y + (enemyHp * 68) / enemyMaxHp,32 + 11 + y);
					}
					if (y == 8) {
						G.setClip(51, 32 + 11 + y, 47 - y + (enemyMaxHp * 68)/ enemyMaxHp, 32 + 11 + y);
						G.drawLine(51, 32 + 11 + y, 47 - y + (enemyHp * 68) / enemyMaxHp,32 + 11 + y);
					}
				}
			}
			if (enemyHp > enemyMaxHp) {
				enemyHp = enemyMaxHp;
			}
		}
		G.setClip(0, 0, 240, 320);
		for (y = 0; y < 12; y++) {
			if (y < 3 || y >= (3 + 6)) {
				continue;
			}
			G.setColor(hpColorsC[0][y - 3]);
			if (GameObject.heroIndex == 0 ) {
				if (attackBonus[0]> 0) {
					// The bonus bar is at most 96 pixels, attackBonus scaled against defenseBonus
					// of the current hero.
					G.drawLine(0 + 13 + 5,288+y, 13 + 5 + (attackBonus[0] * 96) / defenseBonus[GameObject.heroIndex], 288+y);
				}
			} else if ( GameObject.heroIndex == 1) {
				if (attackBonus[1] > 0) { 
					G.drawLine(0 + 13 + 5,288+y, 13 + 5 + (attackBonus[1] * 96) / defenseBonus[GameObject.heroIndex], 288+y);
				}
			} else if (GameObject.heroIndex == 2) {
				if (attackBonus[2] > 0) {
					G.drawLine(0 + 13 + 5,288+y, 13 + 5 + (attackBonus[2] * 96) / defenseBonus[GameObject.heroIndex], 288+y);
				}
			}
		}

		if (currentLevel != 0) {
			sprites[21].draw(G, 0, 0, 0, 0, 0, 0);
		}

		if (GameObject.heroIndex == 0 ) {
			sprites[20].draw(G, 39, 130 + 5 + 20, 290, 0, 0, 0);
			if (flagD) {
				sprites[20].draw(G, 30, 185, 290, 0, 0, 0);
			}
			if (flagE) {
				sprites[20].draw(G, 31, 215, 290, 0, 0, 0);
			}
		} else if ( GameObject.heroIndex ==1) {
			sprites[20].draw(G, 40, 130 + 5 + 20, 290, 0, 0, 0);
			if (flagG) {
				sprites[20].draw(G, 33, 185, 290, 0, 0, 0);
			}
			if (animating) {
				sprites[20].draw(G, 34, 215, 290, 0, 0, 0);
			}
		} else if (GameObject.heroIndex ==2) {
			sprites[20].draw(G, 41, 130 + 5 + 20, 290, 0, 0, 0);
			if (flagJ) {
				sprites[20].draw(G, 36, 185, 290, 0, 0, 0);
			}
			if (flagK) {
				sprites[20].draw(G, 37, 215, 290, 0, 0, 0);
			}
		}
		// selected items from slots 0..2 and 3..5
		if ((cursorIndex != 6) && (cursorIndex < 3)) {
			if (itemCounts[cursorIndex] > 0) {
				sprites[20].draw(G, 19 + cursorIndex, 64, 21, 0, 0, 0);
			}
		}
		if ((armorIndex != 6) && (armorIndex >= 3)) {
			if (itemCounts[armorIndex] > 0) {
				sprites[20].draw(G, 19 + armorIndex, 64, 21, 0, 0, 0);
			}
		}
		G.setColor(0xffffff);
		G.drawString("1", 74, 19, 0);
		// the icon blinks while the bonus time is between 10 and 20 seconds
		if (!GameObject.bonusActive && ((timeA - GameObject.bonusStart < 10000L) || (timeA	- GameObject.bonusStart > 20000L))) {
			sprites[20].draw(G, 31, 15, 65, 0, 0, 0);
		} else if ((timeA - GameObject.bonusStart >= 10000L)
				&& ((timeA - GameObject.bonusStart <= 20000L))) {
			if ((timeA) % 2L == 0L) {
				sprites[20].draw(G, 31, 15, 65, 0, 0, 0);
			}
		}
		if (state == 44) {
			countdown = 0;
		}
		if (state == 8) {
			// In state 8, countdown rises only on ticks where timeA is a multiple of 10, and it
			// stops at 60.
			if ((timeA % 10L) == 0L) {
				if (countdown < 60) {
					countdown++;
				}
			}
		}
		if ((GameObject.heroIndex ==0)
				&& (state != 14)) {
			// bossPending is armed while countdown is below 60, so action 14 plays once after
			// reaching 60. It is cleared after action 14 finishes and 15 is set.
			if (countdown < 60) {
				bossPending = true;
			} else if (attackBonus[0]>= 90
					&& flagF==true) { 
				background.sp.draw(G, 79, 0, 281, 0, 0, 0);
			}
			if (countdown== 60&& bossPending
					&& attackBonus[0]>= 90
					&& flagF==true) { 
				background.setAction(14);
				background.x = 0;
				background.y = 290;
				if (background.isActionDone()) {
					background.setAction(15);
					background.x = 0;
					background.y = 290;
					bossPending = false;
				}
				background.update(0, 0);
				background.draw();
				return;
			}
		} else if (( GameObject.heroIndex ==1)
				&& (state != 14)) {
			if (countdown < 60) {
				bossPending = true;
			} else if (attackBonus[1] >= 90
					&& flagI==true) { 
				background.sp.draw(G, 79, 0, 281, 0, 0, 0);
			}
			if (countdown== 60&& bossPending
					&& attackBonus[1]>= 90
					&& flagI==true) {
				background.setAction(14);
				background.x = 0;
				background.y = 290;
				if (background.isActionDone()) {
					background.setAction(15);
					background.x = 0;
					background.y = 290;
					bossPending = false;
				}
				background.update(0, 0);
				background.draw();
				return;
			}
		} else if (GameObject.heroIndex == 2
				&& (state != 14)) {
			if (countdown < 60) {
				bossPending = true;
			} else if (attackBonus[2]>= 90&& flagL==true) {
				background.sp.draw(G, 79, 0, 281, 0, 0, 0);
			}
			if (countdown== 60&& bossPending
					&& attackBonus[2]>= 90
					&& flagL==true) {
				background.setAction(14);
				background.x = 0;
				background.y = 290;
				if (background.isActionDone()) {
					background.setAction(15);
					background.x = 0;
					background.y = 290;
					bossPending = false;
				}
				background.update(0, 0);
				background.draw();
			}
		}
	}

	private static void applyBonus(GameObject lb) {
		if (lb.type == 11 && lb.action == 4) {
			GameObject.rewards[0] = 1;
		} else if (lb.type == 27 && lb.action == 4) {
			GameObject.rewards[1] = 1;
		} else if (lb.type == 20 && lb.action == 5) {
			GameObject.rewards[2] = 1;
		} else if (lb.type == 25 && lb.action == 4) {
			GameObject.rewards[3] = 1;
		}

		if (lb.type == 0) {
			// floating popups are shown for four frames and then cleared
			for (int index = 0; index < 5; index++) {
				// A value of 300 uses popup frame 23 and every other value uses 22; popupFrames
				// also serves as the animation frame.
				if (lb.popupValues[index] != 0) {
					if (lb.popupFrames[index] >= 4) {
						lb.popupValues[index] = 0;
						lb.popupFrames[index] = 0;
					} else {
						if (lb.popupValues[index] == 300) {
							sprites[15].drawFrame(G, 23, lb.popupFrames[index]++,lb.x - offSetX, lb.box[1] - offSetY, 0, 0, 0);
						} else {
							sprites[15].drawFrame(G, 22, lb.popupFrames[index]++,lb.x - offSetX, lb.box[1] - offSetY, 0, 0, 0);
						}
					}
				}
			}
		}

	}

	private static void loadSprites(int Level) throws Exception {
		// Levels 0 to 3 run in order. 0 opens "/22" and 1 closes it, so byteTableA is read between
		// them.
		if (Level == 0) {
			openResource("/22");
			final byte[] ids = byteTableA;
			if (currentLevel == 0) {
				spBg = null;
			} else {
				// byteTableA holds two ids per level: the background at 2*level and the container
				// at 2*level+1, where -1 means none.
				spBg = loadSprite(ids[2 * currentLevel + 0]);
			}
		} else if (Level == 1) {
			if (currentLevel == 0) {
				spCont = null;
			} else {
				if (byteTableA[2 * currentLevel + 1] != -1) {
					spCont = loadSprite(byteTableA[2* currentLevel + 1]);
				}
			}
			needDrawTiles = true;
			closeResource();
		} else if (Level == 2) {
			if (spBg != null) {
				spBg.animation = 0;
				spBg.setAnimation(0, 0, -1, -1);
				spBg.loadImages();
			}
		} else if (Level == 3) {
			if (spCont != null) {
				final byte[] frameIds = byteTableB;
				int index = 2 * currentLevel + 1;

				spCont.animation = frameIds[index];
				spCont.setAnimation(spCont.animation, 0, -1, -1);
				spCont.loadImages();
				// Only the first image of the container animation is kept in frame_contain, and
				// the sprite itself is dropped.
				frame_contain = spCont.images[spCont.animation][0];
				spCont = null;
			}
		}
		System.gc();
	}

	private static void freeImages() {
		frame_contain = null;
		System.gc();
	}	

	private static void createImages() {
		// The map image is sized by the level when it is created and is reused while it stays
		// non-null.
		if (mapImage == null) {
			if (currentLevel == 8) {
				mapImage = Image.createImage(260, 320 + 20);
			} else if (currentLevel == 4) {
				mapImage = Image.createImage(240, 320 - 140);
			} else {
				mapImage = Image.createImage(240, 320 - 155);
			}
			matrix_map = new int[13][17];
		}
		if (buffer == null) {
			buffer = mapImage.getGraphics();
		}
		needDrawTiles = true;
	}

	private static void updateScroll(int x, int y) {
		// Negative y is lowered by 20 before dividing, so the integer division rounds down. y = -5
		// gives -25 / 20 = -1 rather than 0. y is restored afterwards for drawWrappedMap.
		if (y < 0) {
			y = y - 20;
		}
		int startColumn;
		int drawStartColumn = startColumn = x / 20;
		int endColumn;
		// Tiles are 20 pixels, so x = 0 spans columns 0 to 11, which is 12 columns for 240 pixels.
		int drawEndColumn = endColumn = (x + 240 - 1) / 20;
		int startRow = y / 20;
		int endRow = (y + 320 - 1) / 20;

		if (y < 0) {
			y = y + 20;
		}

		if (startColumn < 0) {
			startColumn = 0;
			drawStartColumn = 0;
		} else if (startColumn > columns - 1) {
			startColumn = columns - 1;
		}

		// Levels whose colorTable2 entry is 3 keep a negative start row.
		if ((startRow < 0) && !(colorTable2[currentLevel] == 3)) {
			startRow = 0;
		} else if (startRow > rows - 1) {
			startRow = rows - 1;
		}

		// only the newly exposed columns and rows are drawn unless the view jumped
		if (!needDrawTiles && (startColumn != cellLeft || endColumn != cellRight)) {
			if (endColumn < cellLeft || startColumn > cellRight) {
				needDrawTiles = true;
			} else if (startColumn < cellLeft) {
				drawStartColumn = cellLeft;
				drawTiles(startColumn, startRow, cellLeft - 1, endRow);
			} else if (endColumn > cellRight) {
				drawEndColumn = cellRight;
				drawTiles(cellRight + 1, startRow, endColumn, endRow);
			}
		}

		if (!needDrawTiles && (startRow != cellTop || endRow != cellBottom)) {
			if (endRow < cellTop || startRow > cellBottom) {
				needDrawTiles = true;
			} else if (startRow < cellTop) {
				drawTiles(drawStartColumn, startRow, drawEndColumn,
						cellTop - 1);
			} else if (endRow > cellBottom) {
				drawTiles(drawStartColumn, cellBottom + 1, drawEndColumn,
						endRow);
			}
		}

		if (needDrawTiles) {
			needDrawTiles = false;
			drawTiles(startColumn, startRow, endColumn, endRow);
		}

		// The drawn range is cached so the next call draws only the difference.
		cellLeft = startColumn;
		cellTop = startRow;
		cellRight = endColumn;
		cellBottom = endRow;

		drawWrappedMap(x,y);
	}
}
