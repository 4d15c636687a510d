/*
 * Loads a bitmap font's character list and text entries from a resource stream, maps each
 * character to a glyph slot, and measures, wraps and draws strings with the glyph set held in
 * glyphs. The constructor and loadLines read charset and then call buildCharIndex, so charIndex is
 * rebuilt each time charset changes. charSlot, charWidth and drawText all look characters up
 * through that table. textWidth and layoutWords use the same spaceWidth and letterSpacing values
 * that drawText advances by. Every glyph is drawn with the static phase, which tick updates and
 * other code may also set directly.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

    /**
     * The position of a character in this string is its glyph slot; buildCharIndex inverts it into
     * charIndex.
     */
    private String   charset;   // list of supported characters
    /**
     * Entry names read by the constructor, in file order; nameCount and getName index into it.
     */
    private String[] names;
    /**
     * Lines of the one entry chosen by loadLines; it stays null until loadLines runs, so getLine,
     * setLine and lineWidth depend on that call.
     */
    private String[] lines;
    /**
     * Assigned from outside this class; every width and drawing method dereferences it, and tick
     * does nothing while it is null.
     */
    public GlyphSet  glyphs;

    /** Index data for fast lookup of chars in the list of chars for this font. */
    public int[] charIndex = null;

    /** Animation frame used when drawing glyphs. */
    public static int phase;

    /** Creates a new instance of BitmapFont */
    public BitmapFont(MIDlet midlet, String pathToData) {
        // The resource is resolved relative to the MIDlet's class; loadLines reads the same header
        // layout from the same kind of stream.
        DataInputStream dataReader = new DataInputStream(midlet.getClass().getResourceAsStream(pathToData));
        try {
            // header
            dataReader.readChar();
            dataReader.readChar();
            dataReader.readChar();

            dataReader.readByte();
            dataReader.readByte();
            dataReader.readByte();

            // charset
            charset = dataReader.readUTF();

            // entry names
            byte items;
            // The entry count is a signed byte, so at most 127 entries can be named here.
            items = dataReader.readByte();
            names = new String[items];

            dataReader.readChar();
            dataReader.readChar();
            dataReader.readChar();

            // This short is the per-entry line count that loadLines keeps; the constructor
            // discards it.
            dataReader.readShort();

            // Each entry is a UTF name followed by an int byte length, so its body can be skipped
            // without parsing it.
            for (byte item = 0; item < names.length; item++) {
                // entry name
                names[item] = dataReader.readUTF();
                // skip entry data
                dataReader.skipBytes(dataReader.readInt());
            }

            buildCharIndex();
        } catch (Exception ex) {
            // missing font file or unreadable data
        } finally {
            try {
                dataReader.close();
            } catch (Exception e) {
            }

        }
    }

    public final int nameCount() {
        return names.length;
    }

    public final String getName(int i) {
        return names[i];
    }

    public final String getLine(int i) {
        return lines[i];
    }

    public final void setLine(int i, String value) {
        lines[i] = value;
    }

    /**
     * Builds a direct lookup table sized by the largest char code, so a lookup is one array access
     * instead of a search. Example: charset "AB" gives length 67, with 65 mapped to 0, 66 to 1 and
     * every other slot -1. A repeated character keeps its last position; an empty charset yields a
     * one-element table holding -1.
     */
    private void buildCharIndex() {
        int max = 0;
        for (int i = 0; i < charset.length(); i++) {
            if (max < charset.charAt(i)) {
                max = charset.charAt(i);
            }
        }

        // Plus one so the largest code is itself a valid index.
        max++;

        charIndex = new int[max];

        for (int i = 0; i < max; i++) {
            charIndex[i] = -1;
        }

        for (int i = 0; i < charset.length(); i++) {
            charIndex[charset.charAt(i)] = i;
        }
    }

    /**
     * Replaces the shared phase with glyphs.nextFrame(128, phase, 0); because phase is static,
     * each call on any font changes the value all fonts draw with.
     */
    public final void tick() {
        // update animation phase
        if (glyphs != null) {
            phase = glyphs.nextFrame(128, phase, 0);
        }
    }

    /**
     * Rereads the resource, replaces charset and fills lines with the 0-based entry textId,
     * turning each backslash-n character pair into a real newline. Every entry holds the number of
     * lines given by the header short. Earlier entries are skipped by their byte length. Example:
     * textId 2 skips entries 0 and 1, then reads the strings of entry 2.
     */
    public final void loadLines(MIDlet midlet, String pathToData, int textId) {
        short chars;       // number of lines in each entry

        DataInputStream dataReader = new DataInputStream(midlet.getClass().getResourceAsStream(pathToData));

        try {
            // header
            dataReader.readChar();
            dataReader.readChar();
            dataReader.readChar();

            dataReader.readByte();
            dataReader.readByte();
            dataReader.readByte();

            // charset
            charset = dataReader.readUTF();

            // The entry count is read only to advance; the loop stops after entry textId instead.
            dataReader.readByte();

            dataReader.readChar();
            dataReader.readChar();
            dataReader.readChar();

            chars = dataReader.readShort();

            // Allocated before reading, so lines has its full length even if reading stops part
            // way.
            lines = new String[chars];

            for (int i = 0; i <= textId; i++) {
                // entry name
                dataReader.readUTF();

                // entry size
                int size = dataReader.readInt();

                if (textId > i) {
                    // seek forward
                    dataReader.skipBytes(size);
                } else {
                    // read stuff we want
                    for (int ii = 0; ii < chars; ii++) {
                        lines[ii] = replaceAll(dataReader.readUTF(), "\\n", "\n");
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                dataReader.close();
            } catch (Exception e) {
            }

        }
        // Runs outside the try after the stream is closed, so the index matches whatever charset
        // was last read.
        buildCharIndex();
    }

    /**
     * Returns the glyph slot for ch, or -1 when ch lies past the table or has no glyph.
     */
    private int charSlot(char ch) {
        if (ch < charIndex.length) {
            return charIndex[ch];
        }
        return -1;
    }

    /**
     * A space costs spaceWidth plus letterSpacing; a newline or a character without a glyph still
     * costs letterSpacing. Example: a glyph 6 wide with letterSpacing 1 measures 7.
     */
    public final int charWidth(char ch) {
        if (ch == ' ') {
            return glyphs.spaceWidth + glyphs.letterSpacing;
        }

        if (ch == '\n') {
            // add at least letter spacing ...
            return glyphs.letterSpacing;
        }
        if ((ch >= charIndex.length) || (charIndex[ch] < 0)) {
            // add at least letter spacing ...
            return glyphs.letterSpacing;
        }

        return glyphs.tileWidth(charIndex[ch], 0) + glyphs.letterSpacing;
    }

    /**
     * Sums charWidth over each character; an empty string measures 0.
     */
    public final int textWidth(String sx) {
        int res = 0;
        for (int ix = 0; ix < sx.length(); ix++) {
            res += charWidth(sx.charAt(ix));
        }
        return res;
    }

    public final int lineWidth(int lineIndex) {
        String baseName = getLine(lineIndex);
        return textWidth(baseName);
    }

    /**
     * Copies s, replacing each occurrence of a1 with a2 from left to right without rescanning
     * inserted text. Example: with a1 the two characters backslash and n, the four characters x,
     * backslash, n, y become x, newline, y.
     */
    private static String replaceAll(String s, String a1, String a2) {
        int lastPos = 0;
        int pos = 0;
        StringBuffer str = new StringBuffer();

        while (true) {
            lastPos = pos;

            pos = s.indexOf(a1, pos);

            if (pos < 0) {
                // No further match: append the tail after the last match and stop.
                str.append(s.substring(lastPos, s.length()));
                break;
            }

            str.append(s.substring(lastPos, pos));

            str.append(a2);

            // Resume after the match so the replaced characters are not searched again.
            pos += a1.length();
        }
        return str.toString();
    }

    /**
     * Splits s into display lines that fit widthLimit where possible, copying the Vector from
     * layoutWords into an array.
     */
    public final String[] wrapLines(String s, char delim, int widthLimit) {
        Vector vec = layoutWords(s, delim, widthLimit);
        String[] result = new String[vec.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Greedy wrapping: a word ends at delim or a newline, whichever comes first, and joins the
     * current line only if line width plus one gap plus word width fits widthLimit. The first word
     * of a line is always taken, so a single word wider than the limit gets its own overlong line.
     * Example: words 10 wide, gap 4, limit 25: "aa bb cc" gives "aa bb" (24) and "cc".
     */
    private Vector layoutWords(String src, char delim, int widthLimit) {
        Vector res = new Vector();
        int searchPos = 0;

        int srcLen = src.length();
        String currentLine = new String();
        int lineW = 0;

        while (searchPos < srcLen) {
            int spacePos = src.indexOf(delim, searchPos);

            if (spacePos < 0) {
                spacePos = src.length();
            }
            int newlinePos = src.indexOf('\n', searchPos);
            if (newlinePos < 0) {
                newlinePos = src.length();
            }
            int itemEnd = Math.min(spacePos, newlinePos);

            String word = src.substring(searchPos, itemEnd);
            int wordW = textWidth(word);

            if (lineW == 0) {
                currentLine = word;
                lineW = wordW;
            } else {
                // The gap is charged as spaceWidth plus letterSpacing whatever delim is, the same
                // amount drawText advances for a space.
                if (lineW + glyphs.spaceWidth + glyphs.letterSpacing + wordW <= widthLimit) {
                    currentLine = (currentLine + delim + word);
                    lineW += glyphs.spaceWidth + glyphs.letterSpacing + wordW;
                } else {
                    res.addElement(currentLine);
                    currentLine = new String(word);
                    lineW = wordW;
                }
            }

            // A newline ends the line even when it is empty, so two newlines in a row yield an
            // empty line; the reset makes the next word start a fresh line.
            if (itemEnd == newlinePos) {
                // forced line break
                res.addElement(currentLine);
                currentLine = null;
                lineW = 0;
            }

            // Adding one steps over the delimiter or newline itself; an item ending at srcLen also
            // ends the loop.
            searchPos = itemEnd + 1; // skip the delim char
        }

        // push line
        if (lineW > 0) {
            // Nothing is added when the text ended with a newline, since that line was already
            // pushed and lineW reset to 0.
            res.addElement(currentLine);
        }
        return res;

    }

    /**
     * Draws entry line lineIndex from lines, following drawText's alignment rules.
     */
    public final int drawLine(Graphics sc, int lineIndex, int x, int y, int align) {
        return drawText(sc, getLine(lineIndex), x, y, align);
    }

    // basic text drawing
    public final int drawText(Graphics sc, String text, int x, int y, int align) {
        // Only the horizontal flags move x: RIGHT moves the start left by the full width and
        // HCENTER by half, with RIGHT winning if both are set. Example: width 40 centred at x 100
        // starts at 80.
        if ((align & Graphics.RIGHT) > 0) {
            x -= textWidth(text);
        } else if ((align & Graphics.HCENTER) > 0) {
            x -= textWidth(text) >> 1; // aligned to center
        }

        // BOTTOM and VCENTER move y up by a full or half lineHeight; otherwise y is the top of the
        // line.
        if ((align & Graphics.BOTTOM) > 0) {
            y -= glyphs.lineHeight;  // aligned to bottom
        } else if ((align & Graphics.VCENTER) > 0) {
            y -= glyphs.lineHeight >> 1; // aligned to center
        }

        int xStart = x;

        // Newlines and characters without a glyph advance nothing here, and each glyph is drawn
        // with the shared phase.
        for (int cp = 0; cp < text.length(); cp++) {
            char cc = text.charAt(cp);
            if (cc == '\n') {
                //no symbol to draw for new line ...
            } else if (cc == ' ') {
                x += glyphs.spaceWidth + glyphs.letterSpacing;
            } else {
                int idx = charSlot(cc);
                if (idx >= 0) {
                    glyphs.drawGlyph(sc, idx, phase, x, y, 0);
                    x += glyphs.tileWidth(idx, 0) + glyphs.letterSpacing;
                }
            }
        }

        // Returns the pixel advance, which callers can use to place the text that follows.
        return x - xStart;
    }

    // draws text aligned by the width of another line
    public final int drawTextAligned(Graphics sc, String text, int x, int y, int align, String lineToAlign) {
   // The offsets come from the width of lineToAlign rather than text, so strings drawn with the
   // same x and align share one left edge; the rest matches drawText.
   if ((align & Graphics.RIGHT) > 0){
            x -= textWidth(lineToAlign);
        } else if ((align & Graphics.HCENTER) > 0) {
            x -= textWidth(lineToAlign) >> 1; // aligned to center
        }

        if ((align & Graphics.BOTTOM) > 0) {
            y -= glyphs.lineHeight;  // aligned to bottom
        } else if ((align & Graphics.VCENTER) > 0) {
            y -= glyphs.lineHeight >> 1; // aligned to center
        }

        int xStart = x;

        for (int cp = 0; cp < text.length(); cp++) {
            char cc = text.charAt(cp);
            if (cc == '\n') {
                //no symbol to draw for new line ...
            } else if (cc == ' ') {
                x += glyphs.spaceWidth + glyphs.letterSpacing;
            } else {
                int idx = charSlot(cc);
                if (idx >= 0) {
                    glyphs.drawGlyph(sc, idx, phase, x, y, 0);
                    x += glyphs.tileWidth(idx, 0) + glyphs.letterSpacing;
                }
            }
        }

        return x - xStart;
    }

    /**
     * Draws text top-down in the box at ax, ay of size w by h, starting privateX pixels below ay
     * (a negative value scrolls up). Drawing is clipped to the box intersected with the current
     * clip, and the old clip is restored afterwards.
     */
    public final void drawLines(Graphics g, String[] text, int ax, int ay, int w, int h, int privateX, int align) {
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        // intersect the current clip with the text box
        int useX = (ax > oldClipX) ? ax : oldClipX;
        int useY = (ay > oldClipY) ? ay : oldClipY;
        // useH is the height of the intersected clip; the setClip call below computes the same
        // height for its last argument.
        int useH = ((ay + h) < (oldClipY + oldClipH)) ? (ay + h) - useY : ((oldClipY + oldClipH) - useY);
        g.setClip(useX, useY, ((ax + w) < (oldClipX + oldClipW)) ? (ax + w) - useX : ((oldClipX + oldClipW) - useX), ((ay + h) < (oldClipY + oldClipH)) ? (ay + h) - useY : ((oldClipY + oldClipH) - useY));
        int useAlign = Graphics.LEFT;
        int x = ax;
        // HCENTER is tested before RIGHT; each line is then drawn top-aligned at the chosen
        // anchor.
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            x = ax + (w >> 1);
            useAlign = Graphics.HCENTER;
        } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
            x = ax + w;
            useAlign = Graphics.RIGHT;
        }
        for (int i = 0; i < text.length; i++) {
            if (ay + privateX + glyphs.lineHeight > useY) {
                drawText(g, text[i], x, ay + privateX, useAlign);
            }
            privateX += glyphs.lineHeight;
            // Stops once the next line would start below the bottom of the clip.
            if (ay + privateX > useY + useH) {
                break;
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
