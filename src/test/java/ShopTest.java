/*
 * Exercises the shop screens with the game's own tables and generated art. Before each test, the
 * string tables, the font and the sprites from resource /2 are loaded into GameScreen's statics,
 * drawing is aimed at an off-screen 240x320 image, and the bank is given 10000 gold and a fixed
 * key state. Each test calls a draw method twice: the first call buys one step, and the second, at
 * the cap, must leave counts and gold unchanged and open the shop notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shop screens and the digit font, with the game's own tables and generated art. */
@RunWith(InEmulator.class)
public class ShopTest {
    @Before
    public void loadTheArtAndTexts() throws Exception {
        Private.call("loadStringTable", 1);
        Private.call("loadStringTable", 0);
        // Drawing goes to this off-screen image instead of the emulator display.
        Private.field("screenGraphics").set(null, Image.createImage(240, 320).getGraphics());
        Private.call("initFont");
        GameScreen.sprites = new Sprite[39];
        // Sprites are read between openResource and closeResource, so this order must be kept.
        GameScreen.openResource("/2");
        GameScreen.uiObject = new GameObject();
        GameScreen.uiObject.sprite = (Sprite) Private.call("loadSprite", 19);
        GameScreen.sprites[11] = (Sprite) Private.call("loadSprite", 11);
        GameScreen.sprites[20] = (Sprite) Private.call("loadSprite", 20);
        GameScreen.closeResource();
        GameScreen.cursorIndex = 0;
        GameScreen.bankGold = 10000;
        // Each draw call reads these key bits, and nothing clears them, so both calls act on the
        // same input.
        GameScreen.pressedKeys = 0x10020;
    }

    @Test
    public void theItemShopSellsUpToTenOfAnItem() throws Exception {
        GameScreen.itemCounts[0] = 9;
        GameScreen.drawShop();
        // 9 + 1 = 10, and the item's price is taken once.
        assertEquals(10, GameScreen.itemCounts[0]);
        assertEquals(10000 - Tickable.shopItems[0][2], GameScreen.bankGold);
        // At the cap of 10 the repeat buys nothing.
        GameScreen.drawShop();
        assertEquals(10, GameScreen.itemCounts[0]);
        assertEquals(10000 - Tickable.shopItems[0][2], GameScreen.bankGold);
        assertTrue(GameScreen.shopNoticeOpen);
    }

    @Test
    public void theUpgradeMenuStopsAtTheLastRow() throws Exception {
        GameScreen.weaponLevel = 8;
        GameScreen.drawBuyMenu();
        assertEquals(9, GameScreen.weaponLevel);
        // Going from level 8 to 9 costs the third entry of row 8; no row is bought after 9.
        assertEquals(10000 - Tickable.weaponTable[8][2], GameScreen.bankGold);
        GameScreen.drawBuyMenu();
        assertEquals(9, GameScreen.weaponLevel);
        assertEquals(10000 - Tickable.weaponTable[8][2], GameScreen.bankGold);
        assertTrue(GameScreen.shopNoticeOpen);
    }

    @Test
    public void numbersAreMeasuredWithTheDigitWidthsOfTheFont() throws Exception {
        // Each digit frame of the generated font starts with an 8-px module.
        Private.call("measureText", "0123456789");
        // Ten digits of 8 px each give 80.
        assertEquals(80, GameScreen.textWidth);
    }
}
