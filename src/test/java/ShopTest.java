import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shop screens and the digit font, with the game's own tables and generated art. */
@RunWith(InEmulator.class)
public class ShopTest {
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void loadTheArtAndTexts() throws Exception {
        call("loadStringTable", 1);
        call("loadStringTable", 0);
        Field graphics = GameScreen.class.getDeclaredField("screenGraphics");
        graphics.setAccessible(true);
        graphics.set(null, Image.createImage(240, 320).getGraphics());
        call("initFont");
        GameScreen.sprites = new Sprite[39];
        GameScreen.openResource("/2");
        GameScreen.background = new GameObject();
        GameScreen.background.sprite = (Sprite) call("loadSprite", 19);
        GameScreen.sprites[11] = (Sprite) call("loadSprite", 11);
        GameScreen.sprites[20] = (Sprite) call("loadSprite", 20);
        GameScreen.closeResource();
        GameScreen.cursorIndex = 0;
        GameScreen.bankGold = 10000;
        GameScreen.prevKeys = 0x10020;
    }

    @Test
    public void theItemShopSellsUpToTenOfAnItem() throws Exception {
        GameScreen.itemCounts[0] = 9;
        GameScreen.drawShop();
        assertEquals(10, GameScreen.itemCounts[0]);
        assertEquals(10000 - Tickable.shopItems[0][2], GameScreen.bankGold);
        GameScreen.drawShop();
        assertEquals(10, GameScreen.itemCounts[0]);
        assertEquals(10000 - Tickable.shopItems[0][2], GameScreen.bankGold);
        assertTrue(GameScreen.detailOpen);
    }

    @Test
    public void theUpgradeMenuStopsAtTheLastRow() throws Exception {
        GameScreen.bonusA = 8;
        GameScreen.drawBuyMenu();
        assertEquals(9, GameScreen.bonusA);
        assertEquals(10000 - Tickable.weaponTable[8][2], GameScreen.bankGold);
        GameScreen.drawBuyMenu();
        assertEquals(9, GameScreen.bonusA);
        assertEquals(10000 - Tickable.weaponTable[8][2], GameScreen.bankGold);
        assertTrue(GameScreen.detailOpen);
    }

    @Test
    public void numbersAreMeasuredWithTheDigitWidthsOfTheFont() throws Exception {
        // Each digit frame of the generated font starts with an 8-px module.
        call("measureText", "0123456789");
        assertEquals(80, GameScreen.cellCountB);
    }
}
