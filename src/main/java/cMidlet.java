import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen, shows it and runs its loop on a thread of its own.
 */
public class cMidlet extends MIDlet {
    static cMidlet app;
    private GameScreen screen;
    private boolean destroyed;

    public cMidlet() {
        app = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.resume();
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    // GameScreen.run calls this when state 11 ends its loop.
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameScreen.stopAllAudio();
        notifyDestroyed();
    }
}
