import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas implements Runnable, Tickable {

    public static int state;

    public static final void drawBuyMenu()
    {
        // Toggles between 0 and 1 every 3 frames: frames 0 to 2 give 0 and frames 3 to 5 give 1.
        // It selects the animation frame drawn at x 215.
        int blinkFrame = frameCount / 3 % 2;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 38, 225, 230);
        background.sprite.drawFrame(screenGraphics, 2, 120, 160, 0, 0, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 285) + "", 90, 50, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 286) + "", 90, 70, 0);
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
        switch(bonusA)
        {
        case 0:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            // Cases 0 to 8 are identical. A confirm press on this row buys the next level if
            // bankGold covers column 2 of the current table row, adds 5 to healthBonus[0] and
            // raises the level. bonusB and bonusC follow the same rule for cursor rows 1 and 2.
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                // Breaking here skips the shortage check below. That check would read the table
                // row of the new level and could open the popup in the same frame as a purchase.
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 1:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 2:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 3:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 4:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 5:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 6:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 7:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 8:
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            if(isJustPressed(0x10020) && bankGold >= firstUpgradeTable[bonusA][2] && cursorIndex == 0)
            {
                bankGold -= firstUpgradeTable[bonusA][2];
                healthBonus[0] += 5;
                bonusA++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < firstUpgradeTable[bonusA][2] && cursorIndex == 0)
                detailOpen = true;
            break;

        case 9:
            // Last level: nothing more to buy
            costA = firstUpgradeTable[bonusA][0];
            costValueA = firstUpgradeTable[bonusA][2];
            // At level 9 a press opens the popup whatever the gold. No case here raises the level
            // past 9.
            if(isJustPressed(0x10020) && cursorIndex == 0)
            {
                detailOpen = true;
                break;
            }
            break;

        // A level outside 0 to 9 leaves costA and costValueA as they were.
        default:
            break;
        }
        switch(bonusB)
        {
        case 0:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 1:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 2:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 3:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 4:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 5:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 6:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 7:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 8:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && bankGold >= secondUpgradeTable[bonusB][2] && cursorIndex == 1)
            {
                bankGold -= secondUpgradeTable[bonusB][2];
                healthBonus[1] += 5;
                bonusB++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < secondUpgradeTable[bonusB][2] && cursorIndex == 1)
                detailOpen = true;
            break;

        case 9:
            costB = secondUpgradeTable[bonusB][0];
            costValueB = secondUpgradeTable[bonusB][2];
            if(isJustPressed(0x10020) && cursorIndex == 1)
            {
                detailOpen = true;
                break;
            }
            break;

        default:
            break;
        }
        switch(bonusC)
        {
        case 0:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 1:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 2:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 3:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 4:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 5:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 6:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 7:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 8:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && bankGold >= thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
            {
                bankGold -= thirdUpgradeTable[bonusC][2];
                healthBonus[2] += 5;
                bonusC++;
                break;
            }
            if(isJustPressed(0x10020) && bankGold < thirdUpgradeTable[bonusC][2] && cursorIndex == 2)
                detailOpen = true;
            break;

        case 9:
            costC = thirdUpgradeTable[bonusC][0];
            costValueC = thirdUpgradeTable[bonusC][2];
            if(isJustPressed(0x10020) && cursorIndex == 2)
            {
                detailOpen = true;
                break;
            }
            break;

        default:
            break;
        }
        int colorA;
        int colorB;
        int colorC;
        for(int row = 0; row < 3; row++)
        {
            // Red when the price is not affordable, grey once the last level is reached
            colorA = 65535;
            // The level indexes the table directly, so it must stay within 0 to 9 and each table
            // needs at least 10 rows.
            if(bankGold < firstUpgradeTable[bonusA][2])
                colorA = 0xff0000;
            // Grey overrides red because it is tested second. It applies whenever column 0 equals
            // the value in row 9.
            if(costA == firstUpgradeTable[9][0])
                colorA = 0x636363;
            // Rows sit 32 pixels apart at y 116, 148 and 180, which is 11 pixels below the
            // highlight boxes at 105, 137 and 169.
            sprites[20].drawFrame(screenGraphics, row + 27, 25, 116 + row * 32, 0, 0, 0);
            background.sprite.drawFrame(screenGraphics, 47, 155, 116 + row * 32, 0, 0, 0);
            drawColoredText(screenGraphics, colorA, "" + costValueA, 185, 116, 3);
            drawColoredText(screenGraphics, colorA, getString(0, 342) + costA, 40, 116, 6);
            colorB = 65535;
            if(bankGold < secondUpgradeTable[bonusB][2])
                colorB = 0xff0000;
            if(costB == secondUpgradeTable[9][0])
                colorB = 0x636363;
            drawColoredText(screenGraphics, colorB, "" + costValueB, 185, 148, 3);
            drawColoredText(screenGraphics, colorB, getString(0, 343) + costB, 40, 148, 6);
            colorC = 65535;
            if(bankGold < thirdUpgradeTable[bonusC][2])
                colorC = 0xff0000;
            if(costC == thirdUpgradeTable[9][0])
                colorC = 0x636363;
            drawColoredText(screenGraphics, colorC, "" + costValueC, 185, 180, 3);
            drawColoredText(screenGraphics, colorC, getString(0, 344) + costC, 40, 180, 6);
        }

        drawWrappedLines(screenGraphics, 0xffff, getString(0, 339 + cursorIndex), 50, 238, 0x11, 230, 4);
        drawColoredText(screenGraphics, 0xff7a2d, "" + bankGold, 170, 247, 3);
        background.sprite.drawAnimationFrame(screenGraphics, 6, blinkFrame, 215, 100, 0, 0, 0);
        background.sprite.drawAnimationFrame(screenGraphics, 7, blinkFrame, 215, 225, 0, 0, 0);
        if(!detailOpen)
        {
            drawHint(getString(0, 28), "");
            if(isJustPressed(0x4004))
            {
                // Up wraps from the first row to the third, and down wraps from the third back to
                // the first.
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
                // The purchase switches above already handled confirm, so here it only ends the
                // frame.
                if(isJustPressed(0x10020))
                    return;
                if(isJustPressed(0x20000))
                {
                    // The game is saved before leaving. The next state depends on soundOn.
                    saveGame();
                    saveRecord(true);
                    if(soundOn)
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
            // The popup closes in two steps. The first release of a confirm key only sets
            // confirmPending, so releasing the key that opened the popup does not shut it again.
            // This check must stay ahead of the one that sets the flag, or a single release would
            // arm and close in the same frame.
            if(confirmPending && isReleased(0x50020))
            {
                detailOpen = false;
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

    static final void drawStageSelect()
    {
        drawColoredText(screenGraphics, 0, getString(0, 69), 40, 87, 0x21);
        drawColoredText(screenGraphics, 0, getString(0, 159), 175, 87, 0x21);
        // Five rows are shown from scrollTop onward, so stageTable needs at least scrollTop + 5
        // entries.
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
        sprites[11].drawFrame(screenGraphics, 96, 211, cellSize, 0, 0, 0);
        int stageCount = Tickable.stageTable.length;

        if(hasMenuPage)
        {
            if(isJustPressed(0x40000))
            {
                hasMenuPage = false;
                setState(41);
                return;
            }
            if(isJustPressed(0x20000))
            {
                hasMenuPage = false;
                setState(39);
                return;
            }
        } else
        {
            drawHint(getString(0, 28), "");
            if(isJustPressed(0x4004))
            {
                // Unlike the buy menu, the cursor stops at the ends instead of wrapping. The list
                // scrolls by one row when the cursor leaves the visible five.
                if(cursorIndex > 0)
                    cursorIndex--;
                // The thumb step is 84 divided by the number of hidden rows, rounded up. With 10
                // stages, 84 / 5 is 16 remainder 4, so the step is 17 and five steps add 85; the
                // clamps at 125 and 209 absorb the overshoot. With 12 stages the step is exactly
                // 12. Scrolling needs a cursorIndex of 5 or more, which is only possible with more
                // than 5 stages, so the divisor is not zero.
                if(cursorIndex < scrollTop)
                {
                    scrollTop--;
                    // Scroll bar moves over 84 pixels for the hidden rows, rounded up
                    cellSize -= 84 % (stageCount - 5) != 0 ? 1 + 84 / (stageCount - 5) : 84 / (stageCount - 5);
                    if(cellSize < 125)
                    {
                        cellSize = 125;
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
                    cellSize += 84 % (stageCount - 5) != 0 ? 1 + 84 / (stageCount - 5) : 84 / (stageCount - 5);
                    if(cellSize > 209)
                    {
                        cellSize = 209;
                        return;
                    }
                }
            } else
            if(isJustPressed(0x10020))
            {
                // The first confirm only switches to the second page. That page goes to state 41
                // on 0x40000 or to state 39 on 0x20000, and either choice clears hasMenuPage.
                hasMenuPage = true;
                return;
            } else
            if(isJustPressed(0x20000))
            {
                setState(8);
                return;
            }
        }
    }

    private static void renderBoards()
    {
        setClipRect(0, 0, 240, 320);
        // drawCount restarts every frame. boardPool must hold every object, board and audioPlayer
        // that can be inserted in one frame.
        drawCount = 0;
        for(int index = 0; index < objectCount; index++)
        {
            if(objects[index] == null)
                continue;
            GameObject object;
            // An object is listed when it is visible or has flag 0x10 or 0x100 set. In mode type
            // 3, objects whose linkedIndex is not -1 are left out. A trackedObject that is not
            // listed is released and cleared.
            if((object = objects[index]).isVisible() || (object.flags & 0x10) != 0 || (object.flags & 0x100) != 0)
            {
                if(modeTypes[gameMode] != 3 || objects[index].linkedIndex == -1)
                    insertSorted(object);
            } else
            if(object == GameObject.trackedObject)
            {
                GameObject.trackedObject.release();
                GameObject.trackedObject = null;
            }
        }

        if(isAnyTrackActive())
        {
            for(int index = 0; index < displayCount; index++)
            {
                GameObject object;
                // While a track is active, visible boards without flag 0x80 join the same sorted
                // list.
                if(boardStack[index] != null && (object = boardStack[index]).isVisible() && (object.flags & 0x80) == 0)
                    insertSorted(object);
            }

        }
        if((audioPlayer.flags & 0x80) == 0)
            insertSorted(audioPlayer);
        // Each entry draws its underlay, then itself, then its overlay, so the overlay ends up on
        // top. applyBonus runs after the object has been drawn.
        for(int index = 0; index < drawCount; index++)
        {
            GameObject object;
            if(((object = boardPool[index]).underlay != null))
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
        // Equal posY values go after existing entries, so ties keep insertion order. Smaller posY
        // values are drawn first and end up behind later entries.
        for(position = 0; position < drawCount && boardPool[position].posY < gameobject.posY; position++);
        // Shifts the tail up by one slot, so boardPool needs room for drawCount + 1 entries.
        for(int index = drawCount; index > position; index--)
            boardPool[index] = boardPool[index - 1];

        boardPool[position] = gameobject;
        drawCount++;
    }

    private static void updateObjects() {
        // audioPlayer, its attachment and its overlay update before any object in the list.
        audioPlayer.update();
        if (audioPlayer.attachment != null)
            audioPlayer.attachment.update();
        if (audioPlayer.overlay != null)
            audioPlayer.overlay.update();
        GameObject.frameFlag = false;
        for (int index = 0; index < objectCount; index++) {
            // Flag 0x100 always skips the update. Otherwise an object updates while its status is
            // below 2 and flag 0x20 is clear, or whenever flag 0x10 is set.
            if (objects[index] != null && ((objects[index].flags & 0x100) == 0) &&
                    ((objects[index].status < 2 && (objects[index].flags & 0x20) == 0) || ((objects[index].flags & 0x10) != 0))) {
                objects[index].update();
                // The slot is read again because update() may have emptied it.
                if (objects[index] != null && (objects[index].attachment != null))
                    objects[index].attachment.update();
                if (objects[index] != null && (objects[index].overlay != null))
                    objects[index].overlay.update();
            }
        }
    }

    private static void runFrame()
    {
        handleInput(false);
        // While a track is active, objects do not update. In mode 0 neither runs.
        if(isAnyTrackActive())
            updateSprites();
        else
        if(gameMode != 0)
            updateObjects();
        // All pending tracks run to completion in one frame. Input is then cleared so presses made
        // during that run do not reach the next frame.
        if(animReady)
        {
            for(; isAnyTrackActive(); updateSprites());
            animReady = false;
            clearInput();
        }
        drawScene();
        if(isJustPressed(0x40000))
        {
            cursorIndex3 = 0;
            setState(14);
        } else
        if(isJustPressed(0x20000) && gameMode != 0)
        {
            cursorIndex3 = 0;
            cellCountA = 0;
            setState(31);
            // cameraObject is created once and shares the background sprite. It is re-centred at
            // 120, 160, the middle of the 240 by 320 screen, each time this branch runs.
            if(cameraObject == null)
            {
                cameraObject = new GameObject();
                cameraObject.sprite = background.sprite;
            }
            cameraObject.setAction(8);
            cameraObject.posX = 120;
            cameraObject.posY = 160;
        }
        updateCamera(modeOne);
    }

    private static void drawScene()
    {
        // In mode 0 only the main menu is drawn, and the stat recovery below does not run.
        if(gameMode == 0)
        {
            drawMainMenu3();
            return;
        }
        // Every 35 ticks each stat recovers by one up to its maximum
        if(tickCount % 35L != 0L) {
        }else{
	        if(attackBonus[0] < defenseBonus[0]) {
	        	attackBonus[0]++;
	        }else {  }
	        if(attackBonus[1] < defenseBonus[1]) {
	        	attackBonus[1]++;
	        }else {  }
	        if(attackBonus[2] < defenseBonus[2]) {
	        	attackBonus[2]++;
	        }else {  }
        }
        if(noCurtain)
        {
            // While noCurtain is set, the scene is drawn into backBuffer and copied to the front
            // at the end. GameObject.graphics must follow screenGraphics so that objects draw to
            // the same target.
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
            updateScroll(camX * (backdropColumns - 13) / (mapColumns - 13), camY * (backdropRows - 17) / (mapRows - 17));
            if(gameMode != 0)
                drawMapTiles(camX, camY);
        }
        renderBoards();
        updateEffect();
        // The HUD is hidden while a track is active or in state 21. During a track the hint is
        // shown instead.
        if(!isAnyTrackActive() && state != 21)
            drawHud();
        drawCurtain();
        if(isAnyTrackActive())
            drawHint(getString(0, 31), "");
        if(noCurtain)
        {
            blitBuffer(0, 0, 240, 320, 100, true);
            // The front target is restored only after the blit, and noCurtain is cleared so the
            // next frame draws directly again.
            GameObject.graphics = screenGraphics = frontGraphics;
            noCurtain = false;
            dirty = true;
        }
    }

    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    private static Graphics frontGraphics;
    public static int frameCount;
    public static long tickCount;
    public static long lastTime;
    public static boolean paused;
    public static int camX;
    public static int camY;
    public static int animFrame;
    public static int lives;
    public static int speed;
    public static int volume;
    public static int delayTicks;
    public static int cursorX;
    public static int menuIndex;
    public static int scrollOffset;
    public static int modeOne = 1;
    static int lastIndex = -1;
    static int entryCount;
    private static boolean hasMenuPage;
    public static Graphics backBuffer;
    public static Sprite activeSprite;
    public static GameObject cameraObject;
    public static GameObject background;
    /**
     * Each entry recovers by one every 35 ticks, up to the matching defenseBonus entry.
     */
    public static int[] attackBonus;
    public static int[] defenseBonus;
    public static int[] healthBonus;
    public static int cellCountC;
    public static int cellCountA;
    public static int panelIndex;
    /**
     * Y position of the stage-list scroll thumb, kept between 125 and 209.
     */
    public static int cellSize;
    /**
     * Index of the first stage row shown. It only changes when the cursor leaves the five visible
     * rows.
     */
    public static int scrollTop;
    public static int cursorIndex;
    public static GameObject activeMenu;
    static boolean flagD;
    static boolean flagG;
    static int shopSize;
    public static boolean soundOn;
    public static boolean detailOpen;
    public static boolean confirmPending;
    /**
     * Purchase levels for the three buy-menu rows, from 0 to 9, also used as table rows.
     */
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int costA;
    static int costB;
    static int costC;
    static int costValueA;
    static int costValueB;
    static int costValueC;
    public static int bankGold;
    static final int[] modeTypes;
    public static int gameMode;
    public static int cursorIndex3;
    private static boolean dirty;
    public static GameObject audioPlayer;
    public static GameObject objects[];

    public static int objectCount;
    /**
     * Draw list for the current frame, sorted by posY, with drawCount entries in use.
     */
    public static GameObject boardPool[];

    public static int drawCount;
    public static GameObject boardStack[];

    public static int displayCount;
    private static int mapColumns;
    private static int mapRows;
    private static int backdropColumns;
    private static int backdropRows;

    public static boolean animReady;

    static boolean noCurtain;
}
