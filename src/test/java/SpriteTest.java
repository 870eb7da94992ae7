/*
 * Builds a tiny sprite sheet byte by byte, draws it with Sprite onto a 20x20 image at (10, 10),
 * and checks chosen pixels. A fresh mutable MIDP image is white, so WHITE marks untouched pixels.
 * The int16 and int32 helpers write values low byte first, and draw returns the image's pixels in
 * row-major order for at to index.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpriteTest {
    static final int RED = 0xffff0000;
    static final int GREEN = 0xff00ff00;
    static final int BLUE = 0xff0000ff;
    static final int WHITE = 0xffffffff;

    /**
     * A sheet in Sprite.load's layout: module 0 is 6x4 green, module 1 is 2x2 blue, both outlined
     * red; frame 0 puts module 0 at (-3, -4), frame 1 module 1 at (1, 0), frame 2 is empty;
     * animation 0 shows frames 0 and 1.
     */
    static Sprite sheet() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        int32(out, RED);
        // Module count, then width, height and colour for each module.
        int16(out, 2);
        out.write(6);
        out.write(4);
        int32(out, GREEN);
        out.write(2);
        out.write(2);
        int32(out, BLUE);
        // Frame count, then each frame's module count (1, 1, 0), then four bytes per placed
        // module.
        int16(out, 3);
        out.write(1);
        out.write(1);
        out.write(0);
        // Negative offsets are stored as their low 8 bits.
        write(out, new int[] {0, -3, -4, 0, 1, 1, 0, 0});
        // One animation of two entries, for frames 0 and 1.
        int16(out, 1);
        out.write(2);
        write(out, new int[] {0, 2, 0, 0, 1, 2, 0, 0});
        Sprite sprite = new Sprite();
        sprite.load(out.toByteArray(), 0);
        sprite.setup(0, 0, -1, -1);
        return sprite;
    }

    static void int16(ByteArrayOutputStream out, int v) {
        out.write(v);
        // write keeps only the low 8 bits, so v >> 8 supplies the high byte.
        out.write(v >> 8);
    }

    static void int32(ByteArrayOutputStream out, int v) {
        int16(out, v);
        // The low half goes first, matching int16.
        int16(out, v >>> 16);
    }

    static void write(ByteArrayOutputStream out, int[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }

    static int[] draw(Sprite sprite, boolean animation, int index, int flags) {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        if (animation) {
            sprite.drawAnimation(g, 0, index, 10, 10, flags, 0, 0);
        } else {
            sprite.drawFrame(g, index, 10, 10, flags, 0, 0);
        }
        // With a scanlength of 20 the pixels are row-major, which at indexes as y * 20 + x.
        int[] argb = new int[400];
        image.getRGB(argb, 0, 20, 0, 0, 20, 20);
        return argb;
    }

    static int at(int[] argb, int x, int y) {
        return argb[y * 20 + x];
    }

    @Test
    public void aFrameDrawsItsModuleAtItsOffsetWithTheOutline() {
        int[] argb = draw(sheet(), false, 0, 0);
        // Module 0 lands at (10 - 3, 10 - 4) = (7, 6) and spans x 7..12 and y 6..9, so (12, 9) is
        // its last outlined corner, while (13, 9) and (8, 10) lie outside it.
        assertEquals(RED, at(argb, 7, 6));
        assertEquals(GREEN, at(argb, 8, 7));
        assertEquals(RED, at(argb, 12, 9));
        assertEquals(WHITE, at(argb, 13, 9));
        assertEquals(WHITE, at(argb, 8, 10));
    }

    @Test
    public void flagBitZeroMirrorsTheFrameAroundItsOrigin() {
        int[] argb = draw(sheet(), false, 1, 1);
        // Mirrored, module 1's x becomes -(1 + 2) = -3, so it covers x 7..8 and y 10..11, leaving
        // (11, 10) white.
        assertEquals(RED, at(argb, 7, 10));
        assertEquals(RED, at(argb, 8, 11));
        assertEquals(WHITE, at(argb, 11, 10));
    }

    @Test
    public void anAnimationIndexWrapsByItsFrameCount() {
        // Index 3 wraps to 3 % 2 = 1, so only frame 1 draws and frame 0's green pixel stays white.
        int[] argb = draw(sheet(), true, 3, 0);
        assertEquals(RED, at(argb, 11, 10));
        assertEquals(WHITE, at(argb, 8, 7));
    }

    @Test
    public void aNullEntryGivesASheetThatDrawsNothing() {
        Sprite sprite = new Sprite();
        sprite.load(null, 0);
        sprite.prepare();
        // Both drawAnimation and drawFrame must leave the origin untouched.
        int[] argb = draw(sprite, true, 0, 0);
        assertEquals(WHITE, at(argb, 10, 10));
        argb = draw(sprite, false, 0, 0);
        assertEquals(WHITE, at(argb, 10, 10));
    }
}
