import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet the way the README does, in MicroEmulator's headless device. */
public class StartTest {
    // Starts the MIDlet and gives its GameScreen class once it has drawn five frames (10 s at most).
    static Class<?> start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad",
                "--appclasspath", "target/classes", "cMidlet"});
        Class<?> screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        Field frameCount = field(screen, "frameCount");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && frameCount.getInt(null) < 5) {
            Thread.sleep(50);
        }
        return screen;
    }

    // GameScreen is not public, so its public fields are reached with setAccessible.
    static Field field(Class<?> screen, String name) throws Exception {
        Field f = screen.getField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void theMidletStartsGameScreenOnItsLogos() throws Exception {
        Class<?> screen = start();
        assertEquals(1, field(screen, "state").getInt(null));
        assertTrue(field(screen, "frameCount").getInt(null) >= 5);
    }
}
