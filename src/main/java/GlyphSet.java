import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A sprite sheet: the .sgs picture cut into frames as the .sai index lists them. Rows are glyphs,
 * tiles, animations or pictures; frames are their variants or steps. Each frame is drawn with its
 * own offset from the point it is drawn at.
 */
public final class GlyphSet {

    public int lineHeight;

    public int spaceWidth;

    public int letterSpacing;

    /**
     * Per row, six numbers a frame: x, y, width and height in the picture, then the draw offset.
     */
    private int[][] frames = new int[0][];

    private Image[][] slots = new Image[0][];

    /**
     * Reads the index alone, so only the sizes and counts are known.
     */
    public GlyphSet(MIDlet midlet, String indexName, int screenWidth, int screenHeight, Object shared, boolean doubleScale) {
        this(midlet, indexName, null, screenWidth, screenHeight, shared, null, doubleScale);
    }

    public GlyphSet(MIDlet midlet, String indexName, String pictureName, int screenWidth, int screenHeight, Object shared, Object palette, boolean doubleScale) {
        int scale = doubleScale ? 2 : 1;
        // A missing index gives a null stream. The first read then throws and is caught, which
        // leaves no rows.
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(indexName));
        try {
            // Sizes and every frame value are scaled, but the row and frame counts are not.
            lineHeight = stream.readShort() * scale;
            spaceWidth = stream.readShort() * scale;
            letterSpacing = stream.readShort() * scale;
            int rows = stream.readShort();
            int[][] read = new int[rows][];
            for (int row = 0; row < rows; row++) {
                read[row] = new int[stream.readShort() * 6];
                for (int i = 0; i < read[row].length; i++) {
                    read[row][i] = stream.readShort() * scale;
                }
            }
            // frames is set only after every row is read, so a short index leaves no rows. A
            // failing picture keeps the rows and leaves their slots null.
            frames = read;
            slots = new Image[rows][];
            if (pictureName != null) {
                // The index coordinates were scaled by the same factor, so they address the
                // doubled picture.
                Image picture = Image.createImage(midlet.getClass().getResourceAsStream(pictureName));
                if (doubleScale) {
                    picture = doubled(picture);
                }
                for (int row = 0; row < rows; row++) {
                    slots[row] = new Image[frames[row].length / 6];
                    for (int frame = 0; frame < slots[row].length; frame++) {
                        int[] f = frames[row];
                        int i = frame * 6;
                        // A zero-sized frame gets no image and is never drawn. Its sizes and
                        // offsets still count.
                        if (f[i + 2] > 0 && f[i + 3] > 0) {
                            slots[row][frame] = Image.createImage(picture, f[i], f[i + 1], f[i + 2], f[i + 3], 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // a missing or short sheet leaves the rows read so far
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private static Image doubled(Image picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] source = new int[w * h];
        picture.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[w * h * 4];
        for (int i = 0; i < target.length; i++) {
            // This is nearest neighbour: target (tx, ty) takes source (tx / 2, ty / 2). With w =
            // 3, target 7 is (1, 1) and takes source 0.
            target[i] = source[(i / (w * 2)) / 2 * w + (i % (w * 2)) / 2];
        }
        // Alpha is kept, so transparent pixels stay transparent.
        return Image.createRGBImage(target, w * 2, h * 2, true);
    }

    public final int getRowCount() {
        return frames.length;
    }

    public final int getFrameCount(int row) {
        if (row < 0 || row >= frames.length) {
            return 0;
        }
        return frames[row].length / 6;
    }

    private int value(int row, int frame, int field) {
        // A bad row or frame gives 0, because getFrameCount is 0 for a bad row.
        if (frame < 0 || frame >= getFrameCount(row)) {
            return 0;
        }
        return frames[row][frame * 6 + field];
    }

    public final int tileWidth(int row, int frame) {
        return value(row, frame, 2);
    }

    public final int tileHeight(int row, int frame) {
        return value(row, frame, 3);
    }

    public final int leftBearing(int row, int frame) {
        return value(row, frame, 4);
    }

    /**
     * The frame after the given one; after the last, mode 0 gives 0 and mode 1 stays on the last.
     */
    public final int nextFrame(int row, int frame, int mode) {
        // With 4 frames and frame 3, mode 0 returns 0 to loop and mode 1 stays on 3.
        int count = getFrameCount(row);
        if (frame + 1 < count) {
            return frame + 1;
        }
        if (mode == 1 && count > 0) {
            return count - 1;
        }
        return 0;
    }

    public final void clearSlot(int row, int frame) {
        // slots[row] is null when the sheet was built without a picture.
        if (frame >= 0 && frame < getFrameCount(row) && row < slots.length && slots[row] != null) {
            slots[row][frame] = null;
        }
    }

    public final void drawGlyph(Graphics g, int row, int frame, int x, int y, int anchor) {
        drawFrame(g, row, frame, 0, x, y, anchor);
    }

    /**
     * transform is one of the Sprite.TRANS_ values; anchor 0 draws from the top-left corner.
     */
    public final void drawFrame(Graphics g, int row, int frame, int transform, int x, int y, int anchor) {
        // Checking getFrameCount first keeps a bad row from indexing slots.
        if (frame < 0 || frame >= getFrameCount(row) || slots[row] == null || slots[row][frame] == null) {
            return;
        }
        Image image = slots[row][frame];
        // Fields 4 and 5 shift the frame from the given point, and anchor 0 stands for TOP | LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
                x + value(row, frame, 4), y + value(row, frame, 5), anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
