/*
 * Shows a "+N" label followed by a letter, drawn from a shared GlyphSet; it waits for a delay,
 * then drifts at a fixed speed while its glyphs animate one frame per 100 ms. Each tick, advance
 * takes the elapsed milliseconds and returns false once the display time has run out. draw paints
 * nothing while the delay is still running, then centres the text on a point scaled by 1024-based
 * factors.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    // ------------------ Atrybuty ------------------
    private String label;
    private short xPos;           // pozycja X
    private short yPos;           // pozycja Y
    private short xSpeed;         // prędkość na sekundę
    private short ySpeed;
    private short delay;          // czas oczekiwania przed ruchem (ms)
    private short elapsed;    // czas, który upłynął od startu ruchu (ms)
    private short duration;   // łączny czas wyświetlania = frameCount(0)*100
    private GlyphSet font;            // referencja do wspólnego źródła klatek glyphów

    // ------------------ Konstruktor ------------------
    public FloatingText(int value, int valueAltId, int xPos, int yPos, int xSpeed, int ySpeed, int delay, GlyphSet font) {
        // For example, value 25 and valueAltId 1 give "+25B".
        this.label = "+" + value + (char) ('A' + valueAltId);
        this.xPos = (short) xPos;
        this.yPos = (short) yPos;
        this.xSpeed = (short) xSpeed;
        this.ySpeed = (short) ySpeed;
        this.delay = (short) delay;
        this.font = font;
        // The display time comes from glyph 0's frame count; 5 frames give 500 ms.
        this.duration = (short) (this.font.getFrameCount(0) * 100);
    }

    // ------------------ Mapowanie znaków ------------------
    private static int glyphIndex(char c) {
        if (c == '+') return 10;
        if (c == 'A') return 11;
        if (c == 'B') return 12;
        if (c == 'C') return 13;
        if (c == 'D') return 14;
        return c - '0';
    }

    // przy includeLeftAsaAdvance == true pierwszy znak nie jest liczony
    private int measureWidth(String s, int frameIndex, boolean includeLeftAsaAdvance) {
        int total = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int glyph = glyphIndex(c);
            int size = font.getFrameCount(glyph);
            // Past a glyph's last frame, the index is clamped, so that glyph holds its final
            // frame.
            int frame = (frameIndex < size) ? frameIndex : (size - 1);
            if (i > 0 || !includeLeftAsaAdvance) total += font.tileWidth(glyph, frame);
        }
        return total;
    }

    // ------------------ Aktualizacja stanu ------------------
    public final boolean advance(int dt) {
        if (delay > 0) {
            delay -= dt;
            if (delay < 0) delay = 0;
            // The delay phase neither moves the text nor advances elapsed, and any dt beyond the
            // remaining delay is dropped.
            return true;
        }

        // Integer division truncates each step: speed 60 with dt 50 moves 3, but speed 10 with dt
        // 50 moves 0.
        xPos += xSpeed * dt / 1000;
        yPos += ySpeed * dt / 1000;

        elapsed += dt;

        if (elapsed < duration) return true;
        else return false;
    }

    // ------------------ Rysowanie ------------------
    private void drawText(Graphics gg, String s, int anchorX, int y) {
        // indeks klatki zmienia się co 100 ms
        int frameIndex = elapsed / 100;
        int total = measureWidth(s, frameIndex, true);
        // Shifting left by half the width centres the text on anchorX.
        int baseX = anchorX - (total >> 1);
        int lx = baseX;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int glyph = glyphIndex(c);
            int size = font.getFrameCount(glyph);
            int frame = (frameIndex < size) ? frameIndex : (size - 1);
            if (i > 0) lx += -font.leftBearing(glyph, frame);
            font.drawGlyph(gg, glyph, frame, lx, y, 0);
            lx += font.tileWidth(glyph, frame);
        }
    }

    public final void draw(Graphics gg, int offsetX, int scaleX, int scaleY) {
        if (delay > 0) return; // jeszcze czeka

        // Positions are scaled by factor/1024; xPos 100 with scaleX 2048 gives 200.
        int sx = 239 - offsetX + (xPos * scaleX >> 10);
        int sy = ScreenLayout.bannerTop + (yPos * scaleY >> 10);

        drawText(gg, label, sx, sy);
    }
}
