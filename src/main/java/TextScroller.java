import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to the box width and drawn from the scroll offset. A text
 * shorter than the box is centred in it when the alignment asks for VCENTER.
 */
public final class TextScroller {

    public BitmapFont owner;

    public int posX;

    public int posY;

    public int boxWidth;

    public int boxHeight;

    public int align;

    /**
     * Height of the wrapped text in pixels.
     */
    public int position;

    private String[] lines = new String[0];

    private int frame;

    /**
     * Pixels scrolled down, 10-bit fixed point.
     */
    private int scroll;

    public final void setText(String text) {
        lines = owner.wrapLines(text, ' ', boxWidth);
        position = lines.length * owner.glyphs.lineHeight;
        scroll = 0;
    }

    /**
     * The glyph frame the text is drawn with.
     */
    public final void setTarget(int frame) {
        this.frame = frame;
    }

    /**
     * Scrolls up towards the start; speed is 10-bit fixed-point pixels per 100 ms.
     */
    public final void zoomIn(int speed, int delta) {
        scroll -= speed * delta / 100;
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /**
     * Scrolls down until the last line reaches the bottom of the box.
     */
    public final void zoomOut(int speed, int delta) {
        scroll += speed * delta / 100;
        if (scroll > (position - boxHeight) << 10) {
            scroll = (position - boxHeight) << 10;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    public final void stop() {
        scroll = 0;
    }

    public final void paint(Graphics g) {
        int top = 0;
        if (position < boxHeight && (align & Graphics.VCENTER) != 0) {
            top = (boxHeight - position) / 2;
        }
        BitmapFont.phase = frame;
        owner.drawLines(g, lines, posX, posY + top, boxWidth, boxHeight - top, -(scroll >> 10), align);
    }
}
