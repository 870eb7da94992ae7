import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Reads the generated resources (tools/gen_resources.py) back through GameScreen's own loaders.
 */
@RunWith(InEmulator.class)
public class ResourcesTest {

    @Test
    public void readsAnEntryOfALevelFile() throws Exception {
        GameScreen.openResource("/3");
        byte[] objects = GameScreen.readEntry(0);
        byte[] size = GameScreen.readEntry(5);
        byte[] script = GameScreen.readEntry(10);
        GameScreen.closeResource();
        // The town holds the hero alone: 10 shorts, type 0, id 1.
        assertEquals(21, objects.length);
        assertArrayEquals(new byte[] {10, 0, 0, 1, 0}, Arrays.copyOf(objects, 5));
        assertArrayEquals(new byte[] {24, 0, 16, 0}, size);
        assertArrayEquals(new byte[] {0}, script);
    }

    @Test
    public void stringTablesHoldEveryId() throws Exception {
        // As drawLogo loads them at its frame 16.
        Private.call("loadStringTable", 1);
        Private.call("loadStringTable", 0);
        assertEquals("确定", GameScreen.getString(0, 23));
        assertTrue(GameScreen.getString(0, 39).indexOf("X.X.X") >= 0);
        assertEquals("将永远流传下去。", GameScreen.getString(1, 183));
    }

    @Test
    public void sinTableHasScale256() throws Exception {
        Private.call("loadSinTable");
        assertEquals(0, GameScreen.sinOf(0));
        assertEquals(256, GameScreen.sinOf(90));
        assertEquals(0, GameScreen.sinOf(180));
        assertEquals(-256, GameScreen.sinOf(270));
    }

    @Test
    public void everyStageLoads() throws Exception {
        // initGame makes the sprite slots; a mode is picked, the game reset, and state 9 then
        // calls loadStep with frame counts 1, 2, ... until it returns true. The town (mode 0)
        // is left out: its step 52 loads /word.png with Image.createImage, which finds nothing
        // while no MIDlet is running.
        GameScreen.sprites = new Sprite[39];
        for (int mode = 1; mode < 18; mode++) {
            Private.call("resetGame");
            GameScreen.gameMode = mode;
            for (int step = 1; step < 54; step++) {
                assertFalse((Boolean) Private.call("loadStep", step));
            }
            assertTrue((Boolean) Private.call("loadStep", 54));
            // loadStep prints and swallows failures, so check what the steps built.
            assertEquals(20, GameScreen.tileAt(5, 15));
            assertEquals(0, GameScreen.tileAt(5, 10));
            assertEquals(mode != 14 && mode != 15 && mode != 17, Private.field("tileSheet").get(null) != null);
            assertNotNull(GameScreen.hero);
            assertNotNull(GameScreen.sprites[0]);
            assertNotNull(GameScreen.uiObject.sprite);
            assertNotNull(GameScreen.sprites[9]);
        }
    }
}
