/*
 * Generates the game's art and sound files from code, into the directory given on the command
 * line. Each sheet is built as lists of rows of frames drawn with Java2D into ARGB images. save
 * then packs those frames into one PNG (.sgs) and writes their places into an index (.sai) of
 * big-endian shorts. The index holds four header shorts (line height, space width, letter spacing,
 * row count); each row follows as a frame count plus x, y, width, height and two offset shorts per
 * frame. sounds adds a MIDI file and four small .mp3 files, and main ends by listing every file in
 * the directory with its size.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder sprite sheets (NAME.sgs PNG + NAME.sai index) and sounds.
 * Usage (from the repo root): java tools/MakeArt.java src/main/resources
 * The file is kept ASCII-only; the Polish letters are written as unicode escapes.
 */
public class MakeArt {
    /** Font sheet charset: row i of f.sai is CHARSET.charAt(i). Another generator uses the same string. */
    static final String CHARSET = "0123456789+ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?'\"-()/%*#@_<>="
            + "\u0104\u0106\u0118\u0141\u0143\u00D3\u015A\u0179\u017B\u0105\u0107\u0119\u0142\u0144\u00F3\u015B\u017A\u017C";

    /**
     * Indexed by gem kind 0 to 4, the same numbering gem() uses for shapes.
     */
    static final Color[] GEM = {new Color(220, 30, 40), new Color(30, 180, 60), new Color(40, 90, 230),
            new Color(245, 205, 20), new Color(160, 50, 200)};

    /** One frame: image (null means w = h = 0) and draw offset. */
    record Fr(BufferedImage img, int ox, int oy) {
        /**
         * A null image has size 0, so save draws nothing for it and rowHeight ignores it.
         */
        int w() { return img == null ? 0 : img.getWidth(); }
        int h() { return img == null ? 0 : img.getHeight(); }
    }

