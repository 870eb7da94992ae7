import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet the way the README does, in MicroEmulator's headless device. */
public class StartTest {
    @Test
    public void theMidletStartsGameScreenOnItsLogos() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad",
                "--appclasspath", "target/classes", "cMidlet"});
        Class<?> screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        Field state = screen.getField("state");
        Field frameCount = screen.getField("frameCount");
        state.setAccessible(true);
        frameCount.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && frameCount.getInt(null) < 5) {
            Thread.sleep(50);
        }
        assertEquals(1, state.getInt(null));
        assertTrue(frameCount.getInt(null) >= 5);
    }
}
