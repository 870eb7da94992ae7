/*
 * Starts the game in the headless emulator, steps it through screens by calling Canvas's protected
 * key methods on the current displayable, then pauses and restarts the MIDlet through its
 * MIDletAccess, as minimising and restoring the window does. Every check reads GameScreen's static
 * fields through the screen class that the test stores first, so waitFor only works after that
 * assignment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Minimising and restoring the emulator window: MicroEmulator's window pauses and starts the MIDlet. */
public class HideAndShowTest {
    private static Class<?> screen;

    // Waits up to 20 s for the running game to reach the state.
    private static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms and stops at the first match or at the deadline.
        while (System.currentTimeMillis() < end && StartTest.field(screen, "state").getInt(null) != state) {
            Thread.sleep(20);
        }
        // After a timeout this turns the last state seen into a failure.
        assertEquals(state, StartTest.field(screen, "state").getInt(null));
    }

    private static void press(MIDlet midlet, int key) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            // The methods are protected on Canvas, hence setAccessible; invoke still dispatches to
            // the game's override.
            Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, key);
            // The pause after the press and after the release gives the game loop time to see
            // each.
            Thread.sleep(200);
        }
    }

    @Test
    public void theMainMenuComesBackThroughTheResumePrompt() throws Exception {
        screen = StartTest.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(23);
        press(midlet, -7);
        waitFor(18);
        press(midlet, -5);
        waitFor(2);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        assertTrue(StartTest.field(screen, "paused").getBoolean(null));
        access.startApp();
        // Read at once, with no waiting, so startApp itself must have set this state.
        assertEquals(72, StartTest.field(screen, "state").getInt(null));
        press(midlet, -7);
        waitFor(2);
    }
}