    /**
     * Set once in main before any save or sounds call writes into it.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // Lets the Java2D drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // centredFr uses an offset of minus half the width and height, so the frame is drawn
        // centred on the point it is placed at.
        save("logo", List.of(List.of(centredFr(plate(120, 40, new Color(40, 40, 48), Color.WHITE, "PUBLISHER", 16)))));
        save("lg", List.of(List.of(centredFr(gameLogo()))));
        softKeys();
        font();
        menu();
        slideshow();
        save("photo1", List.of(List.of(new Fr(photo(1, new Color(250, 160, 60), new Color(120, 30, 90)), 0, 0))));
        save("photo2", List.of(List.of(new Fr(photo(2, new Color(90, 200, 230), new Color(20, 90, 60)), 0, 0))));
        board();
        save("bonus", List.of(List.of(centredFr(plate(200, 50, new Color(30, 110, 40), Color.WHITE, "LEVEL COMPLETE", 18))),
                List.of(centredFr(plate(200, 50, new Color(130, 20, 20), Color.WHITE, "GAME OVER", 20))),
                List.of(centredFr(plate(200, 50, new Color(150, 100, 10), Color.WHITE, "NO MOVES", 20)))));
        sounds();

        // Lists every file in the output directory, sorted by name, with its size in bytes.
        Arrays.stream(dir.listFiles()).sorted().forEach(f -> System.out.println(f.getName() + " " + f.length()));
    }

    static void softKeys() throws IOException {
        // One row per label, in this order, each holding a single 48 by 18 plate.
        String[] labels = {"OK", "Yes", "Back", "No", "Send", "Menu", "Select", "Quit", "Next", "Pause", "<  >"};
        // Left keys are drawn at (0,320), right ones at (240,320); the last row is centred.
        int[] offX = {0, 0, -48, -48, 0, -48, 0, -48, 0, -48, -24};
        List<List<Fr>> rows = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            BufferedImage p = plate(48, 18, new Color(30, 30, 60, 220), new Color(200, 200, 255), labels[i], 11);
            // An offset y of -18 puts the 18 pixel plate just above the anchor at the bottom of
            // the screen.
            rows.add(List.of(new Fr(p, offX[i], -18)));
        }
        save("s", rows);
    }

    static void font() throws IOException {
        Font font = new Font("DejaVu Sans", Font.BOLD, 12);
        // A throwaway 1 by 1 image supplies a Graphics2D only to get metrics for the font.
        FontMetrics fm = draw(1, 1, g -> {}).createGraphics().getFontMetrics(font);
        // Each glyph is drawn in a 16 pixel high cell with its baseline at y 12.
        int line = 16, base = 12;
        List<List<Fr>> rows = new ArrayList<>();
        for (char c : CHARSET.toCharArray()) {
            if (!font.canDisplay(c)) {
                System.err.println("font cannot display " + c);
            }
            // The width is at least 1, so a character with zero advance still gets a valid image.
            int w = Math.max(1, fm.charWidth(c));
            List<Fr> frames = new ArrayList<>();
            int top = -1, bottom = line - 1;
            // Frame 0 is white and frames 1 to 7 are yellow darkened by f = 1 - 0.12(k - 1). Frame
            // 1 is (255, 225, 40) and frame 7, with f = 0.28, is (71, 63, 11).
            for (int k = 0; k < 8; k++) {
                double f = 1 - 0.12 * (k - 1);
                Color col = k == 0 ? Color.WHITE : new Color((int) (255 * f), (int) (225 * f), (int) (40 * f));
                BufferedImage img = draw(w, line, g -> {
                    g.setFont(font);
                    g.setColor(col);
                    g.drawString(String.valueOf(c), 0, base);
                });
                // Crop to the inked rows of the white frame; every frame of the glyph uses the same crop.
                for (int i = 0; k == 0 && i < w * line; i++) {
                    if ((img.getRGB(i % w, i / w) >>> 24) != 0) {
                        top = top < 0 ? i / w : top;
                        bottom = i / w;
                    }
                }
                // With no inked pixel, top stays -1 and becomes 0, and bottom keeps 15, so the
                // whole cell is kept. The offset y of top keeps the cropped glyph at its height in
                // the cell.
                top = Math.max(top, 0);
                frames.add(new Fr(img.getSubimage(0, top, w, bottom - top + 1), 0, top));
            }
            rows.add(frames);
        }
        // Empty rows pad the list to 128 rows, so the single null frame always sits in row 128.
        // CHARSET holds 101 characters, giving 27 empty rows; a CHARSET longer than 128 would make
        // nCopies throw.
        rows.addAll(Collections.nCopies(128 - rows.size(), List.of()));
        rows.add(List.of(new Fr(null, 0, 0)));
        // Only the font sheet puts nonzero line height, space width and letter spacing into the
        // index header; every other sheet writes zeros.
        save("f", rows, line, 4, 1);
    }

    static void menu() throws IOException {
        List<List<Fr>> rows = new ArrayList<>();
        rows.add(List.of(new Fr(draw(240, 320, g -> backdrop(g, new Color(20, 40, 120), new Color(2, 6, 30), 25)), 0, 0)));
        rows.add(List.of(new Fr(draw(240, 24, g -> {
            g.setColor(new Color(0, 0, 20, 150));
            g.fillRect(0, 0, 240, 24);
            g.setColor(new Color(180, 200, 255, 220));
            g.drawLine(0, 0, 239, 0);
            g.drawLine(0, 23, 239, 23);
        }), 0, 0)));
        Color yellow = new Color(255, 230, 80);
        // Both triangles are 10 by 16 with their tips at opposite ends. The offset x of -10 places
        // the left-pointing one left of its anchor, 0 places the right-pointing one right of it,
        // and -8 centres both vertically.
        rows.add(List.of(new Fr(fill(10, 16, yellow, new int[] {0, 9, 9}, new int[] {8, 0, 16}), -10, -8)));
        rows.add(List.of(new Fr(fill(10, 16, yellow, new int[] {10, 0, 0}, new int[] {8, 0, 16}), 0, -8)));
        // Two sparkles at fixed screen points, each with six frames of radius 2, 4, 7, 7, 4, 2, so
        // they swell and fade back.
        for (int[] at : new int[][] {{40, 70}, {190, 130}}) {
            List<Fr> frames = new ArrayList<>();
            for (int r : new int[] {2, 4, 7, 7, 4, 2}) {
                frames.add(new Fr(fill(16, 16, new Color(255, 255, 220), new int[] {8, 9, 8 + r, 9, 8, 7, 8 - r, 7},
                        new int[] {8 - r, 7, 8, 9, 8 + r, 9, 8, 7}), at[0], at[1]));
            }
            rows.add(frames);
        }
        List<Fr> grow = new ArrayList<>(), vanish = new ArrayList<>();
        for (int k = 1; k <= 5; k++) {
            // The main menu box has no size of its own, so the plate is placed on the screen.
            grow.add(centredAt(titlePlate(k / 5.0, 0), 120, 120));
            // The vanish row runs the scale back from 1.0 to 0.2 while the flash rises from 0.3 to
            // 0.9; at k = 1 the scale is 1.0 and the flash 0.3.
            vanish.add(centredAt(titlePlate((6 - k) / 5.0, 0.15 + 0.15 * k), 120, 120));
        }
        rows.add(grow);
        rows.add(vanish);
        save("m", rows);
    }

    static void slideshow() throws IOException {
        List<Fr> title = new ArrayList<>(), gems = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            // The three title frames grow from 120 by 48 with text size 16 to 200 by 80 with text
            // size 28.
            int w = 120 + 40 * k, h = 48 + 16 * k, size = 16 + 6 * k;
            title.add(centredFr(draw(w, h, g -> {
                text(g, "DIAMENTY", size, new Color(20, 40, 120), w / 2, h / 2);
                // The underline uses the colour that text() left set on g.
                g.drawLine(4, h - 4, w - 5, h - 4);
            })));
            // Frames show 1, 3 and 5 gems centred on kind 2. For n = 3, i runs from 1 to 3, at x
            // 60, 100 and 140.
            int n = 1 + 2 * k;
            gems.add(centredFr(draw(200, 60, g -> {
                for (int i = 2 - n / 2; i <= 2 + n / 2; i++) {
                    gem(g, i, 20 + 40 * i, 30, 17, false);
                }
            })));
        }
        save("ss0", List.of(title, gems));
    }

    static void board() throws IOException {
        List<List<Fr>> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index for the lambda; each tile uses colour GEM[k + 1]
            // behind a gem of kind k.
            int k = i;
            rows.add(List.of(new Fr(draw(48, 48, g -> {
                g.setPaint(new GradientPaint(0, 0, GEM[k + 1].brighter(), 0, 48, GEM[k + 1].darker()));
                g.fillRect(0, 0, 48, 48);
                gem(g, k, 24, 20, 13, false);
                text(g, "Extra " + (k + 1), 9, Color.WHITE, 24, 41);
            }), 0, 0)));
        }
        save("extras", rows);
        rows = new ArrayList<>();
        Color[][] hues = {{new Color(20, 40, 110), new Color(5, 10, 40)}, {new Color(20, 100, 50), new Color(5, 35, 15)},
                {new Color(120, 30, 40), new Color(40, 5, 15)}};
        for (int i = 0; i < 3; i++) {
            int k = i;
            rows.add(List.of(new Fr(draw(240, 320, g -> {
                backdrop(g, hues[k][0], hues[k][1], 30);
                text(g, "Episode " + (k + 1), 14, new Color(255, 255, 255, 90), 120, 300);
            }), 0, 0)));
        }
        save("background", rows);
        rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            List<Fr> frames = new ArrayList<>();
            for (int k = 0; k < 5; k++) {
                int kind = i, frame = k; // frame 1 highlighted, 2..4 shrinking
                // Frames 0 and 1 keep radius 12, and frame 1 is highlighted; frames 2 to 4 shrink
                // to 9, 6 and 3.
                frames.add(new Fr(draw(26, 26, g -> gem(g, kind, 13, 13, 12 - 3 * Math.max(0, frame - 1), frame == 1)), 0, 0));
            }
            rows.add(frames);
        }
        save("stones", rows);
        rows = new ArrayList<>();
        rows.add(List.of(new Fr(draw(240, 40, g -> {
            g.setPaint(new GradientPaint(0, 0, new Color(50, 50, 70), 0, 40, new Color(10, 10, 20)));
            g.fillRect(0, 0, 240, 40);
            g.setColor(new Color(150, 150, 190));
            g.drawLine(0, 39, 239, 39);
        }), 0, 0)));
        // Two frames of the same 28 pixel box, white and yellow, then a row with a single thicker
        // red box.
        rows.add(List.of(new Fr(draw(28, 28, g -> outline(g, Color.WHITE, 2)), 0, 0),
                new Fr(draw(28, 28, g -> outline(g, Color.YELLOW, 2)), 0, 0)));
        rows.add(List.of(new Fr(draw(28, 28, g -> outline(g, new Color(230, 20, 20), 4)), 0, 0)));
        save("hud", rows);
    }

    static void sounds() throws IOException {
        // Format 0 MIDI: one track (under 256 bytes), 96 ticks per beat, 120 bpm, notes C E G C'.
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        // The track bytes are built first because the header below must state their count.
        trk.writeBytes(bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0));
        for (int n : new int[] {60, 64, 67, 72}) {
            trk.writeBytes(bytes(0, 0x90, n, 100, 0x60, 0x80, n, 0));
        }
        trk.writeBytes(bytes(0, 0xFF, 0x2F, 0));
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        // The track length goes in as a single last byte, and bytes() keeps only the low 8 bits of
        // each value.
        mid.writeBytes(bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, trk.size()));
        trk.writeTo(mid);
        Files.write(new File(dir, "0.mid").toPath(), mid.toByteArray());
        // Placeholder: an empty ID3v2 tag header plus the number, not playable audio.
        for (int i = 1; i <= 4; i++) {
            // '0' + i is the digit character, so each file ends with its own number.
            Files.write(new File(dir, i + ".mp3").toPath(), bytes('I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, '0' + i));
        }
    }

    static BufferedImage plate(int w, int h, Paint fill, Color edge, String label, int size) {
        return draw(w, h, g -> {
            g.setPaint(fill);
            // The fill and the outline are inset by half a pixel, and the outline is one pixel
            // smaller, so the stroke stays inside the image.
            g.fill(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, 8, 8));
            g.setColor(edge);
            g.draw(new RoundRectangle2D.Double(0.5, 0.5, w - 2, h - 2, 8, 8));
            text(g, label, size, edge, w / 2, h / 2);
        });
    }

    static BufferedImage gameLogo() {
        return draw(200, 70, g -> {
            g.drawImage(plate(200, 70, new GradientPaint(0, 0, new Color(40, 80, 180), 0, 70, new Color(10, 20, 70)), Color.WHITE,
                    "DIAMENTY", 26), 0, 0, null);
            for (int i = 0; i < 5; i++) {
                // Five gems of radius 7, one of each kind, spaced 22 pixels apart around x 100
                // near the bottom edge.
                gem(g, i, 100 + (i - 2) * 22, 57, 7, false);
            }
        });
    }

    static BufferedImage titlePlate(double scale, double flash) {
        // Scale 1 gives 180 by 90 and scale 0.2 gives 36 by 18; text is drawn only from scale 0.6
        // up, where it is still large enough.
        int w = (int) Math.round(180 * scale), h = (int) Math.round(90 * scale);
        Color a = mix(new Color(60, 140, 230), flash), b = mix(new Color(15, 30, 100), flash);
        return draw(w, h, g -> {
            // A five-point outline with a flat top, wide shoulders at a third of the height and a
            // point at the bottom middle.
            Polygon p = new Polygon(new int[] {w / 5, w * 4 / 5, w - 1, w / 2, 0}, new int[] {0, 0, h / 3, h - 1, h / 3}, 5);
            g.setPaint(new GradientPaint(0, 0, a, 0, h, b));
            g.fill(p);
            g.setColor(mix(new Color(200, 230, 255), flash));
            g.draw(p);
            if (scale >= 0.6) {
                text(g, "DIAMENTY", (int) (22 * scale), Color.WHITE, w / 2, h / 3);
            }
        });
    }

    static BufferedImage photo(int n, Color top, Color bottom) {
        return draw(240, 320, g -> {
            g.setPaint(new GradientPaint(0, 0, top, 0, 320, bottom));
            g.fillRect(0, 0, 240, 320);
            g.setColor(new Color(255, 250, 200));
            g.fillOval(150, 50, 50, 50);
            g.setColor(bottom.darker());
            g.fillPolygon(new int[] {0, 70, 130, 180, 240, 240, 0}, new int[] {240, 160, 210, 150, 220, 320, 320}, 7);
            text(g, "Photo " + n, 24, Color.WHITE, 120, 280);
        });
    }

    static BufferedImage fill(int w, int h, Color c, int[] xs, int[] ys) {
        return draw(w, h, g -> {
            g.setColor(c);
            g.fillPolygon(xs, ys, xs.length);
        });
    }

    /** Vertical gradient with a faint lattice of diamond outlines. */
    static void backdrop(Graphics2D g, Color top, Color bottom, int alpha) {
        g.setPaint(new GradientPaint(0, 0, top, 0, 320, bottom));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new Color(255, 255, 255, alpha));
        for (int y = 0; y < 360; y += 40) {
            // Odd rows start 20 pixels further right, and both loops run past 240 by 320, so the
            // lattice also covers the edges with partly clipped diamonds.
            for (int x = (y / 40 % 2) * 20; x < 260; x += 40) {
                g.drawPolygon(new int[] {x, x + 10, x, x - 10}, new int[] {y - 12, y, y + 12, y}, 4);
            }
        }
    }

    /** Diamond kinds: 0 red rhombus, 1 green square, 2 blue round, 3 yellow triangle, 4 purple star. */
    static void gem(Graphics2D g, int kind, double cx, double cy, double r, boolean highlight) {
        Shape s = switch (kind) {
            // A start angle of -90 puts the first point straight up; kind 1 turns by -45 so its
            // square sits with flat sides.
            case 0 -> poly(cx, cy, r, 4, -90, 1);
            case 1 -> poly(cx, cy, r * 1.1, 4, -45, 1);
            case 2 -> new Ellipse2D.Double(cx - r * 0.9, cy - r * 0.9, r * 1.8, r * 1.8);
            case 3 -> poly(cx, cy + r * 0.2, r * 1.1, 3, -90, 1);
            // Any kind other than 0 to 3 is drawn as a star.
            default -> poly(cx, cy + r * 0.1, r * 1.05, 5, -90, 0.45);
        };
        // Highlighting moves the colour 35 percent toward white.
        Color c = highlight ? mix(GEM[kind], 0.35) : GEM[kind];
        float x0 = (float) (cx - r), y0 = (float) (cy - r), x1 = (float) (cx + r), y1 = (float) (cy + r);
        g.setPaint(new GradientPaint(x0, y0, mix(c, 0.4), x1, y1, c.darker()));
        g.fill(s);
        g.setColor(new Color(255, 255, 255, 170));
        g.fill(new Ellipse2D.Double(cx - r * 0.35, cy - r * 0.45, r * 0.3, r * 0.3));
        g.setStroke(new BasicStroke(highlight ? 2 : 1));
        g.setColor(highlight ? Color.WHITE : c.darker().darker());
        g.draw(s);
    }

    /** Regular polygon (inner = 1) or star (inner = inner radius fraction). */
    static Shape poly(double cx, double cy, double r, int n, double startDeg, double inner) {
        Path2D.Double p = new Path2D.Double();
        int steps = inner < 1 ? n * 2 : n;
        for (int i = 0; i < steps; i++) {
            // For a star there are twice as many points, and odd points use the inner radius. With
            // n = 5 and inner 0.45 that gives 10 points, alternating r and 0.45r.
            double a = Math.toRadians(startDeg + 360.0 * i / steps), rr = inner < 1 && i % 2 == 1 ? r * inner : r;
            double x = cx + rr * Math.cos(a), y = cy + rr * Math.sin(a);
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
        }
        p.closePath();
        return p;
    }

    static void outline(Graphics2D g, Color c, int t) {
        g.setColor(c);
        for (int i = 0; i < t; i++) {
            // Draws t nested rectangles, each one pixel further in, starting from the full 28
            // pixel image at size 27.
            g.drawRect(i, i, 27 - 2 * i, 27 - 2 * i);
        }
    }

    static void text(Graphics2D g, String s, int size, Color c, int cx, int cy) {
        g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(c);
        // Centres the text horizontally by its width and vertically by half of ascent minus
        // descent around cy.
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    static Color mix(Color c, double white) {
        // Moves each channel a fraction white of the way to 255 and keeps alpha. Red 220 with
        // white 0.4 gives 220 + 35 × 0.4 = 234.
        return new Color((int) (c.getRed() + (255 - c.getRed()) * white), (int) (c.getGreen() + (255 - c.getGreen()) * white),
                (int) (c.getBlue() + (255 - c.getBlue()) * white), c.getAlpha());
    }

    static BufferedImage draw(int w, int h, Consumer<Graphics2D> painter) {
        // ARGB starts fully transparent, so anything the painter leaves untouched stays
        // transparent in the sheet.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        painter.accept(g);
        g.dispose();
        return img;
    }

    static Fr centredFr(BufferedImage img) {
        return centredAt(img, 0, 0);
    }

    static Fr centredAt(BufferedImage img, int x, int y) {
        // Offsets the frame so the image centre lands on (x, y); a 180 by 90 plate at (120, 120)
        // gets offset (30, 75).
        return new Fr(img, x - img.getWidth() / 2, y - img.getHeight() / 2);
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    static void save(String name, List<List<Fr>> rows) throws IOException {
        save(name, rows, 0, 0, 0);
    }

    /** Packs each row's frames left to right (1 px gaps), rows below each other; writes NAME.sgs and NAME.sai. */
    static void save(String name, List<List<Fr>> rows, int lineHeight, int spaceWidth, int letterSpacing) throws IOException {
        // Sheet width is the widest row, counting each frame's width plus a 1 pixel gap; a null
        // frame still adds 1. Height is the sum of the row heights.
        int width = rows.stream().mapToInt(r -> r.stream().mapToInt(f -> f.w() + 1).sum()).max().orElse(0);
        int height = rows.stream().mapToInt(MakeArt::rowHeight).sum();
        // An image needs at least 1 by 1, so an empty sheet still gets a valid PNG.
        BufferedImage sheet = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        for (int v : new int[] {lineHeight, spaceWidth, letterSpacing, rows.size()}) {
            out.writeShort(v);
        }
        int y = 0;
        for (List<Fr> row : rows) {
            out.writeShort(row.size());
            int x = 0;
            for (Fr f : row) {
                g.drawImage(f.img(), x, y, null);
                // Frames of zero width store position 0, 0 in place of the packing cursor.
                for (int v : new int[] {f.w() > 0 ? x : 0, f.w() > 0 ? y : 0, f.w(), f.h(), f.ox(), f.oy()}) {
                    out.writeShort(v);
                }
                x += f.w() + 1;
            }
            y += rowHeight(row);
        }
        g.dispose();
        ImageIO.write(sheet, "png", new File(dir, name + ".sgs"));
        Files.write(new File(dir, name + ".sai").toPath(), index.toByteArray());
    }

    static int rowHeight(List<Fr> row) {
        // A row's height is its tallest frame plus a 1 pixel gap; empty rows and rows of only null
        // frames take no space.
        return row.stream().mapToInt(f -> f.h() > 0 ? f.h() + 1 : 0).max().orElse(0);
    }
}
