import javax.microedition.lcdui.Graphics;

/**
 * Drawn at the end of every paint(). Nothing in the game puts anything on top of its screens, so
 * this draws nothing.
 */
final class Overlay {
    static void draw(Graphics g) {
    }
}
