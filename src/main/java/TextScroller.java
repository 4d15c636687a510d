import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to the box width and drawn from the scroll offset. A text
 * shorter than the box is centred in it when the alignment asks for VCENTER.
 */
public final class TextScroller {

    public BitmapFont font;

    public int posX;

    public int posY;

    public int boxWidth;

    public int boxHeight;

    public int align;

    /**
     * Height of the wrapped text in pixels.
     */
    public int textHeight;

    private String[] lines = new String[0];

    private int frame;

    /**
     * Pixels scrolled down, 10-bit fixed point.
     */
    private int scroll;

    public final void setText(String text) {
        // Scroll goes back to the top so the new text starts at its first line.
        lines = font.wrapLines(text, ' ', boxWidth);
        textHeight = lines.length * font.glyphs.lineHeight;
        scroll = 0;
    }

    /**
     * The glyph frame the text is drawn with.
     */
    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Scrolls up towards the start; speed is 10-bit fixed-point pixels per 100 ms.
     */
    public final void scrollUp(int speed, int delta) {
        // Example: speed 1024 (one pixel per 100 ms) over a delta of 50 ms moves 512, half a
        // pixel.
        scroll -= speed * delta / 100;
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /**
     * Scrolls down until the last line reaches the bottom of the box.
     */
    public final void scrollDown(int speed, int delta) {
        scroll += speed * delta / 100;
        // When the text is shorter than the box this limit is negative; the clamp below then keeps
        // scroll at 0, so it must come second.
        if (scroll > (textHeight - boxHeight) << 10) {
            scroll = (textHeight - boxHeight) << 10;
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
        // Example: box 100 high, text 60 high, gives top 20.
        if (textHeight < boxHeight && (align & Graphics.VCENTER) != 0) {
            top = (boxHeight - textHeight) / 2;
        }
        // The phase is shared by all boxes, so it is set right before each box draws.
        BitmapFont.phase = frame;
        // The fraction is dropped; the height shrinks by top so the text stays inside the box.
        font.drawLines(g, lines, posX, posY + top, boxWidth, boxHeight - top, -(scroll >> 10), align);
    }
}
