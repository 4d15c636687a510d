/*
 * Draws the loading screen and keeps its progress count. setup turns the colours into packed RGB
 * and the screen percentages into pixels, and must run before render. advance raises the count one
 * step up to stepCount and reset clears it. render paints the full-screen gradient, both logos
 * when present and, while loading is set, a bordered bar filled in proportion to the count.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen: a background gradient, the publisher and game logos, and a progress bar
 * that counts loading steps up to stepCount.
 */
public final class Backdrop {

    /**
     * The game logo; the publisher logo is GameCore.logoSheet.
     */
    public GlyphSet logo;

    /**
     * The number of loading steps the progress bar counts to.
     */
    public int stepCount = 1;

    /**
     * The progress bar is drawn only while loading.
     */
    public boolean loading = true;

    /**
     * Steps done so far, kept between 0 and stepCount by advance; reset sets it back to 0.
     */
    private int progress;

    private int topColor;

    private int bottomColor;

    private int borderColor;

    private int fillFrom;

    private int fillTo;

    private int emptyColor;

    private int highlightColor;

    /**
     * Pixel positions set by setup: logoX and logoY place the publisher logo, gameLogoX and
     * gameLogoY the game logo.
     */
    private int logoX;

    private int logoY;

    private int gameLogoX;

    private int gameLogoY;

    private int barX;

    private int barY;

    private int barWidth;

    private int barHeight;

    /**
     * Colours come as red, green, blue; places in percent of the screen, the bar height in pixels.
     */
    public final void setup(int topR, int topG, int topB, int bottomR, int bottomG, int bottomB,
                            int borderR, int borderG, int borderB, int fromR, int fromG, int fromB,
                            int toR, int toG, int toB, int logoX, int logoY, int gameLogoX, int gameLogoY,
                            int barX, int barY, int barWidth, int barHeight,
                            int emptyR, int emptyG, int emptyB, int lightR, int lightG, int lightB) {
        int width = GameCore.getScreenWidth();
        int height = Device.getScreenHeight();
        topColor = DrawUtil.packColor(topR, topG, topB);
        bottomColor = DrawUtil.packColor(bottomR, bottomG, bottomB);
        borderColor = DrawUtil.packColor(borderR, borderG, borderB);
        fillFrom = DrawUtil.packColor(fromR, fromG, fromB);
        fillTo = DrawUtil.packColor(toR, toG, toB);
        emptyColor = DrawUtil.packColor(emptyR, emptyG, emptyB);
        highlightColor = DrawUtil.packColor(lightR, lightG, lightB);
        this.logoX = Units.percentOf(logoX, width);
        this.logoY = Units.percentOf(logoY, height);
        this.gameLogoX = Units.percentOf(gameLogoX, width);
        this.gameLogoY = Units.percentOf(gameLogoY, height);
        this.barX = Units.percentOf(barX, width);
        this.barY = Units.percentOf(barY, height);
        this.barWidth = Units.percentOf(barWidth, width);
        // The height is given for the small layout and doubled on screens at least 480 pixels
        // wide, where getScale returns 2.
        this.barHeight = barHeight * Device.getScale();
    }

    public final void reset() {
        progress = 0;
    }

    public final void advance() {
        // The cap keeps the filled part inside the bar; with stepCount at 0 or below the count
        // stays at 0.
        if (progress < stepCount) {
            progress++;
        }
    }

    public final void render(Graphics g) {
        DrawUtil.fillVerticalGradient(g, 0, 0, GameCore.getScreenWidth(), Device.getScreenHeight(), topColor, bottomColor);
        if (GameCore.logoSheet != null) {
            GameCore.logoSheet.drawGlyph(g, 0, 0, logoX, logoY, 0);
        }
        if (logo != null) {
            logo.drawGlyph(g, 0, 0, gameLogoX, gameLogoY, 0);
        }
        if (loading) {
            g.setColor(borderColor);
            // drawRect covers width + 1 pixels, so the outline spans exactly barWidth by
            // barHeight, and the fill and gradient stay one pixel inside it.
            g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            g.setColor(emptyColor);
            g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            // Multiplying before dividing keeps precision: barWidth 102, stepCount 4 and progress
            // 1 give 100 * 1 / 4 = 25 pixels; the guard avoids dividing by zero.
            int filled = (barWidth - 2) * progress / (stepCount > 0 ? stepCount : 1);
            DrawUtil.fillHorizontalGradient(g, barX + 1, barY + 1, filled, barHeight - 2, fillFrom, fillTo);
            g.setColor(highlightColor);
            g.drawLine(barX + 1, barY + 1, barX + filled, barY + 1);
        }
    }
}
