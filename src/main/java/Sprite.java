import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (image pieces), frames (modules placed around an origin) and
 * animations (frames in sequence). The art is not shipped: every module is a placeholder image
 * of its size, filled with the module's colour and outlined in the sheet's colour.
 */
final class Sprite {
    // images[set][module]; extra sets share set 0's images.
    Image[][] images;
    int imageSet;
    // Module sizes and fill colours (ARGB; alpha 0 leaves the inside transparent).
    byte[] widths;
    byte[] heights;
    int[] fills;
    int outline;
    // 4-byte frame-module records (module, dx, dy, flags); frameOffsets[f] is the first record of
    // frame f, counted in records, and frameOffsets[F] the end.
    byte[] frameModules;
    int[] frameOffsets;
    // Frames per animation, and 4-byte animation-frame records (frame, ticks, dx, dy).
    byte[] frameCounts;
    int[] animOffsets;
    byte[] animFrames;

    /**
     * Reads a sheet. All numbers are little-endian; s8 is a signed byte.
     * <pre>
     * u8  S                                   image sets (0 counts as 1)
     * u32 outline                             ARGB of the one-pixel outline (alpha 0: none)
     * u16 M, M x { u8 w, u8 h, u32 fill }     modules: size and ARGB fill
     * u16 F, F x u8 n                         frames: records per frame
     * sum(n) x { u8 module, s8 dx, s8 dy, u8 flags }   module top-left relative to the frame
     *                                         origin; flags bit 0 mirrors, bit 1 flips
     * u16 A, A x u8 c                         animations: frames per animation
     * sum(c) x { u8 frame, u8 ticks, s8 dx, s8 dy }    frame shown, its duration, its offset
     * </pre>
     * Null data (an empty resource entry) gives a sheet with nothing in it.
     */
    void load(byte[] data, int offset) {
        int p = offset;
        int sets = 1;
        int modules = 0;
        if (data != null) {
            sets = Math.max(1, data[p++] & 0xff);
            outline = readInt(data, p);
            p += 4;
            modules = readShort(data, p);
            p += 2;
        }
        widths = new byte[modules];
        heights = new byte[modules];
        fills = new int[modules];
        for (int m = 0; m < modules; m++) {
            widths[m] = data[p++];
            heights[m] = data[p++];
            fills[m] = readInt(data, p);
            p += 4;
        }
        int frames = data == null ? 0 : readShort(data, p);
        p += 2;
        frameOffsets = new int[frames + 1];
        for (int f = 0; f < frames; f++) {
            frameOffsets[f + 1] = frameOffsets[f] + (data[p++] & 0xff);
        }
        frameModules = copy(data, p, frameOffsets[frames] * 4);
        p += frameModules.length;
        int anims = data == null ? 0 : readShort(data, p);
        p += 2;
        frameCounts = new byte[anims];
        animOffsets = new int[anims + 1];
        for (int a = 0; a < anims; a++) {
            frameCounts[a] = data[p++];
            animOffsets[a + 1] = animOffsets[a] + (frameCounts[a] & 0xff);
        }
        animFrames = copy(data, p, animOffsets[anims] * 4);
        images = new Image[sets][];
        for (int s = 0; s < sets; s++) {
            images[s] = s == 0 ? new Image[modules] : images[0];
        }
    }

    /** Selects image set {@code set} and builds the images of modules first..last (-1: to the end). */
    void setup(int set, int first, int last, int copyFrom) {
        imageSet = set;
        if (last < 0 || last >= widths.length) {
            last = widths.length - 1;
        }
        for (int m = first; m <= last; m++) {
            if (widths[m] != 0 && heights[m] != 0) {
                image(m);
            }
        }
    }

    /** Builds every module image of the current set that is not built yet. */
    void prepare() {
        setup(imageSet, 0, -1, -1);
    }

    /** Draws frame {@code frame} with its origin at (x + dx, y + dy); flags bit 0 mirrors, bit 1 flips. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frameOffsets.length - 1) {
            return;
        }
        for (int r = frameOffsets[frame]; r < frameOffsets[frame + 1]; r++) {
            int m = frameModules[r * 4] & 0xff;
            int w = widths[m] & 0xff;
            int h = heights[m] & 0xff;
            if (w == 0 || h == 0) {
                continue;
            }
            int mx = frameModules[r * 4 + 1];
            int my = frameModules[r * 4 + 2];
            if ((flags & 1) != 0) {
                mx = -mx - w;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
            }
            // The same transforms as GameScreen's own tiles: mirror 2, flip 1, both 3.
            int t;
            switch ((frameModules[r * 4 + 3] ^ flags) & 3) {
                case 1:
                    t = 2;
                    break;
                case 2:
                    t = 1;
                    break;
                case 3:
                    t = 3;
                    break;
                default:
                    t = 0;
            }
            g.drawRegion(image(m), 0, 0, w, h, t, x + dx + mx, y + dy + my, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame {@code index} of animation {@code anim}; the index wraps by the animation's length. */
    void drawAnimation(Graphics g, int anim, int index, int x, int y, int flags, int dx, int dy) {
        if (anim < 0 || anim >= frameCounts.length || frameCounts[anim] == 0) {
            return;
        }
        int r = (animOffsets[anim] + index % (frameCounts[anim] & 0xff)) * 4;
        drawFrame(g, animFrames[r] & 0xff, x, y, flags, dx + animFrames[r + 2], dy + animFrames[r + 3]);
    }

    private Image image(int m) {
        Image[] set = images[imageSet < images.length ? imageSet : 0];
        if (set[m] == null) {
            int w = widths[m] & 0xff;
            int h = heights[m] & 0xff;
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                int px = i % w;
                int py = i / w;
                boolean edge = px == 0 || py == 0 || px == w - 1 || py == h - 1;
                argb[i] = edge && (outline >>> 24) != 0 ? outline : fills[m];
            }
            set[m] = Image.createRGBImage(argb, w, h, true);
        }
        return set[m];
    }

    private static int readShort(byte[] data, int p) {
        return (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int p) {
        return readShort(data, p) | (readShort(data, p + 2) << 16);
    }

    private static byte[] copy(byte[] data, int p, int length) {
        byte[] out = new byte[length];
        if (length > 0) {
            System.arraycopy(data, p, out, 0, length);
        }
        return out;
    }
}
