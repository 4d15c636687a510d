import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, resource checks and colour fills.
 */
public final class DrawUtil {

    private static Random random = new Random();

    public static void seedRandom(int seed) {
        random = new Random(seed);
    }

    /**
     * A count between min and max, both included.
     */
    public static int randomInt(int max, int min) {
        // Note the order is max, then min. randomInt(4, 0) gives 0..4, equal bounds give min, and
        // max below min throws.
        return min + random.nextInt(max - min + 1);
    }

    public static boolean resourceExists(String name) {
        InputStream stream = DrawUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return true;
    }

    public static int packColor(int r, int g, int b) {
        // Each channel is masked to 0..255, so an out-of-range value wraps instead of spilling
        // into the next channel.
        return (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    private static int blend(int from, int to, int step, int steps) {
        // This uses integer steps and never quite reaches the end colour. From 0 to 255 over 4
        // steps it gives 0, 63, 127 and 191.
        int r = (from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * step / steps;
        int g = (from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * step / steps;
        int b = (from & 255) + ((to & 255) - (from & 255)) * step / steps;
        return packColor(r, g, b);
    }

    /**
     * From the top colour to the bottom one, a line per pixel row.
     */
    public static void fillVerticalGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
        // A height of 0 or less draws nothing.
        for (int i = 0; i < h; i++) {
            g.setColor(blend(from, to, i, h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * From the left colour to the right one, a line per pixel column.
     */
    public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
        for (int i = 0; i < w; i++) {
            g.setColor(blend(from, to, i, w));
            g.drawLine(x + i, y, x + i, y + h - 1);
        }
    }
}
